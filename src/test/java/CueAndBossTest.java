import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The story cues of levels 11 and 12, the way from level 11 to 12, the boss and the ending.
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
        assertTrue(GameWorld.cameraX > 150);
        int x = player.posX;
        GameDriver.waitFor("its text", () -> GameDriver.count(0xFFFFFF, 8, 8, 160, 40) > 30);
        assertEquals("the world stands still", x, player.posX);
        closeCue();
        assertEquals(1, Game.stage);
        GameDriver.hold(GameDriver.RIGHT);
        GameDriver.waitFor("walking on", () -> (player.posX >> 8) > 300);
        GameDriver.release(GameDriver.RIGHT);
        assertFalse(Game.frozen);
        assertEquals(1, Game.stage);
    }

    @Test
    public void b_theEndOfLevel11LeadsToLevel12sStory() {
        GameDriver.placePlayer(1850, 175);
        GameDriver.hold(GameDriver.RIGHT);
        GameDriver.waitFor("level 11 to end", () -> Game.gameOver);
        GameDriver.release(GameDriver.RIGHT);
        GameDriver.waitFor("the story page", () -> Game.gameState == 3);
        GameDriver.playLevel(12);
        assertEquals(250, Game.bossHp);
        assertEquals(100, Game.stats[1]);
    }

    @Test
    public void c_cue2ShowsOnLevel12() {
        GameDriver.hold(GameDriver.RIGHT);
        GameDriver.waitFor("cue 2", () -> Game.frozen);
        GameDriver.release(GameDriver.RIGHT);
        closeCue();
        assertEquals(2, Game.stage);
    }

    @Test
    public void d_theBossLosesHpOnEachHitAndItsSecondDepletionEndsTheLevel() {
        GameDriver.placePlayer(1050, 175);
        Actor boss = GameDriver.actorOfKind(3);
        int[] bossHp = { Game.bossHp };
        GameDriver.attackUntil(boss, "the boss beaten", () -> {
            assertTrue("bossHp never rises", Game.bossHp <= bossHp[0] || Game.bossHp == 0);
            bossHp[0] = Game.bossHp;
            return Game.gameOver;
        });
        assertTrue(Game.levelComplete);
        assertFalse(boss.flags[3]);
        GameDriver.waitFor("the ending page", () -> Game.gameState == 3);
    }

    @Test
    public void e_theEndingPageLeadsToANewGame() {
        assertEquals(2, Game.stage);
        GameDriver.waitFor("a new game", () -> {
            GameDriver.press(Canvas.KEY_NUM0);
            return Game.stage == 0;
        });
        assertEquals(3, Game.gameState);
        assertEquals(0, Game.unlocked[1]);
        GameDriver.playLevel(11);
    }
}
