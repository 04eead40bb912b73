/*
 * Drives level 1 fights through the Game helper and checks the monster and GameScreen fields it
 * reads by reflection. Each test starts a fresh MIDlet and a new game, walks the hero with
 * Game.walk and places monsters by writing their posX and posY. Timers are hurried by zeroing
 * deathTime or the buttonTimers entries. Thread.sleep gives the game thread time to act before
 * each check.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Monsters and powers on level 1 (its monsters start south of the door). */
public class FightTest {

    @Before
    public void start() throws Exception {
        // Game.start loads the MIDlet through a new class loader, so no statics carry over from
        // another test.
        Game.start();
        Game.newGame();
    }

    /** Puts a monster the given distance right of the hero. */
    static Object bring(int index, int dx) throws Exception {
        Object monster = Game.monster(index);
        // The row is copied first, then posX is set dx pixels to the right; with dx 22 the monster
        // sits a little over one 16 px tile away.
        Game.set(monster, "posY", Game.hero("posY"));
        Game.set(monster, "posX", Game.hero("posX") + dx);
        return monster;
    }

    @Test
    public void monstersFaceChaseHurtTakeHitsDieAndComeBack() throws Exception {
        Game.walk("DDDDDDDDDD");
        Object far = Game.monster(2);
        int farAt = Game.where(far);
        Object monster = bring(0, 22);
        // A short sleep lets the game thread notice the nearby monster; facing 3 is the LEFT slot
        // of Game.KEYS, toward the hero on its left.
        Thread.sleep(60);
        assertNotEquals("info box", -1, Game.num("focusedEnemyIndex"));
        assertEquals("turns toward the hero", 3, Game.num(monster, "facing"));
        Thread.sleep(1500);
        assertNotEquals("wanders", farAt, Game.where(far));
        assertEquals(true, Game.get(monster, "chasing"));
        int health = Game.hero("health");
        assertTrue("hurt", health < 128);
        // Health starts at 128, so 128 minus health is the damage taken, and a multiple of 5 means
        // whole bites.
        assertEquals("5 a bite", 0, (128 - health) % 5);

        // The target is whichever enemy the info box focuses, which need not be the one brought.
        Object target = Game.monster(Game.num("focusedEnemyIndex"));
        int before = Game.num(target, "health");
        Game.press(Game.FIRE);
        assertEquals("coins + keys/2 + potions/2 - size/2", before - 3, Game.num(target, "health"));
        assertEquals("E:" + (before - 3) + " A:5 M:5", Game.get("enemyInfoText"));
        // Up to 40 presses 45 ms apart, stopping as soon as state reads -1.
        for (int i = 0; i < 40 && Game.num(target, "state") != -1; i++) {
            Game.press(Game.FIRE);
            Thread.sleep(45);
        }
        assertEquals(-1, Game.num(target, "state"));
        assertEquals(50, Game.num("score"));
        // A deathTime of 0 puts the 20 s return in the past, so 100 ms later state equals the
        // monster's kind again.
        Game.set(target, "deathTime", 0L);
        Thread.sleep(100);
        assertEquals("back after 20 s", Game.num(target, "kind"), Game.num(target, "state"));

        // With 20 keys the bite worked out for monster 0 drops below zero; a second later its
        // attackInterval must read 1000 ms.
        Game.set(Game.player(), "keys", 20);
        Thread.sleep(1100);
        assertEquals("a bite below 0 becomes 1 a second", 1000L, Game.get(monster, "attackInterval"));
    }

    @Test
    public void powersFreezeKillAllAndShieldForATime() throws Exception {
        Game.walk("DDDDRR");
        boolean[] active = (boolean[]) Game.get("buttonActive");
        long[] timers = (long[]) Game.get("buttonTimers");
        assertTrue(active[0]);
        // The pixel comes from a fresh paint of the whole screen, not from the emulator's display.
        assertEquals("icon", 0xffc800, Game.pixel(Game.shot(), 162, 8));
        Object monster = Game.monster(1);
        int at = Game.where(monster);
        Thread.sleep(300);
        assertEquals("frozen", at, Game.where(monster));

        // Two more steps set off the kill-all power: each of monsters 0-2 is dead and the score is
        // 150, 50 a kill. Their deathTime is zeroed so they return before monster 0 is brought
        // back.
        Game.walk("RR");
        for (int i = 0; i < 3; i++) {
            assertEquals(-1, Game.num(Game.monster(i), "state"));
            Game.set(Game.monster(i), "deathTime", 0L);
        }
        assertEquals(150, Game.num("score"));

        Game.walk("RR");
        assertTrue(active[2]);
        Thread.sleep(100);
        bring(0, 4);
        // Zeroing timers[0] ends the freeze, letting monster 0, 4 px away, bite; while the
        // shield's timer runs, health must stay 128.
        timers[0] = 0;
        Thread.sleep(1200);
        assertFalse("freeze ran out", active[0]);
        assertEquals("unhurtable", 128, Game.hero("health"));
        // Ending the shield the same way lets the next bite through.
        timers[2] = 0;
        Thread.sleep(1200);
        assertTrue(Game.hero("health") < 128);
    }
}
