import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import java.lang.reflect.Field;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Starts the game once per test JVM in MicroEmulator's headless host, pauses its loop and then
 * steps its frames, keys and touches by hand, as the loop and the canvas would.
 */
final class Host
{
	static DCCarnival midlet;
	static MainCanvas canvas;
	private static Graphics screen;
	// what the host was asked to show, such as the links of platform requests
	static final Vector messages = new Vector();

	static void start() throws Exception
	{
		// The game starts once per JVM, so tests share its tokens and screen and read the current
		// values before comparing.
		if (midlet != null)
			return;
		Message.addListener(new MessageListener()
		{
			public void showMessage(int level, String title, String text, Throwable e)
			{
				messages.addElement(text);
			}
		});
		Headless.main(new String[] { "--appclassloader", "system", "DCCarnival" });
		midlet = (DCCarnival) BaseMidlet.getInstance();
		// paused and resumed while the game thread still loads
		midlet.pauseApp();
		midlet.startApp();
		// Waits up to 10 s (500 × 20 ms) for the trial prompt.
		for (int i = 0; i < 500 && DCCarnival.screen != DCCarnival.SCREEN_TRIAL; i++)
			Thread.sleep(20);
		org.junit.Assert.assertEquals(DCCarnival.SCREEN_TRIAL, DCCarnival.screen);
		// Pausing again leaves the frames to the test; the sleep lets the game thread settle.
		midlet.pauseApp();
		Thread.sleep(200);
		canvas = (MainCanvas) Display.getDisplay(midlet).getCurrent();
		// Frames are painted into an offscreen image of the screen's size.
		screen = Image.createImage(MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight()).getGraphics();
		frames(1);
	}

	// runs n frames of 60 ms, each updated and painted
	static void frames(int n)
	{
		for (int i = 0; i < n; i++)
		{
			midlet.update(60);
			midlet.paint(screen);
		}
	}

	static void key(int code)
	{
		// Every key is followed by a frame, so update handles it at once.
		canvas.keyPressed(code);
		frames(1);
	}

	// from the trial prompt or any page, back on the main menu
	static void toMenu() throws Exception
	{
		start();
		// At most five keys: -6 on the trial prompt and the result page, -7 anywhere else.
		for (int i = 0; i < 5 && DCCarnival.screen != DCCarnival.SCREEN_MENU; i++)
			key(DCCarnival.screen == DCCarnival.SCREEN_TRIAL || DCCarnival.screen == DCCarnival.SCREEN_RESULT ? -6 : -7);
	}

	// picks a game in the menu and runs its loading screen
	static void play(int game) throws Exception
	{
		toMenu();
		choose(game);
		// Eleven frames run load(0) to load(100); the last one starts the game.
		frames(11);
		org.junit.Assert.assertEquals(game, DCCarnival.screen);
	}

	// moves the selection of the open page to the entry and takes it
	static void choose(int id)
	{
		ColorBands page = DCCarnival.page;
		// itemCount presses of '2' reach the first entry from anywhere.
		for (int i = 0; i < page.itemCount; i++)
			key('2');
		// If no entry has the id, this stops after itemCount presses and takes whatever is
		// selected.
		for (int i = 0; i < page.itemCount && page.itemIds[page.selected] != id; i++)
			key('8');
		key('5');
	}

	// every text of the open page
	static String text()
	{
		ColorBands page = DCCarnival.page;
		// The open page must have a title.
		StringBuffer s = new StringBuffer(page.title);
		for (int i = 0; i < page.itemCount; i++)
			s.append('|').append(page.itemTexts[i]);
		return s.toString();
	}

	// a private static field of the program
	static Object field(Class c, String name) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	// the commands of the left and right soft keys
	static String softKeys() throws Exception
	{
		return field(MainCanvas.class, "leftCommandId") + "," + field(MainCanvas.class, "rightCommandId");
	}

	// waits until the host has been told that the game ended
	static boolean ended() throws Exception
	{
		// Waits up to 5 s (250 × 20 ms).
		for (int i = 0; i < 250 && MIDletBridge.getCurrentMIDlet() == midlet; i++)
			Thread.sleep(20);
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}

	// waits for the host to show a message
	static String message() throws Exception
	{
		for (int i = 0; i < 250 && messages.isEmpty(); i++)
			Thread.sleep(20);
		return messages.isEmpty() ? "" : (String) messages.lastElement();
	}

	// presses keys until no hint shows
	static void dismissHints()
	{
		while (DCCarnival.blocked)
			key('0');
	}
}
