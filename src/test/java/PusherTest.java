import static org.junit.Assert.*;

import org.junit.Test;

public class PusherTest
{
	private static void start() throws Exception
	{
		Host.toMenu();
		Host.choose(DCCarnival.SCREEN_PUSHER);
		Host.frames(11);
		assertEquals(DCCarnival.SCREEN_PUSHER, DCCarnival.screen);
	}

	@Test
	public void dropsSpendTokensAndTheLeaderScoresItsRow() throws Exception
	{
		start();
		int tokens = DCCarnival.lives;
		Host.key('4');
		Host.key('5');
		Host.key('6');
		assertEquals(tokens - 3, DCCarnival.lives);
		// drops in turn from the three points until the leader falls off the bottom
		for (int i = 0; i < 20000 && DCCarnival.screen == DCCarnival.SCREEN_PUSHER; i++)
		{
			DCCarnival.lives = 100;
			if (i % 10 == 0)
				Host.key("456".charAt(i / 10 % 3));
			else
				Host.frames(1);
		}
		assertEquals(DCCarnival.SCREEN_RESULT, DCCarnival.screen);
		int points = 10 * (CarnivalScene.spriteRow + 1);
		assertEquals(points, CarnivalScene.getScore());
		assertTrue(Host.text(), Host.text().contains(MainCanvas.readString(40 + CarnivalScene.spriteCol) + ": " + points + " points"));
		Host.key(-6);
		assertEquals(DCCarnival.SCREEN_MENU, DCCarnival.screen);
	}

	@Test
	public void roundEndsWithNothingWonWhenTheTokensRunOut() throws Exception
	{
		start();
		DCCarnival.lives = 1;
		Host.key('5');
		assertEquals(0, DCCarnival.lives);
		Host.key('5');
		assertEquals(DCCarnival.SCREEN_RESULT, DCCarnival.screen);
		assertTrue(Host.text(), Host.text().contains("Nothing won."));
		Host.key(-6);
	}
}
