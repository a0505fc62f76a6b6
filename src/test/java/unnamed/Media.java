package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Media files and playlists made by the tests. */
public final class Media {
    private Media() {
    }

    /** MPEG-1 Layer III, 32 kbps, 32 kHz, mono: 144-byte frames of 36 ms that decode to silence. */
    public static byte[] mp3(int frames, String id3v1Title, String id3v1Artist, String id3v1Album) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] audio = frames(frames, 0xC0);
        out.write(audio, 0, audio.length);
        if (id3v1Title != null) {
            // ID3v1 is the last 128 bytes: "TAG", then 30-byte title, artist and album fields at
            // 3, 33 and 63. Longer text runs into the next field. Characters outside ISO-8859-1
            // become '?'.
            byte[] tag = new byte[128];
            put(tag, 0, "TAG");
            put(tag, 3, id3v1Title);
            put(tag, 33, id3v1Artist);
            put(tag, 63, id3v1Album);
            out.write(tag, 0, tag.length);
        }
        return out.toByteArray();
    }

    /** The frames alone; mode 0xC0 mono, 0x00 stereo. */
    public static byte[] frames(int count, int mode) {
        // Frame bodies stay zero.
        byte[] out = new byte[count * 144];
        for (int i = 0; i < out.length; i += 144) {
            // Header: 0xFFFB is the sync word with MPEG-1, Layer III and no CRC. 0x18 sets bitrate
            // index 1 (32 kbps), sample rate index 2 (32 kHz) and no padding.
            out[i] = (byte) 0xFF;
            out[i + 1] = (byte) 0xFB;
            out[i + 2] = (byte) 0x18;
            out[i + 3] = (byte) mode;
        }
        return out;
    }

    static void put(byte[] target, int offset, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, target, offset, bytes.length);
    }

    /** 8 kHz 8-bit PCM WAV of the given length. */
    public static byte[] wav(int channels, int millis) {
        int rate = 8000;
        // For example, 1 channel for 400 ms gives 8000 × 1 × 400 / 1000 = 3200 data bytes.
        int size = rate * channels * millis / 1000;
        byte[] w = new byte[44 + size];
        put(w, 0, "RIFF");
        // The RIFF size is the file length minus its 8-byte header, so 36 + size.
        le(w, 4, 36 + size);
        put(w, 8, "WAVEfmt ");
        le(w, 16, 16);
        // Format 1 is PCM. Block align equals the channel count at 8 bits per sample.
        w[20] = 1;
        w[22] = (byte) channels;
        le(w, 24, rate);
        le(w, 28, rate * channels);
        w[32] = (byte) channels;
        w[34] = 8;
        put(w, 36, "data");
        le(w, 40, size);
        for (int i = 44; i < w.length; i++) {
            // 0x80 is silence in unsigned 8-bit PCM.
            w[i] = (byte) 0x80;
        }
        return w;
    }

    static void le(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }

    /** ADTS AAC (MPEG-2 id), 44.1 kHz stereo, frames of the given length. */
    public static byte[] aac(int frames, int frameLength) {
        // frameLength includes the 7-byte header and must fit its 13 bits, so 7 to 8191.
        byte[] out = new byte[frames * frameLength];
        for (int f = 0; f < frames; f++) {
            int p = f * frameLength;
            out[p] = (byte) 0xFF;
            out[p + 1] = (byte) 0xF9; // sync, id 1 (MPEG-2), layer 0, no CRC
            out[p + 2] = (byte) (1 << 6 | 4 << 2); // profile LC, 44.1 kHz, channel config high bit 0
            // The 13-bit frame length spans three bytes. For 200: the top 2 bits are 0, 200 >> 3 =
            // 25, and 200 & 7 = 0.
            out[p + 3] = (byte) (2 << 6 | (frameLength >> 11) & 3); // 2 channels
            out[p + 4] = (byte) (frameLength >> 3);
            out[p + 5] = (byte) ((frameLength & 7) << 5 | 0x1F); // buffer fullness 0x7FF
            // With the low fullness bits, a raw block count of 0 means one block per frame.
            out[p + 6] = (byte) 0xFC;
        }
        return out;
    }

    /** A .plt playlist: each path as a two-byte big-endian length and UTF-8. */
    public static byte[] plt(String... paths) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String path : paths) {
            byte[] b = path.getBytes(StandardCharsets.UTF_8);
            // Lengths over 65535 cannot be stored in two bytes.
            out.write(b.length >> 8);
            out.write(b.length & 0xFF);
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    public static void write(File root, String phonePath, byte[] data) throws IOException {
        File file = new File(root, phonePath.replace(":", ""));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    public static byte[] read(File root, String phonePath) throws IOException {
        return Files.readAllBytes(new File(root, phonePath.replace(":", "")).toPath());
    }
}
