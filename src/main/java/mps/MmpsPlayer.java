/*
 * Loads a playlist and shows the shared PlayerCanvas when the app starts, and keeps the player
 * settings in the static PlayerCanvas fields. The constructor fills those fields from the MpS.db
 * record through loadSettings, and exit writes them back through saveSettings. On a fresh start
 * the app tries commandLine[1] as a .plt playlist; if that gives no entries, loadPlaylist reopens
 * the playlist path stored in MpS.cfg. pauseApp sets paused and pauses playback, so the next
 * startApp skips loading and, after a two-second timer, restarts playback at savedIndex and
 * resumePosition. Both files live under dataDir, which the static initializer builds.
 */
package mps;

import com.siemens.mp.MIDlet;
import com.siemens.mp.io.file.FileConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDletStateChangeException;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;
import multime.io.FakeConnector;

import unnamed.MediaBrowser;
import unnamed.PlayerCanvas;

public class MmpsPlayer extends FakeMIDlet
{
    /**
     * Created only in the resume branch of startApp; its task cancels it and sets it to null after
     * running once.
     */
    private Timer timer;
    private TimerTask startTask;
    /**
     * Built once in the constructor; startApp, loadPlaylist and SettingsForm all switch the
     * display back to this same canvas.
     */
    public PlayerCanvas canvas;
    /**
     * Set only by pauseApp and never cleared in this class, so after the first pause every later
     * startApp takes the resume branch.
     */
    public boolean paused;
    public boolean resuming;
    /**
     * Directory for MpS.cfg and MpS.db, ending in a slash; String.valueOf turns a missing property
     * into the text "null", so the paths then begin with "null/MpS/".
     */
    public static String dataDir;
    /**
     * Starts at 0; this class only reads it, in the resume timer task.
     */
    public int resumePosition;
    
    /**
     * loadSettings runs before the canvas is built, so the static PlayerCanvas settings are
     * already filled from MpS.db when the PlayerCanvas constructor runs.
     */
    public MmpsPlayer() {
        this.resumePosition = 0;
        this.paused = false;
        this.resuming = false;
        loadSettings();
        this.canvas = new PlayerCanvas(this);
        this.canvas.setFullScreenMode(true);
    }
    
    /**
     * On a fresh start nothing is shown until a playlist source is chosen; on resume the lists are
     * not reloaded and playback is restarted from the saved index after a delay.
     */
    public void startApp() throws MIDletStateChangeException {
        // Stays true unless the command-line playlist was read and produced at least one entry.
        boolean notPltPlayer = true;
        String pltName = null;
        if (!this.paused) {
            final String[] commandLine = MIDlet.getCommandLine();
            Vector pltData;
            // The checks short-circuit in order: an argument exists, it is a .plt name both as
            // given and with backslashes turned into slashes, and it yields a non-empty list read
            // from index 0. pltName keeps the slash form, while the raw argument is what is read
            // and stored as playlistPath.
            if (commandLine.length > 1 && MediaBrowser.isPlt(commandLine[1]) && MediaBrowser.isPlt(pltName = commandLine[1].replace('\\', '/')) && (pltData = MediaBrowser.readPltEntries(commandLine[1], 0)).size() > 0) {
                PlayerCanvas.playlistPath = commandLine[1];
                notPltPlayer = false;
                this.canvas.loadItems(pltData);
            }
            // loadPlaylist brings up the canvas itself, so returning here skips the setCurrent
            // below.
            if (notPltPlayer) {
                loadPlaylist();
                return;
            }
        }
        else {
            // Resume branch: the canvas is marked inactive before it is shown again, and the timer
            // task below restarts playback.
            this.canvas.active = false;
            this.resuming = true;
        }
        FakeDisplay.getDisplay(this).setCurrent(this.canvas);
        // True here only on resume, because a fresh start without a usable command-line playlist
        // has already returned.
        if (this.paused) {
            this.timer = new Timer();
            this.startTask = new TimerTask() {
                public final void run() {
                    MmpsPlayer.this.timer.cancel();
                    MmpsPlayer.this.timer = null;
                    // Restarts at the savedIndex loaded from MpS.db, at the kept resumePosition.
                    MmpsPlayer.this.canvas.startPlayback(PlayerCanvas.savedIndex, MmpsPlayer.this.resumePosition);
                }

                public static void staticClinitSuperClone() {
                    MultiME.classLoaded("x");
                }

                public static void staticSuperCleaningRoutine() {
                }

                static {
                    MultiME.classLoaded("x");
                }
            };
            // Playback restarts 2000 ms after the canvas is shown; the task cancels its own Timer,
            // so the timer thread ends after one run.
            this.timer.schedule(this.startTask, 2000L);
        }
        else if (!notPltPlayer && pltName != null) {
            // Reached only on a fresh start where the command-line .plt produced entries, so
            // pltName is non-null and holds slashes in place of backslashes.
            MediaBrowser.writeConfig(pltName);
        }
    }
    
    /**
     * paused is set first so the next startApp takes the resume branch. A pending canvas
     * startTimer is cancelled and cleared before playback is paused, and resumeRequest follows
     * notifyPaused at once.
     */
    public void pauseApp() {
        this.paused = true;
        if (this.canvas.startTimer != null) {
            this.canvas.startTimer.cancel();
            this.canvas.startTimer = null;
        }
        this.canvas.pausePlayback();
        this.notifyPaused();
        this.resumeRequest();
    }
    
    public void destroyApp(final boolean unconditional) throws MIDletStateChangeException {
        this.notifyDestroyed();
    }
    
    /**
     * Settings are written before destroyApp; saveSettings handles its own errors, and a
     * MIDletStateChangeException here is only printed.
     */
    public final void exit() {
        try {
            saveSettings();
            this.destroyApp(true);
        }
        catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Play modes 0 and 1 reopen the playlist whose path is the whole content of MpS.cfg, reading
     * from savedIndex in mode 0 and from 0 in mode 1; any other mode shows the canvas without
     * loading items.
     */
    public final void loadPlaylist() {
        switch (PlayerCanvas.playMode) {
            case 0:
            case 1: {
                FileConnection cfgFile = null;
                InputStream is = null;
                try {
                    try {
                        cfgFile = (FileConnection) FakeConnector.open("file:///" + MmpsPlayer.dataDir + "MpS.cfg", Connector.READ_WRITE);
                        // A missing config file is created empty, which then takes the short-file
                        // branch below.
                        if (!cfgFile.exists()) {
                            cfgFile.create();
                        }
                        is = cfgFile.openInputStream();
                        final long fileSize = cfgFile.fileSize();
                        // Files under 8 bytes, a freshly created empty one included, are treated
                        // as naming no playlist: the canvas is shown, and the finally block still
                        // closes both handles.
                        if (fileSize < 8L) {
                            FakeDisplay.getDisplay(this).setCurrent(this.canvas);
                            return;
                        }
                        // The whole file, sized by fileSize cast to int, is decoded as one UTF-8
                        // path string.
                        final byte[] buffer = new byte[(int)fileSize];
                        is.read(buffer);
                        final String playlistName = new String(buffer, "utf-8");
                        Vector playlist = new Vector();
                        // The extension picks the reader; a name that is neither .plt nor .m3u
                        // leaves the empty Vector and takes the else branch.
                        if (MediaBrowser.isPlt(playlistName)) {
                            playlist = ((PlayerCanvas.playMode == 0) ? MediaBrowser.readPltEntries(playlistName, PlayerCanvas.savedIndex) : MediaBrowser.readPltEntries(playlistName, 0));
                        }
                        else if (MediaBrowser.isM3u(playlistName)) {
                            playlist = ((PlayerCanvas.playMode == 0) ? MediaBrowser.readM3uEntries(playlistName, PlayerCanvas.savedIndex) : MediaBrowser.readM3uEntries(playlistName, 0));
                        }
                        if (playlist.size() > 0) {
                            PlayerCanvas.playlistPath = playlistName;
                            this.canvas.loadItems(playlist);
                            FakeDisplay.getDisplay(this).setCurrent(this.canvas);
                            // Only mode 0 writes the loaded list back through savePlaylist with
                            // true.
                            if (PlayerCanvas.playMode == 0) {
                                MediaBrowser.savePlaylist(PlayerCanvas.playlistPath, playlist, true);
                            }
                        }
                        else {
                            FakeDisplay.getDisplay(this).setCurrent(this.canvas);
                        }
                    }
                    catch (Exception e) {
                        FakeDisplay.getDisplay(this).setCurrent(this.canvas);
                        e.printStackTrace();
                    }
                    // This break leaves the switch after the finally block has run, so modes 0 and
                    // 1 never fall through into the default case.
                    break;
                }
                finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (cfgFile != null) {
                            cfgFile.close();
                        }
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            default: {
                FakeDisplay.getDisplay(this).setCurrent(this.canvas);
                break;
            }
        }
    }
    
    /**
     * The record is taken only when MpS.db is exactly 100 bytes, the size saveSettings writes; a
     * missing file or any other size keeps the current PlayerCanvas values.
     */
    public static void loadSettings() {
        final byte[] dbFile = new byte[100];
        FileConnection db = null;
        InputStream is = null;
        try {
            db = (FileConnection) FakeConnector.open("file:///" + MmpsPlayer.dataDir + "MpS.db", Connector.READ_WRITE);
            if (!db.exists()) {
                return;
            }
            final long fileSize = db.fileSize();
            if (fileSize == 100L) {
                (is = db.openInputStream()).read(dbFile);
                PlayerCanvas.formatVersion = dbFile[0];
                PlayerCanvas.shuffleEnabled = (dbFile[1] == 1);
                PlayerCanvas.repeatEnabled = (dbFile[2] == 1);
                PlayerCanvas.volumeLevel = dbFile[3];
                // savedIndex is stored big-endian in bytes 4-5 and masked to avoid sign extension:
                // bytes 0x01 and 0x2C give 256 + 44 = 300, so the range is 0-65535.
                PlayerCanvas.savedIndex = ((dbFile[4] & 0xFF) << 8 | (dbFile[5] & 0xFF) << 0);
                // Each colour is three unsigned R, G, B bytes; a stored 0xC8 reads back as 200,
                // not -56.
                PlayerCanvas.tagColor = new int[] { dbFile[6] & 0xFF, dbFile[7] & 0xFF, dbFile[8] & 0xFF };
                PlayerCanvas.hourColor = new int[] { dbFile[9] & 0xFF, dbFile[10] & 0xFF, dbFile[11] & 0xFF };
                PlayerCanvas.backgroundColor = new int[] { dbFile[12] & 0xFF, dbFile[13] & 0xFF, dbFile[14] & 0xFF };
                PlayerCanvas.moveColor = new int[] { dbFile[15] & 0xFF, dbFile[16] & 0xFF, dbFile[17] & 0xFF };
                PlayerCanvas.playMode = dbFile[18];
                final byte skinLength;
                // Byte 19 is the UTF-8 byte length of the skin name, which starts at offset 20; a
                // zero length leaves skinName as it was.
                if ((skinLength = dbFile[19]) > 0) {
                    PlayerCanvas.skinName = new String(dbFile, 20, skinLength, "utf-8");
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (db != null) {
                    db.close();
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Mirrors loadSettings offset for offset, so a value written here is read back from the same
     * byte.
     */
    public static void saveSettings() {
        // 20-byte header, followed by an 80-byte field holding the skin name
        final byte[] dbFile = new byte[20];
        dbFile[0] = PlayerCanvas.formatVersion;
        dbFile[1] = (byte)(PlayerCanvas.shuffleEnabled ? 1 : 0);
        dbFile[2] = (byte)(PlayerCanvas.repeatEnabled ? 1 : 0);
        dbFile[3] = PlayerCanvas.volumeLevel;
        // Only the low 16 bits of savedIndex are kept, high byte first: 300 becomes 0x01, 0x2C.
        dbFile[4] = (byte)(PlayerCanvas.savedIndex >> 8 & 0xFF);
        dbFile[5] = (byte)(PlayerCanvas.savedIndex >> 0 & 0xFF);
        // The casts keep the low 8 bits of each component; 200 is stored as 0xC8 and masked back
        // to 200 on load.
        dbFile[6] = (byte)PlayerCanvas.tagColor[0];
        dbFile[7] = (byte)PlayerCanvas.tagColor[1];
        dbFile[8] = (byte)PlayerCanvas.tagColor[2];
        dbFile[9] = (byte)PlayerCanvas.hourColor[0];
        dbFile[10] = (byte)PlayerCanvas.hourColor[1];
        dbFile[11] = (byte)PlayerCanvas.hourColor[2];
        dbFile[12] = (byte)PlayerCanvas.backgroundColor[0];
        dbFile[13] = (byte)PlayerCanvas.backgroundColor[1];
        dbFile[14] = (byte)PlayerCanvas.backgroundColor[2];
        dbFile[15] = (byte)PlayerCanvas.moveColor[0];
        dbFile[16] = (byte)PlayerCanvas.moveColor[1];
        dbFile[17] = (byte)PlayerCanvas.moveColor[2];
        dbFile[18] = PlayerCanvas.playMode;
        try {
            if (PlayerCanvas.skinName != null) {
                // This is the byte count of the UTF-8 form, not the character count, because
                // loadSettings slices the raw bytes.
                dbFile[19] = (byte)PlayerCanvas.skinName.getBytes("utf-8").length;
            }
            else {
                dbFile[19] = 0;
            }
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        FileConnection db = null;
        OutputStream os = null;
        try {
            db = (FileConnection) FakeConnector.open("file:///" + MmpsPlayer.dataDir + "MpS.db", Connector.READ_WRITE);
            if (!db.exists()) {
                db.create();
            }
            (os = db.openOutputStream()).write(dbFile);
            // The skin field is written at its full 80 bytes, zero-padded after the name, so a
            // complete write gives the 100 bytes that loadSettings requires.
            final byte[] temp = new byte[80];
            // dbFile[19] is 0 when skinName is null, so skinName is only dereferenced when it was
            // set.
            if (dbFile[19] != 0) {
                final byte[] skinname = PlayerCanvas.skinName.getBytes("utf-8");
                System.arraycopy(skinname, 0, temp, 0, skinname.length);
            }
            os.write(temp);
            os.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (db != null) {
                    db.close();
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Returns -1 when the MPJC_CAP property is absent; otherwise it returns the parsed integer,
     * and a non-numeric value throws NumberFormatException to the caller.
     */
    public static int getCapLimit() {
        final String value;
        if ((value = System.getProperty("MPJC_CAP")) == null) {
            return -1;
        }
        return Integer.parseInt(value);
    }
    
    /**
     * Returns the integer before the first comma of MPJCRXLS, for example 12 for "12,34"; it
     * returns -1 if the property is missing or has no comma.
     */
    public static int getRxlsValue() {
        final String value;
        final int comma;
        if ((value = System.getProperty("MPJCRXLS")) == null || (comma = value.indexOf(',')) < 0) {
            return -1;
        }
        return Integer.parseInt(value.substring(0, comma));
    }
    
    static {
        MultiME.classLoaded("mps.MmpsPlayer");
        MmpsPlayer.dataDir = String.valueOf(System.getProperty("com.siemens.mp.systemfolder.misc")) + "/MpS/";
    }
    
    /**
     * Does the same work as the static initializer, rebuilding dataDir from the property.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("mps.MmpsPlayer");
        MmpsPlayer.dataDir = String.valueOf(System.getProperty("com.siemens.mp.systemfolder.misc")) + "/MpS/";
    }
    
    public static void staticSuperCleaningRoutine() {
        MmpsPlayer.dataDir = null;
    }
}
