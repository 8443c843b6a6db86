/*
 * Runs the game's screens as a command state machine. runCommand(code) enters a screen: it loads
 * images and fonts, builds TextPager lists and sets the three soft-key slot modes. update() then
 * reads the keys for whichever command ran last and moves to the next command, and paint() draws
 * that same command, so lastCommand links the three. pushState/popState keep return commands
 * together with the slot modes, which lets back and pause return to the screen they came from.
 * Menus come from SpecEntry records in binaryPack, filtered by bits in saveFlags. Progress (the
 * highest scene reached and one rating per battle) is stored in the "brsave" record store.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameEngine {

	// ====================================================================
	// Static Fields
	// ====================================================================

	public static GameEngine instance = null;

	// Static shared buffers
	private static StringBuffer textBuffer;

	// ====================================================================
	// I/O & Resources
	// ====================================================================

	private static CacheEntry textPack;
	/**
	 * Pack holding the menu records; loadHeader reads its table and header size, and every
	 * SpecEntry.readEntry call reads from it.
	 */
	private static CacheEntry binaryPack;
	/**
	 * Font shared by almost every pager and by the soft-key bar. It is released at scene
	 * transitions, so each code path that needs it reloads it first when it is null.
	 */
	private static CacheEntry cutSceneFont;

	/**
	 * Twelve shorts read from the head of binaryPack; every readEntry call receives them together
	 * with headerSize.
	 */
	private short[] shortTable;
	/**
	 * Int read after shortTable. buildMenu subtracts it from a command code to get a record
	 * offset, so buildMenu(574) reads the record at 574 - headerSize.
	 */
	private int headerSize;

	// ====================================================================
	// Scene Data
	// ====================================================================

	private SpecEntry[] menuItems;
	/**
	 * Kind-6 entries of the current menu; a key whose code equals an entry's intValue fires that
	 * entry.
	 */
	private SpecEntry[] extraItems;
	/**
	 * Record of the menu built last; its three soft-key modes are reapplied by buildMenu and by
	 * the ending screen.
	 */
	private SpecEntry currentGroup;
	/**
	 * Flag bits created in loadHeader. Battle numbers double as bit indices, and bits 29 to 38
	 * mark progress, replay and ending state; kind-10 and kind-11 entries test these bits.
	 */
	private byte[] saveFlags;

	// ====================================================================
	// UI State
	// ====================================================================

	private TextPager mainList = null;
	/**
	 * While non-null, this popup takes the navigation keys instead of mainList and is drawn on top
	 * of it.
	 */
	private TextPager popupList = null;
	/**
	 * Full-screen pager shared by the ending message, credits, scene selector, splash text and the
	 * "not yet" message of command 0.
	 */
	private TextPager cutSceneText = null;
	/**
	 * Loading text drawn with the progress bar by paint while progress is active.
	 */
	private TextPager sceneText = null;
	/**
	 * Two labels loaded in init phase 2 and used as the items of every popup.
	 */
	private char[][] menuLabels;
	/**
	 * Kind-4 entry whose confirmation popup is open. Choosing popup row 0 runs it, and its
	 * intValue restores the popup selection after a resume.
	 */
	private SpecEntry selectedItem = null;
	/**
	 * Code of the latest runCommand call; update and paint both switch on it. Nested calls leave
	 * the innermost code here.
	 */
	private int lastCommand = -1;

	// ====================================================================
	// Scene Progress
	// ====================================================================

	private int sceneIndex;
	/**
	 * Number of scenes reported by Navigator; it also sizes sceneMap.
	 */
	private int sceneCount;
	/**
	 * Scene restored by command 4 after the ending replay that command 0 starts.
	 */
	private int savedSceneIndex;
	private CutScene cutScene;
	/**
	 * Created once, when a battle scene or the tutorial first loads, and reused afterwards.
	 */
	private BattleCanvas battle;

	// ====================================================================
	// Cheat Input
	// ====================================================================

	// Key sequence that opens the scene selector from the main menu
	private static int[] keySequence = { 256, 128, 256, 256, 512 };
	/**
	 * Number of keys of keySequence matched so far.
	 */
	private static int stepIndex = 0;
	/**
	 * Number typed in the scene selector; each digit shifts it one decimal place.
	 */
	private static int sceneInput = 0;

	// ====================================================================
	// Configuration
	// ====================================================================

	public boolean soundOn = false;
	/**
	 * Turned off when the record store still cannot be read after a fresh write; saveProgress then
	 * writes nothing.
	 */
	private boolean saveEnabled = true;
	/**
	 * Highest scene reached and the first byte of the save. It stays -1 until loadSave or a new
	 * game sets it.
	 */
	private byte maxScene = -1;
	/**
	 * Record backing the save; saveProgress creates it when loadSave found none.
	 */
	private DataReader saveStore;
	/**
	 * One rating per battle number minus one for the first 26 entries, where 1 is the top rating
	 * checked by allRated. Entry 26 is a separate marker, set to -1 once the ending for all top
	 * ratings has been shown.
	 */
	private byte[] sceneRatings = new byte[27];
	/**
	 * 1-based row picked in the replay menu; command 49 walks the scenes to that battle.
	 */
	private byte nextScene = 0;
	/**
	 * True when the first 26 ratings all equal 1. Command 4 also uses it to undo the ending replay
	 * of command 0.
	 */
	private boolean allRated = false;
	/**
	 * Size of the closing stretch of scenes. When step 4 of command -13 finds sceneIndex >
	 * sceneCount - sceneBackSteps, it shows the ending instead of loading the scene.
	 */
	public byte sceneBackSteps = 3;

	// ====================================================================
	// Rendering State
	// ====================================================================

	private byte initStep = 0;
	/**
	 * Colour used by command -3 to clear the screen behind the current splash image.
	 */
	private int fillColor = 0;
	/**
	 * Start time of the menu slide-in and of the splash timeout.
	 */
	private long lastFrameTime = 0L;
	/**
	 * Value from 0 to 15 passed to drawTiledBackground while the splash counts down or up.
	 */
	private static int countdown = -1;
	/**
	 * Set when the upward count passes 15; the next update then runs the next splash step.
	 */
	private boolean countdownDone = false;
	/**
	 * Time at which the current count started; both counts work out 15 steps per second from it.
	 */
	private long countdownStart = 0L;
	/**
	 * True while the count goes down from 15 after a splash image.
	 */
	private boolean countingDown = false;
	/**
	 * True while the count goes up after the 3-second splash timeout.
	 */
	private boolean waiting = false;
	/**
	 * Next resource loading phase run by update during command -3; -1 once every phase has
	 * finished.
	 */
	private byte initPhase = 0;
	/**
	 * Set once the ending message has been shown. After that the credits change their soft keys
	 * and exit rules, and a loaded cut scene reports progress 100 at once.
	 */
	private boolean cutSceneShown = false;
	/**
	 * Set when a scene is abandoned, so that the next -13 load does not divert to the ending.
	 */
	private boolean skipTransition = false;

	// ====================================================================
	// Image Resources
	// ====================================================================

	private CacheEntry bgImage;
	/**
	 * Arrow sprite sheet: the frames are half its width and a third of its height, drawn with
	 * transforms 5 and 6.
	 */
	private CacheEntry arrowImage;
	/**
	 * Image drawn beside the selected row of a sliding menu; drawSplash reloads it.
	 */
	private CacheEntry borderImage;
	/**
	 * Rating sheet of the replay menu, five columns by two rows.
	 */
	private CacheEntry overlayImage;

	// ====================================================================
	// Scene State
	// ====================================================================

	private byte[] sceneMap;
	/**
	 * Set by a new game so that the end of the tutorial battle starts the story through command
	 * 50.
	 */
	private boolean storyAfterTutorial = false;
	/**
	 * True while a battle is replayed from the replay menu (command 48); finished battles then
	 * return to the result menu or the ending.
	 */
	public boolean replaying = false;
	/**
	 * True while the ending is replayed through command 0.
	 */
	public boolean returning = false;
	/**
	 * Step of the incremental loaders in commands -13 and 13; -1 ends their loop.
	 */
	private short switchState = 0;
	/**
	 * When false, the tutorial battle ignores key -7; command 4 and the pause menu clear it.
	 */
	public static boolean inputDirty = false;
	/**
	 * When true, a newly built menu starts off-screen at the right and slides in; when false it is
	 * placed centred at once.
	 */
	private static boolean resetPosition = true;
	/**
	 * Set by the sound toggle so that rebuilding the main menu keeps the list where it is.
	 */
	private boolean keepPosition = false;
	/**
	 * startupPainted and startupUpdated must both be true before command -2 creates the buffer,
	 * which ensures at least one paint and one update ran first.
	 */
	private boolean startupPainted = false;
	private boolean startupUpdated = false;

	// ====================================================================
	// Scroll & Input
	// ====================================================================

	private static int scrollOffset = 0;
	/**
	 * True while a confirmation popup is open; it stops the highlight animation and the border
	 * image.
	 */
	private static boolean scrolling = false;

	// ====================================================================
	// State Stack
	// ====================================================================

	private int[] stateStack = new int[8];
	/**
	 * stateStack[0] holds the depth and entries 1 to 7 hold the pushed commands. savedStack[d]
	 * holds the three soft-key slot modes that were set when depth d was pushed.
	 */
	private byte[][] savedStack = new byte[7][3];

	// ====================================================================
	// Utility Fields
	// ====================================================================

	public static boolean inSubMenu = false;

	// ====================================================================
	// Initialization
	// ====================================================================

	public GameEngine() {
		instance = this;
	}

	// ====================================================================
	// Command Execution
	// ====================================================================

	public final void runCommand(int commandCode) {
		// Set before the switch, so a command that calls another ends with the inner code here;
		// command -4, for example, ends as -15.
		lastCommand = commandCode;
		// Any new command asks for a fresh full paint.
		ScreenUtil.paintState = ScreenUtil.paintStart;

		switch (commandCode) {

		// Entered from suspend; update then sends it straight to the pause menu (574).
		case -17:
			ScreenUtil.hideBar();
			return;

		// Sound question popup with menuLabels as items, selected on item 1. Update turns row 0
		// into sound on.
		case -15:
			if (bgImage == null) {
				bgImage = (CacheEntry) ResourcePool.instance.getObject(1880704000, (byte) 1, 0);
			}

			if (arrowImage == null) {
				arrowImage = ImageCache.loadCached(1880633349, 1);
			}

			ScreenUtil.setSlotMode((byte) 5, (byte) 1);
			popupList = createPopup(loadString(1003), menuLabels, 1);
			return;

		// Ending message: the result text depends on whether every battle has the top rating.
		case -14: {
			resetPosition = true;
			if (bgImage != null) {
				ResourcePool.instance.releaseHandle(bgImage.index);
			}
			bgImage = null;
			bgImage = (CacheEntry) ResourcePool.instance.getObject(1880704000, (byte) 1, 0);

			allRated = true;
			// The loop stops at the first rating that is not 1; the short-circuit in its condition
			// does this.
			for (int i = 0; i < 26 && allRated; i++) {
				if (sceneRatings[i] != 1) {
					allRated = false;
				}
			}

			// During a replay with bit 31 set, the ending does not count as all-top.
			if (replaying && TextDecoder.getBit(saveFlags, 31)) {
				allRated = false;
			}

			char[] result;
			// First all-top ending: entry 26 is marked, bit 35 is set and both are saved at once,
			// so this branch is not taken on later replays.
			if (allRated) {
				result = loadString(968);
				sceneRatings[26] = -1;
				TextDecoder.setBit(saveFlags, 35, true);
				saveProgress();
			} else {
				result = loadString(939);
			}

			// Message layout: string 960, a blank line, then the chosen result string.
			char[] message = new StringBuffer().append(String.valueOf(loadString(960))).append("\n\n")
					.append(String.valueOf(result)).toString().toCharArray();
			char[][] messageLines = { message };

			if (cutSceneFont == null) {
				cutSceneFont = (CacheEntry) ResourcePool.instance.getHandle("fontCutScene.fpak", 0xFFFFFF, false);
			}

			cutSceneText = new TextPager((Font) cutSceneFont.data, null, null, null, messageLines, 5, 35,
					Screen.width - 10, Screen.height - 10, true, (byte) 2, 1, true);
			cutSceneShown = true;
			TextDecoder.setBit(saveFlags, 37, true);

			// Bit 31 is kept during a replay and cleared otherwise.
			if (!replaying) {
				TextDecoder.setBit(saveFlags, 31, false);
			}

			// Soft keys follow the menu built last, not this screen.
			ScreenUtil.setSlotMode(currentGroup.leftSoftKey, (byte) 0);
			ScreenUtil.setSlotMode(currentGroup.centerSoftKey, (byte) 1);
			ScreenUtil.setSlotMode(currentGroup.rightSoftKey, (byte) 2);
			return;
		}

		case -13: {
			// Resource id of the cut scene to play
			int cutSceneId = 0;
			// The loop restarts at step 0 on each call; it returns early whenever ScreenUtil
			// reports it is running.
			switchState = 0;
			resetPosition = true;

			while (switchState != -1) {
				switch (switchState) {
				case 0: {
					// -13 always moves on to the next scene, so callers set sceneIndex one below
					// the scene they want.
					sceneIndex += 1;
					ScreenUtil.loaded = true;
					TextDecoder.updateElapsed();

					char[][] loadingLines = { loadString(1051) };

					TextDecoder.updateElapsed();
					if (cutSceneFont == null) {
						cutSceneFont = (CacheEntry) ResourcePool.instance.getHandle("fontCutScene.fpak", 0xFFFFFF, false);
					}

					TextDecoder.updateElapsed();
					// Vertically centres one line of the loading text.
					int textY = (Screen.height - ((Font) cutSceneFont.data).getHeight()) / 2;

					sceneText = new TextPager((Font) cutSceneFont.data, null, null, null, loadingLines,
							Screen.width / 6 - 5, textY - 5, (Screen.width << 1) / 3 + 10, 0, true, (byte) 2, 1, true);
					ScreenUtil.layoutBar(20);
					ScreenUtil.updateProgress(0);

					if (cutSceneFont != null) {
						ResourcePool.instance.releaseHandle(cutSceneFont.index);
					}
					// Step 0 advances switchState itself and the loop adds one more, so the next
					// step is 2; there is no step 1.
					switchState = (short) (switchState + 1);

					if (arrowImage != null) {
						arrowImage = ImageCache.release(arrowImage.index);
					}
					break;
				}

				// Frees the previous scene's fonts and the battle or cut scene before the new one
				// loads.
				case 2:
					if (cutSceneFont != null) {
						ResourcePool.instance.releaseHandle(cutSceneFont.index);
						cutSceneFont = null;
					}
					if (mainList != null) {
						mainList.font = null;
						mainList.smallFont = null;
						mainList.boldFont = null;
					}
					cutSceneText = null;
					cancelTasks();
					ScreenUtil.updateProgress(8);
					break;

				case 3:
					releaseImages();
					ScreenUtil.updateProgress(16);
					break;

				case 4:
					// Example: with sceneCount 62 and sceneBackSteps 3, reaching scene 60 (60 >
					// 59) steps back to 59 and shows the ending, unless skipTransition was set by
					// an abandoned scene.
					if (sceneIndex > sceneCount - sceneBackSteps && !skipTransition) {
						sceneIndex -= 1;
						runCommand(-14);
					}
					skipTransition = false;
					ScreenUtil.updateProgress(25);
					break;

				case 5:
					TextDecoder.updateElapsed();
					// Selecting the scene makes isBattle and isCutScene report on it for the next
					// steps.
					Navigator.instance.select(sceneIndex);
					ScreenUtil.updateProgress(33);
					break;

				case 6:
					if (Navigator.instance.isBattle()) {
						ScreenUtil.enabled = true;
						TextDecoder.updateElapsed();
						// The canvas is built once; if ScreenUtil reports done at this point,
						// loading stops before it is created.
						if (battle == null) {
							BattleCanvas.state = -1;
							if (ScreenUtil.isDone()) {
								return;
							}

							battle = new BattleCanvas();
							BattleHud.setBattle(battle);
						}
						TextDecoder.updateElapsed();
						ScreenUtil.updateProgress(41);
					}
					break;

				case 7:
					if (Navigator.instance.isBattle()) {
						TextDecoder.updateElapsed();
						battle.loadLevel(sceneIndex);
						TextDecoder.updateElapsed();
						break;
					}
					// Cut scene: the scene number is mapped to its resource id, and scenes with no
					// case keep their own number as the id.
					if (Navigator.instance.isCutScene()) {
						String prefix = "cutscene";
						if (sceneIndex / 10 < 1) {
							new StringBuffer().append(prefix).append("0").append(sceneIndex).toString();
						} else {
							new StringBuffer().append(prefix).append(sceneIndex).toString();
						}
						TextDecoder.updateElapsed();

						// Map the scene number to its cut scene resource
						switch (cutSceneId = sceneIndex) {
						case 1:
							cutSceneId = 30776;
							break;
						case 3:
							cutSceneId = 30777;
							break;
						case 4:
							cutSceneId = 30778;
							break;
						case 6:
							cutSceneId = 30779;
							break;
						case 8:
							cutSceneId = 30780;
							break;
						case 10:
							cutSceneId = 30781;
							break;
						case 12:
							cutSceneId = 30782;
							break;
						case 13:
							cutSceneId = 30783;
							break;
						case 15:
							cutSceneId = 30784;
							break;
						case 17:
							cutSceneId = 30785;
							break;
						case 18:
							cutSceneId = 30786;
							break;
						case 20:
							cutSceneId = 30787;
							break;
						case 22:
							cutSceneId = 30788;
							break;
						case 24:
							cutSceneId = 30789;
							break;
						case 25:
							cutSceneId = 30790;
							break;
						case 27:
							cutSceneId = 30791;
							break;
						case 29:
							cutSceneId = 30792;
							break;
						case 31:
							cutSceneId = 30793;
							break;
						case 33:
							cutSceneId = 30794;
							break;
						case 34:
							cutSceneId = 30795;
							break;
						case 36:
							cutSceneId = 30796;
							break;
						case 38:
							cutSceneId = 30797;
							break;
						case 40:
							cutSceneId = 30798;
							break;
						case 42:
							cutSceneId = 30799;
							break;
						case 44:
							cutSceneId = 30800;
							break;
						case 45:
							cutSceneId = 30801;
							break;
						case 47:
							cutSceneId = 30802;
							break;
						case 49:
							cutSceneId = 30803;
							break;
						case 51:
							cutSceneId = 30804;
							break;
						case 53:
							cutSceneId = 30805;
							break;
						case 55:
							cutSceneId = 30806;
							break;
						case 57:
							cutSceneId = 30807;
							break;
						case 59:
							cutSceneId = 30808;
							break;
						case 60:
							cutSceneId = 30809;
							break;
						default:
							break;
						}
						ScreenUtil.updateProgress(41);
					}
					break;

				// Creates the cut scene from the id found in step 7; its right soft key is set
				// only before the ending or during a replay.
				case 8:
					if (Navigator.instance.isCutScene()) {
						TextDecoder.updateElapsed();
						cutScene = new CutScene(cutSceneId);
						TextDecoder.updateElapsed();
						ScreenUtil.setSlotMode((byte) 4, (byte) 1);
						if (!cutSceneShown || replaying) {
							ScreenUtil.setSlotMode((byte) 6, (byte) 2);
						}
						ScreenUtil.paintState = ScreenUtil.painting;
						ScreenUtil.updateProgress(50);
						// After the ending has been seen, the bar jumps straight to full.
						if (cutSceneShown) {
							ScreenUtil.updateProgress(100);
						}
					}
					break;

				// switchState becomes -2 here and the +1 below makes it -1, which ends the loop.
				default:
					switchState = -2;
					break;
				}

				switchState = (short) (switchState + 1);
				TextDecoder.updateElapsed();

				// Splits loading across calls so the progress bar can be painted between steps.
				if (ScreenUtil.isRunning()) {
					return;
				}
			}
			break;
		}

		case -12: {
			// Scene selector opened by the key sequence. The pager has five lines, starting with
			// "NONE", and update fills them as digits are typed.
			Screen.pressedKey = -1;

			String text = "NONE";
			bgImage = null;

			if (Navigator.instance.isBattle() && battle != null) {
				battle.releaseFonts();
			}

			if (cutSceneFont == null) {
				cutSceneFont = (CacheEntry) ResourcePool.instance.getHandle("fontCutScene.fpak", -3, false);
			}

			ScreenUtil.setSlotMode((byte) 3, (byte) 0);
			ScreenUtil.setSlotMode((byte) 0, (byte) 1);
			ScreenUtil.setSlotMode((byte) 0, (byte) 2);

			char[][] inputLines = new char[5][];
			inputLines[0] = text.toCharArray();

			for (int i = 1; i < 5; i++) {
				inputLines[i] = "".toCharArray();
			}

			cutSceneText = new TextPager((Font) cutSceneFont.data, null, null, null, inputLines, 5, 35, Screen.width - 10,
					Screen.height - 10, true, (byte) 2, 1, true);
			return;
		}

		// Result menu after a battle or replay; it uses menu record 549.
		case -5:
			drawSplash();
			resetPosition = true;
			buildMenu(549);
			lastFrameTime = System.currentTimeMillis();
			return;

		case -4:
			// If reading fails, a fresh save is written and read again. If that also fails, saving
			// is switched off and the store deleted.
			if (!loadSave()) {
				saveProgress();
				if (!loadSave()) {
					saveEnabled = false;
					try {
						RecordStore.deleteRecordStore("brsave");
					} catch (Exception e) {
					}
				}
			}

			// With saving available the sound popup comes next. Otherwise a popup with string 1027
			// is shown: row 0 goes on to the sound popup and row 1 exits.
			if (saveEnabled) {
				runCommand(-15);
				return;
			}

			if (bgImage == null) {
				bgImage = (CacheEntry) ResourcePool.instance.getObject(1880704000, (byte) 1, 0);
			}

			if (arrowImage == null) {
				arrowImage = ImageCache.loadCached(1880633349, 1);
			}

			ScreenUtil.setSlotMode((byte) 5, (byte) 1);
			popupList = createPopup(loadString(1027), menuLabels, 1);
			return;

		// Splash sequence. Each call runs the step in initStep, sets showProgress to leave the
		// loop and moves initStep on by one.
		case -3: {
			boolean showProgress = false;

			while (!showProgress) {
				switch (initStep) {
				case 0:
					bgImage = (CacheEntry) ResourcePool.instance.getObject(23552, (byte) 1, 0);
					showProgress = true;
					fillColor = 0xFFFFFF;
					break;
				case 1:
					bgImage = (CacheEntry) ResourcePool.instance.getObject(23553, (byte) 1, 0);
					showProgress = true;
					fillColor = 0;
					break;
				case 2: {
					char[][] splashLines = { loadString(980) };

					int y = (Screen.height - ((Font) cutSceneFont.data).getHeight()) / 2;
					cutSceneText = new TextPager((Font) cutSceneFont.data, null, null, null, splashLines, Screen.width / 6 - 5,
							y - 5, (Screen.width << 1) / 3 + 10, (Screen.height << 1) / 3 + 10, true, (byte) 2, 1, true);
					bgImage = null;
					fillColor = 0;
					showProgress = true;
					break;
				}
				// Until the init phases finish, the wait message is shown and initStep is stepped
				// back, so the next call shows it again.
				case 9:
					if (initPhase != -1) {
						char[][] msgLines = { "Initializing game, please wait...".toCharArray() };

						cutSceneText = new TextPager((Font) cutSceneFont.data, null, null, null, msgLines,
								Screen.width / 6 - 5, (Screen.height >> 1) + 5, (Screen.width << 1) / 3 + 10, 0, true,
								(byte) 2, 1, true);
						bgImage = null;
						fillColor = 0;
						showProgress = true;
						initStep = (byte) (initStep - 1);
						break;
					}
					// Initialization finished: continue to the menu
				case 10:
					// Falls through from 9 once initPhase is -1 and goes on to load the save.
					if (cutSceneText != null) {
						cutSceneText = null;
					}
					showProgress = true;
					bgImage = null;
					runCommand(-4);
					break;
				default:
					break;
				}

				initStep = (byte) (initStep + 1);
			}

			// Steps below 10 draw the splash into the buffer; step 10 has already moved on to
			// command -4.
			if (initStep < 10) {
				// swapGraphics points TextRenderer at the buffer, and the old graphics it returns
				// are restored below.
				Graphics contentGraphics = TextRenderer.swapGraphics(ScreenUtil.getBufferGraphics());
				Graphics g = ScreenUtil.getBufferGraphics();
				g.setColor(fillColor);
				g.fillRect(0, 0, Screen.width, Screen.height);

				if (bgImage != null) {
					TextRenderer.drawHolder(bgImage, Screen.width - ((Image) bgImage.data).getWidth() >> 1,
							Screen.height - ((Image) bgImage.data).getHeight() >> 1);
				} else if (cutSceneText != null) {
					g.setColor(5384459);
					g.fillRect(cutSceneText.originX, cutSceneText.originY, cutSceneText.maxWidth, cutSceneText.height);
					g.setColor(11950876);
					g.drawRect(cutSceneText.originX, cutSceneText.originY, cutSceneText.maxWidth, cutSceneText.height);
					cutSceneText.draw();
				}

				TextRenderer.swapGraphics(contentGraphics);

				// While the screen is ready and 97 is not the current key, image 12289 is drawn
				// behind a countdown from 15.
				if (Screen.keyCode != 97 && Screen.ready) {
					bgImage = (CacheEntry) ResourcePool.instance.getObject(12289, (byte) 1, 0);
					countdownStart = System.currentTimeMillis();
					countdown = 15;
					countingDown = true;
					return;
				}

				ScreenUtil.startProgress();
				return;
			}
			break;
		}

		// Startup: the pool and music must exist before command -3, which update runs once the
		// first paint is done.
		case -2:
			ResourcePool.instance = new ResourcePool();

			if (MusicPlayer.instance == null) {
				MusicPlayer.instance = new MusicPlayer();
			}
			MusicPlayer.instance.setTrack((short) 1);
			return;

		// Stops the main loop; paint also draws nothing once lastCommand is -1.
		case -1:
			Screen.running = false;
			return;

		// Ending replay is offered only when every battle has the top rating; otherwise string 939
		// is shown, and key -7 goes back to the menu.
		case 0:
			ScreenUtil.setSlotMode((byte) 0, (byte) 1);
			ScreenUtil.setSlotMode((byte) 1, (byte) 2);

			allRated = true;
			for (int i = 0; i < 26 && allRated; i++) {
				if (sceneRatings[i] != 1) {
					allRated = false;
				}
			}

			if (!allRated) {
				char[][] sceneLines = { loadString(939) };

				cutSceneText = new TextPager((Font) cutSceneFont.data, null, null, null, sceneLines, 5, 35,
						Screen.width - 10, Screen.height - 10, true, (byte) 2, 1, true);
				return;
			}

			// Example: with sceneCount 62, sceneIndex becomes 59 and -13 loads 60; with
			// sceneBackSteps 1, scene 60 plays instead of diverting to the ending.
			returning = true;
			sceneBackSteps = 1;
			savedSceneIndex = sceneIndex - 1;
			sceneIndex = sceneCount - 3;
			runCommand(-13);
			break;

		case 1: {
			if (MusicPlayer.instance == null) {
				MusicPlayer.instance = new MusicPlayer();
			}

			// Sound toggle: the text field is shown when sound is on and the label field when it
			// is off, and bit 32 keeps the setting.
			soundOn = !soundOn;

			char[] label;
			if (soundOn) {
				MusicPlayer.instance.muted = false;
				label = menuItems[mainList.selected].text.toCharArray();
			} else {
				MusicPlayer.instance.muted = true;
				MusicPlayer.instance.stop();
				label = menuItems[mainList.selected].label.toCharArray();
			}

			TextDecoder.setBit(saveFlags, 32, soundOn);
			int selected = mainList.selected;
			// Keeps the list in place while it is rebuilt, and is restored to true just below.
			resetPosition = false;

			// Depth 1 means this is the main menu, which is rebuilt as command 4; deeper menus
			// only rewrap the row and return to the popped command.
			if (stateStack[0] != 1) {
				mainList.wrapParagraph(label, mainList.selected);
				runCommand(popState());
			} else {
				keepPosition = true;
				runCommand(4);
			}

			// Rebuilding resets the selection, so the row that was toggled is selected again.
			resetPosition = true;
			mainList.selected = selected;
			return;
		}

		// Main menu: clears input, ends any ending replay, empties the state stack, stops music
		// and frees the running scene.
		case 4:
			if (arrowImage == null) {
				arrowImage = ImageCache.loadCached(1880633349, 1);
			}

			Screen.keyCode = 0;
			Screen.keyState = 0;
			inputDirty = false;

			// Ends an ending replay started by command 0: the stored scene and the normal size of
			// the closing stretch come back.
			if (allRated) {
				allRated = false;
				sceneIndex = savedSceneIndex;
				sceneBackSteps = 3;
			}

			cutSceneShown = false;
			stateStack[0] = 0;

			if (MusicPlayer.instance != null) {
				MusicPlayer.instance.stop();
			}

			cancelTasks();

			if (BattleController.isActive()) {
				BattleController.reset();

				ResourcePool.instance.releaseHandle(cutSceneFont.index);
				cutSceneFont = null;
			}

			// Unless the sound toggle asked to keep the position, the list slides in again.
			if (!keepPosition) {
				resetPosition = true;
				keepPosition = false;
			}

			if (mainList != null && resetPosition) {
				mainList.originX = Screen.width;
			}

			drawSplash();

			// Leaving a replay clears bit 36 and slides the list in from the right.
			if (replaying || returning) {
				sceneIndex = maxScene;
				replaying = returning = false;
				mainList.originX = Screen.width;
				TextDecoder.setBit(saveFlags, 36, false);
			}

			sceneIndex = maxScene;
			// bit 1 is also the first battle's: More games shows only with something to show
			TextDecoder.setBit(saveFlags, 1, PromoScreen.hasPromoLinks() || PromoScreen.shouldShowPromo());
			buildMenu(521);

			if (resetPosition) {
				lastFrameTime = System.currentTimeMillis();
				return;
			}
			break;

		// Back from a submenu. During a replay it goes to the replay menu and during an ending
		// replay to the main menu, each with 4 as the only entry on the stack.
		case 5:
			if (arrowImage == null) {
				arrowImage = ImageCache.loadCached(1880633349, 1);
			}

			sceneIndex = maxScene;

			if (replaying) {
				stateStack[0] = 0;
				pushState(4);
				runCommand(48);
				return;
			}

			if (returning) {
				stateStack[0] = 0;
				pushState(4);
				runCommand(4);
				return;
			}

			// The first pop drops this menu's own entry; the command below it then runs.
			popState();
			runCommand(popState());
			return;

		// New game: clears the progress bits and the battle bits below maxScene, zeroes all
		// ratings, saves, then starts the tutorial with command 13.
		case 11:
			TextDecoder.setBit(saveFlags, 30, false);
			TextDecoder.setBit(saveFlags, 35, false);

			// sceneMap holds battle numbers, which are also flag bit indices; cut scenes hold -1
			// and are skipped.
			for (int i = 0; i < maxScene; i++) {
				if (sceneMap[i] != -1) {
					TextDecoder.setBit(saveFlags, sceneMap[i], false);
				}
				TextDecoder.updateElapsed();
			}

			for (int i = 0; i < sceneRatings.length; i++) {
				sceneRatings[i] = 0;
			}

			TextDecoder.updateElapsed();
			maxScene = 0;
			sceneIndex = maxScene;
			saveProgress();

			// The tutorial battle checks this flag when it ends and starts the story.
			storyAfterTutorial = true;
			TextDecoder.updateElapsed();
			TextDecoder.setBit(saveFlags, 37, false);
			TextDecoder.setBit(saveFlags, 31, false);
			runCommand(13);
			return;

		// Abandon the current scene from the pause menu.
		case 12: {
			resetPosition = true;
			ScreenUtil.setSlotMode((byte) 0, (byte) 1);

			// While a scene is still marked loaded, it is dropped like command 14 and the previous
			// command is resumed.
			if (ScreenUtil.loaded) {
				skipTransition = true;

				if (MusicPlayer.instance != null) {
					MusicPlayer.instance.stop();
				}

				if (BattleController.isActive()) {
					battle.release();
					BattleController.reset();
					ResourcePool.instance.releaseHandle(cutSceneFont.index);
					cutSceneFont = null;
				} else {
					sceneIndex -= 1;
				}

				popState();
				runCommand(popState());
				return;
			}

			if (BattleController.isActive()) {
				// Rewinds the battle state to the start of its band: above 58 to 59, above 38 to
				// 39, above 18 to 19, otherwise 0. State 45, for example, becomes 39.
				if (BattleController.instance.getState() > 58) {
					BattleController.instance.setState((byte) 59);
				} else if (BattleController.instance.getState() > 38) {
					BattleController.instance.setState((byte) 39);
				} else if (BattleController.instance.getState() > 18) {
					BattleController.instance.setState((byte) 19);
				} else {
					BattleController.instance.setState((byte) 0);
				}

				BattleController.instance.dirty = true;
				BattleController.instance.redraw = true;
			}

			// Draws the loading text straight into the buffer and forces a repaint, so it shows
			// while the work below runs.
			releaseImages();
			if (ScreenUtil.getBufferGraphics() != null) {
				ScreenUtil.getBufferGraphics().setColor(0);
				ScreenUtil.getBufferGraphics().setClip(0, 0, Screen.width, Screen.height);
				ScreenUtil.getBufferGraphics().fillRect(0, 0, Screen.width, Screen.height);

				char[][] titleLines = { loadString(1051) };

				if (cutSceneFont == null) {
					cutSceneFont = (CacheEntry) ResourcePool.instance.getHandle("fontCutScene.fpak", 0xFFFFFF, false);
				}

				int titleY = (Screen.height - ((Font) cutSceneFont.data).getHeight()) / 2;

				sceneText = new TextPager((Font) cutSceneFont.data, null, null, null, titleLines, Screen.width / 6 - 5,
						titleY - 5, (Screen.width << 1) / 3 + 10, 0, true, (byte) 2, 1, true);

				drawHighlight(ScreenUtil.getBufferGraphics(), sceneText, 11950876, 5384459);
				Graphics contentGraphicsRef = TextRenderer.swapGraphics(ScreenUtil.getBufferGraphics());

				sceneText.draw();
				TextRenderer.swapGraphics(contentGraphicsRef);

				Screen.canvas.repaint();
				Screen.canvas.serviceRepaints();
			}

			ScreenUtil.paintState = ScreenUtil.paintStart;

			// Discards the top entry; the one below becomes lastCommand without being run, except
			// for the ending command just below.
			popState();
			lastCommand = popState();

			if (Navigator.instance.isBattle() && BattleCanvas.getState() == 1) {
				ScreenUtil.setSlotMode((byte) 0, (byte) 1);
				ScreenUtil.setSlotMode((byte) 0, (byte) 2);
			}

			ResourcePool.instance.releaseHandle(cutSceneFont.index);
			cutSceneFont = null;

			if (BattleController.isActive()) {
				battle.releaseFonts();
				battle.update();

				BattleCanvas.transitionDone = true;

				BattleController.instance.done = true;
				BattleController.instance.finished = true;
				// the battle ends in state 5 and starts again at the tutorial's start
				BattleController.pendingRestart = true;

				battle.preloadAssets();
			}

			// A battle left in state 3 passes through 3 before 6.
			if (battle != null) {
				if (BattleCanvas.getState() == 6) {
					battle.setState((byte) 6);
				} else if (BattleCanvas.getState() == 3) {
					battle.setState((byte) 3);
					battle.setState((byte) 6);
				}
			}

			if (lastCommand == -14) {
				runCommand(lastCommand);
			}

			if (Navigator.instance.isBattle()) {
				ScreenUtil.enabled = true;
				return;
			}
			break;
		}

		// Tutorial loader, built on the same stepped loop as -13, including the double step from 0
		// to 2.
		case 13:
			resetPosition = true;
			switchState = 0;

			while (switchState != -1) {
				switch (switchState) {
				case 0: {
					ScreenUtil.loaded = true;
					TextDecoder.updateElapsed();

					char[][] battleLines = { loadString(1051) };

					TextDecoder.updateElapsed();
					if (cutSceneFont == null) {
						cutSceneFont = (CacheEntry) ResourcePool.instance.getHandle("fontCutScene.fpak", 0xFFFFFF, false);
					}

					TextDecoder.updateElapsed();
					int battleTextY = (Screen.height - ((Font) cutSceneFont.data).getHeight()) / 2;

					sceneText = new TextPager((Font) cutSceneFont.data, null, null, null, battleLines, Screen.width / 6 - 5,
							battleTextY - 5, (Screen.width << 1) / 3 + 10, 0, true, (byte) 2, 1, true);

					TextDecoder.updateElapsed();
					ScreenUtil.layoutBar(20);
					ScreenUtil.updateProgress(0);

					TextDecoder.updateElapsed();
					if (cutSceneFont != null) {
						ResourcePool.instance.releaseHandle(cutSceneFont.index);
					}
					if (mainList != null) {
						mainList.font = null;
						mainList.smallFont = null;
						mainList.boldFont = null;
					}

					switchState = (short) (switchState + 1);
					break;
				}

				case 2:
					TextDecoder.updateElapsed();
					if (battle == null) {
						BattleCanvas.state = -1;
						if (ScreenUtil.isDone()) {
							return;
						}

						battle = new BattleCanvas();
						BattleHud.setBattle(battle);
					}

					ScreenUtil.updateProgress(8);
					break;

				case 3:
					TextDecoder.updateElapsed();
					if (!BattleController.isActive()) {
						BattleController.instance = new BattleController();
					}

					ScreenUtil.updateProgress(16);
					break;

				// Level 62 is both the selected scene and the level loaded into the battle.
				case 4:
					TextDecoder.updateElapsed();
					BattleCanvas.transitionDone = true;
					Navigator.instance.select(62);
					battle.loadLevel(62);

					ScreenUtil.setSlotMode((byte) 1, (byte) 2);
					ScreenUtil.setSlotMode((byte) 0, (byte) 1);

					if (cutSceneFont != null) {
						ResourcePool.instance.releaseHandle(cutSceneFont.index);
						cutSceneFont = null;
					}

					ScreenUtil.updateProgress(25);
					battle.visible = true;
					sceneText = null;
					break;

				default:
					switchState = -2;
					break;
				}

				TextDecoder.updateElapsed();
				switchState = (short) (switchState + 1);

				if (ScreenUtil.isRunning()) {
					return;
				}
			}
			break;

		// Quit the scene to the previous screen. For a cut scene sceneIndex goes down one, so the
		// next -13 plays the same scene again.
		case 14:
			resetPosition = true;
			skipTransition = true;

			if (MusicPlayer.instance != null) {
				MusicPlayer.instance.stop();
			}

			if (BattleController.isActive()) {
				battle.release();
				BattleController.reset();

				ResourcePool.instance.releaseHandle(cutSceneFont.index);
				cutSceneFont = null;
			} else {
				sceneIndex -= 1;
			}

			// The first pop drops the scene entry pushed on leaving it, and the command below it
			// runs.
			popState();
			runCommand(popState());
			return;

		// Credits: the text is string 74 with placeholders filled from the JAD properties.
		case 18: {
			resetPosition = true;
			mainList.originX = Screen.width;

			if (arrowImage == null) {
				arrowImage = ImageCache.loadCached(1880633349, 1);
			}

			bgImage = (CacheEntry) ResourcePool.instance.getObject(1880704000, (byte) 1, 0);

			// Substitute ~GAMENAME~ with midlet name
			String creditsStr = new String(loadString(74));
			String appName;
			// Example: "v~GAMEVERSION~" becomes "v" followed by MIDlet-Version, or by "0.0.0" when
			// that property is absent; text before and after the token is kept.
			int token = creditsStr.indexOf("~GAMENAME~");
			if (token >= 0) {
				appName = TextDecoder.midlet.getAppProperty("MIDlet-Name");
				if (appName == null)
					appName = "Undefined";
				creditsStr = new StringBuffer().append(creditsStr.substring(0, token)).append(appName)
						.append(creditsStr.substring(token + "~GAMENAME~".length(), creditsStr.length())).toString();
			}

			// Substitute ~GAMEVERSION~ with midlet version
			token = creditsStr.indexOf("~GAMEVERSION~");
			if (token >= 0) {
				appName = TextDecoder.midlet.getAppProperty("MIDlet-Version");
				if (appName == null)
					appName = "0.0.0";
				creditsStr = new StringBuffer().append(creditsStr.substring(0, token)).append(appName)
						.append(creditsStr.substring(token + "~GAMEVERSION~".length(), creditsStr.length())).toString();
			}

			char[][] scrollLines = { creditsStr.toCharArray() };

			cutSceneText = new TextPager((Font) cutSceneFont.data, null, null, null, scrollLines, 5, 5, Screen.width - 10,
					((Image) bgImage.data).getHeight() + 5, true, (byte) 2, 1, true);
			ScreenUtil.setSlotMode((byte) 9, (byte) 1);

			// Before the ending the right soft key uses mode 1; after it, mode 2.
			if (!cutSceneShown) {
				ScreenUtil.setSlotMode((byte) 1, (byte) 2);
				return;
			}
			ScreenUtil.setSlotMode((byte) 2, (byte) 2);
			return;
		}

		case 19:
			ScreenUtil.setSlotMode((byte) 0, (byte) 0);
			ScreenUtil.setSlotMode((byte) 0, (byte) 1);
			ScreenUtil.setSlotMode((byte) 0, (byte) 2);

			// With promo links present, the submenu shows a confirmation and the top level shows
			// the link list; otherwise the promo menu is shown.
			if (PromoScreen.hasPromoLinks()) {
				if (inSubMenu) {
					PromoScreen.showConfirm();
					return;
				}
				PromoScreen.init();
				return;
			}
			PromoScreen.initMenu();
			return;

		case 21:
			runCommand(-1);
			return;

		// Replay menu: the stack holds 4 then 48, so back returns to the main menu. Bit 36 is set,
		// and the star sheet is loaded for the rating overlay.
		case 48:
			resetPosition = true;
			replaying = true;
			stateStack[0] = 0;
			pushState(4);
			pushState(48);
			TextDecoder.setBit(saveFlags, 36, true);
			overlayImage = ImageCache.loadById((short) 11264, 1);
			buildMenu(607);

			if (arrowImage == null) {
				arrowImage = ImageCache.loadCached(1880633349, 1);
			}

			lastFrameTime = System.currentTimeMillis();
			return;

		// Replays the battle chosen in the replay menu.
		case 49: {
			if (overlayImage != null) {
				overlayImage = ImageCache.release(overlayImage.index);
			}

			int checkedIndex = 1;
			int watchedCount = 0;

			// Counts battle scenes from scene 1 until nextScene of them are found, so checkedIndex
			// ends one past that battle.
			while (checkedIndex <= maxScene & watchedCount != nextScene) {
				Navigator.instance.select(checkedIndex);

				if (Navigator.instance.isBattle()) {
					watchedCount += 1;
				}

				checkedIndex += 1;
			}

			// Example: battle at scene 5 gives checkedIndex 6 and sceneIndex 3, and -13 then loads
			// scene 4, the scene just before the battle.
			sceneIndex = checkedIndex - 3;
			if (sceneIndex < 1) {
				sceneIndex = 1;
			}

			// If Navigator's entry at sceneIndex - 1 has level 0, the replay starts one scene
			// earlier.
			if (Navigator.instance.entries[sceneIndex - 1].level == 0) {
				sceneIndex -= 1;
			}

			runCommand(-13);
			return;
		}

		// Starts the story at the scene after sceneIndex, sliding the menu list out of view.
		case 50:
			resetPosition = true;
			mainList.originX = Screen.width;
			runCommand(-13);
			return;

		// Pause menu: stops the running battle or cut scene and frees their resources, then builds
		// menu 574.
		case 574:
			if (battle != null) {
				BattleCanvas.halt();
			}

			if (arrowImage == null) {
				arrowImage = ImageCache.loadCached(1880633349, 1);
			}

			Screen.keyCode = 0;
			Screen.keyState = 0;

			if (mainList != null && resetPosition) {
				mainList.originX = Screen.width;
			}

			inputDirty = false;

			// Battles free their fonts and the whole resource pool before the menu reloads its
			// images.
			if (Navigator.instance.isBattle() || BattleController.isActive()) {
				if (battle != null) {
					battle.releaseFonts();
				}
				ResourcePool.instance.releaseAll();
			}

			if (Navigator.instance.isCutScene() && cutScene != null) {
				CutScene.halt();
			}

			drawSplash();
			buildMenu(574);

			if (resetPosition) {
				lastFrameTime = System.currentTimeMillis();
				return;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Called each tick. It restores state after the display was hidden, tracks the key sequence,
	 * handles keys for lastCommand and clears keyState.
	 */
	public final void update() {
		if (!Screen.ready) {
			return;
		}

		// Handle dirty screen flag and paint requests
		if (Screen.dirty || Screen.hidden) {
			// After a hide, the scene is suspended and the progress bar stopped, and the popup
			// focus is put back.
			Screen.dirty = false;
			if (Screen.hidden) {
				suspend();

				if (ScreenUtil.paintState == ScreenUtil.paintClear) {
					Screen.canvas.repaint();
				} else {
					ScreenUtil.paintState = ScreenUtil.paintStart;
				}

				Screen.hidden = false;
				ScreenUtil.stopProgress();
				ScreenUtil.hideBar();

				// Restore focus state for certain popups
				if (lastCommand == -4 && popupList != null) {
					popupList.selected = 1;
				}

				if (popupList != null && selectedItem != null) {
					popupList.selected = selectedItem.intValue;
				}
			}
		}

		// Track the cheat key sequence; completing it on the main menu opens the scene selector
		if (Screen.keyState == keySequence[stepIndex]) {
			// Example: keys 256, 128, 256, 256, 512 in order on the main menu open the selector. A
			// different non-zero key restarts the match, while ticks with no key keep it.
			stepIndex++;
			if (stepIndex >= keySequence.length) {
				if (lastCommand == 4) {
					runCommand(-12);
					Screen.keyState = 0;
				}
				stepIndex = 0;
			}
		} else if (Screen.keyState != 0) {
			stepIndex = 0;
		}

		// Process based on current command state
		dispatch: switch (lastCommand) {

		// Any key leaves this screen for the main menu.
		case -200:
			if (Screen.keyState == 0 && Screen.keyCode == 0) {
				break;
			}
			runCommand(4);
			break;

		case -17: // Return to the menu after suspension
			runCommand(574);
			break;

		// Start-up popups: up and down move with page wrap, select decides, and back keys exit the
		// application.
		case -15:
		case -4: // Start-up popups
			if (popupList != null) {
				switch (Screen.keyCode) {
				case 1: // Navigate up
					if (!popupList.stepBack()) {
						popupList.prevPage();
					}
					break;
				case 6: // Navigate down
					if (!popupList.stepForward()) {
						popupList.nextPage();
					}
					break;
				case 8: // Confirm selection
					// On the sound popup row 0 means sound on. On the -4 popup row 0 retries
					// through the sound popup and any other row exits.
					if (lastCommand == -15) {
						soundOn = popupList.selected == 0;
						TextDecoder.setBit(saveFlags, 32, soundOn);
						runCommand(4);
						selectedItem = null;
						popupList = null;
					} else if (popupList.selected == 0) {
						selectedItem = null;
						popupList = null;
						runCommand(-15);
					} else {
						runCommand(-1);
					}
					break;
				case 96: // Back/Exit
				case 97:
					selectedItem = null;
					popupList = null;
					runCommand(-1);
					break;
				default:
					break;
				}
				break;
			}
			runCommand(4);
			break;

		// Ending message: keyState 64 or key 97 goes on, to the result menu during a replay and to
		// the credits otherwise.
		case -14: // Ending message
			if (ScreenUtil.isRunning()) {
				suspend();
				ScreenUtil.stopProgress();
			}

			if (Screen.keyState == 64 || Screen.keyCode == 97) {
				if (replaying) {
					runCommand(-5);
				} else {
					cancelTasks();
					drawSplash();
					runCommand(18);
				}
			}
			break;

		// The loading pager drops its fonts once the scene runs.
		case -13: // Battle or cut scene
			if (sceneText != null) {
				sceneText.font = null;
				sceneText.smallFont = null;
				sceneText.boldFont = null;
			}

			// Key 97, or -7 while ScreenUtil.enabled is false, or a running ScreenUtil all lead to
			// the pause branch below; otherwise the scene updates.
			if (Screen.keyCode != 97 && (Screen.keyCode != -7 || ScreenUtil.enabled) && !ScreenUtil.isRunning()) {
				Navigator.instance.select(sceneIndex);

				// Battle scene
				if (Navigator.instance.isBattle()) {
					if (ScreenUtil.loaded) {
						ScreenUtil.loaded = false;
					}

					// update() returns true once the battle is over, and a rank below 5 counts as
					// a pass.
					if (battle.update()) {
						if (battle.getRank() < 5) {
							if ((byte) sceneIndex > maxScene) {
								maxScene = (byte) sceneIndex;
							}

							TextDecoder.setBit(saveFlags, 29, true);
							if (!TextDecoder.getBit(saveFlags, 37)) {
								TextDecoder.setBit(saveFlags, 31, true);
							}
							TextDecoder.setBit(saveFlags, 37, true);
							TextDecoder.setBit(saveFlags, 30, true);

							// Sets the bit of every battle up to this scene, so every menu entry
							// gated on them becomes available.
							for (int i = 1; i <= sceneIndex; i++) {
								if (sceneMap[i - 1] != -1) {
									TextDecoder.setBit(saveFlags, sceneMap[i - 1], true);
								}
							}

							// A rating is stored when it is lower, and so better, than the saved
							// one, or when the slot is 0 or -1; a saved 3 and a rank of 2 store 2.
							if (sceneRatings[sceneMap[sceneIndex - 1] - 1] > battle.getRank()
									|| sceneRatings[sceneMap[sceneIndex - 1] - 1] == 0
									|| sceneRatings[sceneMap[sceneIndex - 1] - 1] == -1) {
								sceneRatings[sceneMap[sceneIndex - 1] - 1] = battle.getRank();
							}

							allRated = true;
							for (int i = 0; i < 26 && allRated; i++) {
								if (sceneRatings[i] != 1) {
									allRated = false;
								}
							}

							if (replaying && TextDecoder.getBit(saveFlags, 31)) {
								allRated = false;
							}

							if (allRated && sceneRatings[26] >= 5) {
								sceneRatings[26] = 5;
							}

							saveProgress();
						} else {
							TextDecoder.setBit(saveFlags, 29, false);
						}

						// The result menu can return to this scene command.
						pushState(lastCommand);

						if (replaying) {
							if (allRated && !TextDecoder.getBit(saveFlags, 35)) {
								runCommand(-14);
							} else {
								runCommand(-5);
							}
						} else {
							runCommand(-5);
						}
					}
					break;
				}

				// Cut scene
				if (Navigator.instance.isCutScene()) {
					if (ScreenUtil.loaded) {
						ScreenUtil.loaded = false;
					}

					// When the cut scene ends, progress is saved and -13 loads the next scene.
					if (cutScene.update()) {
						if ((byte) sceneIndex > maxScene) {
							maxScene = (byte) sceneIndex;
						}
						if (!TextDecoder.getBit(saveFlags, 37)) {
							TextDecoder.setBit(saveFlags, 31, true);
						}
						TextDecoder.setBit(saveFlags, 37, true);
						saveProgress();
						cutScene = null;
						runCommand(-13);
					}
				}
				break;
			}

			// Leave the scene for the menu
			if (MusicPlayer.instance != null) {
				MusicPlayer.instance.stop();
			}
			ScreenUtil.stopProgress();
			ScreenUtil.hideBar();
			ScreenUtil.enabled = false;
			// The pause menu can resume the scene from the stack.
			pushState(-13);
			runCommand(574);
			mainList.originX = Screen.width;
			return;

		case -12: { // Scene selection
			boolean inputChanged = false;

			// Key -6 accepts a number from 1 to sceneCount. sceneIndex is set one below it because
			// -13 adds one, and sceneBackSteps 0 stops the ending diversion.
			if (Screen.keyCode == -6) {
				if (sceneInput > 0 && sceneInput <= sceneCount) {
					cancelTasks();
					sceneIndex = sceneInput - 1;
					maxScene = (byte) sceneIndex;
					sceneInput = 0;
					allRated = false;
					sceneBackSteps = 0;
					stateStack[0] = 0;
					ScreenUtil.setSlotMode((byte) 0, (byte) 0);
					ScreenUtil.setSlotMode((byte) 0, (byte) 1);
					ScreenUtil.setSlotMode((byte) 0, (byte) 2);

					if (BattleController.isActive()) {
						BattleController.reset();
					}
					runCommand(-13);
				}
			} else if (Screen.keyCode != 97 && Screen.keyCode != -7) {
				// Parse number input
				int digit = -1;
				// Digit keys append to the number: 1 then 2 gives 12.
				switch (Screen.pressedKey) {
				case 48:
					digit = 0;
					break;
				case 49:
					digit = 1;
					break;
				case 50:
					digit = 2;
					break;
				case 51:
					digit = 3;
					break;
				case 52:
					digit = 4;
					break;
				case 53:
					digit = 5;
					break;
				case 54:
					digit = 6;
					break;
				case 55:
					digit = 7;
					break;
				case 56:
					digit = 8;
					break;
				case 57:
					digit = 9;
					break;
				default:
					break;
				}
				if (digit != -1) {
					sceneInput = sceneInput * 10 + digit;
					inputChanged = true;
				}
				Screen.pressedKey = -1;
			} else if (sceneInput == 0) {
				// Back with nothing typed returns to the main menu.
				ScreenUtil.setSlotMode((byte) 0, (byte) 0);
				ScreenUtil.setSlotMode((byte) 0, (byte) 1);
				ScreenUtil.setSlotMode((byte) 0, (byte) 2);
				runCommand(4);
			} else {
				// Back with digits typed removes the last one, so 12 becomes 1.
				sceneInput /= 10;
				inputChanged = true;
			}

			// Update scene info display
			if (inputChanged) {
				// Outside 1 to sceneCount the lines show "NONE"; otherwise the scene is selected
				// and described.
				if (sceneInput > 0 && sceneInput <= sceneCount) {
					Navigator.instance.select(sceneInput);

					if (Navigator.instance.isCutScene()) {
						cutSceneText.wrapParagraph("Cut Scene".toCharArray(), 0);
						cutSceneText.wrapParagraph("".toCharArray(), 1);
						cutSceneText.wrapParagraph("".toCharArray(), 2);
						cutSceneText.wrapParagraph("".toCharArray(), 3);
						cutSceneText.wrapParagraph("".toCharArray(), 4);
						break;
					}

					// The battle mode number is shown as one of three mode labels.
					switch (Navigator.instance.selected.mode) {
					case 1:
					case 7:
						cutSceneText.wrapParagraph("Free Style".toCharArray(), 0);
						break;
					case 2:
					case 3:
						cutSceneText.wrapParagraph("Off/Def".toCharArray(), 0);
						break;
					case 4:
					case 5:
					case 6:
						cutSceneText.wrapParagraph("Coop".toCharArray(), 0);
						break;
					default:
						break;
					}

					byte[] slots = { Navigator.instance.selected.primarySprite, Navigator.instance.selected.secondarySprite,
							Navigator.instance.selected.thirdSprite, Navigator.instance.selected.fourthSprite };
					String buf = "";

					for (int i = 0; i < 4; i++) {
						String charName;
						switch (slots[i]) {
						case 1:
							charName = "ICY";
							break;
						case 2:
							charName = "War";
							break;
						case 3:
							charName = "Triple";
							break;
						case 4:
							charName = "Prototonic";
							break;
						case 5:
							charName = "Ownage";
							break;
						case 6:
							charName = "Lil";
							break;
						case 7:
							charName = "Rhyme";
							break;
						case 8:
							charName = "Colonel";
							break;
						default:
							charName = "";
							break;
						}

						if (i != 0 && i != 2) {
							if (charName != "") {
								buf = new StringBuffer().append(buf).append("/").append(charName).toString();
							}
						} else {
							buf = charName;
						}

						if (i == 1) {
							cutSceneText.wrapParagraph(buf.toCharArray(), 2);
						}
						if (i == 3) {
							cutSceneText.wrapParagraph(buf.toCharArray(), 4);
						}
					}

					cutSceneText.wrapParagraph("".toCharArray(), 1);

					// buf now holds the second side, so "VS" appears only when that side has a
					// name.
					if (buf != "") {
						cutSceneText.wrapParagraph("VS".toCharArray(), 3);
					}
					break;
				}

				// Null state
				cutSceneText.wrapParagraph("NONE".toCharArray(), 0);
				cutSceneText.wrapParagraph("".toCharArray(), 1);
				cutSceneText.wrapParagraph("".toCharArray(), 2);
				cutSceneText.wrapParagraph("".toCharArray(), 3);
				cutSceneText.wrapParagraph("".toCharArray(), 4);
			}
			break;
		}

		// In the replay menu the right soft key appears once the list has slid in.
		case 4:
		case 48:
		case 574: // Main menu with scrolling
			if (lastCommand == 48 && updateScroll() && ScreenUtil.getSlotModes()[2] == 0) {
				ScreenUtil.setSlotMode((byte) 1, (byte) 2);
			}
			// fall through
		case -5: // Scene select
			// Navigation keys ask for a repaint of the menu.
			if (isNavKey()) {
				ScreenUtil.paintState |= ScreenUtil.painting;
			}

			// Keys are read once the list has slid in. Key 97 also counts earlier, except in the
			// pause menu, which waits 200 ms from its build.
			if (updateScroll() || Screen.keyCode == 97
					&& (lastFrameTime <= System.currentTimeMillis() - 200L || lastCommand != 574)) {
				if (lastCommand == 574 && MusicPlayer.instance != null) {
					MusicPlayer.instance.stop();
				}

				SpecEntry entry = null;

				// With a popup open only it reacts: row 0 of select runs the pending entry, and
				// back or any other row just closes it.
				if (popupList != null) {
					switch (Screen.keyCode) {
					case -7: // Back/Cancel
					case 96:
					case 97:
						ScreenUtil.setSlotMode((byte) 0, (byte) 2);
						selectedItem = null;
						popupList = null;
						scrolling = false;
						break;
					case 1: // Up
						if (!popupList.stepBack()) {
							popupList.prevPage();
						}
						break;
					case 6: // Down
						if (!popupList.stepForward()) {
							popupList.nextPage();
						}
						break;
					case 8: // Select
						if (popupList.selected == 0) {
							entry = selectedItem;
						}

						ScreenUtil.setSlotMode((byte) 0, (byte) 2);
						selectedItem = null;
						popupList = null;
						scrolling = false;
						break;
					default:
						break;
					}
				} else {
					switch (Screen.keyCode) {
					case -7: // Back
						if (lastCommand == 48) {
							popState();
							runCommand(popState());
						}
						break;

					case 1: // Up
						if (!mainList.stepBack()) {
							mainList.prevPage();
						}
						break;

					case 6: // Down
						if (!mainList.stepForward()) {
							mainList.nextPage();
						}
						break;

					case 8: // Select
						if (lastCommand == 48) {
							nextScene = (byte) (mainList.selected + 1);
						}
						entry = menuItems[mainList.selected];
						break;

					// Other keys may match an extra entry's code; its scene is freed before the
					// entry runs.
					default:
						for (int i = 0; i < extraItems.length; i++) {
							if (Screen.keyCode == extraItems[i].intValue) {
								entry = extraItems[i];
								cancelTasks();
								break;
							}
						}
						break;
					}
				}

				// Process selected menu item
				if (entry != null) {
					// Each value is resolved in turn. A resolved entry that is not kind 4, 7 or 8
					// is replaced by its first child that resolves, until one of those kinds or
					// null is reached. The first value that ends non-null is used.
					SpecEntry resolved = null;

					if (entry.values != null) {
						for (int k = 0; k < entry.values.length; k++) {
							resolved = resolveItem(entry.values[k]);

							while (resolved != null && resolved.kind != 4 && resolved.kind != 8
									&& resolved.kind != 7) {
								int j = 0;
								SpecEntry next;
								do {
									next = resolveItem(resolved.values[j]);
									j++;
								} while (next == null && j < resolved.values.length);

								resolved = next;
							}

							if (resolved != null)
								break;
						}

						if (resolved == null) {
							break;
						}

						// Kind 4 asks for confirmation in a popup with the entry's text; kind 8
						// pushes this menu and runs its intValue; kind 7 does nothing here.
						if (resolved.kind == 4) {
							selectedItem = resolved;
							ScreenUtil.setSlotMode((byte) 1, (byte) 2);
							popupList = createPopup(selectedItem.text.toCharArray(), menuLabels, selectedItem.intValue);
							scrolling = true;
						} else if (resolved.kind == 8) {
							pushState(lastCommand);
							runCommand(resolved.intValue);
						}
					}
				}

				Screen.keyState = 0;
			} else {
				Screen.keyState = 0;
				Screen.keyCode = 0;
			}
			break;

		// Splash: key 97 exits; otherwise each tick runs a count, a pending step or one init
		// phase.
		case -3: // Loading/Splash screen
			if (Screen.keyCode == 97) {
				runCommand(-1);
				return;
			}

			// Handle countdown display
			if (countingDown) {
				// Downward count: 500 ms after the start it is 15 - 7 = 8; once below 0 it ends
				// and restarts the 3-second timeout.
				countdown = 15 - (int) ((System.currentTimeMillis() - countdownStart) * 15L / 1000L);
				if (countdown < 0) {
					lastFrameTime = System.currentTimeMillis();
					countingDown = false;
				}
				break;
			}

			// Upward count: once it passes 15, after about a second, the next tick runs the next
			// splash step.
			if (waiting) {
				countdown = (int) ((System.currentTimeMillis() - countdownStart) * 15L / 1000L);
				if (countdown > 15) {
					countdownDone = true;
					waiting = false;
				}
				break;
			}

			if (countdownDone) {
				runCommand(-3);
				countdownDone = false;
				break;
			}

			// Initialize resources in phases
			if (initPhase != -1) {
				// One phase per tick, in order: font and soft-key bar height, scene list, text
				// pack and labels, menu pack and header. The next tick sets -1.
				switch (initPhase) {
				case 0:
					cutSceneFont = (CacheEntry) ResourcePool.instance.getHandle("fontCutScene.fpak", 0xFFFFFF, false);
					ScreenUtil.softKeyBarHeight = ((Font) cutSceneFont.data).lineHeight + 2;
					break;
				case 1:
					Navigator.instance = new Navigator();
					Navigator.instance.openReader(26624);
					Navigator.instance.loadLevels();
					Navigator.instance.buildEntries();
					sceneCount = Navigator.instance.getTotal();
					sceneMap = new byte[sceneCount];
					break;
				case 2:
					textPack = ImageCache.loadById((short) 11, 11);
					menuLabels = new char[2][];
					menuLabels[0] = loadString(57);
					menuLabels[1] = loadString(60);
					break;
				case 3:
					binaryPack = ImageCache.loadById((short) 11265, 11);
					loadHeader();
					break;
				default:
					initPhase = -1;
					break;
				}

				if (initPhase != -1) {
					initPhase++;
				}
			}

			// Timeout check
			if (System.currentTimeMillis() - lastFrameTime > 3000L) {
				// Three seconds after lastFrameTime without a count, the upward count starts.
				countdownStart = System.currentTimeMillis();
				waiting = true;
			}
			break;

		// Waits until paint and update have each run once before creating the buffer and starting
		// the splash.
		case -2: // Pre-initialization
			if (startupPainted && startupUpdated) {
				ScreenUtil.createBuffer(Screen.width, Screen.height);
				runCommand(-3);
			} else {
				startupUpdated = true;
			}
			break;

		// Key -7 leaves the "not yet" message of command 0.
		case 0:
			if (Screen.keyCode == -7) {
				runCommand(4);
			}
			break;

		case 13: // Battle
			// Key -7 is ignored unless inputDirty is set.
			if (Screen.keyCode == -7 && !inputDirty) {
				Screen.keyCode = 0;
			}

			if (Screen.keyCode != 97 && Screen.keyCode != -7 && !ScreenUtil.isRunning()) {
				if (battle.update()) {
					BattleCanvas.halt();
					battle.release();
					BattleController.reset();
					// When the tutorial ends: a restart replays it, a new game starts the story at
					// scene 1 through command 50, and otherwise the main menu opens.
					if (BattleController.pendingRestart) {
						BattleController.pendingRestart = false;
						runCommand(13);
					} else if (storyAfterTutorial) {
						storyAfterTutorial = false;
						ScreenUtil.setSlotMode((byte) 0, (byte) 0);
						sceneIndex = 0;
						runCommand(50);
					} else {
						runCommand(4);
					}
				}
			} else {
				if (MusicPlayer.instance != null) {
					MusicPlayer.instance.stop();
				}

				ScreenUtil.stopProgress();
				if (ScreenUtil.isProgressActive()) {
					ScreenUtil.barShown = false;
				}
				pushState(13);
				runCommand(574);
			}
			break;

		// Credits: up and down scroll a line, select goes down a page, and back leaves with the
		// rules below.
		case 18: // Credits/About screen
			if (isNavKey()) {
				ScreenUtil.paintState = ScreenUtil.paintStart;
			}

			switch (Screen.keyCode) {
			case -7: // Back/Next
			case 96:
			case 97:
				// Key 97 turns into -7 while more text follows or before the ending. After the
				// ending, on the last page, only 97 leaves, because -7 and 96 stay on the screen.
				if ((cutSceneText.hasNext() || !cutSceneShown) && Screen.keyCode == 97) {
					Screen.keyCode = -7;
				}

				if (cutSceneShown) {
					if (!cutSceneText.hasNext() && Screen.keyCode != 97) {
						break dispatch;
					}
					cutSceneText = null;
					ScreenUtil.paintState = ScreenUtil.paintStart;
					bgImage = null;
					runCommand(4);
					break dispatch;
				}
				break;

			case 1: // Scroll up
				if (cutSceneText.charOffset > 0) {
					cutSceneText.charOffset--;
				}
				if (cutSceneText.hasNext()) {
					ScreenUtil.setSlotMode((byte) 9, (byte) 1);
					if (cutSceneShown) {
						ScreenUtil.setSlotMode((byte) 2, (byte) 2);
					} else {
						ScreenUtil.setSlotMode((byte) 1, (byte) 2);
					}
				}
				break dispatch;

			case 6: // Scroll down
				if (cutSceneText.charOffset < cutSceneText.lineCount - cutSceneText.linesPerPage) {
					cutSceneText.charOffset++;
				}
				if (!cutSceneText.hasNext()) {
					if (!cutSceneShown) {
						ScreenUtil.setSlotMode((byte) 0, (byte) 1);
					} else {
						ScreenUtil.setSlotMode((byte) 0, (byte) 2);
						ScreenUtil.setSlotMode((byte) 4, (byte) 1);
					}
				}
				break dispatch;

			// Example: 20 lines, 6 per page, offset 12 moves to 18 and is clamped to 14. On the
			// last page select leaves only after the ending.
			case 8: { // Page down
				TextPager pager = cutSceneText;
				if (pager.hasNext()) {
					pager.charOffset += pager.linesPerPage;
					if (pager.charOffset > pager.lineCount - pager.linesPerPage) {
						pager.charOffset = pager.lineCount - pager.linesPerPage;
					}
					if (!cutSceneText.hasNext()) {
						if (!cutSceneShown) {
							ScreenUtil.setSlotMode((byte) 0, (byte) 1);
						} else {
							ScreenUtil.setSlotMode((byte) 0, (byte) 2);
							ScreenUtil.setSlotMode((byte) 4, (byte) 1);
						}
					}
					break dispatch;
				}
				if (cutSceneShown) {
					break;
				}
				break dispatch;
			}

			default:
				break dispatch;
			}

			// Leave the credits screen
			cutSceneText = null;
			// Reached by a back key before the ending, by a leaving back key after it, or by
			// select on the last page after the ending.
			ScreenUtil.paintState = ScreenUtil.paintStart;
			bgImage = null;
			runCommand(4);
			break;

		// Promo screen: other keys go to the promo screen; back keys leave the submenu for the
		// list, or the list for the main menu.
		case 19: // Promo links
			if (Screen.keyCode != -7 && Screen.keyCode != 96 && Screen.keyCode != 97) {
				if (PromoScreen.hasPromoLinks()) {
					if (inSubMenu) {
						PromoScreen.openPromoLink();
						break;
					}
					PromoScreen.update();
					break;
				}
				PromoScreen.updateMenu();
				break;
			}

			System.err.println(new StringBuffer().append("BACK because: ").append(Screen.keyCode).toString());
			if (!inSubMenu) {
				runCommand(4);
				break;
			}
			inSubMenu = false;
			PromoScreen.init();
			break;

		default:
			break;
		}

		// Clear key state unless a battle or scene is running
		if (lastCommand != -13 && lastCommand != 13 && !BattleController.isActive()) {
			// During scenes and active battles keyState is kept, so held keys reach the scene
			// code.
			Screen.keyState = 0;
		}
	}

	/**
	 * Draws lastCommand's screen, then the soft-key bar for most screens.
	 */
	public final void paint(Graphics g) {
		// Handle paint based on current state
		if (lastCommand == -1)
			return;

		// Nothing is drawn after quitting, before the screen is ready, with paintState 0, or while
		// ScreenUtil is running.
		if (!Screen.ready || ScreenUtil.paintState == 0 || ScreenUtil.isRunning()) {
			return;
		}

		// A clear request blacks the screen once and then asks for a normal paint.
		if (ScreenUtil.paintState == ScreenUtil.paintClear) {
			g.fillRect(0, 0, Screen.width, Screen.height);
			ScreenUtil.paintState = ScreenUtil.paintStart;
			return;
		}

		// While progress is shown only the loading text and bar are drawn.
		if (ScreenUtil.isProgressActive()) {
			if (sceneText != null && cutSceneFont != null) {
				g.setColor(0);
				g.fillRect(0, 0, Screen.width, Screen.height);
				drawHighlight(g, sceneText, 11950876, 5384459);
				sceneText.draw();
			}
			ScreenUtil.drawProgress(g);
			return;
		}

		g.setColor(0);

		switch (lastCommand) {

		case -200: // Debug/Placeholder
			g.fillRect(0, 0, Screen.width, Screen.height);
			g.setColor(0xFFFFFF);
			g.drawString("Scene where we jumped", Screen.width >> 1, Screen.height >> 1, 33);
			break;

		case -17: { // Fade transition
			g.fillRect(0, 0, Screen.width, Screen.height);
		}
			break;

		case -15: // Sound popup
		case -4: { // Start-up popup
			g.fillRect(0, 0, Screen.width, Screen.height);
			TextRenderer.drawHolder(bgImage, Screen.width - ((Image) bgImage.data).getWidth() >> 1,
					Screen.height - ((Image) bgImage.data).getHeight() >> 1);
			if (popupList != null) {
				drawList(popupList);
			}
		}
			break;

		case -14: { // Ending message
			// The ending's soft keys are set on each paint, and paintState 0 keeps it from
			// redrawing until something asks.
			ScreenUtil.setSlotMode((byte) 4, (byte) 1);
			ScreenUtil.setSlotMode((byte) 0, (byte) 2);
			g.fillRect(0, 0, Screen.width, Screen.height);

			TextRenderer.drawHolder(bgImage, Screen.width - ((Image) bgImage.data).getWidth() >> 1,
					Screen.height - ((Image) bgImage.data).getHeight() >> 1);
			drawHighlight(g, cutSceneText, 11950876, 5384459);
			cutSceneText.draw();
			ScreenUtil.paintState = 0;
		}
			break;

		// The scene is selected again, so the battle or cut scene in sceneIndex is what gets
		// drawn.
		case -13: { // Battle or cut scene
			Navigator.instance.select(sceneIndex);
			if (Navigator.instance.isBattle()) {
				if (battle != null) {
					BattleCanvas.render();
				}
			} else if (Navigator.instance.isCutScene() && cutScene != null) {
				cutScene.draw();
			}
		}
			break;

		case -12: // Scene selection
			g.fillRect(0, 0, Screen.width, Screen.height);
			g.setColor(0xFF0000);
			g.fillRect((Screen.width - (Screen.width >> 1) >> 1), (Screen.height - (Screen.height >> 1) >> 1),
					Screen.width >> 1, Screen.height >> 1);
			g.setColor(0xFFFFFF);
			g.drawString(new StringBuffer().append("Enter Scene #:  ").append(sceneInput).toString(), 10, 10, 20);
			cutSceneText.draw();
			break;

		case -5:
		case 4:
		case 48:
		case 574: { // Main menu with scrolling
			// The main menu keeps painting on each pass until its slide-in finishes.
			if ((ScreenUtil.paintState & ScreenUtil.paintStart) == ScreenUtil.paintStart) {
				ScreenUtil.paintState = ScreenUtil.painting;
			}

			if (lastCommand == 4 || lastCommand == 574) {
				ScreenUtil.setSlotMode((byte) 0, (byte) 0);
				ScreenUtil.setSlotMode((byte) 5, (byte) 1);
				ScreenUtil.setSlotMode((byte) 0, (byte) 2);
			}

			ScreenUtil.drawImage(g);
			TextPager pager = mainList;

			pager.bindFont();
			int yOffset = pager.originY;

			// Draw menu items
			for (int row = 0; row < pager.lineCount; row++) {
				// The selected row uses the bold font, disabled rows the small font and the rest
				// the normal font; backgrounds are drawn only for the rows on the current page.
				int styleMode;
				if (pager.selected == row) {
					pager.bindBoldFont();
					styleMode = 1;
				} else if (pager.disabled[row]) {
					pager.bindSmallFont();
					styleMode = 2;
				} else {
					pager.bindFont();
					styleMode = 0;
				}

				if (row >= pager.lineIndex && row < pager.lineIndex + pager.linesPerPage) {
					int itemHeight = pager.lineWidths[row - pager.lineIndex].length
							* (pager.lineSpacing + ((Font) cutSceneFont.data).lineHeight);
					drawItem(pager.originX, yOffset, pager.maxWidth, itemHeight, styleMode, (byte) 1);
					yOffset += itemHeight;
				}
			}

			mainList.draw();

			// Scene rating overlay
			if (lastCommand == 48) {
				// Example: a selected row rated 3 uses the third column of the top row of the
				// sheet, drawn 10 px right of the list and centred on the row.
				TextPager ratedList = mainList;
				int rowY = ratedList.originY;

				if (overlayImage != null) {
					// The rating sheet is split into two rows (selected, other) and five rating
					// columns.
					int cellHeight = ((Image) overlayImage.data).getHeight() >> 1;
					int cellWidth = ((Image) overlayImage.data).getWidth() / 5;

					for (int row = 0; row < ratedList.lineCount; row++) {
						int spriteY;
						if (ratedList.selected == row) {
							spriteY = 0;
						} else {
							spriteY = cellHeight;
						}

						if (row >= ratedList.lineIndex && row < ratedList.lineIndex + ratedList.linesPerPage) {
							int itemHeight = ratedList.lineWidths[row - ratedList.lineIndex].length
									* (ratedList.lineSpacing + ((Font) cutSceneFont.data).lineHeight);
							int starY = rowY + (itemHeight - cellHeight >> 1);

							if (sceneRatings[row] >= 1) {
								TextRenderer.drawHolderRegion(overlayImage, (sceneRatings[row] - 1) * cellWidth, spriteY,
										cellWidth, cellHeight, 0, ratedList.originX + ratedList.maxWidth + 10, starY);
							}
							rowY += itemHeight;
						}
					}
				}
			}

			// Draw popup
			if (popupList != null) {
				if (lastCommand == 4 || lastCommand == 574) {
					ScreenUtil.setSlotMode((byte) 1, (byte) 2);
				}

				drawList(popupList);
			}

			if (lastCommand == 48 && mainList.lineCount > 2 && updateScroll()) {
				int arrowWidth = ((Image) arrowImage.data).getWidth() / 2;
				int arrowHeight = ((Image) arrowImage.data).getHeight() / 3;
				int dx = Screen.width - arrowWidth - 3;

				// Arrow above
				TextRenderer.drawHolderRegion(arrowImage, 0, 0, arrowWidth, arrowHeight, 5, dx, mainList.originY);

				// Arrow below
				int belowY = mainList.originY + mainList.height - arrowHeight;
				TextRenderer.drawHolderRegion(arrowImage, 0, 0, arrowWidth, arrowHeight, 6, dx, belowY);
			}
		}
			break;

		case -3: // Initialization/loading
			if (!countdownDone) {
				ScreenUtil.drawImage(g);
			}
			if (countingDown || waiting) {
				ScreenUtil.drawTiledBackground(bgImage, countdown);
			}
			break;

		case -2: // Pre-loading
			g.fillRect(0, 0, Screen.width, Screen.height);
			startupPainted = true;
			return;

		case 0:
			g.fillRect(0, 0, Screen.width, Screen.height);

			cutSceneText.draw();
			ScreenUtil.paintState = 0;
			break;

		case 12:
			ScreenUtil.drawImage(g);
			break;

		case 13: // Battle
			BattleCanvas.render();
			break;

		case 18: { // Credits/About
			drawItem(0, 0, Screen.width, Screen.height, 3, (byte) -1);

			cutSceneText.draw();

			int arrowWidth = ((Image) arrowImage.data).getWidth() / 2;
			int arrowHeight = ((Image) arrowImage.data).getHeight() / 3;
			int dx = Screen.width - arrowWidth - 3;

			if (cutSceneText.hasPrevious()) {
				TextRenderer.drawHolderRegion(arrowImage, 0, 0, arrowWidth, arrowHeight, 5, dx, 3);
			}
			if (cutSceneText.hasNext()) {
				TextRenderer.drawHolderRegion(arrowImage, 0, 0, arrowWidth, arrowHeight, 6, dx,
						Screen.height - arrowHeight - 8 - 3);
			}
			ScreenUtil.paintState = 0;
		}
			break;

		case 19: // Promo links
			if (PromoScreen.hasPromoLinks()) {
				if (inSubMenu) {
					PromoScreen.paintPanel();
				} else {
					PromoScreen.paint();
				}
			} else {
				PromoScreen.paintMenu();
			}
			break;

		default:
			break;
		}

		// Draw bottom bar
		if (lastCommand != -13 && lastCommand != -3 && lastCommand != 13 && lastCommand != 19) {
			// The bar is skipped for scenes, the splash, the tutorial battle and promo screens.
			ScreenUtil.fillBottomBar(g);

			if (cutSceneFont != null) {
				ScreenUtil.drawSlots((Font) cutSceneFont.data);
			}
		}
	}

	/**
	 * Fills and frames the pager's rectangle; the pager's text is drawn separately afterwards.
	 */
	private static void drawHighlight(Graphics g, TextPager text, int borderColor, int backColor) {
		g.setColor(backColor);
		g.fillRect(text.originX, text.originY, text.maxWidth, text.height);

		g.setColor(borderColor);
		g.drawRect(text.originX, text.originY, text.maxWidth, text.height);
	}

	/**
	 * Reads text entry index + 1 from the text pack into the shared buffer, then copies it into a
	 * new array, so callers can keep the result after the next call reuses the buffer.
	 */
	public final static char[] loadString(int index) {
		((DataReader) textPack.data).seek(index + 1);

		if (textBuffer != null) {
			textBuffer.setLength(0);
		}

		textBuffer = TextDecoder.decodeText((DataReader) textPack.data, textBuffer);
		char[] raw = new char[textBuffer.length()];
		textBuffer.getChars(0, textBuffer.length(), raw, 0);
		return raw;
	}

	/**
	 * Command -2 creates the resource pool and music player.
	 */
	public final void startup() {
		runCommand(-2);
	}

	public final void shutdown() {
		runCommand(-1);
	}

	// ====================================================================
	// Data Loading
	// ====================================================================

	private final void loadHeader() {
		// The order matters: twelve shorts, then the header size, as SpecEntry.readEntry expects.
		shortTable = new short[12];
		for (int i = 0; i < 12; i++) {
			shortTable[i] = ((DataReader) binaryPack.data).readShort();
		}
		headerSize = ((DataReader) binaryPack.data).readInt();

		if (saveFlags == null) {
			saveFlags = TextDecoder.createFlags();
		}

		TextDecoder.setBit(saveFlags, 0, false);
		// Bit 0 always starts cleared, and bit 1 depends on promo content.
		TextDecoder.setBit(saveFlags, 1, PromoScreen.hasPromoLinks() || PromoScreen.shouldShowPromo());
	}

	/**
	 * Builds the menu record at command - headerSize. It keeps kind 5 (items), kind 9 (toggles)
	 * and kind 6 (key entries), and lays out mainList centred with the record's soft keys.
	 */
	private final void buildMenu(int command) {
		currentGroup = null;
		mainList = null;
		menuItems = null;
		extraItems = null;

		if (cutSceneFont == null) {
			cutSceneFont = (CacheEntry) ResourcePool.instance.getHandle("fontCutScene.fpak", 0xFFFFFF, false);
		}

		TextRenderer.font = (Font) cutSceneFont.data;
		TextRenderer.useFallback = false;

		int commandOffset = command - headerSize;
		currentGroup = SpecEntry.readEntry(binaryPack, shortTable, headerSize, commandOffset);

		SpecEntry[] activeEntries = new SpecEntry[currentGroup.values.length];
		int textCount = 0;
		int selectCount = 0;
		int extraCount = 0;

		// Parse menu items
		for (int i = 0; i < currentGroup.values.length; i++) {
			activeEntries[i] = resolveItem(currentGroup.values[i]);

			SpecEntry candidate = activeEntries[i];

			// Goes down into nested entries through the first child that resolves, until a kind 5,
			// 9 or 6 entry or null is reached; null rows are dropped.
			while (activeEntries[i] != null && activeEntries[i].kind != 5 && activeEntries[i].kind != 9
					&& activeEntries[i].kind != 6) {
				// Descend into nested menu structure
				candidate = activeEntries[i];
				int j = 0;
				while (true) {
					activeEntries[i] = resolveItem(candidate.values[j]);
					j++;
					if (activeEntries[i] != null || j >= candidate.values.length) {
						break;
					}
				}
			}

			if (activeEntries[i] != null) {
				if (activeEntries[i].kind == 5) {
					textCount++;
				} else if (activeEntries[i].kind == 9) {
					selectCount++;
				} else if (activeEntries[i].kind == 6) {
					extraCount++;
				}
			}
		}

		// Items and toggles keep record order in menuItems; indices records where each toggle
		// landed.
		menuItems = new SpecEntry[textCount + selectCount];
		extraItems = new SpecEntry[extraCount];

		int[] indices = new int[selectCount];
		int selIndex = 0;
		int mainIndex = 0;
		int buttonIndex = 0;

		// Extract menu types
		for (int i = 0; i < activeEntries.length; i++) {
			if (activeEntries[i] != null && activeEntries[i].kind == 5) {
				menuItems[mainIndex] = activeEntries[i];
				mainIndex++;
			} else if (activeEntries[i] != null && activeEntries[i].kind == 9) {
				menuItems[mainIndex] = activeEntries[i];
				indices[selIndex] = mainIndex;
				selIndex++;
				mainIndex++;
			} else if (activeEntries[i] != null && activeEntries[i].kind == 6) {
				extraItems[buttonIndex] = activeEntries[i];
				buttonIndex++;
			}
		}

		// Prepare text arrays
		char[][] labels = new char[menuItems.length][];
		boolean[] markers = new boolean[menuItems.length];

		for (int i = 0; i < menuItems.length; i++) {
			labels[i] = menuItems[i].text.toCharArray();
			markers[i] = menuItems[i].greyed;
		}

		// Size toggles by their wider label
		for (int i = 0; i < indices.length; i++) {
			char[] activeLabel;
			if (TextRenderer.stringWidth(activeLabel = menuItems[indices[i]].label.toCharArray(), 0,
					activeLabel.length) > TextRenderer.stringWidth(labels[indices[i]], 0, labels[indices[i]].length)) {
				labels[indices[i]] = activeLabel;
			}
		}

		int screenLimit = Screen.height;
		// The replay menu (command 607) uses half the screen height.
		if (607 == commandOffset + headerSize) {
			screenLimit = Screen.height >> 1;
		}

		Font normalFont = (Font) cutSceneFont.data;
		if (mainList == null) {
			mainList = new TextPager(normalFont, normalFont, normalFont, null, labels, 0, 0,
					Screen.width, (screenLimit - ScreenUtil.softKeyBarHeight) - 1, false, (byte) 0, 1, true);
		} else {
			mainList.lineSpacing = 1;
			mainList.layout(normalFont, normalFont, normalFont, null, labels, 0, 0, Screen.width,
					(screenLimit - ScreenUtil.softKeyBarHeight) - 1, false, (byte) 0, true);
		}

		// Show the current state of each toggle
		for (int i = 0; i < indices.length; i++) {
			// Each toggle shows its text field when its bit is set and its label field when it is
			// not.
			if (TextDecoder.getBit(saveFlags, menuItems[indices[i]].intValue)) {
				mainList.wrapParagraph(menuItems[indices[i]].text.toCharArray(), indices[i]);
			} else {
				mainList.wrapParagraph(menuItems[indices[i]].label.toCharArray(), indices[i]);
			}
		}

		mainList.wrapAround = true;
		mainList.disabled = markers;

		// Skip disabled items for the initial selection
		while (mainList.disabled[mainList.selected]) {
			mainList.selected++;
			if (mainList.selected == mainList.paragraphs.length) {
				mainList.selected = 0;
			}
		}

		// Example: with 8 rows, 5 per page and row 6 selected, the page starts at row 3.
		mainList.lineIndex = mainList.selected;
		if (mainList.lineIndex + mainList.linesPerPage > mainList.paragraphs.length) {
			mainList.lineIndex = mainList.paragraphs.length - mainList.linesPerPage;
		}

		// A sliding menu starts just past the right edge; otherwise it is centred at once.
		if (resetPosition) {
			mainList.originX = Screen.width;
		} else {
			mainList.originX = (Screen.width - mainList.maxWidth) >> 1;
		}

		// Centres the list above the soft-key bar, then moves it 5 px down.
		mainList.originY = ((Screen.height - mainList.height - ScreenUtil.softKeyBarHeight - mainList.lineSpacing) >> 1) + 5;

		ScreenUtil.setSlotMode(currentGroup.leftSoftKey, (byte) 0);
		ScreenUtil.setSlotMode(currentGroup.centerSoftKey, (byte) 1);
		ScreenUtil.setSlotMode(currentGroup.rightSoftKey, (byte) 2);
	}

	/**
	 * Kind 10 is kept only when bit intValue equals enabled. Kind 11 is replaced by its first
	 * child, greyed when the bit does not match.
	 */
	private final SpecEntry resolveItem(int offset) {
		SpecEntry item = SpecEntry.readEntry(binaryPack, shortTable, headerSize, offset);

		if (item.kind == 10) {
			if (TextDecoder.getBit(saveFlags, item.intValue) != item.enabled) {
				item = null;
			}
		} else if (item.kind == 11) {
			boolean chosen = TextDecoder.getBit(saveFlags, item.intValue) == item.enabled;
			item = SpecEntry.readEntry(binaryPack, shortTable, headerSize, item.values[0]);
			item.greyed = !chosen;
		}

		return item;
	}

	// ====================================================================
	// UI Components
	// ====================================================================

	private static TextPager createPopup(char[] title, char[][] items, int selected) {
		// Title and item pagers are linked, and the item list is at least half as wide as the
		// title.
		Font font = (Font) cutSceneFont.data;

		char[][] titleArray = { title };
		TextPager popupTitle = new TextPager(font, font, null, null, titleArray, 0, 0,
				Screen.width - 10, (Screen.height - 10) - ScreenUtil.softKeyBarHeight, false, (byte) 2, 1, true);

		TextPager popup = new TextPager(font, font, null, null, items, 0, 0, Screen.width - 10,
				((Screen.height - popupTitle.height) - 10) - ScreenUtil.softKeyBarHeight, false, (byte) 2, 1, false);
		popup.wrapAround = true;
		popup.selected = selected;
		popup.linked = popupTitle;

		popup.linked.originX = (Screen.width - popup.linked.maxWidth) >> 1;

		if (popup.maxWidth < popup.linked.maxWidth >> 1) {
			popup.maxWidth = popup.linked.maxWidth >> 1;
		}

		popup.originX = (Screen.width - popup.maxWidth) >> 1;

		// Example: height 320, list 60 and title 40 put the title at y 105 and the items at y 150.
		int vertical = (Screen.height - popup.height - popup.linked.height - 10) >> 1;
		popup.linked.originY = vertical;
		popup.originY = vertical + (popup.linked.height + 5);
		return popup;
	}

	/**
	 * The panel takes the wider of title and list plus 10 px and spans both heights plus 15 px;
	 * then each row's highlight, the title and the items are drawn.
	 */
	private void drawList(TextPager list) {
		TextRenderer.font = (Font) cutSceneFont.data;

		int panelX, panelW;

		if (list.linked != null && list.linked.maxWidth > list.maxWidth) {
			panelW = list.linked.maxWidth + 10;
			panelX = list.linked.originX - 5;
		} else {
			panelW = list.maxWidth + 10;
			panelX = list.originX - 5;
		}

		int panelH = 15 + list.linked.height + list.height;
		int panelY = list.linked.originY - 5;

		Graphics g = TextRenderer.getGraphics();
		g.setColor(5384459);
		g.fillRect(panelX, panelY, panelW, panelH);
		g.setColor(11950876);
		g.drawRect(panelX, panelY, panelW, panelH);

		list.linked.draw();

		int itemY = list.originY;
		for (int i = 0; i < list.paragraphs.length; i++) {
			drawItem(list.originX, itemY, list.maxWidth, ((Font) cutSceneFont.data).lineHeight,
					list.selected == i ? 1 : 0, (byte) 0);
			itemY += TextRenderer.font.lineHeight + list.lineSpacing;
		}

		list.draw();
	}

	/**
	 * lineCount is a height in pixels. borderMode 0 gives plain fills; other values widen the area
	 * 2 px to the left and use the animated bars.
	 */
	private void drawItem(int x, int y, int width, int lineCount, int colorMode, byte borderMode) {
		Graphics g = TextRenderer.getGraphics();

		if (borderMode != 0) {
			x -= 2;
			width += 2;
		}

		switch (colorMode) {
		case 0: // Normal
			return;

		case 1: // Selected
			if (borderMode == 0) {
				g.setColor(11950876);
				g.fillRect(x, y, width, lineCount);
				return;
			}
			if (borderImage != null) {
				int iw = ((Image) borderImage.data).getWidth();
				int ih = ((Image) borderImage.data).getHeight();

				// The bars need the border image and a finished slide-in, and only draw while x
				// leaves room for twice the image width at the right.
				if (mainList != null && updateScroll() && x < Screen.width - (iw << 1)) {
					g.setColor(1052688);
					g.fillRect(x - 1 - 10, y - 1, width + 2 + 10, lineCount + 1);

					int colorBar = 2105376;
					int barIndex = 0;
					int k = scrollOffset - 1;

					// Animated gradient bar: brightening half
					while (barIndex < lineCount / 2 - 1) {
						// Rows wrap modulo lineCount - 1 starting at scrollOffset. The colour goes
						// up by 394770 for half of them and down again for the rest, so the band
						// rolls as scrollOffset grows.
						k = (k + 1) % (lineCount - 1);
						g.setColor(colorBar);
						g.fillRect(x - 10, y + k, width + 10, 1);
						colorBar += 394770;
						barIndex++;
					}

					// Darkening half
					while (barIndex < lineCount - 1) {
						k = (k + 1) % (lineCount - 1);
						g.setColor(colorBar);
						g.fillRect(x - 10, y + k, width + 10, 1);
						colorBar -= 394770;
						barIndex++;
					}

					// The animation freezes and the border image hides while a popup is open.
					if (!scrolling) {
						scrollOffset++;
					}

					if (updateScroll() && x < Screen.width - (iw << 1) && !scrolling) {
						TextRenderer.drawHolderRegion(borderImage, 0, 0, iw, ih, 0, (x - iw) - 2,
								(y - (Math.abs(ih - lineCount) / 2)) - 1);
					}
				}

				return;
			}
			break;

		case 2: // Disabled
			g.setColor(6225937);
			g.fillRect(x, y, width, lineCount);
			return;

		// Credits background: a centred image whose top, less 1 px, also sets where the credits
		// text starts.
		case 3: // Full-screen background image
			g.setColor(0);
			g.fillRect(0, 0, Screen.width, Screen.height - 8);

			int rw = ((Image) bgImage.data).getWidth();
			int rh = ((Image) bgImage.data).getHeight();

			cutSceneText.originY = ((Screen.height - rh) >> 1) - 1;
			g.drawImage((Image) bgImage.data, (Screen.width - rw) >> 1, (Screen.height - rh) >> 1, 0);
			break;

		default:
			break;
		}
	}

	// ====================================================================
	// State Management
	// ====================================================================

	private void pushState(int saveState) {
		// Slot modes are saved at the current depth before it grows. From depth 0, push stores
		// slots at savedStack[0] and the command at stateStack[1], and the depth becomes 1; at
		// depth 7 it throws.
		int i = stateStack[0];
		if (i >= stateStack.length - 1) {
			throw new RuntimeException("State stack is full, increase STATE_STACK_SIZE");
		}

		byte[] slots = ScreenUtil.getSlotModes();

		for (int k = 0; k < slots.length; k++) {
			savedStack[i][k] = slots[k];
		}

		i++;
		stateStack[i] = saveState;
		stateStack[0] = i;
	}

	/**
	 * Returns the top command and restores the slot modes saved when it was pushed; on an empty
	 * stack it throws.
	 */
	private int popState() {
		int i = stateStack[0];
		if (i <= 0) {
			throw new RuntimeException("State stack is empty. Push and Pop might be unbalanced");
		}

		i--;

		int rc = stateStack[i + 1];
		stateStack[0] = i;

		ScreenUtil.setSlotMode(savedStack[i][0], (byte) 0);
		ScreenUtil.setSlotMode(savedStack[i][1], (byte) 1);
		ScreenUtil.setSlotMode(savedStack[i][2], (byte) 2);
		return rc;
	}

	// ====================================================================
	// Save Data Management
	// ====================================================================

	private boolean loadSave() {
		// Bit 38 is always set when the save is read.
		int index = 0;
		TextDecoder.setBit(saveFlags, 38, true);

		// Number the battle scenes; other scenes get -1
		for (int i = 1; i <= sceneCount; ++i) {
			// Numbers battles in order: scenes cut, battle, cut, battle give -1, 1, -1, 2.
			Navigator.instance.select(i);
			if (!Navigator.instance.isBattle()) {
				sceneMap[i - 1] = -1;
			} else {
				sceneMap[i - 1] = (byte) (index + 1);
				index++;
			}
		}

		// Load saved data
		saveStore = DataReader.open("brsave", 29, (byte) 76);

		// A missing or unreadable store returns false, and command -4 then writes a fresh one.
		if (saveStore == null)
			return false;

		// Resumes at the highest scene reached.
		maxScene = saveStore.readCount();
		sceneIndex = maxScene;

		sceneRatings = saveStore.readBytes(1, sceneRatings.length, null);

		// Progress bits: 37 whenever play has started, and 31 as well while the closing stretch is
		// not yet reached.
		if (maxScene > 0 && sceneIndex + 1 <= sceneCount - sceneBackSteps) {
			TextDecoder.setBit(saveFlags, 31, true);
			TextDecoder.setBit(saveFlags, 37, true);
		} else if (maxScene > 0) {
			TextDecoder.setBit(saveFlags, 37, true);
		}

		// Mark reached battle scenes
		for (int i = 0; i < maxScene; i++) {
			// Battle numbers are flag indices, so every battle below maxScene becomes set.
			if (sceneMap[i] != -1) {
				TextDecoder.setBit(saveFlags, sceneMap[i], true);
			}
		}

		// Bit 30 follows bit 2.
		if (TextDecoder.getBit(saveFlags, 2)) {
			TextDecoder.setBit(saveFlags, 30, true);
		}

		// Flag when every scene has the top rating
		boolean allTop = true;
		// Same all-top check as allRated; when it passes, bit 35 is set.
		for (int i = 0; i < 26 && allTop; i++) {
			if (sceneRatings[i] != 1) {
				allTop = false;
			}
		}

		if (allTop) {
			TextDecoder.setBit(saveFlags, 35, true);
		}

		return true;
	}

	// ====================================================================
	// Splash Screen
	// ====================================================================

	private void drawSplash() {
		// Draws the menu background into the buffer: black, the background image in the central
		// half-height band, and a title image at the top.
		int dy = 0;

		Graphics ctx = ScreenUtil.getBufferGraphics();
		// fill background with color
		ctx.setColor(0x0);
		ctx.setClip(0, 0, Screen.width, Screen.height);
		ctx.fillRect(0, 0, Screen.width, Screen.height);

		if (arrowImage == null) {
			arrowImage = ImageCache.loadCached(1880633349, 1);
		}

		// Reloaded on each call, even if already loaded.
		borderImage = ImageCache.loadById((short) 28672, 1);

		// load game bg image
		CacheEntry gameBg = (CacheEntry) ResourcePool.instance.getObject(1006779392, (byte) 1, 0);

		// crop the background when it is taller than half the screen
		int sh = Screen.height >> 1;
		// Example: height 320 gives a 160 px band. A 200 px image is cropped from y 20 and drawn
		// at y 85; a shorter image is centred in the band with black above and below.
		int h = ((Image) gameBg.data).getHeight();
		if (h > sh) {
			int y = (h - sh) >> 1;
			int y2 = (Screen.height >> 2) + 5;

			ctx.drawRegion((Image) gameBg.data, 0, y, ((Image) gameBg.data).getWidth(), sh,
					0, (Screen.width - ((Image) gameBg.data).getWidth()) >> 1, y2, 0);
		} else {
			ctx.setColor(0x0);
			ctx.fillRect(0, (Screen.height >> 2), Screen.width, (sh - h) >> 1);
			ctx.fillRect(0, (Screen.height * 3 >> 2) - ((sh - h) >> 1), Screen.width, (sh - h) >> 1);
			ctx.drawImage((Image) gameBg.data, (Screen.width - ((Image) gameBg.data).getWidth()) >> 1,
					(Screen.height >> 2) + ((sh - h) >> 1), 0);
		}

		CacheEntry copy = (CacheEntry) ResourcePool.instance.getObject(28673, (byte) 1, 0);
		ctx.drawImage((Image) copy.data, (Screen.width - ((Image) copy.data).getWidth()) >> 2, dy, 0);

		// reset last frames time
		if (resetPosition) {
			lastFrameTime = System.currentTimeMillis();
		}
	}

	/**
	 * Frees the battle or cut scene only when the selected scene is of that type.
	 */
	private void cancelTasks() {
		if (Navigator.instance.isBattle() && battle != null) {
			battle.release();
		}

		if (Navigator.instance.isCutScene() && cutScene != null) {
			cutScene = cutScene.releaseAll();
		}
	}

	/**
	 * Drops the background and releases the arrow and border images; arrowImage and borderImage
	 * become whatever release returns.
	 */
	private void releaseImages() {
		bgImage = null;

		if (arrowImage != null) {
			arrowImage = ImageCache.release(arrowImage.index);
		}

		if (borderImage != null) {
			borderImage = ImageCache.release(borderImage.index);
		}
	}

	/**
	 * Writes maxScene followed by all 27 ratings, the layout loadSave reads back; it does nothing
	 * when saving is off.
	 */
	private void saveProgress() {
		if (saveEnabled) {
			if (saveStore == null) {
				saveStore = new DataReader();
			}

			saveStore.seek(0);
			saveStore.writeByte(maxScene);
			saveStore.writeBytes(sceneRatings, sceneRatings.length);
			saveStore.commit();
			saveStore.save("brsave");
		}
	}

	/**
	 * Includes key codes -7 and -6, written in hex.
	 */
	private static boolean isNavKey() {
		if (Screen.keyCode == 8 || Screen.keyCode == 1 || Screen.keyCode == 6 || Screen.keyCode == 2
				|| Screen.keyCode == 5 || Screen.keyCode == 0xFFFFFFF9 || Screen.keyCode == 97
				|| Screen.keyCode == 0xFFFFFFFA) {
			return true;
		}
		return false;
	}

	/**
	 * On hiding, a scene or the ending is pushed so that -17 and then the pause menu can return to
	 * it. The sound popup is simply rebuilt.
	 */
	public final void suspend() {
		if (lastCommand == -13 || lastCommand == 13 || lastCommand == -14) {
			if (lastCommand == -13) {
				pushState(-13);
			} else if (lastCommand == 13) {
				pushState(13);
			} else if (lastCommand == -14) {
				pushState(-14);
			}

			if (MusicPlayer.instance != null) {
				MusicPlayer.instance.stop();
			}

			try {
				Thread.sleep(10L);
			} catch (Exception ignored) {
			}

			runCommand(-17);
		} else if (lastCommand == -15) {
			runCommand(-15);
		}
	}

	// Slides the main list in from the right; returns true once it has arrived
	private boolean updateScroll() {
		// A list placed without sliding counts as arrived.
		if (!resetPosition) {
			return true;
		}

		if (System.currentTimeMillis() - lastFrameTime > 1000L) {
			mainList.originX = (Screen.width - mainList.maxWidth) >> 1;
			return true;
		}

		// Example: width 240 and list width 160 give a travel of 200; at 500 ms originX is 140,
		// and after a second it rests at 40.
		short elapsed = (short) (System.currentTimeMillis() - lastFrameTime);
		int totalTravel = ((Screen.width - mainList.maxWidth) >> 1) + mainList.maxWidth;

		mainList.originX = Screen.width - (totalTravel * elapsed / 1000);
		return false;
	}

	/**
	 * Takes a 1-based scene number and returns its battle number, or -1 for a scene that is not a
	 * battle.
	 */
	public final byte getBattleNumber(byte sceneIndex) {
		return sceneMap[sceneIndex - 1];
	}

	public static final boolean isKeyPressed(int keyCode) {
		if (Screen.keyCode == keyCode) {
			return true;
		}
		return false;
	}
}
