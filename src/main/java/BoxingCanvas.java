/*
 * Runs a MIDP game on one full-screen canvas as a frame-by-frame state machine. A thread started
 * by the constructor hands queued key presses to a handler, releases what the old screen used,
 * runs the new screen's setup once, updates it and repaints, padding each frame to frameDelay
 * milliseconds. Handlers change screens by writing the static state, and enterState copies it to
 * lastState, which input, update and paint all switch on. Between screens, images load one per
 * frame behind a progress bar, and a 20-pixel tile wipe covers and uncovers the display. Battle
 * input, updates and drawing go to a BattleScreen, while run progress, settings, eight score rows
 * and a player name persist in a record store.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main game canvas for the Boxing MIDlet.
 * This class handles the game loop, input, state transitions, and drawing.
 */
public final class BoxingCanvas extends Canvas implements Runnable {

    /**
     * Shared glyph renderer, filled by loadFonts from each GameData.wordSprites entry.
     * drawStyledText always ends in its drawText and returns the width that reports.
     */
    public static Font2 fontRenderer;
    public static StringBuffer textBuffer;
    /**
     * Created by initSplash. While it is null, before the splash screen and after dispose,
     * randomInt returns 0 for any bound.
     */
    private static Random random;
    /**
     * Loop condition of run. stop clears it, so the thread ends after finishing the frame in
     * progress.
     */
    public boolean running;
    /**
     * Written by hideNotify and showNotify from system callbacks and read by the game thread;
     * volatile makes those writes visible to the loop. While it is true the loop spins without
     * running a frame.
     */
    public volatile boolean paused;
    /**
     * Frame counter of the current screen, reset to 0 by enterState on each screen entry. Loading
     * uses it as the step index, and the blinking prompt tests its bits.
     */
    public int tick;
    /**
     * Pixels of stamp revealed on the character screens. 0 means idle; otherwise it grows 3 per
     * frame, and while it is above 0 handleCharKey ignores every key.
     */
    private int slideOffset;
    /**
     * Minimum milliseconds between frame starts, enforced by the busy wait in run before the extra
     * 10 ms sleep. resetGame sets it back to 70.
     */
    public int frameDelay = 70;
    public static Animation cursorSprite;
    private Animation avatarSprite;
    private Animation borderSprite;
    private Animation[] menuSprites;
    private Animation badgeSprite;
    public Image menuBackground;
    private Image[] tempImages;
    private Image[] iconImages;
    public static Image[] sharedImages;
    private Image[] charImages;
    private Image[] pageImages;
    private Image extraImage;
    /**
     * Requested screen code. Handlers write it freely; nothing is set up until the next enterState
     * sees it differ from lastState.
     */
    public static byte state;
    /**
     * Code of the screen whose setup has run. It starts at -1, so the first frame sets up state
     * -13. processInput, updateState and paint switch on this rather than on state, so a screen is
     * never updated or painted before its setup.
     */
    public static byte lastState;
    /**
     * Game mode, taken from the mode list (menuGroup 3) by row. Mode 0 uses the locked characters,
     * the opponent-order walk and saved progress, and mode 2 takes two character picks. The mode
     * info, back and confirm keys also branch on it.
     */
    public byte mode;
    /**
     * Row of GameData.frameOffsets and GameData.statText in use. It is set from the weight list,
     * reset to 0 when a mode 0 run starts, and stepped from 0 to 1 to 2 by loading with battleType
     * 4.
     */
    public byte stage;
    /**
     * Added to menuIndex when the out-of-game main list is confirmed, and subtracted when
     * returning to it. It is not reassigned here, so row r dispatches as case r + 1.
     */
    private static byte optionOffset = 1;
    /**
     * Character indexes picked on the select screen. Index 0 is the player's and index 1 the
     * second pick in mode 2; pickOpponents compares both.
     */
    public byte[] pickedChars = new byte[]{2, 1};
    /**
     * Opponent character indexes. The select, preview, start-option and mode-info paths write
     * index 0 before switching to state -5, and only pickOpponents writes index 1.
     */
    public byte[] opponents = new byte[]{1, 2};
    /**
     * Which pickedChars slot the mode 2 select fills next. Once it reaches the array length, both
     * picks are taken.
     */
    public byte pickIndex;
    /**
     * Character of the current run, stored at save byte 40. No opponent order may start with it.
     */
    public byte playerChar;
    /**
     * Characters 5, 6 and 7 become selectable in mode 0 once this reaches 1, 2 and 3, and
     * loadSelectImages draws the locked ones with palette 1. It is stored at save byte 43.
     */
    public byte unlockLevel;
    /**
     * Position in opponentOrder of the next opponent; from frameOffsets[stage].length - 1 onward
     * the order is used up. It is stored at save byte 41, and addScore treats 0 as the first fight
     * of a run.
     */
    public byte opponentIndex;
    /**
     * Chooses where loading leads once it finishes. Values 3 and 4 also keep the battle, the menu
     * images and the music across reloads, and pause exits and name entry set it to 0.
     */
    public byte battleType;
    /**
     * Stored twice in the save, at bytes 3 and 44, and both are read back. It bounds the
     * weight-list cursor (0 allows row 0, 1 rows 0 to 1, 2 or 3 rows 0 to 2), and below 2 it keeps
     * the mode 2 select within characters 0 to 6.
     */
    public byte difficulty;
    public boolean[] tipShown = new boolean[4];
    /**
     * Screen to return to when help, about or the exit prompt is dismissed. It is recorded from
     * lastState just before those screens are requested.
     */
    public byte savedState;
    public static ImageLoader imageLoader;
    /**
     * Created by startGame and kept across reloads when battleType is 3 or 4. In state -5 its
     * keyPressed, update and paint replace the canvas's own handling.
     */
    public BattleScreen battle;
    /**
     * Word-wrapping panel shared by the text screens, which set its size and text and refresh it
     * in their setup, then draw the page given by scrollIndex.
     */
    public static WordWrapper textPanel;
    /**
     * Music player built with 9. hideNotify replaces it with a new one built the same way, and
     * dispose releases it.
     */
    public SoundPlayer soundPlayer;
    private static SaveStore saveStore;
    /**
     * Last loading step. updateLoading routes on at the first tick past it, and drawLoading
     * divides by it, so resetGame sets it, always to at least 4, before the bar is drawn.
     */
    public int loadTotal;
    public int loadCount;
    /**
     * Read position in keyEvents while processInput drains the queue.
     */
    private int loopIndex;
    /**
     * Number of queued key events. keyPressed caps it at 5, and it is reset to 0 at the end of
     * every processInput.
     */
    private int keyCount;
    /**
     * Five queue slots of {kind, mapped key}. keyPressed writes kind 1, and processInput hands
     * only kind 1 entries to handlers.
     */
    private int[][] keyEvents;
    /**
     * Set when soundLevel is above 0 on leaving the volume screen or on resume, and cleared by the
     * sound prompt's setup or a level of 0.
     */
    public static boolean soundOn;
    /**
     * Volume step from 0 to 5, shown as bars, passed to setVolume and stored at save byte 0. The
     * sound prompt sets 2 or 0.
     */
    public static byte soundLevel = 2;
    /**
     * Set by startGame, and cleared by resetGame or a confirmed return to the menu. While it is
     * set, the list screens draw the battle stage behind them and use the in-game labels and
     * dispatch.
     */
    public static boolean inGame;
    /**
     * Time the current frame began; the wait at the end of run measures frameDelay from it.
     */
    private static long frameStart;
    /**
     * Cursor row shared by every list screen. Confirm prompts use 0 for the first answer and 1 for
     * the second, and the mode info screen reads it as the chosen mode row. Name entry holds it at
     * 1.
     */
    public byte menuIndex;
    /**
     * Entry of opponentOrder shown by the preview walk in state 7. Once it passes
     * frameOffsets[stage].length - 2, the walk is over.
     */
    public byte previewIndex;
    /**
     * Opponent order of the current run, or null when there is no run to continue. opponentIndex is
     * the position reached and previewIndex is the preview cursor.
     */
    public byte[] opponentOrder;
    /**
     * Which list drawMenuScreen and handleMenuKey use: 0 main, 1 GameStrings.settingItems, 3
     * modeNames, 4 weightNames, 5 startOptions. Any other value falls back to the main items.
     */
    public byte menuGroup;
    /**
     * Free-running frame count, wrapped at 60000 by updateState. ticks / 2 % 8 picks the bob
     * offset of the selected row.
     */
    private int ticks;
    /**
     * Page of textPanel shown on the text screens. The page keys wrap it modulo getPageCount.
     */
    private byte scrollIndex;
    /**
     * Chooses the exit prompt's question and what confirming it does in handlePauseKey: 0 leaves
     * the game and reloads, 1 saves and quits, 2 clears progress.
     */
    public byte exitReason;
    private int screenWidth;
    private int screenHeight;
    private int centerX;
    private int centerY;
    /**
     * Set by hideNotify and cleared only by key 7 on the resume prompt. While it is set,
     * enterState reruns the current screen's setup every frame, and the prompt hides its answers.
     */
    public boolean hidden;
    public byte stateBeforeHide;
    public Image logoImage;
    /**
     * Frame count for the logo and splash screens.
     */
    public int timer;
    public Image splashImage;
    public Image backgroundImage;
    public Image titleImage;
    /**
     * Set when leaving state -2, while loading characters outside battleTypes 3 and 4, and on
     * leaving the volume screen. On the menu's second frame outside a game, updateStartScreen
     * consumes it: it applies soundLevel and drops the press-screen images.
     */
    public boolean redrawPending;
    /**
     * X positions of two copies of the banner iconImages[1], kept 233 px apart so one follows the
     * other.
     */
    public int scrollX;
    public int scrollX2;
    /**
     * Eight score-table names, best first, matched by index with rankScores. "???" fills empty
     * rows.
     */
    public String[] rankNames;
    /**
     * Comma-terminated rows used to write and read record 2. loadGame consumes the string while
     * parsing it, and rankScoreData works the same way for record 3.
     */
    private String rankNameData;
    private String rankScoreData;
    /**
     * Row the latest addScore found (the first row with a lower score), stored at save byte 56.
     * oldRankIndex keeps its previous value and is stored at byte 57.
     */
    public byte newRankIndex;
    public byte oldRankIndex;
    public int[] rankScores;
    /**
     * Tile wipe step. From 12 down to 1 it covers tiles, 0 fills the screen, and -11 up to -1
     * uncovers them. -12 and -22 are idle values, and the wipe screens' key handlers act only
     * while it is below -11.
     */
    public int transitionTimer;
    /**
     * One flag per 20 px tile, in row-major order, 12 columns wide at 240 px. false marks a tile
     * painted black.
     */
    private static boolean[] tileFlags;
    /**
     * Eleven groups of tile indexes, in the random order the wipe covers and uncovers them. They
     * are rebuilt each time a cover starts at 12.
     */
    private static short[][] tileOrder;
    public int[] sinTable;
    /**
     * Glyph strip for name entry, in 7 px cells with letters first and digits after. It is loaded
     * on entering name entry and dropped on confirm or in releaseImages.
     */
    public Image fontImage;
    /**
     * Position within the current key's character cycle in name entry. It is reset when a
     * different key is pressed or the cycle wraps.
     */
    private int caretBlink;
    public String playerName;
    /**
     * Frames since the last character key in name entry. Above 10, the pending character counts as
     * settled.
     */
    private int cursorTicks;
    /**
     * Character still cycling under the caret, or ' ' when none is pending.
     */
    private char inputChar;
    /**
     * 1-based caret slot in the name. Slot n sits before character n, and characters are only
     * placed up to slot 8.
     */
    private byte caretPos;
    /**
     * Character key pressed last, so a repeat cycles instead of restarting. It is reset to 0 when
     * a character settles.
     */
    private int lastKey;
    private byte[][] charRanges;
    /**
     * Width and height in pixels of a name glyph cell, which also size the caret box.
     */
    private static byte charWidth = 7;
    private static byte charHeight = 10;

    /**
     * Builds the whole game at once, in this order: fixed size, saved data, loader, buffers, wipe
     * tables, fonts, text panel, shared images and sprites, then title art. The game thread starts
     * last, so its first frame finds every field set.
     */
    public BoxingCanvas() {
        // Defaults for an empty table; loadGame, reached through loadRecords below, replaces them
        // when record 1 exists.
        this.rankNames = new String[]{"???", "???", "???", "???", "???", "???", "???", "???"};
        this.rankNameData = "";
        this.rankScoreData = "";
        this.rankScores = new int[8];
        // Sine of 0..90 degrees in 5 degree steps, scaled by 1000
        this.sinTable = new int[]{0, 87, 174, 259, 342, 423, 500, 574, 643, 707, 766, 819, 866, 906, 940, 966, 985, 996, 1000};
        this.playerName = "QQQ";

        // Full-screen mode is requested, but layout uses the fixed 240 x 320 set next, not the
        // reported canvas size.
        this.setFullScreenMode(true);
        this.initScreenSize();
        // Saved data is read before anything uses soundLevel, stage, difficulty or the score
        // table.
        this.loadRecords();
        imageLoader = new ImageLoader();
        // With lastState at -1 and state at -13, the first frame's enterState runs the logo setup.
        lastState = -1;
        state = -13;
        inGame = false;

        // Initialize buffers
        this.keyEvents = new int[5][2];
        this.soundPlayer = new SoundPlayer(9);
        // 12 columns by 16 rows gives 192 tiles of 20 px.
        tileFlags = new boolean[(this.screenWidth / 20) * (this.screenHeight / 20)];
        // 192 / 9 gives 21 slots per group. Eleven groups hold 231 slots, more than there are
        // tiles, so the shuffle in drawTransition stops after 192 and the later slots keep 0.
        int tilesPerStep = tileFlags.length / 9;
        tileOrder = new short[11][];
        int stepCount = tileOrder.length;

        for (int step = 0; step < stepCount; ++step) {
            tileOrder[step] = new short[tilesPerStep];
        }

        // Initialize font and text
        fontRenderer = new Font2();
        // Sized to the full screen; each text screen resizes it in its setup.
        textPanel = new WordWrapper(this, this.screenWidth, this.screenHeight);
        // Needs imageLoader and fontRenderer, both created above.
        loadFonts();

        // Load UI images
        this.iconImages = new Image[GameData.uiImages.length];
        // Shared images 0 to 5 serve, in turn, the soft keys, the badge strip, the progress bar,
        // the cursor, the frame border and the volume cells.
        sharedImages = new Image[GameData.sharedImageNames.length];

        // UI images load here, and load again in updateLoading after releaseImages has dropped
        // them.
        for (int i = 0; i < GameData.uiImages.length; ++i) {
            this.iconImages[i] = imageLoader.loadImage(GameData.uiImages[i]);
        }

        for (int i = 0; i < GameData.sharedImageNames.length; ++i) {
            sharedImages[i] = imageLoader.loadImage(GameData.sharedImageNames[i]);
        }

        // Initialize animations
        cursorSprite = new Animation(sharedImages[3], 13);
        // Cut from iconImages[1], the same image the menu scrolls as a banner.
        this.avatarSprite = new Animation(this.iconImages[1], 29);
        this.borderSprite = new Animation(sharedImages[4], 7);

        // Title and background are drawn only by the press-any-key screen; updateStartScreen drops
        // them once the menu has shown.
        this.titleImage = imageLoader.loadImage("biaoti");
        this.backgroundImage = imageLoader.loadImage("bg");
        this.menuBackground = imageLoader.loadImage("menubg");

        // Marks the loop runnable and unpaused before the thread that runs it starts.
        this.resume();
        (new Thread(this)).start();
    }

    /**
     * Fixed 240 x 320 coordinate space; the center fields are half of each.
     */
    private void initScreenSize() {
        this.screenWidth = 240;
        this.screenHeight = 320;
        this.centerX = this.screenWidth / 2;
        this.centerY = this.screenHeight / 2;
    }

    /**
     * Drops every image, sprite, buffer and player so they can be collected; quit calls it just
     * before stop. The frame in progress then paints state -7, which draws nothing, so paint reads
     * no cleared field afterwards.
     */
    public final void dispose() {
        this.rankScores = null;
        this.rankNames = null;
        this.rankNameData = null;
        this.rankScoreData = null;
        this.sinTable = null;
        this.playerName = null;
        this.fontImage = null;
        this.charRanges = null;
        saveStore.storeName = null;

        // Each holder is released only when it exists, and before its reference is cleared.
        if (fontRenderer != null) {
            fontRenderer.release();
        }

        fontRenderer = null;
        random = null;
        if (cursorSprite != null) {
            cursorSprite.release();
        }

        cursorSprite = null;
        if (this.avatarSprite != null) {
            this.avatarSprite.release();
        }

        this.avatarSprite = null;
        if (this.borderSprite != null) {
            this.borderSprite.release();
        }

        this.borderSprite = null;
        int length;
        int i;
        if (this.menuSprites != null) {
            length = this.menuSprites.length;

            for (i = 0; i < length; ++i) {
                if (this.menuSprites[i] != null) {
                    this.menuSprites[i].release();
                }

                this.menuSprites[i] = null;
            }

            this.menuSprites = null;
        }

        if (this.badgeSprite != null) {
            this.badgeSprite.release();
        }

        this.badgeSprite = null;
        if (this.menuBackground != null) {
            this.menuBackground = null;
        }

        if (this.iconImages != null) {
            length = this.iconImages.length;

            for (i = 0; i < length; ++i) {
                this.iconImages[i] = null;
            }

            this.iconImages = null;
        }

        if (this.pageImages != null) {
            length = this.pageImages.length;

            for (i = 0; i < length; ++i) {
                this.pageImages[i] = null;
            }

            this.pageImages = null;
        }

        if (this.charImages != null) {
            length = this.charImages.length;

            for (i = 0; i < length; ++i) {
                this.charImages[i] = null;
            }

            this.charImages = null;
        }

        this.extraImage = null;
        if (imageLoader != null) {
            imageLoader.reset();
        }

        imageLoader = null;
        if (textPanel != null) {
            textPanel.release();
        }

        textPanel = null;
        saveStore = null;
        this.keyEvents = null;
        tileFlags = null;
        tileOrder = null;
        if (this.soundPlayer != null) {
            this.soundPlayer.stopTrack();
            this.soundPlayer.release();
            this.soundPlayer = null;
        }

        fontRenderer = null;
        textBuffer = null;
        random = null;
        cursorSprite = null;
        this.avatarSprite = null;
        this.borderSprite = null;
        this.menuSprites = null;
        this.badgeSprite = null;
        this.menuBackground = null;
        this.iconImages = null;
        sharedImages = null;
        this.charImages = null;
        this.pageImages = null;
        this.extraImage = null;
        this.pickedChars = null;
        this.opponents = null;
        imageLoader = null;
        textPanel = null;
        this.soundPlayer = null;
        saveStore = null;
        this.keyEvents = null;
        // The battle's fighter sheet is detached before the battle releases the rest.
        if (this.battle != null) {
            this.battle.fighterSheet = null;
            this.battle.release();
        }

        this.battle = null;
    }

    private void resume() {
        this.running = true;
        this.paused = false;
    }

    private void stop() {
        this.running = false;
    }

    /**
     * Called by the system when the canvas leaves the screen. The guard keeps the first recorded
     * screen if the call repeats, and the game thread idles until showNotify.
     */
    public final void hideNotify() {
        if (!this.hidden) {
            this.stateBeforeHide = state;
            this.hidden = true;
            this.paused = true;
            // The player is stopped and released, then replaced, so the resume prompt always
            // starts with a new player.
            if (this.soundPlayer != null) {
                this.soundPlayer.stopTrack();
                this.soundPlayer.release();
                this.soundPlayer = null;
            }

            this.soundPlayer = null;
            this.soundPlayer = new SoundPlayer(9);
        }
    }

    /**
     * Resumes the loop. After a hide, it requests state -12, from which handleResumeKey later
     * restores stateBeforeHide.
     */
    public final void showNotify() {
        this.paused = false;
        if (this.hidden) {
            state = -12;
        }
    }

    /**
     * The frame order matters. Input goes to the screen shown last frame, leaving runs before
     * setup, setup before update, and paint follows update, so a frame shows the state just
     * computed.
     */
    public final void run() {
        while(this.running) {
            if (!this.paused) {
                frameStart = System.currentTimeMillis();
                this.processInput();
                this.handleStateChange();
                this.enterState();
                this.updateState();
                this.repaint();

                try {
                    // serviceRepaints blocks until the requested paint finishes, so paint never
                    // overlaps the next frame's updates. Any exception it throws is ignored.
                    this.serviceRepaints();
                } catch (Exception e) {
                }

                // Yields until frameDelay ms have passed since frameStart, then sleeps 10 ms more.
                // At the default 70, a frame takes about 80 ms, and longer if the work itself
                // exceeds 70.
                while(System.currentTimeMillis() - frameStart < (long)this.frameDelay) {
                    Thread.yield();
                }

                try {
                    Thread.sleep(10L);
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Runs the setup of a newly requested screen once: tick is zeroed, the matching init runs, and
     * lastState catches up to state.
     */
    private void enterState() {
        // In state -5 the battle gets its own entry hook every frame, apart from the change check
        // below.
        if (state == -5 && this.battle != null) {
            this.battle.enterState();
        }

        // While hidden is set this fires every frame, so the prompt's setup reruns and tick stays
        // 0.
        if (state != lastState || this.hidden) {
            this.tick = 0;
            switch(state) {
            case -13:
                this.resetLogoTimer();
                break;
            case -12:
            case -8:
                this.showSoundPrompt();
                break;
            case -11:
                this.initNameInput();
                break;
            case -9:
                this.initSplash();
                break;
            case -7:
                this.initThanks();
                break;
            case -6:
                this.initExitPrompt();
                break;
            case -5:
                this.startGame();
                break;
            case -4:
                this.initMenuState();
                break;
            case -3:
                this.resetGame();
                break;
            case -2:
                this.beginFade();
                break;
            case 1:
                this.initAbout();
                break;
            case 2:
                this.initHelp();
                break;
            case 6:
                this.loadSelectImages();
                break;
            case 7:
                // State 7 clears the select cursor and stamp before loading the same images as
                // state 6.
                this.resetSelect();
                this.loadSelectImages();
                break;
            case 9:
                this.initModeInfo();
                break;
            default:
                break;
            }

            // From here on, processInput, updateState and paint treat the new screen as current.
            lastState = state;
        }

    }

    /**
     * Advances the current screen once per frame. Screens 1 to 4 have no update step and change
     * only through their key handlers and paint.
     */
    private void updateState() {
        // General wrap for tick at 60520; several screens also wrap it themselves at 60000.
        if (this.tick > 60520) {
            this.tick = 0;
        }

        ++this.ticks;
        if (this.ticks > 60000) {
            this.ticks = 0;
        }

        switch(lastState) {
        case -13:
            this.updateLogo();
            return;
        case -12:
        case -8:
            return;
        case -11:
            this.updateCaret();
            return;
        case -9:
            this.updateSplash();
            return;
        case -7:
            // The exit screen quits on its first update, in the same frame its setup ran.
            this.quit();
            return;
        case -6:
            return;
        case -5:
            this.battle.update();
            return;
        case -4:
            this.updateStartScreen();
            return;
        case -3:
            this.updateLoading();
            return;
        case -2:
            this.advanceTimer();
            return;
        case 1:
        case 2:
        case 3:
        case 4:
            return;
        case 6:
            this.updateSelectAnim();
            return;
        case 7:
            this.updateMoveTimer();
            return;
        default:
        }
    }

    /**
     * The clip is reset first because helpers such as drawSoftKey and drawLoading leave a narrow
     * clip set. States 5, 8 and -7 draw nothing.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        switch(lastState) {
        case -13:
            this.drawLogo(g);
            return;
        case -12:
        case -8:
            this.drawConfirm(g);
            return;
        case -11:
            this.drawNameInput(g);
            return;
        case -9:
            this.drawSplash(g);
            return;
        case -7:
            return;
        case -6:
            this.drawConfirm(g);
            return;
        case -5:
            this.battle.paint(g);
            return;
        case -4:
            this.drawMenuScreen(g);
            return;
        case -3:
            this.drawLoading(g);
            return;
        case -2:
            this.drawPressAnyKey(g);
            return;
        case 1:
            this.drawAbout(g);
            return;
        case 2:
            this.drawHelp(g);
            return;
        case 3:
            this.drawSoundOptions(g);
            return;
        case 4:
            this.drawHighScores(g);
            return;
        case 5:
            return;
        case 6:
        case 7:
            this.drawCharSelect(g);
            return;
        case 8:
            return;
        case 9:
            this.drawHelpPage(g);
            return;
        default:
        }
    }

    /**
     * Runs before enterState, while lastState still names the screen being left, so it can clean
     * that screen up.
     */
    private void handleStateChange() {
        if (state != lastState) {
            switch(lastState) {
            case -9:
                // The splash image is needed only while the splash shows.
                this.releaseSplash();
                return;
            case -2:
                // Leaving the press-any-key screen marks the title art for release on the menu's
                // second frame. Control then falls into the empty default.
                this.markRedraw();
            default:
            }
        }
    }

    /**
     * Called by the system for each key press; the code is mapped by KeyMap.mapKey and queued for
     * the game thread. With five presses already waiting, further presses are dropped until
     * processInput empties the queue.
     */
    public final void keyPressed(int keyCode) {
        if (this.keyCount < 5) {
            this.keyEvents[this.keyCount][0] = 1;
            this.keyEvents[this.keyCount++][1] = KeyMap.mapKey(keyCode);
        }

    }

    /**
     * Drains the queue into the handler of the screen last set up. Screens with no case, such as
     * -13, -9, -3 and 7, drop their keys.
     */
    private void processInput() {
        this.loopIndex = 0;
        switch(lastState) {
        // Each case hands presses to one handler in arrival order and steps over entries of any
        // other kind.
        case -12:
            while(this.loopIndex < this.keyCount) {
                if (this.keyEvents[this.loopIndex][0] == 1) {
                    this.handleResumeKey(this.keyEvents[this.loopIndex++][1]);
                } else {
                    ++this.loopIndex;
                }
            }
            break;
        case -11:
            while(this.loopIndex < this.keyCount) {
                if (this.keyEvents[this.loopIndex][0] == 1) {
                    this.handleNameKey(this.keyEvents[this.loopIndex++][1]);
                } else {
                    ++this.loopIndex;
                }
            }
            break;
        case -8:
            while(this.loopIndex < this.keyCount) {
                if (this.keyEvents[this.loopIndex][0] == 1) {
                    this.handleConfirmKey(this.keyEvents[this.loopIndex++][1]);
                } else {
                    ++this.loopIndex;
                }
            }
            break;
        case -6:
            while(this.loopIndex < this.keyCount) {
                if (this.keyEvents[this.loopIndex][0] == 1) {
                    this.handlePauseKey(this.keyEvents[this.loopIndex++][1]);
                } else {
                    ++this.loopIndex;
                }
            }
            break;
        case -5:
            // Only the latest key is passed to the battle
            if (this.keyCount > 0) {
                // Starting the loop at the newest entry skips the earlier presses of the same
                // frame.
                this.loopIndex = this.keyCount - 1;
            }

            while(this.loopIndex < this.keyCount) {
                if (this.keyEvents[this.loopIndex][0] == 1) {
                    this.battle.keyPressed(this.keyEvents[this.loopIndex++][1]);
                } else {
                    ++this.loopIndex;
                }
            }
            break;
        case -4:
            while(this.loopIndex < this.keyCount) {
                if (this.keyEvents[this.loopIndex][0] == 1) {
                    this.handleMenuKey(this.keyEvents[this.loopIndex++][1]);
                } else {
                    ++this.loopIndex;
                }
            }
            break;
        case -2:
            while(this.loopIndex < this.keyCount) {
                if (this.keyEvents[this.loopIndex][0] == 1) {
                    this.handleSplashKey(this.keyEvents[this.loopIndex++][1]);
                } else {
                    ++this.loopIndex;
                }
            }
            break;
        case 1:
            while(this.loopIndex < this.keyCount) {
                if (this.keyEvents[this.loopIndex][0] == 1) {
                    this.handleHelpKey(this.keyEvents[this.loopIndex++][1]);
                } else {
                    ++this.loopIndex;
                }
            }
            break;
        case 2:
            while(this.loopIndex < this.keyCount) {
                if (this.keyEvents[this.loopIndex][0] == 1) {
                    this.handleScoreKey(this.keyEvents[this.loopIndex++][1]);
                } else {
                    ++this.loopIndex;
                }
            }
            break;
        case 3:
            while(this.loopIndex < this.keyCount) {
                if (this.keyEvents[this.loopIndex][0] == 1) {
                    this.handleVolumeKey(this.keyEvents[this.loopIndex++][1]);
                } else {
                    ++this.loopIndex;
                }
            }
            break;
        case 4:
            while(this.loopIndex < this.keyCount) {
                if (this.keyEvents[this.loopIndex][0] == 1) {
                    handleEndKey(this.keyEvents[this.loopIndex++][1]);
                } else {
                    ++this.loopIndex;
                }
            }
            break;
        case 6:
            while(this.loopIndex < this.keyCount) {
                if (this.keyEvents[this.loopIndex][0] == 1) {
                    this.handleCharKey(this.keyEvents[this.loopIndex++][1]);
                } else {
                    ++this.loopIndex;
                }
            }
            break;
        case 8:
            while(this.loopIndex < this.keyCount) {
                if (this.keyEvents[this.loopIndex][0] == 1) {
                    this.handleAboutKey(this.keyEvents[this.loopIndex++][1]);
                } else {
                    ++this.loopIndex;
                }
            }
            break;
        case 9:
            while(this.loopIndex < this.keyCount) {
                if (this.keyEvents[this.loopIndex][0] == 1) {
                    this.handleOptionsKey(this.keyEvents[this.loopIndex++][1]);
                } else {
                    ++this.loopIndex;
                }
            }
            break;
        default:
            break;
        }

        // The queue is emptied every frame, so keys never wait for a later screen.
        this.keyCount = 0;
    }

    /**
     * Press-any-key setup. -12 keeps the wipe idle and is the value handleSplashKey needs before
     * it starts the cover.
     */
    private void beginFade() {
        this.tick = 0;
        this.transitionTimer = -12;
    }

    /**
     * The wrap at 60000 keeps tick in range for the blink test in drawPressAnyKey.
     */
    private void advanceTimer() {
        if (this.tick > 60000) {
            this.tick = 0;
        }

        ++this.tick;
    }

    /**
     * Draws the press screen. Each frame of an active wipe draws and then counts down; when the
     * count reaches 0, 12 frames after the key, loading (state -3) is requested.
     */
    private void drawPressAnyKey(Graphics g) {
        g.drawImage(this.backgroundImage, this.centerX, this.centerY, 3);
        g.drawImage(this.titleImage, this.centerX, this.centerY, 3);

        // Blinking "Press any key to continue"
        if ((this.tick & 8) != 0) {
            // tick & 8 shows the line for 8 frames and hides it for 8: ticks 8 to 15 are shown, 16
            // to 23 hidden.
            drawStyledText(g, 0xFFFFFF,
                "\u6309\u4efb\u610f\u952e\u7ee7\u7eed",
                this.centerX, this.screenHeight - 10, 33, 0, false);
        }

        // Tile transition effect
        if (this.transitionTimer > 0) {
            this.drawOverlay(g);
            this.transitionTimer--;
            // The cover is complete here; the list screen later uncovers using the same tile
            // order.
            if (this.transitionTimer == 0) {
                state = -3;
            }
        }
    }

    private void markRedraw() {
        this.redrawPending = true;
    }

    /**
     * Starts the cover only once, because after the first key the timer is no longer below -11. A
     * key mapped to -1 does not start it.
     */
    private void handleSplashKey(int key) {
        if (this.transitionTimer < -11) {
            if (key != -1) {
                this.transitionTimer = 12;
            }
        }
    }

    private void resetLogoTimer() {
        this.timer = 0;
    }

    /**
     * Shows three logo images in turn, the first from timer 0, the second from 30 and the third
     * from 40. At timer 51, or as soon as an image fails to load, the splash (state -9) is
     * requested.
     */
    private int updateLogo() {
        if (this.timer == 0) {
            this.logoImage = imageLoader.loadImage("Logo1");
        } else if (this.timer == 30) {
            this.logoImage = imageLoader.loadImage("Logo2");
        } else if (this.timer == 40) {
            this.logoImage = imageLoader.loadImage("Logo3");
        }

        if (this.logoImage == null || this.timer > 50) {
            state = -9;
        }

        this.timer++;
        return -1;
    }

    /**
     * Centers the image. Subtraction binds tighter than >>, so a 100 px wide image sits at (240 -
     * 100) >> 1 = 70; anchor 20 is top-left.
     */
    private void drawLogo(Graphics g) {
        if (this.logoImage == null) return;

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);

        int x = this.screenWidth - this.logoImage.getWidth() >> 1;
        int y = this.screenHeight - this.logoImage.getHeight() >> 1;
        g.drawImage(this.logoImage, x, y, 20);
    }

    /**
     * Creates the random source here, so randomInt yields 0 until the splash has been entered.
     * Without the splash image, loading is requested directly.
     */
    private void initSplash() {
        random = new Random();
        textBuffer = new StringBuffer("");
        this.splashImage = imageLoader.loadImage("Logosoco");

        if (this.splashImage == null) {
            state = -3;
        }

        this.timer = 0;
    }

    private void releaseSplash() {
        this.splashImage = null;
    }

    /**
     * The splash lasts image width / 8 frames: a 160 px image moves on to the sound prompt (state
     * -8) when timer reaches 21.
     */
    private void updateSplash() {
        this.timer++;
        if (this.timer > this.splashImage.getWidth() / 8) {
            state = -8;
        }
    }

    private void drawSplash(Graphics g) {
        if (this.splashImage == null) return;

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);

        int x = this.screenWidth - this.splashImage.getWidth() >> 1;
        int y = this.screenHeight - this.splashImage.getHeight() >> 1;
        g.drawImage(this.splashImage, x, y, 20);
    }

    /**
     * Draws one cell of a horizontal strip of frameWidth-wide cells: the clip is narrowed to one
     * cell at (x, y), and the strip is shifted left by frame * frameWidth. For cell 2 of 9 px
     * cells the strip is drawn at x - 18, showing its columns 18 to 26. The caller's clip is
     * restored afterwards.
     */
    public static void drawClippedImage(Graphics g, Image image, int frame, int frameWidth, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(x, y, frameWidth, image.getHeight());
        g.drawImage(image, x - frame * frameWidth, y, 20);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Hands each word-sprite image, its cell size and its index to fontRenderer, dropping the
     * local reference after each. trimGlyphs runs once all of them are loaded.
     */
    private static void loadFonts() {
        Image[] images = new Image[GameData.wordSprites.length];
        int count = GameData.wordSprites.length;

        for(int i = 0; i < count; ++i) {
            images[i] = imageLoader.loadImage(GameData.wordSprites[i]);
            fontRenderer.loadGlyphs(images[i], GameData.cellSizes[i], i);
            images[i] = null;
        }

        fontRenderer.trimGlyphs();
    }

    /**
     * Setup for states -12 and -8. The text depends on hidden, and sound is marked off. The player
     * is muted only when no battle exists, so a battle's volume survives the resume prompt.
     */
    private void showSoundPrompt() {
        if (this.hidden) {
            textPanel.setText("\u6309\u5de6\u952e\u7ee7\u7eed");
        } else {
            textPanel.setText("\u662f\u5426\u8981\u6253\u5f00\u58f0\u97f3\uff1f");
        }

        soundOn = false;
        if (this.soundPlayer != null && this.battle == null) {
            this.soundPlayer.setVolume(0);
        }
    }

    /**
     * menuIndex 0 selects the first answer and 1 the second. The selected answer bobs and the
     * other gets align 2. While a battle is in state 58 and no resume is pending, the fighters
     * stay visible behind the prompt, and mode 0 appends 3 - lossCount. The back key reads battle
     * whenever inGame is set.
     */
    public final void drawConfirm(Graphics g) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        // The question sits at centerY - 20, the first answer 40 px below it and the second 20 px
        // below that.
        int textY = this.centerY - 20;
        int yesY = textY + 40;
        int noY = yesY + 20;
        int yesOffset = 0;
        int noOffset = 0;
        int yesAlign = 0;
        int noAlign = 0;
        // ticks / 2 % 8 steps through the eight bob offsets once every 16 frames.
        int bounceIndex = this.ticks / 2 % 8;
        byte bounce = GameData.moveOffsets[bounceIndex];
        if (this.menuIndex == 0) {
            yesOffset = bounce;
            noAlign = 2;
        } else {
            noOffset = bounce;
            yesAlign = 2;
        }

        // With a battle, the outlined text style is used; without one, plain text is drawn on
        // black.
        if (this.battle != null) {
            if (this.battle.currentState == 58 && !this.hidden) {
                this.battle.drawWinner(g);
                textPanel.setText("\u662f\u5426\u7ee7\u7eed\u6e38\u620f?");
                if (this.mode == 0) {
                    drawStyledText(g, 16777215, textPanel.text + " " + (3 - this.battle.lossCount), this.centerX, textY, 17, 0, true);
                } else {
                    drawStyledText(g, 16777215, textPanel.text, this.centerX, textY, 17, 0, true);
                }
            } else {
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                drawStyledText(g, 16777215, textPanel.text, this.centerX, textY, 17, 0, true);
            }
        } else {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            drawStyledText(g, 16777215, textPanel.text, this.centerX, textY, 17, 0, false);
        }

        // The answers are hidden on the resume prompt, which offers only the first soft key.
        if (!this.hidden) {
            drawStyledText(g, 16777215, "\u662f", this.centerX, yesY + yesOffset, 17, yesAlign, this.battle != null);
            drawStyledText(g, 16777215, "\u5426", this.centerX, noY + noOffset, 17, noAlign, this.battle != null);
        }

        this.drawSoftKey(g, "\u786e\u5b9a", 1);
        if (!this.hidden && inGame && this.battle.currentState != 58) {
            this.drawSoftKey(g, "\u8fd4\u56de", 2);
        }

    }

    /**
     * Answers the sound prompt (state -8). Keys 2, 8, 12 and 18 toggle the row between 0 and 1. A
     * confirm key starts track 0 either way, at level 2 for the first answer or level 0 for the
     * second, then requests the press-any-key screen and resets the cursor.
     */
    private void handleConfirmKey(int key) {
        switch(key) {
        case 2:
        case 8:
        case 12:
        case 18:
            ++this.menuIndex;
            if (this.menuIndex > 1) {
                this.menuIndex = 0;
                return;
            }
            break;
        case 5:
        case 7:
        case 15:
            if (this.menuIndex == 0) {
                soundOn = true;
                soundLevel = 2;
                soundPlayer.selectTrack(0);
                soundPlayer.setVolume(soundLevel);
                soundPlayer.playTrack(-1);
            }
            else {
                soundOn = false;
                soundLevel = 0;
                soundPlayer.selectTrack(0);
                soundPlayer.setVolume(soundLevel);
                soundPlayer.playTrack(-1);
            }
            state = -2;
            this.menuIndex = 0;
            break;
        default:
            break;
        }
    }

    /**
     * Only key 7 leaves the resume prompt. The saved screen is requested again, and because
     * lastState is now -12, that screen's setup reruns on the next frame.
     */
    private void handleResumeKey(int key) {
        if (this.hidden) {
            switch(key) {
            case 7:
                state = this.stateBeforeHide;
                // Outside a game, and unless a battle is being kept (battleType 3 or 4), the new
                // player restarts track 0 at the saved level, or muted at level 0.
                if (this.soundPlayer != null && !inGame && this.battleType != 3 && this.battleType != 4) {
                    if (soundLevel > 0) {
                        soundOn = true;
                        this.soundPlayer.selectTrack(0);
                        this.soundPlayer.setVolume(soundLevel);
                        this.soundPlayer.playTrack(-1);
                    } else {
                        soundOn = false;
                        this.soundPlayer.selectTrack(0);
                        this.soundPlayer.setVolume(0);
                        this.soundPlayer.playTrack(-1);
                    }
                }

                // In a game only the volume is restored; no track is selected here.
                if (inGame) {
                    if (soundLevel > 0) {
                        soundOn = true;
                    }

                    this.soundPlayer.setVolume(soundLevel);
                }

                this.hidden = false;
                break;
            default:
                break;
            }
        }
    }

    /**
     * Setup of loading (state -3). It clears the in-game flag and, unless battleType is 3 or 4,
     * drops the battle and mutes the music. loadTotal counts the page, character and fixed steps
     * of updateLoading.
     */
    private void resetGame() {
        this.loadCount = 0;
        this.tick = 0;
        this.frameDelay = 70;
        inGame = false;
        if (this.battle != null && this.battleType != 3 && this.battleType != 4) {
            this.battle.release();
            this.battle = null;
        }

        if (this.battleType != 3 && this.battleType != 4) {
            this.soundPlayer.setVolume(0);
        }

        // For example, 8 characters and 14 pages give 26: tick 0 allocates, 1 to 14 load pages, 15
        // to 22 load characters, 23 to 26 check the UI images, and 27 routes on.
        this.loadTotal = GameData.animalNames.length + GameData.titleImages.length + 4;
        // Asks the VM to collect once the battle is dropped and before the images load.
        System.gc();
    }

    /**
     * Performs one loading step per frame, chosen by tick. Every load skips entries still held, so
     * anything kept from before is not loaded again.
     */
    private void updateLoading() {
        int charStart = 1 + GameData.titleImages.length;
        if (this.tick == 0) {
            // The arrays are allocated only when both are missing, so images kept from before stay
            // in place.
            if (this.menuSprites == null && this.charImages == null) {
                this.charImages = new Image[GameData.animalNames.length];
                this.menuSprites = new Animation[GameData.animalNames.length];
            }
        } else if (this.tick < 1 + GameData.titleImages.length) {
            // Tick t loads page t - 1, so pages load at ticks 1 to T, where T is the page count.
            this.loadPageImage(this.tick - 1);
        } else if (this.tick - charStart >= 0 && this.tick - charStart < this.charImages.length) {
            this.loadCharImage(this.tick - charStart);
            if (this.battleType != 3 && this.battleType != 4) {
                this.redrawPending = true;
            }
        } else if (this.tick <= this.loadTotal) {
            // Reloads the UI images only if releaseImages dropped them.
            if (this.iconImages == null) {
                this.iconImages = new Image[GameData.uiImages.length];
                int count = GameData.uiImages.length;

                for(int i = 0; i < count; ++i) {
                    this.iconImages[i] = imageLoader.loadImage(GameData.uiImages[i]);
                }

                if (this.avatarSprite == null) {
                    this.avatarSprite = new Animation(this.iconImages[1], 29);
                }
            }
        } else if (this.tick > this.loadTotal) {
            // The first tick past loadTotal routes by battleType: 0 to the main list, 1 to the
            // mode list, 2 to character select, 3 to the opponent preview, 4 to the next stage's
            // preview.
            if (this.battleType == 0) {
                this.menuGroup = 0;
                state = -4;
            } else if (this.battleType == 1) {
                this.menuGroup = 3;
                state = -4;
            } else if (this.battleType == 2) {
                this.menuIndex = 0;
                state = 6;
            } else if (this.battleType == 3) {
                this.menuIndex = 0;
                state = 7;
            } else if (this.battleType == 4) {
                state = 7;
                this.menuIndex = 0;
                // Moves to the next stage, 0 to 1 or 1 to 2. At stage 2 it stays and requests the
                // mode list instead of the preview, while the new order below is still built and
                // saved.
                if (this.stage == 0) {
                    this.stage = 1;
                } else if (this.stage == 1) {
                    this.stage = 2;
                } else if (this.stage == 2) {
                    this.stage = 2;
                    this.menuGroup = 3;
                    state = -4;
                }

                // The placeholder order starts with playerChar, so the loop runs at least once.
                // The four candidates of each stage start with four different characters, so only
                // one candidate can be rejected, and the loop ends as soon as another is rolled.
                int order = 0;
                this.opponentOrder = new byte[GameData.frameOffsets[this.stage].length - 1];
                this.opponentOrder[0] = this.playerChar;

                // Pick a random opponent order that does not start with the player's character
                while(this.playerChar == this.opponentOrder[0]) {
                    if ((order = randomInt(4)) == 0) {
                        if (this.stage == 0) {
                            this.opponentOrder = new byte[]{1, 3, 0, 4, 2};
                        } else if (this.stage == 1) {
                            this.opponentOrder = new byte[]{2, 0, 5, 4, 1, 3};
                        } else if (this.stage == 2) {
                            this.opponentOrder = new byte[]{3, 2, 0, 6, 4, 5, 1};
                        }
                    } else if (order == 1) {
                        if (this.stage == 0) {
                            this.opponentOrder = new byte[]{0, 3, 2, 1, 4};
                        } else if (this.stage == 1) {
                            this.opponentOrder = new byte[]{4, 3, 1, 0, 5, 2};
                        } else if (this.stage == 2) {
                            this.opponentOrder = new byte[]{5, 3, 1, 4, 0, 2, 6};
                        }
                    } else if (order == 2) {
                        if (this.stage == 0) {
                            this.opponentOrder = new byte[]{2, 4, 1, 3, 0};
                        } else if (this.stage == 1) {
                            this.opponentOrder = new byte[]{3, 4, 0, 5, 2, 1};
                        } else if (this.stage == 2) {
                            this.opponentOrder = new byte[]{1, 4, 5, 3, 0, 6, 2};
                        }
                    } else if (order == 3) {
                        if (this.stage == 0) {
                            this.opponentOrder = new byte[]{4, 3, 0, 1, 2};
                        } else if (this.stage == 1) {
                            this.opponentOrder = new byte[]{1, 0, 4, 3, 2, 5};
                        } else if (this.stage == 2) {
                            this.opponentOrder = new byte[]{0, 2, 6, 4, 5, 1, 3};
                        }
                    }
                }

                // The walk and the run restart at position 0, and the new order is saved at once.
                this.previewIndex = 0;
                this.opponentIndex = 0;
                this.saveGame();
            }
        }

        ++this.tick;
    }

    /**
     * Reveals the 152 px bar image from left to right, centered at x 44 on the 240 px screen. At
     * tick 13 of a loadTotal of 26 the clip is 76 px wide.
     */
    private void drawLoading(Graphics g) {
        int textY = this.centerY - 19;

        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(16776885);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);

        // "Loading..." in red
        drawStyledText(g, 0xFF0000, "\u6b63\u5728\u52a0\u8f7d...", this.centerX, textY, 33, 0, false);

        // Progress bar
        int barX = (this.screenWidth - 152) / 2;
        int barY = textY + 20;

        // The clip stays narrowed after this call; paint resets it on the next frame.
        g.setClip(barX, barY, this.tick * 152 / this.loadTotal, 50);
        g.drawImage(sharedImages[2], barX, barY, 20);
    }

    /**
     * Drops the menu and select images when a battle starts (from startGame, unless battleType is
     * 3 or 4), leaving the loading steps to rebuild them. Sprites are released before their
     * references are cleared.
     */
    private void releaseImages() {
        this.fontImage = null;
        this.charRanges = null;
        int i;
        if (this.iconImages != null) {
            for(i = 0; i < this.iconImages.length; ++i) {
                this.iconImages[i] = null;
            }

            this.iconImages = null;
        }

        if (this.charImages != null) {
            for(i = 0; i < this.charImages.length; ++i) {
                this.charImages[i] = null;
            }

            this.charImages = null;
        }

        if (this.pageImages != null) {
            for(i = 0; i < this.pageImages.length; ++i) {
                this.pageImages[i] = null;
            }

            this.pageImages = null;
        }

        if (this.menuSprites != null) {
            for(i = 0; i < this.menuSprites.length; ++i) {
                if (this.menuSprites[i] != null) {
                    this.menuSprites[i].release();
                }

                this.menuSprites[i] = null;
            }

            this.menuSprites = null;
        }

        this.avatarSprite = null;
        this.extraImage = null;
        if (this.badgeSprite != null) {
            this.badgeSprite.release();
        }

        this.badgeSprite = null;
    }

    /**
     * Allocates the page array on first use and loads entry index only if it is missing. On the
     * last index, the last three entries (11 to 13) are dropped and loaded again whenever
     * difficulty is 0 or more.
     */
    private void loadPageImage(int index) {
        int count = GameData.titleImages.length;
        if (this.pageImages == null) {
            this.pageImages = new Image[count];
        }

        // Pages already loaded are kept, so only missing ones cost a load.
        if (index > -1 && index < count && this.pageImages[index] == null) {
            this.pageImages[index] = imageLoader.loadImage(GameData.titleImages[index]);
        }

        if (index == GameData.titleImages.length - 1) {
            if (this.difficulty == 0) {
                this.pageImages[11] = null;
                this.pageImages[11] = imageLoader.loadImage(GameData.titleImages[11]);
                this.pageImages[12] = null;
                this.pageImages[13] = null;
                this.pageImages[12] = imageLoader.loadImage(GameData.titleImages[12]);
                this.pageImages[13] = imageLoader.loadImage(GameData.titleImages[13]);
            } else if (this.difficulty == 1) {
                this.pageImages[11] = null;
                this.pageImages[11] = imageLoader.loadImage(GameData.titleImages[11]);
                this.pageImages[12] = null;
                this.pageImages[12] = imageLoader.loadImage(GameData.titleImages[12]);
                this.pageImages[13] = null;
                this.pageImages[13] = imageLoader.loadImage(GameData.titleImages[13]);
            } else if (this.difficulty >= 2) {
                this.pageImages[11] = null;
                this.pageImages[11] = imageLoader.loadImage(GameData.titleImages[11]);
                this.pageImages[12] = null;
                this.pageImages[12] = imageLoader.loadImage(GameData.titleImages[12]);
                this.pageImages[13] = null;
                this.pageImages[13] = imageLoader.loadImage(GameData.titleImages[13]);
            }
        }

    }

    /**
     * The image and its sprite are created together, and only when the image is missing, so a kept
     * character keeps its sprite and its frame.
     */
    private void loadCharImage(int index) {
        if (this.charImages[index] == null) {
            this.charImages[index] = imageLoader.loadImage(GameData.animalNames[index]);
            this.menuSprites[index] = null;
            this.menuSprites[index] = new Animation(this.charImages[index], GameData.spriteWidths[index]);
        }

    }

    /**
     * Opens the store named Boxing. The saved game is read only when record 1 exists; otherwise
     * the constructor defaults stand.
     */
    private void loadRecords() {
        saveStore = new SaveStore("Boxing");
        if (saveStore.loadRecord(1) != null) {
            this.loadGame();
        }

    }

    /**
     * Writes four records: 1 holds a 60-byte state block, 2 and 3 hold the score names and scores
     * as comma-terminated text, and 4 holds the player name. Bytes not written stay 0.
     */
    public final void saveGame() {
        byte[] data = new byte[60];
        data[0] = soundLevel;
        data[3] = this.difficulty;
        data[40] = this.playerChar;
        data[41] = this.opponentIndex;
        data[42] = this.stage;
        data[43] = this.unlockLevel;
        data[44] = this.difficulty;
        // The order goes to bytes 46 onward with its length at 45, so a seven-entry order fills 46
        // to 52. Without an order, length 0 stays, which loadGame reads as no run.
        if (this.opponentOrder != null) {
            data[45] = (byte)this.opponentOrder.length;
            byte length = (byte)this.opponentOrder.length;

            for(byte pos = 46; pos <= length + 45; ++pos) {
                data[pos] = this.opponentOrder[pos - 46];
            }
        }

        data[56] = this.newRankIndex;
        data[57] = this.oldRankIndex;
        saveStore.saveRecord(1, data);
        this.rankNameData = "";
        this.rankScoreData = "";

        // Builds, for example, "AAA,???,...," and "500,0,...,", with each row followed by the
        // comma that loadGame splits on.
        for(byte rank = 0; rank < 8; ++rank) {
            this.rankNameData = this.rankNameData + this.rankNames[rank];
            this.rankScoreData = this.rankScoreData + Integer.toString(this.rankScores[rank]);
            this.rankNameData = this.rankNameData + ",";
            this.rankScoreData = this.rankScoreData + ",";
        }

        // getBytes uses the platform's default encoding.
        saveStore.saveRecord(2, (new String(this.rankNameData)).getBytes());
        saveStore.saveRecord(3, (new String(this.rankScoreData)).getBytes());
        saveStore.saveRecord(4, (new String(this.playerName)).getBytes());
    }

    /**
     * Restores the 60-byte block in the layout saveGame writes, then the score text and the name,
     * then rebuilds the table.
     */
    private void loadGame() {
        byte[] data;
        if ((data = saveStore.loadRecord(1)) != null) {
            soundLevel = data[0];
            this.difficulty = data[3];
            this.playerChar = data[40];
            this.opponentIndex = data[41];
            this.stage = data[42];
            this.unlockLevel = data[43];
            this.difficulty = data[44];
            // Length 0 leaves opponentOrder untouched, which is null when nothing was saved. The
            // options and start menus treat null as no run to continue.
            if (data[45] > 0) {
                this.opponentOrder = new byte[data[45]];
                byte length = data[45];

                for(byte pos = 46; pos <= 45 + length; ++pos) {
                    this.opponentOrder[pos - 46] = data[pos];
                }
            }

            this.newRankIndex = data[56];
            this.oldRankIndex = data[57];
        }

        // A missing record leaves the text already in the field.
        if (saveStore.loadString(2) != null) {
            this.rankNameData = saveStore.loadString(2);
        }

        if (saveStore.loadString(3) != null) {
            this.rankScoreData = saveStore.loadString(3);
        }

        if (saveStore.loadString(4) != null) {
            this.playerName = saveStore.loadString(4);
        }

        // The table is reset to defaults first, so missing text leaves "???" and 0 in every row.
        this.rankNames = null;
        this.rankScores = null;
        this.rankScores = new int[8];
        this.rankNames = new String[]{"???", "???", "???", "???", "???", "???", "???", "???"};
        // Rows are split at the first comma, so each of the eight rows must end with one and names
        // must not contain one. Both strings are consumed as they are read.
        if (this.rankNameData.length() > 0 && this.rankScoreData.length() > 0) {
            for(byte rank = 0; rank < 8; ++rank) {
                int nameEnd = this.rankNameData.indexOf(",");
                this.rankNames[rank] = this.rankNameData.substring(0, nameEnd);
                this.rankNameData = this.rankNameData.substring(nameEnd + 1);
                int scoreEnd = this.rankScoreData.indexOf(",");
                this.rankScores[rank] = Integer.parseInt(this.rankScoreData.substring(0, scoreEnd));
                this.rankScoreData = this.rankScoreData.substring(scoreEnd + 1);
            }
        }

    }

    /**
     * Clears run progress and unlocks when a reset prompt (exitReason 2) is confirmed. Nothing is
     * saved here.
     */
    private void resetSettings() {
        this.stage = 0;
        this.unlockLevel = 0;
        this.opponentIndex = 0;
        this.playerChar = 0;
    }

    /**
     * Setup of the list screen (state -4): banner copies at 0 and 233, cursor at row 0, bob
     * restarted. menuGroup is left as the caller set it.
     */
    private void initMenuState() {
        this.tick = 0;
        this.slideOffset = 0;
        this.scrollX = 0;
        this.scrollX2 = 233;
        this.exitReason = 0;
        this.ticks = 0;
        this.menuIndex = 0;
    }

    /**
     * On the menu's second frame outside a game, a pending redraw applies soundLevel and drops the
     * press-screen art and the three tempImages entries.
     */
    private void updateStartScreen() {
        this.tick++;
        if (this.tick > 60000) this.tick = 0;
        if (this.tick == 2 && !inGame && this.redrawPending) {
            this.soundPlayer.setVolume(soundLevel);
            this.redrawPending = false;
            this.titleImage = null;
            this.backgroundImage = null;
            if (this.tempImages != null) {
                for(int i = 0; i < 3; ++i) {
                    this.tempImages[i] = null;
                }
            }
        }
    }

    private void drawBackground(Graphics g) {
        g.drawImage(this.menuBackground, this.centerX, this.centerY, 3);
    }

    /**
     * Draws the menu background, then iconImages[3] centered, then iconImages[0] at the bottom
     * center, but only for the main list. Missing UI images are skipped.
     */
    private void drawStageBackground(Graphics g) {
        int bottom = this.screenHeight - 1;
        this.drawBackground(g);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.iconImages[3] != null) {
            g.drawImage(this.iconImages[3], this.centerX, this.centerY, 3);
        }

        if (this.iconImages[0] != null && this.menuGroup == 0) {
            g.drawImage(this.iconImages[0], this.centerX, bottom, 33);
        }
    }

    /**
     * Draws the list screens: a backdrop (the battle stage in a game, menu art otherwise), the
     * scrolling banner outside a game, the rows of the current group, the soft keys, and the
     * uncover wipe that follows loading.
     */
    private void drawMenuScreen(Graphics g) {
        String[] items = GameStrings.mainMenuItems;
        if (inGame) {
            if (this.battle != null) {
                this.battle.drawStage(g);
            }
        } else {
            this.drawStageBackground(g);
        }

        if (!inGame) {
            // Two copies of the banner scroll left in a loop
            g.drawImage(this.iconImages[1], this.scrollX -= 3, 20, 20);
            g.drawImage(this.iconImages[1], this.scrollX2 -= 3, 20, 20);
            // Both copies move 3 px per paint. After 78 frames scrollX is -234, so it jumps to 233
            // and scrollX2, then at -1, snaps to 0; the other branch mirrors this.
            if (this.scrollX <= -233) {
                this.scrollX = 233;
                this.scrollX2 = 0;
            } else if (this.scrollX2 <= -233) {
                this.scrollX = 0;
                this.scrollX2 = 233;
            }
        }

        switch(this.menuGroup) {
        case 0:
            if (inGame) {
                items = GameData.chineseMenuLabels;
            } else {
                items = GameStrings.mainMenuItems;
            }
            break;
        case 1:
            items = GameStrings.settingItems;
            break;
        case 3:
            items = GameStrings.modeNames;
            break;
        case 4:
            items = GameStrings.weightNames;
            break;
        case 5:
            items = GameStrings.startOptions;
            break;
        default:
            break;
        }

        // Rows start at a third of the height (106) and are 24 px apart; only the selected row
        // bobs.
        int top = this.screenHeight / 3;
        int count = items.length;

        for(int i = 0; i < count; ++i) {
            if (i == this.menuIndex) {
                int bounceIndex = this.ticks / 2 % 8;
                byte bounce = GameData.moveOffsets[bounceIndex];
                drawText(g, 16777215, items[i], this.centerX, top + i * 24 + bounce, 17, 0);
            } else {
                drawText(g, 16777215, items[i], this.centerX, top + i * 24, 17, 0);
            }
        }

        this.drawSoftKey(g, "\u786e\u5b9a", 1);
        // The second soft key shows in a game or below the main list, the cases where back has an
        // effect.
        if (inGame || this.menuGroup != 0) {
            this.drawSoftKey(g, "\u8fd4\u56de", 2);
        }

        // Runs the uncover that follows loading. 0 blacks the screen and becomes -11, then -11 up
        // to -1 uncover groups 10 down to 0, and reaching 0 parks the timer at -22, where
        // handleMenuKey accepts keys.
        if (this.transitionTimer >= -11) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.drawOverlay(g);
            if (this.transitionTimer > 0) {
                --this.transitionTimer;
            } else if (this.transitionTimer == 0) {
                this.transitionTimer = -11;
            } else {
                ++this.transitionTimer;
                if (this.transitionTimer == 0) {
                    this.transitionTimer = -22;
                }
            }
        }

    }

    /**
     * Resets the clip, then draws in the outlined style, returning the width fontRenderer reports.
     * x and y are the point given by anchor.
     */
    public final int drawText(Graphics g, int color, String text, int x, int y, int anchor, int align) {
        int width = 0;
        int index = 0;
        if (inGame) {
            int count = GameData.menuKeys.length;

            for(index = 0; index < count && GameData.menuKeys[index].compareTo(text) != 0; ++index) {
            }
        } else {
            int count = GameData.menuLabels.length;

            for(index = 0; index < count && GameData.menuLabels[index].compareTo(text) != 0; ++index) {
            }
        }

        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        width = drawStyledText(g, color, text, x, y, anchor, align, true);
        return width;
    }

    /**
     * Drives the stamp slide on the select screen (state 6). A slide started by confirm grows 3 px
     * a frame, and once it passes half of iconImages[4]'s width (37 for a 74 px strip, reached 13
     * frames after starting at 1) the pick is recorded.
     */
    private void updateSelectAnim() {
        ++this.tick;
        if (this.slideOffset > 0) {
            this.slideOffset += 3;
        }

        if (this.slideOffset > this.iconImages[4].getWidth() / 2) {
            this.slideOffset = 0;
            this.pickedChars[this.pickIndex] = this.menuIndex;
            // Mode 0 takes the pick as the player's and moves to the opponent preview. Mode 2
            // moves on to the second pick and accepts it only if it differs from the first; then
            // opponents are drawn and the battle starts.
            switch(this.mode) {
            case 0:
                this.playerChar = this.menuIndex;
                state = 7;
                return;
            case 2:
                if (this.pickIndex == 0) {
                    ++this.pickIndex;
                    return;
                }
                if (this.menuIndex != this.pickedChars[0]) {
                    ++this.pickIndex;
                    if (this.pickIndex >= this.pickedChars.length) {
                        pickOpponents();
                        state = -5;
                        this.slideOffset = this.iconImages[4].getWidth() / 2 + 2;
                    }
                }
                break;
            default:
                break;
            }
        }

    }

    /**
     * Paints state 6 (own pick) and state 7 (opponent preview): an animated sprite of the chosen
     * character, stamps for taken or beaten characters, and a framed panel with avatar, name,
     * badge and wrapped text.
     */
    private void drawCharSelect(Graphics g) {
        g.drawImage(this.menuBackground, 0, 0, 20);
        if (lastState == 6) {
            // The two cursor frames at the left and right edges jitter by 5 px every other frame.
            cursorSprite.drawFrame(3, g, 10 + this.tick / 2 % 2 * 5, this.centerY, 20);
            cursorSprite.drawFrame(2, g, this.screenWidth - 10 - this.tick / 2 % 2 * 5, this.centerY, 24);
        }

        if (lastState == 6) {
            drawStyledText(g, 0, "\u9009\u62e9\u89d2\u8272", this.centerX, 10, 17, 0, false);

            if (this.mode == 0) {
                drawStyledText(g, 0, this.playerName, this.centerX, this.screenHeight - 100 - 75 - 60, 17, 0, false);
            }
        } else {
            drawStyledText(g, 0, "\u5bf9\u624b\u9009\u62e9", this.centerX, 10, 17, 0, false);
        }

        // Mode 0 preview choice. Once opponentIndex has reached the last index, the final character
        // frameOffsets[stage].length - 1 is shown. After the walk, the current opponent
        // opponentOrder[opponentIndex] is shown. During the walk, opponentOrder[previewIndex] is shown.
        int charIndex = this.menuIndex;
        // Mode 2 and the select screen show the character under the cursor.
        switch(this.mode) {
        case 0:
            if (lastState == 6) {
                charIndex = this.menuIndex;
            } else if (this.opponentIndex >= GameData.frameOffsets[this.stage].length - 1) {
                charIndex = GameData.frameOffsets[this.stage].length - 1;
            } else if (this.previewIndex > GameData.frameOffsets[this.stage].length - 2) {
                charIndex = this.opponentOrder[this.opponentIndex];
            } else {
                charIndex = this.opponentOrder[this.previewIndex];
            }
            break;
        case 2:
            charIndex = this.menuIndex;
            break;
        default:
            break;
        }

        // The sprite advances every third frame; a missing sprite draws nothing.
        if (charIndex > -1 && charIndex < this.menuSprites.length && this.menuSprites[charIndex] != null) {
            if (this.tick % 3 == 0) {
                this.menuSprites[charIndex].nextFrame();
            }

            this.menuSprites[charIndex].draw(g, this.centerX, this.screenHeight - 100 - 50, 33);
        }

        if (this.mode == 2) {
            if (this.pickIndex < 1) {
                drawStyledText(g, 0, "\u73A9\u5BB6 1", this.centerX, 70, 17, 0, false);
            } else {
                drawStyledText(g, 0, "\u73A9\u5BB6 2", this.centerX, 70, 17, 0, false);
            }
        }

        // In mode 2, the first player's character shows stamp cell 0 while the second player
        // browses.
        if (charIndex == this.pickedChars[0] && this.pickIndex > 0 && this.mode == 2) {
            drawClippedImage(g, this.iconImages[4], 0, 37, this.centerX - 18, this.screenHeight - 100 - 38 - 50);
        }

        if (lastState != 6 && this.mode == 0) {
            int defeated = 0;
            // Stamp cell 1 marks entries the preview walk passes that come before opponentIndex, i.e.
            // opponents already beaten.
            if (this.previewIndex < this.opponentIndex && this.opponentIndex < GameData.frameOffsets[this.stage].length - 1) {
                defeated = 1;
            }

            if (defeated != 0) {
                drawClippedImage(g, this.iconImages[4], 1, 37, this.centerX - 18, this.screenHeight - 100 - 38 - 50);
            }
        }

        if (this.slideOffset > 0) {
            // The slide reveals stamp cell 0 from the left, capped at its 37 px width; anchor 0 is
            // treated as top-left.
            int clipWidth = this.slideOffset > 37 ? 37 : this.slideOffset;
            g.setClip(this.centerX - 18, this.screenHeight - 100 - 38 - 50, clipWidth, 38);
            g.drawImage(this.iconImages[4], this.centerX - 18, this.screenHeight - 100 - 38 - 50, 0);
        }

        // The panel top is 120 px above the bottom, the avatar box is at x 4, and text starts at x
        // 47.
        int panelY = this.screenHeight - 120;
        this.drawFrame(g, 18, panelY, this.screenWidth - 22, 90);
        int avatarY = panelY + 15;
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.drawImage(this.iconImages[2], 4, avatarY, 0);
        this.avatarSprite.drawFrame(charIndex, g, 9, avatarY + 5, 0);
        int textWidth = this.screenWidth - 51;
        // The name's width plus 10 places the badge just after it.
        int nameWidth = drawStyledText(g, 16777215, GameStrings.characterNames[charIndex], 47, panelY + 4, 0, 0, false) + 10;
        if (this.badgeSprite != null) {
            this.badgeSprite.drawFrame(charIndex, g, 47 + nameWidth, panelY + 4 - 2, 0);
        }

        // The panel is laid out again on every paint, always from its first page.
        this.scrollIndex = 0;
        textPanel.setSize(47 + textWidth - 70, panelY + 4 + 62 + 20);
        // The select screen shows the character's description, and the preview shows that
        // character's stats for the stage.
        if (lastState == 6) {
            textPanel.setText(GameStrings.characterDescriptions[charIndex]);
        } else {
            textPanel.setText(GameData.statText[this.stage][charIndex]);
        }

        textPanel.refresh();
        textPanel.drawLeft(g, 47, panelY + 24, 16777215, 0);
        if (lastState == 6) {
            this.drawSoftKey(g, "\u786e\u5b9a", 1);
            this.drawSoftKey(g, "\u8fd4\u56de", 2);
        }

    }

    /**
     * Keys for the select screen, ignored while a stamp slides. Back returns to the mode list,
     * left and right wrap over characters 0 to 7 (0 to 6 in mode 2 below difficulty 2), and
     * confirm starts the slide.
     */
    private void handleCharKey(int key) {
        if (this.slideOffset <= 0) {
            switch(key) {
            case 3:
                switch(this.mode) {
                case 0:
                    this.menuGroup = 3;
                    this.menuIndex = 0;
                    break;
                case 1:
                case 2:
                case 3:
                    this.menuGroup = 3;
                    this.menuIndex = 2;
                    break;
                default:
                    break;
                }

                state = -4;
                return;
            case 4:
            case 14:
                // Left wraps to the last selectable character.
                --this.menuIndex;
                if (this.menuIndex < 0) {
                    switch(this.mode) {
                    case 0:
                        this.menuIndex = 7;
                        return;
                    case 2:
                        if (this.difficulty < 2) {
                            this.menuIndex = 6;
                            return;
                        }
                        this.menuIndex = 7;
                        break;
                    default:
                        break;
                    }
                    return;
                }
                break;
            case 5:
            case 7:
            case 15:
                if (this.mode == 0) {
                    // Characters 5..7 need to be unlocked first
                    if (this.menuIndex == 5) {
                        if (this.unlockLevel < 1) {
                            return;
                        }
                    } else if (this.menuIndex == 6) {
                        if (this.unlockLevel < 2) {
                            return;
                        }
                    } else if (this.menuIndex == 7 && this.unlockLevel < 3) {
                        return;
                    }

                    // A mode 0 confirm starts a new run at stage 0 with the picked character and a
                    // fresh opponent order, using the same four candidate orders per stage as
                    // updateLoading.
                    this.stage = 0;
                    this.previewIndex = 0;
                    this.opponentIndex = 0;
                    this.pickedChars[0] = this.menuIndex;
                    this.playerChar = this.pickedChars[0];
                    int order = 0;
                    this.opponentOrder = new byte[GameData.frameOffsets[this.stage].length - 1];
                    this.opponentOrder[0] = this.playerChar;

                    // Pick a random opponent order that does not start with the player's character
                    while(this.playerChar == this.opponentOrder[0]) {
                        if ((order = randomInt(4)) == 0) {
                            if (this.stage == 0) {
                                this.opponentOrder = new byte[]{1, 3, 0, 4, 2};
                            } else if (this.stage == 1) {
                                this.opponentOrder = new byte[]{2, 0, 5, 4, 1, 3};
                            } else if (this.stage == 2) {
                                this.opponentOrder = new byte[]{3, 2, 0, 6, 4, 5, 1};
                            }
                        } else if (order == 1) {
                            if (this.stage == 0) {
                                this.opponentOrder = new byte[]{0, 3, 2, 1, 4};
                            } else if (this.stage == 1) {
                                this.opponentOrder = new byte[]{4, 3, 1, 0, 5, 2};
                            } else if (this.stage == 2) {
                                this.opponentOrder = new byte[]{5, 3, 1, 4, 0, 2, 6};
                            }
                        } else if (order == 2) {
                            if (this.stage == 0) {
                                this.opponentOrder = new byte[]{2, 4, 1, 3, 0};
                            } else if (this.stage == 1) {
                                this.opponentOrder = new byte[]{3, 4, 0, 5, 2, 1};
                            } else if (this.stage == 2) {
                                this.opponentOrder = new byte[]{1, 4, 5, 3, 0, 6, 2};
                            }
                        } else if (order == 3) {
                            if (this.stage == 0) {
                                this.opponentOrder = new byte[]{4, 3, 0, 1, 2};
                            } else if (this.stage == 1) {
                                this.opponentOrder = new byte[]{1, 0, 4, 3, 2, 5};
                            } else if (this.stage == 2) {
                                this.opponentOrder = new byte[]{0, 2, 6, 4, 5, 1, 3};
                            }
                        }
                    }
                }

                this.slideOffset = 1;
                return;
            case 6:
            case 16:
                ++this.menuIndex;
                switch(this.mode) {
                case 0:
                    if (this.menuIndex > 7) {
                        this.menuIndex = 0;
                    }
                    return;
                case 2:
                    if (this.difficulty < 2) {
                        if (this.menuIndex > 6) {
                            this.menuIndex = 0;
                        }
                        return;
                    }
                    if (this.menuIndex > 7) {
                        this.menuIndex = 0;
                    }
                    return;
                default:
                    return;
                }
            default:
                break;
            }
        }
    }

    /**
     * Setup for states 6 and 7; it needs the charImages and menuSprites arrays made by loading.
     * Characters 5 to 7 are reloaded: plain in mode 2; in mode 0, outside battleTypes 3 and 4,
     * character 5 + k is plain once unlockLevel exceeds k and uses palette 1 otherwise.
     */
    private void loadSelectImages() {
        if (this.mode == 2) {
            this.slideOffset = 0;
            this.pickIndex = 0;
            this.charImages[5] = null;
            this.charImages[5] = imageLoader.loadImage(GameData.animalNames[5]);
            this.charImages[6] = null;
            this.charImages[6] = imageLoader.loadImage(GameData.animalNames[6]);
            this.charImages[7] = null;
            this.charImages[7] = imageLoader.loadImage(GameData.animalNames[7]);
            this.menuSprites[5] = null;
            this.menuSprites[5] = new Animation(this.charImages[5], GameData.spriteWidths[5]);
            this.menuSprites[6] = null;
            this.menuSprites[6] = new Animation(this.charImages[6], GameData.spriteWidths[6]);
            this.menuSprites[7] = null;
            this.menuSprites[7] = new Animation(this.charImages[7], GameData.spriteWidths[7]);
        } else if (this.mode == 0 && this.battleType != 3 && this.battleType != 4) {
            // Locked characters are loaded with the alternate palette
            if (this.unlockLevel == 0) {
                this.charImages[5] = null;
                this.charImages[5] = imageLoader.loadImageWithPalette(GameData.animalNames[5], 1);
                this.charImages[6] = null;
                this.charImages[6] = imageLoader.loadImageWithPalette(GameData.animalNames[6], 1);
                this.charImages[7] = null;
                this.charImages[7] = imageLoader.loadImageWithPalette(GameData.animalNames[7], 1);
                this.menuSprites[5] = null;
                this.menuSprites[5] = new Animation(this.charImages[5], GameData.spriteWidths[5]);
                this.menuSprites[6] = null;
                this.menuSprites[6] = new Animation(this.charImages[6], GameData.spriteWidths[6]);
                this.menuSprites[7] = null;
                this.menuSprites[7] = new Animation(this.charImages[7], GameData.spriteWidths[7]);
            } else if (this.unlockLevel == 1) {
                this.charImages[5] = null;
                this.charImages[5] = imageLoader.loadImage(GameData.animalNames[5]);
                this.charImages[6] = null;
                this.charImages[6] = imageLoader.loadImageWithPalette(GameData.animalNames[6], 1);
                this.charImages[7] = null;
                this.charImages[7] = imageLoader.loadImageWithPalette(GameData.animalNames[7], 1);
                this.menuSprites[5] = null;
                this.menuSprites[5] = new Animation(this.charImages[5], GameData.spriteWidths[5]);
                this.menuSprites[6] = null;
                this.menuSprites[6] = new Animation(this.charImages[6], GameData.spriteWidths[6]);
                this.menuSprites[7] = null;
                this.menuSprites[7] = new Animation(this.charImages[7], GameData.spriteWidths[7]);
            } else if (this.unlockLevel == 2) {
                this.charImages[5] = null;
                this.charImages[5] = imageLoader.loadImage(GameData.animalNames[5]);
                this.charImages[6] = null;
                this.charImages[6] = imageLoader.loadImage(GameData.animalNames[6]);
                this.charImages[7] = null;
                this.charImages[7] = imageLoader.loadImageWithPalette(GameData.animalNames[7], 1);
                this.menuSprites[5] = null;
                this.menuSprites[5] = new Animation(this.charImages[5], GameData.spriteWidths[5]);
                this.menuSprites[6] = null;
                this.menuSprites[6] = new Animation(this.charImages[6], GameData.spriteWidths[6]);
                this.menuSprites[7] = null;
                this.menuSprites[7] = new Animation(this.charImages[7], GameData.spriteWidths[7]);
            } else if (this.unlockLevel == 3) {
                this.charImages[5] = null;
                this.charImages[5] = imageLoader.loadImage(GameData.animalNames[5]);
                this.charImages[6] = null;
                this.charImages[6] = imageLoader.loadImage(GameData.animalNames[6]);
                this.charImages[7] = null;
                this.charImages[7] = imageLoader.loadImage(GameData.animalNames[7]);
                this.menuSprites[5] = null;
                this.menuSprites[5] = new Animation(this.charImages[5], GameData.spriteWidths[5]);
                this.menuSprites[6] = null;
                this.menuSprites[6] = new Animation(this.charImages[6], GameData.spriteWidths[6]);
                this.menuSprites[7] = null;
                this.menuSprites[7] = new Animation(this.charImages[7], GameData.spriteWidths[7]);
            }
        }

        // The badge strip loads once and stays until releaseImages.
        if (this.extraImage == null) {
            this.extraImage = imageLoader.loadImage(GameData.sharedImageNames[1]);
            if (this.badgeSprite == null) {
                this.badgeSprite = new Animation(this.extraImage, 13);
            }
        }
    }

    private void resetSelect() {
        this.tick = 0;
        this.slideOffset = 0;
        this.previewIndex = 0;
        this.menuIndex = 0;
    }

    /**
     * Opponent preview timing. Each entry shows for 11 frames while previewIndex walks the order.
     * Once it passes index len - 2 (len being frameOffsets[stage].length), the stamp slides in 3
     * px a frame. The battle starts against opponentOrder[opponentIndex] at 37 or more. If opponentIndex
     * has already reached len - 1, the walk is skipped and the opponent is
     * frameOffsets[stage][opponentIndex].
     */
    private void updateMoveTimer() {
        ++this.tick;
        if (this.tick > 10) {
            // With stage 0 and an order of 5 entries (len 6), entries 0 to 4 show in turn, then
            // the stamp grows from 1 to 37 in 12 more frames.
            if (this.previewIndex > GameData.frameOffsets[this.stage].length - 2) {
                if (this.slideOffset < 1) {
                    this.slideOffset = 1;
                    return;
                }

                this.slideOffset += 3;
                if (this.slideOffset >= 37) {
                    state = -5;
                    this.opponents[0] = this.opponentOrder[this.opponentIndex];
                    return;
                }
            } else if (this.opponentIndex >= GameData.frameOffsets[this.stage].length - 1) {
                this.slideOffset += 3;
                if (this.slideOffset >= 37) {
                    this.opponents[0] = GameData.frameOffsets[this.stage][this.opponentIndex];
                    state = -5;
                    return;
                }
            } else {
                ++this.previewIndex;
                this.tick = 0;
            }
        }

    }

    /**
     * Fills the two opponent slots for mode 2. With distinct picks, slot 0 takes the second pick
     * and slot 1 a random character from 0 to 6 other than both picks; with equal picks, both
     * slots are random and distinct. Each loop repeats until its rule holds.
     */
    public final void pickOpponents() {
        if (this.pickedChars[0] != this.pickedChars[1]) {
            this.opponents[0] = this.pickedChars[1];

            do {
                this.opponents[1] = (byte)randomInt(7);
            } while(this.opponents[1] == this.pickedChars[0] || this.opponents[1] == this.pickedChars[1]);
        } else {
            this.opponents[0] = (byte)randomInt(7);

            do {
                this.opponents[1] = (byte)randomInt(7);
            } while(this.opponents[0] == this.opponents[1]);
        }

    }

    /**
     * Draws a framed panel. The fill starts at (x + 4, y + 5), is width - 8 wide and height tall,
     * and the four borderSprite corners sit outside the fill corners through their anchors. A 3 px
     * band in the fill color, a 3 px darker band and a 1 px white line surround it, 7 px in all.
     */
    public final void drawFrame(Graphics g, int x, int y, int width, int height) {
        int left = x;
        int top = y;
        int innerWidth = width - 8;
        int innerHeight = height;
        int innerX = left + 4;
        int innerY = top + 5;
        int fillColor = 43415;
        int edgeColor = 43415;
        int outlineColor = 16777215;
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(fillColor);
        g.fillRect(left + 4, top + 5, innerWidth, innerHeight);
        this.borderSprite.drawFrame(0, g, left + 4, top + 5, 40);
        this.borderSprite.drawFrame(1, g, left + 4 + innerWidth, top + 5, 36);
        this.borderSprite.drawFrame(2, g, left + 4, top + 5 + innerHeight, 24);
        this.borderSprite.drawFrame(3, g, left + 4 + innerWidth, top + 5 + innerHeight, 20);
        g.setColor(edgeColor);
        g.fillRect(innerX, innerY - 3, innerWidth, 3);
        g.fillRect(innerX - 3, innerY, 3, innerHeight);
        g.fillRect(innerX + innerWidth, innerY, 3, innerHeight);
        g.fillRect(innerX, innerY + innerHeight, innerWidth, 3);
        g.setColor(24698);
        g.fillRect(innerX, innerY - 3 - 3, innerWidth, 3);
        g.fillRect(innerX - 3 - 3, innerY, 3, innerHeight);
        g.fillRect(innerX + innerWidth + 3, innerY, 3, innerHeight);
        g.fillRect(innerX, innerY + innerHeight + 3, innerWidth, 3);
        g.setColor(outlineColor);
        g.fillRect(innerX, innerY - 3 - 3 - 1, innerWidth, 1);
        g.fillRect(innerX - 3 - 3 - 1, innerY, 1, innerHeight);
        g.fillRect(innerX + innerWidth + 3 + 3, innerY, 1, innerHeight);
        g.fillRect(innerX, innerY + innerHeight + 3 + 3, innerWidth, 1);
    }

    /**
     * Keys for the list screens, accepted only once the uncover wipe has finished (timer below
     * -11). lastItem is the bottom row of the current group, used for wrapping.
     */
    private void handleMenuKey(int key) {
        if (this.transitionTimer < -11) {
            byte lastItem = 1;
            switch(this.menuGroup) {
            case 0:
                if (inGame) {
                    lastItem = (byte)(GameData.chineseMenuLabels.length - 1);
                } else {
                    lastItem = (byte)(optionOffset == 0 ? GameStrings.mainMenuItems.length - 1 : GameStrings.mainMenuItems.length - 1);
                }
                break;
            case 1:
                lastItem = (byte)(GameStrings.settingItems.length - 1);
                break;
            case 3:
                lastItem = (byte)(GameStrings.modeNames.length - 1);
                break;
            case 4:
                lastItem = (byte)(GameStrings.weightNames.length - 1);
                break;
            case 5:
                lastItem = (byte)(GameStrings.startOptions.length - 1);
                break;
            default:
                break;
            }

            switch(key) {
            case 2:
            case 12:
                if (this.menuIndex > 0) {
                    --this.menuIndex;
                    return;
                }

                // At the top row, the weight list wraps to the last row its difficulty allows; the
                // other groups wrap to lastItem.
                switch(this.menuGroup) {
                case 4:
                    switch(this.difficulty) {
                    case 0:
                        this.menuIndex = 0;
                        return;
                    case 1:
                        this.menuIndex = 1;
                        return;
                    case 2:
                    case 3:
                        this.menuIndex = 2;
                    default:
                        return;
                    }
                default:
                    this.menuIndex = lastItem;
                    return;
                }
            // Back: in a game the main list returns to the battle. Settings return to main row 2
            // (3 - optionOffset) and the mode list to row 0 (1 - optionOffset); the weight list
            // and start options return to the mode list on the current mode.
            case 3:
                switch(this.menuGroup) {
                case 0:
                    if (inGame) {
                        state = -5;
                    }
                    break;
                case 1:
                    this.menuGroup = 0;
                    this.menuIndex = (byte)(3 - optionOffset);
                    break;
                case 3:
                    this.menuGroup = 0;
                    this.menuIndex = (byte)(1 - optionOffset);
                    break;
                case 4:
                    this.menuGroup = 3;
                    this.menuIndex = this.mode;
                    break;
                case 5:
                    this.menuGroup = 3;
                    this.menuIndex = this.mode;
                    break;
                default:
                    break;
                }
                break;
            case 5:
            case 7:
            case 15:
                // Main list confirm. In a game, rows 0 to 4 lead to the battle, volume, help, and
                // the exit prompt with reason 0 or 1. Outside a game, the row plus optionOffset
                // leads to the mode list, scores, volume, help, about or the exit prompt.
                if (this.menuGroup == 0) {
                    if (inGame) {
                        switch(this.menuIndex) {
                        case 0:
                            state = -5;
                            return;
                        case 1:
                            state = 3;
                            return;
                        case 2:
                            this.savedState = lastState;
                            state = 2;
                            return;
                        case 3:
                            this.savedState = lastState;
                            state = -6;
                            this.exitReason = 0;
                            return;
                        case 4:
                            this.savedState = lastState;
                            state = -6;
                            this.exitReason = 1;
                        default:
                            return;
                        }
                    } else {
                        switch(this.menuIndex + optionOffset) {
                        case 0:
                            this.menuIndex = 4;
                            return;
                        case 1:
                            this.menuGroup = 3;
                            this.menuIndex = 0;
                            return;
                        case 2:
                            state = 4;
                            return;
                        case 3:
                            state = 3;
                            return;
                        case 4:
                            this.savedState = lastState;
                            state = 2;
                            return;
                        case 5:
                            this.savedState = lastState;
                            state = 1;
                            return;
                        case 6:
                            this.savedState = lastState;
                            this.exitReason = 1;
                            state = -6;
                        default:
                            return;
                        }
                    }
                } else if (this.menuGroup == 1) {
                    if (this.menuIndex == 0) {
                        state = 3;
                    }
                } else if (this.menuGroup == 3) {
                    // A mode row stores the mode and opens its info screen (state 9).
                    this.mode = this.menuIndex;
                    state = 9;
                } else if (this.menuGroup == 4) {
                    // The weight list proceeds only for mode 0 on row 0; other rows only store the
                    // stage.
                    this.stage = this.menuIndex;
                    if (this.mode == 0 && this.menuIndex == 0) {
                        state = 6;
                        this.menuGroup = 0;
                        this.menuIndex = 0;
                    }
                } else if (this.menuGroup == 5) {
                    // Start options. Row 0 continues a saved run if there is an order, facing
                    // opponentOrder[opponentIndex], or the last character index len - 1 once the order
                    // is used up. Without an order it clears progress and returns to the mode
                    // list. Any other row clears the saved run and goes to name entry.
                    if (this.menuIndex == 0) {
                        if (this.opponentOrder != null) {
                            this.pickedChars[0] = this.playerChar;
                            if (this.opponentIndex > GameData.frameOffsets[this.stage].length - 2) {
                                this.opponents[0] = (byte)(GameData.frameOffsets[this.stage].length - 1);
                            } else {
                                this.opponents[0] = this.opponentOrder[this.opponentIndex];
                            }

                            state = -5;
                        } else {
                            this.opponentIndex = 0;
                            this.opponentOrder = null;
                            this.saveGame();
                            this.menuIndex = 0;
                            this.menuGroup = 3;
                            state = -4;
                        }
                    } else {
                        this.opponentIndex = 0;
                        this.opponentOrder = null;
                        this.saveGame();
                        this.menuIndex = 0;
                        state = -11;
                    }
                }

                return;
            case 8:
            case 18:
                // Down wraps at the same difficulty bound in the weight list, where difficulty 0
                // keeps row 0, and at lastItem elsewhere.
                if (this.menuGroup == 4) {
                    ++this.menuIndex;
                    switch(this.difficulty) {
                    case 0:
                        this.menuIndex = 0;
                        return;
                    case 1:
                        if (this.menuIndex > 1) {
                            this.menuIndex = 0;
                        }
                        return;
                    case 2:
                    case 3:
                        if (this.menuIndex > 2) {
                            this.menuIndex = 0;
                        }
                    default:
                        return;
                    }
                } else if (this.menuIndex < lastItem) {
                    ++this.menuIndex;
                    return;
                } else {
                    this.menuIndex = 0;
                    return;
                }
            default:
                break;
            }
        }

    }

    /**
     * Mode info screen. Back returns to the menu. Left and right scroll with wrap-around: (i + n -
     * 1) % n steps back, so with 4 pages index 0 goes to 3. getPageCount must not be 0.
     */
    private void handleOptionsKey(int key) {
        switch(key) {
        case 3:
            state = -4;
            return;
        case 4:
        case 14:
            this.scrollIndex = (byte)((this.scrollIndex + (textPanel.getPageCount() - 1)) % textPanel.getPageCount());
            return;
        case 5:
        case 7:
        case 15:
            // menuIndex still holds the mode row chosen on the list. Mode 0 opens the start
            // options when a run is saved and name entry otherwise, modes 1 and 3 draw a random
            // player and a different random opponent, and mode 2 opens the select screen.
            switch(this.menuIndex) {
            case 0:
                if (this.opponentOrder != null) {
                    this.menuIndex = 0;
                    this.menuGroup = 5;
                    state = -4;
                    return;
                }

                state = -11;
                return;
            case 1:
                this.pickedChars[0] = (byte)randomInt(7);

                do {
                    this.opponents[0] = (byte)randomInt(7);
                } while(this.opponents[0] == this.pickedChars[0]);

                state = -5;
                return;
            case 2:
                this.pickIndex = 0;
                state = 6;
                this.menuGroup = 0;
                this.menuIndex = 0;
                break;
            case 3:
                this.pickedChars[0] = (byte)randomInt(7);

                do {
                    this.opponents[0] = (byte)randomInt(7);
                } while(this.opponents[0] == this.pickedChars[0]);

                state = -5;
                return;
            default:
                break;
            }
            return;
        case 6:
        case 16:
            this.scrollIndex = (byte)((this.scrollIndex + 1) % textPanel.getPageCount());
            break;
        default:
            break;
        }
    }

    /**
     * Lays out the chosen mode's description, starting from page 0.
     */
    private void initModeInfo() {
        this.scrollIndex = 0;
        textPanel.setSize(this.screenWidth - 60, this.screenHeight - 54 - 10);
        textPanel.setText(GameStrings.modeDescriptions[this.mode]);
        textPanel.refresh();
    }

    /**
     * The two cursor frames meet back to back at the bottom center (anchors bottom-right and
     * bottom-left), shown only when there is more than one page.
     */
    private void drawHelpPage(Graphics g) {
        this.drawBackground(g);
        this.drawFrame(g, 10, 15, this.screenWidth - 20, this.screenHeight - 54);
        textPanel.drawLeft(g, 15, 25, 16777215, this.scrollIndex);
        if (textPanel.getPageCount() > 1) {
            cursorSprite.drawFrame(3, g, this.centerX, this.screenHeight - 30, 40);
            cursorSprite.drawFrame(2, g, this.centerX, this.screenHeight - 30, 36);
        }

        this.drawSoftKey(g, "\u786e\u5b9a", 1);
        this.drawSoftKey(g, "\u8fd4\u56de", 2);
    }

    /**
     * Keys for state 8: back returns to the mode list on the current mode, and confirm goes
     * straight into battle.
     */
    private void handleAboutKey(int key) {
        switch(key) {
        case 3:
            state = -4;
            this.menuGroup = 3;
            this.menuIndex = this.mode;
            return;
        case 5:
        case 15:
            state = -5;
            this.menuGroup = 0;
            break;
        default:
            break;
        }
    }

    /**
     * Paints the volume screen, which has no update step, so it advances tick itself. Bars below
     * soundLevel are filled, and all five get outlines.
     */
    private void drawSoundOptions(Graphics g) {
        ++this.tick;
        if (this.tick > 60000) {
            this.tick = 1;
        }

        if (inGame) {
            if (this.battle != null) {
                this.battle.drawStage(g);
            }
        } else {
            this.drawStageBackground(g);
        }

        drawText(g, 16777215, "\u58f0\u97f3", this.centerX, this.screenHeight >> 2, 33, 1);
        g.setColor(195, 73, 56);
        int baseY = this.centerY + 10;
        // At 240 x 320 the bars are 29 px apart, steps are 10 px, the first bar is at 38 + 10, and
        // the bottom line is at 170.
        int barSpacing = (this.screenWidth >> 1) / 5 + 5;
        int stepHeight = (this.screenHeight >> 1) / 7 / 2 - 1;
        int startX = this.screenWidth - ((barSpacing + 4) * 5 - 2) >> 1;

        // Five volume bars; filled ones are drawn from the sprite strip
        for (int bar = 0; bar < 5; ++bar) {
            if (bar < soundLevel) {
                drawClippedImage(g, sharedImages[5], 0, 9, startX + 10 + bar * barSpacing, baseY - 4);
                // Bar k stacks 3, 6, 8, 10 or 13 segments of 4 px (cell 2) on a base cell 0, under
                // a cap cell 1.
                byte[] heights = new byte[]{1, 1, 1, 1, 1};
                if (bar == 0) {
                    heights[bar] = 3;
                } else if (bar == 1) {
                    heights[bar] = 6;
                } else if (bar == 2) {
                    heights[bar] = 8;
                } else if (bar == 3) {
                    heights[bar] = 10;
                } else if (bar == 4) {
                    heights[bar] = 13;
                }

                for (byte segment = 1; segment <= heights[bar]; ++segment) {
                    drawClippedImage(g, sharedImages[5], 2, 9, startX + 10 + bar * barSpacing, baseY - 4 - segment * 4);
                }

                drawClippedImage(g, sharedImages[5], 1, 9, startX + 10 + bar * barSpacing, baseY - 8 - heights[bar] * 4);
            }

            // The outline is a baseline under each bar and a vertical line on its right, (bar + 2)
            // * stepHeight tall, which is 60 px for bar 4.
            g.drawLine(startX + 9 + bar * barSpacing, baseY + 1, startX + 20 + bar * barSpacing, baseY + 1);
            g.drawLine(startX + 20 + bar * barSpacing, baseY - (bar + 2) * stepHeight - 1, startX + 20 + bar * barSpacing, baseY + 1);
        }

        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        // The cursor frames jitter by 3 px every three frames.
        cursorSprite.drawFrame(3, g, 10 + this.tick / 3 % 2 * 3, this.centerY, 0);
        cursorSprite.drawFrame(2, g, this.screenWidth - 10 - this.tick / 3 % 2 * 3, this.centerY, 24);
        this.drawSoftKey(g, "\u8fd4\u56de", 2);
    }

    /**
     * Left and right change soundLevel within 0 to 5 without touching the player. Back sets
     * soundOn from the level and applies it at once in a game; outside a game, redrawPending
     * leaves it to updateStartScreen.
     */
    private void handleVolumeKey(int key) {
        switch(key) {
        case 3:
            if (soundLevel > 0) {
                soundOn = true;
            } else {
                soundOn = false;
            }

            if (inGame) {
                this.soundPlayer.setVolume(soundLevel);
            }

            state = -4;
            this.redrawPending = true;
            return;
        case 4:
        case 14:
            if (soundLevel > 0) {
                --soundLevel;
            }

            if (!inGame) {
                return;
            }
            break;
        case 6:
        case 16:
            if (soundLevel < 5) {
                ++soundLevel;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Fills the about text, splicing the MIDlet-Version property in place of the marker. A missing
     * property yields null, which string concatenation writes as "null".
     */
    private void initAbout() {
        this.scrollIndex = 0;
        textPanel.setSize(this.screenWidth - 20, this.screenHeight - 54 - 10);
        String version = ((MIDlet) MidMain.instance).getAppProperty("MIDlet-Version");
        String aboutText = "-|-\u5173\u4e8e\u6211\u4eec/n/n\u7248\u672c\u53f7: -ver-/nSample Studio\u5f00\u53d1/nSample Publisher\u53d1\u884c/n\u5ba2\u670d\u90ae\u7bb1:/nsupport@publisher.example/n\u5ba2\u670d\u7535\u8bdd:/n000-00000000/n";
        // Replace the version marker with the MIDlet version
        int markerPos = aboutText.indexOf("-ver-");
        String head = aboutText.substring(0, markerPos);
        String tail = aboutText.substring(markerPos + "-ver-".length());
        String fullText = head + version + tail;
        textPanel.setText(fullText);
        textPanel.refresh();
    }

    /**
     * Draws the about text centered in a frame. tick advances here because state 1 has no update
     * step.
     */
    private void drawAbout(Graphics g) {
        ++this.tick;
        if (this.tick > 60000) {
            this.tick = 0;
        }

        g.drawImage(this.menuBackground, 0, 0, 20);
        this.drawFrame(g, 10, 15, this.screenWidth - 20, this.screenHeight - 54);
        textPanel.drawCentered(g, 10, 25, 16777215, this.scrollIndex);
        if (textPanel.getPageCount() > 1) {
            cursorSprite.drawFrame(3, g, this.centerX, this.screenHeight - 30, 40);
            cursorSprite.drawFrame(2, g, this.centerX, this.screenHeight - 30, 36);
        }

        this.drawSoftKey(g, "\u8fd4\u56de", 2);
    }

    /**
     * Lays out the help text from page 0; the page keys move through it.
     */
    private void initHelp() {
        this.scrollIndex = 0;
        textPanel.setSize(this.screenWidth - 40, this.screenHeight - 58);
        textPanel.setText("-|-\u5e2e\u52a9/n/n\u4e94\u5927\u6d32\u7684\u52a8\u7269\u4eec\u51b3\u5b9a\u4e3e\u884c\u4e00\u573a\u52a8\u7269\u4e16\u754c\u7684\u201c\u62f3\u51fb\u8d5b\u201d\u6765\u9009\u51fa\u4e00\u4e2a\u52a8\u7269\u4e16\u754c\u7684\u738b\u8005,\u53ef\u5f53\u4ed6\u4eec\u6253\u8d25\u4e86\u5176\u4ed6\u53c2\u8d5b\u7684\u52a8\u7269\u4e4b\u540e,\u53d1\u73b0\u6700\u5f3a\u7684\u5bf9\u624b\u7adf\u7136\u5728\u6700\u540e\u51fa\u573a\u4e86\u2026\u2026/n2/\u4e0a\uff1a\u4f7f\u7528\u9053\u5177/n4/\u5de6\uff1a\u5de6\u8eb2\u95ea/n5\uff1a\u51fa\u62f3/n6/\u53f3\uff1a\u53f3\u8eb2\u95ea/n8/\u4e0b\uff1a\u683c\u6863/n0: \u6012\u51fb/p-|-\u6a21\u5f0f\uff1a/n/n\u4e89\u593a\u91d1\u724c/n\u9009\u62e9\u81ea\u5df1\u7684\u89d2\u8272\u540e\u8fdb\u5165\u6e38\u620f \uff0c\u4e00\u4e2a\u4e00\u4e2a\u7684\u51fb\u8d25\u5bf9\u624b\uff0c\u6700\u7ec8\u593a\u5f97\u91d1\u8170\u5e26\uff0c\u4e0d\u540c\u7684\u89d2\u8272\u6709\u7740\u4e0d\u540c\u7684\u9053\u5177\u5c5e\u6027\u3002/p\u5feb\u901f\u6e38\u620f:/n\u5feb\u901f\u4f53\u9a8c\u6e38\u620f\uff0c\u770b\u770b\u4f60\u80fd\u6253\u5012\u51e0\u4e2a\u5bf9\u624b\u3002/p\u6218\u961f\u98ce\u4e91\uff1a/n\u9009\u62e9\u4e24\u4e2a\u89d2\u8272\u7ec4\u961f\uff0c\u51fb\u8d25\u5bf9\u624b\u961f\u4f0d\u3002/p\u613f\u8d4c\u670d\u8f93\uff1a/n\u8fdb\u5165\u6e38\u620f\u6a21\u5f0f\uff0c\u4f7f\u7528\u968f\u673a\u9009\u53d6\u7684\u89d2\u8272\u548c\u5bf9\u624b\u4ee5\u731c\u62f3\u7684\u5f62\u5f0f\u8fdb\u884c\u6218\u6597\uff0c\u731c\u62f3\u8d62\u7684\u4e00\u65b9\u653b\u51fb\u8f93\u7684\u4e00\u65b9\uff0c\u76f4\u5230\u5176\u4e2d\u4e00\u65b9\u88ab\u51fb\u5012\u3002");
        textPanel.refresh();
    }

    /**
     * In a game the battle stage shows behind the help frame; otherwise the menu background does.
     */
    private void drawHelp(Graphics g) {
        ++this.tick;
        if (this.tick > 60000) {
            this.tick = 0;
        }

        if (inGame) {
            if (this.battle != null) {
                this.battle.drawStage(g);
            } else {
                g.drawImage(this.menuBackground, 0, 0, 0);
            }
        } else {
            g.drawImage(this.menuBackground, 0, 0, 0);
        }

        this.drawFrame(g, 5, 20, this.screenWidth - 10, this.screenHeight - 58);
        textPanel.drawLeft(g, 9, 25, 16777215, this.scrollIndex);
        if (textPanel.getPageCount() > 1) {
            cursorSprite.drawFrame(3, g, this.centerX, this.screenHeight - 30, 40);
            cursorSprite.drawFrame(2, g, this.centerX, this.screenHeight - 30, 36);
        }

        this.drawSoftKey(g, "\u8fd4\u56de", 2);
    }

    /**
     * Scrolls with the same wrap-around rule as the mode info screen; getPageCount must not be 0.
     */
    private void handleHelpKey(int key) {
        switch(key) {
        case 3:
            state = -4;
            break;
        case 4:
        case 14:
            this.scrollIndex = (byte)((this.scrollIndex + (textPanel.getPageCount() - 1)) % textPanel.getPageCount());
            return;
        case 6:
        case 16:
            this.scrollIndex = (byte)((this.scrollIndex + 1) % textPanel.getPageCount());
            return;
        default:
            break;
        }
    }

    /**
     * Handles keys for state 2, the help text: back and page wrap work as on the other text
     * screens.
     */
    private void handleScoreKey(int key) {
        switch(key) {
        case 3:
            state = -4;
            break;
        case 4:
        case 14:
            this.scrollIndex = (byte)((this.scrollIndex + (textPanel.getPageCount() - 1)) % textPanel.getPageCount());
            return;
        case 6:
        case 16:
            this.scrollIndex = (byte)((this.scrollIndex + 1) % textPanel.getPageCount());
            return;
        default:
            break;
        }
    }

    /**
     * Setup of state -5. Coming from outside a game, it drops the menu images (unless battleType
     * is 3 or 4), sets inGame, and creates the battle or rewinds a kept one by setting its state
     * fields to -1 and 53. Returning from the in-game menu changes nothing but the list cursor.
     */
    private void startGame() {
        this.menuIndex = 0;
        this.menuGroup = 0;
        if (!inGame) {
            if (this.battleType != 3 && this.battleType != 4) {
                this.releaseImages();
            }

            inGame = true;
            if (this.battle == null) {
                this.battle = new BattleScreen(this);
            } else {
                this.battle.currentState = -1;
                this.battle.nextState = 53;
            }
        }
    }

    /**
     * Picks the question by exitReason and preselects row 1, which handlePauseKey treats as going
     * back.
     */
    private void initExitPrompt() {
        String question = "\u7ed3\u675f\u6e38\u620f?";
        if (this.exitReason == 2) {
            question = "\u786e\u5b9a\u91cd\u65b0\u8bbe\u7f6e?";
        } else if (this.exitReason == 0) {
            question = "\u8fd4\u56de\u83dc\u5355?";
        } else if (this.exitReason == 1) {
            question = "\u7ed3\u675f\u6e38\u620f?";
        }

        textPanel.setText(question);
        this.menuIndex = 1;
    }

    /**
     * Keys of the exit prompt. Row 0 confirmed in a game: reason 0 leaves the game and reloads,
     * reason 1 saves and exits, reason 2 clears progress. Outside a game, reason 2 clears progress
     * and any other reason saves and exits. Row 1 or back returns to savedState.
     */
    private void handlePauseKey(int key) {
        switch(key) {
        case 2:
        case 8:
        case 12:
        case 18:
            ++this.menuIndex;
            if (this.menuIndex > 1) {
                this.menuIndex = 0;
            }
            return;
        case 3:
            state = this.savedState;
            return;
        case 5:
        case 7:
        case 15:
            if (this.menuIndex == 0) {
                if (inGame) {
                    if (this.exitReason == 0) {
                        inGame = false;
                        this.battleType = 0;
                        state = -3;
                    } else if (this.exitReason == 1) {
                        this.battleType = 0;
                        this.saveGame();
                        state = -7;
                    } else if (this.exitReason == 2) {
                        state = this.savedState;
                        this.resetSettings();
                    }
                } else if (this.exitReason == 2) {
                    state = this.savedState;
                    this.resetSettings();
                } else {
                    this.saveGame();
                    state = -7;
                }
            } else {
                state = this.savedState;
            }
            return;
        default:
            return;
        }
    }

    private void initThanks() {
        this.tick = 0;
        textPanel.setSize(this.screenWidth - 32, this.screenHeight - 32);
        textPanel.setText("\u611f\u8c22\u60a8\u4f7f\u7528\u4e86\u672c\u8f6f\u4ef6\u4ea7\u54c1!");
        textPanel.refresh();
    }

    /**
     * Releases everything, ends the loop after this frame, then asks MidMain.instance to destroy
     * the MIDlet.
     */
    private void quit() {
        this.dispose();
        this.stop();
        MidMain.instance.destroyApp(false);
    }

    /**
     * Eight rows 16 px apart from y 50, with the rank at x 35, the name at 85 and the score at
     * 195.
     */
    private void drawHighScores(Graphics g) {
        g.drawImage(this.menuBackground, 0, 0, 0);
        this.drawFrame(g, 20, 20, this.screenWidth - 40, this.screenHeight - 53);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        drawText(g, 0, "\u9ad8\u5206\u699c", this.centerX, 28, 17, 1);

        for(int rank = 0; rank < 8; ++rank) {
            drawStyledText(g, 16777215, String.valueOf(rank + 1), 35, 45 + rank * 16 + 5, 17, 0, false);
            drawStyledText(g, 16777215, this.rankNames[rank], 85, 45 + rank * 16 + 5, 17, 0, false);
            drawStyledText(g, 16777215, String.valueOf(this.rankScores[rank]), this.screenWidth - 20 - 15 - 10, 45 + rank * 16 + 5, 17, 0, false);
        }

        this.drawSoftKey(g, "\u8fd4\u56de", 2);
    }

    private static void handleEndKey(int key) {
        switch(key) {
        case 3:
            state = -4;
            break;
        default:
            break;
        }
    }

    /**
     * Rank placement. newRankIndex becomes the first row holding a strictly lower score, and its
     * previous value moves to oldRankIndex. For the first opponent of a run (opponentIndex 0), the
     * score replaces the last row. Later in the run it replaces the row at oldRankIndex, which is
     * where the run's earlier score was sorted to, so a run keeps a single entry. Example: with
     * scores 500, 300, 0, ..., a score of 300 lands at index 2, because a tie does not move above.
     * If no row is lower, only oldRankIndex changes.
     */
    public final void addScore(int score) {
        int rankFound = -1;
        // The previous placement becomes oldRankIndex before the search.
        this.oldRankIndex = this.newRankIndex;

        for(int rank = 0; rank < this.rankScores.length; ++rank) {
            if (this.rankScores[rank] < score) {
                rankFound = rank;
                this.newRankIndex = (byte)rankFound;
                break;
            }
        }

        if (rankFound >= 0) {
            if (this.opponentIndex == 0) {
                this.rankScores[7] = score;
                this.rankNames[7] = this.playerName;
                this.sortScores(this.rankScores, this.rankNames, 8);
                return;
            }

            this.rankScores[this.oldRankIndex] = score;
            this.rankNames[this.oldRankIndex] = this.playerName;
            this.sortScores(this.rankScores, this.rankNames, 8);
        }
    }

    /**
     * Insertion sort, highest first, moving each name with its score. The strict > keeps equal
     * scores in their order, so 300, 500, 300 becomes 500, 300, 300 with the first 300 above the
     * second.
     */
    private void sortScores(int[] scores, String[] names, int count) {
        for(int i = 1; i < count; ++i) {
            int j = i;

            while(j > 0 && scores[j] > scores[j - 1]) {
                swapScores(scores, names, j, j - 1);
                --j;
            }
        }

    }

    private static void swapScores(int[] scores, String[] names, int first, int second) {
        int score = scores[first];
        String name = names[first];
        scores[first] = scores[second];
        names[first] = names[second];
        scores[second] = score;
        names[second] = name;
    }

    /**
     * Returns 0 to bound - 1 for a positive bound: nextInt % bound lies between -(bound - 1) and
     * bound - 1, and abs folds it up. Returns 0 for bound 0 or before initSplash.
     */
    public static int randomInt(int bound) {
        return bound != 0 && random != null ? Math.abs(random.nextInt() % bound) : 0;
    }

    /**
     * Draws a 14 px slice of sharedImages[0] just above the bottom edge and leaves the clip on it.
     * When KeyMap.toPlayerIndex(key) is 1, the slice sits at the right edge and shows the strip 42
     * to 29 px left of its right end. Otherwise it sits at the left edge, showing columns 28 to 41
     * for the one matching label and 0 to 13 for any other.
     */
    public final void drawSoftKey(Graphics g, String label, int key) {
        int bottom = this.screenHeight - 2;
        int height = sharedImages[0].getHeight();
        if (KeyMap.toPlayerIndex(key) == 1) {
            int right = this.screenWidth - 2;
            g.setClip(right - 14, bottom - height, 14, height);
            g.drawImage(sharedImages[0], right + 14 + 14, bottom, 40);
        } else if (label.compareTo("\u83dc\u5355") == 0) {
            g.setClip(2, bottom - height, 14, height);
            g.drawImage(sharedImages[0], -26, bottom, 36);
        } else {
            g.setClip(2, bottom - height, 14, height);
            g.drawImage(sharedImages[0], 2, bottom, 36);
        }
    }

    /**
     * With isMenu, draws the text in the bold system font four times, offset by 1 px in orange,
     * then in white on top, forming an outline; without it, only the plain font is set. Either way
     * the text then goes to fontRenderer.drawText, whose result is returned as the width.
     */
    public static int drawStyledText(Graphics g, int color, String text, int x, int y, int anchor, int align, boolean isMenu) {
        if (isMenu) {
            // Bold text with an orange outline and white fill
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.setColor(230, 150, 0);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
            g.setColor(0xFFFFFF);
            g.drawString(text, x, y, anchor);
        } else {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        }

        return fontRenderer.drawText(g, color, text, x, y, anchor, align);
    }

    public final void drawOverlay(Graphics g) {
        this.drawTransition(g);
    }

    /**
     * Paints the tile wipe for the current transitionTimer; values outside 12 to -11 draw nothing.
     */
    private void drawTransition(Graphics g) {
        int step = transitionTimer;
        if (step <= 12 && step >= -11) {
            int columns = this.screenWidth / 20;

            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(0);
            // Step 12 only shuffles. All tiles are marked uncovered, and each group slot takes a
            // random tile not yet taken, retrying on repeats. Filling stops after 192 tiles,
            // leaving group 9 with 3 tiles and 0 in the remaining slots.
            if (step == 12) {
                // Shuffle the tiles into groups, one group per animation step
                int i;
                for(i = 0; i < tileFlags.length; ++i) {
                    tileFlags[i] = true;
                }

                short assigned = 0;

                for(int group = 0; group < tileOrder.length; ++group) {
                    for(int slot = 0; slot < tileOrder[group].length && assigned <= tileFlags.length - 1; ++slot) {
                        boolean searching = true;

                        while(searching) {
                            int tile = randomInt(tileFlags.length);
                            if (tileFlags[tile]) {
                                tileFlags[tile] = false;
                                tileOrder[group][slot] = (short)tile;
                                assigned = (short)(assigned + 1);
                                searching = false;
                            }
                        }
                    }
                }

                for(i = 0; i < tileFlags.length; ++i) {
                    tileFlags[i] = true;
                }
            } else if (step > 0 && step <= 11) {
                // Cover step s marks group 11 - s, so step 11 blacks group 0 and step 1 group 10,
                // then paints every marked tile; coverage accumulates.
                int group = 11 - step;
                if (group >= 0 && group < tileOrder.length) {
                    for(int slot = 0; slot < tileOrder[group].length; ++slot) {
                        short tile;
                        if ((tile = tileOrder[group][slot]) >= 0 && tile < tileFlags.length) {
                            tileFlags[tile] = false;
                        }
                    }

                    for(int i = 0; i < tileFlags.length; ++i) {
                        if (!tileFlags[i]) {
                            // Tile i lies at column i % 12 and row i / 12, so tile 25 fills the
                            // square at (20, 40).
                            g.fillRect(i % columns * 20, i / columns * 20, 20, 20);
                        }
                    }
                }
            } else if (step == 0) {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            } else if (step < 0) {
                // Uncover step s clears group -s - 1, so -11 clears group 10 and -1 group 0, the
                // reverse of the cover order.
                int group = -1 * step - 1;
                if (group >= 0 && group < tileOrder.length) {
                    for(int slot = 0; slot < tileOrder[group].length; ++slot) {
                        short tile;
                        if ((tile = tileOrder[group][slot]) >= 0 && tile < tileFlags.length) {
                            tileFlags[tile] = true;
                        }
                    }

                    for(int i = 0; i < tileFlags.length; ++i) {
                        if (!tileFlags[i]) {
                            g.fillRect(i % columns * 20, i / columns * 20, 20, 20);
                        }
                    }
                }
            }
        }

    }

    /**
     * Sine of an angle given in 5 degree steps (72 steps per turn), scaled by 1000.
     */
    public final int sin(int angle) {
        // angle must not be negative, since % keeps the sign and a negative result would index
        // below 0. Angle 40 (200 degrees) falls in the third quarter and gives -sinTable[4] =
        // -342.
        int normalized = angle % 72;

        if (normalized <= 18) {
            // 0 to 90 deg
            return sinTable[normalized];
        } else if (normalized <= 36) {
            // 90 to 180 deg: sin(x) = sin(180-x)
            return sinTable[36 - normalized];
        } else if (normalized <= 54) {
            // 180 to 270 deg: sin(x) = -sin(x-180)
            return -sinTable[normalized - 36];
        } else {
            // 270 to 360 deg: sin(x) = -sin(360-x)
            return -sinTable[72 - normalized];
        }
    }

    /**
     * Adding 90 steps adds 450 degrees; 90 % 72 = 18 steps, a quarter turn, which turns sine into
     * cosine.
     */
    public final int cos(int angle) {
        return this.sin(angle + 90);
    }

    /**
     * Setup of name entry: empty name, caret at slot 1, no pending character, the glyph strip
     * loaded and the key table built.
     */
    private void initNameInput() {
        this.playerName = "";
        // Per number key: start index into the character map and number of extra characters
        byte[][] ranges = new byte[10][];
        // Key k + 10 cycles through GameData.charMap from ranges[k][0] over ranges[k][1] + 1
        // characters. Keys 0 and 1 give one each and key 7 gives entries 22 to 26; together they
        // cover entries 0 to 35 without gaps.
        ranges[0] = new byte[2];
        byte[] firstRange = new byte[2];
        firstRange[0] = 1;
        ranges[1] = firstRange;
        ranges[2] = new byte[]{2, 3};
        ranges[3] = new byte[]{6, 3};
        ranges[4] = new byte[]{10, 3};
        ranges[5] = new byte[]{14, 3};
        ranges[6] = new byte[]{18, 3};
        ranges[7] = new byte[]{22, 4};
        ranges[8] = new byte[]{27, 3};
        ranges[9] = new byte[]{31, 4};
        this.charRanges = ranges;
        this.fontImage = imageLoader.loadImage("/word0");
        this.inputChar = ' ';
        this.menuIndex = 1;
        this.caretPos = 1;
        this.scrollIndex = 0;
        textPanel.setSize(this.screenWidth - 30, this.screenHeight - 54 - 10);
        textPanel.setText("-|-\u4e89\u593a\u91d1\u724c/n/n/n");
        textPanel.refresh();
    }

    /**
     * Runs each frame of name entry. After 10 idle frames the pending character settles: the caret
     * moves on, and the character is appended if the caret has passed the end, since inside the
     * name it was already written in place.
     */
    private void updateCaret() {
        ++this.cursorTicks;
        // Commit the pending character once the key has been idle for a while
        if (this.cursorTicks > 10 && this.inputChar != ' ' && this.caretPos <= 8) {
            ++this.caretPos;
            if (this.menuIndex == 1 && this.caretPos > this.playerName.length()) {
                this.playerName = this.playerName + this.inputChar;
            }

            this.inputChar = ' ';
            this.lastKey = 0;
        }

    }

    /**
     * The name is drawn from x 79 at y 112. The caret box for slot n sits at x 71 + 7 * n, which
     * is 78 for slot 1. A blank caret blinks 2 frames on and 2 off, and a pending character is
     * drawn over a black box in its slot.
     */
    private void drawNameInput(Graphics g) {
        this.drawBackground(g);
        this.drawFrame(g, 10, 15, this.screenWidth - 20, this.screenHeight - 54);
        textPanel.drawLeft(g, 15, 25, 16777215, this.scrollIndex);
        drawStyledText(g, 0, "\u8f93\u5165\u540d\u5b57: ", this.centerX, 70, 17, 0, false);
        drawNameText(g, this.playerName, this.centerX - 40 - 1, 112);
        if (this.caretPos <= 8) {
            if (this.inputChar == ' ') {
                // Blinking caret
                g.setColor(0);
                if (this.cursorTicks / 2 % 2 == 0) {
                    g.setClip(this.centerX - 40 - charWidth + this.caretPos * charWidth - 2, 111 + (this.menuIndex - 1) * 25, 2, charHeight + 1);
                    g.fillRect(this.centerX - 40 - charWidth + this.caretPos * charWidth - 2, 111 + (this.menuIndex - 1) * 25, 2, charHeight + 1);
                }
            } else {
                g.setColor(0);
                g.setClip(this.centerX - 40 - charWidth + this.caretPos * charWidth - 2, 111 + (this.menuIndex - 1) * 25, charWidth + 2, charHeight + 1);
                g.fillRect(this.centerX - 40 - charWidth + this.caretPos * charWidth - 2, 111 + (this.menuIndex - 1) * 25, charWidth + 2, charHeight + 1);
                drawNameText(g, String.valueOf(this.inputChar), this.centerX - 40 - charWidth - 1 + this.caretPos * charWidth, 112 + (this.menuIndex - 1) * 25);
            }
        }

        this.drawSoftKey(g, "\u786e\u5b9a", 1);
        this.drawSoftKey(g, "\u8fd4\u56de", 2);
    }

    /**
     * Deletes the character before the caret. If the caret stood inside or just after the name,
     * the character at the new caret slot is removed, so ABC with the caret at 4 becomes AB;
     * further out, the pending character is dropped and the last character trimmed.
     */
    private void deleteChar() {
        if (this.caretPos > 1) {
            --this.caretPos;
            if (this.menuIndex == 1) {
                if (this.caretPos <= this.playerName.length()) {
                    this.playerName = this.playerName.substring(0, this.caretPos - 1) + this.playerName.substring(this.caretPos, this.playerName.length());
                } else {
                    this.inputChar = ' ';
                    this.playerName = this.playerName.substring(0, this.playerName.length() - 1);
                }

                this.caretBlink = 0;
            }
        }

    }

    /**
     * Keys of name entry. Back returns to the mode list, first deleting one character when the
     * caret has moved; 4 moves the caret left; confirm with a non-empty name goes to character
     * select; 6 settles the pending character at the end; 10 to 19 cycle characters; 38 deletes.
     */
    private void handleNameKey(int key) {
        switch(key) {
        case 3:
            if (this.caretPos == 1) {
                this.menuGroup = 3;
                state = -4;
                this.menuIndex = 0;
                return;
            }

            this.deleteChar();
            this.menuGroup = 3;
            state = -4;
            this.menuIndex = 0;
            break;
        case 4:
            if (this.caretPos > 1) {
                --this.caretPos;
                return;
            }
            break;
        case 5:
        case 7:
            if (!this.playerName.equals("")) {
                this.menuIndex = 0;
                this.battleType = 0;
                state = 6;
                this.fontImage = null;
                return;
            }
            break;
        case 6:
            // Right does nothing once the caret is already past the name.
            if (this.caretPos > this.playerName.length()) {
                return;
            }

            if (this.inputChar == ' ') {
                ++this.caretPos;
            }

            if ((this.inputChar != ' ') && (this.caretPos <= 8) && (this.menuIndex == 1)) {
                this.playerName = this.playerName + this.inputChar;
                this.caretPos = (byte)(this.playerName.length() + 1);
                this.caretBlink = 0;
            }

            this.inputChar = ' ';
            return;
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
            // A full name of 8 characters takes no more.
            if (this.menuIndex == 1 && this.playerName.length() >= 8) {
                return;
            }

            // Repeated presses of the same key cycle through its characters
            if (this.lastKey != key) {
                // Key 12 (range {2, 3}) gives charMap entries 2, 3, 4 and 5 on successive presses,
                // then 2 again.
                this.caretBlink = 0;
                this.lastKey = key;
            } else if (this.caretBlink < this.charRanges[key - 10][1]) {
                ++this.caretBlink;
            } else {
                this.caretBlink = 0;
            }

            this.inputChar = GameData.charMap[this.charRanges[key - 10][0] + this.caretBlink];
            // Inside the name, a key pressed after 10 idle frames inserts at the caret, while a
            // quicker repeat replaces the character there, so cycling overwrites its own last
            // choice.
            if (this.menuIndex == 1 && this.caretPos <= this.playerName.length()) {
                if (this.cursorTicks > 10) {
                    this.playerName = this.playerName.substring(0, this.caretPos - 1) + String.valueOf(this.inputChar) + this.playerName.substring(this.caretPos - 1, this.playerName.length());
                } else {
                    this.playerName = this.playerName.substring(0, this.caretPos - 1) + String.valueOf(this.inputChar) + this.playerName.substring(this.caretPos, this.playerName.length());
                }
            }

            this.cursorTicks = 0;
            return;
        case 38:
            this.deleteChar();
            return;
        default:
            break;
        }
    }

    /**
     * Draws text from the 7 px glyph strip, one cell per character. The clip frames cell i, and
     * the strip is shifted so the wanted glyph lands in it: 'c' at position 0 draws the strip at x
     * - 14. Upper and lower case share glyphs, and any other character leaves its cell empty.
     */
    public final void drawNameText(Graphics g, String text, int x, int y) {
        for (int i = 0; i < text.length(); i++) {
            g.setClip(x + i * charWidth, y, charWidth, charHeight);
            if (text.charAt(i) >= 'a' && text.charAt(i) <= 'z') {
                // Lowercase a-z
                g.drawImage(fontImage, x - (text.charAt(i) - 'a') * charWidth + i * charWidth, y, 20);
            } else if (text.charAt(i) >= 'A' && text.charAt(i) <= 'Z') {
                // Uppercase a-z share the lowercase glyphs
                g.drawImage(fontImage, x - (text.charAt(i) - 'A') * charWidth + i * charWidth, y, 20);
            } else if (text.charAt(i) >= '0' && text.charAt(i) <= '9') {
                // Digits follow the 26 letters in the glyph strip
                g.drawImage(fontImage, x - (text.charAt(i) - '0') * charWidth + i * charWidth - 26 * charWidth, y, 20);
            }
        }
    }
}
