import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad SDK, which is not rebuilt: it shows no ad and hands straight on to the
 * MIDlet, starting the game at the start and ending the MIDlet at the end.
 */
public class VSERV_BCI_CLASS_000 {

    private static boolean ending;
    private final MIDlet midlet;

    public VSERV_BCI_CLASS_000(MIDlet midlet) {
        this.midlet = midlet;
    }

    public void showAtStart() {
        Castlegard game = (Castlegard) midlet;
        game.initGame();
        game.showStartScreen();
    }

    public void showAtEnd() {
        // notifyDestroyed may lead the host back into destroyApp, which calls this again.
        if (ending) {
            return;
        }
        ending = true;
        midlet.notifyDestroyed();
    }
}
