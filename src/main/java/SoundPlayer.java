import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer
{
    /**
     * play() checks this flag, so turning it off affects only tracks started after the change.
     */
    public boolean soundEnabled = true;
    Player player = null;

    // Does nothing.
    public void preload(String[] resources)
    {
    }

    void playIndex(int index)
    {
    }

    void reset()
    {
    }

    // Closes the current player, if any.
    void stop()
    {
        if (player != null)
        {
            try
            {
                player.close();
            }
            catch (Exception e) { }

            player = null;
        }
    }

    // Plays a MIDI resource in a loop.
    void play(String resource)
    {
        // Do nothing if sound is off.
        if (!soundEnabled)
        {
            return;
        }

        if (player != null)
        {
            stop();
        }

        reset();

        try
        {
            // Don't load empty strings
            if (resource != "")
            {
                player = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/midi");
                player.realize();
                // A loop count of -1 repeats the track until it is closed.
                player.setLoopCount(-1);
                player.start();
            }
        }
        catch (Exception e)
        {
        }
    }
}
