import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet as MicroEmulator's Headless host does, then lets a test play it frame by
 * frame: the canvas loop is stopped and each frame runs Elektra.update and a paint, as the loop
 * does. Surefire gives each test class a JVM of its own, so each class starts the MIDlet once.
 */
public class Host
{
    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT,
        FIRE = Canvas.FIRE;
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static Image image;
    static Graphics screen;

    static void start()
    {
        // The MIDlet is started only once per JVM; a later call reuses it.
        if (Elektra.canvas == null)
        {
            // The device size matches the 240 by 320 image that frames are painted into.
            Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320",
                "--propertiesjad", "target/Elektra.jad", "Elektra" });
        }
    }

    /** Waits, with the loop running, until the MIDlet reaches state. */
    static void waitForState(int state, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while (Elektra.state != state)
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("state " + Elektra.state + ", expected " + state);
            }
            Thread.sleep(10);
        }
    }

    /** Stops the canvas loop so that frames run only from frame(). */
    static void takeOver() throws InterruptedException
    {
        // The thread is read before stop, so the loop can still be joined.
        Thread loop = Elektra.canvas.thread;
        Elektra.canvas.stop();
        if (loop != null)
        {
            // The join keeps the loop from running a frame alongside frame().
            loop.join();
        }
        image = Image.createImage(240, 320);
        screen = image.getGraphics();
    }

    /** Starts the MIDlet, skips the logos with 5 and takes over on the language list. */
    static void toLanguageList() throws InterruptedException
    {
        start();
        // States 1 to 3 are the logos; 5 is held for 120 ms so the loop sees it.
        for (int state = 1; state <= 3; state++)
        {
            waitForState(state, 5000);
            Elektra.canvas.keyPressed('5');
            Thread.sleep(120);
            Elektra.canvas.keyReleased('5');
        }
        waitForState(6, 5000);
        takeOver();
    }

    /** Chooses English on the language list: the main menu follows. */
    static void toMainMenu() throws InterruptedException
    {
        toLanguageList();
        // English is the first language, where the cursor starts.
        press(FIRE);
    }

    /** Starts a stage as New game does. */
    static void playStage(int stage)
    {
        // The stage is set before loadStage, which reads it.
        GameScreen.stage = stage;
        GameScreen.loadStage();
        Elektra.state = 7;
        // The player walks in for five frames.
        frames(6);
    }

    static void frame()
    {
        Elektra.update();
        // Paints to the offscreen image, so tests can read pixels from image.
        Elektra.canvas.paint(screen);
    }

    static void frames(int count)
    {
        for (int i = 0; i < count; i++)
        {
            frame();
        }
    }

    /** Key code of a game action, or the code itself for digits, '#', '*' and soft keys. */
    static int code(int key)
    {
        // Game actions UP to FIRE are 1 to 8. Digits are character codes from 48 up, and soft keys
        // are negative, so those pass through as they are.
        if (key > 0 && key <= Canvas.FIRE)
        {
            return Elektra.canvas.getKeyCode(key);
        }
        return key;
    }

    /** Holds a key down for count frames, then lets it go for a frame. */
    static void hold(int key, int count)
    {
        Elektra.canvas.keyPressed(code(key));
        frames(count);
        Elektra.canvas.keyReleased(code(key));
        // The release frame makes the next press of the same key count as new.
        frame();
    }

    static void press(int key)
    {
        hold(key, 1);
    }

    static int[] player()
    {
        return GameScreen.objects[GameScreen.playerIndex];
    }
}
