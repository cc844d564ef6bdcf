/*
 * Drives the game through GameDriver from its first screens to the menu and checks each menu
 * entry: the screen ids it opens, how the selection wraps, the sound setting saved in the cfg_0
 * RecordStore and kept across a restart, pausing by soft key or by hideNotify, and Exit ending the
 * MIDlet. Each test begins with GameDriver.start, so RecordStores start empty; only restart keeps
 * them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, the menu and its screens, the pause and Exit. */
public class MenuTest {

    @Test
    public void startShowsLogoLoadingAndCoverThenFireOpensMenu() throws Exception {
        GameDriver game = GameDriver.start();
        // Screen 14 is current before any frame is stepped; waitForScreen then steps frames until
        // 9 and then 1 appear, in that order.
        assertEquals(14, game.screenId());
        game.waitForScreen(9);
        game.waitForScreen(1);
        assertEquals(5, game.num("assetLoadStep"));
        game.tap(GameDriver.FIRE);
        assertEquals(2, game.screenId());
    }

    @Test
    public void menuWrapsRoundAndLeavesOutContinueWhileLevelIsOne() throws Exception {
        GameDriver game = GameDriver.start().toMenu();
        // While the level is one there is no Continue: the menu opens on entry 1, LEFT wraps round
        // to 7, and RIGHT from 7 comes back to 1, passing over 0.
        assertEquals(1, game.num("menuIndex"));
        game.tap(GameDriver.LEFT);
        assertEquals(7, game.num("menuIndex"));
        game.tap(GameDriver.RIGHT);
        assertEquals(1, game.num("menuIndex"));
        game.tap(GameDriver.RIGHT);
        assertEquals(2, game.num("menuIndex"));
    }

    @Test
    public void soundSettingIsKeptInItsRecordStore() throws Exception {
        GameDriver game = GameDriver.start().toMenu();
        assertEquals(1, game.num("soundState"));
        game.setMenu(2);
        game.tap(GameDriver.FIRE);
        assertEquals(0, game.num("soundState"));
        // The sound setting is the seventh int of the record, so six ints (24 bytes) are skipped
        // before it.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(GameDriver.record("cfg_0")));
        saved.skipBytes(6 * 4);
        assertEquals(0, saved.readInt());

        // restart keeps the RecordStores, so the new start reads the 0 back from cfg_0.
        game = game.restart().toMenu();
        assertEquals(0, game.num("soundState"));
    }

    @Test
    public void helpControlsHighscoresAndAboutOpenAndLeadBack() throws Exception {
        GameDriver game = GameDriver.start().toMenu();
        int[] entries = {3, 4, 5, 6};
        // The screen each of entries 3 to 6 opens, index for index.
        int[] screens = {12, 11, 13, 18};
        for (int i = 0; i < entries.length; i++) {
            game.setMenu(entries[i]);
            game.tap(GameDriver.FIRE);
            assertEquals(screens[i], game.screenId());
            game.tap(GameDriver.DOWN);
            assertTrue((Boolean) game.get("toggle"));
            // Even turns leave with FIRE and odd turns with SOFT_RIGHT, so each key is tried on
            // two screens.
            game.tap(i % 2 == 0 ? GameDriver.FIRE : GameDriver.SOFT_RIGHT);
            assertEquals(2, game.screenId());
        }
    }

    @Test
    public void pauseStopsPlayAndResumesFromPauseOrMenu() throws Exception {
        GameDriver game = GameDriver.start().toMenu().newGame();
        game.tap(GameDriver.SOFT_LEFT);
        assertEquals(7, game.screenId());
        int x = game.x();
        // While paused, ten frames with RIGHT held leave his place unchanged.
        game.hold(GameDriver.RIGHT, 10);
        assertEquals(x, game.x());
        game.tap(GameDriver.SOFT_LEFT);
        assertEquals(0, game.screenId());

        // The platform calls hideNotify when the canvas is hidden; called directly here, it pauses
        // the game just as the soft key does.
        GameDriver.call(game.screen, "hideNotify");
        assertEquals(7, game.screenId());
        game.tap(GameDriver.SOFT_RIGHT);
        assertEquals(2, game.screenId());
        // Leaving through the pause screen puts the menu on Continue, and FIRE takes the game up
        // where it stopped, so walking moves him on from x.
        assertEquals(0, game.num("menuIndex"));
        game.tap(GameDriver.FIRE);
        assertEquals(0, game.screenId());
        game.hold(GameDriver.RIGHT, 10);
        assertTrue(game.x() > x);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameDriver game = GameDriver.start().toMenu();
        game.setMenu(7);
        game.tap(GameDriver.FIRE);
        // Once the MIDlet has ended, the bridge holds no context for it.
        assertNull(MIDletBridge.getMIDletContext(game.midlet));
    }
}
