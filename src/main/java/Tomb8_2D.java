import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the one full-screen GameCanvas, whose own thread runs the game.
 */
public class Tomb8_2D extends MIDlet {
    /**
     * Built on the first startApp and kept, so a resume after pauseApp shows the same game.
     */
    private GameCanvas canvas;

    public Tomb8_2D() {
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
        } else {
            // pauseApp cleared the thread; showNotify starts it again too, but not every device
            // calls showNotify on resume. The null check in startThread keeps it to one thread.
            canvas.startThread();
        }
        // Set only when not already current: the emulator answers a repeated setCurrent with
        // showNotify followed by hideNotify, which would leave the game paused.
        Display display = Display.getDisplay(this);
        if (display.getCurrent() != canvas) {
            display.setCurrent(canvas);
        }
    }

    protected void pauseApp() {
        GameCanvas.stopThread();
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stopThread();
    }

    /**
     * Ends the MIDlet; called from the game thread when the player chooses to quit.
     */
    void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
