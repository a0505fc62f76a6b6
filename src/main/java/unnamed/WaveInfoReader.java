/*
 * Reads the header of a WAV file and copies its bitrate, channels, sample rate and duration into a
 * TrackInfo. readWaveInfo builds a reader whose constructor opens the file and parses the header.
 * A finally block then closes the stream and the file, splits artist and title, and sets parsed to
 * 1, even when opening or parsing throws. WaveHeader decodes the fixed fields of the first 40
 * bytes. Fields are filled only for RIFF/WAVE files with a "fmt " chunk and one or two channels.
 */
package unnamed;

import com.siemens.mp.io.file.FileConnection;

import java.io.InputStream;

import javax.microedition.io.Connector;

import multime.MultiME;
import multime.io.FakeConnector;

public final class WaveInfoReader {
    private FileConnection file;
    private InputStream stream;

    static {
        MultiME.classLoaded("z");
    }

    public static void readWaveInfo(TrackInfo trackInfo) throws Exception {
        new WaveInfoReader(trackInfo);
    }

    private WaveInfoReader(TrackInfo trackInfo) throws Exception {
        try {
            file = (FileConnection) FakeConnector.open("file:///" + trackInfo.directory + trackInfo.fileName, Connector.READ_WRITE);
            if (!file.exists())
                throw new Exception();

            file.setReadable(true);
            stream = file.openInputStream();
            stream.mark(0);

            parseHeader(trackInfo);
        } finally {
            if (stream != null)
                stream.close();
            if (file != null)
                file.close();

            Mp3Parser.splitArtistTitle(trackInfo);

            // Set even when the exception goes on to the caller.
            trackInfo.parsed = 1;
        }
    }

    private void parseHeader(TrackInfo trackInfo) throws Exception {
        // 40 bytes cover the RIFF header, a 16-byte fmt chunk and the id of the chunk after it at
        // offset 36.
        int blockSize = 40;
        byte[] header = new byte[blockSize];
        stream.read(header);
        WaveHeader waveHeader = new WaveHeader(header);
        int duration = 0;
        int datPos = 0;
        int fileSize = 0;

        int offset;
        if (waveHeader.nextChunkId.equals("data")) {
            // With a 16-byte fmt chunk followed by "data", the samples begin at byte 44.
            offset = 44;
        } else {
            // Another chunk follows fmt: skip on from the header read to the 32-bit value stored after its header
            stream.skip(28 + waveHeader.fmtSize - blockSize);
            byte[] subchunkHeader = new byte[4];
            stream.read(subchunkHeader);
            int subchunkSize = (0xFF & subchunkHeader[3]) << 24 | (0xFF & subchunkHeader[2]) << 16 | (0xFF & subchunkHeader[1]) << 8 | (0xFF & subchunkHeader[0]) << 0;
            waveHeader.sampleCount = subchunkSize;
            // For fmtSize 18 the skip is 28 + 18 - 40 = 6 bytes, the value is read from bytes 46
            // to 49, and the data offset becomes 58.
            offset = 40 + waveHeader.fmtSize;
        }

        datPos = offset;
        // The RIFF size leaves out the first 8 bytes, so they are added back. datPos is then
        // clamped so the size difference below is never negative.
        fileSize = waveHeader.riffSize + 8;
        if (datPos > fileSize)
            datPos = fileSize;
        if (isValidWave(waveHeader)) {
            if (waveHeader.sampleCount == 0 && waveHeader.byteRate > 0)
                duration = (fileSize - datPos) / waveHeader.byteRate;
            if (waveHeader.sampleCount > 0 && waveHeader.sampleRate > 0)
                duration = waveHeader.sampleCount / waveHeader.sampleRate;
            // A byteRate of 176400 gives 1411 kbit/s.
            trackInfo.bitrate = waveHeader.byteRate * 8 / 1000;
            trackInfo.channelModeName = waveHeader.channels == 1 ? "mono" : waveHeader.channels == 2 ? "stereo" : "";
            trackInfo.sampleRate = waveHeader.sampleRate;
            trackInfo.duration = duration;
            trackInfo.channels = waveHeader.channels;
        }
    }

    private static boolean isValidWave(WaveHeader header) {
        // Any other channel count fails the check, which leaves the TrackInfo fields unchanged.
        return header.riffId.equals("RIFF") && header.waveId.equals("WAVE") && header.fmtId.equals("fmt ") && (header.channels == 1 || header.channels == 2);
    }

    private static class WaveHeader {
        public String riffId;
        public int riffSize;
        public String waveId;
        public String fmtId;
        public int fmtSize;
        public short channels;
        public int sampleRate;
        public int byteRate;
        public String nextChunkId;
        public int sampleCount;

        static {
            MultiME.classLoaded("bh");
        }

        WaveHeader(byte[] header) {
            riffId = new String(header, 0, 4);
            // Multi-byte fields are little-endian: byte 4 is the lowest and byte 7 the highest.
            riffSize = (0xFF & header[7]) << 24 | (0xFF & header[6]) << 16 | (0xFF & header[5]) << 8 | (0xFF & header[4]) << 0;
            waveId = new String(header, 8, 4);
            fmtId = new String(header, 12, 4);
            fmtSize = (0xFF & header[19]) << 24 | (0xFF & header[18]) << 16 | (0xFF & header[17]) << 8 | (0xFF & header[16]) << 0;
            // Only two bytes hold the channel count, so it is read as a 16-bit value.
            channels = (short) ((0xFF & header[23]) << 8 | (0xFF & header[22]) << 0);
            sampleRate = (0xFF & header[27]) << 24 | (0xFF & header[26]) << 16 | (0xFF & header[25]) << 8 | (0xFF & header[24]) << 0;
            byteRate = (0xFF & header[31]) << 24 | (0xFF & header[30]) << 16 | (0xFF & header[29]) << 8 | (0xFF & header[28]) << 0;
            nextChunkId = new String(header, 36, 4);
        }

        public static void staticClinitSuperClone() {
            MultiME.classLoaded("bh");
        }

        public static void staticSuperCleaningRoutine() {}
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("z");
    }

    public static void staticSuperCleaningRoutine() {}
}
