/*
 * Runs the real MIDlet once in MicroEmulator's headless mode, using a generated JAD whose score
 * server points at a free local port, and drives it only through key codes. Tests run in name
 * order because they share that one running game: each starts from the state the earlier ones
 * leave, and z_ quits it last. Helpers read and set private fields and call private GameScreen
 * methods by reflection while holding the canvas lock, so they act between frames of the loop.
 * press hands a code to keyPressed and waits until the loop has used it, while the rule tests
 * check Board, TextEntry and GameScreen's helpers directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in MicroEmulator's headless mode and drives it by its keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
	/**
	 * OK and BACK are the raw codes that keyBit turns into bits 64 and 128.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7;

	static GameCanvas canvas;
	static GameScreen screen;
	static int port;
	static Process server;
	static boolean titleSeen;
	static String[] aboutSeen;

	@BeforeClass
	public static void start() throws Exception
	{
		// Port 0 lets the system pick a free port. The socket closes at once so the stub server
		// can bind that port later; until then nothing answers there.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		File jad = new File("target/test.jad");
		try (FileWriter out = new FileWriter(jad))
		{
			out.write("MIDlet-Name: Codebreaker\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: Tests\nScore-Server-URL: http://127.0.0.1:" + port + "/\n");
		}
		// Records are kept in memory, so every run starts empty. Loading the MIDlet with the
		// system class loader lets the test reach its statics, such as GameCanvas.instance.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Main", "--propertiesjad", jad.getPath() });
		waitFor("canvas", () -> GameCanvas.instance != null);
		canvas = GameCanvas.instance;
		screen = canvas.screen;

		// loading, the sound prompt, the title, the about screen and the main menu
		waitFor("sound prompt", () -> menu() != null && Main.texts[2].equals(menu().title));
		// The prompt's title is text 2. With no saved record sound is on, so item 0 is preselected
		// and FIRE keeps it on, which a_ checks through titleSeen.
		press(FIRE);
		waitFor("title", () -> (int) get(canvas, "phase") == 1);
		titleSeen = GameCanvas.soundEnabled;
		// Code -7 at the title opens menu -1, the about screen, whose lines come from the JAD.
		press(BACK);
		waitFor("about screen", () -> menu() != null && menu().items == GameCanvas.aboutLines);
		aboutSeen = menu().items;
		press(FIRE);
		waitFor("main menu", () -> menu() == menus()[0]);
	}

	@AfterClass
	public static void stopServer()
	{
		if (server != null)
			server.destroy();
	}

	// helpers

	// reads between two frames of the loop
	static Object get(Object o, String name)
	{
		try
		{
			// Locks the canvas, the lock the loop holds during step, so a read never sees half a
			// frame; a Class argument reads a static field.
			synchronized (GameCanvas.instance)
			{
				Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o instanceof Class ? null : o);
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	static void set(Object o, String name, Object value) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		synchronized (canvas)
		{
			f.set(o, value);
		}
	}

	static Object call(String name, Object... args) throws Exception
	{
		// Takes the first method with that name, without regard to overloads.
		for (Method m : GameScreen.class.getDeclaredMethods())
		{
			if (m.getName().equals(name))
			{
				m.setAccessible(true);
				return m.invoke(screen, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	static void waitFor(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 30000;
		while (true)
		{
			// The test class's lock is used until the canvas exists.
			synchronized (GameCanvas.instance != null ? GameCanvas.instance : GameTest.class)
			{
				if (condition.getAsBoolean())
					return;
			}
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what + " (state " + screen.screenState + ")");
			try
			{
				Thread.sleep(5);
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	static Menu menu()
	{
		// Returns null whenever the canvas is not in phase 3, the menu phase.
		return (int) get(canvas, "phase") == 3 ? (Menu) get(canvas, "menu") : null;
	}

	static Menu[] menus()
	{
		return (Menu[]) get(screen, "menus");
	}

	static Board board()
	{
		return (Board) get(screen, "roundState");
	}

	static PegRow selection()
	{
		return (PegRow) get(screen, "pegSelection");
	}

	static boolean idle()
	{
		return !(boolean) get(screen, "moving") && !(boolean) get(screen, "scrolling");
	}

	// one key; in the game it waits until the screen is ready and has read the key
	static void press(int keyCode)
	{
		// In the game phase, a key is only pressed once no move or scroll is running.
		boolean game = (int) get(canvas, "phase") == 2;
		if (game)
			waitFor("idle screen", GameTest::idle);
		canvas.keyPressed(keyCode);
		// The press is done when the queue is drained and the key bits are back at 0, meaning the
		// game has taken it.
		waitFor("key " + keyCode, () -> (int) get(canvas, "queued") == 0 && (int) get(GameCanvas.class, "keys") == 0);
	}

	static void choose(Menu m, int item)
	{
		waitFor("menu " + m.title, () -> menu() == m);
		// One press at a time, so each step passes through menuKey's bounds.
		while (m.selected != item)
			press(m.selected < item ? DOWN : UP);
		press(FIRE);
	}

	static void mainMenu()
	{
		// openMenu changes the canvas's menu, so it runs under the lock like a frame.
		synchronized (canvas)
		{
			screen.openMenu(0);
		}
	}

	// a new game of the main menu item, answering yes when a game is under way
	static void newGame(int item)
	{
		mainMenu();
		choose(menus()[0], item);
		// menus()[7] is the question asked when a game is under way; its item 0 answers yes.
		waitFor("game or question", () -> menu() == null || menu() == menus()[7]);
		if (menu() == menus()[7])
			choose(menus()[7], 0);
	}

	static void awaitState(int state)
	{
		// Also requires the game phase and an idle screen, so that the next press is not lost.
		waitFor("state " + state, () -> screen.screenState == state && idle() && (int) get(canvas, "phase") == 2);
	}

	// sets each peg by keys, then moves to the button and submits
	static void playRow(int... pegs)
	{
		awaitState(0);
		int rows = board().rowCount;
		for (int j = 0; j < 4; j++)
		{
			// RIGHT moves the cursor to peg j, then DOWN steps its colour until it matches.
			while ((int) get(screen, "cursorIndex") != j)
				press(RIGHT);
			while (selection().pegs[j] != pegs[j])
				press(DOWN);
		}
		press(FIRE);
		press(FIRE);
		// Waits for the new row and for the screen to leave state 1.
		waitFor("played row", () -> board().rowCount == rows + 1 && screen.screenState != 1);
	}

	static int[] code()
	{
		return board().code.values.clone();
	}

	// ten wrong rows, differing in the last two pegs
	static void loseRound()
	{
		// The first peg differs from the code's, so no row can win. i / 5 and i % 5 make the ten
		// rows distinct: i = 7 plays first, 0, 1, 2. Colours up to 4 are used, so the mode needs
		// at least five.
		int first = code()[0] == 0 ? 1 : 0;
		for (int i = 0; i < 10; i++)
			playRow(first, 0, i / 5, i % 5);
	}

	// confirms the won bar, fast-forwards the counting and closes the result
	static void countResult()
	{
		waitFor("bar", () -> (boolean) get(screen, "barFull"));
		// OK on the full bar leads to state 12; the next OK skips the counting to its end
		// (evalPhase 3), and the last closes the result.
		press(OK);
		awaitState(12);
		press(OK);
		waitFor("counted", () -> (int) get(screen, "evalPhase") == 3);
		press(OK);
	}

	// jobs

	@Test
	public void a_startShowsPromptTitleAboutAndMainMenu()
	{
		assertTrue(titleSeen);
		assertEquals(Arrays.asList("Codebreaker", "1.0.0", "Tests"), Arrays.asList(aboutSeen));
		assertEquals(Main.texts[19], menus()[0].title);
	}

	@Test
	public void b_timeGameWonCountsBonusAndEntersName()
	{
		newGame(0);
		playRow(code());
		assertEquals(10, screen.screenState);
		countResult();
		// A win in one row earns 180 as row bonus, and the score is the time target plus that
		// bonus.
		assertEquals(180, get(screen, "rowCounted"));
		int score = (int) get(screen, "displayScore");
		assertEquals((int) get(screen, "timeTarget") + 180, score);

		// name entry: 2 2 gives B, 3 D, 8 T, back deletes T
		awaitState(23);
		for (int key : new int[] { '2', '2', '3', '8' })
			press(key);
		press(BACK);
		press(OK);
		// Entering the name opens the local time table in state 30.
		waitFor("time table", () -> menu() == get(screen, "scoreTable") && screen.screenState == 30);
		int rank = (int) get(screen, "newRankIndex");
		assertEquals("BD", ((String[]) get(screen, "highNames"))[rank]);
		assertEquals(score, ((int[]) get(screen, "highScores"))[rank]);
		press(OK);
		waitFor("main menu", () -> menu() == menus()[0]);
		// Leaving the table clears the new entry's rank.
		assertEquals(-1, get(screen, "newRankIndex"));
	}

	@Test
	public void c_timeGameLostRevealsCodeAndAsksBeforeNewGame()
	{
		newGame(0);
		// Any first peg other than the code's gives a row that cannot win.
		playRow(code()[0] == 0 ? 1 : 0, 0, 0, 0);

		// invalid guess, then the overview and the row info
		press(FIRE);
		press(FIRE);
		awaitState(13);
		assertEquals(Main.texts[159], get(screen, "titleText"));
		press(OK);
		awaitState(0);
		// '0' opens state 15; another '0' followed by BACK reaches state 14.
		press('0');
		awaitState(15);
		press('0');
		press(BACK);
		awaitState(14);
		press(OK);

		// the menu's back resumes, another game asks first
		press(OK);
		waitFor("menu", () -> menu() == menus()[0]);
		press(BACK);
		awaitState(0);
		// Starting again from the menu asks first, and answering yes gives a fresh board with no
		// rows.
		press(OK);
		choose(menus()[0], 0);
		waitFor("question", () -> menu() == menus()[7]);
		choose(menus()[7], 0);
		awaitState(0);
		assertEquals(0, board().rowCount);

		loseRound();
		// Ten wrong rows fill the board: state 11 with text 106, and the time game no longer
		// counts as under way.
		assertEquals(11, screen.screenState);
		assertEquals(Main.texts[106], get(screen, "titleText"));
		assertFalse(((GameMode) get(screen, "timeMode")).inProgress);
		waitFor("bar", () -> (boolean) get(screen, "barFull"));
		press(OK);
		waitFor("main menu", () -> menu() == menus()[0]);
	}

	@Test
	public void d_stageRoundWonGoesOnAndLostEndsRun() throws Exception
	{
		newGame(1);
		awaitState(20);
		assertEquals(Main.texts[165] + " 1/6 : " + Main.texts[39], get(screen, "subtitleText"));
		press(OK);
		int[] code = code();
		// Stage codes use four different colours.
		assertEquals(4, Arrays.stream(code).distinct().count());
		playRow(code);
		countResult();
		awaitState(21);
		int stage = (int) get(screen, "stageScore");
		assertTrue(stage > 0);
		press(OK);
		awaitState(20);
		// A won round moves currentRound on by one.
		assertEquals(1, get(screen, "currentRound"));

		press(OK);
		loseRound();
		waitFor("bar", () -> (boolean) get(screen, "barFull"));
		press(OK);
		awaitState(21);
		// Losing round 2 ends the run: effectiveRound stays 1, and currentRound is back to 0 at
		// the main menu.
		assertEquals(1, get(screen, "effectiveRound"));
		assertEquals(Main.texts[165] + " 2/6 : " + Main.texts[40], get(screen, "subtitleText"));
		press(OK);
		waitFor("main menu", () -> menu() == menus()[0]);
		assertEquals(0, get(screen, "currentRound"));
	}

	@Test
	public void e_practiceShowsLessonsThenResult()
	{
		newGame(2);
		// State 24 precedes the lessons; OK starts with text 99, and a wrong row brings text 100.
		awaitState(24);
		press(UP);
		assertEquals(3, get(screen, "lessonCount"));
		press(OK);
		awaitState(13);
		assertEquals(Main.texts[99], get(screen, "titleText"));
		press(OK);
		playRow(code()[0] == 0 ? 1 : 0, 0, 0, 0);
		awaitState(13);
		assertEquals(Main.texts[100], get(screen, "titleText"));
		press(OK);
		playRow(code());
		countResult();
		waitFor("main menu", () -> menu() == menus()[0]);
		assertEquals(Main.texts[108], get(screen, "subtitleText"));

		// the saved stage run is not moved on by a practice result
		canvas.prepare(1);
		assertEquals(0, get(screen, "currentRound"));
	}

	@Test
	public void f_tutorialScriptsStepsAndAsksBeforeLeaving()
	{
		newGame(0);
		// Leaves a time game with one row played and pegs 1,1,2,2 selected; it must be found
		// unchanged after the tutorial.
		playRow(1, 1, 2, 2);
		Board paused = board();
		press(OK);
		choose(menus()[0], 6);
		choose(menus()[2], 3);
		awaitState(0);
		assertTrue((boolean) get(screen, "introActive"));
		// Steps 0 to 3 are played with OK alone.
		while ((int) get(screen, "stepIndex") < 4)
			press(OK);

		// step 3 played down, down, down, up, up on the first peg
		assertEquals(0, selection().pegs[0]);
		// BACK in the tutorial opens menus()[10]: item 1 returns to the tutorial, and item 0
		// leaves for the main menu.
		press(BACK);
		choose(menus()[10], 1);
		awaitState(0);
		assertTrue((boolean) get(screen, "introActive"));
		press(BACK);
		choose(menus()[10], 0);
		waitFor("main menu", () -> menu() == menus()[0]);
		// The paused time game keeps its board object and its selection.
		assertEquals(paused, board());
		assertEquals(2, selection().pegs[3]);
	}

	@Test
	public void g_helpTopicsAndTipsPages()
	{
		mainMenu();
		choose(menus()[0], 6);
		choose(menus()[2], 1);
		Menu text = (Menu) get(screen, "textMenu");
		waitFor("topic", () -> menu() == text);
		assertEquals(Main.texts[21], text.title);
		// The topic's first line begins text 179, so the text has been wrapped into lines.
		assertTrue(Main.texts[179].startsWith(text.items[0]));
		press(BACK);
		waitFor("help menu", () -> menu() == menus()[2]);

		choose(menus()[2], 4);
		Menu tips = (Menu) get(screen, "tipsMenu");
		for (int page = 1; page <= 7; page++)
		{
			// Titles run from 1/6 to 6/6, and FIRE on the sixth page wraps back to 1/6.
			String title = Main.texts[33] + " " + ((page - 1) % 6 + 1) + "/6";
			waitFor(title, () -> menu() == tips && title.equals(tips.title));
			press(FIRE);
		}
		waitFor("tips", () -> menu() == tips);
		press(BACK);
		waitFor("help menu", () -> menu() == menus()[2]);
	}

	@Test
	public void h_highscoreTablesScrollAndLinkBack()
	{
		mainMenu();
		choose(menus()[0], 3);
		choose(menus()[3], 0);
		Menu table = (Menu) get(screen, "scoreTable");
		waitFor("time table", () -> menu() == table && screen.screenState == 30);
		for (int i = 0; i < 7; i++)
			press(DOWN);
		// The table scrolls by its first visible line and stops at size - 5 = 5 after seven
		// presses, which means it holds ten lines.
		assertEquals(5, table.selected);
		press(BACK);
		waitFor("highscores", () -> menu() == menus()[3]);
		// Parents follow the way in: highscores under main, and online under highscores.
		assertEquals(menus()[0], menus()[3].parent);
		choose(menus()[3], 1);
		waitFor("online menu", () -> menu() == menus()[4]);
		assertEquals(menus()[3], menus()[4].parent);
		press(BACK);
		waitFor("highscores", () -> menu() == menus()[3]);
		press(BACK);
		waitFor("main menu", () -> menu() == menus()[0]);
	}

	@Test
	public void i_boardsOnlyUnlockedCanBeChosen()
	{
		mainMenu();
		choose(menus()[0], 4);
		// Item 2 is locked and shows text 93; choosing it leaves selectedSection at 0.
		assertEquals(Main.texts[93], menus()[5].items[2]);
		choose(menus()[5], 2);
		assertEquals(0, get(screen, "selectedSection"));
		choose(menus()[5], 1);
		assertEquals(1, get(screen, "selectedSection"));
		choose(menus()[5], 0);
	}

	@Test
	public void j_soundToggleFollowsLabel()
	{
		mainMenu();
		choose(menus()[0], 5);
		// Each choice flips the sound setting and switches its label between texts 25 and 26.
		assertFalse(GameCanvas.soundEnabled);
		assertEquals(Main.texts[26], menus()[0].items[5]);
		choose(menus()[0], 5);
		assertTrue(GameCanvas.soundEnabled);
		assertEquals(Main.texts[25], menus()[0].items[5]);
	}

	@Test
	public void k_aboutText()
	{
		mainMenu();
		choose(menus()[0], 7);
		Menu text = (Menu) get(screen, "textMenu");
		waitFor("about", () -> menu() == text);
		assertEquals(Main.texts[15], text.title);
		press(BACK);
		waitFor("main menu", () -> menu() == menus()[0]);
	}

	@Test
	public void l_savedDataReadBack() throws Exception
	{
		set(screen, "selectedSection", 2);
		set(screen, "maxSection", 3);
		set(screen, "currentRound", 2);
		set(screen, "lastEntry", "ZED");
		GameCanvas.soundEnabled = false;
		// Both records are written, the fields changed, then both read back; sound off and the
		// name ZED come back from the records.
		canvas.saveRecord(0);
		canvas.saveRecord(1);

		set(screen, "selectedSection", 0);
		set(screen, "maxSection", 1);
		set(screen, "currentRound", 0);
		GameCanvas.soundEnabled = true;
		canvas.prepare(0);
		canvas.prepare(1);
		assertEquals(2, get(screen, "selectedSection"));
		assertEquals(3, get(screen, "maxSection"));
		assertFalse(GameCanvas.soundEnabled);
		assertEquals("ZED", ((TextEntry) get(screen, "entryField")).getText());

		// the saved run is offered to continue
		((GameMode) get(screen, "timeMode")).inProgress = false;
		// With no time game under way no question is asked, so stage play opens on the saved round
		// 2.
		mainMenu();
		choose(menus()[0], 1);
		choose(menus()[1], 0);
		awaitState(20);
		assertEquals(2, get(screen, "currentRound"));
		// Restores sound and board for the tests that follow.
		GameCanvas.soundEnabled = true;
		set(screen, "selectedSection", 0);
	}

	@Test
	public void m_stageRunEndUnlocksBoardUpToTheLast() throws Exception
	{
		for (int max = 4; max <= 5; max++)
		{
			((GameMode) get(screen, "timeMode")).inProgress = false;
			set(screen, "currentRound", 5);
			set(screen, "maxSection", max);
			// currentRound 5 is the sixth and last round, so winning it ends the run.
			mainMenu();
			choose(menus()[0], 1);
			choose(menus()[1], 0);
			awaitState(20);
			press(OK);
			playRow(code());
			countResult();
			awaitState(21);
			press(OK);
			// From maxSection 4, the end of the run shows state 22 with text 124; from 5 it goes
			// straight to name entry, and maxSection is 5 in both cases.
			if (max == 4)
			{
				awaitState(22);
				assertEquals(Main.texts[124], get(screen, "titleText"));
				press(OK);
			}
			awaitState(23);
			assertEquals(5, get(screen, "maxSection"));
			press('2');
			press(OK);
			waitFor("stage table", () -> screen.screenState == 31 && menu() != null);
			press(OK);
		}
	}

	@Test
	public void n_onlineScores() throws Exception
	{
		// no server
		mainMenu();
		choose(menus()[0], 3);
		choose(menus()[3], 1);
		choose(menus()[4], 1);
		choose(menus()[8], 0);
		// With no server listening the request fails, and state 69 shows until OK.
		awaitState(69);
		press(OK);
		waitFor("online menu", () -> menu() == menus()[4]);
		press(BACK);
		waitFor("highscores", () -> menu() == menus()[3]);
		press(BACK);
		waitFor("main menu", () -> menu() == menus()[0]);
		choose(menus()[0], 3);
		choose(menus()[3], 1);
		waitFor("online menu", () -> menu() == menus()[4]);

		// Starts the stub server from source with the Java launcher, on the port saved at start.
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/ScoreServer.java", "" + port).inheritIO().start();
		// Polls until the port accepts connections.
		waitFor("server", () ->
		{
			try (Socket s = new Socket("127.0.0.1", port))
			{
				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		});

		// a new best stage score is submitted, ranked and shown in the table
		set(screen, "newRecord", true);
		((String[]) get(screen, "stageNames"))[0] = "ACE";
		((int[]) get(screen, "highStages"))[0] = 700;
		// Item 2 submits the 700 stage record named ACE; it ranks first and then heads the online
		// table.
		choose(menus()[4], 2);
		awaitState(34);
		assertEquals(1, get(screen, "onlineRank"));
		press(OK);
		waitFor("online table", () -> screen.screenState == 32 && menu() != null);
		assertEquals("ACE", ((String[]) get(screen, "onlineNames"))[0]);
		assertEquals(700, ((int[]) get(screen, "onlineScores"))[0]);
		press(BACK);

		// a help topic afterwards goes back to the help menu
		Menu text = (Menu) get(screen, "textMenu");
		mainMenu();
		choose(menus()[0], 6);
		choose(menus()[2], 0);
		waitFor("topic", () -> menu() == text);
		press(BACK);
		waitFor("help menu", () -> menu() == menus()[2]);

		// without a new record
		mainMenu();
		choose(menus()[0], 3);
		choose(menus()[3], 1);
		choose(menus()[4], 2);
		waitFor("no record", () -> menu() == text);
		// Without a new record nothing is submitted, and the text menu shows text 176.
		assertEquals(Main.texts[176], text.title);
		press(BACK);

		// without the JAD attribute the local table opens directly
		canvas.hasOnlineScores = false;
		mainMenu();
		choose(menus()[0], 3);
		choose(menus()[3], 1);
		waitFor("stage table", () -> screen.screenState == 31 && menu() != null);
		// Text 28 is the local stage table's title.
		assertEquals(Main.texts[28], menu().title);
		canvas.hasOnlineScores = true;
	}

	@Test
	public void z_quitAsksFirst()
	{
		mainMenu();
		choose(menus()[0], 8);
		// Item 1 of the quit question goes back; item 0 stops the loop.
		choose(menus()[9], 1);
		waitFor("main menu", () -> menu() == menus()[0]);
		choose(menus()[0], 8);
		choose(menus()[9], 0);
		waitFor("loop ended", () -> !(boolean) get(canvas, "running"));
	}

	// rules

	@Test
	public void feedbackCountsEachCodePegOnce() throws Exception
	{
		// The first pegs match in place; of the rest, 1,2,2 and 2,1,3 share 1 and 2, giving one
		// exact and two colour hits.
		assertEquals(1 << 4 | 2, call("countMatches", new int[] { 1, 1, 2, 2 }, new int[] { 1, 2, 1, 3 }, 4));
		// One exact hit; the other zeros have no unmatched 0 left, so there is no colour hit.
		assertEquals(1 << 4, call("countMatches", new int[] { 0, 0, 0, 0 }, new int[] { 0, 1, 2, 3 }, 4));
		// No place matches, but every peg pairs by colour: four colour hits and no exact hit.
		assertEquals(4, call("countMatches", new int[] { 3, 3, 1, 1 }, new int[] { 1, 1, 3, 3 }, 4));
	}

	@Test
	public void guessesUnfinishedRepeatedAndComplete()
	{
		Board b = new Board(4, 10);
		// 0x11 packs one exact hit and one colour hit.
		b.addRow(new int[] { 0, 1, 2, 3 }, 0x11);
		assertTrue(b.isInvalid(new int[] { 0, 1, 2, 3 }));
		assertFalse(b.isComplete(new int[] { 0, 1, 2, 3 }));
		assertFalse(b.isComplete(new int[] { 0, 1, 2, -1 }));
		assertFalse(b.isInvalid(new int[] { 0, 1, 2, -1 }));
		assertTrue(b.isComplete(new int[] { 0, 1, 3, 2 }));
		assertTrue(b.hasResult(64));
		b.addRow(new int[] { 3, 2, 1, 0 }, 64);
		assertFalse(b.hasResult(64));
		assertEquals(64, b.getResult());
	}

	@Test
	public void rankAndInsertionIntoFullTable() throws Exception
	{
		int[] scores = { 900, 800, 700, 600, 500, 400, 300, 200, 100, 50 };
		String[] names = new String[10];
		Arrays.fill(names, "X");
		// A tie goes before the older entry: NEW takes index 1, the old 800 moves to index 2, and
		// 50 drops off the end.
		assertEquals(1, call("insertScore", scores, names, 800, "NEW"));
		assertEquals("NEW", names[1]);
		assertEquals(800, scores[2]);
		assertEquals(100, scores[9]);
		// A score below the last one leaves the table unchanged and gives rank -1.
		assertEquals(-1, call("insertScore", scores, names, 99, "LOW"));
		assertEquals(100, scores[9]);
	}

	@Test
	public void textEntryCyclesTimesOutAndDeletes()
	{
		TextEntry entry = new TextEntry(new char[][] { "AB2".toCharArray(), "DE3".toCharArray() }, new int[] { 50, 51 }, 1000, 3);
		entry.keyPressed(50);
		// Four presses of the same key cycle A, B, 2 and back to A, still being edited at place 0.
		entry.keyPressed(50);
		entry.keyPressed(50);
		entry.keyPressed(50);
		assertEquals("A", entry.getText());
		assertEquals(0, entry.cursor);
		// 999 ms falls short of the time-out, and code 49 belongs to no key, so the next 50 cycles
		// on to B.
		entry.update(999);
		entry.keyPressed(49);
		entry.keyPressed(50);
		assertEquals("B", entry.getText());
		// The last press restarted the 1000 ms time-out, so this update fixes B.
		entry.update(1000);
		assertEquals(1, entry.cursor);
		entry.keyPressed(50);
		// 51 fixes A and adds D; the next 50 only fixes D, since the text is at its limit of 3.
		entry.keyPressed(51);
		entry.keyPressed(50);
		assertEquals("BAD", entry.getText());
		assertEquals(3, entry.cursor);
		entry.deleteChar();
		assertEquals("BA", entry.getText());
		assertEquals(2, entry.cursor);
	}

	@Test
	public void wrapTextCutsLongWordsAndBreaksLines()
	{
		String word = "abcdefghijklmnopqrstuvwxyz";
		String[] lines = GameScreen.wrapText(Media.FONT, word + " x", 60);
		// A word wider than 60 px is cut across lines; no line exceeds 60 px and no letter is
		// lost.
		assertTrue(lines.length > 2);
		for (String line : lines)
			assertTrue(line, Media.FONT.stringWidth(line) <= 60);
		assertEquals(word + "x", String.join("", lines).replace(" ", ""));
		// A newline always breaks the line, and at 166 px "two three" fits on one line.
		assertEquals(Arrays.asList("one", "two three"), Arrays.asList(GameScreen.wrapText(Media.FONT, "one\ntwo three", 166)));
	}

	@Test
	public void saveAndLoadRoundTripBothRecords() throws Exception
	{
		for (int type = 0; type < 2; type++)
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			screen.save(new DataOutputStream(bytes), type);
			byte[] first = bytes.toByteArray();
			screen.load(new DataInputStream(new ByteArrayInputStream(first)), type);
			bytes.reset();
			screen.save(new DataOutputStream(bytes), type);
			// Saving what was just loaded gives the same bytes for both records.
			assertEquals(Arrays.toString(first), Arrays.toString(bytes.toByteArray()));
		}
	}
}
