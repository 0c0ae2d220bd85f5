/*
 * Tests starting and moving around the map: the fresh town draws in mode 28 with its cursor, arrow
 * keys and repeats move the cursor, select opens a plot's panel and close returns, each of the 16
 * plot types shows its name and description, the info screen scrolls and back returns to its
 * opener, and the loop resumes once the canvas returns after being hidden.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest extends GameTest {
    @Test
    public void startsAndDrawsTheTownWithItsCursor() {
        assertEquals(28, game.mode);
        Image map = pass();
        // plot (0, 0) is forest, (2, 2) the town hall; the cursor frames (0, 0)
        assertEquals(0x006400, pixel(map, 40, 60));
        assertEquals(0xB22222, pixel(map, 120, 140));
        // Yellow at (20, 50) is the cursor frame; row 2 puts it at y 50 + 40 × 2 = 130 in the
        // later check.
        assertEquals(0xFFFF00, pixel(map, 20, 50));
        // Right, down, left, down, left: the second left stays at column 0 and the two downs give
        // row 2.
        key(-4);
        key(-2);
        key(-3);
        key(-2);
        key(-3);
        assertEquals(0, game.cursorX);
        assertEquals(2, game.cursorY);
        for (int k = 0; k < 10; k++) {
            game.canvas.keyRepeated(-4);
        }
        // Ten repeats of right stop on the last column.
        assertEquals(game.cols - 1, game.cursorX);
        assertEquals(0xFFFF00, pixel(draw(), 20 + 40 * (game.cols - 1), 130));
    }

    @Test
    public void selectOpensThePanelOfThePlotAndCloseReturnsToTheMap() {
        key(-4);
        key(-4);
        key(-2);
        key(-2);
        // Select at (2, 2) sets state 29 at once, while mode follows only after a pass.
        key(-5);
        assertEquals(29, game.state);
        Image panel = pass();
        assertEquals(29, game.mode);
        assertEquals(1, game.panel.kind);
        assertEquals("Town hall", game.panel.text);
        assertEquals(0xB22222, pixel(panel, 60, 160));
        // ids hold icon and index in pairs, so one right moves selectedButton from 0 to 2.
        key(-4);
        assertEquals(2, game.selectedButton);
        press(1, 100);
        assertEquals(28, game.state);
        pass();
        assertEquals(28, game.mode);
        assertEquals(0x006400, pixel(draw(), 40, 60));
    }

    @Test
    public void everyPlotTypeOpensItsPanelWithNameAndDescription() {
        Plot plot = game.plots[1][1];
        // Text ids that replace the name for types 0, 9, 10 and 12; zero means nameIds is used.
        int[] marquee = {238, 0, 0, 0, 0, 0, 0, 0, 0, 29, 19, 0, 25, 0, 0, 0};
        for (int t = 0; t < 16; t++) {
            game.startBuild(plot, t, 0, false);
            game.cursorX = 1;
            game.cursorY = 1;
            key(-5);
            draw();
            assertEquals(1, game.panel.kind);
            assertEquals(Townsmen5.getText(marquee[t] != 0 ? marquee[t] : Townsmen5.nameIds[t]), game.panel.text);
            assertFalse(game.panel.text.equals(""));
            // Info (15, 111) opens kind 5 titled with the description; ids[1], the first pair's
            // index, leaves it.
            press(15, 111);
            assertEquals(5, game.panel.kind);
            assertTrue(game.panel.title.replace('\n', ' ').startsWith(Townsmen5.getText(Townsmen5.descriptionIds[t])));
            press(game.panel.ids[1]);
            press(1, 100);
            assertEquals(28, game.state);
        }
    }

    @Test
    public void upAndDownScrollTheInfoScreenAndBackReturnsToTheScreenThatOpenedIt() {
        Plot sawmill = open(5);
        // Info from the upgrade screen (mode 109) opens kind 9; (1, 109) returns there and (0, 5)
        // leaves without upgrading.
        press(13, 109);
        assertEquals(109, game.panel.mode);
        press(15, 111);
        assertEquals(9, game.panel.kind);
        key(-2);
        key(-2);
        assertEquals(2, game.panel.firstLine);
        key(-1);
        assertEquals(1, game.panel.firstLine);
        press(1, 109);
        assertEquals(3, game.panel.kind);
        assertEquals(109, game.panel.mode);
        press(0, 5);
        assertEquals(1, game.panel.kind);
        assertEquals(0, sawmill.level);
    }

    @Test
    public void theTownRunsAgainWhenTheCanvasIsBackAfterAnInterruption() throws Exception {
        // hideNotify stops the loop; once the canvas is current again, select reaches mode 29 with
        // no test passes and the clock advances.
        game.canvas.hideNotify();
        Display.getDisplay(game).setCurrent(game.canvas);
        game.cursorX = 2;
        game.cursorY = 2;
        key(-5);
        for (int k = 0; k < 50 && game.mode != 29; k++) {
            Thread.sleep(20);
        }
        int clock = game.clock;
        Thread.sleep(300);
        // The canvas leaves the screen again so later tests drive the loop by hand.
        Display.getDisplay(game).setCurrent(new Form(""));
        Thread.sleep(200);
        assertEquals(29, game.mode);
        assertTrue(game.clock > clock);
    }
}
