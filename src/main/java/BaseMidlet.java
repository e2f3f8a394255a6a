/*
 * Runs a MIDlet's game loop on one thread and leaves the game itself to subclasses through the
 * abstract paint, update, input, lifecycle and string methods. startApp starts the loop thread
 * when none is recorded and otherwise only flags a resume; pauseApp and destroyApp set volatile
 * flags that the loop reads. Each pass of run loads once, handles a pending resume, then updates
 * and repaints with an eight-frame averaged delta unless paused or destroyed, and sleeps 20 ms.
 * onLifecycle receives 2 after the first load, 0 on pause, 1 on resume and 3 on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class BaseMidlet extends MIDlet implements Runnable {
    private static BaseMidlet instance;
    public volatile boolean destroyed;
    private boolean initialized;
    private volatile boolean paused;
    private long lastTime;
    private volatile boolean forced;
    /**
     * Ring buffer of the last eight raw frame deltas in ms; frameIndex is the next slot to
     * overwrite and accumulated is the sum of the entries, each capped at 500.
     */
    private int[] frameTimes;
    private int frameIndex;
    private int accumulated;
    private volatile boolean resumed;
    private static Thread gameThread;
    private static boolean skipTiming;

    public BaseMidlet() {
        // instance is set before MainCanvas.init runs, so getInstance already returns this object
        // during that call.
        instance = this;
        MainCanvas.init( this );
        MainCanvas.setDisplayed( true );
    }

    public static BaseMidlet getInstance() {
        return instance;
    }

    @Override
    public final void run() {
        while ( true ) {
            try {
                if ( !initialized ) {
                    frameTimes = new int[8];
                    initTiming();
                    MainCanvas.loadAll();
                    onLifecycle( 2 );
                    initialized = true;
                }
                else if ( resumed ) {
                    onLifecycle( 1 );
                    paused = false;
                    resumed = false;
                    MainCanvas.repaintNow();
                }
                if ( !paused && !destroyed ) {
                    // averageFrameTime must run before lastFrameTime, which then returns the raw
                    // delta just stored; skipTiming, set by requestExit, holds back the trial
                    // timer for one frame only.
                    int dt = averageFrameTime();
                    if ( !skipTiming ) {
                        MainCanvas.getTrialScreen().advanceTimer(
                                lastFrameTime() );
                    }
                    skipTiming = false;
                    update( dt );
                    MainCanvas.repaintNow();
                }
                // A host that paints at once would otherwise run frames far shorter than the
                // millisecond that the averaged frame time counts in.
                Thread.sleep( 20 );
            }
            catch ( Exception caught ) {
            }
            if ( destroyed ) {
                // An unconditional destroyApp stops sound and calls onLifecycle(3) itself and then
                // joins this thread, so here the loop only returns and lets that join end.
                if ( !forced ) {
                    MainCanvas.stopSfx();
                    MainCanvas.stopMusic();
                    onLifecycle( 3 );
                    notifyDestroyed();
                }
                return;
            }
        }
    }

    @Override
    public final void destroyApp( boolean unconditional ) throws MIDletStateChangeException {
        MainCanvas.stopSfx();
        MainCanvas.stopMusic();
        // forced is written before the volatile destroyed, so the loop, once it sees destroyed,
        // also reads the matching forced value.
        forced = unconditional;
        destroyed = true;
        if ( unconditional ) {
            onLifecycle( 3 );
            try {
                if ( gameThread != null ) {
                    gameThread.join();
                    gameThread = null;
                }
            }
            catch ( Exception caught ) {
            }
        }
    }

    @Override
    public final void pauseApp() {
        // A resume that the game thread hasn't handled yet is dropped, so the loop stays paused.
        resumed = false;
        if ( !paused ) {
            MainCanvas.pauseMusic();
            MainCanvas.stopSfx();
            onLifecycle( 0 );
            paused = true;
        }
    }

    @Override
    public final void startApp() throws MIDletStateChangeException {
        // A resume while the game thread still loads is handled once loading is done.
        if ( gameThread != null ) {
            // Resetting lastTime keeps the time spent paused out of the next frame delta, both the
            // averaged one and the raw one given to the trial timer.
            lastTime = System.currentTimeMillis();
            resumed = true;
        }
        else {
            gameThread = new Thread( this );
            gameThread.start();
        }
    }

    public abstract void paint( Graphics g );

    public abstract void update( int deltaTime );

    public abstract void onKey( int key, int event );

    public abstract void onLifecycle( int code );

    public abstract void onTouch( int x, int y );

    public abstract String[][] getStrings();

    public abstract String getString( int code );

    public ColorBands newPage() {
        return new ColorBands();
    }

    public final void initTiming() {
        // Seeds all eight slots with 40 ms and accumulated with their sum, 320, so the first
        // averages come out at 40.
        lastTime = System.currentTimeMillis();
        frameIndex = 0;
        for ( int i = 0; i < 8; i++ ) {
            frameTimes[i] = 40;
        }
        accumulated = 320;
    }

    // average of the last eight frame times, each capped at 500 ms
    public final int averageFrameTime() {
        long now = System.currentTimeMillis();
        int delta = (int) ( now - lastTime );
        lastTime = now;
        // Example: with all slots at 40 and a 600 ms delta, 40 is taken off and the capped 500
        // added, giving 780 and an average of 780 >> 3 = 97, while the raw 600 is stored.
        accumulated -= Math.min( frameTimes[frameIndex], 500 );
        accumulated += Math.min( delta, 500 );
        frameTimes[frameIndex] = delta;
        frameIndex = ( frameIndex + 1 ) & 7;
        return accumulated >> 3;
    }

    public final int lastFrameTime() {
        int idx = frameIndex - 1;
        if ( idx < 0 ) {
            idx = 7;
        }
        return frameTimes[idx];
    }

    public static void showDisplayable( Displayable d ) {
        Display.getDisplay( instance ).setCurrent( d );
    }

    public static boolean openUrl( String url ) {
        // Returns true only when platformRequest and destroyApp(false) both return without an
        // exception; the latter sets destroyed, so the loop then calls onLifecycle(3) and
        // notifyDestroyed.
        boolean ok = true;
        try {
            instance.platformRequest( url );
            instance.destroyApp( false );
        }
        catch ( Exception caught ) {
            ok = false;
        }
        return ok;
    }

    // Lets the event thread run before a blocking read or write.
    public static void prepareIo() {
        Thread.yield();
    }

    public static void requestExit() {
        skipTiming = true;
    }
}
