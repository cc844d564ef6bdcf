import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the game as MicroEmulator's Headless host runs it: its classes loaded by the
 * MIDletClassLoader, the Midlet started by the host, RecordStores in memory. The game
 * thread is stopped and its frames are stepped one by one, as its run loop steps them.
 */
final class GameDriver {

    /**
     * Number keys are passed as the character codes of their digits. The soft keys have negative
     * codes.
     */
    static final int FIRE = '5', UP = '2', LEFT = '4', RIGHT = '6', DOWN = '8';
    static final int JUMP_LEFT = '1', JUMP_RIGHT = '3', SHOOT = '7', RUN = '9';
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final MIDlet midlet;
    final Object screen;
    private final Class<?> game;
    private final Graphics graphics;

    private GameDriver() throws Exception {
        midlet = MIDletBridge.getCurrentMIDlet();
        Object current = null;
        // the host makes the screen current on its event thread
        for (int i = 0; i < 100 && current == null; i++) {
            Thread.sleep(20);
            current = Display.getDisplay(midlet).getCurrent();
        }
        // After 100 polls of 20 ms (about two seconds) with nothing current, screen stays null and
        // the calls on it below fail.
        screen = current;
        // Loaded through the Midlet's own loader: the game's classes come from the
        // MIDletClassLoader, so a copy loaded by the test's loader would hold other static fields.
        game = midlet.getClass().getClassLoader().loadClass("GameScreen");
        // Read before the thread is stopped, so the join below waits on the thread that was
        // running.
        Thread thread = (Thread) get("gameThread");
        call(screen, "stopGameThread");
        // Waits at most 5 s. Past that the driver goes on without checking that the thread has
        // ended.
        thread.join(5000);
        // Every frame draws into the game's offscreen buffer, through this one Graphics.
        graphics = ((Image) get("canvasBuffer")).getGraphics();
    }

    /** A new start with empty RecordStores. */
    static GameDriver start() throws Exception {
        // The first start in the JVM launches the Headless host. Later starts reuse it, clearing
        // the in-memory stores and starting the Midlet again.
        if (MIDletBridge.getMicroEmulator() == null) {
            Headless.main(new String[] {"--quiet", "--appclasspath", "target/test-classes", "Midlet"});
        } else {
            ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        return new GameDriver();
    }

    /** The host starts the Midlet again, as after Exit; the RecordStores stay. */
    GameDriver restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return new GameDriver();
    }

    /** One turn of GameScreen.run. */
    void frame() throws Exception {
        // Screen 0 is play: the player is updated, then the world is drawn. Every other screen
        // only draws.
        if (screenId() == 0) {
            call(game, "updatePlayer");
            call(screen, "drawWorld", graphics);
        } else {
            call(screen, "drawScreen", graphics);
        }
    }

    void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) frame();
    }

    interface Check { boolean done() throws Exception; }

    /** Steps frames until the check holds; fails after a thousand. */
    void until(Check check) throws Exception {
        // The check is tested before each frame, so a check that already holds steps no frame.
        // After 1000 frames it fails.
        for (int i = 0; !check.done(); i++) {
            if (i == 1000) throw new AssertionError("never reached");
            frame();
        }
    }

    void press(int key) throws Exception { call(screen, "keyPressed", key); }

    void release(int key) throws Exception { call(screen, "keyReleased", key); }

    /**
     * One frame with the key down and one after release, so the game sees both.
     */
    void tap(int key) throws Exception {
        press(key);
        frame();
        release(key);
        frame();
    }

    /** Holds a key down until the check holds. */
    void holdUntil(int key, Check check) throws Exception {
        press(key);
        until(check);
        release(key);
    }

    void hold(int key, int frames) throws Exception {
        press(key);
        frames(frames);
        release(key);
    }

    int screenId() throws Exception { return ((Number) get("picScreen")).intValue(); }

    /** Logo, loading bar, cover, then fire opens the menu. */
    GameDriver toMenu() throws Exception {
        until(() -> screenId() == 1);
        tap(FIRE);
        return this;
    }

    /** From the menu: New Game, the first world, the story, then level 1. */
    GameDriver newGame() throws Exception {
        // New Game, then fire opens the world choice, fire takes the first world, and the story
        // comes after loading as screen 3.
        setMenu(1);
        tap(FIRE);
        tap(FIRE);
        waitForScreen(3);
        tap(FIRE);
        return land();
    }

    /** From the menu: Continue with the saved progress moved to the given level. */
    GameDriver play(int level) throws Exception {
        Object settings = get("settings");
        // Only the level changes in the saved settings. The sixth argument, worldsUnlocked, is set
        // to 2.
        call(settings, "updateSettings", level, num(settings, "lives"), num(settings, "shots"),
                num(settings, "energy"), num(settings, "score"), 2, num(settings, "sound"));
        setMenu(0);
        tap(FIRE);
        waitForScreen(0);
        return land();
    }

    /** Steps frames until the player stands on the ground. */
    GameDriver land() throws Exception {
        // One frame first, so the check is never passed on the state from before that frame.
        frame();
        until(() -> player("onGround") == 1);
        return this;
    }

    /** The player's place in the level, in pixels. */
    int x() throws Exception { return (Integer) call(player(), "getX") + num("scrollOffsetX"); }

    int y() throws Exception { return (Integer) call(player(), "getY") + num("scrollOffsetY"); }

    void setMenu(int index) throws Exception {
        // At most 8 RIGHT taps, one for each index 0 to 7. An index the menu leaves out fails
        // here.
        for (int i = 0; num("menuIndex") != index; i++) {
            if (i == 8) throw new AssertionError("no menu entry " + index);
            tap(RIGHT);
        }
    }

    /** Steps the loading screen through to the given screen. */
    void waitForScreen(int id) throws Exception {
        until(() -> screenId() == id);
    }

    Object get(String field) throws Exception { return field(game, field).get(null); }

    int num(String field) throws Exception { return ((Number) get(field)).intValue(); }

    static int num(Object target, String field) throws Exception {
        Object value = field(target.getClass(), field).get(target);
        // Booleans are read as 1 or 0 so flags compare like numbers.
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    void set(String field, Object value) throws Exception { field(game, field).set(null, value); }

    Object player() throws Exception { return get("playerLayer"); }

    int player(String field) throws Exception { return num(player(), field); }

    void setPlayer(String field, Object value) throws Exception {
        field(player().getClass(), field).set(player(), value);
    }

    Class<?> type(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    Object field(String type, String field) throws Exception {
        return field(type(type), field).get(null);
    }

    /** The level's tile at a cell. */
    int tile(int row, int column) throws Exception {
        // Rows are byte arrays, read through Array because LevelMap comes from the Midlet's
        // loader. 0 is an empty cell.
        return Array.getByte(Array.get(field("LevelMap", "tileMap"), row), column);
    }

    void setTile(int row, int column, int tile) throws Exception {
        // Only the low 8 bits of tile are stored.
        Array.setByte(Array.get(field("LevelMap", "tileMap"), row), column, (byte) tile);
    }

    static byte[] record(String store) throws Exception {
        // The store is not created. A missing store throws RecordStoreNotFoundException. Only
        // record 1 is read.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Calls a method of an object, or a static one of a class. */
    static Object call(Object target, String name, Object... args) throws Exception {
        boolean isStatic = target instanceof Class;
        // Takes the first method, in this class or a superclass, with the right name and argument
        // count. Overloads with equal counts are not told apart.
        for (Class<?> type = isStatic ? (Class<?>) target : target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method m : type.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(isStatic ? null : target, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // Unwraps the game's own Error or Exception so the test sees it directly.
                        if (e.getCause() instanceof Error) throw (Error) e.getCause();
                        throw (Exception) e.getCause();
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
