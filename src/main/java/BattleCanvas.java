/*
 * Runs one lyric battle as a state machine kept in the byte field state. loadLevel reads a level's
 * data and sets state 8. update advances the current state once per frame, and changeState does
 * the work of entering a state. render and drawTurn draw what the state shows. Each round builds
 * four lyric rows from packed byte streams; each row is one turn of sixteen beats, played by
 * tapping arrows on marked cells, holding an arrow to a target word, or choosing one of up to four
 * words. updateScore turns each turn into heat and score, and getRank grades the battle. Much
 * state is shared through static fields of BattleHud, ScreenUtil and Navigator.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas {
    /**
     * Full score a battle starts from, set by mode when loading begins: 32, 36, 48 or 60.
     * scoreBase starts at this value and getRank compares the two. The field is static, so the
     * battle that loaded last sets it.
     */
    private static byte maxScore;
    /**
     * Fractions of the screen width, fixed when the class loads. With a width of 176, eighth is
     * 22, twoSixths is (176 << 1) / 6 = 58 and fourSixths is 117.
     */
    static final int eighth = Screen.width / 8;
    static final int quarter = Screen.width / 4;
    static final int threeQuarters = Screen.width * 3 / 4;
    static final int sevenEighths = Screen.width * 7 / 8;
    static final int sixteenth = Screen.width / 16;
    static final int threeEighths = Screen.width * 3 / 8;
    static final int fiveEighths = Screen.width * 5 / 8;
    static final int half = Screen.width / 2;
    static final int twoSixths = (Screen.width << 1) / 6;
    static final int fourSixths = (Screen.width << 2) / 6;
    static final int fiveSixths = Screen.width * 5 / 6;
    /**
     * Current state, read by render and update. changeState stores it first and then runs that
     * state's entry work. It is -1 until a battle sets it. States 0 and 1 load, 2 plays a turn, 3
     * moves to the next turn, 4 and 11 show captions, 5 waits on Navigator, 6 counts down, 7 waits
     * after a reported turn, 8 is hidden until visible is set, and 9 and 10 show the results.
     */
    public static byte state = -1;
    // set while GameEngine starts the battle, so that it opens without its transition
    public static boolean transitionDone;
    /**
     * True from the fourth loading step until the last round ends or keySequence is completed.
     * Once it is false, update's playing state stops the music and enters the results state 9.
     */
    private boolean inRound;
    /**
     * When true and Navigator.instance exists, the waiting screen of state 1 can start on
     * Navigator's confirmation instead of key state 64.
     */
    public static boolean online = false;
    byte battleId;
    byte mode;
    /**
     * Skill level from the battle setup. It raises the choice thresholds in modes 4 and 5, and
     * isPerfect needs a tap streak of at least skillLevel - 1.
     */
    private byte skillLevel;
    /**
     * Pass level as a percent of heat: the setup's pass level times 5, so pass level 12 gives 60.
     * getRank fails the battle below it, drawTurn marks it on the meter, and the pass-level
     * caption shows it.
     */
    byte heatLimit;
    /**
     * Character choices copied from the battle setup. getSpriteId turns each choice into a sprite
     * resource id, and choice 0 gives id 0.
     */
    byte primarySprite;
    byte secondarySprite;
    public byte thirdSprite;
    public byte fourthSprite;
    /**
     * Backdrop number 1 to 8 for getBattleImageId and getLargeImageId; 0 means no backdrop is
     * drawn.
     */
    byte backdropId;
    /**
     * Stage number that applyStageTiming turns into a music track and a beat period.
     */
    private byte stage;
    /**
     * Percentages of the choosing window (elapsed since zoneStartTime over targetTime) after which
     * one or two wrong word choices can no longer be picked. This applies to modes other than 1,
     * 2, 3 and 6.
     */
    byte lowThreshold;
    byte highThreshold;
    /**
     * 1 for a round whose first turn is played on arrows and whose later turns choose words; 2 for
     * a round where every turn is played on arrows. The first round of mode 3 is kind 2. In
     * battles of four or six rounds the kind alternates each round.
     */
    protected byte roundKind;
    /**
     * Round number from 1 up to getRoundCount; turn below is the row 0 to 3 being played.
     */
    byte round;
    byte turn;
    int scoreValue;
    boolean scoreProcessed;
    /**
     * While set, a direction key does not start a new choice, and a key still down when the turn
     * ends is not counted as a miss. update and state 5 clear it.
     */
    boolean holdInput;
    boolean cueShown;
    boolean cueDone;
    /**
     * Screen position of the marker as drawTurn last placed it. lastHitX and lastHitY keep that
     * position at the moment of a hit, for the ring or dot drawn there.
     */
    int hitX;
    int hitY;
    int lastHitX;
    int lastHitY;
    /**
     * Centre x and pixel width of the judged zone (zoneStart..zoneEnd) on the turn's row,
     * recomputed by each drawTurn and used by inZone to rate a release.
     */
    int zoneCenterX;
    int baseX;
    int rangeWidth;
    int baseY;
    int spacing;
    int[] stats;
    int[] statsLimit;
    /**
     * Correct taps in the current turn. It feeds the bonus bar, the streak stars and isPerfect,
     * and state 3 resets it.
     */
    byte hitStreak;
    byte phase;
    /**
     * Heat in percent (0 to 100) shown by the meter. It starts at 25, each later turn costs 8, and
     * updateScore adds the gains. The results page shows it as the score.
     */
    int levelHeat;
    /**
     * Rating of the last release in a choosing turn: 4 perfect, 3 good, 2 fair, 0 miss (set by
     * inZone).
     */
    byte hitRating;
    /**
     * 8 when the released choice was the best one (level 3), 6 for the second best (level 2),
     * otherwise 0.
     */
    byte bonus;
    /**
     * bonusStep is the bonus bar value of the opening arrow turn; drawTurn raises it while
     * playing. bonusSaved is its last committed value: updateScore commits bonusStep on a hit and
     * rolls back to bonusSaved on a miss.
     */
    int bonusStep;
    int bonusSaved;
    /**
     * Key state of the direction chosen in a choosing turn; it is always one of keyCodes once set,
     * and 0 while nothing is chosen.
     */
    short pendingKey;
    /**
     * Turns in a row that earned a bonus. Mode 1 uses it to block choices once it reaches 1 or 2,
     * and a turn without a bonus resets it.
     */
    byte comboCount;
    /**
     * Dots (0 to 8) for the share of a choosing turn that has passed; at 50 percent of targetTime
     * it is 4.
     */
    int meterLevel;
    /**
     * Per-battle tallies kept by updateScore and cleared by the first step of state 1. Rank 1
     * needs misses, noBonuses and breaks all at zero.
     */
    int noBonuses;
    int goodBonuses;
    int greatBonuses;
    int misses;
    int fairHits;
    int goodHits;
    int perfects;
    int breaks;
    /**
     * Score left after deductions. It starts at maxScore and loses 1 or 2 for each imperfect bonus
     * or rating and 1 for each break; getRank compares it with maxScore.
     */
    private int scoreBase;
    /**
     * Result of the last judged tap, release or choice. It picks the ring or the dot in drawTurn
     * and the gold or grey chosen cell.
     */
    boolean hitOk;
    /**
     * Set when a choice was released inside the judged zone; drawCells then writes the chosen word
     * into the blank.
     */
    boolean nearZone;
    boolean readyFlag;
    /**
     * Set when the opening turn has no zone left to tap (or fewer than two marked cells); update
     * then skips to the hold phase.
     */
    boolean noMoreHits;
    boolean showingResults;
    boolean heatUp;
    /**
     * While state is 8, update starts loading as soon as this is true. Loading clears it again
     * when done.
     */
    public boolean visible;
    private boolean loadDone;
    /**
     * Set when the opening turn's held arrow was released. changeState(6) then keeps the turn
     * number, so the countdown moves on to the next turn instead of replaying this one.
     */
    boolean releaseNow;
    /**
     * State 7 waits for this before returning to Navigator's state 5.
     */
    boolean waitingDone;
    /**
     * Set by drawTurn when a turn was entered before all HUD images were loaded; update's state 3
     * then goes to state 6 to reload them.
     */
    boolean pendingSwap;
    boolean swapOk;
    boolean firstRun;
    /**
     * Lets Navigator selections 61, 5, 22 and 42 be accepted only once; the first such pick clears
     * it.
     */
    public static boolean firstPick = true;
    public static boolean multiplayer;
    static boolean fromMenu;
    /**
     * Column of the turn's row that the marker is on, interpolated between beat marks by update.
     */
    int markerPosition;
    int lastIndex;
    /**
     * Odd slot 2k + 1 for line k of the turn's row that holds the marker. (lineSlot - 1) >> 1
     * gives k, and lineLayout[turn][lineSlot] is that line's start.
     */
    int lineSlot;
    /**
     * Milliseconds since the turn's roundStart while playing; set to -1 once the turn has ended.
     */
    long elapsed;
    private int lastPhase;
    long roundStart;
    /**
     * Length of a turn in milliseconds, always 16 beats of beatPeriod.
     */
    long turnLength;
    /**
     * Time until which the last hit's ring or dot stays drawn: one second after the hit. It is
     * cleared when the marker moves to another line.
     */
    long nextEventTime;
    /**
     * Milliseconds per beat for the stage, e.g. 666.
     */
    int beatPeriod;
    /**
     * How early the arrow was pressed in the hold window: 100 at the window's start, falling
     * toward 0 at targetTime.
     */
    int lifeLevel;
    /**
     * Hold progress in percent for the bar: the share of the window that has passed, less the part
     * of the window that went by before the press.
     */
    int progressDelta;
    int beatCount;
    byte styleId;
    /**
     * Times within the turn in milliseconds, -1 until set. targetTime is when the judged word must
     * be reached. zoneStartTime is when pressing starts to count. lastPressTime is when the held
     * key went down (0 for a press before the window opened). lastReleaseTime is when the key was
     * let go.
     */
    long targetTime;
    long zoneStartTime;
    long lastPressTime;
    long lastReleaseTime;
    boolean held;
    /**
     * First and last column of the judged word of the turn's row, found by computeBounds.
     */
    int zoneStart;
    int zoneEnd;
    int[] bins = new int[5];
    /**
     * Scratch buffers for buildLyrics: one word, one byte's eight binary digits, and a digit
     * string.
     */
    private char[] wordChars;
    private char[] binBuf;
    private byte padLen;
    private char[] tmpChars;
    private byte strLen;
    /**
     * Per row of the round, four rows of 100 columns. lineText holds the lyric. lineMarks holds
     * beat marks aligned with it ('*' on a beat, '~' where a beat is split). cellMarks holds the
     * cells to tap. The three length arrays give their used lengths.
     */
    char[][] lineText;
    char[][] lineMarks;
    char[][] cellMarks;
    short[] lineLengths;
    short[] textLengths;
    private short[] markLengths;
    int lastKey;
    /**
     * Lane data of the current arrow turn, made by generateLaneBits. The low byte holds a 2-bit
     * direction per lane, lane 1 in the top pair. Bits 8 to 11 hold a still-to-play bit per lane,
     * lane 1 at 0x800. Bits 14 and 15 hold the target lane minus one.
     */
    int laneBits;
    /**
     * Up to four (start, end) column pairs, one per run of marked cells in the turn's row, filled
     * by updateHitZones; an end of 0 marks an empty pair.
     */
    private byte[] zoneBytes;
    /**
     * Key state that chooses each cell, in the order 2, 8, 4, 16 that the flag pairs of
     * getKeyLevel also follow.
     */
    short[] keyCodes;
    /**
     * Mask of each cell's 2-bit level in cellFlags, cell 0 in the top pair; shuffleCells moves the
     * pairs with the cells.
     */
    private static int[] packMasks = {192, 48, 12, 3};
    /**
     * Per row: the words to choose from; cellBounds holds the count followed by four values per
     * cell (text length, text x, box x, box width); cellFlags holds each cell's 2-bit level.
     */
    String[][] cellText;
    int[][] cellBounds;
    private int[] cellFlags;
    /**
     * Per row: the number of lines, then a (start column, length) pair per line, filled by
     * splitLines.
     */
    int[][] lineLayout;
    /**
     * Font handles from ResourcePool; releaseFonts returns and nulls all four.
     */
    CacheEntry fontBattle;
    CacheEntry fontCutScene;
    CacheEntry fontCommon;
    CacheEntry fontSmall;
    /**
     * Share (0 to 100) of the current beat that has passed, while the marker's next beat mark lies
     * on the next line; drawTurn scrolls the row up by that share of 18 pixels.
     */
    int beatProgress;
    long endTimestamp;
    CacheEntry textBundle = null;
    /**
     * Cache entries and readers that hold the level's lyric data from loadLevel until release.
     */
    private CacheEntry lyricTexts = null;
    private DataReader bitStream = null;
    private DataReader wordStream = null;
    private DataReader offsetStream = null;
    private CacheEntry textPack = null;
    /**
     * Characters of the battle, one slot per entry of spriteSpec[0]. Slots are loaded from
     * ResourcePool and set back to null as frames change.
     */
    AnimatedSprite[] sprites;
    /**
     * Make sure each of updateFrames' two frame changes near the end of a turn runs once per turn.
     */
    private boolean spawnedEarly = false;
    private boolean spawnedLate = false;
    /**
     * spriteSpec[0] holds the characters' sprite ids in drawing order; spriteSpec[1] holds the
     * matching role numbers passed to getSpriteLevel.
     */
    short[][] spriteSpec;
    /**
     * Slot of sprites last changed by updateFrames.
     */
    byte spriteIndex = 0;
    /**
     * Digit shown during the countdown; its first character picks the digit plate.
     */
    String countdownText = "3";
    /**
     * startTime is when the countdown began. lastTime is when render's opening reveal began, 0
     * when none is running.
     */
    private long startTime = 0L;
    long lastTime = 0L;
    /**
     * Text of the help or pass-level caption that update hands to the pager; captionShown records
     * that the pager was made.
     */
    private String captionText;
    private boolean captionShown;
    boolean textDone;
    boolean textStarted;
    TextPager pager;
    boolean introDone;
    boolean cutActive;
    boolean waitingMusic;
    int maxCombo;
    int[] scoreTable;
    /**
     * Buffer passed to DataReader.readBytes and replaced by what it returns, so its size follows
     * the last read.
     */
    private static byte[] readBuf = null;
    /**
     * Turn, round and round kind saved on entering state 3. restoring marks a round change that
     * returned early, so the next entry restores them first.
     */
    private byte savedTurn = 0;
    private byte savedRound = 0;
    private byte savedRoundKind = 0;
    private boolean restoring = false;
    /**
     * Set while the help or the pass-level caption is open. If a back press there leads to state
     * 6, update's countdown goes back to that caption.
     */
    private boolean inHelpCaption = false;
    private boolean inLevelCaption = false;
    /**
     * Asks update to take roundStart from the first playing frame, so time spent before play is
     * not counted.
     */
    private boolean timerReset = false;
    // key sequence that ends the battle with a full score
    private static int[] keySequence = {256, 128, 256, 256, 512};
    /**
     * Index of the next keySequence element expected; static, so it carries over between battles.
     */
    private static int stepIndex = 0;
    int spareA = 0;
    int spareB = 0;
    int spareC = 0;
    int spareD = 0;
    /**
     * Buffers for reads from the bit and offset streams, each replaced by what readBytes returns.
     */
    private static byte[] bitBuf = null;
    private static byte[] wordBuf = null;

    /**
     * Allocates the fixed-size buffers (four rows of 100 characters, eight zone bytes) and sets
     * the default choice thresholds of 20 and 40 percent.
     */
    public BattleCanvas() {
        lowThreshold = 20;
        highThreshold = 40;
        stats = new int[4];
        statsLimit = new int[4];
        readyFlag = true;
        firstRun = true;
        lastIndex = -1;
        styleId = 0;
        wordChars = new char[9];
        binBuf = new char[8];
        tmpChars = new char[15];
        lineText = new char[4][100];
        lineMarks = new char[4][100];
        cellMarks = new char[4][100];
        lineLengths = new short[4];
        textLengths = new short[4];
        markLengths = new short[4];
        zoneBytes = new byte[8];
        keyCodes = new short[]{2, 8, 4, 16};
        cellText = new String[4][];
        cellBounds = new int[4][];
        cellFlags = new int[4];
        lineLayout = new int[4][];
        spriteSpec = new short[2][];
        scoreTable = new int[4];
        bins = new int[5];
    }

    /**
     * Prepares a battle for a level. It loads the text bundles and the level's lyric streams,
     * copies Navigator.instance.selected into the fields, builds the character table for the mode,
     * then enters state 8 and sets the stage's music and timing. Levels without a case in the
     * three switches keep resource id 0.
     */
    public final void loadLevel(int level) {
        textBundle = ImageCache.loadById((short) 27649, 11);
        String title = ScreenUtil.readText(121, textBundle);
        if (level < 10) {
            title = title.concat("0");
        }
        title.concat(Integer.toString(level));
        int headerId = 0;
        // Three tables keyed by level: the lyric text bundle, then the bit stream of marks and
        // word choices, then the word stream of lyric text ids. For every listed level the word id
        // is the bit id plus one.
        switch (level) {
            case 2:
                headerId = 27650;
                break;
            case 5:
                headerId = 27651;
                break;
            case 7:
                headerId = 27652;
                break;
            case 9:
                headerId = 27653;
                break;
            case 11:
                headerId = 24576;
                break;
            case 14:
                headerId = 27654;
                break;
            case 16:
                headerId = 24577;
                break;
            case 19:
                headerId = 24578;
                break;
            case 21:
                headerId = 24579;
                break;
            case 23:
                headerId = 24580;
                break;
            case 26:
                headerId = 24581;
                break;
            case 28:
                headerId = 24582;
                break;
            case 30:
                headerId = 24583;
                break;
            case 32:
                headerId = 25600;
                break;
            case 35:
                headerId = 25601;
                break;
            case 37:
                headerId = 25602;
                break;
            case 39:
                headerId = 25603;
                break;
            case 41:
                headerId = 25604;
                break;
            case 43:
                headerId = 25605;
                break;
            case 46:
                headerId = 25606;
                break;
            case 48:
                headerId = 25607;
                break;
            case 50:
                headerId = 26625;
                break;
            case 52:
                headerId = 26626;
                break;
            case 54:
                headerId = 26627;
                break;
            case 56:
                headerId = 26628;
                break;
            case 58:
                headerId = 26629;
                break;
            case 61:
                headerId = 26630;
                break;
            case 62:
                headerId = 26631;
                break;
            default:
                break;
        }
        int bitId = 0;
        switch (level) {
            case 2:
                bitId = 30720;
                break;
            case 5:
                bitId = 30722;
                break;
            case 7:
                bitId = 30724;
                break;
            case 9:
                bitId = 30726;
                break;
            case 11:
                bitId = 30728;
                break;
            case 14:
                bitId = 30730;
                break;
            case 16:
                bitId = 30732;
                break;
            case 19:
                bitId = 30734;
                break;
            case 21:
                bitId = 30736;
                break;
            case 23:
                bitId = 30738;
                break;
            case 26:
                bitId = 30740;
                break;
            case 28:
                bitId = 30742;
                break;
            case 30:
                bitId = 30744;
                break;
            case 32:
                bitId = 30746;
                break;
            case 35:
                bitId = 30748;
                break;
            case 37:
                bitId = 30750;
                break;
            case 39:
                bitId = 30752;
                break;
            case 41:
                bitId = 30754;
                break;
            case 43:
                bitId = 30756;
                break;
            case 46:
                bitId = 30758;
                break;
            case 48:
                bitId = 30760;
                break;
            case 50:
                bitId = 30762;
                break;
            case 52:
                bitId = 30764;
                break;
            case 54:
                bitId = 30766;
                break;
            case 56:
                bitId = 30768;
                break;
            case 58:
                bitId = 30770;
                break;
            case 61:
                bitId = 30772;
                break;
            case 62:
                bitId = 30774;
                break;
            default:
                break;
        }
        int wordId = 0;
        switch (level) {
            case 2:
                wordId = 30721;
                break;
            case 5:
                wordId = 30723;
                break;
            case 7:
                wordId = 30725;
                break;
            case 9:
                wordId = 30727;
                break;
            case 11:
                wordId = 30729;
                break;
            case 14:
                wordId = 30731;
                break;
            case 16:
                wordId = 30733;
                break;
            case 19:
                wordId = 30735;
                break;
            case 21:
                wordId = 30737;
                break;
            case 23:
                wordId = 30739;
                break;
            case 26:
                wordId = 30741;
                break;
            case 28:
                wordId = 30743;
                break;
            case 30:
                wordId = 30745;
                break;
            case 32:
                wordId = 30747;
                break;
            case 35:
                wordId = 30749;
                break;
            case 37:
                wordId = 30751;
                break;
            case 39:
                wordId = 30753;
                break;
            case 41:
                wordId = 30755;
                break;
            case 43:
                wordId = 30757;
                break;
            case 46:
                wordId = 30759;
                break;
            case 48:
                wordId = 30761;
                break;
            case 50:
                wordId = 30763;
                break;
            case 52:
                wordId = 30765;
                break;
            case 54:
                wordId = 30767;
                break;
            case 56:
                wordId = 30769;
                break;
            case 58:
                wordId = 30771;
                break;
            case 61:
                wordId = 30773;
                break;
            case 62:
                wordId = 30775;
                break;
            default:
                break;
        }
        // Each stream's reader is taken from its cache entry and the entry is released at once;
        // the lyric texts, the text pack and the text bundle stay held until release.
        lyricTexts = ImageCache.loadById((short) headerId, 11);
        CacheEntry bitEntry = ImageCache.loadById((short) bitId, 125);
        bitStream = (DataReader) bitEntry.data;
        ImageCache.release(bitEntry.index);
        CacheEntry wordEntry = ImageCache.loadById((short) wordId, 125);
        wordStream = (DataReader) wordEntry.data;
        ImageCache.release(wordEntry.index);
        CacheEntry offsetEntry = ImageCache.loadById((short) 31744, 125);
        offsetStream = (DataReader) offsetEntry.data;
        ImageCache.release(offsetEntry.index);
        textPack = ImageCache.loadById((short) 31745, 11);
        Crc32Util.loadSinTable((short) 0);
        // The setup chosen in Navigator supplies the battle number, mode, skill, pass level,
        // characters, backdrop and stage.
        BattleSetup setup = Navigator.instance.selected;
        battleId = setup.battleId;
        mode = setup.mode;
        skillLevel = setup.skillLevel;
        heatLimit = (byte) (setup.passLevel * 5);
        primarySprite = setup.primarySprite;
        secondarySprite = setup.secondarySprite;
        thirdSprite = setup.thirdSprite;
        fourthSprite = setup.fourthSprite;
        backdropId = setup.backdropId;
        stage = setup.stage;
        // In modes 4 and 5 the choice thresholds restart at 20 and 40 percent and rise with skill
        // level; skill 3 gives 25 and 50.
        if (mode == 5 || mode == 4) {
            lowThreshold = 20;
            highThreshold = 40;
            switch (skillLevel) {
                case 3:
                    lowThreshold += 5;
                    highThreshold += 10;
                    break;
                case 5:
                    lowThreshold += 20;
                    highThreshold += 15;
                case 4:
                    lowThreshold += 5;
                    highThreshold += 10;
                    lowThreshold += 5;
                    highThreshold += 10;
                    break;
                default:
                    break;
            }
        }
        // Each mode gets its characters in drawing order with their roles. Mode 1 has one
        // character, or two with a second sprite; modes 2 to 4 have two; mode 5 four; mode 6
        // three; mode 7 five, the fifth being the id 28703 given as it is.
        switch (mode) {
            case 1:
                if (secondarySprite != 0) {
                    spriteSpec[0] = new short[]{getSpriteId(primarySprite), getSpriteId(secondarySprite)};
                    spriteSpec[1] = new short[]{1, 3};
                    break;
                }
                spriteSpec[0] = new short[]{getSpriteId(primarySprite)};
                spriteSpec[1] = new short[]{1};
                break;
            case 2:
            case 3:
                spriteSpec[0] = new short[]{getSpriteId(secondarySprite), getSpriteId(primarySprite)};
                spriteSpec[1] = new short[]{3, 1};
                break;
            case 4:
                spriteSpec[0] = new short[]{getSpriteId(thirdSprite), getSpriteId(primarySprite)};
                spriteSpec[1] = new short[]{1, 0};
                break;
            case 5:
                spriteSpec[0] = new short[]{getSpriteId(secondarySprite), getSpriteId(fourthSprite),
                        getSpriteId(primarySprite), getSpriteId(thirdSprite)};
                spriteSpec[1] = new short[]{3, 2, 1, 0};
                break;
            case 6:
                spriteSpec[0] = new short[]{getSpriteId(secondarySprite), getSpriteId(fourthSprite),
                        getSpriteId(primarySprite)};
                spriteSpec[1] = new short[]{3, 2, 1};
                break;
            case 7:
                spriteSpec[0] = new short[]{getSpriteId(primarySprite), getSpriteId(secondarySprite),
                        getSpriteId(thirdSprite), getSpriteId(fourthSprite), 28703};
                spriteSpec[1] = new short[]{1, 3, 0, 2, 28703};
                break;
            default:
                break;
        }
        // One sprite slot per character in spriteSpec[0].
        sprites = new AnimatedSprite[spriteSpec[0].length];
        ScreenUtil.currentAction = ScreenUtil.noAction;
        // State 8 is entered before the timing is set; its entry clears visible and sets the slot
        // mode.
        changeState((byte) 8);
        applyStageTiming();
    }

    /**
     * Chooses the stage's music track and beat period. The turn length is always 16 beats: 666 ×
     * 16 = 10656, 705 × 16 = 11280, 750 × 16 = 12000, 659 × 16 = 10544, 600 × 16 = 9600. Stages
     * outside 1 to 10 use track 10 at 666 ms. The track is set only when a MusicPlayer exists; the
     * timing is set in every case.
     */
    private void applyStageTiming() {
        switch (stage) {
            case 1:
                if (MusicPlayer.instance != null) {
                    MusicPlayer.instance.setTrack((short) 2);
                }
                beatPeriod = 666;
                turnLength = 10656L;
                return;
            case 2:
                if (MusicPlayer.instance != null) {
                    MusicPlayer.instance.setTrack((short) 9);
                }
                beatPeriod = 666;
                turnLength = 10656L;
                return;
            case 3:
                if (MusicPlayer.instance != null) {
                    MusicPlayer.instance.setTrack((short) 8);
                }
                beatPeriod = 705;
                turnLength = 11280L;
                return;
            case 4:
                if (MusicPlayer.instance != null) {
                    MusicPlayer.instance.setTrack((short) 5);
                }
                beatPeriod = 750;
                turnLength = 12000L;
                return;
            case 5:
                if (MusicPlayer.instance != null) {
                    MusicPlayer.instance.setTrack((short) 4);
                }
                beatPeriod = 666;
                turnLength = 10656L;
                return;
            case 6:
                if (MusicPlayer.instance != null) {
                    MusicPlayer.instance.setTrack((short) 10);
                }
                beatPeriod = 666;
                turnLength = 10656L;
                return;
            case 7:
                if (MusicPlayer.instance != null) {
                    MusicPlayer.instance.setTrack((short) 3);
                }
                beatPeriod = 666;
                turnLength = 10656L;
                return;
            case 8:
                if (MusicPlayer.instance != null) {
                    MusicPlayer.instance.setTrack((short) 1);
                }
                beatPeriod = 659;
                turnLength = 10544L;
                return;
            case 9:
                if (MusicPlayer.instance != null) {
                    MusicPlayer.instance.setTrack((short) 6);
                }
                beatPeriod = 600;
                turnLength = 9600L;
                return;
            case 10:
                if (MusicPlayer.instance != null) {
                    MusicPlayer.instance.setTrack((short) 7);
                }
                beatPeriod = 600;
                turnLength = 9600L;
                return;
            default:
                if (MusicPlayer.instance != null) {
                    MusicPlayer.instance.setTrack((short) 10);
                }
                beatPeriod = 666;
                turnLength = 10656L;
                return;
        }
    }

    /**
     * Frees what loadLevel and loading took: the fonts, the text bundles, the meter image and the
     * three streams, and resets the sine table. Clearing transitionDone makes the next battle's
     * first screen reveal again.
     */
    public final void release() {
        releaseFonts();
        if (lyricTexts != null) {
            ImageCache.release(lyricTexts.index);
            lyricTexts = null;
        }
        if (textBundle != null) {
            ImageCache.release(textBundle.index);
            textBundle = null;
        }
        if (textPack != null) {
            ImageCache.release(textPack.index);
            textPack = null;
        }
        if (BattleHud.meterBase != null) {
            BattleHud.meterBase = ImageCache.release(BattleHud.meterBase.index);
        }
        bitStream = null;
        wordStream = null;
        offsetStream = null;
        Crc32Util.resetSinTable();
        transitionDone = false;
    }

    /**
     * Returns each held font handle to ResourcePool and nulls it, so calling it again does nothing
     * more.
     */
    public final void releaseFonts() {
        if (fontBattle != null) {
            ResourcePool.instance.releaseHandle(fontBattle.index);
            fontBattle = null;
        }
        if (fontCommon != null) {
            ResourcePool.instance.releaseHandle(fontCommon.index);
            fontCommon = null;
        }
        if (fontSmall != null) {
            ResourcePool.instance.releaseHandle(fontSmall.index);
            fontSmall = null;
        }
        if (fontCutScene != null) {
            ResourcePool.instance.releaseHandle(fontCutScene.index);
            fontCutScene = null;
        }
    }

    /**
     * Loads only the fonts that are missing. fontSmall is loaded only when the pool size is above
     * 2, and render draws a turn only when fontBattle, fontCommon and fontSmall all exist.
     */
    private void loadFonts() {
        if (fontBattle == null) {
            fontBattle = (CacheEntry) ResourcePool.instance.getHandle("fontBattle.fpak", 0, false);
        }
        if (fontCommon == null) {
            fontCommon = (CacheEntry) ResourcePool.instance.getHandle("fontBattle.fpak", 13816530, false);
        }
        if (ResourcePool.getPoolSize() > 2 && fontSmall == null) {
            fontSmall = (CacheEntry) ResourcePool.instance.getHandle("fontBattle.fpak", 16777215, false);
        }
    }

    /**
     * Rebuilds the four rows of a round. For each row the bit stream gives three records (beat
     * marks, marked cells, word choices), then the word stream gives the id of the lyric text,
     * which splitLines breaks into lines. Returns false when ScreenUtil.updateProgress refuses,
     * with the rows partly built, and true otherwise.
     */
    private boolean buildLyrics(int roundNumber) {
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 100; col++) {
                lineText[row][col] = '\0';
                lineMarks[row][col] = '\0';
                cellMarks[row][col] = '\0';
            }
            lineLengths[row] = 0;
            textLengths[row] = 0;
            markLengths[row] = 0;
        }
        int remaining = roundNumber;
        Random random = new Random();
        int lastWidth = 0;
        if (bitStream != null) {
            // Byte offset into the bit stream; each record is read whole, so readPos always lands
            // on the next record's first byte.
            int readPos = 0;
            // skip the groups of the earlier rounds
            for (; remaining > 1; remaining--) {
                // Each round holds four rows of three records. The first two start with a length
                // byte that counts itself: a length of 5 means four more bytes follow. The third
                // is a word-choice record whose high nibble is its length.
                for (int group = 4; group > 0; group--) {
                    if (!bitStream.isEnd()) {
                        bitBuf = bitStream.readBytes(readPos, 1, bitBuf);
                        readPos++;
                        int len = bitBuf[0] & 0xff;
                        bitBuf = bitStream.readBytes(readPos, len - 1, bitBuf);
                        readPos += len - 1;
                    }
                    if (!bitStream.isEnd()) {
                        bitBuf = bitStream.readBytes(readPos, 1, bitBuf);
                        readPos++;
                        int len = bitBuf[0] & 0xff;
                        bitBuf = bitStream.readBytes(readPos, len - 1, bitBuf);
                        readPos += len - 1;
                    }
                    if (!bitStream.isEnd()) {
                        bitBuf = bitStream.readBytes(readPos, 1, bitBuf);
                        readPos++;
                        // Only the high nibble gives this record's length; the low nibble is the
                        // variant count used further down.
                        int high = bitBuf[0] & 0xf0;
                        int count;
                        if ((count = high >> 4) > 0) {
                            bitBuf = bitStream.readBytes(readPos, count - 1, bitBuf);
                            readPos += count - 1;
                        }
                    }
                }
            }
            for (int row = 0; row < 4; row++) {
                // Beat marks record: each payload byte after the first becomes eight columns of
                // marks.
                if (!bitStream.isEnd()) {
                    bitBuf = bitStream.readBytes(readPos, 1, bitBuf);
                    readPos++;
                    int len = bitBuf[0] & 0xff;
                    bitBuf = bitStream.readBytes(readPos, len - 1, bitBuf);
                    readPos += len - 1;
                    int count = len - 1;
                    ScreenUtil.lastIndex = 0;
                    // expand each byte into eight '0'/'1' characters
                    for (int bi = 1; bi < count; bi++) {
                        for (int bit = 0; bit < 8; bit++) {
                            binBuf[bit] = '0';
                        }
                        padLen = 8;
                        // A byte of 5 gives "101", so padLen is 5 and the digits land in columns 5
                        // to 7 of an all-'0' buffer, giving "00000101".
                        String bits = Integer.toBinaryString(bitBuf[bi] & 0xff);
                        padLen = (byte) (8 - bits.length());
                        bits.getChars(0, bits.length(), tmpChars, 0);
                        strLen = (byte) bits.length();
                        ScreenUtil.copyChars(binBuf, tmpChars, padLen, 0, strLen);
                        padLen += strLen;
                        String chunk;
                        (chunk = new String(binBuf, 0, padLen)).getChars(0, chunk.length(), tmpChars, 0);
                        ScreenUtil.copyChars(ScreenUtil.textBuffer, tmpChars, ScreenUtil.lastIndex, 0, chunk.length());
                        ScreenUtil.lastIndex += chunk.length();
                    }
                    // Ones become beat marks and zeros blanks, so "00000101" turns into five
                    // blanks, '*', a blank and '*'.
                    ScreenUtil.replaceChars(ScreenUtil.textBuffer, '1', '*', 0, ScreenUtil.lastIndex);
                    ScreenUtil.replaceChars(ScreenUtil.textBuffer, '0', ' ', 0, ScreenUtil.lastIndex);
                    int endCol = ScreenUtil.lastIndex - 1;
                    int firstCol = 0;
                    // Leading and trailing blanks are trimmed from the marks. The trimmed width,
                    // kept in lastWidth, pads the cell marks below to the same length.
                    for (; ScreenUtil.textBuffer[firstCol] == ' ' && firstCol < endCol; firstCol++) {}
                    for (; ScreenUtil.textBuffer[endCol] == ' ' && endCol > firstCol; endCol--) {}
                    lastWidth = endCol - firstCol + 1;
                    lineLengths[row] = (short) (endCol - firstCol + 1);
                    System.arraycopy(ScreenUtil.textBuffer, firstCol, lineMarks[row], 0, lineLengths[row]);
                }
                // Marked-cell record: (position, run length) byte pairs.
                if (false == bitStream.isEnd()) {
                    bitBuf = bitStream.readBytes(readPos, 1, bitBuf);
                    readPos++;
                    int len = bitBuf[0] & 0xff;
                    bitBuf = bitStream.readBytes(readPos, len - 1, bitBuf);
                    readPos += len - 1;
                    int count = len - 1;
                    ScreenUtil.lastIndex = 0;
                    // (position, run length) pairs of marked cells
                    for (int pair = 0; pair < count; pair += 2) {
                        // Positions count from the row start, so the pairs (2, 3) and (7, 1) give
                        // two blanks, three '*', two blanks and one '*'. Each position must be at
                        // or past the end of the previous run.
                        int gap = (bitBuf[pair] & 0xff) - ScreenUtil.lastIndex;
                        while (gap != 0) {
                            gap--;
                            ScreenUtil.textBuffer[ScreenUtil.lastIndex] = ' ';
                            ScreenUtil.lastIndex++;
                        }
                        int run = bitBuf[pair + 1] & 0xff;
                        while (run != 0) {
                            run--;
                            ScreenUtil.textBuffer[ScreenUtil.lastIndex] = '*';
                            ScreenUtil.lastIndex++;
                        }
                    }
                    while (lastWidth > ScreenUtil.lastIndex) {
                        ScreenUtil.textBuffer[ScreenUtil.lastIndex] = ' ';
                        ScreenUtil.lastIndex++;
                    }
                    // Column 0 is kept blank, so a stored zone never ends at column 0, the value
                    // that zoneBytes and drawTurn use for an empty pair.
                    if (ScreenUtil.textBuffer[0] == '*') {
                        ScreenUtil.textBuffer[0] = ' ';
                    }
                    markLengths[row] = (short) ScreenUtil.lastIndex;
                    System.arraycopy(ScreenUtil.textBuffer, 0, cellMarks[row], 0, markLengths[row]);
                }
                // Word-choice record: its length in the high nibble, a variant count in the low
                // nibble.
                if (false == bitStream.isEnd()) {
                    bitBuf = bitStream.readBytes(readPos, 1, bitBuf);
                    readPos++;
                    int high = bitBuf[0] & 0xf0;
                    int count = high >> 4;
                    int variants = bitBuf[0] & 0xf;
                    ScreenUtil.lastIndex = 0;
                    if (count > 0) {
                        if (variants > 2) {
                            random.nextInt();
                        }
                        bitBuf = bitStream.readBytes(readPos, count - 1, bitBuf);
                        readPos += count - 1;
                        // The first data byte names the best choice in its high nibble and the
                        // second best in its low nibble, each as a cell number from 1. The slot
                        // and pair arithmetic below turns choice c back into c: slot 2c - 1, pair
                        // (2c - 1) / 2 + 1.
                        int firstChoice = (bitBuf[0] & 0xf0) >> 4;
                        int secondChoice = bitBuf[0] & 0xf;
                        int firstSlot = (firstChoice - 1 << 1) + 1;
                        int secondSlot = (secondChoice - 1 << 1) + 1;
                        int pos = 1;
                        // word ids with a weight; words are joined with '/'
                        for (int idx = 0; pos + idx < count - 1; idx++, pos += 2) {
                            // Entries are three bytes each, at offsets 1, 4, 7 and so on: a
                            // big-endian word index and a weight. A weight above 1 adds a random 0
                            // to weight - 1 to the index, picking one of that many consecutive
                            // words.
                            int hiByte = bitBuf[pos + idx] & 0xff;
                            int wordIndex = (hiByte << 8) + (bitBuf[pos + idx + 1] & 0xff);
                            int weight;
                            if ((weight = bitBuf[pos + idx + 2] & 0xff) > 1) {
                                int roll;
                                if ((roll = random.nextInt()) < 0) {
                                    roll = -roll;
                                }
                                wordIndex += roll % weight;
                            }
                            String word;
                            (word = ScreenUtil.readText((((wordBuf = offsetStream.readBytes(wordIndex - 1 << 1, 2, wordBuf))[0] & 0xff) << 8) + (wordBuf[1] & 0xff),
                                    textPack)).getChars(0, word.length(), wordChars, 0);
                            ScreenUtil.copyChars(ScreenUtil.textBuffer, wordChars, ScreenUtil.lastIndex, 0, word.length());
                            ScreenUtil.lastIndex += word.length();
                            ScreenUtil.textBuffer[ScreenUtil.lastIndex] = '/';
                            ScreenUtil.lastIndex++;
                        }
                        // Each cell gets a 2-bit level in cellFlags, cell 1 in bits 6 and 7: 3 for
                        // the best choice, 2 for the second best, and 1 in every pair still at 0.
                        // With best 1 and second 2 the flags are 0xC0 | 0x20 | 0x04 | 0x01 = 0xE5.
                        int firstPair = firstSlot / 2 + firstSlot % 2;
                        int secondPair = secondSlot / 2 + secondSlot % 2;
                        int flags = 0;
                        if (firstPair != -1) {
                            flags = 0 | 3 << 8 - (firstPair << 1);
                        }
                        if (secondPair != -1) {
                            flags |= 2 << 8 - (secondPair << 1);
                        }
                        if ((flags & 0xc0) == 0) {
                            flags |= 0x40;
                        }
                        if ((flags & 0x30) == 0) {
                            flags |= 0x10;
                        }
                        if ((flags & 0xc) == 0) {
                            flags |= 4;
                        }
                        if ((flags & 3) == 0) {
                            flags |= 1;
                        }
                        cellFlags[row] = flags;
                        // The words end at lastIndex - 1, the final '/', which parseCellText uses
                        // to cut the last word.
                        parseCellText(0, row, ScreenUtil.textBuffer, 0, ScreenUtil.lastIndex - 1);
                    }
                }
            }
        }
        // Each round owns eight bytes of the word stream, two per row, so round 2, row 1 reads
        // bytes 10 and 11 as the lyric's text id.
        for (int row = 0; row < 4; row++) {
            int hiByte = (readBuf = wordStream.readBytes((roundNumber - 1 << 3) + (row << 1), 2, readBuf))[0] & 0xff;
            int textId = (hiByte << 8) + (readBuf[1] & 0xff);
            if (!ScreenUtil.updateProgress(ScreenUtil.getProgress())) {
                return false;
            }
            String text = ScreenUtil.readText(textId, lyricTexts);
            textLengths[row] = (short) text.length();
            text.getChars(0, textLengths[row], lineText[row], 0);
            // splitLines runs while underscores are still in the text; findLineBreak breaks only
            // at blanks or dashes, so a run of underscores is never split across lines.
            splitLines(row);
            // Rows after the first show underscores as blanks. Row 0 does so only when it holds
            // "___)".
            if (row != 0) {
                for (int k = 0; k < textLengths[row]; k++) {
                    if (lineText[row][k] == '_') {
                        lineText[row][k] = ' ';
                    }
                }
            }
            if (row == 0 && -1 != ScreenUtil.indexOfString(lineText[row], "___)", 0, textLengths[row])) {
                ScreenUtil.replaceChars(lineText[row], '_', ' ', 0, textLengths[row]);
            }
            // '~' is what update and computeBeatProgress read as the half-way point of a split
            // beat.
            ScreenUtil.insertMarkers(lineMarks[row], "**", '~', 0, lineLengths[row]);
        }
        // Sets zoneStart and zoneEnd for row 0, the first turn to be played.
        computeBounds((byte) 0);
        endTimestamp = 0L;
        return true;
    }

    // draws the battle BattleHud.setBattle was given: what changeState drew into the buffer (opening, backdrop,
    // panel, characters, results), then what its state shows on the screen
    public static void render() {
        BattleCanvas battle = BattleHud.battle;
        Graphics g = TextRenderer.getGraphics();
        ScreenUtil.drawImage(g);
        // States 0 and 5 show the progress bar, 4 and 11 the caption pager, and 10 the rank page.
        // State 9 shows only the buffer drawn when it was entered. Every other state draws the
        // turn, once all three fonts and row 0's layout exist.
        switch (state) {
            case 0:
            case 5:
                ScreenUtil.drawProgress(g);
                break;
            case 4:
            case 11:
                if (battle.pager != null && BattleHud.panelTile != null) {
                    BattleHud.drawTiles(12, 12, Screen.width - 24, 84);
                    if (BattleHud.extraIcon != null) {
                        TextRenderer.drawHolder(BattleHud.extraIcon, Screen.width - 26, 86);
                    }
                    battle.pager.draw();
                }
                break;
            case 9:
                break;
            case 10:
                battle.drawRank();
                break;
            default:
                if (battle.fontBattle != null && battle.fontCommon != null && battle.fontSmall != null && battle.lineLayout[0] != null) {
                    battle.drawTurn(g);
                }
                break;
        }
        ScreenUtil.fillBottomBar(g);
        // The soft keys use the smallest font held, falling back to the cut-scene font and then
        // the battle font.
        CacheEntry keys = battle.fontSmall != null ? battle.fontSmall : battle.fontCutScene != null ? battle.fontCutScene : battle.fontBattle;
        ScreenUtil.drawSlots(keys != null ? (Font) keys.data : null);
        if (state == 1 && !transitionDone) {
            // the first screen of a battle comes out of black, unless GameEngine started the battle itself
            if (battle.lastTime == 0L) {
                battle.lastTime = System.currentTimeMillis();
            }
            // The covering tiles shrink from 32 rows to none over 500 ms. At 250 ms, 32 - 250 × 32
            // / 500 = 16 rows are left.
            int rows = 32 - (int) (System.currentTimeMillis() - battle.lastTime) * 32 / 500;
            ScreenUtil.drawTiledBackground((CacheEntry) ResourcePool.instance.getObject(12289, (byte) 1, 0), rows);
            if (rows <= 0) {
                transitionDone = true;
                battle.lastTime = 0L;
            }
        }
    }

    // the lyric rows (the turn's row black, with its beats and the marker, scrolled to its next line on the beat
    // that reaches it), the words to play with an arrow or the cells to choose from, the heat meter with the pass
    // level, the timer of the turn, the bonus bar and streak stars or the hold bar, the live characters and the
    // countdown; a new turn runs once it is on the screen
    private void drawTurn(Graphics g) {
        Font font = (Font) fontBattle.data;
        // Arrows are played in every turn of a kind-2 round and in the first turn of any round;
        // the other turns choose among cells.
        boolean tapping = roundKind == 2 || turn == 0;
        if (state == 2) {
            // While playing, beatProgress is refreshed for the scroll, and the bonus bar of the
            // opening turn only ever rises within the turn.
            computeBeatProgress(elapsed, turn, beatPeriod, markerPosition);
            if (isOpeningTurn()) {
                // the bonus grows with the hits of the turn and the held last arrow
                int step = bonusSaved + hitStreak * 5 + (held ? progressDelta / 5 : 0);
                if (step > bonusStep) {
                    bonusStep = step;
                }
            }
        }
        setBarColors((byte) (isOpeningTurn() ? 2 : 1), bonusStep, levelHeat);
        int[] layout = lineLayout[turn];
        int line = lineSlot - 1 >> 1;
        int start = layout[(line << 1) + 1];
        int end = start + layout[(line << 1) + 2];
        // Rows sit 18 pixels apart from y 14, so turn 2 is at y 50, one of the panel strips drawn
        // during loading.
        int y = 14 + turn * 18;
        // The current row scrolls up by beatProgress percent of a row while the next beat mark
        // lies on the next line. At 50 percent the lift is 9 pixels; on the last line there is no
        // lift.
        int lift = state == 2 && line + 1 < layout[0] ? beatProgress * 18 / 100 : 0;
        // Earlier rows show their last line and later rows their first. The turn's row shows its
        // current line, plus the next line while scrolling. Each row is clipped to its own
        // 18-pixel strip.
        for (int row = 0; row < 4; row++) {
            boolean current = state != 1 && row == turn;
            int shown = current ? line : row < turn ? lineLayout[row][0] - 1 : 0;
            int scroll = current ? lift : 0;
            g.setClip(0, 14 + row * 18, Screen.width, 18);
            for (int l = shown; l <= shown + (scroll > 0 ? 1 : 0); l++) {
                int from = lineLayout[row][(l << 1) + 1];
                int length = lineLayout[row][(l << 1) + 2];
                int ly = 15 + row * 18 + (l - shown) * 18 - scroll;
                for (int z = 0; current && tapping && l == shown && z < 4; z++) {
                    // A zone is boxed when its pair is filled, its lane is still to be played, and
                    // it starts on the line being drawn.
                    if (zoneBytes[(z << 1) + 1] != 0 && (laneBits & 0x800 >> z) != 0 && zoneBytes[z << 1] >= from && zoneBytes[z << 1] < from + length) {
                        g.setColor(BattleHud.palette[2]);
                        int zoneX = xAt(row, zoneBytes[z << 1]) - 2;
                        int zoneWidth = font.stringWidth(lineText[row], zoneBytes[z << 1], zoneBytes[(z << 1) + 1] - zoneBytes[z << 1] + 1) + 3;
                        g.drawRect(zoneX, ly, zoneWidth, 15);
                        g.drawRect(zoneX + 1, ly + 1, zoneWidth - 2, 13);
                    }
                }
                // Only the turn's row uses the battle font and shows its beat marks, 14 pixels
                // below the text.
                ScreenUtil.setFont((Font) (current ? fontBattle : fontCommon).data);
                TextRenderer.drawText(lineText[row], from, length, 16, ly);
                for (int k = from; current && k < from + length; k++) {
                    if (lineMarks[row][k] == '*') {
                        TextRenderer.drawHolder(BattleHud.mark, xAt(row, k), ly + 14);
                    }
                }
            }
        }
        g.setClip(0, 0, Screen.width, Screen.height);
        // the zone of the turn's last word, where the marker is judged
        rangeWidth = font.stringWidth(lineText[turn], zoneStart, zoneEnd - zoneStart + 1);
        // The zone centre is the x of its first column plus half its width.
        zoneCenterX = xAt(turn, zoneStart) + (rangeWidth >> 1);
        if (tapping && state != 1) {
            // the arrow of each word still to play below it, lit while the marker is on it
            for (int z = 0; z < 4; z++) {
                int first = zoneBytes[z << 1];
                int last = zoneBytes[(z << 1) + 1];
                if (last != 0 && (laneBits & 0x800 >> z) != 0 && lineAt(turn, first) == line) {
                    BattleHud.drawArrow(getLaneBits(z + 1), first <= markerPosition && markerPosition <= last,
                            xAt(turn, first) + (font.stringWidth(lineText[turn], first, last - first + 1) >> 1), 92);
                }
            }
            // In the opening turn, once no zone is left ahead of the marker or no taps remain, the
            // target lane's arrow shows under the judged word until it is released; it is lit
            // while held.
            if (isOpeningTurn() && (findZoneEnd(markerPosition) == -1 || noMoreHits) && lastReleaseTime == -1L) {
                BattleHud.drawArrow(getLaneBits(getTargetLane()), held, zoneCenterX, 92);
            }
            // The ring for a correct hit, or the dot for a wrong one, stays at the hit position
            // for one second.
            if (nextEventTime > elapsed) {
                TextRenderer.drawHolder(hitOk ? BattleHud.ringIcon : BattleHud.dot, lastHitX - 4, 97);
            }
        } else if (state != 1 && cellText[turn] != null) {
            drawCells(font);
        }
        // the heat up to its level, the pass level marked, and the timer of the turn
        Image meter = (Image) BattleHud.meterBase.data;
        int width = meter.getWidth();
        g.setColor(0);
        g.fillRect(3, 2, width + 2, 10);
        // With a 75-pixel meter and heat 40, 30 pixels of the gradient show. The 2-pixel pass
        // marker sits at width × heatLimit / 100.
        if (width * levelHeat / 100 > 0) {
            TextRenderer.drawRegion(meter, 0, 0, width * levelHeat / 100, meter.getHeight(), 0, 4, 3);
        }
        // The pass marker is drawn in 0xFFFFFF while BattleHud flag 1048576 is set, else in
        // palette entry 1.
        g.setColor((BattleHud.flags & 1048576) != 0 ? 0xFFFFFF : BattleHud.palette[1]);
        g.fillRect(3 + width * heatLimit / 100, 0, 2, 14);
        int timerX = Screen.width - 15;
        TextRenderer.drawHolder(BattleHud.timerRing, timerX, 0);
        g.setColor(BattleHud.palette[2]);
        // The timer fills clockwise from the top; half way through the turn the arc sweeps -180
        // degrees.
        g.fillArc(timerX + 1, 1, 11, 11, 90, (int) (-360L * elapsed / turnLength));
        TextRenderer.drawHolder(BattleHud.timerCenter, timerX + 4, 4);
        if (BattleHud.iconOverlay != null) {
            TextRenderer.drawHolder(BattleHud.iconOverlay, timerX - 14, 1);
        }
        // the bonus bar and streak stars of a sung turn, else the hold of the chosen arrow and the time to the target
        TextRenderer.drawHolder(BattleHud.barFrame, 4, 124);
        if (isOpeningTurn()) {
            g.setColor(BattleHud.palette[1]);
            // The bonus bar is 48 pixels long at 100 or more, so a bonusStep of 50 fills 24.
            g.fillRect(6, 126, 48 * (bonusStep > 100 ? 100 : bonusStep) / 100, 4);
            BattleHud.drawStarRow(60, 125);
        } else {
            // The hold bar uses the same 48-pixel scale for progressDelta; the dots show
            // meterLevel, 6 pixels apart.
            int hold = 48 * (progressDelta > 100 ? 100 : progressDelta) / 100;
            if (held && hold > 0) {
                TextRenderer.drawRegion((Image) BattleHud.barFill.data, 0, 0, hold, 4, 0, 6, 126);
            }
            for (int k = 0; k < meterLevel; k++) {
                TextRenderer.drawHolder(BattleHud.dot, 60 + 6 * k, 126);
            }
        }
        for (int i = 0; i < sprites.length; i++) {
            BattleHud.drawCharacter(g, 0, i);
        }
        // Before the line's first beat mark, the marker sits on its column. After it, calcScroll
        // moves the marker from that mark toward the next one (held to the line's end) with a hop.
        // The width of the text before the line's start is taken off, so x is measured on the
        // current line.
        if (state == 2) {
            int from = ScreenUtil.indexOfChar(lineMarks[turn], '*', markerPosition, 0);
            int bounce = 0;
            if (from < start) {
                hitX = xAt(turn, markerPosition);
            } else {
                int to = ScreenUtil.indexOfCharForward(lineMarks[turn], '*', from + 1, lineLengths[turn] - from - 1);
                long scroll = calcScroll(lineText[turn], beatPeriod, elapsed, from, to == -1 ? from : to > end ? end : to, markerPosition, 0, false);
                hitX = 16 + (int) (scroll >> 16) - font.stringWidth(lineText[turn], 0, start);
                bounce = (int) (scroll & 0xFFFF);
            }
            // hitY rises by the hop and by the row's scroll.
            hitY = y - bounce - lift;
            TextRenderer.drawHolder(BattleHud.shadow, hitX, y + 15);
            TextRenderer.drawHolder(BattleHud.pointer, hitX, hitY - 3);
        }
        if (state == 6) {
            Image plates = (Image) BattleHud.digits.data;
            int plate = plates.getWidth() / 10;
            // The digits image is ten equal plates. Countdown "2" draws the plate at 2 × plate
            // width, centred at y 140, with the text drawn over it.
            TextRenderer.drawRegion(plates, (countdownText.charAt(0) - '0') * plate, 0, plate, plates.getHeight(), 0, Screen.width - plate >> 1, 140);
            ScreenUtil.setFont((Font) fontSmall.data);
            BattleHud.drawText(countdownText, Screen.width >> 1, 140 + (plates.getHeight() - TextRenderer.getLineHeight() >> 1));
        }
        // A turn entered in state 3 starts playing once every HUD image is held; otherwise
        // update's state 3 goes to state 6 to reload them.
        if (state == 3) {
            if (hasAllImages()) {
                state = 2;
            } else {
                pendingSwap = true;
            }
        }
    }

    // the cells of the turn in two rows below the lyrics, each word with the arrow that chooses it; the chosen
    // one lit, gold once it went in on time
    private void drawCells(Font font) {
        // cellBounds holds the count, then text length, text x, box x and box width per cell.
        // Cells 0 and 1 sit on the row at y 89, cells 2 and 3 on the row at y 106.
        int[] bounds = cellBounds[turn];
        for (int c = 0; c < bounds[0]; c++) {
            int y = 89 + (c >> 1) * 17;
            int x = bounds[(c << 2) + 3];
            // The box is 12 pixels wider than the text, to make room for the arrow at its right
            // end.
            int width = bounds[(c << 2) + 4] + 12;
            // A cell counts as chosen when its key is pendingKey and the key is held or was
            // released.
            boolean chosen = pendingKey == keyCodes[c] && (held || lastReleaseTime != -1L);
            BattleHud.drawTiles(x, y, width, 15);
            if (chosen) {
                // While held, the box uses palette entry 2. After release it turns gold for a
                // correct choice and grey otherwise.
                TextRenderer.getGraphics().setColor(lastReleaseTime == -1L ? BattleHud.palette[2] : hitOk ? 0xF0C000 : 0x808080);
                TextRenderer.getGraphics().fillRect(x, y, width, 15);
            }
            ScreenUtil.setFont(font);
            TextRenderer.drawText(cellText[turn][c].toCharArray(), 0, bounds[(c << 2) + 1], bounds[(c << 2) + 2], y);
            BattleHud.drawArrow(c, chosen, x + width - 6, y + 7);
        }
        if (lastReleaseTime != -1L && nearZone) {
            // the chosen word in the blank
            int c = 0;
            // pendingKey is one of keyCodes here, since it was set from a pressed direction key.
            for (; keyCodes[c] != pendingKey; c++) {}
            ScreenUtil.setFont(font);
            BattleHud.drawText(cellText[turn][c], zoneCenterX, 15 + turn * 18);
        }
    }

    // the line of a row that holds a character
    private int lineAt(int row, int position) {
        int line = 0;
        while (line + 1 < lineLayout[row][0] && lineLayout[row][(line << 1) + 3] <= position) {
            line++;
        }
        return line;
    }

    // where a character of a row stands on the screen, on its line
    private int xAt(int row, int position) {
        // Lines start at x 16, and a column's x is the width of its line's text before it.
        int start = lineLayout[row][(lineAt(row, position) << 1) + 1];
        return 16 + ((Font) fontBattle.data).stringWidth(lineText[row], start, position - start);
    }

    // the last page of the results: the battle's title and its rank in stars (rank 1: five) on the panel
    private void drawRank() {
        ScreenUtil.setFont((Font) fontBattle.data);
        BattleHud.drawText(ScreenUtil.readText(324, textBundle) + GameEngine.instance.getBattleNumber(battleId), Screen.width >> 1, 1);
        CacheEntry stars = (CacheEntry) ResourcePool.instance.getObject(11264, (byte) 1, 0);
        int width = ((Image) stars.data).getWidth() / 5;
        int height = ((Image) stars.data).getHeight() >> 1;
        int rank = getRank();
        // Rank r draws 6 - r stars from column r - 1 of the five-column star image, centred with 2
        // pixels between them, so rank 2 draws four.
        for (int k = 0; k < 6 - rank; k++) {
            TextRenderer.drawHolderRegion(stars, (rank - 1) * width, 0, width, height, 0, (Screen.width - (6 - rank) * (width + 2) >> 1) + k * (width + 2), 17);
        }
    }

    // stops the battle's music and timing for the pause menu
    public static void halt() {
        if (MusicPlayer.instance != null) {
            MusicPlayer.instance.stop();
        }
    }

    public static byte getState() {
        return state;
    }

    /**
     * Runs the entries of states 5 and 1 ahead of time (state 1 builds the round's lyrics) and
     * drops their fonts. It then sets both soft-key slots with the cut-scene font, keeps only the
     * battle font, and leaves state at 5 without running state 5's entry again.
     */
    public final void preloadAssets() {
        changeState((byte) 5);
        releaseFonts();
        changeState((byte) 1);
        releaseFonts();
        if (fontBattle == null) {
            fontBattle = (CacheEntry) ResourcePool.instance.getHandle("fontBattle.fpak", 0, false);
        }
        if (fontCutScene == null) {
            fontCutScene = (CacheEntry) ResourcePool.instance.getHandle("fontCutScene.fpak", 16777215, false);
        }
        if (fontCutScene == null) {
            fontCutScene = (CacheEntry) ResourcePool.instance.getHandle("fontCutScene.fpak", 16777215, false);
        }
        ScreenUtil.setSlotModeWithFont((byte) 4, (byte) 1, (Font) fontCutScene.data);
        ScreenUtil.setSlotModeWithFont((byte) 6, (byte) 2, (Font) fontCutScene.data);
        ResourcePool.instance.releaseHandle(fontCutScene.index);
        fontCutScene = null;
        ResourcePool.instance.releaseHandle(fontBattle.index);
        fontBattle = null;
        fontBattle = (CacheEntry) ResourcePool.instance.getHandle("fontBattle.fpak", 0, false);
        state = 5;
    }

    public final void setState(byte newState) {
        changeState(newState);
    }

    /**
     * Stores the new state and runs its entry work: loading steps under a progress bar, per-turn
     * resets, captions, the countdown's reload and the results pages. Several entries return early
     * when ScreenUtil.updateProgress fails, when key code 97 arrives or when Screen.running is
     * false, leaving the state set but its work partly done.
     */
    final void changeState(byte newState) {
        state = newState;
        switch (newState) {
            case 0: {
                // Loading fills the bar from its current value up to 50, or up to 100 in
                // multiplayer; with no bar yet (-1) it runs from 0. Starting at 10 in single
                // player, step 1 reports 10 + 40 × 30 / 100 = 22.
                int startProgress = ScreenUtil.getProgress();
                int span = 50 - startProgress;
                phase = 0;
                if (multiplayer) {
                    span = 100 - startProgress;
                }
                if (ScreenUtil.getProgress() == -1) {
                    if (multiplayer) {
                        span = 100;
                    } else {
                        span = 50;
                    }
                    startProgress = 0;
                }
                int step = 0;
                Graphics graphics = null;
                // Steps run in order. The default case sets step to -2, so the increment ends the
                // loop at -1. The method leaves after any step where ScreenUtil.isRunning() is
                // true.
                while (step != -1) {
                    switch (step) {
                        case 0: {
                            ScreenUtil.layoutBar(20);
                            ScreenUtil.updateProgress(startProgress);
                            break;
                        }
                        case 1: {
                            TextDecoder.updateElapsed();
                            (graphics = ScreenUtil.getBufferGraphics()).setColor(0);
                            graphics.fillRect(0, 0, ScreenUtil.width, ScreenUtil.height);
                            ScreenUtil.updateProgress(startProgress + span * 30 / 100);
                            break;
                        }
                        case 2: {
                            if (backdropId != 0) {
                                TextDecoder.updateElapsed();
                                short imageId = getBattleImageId(backdropId);
                                CacheEntry entry = (CacheEntry) ResourcePool.instance.getObject(imageId, (byte) 1, 0);
                                TextDecoder.updateElapsed();
                                Image backdrop = (Image) entry.data;
                                // The backdrop is centred across the screen and sits on its bottom
                                // edge.
                                int x = Screen.width - backdrop.getWidth() >> 1;
                                int y = Screen.height - backdrop.getHeight();
                                graphics.drawImage(backdrop, x, y, 0);
                            }
                            ScreenUtil.updateProgress(startProgress + span * 40 / 100);
                            break;
                        }
                        case 3: {
                            // Reference counts are reset before the fonts are fetched again.
                            ResourcePool.instance.resetRefCounts();
                            releaseFonts();
                            TextDecoder.updateElapsed();
                            if (multiplayer) {
                                fontBattle = (CacheEntry) ResourcePool.instance.getHandle("fontBattle.fpak", 0, false);
                            } else {
                                fontBattle = (CacheEntry) ResourcePool.instance.getHandle("fontBattle.fpak", 16777215, false);
                            }
                            TextDecoder.updateElapsed();
                            fontCutScene = (CacheEntry) ResourcePool.instance.getHandle("fontCutScene.fpak", 16777215, false);
                            ScreenUtil.updateProgress(startProgress + span * 44 / 100);
                            break;
                        }
                        case 4: {
                            ScreenUtil.setSlotModeWithFont((byte) 4, (byte) 1, (Font) fontCutScene.data);
                            ScreenUtil.setSlotModeWithFont((byte) 6, (byte) 2, (Font) fontCutScene.data);
                            // A battle starts at round 1, turn 0 and heat 25. The full score
                            // depends on the mode: 32 for mode 6 or battle 52, 48 for modes 2, 3
                            // and 5, 60 for mode 7, and 36 otherwise.
                            visible = true;
                            loadDone = false;
                            inRound = true;
                            turn = 0;
                            round = 1;
                            bonusStep = 0;
                            bonusSaved = 0;
                            levelHeat = 25;
                            if (mode != 6 && battleId != 52) {
                                if (mode != 5 && mode != 3 && mode != 2) {
                                    if (mode == 7) {
                                        maxScore = 60;
                                    } else {
                                        maxScore = 36;
                                    }
                                } else {
                                    maxScore = 48;
                                }
                            } else {
                                maxScore = 32;
                            }
                            TextDecoder.updateElapsed();
                            if (BattleHud.pointer == null) {
                                BattleHud.pointer = ImageCache.loadById((short) 12298, 1);
                            }
                            TextDecoder.updateElapsed();
                            if (BattleHud.shadow == null) {
                                BattleHud.shadow = ImageCache.loadById((short) 12299, 1);
                            }
                            TextDecoder.updateElapsed();
                            if (BattleHud.arrow == null) {
                                BattleHud.arrow = ImageCache.loadById((short) 12297, 1);
                            }
                            TextDecoder.updateElapsed();
                            if (BattleHud.ringIcon == null) {
                                BattleHud.ringIcon = ImageCache.loadById((short) 12293, 1);
                            }
                            ScreenUtil.updateProgress(startProgress + span * 48 / 100);
                            break;
                        }
                        case 5: {
                            TextDecoder.updateElapsed();
                            if (BattleHud.dot == null) {
                                BattleHud.dot = ImageCache.loadById((short) 12296, 1);
                            }
                            if (BattleHud.mark == null) {
                                BattleHud.mark = ImageCache.loadById((short) 12304, 1);
                            }
                            if (BattleHud.gem == null) {
                                BattleHud.gem = ImageCache.loadById((short) 12302, 1);
                            }
                            if (BattleHud.barFrame == null) {
                                BattleHud.barFrame = ImageCache.loadById((short) 12300, 1);
                            }
                            TextDecoder.updateElapsed();
                            if (BattleHud.barFill == null) {
                                BattleHud.barFill = ImageCache.loadById((short) 12303, 1);
                            }
                            if (BattleHud.digits == null) {
                                BattleHud.digits = ImageCache.loadById((short) 12301, 1);
                            }
                            TextDecoder.updateElapsed();
                            if (BattleHud.timerRing == null) {
                                BattleHud.timerRing = ImageCache.loadById((short) 12305, 1);
                            }
                            if (BattleHud.timerCenter == null) {
                                BattleHud.timerCenter = ImageCache.loadById((short) 12306, 1);
                            }
                            ScreenUtil.updateProgress(startProgress + span * 52 / 100);
                            break;
                        }
                        case 6: {
                            TextDecoder.updateElapsed();
                            Image panel = (Image) ((CacheEntry) ResourcePool.instance.getObject(12307, (byte) 1, 0)).data;
                            TextDecoder.updateElapsed();
                            // The panel is drawn at the top, then its part below y 14 is repeated
                            // at y 32, 50 and 68, the tops of lyric rows 1 to 3 in drawTurn (14 +
                            // 18 × row).
                            graphics.drawImage(panel, 0, 0, 20);
                            graphics.drawRegion(panel, 0, 14, ScreenUtil.width, panel.getHeight() - 14, 0, 0, 32, 20);
                            graphics.drawRegion(panel, 0, 14, ScreenUtil.width, panel.getHeight() - 14, 0, 0, 50, 20);
                            graphics.drawRegion(panel, 0, 14, ScreenUtil.width, panel.getHeight() - 14, 0, 0, 68, 20);
                            ScreenUtil.updateProgress(startProgress + span * 56 / 100);
                            break;
                        }
                        case 7: {
                            TextDecoder.updateElapsed();
                            if (BattleHud.panelTile == null) {
                                BattleHud.panelTile = ImageCache.loadById((short) 12294, 1);
                            }
                            TextDecoder.updateElapsed();
                            if (BattleHud.cornerIcon == null) {
                                BattleHud.cornerIcon = ImageCache.loadById((short) 12295, 1);
                            }
                            TextDecoder.updateElapsed();
                            if (BattleHud.extraIcon == null) {
                                BattleHud.extraIcon = ImageCache.loadById((short) 10240, 1);
                            }
                            // The icon overlay is loaded only for modes 2, 3, 5 and 6, and for
                            // mode 1 with a second character.
                            if (mode == 3 || mode == 2 || mode == 5 || mode == 6 || mode == 1 && secondarySprite != 0) {
                                TextDecoder.updateElapsed();
                                if (BattleHud.iconOverlay == null) {
                                    BattleHud.iconOverlay = ImageCache.loadById((short) 12291, 1);
                                }
                            }
                            ScreenUtil.updateProgress(startProgress + span * 60 / 100);
                            break;
                        }
                        case 8: {
                            // The first round of mode 3 is played all on arrows; every other mode
                            // starts with a kind-1 round.
                            if (mode == 3) {
                                roundKind = 2;
                            } else {
                                roundKind = 1;
                            }
                            TextDecoder.updateElapsed();
                            createGradientBar();
                            ScreenUtil.updateProgress(startProgress + span * 70 / 100);
                            break;
                        }
                        case 9:
                            TextDecoder.updateElapsed();
                            applyStageTiming();
                            introDone = false;
                            break;
                        default:
                            step = -2;
                            break;
                    }
                    TextDecoder.updateElapsed();
                    step++;
                    if (ScreenUtil.isRunning()) {
                        return;
                    }
                }
                break;
            }
            case 1: {
                // Loads the current round for play under a progress bar that spans from its
                // current value to 100, or from 0 when none is shown.
                ScreenUtil.showBar();
                int startProgress = ScreenUtil.getProgress();
                int span = 100 - startProgress;
                if (startProgress == -1) {
                    startProgress = 0;
                    span = 100;
                }
                for (int step = 0; step != -1; step++) {
                    switch (step) {
                        case 0:
                            if (!ScreenUtil.updateProgress(startProgress)) {
                                ScreenUtil.hideBar();
                                return;
                            }
                            // The battle's tallies are cleared and scoreBase starts again from the
                            // full score.
                            noBonuses = 0;
                            goodBonuses = 0;
                            greatBonuses = 0;
                            misses = 0;
                            fairHits = 0;
                            goodHits = 0;
                            perfects = 0;
                            breaks = 0;
                            scoreBase = maxScore;
                            noMoreHits = false;
                            releaseFonts();
                            break;
                        case 1: {
                            ScreenUtil.updateProgress(startProgress + span * 25 / 100);
                            loadFonts();
                            break;
                        }
                        case 2: {
                            TextDecoder.updateElapsed();
                            if (BattleHud.arrow == null) {
                                BattleHud.arrow = ImageCache.loadById((short) 12297, 1);
                            }
                            if (BattleHud.ringIcon == null) {
                                BattleHud.ringIcon = ImageCache.loadById((short) 12293, 1);
                            }
                            if (BattleHud.panelTile == null) {
                                BattleHud.panelTile = ImageCache.loadById((short) 12294, 1);
                            }
                            TextDecoder.updateElapsed();
                            createGradientBar();
                            if (BattleHud.cornerIcon == null) {
                                BattleHud.cornerIcon = ImageCache.loadById((short) 12295, 1);
                            }
                            if (BattleHud.barFrame == null) {
                                BattleHud.barFrame = ImageCache.loadById((short) 12300, 1);
                            }
                            if (BattleHud.barFill == null) {
                                BattleHud.barFill = ImageCache.loadById((short) 12303, 1);
                            }
                            if (BattleHud.digits == null) {
                                BattleHud.digits = ImageCache.loadById((short) 12301, 1);
                            }
                            TextDecoder.updateElapsed();
                            if (BattleHud.timerRing == null) {
                                BattleHud.timerRing = ImageCache.loadById((short) 12305, 1);
                            }
                            if (BattleHud.timerCenter == null) {
                                BattleHud.timerCenter = ImageCache.loadById((short) 12306, 1);
                            }
                            if (BattleHud.pointer == null) {
                                BattleHud.pointer = ImageCache.loadById((short) 12298, 1);
                            }
                            if (BattleHud.gem == null) {
                                BattleHud.gem = ImageCache.loadById((short) 12302, 1);
                            }
                            TextDecoder.updateElapsed();
                            if (BattleHud.mark == null) {
                                BattleHud.mark = ImageCache.loadById((short) 12304, 1);
                            }
                            if (BattleHud.shadow == null) {
                                BattleHud.shadow = ImageCache.loadById((short) 12299, 1);
                            }
                            if (BattleHud.dot == null) {
                                BattleHud.dot = ImageCache.loadById((short) 12296, 1);
                            }
                            TextDecoder.updateElapsed();
                            // The first character is fetched, drawn into the back buffer once, and
                            // dropped from its slot.
                            sprites[0] = (AnimatedSprite) ResourcePool.instance.getObject(spriteSpec[0][0], (byte) 0, getSpriteLevel(spriteSpec[1][0]));
                            BattleHud.drawCharacter(ScreenUtil.getBufferGraphics(), 0, 0);
                            sprites[0] = null;
                            ScreenUtil.updateProgress(startProgress + span * 50 / 100);
                            if (fontBattle != null) {
                                ScreenUtil.setFont((Font) fontBattle.data);
                            }
                            break;
                        }
                        case 3: {
                            ScreenUtil.updateProgress(startProgress + span * 75 / 100);
                            buildLyrics(round);
                            break;
                        }
                        case 4:
                            if (!ScreenUtil.updateProgress(startProgress + span)) {
                                ScreenUtil.hideBar();
                                return;
                            }
                            // Per-turn reset, the same as state 3 does between turns.
                            elapsed = 0L;
                            nextEventTime = -1L;
                            hitStreak = 0;
                            roundStart = TextDecoder.startTime;
                            lineSlot = 1;
                            markerPosition = 0;
                            if (!multiplayer) {
                                turn = 0;
                            }
                            targetTime = -1L;
                            zoneStartTime = -1L;
                            lastPressTime = -1L;
                            lastReleaseTime = -1L;
                            held = false;
                            meterLevel = 0;
                            heatUp = false;
                            spawnedEarly = false;
                            spawnedLate = false;
                            spriteIndex = (byte) (spriteSpec[0].length - 1);
                            progressDelta = 0;
                            lifeLevel = 0;
                            comboCount = 0;
                            this.pendingKey = 0;
                            bonusStep = 0;
                            bonusSaved = 0;
                            nearZone = false;
                            releaseNow = false;
                            cueShown = false;
                            cueDone = false;
                            // In multiplayer, the turn and its lanes are set only after Navigator
                            // has raised readyFlag, which is cleared once used.
                            if (!multiplayer || multiplayer && Navigator.instance.readyFlag) {
                                if (multiplayer) {
                                    turn = Navigator.instance.turn;
                                }
                                if (roundKind == 2 || turn == 0) {
                                    TextDecoder.updateElapsed();
                                    laneBits = generateLaneBits(0, 4, 4);
                                    TextDecoder.updateElapsed();
                                    updateHitZones(turn);
                                }
                                if (Navigator.instance != null) {
                                    Navigator.instance.readyFlag = false;
                                }
                            }
                            // targetTime is when the turn's judged word must be reached:
                            // turnLength minus getHitDelay, and one beat earlier for later turns.
                            // With 10656 ms and a delay of 1065, turn 0 gets 9591.
                            if (roundKind == 1) {
                                if (turn == 0) {
                                    targetTime = turnLength - getHitDelay(turn);
                                    break;
                                }
                                targetTime = turnLength - beatPeriod - getHitDelay(turn);
                            }
                            break;
                        default:
                            ScreenUtil.loaded = false;
                            step = -2;
                            break;
                    }
                    // Key code 97 or a stopped screen aborts loading and hides the bar.
                    if (Screen.keyCode == 97 || !Screen.running) {
                        ScreenUtil.stopProgress();
                        ScreenUtil.hideBar();
                        return;
                    }
                    TextDecoder.updateElapsed();
                }
                ScreenUtil.hideBar();
                return;
            }
            case 2:
                // timerReset makes update take roundStart on the first playing frame; the music
                // starts muted when sound is off.
                timerReset = true;
                if (MusicPlayer.instance != null) {
                    MusicPlayer.instance.muted = !GameEngine.instance.soundOn;
                    MusicPlayer.instance.play();
                }
                ScreenUtil.setSlotModeWithFont((byte) 6, (byte) 2, (Font) fontSmall.data);
                return;
            case 3:
                // Moves to the next turn, and after turn 3 to the next round. Keys are cleared on
                // entry and again on leaving, so nothing pressed during the change counts.
                Screen.keyState = 0;
                // restoring is set before the first early return of a round change and cleared
                // only when the entry completes. Entering state 3 again after an interrupted
                // change therefore first puts back the turn, round and kind saved on the earlier
                // entry, so they are not advanced twice.
                if (restoring) {
                    turn = savedTurn;
                    round = savedRound;
                    roundKind = savedRoundKind;
                }
                savedTurn = turn;
                savedRound = round;
                savedRoundKind = roundKind;
                noMoreHits = false;
                elapsed = 0L;
                nextEventTime = -1L;
                hitStreak = 0;
                phase = 0;
                roundStart = TextDecoder.startTime;
                lineSlot = 1;
                markerPosition = 0;
                targetTime = -1L;
                zoneStartTime = -1L;
                lastPressTime = -1L;
                lastReleaseTime = -1L;
                held = false;
                meterLevel = 0;
                heatUp = false;
                spawnedEarly = false;
                spawnedLate = false;
                spriteIndex = (byte) (spriteSpec[0].length - 1);
                bonus = 0;
                hitRating = 0;
                progressDelta = 0;
                lifeLevel = 0;
                this.pendingKey = 0;
                nearZone = false;
                releaseNow = false;
                cueShown = false;
                cueDone = false;
                // Turn 3 + 1 = 4 starts the next round at turn 0.
                turn++;
                if (turn == 4) {
                    MusicPlayer.instance.stop();
                    ScreenUtil.layoutBar(16);
                    restoring = true;
                    ScreenUtil.updateProgress(25);
                    if (Screen.keyCode == 97 || !Screen.running) {
                        ScreenUtil.stopProgress();
                        return;
                    }
                    turn %= 4;
                    round++;
                    comboCount = 0;
                    int roundCount = getRoundCount();
                    ScreenUtil.updateProgress(50);
                    if (Screen.keyCode == 97 || !Screen.running) {
                        ScreenUtil.stopProgress();
                        return;
                    }
                    ScreenUtil.updateProgress(75);
                    if (Screen.keyCode == 97 || !Screen.running) {
                        ScreenUtil.stopProgress();
                        return;
                    }
                    // Past the last round, inRound is cleared; the playing state's check then
                    // stops the music and opens the results.
                    if (round > roundCount) {
                        inRound = false;
                        restoring = false;
                        ScreenUtil.updateProgress(100);
                        if (Screen.keyCode != 97 && Screen.running) {
                            ScreenUtil.fillBottomBar(TextRenderer.getGraphics());
                            ScreenUtil.drawSlots(null);
                            return;
                        }
                        ScreenUtil.stopProgress();
                        return;
                    }
                    // With four or six rounds the round kind alternates; with three or five it
                    // stays the same.
                    if (roundCount == 6 || roundCount == 4) {
                        if (roundKind == 2) {
                            roundKind = 1;
                        } else {
                            roundKind = 2;
                        }
                    }
                    if (fontBattle == null) {
                        fontBattle = (CacheEntry) ResourcePool.instance.getHandle("fontBattle.fpak", 0, false);
                    }
                    if (BattleHud.arrow == null) {
                        BattleHud.arrow = ImageCache.loadById((short) 12297, 1);
                    }
                    buildLyrics(round);
                    ScreenUtil.updateProgress(100);
                    if (Screen.keyCode == 97 || !Screen.running) {
                        ScreenUtil.stopProgress();
                        return;
                    }
                    ScreenUtil.fillBottomBar(TextRenderer.getGraphics());
                    ScreenUtil.drawSlots(null);
                    // Unless a back action is pending, the music restarts after waiting one beat,
                    // and roundStart is taken only then.
                    if (ScreenUtil.currentAction != ScreenUtil.backAction) {
                        MusicPlayer.instance.playAndWait(beatPeriod);
                        roundStart = System.currentTimeMillis();
                    }
                }
                // computeBounds fixes zoneStart and zoneEnd for the new turn's row. Arrow turns
                // get fresh lanes and zones, and they have no taps when no zone lies at or past
                // the column after the marker.
                computeBounds(turn);
                if (roundKind == 2 || turn == 0) {
                    laneBits = generateLaneBits(0, 4, 4);
                    updateHitZones(turn);
                    if (findZoneEnd(markerPosition + 1) == -1) {
                        noMoreHits = true;
                    }
                }
                if (roundKind == 1) {
                    if (turn == 0) {
                        targetTime = turnLength - getHitDelay(turn);
                    } else {
                        targetTime = turnLength - beatPeriod - getHitDelay(turn);
                    }
                }
                Screen.keyState = 0;
                // At turn 0, updateFrames loads the round's characters in modes 4 and 7.
                updateFrames();
                restoring = false;
                return;
            case 4: {
                // Only battles 2, 7 and 19 have a help caption; other battles keep their previous
                // captionText.
                CacheEntry captions = ImageCache.loadById((short) 27648, 11);
                switch (battleId) {
                    case 2:
                        captionText = new String(ScreenUtil.readText(24, captions));
                        break;
                    case 7:
                        captionText = new String(ScreenUtil.readText(96, captions));
                        break;
                    case 19:
                        captionText = new String(ScreenUtil.readText(148, captions));
                        break;
                    default:
                        break;
                }
                ImageCache.release(captions.index);
                ScreenUtil.setSlotModeWithFont((byte) 4, (byte) 1, (Font) fontSmall.data);
                ScreenUtil.setSlotModeWithFont((byte) 6, (byte) 2, (Font) fontSmall.data);
                captionShown = false;
                return;
            }
            case 5:
                // Hands control to Navigator and stops the music. A pending resume is marked
                // resumed, restarted and ready. When redrawNeeded is set, the fonts are reloaded
                // and the soft keys are drawn into the back buffer.
                if (ScreenUtil.loaded) {
                    ScreenUtil.loaded = false;
                }
                MusicPlayer.instance.stop();
                waitingDone = false;
                if (Navigator.instance.resumePending) {
                    holdInput = false;
                    Navigator.instance.resumed = true;
                    Navigator.instance.restarted = true;
                    Navigator.instance.readyFlag = true;
                } else {
                    Navigator.instance.resumed = false;
                }
                Navigator.instance.visible = true;
                if (Navigator.instance.redrawNeeded) {
                    releaseFonts();
                    TextDecoder.updateElapsed();
                    ScreenUtil.setSlotMode((byte) 0, (byte) 0);
                    fontCutScene = (CacheEntry) ResourcePool.instance.getHandle("fontCutScene.fpak", 16777215, false);
                    TextDecoder.updateElapsed();
                    fontBattle = (CacheEntry) ResourcePool.instance.getHandle("fontBattle.fpak", 0, false);
                    ScreenUtil.setSlotModeWithFont((byte) 4, (byte) 1, (Font) fontCutScene.data);
                    ScreenUtil.setSlotModeWithFont((byte) 6, (byte) 2, (Font) fontCutScene.data);
                    TextDecoder.updateElapsed();
                    ScreenUtil.fillBottomBar(ScreenUtil.getBufferGraphics());
                    ScreenUtil.drawSlots((Font) fontCutScene.data);
                    return;
                }
                break;
            case 6:
                // Countdown before a turn. Unless the opening turn's arrow was already released,
                // turn is stepped back so that state 3's increment replays the same turn. State
                // 3's reset runs, and state is set to 6 afterwards.
                if (!releaseNow) {
                    turn--;
                }
                changeState((byte) 3);
                state = 6;
                if (fontSmall != null) {
                    ScreenUtil.setSlotModeWithFont((byte) 6, (byte) 2, (Font) fontSmall.data);
                }
                createGradientBar();
                if (BattleHud.panelTile == null) {
                    BattleHud.panelTile = ImageCache.loadById((short) 12294, 1);
                }
                ScreenUtil.loaded = false;
                pendingSwap = false;
                swapOk = true;
                setBarColors((byte) 1, bonusStep, levelHeat);
                // Single-player play redraws the backdrop, the panel and the HUD images into the
                // buffer under a progress bar; multiplayer skips that part.
                if (!multiplayer) {
                    bonusStep = bonusSaved;
                    ScreenUtil.layoutBar(20);
                    if (!ScreenUtil.updateProgress(0)) {
                        return;
                    }
                    Graphics graphics = ScreenUtil.getBufferGraphics();
                    if (!ScreenUtil.updateProgress(30)) {
                        return;
                    }
                    if (backdropId != 0) {
                        short imageId = getBattleImageId(backdropId);
                        Image backdrop = (Image) ((CacheEntry) ResourcePool.instance.getObject(imageId, (byte) 1, 0)).data;
                        int x = Screen.width - backdrop.getWidth() >> 1;
                        int y = Screen.height - backdrop.getHeight();
                        graphics.drawImage(backdrop, x, y, 0);
                    }
                    if (!ScreenUtil.updateProgress(40)) {
                        return;
                    }
                    releaseFonts();
                    fontBattle = (CacheEntry) ResourcePool.instance.getHandle("fontBattle.fpak", 16777215, false);
                    fontCutScene = (CacheEntry) ResourcePool.instance.getHandle("fontCutScene.fpak", 16777215, false);
                    if (!ScreenUtil.updateProgress(44)) {
                        return;
                    }
                    ScreenUtil.setSlotMode((byte) 4, (byte) 1);
                    ScreenUtil.setSlotModeWithFont((byte) 6, (byte) 2, (Font) fontCutScene.data);
                    if (BattleHud.pointer == null) {
                        BattleHud.pointer = ImageCache.loadById((short) 12298, 1);
                    }
                    if (BattleHud.shadow == null) {
                        BattleHud.shadow = ImageCache.loadById((short) 12299, 1);
                    }
                    if (BattleHud.arrow == null) {
                        BattleHud.arrow = ImageCache.loadById((short) 12297, 1);
                    }
                    if (BattleHud.ringIcon == null) {
                        BattleHud.ringIcon = ImageCache.loadById((short) 12293, 1);
                    }
                    if (!ScreenUtil.updateProgress(48)) {
                        return;
                    }
                    if (BattleHud.dot == null) {
                        BattleHud.dot = ImageCache.loadById((short) 12296, 1);
                    }
                    if (BattleHud.mark == null) {
                        BattleHud.mark = ImageCache.loadById((short) 12304, 1);
                    }
                    if (BattleHud.gem == null) {
                        BattleHud.gem = ImageCache.loadById((short) 12302, 1);
                    }
                    if (BattleHud.barFrame == null) {
                        BattleHud.barFrame = ImageCache.loadById((short) 12300, 1);
                    }
                    if (BattleHud.barFill == null) {
                        BattleHud.barFill = ImageCache.loadById((short) 12303, 1);
                    }
                    if (BattleHud.digits == null) {
                        BattleHud.digits = ImageCache.loadById((short) 12301, 1);
                    }
                    if (BattleHud.timerRing == null) {
                        BattleHud.timerRing = ImageCache.loadById((short) 12305, 1);
                    }
                    if (BattleHud.timerCenter == null) {
                        BattleHud.timerCenter = ImageCache.loadById((short) 12306, 1);
                    }
                    if (BattleHud.cornerIcon == null) {
                        BattleHud.cornerIcon = ImageCache.loadById((short) 12295, 1);
                    }
                    if (BattleHud.extraIcon == null) {
                        BattleHud.extraIcon = ImageCache.loadById((short) 10240, 1);
                    }
                    if ((mode == 3 || mode == 2 || mode == 5 || mode == 6 || mode == 1 && secondarySprite != 0) && BattleHud.iconOverlay == null) {
                        BattleHud.iconOverlay = ImageCache.loadById((short) 12291, 1);
                    }
                    if (!ScreenUtil.updateProgress(52)) {
                        return;
                    }
                    Image panel = (Image) ((CacheEntry) ResourcePool.instance.getObject(12307, (byte) 1, 0)).data;
                    graphics.drawImage(panel, 0, 0, 20);
                    graphics.drawRegion(panel, 0, 14, Screen.width, panel.getHeight() - 14, 0, 0, 32, 20);
                    graphics.drawRegion(panel, 0, 14, Screen.width, panel.getHeight() - 14, 0, 0, 50, 20);
                    graphics.drawRegion(panel, 0, 14, Screen.width, panel.getHeight() - 14, 0, 0, 68, 20);
                    if (!ScreenUtil.updateProgress(56)) {
                        return;
                    }
                    if (BattleHud.panelTile == null) {
                        BattleHud.panelTile = ImageCache.loadById((short) 12294, 1);
                    }
                    if (BattleHud.cornerIcon == null) {
                        BattleHud.cornerIcon = ImageCache.loadById((short) 12295, 1);
                    }
                    if (!ScreenUtil.updateProgress(70)) {
                        return;
                    }
                }
                // Each character is loaded, drawn with a null Graphics and dropped. Modes 5 and 6,
                // and mode 4 in odd rounds, go from the last entry down. Mode 7 does the same
                // below for all five entries, from index 4 down.
                for (int i = 0; i < spriteSpec[0].length; i++) {
                    if (mode != 7) {
                        if (mode != 7 && mode != 5 && mode != 6 && (mode != 4 || round % 2 != 1)) {
                            sprites[i] = (AnimatedSprite) ResourcePool.instance.getObject(spriteSpec[0][i], (byte) 0, getSpriteLevel(spriteSpec[1][i]));
                        } else {
                            sprites[spriteSpec[0].length - i - 1] = (AnimatedSprite) ResourcePool.instance.getObject(spriteSpec[0][spriteSpec[0].length - i - 1], (byte) 0,
                                    getSpriteLevel(spriteSpec[1][spriteSpec[0].length - i - 1]));
                        }
                    }
                    TextDecoder.updateElapsed();
                    TextDecoder.updateElapsed();
                    TextDecoder.updateElapsed();
                    if (mode != 7) {
                        if (mode != 7 && mode != 5 && mode != 6 && (mode != 4 || round % 2 != 1)) {
                            BattleHud.drawCharacter(null, 0, i);
                            sprites[i] = null;
                        } else {
                            BattleHud.drawCharacter(null, 0, spriteSpec[0].length - i - 1);
                            sprites[spriteSpec[0].length - i - 1] = null;
                        }
                    }
                }
                if (mode == 7) {
                    for (int i = 4; i >= 0; i--) {
                        sprites[i] = (AnimatedSprite) ResourcePool.instance.getObject(spriteSpec[0][i], (byte) 0, getSpriteLevel(spriteSpec[1][i]));
                        TextDecoder.updateElapsed();
                        BattleHud.drawCharacter(null, 0, i);
                        sprites[i] = null;
                    }
                }
                if (!multiplayer && !ScreenUtil.updateProgress(85)) {
                    return;
                }
                releaseFonts();
                loadFonts();
                ScreenUtil.setFont((Font) fontBattle.data);
                readyFlag = false;
                BattleHud.clearFlags();
                ScreenUtil.currentAction = ScreenUtil.noAction;
                // The countdown starts at "3" from now; update lowers it once per beat.
                countdownText = String.valueOf(3);
                startTime = System.currentTimeMillis();
                TextDecoder.updateElapsed();
                ScreenUtil.setSlotModeWithFont((byte) 6, (byte) 2, (Font) fontBattle.data);
                applyStageTiming();
                if (!multiplayer && !ScreenUtil.updateProgress(100)) {
                    return;
                }
                ScreenUtil.loaded = false;
                return;
            case 7:
                // The turn is scored only once Navigator reports it complete.
                if (Navigator.instance.isComplete()) {
                    updateScore();
                }
                break;
            case 8:
                visible = false;
                if (!multiplayer) {
                    BattleHud.drawScreen(ScreenUtil.getBufferGraphics());
                }
                ScreenUtil.setSlotMode((byte) 0, (byte) 0);
                return;
            case 9: {
                // Results page. HUD images are freed. The large backdrop is centred, with black
                // bands 2/9 of the screen height at top and bottom. Then a frame holds two message
                // lines and the heat score, and the characters are drawn below it in a pose that
                // depends on whether the battle failed.
                releaseHudImages();
                GameEngine.instance.sceneBackSteps = 3;
                ScreenUtil.layoutBar(16);
                if (backdropId != 0) {
                    int imageId = getLargeImageId(backdropId);
                    Image backdrop = (Image) ((CacheEntry) ResourcePool.instance.getObject(imageId, (byte) 1, 0)).data;
                    int x = ScreenUtil.width - backdrop.getWidth() >> 1;
                    int y = ScreenUtil.height - backdrop.getHeight() >> 1;
                    ScreenUtil.getBufferGraphics().drawImage(backdrop, x, y, 0);
                    ScreenUtil.getBufferGraphics().setColor(0);
                    ScreenUtil.getBufferGraphics().fillRect(0, 0, ScreenUtil.width, (ScreenUtil.height << 1) / 9);
                    ScreenUtil.getBufferGraphics().fillRect(0, ScreenUtil.height * 7 / 9, ScreenUtil.width, (ScreenUtil.height << 1) / 9);
                    if (!ScreenUtil.updateProgress(10)) {
                        return;
                    }
                }
                // The text box starts at 1/10 of the width and 1/20 of the height, and is 8/10 of
                // the width and 2/5 of the height in size.
                int boxX = Screen.width / 10;
                int boxY = Screen.height / 20;
                int boxW = (Screen.width << 3) / 10;
                int boxH = (Screen.height << 1) / 5;
                BattleHud.drawFrame(ScreenUtil.getBufferGraphics(), boxX, boxY, boxW, boxH, 0);
                boxX += 2;
                Graphics graphics = TextRenderer.swapGraphics(ScreenUtil.getBufferGraphics());
                releaseFonts();
                fontBattle = (CacheEntry) ResourcePool.instance.getHandle("fontCutScene.fpak", 16777215, true);
                ScreenUtil.setFont((Font) fontBattle.data);
                int lineH;
                int lineY = (lineH = boxH / 5) - TextRenderer.getLineHeight();
                String line1;
                if (getRank() == 5) {
                    (line1 = ScreenUtil.readText(163, textBundle)).getChars(0, line1.length(), ScreenUtil.textBuffer, 0);
                } else {
                    (line1 = ScreenUtil.readText(151, textBundle)).getChars(0, line1.length(), ScreenUtil.textBuffer, 0);
                }
                // too wide: break at the space nearest to the middle
                if (TextRenderer.stringWidth(ScreenUtil.textBuffer, 0, line1.length()) > boxW) {
                    int before = -1;
                    int after = -1;
                    int mid;
                    for (int k = mid = line1.length() / 2; k > -1; k--) {
                        if (line1.charAt(k) == ' ') {
                            before = k;
                            k = -1;
                        }
                    }
                    for (int k = mid + 1; k < line1.length(); k++) {
                        if (line1.charAt(k) == ' ') {
                            after = k;
                            k = line1.length();
                        }
                    }
                    // The break goes at the space nearer the middle. "abc def ghi" has length 11
                    // and mid 5; the spaces at 3 and 7 are 2 and 1 away, so the split is at 7,
                    // giving "abc def" and "ghi".
                    int split = mid - before < after - (mid + 1) ? before : after;
                    line1.getChars(0, split, ScreenUtil.textBuffer, 0);
                    TextRenderer.drawText(ScreenUtil.textBuffer, 0, split, boxX + (Screen.width - TextRenderer.stringWidth(ScreenUtil.textBuffer, 0, split)) >> 1, lineY + boxY);
                    line1.getChars(split + 1, line1.length(), ScreenUtil.textBuffer, 0);
                    TextRenderer.drawText(ScreenUtil.textBuffer, split + 1, line1.length() - split - 1,
                            boxX + (Screen.width - TextRenderer.stringWidth(ScreenUtil.textBuffer, split + 1, line1.length() - (split + 1))) >> 1,
                            lineY + 1 + boxY + TextRenderer.getLineHeight() - 2);
                } else {
                    TextRenderer.drawText(ScreenUtil.textBuffer, 0, line1.length(), boxX + (boxW - TextRenderer.stringWidth(ScreenUtil.textBuffer, 0, line1.length()) >> 1), lineY + boxY);
                }
                TextRenderer.font.doubled = false;
                String line2;
                if (getRank() == 5) {
                    line2 = ScreenUtil.readText(196, textBundle);
                } else {
                    line2 = ScreenUtil.readText(184, textBundle);
                }
                line2.getChars(0, line2.length(), ScreenUtil.textBuffer, 0);
                if (TextRenderer.stringWidth(ScreenUtil.textBuffer, 0, line2.length()) > boxW) {
                    int before = -1;
                    int after = -1;
                    int mid;
                    for (int k = mid = line2.length() / 2; k > -1; k--) {
                        if (line2.charAt(k) == ' ') {
                            before = k;
                            k = -1;
                        }
                    }
                    for (int k = mid + 1; k < line2.length(); k++) {
                        if (line2.charAt(k) == ' ') {
                            after = k;
                            k = line2.length();
                        }
                    }
                    int split = mid - before < after - (mid + 1) ? before : after;
                    line2.getChars(0, split, ScreenUtil.textBuffer, 0);
                    TextRenderer.drawText(ScreenUtil.textBuffer, 0, split, Screen.width - TextRenderer.stringWidth(ScreenUtil.textBuffer, 0, split) >> 1, boxY + lineY + (lineH << 1));
                    line2.getChars(split + 1, line2.length(), ScreenUtil.textBuffer, 0);
                    TextRenderer.drawText(ScreenUtil.textBuffer, split + 1, line2.length() - split - 1,
                            Screen.width - TextRenderer.stringWidth(ScreenUtil.textBuffer, split + 1, line2.length() - (split + 1)) >> 1,
                            boxY + lineY + (lineH << 1) + TextRenderer.getLineHeight() - 2);
                } else {
                    TextRenderer.drawText(ScreenUtil.textBuffer, 0, line2.length(), boxX + (boxW - TextRenderer.stringWidth(ScreenUtil.textBuffer, 0, line2.length()) >> 1), boxY + lineY + (lineH << 1));
                }
                TextRenderer.font.doubled = true;
                String label;
                (label = ScreenUtil.readText(175, textBundle)).getChars(0, label.length(), ScreenUtil.textBuffer, 0);
                // The score line is a label, the heat value and a suffix text.
                String withScore = new StringBuffer().append(label).append(" ").append(String.valueOf(levelHeat)).toString();
                String scoreLine;
                (scoreLine = new StringBuffer().append(withScore).append(String.valueOf(ScreenUtil.readText(180, textBundle).toCharArray())).toString())
                        .getChars(0, scoreLine.length(), ScreenUtil.textBuffer, 0);
                int scoreWidth = TextRenderer.stringWidth(ScreenUtil.textBuffer, 0, scoreLine.length());
                TextRenderer.drawText(ScreenUtil.textBuffer, 0, scoreLine.length(), boxX + (boxW - scoreWidth >> 1), boxY + lineY + lineH * 3 + TextRenderer.getLineHeight() * 3 / 4);
                TextRenderer.font.doubled = false;
                int pose;
                // Pose 1 when the battle failed (rank 5), pose 0 otherwise; mode 7 draws its own
                // line-up.
                if (getRank() != 5) {
                    pose = 0;
                } else {
                    pose = 1;
                }
                if (mode == 7) {
                    if (pose == 1) {
                        drawResults();
                    } else {
                        drawLineup((byte) pose);
                    }
                    if (ScreenUtil.isRunning()) {
                        return;
                    }
                } else {
                    BattleHud.drawFrame(ScreenUtil.getBufferGraphics(), Screen.width * 3 / 10, (boxY << 1) + boxH, (Screen.width << 1) / 5, Screen.height - ((boxY << 1) + boxH) - 8 - 2,
                            16711680);
                    AnimatedSprite sprite = (AnimatedSprite) ResourcePool.instance.getObject(getSpriteId(primarySprite), (byte) 0, pose);
                    ScreenUtil.getBufferGraphics().setClip(0, 0, Screen.width, Screen.height - 8 - 1);
                    int spriteY;
                    // A character whose drawn position would leave it above the bottom edge (8
                    // pixels up) is moved down to meet it.
                    if ((spriteY = (boxY << 1) + boxH + 9) + sprite.getFlippedTop() < Screen.height - 8) {
                        spriteY = Screen.height - 8 - sprite.getFlippedTop();
                    }
                    if (mode == 4) {
                        TextDecoder.updateElapsed();
                        int partnerY = spriteY;
                        AnimatedSprite partner = (AnimatedSprite) ResourcePool.instance.getObject(getSpriteId(thirdSprite), (byte) 0, pose);
                        if (spriteY + sprite.getFlippedTop() < Screen.height - 8) {
                            spriteY = Screen.height - 8 - sprite.getFlippedTop();
                        }
                        if (partnerY + partner.getFlippedTop() < Screen.height - 8) {
                            partnerY = Screen.height - 8 - partner.getFlippedTop();
                        }
                        boxX += 10;
                        ((AnimatedSprite) ResourcePool.instance.getObject(getSpriteId(primarySprite), (byte) 0, pose)).paint(boxX + (boxW << 1) / 3, spriteY, false, false);
                        boxX -= 20;
                        ((AnimatedSprite) ResourcePool.instance.getObject(getSpriteId(thirdSprite), (byte) 0, pose)).paint(boxX + boxW / 3, partnerY, false, false);
                    } else {
                        if (thirdSprite != 0) {
                            TextDecoder.updateElapsed();
                            AnimatedSprite partner = (AnimatedSprite) ResourcePool.instance.getObject(getSpriteId(thirdSprite), (byte) 0, pose);
                            int partnerY = spriteY;
                            if (spriteY + partner.getFlippedTop() < Screen.height - 8) {
                                partnerY = Screen.height - 8 - partner.getFlippedTop();
                            }
                            if (spriteY + sprite.getFlippedTop() < Screen.height - 8) {
                                spriteY = Screen.height - 8 - sprite.getFlippedTop();
                            }
                            partner.paint(boxX + (boxW << 1) / 3 + 10, partnerY, false, false);
                        }
                        if (thirdSprite != 0) {
                            ((AnimatedSprite) ResourcePool.instance.getObject(getSpriteId(primarySprite), (byte) 0, pose)).paint(boxX + boxW / 3 - 10, spriteY, false, false);
                        } else {
                            sprite.paint(boxX + (boxW >> 1), spriteY, false, false);
                        }
                    }
                    ScreenUtil.getBufferGraphics().setClip(0, 0, Screen.width, Screen.height);
                    TextRenderer.swapGraphics(graphics);
                }
                ScreenUtil.setSlotMode((byte) 4, (byte) 1);
                ScreenUtil.setSlotMode((byte) 6, (byte) 2);
                if (!ScreenUtil.updateProgress(100)) {
                    return;
                }
                break;
            }
            case 10: {
                // Rank page: the panel is drawn into the buffer and both soft-key slots are reset;
                // render then adds the title and stars.
                showingResults = false;
                releaseFonts();
                fontBattle = (CacheEntry) ResourcePool.instance.getHandle("fontCutScene.fpak", 0, false);
                fontCutScene = (CacheEntry) ResourcePool.instance.getHandle("fontCutScene.fpak", 16777215, false);
                CacheEntry panel = (CacheEntry) ResourcePool.instance.getObject(12307, (byte) 1, 0);
                ScreenUtil.getBufferGraphics().drawImage((Image) panel.data, 0, 0, 0);
                ScreenUtil.setSlotMode((byte) 4, (byte) 1);
                ScreenUtil.setSlotMode((byte) 6, (byte) 2);
                return;
            }
            case 11: {
                // $p in the pass-level template is replaced by heatLimit, e.g. 60. The caption is
                // the battle's title (or a return text), the pass line, a blank line and one more
                // text.
                String template = ScreenUtil.readText(125, textBundle);
                String passLine = ScreenUtil.replace(template, "$p", String.valueOf(heatLimit));
                if (GameEngine.instance.returning) {
                    captionText = ScreenUtil.readText(146, textBundle);
                } else {
                    captionText = new StringBuffer().append(ScreenUtil.readText(324, textBundle)).append(GameEngine.instance.getBattleNumber(battleId)).toString();
                }
                captionText = new StringBuffer().append(captionText).append("\n").append(passLine).append("\n\n").append(ScreenUtil.readText(140, textBundle))
                        .toString();
                ScreenUtil.setSlotModeWithFont((byte) 4, (byte) 1, (Font) fontSmall.data);
                ScreenUtil.setSlotModeWithFont((byte) 6, (byte) 2, (Font) fontSmall.data);
                captionShown = false;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Returns each HUD image to ImageCache and stores what release returns in its place; null
     * entries are skipped.
     */
    public static void releaseHudImages() {
        if (BattleHud.pointer != null) {
            BattleHud.pointer = ImageCache.release(BattleHud.pointer.index);
        }
        if (BattleHud.shadow != null) {
            BattleHud.shadow = ImageCache.release(BattleHud.shadow.index);
        }
        if (BattleHud.arrow != null) {
            BattleHud.arrow = ImageCache.release(BattleHud.arrow.index);
        }
        if (BattleHud.ringIcon != null) {
            BattleHud.ringIcon = ImageCache.release(BattleHud.ringIcon.index);
        }
        if (BattleHud.mark != null) {
            BattleHud.mark = ImageCache.release(BattleHud.mark.index);
        }
        if (BattleHud.dot != null) {
            BattleHud.dot = ImageCache.release(BattleHud.dot.index);
        }
        if (BattleHud.gem != null) {
            BattleHud.gem = ImageCache.release(BattleHud.gem.index);
        }
        if (BattleHud.barFrame != null) {
            BattleHud.barFrame = ImageCache.release(BattleHud.barFrame.index);
        }
        if (BattleHud.digits != null) {
            BattleHud.digits = ImageCache.release(BattleHud.digits.index);
        }
        if (BattleHud.barFill != null) {
            BattleHud.barFill = ImageCache.release(BattleHud.barFill.index);
        }
        if (BattleHud.timerRing != null) {
            BattleHud.timerRing = ImageCache.release(BattleHud.timerRing.index);
        }
        if (BattleHud.timerCenter != null) {
            BattleHud.timerCenter = ImageCache.release(BattleHud.timerCenter.index);
        }
        if (BattleHud.meterBase != null) {
            BattleHud.meterBase = ImageCache.release(BattleHud.meterBase.index);
        }
        if (BattleHud.panelTile != null) {
            BattleHud.panelTile = ImageCache.release(BattleHud.panelTile.index);
        }
        if (BattleHud.iconOverlay != null) {
            BattleHud.iconOverlay = ImageCache.release(BattleHud.iconOverlay.index);
        }
        if (BattleHud.cornerIcon != null) {
            BattleHud.cornerIcon = ImageCache.release(BattleHud.cornerIcon.index);
        }
        if (BattleHud.extraIcon != null) {
            BattleHud.extraIcon = ImageCache.release(BattleHud.extraIcon.index);
        }
    }

    /**
     * True when every image drawTurn needs is held. extraIcon and the mode's iconOverlay are
     * loaded here if missing and never make it false.
     */
    final boolean hasAllImages() {
        if (BattleHud.pointer == null) {
            return false;
        }
        if (BattleHud.shadow == null) {
            return false;
        }
        if (BattleHud.arrow == null) {
            return false;
        }
        if (BattleHud.ringIcon == null) {
            return false;
        }
        if (BattleHud.mark == null) {
            return false;
        }
        if (BattleHud.dot == null) {
            return false;
        }
        if (BattleHud.gem == null) {
            return false;
        }
        if (BattleHud.barFrame == null) {
            return false;
        }
        if (BattleHud.digits == null) {
            return false;
        }
        if (BattleHud.barFill == null) {
            return false;
        }
        if (BattleHud.timerRing == null) {
            return false;
        }
        if (BattleHud.timerCenter == null) {
            return false;
        }
        if (BattleHud.meterBase == null) {
            return false;
        }
        if (BattleHud.panelTile == null) {
            return false;
        }
        if (BattleHud.cornerIcon == null) {
            return false;
        }
        if (BattleHud.extraIcon == null) {
            BattleHud.extraIcon = ImageCache.loadById((short) 10240, 1);
        }
        if ((mode == 3 || mode == 2 || mode == 5 || mode == 6 || mode == 1 && secondarySprite != 0) && BattleHud.iconOverlay == null) {
            BattleHud.iconOverlay = ImageCache.loadById((short) 12291, 1);
        }
        return true;
    }

    /**
     * Advances the current state by one frame from Screen.keyState, ScreenUtil.currentAction and
     * the clock. Returns true only when state 5 in single player handles a frame without a confirm
     * key, or when the rank page is closed with key state 64 after release().
     */
    public final boolean update() {
        boolean result = false;
        if (state == 2) {
            if (timerReset) {
                timerReset = false;
                this.roundStart = TextDecoder.startTime;
            }
            // elapsed counts from roundStart by TextDecoder's frame time, not by the system clock.
            this.elapsed = TextDecoder.startTime - this.roundStart;
        }
        switch (state) {
            case 0:
                if (ScreenUtil.currentAction == ScreenUtil.backAction) {
                    ScreenUtil.currentAction = ScreenUtil.noAction;
                    releaseFonts();
                    changeState((byte) 8);
                    visible = false;
                    break;
                }
                // The first loading frame loads and draws each character into the buffer, raising
                // the bar by 5 per character; multiplayer loads one character and the lyrics
                // instead.
                if (!loadDone) {
                    if (!multiplayer) {
                        for (int i = spriteSpec[0].length - 1; i >= 0; i--) {
                            sprites[i] = (AnimatedSprite) ResourcePool.instance.getObject(spriteSpec[0][i], (byte) 0, getSpriteLevel(spriteSpec[1][i]));
                            BattleHud.drawCharacter(null, 0, i);
                            if (!ScreenUtil.updateProgress(ScreenUtil.getProgress() + 5)) {
                                return false;
                            }
                            sprites[i] = null;
                        }
                        TextRenderer.swapGraphics(null);
                        if (!ScreenUtil.updateProgress(ScreenUtil.getProgress() + 5)) {
                            return false;
                        }
                    } else {
                        sprites[0] = (AnimatedSprite) ResourcePool.instance.getObject(spriteSpec[0][0], (byte) 0, getSpriteLevel(spriteSpec[1][0]));
                        BattleHud.drawCharacter(null, 0, 0);
                        sprites[0] = null;
                        buildLyrics(round);
                        ScreenUtil.updateProgress(100);
                    }
                    if (Screen.keyCode != 97 && Screen.running) {
                        loadDone = true;
                        visible = false;
                        break;
                    }
                    ScreenUtil.stopProgress();
                    return false;
                }
                if (multiplayer && visible) {
                    changeState((byte) 5);
                    break;
                }
                if (multiplayer) {
                    changeState((byte) 5);
                } else {
                    releaseFonts();
                    changeState((byte) 1);
                }
                Screen.keyState = 0;
                break;
            case 1:
                // Key state 64 (without a back action) starts the battle, as does an online
                // Navigator's confirmation.
                if ((Screen.keyState == 64 && ScreenUtil.currentAction != ScreenUtil.backAction || online && Navigator.instance != null)
                        && (Screen.keyState == 64 || Navigator.instance.confirmed)) {
                    readyFlag = false;
                    Screen.keyState = 0;
                    spriteIndex = (byte) (spriteSpec[0].length - 1);
                    if (!multiplayer) {
                        // Battles 2, 7 and 19 show a help caption first unless replaying; the
                        // others go straight to the pass-level caption.
                        if (battleId != 2 && battleId != 7 && battleId != 19 || GameEngine.instance.replaying) {
                            changeState((byte) 11);
                        } else {
                            changeState((byte) 4);
                        }
                    } else {
                        startTime = System.currentTimeMillis();
                        state = 6;
                    }
                }
                if (ScreenUtil.currentAction == ScreenUtil.backAction) {
                    ScreenUtil.currentAction = ScreenUtil.noAction;
                    changeState((byte) 8);
                }
                break;
            case 2: {
                // A back action during play scores an opening turn whose arrow was already
                // released, and leaves for the results if that was the battle's last turn.
                // Otherwise it goes to the countdown of state 6.
                if (ScreenUtil.currentAction == ScreenUtil.backAction) {
                    if (releaseNow) {
                        holdInput = false;
                        updateScore();
                        clearFrames();
                        if (round == getRoundCount() && turn == 3) {
                            BattleHud.clearFlags();
                            changeState((byte) 9);
                            break;
                        }
                    }
                    BattleHud.clearFlags();
                    changeState((byte) 6);
                    break;
                }
                // The beat number wraps at 16, the length of a turn, and offset is the time into
                // the current beat.
                int period = beatPeriod;
                byte row = turn;
                long time = this.elapsed;
                int beat = (int) (time / period);
                int offset = (int) (time % period);
                if (beat >= 16) {
                    beat %= 16;
                }
                int beatsPassed = beat + 1;
                // find the mark of the current beat; '~' splits a beat in half
                int markPos = ScreenUtil.indexOfCharForward(lineMarks[row], '*', 0, lineLengths[row]);
                for (int b = 1; b < beatsPassed; b++) {
                    int tildePos = ScreenUtil.indexOfCharForward(lineMarks[row], '~', markPos + 1, lineLengths[row] - markPos - 1);
                    markPos = ScreenUtil.indexOfCharForward(lineMarks[row], '*', markPos + 1, lineLengths[row] - markPos - 1);
                    if (tildePos < markPos && tildePos != -1 || markPos == -1 && tildePos != -1) {
                        markPos = tildePos;
                    }
                }
                // When the current beat lands on a '~', the marker counts from the column before
                // it and starts half way through the split beat.
                int onTilde = 0;
                if ('~' == lineMarks[row][markPos]) {
                    markPos--;
                    onTilde = 1;
                }
                int nextMark;
                if ((nextMark = ScreenUtil.indexOfCharForward(lineMarks[row], '*', markPos + 1, lineLengths[row] - markPos - 1)) == -1) {
                    nextMark = markPos;
                }
                int tildeAhead;
                int halfBeat;
                if ((tildeAhead = ScreenUtil.indexOfCharForward(lineMarks[row], '~', markPos, lineLengths[row] - markPos)) != -1 && tildeAhead < nextMark) {
                    halfBeat = 1;
                } else {
                    halfBeat = 0;
                }
                // A split beat moves at half speed. A 6-column gap at mid-beat (offset 333 of 666)
                // advances 3 columns normally, or 1 in a split beat, plus 3 on its second half.
                int advance;
                if (halfBeat == 1) {
                    advance = (nextMark - markPos) * (offset * 50) / (period * 100);
                    if (onTilde == 1) {
                        advance += (nextMark - markPos) * 50 / 100;
                    }
                } else {
                    advance = (nextMark - markPos) * offset / period;
                }
                // markerPosition is the current beat's mark plus the advance toward the next mark.
                markerPosition = advance + markPos;
                lastKey = Screen.keyState;
                // lineSlot becomes 2k + 1 for the last line k whose start is at or before the
                // marker. With line starts 0 and 21, column 25 gives slot 3.
                int previousSlot = lineSlot;
                int cursor = markerPosition;
                int[] layout = lineLayout[turn];
                int k = 1;
                int slot = 1;
                while (k < layout[0]) {
                    if (cursor >= layout[(k << 1) + 1]) {
                        slot += 2;
                        k++;
                        continue;
                    }
                    k = layout[0];
                }
                lineSlot = slot;
                // A pulse at 270 degrees a second. With Crc32Util.cos scaled to ±16384, brightness
                // runs from 0 to 100, giving colour channels from (2, 57, 186) to (102, 153, 221).
                int angleA = (int) (this.elapsed * 270) / 1000 % 360;
                int angleB = (int) (elapsed * 270) / 1000 % 360;
                int brightness = (((100 * Crc32Util.cos(angleA) >> 14) + 100 >> 1) + ((100 * Crc32Util.cos(angleB) >> 14) + 100 >> 1)) / 2;
                int red = brightness * 100 / 100;
                int green = brightness * 96 / 100;
                int blue = brightness * 35 / 100;
                red += 2;
                green += 57;
                blue += 186;
                if (red > 255) {
                    red = 255;
                }
                if (green > 255) {
                    green = 255;
                }
                if (blue > 255) {
                    blue = 255;
                }
                BattleHud.palette[BattleHud.colorIndex] = 0 + (red << 16) + (green << 8) + blue;
                // Moving to another line hides the last hit's ring.
                if (previousSlot != lineSlot) {
                    nextEventTime = -1L;
                }
                // When the turn ends, a key still down counts as no hit unless holdInput is set.
                if (turnLength <= this.elapsed) {
                    this.elapsed = -1L;
                    if (Screen.keyState != 0 && !holdInput) {
                        hitRating = 0;
                        hitOk = false;
                    }
                    holdInput = false;
                    // In multiplayer, the turn ends with a report to Navigator. A sing or hold
                    // challenge succeeds only with a rating and the best choice (level 3); a
                    // rhythm challenge needs a streak of 2. State 7 then waits.
                    if (multiplayer) {
                        if (!Navigator.instance.isSingChallenge() && !Navigator.instance.isHoldChallenge()) {
                            if (Navigator.instance.isRhythmChallenge()) {
                                if (hitStreak < 2) {
                                    Navigator.instance.reportFailure(true);
                                } else {
                                    Navigator.instance.reportSuccess();
                                }
                            }
                        } else if (hitRating == 0) {
                            Navigator.instance.reportFailure(true);
                        } else if (getKeyLevel(turn, this.pendingKey, false) != 3) {
                            Navigator.instance.reportFailure(false);
                        } else {
                            Navigator.instance.reportSuccess();
                        }
                        changeState((byte) 7);
                        break;
                    }
                    // In single player the turn is scored and the characters are cleared. The
                    // music is stopped, its player dropped and reloaded with the stage timing, and
                    // state 3 sets up the next turn.
                    updateScore();
                    clearFrames();
                    if (MusicPlayer.instance != null && !multiplayer) {
                        MusicPlayer.instance.stop();
                        MusicPlayer player;
                        (player = MusicPlayer.instance).stop();
                        player.player = null;
                        System.gc();
                        applyStageTiming();
                        MusicPlayer.instance.muted = !GameEngine.instance.soundOn;
                        MusicPlayer.instance.playAndWait(beatPeriod);
                    }
                    changeState((byte) 3);
                    if (ScreenUtil.isRunning()) {
                        return false;
                    }
                    break;
                }
                // Each key state equal to the next keySequence element advances stepIndex, and any
                // other non-zero key state starts it over. The full sequence sets heat 100 and
                // scoreBase 60 and ends the battle.
                if (Screen.keyState == keySequence[stepIndex]) {
                    if (++stepIndex >= keySequence.length) {
                        Screen.keyState = 0;
                        levelHeat = 100;
                        scoreBase = 60;
                        inRound = false;
                        stepIndex = 0;
                    }
                } else if (Screen.keyState != 0) {
                    stepIndex = 0;
                }
                if (!inRound) {
                    Screen.keyState = 0;
                    if (MusicPlayer.instance != null) {
                        MusicPlayer.instance.stop();
                    }
                    changeState((byte) 9);
                }
                // Kind-1 rounds. Turn 0 is played on arrows: first taps on the zones, then one
                // held arrow for the judged word. Later turns choose a cell and hold its key until
                // the marker reaches the judged word.
                if (roundKind == 1) {
                    if (turn == 0) {
                        if (-1 != findZoneEnd(markerPosition) && !noMoreHits) {
                            // A tap counts only on a marked cell, after the first tenth of the
                            // beat (66 ms at 666), with one of the four directions, and once per
                            // zone, since takeBit clears the lane's bit.
                            if (isMarkedAt(markerPosition, turn) && Screen.keyState != 0 && this.elapsed % beatPeriod > beatPeriod / 10
                                    && (Screen.keyState == 8 || Screen.keyState == 16 || Screen.keyState == 2 || Screen.keyState == 4) && true == takeBit(findZone(markerPosition))) {
                                hitOk = checkLane(Screen.keyState, findZone(markerPosition));
                                nextEventTime = 1000L + this.elapsed;
                                this.lastHitX = hitX;
                                lastHitY = hitY;
                                if (hitOk) {
                                    hitStreak++;
                                } else if (multiplayer && Navigator.instance.isTapChallenge()) {
                                    Navigator.instance.reportFailure(true);
                                    changeState((byte) 5);
                                }
                            }
                            // The key is consumed whether or not the tap counted.
                            Screen.keyState = 0;
                        } else {
                            // A multiplayer tap challenge ends after the last zone: it fails with
                            // no correct tap and succeeds otherwise.
                            if (multiplayer && Navigator.instance.isTapChallenge()) {
                                if (hitStreak == 0) {
                                    Navigator.instance.reportFailure(true);
                                } else {
                                    Navigator.instance.reportSuccess();
                                }
                                changeState((byte) 5);
                                break;
                            }
                            // Two beats into the turn, the hold window opens 250 ms later.
                            if (zoneStartTime == -1L && this.elapsed >= 2 * beatPeriod) {
                                zoneStartTime = this.elapsed + 250L;
                                endTimestamp = this.elapsed + 250L;
                            }
                            // Only the target lane's direction starts the hold. lifeLevel falls
                            // with how late the press came: window 1582 to 9591 ms and a press at
                            // 2382 give 100 - 80000 / 8009 = 91.
                            if (Screen.keyState != 0 && lastPressTime == -1L && this.elapsed >= 2 * beatPeriod) {
                                int lane = getTargetLane();
                                held = checkLane(Screen.keyState, lane);
                                if (held) {
                                    lastPressTime = this.elapsed;
                                }
                                lifeLevel = 100 - (int) (100L * (lastPressTime - zoneStartTime) / (targetTime - zoneStartTime));
                                if (lifeLevel > 100) {
                                    lifeLevel = 100;
                                }
                            } else if (lastPressTime != -1L && Screen.keyState == 0 && lastReleaseTime == -1L && this.elapsed >= 2 * beatPeriod) {
                                lastReleaseTime = this.elapsed;
                                hitOk = inZone(markerPosition, turn);
                                nextEventTime = this.elapsed + 1000L;
                                this.lastHitX = hitX;
                                lastHitY = hitY;
                                held = false;
                                releaseNow = true;
                                if (multiplayer && Navigator.instance.isHoldChallenge()) {
                                    if (hitOk) {
                                        Navigator.instance.reportSuccess();
                                    } else {
                                        Navigator.instance.reportFailure(false);
                                    }
                                    changeState((byte) 7);
                                }
                            } else if (held) {
                                progressDelta = (int) (100L * (this.elapsed - zoneStartTime) / (targetTime - zoneStartTime));
                                progressDelta -= 100 - lifeLevel;
                            }
                        }
                    } else {
                        int percent;
                        // percent is the share of targetTime that has passed. Pressing counts only
                        // from 15 percent on, and zoneStartTime marks that point.
                        if ((percent = (int) (100L * this.elapsed / targetTime)) >= 15 && zoneStartTime == -1L) {
                            zoneStartTime = this.elapsed;
                        }
                        // Dots rise one per eighth of targetTime: 50 percent gives 4, capped at 8.
                        if (meterLevel < (percent << 3) / 100) {
                            meterLevel = (percent << 3) / 100;
                            if (meterLevel > 8) {
                                meterLevel = 8;
                            }
                            heatUp = true;
                        }
                        // Some modes refuse certain choices by clearing the key; modes 2, 3 and 6
                        // refuse none.
                        if (Screen.keyState != 0 && mode != 2 && mode != 3 && mode != 6
                                && (Screen.keyState == 2 || Screen.keyState == 4 || Screen.keyState == 8 || Screen.keyState == 16)) {
                            short pressed = Screen.keyState;
                            int accept = 1;
                            int expected = 0;
                            // In mode 1, after two bonus turns in a row every wrong choice is
                            // refused. After one, the first wrong choice in the order 2, 8, 4, 16
                            // is refused.
                            if (mode == 1) {
                                if (comboCount == 2) {
                                    if (1 == getKeyLevel(turn, pressed, false)) {
                                        accept = 0;
                                    }
                                } else if (comboCount == 1) {
                                    if (1 == getKeyLevel(turn, (short) 2, false)) {
                                        expected = 2;
                                    } else if (1 == getKeyLevel(turn, (short) 8, false)) {
                                        expected = 8;
                                    } else if (1 == getKeyLevel(turn, (short) 4, false)) {
                                        expected = 4;
                                    } else if (1 == getKeyLevel(turn, (short) 16, false)) {
                                        expected = 16;
                                    }
                                    if (pressed == expected) {
                                        accept = 0;
                                    }
                                }
                            } else if (!held) {
                                // As the window passes lowThreshold and then highThreshold
                                // percent, the first one and then the first two wrong choices in
                                // keyCodes order are refused. With thresholds 20 and 40, at 30
                                // percent only the first wrong key is refused.
                                int level = 0;
                                if (100L * (elapsed - zoneStartTime) / (targetTime - zoneStartTime) > highThreshold) {
                                    level = 2;
                                } else if (100L * (elapsed - zoneStartTime) / (targetTime - zoneStartTime) > lowThreshold) {
                                    level = 1;
                                }
                                int idx = 0;
                                int found = 0;
                                for (; keyCodes[idx] != pressed; idx++) {
                                    if (getKeyLevel(turn, keyCodes[idx], true) == 1) {
                                        found++;
                                    }
                                }
                                if (found < level && getKeyLevel(turn, keyCodes[idx], true) == 1) {
                                    accept = 0;
                                }
                            }
                            if (accept == 0) {
                                Screen.keyState = 0;
                            }
                        }
                        // No new press starts when the key is not a direction, a press is already
                        // on, or holdInput is set.
                        if (Screen.keyState != 2 && Screen.keyState != 4 && Screen.keyState != 8 && Screen.keyState != 16 || lastPressTime != -1L || holdInput) {
                            if (lastPressTime != -1L && Screen.keyState == 0 && lastReleaseTime == -1L) {
                                lastReleaseTime = this.elapsed;
                                // A release inside the judged word sets the bonus from the chosen
                                // cell's level and the rating from inZone. A release elsewhere
                                // cancels the choice, so another can be made.
                                if (zoneStart <= markerPosition && zoneEnd > markerPosition) {
                                    nearZone = true;
                                    byte level = getKeyLevel(turn, this.pendingKey, false);
                                    if (2 <= level) {
                                        hitOk = true;
                                        if (level == 3) {
                                            bonus = 8;
                                        } else if (level == 2) {
                                            bonus = 6;
                                        }
                                    } else {
                                        hitOk = false;
                                        bonus = 0;
                                    }
                                    inZone(markerPosition, turn);
                                    held = false;
                                    nextEventTime = 1000L + this.elapsed;
                                    this.lastHitX = hitX;
                                    lastHitY = hitY;
                                } else {
                                    lastPressTime = -1L;
                                    lastReleaseTime = -1L;
                                    this.pendingKey = 0;
                                    held = false;
                                    bonusSaved = bonusStep;
                                    progressDelta = 0;
                                }
                            } else if (held && percent >= 15) {
                                if (lastPressTime == 0L) {
                                    lastPressTime = this.elapsed;
                                    lifeLevel = 100 - (int) (100L * (lastPressTime - zoneStartTime) / (targetTime - zoneStartTime));
                                    if (lifeLevel > 100) {
                                        lifeLevel = 100;
                                    }
                                    progressDelta = 0;
                                }
                                progressDelta = (int) (100L * (this.elapsed - zoneStartTime) / (targetTime - zoneStartTime));
                                progressDelta -= 100 - lifeLevel;
                            }
                        } else {
                            // A new direction press: the key becomes pendingKey. Before 15
                            // percent, lastPressTime is stored as 0 and the timing waits.
                            if (!held) {
                                this.pendingKey = Screen.keyState;
                                lastKey = Screen.keyState;
                            }
                            held = true;
                            if (percent >= 15) {
                                lastPressTime = this.elapsed;
                                lifeLevel = 100 - (int) (100L * (lastPressTime - zoneStartTime) / (targetTime - zoneStartTime));
                                if (lifeLevel > 100) {
                                    lifeLevel = 100;
                                }
                                progressDelta = 0;
                            } else {
                                lastPressTime = 0L;
                            }
                        }
                    }
                } else if (roundKind == 2) {
                    // Kind-2 rounds: each turn is taps only, accepted after the first 1/25 of the
                    // beat, once per zone; any other key state is cleared.
                    if (isMarkedAt(markerPosition, turn) && Screen.keyState != 0 && this.elapsed % beatPeriod > beatPeriod / 25
                            && (Screen.keyState == 8 || Screen.keyState == 16 || Screen.keyState == 2 || Screen.keyState == 4)) {
                        int lane = findZone(markerPosition);
                        if (true == takeBit(lane)) {
                            hitOk = checkLane(Screen.keyState, lane);
                            nextEventTime = 1000L + this.elapsed;
                            this.lastHitX = hitX;
                            lastHitY = hitY;
                            if (hitOk) {
                                hitStreak++;
                            }
                        }
                    } else {
                        Screen.keyState = 0;
                    }
                }
                // Characters change frames near the turn's end.
                updateFrames();
                break;
            }
            case 3:
                // drawTurn found missing HUD images; state 6 reloads them and counts down again.
                if (pendingSwap) {
                    releaseFonts();
                    changeState((byte) 6);
                }
                break;
            case 4:
            case 11:
                if (ScreenUtil.currentAction == ScreenUtil.backAction) {
                    changeState((byte) 6);
                    break;
                }
                // inHelpCaption and inLevelCaption record which caption is open, so the countdown
                // can come back to it.
                if (state == 4) {
                    inHelpCaption = true;
                    inLevelCaption = false;
                } else {
                    inHelpCaption = false;
                    inLevelCaption = true;
                }
                // The pager is made once per caption. The help caption highlights its first line
                // and has no font for the highlighted text.
                if (!captionShown) {
                    char[][] pages = {captionText.toCharArray()};
                    this.pager = new TextPager((Font) fontBattle.data, null, null, state == 4 ? null : (Font) fontBattle.data, pages, 16, 16, Screen.width - 32,
                            76, true, (byte) 2, 0, true);
                    if (state == 4) {
                        int lineEnd = captionText.indexOf("\n");
                        TextPager highlighted = this.pager;
                        // highlight the first line
                        if (lineEnd > 0) {
                            highlighted.selStart = 0;
                            highlighted.selEnd = lineEnd;
                        }
                    }
                    textDone = true;
                    textStarted = true;
                    captionShown = true;
                } else if (Screen.keyState == 64) {
                    if (!textDone && this.pager.hasNext()) {
                        this.pager.scrollBy(4);
                        textDone = true;
                        textStarted = true;
                    } else if (state == 4) {
                        inLevelCaption = true;
                        inHelpCaption = false;
                        changeState((byte) 11);
                        BattleHud.extraIcon = ImageCache.release(BattleHud.extraIcon.index);
                    } else {
                        this.pager = null;
                        ScreenUtil.setFont((Font) fontBattle.data);
                        startTime = System.currentTimeMillis();
                        BattleHud.clearFlags();
                        inLevelCaption = false;
                        state = 6;
                        ScreenUtil.setSlotMode((byte) 0, (byte) 1);
                        BattleHud.setFlag((byte) 4, 1048576);
                    }
                }
                Screen.keyState = 0;
                break;
            case 5:
                // Selections 61, 5, 22 and 42 are accepted only while firstPick holds, and
                // accepting one clears it; later picks of them are ignored.
                if (!Navigator.instance.busy && Screen.keyState == 64) {
                    if (Navigator.instance.getSelection() != 61 && Navigator.instance.getSelection() != 5 && Navigator.instance.getSelection() != 22
                            && Navigator.instance.getSelection() != 42 || !firstPick) {
                        if (Navigator.instance.getSelection() == 61 || Navigator.instance.getSelection() == 5 || Navigator.instance.getSelection() == 22
                                || Navigator.instance.getSelection() == 42) {
                            break;
                        }
                    } else {
                        firstPick = false;
                    }
                    turn = Navigator.instance.turn;
                    round = Navigator.instance.round;
                    BattleHud.clearFlags();
                    ScreenUtil.setSlotMode((byte) 0, (byte) 1);
                    ScreenUtil.fillBottomBar(TextRenderer.getGraphics());
                    if (fontCutScene != null) {
                        ScreenUtil.drawSlots((Font) fontCutScene.data);
                    } else {
                        ScreenUtil.drawSlots(null);
                    }
                    // A sing challenge plays turn-choosing rounds from state 3. Otherwise a rhythm
                    // challenge plays arrow rounds. A retry steps the turn back so state 3 replays
                    // it, and anything else reloads the round through state 1.
                    if (Navigator.instance.isSingChallenge()) {
                        roundKind = 1;
                        releaseFonts();
                        loadFonts();
                        changeState((byte) 3);
                        if (ScreenUtil.isRunning()) {
                            return false;
                        }
                        fromMenu = false;
                    } else {
                        fromMenu = true;
                        if (Navigator.instance.isRhythmChallenge()) {
                            roundKind = 2;
                        }
                        if (Navigator.instance.retryTurn) {
                            turn--;
                            releaseFonts();
                            loadFonts();
                            changeState((byte) 3);
                            if (ScreenUtil.isRunning()) {
                                return false;
                            }
                        } else {
                            releaseFonts();
                            changeState((byte) 1);
                        }
                    }
                } else {
                    // Without a confirm key, Navigator handles the frame. In multiplayer a new
                    // round from Navigator rebuilds the lyrics, with even rounds of kind 2 and odd
                    // rounds of kind 1.
                    Navigator.instance.select((Font) fontBattle.data);
                    if (!multiplayer) {
                        Screen.keyState = 0;
                        result = true;
                    } else if (Navigator.instance.roundChanged && round != Navigator.instance.round) {
                        round = Navigator.instance.round;
                        ScreenUtil.layoutBar(16);
                        if (!ScreenUtil.updateProgress(33)) {
                            return false;
                        }
                        buildLyrics(Navigator.instance.round);
                        if (!ScreenUtil.updateProgress(66)) {
                            return false;
                        }
                        if (round % 2 == 0) {
                            roundKind = 2;
                        } else {
                            roundKind = 1;
                        }
                        if (!ScreenUtil.updateProgress(100)) {
                            return false;
                        }
                        if (fontCutScene == null) {
                            fontCutScene = (CacheEntry) ResourcePool.instance.getHandle("fontCutScene.fpak", 16777215, false);
                        }
                        ScreenUtil.setSlotModeWithFont((byte) 4, (byte) 1, (Font) fontCutScene.data);
                        ScreenUtil.setSlotModeWithFont((byte) 6, (byte) 2, (Font) fontCutScene.data);
                        ResourcePool.instance.releaseHandle(fontCutScene.index);
                        ScreenUtil.fillBottomBar(TextRenderer.getGraphics());
                        if (fontCutScene == null) {
                            ScreenUtil.drawSlots(null);
                        } else {
                            ScreenUtil.drawSlots((Font) fontCutScene.data);
                        }
                    } else if (Navigator.instance.getSelection() == 99) {
                        ScreenUtil.setSlotMode((byte) 10, (byte) 0);
                        ScreenUtil.fillBottomBar(TextRenderer.getGraphics());
                        if (fontCutScene == null) {
                            ScreenUtil.drawSlots(null);
                        } else {
                            ScreenUtil.drawSlots((Font) fontCutScene.data);
                        }
                    }
                }
                Screen.keyState = 0;
                break;
            case 6:
                // Countdown: keys are ignored, and an open caption is returned to first.
                if (Screen.keyState != 0 || Screen.keyCode != 0) {
                    Screen.keyState = 0;
                    Screen.keyCode = 0;
                }
                BattleHud.clearFlags();
                if (inHelpCaption) {
                    changeState((byte) 4);
                    break;
                }
                if (inLevelCaption) {
                    changeState((byte) 11);
                    break;
                }
                // After three beats the turn starts. Until then the digit is 3 minus the beats
                // passed, so 700 ms at 666 shows "2".
                if (System.currentTimeMillis() - startTime > 3 * beatPeriod) {
                    this.roundStart = TextDecoder.startTime;
                    changeState((byte) 2);
                    break;
                }
                countdownText = String.valueOf(3L - (System.currentTimeMillis() - startTime) / beatPeriod);
                break;
            case 7:
                if (waitingDone) {
                    releaseFonts();
                    changeState((byte) 5);
                }
                break;
            case 8:
                if (visible) {
                    changeState((byte) 0);
                }
                break;
            case 9:
                // A back action redraws the results page; key state 64 moves on to the rank page.
                if (ScreenUtil.currentAction == ScreenUtil.backAction) {
                    changeState((byte) 9);
                    ScreenUtil.currentAction = ScreenUtil.noAction;
                    releaseFonts();
                    fontBattle = (CacheEntry) ResourcePool.instance.getHandle("fontCutScene.fpak", 16777215, false);
                }
                if (Screen.keyState == 64) {
                    Screen.keyState = 0;
                    changeState((byte) 10);
                }
                break;
            case 10:
                if (ScreenUtil.currentAction == ScreenUtil.backAction) {
                    changeState((byte) 10);
                    ScreenUtil.currentAction = ScreenUtil.noAction;
                    break;
                }
                // Key state 64 on the rank page frees the battle and makes update return true.
                if (Screen.keyState == 64) {
                    Screen.keyState = 0;
                    release();
                    result = true;
                }
                break;
            default:
                break;
        }
        return result;
    }

    public static void resetHud() {
        BattleHud.reset();
    }

    /**
     * Draws the backdrop and the four lyric strips into the back buffer, the same way as loading
     * step 6.
     */
    public final void drawBackdrop() {
        Graphics graphics = ScreenUtil.getBufferGraphics();
        if (backdropId != 0) {
            short imageId = getBattleImageId(backdropId);
            Image backdrop = (Image) ((CacheEntry) ResourcePool.instance.getObject(imageId, (byte) 1, 0)).data;
            int x = Screen.width - backdrop.getWidth() >> 1;
            int y = Screen.height - backdrop.getHeight();
            graphics.drawImage(backdrop, x, y, 0);
        }
        Image panel = (Image) ((CacheEntry) ResourcePool.instance.getObject(12307, (byte) 1, 0)).data;
        graphics.drawImage(panel, 0, 0, 20);
        graphics.drawRegion(panel, 0, 14, Screen.width, panel.getHeight() - 14, 0, 0, 32, 20);
        graphics.drawRegion(panel, 0, 14, Screen.width, panel.getHeight() - 14, 0, 0, 50, 20);
        graphics.drawRegion(panel, 0, 14, Screen.width, panel.getHeight() - 14, 0, 0, 68, 20);
    }

    /**
     * Changes characters' frames near the end of a turn, or loads a round's characters at its
     * first turn; does nothing in multiplayer. Each call makes at most one change in modes 2 and
     * 3.
     */
    private void updateFrames() {
        if (multiplayer) {
            return;
        }
        if (state == 2 || state == 3 && turn == 0) {
            switch (mode) {
                case 2:
                case 3:
                    // Modes 2 and 3: two beats before the end, the primary character (slot 1)
                    // takes frame level 4 in a kind-1 round, or the secondary (slot 0) in a kind-2
                    // round; one beat before the end, the other one does.
                    if (elapsed > turnLength - beatPeriod && !spawnedLate && state == 2) {
                        if (roundKind == 2) {
                            spriteIndex = 1;
                            sprites[spriteIndex] = (AnimatedSprite) ResourcePool.instance.getObject(getSpriteId(primarySprite), (byte) 0, 4);
                        } else {
                            spriteIndex = 0;
                            sprites[spriteIndex] = (AnimatedSprite) ResourcePool.instance.getObject(getSpriteId(secondarySprite), (byte) 0, 4);
                        }
                        spawnedLate = true;
                        return;
                    }
                    if (elapsed > turnLength - 2 * beatPeriod && !spawnedEarly && state == 2) {
                        if (roundKind == 1) {
                            spriteIndex = 1;
                            sprites[spriteIndex] = (AnimatedSprite) ResourcePool.instance.getObject(getSpriteId(primarySprite), (byte) 0, 4);
                        } else {
                            spriteIndex = 0;
                            sprites[spriteIndex] = (AnimatedSprite) ResourcePool.instance.getObject(getSpriteId(secondarySprite), (byte) 0, 4);
                        }
                        spawnedEarly = true;
                        return;
                    }
                    break;
                case 4:
                    // Mode 4 loads both characters afresh at the start of each round.
                    if (state == 3 && turn == 0) {
                        sprites[0] = (AnimatedSprite) ResourcePool.instance.getObject(getSpriteId(primarySprite), (byte) 0, getSpriteLevel((short) 1));
                        TextDecoder.updateElapsed();
                        sprites[1] = (AnimatedSprite) ResourcePool.instance.getObject(getSpriteId(thirdSprite), (byte) 0, getSpriteLevel((short) 0));
                        return;
                    }
                    break;
                case 5:
                case 6:
                    // Modes 5 and 6 change two slots at once, 0 and 1 or 2 and 3. Mode 6 has only
                    // three slots, so from index 3 only slot 2 changes.
                    if (elapsed > turnLength - beatPeriod && !spawnedLate && state == 2) {
                        if (roundKind == 2) {
                            spriteIndex = 3;
                        } else {
                            spriteIndex = 1;
                        }
                        sprites[spriteIndex - 1] = (AnimatedSprite) ResourcePool.instance.getObject(spriteSpec[0][spriteIndex - 1], (byte) 0, 4);
                        if (spriteIndex < spriteSpec[0].length) {
                            TextDecoder.updateElapsed();
                            sprites[spriteIndex] = (AnimatedSprite) ResourcePool.instance.getObject(spriteSpec[0][spriteIndex], (byte) 0, 4);
                        }
                        spawnedLate = true;
                        return;
                    }
                    if (elapsed > turnLength - 2 * beatPeriod && !spawnedEarly && state == 2) {
                        if (roundKind == 1) {
                            spriteIndex = 3;
                        } else {
                            spriteIndex = 1;
                        }
                        sprites[spriteIndex - 1] = (AnimatedSprite) ResourcePool.instance.getObject(spriteSpec[0][spriteIndex - 1], (byte) 0, 4);
                        if (spriteIndex < spriteSpec[0].length) {
                            TextDecoder.updateElapsed();
                            sprites[spriteIndex] = (AnimatedSprite) ResourcePool.instance.getObject(spriteSpec[0][spriteIndex], (byte) 0, 4);
                        }
                        spawnedEarly = true;
                    }
                    break;
                case 7:
                    // Mode 7 loads the character of the current round into slot round - 1.
                    if (state == 3 && turn == 0) {
                        sprites[round - 1] = (AnimatedSprite) ResourcePool.instance.getObject(spriteSpec[0][round - 1], (byte) 0, getSpriteLevel(spriteSpec[1][round - 1]));
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Drops every character from sprites; called when a turn is scored.
     */
    private void clearFrames() {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
    }

    /**
     * Frame level for a character: 0 for role 3 in mode 1, 5 otherwise.
     */
    private byte getSpriteLevel(short role) {
        if (role == 3 && mode == 1) {
            return 0;
        }
        return 5;
    }

    /**
     * Maps backdrop 1 to 8 to its battle image id; any other value gives 0.
     */
    private static short getBattleImageId(byte backdrop) {
        int id = 0;
        switch (backdrop) {
            case 1:
                id = 21504;
                break;
            case 2:
                id = 15360;
                break;
            case 3:
                id = 16384;
                break;
            case 4:
                id = 17408;
                break;
            case 5:
                id = 18432;
                break;
            case 6:
                id = 22528;
                break;
            case 7:
                id = 19456;
                break;
            case 8:
                id = 20480;
                break;
            default:
                break;
        }
        return (short) id;
    }

    /**
     * Maps backdrop 1 to 8 to the image id used on the results page; any other value gives 0.
     */
    public static final int getLargeImageId(byte backdrop) {
        int id = 0;
        switch (backdrop) {
            case 1:
                id = 1409373184;
                break;
            case 2:
                id = 1006713856;
                break;
            case 3:
                id = 1073823744;
                break;
            case 4:
                id = 1140933632;
                break;
            case 5:
                id = 1208043520;
                break;
            case 6:
                id = 1476483072;
                break;
            case 7:
                id = 1275153408;
                break;
            case 8:
                id = 1880576000;
                break;
            default:
                break;
        }
        return id;
    }

    /**
     * Text for index 1 to 8 from the text bundle; index 0 and any other value give "".
     */
    public final String getLabel(byte index) {
        String label = "";
        switch (index) {
            case 0:
                label = "";
                break;
            case 1:
                label = ScreenUtil.readText(55, textBundle);
                break;
            case 2:
                label = ScreenUtil.readText(59, textBundle);
                break;
            case 3:
                label = ScreenUtil.readText(24, textBundle);
                break;
            case 4:
                label = ScreenUtil.readText(30, textBundle);
                break;
            case 5:
                label = ScreenUtil.readText(34, textBundle);
                break;
            case 6:
                label = ScreenUtil.readText(38, textBundle);
                break;
            case 7:
                label = ScreenUtil.readText(46, textBundle);
                break;
            case 8:
                label = ScreenUtil.readText(51, textBundle);
                break;
            default:
                break;
        }
        return label;
    }

    /**
     * Rounds per battle: 3 for modes 1 and 4, 6 for modes 2, 3 and 5 (4 in battle 52), 5 for mode
     * 7, and 4 otherwise.
     */
    final int getRoundCount() {
        int count = 4;
        switch (mode) {
            case 1:
            case 4:
                count--;
                break;
            case 2:
            case 3:
            case 5:
                if (battleId != 52) {
                    count += 2;
                }
                break;
            case 7:
                count++;
                break;
            default:
                break;
        }
        return count;
    }

    /**
     * 12 strict or 9 otherwise. Mode 6, and mode 5 with four rounds, give 8 strict or 6 otherwise;
     * mode 7 gives 15.
     */
    final byte getHitState(boolean strict) {
        int value = 9;
        int roundCount = getRoundCount();
        if (mode == 5 && roundCount == 4 || mode == 6) {
            if (strict) {
                value = 8;
            } else {
                value = 6;
            }
        } else if (mode == 7) {
            value = 15;
        } else if (strict) {
            value = 12;
        }
        return (byte) value;
    }

    /**
     * Maps character 1 to 8 to its sprite resource id; any other value gives 0.
     */
    static short getSpriteId(byte sprite) {
        int id = 0;
        switch (sprite) {
            case 1:
                id = 29696;
                break;
            case 2:
                id = 28703;
                break;
            case 3:
                id = 29701;
                break;
            case 4:
                id = 28700;
                break;
            case 5:
                id = 28699;
                break;
            case 6:
                id = 28698;
                break;
            case 7:
                id = 28702;
                break;
            case 8:
                id = 28701;
                break;
            default:
                break;
        }
        return (short) id;
    }

    /**
     * Time from the middle of the row's last word to the end of its beats. The step from the
     * middle to the next mark is its share of a beat, then one beat is added plus a beat per
     * further mark. For word columns 30 to 37 (middle 34) with marks at 32 and 37, the result is
     * 666 × 3 / 5 + 666 = 1065.
     */
    private int getHitDelay(int row) {
        int offset = 0;
        int start = ScreenUtil.indexOfChar(lineText[row], ' ', textLengths[row] - 1, 0) + 1;
        int end = textLengths[row] - 1;
        int prevMark = ScreenUtil.indexOfChar(lineMarks[row], '*', start + (end - start + 1 >> 1), 0);
        int nextMark = ScreenUtil.indexOfCharForward(lineMarks[row], '*', start + (end - start + 1 >> 1), end - (start + (end - start + 1 >> 1)) + 1);
        int middle;
        if ((middle = (end - start + 1 >> 1) + start) != prevMark) {
            offset = beatPeriod * (nextMark - middle) / (nextMark - prevMark);
        }
        int delay = offset + beatPeriod;
        for (; nextMark < end; nextMark = ScreenUtil.indexOfCharForward(lineMarks[row], '*', nextMark + 1, end - nextMark)) {
            delay += beatPeriod;
        }
        return delay;
    }

    /**
     * Reads the cell's 2-bit level for a key, or 0 when the row has too few cells. Level 2 counts
     * as 1 in kind-2 rounds and in mode 7, and in modes 4, 5 and 6 unless strict.
     */
    final byte getKeyLevel(byte row, short key, boolean strict) {
        int flags = cellFlags[row];
        int cells = cellBounds[row][0];
        byte level;
        // two bits per direction in the row's cell flags
        if (key == 2 && cells > 0) {
            level = (byte) ((flags & 0xc0) >> 6);
        } else if (key == 8 && cells > 1) {
            level = (byte) ((flags & 0x30) >> 4);
        } else if (key == 4 && cells > 2) {
            level = (byte) ((flags & 0xc) >> 2);
        } else if (key == 16 && cells > 3) {
            level = (byte) (flags & 3);
        } else {
            level = 0;
        }
        if (roundKind == 2 && 2 == level || 2 == level && (mode == 7 || !strict && (mode == 4 || mode == 5 || mode == 6))) {
            level = 1;
        }
        return level;
    }

    /**
     * Moves the marker between two columns over one beat and adds a hop. x goes from the width
     * before from to the width before to, in proportion to the time into the beat. The hop is a
     * parabola peaking at 7 pixels mid-way. For widths 10 to 50 at half a beat, x is 30 and the
     * hop is -400 × 7 / -400 = 7, packed as (30 << 16) + 7.
     */
    final long calcScroll(char[] chars, int period, long time, int from, int to, int current, int unusedY, boolean halfBeat) {
        int startWidth = ((Font) fontBattle.data).stringWidth(chars, 0, from);
        int endWidth = ((Font) fontBattle.data).stringWidth(chars, 0, to);
        int phaseTime = (int) (time % period);
        if (current == from) {
            lastPhase = 0;
        }
        // In a split beat the phase runs at half speed, and lastPhase keeps it rising into the
        // second half; reaching the first mark resets it.
        if (halfBeat && (phaseTime = phaseTime * 50 / 100) < lastPhase) {
            phaseTime += period / 2;
        }
        lastPhase = phaseTime;
        int x = startWidth + (endWidth - startWidth) * phaseTime / period;
        int span = endWidth - startWidth;
        int travelled = x - startWidth;
        int peak = span / 2 * (span / 2 - span);
        int curve = travelled * (travelled - span);
        int height;
        if (peak != 0) {
            height = curve * 7 / peak;
        } else {
            height = peak;
        }
        // x in the upper bits, bounce height in the lower 16 bits
        return ((long) x << 16) + height;
    }

    final void computeBeatProgress(long time, byte row, int period, int position) {
        int[] layout = lineLayout[row];
        beatProgress = 0;
        int covered = 0;
        int prevMark = ScreenUtil.indexOfChar(lineMarks[row], '*', position, 0);
        int nextMark;
        if ((nextMark = ScreenUtil.indexOfCharForward(lineMarks[row], '*', position + 1, lineLengths[row] - position - 1)) < 0) {
            nextMark = prevMark;
        }
        int tilde = ScreenUtil.indexOfCharForward(lineMarks[row], '~', prevMark, lineLengths[row] - prevMark);
        int halfBeat = 0;
        if (tilde != -1 && tilde < nextMark) {
            halfBeat = 1;
        }
        for (int k = 1; k <= lineSlot; k += 2) {
            covered += layout[k + 1];
        }
        if (nextMark > covered && (lineSlot + 1) / 2 != layout[0]) {
            int phaseTime = (int) time % period;
            if (halfBeat == 1 && (phaseTime = phaseTime * 50 / 100) < lastPhase) {
                phaseTime += period / 2;
            }
            beatProgress = phaseTime * 100 / period;
        }
    }

    /**
     * Target lane 1 to 4 from bits 14 and 15 of laneBits.
     */
    final int getTargetLane() {
        return ((laneBits & 0xc000) >> 14) + 1;
    }

    /**
     * Direction code 0 to 3 of a lane from the low byte. For 0x4E, lane 1 gives 1, lane 2 gives 0,
     * lane 3 gives 3 and lane 4 gives 2.
     */
    final int getLaneBits(int lane) {
        int bits = laneBits & 0xff;
        if (lane == 1) {
            bits &= 0xc0;
        } else if (lane == 2) {
            bits &= 0x30;
        } else if (lane == 3) {
            bits &= 0xc;
        } else if (lane == 4) {
            bits &= 3;
        }
        return bits >> 8 - (lane << 1);
    }

    /**
     * Direction codes map to key states: 0 to 2, 1 to 8, 2 to 4, 3 to 16.
     */
    private boolean checkLane(short key, int lane) {
        boolean match = false;
        int bits;
        if ((bits = getLaneBits(lane)) == 1 && key == 8 || bits == 2 && key == 4 || bits == 3 && key == 16 || bits == 0 && key == 2) {
            match = true;
        }
        return match;
    }

    /**
     * Clears the lane's still-to-play bit (0x800 for lane 1 down to 0x100 for lane 4) and reports
     * whether it was set, so each lane counts one tap per turn.
     */
    private boolean takeBit(int lane) {
        boolean wasSet = false;
        int clearMask = 65535;
        int bit = 0;
        if (lane == 1) {
            clearMask = 63487;
            bit = 2048;
        } else if (lane == 2) {
            clearMask = 62463;
            bit = 1024;
        } else if (lane == 3) {
            clearMask = 61951;
            bit = 512;
        } else if (lane == 4) {
            clearMask = 61695;
            bit = 256;
        }
        int value = (laneBits & bit) >> 12 - lane;
        laneBits &= clearMask;
        if (value == 1) {
            wasSet = true;
        }
        return wasSet;
    }

    /**
     * Builds a laneBits value from the frame time. 0xFF00 sets bits 8 to 15, and the low byte
     * holds the four directions 0 to 3, each once, starting at the time's top two bits. Time low
     * byte 0x42 (even, so order 2) gives lane directions 1, 0, 3, 2, so the result is 0xFF4E.
     */
    static int generateLaneBits(int start, int lanes, int slots) {
        int time = (int) TextDecoder.startTime;
        int base = 12288 + 49152 + 3840;
        int low;
        int order;
        if ((low = time & 0xff) % 2 == 0) {
            order = 2;
        } else {
            order = 3;
        }
        int top;
        int lane = (top = low & 0xf0 & 0xc0) >> 6;
        lane += 4;
        int bits;
        if (lane % 2 == 0) {
            int withSecond = top + ((lane + 1) % 4 << 4);
            if (order == 2) {
                bits = withSecond + ((lane + 2) % 4 << 2) + (lane + 3) % 4;
            } else {
                bits = withSecond + ((lane + 3) % 4 << 2) + (lane + 2) % 4;
            }
        } else {
            int withSecond = top + ((lane - 1) % 4 << 4);
            if (order == 2) {
                bits = withSecond + ((lane - 2) % 4 << 2) + (lane - 3) % 4;
            } else {
                bits = withSecond + ((lane - 3) % 4 << 2) + (lane - 2) % 4;
            }
        }
        return base + bits;
    }

    /**
     * True when the row's cell marks have '*' at the column.
     */
    final boolean isMarkedAt(int position, byte row) {
        if (cellMarks[row][position] == '*') {
            return true;
        }
        return false;
    }

    /**
     * Zone 1 to 4 whose columns hold the position, or -1 when none does.
     */
    final int findZone(int position) {
        int zone = -1;
        for (int i = 0; i < 4; i++) {
            if (position >= zoneBytes[i << 1] && position <= zoneBytes[(i << 1) + 1]) {
                zone = i + 1;
                i = 8;
            }
        }
        return zone;
    }

    /**
     * Lowest zone whose end is at or past the position (the next zone still to come), or -1 when
     * every end lies before it.
     */
    final int findZoneEnd(int position) {
        int zone = -1;
        for (int i = 3; i >= 0; i--) {
            if (position <= zoneBytes[(i << 1) + 1]) {
                zone = i + 1;
            }
        }
        return zone;
    }

    /**
     * Stores each run of consecutive '*' in the row's cell marks as a (start, end) pair; the eight
     * bytes hold four pairs. "  ***  *" gives (2, 4) and (7, 7), and the other pairs stay 0.
     */
    final void updateHitZones(byte row) {
        int runStart = 0;
        int runEnd = 0;
        int mark = ScreenUtil.indexOfCharForward(cellMarks[row], '*', 0, markLengths[row]);
        for (int i = 0; i < 8; i++) {
            zoneBytes[i] = 0;
        }
        int slot = 0;
        if (mark != -1) {
            runStart = mark;
            runEnd = mark;
        }
        // store each run of consecutive marks as a (start, end) pair
        while (mark != -1) {
            if ((mark = ScreenUtil.indexOfCharForward(cellMarks[row], '*', mark + 1, markLengths[row] - (mark + 1))) == runEnd + 1) {
                runEnd = mark;
                continue;
            }
            zoneBytes[slot] = (byte) runStart;
            zoneBytes[slot + 1] = (byte) runEnd;
            slot += 2;
            runStart = mark;
            runEnd = mark;
        }
        int first = 0;
        int last = markLengths[row] - 1;
        for (; cellMarks[row][first] == ' ' && first < markLengths[row]; first++) {}
        for (; last > -1 && cellMarks[row][last] == ' '; last--) {}
        // An opening turn whose marked cells span fewer than two columns has no taps and counts as
        // hit.
        if (isOpeningTurn() && last - first + 1 < 2) {
            noMoreHits = true;
            hitOk = true;
            return;
        }
    }

    /**
     * Row 0 is in the zone when the marker is past zoneStart and at or before zoneEnd. Other rows
     * use zoneStart up to before zoneEnd, and rate by the marker's distance from the zone's
     * centre: within 10 percent of its width gives 4, within 30 percent gives 3, else 2. Outside
     * the zone the rating is 0. For a 60-pixel zone, 6 pixels off gives 4 and 18 gives 3.
     */
    private boolean inZone(int position, byte row) {
        boolean inside = false;
        if (row == 0) {
            if (position > zoneStart && position <= zoneEnd) {
                inside = true;
            }
        } else {
            computeBounds(row);
            if (position >= zoneStart && position < zoneEnd) {
                inside = true;
                if (Math.abs(zoneCenterX - hitX) <= rangeWidth * 10 / 100) {
                    hitRating = 4;
                } else if (Math.abs(zoneCenterX - hitX) <= rangeWidth * 30 / 100) {
                    hitRating = 3;
                } else {
                    hitRating = 2;
                }
            } else {
                hitRating = 0;
            }
        }
        return inside;
    }

    /**
     * The judged word is the text between '(' and ')'. Without both, it runs from the last blank
     * to the end, so "la la love" gives columns 5 to 9.
     */
    private void computeBounds(byte row) {
        zoneStart = ScreenUtil.indexOfCharForward(lineText[row], '(', 0, textLengths[row]);
        zoneEnd = ScreenUtil.indexOfCharForward(lineText[row], ')', 0, textLengths[row]);
        if (zoneStart == -1 || zoneEnd == -1) {
            zoneStart = ScreenUtil.indexOfChar(lineText[row], ' ', textLengths[row] - 1, 0);
            zoneEnd = textLengths[row] - 1;
        }
    }

    /**
     * Splits a row into lines of at most 144 pixels. The first pass counts the lines and the
     * second fills lineLayout with (start, length) pairs, each line after a break starting one
     * column past it. A 40-column text broken at 18 gives [2, 0, 18, 19, 21].
     */
    private void splitLines(int row) {
        int last = textLengths[row] - 1;
        int end = textLengths[row] - 1;
        System.arraycopy(lineText[row], 0, ScreenUtil.textBuffer, 0, textLengths[row]);
        int lines = 1;
        int firstBreak;
        if ((firstBreak = findLineBreak(ScreenUtil.textBuffer, 0, textLengths[row] - 1)) <= 0) {
            firstBreak = textLengths[row];
        }
        int length;
        for (int pos = firstBreak; pos < last; pos += length) {
            int next = pos + 1;
            int found = findLineBreak(ScreenUtil.textBuffer, next, end);
            pos++;
            if (0 != found) {
                length = found;
            } else {
                length = end - next + 1;
            }
            lines++;
        }
        lineLayout[row] = new int[(lines << 1) + 1];
        lineLayout[row][0] = lines;
        int lastChar = textLengths[row] - 1;
        int line = 1;
        int breakAt;
        if ((breakAt = findLineBreak(ScreenUtil.textBuffer, 0, lastChar)) <= 0) {
            breakAt = textLengths[row];
        }
        lineLayout[row][1] = 0;
        lineLayout[row][2] = breakAt;
        int segment;
        for (int pos = breakAt; pos < last; pos += segment) {
            int next = pos + 1;
            int found = findLineBreak(ScreenUtil.textBuffer, next, lastChar);
            pos++;
            if (0 != found) {
                segment = found;
            } else {
                segment = lastChar - next + 1;
            }
            line++;
            lineLayout[row][(line << 1) - 1] = pos;
            lineLayout[row][line << 1] = segment;
        }
    }

    /**
     * Returns 0 when the trimmed text from..to is at most 144 pixels wide. Otherwise it returns a
     * length from the first non-blank column to just before a blank or dash, starting from the
     * break before the last one and stepping back a blank at a time until the piece fits.
     */
    private int findLineBreak(char[] chars, int from, int to) {
        int start = from;
        int stop = to;
        int space = ScreenUtil.indexOfChar(chars, ' ', to, from);
        int dash;
        int lastBreak = (dash = ScreenUtil.indexOfChar(chars, '-', to, from)) > space ? dash : space;
        for (; start < stop && chars[start] == ' '; start++) {}
        for (; start < stop && chars[stop] == ' '; stop--) {}
        int prevSpace = ScreenUtil.indexOfChar(chars, ' ', lastBreak - 1, from);
        int prevDash;
        int cut = (prevDash = ScreenUtil.indexOfChar(chars, '-', prevSpace - 1, from)) > prevSpace ? prevDash : prevSpace;
        // lines up to 144 pixels wide fit without a break
        if (((Font) fontBattle.data).stringWidth(chars, start, stop - start + 1) <= 144) {
            return 0;
        }
        int extra = 0;
        if (((Font) fontBattle.data).stringWidth(chars, start, cut - start + 1) > 144) {
            extra = 1;
        }
        for (; ((Font) fontBattle.data).stringWidth(chars, start, cut - start + 1) > 144; cut--) {
            if ((cut = ScreenUtil.indexOfChar(chars, ' ', cut, from)) == -1) {
                cut = 0;
                break;
            }
        }
        return cut + extra - start;
    }

    /**
     * Cuts the words at each '/', so "sun/moon/star/" gives three cells. With three cells the
     * fourth level pair is cleared, and with two the last two pairs are. After shuffleCells it
     * lays the cells out: each takes half the screen, cells 1 and 3 on the right, and with three
     * cells the third is centred. Text is cut to fit and the box is made at least as wide as "mm".
     */
    private void parseCellText(int unusedFirst, int row, char[] chars, int unusedStart, int end) {
        int count = 0;
        int slash = 0;
        int wordStart = 0;
        cellText[row] = new String[4];
        do {
            if ((slash = ScreenUtil.indexOfCharForward(chars, '/', slash + 1, end - slash)) != -1) {
                cellText[row][count] = new String(chars, wordStart, slash - wordStart);
                wordStart = slash + 1;
                count++;
            }
        } while (slash != -1);
        cellBounds[row] = new int[(count << 2) + 1];
        cellBounds[row][0] = count;
        if (count == 3) {
            cellFlags[row] &= 0xfc;
        }
        if (count == 2) {
            cellFlags[row] &= 0xf0;
        }
        shuffleCells(row, count);
        int screenWidth = Screen.width;
        for (int cell = 0; cell < count; cell++) {
            cellText[row][cell].getChars(0, cellText[row][cell].length(), ScreenUtil.tempChars, 0);
            int length = (byte) cellText[row][cell].length();
            int available = screenWidth / 2;
            int left = 0;
            if (cell == 1 || cell == 3) {
                left = available - 1;
                available++;
            }
            // With three cells the third sits centred under the other two, at a quarter of the
            // width.
            if (cell == 2 && count == 3) {
                left = available / 2;
            }
            if (fontBattle == null) {
                return;
            }
            for (; ((Font) fontBattle.data).stringWidth(ScreenUtil.tempChars, 0, length) > available - 2; length--) {}
            int pad = (available - ((Font) fontBattle.data).stringWidth(ScreenUtil.tempChars, 0, length)) / 2;
            pad++;
            int boxWidth = ((Font) fontBattle.data).stringWidth(ScreenUtil.tempChars, 0, length) + 2;
            ScreenUtil.textBuffer[0] = 'm';
            ScreenUtil.textBuffer[1] = 'm';
            int minWidth = ((Font) fontBattle.data).stringWidth(ScreenUtil.textBuffer, 0, 2);
            int inset = 0;
            if (minWidth > boxWidth) {
                inset = minWidth - boxWidth >> 1;
                boxWidth = minWidth;
            }
            cellBounds[row][(cell << 2) + 1] = length;
            cellBounds[row][(cell << 2) + 2] = left + pad - ((Image) BattleHud.arrow.data).getWidth() / 4;
            cellBounds[row][(cell << 2) + 3] = left - 1 + pad - inset - ((Image) BattleHud.arrow.data).getWidth() / 4;
            cellBounds[row][(cell << 2) + 4] = boxWidth;
        }
    }

    /**
     * Shuffles a kind-1 row's cells by the system time and moves each cell's level pair with it.
     * It first sleeps 0 to 127 ms, taken from the time's low bits.
     */
    private void shuffleCells(int row, int count) {
        String[] saved = new String[4];
        if (roundKind == 2) {
            return;
        }
        long now;
        int seed = (int) (now = System.currentTimeMillis());
        int delay = seed & 0x7f;
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // shuffle the cells of the row and their flag pairs with them
        int[] order;
        (order = new int[count])[0] = (int) (now % count);
        order[1] = (int) (now / 109L % count);
        if (order[0] == order[1]) {
            order[1] = (order[1] + 1) % count;
        }
        if (count > 2) {
            while (order[2] == order[1] || order[2] == order[0]) {
                order[2]++;
            }
        }
        if (count > 3) {
            while (order[3] == order[1] || order[3] == order[0] || order[3] == order[2]) {
                order[3]++;
            }
        }
        int packed = 0;
        for (int k = 0; k < count; k++) {
            saved[k] = cellText[row][k];
        }
        for (int k = 0; k < count; k++) {
            cellText[row][order[k]] = saved[k];
            // Field k of the flags sits at bit 6 - 2k; shifting left by 2k and right by 2 ×
            // order[k] moves it to bit 6 - 2 × order[k].
            packed |= (cellFlags[row] & packMasks[k]) << (k << 1) >> (order[k] << 1) & 0xff;
        }
        cellFlags[row] = packed;
    }

    /**
     * The opening turn is turn 0 of a kind-1 round, played on arrows with a hold at the end.
     */
    final boolean isOpeningTurn() {
        if (roundKind == 1 && turn == 0) {
            return true;
        }
        return false;
    }

    /**
     * Style 2 colours the bonus bar by quarters of its value and sets the streak stars for the
     * opening turn. Other styles colour the heat from red through yellow to green. Below 50 the
     * green channel rises 5 per point (heat 20 gives red 255, green 100). Above 50 the red channel
     * falls 5 per point (heat 70 gives red 155, green 255).
     */
    final void setBarColors(byte styleId, int value, int heat) {
        this.styleId = styleId;
        if (styleId == 2) {
            int color;
            if (value <= 25) {
                color = 3436981;
            } else if (value <= 50) {
                color = 5608150;
            } else if (value <= 75) {
                color = 7779319;
            } else if (value <= 100) {
                color = 10016255;
            } else {
                color = 0;
            }
            BattleHud.palette[0] = color;
            BattleHud.palette[1] = color;
            if (hitStreak > 0 && isOpeningTurn()) {
                BattleHud.setStars(hitStreak);
                return;
            }
            BattleHud.setStars(0);
            return;
        }
        int dark;
        int light;
        // red at 0, yellow at 50, green at 100
        if (heat == 0) {
            dark = 9830400;
            light = 16711680;
        } else if (heat == 100) {
            dark = 38400;
            light = 65280;
        } else if (heat == 50) {
            dark = 9868800;
            light = 16776960;
        } else if (heat < 50) {
            dark = 9830400 + (heat * 3 << 8);
            light = 16711680 + (heat * 5 << 8);
        } else if (heat > 50) {
            int above = heat - 50;
            dark = 38400 + (150 - above * 3 << 16);
            light = 65280 + (255 - above * 5 << 16);
        } else {
            dark = 0;
            light = 0;
        }
        BattleHud.palette[0] = dark;
        BattleHud.palette[1] = light;
    }

    /**
     * Builds the heat meter once and keeps it in BattleHud.meterBase. It is half the screen width
     * rounded down to a multiple of 25 and 8 pixels tall, with two gradients (176 gives 75, halves
     * of 37). A held meter is kept as it is.
     */
    private static void createGradientBar() {
        if (BattleHud.meterBase != null) {
            return;
        }
        int halfWidth = Screen.width / 2;
        int barWidth;
        Image image;
        Graphics graphics = (image = Image.createImage(barWidth = halfWidth / 25 * 25, 8)).getGraphics();
        graphics.drawImage(TextRenderer.createGradientImage(barWidth / 2, 16711680, 16776960, false), 0, 0, 20);
        graphics.drawImage(TextRenderer.createGradientImage(barWidth / 2, 16776960, 65280, false), barWidth / 2, 0, 20);
        BattleHud.meterBase = ImageCache.addObject(image);
    }

    /**
     * Scores the turn that just ended. The opening turn commits or rolls back its bonus, capped at
     * 100. A choosing turn costs 8 heat and gains it back with a correct release, then updates the
     * tallies and scoreBase. A kind-2 turn keeps its heat only when isPerfect.
     */
    private void updateScore() {
        switch (roundKind) {
            case 1: {
                if (turn == 0) {
                    if (!hitOk) {
                        bonusStep = bonusSaved;
                    } else {
                        bonusSaved = bonusStep;
                    }
                    if (bonusStep > 100) {
                        bonusStep = 100;
                        return;
                    }
                    break;
                }
                levelHeat -= 8;
                if (levelHeat < 0) {
                    levelHeat = 0;
                }
                meterLevel = 0;
                // A correct release adds bonus + rating + lifeBonus + extra. Bonus 8, rating 4,
                // lifeLevel 90 and bonusSaved 30 give 8 + 4 + 4 + 25 / 6 = 20, a net +12 after the
                // cost of 8.
                if (this.bonus != 0 && this.hitRating != 0 && hitOk) {
                    byte bonusValue = this.bonus;
                    byte ratingValue = this.hitRating;
                    int lifeBonus;
                    if ((lifeBonus = 4 * lifeLevel / 100 + 1) > 4) {
                        lifeBonus = 4;
                    }
                    int stepBonus;
                    if (lifeLevel > 50) {
                        stepBonus = 25;
                    } else if ((stepBonus = lifeLevel / 2 + 1) > 25) {
                        stepBonus = 25;
                    }
                    if (bonusSaved < stepBonus) {
                        stepBonus = bonusSaved;
                    }
                    int extra;
                    if ((extra = stepBonus / 6) < 0) {
                        extra = 0;
                    }
                    levelHeat += bonusValue + ratingValue + lifeBonus + extra;
                    if (levelHeat > 100) {
                        levelHeat = 100;
                    }
                } else if (!hitOk && bonusStep < 0) {
                    bonusStep = 0;
                }
                bonusSaved = bonusStep;
                byte ratingNow = this.hitRating;
                byte earned = this.bonus;
                // In modes other than 1, 2 and 3, a second-best bonus of 6 counts as no bonus and
                // costs 2.
                if (earned != 0 && (earned != 6 || mode == 3 || mode == 2 || mode == 1)) {
                    comboCount++;
                    if (earned == 8) {
                        greatBonuses++;
                    } else if (earned == 6) {
                        goodBonuses++;
                        scoreBase--;
                    }
                } else {
                    scoreBase -= 2;
                    noBonuses++;
                    comboCount = 0;
                }
                if (ratingNow == 4) {
                    perfects++;
                    return;
                }
                if (ratingNow == 3) {
                    goodHits++;
                    scoreBase--;
                    return;
                }
                // Ratings below 3 cost 2 points; rating 0 also counts as a miss.
                scoreBase -= 2;
                if (ratingNow == 2) {
                    fairHits++;
                    return;
                }
                if (ratingNow == 0) {
                    misses++;
                }
                break;
            }
            case 2:
                levelHeat -= 8;
                if (isPerfect()) {
                    levelHeat += 8;
                } else {
                    scoreBase--;
                    breaks++;
                }
                if (levelHeat < 0) {
                    levelHeat = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rank 5 is a fail, below the pass level. Rank 1 needs over 90 percent of the full score with
     * no misses, no bonus-less turns and no breaks; over 80 percent gives 2, over 70 percent gives
     * 3, else 4. With a full score of 36: 33 gives 1 (if clean), 30 gives 2, 26 gives 3 and 25
     * gives 4.
     */
    public final byte getRank() {
        int rank;
        if (levelHeat < heatLimit) {
            rank = 5;
        } else if (scoreBase * 10 > maxScore * 9 && misses == 0 && noBonuses == 0 && breaks == 0) {
            rank = 1;
        } else if (scoreBase * 10 > maxScore << 3) {
            rank = 2;
        } else if (scoreBase * 10 > maxScore * 7) {
            rank = 3;
        } else {
            rank = 4;
        }
        return (byte) rank;
    }

    /**
     * A streak of at least 2 taps and at least skillLevel - 1, so skill 4 needs 3.
     */
    final boolean isPerfect() {
        boolean perfect = false;
        if (hitStreak >= skillLevel - 1 && hitStreak >= 2) {
            perfect = true;
        }
        return perfect;
    }

    /**
     * Draws mode 7's five characters in a frame at the bottom of the back buffer, one per step
     * from right to left (sprite 2, then the fourth, third, second and primary characters) at
     * 11/12, 9/12, 7/12, 5/12 and 3/12 of the width less 15. Progress is updated between steps,
     * and the method returns whenever ScreenUtil.isRunning() is true.
     */
    final void drawLineup(byte pose) {
        int offsetX = 0;
        int frameHeight = 0;
        int spriteY = 0;
        int progress = ScreenUtil.getProgress();
        Graphics graphics = null;
        int step = 0;
        while (step != -1) {
            switch (step) {
                case 0: {
                    visible = false;
                    graphics = TextRenderer.swapGraphics(ScreenUtil.getBufferGraphics());
                    frameHeight = (Screen.height << 1) / 5;
                    int frameY;
                    if (state == 9) {
                        frameY = Screen.height - frameHeight - 8 - 1;
                    } else {
                        frameY = Screen.height - frameHeight - 16 - 1;
                    }
                    BattleHud.drawFrame(ScreenUtil.getBufferGraphics(), 1, frameY, Screen.width - 2, frameHeight, 16711680);
                    offsetX = -15;
                    AnimatedSprite sprite = (AnimatedSprite) ResourcePool.instance.getObject(getSpriteId((byte) 2), (byte) 0, pose);
                    int x = Screen.width * 11 / 12 - 15;
                    spriteY = frameY;
                    // A character shorter than the frame is moved down by the difference; the
                    // offset carries on to the characters drawn after it.
                    if (sprite.getFlippedTop() < frameHeight) {
                        spriteY += frameHeight - sprite.getFlippedTop();
                    }
                    ScreenUtil.getBufferGraphics().setClip(1, 0, Screen.width - 2, frameY + frameHeight);
                    sprite.paint(x, spriteY, false, false);
                    TextRenderer.swapGraphics(graphics);
                    ScreenUtil.updateProgress(progress);
                    break;
                }
                case 1: {
                    TextRenderer.swapGraphics(ScreenUtil.getBufferGraphics());
                    AnimatedSprite sprite = (AnimatedSprite) ResourcePool.instance.getObject(getSpriteId(fourthSprite), (byte) 0, pose);
                    int x = Screen.width * 9 / 12 + offsetX;
                    if (sprite.getFlippedTop() < frameHeight) {
                        spriteY += frameHeight - sprite.getFlippedTop();
                    }
                    sprite.paint(x, spriteY, false, false);
                    TextRenderer.swapGraphics(graphics);
                    ScreenUtil.updateProgress(progress);
                    break;
                }
                case 2: {
                    TextRenderer.swapGraphics(ScreenUtil.getBufferGraphics());
                    AnimatedSprite sprite = (AnimatedSprite) ResourcePool.instance.getObject(getSpriteId(thirdSprite), (byte) 0, pose);
                    int x = Screen.width * 7 / 12 + offsetX;
                    if (sprite.getFlippedTop() < frameHeight) {
                        spriteY += frameHeight - sprite.getFlippedTop();
                    }
                    sprite.paint(x, spriteY, false, false);
                    TextRenderer.swapGraphics(graphics);
                    ScreenUtil.updateProgress(progress);
                    break;
                }
                case 3: {
                    TextRenderer.swapGraphics(ScreenUtil.getBufferGraphics());
                    AnimatedSprite sprite = (AnimatedSprite) ResourcePool.instance.getObject(getSpriteId(secondarySprite), (byte) 0, pose);
                    int x = Screen.width * 5 / 12 + offsetX;
                    if (sprite.getFlippedTop() < frameHeight) {
                        spriteY += frameHeight - sprite.getFlippedTop();
                    }
                    sprite.paint(x, spriteY, false, false);
                    TextRenderer.swapGraphics(graphics);
                    ScreenUtil.updateProgress(progress);
                    break;
                }
                case 4: {
                    TextRenderer.swapGraphics(ScreenUtil.getBufferGraphics());
                    AnimatedSprite sprite = (AnimatedSprite) ResourcePool.instance.getObject(getSpriteId(primarySprite), (byte) 0, pose);
                    int x = Screen.width * 3 / 12 + offsetX;
                    if (sprite.getFlippedTop() < frameHeight) {
                        spriteY += frameHeight - sprite.getFlippedTop();
                    }
                    sprite.paint(x, spriteY, false, false);
                    ScreenUtil.getBufferGraphics().setClip(0, 0, Screen.width, Screen.height);
                    break;
                }
                default:
                    step = -2;
                    break;
            }
            step++;
            if (ScreenUtil.isRunning()) {
                return;
            }
        }
    }

    /**
     * Draws mode 7's frame with note images placed around its top edge, updates progress to 25,
     * then draws sprite 2 in pose 1 at the frame's centre, moved down like drawLineup's.
     */
    private void drawResults() {
        int x = 0;
        int y = 0;
        int frameWidth = Screen.width - 2;
        visible = false;
        Graphics graphics = TextRenderer.swapGraphics(ScreenUtil.getBufferGraphics());
        int frameHeight = (Screen.height << 1) / 5;
        int frameY;
        if (state == 9) {
            frameY = Screen.height - frameHeight - 8 - 1;
        } else {
            frameY = frameHeight;
        }
        BattleHud.drawFrame(ScreenUtil.getBufferGraphics(), 0, frameY, frameWidth, frameHeight, 16711680);
        CacheEntry note = (CacheEntry) ResourcePool.instance.getObject(13313, (byte) 1, 0);
        // Drawing is clipped to the frame's bottom, so the notes and the sprite do not spill below
        // it.
        ScreenUtil.getBufferGraphics().setClip(0, 0, Screen.width, frameY + frameHeight);
        int quarterWidth = frameWidth >> 2;
        int width = ((Image) note.data).getWidth();
        int transform = 0;
        for (int k = 0; k < 5; k++) {
            switch (k) {
                case 0:
                    transform = 2;
                    x = quarterWidth + (quarterWidth >> 4) - (width >> 1);
                    y = frameY - 6;
                    break;
                case 1:
                    transform = 0;
                    x = quarterWidth - quarterWidth * 3 / 5 - (width >> 1);
                    y = frameY + 3;
                    break;
                case 2:
                    transform = 2;
                    x = 0 + quarterWidth * 3 - (quarterWidth << 1) / 7 - (width >> 1);
                    y = frameY + 7;
                    break;
                case 3:
                    transform = 2;
                    x = 0 + quarterWidth * 3 + (quarterWidth << 1) / 3 - (width >> 1);
                    y = frameY - 13;
                    break;
                default:
                    break;
            }
            TextRenderer.drawHolderRegion(note, 0, 0, width, ((Image) note.data).getHeight(), transform, x, y);
        }
        TextRenderer.swapGraphics(graphics);
        if (!ScreenUtil.updateProgress(25)) {
            return;
        }
        TextRenderer.swapGraphics(ScreenUtil.getBufferGraphics());
        int centerX = 0 + (frameWidth >> 1);
        int spriteY = frameY;
        AnimatedSprite sprite;
        if ((sprite = (AnimatedSprite) ResourcePool.instance.getObject(getSpriteId((byte) 2), (byte) 0, 1)).getFlippedTop() < frameHeight) {
            spriteY += frameHeight - sprite.getFlippedTop();
        }
        sprite.paint(centerX, spriteY, false, false);
        ScreenUtil.getBufferGraphics().setClip(0, 0, Screen.width, Screen.height);
    }
}
