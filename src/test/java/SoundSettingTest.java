/*
 * Turns the sound off from the main menu and checks that the setting is saved and the music stops.
 * It then rebuilds GameScreen and SoundPlayer, reloads the save and runs past the music countdown
 * to check that no music starts.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SoundSettingTest
{
    @Test
    public void soundOffIsSavedAndANewStartKeepsTheMusicOff() throws Exception
    {
        Host.toMainMenu();
        Host.press(Host.DOWN);
        // Entry 1 switches saveData[0] from 1 to 0, stops the player and saves the game. Its label
        // becomes texts[2].
        Host.press(Host.FIRE);
        assertEquals(0, Elektra.saveData[0]);
        assertFalse(Elektra.soundPlayer.soundEnabled);
        assertNull(Elektra.soundPlayer.player);
        assertEquals(Elektra.texts[2], Elektra.hud.entryText(1));

        // A new start, as startApp makes it, reads the setting back.
        Elektra.gameScreen = new GameScreen(Elektra.canvas.game);
        Elektra.soundPlayer = new SoundPlayer();
        Elektra.loadSave();
        assertEquals(0, Elektra.saveData[0]);
        assertFalse(Elektra.soundPlayer.soundEnabled);
        Elektra.musicDelay = 15;
        // Sixteen frames run past the music delay of 15 that was just set.
        Host.frames(16);
        assertNull(Elektra.soundPlayer.player);
    }
}
