/*
 * Loads an image from the JAR root, or stands for one frame of it. split cuts the width into n
 * frames that share the image and keep their x position in the strip; draw clips to the frame and
 * shifts the image left by that x, so only the frame shows.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image, or one frame of a strip of equal frames side by side. Drawing clips to the frame.
 */
public class Sprite
{
	private Image image;
	private int frameX;
	private int width;
	private int height;

	public Sprite(String name)
	{
		try
		{
			image = Image.createImage("/" + name);
		}
		catch (IOException e)
		{
			throw new RuntimeException("missing image " + name);
		}
		width = image.getWidth();
		height = image.getHeight();
	}

	private Sprite(Image image, int frameX, int width)
	{
		this.image = image;
		this.frameX = frameX;
		this.width = width;
		height = image.getHeight();
	}

	public Sprite[] split(int n)
	{
		Sprite[] frames = new Sprite[n];
		// Integer division drops the leftover columns: 100 px split into 3 gives 33 px frames.
		int frameWidth = width / n;
		for (int i = 0; i < n; i++)
			frames[i] = new Sprite(image, frameX + i * frameWidth, frameWidth);
		return frames;
	}

	public void draw(Graphics g, int x, int y)
	{
		g.setClip(x, y, width, height);
		g.drawImage(image, x - frameX, y, Graphics.TOP | Graphics.LEFT);
	}
}
