/*
 * Covers the HUD screens that a stage hands over to. These are the pause, opened by the right soft
 * key or by hiding the display, the results after a stage exit, the ending after the last stage
 * and game over when time runs out. The MIDlet starts once for the class. Resuming sets
 * GameScreen.pauseOffset from pauseTime, so the time checks allow only the frames actually played.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The HUD screens a stage hands over to: pause, results, the ending and game over. */
public class ScreensTest
{
    @BeforeClass
    public static void startMidlet() throws Exception
    {
        Host.toMainMenu();
    }

    @Test
    public void theRightSoftKeyPausesAndResumeChargesOnlyThePlayedTime() throws Exception
    {
        Host.playStage(1);
        // A full second of pause must cost less than half a second of timeLeft.
        long left = GameScreen.timeLeft;

        Host.press(Host.RIGHT_SOFT);
        assertEquals(6, Elektra.state);
        assertEquals(7, Elektra.hud.screen);
        Thread.sleep(1000);
        // Fire on entry 0 resumes through HudRenderer.select and sets state 7 again.
        Host.press(Host.FIRE);
        assertEquals(7, Elektra.state);
        Host.frames(2);
        assertTrue(left - GameScreen.timeLeft < 500);
    }

    @Test
    public void hidingPausesAndAfterResumeHeldKeysDoNotAct() throws Exception
    {
        Host.playStage(1);
        Elektra midlet = Elektra.canvas.game;
        // Right stays held down while the canvas is hidden.
        Elektra.canvas.keyPressed(Host.code(Host.RIGHT));
        Host.frame();
        long left = GameScreen.timeLeft;

        // Showing another Displayable hides the canvas. The loop below waits up to a second for
        // state 6.
        Display.getDisplay(midlet).setCurrent(new Form(""));
        for (int i = 0; i < 100 && Elektra.state != 6; i++)
        {
            Thread.sleep(10);
        }
        assertEquals(7, Elektra.hud.screen);
        Thread.sleep(1000);
        // Shown again, the MIDlet counts down to the menu music.
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertEquals(15, Elektra.musicDelay);

        Host.press(Host.FIRE);
        Host.frames(10);
        int x = Host.player()[5];
        Host.frames(10);
        // The held right key no longer walks, because select calls clearKeys when it resumes.
        assertEquals(x, Host.player()[5]);
        assertTrue(left - GameScreen.timeLeft < 1000);
    }

    @Test
    public void aStageExitShowsTheResultsAndTheNextStageFollows()
    {
        // Stage 0 is started directly, without the walk-in frames of Host.playStage.
        GameScreen.stage = 0;
        GameScreen.loadStage();
        Elektra.state = 7;
        int enemy = GameScreen.allocObject(3, Host.player()[5], Host.player()[6], 0);
        // A hit of 8192 kills one enemy, so the results count one kill.
        GameScreen.hitObject(enemy, 8192, -1);

        // The player, past the training tips, walks into the exit.
        Host.player()[5] = 3800 << 8;
        Host.frames(30);
        Host.hold(Host.RIGHT, 30);
        Host.frames(40);
        assertEquals(6, Elektra.state);
        assertEquals(24, Elektra.hud.screen);
        // The bodyText of screen 24 shows texts[13] followed by the kill count.
        assertTrue(Elektra.hud.bodyText().indexOf(Elektra.texts[13] + " 1") != -1);

        // nextScene is not 2 here, so select moves on to stage 1, loads it and starts it with
        // killCount at 0 again.
        Host.press(Host.FIRE);
        assertEquals(7, Elektra.state);
        assertEquals(1, GameScreen.stage);
        assertEquals(0, GameScreen.killCount);
    }

    @Test
    public void afterTheLastStageTheEndingLeadsToTheMainMenuAndANewGame()
    {
        Host.playStage(13);
        // Hitting the kind 7 object for 65536 ends stage 13 on the results screen.
        GameScreen.hitObject(GameScreen.findObjectOfKind(7, -1), 65536, -1);
        Host.frames(40);
        assertEquals(24, Elektra.hud.screen);

        // nextScene is 2 after the last stage, so fire opens the ending, screen 2.
        Host.press(Host.FIRE);
        assertEquals(2, Elektra.hud.screen);
        // The ending falls to the default case in select, and mainMenu resets progress.
        Host.press(Host.FIRE);
        assertEquals(1, Elektra.hud.screen);
        // New game then starts again from stage 0.
        Host.press(Host.FIRE);
        assertEquals(7, Elektra.state);
        assertEquals(0, GameScreen.stage);
    }

    @Test
    public void whenTheTimeRunsOutTheGameIsOverAndTheMainMenuFollows()
    {
        Host.playStage(1);
        // Seventy seconds pass before the next frame.
        GameScreen.lastFrameMillis -= 70000;
        Host.frame();
        assertEquals(0, GameScreen.timeLeft);
        assertEquals(11, Host.player()[2]);

        Host.frames(31);
        assertEquals(6, Elektra.state);
        // 31 frames later, game over, screen 14, is open.
        assertEquals(14, Elektra.hud.screen);
        // Fire on game over calls mainMenu, so stage goes back to 0.
        Host.press(Host.FIRE);
        assertEquals(1, Elektra.hud.screen);
        assertEquals(0, GameScreen.stage);
    }
}
