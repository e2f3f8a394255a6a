/*
 * Checks the shell: the start-up trial prompt, hint blocking, token charges, touch input, pausing
 * and resuming the loop, and exit. The tests run in name order. The first calls Host.start, and
 * the rest reach the menu through Host.toMenu. The exit test is named so that it runs last,
 * because it ends the game.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellTest
{
	@Test
	public void a_startsAtTheTrialPromptAndContinuesToTheMenu() throws Exception
	{
		Host.start();
		assertEquals(DCCarnival.SCREEN_TRIAL, DCCarnival.screen);
		assertEquals("1,-1", Host.softKeys());
		// Only the left soft key is offered, and pressing it continues to the menu.
		Host.key(-6);
		assertEquals(DCCarnival.SCREEN_MENU, DCCarnival.screen);
		assertEquals("Carnival|Swing meter|Crane|Coin pusher|Options|More games|Buy|Exit|Tokens: 20|Trial version", Host.text());
	}

	@Test
	public void b_hintShowsOnceUntilAKeyPressThatIsNoGameKey() throws Exception
	{
		Host.toMenu();
		DCCarnival.postEvent(7, null);
		DCCarnival.postEvent(8, null);
		DCCarnival.postEvent(7, null);
		assertTrue(DCCarnival.blocked);
		// After the posted events, input stays blocked through the first 5 press and clears on the
		// second. inputFlags stays 0, so neither press reached the menu.
		Host.key('5');
		assertTrue(DCCarnival.blocked);
		Host.key('5');
		assertFalse(DCCarnival.blocked);
		assertEquals(0, DCCarnival.inputFlags);
		assertEquals(DCCarnival.SCREEN_MENU, DCCarnival.screen);
		Host.key('4');
		Host.key('6');
		Host.key('2');
		Host.key('8');
		// Keys 4, 6, 2 and 8 set the four low bits; they are cleared afterwards so the flags do
		// not carry into later tests.
		assertEquals(0x0F, DCCarnival.inputFlags);
		DCCarnival.inputFlags = 0;
	}

	@Test
	public void c_gamesStartOnlyWhileTokensRemain() throws Exception
	{
		Host.toMenu();
		DCCarnival.lives = 3;
		// A charge of 5 with only 3 tokens leaves zero, and no game can then be started.
		DCCarnival.chargePlay(5);
		assertEquals(0, DCCarnival.lives);
		Host.choose(DCCarnival.SCREEN_SWING);
		assertEquals(DCCarnival.SCREEN_MENU, DCCarnival.screen);
		DCCarnival.lives = DCCarnival.START_TOKENS;
	}

	@Test
	public void d_touchesActAsTheEntryOrSoftKeyTouched() throws Exception
	{
		Host.toMenu();
		ColorBands menu = DCCarnival.page;
		// A press two pixels into menu item 3 opens options. The bottom-left corner then acts as
		// the left soft key and the bottom-right corner as the right soft key.
		Host.canvas.pointerPressed(10, menu.itemTops[3] + 2);
		Host.frames(1);
		assertEquals(DCCarnival.SCREEN_OPTIONS, DCCarnival.screen);
		int h = MainCanvas.getScreenHeight();
		Host.canvas.pointerPressed(5, h - 3);
		Host.frames(1);
		assertTrue(Host.text(), Host.text().contains("Sound effects: Off"));
		Host.canvas.pointerPressed(MainCanvas.getScreenWidth() - 5, h - 3);
		Host.frames(1);
		assertEquals(DCCarnival.SCREEN_MENU, DCCarnival.screen);
	}

	@Test
	public void e_pausedLoopLeavesTheGameWhereItWasUntilResumed() throws Exception
	{
		Host.toMenu();
		ColorBands menu = DCCarnival.page;
		int selected = menu.selected;
		// While the loop is paused the press waits unhandled. After startApp, it moves the
		// selection down by one.
		Host.canvas.keyPressed('8');
		Thread.sleep(200);
		assertEquals(selected, menu.selected);
		Host.midlet.startApp();
		Thread.sleep(300);
		assertEquals(selected + 1, menu.selected);
		Host.midlet.pauseApp();
		Thread.sleep(100);
	}

	@Test
	public void z_exitEntryEndsTheGame() throws Exception
	{
		Host.toMenu();
		Host.choose(DCCarnival.ENTRY_EXIT);
		assertTrue(Host.ended());
	}
}
