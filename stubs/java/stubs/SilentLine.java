// A stand-in sound device for machines without a sound card that discards all audio: one line of
// the SilentMixer, used both as Clip and as SourceDataLine. It keeps the state a caller can see
// (open, running, format, frame position that advances in real time, clip length and loop count)
// but plays nothing. It sends no LineEvents.
package stubs;

import java.io.IOException;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;

public class SilentLine implements Clip, SourceDataLine
{
    private final Line.Info info;
    private final boolean isClip;
    private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
    private int bufferSize;
    private boolean open;
    private boolean running;
    // The frames of the clip, or the frames written so far to the stream line.
    private long frames;
    private int loops;
    // The position at the last start, stop or seek, and the time of it.
    private long basePosition;
    private long baseNanos;

    SilentLine(Line.Info info)
    {
        this.info = info;
        isClip = Clip.class.isAssignableFrom(info.getLineClass());
    }

    /* Position. */

    // Advances in real time while running. A clip stops at its end unless it loops; a stream line
    // waits at the last frame written.
    public synchronized long getLongFramePosition()
    {
        if (!running)
        {
            return basePosition;
        }

        long now = System.nanoTime();
        long position = basePosition + (long) ((now - baseNanos) / 1e9 * format.getFrameRate());

        if (isClip)
        {
            if (loops == LOOP_CONTINUOUSLY || position < frames * (loops + 1))
            {
                return frames > 0 ? position % frames : 0;
            }
            running = false;
            position = frames;
        }
        else if (position < frames)
        {
            return position;
        }

        basePosition = frames;
        baseNanos = now;
        return frames;
    }

    public int getFramePosition()
    {
        return (int) getLongFramePosition();
    }

    public long getMicrosecondPosition()
    {
        return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
    }

    public synchronized void setFramePosition(int frame)
    {
        basePosition = frame;
        baseNanos = System.nanoTime();
    }

    public void setMicrosecondPosition(long microseconds)
    {
        setFramePosition((int) (microseconds * format.getFrameRate() / 1e6));
    }

    /* Open and close. */

    public void open()
    {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    public void open(AudioFormat format)
    {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    // A stream line; the default buffer holds half a second.
    public synchronized void open(AudioFormat format, int bufferSize)
    {
        this.format = format;
        this.bufferSize = bufferSize > 0 ? bufferSize : (int) (format.getFrameRate() / 2) * format.getFrameSize();
        frames = 0;
        basePosition = 0;
        running = false;
        open = true;
    }

    // A clip: only the length of the data is kept.
    public void open(AudioFormat format, byte[] data, int offset, int bufferSize)
    {
        open(format, bufferSize);
        synchronized (this)
        {
            frames = bufferSize / format.getFrameSize();
        }
    }

    public void open(AudioInputStream stream) throws IOException
    {
        byte[] buffer = new byte[4096];
        int bytes = 0;
        int count;
        while ((count = stream.read(buffer)) > 0)
        {
            bytes += count;
        }
        open(stream.getFormat(), null, 0, bytes);
    }

    public synchronized void close()
    {
        open = false;
        running = false;
    }

    public synchronized boolean isOpen()
    {
        return open;
    }

    /* Playback. */

    public synchronized void start()
    {
        if (open && !running)
        {
            baseNanos = System.nanoTime();
            running = true;
        }
    }

    public synchronized void stop()
    {
        basePosition = getLongFramePosition();
        running = false;
    }

    public synchronized boolean isRunning()
    {
        getLongFramePosition();
        return running;
    }

    public boolean isActive()
    {
        return isRunning();
    }

    public void loop(int count)
    {
        synchronized (this)
        {
            loops = count;
        }
        start();
    }

    // Loops always cover the whole clip.
    public void setLoopPoints(int start, int end)
    {
    }

    public int getFrameLength()
    {
        return isClip ? (int) frames : AudioSystem.NOT_SPECIFIED;
    }

    public long getMicrosecondLength()
    {
        return isClip ? (long) (frames * 1e6 / format.getFrameRate()) : AudioSystem.NOT_SPECIFIED;
    }

    // Takes the data and discards it. Blocks while more than a buffer is waiting to be "played".
    public int write(byte[] data, int offset, int length)
    {
        synchronized (this)
        {
            if (!open)
            {
                return 0;
            }
            frames += length / format.getFrameSize();
        }

        while (isOpen() && available() == 0)
        {
            try
            {
                Thread.sleep(2);
            }
            catch (InterruptedException e)
            {
                break;
            }
        }
        return length;
    }

    public synchronized int available()
    {
        if (isClip)
        {
            return 0;
        }
        long waiting = (frames - getLongFramePosition()) * format.getFrameSize();
        return (int) Math.max(0, bufferSize - waiting);
    }

    public void drain()
    {
        while (!isClip && isRunning() && available() < bufferSize)
        {
            try
            {
                Thread.sleep(2);
            }
            catch (InterruptedException e)
            {
                break;
            }
        }
    }

    public synchronized void flush()
    {
        if (!isClip)
        {
            frames = getLongFramePosition();
        }
    }

    public AudioFormat getFormat()
    {
        return format;
    }

    public int getBufferSize()
    {
        return bufferSize;
    }

    public float getLevel()
    {
        return AudioSystem.NOT_SPECIFIED;
    }

    /* No controls, no events. */

    public Line.Info getLineInfo()
    {
        return info;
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
     * Listeners are dropped: unlike Java Sound lines, which send OPEN, CLOSE, START and STOP
     * events, this line never notifies anyone.
     */
    public void addLineListener(LineListener listener)
    {
    }

    public void removeLineListener(LineListener listener)
    {
    }
}
