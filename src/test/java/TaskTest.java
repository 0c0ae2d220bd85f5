/*
 * Tests tasks that run over passes: a harbour expedition takes provisions and brings goods back,
 * the harbour stays busy while a second expedition runs, and a monument builder uses marble and is
 * not offered twice. tasks holds the running tasks, and busy marks the plot that started them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TaskTest extends GameTest {
    @Test
    public void anExpeditionTakesProvisionsAndBringsGoodsBack() {
        Plot harbour = open(10);
        press(12, 190);
        assertEquals(3, game.panel.kind);
        press(1, 189);
        press(1, 191);
        assertEquals(28, game.state);
        assertEquals(1, game.tasks.size());
        assertTrue(harbour.busy);
        // The expedition takes 5 wood; at half time (525 passes) the harbour holds the goods, and
        // at 1050 the town hall gains 6 wood and 30 gold.
        assertEquals(35, game.townHall.stock[0]);
        assertEquals(8, game.townHall.stock[8]);
        passes(525);
        assertEquals(50, harbour.stock[9]);
        passes(525);
        assertEquals(0, game.tasks.size());
        assertFalse(harbour.busy);
        assertEquals(0, harbour.stock[9]);
        assertEquals(35 + 6, game.townHall.stock[0]);
        assertEquals(200 + 30, game.townHall.stock[9]);
        key(-6);
        press(18, 192);
        // The menu's report (18, 192) shows those gains.
        assertEquals(6, game.panel.data[3]);
        assertEquals(30, game.panel.data[21]);
    }

    @Test
    public void theHarbourStaysBusyWhileASecondExpeditionRuns() {
        Plot harbour = open(10);
        press(12, 190);
        press(1, 189);
        press(1, 191);
        // The second expedition starts 500 passes after the first, so after 550 more only the
        // first has ended.
        passes(500);
        key(-5);
        press(12, 190);
        press(1, 189);
        press(1, 191);
        assertEquals(2, game.tasks.size());
        passes(550);
        assertEquals(1, game.tasks.size());
        assertTrue(harbour.busy);
        passes(500);
        assertFalse(harbour.busy);
    }

    @Test
    public void aBuilderRaisesTheMonumentWithMarbleAndIsNotOfferedTwice() {
        Plot monument = open(14);
        press(12, 147);
        press(1, 148);
        assertEquals(28, game.state);
        assertTrue(monument.busy);
        // The finished task takes one of the two marble and raises the level; while it runs, 147
        // is not offered.
        game.townHall.stock[11] = 2;
        key(-5);
        assertFalse(offers(147));
        press(1, 100);
        passes(1050);
        assertEquals(1, monument.level);
        assertEquals(1, game.townHall.stock[11]);
        assertFalse(monument.busy);
        assertTrue(game.tasks.isEmpty());
        key(-5);
        assertTrue(offers(147));
    }
}
