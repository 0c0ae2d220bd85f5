import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Quitting ends the MIDlet, so it runs in an emulator of its own.
 */
public class QuitTest extends GameTest {
    @Test
    public void quitAsksAndStayReturnsToTheMap() {
        key(-6);
        press(14, 193);
        assertEquals(5, game.panel.kind);
        press(0, 195);
        assertEquals(28, game.state);
        key(-6);
        press(14, 193);
        press(1, 194);
        assertEquals(35, game.state);
        pass();
        assertFalse(game.canvas.running);
    }
}
