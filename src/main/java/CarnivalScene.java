/*
 * Simulates a 3D drop scene. The player drops entities from one of three points; they bounce off
 * pegs onto an upper bar. A depth limit that swings with a 3000-unit phase pushes them to a lower
 * bar and then off the bottom, and the pre-chosen leader reaching the bottom ends the round with a
 * score. All state is static: positions live in entityData, and the five lanes hold entity indices
 * per stage, handed forward by moveLane, advanceLane and retreatLane inside stepPhysics.
 * loadLevelSprites must run with a level above 80 before initLevel, which allocates the arrays
 * once, paints the static background into DCCarnival.backBuffer, projects the scene points and
 * places the starting entities; stepFrame and paint then run each frame, and releaseSprites frees
 * everything so the next initLevel starts fresh.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class CarnivalScene
{
	// Scene points as x, y, z triples. Points 22..24 are the drop points at the top,
	// points 25..29 the pegs the falling entities bounce off.
	private static final int[] trackPoints = {
		0, 0, 710,
		1000, 0, 710,
		0, 1100, 710,
		1000, 1100, 710,
		0, 1300, 710,
		1000, 1300, 710,
		0, 1300, 130,
		1000, 1300, 130,
		0, 1300, 130,
		1000, 1300, 130,
		0, 1800, 130,
		1000, 1800, 130,
		0, 1100, 710,
		1000, 1100, 710,
		0, 1100, 500,
		1000, 1100, 500,
		0, 1300, 500,
		1000, 1300, 500,
		0, 1100, 360,
		1000, 1100, 360,
		0, 1300, 360,
		1000, 1300, 360,
		230, 0, 710,
		500, 0, 710,
		770, 0, 710,
		230, 400, 710,
		500, 400, 710,
		770, 400, 710,
		310, 700, 710,
		690, 700, 710
	};

	// Image ids of the round sprites; the row is picked from the rows the current level allows.
	private static final int[][] prizeIds = {
		{393301, 393248, 393307, 393299, 393309, 393305, 393303},
		{262182, 262185, 262161, 262163, 262157, 262149, 196646},
		{131166, 131170, 131164, 131174, 131172, 131168, 131162},
		{131150, 131152, 131158, 131160, 131156, 131148, 131154}
	};

	// Camera tilt, in 256ths of a full turn.
	private static final int rotation = 30;

	// Camera position
	private static final int[] cameraOffset = {-500, -210, 3000};

	// [3*n+0] = n-th point's x.  [3*n+1] = n-th point's y.  [3*n+2] = n-th point's z
	private static int[] projected;

	// A number that runs from 0 to 3000.
	private static int phase;
	// Round sprites, loaded on demand, indexed like prizeIds.
	private static Sprite[][] sprites;
	// Column of the current round's sprite
	public static int spriteCol;
	// Row of the current round's sprite
	public static int spriteRow;

	// Entity whose arrival at the bottom ends the round with a score.
	private static int leaderIndex;
	/**
	 * Three ints (x, y, z) for each of 500 slots; a negative x marks a slot unused, and y grows
	 * downward, so each stacked layer has a y 20 smaller than the one beneath it.
	 */
	private static int[] entityData;
	/**
	 * Screen x, y per entity slot, refreshed by stepPhysics; for unused slots only the x is set to
	 * -1 and the y keeps its old value.
	 */
	private static int[] screenCoords;
	/**
	 * Entity indices for the five stages, from the drop through both bars to the bottom; -1 marks
	 * a free slot, and an entity moves on by being written into the next lane's first free slot.
	 */
	private static short[][] lanes;
	/**
	 * Velocity pair for each slot of lanes[0], in 256ths of a unit per time unit; slot i uses
	 * entries 2i and 2i+1.
	 */
	private static int[] laneSpeeds;
	// Current depth limit, swinging with the phase
	private static int groundLimit;
	/**
	 * Screen y of the scene's ground line, set by initLevel.
	 */
	public static int baseY;

	// level 11
	private static Sprite skyTile;
	private static Sprite hillTile;
	private static Sprite rightHill;

	// level 21
	private static Sprite leftPost; 
	private static Sprite rightPost;
	private static Sprite topBanner;

	// level 31
	private static Sprite leftMarker;
	private static Sprite rightMarker;
	private static Sprite groundTile;

	// level 41
	private static Sprite leftRail;
	private static Sprite rightRail;
	private static Sprite railTile;

	// level 51
	private static Sprite markerDot;

	// level 61
	private static Sprite centerTile;
	private static Sprite rightHub;
	private static Sprite backTile;
	// level 71
	private static Sprite stripTile;
	private static Sprite shadowSprite;

	// level 81
	private static Sprite centerPost;
	private static Sprite leftFence;
	private static Sprite rightFence;
	private static Sprite fenceTile;


	// Entity sprites (level 51)
	private static Sprite[] entitySprites;

	private static int score;

	/**
	 * Becomes 1 when the leader reaches the bottom or when input arrives with no lives left;
	 * stepFrame returns it.
	 */
	private static int finished;

	/**
	 * Up to 10 ids of entities that just landed on the upper bar from the drop, filled from the
	 * front; paint gives them a different frame and stepPhysics clears the list once the depth
	 * limit starts to shrink.
	 */
	private static short[] hitList;

	/**
	 * Sine for 256 steps per turn, scaled by 65536, so a product shifted right by 16 is back in
	 * scene units.
	 */
	private static int[] sineTable;

	/**
	 * Created by initSineTable; releaseSprites treats a non-null value as its sign that a round
	 * was set up.
	 */
	private static Random random;

	// Load the sprites needed up to the given level
	public static void loadLevelSprites(int level)
	{
		// Each group loads once, when the level is past its threshold and its first sprite is
		// still null; a call with a level above 80 loads all eight groups, which initLevel,
		// stepFrame and paint all use.
		if (level > 10 && skyTile == null ) {	// Level 11
			skyTile = new Sprite(Sprite.imageFor(131087), true);
			hillTile = new Sprite(Sprite.imageFor(131114), true);
			rightHill =  new Sprite(Sprite.imageFor(131104), true);
		}

		if (level > 20 && leftPost == null) { // Level 21
			leftPost = new Sprite(Sprite.imageFor(131078), true);
			rightPost = new Sprite(Sprite.imageFor(131111), true);
			topBanner = new Sprite(Sprite.imageFor(196656), true);

		}
				
		if (level > 30 && leftMarker == null ) {	// Level 31
			leftMarker = new Sprite(Sprite.imageFor(131102), true);
			rightMarker = new Sprite(Sprite.imageFor(131089), true);
			groundTile =  new Sprite(Sprite.imageFor(131098), true);
		}

		if (level > 40 && leftRail == null ) {	// Level 41
			leftRail = new Sprite(Sprite.imageFor(131117), true);
			rightRail = new Sprite(Sprite.imageFor(131119), true);
			railTile =  new Sprite(Sprite.imageFor(131129), true);
		}

		if (level > 50 && markerDot == null ) { // Level 51
			markerDot = new Sprite(Sprite.imageFor(131112), true);
			// Frames 0 and 1 are ordinary entities and 2 and 3 the leader; paint picks among them
			// by lane.
			entitySprites = new Sprite[4];
			entitySprites[0] = new Sprite(Sprite.imageFor(131085), true);
			entitySprites[1] = new Sprite(Sprite.imageFor(131106), true);
			entitySprites[2] = new Sprite(Sprite.imageFor(393353), true);
			entitySprites[3] = new Sprite(Sprite.imageFor(393347), true);
		}


		if (level > 60 && centerTile == null ) { // Level 61
			centerTile = new Sprite(Sprite.imageFor(131124), true);
			rightHub = new Sprite(Sprite.imageFor(131128), true);
			backTile = new Sprite(Sprite.imageFor(131120), true);
		}

		if (level > 70 && stripTile == null ) { // Level 71
			stripTile = new Sprite(Sprite.imageFor(131145), true);
			shadowSprite = new Sprite(Sprite.imageFor(393281), true);
		}

		if (level > 80 && centerPost == null ) { // Level 81
			centerPost = new Sprite(Sprite.imageFor(131138), true);
			leftFence = new Sprite(Sprite.imageFor(131131), true);
			rightFence = new Sprite(Sprite.imageFor(131126), true);
			fenceTile = new Sprite(Sprite.imageFor(131122), true);
		}
			
	}


	/**
	 * Releases each sprite without a null check, so it relies on loadLevelSprites having loaded
	 * every level group, then nulls the arrays so the next initLevel reallocates them.
	 */
	public static void releaseSprites()
	{
		// random is set only through initLevel, so nothing is released if no round was ever
		// started.
		if (random != null) {  // loaded
			skyTile.release();
			hillTile.release();
			rightHill.release();
			leftPost.release();
			rightPost.release();
			leftMarker.release();
			rightMarker.release();
			groundTile.release();
			leftRail.release();
			rightRail.release();
			railTile.release();
			markerDot.release();
			centerTile.release();
			rightHub.release();
			backTile.release();
			stripTile.release();
			shadowSprite.release();

			// Prize sprites load one at a time, so rows and entries may still be null.
			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i] != null) {
					for (int j = 0; j < sprites[i].length; j++) {
						if (sprites[i][j] != null) {
							sprites[i][j].release();
						}
					}
				}
			}

			for (int i = 0; i < entitySprites.length; i++) {
				entitySprites[i].release();
			}

			centerPost.release();
			leftFence.release();
			rightFence.release();
			fenceTile.release();

			skyTile = null;
			hillTile = null;
			rightHill = null;
			leftPost = null;
			rightPost = null;
			leftMarker = null;

			rightMarker = null;
			groundTile = null;
			leftRail = null;
			rightRail = null;
			railTile = null;
			markerDot = null;
			centerTile = null;
			rightHub = null;
			backTile = null;
			stripTile = null;
			shadowSprite = null;
			
			sprites = null;
			entitySprites = null;

			centerPost = null;
			leftFence = null;
			rightFence = null;
			fenceTile = null;

			entityData = null;
			screenCoords = null;
			// A null projected makes the next initLevel rerun the allocation and initSineTable.
			projected = null;
			lanes = null;
			laneSpeeds = null;
			sineTable = null;
			random = null;
			topBanner.release();
			topBanner = null;
		}
	}


	/**
	 * Sets up a round. The arrays are allocated only on the first call after start or release; the
	 * background, projected points, entity layout, leader and prize sprite are redone on every
	 * call.
	 */
	public static void initLevel()
	{
		int w = MainCanvas.getScreenWidth();
		int h = MainCanvas.getScreenHeight();
		if (projected == null)
		{
			initSineTable();

			entityData = new int[1500];  // x, y, z of up to 500 entities
			screenCoords = new int[1000];  // screen x, y of up to 500 entities
			projected = new int[trackPoints.length];   // projected trackPoints
			laneSpeeds = new int[20];  // x and y speed per slot of the falling lane

			lanes = new short[5][];
			lanes[0] = new short[5];    // falling from the top
			lanes[1] = new short[50];  // on the upper bar
			lanes[2] = new short[5];  // dropping to the lower bar
			lanes[3] = new short[50];  // on the lower bar
			lanes[4] = new short[5];   // dropping to the bottom

			hitList = new short[10];
		}

		// Example: a screen 400 tall gives 287 + (80 >> 1) = 327.
		baseY = 287;
		if (h > 320)
			// taller screens move the scene down to keep it centred
			baseY += (h - 320) >> 1;

		// The background is painted into the back buffer once per round; paint copies it each
		// frame and draws only the moving parts on top.
		Graphics g = DCCarnival.backBuffer.getGraphics();

		for (int x = 0; x < w; x += stripTile.getWidth())
			stripTile.paint(g, x, baseY);

		g.setColor(0);
		int j = leftPost.getWidth();
		int k = baseY - hillTile.getHeight() * 3 / 4;
		// Black fill between the posts from three quarters of a hill height above baseY; the
		// gradient drawn next covers everything below baseY.
		g.fillRect(j, k, w - (j << 1), h - k);

		// paint the gradient below baseY
		ColorBands.fillGradient(g, 0, baseY, w, h - baseY, 0x6A1618, 0x400202, 1);
		
		// Rail tiles start three quarters of a hill width in from the left, after undoing the
		// hill's x offset, and stop the same distance from the right.
		int railX = -hillTile.getOffsetX() + hillTile.getWidth() * 3 / 4;
		for (int x = railX; x < w - railX; x += railTile.getWidth())
			railTile.paint(g, x, baseY);

		leftRail.paint(g, railX, baseY);
		rightRail.paint(g, w - railX, baseY);

		// Sky, ground row and markers share an inset of one full hill width after the offset.
		int i = -hillTile.getOffsetX() + hillTile.getWidth();
		for (int x = i; x <= w - i; x += skyTile.getWidth())
			skyTile.paint(g, x, baseY);

		j = baseY - (hillTile.getHeight() - 1);
		for (int i2 = i; i2 < w - i; i2 += groundTile.getWidth())
			groundTile.paint(g, i2, j);

		leftMarker.paint(g, i, j);
		rightMarker.paint(g, w - i, j);
		centerPost.paint(g, w >> 1, j - (groundTile.getHeight() >> 1));

		// gradient above baseY
		ColorBands.fillGradient(g, 0, 0, w, (baseY - leftPost.getOffsetY()) + 15, 0x3E0100, 0x9B380A, 1);
		leftPost.paint(g, 0, baseY);
		rightPost.paint(g, w, baseY);

		// Rotate the points about the x axis
		for (i = 0; i < trackPoints.length / 3; i++)
		{
			int x = trackPoints[i * 3 + 0];
			int y = trackPoints[i * 3 + 1];
			int z = trackPoints[i * 3 + 2];
			projected[i * 3 + 0] = x;
			// The table is scaled by 65536, so >> 16 turns the rotated y and z back into scene
			// units; x is unchanged by a rotation about the x axis.
			projected[i * 3 + 1] = (y * cosFixed(rotation) - z * sinFixed(rotation)) >> 16;
			projected[i * 3 + 2] = (y * sinFixed(rotation) + z * cosFixed(rotation)) >> 16;
		}

		// adjust to camera point
		for (i = 0; i < trackPoints.length / 3; i++)
		{
			projected[i * 3 + 0] += cameraOffset[0];
			projected[i * 3 + 1] += cameraOffset[1];
			projected[i * 3 + 2] += cameraOffset[2];
		}

		// perspective divide
		for (i = 0; i < trackPoints.length / 3; i++)
		{
			int x = projected[i * 3 + 0];
			int y = projected[i * 3 + 1];
			int z = projected[i * 3 + 2];
			// After the camera shift, a point at z 0 keeps its coordinates and one at z 2000 has
			// them halved, so farther points draw nearer the centre.
			projected[i * 3 + 0] = (x * 2000) / (z + 2000);
			projected[i * 3 + 1] = (y * 2000) / (z + 2000);
		}

		// Project to screen coordinates
		for (i = 0; i < trackPoints.length / 3; i++)
		{
			// 550 scene units map to the full screen width but to a fixed 240 pixels vertically,
			// both centred on the screen middle.
			projected[i * 3 + 0] = projected[i * 3 + 0] * w / 550 + (w >> 1);
			projected[i * 3 + 1] = projected[i * 3 + 1] * 240 / 550 + (h >> 1);
		}

		// mark the pegs
		int x1 = projected[75];
		int y1 = projected[76];
		int x2 = projected[78];
		int y2 = projected[79];
		int x3 = projected[81];
		int y3 = projected[82];
		markerDot.paint(g, x1, y1);
		markerDot.paint(g, x2, y2);
		markerDot.paint(g, x3, y3);

		int x4 = projected[84];
		int y4 = projected[85];
		int x5 = projected[87];
		int y5 = projected[88];
		markerDot.paint(g, x4, y4);
		markerDot.paint(g, x5, y5);

		phase = 0;
		// 360 is the limit stepPhysics computes at phase 0, so the first slice yields only a small
		// limitStep.
		groundLimit = trackPoints[56];
		placeEntities();
		finished = 0;
		if (sprites == null)
			sprites = new Sprite[4][];

		// Load a single random sprite
		spriteRow = randomInt(DCCarnival.difficulty + 1);
		spriteCol = randomInt(prizeIds[0].length);

		// Rows and entries load lazily and stay cached until releaseSprites.
		if (sprites[spriteRow] == null)
			sprites[spriteRow] = new Sprite[prizeIds[0].length];

		if (sprites[spriteRow][spriteCol] == null)
			sprites[spriteRow][spriteCol] = new Sprite(Sprite.imageFor(prizeIds[spriteRow][spriteCol]), true);

		score = 0;

		
	}

	// Scatter the initial entities over both bars and pick the leader.
	private static void placeEntities()
	{
		int i;
		for (i = 0; i < entityData.length; i++)
		{
			entityData[i] = -1;
		}

		for (int j = 0; j < lanes.length; j++) {
			for (int k = 0; k < lanes[j].length; k++) {
				lanes[j][k] = -1;
			}
		}
		
		for (int n = 0; n < hitList.length; n++) {
			hitList[n] = -1;
		}
		
		int j = 0;
		// Tries 100 entities: ids 0 to 39 go on the upper bar at y 1100, ids 40 to 99 on the lower
		// bar at y 1300; j counts the slots filled in the current lane and restarts for the lower
		// bar.
		for (int x = 0; x < 100; x++)
		{
			int y = trackPoints[7];
			// z = 360 + 60 + randomInt(710 - 500 - 120), so 420 to 509.
			int z = trackPoints[56] + 60 + randomInt(trackPoints[38] - trackPoints[44] - 120);
			short[] lane = lanes[1];
			if (x >= 40)
			{
				y = trackPoints[13];
				// z = 130 + 60 + randomInt(360 - 130 - 120), so 190 to 299.
				z = trackPoints[26] + 60 + randomInt(trackPoints[56] - trackPoints[26] - 120);
				lane = lanes[3];
				if (x == 40)
					j = 0;
			}
			// x from 100 to 899, the span between the walls the falling entities bounce off.
			int posX = 100 + randomInt(800);
			int posY = y;
			boolean fits = true;
			// stack on entities already there, giving up when the stack gets too high
			for (int n = 0; n < lane.length; n++) {
				int other;
				if ((other = lane[n]) >= 0) {
					int dx;
					// Two entities overlap when their x-z distance is under 120 (14400 is 120
					// squared); a new one is raised 20 above each overlapping entity at or above
					// its current height.
					if (Math.abs(dx = entityData[other * 3 + 0] - posX) <= 120) {
						int dz;
						if (Math.abs(dz = entityData[other * 3 + 2] - z) <= 120) {
							int distSq = dx * dx + dz * dz;
							if (distSq < 14400) {
								if (entityData[other * 3 + 1] <= posY) {
									posY = entityData[other * 3 + 1] - 20;
									// A fifth layer would be more than 60 above the bar, so the
									// entity is skipped and stays unused; placed stacks hold at
									// most four layers, y to y - 60.
									if (y - posY > 60) {
										fits = false;
										break;
									}
								}
							}
						}
					}
				}
			}

			if (fits)
			{
				entityData[x * 3 + 0] = posX;
				entityData[x * 3 + 1] = posY;
				entityData[x * 3 + 2] = z;
				lane[j++] = (short)x;
			}
		}

		// Both bars are kept in descending z order; advanceLane and retreatLane sort again each
		// slice.
		sortLane(lanes[1], 2);
		sortLane(lanes[3], 2);
		// The leader comes from the lower bar, or from the upper bar at difficulty 2 or more; k is
		// the height of that bar's fourth layer.
		short[] lane = lanes[3];
		int k = trackPoints[13] - 60;
		if (DCCarnival.difficulty >= 2) {
			lane = lanes[1];
			k = trackPoints[7] - 60;
		}
		leaderIndex = -1;
		// The first used entry, the one with the largest z, becomes the leader. A later
		// overlapping entity at or above it is removed if it is on the fourth layer; otherwise the
		// leader is lifted 20 above it, so a leader at 1300 under an entity at 1280 moves to 1260.
		for (j = 0; j < lane.length; j++) {
			short id;
			if ((id = lane[j]) >= 0) {
				if (leaderIndex < 0)  {
					leaderIndex = id;
				} else {
					int dx = entityData[leaderIndex * 3 + 0] - entityData[id * 3 + 0];
					int dz = entityData[leaderIndex * 3 + 2] - entityData[id * 3 + 2];
					if (dx * dx + dz * dz < 14400 && entityData[leaderIndex * 3 + 1] >= entityData[id * 3 + 1]) {
						if (entityData[id * 3 + 1] == k) {
							lane[j] = -1;
							entityData[id * 3 + 0] = -1;
						} else {
							entityData[leaderIndex * 3 + 1] = entityData[id * 3 + 1] - 20;
						}
					}
				}
			}
		}
	}

	/**
	 * Reads input, then simulates in slices of at most 150 time units, so a delta of 400 runs as
	 * 150, 150 and 100. Returns 1 once the round is over, stopping the slice loop early when that
	 * happens, otherwise 0.
	 */
	public static int stepFrame(int delta)
	{
		handleInput();

		final int maxDeltaPerStep = 150;

		DCCarnival.setScreen(DCCarnival.SCREEN_PUSHER);
		// Only leader frame 3 and the peg shadow get the frame time.
		entitySprites[3].update(delta);
		shadowSprite.update(delta);

		// Run the simulation in steps of at most maxDeltaPerStep
		while (delta > maxDeltaPerStep)
		{
			advanceTime(maxDeltaPerStep);
			delta -= maxDeltaPerStep;
			if (finished == 1) {
				return 1;
			}
		}
		advanceTime(delta);

		return finished;
	}

	private static void advanceTime(int time)
	{
		// The phase wraps at 3000, so the depth limit repeats every 3000 time units, while
		// stepPhysics gets the slice length itself.
		phase += time;
		phase %= 3000;
		stepPhysics(time);
	}

	private static void handleInput()
	{
		// Bit 0x01 drops at point 22, 0x10 at point 23 and 0x02 at point 24; with no lives left
		// the same input ends the round instead.
		if (DCCarnival.inputFlags != 0 && ((DCCarnival.inputFlags & 0x01) != 0 || (DCCarnival.inputFlags & 0x10) != 0 || (DCCarnival.inputFlags & 0x02) != 0)) {
			if (DCCarnival.lives == 0) {
				finished = 1;
				return;
			}

			// A free play in freePlays[3] pays for the drop instead of a token.
			if (DCCarnival.freePlays[3] > 0)
				DCCarnival.freePlays[3]--;
			else
				DCCarnival.chargePlay(1);

			int spawn = 22;  // drop point index
			// 0x10 is tested first, so it wins when both it and 0x02 are set.
			if ((DCCarnival.inputFlags & 0x10) != 0) {
				spawn = 23;
			} else if ((DCCarnival.inputFlags & 0x02) != 0) {
				spawn = 24;
			}

			// Get an unused entity. There are up to 500,
			// the lane size limits how many fall at once
			MainCanvas.playSfx(65552, 1);
			// Takes the lowest unused entity and the first free slot of lanes[0]; with all five
			// slots busy no entity is added, and the flags are cleared in both cases.
			for (int i = 0; i < entityData.length / 3; i++) {
				if (entityData[i * 3 + 0] < 0) {
					short[] lane = lanes[0];
					for (int j = 0; j < lane.length; j++) {
						if (lane[j] < 0) {
							// x is jittered by -25 to 25 around the drop point, and the falling
							// speed of 128 is half the 256 used by the later straight drops.
							entityData[i * 3 + 0] = trackPoints[spawn * 3 + 0] + randomInt(51) - 25;
							entityData[i * 3 + 1] = trackPoints[spawn * 3 + 1];
							entityData[i * 3 + 2] = trackPoints[spawn * 3 + 2];
							lane[j] = (short)i;
							laneSpeeds[(j << 1) + 0] = 0;
							laneSpeeds[(j << 1) + 1] = 128;
							DCCarnival.inputFlags = 0;

							return;
						}
					}
				}
			} 
			DCCarnival.inputFlags = 0;
		}
	}

	// This is called with s = 150 or less
	private static void stepPhysics(int s)
	{
		// the depth limit swings between trackPoints[56] and trackPoints[50] over a phase cycle
		int distance = Math.abs(phase - 1500);
		// Example: phase 0 gives distance 1500 and limit 360, phase 750 gives 500 - 140 * 750 /
		// 1500 = 430, phase 1500 gives 500; limitStep is positive while the phase rises to 1500
		// and negative after.
		int limit = trackPoints[50] - (trackPoints[50] - trackPoints[56]) * distance / 1500;
		int limitStep = limit - groundLimit;
		groundLimit = limit;
		// Landing marks last only while the limit grows; the first shrinking slice clears them.
		if (hitList[0] >= 0 && limitStep < 0) {
			for (int n = 0; n < hitList.length; n++) {
				hitList[n] = -1;
			}
		}

		// Lanes run from the drop forward, so an entity handed on by one call can be moved again
		// by the next call in the same slice.
		moveLane(s, 0, 1);
		advanceLane(limitStep, 1, 2);
		moveLane(s, 2, 3);
		retreatLane(limitStep, 3, 4);
		// Lane 4 is its own target; moveLane only writes into the target for lanes 0 and 2.
		moveLane(s, 4, 4);

		int w = MainCanvas.getScreenWidth();
		int h = MainCanvas.getScreenHeight();
		for (int i = 0; i < entityData.length / 3; i++)
		{
			// unused entities get no screen position
			int ex = entityData[i * 3 + 0];
			if (ex < 0)
			{
				screenCoords[(i << 1) + 0] = -1;
				continue;
			}

			int ey = entityData[i * 3 + 1];
			int ez = entityData[i * 3 + 2];
			// Same rotation, camera shift, perspective divide and screen scaling that initLevel
			// applies to the scene points.
			int ry = (ey * cosFixed(rotation) - ez * sinFixed(rotation)) >> 16;
			int rz = (ey * sinFixed(rotation) + ez * cosFixed(rotation)) >> 16;
			int x = ex + cameraOffset[0];
			int y = ry + cameraOffset[1];
			int z = rz + cameraOffset[2];
			int x1 = (x * 2000) / (z + 2000);
			int y1 = (y * 2000) / (z + 2000);
			x1 = x1 * w / 550 + (w >> 1);
			y1 = y1 * 240 / 550 + (h >> 1);
			screenCoords[(i << 1) + 0] = x1;
			screenCoords[(i << 1) + 1] = y1;
		}
	}

	/**
	 * Moves each entity of lane1 for t time units and hands it to lane2 once it passes the floor.
	 * Lane 0 falls under gravity using per-slot speeds and peg bounces; lanes 2 and 4 fall
	 * straight at speed 256, one unit per time unit.
	 */
	private static void moveLane(int t, int lane1, int lane2)
	{
		short[] source = lanes[lane1];
		short[] target = lanes[lane2];

		// for each entity in this lane
		for (int i = 0; i < source.length; i++)
		{
			int id;
			if ((id = source[i]) >= 0)  // in use
			{
				int vx = 0;
				int vy = 256;
				if (lane1 == 0)  // free fall with bounces
				{
					vx = laneSpeeds[(i << 1) + 0];
					// Gravity adds 2 per time unit to the downward speed; positions move by t * v
					// / 256.
					vy = laneSpeeds[(i << 1) + 1] + (t << 1);
					int nextX = entityData[id * 3 + 0] + (t * vx >> 8);
					int nextY = entityData[id * 3 + 1] + (t * vy >> 8);

					// bounce off the first peg within reach
					for (int peg = 25; peg < trackPoints.length / 3; peg++)
					{
						int dx = nextX - trackPoints[peg * 3 + 0];
						int dy = nextY - trackPoints[peg * 3 + 1];
						// Only pegs nearer than 80 to the next position count (6400 is 80
						// squared), and only the first such peg in index order bounces the entity.
						if (dx * dx + dy * dy >= 6400)
							continue;
						int dirX = 0;
						int dirY = -1000;
						int dist;
						// The direction is the offset from the peg divided by its Manhattan
						// length, scaled to 600 sideways and 1000 vertically; an entity exactly on
						// the peg centre is sent straight up.
						if ((dist = Math.abs(dx) + Math.abs(dy)) != 0)
						{
							dirX = 600 * dx / dist;
							dirY = 1000 * dy / dist;
						}
						int speed = Math.abs(vx) + Math.abs(vy);
						vx = speed * dirX / 1000;
						int bounceY = speed * dirY / 1000;
						if (vx > 200)
							vx = 200;
						if (vx < -200) {
							vx = -200;
						}

						// Slow bounces get extra sideways speed, away from the peg, until the
						// total reaches 250. Example: speed 100 straight down with dx 0 and dy -50
						// gives vx 0 and bounceY -100, so vx becomes 150 and vy -50.
						if (Math.abs(bounceY) + Math.abs(vx) < 250)
						{
							int extra = 250 - (Math.abs(bounceY) + Math.abs(vx));
							if (dx < 0) {
								vx -= extra;
							} else {
								vx += extra;
							}
						}

						vy = bounceY >> 1;
						break;
					}

					// Walls at x 100 and 900 and a ceiling at y 80 reflect the speed only when it
					// points outward, so an entity already heading back is not flipped again.
					if (nextY < 80 && vy < 0) {
						vy = -vy;
					}
					if (nextX < 100 && vx < 0) {
						vx = -vx;
					}
					if (nextX > 900 && vx > 0) {
						vx = -vx;
					}
					laneSpeeds[(i << 1) + 0] = vx;
					laneSpeeds[(i << 1) + 1] = vy;
				}

				// The position uses the velocity after any bounce, not the one used for the
				// look-ahead.
				entityData[id * 3 + 0] = entityData[id * 3 + 0] + (t * vx >> 8);
				entityData[id * 3 + 1] = entityData[id * 3 + 1] + (t * vy >> 8);
				// Each lane falls to the next stage's height: lane 0 to the upper bar at 1100,
				// lane 2 to the lower bar at 1300, lane 4 to 1800.
				int floor = trackPoints[37];
				if (lane1 == 2) {
					floor = trackPoints[13];
				} else if (lane1 == 4) {
					floor = trackPoints[31];
				}
				if (entityData[id * 3 + 1] > floor)
				{
					if (lane1 == 0)
					{
						entityData[id * 3 + 1] = floor;
						// Landed entities are set to depth 650, 60 short of the drop depth of 710.
						entityData[id * 3 + 2] = trackPoints[2] - 60;
						for (int n = 0; n < hitList.length; n++) {
							if (hitList[n] < 0)
							{
								hitList[n] = (short)id;  // remember which entities just landed
								break;
							}
						}
					} else if (lane1 == 2) {
						entityData[id * 3 + 1] = floor; 
					}

					// stack on entities already in the next lane
					if (lane1 == 0 || lane1 == 2)
					{
						int x = entityData[id * 3 + 0];
						int z = entityData[id * 3 + 2];
						for (int n = 0; n < target.length; n++)
						{
							int other;
							if ((other = target[n]) < 0)
								continue;
							int dx;
							// Stacking follows placeEntities, except that a z gap over 120 ends
							// the scan instead of skipping the entry.
							if (Math.abs(dx = entityData[other * 3 + 0] - x) > 120)
								continue;
							int dz;
							if (Math.abs(dz = entityData[other * 3 + 2] - z) > 120)
								break;
							if (dx * dx + dz * dz >= 14400 || entityData[other * 3 + 1] > entityData[id * 3 + 1])
								continue;
							entityData[id * 3 + 1] = entityData[other * 3 + 1] - 20;
							// A stack more than four layers high instead puts the entity at a
							// random 0, 20, 40, 60 or 80 above the floor.
							if (floor - entityData[id * 3 + 1] > 60)
							{
								entityData[id * 3 + 1] = floor - 20 * randomInt(5);
								break;
							}
						}
						for (int n = 0; n < target.length; n++)
						{
							if (target[n] < 0)
							{
								target[n] = (short)id;
								break;
							}
						}
					}

					source[i] = -1; // done with
					if (lane1 == 4)   // reached the bottom
					{
						// The leader's arrival ends the round with 10 for prize row 0 up to 40 for
						// row 3; any other arrival adds one to DCCarnival.lives.
						MainCanvas.playSfx(65552, 1);
						if (id == leaderIndex)  // if a catch
						{
							score = 10;

							if (spriteRow == 1) {
								score = 20;
							} else if (spriteRow == 2) {
								score = 30;
							} else if (spriteRow == 3) {
								score = 40;
							}
							finished = 1;
						}
						else
							DCCarnival.lives += 1;
						entityData[id * 3 + 0] = -1;  // a negative x marks the entity as unused
					}
				}
			}
		}
	}

	/**
	 * Moves the upper bar with the depth limit. While the limit grows each entity's z rises by the
	 * step, capped at 650, and it may drop into lane 2; otherwise every z just shifts by the zero
	 * or negative step.
	 */
	private static void advanceLane(int tickStep, int lane1, int lane2)
	{
		short[] source = lanes[lane1];
		short[] target = lanes[lane2];
		
		sortLane(source, 2);
		if (tickStep > 0)
		{
			for (int i = 0; i < source.length; i++)
			{
				int id;
				if ((id = source[i]) >= 0)
				{
					int x = entityData[id * 3 + 0];
					int y = entityData[id * 3 + 1];
					int z = entityData[id * 3 + 2] + tickStep;
					int maxZ = trackPoints[2] - 60;
					if (z > maxZ)
					{
						z = maxZ;
					}
					boolean validPath = true;
					// An entity at bar height 1100 cannot sink; any other sinks one 20-unit layer
					// unless an overlapping entity earlier in the sorted lane sits directly below
					// it.
					if (y == trackPoints[37]) {
						validPath = false;
					}
					for (int n = 0; n < i; n++)
					{
						int lane1Index;
						if ((lane1Index = source[n]) < 0)
							continue;
						int dx;
						if (Math.abs(dx = entityData[lane1Index * 3 + 0] - x) > 120)
							continue;
						int dz = entityData[lane1Index * 3 + 2] - z;
						if (dx * dx + dz * dz < 14400)
						{
							if (validPath && entityData[lane1Index * 3 + 1] == y + 20)
								validPath = false;
							// An overlapping earlier entity on the same layer blocks the push, so
							// the entity keeps its old z.
							if (entityData[lane1Index * 3 + 1] == y)
							{
								z = entityData[id * 3 + 2];
								if (!validPath) {
									break;
								}
							}
						}
					}
					if (validPath) {
							y += 20;
							entityData[id * 3 + 1] = y;
					}
					entityData[id * 3 + 2] = z;
					boolean allowed = true;
					// It drops only with z at most groundLimit and no overlapping entity lower
					// than it, as y grows downward.
					if (z > groundLimit) {
						allowed = false;
					}
					if (allowed)
					{
						for (int n = 0; n < source.length; n++)
						{
							int other;
							if ((other = source[n]) < 0 || i == n)
								continue;
							int dx;
							if (Math.abs(dx = entityData[other * 3 + 0] - x) > 120)
								continue;
							int dz = entityData[other * 3 + 2] - z;
							if (dx * dx + dz * dz < 14400 && entityData[other * 3 + 1] > y)
							{
								allowed = false;
								break;
							}
						}
					}
					if (allowed)
					{
						for (int n = 0; n < target.length; n++) {
							if (target[n] < 0)
							{
								target[n] = (short)id;
								break;
							}
						}
						source[i] = -1;
					}
				}
			}

		}
		else
		{
			for (int i = 0; i < source.length; i++)
				if (source[i] >= 0)
					entityData[source[i] * 3 + 2] += tickStep;
		}
	}

	/**
	 * Lower-bar counterpart, acting only while the limit shrinks. z is clamped to groundLimit,
	 * overlapping entities on the same layer have their z moved by the negative step, and an
	 * entity drops to lane 4 once its z is 130 or less with nothing lower overlapping it.
	 */
	private static void retreatLane(int step, int lane1, int lane2)
	{
		short[] source = lanes[lane1];
		short[] target = lanes[lane2];
		sortLane(source, 2);
		if (step < 0)
			for (int k = 0; k < source.length; k++)
			{
				int id;
				if ((id = source[k]) >= 0)
				{
					int x = entityData[id * 3 + 0];
					int y = entityData[id * 3 + 1];
					int z = entityData[id * 3 + 2];
					if (z > groundLimit)
						z = groundLimit;
					boolean validPath = true;
					// 1300 is the lower bar's own height, so such an entity cannot sink further.
					if (y == trackPoints[13])
						validPath = false;
					for (int n = 0; n < source.length; n++)
					{
						int lane1Index;
						if ((lane1Index = source[n]) < 0)
							continue;
						int dx;
						if (Math.abs(dx = entityData[lane1Index * 3 + 0] - x) > 120)
							continue;
						int dz;
						if (Math.abs(dz = entityData[lane1Index * 3 + 2] - z) > 120)
							continue;
						if (dx * dx + dz * dz < 14400)
						{
							if (validPath && entityData[lane1Index * 3 + 1] == y + 20)
								validPath = false;
							else
							if (entityData[lane1Index * 3 + 1] == y)
								entityData[lane1Index * 3 + 2] += step;
						}
					}

					if (validPath) {
							y += 20;
							entityData[id * 3 + 1] = y;
					}
					entityData[id * 3 + 2] = z;
					boolean allowed = true;
					if (z > trackPoints[20])
						allowed = false;
					if (allowed)
					{
						for (int n = 0; n < source.length; n++)
						{
							int other;
							if ((other = source[n]) < 0 || k == n)
								continue;
							int dx;
							if (Math.abs(dx = entityData[other * 3 + 0] - x) > 120)
								continue;
							int dz;
							if (Math.abs(dz = entityData[other * 3 + 2] - z) > 120)
								break;
							if (dx * dx + dz * dz < 14400 && entityData[other * 3 + 1] > y)
								allowed = false;
						}

					}
					if (!allowed)
						continue;
					for (int n = 0; n < target.length; n++)
						if (target[n] < 0)
						{
							target[n] = (short)id;
							break;
						}

					source[k] = -1;
				}
			}

	}

	// Bubble sort, descending by the given coordinate, free slots last
	private static void sortLane(short[] lane, int axis)
	{
		boolean sorted = false;
		while (!sorted)
		{
			sorted = true;
			for (int k = 0; k < lane.length - 1; k++)
			{
				short first = lane[k];
				short second;
				// Swaps when the later entry is used and the earlier one is free or has a smaller
				// coordinate, so free slots move to the end and used ones end up in descending
				// order.
				if ((second = lane[k + 1]) >= 0 && (first >= 0 || second >= 0) && (first < 0 || entityData[first * 3 + axis] < entityData[second * 3 + axis]))
				{
					sorted = false;
					lane[k] = second;
					lane[k + 1] = first;
				}
			}
		}
	}

	/**
	 * Copies the back buffer, then draws the moving front edge, the peg shadows, every lane's
	 * entities and the foreground hills, banner and fence over them. It reads projected and
	 * screenCoords, so initLevel must have run first.
	 */
	public static void paint(Graphics g)
	{
		g.drawImage(DCCarnival.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		int w = MainCanvas.getScreenWidth();
		int h = MainCanvas.getScreenHeight();

		int j = w - 78;
		// The edge's screen y moves between the projected heights of points 16 and 20, at depths
		// 500 and 360, the same range as groundLimit; at phase 1500 it sits at point 16.
		int k = Math.abs(phase - 1500);
		int l = baseY - hillTile.getHeight();
		int x = projected[49];
		int y1 = x + ((projected[61] - x) * k / 1500);
		int x2 = ((w - j) >> 1) + centerTile.getWidth();
		// The edge's ends spread outward by up to 14 pixels, widest at phase 0.
		int x3 = x2 - 14 * k / 1500;
		g.setClip(0, l, w, h - l);
		for (int x4 = x3; x4 < w - x3; x4 += backTile.getWidth() )
			backTile.paint(g, x4, y1);

		centerTile.paint(g, x3, y1);
		rightHub.paint(g, w - x3, y1);
		g.setClip(0, 0, w, h);
		// shadows above the three upper pegs
		int x5 = projected[75];
		int y5 = projected[76];
		int x6 = projected[78];
		int y6 = projected[79];
		int x7 = projected[81];
		int y7 = projected[82];

		int shadowHeight = shadowSprite.getHeight();
		shadowSprite.paint(g, x5, y5 - shadowHeight);
		// The middle shadow sits half a sprite height higher than the other two.
		shadowSprite.paint(g, x6, y6 - shadowHeight * 3 / 2);
		shadowSprite.paint(g, x7, y7 - shadowHeight);
		// Entities are clipped to the band between the top gradient's lower edge and baseY.
		int y = baseY - leftPost.getOffsetY() + 15;
		g.setClip(0, y, w, baseY - y);

		for (int i = 0; i < lanes.length; i++)
		{
			int top = 0;
			int bottom = 0;
			// On the bars each 20-unit layer is drawn from the bar height up to 60 above it, so
			// upper layers cover lower ones; the other lanes use one pass at layer 0, which draws
			// every entity.
			if (i == 1)
			{
				top = trackPoints[37];
				bottom = trackPoints[37] - 60;
			} else
				if (i == 3)
				{
					top = trackPoints[13];
					bottom = trackPoints[13] - 60;
				}
			// draw stacks from the bottom layer up
			for (int layer = top; layer >= bottom; layer -= 20)
			{
				for (int n = 0; n < lanes[i].length; n++)
				{
					int id;
					if ((id = lanes[i][n]) < 0)
					{
						continue;
					}
					int entityY = entityData[id * 3 + 1];
					if (layer == 0 || layer == entityY)
					{
						int sx = screenCoords[(id << 1) + 0];
						int sy = screenCoords[(id << 1) + 1];
						int base = 0;
						// Frame 0 on lanes 0, 2 and 4 and frame 1 on the bars, plus 2 for the
						// leader; upper-bar entities still in hitList drop back one frame.
						if (id == leaderIndex)
							base = 2;
						int frame = base + i % 2;
						if (i == 1)
						{
							// Stops at the first -1, as hitList is filled from the front.
							for (int m = 0; m < hitList.length && hitList[m] >= 0; m++)
							{
								if (hitList[m] == id)
								{
									frame--;
									break;
								}
							}
						}

						entitySprites[frame].paint(g, sx, sy);

					}
				}

			}

		}

		g.setClip(0, 0, w, h);
		hillTile.paint(g, 0, baseY);
		rightHill.paint(g, w, baseY);
		topBanner.paint(g, w >> 1, 0);

		// fence in front of the scene
		int y8 = baseY - (hillTile.getHeight() - 1);
		int x8 = (-hillTile.getOffsetX() + hillTile.getWidth());
		int x9 = leftFence.getWidth();
		int x10 = fenceTile.getWidth();
		int x11 = w - x8 - x9 - x10;
		for (int x12 = x8 + x9; x12 < x11; x12 += x10) {
			fenceTile.paint(g, x12, y8);
		}
		// One last tile at x11 closes the gap before the right fence.
		fenceTile.paint(g, x11, y8);
		leftFence.paint(g, x8, y8);
		rightFence.paint(g, w - x8, y8);

	}


	/**
	 * Builds the table by a rotation recurrence: 804/32768 is about 2π/256, so i follows 32768
	 * times the sine of each step and is doubled when stored (index 1 holds 1608). The second half
	 * is the first negated. Also seeds the random generator from the clock.
	 */
	private static void initSineTable()
	{
		int i = 0;
		int j = 32768;
		sineTable = new int[256];
		for (int k = 0; k < 128; k++)
		{
			sineTable[k] = i << 1;
			j -= i * 804 >> 15;
			i += j * 804 >> 15;
		}

		for (int l = 128; l < 256; l++)
			sineTable[l] = -sineTable[l - 128];

		random = new Random(System.currentTimeMillis());
	}

	private static final int sinFixed(int deg)
	{
		return sineTable[deg & 0xff];
	}

	private static final int cosFixed(int deg)
	{
		// A quarter turn is 64 steps, so cosine reads 64 ahead; & 0xff wraps the index to one
		// turn.
		return sineTable[deg + 64 & 0xff];
	}

	private static final int randomInt(int max)
	{
		// max must be above zero, since a remainder by zero throws ArithmeticException.
		return Math.abs(random.nextInt()) % max;
	}
	public static int getScore() {
		return score;
	}

	// Sprite chosen for the current round.
	public static Sprite getCurrentSprite() {
		// Valid only after initLevel has loaded this row and column.
		return sprites[spriteRow][spriteCol];
	}
}
