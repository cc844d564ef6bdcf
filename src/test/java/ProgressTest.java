/*
 * Ends levels by putting the exit tile in his path and steps through the tally, the next level, a
 * game over with a highscore name and the ending after level 18, reading back the RecordStores the
 * game writes. restart keeps those stores, so each saved value is checked again after a new start.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Level complete, saved progress, game over with a highscore, the ending. */
public class ProgressTest {

    /**
     * The tile code that ends the level when he walks onto it.
     */
    private static final int EXIT = 9;

    @Test
    public void tallyMovesPointsIntoScoreAndNextLevelIsSavedForContinue() throws Exception {
        GameDriver game = GameDriver.start().toMenu().newGame();
        game.setTile(6, 2, EXIT);
        // The tally moves the 1000 coin points into score and leaves coinPoints at 0.
        game.set("coinPoints", 1000);
        game.hold(GameDriver.RIGHT, 10);
        assertEquals(4, game.screenId());
        game.until(() -> (Boolean) game.get("tallyDone"));
        assertEquals(0, game.num("coinPoints"));
        assertEquals(1000, game.num("score"));
        assertEquals("one more life at the thousand", 4, game.player("lives"));

        game.tap(GameDriver.FIRE);
        game.waitForScreen(0);
        assertEquals(2, game.num("level"));

        // After a restart the menu opens on Continue (entry 0), which loads level 2 with the saved
        // score and lives.
        GameDriver again = game.restart().toMenu();
        assertEquals("Continue is offered", 0, again.num("menuIndex"));
        again.tap(GameDriver.FIRE);
        again.waitForScreen(0);
        assertEquals(2, again.num("level"));
        assertEquals(1000, again.num("score"));
        assertEquals(4, again.player("lives"));
    }

    @Test
    public void gameOverWithHighscoreKeepsEnteredNameAtItsPlace() throws Exception {
        GameDriver game = GameDriver.start().toMenu().newGame();
        // With no lives and 10 energy, the hit from tile 3 ends the game with 350 points, and
        // screen 15 comes up.
        game.set("score", 350);
        game.setPlayer("lives", 0);
        game.setPlayer("energy", 10);
        game.setTile(6, 2, 3);
        game.hold(GameDriver.RIGHT, 8);
        game.waitForScreen(15);
        // This key sequence enters the name; after it the highscore table, screen 13, is shown.
        game.tap(GameDriver.RIGHT);
        game.tap(GameDriver.FIRE);
        game.tap(GameDriver.FIRE);
        game.tap(GameDriver.UP);
        game.tap(GameDriver.UP);
        game.tap(GameDriver.FIRE);
        game.tap(GameDriver.FIRE);
        assertEquals(13, game.screenId());

        // his_0 stores each row as a UTF name followed by an int score; the first two rows are
        // skipped, so the new entry is the third.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(GameDriver.record("his_0")));
        for (int row = 0; row < 2; row++) {
            saved.readUTF();
            saved.readInt();
        }
        assertEquals("BAC", saved.readUTF());
        assertEquals(350, saved.readInt());

        // A restart reads the table back, and the name is still at index 2.
        Object table = game.restart().toMenu().get("scoreObject");
        assertEquals("BAC", ((String[]) GameDriver.field(table.getClass(), "names").get(table))[2]);
    }

    @Test
    public void endingAfterLevelEighteenLeadsToHighscoreEntry() throws Exception {
        // Level 18 belongs to world 3; finishing it and leaving the tally shows the ending (screen
        // 16) and then the highscore entry (screen 15).
        GameDriver game = GameDriver.start().toMenu().play(18);
        assertEquals(3, game.num("bgWorld"));
        game.setTile(6, 2, EXIT);
        game.hold(GameDriver.RIGHT, 10);
        game.until(() -> (Boolean) game.get("tallyDone"));
        game.tap(GameDriver.FIRE);
        assertEquals(16, game.screenId());
        game.tap(GameDriver.FIRE);
        assertEquals(15, game.screenId());
    }
}
