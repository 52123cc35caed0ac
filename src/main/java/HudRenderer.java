import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws and runs the screens of state 6: the language choice, the menus and the banners shown
 * between stages. Also draws the wrapped texts of the other screens.
 */
public class HudRenderer
{
    // Reference to main game class
    Elektra game;
    // Nonzero on the screens after the language choice, where Elektra.update reads cheat digits.
    int active = 0;
    /**
     * Plain small font for the menu entries; the body text uses Elektra.boldFont.
     */
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Font shadowFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    // Set by Elektra.render before each frame.
    Graphics graphics;

    /* Screen shown.
     *  0 - Language choice
     *  1 - Main menu
     *  2 - Ending
     *  7 - Pause
     *  14 - Game over
     *  24 - Stage results
     */
    int screen;
    // Highlighted entry.
    int cursor;

    // Menu entries, each the index of its label in Elektra.texts.
    static final int mainEntries[] = { 0, 1, 3, 6, 7 };
    /**
     * Resume and Main menu; select acts on the cursor position, 0 resuming and 1 leaving.
     */
    static final int pauseEntries[] = { 8, 9 };
    /**
     * Pause, ending, game over and results list no entries, so entryCount is 0 and the cursor
     * never moves.
     */
    static final int noEntries[] = { };

    HudRenderer(Elektra midlet)
    {
        game = midlet;
    }

    /* Opens a HUD screen and hands the frames to it. param is the highlighted entry. */
    void startTransition(int screen, int param)
    {
        this.screen = screen;
        cursor = param;
        // Digits keyed on the language list are not taken as cheat digits.
        active = (screen == 0) ? 0 : 1;
        // Soft key labels change before the state does, so the first frame already shows them.
        showLabels();
        Elektra.state = 6;
    }

    // The language list shows the labels in the highlighted language.
    void showLabels()
    {
        if (screen == 0)
        {
            // Indexed by cursor, so selectLabels and exitLabels need an entry for every language
            // name.
            Elektra.canvas.showMessage(Elektra.selectLabels[cursor], Elektra.exitLabels[cursor], -1);
        }
        else
        {
            // Menus get an empty right label: only the language list reacts to the right soft key.
            Elektra.canvas.showMessage(Elektra.texts[17], "", -1);
        }
    }

    /**
     * Label indices of the entries on this screen; empty for screens without a list.
     */
    int[] entries()
    {
        switch (screen)
        {
            case 1:
                return mainEntries;

            case 7:
                return pauseEntries;
        }
        return noEntries;
    }

    int entryCount()
    {
        if (screen == 0)
        {
            return Elektra.languageNames.length;
        }
        return entries().length;
    }

    // The sound and difficulty entries show their setting.
    String entryText(int i)
    {
        if (screen == 0)
        {
            return Elektra.languageNames[i];
        }

        // i must be below entryCount().
        int text = entries()[i];
        // Label 1 reads while sound is on and label 2 while it is off, which is why mainEntries
        // skips 2.
        if (text == 1 && Elektra.saveData[0] == 0)
        {
            text = 2;
        }
        // Difficulty 0 to 2 picks label 3, 4 or 5; for example, difficulty 1 shows texts[4].
        // mainEntries skips 4 and 5 for this reason.
        if (text == 3)
        {
            text += Elektra.saveData[1];
        }
        return Elektra.texts[text];
    }

    /* Title and body of the screen, lines split by backslashes. */
    String bodyText()
    {
        switch (screen)
        {
            case 2:
                return Elektra.texts[16];

            case 7:
                return Elektra.texts[10];

            case 14:
                // Two backslashes leave an empty line between the title and the score.
                return Elektra.texts[11] + "\\\\" + Elektra.texts[12] + " " + GameScreen.score;

            case 24:
                // Time is shown in whole seconds, truncated: 65400 ms shows as 65.
                return Elektra.texts[15] + "\\\\" + Elektra.texts[12] + " " + GameScreen.score
                    + "\\" + Elektra.texts[13] + " " + GameScreen.killCount
                    + "\\" + Elektra.texts[14] + " " + (GameScreen.elapsedMillis / 1000);
        }
        // Screens without a body draw one empty line.
        return "";
    }

    void update()
    {
        // Up or 2, down or 8.
        if ((Elektra.keysPressed & 16388) != 0 && cursor > 0)
        {
            // The cursor stops at the ends and does not wrap around.
            cursor--;
            showLabels();
        }
        // With no entries the limit is -1, so the cursor stays at 0.
        if ((Elektra.keysPressed & 1048584) != 0 && cursor < entryCount() - 1)
        {
            cursor++;
            showLabels();
        }

        // Right soft key leaves from the language list.
        if (screen == 0 && (Elektra.keysPressed & 0x400) != 0)
        {
            // The return keeps a select key pressed in the same frame from acting after quit.
            game.quit();
            return;
        }

        // Left soft key, fire or 5.
        if ((Elektra.keysPressed & 0x20A00) != 0)
        {
            select();
        }
    }

    void select()
    {
        switch (screen)
        {
            case 0:
                // The language loads before the menu opens, so showLabels reads texts[17] in the
                // new language.
                Elektra.loadLanguage(cursor);
                startTransition(1, 0);
                break;

            case 1:
                // The cursor position maps to a label index, and selectMainEntry switches on that
                // index, not on the position.
                selectMainEntry(mainEntries[cursor]);
                break;

            case 7:
                if (cursor == 0)
                {
                    // Resume. The time since the pause started is not charged to the stage.
                    GameScreen.pauseOffset = System.currentTimeMillis() - GameScreen.pauseTime;
                    // Keys held before or during the pause do nothing after resume.
                    Elektra.canvas.clearKeys();
                    Elektra.canvas.showMessage(Elektra.texts[21], Elektra.texts[20], 40);
                    playStage();
                }
                else
                {
                    mainMenu();
                }
                break;

            case 24:
                // After the last stage the results lead to the ending instead of another stage.
                if (GameScreen.nextScene == 2)
                {
                    startTransition(2, 0);
                }
                else
                {
                    // The stage number goes up before loadStage, which reads GameScreen.stage.
                    GameScreen.stage++;
                    GameScreen.loadStage();
                    playStage();
                }
                break;

            default:
                // Game over and the ending.
                mainMenu();
                break;
        }
    }

    void selectMainEntry(int entry)
    {
        switch (entry)
        {
            case 0:
                // New game
                GameScreen.loadStage();
                playStage();
                break;

            case 1:
                // Sound on/off
                Elektra.saveData[0] = 1 - Elektra.saveData[0];
                Elektra.soundPlayer.soundEnabled = (Elektra.saveData[0] != 0);
                if (Elektra.soundPlayer.soundEnabled)
                {
                    Elektra.soundPlayer.play(Elektra.musicFiles[0]);
                }
                else
                {
                    Elektra.soundPlayer.stop();
                }
                // The setting is written at once, so a new start reads it back through loadSave.
                Elektra.saveGame();
                break;

            case 3:
                // Difficulty 0-2
                Elektra.saveData[1] = (Elektra.saveData[1] + 1) % 3;
                Elektra.saveGame();
                break;

            case 6:
                // Website. The images are loaded again behind the resume notice.
                try
                {
                    // A failed request is ignored, and the images are reloaded either way.
                    game.platformRequest("http://" + Elektra.website);
                }
                catch (Exception e) { }

                Elektra.clearSprites();
                Elektra.startSplash();
                Elektra.state = 4;
                break;

            case 7:
                game.quit();
                break;
        }
    }

    /* The game ends in the main menu; the next one starts at stage 0. */
    void mainMenu()
    {
        // Progress resets before the menu opens, so New game starts over.
        GameScreen.resetProgress();
        startTransition(1, 0);
    }

    /* Stops the menu music, or its countdown, and hands the frames to the game. */
    void playStage()
    {
        // Clears the countdown so the menu music cannot start during the stage.
        Elektra.musicDelay = 0;
        Elektra.soundPlayer.play(Elektra.musicFiles[1]);
        Elektra.state = 7;
    }

    void render()
    {
        int width = Elektra.screenWidth;

        // The clip is widened to the whole screen before it is cleared to black.
        graphics.setClip(0, 0, width, Elektra.screenHeight);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, width, Elektra.screenHeight);

        graphics.setColor(0xFFFFFF);
        // A height of 999 lets no body line be cut off; flag 1 centres each line.
        wrapText(bodyText(), Elektra.boldFont, 0, 40, width, 999, 0, Elektra.boldFont.getHeight(), 1, false);

        // Entries start at a fixed y of 150, so a long body runs into them.
        int y = 150;
        for (int i = 0; i < entryCount(); i++)
        {
            graphics.setColor(i == cursor ? 0xFFFF00 : 0xFFFFFF);
            wrapText(entryText(i), font, 0, y, width, 999, 0, font.getHeight(), 1, false);
            // Entries are one font height apart, plus 6 pixels.
            y += font.getHeight() + 6;
        }
    }

    /**
     * Same as wrapText, with the line count dropped.
     */
    void drawText(String text, Font font, int x, int y, int width, int height, int reserved, int lineHeight, int flags, boolean reservedFlag)
    {
        wrapText(text, font, x, y, width, height, reserved, lineHeight, flags, reservedFlag);
    }

    /**
     * Draws text in the current colour, word-wrapped inside width, and starts a new line at each
     * backslash. Flag 1 centres each line in the width, flag 2 only counts the lines. Lines that
     * start below height are not drawn. Every caller passes 0 and false for reserved and
     * reservedFlag, which are not used. Returns the number of lines.
     */
    int wrapText(String text, Font font, int x, int y, int width, int height, int reserved, int lineHeight, int flags, boolean reservedFlag)
    {
        int lines = 0;
        int start = 0;

        // Using <= lets an empty text, or a trailing backslash, still count one empty line.
        while (start <= text.length())
        {
            int end = text.indexOf('\\', start);
            if (end == -1)
            {
                end = text.length();
            }

            int lineStart = start;
            do
            {
                // Take the first word, then more while the line fits the width.
                int lineEnd = wordEnd(text, lineStart, end);
                // The first word is always taken, so a word wider than width gets a line of its
                // own.
                while (lineEnd < end)
                {
                    // lineEnd + 1 steps over the space that ends the previous word.
                    int next = wordEnd(text, lineEnd + 1, end);
                    if (font.substringWidth(text, lineStart, next - lineStart) > width)
                    {
                        break;
                    }
                    lineEnd = next;
                }

                if ((flags & 2) == 0 && lines * lineHeight < height)
                {
                    int lineX = x;
                    if ((flags & 1) != 0)
                    {
                        // An overlong word gives a negative offset, so its line starts left of x.
                        lineX += (width - font.substringWidth(text, lineStart, lineEnd - lineStart)) >> 1;
                    }
                    graphics.setFont(font);
                    graphics.drawSubstring(text, lineStart, lineEnd - lineStart, lineX, y + lines * lineHeight,
                                           Graphics.TOP | Graphics.LEFT);
                }

                lines++;
                // The + 1 skips the space that ended the line.
                lineStart = lineEnd + 1;
            }
            while (lineStart < end);

            // The + 1 steps over the backslash; at the text end it passes the length and ends the
            // loop.
            start = end + 1;
        }

        return lines;
    }

    // Index of the space after the word at from, or end.
    static int wordEnd(String text, int from, int end)
    {
        int space = text.indexOf(' ', from);
        // A space after end belongs to a later line, so the word ends at end.
        if (space == -1 || space > end)
        {
            return end;
        }
        return space;
    }
}
