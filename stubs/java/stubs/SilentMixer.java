// A stand-in sound device for machines without a sound card that discards all audio: a mixer
// whose Clip and SourceDataLine lines accept any PCM format, and the provider that registers it.
package stubs;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixer implements Mixer
{
    static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "stubs", "Discards all audio", "1.0") { };

    // Registered in META-INF/services; AudioSystem finds the mixer through it.
    public static class Provider extends MixerProvider
    {
        private final SilentMixer mixer = new SilentMixer();

        public Mixer.Info[] getMixerInfo()
        {
            return new Mixer.Info[] { INFO };
        }

        public Mixer getMixer(Mixer.Info info)
        {
            if (info != null && info != INFO)
            {
                throw new IllegalArgumentException("Not the silent mixer: " + info);
            }
            return mixer;
        }
    }

    static final Line.Info[] LINES = { lineInfo(Clip.class), lineInfo(SourceDataLine.class) };

    private boolean open;

    // Any PCM format: signed, unsigned or float, either byte order, any rate, size and channels.
    static Line.Info lineInfo(Class<?> lineClass)
    {
        AudioFormat.Encoding[] encodings = {
            AudioFormat.Encoding.PCM_SIGNED, AudioFormat.Encoding.PCM_UNSIGNED, AudioFormat.Encoding.PCM_FLOAT
        };
        int any = AudioSystem.NOT_SPECIFIED;
        AudioFormat[] formats = new AudioFormat[6];
        for (int i = 0; i < formats.length; i++)
        {
            formats[i] = new AudioFormat(encodings[i / 2], any, any, any, any, any, i % 2 == 1);
        }
        return new DataLine.Info(lineClass, formats, any, any);
    }

    public Mixer.Info getMixerInfo()
    {
        return INFO;
    }

    public Line.Info[] getSourceLineInfo()
    {
        return LINES.clone();
    }

    public Line.Info[] getTargetLineInfo()
    {
        return new Line.Info[0];
    }

    public Line.Info[] getSourceLineInfo(Line.Info info)
    {
        return isLineSupported(info) ? new Line.Info[] { info } : new Line.Info[0];
    }

    public Line.Info[] getTargetLineInfo(Line.Info info)
    {
        return new Line.Info[0];
    }

    public boolean isLineSupported(Line.Info info)
    {
        for (Line.Info line : LINES)
        {
            if (info.matches(line))
            {
                return true;
            }
        }
        return false;
    }

    public Line getLine(Line.Info info)
    {
        if (!isLineSupported(info))
        {
            throw new IllegalArgumentException("Line not supported: " + info);
        }
        return new SilentLine(info);
    }

    public int getMaxLines(Line.Info info)
    {
        return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    /**
     * Always empty in this stub, even while lines are open, unlike the Mixer contract, where this
     * lists the source lines currently open.
     */
    public Line[] getSourceLines()
    {
        return new Line[0];
    }

    public Line[] getTargetLines()
    {
        return new Line[0];
    }

    public void synchronize(Line[] lines, boolean maintainSync)
    {
        throw new IllegalArgumentException("Synchronization not supported");
    }

    public void unsynchronize(Line[] lines)
    {
    }

    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync)
    {
        return false;
    }

    public Line.Info getLineInfo()
    {
        return new Line.Info(Mixer.class);
    }

    public void open()
    {
        open = true;
    }

    public void close()
    {
        open = false;
    }

    public boolean isOpen()
    {
        return open;
    }

    public Control[] getControls()
    {
        return new Control[0];
    }

    public boolean isControlSupported(Control.Type control)
    {
        return false;
    }

    public Control getControl(Control.Type control)
    {
        throw new IllegalArgumentException("Unsupported control type: " + control);
    }

    /**
     * Listeners are ignored, so no OPEN or CLOSE events are ever sent, unlike a real line, whose
     * open and close notify listeners.
     */
    public void addLineListener(LineListener listener)
    {
    }

    public void removeLineListener(LineListener listener)
    {
    }
}
