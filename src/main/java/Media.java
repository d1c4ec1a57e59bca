/*
 * Holds the game's one font and the single music Player. GameCanvas.playSound stores the player it
 * starts, command(1) closes and forgets it, and command(4) asks whether it still runs.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;

/**
 * The game's font and the music player's commands.
 */
public class Media
{
	public static final Font FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	// the music track playing, set by GameCanvas.playSound
	static Player music;

	/**
	 * 1 stops the music; 4 answers 1 while music plays. Anything else answers 0.
	 */
	public static int command(int cmd)
	{
		switch (cmd)
		{
			case 1:
				if (music != null)
				{
					music.close();
					// Cleared so that command(4) answers 0 and a second stop does nothing.
					music = null;
				}
				break;

			case 4:
				if (music != null && music.getState() == Player.STARTED)
					return 1;
				break;

			default:
				break;
		}
		return 0;
	}
}
