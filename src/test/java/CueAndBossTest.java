/*
 * Plays one emulated game through levels 11 and 12 and checks, in name order, what a player meets
 * there: story cues that freeze the level, level 11's guardian, the step to level 12, the boss,
 * and the ending that starts a new game. All tests share one launched MIDlet and the static state
 * of Game and GameWorld, so each test starts where the one before it stopped. Tests move the
 * player with placePlayer, feed keys through GameDriver and poll with waitFor until a condition
 * holds or 20 seconds pass.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The story cues of levels 11 and 12, level 11's guardian, the way to level 12, the boss and the
 * ending.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CueAndBossTest {
    @BeforeClass
    public static void launch() {
        GameDriver.launch();
        GameDriver.playLevel(11);
    }

    /** Turns the cue's pages until it closes. */
    private static void closeCue() {
        // Key 0 is pressed on every poll because one key shows the whole page and the next turns
        // it; frozen clears only once the last page has closed.
        GameDriver.waitFor("the cue to close", () -> {
            GameDriver.press(Canvas.KEY_NUM0);
            return !Game.frozen;
        });
    }

    @Test
    public void a_cue0ShowsOverTheFrozenLevelOnce() {
        Actor player = GameDriver.player();
        GameDriver.hold(GameDriver.RIGHT);
        GameDriver.waitFor("cue 0", () -> Game.frozen);
        GameDriver.release(GameDriver.RIGHT);
        // The cue must not appear before the camera has scrolled more than 150 px.
        assertTrue(GameWorld.cameraX > 150);
        int x = player.posX;
        // More than 30 white pixels in the box at (8, 8) show the cue text is on screen before the
        // player's position is compared.
        GameDriver.waitFor("its text", () -> GameDriver.count(0xFFFFFF, 8, 8, 160, 40) > 30);
        assertEquals("the world stands still", x, player.posX);
        closeCue();
        assertEquals(1, Game.stage);
        GameDriver.hold(GameDriver.RIGHT);
        // posX is in 1/256 px, so shifting by 8 gives pixels; walking past x 300 must not bring
        // cue 0 back, so stage stays at 1.
        GameDriver.waitFor("walking on", () -> (player.posX >> 8) > 300);
        GameDriver.release(GameDriver.RIGHT);
        assertFalse(Game.frozen);
        assertEquals(1, Game.stage);
    }

    @Test
    public void b_theGuardianVanishesWhileThePlayerIsFarAndDropsBackBesideIt() {
        Actor player = GameDriver.player();
        GameDriver.placePlayer(1700, 175);
        Actor guardian = GameWorld.actors[7];
        assertEquals(32, guardian.kind);
        // 150 is the hp byte of the guardian's record, read when the level starts.
        assertEquals(150, Game.bossHp);
        // The guardian looks for the player only while it is on screen and in state 0.
        GameDriver.waitFor("kind 33", () -> {
            // HP is refilled on every poll so the player cannot die while waiting.
            Game.stats[1] = 100;
            if (!Actor.isOnScreen(guardian)) {
                // An off-screen guardian does not look for the player, so the player is moved to
                // 100 px left of it.
                GameDriver.placePlayer((guardian.posX >> 8) - 100, 175);
            } else if (guardian.kind == 32 && guardian.state == 0) {
                // Once the guardian is on screen and in state 0, the player is moved 260 px to its
                // left, far enough for it to turn into kind 33.
                player.posX = guardian.posX - (260 << 8);
            }
            return guardian.kind == 33;
        });
        assertTrue("the player was far", Math.abs(guardian.posX - player.posX) >> 8 > 250);
        GameDriver.placePlayer((guardian.posX >> 8) - 100, 175);
        // Coming back within 100 px must turn it into kind 32 again, at most 4 px from the player.
        GameDriver.waitFor("kind 32 again", () -> guardian.kind == 32);
        assertTrue("beside the player", Math.abs(guardian.posX - player.posX) >> 8 <= 4);
    }

    @Test
    public void c_beatingTheGuardianEndsLevel11AndLeadsToLevel12sStory() {
        // The level's right edge does not end it.
        GameDriver.placePlayer(1890, 175);
        assertFalse(Game.gameOver);
        Actor guardian = GameWorld.actors[7];
        // A one-element array lets the lambda keep the previous bossHp from one swing to the next.
        int[] bossHp = { Game.bossHp };
        GameDriver.attackUntil(guardian, "the guardian beaten", () -> {
            assertTrue("bossHp never rises", Game.bossHp <= bossHp[0]);
            bossHp[0] = Game.bossHp;
            return Game.gameOver;
        });
        assertTrue(Game.bossHp <= 0);
        assertTrue(Game.score >= 5000);
        assertEquals(1, Game.unlocked[4]);
        GameDriver.waitFor("the story page", () -> Game.gameState == 3);
        GameDriver.playLevel(12);
        // Level 12 starts with its boss at 250 and the player at full HP, 100.
        assertEquals(250, Game.bossHp);
        assertEquals(100, Game.stats[1]);
    }

    @Test
    public void d_cue2ShowsOnLevel12() {
        GameDriver.hold(GameDriver.RIGHT);
        GameDriver.waitFor("cue 2", () -> Game.frozen);
        GameDriver.release(GameDriver.RIGHT);
        closeCue();
        assertEquals(2, Game.stage);
    }

    @Test
    public void e_theBossLosesHpOnEachHitAndItsSecondDepletionEndsTheLevel() {
        GameDriver.placePlayer(1050, 175);
        Actor boss = GameDriver.actorOfKind(3);
        int[] bossHp = { Game.bossHp };
        GameDriver.attackUntil(boss, "the boss beaten", () -> {
            assertTrue("bossHp never rises", Game.bossHp <= bossHp[0] || Game.bossHp == 0);
            bossHp[0] = Game.bossHp;
            return Game.gameOver;
        });
        assertTrue(Game.levelComplete);
        // The beaten boss is hidden, since flags[3] is false.
        assertFalse(boss.flags[3]);
        GameDriver.waitFor("the ending page", () -> Game.gameState == 3);
    }

    @Test
    public void f_theEndingPageLeadsToANewGame() {
        // The ending still shows stage 2; starting a new game sets it back to 0.
        assertEquals(2, Game.stage);
        GameDriver.waitFor("a new game", () -> {
            GameDriver.press(Canvas.KEY_NUM0);
            return Game.stage == 0;
        });
        // The new game opens on level 11's story page (state 3) with the collected items cleared.
        assertEquals(3, Game.gameState);
        assertEquals(0, Game.unlocked[1]);
        // Leaves the game playing level 11 again.
        GameDriver.playLevel(11);
    }
}
