/*
 * Shows a file browser as an LCDUI list: the user walks disk roots and folders, marks media files,
 * and hands the chosen tracks to the player canvas. It also reads and writes the two playlist
 * formats and a one-line config file. The constructor lists the roots and loads
 * PlayerCanvas.startPath. commandAction then turns each key into navigation (loadDirectory, then
 * showList rebuilds the list), marking, or a load through openItem and showResults. The static
 * pathHistory stack records the selected row on each step down or away, and showList pops it to
 * restore the cursor. The mode fixed at construction decides which files are listed, which command
 * is offered and whether results go to loadItems, appendTracks or a saved playlist.
 */
package unnamed;

import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.io.file.FileSystemRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import mps.MmpsPlayer;

import multime.FakeDisplay;
import multime.MultiME;
import multime.io.FakeConnector;

/**
 * Acts as its own CommandListener; an instance ends its session either through the back command or
 * by showing the canvas.
 */
public final class MediaBrowser implements CommandListener {

  /**
   * The select command is created only outside mode 3 and the save command only in mode 3, so the
   * other one stays null; the back command has an empty label.
   */
  private Command openCommand,
  selectCommand,
  saveCommand,
  backCommand;
  private String currentPath = "",
  parentLabel = "..";
  /**
   * entryNames always holds the rows of listView in order, so an index from the List picks the
   * same entry here; rootNames is reused as entryNames at the root list.
   */
  private String[] rootNames,
  entryNames;
  /**
   * Labels are "Disk " followed by the root name; commandAction skips the first five characters to
   * get the root back, e.g. "Disk e:/" gives "e:/".
   */
  private Vector rootLabels = new Vector();
  private MmpsPlayer player;
  /**
   * Each showList call replaces this with a new List.
   */
  public static List listView;
  public static String mp3Ext,
  m3uExt,
  pltExt,
  aacExt,
  wavExt;
  /**
   * Icons for the root list only, one disk icon per root, parallel to rootNames.
   */
  private Image[] entryIcons;
  /**
   * Row focused when the last command arrived; it is also pushed to pathHistory when leaving a
   * folder or the browser.
   */
  private int selectedIndex;
  /**
   * Shared by all instances; holds one Integer row per level entered, pushed on entering a root or
   * folder, on back and on loading results, and popped by showList only when restoreSelection is
   * set.
   */
  public static Stack pathHistory;
  /**
   * True only when the next list shown should pop pathHistory: at construction and after going up
   * with "..".
   */
  private boolean restoreSelection = false;
  /**
   * Mode 2 lists only playlists and loads them as the active playlist; 3 lists only playlists and
   * saves the pending one in the chosen folder; 1 sends tracks to appendTracks; 0 sends them to
   * loadItems and clears playlistPath.
   */
  private int mode = 0;
  /**
   * Integer indices of marked rows in the current listing; cleared whenever the folder changes,
   * since the indices refer to rows of one listing.
   */
  private Vector markedIndices = new Vector();

  /**
   * Builds the root labels and icons once, creates the mode's commands and opens the folder last
   * used; restoreSelection is set so the first list pops the row saved when a browser was last
   * left.
   */
  public MediaBrowser(MmpsPlayer midlet, int browseMode) {
    Enumeration rootsEnum = FileSystemRegistry.listRoots();
    Vector iconsVector = new Vector();
    while (rootsEnum.hasMoreElements()) {
      rootLabels.addElement(new StringBuffer().append("Disk ").append(((String)
              rootsEnum.nextElement())).toString());
      iconsVector.addElement(PlayerCanvas.diskIcon);
    }

    this.rootNames = new String[rootLabels.size()];
    this.rootLabels.copyInto(this.rootNames);
    this.entryIcons = new Image[iconsVector.size()];
    iconsVector.copyInto(this.entryIcons);
    this.mode = browseMode;
    this.openCommand = new Command("Открыть", Command.ITEM, 2);
    if (this.mode == 3) {
      this.saveCommand = new Command("Сохр.", Command.ITEM, 1);
    } else {
      this.selectCommand = new Command("Выбрать", Command.ITEM, 1);
    }

    this.backCommand = new Command("", Command.BACK, 1);
    this.player = midlet;
    // The history outlives single browsers; it is only rebuilt after staticSuperCleaningRoutine
    // set it to null.
    if (pathHistory == null) {
      pathHistory = new Stack();
    }
    this.currentPath = PlayerCanvas.startPath;
    this.restoreSelection = true;
    loadDirectory(this.currentPath);
  }

  /**
   * Rebuilds the whole screen for the given parallel name and icon arrays and makes it current;
   * the heading follows the mode, e.g. mode 3 asks for a folder and mode 2 for a file.
   */
  private void showList(String[] names,
                        Image[] images) {
    String heading = mode == 3 ? " Выбор папки" : this.mode == 2 ? " Выбор файла" : " Выбор папки/файла";
    listView = new List(heading, Choice.IMPLICIT, names, images);
    if (!pathHistory.empty()) {
      if (this.restoreSelection) {
        // The popped row is clamped to the last row in case the folder now has fewer entries.
        listView.setSelectedIndex(Math.min(((Integer) pathHistory.pop()).intValue(), names.length - 1), true);
      }

    }
    // An implicit list fires SELECT_COMMAND on the fire key, which commandAction treats like the
    // open command.
    listView.setSelectCommand(List.SELECT_COMMAND);
    listView.addCommand(this.openCommand);
    listView.addCommand(this.backCommand);
    if (this.mode == 3) {
      listView.addCommand(this.saveCommand);
    } else {
      listView.addCommand(this.selectCommand);
    }
    listView.setCommandListener(this);
    FakeDisplay.getDisplay(this.player).setCurrent(listView);
  }

  /**
   * Lists one folder, or the roots when the path is empty, filters its entries by mode and passes
   * parallel name and icon arrays to showList.
   */
  private void loadDirectory(String path) {
    if (path.equals("")) {
      this.entryNames = this.rootNames;
      showList(this.rootNames, this.entryIcons);
    } else {
      Vector list = new Vector();
      Vector iconsVector = new Vector();
      FileConnection fileConn = null;
      Enumeration enumeration = null;
      try {
        fileConn = (FileConnection) FakeConnector.open(new StringBuffer().append("file:///").append(path).toString());
        enumeration = fileConn.list();
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        // The ".." row is added in finally, so it is row 0 with a null icon even when opening or
        // listing failed, and the user can still go up.
        list.addElement(this.parentLabel);
        iconsVector.addElement(null);
        try {
          if (fileConn != null) {
            fileConn.close();
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      // The enumeration is null when opening failed, which leaves only the ".." row.
      while (enumeration != null && enumeration.hasMoreElements()) {
        String element = (String) enumeration.nextElement();
        // Names ending in '/' are folders and are always shown; files are filtered by extension.
        if (element.endsWith("/")) {
          list.addElement(element);
          iconsVector.addElement(PlayerCanvas.folderIcon);
        } else if ((this.mode == 2) ||
                (this.mode == 3)) {
          // Modes 2 and 3 pick playlist files, so only .plt and .m3u files are listed there; other
          // modes also list .mp3, .wav and .aac.
          if (isPlt(element)) {
            list.addElement(element);
            iconsVector.addElement(PlayerCanvas.pltIcon);
          } else if (isM3u(element)) {
            list.addElement(element);
            iconsVector.addElement(PlayerCanvas.m3uIcon);
          }
        } else if (isMp3(element)) {
          list.addElement(element);
          iconsVector.addElement(PlayerCanvas.mp3Icon);
        } else if (isWav(element)) {
          list.addElement(element);
          iconsVector.addElement(PlayerCanvas.wavIcon);
        } else if (isAac(element)) {
          list.addElement(element);
          iconsVector.addElement(PlayerCanvas.aacIcon);
        } else if (isPlt(element)) {
          list.addElement(element);
          iconsVector.addElement(PlayerCanvas.pltIcon);
        } else if (isM3u(element)) {
          list.addElement(element);
          iconsVector.addElement(PlayerCanvas.m3uIcon);
        }
      }


      this.entryNames = new String[list.size()];
      list.copyInto(this.entryNames);
      Image[] icons = new Image[iconsVector.size()];
      iconsVector.copyInto(icons);
      showList(this.entryNames, icons);
    }
  }

  /**
   * Walks a folder tree depth first and adds a TrackInfo for each .mp3, .wav and .aac file, typed
   * 1, 2 or 3, with the folder that holds it. Playlists and other files are skipped. A subfolder
   * that cannot be opened adds nothing, and its siblings are still walked.
   */
  private void collectEntries(String dirPath, Vector collected) {
    FileConnection fileConn = null;
    Enumeration enumeration = null;
    try {
      fileConn = (FileConnection) FakeConnector.open(new StringBuffer().append("file:///").append(dirPath).toString());
      enumeration = fileConn.list();
    } catch (IOException e) {
      e.printStackTrace();
      return;
    } finally {
      try {
        if (fileConn != null) {
          fileConn.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    while (enumeration.hasMoreElements()) {
      String name = (String) enumeration.nextElement();
      if (name.endsWith("/")) {
        // Subfolder names end in '/', so the joined path again ends in '/'.
        collectEntries(new StringBuffer().append(dirPath).append(name).toString(), collected);
      } else if (isMp3(name)) {
        collected.addElement(new TrackInfo(name, dirPath, (byte) 1));
      } else if (isWav(name)) {
        collected.addElement(new TrackInfo(name, dirPath, (byte) 2));
      } else if (isAac(name)) {
        collected.addElement(new TrackInfo(name, dirPath, (byte) 3));
      }
    }
  }

  /**
   * Open and SELECT_COMMAND navigate or load, select toggles marks or loads a folder, save writes
   * the pending playlist, and back leaves the browser.
   */
  public final void commandAction(Command command, Displayable displayable) {
    // MultiME sees the command first; when it reports having handled it, the browser does nothing.
    if (MultiME.previewCommandAction(this, command, displayable)) {
      return;
    }
    // Cleared so a list rebuilt on entering a folder does not pop history; the ".." branch sets it
    // again.
    this.restoreSelection = false;
    this.selectedIndex = listView.getSelectedIndex();
    // -1 means no row is focused, so everything except back is ignored.
    if (this.selectedIndex != -1) {
      boolean isMp3 = isMp3(this.entryNames[this.selectedIndex]);
      boolean isWav = isWav(this.entryNames[this.selectedIndex]);
      boolean isAac = isAac(this.entryNames[this.selectedIndex]);
      boolean isPlt = isPlt(this.entryNames[this.selectedIndex]);
      boolean isM3u = isM3u(this.entryNames[this.selectedIndex]);
      if ((command == this.openCommand) ||
              (command == List.SELECT_COMMAND)) {
        if (this.entryNames[this.selectedIndex].equals("..")) {
          // Drops the last folder: cutting two characters removes the trailing '/' and one name
          // character, so lastIndexOf finds the separator before that name. "e:/a/b/" gives
          // "e:/a/"; a root such as "e:/" gives "" because lastIndexOf is -1, which shows the root
          // list again.
          this.currentPath = this.currentPath.substring(0,
                  this.currentPath.substring(0, this.currentPath.length() - 2).lastIndexOf('/') + 1);
          // Going up selects the row that was pushed when this folder was entered.
          this.restoreSelection = true;
        } else if (this.rootLabels.contains(this.entryNames[this.selectedIndex])) {
          // Root rows are recognised by their label; skipping the five characters of "Disk "
          // leaves the root path.
          int rootIndex = this.rootLabels.indexOf(this.entryNames[this.selectedIndex]);
          String rootPath = (String) this.rootLabels.elementAt(rootIndex);
          this.currentPath = rootPath.substring(5,
                  rootPath.length());
          // The row is pushed so that coming back up with ".." can select it again.
          pathHistory.push(new
                  Integer(this.selectedIndex));
        } else if (this.entryNames[this.selectedIndex].endsWith("/")) {
          this.currentPath = new StringBuffer().append(this.currentPath).append(this.entryNames[this.selectedIndex]).toString();
          pathHistory.push(new
                  Integer(this.selectedIndex));
        } else {
          // With marks set, opening any file loads all marked rows instead of the focused one, in
          // mark order. Labels are read from the list, where they equal the entry names. Playlists
          // are expanded in place.
          if (markedIndices.size() > 0) {
            Vector allEntries = new Vector();
            Enumeration markedIndicesCursor = this.markedIndices.elements();
            while (markedIndicesCursor.hasMoreElements()) {
              String value = listView.getString(((Integer) markedIndicesCursor.nextElement()).intValue());
              if (isMp3(value)) {
                allEntries.addElement(new TrackInfo(value, this.currentPath, (byte) 1));
              } else if (isWav(value)) {
                allEntries.addElement(new TrackInfo(value, this.currentPath, (byte) 2));
              } else if (isAac(value)) {
                allEntries.addElement(new TrackInfo(value, this.currentPath, (byte) 3));
              } else if (isPlt(value)) {
                // Playlist paths are joined to the current folder; offset 0 keeps the stored track
                // order.
                Vector trackEntries = readPltEntries(new StringBuffer().append(this.currentPath).append(value).toString(),
                        0);
                if (trackEntries.size() > 0) {
                  Enumeration elements = trackEntries.elements();
                  while (elements.hasMoreElements()) {
                    allEntries.addElement(elements.nextElement());
                  }
                }
              } else if (isM3u(value)) {
                Vector trackEntries = readM3uEntries(new StringBuffer().append(this.currentPath).append(value).toString(),
                        0);
                if (trackEntries.size() > 0) {
                  Enumeration elements = trackEntries.elements();
                  while (elements.hasMoreElements()) {
                    allEntries.addElement(elements.nextElement());
                  }
                }
              }
            }
            showResults(allEntries);
            return;
          }
          if (isMp3) {
            openItem(this.entryNames[this.selectedIndex]);
            return;
          }
          if (isWav) {
            openItem(this.entryNames[this.selectedIndex]);
            return;
          }
          if (isAac) {
            openItem(this.entryNames[this.selectedIndex]);
            return;
          }
          if (isPlt) {
            openItem(this.entryNames[this.selectedIndex]);
            return;
          }
          if (isM3u) {
            openItem(this.entryNames[this.selectedIndex]);
            return;
          }
          // Any other file does nothing and the listing stays on screen.
          return;
        }
        // Reaching here means the folder changed, so the old listing's marks are dropped before
        // the new list is built.
        this.markedIndices.removeAllElements();
        loadDirectory(this.currentPath);
      } else if (command == this.selectCommand) {
        // Marking applies only to media and playlist files; a folder, root or ".." row is loaded
        // at once instead.
        if ((isMp3) ||
                (isWav) ||
                (isPlt) ||
                (isAac) ||
                (isM3u)) {
          Integer index = new
                  Integer(this.selectedIndex);
          // Selecting a marked row unmarks it and restores the icon of its type; otherwise the row
          // joins markedIndices and shows the marked icon.
          if (this.markedIndices.contains(index)) {
            this.markedIndices.removeElement(index);
            String labelValue = listView.getString(this.selectedIndex);
            Image iconValue = null;
            if (isMp3) {
              iconValue = PlayerCanvas.mp3Icon;
            } else if (isWav) {
              iconValue = PlayerCanvas.wavIcon;
            } else if (isPlt) {
              iconValue = PlayerCanvas.pltIcon;
            } else if (isAac) {
              iconValue = PlayerCanvas.aacIcon;
            } else if (isM3u) {
              iconValue = PlayerCanvas.m3uIcon;
            }
            listView.set(this.selectedIndex, labelValue, iconValue);
          } else {
            this.markedIndices.addElement(index);
            String labelValue = listView.getString(this.selectedIndex);
            listView.set(this.selectedIndex, labelValue, PlayerCanvas.markedIcon);
          }
        } else {
          // Before a folder is loaded, every marked row gets its type icon back; a row whose label
          // matches no type is passed over by continue.
          if (markedIndices.size() > 0) {
            Enumeration markedEnum = this.markedIndices.elements();
            while (markedEnum.hasMoreElements()) {
              int markedIndex = ((Integer) markedEnum.nextElement()).intValue();
              String labelValue = listView.getString(markedIndex);
              Image iconValue = null;
              if (isMp3(labelValue)) {
                iconValue = PlayerCanvas.mp3Icon;
              } else if (isWav(labelValue)) {
                iconValue = PlayerCanvas.wavIcon;
              } else if (isAac(labelValue)) {
                iconValue = PlayerCanvas.aacIcon;
              } else if (isPlt(labelValue)) {
                iconValue = PlayerCanvas.pltIcon;
              } else if (isM3u(labelValue)) {
                iconValue = PlayerCanvas.m3uIcon;
              } else {
                continue;
              }
              listView.set(markedIndex, labelValue, iconValue);
            }

          }


          // The chosen row shows the marked icon for the 100 ms pause; openItem sits in finally,
          // so it runs even if the sleep is interrupted.
          String labelValue = listView.getString(this.selectedIndex);
          listView.set(this.selectedIndex, labelValue, PlayerCanvas.markedIcon);
          try {
            Thread.sleep(100L);
          } catch (InterruptedException e) {
            e.printStackTrace();
          } finally {
            openItem(this.entryNames[this.selectedIndex]);
          }
        }
      } else if (command == this.saveCommand) {
        // In mode 3 the name and tracks come from the canvas. Setting returnTo to the canvas
        // itself makes a later back from a browser return there. The file is written into
        // currentPath with overwrite on.
        PlayerCanvas state = this.player.canvas;
        state.returnTo = state;
        FakeDisplay.getDisplay(this.player).setCurrent(state);
        savePlaylist(new StringBuffer().append(this.currentPath).append(state.pendingName).toString(),
                state.pendingEntries, true);
      }
    }


    // Back is checked outside the row test, so it works with no row focused; it keeps currentPath
    // as the next start folder and pushes the row so the next browser restores it.
    if (command == this.backCommand) {
      this.markedIndices.removeAllElements();
      PlayerCanvas.startPath = this.currentPath;
      pathHistory.push(new
              Integer(this.selectedIndex));
      FakeDisplay.getDisplay(this.player).setCurrent(this.player.canvas.returnTo);
    }
  }

  /**
   * True only when the name is longer than four characters and its last four match mp3Ext,
   * ignoring case: "a.MP3" matches, ".mp3" alone does not. The other four tests follow the same
   * rule with their own extension.
   */
  private static boolean isMp3(String value) {
    boolean matches = false;
    if (value.length() > 4) {
      matches = value.substring(value.length() - 4).equalsIgnoreCase(mp3Ext);
    }
    return matches;
  }

  private static boolean isWav(String value) {
    boolean matches = false;
    if (value.length() > 4) {
      matches = value.substring(value.length() - 4).equalsIgnoreCase(wavExt);
    }
    return matches;
  }

  private static boolean isAac(String value) {
    boolean matches = false;
    if (value.length() > 4) {
      matches = value.substring(value.length() - 4).equalsIgnoreCase(aacExt);
    }
    return matches;
  }

  public static boolean isPlt(String value) {
    boolean matches = false;
    if (value.length() > 4) {
      matches = value.substring(value.length() - 4).equalsIgnoreCase(pltExt);
    }
    return matches;
  }

  public static boolean isM3u(String value) {
    boolean matches = false;
    if (value.length() > 4) {
      matches = value.substring(value.length() - 4).equalsIgnoreCase(m3uExt);
    }
    return matches;
  }

  /**
   * Writes TrackInfo entries as M3U text lines when the name ends in .m3u, otherwise as
   * length-prefixed PLT records. With overwrite the file is emptied first; without it the entries
   * are appended after the existing bytes. playlistPath is set before the entries are written; the
   * config file is updated only after all of them are flushed. Any exception is printed and ends
   * the write.
   */
  public static void savePlaylist(String fileName, Vector entries, boolean overwrite) {
    FileConnection fileConn = null;
    OutputStream output = null;
    boolean isM3u = isM3u(fileName);
    long existingSize = 0L;
    try {
      // A missing file is created; an existing one is truncated only when overwriting.
      if (!(fileConn = (FileConnection) FakeConnector.open(new StringBuffer().append("file:///").append(fileName).toString(), Connector.READ_WRITE)).exists()) {
        fileConn.create();
      } else if (overwrite) {
        fileConn.truncate(0L);
      }
      if (!overwrite) {
        existingSize = fileConn.fileSize();
      }
      // Opening the stream at the old size appends; with overwrite the size stays 0, so writing
      // starts at the beginning.
      output = fileConn.openOutputStream(existingSize);
      // The header and CR LF go only into an empty m3u file, so appending never repeats them.
      if ((existingSize == 0L) && (isM3u)) {
        output.write("#EXTM3U".getBytes());
        output.write(new byte[]{13, 10});
      }
      PlayerCanvas.playlistPath = fileName;
      Enumeration entriesCursor = entries.elements();
      while (entriesCursor.hasMoreElements()) {
        TrackInfo track = (TrackInfo) entriesCursor.nextElement();
        if (isM3u) {
          StringBuffer pathBuffer = new StringBuffer();
          pathBuffer.append(track.directory);
          boolean hasWideChar = false;
          // The loop skips the last four characters, the extension; in a 9-character name only
          // indices 0 to 4 are checked.
          for (int index = 0; index < track.fileName.length() - 4; index++) {
            if (track.fileName.charAt(index) <= 255) {
              continue;
            }
            hasWideChar = true;
            break;
          }
          // names with characters beyond Latin-1 are prefixed with char 31
          if (hasWideChar) {
            // readM3uEntries trims the file part, and trim removes leading characters up to
            // U+0020, so this marker never reaches the read-back file name.
            pathBuffer.append((char) 31);
          }
          pathBuffer.append(track.fileName);
          // Separators are written as backslashes, which readM3uEntries turns back into '/'; each
          // line ends with CR LF.
          byte[] encoded = pathBuffer.toString().replace('/', '\\').getBytes("utf-8");
          output.write(encoded);
          output.write(new byte[]{13, 10});
        } else {
          // plt entry: two-byte big-endian length followed by the UTF-8 path
          StringBuffer pathBuffer = new StringBuffer();
          pathBuffer.append(track.directory).append(track.fileName);
          String pathValue = pathBuffer.toString();
          byte[] encoded = pathValue.getBytes("utf-8");
          // The length counts UTF-8 bytes, not characters; the char cast keeps the low 16 bits,
          // e.g. 300 bytes are written as 0x01 0x2C.
          char length = (char) encoded.length;
          output.write(new
                  byte[]{(byte) (length >> 8 & 0xFF), (byte) (length & 0xFF)});
          output.write(encoded);
        }
      }
      output.flush();
      // Skipped when any write above threw.
      writeConfig(fileName);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (output != null) {
          output.close();
        }
        if (fileConn != null) {
          fileConn.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Turns the chosen row into a track list by mode and passes it to showResults. In modes 0 and 1
   * a folder or ".." is walked recursively, a media file gives one track and a playlist is read.
   * In mode 2 only playlists are accepted. Any other mode matches no case, and the empty list just
   * returns to the canvas.
   */
  private void openItem(String selection) {
    Vector allEntries = new Vector();
    switch (this.mode) {
      case 0:
      case 1:
        // Here ".." stands for the folder currently shown, so its whole tree is loaded.
        if (selection.equals("..")) {
          collectEntries(this.currentPath, allEntries);
        } else if (selection.endsWith("/")) {
          collectEntries(new StringBuffer().append(this.currentPath).append(selection).toString(), allEntries);
        } else if (isMp3(selection)) {
          allEntries.addElement(new TrackInfo(selection, this.currentPath, (byte) 1));
        } else if (isWav(selection)) {
          allEntries.addElement(new TrackInfo(selection, this.currentPath, (byte) 2));
        } else if (isAac(selection)) {
          allEntries.addElement(new TrackInfo(selection, this.currentPath, (byte) 3));
        } else if (isPlt(selection)) {
          allEntries = readPltEntries(new StringBuffer().append(this.currentPath).append(selection).toString(), 0);
        } else if (isM3u(selection)) {
          allEntries = readM3uEntries(new StringBuffer().append(this.currentPath).append(selection).toString(), 0);
        } else {
          // An unrecognised selection returns without leaving the browser.
          return;
        }
        break;
      case 2:
        if (isPlt(selection)) {
          allEntries = readPltEntries(new StringBuffer().append(this.currentPath).append(selection).toString(), 0);
          // Only a playlist that yielded tracks becomes the remembered playlist, both in
          // playlistPath and in the config file.
          if (allEntries.size() > 0) {
            PlayerCanvas.playlistPath = new StringBuffer().append(this.currentPath).append(selection).toString();
            writeConfig(new StringBuffer().append(this.currentPath).append(selection).toString());
          }
        } else if (isM3u(selection)) {
          allEntries = readM3uEntries(new StringBuffer().append(this.currentPath).append(selection).toString(), 0);
          if (allEntries.size() > 0) {
            PlayerCanvas.playlistPath = new StringBuffer().append(this.currentPath).append(selection).toString();
            writeConfig(new StringBuffer().append(this.currentPath).append(selection).toString());
          }
        } else {
          return;
        }
        break;
    }
    showResults(allEntries);
  }

  /**
   * Leaves the browser for the canvas. With tracks it clears marks and saves the folder and row
   * for the next browser. Mode 0 then clears playlistPath and calls loadItems, mode 2 calls
   * loadItems, and mode 1 calls appendTracks. With no tracks it only switches screens and pushes
   * no history.
   */
  private void showResults(Vector entries) {
    if (entries.size() != 0) {
      this.markedIndices.removeAllElements();
      PlayerCanvas.startPath = this.currentPath;
      pathHistory.push(new
              Integer(this.selectedIndex));
      FakeDisplay.getDisplay(this.player).setCurrent(this.player.canvas);
      if (this.mode == 0) {
        PlayerCanvas.playlistPath = null;
      }
      if ((this.mode == 0) ||
              (this.mode == 2)) {
        this.player.canvas.loadItems(entries);
      } else if (this.mode == 1) {
        this.player.canvas.appendTracks(entries);
      }
    } else {
      FakeDisplay.getDisplay(this.player).setCurrent(this.player.canvas);
    }
  }

  /**
   * Parses PLT records, each a two-byte big-endian byte length followed by that many UTF-8 bytes
   * of a full path. Only .mp3, .wav and .aac paths become tracks, split at the last '/'. A missing
   * file, a file under two bytes, or a record claiming more bytes than remain gives an empty
   * vector.
   */
  public static Vector readPltEntries(String pltPath, int insertOffset) {
    Vector entries = new Vector();
    FileConnection fileConn = null;
    InputStream input = null;
    try {
      fileConn = (FileConnection) FakeConnector.open(new StringBuffer().append("file:///").append(pltPath).toString(), Connector.READ);
      if (!fileConn.exists()) {
        return entries;
      }
      long fileSize = fileConn.fileSize();
      if (fileSize >= 2L) {
        byte[] buffer = new
                byte[2];
        input = fileConn.openInputStream();
        int position = 0;
        boolean needsReset = true;
        int offset = 0;
        int lengthValue;
        while (position < fileSize) {
          input.read(buffer);
          position += 2;
          // E.g. bytes 0x00 0x0C announce a 12-byte path.
          lengthValue = ((buffer[0] & 0xFF) << 8 | (buffer[1] & 0xFF));
          position += lengthValue;
          if (position > fileSize) {
            throw new Exception();
          }
          byte[] trackBytes = new byte[lengthValue];
          input.read(trackBytes);
          String trackPath = new String(trackBytes, "utf-8");
          boolean isMp3Track = isMp3(trackPath);
          boolean isWavTrack = isWav(trackPath);
          boolean isAacTrack = isAac(trackPath);
          if ((isMp3Track) ||
                  (isWavTrack) ||
                  (isAacTrack)) {
            String directoryPart = trackPath.substring(0,
                    trackPath.lastIndexOf('/') + 1);
            String filePart = trackPath.substring(trackPath.lastIndexOf('/') + 1);
            int typeCode = 0;
            if (isMp3Track) {
              typeCode = 1;
            } else if (isWavTrack) {
              typeCode = 2;
            } else if (isAacTrack) {
              typeCode = 3;
            }
            // tracks read after the first insertOffset ones are placed in front of them
            if ((offset == insertOffset) &&
                    (needsReset)) {
              needsReset = false;
              offset = 0;
            }
            // With insertOffset 2 and tracks A, B, C, D: A and B go to 0 and 1, the counter resets
            // once, then C goes to 0 and D to 1, giving C, D, A, B. With insertOffset 0, or with
            // fewer tracks than insertOffset, the file order is kept.
            entries.insertElementAt(new TrackInfo(filePart, directoryPart, (byte) typeCode), offset);
            offset++;
          }
        }
      }
    } catch (Exception e) {
      // Any failure empties the result, so callers see no tracks rather than a partial list.
      entries.removeAllElements();
      e.printStackTrace();
      return entries;
    } finally {
      try {
        if (input != null) {
          input.close();
        }
        if (fileConn != null) {
          fileConn.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return entries;
  }

  /**
   * Reads a whole M3U file and returns its media lines as tracks, ordered by insertOffset as in
   * readPltEntries. The file must exist, be at least 17 bytes long and start with the seven bytes
   * #EXTM3U; otherwise the result is empty. Backslashes become '/', and spaces and control
   * characters around each part are trimmed, so lines written by savePlaylist read back.
   */
  public static Vector readM3uEntries(String m3uPath, int insertOffset) {
    Vector entries = new Vector();
    FileConnection fileConn = null;
    InputStream input = null;
    try {
      fileConn = (FileConnection) FakeConnector.open(new StringBuffer().append("file:///").append(m3uPath).toString(), Connector.READ);
      if (!fileConn.exists()) {
        fileConn.close();
        return entries;
      }
      long fileSize = fileConn.fileSize();
      if (fileSize >= 17L) {
        input = fileConn.openInputStream();
        byte[] allBytes = new
                byte[(int) fileSize];
        MultiME.out.println(new StringBuffer().append("data size = ").append(allBytes.length).toString());
        input.read(allBytes);
        if (input != null) {

          input.close();
        }
        if (fileConn != null) {
          fileConn.close();
        }
        // The header is decoded with the platform default charset before the comparison.
        String header = new String(allBytes, 0, 7);
        if (header.equals("#EXTM3U")) {
          int offset = 7;
          int index = 0;
          boolean needsReset = true;
          // a line ends at CR or LF, the last one also at the end of the file; the LF of a CR LF starts the next line and is trimmed
          while (offset < allBytes.length) {
            int lineEnd = allBytes.length;
            // Scanning starts one byte after offset, so the byte at offset always belongs to the
            // line. After "#EXTM3U" CR LF, the first line is the lone CR, ended by the LF, so the
            // first path starts cleanly at byte 9.
            for (int scan = offset + 1; scan < allBytes.length; scan++) {
              if (allBytes[scan] != 13 && allBytes[scan] != 10) {
                continue;
              }
              lineEnd = scan;
              break;
            }


            if (lineEnd <= offset) {
              break;
            }
            String trackPath = new String(allBytes, offset, lineEnd - offset, "utf-8");
            // The type test runs before trimming, so a line with spaces after its extension is
            // dropped.
            boolean isMp3Track = isMp3(trackPath);
            boolean isWavTrack = isWav(trackPath);
            boolean isAacTrack = isAac(trackPath);
            if ((isMp3Track) ||
                    (isWavTrack) ||
                    (isAacTrack)) {
              trackPath = trackPath.trim();
              String normalizedPath = trackPath.replace('\\', '/');
              // A line without '/' gets an empty directory part, since lastIndexOf gives -1.
              String directoryPart = normalizedPath.substring(0,
                      normalizedPath.lastIndexOf('/') + 1).trim();
              String filePart = normalizedPath.substring(normalizedPath.lastIndexOf('/') + 1).trim();
              int typeCode = 0;
              if (isMp3Track) {
                typeCode = 1;
              } else if (isWavTrack) {
                typeCode = 2;
              } else if (isAacTrack) {
                typeCode = 3;
              }
              if ((index == insertOffset) &&
                      (needsReset)) {
                needsReset = false;
                index = 0;
              }
              entries.insertElementAt(new TrackInfo(filePart, directoryPart, (byte) typeCode), index);
              index++;
            }
            // At the end of the file lineEnd is the array length, so offset passes it and the loop
            // stops.
            offset = lineEnd + 1;
          }
        }
      } else {
        fileConn.close();
      }
    } catch (Exception e) {
      entries.removeAllElements();
      e.printStackTrace();
      return entries;
    } finally {
      try {
        if (input != null) {
          input.close();
        }
        if (fileConn != null) {
          fileConn.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return entries;
  }

  /**
   * Replaces the contents of MpS.cfg in MmpsPlayer.dataDir with the UTF-8 bytes of the path, with
   * no line ending; the file is created when missing, and errors are only printed.
   */
  public static void writeConfig(String selectedFile) {
    FileConnection fileConn = null;
    OutputStream output = null;
    try {
      if ((fileConn = (FileConnection) FakeConnector.open(new StringBuffer().append("file:///").append(MmpsPlayer.dataDir).append("MpS.cfg").toString(), Connector.READ_WRITE)).exists()) {
        fileConn.truncate(0L);
      } else {
        fileConn.create();
      }
      output = fileConn.openOutputStream();
      byte[] content = selectedFile.getBytes("utf-8");
      output.write(content);
      output.flush();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (output != null) {
          output.close();
        }
        if (fileConn != null) {
          fileConn.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  static {
    // Reports the class to MultiME under "bi" and sets the five extensions that the is* tests
    // compare against.
    MultiME.classLoaded("bi");
    mp3Ext = ".mp3";
    m3uExt = ".m3u";
    pltExt = ".plt";
    aacExt = ".aac";
    wavExt = ".wav";
  }

  /**
   * Repeats the static initialiser, so the extensions can be set again after
   * staticSuperCleaningRoutine cleared them.
   */
  public static void staticClinitSuperClone() {
    MultiME.classLoaded("bi");
    mp3Ext = ".mp3";
    m3uExt = ".m3u";
    pltExt = ".plt";
    aacExt = ".aac";
    wavExt = ".wav";
  }

  /**
   * Clears every static field. Until the extensions are set again, each is* test returns false,
   * because equalsIgnoreCase(null) is false. The next constructor creates a new history stack.
   */
  public static void staticSuperCleaningRoutine() {
    listView = null;
    mp3Ext = null;
    m3uExt = null;
    pltExt = null;
    aacExt = null;
    wavExt = null;
    pathHistory = null;
  }
}
