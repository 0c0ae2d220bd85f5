import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Starts the game as the emulator does (MicroEmulator's headless device, the MIDlet by name),
 * pauses its loop and drives passes, keys and paints by hand on a fresh town.
 */
public abstract class GameTest {
    static Townsmen5 game;

    @BeforeClass
    public static void startEmulator() throws Exception {
        if (Townsmen5.instance == null) {
            org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "240", "320", "Townsmen5"});
        }
        game = Townsmen5.instance;
        Thread.sleep(300);
        // The canvas leaves the screen (hideNotify pauses the loop), so only the tests paint it.
        Display.getDisplay(game).setCurrent(new Form(""));
        Thread.sleep(100);
    }

    @Before
    public void freshTown() {
        assertFalse(game.canvas.updating);
        game.newTown();
        game.setState(28);
        Townsmen5.processPendingWork();
        game.selectedButton = 0;
        game.panel.closing = false;
    }

    /**
     * One pass of the loop: updateGame, the pending work, a paint.
     */
    static Image pass() {
        game.updateGame();
        if (Townsmen5.hasPendingWork) {
            Townsmen5.processPendingWork();
        }
        return draw();
    }

    static void passes(int n) {
        for (int k = 0; k < n; k++) {
            game.updateGame();
            if (Townsmen5.hasPendingWork) {
                Townsmen5.processPendingWork();
            }
        }
    }

    static Image draw() {
        Image image = Image.createImage(240, 320);
        game.render(image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static void key(int code) {
        game.canvas.keyPressed(code);
        game.canvas.keyReleased(code);
    }

    /**
     * Puts the cursor on the first plot of the type and presses select.
     */
    static Plot open(int type) {
        for (int r = 0; r < game.rows; r++) {
            for (int c = 0; c < game.cols; c++) {
                if (game.plots[r][c].type == type) {
                    game.cursorY = r;
                    game.cursorX = c;
                    key(-5);
                    return game.plots[r][c];
                }
            }
        }
        throw new AssertionError("no plot of type " + type);
    }

    static boolean offers(int index) {
        for (int k = 1; game.panel.ids != null && k < game.panel.ids.length; k += 2) {
            if (game.panel.ids[k] == index) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the selection with the right key to the pair with the index and the icon, or any icon
     * when icon is -1, and presses select.
     */
    static void press(int icon, int index) {
        key(-3);
        while (game.selectedButton > 0) {
            key(-3);
        }
        while (game.panel.ids[game.selectedButton + 1] != index || icon != -1 && game.panel.ids[game.selectedButton] != icon) {
            int before = game.selectedButton;
            key(-4);
            assertTrue("no pair (" + icon + ", " + index + ")", game.selectedButton != before);
        }
        key(-5);
        draw();
    }

    static void press(int index) {
        press(-1, index);
    }
}
