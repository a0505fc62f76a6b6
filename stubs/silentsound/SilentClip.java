/*
 * Stand-in for the phone's sound card (see SilentMixerProvider): a clip that holds
 * the PCM it is given, plays it silently in real time and sends START and STOP.
 */
package silentsound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

class SilentClip implements Clip {
    private final Line.Info info;
    private final Vector<LineListener> listeners = new Vector<LineListener>();
    private AudioFormat format;
    private int frames;
    private long startFrame;
    private long startedAt = -1;
    private Thread ender;

    SilentClip(Line.Info info) {
        this.info = info;
    }

    public void open(AudioInputStream stream) throws IOException {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = stream.read(buffer)) > 0;) {
            pcm.write(buffer, 0, n);
        }
        byte[] data = pcm.toByteArray();
        open(stream.getFormat(), data, 0, data.length);
    }

    /**
     * Only length and the format are kept; the bytes and offset are dropped and nothing is played.
     * A Java Sound clip loads this data for playback.
     */
    public void open(AudioFormat format, byte[] data, int offset, int length) {
        synchronized (this) {
            this.format = format;
            this.frames = length / Math.max(1, format.getFrameSize());
            this.startFrame = 0;
        }
        send(LineEvent.Type.OPEN, 0);
    }

    private double framesPerMilli() {
        return format.getFrameRate() / 1000.0;
    }

    public synchronized long getLongFramePosition() {
        if (startedAt < 0) {
            return startFrame;
        }
        long now = startFrame + (long) ((System.currentTimeMillis() - startedAt) * framesPerMilli());
        return Math.min(frames, now);
    }

    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    public long getMicrosecondPosition() {
        if (format == null) {
            return 0;
        }
        return (long) (getLongFramePosition() * 1000.0 / framesPerMilli());
    }

    public synchronized void setFramePosition(int frame) {
        startFrame = Math.max(0, Math.min(frames, frame));
        if (startedAt >= 0) {
            startedAt = System.currentTimeMillis();
            scheduleEnd();
        }
    }

    public void setMicrosecondPosition(long microseconds) {
        setFramePosition((int) (microseconds / 1000.0 * framesPerMilli()));
    }

    public void start() {
        synchronized (this) {
            if (format == null || startedAt >= 0) {
                return;
            }
            startedAt = System.currentTimeMillis();
            scheduleEnd();
        }
        send(LineEvent.Type.START, startFrame);
    }

    private void scheduleEnd() {
        final Thread mine = new Thread("silent clip") {
            public void run() {
                long wait = (long) ((frames - startFrame) / framesPerMilli());
                try {
                    Thread.sleep(Math.max(0, wait));
                } catch (InterruptedException e) {
                    return;
                }
                if (ender == this) {
                    SilentClip.this.stop();
                }
            }
        };
        ender = mine;
        mine.setDaemon(true);
        mine.start();
    }

    // Events go out after the clip's lock is let go: the player's listener calls back into the clip
    public void stop() {
        synchronized (this) {
            if (startedAt < 0) {
                return;
            }
            startFrame = getLongFramePosition();
            startedAt = -1;
            if (ender != null && ender != Thread.currentThread()) {
                ender.interrupt();
            }
            ender = null;
        }
        send(LineEvent.Type.STOP, startFrame);
    }

    private void send(LineEvent.Type type, long position) {
        LineEvent event = new LineEvent(this, type, position);
        for (LineListener listener : new Vector<LineListener>(listeners)) {
            listener.update(event);
        }
    }

    /**
     * The count is ignored and the clip plays once. A Java Sound clip replays the span count more
     * times, or without end for LOOP_CONTINUOUSLY.
     */
    public void loop(int count) {
        start();
    }

    /**
     * Loop points are ignored. A Java Sound clip stores them and rejects ones outside the frame
     * length.
     */
    public void setLoopPoints(int start, int end) {
    }

    public int getFrameLength() {
        return frames;
    }

    public long getMicrosecondLength() {
        return format == null ? 0 : (long) (frames * 1000.0 / framesPerMilli());
    }

    public void drain() {
        while (isActive()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public synchronized void flush() {
    }

    public synchronized boolean isRunning() {
        return startedAt >= 0;
    }

    public boolean isActive() {
        return isRunning();
    }

    public AudioFormat getFormat() {
        return format;
    }

    public int getBufferSize() {
        return frames * (format == null ? 0 : format.getFrameSize());
    }

    public int available() {
        return 0;
    }

    public float getLevel() {
        return 0f;
    }

    public Line.Info getLineInfo() {
        return info;
    }

    public void open() {
    }

    public void close() {
        stop();
        synchronized (this) {
            if (format == null) {
                return;
            }
            format = null;
        }
        send(LineEvent.Type.CLOSE, 0);
    }

    public boolean isOpen() {
        return format != null;
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public boolean isControlSupported(Control.Type type) {
        return false;
    }

    public Control getControl(Control.Type type) {
        throw new IllegalArgumentException("no controls");
    }

    public void addLineListener(LineListener listener) {
        listeners.addElement(listener);
    }

    public void removeLineListener(LineListener listener) {
        listeners.removeElement(listener);
    }
}
