/*
 * Stand-in for the MultiME runtime (the tool that bundled several MIDlets into one).
 * Reduced to what lets each MIDlet run on its own: resources, images and record
 * stores go straight to the host (MicroEmulator), keys go to the canvas itself.
 */
package multime;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import multime.misc.PublicKeys;

public final class MultiME {
    public static PrintStream out = System.out;

    private MultiME() {
    }

    /** MultiME counted the classes it loaded to clean them up between MIDlets; one MIDlet at a time needs nothing. */
    public static void classLoaded(String name) {
    }

    public static InputStream getResourceAsStream(Class owner, String name, String caller) {
        return owner.getResourceAsStream(name);
    }

    public static Image createImage(String name, String caller) throws IOException {
        return Image.createImage(name);
    }

    public static RecordStore openRecordStore(String name, boolean create, String caller) throws RecordStoreException {
        return RecordStore.openRecordStore(name, create);
    }

    public static void deleteRecordStore(String name, String caller) throws RecordStoreException {
        RecordStore.deleteRecordStore(name);
    }

    public static void globalKeyPressed(Canvas canvas, int keyCode) {
        ((PublicKeys) canvas).__keyPressed(keyCode);
    }

    public static void globalKeyRepeated(Canvas canvas, int keyCode) {
        ((PublicKeys) canvas).__keyRepeated(keyCode);
    }

    public static void globalKeyReleased(Canvas canvas, int keyCode) {
        ((PublicKeys) canvas).__keyReleased(keyCode);
    }

    /** Nothing of MultiME's own (its task switcher) to handle: the MIDlet's listener takes every command. */
    public static boolean previewCommandAction(CommandListener listener, Command command, Displayable displayable) {
        return false;
    }
}
