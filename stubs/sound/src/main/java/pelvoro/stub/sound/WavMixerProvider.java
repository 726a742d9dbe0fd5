/*
 * STAND-IN FOR A SOUND CARD (not part of the product). Registered in
 * META-INF/services/javax.sound.sampled.spi.MixerProvider, it offers one mixer whose SourceDataLine
 * writes what it is given into a WAV file at the real playback rate (see WavSourceDataLine). With
 * this jar on the class path the JDK's synthesizer opens its line and plays on a machine that has
 * no sound device. Leave it off the class path where a sound card exists.
 */
package pelvoro.stub.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class WavMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Pelvoro WAV stand-in", "pelvoro",
            "Writes played audio to the WAV file named by -Dpelvoro.stub.wav", "1.0") { };
    private static final WavMixer MIXER = new WavMixer(INFO);

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || INFO.equals(info)) return MIXER;
        throw new IllegalArgumentException("Mixer not supported: " + info);
    }
}
