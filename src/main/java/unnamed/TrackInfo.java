/*
 * Mutable holder for one track's location, format code and metadata; the class reports itself to
 * MultiME when initialized, and staticClinitSuperClone repeats that report.
 */
package unnamed;

import multime.MultiME;

public final class TrackInfo {
    public int duration;
    public int bitrate;
    public int sampleRate;
    public int channels;
    public String fileName;
    public String directory;
    public String artist;
    public String album;
    public String title;
    public String channelModeName;
    public byte parsed;
    public boolean active = false;
    public byte format;
    
    static {
        MultiME.classLoaded("bm");
    }
    
    public TrackInfo() {
    }
    
    /**
     * Sets only location and format; numbers stay 0, strings null and active false until assigned
     * elsewhere.
     */
    public TrackInfo(String fileName, String directory, byte format) {
        this.fileName = fileName;
        this.directory = directory;
        this.format = format;
    }
    
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bm");
    }
    
    public static void staticSuperCleaningRoutine() {
    }
}
