/*
 * Raises the difficulty from the main menu and checks that the new level survives a fresh
 * GameScreen and a reload of the save. It then checks that a blow takes less health from an enemy.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DifficultyTest
{
    @Test
    public void aHarderLevelIsSavedAndEnemiesTakeLessDamage() throws Exception
    {
        Host.toMainMenu();
        // Two downs reach entry 2, label 3. entryText adds level 1 to it, giving texts[4].
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals(1, Elektra.saveData[1]);
        assertEquals(Elektra.texts[4], Elektra.hud.entryText(2));

        Elektra.gameScreen = new GameScreen(Elektra.canvas.game);
        // saveData[1] reads 0 here, so the next check proves that the 1 comes back from loadSave.
        assertEquals(0, Elektra.saveData[1]);
        Elektra.loadSave();
        assertEquals(1, Elektra.saveData[1]);

        // A blow of 1536 loses an eighth per level.
        Host.playStage(1);
        int enemy = GameScreen.allocObject(3, Host.player()[5] + (40 << 8), Host.player()[6], 0);
        Host.press(Host.FIRE);
        Host.frames(5);
        // 1536 minus one eighth, 192, is 1344.
        assertEquals(4608 - 1344, GameScreen.objects[enemy][12]);
    }
}
