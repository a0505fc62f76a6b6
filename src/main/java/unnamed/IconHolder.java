/*
 * Keeps one shared icon sprite sheet in a static field; each new instance reloads it from the
 * images resource, and the cleaning routine sets it back to null.
 */
package unnamed;

import java.io.IOException;

import multime.MultiME;

public final class IconHolder {
    public static SpriteSheet icons;

    static {
        MultiME.classLoaded("p");
    }

    public IconHolder() {
        loadIcons();
    }

    private static void loadIcons() {
        icons = new SpriteSheet();
        try {
            // An IOException is ignored, so icons still refers to the new sheet afterwards.
            icons.loadFrames("/images/icons.png", 12);
        } catch (IOException e) {
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("p");
    }

    public static void staticSuperCleaningRoutine() {
		icons = null;
    }

}
