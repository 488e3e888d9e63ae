/**
 * Two static frame counters shared by every caller. isSixthTick ignores its argument and returns
 * true on every sixth call. isIntervalReached returns true once every interval calls and then
 * restarts.
 */
public final class TickCounter {
    private static int frameCount;
    private static int tickCount;

    public static boolean isSixthTick(final int interval) {
        if (++TickCounter.frameCount < 6) {
            return false;
        }
        TickCounter.frameCount = 0;
        return true;
    }

    public static boolean isIntervalReached(final int interval) {
        if (++TickCounter.tickCount >= interval) {
            TickCounter.tickCount = 0;
            return true;
        }
        return false;
    }
}
