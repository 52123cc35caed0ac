import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Elektra extends MIDlet
{
    static GameCanvas canvas;
    static HudRenderer hud;
    static GameScreen gameScreen;
    static SoundPlayer soundPlayer;
    static String versionText;
    /* State is looked at in update and render.
     *  0 - Initialising
     *  1 - Publisher logo
     *  2 - Marvel logo
     *  3 - Fox logo
     *  4 - Resume notice
     *  5 - Loading screen
     *  6 - Screens handled by the HUD
     *  7 - Game screen
     */
    static int state = 0;

    static boolean muted = false;

    /* Screen dimensions. */
    static int screenHeight;
    static int screenWidth;

    // Center points
    static int centerX;
    static int centerY;

    /* Buttons held down */
    static int keys;
    // Buttons pressed this frame.
    static int keysPressed;
    // keys from the previous frame.
    static int lastKeys;
    // Action mapped to the held digit key, or -1.
    static int lastKeyCode;
    // Digit 0-9 pressed this frame, or -1
    static int digit;

    // Loaded textures.
    static Image sprites[];

    /* Current save data
     * [0] sound (0 - off)
     */
    static int saveData[] = new int[6];

    // Number of images to load.
    static int loadTotal;

    // Time when the current logo screen started
    static long startTime;
    /* Scroll position of the logo animation.
     * Starts at the right of the screen and moves left.
     */
    static int scrollX;

    // Images for the logo screens.
    static Image logoImages[] = new Image[2];

    static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static String copyright = "\u00a92005 Sample Studio Ltd.";
    static String website = "games.example/elektra";

    // Digit sequences that set a bit in cheatFlags.
    static int cheatCodes[] = { 8610946, 9510932, 8819254, 1251128, 8614979 };

    /* Localised strings. */
    static String texts[] = new String[79];

    static String languageNames[] = { "ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL" };
    static String selectLabels[] = { "SELECT", "SÉLECT.", "AUSW.", "SELEZ.", "SELEC." };
    static String exitLabels[] = { "EXIT", "QUITT.", "VERL.", "ESCI", "SALIR" };

    static String languageFiles[] = { "en_utf.txt", "fr_utf.txt", "de_utf.txt",
        "it_utf.txt", "es_utf.txt"
    };
    static final String musicFiles[] = { "/music1.mid", "" };

    static String soundFiles[] = {
        "/beep.wav",
        "/e_hit.wav",
        "/e_power.wav",
        "/hit.wav",
        "/jump.wav",
        "/p_health.wav",
        "/power.wav",
        "/sword.wav",
        "/throw.wav"
    };

    // Names of the image files.
    final static String imageFiles[] = { "/logo.png",
        "/updown.png",
        "/misc.png",
        "/weapon.png",
        "/abby.png",
        "/elektra.png",
        "/ninja.png",
        "/boss1.png",
        "/boss2.png",
        "/boss3.png",
        "/portrait.png",
        "/vine.png",
        "/foliage.png",
        "/cutport.png",
        "/chain.png",
        "/furn.png",
        "/shuriken.png"
    };

    /* Order of loading textures. */
    static int loadOrder[] = {
        4, 5, 6, // Abby, Elektra, Ninja.
        2, 0, 3, // Misc, Logo, Weapon.
        14, 16, 1, // Chain, Shuriken, Updown.
        15, 11, 12 // Furniture, Vine, Foliage
    };

    // Loading screen step.
    static int splashStep = 0;
    // Loading progress, 0-256.
    static int progress = 0;
    static Image splashImage = null;

    static int loadIndex;

    // Last digits entered, four bits each.
    static int cheatCode = 0;
    // One bit per matched cheat code.
    static int cheatFlags;

    // Frames until the music starts
    static int musicDelay = 0;

    static short secDefTable[];
    static short frameDefTable[];

    /* The sprite definitions are loaded as little-endian 16-bit values. */
    static void loadTables()
    {
        DataInputStream input = null;
        secDefTable = new short[715];

        try
        {
            // The resource is looked up through the GameScreen class, so gameScreen must already
            // exist when this is called.
            InputStream stream = gameScreen.getClass().getResourceAsStream("/secdef.dat");
            input = new DataInputStream(stream);

            try
            {
                // Each entry is two bytes, low byte first, so 0x34 then 0x12 gives 0x1234. A short
                // or missing file leaves the remaining entries at 0.
                for (int i = 0; i < 715; i++)
                {
                    secDefTable[i] = (short)input.readUnsignedByte();
                    secDefTable[i] += input.readUnsignedByte() << 8;
                }
            }
            catch (Exception ef)
            {
                // Safely ignored
            }

            input.close();
            stream.close();
        }
        catch (Exception e) { }

        frameDefTable = new short[891];

        try
        {
            InputStream stream = gameScreen.getClass().getResourceAsStream("/framedef.dat");
            input = new DataInputStream(stream);

            try
            {
                // Same little-endian layout as secdef.dat. A read failure keeps whatever entries
                // were filled and leaves the rest at 0.
                for (int i = 0; i < 891; i++)
                {
                    frameDefTable[i] = (short)input.readUnsignedByte();
                    frameDefTable[i] += input.readUnsignedByte() << 8;
                }
            }
            catch (Exception ef)
            {
                // Safely ignored
            }

            input.close();
            stream.close();
        }
        catch (Exception e) { }
    }

    /**
     * Runs on first launch and again whenever the MIDlet is resumed. Only state 0 does the
     * one-time setup, and every later call just re-shows the canvas.
     */
    protected void startApp() throws MIDletStateChangeException
    {
        // Re-show game canvas if called when minimised.
        if (state == 0)
        {
            /* Initialisation - only want to do this once. */
            canvas = new GameCanvas(this);

            // Prepare game dimensions
            screenWidth = canvas.getWidth();
            // Fixed at 320.
            screenHeight = 320;
            centerX = screenWidth / 2;
            centerY = screenHeight / 2;

            versionText = "v" + getAppProperty("MIDlet-Version");

            hud = new HudRenderer(this);
            gameScreen = new GameScreen(this);
            soundPlayer = new SoundPlayer();

            gameScreen.resetProgress();

            // loadSave uses soundPlayer, so it must run after the SoundPlayer is created.
            loadSave();

            // The state is set before the loop thread starts, so the first update already runs the
            // logo screen.
            state = 1;
            canvas.start();
        }
        else
        {
            // Restart the music after 15 frames.
            musicDelay = 15;
        }

        Display.getDisplay(this).setCurrent(canvas);
    }

    // Unloads graphics to save memory
    static void clearSprites()
    {
        for (int i = 0; i < imageFiles.length; i++)
        {
            Elektra.sprites[i] = null;
        }
    }

    protected void destroyApp(boolean unconditional)
    {
        // Stopping the canvas ends the frame loop on its next check of thread.
        canvas.shutdown();
    }

    void quit()
    {
        soundPlayer.stop();
        soundPlayer.reset();
        destroyApp(false);
        notifyDestroyed();
    }

    protected void pauseApp()
    {
    }

    /**
     * Called once per frame from the canvas thread. Input is latched first so every state sees the
     * same keys for the whole frame.
     */
    static void update()
    {
        canvas.updateInput();

        if (musicDelay > 0)
        {
            musicDelay--;
            if (musicDelay == 0)
            {
                soundPlayer.play(musicFiles[0]);
            }
        }

        switch (state)
        {
            case 1:
                updateLogo();
                break;

            case 2:
                updateMarvel();
                break;

            case 3:
                updateFox();
                break;

            case 4:
                checkSkip();
                break;

            case 5:
                updateSplash();
                break;

            case 6:
                /* Cheat codes: the last six digits entered are
                 * compared against cheatCodes.
                 */
                if (hud.active != 0 && digit != -1)
                {
                    // Each digit takes four bits and the mask keeps 24 bits, so only the last six
                    // digits count. For example, keying 8,6,1,0,9,4,6 leaves 0x610946. The codes
                    // are compared as decimal ints, so a code matches only when its decimal value
                    // equals the packed nibbles.
                    cheatCode = ((cheatCode << 4) + digit) & 0xFFFFFF;

                    for (int i = 0; i < cheatCodes.length; i++)
                    {
                        if (cheatCode == cheatCodes[i])
                        {
                            // Set the appropriate flag.
                            cheatFlags |= (1 << i);
                        }
                    }
                }
                hud.update();
                break;

            case 7:
                gameScreen.updateFrame();
                break;
        }
    }

    static void render(Graphics graphics)
    {
        // The active Graphics is handed to the game screen and HUD before drawing, because they
        // draw through their own field.
        gameScreen.graphics = graphics;
        hud.graphics = graphics;

        switch (state)
        {
            case 1:
                drawLogo(graphics);
                break;

            case 2:
                drawMarvel(graphics);
                break;

            case 3:
                drawFox(graphics);
                break;

            case 4:
                drawResumeNotice(graphics);
                break;

            case 5:
                drawSplash(graphics);
                break;

            case 6:
                hud.render();
                break;

            case 7:
                gameScreen.renderFrame();
                break;
        }
    }

    /**
     * Called when the canvas is hidden. A running game is sent to the pause screen, and the music
     * is always stopped.
     */
    static void onHidden()
    {
        if (state == 7)
        {
            // Switch to the pause screen
            hud.startTransition(7, 0);
            state = 6;

            soundPlayer.reset();
            // Reset input time for pause.
            gameScreen.pauseTime = System.currentTimeMillis();
        }

        // Kill music when minimised
        soundPlayer.stop();
    }

    /* Logo screen functions. */
    static void updateLogo()
    {
        if (logoImages[0] == null)
        {
            // First entry into the loop.
            try
            {
                logoImages[0] = Image.createImage("/mforma0.png");
                logoImages[1] = Image.createImage("/mforma1.png");
            }
            catch (Exception e) { }

            // Start at the right of screen
            // Allows us to use scrollX as an x position.
            scrollX = screenWidth;
            startTime = System.currentTimeMillis();
        }

        // Move the logo
        scrollX = screenWidth - (int)((System.currentTimeMillis() - startTime) >> 4);

        // Finished, or skipped with a key
        if (scrollX < -screenWidth || (keysPressed & 0x20E00) != 0)
        {
            // Clearing the slot makes the next state load its own image on its first frame.
            logoImages[0] = null;
            logoImages[1] = null;
            state = 2;
        }
    }

    static void drawLogo(Graphics graphics)
    {
        if (logoImages[0] == null)
        {
            return;
        }

        // The part of the image below the first 35 rows is the area revealed after the logo
        // settles. With a height of 35 or less, nothing is revealed.
        int logoHeight = logoImages[1].getHeight() - 35;
        int logoY = centerY - 17;
        int logoLeft = centerX - (logoImages[1].getWidth() >> 1);
        int logoRight = logoLeft + logoImages[1].getWidth() - 10;

        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // Draw the background logo
        graphics.drawImage(logoImages[0], centerX, centerY,
                           Graphics.VCENTER | Graphics.HCENTER);
        graphics.setColor(0xFFFFFF);
        graphics.setFont(smallFont);
        graphics.drawString(copyright, centerX, screenHeight,
                            Graphics.HCENTER | Graphics.BOTTOM);

        // All logo drawing is limited to the 35-pixel strip.
        graphics.setClip(0, logoY, screenWidth, 35);

        if (scrollX >= logoLeft)
        {
            // Logo moving in from the right
            graphics.clipRect(scrollX + 38, logoY, logoRight - (scrollX + 38), 35);
            graphics.drawImage(logoImages[1], centerX, logoY, Graphics.TOP | Graphics.HCENTER);
            graphics.setClip(0, logoY, screenWidth, 35);

            graphics.clipRect(scrollX, logoY, 40, 35);
            graphics.drawImage(logoImages[1], scrollX, logoY, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            // Final position. Draw the single logo, then gradually fill the section.
            graphics.drawImage(logoImages[1], screenWidth >> 1, logoY, Graphics.TOP | Graphics.HCENTER);

            if (logoHeight != 0)
            {
                graphics.setColor(0xFFFFFF);
                // The reveal widens by 2 pixels for each pixel scrollX travels past logoLeft, with
                // a white edge line on each side.
                graphics.setClip(centerX - (logoLeft - scrollX) - 1, logoY + 35, 2 + ((logoLeft - scrollX) << 1), logoHeight);
                graphics.fillRect(centerX - (logoLeft - scrollX) - 1, logoY + 35, 1, logoHeight);
                graphics.fillRect(centerX + (logoLeft - scrollX), logoY + 35, 1, logoHeight);
                graphics.drawImage(logoImages[1], centerX, logoY, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    static void updateMarvel()
    {
        if (logoImages[0] == null)
        {
            // First entry into the loop.
            try
            {
                logoImages[0] = Image.createImage("/marvel.png");
            }
            catch (Exception e) { }

            startTime = System.currentTimeMillis();
        }

        // scrollX is updated but not used by drawMarvel. Only the 4 s timeout and the skip keys
        // end this screen.
        scrollX = screenWidth - (int)((System.currentTimeMillis() - startTime) >> 4);

        /* Kill after 4 seconds or keys */
        if ((System.currentTimeMillis() - startTime) > 4000 || (keysPressed & 0x20E00) != 0)
        {
            logoImages[0] = null;
            state = 3;
        }
    }

    static void drawMarvel(Graphics graphics)
    {
        // Image not yet loaded
        if (logoImages[0] == null)
        {
            return;
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // Draw co-branded logo.
        graphics.drawImage(logoImages[0], centerX, 0, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0xFFFFFF);

        hud.drawText("Marvel, Elektra\\TM & © 2005 Marvel Characters, Inc.\\All rights reserved.\\www.marvel.com.\\Licensed by Marvel Characters, Inc.",
                     smallFont, 0, logoImages[0].getHeight(), screenWidth, 999, 0, smallFont.getHeight(), 1, false);
    }

    static void updateFox()
    {
        if (logoImages[0] == null)
        {
            // First entry into the loop.
            try
            {
                logoImages[0] = Image.createImage("/fox.png");
            }
            catch (Exception e) { }

            startTime = System.currentTimeMillis();
        }

        scrollX = screenWidth - (int)((System.currentTimeMillis() - startTime) >> 4);

        // Kill after 4 seconds or keys
        if ((System.currentTimeMillis() - startTime) > 4000 || (keysPressed & 0x20E00) != 0)
        {
            logoImages[0] = null;
            // The loading screen must be set up before state 5, or updateSplash and drawSplash
            // would see step 0.
            startSplash();
            state = 5;
        }
    }

    static void drawFox(Graphics graphics)
    {
        // Image not yet loaded
        if (logoImages[0] == null)
        {
            return;
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // Draw co-branded logo.
        graphics.drawImage(logoImages[0], centerX, 0, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0xFFFFFF);

        hud.drawText("© MMV\\20th Century Fox\\All rights reserved.",
                     smallFont, 0, logoImages[0].getHeight() + 10, screenWidth, 999, 0, smallFont.getHeight(), 1, false);
    }

    /* Resume notice; any key moves on to the loading screen. */
    static void checkSkip()
    {
        if (keysPressed != 0)
        {
            state = 5;
        }
    }

    static void drawResumeNotice(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFFFFFF);

        hud.drawText("Can you please ensure that the WAP browser is closed before resuming the game.",
                     smallFont, 0, 64, screenWidth, 999, 0, smallFont.getHeight(), 1, false);
        hud.drawText("Please press any key(s) to continue.",
                     smallFont, 0, 120, screenWidth, 999, 0, smallFont.getHeight(), 1, false);
    }

    /* Prepares the loading screen. */
    static void startSplash()
    {
        gameScreen.loadTileset();
        // This allocates one slot per image file, including slots for files not in loadOrder,
        // which stay null.
        sprites = new Image[imageFiles.length];

        try
        {
            splashImage = Image.createImage("/splash.png");
        }
        catch (Exception e) { }

        loadTotal = loadOrder.length;

        // Progress steps (see updateSplash())
        splashStep = 1;
        progress = 0;
        loadIndex = 0;
    }

    /* Loads one image per frame. When all are loaded, loads the
     * tables and sounds and moves on to the HUD screens.
     */
    static void updateSplash()
    {
        switch (splashStep)
        {
            // Steps 2 and 3 both load one image per frame. The split at just over half does not
            // change the loading.
            case 2:
                progress = loadNextImage();
                if (progress > 128)
                {
                    splashStep = 3;
                }
                break;

            case 3:
                progress = loadNextImage();
                // Progress reaches exactly 256 only on the last image, because loadIndex equals
                // loadTotal at that point.
                if (progress == 256)
                {
                    loadTables();
                    soundPlayer.preload(soundFiles);
                    musicDelay = 15;
                    hud.startTransition(0, 0);
                    state = 6;
                }
                break;
        }
    }

    static void drawSplash(Graphics graphics)
    {
        int barWidth = screenWidth - 20;

        if (splashStep == 1 && splashImage != null)
        {
            // Draw splash - first pass only
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, screenWidth, 32);
            graphics.drawImage(splashImage, 0, 32, Graphics.TOP | Graphics.LEFT);

            // Add the version
            graphics.setFont(smallFont);
            graphics.setColor(255, 255, 255);
            graphics.drawString(versionText, 10, 268, Graphics.BOTTOM | Graphics.LEFT);

            // The splash image is painted once and then released. Later frames only redraw the bar
            // over it, because the background is never cleared.
            splashImage = null;
            splashStep = 2;
        }

        if (splashStep > 1)
        {
            // Draw a progress bar
            graphics.setColor(64, 0, 0);
            graphics.fillRect(10, 270, barWidth, 16);

            graphics.setColor(192, 32, 32);
            // progress is out of 256, so the fill width is barWidth*progress/256. For example,
            // 220*128>>8 is 110.
            graphics.fillRect(10, 270, (barWidth * progress) >> 8, 16);

            graphics.setColor(224, 64, 64);
            graphics.fillRect(10, 272, (barWidth * progress) >> 8, 12);

            graphics.setColor(0x000000);
            graphics.drawRect(10, 270, barWidth, 16);

            graphics.setColor(0xFFFFFF);
            graphics.setFont(boldFont);
            // With 12 images, 6 loaded gives 128, and (100*128)>>8 shows 50%.
            int percent = (100 * progress) >> 8;
            graphics.drawString(percent + "%", centerX, 268, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /* Loads the next image in loadOrder.
     * Returns the progress out of 256.
     */
    static int loadNextImage()
    {
        int i = loadOrder[loadIndex];

        try
        {
            // A missing image leaves its slot null and still advances, so the loading screen
            // always finishes.
            sprites[i] = Image.createImage(imageFiles[i]);
        }
        catch (Exception e)
        {
            System.out.println("Missing file " + imageFiles[i]);
        }

        loadIndex++;
        // Used for progress bar.
        return (loadIndex << 8) / loadTotal;
    }

    static void loadLanguage(int language)
    {
        loadStrings(languageFiles[language]);
    }

    /**
     * Fills texts with 79 modified-UTF-8 strings read in order. A short file stops early and
     * leaves the remaining texts unchanged.
     */
    static void loadStrings(String filename)
    {
        try
        {
            InputStream stream = canvas.getClass().getResourceAsStream(filename);
            DataInputStream input = new DataInputStream(stream);

            // Read as modified UTF-8 strings
            for (int i = 0; i < texts.length; i++)
            {
                texts[i] = input.readUTF();
            }
            input.close();

            System.gc();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Reads six ints from record 1 of "eldata" into saveData. With no records, or if the store
     * won't open, saveData and the sound setting are left unchanged.
     */
    static void loadSave()
    {
        RecordStore store = null;
        DataInputStream input = null;
        ByteArrayInputStream byteInput = null;
        byte[] data = null;

        try
        {
            // Second param - create if not exist
            store = RecordStore.openRecordStore("eldata", true);
        }
        catch (Exception e) { }

        if (store != null)
        {
            try
            {
                // No saves exist.
                if (store.getNumRecords() == 0)
                {
                    store.closeRecordStore();
                    store = null;
                    System.out.println("No Save Data");
                    return;
                }

                data = store.getRecord(1);
                byteInput = new ByteArrayInputStream(data);
                input = new DataInputStream(byteInput);

                // Load save data
                for (int i = 0; i < saveData.length; i++)
                {
                    // The file has to hold six big-endian ints in the same order saveData is
                    // written by saveGame.
                    saveData[i] = input.readInt();
                }
            }
            catch (Exception e)
            {
                System.out.println("Load Error");
            }

            try
            {
                store.closeRecordStore();
            }
            catch (Exception e) { }
        }
        else
        {
            System.out.println("Can't load saved data");
            return;
        }

        /* Sound stays on unless the save holds 0. */
        if (saveData[0] == 0)
        {
            soundPlayer.soundEnabled = false;
        }
        else
        {
            soundPlayer.soundEnabled = true;
        }
    }

    /**
     * Writes saveData as six ints, replacing record 1 if one exists, otherwise adding the first
     * record.
     */
    static void saveGame()
    {
        RecordStore store = null;
        ByteArrayOutputStream byteOutput = null;
        DataOutputStream output = null;
        byte[] data;

        // Create if it doesn't exist
        try
        {
            store = RecordStore.openRecordStore("eldata", true);
        }
        catch (Exception e)
        {
            System.out.println("Record Error");
            return;
        }

        byteOutput = new ByteArrayOutputStream();
        output = new DataOutputStream(byteOutput);

        // Write save data
        try
        {
            for (int i = 0; i < saveData.length; i++)
            {
                output.writeInt(saveData[i]);
            }
        }
        catch (IOException e)
        {
            System.out.println("Save Error #1");
            return;
        }

        data = byteOutput.toByteArray();

        try
        {
            // If there is an existing record, replace it!
            if (store.getNumRecords() > 0)
            {
                // This assumes the only record has id 1, which holds when it was the first added
                // to the store.
                store.setRecord(1, data, 0, data.length);
            }
            else
            {
                store.addRecord(data, 0, data.length);
            }
        }
        catch (RecordStoreException e)
        {
            System.out.println("Save Error #2");
            return;
        }
        finally
        {
            try
            {
                store.closeRecordStore();
            }
            catch (RecordStoreException e) { }
        }

        System.out.println("Save complete");
    }
}
