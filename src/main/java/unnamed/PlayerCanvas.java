/*
 * Plays a playlist of TrackInfo entries through one Java ME media Player at a time and draws the
 * player screen: skin, clock, flags and volume, track tags, elapsed time and progress bar. The
 * static fields hold the settings and icons that the browser and settings screens read. loadItems
 * and appendTracks fill the list. startPlayback opens and starts a track, skipping tracks that
 * fail. playerUpdate moves to the next track at end of media. The playback methods are
 * synchronized on the canvas, and media is the single current Player: event and key paths check it
 * before acting. A low-priority thread repaints once a second while returnTo still points at this
 * canvas.
 */
package unnamed;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import mps.MmpsPlayer;

import multime.FakeDisplay;
import multime.MultiME;
import multime.io.FakeConnector;
import multime.misc.PublicKeys;

/**
 * Playback state (tracks, index, media, failures) is changed only under the canvas lock or from
 * the key handler. paint reads it under the same lock.
 */
public final class PlayerCanvas extends Canvas implements PublicKeys, PlayerListener, CommandListener, Runnable {
    // Saved in MpS.db
    public static byte formatVersion;
    public static boolean shuffleEnabled;
    public static boolean repeatEnabled;
    public static byte volumeLevel;
    public static int savedIndex;
    public static int[] tagColor;
    public static int[] hourColor;
    public static int[] backgroundColor;
    public static int[] moveColor;
    public static byte playMode;
    public static String skinName;
    public static Image skinImage;
    public static String playlistPath;
    // For the browser
    public static String startPath;
    public static Image diskIcon, folderIcon, mp3Icon, wavIcon, aacIcon, pltIcon, m3uIcon, markedIcon;
    public static Displayable returnTo;
    public static String pendingName;
    public static Vector pendingEntries;

    public boolean active;
    public Timer startTimer; // starts playback once a playlist is loaded (its task cancels it when it runs)
    private MmpsPlayer player;
    private Vector tracks;
    private int index;
    private Player media;
    private int failures;
    private Random random;
    private TextBox nameBox;
    private Command okCommand;
    private Command backCommand;

    static {
        MultiME.classLoaded("ba");
        setDefaults();
    }

    /**
     * Colours are RGB triples from 0 to 255, packed by rgb. The volume runs from 0 to 10 and is
     * scaled by ten for VolumeControl.
     */
    private static void setDefaults() {
        formatVersion = 1;
        shuffleEnabled = false;
        repeatEnabled = false;
        savedIndex = 0;
        playMode = 0;
        volumeLevel = 5;
        tagColor = new int[] { 255, 255, 255 };
        hourColor = new int[] { 255, 255, 0 };
        backgroundColor = new int[] { 64, 64, 64 };
        moveColor = new int[] { 0, 200, 0 };
        startPath = "";
    }

    public PlayerCanvas(MmpsPlayer player) {
        this.player = player;
        tracks = new Vector();
        random = new Random();
        // Setting returnTo to this keeps this canvas's ticker loop alive. Any later canvas, or the
        // static cleanup, changes returnTo and ends the loop.
        returnTo = this;
        okCommand = new Command("\u041e\u043a", Command.OK, 1);
        backCommand = new Command("", Command.BACK, 1);
        // A skin file that fails to load clears skinName, so the same file is not tried again. The
        // bundled skin below is used when no image is loaded.
        if (skinName != null) {
            try {
                InputStream in = FakeConnector.openInputStream("file:///" + SettingsForm.picturesDir + "/" + skinName);
                skinImage = Image.createImage(in);
                in.close();
            } catch (Exception e) {
                skinName = null;
                e.printStackTrace();
            }
        }
        try {
            if (skinImage == null) {
                skinImage = MultiME.createImage("/mps/skin.png", "ba");
            }
            diskIcon = MultiME.createImage("/mps/disk.png", "ba");
            folderIcon = MultiME.createImage("/mps/folder.png", "ba");
            mp3Icon = MultiME.createImage("/mps/mp3.png", "ba");
            wavIcon = MultiME.createImage("/mps/wav.png", "ba");
            aacIcon = MultiME.createImage("/mps/aac.png", "ba");
            pltIcon = MultiME.createImage("/mps/plt.png", "ba");
            m3uIcon = MultiME.createImage("/mps/m3u.png", "ba");
            markedIcon = MultiME.createImage("/mps/marked.png", "ba");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Thread ticker = new Thread(this);
        ticker.setPriority(Thread.MIN_PRIORITY);
        ticker.start();
    }

    // Repaints the clock and the progress once a second, while this is the player's canvas
    public final void run() {
        // An interrupt only shortens the wait. The loop checks returnTo again after each sleep.
        while (returnTo == this) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }
            if (isShown()) {
                repaint();
            }
        }
    }

    // A new playlist: its first track plays, the playlist being turned to start at the saved index
    public final synchronized void loadItems(Vector items) {
        stopMedia();
        tracks = items;
        index = 0;
        savedIndex = 0;
        player.resumePosition = 0;
        startTimer = new Timer();
        startTimer.schedule(new TimerTask() {
            public final void run() {
                startTimer.cancel();
                repaint();
                startPlayback(savedIndex, player.resumePosition);
            }

            public static void staticClinitSuperClone() {
                MultiME.classLoaded("bd");
            }

            public static void staticSuperCleaningRoutine() {
            }

            static {
                MultiME.classLoaded("bd");
            }
        }, 300L);
    }

    public final synchronized void appendTracks(Vector items) {
        // When the list is empty, appending works like a fresh load, so playback starts. Otherwise
        // tracks are added at the end without interrupting the current one.
        if (tracks.isEmpty()) {
            loadItems(items);
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            tracks.addElement(items.elementAt(i));
        }
        repaint();
    }

    /**
     * Format 1 goes to Mp3Parser, 2 to WaveInfoReader and 3 to MediaInfoReader. parsed is set to 1
     * even when parsing throws, so a bad file is parsed only once.
     */
    private static void readInfo(TrackInfo track) {
        try {
            if (track.format == 1) {
                Mp3Parser.parse(track);
            } else if (track.format == 2) {
                WaveInfoReader.readWaveInfo(track);
            } else if (track.format == 3) {
                MediaInfoReader.parse(track);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        track.parsed = 1;
    }

    // position in milliseconds
    public final synchronized void startPlayback(int index, int position) {
        stopMedia();
        player.resumePosition = 0;
        if (tracks.isEmpty()) {
            return;
        }
        // An index out of range falls back to the first track. savedIndex follows the index that
        // is actually played.
        this.index = index < tracks.size() && index >= 0 ? index : 0;
        savedIndex = this.index;
        TrackInfo track = (TrackInfo) tracks.elementAt(this.index);
        if (track.parsed == 0) {
            readInfo(track);
        }
        repaint();
        InputStream in = null;
        Player p = null;
        try {
            in = FakeConnector.openInputStream("file:///" + track.directory + track.fileName);
            // Format 1 is opened as audio/mpeg, format 2 as audio/x-wav, and every other format as
            // audio/aac.
            p = Manager.createPlayer(in, track.format == 1 ? "audio/mpeg" : track.format == 2 ? "audio/x-wav" : "audio/aac");
            // A null player is turned into an exception so it goes down the same skip path as
            // other failures.
            if (p == null) {
                throw new MediaException(track.fileName);
            }
            p.addPlayerListener(this);
            p.realize();
            p.prefetch();
            VolumeControl volume = (VolumeControl) p.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(volumeLevel * 10);
            }
            if (position > 0) {
                // The position is in milliseconds and setMediaTime takes microseconds. A position
                // of 65000 ms seeks to 65000000 µs.
                p.setMediaTime(position * 1000L);
            }
            // media is set before start, so END_OF_MEDIA events from this player pass the p ==
            // media check.
            media = p;
            active = true;
            p.start();
            failures = 0;
        } catch (Exception e) {
            // A track that can't be played is skipped, once round the list at most
            e.printStackTrace();
            media = null;
            try {
                if (p != null) {
                    p.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception closing) {
                closing.printStackTrace();
            }
            // failures counts consecutive failed tracks. With 3 tracks, failures reach 1 and 2 and
            // go on, and the third failure stops and resets the count, so each track is tried
            // about once. A next of -1, meaning the list ended without repeat, also stops.
            int next = following(false);
            if (++failures < tracks.size() && next >= 0) {
                startPlayback(next, 0);
            } else {
                failures = 0;
            }
        }
    }

    private void stopMedia() {
        // media is cleared before close, so events from the closing player fail the p == media
        // check. Removing the listener stops further events.
        Player p = media;
        media = null;
        active = false;
        if (p != null) {
            p.removePlayerListener(this);
            p.close();
        }
    }

    public final synchronized void pausePlayback() {
        if (media != null) {
            // getMediaTime is in microseconds, so dividing by 1000 stores milliseconds. Resuming
            // builds a new player and seeks to this position.
            player.resumePosition = (int) (media.getMediaTime() / 1000L);
            stopMedia();
        }
        repaint();
    }

    // The track after the current one: a random one with shuffle; after the last, the first with repeat (or when asked by key)
    private int following(boolean wrap) {
        // Draws one of size-1 slots and skips over the current index, so shuffle never repeats the
        // current track. With 4 tracks and index 2 the draw is 0 to 2, and 2 becomes 3, giving 0,
        // 1 or 3.
        if (shuffleEnabled && tracks.size() > 1) {
            int next = random.nextInt(tracks.size() - 1);
            return next >= index ? next + 1 : next;
        }
        if (index + 1 < tracks.size()) {
            return index + 1;
        }
        // -1 means stop. A key press passes wrap true and always gets the first track after the
        // last.
        return repeatEnabled || wrap ? 0 : -1;
    }

    public final void playerUpdate(final Player p, String event, Object data) {
        if (event.equals(PlayerListener.END_OF_MEDIA) && p == media) {
            // The next track starts on a new thread rather than in the listener callback. That
            // thread takes the canvas lock and checks again that p is still the current player,
            // because a key press may have started another track in between.
            new Thread() {
                public void run() {
                    synchronized (PlayerCanvas.this) {
                        if (p == media) {
                            media = null;
                            int next = following(false);
                            if (next >= 0) {
                                startPlayback(next, 0);
                            } else {
                                active = false;
                                repaint();
                            }
                        }
                    }
                }
            }.start();
        }
    }

    private static int rgb(int[] color) {
        // Packs a triple into 0xRRGGBB. {255, 255, 0} becomes 0xFFFF00.
        return color[0] << 16 | color[1] << 8 | color[2];
    }

    private static String time(int seconds) {
        // Formats seconds as m:ss. 125 becomes "2:05".
        int s = seconds % 60;
        return seconds / 60 + (s < 10 ? ":0" : ":") + s;
    }

    protected final void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        if (skinImage != null) {
            g.drawImage(skinImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int line = font.getHeight();
        g.setFont(font);
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.MINUTE);
        g.setColor(rgb(hourColor));
        g.drawString(now.get(Calendar.HOUR_OF_DAY) + (minute < 10 ? ":0" : ":") + minute, w - 4, 2, Graphics.TOP | Graphics.RIGHT);
        g.setColor(rgb(tagColor));
        g.drawString((shuffleEnabled ? "SHF " : "") + (repeatEnabled ? "RPT " : "") + "VOL " + volumeLevel, 4, 2, Graphics.TOP | Graphics.LEFT);
        // The track list and index are read under the canvas lock because the playback methods
        // change them under that lock.
        synchronized (this) {
            if (tracks.isEmpty()) {
                g.drawString("\u041f\u043b\u0435\u0439\u043b\u0438\u0441\u0442 \u043f\u0443\u0441\u0442", w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
                return;
            }
            TrackInfo track = (TrackInfo) tracks.elementAt(index);
            int y = 4 + line;
            // The title falls back to the file name when it is empty. Null or empty entries are
            // skipped below so the lines close up.
            String[] tags = { track.title == null || track.title.length() == 0 ? track.fileName : track.title, track.artist, track.album,
                    track.bitrate + " kbps  " + track.sampleRate + " Hz  " + (track.channelModeName == null ? "" : track.channelModeName),
                    (index + 1) + "/" + tracks.size() };
            for (int i = 0; i < tags.length; i++) {
                if (tags[i] != null && tags[i].length() > 0) {
                    g.drawString(tags[i], 4, y, Graphics.TOP | Graphics.LEFT);
                    y += line;
                }
            }
            // Both sources end up in milliseconds, and the final division gives seconds. A playing
            // track converts its microseconds first, and a paused one uses resumePosition.
            int elapsed = (media != null ? (int) (media.getMediaTime() / 1000L) : player.resumePosition) / 1000;
            int barY = h - 2 * line - 10;
            g.drawString(time(elapsed), 4, barY + 8, Graphics.TOP | Graphics.LEFT);
            g.drawString(time(track.duration), w - 4, barY + 8, Graphics.TOP | Graphics.RIGHT);
            g.setColor(rgb(backgroundColor));
            g.fillRect(4, barY, w - 8, 6);
            g.setColor(rgb(moveColor));
            // duration is used here in seconds, the same unit as elapsed. With w = 176, duration
            // 200 and elapsed 50 the bar is 168 * 50 / 200 = 42 pixels wide, capped at the full
            // 168.
            g.fillRect(4, barY, track.duration > 0 ? Math.min(w - 8, (w - 8) * elapsed / track.duration) : 0, 6);
        }
    }

    public void keyPressed(int keyCode) {
        MultiME.globalKeyPressed(this, keyCode);
    }

    public void __keyPressed(int keyCode) {
        // Game actions are looked up only for negative key codes. Digit keys are matched by their
        // KEY_NUM codes.
        int action = keyCode < 0 ? getGameAction(keyCode) : 0;
        if (action == FIRE || keyCode == KEY_NUM5) {
            if (media != null) {
                pausePlayback();
            } else {
                startPlayback(index, player.resumePosition);
            }
        } else if (action == RIGHT || keyCode == KEY_NUM6) {
            startPlayback(following(true), 0);
        } else if (action == LEFT || keyCode == KEY_NUM4) {
            // Going back from the first track wraps to the last.
            startPlayback(index > 0 ? index - 1 : tracks.size() - 1, 0);
        } else if (action == UP || keyCode == KEY_NUM2 || action == DOWN || keyCode == KEY_NUM8) {
            boolean up = action == UP || keyCode == KEY_NUM2;
            // Clamped to 0 to 10. 10 becomes level 100 on the current player, and with no player
            // only the stored level changes.
            volumeLevel = (byte) Math.max(0, Math.min(10, volumeLevel + (up ? 1 : -1)));
            Player p = media;
            VolumeControl volume = p == null ? null : (VolumeControl) p.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(volumeLevel * 10);
            }
        } else if (keyCode == KEY_NUM1 || keyCode == KEY_NUM3 || keyCode == KEY_NUM7) {
            // Keys 1, 3 and 7 open the browser with modes 0, 1 and 2. Mode 3 is used for saving a
            // playlist below.
            new MediaBrowser(player, keyCode == KEY_NUM1 ? 0 : keyCode == KEY_NUM3 ? 1 : 2);
        } else if (keyCode == KEY_NUM9 && !tracks.isEmpty()) {
            // The suggested name is the file part of playlistPath after the last '/' or '\'.
            // "C:\music\a.plt" gives "a.plt".
            String name = playlistPath == null ? "playlist.plt" : playlistPath.substring(playlistPath.replace('\\', '/').lastIndexOf('/') + 1);
            nameBox = new TextBox("\u0418\u043c\u044f \u043f\u043b\u0435\u0439\u043b\u0438\u0441\u0442\u0430", name, 64, TextField.ANY);
            nameBox.addCommand(okCommand);
            nameBox.addCommand(backCommand);
            nameBox.setCommandListener(this);
            FakeDisplay.getDisplay(player).setCurrent(nameBox);
        } else if (keyCode == KEY_STAR) {
            shuffleEnabled = !shuffleEnabled;
        } else if (keyCode == KEY_POUND) {
            repeatEnabled = !repeatEnabled;
        } else if (keyCode == KEY_NUM0) {
            new SettingsForm(player).show();
        } else if (keyCode == -4) {
            stopMedia();
            player.exit();
        }
        // Every key repaints, so the flags, volume and track shown follow the change at once.
        repaint();
    }

    public void keyRepeated(int keyCode) {
        MultiME.globalKeyRepeated(this, keyCode);
    }

    public void __keyRepeated(int keyCode) {
    }

    public void keyReleased(int keyCode) {
        MultiME.globalKeyReleased(this, keyCode);
    }

    public void __keyReleased(int keyCode) {
    }

    // The save-playlist name box: its .plt or .m3u chooses the format, the browser then picks the folder
    public final void commandAction(Command command, Displayable displayable) {
        if (MultiME.previewCommandAction(this, command, displayable)) {
            return;
        }
        String name = nameBox.getString().trim();
        // A name the browser does not accept as .plt or .m3u, or the Back command, returns to the
        // player screen. pendingEntries refers to the same Vector as tracks, not to a copy.
        if (command == okCommand && (MediaBrowser.isPlt(name) || MediaBrowser.isM3u(name))) {
            pendingName = name;
            pendingEntries = tracks;
            new MediaBrowser(player, 3);
        } else {
            FakeDisplay.getDisplay(player).setCurrent(this);
        }
    }

    public static void staticClinitSuperClone() {
        // Repeats the static initializer, so the settings return to their defaults.
        MultiME.classLoaded("ba");
        setDefaults();
    }

    public static void staticSuperCleaningRoutine() {
        skinImage = null;
        skinName = null;
        playlistPath = null;
        // A null returnTo also ends any ticker thread still running.
        returnTo = null;
        pendingEntries = null;
    }
}
