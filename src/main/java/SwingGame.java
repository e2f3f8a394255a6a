/*
 * Runs a timed swing mini-game in static state: resetGame sets thresholds, drain and play cost
 * from the difficulty, update advances a state machine by each frame's delta, and render draws
 * what the current state shows. The states go 0 (wait until not blocked), 1, 2 (2.5 s countdown),
 * 3 (swinging: input flag 0x10 scores power while fixed 50 ms steps move the amplitude and drain
 * power), 4 (wait for sprite 3 to finish), 5 (stack and bonus), then 6 (3 s, maximal bonus only)
 * and -1; an overswing enters 7 for 2 s, then 4. loadSprites must have filled sprites before
 * resetGame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SwingGame {
    /**
     * Swing power from 0 to 100000; computeBonus, drawStack and stackTick turn it into a
     * percentage as power * 100 / 100000.
     */
    public static int power;
    public static int time;
    public static int stateStart;
    /**
     * Clock of the fixed 50 ms swing steps; it trails time and setState moves it to time.
     */
    public static int simTime;
    public static int state;
    public static int lastSwing;
    public static int lastGain;
    public static int swingCount;
    /**
     * Power drained per decay step; it grows by decayStep after each use and is only reset by
     * resetGame.
     */
    public static int decay;
    public static int decayStep;
    public static boolean overswung;
    public static int screenWidth;
    public static int screenHeight;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int bonus;
    public static int bonusMin;
    public static int bonusMax;
    public static int maxBonus;
    /**
     * Signed swing position; swingBack makes the fixed steps subtract instead of add, and beyond
     * 520 either way the swing is overswung.
     */
    public static int amplitude;
    public static boolean swingBack;
    public static Sprite[] sprites;
    public static Image backdrop;
    public static int difficulty;
    public static int scrollY;
    public static int ticks;

    /**
     * Percent at or below bonusMin scores 0 and at or above bonusMax scores maxBonus; every
     * difficulty in resetGame sets bonusMax above bonusMin, so a maximal bonus means percent >=
     * bonusMax.
     */
    public static int computeBonus() {
        int percent = power * 100 / 100000;
        if ( percent > bonusMin && percent < bonusMax ) {
            // Between the two thresholds the bonus is linear. With bonusMin 65, bonusMax 88,
            // maxBonus 9 and 80 percent, bonus is 9*15/23 = 5.
            bonus = maxBonus * ( percent - bonusMin ) / ( bonusMax - bonusMin );
        }
        else if ( percent > bonusMin && percent >= bonusMax ) {
            bonus = maxBonus;
        }
        else {
            bonus = 0;
        }
        return bonus;
    }

    private static void applySwing( int distance ) {
        // Step size grows with time spent swinging: below 5000 ms it is a third of distance plus
        // the rest scaled by segLen / 5000; for distance 50 that is 16 at segLen 0, 16 + 33 * 2500
        // / 5000 = 32 at 2500, and 50 from 5000 on.
        int segLen = simTime - stateStart;
        int base = distance;
        if ( segLen < 5000 ) {
            base = base / 3 + base * 2 / 3 * segLen / 5000;
        }

        if ( swingBack ) {
            amplitude -= base;
        }
        else {
            amplitude += base;
        }

        // Overswing halves power and enters state 7; setState moves simTime to time, which also
        // ends the stepping loop in update since state is no longer 3.
        if ( amplitude > 520 || amplitude < -520 ) {
            power /= 2;
            overswung = true;
            setState( 7 );
        }
    }

    private static int getSwing() {
        return amplitude;
    }

    private static void onSwingCross() {
        int ampAbs = getSwing();
        if ( ampAbs < 0 ) {
            ampAbs = -ampAbs;
        }
        // A press while the swing is within 87 of zero ends swinging at once; otherwise the gain
        // is 40 at 87 and 40 + 14960 * 433 / 511 = 12716 at 520.
        if ( ampAbs < 87 ) {
            startFalling();
        }
        else {
            int gain = 40 + 14960 * ( ampAbs - 87 ) / 511;
            // The press counts only when the amplitude has reached the side it is moving toward,
            // negative while swingBack and positive otherwise; it then reverses the direction, so
            // each side scores once per swing.
            if ( getSwing() < 0 && swingBack || getSwing() > 0 && !swingBack ) {
                swingBack = !swingBack;
                int last = lastGain;
                lastGain = gain;
                // Each gain after the first is averaged with the raw gain of the previous press,
                // e.g. 12716 after a gain of 40 adds (12716 + 40) / 2 = 6378.
                if ( last != 0 ) {
                    gain = ( gain + last ) / 2;
                }
                power += gain;
                if ( power > 100000 ) {
                    power = 100000;
                }
                lastSwing = getSwing();
                showWarning();
                swingCount++;
            }
        }
    }

    private static void startFalling() {
        setState( 4 );
    }

    private static void setState( int ns ) {
        state = ns;
        // Both clocks restart at the current time, so a new state begins with zero elapsed time
        // and no pending swing steps.
        stateStart = time;
        simTime = time;
        switch ( state ) {
            case 1: {
                DCCarnival.postEvent( 48, null );
                break;
            }
        }
    }

    private static void drawStack( Graphics g, int anchorX, int baseY, int height ) {
        int percent = power * 100 / 100000;
        // At or above bonusMax the stack is drawn full, the same rule stackTick uses.
        if ( percent >= bonusMax ) {
            percent = 100;
        }
        // perStack is the number of stack pieces, 0 to 10, drawn from sprites 14 to 23; count is
        // height / 50, so with height in ms one piece appears every 50 ms, e.g. height 120 and
        // perStack 7 give 2.
        int perStack = percent * 10 / 100;
        if ( perStack > 0 ) {
            int count = perStack * height / ( perStack * 50 );
            if ( count > perStack ) {
                count = perStack;
            }
            for ( int i = 0; i < count; i++ ) {
                sprites[14 + i].paint( g, anchorX, baseY );
            }
        }
    }

    private static boolean stackTick( int dt, int segLen ) {
        int percent = power * 100 / 100000;
        if ( percent >= bonusMax ) {
            percent = 100;
        }
        int perStack = percent * 10 / 100;
        // minH is the time in ms for the whole stack to appear, 50 per piece, and active is how
        // many pieces have appeared by segLen, capped at perStack.
        int minH = perStack * 50;
        int active = 0;
        if ( perStack > 0 ) {
            active = perStack * segLen / minH;
            if ( active > perStack ) {
                active = perStack;
            }
            // Once all pieces are out, a partial stack animates only its top piece and a full
            // stack of 10 animates every piece; pieces still appearing are held on frame 0.
            if ( segLen > minH && perStack != 10 && perStack > 0 ) {
                sprites[14 + perStack - 1].update( dt );
            }
            for ( int i = 0; i < active; i++ ) {
                if ( segLen > minH ) {
                    if ( active == 10 ) {
                        sprites[14 + i].update( dt );
                    }
                }
                else {
                    sprites[14 + i].setFrame( 0 );
                }
            }
            int spriteH = sprites[0].getHeight();
            // scrollY climbs by 1 + dt * spriteH / 700 per frame toward a target set by perStack
            // and the two heights, then is clamped to that target and to 0.
            if ( scrollY < ( spriteH * ( 7 * perStack / 10 ) ) / 8 - screenHeight / 2 ) {
                scrollY += 1 + dt * spriteH / 700;
            }
            if ( scrollY > ( spriteH * ( 7 * perStack / 10 ) ) / 8 - screenHeight / 2 ) {
                scrollY = ( spriteH * ( 7 * perStack / 10 ) ) / 8 - screenHeight / 2;
            }
            if ( scrollY < 0 ) {
                scrollY = 0;
            }
        }
        // Returns true once segLen reaches minH + 2000, or as soon as a full stack of 10 is out;
        // with perStack 6 that is segLen 2300, with perStack 0 it is 2000.
        if ( segLen < minH + 2000 && ( segLen <= minH || active != 10 ) ) {
            return false;
        }
        return true;
    }

    public static void loadSprites( int count ) {
        int[] keys = { 393355, -1, -1, 65634, -1, -1, -1, -1, 458771, 262180, 262159, 262293, 393345, 393337,
                327796, 393328, 393315, 393339, 393343, 393333, 393341, 393335, 393313, 393317, -1, -1 };
        int autoMask = 0xFFC1F0;
        if ( sprites == null ) {
            sprites = new Sprite[keys.length];
        }
        // count is a loading percentage
        for ( int i = 0; i < ( count * keys.length ) / 100; i++ ) {
            if ( sprites[i] == null ) {
                sprites[i] = new Sprite( Sprite.imageFor( keys[i] ), ( autoMask & ( 1 << i ) ) != 0 );
            }
        }
    }

    public static void releaseSprites() {
        if ( sprites != null ) {
            // release is called on every slot, so all of them must have been loaded.
            for ( int i = 0; i < sprites.length; i++ ) {
                sprites[i].release();
            }
            sprites = null;
        }
    }

    public static void resetGame() {
        difficulty = DCCarnival.difficulty;
        power = 5000;
        time = 0;
        stateStart = 0;
        simTime = 0;
        state = 0;
        lastSwing = 0;
        scrollY = 0;
        for ( int i = 0; i < sprites.length; i++ ) {
            sprites[i].setFrame( 0 );
        }
        sprites[8].setFrame( 0 );
        amplitude = 0;
        swingCount = 0;
        lastGain = 0;
        overswung = false;
        int charge;
        // Difficulty 0 to 2 have their own values and any other value takes the last set; both
        // thresholds and the play cost rise with each level, and the starting decay goes from 12
        // to 14.
        switch ( difficulty ) {
            case 0: {
                bonusMin = 65;
                bonusMax = 88;
                maxBonus = 9;
                decay = 12;
                decayStep = 4;
                charge = 2;
                break;
            }

            case 1: {
                decay = 13;
                decayStep = 5;
                bonusMin = 70;
                bonusMax = 90;
                maxBonus = 9;
                charge = 3;
                break;
            }

            case 2: {
                decay = 14;
                decayStep = 5;
                bonusMin = 75;
                bonusMax = 92;
                maxBonus = 9;
                charge = 5;
                break;
            }

            default: {
                decay = 14;
                decayStep = 5;
                bonusMin = 80;
                bonusMax = 94;
                maxBonus = 9;
                charge = 7;
                break;
            }

        }
        // A free play is used when one is left; otherwise the difficulty's charge is passed to
        // chargePlay.
        if ( DCCarnival.freePlays[0] > 0 ) {
            DCCarnival.freePlays[0]--;
        }
        else {
            DCCarnival.chargePlay( charge );
        }
        backdrop = DCCarnival.backBuffer;
        // With a back buffer the gradient and sprite 0 are drawn into it once here, and render
        // then copies it in states 0 to 3 and 7 instead of redrawing.
        if ( backdrop != null ) {
            screenWidth = MainCanvas.getScreenWidth();
            screenHeight = MainCanvas.getScreenHeight();
            clipWidth = screenWidth;
            clipHeight = screenHeight;
            drawBackdrop( backdrop.getGraphics() );
            sprites[0].paint( backdrop.getGraphics(), screenWidth / 2, screenHeight );
        }
        setState( 0 );
    }

    private static void decayMeter() {
        // The drain grows linearly: on difficulty 0 the steps take 12, 16, 20 and so on, 300 in
        // total after ten steps.
        power -= decay;
        decay += decayStep;
        if ( power < 0 ) {
            power = 0;
        }
    }

    public static int update( int dt ) {
        time += dt;
        // segLen is taken before any state change this frame, so each case measures from the state
        // it started the frame in.
        int segLen = time - stateStart;
        switch ( state ) {
            default: {
                break;
            }

            case 1: {
                setState( 2 );
                break;
            }

            case 2: {
                if ( time - stateStart > 2500 ) {
                    DCCarnival.inputFlags = 0;
                    setState( 3 );
                }
                break;
            }

            case 3: {
                Sprite meter;
                if ( power < 25000 ) {
                    meter = sprites[4];
                }
                else if ( power < 50000 ) {
                    meter = sprites[5];
                }
                else if ( power < 75000 ) {
                    meter = sprites[6];
                }
                else {
                    meter = sprites[7];
                }
                meter.update( dt );
                if ( ( DCCarnival.inputFlags & 0x10 ) != 0 ) {
                    DCCarnival.inputFlags = 0;
                    onSwingCross();
                }
                // simTime is kept within 500 ms behind and 50 ms ahead of time, so one frame runs
                // at most ten 50 ms steps and any longer lag is dropped; e.g. simTime 1000 and
                // time 1800 become 1300 and ten steps.
                if ( simTime < time - 500 ) {
                    simTime = time - 500;
                }
                if ( simTime > time + 50 ) {
                    simTime = time + 50;
                }
                // advance the swing in fixed 50 ms steps
                while ( simTime < time && state == 3 ) {
                    applySwing( 50 );
                    ticks++;
                    // Power drains on every second step, that is once per 100 ms of swing time.
                    if ( ( ticks & 1 ) == 0 ) {
                        decayMeter();
                    }
                    simTime += 50;
                }
                break;
            }

            case 4: {
                if ( sprites[3].isFinished() ) {
                    setState( 5 );
                    computeBonus();
                    MainCanvas.playSfx( 65546, 1 );
                }
                else {
                    sprites[3].update( dt );
                }
                break;
            }

            case 5: {
                if ( stackTick( dt, segLen ) ) {
                    // State 6 follows only a maximal bonus; every other result goes to -1 once
                    // stackTick returns true.
                    if ( bonus == maxBonus ) {
                        setState( 6 );
                        MainCanvas.playSfx( 65542, 1 );
                    }
                    else if ( segLen > 1500 ) {
                        setState( -1 );
                    }
                }
                break;
            }

            case 6: {
                if ( segLen > 3000 ) {
                    setState( -1 );
                }
                else {
                    sprites[8].update( dt );
                }
                break;
            }

            case -1: {
                if ( bonus == maxBonus ) {
                    sprites[8].update( dt );
                }
                break;
            }

            case 0: {
                if ( !DCCarnival.blocked ) {
                    setState( 1 );
                }
                break;
            }

            case 7: {
                if ( segLen > 2000 ) {
                    setState( 4 );
                }
                break;
            }
        }
        return state;
    }

    private static void drawBackdrop( Graphics g ) {
        int color1 = 0x3A3B77;
        int edge1 = 42 * screenHeight / 100;
        int color2 = 0x5AACC0;
        int edge2 = 82 * screenHeight / 100;
        int color3 = 0xC6E5DF;
        int edge3 = 84 * screenHeight / 100;
        int color4 = 0x8EBC5D;
        int edge4 = 92 * screenHeight / 100;
        int color5 = 0xC9AE6E;
        int edge5 = screenHeight;
        int color6 = 0xC9AE6E;
        ColorBands.fillGradient( g, 0, 0, clipWidth, edge1, color1, color2, 2 );
        ColorBands.fillGradient( g, 0, edge1, clipWidth, edge2 - edge1, color2, color3, 2 );
        ColorBands.fillGradient( g, 0, edge2, clipWidth, edge3 - edge2, color3, color4, 2 );
        ColorBands.fillGradient( g, 0, edge3, clipWidth, edge4 - edge3, color4, color5, 2 );
        ColorBands.fillGradient( g, 0, edge4, clipWidth, edge5 - edge4, color5, color6, 2 );
    }

    public static void render( Graphics g ) {
        // Screen size and the full-screen clip used by fillTriangle are refreshed every frame.
        screenWidth = MainCanvas.getScreenWidth();
        screenHeight = MainCanvas.getScreenHeight();
        clipWidth = screenWidth;
        clipHeight = screenHeight;
        switch ( state ) {
            case 0:
            case 1: {
                if ( backdrop != null ) {
                    g.drawImage( backdrop, 0, 0, Graphics.TOP | Graphics.LEFT );
                }
                else {
                    drawBackdrop( g );
                    sprites[0].paint( g, screenWidth / 2, screenHeight + scrollY );
                }
                break;
            }

            case 2: {
                if ( backdrop != null ) {
                    g.drawImage( backdrop, 0, 0, Graphics.TOP | Graphics.LEFT );
                }
                else {
                    drawBackdrop( g );
                    sprites[0].paint( g, screenWidth / 2, screenHeight + scrollY );
                }
                drawHud( g );
                sprites[4].paint( g, screenWidth / 2, screenHeight );
                // Maps the 2500 ms countdown onto frames 0 to 11 of sprite 11, e.g. 1250 ms gives
                // frame 6.
                int frame = ( ( time - stateStart ) * 12 ) / 2500;
                if ( frame < 12 ) {
                    sprites[11].setFrame( frame );
                    sprites[11].paint( g, screenWidth / 2, screenHeight );
                }
                break;
            }

            case 3:
            case 7: {
                if ( backdrop != null ) {
                    g.drawImage( backdrop, 0, 0, Graphics.TOP | Graphics.LEFT );
                }
                else {
                    drawBackdrop( g );
                    sprites[0].paint( g, screenWidth / 2, screenHeight + scrollY );
                }
                Sprite meter;
                if ( power < 25000 ) {
                    meter = sprites[4];
                }
                else if ( power < 50000 ) {
                    meter = sprites[5];
                }
                else if ( power < 75000 ) {
                    meter = sprites[6];
                }
                else {
                    meter = sprites[7];
                }
                meter.paint( g, screenWidth / 2, screenHeight );
                drawHud( g );
                break;
            }

            case 4: {
                drawBackdrop( g );
                sprites[0].paint( g, screenWidth / 2, screenHeight + scrollY );
                sprites[3].paint( g, screenWidth / 2, screenHeight + scrollY );
                if ( overswung && screenHeight > 200 ) {
                    drawHud( g );
                }
                break;
            }

            case 5: {
                drawBackdrop( g );
                sprites[0].paint( g, screenWidth / 2, screenHeight + scrollY );
                drawStack( g, screenWidth / 2, screenHeight + scrollY, time - stateStart );
                break;
            }

            case 6: {
                drawBackdrop( g );
                sprites[0].paint( g, screenWidth / 2, screenHeight + scrollY );
                sprites[8].paint( g, screenWidth / 2, screenHeight + scrollY );
                // A height of 1000000 makes drawStack show every piece at once.
                drawStack( g, screenWidth / 2, screenHeight + scrollY, 1000000 );
                break;
            }

            case -1: {
                drawBackdrop( g );
                sprites[0].paint( g, screenWidth / 2, screenHeight + scrollY );
                if ( bonus == maxBonus ) {
                    sprites[8].paint( g, screenWidth / 2, screenHeight + scrollY );
                }
                drawStack( g, screenWidth / 2, screenHeight + scrollY, 1000000 );
                break;
            }
        }
    }

    private static void drawIndicator( int originX, int originY, int value, boolean fixed, Graphics g ) {
        int v10 = value * sprites[10].getWidth();
        // tx is value scaled by the sprite width over 1024; the increment rounds negative results
        // toward zero, e.g. -6400 >> 10 = -7 becomes -6.
        int tx = v10 >> 10;
        if ( tx < 0 ) {
            tx++;
        }
        if ( value < 0 ) {
            value = -value;
        }
        // The tip is lowered as the swing grows: narrow rises with value squared and is taken from
        // 1.5 times the sprite height, so with height 64 the reach drops from 96 at value 0 to 91
        // at value 200.
        int fade = ( value * value ) >> 12;
        int narrow = ( fade * sprites[10].getHeight() * 9 ) >> 10;
        int wide = ( sprites[10].getHeight() * 6 ) / 4 - narrow;
        int dirX = tx * 8 / 9;
        int dirY = wide * 8 / 9;
        int tipX = dirX * 4 / 5;
        int tipY = dirY * 4 / 5;
        // The base sits four fifths of the way to the tip; its half-width vector swaps the x and y
        // offsets of the remaining fifth, divided by 8, so it stands across the pointer's
        // direction.
        int halfY = ( dirX - tipX ) >> 3;
        int halfX = ( dirY - tipY ) >> 3;
        int ax = originX + dirX;
        int ay = originY - dirY + sprites[10].getHeight() / 2;
        int bx = originX + tipX;
        int by = originY - tipY + sprites[10].getHeight() / 2;
        fillTriangle( ax, ay, bx + halfX, by + halfY, bx - halfX, by - halfY, g );
    }

    private static void showWarning() {
        if ( lastSwing != 0 && state != 7 ) {
            final int thr = 408;
            int m = lastSwing;
            if ( m < 0 ) {
                m = -m;
            }
            // A recorded swing beyond 408 either way restarts sprite 24 at frame 0.
            if ( m > thr ) {
                sprites[24].setFrame( 0 );
            }
        }
    }

    private static void drawHud( Graphics g ) {
        int midX = screenWidth / 2;
        int midY = screenHeight / 10 + sprites[9].getHeight() + 1;
        sprites[9].paint( g, midX, midY );
        // The previous swing is drawn in dark grey first, then the current one on top in a color
        // that marks its zone.
        if ( lastSwing != 0 && state != 7 ) {
            g.setColor( 0x333333 );
            drawIndicator( midX, midY, lastSwing, true, g );
        }
        int swing = getSwing();
        if ( swing < 0 ) {
            swing = -swing;
        }
        // Red below 87, where a press would end swinging, blue beyond 520, green between; during
        // state 7 the color flashes white every other 64 ms of game time.
        if ( swing < 87 ) {
            g.setColor( 0xFF0000 );
        }
        else if ( swing > 520 ) {
            g.setColor( 0x0000FF );
        }
        else {
            g.setColor( 0x00FF00 );
        }
        if ( state == 7 ) {
            if ( ( ( time >> 6 ) & 1 ) == 0 ) {
                g.setColor( 0xFFFFFF );
            }
        }
        drawIndicator( midX, midY, getSwing(), false, g );
        sprites[10].paint( g, midX, midY );
        sprites[12].paint( g, midX, midY );
        int gw = sprites[12].getWidth();
        int gh = sprites[12].getHeight();
        // Sprite 13 is clipped to power's share of the gauge width, e.g. 40 px of 80 at power
        // 50000, and the clip is reset to the full screen afterwards.
        int fillW = power * gw / 100000;
        g.setClip( midX - gw / 2, midY - gh, fillW, gh );
        sprites[13].paint( g, midX, midY );
        g.setClip( 0, 0, screenWidth, screenHeight );
    }

    // Fills a triangle row by row; edge positions are kept in 20-bit fixed point.
    private static void fillTriangle( int ax, int ay, int bx, int by, int cx, int cy, Graphics g ) {
        int left, right, topY, mid, botY;
        int incl, incr, inc2l, inc2r, row2l, row2r, tmp;
        // Three compare-and-swaps sort the vertices so that ay <= by <= cy.
        if ( cy < by ) {
            tmp = by;
            by = cy;
            cy = tmp;
            tmp = bx;
            bx = cx;
            cx = tmp;
        }
        if ( by < ay ) {
            tmp = by;
            by = ay;
            ay = tmp;
            tmp = bx;
            bx = ax;
            ax = tmp;
        }
        if ( cy < by ) {
            tmp = by;
            by = cy;
            cy = tmp;
            tmp = bx;
            bx = cx;
            cx = tmp;
        }
        // Skips triangles wholly above or below the clip rows and those with no height, which also
        // keeps the divisions by cy - ay from hitting zero.
        if ( ay >= clipHeight + clipY || cy < clipY || cy == ay ) {
            return;
        }
        if ( by > ay ) {
            left = right = ax << 20;
            // Per-row x steps in fixed point: an edge moving 1 px over 2 rows steps (1 << 20) / 2
            // = 524288, half a pixel.
            int stepB = ( ( bx - ax ) << 20 ) / ( by - ay );
            int stepC = ( ( cx - ax ) << 20 ) / ( cy - ay );
            if ( ( cy - by ) > 0 ) {
                inc2l = ( ( cx - bx ) << 20 ) / ( cy - by );
                row2l = bx << 20;
                // The lower half runs along b to c and on along a to c, which starts at that
                // edge's x on row by.
                row2r = left + ( by - ay ) * stepC;
                inc2r = stepC;
            }
            else {
                inc2l = 0;
                inc2r = 0;
                row2l = 0;
                row2r = 0;
            }
            incl = stepB;
            incr = stepC;
            // Both top edges start at ax, so the smaller slope is the left edge; the lower-half
            // pairs swap with them so the long edge keeps its side.
            if ( incl > incr ) {
                tmp = incl;
                incl = incr;
                incr = tmp;
                tmp = inc2l;
                inc2l = inc2r;
                inc2r = tmp;
                tmp = row2l;
                row2l = row2r;
                row2r = tmp;
            }
        }
        else {
            // With a flat top the top loop runs no rows; ax is made the right end so the bottom
            // half runs from the two top points toward c.
            if ( bx > ax ) {
                tmp = ax;
                ax = bx;
                bx = tmp;
            }
            left = bx << 20;
            right = ax << 20;
            row2l = left;
            row2r = right;
            incl = 0;
            incr = 0;
            inc2r = ( ( cx - ax ) << 20 ) / ( cy - ay );
            if ( cy > by ) {
                inc2l = ( ( cx - bx ) << 20 ) / ( cy - by );
            }
            else {
                inc2l = 0;
            }
        }
        topY = ay;
        mid = by;
        botY = cy;
        // draw the top half tris
        for ( int y = topY; y < mid; ++y ) {
            int xl = ( left >> 20 );
            int xr = ( right >> 20 );
            if ( ( xl < clipWidth + clipX ) && ( xr >= clipX ) ) {
                if ( xl < clipX ) {
                    xl = clipX;
                }
                if ( xr > clipWidth + clipX ) {
                    xr = clipWidth + clipX;
                }
                // Each span reaches one pixel left of xl and covers xr as well.
                g.fillRect( xl - 1, y, xr - xl + 2, 1 );
            }
            left += incl;
            right += incr;
        }
        // draw the bottom half tris
        for ( int y = mid; y < botY; ++y ) {
            int xl = ( row2l >> 20 );
            int xr = ( row2r >> 20 );
            if ( ( xl < clipWidth + clipX ) && ( xr >= clipX ) ) {
                if ( xl < clipX ) {
                    xl = clipX;
                }
                if ( xr > clipWidth + clipX ) {
                    xr = clipWidth + clipX;
                }
                g.fillRect( xl - 1, y, xr - xl + 2, 1 );
            }
            row2l += inc2l;
            row2r += inc2r;
        }
    }
}
