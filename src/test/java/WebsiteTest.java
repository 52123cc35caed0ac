/*
 * Selects the fourth main-menu entry and checks that a message carrying the site address reaches
 * MicroEmulator's message listeners, then that pressing '1' moves through states 5 and 6 and
 * refills sprite slot 5.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class WebsiteTest
{
    static String request = "";

    @Test
    public void theWebsiteEntryOpensTheSiteThenReloadsBehindTheResumeNotice() throws Exception
    {
        Message.addListener(new MessageListener()
        {
            public void showMessage(int level, String title, String text, Throwable throwable)
            {
                request += text;
            }
        });
        Host.toMainMenu();
        for (int i = 0; i < 3; i++)
        {
            Host.press(Host.DOWN);
        }
        Host.press(Host.FIRE);
        assertEquals(4, Elektra.state);
        assertNull(Elektra.sprites[5]);
        // Waits at most about a second, 100 polls of 10 ms each, for the address to appear in the
        // collected message text.
        for (int i = 0; i < 100 && request.indexOf("http://" + Elektra.website) == -1; i++)
        {
            Thread.sleep(10);
        }
        assertTrue(request, request.indexOf("http://" + Elektra.website) != -1);

        Host.press('1');
        assertEquals(5, Elektra.state);
        Host.frames(Elektra.loadOrder.length + 2);
        assertEquals(6, Elektra.state);
        assertEquals(0, Elektra.hud.screen);
        assertNotNull(Elektra.sprites[5]);
    }
}
