import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's Headless mode, presses keys through the host
 * and reads the game's state by reflection through the MIDlet's class loader.
 */
public class Game {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int STAR = Canvas.KEY_STAR, HASH = Canvas.KEY_POUND, ONE = Canvas.KEY_NUM1, SOFT = -6;

    public static Canvas screen;

    /** Starts a fresh MIDlet (a new class loader, so fresh statics) and waits for its title. */
    public static void start(final String... rms) throws Exception {
        System.setProperty("java.awt.headless", "true");
        final Object old = screen;
        new Thread() {
            public void run() {
                String[] args = rms.length == 0 ? new String[]{"Castlegard"} : new String[]{"--rms", rms[0], "Castlegard"};
                Headless.main(args);
            }
        }.start();
        for (int i = 0; i < 300; i++) {
            Thread.sleep(50);
            MIDletAccess access = MIDletBridge.getMIDletAccess();
            Object current = access == null || access.getDisplayAccess() == null ? null : display().getCurrent();
            if (current instanceof Canvas && current != old && get(current.getClass(), "currentGraphics") != null) {
                screen = (Canvas) current;
                return;
            }
        }
        throw new AssertionError("the title screen did not show");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** A tap: too short for the game's repeat of a held key, which is kept from racing it. */
    public static void press(int key) throws Exception {
        set("lastMoveTime", Long.MAX_VALUE);
        display().keyPressed(key);
        display().keyReleased(key);
        sync();
    }

    /** Holds a key down for the given time, so the game repeats it. */
    public static void hold(int key, int ms) throws Exception {
        set("lastMoveTime", 0L);
        display().keyPressed(key);
        sync();
        Thread.sleep(ms);
        display().keyReleased(key);
        sync();
    }

    /** Waits until the host has handed every queued key event to the game. */
    public static void sync() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(done::countDown);
        done.await(5, TimeUnit.SECONDS);
    }

    public static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Lets the 500 ms swallow window after a screen change run out. */
    public static void idle() throws Exception {
        Thread.sleep(600);
    }

    /** Title, main menu, Play, points screen, FIRE: level 1 with the hero on his start. */
    public static void newGame() throws Exception {
        press(FIRE);
        press(FIRE);
        idle();
        press(FIRE);
        idle();
    }

    /**
     * Walks the hero a tile a letter (U, D, L, R), stopping early where a teleport moves him;
     * a lower-case letter is one press, F is FIRE.
     */
    public static void walk(String path) throws Exception {
        for (char c : path.toCharArray()) {
            int dir = "URDL".indexOf(Character.toUpperCase(c));
            if (c == 'F') {
                press(FIRE);
            } else if (Character.isLowerCase(c)) {
                press(KEYS[dir]);
            } else {
                int[] step = STEPS[dir];
                int x = hero("posX"), y = hero("posY"), tx = x + 16 * step[0], ty = y + 16 * step[1];
                for (int i = 0; i < 24 && (x != tx || y != ty); i++) {
                    int d = x != tx ? (tx > x ? 1 : 3) : (ty > y ? 2 : 0);
                    press(KEYS[d]);
                    int nx = hero("posX"), ny = hero("posY");
                    if (Math.abs(nx - x) + Math.abs(ny - y) > 4) {
                        break;
                    }
                    x = nx;
                    y = ny;
                }
            }
        }
    }

    static final int[] KEYS = {UP, RIGHT, DOWN, LEFT};
    static final int[][] STEPS = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};

    /** An int field of the hero. */
    public static int hero(String name) throws Exception {
        return num(player(), name);
    }

    /** The object layer's code at a cell of the current map. */
    public static int cell(int col, int row) throws Exception {
        return ((byte[][][]) get("objectMap"))[num("currentMap")][row][col];
    }

    /** A game object's pixel position, as one number to compare. */
    public static int where(Object thing) throws Exception {
        return num(thing, "posX") + 1000 * num(thing, "posY");
    }

    public static Object monster(int index) throws Exception {
        return ((java.util.Vector) get("enemies")).elementAt(index);
    }

    /** Waits up to 7.5 s for a field of the GameScreen to take a value, then 0.2 s more. */
    public static void await(String name, Object value) throws Exception {
        for (int i = 0; i < 150 && !value.equals(get(name)); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
    }

    /** The labels of the open menu, title first, or "" while it is closed. */
    public static String menu() throws Exception {
        Object menu = get("menuScreen");
        String[] labels = (String[]) get(type("MainMenu"), "MENU_LABELS");
        StringBuilder text = new StringBuilder();
        for (int item : (Boolean) call(menu, "isVisible") ? (int[]) get(menu, "currentItems") : new int[0]) {
            text.append(labels[item]).append(' ');
        }
        return text.toString().trim();
    }

    static Field field(Object target, String name) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A field of the GameScreen, or of a game object. */
    public static Object get(String name) throws Exception {
        return get(screen, name);
    }

    public static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    public static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    public static void set(String name, Object value) throws Exception {
        set(screen, name, value);
    }

    public static Object player() throws Exception {
        return get("player");
    }

    public static Class type(String name) throws Exception {
        return Class.forName(name, true, screen.getClass().getClassLoader());
    }

    public static Object call(Object target, String name, Object... args) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** What the game paints, as RGB pixels of the whole screen. */
    public static int[] shot() throws Exception {
        int w = screen.getWidth(), h = screen.getHeight();
        Image image = Image.createImage(w, h);
        call(screen, "paint", image.getGraphics());
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    public static int pixel(int[] shot, int x, int y) {
        return shot[y * screen.getWidth() + x] & 0xffffff;
    }
}
