/*
 * Moves to the Exit entry of the main menu and checks that fire ends the canvas thread and unloads
 * the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void exitOnTheMainMenuDestroysTheMidlet() throws Exception
    {
        Host.toMainMenu();
        Elektra midlet = Elektra.canvas.game;
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());

        for (int i = 0; i < 4; i++)
        {
            Host.press(Host.DOWN);
        }
        // The last of the five mainEntries, label 7, which selectMainEntry answers with game.quit.
        assertEquals(4, Elektra.hud.cursor);
        Host.press(Host.FIRE);

        assertNull(Elektra.canvas.thread);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
