package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;

import mps.MmpsPlayer;

import org.junit.Test;

public class PlayerTest {
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void startLoadsTheLastPlaylistAndPlaysOnToTheNextTrack() throws Exception {
        File phone = Emulator.phone();
        Media.write(phone, "0:/Music/a.mp3", Media.mp3(20, "Alpha", "Band", "Disc"));
        Media.write(phone, "0:/Music/b.wav", Media.wav(1, 500));
        Media.write(phone, "0:/Music/list.plt", Media.plt("0:/Music/a.mp3", "0:/Music/b.wav"));
        Media.write(phone, "0:/Misc/MpS/MpS.cfg", "0:/Music/list.plt".getBytes("utf-8"));
        MmpsPlayer player = (MmpsPlayer) Emulator.start(MmpsPlayer.class);
        PlayerCanvas canvas = player.canvas;
        assertEquals(canvas, Emulator.current());
        Vector tracks = (Vector) field(canvas, "tracks");
        assertEquals(2, tracks.size());
        Emulator.waitFor(() -> canvas.active);
        TrackInfo first = (TrackInfo) tracks.elementAt(0);
        assertEquals("Alpha", first.title);
        assertEquals("Band", first.artist);
        assertEquals(32, first.bitrate);
        assertEquals(32000, first.sampleRate);
        assertEquals("mono", first.channelModeName);
        Emulator.waitFor(() -> PlayerCanvas.savedIndex == 1 && canvas.active);
        TrackInfo second = (TrackInfo) tracks.elementAt(1);
        assertEquals(8000, second.sampleRate);
        Emulator.waitFor(() -> !canvas.active);
    }
}
