package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import mps.MmpsPlayer;

import org.junit.Before;
import org.junit.Test;

/** The MpS player, started in the emulator and driven by its keys, on files in a temporary phone folder. */
public class PlayerTest {
    File phone;
    MmpsPlayer player;

    /**
     * getDeclaredField sees only fields declared by the runtime class itself, not inherited ones.
     */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    Vector tracks() throws Exception {
        return (Vector) field(player.canvas, "tracks");
    }

    String names() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Object t : tracks()) {
            sb.append(((TrackInfo) t).fileName).append(' ');
        }
        return sb.toString().trim();
    }

    @Before
    public void cleanStatics() {
        // what MultiME did between two runs of a MIDlet
        PlayerCanvas.staticSuperCleaningRoutine();
        PlayerCanvas.staticClinitSuperClone();
        MediaBrowser.staticSuperCleaningRoutine();
        MediaBrowser.staticClinitSuperClone();
    }

    void start(String... tracks) throws Exception {
        // Each test gets a new phone folder, and the root property points at it.
        phone = Emulator.phone();
        for (String track : tracks) {
            // The content depends on the extension. mp3: 20 frames, 720 ms. wav: mono, 400 ms.
            // Anything else: AAC, 30 frames of 200 bytes.
            Media.write(phone, "0:/Music/" + track, track.endsWith(".mp3") ? Media.mp3(20, null, null, null)
                    : track.endsWith(".wav") ? Media.wav(1, 400) : Media.aac(30, 200));
        }
    }

    void run() throws Exception {
        player = (MmpsPlayer) Emulator.start(MmpsPlayer.class);
    }

    void playlist(String... tracks) throws Exception {
        String[] paths = new String[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            paths[i] = "0:/Music/" + tracks[i];
        }
        Media.write(phone, "0:/Music/list.plt", Media.plt(paths));
        // MpS.cfg holds the path of the last playlist as UTF-8.
        Media.write(phone, "0:/Misc/MpS/MpS.cfg", "0:/Music/list.plt".getBytes("utf-8"));
    }

    /** MpS.db: version, shuffle, repeat, volume, saved index (2 bytes), four RGB colours, play mode, skin name length and 80 bytes of name. */
    void db(int savedIndex, int playMode, int[] tagColor) throws Exception {
        // Bytes not set here stay 0: shuffle, repeat and the skin name length. The nine colour
        // bytes after the first three are 100.
        byte[] db = new byte[100];
        db[0] = 1;
        db[3] = 7;
        // The saved index is big-endian.
        db[4] = (byte) (savedIndex >> 8);
        db[5] = (byte) savedIndex;
        for (int i = 0; i < 12; i++) {
            db[6 + i] = (byte) (i < 3 ? tagColor[i] : 100);
        }
        db[18] = (byte) playMode;
        Media.write(phone, "0:/Misc/MpS/MpS.db", db);
    }

    @Test
    public void startLoadsTheLastPlaylistReadsTrackInfoAndPlaysToTheEnd() throws Exception {
        start("a.mp3", "b.wav");
        Media.write(phone, "0:/Music/a.mp3", Media.mp3(20, "Alpha", "Band", "Disc"));
        playlist("a.mp3", "b.wav");
        run();
        assertEquals(player.canvas, Emulator.current());
        assertEquals("a.mp3 b.wav", names());
        assertEquals(-1, MmpsPlayer.getRxlsValue()); // the phone's MPJCRXLS is not set here
        Emulator.waitFor(() -> player.canvas.active);
        TrackInfo first = (TrackInfo) tracks().elementAt(0);
        assertEquals("Alpha / Band / Disc", first.title + " / " + first.artist + " / " + first.album);
        assertEquals(32 + " " + 32000 + " mono", first.bitrate + " " + first.sampleRate + " " + first.channelModeName);
        // The second track starting moves savedIndex to 1. Both are waited for, since the index
        // may change before playback begins.
        Emulator.waitFor(() -> PlayerCanvas.savedIndex == 1 && player.canvas.active);
        Emulator.waitFor(() -> ((TrackInfo) tracks().elementAt(1)).sampleRate == 8000);
        Emulator.waitFor(() -> !player.canvas.active);
        // Without repeat, playback stops after the last track and the index stays on it.
        assertEquals(1, PlayerCanvas.savedIndex);
    }

    @Test
    public void playModeResumeTurnsThePlaylistAtTheSavedTrackAndRewritesIt() throws Exception {
        start("a.mp3", "b.mp3", "c.mp3");
        playlist("a.mp3", "b.mp3", "c.mp3");
        db(1, 0, new int[] { 1, 2, 3 });
        run();
        // Play mode 0 turns the list to start at saved index 1 and writes the turned order back to
        // the playlist file.
        assertEquals("b.mp3 c.mp3 a.mp3", names());
        assertEquals(7, PlayerCanvas.volumeLevel);
        assertEquals(3, PlayerCanvas.tagColor[2]);
        assertEquals("b.mp3 c.mp3 a.mp3", entries(MediaBrowser.readPltEntries("0:/Music/list.plt", 0)));
    }

    @Test
    public void playModeFirstLoadsFromTheTop() throws Exception {
        start("a.mp3", "b.mp3");
        playlist("a.mp3", "b.mp3");
        db(1, 1, new int[] { 0, 0, 0 });
        run();
        assertEquals("a.mp3 b.mp3", names());
    }

    @Test
    public void aPlaylistOnTheCommandLineIsLoadedAndNamedInTheConfig() throws Exception {
        start("a.mp3", "b.mp3");
        playlist("a.mp3");
        Media.write(phone, "0:/Music/other.plt", Media.plt("0:/Music/b.mp3"));
        // The command line uses backslashes. The property is cleared so later tests in this JVM
        // start without it.
        System.setProperty("com.siemens.mp.commandline", "0:\\Music\\other.plt");
        try {
            run();
        } finally {
            System.clearProperty("com.siemens.mp.commandline");
        }
        assertEquals("b.mp3", names());
        assertEquals("0:/Music/other.plt", new String(Media.read(phone, "0:/Misc/MpS/MpS.cfg"), "utf-8"));
    }

    static String entries(Vector v) {
        StringBuilder sb = new StringBuilder();
        for (Object t : v) {
            sb.append(((TrackInfo) t).fileName).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void keysPauseResumeSkipAndChangeTheVolume() throws Exception {
        start("a.mp3", "b.mp3", "c.mp3");
        Media.write(phone, "0:/Music/a.mp3", Media.mp3(200, null, null, null));
        playlist("a.mp3", "b.mp3", "c.mp3");
        run();
        Emulator.waitFor(() -> player.canvas.active);
        // About 400 ms of playback before pausing. The bounds allow for timing slack, up to the
        // track's 200 × 36 = 7200 ms.
        Thread.sleep(400);
        Emulator.key(Emulator.FIRE);
        assertFalse(player.canvas.active);
        int kept = player.resumePosition;
        assertTrue("position kept: " + kept, kept >= 300 && kept < 7200);
        Emulator.key(Canvas.KEY_NUM5);
        Emulator.waitFor(() -> player.canvas.active);
        assertEquals(0, PlayerCanvas.savedIndex);
        Emulator.key(Emulator.RIGHT);
        assertEquals(1, PlayerCanvas.savedIndex);
        Emulator.key(Canvas.KEY_NUM4);
        Emulator.key(Canvas.KEY_NUM4);
        assertEquals(2, PlayerCanvas.savedIndex);
        Emulator.key(Emulator.UP);
        Emulator.key(Canvas.KEY_NUM2);
        assertEquals(7, PlayerCanvas.volumeLevel);
        Emulator.key(Emulator.DOWN);
        assertEquals(6, PlayerCanvas.volumeLevel);
    }

    @Test
    public void thePhonePausingTheMidletKeepsThePositionForTheResume() throws Exception {
        start("a.mp3");
        Media.write(phone, "0:/Music/a.mp3", Media.mp3(200, null, null, null));
        playlist("a.mp3");
        run();
        Emulator.waitFor(() -> player.canvas.active);
        Thread.sleep(500);
        // Called directly, as the phone does when it pauses the MIDlet.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        int kept = player.resumePosition;
        assertTrue("position kept: " + kept, kept >= 400 && kept < 7200);
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        // Playback resumes only after startApp returns, so it is not yet active here.
        assertFalse(player.canvas.active);
        Emulator.waitFor(() -> player.canvas.active);
        // getMediaTime is in microseconds, so dividing by 1000 gives milliseconds, comparable with
        // kept.
        assertTrue(((javax.microedition.media.Player) field(player.canvas, "media")).getMediaTime() / 1000 >= kept);
    }

    @Test
    public void repeatStartsAgainAfterTheLastTrack() throws Exception {
        start("a.wav", "b.wav");
        playlist("a.wav", "b.wav");
        run();
        Emulator.key(Canvas.KEY_POUND);
        assertTrue(PlayerCanvas.repeatEnabled);
        Emulator.waitFor(() -> PlayerCanvas.savedIndex == 1);
        Emulator.waitFor(() -> PlayerCanvas.savedIndex == 0 && player.canvas.active);
    }

    @Test
    public void shuffleNeverRepeatsTheTrackJustPlayed() throws Exception {
        start("a.wav", "b.wav");
        playlist("a.wav", "b.wav");
        run();
        Emulator.key(Canvas.KEY_STAR);
        assertTrue(PlayerCanvas.shuffleEnabled);
        Emulator.waitFor(() -> player.canvas.active);
        for (int i = 0; i < 4; i++) {
            int before = PlayerCanvas.savedIndex;
            Emulator.key(Emulator.RIGHT);
            // With two tracks, a shuffle that never repeats the current track must pick the other
            // one, index 1 - before.
            assertEquals(1 - before, PlayerCanvas.savedIndex);
        }
    }

    @Test
    public void anUnplayableTrackShowsItsInfoAndIsSkippedOnceRound() throws Exception {
        start("a.aac", "b.wav", "c.aac");
        playlist("a.aac", "b.wav", "c.aac");
        run();
        // a.aac cannot be played. Its header is still read, and playback moves on to b.wav.
        Emulator.waitFor(() -> PlayerCanvas.savedIndex == 1 && player.canvas.active);
        TrackInfo aac = (TrackInfo) tracks().elementAt(0);
        assertEquals(44100 + " stereo", aac.sampleRate + " " + aac.channelModeName);
        Emulator.waitFor(() -> PlayerCanvas.savedIndex == 2);
        // After b.wav, c.aac also fails. The player then stays stopped on it instead of wrapping
        // round.
        Thread.sleep(800);
        assertFalse(player.canvas.active);
        assertEquals(2, PlayerCanvas.savedIndex);
        Emulator.key(Canvas.KEY_NUM1);
        Emulator.choose("Disk 0:/");
        Emulator.choose("Music/");
        Emulator.choose("c.aac");
        Emulator.waitFor(() -> player.canvas.equals(Emulator.current()));
        Thread.sleep(800);
        assertFalse(player.canvas.active);
        assertEquals("c.aac", names());
    }

    @Test
    public void theBrowserOpensAddsAndOpensPlaylists() throws Exception {
        start("a.mp3", "b.wav", "sub/c.mp3");
        Media.write(phone, "0:/Music/x.m3u", "#EXTM3U\r\n0:\\Music\\sub\\c.mp3\r\n0:\\Music\\b.wav\r\n0:\\Music\\a.mp3\r\n".getBytes("utf-8"));
        run();
        Emulator.key(Canvas.KEY_NUM1);
        Emulator.choose("Disk 0:/");
        Emulator.choose("Music/");
        List list = (List) Emulator.current();
        // Index 1 is a.mp3 and index 4 is x.m3u, whose three entries are added in its own order.
        assertEquals(5, list.size());
        assertEquals("sub/", list.getString(3));
        list.setSelectedIndex(1, true);
        Emulator.command("Выбрать");
        list.setSelectedIndex(4, true);
        Emulator.command("Выбрать");
        assertEquals(PlayerCanvas.markedIcon, list.getImage(4));
        Emulator.command("Открыть");
        Emulator.waitFor(() -> player.canvas.equals(Emulator.current()));
        assertEquals("a.mp3 c.mp3 b.wav a.mp3", names());
        // A list opened from the browser is not tied to any playlist file.
        assertNull(PlayerCanvas.playlistPath);
        Emulator.key(Canvas.KEY_NUM3);
        list = (List) Emulator.current();
        assertEquals("sub/", list.getString(3));
        // Marking the folder sub/ appends its file, c.mp3, to the list.
        list.setSelectedIndex(3, true);
        Emulator.command("Выбрать");
        Emulator.waitFor(() -> player.canvas.equals(Emulator.current()));
        assertEquals("a.mp3 c.mp3 b.wav a.mp3 c.mp3", names());
        Emulator.key(Canvas.KEY_NUM7);
        Emulator.choose("x.m3u");
        Emulator.waitFor(() -> player.canvas.equals(Emulator.current()));
        assertEquals("c.mp3 b.wav a.mp3", names());
        assertEquals("0:/Music/x.m3u", new String(Media.read(phone, "0:/Misc/MpS/MpS.cfg"), "utf-8"));
        Emulator.key(Canvas.KEY_NUM1);
        Emulator.command(null);
        assertEquals(player.canvas, Emulator.current());
        // The folder is moved after the browser has left it. Reopening must cope with the missing
        // folder.
        new File(phone, "0/Music").renameTo(new File(phone, "0/Moved"));
        Emulator.key(Canvas.KEY_NUM1);
        assertEquals(1, ((List) Emulator.current()).size()); // the folder it had left is gone: only ".."
    }

    @Test
    public void savePlaylistAsksTheNameThenTheFolderAndWritesIt() throws Exception {
        start("a.mp3", "b.wav");
        playlist("a.mp3", "b.wav");
        run();
        Emulator.key(Canvas.KEY_NUM9);
        TextBox name = (TextBox) Emulator.current();
        assertEquals("list.plt", name.getString());
        // The .m3u extension makes the save use the M3U format with backslash paths.
        name.setString("mix.m3u");
        Emulator.command("Ок");
        Emulator.choose("Disk 0:/");
        Emulator.command("Сохр.");
        assertEquals(player.canvas, Emulator.current());
        assertEquals("#EXTM3U\r\n0:\\Music\\a.mp3\r\n0:\\Music\\b.wav\r\n", new String(Media.read(phone, "0:/mix.m3u"), "utf-8"));
        assertEquals("0:/mix.m3u", new String(Media.read(phone, "0:/Misc/MpS/MpS.cfg"), "utf-8"));
        assertEquals("a.mp3 b.wav", entries(MediaBrowser.readM3uEntries("0:/mix.m3u", 0)));
    }

    @Test
    public void settingsChangeColoursAndPlayModeAndSaveThem() throws Exception {
        start();
        Media.write(phone, "0:/Pictures/night.png", Media.read(new File("src/main/resources"), "mps/skin.png"));
        run();
        Emulator.key(Canvas.KEY_NUM0);
        Form form = (Form) Emulator.current();
        assertEquals("night.png", ((javax.microedition.lcdui.ChoiceGroup) form.get(0)).getString(1));
        ((TextField) form.get(1)).setString("010020030");
        ((TextField) form.get(2)).setString("999");
        ((javax.microedition.lcdui.ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
        ((javax.microedition.lcdui.ChoiceGroup) form.get(5)).setSelectedIndex(2, true);
        // The colour field takes nine digits, three per component: "010020030" becomes 10, 20 and
        // 30 in db[6..8].
        Emulator.command("Ок");
        assertEquals(player.canvas, Emulator.current());
        byte[] db = Media.read(phone, "0:/Misc/MpS/MpS.db");
        assertEquals(100, db.length);
        assertEquals("10 20 30", db[6] + " " + db[7] + " " + db[8]);
        // Bytes are signed in Java, so they are masked. 200 would otherwise read as -56.
        assertEquals("0 200 0", (db[15] & 255) + " " + (db[16] & 255) + " " + (db[17] & 255));
        assertEquals(2, db[18]);
        // The skin name starts at byte 20, and byte 19 holds its length.
        assertEquals("night.png", new String(db, 20, db[19], "utf-8"));
        assertEquals(176, PlayerCanvas.skinImage.getWidth());
    }

    @Test
    public void exitSavesTheSettingsAndEndsTheMidlet() throws Exception {
        start("a.wav");
        playlist("a.wav");
        run();
        Emulator.key(Canvas.KEY_POUND);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != player);
        byte[] db = Media.read(phone, "0:/Misc/MpS/MpS.db");
        // Byte 2 is repeat, turned on by the KEY_POUND press and saved on exit.
        assertEquals(1, db[2]);
    }
}
