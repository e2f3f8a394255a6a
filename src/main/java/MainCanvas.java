/*
 * Connects a full-screen Nokia canvas to a BaseMidlet: key, pointer, visibility and paint
 * callbacks go to the app, and static helpers give the rest of the program properties,
 * per-language strings, packed binary entries, images, soft-key labels, MIDI playback and
 * record-store saves. All state is static and shared. init must run before anything that uses
 * instance, and initialize must run before soft keys, strings or the font are used. A resource
 * file holds a size word, an entry count and an offset table. Only the most recently read file
 * stays in memory, so switching back and forth between files reloads them.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends FullCanvas implements PlayerListener
{
	private static final int STORAGE_JAR = 0;
	private static final int STORAGE_RMS = 1;
	private static final int LINE_HEIGHT_MARGIN = 2;
	private static final int SOFTKEYS_MARGIN = 2;
	private static final int BOTTOM_MARGIN = 2;

	// key codes of the soft keys
	private static final int KEY_SOFT_LEFT = -6;
	private static final int KEY_SOFT_RIGHT = -7;

	// event types passed to the application
	private static final int EVENT_PRESSED = 0;
	private static final int EVENT_RELEASED = 1;
	private static final int EVENT_REPEATED = 2;
	private static final int EVENT_COMMAND = 3;

	// key prefixes of the soft key cache
	private static final int SK_ID = 0;
	private static final int SK_STR = 0x1000000;
	private static final int SK_IMG = 0x2000000;
	private static final int SK_PRIORITY = 0x3000000;

	private static BaseMidlet app;
	private static boolean pauseBlocked;
	private static boolean resuming;

	/**
	 * Command shown on the left soft key, or -1 when that key is empty; leftPriority keeps the
	 * position value it was registered with.
	 */
	private static int leftCommandId;
	private static String leftLabel;
	private static Image leftImage;
	private static int leftPriority;

	private static int rightCommandId;
	private static String rightLabel;
	private static Image rightImage;
	private static int rightPriority;

	/**
	 * Soft-key data keyed by a prefix in the top byte ORed with the command id, e.g. SK_STR | 7 =
	 * 0x1000007 holds the label of command 7.
	 */
	private static Hashtable cache;
	private static Font font;
	private static boolean repainting;
	private static MainCanvas instance;
	private static final String decoders[] = { "audio/midi", "audio/wav", "audio/amr", "audio/mpeg" };

	private static Player sfxPlayer;
	private static Player musicPlayer;
	private static int musicId;
	private static int sfxEnabled;
	private static int musicEnabled;
	private static int musicLoops;

	private static int storageMode = STORAGE_JAR;
	private static String currentResource;
	/**
	 * Whole contents of the resource named by currentResource, with the four size bytes left zero
	 * at the front so the offset table indexes it directly.
	 */
	private static byte[] resourceData;
	private static int langIndex;
	private static String[] langCodes;
	private static String languages[][];

	private static String strings[];

	/**
	 * Maps a language code followed by a decimal id, e.g. "en" + 12 = "en12", to the id read
	 * instead; null when the table is switched off.
	 */
	private static Hashtable idOverrides;
	private static boolean saveBlocked;
	private static TrialScreen trialScreen;

	// -- VIRTUALS --


	public final void keyPressed (int key)
	{
		// A soft key reaches the app only as the command currently shown on that side; with no
		// command there the press is dropped.
		if (key == KEY_SOFT_LEFT){
			if (leftCommandId != -1)
				app.onKey(leftCommandId, EVENT_COMMAND);
		} else if (key == KEY_SOFT_RIGHT){
			if (rightCommandId != -1)
				app.onKey(rightCommandId, EVENT_COMMAND);
		} else
			app.onKey(key, EVENT_PRESSED);
	}

	public final void pointerPressed (int x, int y)
	{
		app.onTouch(x, y);
	}

	public final void keyRepeated (int key)
	{
		// Soft keys are reported on press only, so their repeats and releases are swallowed here.
		if ((key != KEY_SOFT_LEFT) && (key != KEY_SOFT_RIGHT)){
			app.onKey(key, EVENT_REPEATED);
		}
	}
	
	public final void keyReleased (int key)
	{
		if ((key != KEY_SOFT_LEFT) && (key != KEY_SOFT_RIGHT)){
			app.onKey(key, EVENT_RELEASED);
		}
	}
	
	public final void showNotify()
	{
		try{
			// setDisplayed(true) sets resuming, so the first show after it only clears the flag;
			// any other show calls startApp.
			if (resuming)
				resuming = false;
			else
				app.startApp();
		} catch (Throwable e){}
	}

	public final void hideNotify()
	{
		try{
			// pauseBlocked is set by setDisplayed(false), so the canvas can be hidden without
			// pausing the app.
			if (!pauseBlocked)
				app.pauseApp();
		} catch (Throwable e){}
	}

	public final void paint(Graphics g)
	{

		// Only paints requested through repaintNow draw anything; a paint the system triggers on
		// its own draws nothing.
		if (repainting)	{
			app.paint(g);
			paintSoftKeys(g);
		}
	}

	public final void playerUpdate(Player player, String string, Object obj)
	{
	}



	// -- STATICS --

	/**
	 * @return the height of the soft keys' area
	 */
	public static int getBarHeight()
	{
		// Example: a 10-pixel font gives 10 + 2 + 2 + 2 = 16 pixels.
		return font.getHeight() + LINE_HEIGHT_MARGIN + SOFTKEYS_MARGIN + BOTTOM_MARGIN;
	}

	public static void init(BaseMidlet midlet)
	{
		// The canvas is created once; later calls only replace the app that receives events.
		if (instance == null)
			instance = new MainCanvas();
		app = midlet;
	}

	/**
	 * Everything that must exist before the first frame: the tables and the trial screen, which
	 * counts this launch.
	 */
	public static void loadAll()
	{
		initialize();
		getTrialScreen();
	}

	/**
	 * Loads the properties, the language table and the resource overrides.
	 */
	public static void initialize()
	{
		BaseMidlet.prepareIo();
		// Properties file "p" is a run of (one-byte key, UTF string) pairs read until end of
		// stream; key k lands in slot k - 1, so keys must be 1 to 14.
		strings = new String[14];
		try
		{
			DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream("p"));
			try
			{
				while (true)
				{
					byte key = in.readByte();
					strings[key - 1] = in.readUTF();
				}
			} catch (EOFException e)
			{
				in.close();
			}
		} catch (Exception e)
		{
		}

		// collect every language that has a code
		int langCount = 0;
		Vector entries = new Vector();
		String code;
		// Language indices are tried from 0 upward; the first index whose code entry cannot be
		// read ends the list, so languages must be numbered without gaps.
		do
		{
			setLangIndex(langCount);
			if ((code = readString(1)) != null)
			{
				langCount++;
				// Three strings per language are queued as name, code and entry 172, and read back
				// below in that same order.
				entries.addElement(readString(0));
				entries.addElement(code);
				entries.addElement(readString(172));
			}
		} while (code != null);

		languages = new String[langCount][2];
		langCodes = new String[langCount];
		int pos = 0;
		int selected = 0;
		for (int i = 0; i < langCount; i++)
		{
			languages[i][0] = (String) entries.elementAt(pos++);
			langCodes[i] = (String) entries.elementAt(pos++);
			// The language whose code equals property 7 becomes current; with no match the first
			// language is used.
			if (langCodes[i].equals(strings[6]))
				selected = i;
			languages[i][1] = (String) entries.elementAt(pos++);
		}
		setLangIndex(selected);

		idOverrides = new Hashtable();
		try
		{
			// Override records are (language code, id, replacement id) until end of stream; a
			// "void" language drops the whole table, so no overrides apply.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(readEntry(458812)));
			try
			{
				while (true)
				{
					String lang = in.readUTF();
					if ("void".equals(lang))
					{
						idOverrides = null;
						break;
					}
					int id = in.readInt();
					int newId = in.readInt();
					idOverrides.put(lang + id, new Integer(newId));
				}
			} catch (EOFException e)
			{
			}
			in.close();
		} catch (Exception e)
		{
		}

		cache = new Hashtable();
		leftCommandId = -1;
		rightCommandId = -1;
		// The soft-key cache and both sides are reset here, so calling this again forgets every
		// registered command.
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}

	// -- RESOURCES --

	private static void loadResource(String resource)
	{
		// The same name is not reloaded; the bytes already held are reused.
		if (resource.equals(currentResource))
			return;
		BaseMidlet.prepareIo();
		currentResource = resource;

		try
		{
			switch (storageMode)
			{
			case STORAGE_JAR:
				// The first four bytes give the total file size, header included; the rest is read
				// into place after them so table offsets count from the start of the file.
				resourceData = new byte[4];
				InputStream in = instance.getClass().getResourceAsStream(resource);
				in.read(resourceData, 0, 4);
				int size = readInt(0);
				int offset = 4;
				resourceData = new byte[size];
				while (offset < size){
					offset += in.read(resourceData, offset, size - offset);
				}
				in.close();
				break;
			case STORAGE_RMS:
				resourceData = loadRecord(resource);
				break;
			}

		} catch (Exception e)
		{
			// A failed load forgets the name so the next request tries again.
			currentResource = null;
			resourceData = null;
		}
	}

	private static int readInt(int offset)
	{
		// Big-endian 32-bit read, e.g. bytes 00 00 01 02 give 258.
		return ((resourceData[offset] & 0xFF) << 24) | ((resourceData[offset + 1] & 0xFF) << 16) |
			((resourceData[offset + 2] & 0xFF) << 8) | (resourceData[offset + 3] & 0xFF);
	}

	private static byte[] sliceEntry(int id)
	{

		// Bytes 4-7 hold the entry count and from byte 8 there is one start offset per entry; an
		// entry runs to the next entry's start, or to the file end for the last one. Example:
		// entry 1 spans readInt(12) up to readInt(16).
		int fileSize = resourceData.length;
		int total = readInt(4);
		int start = readInt(8 + 4 * id);
		int end, len;
		if (id == total - 1)
			end = fileSize;
		else
			end = readInt(8 + 4 * id + 4);
		len = end - start;

		byte[] entry = new byte[len];
		System.arraycopy(resourceData, start, entry, 0, len);
		return entry;
	}

	// -- AEE --

	public static DataInputStream openResourceStream (int id)
	{
		// -1 is the no-resource id and yields null instead of a stream.
		if (id != -1)
			return new DataInputStream(new ByteArrayInputStream(readEntry(id)));
		return null;
	}

	public static String getString (int id)
	{
		// Ids are 1-based, matching the keys of the properties file.
		return strings[id - 1];
	}

	public static String readString (int id)
	{
		if (id==-1)
			return null;

		String str = null;
		try{

			// The upper 16 bits of a string id pick the file of the current language and the lower
			// 16 bits pick the entry, e.g. 0x20005 reads entry 5 of "l" + langIndex + "_2".
			int off = id >>> 16;
			id &= 0xFFFF;
			loadResource ("l" + langIndex + "_" + off);

			byte[] entry = sliceEntry(id);
			DataInputStream is = new DataInputStream(new ByteArrayInputStream(entry));

			str = is.readUTF();
			is.close();
		} catch (Exception e) {}

		// Any failure, such as a missing language file, gives null, which initialize relies on to
		// find the end of the language list.
		return str;
	}

	public static int getLangIndex() {
		return langIndex;
	}

	// set a language to use to read strings
	//
	public static void setLangIndex(int l)
	{
		langIndex = l;
	}



	public static String[][] getLanguages()
	{
		return languages;
	}
	
	public static void clearSoftKeys()
	{
		leftCommandId = -1;
		leftImage = null;
		leftLabel = null;
		rightCommandId = -1;
		rightImage = null;
		rightLabel = null;
	}

	/**
	 * Registers a command-id with corresponding label and soft key position.
	 *
	 * @param id
	 *            the command
	 * @param strId
	 *            the label
	 * @param img
	 *            the image
	 * @param position
	 *            the softkey position
	 */
	public static void registerSlot (int id, int strId, Image img, int position)
	{
		// Ids must stay below 0x1000000 or the prefixes collide. The label is read now, in the
		// language current at registration, and position becomes the priority used by showSoftKey.
		cache.put(new Integer(SK_ID | id), new Integer(strId));
		cache.put(new Integer(SK_STR | id), readString(strId));
		if (img != null)
			cache.put(new Integer(SK_IMG | id), img);
		cache.put(new Integer(SK_PRIORITY | id), new Integer(position));
	}


	public static void setString(int id, String str)
	{
		cache.put(new Integer(SK_STR | id), str);
		// A label for a command already on screen is updated in place and shows on the next paint.
		if (leftCommandId == id)
			leftLabel = str;
		if (rightCommandId == id)
			rightLabel = str;
	} 


	public static Image loadImage (int id)
	{
		if (id == -1)
			return null;

		// The replacement id for the current language is used before reading, so an override
		// changes which entry is decoded.
		if (idOverrides != null)
		{
			Integer overrideId = (Integer)idOverrides.get(currentLangCode() + id);
			if (overrideId != null)
			{
				id = overrideId.intValue();
				// -1 === no image at all!
				if (id == -1)
					return null;
			}
		}

		byte[] imgData = readEntry(id);
		return Image.createImage(imgData, 0, imgData.length);
	}

	private static String currentLangCode() {
		return langCodes[langIndex];
	}
	
	private static String replace(String src, String from, String to)
	{
		// Only the first occurrence of from is replaced.
		int len = from.length(), start = src.indexOf(from);

		return start<0 ? src : src.substring(0, start)+to+src.substring(start+len);
	} 
	
	public static String fillPlaceholders(String src, String[] replacements)
	{
		try	{
			// A single value fills "%U"; several fill "%0U", "%1U" and so on, e.g. "Level %0U of
			// %1U" with {"2","9"} gives "Level 2 of 9". Errors, such as a null array, return the
			// text as it was.
			if (replacements.length == 1)
				src = replace(src, "%U", replacements[0]);
			else
			{
				for (int i = 0, l = replacements.length; i < l; i++)
					src = replace(src, "%" + i + "U", replacements[i]);
			}
		} catch (Exception e) {}
		return src;
	}


	public static byte[] readEntry (int id)
	{
		if (id == -1)
			return null;


		if (idOverrides != null)
		{
			Integer overrideId = (Integer)idOverrides.get(currentLangCode() + id);
			if (overrideId != null)
			{
				id = overrideId.intValue();
				// -1 means there is no entry at all
				if (id == -1)
					return null;
			}
		}
		// Example: 0x30005 reads entry 5 of file "r3", while 7 reads entry 7 of the file named
		// "7".
		int off = id >>> 16;
		id &= 0xFFFF;

		String resName = (off == 0) ? "" + id : "r" + off;

		loadResource(resName);

		return sliceEntry(id);
	}

	private static Player createPlayer(int id)
	{
		Player p;
		try
		{
			ByteArrayInputStream bis = new ByteArrayInputStream(readEntry(id));

			// getPlayerTypeIndex returns 0, so every player is created as "audio/midi"; any
			// failure gives null.
			p = Manager.createPlayer(bis, decoders[getPlayerTypeIndex()]);
			p.addPlayerListener(instance);
			return p;
		} catch (Exception e)
		{
		}
		return null;
	}

	private static int getPlayerTypeIndex()
	{
		return 0;
	}

	private static Player startPlayer(int id, int loops) {
		// When createPlayer gives null, the first call on p throws and is caught, so null comes
		// back; a player whose start fails is still returned.
		Player p = null;
		try	{
			p = createPlayer(id);
			if (p.getState() != Player.PREFETCHED)
				p.prefetch();
			p.setLoopCount(loops);
			VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
			// Volume is set to half of the 0-100 range.
			if (vc != null) 
				vc.setLevel(50);
			p.start();
		} catch (Exception e)
		{
		}
		return p;
	}

	public static void playSfx(int id, int loops)
	{
		if ((sfxEnabled == 0) || (id == -1))
			return;
		// Only one sound plays at a time: an effect stops the music as well as any earlier effect.
		stopMusic();
		stopSfx();
		sfxPlayer = startPlayer(id, loops);
	}

	private static void closePlayer(Player p)
	{
		if (p != null)
			try
			{
				p.close();
			} catch (Exception e)
			{
			}
	}

	public static void setSfxEnabled(int enable)
	{
		sfxEnabled = enable;
		if (sfxEnabled == 0)
			stopSfx();
	}

	public static void stopSfx()
	{
		closePlayer(sfxPlayer);
		sfxPlayer = null;
	}

	public static void playMusic(int id, int loops)
	{
		if ((musicEnabled == 0) || (id == -1))
			return;
		stopSfx();
		stopMusic();
		// The id and loop count are kept so resumeMusic can rebuild the player after it has been
		// closed.
		musicLoops = loops;
		musicPlayer = startPlayer(id, loops);
		musicId = id;
	}

	public static void pauseMusic()
	{
		if (musicPlayer != null)
			try
			{
				musicPlayer.stop();
			} catch (Exception e)
			{
			}
	}

	private static void resumeMusic()
	{
		if (musicEnabled == 0 || musicPlayer == null)
			return;
		try
		{
			// start on a stopped player continues from where pauseMusic stopped it; a closed
			// player cannot start again.
			if (musicPlayer.getState() == Player.CLOSED)
				// a closed player is created anew
				musicPlayer = startPlayer(musicId, musicLoops);
			else
				musicPlayer.start();
		} catch (Exception e)
		{
		}
	}

	public static int getMusicEnabled()
	{
		return musicEnabled;
	}

	public static void stopMusic()
	{
		closePlayer(musicPlayer);
		musicId = -1;
		musicPlayer = null;
	}

	public static void setMusicEnabled(int enable)
	{
		musicEnabled = enable;
		if (musicEnabled == 0)
			stopMusic();
		else
		{
			// Closing without clearing musicPlayer leaves it CLOSED, so resumeMusic rebuilds the
			// last track from the start; with no player, nothing starts.
			closePlayer(musicPlayer);
			resumeMusic();
		}
	}

	// -- STORES --

	public static byte[] loadRecord(String name )
	{
		BaseMidlet.prepareIo();
		RecordStore rs;
		byte[] record = null;
		try
		{
			rs = RecordStore.openRecordStore(name, false);
			// Data always sits in record 1, the first record saveRecord adds; a missing store
			// gives null.
			record = rs.getRecord(1);
			rs.closeRecordStore();
		} catch (Exception re)
		{
		}
		return record;

	}

	public static void saveRecord(String name, byte[] rawData)
	{
		BaseMidlet.prepareIo();
		// Saves are skipped entirely while saveBlocked is set.
		if (saveBlocked)
			return;

		// delete store first
		try
		{
			RecordStore.deleteRecordStore(name);
		} catch (Exception e)
		{
		}
		// Deleting first lets the new store begin again at record 1; a null array only deletes.
		if (rawData != null)
			try
			{
				RecordStore rs = RecordStore.openRecordStore(name, true);
				rs.addRecord(rawData, 0, rawData.length);
				rs.closeRecordStore();
			} catch (Exception e)
			{
			}
	}

	public static void setPauseBlocked(boolean b)
	{
		// The flag is inverted: true lets saveRecord write, and false makes it skip every save.
		saveBlocked = !b;
	}

	public static int getScreenWidth()
	{
		return instance.getWidth();
	}

	public static int getScreenHeight()
	{
		return instance.getHeight();
	}

	public static int mapKeyCode(int keyCode)
	{
		// Digit, star and hash codes pass through unchanged.
		if ((keyCode >= '0' && keyCode <= '9') || keyCode == '*' || keyCode == '#')
			return keyCode;

		int action = 0;
		try
		{
			action = instance.getGameAction(keyCode);
		} catch (Exception e)
		{
		}
		if (action != 0)
		{
			int code = 0;
			// Game actions map onto keypad digits (FIRE to '5', UP to '2' and so on); other
			// actions, and codes without an action, give 0.
			if (action == Canvas.FIRE)
				code = '5';
			else if (action == Canvas.DOWN)
				code = '8';
			else if (action == Canvas.UP)
				code = '2';
			else if (action == Canvas.LEFT)
				code = '4';
			else if (action == Canvas.RIGHT)
				code = '6';
			return code;
		}
		return 0;
	}

	public static void setDisplayed(boolean displayed)	{
		// Showing clears the pause block and marks the next showNotify as a resume; hiding blocks
		// pauseApp for the coming hideNotify.
		if (displayed)	{
			pauseBlocked = false;
			resuming = true;
			BaseMidlet.showDisplayable(instance);
		}
		else
			pauseBlocked = true;
	}
	
	public static void showSoftKey(int command, int position)
	{
		// The command must have been registered with registerSlot, since its priority is unboxed
		// without a null check.
		String cmdStr = (String)cache.get(new Integer(SK_STR | command));
		Image cmdImg = (Image)cache.get(new Integer(SK_IMG | command));
		int cmdPos = ((Integer)cache.get(new Integer(SK_PRIORITY | command))).intValue();
		int cmdSlot = -1; 
		boolean assignLeftCmd = true;
		// Position 0 places the command by priority, 1 forces the left key and any other value
		// forces the right.
		if (position == 0)
		{
			// Priorities 0 and 1 prefer the left key. They take it when it is empty, push a holder
			// of larger priority to the right, and otherwise go right. Example: left holds
			// priority 1 and a priority-0 command arrives, so the old one moves right.
			if (cmdPos == 0 || cmdPos == 1)
			{
				// left position is already occupied
				if (leftCommandId != -1)
				{
					if (cmdPos < leftPriority)
					{
						// the present left command moves to the right
						cmdSlot = leftCommandId;
					} else
						// the present left command stays
						assignLeftCmd = false;

				} else
					assignLeftCmd = true;
			} else
			{
				// Higher priorities prefer the right key. They take it when it is empty, push a
				// holder of smaller priority to the left, and otherwise go left.
				if (rightCommandId == -1)
					assignLeftCmd = false;
				else if (cmdPos > rightPriority)
				{
					// the present right command moves to the left
					cmdSlot = rightCommandId;
					assignLeftCmd = false;
				} else
					assignLeftCmd = true;
			}

			if (cmdSlot != -1)
			{
				// clearSoftKeys empties both sides before the displaced command is placed again on
				// the other side, through forced position 3 or 1.
				clearSoftKeys();
				if (assignLeftCmd)
					showSoftKey(cmdSlot, 3);
				else
					showSoftKey(cmdSlot, 1);
			}
		} else if (position != 1)
			assignLeftCmd = false;
			
		if (assignLeftCmd)
		{
			leftCommandId = command;
			leftImage = cmdImg;
			leftLabel = cmdStr;
			leftPriority = cmdPos;
		} else
		{
			rightCommandId = command;
			rightImage = cmdImg;
			rightLabel = cmdStr;
			rightPriority = cmdPos;
		}
	}
	
	private static void paintSoftKeys(Graphics g)
	{

		int canvasWidth = MainCanvas.getScreenWidth();
		int canvasHeight = MainCanvas.getScreenHeight();
		// The clip is reset to the full screen because app.paint may have left a narrower one.
		g.setClip(0, 0, canvasWidth, canvasHeight);

		int bottom = canvasHeight - BOTTOM_MARGIN;
		g.setFont(font);

		if (leftCommandId != -1){
			if (leftImage != null){
				g.drawImage(leftImage, SOFTKEYS_MARGIN, bottom - leftImage.getHeight(), Graphics.TOP | Graphics.LEFT);
				} else{
				// outlined label
				int x = SOFTKEYS_MARGIN + 1, y = bottom - 1;
				// Four black copies shifted one pixel each way, with a white copy on top, give a
				// white label with a black edge.
				g.setColor(0x000000);
				g.drawString(leftLabel, x - 1, y, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString(leftLabel, x, y - 1, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString(leftLabel, x + 1, y, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString(leftLabel, x, y + 1, Graphics.BOTTOM | Graphics.LEFT);
				g.setColor(0xFFFFFF);
				g.drawString(leftLabel, x, y, Graphics.BOTTOM | Graphics.LEFT);
			}
		}

		if (rightCommandId != -1){
			if (rightImage != null){
				g.drawImage(rightImage, canvasWidth - SOFTKEYS_MARGIN - rightImage.getWidth(), bottom - rightImage.getHeight(),
					Graphics.TOP | Graphics.LEFT);
				} else{
				int x = canvasWidth - SOFTKEYS_MARGIN, y = bottom - 1;
				g.setColor(0x000000);
				g.drawString(rightLabel, x - 1, y, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(rightLabel, x, y - 1, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(rightLabel, x + 1, y, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(rightLabel, x, y + 1, Graphics.BOTTOM | Graphics.RIGHT);
				g.setColor(0xFFFFFF);
				g.drawString(rightLabel, x, y, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}


	public static void repaintNow()
	{
		// serviceRepaints blocks until paint has run, so the repainting flag is set for this one
		// frame only.
		repainting = true;
		instance.repaint();
		instance.serviceRepaints();		
		repainting = false;
	}

	
	public static TrialScreen getTrialScreen(){
		// Created lazily; the constructor may count a launch in the "pc" store, so only the first
		// call does so.
		if (trialScreen == null)
			trialScreen = new TrialScreen();
		return trialScreen;
	}
}
