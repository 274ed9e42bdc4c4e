/*
 * Runs the app's lifecycle around a single Main canvas. The constructor builds the canvas,
 * startApp puts it on screen and runs its init only on the first start, pauseApp sets its
 * systemPaused flag, and destroyApp tears it down.
 */
import com.ixvovio.game.GameMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Mobile3DevMIDlet
        extends GameMIDlet {

    public Main canvas;
    public Display display;
    /**
     * Set in the constructor so the static quit can reach the running MIDlet.
     */
    static MIDlet instance = null;
    
    public boolean paused = false;
    public boolean initialized = false;

    public Mobile3DevMIDlet() {
        instance = this;
        canvas = new Main(this);
    }

    public void startApp() {
        System.out.println("In startApp");
        display = Display.getDisplay(this);

        canvas.systemPaused = false;
        paused = false;
        display.setCurrent(canvas);

        // startApp also runs on each resume, so this flag keeps init to the first start.
        if( initialized == false ) {
            System.out.println("Initing in startApp");
            canvas.init();
            initialized = true;
            Main.status = "Started";
        }
            
        canvas.systemPaused = false;
    }

    public void pauseApp() {
        System.out.println("In pauseApp "+initialized);
        canvas.systemPaused = true;
        paused = true;
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        System.out.println("In destroyApp "+initialized);
        canvas.destroy();
        canvas = null;
        display = null;
        notifyDestroyed();
    }
    
    public static void quit()
    {
        // notifyDestroyed does not call destroyApp, so this path skips canvas.destroy.
        instance.notifyDestroyed();
    }
}
