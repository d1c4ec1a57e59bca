/**
 * The hidden code of a round: one colour per peg.
 */
public class Code
{
	public int[] values;

	public Code(int size)
	{
		values = new int[size];
	}

	public void set(int[] pegs)
	{
		// Copies values.length entries, so pegs needs at least as many entries as the code holds.
		System.arraycopy(pegs, 0, values, 0, values.length);
	}
}
