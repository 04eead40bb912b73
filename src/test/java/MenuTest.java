/*
 * Checks the pause and main menus, the help pages, the tones and both ways of ending the MIDlet,
 * each test from a freshly started MIDlet on its title screen. Keys go through Game.press. Menus
 * are read as label text with Game.menu. Fields of the screen, the monsters and HelpScreen's
 * statics are read by reflection.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Pause menu, help, sound and exit. */
public class MenuTest {

    @Before
    public void start() throws Exception {
        Game.start();
    }

    @Test
    public void pauseMenuHoldsTheGameAndContinuesOrQuitsSavingTheBestScore() throws Exception {
        Game.newGame();
        Game.press(Game.STAR);
        assertEquals("Pause Continue Help Quit", Game.menu());
        Object monster = Game.monster(0);
        int at = Game.where(monster);
        // While paused, a monster must keep the same position over 300 ms.
        Thread.sleep(300);
        assertEquals("held", at, Game.where(monster));
        Game.press(Game.FIRE);
        assertEquals("", Game.menu());
        // SOFT opens the same pause menu as STAR.
        Game.press(Game.SOFT);
        assertEquals("Pause Continue Help Quit", Game.menu());
        Game.set("score", 120);
        // UP takes the selection to Quit, as the main menu wraps in StartTest; FIRE then leads to
        // the title, screenState 0.
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(0, Game.num("screenState"));
        // loadRecord is called on the screen by reflection; the CGhiscore record holds the score
        // as text bytes.
        assertEquals("120", new String((byte[]) Game.call(Game.screen, "loadRecord", "CGhiscore")));
    }

    @Test
    public void helpPagesBackAndForthFromEitherMenu() throws Exception {
        // FIRE opens the main menu, DOWN moves to Help and FIRE opens it; 100 ms lets the help
        // pages load.
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Thread.sleep(100);
        // pages and pageIndex are static, so they are read through the class that Game.type loads
        // with the MIDlet's class loader.
        Class help = Game.type("HelpScreen");
        assertEquals(3, ((Vector) Game.get(help, "pages")).size());
        Game.press(Game.LEFT);
        assertEquals("stays on the first page", 0, Game.num(help, "pageIndex"));
        Game.press(Game.RIGHT);
        assertEquals(1, Game.num(help, "pageIndex"));
        int[] shot = Game.shot();
        int icons = 0;
        // Counts the icon-coloured pixels in column 10 down to row 220; seven icons 16 px tall
        // give 112.
        for (int y = 0; y < 220; y++) {
            icons += Game.pixel(shot, 10, y) == 0xffc800 ? 1 : 0;
        }
        assertEquals("seven icons of 16 px", 7 * 16, icons);
        Game.press(Game.UP);
        assertEquals(0, Game.num(help, "pageIndex"));
        Game.press(Game.FIRE, 3);
        assertEquals(false, Game.get("showingHelp"));
        assertEquals("back to the title", "", Game.menu());
        Game.newGame();
        Game.press(Game.STAR);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(true, Game.get("showingHelp"));
        // Help opened from the pause menu returns to that menu after three DOWN presses.
        Game.press(Game.DOWN, 3);
        assertEquals("Pause Continue Help Quit", Game.menu());
    }

    @Test
    public void tonesPlayOnMenuMovesPickUpsAndDeathUnlessHashTurnsThemOff() throws Exception {
        Game.newGame();
        // The three tones are replaced with CountingSound objects made through the MIDlet's class
        // loader, so they extend the same Sound class the game holds.
        Object[] sounds = (Object[]) Game.get("sounds");
        for (int i = 0; i < 3; i++) {
            sounds[i] = Game.type("CountingSound").newInstance();
        }
        Game.press(Game.STAR);
        Game.press(Game.DOWN);
        // Sound is off for the following UP, then HASH turns it back on for FIRE, so sounds[0]
        // counts only DOWN and FIRE.
        Game.press(Game.HASH);
        assertEquals(false, Game.get("soundEnabled"));
        Game.press(Game.UP);
        Game.press(Game.HASH);
        Game.press(Game.FIRE);
        assertEquals("DOWN and FIRE, not the muted UP", 2, Game.num(sounds[0], "plays"));
        Game.walk("RR");
        assertEquals("coin", 1, Game.num(sounds[1], "plays"));
        // With 1 health the walk ends in the hero's death, which sounds[2] counts.
        Game.set(Game.player(), "health", 1);
        Game.walk("DRRRRRRU");
        assertEquals("death", 1, Game.num(sounds[2], "plays"));
    }

    @Test
    public void exitFromTheMenuOrTheHostEndsTheMidlet() throws Exception {
        // The current MIDlet is kept to see it replaced once exit has run.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Game.press(Game.FIRE);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Thread.sleep(300);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        // gameThread is read from the ended MIDlet's screen, still held in Game.screen.
        assertNull(Game.get("gameThread"));
        // A second MIDlet checks that the host's destroyApp ends it too.
        Game.start();
        midlet = MIDletBridge.getCurrentMIDlet();
        MIDletBridge.getMIDletAccess().destroyApp(true);
        Thread.sleep(300);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
