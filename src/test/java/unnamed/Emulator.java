package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Runs a MIDlet in MicroEmulator's headless emulator in this JVM and drives it with keys and commands. */
public final class Emulator {
    /** The Siemens phone's key codes, as the device descriptor stubs/org/microemu/device/default/siemens.xml sends them. */
    public static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26, SOFT_LEFT = -1, SOFT_RIGHT = -4;

    private Emulator() {
    }

    /** A fresh phone folder with disk 0:/ and the Misc and Pictures system folders. */
    public static File phone() throws IOException {
        File root = Files.createTempDirectory("phone").toFile();
        // Deletes the temporary phone tree when the JVM exits, so every folder made by phone()
        // lasts for the whole test run.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try (Stream<Path> files = Files.walk(root.toPath())) {
                // Reverse order puts each path before its parent, so files and subfolders are
                // removed before the folder that holds them. File.delete fails on a folder that is
                // not empty.
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }));
        new File(root, "0/Misc").mkdirs();
        new File(root, "0/Pictures").mkdirs();
        // A phone path such as 0:/Music maps to root/0/Music. Media.write and Media.read make the
        // same mapping by dropping the colon.
        System.setProperty("com.siemens.mp.io.file.root", root.getPath());
        System.setProperty("com.siemens.mp.systemfolder.misc", "0:/Misc");
        System.setProperty("com.siemens.mp.systemfolder.pictures", "0:/Pictures");
        return root;
    }

    public static MIDlet start(Class midletClass) throws Exception {
        // With the system class loader the MIDlet's classes are the test's own, so the test can
        // cast the MIDlet and read its static fields. Record stores are kept in memory.
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
                "--device", "org/microemu/device/default/siemens.xml", midletClass.getName() });
        // Waits for an instance of this very class, not just any current MIDlet. It then waits for
        // a first screen so callers can use current() at once.
        MIDlet midlet = waitFor(() -> midletClass.isInstance(MIDletBridge.getCurrentMIDlet()) ? MIDletBridge.getCurrentMIDlet() : null);
        waitFor(() -> current());
        return midlet;
    }

    public interface Probe<T> {
        T get() throws Exception;
    }

    /** Polls until the probe answers non-null (or true), for at most ten seconds. */
    public static <T> T waitFor(Probe<T> probe) throws Exception {
        // A probe that throws ends the wait at once and is never retried.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            T value = probe.get();
            // Boolean.FALSE counts as "not yet", so probes written as conditions work too.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases a key, and waits until the MIDlet has handled it. */
    public static void key(int keyCode) throws Exception {
        DisplayAccess display = display();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        settle();
    }

    /** Waits out the events queued so far and those they queue in turn (such as a new current screen). */
    static void settle() throws InterruptedException {
        // Each callSerially runs after the events queued before it. Later rounds wait for the
        // events those handlers queued. A chain more than three rounds deep is not waited for.
        for (int round = 0; round < 3; round++) {
            MIDletAccess midlet = MIDletBridge.getMIDletAccess();
            DisplayAccess display = midlet == null ? null : midlet.getDisplayAccess();
            // There is no MIDletAccess or display once the MIDlet has ended, for example after an
            // exit command.
            if (display == null) {
                return; // the MIDlet has ended
            }
            CountDownLatch handled = new CountDownLatch(1);
            display.getDisplay().callSerially(handled::countDown);
            // The result of await is ignored. After ten seconds settle simply goes on.
            handled.await(10, TimeUnit.SECONDS);
        }
    }

    /** Chooses the command of that label (null: the Back command) on the current screen, as the user would from its menu. */
    public static void command(String label) throws Exception {
        command(label, 1);
    }

    /** The same, chosen that many times in a row before the MIDlet has handled the first. */
    public static void command(String label, int presses) throws Exception {
        Displayable screen = current();
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            // A null label matches the first BACK command. Any other label must match exactly.
            if (label == null ? command.getCommandType() == Command.BACK : command.getLabel().equals(label)) {
                for (int press = 0; press < presses; press++) {
                    // All presses reach the MIDlet before it handles any of them, which is how
                    // tests check that repeated commands are guarded.
                    display().commandAction(command, screen);
                }
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /** Selects the entry of that text in the current list and presses select. */
    public static void choose(String entry) throws Exception {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                // Selecting the entry and then sending SELECT_COMMAND is what an implicit List
                // does when the user picks an item.
                list.setSelectedIndex(i, true);
                display().commandAction(List.SELECT_COMMAND, list);
                settle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry + " in " + list.getTitle());
    }
}
