/**
 * Multi-tap text entry: each key steps through its letters while it is pressed again within the
 * time-out; another key or the time-out fixes the letter.
 */
public class TextEntry
{
	// place of the letter being edited, equal to length when none is
	public int cursor;
	/**
	 * Letters entered so far; text holds maxLength chars and only the first length count.
	 */
	public int length;
	public int maxLength;

	private char[][] letters;
	private int[] keyCodes;
	private int timeout;
	private char[] text;
	/**
	 * Index of the key that made the letter being edited, -1 before any key.
	 */
	private int lastKey = -1;
	private int letterIndex;
	private int timeLeft;

	public TextEntry(char[][] letters, int[] keyCodes, int timeout, int maxLength)
	{
		this.letters = letters;
		this.keyCodes = keyCodes;
		this.timeout = timeout;
		this.maxLength = maxLength;
		text = new char[maxLength];
	}

	public void keyPressed(int keyCode)
	{
		int key = keyCodes.length;
		// Unknown codes are ignored and leave the timer alone.
		while (--key >= 0 && keyCodes[key] != keyCode)
			;
		if (key < 0)
			return;

		// Every known key restarts the time-out.
		timeLeft = timeout;

		// the same key again changes the letter being edited
		if (cursor < length && key == lastKey)
		{
			// Wraps around: with letters A, B, 2, a fourth press gives A again.
			letterIndex = (letterIndex + 1) % letters[key].length;
			text[cursor] = letters[key][letterIndex];
			return;
		}

		// Another key, or the same key after its letter was fixed, ends the edit and appends a new
		// letter; at maxLength the key only ends the edit.
		cursor = length;
		if (length >= maxLength)
			return;

		lastKey = key;
		letterIndex = 0;
		text[length++] = letters[key][0];
	}

	public void update(int delta)
	{
		if (cursor == length)
			return;

		timeLeft -= delta;
		// Each press resets timeLeft to timeout, so a letter is fixed once updates add up to the
		// whole time-out after the last press.
		if (timeLeft <= 0)
			cursor = length;
	}

	public String getText()
	{
		return new String(text, 0, length);
	}

	public void setText(String value)
	{
		length = value.length() < maxLength ? value.length() : maxLength;
		value.getChars(0, length, text, 0);
		// Nothing is left being edited.
		cursor = length;
	}

	public void deleteChar()
	{
		if (length > 0)
			--length;
		cursor = length;
	}
}
