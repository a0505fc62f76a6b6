/*
 * Stand-in for MultiME's display wrapper: one per MIDlet, handing each call to the
 * host's Display behind it.
 */
package multime;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class FakeDisplay {
    private static FakeDisplay current;
    public final Display host;
    private final FakeMIDlet midlet;

    private FakeDisplay(FakeMIDlet midlet) {
        this.midlet = midlet;
        this.host = Display.getDisplay(midlet);
    }

    public static synchronized FakeDisplay getDisplay(FakeMIDlet midlet) {
        if (current == null || current.midlet != midlet) {
            current = new FakeDisplay(midlet);
        }
        return current;
    }

    public void setCurrent(Displayable displayable) {
        host.setCurrent(displayable);
    }

    public boolean flashBacklight(int duration) {
        return host.flashBacklight(duration);
    }

    public boolean vibrate(int duration) {
        return host.vibrate(duration);
    }
}
