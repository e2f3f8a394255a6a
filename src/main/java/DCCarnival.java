import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.util.Vector;

/**
 * The MIDlet and its shell: loading, the trial prompt, the main menu, the three games with their
 * loading and result pages, the options and the more-games page.
 */
public final class DCCarnival extends BaseMidlet
{
	// screens; the ids of the games' screens are also their menu entries
	static final int SCREEN_LOADING = 0;
	static final int SCREEN_TRIAL = 1;
	static final int SCREEN_MENU = 2;
	static final int SCREEN_GAME_LOADING = 3;
	static final int SCREEN_SWING = 4;
	static final int SCREEN_CRANE = 5;
	static final int SCREEN_PUSHER = 6;
	static final int SCREEN_RESULT = 7;
	static final int SCREEN_OPTIONS = 8;
	static final int SCREEN_LANGUAGE = 9;
	static final int SCREEN_MORE = 10;
	// menu entry that ends the game
	static final int ENTRY_EXIT = 11;

	// commands
	static final int CMD_OK = 1;
	static final int CMD_BACK = 5;
	static final int CMD_EXIT = 6;

	// lifecycle codes
	private static final int LC_RESUMED = 1;
	private static final int LC_LOADED = 2;
	private static final int LC_BUY = 4;
	private static final int LC_TIME_OVER = 5;

	// tokens at each launch
	static final int START_TOKENS = 20;
	private static final int MENU_MUSIC = 65537;
	// string ids
	private static final int STR_LOADING = 21;
	private static final int STR_TOKENS = 20;

	public static int difficulty;
	// pressed game keys: '4' 0x01, '6' 0x02, '2' 0x04, '8' 0x08, '5' 0x10; the scenes clear it
	public static int inputFlags;
	public static Image backBuffer;
	// free plays per game; nothing grants them
	public static int[] freePlays = new int[4];
	public static int lives;
	// true while a hint shows
	public static boolean blocked;

	static int screen;
	static ColorBands page;
	// the game being loaded, played or shown in the result page, or 0
	static int game;
	private static int loadPercent;
	private static String loadingLabel;
	// input for the pages: a soft key's command id or a key from mapKeyCode
	private static int input;
	private static int sfxEnabled = 1;
	private static ColorBands hintPage;
	private static final Vector hints = new Vector();
	private static final boolean[] hintShown = new boolean[241];
	private static Sprite prize;

	public void update(int dt)
	{
		// The input is cleared as soon as it is read, so each key reaches only one update.
		int in = input;
		input = 0;
		switch (screen)
		{
		case SCREEN_LOADING:
			// This set-up runs on the first update only, since the screen then moves on.
			registerCommands();
			MainCanvas.setSfxEnabled(sfxEnabled);
			MainCanvas.setMusicEnabled(1);
			lives = START_TOKENS;
			backBuffer = Image.createImage(MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
			screen = SCREEN_TRIAL;
			break;
		case SCREEN_TRIAL:
			// 4 continue, 2 inactive; 3 exits through destroyApp
			int result = MainCanvas.getTrialScreen().processInput(in);
			if (result == 4 || result == 2)
			{
				showMenu();
				MainCanvas.playMusic(MENU_MUSIC, -1);
			}
			break;
		case SCREEN_MORE:
			if (PageLoader.processPage(in) == 2)
				showMenu();
			break;
		case SCREEN_GAME_LOADING:
			// Loading takes eleven updates, load(0) to load(100); the game screen starts on the
			// update that loaded 100.
			load(loadPercent);
			if (loadPercent < 100)
				loadPercent += 10;
			else
			{
				if (game == SCREEN_SWING)
					SwingGame.resetGame();
				else if (game == SCREEN_CRANE)
					RaceScene.reset();
				else
					CarnivalScene.initLevel();
				// Keys pressed while loading are dropped so they do not reach the game.
				inputFlags = 0;
				screen = game;
			}
			break;
		case SCREEN_SWING:
			// While a hint shows the game is not stepped; the swing and the crane end on -1, the
			// pusher on 1.
			if (!blocked && SwingGame.update(dt) == -1)
				showResult();
			break;
		case SCREEN_CRANE:
			if (!blocked && RaceScene.update(dt) == -1)
				showResult();
			break;
		case SCREEN_PUSHER:
			if (!blocked && CarnivalScene.stepFrame(dt) == 1)
				showResult();
			break;
		default:
			// The menu, options, language and result pages all go through the shared page.
			int[] action = page.processInput(in);
			if (action != null)
				pageAction(action[0], action[1]);
		}
	}

	private static void pageAction(int id, int command)
	{
		if (command == CMD_BACK)
		{
			// Back from the language list returns to the options with the language entry selected.
			if (screen == SCREEN_LANGUAGE)
				showOptions(2);
			else
				showMenu();
			return;
		}
		switch (screen)
		{
		case SCREEN_MENU:
			if (id == SCREEN_SWING || id == SCREEN_CRANE || id == SCREEN_PUSHER)
			{
				// a game starts only while tokens remain
				if (lives > 0)
				{
					MainCanvas.stopMusic();
					MainCanvas.clearSoftKeys();
					game = id;
					loadPercent = 0;
					loadingLabel = MainCanvas.readString(STR_LOADING);
					screen = SCREEN_GAME_LOADING;
				}
			}
			else if (id == SCREEN_OPTIONS)
				showOptions(0);
			else if (id == SCREEN_MORE)
				screen = SCREEN_MORE;
			else if (id == SCREEN_TRIAL)
			{
				getInstance().onLifecycle(LC_BUY);
				screen = SCREEN_TRIAL;
			}
			else if (id == ENTRY_EXIT)
			{
				// the loop's voluntary exit
				requestExit();
				getInstance().destroyed = true;
			}
			break;
		case SCREEN_OPTIONS:
			// Option ids 0..3 match the entries of showOptions; the page is built again with the
			// same entry selected so its label shows the new value.
			if (id == 0)
				MainCanvas.setSfxEnabled(sfxEnabled = 1 - sfxEnabled);
			else if (id == 1)
			{
				MainCanvas.setMusicEnabled(1 - MainCanvas.getMusicEnabled());
				MainCanvas.playMusic(MENU_MUSIC, -1);
			}
			else if (id == 3)
				difficulty = (difficulty + 1) % 4;
			if (id == 2)
				showLanguages();
			else
				showOptions(id);
			break;
		case SCREEN_LANGUAGE:
			MainCanvas.setLangIndex(id);
			// the soft-key labels are cached when registered
			registerCommands();
			showOptions(2);
			break;
		case SCREEN_RESULT:
			// The game is released before the menu is built, so its sprites are gone when the menu
			// shows.
			release();
			showMenu();
			MainCanvas.playMusic(MENU_MUSIC, -1);
			break;
		}
	}

	private static void registerCommands()
	{
		MainCanvas.registerSlot(CMD_OK, 10, null, 0);
		MainCanvas.registerSlot(CMD_BACK, 11, null, 2);
		MainCanvas.registerSlot(CMD_EXIT, 12, null, 2);
	}

	private static void load(int percent)
	{
		if (game == SCREEN_SWING)
			SwingGame.loadSprites(percent);
		else if (game == SCREEN_CRANE)
			RaceScene.loadLevel(percent);
		else
			CarnivalScene.loadLevelSprites(percent);
	}

	// Drops the game. The release calls expect every sprite loaded, so loading is finished first.
	private static void release()
	{
		load(100);
		if (game == SCREEN_SWING)
			SwingGame.releaseSprites();
		else if (game == SCREEN_CRANE)
			RaceScene.releaseResources();
		else
			CarnivalScene.releaseSprites();
		// Game 0 means none; onLifecycle checks it before releasing.
		game = 0;
		prize = null;
	}

	private static ColorBands newPage(String title)
	{
		ColorBands p = getInstance().newPage();
		p.setLayout(1, 1, 0);
		p.setTitle(title, null, 0);
		p.setSize(MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
		return p;
	}

	private static void openPage(ColorBands p, int id)
	{
		page = p;
		page.open();
		screen = id;
	}

	private static String fill(int id, String value)
	{
		return MainCanvas.fillPlaceholders(MainCanvas.readString(id), new String[] { value });
	}

	private static void showMenu()
	{
		ColorBands p = newPage(MainCanvas.readString(13));
		p.addText(SCREEN_SWING, 0, MainCanvas.readString(14), 0);
		p.addText(SCREEN_CRANE, 0, MainCanvas.readString(15), 0);
		p.addText(SCREEN_PUSHER, 0, MainCanvas.readString(16), 0);
		p.addText(SCREEN_OPTIONS, 0, MainCanvas.readString(17), 0);
		// The More entry appears only when string 5 exists, and Buy only when the trial screen has
		// a footer.
		if (MainCanvas.getString(5) != null)
			p.addText(SCREEN_MORE, 0, MainCanvas.readString(18), 0);
		String footer = MainCanvas.getTrialScreen().getFooter();
		if (footer != null)
			p.addText(SCREEN_TRIAL, 0, MainCanvas.readString(19), 0);
		p.addText(ENTRY_EXIT, 0, MainCanvas.readString(12), 0);
		// The paragraphs come after the entries; a null footer adds an item that render skips.
		p.addText(0, 1, fill(STR_TOKENS, "" + lives), 0);
		p.addText(0, 1, footer, 0);
		p.addAction(CMD_OK, 0);
		openPage(p, SCREEN_MENU);
	}

	private static void showOptions(int selected)
	{
		ColorBands p = newPage(MainCanvas.readString(17));
		// Enabled (1) shows string 26, disabled (0) string 27.
		p.addText(0, 0, fill(22, MainCanvas.readString(27 - sfxEnabled)), 0);
		p.addText(1, 0, fill(23, MainCanvas.readString(27 - MainCanvas.getMusicEnabled())), 0);
		p.addText(2, 0, fill(24, MainCanvas.getLanguages()[MainCanvas.getLangIndex()][0]), 0);
		p.addText(3, 0, fill(25, MainCanvas.readString(28 + difficulty)), 0);
		p.select(selected);
		p.addAction(CMD_OK, 0);
		p.addAction(CMD_BACK, 1);
		openPage(p, SCREEN_OPTIONS);
	}

	private static void showLanguages()
	{
		String[][] languages = MainCanvas.getLanguages();
		ColorBands p = newPage(languages[MainCanvas.getLangIndex()][1]);
		for (int i = 0; i < languages.length; i++)
			p.addText(i, 0, languages[i][0], 0);
		p.select(MainCanvas.getLangIndex());
		p.addAction(CMD_OK, 0);
		p.addAction(CMD_BACK, 1);
		openPage(p, SCREEN_LANGUAGE);
	}

	// what the game won: the swing's bonus in tokens, or the prize with its points
	private static void showResult()
	{
		MainCanvas.stopSfx();
		// a game's menu label is string game + 10
		ColorBands p = newPage(MainCanvas.readString(game + 10));
		String text;
		if (game == SCREEN_SWING)
		{
			int bonus = SwingGame.computeBonus();
			// The bonus is added to the tokens before the page shows the new total.
			lives += bonus;
			text = fill(32, "" + bonus);
		}
		else
		{
			int points, lane;
			if (game == SCREEN_CRANE)
			{
				points = RaceScene.getTypeScore();
				lane = RaceScene.getLane();
				prize = RaceScene.getSprite();
			}
			else
			{
				points = CarnivalScene.getScore();
				lane = CarnivalScene.spriteCol;
				// The pusher shows a prize only when it scored; the crane's sprite is used as it
				// is.
				prize = points > 0 ? CarnivalScene.getCurrentSprite() : null;
			}
			// String 40 + lane names the prize's lane; with no prize string 34 is shown.
			text = prize == null ? MainCanvas.readString(34) : MainCanvas.fillPlaceholders(MainCanvas.readString(33),
				new String[] { MainCanvas.readString(40 + lane), "" + points });
		}
		p.addText(0, 1, text, 0);
		p.addText(0, 1, fill(STR_TOKENS, "" + lives), 0);
		p.addAction(CMD_OK, 0);
		openPage(p, SCREEN_RESULT);
	}

	/**
	 * Shows string id with its placeholders filled over the game until the next key press; each
	 * hint shows once a launch.
	 */
	public static void postEvent(int id, String[] args)
	{
		// Ids must be 0..240, the size of hintShown.
		if (hintShown[id])
			return;
		hintShown[id] = true;
		String text = MainCanvas.readString(id);
		if (args != null)
			text = MainCanvas.fillPlaceholders(text, args);
		hints.addElement(text);
		// A hint posted while another shows waits in the queue until a key dismisses the current
		// one.
		if (!blocked)
			nextHint();
	}

	private static void nextHint()
	{
		// blocked is true exactly while a hint page exists.
		blocked = !hints.isEmpty();
		hintPage = null;
		if (blocked)
		{
			hintPage = newPage(null);
			hintPage.addText(0, 1, (String) hints.elementAt(0), 0);
			// The hint page is 16 px narrower than the screen and a third of its height; paint
			// draws it at x 8, so it sits centred.
			hintPage.setSize(MainCanvas.getScreenWidth() - 16, MainCanvas.getScreenHeight() / 3);
			hints.removeElementAt(0);
		}
	}

	// takes that many tokens, never below 0
	public static void chargePlay(int tokens)
	{
		lives = Math.max(0, lives - tokens);
	}

	public static void setScreen(int id)
	{
		screen = id;
	}

	public void paint(Graphics g)
	{
		int w = MainCanvas.getScreenWidth();
		int h = MainCanvas.getScreenHeight();
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		switch (screen)
		{
		case SCREEN_LOADING:
		case SCREEN_GAME_LOADING:
			g.setColor(0xFFFFFF);
			if (loadingLabel != null)
				g.drawString(loadingLabel, w / 2, h / 2, Graphics.BOTTOM | Graphics.HCENTER);
			g.drawRect(w / 4, h / 2 + 4, w / 2, 6);
			// The bar fills in proportion, e.g. on a 240 px screen at 50 percent: 120 * 50 / 100 =
			// 60 px.
			g.fillRect(w / 4, h / 2 + 4, w / 2 * loadPercent / 100, 6);
			break;
		case SCREEN_TRIAL:
			MainCanvas.getTrialScreen().render(g);
			break;
		case SCREEN_MORE:
			PageLoader.paint(g);
			break;
		case SCREEN_SWING:
			SwingGame.render(g);
			break;
		case SCREEN_CRANE:
			RaceScene.paint(g);
			break;
		case SCREEN_PUSHER:
			CarnivalScene.paint(g);
			break;
		default:
			page.render(g, 0, 0);
			if (screen == SCREEN_RESULT && prize != null)
				prize.paint(g, w / 2, h * 3 / 4);
		}
		// The hint is drawn last, over any screen.
		if (hintPage != null)
			hintPage.render(g, 8, h / 3);
	}

	public void onKey(int code, int event)
	{
		// event 3 is a soft key's command, 0 a key press
		if (event == 3)
			input = code;
		else if (event == 0)
		{
			// While a hint shows, a key only dismisses it and goes no further.
			if (blocked)
			{
				nextHint();
				return;
			}
			input = MainCanvas.mapKeyCode(code);
			// The position in "46285" is the bit number, so '2' at index 2 sets 0x04.
			int bit = "46285".indexOf(input);
			if (bit >= 0)
				inputFlags |= 1 << bit;
		}
	}

	public void onTouch(int x, int y)
	{
		if (screen == SCREEN_TRIAL)
			MainCanvas.getTrialScreen().handlePointer(x, y);
		else if (screen == SCREEN_MORE)
			PageLoader.handlePointer(x, y);
		else if (page != null && (screen == SCREEN_MENU || screen >= SCREEN_RESULT))
			page.handlePointer(x, y);
	}

	public void onLifecycle(int code)
	{
		// the trial screen takes the start and the menu's Buy entry
		if (code == LC_LOADED || code == LC_BUY)
			MainCanvas.getTrialScreen().handleKey(code);
		else if (code == LC_RESUMED)
			// the music starts again from its beginning
			MainCanvas.setMusicEnabled(MainCanvas.getMusicEnabled());
		else if (code == LC_TIME_OVER)
		{
			// the running game is dropped and the trial page shown
			if (game != 0)
				release();
			// Queued hints are dropped; nextHint then clears blocked and the hint page.
			hints.removeAllElements();
			nextHint();
			screen = SCREEN_TRIAL;
		}
	}

	public String[][] getStrings()
	{
		return MainCanvas.getLanguages();
	}

	public String getString(int code)
	{
		return MainCanvas.readString(code);
	}
}
