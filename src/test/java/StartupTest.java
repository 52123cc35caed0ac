import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest
{
    @Test
    public void logosTimeOutOrSkipAndLoadingEndsOnLanguageList() throws Exception
    {
        Host.start();
        // The version text comes from the jad passed to the emulator.
        assertEquals("v1.0.0", Elektra.versionText);

        // The publisher logo runs its course; the two licence logos are skipped by fire and 5.
        Host.waitForState(1, 2000);
        long start = System.currentTimeMillis();
        Host.waitForState(2, 10000);
        // The publisher logo cannot be skipped and stays for more than six seconds.
        assertTrue(System.currentTimeMillis() - start > 6000);
        Host.takeOver();
        // Fire skips the first licence logo and 5 skips the second.
        Host.press(Host.FIRE);
        Host.frame();
        assertEquals(3, Elektra.state);
        Host.press('5');
        Host.frame();
        assertEquals(5, Elektra.state);

        // One image a frame, then the tables and the language list.
        Host.frames(Elektra.loadOrder.length + 2);
        assertEquals(6, Elektra.state);
        // A progress of 256 means loading is complete.
        assertEquals(256, Elektra.progress);
        for (int i = 0; i < Elektra.loadOrder.length; i++)
        {
            assertNotNull(Elektra.imageFiles[Elektra.loadOrder[i]], Elektra.sprites[Elektra.loadOrder[i]]);
        }
        assertEquals(0, Elektra.hud.screen);
        assertEquals(0, Elektra.hud.active);
        // Before a language is chosen, the labels are those of the first language.
        assertEquals("SELECT", Elektra.canvas.leftText);
    }
}
