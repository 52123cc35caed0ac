import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.sound.sampled.Clip;

import org.junit.Test;

/** Runs with the stand-in sound device of stubs/, whose clips keep their running state. */
public class SoundEffectsTest
{
    // MicroEmulator's wav players report no state of their own: their clip does.
    static boolean playing(int effect) throws Exception
    {
        Field clip = Elektra.soundPlayer.effects[effect].getClass().getDeclaredField("clip");
        clip.setAccessible(true);
        return ((Clip) clip.get(Elektra.soundPlayer.effects[effect])).isRunning();
    }

    @Test
    public void aJumpAndABlowStartTheirEffectsUnlessSoundIsOff() throws Exception
    {
        Host.toMainMenu();
        Host.playStage(1);
        // Effect 4 is the jump and effect 7 the blow.
        assertFalse(playing(4));

        Host.press(Host.UP);
        assertTrue(playing(4));
        Host.frames(30);
        Host.press(Host.FIRE);
        assertTrue(playing(7));

        Elektra.soundPlayer.soundEnabled = false;
        // Turning sound off alone does not stop effects already set up; reset is also needed.
        Elektra.soundPlayer.reset();
        Host.frames(10);
        Host.press(Host.FIRE);
        assertFalse(playing(7));
    }
}
