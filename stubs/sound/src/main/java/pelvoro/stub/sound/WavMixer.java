/*
 * STAND-IN FOR A SOUND CARD (not part of the product): the single mixer of WavMixerProvider. It
 * hands out WavSourceDataLine source lines (signed 16-bit little-endian or unsigned 8-bit PCM, any
 * rate and channel count) and has no target lines, ports or controls.
 */
package pelvoro.stub.sound;

import java.util.ArrayList;
import java.util.List;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

class WavMixer implements Mixer {
    private static final int ANY = AudioSystem.NOT_SPECIFIED;
    static final AudioFormat[] FORMATS = {
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, 16, ANY, ANY, ANY, false),
        new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, ANY, 8, ANY, ANY, ANY, false),
    };
    private static final DataLine.Info SOURCE_INFO =
            new DataLine.Info(SourceDataLine.class, FORMATS, ANY, ANY);

    private final Mixer.Info info;
    private final List<WavSourceDataLine> openLines = new ArrayList<>();

    WavMixer(Mixer.Info info) {
        this.info = info;
    }

    synchronized void lineOpened(WavSourceDataLine line) { openLines.add(line); }

    synchronized void lineClosed(WavSourceDataLine line) { openLines.remove(line); }

    @Override public Mixer.Info getMixerInfo() { return info; }
    @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[] { SOURCE_INFO }; }
    @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }

    @Override
    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
    }

    @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
    @Override public boolean isLineSupported(Line.Info info) { return info.matches(SOURCE_INFO); }

    @Override
    public Line getLine(Line.Info info) {
        if (!isLineSupported(info)) throw new IllegalArgumentException("Line not supported: " + info);
        AudioFormat format = null;
        if (info instanceof DataLine.Info) {
            AudioFormat[] asked = ((DataLine.Info) info).getFormats();
            if (asked.length > 0) format = asked[0];
        }
        return new WavSourceDataLine(this, format);
    }

    @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? ANY : 0; }
    @Override public synchronized Line[] getSourceLines() { return openLines.toArray(new Line[0]); }
    @Override public Line[] getTargetLines() { return new Line[0]; }

    @Override
    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("Synchronization not supported");
    }

    @Override public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("Synchronization not supported"); }
    @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

    // The mixer itself is always available; only its lines carry state.
    @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
    /**
     * Unlike a Java Sound mixer, this one ignores open and close and keeps isOpen true, so opening
     * or closing it never changes its state.
     */
    @Override public void open() { }
    @Override public void close() { }
    @Override public boolean isOpen() { return true; }
    @Override public Control[] getControls() { return new Control[0]; }
    @Override public boolean isControlSupported(Control.Type control) { return false; }
    @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
    /**
     * Listeners are discarded, so no LineEvent is ever sent, while Java Sound lines notify
     * registered listeners of OPEN and CLOSE.
     */
    @Override public void addLineListener(LineListener listener) { }
    @Override public void removeLineListener(LineListener listener) { }
}
