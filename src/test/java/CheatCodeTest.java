/*
 * Keys a six-digit cheat code on the main menu and checks that it sets the cheat flags without
 * moving the cursor. It then starts a new game, pages past the training tips and checks that the
 * flag still acts in the stage.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CheatCodeTest
{
    @Test
    public void aCodeKeyedOnTheMainMenuHoldsInTheGameNewGameStarts() throws Exception
    {
        Host.toMainMenu();
        // 869236 is 8819254 in hexadecimal digits: flag 4, the special attack at any time.
        String code = "869236";
        for (int i = 0; i < code.length(); i++)
        {
            Host.press(code.charAt(i));
        }
        assertEquals(4, Elektra.cheatFlags);
        // The cursor must still be on New game, so that the next fire starts a game.
        assertEquals(0, Elektra.hud.cursor);

        Host.press(Host.FIRE);
        Host.frames(6);
        // The tips of stage 0 open over the game, and fire turns their pages only half a second
        // apart.
        while (GameScreen.messageOpen)
        {
            Thread.sleep(500);
            Host.press(Host.FIRE);
        }
        assertEquals(0, GameScreen.comboMeter);
        Host.press('0');
        // With flag 4 set, pressing 0 puts 9 into slot 2 of the player even though the combo meter
        // is empty.
        assertEquals(9, Host.player()[2]);
    }
}
