/*
 * Checks the title screen, the main menu and the points screen that leads to level 1. Each test
 * starts from a freshly started MIDlet. Keys go through Game.press, and the checks read screen
 * state and painted pixels by reflection.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Start, main menu, new game and the points screen. */
public class StartTest {

    @Before
    public void start() throws Exception {
        Game.start();
    }

    @Test
    public void startShowsTheTitleScreen() throws Exception {
        assertEquals(0, Game.num("screenState"));
        // Three colours are read from one fresh paint of the title.
        int[] shot = Game.shot();
        assertEquals("pattern", 0x282848, Game.pixel(shot, 1, 1));
        assertEquals("choose", 0x5a3c1e, Game.pixel(shot, 88, 100));
        assertEquals("cover", 0x961414, Game.pixel(shot, 88, 170));
    }

    @Test
    public void mainMenuShowsTheTextFileLabelsAndWraps() throws Exception {
        Object menu = Game.get("menuScreen");
        // Item 0 is the menu's title, so the choices run 1 to 3: UP from 1 wraps to 3 and DOWN
        // from 3 back to 1.
        Game.press(Game.FIRE);
        assertEquals("Menu Play Help Exit", Game.menu());
        assertEquals(1, Game.num(menu, "selected"));
        Game.press(Game.UP);
        assertEquals(3, Game.num(menu, "selected"));
        Game.press(Game.DOWN);
        assertEquals(1, Game.num(menu, "selected"));
        Game.press(Game.DOWN);
        assertEquals(2, Game.num(menu, "selected"));
    }

    @Test
    public void playLeadsThroughThePointsScreenToLevelOne() throws Exception {
        Game.press(Game.FIRE);
        // The second FIRE picks Play, opening the points screen, screenState 2, with 4, 3 and 1
        // points making 8.
        Game.press(Game.FIRE);
        assertEquals(2, Game.num("screenState"));
        assertArrayEquals(new int[]{4, 3, 1}, (int[]) Game.get("inventoryCounts"));
        assertEquals(8, Game.num("inventoryTotal"));
        Game.idle();
        // LEFT on the first row lowers 4 to 3, so the total of 7 is refused.
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        assertEquals("refused below 8/8", 2, Game.num("screenState"));
        // Raising the third row from 1 to 2 restores 8, giving the 3 coins, 3 keys and 2 potions
        // checked below.
        Game.press(Game.DOWN, 2);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(1, Game.num("screenState"));
        Object player = Game.player();
        assertEquals(3, Game.num(player, "coins"));
        assertEquals(3, Game.num(player, "keys"));
        assertEquals(2, Game.num(player, "potions"));
        assertEquals(32, Game.num(player, "posX"));
        assertEquals(32, Game.num(player, "posY"));
        assertEquals(0, Game.num("score"));
        assertEquals(0, Game.num("levelIndex"));
    }

    @Test
    public void pointsStayWithinZeroToFiveAndEightInAll() throws Exception {
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.idle();
        Game.press(Game.RIGHT);
        assertEquals("no ninth point", 8, Game.num("inventoryTotal"));
        Game.press(Game.DOWN);
        // Four LEFT presses on a row holding 3 stop at 0.
        Game.press(Game.LEFT, 4);
        assertArrayEquals(new int[]{4, 0, 1}, (int[]) Game.get("inventoryCounts"));
        assertEquals(5, Game.num("inventoryTotal"));
        Game.press(Game.UP);
        // Two RIGHT presses on 4 stop at 5.
        Game.press(Game.RIGHT, 2);
        assertArrayEquals(new int[]{5, 0, 1}, (int[]) Game.get("inventoryCounts"));
        assertEquals(6, Game.num("inventoryTotal"));
        Game.press(Game.UP);
        assertEquals("wraps to M", 2, Game.num("cursorChoice"));
    }
}
