/*
 * Gathers key events into a bit mask, runs the game loop on its own thread and draws the two
 * bottom labels over each frame. keyPressed and keyReleased change keys, mappedKey and digit as
 * events arrive; each frame run calls the game's update, which calls updateInput to copy them into
 * the game's static key fields and derive new presses and double taps. run then repaints and
 * waits, and paint renders the game before the labels and counts messageTimer down. start must be
 * called for frames to run, and stop ends the loop.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable
{
    // Reference to main game class
    Elektra game;
    /**
     * The loop runs only while this still points to its own thread, so stop setting it to null
     * ends the loop after the current frame; volatile lets the loop thread see that change.
     */
    volatile Thread thread = null;
    boolean running = false;
    /**
     * Held keys: 1 left, 2 right, 4 up, 8 down, 0x200 and 0x400 the two soft keys, 0x800 fire,
     * 0x1000 << d for digit d, 0x400000 pound, 0x800000 star.
     */
    int keys = 0;
    int mappedKey = -1;
    int digit = -1;
    /**
     * fps holds the number of frames counted over the last full second.
     */
    long fpsStart = 0;
    int fps;
    int frameCount;
    int ticks;
    /**
     * Time and key set of the last press that was not a double tap.
     */
    long lastKeyTime;
    int lastKey;
    boolean doubleTapPending = false;
    /**
     * Maps keys 0-9 to actions, indexed by the digit. An entry of -1 means the digit has no action.
     */
    int[] digitActions = new int[]
    {
        -1,
        7,
        0,
        1,
        6,
        -1,
        2,
        5,
        4,
        3
    };
    /* Bottom left and bottom right texts.
     * Usually context-sensitive.
     */
    String leftText = "";
    String rightText = "";
    /* Animates the bottom labels.
     * = -1: Always displayed.
     * = 0: Hidden.
     * = 1-3: Labels are sliding onto the screen.
     * > 3: Displayed; counts down each frame.
     */
    int messageTimer = 0;

    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    GameCanvas(Elektra midlet)
    {
        game = midlet;
        setFullScreenMode(true);
    }

    protected void paint(Graphics g)
    {
        game.render(g);

        g.setColor(0xffffff);
        g.setFont(font);

        g.setClip(0, 0, game.screenWidth, game.screenHeight);

        // Counting down from 3 to 1, the label tops sit 3/4, 1/2 then 1/4 of the font height above
        // the 2-pixel margin; with a 16-pixel font on a 320-high screen that is y 306, 310, 314,
        // so the labels drop out of view.
        if (messageTimer == -1 || messageTimer > 3)
        {
            g.drawString(leftText, 0, game.screenHeight - 2 - font.getHeight(), Graphics.TOP | Graphics.LEFT);
            g.drawString(rightText, game.screenWidth, game.screenHeight - 2 - font.getHeight(), Graphics.TOP | Graphics.RIGHT);
        }
        else
        {
            // Slide the labels in
            if (messageTimer != 0)
            {
                g.drawString(leftText, 0, game.screenHeight - 2 - ((font.getHeight() * messageTimer) >> 2), Graphics.TOP | Graphics.LEFT);
                g.drawString(rightText, game.screenWidth, game.screenHeight - 2 - ((font.getHeight() * messageTimer) >> 2), Graphics.TOP | Graphics.RIGHT);
            }
        }

        // A timer of N thus shows the labels fully for N-3 frames, then three sliding frames; -1
        // never counts down.
        if (messageTimer > 0)
        {
            messageTimer--;
        }
    }

    // Display a message in the bottom left and right.
    void showMessage(String left, String right, int timer)
    {
        leftText = left;
        rightText = right;
        this.messageTimer = timer;
    }

    /* Copies the key state to the game once per frame:
     * held keys, keys newly pressed, and double taps
     * (the same keys pressed again within 300 ms).
     */
    void updateInput()
    {
        game.keys = keys;
        // Bits held now but not last frame, e.g. 0x801 after 0x001 gives 0x800.
        int pressed = keys & ~game.lastKeys;
        game.keysPressed = pressed;
        game.lastKeys = game.keys;

        game.lastKeyCode = mappedKey;

        // Digit keys pressed this frame
        if ((pressed & 0x3FF000) != 0)
        {
            // A digit is reported only on the frame its key is newly pressed; 0x3FF000 covers the
            // ten digit bits.
            game.digit = digit;
        }
        else
        {
            game.digit = -1;
        }

        if (pressed != 0)
        {
            // Detect double tap.
            if ((pressed == lastKey) && (System.currentTimeMillis() - lastKeyTime < 300))
            {
                // The same set of new keys again within 300 ms of the last press counts as a
                // double tap and adds bit 0x1000000.
                game.keysPressed |= 0x1000000;
                doubleTapPending = true;
            }
            else
            {
                lastKey = pressed;
            }

            lastKeyTime = System.currentTimeMillis();
        }

        // Keep the double-tap flag while the same keys are held.
        if (doubleTapPending && game.keys == lastKey)
        {
            // After a double tap the held mask carries 0x1000000 while exactly those keys stay
            // held; lastKeys was stored before this, so the bit never turns up as a new press.
            game.keys |= 0x1000000;
            return;
        }
        else
        {
            doubleTapPending = false;
        }

    }

    /* Clears held keys. */
    void clearKeys()
    {
        keys = 0;
        mappedKey = -1;
    }

    protected void keyPressed(int keyCode)
    {
        // Digits set bits 0x1000 to 0x200000.
        if (keyCode >= 0x30 && keyCode <= 0x39)
        {
            // Key code 0x30 + d sets 0x1000 << d, so '5' sets 0x20000; returning here skips the
            // game action lookup.
            keys |= 0x1000 << (keyCode - 0x30);
            mappedKey = digitActions[keyCode - 0x30];
            digit = keyCode - 0x30;
            return;
        }
        else
        {
            // Any other key clears the digit, even while a digit is still held.
            digit = -1;
        }

        switch (keyCode)
        {
            // Codes 7, -7, 6 and -6 are the soft keys; they return before getGameAction.
            case -7:
            case 7:
                keys |= 0x400;
                return;

            case -6:
            case 6:
                keys |= 0x200;
                return;

            case KEY_POUND:
                keys |= 0x400000;
                break;

            case KEY_STAR:
                keys |= 0x800000;
                break;
        }

        // Opposite directions cancel each other.
        switch (getGameAction(keyCode))
        {
            case UP:
                // Setting one direction clears its opposite, so at most one of each pair is held.
                keys &= ~8;
                keys |= 4;
                break;

            case LEFT:
                keys &= ~2;
                keys |= 1;
                break;

            case RIGHT:
                keys &= ~1;
                keys |= 2;
                break;

            case DOWN:
                keys &= ~4;
                keys |= 8;
                break;

            case FIRE:
                keys |= 0x800;
                break;
        }
    }

    protected void keyReleased(int keyCode)
    {
        // Digits
        if (keyCode >= 0x30 && keyCode <= 0x39)
        {
            keys &= ~(0x1000 << (keyCode - 0x30));
            // Releasing any digit clears the action and digit, even if another digit is still
            // down.
            mappedKey = -1;
            digit = -1;
            return;
        }

        switch (keyCode)
        {
            case -7:
            case 7:
                keys &= ~0x400;
                return;

            case -6:
            case 6:
                keys &= ~0x200;
                return;

            case KEY_POUND:
                keys &= ~0x400000;
                break;

            case KEY_STAR:
                keys &= ~0x800000;
                break;
        }

        switch (getGameAction(keyCode))
        {
            case UP:
                keys &= ~4;
                break;

            case LEFT:
                keys &= ~1;
                break;

            case RIGHT:
                keys &= ~2;
                break;

            case DOWN:
                keys &= ~8;
                break;

            case FIRE:
                keys &= ~0x800;
                break;
        }
    }

    void shutdown()
    {
        stop();
        System.gc();
    }

    protected void hideNotify()
    {
        game.onHidden();
    }

    synchronized void start()
    {
        thread = new Thread(this);
        thread.start();
        running = true;
    }

    synchronized void stop()
    {
        thread = null;
        running = false;
    }

    public void run()
    {
        Thread thisThread = Thread.currentThread();

        try
        {
            while (thisThread == thread)
            {
                long start = System.currentTimeMillis();

                /* Do stuff */
                game.update();

                /* Flush draw */
                repaint();
                // serviceRepaints blocks until paint is done, so update and drawing never overlap.
                serviceRepaints();

                // Update FPS
                long current = System.currentTimeMillis();
                if (current - fpsStart >= 1000)
                {
                    fpsStart = current;
                    fps = frameCount;
                    // The new window starts at 1 to count the current frame.
                    frameCount = 1;
                }
                else
                {
                    frameCount++;
                }

                ticks++;

                /* elapsed gives us how much time we have to wait. */
                long elapsed = current - start;

                // Frames aim at 50 ms each; 12 ms of work waits 38 ms. wait needs this object's
                // monitor, hence the synchronized block.
                if (elapsed < 50)
                {
                    synchronized (this)
                    {
                        wait(50 - elapsed);
                    }
                }
                else
                {
                    // Behind schedule; just yield.
                    Thread.yield();
                }
            }
        }
        catch (InterruptedException e) { }
    }
}
