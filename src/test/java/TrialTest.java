/*
 * Covers the trial limits: the buy page reached from the menu, play time running out mid-game, a
 * launch past the launch limit, and the buy link. The tests run in name order. The last test
 * presses a key on the trial page that the third test leaves showing.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest
{
	@Test
	public void a_buyEntryShowsTheBuyPageAndContinueReturnsToTheMenu() throws Exception
	{
		Host.toMenu();
		Host.choose(DCCarnival.SCREEN_TRIAL);
		Host.frames(1);
		assertEquals(DCCarnival.SCREEN_TRIAL, DCCarnival.screen);
		assertEquals("24,5", Host.softKeys());
		// On this page the right soft key returns to the menu. The pages in the later tests show
		// 24,6 instead.
		Host.key(-7);
		assertEquals(DCCarnival.SCREEN_MENU, DCCarnival.screen);
	}

	@Test
	public void b_playTimeOverDuringAGameShowsTheTrialPage() throws Exception
	{
		Host.play(DCCarnival.SCREEN_CRANE);
		Host.frames(4);
		// the loop hands each frame's time to the timer; the limit is property 11 in seconds
		MainCanvas.getTrialScreen().advanceTimer(Integer.parseInt(MainCanvas.getString(11)) * 1000);
		assertEquals(DCCarnival.SCREEN_CRANE, DCCarnival.screen);
		// Play time of exactly the limit keeps the game running. One more millisecond switches to
		// the trial page and clears the race sprites.
		MainCanvas.getTrialScreen().advanceTimer(1);
		assertEquals(DCCarnival.SCREEN_TRIAL, DCCarnival.screen);
		assertNull(RaceScene.sprites);
		Host.frames(1);
		assertEquals("24,6", Host.softKeys());
	}

	@Test
	public void c_launchPastTheLimitOffersOnlyBuyAndExit() throws Exception
	{
		// a launch finds the count of earlier launches at the limit
		MainCanvas.setPauseBlocked(true);
		// Stores property 12 as the count in record pc and clears the cached trial screen, so the
		// lifecycle call builds it afresh.
		MainCanvas.saveRecord("pc", new byte[] { (byte) Integer.parseInt(MainCanvas.getString(12)) });
		java.lang.reflect.Field trial = MainCanvas.class.getDeclaredField("trialScreen");
		trial.setAccessible(true);
		trial.set(null, null);
		Host.midlet.onLifecycle(2);
		Host.frames(2);
		assertEquals(DCCarnival.SCREEN_TRIAL, DCCarnival.screen);
		assertEquals("24,6", Host.softKeys());
		// After the launch, record pc holds 6.
		assertEquals(6, MainCanvas.loadRecord("pc")[0]);
	}

	@Test
	public void d_buyOpensTheBuyLinkAndEndsTheGame() throws Exception
	{
		Host.key(-6);
		// The left soft key opens the link from property 10 and ends the game.
		assertTrue(Host.message(), Host.message().endsWith(MainCanvas.getString(10)));
		assertTrue(Host.ended());
	}
}
