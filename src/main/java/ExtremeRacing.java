/*
 * Runs the game as a MIDlet. The first successful startApp builds the message table and the
 * canvas, shows the canvas and starts its loop on a new thread. Later calls only show that canvas
 * again, and pauseApp hands the pause to the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ExtremeRacing extends MIDlet {
    public Display display;
    public GameCanvas game;
    private boolean started = false;

    public final void startApp() throws MIDletStateChangeException {
        if(this.display == null) {
            this.display = Display.getDisplay(this);
        }

        try {
            // started is set only after setCurrent returns, so if initGame throws, the next
            // startApp builds the game again.
            if(!this.started) {
                this.initGame();
            }

            this.display.setCurrent(this.game);
            this.started = true;
        } catch (Exception e) {
        }

    }

    public final void pauseApp() {
        this.game.hideNotify();
    }

    public final void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }

    private void initGame() {
        new Messages();
        this.game = new GameCanvas(this);
        this.display.setCurrent(this.game);
        this.game.frameDelay = 12;
        this.game.begin();
        // A new thread is made only when begin has left none, so this call never starts a second
        // loop.
        if(this.game.thread == null) {
            this.game.thread = new Thread(this.game);
            this.game.thread.start();
        }

    }
}
