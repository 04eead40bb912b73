import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Level end and levels 1-8: each can be finished from its start, and level 1 follows level 8. */
public class LevelsTest {

    /** A way from the start to the exit of each level (see Game.walk). */
    static final String[] PATHS = {
        "URRRRRRRRRRDDDDDDDDdFFFFFDDDDDRRRR",
        "DDDDDDDDDRRRRRRR",
        "RRRRRRDDDDDDRRRRRRDDDDDDD",
        "DDDRRRRRRDDDDDDLLLLLL",
        "RRRRRRDDRRRRRR",
        "RRDDDDdFFFFFDDDDDRRRR",
        "RRRRRRDDDDDDRRRRRRRDDDDDDDRRRRRRRDDDDDDDD",
        "RRRRRRDDDDDDRRRRRRRDDDDDDDRRRRRRRDDDDDDDRRRRRRRDDDDDDDD",
    };
    /** The map each level's exit stands on: levels 3, 7 and 8 are reached through teleports. */
    static final String EXIT_MAPS = "00100023";

    @Before
    public void start() throws Exception {
        Game.start();
        Game.newGame();
    }

    @Test
    public void everyLevelCanBeFinishedAndLevelOneFollowsEight() throws Exception {
        Game.set(Game.player(), "health", 10);
        for (int level = 0; level < 8; level++) {
            Game.walk(PATHS[level]);
            assertEquals("level " + (level + 1), true, Game.get("showingStatus"));
            assertEquals(EXIT_MAPS.charAt(level) - '0', Game.num("currentMap"));
            if (level != 2) {
                Game.press(Game.FIRE);
            }
            // Level 3's complete screen is left to advance on its own after 5 s.
            Game.await("levelIndex", level + 1);
            assertEquals(level + 1, Game.num("levelIndex"));
            if (level == 0) {
                assertEquals("+50 health", 60, Game.hero("health"));
            } else if (level == 1) {
                assertEquals("counters rise every second level", 5, Game.hero("coins"));
            }
        }
        assertEquals("level 1 again", 20, Game.num("mapWidth"));
    }

    @Test
    public void theLastPlayableLevelEndsInTheEndingScreen() throws Exception {
        Game.set("levelLimit", 1);
        Game.walk(PATHS[0]);
        Game.await("gameOver", true);
        assertEquals(true, Game.get("gameOver"));
        Game.press(Game.FIRE);
        assertEquals(0, Game.num("screenState"));
    }
}
