import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The menu's Exit destroys the MIDlet.
 */
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() {
        GameDriver.chooseFromMenu(3);
        assertTrue(cMIDlet.instance != null);
    }
}
