/**
 * The rows played in a round, their results and the hidden code. A result packs the exact hits
 * above bit 3 and the colour-only hits in the low four bits.
 */
public class Board
{
	public Code code;
	/**
	 * Sized rowLimit by pegs up front; only the first rowCount rows are played, and the rest stay
	 * zero.
	 */
	public int[][] rows;
	public int[] results;
	/**
	 * Count of played rows, which is also the slot the next addRow fills.
	 */
	public int rowCount;
	public boolean full;

	public Board(int pegs, int rowLimit)
	{
		code = new Code(pegs);
		rows = new int[rowLimit][pegs];
		results = new int[rowLimit];
	}

	public void addRow(int[] pegs, int result)
	{
		// Copies pegs.length values, so a guess must not be longer than the board's peg count;
		// once full is set, a further call runs past the arrays.
		System.arraycopy(pegs, 0, rows[rowCount], 0, pegs.length);
		results[rowCount] = result;
		++rowCount;
		full = rowCount == rows.length;
	}

	// the last row's result, 0 with no row
	public int getResult()
	{
		if (rowCount == 0)
			return 0;
		return results[rowCount - 1];
	}

	/**
	 * True when no row reached the result, so hasResult(64) marks a round lost.
	 */
	public boolean hasResult(int result)
	{
		// Scans played rows newest first. With the packing above, 64 is four exact hits and no
		// colour-only hits.
		for (int i = rowCount; --i >= 0;)
		{
			if (results[i] == result)
				return false;
		}
		return true;
	}

	// every slot has a colour and no row holds the same guess
	public boolean isComplete(int[] pegs)
	{
		return isFilled(pegs) && !isPlayed(pegs);
	}

	// every slot has a colour but a row already holds the same guess
	public boolean isInvalid(int[] pegs)
	{
		return isFilled(pegs) && isPlayed(pegs);
	}

	private static boolean isFilled(int[] pegs)
	{
		for (int i = pegs.length; --i >= 0;)
		{
			if (pegs[i] < 0)
				return false;
		}
		return true;
	}

	private boolean isPlayed(int[] pegs)
	{
		for (int row = rowCount; --row >= 0;)
		{
			int i = pegs.length;
			// Compares from the last peg down and stops at the first mismatch, so i ends below 0
			// only when every peg is equal. For 0,1,2,3 against 0,1,3,2, it stops at i = 3.
			while (--i >= 0 && rows[row][i] == pegs[i])
				;
			if (i < 0)
				return true;
		}
		return false;
	}
}
