import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer
{
    /**
     * play() checks this flag, so turning it off affects only tracks started after the change.
     */
    public boolean soundEnabled = true;
    Player player = null;
    // The sound effects, by index. A slot stays null if its resource failed to load.
    Player[] effects = null;

    // Creates and readies one player per sound effect resource.
    public void preload(String[] resources)
    {
        effects = new Player[resources.length];

        for (int i = 0; i < resources.length; i++)
        {
            try
            {
                Player effect = Manager.createPlayer(getClass().getResourceAsStream(resources[i]), "audio/x-wav");
                effect.realize();
                effect.prefetch();
                effects[i] = effect;
            }
            catch (Exception e) { }
        }
    }

    // Plays a sound effect from its start.
    void playIndex(int index)
    {
        if (!soundEnabled || effects == null || effects[index] == null)
        {
            return;
        }

        try
        {
            // Stopping a player that is not playing is ignored.
            effects[index].stop();
            effects[index].setMediaTime(0);
            effects[index].start();
        }
        catch (Exception e) { }
    }

    // Stops any sound effect still playing. The players stay open to be reused.
    void reset()
    {
        if (effects == null)
        {
            return;
        }

        for (int i = 0; i < effects.length; i++)
        {
            if (effects[i] != null)
            {
                try
                {
                    effects[i].stop();
                }
                catch (Exception e) { }
            }
        }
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
            if (!resource.equals(""))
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
