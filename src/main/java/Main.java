/*
 * Starts the game. The first startApp reads every text into the static texts array and builds the
 * canvas; each later call, such as after a pause, only shows that canvas again. readTexts splits
 * the UTF-8 resource into lines and resolves backslash escapes, and replace substitutes a key
 * inside a text.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: reads the texts and shows the game's canvas.
 */
public class Main extends MIDlet
{
	// every text of the game, the line number of texts.txt is the id
	public static String[] texts;

	private GameCanvas canvas;

	protected void startApp()
	{
		if (canvas == null)
		{
			texts = readTexts("/texts.txt");
			canvas = new GameCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	/**
	 * One text a line in UTF-8; a backslash followed by n stands for a line break inside a text.
	 */
	private static String[] readTexts(String name)
	{
		Vector result = new Vector();
		StringBuffer line = new StringBuffer();
		try
		{
			InputStream in = Main.class.getResourceAsStream(name);
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			int ch;
			while ((ch = reader.read()) != -1)
			{
				if (ch == '\\')
				{
					ch = reader.read();
					// A backslash before any character other than n keeps that character, so a
					// doubled backslash gives one backslash.
					line.append(ch == 'n' ? '\n' : (char) ch);
				}
				else if (ch == '\n')
				{
					result.addElement(line.toString());
					line.setLength(0);
				}
				else if (ch != '\r')
					line.append((char) ch);
			}
			reader.close();
		}
		catch (IOException e)
		{
			throw new RuntimeException("cannot read " + name);
		}
		// A last line without a final newline is still kept.
		if (line.length() > 0)
			result.addElement(line.toString());

		String[] lines = new String[result.size()];
		result.copyInto(lines);
		return lines;
	}

	// replaces each key in text with value
	public static String replace(String text, String key, String value)
	{
		StringBuffer result = new StringBuffer();
		int start = 0;
		int found;
		// Each match copies the text before it plus the value, then resumes after the key:
		// replace("a%b%", "%", "X") gives "aXbX".
		while ((found = text.indexOf(key, start)) >= 0)
		{
			result.append(text.substring(start, found)).append(value);
			start = found + key.length();
		}
		return result.append(text.substring(start)).toString();
	}
}
