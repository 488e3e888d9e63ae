/*
 * Drives the running game through level 11 and checks its behaviour by reading screen pixels and
 * the game's static fields. The tests share one game launched once and run in name order, so each
 * starts where the one before left the player and camera. Positions are fixed-point with 8
 * fractional bits, so `>> 8` gives pixels, and subtracting `cameraX`/`cameraY` turns world pixels
 * into screen pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Launch, playing level 11, the status strip and the screen flash.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    /**
     * RGB colours compared directly with screen pixels, so sky, ground and player are recognised
     * by exact colour.
     */
    private static final int SKY = 0x6090D0;
    private static final int GROUND = 0x705030;
    private static final int PLAYER = 0x2846DC;

    @BeforeClass
    public static void launch() {
        GameDriver.launch();
    }

    @Test
    public void a_launchShowsTheStoryPageThenLevel11() {
        assertEquals(3, Game.gameState);
        // The 160×12 box starts all black (colour 0); the wait ends once more than 20 of its 1920
        // pixels are no longer black, meaning letters have been drawn.
        GameDriver.waitFor("the page typed out past the fade-in", () -> GameDriver.count(0, 8, 8, 160, 12) < 160 * 12 - 20);
        GameDriver.playLevel(11);
        GameDriver.waitFor("the level drawn", () -> GameDriver.pixel(100, 20) == SKY);
        Actor player = GameDriver.player();
        assertEquals(40, player.posX >> 8);
        assertEquals(SKY, GameDriver.pixel(100, 20));
        // Ground starts at world row 176, so 4 px below it on screen must be ground colour.
        assertEquals(GROUND, GameDriver.pixel(100, 176 - GameWorld.cameraY + 4));
        // Samples the player sprite 12 px above its feet.
        assertEquals(PLAYER, GameDriver.pixel((player.posX >> 8) - GameWorld.cameraX, (player.posY >> 8) - GameWorld.cameraY - 12));
        // The status strip is the 16 rows below the 204-row play area.
        assertTrue("status strip text", GameDriver.count(0xFFFFFF, 0, 204, 176, 16) > 20);
    }

    @Test
    public void b_holdingRightWalksAndTheCameraFollows() {
        Actor player = GameDriver.player();
        int cameraBefore = GameWorld.cameraX;
        GameDriver.hold(GameDriver.RIGHT);
        // Both must hold, so a player walking while the camera stays put does not end the wait.
        GameDriver.waitFor("walking right with the camera", () -> (player.posX >> 8) > 80 && GameWorld.cameraX > cameraBefore);
        GameDriver.release(GameDriver.RIGHT);
        // The camera looks ahead of the player, 44 px to the side it faces.
        GameDriver.waitFor("the camera to settle", () -> GameWorld.cameraX == (player.posX >> 8) - 88 + 44);
    }

    @Test
    public void c_jumpRisesAndLands() {
        // Cue 0 has been seen, so it stays away while these tests move about.
        Game.stage = 1;
        Actor player = GameDriver.player();
        // A y of 175 is one pixel above ground row 176, so the player stands on the floor.
        GameDriver.placePlayer(120, 175);
        GameDriver.hold(GameDriver.UP);
        GameDriver.waitFor("the jump", () -> (player.posY >> 8) < 160);
        GameDriver.release(GameDriver.UP);
        GameDriver.waitFor("the landing", () -> player.state == 0);
        assertEquals(175, player.posY >> 8);
        assertTrue("moved forward while in the air", (player.posX >> 8) > 150);
    }

    @Test
    public void d_terrainRules() {
        Actor player = GameDriver.player();
        // The slope (tile type 5, cols 14) carries the player up onto the plateau at row 10.
        GameDriver.placePlayer(200, 175);
        GameDriver.hold(GameDriver.RIGHT);
        GameDriver.waitFor("the slope", () -> (player.posX >> 8) >= 240);
        GameDriver.release(GameDriver.RIGHT);
        // Assuming 16-pixel tiles, the plateau at row 10 starts at y 160, so standing on it puts
        // the feet at 159.
        assertEquals(159, player.posY >> 8);
        // The one-way platform (type 4, row 9) lets a jump pass up through it and holds the landing.
        GameDriver.placePlayer(380, 175);
        GameDriver.jump();
        GameDriver.waitFor("the landing", () -> player.state == 0);
        // The one-way platform at row 9 starts at y 144, so the feet land at 143.
        assertEquals(143, player.posY >> 8);
        assertEquals(4, player.downContact);
        // Jumping against the three-tile wall at col 36 hangs on its ledge; UP climbs onto it.
        GameDriver.placePlayer(560, 175);
        GameDriver.hold(GameDriver.RIGHT);
        GameDriver.waitFor("the wall", () -> player.rightContact == 3);
        GameDriver.hold(GameDriver.UP);
        GameDriver.waitFor("the climb", () -> player.state == 28);
        GameDriver.release(GameDriver.UP);
        GameDriver.release(GameDriver.RIGHT);
        GameDriver.waitFor("standing on the ledge", () -> player.state == 0);
        // The ledge top is row 8 (y 128), giving 127; col 36 starts at x 576.
        assertEquals(127, player.posY >> 8);
        assertTrue("on the wall's top", (player.posX >> 8) >= 576);
    }

    @Test
    public void e_fallingIntoThePitCostsTenHpAndPutsThePlayerBack() {
        Actor player = GameDriver.player();
        GameDriver.placePlayer(740, 175);
        GameDriver.hold(GameDriver.RIGHT);
        GameDriver.waitFor("a few steps", () -> (player.posX >> 8) >= 748);
        GameDriver.release(GameDriver.RIGHT);
        // Waits until `lastTileX` has caught up with the standing position, so the respawn point
        // read below is current.
        GameDriver.waitFor("standing", () -> player.state == 0 && Game.lastTileX == player.posX >> 8);
        int hp = Game.stats[1];
        int lastX = Game.lastTileX;
        // A jump without a held direction falls short, into the pit at cols 50-53.
        GameDriver.jump();
        GameDriver.waitFor("the fall", () -> Game.stats[1] < hp);
        assertEquals(hp - 10, Game.stats[1]);
        // The respawn lands 5 px behind the last recorded standing x.
        assertEquals(lastX - 5, player.posX >> 8);
        GameDriver.waitFor("the landing", () -> player.state == 0);
        assertEquals(175, player.posY >> 8);
    }

    @Test
    public void f_statusStripFollowsHpAndEnergyRefillsWhileIdle() {
        int[] before = strip();
        // Lowering `stats[1]` (HP) by 50 must redraw the strip's pixels.
        Game.stats[1] -= 50;
        GameDriver.waitFor("the HP figure to change", () -> !java.util.Arrays.equals(before, strip()));
        // Energy (`stats[3]`) is set 10 below its maximum (`stats[4]`) and must climb back while
        // the player is idle.
        Game.stats[3] = Game.stats[4] - 10;
        GameDriver.waitFor("energy to refill", () -> Game.stats[3] == Game.stats[4]);
    }

    @Test
    public void g_flashFillsTheNextFrame() {
        Game.flash(0xFF0000, 10);
        // Every pixel of the 176×204 play area turns red; the strip below is not counted.
        GameDriver.waitFor("the red frames", () -> GameDriver.count(0xFF0000, 0, 0, 176, 204) == 176 * 204);
        GameDriver.waitFor("the flash to end", () -> GameDriver.pixel(100, 20) == SKY);
    }

    private static int[] strip() {
        // A scan width of 176 packs the strip's rows into one array of 176×16 ints for comparison.
        return GameDriver.screen().getRGB(0, 204, 176, 16, null, 0, 176);
    }
}
