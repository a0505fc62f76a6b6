/*
 * Tracks the chat windows of a session: a status window created first, then channel and private
 * windows, which are also indexed by their upper-cased titles so lookups ignore case. currentIndex
 * points into the window list; switching shows the chosen window on the display and wraps around
 * at both ends. Display options are copied from Settings once and passed to every window it
 * creates. It also loads and saves two string lists, favorites and slaps, each kept as a single
 * record in its own record store and kept in order as entries are added.
 */
package unnamed;

import inettools.Irc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import multime.FakeDisplay;
import multime.MultiME;

public final class WindowManager
{
  /**
   * Each row lists alternative spellings of one smiley. The whole table is handed to TextFormatter
   * together with the smiles image.
   */
  public static String[][] smileys;
  public FakeDisplay display;
  public ChatWindow statusWindow;
  private boolean showTimestamps;
  private boolean fullScreen;
  public boolean switchLocked;
  private boolean showColors;
  private int backgroundColor;
  private int textColor;
  /**
   * Keys are upper-cased titles, so one channel name written in any letter case maps to a single
   * window.
   */
  public Hashtable channelWindows;
  public Hashtable privateWindows;
  /**
   * Switching order. Index 0 is the status window, added in the constructor.
   */
  private Vector windows;
  public Vector favorites;
  public Vector slaps;
  /**
   * Index into windows of the window on screen. closeAll sets it to -1.
   */
  private int currentIndex;
  public String nickFormat;
  private int scrollLines;
  public Irc irc;
  /**
   * Seven flags in a fixed order (joins, parts, quits, kicks, modes, nick changes, topics). The
   * same array is given to every window.
   */
  private boolean[] hideFlags;
  public static String nick;
  public static String lastTarget;
  public static char prefixChar;
  public boolean alertOnPrivate;
  public TextFormatter smileFormatter;
  public Image bufferImage = null;
  public Graphics bufferGraphics;
  private boolean showSmiles;

  static
  {
    MultiME.classLoaded("l");
    smileys = new String[][]
    { 
      { ":-)", ":)" }, 
      { ":-(", ":(", ":-((", ":((", ":-(((", ":(((" }, 
      { ";-)", ";)", ";-))", ";))" },           
      { ":-P", ":P", ":-p", ":p", "%)" }, 
      { "O:-)", "O:)", "o:-)" }, 
      { ":'(", ":\"(", ";-(", ";(" }, 
      { "*KISSED*" }, 
      { ":-*", ":*" }, 
      { ":-[", ":[" }, 
      { ">:|", ">:o", ">:O", ">:0", ">:(", "*MAD*" }, 
      { ":-X", ":X", ":-x", ":x" }, 
      { ":-\\", ":-/", ":-|", ":|" }, 
      { "=-O", "WOW", "wow" }, 
      { ":-D", ":D", ":-))))", ":))))", "*YAHOO*" }, 
      { ":-!", ":!" }, 
      { "=-)" }, 
      { "8-)", "8)", "B-)", "B)", "*COOLBOY*" }, 
      { "[:-}", "[:-)", "[:)" }, 
      { ":-$", ":$", "*TIRED*" }, 
      { "@=" }, 
      { "*STOP*" }, 
      { "*KISSING*" }, 
      { "]:->", ":->" }, 
      { "@}->--", "@};-" }, 
      { "*THUMBS UP*" }, 
      { "[~]D", "*BEER*", "*DRINK*" }, 
      { "*IN LOVE*", "*HEART*" }, 
      { "=)", ":-))", ":))", ":-)))", ":)))", "*JOKINGLY*" } };
  }

  /**
   * Settings values are copied into fields rather than the Settings object being kept, so later
   * changes to it do not reach windows this manager creates. The status window gets type 0;
   * openChannel uses 1 and openPrivate uses 2.
   */
  public WindowManager(Irc irc, Settings settings, FakeDisplay display)
  {
    nick = settings.nick;
    this.alertOnPrivate = false;
    this.smileFormatter = new TextFormatter(smileys, "/images/smiles.png", 16);
    this.showTimestamps = settings.showTimestamps;
    this.fullScreen = settings.fullScreen;
    this.backgroundColor = settings.backgroundColor;
    this.textColor = settings.textColor;
    this.showColors = settings.showColors;
    this.scrollLines = settings.scrollLines;
    this.display = display;
    this.nickFormat = settings.nickFormat;
    this.showSmiles = settings.showSmiles;
    this.irc = irc;
    this.hideFlags = new boolean[] { settings.hideJoins, settings.hideParts, settings.hideQuits, settings.hideKicks, settings.hideModes, settings.hideNickChanges, settings.hideTopics };
    this.switchLocked = false;
    this.channelWindows = new Hashtable();
    this.privateWindows = new Hashtable();
    this.windows = new Vector();
    loadFavorites();
    loadSlaps();
    this.currentIndex = 0;
    this.statusWindow = new ChatWindow(this, Irc.strings.get("statuswnd"), 0, this.showTimestamps, this.fullScreen, this.showColors, this.backgroundColor, this.textColor, this.scrollLines, this.hideFlags, this.showSmiles, irc);
    // addWindow calls switchWindow(-1), which wraps to the last index. With one window that index
    // is 0, the same as currentIndex, so nothing is shown yet.
    addWindow(this.statusWindow);
  }

  /**
   * Returns the existing window for the trimmed name, matched without regard to case. Otherwise it
   * creates a type 1 window, which addWindow makes current.
   */
  public final ChatWindow openChannel(String name)
  {
    String title = name.trim();
    ChatWindow window = (ChatWindow)this.channelWindows.get(title.toUpperCase());
    if (window == null)
    {
      window = new ChatWindow(this, title, 1, this.showTimestamps, this.fullScreen, this.showColors, this.backgroundColor, this.textColor, this.scrollLines, this.hideFlags, this.showSmiles, this.irc);
      this.channelWindows.put(title.toUpperCase(), window);
      addWindow(window);
    }
    return window;
  }

  public final ChatWindow openPrivate(String name)
  {
    String title = name.trim();
    ChatWindow window = (ChatWindow)this.privateWindows.get(title.toUpperCase());
    if (window == null)
    {
      window = new ChatWindow(this, title, 2, this.showTimestamps, this.fullScreen, this.showColors, this.backgroundColor, this.textColor, this.scrollLines, this.hideFlags, this.showSmiles, this.irc);
      this.privateWindows.put(title.toUpperCase(), window);
      addWindow(window);
      // The alert fires only when a new private window is created, not when an existing one is
      // reused.
      if (this.alertOnPrivate) {
        playAlert(true);
      }
    }
    return window;
  }

  private void addWindow(ChatWindow window)
  {
    this.windows.addElement(window);
    // -1 wraps to the last index, so each newly added window becomes current unless switchLocked
    // is set.
    switchWindow(-1);
  }

  public final int[] getWindowTypes()
  {
    int[] types = new int[this.windows.size()];
    for (int i = 0; i < this.windows.size(); i++)
    {
      // 4 marks the window currently shown
      if (i == this.currentIndex) {
        types[i] = 4;
      } else {
        // Other windows report their state field, which switchWindow resets to 0 when a window is
        // left.
        types[i] = ((ChatWindow)this.windows.elementAt(i)).state;
      }
    }
    return types;
  }

  public final ChatWindow getCurrentWindow()
  {
    return (ChatWindow)this.windows.elementAt(this.currentIndex);
  }

  public final void nextWindow()
  {
    switchWindow(this.currentIndex + 1);
  }

  public final void previousWindow()
  {
    switchWindow(this.currentIndex - 1);
  }

  /**
   * Out-of-range indexes wrap: size becomes 0 and -1 becomes size-1, so nextWindow and
   * previousWindow cycle through all windows. While switchLocked is set, no switch happens,
   * including the one addWindow requests.
   */
  private void switchWindow(int index)
  {
    if (this.switchLocked) {
      return;
    }
    if (index >= this.windows.size())
      index = 0;
    else if (index < 0) {
      index = this.windows.size() - 1;
    }
    if (index != this.currentIndex)
    {
      ((ChatWindow)this.windows.elementAt(this.currentIndex)).state = 0;
      showDisplayable((Displayable)this.windows.elementAt(index));
      this.currentIndex = index;
    }
    System.gc();
  }

  /**
   * Removes the window from its title map and from the list, then shows the window one position
   * before the current one. Example: with [status, #a, #b] and #b current at index 2, closing #b
   * sets currentIndex to 1 and shows #a.
   */
  public final void closeWindow(ChatWindow window)
  {
    if (window.type == 2) {
      this.privateWindows.remove(window.title.toUpperCase());
    }
    if (window.type == 1) {
      this.channelWindows.remove(window.title.toUpperCase());
    }
    this.windows.removeElement(window);
    this.currentIndex -= 1;
    showDisplayable((Displayable)this.windows.elementAt(this.currentIndex));
  }

  public final void showDisplayable(Displayable displayable)
  {
    this.display.setCurrent(displayable);
  }

  /**
   * Makes the status window current when a window is selected, then resets the other windows from
   * back to front and repaints the status window.
   */
  public final void refreshAll()
  {
    this.statusWindow.reset();
    if (this.currentIndex >= 0)
    {
      showDisplayable(this.statusWindow);
      this.currentIndex = 0;
    }
    for (int i = this.windows.size() - 1; i >= 1; i--) {
      ((ChatWindow)this.windows.elementAt(i)).reset();
    }
    this.statusWindow.repaint();
  }

  /**
   * Empties every collection and sets currentIndex to -1, so getCurrentWindow would throw. The
   * display goes back to Irc.mainScreen.
   */
  public final void closeAll()
  {
    this.windows.removeAllElements();
    this.channelWindows.clear();
    this.privateWindows.clear();
    this.currentIndex = -1;
    System.gc();
    showDisplayable(Irc.mainScreen);
  }

  /**
   * Returns what AlertType.playSound reports, which is whether a sound was played.
   */
  public final boolean playAlert(boolean alarm)
  {
    if (alarm) {
      return AlertType.ALARM.playSound(this.display.host);
    }
    return AlertType.INFO.playSound(this.display.host);
  }

  /**
   * Reads only the first record the enumeration yields: a count followed by that many UTF strings,
   * as saveFavorites writes them. On an error it logs and keeps whatever strings were already
   * read.
   */
  private void loadFavorites()
  {
    this.favorites = new Vector();
    try
    {
      RecordStore localRecordStore = MultiME.openRecordStore("fav", true, "l");
      if (localRecordStore.getNumRecords() > 0)
      {
        byte[] arrayOfByte = localRecordStore.enumerateRecords(null, null, false).nextRecord();
        DataInputStream localDataInputStream = new DataInputStream(new ByteArrayInputStream(arrayOfByte));
        int count = localDataInputStream.readInt();
        for (int i = 0; i < count; i++) {
          this.favorites.addElement(localDataInputStream.readUTF());
        }
        localDataInputStream.close();
      }
      localRecordStore.closeRecordStore();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  /**
   * Deletes and recreates the store so it holds exactly one record, the one loadFavorites reads.
   * The bytes are taken after close, which ByteArrayOutputStream allows.
   */
  public final void saveFavorites()
  {
     ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
    try {
      localDataOutputStream.writeInt(this.favorites.size());
      for (int i = 0; i < this.favorites.size(); i++) {
        localDataOutputStream.writeUTF((String)this.favorites.elementAt(i));
      }
      localDataOutputStream.close();
      localByteArrayOutputStream.close();
      MultiME.deleteRecordStore("fav", "l");
      RecordStore localRecordStore = MultiME.openRecordStore("fav", true, "l");
      byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
      localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
      localRecordStore.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Inserts before the first entry that compares greater, so a sorted list stays sorted; adding
   * "b" to [a, c] inserts at index 1. String.compareTo is case-sensitive, and an equal entry is
   * passed over, so duplicates go after it.
   */
  public final void addFavorite(String favorite)
  {
    for (int i = 0; i < this.favorites.size(); i++) {
      if (favorite.compareTo((String)this.favorites.elementAt(i)) < 0)
      {
        this.favorites.insertElementAt(favorite, i);
        return;
      }
    }
    this.favorites.addElement(favorite);
  }

  public final void removeFavorite(String favorite)
  {
    // Vector.removeElement removes only the first entry equal to the argument.
    this.favorites.removeElement(favorite);
  }

  private void loadSlaps()
  {
    this.slaps = new Vector();
    try
    {
      RecordStore localRecordStore = MultiME.openRecordStore("slaps", true, "l");
      if (localRecordStore.getNumRecords() > 0)
      {
        byte[] arrayOfByte = localRecordStore.enumerateRecords(null, null, false).nextRecord();
        DataInputStream localDataInputStream = new DataInputStream(new ByteArrayInputStream(arrayOfByte));
        int count = localDataInputStream.readInt();
        for (int i = 0; i < count; i++) {
          this.slaps.addElement(localDataInputStream.readUTF());
        }
        localDataInputStream.close();
      }
      localRecordStore.closeRecordStore();
    } catch (Exception localException) {
      localException.printStackTrace();
    }
    // Defaults are added in memory only, when the store is empty or unreadable. They reach the
    // store only if saveSlaps is called.
    if (this.slaps.isEmpty())
    {
      this.slaps.addElement(Irc.strings.get("slapexample1"));
      this.slaps.addElement(Irc.strings.get("slapexample2"));
      this.slaps.addElement(Irc.strings.get("slapexample3"));
    }
  }

  /**
   * Same single-record rewrite as saveFavorites, but for the slaps store.
   */
  public final void saveSlaps()
  {
     ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
    try {
      localDataOutputStream.writeInt(this.slaps.size());
      for (int i = 0; i < this.slaps.size(); i++) {
        localDataOutputStream.writeUTF((String)this.slaps.elementAt(i));
      }
      localDataOutputStream.close();
      localByteArrayOutputStream.close();
      MultiME.deleteRecordStore("slaps", "l");
      RecordStore localRecordStore = MultiME.openRecordStore("slaps", true, "l");
      byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
      localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
      localRecordStore.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Sorted insert, following the same rules as addFavorite.
   */
  public final void addSlap(String slap)
  {
    for (int i = 0; i < this.slaps.size(); i++) {
      if (slap.compareTo((String)this.slaps.elementAt(i)) < 0)
      {
        this.slaps.insertElementAt(slap, i);
        return;
      }
    }
    this.slaps.addElement(slap);
  }

  public final void removeSlap(String slap)
  {
    this.slaps.removeElement(slap);
  }

  /**
   * Repeats the work of the static initializer: registers the class again and rebuilds the smiley
   * table.
   */
  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("l");
    smileys = new String[][]
    { 
      { ":-)", ":)" }, 
      { ":-(", ":(", ":-((", ":((", ":-(((", ":(((" }, 
      { ";-)", ";)", ";-))", ";))" },           
      { ":-P", ":P", ":-p", ":p", "%)" }, 
      { "O:-)", "O:)", "o:-)" }, 
      { ":'(", ":\"(", ";-(", ";(" }, 
      { "*KISSED*" }, 
      { ":-*", ":*" }, 
      { ":-[", ":[" }, 
      { ">:|", ">:o", ">:O", ">:0", ">:(", "*MAD*" }, 
      { ":-X", ":X", ":-x", ":x" }, 
      { ":-\\", ":-/", ":-|", ":|" }, 
      { "=-O", "WOW", "wow" }, 
      { ":-D", ":D", ":-))))", ":))))", "*YAHOO*" }, 
      { ":-!", ":!" }, 
      { "=-)" }, 
      { "8-)", "8)", "B-)", "B)", "*COOLBOY*" }, 
      { "[:-}", "[:-)", "[:)" }, 
      { ":-$", ":$", "*TIRED*" }, 
      { "@=" }, 
      { "*STOP*" }, 
      { "*KISSING*" }, 
      { "]:->", ":->" }, 
      { "@}->--", "@};-" }, 
      { "*THUMBS UP*" }, 
      { "[~]D", "*BEER*", "*DRINK*" }, 
      { "*IN LOVE*", "*HEART*" }, 
      { "=)", ":-))", ":))", ":-)))", ":)))", "*JOKINGLY*" } };
  }

  /**
   * Clears the static fields, which otherwise keep their values across instances. The constructor
   * sets nick again.
   */
  public static void staticSuperCleaningRoutine()
  {
    nick = null;
    lastTarget = null;
    prefixChar = '\0';
  }

}
