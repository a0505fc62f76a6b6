/*
 * Stand-in for the phone's sound card: a silent JavaSound mixer, registered in
 * META-INF/services, for machines where AudioSystem finds none. Its Clip takes the
 * PCM that MicroEmulator's player hands it, moves its position in real time and
 * sends STOP at the end, so the player reports the end of media.
 */
package silentsound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "stubs", "a sound card that plays nothing aloud", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != INFO) {
            throw new IllegalArgumentException("not this provider's mixer: " + info);
        }
        return new SilentMixer();
    }
}
