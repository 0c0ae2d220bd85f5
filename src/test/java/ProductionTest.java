/*
 * Tests production at the sawmill: choosing a product employs a worker and choosing none frees it,
 * back does not commit, products the town cannot staff or pay for are refused, each 1050-pass span
 * pays running costs and stores output, an unpaid span stops the plot, and reports, animations and
 * busy panels behave. chooseNextProduct, which BuildTest also uses, commits the product one step
 * after the current one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProductionTest extends GameTest {
    /**
     * Opens the sawmill's product screen, steps to the next product and leaves with OK.
     */
    static Plot chooseNextProduct() {
        // From no product (-1), one 181 step reaches product 0; (1, 5) commits it, while (0, 5) in
        // the back test does not.
        Plot sawmill = open(5);
        press(9, 105);
        press(10, 181);
        press(1, 5);
        return sawmill;
    }

    @Test
    public void aChosenProductEmploysWorkersAndNoneFreesThem() {
        Plot sawmill = chooseNextProduct();
        assertEquals(0, sawmill.product);
        assertEquals(20, sawmill.rate);
        // Workers are counted on the pass after the choice.
        pass();
        assertEquals(1, game.workersUsed);
        assertEquals(4, game.workerCapacity);
        press(9, 105);
        assertEquals("1 / 1", game.panel.detail);
        // Stepping past product 0 wraps back to none (-1), which sets rate 0 and frees the worker
        // on the next pass.
        press(10, 181);
        press(1, 5);
        assertEquals(-1, sawmill.product);
        assertEquals(0, sawmill.rate);
        pass();
        assertEquals(0, game.workersUsed);
    }

    @Test
    public void backLeavesTheProductScreenWithoutCommitting() {
        Plot sawmill = open(5);
        press(9, 105);
        press(10, 181);
        // data[2] holds the stepped product while sawmill.product stays -1 after back.
        assertEquals(0, game.panel.data[2]);
        press(0, 5);
        assertEquals(-1, sawmill.product);
    }

    @Test
    public void aProductTheTownCannotStaffOrPayForIsNotOffered() {
        for (int r = 0; r < game.rows; r++) {
            for (int c = 0; c < game.cols; c++) {
                if (game.plots[r][c].type >= 7 && game.plots[r][c].type <= 13) {
                    // A pending construction state on every plot of types 7 to 13 leaves no worker
                    // capacity after a pass.
                    game.plots[r][c].state = 500;
                }
            }
        }
        pass();
        assertEquals(0, game.workerCapacity);
        assertEquals(-1, chooseNextProduct().product);
        assertEquals("0 / 1", game.panel.detail);

        freshTown();
        // With stocks 4 and 6 empty the running costs cannot be paid, which also refuses the
        // product.
        game.townHall.stock[4] = 0;
        game.townHall.stock[6] = 0;
        assertEquals(-1, chooseNextProduct().product);
    }

    @Test
    public void eachSpanPaysTheRunningCostsAndStoresTheProductWhereItFits() {
        Plot sawmill = chooseNextProduct();
        // At 98 wood the town hall takes output only up to 100, and the rest waits in the
        // sawmill's own stock.
        game.townHall.stock[0] = 98;
        // Nothing is delivered before the 1050th pass.
        passes(1049);
        assertEquals(98, game.townHall.stock[0]);
        pass();
        assertEquals(100, game.townHall.stock[0]);
        assertEquals(2, sawmill.stock[0]);
        assertEquals(9, game.townHall.stock[4]);
        assertEquals(2000, sawmill.produced);
        assertEquals(1050, sawmill.remaining);
        assertEquals(10, game.panel.progress);
        for (int k = 0; k < 6; k++) {
            passes(1050);
        }
        // Seven spans make seven days and raise satisfaction from 50 to 51; the sawmill's stock
        // has reached 10.
        assertEquals(51, game.satisfaction);
        assertEquals(10, sawmill.stock[0]);
        assertEquals(7, game.elapsedDays);
    }

    @Test
    public void aTownThatCannotPayStopsThePlotAndLosesSatisfaction() {
        Plot sawmill = chooseNextProduct();
        game.townHall.stock[4] = 0;
        game.townHall.stock[6] = 0;
        // An unpaid span clears product and rate and costs one satisfaction point, and at 49 trade
        // is disabled.
        passes(1050);
        assertEquals(-1, sawmill.product);
        assertEquals(0, sawmill.rate);
        assertEquals(49, game.satisfaction);
        assertEquals(false, game.tradeEnabled);
    }

    @Test
    public void reportsShowWhatWasMadeAndUsed() {
        chooseNextProduct();
        passes(1050);
        // The sawmill's report (112) and the menu's town statistics (16, 145) show the same 1 in
        // data[1].
        press(16, 112);
        assertEquals(8, game.panel.kind);
        assertEquals(1, game.panel.data[1]);
        press(1, 5);
        press(1, 100);
        key(-6);
        press(16, 145);
        assertEquals(1, game.panel.data[1]);
        assertEquals("Town statistics", game.panel.text);
    }

    @Test
    public void producingBuildingsAndTheLakeAnimateOnTheirPanel() {
        Plot sawmill = chooseNextProduct();
        // The frame changes within three passes while the product runs; the lake's panel advances
        // animState[0][1] the same way.
        byte first = sawmill.frame;
        for (int k = 0; k < 3; k++) {
            pass();
        }
        assertNotEquals(first, sawmill.frame);
        press(1, 100);
        open(3);
        int step = Townsmen5.animState[0][1];
        for (int k = 0; k < 3; k++) {
            pass();
        }
        assertNotEquals(step, Townsmen5.animState[0][1]);
    }

    @Test
    public void aBusyBuildingOrTownHallOpensWithItsInfoAndClose() {
        // select already opened the panel before busy was set, so it is closed and reopened; the
        // busy sawmill then offers only close and info.
        open(5).busy = true;
        press(1, 100);
        open(5);
        assertArrayEquals(new int[]{1, 100, 15, 111}, game.panel.ids);
        press(1, 100);
        open(12).busy = true;
        press(1, 100);
        open(12);
        assertTrue(offers(100) && offers(111));
    }
}
