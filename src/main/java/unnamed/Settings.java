/*
 * Holds the client's global options and its connection profiles, and persists them in two record
 * stores. irccfg keeps a version tag in record 1, the selected profile index in record 2 and the
 * options in record 3. ircprof keeps a directory in record 1 (a count, then name and record-id
 * pairs) plus one record per profile. load() has to run first: it resets both stores when the tag
 * differs, reads the options, fills profileIds from the directory and loads the selected profile.
 * Later add, update and delete calls keep profileIds in step with the directory, so every profile
 * index is a position in it.
 */
package unnamed;

import inettools.Irc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import multime.MultiME;

public final class Settings
{
  /**
   * The fields from profileName to quitMessage belong to the selected profile and are stored in
   * ircprof. All fields after profileIndex are global and go to irccfg record 3.
   */
  public String profileName;
  public String nick;
  public String altNick;
  public String server;
  public int port;
  public String channels;
  public String userName;
  public String realName;
  public String password;
  public String performCommands;
  public String quitMessage;
  /**
   * Record ids in ircprof, in directory order. loadProfileNames and updateProfileIndex rebuild it.
   */
  public int[] profileIds;
  /**
   * Position in profileIds of the selected profile. -1 selects the built-in defaults in
   * loadProfile.
   */
  public int profileIndex;
  public boolean showTimestamps;
  public boolean fullScreen;
  public boolean showSmiles;
  public boolean showColors;
  public boolean autoReconnect;
  public boolean autoJoin;
  public boolean soundEnabled;
  public boolean vibrationEnabled;
  public int reconnectDelay;
  public boolean hideJoins;
  public boolean hideParts;
  public boolean hideQuits;
  public boolean hideKicks;
  public boolean hideModes;
  public boolean hideNickChanges;
  public boolean hideTopics;
  public int fontSize;
  public int scrollLines;
  public String encoding = "Windows-1251";
  public String userInfo = Irc.strings.get("userinfovalue");
  public String nickFormat = "%bold%%nick%%bold% -> ";
  public int textColor;
  public int backgroundColor;

  static
  {
    MultiME.classLoaded("d");
  }

  /**
   * These values stay in effect whenever load finds no stored options or fails partway through.
   */
  public Settings()
  {
    this.profileIndex = -1;
    this.showTimestamps = true;
    this.fullScreen = false;
    this.showSmiles = true;
    this.showColors = true;
    this.autoReconnect = false;
    this.autoJoin = false;
    this.soundEnabled = true;
    this.vibrationEnabled = true;
    this.reconnectDelay = 20;
    this.hideJoins = false;
    this.hideParts = false;
    this.hideQuits = false;
    this.hideKicks = false;
    this.hideModes = false;
    this.hideNickChanges = false;
    this.hideTopics = false;
    this.fontSize = 0;
    this.scrollLines = 8;
    this.textColor = 15;
    this.backgroundColor = 0;
  }

  public final void load()
  {
    try
    {
      RecordStore localRecordStore = MultiME.openRecordStore("irccfg", true, "d");
      localRecordStore.getNumRecords();
      // Stays empty if record 1 is missing or unreadable, which sends control into the reset
      // branch below.
      String version = "";
      try
      {
        byte[] arrayOfByte = localRecordStore.getRecord(1);
        DataInputStream localDataInputStream = new DataInputStream(new ByteArrayInputStream(arrayOfByte));
        version = localDataInputStream.readUTF();
      }
      catch (Exception localException1)
      {
      }
      // Record 1 holds the version tag; on a mismatch both stores are recreated with defaults
      if (!version.equals("1.7.5 mod DoDa"))
      {
        // Closed before deletion, since RMS refuses to delete a store that is still open.
        localRecordStore.closeRecordStore();
        try
        {
          MultiME.deleteRecordStore("irccfg", "d");
          MultiME.deleteRecordStore("ircprof", "d");
        }
        catch (Exception localException2)
        {
        }
        localRecordStore = MultiME.openRecordStore("irccfg", true, "d");
        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
        localDataOutputStream.writeUTF("1.7.5 mod DoDa");
        byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
        localDataOutputStream.close();
        // A fresh store numbers records from 1, so the tag becomes record 1 and the three empty
        // placeholders become records 2, 3 and 4. saveProfileIndex and saveConfig then overwrite 2
        // and 3 with setRecord, which only works on ids that already exist.
        localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
        byte[] arrayOfByte1 = new byte[0];
        localRecordStore.addRecord(arrayOfByte1, 0, arrayOfByte1.length);
        localRecordStore.addRecord(arrayOfByte1, 0, arrayOfByte1.length);
        localRecordStore.addRecord(arrayOfByte1, 0, arrayOfByte1.length);
        saveProfileIndex();
        saveConfig();
        // Forces default profile values for this session, whatever saveProfileIndex has just
        // written.
        this.profileIndex = -1;
      }
      else
      {
        // Records 2 and 3 are read in exactly the order saveProfileIndex and saveConfig write
        // them. A new option must be appended at the same position in both places, or every later
        // field is misread.
        byte[] arrayOfByte = localRecordStore.getRecord(2);
        DataInputStream localDataInputStream = new DataInputStream(new ByteArrayInputStream(arrayOfByte));
        this.profileIndex = localDataInputStream.readInt();
        localDataInputStream = new DataInputStream(new ByteArrayInputStream(localRecordStore.getRecord(3)));
        this.fullScreen = localDataInputStream.readBoolean();
        this.showColors = localDataInputStream.readBoolean();
        this.showTimestamps = localDataInputStream.readBoolean();
        this.autoReconnect = localDataInputStream.readBoolean();
        this.autoJoin = localDataInputStream.readBoolean();
        this.soundEnabled = localDataInputStream.readBoolean();
        this.fontSize = localDataInputStream.readInt();
        this.hideJoins = localDataInputStream.readBoolean();
        this.hideParts = localDataInputStream.readBoolean();
        this.hideQuits = localDataInputStream.readBoolean();
        this.hideKicks = localDataInputStream.readBoolean();
        this.hideModes = localDataInputStream.readBoolean();
        this.hideNickChanges = localDataInputStream.readBoolean();
        this.hideTopics = localDataInputStream.readBoolean();
        this.scrollLines = localDataInputStream.readInt();
        this.encoding = localDataInputStream.readUTF();
        this.backgroundColor = localDataInputStream.readInt();
        this.textColor = localDataInputStream.readInt();
        this.userInfo = localDataInputStream.readUTF();
        this.nickFormat = localDataInputStream.readUTF();
        this.showSmiles = localDataInputStream.readBoolean();
        this.vibrationEnabled = localDataInputStream.readBoolean();
        this.reconnectDelay = localDataInputStream.readInt();
        localDataInputStream.close();
      }
      localRecordStore.closeRecordStore();
    }
    catch (Exception localException3)
    {
      // A failure only logs and leaves the fields partly updated. The profile loading below still
      // runs.
      localException3.printStackTrace();
    }
    // The returned names are ignored here. The call matters because it fills profileIds, which
    // loadProfile indexes into.
    loadProfileNames();
    loadProfile(this.profileIndex);
  }

  /**
   * Reads the ircprof directory and rebuilds profileIds alongside the returned names, so names[i]
   * belongs to record profileIds[i]. On an empty store it adds a 4-byte zero record, which reads
   * back as a count of 0, and returns empty arrays. On failure it returns null or a partly filled
   * array.
   */
  public final String[] loadProfileNames()
  {
    String[] names = null;
    try
    {
      RecordStore localRecordStore = MultiME.openRecordStore("ircprof", true, "d");
      int numRecords = localRecordStore.getNumRecords();
      if (numRecords != 0)
      {
        byte[] arrayOfByte = localRecordStore.getRecord(1);
        DataInputStream localDataInputStream = new DataInputStream(new ByteArrayInputStream(arrayOfByte));
        // Closing before parsing is fine because the record's bytes are already held in
        // arrayOfByte.
        localRecordStore.closeRecordStore();
        names = new String[localDataInputStream.readInt()];
        this.profileIds = new int[names.length];
        for (int i = 0; i < names.length; i++)
        {
          names[i] = localDataInputStream.readUTF();
          this.profileIds[i] = localDataInputStream.readInt();
        }
        localDataInputStream.close();
      }
      else
      {
        localRecordStore.addRecord(new byte[4], 0, 4);
        localRecordStore.closeRecordStore();
        this.profileIds = new int[0];
        names = new String[0];
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return names;
  }

  /**
   * A negative index loads the built-in defaults. An index inside profileIds reads that profile's
   * record in the order updateProfileConfig writes it. An index at or past profileIds.length
   * changes nothing.
   */
  public final void loadProfile(int index)
  {
    if (index < 0)
    {
      this.profileName = "Default";
      this.nick = "";
      this.altNick = "";
      this.server = "irc.run.net";
      this.port = 6667;
      this.channels = "#j2me;#yurga";
      this.userName = "";
      this.realName = "";
      this.password = "";
      this.performCommands = "";
      this.quitMessage = "InetTools IRC 1.7.5 mod DoDa";
    }
    else if (index < this.profileIds.length)
    {
      try
      {
        int recordId = this.profileIds[index];
        // Opened without create, so if the store is missing it throws, and the error is only
        // logged.
        RecordStore localRecordStore = MultiME.openRecordStore("ircprof", false, "d");
        // A record id of 0 or less is skipped and leaves the current profile fields as they were.
        if (recordId > 0)
        {
          DataInputStream localDataInputStream = new DataInputStream(new ByteArrayInputStream(localRecordStore.getRecord(recordId)));
          this.profileName = localDataInputStream.readUTF();
          this.nick = localDataInputStream.readUTF();
          this.altNick = localDataInputStream.readUTF();
          this.server = localDataInputStream.readUTF();
          this.port = localDataInputStream.readInt();
          this.channels = localDataInputStream.readUTF();
          this.userName = localDataInputStream.readUTF();
          this.realName = localDataInputStream.readUTF();
          this.password = localDataInputStream.readUTF();
          this.performCommands = localDataInputStream.readUTF();
          this.quitMessage = localDataInputStream.readUTF();
        }
        localRecordStore.closeRecordStore();
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
    }
  }

  /**
   * Passing profileIds.length, one past the last position, makes updateProfileIndex append a
   * directory entry and an empty record. The rest of updateProfileConfig then fills that record
   * from the current fields.
   */
  public final void addProfile()
  {
    updateProfileConfig(this.profileIds.length);
  }

  /**
   * Renames or appends the directory entry first, so profileIds[index] holds a valid record id by
   * the time setRecord runs. The profile record is then overwritten with fields written in the
   * order loadProfile reads them.
   */
  public final void updateProfileConfig(int index)
  {
    try
    {
      RecordStore recordStore = MultiME.openRecordStore("ircprof", false, "d");
      updateProfileIndex(recordStore, index, this.profileName);
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
      localDataOutputStream.writeUTF(this.profileName);
      localDataOutputStream.writeUTF(this.nick);
      localDataOutputStream.writeUTF(this.altNick);
      localDataOutputStream.writeUTF(this.server);
      localDataOutputStream.writeInt(this.port);
      localDataOutputStream.writeUTF(this.channels);
      localDataOutputStream.writeUTF(this.userName);
      localDataOutputStream.writeUTF(this.realName);
      localDataOutputStream.writeUTF(this.password);
      localDataOutputStream.writeUTF(this.performCommands);
      localDataOutputStream.writeUTF(this.quitMessage);
      byte[] data = localByteArrayOutputStream.toByteArray();
      localDataOutputStream.close();
      recordStore.setRecord(this.profileIds[index], data, 0, data.length);
      recordStore.closeRecordStore();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  /**
   * The record id is read before updateProfileIndex shrinks and refills profileIds. After that
   * call, the same index points at the next profile.
   */
  public final void deleteProfile(int index)
  {
    try
    {
      RecordStore localRecordStore = MultiME.openRecordStore("ircprof", false, "d");
      localRecordStore.deleteRecord(this.profileIds[index]);
      updateProfileIndex(localRecordStore, index, null);
      localRecordStore.closeRecordStore();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  // Rewrites the profile list in record 1: a null name removes the entry at index,
  // an index outside the list appends a new entry with a fresh record.
  private void updateProfileIndex(RecordStore recordStore, int index, String name) throws Exception
  {
    // Marks the append case, where the copy loop must stop one slot short of the new count because
    // the old directory has no entry for that slot.
    int appending = 0;
    byte[] arrayOfByte = recordStore.getRecord(1);
    DataInputStream localDataInputStream = new DataInputStream(new ByteArrayInputStream(arrayOfByte));
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
    // Example with count 3: removing index 1 writes count 2 and copies entries 0 and 2; renaming
    // index 1 writes count 3 and changes only that name; index 3 writes count 4, copies entries 0
    // to 2, then appends the new one.
    int count = localDataInputStream.readInt();
    if ((name == null) && (index >= 0) && (index < count))
    {
      count--;
      // profileIds is replaced by a smaller array, which the loop below refills.
      this.profileIds = new int[count];
    }
    else if ((index >= 0) && (index < count))
    {
      if (name == null) {
        return;
      }
    }
    else
    {
      count++;
      this.profileIds = new int[count];
      appending = 1;
    }
    localDataOutputStream.writeInt(count);
    int i = 0;
    // In append mode the last slot is left free for the entry written after the loop.
    while ((i < count) && ((i != count - 1) || (appending == 0)))
    {
      // For a rename, the new name is written with the old id. For a removal, the old entry is
      // read and dropped, and control falls through to copy the next entry into the same slot,
      // shifting later entries down by one.
      if (i == index)
        if (name != null)
        {
          localDataInputStream.readUTF();
          localDataOutputStream.writeUTF(name);
          this.profileIds[i] = localDataInputStream.readInt();
          localDataOutputStream.writeInt(this.profileIds[i]);
          i++;
          continue;
        }
        else
        {
          localDataInputStream.readUTF();
          localDataInputStream.readInt();
        }
      localDataOutputStream.writeUTF(localDataInputStream.readUTF());
      this.profileIds[i] = localDataInputStream.readInt();
      localDataOutputStream.writeInt(this.profileIds[i]);
      i++;
    }
    if (appending != 0)
    {
      localDataOutputStream.writeUTF(name);
      // The id is taken before addRecord, so the id stored in the directory matches the empty
      // record added on the next line.
      this.profileIds[i] = recordStore.getNextRecordID();
      localDataOutputStream.writeInt(this.profileIds[i]);
      recordStore.addRecord(new byte[0], 0, 0);
    }
    byte[] arrayOfByte2 = localByteArrayOutputStream.toByteArray();
    localDataInputStream.close();
    localDataOutputStream.close();
    recordStore.setRecord(1, arrayOfByte2, 0, arrayOfByte2.length);
    // Keeps the selection inside the shrunk list. Removing the only profile leaves length 0, so
    // the selection becomes -1 and defaults apply.
    if (this.profileIndex >= this.profileIds.length) {
      this.profileIndex = (this.profileIds.length - 1);
    }
  }

  /**
   * Returns null rather than an empty array when no channels are set. Otherwise the list is split
   * on semicolons by Utils.split.
   */
  public final String[] getChannels()
  {
    if (Utils.isEmpty(this.channels)) {
      return null;
    }
    return Utils.split(this.channels, ";");
  }

  public final String[] getPerformCommands()
  {
    if (Utils.isEmpty(this.performCommands)) {
      return null;
    }
    return Utils.split(this.performCommands, ";");
  }

  /**
   * Writes the index as a 4-byte int into irccfg record 2. That record must already exist, which
   * load's reset branch ensures.
   */
  public final void saveProfileIndex()
  {
    try
    {
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
      localDataOutputStream.writeInt(this.profileIndex);
      byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
      localDataOutputStream.close();
      localByteArrayOutputStream.close();
      RecordStore localRecordStore = MultiME.openRecordStore("irccfg", true, "d");
      localRecordStore.setRecord(2, arrayOfByte, 0, arrayOfByte.length);
      localRecordStore.closeRecordStore();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  /**
   * Serialises the global options into irccfg record 3 in the same order load reads them back.
   */
  public final void saveConfig()
  {
    try
    {
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
      localDataOutputStream.writeBoolean(this.fullScreen);
      localDataOutputStream.writeBoolean(this.showColors);
      localDataOutputStream.writeBoolean(this.showTimestamps);
      localDataOutputStream.writeBoolean(this.autoReconnect);
      localDataOutputStream.writeBoolean(this.autoJoin);
      localDataOutputStream.writeBoolean(this.soundEnabled);
      localDataOutputStream.writeInt(this.fontSize);
      localDataOutputStream.writeBoolean(this.hideJoins);
      localDataOutputStream.writeBoolean(this.hideParts);
      localDataOutputStream.writeBoolean(this.hideQuits);
      localDataOutputStream.writeBoolean(this.hideKicks);
      localDataOutputStream.writeBoolean(this.hideModes);
      localDataOutputStream.writeBoolean(this.hideNickChanges);
      localDataOutputStream.writeBoolean(this.hideTopics);
      localDataOutputStream.writeInt(this.scrollLines);
      localDataOutputStream.writeUTF(this.encoding);
      localDataOutputStream.writeInt(this.backgroundColor);
      localDataOutputStream.writeInt(this.textColor);
      localDataOutputStream.writeUTF(this.userInfo);
      localDataOutputStream.writeUTF(this.nickFormat);
      localDataOutputStream.writeBoolean(this.showSmiles);
      localDataOutputStream.writeBoolean(this.vibrationEnabled);
      localDataOutputStream.writeInt(this.reconnectDelay);
      byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
      localDataOutputStream.close();
      localByteArrayOutputStream.close();
      RecordStore localRecordStore = MultiME.openRecordStore("irccfg", true, "d");
      localRecordStore.setRecord(3, arrayOfByte, 0, arrayOfByte.length);
      localRecordStore.closeRecordStore();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("d");
  }

  public static void staticSuperCleaningRoutine()
  {
  }

}
