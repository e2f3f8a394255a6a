/*
 * Plays a whole swing round by reading SwingGame's static state and pressing 5 at chosen moments.
 * It then checks the two-token charge, the bonus paid in tokens, and that the sprites are released
 * when the round ends.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SwingTest
{
	@Test
	public void roundChargesThePlayAndPaysTheBonusInTokens() throws Exception
	{
		Host.start();
		int tokens = DCCarnival.lives;
		Host.play(DCCarnival.SCREEN_SWING);
		assertEquals(tokens - 2, DCCarnival.lives);
		Host.frames(1);
		assertTrue(DCCarnival.blocked);
		Host.dismissHints();
		for (int i = 0; i < 200 && SwingGame.state != 3; i++)
			Host.frames(1);
		// swing at the ends of the arc until the meter is high, then stop it in the middle
		for (int i = 0; i < 2000 && SwingGame.state == 3; i++)
		{
			int a = SwingGame.amplitude;
			// Above a power of 80000, presses only when the amplitude is within 80 of zero.
			// Otherwise it presses beyond 400 on the side matching swingBack.
			if (SwingGame.power > 80000 ? Math.abs(a) < 80 : SwingGame.swingBack ? a < -400 : a > 400)
				Host.key('5');
			else
				Host.frames(1);
		}
		for (int i = 0; i < 2000 && DCCarnival.screen == DCCarnival.SCREEN_SWING; i++)
			Host.frames(1);
		assertEquals(DCCarnival.SCREEN_RESULT, DCCarnival.screen);
		int bonus = SwingGame.computeBonus();
		assertTrue(bonus > 0);
		// The net change in tokens is the bonus minus the two-token charge.
		assertEquals(tokens - 2 + bonus, DCCarnival.lives);
		assertTrue(Host.text(), Host.text().contains("You won " + bonus + " tokens!"));
		Host.key(-6);
		assertEquals(DCCarnival.SCREEN_MENU, DCCarnival.screen);
		assertNull(SwingGame.sprites);
	}
}
