/*
 * Runs a two-fighter match as a state machine. enterState applies a pending nextState and runs
 * that state's one-time preparation, update advances the current state, and paint and keyPressed
 * dispatch by currentState. Logic moves on by writing nextState, which takes effect when
 * enterState next runs; writing currentState as well skips the preparation. Loading (53) spreads
 * asset work over ticks, the intro (52) places the fighters, and the fight (41, or 49 in mode 3)
 * branches to rhythm strikes, knockdown counts, team swaps, freezes and round ends, then to the
 * result, score and continue screens. Many draw methods also advance animations and counters, so
 * painting changes state.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {

    /**
     * The layout assumes a fixed 240 by 320 area set in initLayout. The centre is (120, 160), and
     * many positions below are offsets from it.
     */
    private int screenWidth;
    private int screenHeight;
    private int centerX;
    private int centerY;
    /**
     * Holds the decoded fighter images that every Sprite loads from. resetBattle fills it with the
     * fighters' sheet ids, updateSwap refreshes its cache on a team swap, and prepareResultSprites
     * reloads it with one sheet for the result poses.
     */
    SpriteSheet fighterSheet;
    private BoxingCanvas game;
    /**
     * Requested state. enterState runs the matching preparation and only then copies this to
     * currentState, so a preparation that writes nextState again changes where the screen lands.
     */
    public byte nextState;
    /**
     * Counts expiries of roundTimer. While it is above 0, paintRoundEnd shows the timeout text
     * with both fighters still, and updateRoundEnd takes its timeout branch, which sets it back to
     * 0.
     */
    private byte timeoutCount;
    /**
     * Drives update, paint and keyPressed. It starts at -1 so that the first enterState sees a
     * difference from nextState 53 and runs resetBattle.
     */
    public byte currentState;
    /**
     * Shared counter that each state reuses in its own way: a fight tick count wrapped past 60000,
     * a countdown falling by 2 per paint in the intro and the round transition, the spark step in
     * the rhythm state (-1 for none), and the slide step in the round end.
     */
    public int frameCounter;
    /**
     * Fight clock in ticks. It drops by 1 on every even frameCounter, and the HUD shows roundTimer
     * / 12, so the starting 1188 reads 99.
     */
    private int roundTimer;
    private byte comboCount;
    /**
     * Last key code seen by handleFightKey. handleChargeKey compares against it to detect the same
     * key pressed twice in a row.
     */
    private int lastKeyCode;
    private boolean playerWon;
    /**
     * Set in mode 2 when a team member is knocked out and a live reserve remains. updateRoundEnd
     * and paintRoundEnd read these flags to decide whether a knockout ends the match.
     */
    private boolean playerDownFlag;
    private boolean cpuDownFlag;
    /**
     * Index shared by GameStrings.controlHelp and game.tipShown. Tip 3 belongs to the rhythm
     * state, and handleTipKey returns there.
     */
    public byte tipIndex;
    /**
     * Phase of the bouncing object run by updateFly: 0 waiting to appear, 1 flying, 3 flashing
     * over a fighter before it strikes, and 2 after a strike, which updateFly leaves as it is.
     */
    private byte attackPhase;
    private int attackAngle;
    /**
     * Counts ticks in phase 3. The strike comes once it passes 5, and drawFly alternates images on
     * its parity.
     */
    private int attackTimer;
    private int attackX;
    private int attackY;
    /**
     * Per-tick movement of the object: 5 times game.cos or game.sin of attackAngle, divided by
     * 1000.
     */
    private int velocityX;
    private int velocityY;
    /**
     * Bounds that the object bounces inside. initLayout sets maxX to 240 - 49 = 191.
     */
    private int minX = 49;
    private int maxX;
    private int minY = 79;
    private int maxY = 176;
    /**
     * Two slots each, indexed by playerIndex and cpuIndex; only mode 2 fills slot 1. menuSprites
     * holds the result poses loaded in updateResultLoading.
     */
    private Sprite[] playerSprites;
    private Sprite[] cpuSprites;
    private Sprite[] menuSprites;
    /**
     * portraitSprite draws one frame per character index, for the HUD bar markers and the team
     * portraits. numberSprite shows a held item's icon by itemId.
     */
    private Animation portraitSprite;
    private Animation numberSprite;
    private Animation barSprite;
    private Animation barFrameSprite;
    private Animation backgroundSprite;
    private Animation titleSprite;
    private Animation subtitleSprite;
    /**
     * effectSprite frames follow comboTimer / 3. roundSprite and the cursor frames prompt during a
     * knockdown count, and hitSprite supplies the spark frames for drawSparks.
     */
    private Animation effectSprite;
    private Animation roundSprite;
    private Animation hitSprite;
    public Image[] titleImages;
    /**
     * Images for the current stage layout, loaded by loadStageImages and dropped by freePortraits.
     * drawStage draws nothing while this is null.
     */
    private Image[] stageImages;
    /**
     * Indexed by fixed slot numbers throughout. For example, 0 to 2 build the health bars, 6 is
     * the clock face, 16 and 17 are the flying object, and 19 to 21 are the mode 3 hand panels.
     */
    private Image[] effectImages;
    private Image[] itemImages;
    /**
     * Per-side teams of two. playerIndex and cpuIndex select the active member; only mode 2 fills
     * slot 1 and switches to it.
     */
    public Hero[] playerFighters;
    public Hero[] cpuFighters;
    public byte playerIndex;
    public byte cpuIndex;
    /**
     * Y of each fighter's feet passed to Sprite.draw, set by computeFighterY or slid by
     * paintIntro. Marks, bounds and the flying object's target bands are measured up from these.
     */
    private int playerBaseY;
    private int cpuBaseY;
    /**
     * Hit-spark counters for the health bars. -1 is off; otherwise drawHealthBar shows spark frame
     * value / 3 at the bar's end and counts up until the value passes hitSprite.frameCount * 3.
     */
    public byte playerHitFrame;
    public byte cpuHitFrame;
    /**
     * Stage layout picked by loadStageImages. drawStage maps 0, 1, 2, 3 and 4 to drawStageA, B, D,
     * C and E, and stage 0 also turns on the falling white particles.
     */
    private byte stageIndex;
    /**
     * Profile index into the GameData *Levels tables for mode 1. handleContinueChoice steps it
     * through 0 to 6.
     */
    private byte characterIndex;
    /**
     * Screen shake state, set by startShake and played by applyShake over four paints.
     */
    private boolean shakeActive;
    private boolean shakeHorizontal;
    private boolean shakeVertical;
    private int shakeFrame;
    private int shakeRange;
    /**
     * Rows of {x, y, kind} for drawStageD's rising bubbles. Kind 0 shows a 5 by 5 cut of the image
     * and kind 1 a 12 by 12 one.
     */
    private short[][] hotspots;
    /**
     * Vertical offsets and directions of the eight drawStageE stars; true moves a star up.
     */
    private byte[] starOffsets;
    private boolean[] starDirections;
    /**
     * 0 when a rhythm strike ends without a knockout, so the round end plays on black and returns
     * to the fight. 1 when the fight ended by knockout or timeout.
     */
    private byte endState;
    /**
     * Direction of the knock-back slide in paintRoundEnd. True slides the hit fighter right, with
     * right-moving speed lines; false slides it left. Every hit that gives action 7 sets it to
     * true.
     */
    private boolean counterFlag;
    /**
     * 0 draws no particles, 1 draws white falling particles during the fight on stage 0, and 2
     * draws coloured ones on the win screen.
     */
    private int renderMode;
    /**
     * Indexed [layer][particle][x, y, colour], with x and y in hundredths of a pixel; there are
     * three layers of 30.
     */
    private int[][][] particles;
    /**
     * Per-paint drift in hundredths of a pixel: left by particleDriftX, and down by particleDriftY
     * plus 30 per layer.
     */
    private int particleDriftX;
    private int particleDriftY;
    /**
     * Steps through 0 to 2 on each tick that a side's energy stays at 60.
     */
    private byte playerCycle;
    private byte cpuCycle;
    /**
     * Offset in the current combo sequence of the next note pair to hit. It advances by 2 per hit.
     */
    private short comboIndex;
    /**
     * X of the first note. It starts at 225 and moves left by rhythmSpeed; note i is drawn at
     * rhythmX + GameData.noteOffsets[i].
     */
    private short rhythmX;
    /**
     * True when the player performs the rhythm strike and false when the CPU does. Only the
     * player's turn takes keys and shows notes.
     */
    private boolean playerTurn;
    /**
     * 0 while the notes scroll; 1 after the striker's action 8 starts and the blow waits for its
     * strike frame.
     */
    public byte rhythmState;
    /**
     * Per-side random item effects. Index 0 is drawn near the CPU and index 1 near the player, and
     * each lasts 37 ticks.
     */
    public byte[] itemTimers;
    public boolean[] medicineItem;
    public boolean[] itemOnLeft;
    /**
     * Set when the player is the fighter being counted in state 50; cpuCharging marks the CPU. The
     * player's key presses in state 50 only count while this is set.
     */
    private boolean playerCharging;
    /**
     * Plays 20 paints of flashing at the start of state 50 before the count begins.
     */
    private boolean fadeIn;
    /**
     * Set when a counted fighter gets up. In mode 0, paintRoundEnd and updateRoundEnd end the
     * match on a knockout only for a side with this flag set.
     */
    public boolean cpuHitPending;
    public boolean playerHitPending;
    /**
     * Ticks spent in state 50. At 91 the count ends and the downed fighter gets up.
     */
    private short idleTimer;
    /**
     * True from the end of a count until the next round's start text finishes in
     * paintRoundTransition. While set, it stops both hp-regain paths and the count check.
     */
    private boolean roundEnded;
    /**
     * Round number shown in the round banner; it rises after each count.
     */
    private byte roundNumber;
    private boolean cpuCharging;
    /**
     * Team-swap state for mode 2: which side changes, the outgoing member's slot, the animation
     * step, and the slide direction (false when the outgoing member was in action 6).
     */
    private boolean swapPlayerSide;
    private int swapIndex;
    private int swapStep;
    private boolean swapHit;
    /**
     * Y of the clock face and of its digits in the HUD.
     */
    private byte timerY;
    private int timerTextY;
    /**
     * Left edge of the CPU energy gauge: 240 - 6 - 16 = 218.
     */
    private int cpuBarX;
    /**
     * Counts ticks after a landed hit while hitFlash is set. At 5 both reset and frameDelay
     * returns to 70.
     */
    public byte retryCount;
    public boolean hitFlash;
    /**
     * Counts the CPU's idle decisions from 0 to 10, then wraps to 0. Reaching 10 lets the CPU fire
     * its held item.
     */
    public byte rageCount;
    /**
     * Set in mode 3 when exactly one side showed move 3. applyMove then skips the hp loss for most
     * items, and updateFreeze returns to state 49.
     */
    public boolean noDamage;
    /**
     * Per stage, pairs of key codes for the rhythm notes; either code of a pair hits the note.
     * pickRandomCombo refills the current stage's row but keeps its length: 6, 10 and 12 codes for
     * stages 0, 1 and 2.
     */
    private byte[][] comboSequences;
    /**
     * Note speed in pixels per tick: 3, 4 and 5 for stages 0, 1 and 2.
     */
    public byte rhythmSpeed;
    /**
     * Counts the flashing paints at the start of state 50; even values paint white.
     */
    public byte flashFrame;
    /**
     * Scrolling round digit during a count: bounceX is its x, bounceFrame the digit frame, and
     * bounceCount how long it has paused at x 125.
     */
    public int bounceX;
    public byte bounceFrame;
    public byte bounceCount;
    /**
     * Y of the banner text in the intro and the round transition; prepareIntro sets it to the
     * screen centre.
     */
    public int textY;
    /**
     * True when the player won the mode 3 move comparison, so the player strikes.
     */
    private boolean moveOutcome;
    /**
     * Mode 3 phase: 0 waits for a key, 1 and 2 cycle the moves, 3 waits for the winner's strike
     * frame, and 4 waits for both fighters to return to action 0.
     */
    private byte throwPhase;
    /**
     * Moves 0 to 3 shown on the mode 3 hand panels. Move 3 beats the other three.
     */
    private byte playerMove;
    private byte cpuMove;
    /**
     * Slide distances from the centre for the 13 steps each way of a team swap.
     */
    public int[] hitOffsets;
    /**
     * Speed-line rows as {x, y, width}, each one pixel high; drawSpeedLines moves them 15 px per
     * paint.
     */
    public int[][] platformRects;
    /**
     * Per-character sizes for placing the hit mark beside a fighter. drawCpu uses bodyHalfWidth
     * for the gap and drawPlayer uses bodyHalfHeight.
     */
    public int[] bodyHalfWidth;
    public int[] bodyHalfHeight;
    public int[] bodyOffset;
    /**
     * Layout of the full-screen panels on a 240-wide screen. panelWidth is 240 - 2 * 10 = 220, and
     * paintScore's text rows start at titleY + 36, spaced lineSpacing apart.
     */
    public short margin;
    public short titleY;
    public short lineSpacing;
    public int panelWidth;
    public short panelHeight;
    public short padding;
    /**
     * Tip box layout: 136 wide, centred at menuX = (240 - 136) / 2 = 52, with text 126 wide.
     * prepareTip resizes menuHeight to fit the text.
     */
    private int menuHeight;
    public int menuWidth;
    public int menuX;
    public int menuPad;
    public int menuInnerWidth;
    public int menuInnerPad;
    /**
     * Continues used after losses in mode 0. handleResultKey ends the run once it reaches 3.
     */
    public byte lossCount;

    /**
     * Sets the starting tables and layout; no assets load here. currentState -1 against nextState
     * 53 makes the first enterState run resetBattle, which starts the loading steps.
     */
    public BattleScreen(BoxingCanvas game) {
        this.playerHitFrame = -1;
        this.cpuHitFrame = -1;
        this.stageIndex = 0;
        this.hotspots = new short[][]{{20, 31, 0}, {23, 20, 1}, {52, 24, 1}, {101, 37, 1}, {130, 89, 0}, {161, 84, 1}, {18, 68, 1}, {148, 23, 0}, {76, 105, 1}};
        this.starOffsets = new byte[8];
        this.starDirections = new boolean[8];
        // Stars 1, 3, 4 and 6 start moving up and the rest down, so the stars bob out of step.
        this.starDirections[1] = true;
        this.starDirections[3] = true;
        this.starDirections[4] = true;
        this.starDirections[6] = true;
        this.particleDriftX = 30;
        this.particleDriftY = 100;
        this.playerTurn = true;
        this.itemTimers = new byte[2];
        this.medicineItem = new boolean[2];
        this.itemOnLeft = new boolean[2];
        this.roundNumber = 1;
        this.swapHit = true;
        this.timerY = 3;
        this.timerTextY = 13;
        this.comboSequences = new byte[][]{{2, 12, 8, 18, 4, 14}, {2, 12, 8, 18, 4, 14, 6, 16, 8, 18}, {2, 12, 8, 18, 4, 14, 8, 18, 8, 18, 6, 16}};
        this.bounceFrame = 1;
        this.margin = 10;
        this.titleY = 15;
        this.lineSpacing = 20;
        this.panelWidth = 240 - this.margin * 2;
        this.panelHeight = 267;
        this.padding = 10;
        this.menuHeight = 80;
        this.menuWidth = 136;
        this.menuX = (240 - this.menuWidth) / 2;
        this.menuPad = 5;
        this.menuInnerWidth = this.menuWidth - this.menuPad * 2;
        this.menuInnerPad = 10;
        this.game = game;
        this.initLayout();
        // Left at -1 rather than 53 so that enterState treats 53 as a change and prepares it.
        this.currentState = -1;
        this.nextState = 53;
    }

    /**
     * Fixes the layout to a 240 by 320 screen. The object starts at the centre, and the bounds and
     * the gauge position derive from the width.
     */
    private void initLayout() {
        screenWidth  = 240;
        screenHeight = 320;
        centerX      = screenWidth  / 2;
        centerY      = screenHeight / 2;
        attackX = centerX;
        attackY = centerY;
        maxX    = screenWidth - minX;
        cpuBarX = screenWidth - 6 - 16;
    }

    /**
     * Drops every asset and reference, releasing sprites and animations and clearing the heroes
     * before their slots are emptied. game is nulled as well, so no other method here can run
     * afterwards.
     */
    public final void release() {
        this.bodyHalfWidth = null;
        this.bodyHalfHeight = null;
        this.bodyOffset = null;
        this.platformRects = null;
        this.hitOffsets = null;
        if (this.fighterSheet != null) {
            // The sheet is disposed before its reference is dropped, as each Sprite and Animation
            // below is released before being nulled.
            this.fighterSheet.dispose();
        }
        this.fighterSheet = null;
        if (this.playerSprites != null) {
            for (int i = 0; i < this.playerSprites.length; i++) {
                if (this.playerSprites[i] != null) {
                    this.playerSprites[i].release();
                }
                this.playerSprites[i] = null;
            }
        }
        this.playerSprites = null;
        if (this.cpuSprites != null) {
            for (int i = 0; i < this.cpuSprites.length; i++) {
                if (this.cpuSprites[i] != null) {
                    this.cpuSprites[i].release();
                }
                this.cpuSprites[i] = null;
            }
        }
        this.cpuSprites = null;
        if (this.menuSprites != null) {
            for (int i = 0; i < this.menuSprites.length; i++) {
                if (this.menuSprites[i] != null) {
                    this.menuSprites[i].release();
                }
                this.menuSprites[i] = null;
            }
        }
        this.menuSprites = null;
        if (this.portraitSprite != null) {
            this.portraitSprite.release();
        }
        this.portraitSprite = null;
        if (this.numberSprite != null) {
            this.numberSprite.release();
        }
        this.numberSprite = null;
        if (this.barSprite != null) {
            this.barSprite.release();
        }
        this.barSprite = null;
        if (this.barFrameSprite != null) {
            this.barFrameSprite.release();
        }
        this.barFrameSprite = null;
        if (this.backgroundSprite != null) {
            this.backgroundSprite.release();
        }
        this.backgroundSprite = null;
        if (this.titleSprite != null) {
            this.titleSprite.release();
        }
        this.titleSprite = null;
        if (this.subtitleSprite != null) {
            this.subtitleSprite.release();
        }
        this.subtitleSprite = null;
        if (this.effectSprite != null) {
            this.effectSprite.release();
        }
        this.effectSprite = null;
        if (this.roundSprite != null) {
            this.roundSprite.release();
        }
        this.roundSprite = null;
        if (this.hitSprite != null) {
            hitSprite.release();
            hitSprite = null;
        }
        if (effectImages != null) {
            for (int i = 0; i < this.effectImages.length; i++) {
                this.effectImages[i] = null;
            }
            this.effectImages = null;
        }
        if (this.itemImages != null) {
            for (int i = 0; i < this.itemImages.length; i++) {
                this.itemImages[i] = null;
            }
            this.itemImages = null;
        }
        if (this.stageImages != null) {
            for (int i = 0; i < this.stageImages.length; i++) {
                this.stageImages[i] = null;
            }
            this.stageImages = null;
        }
        this.titleImages = null;
        if (this.cpuFighters != null) {
            // Hero.clear runs on each team member before its slot is emptied.
            for (int i = 0; i < this.cpuFighters.length; i++) {
                if (cpuFighters[i] != null) {
                    cpuFighters[i].clear();
                }
                this.cpuFighters[i] = null;
            }
            this.cpuFighters = null;
        }
        if (this.playerFighters != null) {
            for (int i = 0; i < this.playerFighters.length; i++) {
                if (playerFighters[i] != null) {
                    playerFighters[i].clear();
                }
                this.playerFighters[i] = null;
            }
            this.playerFighters = null;
        }
        this.particles = null;
        this.game = null;
        this.playerSprites = null;
        this.cpuSprites = null;
        this.menuSprites = null;
        this.portraitSprite = null;
        this.numberSprite = null;
        this.barSprite = null;
        this.barFrameSprite = null;
        this.backgroundSprite = null;
        this.titleSprite = null;
        this.subtitleSprite = null;
        this.effectSprite = null;
        this.roundSprite = null;
        this.hitSprite = null;
        this.titleImages = null;
        this.stageImages = null;
        this.effectImages = null;
        this.itemImages = null;
        this.playerFighters = null;
        this.cpuFighters = null;
        this.hotspots = null;
        this.starOffsets = null;
        this.starDirections = null;
        this.particles = null;
        this.comboSequences = null;
        this.itemTimers = null;
        this.medicineItem = null;
        this.itemOnLeft = null;
    }

    /**
     * Readies both teams for a new match according to the mode. Player stats are fixed. CPU stats
     * come from the stage and opponent tables (mode 0), the characterIndex profile (mode 1), a
     * random profile per member (mode 2), or are 500 hp each (mode 3). It also restarts the clock
     * and the item effects, sets up particles for stage 0, and positions the fighters; it runs
     * from prepareIntro.
     */
    private void resetRound() {
        this.game.fontImage = BoxingCanvas.imageLoader.loadImage("/word0");
        // 1188 ticks read as 99 on the HUD clock (1188 / 12).
        this.roundTimer = 1188;
        this.bodyHalfWidth = null;
        this.bodyHalfHeight = null;
        this.bodyOffset = null;
        // Per-character tables used to place the hit marks; character indexes select the entries
        // directly.
        this.bodyHalfWidth = new int[]{7, 3, 8, 35, 25, 25, 35, 18, 18};
        this.bodyHalfHeight = new int[]{7, 35, 8, 25, 35, 18, 35, 20, 18};
        this.bodyOffset = new int[]{28, 22, 20, 30, 36, 23, 25, 27, 23, 23};
        this.game.frameDelay = 70;
        this.playerWon = false;
        this.playerCharging = false;
        this.idleTimer = 0;
        this.itemTimers[1] = 0;
        this.itemTimers[0] = 0;
        this.playerHitFrame = -1;
        this.cpuHitFrame = -1;
        this.fadeIn = false;
        // Only slot 0 is set up outside mode 2; mode 2 sets up both team members.
        int count = 1;
        if (this.game.mode == 2) {
            count = this.playerFighters.length;
        }
        int pick = 0;
        int lastPick = 0;
        for (int i = 0; i < count; ++i) {
            this.playerFighters[i].reset();
            // Every player fighter starts at 250 hp, power 20 and defense 10 whatever the
            // character; paintScore shows the hp row out of 250.
            this.playerFighters[i].maxHp = 250;
            this.playerFighters[i].hp = 250;
            this.playerFighters[i].isPlayer = true;
            this.playerFighters[i].character = this.game.pickedChars[i];
            this.playerFighters[i].power = 20;
            this.playerFighters[i].defense = 10;
            this.playerFighters[i].performAction((byte) 0);
            this.cpuFighters[i].reset();
            switch (this.game.mode) {
                case 0: {
                    // The chained assignment starts the CPU at full hp: hp and maxHp both take the
                    // table value for this stage and opponent.
                    this.cpuFighters[i].hp = this.cpuFighters[i].maxHp = GameData.lifeTable[this.game.stage][this.game.opponentIndex];
                    this.cpuFighters[i].power = GameData.energyTable[this.game.stage][this.game.opponentIndex];
                    this.cpuFighters[i].defense = GameData.defenseTable[this.game.stage][this.game.opponentIndex];
                    this.cpuFighters[i].dodgeChance = GameData.dodgeChanceTable[this.game.stage][this.game.opponentIndex];
                    this.cpuFighters[i].blockChance = GameData.blockChanceTable[this.game.stage][this.game.opponentIndex];
                    this.cpuFighters[i].counterChance = GameData.counterChanceTable[this.game.stage][this.game.opponentIndex];
                    this.cpuFighters[i].attackChance = GameData.attackChanceTable[this.game.stage][this.game.opponentIndex];
                    break;
                }
                case 1: {
                    this.cpuFighters[i].hp = this.cpuFighters[i].maxHp = GameData.lifeLevels[this.characterIndex];
                    this.cpuFighters[i].power = GameData.powerLevels[this.characterIndex];
                    this.cpuFighters[i].defense = GameData.defenseLevels[this.characterIndex];
                    this.cpuFighters[i].dodgeChance = GameData.dodgeChanceLevels[this.characterIndex];
                    this.cpuFighters[i].blockChance = GameData.blockChanceLevels[this.characterIndex];
                    this.cpuFighters[i].counterChance = GameData.counterChanceLevels[this.characterIndex];
                    this.cpuFighters[i].attackChance = GameData.attackChanceLevels[this.characterIndex];
                    break;
                }
                case 2: {
                    // each team member gets a different random profile
                    while (pick == lastPick) {
                        // Because pick and lastPick both start at 0, the first member keeps
                        // drawing until it gets 1 or 2. The second redraws until it differs from
                        // the first, so after a first pick of 2 it gets 0 or 1.
                        pick = BoxingCanvas.randomInt(3);
                    }
                    lastPick = pick;
                    this.cpuFighters[i].hp = this.cpuFighters[i].maxHp = GameData.lifeLevels[lastPick];
                    this.cpuFighters[i].power = GameData.powerLevels[lastPick];
                    this.cpuFighters[i].defense = GameData.defenseLevels[lastPick];
                    this.cpuFighters[i].dodgeChance = GameData.dodgeChanceLevels[lastPick];
                    this.cpuFighters[i].blockChance = GameData.blockChanceLevels[lastPick];
                    this.cpuFighters[i].counterChance = GameData.counterChanceLevels[lastPick];
                    this.cpuFighters[i].attackChance = GameData.attackChanceLevels[lastPick];
                    break;
                }
                // Mode 3 only touches slot 0 and sets 500 hp on both sides; the other CPU stats
                // stay as reset left them.
                case 3: {
                    this.playerFighters[0].maxHp = 500;
                    this.playerFighters[0].hp = 500;
                    this.cpuFighters[0].maxHp = 500;
                    this.cpuFighters[0].hp = 500;
                    break;
                }
                default:
                    break;
            }
            this.cpuFighters[i].isPlayer = false;
            this.cpuFighters[i].character = this.game.opponents[i];
            this.cpuFighters[i].performAction((byte) 0);
        }
        // Three layers of 30 particles, three ints each.
        this.particles = new int[3][30][3];
        if (this.stageIndex == 0) {
            this.renderMode = 1;
            this.randomizeParticles();
        }
        else {
            this.renderMode = 0;
        }
        this.comboIndex = 0;
        // enterState copies nextState only after this preparation runs. So in mode 3 the screen
        // goes straight to the throw state 49, and the intro state 52 is skipped.
        if (this.game.mode == 3) {
            this.nextState = 49;
            this.throwPhase = 0;
        }
        // Runs after the characters are assigned, since the positions depend on them.
        this.computeFighterY();
    }

    /**
     * Fight tick for state 41: item effects, tips, hero updates, then (once keys are allowed) the
     * attacks and the knockout checks for the mode, and finally the clock. Several checks can
     * write nextState in the same tick and the last write wins; for example, a mode 0 CPU knockout
     * checked after a player knockout overrides it.
     */
    private void updateState() {
        this.frameCounter++;
        // Wraps to 1, not 0, keeping frameCounter positive during the fight.
        if (this.frameCounter > 60000) {
            this.frameCounter = 1;
        }
        // Restored every tick, so the 20 set by a hit landing later in this tick lasts only until
        // the next tick.
        this.game.frameDelay = 70;
        for (int i = 0; i < 2; ++i) {
            if (this.itemTimers[i] > 0) {
                this.itemTimers[i]--;
            }
            else {
                // Each side starts an item effect on its own whenever randomInt(1000) is 10 or
                // less, and the effect then shows for 37 frames. medicineItem picks the image that
                // drawPlayerItem and drawCpuItem use, and itemOnLeft picks the left or right side.
                if (BoxingCanvas.randomInt(1000) <= 10) {
                    this.itemTimers[i] = 37;
                    // kind runs from 8 to 14, and only 10 picks the medicine image: one value in
                    // seven.
                    int kind = BoxingCanvas.randomInt(7);
                    kind += 8;
                    if (kind == 10) {
                        this.medicineItem[i] = true;
                    }
                    else {
                        this.medicineItem[i] = false;
                    }
                    if (BoxingCanvas.randomInt(100) > 50) {
                        this.itemOnLeft[i] = true;
                    }
                    else {
                        this.itemOnLeft[i] = false;
                    }
                }
            }
        }
        // Each tip is shown once: tipShown[n] is set when tip n is raised, and tipIndex
        // carries n to prepareTip. Tip 1 waits for an item effect on the player's side; tip 0
        // fires on the first fight frame.
        if (!this.game.tipShown[1] && this.itemTimers[1] > 0) {
            this.nextState = 61;
            this.tipIndex = 1;
            this.game.tipShown[1] = true;
        }
        else if (!this.game.tipShown[0]) {
            this.nextState = 61;
            this.tipIndex = 0;
            this.game.tipShown[0] = true;
        }
        // Both active heroes advance before any hit is judged this tick.
        this.playerFighters[this.playerIndex].update();
        this.cpuFighters[this.cpuIndex].update();
        // When the player's sprite reports state 1, the player returns to action 0.
        if (this.playerSprites[this.playerIndex].state == 1) {
            this.playerFighters[this.playerIndex].performAction((byte) 0);
        }
        // Attacks, knockouts and the flying object run only once game.transitionTimer is below -11, the
        // same gate that lets handleFightKey take keys.
        if (this.game.transitionTimer < -11) {
            this.resolvePlayerAttack();
            this.resolveCpuAttack();
            this.updateFly();
            if (this.hitFlash) {
                this.retryCount++;
                if (this.retryCount == 5) {
                    this.hitFlash = false;
                    this.retryCount = 0;
                    this.game.frameDelay = 70;
                }
            }
            switch (this.game.mode) {
                case 0: {
                    if (this.playerFighters[this.playerIndex].hp < 1) {
                        // Mode 0: a knockout of a fighter with counter 0 starts a count (state
                        // 50). Both fighters are reset to action 0 and the downed one takes action
                        // 9. Otherwise the round end (55) follows with endState 1.
                        if (this.playerFighters[this.playerIndex].counter == 0) {
                            this.cpuFighters[this.cpuIndex].performAction((byte) 0);
                            this.cpuFighters[this.cpuIndex].update();
                            this.playerFighters[this.playerIndex].performAction((byte) 0);
                            this.playerFighters[this.playerIndex].update();
                            this.playerFighters[this.playerIndex].performAction((byte) 9);
                            this.playerCharging = true;
                            this.playerFighters[this.playerIndex].hp = 0;
                            this.idleTimer = 0;
                            this.nextState = 50;
                            this.fadeIn = true;
                            this.flashFrame = 0;
                            this.bounceX = 0;
                            this.bounceFrame = 1;
                            this.bounceCount = 0;
                            // The flashing at the start of state 50 runs with frameDelay 20.
                            this.game.frameDelay = 20;
                        }
                        else {
                            this.endState = 1;
                            this.nextState = 55;
                        }
                    }
                    if (this.cpuFighters[this.cpuIndex].hp < 1) {
                        if (this.cpuFighters[this.cpuIndex].counter == 0) {
                            this.cpuFighters[this.cpuIndex].performAction((byte) 0);
                            this.cpuFighters[this.cpuIndex].update();
                            this.playerFighters[this.playerIndex].performAction((byte) 0);
                            this.playerFighters[this.playerIndex].update();
                            this.cpuFighters[this.cpuIndex].performAction((byte) 9);
                            this.playerCharging = false;
                            this.cpuFighters[this.cpuIndex].hp = 0;
                            this.nextState = 50;
                            this.cpuCharging = true;
                            this.fadeIn = true;
                            this.flashFrame = 0;
                            this.bounceX = 0;
                            this.bounceFrame = 1;
                            this.bounceCount = 0;
                            this.game.frameDelay = 20;
                        }
                        else {
                            this.endState = 1;
                            this.nextState = 55;
                        }
                    }
                    break;
                }
                // Mode 1: any knockout ends the round.
                case 1: {
                    if (this.playerFighters[this.playerIndex].hp < 1) {
                        this.endState = 1;
                        this.nextState = 55;
                        break;
                    }
                    if (this.cpuFighters[this.cpuIndex].hp < 1) {
                        this.endState = 1;
                        this.nextState = 55;
                    }
                    break;
                }
                // Mode 2: a knocked-out member is swapped through state 54 when the other slot
                // still has hp; if that member is down too, the round ends. For example, with
                // member 0 down and member 1 at 40 hp, playerDownFlag is set and the swap starts.
                // prepareSwap advances playerIndex itself, since nextPlayer here is only a local
                // copy.
                case 2: {
                    int nextPlayer = this.playerIndex;
                    if (this.playerFighters[nextPlayer].hp < 1) {
                        this.playerFighters[nextPlayer].hp = 0;
                        this.swapPlayerSide = true;
                        this.swapIndex = nextPlayer;
                        nextPlayer++;
                        if (nextPlayer >= this.playerFighters.length) {
                            nextPlayer = 0;
                        }
                        if (this.playerFighters[nextPlayer].hp < 1) {
                            this.endState = 1;
                            this.nextState = 55;
                            break;
                        }
                        this.playerDownFlag = true;
                        this.nextState = 54;
                        break;
                    }
                    if (this.cpuFighters[this.cpuIndex].hp < 1) {
                        int nextCpu = this.cpuIndex;
                        this.cpuFighters[nextCpu].hp = 0;
                        this.swapPlayerSide = false;
                        this.swapIndex = nextCpu;
                        nextCpu++;
                        if (nextCpu >= this.playerFighters.length) {
                            nextCpu = 0;
                        }
                        if (this.cpuFighters[nextCpu].hp < 1) {
                            this.endState = 1;
                            this.nextState = 55;
                            break;
                        }
                        this.cpuDownFlag = true;
                        this.nextState = 54;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // A positive game.transitionTimer counts down, and reaching 0 moves to the result state 51.
        if (this.game.transitionTimer > 0) {
            this.game.transitionTimer--;
        }
        else if (this.game.transitionTimer == 0) {
            this.nextState = 51;
        }
        // At one decrement per two ticks, a full clock of 1188 lasts 2376 ticks.
        if (this.frameCounter % 2 == 0) {
            this.roundTimer--;
        }
        // A timeout always goes to the round end with endState 1, and the raised timeoutCount
        // makes that state compare hp instead of showing a knockout.
        if (this.roundTimer < 1) {
            this.endState = 1;
            this.timeoutCount++;
            this.nextState = 55;
        }
    }

    /**
     * Lands the player's punch (actions 4, 5 and 8) once per swing: on the frame where the
     * sprite's tick equals GameData.playerPunchTicks for the player's character. It also needs the CPU in the
     * same attackPhase or with no attackTimer left.
     */
    private void resolvePlayerAttack() {
        Hero player = this.playerFighters[this.playerIndex];
        Hero cpu = this.cpuFighters[this.cpuIndex];
        if ((player.action == 4 || player.action == 5 || player.action == 8)
                && (player.attackPhase == cpu.attackPhase || cpu.attackTimer < 1)
                && this.playerSprites[this.playerIndex].tick == GameData.playerPunchTicks[player.character]) {
            // extraTimer counts landed swings. Once it passes 4 and the player is idle, the else
            // branch below starts action 14.
            player.extraTimer++;
            // Any CPU action other than 1 takes the hit; action 1 sends the punch into the blocked
            // branch below.
            if (cpu.action != 1) {
                // Base damage is 20 minus the CPU's defense, floored at 0. For example, defense 8
                // gives 12, and action 8 doubles it to 24 with a screen shake.
                int damage;
                if ((damage = 20 - cpu.defense) < 0) {
                    damage = 0;
                }
                if (player.action == 8) {
                    damage = (20 - cpu.defense) * 2;
                    this.startShake(true, true, 4);
                }
                // hp may go below zero; the knockout checks in updateState test hp < 1.
                cpu.hp = cpu.hp - damage;
                // Each side gains energy from the exchange only while still alive: 6 for the CPU
                // taking the hit, 3 for the player landing it.
                if (cpu.hp > 0) {
                    cpu.addEnergy(6);
                }
                if (player.hp > 0) {
                    player.addEnergy(3);
                }
                // Action 4 knocks the CPU into action 7 and sets counterFlag, which makes
                // paintRoundEnd slide right. Actions 5 and 8 give action 6 and a left slide.
                if (player.action == 4) {
                    this.playerSprites[this.playerIndex].startShake(true, true, 3, 3);
                    cpu.performAction((byte) 7);
                    this.counterFlag = true;
                }
                else {
                    this.playerSprites[this.playerIndex].startShake(true, true, 3, 3);
                    this.counterFlag = false;
                    cpu.performAction((byte) 6);
                }
                this.game.frameDelay = 20;
                this.hitFlash = true;
            }
            else {
                this.cpuSprites[this.cpuIndex].startShake(true, true, 3, 3);
                if (player.action == 8) {
                    int damage;
                    if ((damage = 20 - cpu.defense) < 0) {
                        damage = 0;
                    }
                    int halfDamage = damage / 2;
                    cpu.hp = cpu.hp - halfDamage;
                    cpu.setAction((byte) 0, GameData.gridSizes[0]);
                }
                else {
                    cpu.applyState((byte) 34);
                }
            }
        }
        else if (player.action == 0 && player.extraTimer > 4) {
            player.performAction((byte) 14);
        }
        // playerCycle steps through 0, 1 and 2 on every tick that the player holds full energy
        // (60).
        if (player.energy == 60) {
            this.playerCycle++;
            if (this.playerCycle >= 3) {
                this.playerCycle = 0;
            }
        }
    }

    /**
     * CPU decisions, skipped while its pose is 31 or 32. The percentages come from the profile set
     * in resetRound: dodgeChance is the chance to answer a punch with action 2 or 3, blockChance the
     * chance of action 1, counterChance the chance to punch back from action 1, and attackChance the
     * chance to attack.
     */
    private void resolveCpuAttack() {
        Hero player = this.playerFighters[this.playerIndex];
        Hero cpu = this.cpuFighters[this.cpuIndex];
        if (cpu.pose != 31 && cpu.pose != 32) {
            // Reacting to a player punch: the dodge roll comes first, and the block roll happens
            // only when it fails. So dodgeChance 30 with blockChance 40 blocks about 28 percent of
            // punches. A dodge mirrors the punch: action 5 is met with action 3, and action 4 with
            // action 2.
            if (cpu.action == 0 && (player.action == 4 || player.action == 5)) {
                if (BoxingCanvas.randomInt(100) < cpu.dodgeChance) {
                    if (player.action == 5) {
                        cpu.performAction((byte) 3);
                    }
                    else if (player.action == 4) {
                        cpu.performAction((byte) 2);
                    }
                }
                else if (BoxingCanvas.randomInt(100) < cpu.blockChance) {
                    cpu.performAction((byte) 1);
                }
            }
            else if (cpu.action == 1) {
                if (BoxingCanvas.randomInt(100) < cpu.counterChance) {
                    if (player.action == 5) {
                        cpu.performAction((byte) 5);
                    }
                    else if (player.action == 4) {
                        cpu.performAction((byte) 4);
                    }
                }
            }
            else if (cpu.action == 0 && cpu.skillTimer == 0) {
                final int roll = BoxingCanvas.randomInt(100);
                // Full energy (60) is spent on the CPU's rhythm strike. With playerTurn false,
                // state 48 runs without notes or keys.
                if (cpu.energy == 60) {
                    cpu.energy = 0;
                    this.playerTurn = false;
                    this.nextState = 48;
                }
                else if (cpu.hp * 100 / cpu.maxHp > 30) {
                    if (roll < cpu.attackChance) {
                        if (BoxingCanvas.randomInt(100) < 50) {
                            cpu.performAction((byte) 4);
                        }
                        else {
                            cpu.performAction((byte) 5);
                        }
                        if (BoxingCanvas.randomInt(100) < -10) {
                            cpu.dodgeTimer = 30;
                        }
                    }
                    else if (cpu.itemId < 0 && this.itemTimers[0] > 0 && this.itemTimers[0] < 27) {
                        if (BoxingCanvas.randomInt(100) < 50) {
                            cpu.performAction((byte) 2);
                        }
                        else {
                            cpu.performAction((byte) 3);
                        }
                    }
                    else if (BoxingCanvas.randomInt(100) < 90 && cpu.itemId > -1) {
                        // rageCount runs 1 to 10 and then wraps to 0, so the item fires on the
                        // tenth such pass and then on every eleventh.
                        this.rageCount = (byte) (++this.rageCount % 11);
                        if (this.rageCount == 10) {
                            this.checkChargeHit(false);
                        }
                    }
                    else if (this.itemTimers[0] > 0 && this.itemTimers[0] < 18) {
                        if (BoxingCanvas.randomInt(100) < 50) {
                            cpu.performAction((byte) 2);
                        }
                        else {
                            cpu.performAction((byte) 3);
                        }
                    }
                }
                else if (roll < cpu.attackChance) {
                    if (BoxingCanvas.randomInt(100) < 50) {
                        cpu.performAction((byte) 4);
                    }
                    else {
                        cpu.performAction((byte) 5);
                    }
                    if (BoxingCanvas.randomInt(100) < -10) {
                        cpu.dodgeTimer = 30;
                    }
                }
                else {
                    if (this.itemTimers[0] > 0 && this.itemTimers[0] < 27) {
                        if (BoxingCanvas.randomInt(100) < 50) {
                            cpu.performAction((byte) 2);
                        }
                        else {
                            cpu.performAction((byte) 3);
                        }
                    }
                    this.rageCount = (byte) (++this.rageCount % 11);
                    if (cpu.itemId >= 0 && this.rageCount == 10) {
                        this.checkChargeHit(false);
                    }
                }
            }
            else if ((cpu.action == 4 || cpu.action == 5) && player.attackPhase == cpu.attackPhase
                    && this.cpuSprites[this.cpuIndex].tick == GameData.cpuPunchTicks[cpu.character]) {
                cpu.extraTimer++;
                if (player.action != 1) {
                    if (BoxingCanvas.randomInt(100) < -10) {
                        cpu.dodgeTimer = 30;
                        if (cpu.hp > 0) {
                            cpu.addEnergy(5);
                        }
                    }
                    // Damage is the CPU's power minus 10 and ignores the player's defense, so
                    // power 25 takes 15 hp.
                    int damage = cpu.power - 10;
                    player.hp -= damage;
                    // As for the player: 3 energy to the CPU for landing the hit and 6 to the
                    // player for taking it, each only while alive.
                    if (cpu.hp > 0) {
                        cpu.addEnergy(3);
                    }
                    if (player.hp > 0) {
                        player.addEnergy(6);
                    }
                    if (BoxingCanvas.soundOn) {
                        this.game.soundPlayer.selectTrack(5);
                        this.game.soundPlayer.playTrack(1);
                    }
                    // Action 4 pushes the player into action 7 with counterFlag set; action 5
                    // pushes it into action 6.
                    if (cpu.action == 4) {
                        this.cpuSprites[this.cpuIndex].startShake(true, true, 3, 3);
                        this.counterFlag = true;
                        player.performAction((byte) 7);
                    }
                    else {
                        this.cpuSprites[this.cpuIndex].startShake(true, true, 3, 3);
                        this.counterFlag = false;
                        player.performAction((byte) 6);
                    }
                    this.game.frameDelay = 20;
                    this.hitFlash = true;
                }
                else {
                    player.applyState((byte) 34);
                    this.playerSprites[this.playerIndex].startShake(true, true, 3, 3);
                }
            }
        }
        if (cpu.energy == 60) {
            this.cpuCycle++;
            if (this.cpuCycle >= 3) {
                this.cpuCycle = 0;
            }
        }
    }

    /**
     * Fires the holder's item (itemId >= 0) when neither actionTimer nor skillTimer is above 0.
     * The item becomes the holder's skillId and the target's weaponId, and the target's blockTimer
     * starts at 6 for drawItemEffect. itemId is cleared so each item is spent once. Item 7 goes on
     * to the freeze state 56.
     */
    private void checkChargeHit(final boolean fromPlayer) {
        Hero hero;
        Hero hero2;
        if (fromPlayer) {
            hero = this.playerFighters[this.playerIndex];
            hero2 = this.cpuFighters[this.cpuIndex];
        }
        else {
            hero = this.cpuFighters[this.cpuIndex];
            hero2 = this.playerFighters[this.playerIndex];
        }
        if (hero.itemId < 0) {
            return;
        }
        // The holder takes action 17 for 10. skillId keeps the spent item for applyMove, and the
        // target's weaponId records it too.
        if (hero.actionTimer <= 0 && hero.skillTimer <= 0) {
            hero.setAction((byte) 17, 10);
            hero2.blockTimer = 6;
            hero.skillId = hero.itemId;
            hero2.weaponId = hero.skillId;
            hero.itemId = -1;
            if (hero.skillId == 7) {
                this.nextState = 56;
            }
        }
    }

    /**
     * Applies the effect of a fired item to the other fighter, chosen by the user's skillId;
     * fromCpu makes the CPU the user. Most items take 30 hp, or 10 when the target is in action 1.
     * Items 0 to 6 skip that loss while noDamage is set, item 8 does not, item 9 takes no hp, and
     * item 7 has no case here.
     */
    public final void applyMove(final boolean fromCpu) {
        Hero hero;
        Hero hero2;
        Sprite sprite;
        if (fromCpu) {
            hero = this.cpuFighters[this.cpuIndex];
            hero2 = this.playerFighters[this.playerIndex];
            sprite = this.cpuSprites[this.cpuIndex];
        }
        else {
            hero = this.playerFighters[this.playerIndex];
            hero2 = this.cpuFighters[this.cpuIndex];
            sprite = this.playerSprites[this.playerIndex];
        }
        switch (hero.skillId) {
            case 0: {
                if (!noDamage) {
                    if (hero2.action == 1) {
                        hero2.hp -= 10;
                    }
                    else {
                        hero2.hp -= 30;
                    }
                }
                // Items 0, 5 and 6 also set the user's skillTimer to GameData.gridSizes[0]; the
                // CPU's idle decisions wait for skillTimer 0.
                hero.skillTimer = GameData.gridSizes[0];
                hero2.performAction((byte) 6);
                break;
            }
            case 1: {
                if (!noDamage) {
                    if (hero2.action == 1) {
                        hero2.hp -= 10;
                    }
                    else {
                        hero2.hp -= 30;
                    }
                }
                // Item 1 also removes any item the target holds.
                hero2.itemId = -1;
                hero2.performAction((byte) 6);
                break;
            }
            case 2: {
                // Item 2 puts the target in action 12 before the action 1 test, then calls
                // setState 31 with 1 on a block or 3 otherwise.
                hero2.performAction((byte) 12);
                if (!noDamage) {
                    if (hero2.action == 1) {
                        hero2.hp -= 10;
                        hero2.setState((byte) 31, 1);
                        break;
                    }
                    hero2.hp -= 30;
                    hero2.setState((byte) 31, 3);
                }
                break;
            }
            case 3: {
                if (!noDamage) {
                    if (hero2.action == 1) {
                        hero2.hp -= 10;
                    }
                    else {
                        hero2.hp -= 30;
                    }
                }
                hero2.applyState((byte) 33);
                break;
            }
            // Item 4 also drains energy, 10 on a block or 20 otherwise, floored at 0.
            case 4: {
                if (!noDamage) {
                    if (hero2.action == 1) {
                        hero2.hp -= 10;
                        hero2.energy -= 10;
                        hero2.performAction((byte) 0);
                    }
                    else {
                        hero2.hp -= 30;
                        hero2.energy -= 20;
                        hero2.performAction((byte) 7);
                    }
                }
                if (hero2.energy < 0) {
                    hero2.energy = 0;
                }
                break;
            }
            case 5: {
                if (!noDamage) {
                    if (hero2.action == 1) {
                        hero2.hp -= 10;
                    }
                    else {
                        hero2.hp -= 30;
                    }
                }
                hero.skillTimer = GameData.gridSizes[0];
                hero2.performAction((byte) 6);
                break;
            }
            case 6: {
                if (!noDamage) {
                    if (hero2.action == 1) {
                        hero2.hp -= 10;
                    }
                    else {
                        hero2.hp -= 30;
                    }
                }
                hero.skillTimer = GameData.gridSizes[0];
                hero2.performAction((byte) 35);
                // Item 6 restarts frameCounter at 1.
                this.frameCounter = 1;
                break;
            }
            // Item 8 hits even when noDamage is set. It clears comboTimer, so drawCpu or
            // drawPlayer shows the effect frames from 0, and it shakes both the user's sprite and
            // the screen.
            case 8: {
                if (hero2.action == 1) {
                    hero2.hp -= 10;
                }
                else {
                    hero2.hp -= 30;
                }
                hero2.comboTimer = 0;
                hero2.performAction((byte) 10);
                sprite.startShake(true, true, 3, 3);
                startShake(true, true, 4);
                break;
            }
            // Item 9 empties the target's energy without doing damage.
            case 9: {
                hero2.energy = 0;
                hero2.performAction((byte) 11);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Preparation for state 48. It restarts the notes at x 225 with a speed set by the stage and
     * refills the stage's combo row with random note pairs. frameCounter -1 means no hit spark is
     * showing.
     */
    private void pickRandomCombo() {
        this.comboIndex = 0;
        this.rhythmX = 225;
        this.rhythmState = 0;
        this.game.frameDelay = 70;
        if (this.game.stage == 0) {
            this.rhythmSpeed = 3;
        }
        else if (this.game.stage == 1) {
            this.rhythmSpeed = 4;
        }
        else if (this.game.stage == 2) {
            this.rhythmSpeed = 5;
        }
        this.frameCounter = -1;
        int choice = 0;
        // Each pass writes one pair, and the ++i inside a case moves i onto the pair's second
        // slot, so the loop fills whole pairs. Stage 0 draws choices 0 to 2 (pairs 2/12, 8/18 and
        // 4/14); stage 1 adds 6/16 and a second 8/18; stage 2 adds a second 6/16.
        for (int i = 0; i < this.comboSequences[this.game.stage].length; ++i) {
            if (this.game.stage == 0) {
                choice = BoxingCanvas.randomInt(3);
            }
            else if (this.game.stage == 1) {
                choice = BoxingCanvas.randomInt(5);
            }
            else if (this.game.stage == 2) {
                choice = BoxingCanvas.randomInt(6);
            }
            switch (choice) {
                case 0: {
                    this.comboSequences[this.game.stage][i] = 2;
                    this.comboSequences[this.game.stage][++i] = 12;
                    break;
                }
                case 1: {
                    this.comboSequences[this.game.stage][i] = 8;
                    this.comboSequences[this.game.stage][++i] = 18;
                    break;
                }
                case 2: {
                    this.comboSequences[this.game.stage][i] = 4;
                    this.comboSequences[this.game.stage][++i] = 14;
                    break;
                }
                case 3: {
                    this.comboSequences[this.game.stage][i] = 6;
                    this.comboSequences[this.game.stage][++i] = 16;
                    break;
                }
                case 4: {
                    this.comboSequences[this.game.stage][i] = 8;
                    this.comboSequences[this.game.stage][++i] = 18;
                    break;
                }
                case 5: {
                    this.comboSequences[this.game.stage][i] = 6;
                    this.comboSequences[this.game.stage][++i] = 16;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Tick of state 48 for either side. While the notes scroll, a note that slips past unhit fails
     * the player's turn back to the fight, and the CPU's turn starts its strike once rhythmX
     * reaches 200. Once striking, the blow lands on the striker's strike frame for 10 or 30 hp,
     * followed by a knock-back and the round end.
     */
    private void updateRhythm() {
        Hero hero = this.playerFighters[this.playerIndex];
        Hero hero2 = this.cpuFighters[this.cpuIndex];
        Sprite sprite = this.playerSprites[this.playerIndex];
        // hero is the striker and hero2 the target.
        if (!this.playerTurn) {
            hero = this.cpuFighters[this.cpuIndex];
            sprite = this.cpuSprites[this.cpuIndex];
            hero2 = this.playerFighters[this.playerIndex];
        }
        // Tip 3 shows before the first player strike. handleTipKey returns here without rerunning
        // pickRandomCombo.
        if (this.playerTurn && !this.game.tipShown[3]) {
            this.nextState = 61;
            this.tipIndex = 3;
            this.game.tipShown[3] = true;
        }
        // The CPU's turn has no notes to hit. Starting from 225 at speed 3, rhythmX reaches 198
        // after nine ticks, and the strike starts on the tenth.
        if (!this.playerTurn && this.rhythmState == 0 && this.rhythmX <= 200) {
            this.rhythmState = 1;
            this.cpuFighters[this.cpuIndex].performAction((byte) 8);
        }
        if (this.rhythmState == 0) {
            this.rhythmX -= this.rhythmSpeed;
            if (this.playerTurn) {
                for (int i = 0; i < this.comboSequences[this.game.stage].length; i += 2) {
                    // A note counts as missed once its x falls to 108 or below, just left of
                    // checkRhythmHit's window of 109 to 131, while comboIndex has not passed it;
                    // the attack then fails back to state 41.
                    if (Math.abs(this.rhythmX + GameData.noteOffsets[i]) <= 108 && this.comboIndex < i + 1) {
                        this.nextState = 41;
                        // currentState is written as well, so update stops calling this method
                        // straight away; state 41 has no preparation to skip.
                        this.currentState = 41;
                        return;
                    }
                }
            }
            return;
        }
        if (this.rhythmState != 1) {
            return;
        }
        // rhythmState 1 waits for the attacker's sprite to reach the strike frame from
        // GameData.furyHitTicks, so the blow lands once, on that frame.
        final byte hitFrame = GameData.furyHitTicks[hero.character];
        if (sprite.tick != hitFrame) {
            return;
        }
        // The strike only hurts a target whose attackPhase is 0; otherwise it fizzles back to the
        // fight.
        if (hero2.attackPhase == 0) {
            this.startShake(true, true, 4);
            int damage;
            if (hero2.action == 1) {
                damage = 10;
            }
            else {
                damage = 30;
            }
            hero2.hp -= damage;
            if (this.playerTurn) {
                if (BoxingCanvas.soundOn) {
                    this.game.soundPlayer.selectTrack(4);
                    this.game.soundPlayer.playTrack(1);
                }
                // The knock-back side depends on the striker's character: a true flag gives action
                // 7 and a right slide, and false gives action 6 and a left slide.
                if (GameData.solidFlags[this.playerFighters[this.playerIndex].character]) {
                    hero2.performAction((byte) 7);
                    this.counterFlag = true;
                }
                else {
                    hero2.performAction((byte) 6);
                    this.counterFlag = false;
                }
            }
            else {
                if (BoxingCanvas.soundOn) {
                    this.game.soundPlayer.selectTrack(4);
                    this.game.soundPlayer.playTrack(1);
                }
                if (GameData.passableFlags[this.cpuFighters[this.cpuIndex].character]) {
                    this.counterFlag = true;
                    hero2.performAction((byte) 7);
                }
                else {
                    hero2.performAction((byte) 6);
                    this.counterFlag = false;
                }
            }
            // endState is 1 only when this strike knocks the target out. In mode 0 the target must
            // also have counter above 0; otherwise endState 0 returns to the fight, where
            // updateState starts a count for hp below 1.
            this.nextState = 55;
            if (this.game.mode == 0) {
                if (hero2.hp < 1 && hero2.counter > 0) {
                    this.endState = 1;
                    return;
                }
                this.endState = 0;
                return;
            }
            if (hero2.hp < 1) {
                this.endState = 1;
                return;
            }
            this.endState = 0;
            return;
        }
        this.nextState = 41;
        this.currentState = 41;
    }

    /**
     * Judges a key on the player's rhythm turn. The key must arrive while a note is in the window
     * around x 120 and must be either code of the next expected pair. While the notes scroll, a
     * wrong key or an empty window ends the attack; after the last pair, the player strikes.
     */
    private void checkRhythmHit(final int key) {
        int i;
        // find the note that is currently over the hit marker
        for (i = 0; i < this.comboSequences[this.game.stage].length && Math.abs(this.rhythmX + GameData.noteOffsets[i] - 120) >= 12; i += 2) {
        }
        // The window is |x - 120| < 12, which is x from 109 to 131. With rhythmX 100 and an offset
        // of 20, the note sits at 120 and counts.
        if (i >= this.comboSequences[this.game.stage].length) {
            this.nextState = 41;
            this.currentState = 41;
            return;
        }
        // Only the note at comboIndex counts, so pressing for a later note early fails. A hit
        // restarts the spark counter at 0 for paintCountdown.
        if (this.comboIndex == i && (key == this.comboSequences[this.game.stage][this.comboIndex] || key == this.comboSequences[this.game.stage][this.comboIndex + 1])) {
            this.frameCounter = 0;
            this.comboIndex += 2;
        }
        else if (this.rhythmState == 0) {
            this.nextState = 41;
            this.currentState = 41;
            return;
        }
        // comboA counts completed strikes and adds comboA * multiplier * 10 to computeScore.
        if (this.comboIndex >= this.comboSequences[this.game.stage].length && this.rhythmState == 0) {
            this.playerFighters[this.playerIndex].comboA++;
            this.rhythmState = 1;
            this.playerFighters[this.playerIndex].performAction((byte) 8);
        }
    }

    /**
     * Draws state 48 on black, without the stage, with the note lane shown only on the player's
     * turn.
     */
    private void paintBattle(final Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        this.drawCpu(graphics);
        this.drawPlayer(graphics);
        this.drawHud(graphics);
        this.game.drawSoftKey(graphics, "\u83dc\u5355", 1);
        if (this.playerTurn) {
            this.paintCountdown(graphics);
        }
    }

    /**
     * Draws the note lane: one cursor frame per pair, the marker image at x 112, and the hit spark
     * for the last note hit. The notes bob between y 45 and 49, switching every 250 ms of
     * wall-clock time.
     */
    private void paintCountdown(final Graphics graphics) {
        int icon = 3;
        final long now = System.currentTimeMillis();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16711680);
        for (int i = 0; i < this.comboSequences[this.game.stage].length; i += 2) {
            // Pair codes map to cursor frames: 2/12 to 0, 8/18 to 1, 6/16 to 2 and 4/14 to 3.
            switch (this.comboSequences[this.game.stage][i]) {
                case 2:
                case 12: {
                    icon = 0;
                    break;
                }
                case 4:
                case 14: {
                    icon = 3;
                    break;
                }
                case 6:
                case 16: {
                    icon = 2;
                    break;
                }
                case 8:
                case 18: {
                    icon = 1;
                    break;
                }
                default:
                    break;
            }
            if (now / 250L % 2L == 0L) {
                BoxingCanvas.cursorSprite.drawFrame(icon, graphics, this.rhythmX + GameData.noteOffsets[i], 45, 3);
            }
            else {
                BoxingCanvas.cursorSprite.drawFrame(icon, graphics, this.rhythmX + GameData.noteOffsets[i], 49, 3);
            }
        }
        if (this.effectImages[5] != null) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(this.effectImages[5], this.centerX - 8, 37, 0);
        }
        // The spark advances one step per paint and shows frame frameCounter / 3 at the last note
        // hit (comboIndex - 1), so each spark frame stays for three paints. Past frameCount * 3 it
        // switches off with -1.
        if (this.frameCounter > -1) {
            if (this.hitSprite != null) {
                this.drawSparks(graphics, this.rhythmX + GameData.noteOffsets[this.comboIndex - 1], 43, this.frameCounter / 3);
            }
            ++this.frameCounter;
            if (this.frameCounter > this.hitSprite.frameCount * 3) {
                this.frameCounter = -1;
            }
        }
    }

    /**
     * Tick of state 50, the count after a knockdown in mode 0. A downed CPU may regain hp each
     * tick. After 91 ticks the count ends: hp is set for the next round, the downed side gets up
     * with action 16, and paintRoundTransition shows the next round's banner.
     */
    private void updateCharge() {
        if (!this.playerCharging && this.cpuCharging && !this.roundEnded) {
            BoxingCanvas.randomInt(100);
            // Each tick, the downed CPU has a 35 in 100 roll to gain 10 hp, capped at 80 percent
            // of max (200 of 250).
            if (BoxingCanvas.randomInt(100) < 35) {
                this.cpuFighters[this.cpuIndex].hp += 10;
                if (this.cpuFighters[this.cpuIndex].hp > this.cpuFighters[this.cpuIndex].maxHp * 80 / 100) {
                    this.cpuFighters[this.cpuIndex].hp = this.cpuFighters[this.cpuIndex].maxHp * 80 / 100;
                }
            }
        }
        ++this.idleTimer;
        if (this.idleTimer > 90 && !this.roundEnded) {
            this.idleTimer = 0;
            // A player who mashed keys in handleChargeKey is clamped between half and four fifths
            // of max hp. With 250 max, 230 becomes 200 and 90 becomes 125.
            if (this.playerCharging) {
                if (this.playerFighters[this.playerIndex].hp >= this.playerFighters[this.playerIndex].maxHp - this.playerFighters[this.playerIndex].maxHp / 5) {
                    this.playerFighters[this.playerIndex].hp = this.playerFighters[this.playerIndex].maxHp - this.playerFighters[this.playerIndex].maxHp / 5;
                }
                else if (this.playerFighters[this.playerIndex].hp <= this.playerFighters[this.playerIndex].maxHp / 2) {
                    this.playerFighters[this.playerIndex].hp = this.playerFighters[this.playerIndex].maxHp / 2;
                }
            }
            else {
                if (this.cpuFighters[this.cpuIndex].hp >= this.cpuFighters[this.cpuIndex].maxHp) {
                    this.cpuFighters[this.cpuIndex].hp = this.cpuFighters[this.cpuIndex].maxHp;
                }
                final int roll = BoxingCanvas.randomInt(100);
                if (this.game.stage == 0) {
                    if (roll > 50) {
                        this.cpuFighters[this.cpuIndex].hp = this.cpuFighters[this.cpuIndex].maxHp * 65 / 100;
                    }
                    else {
                        this.cpuFighters[this.cpuIndex].hp = this.cpuFighters[this.cpuIndex].maxHp * 75 / 100;
                    }
                }
                else if (this.game.stage == 1) {
                    if (roll > 50) {
                        this.cpuFighters[this.cpuIndex].hp = this.cpuFighters[this.cpuIndex].maxHp * 80 / 100;
                    }
                    else {
                        this.cpuFighters[this.cpuIndex].hp = this.cpuFighters[this.cpuIndex].maxHp * 70 / 100;
                    }
                }
                else if (this.game.stage == 2) {
                    if (roll > 50) {
                        this.cpuFighters[this.cpuIndex].hp = this.cpuFighters[this.cpuIndex].maxHp * 85 / 100;
                    }
                    else {
                        this.cpuFighters[this.cpuIndex].hp = this.cpuFighters[this.cpuIndex].maxHp * 75 / 100;
                    }
                }
            }
            this.game.frameDelay = 70;
            this.roundEnded = true;
            ++this.roundNumber;
            // frameCounter 90 starts the banner countdown in paintRoundTransition.
            this.frameCounter = 90;
            if (this.playerCharging) {
                this.playerFighters[this.playerIndex].performAction((byte) 16);
                this.playerHitPending = true;
            }
            if (this.cpuCharging) {
                this.cpuFighters[this.cpuIndex].performAction((byte) 16);
                this.cpuHitPending = true;
            }
            // Both sides start the next round with at least 100 hp and at least a full clock.
            if (this.playerFighters[this.playerIndex].hp <= 100) {
                this.playerFighters[this.playerIndex].hp = 100;
            }
            if (this.cpuFighters[this.cpuIndex].hp <= 100) {
                this.cpuFighters[this.cpuIndex].hp = 100;
            }
            if (this.roundTimer < 1188) {
                this.roundTimer = 1188;
            }
        }
    }

    /**
     * Paint for state 50 in three phases: 20 paints of flashing (fadeIn), the count with scrolling
     * digits, and then, after the count, the round banner and the start text before returning to
     * state 41.
     */
    private void paintRoundTransition(final Graphics graphics) {
        if (!this.fadeIn) {
            if (this.roundEnded) {
                this.drawStage(graphics);
                this.drawCpu(graphics);
                this.drawPlayer(graphics);
                this.drawHud(graphics);
                // The banner countdown falls by 2 per paint from 90. Nothing shows until 58, which
                // shows the banner and jumps to 30 with a sound. Values 30 to 12 keep the banner,
                // and 10 down to -4 show the start text. At -6 both fighters reset to action 0 and
                // the fight resumes.
                this.frameCounter -= 2;
                if (this.frameCounter < 60) {
                    if (this.frameCounter <= 11) {
                        if (this.frameCounter > -5) {
                            this.game.drawText(graphics, 0, "\u5f00\u59cb", this.centerX, this.textY, 33, 1);
                        }
                        else {
                            this.playerFighters[this.playerIndex].performAction((byte) 0);
                            this.playerFighters[this.playerIndex].update();
                            this.cpuFighters[this.cpuIndex].performAction((byte) 0);
                            this.cpuFighters[this.cpuIndex].update();
                            this.cpuSprites[this.cpuIndex].draw(graphics, this.centerX, this.cpuBaseY);
                            this.cpuSprites[this.cpuIndex].advance();
                            this.playerSprites[this.playerIndex].draw(graphics, this.centerX, this.playerBaseY);
                            this.playerSprites[this.playerIndex].advance();
                            this.nextState = 41;
                            this.roundEnded = false;
                            if (this.cpuCharging) {
                                this.cpuCharging = false;
                            }
                        }
                    }
                    else if (this.frameCounter > 0) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        if (this.frameCounter % 80 > 2 && this.frameCounter > 11) {
                            if (this.playerCharging) {
                                this.playerFighters[this.playerIndex].performAction((byte) 16);
                            }
                            if (this.cpuCharging) {
                                this.cpuFighters[this.cpuIndex].performAction((byte) 16);
                            }
                            this.game.drawText(graphics, 0, "\u56de\u5408", this.centerX, this.textY, 33, 1);
                            drawFrame(graphics, this.titleImages[10], this.roundNumber, 25, this.centerX - 10, this.textY + 30);
                            if (this.frameCounter == 58) {
                                this.frameCounter = 30;
                                if (BoxingCanvas.soundOn) {
                                    this.game.soundPlayer.selectTrack(7);
                                    this.game.soundPlayer.playTrack(1);
                                }
                            }
                        }
                    }
                }
            }
            else {
                final long now = System.currentTimeMillis();
                final int[] anchors = new int[]{this.cpuBaseY + 10, 40};
                final int labelY = anchors[1] + 15;
                final int arrowY = labelY + 25;
                final int iconY = arrowY + 25;
                this.drawStage(graphics);
                if (this.playerCharging) {
                    this.drawPlayer(graphics);
                }
                else {
                    this.drawCpu(graphics);
                }
                this.drawHud(graphics);
                // Each digit slides in 25 px per paint from x 0 to 125, holds there for six
                // paints, jumps to 212 and slides off. Past 290 the next digit frame starts, about
                // 15 paints per digit.
                drawFrame(graphics, this.titleImages[10], this.bounceFrame, 25, this.bounceX, 212);
                if (this.bounceX != 125) {
                    this.bounceX += 25;
                }
                else {
                    if (this.bounceCount == 5) {
                        this.bounceX = 212;
                    }
                    ++this.bounceCount;
                }
                if (this.bounceX >= 290) {
                    this.bounceX = 0;
                    ++this.bounceFrame;
                    this.bounceCount = 0;
                }
                // Prompts the downed player with an arrow and the roundSprite, alternating every
                // 300 ms. Without effectImages[9] it returns before the soft key is drawn.
                if (this.playerCharging) {
                    if (this.effectImages[9] == null) {
                        return;
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    if (now / 300L % 2L == 0L) {
                        BoxingCanvas.cursorSprite.drawFrame(1, graphics, this.centerX, arrowY - 3, 33);
                    }
                    else {
                        BoxingCanvas.cursorSprite.drawFrame(1, graphics, this.centerX, arrowY + 3, 33);
                    }
                    if (now / 300L % 2L == 0L) {
                        this.roundSprite.drawFrame(0, graphics, this.centerX, iconY, 33);
                    }
                    else {
                        this.roundSprite.drawFrame(1, graphics, this.centerX, iconY, 33);
                    }
                }
            }
        }
        else {
            // Even flashFrame values replace the stage with a white fill, so the screen flickers
            // for the 20 flash paints.
            if (this.flashFrame % 2 == 0) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                this.drawCpu(graphics);
                this.drawPlayer(graphics);
                this.drawHud(graphics);
            }
            else {
                this.drawStage(graphics);
                this.drawCpu(graphics);
                this.drawPlayer(graphics);
                this.drawHud(graphics);
            }
            ++this.flashFrame;
            if (this.flashFrame == 20) {
                this.fadeIn = false;
            }
        }
        this.game.drawSoftKey(graphics, "\u83dc\u5355", 1);
    }

    /**
     * Drops the stage images and the sheet's decoded images when the score state is entered;
     * drawStage draws nothing afterwards.
     */
    private void freePortraits() {
        if (this.stageImages != null) {
            for (int i = 0; i < this.stageImages.length; i++) {
                this.stageImages[i] = null;
            }
            this.stageImages = null;
        }
        this.fighterSheet.clearImages();
    }

    /**
     * Outside mode 3, the hand-panel images 19 to 21 are dropped once loaded. loadStep runs this
     * after all the effect steps, so they are not loaded again.
     */
    private void clearUnusedEffects() {
        if (this.game.mode != 3) {
            this.effectImages[19] = null;
            this.effectImages[21] = null;
            this.effectImages[20] = null;
        }
    }

    /**
     * Preparation for state 53: clears per-battle flags, frees the result sprites and queues the
     * fighters' sprite sheets. Player characters use odd sheet ids (pick * 2 + 1) and opponents even
     * ids (pick * 2). Mode 2 queues both team members.
     */
    private void resetBattle() {
        this.game.frameDelay = 70;
        this.nextState = 53;
        this.playerCharging = false;
        this.cpuHitPending = false;
        this.playerHitPending = false;
        this.roundEnded = false;
        this.roundNumber = 1;
        this.timeoutCount = 0;
        this.cpuCharging = false;
        this.playerDownFlag = false;
        this.cpuDownFlag = false;
        this.game.previewIndex = 0;
        this.game.menuIndex = 0;
        this.game.pickIndex = 0;
        this.game.tick = 0;
        // The sound player is kept when battleType is 3 or 4; otherwise it is replaced by a new one.
        if (this.game.battleType != 3 && this.game.battleType != 4) {
            this.game.soundPlayer.release();
            this.game.soundPlayer = new SoundPlayer(9);
        }
        this.playerMove = 0;
        this.cpuMove = 0;
        // The result pose sprites are rebuilt later by loadStep and prepareResultSprites.
        if (this.menuSprites != null) {
            for (int i = 0; i < this.menuSprites.length; i++) {
                if (this.menuSprites[i] != null) {
                    this.menuSprites[i].release();
                }
                this.menuSprites[i] = null;
            }
        }
        this.menuSprites = null;
        this.playerIndex = 0;
        this.cpuIndex = 0;
        // An existing sheet is reused and refilled by load.
        if (this.fighterSheet == null) {
            this.fighterSheet = new SpriteSheet();
        }
        // loadCount 0 makes the next loadStep an empty step; the real steps start at 1.
        this.game.loadCount = 0;
        int n = 2;
        final short[] array = new short[4];
        array[0] = (short) (this.game.pickedChars[0] * 2 + 1);
        array[1] = (short) (this.game.opponents[0] * 2);
        if (this.game.mode == 2) {
            array[2] = (short) (this.game.pickedChars[1] * 2 + 1);
            array[3] = (short) (this.game.opponents[1] * 2);
            n = 4;
        }
        this.fighterSheet.load(n, array);
        for (int i = 1; i <= this.fighterSheet.nameCount; ++i) {
            this.fighterSheet.prepareImage(i - 1);
        }
    }

    private void loadStep() {
        final int loadCount = this.game.loadCount;
        final int nameCount = this.fighterSheet.nameCount;
        if (loadCount != 0) {
            if (loadCount <= nameCount) {
                this.fighterSheet.prepareImage(loadCount - 1);
                if (this.effectImages == null) {
                    this.effectImages = new Image[GameData.effectSprites.length];
                }
                if (this.itemImages == null) {
                    this.itemImages = new Image[GameData.itemSprites.length];
                }
                if (this.titleImages == null) {
                    this.titleImages = new Image[GameData.titleImages.length];
                    for (int i = 0; i < GameData.titleImages.length; ++i) {
                        this.titleImages[i] = BoxingCanvas.imageLoader.loadImage(GameData.titleImages[i]);
                    }
                }
                if (this.menuSprites == null) {
                    this.menuSprites = new Sprite[2];
                }
                if (this.portraitSprite == null) {
                    this.portraitSprite = new Animation(BoxingCanvas.sharedImages[2], 19);
                }
                if (this.playerSprites == null && this.cpuSprites == null) {
                    this.playerSprites = new Sprite[2];
                    this.cpuSprites = new Sprite[2];
                }
                if (this.playerFighters == null && this.cpuFighters == null) {
                    this.playerFighters = new Hero[2];
                    this.cpuFighters = new Hero[2];
                }
            }
            else if (loadCount == nameCount + 1) {
                this.loadStageImages();
            }
            else if (loadCount <= nameCount + 1 + GameData.effectSprites.length) {
                // Each step loads the first empty slot, so E steps fill all E slots.
                for (int i = 0; i < GameData.effectSprites.length; i++) {
                    if (this.effectImages[i] == null) {
                        this.effectImages[i] = BoxingCanvas.imageLoader.loadImage(GameData.effectSprites[i]);
                        break;
                    }
                }
            }
            else if (loadCount <= nameCount + 1 + GameData.effectSprites.length + GameData.itemSprites.length) {
                for (int i = 0; i < GameData.itemSprites.length; i++) {
                    if (this.itemImages[i] == null) {
                        this.itemImages[i] = BoxingCanvas.imageLoader.loadImage(GameData.itemSprites[i]);
                        break;
                    }
                }
            }
            else if (loadCount == nameCount + 2 + GameData.effectSprites.length + GameData.itemSprites.length) {
                if (BoxingCanvas.sharedImages[1] == null) {
                    BoxingCanvas.sharedImages[1] = BoxingCanvas.imageLoader.loadImage(GameData.sharedImageNames[1]);
                }
                if (this.numberSprite == null) {
                    this.numberSprite = new Animation(BoxingCanvas.sharedImages[1], 13);
                }
                this.clearUnusedEffects();
            }
            else if (loadCount == nameCount + 3 + GameData.effectSprites.length + GameData.itemSprites.length) {
                if (this.game.mode == 3) {
                    if (this.titleSprite == null) {
                        this.titleSprite = new Animation(this.effectImages[19], 41);
                    }
                    if (this.subtitleSprite == null) {
                        this.subtitleSprite = new Animation(this.effectImages[20], 26);
                    }
                }
                if (this.barSprite == null) {
                    this.barSprite = new Animation(this.effectImages[3], 18);
                }
                if (this.barFrameSprite == null) {
                    this.barFrameSprite = new Animation(this.effectImages[4], 30);
                }
                if (this.effectSprite == null) {
                    this.effectSprite = new Animation(this.effectImages[12], 37);
                }
                if (this.roundSprite == null) {
                    this.roundSprite = new Animation(this.effectImages[9], 19);
                }
                if (this.backgroundSprite == null) {
                    // backgroundSprite plays item image 7 in the freeze state.
                    this.backgroundSprite = new Animation(this.itemImages[7], 43);
                }
                if (this.hitSprite == null) {
                    this.hitSprite = new Animation(this.effectImages[15], 15);
                }
            }
            else if (loadCount > nameCount + 3 + GameData.effectSprites.length + GameData.itemSprites.length) {
                int fighterCount = 1;
                if (this.game.mode == 2) {
                    fighterCount = 2;
                }
                // Sprite ids match resetBattle's sheet ids: odd for the player's character and
                // even for the opponent.
                for (int k = 0; k < fighterCount; ++k) {
                    this.playerSprites[k] = null;
                    this.playerSprites[k] = new Sprite((short) (this.game.pickedChars[k] * 2 + 1));
                    this.cpuSprites[k] = null;
                    this.cpuSprites[k] = new Sprite((short) (this.game.opponents[k] * 2));
                    this.playerSprites[k].load(this.fighterSheet);
                    this.cpuSprites[k].load(this.fighterSheet);
                }
                for (int l = 0; l < fighterCount; ++l) {
                    // Heroes are kept between battles; only their sprites are replaced.
                    if (this.playerFighters[l] == null) {
                        this.playerFighters[l] = new Hero(this.game, this);
                    }
                    if (this.cpuFighters[l] == null) {
                        this.cpuFighters[l] = new Hero(this.game, this);
                    }
                    this.playerFighters[l].sprite = this.playerSprites[l];
                    this.cpuFighters[l].sprite = this.cpuSprites[l];
                }
                this.nextState = 52;
            }
        }
        // The count advances on every call, including step 0 and the final step.
        ++this.game.loadCount;
    }

    /**
     * Draws the loading bar. The clip shows sharedImages[2] from x 44 over loadCount * 152 / 45
     * px, so 15 steps show 50 px and 45 steps show the whole 152.
     */
    private void paintLoading(final Graphics graphics) {
        final int y = this.centerY - 19;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16776885);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        this.drawText(graphics, 16711680, "\u6b63\u5728\u52a0\u8f7d...", this.centerX, y, 33, 0);
        final int barX = (screenWidth - 152) / 2;
        final int barY = y + 20;
        graphics.setClip(barX, barY, this.game.loadCount * 152 / 45, 19);
        graphics.drawImage(BoxingCanvas.sharedImages[2], barX, barY, 20);
    }

    /**
     * Picks the layout from the first opponent's character. A negative entry picks 1 or 3 at
     * random, and a value past the table is clamped to the last layout. Previous stage images are
     * dropped before the new ones load.
     */
    private void loadStageImages() {
        this.stageIndex = GameData.characterStages[this.game.opponents[0]];
        if (this.stageIndex < 0) {
            if (BoxingCanvas.randomInt(100) < 50) {
                this.stageIndex = 1;
            }
            else {
                this.stageIndex = 3;
            }
        }
        if (this.stageIndex >= GameData.stageImageNames.length) {
            this.stageIndex = (byte) (GameData.stageImageNames.length - 1);
        }
        if (this.stageImages != null) {
            for (int i = 0; i < this.stageImages.length; i++) {
                this.stageImages[i] = null;
            }
            this.stageImages = null;
        }
        this.stageImages = new Image[GameData.stageImageNames[this.stageIndex].length];
        for (int i = 0; i < GameData.stageImageNames[this.stageIndex].length; i++) {
            this.stageImages[i] = BoxingCanvas.imageLoader.loadImage(GameData.stageImageNames[this.stageIndex][i]);
        }
    }

    /**
     * Layout 2 and any unknown index use drawStageD, and layout 3 maps to drawStageC.
     */
    public final void drawStage(final Graphics graphics) {
        if (this.stageImages == null) {
            return;
        }
        switch (this.stageIndex) {
            case 0: {
                this.drawStageA(graphics);
                break;
            }
            case 1: {
                this.drawStageB(graphics);
                break;
            }
            case 2: {
                this.drawStageD(graphics);
                break;
            }
            case 3: {
                this.drawStageC(graphics);
                break;
            }
            case 4: {
                this.drawStageE(graphics);
                break;
            }
            default: {
                this.drawStageD(graphics);
                break;
            }
        }
    }

    private void drawStageA(final Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The floor image is drawn once per row from y 110 down, filling the lower screen.
        for (int i = 110; i < screenHeight; ++i) {
            graphics.drawImage(this.stageImages[2], 0, i, 0);
        }
        graphics.drawImage(this.stageImages[0], 0, 0, 0);
        // With a 23 px clip at x 0 and the image drawn at -23, the image's columns 23 to 45 show.
        graphics.setClip(0, 144, 23, this.stageImages[1].getHeight());
        graphics.drawImage(this.stageImages[1], -23, 144, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(this.stageImages[1], -10, 110, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Anchor 24 is TOP | RIGHT, so this copy hangs from the right edge.
        graphics.drawImage(this.stageImages[1], screenWidth, 125, 24);
    }

    private void drawStageB(final Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 146; i < screenHeight; ++i) {
            graphics.drawImage(this.stageImages[1], 0, i, 0);
        }
        graphics.drawImage(this.stageImages[0], 0, 0, 0);
        graphics.drawImage(this.stageImages[3], -5, 110, 0);
        graphics.drawImage(this.stageImages[3], 111, 103, 0);
        final int[][] positions = new int[][] { { 3, 152 }, { 152, 133 } };
        final int frameWidth = this.stageImages[2].getWidth() / 2;
        final int height = this.stageImages[2].getHeight();
        for (int i = 0; i < positions.length; ++i) {
            final int x = positions[i][0];
            final int y = positions[i][1];
            graphics.setClip(x, y, frameWidth, height);
            // stageImages[2] holds two frames side by side. The choice flips every 4 frameCounter
            // values, and the clip shows one frame.
            if (this.frameCounter / 4 % 2 == 0) {
                graphics.drawImage(this.stageImages[2], x, y, 0);
            }
            else {
                graphics.drawImage(this.stageImages[2], x - frameWidth, y, 0);
            }
        }
    }

    private void drawStageC(final Graphics graphics) {
        final int[][] spots = new int[][] { { 164, 130 }, { -25, 146 }, { 36, 177 }, { 113, 166 } };
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(14595672);
        graphics.fillRect(0, 110, screenWidth, screenHeight - 110);
        final int[] colors = new int[] { 15376410, 16300073, 16304413, 16308762, 16310810, 16315930 };
        final int[] bands = new int[] { 0, 21, 32, 40, 47, 53, 66 };
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Band j covers y from bands[j] to bands[j + 1], so the six bands fill 0 to 66 before the
        // sky image is drawn over them.
        for (int j = 0; j < colors.length; ++j) {
            graphics.setColor(colors[j]);
            graphics.fillRect(0, bands[j], screenWidth, bands[j + 1] - bands[j]);
        }
        graphics.drawImage(this.stageImages[1], 0, 0, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int l = 0; l < spots.length; ++l) {
            graphics.drawImage(this.stageImages[2], spots[l][0], spots[l][1], 0);
        }
    }

    private void drawStageD(final Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(1433838);
        graphics.fillRect(0, 110, screenWidth, screenHeight - 110);
        this.stageImages[1].getWidth();
        final int skyTop = this.stageImages[0].getHeight();
        final int[] colors = new int[] { 1237503, 52991, 43775, 34047 };
        final int[] bands = new int[] { 0, 8, 21, 35, 82 };
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int j = 0; j < colors.length; ++j) {
            graphics.setColor(colors[j]);
            // The bands start at skyTop, the height of stageImages[0], which is drawn over the top
            // afterwards.
            graphics.fillRect(0, skyTop + bands[j], screenWidth, bands[j + 1] - bands[j]);
        }
        graphics.drawImage(this.stageImages[0], 0, 0, 0);
        graphics.drawImage(this.stageImages[2], 0, 69, 0);
        graphics.drawImage(this.stageImages[3], -17, 149, 0);
        graphics.drawImage(this.stageImages[3], 117, 148, 0);
        graphics.drawImage(this.stageImages[3], 159, 156, 0);
        // only the first half of the hotspots are animated bubbles
        final int half = this.hotspots.length / 2;
        // With 9 rows, half is 4, so only rows 0 to 3 are drawn and moved here.
        for (int k = 0, n3 = this.hotspots.length; k < n3 && k < half; ++k) {
            if (this.hotspots[k][2] == 0) {
                graphics.setClip(this.hotspots[k][0], this.hotspots[k][1], 5, 5);
                graphics.drawImage(this.stageImages[4], this.hotspots[k][0] - 12, this.hotspots[k][1] - 6, 0);
            }
            else {
                graphics.setClip(this.hotspots[k][0], this.hotspots[k][1], 12, 12);
                graphics.drawImage(this.stageImages[4], this.hotspots[k][0], this.hotspots[k][1], 0);
            }
            // Bubbles rise 1 px per paint. Past y -12 a bubble respawns at a random x, at y =
            // randomInt(52) + 63, with a random kind.
            this.hotspots[k][1]--;
            if (this.hotspots[k][1] < -12) {
                this.hotspots[k][0] = (short) BoxingCanvas.randomInt(screenWidth);
                this.hotspots[k][1] = (short) (BoxingCanvas.randomInt(52) + 63);
                if (BoxingCanvas.randomInt(100) < 50) {
                    this.hotspots[k][2] = 0;
                }
                else {
                    this.hotspots[k][2] = 1;
                }
            }
        }
    }

    private void drawStageE(final Graphics graphics) {
        final short[][] spots = new short[][] { { 118, 35 }, { 14, 10 }, { 19, 64 }, { 148, 87 }, { 29, 14 }, { 95, 16 }, { 164, 5 }, { 54, 97 } };
        this.stageImages[0].getWidth();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        final int[] colors = new int[] { 1966403, 3282263, 4594537, 5779576, 7882848, 8799059, 10371886, 12084020, 14184504, 14191416 };
        final int[] bands = new int[] { 0, 54, 68, 81, 88, 105, 123, 159, 175, 191, 211 };
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int j = 0; j < colors.length; ++j) {
            graphics.setColor(colors[j]);
            graphics.fillRect(0, bands[j], screenWidth, bands[j + 1] - bands[j]);
        }
        // Anchor 36 is BOTTOM | LEFT, pinning stageImages[1] to the bottom edge.
        graphics.drawImage(this.stageImages[1], 0, screenHeight, 36);
        for (int k = 0; k < this.starOffsets.length; ++k) {
            boolean moving = false;
            if (k == 0 && this.frameCounter % 9 == 0) {
                moving = true;
            }
            else if (k != 0 && this.frameCounter % 5 == 0) {
                moving = true;
            }
            // Star 0 moves every 9 frames and the others every 5. Each reverses after passing 3 in
            // either direction, so offsets run from -4 to 4.
            if (moving) {
                if (this.starDirections[k]) {
                    this.starOffsets[k]--;
                    if (this.starOffsets[k] < -3) {
                        starDirections[k] = !starDirections[k];
                    }
                }
                else {
                    this.starOffsets[k]++;
                    if (this.starOffsets[k] > 3) {
                        starDirections[k] = !starDirections[k];
                    }
                }
            }
            final short x = spots[k][0];
            final int y = spots[k][1] + this.starOffsets[k];
            // Star 0 draws image 3 whole. Stars 1 to 3 show the left 16 px frame of image 2, and
            // stars 4 to 7 show its right frame.
            if (k == 0) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(this.stageImages[3], x, y, 0);
            }
            else if (k < 4) {
                graphics.setClip(x, y, 16, 16);
                graphics.drawImage(this.stageImages[2], x, y, 0);
            }
            else {
                graphics.setClip(x, y, 16, 16);
                graphics.drawImage(this.stageImages[2], x - 16, y, 0);
            }
        }
    }

    /**
     * Paint for state 41, back to front: shake offset, stage, CPU item and fighter, player item
     * and fighter, particles, the flying object, the HUD and the freeze overlay. drawCpu and
     * drawPlayer also advance the fighters' animations.
     */
    private void paintFight(final Graphics graphics) {
        this.applyShake(graphics);
        this.drawStage(graphics);
        this.drawCpuItem(graphics);
        this.drawCpu(graphics);
        if (this.cpuFighters[this.cpuIndex].blockTimer > 0 && this.currentState == 41) {
            this.drawItemEffect(graphics, false);
        }
        this.drawPlayerItem(graphics);
        this.drawPlayer(graphics);
        if (this.playerFighters[this.playerIndex].blockTimer > 0 && this.currentState == 41) {
            this.drawItemEffect(graphics, true);
        }
        if (this.playerFighters[this.playerIndex].pose != 31 && this.renderMode == 1) {
            this.drawParticles(graphics);
        }
        if (this.attackPhase == 1 || this.attackPhase == 3) {
            this.drawFly(graphics);
        }
        this.drawHud(graphics);
        if (this.playerFighters[this.playerIndex].pose == 31) {
            this.drawFreezeOverlay(graphics);
        }
        this.game.drawSoftKey(graphics, "\u83dc\u5355", 1);
    }

    /**
     * Covers the scene with copies of effectImages[18]. Even spots show its first 27 px frame, and
     * odd spots show a 32 px cut starting 32 px in.
     */
    private void drawFreezeOverlay(final Graphics graphics) {
        if (this.effectImages[18] != null && this.playerFighters[this.playerIndex].pose == 31) {
            final short[][] spots = {{90, 105}, {91, 113}, {84, 77}, {60, 91}, {101, 89}, {63, 101}, {100, 101}, {67, 120},
                    {91, 117}, {83, 118}, {79, 44}, {59, 66}, {100, 64}, {56, 40}, {38, 50}, {40, 70}, {32, 90},
                    {36, 114}, {46, 158}, {63, 149}, {77, 168}, {128, 49}, {116, 80}, {128, 50}, {128, 78}, {149, 78},
                    {124, 104}, {144, 105}, {114, 114}, {132, 132}, {144, 156}, {30, 135}, {51, 138}, {47, 155},
                    {60, 147}, {75, 168}, {92, 149}, {118, 150}, {75, 143}, {53, 112}, {64, 87}, {80, 94}, {76, 70},
                    {54, 71}, {27, 75}, {30, 110}, {53, 98}, {26, 117}, {27, 156}, {10, 116}, {4, 75}, {25, 70}};
            for (int i = 0; i < spots.length; ++i) {
                final short x = spots[i][0];
                final short y = spots[i][1];
                if (i % 2 == 0) {
                    graphics.setClip(x, y, 27, 27);
                    graphics.drawImage(this.effectImages[18], x, y, 0);
                }
                else {
                    graphics.setClip(x, y, 32, 32);
                    graphics.drawImage(this.effectImages[18], x - 32, y, 0);
                }
            }
        }
    }

    /**
     * Preparation for state 52. It resets the match, then starts the player below the screen at
     * 320 + spread / 2 + 20 so that paintIntro can slide it up. With spread 100 the player starts
     * at 390 and comes to rest at 230.
     */
    private void prepareIntro() {
        this.textY = this.centerY;
        this.resetRound();
        final int spread = GameData.topOffsets[this.playerFighters[this.playerIndex].character] + GameData.topOffsets[this.cpuFighters[this.cpuIndex].character] - GameData.bottomOffsets[this.cpuFighters[this.cpuIndex].character];
        this.frameCounter = 200;
        if (this.game.mode != 3) {
            this.playerBaseY = screenHeight + spread / 2 + 20;
        }
    }

    /**
     * Intro script on a countdown that falls by 2 per paint from 200. The CPU shows action 4 at
     * 200, action 5 at 180, and action 16 at 160, which also jumps the count to 120. From 90 the
     * player slides up; from 58 the banner shows and the count jumps to 30 with a sound; 10 to -4
     * show the start text; at -6 the fight begins.
     */
    private void paintIntro(final Graphics graphics) {
        this.cpuFighters[this.cpuIndex].update();
        this.drawStage(graphics);
        this.drawCpu(graphics);
        this.drawPlayer(graphics);
        this.drawHud(graphics);
        if (this.frameCounter == 200) {
            this.cpuFighters[this.cpuIndex].performAction((byte) 4);
        }
        else if (this.frameCounter == 180) {
            this.cpuFighters[this.cpuIndex].performAction((byte) 5);
        }
        else if (this.frameCounter == 160) {
            this.cpuFighters[this.cpuIndex].performAction((byte) 16);
            this.frameCounter = 120;
        }
        if (this.frameCounter <= 90) {
            final int spread = GameData.topOffsets[this.playerFighters[this.playerIndex].character] + GameData.topOffsets[this.cpuFighters[this.cpuIndex].character] - GameData.bottomOffsets[this.cpuFighters[this.cpuIndex].character];
            final int settle = spread / 2;
            // slide the player up into the ring
            this.playerBaseY -= 15;
            // With spread 100 the player stops at 230, about 11 paints of 15 px up from 390.
            if (this.playerBaseY <= 180 + settle) {
                this.playerBaseY = 180 + settle;
            }
        }
        this.frameCounter -= 2;
        if (this.frameCounter <= 60) {
            if (this.frameCounter <= 11) {
                this.game.drawText(graphics, 0, "\u5f00\u59cb", this.centerX, this.textY, 33, 1);
                if (this.frameCounter < -5) {
                    this.nextState = 41;
                }
            }
            else if (this.frameCounter > 0) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (this.frameCounter % 80 > 2 && this.frameCounter > 11 && this.frameCounter <= 60) {
                    // Mode 0 shows the round banner with digit frame 1; other modes show different
                    // text and no digit.
                    if (this.game.mode == 0) {
                        this.game.drawText(graphics, 0, "\u56de\u5408", this.centerX, this.textY, 33, 1);
                        drawFrame(graphics, this.titleImages[10], 1, 25, this.centerX - 10, this.textY + 30);
                    }
                    else {
                        this.game.drawText(graphics, 0, "\u51c6\u5907", this.centerX, this.textY, 33, 1);
                    }
                    if (this.frameCounter == 58) {
                        this.frameCounter = 30;
                        if (BoxingCanvas.soundOn) {
                            this.game.soundPlayer.selectTrack(7);
                            this.game.soundPlayer.playTrack(1);
                        }
                    }
                }
            }
        }
        this.game.drawSoftKey(graphics, "\u83dc\u5355", 1);
    }

    /**
     * Key 7 sets menuIndex 0 and BoxingCanvas.state -4, the same as key 7 during the fight.
     */
    private void handleIntroKey(final int key) {
        switch (key) {
            case 7:
                this.game.menuIndex = 0;
                BoxingCanvas.state = -4;
                break;
            default:
                break;
        }
    }

    /**
     * Mode 3 tick for state 49. A key starts phase 1. After 20 ticks, phase 2 slows the frame
     * delay, and drawThrowHands fixes both moves at frameCounter 40. At 50 the moves are compared
     * and the winner strikes, firing an item instead when move 3 decides it. The knockout and
     * clock checks at the end run in every phase.
     */
    private void updateThrow() {
        switch (this.throwPhase) {
            // Phase 0 holds frameCounter at 0, so the clock below drops on every tick while
            // waiting.
            case 0:
                this.frameCounter = 0;
                this.noDamage = false;
                this.playerSprites[this.playerIndex].advance();
                this.cpuSprites[this.cpuIndex].advance();
                break;
            case 1:
                this.frameCounter++;
                if (this.frameCounter == 20) {
                    this.throwPhase = 2;
                    this.frameCounter = 25;
                }
                break;
            case 2:
                this.frameCounter++;
                // frameDelay grows by 20 on each tick from 26 to 40 and resets to 70 at 40, so
                // starting from 70 it reaches 350 at tick 39.
                if (this.frameCounter <= 40) {
                    this.game.frameDelay += 20;
                }
                if (this.frameCounter == 40) {
                    this.game.frameDelay = 70;
                    break;
                }
                if (this.frameCounter == 50) {
                    this.throwPhase = 3;
                    this.frameCounter = 0;
                    this.game.frameDelay = 70;
                    // Equal moves are a draw and return to phase 0.
                    if (this.playerMove == this.cpuMove) {
                        this.throwPhase = 0;
                        break;
                    }
                    this.moveOutcome = true;
                    // Outcome rules: 0 beats 2, 1 beats 0, 2 beats 1, and 3 beats every other
                    // move.
                    switch (this.playerMove) {
                        case 0:
                            if (this.cpuMove != 1 && this.cpuMove != 3) {
                                break;
                            }
                            this.moveOutcome = false;
                            break;
                        case 1:
                            if (this.cpuMove != 2 && this.cpuMove != 3) {
                                break;
                            }
                            this.moveOutcome = false;
                            break;
                        case 2:
                            if (this.cpuMove != 0 && this.cpuMove != 3) {
                                break;
                            }
                            this.moveOutcome = false;
                            break;
                        case 3:
                            if (this.cpuMove != 3) {
                                this.moveOutcome = true;
                                break;
                            }
                            this.throwPhase = 0;
                            break;
                        default:
                            break;
                    }
                    // noDamage marks a result decided by move 3. The winner then fires the item
                    // that drawThrowHands gave it instead of punching.
                    if ((this.playerMove == 3 || this.cpuMove == 3) && this.playerMove + this.cpuMove != 6) {
                        this.noDamage = true;
                    }
                    if (this.throwPhase == 3) {
                        this.playerFighters[0].actionTimer = 0;
                        this.cpuFighters[0].actionTimer = 0;
                        final int roll = BoxingCanvas.randomInt(100);
                        if (this.moveOutcome) {
                            if (this.noDamage) {
                                this.checkChargeHit(true);
                            }
                            else if (roll > 50) {
                                this.playerFighters[0].performAction((byte) 4);
                            }
                            else {
                                this.playerFighters[0].performAction((byte) 5);
                            }
                        }
                        else if (this.noDamage) {
                            this.checkChargeHit(false);
                        }
                        else if (roll > 50) {
                            this.cpuFighters[0].performAction((byte) 4);
                        }
                        else {
                            this.cpuFighters[0].performAction((byte) 5);
                        }
                        this.frameCounter = 0;
                    }
                }
                break;
            case 3:
                // Phase 3: on the winner's strike frame the loser takes 25 hp even with noDamage
                // set, and without noDamage is also knocked back like a fight hit.
                if (this.moveOutcome) {
                    if (this.playerSprites[this.playerIndex].tick == GameData.playerPunchTicks[this.playerFighters[this.playerIndex].character]) {
                        this.throwPhase = 4;
                        this.cpuFighters[0].hp -= 25;
                        if (BoxingCanvas.soundOn) {
                            this.game.soundPlayer.selectTrack(3);
                            this.game.soundPlayer.playTrack(1);
                        }
                        if (!this.noDamage) {
                            if (this.playerFighters[this.playerIndex].action == 4) {
                                this.cpuFighters[this.cpuIndex].performAction((byte) 7);
                                this.counterFlag = true;
                                break;
                            }
                            this.counterFlag = false;
                            this.cpuFighters[this.cpuIndex].performAction((byte) 6);
                        }
                    }
                    break;
                }
                if (this.cpuSprites[this.cpuIndex].tick == GameData.playerPunchTicks[this.cpuFighters[this.cpuIndex].character]) {
                    this.throwPhase = 4;
                    this.playerFighters[0].hp -= 25;
                    if (BoxingCanvas.soundOn) {
                        this.game.soundPlayer.selectTrack(5);
                        this.game.soundPlayer.playTrack(1);
                    }
                    if (!this.noDamage) {
                        if (this.cpuFighters[this.cpuIndex].action == 4) {
                            this.playerFighters[this.playerIndex].performAction((byte) 7);
                            this.counterFlag = true;
                            break;
                        }
                        this.counterFlag = false;
                        this.playerFighters[this.cpuIndex].performAction((byte) 6);
                    }
                }
                break;
            case 4:
                // Phase 4 waits for both fighters to return to action 0.
                this.frameCounter++;
                if (this.playerFighters[0].action == 0 && this.cpuFighters[0].action == 0) {
                    this.throwPhase = 0;
                }
                break;
            default:
                break;
        }
        // Any knockout or clock expiry goes to the round end with endState 1.
        if (this.playerFighters[0].hp < 1) {
            this.endState = 1;
            this.nextState = 55;
        }
        else if (this.cpuFighters[0].hp < 1) {
            this.endState = 1;
            this.nextState = 55;
        }
        if (this.frameCounter > 60000) {
            this.frameCounter = 0;
        }
        if (this.frameCounter % 2 == 0) {
            this.roundTimer--;
        }
        if (this.roundTimer < 1) {
            this.endState = 1;
            this.nextState = 55;
        }
    }

    /**
     * Paint for state 49: the fight layout, with the hand panels on top. The heroes update here,
     * in paint.
     */
    private void paintThrow(final Graphics graphics) {
        this.drawStage(graphics);
        this.drawCpuItem(graphics);
        this.drawCpu(graphics);
        if (this.cpuFighters[this.cpuIndex].blockTimer > 0) {
            this.drawItemEffect(graphics, false);
        }
        this.drawPlayerItem(graphics);
        this.drawPlayer(graphics);
        if (this.playerFighters[this.playerIndex].blockTimer > 0) {
            this.drawItemEffect(graphics, true);
        }
        this.cpuFighters[0].update();
        this.playerFighters[0].update();
        this.drawHud(graphics);
        this.game.drawSoftKey(graphics, "\u83dc\u5355", 1);
        this.drawThrowHands(graphics);
    }

    /**
     * Draws the two hand panels and the moves on them. While phases 1 and 2 run up to frameCounter
     * 40, each paint steps both moves through 0 to 3. At 40 the final moves are drawn at random,
     * and a move 3 gives that side its own character as the held item, shown by its icon.
     */
    private void drawThrowHands(final Graphics graphics) {
        drawFrame(graphics, this.effectImages[19], 0, 41, 3, 185);
        drawFrame(graphics, this.effectImages[19], 1, 41, screenWidth - 3 - 41, 46);
        if ((this.throwPhase == 1 || this.throwPhase == 2) && this.frameCounter <= 40) {
            if (this.frameCounter == 40) {
                this.playerMove = (byte) BoxingCanvas.randomInt(4);
                if (this.playerMove == 3 && BoxingCanvas.randomInt(100) < 35) {
                    this.playerMove = 3;
                }
                // The CPU keeps a random move 3 only on a second roll under 35; otherwise it
                // redraws from moves 0 to 2.
                this.cpuMove = (byte) BoxingCanvas.randomInt(4);
                if (this.cpuMove == 3) {
                    if (BoxingCanvas.randomInt(100) < 35) {
                        this.cpuMove = 3;
                    }
                    else {
                        this.cpuMove = (byte) BoxingCanvas.randomInt(3);
                    }
                }
            }
            else {
                this.playerMove = (byte) (++this.playerMove % 4);
                this.cpuMove = (byte) (++this.cpuMove % 4);
            }
        }
        if (this.frameCounter >= 40) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (this.playerMove == 3) {
                if (this.frameCounter == 40) {
                    // A side showing move 3 gets its own character as its item, and checkChargeHit
                    // later spends it.
                    this.playerFighters[this.playerIndex].itemId = this.playerFighters[this.playerIndex].character;
                }
                this.numberSprite.drawFrame(this.playerFighters[this.playerIndex].itemId, graphics, 30, 33, 17);
            }
            if (this.cpuMove == 3) {
                if (this.frameCounter == 40) {
                    this.cpuFighters[this.cpuIndex].itemId = this.cpuFighters[this.cpuIndex].character;
                }
                this.numberSprite.drawFrame(this.cpuFighters[this.cpuIndex].itemId, graphics, screenWidth - 30, 33, 17);
            }
        }
        if (this.playerMove == 0) {
            drawFrame(graphics, this.effectImages[20], 0, 26, 10, 193);
        }
        else if (this.playerMove == 1) {
            drawFrame(graphics, this.effectImages[20], 1, 26, 10, 193);
        }
        else if (this.playerMove == 2) {
            drawFrame(graphics, this.effectImages[20], 2, 26, 10, 193);
        }
        else if (this.playerMove == 3) {
            drawFrame(graphics, this.effectImages[20], 3, 26, 10, 193);
        }
        // && binds tighter than ||, so the dots show throughout phase 1 and in phase 2 only up to
        // frame 40.
        if (this.throwPhase == 1 || this.throwPhase == 2 && this.frameCounter <= 40) {
            int dot = 0;
            int offset = 0;
            while (dot < 3) {
                final int frame = BoxingCanvas.randomInt(3);
                drawFrame(graphics, this.effectImages[21], frame, 7, 11 + offset, 219);
                dot++;
                offset += 9;
            }
        }
        final int cpuX = screenWidth - 3 - 41 + 8;
        if (this.cpuMove == 0) {
            drawFrame(graphics, this.effectImages[20], 0, 26, cpuX, 54);
        }
        else if (this.cpuMove == 1) {
            drawFrame(graphics, this.effectImages[20], 1, 26, cpuX, 54);
        }
        else if (this.cpuMove == 2) {
            drawFrame(graphics, this.effectImages[20], 2, 26, cpuX, 54);
        }
        else if (this.cpuMove == 3) {
            drawFrame(graphics, this.effectImages[20], 3, 26, cpuX, 54);
        }
        if (this.throwPhase == 1 || this.throwPhase == 2 && this.frameCounter <= 40) {
            int dot = 0;
            int offset = 0;
            while (dot < 3) {
                final int frame = BoxingCanvas.randomInt(3);
                drawFrame(graphics, this.effectImages[21], frame, 7, screenWidth - 3 - 41 + 9 + offset, 80);
                dot++;
                offset += 9;
            }
        }
    }

    /**
     * Preparation for state 51. Picks the win or loss pose and starts coloured particles on a win.
     * game.transitionTimer -11 starts the curtain in paintResult, and handleResultKey ignores keys
     * until it ends.
     */
    private void prepareResult() {
        if (this.playerFighters[this.playerIndex].hp > this.cpuFighters[this.cpuIndex].hp) {
            this.playerWon = true;
            this.menuSprites[this.playerIndex].play(17, true);
            this.renderMode = 2;
            this.randomizeParticles();
        }
        else {
            this.playerWon = false;
            // Character 7 uses result animation 6 for a loss; the other characters use 20.
            if (this.playerFighters[this.playerIndex].character == 7) {
                this.menuSprites[this.playerIndex].play(6, true);
            }
            else {
                this.menuSprites[this.playerIndex].play(20, true);
            }
        }
        this.game.transitionTimer = -11;
    }

    /**
     * Paint for state 51. The curtain runs while game.transitionTimer is -11 or above: it rises by
     * 1 per paint and at 0 is parked at -22. So after 11 paints the overlay stops and
     * handleResultKey starts taking keys.
     */
    private void paintResult(final Graphics graphics) {
        this.drawStage(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        this.menuSprites[this.playerIndex].advance();
        this.menuSprites[this.playerIndex].draw(graphics, this.centerX, 200);
        if (this.renderMode == 2) {
            this.drawParticles(graphics);
        }
        this.game.drawSoftKey(graphics, "\u786e\u5b9a", 1);
        if (this.game.transitionTimer >= -11) {
            this.game.drawOverlay(graphics);
            this.game.transitionTimer++;
            if (this.game.transitionTimer >= 0) {
                this.game.transitionTimer = -22;
            }
        }
    }

    /**
     * Draws the result scene of paintResult without the soft key or the curtain, advancing the
     * same result animation.
     */
    public final void drawWinner(final Graphics graphics) {
        this.drawStage(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        this.menuSprites[this.playerIndex].advance();
        this.menuSprites[this.playerIndex].draw(graphics, this.centerX, 200);
        if (this.renderMode == 2) {
            this.drawParticles(graphics);
        }
    }

    /**
     * Preparation for state 59. Reloads the fighter sheet with only the player character's sheet (id
     * character * 2) for the result poses. game.transitionTimer 12 sets a minimum of 12 updates before the
     * result screen.
     */
    private void prepareResultSprites() {
        this.game.frameDelay = 70;
        this.game.loadCount = 0;
        this.effectImages[7] = null;
        this.effectImages[8] = null;
        final short[] ids = new short[1];
        ids[0] = (short) (this.playerFighters[this.playerIndex].character * 2);
        this.fighterSheet.reset();
        this.fighterSheet.load(1, ids);
        this.game.loadTotal = this.fighterSheet.nameCount;
        // Both result sprites use the same sheet id, the player's character * 2.
        for (int i = 0; i < this.menuSprites.length; ++i) {
            this.menuSprites[i] = new Sprite((short) (this.playerFighters[this.playerIndex].character * 2));
        }
        this.game.transitionTimer = 12;
        for (int i = 0; i < this.game.loadTotal; ++i) {
            this.fighterSheet.prepareImage(i);
        }
    }

    /**
     * Tick of state 59. It counts loadCount up to loadTotal, then loads both result sprites on
     * every later tick. The 12-tick timer moves to the result (51) on reaching 0, but if loading
     * is unfinished it steps back to 1 and waits another tick.
     */
    private void updateResultLoading() {
        if (this.game.loadCount < this.game.loadTotal) {
            this.game.loadCount++;
        }
        else {
            this.menuSprites[0].load(this.fighterSheet);
            this.menuSprites[1].load(this.fighterSheet);
        }
        if (this.game.transitionTimer > 0) {
            this.game.transitionTimer--;
            if (this.game.transitionTimer == 0) {
                if (this.game.loadCount < this.game.loadTotal) {
                    this.game.transitionTimer++;
                    return;
                }
                this.nextState = 51;
            }
        }
    }

    /**
     * State 59 shows only the game's overlay.
     */
    private void paintResultLoading(final Graphics graphics) {
        this.game.drawOverlay(graphics);
    }

    /**
     * Preparation for state 54. It advances the index of the side that was knocked out (wrapping 1
     * to 0), keeps the outgoing slot in swapIndex, and starts both members' animations. An
     * outgoing member in action 6 makes the slides run the other way (swapHit false), and the
     * incoming member then plays animation 4 instead of 21.
     */
    private void prepareSwap() {
        this.swapStep = 0;
        this.hitOffsets = null;
        this.hitOffsets = new int[]{5, 12, 18, 24, 28, 39, 49, 59, 69, 85, 105, 125, 145};
        if (this.playerFighters[this.playerIndex].hp < 1) {
            this.swapPlayerSide = true;
            this.swapIndex = this.playerIndex;
            this.playerIndex++;
            if (this.playerIndex >= this.playerFighters.length) {
                this.playerIndex = 0;
            }
        }
        else if (this.cpuFighters[this.cpuIndex].hp < 1) {
            this.swapPlayerSide = false;
            this.swapIndex = this.cpuIndex;
            this.cpuIndex++;
            if (this.cpuIndex >= this.playerFighters.length) {
                this.cpuIndex = 0;
            }
        }
        byte next;
        Hero[] team;
        if (this.swapPlayerSide) {
            next = this.playerIndex;
            team = this.playerFighters;
        }
        else {
            next = this.cpuIndex;
            team = this.cpuFighters;
        }
        team[next].actionTimer = 0;
        if (team[this.swapIndex].action != 6) {
            this.swapHit = true;
            team[this.swapIndex].performAction((byte) 15);
            team[next].sprite.play(21, true);
            return;
        }
        this.swapHit = false;
        team[this.swapIndex].performAction((byte) 15);
        team[next].sprite.play(4, true);
    }

    /**
     * The sprite sheets are swapped when swapStep equals the offset count, the step where paintSwap
     * draws neither member.
     */
    private void updateSwap() {
        final int steps = this.hitOffsets.length;
        if (this.swapStep == steps) {
            this.fighterSheet.updateImageCache(this.playerIndex * 2, this.cpuIndex * 2 + 1);
        }
        this.playerSprites[this.playerIndex].load(this.fighterSheet);
        this.cpuSprites[this.cpuIndex].load(this.fighterSheet);
    }

    /**
     * Steps 0 to 12 slide the outgoing member out by hitOffsets, step 13 draws neither member, and
     * steps 14 to 25 bring the incoming member in with the offsets reversed; step 26 returns to
     * the fight. With dir 1 the outgoing x runs from 115 down to -25, and the incoming x from -5
     * back to 115.
     */
    private void paintSwap(final Graphics graphics) {
        this.drawStage(graphics);
        final int steps = this.hitOffsets.length;
        int dir = 1;
        if (!this.swapHit) {
            dir = -1;
        }
        if (this.swapPlayerSide) {
            this.cpuSprites[this.cpuIndex].draw(graphics, this.centerX, this.cpuBaseY);
            if (this.swapStep < steps) {
                this.playerSprites[this.swapIndex].draw(graphics, this.centerX - this.hitOffsets[this.swapStep] * dir, this.playerBaseY);
            }
            else if (this.swapStep > steps) {
                this.playerSprites[this.playerIndex].draw(graphics, this.centerX - this.hitOffsets[steps - 1 - (this.swapStep - steps)] * dir, this.playerBaseY);
            }
        }
        else {
            if (this.swapStep < steps) {
                this.cpuSprites[this.swapIndex].draw(graphics, this.centerX - this.hitOffsets[this.swapStep] * dir, this.cpuBaseY);
            }
            else if (this.swapStep > steps) {
                this.cpuSprites[this.cpuIndex].draw(graphics, this.centerX - this.hitOffsets[steps - 1 - (this.swapStep - steps)] * dir, this.cpuBaseY);
            }
            this.playerSprites[this.playerIndex].draw(graphics, this.centerX, this.playerBaseY);
        }
        this.swapStep++;
        if (this.swapStep >= steps * 2) {
            this.currentState = 41;
            this.nextState = 41;
            if (this.swapPlayerSide) {
                this.playerFighters[this.playerIndex].performAction((byte) 0);
            }
            else {
                this.cpuFighters[this.cpuIndex].performAction((byte) 0);
            }
        }
        if (this.renderMode == 1) {
            this.drawParticles(graphics);
        }
        this.drawHud(graphics);
        this.game.drawSoftKey(graphics, "\u83dc\u5355", 1);
    }

    /**
     * Paint for state 55. The hit fighter slides away by frameCounter * 8 px (slideStep = (120 +
     * 50) / 20), so after 20 ticks it is 160 px from the centre, with speed lines moving the same
     * way. When the fight is over for the mode, the result text is revealed from frame 7.
     */
    private void paintRoundEnd(final Graphics graphics) {
        this.applyShake(graphics);
        final int slideStep = (this.centerX + 50) / 20;
        if (this.endState == 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        else {
            this.drawStage(graphics);
            this.drawHud(graphics);
        }
        final Hero player = this.playerFighters[this.playerIndex];
        final Hero cpu = this.cpuFighters[this.cpuIndex];
        if (this.endState == 0) {
            if (this.counterFlag) {
                this.drawSpeedLines(graphics, true);
                if (this.playerTurn) {
                    this.cpuSprites[this.cpuIndex].draw(graphics, this.centerX + this.frameCounter * slideStep, this.cpuBaseY);
                    this.playerSprites[this.playerIndex].draw(graphics, this.centerX, this.playerBaseY);
                }
                else {
                    this.cpuSprites[this.cpuIndex].draw(graphics, this.centerX, this.cpuBaseY);
                    this.playerSprites[this.playerIndex].draw(graphics, this.centerX + this.frameCounter * slideStep, this.playerBaseY);
                }
            }
            else {
                this.drawSpeedLines(graphics, false);
                if (this.playerTurn) {
                    this.cpuSprites[this.cpuIndex].draw(graphics, this.centerX - this.frameCounter * slideStep, this.cpuBaseY);
                    this.playerSprites[this.playerIndex].draw(graphics, this.centerX, this.playerBaseY);
                }
                else {
                    this.cpuSprites[this.cpuIndex].draw(graphics, this.centerX, this.cpuBaseY);
                    this.playerSprites[this.playerIndex].draw(graphics, this.centerX - this.frameCounter * slideStep, this.playerBaseY);
                }
            }
        }
        else if (this.endState == 1 && this.timeoutCount == 0) {
            if (this.counterFlag) {
                this.drawSpeedLines(graphics, true);
                if (cpu.hp >= player.hp) {
                    this.cpuSprites[this.cpuIndex].draw(graphics, this.centerX, this.cpuBaseY);
                    this.playerSprites[this.playerIndex].draw(graphics, this.centerX + this.frameCounter * slideStep, this.playerBaseY);
                }
                else {
                    this.cpuSprites[this.cpuIndex].draw(graphics, this.centerX + this.frameCounter * slideStep, this.cpuBaseY);
                    this.playerSprites[this.playerIndex].draw(graphics, this.centerX, this.playerBaseY);
                }
            }
            else {
                this.drawSpeedLines(graphics, false);
                if (cpu.hp >= player.hp) {
                    this.cpuSprites[this.cpuIndex].draw(graphics, this.centerX, this.cpuBaseY);
                    this.playerSprites[this.playerIndex].draw(graphics, this.centerX - this.frameCounter * slideStep, this.playerBaseY);
                }
                else {
                    this.cpuSprites[this.cpuIndex].draw(graphics, this.centerX - this.frameCounter * slideStep, this.cpuBaseY);
                    this.playerSprites[this.playerIndex].draw(graphics, this.centerX, this.playerBaseY);
                }
            }
        }
        else {
            this.cpuSprites[this.cpuIndex].draw(graphics, this.centerX, this.cpuBaseY);
            this.playerSprites[this.playerIndex].draw(graphics, this.centerX, this.playerBaseY);
        }
        if ((this.endState == 1 || this.endState == 0) && this.frameCounter > 6
                && (this.game.mode == 2 && (this.cpuDownFlag && cpu.hp < 1 || this.playerDownFlag && player.hp < 1 || this.roundTimer < 1)
                || this.game.mode == 0 && (this.cpuHitPending && cpu.hp < 1 || player.hp < 1 && this.playerHitPending || this.roundTimer < 1)
                || (this.game.mode == 1 || this.game.mode == 3) && (cpu.hp < 1 || player.hp < 1 || this.roundTimer < 1))) {
            String text = "";
            if (this.timeoutCount == 0) {
                if (player.hp > cpu.hp) {
                    text = "\u80dc\u5229";
                }
                else {
                    text = "\u5931\u8d25";
                }
            }
            else if (this.timeoutCount >= 1) {
                text = "\u65f6\u95f4\u7ed3\u675f";
            }
            int textWidth = 46;
            int textHeight = 47;
            if (this.timeoutCount >= 1) {
                textHeight = 50;
                textWidth = 60;
            }
            final int top = this.centerY - textHeight / 2;
            final int left = this.centerX - textWidth / 2;
            final int wipeX = this.centerX - 44;
            // Frames 7 and 8 show the top 21 rows in widths of 15 and 30 px (46 / 3 * reveal).
            // Frames 9 to 14 add a full-height wipe from centreX - 44 that grows 14 px per frame.
            // From frame 15 the text draws whole.
            if (this.frameCounter < 15) {
                final int reveal = this.frameCounter - 6;
                if (reveal < 3) {
                    graphics.setClip(left, top, textWidth / 3 * reveal, 21);
                    BoxingCanvas.drawStyledText(graphics, 0, text, this.centerX, top, 17, 0, true);
                    return;
                }
                final int wipe = this.frameCounter - 6 - 3;
                graphics.setClip(left, top, textWidth, 21);
                BoxingCanvas.drawStyledText(graphics, 0, text, this.centerX, top, 17, 0, true);
                graphics.setClip(wipeX, top, 14 * wipe, textHeight);
                BoxingCanvas.drawStyledText(graphics, 0, text, this.centerX, top, 17, 0, true);
                return;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            BoxingCanvas.drawStyledText(graphics, 0, text, this.centerX, top, 17, 0, true);
        }
    }

    /**
     * Preparation for state 55: restarts the slide counter and the speed-line rows.
     */
    private void prepareRoundEnd() {
        this.frameCounter = 0;
        this.game.frameDelay = 70;
        this.platformRects = null;
        this.platformRects = new int[][]{
                {104, 7, 80}, {31, 190, 89}, {154, 43, 150}, {0, 251, 25},
                {142, 254, 53}, {116, 269, 106}, {200, 86, 65}, {54, 106, 100},
                {99, 125, 87}, {150, 200, 150}, {43, 150, 120}, {0, 86, 65},
                {200, 50, 40}, {9, 125, 87}, {220, 33, 150}, {143, 200, 120}};
    }

    /**
     * Tick of state 55. endState 0 returns to the fight after 20 ticks. After a knockout, frame 20
     * chooses between result loading (59) and, when the mode lets the match go on, the fight.
     * After a timeout, mode 0 turns the lower or equal hp side into a knockdown count or a
     * knockout, and other modes replay the round end as a plain finish.
     */
    private void updateRoundEnd() {
        this.frameCounter++;
        if (this.endState == 0) {
            if (this.frameCounter > 20) {
                this.nextState = 41;
                this.currentState = 41;
            }
        }
        else if (this.endState == 1) {
            final Hero player = this.playerFighters[this.playerIndex];
            final Hero cpu = this.cpuFighters[this.cpuIndex];
            if (this.timeoutCount == 0) {
                if (this.game.mode == 2) {
                    if (this.frameCounter == 20) {
                        if (this.cpuDownFlag && cpu.hp < 1 || this.playerDownFlag && player.hp < 1 || this.roundTimer < 1) {
                            this.nextState = 59;
                            return;
                        }
                        this.nextState = 41;
                        this.currentState = 41;
                    }
                }
                else if (this.game.mode == 0) {
                    if (this.frameCounter == 20) {
                        if (this.cpuHitPending && cpu.hp < 1 || player.hp < 1 && this.playerHitPending) {
                            this.nextState = 59;
                            return;
                        }
                        this.nextState = 41;
                        this.currentState = 41;
                    }
                }
                else if (this.frameCounter == 20) {
                    this.nextState = 59;
                }
            }
            else if (this.timeoutCount >= 1) {
                if (this.game.mode == 0) {
                    if (this.frameCounter == 20) {
                        if (cpu.hp >= player.hp) {
                            if (player.counter == 0) {
                                cpu.performAction((byte) 0);
                                cpu.update();
                                player.performAction((byte) 0);
                                player.update();
                                player.performAction((byte) 9);
                                this.playerCharging = true;
                                player.hp = 0;
                                this.idleTimer = 0;
                                this.nextState = 50;
                            }
                            else {
                                // The state is already 55, so enterState skips prepareRoundEnd.
                                // frameCounter is therefore reset here by hand, and timeoutCount 0
                                // makes the replay take the knockout branch.
                                this.frameCounter = 0;
                                player.hp = 0;
                                this.timeoutCount = 0;
                                this.endState = 1;
                                this.nextState = 55;
                            }
                        }
                        else if (cpu.counter == 0) {
                            cpu.performAction((byte) 0);
                            cpu.update();
                            player.performAction((byte) 0);
                            player.update();
                            cpu.performAction((byte) 9);
                            this.playerCharging = false;
                            cpu.hp = 0;
                            this.nextState = 50;
                            this.cpuCharging = true;
                        }
                        else {
                            this.frameCounter = 0;
                            this.timeoutCount = 0;
                            cpu.hp = 0;
                            this.endState = 1;
                            this.nextState = 55;
                            this.currentState = 55;
                        }
                        // The clock restarts at 1188 after a mode 0 timeout.
                        this.roundTimer = 1188;
                    }
                }
                else if (this.frameCounter == 20) {
                    // As above, the state stays 55 and the knockout branch follows. Modes 1 and 3
                    // then go to result loading, and mode 2 does too, because roundTimer is still
                    // below 1.
                    this.frameCounter = 0;
                    this.timeoutCount = 0;
                    this.endState = 1;
                    this.nextState = 55;
                    this.currentState = 55;
                }
            }
        }
    }

    private void drawSpeedLines(final Graphics graphics, final boolean right) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        if (right) {
            for (int i = 0; i < this.platformRects.length; ++i) {
                this.platformRects[i][0] += 15;
                if (this.platformRects[i][0] > screenWidth) {
                    this.platformRects[i][0] = -this.platformRects[i][2];
                }
                graphics.fillRect(this.platformRects[i][0], this.platformRects[i][1], this.platformRects[i][2], 1);
            }
            return;
        }
        for (int i = 0; i < this.platformRects.length; ++i) {
            this.platformRects[i][0] -= 15;
            if (this.platformRects[i][0] + this.platformRects[i][2] < 0) {
                this.platformRects[i][0] = screenWidth;
            }
            graphics.fillRect(this.platformRects[i][0], this.platformRects[i][1], this.platformRects[i][2], 1);
        }
    }

    /**
     * Preparation for state 56: restarts the tick count and the freeze animation.
     */
    private void prepareFreeze() {
        this.frameCounter = 0;
        this.backgroundSprite.frameIndex = 0;
    }

    /**
     * Paints state 56 on black. The animation is drawn over the player or under it depending on
     * whether the player's weaponId is 7. Anchor 17 is TOP | HCENTER.
     */
    private void paintFreeze(final Graphics graphics) {
        this.applyShake(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        this.drawCpu(graphics);
        if (this.playerFighters[this.playerIndex].weaponId == 7) {
            this.drawPlayer(graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            this.backgroundSprite.draw(graphics, this.centerX, -(screenHeight - this.cpuBaseY), 17);
        }
        else {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            this.backgroundSprite.draw(graphics, this.centerX, -(screenHeight - this.playerBaseY), 17);
            this.drawPlayer(graphics);
        }
        this.backgroundSprite.nextFrame();
        this.game.drawSoftKey(graphics, "\u83dc\u5355", 1);
    }

    /**
     * After 10 ticks the freeze ends. It returns to the throw state 49 when noDamage is set and to
     * the fight otherwise, and the fighter with blockTimer above 0 (the item's target) takes
     * action 10 and a shake.
     */
    private void updateFreeze() {
        this.frameCounter++;
        if (this.frameCounter > 60000) {
            this.frameCounter = 0;
        }
        if (this.frameCounter > 10) {
            if (this.noDamage) {
                this.nextState = 49;
                this.currentState = 49;
            }
            else {
                this.nextState = 41;
                this.currentState = 41;
            }
            if (this.playerFighters[this.playerIndex].blockTimer > 0) {
                this.playerFighters[this.playerIndex].performAction((byte) 10);
                this.playerSprites[this.playerIndex].startShake(true, true, 3, 3);
                return;
            }
            this.cpuFighters[this.cpuIndex].performAction((byte) 10);
            this.cpuSprites[this.cpuIndex].startShake(true, true, 3, 3);
        }
    }

    /**
     * Draws the clock as roundTimer / 12, so 1188 shows 99 and negative values show 0. It draws
     * both health bars as a percent of max hp, so hp 180 of 250 passes 72. Outside mode 3 it adds
     * the energy gauges, the held-item icons and, in mode 2, the reserve portraits.
     */
    private void drawHud(final Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(this.effectImages[6], this.centerX, this.timerY, 17);
        final int seconds = this.roundTimer / 12;
        BoxingCanvas.textBuffer.delete(0, BoxingCanvas.textBuffer.length());
        BoxingCanvas.textBuffer.append(seconds);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(16711680);
        if (seconds >= 0) {
            this.game.drawNameText(graphics, BoxingCanvas.textBuffer.toString(), this.centerX - 7, this.timerTextY);
        }
        else {
            this.game.drawNameText(graphics, "0", this.centerX - 5, this.timerTextY);
        }
        this.drawHealthBar(graphics, this.playerFighters[this.playerIndex].hp * 100 / this.playerFighters[this.playerIndex].maxHp, true);
        this.drawHealthBar(graphics, this.cpuFighters[this.cpuIndex].hp * 100 / this.cpuFighters[this.cpuIndex].maxHp, false);
        if (this.game.mode == 3) {
            return;
        }
        this.drawEnergyGauges(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (this.playerFighters[this.playerIndex].itemId > -1) {
            this.numberSprite.drawFrame(this.playerFighters[this.playerIndex].itemId, graphics, 30, 33, 17);
        }
        if (this.cpuFighters[this.cpuIndex].itemId > -1) {
            this.numberSprite.drawFrame(this.cpuFighters[this.cpuIndex].itemId, graphics, screenWidth - 30, 33, 17);
        }
        // The reserve is the other slot. When the reserve is slot 0, a frame of a tinted copy of
        // sharedImages[0] is drawn over its portrait; tintImage builds that copy on every HUD
        // paint in mode 2.
        if (this.game.mode == 2) {
            int reserve;
            if ((reserve = this.playerIndex + 1) > 1) {
                reserve = 0;
            }
            this.portraitSprite.drawFrame(this.playerFighters[reserve].character, graphics, 60, 33, 17);
            final Image dimmed = tintImage(-2013265920, BoxingCanvas.sharedImages[0]);
            if (reserve == 0) {
                drawFrame(graphics, dimmed, 3, 14, 53, 36);
            }
            int cpuReserve;
            if ((cpuReserve = this.cpuIndex + 1) > 1) {
                cpuReserve = 0;
            }
            this.portraitSprite.drawFrame(this.cpuFighters[cpuReserve].character, graphics, screenWidth - 60, 33, 17);
            if (cpuReserve == 0) {
                drawFrame(graphics, dimmed, 3, 14, screenWidth - 60 - 7, 36);
            }
        }
    }

    /**
     * Returns a new image whose pixels are the source ARGB ints plus tint. The tint is added to
     * each whole int, so a carry can cross from one channel into the next, including alpha, which
     * createRGBImage keeps.
     */
    private static Image tintImage(final int tint, final Image image) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int count = width * height;
        final int[] source = new int[count];
        final int[] tinted = new int[count];
        try {
            image.getRGB(source, 0, width, 0, 0, width, height);
        }
        catch (Exception ignored) {
            // an unreadable image is tinted from blank pixels
        }
        for (int i = 0; i < count; ++i) {
            tinted[i] = source[i] + tint;
        }
        return Image.createRGBImage(tinted, width, height, true);
    }

    /**
     * Animates a fired item falling onto or sliding over the target while its blockTimer counts
     * down from 6. Item 5 slides left at x = 240 - slideX[blockTimer], 235 at 6 and 70 at 1. Other
     * items drop through slideY[blockTimer / 2]: for a CPU target, 0 at 6, 24 at 4 or 5, 67 at 2
     * or 3, and nothing below 2. Item 7 draws nothing here.
     */
    private void drawItemEffect(final Graphics graphics, final boolean forPlayer) {
        final int[] slideY = new int[5];
        slideY[1] = 67;
        slideY[2] = 24;
        final int[] slideX = new int[]{0, 170, 133, 99, 67, 26, 5, 5, 5, 5};
        int effectY = 150;
        Hero target = this.playerFighters[this.playerIndex];
        Hero attacker = this.cpuFighters[this.cpuIndex];
        if (forPlayer) {
            slideY[2] = 38;
            slideY[1] = 118;
        }
        else {
            target = this.cpuFighters[this.cpuIndex];
            attacker = this.playerFighters[this.playerIndex];
            effectY = 88;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (target.blockTimer == 0) {
            return;
        }
        if (attacker.skillId < this.itemImages.length && attacker.skillId >= 0) {
            switch (attacker.skillId) {
                case 5:
                    graphics.drawImage(this.itemImages[attacker.skillId], screenWidth - slideX[target.blockTimer], effectY, 20);
                    return;
                case 7:
                    return;
                default:
                    if (target.blockTimer / 2 != 0) {
                        graphics.drawImage(this.itemImages[attacker.skillId], this.centerX, slideY[target.blockTimer / 2], 17);
                    }
                    break;
            }
        }
    }

    /**
     * Draws the player-side effect 50 px left or right of centre at the player's feet; anchor 33
     * is BOTTOM | HCENTER. drawCpuItem does the same 60 px out, at the CPU's feet.
     */
    private void drawPlayerItem(final Graphics graphics) {
        final int baseY = this.playerBaseY;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (this.itemTimers[1] > 0) {
            if (this.medicineItem[1]) {
                if (this.itemOnLeft[1]) {
                    graphics.drawImage(this.itemImages[10], this.centerX - 50, baseY, 33);
                    return;
                }
                graphics.drawImage(this.itemImages[10], this.centerX + 50, baseY, 33);
                return;
            }
            if (this.itemOnLeft[1]) {
                graphics.drawImage(this.effectImages[13], this.centerX - 50, baseY, 33);
                return;
            }
            graphics.drawImage(this.effectImages[13], this.centerX + 50, baseY, 33);
        }
    }

    private void drawCpuItem(final Graphics graphics) {
        final int baseY = this.cpuBaseY;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (this.itemTimers[0] > 0) {
            if (this.medicineItem[0]) {
                if (this.itemOnLeft[0]) {
                    graphics.drawImage(this.itemImages[10], this.centerX - 60, baseY, 33);
                    return;
                }
                graphics.drawImage(this.itemImages[10], this.centerX + 60, baseY, 33);
                return;
            }
            if (this.itemOnLeft[0]) {
                graphics.drawImage(this.effectImages[14], this.centerX - 60, baseY, 33);
                return;
            }
            graphics.drawImage(this.effectImages[14], this.centerX + 60, baseY, 33);
        }
    }

    /**
     * Fills 77 * percent / 100 one-pixel columns of the bar; the player's bar grows right from x 8
     * and the CPU's grows left from x 232. For example, 72 percent gives 55 columns. A running hit
     * spark replaces the portrait marker at the bar's end.
     */
    private void drawHealthBar(final Graphics graphics, int percent, final boolean isPlayer) {
        if (percent > 100) {
            percent = 100;
        }
        if (percent < 0) {
            percent = 0;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (isPlayer) {
            graphics.drawImage(this.effectImages[0], 5, 11, 20);
            for (int i = 0; i < 78; ++i) {
                if (i < 77 * percent / 100) {
                    graphics.drawImage(this.effectImages[1], 8 + i, 14, 20);
                }
            }
            if (this.playerHitFrame > -1) {
                this.drawSparks(graphics, 5 + 77 * percent / 100, 14, this.playerHitFrame / 3);
                this.playerHitFrame++;
                if (this.playerHitFrame > this.hitSprite.frameCount * 3) {
                    this.playerHitFrame = -1;
                }
                return;
            }
            this.portraitSprite.drawFrame(this.playerFighters[this.playerIndex].character, graphics, 5 + 77 * percent / 100 + 1, 14, 6);
            return;
        }
        graphics.drawImage(this.effectImages[0], screenWidth - 5, 11, 24);
        for (int i = 0; i < 78; ++i) {
            if (i < 77 * percent / 100) {
                graphics.drawImage(this.effectImages[2], screenWidth - 5 - 3 - i, 14, 24);
            }
        }
        if (this.cpuHitFrame > -1) {
            this.drawSparks(graphics, screenWidth - 5 - 77 * percent / 100, 14, this.cpuHitFrame / 3);
            this.cpuHitFrame++;
            if (this.cpuHitFrame > this.hitSprite.frameCount * 3) {
                this.cpuHitFrame = -1;
            }
        }
        else {
            this.portraitSprite.drawFrame(this.cpuFighters[this.cpuIndex].character, graphics, screenWidth - 5 - 77 * percent / 100 - 1, 14, 10);
        }
    }

    /**
     * Energy runs from 0 to 60. Below 60, a filled circle is revealed by a clip 16 * energy / 60
     * px wide, so 30 shows 8 px. At 60 the animated frame and the full gauge frame show instead.
     * barFrameSprite advances once per call.
     */
    private void drawEnergyGauges(final Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16743851);
        this.barFrameSprite.nextFrame();
        if (this.playerFighters[this.playerIndex].energy >= 60) {
            this.barFrameSprite.draw(graphics, 14, 49, 33);
            this.barSprite.drawFrame(1, graphics, 2, 30, 0);
        }
        else {
            graphics.setClip(6, 33, 16 * this.playerFighters[this.playerIndex].energy / 60, 16);
            graphics.fillArc(6, 34, 15, 15, 0, 360);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            this.barSprite.drawFrame(0, graphics, 6, 33, 0);
        }
        if (this.cpuFighters[this.cpuIndex].energy >= 60) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            this.barFrameSprite.draw(graphics, this.cpuBarX + 8 + 2, 47, 33);
            this.barSprite.drawFrame(1, graphics, this.cpuBarX - 2, 28, 0);
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setClip(this.cpuBarX, 33, 16 * this.cpuFighters[this.cpuIndex].energy / 60, 16);
        graphics.fillArc(this.cpuBarX, 34, 15, 15, 0, 360);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        this.barSprite.drawFrame(0, graphics, this.cpuBarX, 33, 0);
    }

    /**
     * Draws five copies of one hit frame around (x, y): above, left, right and two below. Anchor 3
     * centres each copy.
     */
    private void drawSparks(final Graphics graphics, final int x, final int y, final int frame) {
        if (this.hitSprite == null) {
            return;
        }
        final int[][] offsets = new int[][]{{0, -9}, {-9, 0}, {9, 0}, {-7, 7}, {7, 7}};
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < 5; ++i) {
            this.hitSprite.drawFrame(frame, graphics, x + offsets[i][0], y + offsets[i][1], 3);
        }
    }

    /**
     * Phase 1 draws image 16. Phase 3 alternates images 16 and 17 by attackTimer, so the object
     * flashes before it strikes.
     */
    private void drawFly(final Graphics graphics) {
        if (this.effectImages[16] != null && this.effectImages[17] != null) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            switch (this.attackPhase) {
                case 1:
                    graphics.drawImage(this.effectImages[16], this.attackX, this.attackY, 3);
                    return;
                case 3:
                    if (this.attackTimer % 2 == 0) {
                        graphics.drawImage(this.effectImages[16], this.attackX, this.attackY, 3);
                        return;
                    }
                    graphics.drawImage(this.effectImages[17], this.attackX, this.attackY, 3);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs the object. Phase 0 waits until randomInt(100) returns 98, then picks a random angle
     * and a start inside the bounds and falls through to phase 1. In phase 1 the object moves,
     * bouncing back off the bounds, and near the centre line over the CPU's body band or between
     * the fighters a 20 in 100 roll sends it to phase 3. Phase 3 strikes after 5 ticks.
     */
    private void updateFly() {
        final int cpuTop = this.cpuBaseY - GameData.topOffsets[this.cpuFighters[this.cpuIndex].character];
        // cpuBottom reduces to cpuBaseY minus bottomOffsets for the CPU's character.
        final int cpuBottom = cpuTop + GameData.topOffsets[this.cpuFighters[this.cpuIndex].character] - GameData.bottomOffsets[this.cpuFighters[this.cpuIndex].character];
        final int playerBottom = this.playerBaseY;
        switch (this.attackPhase) {
            case 0:
                if (BoxingCanvas.randomInt(100) == 98) {
                    this.attackAngle = BoxingCanvas.randomInt(360);
                    this.velocityX = 5 * this.game.cos(this.attackAngle) / 1000;
                    this.velocityY = 5 * this.game.sin(this.attackAngle) / 1000;
                    this.attackX = this.minX + BoxingCanvas.randomInt(this.maxX - this.minX);
                    this.attackY = this.minY + BoxingCanvas.randomInt(this.maxY - this.minY);
                    break;
                }
                return;
            case 1: {
                final int prevX = this.attackX;
                final int prevY = this.attackY;
                this.attackX += this.velocityX;
                this.attackY += this.velocityY;
                if (this.attackX < this.minX || this.attackX > this.maxX || this.attackY < this.minY || this.attackY > this.maxY) {
                    // bounce back off the ring bounds with a little jitter
                    this.attackX = prevX;
                    this.attackY = prevY;
                    // The heading reverses with up to 15 degrees of random turn and is wrapped
                    // back below 360.
                    this.attackAngle += 180;
                    this.attackAngle += BoxingCanvas.randomInt(30) - 15;
                    if (this.attackAngle >= 360) {
                        this.attackAngle %= 360;
                    }
                    this.velocityX = 5 * this.game.cos(this.attackAngle) / 1000;
                    this.velocityY = 5 * this.game.sin(this.attackAngle) / 1000;
                }
                if (this.cpuFighters[this.cpuIndex].attackPhase == 0 && BoxingCanvas.randomInt(100) < 20 && this.attackX > this.centerX - 20
                        && this.attackX < this.centerX + 20 && this.attackY > cpuTop && this.attackY < cpuBottom) {
                    this.attackTimer = 0;
                    this.attackPhase = 3;
                    return;
                }
                if (this.playerFighters[this.playerIndex].attackPhase == 0 && BoxingCanvas.randomInt(100) < 20 && this.attackX > this.centerX - 20
                        && this.attackX < this.centerX + 20 && this.attackY > cpuBottom && this.attackY < playerBottom) {
                    this.attackTimer = 0;
                    this.attackPhase = 3;
                    return;
                }
                return;
            }
            case 3:
                this.attackTimer++;
                if (this.attackTimer > 5) {
                    boolean hit = false;
                    // The target is the CPU when the object is above cpuBottom and the player
                    // otherwise. A target whose attackPhase is not 0 is missed and the object
                    // flies on in phase 1; a hit costs 35 hp and sets phase 2.
                    if (this.attackY < cpuBottom) {
                        if (this.cpuFighters[this.cpuIndex].attackPhase == 0) {
                            if (BoxingCanvas.soundOn) {
                                this.game.soundPlayer.selectTrack(6);
                                this.game.soundPlayer.playTrack(1);
                            }
                            this.cpuSprites[this.cpuIndex].startShake(true, true, 3, 3);
                            this.attackTimer = 0;
                            this.cpuFighters[this.cpuIndex].hp -= 35;
                            this.cpuFighters[this.cpuIndex].performAction((byte) 6);
                            hit = true;
                        }
                    }
                    else if (this.playerFighters[this.playerIndex].attackPhase == 0) {
                        if (BoxingCanvas.soundOn) {
                            this.game.soundPlayer.selectTrack(6);
                            this.game.soundPlayer.playTrack(1);
                        }
                        this.playerSprites[this.playerIndex].startShake(true, true, 3, 3);
                        this.attackTimer = 0;
                        this.playerFighters[this.playerIndex].hp -= 35;
                        this.playerFighters[this.playerIndex].performAction((byte) 6);
                        hit = true;
                    }
                    if (hit) {
                        this.attackPhase = 2;
                        return;
                    }
                    break;
                }
                return;
            default:
                return;
        }
        this.attackPhase = 1;
    }

    /**
     * Draws the CPU shifted 15 px left in action 6 and 15 px right in action 7, and along
     * GameData.curveUp by attackTimer during actions 2 and 3. A hit mark sits beside it, clipped
     * to one half of the screen, and comboTimer 0 to 11 shows effect frames 0 to 3.
     */
    private void drawCpu(final Graphics graphics) {
        final Hero cpu = this.cpuFighters[this.cpuIndex];
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (cpu.action != 2 && cpu.action != 3) {
            if (cpu.action == 6) {
                this.cpuSprites[this.cpuIndex].draw(graphics, this.centerX - 15, this.cpuBaseY);
            }
            else if (cpu.action == 7) {
                this.cpuSprites[this.cpuIndex].draw(graphics, this.centerX + 15, this.cpuBaseY);
            }
            else {
                this.cpuSprites[this.cpuIndex].draw(graphics, this.centerX, this.cpuBaseY);
            }
        }
        else {
            final int dir = cpu.action == 3 ? 1 : -1;
            this.cpuSprites[this.cpuIndex].draw(graphics, this.centerX + GameData.curveUp[cpu.attackTimer] * dir, this.cpuBaseY);
        }
        final int markY = this.cpuBaseY - GameData.topOffsets[cpu.character] - this.bodyOffset[cpu.character];
        final int markGap = 15 + this.bodyHalfWidth[cpu.character];
        if (cpu.action == 6) {
            graphics.setClip(0, 0, this.centerX - markGap, screenHeight);
            graphics.drawImage(this.effectImages[11], this.centerX - markGap, markY, 17);
        }
        else if (cpu.action == 7) {
            graphics.setClip(this.centerX + markGap, 0, this.centerX, screenHeight);
            graphics.drawImage(this.effectImages[11], this.centerX + markGap, markY, 17);
        }
        if (cpu.comboTimer >= 0 && cpu.comboTimer < 12 && cpu.counter < 1) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            this.effectSprite.drawFrame(cpu.comboTimer / 3, graphics, this.centerX, markY, 17);
        }
        // The animation advances here, in paint. It stops in pose 31 once past the freeze frame
        // unless counter is 1 or more, during the rhythm wind-up (state 48 with rhythmState 0),
        // and while game.transitionTimer is -11 or above.
        if ((cpu.pose != 31 || this.cpuSprites[this.cpuIndex].tick < GameData.speeds[cpu.character] || cpu.counter >= 1)
                && (this.currentState != 48 || this.rhythmState != 0) && this.game.transitionTimer < -11) {
            this.cpuSprites[this.cpuIndex].advance();
        }
    }

    /**
     * Mirrors drawCpu for the player, with 10 px shifts, GameData.curveDown, and bodyHalfHeight
     * for the mark gap. The same rules decide when the animation advances.
     */
    private void drawPlayer(final Graphics graphics) {
        final Hero player = this.playerFighters[this.playerIndex];
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (player.action != 2 && player.action != 3) {
            if (player.action == 6) {
                this.playerSprites[this.playerIndex].draw(graphics, this.centerX - 10, this.playerBaseY);
            }
            else if (player.action == 7) {
                this.playerSprites[this.playerIndex].draw(graphics, this.centerX + 10, this.playerBaseY);
            }
            else {
                this.playerSprites[this.playerIndex].draw(graphics, this.centerX, this.playerBaseY);
            }
        }
        else {
            final int dir = player.action == 3 ? 1 : -1;
            this.playerSprites[this.playerIndex].draw(graphics, this.centerX + GameData.curveDown[player.attackTimer] * dir, this.playerBaseY);
        }
        final int markY = this.playerBaseY - GameData.topOffsets[player.character] - this.bodyOffset[player.character];
        final int markGap = 10 + this.bodyHalfHeight[player.character];
        if (player.action == 6) {
            graphics.setClip(0, 0, this.centerX - markGap, screenHeight);
            graphics.drawImage(this.effectImages[10], this.centerX - markGap, markY, 17);
        }
        else if (player.action == 7) {
            graphics.setClip(this.centerX + markGap, 0, this.centerX, screenHeight);
            graphics.drawImage(this.effectImages[10], this.centerX + markGap, markY, 17);
        }
        if (player.comboTimer >= 0 && player.comboTimer < 12 && player.counter < 1) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            this.effectSprite.drawFrame(player.comboTimer / 3, graphics, this.centerX, markY, 17);
        }
        if ((player.pose != 31 || this.playerSprites[this.playerIndex].tick < GameData.speeds[player.character] || player.counter >= 1)
                && (this.currentState != 48 || this.rhythmState != 0) && this.game.transitionTimer < -11) {
            this.playerSprites[this.playerIndex].advance();
        }
    }

    /**
     * Scatters every particle over the screen in hundredths of a pixel (x below 24000, y below
     * 32000) with a random colour, and picks a new leftward drift.
     */
    private void randomizeParticles() {
        for (int i = 0; i < this.particles.length; ++i) {
            for (int j = 0; j < this.particles[i].length; ++j) {
                this.particles[i][j][0] = BoxingCanvas.randomInt(screenWidth * 100);
                this.particles[i][j][1] = BoxingCanvas.randomInt(screenHeight * 100);
                this.particles[i][j][2] = BoxingCanvas.randomInt(16777215);
            }
        }
        this.particleDriftX = BoxingCanvas.randomInt(200);
    }

    /**
     * Moves and draws the particles. Each layer falls faster, by (layer + 1) * 30 + particleDriftY
     * hundredths per paint: 130 for layer 0 and 190 for layer 2 with the starting drift of 100. A
     * particle past the bottom respawns without being drawn: x anywhere across twice the screen
     * width, with y above the top when x is on screen, or anywhere when x starts off the right
     * edge, so it drifts in.
     */
    private void drawParticles(final Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        for (int layer = 0; layer < 3; ++layer) {
            for (int j = 0; j < this.particles[layer].length; ++j) {
                if (this.particles[layer][j][1] >= screenHeight * 100) {
                    this.particles[layer][j][0] = BoxingCanvas.randomInt((screenWidth + screenWidth) * 100);
                    if (this.particles[layer][j][0] < screenWidth * 100) {
                        this.particles[layer][j][1] = -BoxingCanvas.randomInt(screenHeight * 100);
                    }
                    else {
                        this.particles[layer][j][1] = BoxingCanvas.randomInt(screenHeight * 100);
                    }
                    this.particles[layer][j][2] = BoxingCanvas.randomInt(16777215);
                }
                else {
                    this.particles[layer][j][0] -= this.particleDriftX;
                    this.particles[layer][j][1] += (layer + 1) * 30 + this.particleDriftY;
                    final int x = this.particles[layer][j][0];
                    final int y = this.particles[layer][j][1];
                    switch (this.renderMode) {
                        case 1:
                            graphics.setColor(16777215);
                            break;
                        case 2:
                            graphics.setColor(this.particles[layer][j][2]);
                            break;
                        default:
                            break;
                    }
                    // positions are stored in hundredths of a pixel
                    graphics.fillArc(x / 100, y / 100, 2 + layer, 4 + layer, 0, 360);
                }
            }
        }
    }

    /**
     * Preparation for state 46. It frees the stage images and, for a mode 0 win, passes
     * computeScore plus game.rankScores[newRankIndex] to game.addScore.
     */
    private void recordScore() {
        this.freePortraits();
        if (this.game.mode == 0 && this.playerWon) {
            final int total = this.computeScore() + this.game.rankScores[this.game.newRankIndex];
            this.game.addScore(total);
        }
    }

    /**
     * The score is (seconds left + player hp) * multiplier + comboA * multiplier * 10, with a
     * multiplier of 10, 15 or 20 by stage. In stage 1 with 40 s, 120 hp and 2 strikes: 600 + 1800
     * + 300 = 2700. A negative hp is set to 0 here as a side effect.
     */
    private int computeScore() {
        long seconds = this.roundTimer / 12;
        int multiplier = 10;
        if (this.game.stage == 1) {
            multiplier = 15;
        }
        else if (this.game.stage == 2) {
            multiplier = 20;
        }
        if (seconds < 0L) {
            seconds = 0L;
        }
        if (this.playerFighters[this.playerIndex].hp < 0) {
            this.playerFighters[this.playerIndex].hp = 0;
        }
        return (int) seconds * multiplier + this.playerFighters[this.playerIndex].hp * multiplier + this.playerFighters[this.playerIndex].comboA * multiplier * 10;
    }

    /**
     * Recomputes computeScore's inputs to show each row with its multiplier, then the score and
     * the rank score on rows 4 and 5. Rows start at y 51 and step by 20. frameCounter still ticks
     * here.
     */
    private void paintScore(final Graphics graphics) {
        long seconds = this.roundTimer / 12;
        int multiplier = 10;
        if (this.game.stage == 1) {
            multiplier = 15;
        }
        else if (this.game.stage == 2) {
            multiplier = 20;
        }
        if (seconds < 0L) {
            seconds = 0L;
        }
        final int score = this.computeScore();
        final int leftX = this.margin + this.padding;
        final int rightX = this.margin + this.panelWidth - this.padding;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        this.frameCounter++;
        if (this.frameCounter > 60000) {
            this.frameCounter = 0;
        }
        this.game.drawFrame(graphics, this.margin, this.titleY, this.panelWidth, this.panelHeight);
        BoxingCanvas.drawStyledText(graphics, 16777215, "\u5f97\u5206", this.centerX, this.titleY + 10, 17, 0, true);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        final int rowY = this.titleY + 10 + 26;
        this.drawText(graphics, 16777215, "\u65f6\u95f4:" + seconds + "/99", leftX, rowY + this.lineSpacing * 0, 0, 0);
        this.drawText(graphics, 16777215, "\u751f\u547d:" + this.playerFighters[this.playerIndex].hp + "/250", leftX, rowY + this.lineSpacing * 1, 0, 0);
        this.drawText(graphics, 16777215, "\u6012\u51fb:" + this.playerFighters[this.playerIndex].comboA, leftX, rowY + this.lineSpacing * 2, 0, 0);
        this.drawText(graphics, 16777215, "\u5f97\u5206:", this.margin + this.padding, rowY + this.lineSpacing * 4, 0, 0);
        this.drawText(graphics, 16777215, "\u603b\u5206:", this.margin + this.padding, rowY + this.lineSpacing * 5, 0, 0);
        final String multiplierText = "x" + multiplier;
        this.drawText(graphics, 16777215, (int) seconds + multiplierText, rightX, rowY + this.lineSpacing * 0, 24, 0);
        this.drawText(graphics, 16777215, this.playerFighters[this.playerIndex].hp + multiplierText, rightX, rowY + this.lineSpacing * 1, 24, 0);
        this.drawText(graphics, 16777215, this.playerFighters[this.playerIndex].comboA + "x" + multiplier * 10, rightX, rowY + this.lineSpacing * 2, 24, 0);
        this.drawText(graphics, 16777215, String.valueOf(score), rightX, rowY + this.lineSpacing * 4, 24, 0);
        this.drawText(graphics, 16777215, String.valueOf(this.game.rankScores[this.game.newRankIndex]), rightX, rowY + this.lineSpacing * 5, 24, 0);
        this.game.drawSoftKey(graphics, "\u786e\u5b9a", 1);
    }

    /**
     * Paint for state 47: fixed text on white. keyPressed does nothing in this state.
     */
    private void paintNameEntry(final Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.drawString("Score:   37000", this.centerX, 70, 1);
        graphics.drawString("Pls input your name", this.centerX, 90, 1);
        graphics.drawString("player", this.centerX, 110, 1);
    }

    /**
     * Shows the description for unlockLevel 1 to 3; any other level keeps whatever text the panel
     * already held.
     */
    private void paintUnlock(final Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        this.game.drawFrame(graphics, this.margin, this.titleY, this.panelWidth, this.panelHeight);
        BoxingCanvas.textPanel.setSize(156, 150);
        if (this.game.unlockLevel == 1) {
            BoxingCanvas.textPanel.setText(GameStrings.weightDescriptions[0]);
            BoxingCanvas.textPanel.refresh();
        }
        else if (this.game.unlockLevel == 2) {
            BoxingCanvas.textPanel.setText(GameStrings.weightDescriptions[1]);
            BoxingCanvas.textPanel.refresh();
        }
        else if (this.game.unlockLevel == 3) {
            BoxingCanvas.textPanel.setText(GameStrings.weightDescriptions[2]);
            BoxingCanvas.textPanel.refresh();
        }
        BoxingCanvas.textPanel.drawCentered(graphics, 10, 30, 16777215, 0);
        this.game.drawSoftKey(graphics, "\u786e\u5b9a", 1);
    }

    /**
     * Keys 5, 7 and 15 leave the match for BoxingCanvas.state -3.
     */
    private static void handleUnlockKey(final int key) {
        switch (key) {
            case 5:
            case 7:
            case 15:
                BoxingCanvas.inGame = false;
                BoxingCanvas.state = -3;
                break;
            default:
                break;
        }
    }

    /**
     * Runs when opponentIndex has wrapped to 0, meaning the stage's last opponent was beaten. The
     * first clear of stages 0, 1 and 2 raises unlockLevel to 1, 2 and 3. A later clear at the same
     * level only sets battleType. At any other level it returns false and no unlock screen shows.
     */
    private boolean applyUnlock() {
        if (this.game.opponentIndex == 0) {
            switch (this.game.stage) {
                case 0:
                    switch (this.game.unlockLevel) {
                        case 0:
                            this.game.battleType = 4;
                            this.game.unlockLevel = 1;
                            this.game.difficulty = 1;
                            return true;
                        case 1:
                            this.game.battleType = 4;
                            return true;
                        default:
                            break;
                    }
                    break;
                case 1:
                    switch (this.game.unlockLevel) {
                        case 1:
                            this.game.battleType = 4;
                            this.game.unlockLevel = 2;
                            this.game.difficulty = 2;
                            return true;
                        case 2:
                            this.game.battleType = 4;
                            return true;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (this.game.unlockLevel) {
                        case 2:
                            // Clearing stage 2 also restarts the opponent order.
                            this.game.opponentIndex = 0;
                            this.game.battleType = 1;
                            this.game.opponentOrder = null;
                            this.game.unlockLevel = 3;
                            this.game.difficulty = 3;
                            return true;
                        case 3:
                            this.game.battleType = 1;
                            this.game.opponentIndex = 0;
                            this.game.opponentOrder = null;
                            return true;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Sizes the tip panel. The text height is 11 times the font's charHeights[1] plus 4, and the
     * panel adds menuInnerPad (10) above and below. For a height of 14 that is 158 + 20 = 178.
     */
    private void prepareTip() {
        BoxingCanvas.textPanel.setSize(this.menuInnerWidth, screenHeight);
        BoxingCanvas.textPanel.setText(GameStrings.controlHelp[this.tipIndex]);
        final int textHeight = 11 * BoxingCanvas.textPanel.font.charHeights[1] + 4;
        this.menuHeight = (short) (textHeight + 2 * this.menuInnerPad);
        BoxingCanvas.textPanel.setSize(this.menuInnerWidth, textHeight);
    }

    /**
     * Key 7 closes the tip. Both states are written, so enterState sees no change: tip 3 resumes
     * state 48 without pickRandomCombo redrawing the notes, and the other tips resume the fight.
     */
    private void handleTipKey(final int key) {
        switch (key) {
            case 7:
                if (this.tipIndex == 3) {
                    this.nextState = 48;
                    this.currentState = 48;
                    return;
                }
                this.nextState = 41;
                this.currentState = 41;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the scene behind the tip (the rhythm screen for tip 3, the fight otherwise), then the
     * box centred vertically. A menuHeight of 178 puts its top at 160 - 89 = 71.
     */
    private void paintTip(final Graphics graphics) {
        if (this.tipIndex == 3) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            this.drawCpu(graphics);
            this.drawPlayer(graphics);
            this.drawHud(graphics);
        }
        else {
            this.drawStage(graphics);
            this.drawCpuItem(graphics);
            this.drawCpu(graphics);
            this.drawPlayerItem(graphics);
            this.drawPlayer(graphics);
            if (this.playerFighters[this.playerIndex].pose != 31 && this.renderMode == 1) {
                this.drawParticles(graphics);
            }
            this.drawHud(graphics);
            if (this.playerFighters[this.playerIndex].pose == 31) {
                this.drawFreezeOverlay(graphics);
            }
        }
        final int boxY = this.centerY - this.menuHeight / 2;
        this.game.drawFrame(graphics, this.menuX, boxY, this.menuWidth, this.menuHeight);
        BoxingCanvas.textPanel.drawLeft(graphics, this.menuX + this.menuPad, boxY + this.menuInnerPad, 0, 0);
        this.game.drawSoftKey(graphics, "\u786e\u5b9a", 1);
    }

    /**
     * Preparation for state 58: selects option 0 and sets the prompt text.
     */
    private void prepareContinue() {
        this.game.menuIndex = 0;
        BoxingCanvas.textPanel.setText("\u662f\u5426\u7ee7\u7eed\u6e38\u620f?");
    }

    /**
     * Acts on the confirm prompt. With menuIndex 0: a mode 0 win moves to the next opponent (6, 7
     * or 8 per stage) and saves; a mode 0 loss counts a continue and replays; modes 1 and 3 replay
     * with new characters; mode 2 replays on a win and leaves on a loss. Any other menuIndex
     * resets progress and leaves.
     */
    private void handleContinueChoice() {
        if (this.game.menuIndex == 0) {
            switch (this.game.mode) {
                case 0:
                    if (this.playerWon) {
                        if (this.game.stage == 0) {
                            this.game.opponentIndex = (byte) (++this.game.opponentIndex % 6);
                        }
                        else if (this.game.stage == 1) {
                            this.game.opponentIndex = (byte) (++this.game.opponentIndex % 7);
                        }
                        else if (this.game.stage == 2) {
                            this.game.opponentIndex = (byte) (++this.game.opponentIndex % 8);
                        }
                        // Wrapping to 0 means the stage's last opponent was beaten, and
                        // applyUnlock decides between the unlock screen and leaving.
                        if (this.game.opponentIndex == 0) {
                            if (this.applyUnlock()) {
                                this.nextState = 57;
                            }
                            else {
                                BoxingCanvas.inGame = false;
                                BoxingCanvas.state = -3;
                            }
                        }
                        else {
                            this.game.battleType = 3;
                            BoxingCanvas.inGame = false;
                            BoxingCanvas.state = -3;
                        }
                        this.game.saveGame();
                        return;
                    }
                    this.lossCount++;
                    this.nextState = 53;
                    return;
                case 1: {
                    // Mode 1 redraws the opponent and the player's character until each differs
                    // from the previous one, and steps the profile in characterIndex.
                    final byte lastOpponent = this.game.opponents[0];
                    final byte lastPick = this.game.pickedChars[0];
                    do {
                        this.game.opponents[0] = (byte) BoxingCanvas.randomInt(7);
                    } while (lastOpponent == this.game.opponents[0]);
                    byte opponent = this.game.opponents[0];
                    do {
                        this.game.pickedChars[0] = (byte) BoxingCanvas.randomInt(7);
                    } while (lastPick == this.game.pickedChars[0]);
                    final byte pick = this.game.pickedChars[0];
                    for (; opponent == pick && opponent == lastOpponent; opponent = (byte) BoxingCanvas.randomInt(7)) {
                    }
                    this.game.opponents[0] = opponent;
                    this.characterIndex = (byte) (++this.characterIndex % 7);
                    this.nextState = 53;
                    return;
                }
                case 2:
                    if (this.playerWon) {
                        this.game.pickOpponents();
                        this.nextState = 53;
                        return;
                    }
                    BoxingCanvas.inGame = false;
                    this.game.battleType = 2;
                    BoxingCanvas.state = -3;
                    return;
                case 3: {
                    final byte lastOpponent = this.game.opponents[0];
                    final byte lastPick = this.game.pickedChars[0];
                    final byte pick = this.game.pickedChars[0];
                    do {
                        this.game.opponents[0] = (byte) BoxingCanvas.randomInt(7);
                    } while (lastOpponent == this.game.opponents[0]);
                    byte opponent = this.game.opponents[0];
                    do {
                        this.game.pickedChars[0] = (byte) BoxingCanvas.randomInt(7);
                    } while (lastPick == this.game.pickedChars[0]);
                    for (; opponent == pick && opponent == lastOpponent; opponent = (byte) BoxingCanvas.randomInt(7)) {
                    }
                    this.game.opponents[0] = opponent;
                    this.characterIndex = (byte) (++this.characterIndex % 7);
                    this.nextState = 53;
                    return;
                }
                default:
                    BoxingCanvas.inGame = false;
                    BoxingCanvas.state = -3;
                    return;
            }
        }
        this.game.opponentIndex = 0;
        this.game.opponentOrder = null;
        this.game.saveGame();
        this.lossCount = 0;
        this.characterIndex = 0;
        this.game.battleType = 1;
        BoxingCanvas.inGame = false;
        BoxingCanvas.state = -3;
    }

    /**
     * Keys 2, 8, 12 and 18 toggle between options 0 and 1; keys 5, 7 and 15 confirm.
     */
    private void handleContinueKey(final int key) {
        switch (key) {
            case 2:
            case 8:
            case 12:
            case 18:
                if (this.game.menuIndex == 0) {
                    this.game.menuIndex = 1;
                    return;
                }
                this.game.menuIndex = 0;
                return;
            case 5:
            case 7:
            case 15:
                this.handleContinueChoice();
                break;
            default:
                break;
        }
    }

    /**
     * Ignored while the curtain runs (game.transitionTimer -11 or above). Keys other than 7 and 10 do
     * nothing while pose is 33 or action is 35, and 5 and 15 also need attackPhase 0. Key 10
     * starts the player's rhythm attack (state 48) only when the player is idle with full energy,
     * which it spends. The key is kept in lastKeyCode for handleChargeKey.
     */
    private void handleFightKey(final int key) {
        if (this.game.transitionTimer >= -11) {
            return;
        }
        final Hero player = this.playerFighters[this.playerIndex];
        switch (key) {
            // Each command takes two key codes, the same pairs the rhythm notes use: 2/12 fires a
            // held item, 4/14 gives action 2, 6/16 action 3, 8/18 action 1, and 5/15 punches with
            // action 4 or 5 at random.
            case 2:
            case 12:
                if (player.pose != 33 && player.action != 35) {
                    this.checkChargeHit(true);
                }
                break;
            case 4:
            case 14:
                if (player.pose != 33 && player.action != 35) {
                    player.performAction((byte) 2);
                }
                break;
            case 5:
            case 15:
                if (player.attackPhase == 0 && player.pose != 33 && player.action != 35) {
                    if (BoxingCanvas.randomInt(100) < 50) {
                        player.performAction((byte) 4);
                        break;
                    }
                    player.performAction((byte) 5);
                }
                break;
            case 6:
            case 16:
                if (player.pose != 33 && player.action != 35) {
                    player.performAction((byte) 3);
                }
                break;
            case 7:
                this.game.menuIndex = 0;
                BoxingCanvas.state = -4;
                break;
            case 8:
            case 18:
                if (player.pose != 33 && player.action != 35) {
                    player.performAction((byte) 1);
                }
                break;
            case 10:
                if (player.attackPhase == 0 && player.pose != 33 && player.action != 35 && player.energy == 60 && player.action == 0) {
                    player.energy = 0;
                    this.playerTurn = true;
                    this.nextState = 48;
                }
                break;
            default:
                break;
        }
        this.lastKeyCode = key;
    }

    /**
     * Once the curtain is done, a confirm key leads on. A mode 0 win goes to the score screen. A
     * mode 0 loss goes to the continue prompt unless lossCount is 3, which resets progress and
     * leaves. Other modes go to the prompt. Since handleContinueChoice raises lossCount on each
     * mode 0 continue, the fourth loss ends the run.
     */
    private void handleResultKey(final int key) {
        if (this.game.transitionTimer >= -11) {
            return;
        }
        switch (key) {
            case 5:
            case 7:
            case 15:
                this.game.menuIndex = 0;
                BoxingCanvas.textPanel.setText("\u662f\u5426\u7ee7\u7eed\u6e38\u620f?");
                switch (this.game.mode) {
                    case 0:
                        if (this.playerWon) {
                            this.nextState = 46;
                            return;
                        }
                        if (this.lossCount == 3) {
                            this.game.opponentIndex = 0;
                            this.game.opponentOrder = null;
                            this.game.saveGame();
                            this.lossCount = 0;
                            this.characterIndex = 0;
                            this.game.battleType = 1;
                            BoxingCanvas.inGame = false;
                            BoxingCanvas.state = -3;
                            return;
                        }
                        this.nextState = 58;
                        return;
                    case 1:
                        this.nextState = 58;
                        return;
                    case 2:
                        this.nextState = 58;
                        return;
                    case 3:
                        this.nextState = 58;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * A mode 0 win applies the continue choice straight away, with the menuIndex 0 set by
     * handleResultKey, so the next opponent follows without the prompt.
     */
    private void handleScoreKey(final int key) {
        switch (key) {
            case 5:
            case 7:
            case 15:
                switch (this.game.mode) {
                    case 0:
                        if (this.playerWon) {
                            this.handleContinueChoice();
                            return;
                        }
                        this.nextState = 58;
                        return;
                    default:
                        this.nextState = 58;
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Keys 5 and 15 start the move cycle only from phase 0; key 7 opens the menu.
     */
    private void handleThrowKey(final int key) {
        switch (key) {
            case 5:
            case 15:
                switch (this.throwPhase) {
                    case 0:
                        this.throwPhase = 1;
                        return;
                    default:
                        return;
                }
            case 7:
                this.game.menuIndex = 0;
                BoxingCanvas.state = -4;
                return;
            default:
                break;
        }
    }

    /**
     * During the player's own count, pressing 5 or 15 twice in a row adds 7 hp, capped at 80
     * percent of max (200 of 250). The first repeat after comboCount 0 only arms it. A different
     * key only becomes the new lastKeyCode.
     */
    private void handleChargeKey(final int key) {
        if (this.playerCharging && !this.roundEnded) {
            switch (key) {
                case 5:
                case 15:
                    if (this.lastKeyCode == key) {
                        if (this.comboCount == 0) {
                            this.comboCount = 1;
                            break;
                        }
                        if (this.comboCount < 3) {
                            this.comboCount = 1;
                            this.playerFighters[this.playerIndex].hp += 7;
                            if (this.playerFighters[this.playerIndex].hp > this.playerFighters[this.playerIndex].maxHp * 80 / 100) {
                                this.playerFighters[this.playerIndex].hp = this.playerFighters[this.playerIndex].maxHp * 80 / 100;
                            }
                            break;
                        }
                        this.comboCount = 1;
                        break;
                    }
                    this.comboCount = 1;
                    this.lastKeyCode = key;
                    break;
                default:
                    break;
            }
        }
        if (key == 7) {
            this.game.menuIndex = 0;
            BoxingCanvas.state = -4;
        }
    }

    /**
     * Runs the preparation for nextState and makes it current. It does nothing when the two match,
     * so code that writes both skips the preparation. States without a case (41, 47, 49, 57 and
     * 60) just become current.
     */
    public final void enterState() {
        if (this.nextState == this.currentState) {
            return;
        }
        switch (this.nextState) {
            case 46:
                this.recordScore();
                break;
            case 48:
                this.pickRandomCombo();
                break;
            case 50:
                this.idleTimer = 0;
                break;
            case 51:
                this.prepareResult();
                break;
            case 52:
                this.prepareIntro();
                break;
            case 53:
                this.resetBattle();
                break;
            case 54:
                this.prepareSwap();
                break;
            case 55:
                this.prepareRoundEnd();
                break;
            case 56:
                this.prepareFreeze();
                break;
            case 58:
                this.prepareContinue();
                break;
            case 59:
                this.prepareResultSprites();
                break;
            case 61:
                this.prepareTip();
                break;
            default:
                break;
        }
        this.currentState = this.nextState;
    }

    /**
     * Per-tick logic for the current state. States 46 and 51 and the paint-only states have none
     * here, so they move on from paint or keys.
     */
    public final void update() {
        switch (this.currentState) {
            case 41:
                this.updateState();
                break;
            case 46:
                break;
            case 48:
                this.updateRhythm();
                break;
            case 49:
                this.updateThrow();
                break;
            case 50:
                this.updateCharge();
                break;
            case 51:
                break;
            case 53:
                this.loadStep();
                break;
            case 54:
                this.updateSwap();
                break;
            case 55:
                this.updateRoundEnd();
                break;
            case 56:
                this.updateFreeze();
                break;
            case 59:
                this.updateResultLoading();
                break;
            default:
                break;
        }
    }

    /**
     * Draws the current state; state 60 draws nothing.
     */
    public final void paint(final Graphics graphics) {
        switch (this.currentState) {
            case 41:
                this.paintFight(graphics);
                break;
            case 46:
                this.paintScore(graphics);
                break;
            case 47:
                this.paintNameEntry(graphics);
                break;
            case 48:
                this.paintBattle(graphics);
                break;
            case 49:
                this.paintThrow(graphics);
                break;
            case 50:
                this.paintRoundTransition(graphics);
                break;
            case 51:
                this.paintResult(graphics);
                break;
            case 52:
                this.paintIntro(graphics);
                break;
            case 53:
                this.paintLoading(graphics);
                break;
            case 54:
                this.paintSwap(graphics);
                break;
            case 55:
                this.paintRoundEnd(graphics);
                break;
            case 56:
                this.paintFreeze(graphics);
                break;
            case 57:
                this.paintUnlock(graphics);
                break;
            case 58:
                this.game.drawConfirm(graphics);
                break;
            case 59:
                this.paintResultLoading(graphics);
                break;
            case 60:
                break;
            case 61:
                this.paintTip(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Routes keys by state. The rhythm state takes keys only on the player's turn, and states 47,
     * 54, 55 and 60 ignore them.
     */
    public final void keyPressed(final int key) {
        switch (this.currentState) {
            case 41:
                this.handleFightKey(key);
                break;
            case 46:
                this.handleScoreKey(key);
                break;
            case 47:
                break;
            case 48:
                if (this.playerTurn) {
                    this.checkRhythmHit(key);
                }
                break;
            case 49:
                this.handleThrowKey(key);
                break;
            case 50:
                this.handleChargeKey(key);
                break;
            case 51:
                this.handleResultKey(key);
                break;
            case 52:
                this.handleIntroKey(key);
                break;
            case 54:
                break;
            case 55:
                break;
            case 57:
                handleUnlockKey(key);
                break;
            case 58:
                this.handleContinueKey(key);
                break;
            case 60:
                break;
            case 61:
                this.handleTipKey(key);
                break;
            default:
                break;
        }
    }

    /**
     * Arms the screen shake; applyShake plays it on the next four paints of the fight, the round
     * end or the freeze.
     */
    private void startShake(final boolean horizontal, final boolean vertical, final int range) {
        this.shakeHorizontal = horizontal;
        this.shakeVertical = vertical;
        this.shakeRange = range;
        this.shakeFrame = 0;
        this.shakeActive = true;
    }

    /**
     * Undoes any translation by moving the origin back by its current offset.
     */
    private void resetShake(final Graphics graphics) {
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        this.shakeFrame = -1;
        this.shakeActive = false;
    }

    /**
     * Offsets the origin for four paints. With range 4 the steps are (-4, 4), (4, -4), (-3, 3) and
     * (3, -3): the size drops by 1 from frame 3, odd frames flip x, and even frames flip y. The
     * next call resets the translation.
     */
    private void applyShake(final Graphics graphics) {
        if (this.shakeActive && this.shakeFrame <= 3) {
            this.shakeFrame++;
            int dx = 0;
            int dy = 0;
            if (this.shakeHorizontal) {
                dx = this.shakeRange - this.shakeFrame / 3;
            }
            if (this.shakeVertical) {
                dy = this.shakeRange - this.shakeFrame / 3;
            }
            // alternate the shake direction every frame
            if ((this.shakeFrame & 1) == 1) {
                dx *= -1;
            }
            else {
                dy *= -1;
            }
            graphics.translate(dx, dy);
            return;
        }
        this.resetShake(graphics);
        graphics.translate(0, 0);
    }

    /**
     * The player's feet rest at 180 plus half of (player topOffsets + CPU topOffsets - CPU
     * bottomOffsets). The CPU sits higher by player topOffsets minus CPU bottomOffsets. For
     * example, 60, 60 and 20 put the player at 230 and the CPU at 190.
     */
    private void computeFighterY() {
        this.playerBaseY = 180 + (GameData.topOffsets[this.playerFighters[this.playerIndex].character] + GameData.topOffsets[this.cpuFighters[this.cpuIndex].character] - GameData.bottomOffsets[this.cpuFighters[this.cpuIndex].character]) / 2;
        this.cpuBaseY = this.playerBaseY - GameData.topOffsets[this.playerFighters[this.playerIndex].character] + GameData.bottomOffsets[this.cpuFighters[this.cpuIndex].character];
    }

    /**
     * Plain text through drawStyledText with its last flag false; paintRoundEnd and paintScore's
     * title call drawStyledText with true directly.
     */
    private int drawText(final Graphics graphics, final int color, final String text, final int x, final int y, final int anchor, final int style) {
        return BoxingCanvas.drawStyledText(graphics, color, text, x, y, anchor, style, false);
    }

    /**
     * Draws cell number frame of a horizontal strip. The clip covers one frameWidth cell at (x, y)
     * and the image shifts left by frame * frameWidth, so frame 2 of a 25 px strip shows columns
     * 50 to 74. The caller's clip is restored afterwards.
     */
    private static void drawFrame(final Graphics graphics, final Image image, final int frame, final int frameWidth, final int x, final int y) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, frameWidth, image.getHeight());
        graphics.drawImage(image, x - frame * frameWidth, y, 20);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
