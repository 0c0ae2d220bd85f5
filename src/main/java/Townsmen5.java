import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: a town of plots on a grid. GameCanvas runs the loop (updateGame, then render), and
 * ActionScreen is the panel for the plot under the cursor.
 */
public class Townsmen5 extends MIDlet {
    static int screenWidth;
    static int screenHeight;
    //the running game, for the static calls of the loop
    static Townsmen5 instance;
    static boolean hasPendingWork = false;
    static Font font;
    //line n of texts.txt is text id n
    static String[] texts;

    //text ids of each plot type's name and description, and of each resource's name
    static short[] nameIds = {150, 151, 152, 153, 154, 155, 156, 157, 158, 159, 160, 161, 162, 163, 164, 165};
    static short[] descriptionIds = {166, 167, 168, 169, 170, 171, 172, 173, 174, 175, 176, 177, 178, 179, 180, 181};
    static short[] resourceNameIds = {182, 183, 184, 185, 186, 187, 188, 189, 190, 191, 192, 193, 194};

    /**
     * Per plot type: [0] the highest level it may reach (-1 keeps it out of the build menu) and
     * [1] the highest product slot it may choose (-1 for none).
     */
    static int[][] typeLimits = {
            {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1},
            {2, 0}, {2, 1}, {2, 1}, {2, 1}, {2, 0}, {2, -1}, {2, 1}, {2, -1}, {2, -1}, {2, -1}, {2, 1}};
    static int[] unitOrder = {5, 6, 7, 8, 9, 10, 11, 13, 14, 15};
    //-1 = no limit
    static int[] maxCounts = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, -1, 1, -1};
    static int[] typeIcons = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    static int[] unitPlotTypes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    //gold for turning a plot into land of types 0 to 4
    static int[] prices = {5, 10, 15, 20, 25, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    //construction time in units of 150 passes
    static int[] buildTimes = {1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 2};
    //resource of each product slot, type * 3 + slot; for land, what it holds
    static int[] productIndices = {
            -1, -1, -1, 5, -1, -1, 2, -1, -1, 3, -1, -1, 0, -1, -1,
            0, -1, -1, 1, 11, -1, 2, 5, -1, 4, 6, -1, 9, -1, -1, -1, -1, -1,
            8, 12, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 10, 7, -1};

    static int[] resourceIcons = {24, 17, 21, 25, 26, 19, 23, 33, 20, 18, 28, 29, 31};
    static int[] iconResources = new int[34];
    //either-or needs: the two resources of which outputs[..][14] must be held in all
    static int[][] resourcePairs = {{4, 6}};
    //[0] buy and [1] sell price by town hall level and resource
    static int[][][] tradePrices = new int[2][3][13];

    //[type - 5][level][resource]: level 0 builds, levels 1 and 2 are upgrades
    static int[][][] buildCosts = new int[11][3][13];
    //[type - 5][resource][level]
    static int[][][] capacities = new int[11][13][3];
    //[type - 5][level * 3 + product]: inputs 0 to 12, [13] the resource made, [14] how much
    static int[][][] recipes = new int[11][9][15];
    //[type - 5][level]: running costs of a span, [13] a resourcePairs row or -1, [14] its amount
    static int[][][] outputs = new int[11][3][15];

    //5 numbers a sprite: frame count, frame width, frame height, 1 if it stays loaded, 0
    static int[] spriteSizes = new int[91 * 5];
    static byte[][][] animFrames = {{{0, 1, 2, 1}}};
    static int[][] animState = new int[1][2];

    //the starting town: plot types by row
    static int[][] townMap = {
            {4, 4, 1, 2, 2},
            {4, 0, 0, 7, 2},
            {1, 0, 12, 0, 3},
            {0, 13, 0, 5, 3},
            {0, 0, 10, 0, 1},
            {14, 0, 0, 0, 4}};
    static int[] startStock = {40, 30, 20, 20, 10, 0, 10, 0, 10, 200, 0, 1, 0};

    /**
     * Events: kind, text id, resource or plot type, amount. Kind 1 gives the resource, kind 5
     * takes it, kind 2 brings visitors of the plot type who add the amount to satisfaction.
     */
    static int[][] events = {
            {1, 195, 9, 50},
            {5, 196, 0, 10},
            {2, 197, 13, 5}};

    static {
        // sprite id, frames, width, height, stays loaded
        int[][] sprites = {
                {17, 45, 20, 20, 1}, {18, 1, 22, 22, 1}, {19, 1, 24, 24, 1}, {24, 1, 10, 10, 1},
                {29, 1, 24, 24, 1}, {32, 1, 16, 16, 0}, {35, 1, 12, 12, 1}, {51, 1, 10, 134, 1},
                {73, 1, 10, 32, 1}, {74, 2, 59, 38, 1}, {75, 2, 19, 40, 1}, {76, 1, 40, 27, 1},
                {77, 1, 40, 40, 1}, {78, 1, 23, 35, 1}, {79, 1, 24, 12, 1}, {80, 1, 12, 20, 1},
                {81, 1, 20, 20, 1}, {82, 3, 16, 16, 1}, {86, 1, 16, 16, 1}, {87, 1, 20, 20, 1},
                {88, 4, 42, 45, 1}, {89, 3, 23, 45, 1}, {90, 2, 42, 20, 1}};
        for (int t = 0; t < 16; t++) {
            spriteSizes[t * 5] = 5;
            spriteSizes[t * 5 + 1] = 40;
            spriteSizes[t * 5 + 2] = 40;
            spriteSizes[t * 5 + 3] = 1;
        }
        for (int k = 0; k < sprites.length; k++) {
            for (int l = 0; l < 4; l++) {
                spriteSizes[sprites[k][0] * 5 + l] = sprites[k][l + 1];
            }
        }
        for (int r = 0; r < 13; r++) {
            iconResources[resourceIcons[r]] = r;
        }
        // buy prices; selling gives half, and a higher town hall level buys one cheaper
        int[] buy = {4, 4, 3, 3, 6, 5, 6, 20, 8, 1, 15, 12, 8};
        // wood, stone and gold to build types 5 to 15; each level costs that much again
        int[][] costs = {{10, 0, 20}, {10, 0, 20}, {15, 5, 20}, {15, 10, 30}, {20, 15, 50}, {25, 10, 40},
                {20, 10, 30}, {40, 40, 100}, {10, 5, 10}, {20, 20, 50}, {20, 15, 40}};
        // type, product slot, amount made at level 0, then (resource, amount) inputs
        int[][] made = {{5, 0, 4}, {6, 0, 3}, {6, 1, 1}, {7, 0, 4}, {7, 1, 2}, {8, 0, 3, 2, 2}, {8, 1, 2, 3, 2},
                {9, 0, 10, 12, 1}, {11, 0, 2, 0, 1, 1, 1}, {11, 1, 2, 5, 2}, {15, 0, 2, 2, 2}, {15, 1, 1, 1, 2}};
        for (int l = 0; l < 3; l++) {
            for (int r = 0; r < 13; r++) {
                tradePrices[0][l][r] = buy[r] - l / 2;
                tradePrices[1][l][r] = buy[r] / 2;
            }
            for (int t = 0; t < 11; t++) {
                buildCosts[t][l][0] = costs[t][0] * (l + 1);
                buildCosts[t][l][1] = costs[t][1] * (l + 1);
                buildCosts[t][l][9] = costs[t][2] * (l + 1);
                outputs[t][l][13] = 0;
                outputs[t][l][14] = l + 1;
                for (int r = 0; r < 13; r++) {
                    capacities[t][r][l] = t == 7 ? 100 * (l + 1) : 10 * (l + 1);
                }
                capacities[t][9][l] = t == 7 ? 9999 : 10 * (l + 1);
            }
            for (int k = 0; k < made.length; k++) {
                int[] row = recipes[made[k][0] - 5][l * 3 + made[k][1]];
                row[13] = productIndices[made[k][0] * 3 + made[k][1]];
                row[14] = made[k][2] * (l + 1);
                for (int i = 3; i < made[k].length; i += 2) {
                    row[made[k][i]] = made[k][i + 1] * (l + 1);
                }
            }
        }
    }

    GameCanvas canvas;
    ActionScreen panel;
    int viewWidth;
    int viewHeight;
    boolean keyRepeating = false;

    //the state the UI asked for, the mode applied from it and the last mode other than 27
    int state = 0;
    int queuedMode = 0;
    int mode = 0;
    int lastMode = 0;
    int stepCount = 0;
    int nextIndex = 0;
    int prevIndex = 0;
    int queuedNextIndex = -1;
    int queuedPrevIndex = -1;
    boolean menuLocked = false;
    boolean menuBusy = false;
    //set while a back pair is pressed, so that leaving the screen commits nothing
    boolean inputLocked = false;

    Plot[][] plots;
    int rows;
    int cols;
    int cursorX = 0;
    int cursorY = 0;
    Plot townHall;
    int workerCapacity = 0;
    int workersUsed = 0;
    Vector<Task> tasks = null;

    int eventIndex = -1;
    int eventsSeen = 0;
    //the elapsedDays of the last event; one event a day
    int eventDay = -1;
    Plot[] eventItems;
    //days: whole spans since the start, and the passes of the running day
    int elapsedDays = 0;
    int clock = 0;
    boolean victory = false;
    boolean gameOver = false;
    boolean campaign = false;
    int campaignLevel = 0;
    short[] collected = null;
    short satisfaction = 50;
    boolean tradeEnabled = false;
    boolean fastMode = false;

    Image[] images = new Image[91];
    boolean[] requested = new boolean[91];
    byte[] frames = new byte[91];
    short[] spriteX = new short[91];
    short[] spriteY = new short[91];
    //[2t + 1] the picture of plot type t, [2t] the layer under it
    short[] typeSprites = {-1, 0, 1, 1, 2, 2, -1, 3, -1, 4, -1, 5, -1, 6, -1, 7, -1, 8, -1, 9, -1, 10, -1, 11, -1, 12, -1, 13, -1, 14, -1, 15};
    int selectedButton = 0;
    int animTick = 0;
    int blinkStep = 0;
    int cycleTick = 0;

    protected void startApp() {
        if (canvas != null) {
            canvas.updating = true;
            return;
        }
        instance = this;
        font = Font.getDefaultFont();
        try {
            InputStream in = getClass().getResourceAsStream("/texts.txt");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read()) {
                bytes.write(b);
            }
            in.close();
            String all = new String(bytes.toByteArray(), "UTF-8");
            Vector<String> lines = new Vector<String>();
            int start = 0;
            for (int k = 0; k <= all.length(); k++) {
                if (k == all.length() || all.charAt(k) == '\n') {
                    lines.addElement(all.substring(start, k));
                    start = k + 1;
                }
            }
            texts = new String[lines.size()];
            lines.copyInto(texts);
        } catch (Exception e) {
            texts = new String[0];
        }
        for (int k = 0; k < 91; k++) {
            if (spriteSizes[k * 5 + 3] == 1) {
                requestSprite(k);
            }
        }
        loadSprites();
        panel = new ActionScreen(this);
        panel.lineLimit = (275 - 45) / font.getHeight();
        newTown();
        canvas = new GameCanvas(this, 240, 320);
        Display.getDisplay(this).setCurrent(canvas);
        setState(28);
        new Thread(canvas).start();
    }

    protected void pauseApp() {
        if (canvas != null) {
            canvas.updating = false;
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.running = false;
        }
    }

    /**
     * Builds the starting town from townMap and startStock.
     */
    void newTown() {
        rows = townMap.length;
        cols = townMap[0].length;
        plots = new Plot[rows][cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                plots[r][c] = new Plot(0);
                startBuild(plots[r][c], townMap[r][c], 0, false);
                if (townMap[r][c] == 12) {
                    townHall = plots[r][c];
                }
            }
        }
        System.arraycopy(startStock, 0, townHall.stock, 0, 13);
        eventItems = new Plot[events.length];
        for (int e = 0; e < events.length; e++) {
            eventItems[e] = new Plot(events[e][2]);
        }
        cursorX = 0;
        cursorY = 0;
        tasks = null;
        collected = null;
        eventIndex = -1;
        eventsSeen = 0;
        eventDay = -1;
        elapsedDays = 0;
        clock = 0;
        gameOver = false;
        victory = false;
        satisfaction = 50;
        updateSatisfaction();
        updateStatistics();
    }

    public static String getText(int id) {
        return id < texts.length ? texts[id] : "";
    }

    /**
     * Plays sound id as a short tone; where the phone has no audio nothing is heard.
     */
    static void playSound(int id) {
        try {
            Manager.playTone(60 + id - 17, 150, 60);
        } catch (Exception e) {
        }
    }

    static int scaledValue(int spread, int value) {
        return value;
    }

    /**
     * Brings the worker figures up to date: every idle plot of types 7 to 13 houses level + 1
     * workers, and every plot with a product employs workersNeeded.
     */
    static void updateStatistics() {
        Townsmen5 game = instance;
        game.workerCapacity = 0;
        game.workersUsed = 0;
        for (int r = 0; r < game.rows; r++) {
            for (int c = 0; c < game.cols; c++) {
                Plot p = game.plots[r][c];
                if (p.type >= 7 && p.type <= 13 && p.state == 0) {
                    game.workerCapacity += p.level + 1;
                }
                if (p.product != -1) {
                    game.workersUsed += game.workersNeeded(p);
                }
            }
        }
    }

    int workersNeeded(Plot p) {
        return p.level + 1;
    }

    // ---- state machine

    void setState(int s) {
        state = s;
        queuedMode = s;
        hasPendingWork = true;
    }

    /**
     * Applies the queued state, and the loop waits for it.
     */
    static void processPendingWork() {
        hasPendingWork = false;
        StateApplyThread apply = new StateApplyThread(instance);
        apply.start();
        try {
            apply.join();
        } catch (InterruptedException e) {
        }
    }

    static void applyMode(Townsmen5 owner, int mode) {
        owner.mode = mode;
    }

    /**
     * Back on the map an event waiting to be shown opens its prompt; 35 ends the MIDlet.
     */
    static void enterMode(Townsmen5 owner, int mode) {
        switch (mode) {
            case 28:
                if (owner.panel.closing && owner.eventIndex != -1) {
                    int[] e = events[owner.eventIndex];
                    int[] data = e[0] == 2 ? new int[]{e[2], 99} : new int[]{resourceIcons[e[2]], e[3]};
                    owner.panel.setPrompt(11, new int[]{1, 100}, -1, data, ActionScreen.wrapText(getText(e[1]) + "\n", font, 194));
                }
                break;
            case 35:
                owner.destroyApp(true);
                owner.notifyDestroyed();
                break;
        }
    }

    void refresh() {
        canvas.repaint();
    }

    void cancelExit() {
        panel.setPrompt(6, null, -1, null, null);
    }

    void clearKeys() {
        keyRepeating = false;
        fastMode = false;
    }

    void clearMenu() {
        if (panel.ids == null || selectedButton >= panel.ids.length) {
            selectedButton = 0;
        }
    }

    // ---- input

    public void handleKeyPress(int keyCode) {
        fastMode = keyRepeating;
        if (state == 28) {
            Plot p = plots[cursorY][cursorX];
            switch (keyCode) {
                case -1:
                case Canvas.KEY_NUM2:
                    cursorY = cursorY > 0 ? cursorY - 1 : 0;
                    break;
                case -2:
                case Canvas.KEY_NUM8:
                    cursorY = cursorY < rows - 1 ? cursorY + 1 : rows - 1;
                    break;
                case -3:
                case Canvas.KEY_NUM4:
                    cursorX = cursorX > 0 ? cursorX - 1 : 0;
                    break;
                case -4:
                case Canvas.KEY_NUM6:
                    cursorX = cursorX < cols - 1 ? cursorX + 1 : cols - 1;
                    break;
                case -5:
                case Canvas.KEY_NUM5:
                    panel.mode = 0;
                    selectedButton = 0;
                    panel.performAction(p.type);
                    panel.mode = p.type;
                    break;
                case -6:
                    panel.mode = 0;
                    selectedButton = 0;
                    panel.setPrompt(13, new int[]{1, 100, 27, 143, 16, 145, 18, 192, 14, 193}, -1, null, null);
                    break;
                case Canvas.KEY_NUM0:
                    // Land conversion: the first other land type with a price, cycled by 181/185
                    // and bought with 113.
                    if (p.type <= 4 && p.state == 0 && !p.busy) {
                        int t = 0;
                        while (prices[t] == 0 || t == p.type) {
                            t++;
                        }
                        panel.mode = p.type;
                        selectedButton = 0;
                        panel.title = getText(descriptionIds[p.type]);
                        panel.setPrompt(1, new int[]{0, 100, 10, 181, 11, 185, 1, 113, 15, 111}, t, new int[]{-1, 0, 18, prices[t], -1, 0, -1, 0}, null);
                        panel.showBuildName();
                        break;
                    }
            }
        } else if (state == 29 && panel.ids != null) {
            switch (keyCode) {
                case -3:
                case Canvas.KEY_NUM4:
                    selectedButton = selectedButton > 0 ? selectedButton - 2 : 0;
                    break;
                case -4:
                case Canvas.KEY_NUM6:
                    selectedButton = selectedButton < panel.ids.length - 2 ? selectedButton + 2 : selectedButton;
                    break;
                case -5:
                case Canvas.KEY_NUM5:
                    press(selectedButton);
                    break;
                case -1:
                case Canvas.KEY_NUM2:
                case -2:
                case Canvas.KEY_NUM8:
                    int index = keyCode == -1 || keyCode == Canvas.KEY_NUM2 ? 185 : 181;
                    for (int k = 0; k < panel.ids.length; k += 2) {
                        if (panel.ids[k + 1] == index && panel.ids[k] == (index == 185 ? 11 : 10)) {
                            press(k);
                            break;
                        }
                    }
                    break;
            }
        }
        refresh();
    }

    /**
     * Presses the bar's pair at slot. A back pair (icon 0), and leaving the info screen, commit
     * nothing; 100 closes the panel, and an event prompt with it, after which satisfaction the
     * event changed can end the game. Land is not converted for more gold than the town has.
     */
    void press(int slot) {
        int index = panel.ids[slot + 1];
        boolean scroll = index == 99 || index >= 181 && index <= 188;
        if (index == 113 && panel.kind == 1 && townHall.stock[9] < prices[panel.target]) {
            return;
        }
        inputLocked = panel.ids[slot] == 0 || panel.lastMode == 111;
        if (!scroll) {
            selectedButton = 0;
        }
        if (index == 100) {
            boolean event = panel.kind == 11;
            panel.setPrompt(6, null, -1, null, null);
            if (event) {
                eventIndex = -1;
                panel.closing = false;
                updateSatisfaction();
            }
        } else {
            panel.performAction(index);
            if (!scroll && index != 111) {
                panel.mode = index;
            }
        }
        inputLocked = false;
    }

    public void handleKeyRelease(int keyCode) {
        keyRepeating = false;
        fastMode = false;
    }

    // ---- the town

    public void updateGame() {
        animTick = (animTick + 1) % 3;
        if (gameOver) {
            return;
        }
        updateStatistics();
        if (++clock >= 1050) {
            clock = 0;
            elapsedDays++;
        }
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                Plot p = plots[r][c];
                if (p.state > 0) {
                    p.state--;
                } else if (p.product != -1 && p.rate > 0 && --p.remaining <= 0) {
                    endSpan(p);
                }
            }
        }
        if (tasks != null) {
            for (int k = tasks.size() - 1; k >= 0; k--) {
                if (tasks.elementAt(k).update()) {
                    tasks.removeElementAt(k);
                }
            }
        }
    }

    /**
     * Ends a span of a producing plot: the town hall pays the running costs and the recipe's
     * inputs and gains the product; what does not fit stays in the plot. A town that cannot pay
     * stops the plot and loses one satisfaction.
     */
    void endSpan(Plot p) {
        int[] cost = outputs[p.type - 5][p.level];
        int[] recipe = recipes[p.type - 5][p.level * 3 + p.product];
        int[] stock = townHall.stock;
        boolean paid = true;
        for (int r = 0; r < 13; r++) {
            if (cost[r] + recipe[r] > stock[r]) {
                paid = false;
            }
        }
        if (cost[13] >= 0 && cost[14] > stock[resourcePairs[cost[13]][0]] + stock[resourcePairs[cost[13]][1]]) {
            paid = false;
        }
        if (!paid) {
            p.product = -1;
            p.rate = 0;
            satisfaction--;
            updateSatisfaction();
            return;
        }
        for (int r = 0; r < 13; r++) {
            stock[r] -= cost[r] + recipe[r];
        }
        if (cost[13] >= 0) {
            int[] pair = resourcePairs[cost[13]];
            int first = cost[14] < stock[pair[0]] ? cost[14] : stock[pair[0]];
            stock[pair[0]] -= first;
            stock[pair[1]] -= cost[14] - first;
        }
        int left = p.stock[recipe[13]] + store(recipe[13], recipe[14]);
        int room = capacities[p.type - 5][recipe[13]][p.level];
        p.stock[recipe[13]] = left < room ? left : room;
        p.produced += p.rate * 100;
        p.remaining = 1050;
        p.elapsed = 0;
        panel.progress += 10;
        panel.tickProgress();
    }

    /**
     * Adds amount of resource r to the town hall up to its capacity and returns what did not fit.
     */
    int store(int r, int amount) {
        int room = capacities[townHall.type - 5][r][townHall.level] - townHall.stock[r];
        int added = amount < room ? amount : room;
        if (added < 0) {
            added = 0;
        }
        townHall.stock[r] += added;
        return amount - added;
    }

    /**
     * Trade is open from satisfaction 50; at 100 the game is won and at 0 lost.
     */
    void updateSatisfaction() {
        tradeEnabled = satisfaction >= 50;
        if (!gameOver && (satisfaction >= 100 || satisfaction <= 0)) {
            gameOver = true;
            victory = satisfaction >= 100;
            // the screen left for it commits nothing
            inputLocked = true;
            panel.performAction(144);
            panel.mode = 144;
            inputLocked = false;
        }
    }

    /**
     * [0] is the town's score: level + 1 for each building and a tenth of its gold.
     */
    int[] report() {
        int[] res = {townHall.stock[9] / 10};
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (plots[r][c].type >= 5) {
                    res[0] += plots[r][c].level + 1;
                }
            }
        }
        return res;
    }

    int countOfType(int type) {
        int count = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (plots[r][c].type == type) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Plots of types minType to maxType, nearest to (x, y) first; idle keeps out plots that are
     * busy or being built.
     */
    Vector<Plot> findPlots(int x, int y, int minType, int maxType, boolean idle) {
        Vector<Plot> found = new Vector<Plot>();
        for (int d = 0; d < rows + cols; d++) {
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    Plot p = plots[r][c];
                    if (Math.abs(r - y) + Math.abs(c - x) == d && p.type >= minType && p.type <= maxType && (!idle || p.state == 0 && !p.busy)) {
                        found.addElement(p);
                    }
                }
            }
        }
        return found;
    }

    void startBuild(Plot p, int type, int time, boolean paid) {
        p.type = (byte) type;
        p.level = 0;
        p.product = -1;
        p.rate = 0;
        p.produced = 0;
        p.frame = 1;
        p.state = (short) time;
    }

    void startUnit(Plot p, int type) {
        for (int r = 0; r < 13; r++) {
            townHall.stock[r] -= buildCosts[type - 5][p.level][r];
        }
        startBuild(p, type, buildTimes[type] * 150, false);
    }

    void upgradePlot(Plot p) {
        p.level++;
    }

    /**
     * Lowers a level, or clears a level 0 building to an empty plot.
     */
    void demolish(Plot p, boolean refunded, boolean instant) {
        if (p.level > 0) {
            p.level--;
        } else {
            startBuild(p, 0, 0, false);
            p.stock = new int[13];
        }
    }

    /**
     * Applies the next row of events to the town, at most one a day.
     */
    void triggerEvent() {
        if (eventDay == elapsedDays) {
            return;
        }
        eventDay = elapsedDays;
        eventIndex = eventsSeen++ % events.length;
        int[] e = events[eventIndex];
        switch (e[0]) {
            case 1:
                store(e[2], e[3]);
                break;
            case 5:
                townHall.stock[e[2]] = townHall.stock[e[2]] > e[3] ? townHall.stock[e[2]] - e[3] : 0;
                break;
            case 2:
                satisfaction = (short) (satisfaction + e[3] < 100 ? satisfaction + e[3] : 100);
                break;
        }
    }

    // ---- saving: a slot is a RecordStore holding the town

    boolean canSave(int slot) {
        try {
            RecordStore.openRecordStore("town" + slot, true).closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    int indexOf(Plot p) {
        for (int k = 0; k < rows * cols; k++) {
            if (plots[k / cols][k % cols] == p) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Saves the town into the slot.
     */
    void saveGame(int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(satisfaction);
            out.writeInt(elapsedDays);
            out.writeInt(clock);
            for (int k = 0; k < rows * cols; k++) {
                plots[k / cols][k % cols].write(out);
            }
            out.writeInt(tasks == null ? 0 : tasks.size());
            for (int k = 0; tasks != null && k < tasks.size(); k++) {
                Task task = tasks.elementAt(k);
                out.writeInt(task.kind);
                out.writeInt(indexOf(task.target));
                out.writeInt(indexOf(task.source));
                out.writeInt(task.passes);
            }
            byte[] b = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("town" + slot, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(b, 0, b.length);
            } else {
                store.setRecord(1, b, 0, b.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Loads the town saved in the slot, which goes on running; with nothing saved the town stays
     * as it is.
     */
    void loadGame(int slot) {
        byte[] b;
        try {
            RecordStore store = RecordStore.openRecordStore("town" + slot, false);
            b = store.getRecord(1);
            store.closeRecordStore();
        } catch (Exception e) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
            satisfaction = in.readShort();
            elapsedDays = in.readInt();
            clock = in.readInt();
            for (int k = 0; k < rows * cols; k++) {
                plots[k / cols][k % cols].read(in);
            }
            tasks = new Vector<Task>();
            for (int k = in.readInt(); k > 0; k--) {
                int kind = in.readInt();
                int target = in.readInt();
                int source = in.readInt();
                Task task = new Task(this, kind, target == -1 ? null : plots[target / cols][target % cols], plots[source / cols][source % cols]);
                task.passes = in.readInt();
                tasks.addElement(task);
            }
        } catch (Exception e) {
        }
        gameOver = false;
        updateSatisfaction();
    }

    // ---- sprites and drawing

    void requestSprite(int id) {
        if (id >= 0) {
            requested[id] = true;
        }
    }

    void loadSprites() {
        for (int k = 0; k < 91; k++) {
            if (requested[k] && images[k] == null) {
                try {
                    images[k] = Image.createImage("/sprites/" + k + ".png");
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Drops the sprites that only the last prompt asked for; the map's and the frame's stay.
     */
    void clearSprites() {
        for (int k = 0; k < 91; k++) {
            if (spriteSizes[k * 5 + 3] == 0) {
                images[k] = null;
            }
            requested[k] = false;
        }
    }

    void drawSprite(Graphics g, int id) {
        if (id < 0 || images[id] == null) {
            return;
        }
        int w = spriteSizes[id * 5 + 1];
        int h = spriteSizes[id * 5 + 2];
        g.drawRegion(images[id], frames[id] * w, 0, w, h, Sprite.TRANS_NONE, spriteX[id], spriteY[id], Graphics.TOP | Graphics.LEFT);
    }

    int frameCount(int id) {
        return spriteSizes[id * 5];
    }

    void updateAnimation() {
        if (animTick != 0) {
            return;
        }
        for (int k = 0; k < animState.length; k++) {
            animState[k][1]++;
            if (animState[k][1] >= animFrames[k][animState[k][0]].length) {
                animState[k][1] = 0;
            }
        }
    }

    /**
     * The layers of a type 14 site: a marker while a task works on it and a pip for each level.
     */
    void drawPlotExtras(Graphics g, Plot p, int left, int top, boolean inPanel) {
        if (p.busy) {
            frames[32] = 0;
            spriteX[32] = (short) (left + 12);
            spriteY[32] = (short) (top + 12);
            drawSprite(g, 32);
        }
        for (int k = 1; k <= p.level; k++) {
            frames[24] = 0;
            spriteX[24] = (short) (left + k * 12);
            spriteY[24] = (short) top;
            drawSprite(g, 24);
        }
    }

    public void render(Graphics g) {
        if (state == 29) {
            if (panel.kind == 13) {
                drawMap(g);
                panel.dirty = false;
            }
            panel.drawScreen(g);
        } else {
            drawMap(g);
        }
    }

    /**
     * The town: each plot's picture in a grid of 40 px cells, the cursor and the name of the plot
     * under it.
     */
    void drawMap(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, viewWidth, viewHeight);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int t = plots[r][c].type;
                frames[t] = plots[r][c].frame;
                spriteX[t] = (short) (20 + c * 40);
                spriteY[t] = (short) (40 + r * 40);
                drawSprite(g, t);
            }
        }
        g.setColor(16776960);
        g.drawRect(20 + cursorX * 40, 40 + cursorY * 40, 39, 39);
        g.drawString(getText(nameIds[plots[cursorY][cursorX].type]), 120, 12, Graphics.TOP | Graphics.HCENTER);
    }
}
