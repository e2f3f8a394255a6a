import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Colour gradients drawn in horizontal bands, and the menu page drawn on one: a title, text
 * paragraphs, selectable entries and up to two soft-key actions.
 */
public final class ColorBands
{
	// item types
	private static final int TYPE_ENTRY = 0;
	private static final int TYPE_TEXT = 1;
	private static final int MAX_ITEMS = 16;
	private static final int MARGIN = 4;
	private static final int TOP_COLOR = 0xFFF0C0;
	private static final int BOTTOM_COLOR = 0xF0A040;
	private static final int SELECTED_COLOR = 0x902020;

	String title;
	int itemCount;
	final int[] itemIds = new int[MAX_ITEMS];
	final int[] itemTypes = new int[MAX_ITEMS];
	final String[] itemTexts = new String[MAX_ITEMS];
	private final int[] itemColors = new int[MAX_ITEMS];
	// top and bottom of each item as last rendered, for touches
	final int[] itemTops = new int[MAX_ITEMS];
	private final int[] itemBottoms = new int[MAX_ITEMS];
	int leftCommand = -1, rightCommand = -1;
	int selected = -1;
	private int titleAlign, textAlign, spacing, titleColor;
	private int width, height;
	// input from the last touch, handled by the next processInput
	private int touched;

	/**
	 * Fills bands band pixels high whose colour steps from top to bottom.
	 */
	public static void fillGradient(Graphics g, int x, int y, int w, int h, int top, int bottom, int band)
	{
		// The last band is cut to the rows left by Math.min.
		for (int i = 0; i < h; i += band)
		{
			int color = 0;
			for (int shift = 0; shift <= 16; shift += 8)
			{
				int from = top >> shift & 0xFF;
				// Each channel moves from top to bottom in proportion to i / h; << binds after +,
				// so the whole sum is shifted. With h 100 and i 50, red is 0xFF + (0xF0 - 0xFF) *
				// 50 / 100 = 248.
				color |= from + ((bottom >> shift & 0xFF) - from) * i / h << shift;
			}
			g.setColor(color);
			g.fillRect(x, y + i, w, Math.min(band, h - i));
		}
	}

	/**
	 * Alignment 1 centres the title or the text, 0 puts it at the left; spacing is added between
	 * lines.
	 */
	public void setLayout(int titleAlign, int textAlign, int spacing)
	{
		this.titleAlign = titleAlign;
		this.textAlign = textAlign;
		this.spacing = spacing;
	}

	public void setTitle(String text, Image icon, int color)
	{
		title = text;
		titleColor = color;
	}

	/**
	 * Type 1 is a paragraph, where the two characters backslash and n break a line; type 0 is a
	 * selectable entry.
	 */
	public void addText(int id, int type, String text, int color)
	{
		itemIds[itemCount] = id;
		itemTypes[itemCount] = type;
		itemTexts[itemCount] = text;
		itemColors[itemCount] = color;
		// The first entry added becomes the selection; paragraphs are never selected.
		if (selected < 0 && type == TYPE_ENTRY)
			selected = itemCount;
		itemCount++;
	}

	// side 0 is the left soft key, 1 the right
	public void addAction(int command, int side)
	{
		// Side 0 shows on soft key 1 when the page opens, any other side on soft key 2.
		if (side == 0)
			leftCommand = command;
		else
			rightCommand = command;
	}

	public void setSize(int w, int h)
	{
		width = w;
		height = h;
	}

	// selects the entry with this id
	public void select(int id)
	{
		for (int i = 0; i < itemCount; i++)
			if (itemTypes[i] == TYPE_ENTRY && itemIds[i] == id)
				selected = i;
	}

	public void open()
	{
		MainCanvas.clearSoftKeys();
		if (leftCommand != -1)
			MainCanvas.showSoftKey(leftCommand, 1);
		if (rightCommand != -1)
			MainCanvas.showSoftKey(rightCommand, 2);
	}

	/**
	 * Takes a command id or a key from mapKeyCode: '2' and '8' move the selection, '5' selects or
	 * takes the left action. Returns {selected entry id or -1, command}, or null.
	 */
	public int[] processInput(int input)
	{
		// Input 0 means no key, so a touch recorded by handlePointer is used instead, and only
		// once.
		if (input == 0)
			input = touched;
		touched = 0;
		if (input == '2' || input == '8')
		{
			int step = input == '2' ? -1 : 1;
			// The selection moves to the nearest entry in that direction, skipping paragraphs, and
			// stays put at either end.
			for (int i = selected + step; i >= 0 && i < itemCount; i += step)
				if (itemTypes[i] == TYPE_ENTRY)
				{
					selected = i;
					break;
				}
			return null;
		}
		if (input == '5')
			input = leftCommand;
		// Only the commands on this page's soft keys act; 0, -1 and other keys give null, so '5'
		// does nothing on a page with no left action.
		if (input <= 0 || input != leftCommand && input != rightCommand)
			return null;
		// The id is -1 when the page has no entry.
		return new int[] { selected >= 0 ? itemIds[selected] : -1, input };
	}

	public void render(Graphics g, int x, int y)
	{
		fillGradient(g, x, y, width, height, TOP_COLOR, BOTTOM_COLOR, 4);
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		g.setFont(font);
		int lineHeight = font.getHeight() + spacing;
		int top = y + MARGIN;
		if (title != null)
		{
			g.setColor(titleColor);
			drawLine(g, title, x, top, titleAlign);
			top += lineHeight + MARGIN * 2;
		}
		for (int i = 0; i < itemCount; i++)
		{
			// Tops and bottoms are kept from the latest render; before the first one they are all
			// 0 and no touch hits an entry.
			itemTops[i] = top;
			if (itemTypes[i] == TYPE_ENTRY)
			{
				g.setColor(i == selected ? SELECTED_COLOR : itemColors[i]);
				if (i == selected)
				{
					// The highlight reaches 1 px above and below the line, and the step after an
					// entry adds those 2 px.
					g.fillRect(x + MARGIN, top - 1, width - MARGIN * 2, lineHeight + 2);
					g.setColor(0xFFFFFF);
				}
				// Entries are always centred, whatever the text alignment.
				drawLine(g, itemTexts[i], x, top, 1);
				top += lineHeight + 2;
			}
			else if (itemTexts[i] != null)
			{
				g.setColor(itemColors[i]);
				String rest = itemTexts[i];
				while (rest.length() > 0)
				{
					// This looks for the two characters backslash and n, not a newline character,
					// hence the skip of 2.
					int end = rest.indexOf("\\n");
					String line = end < 0 ? rest : rest.substring(0, end);
					rest = end < 0 ? "" : rest.substring(end + 2);
					// words are carried to the next line while the line is too wide
					while (line.length() > 0)
					{
						int cut = line.length();
						// The cut moves back a space at a time; a word with no space before it
						// stays whole even if too wide.
						while (font.stringWidth(line.substring(0, cut)) > width - MARGIN * 2 && line.lastIndexOf(' ', cut - 1) > 0)
							cut = line.lastIndexOf(' ', cut - 1);
						drawLine(g, line.substring(0, cut), x, top, textAlign);
						// Trimming drops the space at the cut, so the next line starts with a
						// word.
						line = line.substring(cut).trim();
						top += lineHeight;
					}
				}
				top += MARGIN;
			}
			itemBottoms[i] = top;
		}
	}

	private void drawLine(Graphics g, String text, int x, int y, int align)
	{
		if (align == 1)
			g.drawString(text, x + width / 2, y, Graphics.TOP | Graphics.HCENTER);
		else
			g.drawString(text, x + MARGIN, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * A touch on a soft-key label acts as that key, a touch on an entry selects and takes it.
	 */
	public void handlePointer(int x, int y)
	{
		// The bottom bar is split in halves for the left and right actions; a side without an
		// action stores -1, which processInput ignores.
		if (y >= height - MainCanvas.getBarHeight())
			touched = x < width / 2 ? leftCommand : rightCommand;
		else
			for (int i = 0; i < itemCount; i++)
				if (itemTypes[i] == TYPE_ENTRY && y >= itemTops[i] && y < itemBottoms[i])
				{
					// Each entry that covers y is checked, so the last one wins.
					selected = i;
					touched = '5';
				}
	}
}
