/*
 * Drives a two-page prompt held in static state. processPage is called repeatedly: it builds the
 * pages on first use, opens a page on the call where it becomes current and feeds it input on
 * later calls. Page 0 shows a message with two actions, page 1 a fixed text with one. The result
 * is 0 while a page is shown, 1 once the URL was opened and 2 when dismissed; on a nonzero result
 * all state is cleared so the next call rebuilds the pages. paint and handlePointer forward to the
 * current page when there is one.
 */
import javax.microedition.lcdui.Graphics;

public final class PageLoader implements Runnable {
    private static int index = 0;
    private static ColorBands current;
    private static ColorBands[] pages;
    private static String url;
    private static String message;

    public static int processPage( int input ) {
        int flag = 0;
        if ( pages == null ) {
            buildPages();
        }
        // A page becomes current on one call and only receives input from the next, so setting
        // index to 1 makes the next call open page 1.
        if ( current != null && current == pages[index] ) {
            int[] result;
            if ( ( result = current.processInput( input ) ) != null ) {
                // On page 0 a result whose second entry is 5 dismisses; any other result tries the
                // URL and, if that fails, moves to page 1, where any result dismisses.
                if ( index == 0 ) {
                    if ( result[1] == 5 ) {
                        flag = 2;
                    }
                    else if ( BaseMidlet.openUrl( url ) ) {
                        flag = 1;
                    }
                    else {
                        index = 1;
                    }
                }
                else {
                    flag = 2;
                }
            }
        }
        else {
            current = pages[index];
            current.open();
        }
        if ( flag != 0 ) {
            index = 0;
            MainCanvas.clearSoftKeys();
            current = null;
            pages = null;
            message = null;
        }
        return flag;
    }

    public static void paint( Graphics g ) {
        if ( current != null ) {
            current.render( g, 0, 0 );
        }
    }

    public static void handlePointer( int x, int y ) {
        if ( current != null ) {
            current.handlePointer( x, y );
        }
    }

    public final void run() {
        if ( !BaseMidlet.openUrl( url ) ) {
            index = 1;
        }
    }

    private static void buildPages() {
        url = MainCanvas.getString( 5 ) + "&aid=APP_ID&clk=0&car="
                + MainCanvas.getString( 2 ) + "&lng="
                + MainCanvas.readString( 230 );
        if ( message == null ) {
            message = MainCanvas.readString( 185 );
        }
        pages = new ColorBands[2];

        pages[0] = BaseMidlet.getInstance().newPage();
        pages[0].setLayout( 1, 1, 0 );
        pages[0].setTitle( MainCanvas.readString( 187 ), null, 0 );
        pages[0].addText( 0, 1, message, 0 );
        pages[0].addAction( 1, 0 );
        pages[0].addAction( 5, 1 );
        pages[0].setSize( MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight() );

        pages[1] = BaseMidlet.getInstance().newPage();
        pages[1].setLayout( 1, 1, 0 );
        pages[1].setTitle( MainCanvas.readString( 187 ), null, 0 );
        pages[1].addText( 0, 1, MainCanvas.readString( 186 ), 0 );
        pages[1].addAction( 1, 0 );
        pages[1].setSize( MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight() );
    }
}
