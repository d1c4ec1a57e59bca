/*
 * Runs one screen of a code-guessing game as a state machine on screenState: update advances
 * timers, animations and the current state once per frame, paint draws that state, and checkInput,
 * onKey and onMenuAction turn keys and menu picks into state changes. A guess of four pegs is
 * scored against the secret code by countMatches, stored on a ten-row Board and shown on a
 * scrolling board with animated feedback pegs. After that, a result screen counts time and row
 * bonuses into scores for ten-entry highscore tables. Modes 0 to 2 share timeMode and mode 3, the
 * tutorial, uses practiceMode, feeding scripted key flags into checkInput. resizeBox and scrollTo
 * start animations that hold back input and state logic until they end, and save and load persist
 * settings and tables as two record types.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScreen implements Constants
{

	/** BEGIN Game screen resources **/

	// enables the key code sequences on the board
	private static boolean sequenceEnabled = true;

	// colours of each stage round and whether a code may repeat them
	public static final int[] roundColors = new int[] { 6, 7, 8, 8, 9, 10 };
	/**
	 * Both arrays are indexed by currentRound 0..5: switchMode passes the colour count to
	 * GameMode.setup and the repeat flag to resetRound, and state 20 draws that many coloured
	 * pegs. Example: round 2 gets 8 colours and may repeat them.
	 */
	public static final boolean[] roundRepeats = new boolean[] { false, false, true, true, true, true };

	// clock glyphs, slots 1, 2, 4 and 5 receive the digits
	private static final int[] clockDigits = new int[] { 10, 0, 0, 11, 0, 0 };

	/**
	 * Sum of the six glyphs paintNumber draws for clockDigits: four digit glyphs plus glyphs 10
	 * and 11, which never change.
	 */
	private static final int clockWidth = Constants.DIGIT_WIDTHS[0] * 4 + Constants.DIGIT_WIDTHS[11] + Constants.DIGIT_WIDTHS[10];
	/**
	 * Centres the clock on x 88, the middle of the 176 pixel wide screen.
	 */
	private static final int clockX = 88 - (clockWidth >> 1);
	/**
	 * The shift binds after the subtraction, so this is (16 - 8 - DIGIT_WIDTHS[1]) / 2. paintBoard
	 * uses it only for the two-digit row number 10; single digits are drawn at x 4.
	 */
	private static final int rowNumberX = 16 - (8 + Constants.DIGIT_WIDTHS[1]) >> 1;

	/**
	 * Fixed theme colours for the about menu, which paintMenu draws with these instead of the
	 * selected section's mode.color values, so it looks the same in every section.
	 */
	private static final int colorHighlight = Theme.COLORS[8][0];
	private static final int colorAccent = Theme.COLORS[3][0];
	private static final int colorShadow = Theme.COLORS[5][0];
	private static final int colorBorder = Theme.COLORS[7][0];
	private static final int colorFrame = Theme.COLORS[2][0];
	private static final int colorFill = Theme.COLORS[5][0];
	private static final int colorLine = Theme.COLORS[6][0];

	private static final int OUTLINED_TEXT_COLOR = -16777216;
	private static final int NORMAL_TEXT_COLOR = -16769731;
	private static final int WHITE_TEXT_COLOR = -1;
	private static final int WARNING_TEXT_COLOR = -1237980;
	private static final int WARNING_COLOR = -65536;
	/**
	 * Text block heights are computed throughout as lines * 15 - 3, leaving out the gap after the
	 * last line; for example, three lines are 42 pixels tall.
	 */
	private static final int TXT_LINE_SPACING = 15;

	// pause timers
	private static final int PAUSE_EVALUATED = 1500;
	/**
	 * Milliseconds loaded into timer, which update counts down before any input or state logic
	 * runs. PAUSE_ANNOT follows roundFinished, PAUSE_HOLD separates the counting phases of state
	 * 12, and PAUSE_EVALUATED precedes that screen.
	 */
	private static final int PAUSE_ANNOT = 500;
	private static final int PAUSE_HOLD = 1000;

	// flash timers
	private static final int FLASH_TIME_MIN = 3000;
	/**
	 * resetRound and updateScroll set nextBlink to FLASH_TIME_MIN + randomInt(FLASH_TIME_VAR), so
	 * a board peg flashes every 3000 to 5999 ms while state 0 runs.
	 */
	private static final int FLASH_TIME_VAR = 3000;

	// colors of the arrows around the selected peg
	private static final int[] markerColors = new int[]
	{
		-16735977,
		-13931572,
		-1769472,
		-5054,
		-13551266,
		-6974059,
		-1973791,
		-62323,
		-551908,
		-6396628
	};

	// menu layout types, title ids and item ids
	private static final int[] menuTypes = new int[] { 0, 1, 1, 1, 1, 1, 0, 1, 1, 1, 0 };
	/**
	 * menuTypes, menuTitleIds and menuItemIds run in parallel over menu index 0..10. loadNextStep
	 * builds menus[i] from them. onMenuAction maps a picked position back through
	 * menuItemIds[mid][action], so item ids, not positions, choose the action.
	 */
	private static final int[] menuTitleIds = new int[] { 19, 7, 9, 12, 13, 14, 2, 5, 32, 17, 18 };
	/**
	 * Also serves as menu 5's item list; openMenu(5) puts text 93 in place of the name of any
	 * section above maxSection.
	 */
	private static final int[] sectionNameIds = new int[] { 125, 126, 127, 128, 129, 130 };
	/**
	 * Item 5 of menu 0 has id 25; openMenu(0) rewrites only its text, between texts 25 and 26,
	 * depending on GameCanvas.soundEnabled.
	 */
	private static final int[][] menuItemIds = new int[][]
	{
		{ 6, 7, 8, 12, 14, 25, 9, 15, 16 },
		{ 23, 24 },
		{ 20, 21, 22, 10, 11 },
		{ 27, 28 },
		{ 29, 30, 31 },
		sectionNameIds,
		{ 0, 1 },
		{ 3, 4 },
		{ 3, 4 },
		{ 3, 4 },
		{ 3, 4 }
	};

	// icon index for each entry of the section menu
	private static final int[] sectionIcons = new int[] { 0, 2, 1, 3, 4, 5 };

	// the tutorial's fixed code, also shown as its example row
	private static final int[] tutorialCode = new int[] { 2, 1, 0, 2 };

	// scripted input flags fired by the tutorial steps
	private static final int[][] animTuts = new int[][]
	{
		null, null, null, { 2, 2, 2, 1, 1 }, // 3
		{ 8, 8, 4 }, // 4
		{ 8, 8, 8, 16 }, // 5
		null, null, null, null, null, null, null, { 512, 512, 2048, 2048 }, // 13
		null,
		null
	};

	// delays between the scripted tutorial inputs
	private static final int[][] animTimes = new int[][]
	{
		null, null, null, { 800, 800, 800, 800, 800, 250 }, // 3
		{ 800, 800, 250 }, // 4
		{ 250, 250, 1000, 250 }, // 5
		null, null, null, null, null, null, null, { 800, 800, 800, 250 }, // 13
		null,
		null
	};

	// attributes for scoring boards
	public static final int[] initialOffsets = new int[] { 0, 0, 0, 0, 0, 0 };
	/**
	 * initialOffsets gives the starting displayScore of stage round currentRound in resetRound.
	 * initialScores fills both local tables during loading.
	 */
	public static final int[] initialScores = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public static final int[] defaultNameIds = new int[] { 166, 167, 168, 169, 170, 171, 172, 173, 174, 175 };

	// indices of text elements in text array
	private static final int[] lessonTextIds = new int[] { 99, 100, 101, 102, 103 }; // lesson
	private static final int[] practiceResultIds = new int[] { 107, 108, 109, 110, 111 }; // practice results
	/**
	 * Rows 0, 1 and 4 are indexed by round. Row 3 is used in state 21 when
	 * roundState.hasResult(64) holds, and row 2 otherwise.
	 */
	private static final int[][] opponentTextIds = new int[][]
	{
		{ 39, 40, 41, 42, 43, 44 }, // round names
		{ 45, 46, 47, 48, 49, 50 }, // round quotes
		{ 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68 },
		{ 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86 },
		{ 87, 88, 89, 90, 91, 92 } // invalid guess messages
	};
	private static final int[] unlockTextIds = new int[] { 121, 122, 123, 124 }; // board unlocked
	/**
	 * Indexed by tipPage, which onMenuAction cycles 0..5 each time the tips menu is confirmed.
	 */
	private static final int[] tipTextIds = new int[] { 136, 137, 138, 139, 140, 141 }; // tips
	private static final int[] tutorialTextIds = new int[] { 142, 143, 144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157 }; // tutorial steps
	/**
	 * loadNextStep turns entry n into letterBuffers[n] as a char array; letterBuffers and
	 * entryKeyCodes both have eight entries and go to the TextEntry together.
	 */
	private static final int[] letterTextIds = new int[] { 187, 188, 189, 190, 191, 192, 193, 194 }; // letters per key

	// letter buffers as character arrays
	private static char[][] letterBuffers = new char[8][];

	// key codes handled by the text entry
	private static final int[] entryKeyCodes = new int[] { '2', '3', '4', '5', '6', '7', '8', '9' };

	// music track for each section
	private static final int[] sectionMusic = new int[] { 4, 1, 0, 2, 5, 3 };

	// key code sequences for the hidden shortcuts
	private static final int[][] keyCodeSequences = new int[][] { new int[] { '1', '1', '7', '7', '1' }, new int[] { '1', '7', '7', '1', '1' } };

	/** END Game screen resources **/

	// controller
	private GameCanvas canvas;

	// screen state
	public int screenState;

	// state restored when the pause menu is left
	private int pendingAction;

	/**
	 * Created on the first call of randomInt, seeded with the current time.
	 */
	private static Random random;

	// frame timing
	private long lastFrameTime;
	/**
	 * Milliseconds since the previous update; 0 on the first frame after resetTimer, so time spent
	 * outside the loop does not jump animations forward.
	 */
	private int frameDelta;

	// blocks the automatic logic while positive
	private int timer;

	// buffer for time text
	private StringBuffer timeBuffer = new StringBuffer();

	/**
	 * Step counter of loadNextStep, advanced once per call. Steps 1 to 6 load sections 0 to 5, and
	 * step 11 ends the loading.
	 */
	public int processState = 0;

	// sliding sections
	private Theme[] sections = new Theme[6];
	/**
	 * Index into sections; chooses the board theme, the board music in state 0, and whether pegs
	 * flash (sections 2 to 5).
	 */
	private int selectedSection;

	// page of the tips
	private int tipPage;

	private boolean onlineLoaded;
	private int bestScore;
	private boolean newRecord = false;
	private boolean unlockPending;

	// modes
	private GameMode currentMode;
	/**
	 * timeMode backs modes 0, 1 and 2; the tutorial runs on practiceMode, so restoreSelection can
	 * return to the timed board afterwards.
	 */
	private GameMode timeMode;
	private GameMode practiceMode;

	// round state
	private Board roundState;

	// peg selection state
	private PegRow pegSelection;

	// last round peg selection
	private PegRow lastRoundSelection;

	// row of the last guess while its feedback is animated
	private PegRow lastGuess;

	// current cursor index in peg row, 4 is the confirm button
	private int cursorIndex;
	/**
	 * Number of feedback pegs in the latest result, hits plus colour-only hits.
	 */
	private int matchCount;
	/**
	 * -1 when no score screen link is active, 0 after a highscore entry (the next confirm returns
	 * to the main menu), 4 after onResult (menu states link the table back to menu 4 and then menu
	 * 0).
	 */
	private int scoreMenuIndex = -1;
	/**
	 * Keeps the round that roundFinished was scoring in stage mode, since roundFinished resets
	 * currentRound to 0 in that case.
	 */
	private int effectiveRound;
	private int onlineRank;
	/**
	 * Score shown on the result screen; state 12 raises it by one per counted second and by 20 per
	 * counted row.
	 */
	private int displayScore;
	private int stageScore;
	/**
	 * Play time in ms, advanced only in states 0 and 15 and capped at 3599000, which is 59:59, the
	 * most the clock in paintBoard can show.
	 */
	private int elapsedMillis;
	/**
	 * Set by the back key in state 0; update then builds the hit and miss text for the last row
	 * and moves to state 14, which clears it.
	 */
	private boolean rowInfoPending;

	// evaluation counters
	private int rowsLeft;
	private int timeRemaining;
	/**
	 * timeTarget and rowTarget are the bonuses set when state 10 is confirmed, and timeCounted and
	 * rowCounted count up to them. stageTarget is the stage total that stageScore counts up to.
	 */
	private int timeTarget;
	private int rowTarget;
	private int timeCounted;
	private int rowCounted;
	private int stageTarget;

	// scroll states
	private int scroll;
	/**
	 * Board scroll runs from scrollStart to scrollTarget over scrollTime ms, with scrollRemaining
	 * counting down; updateScroll interpolates scroll between them.
	 */
	private int scrollStart;
	private int scrollTarget;
	private int scrollRemaining;
	private int scrollTime;
	private boolean scrolling;

	// feedback peg animation
	private int[] countdowns = new int[4];
	/**
	 * Per feedback peg: -1 hidden while countdowns runs, then 0, 1 and 2 at 50 ms steps; 3 marks a
	 * slot with no feedback peg. paintBoard draws a peg only when its state is 0 or more.
	 */
	private int[] pegStates = new int[4];

	/**
	 * Stage round index 0..5; load resets it to 0 when the saved value is 6 or more.
	 */
	private int currentRound;

	// highest unlocked section
	private int maxSection = 1;

	// mode to start after the continue dialog
	private int pendingChoice;

	// tutorial state
	private boolean introActive;
	/**
	 * stepIndex is the tutorial step 0..15, and textScroll is the first visible line, moved in
	 * pages of five. textLines is the wrapped line count of the step text.
	 */
	private int stepIndex;
	private int textScroll;
	private int textLines;
	/**
	 * Key bits OR-ed in by the scripted tutorial steps; checkInput reads them with the same bit
	 * values as GameCanvas.isKeyPressed and clears them.
	 */
	private int inputFlags;
	/**
	 * True while the scripted input of a tutorial step plays; checkInput then takes only
	 * inputFlags as input.
	 */
	private boolean pause;
	private int animStep;
	private int animTimer;

	// indices for key code sequences
	private int[] comboIndex = new int[2];

	private boolean busy;
	private int cooldown;
	private int blinkTimer;

	private String titleText;
	private String subtitleText;
	/**
	 * Wrapped text for paintLines; each state that shows text rewraps titleText or another string
	 * into it.
	 */
	private String[] lines;

	// menus
	private Menu[] menus;
	private Menu textMenu;
	private Menu scoreTable;
	private Menu aboutMenu;
	private Menu tipsMenu;
	private Menu activeMenu;
	/**
	 * Passed once to canvas.showMenu on the next menu-state frame, then cleared; showText sets it
	 * for the tips pages.
	 */
	private boolean menuFlag;

	// score counting animation
	private int animFrameIters;
	/**
	 * Counting phase of state 12: 0 time bonus, 1 row bonus, 2 stage total, 3 done. animFrameIters
	 * holds the ms not yet spent on counting.
	 */
	private int evalPhase;

	// flashing pegs on the board
	private int nextBlink;
	private int flashTimer;
	/**
	 * Row and peg position of the current flash; paintBoard flashes only a played row in sections
	 * 2 to 5.
	 */
	private int flashPeg;
	private int flashSlot;

	// bar graphics coordinates
	private int barWidth;

	// animated text box size and its move
	private int boxWidth;
	/**
	 * Current size of the animated text box; a 1 x 1 box counts as closed. startWidth and
	 * targetWidth, with their heights, bound the running resize.
	 */
	private int boxHeight;
	private int startWidth;
	private int startHeight;
	private int targetWidth;
	private int targetHeight;
	private int resizeTimer;
	private boolean moving;

	/**
	 * Top y of the wrapped text in the current state, derived from the line count so that the text
	 * block centres on a fixed point.
	 */
	private int textY;

	// lesson index and number of lessons per practice run
	private int lessonIndex = 0;
	/**
	 * Lessons per practice run, changed with up and down in state 24 and kept within 2..5.
	 */
	private int lessonCount = 2;

	private TextEntry entryField;

	private boolean barFull;
	private boolean fastForward;
	private boolean blinkOn;
	private boolean cheatUsed;
	private int barSpeed;
	private int barY;

	// highscore tables
	private int[] highScores = new int[10];
	private int[] highStages = new int[10];
	private int[] onlineScores = new int[10];
	private String[] highNames = new String[10];
	private String[] stageNames = new String[10];
	private String[] onlineNames = new String[10];
	private String lastEntry = "";
	/**
	 * Row of the fresh entry in the shown highscore table, drawn in the warning colour by
	 * paintMenu; -1 for none.
	 */
	private int newRankIndex = -1;

	// images
	public static Sprite[] menuArrows;
	private Sprite titleImage;
	private Sprite menuImage;
	private Sprite[] pegImages;
	private Sprite[] miniPegImages;
	private Sprite[] facialImages = new Sprite[6];
	private Sprite[] sliderArrowImages;
	private Sprite[] numberImages;
	private Sprite[] menuIcons;
	private Sprite[] tutorialIcons;

	// constructor
	public GameScreen(GameCanvas canvas)
	{
		this.canvas = canvas;
		// The two arrow sprites are loaded here instead of in loadNextStep, and paintArrow uses
		// them for menu arrows as well as board arrows.
		menuArrows = new Sprite("menuarrows.png").split(2);
	}

	private void scrollToRow(int rowIndex)
	{
		// Scrolls so that row rowIndex is at the top of the view: row 9 gives 0; row 0 gives 288,
		// which scrollTo clamps to 176.
		scrollTo((10 - (rowIndex + 1)) * 32);
	}

	private void scrollBy(int dY)
	{
		scrollTo(scroll + dY);
	}

	/**
	 * The board is 10 rows of 32 pixels, 320 in all, and the view from y 13 to 157 is 144 tall, so
	 * scroll ranges over 0..176. The duration is 250 ms per 32 pixels, capped at 500 ms: a 32
	 * pixel move takes 250 ms, and any move over 64 pixels takes 500.
	 */
	private void scrollTo(int y)
	{
		// Clamping keeps the view inside the board whatever offset scrollBy asks for.
		if (y < 0)
			y = 0;
		else if (y > 176)
			y = 176;

		scrollStart = scroll;
		scrollTarget = y;

		int dY = y - scroll;

		// Returning before scrolling is set keeps updateScroll from dividing by a zero scrollTime.
		if (dY == 0)
			return;

		if (dY < 0)
			dY = -dY;

		// Uses the absolute distance, so moves up and down take equal time.
		scrollTime = dY * 250 / 32;
		if (scrollTime > 500)
			scrollTime = 500;
		scrollRemaining = scrollTime;
		scrolling = true;
	}

	/**
	 * Called repeatedly by the canvas during loading; each call does one step and returns true
	 * only after step 11, when every resource and menu exists. Step 0 must run first because it
	 * creates the Theme objects that steps 1 to 6 load.
	 */
	public final boolean loadNextStep()
	{
		boolean finished = false;

		switch (processState)
		{
			case 0:
				GameCanvas.setLoadingPhase(0);
				Theme.loadShared();

				// Creates all six section themes at once, while their loading is split over
				// processState 1 to 6.
				for (int i = 6; --i >= 0;)
					sections[i] = new Theme(i);

				menuImage = new Sprite("menuScreen.png");
				titleImage = new Sprite("titleScreen.png");
				break;

			case 7:
				GameCanvas.setLoadingPhase(1);

				for (int i = 0; i < 6; i++)
					facialImages[i] = new Sprite("facials" + i + ".png");

				break;

			case 8:
				menuIcons = new Sprite("menuIcons.png").split(7);
				numberImages = new Sprite("numbers.png").split(12);
				break;

			case 9:
				miniPegImages = new Sprite("miniScorePegs.png").split(3);
				pegImages = new Sprite("preroundPegs.png").split(11);
				sliderArrowImages = new Sprite("sliderArrows.png").split(2);
				break;

			case 10:
				tutorialIcons = new Sprite("tutorialIcons.png").split(2);
				break;

			case 11:
				menus = new Menu[11];
				int index = 11;

				while (--index >= 0)
				{
					String title = null;
					// A negative title id would leave the menu without a title.
					if (menuTitleIds[index] >= 0)
						title = Main.texts[menuTitleIds[index]];

					String[] items = new String[menuItemIds[index].length];
					int j = items.length;
					while (--j >= 0)
						items[j] = Main.texts[menuItemIds[index][j]];

					menus[index] = new Menu(title, items, menuTypes[index]);
				}

				// Type 2 menus with no items yet; showText fills them with wrapped lines.
				textMenu = new Menu(null, new String[0], 2);
				tipsMenu = new Menu(null, new String[0], 2);

				timeMode = new GameMode(this);
				// Both modes take this screen, and setup is called on them only when a mode is
				// entered.
				practiceMode = new GameMode(this);
				pegSelection = new PegRow(4);
				lastRoundSelection = new PegRow(4);
				lastGuess = new PegRow(4);

				// Both tables start with ten default names from defaultNameIds, matching the fixed
				// table size.
				for (int n = 10; --n >= 0;)
				{
					highScores[n] = initialScores[n];
					highStages[n] = initialScores[n];
					onlineScores[n] = 0;
					highNames[n] = Main.texts[defaultNameIds[n]];
					stageNames[n] = Main.texts[defaultNameIds[n]];
					onlineNames[n] = "";
				}

				// Its ten items are never filled; for this menu, paintMenu draws names and values
				// straight from the highscore arrays picked by screenState.
				scoreTable = new Menu(null, new String[10], 2);

				entryField = new TextEntry(letterBuffers, entryKeyCodes, 1000, 10);

				canvas.prepare(1);

				// initialize letter buffer
				for (int n = 8; --n >= 0;)
					letterBuffers[n] = Main.texts[letterTextIds[n]].toCharArray();

				// Step 11 is the last step, so the caller stops once this returns true;
				// processState is still advanced to 12.
				finished = true;
				break;

			// processState 1 to 6 land here and load sections 0 to 5, which step 0 created.
			default:
				GameCanvas.setLoadingPhase(0);
				sections[processState - 1].load();
				break;
		}

		// Advanced after every step, so each call runs the next step.
		++processState;
		return finished;
	}

	/**
	 * cycle true restarts stage mode at round 0 with a stage score of 0; switchMode(1, false)
	 * keeps currentRound, for the continue choice and for each following round.
	 */
	private void enterMode(int mode)
	{
		switchMode(mode, true);
	}

	private void switchMode(int mode, boolean cycle)
	{
		startWidth = 1;
		startHeight = 1;

		switch (mode)
		{
			case 0:
				pause = false;
				introActive = false;
				currentMode = timeMode;
				currentMode.setup(mode, 2, 4, 8, 10);
				resetRound(true);
				setState(0);
				break;

			case 1:
				pause = false;
				introActive = false;

				// Only a fresh stage run clears the round and stage score; continuing keeps both
				// from the last save.
				if (cycle)
				{
					currentRound = 0;
					stageScore = 0;
				}

				currentMode = timeMode;
				// roundColors and roundRepeats are indexed by currentRound, 0..5.
				currentMode.setup(mode, 2, 4, roundColors[currentRound], 10);
				resetRound(roundRepeats[currentRound]);
				resizeBox(156, 93, 3);
				setState(20);
				break;

			case 2:
				pause = false;
				introActive = false;
				currentMode = timeMode;
				currentMode.setup(mode, 2, 4, 8, 10);
				lessonIndex = 0;
				resetRound(true);
				resizeBox(152, 72, 3);
				setState(24);
				break;

			case 3:
				currentMode = practiceMode;
				currentMode.setup(mode, 2, 4, 8, 10);
				resetRound(true);
				stepIndex = -1;
				nextTutorialStep();
				setState(0);
				break;

			default:
				break;
		}

		if (mode == 3)
			playMusic(2);
	}

	/**
	 * Starts a new board in currentMode and resets the cursor, selection, flash timer and clock.
	 * subRound goes to GameMode.start unchanged; stage rounds pass roundRepeats here.
	 */
	private void resetRound(boolean subRound)
	{
		currentMode.start(subRound);
		roundState = currentMode.getBoard();

		// reset all vars
		cursorIndex = 0;
		pegSelection.clear();
		lastGuess.clear();

		nextBlink = FLASH_TIME_MIN + randomInt(FLASH_TIME_VAR);
		// The largest scroll, which shows rows 0 to 3, where the first guesses go.
		scroll = 176;
		displayScore = 0;

		// initial offset
		if (currentMode.type == 1)
			displayScore = initialOffsets[currentRound];

		// tutorial uses a fixed secret code
		if (currentMode.type == 3)
			roundState.code.set(tutorialCode);

		elapsedMillis = 0;
	}

	/**
	 * Scores the current selection, stores it as the next board row and starts the feedback
	 * animation in state 1. Example: result 0x21 is 2 hits and 1 colour-only hit, so matchCount is
	 * 3, countdowns are 200, 400, 600 and 0 ms, and pegStates are -1, -1, -1 and 3.
	 */
	private void submitGuess()
	{
		lastGuess.clear();
		// lastGuess is the row paintBoard draws for the newest board row, so its pegs slide in
		// over 600 ms.
		lastGuess.animateTo(pegSelection.pegs, 600);

		int[] code = roundState.code.values;
		int result = countMatches(pegSelection.pegs, code, 4);
		roundState.addRow(pegSelection.pegs, result);
		scrollToRow(roundState.rowCount - 1);

		// number of feedback pegs to animate
		matchCount = (result & 0xf) + (result >> 4);

		// Staggers the feedback pegs 200 ms apart; slots past matchCount start at state 3 and are
		// never animated.
		for (int pegIndex = 0, delay = 200; pegIndex < 4; pegIndex++, delay += 200)
		{
			countdowns[pegIndex] = pegIndex < matchCount ? delay : 0;
			pegStates[pegIndex] = pegIndex < matchCount ? -1 : 3;
		}

		setState(1);
	}

	private void roundFinished()
	{
		currentMode.finish();

		// 64 is 4 << 4 in countMatches' packing, all four pegs exact, which leads to state 10; any
		// other result leads to state 11.
		if (roundState.getResult() == 64)
			setState(10);
		else
		{
			if (currentMode.type == 1)
			{
				// Saving with currentRound 0 makes a later stage run start over after this round.
				effectiveRound = currentRound;
				currentRound = 0;
				canvas.saveRecord(1);
			}
			setState(11);
		}

		// Resets the result bar that update grows in states 10 and 11 around y 57, and waits
		// PAUSE_ANNOT ms before it starts.
		barWidth = 0;
		barSpeed = 1;
		barY = 57;
		barFull = false;
		timer = PAUSE_ANNOT;
	}

	private void showLesson()
	{
		titleText = Main.texts[lessonTextIds[lessonIndex]];
		lines = wrapText(Media.FONT, titleText, 166);
		setState(13);
	}

	/**
	 * Sets the state and prepares its music and text; setFrameDelay(20) runs on every call.
	 */
	private void setState(int state)
	{
		screenState = state;

		switch (state)
		{
			case 0:
				playMusic(introActive ? 2 : sectionMusic[selectedSection]);
				break;

			case 10:
			case 11:
				playMusic(state == 10 ? 8 : 7);
				titleText = Main.texts[106];
				lines = wrapText(Media.FONT, titleText, 152);
				// Centres the text on y 106: for 2 lines the height is 27, so textY is 106 - 13 =
				// 93.
				textY = 106 - (lines.length * TXT_LINE_SPACING - 3 >> 1);
				break;

			case 12:
				if (currentMode.type == 2)
				{
					subtitleText = Main.texts[practiceResultIds[lessonIndex]];
					break;
				}
				subtitleText = Main.texts[104];
				break;

			case 13:
			{
				// Lesson and message text centred on y 80; the box is 67 tall unless the text
				// exceeds 57, then text height + 10. Example: 5 lines give 72, so the box is 82.
				int textHeight = lines.length * TXT_LINE_SPACING - 3;
				int height = 67;
				textY = 80 - (textHeight >> 1);
				if (textHeight > 57)
					height = textHeight + 10;
				resizeBox(176, height, 3);
				break;
			}

			case 20:
			{
				String name = Main.texts[opponentTextIds[0][currentRound]];
				subtitleText = Main.texts[165] + " " + (currentRound + 1) + "/6 : " + name;
				titleText = "\"" + Main.texts[opponentTextIds[1][currentRound]] + "\"";
				lines = wrapText(Media.FONT, titleText, 140);
				textY = 115 - (lines.length * TXT_LINE_SPACING - 3 >> 1);
				break;
			}

			case 21:
			{
				if (currentMode.type == 2)
					titleText = Main.texts[113];
				else
				{
					// Three quotes per round: round r uses entries 3r to 3r + 2, which is why
					// opponentTextIds[2] and [3] hold 18 = 6 * 3 ids.
					int quote = currentRound * 3 + randomInt(3);
					if (roundState.hasResult(64))
					{
						String name = Main.texts[opponentTextIds[0][effectiveRound]];
						subtitleText = Main.texts[165] + " " + (effectiveRound + 1) + "/6 : " + name;
						titleText = "\"" + Main.texts[opponentTextIds[3][quote]] + "\"";
					}
					else
					{
						String name = Main.texts[opponentTextIds[0][currentRound]];
						subtitleText = Main.texts[165] + " " + (currentRound + 1) + "/6 : " + name;
						titleText = "\"" + Main.texts[opponentTextIds[2][quote]] + "\"";
					}
				}
				lines = wrapText(Media.FONT, titleText, 140);
				int textHeight = lines.length * TXT_LINE_SPACING - 3;
				textY = 124 - (textHeight >> 1);
				if (currentMode.type == 2)
					textY = 150 - (textHeight >> 1);
				break;
			}

			case 22:
				// Indexed by the newly raised maxSection, so maxSection 2 shows the first entry.
				titleText = Main.texts[unlockTextIds[maxSection - 2]];
				lines = wrapText(Media.FONT, titleText, 152);
				textY = 143 - (lines.length * TXT_LINE_SPACING - 3 >> 1);
				break;

			case 23:
				titleText = Main.texts[115];
				lines = wrapText(Media.FONT, titleText, 152);
				playMusic(6);
				break;

			default:
				break;
		}

		canvas.setFrameDelay(20);
	}

	/**
	 * There are 16 steps, one per tutorialTextIds entry. Past the last step the timed board and the
	 * player's selection are restored and the main menu opens.
	 */
	private void nextTutorialStep()
	{
		++stepIndex;

		// Step 16 is past the end, so the tutorial closes and the timed game is put back.
		if (stepIndex >= 16)
		{
			restoreSelection();
			openMenu(0);
			return;
		}

		textScroll = 0;
		introActive = true;
		pause = false;

		titleText = Main.texts[tutorialTextIds[stepIndex]];
		lines = wrapText(Media.FONT, titleText, 152);
		textLines = lines.length;
		resizeBox(162, 92, 3);
	}

	/**
	 * Confirm in the tutorial first pages through the text five lines at a time, then plays the
	 * step's scripted input if it has any, else moves to the next step. Example: 7 lines take one
	 * page move and then the next press.
	 */
	private void advanceText()
	{
		// move one page forward in text or start the scripted input
		if (textScroll + 5 < textLines)
		{
			textScroll += 5;
			return;
		}

		// The scripted run begins on the next update, because animTimer 0 fires at once and
		// animStep -1 moves to the first flag.
		if (animTuts[stepIndex] != null)
		{
			pause = true;
			animTimer = 0;
			animStep = -1;
			return;
		}

		nextTutorialStep();
	}

	/**
	 * One frame of logic. The order matters: scroll and box animations always advance, but while
	 * they run nothing else does; timer then holds back input; checkInput runs before the scripted
	 * flags are added, so those flags act on the next frame.
	 */
	public final void update()
	{
		long curr = System.currentTimeMillis();
		// Without the zero on the first frame, the first delta would be the full clock value.
		frameDelta = lastFrameTime == 0L ? 0 : (int) (curr - lastFrameTime);
		lastFrameTime = curr;

		updateScroll(frameDelta);
		// Input and state logic wait until every scroll and box resize has finished.
		if (moving || scrolling)
			return;

		if (cooldown > 0)
			cooldown -= frameDelta;

		// While timer is positive, only the countdown runs, and input is not read.
		if (timer > 0)
		{
			timer -= frameDelta;
			return;
		}

		// Reading input after the timer check means keys pressed during a pause are handled once
		// it ends, unless isBusy cleared them.
		checkInput();

		// scripted tutorial input
		if (pause)
		{
			animTimer -= frameDelta;
			if (animTimer <= 0)
			{
				++animStep;
				int[] steps = animTuts[stepIndex];
				if (animStep < steps.length)
				{
					// Flags accumulate until checkInput reads and clears them; each flag then
					// waits its animTimes delay before the next one.
					inputFlags |= steps[animStep];
					animTimer = animTimes[stepIndex][animStep];
				}
				else
					nextTutorialStep();
			}
		}

		// checkInput may just have set timer, as in state 10's confirm, so the state logic waits
		// as well.
		if (timer > 0)
			return;

		switch (screenState)
		{
			case 0:
				// Builds the text for the newest row: result 0x12 gives one line with 1 hit and
				// one line with 2 colour-only hits, and 0 gives text 133.
				if (rowInfoPending)
				{
					textScroll = 0;
					int result = roundState.results[roundState.rowCount - 1];
					int hits = result >> 4;
					int misses = result & 0xf;
					titleText = "";
					if (result > 0)
					{
						if (hits > 0)
						{
							titleText = Main.replace(Main.texts[131], "%num%", "" + hits);
							if (misses > 0)
								titleText = titleText + "\n";
						}
						if (misses > 0)
							titleText = titleText + Main.replace(Main.texts[132], "%num%", "" + misses);
					}
					else
						titleText = Main.texts[133];

					lines = wrapText(Media.FONT, titleText, 152);
					textY = 57 - (lines.length * TXT_LINE_SPACING - 3 >> 1);
					resizeBox(162, 82, 3);
					setState(14);
				}
				elapsedMillis += frameDelta;
				// Caps the clock at 59:59 so the two minute digits of paintBoard stay in range.
				if (elapsedMillis > 3599000)
					elapsedMillis = 3599000;
				return;

			case 1:
				if (pegSelection.isAnimating())
					return;

				if (lastGuess.isAnimating())
					return;

				// In the tutorial, steps 0 to 7 hold the feedback here until the text is
				// confirmed.
				if (introActive && stepIndex < 8)
					return;

				// evaluate animation states
				boolean animationFinished = true;
				// Each peg waits its countdown, then steps from -1 to 2 at 50 ms intervals.
				// Example: peg 1 reaches state 0 at 400 ms and state 2 at 500 ms. The round
				// continues only when no peg is below 2.
				for (int peg = 0; peg < 4; ++peg)
				{
					if (pegStates[peg] < 2)
					{
						countdowns[peg] -= frameDelta;
						if (countdowns[peg] <= 0)
						{
							++pegStates[peg];
							countdowns[peg] += 50;
						}
						animationFinished = false;
					}
				}

				if (!animationFinished)
					return;

				// The game continues unless the row scored 64 or the board is full; either of
				// those finishes the round.
				if (roundState.getResult() != 64 && !roundState.full)
				{
					if (currentMode.type == 2)
					{
						// Practice moves to the next lesson after each guess, wrapping after
						// lessonCount lessons.
						lessonIndex++;
						if (lessonIndex == lessonCount)
							lessonIndex = 0;
						showLesson();
					}
					else
						setState(0);
				}
				else
					roundFinished();

				cursorIndex = 0;
				return;

			case 10:
			case 11:
				if (barFull)
				{
					// Once the bar is full, the selection animation keeps restarting until confirm
					// leaves the state.
					if (!pegSelection.isAnimating())
						pegSelection.animate();
					return;
				}

				// Widths grow 1, 4, 9, 16, 25, 36 because barSpeed rises by 2 per frame; the check
				// passes after 36, so the bar stops after six frames.
				if (barWidth >= 26)
				{
					barFull = true;
					return;
				}

				// barY keeps the bar centred on y 57; at width 36 it is 39.
				barWidth += barSpeed;
				barY = 57 - (barWidth >> 1);
				barSpeed += 2;
				return;

			case 12:
				animFrameIters += frameDelta;

				switch (evalPhase)
				{
					case 0:
						// One point per 3 ms of frame time, or all at once in fast-forward.
						// Example: 250 s left counts in 750 ms.
						while (timeCounted < timeTarget && (animFrameIters >= 3 || fastForward))
						{
							timeCounted++;
							displayScore++;
							animFrameIters -= 3;
						}
						if (timeCounted >= timeTarget)
						{
							timeCounted = timeTarget;
							timer = PAUSE_HOLD;
							if (fastForward)
								timer = 0;
							evalPhase += 1;
						}
						break;

					case 1:
						// Row bonus counts 20 points per 80 ms, one remaining row per step.
						while (rowCounted < rowTarget && (animFrameIters >= 80 || fastForward))
						{
							rowCounted += 20;
							displayScore += 20;
							animFrameIters -= 80;
						}
						if (rowCounted >= rowTarget)
						{
							rowCounted = rowTarget;
							if (currentMode.type == 1)
							{
								timer = PAUSE_HOLD;
								if (fastForward)
									timer = 0;
								evalPhase += 1;
								break;
							}
							// Only stage mode counts phase 2; the other modes skip from phase 1
							// straight to 3.
							evalPhase += 2;
						}
						break;

					case 2:
						// Phase 2 raises stageScore by one per 3 ms up to stageTarget, without
						// touching displayScore.
						while (stageScore < stageTarget && (animFrameIters >= 3 || fastForward))
						{
							stageScore++;
							animFrameIters -= 3;
						}
						if (stageScore >= stageTarget)
						{
							stageScore = stageTarget;
							evalPhase += 1;
						}
						break;

					default:
						break;
				}

				// The box reaches 1 x 1 only after confirm in phase 3 closes it. Type 0 then goes
				// to name entry if the score ranks, type 1 to the round comment, and type 2 back
				// to the menu.
				if (boxWidth == 1 && boxHeight == 1)
				{
					switch (currentMode.type)
					{
						case 0:
							newRankIndex = findRank(highScores, displayScore);
							if (newRankIndex >= 0)
							{
								setState(23);
								resizeBox(166, 37, 3);
								return;
							}
							openMenu(0);
							return;

						case 1:
							setState(21);
							resizeBox(156, 82, 3);
							return;

						case 2:
							openMenu(0);
							return;

						default:
							return;
					}
				}
				return;

			case 13:
			case 20:
				if (!moving && boxWidth == 1 && boxHeight == 1)
					setState(0);
				return;

			case 15:
				elapsedMillis += frameDelta;
				if (elapsedMillis > 3599000)
					elapsedMillis = 3599000;
				return;

			case 21:
				// Because update returns early while moving, a 1 x 1 target here means the box has
				// finished closing.
				if (targetWidth == 1)
				{
					if (targetHeight != 1)
						return;

					// When roundState.hasResult(64) holds, the run returns to the menu without
					// advancing currentRound.
					if (roundState.hasResult(64))
					{
						openMenu(0);
						return;
					}

					++currentRound;
					// After the sixth round the run ends: the unlock message comes first if due,
					// then the name entry if stageScore ranks.
					if (currentRound >= 6)
					{
						currentRound = 0;
						newRankIndex = findRank(highStages, stageScore);
						// State 22 checks newRankIndex itself when its box closes, so the name
						// entry still follows the unlock text.
						if (unlockPending)
						{
							setState(22);
							resizeBox(166, 82, 3);
							return;
						}
						if (newRankIndex >= 0)
						{
							setState(23);
							resizeBox(166, 37, 3);
							return;
						}
						openMenu(0);
						return;
					}

					// The next round starts in stage mode without resetting currentRound or
					// stageScore.
					switchMode(1, false);
				}
				return;

			case 22:
				if (boxWidth == 1 && boxHeight == 1)
				{
					if (newRankIndex >= 0)
					{
						setState(23);
						resizeBox(166, 37, 3);
						return;
					}
					openMenu(0);
				}
				return;

			case 23:
				// The entry field advances every frame, even while the box closes.
				entryField.update(frameDelta);
				if (boxWidth == 1 && boxHeight == 1)
				{
					showScoreTable(currentMode.type == 1 ? 31 : 30);
					// With scoreMenuIndex 0, the next confirm on the table returns to the main
					// menu, and the fresh entry stays highlighted until then.
					scoreMenuIndex = 0;
				}
				return;

			case 24:
				if (!moving && boxWidth == 1 && boxHeight == 1)
					showLesson();
				return;

			case 30:
			case 31:
			case 32:
			case 60:
				// Menu states hand activeMenu to the canvas on every frame; menuFlag is passed
				// only once.
				canvas.showMenu(activeMenu, menuFlag);
				menuFlag = false;
				if (scoreMenuIndex > -1)
				{
					// After an online result, the table's back step goes to menu 4 and then menu
					// 0; in other cases the link is removed.
					if (scoreMenuIndex == 4)
					{
						activeMenu.parent = menus[scoreMenuIndex];
						activeMenu.parent.parent = menus[0];
						activeMenu.selected = 0;
						return;
					}
					activeMenu.parent = null;
					activeMenu.selected = 0;
				}
				return;

			case 34:
				if (boxWidth == 1 && boxHeight == 1)
					showScoreTable(32);
				return;

			default:
				return;
		}
	}

	/**
	 * Starts a 300 ms resize of the text box to width and height. Bits 1 and 2 of action first collapse
	 * the width or height to 1, so the box grows from nothing. A 1 x 1 box is the closed state:
	 * resizeBox(1, 1, 0) shrinks the open box, and update advances once boxWidth and boxHeight both
	 * reach 1.
	 */
	private void resizeBox(int width, int height, int action)
	{
		if ((action & 1) > 0)
			boxWidth = 1;

		if ((action & 2) > 0)
			boxHeight = 1;

		startWidth = boxWidth;
		startHeight = boxHeight;
		targetWidth = width;
		targetHeight = height;
		resizeTimer = 300;
		moving = true;

		canvas.setFrameDelay(20);
	}

	/**
	 * Advances scrolling, the box resize, both peg row animations, the flash and the
	 * confirm-button blink by delta ms. update calls it before its early returns, so these keep
	 * running while input is held back.
	 */
	private void updateScroll(int delta)
	{
		if (scrolling)
		{
			scrollRemaining -= delta;
			if (scrollRemaining <= 0)
			{
				scroll = scrollTarget;
				scrolling = false;
			}
		}

		// Linear scroll: from 176 to 112 in 500 ms, after 250 ms scroll is 176 - 64 * 250 / 500 =
		// 144.
		if (scrolling)
		{
			int done = scrollTime - scrollRemaining;
			int diff = scrollTarget - scrollStart;
			scroll = scrollStart + diff * done / scrollTime;
		}

		// the row info box waits for the board to scroll
		if (screenState == 14 && scrolling)
			return;

		// At the end of the resize the start size is set to the target, so the interpolation below
		// stops changing the box.
		if (moving)
		{
			resizeTimer -= delta;
			if (resizeTimer <= 0)
			{
				boxWidth = startWidth = targetWidth;
				boxHeight = startHeight = targetHeight;
				moving = false;
			}
		}

		// interpolate the size of the text box
		int done = 300 - resizeTimer;
		// Linear resize over 300 ms from start to target size. Example: growing the height from 1
		// to 82 gives 1 + 81 * 150 / 300 = 41 halfway. After the move, prev equals target, so the
		// differences are zero and nothing changes.
		int diffX = targetWidth - startWidth;
		int diffY = targetHeight - startHeight;
		if (diffX != 0)
			boxWidth = startWidth + diffX * done / 300;
		if (diffY != 0)
			boxHeight = startHeight + diffY * done / 300;

		pegSelection.update(delta);
		lastGuess.update(delta);

		// flashing pegs and blinking confirm button on the board
		if (screenState == 0)
		{
			nextBlink -= delta;
			if (flashTimer > 0)
				flashTimer -= delta;
			else if (nextBlink < 0)
			{
				nextBlink = FLASH_TIME_MIN + randomInt(FLASH_TIME_VAR);
				flashTimer = 500;

				// pick a visible played row
				int top = (320 - (scroll + 144)) / 32;
				int bottom = (320 - scroll) / 32;
				if (bottom > roundState.rowCount)
					bottom = roundState.rowCount;

				// Picks a visible row at random. At scroll 176, top is 0 and bottom is 144 / 32 =
				// 4, limited to rowCount, so with 2 rows the slot is 0 or 1.
				flashSlot = top + randomInt(bottom - top);
				flashPeg = randomInt(4);
			}

			// The confirm button blink alternates 400 ms on and 800 ms off.
			blinkTimer -= delta;
			if (blinkTimer < 0)
			{
				blinkOn = !blinkOn;
				blinkTimer = blinkOn ? 400 : 800;
			}
		}

		// Keeps blinkOn set while a guess is evaluated, so state 0 resumes from the on phase.
		if (screenState == 1)
			blinkOn = true;
	}

	/**
	 * Draws the current state over a 176 x 208 screen, then the soft keys. Several states draw
	 * their text only after the box animation ends, because the text would spill out of a box
	 * still growing.
	 */
	public final void paint(Graphics g)
	{
		g.setClip(0, 0, 176, 208);

		switch (screenState)
		{
			case 0:
			case 1:
				paintBoard(g);
				if (introActive)
				{
					g.setClip(0, 0, 176, 208);
					paintTextBox(g, 84, 62, 3);
					// Steps 10 to 12 show the tutorial's fixed code in a small box.
					if (stepIndex >= 10 && stepIndex < 13)
					{
						paintBox(g, 60, 113, 49, 16, 20);
						for (int pegIndex = 0, x = 63; pegIndex < 4; pegIndex++, x += 11)
							pegImages[tutorialCode[pegIndex]].draw(g, x, 116);
					}
					if (!moving)
					{
						int y = 21;
						int remaining = textLines - textScroll;
						// Centres fewer than five lines in the page: 3 lines start at 21 + 15 =
						// 36.
						if (remaining < 5)
							y = 21 + ((5 - remaining) * TXT_LINE_SPACING >> 1);
						g.setClip(0, 0, 176, 208);
						paintLines(g, 84, y, Graphics.TOP | Graphics.HCENTER, textScroll, 5);
						if (textScroll + 5 < textLines)
							tutorialIcons[0].draw(g, 78, 95);
						else if (pause)
							tutorialIcons[1].draw(g, 78, 95);
					}
				}
				break;

			case 10:
			case 11:
			{
				paintBoard(g);
				g.setClip(0, 0, 176, 208);
				int border = -16749709;
				int fill = -16735977;
				if (screenState == 11)
				{
					border = -4784128;
					fill = -512512;
				}
				g.setColor(border);
				// The bar is drawn as a border rectangle, a fill one pixel smaller at top and
				// bottom, and a dark line under it once it is wider than 1.
				g.fillRect(0, barY, 176, barWidth);
				g.setColor(fill);
				g.fillRect(0, barY + 1, 176, barWidth - 2);
				g.setColor(-16777216);
				if (barWidth > 1)
					g.fillRect(0, barY + barWidth, 176, 1);
				if (barFull)
				{
					if (screenState == 10)
						paintText(g, Main.texts[104], 88, 51, Graphics.TOP | Graphics.HCENTER, WHITE_TEXT_COLOR);
					else
					{
						paintText(g, Main.texts[105], 88, 51, Graphics.TOP | Graphics.HCENTER, WHITE_TEXT_COLOR);
						paintBox(g, 88, 89, 166, 49, 17);
						paintLines(g, 88, textY, Graphics.TOP | Graphics.HCENTER, 0, 0);

						// reveal the secret code
						int[] code = roundState.code.values;
						for (int pegIndex = 0, x = 66; pegIndex < 4; pegIndex++, x += 11)
							pegImages[code[pegIndex]].draw(g, x, 124);
					}
				}
				break;
			}

			case 12:
			{
				paintTitle(g, subtitleText, false);
				paintTextBox(g, 88, 143, 3);
				if (currentMode.type == 1)
					facialImages[currentRound].draw(g, 0, 138);

				if (moving)
					break;

				g.setClip(0, 0, 176, 208);

				// Stage mode shows six result fields and the other modes five. Fields 184 and 186
				// get the time and row count added to their label, while 34, 36, 37 and 185 get a
				// right-aligned counter.
				int totalFields = 6;
				if (currentMode.type == 0 || currentMode.type == 2)
					totalFields = 5;

				int curY = 103;
				if (currentMode.type == 1)
					curY = 95;

				for (int index = 0; index < totalFields; index++)
				{
					int field = Constants.RESULT_TEXT_IDS[index];
					String text = Main.texts[field];

					switch (field)
					{
						case 184:
							text = text + ": " + formatTime(elapsedMillis);
							break;

						case 186:
							text = text + ": " + roundState.rowCount;
							break;

						default:
							break;
					}

					int value = -1;
					paintText(g, text, currentMode.type == 1 ? 51 : 18, curY, Graphics.TOP | Graphics.LEFT, NORMAL_TEXT_COLOR);

					switch (field)
					{
						case 34:
							value = displayScore;
							break;

						case 36:
							value = rowCounted;
							break;

						case 37:
							value = stageScore;
							break;

						case 185:
							value = timeCounted;
							break;

						default:
							break;
					}

					if (value != -1)
						paintInt(g, value, 160, curY, Graphics.TOP | Graphics.RIGHT, NORMAL_TEXT_COLOR);

					// The gap to the next field comes from a per-mode spacing table plus 12.
					curY += (currentMode.type == 1 ? Constants.RESULT_SPACING_ROUNDS : Constants.RESULT_SPACING)[index];
					curY += 12;
				}
				break;
			}

			case 13:
				paintBoard(g);
				g.setClip(0, 0, 176, 208);
				paintTextBox(g, 88, 80, 3);
				if (moving)
					return;
				g.setClip(0, 0, 176, 208);
				paintLines(g, 88, textY, Graphics.TOP | Graphics.HCENTER, 0, 0);
				break;

			case 14:
				paintBoard(g);
				if (scrolling)
					break;
				g.setClip(0, 0, 176, 208);
				paintTextBox(g, 84, 62, 3);
				if (moving)
					break;
				g.setClip(0, 0, 176, 208);
				paintLines(g, 84, textY, Graphics.TOP | Graphics.HCENTER, 0, 0);
				break;

			case 15:
			{
				paintBoard(g);
				if (!moving)
				{
					g.setClip(0, 0, 176, 208);
					g.setColor(-13279070);
					g.fillRect(55, 15, 68, 133);
				}
				paintTextBox(g, 88, 81, 3);
				if (moving)
					break;

				// overview of all played rows
				int[][] rows = roundState.rows;
				int y = 16;
				// Lists rows 9 down to 0 from y 16 in 13 pixel steps, 130 in all, which fits the
				// 65 x 130 box that the view key opens.
				for (int row = 10; --row >= 0;)
				{
					g.setClip(0, 0, 176, 208);
					g.setColor(-1);
					g.fillRect(56, y, 65, 13);
					g.setColor(-5529660);
					g.fillRect(106, y, 1, 13);
					if (row < roundState.rowCount)
					{
						int[] pegs = rows[row];
						for (int pegIndex = 0, x = 58; pegIndex < 4; pegIndex++, x += 12)
							pegImages[pegs[pegIndex]].draw(g, x, y + 1);

						int result = roundState.results[row];
						int hits = result >> 4;
						int misses = result & 0xf;
						for (int k = 0; k < 4; k++)
						{
							int px = 107 + Constants.MINI_PEG_X[k];
							int py = y + Constants.MINI_PEG_Y[k];
							// Feedback slots are filled in order: image 0 for each hit, then image
							// 1 for each colour-only hit, and image 2 for the remaining slots.
							int img = 2;
							if (hits > 0)
							{
								img = 0;
								hits--;
							}
							else if (misses > 0)
							{
								img = 1;
								misses--;
							}
							miniPegImages[img].draw(g, px, py);
						}
					}
					else
					{
						for (int k = 0; k < 4; k++)
							miniPegImages[2].draw(g, 107 + Constants.MINI_PEG_X[k], y + Constants.MINI_PEG_Y[k]);
					}
					g.setClip(0, 0, 176, 208);
					if (row > 0)
					{
						g.setColor(-5529660);
						g.fillRect(56, y + 13 - 1, 65, 1);
					}
					y += 13;
				}
				break;
			}

			case 20:
			{
				paintTitle(g, subtitleText, false);
				paintTextBox(g, 88, 129, 3);
				facialImages[currentRound].draw(g, 0, 138);
				if (moving)
					break;
				g.setClip(0, 0, 176, 208);
				paintLines(g, 88, textY, Graphics.TOP | Graphics.HCENTER, 0, 0);
				paintText(g, Main.texts[119], 106, 146, Graphics.TOP | Graphics.HCENTER, NORMAL_TEXT_COLOR);

				// number of colours in this round
				int colors = roundColors[currentRound];
				// Draws ten columns, using image 10 for colours the round lacks; round 0 with 6
				// colours shows four of them.
				for (int column = 0, x = 52; column < 10; column++, x += 11)
					pegImages[column < colors ? column : 10].draw(g, x, 162);
				break;
			}

			case 21:
			{
				int baseY;
				if (currentMode.type == 2)
				{
					paintTitle(g, Main.texts[112], false);
					baseY = 109;
				}
				else
				{
					paintTitle(g, subtitleText, false);
					baseY = 83;
				}
				// Centres the box on baseY plus half its final height, so the finished box spans
				// from baseY down.
				paintTextBox(g, 88, baseY + (targetHeight >> 1), 3);
				if (currentMode.type == 1)
				{
					int face = currentRound;
					if (roundState.hasResult(64))
						face = effectiveRound;
					facialImages[face].draw(g, 0, 138);
				}
				if (moving)
					break;
				g.setClip(0, 0, 176, 208);
				paintLines(g, 88, textY, Graphics.TOP | Graphics.HCENTER, 0, 0);
				break;
			}

			case 22:
				paintTitle(g, Main.texts[158], false);
				paintTextBox(g, 88, 143, 3);
				if (moving)
					break;
				g.setClip(0, 0, 176, 208);
				paintLines(g, 88, textY, Graphics.TOP | Graphics.HCENTER, 0, 0);
				break;

			case 23:
			{
				paintTitle(g, Main.texts[116], false);
				paintTextBox(g, 88, 110, 3);
				paintTextBox(g, 88, 170, 3);
				if (moving)
					break;
				g.setClip(0, 0, 176, 208);
				int value = displayScore;
				int[] table = highScores;
				if (currentMode.type == 1)
				{
					value = stageScore;
					table = highStages;
				}
				// The rank is recomputed each frame from the table not yet changed, and shown
				// 1-based.
				int rank = findRank(table, value);
				paintText(g, Main.texts[161], 15, 97, Graphics.TOP | Graphics.LEFT, NORMAL_TEXT_COLOR);
				paintInt(g, value, 161, 97, Graphics.TOP | Graphics.RIGHT, NORMAL_TEXT_COLOR);
				paintText(g, Main.texts[162], 15, 112, Graphics.TOP | Graphics.LEFT, NORMAL_TEXT_COLOR);
				paintInt(g, rank + 1, 161, 112, Graphics.TOP | Graphics.RIGHT, NORMAL_TEXT_COLOR);
				paintText(g, Main.texts[163], 88, 157, Graphics.TOP | Graphics.HCENTER, NORMAL_TEXT_COLOR);
				paintEntry(g, Media.FONT, 172);
				break;
			}

			case 24:
				paintTitle(g, Main.texts[8], false);
				paintTextBox(g, 88, 143, 3);
				if (moving)
					break;
				paintText(g, Main.texts[114], 88, 128, Graphics.TOP | Graphics.HCENTER, NORMAL_TEXT_COLOR);
				paintInt(g, lessonCount, 88, 143, Graphics.TOP | Graphics.HCENTER, NORMAL_TEXT_COLOR);
				paintArrow(g, 88, 81, 0, WARNING_COLOR);
				paintArrow(g, 88, 195, 1, WARNING_COLOR);
				break;

			case 30:
			case 31:
			case 32:
			case 60:
				paintTitle(g, activeMenu.title, false);
				paintTextBox(g, 88, 143, 3);
				break;

			case 33:
				paintTitle(g, Main.texts[118], true);
				break;

			case 34:
				paintTitle(g, Main.texts[116], false);
				paintTextBox(g, 88, 110, 3);
				paintTextBox(g, 88, 170, 3);
				if (moving)
					break;
				g.setClip(0, 0, 176, 208);
				paintText(g, Main.texts[161], 15, 97, Graphics.TOP | Graphics.LEFT, NORMAL_TEXT_COLOR);
				// onlineRank is 1-based, so the arrays are read at onlineRank - 1.
				paintInt(g, onlineScores[onlineRank - 1], 161, 97, Graphics.TOP | Graphics.RIGHT, NORMAL_TEXT_COLOR);
				paintText(g, Main.texts[162], 15, 112, Graphics.TOP | Graphics.LEFT, NORMAL_TEXT_COLOR);
				paintInt(g, onlineRank, 161, 112, Graphics.TOP | Graphics.RIGHT, NORMAL_TEXT_COLOR);
				paintText(g, Main.texts[164], 88, 157, Graphics.TOP | Graphics.HCENTER, NORMAL_TEXT_COLOR);
				paintText(g, onlineNames[onlineRank - 1], 88, 172, Graphics.TOP | Graphics.HCENTER, NORMAL_TEXT_COLOR);
				break;

			case 69:
				paintTitle(g, Main.texts[120], true);
				break;

			default:
				break;
		}

		// soft keys for the current state
		int softMode = 0;
		switch (screenState)
		{
			case 0:
				if (introActive)
				{
					softMode = 3;
					break;
				}
				softMode = 4;
				if (roundState.rowCount > 0)
					softMode = 12;
				break;

			case 1:
				if (introActive)
					softMode = 3;
				break;

			case 10:
			case 11:
				if (barFull)
					softMode = 2;
				break;

			case 12:
			case 13:
			case 14:
			case 15:
			case 20:
			case 21:
			case 22:
			case 69:
				softMode = 2;
				break;

			case 23:
				// The entry screen's soft key appears only once at least one letter is typed.
				if (entryField.length > 0)
					softMode = 18;
				break;

			case 33:
			case 60:
				break;

			default:
				softMode = 3;
				break;
		}

		// isBusy also drops pending key events, so calling it from paint has the same effect as in
		// checkInput.
		if (!isBusy() && !pause)
			canvas.drawSoftKeys(g, softMode);
	}

	/**
	 * Draws the ten board rows from row 9 at the top to row 0 at the bottom, shifted up by scroll.
	 * Then come the border, the selection bar with its colour arrows, the confirm button, the
	 * clock bar and the scrollbar. The newest row and its feedback come from lastGuess and
	 * pegStates, so they animate.
	 */
	private void paintBoard(Graphics g)
	{
		Theme mode = sections[selectedSection];

		g.setColor(-16777216);
		g.setClip(0, 13, 16, 144);
		g.fillRect(0, 13, 16, 144);

		int[][] all = roundState.rows;
		int[] current = lastGuess.pegs;

		// Row i sits at 13 - scroll + (9 - i) * 32; rows entirely outside y 13..157 are skipped.
		for (int i = 10, y = 13 - scroll; --i >= 0; y += 32)
		{
			// skip invisible rows
			if (y + 32 < 13 || y > 157)
				continue;

			for (int x = 16, j = 0; j < 4; x += 30, ++j)
				mode.drawCell(g, x, y, j == 0 ? 0 : j == 3 ? 2 : 1);

			// row number
			paintDigits(g, i < 9 ? 4 : rowNumberX, y + 10, i + 1, 10, false);

			// The newest row is drawn from lastGuess instead of rows, so its pegs can slide
			// in with their offsets.
			int[] set = all[i];
			if (i == roundState.rowCount - 1)
				set = current;

			for (int x = 32, j = 0; j < 4; x += 30, ++j)
			{
				int img = set[j];
				int offset = set == current ? lastGuess.offsets[j] : 0;

				if (i < roundState.rowCount)
				{
					int flash = 0;
					// Only sections 2 to 5 use the random flash.
					switch (selectedSection)
					{
						case 2:
						case 3:
						case 4:
						case 5:
							if (flashTimer > 0 && flashSlot == i && flashPeg == j)
								flash = 1;
							break;

						default:
							break;
					}
					mode.drawPeg(g, x, y + 16, img, offset, flash);
				}
			}

			mode.drawResultBox(g, 136, y);

			// extract hit and miss numbers and paint corresponding pegs
			int result = roundState.results[i];
			int hits = result >> 4;
			int fails = result & 0xf;

			for (int k = 0; k < 4; ++k)
			{
				int pegX = 136 + Constants.FEEDBACK_PEG_X[k];
				int pegY = y + Constants.FEEDBACK_PEG_Y[k];
				int ind = -1;

				if (hits > 0)
				{
					ind = 0;
					--hits;
				}
				else if (fails > 0)
				{
					ind = 1;
					--fails;
				}

				// Rows other than the newest one are drawn in the finished state 2.
				int animCode = 2;
				if (set == current)
					animCode = pegStates[k];

				if (animCode >= 0 && ind >= 0)
					Theme.drawFeedbackPeg(g, pegX - 4, pegY - 6, ind, animCode);
			}
		}

		mode.drawBorder(g, 176, 157);

		// peg selection bar at the bottom
		g.setClip(0, 189, 176, 19);
		g.setColor(mode.color(0));
		g.fillRect(0, 189, 176, 19);

		int colorCount = currentMode.colorCount;
		for (int pegIndex = 0, x = 32; pegIndex < 4; pegIndex++, x += 30)
		{
			int pegType = pegSelection.pegs[pegIndex];
			int offset = pegSelection.offsets[pegIndex];
			int cursorState = 1;
			switch (selectedSection)
			{
				case 2:
				case 3:
				case 4:
				case 5:
					cursorState = 0;
					break;

				default:
					break;
			}

			mode.drawPeg(g, x, 182, pegType, offset, cursorState);

			// arrows with the previous and next color around the cursor
			if (pegIndex == cursorIndex && screenState == 0)
			{
				// Colours of the neighbours wrap around: with 8 colours, peg 0 shows 7 above and 1
				// below. An empty slot (-1) shows colourCount - 1 above and 0 below.
				int prev = pegType;
				if (--prev < 0)
					prev = colorCount - 1;
				paintArrow(g, x, 158, 0, markerColors[prev]);

				int next = pegType;
				if (pegType < 0 || ++next >= colorCount)
					next = 0;
				paintArrow(g, x, 195, 1, markerColors[next]);
			}
		}

		// confirm button state
		int button = 0;
		// && binds tighter than ||, so button 3 means the cursor is on confirm with a complete
		// row, or a guess is being evaluated. Button 1 means the cursor is on confirm with an
		// incomplete row, and 2 means a complete row with the cursor elsewhere.
		if (cursorIndex == 4 && roundState.isComplete(pegSelection.pegs) || screenState == 1)
			button = 3;
		else if (cursorIndex == 4)
			button = 1;
		else if (roundState.isComplete(pegSelection.pegs))
			button = 2;

		// While blinking on and focused, the frame one below the button state is drawn.
		int blink = 0;
		if (blinkOn && cursorIndex == 4)
			blink = -1;

		Theme.drawSubmitButton(g, 142, 172, button + blink);

		// top time bar
		g.setClip(0, 0, 176, 13);
		g.setColor(mode.color(0));
		g.fillRect(0, 0, 176, 12);
		g.setColor(mode.color(1));
		g.fillRect(0, 12, 176, 1);

		// Splits the ms into mm:ss digits: 754000 gives 1, 2, 3, 4, shown as 12:34.
		int time = elapsedMillis;
		int tenMinutes = time / 600000;
		int rest = time - tenMinutes * 600000;
		int minutes = rest / 60000;
		rest -= minutes * 60000;
		int tenSeconds = rest / 10000;
		rest -= tenSeconds * 10000;
		int seconds = rest / 1000;

		clockDigits[1] = tenMinutes;
		clockDigits[2] = minutes;
		clockDigits[4] = tenSeconds;
		clockDigits[5] = seconds;

		paintNumber(g, clockX, 1, clockDigits);

		// scrollbar
		g.setColor(mode.color(1));
		g.setClip(168, 12, 8, 146);
		g.drawRect(168, 12, 7, 145);
		g.fillRect(169, 20, 6, 1);
		g.fillRect(169, 149, 6, 1);
		g.setColor(-4784128);
		g.fillRect(169, 21, 6, 128);

		// The 57 pixel slider moves over the 128 pixel track from y 21, so it travels 71 pixels:
		// scroll 176 puts it at 92, ending at y 149.
		int sliderYPos = 21 + 71 * scroll / 176;
		g.setColor(-1);
		g.fillRect(169, sliderYPos, 6, 57);
		g.setColor(-5529660);
		g.fillRect(169, sliderYPos, 6, 1);
		g.fillRect(169, sliderYPos + 57 - 1, 6, 1);
		g.setColor(-16777216);
		g.fillRect(169, sliderYPos + 57, 6, 1);

		sliderArrowImages[1].draw(g, 169, 13);
		sliderArrowImages[0].draw(g, 169, 150);
	}

	/**
	 * Draws value digit by digit from the place of divisor down, finding each digit by repeated
	 * subtraction; with divisor 10, value 10 draws 1 then 0, and 7 skips the tens place and draws
	 * only 7. Each glyph advances x by its width minus 1, and 1 pixel is added before each later
	 * glyph.
	 */
	private void paintDigits(Graphics g, int x, int y, int value, int divisor, boolean showLeadingZero)
	{
		int digit = 0;
		int digLen = 0;

		while (divisor > 0)
		{
			if (value >= divisor)
			{
				++digit;
				value -= divisor;
				continue;
			}

			if (digit > 0 || showLeadingZero || value == 0)
			{
				if (digLen > 0)
					++x;
				numberImages[digit].draw(g, x, y);
				x += Constants.DIGIT_WIDTHS[digit] - 1;
				++digLen;
			}

			divisor /= 10;
			digit = 0;
		}
	}

	/**
	 * digits holds glyph indices, not values, so glyphs 10 and 11 of clockDigits are drawn
	 * unchanged.
	 */
	private void paintNumber(Graphics g, int x, int y, int[] digits)
	{
		for (int i = 0; i < digits.length; ++i)
		{
			int dig = digits[i];
			numberImages[dig].draw(g, x, y);
			x += Constants.DIGIT_WIDTHS[dig];
		}
	}

	/**
	 * Draws an arrow in a 16 x 11 cell centred on x, filled with col from the rectangles of
	 * ARROW_RECTS, then overlaid with the arrow sprite.
	 */
	private static void paintArrow(Graphics g, int x, int y, int direction, int col)
	{
		x -= 8;
		g.setClip(x, y, 16, 11);
		g.setColor(col);

		// colored arrow body, stored as rectangles
		int[] arr = Constants.ARROW_RECTS[direction];
		// The rectangle list is flat, in groups of x, y, width and height relative to the cell;
		// the argument order consumes them in that order.
		int i = 0;
		while (i < arr.length)
			g.fillRect(x + arr[i++], y + arr[i++], arr[i++], arr[i++]);

		menuArrows[direction].draw(g, x, y);
	}

	/**
	 * Draws the typed name centred on x 88 with an underline cursor; no cursor is drawn once
	 * cursor reaches maxLength.
	 */
	private void paintEntry(Graphics g, Font f, int y)
	{
		String text = entryField.getText();
		int stw = f.stringWidth(text);
		paintText(g, text, 88, y, Graphics.TOP | Graphics.HCENTER, NORMAL_TEXT_COLOR);

		g.setColor(NORMAL_TEXT_COLOR);
		int pos = entryField.cursor;
		int len = text.length();
		// Starts the cursor at the right end of the centred text. With no text it moves 5 left, so
		// the 10 pixel line centres on 88; with the cursor inside the text it shifts back over the
		// last character, at that character's width.
		int cursorPos = 88 + (stw >> 1);
		int sepWidth = 10;

		// if nothing typed yet place the cursor in the middle
		if (pos == 0 && len == 0)
			cursorPos -= 5;
		else if (pos < len)
		{
			sepWidth = f.charWidth(text.charAt(len - 1));
			cursorPos += 1 - sepWidth;
		}

		if (pos < entryField.maxLength)
			g.fillRect(cursorPos, y + 12 + 1, sepWidth, 1);
	}

	private void paintTextBox(Graphics g, int x, int y, int align)
	{
		paintBox(g, x, y, boxWidth, boxHeight, align);
	}

	/**
	 * Draws a white box with a layered border and a three-line shadow. align takes the MIDP anchor
	 * bits: 8 right, 1 horizontal centre, 0x20 bottom, 2 vertical centre, so 3 centres the box on
	 * movX, movY.
	 */
	private static void paintBox(Graphics g, int movX, int movY, int sizeX, int sizeY, int align)
	{
		// Right alignment is checked first, so it wins if both horizontal bits are set.
		if ((align & 8) > 0)
			movX -= sizeX;
		else if ((align & 1) > 0)
			movX -= sizeX >> 1;

		if ((align & 0x20) > 0)
			movY -= sizeY;
		else if ((align & 2) > 0)
			movY -= sizeY >> 1;

		// enlarge clipping rect to ensure all border lines are inside
		g.setClip(movX - 1, movY - 1, sizeX + 2, sizeY + 3);

		// shadow
		g.setColor(-16777216);
		// Three shadow lines below the box: sizeX + 2 wide at sizeY - 1, sizeX at sizeY and sizeX
		// - 2 at sizeY + 1, which is why the clip is 3 pixels taller than the box.
		int thick = 3;
		for (int num = 1; --thick >= 0; num--)
			g.fillRect(movX - num, movY + sizeY - num, sizeX + num * 2, 1);

		// borders
		g.setColor(-8953685);
		g.drawRect(movX + 1, movY - 1, sizeX - 3, sizeY + 1);
		g.drawRect(movX - 1, movY + 1, sizeX + 1, sizeY - 3);

		g.setColor(-5529660);
		g.drawRect(movX + 2, movY - 1, sizeX - 5, sizeY + 1);
		g.drawRect(movX, movY, sizeX - 1, sizeY - 1);
		g.drawRect(movX - 1, movY + 2, sizeX + 1, sizeY - 5);

		// inner box
		g.setColor(-1);
		// Two overlapping fills, each one pixel short on one axis, leave the four corner pixels
		// unfilled.
		g.fillRect(movX + 1, movY, sizeX - 2, sizeY);
		g.fillRect(movX, movY + 1, sizeX, sizeY - 2);
	}

	/**
	 * Draws menu mn with items first to total - 1 in one of three layouts: the highscore table,
	 * full-width item bands, or wrapped text lines in a box. Then come the scroll arrows and the
	 * soft keys.
	 */
	public final void paintMenu(Graphics g, Menu mn, int first, int total)
	{
		paintTitle(g, mn.title, false);

		Theme mode = sections[selectedSection];
		int centerY = 143;
		int tboxH;

		if (mn == scoreTable)
		{
			// highscore table
			String[] tables = new String[10];
			int[] values = new int[10];

			switch (screenState)
			{
				case 30:
					tables = highNames;
					values = highScores;
					break;

				case 31:
					tables = stageNames;
					values = highStages;
					break;

				case 32:
					tables = onlineNames;
					values = onlineScores;
					break;

				default:
					break;
			}

			paintBox(g, 88, 143, boxWidth, boxHeight, 3);

			for (int m = first, y = 107; m < total; ++m, y += TXT_LINE_SPACING)
			{
				// The entry just added is drawn in the warning colour.
				int color = m == newRankIndex ? WARNING_TEXT_COLOR : NORMAL_TEXT_COLOR;
				paintInt(g, m + 1, 15, y, Graphics.TOP | Graphics.HCENTER, color);
				paintText(g, tables[m], 27, y, Graphics.TOP | Graphics.LEFT, color);
				paintInt(g, values[m], 166, y, Graphics.TOP | Graphics.RIGHT, color);
			}
			tboxH = 82;
		}
		else if (mn != textMenu && mn != tipsMenu)
		{
			if (mn == aboutMenu)
				centerY = 104;

			// Item bands are 12 tall and 28 apart, so 3 items span 28 * 3 - 16 = 68 pixels,
			// centred on centerY.
			tboxH = 28 * (total - first) - 16;
			int baseY = centerY - (tboxH >> 1);

			for (int line = first; line < total; ++line)
			{
				int fillColor;
				int borderColor;
				int shadowColor;
				int hrFrame;
				int vrFrame;
				int hrLine;

				if (mn != aboutMenu)
				{
					fillColor = mode.color(8);
					borderColor = mode.color(3);
					shadowColor = mode.color(5);
					hrFrame = 2;
					vrFrame = 1;
					hrLine = mode.color(6);
					if (line == mn.selected)
					{
						fillColor = mode.color(7);
						borderColor = mode.color(2);
						shadowColor = mode.color(4);
						hrFrame = 6;
						vrFrame = 5;
					}
				}
				else
				{
					fillColor = colorHighlight;
					borderColor = colorAccent;
					shadowColor = colorShadow;
					hrFrame = 2;
					vrFrame = 1;
					hrLine = colorLine;
					if (line == mn.selected)
					{
						fillColor = colorBorder;
						borderColor = colorFrame;
						shadowColor = colorFill;
						hrFrame = 6;
						vrFrame = 5;
					}
				}

				g.setColor(shadowColor);
				g.fillRect(0, baseY - hrFrame, 176, 12 + (hrFrame << 1));
				g.setColor(borderColor);
				g.fillRect(0, baseY - vrFrame, 176, 12 + (vrFrame << 1));
				g.setColor(hrLine);
				g.fillRect(0, baseY + 12 + hrFrame, 176, 1);

				int xOffset = 0;

				// section icons in the section menu, locked ones get the lock icon
				if (menus != null && mn == menus[5])
				{
					xOffset = -9;
					// Sections above maxSection get icon 6 instead of their own.
					Sprite icon = line > maxSection ? menuIcons[6] : menuIcons[sectionIcons[line]];
					icon.draw(g, 140, baseY - 5);
					g.setClip(0, 0, 176, 208);
				}

				paintText(g, mn.items[line], 88 + xOffset, baseY, Graphics.TOP | Graphics.HCENTER, fillColor);
				baseY += 28;
			}
		}
		else
		{
			paintBox(g, 88, 143, boxWidth, boxHeight, 3);

			for (int line = first, baseY = 107 + textY; line < total; ++line, baseY += TXT_LINE_SPACING)
				paintText(g, mn.items[line], 88, baseY, Graphics.TOP | Graphics.HCENTER, NORMAL_TEXT_COLOR);

			tboxH = 82;
		}

		// scroll arrows
		int lastIndex = mn.size();
		// Type 2 menus scroll a page of total - first lines, so the last selection is size minus
		// that count: 7 lines with 5 shown allow 0 to 2.
		if (mn.type == 2)
			lastIndex -= total - first;
		else
			--lastIndex;

		// Arrows sit 10 pixels outside the box; the up arrow also moves up by its own 11 pixel
		// height.
		int uY = centerY - ((tboxH >> 1) + 10 + 11);
		int dY = centerY + (tboxH >> 1) + 10 + 2;

		int scheme = WARNING_COLOR;
		if (mn.selected > 0)
			paintArrow(g, 88, uY, 0, scheme);
		if (mn.selected < lastIndex)
			paintArrow(g, 88, dY, 1, scheme);

		int softKeys = 0;

		if (mn == aboutMenu)
			softKeys = 2;
		else
		{
			if (mn == menus[5] && maxSection > 0)
				softKeys = 2;

			if (mn == scoreTable && scoreMenuIndex == 0)
				softKeys |= 2;

			if (mn == tipsMenu)
				softKeys |= 2;

			// Bit 1 is set when the menu has a parent or a timed game is running, except for menu
			// 10; bit 2 is set when the menu has a child or is not type 2, except for menu 5.
			if ((mn.parent != null || timeMode.inProgress) && mn != menus[10])
				softKeys |= 1;

			if ((mn.child != null || mn.type != 2) && mn != menus[5])
				softKeys |= 2;
		}

		canvas.drawSoftKeys(g, softKeys);
	}

	private void paintTitle(Graphics g, String subtitle, boolean firstUse)
	{
		paintScreen(g, subtitle, 1, firstUse);
	}

	/**
	 * Fills the screen, draws the title image for background 0 or the menu image otherwise, then
	 * the subtitle: on a dark band at y 62 normally, or at y 142 when firstUse is set, outlined on
	 * the title image.
	 */
	public final void paintScreen(Graphics g, String subtitle, int background, boolean firstUse)
	{
		g.setColor(-13279070);
		g.setClip(0, 0, 176, 208);
		g.fillRect(0, 0, 176, 208);

		// background 0 is the title screen, any other the menu screen
		Sprite image = background == 0 ? titleImage : menuImage;
		if (image != null)
			image.draw(g, 0, 0);

		if (subtitle != null)
		{
			g.setClip(0, 0, 176, 208);
			g.setColor(OUTLINED_TEXT_COLOR);

			// Images may be null before loading reaches step 0, which is why the draw above is
			// guarded.
			if (firstUse)
			{
				if (background == 0)
					paintTextOutlined(g, subtitle, 88, 142, Graphics.TOP | Graphics.HCENTER);
				else
				{
					g.fillRect(0, 140, 176, 16);
					paintText(g, subtitle, 88, 142, Graphics.TOP | Graphics.HCENTER, WHITE_TEXT_COLOR);
				}
			}
			else
			{
				g.fillRect(0, 62, 176, 16);
				paintText(g, subtitle, 88, 64, Graphics.TOP | Graphics.HCENTER, WHITE_TEXT_COLOR);
			}
		}

		// always reset clipping
		g.setClip(0, 0, 176, 208);
	}

	/**
	 * Draws up to dY lines of lines from firstLine, 15 pixels apart; dY 0 means all lines.
	 */
	private void paintLines(Graphics g, int HLeft, int baseY, int mode, int firstLine, int dY)
	{
		int totalLines = lines.length;
		if (dY == 0)
			dY = totalLines;
		for (int count = 0, nextLine = firstLine; count < dY && nextLine < totalLines; ++count, ++nextLine)
		{
			paintText(g, lines[nextLine], HLeft, baseY, mode, NORMAL_TEXT_COLOR);
			baseY += TXT_LINE_SPACING;
		}
	}

	/**
	 * mode is a MIDP anchor of Graphics.
	 */
	private static void paintText(Graphics g, String text, int HLeft, int baseY, int mode, int color)
	{
		g.setFont(Media.FONT);
		g.setColor(color);
		g.drawString(text, HLeft, baseY, mode);
	}

	public static void drawTextWhite(Graphics g, String text, int HLeft, int baseY, int mode)
	{
		paintText(g, text, HLeft, baseY, mode, WHITE_TEXT_COLOR);
	}

	/**
	 * Four dark copies offset by one pixel in each direction, then the white text on top, make the
	 * outline.
	 */
	private static void paintTextOutlined(Graphics g, String text, int HLeft, int baseY, int mode)
	{
		paintText(g, text, HLeft - 1, baseY, mode, OUTLINED_TEXT_COLOR);
		paintText(g, text, HLeft + 1, baseY, mode, OUTLINED_TEXT_COLOR);
		paintText(g, text, HLeft, baseY - 1, mode, OUTLINED_TEXT_COLOR);
		paintText(g, text, HLeft, baseY + 1, mode, OUTLINED_TEXT_COLOR);

		paintText(g, text, HLeft, baseY, mode, WHITE_TEXT_COLOR);
	}

	private static void paintInt(Graphics g, int number, int HLeft, int baseY, int mode, int color)
	{
		paintText(g, Integer.toString(number), HLeft, baseY, mode, color);
	}

	/** BEGIN Menu handling **/

	public final void openMenu(int menuType)
	{
		// -1 opens the about screen
		if (menuType == -1)
		{
			aboutMenu = new Menu(null, GameCanvas.aboutLines, 0);
			canvas.showMenu(aboutMenu, false);
			return;
		}

		Menu mn = menus[menuType];

		switch (menuType)
		{
			// The sound item label follows the current setting each time the main menu opens.
			case 0:
				if (GameCanvas.soundEnabled)
					mn.items[5] = Main.texts[25];
				else
					mn.items[5] = Main.texts[26];
				break;

			// The section menu opens on the current section and hides the names of locked ones.
			case 5:
				mn.selected = selectedSection;
				for (int i = 6; --i >= 0;)
				{
					if (i > maxSection)
						mn.items[i] = Main.texts[93];
					else
						mn.items[i] = Main.texts[sectionNameIds[i]];
				}
				break;

			case 7:
			case 9:
				mn.selected = 1;
				break;

			case 10:
				introActive = false;
				break;

			default:
				break;
		}

		if (menuType == 0)
			playMusic(1);

		// Menus 0 and 10 are shown with the exit flag set.
		boolean exit = menuType == 0 || menuType == 10;
		canvas.showMenu(mn, exit);
	}

	/**
	 * action -1 means back, and any other value is the picked item position. The menu is found in
	 * menus and the position turned into its item id, which picks the action.
	 */
	public final void onMenuAction(Menu menu, int action)
	{
		// back to the parent menu
		if (menu.parent != null && action == -1)
		{
			// Type 2 menus other than tipsMenu close their box and return through state 60,
			// where update shows activeMenu again.
			if (menu.type == 2 && menu != tipsMenu)
			{
				activeMenu = menu.parent;
				resizeBox(1, 1, 0);
				setState(60);
				return;
			}
			menu.selected = 0;
			canvas.showMenu(menu.parent, false);
			return;
		}

		// Text pages take no action except going back.
		if (menu == textMenu)
			return;

		// tips pages cycle
		if (menu == tipsMenu)
		{
			tipPage++;
			if (tipPage >= 6)
				tipPage = 0;
			showText(4);
			return;
		}

		// Confirming the table shown after a name entry clears the link and the highlight, then
		// returns to the main menu.
		if (menu == scoreTable && scoreMenuIndex == 0 && action != -1)
		{
			scoreMenuIndex = -1;
			newRankIndex = -1;
			openMenu(0);
			return;
		}

		int mid;
		int uid;
		if (menu == aboutMenu)
		{
			mid = -1;
			uid = action;
		}
		else
		{
			mid = 11;
			// Searches menus from index 10 down for the one that sent the action.
			while (--mid >= 0 && menu != menus[mid])
				;
			uid = action >= 0 ? menuItemIds[mid][action] : -1;
		}

		switch (mid)
		{
			case -1:
				canvas.onAboutAction(action);
				break;

			case 0:
				switch (uid)
				{
					case -1:
						// Back from the main menu resumes a timed game still in progress.
						if (timeMode.inProgress)
							setState(0);
						break;

					case 6:
						// Items 6, 7 and 8 start modes 0, 1 and 2. While a game is in progress,
						// menu 7 asks first, and pendingChoice keeps the choice for its confirm
						// item.
						if (timeMode.inProgress)
						{
							pendingChoice = 0;
							openMenu(7);
							break;
						}
						enterMode(0);
						break;

					case 7:
						if (timeMode.inProgress)
						{
							pendingChoice = 1;
							openMenu(7);
							break;
						}
						// A stage run with rounds already played asks through menu 1 whether to
						// continue or start over.
						if (currentRound > 0)
						{
							openMenu(1);
							break;
						}
						enterMode(1);
						break;

					case 8:
						if (timeMode.inProgress)
						{
							pendingChoice = 2;
							openMenu(7);
							break;
						}
						enterMode(2);
						break;

					case 9:
						openMenu(2);
						break;

					case 12:
						openMenu(3);
						break;

					case 14:
						openMenu(5);
						break;

					case 15:
						showText(0);
						break;

					case 16:
						openMenu(9);
						break;

					// Both sound items flip the setting and save settings record 0; one stops the
					// music and the other starts menu track 1.
					case 25:
						GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
						stopMusic();
						openMenu(0);
						canvas.saveRecord(0);
						break;

					case 26:
						GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
						playMusic(1);
						openMenu(0);
						canvas.saveRecord(0);
						break;

					default:
						break;
				}
				break;

			case 1:
				switch (uid)
				{
					case 23:
						switchMode(1, false);
						break;

					case 24:
						enterMode(1);
						break;

					default:
						break;
				}
				break;

			case 2:
				switch (uid)
				{
					case 10:
						enterMode(3);
						break;

					case 11:
						tipPage = 0;
						showText(4);
						break;

					case 20:
						showText(1);
						break;

					case 21:
						showText(2);
						break;

					case 22:
						showText(3);
						break;

					default:
						break;
				}
				break;

			case 3:
				switch (uid)
				{
					case 27:
						showScoreTable(30);
						break;

					case 28:
						if (canvas.hasOnlineScores)
						{
							openMenu(4);
							break;
						}
						showScoreTable(31);
						break;

					default:
						break;
				}
				break;

			case 4:
				switch (uid)
				{
					case 29:
						showScoreTable(31);
						break;

					case 30:
						// Online scores are shown from memory once onResult has loaded them;
						// otherwise menu 8 asks before fetching.
						if (onlineLoaded)
							showScoreTable(32);
						else
							openMenu(8);
						break;

					case 31:
						// Only a stage record marked by the name entry is submitted; state 33
						// stays on screen until onResult replies.
						if (newRecord)
						{
							canvas.submitScore(stageNames[0], highStages[0]);
							Thread.yield();
							setState(33);
						}
						else
							showText(5);
						break;

					default:
						break;
				}
				break;

			case 5:
				// only unlocked sections can be selected
				if (action <= maxSection)
				{
					selectedSection = action;
					canvas.saveRecord(0);
				}
				break;

			case 6:
				switch (uid)
				{
					case 0:
						GameCanvas.soundEnabled = true;
						break;

					case 1:
						GameCanvas.soundEnabled = false;
						break;

					default:
						break;
				}
				// Menu 6 picks the sound setting.
				canvas.setFrameDelay(30);
				break;

			case 7:
				switch (uid)
				{
					case 3:
						enterMode(pendingChoice);
						break;

					case 4:
						openMenu(0);
						break;

					default:
						break;
				}
				break;

			case 8:
				switch (uid)
				{
					case 3:
						setState(33);
						canvas.submitScore(null, 0);
						break;

					case 4:
						openMenu(4);
						break;

					default:
						break;
				}
				break;

			case 9:
				switch (uid)
				{
					case 3:
						GameCanvas.quit();
						break;

					case 4:
						openMenu(0);
						break;

					default:
						break;
				}
				break;

			case 10:
				switch (uid)
				{
					case 3:
						// Leaving the tutorial puts the timed game back when one is running.
						if (timeMode != null && timeMode.inProgress)
							restoreSelection();
						openMenu(0);
						break;

					case 4:
						// Resuming restores the state, 0 or 1, saved as pendingAction when the
						// tutorial was interrupted.
						introActive = true;
						setState(pendingAction);
						break;

					default:
						break;
				}
				break;

			default:
				break;
		}
	}

	//------------------------------------------------------------------------
	// user input
	//------------------------------------------------------------------------

	public final void onKey(int keyCode)
	{
		// Raw key codes go to the name entry in state 23. On the playing board outside the
		// tutorial, they advance the two hidden key sequences.
		if (screenState == 23)
		{
			entryField.keyPressed(keyCode);
			return;
		}

		// Each sequence keeps its own position in comboIndex. A matching key advances it, and any
		// other key resets it to 0 without testing that key as a first key, so 1 1 1 7 7 1 does
		// not complete sequence 0.
		if (screenState == 0 && !pause && !introActive && sequenceEnabled)
		{
			int km = 2;
			while (--km >= 0)
			{
				int[] comboKeyCodes = keyCodeSequences[km];
				int matchIndex = comboIndex[km];

				// A completed sequence runs its action and starts over at 0.
				if (keyCode == comboKeyCodes[matchIndex])
				{
					++matchIndex;
					if (matchIndex == comboKeyCodes.length)
					{
						switch (km)
						{
							case 0:
							{
								// enter the solution and submit it
								int[] solution = roundState.code.values;
								for (int pegIndex = 4; --pegIndex >= 0;)
									pegSelection.pegs[pegIndex] = solution[pegIndex];
								// Marks the guess so that the result screen gives no time or row
								// bonus for this round.
								cheatUsed = true;
								submitGuess();
								break;
							}

							case 1:
								// unlock all sections
								maxSection = 6;
								break;

							default:
								break;
						}

						comboIndex[km] = 0;
						continue;
					}

					comboIndex[km]++;
					continue;
				}

				comboIndex[km] = 0;
			}
		}
	}

	/**
	 * Gathers this frame's keys, from inputFlags during scripted tutorial input or from GameCanvas
	 * otherwise, and handles them for the current state. It then clears the flags and all keys, so
	 * each press acts once.
	 */
	private void checkInput()
	{
		if (isBusy())
			return;

		boolean keyLeft;
		boolean keyRight;
		boolean keyUp;
		boolean keyDown;
		boolean scrollUp;
		boolean scrollDown;
		boolean keyFire;
		boolean keyView;
		boolean keyBack;
		boolean keyConfirm;

		if (pause)
		{
			// scripted tutorial input
			keyLeft = (inputFlags & 4) > 0;
			keyRight = (inputFlags & 8) > 0;
			keyUp = (inputFlags & 1) > 0;
			keyDown = (inputFlags & 2) > 0;
			scrollUp = (inputFlags & 0x200) > 0;
			scrollDown = (inputFlags & 0x800) > 0;
			keyFire = (inputFlags & 0x10) > 0;
			keyView = false;
			keyBack = false;
			keyConfirm = false;
		}
		else
		{
			if (introActive)
			{
				// During tutorial text, only confirm, fire and back reach the board.
				keyView = scrollDown = scrollUp = keyDown = keyUp = keyRight = keyLeft = false;
			}
			else
			{
				keyLeft = GameCanvas.isKeyPressed(4);
				keyRight = GameCanvas.isKeyPressed(8);
				keyUp = GameCanvas.isKeyPressed(1);
				keyDown = GameCanvas.isKeyPressed(2);
				scrollUp = GameCanvas.isKeyPressed(512);
				scrollDown = GameCanvas.isKeyPressed(2048);
				keyView = GameCanvas.isKeyPressed(32);
			}
			// Fire, confirm and back are read whenever no script runs, even inside the tutorial.
			keyFire = GameCanvas.isKeyPressed(16);
			keyConfirm = GameCanvas.isKeyPressed(64);
			keyBack = GameCanvas.isKeyPressed(128);
		}

		switch (screenState)
		{
			case 0:
				// In the tutorial, confirm and fire page the text or start the script.
				if ((keyConfirm || keyFire) && introActive && !pause)
					advanceText();

				if (keyBack && introActive)
				{
					openMenu(10);
					// Saved so that resuming from menu 10 returns to this state.
					pendingAction = 0;
					break;
				}

				// show the result of the last row
				if (keyBack && !introActive && roundState.rowCount > 0 && !rowInfoPending)
				{
					// Scrolls to row min(rowCount + 1, 8) before the info box opens: with 3 rows
					// played that is row 4, scroll (10 - 5) * 32 = 160.
					scrollToRow(roundState.rowCount > 8 ? 8 : roundState.rowCount + 1);
					rowInfoPending = true;
				}

				if (keyConfirm && !introActive)
				{
					openMenu(0);
					break;
				}

				if (keyView)
				{
					setState(15);
					resizeBox(65, 130, 3);
					break;
				}

				// The cursor wraps over slots 0..3 and the confirm button at 4.
				if (keyLeft)
				{
					if (--cursorIndex < 0)
						cursorIndex = 4;
				}
				else if (keyRight)
				{
					if (++cursorIndex > 4)
						cursorIndex = 0;
				}
				else if (keyUp && cursorIndex < 4)
				{
					pegSelection.cycle(cursorIndex, 0, currentMode.colorCount);
					// Only the player's own choices are recorded, so restoreSelection can bring
					// them back after the tutorial.
					if (!introActive && !pause)
						lastRoundSelection.pegs[cursorIndex] = pegSelection.pegs[cursorIndex];
				}
				else if (keyDown && cursorIndex < 4)
				{
					pegSelection.cycle(cursorIndex, 1, currentMode.colorCount);
					if (!introActive && !pause)
						lastRoundSelection.pegs[cursorIndex] = pegSelection.pegs[cursorIndex];
				}
				else if (keyFire)
				{
					// Fire on confirm submits a complete row or explains an invalid one; fire on a
					// peg slot jumps to confirm, except in the tutorial.
					if (cursorIndex == 4)
					{
						if (roundState.isComplete(pegSelection.pegs))
							submitGuess();
						else if (roundState.isInvalid(pegSelection.pegs))
						{
							if (currentMode.type == 1)
								titleText = "\"" + Main.texts[opponentTextIds[4][currentRound]] + "\"";
							else
								titleText = Main.texts[currentMode.type == 0 ? 159 : 160];
							lines = wrapText(Media.FONT, titleText, 166);
							setState(13);
						}
					}
					else if (!introActive)
						cursorIndex = 4;
				}

				if (scrollUp)
				{
					scrollBy(-32);
					break;
				}

				if (scrollDown)
					scrollBy(32);
				break;

			case 1:
				if (!pegSelection.isAnimating() && !lastGuess.isAnimating())
				{
					if ((keyConfirm || keyFire) && introActive && stepIndex < 8)
						advanceText();

					if (keyBack && introActive)
					{
						openMenu(10);
						pendingAction = 1;
					}
				}
				break;

			case 10:
				if (barFull && keyConfirm)
				{
					// Starts the result count of a solved board: 20 points per unused row, plus
					// one point per second left of 10 minutes. Example: solved in 6 rows after
					// 3:20 gives 80 and 400.
					timer = PAUSE_EVALUATED;
					animFrameIters = 0;
					evalPhase = 0;

					// bonus for the remaining time and rows
					rowsLeft = 10 - roundState.rowCount;
					// Clamped to 0 so that long games add no negative bonus.
					timeRemaining = 600000 - elapsedMillis;
					if (timeRemaining < 0)
						timeRemaining = 0;

					timeTarget = timeRemaining / 1000;
					rowTarget = rowsLeft * 20;
					timeCounted = 0;
					rowCounted = 0;
					// Stage mode counts the whole round total into the stage score during phase 2.
					if (currentMode.type == 1)
						stageTarget = stageScore + timeTarget + rowTarget;

					// no bonus after the solution shortcut
					if (cheatUsed)
					{
						timeTarget = 0;
						rowTarget = 0;
						stageTarget = stageScore;
						cheatUsed = false;
					}

					setState(12);
					if (currentMode.type == 1)
						resizeBox(156, 107, 3);
					else
						resizeBox(156, 100, 3);
					playMusic(1);
				}
				break;

			case 11:
				if (barFull && keyConfirm)
				{
					switch (currentMode.type)
					{
						case 0:
							openMenu(0);
							break;

						case 1:
						case 2:
							setState(21);
							resizeBox(156, 82, 3);
							break;

						default:
							break;
					}
					playMusic(1);
				}
				break;

			case 12:
				if (keyConfirm)
				{
					// Confirm first skips the counting by fast-forward; once everything is
					// counted, a second confirm ends the game, saves record 1 and closes the box.
					if (evalPhase == 3)
					{
						currentMode.inProgress = false;
						// Finishing round index 5 unlocks one more section, capped at 5, the
						// last board. unlockPending shows the unlock message before the highscore
						// entry.
						if (currentMode.type == 1 && currentRound == 5)
						{
							++maxSection;
							unlockPending = true;
							if (maxSection > 5)
							{
								--maxSection;
								unlockPending = false;
							}
						}
						// Reset here because phases 0 to 2 test it on every frame.
						fastForward = false;
						canvas.saveRecord(1);
						resizeBox(1, 1, 0);
					}
					else
						fastForward = true;
				}
				break;

			case 13:
				if (keyConfirm || keyFire)
					resizeBox(1, 1, 0);
				break;

			case 14:
				if (keyConfirm || keyFire)
				{
					rowInfoPending = false;
					setState(0);
				}
				break;

			case 15:
				if (keyView || keyConfirm)
					setState(0);
				break;

			case 20:
			case 21:
			case 22:
			case 34:
				if (keyConfirm)
					resizeBox(1, 1, 0);
				break;

			case 23:
				if (keyConfirm && entryField.length > 0)
				{
					String entryText = entryField.getText();
					// Stage runs go into the stage table and may set a new best for submission;
					// other modes use the plain table. The name is kept as lastEntry for the next
					// entry.
					if (currentMode.type == 1)
					{
						insertScore(highStages, stageNames, stageScore, entryText);
						if (stageScore > bestScore)
						{
							newRecord = true;
							bestScore = stageScore;
						}
					}
					else
						insertScore(highScores, highNames, displayScore, entryText);

					lastEntry = entryText;
					canvas.saveRecord(1);
					resizeBox(1, 1, 0);
					break;
				}

				if (keyBack)
					entryField.deleteChar();
				break;

			case 24:
				if (keyConfirm)
					resizeBox(1, 1, 0);
				else if (keyDown)
				{
					// lessonCount wraps within 2..5; lessonTextIds has five entries, so lessonIndex
					// stays in range.
					lessonCount--;
					if (lessonCount < 2)
						lessonCount = 5;
				}
				else if (keyUp)
				{
					lessonCount++;
					if (lessonCount > 5)
						lessonCount = 2;
				}
				else if (keyBack)
				{
					currentMode.inProgress = false;
					openMenu(0);
				}
				break;

			case 69:
				if (keyConfirm)
				{
					openMenu(4);
					canvas.setFrameDelay(10);
				}
				break;

			default:
				break;
		}

		// Clears both scripted and real keys, so nothing carries into the next frame.
		inputFlags = 0;
		GameCanvas.clearKeys();
	}

	//------------------------------------------------------------------------
	// utility methods
	//------------------------------------------------------------------------

	private boolean isBusy()
	{
		// Input waits while a box resizes, the board scrolls, busy is set or the cooldown runs.
		boolean condition = moving || scrolling || busy || cooldown > 0;

		// drop key events while animating
		if (condition)
			GameCanvas.clearKeys();
		return condition;
	}

	/**
	 * Leaves the tutorial and puts back the timed board, its last played row and the player's peg
	 * selection.
	 */
	private void restoreSelection()
	{
		introActive = false;
		pause = false;

		currentMode = timeMode;
		roundState = currentMode.getBoard();

		// show the last played row again and restore the player's selection
		int lastRow = roundState.rowCount - 1;
		// The last played row goes back into lastGuess, because paintBoard draws row rowCount
		// - 1 from it.
		if (lastRow >= 0)
		{
			lastGuess.clear();

			for (int j = 4; --j >= 0;)
			{
				lastGuess.pegs[j] = roundState.rows[lastRow][j];
				pegSelection.pegs[j] = lastRoundSelection.pegs[j];
			}
		}
	}

	/**
	 * Returns the exact hits in the upper bits and the color-only hits in the lowest four bits.
	 */
	private static int countMatches(int[] g, int[] t, int length)
	{
		// elemChecked marks positions of t already used, so each peg of t counts once.
		boolean[] elemMatched = new boolean[length];
		boolean[] elemChecked = new boolean[length];

		int hr = 0;
		int size = length;
		while (--size >= 0)
		{
			// First pass: exact matches by position.
			if (g[size] == t[size])
			{
				elemChecked[size] = true;
				elemMatched[size] = true;
				++hr;
			}
		}

		int miss = 0;
		size = length;
		while (--size >= 0)
		{
			if (elemMatched[size])
				continue;

			// Second pass: each unmatched element of g takes the last unused equal element of t.
			// Example: g {1,1,2,3} and t {1,2,1,1} give 1 exact and 2 colour-only, packed as 1 <<
			// 4 | 2 = 18.
			int j = length;
			while (--j >= 0)
			{
				if (!elemChecked[j] && g[size] == t[j])
				{
					elemChecked[j] = true;
					++miss;
					break;
				}
			}
		}

		// Colour-only counts stay at 4 or less, so the low four bits never overflow into the hit
		// count.
		return hr << 4 | miss;
	}

	/**
	 * Formats ms as minutes and two-digit seconds, reusing timeBuffer: 125000 gives 2:05. Minutes
	 * are not padded.
	 */
	private final String formatTime(int ms)
	{
		timeBuffer.delete(0, timeBuffer.length());
		int time = ms / 1000;
		int mins = time / 60;
		int secs = time - mins * 60;

		timeBuffer.append(mins);
		timeBuffer.append(':');
		if (secs < 10)
			timeBuffer.append('0');
		timeBuffer.append(secs);
		return timeBuffer.toString();
	}

	/**
	 * Reads record type 0 (progress, sound, section) or type 1 (tables, last name, unlocks, stage
	 * progress) in exactly the order save writes them.
	 */
	public final void load(DataInputStream in, int type) throws IOException
	{
		if (type == 0)
		{
			int progress = in.readInt();
			// Saved progress can only raise the value already held.
			if (GameCanvas.progress < progress)
				GameCanvas.progress = progress;

			GameCanvas.soundEnabled = in.readBoolean();
			selectedSection = in.readInt();
		}

		if (type == 1)
		{
			// Reads rows 9 down to 0, the order save writes them; newRecord and bestScore come
			// once per row, and the last value read stays.
			for (int j = 10; --j >= 0;)
			{
				highScores[j] = in.readInt();
				highStages[j] = in.readInt();
				onlineScores[j] = in.readInt();
				newRecord = in.readBoolean();
				bestScore = in.readInt();
				highNames[j] = in.readUTF();
				stageNames[j] = in.readUTF();
				onlineNames[j] = in.readUTF();
			}
			lastEntry = in.readUTF();
			entryField.setText(lastEntry);

			maxSection = in.readInt();
			currentRound = in.readInt();
			stageScore = in.readInt();

			// A run saved after its sixth round restarts at round 0.
			if (currentRound >= 6)
				currentRound = 0;
		}
	}

	/**
	 * Writes record type 0 or 1; any change to the field order here must be made in load as well.
	 */
	public final void save(DataOutputStream out, int type) throws IOException
	{
		if (type == 0)
		{
			out.writeInt(GameCanvas.progress);
			out.writeBoolean(GameCanvas.soundEnabled);
			out.writeInt(selectedSection);
		}

		if (type == 1)
		{
			for (int j = 10; --j >= 0;)
			{
				out.writeInt(highScores[j]);
				out.writeInt(highStages[j]);
				out.writeInt(onlineScores[j]);
				// newRecord and bestScore are written in each of the ten rows, so the record holds
				// ten copies of each.
				out.writeBoolean(newRecord);
				out.writeInt(bestScore);
				out.writeUTF(highNames[j]);
				out.writeUTF(stageNames[j]);
				out.writeUTF(onlineNames[j]);
			}
			out.writeUTF(lastEntry);

			out.writeInt(maxSection);

			// a finished round counts as played while its result is shown
			int activeRound = currentRound;
			// While a stage round's result is counted (state 12) the round counts as finished, so
			// a reload continues with the next round.
			if (screenState == 12 && currentMode.type == 1)
				activeRound++;

			out.writeInt(activeRound);
			out.writeInt(stageScore);
		}
	}

	/**
	 * Returns a value in 0..limit - 1 for a positive limit, and 0 for limit 0. Example: nextInt
	 * -17 with limit 5 becomes 17 % 5 = 2.
	 */
	public static int randomInt(int limit)
	{
		if (random == null)
			random = new Random(System.currentTimeMillis());

		if (limit == 0)
			return 0;

		int num;
		// Negative values are negated before the modulo, because Java's % keeps the sign of the
		// dividend.
		if ((num = random.nextInt()) < 0)
			num = -num;
		return num % limit;
	}

	/**
	 * Shows a text page in textMenu, or a tips page in tipsMenu for kind 4, in a growing box
	 * through state 60. Kinds 0 to 5 pick the title and the text to wrap.
	 */
	private void showText(int kind)
	{
		String subtitle = null;
		int width = 0;
		textY = 0;
		clearScoreMenuLink();
		Menu menu = textMenu;

		switch (kind)
		{
			case 0:
				menu.title = Main.texts[15];
				subtitle = Main.texts[195];
				width = 152;
				break;

			case 1:
				menu.title = Main.texts[20];
				subtitle = Main.texts[178];
				width = 152;
				break;

			case 2:
				menu.title = Main.texts[21];
				subtitle = Main.texts[179];
				width = 152;
				break;

			case 3:
				menu.title = Main.texts[22];
				subtitle = Main.texts[180];
				width = 152;
				break;

			case 4:
				menu = tipsMenu;
				menu.title = Main.texts[33] + " " + (tipPage + 1) + "/6";
				subtitle = Main.texts[tipTextIds[tipPage]];
				width = 152;
				menuFlag = true;
				break;

			case 5:
				menu.title = Main.texts[176];
				subtitle = Main.texts[177];
				width = 152;
				break;

			default:
				break;
		}

		lines = wrapText(Media.FONT, subtitle, width);

		// short texts are centered in the box
		if (kind == 4 || kind == 5)
		{
			// paintMenu draws text from y 107 + textY, so textY = 143 - (h / 2 + 107) centres
			// short texts on 143. Example: 3 lines, h 42, textY 15, first line at 122.
			int textHeight = lines.length * TXT_LINE_SPACING - 3;
			if (lines.length < 5)
				textY = 143 - ((textHeight >> 1) + 107);
		}

		menu.items = lines;
		menu.selected = 0;
		activeMenu = menu;

		resizeBox(166, 82, 3);
		setState(60);
	}

	/**
	 * A text screen is linked back to the menu it was opened from by the canvas; the link through
	 * the online scores menu left by onResult must not carry over to it.
	 */
	private void clearScoreMenuLink()
	{
		scoreMenuIndex = -1;
	}

	/**
	 * state is the screen state to show, so 30, 31 and 32 choose both the title and the
	 * table that paintMenu draws.
	 */
	private void showScoreTable(int state)
	{
		// The same menu object shows all three tables; screenState tells paintMenu which arrays to
		// draw.
		activeMenu = scoreTable;
		String title = "";
		switch (state)
		{
			case 30:
				title = Main.texts[27];
				break;

			case 31:
				if (canvas.hasOnlineScores)
					title = Main.texts[29];
				else
					title = Main.texts[28];
				break;

			case 32:
				title = Main.texts[30];
				break;

			default:
				break;
		}

		scoreTable.selected = 0;
		activeMenu.title = title;

		playMusic(1);
		resizeBox(166, 82, 3);
		setState(state);
	}

	/**
	 * Greedy word wrap: each line takes words from nextBreak until the next one would be wider
	 * than maxWidth, and a newline ends a line early. Example: with "ab cd" too wide, the first
	 * line is "ab" up to 3 and the next starts at 3.
	 */
	public static String[] wrapText(Font font, String text, int maxWidth)
	{
		Vector result = new Vector();

		int start = 0;
		int length = text.length();
		String line = null;
		int end;
		do
		{
			// Each line starts where the previous one ended, including past a consumed newline.
			end = start;
			int newline = text.indexOf('\n', end);

			// add words until the line is full
			do
			{
				int prevEnd = end;
				String prevLine = line;
				end = nextBreak(text, end);

				// A newline before the next break shortens the line to end there.
				if (newline > -1 && newline < end)
					end = newline;

				line = text.substring(start, end).trim();

				// A single word too wide is cut to the longest prefix that fits, and the rest
				// starts the next line.
				if (font.stringWidth(line) > maxWidth)
				{
					if (prevEnd == start)
					{
						// a single word too long, cut it to the width
						int cut = line.length() - 1;
						while (cut > 0)
						{
							String part = line.substring(0, cut);
							if (font.stringWidth(part) <= maxWidth)
							{
								end = prevEnd + cut;
								line = part;
								break;
							}
							cut--;
						}
						break;
					}

					// The last word did not fit, so the line falls back to the words before it.
					end = prevEnd;
					line = prevLine;
					break;
				}

				// Steps over the newline so the next line does not start with it.
				if (end == newline)
				{
					end++;
					break;
				}
			} while (end < length);

			result.addElement(line);
			start = end;
		} while (end < length);

		String[] res = new String[result.size()];
		result.copyInto(res);
		return res;
	}

	/**
	 * Returns the end of the word at pos, just past its trailing space, or the text length when
	 * there is no space. A wide character is its own break unit: one at pos ends at pos + 1, and
	 * one later ends the word before it. Example: "ab cd" from 0 gives 3.
	 */
	private static int nextBreak(String text, int pos)
	{
		// wide characters may break anywhere
		if (isWideChar(text.charAt(pos)))
			return pos + 1;

		int space;
		while ((space = text.indexOf(' ', pos)) == 0)
			++pos;

		// The space itself belongs to the word, so the next word starts after it; trim removes it
		// from the line.
		int len = space;
		if (space == -1)
			len = text.length();
		else
			len++;

		// A wide character inside the word splits it there.
		for (int j = pos + 1; j < len; ++j)
		{
			if (isWideChar(text.charAt(j)))
				return j;
		}

		return len;
	}

	/**
	 * True for the Unicode range from the CJK radicals up to the start of the Hangul syllables,
	 * the CJK compatibility ideographs, and the halfwidth and fullwidth forms, where text may
	 * break between any two characters.
	 */
	private static boolean isWideChar(int ch)
	{
		if (ch >= 0x2e80 && ch < 0xac00 || ch >= 0xf900 && ch < 0xfb00 || ch >= 0xff00 && ch < 0xffe0)
			return true;
		return false;
	}

	/**
	 * Returns the first index whose entry score does not exceed, so ties rank above older entries;
	 * -1 when score is below all ten. Example: {500, 300, ...} with 300 gives 1.
	 */
	private static int findRank(int[] scoreboard, int score)
	{
		int i;
		for (i = 0; i < 10 && score < scoreboard[i]; ++i)
			;
		if (i == 10)
			i = -1;
		return i;
	}

	/**
	 * Shifts the entries from rank on down by one, dropping the tenth, and stores score and name
	 * at rank. Returns -1 without changes when the score does not rank.
	 */
	private int insertScore(int[] scoreboard, String[] names, int score, String name)
	{
		int rank = findRank(scoreboard, score);
		if (rank >= 0)
		{
			for (int i = 10; --i > rank;)
			{
				scoreboard[i] = scoreboard[i - 1];
				names[i] = names[i - 1];
			}
			scoreboard[rank] = score;
			names[rank] = name;
		}
		return rank;
	}

	/**
	 * cmd 0 carries the online table, and strings and values must not be longer than the ten-entry
	 * tables. rank -1 shows table 32; any other rank is 1-based and opens state 34. Any other cmd
	 * shows state 69.
	 */
	public final void onResult(int cmd, String[] strings, int[] values, int rank)
	{
		if (cmd == 0)
		{
			System.arraycopy(strings, 0, onlineNames, 0, strings.length);
			System.arraycopy(values, 0, onlineScores, 0, values.length);

			onlineLoaded = true;
			// Clears the record flag, so the same stage best is not offered for submission again.
			newRecord = false;

			onlineRank = rank;
			// Lets the menu states link the online table back to menu 4 and then the main menu.
			scoreMenuIndex = 4;
			if (onlineRank == -1)
			{
				showScoreTable(32);
				return;
			}

			setState(34);
			resizeBox(166, 37, 3);
			return;
		}

		setState(69);
	}

	/**
	 * Plays the music track through GameCanvas.playSound(3, track) and records it as current. A
	 * request for the current track is skipped when Media.command(4) returns 1.
	 */
	public static void playMusic(int track)
	{
		if (Media.command(4) == 1 && GameCanvas.currentMusic == track)
			return;
		GameCanvas.currentMusic = track;
		GameCanvas.playSound(3, track);
	}

	/**
	 * currentMusic -1 matches no track, so the next playMusic always plays.
	 */
	private static void stopMusic()
	{
		GameCanvas.currentMusic = -1;
		Media.command(1);
	}

	/**
	 * The next update then uses a frameDelta of 0.
	 */
	public final void resetTimer()
	{
		lastFrameTime = 0L;
	}

	/**
	 * State 33 is shown after submitScore until onResult; its frame delay is left unchanged.
	 */
	public final void refresh()
	{
		if (screenState != 33)
			canvas.setFrameDelay(4);
	}
}
