import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.log.Logger;

/**
 * The menu's More games asks the host to open the game's site, then ends the MIDlet.
 */
public class MoreGamesTest {
    @Test
    public void moreGamesShowsTheUrlAndEndsTheMidlet() {
        Vector messages = new Vector();
        Logger.addAppender(event -> messages.addElement(event.getMessage()));
        GameDriver.chooseFromMenu(2);
        GameDriver.waitFor("the URL notice", () -> messages.toString().contains("http://wap.games.example/?from=game"));
        assertNull(cMIDlet.instance);
        assertTrue(Game.started);
    }
}
