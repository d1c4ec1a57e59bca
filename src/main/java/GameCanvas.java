/*
 * Runs a frame loop on its own thread: each frame handles the queued key codes and advances the
 * current phase while holding the canvas lock, then repaints and sleeps frameDelay ms. keyPressed
 * only queues codes, and handleKey routes them by phase: to the title, to the game screen as key
 * bits plus the raw code, or to menuKey, whose choices go to screen.onMenuAction. Calls of
 * showMenu and setFrameDelay made inside that action decide whether a menu stays up or the game
 * resumes. Stores game0 and game1 each hold one record, read by prepare and written by saveRecord.
 * The score server is asked on a separate thread that reports back under the same lock.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas: runs the loop in its own thread through the phases loading, title, game and
 * menu, and keeps the keys, the soft keys, the music, the record stores and the score server.
 */
public class GameCanvas extends Canvas implements Runnable
{
	private static final int PHASE_LOADING = 0;
	private static final int PHASE_TITLE = 1;
	private static final int PHASE_GAME = 2;
	private static final int PHASE_MENU = 3;

	// lines of a type 2 menu and items of a list shown at once
	private static final int TEXT_LINES = 5;
	private static final int LIST_ITEMS = 3;

	// JAD attribute naming the score server
	private static final String SCORE_SERVER_ATTRIBUTE = "Score-Server-URL";

	/**
	 * Read by playSound and by the sound prompt's preselection; prepare(0) can restore it from the
	 * saved record.
	 */
	public static boolean soundEnabled = true;
	public static int currentMusic = -1;
	public static int progress;
	public static String[] aboutLines;

	/**
	 * Set by the constructor so that the static quit, and the other classes, can reach the one
	 * canvas.
	 */
	static GameCanvas instance;

	/**
	 * True only when the JAD names a score server; it is public, so it can be switched while the
	 * game runs.
	 */
	public boolean hasOnlineScores;

	// key bits set by keyPressed
	private static int keys;
	/**
	 * Offsets the loading text: paint shows text 134 + loadingPhase.
	 */
	private static int loadingPhase;

	GameScreen screen;
	private Main midlet;
	private String scoreUrl;
	private boolean running = true;
	private int phase = PHASE_LOADING;
	/**
	 * Milliseconds slept after each frame. A call to setFrameDelay during a menu action also
	 * closes that menu.
	 */
	private int frameDelay = 30;

	// key codes waiting for the loop
	private int[] keyQueue = new int[16];
	/**
	 * Count of codes in keyQueue. keyPressed fills the queue and each step empties it; beyond 16
	 * codes in one frame, presses are dropped.
	 */
	private int queued;

	// the menu on screen, the one in which an item was last selected and the sound prompt
	private Menu menu;
	private Menu lastSelected;
	private Menu soundPrompt;

	// soft keys last drawn
	private int softKeys;

	// set while a menu action runs
	private boolean inAction;
	/**
	 * closing records a setFrameDelay call made during the action, and shown records a showMenu
	 * call made during it.
	 */
	private boolean closing;
	private boolean shown;

	public GameCanvas(Main midlet)
	{
		setFullScreenMode(true);
		instance = this;
		this.midlet = midlet;
		aboutLines = new String[] { midlet.getAppProperty("MIDlet-Name"), midlet.getAppProperty("MIDlet-Version"), midlet.getAppProperty("MIDlet-Vendor") };
		scoreUrl = midlet.getAppProperty(SCORE_SERVER_ATTRIBUTE);
		hasOnlineScores = scoreUrl != null;
		screen = new GameScreen(this);
		// The loop thread starts last, once every field it uses has been set.
		new Thread(this).start();
	}

	public void run()
	{
		while (running)
		{
			// Holding the lock keeps keyPressed, paint and the score thread's onResult from
			// running in the middle of a step.
			synchronized (this)
			{
				step();
			}
			repaint();
			// serviceRepaints waits until paint has run, and paint takes the same lock on the
			// event thread. Both calls therefore stay outside the synchronized block, or each
			// thread would wait on the other.
			serviceRepaints();
			try
			{
				Thread.sleep(frameDelay);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	private void step()
	{
		for (int i = 0; i < queued; i++)
			handleKey(keyQueue[i]);
		queued = 0;

		if (phase == PHASE_LOADING)
		{
			// Record 0 is read before the first menu opens, so showMenu can preselect the sound
			// prompt from the restored setting while the phase is still loading.
			if (screen.loadNextStep())
			{
				prepare(0);
				screen.openMenu(6);
			}
		}
		else if (phase == PHASE_GAME)
			screen.update();
	}

	protected synchronized void keyPressed(int keyCode)
	{
		// Runs on the system's event thread. The lock and the queue hand the code to the loop,
		// which acts on it in the next step.
		if (queued < keyQueue.length)
			keyQueue[queued++] = keyCode;
	}

	private void handleKey(int keyCode)
	{
		switch (phase)
		{
			case PHASE_TITLE:
				// Code -7 opens menu -1, and any other key opens menu 0.
				screen.openMenu(keyCode == -7 ? -1 : 0);
				break;

			case PHASE_GAME:
				// Bits pile up in keys until clearKeys is called. The screen also receives the raw
				// code.
				keys |= keyBit(keyCode);
				screen.onKey(keyCode);
				break;

			case PHASE_MENU:
				menuKey(keyBit(keyCode));
				break;

			default:
				break;
		}
	}

	private int keyBit(int keyCode)
	{
		// Raw codes are checked first, so the soft keys, 0, * and # get their own bits whatever
		// game action the device gives them. Other keys fall back to their game action, and
		// unmapped keys give 0.
		switch (keyCode)
		{
			case -6:
				return 64;

			case -7:
				return 128;

			case '0':
				return 32;

			case '*':
				return 512;

			case '#':
				return 2048;

			default:
				break;
		}

		switch (getGameAction(keyCode))
		{
			case UP:
				return 1;

			case DOWN:
				return 2;

			case LEFT:
				return 4;

			case RIGHT:
				return 8;

			case FIRE:
				return 16;

			default:
				return 0;
		}
	}

	/**
	 * Up and down move the selection; fire or the left soft key selects and the right soft key
	 * goes back, each only while the soft keys on screen offer it.
	 */
	private void menuKey(int bit)
	{
		Menu shownMenu = menu;
		int last = shownMenu.size() - 1;
		if (shownMenu.type == 2)
			last = shownMenu.size() - TEXT_LINES;

		if (bit == 1 && shownMenu.selected > 0)
			shownMenu.selected--;
		else if (bit == 2 && shownMenu.selected < last)
			shownMenu.selected++;
		else if ((bit == 16 || bit == 64) && (softKeys & 2) > 0)
			runMenuAction(shownMenu.selected);
		else if (bit == 128 && (softKeys & 1) > 0)
			runMenuAction(-1);
	}

	/**
	 * A frame delay set while the action runs closes the menu, unless the action shows another
	 * one. The sound prompt's answer leads to the title, any other to the game.
	 */
	private void runMenuAction(int action)
	{
		Menu shownMenu = menu;
		// Back passes -1 and leaves lastSelected unchanged, so going back never relinks parents.
		if (action >= 0)
			lastSelected = shownMenu;

		inAction = true;
		closing = false;
		shown = false;
		screen.onMenuAction(shownMenu, action);
		inAction = false;

		if (closing && !shown)
		{
			// Keys are cleared so the key that closed the menu does not count in the game, and the
			// screen's timer restarts.
			clearKeys();
			screen.resetTimer();
			phase = PHASE_GAME;
			if (shownMenu == soundPrompt)
			{
				phase = PHASE_TITLE;
				saveRecord(0);
			}
		}
	}

	/**
	 * A menu of type 1 or 2 gets as parent the menu in which an item was last selected, unless it
	 * is that menu or one of its parents (steps back).
	 */
	public void showMenu(Menu shownMenu, boolean flag)
	{
		// Walks up the parents from lastSelected; reaching shownMenu means it is being returned
		// to, and linking it again would make a cycle. For example, after choosing in highscores,
		// online gets highscores as its parent. Going back to highscores stops at once, because
		// highscores is lastSelected itself, and its parent stays main.
		Menu step = lastSelected;
		while (step != null && step != shownMenu)
			step = step.parent;

		if (shownMenu.type != 0 && lastSelected != null && step == null)
		{
			shownMenu.parent = lastSelected;
			lastSelected.child = shownMenu;
		}

		if (flag)
			shownMenu.selected = 0;

		// the first menu is the sound prompt; it offers the saved setting
		if (phase == PHASE_LOADING)
		{
			soundPrompt = shownMenu;
			// Item 0 is preselected while sound is on, item 1 while it is off.
			shownMenu.selected = soundEnabled ? 0 : 1;
		}

		menu = shownMenu;
		phase = PHASE_MENU;
		// Tells runMenuAction that the action opened a menu, which keeps the phase at menu.
		shown = true;
		clearKeys();
	}

	public void onAboutAction(int action)
	{
		screen.openMenu(0);
	}

	public void setFrameDelay(int ms)
	{
		frameDelay = ms;
		if (inAction)
			closing = true;
	}

	public static void setLoadingPhase(int loading)
	{
		loadingPhase = loading;
	}

	public static boolean isKeyPressed(int bit)
	{
		return (keys & bit) > 0;
	}

	public static void clearKeys()
	{
		keys = 0;
	}

	protected void paint(Graphics g)
	{
		synchronized (this)
		{
			// Sprite.draw leaves the clip set to its frame, so the whole screen is reopened before
			// clearing.
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(-16777216);
			g.fillRect(0, 0, getWidth(), getHeight());

			switch (phase)
			{
				case PHASE_LOADING:
					GameScreen.drawTextWhite(g, Main.texts[134 + loadingPhase], 88, 90, Graphics.TOP | Graphics.HCENTER);
					g.setColor(-1);
					g.drawRect(37, 110, 101, 7);
					// The fill scales with processState: 12 fills the 98 px inside the frame, and
					// 6 fills 49.
					g.fillRect(39, 112, 98 * screen.processState / 12, 4);
					break;

				case PHASE_TITLE:
					screen.paintScreen(g, Main.texts[35], 0, true);
					// Mode 8 is bit 3 alone, so only the right-hand Info label shows.
					drawSoftKeys(g, 8);
					break;

				case PHASE_GAME:
					screen.paint(g);
					break;

				default:
					paintMenu(g);
					break;
			}
		}
	}

	/**
	 * Type 2 menus show five lines from the first visible one; lists show three items around the
	 * selection.
	 */
	private void paintMenu(Graphics g)
	{
		int size = menu.size();
		// For lists, first keeps the selection in the middle row when it can. With six items and
		// selected 4, first is 3, which equals size - 3, so items 3 to 5 show; selected 0 gives
		// -1, raised to 0.
		int first = 0;
		int count = LIST_ITEMS;
		if (menu.type == 2)
		{
			first = menu.selected;
			count = TEXT_LINES;
		}
		else if (size > LIST_ITEMS)
		{
			first = menu.selected - 1;
			if (first > size - LIST_ITEMS)
				first = size - LIST_ITEMS;
			if (first < 0)
				first = 0;
		}
		// total is the end index, one past the last item shown, and never goes past size.
		int total = first + count < size ? first + count : size;
		screen.paintMenu(g, menu, first, total);
	}

	/**
	 * Left: 2 OK, 4 Menu; right: 1 Back, 8 Info, 16 Delete. Labels are texts 94 + bit number.
	 */
	public void drawSoftKeys(Graphics g, int mode)
	{
		// Stored so that menuKey only accepts keys whose labels are on screen.
		softKeys = mode;
		g.setClip(0, 0, getWidth(), getHeight());
		for (int bit = 0; bit < 5; bit++)
		{
			if ((mode & 1 << bit) == 0)
				continue;
			// Bits 1 and 2 are drawn bottom left, and bits 0, 3 and 4 bottom right; mode 3
			// therefore shows Back on the right and OK on the left.
			if (bit == 1 || bit == 2)
				GameScreen.drawTextWhite(g, Main.texts[94 + bit], 2, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
			else
				GameScreen.drawTextWhite(g, Main.texts[94 + bit], getWidth() - 2, getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	protected void showNotify()
	{
		// Coming back into view restarts the screen's timer and redraws.
		screen.resetTimer();
		screen.refresh();
	}

	/**
	 * type 3 plays music track id, looped, while sound is on, stopping the one before.
	 */
	public static void playSound(int type, int id)
	{
		if (type != 3 || !soundEnabled)
			return;

		// The running track is closed first, so after a failure below nothing plays, because
		// command(1) has already cleared the player.
		Media.command(1);
		try
		{
			Player player = Manager.createPlayer(GameCanvas.class.getResourceAsStream("/music" + id + ".mid"), "audio/midi");
			player.setLoopCount(-1);
			player.start();
			// Stored only after start succeeds.
			Media.music = player;
		}
		catch (Exception e)
		{
			System.out.println("music " + id + ": " + e);
		}
	}

	// reads record store type into the screen; nothing when there is no record yet
	public void prepare(int type)
	{
		try
		{
			// Opening with true creates the store if it is missing. Record id 1 is the only record
			// read or written.
			RecordStore store = RecordStore.openRecordStore("game" + type, true);
			// An empty store leaves the screen's current values unchanged.
			if (store.getNumRecords() > 0)
				screen.load(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))), type);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			System.out.println("load " + type + ": " + e);
		}
	}

	public void saveRecord(int type)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The bytes are built in memory first, so a failing save leaves the stored record as
			// it was.
			screen.save(new DataOutputStream(bytes), type);
			byte[] data = bytes.toByteArray();

			RecordStore store = RecordStore.openRecordStore("game" + type, true);
			// The first save adds the record, which takes id 1 in a new store; later saves
			// overwrite id 1.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			System.out.println("save " + type + ": " + e);
		}
	}

	/**
	 * Asks the score server in a thread of its own: with a name it submits the score, with null
	 * it only fetches the table.
	 */
	public void submitScore(final String name, final int score)
	{
		// A thread of its own keeps the frame loop running while the connection waits.
		new Thread()
		{
			public void run()
			{
				askScoreServer(name, score);
			}
		}.start();
	}

	/**
	 * The server answers the rank of the submitted score (1..10, -1 when it is not in the ten or
	 * nothing was submitted) on the first line, then a line "score TAB name" for each of the top
	 * ten, best first.
	 */
	private void askScoreServer(String name, int score)
	{
		String[] names = new String[10];
		int[] scores = new int[10];
		int rank = -1;
		// cmd stays 1 unless a 200 response is read and parsed, and onResult gets 0 only then.
		int cmd = 1;
		// Rows the response does not fill keep an empty name and score 0.
		for (int i = 10; --i >= 0;)
			names[i] = "";

		HttpConnection connection = null;
		try
		{
			connection = (HttpConnection) Connector.open(scoreUrl);
			// A submission POSTs the body name, newline, score; a fetch sends no body.
			if (name != null)
			{
				connection.setRequestMethod(HttpConnection.POST);
				OutputStream out = connection.openOutputStream();
				out.write((name + "\n" + score).getBytes("UTF-8"));
				out.close();
			}

			if (connection.getResponseCode() == HttpConnection.HTTP_OK)
			{
				InputStream in = connection.openInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				int b;
				while ((b = in.read()) != -1)
					body.write(b);
				in.close();

				String text = new String(body.toByteArray(), "UTF-8");
				int end = text.indexOf('\n');
				// A body without a newline gives end -1, so substring throws. Any parse error
				// lands in the catch, and onResult then gets cmd 1 with whatever rows were filled
				// so far.
				rank = Integer.parseInt(text.substring(0, end).trim());
				// The loop stops after ten rows or when nothing follows the last newline. For
				// "1\n700\tACE\n" the rank is 1, row 0 gets 700 and ACE, and the trailing newline
				// ends the loop.
				for (int row = 0; row < 10 && end + 1 < text.length(); row++)
				{
					int start = end + 1;
					end = text.indexOf('\n', start);
					if (end < 0)
						end = text.length();
					int tab = text.indexOf('\t', start);
					scores[row] = Integer.parseInt(text.substring(start, tab));
					names[row] = text.substring(tab + 1, end);
				}
				cmd = 0;
			}
		}
		catch (Exception e)
		{
			System.out.println("score server: " + e);
		}

		try
		{
			if (connection != null)
				connection.close();
		}
		catch (Exception e)
		{
		}

		synchronized (this)
		{
			// Runs under the canvas lock, so the screen changes between frames.
			screen.onResult(cmd, names, scores, rank);
		}
	}

	public static void quit()
	{
		// The loop stops after its current frame, and the music stops before the MIDlet is
		// destroyed.
		instance.running = false;
		Media.command(1);
		instance.midlet.notifyDestroyed();
	}
}
