import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the real MIDlet in MicroEmulator's headless host (one per test class, as surefire
 * forks a JVM per class), presses keys through the host's display and reads its screen.
 */
final class GameDriver {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    static void launch() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--appclassloader", "system", "cMIDlet" });
        waitFor("the first frame", () -> Game.started && DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage() != null);
    }

    /** Presses and releases a key, then waits for the game to see it. */
    static void press(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        ticks(3);
    }

    static void hold(int keyCode) {
        display().keyPressed(keyCode);
    }

    static void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** Turns the story pages until the level with that id is played. */
    static void playLevel(int id) {
        waitFor("level " + id, () -> {
            if (Game.gameState == 3) {
                press(Canvas.KEY_NUM5);
            }
            return Game.gameState == 7 && Game.levelId == id;
        });
    }

    /**
     * Opens the pause menu on level 11 and chooses the item that many lines down, which must end
     * the MIDlet: the host drops it and the game loop stops.
     */
    static void chooseFromMenu(int down) {
        launch();
        playLevel(11);
        press(Canvas.KEY_STAR);
        for (int i = 0; i < down; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof cMIDlet));
        waitFor("the loop to stop", () -> {
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement frame : stack) {
                    if (frame.getClassName().equals("Game") && frame.getMethodName().equals("run")) {
                        return false;
                    }
                }
            }
            return true;
        });
    }

    static Actor player() {
        return GameWorld.actors[0];
    }

    /** Puts the player at (x, y) px, standing, facing right. */
    static void placePlayer(int x, int y) {
        Actor player = player();
        player.posX = x << 8;
        player.posY = y << 8;
        player.setFacing(false);
        player.setAnimation(0, 1);
        waitFor("the camera to settle", () -> {
            int before = GameWorld.cameraX;
            ticks(2);
            return before == GameWorld.cameraX;
        });
    }

    /** Walks up to the enemy and swings until the condition holds, keeping the player alive. */
    static void attackUntil(Actor enemy, String what, BooleanSupplier condition) {
        Actor player = player();
        waitFor(what, () -> {
            Game.stats[1] = 100;
            int key = (enemy.posX >> 8) < (player.posX >> 8) ? LEFT : RIGHT;
            hold(key);
            for (int i = 0; i < 20 && Math.abs((enemy.posX >> 8) - (player.posX >> 8)) > 28; i++) {
                ticks(1);
            }
            release(key);
            hold(FIRE);
            ticks(2);
            release(FIRE);
            ticks(4);
            return condition.getAsBoolean();
        });
    }

    static Actor actorOfKind(int kind) {
        for (int i = 0; i < GameWorld.actorCount; i++) {
            if (GameWorld.actors[i] != null && GameWorld.actors[i].kind == kind) {
                return GameWorld.actors[i];
            }
        }
        return null;
    }

    static void ticks(int n) {
        sleep(n * 50 + 20);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    /** The screen as the host shows it, 0xRRGGBB a pixel. */
    static int pixel(int x, int y) {
        return screen().getRGB(x, y) & 0xFFFFFF;
    }

    /** How many pixels of the colour lie in the box. */
    static int count(int colour, int x, int y, int w, int h) {
        BufferedImage screen = screen();
        int n = 0;
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                if ((screen.getRGB(i, j) & 0xFFFFFF) == colour) {
                    n++;
                }
            }
        }
        return n;
    }

    private static BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
