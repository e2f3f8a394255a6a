/*
 * Plays coin-pusher rounds by editing CarnivalScene's private arrays through Host.field and then
 * stepping frames. Lanes hold entity ids, and -1 marks a free slot. put moves an id into a lane.
 * place sets entity 0's position and zeroes the lane speeds, so that one frame shows the effect of
 * position alone. The tests cover token spending, scoring the leader, ending when tokens run out,
 * projection and bouncing off a peg.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PusherTest
{
	// takes entity id out of its lane and into the first free slot of lane, if lane is not -1
	private static void put(int id, int lane) throws Exception
	{
		short[][] lanes = (short[][]) Host.field(CarnivalScene.class, "lanes");
		// Every slot holding the id is cleared first, so the id ends up in at most one lane; a
		// lane of -1 only removes it.
		for (int i = 0; i < lanes.length; i++)
			for (int j = 0; j < lanes[i].length; j++)
				if (lanes[i][j] == id)
					lanes[i][j] = -1;
		// Takes the lowest free slot. If the lane is full, the id is left in no lane.
		for (int j = 0; lane >= 0 && j < lanes[lane].length; j++)
			if (lanes[lane][j] < 0)
			{
				lanes[lane][j] = (short) id;
				break;
			}
	}

	@Test
	public void dropsSpendTokensAndTheLeaderScoresItsRow() throws Exception
	{
		Host.play(DCCarnival.SCREEN_PUSHER);
		int tokens = DCCarnival.lives;
		Host.key('4');
		Host.key('5');
		Host.key('6');
		// Keys 4, 5 and 6 each drop one token, so three presses spend three.
		assertEquals(tokens - 3, DCCarnival.lives);
		Host.frames(100);
		assertEquals(DCCarnival.SCREEN_PUSHER, DCCarnival.screen);
		// the leader is pushed off the lower bar and falls to the bottom
		put(((Integer) Host.field(CarnivalScene.class, "leaderIndex")).intValue(), 4);
		// Stops stepping as soon as the screen leaves the pusher, with at most 100 frames.
		for (int i = 0; i < 100 && DCCarnival.screen == DCCarnival.SCREEN_PUSHER; i++)
			Host.frames(1);
		assertEquals(DCCarnival.SCREEN_RESULT, DCCarnival.screen);
		// Scoring gives ten points per row, counted from one; for example, spriteRow 2 gives 30
		// points.
		int points = 10 * (CarnivalScene.spriteRow + 1);
		assertEquals(points, CarnivalScene.getScore());
		// The prize name is string 40 plus the sprite column, so column 1 reads string 41.
		assertTrue(Host.text(), Host.text().contains(MainCanvas.readString(40 + CarnivalScene.spriteCol) + ": " + points + " points"));
		Host.key(-6);
		assertEquals(DCCarnival.SCREEN_MENU, DCCarnival.screen);
	}

	@Test
	public void roundEndsWithNothingWonWhenTheTokensRunOut() throws Exception
	{
		Host.play(DCCarnival.SCREEN_PUSHER);
		// With one token left, the first drop spends it, and the next press ends the round with
		// nothing won.
		DCCarnival.lives = 1;
		Host.key('5');
		assertEquals(0, DCCarnival.lives);
		Host.key('5');
		assertEquals(DCCarnival.SCREEN_RESULT, DCCarnival.screen);
		assertTrue(Host.text(), Host.text().contains("Nothing won."));
		Host.key(-6);
		// Restores the starting tokens for the tests that follow.
		DCCarnival.lives = DCCarnival.START_TOKENS;
	}

	// places entity 0 at x, y, z, falling when fall is set, and runs a frame
	private static void place(int x, int y, int z, boolean fall) throws Exception
	{
		// Ints 0 to 2 of entityData are entity 0's x, y and z.
		int[] entities = (int[]) Host.field(CarnivalScene.class, "entityData");
		entities[0] = x;
		entities[1] = y;
		entities[2] = z;
		put(0, fall ? 0 : -1);
		int[] speeds = (int[]) Host.field(CarnivalScene.class, "laneSpeeds");
		speeds[0] = 0;
		speeds[1] = 0;
		Host.frames(1);
	}

	@Test
	public void entitiesAreDrawnOnTheTrackAndBounceOffPegsAtFullSpeed() throws Exception
	{
		int[] track = (int[]) Host.field(CarnivalScene.class, "trackPoints");
		Host.play(DCCarnival.SCREEN_PUSHER);
		// Indices 78 to 80 hold one track point's x, y and z. The projected x and y of that point
		// sit at indices 78 and 79 of projected.
		place(track[78], track[79], track[80], false);
		int[] screen = (int[]) Host.field(CarnivalScene.class, "screenCoords");
		int[] projected = (int[]) Host.field(CarnivalScene.class, "projected");
		assertEquals(projected[78], screen[0]);
		assertEquals(projected[79], screen[1]);
		// the middle peg stands at 500, 400
		for (int side = -1; side <= 1; side += 2)
		{
			// Drops the entity 30 units to the left, then to the right, of the peg, just above it.
			// Lane 0's speed must point away from the peg, and lane 0's speed plus twice lane 1's
			// speed must reach at least 249.
			place(500 + 30 * side, 360, 710, true);
			int[] speeds = (int[]) Host.field(CarnivalScene.class, "laneSpeeds");
			assertEquals(side, Integer.signum(speeds[0]));
			assertTrue(Math.abs(speeds[0]) + 2 * Math.abs(speeds[1]) >= 249);
		}
	}
}
