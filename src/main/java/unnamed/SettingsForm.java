/*
 * Builds a settings screen from the current static PlayerCanvas values: a skin popup listing image
 * files from the pictures folder behind a built-in "standard" entry, four nine-digit RGB text
 * fields and a play-mode popup. On OK, commandAction compares each control with the value captured
 * at construction, writes only changed and parseable values back to PlayerCanvas, and loads the
 * chosen skin image. MmpsPlayer.saveSettings runs only if something changed. Any command not taken
 * by MultiME.previewCommandAction returns the display to the player's canvas. formatColor and
 * clampColor convert between a 0-255 component and its three-digit text.
 */
package unnamed;

import com.siemens.mp.io.file.FileConnection;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import mps.MmpsPlayer;

import multime.FakeDisplay;
import multime.MultiME;
import multime.io.FakeConnector;

public final class SettingsForm implements CommandListener
{
    private MmpsPlayer player;
    private Form form;
    private Command okCommand;
    private Command backCommand;
    private ChoiceGroup skinChoice;
    /**
     * The skin selected when the form was built, or "standard" when no listed file matched
     * PlayerCanvas.skinName; OK compares the popup against it to detect a change.
     */
    private String currentSkin;
    private ChoiceGroup orderChoice;
    /**
     * playMode at construction, compared on OK to decide whether the popup changed.
     */
    private int originalOrder;
    private TextField tagColorField;
    /**
     * Initial nine-digit text of the matching field; each colour counts as edited only when the
     * field text differs from its captured text.
     */
    private String tagColorText;
    private TextField moveColorField;
    private String moveColorText;
    private TextField backgroundColorField;
    private String backgroundColorText;
    private TextField hourColorField;
    private String hourColorText;
    /**
     * Pictures folder taken from the system property; skins are both listed and loaded from here.
     */
    public static String picturesDir;
    
    public SettingsForm(final MmpsPlayer player) {
        this.form = null;
        this.okCommand = null;
        this.backCommand = null;
        this.skinChoice = null;
        this.orderChoice = null;
        this.tagColorField = null;
        this.moveColorField = null;
        this.backgroundColorField = null;
        this.hourColorField = null;
        this.player = player;
        this.okCommand = new Command("\u041e\u043a", Command.OK, 0);
        this.backCommand = new Command("", Command.BACK, 0);
        this.form = new Form(" \u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430");
        this.form.addCommand(this.okCommand);
        this.form.addCommand(this.backCommand);
        this.form.setCommandListener(this);
        FileConnection folder = null;
        try {
            // If the folder does not exist, no skin popup is added and skinChoice stays null,
            // which the OK handler checks before touching it.
            folder = (FileConnection) FakeConnector.open("file:///" + SettingsForm.picturesDir);
            if (folder.exists()) {
                // Popup position to preselect; 0 is the "standard" entry added first, so image
                // files start at position 1.
                int index = 0;
                final Vector images = new Vector();
                images.addElement("standard");
                final Enumeration e = folder.list();
                while (e.hasMoreElements()) {
                    final String file = (String) e.nextElement();
                    // Only these eight exact suffixes count, so mixed case such as ".Png" is
                    // skipped.
                    if (file.endsWith(".png") || file.endsWith(".PNG") || file.endsWith(".jpg") || file.endsWith(".JPG") || file.endsWith(".gif") || file.endsWith(".GIF") || file.endsWith(".bmp") || file.endsWith(".BMP")) {
                        // A file matching the stored skin takes the position it is about to get:
                        // with files a.png and b.png and skin b.png, index becomes 2.
                        if (PlayerCanvas.skinName != null && file.equals(PlayerCanvas.skinName)) {
                            this.currentSkin = PlayerCanvas.skinName;
                            index = images.size();
                        }
                        images.addElement(file);
                    }
                }
                // With no match, or no stored skin, index stays 0 and the baseline is "standard",
                // so leaving the first entry selected counts as unchanged.
                if (index == 0) {
                    this.currentSkin = "standard";
                }
                final String[] strImages = new String[images.size()];
                images.copyInto(strImages);
                (this.skinChoice = new ChoiceGroup("Skin[" + SettingsForm.picturesDir + "/]", Choice.POPUP, strImages, null)).setSelectedIndex(index, true);
                this.skinChoice.setDefaultCommand(null);
                this.form.append(this.skinChoice);
            }
            folder.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        // Each component is zero-padded to three digits, so (5, 80, 255) becomes "005080255",
        // exactly the nine characters the field allows.
        this.tagColorText = formatColor(PlayerCanvas.tagColor[0]) + formatColor(PlayerCanvas.tagColor[1]) + formatColor(PlayerCanvas.tagColor[2]);
        (this.tagColorField = new TextField("\u0426\u0432\u0435\u0442 \u0442\u044d\u0433\u043e\u0432 [RGB]", this.tagColorText, 9, TextField.NUMERIC)).setDefaultCommand(null);
        this.form.append(this.tagColorField);
        this.moveColorText = formatColor(PlayerCanvas.moveColor[0]) + formatColor(PlayerCanvas.moveColor[1]) + formatColor(PlayerCanvas.moveColor[2]);
        (this.moveColorField = new TextField("\u0426\u0432\u0435\u0442 \u0434\u0432\u0438\u0436\u043a\u0430 [RGB]", this.moveColorText, 9, TextField.NUMERIC)).setDefaultCommand(null);
        this.form.append(this.moveColorField);
        this.backgroundColorText = formatColor(PlayerCanvas.backgroundColor[0]) + formatColor(PlayerCanvas.backgroundColor[1]) + formatColor(PlayerCanvas.backgroundColor[2]);
        (this.backgroundColorField = new TextField("\u0424\u043e\u043d \u0434\u0432\u0438\u0436\u043a\u0430 [RGB]", this.backgroundColorText, 9, TextField.NUMERIC)).setDefaultCommand(null);
        this.form.append(this.backgroundColorField);
        this.hourColorText = formatColor(PlayerCanvas.hourColor[0]) + formatColor(PlayerCanvas.hourColor[1]) + formatColor(PlayerCanvas.hourColor[2]);
        (this.hourColorField = new TextField("\u0426\u0432\u0435\u0442 \u0447\u0430\u0441\u043e\u0432 [RGB]", this.hourColorText, 9, TextField.NUMERIC)).setDefaultCommand(null);
        this.form.append(this.hourColorField);
        final String[] strOrder = { "\u043f\u043e\u0441\u043b\u0435\u0434.", "\u043f\u0435\u0440\u0432\u043e\u0433\u043e", "\u043f\u0443\u0441\u0442\u043e\u0433\u043e" };
        (this.orderChoice = new ChoiceGroup("\u0418\u0433\u0440\u0430\u0442\u044c \u0441", Choice.POPUP, strOrder, null)).setSelectedIndex(PlayerCanvas.playMode, true);
        this.originalOrder = PlayerCanvas.playMode;
        this.orderChoice.setDefaultCommand(null);
        this.form.append(this.orderChoice);
    }
    
    /**
     * When previewCommandAction returns true, nothing here runs, not even the switch back to the
     * canvas.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (!MultiME.previewCommandAction(this, command, displayable)) {
            boolean settingsChanged = false;
            if (command == this.okCommand) {
                if (this.skinChoice != null) {
                    final int skinIndex = this.skinChoice.getSelectedIndex();
                    final String skinName = this.skinChoice.getString(skinIndex);
                    // Skin work happens only when the selection differs from the skin captured at
                    // construction.
                    if (!this.currentSkin.equals(skinName)) {
                        settingsChanged = true;
                        // A position above 0 is an image file. skinName is updated only after the
                        // image decodes, and an IOException sets it to null.
                        if (skinIndex > 0) {
                            try {
                                final InputStream in = FakeConnector.openInputStream("file:///" + SettingsForm.picturesDir + "/" + skinName);
                                PlayerCanvas.skinImage = Image.createImage(in);
                                in.close();
                                PlayerCanvas.skinName = skinName;
                            }
                            catch (IOException e) {
                                PlayerCanvas.skinName = null;
                                e.printStackTrace();
                            }
                        }
                        // Choosing "standard", or a failed load that nulled skinName, falls back
                        // to the bundled /mps/skin.png and clears skinName, so saveSettings then
                        // writes a zero name length.
                        if (skinIndex == 0 || PlayerCanvas.skinName == null) {
                            PlayerCanvas.skinName = null;
                            try {
                                PlayerCanvas.skinImage = MultiME.createImage("/mps/skin.png", "bb");
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                final String tagText = this.tagColorField.getString();
                // A colour is applied only when its text changed and has all nine digits; shorter
                // input is ignored without notice.
                if (!this.tagColorText.equals(tagText) && tagText.length() == 9) {
                    try {
                        // The text is split into three-digit parts and each is clamped:
                        // "300128000" gives R 300→255, G 128, B 0.
                        final int r = clampColor(Integer.parseInt(tagText.substring(0, 3)));
                        final int g = clampColor(Integer.parseInt(tagText.substring(3, 6)));
                        final int b = clampColor(Integer.parseInt(tagText.substring(6)));
                        PlayerCanvas.tagColor = new int[] { r, g, b };
                        settingsChanged = true;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The background, move and hour colours follow the same nine-digit parse-and-clamp
                // rule independently, so one bad field does not block the others.
                final String bgText = this.backgroundColorField.getString();
                if (!this.backgroundColorText.equals(bgText) && bgText.length() == 9) {
                    try {
                        final int r = clampColor(Integer.parseInt(bgText.substring(0, 3)));
                        final int g = clampColor(Integer.parseInt(bgText.substring(3, 6)));
                        final int b = clampColor(Integer.parseInt(bgText.substring(6)));
                        PlayerCanvas.backgroundColor = new int[] { r, g, b };
                        settingsChanged = true;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                final String moveText = this.moveColorField.getString();
                if (!this.moveColorText.equals(moveText) && moveText.length() == 9) {
                    try {
                        final int r = clampColor(Integer.parseInt(moveText.substring(0, 3)));
                        final int g = clampColor(Integer.parseInt(moveText.substring(3, 6)));
                        final int b = clampColor(Integer.parseInt(moveText.substring(6)));
                        PlayerCanvas.moveColor = new int[] { r, g, b };
                        settingsChanged = true;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                final String hourText = this.hourColorField.getString();
                if (!this.hourColorText.equals(hourText) && hourText.length() == 9) {
                    try {
                        final int r = clampColor(Integer.parseInt(hourText.substring(0, 3)));
                        final int g = clampColor(Integer.parseInt(hourText.substring(3, 6)));
                        final int b = clampColor(Integer.parseInt(hourText.substring(6)));
                        PlayerCanvas.hourColor = new int[] { r, g, b };
                        settingsChanged = true;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Popup indexes 0-2 map directly to playMode, which is stored as a byte.
                final int playMode = this.orderChoice.getSelectedIndex();
                if (this.originalOrder != playMode) {
                    PlayerCanvas.playMode = (byte)playMode;
                    settingsChanged = true;
                }
            }
            // The canvas is shown before saving, for OK and Back alike; Back never sets
            // settingsChanged, so it saves nothing.
            FakeDisplay.getDisplay(this.player).setCurrent(this.player.canvas);
            if (settingsChanged) {
                MmpsPlayer.saveSettings();
            }
        }
    }
    
    /**
     * Shows the values captured in the constructor; show does not refresh them from PlayerCanvas.
     */
    public final void show() {
        FakeDisplay.getDisplay(this.player).setCurrent(this.form);
    }
    
    /**
     * Limits a parsed component to 0-255: 999 becomes 255 and -5 becomes 0.
     */
    private static int clampColor(final int color) {
        if (color > 255) {
            return 255;
        }
        if (color < 0) {
            return 0;
        }
        return color;
    }
    
    /**
     * Left-pads to three digits: 7 gives "007", 42 gives "042" and 200 stays "200".
     */
    private static String formatColor(final int color) {
        if (color < 10) {
            return "00" + color;
        }
        if (color < 100) {
            return "0" + color;
        }
        return "" + color;
    }
    
    /**
     * Does the same work as the static initializer, reading picturesDir again from the property.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bb");
        SettingsForm.picturesDir = System.getProperty("com.siemens.mp.systemfolder.pictures");
    }
    
    /**
     * After this, picturesDir is null, and the paths built from it contain "null" until it is read
     * again.
     */
    public static void staticSuperCleaningRoutine() {
        SettingsForm.picturesDir = null;
    }
    
    static {
        MultiME.classLoaded("bb");
        // picturesDir carries no trailing slash; skin paths add "/" before the file name.
        SettingsForm.picturesDir = System.getProperty("com.siemens.mp.systemfolder.pictures");
    }
}
