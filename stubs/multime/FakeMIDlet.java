/*
 * Stand-in for MultiME's MIDlet base class: here a plain MIDP MIDlet, so that the
 * host starts mps.MmpsPlayer and inettools.Irc directly.
 */
package multime;

import javax.microedition.midlet.MIDlet;

public abstract class FakeMIDlet extends MIDlet {
}
