import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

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
        // Until the game paints, the host shows its own screen; the story page's strip is black.
        waitFor("the game's first frame", () -> Game.graphics != null && DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage() != null
                && count(0, 0, 204, 176, 16) == 176 * 16);
    }

    /**
     * Presses and releases a key, then waits until the host has handed both to the game and a
     * tick of the game has taken the key.
     */
    static void press(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        onEventThread(() -> { });
        waitFor("the game to take key " + keyCode, () -> lastKey() == 0);
    }

    private static int lastKey() {
        return (Integer) field(Game.class, "lastKey");
    }

    /** A private static field of the game's classes. */
    static Object field(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether each slot of GameWorld's actor pool is marked in use exactly while an actor holds it. */
    static boolean poolMatchesActors() {
        return betweenTicks(() -> {
            Actor[] pool = (Actor[]) field(GameWorld.class, "actorPool");
            boolean[] inUse = (boolean[]) field(GameWorld.class, "poolInUse");
            for (int k = 0; k < pool.length; k++) {
                boolean held = false;
                for (int i = 0; i < GameWorld.actorCount; i++) {
                    held |= GameWorld.actors[i] == pool[k];
                }
                if (held != inUse[k]) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Tells the condition under the game's lock, so never in the middle of a tick or a paint. */
    static boolean betweenTicks(BooleanSupplier condition) {
        synchronized (field(Game.class, "lock")) {
            return condition.getAsBoolean();
        }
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
     * the MIDlet: the host drops it and the game loop stops. The choosing key is not awaited, as
     * the host may stop handing on events once the MIDlet ends.
     */
    static void chooseFromMenu(int down) {
        launch();
        playLevel(11);
        press(Canvas.KEY_STAR);
        for (int i = 0; i < down; i++) {
            press(DOWN);
        }
        hold(FIRE);
        release(FIRE);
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

    /** Puts the player at (x, y) px, standing, facing right, and waits for the camera. */
    static void placePlayer(int x, int y) {
        Actor player = player();
        player.posX = x << 8;
        player.posY = y << 8;
        player.setFacing(false);
        player.setAnimation(0, 1);
        // At rest the camera holds the player facingStep px off centre, inside the map.
        waitFor("the camera to settle", () -> {
            int cameraX = Math.max(0, Math.min((player.posX >> 8) - 88 + player.facingStep, Game.mapColumns[0] * 16 - 176));
            int cameraY = Math.max(0, Math.min((player.posY >> 8) - 102, Game.mapRows[0] * 16 - 204));
            return GameWorld.cameraX == cameraX && GameWorld.cameraY == cameraY;
        });
    }

    /** Holds UP until the player, standing on the ground at y 175, has left it. */
    static void jump() {
        hold(UP);
        waitFor("the jump", () -> (player().posY >> 8) < 175);
        release(UP);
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
        return count(screen(), colour, x, y, w, h);
    }

    static int count(BufferedImage screen, int colour, int x, int y, int w, int h) {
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

    /**
     * A copy of the screen, taken on the host's event thread between two of its events, as the
     * game paints on that thread straight into the screen.
     */
    static BufferedImage screen() {
        AtomicReference<BufferedImage> copy = new AtomicReference<BufferedImage>();
        onEventThread(() -> {
            BufferedImage image = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
            copy.set(new BufferedImage(image.getColorModel(), image.copyData(null), image.isAlphaPremultiplied(), null));
        });
        return copy.get();
    }

    /** Runs the code on the host's event thread, where the game paints, and waits for it. */
    static void onEventThread(Runnable code) {
        AtomicBoolean done = new AtomicBoolean();
        Display.getDisplay(cMIDlet.instance).callSerially(() -> {
            code.run();
            done.set(true);
        });
        waitFor("the event thread", done::get);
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
