/*
 * Reads an MP3 file's tags and first audio frame into a TrackInfo: title, artist, album, duration,
 * bitrate, sample rate and channel mode. The private constructor does all the work. It marks the
 * stream start, measures any leading ID3v2 tag, and reads a trailing ID3v1 tag or else the ID3v2
 * text frames. It then scans past the tag for two back-to-back frame headers. frameLength leaves
 * the confirmed frame's values in instance fields, and the constructor turns them into duration
 * and bitrate, preferring an Xing or VBRI frame count when present.
 */
package unnamed;

import com.siemens.mp.io.file.FileConnection;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

import multime.MultiME;
import multime.io.FakeConnector;

public final class Mp3Parser {
    private FileConnection fileConnection;
    private InputStream inputStream;
    public String xingTag = "Xing";
    public String vbriTag = "VBRI";
    /**
     * These are compared with raw header bits: version 3, layer bits 3 and 2, and channel mode 3,
     * which the constructor reports as mono while every lower mode is stereo.
     */
    public int mpeg1Bits = 3;
    public int layer2Bits = 2;
    public int layer1Bits = 3;
    public int monoModeBits = 3;
    /**
     * Indexed [version bits][layer bits][bitrate index] in kbit/s, and [version bits][sample rate
     * index] in Hz. The zero rows and entries are never picked, because isFrameHeader rejects
     * version 1, layer 0, bitrate indexes 0 and 15 and sample rate index 3, so the later divisions
     * never see zero.
     */
    public static short[][][] bitrateTable;
    public static int[][] sampleRateTable;
    /**
     * Byte length of the leading ID3v2 tag including its 10-byte header, or 0 without one; the
     * frame scan starts here.
     */
    public int id3Size = 0;
    public long fileLength = 0;
    public int frameOffset = 0;
    /**
     * frameLength overwrites these for each candidate header; after a successful scan they hold
     * the confirmed frame's values.
     */
    public int frameSamples = 0;
    public int sampleRate = 0;
    public int bitrate = 0;
    public short paddingSize = 0;
    /**
     * Filled only from the confirmed frame; found stays false when neither tag id sits at that
     * frame's tag offset.
     */
    private static class VbrTag {
        public boolean found = false;
        public int frames = 0;
        public int bytes = 0;
        
        static {
            MultiME.classLoaded("y");
        }
        
        public static void staticClinitSuperClone() {
            MultiME.classLoaded("y");
        }
        
        public static void staticSuperCleaningRoutine() {
        }
    }
    /**
     * valid and offset are set only when findFirstFrame confirms the header, offset being the
     * index within the scanned buffer.
     */
    private static class FrameHeader {
        public boolean valid = false;
        public int offset = 0;
        public byte version = 0;
        public byte layer = 0;
        public int bitrateIndex = 0;
        public int sampleRateIndex = 0;
        public boolean padded = false;
        public byte channelMode = 0;
        
        static {
            MultiME.classLoaded("bc");
        }
        
        public static void staticClinitSuperClone() {
            MultiME.classLoaded("bc");
        }
        
        public static void staticSuperCleaningRoutine() {
        }
    }
    
    public static void parse(TrackInfo track) throws Exception {
        new Mp3Parser(track);
    }
    
    private Mp3Parser(TrackInfo track) {
        // Twice the 1729 start positions findFirstFrame scans, so the second half is room for the
        // look-ahead header and tag reads.
        byte[] buffer = new byte[3458];
        
        try {
            this.fileConnection = (FileConnection)FakeConnector.open("file:///" + track.directory + track.fileName, Connector.READ_WRITE);
            if (!this.fileConnection.exists()) {
                throw new Exception();
            }
            
            this.fileConnection.setReadable(true);
            this.inputStream = this.fileConnection.openInputStream();
            this.fileLength = this.fileConnection.fileSize();
            // Every later reset() returns here: readId3v1, readId3v2Frames and the frame scan each
            // reset and skip forward from the file start.
            this.inputStream.mark(0);
            this.id3Size = this.readId3v2Size();
            // When an ID3v1 tag is found, the ID3v2 text frames are never read, though id3Size
            // still shifts the frame scan.
            boolean hasId3v1 = this.readId3v1(track);
            if (!hasId3v1) {
                this.readId3v2(track);
            }
            
            this.inputStream.reset();
            this.inputStream.skip(this.id3Size);
            int bytesRead = this.inputStream.read(buffer);
            VbrTag vbrTag = new VbrTag();
            FrameHeader header = this.findFirstFrame(buffer, vbrTag);
            // Retry from the middle of the file if no frame was found near the start
            if (!header.valid && bytesRead == buffer.length) {
                this.inputStream.reset();
                // Half the length after the tag, counted from the file start; a short first read
                // means the whole file already fitted the buffer, so no retry is made.
                this.inputStream.skip((this.fileLength - this.id3Size) / 2L);
                this.inputStream.read(buffer);
                header = this.findFirstFrame(buffer, vbrTag);
            }
            
            if (header.valid) {
                if (vbrTag.found && vbrTag.frames > 0) {
                    // Example: 10,000 frames × 144 × 8 / 44100 gives 26 seconds by integer
                    // division.
                    track.duration = (vbrTag.frames * this.frameSamples * 8 / this.sampleRate);
                } else {
                    long subtracted;
                    long total;
                    if (hasId3v1) {
                        total = this.fileLength - this.id3Size;
                        subtracted = 128L;
                    } else {
                        total = this.fileLength;
                        subtracted = this.id3Size;
                    }
                    
                    long audioBytes = total - subtracted;
                    // Bytes before the first frame are dropped, then bytes × 8 / (kbit/s × 1000)
                    // gives seconds: 5,000,000 bytes at 128 kbit/s give 40,000,000 / 128,000 =
                    // 312.
                    track.duration = (int)((audioBytes - header.offset) * 8L / (1000 * this.bitrate));
                }
            }
            
            if (vbrTag.found && vbrTag.frames > 0) {
                // Inverts frameLength on the average frame size. For 4,180,000 bytes over 10,000
                // frames at 44100 Hz, with coefficient 144 and no padding, this gives 418 × 44100
                // / 144,000 = 128.
                track.bitrate = (int)(((float)vbrTag.bytes / vbrTag.frames - this.paddingSize) * this.sampleRate / (1000 * this.frameSamples));
            } else {
                track.bitrate = this.bitrate;
            }
            
            track.sampleRate = this.sampleRate;
            track.channelModeName = header.channelMode < this.monoModeBits ? "stereo" : "mono";
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (this.inputStream != null) {
                    this.inputStream.close();
                }
                
                if (this.fileConnection != null) {
                    this.fileConnection.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            // Runs even after a failure, so an unreadable track can still get artist and title
            // from its file name; parsed is set to 1 either way.
            splitArtistTitle(track);
            track.parsed = 1;
        }
    }
    
    private static boolean isFrameHeader(byte[] header) {
        // Checks the MPEG frame header fields: all 11 sync bits set, version not 1, layer not 0,
        // bitrate index neither 0 nor 15, sample rate index not 3, and emphasis not 2.
        return (header[0] & 255) == 255 && (header[1] & 224) == 224 && (header[1] >> 3 & 3) != 1 && (header[1] >> 1 & 3) != 0 && (header[2] & 240) != 240 && (header[2] & 240) != 0 && (header[2] >> 2 & 3) != 3 && (header[3] & 3) != 2;
    }
    
    private static void parseFrameHeader(byte[] bytes, FrameHeader header) {
        header.version = (byte)(bytes[1] >> 3 & 3);
        header.layer = (byte)(bytes[1] >> 1 & 3);
        header.bitrateIndex = bytes[2] >> 4 & 15;
        header.sampleRateIndex = bytes[2] >> 2 & 3;
        header.padded = (bytes[2] >> 1 & 1) == 1;
        header.channelMode = (byte)(bytes[3] >> 6 & 3);
    }
    
    private boolean isFrameHeaderAt(int offset, byte[] data) {
        // A frame longer than the rest of the buffer can't be confirmed here
        if (offset + 4 > data.length) {
            return false;
        }
        byte[] candidate = new byte[4];
        candidate[0] = data[offset];
        candidate[1] = data[offset + 1];
        candidate[2] = data[offset + 2];
        candidate[3] = data[offset + 3];
        if (isFrameHeader(candidate)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Returns the coefficient that frameLength multiplies by bitrate / sampleRate. For MPEG-1 it
     * is 48 with layer bits 3 and 144 otherwise; for other versions it is 24, 144 or 72 for layer
     * bits 3, 2 and 1.
     */
    private short samplesPerFrame(FrameHeader header) {
        if (header.version == this.mpeg1Bits) {
            return header.layer == this.layer1Bits ? (short)48 : (short)144;
        } else if (header.layer == this.layer1Bits) {
            return (short)24;
        } else {
            return header.layer == this.layer2Bits ? (short)144 : (short)72;
        }
    }
    
    private short computePadding(FrameHeader header) {
        if (header.padded) {
            return (short)(header.layer == this.layer1Bits ? 4 : 1);
        } else {
            return 0;
        }
    }
    
    /**
     * Example: MPEG-1 with layer bits 1, bitrate index 9 and sample rate index 0 gives 128 kbit/s
     * at 44100 Hz. Then 144 × 128,000 / 44100 = 417.96, and padding 1 makes it 418 after
     * truncation.
     */
    private int frameLength(FrameHeader header) {
        this.frameSamples = this.samplesPerFrame(header);
        this.bitrate = bitrateTable[header.version][header.layer][header.bitrateIndex];
        this.sampleRate = sampleRateTable[header.version][header.sampleRateIndex];
        this.paddingSize = this.computePadding(header);
        return (int)((float)(this.frameSamples * this.bitrate * 1000) / this.sampleRate + this.paddingSize);
    }
    
    /**
     * Both counts are big-endian 32-bit values: Xing keeps frames at bytes 8–11 and bytes at
     * 12–15, VBRI bytes at 10–13 and frames at 14–17. The scan limit leaves room for these reads.
     */
    private void parseVbrTag(int offset, byte[] data, VbrTag tag) {
        String tagId = new String(new byte[]{data[offset], data[offset + 1], data[offset + 2], data[offset + 3]});
        if (tagId.equals(this.xingTag)) {
            tag.found = true;
            tag.frames = (data[offset + 8] & 255) << 24 | (data[offset + 9] & 255) << 16 | (data[offset + 10] & 255) << 8 | (data[offset + 11] & 255) << 0;
            tag.bytes = (data[offset + 12] & 255) << 24 | (data[offset + 13] & 255) << 16 | (data[offset + 14] & 255) << 8 | (data[offset + 15] & 255) << 0;
        } else {
            if (tagId.equals(this.vbriTag)) {
                tag.found = true;
                tag.frames = (data[offset + 14] & 255) << 24 | (data[offset + 15] & 255) << 16 | (data[offset + 16] & 255) << 8 | (data[offset + 17] & 255) << 0;
                tag.bytes = (data[offset + 10] & 255) << 24 | (data[offset + 11] & 255) << 16 | (data[offset + 12] & 255) << 8 | (data[offset + 13] & 255) << 0;
            }
            
        }
    }
    
    /**
     * The distance from the frame start to the VBR tag is the 4 header bytes plus side
     * information, whose length depends on MPEG-1 versus other versions and on mono versus not.
     */
    private short vbrTagOffset(FrameHeader header) {
        if (header.version == this.mpeg1Bits) {
            return (short)(header.channelMode != this.monoModeBits ? 36 : 21);
        } else {
            return (short)(header.channelMode != this.monoModeBits ? 21 : 13);
        }
    }
    
    /**
     * Slides a 4-byte window over positions 0 to data.length - 1730. A window that parses as a
     * header counts only if another header starts exactly frameLength bytes later. The same
     * FrameHeader is reused, so failed candidates leave their fields behind, but valid stays
     * false.
     */
    private FrameHeader findFirstFrame(byte[] data, VbrTag vbrTag) {
        FrameHeader header = new FrameHeader();
        byte[] candidate = new byte[4];
        System.arraycopy(data, 0, candidate, 0, candidate.length);
        
        for (int position = 0; position < data.length - 1729; ++position) {
            if (isFrameHeader(candidate)) {
                parseFrameHeader(candidate, header);
                this.frameOffset = this.frameLength(header);
                // A second header right after this frame confirms the match
                if (this.isFrameHeaderAt(position + this.frameOffset, data)) {
                    header.valid = true;
                    header.offset = position;
                    this.parseVbrTag(position + this.vbrTagOffset(header), data, vbrTag);
                    return header;
                }
            }
            
            candidate[0] = candidate[1];
            candidate[1] = candidate[2];
            candidate[2] = candidate[3];
            candidate[3] = data[position + candidate.length];
        }
        
        return header;
    }
    
    /**
     * Applies only when title, artist and album are all null or empty. "_-_" is tried before " -
     * ", and the last four characters are dropped from the title. "Band - Song.mp3" gives artist
     * "Band" and title substring(7, 11) = "Song"; a separator at index 0 changes nothing.
     */
    public static void splitArtistTitle(TrackInfo track) {
        if (isBlank(track.title) && isBlank(track.artist) && isBlank(track.album)) {
            int separator = track.fileName.indexOf("_-_");
            if (separator < 0) {
                separator = track.fileName.indexOf(" - ");
            }
            
            if (separator > 0) {
                track.artist = track.fileName.substring(0, separator);
                track.title = track.fileName.substring(separator + 3, track.fileName.length() - 4);
            }
        }
        
    }
    
    private static boolean isBlank(String value) {
        return value == null || value.equals("");
    }
    
    /**
     * Title, artist and album are fixed 30-character fields at 3, 33 and 63 within the last 128
     * bytes, trimmed of padding.
     */
    private boolean readId3v1(TrackInfo track) throws Exception {
        this.inputStream.reset();
        long tagStart = this.fileLength - 128L;
        this.inputStream.skip(tagStart);
        byte[] tagBytes = new byte[128];
        this.inputStream.read(tagBytes);
        String tag = new String(tagBytes);
        if (tag.substring(0, 3).equals("TAG")) {
            track.title = tag.substring(3, 33).trim();
            track.artist = tag.substring(33, 63).trim();
            track.album = tag.substring(63, 93).trim();
            return true;
        } else {
            return false;
        }
    }
    
    private void readId3v2(TrackInfo track) throws Exception {
        if (this.id3Size > 0 && this.id3Size < 1000000) {
            this.readId3v2Frames(track, this.id3Size - 10);
        }
        
    }
    
    /**
     * Example: size bytes 0, 0, 2, 1 give 10 + 1 + 2 × 128 = 267.
     */
    private int readId3v2Size() throws Exception {
        byte[] header = new byte[10];
        this.inputStream.read(header);
        if (isId3v2Header(header)) {
            // Tag size is stored as four 7-bit bytes, plus the 10-byte header
            int size = 10 + (header[9] & 255) + ((header[8] & 255) << 7) + ((header[7] & 255) << 14) + ((header[6] & 255) << 21);
            return size;
        } else {
            return 0;
        }
    }
    
    /**
     * Size bytes below 128 are what the 7-bit decoding in readId3v2Size relies on.
     */
    public static boolean isId3v2Header(byte[] header) {
        if (header[0] == 73 && header[1] == 68 && header[2] == 51) {
            if (header[3] != -1 && header[4] != -1) {
                return (header[6] & 255) < 128 && (header[7] & 255) < 128 && (header[8] & 255) < 128 && (header[9] & 255) < 128;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    
    /**
     * Stops once all three fields are non-null, at a zero size, when fewer than 11 bytes remain,
     * or when a size overruns the data.
     */
    private void readId3v2Frames(TrackInfo track, int size) throws Exception {
        this.inputStream.reset();
        // Skip the 10-byte ID3v2 header
        this.inputStream.skip(10L);
        byte[] data = new byte[size];
        this.inputStream.read(data);
        int length = data.length;
        
        for (int position = 0; position < length;) {
            if (track.album != null && track.artist != null && track.title != null) {
                break;
            }
            
            if (length - position < 11) {
                break;
            }
            
            byte[] idBytes = new byte[]{data[position++], data[position++], data[position++], data[position++]};
            String frameId = new String(idBytes);
            byte[] sizeBytes = new byte[]{data[position++], data[position++], data[position++], data[position++]};
            long frameSize = 0L;
            
            for (int index = 0; index < sizeBytes.length; ++index) {
                // Plain big-endian, not 7-bit: a first byte of 128 or more lands in the int sign
                // bit and makes frameSize negative, which stops the walk below.
                frameSize += (sizeBytes[index] & 255) << 8 * (sizeBytes.length - index - 1);
            }
            
            if (frameSize == 0L) {
                break;
            }
            
            // Skip the two flag bytes
            ++position;
            ++position;
            if (frameSize < 0L || frameSize > length - position) {
                break;
            }
            
            byte[] content;
            if (frameId.equals("TPE1")) {
                content = new byte[(int)frameSize];
                System.arraycopy(data, position, content, 0, content.length);
                // Encoding byte 3 decodes the rest as UTF-8. Any other byte decodes the whole
                // content with the default charset, and trim() drops a leading zero byte. Byte 1
                // sets an empty string, which still counts as found.
                track.artist = (content[0] == 3 ? new String(content, 1, content.length - 1, "utf-8") : new String(content)).trim();
                if (content[0] == 1) {
                    track.artist = "";
                }
                
                position += content.length;
            } else if (frameId.equals("TIT2")) {
                content = new byte[(int)frameSize];
                System.arraycopy(data, position, content, 0, content.length);
                track.title = (content[0] == 3 ? new String(content, 1, content.length - 1, "utf-8") : new String(content)).trim();
                if (content[0] == 1) {
                    track.title = "";
                }
                
                position += content.length;
            } else if (frameId.equals("TALB")) {
                content = new byte[(int)frameSize];
                System.arraycopy(data, position, content, 0, content.length);
                track.album = (content[0] == 3 ? new String(content, 1, content.length - 1, "utf-8") : new String(content)).trim();
                if (content[0] == 1) {
                    track.album = "";
                }
                
                position += content.length;
            } else {
                position = (int)(position + frameSize);
            }
        }
        
    }
    
    static {
        MultiME.classLoaded("bl");
        bitrateTable = new short[][][]{{new short[16], {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0}, {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0}, {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256, 0}}, {new short[16], new short[16], new short[16], new short[16]}, {new short[16], {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0}, {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0}, {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256, 0}}, {new short[16], {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0}, {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 0}, {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448, 0}}};
        sampleRateTable = new int[][]{{11025, 12000, 8000, 0}, new int[4], {22050, 24000, 16000, 0}, {44100, 48000, 32000, 0}};
    }
    
    /**
     * Rebuilds the tables that staticSuperCleaningRoutine nulls; frameLength fails until this runs
     * again.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bl");
        bitrateTable = new short[][][]{{new short[16], {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0}, {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0}, {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256, 0}}, {new short[16], new short[16], new short[16], new short[16]}, {new short[16], {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0}, {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0}, {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256, 0}}, {new short[16], {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0}, {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 0}, {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448, 0}}};
        sampleRateTable = new int[][]{{11025, 12000, 8000, 0}, new int[4], {22050, 24000, 16000, 0}, {44100, 48000, 32000, 0}};
    }
    
    public static void staticSuperCleaningRoutine() {
        bitrateTable = null;
        sampleRateTable = null;
    }
}
