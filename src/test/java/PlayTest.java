/*
 * Plays level 1, and levels 3 and 4 reached through GameDriver.play, and sets LevelMap tiles and
 * Player fields by reflection to build each case: walking, crouching, jumping and the wall of
 * column 0; pickups and a locked door; punching an enemy and throwing shields at it; hits, a lost
 * life and game over; a turret shot; and riding a moving platform. Tiles are 24 pixels wide, so
 * column c begins at c*24 pixels, and every tile put in his path goes in row 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Playing a level: moving, pickups, fights, hits and death. */
public class PlayTest {

    /**
     * The tile code of a solid block, the one row 7, column 0 of level 1 holds.
     */
    private static final int SOLID = 28;

    @Test
    public void newGamePicksUnlockedWorldAndLoadsLevelOne() throws Exception {
        GameDriver game = GameDriver.start().toMenu();
        game.tap(GameDriver.FIRE);
        // From entry 1, New Game, FIRE opens the world choice (screen 10); RIGHT moves to a world
        // that is still locked, where FIRE changes nothing.
        assertEquals(10, game.screenId());
        game.tap(GameDriver.RIGHT);
        game.tap(GameDriver.FIRE);
        assertEquals("a locked world refuses", 10, game.screenId());
        game.tap(GameDriver.LEFT);
        game.tap(GameDriver.FIRE);
        game.waitForScreen(3);
        game.tap(GameDriver.FIRE);
        assertEquals(0, game.screenId());
        assertEquals(1, game.num("level"));
        assertEquals(1, game.num("bgWorld"));
        assertEquals(8, ((Number) game.field("LevelMap", "mapRows")).intValue());
        assertEquals(SOLID, game.tile(7, 0));
        assertEquals(5, game.tile(6, 4));
    }

    @Test
    public void walkingScrollsJumpingLandsAndWallsStop() throws Exception {
        GameDriver game = GameDriver.start().toMenu().newGame();
        int x = game.x();
        int y = game.y();
        game.hold(GameDriver.RIGHT, 20);
        // Twenty frames of walking move him more than 30 pixels and scroll the view.
        assertTrue(game.x() > x + 30);
        assertTrue(game.num("scrollOffsetX") > 0);

        x = game.x();
        game.press(GameDriver.DOWN);
        game.hold(GameDriver.RIGHT, 5);
        game.release(GameDriver.DOWN);
        // Player.updateMovement returns a speed of 0 while crouching, so RIGHT held together with
        // DOWN leaves x where it was.
        assertEquals("crouching, he stops", x, game.x());

        // A tap takes two frames, and after it he is in the air above the ground line y; land then
        // brings him back to exactly y.
        game.tap(GameDriver.UP);
        assertEquals(0, game.player("onGround"));
        assertTrue(game.y() < y);
        game.land();
        assertEquals(y, game.y());

        // Sixty frames of LEFT bring him to the wall, and five more leave x unchanged; x+4 >= 24
        // keeps him within 4 pixels of the wall's right edge at pixel 24.
        game.hold(GameDriver.LEFT, 60);
        x = game.x();
        game.hold(GameDriver.LEFT, 5);
        assertEquals("the wall of column 0 stops him", x, game.x());
        assertTrue(x + 4 >= 24);
    }

    @Test
    public void pickupsCountKeyOpensDoorAndPotionRefills() throws Exception {
        GameDriver game = GameDriver.start().toMenu().newGame();
        // Tile 11 at column 3 stops him before pixel 72: his x plus 20 stays below it.
        game.setTile(6, 3, 11);
        game.hold(GameDriver.RIGHT, 30);
        assertTrue("the locked door stops him", game.x() + 20 < 3 * 24);
        game.hold(GameDriver.LEFT, 20);

        game.setTile(6, 2, 8);
        game.setTile(6, 5, 7);
        game.setTile(6, 7, 2);
        game.setTile(6, 8, 10);
        // Shots start at 8 and energy at 20, so one shot pickup shows as 9 and the refill shows as
        // 60, his starting energy.
        game.setPlayer("shots", 8);
        game.setPlayer("energy", 20);
        // Walking past column 8 (pixel 192) crosses the four tiles set just above; with the key
        // taken, the door tile at column 3 turns to 0.
        game.holdUntil(GameDriver.RIGHT, () -> game.x() > 8 * 24);
        assertEquals(1, game.player("hasKey"));
        assertEquals(0, game.tile(6, 3));
        assertEquals("coin 10 and gold 50", 60, game.num("coinPoints"));
        assertEquals(9, game.player("shots"));
        assertEquals(60, game.player("energy"));
    }

    @Test
    public void punchAndShieldKillEnemyForItsPointsAndThrowTakesShot() throws Exception {
        GameDriver game = GameDriver.start().toMenu().newGame();
        // He walks past column 7 (pixel 168), jumps right for two frames, then walks on until he
        // lands past column 9 (pixel 216), where an enemy appears.
        game.holdUntil(GameDriver.RIGHT, () -> game.x() > 7 * 24);
        game.hold(GameDriver.JUMP_RIGHT, 2);
        game.holdUntil(GameDriver.RIGHT, () -> game.player("onGround") == 1 && game.x() > 9 * 24);
        game.until(() -> ((Number) game.field("EnemyManager", "enemyCount")).intValue() == 1);
        Object enemy = ((Object[]) game.field("EnemyManager", "enemies"))[0];
        game.until(() -> GameDriver.num(enemy, "worldX") - game.x() < 24);
        game.tap(GameDriver.FIRE);
        // Player.ATTACK_FRAMES is 6, so the six frames after the tap outlast the punch; one punch
        // leaves the enemy at health 2.
        game.frames(6);
        assertEquals(2, GameDriver.num(enemy, "health"));

        // Shields are thrown until his shot count falls to 2; they finish the enemy, it leaves the
        // list, and its 10 points are added.
        game.holdUntil(GameDriver.SHOOT, () -> game.player("shots") == 2);
        game.until(() -> GameDriver.num(enemy, "health") <= 0);
        game.until(() -> ((Number) game.field("EnemyManager", "enemyCount")).intValue() == 0);
        assertEquals(10, game.num("enemyPoints"));

        // the next shield flies on until the block at column 15 stops it
        Object shield = game.get("shieldLayer");
        game.holdUntil(GameDriver.SHOOT, () -> (Boolean) GameDriver.call(shield, "isVisible"));
        // In every frame the shield flies, it stays left of column 15 (pixel 360); this last throw
        // brings his shots down to 1.
        while ((Boolean) GameDriver.call(shield, "isVisible")) {
            assertTrue(GameDriver.num(shield, "worldX") < 15 * 24);
            game.frame();
        }
        assertEquals(1, game.player("shots"));
    }

    @Test
    public void hitsTakeEnergyAndLastOneCostsLifeThenGameOver() throws Exception {
        GameDriver game = GameDriver.start().toMenu().newGame();
        // Tile 3 at column 2 gives one hit, Player.DAMAGE: 10 of his 60 energy.
        game.setTile(6, 2, 3);
        game.holdUntil(GameDriver.RIGHT, () -> game.player("energy") < 60);
        assertEquals(50, game.player("energy"));
        assertTrue("the hit marker", (Boolean) GameDriver.call(game.get("hitMarkerLayer"), "isVisible"));

        // Player.SAFE_FRAMES gives 20 frames without harm, and the 25 frames walked carry him past
        // that tile before energy is set to 10 for the hit at column 8.
        game.hold(GameDriver.RIGHT, 25);
        game.setPlayer("energy", 10);
        game.setTile(6, 8, 3);
        // That hit takes his last energy: screen 5, one life fewer, then screen 6, and the level
        // starts again with full energy at x 24.
        game.holdUntil(GameDriver.RIGHT, () -> game.screenId() == 5);
        assertEquals(2, game.player("lives"));
        game.waitForScreen(6);
        game.waitForScreen(0);
        assertEquals(60, game.player("energy"));
        assertEquals(24, game.x());

        game.land();
        // With no lives left, the same final hit leads to screen 15 instead.
        game.setPlayer("lives", 0);
        game.setPlayer("energy", 10);
        game.setTile(6, 2, 3);
        game.hold(GameDriver.RIGHT, 8);
        game.waitForScreen(15);
    }

    @Test
    public void turretShotHurts() throws Exception {
        // On level 4, once he is past column 11 (pixel 264), a turret shot reaches him and takes
        // 10 energy.
        GameDriver game = GameDriver.start().toMenu().play(4);
        game.holdUntil(GameDriver.RIGHT, () -> game.x() > 11 * 24);
        game.until(() -> game.player("energy") < 60);
        assertEquals(50, game.player("energy"));
    }

    @Test
    public void movingPlatformCarriesHimOverThePit() throws Exception {
        // On level 3 he walks, jumps right onto a pillar and stops when his right side, x+20,
        // comes within 3 pixels of column 5 (pixel 120), standing at y 96.
        GameDriver game = GameDriver.start().toMenu().play(3);
        game.hold(GameDriver.RIGHT, 10);
        game.hold(GameDriver.JUMP_RIGHT, 2);
        game.press(GameDriver.RIGHT);
        game.until(() -> game.player("onGround") == 1);
        game.until(() -> game.x() + 20 >= 5 * 24 - 3);
        game.release(GameDriver.RIGHT);
        assertEquals("on the pillar", 4 * 24, game.y());
        Object platform = ((Object[]) game.field("LevelMap", "spawnedSprites"))[0];
        // He waits until the platform is at worldX 120, beside the pillar, then jumps right onto
        // it; platformSpeed turns nonzero once Enemy2.checkHit finds his feet on its top.
        game.until(() -> GameDriver.num(platform, "worldX") == 5 * 24);
        game.press(GameDriver.RIGHT);
        game.hold(GameDriver.JUMP_RIGHT, 2);
        game.until(() -> game.player("platformSpeed") != 0);
        game.release(GameDriver.RIGHT);
        // Enemy2.patrol negates speed when blocked, so the first turn below 0 marks the far end
        // and the next turn above 0 the near end; by then he has been carried back more than 48
        // pixels (two tiles), still at the pillar's height.
        game.until(() -> GameDriver.num(platform, "speed") < 0);
        int far = game.x();
        game.until(() -> GameDriver.num(platform, "speed") > 0);
        assertTrue("carried from the far end to the near one", game.x() < far - 48);
        assertEquals(4 * 24, game.y());
    }
}
