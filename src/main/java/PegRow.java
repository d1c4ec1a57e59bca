/**
 * A row of pegs with a vertical offset each, for pegs that slide into place or hop.
 */
public class PegRow
{
	private static final int SLIDE_HEIGHT = 32;
	private static final int HOP_HEIGHT = 6;
	private static final int HOP_TIME = 300;

	// colours, -1 for an empty slot
	public int[] pegs;

	// vertical shift of each peg in px
	public int[] offsets;

	/**
	 * duration is the whole animation's length and remaining the time still to run, both in ms.
	 */
	private int duration;
	private int remaining;
	private boolean hopping;

	public PegRow(int size)
	{
		pegs = new int[size];
		offsets = new int[size];
		clear();
	}

	public void clear()
	{
		for (int i = pegs.length; --i >= 0;)
		{
			pegs[i] = -1;
			offsets[i] = 0;
		}
		// Setting remaining to 0 ends any animation, so isAnimating turns false.
		remaining = 0;
	}

	/**
	 * direction 0 takes the previous colour, 1 the next, wrapping within colours. An empty slot
	 * becomes colours - 1 or 0.
	 */
	public void cycle(int i, int direction, int colours)
	{
		// With 6 colours, the previous colour of 0 or of an empty slot is 5, and the next colour
		// of 5 or of an empty slot is 0.
		if (direction == 0)
			pegs[i] = pegs[i] <= 0 ? colours - 1 : pegs[i] - 1;
		else
			pegs[i] = pegs[i] < 0 || pegs[i] + 1 >= colours ? 0 : pegs[i] + 1;
	}

	// takes the colours and slides them down into place over ms
	public void animateTo(int[] colours, int ms)
	{
		// colours needs at least as many entries as the row.
		System.arraycopy(colours, 0, pegs, 0, pegs.length);
		start(ms, false);
	}

	// one short hop of the whole row
	public void animate()
	{
		start(HOP_TIME, true);
	}

	private void start(int ms, boolean hop)
	{
		duration = ms;
		remaining = ms;
		hopping = hop;
		// update(0) sets the starting offsets at once. With ms 0, remaining stays 0 and update
		// returns before dividing by duration.
		update(0);
	}

	public boolean isAnimating()
	{
		return remaining > 0;
	}

	public void update(int delta)
	{
		if (remaining <= 0)
			return;

		remaining -= delta;
		if (remaining < 0)
			remaining = 0;

		int done = duration - remaining;
		// The slide starts 32 px up and falls linearly to 0: with duration 200 and remaining 100,
		// the offset is -16.
		int offset = -SLIDE_HEIGHT * remaining / duration;
		if (hopping)
			offset = -4 * HOP_HEIGHT * done * remaining / (duration * duration);

		for (int i = offsets.length; --i >= 0;)
			offsets[i] = offset;
	}
}
