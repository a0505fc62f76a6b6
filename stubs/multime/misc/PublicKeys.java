/*
 * Stand-in for MultiME's key interface: the canvas's own key handlers, which
 * MultiME.globalKeyPressed/Repeated/Released call.
 */
package multime.misc;

public interface PublicKeys {
    void __keyPressed(int keyCode);

    void __keyRepeated(int keyCode);

    void __keyReleased(int keyCode);
}
