/*
 * Runs a trial gate. Property 10 gives a link (or "nolink"), 11 a time limit and 12 a launch
 * limit, and the launch count kept in the "pc" record decides whether the before or after page
 * shows. The app passes in input through processInput, handleKey and handlePointer, advances time
 * through advanceTimer and draws the pages with render. A state change takes effect on the next
 * processInput, which opens the matching page. Page choices return 3 or 4, reset the state and
 * drop the pages, and 3 also destroys the app.
 */
import javax.microedition.lcdui.Graphics;

public final class TrialScreen implements Runnable
{
	private static final int STATE_BEFORE = 0;
	private static final int STATE_AFTER = 1;


	private String linkUrl;


	/**
	 * state indexes menus: 0 before the limit, 1 after it, and 2 when set by key code 4.
	 */
	private int state = STATE_BEFORE, timeCount, timeLimit, launchCount, pcLeads;
	private boolean timerRunning;
	private ColorBands menus[], curMenu;
	private boolean exec, active;

	public TrialScreen()
	{

		// Without property 10, the screen stays inactive and every method does nothing or returns
		// its default.
		linkUrl = MainCanvas.getString(10) ;
		active = linkUrl != null;
		exec = !"nolink".equals(linkUrl);
		String tl;
		if ((tl = MainCanvas.getString(11)) != null)
			timeLimit = Integer.parseInt(tl) * 1000;
		if ((tl = MainCanvas.getString(12)) != null)
		{
			pcLeads = Integer.parseInt(tl);
			if (pcLeads != 0)
			{
				// count the launches in the "pc" record
				byte[] d = MainCanvas.loadRecord("pc");
				if (d != null)
					launchCount = d[0];
				else
					d = new byte[1];
				// Each construction adds one launch and saves it at once, after unblocking saves.
				// Example: with a limit of 3, the fourth launch gives 4 > 3 and starts on the
				// after page.
				launchCount++;
				d[0] = (byte) launchCount;
				MainCanvas.setPauseBlocked(true);
				MainCanvas.saveRecord("pc", d);
				if (launchCount > pcLeads)
					state = STATE_AFTER;
			}
		}
	}

	public final boolean handleKey (int keyCode)
	{
		if (!active)
			return false;

		if (keyCode == 2){
			// Key code 2 blocks saves and returns to the page that matches the launch count; key
			// code 4 stops the timer and selects page 2.
			MainCanvas.setPauseBlocked(false);
			if (launchCount > pcLeads)
				state = STATE_AFTER;
			else
				state = STATE_BEFORE;
			return true;
		}
		if (keyCode == 4)	{
			timerRunning = false;
			state = 2;
			return true;
		}
		return false;
	}

	public final int processInput (int record)
	{

		if (!active)
			return 2;

		
		int ac = 0, exit = 0;
		
		// menus are built on first use
		if (menus == null)
			buildMenus();

		// While the open page matches the state, it handles the input; otherwise the state's page
		// is opened and 0 is returned.
		if (curMenu != null && curMenu == menus[state])
		{
			int[] ma;
			if ((ma = curMenu.processInput(record)) != null)
			{
				// Actions 1 and 5 start the timer and return 4; 24 opens the link, and 24 and 6
				// both return 3 and end the app.
				if (ma[1] == 1)
				{
					timerRunning = true;
					ac = 4;
				}
				else
				if (ma[1] == 24)
				{
					BaseMidlet.openUrl(linkUrl);
					ac = 3;
					exit = 1;
				}
				else
				if (ma[1] == 5)
				{
					timerRunning = true;
					ac = 4;
				}
				else
				if (ma[1] == 6)
				{
					ac = 3;
					exit = 1;
				}
			}
		}
		else
		{
			curMenu = menus[state];
			curMenu.open();
		}

		if (ac != 0)
		{
			// Any result resets to state 0 and discards the pages, so the next call rebuilds them
			// with fresh counts.
			state = 0;
			MainCanvas.clearSoftKeys();
			curMenu = null;
			menus = null;
		}
		if (exit != 0)
			try
			{
				BaseMidlet.getInstance().destroyApp(false);
			}
			catch (Exception e)
			{
			}
		return ac;
	}

	public final void render (Graphics g)
	{

		if (!active)
			return;
		if (curMenu != null)
			curMenu.render(g, 0, 0);
	}


	public final void handlePointer (int x, int y)
	{
		if (!active)
			return;
		if (curMenu != null)
			curMenu.handlePointer(x, y);

	}

	public final void run()
	{
		BaseMidlet.openUrl(linkUrl);
	}

	private void buildMenus()
	{

		String str1 = MainCanvas.readString(232);
		String note;
		if (pcLeads > 0)
		{
			// The remaining count includes this launch, e.g. a limit of 5 after 2 launches shows
			// 4.
			String arg1 = MainCanvas.fillPlaceholders(MainCanvas.readString(235),
				new String[] {	"" + (pcLeads - launchCount + 1)});
			str1 += "\\n" + arg1;
			if (launchCount > pcLeads)
				note = MainCanvas.readString(234);
			else
				note = MainCanvas.readString(233);
		}
		else
			note = MainCanvas.readString(233);
		String str, str2;
		if (exec) 
		{
			// Registers the label of action 24 with priority 0, so showSoftKey prefers the left
			// key for it.
			MainCanvas.registerSlot(24, 240, null, 0);
			str = note + "\\n" + MainCanvas.readString(236);
			str2 = MainCanvas.readString(239);
		}
		else
		{
			str = note + "\\n" + MainCanvas.readString(237);
			str2 = MainCanvas.readString(237);
		}

		menus = new ColorBands[3];

		menus[0] = BaseMidlet.getInstance().newPage();

		menus[0].setLayout(1, 1, 0);
		menus[0].setTitle(MainCanvas.readString(231), null, 0);

		menus[0].addText(0, 1, str1, 0);
		menus[0].addAction(1, 0);
		menus[0].setSize(MainCanvas.getScreenWidth(), MainCanvas
			.getScreenHeight());

		menus[1] = BaseMidlet.getInstance().newPage();
		menus[1].setLayout(1, 1, 0);
		menus[1].setTitle(MainCanvas.readString(231), null, 0);
		menus[1].addText(0, 1, str, 0);
		if (exec)
			menus[1].addAction(24, 0);
		menus[1].addAction(6, 1);
		menus[1].setSize(MainCanvas.getScreenWidth(), MainCanvas
			.getScreenHeight());

		menus[2] = BaseMidlet.getInstance().newPage();
		menus[2].setLayout(1, 1, 0);
		menus[2].setTitle(MainCanvas.readString(231), null, 0);
		menus[2].addText(0, 1, str2, 0);
		if (exec)
			menus[2].addAction(24, 0);
		// Page 2 offers action 6 once the limit is passed and action 5 before it.
		if (launchCount > pcLeads)
			menus[2].addAction(6, 1);
		else
		menus[2].addAction(5, 1);
		menus[2].setSize(MainCanvas.getScreenWidth(), MainCanvas
			.getScreenHeight());
	}


	public final void advanceTimer (int ticks)
	{
		if (timerRunning && timeLimit != 0)
		{
			timeCount += ticks;

			// Only a total above the limit ends the trial; the timer stops, so onLifecycle(5)
			// fires once per timer run.
			if (timeCount  > timeLimit)
			{
				state = STATE_AFTER;
				timerRunning = false;
				BaseMidlet.getInstance().onLifecycle(5);
			}
		}
	}

	public final String getFooter()
	{
		if (!active)
			return null;
		// Entry 238 in the current language.
		return MainCanvas.readString(238);
	}
}
