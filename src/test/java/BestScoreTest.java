import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;

/** The best score is kept in MicroEmulator's file record store from one start to the next. */
public class BestScoreTest {

    /** Plays a game to the given score and quits it from the pause menu. */
    static void playTo(int score) throws Exception {
        Game.newGame();
        Game.set("score", score);
        Game.press(Game.STAR);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.idle();
    }

    @Test
    public void theBestScoreIsReadAtTheNextStartAndOnlyAHigherOneReplacesIt() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Game.start("file");
        assertEquals(0, Game.num("highScore"));
        playTo(300);
        Game.start("file");
        assertEquals(300, Game.num("highScore"));
        assertEquals("300", Game.get("highScoreText"));
        playTo(100);
        Game.start("file");
        assertEquals(300, Game.num("highScore"));
    }
}
