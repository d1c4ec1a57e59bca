/**
 * One way of playing: its type, the colours in play, and the board of the round under way.
 */
public class GameMode
{
	// 0 time game, 1 stage game, 2 practice, 3 tutorial
	public int type;
	/**
	 * Range of the random code colours, 0 to colorCount - 1.
	 */
	public int colorCount;
	public boolean inProgress;

	private int pegCount = 4;
	/**
	 * pegCount and rowLimit size each new board; values from setup take effect at the next start.
	 */
	private int rowLimit = 10;
	private Board board;

	public GameMode(GameScreen screen)
	{
		board = new Board(pegCount, rowLimit);
	}

	/**
	 * The second argument is the same 2 for every mode and changes nothing here.
	 */
	public void setup(int type, int players, int pegs, int colours, int rows)
	{
		this.type = type;
		pegCount = pegs;
		colorCount = colours;
		rowLimit = rows;
	}

	/**
	 * Begins a round on a fresh board with a random code, its colours all different unless
	 * repeats is set.
	 */
	public void start(boolean repeats)
	{
		board = new Board(pegCount, rowLimit);
		int[] values = board.code.values;
		for (int i = 0; i < pegCount; i++)
		{
			int colour;
			boolean used;
			// Draws again until the colour is unused by earlier pegs, so without repeats
			// colorCount must be at least pegCount or the loop never ends.
			do
			{
				colour = GameScreen.randomInt(colorCount);
				used = false;
				// With repeats the check is skipped and the first draw is kept.
				for (int j = 0; j < i && !repeats; j++)
					used |= values[j] == colour;
			} while (used);
			values[i] = colour;
		}
		inProgress = true;
	}

	public Board getBoard()
	{
		return board;
	}

	public void finish()
	{
		inProgress = false;
	}
}
