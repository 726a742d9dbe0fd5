/*
 * STAND-IN FOR A SOUND CARD (not part of the product): the SourceDataLine of WavMixer. write()
 * appends the bytes to the WAV file named by the system property pelvoro.stub.wav (default
 * ${java.io.tmpdir}/pelvoro-stub.wav) and blocks like a real device, so no more than one buffer is
 * ever ahead of the wall clock at the line's frame rate. The file is truncated by the first line of
 * a run; later lines of the same format go on appending, and the header is kept valid after every
 * write so the file can be read while the program runs.
 */
package pelvoro.stub.sound;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

class WavSourceDataLine implements SourceDataLine {
    private static final AudioFormat DEFAULT_FORMAT = new AudioFormat(44100f, 16, 2, true, false);

    private final WavMixer mixer;
    private AudioFormat format;
    private int bufferSize;
    private boolean open;
    private boolean running;
    private long framesWritten;
    // The played position advances with the wall clock from (clockFrames, clockNanos) while running.
    private long clockFrames;
    private long clockNanos;

    WavSourceDataLine(WavMixer mixer, AudioFormat requested) {
        this.mixer = mixer;
        this.format = isComplete(requested) ? requested : DEFAULT_FORMAT;
    }

    private static boolean isComplete(AudioFormat f) {
        return f != null && f.getSampleRate() > 0 && f.getChannels() > 0 && f.getFrameSize() > 0;
    }

    @Override
    public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
        synchronized (this) {
            if (open) return;
            boolean supported = false;
            for (AudioFormat f : WavMixer.FORMATS) supported |= format.matches(f);
            if (!supported || !isComplete(format)) throw new IllegalArgumentException("Format not supported: " + format);
            this.format = format;
            int frameSize = format.getFrameSize();
            // Without a requested size the buffer holds half a second.
            int size = bufferSize > 0 ? bufferSize : (int) (format.getFrameRate() / 2) * frameSize;
            this.bufferSize = Math.max(frameSize, size - size % frameSize);
            WavOutput.open(format);
            framesWritten = 0;
            clockFrames = 0;
            open = true;
        }
        mixer.lineOpened(this);
    }

    @Override public void open(AudioFormat format) throws LineUnavailableException { open(format, AudioSystem.NOT_SPECIFIED); }
    @Override public void open() throws LineUnavailableException { open(format, AudioSystem.NOT_SPECIFIED); }

    @Override
    public int write(byte[] b, int off, int len) {
        int frameSize = format.getFrameSize();
        // A length that is not a whole number of frames is cut down to whole frames here, whereas
        // SourceDataLine.write is specified to throw IllegalArgumentException for it. With 4-byte
        // frames, 10 bytes write 8 and return 8.
        len -= len % frameSize;
        synchronized (this) {
            if (!open || len <= 0) return 0;
            WavOutput.append(b, off, len);
            framesWritten += len / frameSize;
        }
        long bufferFrames = bufferSize / frameSize;
        while (true) {
            long ahead;
            synchronized (this) {
                if (!open) break;
                ahead = framesWritten - played() - bufferFrames;
            }
            if (ahead <= 0) break;
            if (!pause((long) (ahead * 1000 / format.getFrameRate()))) break;
        }
        return len;
    }

    private static boolean pause(long millis) {
        try {
            Thread.sleep(Math.max(1, millis));
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Frames the device has played by now; when data runs out the clock waits for more. */
    private long played() {
        if (!running) return clockFrames;
        long now = System.nanoTime();
        long p = clockFrames + (long) ((now - clockNanos) * (double) format.getFrameRate() / 1e9);
        if (p > framesWritten) {
            clockFrames = framesWritten;
            clockNanos = now;
            p = framesWritten;
        }
        return p;
    }

    @Override
    public synchronized void start() {
        if (running) return;
        clockNanos = System.nanoTime();
        running = true;
    }

    @Override
    public synchronized void stop() {
        if (!running) return;
        clockFrames = played();
        running = false;
    }

    @Override
    public void drain() {
        while (true) {
            long left;
            synchronized (this) {
                if (!open || !running) return;
                left = framesWritten - played();
            }
            if (left <= 0 || !pause((long) (left * 1000 / format.getFrameRate()))) return;
        }
    }

    /** Drops what is not yet played from the pacing; the bytes already stand in the file. */
    @Override
    public synchronized void flush() {
        framesWritten = played();
    }

    @Override
    public void close() {
        synchronized (this) {
            if (!open) return;
            stop();
            open = false;
        }
        mixer.lineClosed(this);
    }

    @Override public synchronized boolean isOpen() { return open; }
    @Override public synchronized boolean isRunning() { return running; }
    /**
     * Reports active whenever the line is started, even after the written data has been played
     * out, while a real line is active only while it is moving data.
     */
    @Override public synchronized boolean isActive() { return running; }
    @Override public AudioFormat getFormat() { return format; }
    @Override public int getBufferSize() { return bufferSize; }

    @Override
    public synchronized int available() {
        if (!open) return 0;
        long ahead = (framesWritten - played()) * format.getFrameSize();
        return (int) Math.max(0, bufferSize - ahead);
    }

    @Override public synchronized int getFramePosition() { return (int) played(); }
    @Override public synchronized long getLongFramePosition() { return played(); }

    @Override
    public synchronized long getMicrosecondPosition() {
        return (long) (played() * 1_000_000.0 / format.getFrameRate());
    }

    @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    @Override public Line.Info getLineInfo() { return new DataLine.Info(SourceDataLine.class, format); }
    @Override public Control[] getControls() { return new Control[0]; }
    @Override public boolean isControlSupported(Control.Type control) { return false; }
    @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
    /**
     * Listeners are discarded, so none hears the OPEN, CLOSE, START or STOP events that a Java
     * Sound line sends.
     */
    @Override public void addLineListener(LineListener listener) { }
    @Override public void removeLineListener(LineListener listener) { }

    /** The one WAV file of this run (PCM, little-endian, 44-byte header). */
    private static final class WavOutput {
        private static RandomAccessFile file;
        private static AudioFormat fileFormat;
        private static long dataBytes;

        static synchronized void open(AudioFormat f) throws LineUnavailableException {
            if (file != null && fileFormat.matches(f)) return;
            String path = System.getProperty("pelvoro.stub.wav",
                    new File(System.getProperty("java.io.tmpdir"), "pelvoro-stub.wav").getPath());
            try {
                if (file != null) file.close();
                file = new RandomAccessFile(path, "rw");
                file.setLength(0);
                fileFormat = f;
                dataBytes = 0;
                writeHeader();
            } catch (IOException e) {
                file = null;
                throw (LineUnavailableException) new LineUnavailableException("Cannot write " + path).initCause(e);
            }
        }

        static synchronized void append(byte[] b, int off, int len) {
            try {
                file.seek(44 + dataBytes);
                file.write(b, off, len);
                dataBytes += len;
                writeHeader();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private static void writeHeader() throws IOException {
            int channels = fileFormat.getChannels();
            int rate = (int) fileFormat.getSampleRate();
            int blockAlign = fileFormat.getFrameSize();
            byte[] h = new byte[44];
            put(h, 0, "RIFF");
            putInt(h, 4, (int) (36 + dataBytes));
            put(h, 8, "WAVE");
            put(h, 12, "fmt ");
            putInt(h, 16, 16);
            putShort(h, 20, 1); // PCM
            putShort(h, 22, channels);
            putInt(h, 24, rate);
            putInt(h, 28, rate * blockAlign);
            putShort(h, 32, blockAlign);
            putShort(h, 34, fileFormat.getSampleSizeInBits());
            put(h, 36, "data");
            putInt(h, 40, (int) dataBytes);
            file.seek(0);
            file.write(h);
        }

        private static void put(byte[] h, int at, String s) {
            for (int i = 0; i < 4; i++) h[at + i] = (byte) s.charAt(i);
        }

        private static void putInt(byte[] h, int at, int v) {
            for (int i = 0; i < 4; i++) h[at + i] = (byte) (v >>> (8 * i));
        }

        private static void putShort(byte[] h, int at, int v) {
            h[at] = (byte) v;
            h[at + 1] = (byte) (v >>> 8);
        }
    }
}
