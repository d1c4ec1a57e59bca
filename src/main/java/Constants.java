/**
 * Layout constants of the game screen.
 */
public interface Constants
{
	// advance of each glyph of numbers.png: digits 0-9, 10 the sign before the clock, 11 the colon
	public static final int[] DIGIT_WIDTHS = new int[] { 6, 4, 6, 6, 6, 6, 6, 6, 6, 6, 9, 3 };

	// result screen lines: time, rows, time bonus, row bonus, score, stage total
	public static final int[] RESULT_TEXT_IDS = new int[] { 184, 186, 185, 36, 34, 37 };

	// extra gaps after each result line
	public static final int[] RESULT_SPACING = new int[] { 0, 6, 0, 6, 0, 0 };
	/**
	 * A second set of extra gaps for the same six lines, indexed like RESULT_TEXT_IDS.
	 */
	public static final int[] RESULT_SPACING_ROUNDS = new int[] { 0, 4, 0, 4, 4, 0 };

	// centres of the four feedback pegs in the 32 px result box
	public static final int[] FEEDBACK_PEG_X = new int[] { 10, 22, 10, 22 };
	/**
	 * Paired with FEEDBACK_PEG_X by index, the centres form a 2 x 2 grid 12 px apart: (10, 11),
	 * (22, 11), (10, 23), (22, 23).
	 */
	public static final int[] FEEDBACK_PEG_Y = new int[] { 11, 11, 23, 23 };

	// top left corners of the four mini pegs in the overview's 14 x 13 cell
	public static final int[] MINI_PEG_X = new int[] { 2, 8, 2, 8 };
	/**
	 * Paired with MINI_PEG_X, the corners (2, 1), (8, 1), (2, 7) and (8, 7) lay the mini pegs out
	 * 2 x 2, 6 px apart.
	 */
	public static final int[] MINI_PEG_Y = new int[] { 1, 1, 7, 7 };

	// arrow bodies as x, y, width, height groups inside 16 x 11: up, then down
	public static final int[][] ARROW_RECTS = new int[][]
	{
		{ 7, 1, 2, 2, 5, 3, 6, 2, 3, 5, 10, 2, 1, 7, 14, 3 },
		{ 1, 1, 14, 3, 3, 4, 10, 2, 5, 6, 6, 2, 7, 8, 2, 2 }
	};
}
