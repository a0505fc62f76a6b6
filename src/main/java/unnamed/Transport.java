package unnamed;

import java.io.UnsupportedEncodingException;

import multime.MultiME;

public abstract class Transport {

    static {
        MultiME.classLoaded("r");
    }

    // Text goes over the wire in the profile's encoding; an encoding the phone lacks falls back to its default
    public final byte[] encode(String text, String encoding) {
        try {
            return text.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }

    public final String decode(byte[] data, String encoding) {
        try {
            return new String(data, encoding);
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("r");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
