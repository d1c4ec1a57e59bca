/*
 * Draws one board's look. An instance holds the board number, which picks a column of COLORS and
 * the suffix of its image names, plus its own cell, peg and result-box sprites; feedback pegs and
 * submit buttons are static and shared by all boards. loadShared must run before the static draw
 * methods, and load before the instance ones, since both only fill the arrays that drawing reads.
 * Peg and feedback frames are chosen by index arithmetic into the split strips.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One board design: its colours and its images of cells, pegs and the result box. The feedback
 * pegs and the submit button are shared by every board.
 */
public class Theme
{
	/**
	 * [role][board]: 0 bar, 1 bar line, 2 selected band, 3 band, 4 selected band's shadow, 5
	 * band's shadow, 6 line under a band, 7 selected item's text, 8 item's text.
	 */
	public static final int[][] COLORS = new int[][]
	{
		{ -14992789, -14790360, -9757925, -11920533, -9747941, -13421773 },
		{ -8411168, -7350636, -2064513, -5079072, -2051457, -5592406 },
		{ -11713, -8090, -11713, -11713, -8090, -11713 },
		{ -13738854, -12808891, -6672850, -9556326, -6659282, -10855846 },
		{ -4880128, -4678866, -4880128, -4880128, -4678866, -4880128 },
		{ -15455150, -15253730, -11398124, -13101998, -11390700, -14277082 },
		{ -16115149, -15981552, -13432310, -14480845, -13427190, -15395563 },
		{ -15000805, -15000805, -15000805, -15000805, -15000805, -15000805 },
		{ -1, -1, -1, -1, -1, -1 }
	};

	// peg images hold ten colours and an empty hole, then the same highlighted
	private static final int PEG_FRAMES = 11;
	/**
	 * Frame width and height in px; drawPeg subtracts half of it to centre the peg.
	 */
	private static final int PEG_SIZE = 20;

	// feedback pegs: 2 kinds x 3 animation frames
	private static Sprite[] feedbackPegs;

	// submit button: 4 states
	private static Sprite[] submitButtons;

	/**
	 * Must be 0 to 5, the columns of COLORS.
	 */
	private int board;
	private Sprite[] cells;
	private Sprite[] pegs;
	private Sprite resultBox;

	public static void loadShared()
	{
		feedbackPegs = new Sprite("feedbackPegs.png").split(6);
		submitButtons = new Sprite("submitButton.png").split(4);
	}

	public Theme(int board)
	{
		this.board = board;
	}

	public void load()
	{
		cells = new Sprite("cells" + board + ".png").split(3);
		// The image must hold 22 equal frames: 11 plain, then the same 11 highlighted.
		pegs = new Sprite("pegs" + board + ".png").split(PEG_FRAMES * 2);
		resultBox = new Sprite("resultBox" + board + ".png");
	}

	public int color(int role)
	{
		return COLORS[role][board];
	}

	// a 30 x 32 cell: 0 left, 1 middle, 2 right
	public void drawCell(Graphics g, int x, int y, int kind)
	{
		cells[kind].draw(g, x, y);
	}

	/**
	 * Draws a peg centred on x, y + offset; colour -1 is an empty hole and state 1 the
	 * highlighted look.
	 */
	public void drawPeg(Graphics g, int x, int y, int colour, int offset, int state)
	{
		// Colour -1 takes frame 10, the hole; colour 3 in state 1 takes frame 3 + 11 = 14.
		int frame = colour < 0 ? PEG_FRAMES - 1 : colour;
		pegs[frame + state * PEG_FRAMES].draw(g, x - (PEG_SIZE >> 1), y + offset - (PEG_SIZE >> 1));
	}

	public void drawResultBox(Graphics g, int x, int y)
	{
		resultBox.draw(g, x, y);
	}

	// kind 0 a right place, 1 a right colour
	public static void drawFeedbackPeg(Graphics g, int x, int y, int kind, int frame)
	{
		// Kind 1 with frame 2 is frame 5, the last in the strip.
		feedbackPegs[kind * 3 + frame].draw(g, x, y);
	}

	// the strip between the board's bottom and the selection bar
	public void drawBorder(Graphics g, int width, int bottom)
	{
		g.setClip(0, bottom, width, 32);
		g.setColor(color(0));
		g.fillRect(0, bottom, width, 32);
		g.setColor(color(1));
		// A 1 px line of the bar-line colour along the strip's top edge.
		g.fillRect(0, bottom, width, 1);
	}

	public static void drawSubmitButton(Graphics g, int x, int y, int state)
	{
		submitButtons[state].draw(g, x, y);
	}
}
