/*
 * Tests the town hall's screens: the stock list and its scrolling, trading at the town hall's
 * prices with back cancelling, trade closed below satisfaction 50, and saving and loading through
 * a record store, including a running task and the case where nothing is saved. Save (102) and
 * load (103) confirm with (1, 12).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class TownHallTest extends GameTest {
    @Test
    public void stockListsTheGoodsWithoutGoldAndScrolls() {
        open(12);
        press(27, 116);
        assertEquals(8, game.panel.kind);
        assertEquals(26, game.panel.data.length);
        // data[3] shows the 40 wood.
        assertEquals(40, game.panel.data[3]);
        assertEquals(0, game.panel.data[21]);
        press(10, 181);
        // Each 181 step scrolls 60 pixels, and 185 scrolls back.
        assertEquals(-60, game.panel.scrollPx);
        press(11, 185);
        assertEquals(0, game.panel.scrollPx);
        press(1, 12);
        assertEquals(1, game.panel.kind);
    }

    @Test
    public void tradeSellsAndBuysAtTheTownHallsPricesAndBackCancels() {
        open(12);
        press(34, 149);
        press(24, 126);
        assertEquals(7, game.panel.kind);
        press(10, 181);
        // Selling one wood earns tradePrices[1][0][0] gold, which the next check takes as 2.
        press(1, 149);
        assertEquals(39, game.townHall.stock[0]);
        assertEquals(200 + Townsmen5.tradePrices[1][0][0], game.townHall.stock[9]);
        press(24, 126);
        press(11, 185);
        press(11, 185);
        // Two 185 steps buy two wood at 4 gold each, leaving 194.
        press(1, 149);
        assertEquals(41, game.townHall.stock[0]);
        assertEquals(200 + 2 - 4 - 4, game.townHall.stock[9]);
        press(24, 126);
        press(10, 181);
        // Back (0, 149) after a step changes nothing.
        press(0, 149);
        assertEquals(41, game.townHall.stock[0]);
        assertEquals(194, game.townHall.stock[9]);
        press(24, 126);
        // A repeated up and a single up each step data[1] by one.
        game.canvas.keyRepeated(-1);
        assertEquals(46, game.panel.data[1]);
        key(-1);
        assertEquals(47, game.panel.data[1]);
    }

    @Test
    public void tradeIsClosedBelowSatisfaction50() {
        game.satisfaction = 49;
        // updateSatisfaction applies the 49, so the town hall no longer offers trade.
        game.updateSatisfaction();
        open(12);
        assertFalse(offers(149));
    }

    @Test
    public void loadBringsBackTheSavedTown() {
        Plot harbour = open(10);
        press(12, 190);
        press(1, 189);
        press(1, 191);
        // The save falls 100 passes into the expedition; after 2000 more the task has ended and
        // the town is changed.
        passes(100);
        Plot sawmill = game.plots[3][3];
        sawmill.level = 1;
        open(12);
        press(6, 102);
        press(1, 12);
        assertTrue(game.canSave(4));

        passes(2000);
        sawmill.level = 2;
        sawmill.product = 0;
        game.townHall.stock[0] = 3;
        game.satisfaction = 70;
        game.gameOver = true;
        assertEquals(0, game.tasks.size());
        assertFalse(harbour.busy);

        press(7, 103);
        press(1, 12);
        // Loading restores the level, no product, 35 wood, satisfaction 50, gameOver off and the
        // task at 100 passes with the harbour as its busy source.
        assertEquals(1, sawmill.level);
        assertEquals(-1, sawmill.product);
        assertEquals(40 - 5, game.townHall.stock[0]);
        assertEquals(50, game.satisfaction);
        assertFalse(game.gameOver);
        assertEquals(1, game.tasks.size());
        assertEquals(100, game.tasks.elementAt(0).passes);
        assertTrue(harbour.busy);
        assertTrue(game.tasks.elementAt(0).source == harbour);
    }

    @Test
    public void leavingTheInfoOfSaveOrLoadSavesAndLoadsNothing() {
        open(12);
        press(6, 102);
        press(1, 12);
        game.townHall.stock[0] = 77;
        // Info then back on each screen must neither save the 77 wood nor load over it; the final
        // load brings back 40.
        for (int screen = 102; screen <= 103; screen++) {
            press(screen == 102 ? 6 : 7, screen);
            press(15, 111);
            press(1, screen);
            press(0, 12);
        }
        press(7, 103);
        press(1, 12);
        assertEquals(40, game.townHall.stock[0]);
    }

    @Test
    public void loadWithNothingSavedLeavesTheTown() throws Exception {
        try {
            // Removing record store town4 may fail when it is absent, so errors are ignored; the
            // load then leaves 3 wood and the town hall in place.
            RecordStore.deleteRecordStore("town4");
        } catch (Exception e) {
        }
        game.townHall.stock[0] = 3;
        open(12);
        press(7, 103);
        press(1, 12);
        assertEquals(3, game.townHall.stock[0]);
        assertEquals(12, game.plots[2][2].type);
    }
}
