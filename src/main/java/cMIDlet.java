/*
 * Creates and shows the Game canvas and routes lifecycle calls to it. The first start calls start,
 * and later starts call showNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
    static cMIDlet instance;
    static Game canvas;

    public cMIDlet() {
        cMIDlet.instance = this;
        cMIDlet.canvas = new Game();
        Display.getDisplay(this).setCurrent(cMIDlet.canvas);
    }

    public void startApp() {
        if (!Game.started) {
            cMIDlet.canvas.start();
        }
        else {
            cMIDlet.canvas.showNotify();
        }
    }

    public void pauseApp() {
        if (Game.started) {
            cMIDlet.canvas.hideNotify();
        }
    }

    public void destroyApp(final boolean unconditional) {
        Game.release();
        this.notifyDestroyed();
    }

    /**
     * Any failure of the platform request is ignored, and the MIDlet is destroyed either way.
     */
    public final void openWebsiteAndExit() {
        try {
            cMIDlet.instance.platformRequest("http://wap.games.example/?from=game");
        }
        catch (Exception ex) {}
        this.destroyApp(true);
        cMIDlet.instance = null;
    }
}
