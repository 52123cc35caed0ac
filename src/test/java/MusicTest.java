import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.sound.midi.Sequencer;

import org.junit.Test;

/** Runs with the stand-in sound device of stubs/, which lets the MIDI synthesizer open. */
public class MusicTest
{
    // MicroEmulator's MIDI player reports started even when it failed: its sequencer tells.
    static boolean playing(Player music) throws Exception
    {
        Field sequencer = music.getClass().getDeclaredField("sequencer");
        sequencer.setAccessible(true);
        return ((Sequencer) sequencer.get(music)).isRunning();
    }

    @Test
    public void theMenuMusicStartsAfterLoadingAndStopsInAStage() throws Exception
    {
        Host.toMainMenu();
        // Covers the countdown that starts the menu music after loading.
        Host.frames(15);
        Player music = Elektra.soundPlayer.player;
        assertTrue(playing(music));

        Host.press(Host.FIRE);
        assertEquals(7, Elektra.state);
        // Starting a stage leaves no music player.
        assertNull(Elektra.soundPlayer.player);
        // The old player is kept so its sequencer can show that it stopped.
        assertFalse(playing(music));
    }
}
