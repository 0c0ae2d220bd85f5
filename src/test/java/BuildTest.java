/*
 * Tests building through the same key presses a player uses: choosing a type on an empty plot and
 * waiting out its construction, the missing confirm pair when the town cannot pay, upgrading and
 * demolishing step by step, retyping land with key zero, and a rebuilt plot starting without its
 * old report figures. Each test starts from GameTest's fresh town, and counts of passes stand for
 * time in the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BuildTest extends GameTest {
    @Test
    public void buildsTheChosenTypeOnAnEmptyPlotAfterItsConstructionTime() {
        Plot plot = open(0);
        // Index 104 opens a kind 2 panel at target 5; 181 steps the target up to 6 and 185 back,
        // so type 5 is chosen when 114 opens the kind 3 confirm screen.
        press(8, 104);
        assertEquals(2, game.panel.kind);
        assertEquals(5, game.panel.target);
        press(10, 181);
        assertEquals(6, game.panel.target);
        press(11, 185);
        assertEquals(5, game.panel.target);
        press(1, 114);
        assertEquals(3, game.panel.kind);
        press(1, 113);
        assertEquals(28, game.state);
        assertEquals(5, plot.type);
        // The build takes 10 wood and 20 gold from the fresh town's 40 and 200.
        assertEquals(30, game.townHall.stock[0]);
        assertEquals(180, game.townHall.stock[9]);
        // The construction state counts down one per pass, so after all but one pass it reads 1
        // and the last pass clears it.
        assertEquals(Townsmen5.buildTimes[5] * 150, plot.state);
        passes(Townsmen5.buildTimes[5] * 150 - 1);
        assertEquals(1, plot.state);
        pass();
        assertEquals(0, plot.state);
        assertEquals(0, plot.level);
        // Two plots of type 5: the fresh town's sawmill and the new one.
        assertEquals(2, game.countOfType(5));
    }

    @Test
    public void aBuildingTheTownCannotPayForHasNoConfirmPair() {
        // With 5 wood the choice is disabled and the confirm screen offers only the way back to
        // 104.
        game.townHall.stock[0] = 5;
        open(0);
        press(8, 104);
        assertFalse(game.panel.enabled);
        press(1, 114);
        assertFalse(offers(113));
        assertTrue(offers(104));
    }

    @Test
    public void upgradeRaisesTheLevelAndDemolishLowersItThenClearsThePlot() {
        Plot sawmill = open(5);
        press(13, 109);
        press(1, 113);
        assertEquals(1, sawmill.level);
        // Upgrading from level 0 to 1 costs 20 wood and 40 gold.
        assertEquals(40 - 20, game.townHall.stock[0]);
        assertEquals(200 - 40, game.townHall.stock[9]);
        // Select reopens the sawmill's panel; demolish (110, 140, 113) lowers the level and
        // refunds half the upgrade, 10 wood and 20 gold.
        key(-5);
        press(14, 110);
        press(1, 140);
        press(1, 113);
        assertEquals(0, sawmill.level);
        assertEquals(5, sawmill.type);
        assertEquals(20 + 10, game.townHall.stock[0]);
        assertEquals(160 + 20, game.townHall.stock[9]);
        // A second demolish at level 0 clears the plot to type 0 and refunds 5 wood, half the
        // build's 10.
        key(-5);
        press(14, 110);
        press(1, 140);
        press(1, 113);
        assertEquals(0, sawmill.type);
        assertEquals(30 + 5, game.townHall.stock[0]);
    }

    @Test
    public void keyZeroTurnsLandIntoTheChosenTypeForItsPrice() {
        game.cursorX = 2;
        game.cursorY = 0;
        Plot meadow = game.plots[0][2];
        // With 3 gold, confirming target 0 leaves the plot type 1 and the gold untouched.
        game.townHall.stock[9] = 3;
        key(Canvas.KEY_NUM0);
        assertEquals(1, game.panel.kind);
        assertEquals(0, game.panel.target);
        press(1, 113);
        assertEquals(1, meadow.type);
        assertEquals(3, game.townHall.stock[9]);
        game.townHall.stock[9] = 200;
        // Target 2 shows its price in data[3]; confirming takes it from 200 gold and starts a
        // construction countdown.
        press(10, 181);
        assertEquals(2, game.panel.target);
        assertEquals(Townsmen5.prices[2], game.panel.data[3]);
        press(1, 113);
        assertEquals(200 - Townsmen5.prices[2], game.townHall.stock[9]);
        assertEquals(2, meadow.type);
        assertTrue(meadow.state > 0);
        passes(meadow.state);
        assertEquals(0, meadow.state);
    }

    @Test
    public void aBuildingOnAClearedPlotStartsWithoutTheFiguresOfTheOneBefore() {
        // One span of 1050 passes gives the sawmill report figures; it is demolished, rebuilt as
        // type 5, and its report (112) must show 0 in data[1].
        Plot sawmill = ProductionTest.chooseNextProduct();
        passes(1050);
        press(14, 110);
        press(1, 140);
        press(1, 113);
        key(-5);
        press(8, 104);
        press(1, 114);
        press(1, 113);
        passes(Townsmen5.buildTimes[5] * 150);
        key(-5);
        press(16, 112);
        assertEquals(0, game.panel.data[1]);
    }
}
