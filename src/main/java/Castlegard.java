/*
 * Application entry point. startApp and destroyApp each wrap this MIDlet in a VSERV_BCI_CLASS_000
 * and call showAtStart or showAtEnd on it. initGame publishes the static instance and builds the
 * GameScreen, which showStartScreen later makes current.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Castlegard extends MIDlet {

    private GameScreen canvas;
    public static Castlegard instance;

    public void showStartScreen() {
        showDisplayable(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        VSERV_BCI_CLASS_000 serv = new VSERV_BCI_CLASS_000(this);
        serv.showAtEnd();        
    }

    public static void showDisplayable(Displayable displayable) {
        // This looks up the Display through the static instance, so initGame must have run first
        // or the lookup has no MIDlet to use.
        Display.getDisplay(instance).setCurrent(displayable);
    }

    public void initGame() {
        canvas = null;
        // The instance is set before the GameScreen is built, so the canvas's constructor can
        // already rely on showDisplayable.
        instance = this;
        canvas = new GameScreen();
    }

    protected void startApp() {
        VSERV_BCI_CLASS_000 serv = new VSERV_BCI_CLASS_000(this);
        serv.showAtStart();
    }


}
