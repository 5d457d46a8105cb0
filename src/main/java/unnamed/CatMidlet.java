/*
 * Starts the game as a MIDlet: the first startApp builds and starts the canvas, and later calls
 * show that same canvas again.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class CatMidlet extends MIDlet {
    public Display display = Display.getDisplay(this);
    private GameCanvas canvas;

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        canvas = null;
        System.gc();
        // The canvas reference is dropped and destruction is reported whether or not unconditional
        // is set.
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void startApp() throws MIDletStateChangeException {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            canvas.start();
        }
        display.setCurrent(canvas);
    }
}
