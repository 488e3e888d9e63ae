/*
 * Draws full-screen black fades, one step per call to updateFade, keeping the step position in the
 * static phase and counter fields. Because that state is static, only one fade can run at a time.
 * The case is chosen by startPhase + phase, and the method returns true when a sequence ends.
 */
import javax.microedition.lcdui.Graphics;

public final class FadeTransition {
    private static int phase = 0;
    private static int counter = 0;
    private static boolean finished;

    /**
     * x, y, width and height are ignored, so the whole view is always covered. Fully opaque colors
     * use fillRect, and a zero alpha draws nothing.
     */
    private static void fillWithAlpha(Graphics graphics, int x, int y, int width, int height, int color) {
        if ((color & 0xFF000000) == 0xFF000000) {
            graphics.setColor(color);
            graphics.fillRect(0, 0, Game.viewWidth, Game.viewHeight);
            return;
        }
        if ((color & 0xFF000000) != 0) {
            final int[] array = new int[Game.viewWidth * Game.viewHeight];
            array[0] = color;
            // Fill the whole buffer by doubling the copied region each pass
            int filled = 1;
            while (filled < array.length) {
                int chunk = filled;
                if (filled + chunk > array.length) {
                    chunk = array.length - filled;
                }
                System.arraycopy(array, 0, array, filled, chunk);
                filled += chunk;
            }
            graphics.drawRGB(array, 0, Game.viewWidth, 0, 0, Game.viewWidth, Game.viewHeight, true);
        }
    }

    /**
     * startPhase 0 fades in from black, waits six ticks, and then either ends or fades out when
     * fadeOut is set. startPhase 4 only fades in, once.
     */
    public static final boolean updateFade(Graphics graphics, boolean fadeOut, int startPhase) {
        switch (startPhase + FadeTransition.phase) {
            case 0:
                // Alpha repeats the nibble 15 - counter. For example, counter 5 gives 0xAA000000.
                // Counter runs 0 to 15, so this step takes 16 calls, ending fully transparent.
                fillWithAlpha(graphics, 0, 0, Game.viewWidth, Game.viewHeight, 15 - FadeTransition.counter << 28 | 15 - FadeTransition.counter << 24);
                if (FadeTransition.counter >= 15) {
                    FadeTransition.counter = 0;
                    ++FadeTransition.phase;
                    break;
                }
                ++FadeTransition.counter;
                break;
            case 1:
                // The wait uses the shared TickCounter, so other callers of isSixthTick shorten
                // it.
                if (TickCounter.isSixthTick(6)) {
                    if (!fadeOut) {
                        FadeTransition.phase = 0;
                        return true;
                    }
                    ++FadeTransition.phase;
                    break;
                }
                break;
            case 2:
                // With the counter rising, this step darkens from clear to opaque black.
                fillWithAlpha(graphics, 0, 0, Game.viewWidth, Game.viewHeight, FadeTransition.counter << 28 | FadeTransition.counter << 24);
                if (FadeTransition.counter >= 15) {
                    FadeTransition.counter = 0;
                    ++FadeTransition.phase;
                    break;
                }
                ++FadeTransition.counter;
                break;
            case 3:
                // Counter was reset to 0 above, so this draws one fully opaque black frame before
                // ending.
                fillWithAlpha(graphics, 0, 0, Game.viewWidth, Game.viewHeight, 15 - FadeTransition.counter << 28 | 15 - FadeTransition.counter << 24);
                FadeTransition.phase = 0;
                return true;
            case 4:
                // Once finished is set, phase becomes 1, so startPhase + phase is 5. That value
                // matches no case, so later calls draw nothing and return false.
                if (!FadeTransition.finished) {
                    fillWithAlpha(graphics, 0, 0, Game.viewWidth, Game.viewHeight, 15 - FadeTransition.counter << 28 | 15 - FadeTransition.counter << 24);
                    if (FadeTransition.counter >= 15) {
                        FadeTransition.counter = 0;
                        ++FadeTransition.phase;
                        FadeTransition.finished = true;
                        break;
                    }
                    ++FadeTransition.counter;
                    break;
                }
                break;
        }
        return false;
    }

    /**
     * The clip is reset first so that an earlier clip cannot limit the fill.
     */
    public static final void fillBackground(final Graphics graphics, final int color) {
        graphics.setClip(0, 0, Game.viewWidth, Game.viewHeight);
        graphics.setColor(color);
        graphics.fillRect(0, 0, Game.viewWidth, Game.viewHeight);
    }
}
