/*
 * Builds audio files byte by byte and checks what each track-info reader takes from them. Every
 * test goes through read, which writes the bytes under 0:/ in the phone folder set up before each
 * test, makes a TrackInfo and passes it to the reader picked by the format code. describe then
 * joins the read fields into one string for the assertion.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Before;
import org.junit.Test;

/** The track-info readers, each on a file of its format in the phone folder. */
public class TrackInfoTest {
    File phone;

    @Before
    public void makePhone() throws Exception {
        phone = Emulator.phone();
    }

    TrackInfo read(String name, byte[] data, int format) throws Exception {
        Media.write(phone, "0:/" + name, data);
        TrackInfo track = new TrackInfo(name, "0:/", (byte) format);
        // Code 1 goes to the MP3 parser and 2 to the WAVE reader; any other code (3 for AAC here)
        // goes to MediaInfoReader.
        if (format == 1) {
            Mp3Parser.parse(track);
        } else if (format == 2) {
            WaveInfoReader.readWaveInfo(track);
        } else {
            MediaInfoReader.parse(track);
        }
        return track;
    }

    static String describe(TrackInfo t) {
        return t.title + "|" + t.artist + "|" + t.album + "|" + t.duration + "s|" + t.bitrate + "k|" + t.sampleRate + "|" + t.channelModeName;
    }

    /**
     * Writes an ID3v2.3 frame: the four-byte id, a big-endian size with only its low byte set,
     * then two zero flag bytes.
     */
    static void frame(ByteArrayOutputStream out, String id, byte[] content) {
        out.write(id.getBytes(), 0, 4);
        out.write(new byte[] { 0, 0, 0, (byte) content.length, 0, 0 }, 0, 6);
        out.write(content, 0, content.length);
    }

    @Test
    public void mp3WithId3v2AndConstantBitrate() throws Exception {
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        // The leading encoding byte 3 makes the title read as UTF-8; 0 makes the other frames read
        // as Latin-1.
        frame(tag, "TIT2", ("\3" + "Песня").getBytes("utf-8"));
        frame(tag, "TPE1", "\0Band".getBytes("utf-8"));
        // The parser must step over this COMM frame to reach TALB after it.
        frame(tag, "COMM", "\0skip me".getBytes("utf-8"));
        frame(tag, "TALB", "\0Disc".getBytes("utf-8"));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The syncsafe tag size fits in its last byte only while the tag is under 128 bytes; this
        // tag is 69.
        file.write(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) tag.size() }, 0, 10);
        tag.writeTo(file);
        byte[] frames = Media.frames(1000, 0x00);
        file.write(frames, 0, frames.length);
        assertEquals("Песня|Band|Disc|36s|32k|32000|stereo", describe(read("a.mp3", file.toByteArray(), 1)));
    }

    @Test
    public void mp3WithXingOrVbriFramesAndFileNameTags() throws Exception {
        byte[] xing = Media.frames(100, 0xC0);
        // A mono MPEG-1 frame has 17 bytes of side information after its 4-byte header, so the
        // Xing tag starts at 21.
        Media.put(xing, 4 + 17, "Xing");
        // 200 frames of 1152 samples at 32000 Hz last 7.2 s, shown as 7s, and 28800 bytes over 7.2
        // s give 32 kbps.
        xing[4 + 17 + 11] = (byte) 200; // frames
        xing[4 + 17 + 14] = (byte) (28800 >> 8); // bytes
        xing[4 + 17 + 15] = (byte) 28800;
        // With no tags, artist and title come from the file name split around " - "; the "_-_" in
        // the name below splits it the same way.
        assertEquals("Title|Artist|null|7s|32k|32000|mono", describe(read("Artist - Title.mp3", xing, 1)));
        byte[] vbri = Media.frames(100, 0x00);
        Media.put(vbri, 4 + 32, "VBRI");
        vbri[4 + 32 + 12] = (byte) (28800 >> 8);
        vbri[4 + 32 + 13] = (byte) 28800;
        vbri[4 + 32 + 17] = (byte) 200;
        assertEquals("b|a|null|7s|32k|32000|stereo", describe(read("a_-_b.mp3", vbri, 1)));
    }

    @Test
    public void mp3WithALongFirstFrameLateInTheScanIsConfirmedFromTheMiddle() throws Exception {
        byte[] file = new byte[1000 + 8 * 2880]; // MPEG-2.5 Layer II, 160 kbps, 8 kHz: 2880-byte frames after 1000 bytes of padding
        for (int i = 1000; i < file.length; i += 2880) {
            file[i] = (byte) 0xFF;
            file[i + 1] = (byte) 0xE5;
            file[i + 2] = (byte) 0xE8;
        }
        // Eight frames of 1152 samples at 8000 Hz last 1.152 s, which the assertion expects as 1s.
        assertEquals("null|null|null|1s|160k|8000|stereo", describe(read("long.mp3", file, 1)));
    }

    @Test
    public void waveWithAFactChunkTakesItsSampleCount() throws Exception {
        TrackInfo stereo = read("plain.wav", Media.wav(2, 2000), 2);
        assertEquals("null|null|null|2s|128k|8000|stereo", describe(stereo));
        assertEquals(2, stereo.channels);
        byte[] plain = Media.wav(1, 1000);
        byte[] fact = new byte[plain.length + 12];
        System.arraycopy(plain, 0, fact, 0, 36);
        // A 12-byte fact chunk (size 4, count 24000) goes in after the first 36 bytes, and the
        // RIFF size at offset 4 is rewritten for the longer file.
        Media.put(fact, 36, "fact");
        Media.le(fact, 40, 4);
        Media.le(fact, 44, 24000);
        System.arraycopy(plain, 36, fact, 48, plain.length - 36);
        Media.le(fact, 4, fact.length - 8);
        TrackInfo mono = read("fact.wav", fact, 2);
        // 24000 samples at 8000 Hz give the asserted 3s.
        assertEquals("null|null|null|3s|64k|8000|mono", describe(mono));
        assertEquals(1, mono.channels);
    }

    @Test
    public void aacReadsAdtsFramesAndTheId3v1FieldsAtTheirOffsets() throws Exception {
        assertEquals("null|null|null|4s|137k|44100|stereo", describe(read("a.aac", Media.aac(200, 400), 3)));
        byte[] frames = Media.aac(10, 400);
        byte[] tagged = new byte[frames.length + 128];
        System.arraycopy(frames, 0, tagged, 0, frames.length);
        Media.put(tagged, frames.length, "TAG");
        // The title fills all 30 bytes with no zero byte, so the reader must stop at the field's
        // end rather than run on into the artist.
        Media.put(tagged, frames.length + 3, "A title of thirty characters!!");
        Media.put(tagged, frames.length + 33, "Artist");
        Media.put(tagged, frames.length + 63, "Album");
        TrackInfo t = read("t.aac", tagged, 3);
        assertEquals("A title of thirty characters!!|Artist|Album|44100|stereo", t.title + "|" + t.artist + "|" + t.album + "|" + t.sampleRate + "|" + t.channelModeName);
    }
}
