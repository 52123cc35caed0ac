/*
 * Plays stages through Host key by key and frame by frame. The tests cover walking and sliding,
 * jumps and platforms, crowded enemies, a lethal grab, blows and kills, pickups, the tip bubble,
 * the carried health bar and the character swap. The MIDlet starts once for the class, and each
 * test first sets cheat flag 16 and then starts its own stage.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a stage rests on, played with the keys. */
public class GameRulesTest
{
    @BeforeClass
    public static void startMidlet() throws Exception
    {
        Host.toMainMenu();
    }

    @Before
    public void noEnemiesCome()
    {
        // Cheat bit 16 stops the enemies that walking would bring.
        Elektra.cheatFlags = 16;
    }

    @Test
    public void walkingMovesEightPixelsAFrameAndLettingGoSlides()
    {
        Host.playStage(1);
        int x = Host.player()[5];

        Elektra.canvas.keyPressed(Host.code(Host.RIGHT));
        Host.frames(10);
        // Positions are kept in 1/256 pixels, so ten frames at 8 pixels add 10 * 2048.
        assertEquals(x + 10 * (8 << 8), Host.player()[5]);

        Elektra.canvas.keyReleased(Host.code(Host.RIGHT));
        Host.frame();
        // Slot 2 reads 1 one frame after the key is let go, and it reads 0 again once the slide is
        // over.
        assertEquals(1, Host.player()[2]);
        Host.frames(8);
        assertEquals(0, Host.player()[2]);
        // The slide slows by a pixel a frame: 6 + 5 + 4 + 3 + 2 + 1.
        assertEquals(x + 10 * (8 << 8) + (21 << 8), Host.player()[5]);
    }

    @Test
    public void aHeldJumpRisesHighAndLandsOnTheFloor()
    {
        Host.playStage(1);
        int y = Host.player()[6];
        int top = y;

        Elektra.canvas.keyPressed(Host.code(Host.UP));
        // Up is held for 40 frames. top keeps the smallest y, since a smaller y is higher on the
        // screen.
        for (int i = 0; i < 40; i++)
        {
            Host.frame();
            top = Math.min(top, Host.player()[6]);
        }
        Elektra.canvas.keyReleased(Host.code(Host.UP));
        Host.frame();

        // The jump rose more than 100 pixels and ended back on the starting y.
        assertTrue((y - top) >> 8 > 100);
        assertEquals(y, Host.player()[6]);
        // Bit 32768 of slot 10 is set after a landing, here and on the platform below.
        assertTrue((Host.player()[10] & 32768) != 0);
        assertEquals(0, Host.player()[2]);
    }

    @Test
    public void aJumpLandsOnAPlatformAndDownDropsThroughIt()
    {
        Host.playStage(1);
        int floor = Host.player()[6] >> 8;
        // The platform spans x 384 to 511 on row 11.
        Host.hold(Host.RIGHT, 46);
        Host.frames(8);
        assertTrue(Host.player()[5] >> 8 > 400 && Host.player()[5] >> 8 < 500);

        Host.hold(Host.UP, 10);
        Host.frames(30);
        assertEquals(351, Host.player()[6] >> 8);
        assertTrue((Host.player()[10] & 32768) != 0);

        // Host.code passes '8' through as a raw key code. Holding it drops the player back to the
        // starting floor.
        Host.hold('8', 10);
        Host.frames(30);
        assertEquals(floor, Host.player()[6] >> 8);
    }

    /**
     * The timeout turns a frame that never ends into a failure.
     */
    @Test(timeout = 10000)
    public void twoEnemiesOnTheSameSpotDoNotHangTheFrame()
    {
        Host.playStage(1);
        int x = Host.player()[5] + (200 << 8);
        int a = GameScreen.allocObject(3, x, Host.player()[6], 0);
        // Both enemies share one x and one y.
        int b = GameScreen.allocObject(3, x, Host.player()[6], 0);

        Host.frames(2);
        // Both are still of kind 3 after two frames.
        assertTrue(GameScreen.objects[a][0] == 3 && GameScreen.objects[b][0] == 3);
    }

    @Test
    public void aLethalGrabWithNothingCarriedKillsThePlayer()
    {
        Host.playStage(1);
        // Nothing is carried and the player has 1024 health, so the drone's grab has no health to
        // fall back on.
        GameScreen.carriedHealth = 0;
        Host.player()[12] = 1024;
        int drone = GameScreen.allocObject(3, Host.player()[5] + (20 << 8), Host.player()[6], 0);
        // The drone is put straight into slot 2 value 11, with slot 11 set to 1.
        GameScreen.objects[drone][2] = 11;
        GameScreen.objects[drone][11] = 1;

        Host.frame();
        // 11 is also the value that the time-out test in ScreensTest expects when the player dies.
        assertEquals(11, Host.player()[2]);
    }

    @Test
    public void attacksHurtAnEnemyUntilItDiesForScoreAndAKill()
    {
        Host.playStage(1);
        int enemy = GameScreen.allocObject(3, Host.player()[5] + (40 << 8), Host.player()[6], 0);
        int health = GameScreen.objects[enemy][12];

        Host.press(Host.FIRE);
        Host.frames(5);
        // A single fire blow takes 1536 from the enemy's slot 12.
        assertEquals(health - 1536, GameScreen.objects[enemy][12]);

        // At most 30 rounds of pressing 5 run, stopping once the enemy's slot 2 reads 7.
        for (int i = 0; i < 30 && GameScreen.objects[enemy][2] != 7; i++)
        {
            // Face the enemy and keep it in reach.
            int dx = (GameScreen.objects[enemy][5] - Host.player()[5]) >> 8;
            if (Math.abs(dx) > 50)
            {
                Host.press(dx > 0 ? Host.RIGHT : Host.LEFT);
                Host.frames(6);
            }
            Host.press('5');
            Host.frames(5);
        }
        assertEquals(7, GameScreen.objects[enemy][2]);
        // The kill must give exactly 100 points and one kill.
        assertEquals(100, GameScreen.score);
        assertEquals(1, GameScreen.killCount);
    }

    @Test
    public void aPickupGivesItsEffectAndShowsItsCaption()
    {
        Host.playStage(1);
        int lives = GameScreen.lives;
        // A kind 10 object with parameter 2 is placed on the player.
        int pickup = GameScreen.allocObject(10, Host.player()[5], Host.player()[6], 2);

        Host.frames(2);
        // It is taken within two frames, adds three lives and sets bit 1 of its own slot 10.
        assertEquals(lives + 3, GameScreen.lives);
        assertTrue((GameScreen.objects[pickup][10] & 1) != 0);
        // A kind 15 object shows caption 2.
        assertEquals(2, GameScreen.objects[GameScreen.findObjectOfKind(15, -1)][1]);
    }

    @Test
    public void aTrainingTipOpensAndPagesToItsEnd() throws Exception
    {
        // Stage 0 opens the bubble with text 58 straight after the walk-in.
        Host.playStage(0);
        assertTrue(GameScreen.messageOpen);
        assertEquals(58, GameScreen.messageTextIndex);
        // The first page wraps into several lines of the bubble.
        assertTrue(GameScreen.messageLines > 1);

        // Paging waits half a second between pages.
        Host.press(Host.FIRE);
        // This first press comes too soon after the tip opened, so the page stays at 0.
        assertEquals(0, GameScreen.messagePage);
        // The pages of text 58 are split by '$'.
        int pages = Elektra.texts[58].split("\\$").length;
        // Each press made after 500 ms turns one page. The last press moves past the final page,
        // and the next frame closes the bubble.
        for (int page = 1; page <= pages; page++)
        {
            Thread.sleep(500);
            Host.press(Host.FIRE);
            assertEquals(page, GameScreen.messagePage);
        }
        Host.frame();
        assertFalse(GameScreen.messageOpen);
    }

    @Test
    public void theCarriedHealthBarIsScaledLikeTheHealthBar()
    {
        Host.playStage(1);
        // 32768 is the carried health at the start of the stage.
        assertEquals(32768, GameScreen.carriedHealth);
        int[] row = new int[240];
        // Reads row 2 of the painted 240-pixel-wide image.
        Host.image.getRGB(row, 0, 240, 0, 2, 240, 1);

        int blue = 0;
        for (int x = 0; x < 240; x++)
        {
            blue += (row[x] & 0xFFFFFF) == 255 ? 1 : 0;
        }
        // Pure blue pixels, 0x0000FF, make up the carried bar, which must take between 1 and 64
        // pixels.
        assertTrue(blue > 0 && blue <= 64);
    }

    @Test
    public void theLeftSoftKeySwapsCharactersAndTheirHealth()
    {
        Host.playStage(1);
        // A hit of 4096 makes the two health values differ, so the swap can be seen.
        GameScreen.hitObject(GameScreen.playerIndex, 4096, 0);
        int health = Host.player()[12];
        int carried = GameScreen.carriedHealth;

        Host.press(Host.LEFT_SOFT);
        assertEquals(1, Host.player()[1]);
        assertEquals(carried, Host.player()[12]);
        assertEquals(health, GameScreen.carriedHealth);
        // A kind 18 object appears with the swap.
        assertTrue(GameScreen.findObjectOfKind(18, 0) != -1);

        Host.frames(10);
        // Slot 2 is back at 0 within ten frames.
        assertEquals(0, Host.player()[2]);
    }
}
