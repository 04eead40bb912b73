/**
 * Holds shared integer flags for modes, two negative tile codes for blocked and solid cells, and
 * two mutable statics, with starting lives set to 4 at class load.
 */
public class GameConstants {

    public final static int MODE_OFF = 0;
    public final static int MODE_ON = 1;
    public final static int MODE_SHOW = 1;
    public final static int MODE_HIDE = 0;
    public final static int MODE_EXTRA = 1;

    public final static int TILE_BLOCKED = -6;
    public final static int TILE_SOLID = -7;
    
    public static int smallScreen = 1;
    public static int startingLives;

    static {
        startingLives = 4;
    }
}
