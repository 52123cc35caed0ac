/*
 * Moves to the second language and checks that the soft key labels follow the cursor. It then
 * chooses that language, compares every text with the strings in fr_utf.txt and checks that the
 * main menu is open with active set.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

public class LanguageTest
{
    @Test
    public void choosingALanguageLoadsItsTextsForTheMainMenu() throws Exception
    {
        Host.toLanguageList();
        Host.press(Host.DOWN);
        assertEquals(Elektra.selectLabels[1], Elektra.canvas.leftText);
        assertEquals(Elektra.exitLabels[1], Elektra.canvas.rightText);

        Host.press(Host.FIRE);
        // The file holds one readUTF string for each entry of Elektra.texts, in the same order.
        DataInputStream french = new DataInputStream(getClass().getResourceAsStream("/fr_utf.txt"));
        for (int i = 0; i < Elektra.texts.length; i++)
        {
            assertEquals(french.readUTF(), Elektra.texts[i]);
        }
        assertEquals(1, Elektra.hud.screen);
        // showLabels puts texts[17] on the left soft key on every screen but the language list.
        assertEquals(Elektra.texts[17], Elektra.canvas.leftText);
        assertTrue(Elektra.hud.active != 0);
    }
}
