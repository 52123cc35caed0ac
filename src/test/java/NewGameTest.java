/*
 * Fire on the first entry of the main menu starts stage 0 in state 7. The test checks the player,
 * the soft key label and the first training tip.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest
{
    @Test
    public void newGameStartsStageZeroWithThePlayerInPlay() throws Exception
    {
        Host.toMainMenu();
        Host.press(Host.FIRE);

        assertEquals(7, Elektra.state);
        assertEquals(0, GameScreen.stage);
        assertEquals(1, Host.player()[0]);
        assertEquals(Elektra.texts[21], Elektra.canvas.leftText);
        // The player walks in, then the first training tip opens.
        Host.frames(6);
        // Slot 2 of the player is back at 0 after the walk-in.
        assertEquals(0, Host.player()[2]);
        assertTrue(GameScreen.messageOpen);
    }
}
