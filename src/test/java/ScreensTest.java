import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Story pages and their layout, the pause menu with its help text, and the host pausing the MIDlet
 * and hiding and showing the canvas.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {
    @BeforeClass
    public static void launch() {
        GameDriver.launch();
    }

    /** Lit pixels at the start of a story page's text line n, counted from 0. */
    private static int line(int n) {
        return 16 * FontConfig.lineHeight - GameDriver.count(0, 8, 8 + n * FontConfig.lineHeight, 16, FontConfig.lineHeight);
    }

    /** The mean row of the menu's marked (yellow) line. */
    private static int markedRow() {
        BufferedImage screen = GameDriver.screen();
        int sum = 0;
        int n = 0;
        for (int y = 0; y < 204; y++) {
            int count = GameDriver.count(screen, 0xFFFF00, 30, y, 116, 1);
            sum += y * count;
            n += count;
        }
        return n == 0 ? -1 : sum / n;
    }

    /**
     * Level 11's story has two pages: six lines, then seven, of which the sixth is empty.
     */
    @Test
    public void a_theStoryPagesTypeOutAndKeysShowAndTurnThemThenStartTheLevel() {
        GameDriver.waitFor("the first letters", () -> GameDriver.count(0, 8, 8, 160, FontConfig.lineHeight) < 160 * FontConfig.lineHeight);
        assertEquals("the last line is not typed yet", 0, line(5));
        GameDriver.press(Canvas.KEY_NUM1);
        GameDriver.waitFor("the whole page", () -> line(5) > 0);
        assertEquals(0, line(6));
        GameDriver.press(Canvas.KEY_NUM1);
        GameDriver.waitFor("the second page", () -> line(5) == 0);
        GameDriver.press(Canvas.KEY_NUM1);
        GameDriver.waitFor("the whole second page", () -> line(6) > 0);
        assertEquals(3, Game.gameState);
        GameDriver.press(Canvas.KEY_NUM1);
        GameDriver.waitFor("level 11", () -> Game.gameState == 7 && Game.levelId == 11);
    }

    @Test
    public void b_thePauseMenuHelpAndContinue() {
        Actor player = GameDriver.player();
        GameDriver.press(Canvas.KEY_STAR);
        assertTrue(Game.paused);
        GameDriver.waitFor("the menu", () -> markedRow() > 0);
        int continueRow = markedRow();
        int x = player.posX;
        GameDriver.hold(GameDriver.RIGHT);
        GameDriver.ticks(8);
        GameDriver.release(GameDriver.RIGHT);
        assertEquals("the game stands still", x, player.posX);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.waitFor("Help marked", () -> markedRow() == continueRow + 20);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the help text", () -> GameDriver.count(0xFFFFFF, 0, 0, 176, 204) > 30);
        assertEquals(-1, markedRow());
        int[] rows = new int[2];
        GameDriver.waitFor("the help text to scroll", () -> {
            rows[0] = firstTextRow();
            GameDriver.ticks(4);
            rows[1] = firstTextRow();
            return rows[1] < rows[0];
        });
        GameDriver.press(Canvas.KEY_NUM0);
        GameDriver.waitFor("back in the menu", () -> markedRow() == continueRow + 20);
        GameDriver.press(GameDriver.UP);
        GameDriver.waitFor("Continue marked", () -> markedRow() == continueRow);
        GameDriver.press(Canvas.KEY_NUM5);
        assertFalse(Game.paused);
        GameDriver.hold(GameDriver.RIGHT);
        GameDriver.waitFor("walking again", () -> player.posX > x);
        GameDriver.release(GameDriver.RIGHT);
    }

    @Test
    public void c_pausingTheMidletOrHidingTheCanvasPausesAndShowingItClearsHeldKeys() throws Exception {
        assertFalse(Game.paused);
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(Game.paused);
        MIDletBridge.getMIDletAccess().startApp();
        GameDriver.press(Canvas.KEY_NUM5);
        assertFalse(Game.paused);
        GameDriver.hold(GameDriver.RIGHT);
        GameDriver.waitFor("the held key", () -> Game.heldKeys != 0);
        Display display = Display.getDisplay(cMIDlet.instance);
        display.setCurrent(new Form("elsewhere"));
        GameDriver.waitFor("the pause", () -> Game.paused);
        display.setCurrent(cMIDlet.canvas);
        GameDriver.waitFor("held keys cleared", () -> Game.heldKeys == 0 && !Game.keyHeld);
    }

    @Test
    public void d_aStyleMarkIsTakenOutAndKeepsTheTextBeforeIt() {
        String[][][] pages = new String[1][][];
        GameDriver.onEventThread(() -> {
            TextPager.reset(false);
            TextPager.drawPageText(Image.createImage(176, 204).getGraphics(), "ab\u0001cd ef", 0xFFFFFF, 8, 8, 160, 188);
            pages[0] = (String[][]) GameDriver.field(TextPager.class, "pages");
            TextPager.reset(false);
        });
        assertEquals("abcd ef", pages[0][0][0]);
    }

    private static int firstTextRow() {
        BufferedImage screen = GameDriver.screen();
        for (int y = 0; y < 204; y++) {
            if (GameDriver.count(screen, 0xFFFFFF, 0, y, 176, 1) > 0) {
                return y;
            }
        }
        return 204;
    }
}
