/*
 * Reads tag text and audio stream parameters from a file into a TrackInfo. The constructor opens
 * the file, marks the stream start, and first tries an ID3v1 block in the last 128 bytes. Only
 * when that block is absent does it walk the ID3v2 frames for artist, title and album. In both
 * cases it then probes the bytes just past any ID3v2 tag for an ADIF or ADTS stream to fill
 * bitrate, sample rate, channels and duration. The size, probe and bit readers rewind to the mark
 * with reset and skip forward, so their reads are positional rather than sequential.
 */
package unnamed;

import com.siemens.mp.io.file.FileConnection;

import java.io.DataInputStream;
import java.io.IOException;

import multime.MultiME;
import multime.io.FakeConnector;

public final class MediaInfoReader {

    private DataInputStream stream;
    private FileConnection file;
    /**
     * Indexed by a 4-bit sampling-frequency index, so it holds 16 entries; indices 12 to 15 yield
     * 0.
     */
    private int[] sampleRates;
    /**
     * Total byte count, used as the end bound for ADTS scanning and for duration.
     */
    private long fileSize;

    static {
        MultiME.classLoaded("bg");
    }

    /**
     * All work happens in the constructor, which fills the given TrackInfo in place; parsed is set
     * to 1 even when this throws.
     */
    public static void parse(TrackInfo trackInfo) throws Exception {
        new MediaInfoReader(trackInfo);
    }

    private MediaInfoReader(TrackInfo trackInfo) throws Exception {
        sampleRates = new int[] {96000, 88200, 64000, 48000, 44100, 32000,
                                 24000, 22050, 16000, 12000, 11025,  8000,
                                     0,     0,     0,     0};
        try {
            file = (FileConnection)FakeConnector.open("file:///" + trackInfo.directory + trackInfo.fileName);
            fileSize = file.fileSize();
            // Any failure, including this one, is caught below and rethrown as a bare Exception
            // after printing its trace.
            if (!file.exists() || !file.canRead()) throw new Exception();
            file.setReadable(true);
            stream = file.openDataInputStream();
            // Marks byte 0 so every later reset returns to the file start.
            stream.mark(0);
            boolean id3v1 = readId3v1(trackInfo);
            if (!id3v1) readMetadata(trackInfo);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception();
        } finally {
            if (stream != null) stream.close();
            if (file != null) file.close();
            // Runs on success and failure alike, after both handles are closed.
            Mp3Parser.splitArtistTitle(trackInfo);
            trackInfo.parsed = 1;
        }
    }

    private void readMetadata(TrackInfo trackInfo) throws Exception {
        int id3tagSize;
        id3tagSize = readId3v2TagSize();
        // A size of 0 means no ID3v2 header was found; the upper bound keeps the buffer allocation
        // in readId3v2Frames modest.
        if (id3tagSize > 0 && id3tagSize < 1000000) {
            readId3v2Frames(trackInfo, id3tagSize);
        }
        // The tag size doubles as the byte offset of the audio data, so with no tag the probe
        // starts at byte 0.
        readFrameHeaders(trackInfo, id3tagSize);
    }

    private void readId3v2Frames(TrackInfo trackInfo, int id3tagSize) throws Exception {
        byte[] tag = new byte[id3tagSize];
        // The stream is positioned just after the 10-byte header that readId3v2TagSize consumed.
        stream.read(tag);
        for (int pos = 0, tagSz = tag.length; pos < tagSz;) {
            if (trackInfo.album != null && trackInfo.artist != null && trackInfo.title != null) {
                return;
            }
            // A frame needs its 10-byte header plus at least one byte of data.
            if (tagSz - pos < 11) return;
            String frame = new String(new byte[] {tag[pos++],
                                                  tag[pos++],
                                                  tag[pos++],
                                                  tag[pos++]});
            byte[] sizeBytes = {tag[pos++], tag[pos++], tag[pos++], tag[pos++]};
            long frameSize = 0;
            for (int i = 0; i < sizeBytes.length; i++) {
                // The size is big-endian with 8 bits per byte: bytes 00 00 01 02 give 256 + 2 =
                // 258.
                frameSize += (sizeBytes[i] & 0xff) << (8 * (sizeBytes.length - i - 1));
            }
            if (frameSize == 0) return;
            pos += 2; // flags
            // A first size byte of 0x80 or above shifts into the int sign bit, giving a negative
            // size that ends the walk here.
            if (frameSize < 0 || frameSize > tagSz - pos) return;
            if (frame.equals("TPE1")) {
                byte[] artist = new byte[(int)frameSize];
                System.arraycopy(tag, pos, artist, 0, artist.length);
                trackInfo.artist = new String(artist).trim();
                pos += artist.length;
            } else if (frame.equals("TIT2")) {
                byte[] title = new byte[(int)frameSize];
                System.arraycopy(tag, pos, title, 0, title.length);
                trackInfo.title = new String(title).trim();
                pos += title.length;
            } else if (frame.equals("TALB")) {
                byte[] album = new byte[(int)frameSize];
                System.arraycopy(tag, pos, album, 0, album.length);
                trackInfo.album = new String(album).trim();
                pos += album.length;
            } else {
                pos += (int)frameSize;
            }
        }
    }

    private boolean readId3v1(TrackInfo trackInfo) throws Exception {
        // An ID3v1 tag occupies the last 128 bytes of the file.
        long skip = file.fileSize() - 128;
        stream.skip(skip);
        byte[] tagBytes = new byte[128];
        stream.read(tagBytes);
        String id3v1 = new String(tagBytes);
        // The 30-byte title, artist and album fields follow the 3-byte marker at fixed offsets.
        if (id3v1.substring(0, 3).equals("TAG")) {
            trackInfo.title = id3v1.substring(3, 33).trim();
            trackInfo.artist = id3v1.substring(33, 63).trim();
            trackInfo.album = id3v1.substring(63, 93).trim();
            int id3v2tagSize = readId3v2TagSize();
            readFrameHeaders(trackInfo, id3v2tagSize);
            return true;
        }
        return false;
    }

    private int readId3v2TagSize() {
        byte[] id3v2Header = new byte[10];
        try {
            stream.reset();
            stream.read(id3v2Header);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int size = 0;
        if (Mp3Parser.isId3v2Header(id3v2Header)) {
            size = 10;
            // Flag bit 0x10 marks a 10-byte footer that also counts toward the tag size.
            if ((id3v2Header[5] & 0x10) == 0x10) size += 10; // footer
            // Bytes 6 to 9 carry 7 bits each: 00 00 02 01 gives 1 + (2 << 7) = 257, so the total
            // is 267 with no footer.
            size += (id3v2Header[9] & 0xff) + ((id3v2Header[8] & 0xff) << 7) +
                    ((id3v2Header[7] & 0xff) << 14) + ((id3v2Header[6] & 0xff) << 21);
        }
        return size;
    }

    private void readFrameHeaders(TrackInfo trackInfo, int fileOffset) throws Exception {
        byte streamType = detectStreamType(fileOffset);
        if (streamType == 1) {
            parseAdifHeader(trackInfo, fileOffset);
        }
        if (streamType == 2) {
            parseAdtsHeader(trackInfo, fileOffset);
        }
    }

    private byte detectStreamType(int seekSize) throws Exception {
        byte type = 0;
        byte[] probeBytes = new byte[4];
        stream.reset();
        stream.skip(seekSize);
        stream.read(probeBytes);
        String streamCookie = new String(probeBytes);
        if (streamCookie.equals("ADIF")) {
            type = 1;
        } else if ((probeBytes[0] & 0xff) == 0xff &&
                   (probeBytes[1] & 0xf0) == 0xf0) {
            type = 2;
        }
        return type;
    }

    private int readBits(int bit, int count) throws Exception {
        stream.reset();
        stream.skip(bit / 8);
        // Reads 4 big-endian bytes, drops the leading bits of the first byte, then shifts the
        // field down with sign extension. For bit 13 and count 4, it skips 1 byte, shifts left by
        // 5 and right by 28. The field must fit in those 32 bits, and a set top bit returns a
        // negative value unless the caller masks it.
        return ((stream.readInt() << (bit % 8)) >> (32 - count));
    }

    private void parseAdifHeader(TrackInfo trackInfo, int headerPos) throws Exception {
        int pos = (headerPos * 8);
        pos += 32; // "ADIF" id

        if (readBits(pos, 1) == 0) {
            pos += 3;
        } else {
            pos += 75; // copyright id present
        }

        byte bitstreamType = (byte)(readBits(pos, 1) == 0 ? 1 : 2);
        pos++;

        int bitrate = readBits(pos, 23);
        trackInfo.bitrate = bitrate / 1000;
        if (bitstreamType == 1) {
            // These skips include the 23-bit bitrate just read; a constant-rate stream also
            // carries a 20-bit buffer fullness field.
            pos += 51;
        } else {
            pos += 31;
        }
        pos += 2;
        trackInfo.sampleRate = sampleRates[readBits(pos, 4) & 0xf];
        pos += 4;

        byte mode = 0;
        // Adds the front, side, back and LFE element counts into one channel figure.
        mode += readBits(pos, 4);
        pos += 4;
        mode += readBits(pos, 4);
        pos += 4;
        mode += readBits(pos, 4);
        pos += 4;
        mode += readBits(pos, 2);
        trackInfo.channelModeName = mode == 1 ? "mono" : mode == 2 ? "stereo" : "";
        trackInfo.channels = mode;
        if (bitrate != 0) {
            // Bits divided by bits per second gives seconds: 1,000,000 bytes at 128000 bps gives
            // 62.
            trackInfo.duration = (int) ((8 * (fileSize - headerPos)) / bitrate);
        }
    }

    private void parseAdtsHeader(TrackInfo trackInfo, int headerPos) throws Exception {
        int frames = 0;
        int bytesLeft = 0;
        int sampleRate = 0;
        int pos;
        do {
            frames++;
            // The pos variable holds a bit position, while bytesLeft holds the summed byte length
            // of the frames read so far.
            pos = (headerPos + bytesLeft) * 8;
            int syncword = readBits(pos, 12) & 0x0fff;
            if (syncword != 0x0fff) break; // bad frame

            pos += 12;
            byte mpeg = (byte)(readBits(pos, 1) == 0 ? 2 : 1);
            pos += 4; // id, layer, protection bit
            pos += 2; // profile
            sampleRate = sampleRates[readBits(pos, 4) & 0xf];
            pos += 5; // sr_idx, private-bit

            byte mode = (byte)readBits(pos, 3);
            trackInfo.channelModeName = mode == 1 ? "mono" : mode == 2 ? "stereo" : "";
            trackInfo.channels = mode;

            // skip to the frame length field
            if (mpeg == 2) pos += 9;
            else pos += 7;

            // The 13-bit frame length moves the next iteration to the following frame.
            bytesLeft += readBits(pos, 13);
            pos += 13; // frame length

            int bufferFullness = readBits(pos, 11) & 0x7ff;
            // Only the all-ones fullness value lets the scan continue, so otherwise a single frame
            // is measured.
            if (bufferFullness != 0x07ff) break;
        } while((frames != 1000) && (fileSize > headerPos + bytesLeft));

        // Each frame holds 1024 samples, so 44100 Hz over 1000 frames totalling 372000 bytes gives
        // 128165 bps; the 8L keeps that product from overflowing an int.
        int bitrate = (int) (8L * sampleRate * bytesLeft / (1024 * frames));
        trackInfo.sampleRate = sampleRate;
        trackInfo.bitrate = bitrate / 1000;
        if (bitrate != 0) {
            trackInfo.duration = (int) ((8 * (fileSize - headerPos)) / bitrate);
        }
    }

    public static void staticClinitSuperClone() {
        // Repeats the class-load report that the static initializer makes.
        MultiME.classLoaded("bg");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
