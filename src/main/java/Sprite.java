import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated image: the frames sit side by side in one image, and the anchor is the point drawn
 * at the position passed to paint.
 */
public final class Sprite
{
	// every frame is shown this long
	private static final int FRAME_TIME = 100;

	private Image image;
	private int frames, width, height, offsetX, offsetY;
	private int frame, time;
	private boolean loop;

	private Sprite()
	{
	}

	public Sprite(Sprite src, boolean loop)
	{
		// The image is shared with src; frame and time start at 0.
		image = src.image;
		frames = src.frames;
		width = src.width;
		height = src.height;
		offsetX = src.offsetX;
		offsetY = src.offsetY;
		this.loop = loop;
	}

	/**
	 * Reads an image entry: byte frame count, short anchor x, short anchor y, then the image of
	 * the frames side by side. Id -1 gives an empty sprite that paints nothing.
	 */
	public static Sprite imageFor(int id)
	{
		Sprite s = new Sprite();
		if (id == -1)
			return s;
		try
		{
			byte[] data = MainCanvas.readEntry(id);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			s.frames = in.readByte();
			s.offsetX = in.readShort();
			s.offsetY = in.readShort();
			// The image starts after the 5 header bytes.
			s.image = Image.createImage(data, 5, data.length - 5);
			// Any failure here is swallowed, leaving the fields set so far; a sprite with no image
			// paints nothing.
			s.width = s.image.getWidth() / s.frames;
			s.height = s.image.getHeight();
		} catch (Exception e)
		{
		}
		return s;
	}

	/**
	 * Copies frames first .. first + count - 1 of an image entry into a new image.
	 */
	public static Image loadImageFrame(int id, int first, int count)
	{
		Sprite s = imageFor(id);
		Image img = Image.createImage(s.width * count, s.height);
		// Shifting left by first frames puts frame first at x 0, and the new image's size drops
		// the rest.
		img.getGraphics().drawImage(s.image, -s.width * first, 0, Graphics.TOP | Graphics.LEFT);
		return img;
	}

	public void paint(Graphics g, int x, int y)
	{
		if (image == null)
			return;
		// The clip is saved and restored so the frame clip does not affect later drawing; clipRect
		// only narrows the current clip.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		x -= offsetX;
		y -= offsetY;
		g.clipRect(x, y, width, height);
		g.drawImage(image, x - frame * width, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}

	/**
	 * Steps the animation by ms: a looping sprite wraps to its first frame, any other stops on
	 * its last.
	 */
	public void update(int ms)
	{
		// A sprite with no frames, such as the one from id -1, never animates.
		if (frames == 0)
			return;
		time += ms;
		// A long step advances several frames: 250 ms moves two and keeps 50.
		while (time >= FRAME_TIME)
		{
			time -= FRAME_TIME;
			if (frame < frames - 1)
				frame++;
			else if (loop)
				frame = 0;
		}
	}

	public boolean isFinished()
	{
		// A looping sprite is never finished.
		return !loop && frame >= frames - 1;
	}

	public void setFrame(int f)
	{
		frame = f;
		time = 0;
	}

	public int getFrame()
	{
		return frame;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public int getOffsetX()
	{
		return offsetX;
	}

	public int getOffsetY()
	{
		return offsetY;
	}

	public void release()
	{
		image = null;
	}
}
