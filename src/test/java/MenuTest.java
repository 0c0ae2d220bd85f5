/*
 * Tests the menu that key -6 opens and the town hall's events and game end: each menu screen opens
 * and returns to the map, the three events change stocks and satisfaction and are shown, the town
 * hall gives one event per day, and the game is won at satisfaction 100 and lost at 0. producing
 * sets the sawmill so the next pass ends a span, which is where the win or loss shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest extends GameTest {
    @Test
    public void theMenuOpensEachScreenAndClosesBackToTheMap() {
        // Each row holds icon, index and the panel kind opened; the index is kept as lastMode.
        int[][] screens = {{27, 143, 8}, {16, 145, 8}, {18, 192, 8}};
        for (int k = 0; k < screens.length; k++) {
            key(-6);
            Image menu = pass();
            assertEquals(13, game.panel.kind);
            // Pixel (40, 60) still shows the forest plot drawn beneath the menu.
            assertEquals(0x006400, pixel(menu, 40, 60));
            press(screens[k][0], screens[k][1]);
            assertEquals(screens[k][2], game.panel.kind);
            assertEquals(screens[k][1], game.panel.lastMode);
            press(1, 100);
            assertEquals(28, game.state);
        }
        key(-6);
        press(1, 100);
        assertEquals(28, game.state);
    }

    @Test
    public void eachEventChangesTheTownAndIsShown() {
        // Figures after each event in turn; the loop runs in one town without freshTown, so they
        // accumulate.
        int[] gold = {250, 250, 250};
        int[] wood = {40, 30, 30};
        int[] satisfaction = {50, 50, 55};
        for (int e = 0; e < 3; e++) {
            // 177 at the town hall sets eventIndex at once; the next pass shows the event's text
            // on a kind 11 panel, and stocks are checked after a further pass.
            open(12);
            press(36, 177);
            assertEquals(28, game.state);
            assertEquals(e, game.eventIndex);
            pass();
            assertEquals(11, game.panel.kind);
            assertEquals(Townsmen5.getText(Townsmen5.events[e][1]) + " ", game.panel.text.replace('\n', ' '));
            pass();
            assertEquals(gold[e], game.townHall.stock[9]);
            assertEquals(wood[e], game.townHall.stock[0]);
            assertEquals(satisfaction[e], game.satisfaction);
            press(1, 100);
            pass();
            assertEquals(28, game.state);
            assertEquals(-1, game.eventIndex);
            // 1050 passes move to the next day, so the town hall gives the next event.
            passes(1050);
        }
    }

    @Test
    public void theTownHallBringsOneEventADay() {
        open(12);
        press(36, 177);
        pass();
        press(1, 100);
        open(12);
        press(36, 177);
        pass();
        // A second request on the same day sets no event and shows a kind 6 panel instead.
        assertEquals(28, game.mode);
        assertEquals(-1, game.eventIndex);
        assertEquals(6, game.panel.kind);
        assertEquals(250, game.townHall.stock[9]);
        passes(1050);
        open(12);
        press(36, 177);
        assertEquals(1, game.eventIndex);
    }

    /**
     * Puts the sawmill one pass before the end of a span.
     */
    static Plot producing() {
        // Product 0 at rate 20 with one pass remaining makes the very next pass end the span.
        Plot sawmill = game.plots[3][3];
        sawmill.product = 0;
        sawmill.rate = 20;
        sawmill.remaining = 1;
        return sawmill;
    }

    @Test
    public void theGameIsWonAt100AndLostAt0() {
        Plot sawmill = producing();
        // Satisfaction one short of 100 wins at the span's end: the kind 10 panel starts with text
        // 249 and carries the report's first line under text 61.
        game.satisfaction = 99;
        game.panel.progress = 60;
        pass();
        assertTrue(game.victory);
        assertEquals(10, game.panel.kind);
        assertTrue(game.panel.text.replace('\n', ' ').startsWith(Townsmen5.getText(249)));
        assertTrue(game.panel.text.contains(Townsmen5.getText(61) + ":\n" + game.report()[0]));
        // remaining stays at a full 1050 through 10 more passes, so the span clock stops once the
        // game is won.
        passes(10);
        assertEquals(1050, sawmill.remaining);
        press(1, 100);
        assertEquals(28, game.state);

        // The second half leaves an unconfirmed trade screen open and empties stocks 4 and 6 so
        // the span cannot be paid; wood stays 40, so nothing was sold or stored.
        freshTown();
        open(12);
        press(34, 149);
        press(24, 126);
        press(10, 181);
        producing();
        game.satisfaction = 1;
        game.townHall.stock[4] = 0;
        game.townHall.stock[6] = 0;
        pass();
        assertFalse(game.victory);
        assertTrue(game.panel.text.replace('\n', ' ').startsWith(Townsmen5.getText(240)));
        assertEquals(40, game.townHall.stock[0]);
    }

    @Test
    public void visitorsWhoMakeTheTownHappyAreShownBeforeTheGameIsWon() {
        // The visitors' event panel (kind 11) comes first; the victory panel follows only once it
        // is closed.
        game.eventsSeen = 2;
        game.satisfaction = 96;
        open(12);
        press(36, 177);
        pass();
        assertEquals(11, game.panel.kind);
        press(1, 100);
        assertTrue(game.victory);
        assertEquals(10, game.panel.kind);
    }
}
