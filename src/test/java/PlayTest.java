/*
 * Checks walking, pick-ups, doors, wooden walls, teleports, death and the HUD on a new game's
 * level 1. Each test starts a fresh MIDlet and reaches level 1 through Game.newGame. The hero is
 * then moved with Game.walk or single presses. The checks read hero and screen fields, map cells
 * and painted pixels by reflection.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Walking, pick-ups, keys and doors, wooden walls, teleports, death and the HUD on level 1, from
 * the hero's start at column 2, row 2.
 */
public class PlayTest {

    @Before
    public void start() throws Exception {
        Game.start();
        Game.newGame();
    }

    @Test
    public void walkStepsRepeatsStopsAtWallsAndScrolls() throws Exception {
        // From 32 px, one tile up reaches 16; two more UP presses meet the wall and leave posY at
        // 16.
        Game.walk("U");
        Game.press(Game.UP, 2);
        assertEquals("wall above", 16, Game.hero("posY"));
        Game.press(Game.RIGHT);
        // One press moves 2 px, from 32 to 34.
        assertEquals("2 px a step", 34, Game.hero("posX"));
        Game.press(Game.UP);
        assertEquals("turns toward the wall", 0, Game.hero("facing"));
        // hold clears lastMoveTime so repeats start at once; 400 ms of RIGHT must carry the hero
        // past 40.
        Game.hold(Game.RIGHT, 400);
        assertTrue("repeats while held", Game.hero("posX") > 40);
        assertEquals(0, Game.num("cameraTileY"));
        // Eight tiles down from row 1 ends on row 9, 144 px, and the view has scrolled to tile row
        // 3.
        Game.walk("DDDDDDDD");
        assertEquals(9 * 16, Game.hero("posY"));
        assertEquals("view follows", 3, Game.num("cameraTileY"));
    }

    @Test
    public void pickUpsCountHealScoreAndDisappear() throws Exception {
        // Health 20 leaves room to see the heal: 20 becomes 95, the next pick-up stops at 128, and
        // the trap takes it to 103.
        Game.set(Game.player(), "health", 20);
        Game.walk("RR");
        assertEquals(5, Game.hero("coins"));
        Game.walk("R");
        assertEquals(4, Game.hero("keys"));
        Game.walk("R");
        assertEquals(2, Game.hero("potions"));
        Game.walk("R");
        assertEquals(95, Game.hero("health"));
        Game.walk("R");
        assertEquals("capped", 128, Game.hero("health"));
        Game.walk("RR");
        assertEquals("trap", 103, Game.hero("health"));
        // Every pick-up along row 2 leaves code 0 in the object layer, columns 4 to 10.
        for (int col = 4; col <= 10; col++) {
            assertEquals(0, Game.cell(col, 2));
        }
        Game.walk("DDLLLLLL");
        assertEquals(250, Game.num("score"));
        assertEquals(250, Game.num("highScore"));
    }

    @Test
    public void aColouredDoorOpensOnlyWithItsKey() throws Exception {
        Game.walk("RDDDDDDD");
        // Three presses into the shut door must leave the hero on row 9.
        Game.press(Game.DOWN, 3);
        assertEquals("shut", 9 * 16, Game.hero("posY"));
        // UL reaches the key, recorded in keyFound[0] and drawn in the HUD.
        Game.walk("UL");
        assertEquals(1, ((int[]) Game.get(Game.player(), "keyFound"))[0]);
        assertEquals("key in the HUD", 0x0000ff, Game.pixel(Game.shot(), 170, 26));
        Game.walk("DDDD");
        assertEquals("through the door", 12 * 16, Game.hero("posY"));
    }

    @Test
    public void aWoodenWallBreaksOnTheFifthHit() throws Exception {
        // The final lower-case d is one press, facing the wall below without stepping into it.
        Game.walk("URRRRRRRRRRDDDDDDDDd");
        Object wall = ((java.util.Vector) Game.get("triggers")).elementAt(1);
        // Four hits leave frame 4 and the wall still blocks DOWN; the fifth sets its type to -1
        // and opens the way.
        Game.press(Game.FIRE, 4);
        Game.press(Game.DOWN);
        assertEquals(4, Game.num(wall, "frame"));
        assertEquals("still standing", 9 * 16, Game.hero("posY"));
        Game.press(Game.FIRE);
        assertEquals(-1, Game.num(wall, "type"));
        Game.walk("D");
        assertEquals(10 * 16, Game.hero("posY"));
    }

    @Test
    public void aTeleportMovesTheHeroBesideItsPair() throws Exception {
        // The last D meets a teleport, and walk stops as the hero jumps more than 4 px, here to
        // column 6, row 15.
        Game.walk("DRRRRRRRRRRRRRRD");
        assertEquals(6 * 16, Game.hero("posX"));
        assertEquals(15 * 16, Game.hero("posY"));
        Thread.sleep(100);
        assertSame("no error while the map changes", Game.screen, Game.display().getCurrent());
    }

    @Test
    public void deathShowsItsTextSavesTheBestScoreAndLeadsToTheTitle() throws Exception {
        Game.set("score", 300);
        Game.set(Game.player(), "health", 1);
        Game.walk("DRRRRRRRRU");
        assertEquals(true, Game.get("showingDeath"));
        assertEquals("300", new String((byte[]) Game.call(Game.screen, "loadRecord", "CGhiscore")));
        // idle lets the 500 ms window after the death screen pass, so the FIRE press is not
        // swallowed.
        Game.idle();
        Game.press(Game.FIRE);
        assertEquals(0, Game.num("screenState"));
    }

    @Test
    public void hudShowsHealthAndStatsWhileOneIsHeld() throws Exception {
        int top = Game.num("barTop"), height = Game.num("barHeight");
        // At full health the bar is red near its top; at 32 of 128 only its bottom quarter stays
        // red.
        assertEquals(0xff0000, Game.pixel(Game.shot(), 4, top + 2));
        Game.set(Game.player(), "health", 32);
        int[] shot = Game.shot();
        assertEquals("a quarter", 0xff0000, Game.pixel(shot, 4, top + height - 2));
        assertNotEquals(0xff0000, Game.pixel(shot, 4, top + 2));
        // Press and release are sent apart, not through press, so the stats can be read while ONE
        // is held; sync waits for each to reach the game.
        Game.display().keyPressed(Game.ONE);
        Game.sync();
        assertEquals(true, Game.get("showingStats"));
        assertEquals("E:32 A:4", Game.get("statLineOne"));
        assertEquals("P:3 M:1", Game.get("statLineTwo"));
        Game.display().keyReleased(Game.ONE);
        Game.sync();
        assertEquals(false, Game.get("showingStats"));
    }
}
