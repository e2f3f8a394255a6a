/*
 * Runs a claw-style prize mini-game entirely through static state. loadLevel must be called with
 * rising percent up to 100 before reset, because reset's spawning and holder setup read the prize
 * and HUD sprites it creates. reset consumes a free play or charges one, pre-renders the
 * background into the back buffer, scatters prize items and then adds the holder. update advances
 * the game in fixed 60 ms steps: each step settles falling items, swings the hook and runs a state
 * machine from 0 to 9, and finally returns -1. paint blits the background, draws the depth-sorted
 * items and overlays the HUD. Every item is an int[11] record in world units, which projectX and
 * projectY map to screen pixels.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Mini-game scene: a hook on a line is moved over a field of objects,
 * lowered to pick one up and brought back again.
 */
public final class RaceScene {

    /**
     * These kind codes go in item[3], above the prize slot indexes 0 to 5 that index trackKinds
     * and sprites, so the two can never collide.
     */
    private static final int TYPE_SIGN = 1001;
    private static final int TYPE_HOLDER = 1002;

    /**
     * Accumulates the real dt passed to update.
     */
    public static int elapsedTime;
    /**
     * Holds the simulated time at the last setState call, not a duration; update subtracts it from
     * lastElapsedTime to get the time spent in the current state.
     */
    public static int timeSinceStateChange;
    /**
     * Simulated clock, advanced in 60 ms steps until it catches up with elapsedTime.
     */
    public static int lastElapsedTime;
    /**
     * 0 to 9 while playing, -1 once the round is over; update returns it to the caller.
     */
    public static int state;

    // Random deterministic seed
    public static int randomSeed = (int) System.currentTimeMillis();

    public static int screenWidth;
    public static int screenHeight;

    // Spawned track items list, kept sorted for painting
    public static Vector trackObjects;

    /**
     * WORLD_HEIGHT converts item heights to pixels in scaleToScreen; the width and depth span the
     * floor used by projectX and projectY.
     */
    public static int WORLD_HEIGHT = 15000;
    public static int WORLD_WIDTH = 10000;
    public static int WORLD_DEPTH = 10000;

    // Track tile size in world units
    public static int TRACK_TILE_HEIGHT = 3000;
    public static int TRACK_TILE_WIDTH = 3000;

    /**
     * Slot index (item[3]) of the prize won this round, or -1 when nothing was won.
     */
    public static int currentIndex;
    public static int[] currentObject;
    private static Sprite[] hudSprites;
    private static int[] holder;
    private static int[] hook;
    private static int[] hit;
    private static int[] signItem;
    private static int halfImageHeight;
    /**
     * The item under the holder's footprint, refreshed every step while nothing is carried.
     */
    public static int[] nearestOverlap;
    /**
     * Height at which the target marker is drawn; it eases toward the hovered item's height extent
     * and back toward 0.
     */
    public static int interpY;

    public static Image groundImage;
    public static Image roadImage;
    public static Image pillarLeftImage;
    public static Image pillarRightImage;
    public static Image topDecorImage;
    public static Image cornerLeft;
    public static Image cornerRight;
    public static Image bottomLeftImage;
    public static Image bottomRightImage;
    public static Image signImage;
    public static Image bottomStripe;
    public static Image topStripe;

    public static int itemCount;
    public static int[] trackLanes;
    public static int[] trackKinds;
    public static Sprite[] sprites;
    public static Image cachedFrame;

    /**
     * Maps the won slot's kind to points, for example kind 2 gives 30. No win, or a kind outside 0
     * to 3, gives 0.
     */
    public static int getTypeScore() {
        if (currentIndex != -1) {
            switch (getKind()) {
                case 0:
                    return 10;
                case 1:
                    return 20;
                case 2:
                    return 30;
                case 3:
                    return 40;
                default:
                    break;
            }
        }
        return 0;
    }

    // Lane of current object
    public static int getLane() {
        if (currentIndex != -1) {
            return trackLanes[currentIndex];
        }
        return 0;
    }

    public static int getKind() {
        if (currentIndex != -1) {
            return trackKinds[currentIndex];
        }
        return 0;
    }

    // Sprite of current object
    public static Sprite getSprite() {
        if (currentIndex != -1) {
            // Each slot owns three sprites: index*3 for an item at rest, index*3+1 and index*3+2
            // for swinging one way or the other. The resting one is returned.
            return sprites[currentIndex * 3];
        }
        return null;
    }

    private static void setCurrentObject(int[] object) {
        if (object != null) {
            // The record's item[3] is its slot, so it also indexes trackLanes and trackKinds.
            currentIndex = object[3];
            currentObject = object;
            return;
        }
        currentIndex = -1;
    }

    // when level reset is requested use this to reset the state
    public static void reset() {
        // Read the screen size first, because spawn and initHolder convert sprite widths with
        // screenHeight.
        screenWidth = MainCanvas.getScreenWidth();
        screenHeight = MainCanvas.getScreenHeight();
        elapsedTime = 0;
        timeSinceStateChange = 0;
        lastElapsedTime = 0;
        state = 0;
        currentObject = null;
        currentIndex = -1;
        // A free play is used before a paid one, and the charge is higher for higher difficulty.
        if (DCCarnival.freePlays[1] > 0) {
            DCCarnival.freePlays[1]--;
        } else {
            switch (DCCarnival.difficulty) {
                case 0:
                    DCCarnival.chargePlay(2);
                    break;
                case 1:
                    DCCarnival.chargePlay(3);
                    break;
                case 2:
                    DCCarnival.chargePlay(5);
                    break;
                default:
                    DCCarnival.chargePlay(7);
                    break;
            }
        }
        // The background is drawn once into the back buffer here, so paint only has to blit it.
        cachedFrame = DCCarnival.backBuffer;
        if (cachedFrame != null) {
            drawBackground(cachedFrame.getGraphics());
        }
        // reset track
        trackObjects = new Vector<int[]>();
        // Both coordinates come to 1200 with 3000-unit tiles. The sign is spawned first so the
        // random items below are kept off its footprint.
        spawn(TRACK_TILE_WIDTH * 4 / 10, TRACK_TILE_HEIGHT * 8 / 20, TYPE_SIGN);
        // Each spawn may give up after 30 overlapping tries, so the track can hold fewer than
        // itemCount prizes.
        for (int i = 0; i < itemCount; ++i) {
            spawn(-1, -1, -1);
        }
        // Each updateObjects call makes one bubble pass over the list. With itemCount passes over
        // at most itemCount + 1 entries, the list ends up fully sorted back to front before play.
        for (int j = 0; j < itemCount; ++j) {
            updateObjects();
        }
        // The holder is added after sorting; update keeps moving it into place as it travels.
        initHolder();
        // Drops any key press made during loading, so state 0 waits for a fresh one.
        DCCarnival.inputFlags = 0;
        setState(0);
    }

    // Creates the line holder and the hook hanging from it
    private static void initHolder() {
        // Item layout: 0 x, 1 depth row, 2 height, 3 kind, 4 hook slip, 5 depth size, 6 width, 7
        // height extent, 8 swing speed, 10 vertical speed. The hook is kept out of trackObjects
        // and is drawn through the holder's TYPE_HOLDER entry.
        holder = new int[11];
        // hook is never added to trackObjects; drawHook places it relative to the holder.
        hook = new int[11];
        holder[0] = 0;
        holder[1] = 0;
        // Holder height; the hook starts at 6000, the same height state 5 winds it back to.
        holder[2] = 13000;
        holder[3] = TYPE_HOLDER;
        trackObjects.addElement(holder);
        hook[0] = holder[0];
        hook[1] = holder[1];
        hook[2] = 6000;
        hook[6] = 500;
        hook[5] = 500;
        // Converts the sprite width from pixels to world height units (the inverse of
        // scaleToScreen), then takes four fifths. For example, a 20-pixel sprite on a 300-pixel
        // screen gives 20*15000/300 = 1000, so 800.
        hook[7] = hudSprites[0].getWidth() * WORLD_HEIGHT / screenHeight * 4 / 5;
        holder[6] = 500;
        holder[5] = 500;
        // Reset the claw sprites to frame 0; state 2 later switches them to frame 1 and state 3 to
        // frame 3.
        hudSprites[0].setFrame(0);
        hudSprites[2].setFrame(0);
        hudSprites[1].setFrame(0);
        hudSprites[3].setFrame(0);
        hudSprites[5].setFrame(0);
        hudSprites[4].setFrame(0);
        interpY = 0;
    }

    private static void updatePhysics() {
        // The hook swings after the holder and follows it in depth
        hook[8] += (holder[0] - hook[0]) / 15;
        // hook[8] is a velocity that accelerates by one fifteenth of the gap to the holder, and a
        // further fifteenth pull damps the swing. With the holder at 1200, the hook at 0 and no
        // velocity, the velocity becomes 80, the hook moves to 80 and then to 80 + 1120/15 = 154.
        hook[0] += hook[8];
        hook[0] += (holder[0] - hook[0]) / 15;
        // Depth is copied outright, so the hook never lags the holder front to back.
        hook[1] += holder[1] - hook[1];
        if (hit != null) {
            // carried object moves with the hook
            hit[0] = hook[0];
            hit[1] = hook[1];
            // holder[8] is never written in this class and stays 0, so the carried item tilts with
            // the hook's own swing.
            hit[8] = hook[8] - holder[8];
            int diffZ = hook[2] - hit[2];
            // The item may hang at most half its height below the hook, plus up to another half as
            // slip grows. For example, height 1000 and slip 3500 give 500 + 175 = 675.
            int depthThreshold = hit[7] / 2 + hit[7] / 2 * hook[4] / 10000;
            if (diffZ > depthThreshold) {
                hit[2] = hook[2] - depthThreshold;
            }
            // Past 3000 in x or depth the grip loosens: slip grows by 1/110 of itself each step,
            // and beyond 10000 the item is let go and falls in updateObjects. A slip of 0 never
            // grows.
            if (hit[0] > 3000 || hit[1] > 3000) {
                hook[4] += hook[4] / 110;
                if (hook[4] > 10000) {
                    hit = null;
                    return;
                }
            }
        } else {
            // The holder's 500-unit footprint is the search box for what is under the claw.
            nearestOverlap = findNearestOverlap(holder);
            if (nearestOverlap != null) {
                hudSprites[6].update(180);
                interpY += (nearestOverlap[7] - interpY) / 4;
                return;
            }
            // With nothing under the claw the marker sinks back toward height 0.
            interpY -= interpY / 4;
            hudSprites[6].setFrame(0);
        }
    }

    // Picks up the object under the hook; grip gets weaker the further off-centre it is
    private static void grabObject() {
        // Only what lies under the holder's footprint can be taken; the sign is excluded, and so
        // is anything whose height range the hook misses.
        hit = findNearestOverlap(holder);
        if (hit != null && hit[3] != TYPE_SIGN) {
            // Distance from the hook to the item's vertical middle.
            int delta = hook[2] - (hit[2] + hit[7] / 2);
            if (delta < 0) {
                delta = -delta;
            }
            // The distance as a fraction of half the item height, in ten-thousandths. Above 10000
            // the hook is outside the item, so it is a miss.
            int grip = delta * 10000 / (hit[7] / 2);
            if (grip > 10000) {
                hook[4] = 0;
                hit = null;
                return;
            }
            // Slip starts at 70% of that off-centre fraction. For example, an item at height 0
            // with extent 1000 has its middle at 500; a hook at 300 gives 2000000/500 = 4000, so
            // slip 2800.
            hook[4] = grip * 7 / 10;
            return;
        }
        hit = null;
    }

    // Lets objects fall back to the ground and keeps the list sorted by depth
    private static void updateObjects() {
        for (int i = 0; i < trackObjects.size(); i++) {
            int[] item = (int[]) trackObjects.elementAt(i);
            // The holder, sign, carried item and hook are skipped: they never fall.
            if (item != holder && item != signItem && item != hit && item != hook) {
                // Resting items stop at height 0. The won item keeps falling until -6000, so it
                // drops out of the playing field.
                if (item[2] <= 0 && (item != currentObject || item[2] <= -6000)) {
                    item[10] = 0;
                } else {
                    // Gravity of 100 units per 60 ms step, applied to the item's vertical speed.
                    item[2] += item[10];
                    item[10] -= 100;
                    // A falling item is shown at rest: its swing is zeroed, and its resting frame
                    // steps back one frame per step toward 0.
                    sprites[item[3] * 3 + 1].setFrame(0);
                    if (sprites[item[3] * 3].getFrame() > 0) {
                        sprites[item[3] * 3].setFrame(sprites[item[3] * 3].getFrame() - 1);
                    }
                    item[8] = 0;
                }
            }
            if (i > 0) {
                int[] current = (int[]) trackObjects.elementAt(i);
                int[] previous = (int[]) trackObjects.elementAt(i - 1);
                // Swaps pull the deeper entry forward, so the list runs from back to front for
                // painting. The holder is sorted as if it were 500 units nearer. For example, with
                // the holder at depth 2000, an item at 1700 is drawn before it and one at 1400
                // after it.
                if (previous[1] < current[1] && current != holder && previous != holder
                        || previous == holder && previous[1] - 500 < current[1]
                        || current == holder && previous[1] < current[1] - 500) {
                    trackObjects.setElementAt(current, i - 1);
                    trackObjects.setElementAt(previous, i);
                }
            }
        }
    }

    // Draws the line, the hook and the carried object
    private static void drawHook(Graphics graphics) {
        int holderX = projectX(holder[0], holder[1]);
        int holderY = projectY(holder[1], holder[2]);
        int hookX = projectX(hook[0], hook[1]);
        int hookY = projectY(hook[1], hook[2] + hook[7]);
        // Five 1-pixel lines, darkest outside, give the line its shaded thickness.
        graphics.setColor(0x06192A);
        graphics.drawLine(holderX + 2, holderY, hookX + 2, hookY);
        graphics.drawLine(holderX - 2, holderY, hookX - 2, hookY);
        graphics.setColor(0x4C555C);
        graphics.drawLine(holderX + 1, holderY, hookX + 1, hookY);
        graphics.drawLine(holderX - 1, holderY, hookX - 1, hookY);
        graphics.setColor(0x717B82);
        graphics.drawLine(holderX, holderY, hookX, hookY);
        // When idle and not lowering, the claw leans toward its trailing side once the holder is
        // 300 units past it. The carried item is drawn between the back and front claw sprites so
        // it sits inside the claw.
        if (holder[0] > hook[0] + 300 && hit == null && state != 3) {
            hudSprites[1].paint(graphics, hookX, hookY);
            drawObject(hit, graphics);
            hudSprites[4].paint(graphics, hookX, hookY);
        } else if (holder[0] < hook[0] - 300 && hit == null && state != 3) {
            hudSprites[2].paint(graphics, hookX, hookY);
            drawObject(hit, graphics);
            hudSprites[5].paint(graphics, hookX, hookY);
        } else {
            hudSprites[0].paint(graphics, hookX, hookY);
            drawObject(hit, graphics);
            hudSprites[3].paint(graphics, hookX, hookY);
        }
        // In the move states the marker is drawn at the hook's x and interpY. The only case it is
        // skipped is when something is under the claw and an item is also carried.
        if (state == 1 || state == 2) {
            if (nearestOverlap != null && hit == null) {
                int markerX = projectX(hook[0], hook[1]);
                int markerY = projectY(hook[1], interpY);
                hudSprites[6].paint(graphics, markerX, markerY);
                return;
            }
            if (nearestOverlap == null) {
                int markerX = projectX(hook[0], hook[1]);
                int markerY = projectY(hook[1], interpY);
                hudSprites[6].paint(graphics, markerX, markerY);
            }
        }
    }

    /**
     * Sprites animate on real dt, not on the fixed simulation step.
     */
    private static void updateSprites(int delta) {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].update(delta);
        }
    }

    private static void spawn(int posX, int posY, int kind) {
        // Up to 30 placements are tried; if all of them overlap, no item is added.
        int tries = 0;
        int[] candidate = new int[11];
        do {
            if (kind == -1) {
                // Cycles slots by list size. With the sign already in the list, successive spawns
                // get slots 1, 2, 3, 4, 5, 0, 1 and so on. The slot stays fixed across retries.
                kind = (trackObjects.size() & 0xff) % 6;
            }
            candidate[3] = kind;
            switch (kind) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 7:
                    // The footprint shrinks as the slot's kind rises, from 1700 for kind 0 to 500
                    // for kind 3.
                    switch (trackKinds[kind]) {
                        case 0:
                            candidate[6] = 1700;
                            candidate[5] = 1700;
                            break;
                        case 1:
                            candidate[6] = 1300;
                            candidate[5] = 1300;
                            break;
                        case 2:
                            candidate[6] = 900;
                            candidate[5] = 900;
                            break;
                        case 3:
                            candidate[6] = 500;
                            candidate[5] = 500;
                            break;
                        default:
                            break;
                    }
                    // Height extent is the resting sprite's width converted to world units.
                    candidate[7] = sprites[kind * 3].getWidth() * WORLD_HEIGHT / screenHeight;
                    break;
                case TYPE_SIGN:
                    candidate[6] = TRACK_TILE_WIDTH;
                    candidate[5] = TRACK_TILE_HEIGHT;
                    candidate[7] = 1000;
                    // Remembered so updateObjects leaves the sign in place.
                    signItem = candidate;
                    break;
                default:
                    break;
            }

            // One draw per try, whether the position is random or not.
            randomSeed = (randomSeed + 1) * -1644122275;

            if (posX == -1) {
                randomSeed = (randomSeed + 1) * -1644122275;
                randomSeed = (randomSeed + 1) * -1644122275;
                // Thirteen seed bits give r from 0 to 8191, scaling the span above 1000 + w/3. The
                // result snaps down to a multiple of the width w, and a jitter of up to w/3 is
                // added. For example, w = 1700 and r = 4096 give 1566 + 3917 = 5483, which snaps
                // to 5100.
                int randomX = 1000 + candidate[6] / 3
                        + ((8400 - candidate[6] / 3) * (randomSeed >>> 10 & 0x1fff) >> 13);
                int snappedX = randomX - randomX % candidate[6];
                randomSeed = (randomSeed + 1) * -1644122275;
                posX = snappedX + (candidate[6] / 3 * (randomSeed >>> 10 & 0x1fff) >> 13);
            }

            candidate[0] = posX;

            if (posY == -1) {
                randomSeed = (randomSeed + 1) * -1644122275;
                // Same scheme in depth, snapped to a multiple of the depth size and then shifted
                // back 100. For example, size 1300 and r = 0 give 1800, which becomes 1300 and
                // then 1200.
                int randomY = 500 + candidate[5] + ((8500 - candidate[5]) * (randomSeed >>> 15 & 0x1fff) >> 13);
                posY = randomY - randomY % candidate[5];
                posY -= 100;
            }

            candidate[1] = posY;

            // Accepted only if it overlaps nothing already in the list.
            if (findNearestOverlap(candidate) == null) {
                candidate[4] = 0;
                trackObjects.addElement(candidate);
                return;
            }

            // Retries are always fully random, even when the caller gave a fixed position.
            posX = -1;
            posY = -1;
        } while (++tries < 30);
    }

    // Finds the first object overlapping searchItem
    private static int[] findNearestOverlap(int[] searchItem) {
        // Linear scan, so the result is the first match in list order (back to front once sorted),
        // not the closest.
        for (int i = 0; i < trackObjects.size(); i++) {
            int[] item = (int[]) trackObjects.elementAt(i);
            if (aabbOverlap(searchItem, item)) {
                return item;
            }
        }
        return null;
    }

    private static boolean aabbOverlap(int[] firstItem, int[] secondItem) {
        // An item never overlaps itself, which lets callers test an entry already in the list.
        if (secondItem != firstItem) {
            int secondHalfWidth = secondItem[6] >> 1;
            int secondHalfDepth = secondItem[5] >> 1;
            int firstHalfWidth = firstItem[6] >> 1;
            int firstHalfDepth = firstItem[5] >> 1;
            // Only x and depth are compared; heights are ignored. The strict inequalities mean
            // touching edges do not count. For example, 1700-wide items at x 0 and 1700 give 850 <
            // 850, which is false.
            if (secondItem[0] - secondHalfWidth < firstItem[0] + firstHalfWidth
                    && secondItem[0] + secondHalfWidth > firstItem[0] - firstHalfWidth
                    && secondItem[1] - secondHalfDepth < firstItem[1] + firstHalfDepth
                    && secondItem[1] + secondHalfDepth > firstItem[1] - firstHalfDepth) {
                return true;
            }
        }
        return false;
    }

    private static void drawObject(int[] item, Graphics graphics) {
        if (item == null) {
            return;
        }
        int screenX = projectX(item[0], item[1]);
        int screenY = projectY(item[1], item[2]);
        // swing speed picks the tilt frame
        int frame = item[8] / 50;
        if (frame < 0) {
            frame = -frame;
        }
        if (frame > 2) {
            frame = 2;
        }
        switch (item[3]) {
            case TYPE_SIGN: {
                int width = bottomLeftImage.getWidth();
                int signY = projectY(item[1] - item[5] / 2, item[2]);
                // The sign stands on the front edge of its footprint.
                graphics.drawImage(signImage, width, signY, Graphics.BOTTOM | Graphics.LEFT);
                return;
            }
            case TYPE_HOLDER:
                drawHook(graphics);
                return;
            default: {
                Sprite sprite;
                if (item[8] < 0) {
                    // Only kind 0 uses tilt frames and a separate sprite per direction; other
                    // kinds show the +1 sprite for either direction without changing its frame.
                    if (trackKinds[item[3]] == 0) {
                        sprite = sprites[item[3] * 3 + 1];
                        sprite.setFrame(frame);
                    } else {
                        sprite = sprites[item[3] * 3 + 1];
                    }
                } else if (item[8] > 0) {
                    if (trackKinds[item[3]] == 0) {
                        sprite = sprites[item[3] * 3 + 2];
                        sprite.setFrame(frame);
                    } else {
                        sprite = sprites[item[3] * 3 + 1];
                    }
                } else {
                    sprite = sprites[item[3] * 3];
                }
                sprite.paint(graphics, screenX, screenY);
                return;
            }
        }
    }

    private static void drawObjects(Graphics graphics) {
        for (int i = 0; i < trackObjects.size(); i++) {
            int[] item = (int[]) trackObjects.elementAt(i);
            // The carried item is skipped here because drawHook draws it through the holder's
            // entry.
            if (item != hit) {
                drawObject(item, graphics);
            }
        }
    }

    private static void drawHud(Graphics graphics) {
        // Both strips are built once and cached until releaseResources clears them.
        if (topStripe == null) {
            int width = topDecorImage.getWidth();
            int stripeWidth = screenWidth;
            topStripe = Image.createImage(stripeWidth, topDecorImage.getHeight());
            Graphics stripeGraphics = topStripe.getGraphics();
            for (int x = 0; x < stripeWidth; x += width) {
                stripeGraphics.drawImage(topDecorImage, x, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.drawImage(topStripe, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (bottomStripe == null) {
            int width = roadImage.getWidth();
            int stripeWidth = screenWidth;
            int height = roadImage.getHeight();
            bottomStripe = Image.createImage(stripeWidth, height);
            Graphics stripeGraphics = bottomStripe.getGraphics();
            for (int x = 0; x < stripeWidth; x += width) {
                // Road tiles start after the bottom-left image's width; the badge sprite is baked
                // into the cached strip, so it is painted only when the strip is built.
                stripeGraphics.drawImage(roadImage, x + bottomLeftImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
            }
            hudSprites[9].paint(stripeGraphics, bottomLeftImage.getWidth() + stripeWidth / 2, height / 2);
        }
        graphics.drawImage(bottomStripe, 0, screenHeight - bottomStripe.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(bottomLeftImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(bottomRightImage, screenWidth - bottomRightImage.getWidth(), screenHeight,
                Graphics.BOTTOM | Graphics.LEFT);
        hudSprites[7].paint(graphics, 0, topDecorImage.getHeight());
        hudSprites[8].paint(graphics, screenWidth, topDecorImage.getHeight());
        hudSprites[10].paint(graphics, screenWidth >> 1, 0);
    }

    private static void drawBackground(Graphics graphics) {
        // Images load on the first call and are reused until releaseResources clears them.
        if (groundImage == null) {
            groundImage = Sprite.loadImageFrame(65608, 0, 1);
            roadImage = Sprite.loadImageFrame(65620, 0, 1);
            pillarLeftImage = Sprite.loadImageFrame(327721, 0, 1);
            pillarRightImage = Sprite.loadImageFrame(327721, 1, 1);
            topDecorImage = Sprite.loadImageFrame(65612, 0, 1);
            cornerLeft = Sprite.loadImageFrame(65627, 0, 1);
            cornerRight = Sprite.loadImageFrame(65627, 1, 1);
            bottomLeftImage = Sprite.loadImageFrame(65614, 0, 1);
            bottomRightImage = Sprite.loadImageFrame(65614, 1, 1);
            signImage = Sprite.loadImageFrame(65610, 0, 1);
            // projectY depends on this value, so the background must be drawn before any
            // projection.
            halfImageHeight = cornerLeft.getHeight() / 2;
        }
        int sideWidth = bottomLeftImage.getWidth() + cornerLeft.getWidth();
        int baseHeight = roadImage.getHeight() + cornerLeft.getHeight();
        int percent = screenHeight / 100;
        // Bands cover 0–28%, 28–36% and 36–76% of screenHeight/100 steps. The solid fill runs to
        // 110% to cover the rounding loss: with a 320-pixel screen, percent is 3 and the fill
        // reaches 330.
        ColorBands.fillGradient(graphics, 0, percent * 0, screenWidth, percent * 28, 0x3D77AB, 0x92E0DA, 4);
        ColorBands.fillGradient(graphics, 0, percent * 28, screenWidth, percent * 8, 0x92E0DA, 0xD5DD86, 4);
        ColorBands.fillGradient(graphics, 0, percent * 36, screenWidth, percent * 40, 0xD5DD86, 0x3DB53A, 4);
        graphics.setColor(0x3DB53A);
        graphics.fillRect(0, percent * 76, screenWidth, percent * 34);
        int offset = -1;
        int pillarHeight = pillarLeftImage.getHeight();
        // Pillars are stacked from the floor line upward until one would end above the top
        // decoration. offset grows by 1 per row, so each higher pair sits a pixel further out.
        for (int y = screenHeight - baseHeight; y + pillarHeight > topDecorImage.getHeight(); y -= pillarHeight) {
            graphics.drawImage(pillarLeftImage, sideWidth - (pillarLeftImage.getWidth() >> 1) - offset, y,
                    Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(pillarRightImage, screenWidth - sideWidth + (pillarLeftImage.getWidth() >> 1) + offset,
                    y, Graphics.TOP | Graphics.RIGHT);
            offset++;
        }
        int width = groundImage.getWidth();
        int groundHeight = groundImage.getHeight();
        for (int x = sideWidth; x < screenWidth - sideWidth; x += width) {
            // The last ground tile is pulled back to end flush with the right side, overlapping
            // its neighbour.
            if (x + width > screenWidth - sideWidth) {
                x = screenWidth - sideWidth - width;
            }
            graphics.drawImage(groundImage, x, screenHeight - baseHeight, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(0xC53100);
        // The red band fills between the ground tiles and the road strip.
        graphics.fillRect(sideWidth, screenHeight - baseHeight + groundHeight, screenWidth - (sideWidth << 1),
                baseHeight - groundHeight - roadImage.getHeight());
        graphics.drawImage(cornerLeft, sideWidth - cornerLeft.getWidth(),
                screenHeight - roadImage.getHeight() - cornerLeft.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(cornerRight, screenWidth - sideWidth,
                screenHeight - roadImage.getHeight() - cornerRight.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    private static void setState(int newState) {
        state = newState;
        // Marks the start of the state on the simulated clock, which update uses for the 1 and 2
        // second waits.
        timeSinceStateChange = lastElapsedTime;
    }

    // Loads resources step by step; percent is the loading progress
    public static void loadLevel(int percent) {
        // percent 0 starts a new load: it frees everything and picks the six prize slots.
        if (percent == 0) {
            releaseResources();
            itemCount = 12;
            trackLanes = new int[6];
            trackKinds = new int[6];
            sprites = new Sprite[18];
            randomSeed = (randomSeed + 1) * -1644122275;
            int usedMask = 0;
            for (int i = 0; i < 6; i++) {
                int tries = 0;
                int kind;
                int lane;
                // pick a kind/lane pair not used yet
                do {
                    randomSeed = (randomSeed + 1) * -1644122275;
                    // The kind ranges from 0 to difficulty and the lane from 0 to 6. usedMask
                    // keeps one bit per kind/lane pair (kind*7 + lane), and after 15 tries a
                    // repeat is accepted.
                    kind = (randomSeed >>> 11) % (DCCarnival.difficulty + 1);
                    randomSeed = (randomSeed + 1) * -1644122275;
                    lane = (randomSeed >>> 14) % 7;
                    tries++;
                } while ((usedMask & 1 << kind * 7 + lane) != 0 && tries < 15);
                usedMask |= 1 << kind * 7 + lane;
                trackLanes[i] = lane;
                trackKinds[i] = kind;
            }
        }

        final int[][] prizeIds = { { 393301, 327777, 327753, 393248, 327779, 327767, 393307, 327780, 327774, 393299, 327790,
                327754, 393309, 327788, 327761, 393305, 327776, 327778, 393303, 327787, 327789 }, { 262182, 393276, 393276,
                262185, 393279, 393279, 262161, 393292, 393292, 262163, 393293, 393293, 262157, 393288, 393288, 262149, 393286,
                393286, 196646, 393280, 393280 }, { 131166, 393290, 393290, 131170, 393274, 393274, 131164, 393285, 393285,
                131174, 393278, 393278, 131172, 393284, 393284, 131168, 393297, 393297, 131162, 393296, 393296 }, { 131150,
                393287, 393287, 131152, 393289, 393289, 131158, 393275, 393275, 131160, 393277, 393277, 131156, 393294, 393294,
                131148, 393295, 393295, 131154, 393298, 393298 } };

        // Loads the first percent*18/100 sprites, for example 9 at 50 percent. Filled entries are
        // skipped, so calls with rising percent resume the load. Sprite j belongs to slot j/3 and
        // takes variant j%3 from the slot's lane triple in its kind row.
        for (int j = 0; j < percent * sprites.length / 100; ++j) {
            if (sprites[j] == null) {
                sprites[j] = new Sprite(Sprite.imageFor(prizeIds[trackKinds[j / 3]][trackLanes[j / 3] * 3 + j % 3]),
                        true);
            }
        }
        final int[] hudIds = { 65616, 65601, 65626, 65604, 65629, 65632, 65622, 131132, 131134, 131138, -1, 196656 };

        if (hudSprites == null) {
            hudSprites = new Sprite[hudIds.length];
        }
        for (int k = 0; k < percent * hudIds.length / 100; ++k) {
            if (hudSprites[k] == null) {
                // The second Sprite argument is true only for index 6, the one bit set in 0x40.
                hudSprites[k] = new Sprite(Sprite.imageFor(hudIds[k]), (0x40 & 1 << k) != 0);
            }
        }
    }

    // Release memory of static resources
    public static void releaseResources() {
        if (hudSprites != null) {
            // Releases each sprite and drops the arrays so the next percent-0 load recreates them.
            for (int i = 0; i < hudSprites.length; ++i)
                if (hudSprites[i] != null) {
                    hudSprites[i].release();
                }
            hudSprites = null;
        }
        if (sprites != null) {
            for (int i = 0; i < sprites.length; ++i)
                if (sprites[i] != null) {
                    sprites[i].release();
                }
            sprites = null;
        }
        groundImage = null;
        roadImage = null;
        pillarLeftImage = null;
        pillarRightImage = null;
        topDecorImage = null;
        cornerLeft = null;
        cornerRight = null;
        bottomLeftImage = null;
        bottomRightImage = null;
        signImage = null;
        // The cached strips are rebuilt at the current screen width on the next drawHud.
        // cachedFrame is left alone because it refers to DCCarnival's back buffer.
        bottomStripe = null;
        topStripe = null;
        hit = null;
    }

    // Advances the scene in fixed 60 ms steps
    public static int update(int dt) {
        elapsedTime += dt;
        updateSprites(dt);
        // The simulated clock may trail by at most 600 ms, so one call runs at most 10 steps after
        // a stall, and it may run at most 60 ms ahead.
        if (lastElapsedTime < elapsedTime - 600) {
            lastElapsedTime = elapsedTime - 600;
        }
        if (lastElapsedTime > elapsedTime + 60) {
            lastElapsedTime = elapsedTime + 60;
        }
        while (lastElapsedTime < elapsedTime) {
            lastElapsedTime += 60;
            final int stateTime = lastElapsedTime - timeSinceStateChange;
            // Items settle and the hook swings before the state acts, in every state.
            updateObjects();
            updatePhysics();
            switch (state) {
                case 0: {
                    DCCarnival.postEvent(7, null);
                    DCCarnival.postEvent(8, null);
                    // Key bit 0x10 advances the state; clearing the flags makes each press count
                    // only once.
                    if ((DCCarnival.inputFlags & 0x10) != 0) {
                        DCCarnival.inputFlags = 0;
                        setState(1);
                        MainCanvas.playSfx(65543, -1);
                    }
                    continue;
                }
                case 1:
                    // The holder moves 120 right per step, stopping at 9480 from a start at 0.
                    if (holder[0] < 9400) {
                        holder[0] += 120;
                    }
                    if ((DCCarnival.inputFlags & 0x10) != 0) {
                        DCCarnival.inputFlags = 0;
                        setState(2);
                        MainCanvas.playSfx(65544, -1);
                    }
                    continue;
                case 2:
                    // Depth moves 100 per step, up to 9000.
                    if (holder[1] < 9000) {
                        holder[1] += 100;
                    }
                    if ((DCCarnival.inputFlags & 0x10) != 0) {
                        DCCarnival.inputFlags = 0;
                        hudSprites[0].setFrame(1);
                        hudSprites[2].setFrame(1);
                        hudSprites[1].setFrame(1);
                        hudSprites[3].setFrame(1);
                        hudSprites[5].setFrame(1);
                        hudSprites[4].setFrame(1);
                        setState(3);
                        MainCanvas.playSfx(65543, -1);
                    }
                    continue;
                case 3: {
                    DCCarnival.postEvent(9, null);
                    // lower the hook until it reaches the ground or the key is pressed
                    if (hook[2] >= 0 && (DCCarnival.inputFlags & 0x10) == 0) {
                        hook[2] -= 150;
                        continue;
                    }
                    DCCarnival.inputFlags = 0;
                    hudSprites[0].setFrame(3);
                    hudSprites[3].setFrame(3);
                    grabObject();
                    setState(4);
                    continue;
                }
                case 4:
                    // Waits 1 s in simulated time with the claw closed before winding up.
                    if (stateTime > 1000) {
                        DCCarnival.inputFlags = 0;
                        setState(5);
                        MainCanvas.playSfx(65544, -1);
                    }
                    continue;
                case 5:
                    // The hook rises until above its resting height of 6000.
                    if (hook[2] > 6000) {
                        DCCarnival.inputFlags = 0;
                        setState(6);
                        MainCanvas.playSfx(65543, -1);
                        continue;
                    }
                    hook[2] += 150;
                    continue;
                case 6:
                    // The holder returns in depth, then in x, to the drop area.
                    if (holder[1] < 0) {
                        setState(7);
                        MainCanvas.playSfx(65544, -1);
                        continue;
                    }
                    holder[1] -= 150;
                    continue;
                case 7:
                    if (holder[0] < 0) {
                        setState(8);
                        MainCanvas.stopSfx();
                        continue;
                    }
                    holder[0] -= 120;
                    continue;
                case 8:
                    // After a 1 s pause the carried item, or null on a miss, becomes the won
                    // object and is released to fall.
                    if (stateTime > 1000) {
                        hudSprites[0].setFrame(0);
                        hudSprites[2].setFrame(0);
                        hudSprites[1].setFrame(0);
                        hudSprites[3].setFrame(0);
                        hudSprites[5].setFrame(0);
                        hudSprites[4].setFrame(0);
                        setCurrentObject(hit);
                        hit = null;
                        setState(9);
                    }
                    continue;
                case 9:
                    // After 2 more seconds the state becomes -1, which the default case ignores
                    // and the caller sees as the end of the round.
                    if (stateTime > 2000) {
                        DCCarnival.inputFlags = 0;
                        setState(-1);
                    }
                    continue;
                default:
                    continue;
            }
        }
        return state;
    }

    public static void paint(Graphics g) {
        // Rereads the screen size each frame. Without a cached frame the full background is
        // redrawn every time.
        screenWidth = MainCanvas.getScreenWidth();
        screenHeight = MainCanvas.getScreenHeight();
        if (cachedFrame != null) {
            g.drawImage(cachedFrame, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            drawBackground(g);
        }
        drawObjects(g);
        drawHud(g);
    }

    private static int scaleToScreen(int value) {
        return value * screenHeight / WORLD_HEIGHT;
    }

    // Perspective: rows further back are narrower
    private static int projectX(int worldX, int worldY) {
        int offsetX = worldX - WORLD_WIDTH / 2;
        int rowWidth = (WORLD_DEPTH / 2 - worldY) * roadImage.getWidth() / WORLD_DEPTH
                + (screenWidth - roadImage.getWidth() * 3);
        return screenWidth / 2 + offsetX * rowWidth / WORLD_WIDTH;
    }

    private static int projectY(int worldY, int height) {
        // Screen y rises with depth (up to half the corner image height at full depth) and with
        // height. For example, screen 320, road 20, half height 30, depth 5000 and height 3000
        // give 320 - 20 - 15 - 64 = 221.
        return screenHeight - roadImage.getHeight() - halfImageHeight * worldY / WORLD_DEPTH - scaleToScreen(height);
    }
}
