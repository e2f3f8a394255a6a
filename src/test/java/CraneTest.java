/*
 * Plays the crane game headlessly, once steering the holder over a prize and closing the hook on
 * it and once without aiming, then checks the token charge, the painted stripe, the result text
 * and that leaving frees the sprites.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CraneTest
{
	/**
	 * Type -1 takes the first prize (type below 6) within 9400 across and 9000 deep; other types
	 * match exactly; null if none.
	 */
	private static int[] find(int type)
	{
		for (int i = 0; i < RaceScene.trackObjects.size(); i++)
		{
			int[] item = (int[]) RaceScene.trackObjects.elementAt(i);
			if (item[3] == type || type == -1 && item[3] < 6 && item[0] <= 9400 && item[1] <= 9000)
				return item;
		}
		return null;
	}

	private static void play(boolean aim) throws Exception
	{
		Host.start();
		int tokens = DCCarnival.lives;
		Host.play(DCCarnival.SCREEN_CRANE);
		// A crane play costs two tokens.
		assertEquals(tokens - 2, DCCarnival.lives);
		int[] target = find(-1), holder = find(1002);
		Host.frames(1);
		// the road's decoration is painted into its stripe
		Image stripe = (Image) Host.field(RaceScene.class, "bottomStripe"), decoration = Sprite.loadImageFrame(131138, 0, 1);
		int[] seen = new int[1], painted = new int[1];
		stripe.getRGB(seen, 0, 1, RaceScene.bottomLeftImage.getWidth() + MainCanvas.getScreenWidth() / 2, stripe.getHeight() / 2 - 2, 1, 1);
		decoration.getRGB(painted, 0, 1, decoration.getWidth() / 2, decoration.getHeight() - 2, 1, 1);
		assertEquals(painted[0], seen[0]);
		Host.dismissHints();
		Host.key('5');
		// the holder moves 120 across, then 100 in depth, a step after each press
		for (int i = 0; i < 200 && aim && holder[0] + 120 < target[0] - 60; i++)
			Host.frames(1);
		Host.key('5');
		for (int i = 0; i < 200 && aim && holder[1] + 100 < target[1] - 50; i++)
			Host.frames(1);
		Host.key('5');
		Host.frames(1);
		Host.dismissHints();
		// the hook goes down 150 a step from 6000; it closes on the prize's middle
		while (aim && 6000 - 150 * ((RaceScene.lastElapsedTime - RaceScene.timeSinceStateChange) / 60) > target[7] / 2 + 75)
			Host.frames(1);
		// With target[7] at 200 the wait ends at or below 175, after 39 steps: 6000 - 150 * 39 =
		// 150.
		Host.key('5');
		for (int i = 0; i < 1000 && DCCarnival.screen == DCCarnival.SCREEN_CRANE; i++)
			Host.frames(1);
		assertEquals(DCCarnival.SCREEN_RESULT, DCCarnival.screen);
		if (aim)
		{
			int kind = RaceScene.trackKinds[target[3]];
			String name = MainCanvas.readString(40 + RaceScene.trackLanes[target[3]]);
			// Kind 2 gives 10 * 3 = 30 points.
			assertTrue(Host.text(), Host.text().contains(name + ": " + 10 * (kind + 1) + " points"));
		}
		else
		{
			assertEquals(0, RaceScene.getTypeScore());
			assertTrue(Host.text(), Host.text().contains("Nothing won."));
		}
		// Key -6 takes the result page's action, which releases the game and shows the menu.
		Host.key(-6);
		assertEquals(DCCarnival.SCREEN_MENU, DCCarnival.screen);
		assertNull(RaceScene.sprites);
	}

	@Test
	public void grabbedPrizeScoresByItsKind() throws Exception
	{
		play(true);
	}

	@Test
	public void missWinsNothing() throws Exception
	{
		play(false);
	}
}
