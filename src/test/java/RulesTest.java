/*
 * Checks game rules by building the game's own classes through reflection and asserting on their
 * fields and return values. One driver, started at the menu before any test, looks up the classes.
 * make and enemy build the objects each test drives. The tests cover map parsing against the raw
 * map text, enemy hit and strike rules, the player's damage sequence, text wrapping inside the
 * screen, and settings and highscores read back from record stores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on, run in the game's own classes. */
public class RulesTest {

    private static GameDriver game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = GameDriver.start().toMenu();
    }

    /**
     * Matches constructors by parameter count only. When two public constructors share an arity,
     * the first one getConstructors returns wins, and a wrong match fails inside newInstance.
     */
    private Object make(String type, Object... args) throws Exception {
        for (java.lang.reflect.Constructor<?> c : game.type(type).getConstructors()) {
            if (c.getParameterCount() == args.length) return c.newInstance(args);
        }
        throw new NoSuchMethodException(type);
    }

    private Object enemy(int type) throws Exception {
        // A 96 by 24 sheet cut into 24 by 24 frames gives four frames; the other numbers are
        // passed as they stand.
        Object enemy = make("Enemy", Image.createImage(96, 24), 24, 24, 1, 18, 0, 3, 10);
        GameDriver.call(enemy, "setType", type);
        GameDriver.call(enemy, "setFrameRanges", 0, 2, 2, 1, 2, 1, 3, 1, 2, 2);
        return enemy;
    }

    @Test
    public void mapCellsParseAsEmptyOrNumberPlusOne() throws Exception {
        GameDriver level = GameDriver.start().toMenu().newGame();
        // the first level as loaded, then m0, a test map with empty cells first and last in its rows
        for (String map : new String[] {"src/main/resources/m1.l", "src/test/resources/m0.l"}) {
            // For m0, level is set to 0 and parseMapFile is run again, so LevelMap holds m0 before
            // its rows are compared.
            if (map.endsWith("m0.l")) {
                level.set("level", (byte) 0);
                GameDriver.call(level.type("LevelMap"), "parseMapFile");
            }
            String text = new String(Files.readAllBytes(Paths.get(map)), "US-ASCII");
            // Rows are the text between the first '(' and the first ')', separated by ';'.
            String[] rows = text.substring(text.indexOf('(') + 1, text.indexOf(')')).split(";");
            assertEquals(rows.length, ((Number) level.field("LevelMap", "mapRows")).intValue());
            for (int r = 0; r < rows.length; r++) {
                // Limit -1 keeps trailing empty strings, so "3,," yields three cells rather than
                // one, and an empty last cell still counts as a column.
                String[] cells = rows[r].split(",", -1);
                assertEquals(cells.length, ((Number) level.field("LevelMap", "mapColumns")).intValue());
                for (int c = 0; c < cells.length; c++) {
                    // An empty cell expects tile 0 and a number n expects n+1, so "4" must read
                    // back as tile 5.
                    int expected = cells[c].isEmpty() ? 0 : Integer.parseInt(cells[c]) + 1;
                    assertEquals(map + " row " + r + " column " + c, expected, level.tile(r, c));
                }
            }
        }
    }

    @Test
    public void takeHitRefusesPlayerFacingAwayAndTurrets() throws Exception {
        Object enemy = enemy(56);
        // With targetRight set, a hit whose first argument is true is refused and health stays 3,
        // while false is taken and health drops to 2.
        GameDriver.field(enemy.getClass(), "targetRight").set(enemy, true);
        assertFalse((Boolean) GameDriver.call(enemy, "takeHit", true, 1));
        assertEquals(3, GameDriver.num(enemy, "health"));
        assertTrue((Boolean) GameDriver.call(enemy, "takeHit", false, 1));
        assertEquals(2, GameDriver.num(enemy, "health"));
        // While animating, takeHit still returns true but health stays at 2.
        GameDriver.field(enemy.getClass(), "animating").set(enemy, true);
        assertTrue((Boolean) GameDriver.call(enemy, "takeHit", false, 1));
        assertEquals("no damage while knocked back", 2, GameDriver.num(enemy, "health"));

        assertFalse((Boolean) GameDriver.call(enemy(57), "takeHit", false, 1));
    }

    @Test
    public void strikeRangeNeedsReachAndStrikingFrame() throws Exception {
        Object enemy = enemy(56);
        java.lang.reflect.Field distance = GameDriver.field(enemy.getClass(), "distance");
        // At distance 10 the first call only starts the wind-up (hitStarted becomes 1) and returns
        // false; once the frame is 2 the same call returns true.
        distance.set(enemy, 10);
        assertFalse((Boolean) GameDriver.call(enemy, "isInStrikeRange", true));
        assertTrue("the wind-up starts", GameDriver.num(enemy, "hitStarted") == 1);
        GameDriver.call(enemy, "setFrame", 2);
        assertTrue((Boolean) GameDriver.call(enemy, "isInStrikeRange", true));
        distance.set(enemy, 30);
        assertFalse((Boolean) GameDriver.call(enemy, "isInStrikeRange", true));
        // At distance 1 a call with false returns false.
        distance.set(enemy, 1);
        assertFalse("touching: only a player on the ground", (Boolean) GameDriver.call(enemy, "isInStrikeRange", false));

        // Type 58 at distance 10 and frame 2 still returns false, unlike type 56.
        Object turret = enemy(58);
        GameDriver.field(turret.getClass(), "distance").set(turret, 10);
        GameDriver.call(turret, "setFrame", 2);
        assertFalse((Boolean) GameDriver.call(turret, "isInStrikeRange", true));
    }

    @Test
    public void hurtGivesHitThenPauseThenDeathOnce() throws Exception {
        Object player = make("Player", Image.createImage(96, 96), 24, 24);
        GameDriver.call(player, "reset");
        // Energy 20 drops to 10 on the first hurt, which returns 1.
        GameDriver.field(player.getClass(), "energy").set(player, 20);
        assertEquals(1, GameDriver.call(player, "hurt", false));
        assertEquals(10, GameDriver.num(player, "energy"));
        // The first update after the hit moves by -3 while facing stays 1.
        assertEquals("thrown back to the left", -3, GameDriver.call(player, "updateMovement", 0, 0));
        assertEquals("still facing right", 1, GameDriver.num(player, "facing"));
        assertEquals("safe right after a hit", 0, GameDriver.call(player, "hurt", true));
        // Twenty updates end the pause. The next hurt at energy 10 returns -1 and clears
        // controllable, and a further hurt returns 0, so death is reported once.
        for (int i = 0; i < 20; i++) GameDriver.call(player, "updateMovement", 0, 0);
        assertEquals(-1, GameDriver.call(player, "hurt", false));
        assertEquals(0, GameDriver.num(player, "controllable"));
        assertEquals(0, GameDriver.call(player, "hurt", false));
    }

    @Test
    public void textBreaksBetweenWordsInsideTheScreen() throws Exception {
        Class<?> text = game.type("TextRenderer");
        String story = (String) GameDriver.call(game.type("Texts"), "getText", 24);
        // The image is 256 wide, twice the 128 columns the text may use, so any overflow lands in
        // pixels the loop can see.
        Image wide = Image.createImage(256, 200);
        javax.microedition.lcdui.Graphics g = wide.getGraphics();
        // Filled in the starting colour, black in MIDP, so background pixels read 0 once alpha is
        // masked off.
        g.fillRect(0, 0, 256, 200);
        g.setColor(0xffffff);
        int bottom = (Integer) GameDriver.call(text, "drawText", g, story, 4, 0);
        // measureText must report the same bottom that drawText reached.
        assertEquals(bottom, GameDriver.call(text, "measureText", story, 4, 0));
        int line = (Integer) GameDriver.call(text, "keyHeight", "SMALL");
        assertTrue(bottom > 3 * line && bottom <= 160);
        int[] pixels = new int[256 * 200];
        wide.getRGB(pixels, 0, 256, 0, 0, 256, 200);
        int left = 0;
        for (int i = 0; i < pixels.length; i++) {
            // Any lit pixel in columns 128 and above fails; the mask drops the alpha byte.
            if (i % 256 >= 128) assertEquals("nothing right of the screen", 0, pixels[i] & 0xffffff);
            else if ((pixels[i] & 0xffffff) != 0) left++;
        }
        assertTrue(left > 0);
    }

    @Test
    public void settingsAndTableReadBackFromRecordStores() throws Exception {
        // A fresh store starts with sound at 1.
        Object settings = make("GameSettings", "test_cfg");
        GameDriver.call(settings, "initialize");
        assertEquals(1, GameDriver.num(settings, "sound"));
        GameDriver.call(settings, "updateSettings", 5, 2, 7, 30, 1234, 1, 0);
        // A second object on the same store must read back the values given to updateSettings, in
        // the order names lists them.
        Object read = make("GameSettings", "test_cfg");
        GameDriver.call(read, "initialize");
        String[] names = {"level", "lives", "shots", "energy", "score", "worldsUnlocked", "sound"};
        int[] values = new int[names.length];
        for (int i = 0; i < names.length; i++) values[i] = GameDriver.num(read, names[i]);
        assertArrayEquals(new int[] {5, 2, 7, 30, 1234, 1, 0}, values);

        Object table = make("HighscoreTable", "test_his");
        GameDriver.call(table, "initialize");
        // Cloned because inserting may change the field's array in place.
        int[] before = ((int[]) GameDriver.field(table.getClass(), "scores").get(table)).clone();
        GameDriver.call(table, "insertScore", "ZED", 900, 1);
        Object back = make("HighscoreTable", "test_his");
        GameDriver.call(back, "initialize");
        String[] backNames = (String[]) GameDriver.field(back.getClass(), "names").get(back);
        int[] backScores = (int[]) GameDriver.field(back.getClass(), "scores").get(back);
        assertEquals("ZED", backNames[1]);
        // Inserting 900 at position 1 shifts the old entries 1 to 3 down one and drops the last,
        // so {a,b,c,d,e} becomes {a,900,b,c,d}.
        assertArrayEquals(new int[] {before[0], 900, before[1], before[2], before[3]}, backScores);
    }
}
