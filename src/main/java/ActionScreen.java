/*
 * Builds and paints the modal screens for the plot under the game cursor. performAction turns an
 * action index into a button bar, a payload array, a title and a text, and hands them to
 * setPrompt. setPrompt stores them as the current screen kind and loads the sprites that screen
 * needs. drawScreen then paints that kind with the background, picture, icon and text helpers, and
 * draws the button bar from ids, which holds (icon, action index) pairs. The scroll actions 181
 * and 185 re-enter performAction and re-render the same kind with a moved line, product, trade
 * amount or choice. Confirming actions change town hall stock, plots and the task list of the
 * shared game object, and kind 6 returns the game to state 28.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ActionScreen {
    /**
     * Static, so every instance reads the owner passed to the most recent constructor; all stock,
     * plot, sprite and state access in this class goes through it.
     */
    private static Townsmen5 game;

    /**
     * Screen layout set by setPrompt; drawScreen and the 181/185 scroll steps both switch on it,
     * and kind 6 closes the screen on its next draw.
     */
    int kind = 0;
    /**
     * Button bar as (icon sprite frame, action index) pairs built by performAction; drawScreen
     * draws one icon per pair and skips pairs whose icon is negative.
     */
    int[] ids = null;
    /**
     * Picture, unit type or build choice of the current screen; setPrompt requests its sprite
     * unless it is -1, and actions 104, 181 and 185 step it through the build and unit lists.
     */
    int target = 0;
    /**
     * Payload of the current screen, read by drawScreen in a layout that depends on kind; the
     * product cycle and trade steps edit it in place, and action 105 expects the plot screen's
     * array with the product in slot 2 and its icon in slot 3.
     */
    int[] data = null;
    /**
     * Body text; measureText sizes it for the marquee, and drawLines splits it into lines for text
     * pages.
     */
    String text = null;
    /**
     * Payload of the last screen 9 or 12; action 149 refreshes its slots 4 and 5 and shows it
     * again, so one of those screens must have run first.
     */
    int[] costs = null;
    /**
     * Read as the screen being left when committing values, when choosing the outcome of 113 and
     * when laying out info pages; inside this class it is only reset, to 0, when kind 6 closes the
     * screen.
     */
    int mode = 0;
    /**
     * Index of the last action that was not a scroll (181-188) or 99; list screens check it to
     * tell which list they show, as with 116, 140, 145 and 192.
     */
    int lastMode = -1;
    //button bar scroll
    int scrollX = 0;
    /**
     * Number of text lines that fit on a text page; texts longer than this get the 181/185 scroll
     * pair, and drawLines shows at most this many lines.
     */
    int lineLimit = 0;
    //position of top line
    int firstLine = 0;
    //horizontal scroll indexes
    int marqueeX = 0;
    /**
     * Start x of the second marquee copy, which trails the first so the text comes round again
     * without a gap; measureText sets it to the text width plus 240.
     */
    int marqueeEnd = 0;

    /**
     * Heading text; each new action clears it except 111, which wraps the current title and can
     * append more text to it.
     */
    String title = null;
    /**
     * Worker line drawn beside icon 42 on kind 4, formatted as available / needed by action 105.
     */
    String detail = null;

    /**
     * Result of the cost checks in actions 109, 114, 190 and the product cycle; reset to true
     * before each action, and false drops the confirm pair or makes the cycle reject every
     * product.
     */
    boolean affordable = false;
    /**
     * Running shift used while filling button arrays: each optional pair left out lowers it by 2,
     * so the fixed pairs written after it at offset + n move down to close the gap; reset to 0
     * before each action.
     */
    int offset = 0;
    /**
     * Whether text pages must repaint; drawScreen clears to black, drawGrid tiles and drawLines
     * writes text only while it is set, and drawLines clears it.
     */
    boolean dirty = true;

    //number of lines in text
    int lineCount = 0;

    /**
     * Slot counter for the icon grids in drawScreen, reset at the start of each layout.
     */
    int column = 0;

    /**
     * Scratch production figure for actions 112 and 145: what a plot has produced plus the worked
     * share of its current cycle.
     */
    int income = 0;
    /**
     * Vertical scroll of the kind 8 icon grid in pixels, 0 or a negative multiple of 60, one grid
     * row per step.
     */
    int scrollPx = 0;
    /**
     * Number of rows the kind 8 grid filled on its last draw; it bounds the downward scroll in
     * action 181.
     */
    byte rowCount = 0;
    /**
     * Set by the kind 9 drawing once the second table block has moved above the top of the screen.
     */
    boolean pastEnd = false;
    /**
     * Set when action 177 fires its event and closes the screen.
     */
    boolean closing = false;
    int pending = 0;

    //accumulates; every 70 adds one point of satisfaction
    public short progress = 0;
    /**
     * One weight per resource, read by yieldFor.
     */
    int[] weights = {6, 6, 6, 6, 0, 0, 0, 0, 0, 30, 0, 0, 6};

    //index 0 = resource index, index 1 = required amount
    int[][] upkeep = {
            {0, 5}, {3, 5}, {2, 5}, {8, 2},
            {4, 3}, {6, 3}, {8, 3}, {9, 10},
            {4, 5}, {6, 5}, {8, 5}, {9, 20}};
    /**
     * Whether drawText uses its normal colour; cleared when the chosen unit costs more than town
     * hall stock, and reset to true at the start of every action.
     */
    boolean enabled = true;

    /**
     * Stores the owner in the shared static field; nothing else is set up here.
     */
    public ActionScreen(Townsmen5 owner) {
        game = owner;
    }

    /**
     * Handles one action index. In order it plays a selection sound, records lastMode, commits the
     * values of the screen being left, runs the two exit actions, works out stock and send options
     * for the cursor plot, then builds buttons, payload and text for the new screen in three
     * switches and passes them to setPrompt. Indices 181 and 185 step or scroll the current screen
     * instead of opening a new one, and every call ends with game.refresh().
     */
    public void performAction(int index) {
        //force active text
        enabled = true;
        game.menuLocked = false;
        game.menuBusy = false;
        // Indices 0 to 15 are plot type screens (back pairs pass plotType as the action), and each
        // plays its own sound, only while mode is 0.
        if (index >= 0 && index <= 15 && mode == 0) {
            switch (index) {
                case 0:
                    Townsmen5.playSound(30);
                    break;
                case 2:
                    Townsmen5.playSound(29);
                    break;
                case 1:
                    Townsmen5.playSound(31);
                    break;
                case 3:
                    Townsmen5.playSound(32);
                    break;
                case 4:
                    Townsmen5.playSound(28);
                    break;
                case 5:
                    Townsmen5.playSound(18);
                    break;
                case 6:
                    Townsmen5.playSound(19);
                    break;
                case 7:
                    Townsmen5.playSound(24);
                    break;
                case 8:
                    Townsmen5.playSound(17);
                    break;
                case 9:
                    Townsmen5.playSound(25);
                    break;
                case 10:
                    Townsmen5.playSound(20);
                    break;
                case 11:
                    Townsmen5.playSound(26);
                    break;
                case 12:
                    Townsmen5.playSound(21);
                    break;
                case 13:
                    Townsmen5.playSound(23);
                    break;
                case 14:
                    Townsmen5.playSound(27);
                    break;
                case 15:
                    Townsmen5.playSound(22);
                    break;
            }
        }

        // Cursor plot; every screen below reads it, and the save branch reads it again after the
        // save call.
        Plot plot = game.plots[game.cursorY][game.cursorX];
        // Scroll actions (181-188) and 99 leave lastMode, firstLine and title alone, so the screen
        // keeps its identity and scroll place; 111 also keeps the title because it wraps and
        // extends it.
        if (index < 185 || index > 188) {
            if (index < 181 || index > 184) {
                if (index != 99) {
                    lastMode = index;
                    firstLine = 0;
                    if (index != 111) {
                        title = null;
                    }
                }
            }
        }

        // Action 111 sets dirty itself after wrapping the title.
        if (index != 111) {
            dirty = true;
        }
        // Commit step: for an action that leaves the screen (not a scroll, 99 or the info page
        // 111) and while input is unlocked, the values shown on the screen being left are written
        // back, chosen by its kind.
        if (index < 185 || index > 188) {
            if (index < 181 || index > 184) {
                if (index != 99 && index != 111 && !game.inputLocked) {
                    //apply the values chosen on the current screen
                    switch (kind) {
                        // Product change. The plot first banks the share of the current 1050-tick
                        // cycle already worked at the old rate: with rate 20, remaining 525 and
                        // elapsed 0, produced grows by 20 * 525 * 100 / 1050 = 1000. The rate then
                        // becomes 0 for no product (-1) and 20 otherwise, and remaining restarts
                        // at 1050 minus elapsed.
                        case 4:
                            plot.produced += plot.rate * (1050 - plot.remaining - plot.elapsed) * 100 / 1050;
                            if (data[2] == -1) {
                                plot.rate = 0;
                            } else {
                                plot.rate = 20;
                            }
                            plot.remaining = (short) (1050 - plot.elapsed);
                            // data[2] is the product left by the 181/185 cycle, -1 meaning none.
                            plot.product = (byte) data[2];
                            break;
                        // Save (102) or load (103) confirmation: the campaign uses slot 5 and free
                        // play slot 4, and a save only happens when canSave allows that slot.
                        case 5:
                            switch (mode) {
                                case 102:
                                    if (game.campaign) {
                                        if (game.canSave(5)) {
                                            game.saveGame(5);
                                        }
                                    } else if (game.canSave(4)) {
                                        game.saveGame(4);
                                    }
                                    // plot is read again from the cursor, so later steps use the
                                    // plot stored there after the slot call.
                                    plot = game.plots[game.cursorY][game.cursorX];
                                    break;
                                case 103:
                                    if (game.campaign) {
                                        game.loadGame(5);
                                    } else {
                                        game.loadGame(4);
                                    }
                                    break;
                            }
                            break;
                        // Trade screens 126-138 write the traded amount back to the chosen
                        // resource and the running price total in data[4] to stock[9]; the payload
                        // layout comes from openTrade.
                        case 7:
                            switch (mode) {
                                case 126:
                                case 127:
                                case 128:
                                case 129:
                                case 130:
                                case 131:
                                case 132:
                                case 133:
                                case 134:
                                case 135:
                                case 136:
                                case 138:
                                    game.townHall.stock[data[2]] = data[1];
                                    game.townHall.stock[9] = data[4];
                                    break;
                            }
                        default:
                            break;
                    }
                }
            }
        }

        // 194 confirms and 195 cancels the exit prompt built by action 193.
        if (index >= 194 && index <= 195) {
            switch (index) {
                case 194:
                    game.setState(35);
                    break;
                case 195:
                    game.cancelExit();
                    break;
            }
        }

        // offset and affordable start fresh for the button builders below.
        offset = 0;
        affordable = true;

        // The plot's type, state and level are copied once here and used by the screens below.
        byte plotType = plot.type;
        short state = plot.state;
        byte level = plot.level;
        // Per-slot amounts shown on the field screens (types 1-4); only an idle field fills them,
        // and a limit of -1 shows as 9999.
        int[] stockAvailable = new int[3];
        String message = null;
        int[] buttons = null;
        // canSend[0] is set when a free unit serves this type 10 plot, and canSend[1] when one
        // serves this type 14 plot and stock[11] is above zero. They add the (12, 190) and
        // (12, 147) pairs.
        boolean[] canSend = {false, false};
        // Partner plot for a send action: for type 10 a plot found by findUnit, for type 14 one
        // found by findFreeHouse. Actions 148 and 191 build their task from it.
        Plot actionPlot = null;
        if (plotType == 10) {
            actionPlot = findUnit(game.cursorX, game.cursorY);
            if (actionPlot != null) {
                canSend[0] = true;
            }
        } else if (plotType == 14) {
            actionPlot = findFreeHouse(game.cursorX, game.cursorY);
            if (actionPlot != null && game.townHall.stock[11] > 0) {
                canSend[1] = true;
            }
        }
        switch (plotType) {
            case 1:
            case 2:
            case 3:
            case 4:
                if (state == 0) {
                    for (int j = 0; j < 3; j++) {
                        if (plot.limits[j] != -1) {
                            stockAvailable[j] = plot.limits[j];
                        } else {
                            stockAvailable[j] = 9999;
                        }
                    }
                }
                break;
        }

        // First switch: button bars for plot screens 1-8, 11, 13, 14 and 15. Each bar starts with
        // the (1, 100) pair and ends with (15, 111).
        switch (index) {
            case 1:
            case 2:
            case 3:
            case 4:
                // Field screens get a fixed bar of two pairs, 4 ints.
                buttons = new int[4];
                buttons[offset] = 1;
                buttons[offset + 1] = 100;
                buttons[offset + 2] = 15;
                buttons[offset + 3] = 111;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 11:
            case 13:
            case 15:
                // The array size is chosen from the same tests the filling code repeats below, so
                // every pair that will be left out is already taken off the length.
                if (state == 0 && !plot.busy) {
                    if (plot.level < 2 && Townsmen5.typeLimits[plot.type][0] >= plot.level + 1) {
                        buttons = new int[12];
                    } else {
                        buttons = new int[10];
                    }
                } else if (!plot.busy) {
                    buttons = new int[6];
                } else {
                    buttons = new int[4];
                }
                // Worked example for an idle plot that can still be upgraded. offset becomes -2,
                // so the pairs land at 0-1, 2-3, 4-5, 6-7, 8-9 and 10-11, filling 12 slots.
                // Without the upgrade the extra -2 leaves 10 slots, and a plot that is neither
                // idle nor busy ends with 6. A busy plot keeps its first and last pair, 4 slots.
                buttons[offset] = 1;
                buttons[offset + 1] = 100;
                offset -= 2;
                if (state == 0 && !plot.busy) {
                    buttons[offset + 4] = 16;
                    buttons[offset + 5] = 112;
                    buttons[offset + 6] = 9;
                    buttons[offset + 7] = 105;
                    if (plot.level < 2 && Townsmen5.typeLimits[plot.type][0] >= plot.level + 1) {
                        buttons[offset + 8] = 13;
                        buttons[offset + 9] = 109;
                    } else {
                        offset -= 2;
                    }
                    buttons[offset + 10] = 14;
                    buttons[offset + 11] = 110;
                } else if (!plot.busy) {
                    buttons[offset + 4] = 9;
                    buttons[offset + 5] = 105;
                    offset -= 6;
                } else {
                    offset -= 8;
                }
                buttons[offset + 12] = 15;
                buttons[offset + 13] = 111;
                break;
            // Type 14 adds the send pair (12, 147) only when canSend[1] holds, giving 6 ints
            // instead of 4.
            case 14:
                if (canSend[1]) {
                    buttons = new int[6];
                } else {
                    buttons = new int[4];
                }
                buttons[offset] = 1;
                buttons[offset + 1] = 100;
                if (canSend[1]) {
                    buttons[offset + 2] = 12;
                    buttons[offset + 3] = 147;
                } else {
                    offset -= 2;
                }
                buttons[offset + 4] = 15;
                buttons[offset + 5] = 111;
                break;
        }

        // Second switch: text prompts shown as kind 5, and the send and upkeep flows.
        switch (index) {
            // Save prompt; it falls into the load case to share the bar building.
            case 102:
                title = Townsmen5.getText(83);
                message = wrapText(Townsmen5.getText(66) + "\n", Townsmen5.font, 194);
            //falls through to 103
            case 103:
                if (index == 103) {
                    title = Townsmen5.getText(88);
                    message = wrapText(Townsmen5.getText(77) + "\n", Townsmen5.font, 194);
                }
                // Text longer than the visible lines gets the scroll pair. With it the bar is [0,
                // plotType, 10, 181, 11, 185, 1, plotType, 15, 111]; without it offset -4 gives
                // [0, plotType, 1, plotType, 15, 111].
                if (countLines(message) > lineLimit) {
                    buttons = new int[10];
                    buttons[offset + 2] = 10;
                    buttons[offset + 3] = 181;
                    buttons[offset + 4] = 11;
                    buttons[offset + 5] = 185;
                } else {
                    buttons = new int[6];
                    offset -= 4;
                }
                buttons[0] = 0;
                // The first pair and the confirm pair both carry the plot's own screen index as
                // their action.
                buttons[1] = plotType;
                buttons[offset + 6] = 1;
                buttons[offset + 7] = plotType;
                buttons[offset + 8] = 15;
                buttons[offset + 9] = 111;
                setPrompt(5, buttons, -1, null, message);
                break;
            // Send prompt for type 14; confirm goes to 148, which creates the task. There is no
            // info pair, so the short bar has 4 ints: [0, plotType, 1, 148].
            case 147:
                message = wrapText(Townsmen5.getText(62) + "\n", Townsmen5.font, 194);
                if (countLines(message) > lineLimit) {
                    buttons = new int[8];
                    buttons[offset + 2] = 10;
                    buttons[offset + 3] = 181;
                    buttons[offset + 4] = 11;
                    buttons[offset + 5] = 185;
                } else {
                    buttons = new int[4];
                    offset -= 4;
                }
                buttons[0] = 0;
                buttons[1] = plotType;
                buttons[offset + 6] = 1;
                buttons[offset + 7] = 148;
                setPrompt(5, buttons, -1, null, message);
                break;
            // Creates a kind 19 task from the plot found by findFreeHouse to this plot, appends it
            // to the shared task list (creating the list if needed), starts it and returns the
            // game to state 28. Nothing happens when no partner was found.
            case 148:
                if (actionPlot != null) {
                    Task task = new Task(game, 19, actionPlot, game.plots[game.cursorY][game.cursorX]);
                    if (game.tasks == null) {
                        game.tasks = new Vector<Task>();
                        game.tasks.addElement(task);
                    } else {
                        game.tasks.addElement(task);
                    }
                    task.start();
                    game.setState(28);
                }
                break;
            // Upkeep prompt; the first pair goes to 190, the cost list, and confirm to 191, which
            // sends.
            case 189:
                title = Townsmen5.getText(87);
                message = wrapText(Townsmen5.getText(68) + "\n", Townsmen5.font, 194);
                if (countLines(message) > lineLimit) {
                    buttons = new int[10];
                    buttons[offset + 2] = 10;
                    buttons[offset + 3] = 181;
                    buttons[offset + 4] = 11;
                    buttons[offset + 5] = 185;
                } else {
                    buttons = new int[6];
                    offset -= 4;
                }
                buttons[0] = 0;
                buttons[1] = 190;
                buttons[offset + 6] = 1;
                buttons[offset + 7] = 191;
                buttons[offset + 8] = 15;
                buttons[offset + 9] = 111;
                setPrompt(5, buttons, -1, null, message);
                break;
            // upkeep has four rows per level, so l covers 0..3 and level picks rows level * 4 to
            // level * 4 + 3. For level 1 these are {4,3}, {6,3}, {8,3}, {9,10}: 3 each of
            // resources 4, 6 and 8 and 10 of resource 9. Any shortfall clears affordable and drops
            // the confirm pair; level must stay 0..2 to index inside the table.
            case 190: {
                for (int l = 0; l < upkeep.length / 3; l++) {
                    if (upkeep[l + level * 4][1] > game.townHall.stock[upkeep[l + level * 4][0]]) {
                        affordable = false;
                    }
                }
                if (affordable) {
                    buttons = new int[6];
                } else {
                    buttons = new int[4];
                }
                buttons[offset] = 0;
                buttons[offset + 1] = plotType;
                if (affordable) {
                    buttons[offset + 2] = 1;
                    buttons[offset + 3] = 189;
                } else {
                    offset -= 2;
                }
                buttons[offset + 4] = 15;
                buttons[offset + 5] = 111;
                // Cost pairs (resource icon, amount) for the kind 3 list, 8 ints for the level's 4
                // rows.
                int[] icon = new int[upkeep.length / 3 * 2];
                for (int l = 0; l < upkeep.length / 3; l++) {
                    icon[l * 2] = Townsmen5.resourceIcons[upkeep[l + level * 4][0]];
                    icon[l * 2 + 1] = upkeep[l + level * 4][1];
                }
                title = Townsmen5.getText(87);
                setPrompt(3, buttons, -1, icon, Townsmen5.getText(74));
                break;
            }
            // Confirm: starts the kind 19 task to this plot from the plot found by findUnit, then
            // takes the level's upkeep from town hall stock.
            case 191: {
                Task task = new Task(game, 19, actionPlot, game.plots[game.cursorY][game.cursorX]);
                if (game.tasks == null) {
                    game.tasks = new Vector<Task>();
                    game.tasks.addElement(task);
                } else {
                    game.tasks.addElement(task);
                }
                task.start();
                game.setState(28);
                for (int l = 0; l < upkeep.length / 3; l++) {
                    game.townHall.stock[upkeep[l + level * 4][0]] -= upkeep[l + level * 4][1];
                }
                break;
            }
            // Exit prompt; offset is set outright, not shifted. With scroll the bar is [0, 195,
            // 10, 181, 11, 185, 1, 194], offset 5 putting confirm at slots 6-7; without it offset
            // 1 gives [0, 195, 1, 194].
            case 193:
                message = wrapText(Townsmen5.getText(259) + "\n", Townsmen5.font, 194);
                if (countLines(message) > lineLimit) {
                    buttons = new int[8];
                    offset = 5;
                    buttons[2] = 10;
                    buttons[3] = 181;
                    buttons[4] = 11;
                    buttons[5] = 185;
                } else {
                    offset = 1;
                    buttons = new int[4];
                }
                buttons[0] = 0;
                buttons[1] = 195;
                buttons[offset + 1] = 1;
                buttons[offset + 2] = 194;
                setPrompt(5, buttons, -1, null, message);
                break;
        }

        // Third switch: plot screens, build and unit choices, info pages, confirmations, trade
        // pages and the scroll steps.
        switch (index) {
            // Screen 0. The do loop walks unitOrder from its first entry, skipping types disabled
            // in typeLimits (column 0 at -1 or below) or already at their maxCounts cap (-1 means
            // no cap). found ends false only when the scan reaches the last entry after it too was
            // rejected.
            case 0: {
                boolean found = true;
                target = Townsmen5.unitOrder[0];
                int unitIndex = -1;
                do {
                    if (target == Townsmen5.unitOrder[Townsmen5.unitOrder.length - 1]) {
                        found = false;
                        break;
                    }
                    unitIndex++;
                    target = Townsmen5.unitOrder[unitIndex];
                } while (Townsmen5.typeLimits[target][0] <= -1 || game.countOfType(target) >= Townsmen5.maxCounts[target] && Townsmen5.maxCounts[target] != -1);
                // The build pair (8, 104) appears only when some type is buildable and the plot is
                // idle and not busy.
                if (found && plot.state == 0 && !plot.busy) {
                    buttons = new int[6];
                } else {
                    buttons = new int[4];
                }
                buttons[offset] = 1;
                buttons[offset + 1] = 100;
                if (found && plot.state == 0 && !plot.busy) {
                    buttons[offset + 2] = 8;
                    buttons[offset + 3] = 104;
                } else {
                    offset -= 2;
                }
                buttons[offset + 4] = 15;
                buttons[offset + 5] = 111;
                title = Townsmen5.getText(Townsmen5.descriptionIds[Townsmen5.typeIcons[index]]);
                setPrompt(1, buttons, 0, null, Townsmen5.getText(238));
                break;
            }
            // Field screens 1-4 and screen 14. Screen 2 with its plot at frame 3 or later shows
            // other title and text and no amounts.
            case 14:
            case 1:
            case 2:
            case 3:
            case 4:
                if (index == 2 && plot.frame >= 3) {
                    title = Townsmen5.getText(22);
                } else {
                    title = Townsmen5.getText(Townsmen5.descriptionIds[Townsmen5.typeIcons[index]]);
                }
                if (index != 1) {
                    if (index != 14) {
                        String description;
                        int[] cost;
                        if (index == 2 && plot.frame >= 3) {
                            description = Townsmen5.getText(21);
                            cost = null;
                        } else {
                            // cost[0] = -1 sends the kind 1 drawing to the branch that cycles
                            // through up to three (icon, amount) pairs in slots 2-7; a pair whose
                            // icon is -1 is left out of the cycle.
                            cost = new int[8];
                            cost[0] = -1;
                            cost[1] = 2;
                            cost[2] = Townsmen5.resourceIcons[Townsmen5.productIndices[index * 3 + 0]];
                            cost[3] = stockAvailable[0];
                            if (Townsmen5.productIndices[index * 3 + 1] != -1) {
                                cost[4] = Townsmen5.resourceIcons[Townsmen5.productIndices[index * 3 + 1]];
                                cost[5] = stockAvailable[1];
                            } else {
                                cost[4] = -1;
                            }
                            if (Townsmen5.productIndices[index * 3 + 2] != -1) {
                                cost[6] = Townsmen5.resourceIcons[Townsmen5.productIndices[index * 3 + 2]];
                                cost[7] = stockAvailable[2];
                            } else {
                                cost[6] = -1;
                            }
                            description = Townsmen5.getText(Townsmen5.nameIds[index]);
                        }
                        if (index == 2) {
                            setPrompt(1, buttons, game.typeSprites[2 * index], cost, description);
                        } else {
                            setPrompt(1, buttons, game.typeSprites[2 * index + 1], cost, description);
                        }
                    } else {
                        // Marker 1 is not negative, so the kind 1 drawing shows level + 1 level
                        // markers for screen 14.
                        int[] cost = new int[2];
                        cost[0] = 1;
                        cost[1] = level;
                        setPrompt(1, buttons, game.typeSprites[2 * index + 1], cost, Townsmen5.getText(Townsmen5.nameIds[index]));
                    }
                } else {
                    setPrompt(1, buttons, game.typeSprites[2 * index], null, Townsmen5.getText(Townsmen5.nameIds[index]));
                }
                break;
            case 6:
            case 15:
            case 5:
            case 11:
            // Production screens. costData is [0, level, product, product icon, plot stock of the
            // product, storage cap]; the kind 1 drawing shows level + 1 markers and a bar from
            // slots 4 and 5. With no product slot 4 is -1 and the bar is hidden.
            case 8: {
                int[] costData = new int[6];
                costData[0] = 0;
                costData[1] = level;
                if (plot.product == -1) {
                    costData[2] = -1;
                    costData[3] = -1;
                    costData[4] = -1;
                    costData[5] = 0;
                } else {
                    costData[2] = plot.product;
                    costData[3] = Townsmen5.resourceIcons[Townsmen5.productIndices[plot.type * 3 + plot.product]];
                    costData[4] = plot.stock[Townsmen5.productIndices[plot.type * 3 + plot.product]];
                    // The cap is looked up for the resource in column 13 of recipe row level * 3 +
                    // product.
                    costData[5] = Townsmen5.capacities[plot.type - 5][Townsmen5.recipes[plot.type - 5][plot.level * 3 + plot.product][13]][plot.level];
                }
                title = Townsmen5.getText(Townsmen5.descriptionIds[Townsmen5.typeIcons[index]]);
                if (plot.product != -1) {
                    // A chosen product adds a further text to the title.
                    title = title + "\n\n" + Townsmen5.getText(67);
                }
                setPrompt(1, buttons, Townsmen5.typeIcons[index], costData, Townsmen5.getText(Townsmen5.nameIds[index]));
                break;
            }
            case 7:
            // Same payload as the production screens but without a bar: slot 4 stays -1 even when
            // a product is set.
            case 13: {
                int[] costData = new int[6];
                costData[0] = 0;
                costData[1] = level;
                if (plot.product == -1) {
                    costData[2] = -1;
                    costData[3] = -1;
                    costData[4] = -1;
                    costData[5] = 0;
                } else {
                    costData[2] = plot.product;
                    costData[3] = Townsmen5.resourceIcons[Townsmen5.productIndices[plot.type * 3 + plot.product]];
                    costData[4] = -1;
                    costData[5] = 0;
                }
                title = Townsmen5.getText(Townsmen5.descriptionIds[Townsmen5.typeIcons[index]]);
                setPrompt(1, buttons, Townsmen5.typeIcons[index], costData, Townsmen5.getText(Townsmen5.nameIds[index]));
                break;
            }
            // Screen 9. Idle: (16, 112), (9, 105), optional upgrade (13, 109) and (14, 110), 12 or
            // 10 ints; working: only (9, 105), 6 ints; busy: the first and last pairs, 4 ints. Its
            // bar compares the plot's total stock with its total capacity, both without resource
            // 9.
            case 9: {
                if (state == 0 && !plot.busy) {
                    if (plot.level < 2 && Townsmen5.typeLimits[plot.type][0] >= plot.level + 1) {
                        buttons = new int[12];
                    } else {
                        buttons = new int[10];
                    }
                } else if (!plot.busy) {
                    buttons = new int[6];
                } else {
                    buttons = new int[4];
                }
                buttons[offset] = 1;
                buttons[offset + 1] = 100;
                offset -= 2;
                if (state == 0 && !plot.busy) {
                    buttons[offset + 4] = 16;
                    buttons[offset + 5] = 112;
                    offset -= 2;
                    buttons[offset + 8] = 9;
                    buttons[offset + 9] = 105;
                    if (plot.level < 2 && Townsmen5.typeLimits[plot.type][0] >= plot.level + 1) {
                        buttons[offset + 10] = 13;
                        buttons[offset + 11] = 109;
                    } else {
                        offset -= 2;
                    }
                    buttons[offset + 12] = 14;
                    buttons[offset + 13] = 110;
                } else if (!plot.busy) {
                    buttons[offset + 4] = 9;
                    buttons[offset + 5] = 105;
                    offset -= 8;
                } else {
                    offset -= 10;
                }
                buttons[offset + 14] = 15;
                buttons[offset + 15] = 111;
                int[] costData = new int[6];
                costData[0] = 0;
                costData[1] = level;
                if (plot.product == -1) {
                    costData[2] = -1;
                    costData[3] = -1;
                    costData[4] = stockOf(plot);
                    costData[5] = capacityOf(plot);
                } else {
                    costData[2] = plot.product;
                    // With a product the icon slot holds sprite frame 18.
                    costData[3] = 18;
                    costData[4] = stockOf(plot);
                    costData[5] = capacityOf(plot);
                }
                title = Townsmen5.getText(Townsmen5.descriptionIds[9]);
                // Saved so action 149 can show this payload again.
                costs = costData;
                setPrompt(1, buttons, 9, costData, Townsmen5.getText(29));
                break;
            }
            // Screen 10. While idle it gets the send pair (12, 190) when canSend[0] holds and the
            // upgrade pair (13, 109) when a higher level is allowed. The bar shows the plot's
            // stock of resource 9 out of 100 with icon 44.
            case 10: {
                hasStock();
                if (state == 0) {
                    if (canSend[0]) {
                        if (plot.level < 2 && Townsmen5.typeLimits[plot.type][0] >= plot.level + 1) {
                            buttons = new int[8];
                        } else {
                            buttons = new int[6];
                        }
                    } else if (plot.level < 2 && Townsmen5.typeLimits[plot.type][0] >= plot.level + 1) {
                        buttons = new int[6];
                    } else {
                        buttons = new int[4];
                    }
                } else {
                    buttons = new int[4];
                }
                buttons[offset] = 1;
                buttons[offset + 1] = 100;
                if (state == 0) {
                    if (canSend[0]) {
                        buttons[offset + 2] = 12;
                        buttons[offset + 3] = 190;
                    } else {
                        offset -= 2;
                    }
                    if (plot.level < 2 && Townsmen5.typeLimits[plot.type][0] >= plot.level + 1) {
                        buttons[offset + 4] = 13;
                        buttons[offset + 5] = 109;
                    } else {
                        offset -= 2;
                    }
                } else {
                    offset -= 4;
                }
                buttons[offset + 6] = 15;
                buttons[offset + 7] = 111;
                int[] costData = new int[6];
                costData[0] = 0;
                costData[1] = level;
                costData[2] = -1;
                costData[3] = 44;
                costData[4] = plot.stock[9];
                costData[5] = 100;
                title = Townsmen5.getText(Townsmen5.descriptionIds[10]);
                setPrompt(1, buttons, 10, costData, Townsmen5.getText(19));
                break;
            }
            // Screen 12 has the longest bar: optional trade (34, 149), the idle-only pairs, (27,
            // 116) in every state, then fixed (6, 102), (7, 103), (36, 177) and (15, 111). Idle,
            // level 1, upgradable and trade on gives 20 + 2 = 22 ints with no shift. Level 0,
            // idle, upgradable and trade off gives 18 - 2 = 16, with offset ending at -6.
            case 12: {
                if (state == 0 && !plot.busy) {
                    if (plot.level < 2 && plot.level > 0) {
                        if (Townsmen5.typeLimits[plot.type][0] >= plot.level + 1) {
                            buttons = new int[20];
                        } else {
                            buttons = new int[18];
                        }
                    } else if (plot.level < 2 && Townsmen5.typeLimits[plot.type][0] >= plot.level + 1 || plot.level > 0) {
                        buttons = new int[18];
                    } else {
                        buttons = new int[16];
                    }
                } else if (!plot.busy) {
                    buttons = new int[14];
                } else {
                    buttons = new int[12];
                }
                // Trade adds one pair to the size the state tests chose; level 0 takes one pair
                // off.
                if (game.tradeEnabled) {
                    buttons = new int[buttons.length + 2];
                }
                if (level == 0) {
                    buttons = new int[buttons.length - 2];
                }
                buttons[offset] = 1;
                buttons[offset + 1] = 100;
                if (game.tradeEnabled) {
                    buttons[offset + 2] = 34;
                    buttons[offset + 3] = 149;
                } else {
                    offset -= 2;
                }
                if (state == 0 && !plot.busy) {
                    if (level != 0) {
                        buttons[offset + 4] = 16;
                        buttons[offset + 5] = 112;
                    } else {
                        offset -= 2;
                    }
                    buttons[offset + 6] = 9;
                    buttons[offset + 7] = 105;
                    buttons[offset + 8] = 27;
                    buttons[offset + 9] = 116;
                    if (plot.level < 2 && Townsmen5.typeLimits[plot.type][0] >= plot.level + 1) {
                        buttons[offset + 10] = 13;
                        buttons[offset + 11] = 109;
                    } else {
                        offset -= 2;
                    }
                    if (plot.level > 0) {
                        buttons[offset + 12] = 14;
                        buttons[offset + 13] = 110;
                    } else {
                        offset -= 2;
                    }
                } else if (!plot.busy) {
                    buttons[offset + 4] = 27;
                    buttons[offset + 5] = 116;
                    offset -= 8;
                } else {
                    buttons[offset + 4] = 27;
                    buttons[offset + 5] = 116;
                    offset -= 10;
                }
                buttons[offset + 14] = 6;
                buttons[offset + 15] = 102;
                buttons[offset + 16] = 7;
                buttons[offset + 17] = 103;
                buttons[offset + 18] = 36;
                buttons[offset + 19] = 177;
                buttons[offset + 20] = 15;
                buttons[offset + 21] = 111;
                int[] costData = new int[6];
                costData[0] = 0;
                costData[1] = level;
                if (plot.product == -1) {
                    costData[2] = -1;
                    costData[3] = -1;
                } else {
                    costData[2] = plot.product;
                    costData[3] = Townsmen5.resourceIcons[Townsmen5.productIndices[plot.type * 3 + plot.product]];
                }
                // Town hall totals without resource 9, shown against 12 times the resource 0
                // capacity.
                costData[4] = totalStock();
                costData[5] = capacity();
                title = Townsmen5.getText(Townsmen5.descriptionIds[12]);
                costs = costData;
                setPrompt(1, buttons, 12, costData, Townsmen5.getText(25));
                break;
            }
            // Unit choice. The scan starts at the head of unitOrder and stops at the first enabled
            // type below its cap. enabled is cleared when any of that type's 13 build costs at
            // this level exceeds town hall stock, which draws the marquee text in the second
            // colour.
            case 104: {
                int unitIndex = -1;
                do {
                    if (target == Townsmen5.unitOrder[Townsmen5.unitOrder.length - 1]) {
                        target = Townsmen5.unitOrder[0];
                    } else {
                        unitIndex++;
                        target = Townsmen5.unitOrder[unitIndex];
                    }
                } while (Townsmen5.typeLimits[target][0] <= -1 || game.countOfType(target) >= Townsmen5.maxCounts[target] && Townsmen5.maxCounts[target] != -1);
                for (int k = 0; k < 13; k++) {
                    if (Townsmen5.buildCosts[target - 5][level][k] > game.townHall.stock[k]) {
                        enabled = false;
                    }
                }
                // Fixed bar: back to the plot, the scroll pair for stepping the choice, confirm to
                // 114 (the cost list) and info 111.
                buttons = new int[10];
                buttons[0] = 0;
                buttons[1] = plotType;
                buttons[2] = 10;
                buttons[3] = 181;
                buttons[4] = 11;
                buttons[5] = 185;
                buttons[6] = 1;
                buttons[7] = 114;
                buttons[8] = 15;
                buttons[9] = 111;
                title = Townsmen5.getText(79);
                setPrompt(2, buttons, target, null, Townsmen5.getText(Townsmen5.nameIds[target]) + ": " + Townsmen5.getText(Townsmen5.descriptionIds[target]));
                break;
            }
            // Product choice. It reuses data from the plot screen, so data[2] is the current
            // product and data[3] its icon; 181 and 185 cycle it, and leaving commits it through
            // the kind 4 branch above.
            case 105: {
                buttons = new int[10];
                buttons[0] = 0;
                buttons[1] = plotType;
                buttons[2] = 10;
                buttons[3] = 181;
                buttons[4] = 11;
                buttons[5] = 185;
                buttons[6] = 1;
                buttons[7] = plotType;
                buttons[8] = 15;
                buttons[9] = 111;
                title = Townsmen5.getText(86);
                if (data[2] != -1) {
                    message = Townsmen5.getText(73) + " " + Townsmen5.getText(Townsmen5.resourceNameIds[Townsmen5.productIndices[plot.type * 3 + data[2]]]);
                } else {
                    message = Townsmen5.getText(73) + " " + Townsmen5.getText(132);
                }
                // Workers shown are the smaller of free workers and those the plot needs, or all
                // it needs when it already has a product. With capacity 10, 8 used and 5 needed
                // the line reads 2 / 5.
                int space = game.workerCapacity - game.workersUsed < game.workersNeeded(plot) ? game.workerCapacity - game.workersUsed : game.workersNeeded(plot);
                if (plot.product != -1) {
                    space = game.workersNeeded(plot);
                }
                detail = space + " / " + game.workersNeeded(plot);
                setPrompt(4, buttons, -1, data, message);
                break;
            }
            // Upgrade cost list from the next level's build costs. Only resources with a positive
            // cost get an (icon, amount) pair, so costs at resources 0 and 3 alone give a 4-int
            // array.
            case 109: {
                for (int k = 0; k < 13; k++) {
                    if (Townsmen5.buildCosts[plotType - 5][level + 1][k] > game.townHall.stock[k]) {
                        affordable = false;
                    }
                }
                if (affordable) {
                    buttons = new int[6];
                } else {
                    buttons = new int[4];
                }
                buttons[offset] = 0;
                buttons[offset + 1] = plotType;
                if (affordable) {
                    buttons[offset + 2] = 1;
                    buttons[offset + 3] = 113;
                } else {
                    offset -= 2;
                }
                buttons[offset + 4] = 15;
                buttons[offset + 5] = 111;
                int numHave = 0;
                int slot = 0;
                for (int k = 0; k < 13; k++) {
                    if (Townsmen5.buildCosts[plotType - 5][level + 1][k] > 0) {
                        numHave++;
                    }
                }
                int[] icon = new int[numHave * 2];
                for (int k = 0; k < 13; k++) {
                    if (Townsmen5.buildCosts[plotType - 5][level + 1][k] > 0) {
                        icon[slot] = Townsmen5.resourceIcons[k];
                        icon[slot + 1] = Townsmen5.buildCosts[plotType - 5][level + 1][k];
                        slot += 2;
                    }
                }
                title = Townsmen5.getText(90);
                setPrompt(3, buttons, -1, icon, Townsmen5.getText(75));
                break;
            }
            // Demolish prompt; confirm goes to 140, the refund list.
            case 110:
                if (countLines(wrapText(Townsmen5.getText(65) + "\n", Townsmen5.font, 194) + 1) > lineLimit) {
                    buttons = new int[10];
                } else {
                    buttons = new int[6];
                }
                buttons[offset] = 0;
                buttons[offset + 1] = plotType;
                if (countLines(wrapText(Townsmen5.getText(65) + "\n", Townsmen5.font, 194) + 1) > lineLimit) {
                    buttons[offset + 2] = 10;
                    buttons[offset + 3] = 181;
                    buttons[offset + 4] = 11;
                    buttons[offset + 5] = 185;
                } else {
                    offset -= 4;
                }
                buttons[offset + 6] = 1;
                buttons[offset + 7] = 140;
                buttons[offset + 8] = 15;
                buttons[offset + 9] = 111;
                title = Townsmen5.getText(81);
                setPrompt(5, buttons, -1, null, wrapText(Townsmen5.getText(plot.level == 0 ? 64 : 65) + "\n", Townsmen5.font, 194));
                break;
            // Info page for the screen in mode. The title is wrapped and, for some modes, a 90-int
            // table is built of three blocks, one per level, each a (product icon, amount) header
            // then 13 (resource icon, amount) pairs, 28 ints a block. With a table the page is
            // kind 9 with pictures; otherwise kind 5 text.
            case 111: {
                title = wrapText(title + "\n", Townsmen5.font, 194);
                dirty = true;
                int[] icon = null;
                // Recipe table for the production screens: header from recipe columns 13 and 14,
                // pairs from columns 0-12.
                if (mode == plotType && mode != 110 && mode != 109 && plot.product != -1) {
                    switch (plotType) {
                        case 5:
                        case 6:
                        case 8:
                        case 11:
                        case 15: {
                            if (plot.type == 7 && plot.product == 0) {
                                break;
                            }
                            int slot = 0;
                            icon = new int[90];
                            for (int k = 0; k <= 2; k++) {
                                icon[slot] = Townsmen5.resourceIcons[Townsmen5.recipes[plotType - 5][k * 3 + plot.product][13]];
                                ++slot;
                                icon[slot] = Townsmen5.recipes[plotType - 5][k * 3 + plot.product][14];
                                ++slot;
                                for (int l = 0; l < 13; l++) {
                                    icon[slot] = Townsmen5.resourceIcons[l];
                                    ++slot;
                                    icon[slot] = Townsmen5.recipes[plotType - 5][k * 3 + plot.product][l];
                                    ++slot;
                                }
                            }
                            break;
                        }
                    }
                } else if (mode == 114) {
                    title = wrapText(title + "\n" + Townsmen5.getText(76) + "\n", Townsmen5.font, 194);
                    int slot = 0;
                    icon = new int[90];
                    for (int k = 0; k <= 2; k++) {
                        icon[slot] = 0;
                        ++slot;
                        icon[slot] = Townsmen5.outputs[Townsmen5.unitPlotTypes[target] - 5][k][14];
                        ++slot;
                        for (int l = 0; l < 13; l++) {
                            icon[slot] = Townsmen5.resourceIcons[l];
                            ++slot;
                            icon[slot] = Townsmen5.outputs[Townsmen5.unitPlotTypes[target] - 5][k][l];
                            ++slot;
                        }
                    }
                } else if (mode == 110 || mode == 109) {
                    title = wrapText(title + "\n" + Townsmen5.getText(76) + "\n", Townsmen5.font, 194);
                    int slot = 0;
                    icon = new int[90];
                    for (int k = 0; k <= 2; k++) {
                        icon[slot] = 0;
                        ++slot;
                        icon[slot] = Townsmen5.outputs[plotType - 5][k][14];
                        ++slot;
                        for (int l = 0; l < 13; l++) {
                            icon[slot] = Townsmen5.resourceIcons[l];
                            ++slot;
                            icon[slot] = Townsmen5.outputs[plotType - 5][k][l];
                            ++slot;
                        }
                    }
                    target = Townsmen5.typeIcons[plotType];
                }
                // One line is kept for the bar; a table always gets the scroll pair. buttons[1] =
                // mode makes the back pair return to the screen that opened the page.
                if (countLines(title) + 1 <= lineLimit && icon == null) {
                    buttons = new int[2];
                } else {
                    buttons = new int[6];
                    buttons[2] = 10;
                    buttons[3] = 181;
                    buttons[4] = 11;
                    buttons[5] = 185;
                }
                buttons[0] = 1;
                buttons[1] = mode;
                if (icon != null) {
                    setPrompt(9, buttons, target, icon, title);
                    break;
                }
                setPrompt(5, buttons, target, data, title);
                break;
            }
            // Income preview. income is what the plot has produced plus the worked share of the
            // current cycle, and each amount is output * income / 2000 rounded half up: output 4
            // with income 1250 gives (5000 + 1000) / 2000 = 3. numHave starts at 1 to make room
            // for the header pair.
            case 112: {
                buttons = new int[4];
                buttons[0] = 1;
                buttons[1] = plotType;
                buttons[2] = 15;
                buttons[3] = 111;
                int numHave = 1;
                int slot = 0;
                for (int k = 0; k < 13; k++) {
                    if (Townsmen5.outputs[plotType - 5][level][k] > 0) {
                        numHave++;
                    }
                }
                int[] icon = new int[numHave * 2];
                icon[0] = Townsmen5.outputs[plotType - 5][level][13];
                income = plot.produced + plot.rate * (1050 - plot.remaining) * 100 / 1050;
                icon[1] = (Townsmen5.outputs[plotType - 5][level][14] * income + 1000) / 2000;
                for (int k = 0; k < 13; k++) {
                    if (Townsmen5.outputs[plotType - 5][level][k] > 0) {
                        icon[slot + 2] = Townsmen5.resourceIcons[k];
                        icon[slot + 3] = (Townsmen5.outputs[plotType - 5][level][k] * income + 1000) / 2000;
                        slot += 2;
                    }
                }
                title = Townsmen5.getText(91);
                scrollPx = 0;
                setPrompt(8, buttons, -1, icon, Townsmen5.getText(59));
                break;
            }
            // Confirm for kinds 1 and 3. Kind 1 builds the chosen type: pays its price from
            // resource 9 and starts a build lasting buildTimes * 150. Kind 3 acts on mode:
            // upgrade, start a unit, or refund and demolish. The screen then closes with kind 6.
            case 113:
                switch (kind) {
                    case 1:
                        game.townHall.stock[9] -= Townsmen5.prices[Townsmen5.unitPlotTypes[target]];
                        game.startBuild(plot, Townsmen5.unitPlotTypes[target], Townsmen5.buildTimes[Townsmen5.unitPlotTypes[target]] * 150, true);
                        break;
                    case 3:
                        switch (mode) {
                            case 109:
                                // consume reads the cost of level + 1 from plot.level, so it
                                // must run before upgradePlot.
                                consume(plot);
                                game.upgradePlot(plot);
                                break;
                            case 114:
                                game.startUnit(plot, Townsmen5.unitPlotTypes[target]);
                                break;
                            case 140:
                                // harvest reads plot.type and level, so it runs before demolish.
                                harvest(plot);
                                game.demolish(plot, true, false);
                                break;
                        }
                        break;
                }
                setPrompt(6, null, -1, null, null);
                break;
            // Cost list for the unit type in target; back returns to 104 and confirm goes to 113.
            case 114: {
                for (int k = 0; k < 13; k++) {
                    if (Townsmen5.buildCosts[target - 5][level][k] > game.townHall.stock[k]) {
                        affordable = false;
                    }
                }
                if (affordable) {
                    buttons = new int[6];
                } else {
                    buttons = new int[4];
                }
                buttons[offset] = 0;
                buttons[offset + 1] = 104;
                if (affordable) {
                    buttons[offset + 2] = 1;
                    buttons[offset + 3] = 113;
                } else {
                    offset -= 2;
                }
                buttons[offset + 4] = 15;
                buttons[offset + 5] = 111;
                int numHave = 0;
                int slot = 0;
                for (int k = 0; k < 13; k++) {
                    if (Townsmen5.buildCosts[target - 5][level][k] > 0) {
                        numHave++;
                    }
                }
                int[] icon = new int[numHave * 2];
                for (int k = 0; k < 13; k++) {
                    if (Townsmen5.buildCosts[target - 5][level][k] > 0) {
                        icon[slot] = Townsmen5.resourceIcons[k];
                        icon[slot + 1] = Townsmen5.buildCosts[target - 5][level][k];
                        slot += 2;
                    }
                }
                title = Townsmen5.getText(80);
                setPrompt(3, buttons, target, icon, Townsmen5.getText(69));
                break;
            }
            case 143:
            case 192:
            case 116: {
                int[] resources;
                // 192 lists all 13 entries of game.collected in 2 + 26 ints. The other screens
                // list town hall stock without resource 9 in 2 + 24 ints, and shift moves the
                // later entries down one pair, so resource 10 lands in slots 20-21.
                if (lastMode == 192) {
                    resources = new int[28];
                } else {
                    resources = new int[26];
                }
                resources[0] = -1;
                resources[1] = 0;
                int shift = 0;
                for (int k = 0; k < 13; k++) {
                    if (k == 9 && lastMode != 192) {
                        shift = 1;
                    } else if (lastMode == 192) {
                        // Created on first read.
                        if (game.collected == null) {
                            resetCollected();
                        }
                        resources[(k - shift) * 2 + 2] = Townsmen5.resourceIcons[k];
                        resources[(k - shift) * 2 + 2 + 1] = game.collected[k];
                    } else {
                        resources[(k - shift) * 2 + 2] = Townsmen5.resourceIcons[k];
                        resources[(k - shift) * 2 + 2 + 1] = game.townHall.stock[k];
                    }
                }
                int[] menu;
                // resources has 26 or 28 ints, so length / 4 is 6 or 7 and the scroll pair is
                // added on this path every time.
                if (resources.length / 4 > 3) {
                    menu = new int[8];
                    menu[offset + 2] = 10;
                    menu[offset + 3] = 181;
                    menu[offset + 4] = 11;
                    menu[offset + 5] = 185;
                } else {
                    menu = new int[4];
                    offset -= 4;
                }
                menu[0] = 1;
                // The 116 list is opened from a plot screen, so back returns there; the other
                // lists return to 100.
                if (lastMode == 116) {
                    menu[1] = plotType;
                } else {
                    menu[1] = 100;
                }
                menu[offset + 6] = 15;
                menu[offset + 7] = 111;
                scrollPx = 0;
                if (lastMode == 192) {
                    title = Townsmen5.getText(247);
                    setPrompt(8, menu, -1, resources, Townsmen5.getText(268));
                    break;
                }
                title = Townsmen5.getText(82);
                setPrompt(8, menu, -1, resources, Townsmen5.getText(71));
                break;
            }
            // Trade screens: each index opens the trade page for one resource, and its back and
            // confirm pairs return to the trade menu 149.
            case 126:
                openTrade(0, buttons, null, null, 149);
                break;
            case 127:
                openTrade(5, buttons, null, null, 149);
                break;
            case 128:
                openTrade(2, buttons, null, null, 149);
                break;
            case 129:
                openTrade(4, buttons, null, null, 149);
                break;
            case 130:
                openTrade(6, buttons, null, null, 149);
                break;
            case 131:
                openTrade(1, buttons, null, null, 149);
                break;
            case 132:
                openTrade(3, buttons, null, null, 149);
                break;
            case 133:
                openTrade(7, buttons, null, null, 149);
                break;
            case 134:
                openTrade(8, buttons, null, null, 149);
                break;
            case 135:
                openTrade(11, buttons, null, null, 149);
                break;
            case 136:
                openTrade(10, buttons, null, null, 149);
                break;
            case 138:
                openTrade(12, buttons, null, null, 149);
                break;
            // Refund list: half of each positive build cost at the current level, rounded down, so
            // a cost of 7 shows 3. Back is 110 and confirm 113, which calls harvest and then
            // demolish.
            case 140: {
                buttons = new int[6];
                buttons[0] = 0;
                buttons[1] = 110;
                buttons[2] = 1;
                buttons[3] = 113;
                buttons[4] = 15;
                buttons[5] = 111;
                int numHave = 0;
                int slot = 0;
                for (int k = 0; k < 13; k++) {
                    if (Townsmen5.buildCosts[plotType - 5][level][k] > 0) {
                        numHave++;
                    }
                }
                int[] icon = new int[numHave * 2];
                for (int k = 0; k < 13; k++) {
                    if (Townsmen5.buildCosts[plotType - 5][level][k] > 0) {
                        icon[slot] = Townsmen5.resourceIcons[k];
                        icon[slot + 1] = Townsmen5.buildCosts[plotType - 5][level][k] / 2;
                        slot += 2;
                    }
                }
                title = Townsmen5.getText(81);
                setPrompt(3, buttons, -1, icon, Townsmen5.getText(70));
                break;
            }
            // End report: the day count and summary[0] under one of two texts chosen by victory,
            // shown as a kind 10 text page.
            case 144: {
                int[] summary = game.report();
                message = wrapText(Townsmen5.getText(249) + "\n\n" + Townsmen5.getText(253) + ":\n" + game.elapsedDays + "\n\n" + Townsmen5.getText(61) + ":\n" + summary[0] + "\n", Townsmen5.font, 194);
                if (!game.victory) {
                    message = wrapText(Townsmen5.getText(240) + "\n\n" + Townsmen5.getText(253) + ":\n" + game.elapsedDays + "\n\n" + Townsmen5.getText(61) + ":\n" + summary[0] + "\n", Townsmen5.font, 194);
                }
                int[] menu;
                if (countLines(message) + 1 > lineLimit) {
                    menu = new int[6];
                    menu[2] = 10;
                    menu[3] = 181;
                    menu[4] = 11;
                    menu[5] = 185;
                } else {
                    menu = new int[2];
                }
                menu[0] = 1;
                menu[1] = 100;
                setPrompt(10, menu, -1, null, message);
                break;
            }
            // Production statistics over every plot of type 5 or higher that is not busy, summed
            // into one 28-int list laid out like the income preview. shown counts pairs with a
            // positive amount; more than 6, three grid rows, gets the scroll pair.
            case 145: {
                Townsmen5.updateStatistics();
                int[] totals = new int[28];
                for (int row = 0; row < game.rows; row++) {
                    for (int col = 0; col < game.cols; col++) {
                        Plot cell = game.plots[row][col];
                        if (cell.type >= 5 && !cell.busy) {
                            income = cell.produced + cell.rate * (1050 - cell.remaining) * 100 / 1050;
                            totals[1] += (Townsmen5.outputs[cell.type - 5][cell.level][14] * income + 1000) / 2000;
                            int slot = 2;
                            for (int k = 0; k < 13; k++) {
                                totals[slot] = Townsmen5.resourceIcons[k];
                                totals[slot + 1] += (Townsmen5.outputs[cell.type - 5][cell.level][k] * income + 1000) / 2000;
                                slot += 2;
                            }
                        }
                    }
                }
                int shown = 0;
                for (int k = 0; k < totals.length; k += 2) {
                    if (totals[k + 1] > 0) {
                        shown++;
                    }
                }
                int[] menu;
                if (shown > 6) {
                    menu = new int[8];
                    menu[offset + 2] = 10;
                    menu[offset + 3] = 181;
                    menu[offset + 4] = 11;
                    menu[offset + 5] = 185;
                } else {
                    menu = new int[4];
                    offset -= 4;
                }
                menu[0] = 1;
                menu[1] = 100;
                menu[offset + 6] = 15;
                menu[offset + 7] = 111;
                scrollPx = 0;
                title = Townsmen5.getText(232);
                setPrompt(8, menu, -1, totals, Townsmen5.getText(231));
                break;
            }
            // Trade menu: level 0 offers 5 resources (14 ints), level 1 four more (22) and level 2
            // three more (28). At level 0 offset falls by 8 and then 6, so the last pair lands at
            // slots 12-13. costs must already hold the payload of screen 9 or 12.
            case 149: {
                int[] menu;
                if (plot.level == 0) {
                    menu = new int[14];
                } else if (plot.level == 1) {
                    menu = new int[22];
                } else {
                    menu = new int[28];
                }
                menu[offset] = 1;
                menu[offset + 1] = plotType;
                menu[offset + 2] = 24;
                menu[offset + 3] = 126;
                menu[offset + 4] = 19;
                menu[offset + 5] = 127;
                menu[offset + 6] = 17;
                menu[offset + 7] = 131;
                menu[offset + 8] = 21;
                menu[offset + 9] = 128;
                menu[offset + 10] = 25;
                menu[offset + 11] = 132;
                if (plot.level > 0) {
                    menu[offset + 12] = 23;
                    menu[offset + 13] = 130;
                    menu[offset + 14] = 26;
                    menu[offset + 15] = 129;
                    menu[offset + 16] = 31;
                    menu[offset + 17] = 138;
                    menu[offset + 18] = 20;
                    menu[offset + 19] = 134;
                } else {
                    offset -= 8;
                }
                if (plot.level > 1) {
                    menu[offset + 20] = 29;
                    menu[offset + 21] = 135;
                    menu[offset + 22] = 28;
                    menu[offset + 23] = 136;
                    menu[offset + 24] = 33;
                    menu[offset + 25] = 133;
                } else {
                    offset -= 6;
                }
                menu[offset + 26] = 15;
                menu[offset + 27] = 111;
                title = Townsmen5.getText(89);
                costs[4] = totalStock();
                costs[5] = capacity();
                setPrompt(1, menu, 12, costs, Townsmen5.getText(25));
                break;
            }
            // Fires the pending event through the game, marks closing and shuts the screen.
            case 177:
                game.triggerEvent();
                closing = true;
                setPrompt(6, null, -1, null, null);
                break;
            // Next or down: steps the current screen without rebuilding it, then re-renders the
            // same kind through setPrompt.
            case 181:
                switch (kind) {
                    // Build choice: moves target to the next type in 0-4 that has a price and is
                    // not the plot's own type, wrapping from 4 to 0, or to 1 when the plot is type
                    // 0.
                    case 1:
                        if (target < 4) {
                            target++;
                            while (Townsmen5.prices[target] == 0 || target == plotType) {
                                if (target == 4) {
                                    if (plotType == 0) {
                                        target = 1;
                                    } else {
                                        target = 0;
                                    }
                                } else {
                                    target++;
                                }
                            }
                        }
                        showBuildName();
                        break;
                    case 2:
                        // target must be an entry of unitOrder. The loop moves to the next entry,
                        // wrapping at the end, until it reaches a type that is enabled
                        // (typeLimits[t][0] > -1) and below its maxCounts, where -1 means no cap.
                        do {
                            int pos;
                            for (pos = 0; Townsmen5.unitOrder[pos] != target; pos++) ;
                            if (target == Townsmen5.unitOrder[Townsmen5.unitOrder.length - 1]) {
                                target = Townsmen5.unitOrder[0];
                            } else {
                                pos++;
                                target = Townsmen5.unitOrder[pos];
                            }
                        } while (Townsmen5.typeLimits[target][0] <= -1 || game.countOfType(target) >= Townsmen5.maxCounts[target] && Townsmen5.maxCounts[target] != -1);
                        showUnitName();
                        // Rechecks the new type's costs to set enabled.
                        for (int k = 0; k < 13; k++) {
                            if (Townsmen5.buildCosts[target - 5][level][k] > game.townHall.stock[k]) {
                                enabled = false;
                            }
                        }
                        break;
                    // Product cycle forward. affordable is worked out from the plot's own running
                    // costs, a combined need from a resource pair and free workers; when false
                    // every product is rejected and the cycle lands on -1, none. Otherwise data[2]
                    // advances to the next index up to 2 whose product exists and is within
                    // typeLimits[type][1]; past 2 it becomes -1. Example: -1 goes to 0 when
                    // product 0 exists.
                    case 4: {
                        for (int k = 0; k < 13; k++) {
                            if (Townsmen5.outputs[plotType - 5][level][k] > game.townHall.stock[k]) {
                                affordable = false;
                            }
                        }
                        // Column 13 picks a row of resourcePairs whose two stocks together must
                        // cover column 14.
                        if (Townsmen5.outputs[plotType - 5][level][13] >= 0 && Townsmen5.outputs[plotType - 5][level][14] > game.townHall.stock[Townsmen5.resourcePairs[Townsmen5.outputs[plotType - 5][level][13]][0]] + game.townHall.stock[Townsmen5.resourcePairs[Townsmen5.outputs[plotType - 5][level][13]][1]]) {
                            affordable = false;
                        }
                        // avail falls short only when free workers are fewer than needed and no
                        // product is set.
                        int avail = (game.workerCapacity - game.workersUsed) < game.workersNeeded(plot) ? (game.workerCapacity - game.workersUsed) : (game.workersNeeded(plot));
                        if (plot.product != -1) {
                            avail = game.workersNeeded(plot);
                        }
                        if (avail < game.workersNeeded(plot)) {
                            affordable = false;
                        }
                        do {
                            data[2]++;
                            if ((data[2]) > 2 || Townsmen5.typeLimits[plot.type][1] <= -1) {
                                data[2] = -1;
                                data[3] = -1;
                                break;
                            }
                            if (Townsmen5.productIndices[plot.type * 3 + data[2]] != -1 && affordable && Townsmen5.typeLimits[plot.type][1] >= data[2]) {
                                data[3] = Townsmen5.resourceIcons[Townsmen5.productIndices[plot.type * 3 + data[2]]];
                                break;
                            }
                        } while (true);
                        if (data[2] != -1) {
                            text = Townsmen5.getText(73) + " " + Townsmen5.getText(Townsmen5.resourceNameIds[Townsmen5.productIndices[plot.type * 3 + data[2]]]);
                        } else {
                            text = Townsmen5.getText(73) + " " + Townsmen5.getText(132);
                        }
                        break;
                    }
                    // Text scroll: firstLine may grow while lines remain below the window. With 12
                    // lines and lineLimit 8 it stops at 5.
                    case 5:
                    case 10:
                        if (countLines(text) >= lineLimit) {
                            if (countLines(text) + 1 - lineLimit > firstLine) {
                                firstLine++;
                            }
                        } else {
                            firstLine = 0;
                        }
                        break;
                    // Town hall trade, one selling step. The resource is found by matching its
                    // icon. Amounts above the stock the town hall holds are priced at
                    // tradePrices[0], those below at [1], so stepping back over a purchase refunds
                    // the buy price. In fast mode up to 5 move at once, clamped not to cross the
                    // held stock: data[1] 12, stock 10 and step 5 become a step of 2.
                    case 7:
                        switch (plotType) {
                            case 12: {
                                int resource = 0;
                                for (int k = 0; k < Townsmen5.resourceIcons.length; k++) {
                                    if (Townsmen5.resourceIcons[k] == data[0]) {
                                        resource = k;
                                    }
                                }
                                if (data[1] > 0) {
                                    int step = 1;
                                    if (game.fastMode) {
                                        step = data[1] < 5 ? (data[1]) : (5);
                                        if (data[1] > game.townHall.stock[resource] && data[1] - step < game.townHall.stock[resource]) {
                                            step = data[1] - game.townHall.stock[resource];
                                        }
                                    }
                                    data[1] -= step;
                                    if (data[1] >= game.townHall.stock[resource]) {
                                        data[4] += Townsmen5.tradePrices[0][level][resource] * step;
                                        text = Townsmen5.getText(63);
                                    } else {
                                        data[4] += Townsmen5.tradePrices[1][level][resource] * step;
                                        text = Townsmen5.getText(78);
                                    }
                                    if (data[1] == game.townHall.stock[resource] && data[1] < Townsmen5.capacities[game.townHall.type - 5][resource][game.townHall.level]) {
                                        switch (resource) {
                                            default:
                                                text = Townsmen5.getText(78);
                                                break;
                                        }
                                    }
                                    // Text 92 replaces the other text when the amount reaches
                                    // storage capacity.
                                    if (data[1] == Townsmen5.capacities[game.townHall.type - 5][resource][game.townHall.level]) {
                                        text = Townsmen5.getText(92);
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    // Grid scroll down by one 60 px row while rows remain below: with 7 rows it
                    // stops at scrollPx -240.
                    case 8:
                        if ((rowCount - 4 + scrollPx / 60 + 1) > 0) {
                            scrollPx -= 60;
                        }
                        break;
                    // Table page: the bound adds 345 / font height + 5 lines for the three blocks
                    // under the text.
                    case 9:
                        if (countLines(text) + 1 + 345 / Townsmen5.font.getHeight() + 5 - lineLimit > firstLine) {
                            ++firstLine;
                        }
                        break;
                    // Event page: the bound adds 100 / font height + 1 lines for the picture under
                    // the text.
                    case 11:
                        if ((countLines(text) + 1 + 100 / Townsmen5.font.getHeight() + 1 - lineLimit) > firstLine) {
                            ++firstLine;
                        }
                        break;
                }
                // Re-render with the stepped values; ids and data are the same arrays as before.
                setPrompt(kind, ids, target, data, text);
                break;
            // Previous or up: the mirror of 181.
            case 185:
                switch (kind) {
                    // Build choice backwards, wrapping from 0 to 3 and skipping unpriced types and
                    // the plot's own type; target -1 is left as is.
                    case 1:
                        if (target > -1) {
                            do {
                                if (target == 0) {
                                    target = 3;
                                } else {
                                    target--;
                                }
                            } while (Townsmen5.prices[target] == 0 || target == plotType);
                        }
                        showBuildName();
                        break;
                    // Unit choice backwards through unitOrder, wrapping from the first entry to
                    // the last, with the same enabled and cap tests, then the cost check for
                    // enabled.
                    case 2:
                        do {
                            int pos;
                            for (pos = 0; Townsmen5.unitOrder[pos] != target; pos++) ;
                            if (target == Townsmen5.unitOrder[0]) {
                                target = Townsmen5.unitOrder[Townsmen5.unitOrder.length - 1];
                            } else {
                                pos--;
                                target = Townsmen5.unitOrder[pos];
                            }
                        } while (Townsmen5.typeLimits[target][0] <= -1 || game.countOfType(target) >= Townsmen5.maxCounts[target] && Townsmen5.maxCounts[target] != -1);
                        showUnitName();
                        for (int k = 0; k < 13; k++) {
                            if (Townsmen5.buildCosts[target - 5][level][k] > game.townHall.stock[k]) {
                                enabled = false;
                            }
                        }
                        break;
                    // Product cycle backward with the same affordable test. From -1 the decrement
                    // reaches -2, which wraps to 2; stepping down onto -1 ends at none. Example: 1
                    // goes to 0 when product 0 exists and is allowed.
                    case 4: {
                        for (int k = 0; k < 13; k++) {
                            if (Townsmen5.outputs[plotType - 5][level][k] > game.townHall.stock[k]) {
                                affordable = false;
                            }
                        }
                        if (Townsmen5.outputs[plotType - 5][level][13] >= 0 && Townsmen5.outputs[plotType - 5][level][14] > game.townHall.stock[Townsmen5.resourcePairs[Townsmen5.outputs[plotType - 5][level][13]][0]] + game.townHall.stock[Townsmen5.resourcePairs[Townsmen5.outputs[plotType - 5][level][13]][1]]) {
                            affordable = false;
                        }
                        int avail = (game.workerCapacity - game.workersUsed) < game.workersNeeded(plot) ? (game.workerCapacity - game.workersUsed) : (game.workersNeeded(plot));
                        if (plot.product != -1) {
                            avail = game.workersNeeded(plot);
                        }
                        if (avail < game.workersNeeded(plot)) {
                            affordable = false;
                        }
                        do {
                            data[2]--;
                            if (data[2] == -1 || Townsmen5.typeLimits[plot.type][1] <= -1) {
                                data[2] = -1;
                                data[3] = -1;
                                break;
                            }
                            if (data[2] < -1) {
                                data[2] = 2;
                            }
                            if (Townsmen5.productIndices[plot.type * 3 + data[2]] != -1 && affordable && Townsmen5.typeLimits[plot.type][1] >= data[2]) {
                                data[3] = Townsmen5.resourceIcons[Townsmen5.productIndices[plot.type * 3 + data[2]]];
                                break;
                            }
                        } while (true);
                        if (data[2] != -1) {
                            text = Townsmen5.getText(73) + " " + Townsmen5.getText(Townsmen5.resourceNameIds[Townsmen5.productIndices[plot.type * 3 + data[2]]]);
                        } else {
                            text = Townsmen5.getText(73) + " " + Townsmen5.getText(132);
                        }
                        break;
                    }
                    // Text scroll up by one line, or back to the top when the text fits.
                    case 5:
                    case 10:
                        if (countLines(text) >= lineLimit) {
                            if (firstLine > 0) {
                                firstLine--;
                            }
                        } else {
                            firstLine = 0;
                        }
                        break;
                    // Table and event pages scroll up while firstLine is above 0.
                    case 9:
                    case 11:
                        if (firstLine > 0) {
                            --firstLine;
                        }
                        break;
                    // Town hall trade, one buying step. Allowed only for resources other than 7
                    // and 10, when the running total in data[4] covers one unit at the buy price
                    // and the amount is below capacity. In fast mode the step is the smallest of
                    // 5, room to capacity and units affordable: capacity 50, amount 48 and 30 in
                    // hand at price 10 give 2.
                    case 7:
                        switch (plotType) {
                            case 12: {
                                int resource = 0;
                                for (int k = 0; k < Townsmen5.resourceIcons.length; k++) {
                                    if (Townsmen5.resourceIcons[k] == data[0]) {
                                        resource = k;
                                    }
                                }
                                if (resource != 7 && resource != 10 && (data[4] >= Townsmen5.tradePrices[0][level][resource]) &&
                                        (data[1] < Townsmen5.capacities[game.townHall.type - 5][resource][game.townHall.level])) {
                                    int step = 1;
                                    if (game.fastMode) {
                                        step = (Townsmen5.capacities[game.townHall.type - 5][resource][game.townHall.level] - data[1]) < 5 ?
                                                (Townsmen5.capacities[game.townHall.type - 5][resource][game.townHall.level] - data[1]) : (5);
                                        if (step > ((data[4] / Townsmen5.tradePrices[0][level][resource]) < 5 ? (data[4] / Townsmen5.tradePrices[0][level][resource]) : (5))) {
                                            step = (data[4] / Townsmen5.tradePrices[0][level][resource]) < 5 ? (data[4] / Townsmen5.tradePrices[0][level][resource]) : (5);
                                        }
                                    }
                                    // A step may not carry the amount across the held stock, so
                                    // each step is priced at a single rate.
                                    if (data[1] < game.townHall.stock[resource] && data[1] + step > game.townHall.stock[resource]) {
                                        step = game.townHall.stock[resource] - data[1];
                                    }
                                    if ((resource == 10 || resource == 7) && data[1] == game.townHall.stock[resource]) {
                                        step = 0;
                                    }
                                    data[1] += step;
                                    // Up to the held stock the step undoes a sale and pays back
                                    // the sell price; above it the buy price is paid.
                                    if (data[1] <= game.townHall.stock[resource]) {
                                        data[4] -= Townsmen5.tradePrices[1][level][resource] * step;
                                        text = Townsmen5.getText(78);
                                    } else {
                                        data[4] -= Townsmen5.tradePrices[0][level][resource] * step;
                                        text = Townsmen5.getText(63);
                                    }
                                    if (data[1] == game.townHall.stock[resource] && data[1] < Townsmen5.capacities[game.townHall.type - 5][resource][game.townHall.level]) {
                                        switch (resource) {
                                            default:
                                                text = Townsmen5.getText(78);
                                                break;
                                        }
                                    }
                                    if (data[1] == Townsmen5.capacities[game.townHall.type - 5][resource][game.townHall.level]) {
                                        text = Townsmen5.getText(92);
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    // Grid scroll up by one row until back at 0.
                    case 8:
                        if (scrollPx < 0) {
                            scrollPx += 60;
                        }
                        break;
                }
                setPrompt(kind, ids, target, data, text);
                break;
        }
        // Repaint request to the owner after every action.
        game.refresh();
    }

    /**
     * Makes the given screen current: stores the five values, sizes the text for the marquee,
     * clears keys, sprites and menu in the owner, switches it to state 29 if needed, requests each
     * sprite the screen draws and loads them together. ids and data are kept by reference, so
     * in-place edits by the scroll steps show on the next draw.
     */
    public void setPrompt(int kind, int[] ids, int target, int[] data, String text) {
        // Kinds 5 and 9 leave dirty as it was.
        if (kind != 5 && kind != 9) {
            dirty = true;
        }
        this.kind = kind;
        this.ids = ids;
        this.target = target;
        this.data = data;
        this.text = text;
        if (this.text != null) {
            measureText();
        }
        // Clearing comes before the requests so the load covers only this screen's sprites.
        game.clearKeys();
        game.clearSprites();
        game.clearMenu();
        if (game.state != 29) {
            game.setState(29);
        }
        // target -1 means no picture.
        if (target != -1) {
            game.requestSprite(target);
        }
        Plot plot = game.plots[game.cursorY][game.cursorX];
        if (plot.busy) {
            game.requestSprite(32);
        }
        // On event pages (kind 11) for event kinds other than 0, 1, 5 and 11, each data entry
        // except 99 names a type whose sprite is requested.
        int eventKind = 0;
        if (game.eventIndex != -1) {
            eventKind = game.events[game.eventIndex][0];
        }
        if (data != null && kind == 11) {
            if (eventKind != 0 && eventKind != 1 && eventKind != 5 && eventKind != 11) {
                int index = 0;
                for (int j = 0; j < data.length; index++) {
                    if (data[index] != 99) {
                        game.requestSprite(game.typeSprites[data[index] * 2 + 1]);
                    }
                    ++j;
                }
            }
        }
        // Loads every requested sprite at once; it must stay the last step.
        game.loadSprites();
    }

    /**
     * Town hall storage total: 12 times the resource 0 capacity for its type and level, e.g. 12 *
     * 40 = 480.
     */
    int capacity() {
        return 12 * Townsmen5.capacities[game.townHall.type - 5][0][game.townHall.level];
    }

    /**
     * Sum of the 13 town hall stocks less resource 9, the figure shown against capacity().
     */
    int totalStock() {
        int total = 0;
        for (int i = 0; i < 13; i++) {
            total += game.townHall.stock[i];
        }
        total -= game.townHall.stock[9];
        return total;
    }

    /**
     * Sum of the plot's capacities for its type and level over every resource except 9.
     */
    int capacityOf(Plot plot) {
        int total = 0;
        for (int i = 0; i < 13; i++) {
            if (i != 9) {
                total += Townsmen5.capacities[plot.type - 5][i][plot.level];
            }
        }
        return total;
    }

    /**
     * The plot's total stock without resource 9, shown against capacityOf on screen 9.
     */
    int stockOf(Plot plot) {
        int total = 0;
        for (int i = 0; i < 13; i++) {
            total += plot.stock[i];
        }
        total -= plot.stock[9];
        return total;
    }

    /**
     * Pays the next level's build cost out of town hall stock; the callers offer the confirm pair
     * only while affordable held.
     */
    void consume(Plot plot) {
        for (int i = 0; i < 13; i++) {
            game.townHall.stock[i] -= Townsmen5.buildCosts[plot.type - 5][plot.level + 1][i];
        }
    }

    /**
     * Refunds half of the current level's build cost, rounded down. Resource 9 is added in full;
     * every other resource is capped at the town hall's capacity, so capacity 50, stock 45 and a
     * refund of 8 leave 50.
     */
    void harvest(Plot plot) {
        for (int i = 0; i < 13; i++) {
            if (i == 9) {
                game.townHall.stock[i] += Townsmen5.buildCosts[plot.type - 5][plot.level][i] / 2;
            } else {
                if (Townsmen5.capacities[game.townHall.type - 5][i][game.townHall.level] > game.townHall.stock[i] + Townsmen5.buildCosts[plot.type - 5][plot.level][i] / 2) {
                    game.townHall.stock[i] += Townsmen5.buildCosts[plot.type - 5][plot.level][i] / 2;
                } else {
                    game.townHall.stock[i] = Townsmen5.capacities[game.townHall.type - 5][i][game.townHall.level];
                }
            }
        }
    }

    /**
     * Opens the trade page for one resource. Back (icon 0) and confirm both go to mode, and the
     * scroll pair steps the amount, 181 lowering it and 185 raising it. trade holds two (icon,
     * amount, resource) triples, the chosen resource and then resource 9 with icon 18; the steps
     * edit it and leaving commits it. Text 92 shows when the resource is already at capacity, text
     * 78 otherwise.
     */
    void openTrade(int index, int[] id, int[] conv, String message, int mode) {
        int[] ids = new int[10];
        ids[0] = 0;
        ids[1] = mode;
        ids[2] = 10;
        ids[3] = 181;
        ids[4] = 11;
        ids[5] = 185;
        ids[6] = 1;
        ids[7] = mode;
        ids[8] = 15;
        ids[9] = 111;
        int[] trade = new int[6];
        trade[0] = Townsmen5.resourceIcons[index];
        trade[1] = game.townHall.stock[index];
        trade[2] = index;
        trade[3] = 18;
        trade[4] = game.townHall.stock[9];
        trade[5] = 9;
        title = Townsmen5.getText(84);
        boolean full = false;
        if (game.townHall.stock[index] == Townsmen5.capacities[game.townHall.type - 5][index][game.townHall.level]) {
            full = true;
        }
        if (full) {
            setPrompt(7, ids, -1, trade, Townsmen5.getText(92));
        } else {
            switch (index) {
                default:
                    setPrompt(7, ids, -1, trade, Townsmen5.getText(78));
                    break;
            }
        }
    }

    /**
     * Marquee text for a build choice; data[3] gets the type's price, so data needs at least four
     * entries.
     */
    void showBuildName() {
        text = Townsmen5.getText(Townsmen5.nameIds[target]) + " - " + Townsmen5.getText(Townsmen5.descriptionIds[target]);
        data[3] = Townsmen5.prices[target];
        measureText();
    }

    /**
     * Marquee text for a unit choice, without a price.
     */
    void showUnitName() {
        text = Townsmen5.getText(Townsmen5.nameIds[target]) + ": " + Townsmen5.getText(Townsmen5.descriptionIds[target]);
        measureText();
    }

    /**
     * Resets the marquee: the first copy enters from x 120 and the second waits a text width plus
     * 240 to the right.
     */
    void measureText() {
        int len = Townsmen5.font.stringWidth(text);
        marqueeX = 120;
        marqueeEnd = len + 240;
    }

    /**
     * Draws the text on one line at anchorY in the normal colour, or the second colour while
     * enabled is false. Text that fits the 202 px box is centred: width 100 gives x 19 + 51 = 70.
     * Longer text, or any when noCenter is set, scrolls left 3 px per call as two copies, each
     * character drawn alone and only near the box, clipped to x 19-220. Anchor 20 is Graphics.TOP
     * | Graphics.LEFT.
     */
    void drawText(Graphics gr, boolean noCenter, int anchorY) {
        if (text != null) {
            int len = Townsmen5.font.stringWidth(text);
            gr.setColor(14803200);
            if (!enabled) {
                gr.setColor(2372672);
            }
            if (len > 202 || noCenter) {
                int offsetX = 0;
                // A copy that has fully left comes back from the right: the first after twice its
                // width, the second after its width plus 101.
                if (marqueeX <= 0 - len * 2) {
                    marqueeX = 202;
                } else {
                    marqueeX -= 3;
                }
                if (marqueeEnd <= 0 - len - 101) {
                    marqueeEnd = len + 101;
                } else {
                    marqueeEnd -= 3;
                }
                gr.setClip(19, 0, 202, 320);
                for (int k = 0; k < text.length(); k++) {
                    if (marqueeX + offsetX > -15 && marqueeX + offsetX < 217) {
                        gr.drawString("" + text.charAt(k), marqueeX + offsetX, anchorY, 20);
                    }
                    if (marqueeEnd + offsetX > -15 && marqueeEnd + offsetX < 217) {
                        gr.drawString("" + text.charAt(k), marqueeEnd + offsetX, anchorY, 20);
                    }
                    offsetX += Townsmen5.font.charWidth(text.charAt(k));
                }
                gr.setClip(0, 0, 240, 320);
            } else {
                gr.drawString(text, 19 + (202 - len) / 2, anchorY, 20);
            }
            gr.setColor(0);
        }
    }

    /**
     * True when any town hall stock other than resources 2, 9 and 12 is above zero.
     */
    boolean hasStock() {
        boolean found = false;
        for (int k = 0; k < 13; k++) {
            if (k != 2 && k != 9 && k != 12) {
                if (game.townHall.stock[k] > 0) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Moves progress into satisfaction: progress 150 adds 2 points and keeps 10. Satisfaction is
     * capped at 100, and updateSatisfaction runs on every call, even under 70.
     */
    void tickProgress() {
        if (progress / 70 > 0) {
            if (game.satisfaction + progress / 70 > 100) {
                game.satisfaction = 100;
            } else {
                game.satisfaction += progress / 70;
            }
            progress %= 70;
        }
        game.updateSatisfaction();
    }

    /**
     * Writes the visible window of the text on text pages.
     */
    public void drawLines(Graphics gr) {
        if (text == null) {
            return;
        }
        // Refreshed on every call; the kind 9 and 11 drawings place their pictures below the text
        // with it.
        lineCount = countLines(text);
        if (dirty && text != null) {
            // Draws lines firstLine to firstLine + lineLimit - 1, since the limit is lowered for
            // the loop and restored after, from y 45 one font height apart. Runs only while dirty
            // and then clears it, so the text is painted once until the next change.
            gr.setColor(3675907);
            --lineLimit;
            for (int k = firstLine; k <= lineLimit + firstLine; k++) {
                String line = getLine(text, k);
                if (line != null) {
                    gr.drawString(line, 23, 45 + (k - firstLine) * Townsmen5.font.getHeight(), 20);
                }
            }
            ++lineLimit;
            gr.setColor(0);
        }
        dirty = false;
    }

    /**
     * Breaks str into lines no wider than w pixels by inserting newlines. Widths are summed per
     * character; on overflow it breaks at the last space seen, or at the current character when
     * there is none. Text after the last newline is copied only when another newline arrives or
     * the string ends in one, which is why callers append "\n".
     */
    public static String wrapText(String str, Font font, int w) {
        String res = "";
        int pos = 0;
        int lastSpace = -1;
        int start = 0;
        for (int k = 0; k < str.length(); k++) {
            char ch = str.charAt(k);
            if (ch == '\n') {
                // The newline stays at start and is copied at the head of the next piece.
                res += str.substring(start, k);
                start = k;
                pos = 0;
                if (k == str.length() - 1) {
                    res += "\n";
                }
            } else {
                pos += font.charWidth(ch);
                if (pos >= w) {
                    if (lastSpace != -1) {
                        // When the piece begins at the last space, the break falls at the current
                        // character.
                        if (start == lastSpace) {
                            res += str.substring(start, k);
                            lastSpace = k;
                            start = k;
                        } else {
                            // Break at the last space and rescan from just after it, with pos
                            // reset to that character's width.
                            res += lastSpace < start ? str.substring(lastSpace, start) : str.substring(start, lastSpace);
                            start = lastSpace + 1;
                            lastSpace = k = start;
                        }
                        pos = font.charWidth(str.charAt(k));
                    } else {
                        res += str.substring(start, k);
                        pos = 0;
                        start = k;
                    }
                    res += "\n";
                }
            }
            if (ch == ' ') {
                lastSpace = k;
            }
        }
        return res;
    }

    /**
     * Counts newlines; wrapped text that ends in "\n" gives its line count.
     */
    int countLines(String str) {
        int cnt = 0;
        for (int k = 0; k < str.length(); k++) {
            if (str.charAt(k) == '\n') {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * Returns line index (0-based) trimmed, or null when no characters belong to it.
     */
    String getLine(String str, int index) {
        String res = "";
        int cnt = 0;
        for (int k = 0; k < str.length(); k++) {
            if (cnt == index) {
                res += str.charAt(k);
            }
            if (str.charAt(k) == '\n') {
                cnt++;
            }
        }
        if (res.equals("")) {
            return null;
        }
        return res.trim();
    }

    /**
     * Per-resource yield for a level from weights, tested by weight value: values below 3 and the
     * values 7, 10 and 11 give 0, value 9 grows faster, others gain 6 per level. With the current
     * table at level 1, weight 6 becomes 12 and weight 30 becomes 36, each then passed through
     * scaledValue(3, amount).
     */
    public int[] yieldFor(int level) {
        int[] res = new int[13];
        for (int k = 0; k < weights.length; k++) {
            if (weights[k] == 7 || weights[k] == 11 || weights[k] == 10 || weights[k] < 3) {
                res[k] = 0;
            } else {
                int amount;
                if (weights[k] != 9) {
                    amount = weights[k] + 6 * level;
                } else {
                    if (level >= 2) {
                        amount = (weights[k] + weights[k]) * level;
                    } else {
                        amount = weights[k] + weights[k] * level;
                    }
                }
                res[k] = Townsmen5.scaledValue(3, amount);
            }
        }
        return res;
    }

    /**
     * Creates the 13-entry collected array on first use and zeros every entry.
     */
    public void resetCollected() {
        if (game.collected == null) {
            game.collected = new short[13];
        }
        for (int k = 0; k < game.collected.length; k++) {
            game.collected[k] = 0;
        }
    }

    /**
     * Adds amounts entry by entry. amounts may be shorter than 13 entries but not longer.
     */
    public void addCollected(int[] amounts) {
        // The array is created and zeroed first when missing.
        if (game.collected == null) {
            resetCollected();
        }
        for (int l = 0; l < amounts.length; l++) {
            game.collected[l] += amounts[l];
        }
    }

    /**
     * Finds a plot via game.findPlots(x, y, 7, 13, true) that no task from a type 10 plot targets;
     * with no tasks it is the first found. Returns null when findPlots returns null or every plot
     * found is taken.
     */
    Plot findUnit(int x, int y) {
        Vector<Plot> units = game.findPlots(x, y, 7, 13, true);
        if (units == null) return null;
        Plot res = null;
        if (units.size() > 0) {
            res = units.elementAt(0);
        }
        Vector<Task> tasks = game.tasks;
        if (tasks != null && tasks.size() != 0) {
            res = null;
            for (int k = 0; k < units.size(); k++) {
                res = units.elementAt(k);
                for (int l = 0; l < tasks.size(); l++) {
                    Task task = tasks.elementAt(l);
                    if (task.target == res) {
                        if (task.source.type == 10) {
                            res = null;
                        }
                    }
                }
                if (res != null) {
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Same search through game.findPlots(x, y, 13, 13, true), skipping plots targeted by tasks
     * from type 14 or type 0 plots.
     */
    Plot findFreeHouse(int x, int y) {
        Vector<Plot> units = game.findPlots(x, y, 13, 13, true);
        if (units == null) return null;
        Plot res = null;
        if (units.size() > 0) {
            res = units.elementAt(0);
        }
        Vector<Task> tasks = game.tasks;
        if (tasks != null && tasks.size() != 0) {
            res = null;
            for (int k = 0; k < units.size(); k++) {
                res = units.elementAt(k);
                for (int l = 0; l < tasks.size(); l++) {
                    Task task = tasks.elementAt(l);
                    if (task.target == res) {
                        if (task.source.type == 14 || task.source.type == 0) {
                            res = null;
                        }
                    }
                }
                if (res != null) {
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Draws frame index of sprite 17 offset by 2 px, then sprite 18 at the given point on top of
     * it.
     */
    void drawIcon(Graphics gr, int index, int left, int top) {
        game.frames[17] = (byte) (index);
        game.spriteX[17] = (short) (left + 2);
        game.spriteY[17] = (short) (top + 2);
        game.drawSprite(gr, 17);
        game.spriteX[18] = (short) (left);
        game.spriteY[18] = (short) (top);
        game.drawSprite(gr, 18);
    }

    /**
     * Draws the picture for sprite index at left, top, working on the cursor plot and changing its
     * frame and reversing fields. The type's first sprite goes first, then the animation step, the
     * sprite with its chosen frame, and overlays for busy-and-marked plots, screen 14 extras, type
     * 3 animation and type 12 trade.
     */
    void drawUnit(Graphics gr, int index, int left, int top, boolean forceShow) {
        if (game.typeSprites[index * 2] != -1) {
            game.frames[game.typeSprites[index * 2]] = 0;
            game.spriteX[game.typeSprites[index * 2]] = (short) (left);
            game.spriteY[game.typeSprites[index * 2]] = (short) (top);
            game.drawSprite(gr, game.typeSprites[index * 2]);
        }
        byte offset = 0;
        Plot plot = game.plots[game.cursorY][game.cursorX];
        // Idle production plots other than 10 animate only when forceShow and a product is set,
        // stepping once per animTick 0; otherwise frame is held at 1. Frames bounce 1, 2, 3, 2, 1,
        // except types 15, 5, 11, 12 and 6, which keep counting up and wrap by frameCount with 0
        // turned into 1: with 4 frames, 3 goes to 0 and then 1.
        if (plot.state == 0 && plot.type >= 5 && plot.type != 10) {
            if (forceShow && plot.product > -1) {
                if (game.animTick == 0) {
                    if (plot.reversing && plot.type != 15 && plot.type != 5 && plot.type != 11 && plot.type != 12 && plot.type != 6) {
                        plot.frame--;
                        if (plot.frame <= 1) {
                            plot.reversing = false;
                        }
                    } else {
                        plot.frame++;
                        if (plot.frame >= 3) {
                            plot.reversing = true;
                        }
                    }
                    plot.frame %= game.frameCount(index);
                    if (plot.frame == 0) {
                        plot.frame = 1;
                    }
                }
            } else {
                plot.frame = 1;
            }
        }
        // Frame 0 of the sprite is drawn under the chosen frame.
        if (plot.type >= 5 && plot.type != 10) {
            game.frames[index] = 0;
            game.spriteX[index] = (short) (left);
            game.spriteY[index] = (short) (top);
            game.drawSprite(gr, index);
        } else if (plot.type == 2 && plot.frame == 3) {
            game.blinkStep++;
            if (game.blinkStep > 3) {
                game.blinkStep = 0;
            }
            offset = (byte) (game.blinkStep / 2);
        }
        // Event pages use the event item's frame; the unit choice and build confirmation draw
        // frame 0 and then frame 1 on top; all others use the cursor plot's frame plus offset.
        if (kind == 11) {
            game.frames[index] = game.eventItems[game.eventIndex].frame;
        } else {
            if (lastMode == 104 || mode == 114) {
                game.frames[index] = 0;
                game.spriteX[index] = (short) (left);
                game.spriteY[index] = (short) (top);
                game.drawSprite(gr, index);
                game.frames[index] = 1;
            } else {
                game.frames[index] = (byte) (game.plots[game.cursorY][game.cursorX].frame + offset);
            }
        }
        game.spriteX[index] = (short) (left);
        game.spriteY[index] = (short) (top);
        game.drawSprite(gr, index);
        // Busy and marked plots get sprites 29 and 35 at +36, +36; 35 is requested before it is
        // drawn.
        if (game.plots[game.cursorY][game.cursorX].busy && game.plots[game.cursorY][game.cursorX].marked) {
            game.frames[29] = 0;
            game.spriteX[29] = (short) (left + 36);
            game.spriteY[29] = (short) (top + 36);
            game.drawSprite(gr, 29);
            game.requestSprite(35);
            game.frames[35] = 0;
            game.spriteX[35] = (short) (left + 36);
            game.spriteY[35] = (short) (top + 36);
            game.drawSprite(gr, 35);
        }
        if (index == 14) {
            game.drawPlotExtras(gr, plot, left, top, true);
        }
        // Type 3 draws one of sprites 82 onward by frame, its frame taken from animFrames through
        // animState after updateAnimation.
        if (plot.type == 3) {
            if (plot.frame > 0) {
                game.updateAnimation();
                game.frames[82 + (plot.frame - 1)] = Townsmen5.animFrames[plot.frame - 1][Townsmen5.animState[plot.frame - 1][0]][Townsmen5.animState[plot.frame - 1][1]];
                game.spriteX[82 + (plot.frame - 1)] = (short) (left);
                game.spriteY[82 + (plot.frame - 1)] = (short) (top);
                game.drawSprite(gr, 82 + (plot.frame - 1));
            }
        }
        if (plot.type == 12) {
            if (game.tradeEnabled) {
                game.frames[86] = 0;
                game.spriteX[86] = (short) (left);
                game.spriteY[86] = (short) (top);
                game.drawSprite(gr, 86);
            }
        }
    }

    /**
     * Fills the background: one row of sprite 51 at y 159, then rows of sprite 73 at y 159, 127,
     * 95, 63 and 31, each 24 tiles 10 px apart across 240 px.
     */
    void drawGrass(Graphics gr, int offsetX, int offsetY) {
        int i = 0;
        int k = 0;
        for (i = 0; i < 240; i += 10) {
            game.frames[51] = 0;
            game.spriteX[51] = (short) (i);
            game.spriteY[51] = 159;
            game.drawSprite(gr, 51);
        }
        for (k = 159; k >= 0; k -= 32) {
            for (i = 0; i < 240; i += 10) {
                game.frames[73] = 0;
                game.spriteX[73] = (short) (i);
                game.spriteY[73] = (short) (k);
                game.drawSprite(gr, 73);
            }
        }
    }

    /**
     * Draws the fixed road border: sprite 74 pieces at the top corners, sprite 80 every 12 px from
     * x 59, sprite 79 at 117 and every 24 px left to 21 and right to 213, sprite 75 on both sides
     * every 40 px from y 38 to 278, sprite 76 along y 293 and three single pieces.
     */
    void drawRoad(Graphics gr, int offsetX, int offsetY) {
        game.frames[74] = 0;
        game.spriteX[74] = 0;
        game.spriteY[74] = 0;
        game.drawSprite(gr, 74);
        game.frames[74] = 1;
        game.spriteX[74] = 181;
        game.spriteY[74] = 0;
        game.drawSprite(gr, 74);
        for (int k = 59; k < 181; k += 12) {
            game.frames[80] = 0;
            game.spriteX[80] = (short) (k);
            game.spriteY[80] = 0;
            game.drawSprite(gr, 80);
        }
        game.frames[79] = 0;
        game.spriteX[79] = 117;
        game.spriteY[79] = 0;
        game.drawSprite(gr, 79);
        int x = 117;
        while (x - 24 > 19) {
            x -= 24;
            game.frames[79] = 0;
            game.spriteX[79] = (short) (x);
            game.spriteY[79] = 0;
            game.drawSprite(gr, 79);
        }
        x = 117;
        while (x + 36 < 227) {
            x += 24;
            game.frames[79] = 0;
            game.spriteX[79] = (short) (x);
            game.spriteY[79] = 0;
            game.drawSprite(gr, 79);
        }
        for (int k = 38; k < 293; k += 40) {
            game.frames[75] = 0;
            game.spriteX[75] = 0;
            game.spriteY[75] = (short) (k);
            game.drawSprite(gr, 75);
            game.frames[75] = 1;
            game.spriteX[75] = 221;
            game.spriteY[75] = (short) (k);
            game.drawSprite(gr, 75);
        }
        for (int k = 0; k < 240; k += 40) {
            game.frames[76] = 0;
            game.spriteX[76] = (short) (k);
            game.spriteY[76] = 293;
            game.drawSprite(gr, 76);
        }
        game.frames[77] = 0;
        game.spriteX[77] = 0;
        game.spriteY[77] = 253;
        game.drawSprite(gr, 77);
        game.frames[78] = 0;
        game.spriteX[78] = 217;
        game.spriteY[78] = 285;
        game.drawSprite(gr, 78);
        game.frames[81] = 0;
        game.spriteX[81] = 164;
        game.spriteY[81] = 258;
        game.drawSprite(gr, 81);
    }

    /**
     * Draws the road border; every layer value gives the same picture.
     */
    void drawRoadLayer(Graphics gr, int offsetX, int offsetY, int layer) {
        drawRoad(gr, offsetX, offsetY);
    }

    /**
     * Draws the border of text pages: black bars at top and bottom, sprite 89 edge pieces every 23
     * px from x 42 to 180 at top and bottom plus one at 175, and four sprite 88 corners at (0, 0),
     * (198, 0), (0, 275) and (198, 275).
     */
    void drawFrame(Graphics gr) {
        //text title bar area
        gr.setColor(0);
        gr.fillRect(0, 0, 240, 45);
        //bottom bar area
        gr.fillRect(0, 298, 240, 45);
        for (int k = 42; k < 198; k += 23) {
            game.frames[89] = 0;
            game.spriteX[89] = (short) (k);
            game.spriteY[89] = 0;
            game.drawSprite(gr, 89);
            game.frames[89] = 1;
            game.spriteX[89] = (short) (k);
            game.spriteY[89] = 275;
            game.drawSprite(gr, 89);
        }
        game.frames[89] = 2;
        game.spriteX[89] = 175;
        game.spriteY[89] = 275;
        game.drawSprite(gr, 89);
        game.frames[88] = 0;
        game.spriteX[88] = 0;
        game.spriteY[88] = 0;
        game.drawSprite(gr, 88);
        game.frames[88] = 1;
        game.spriteX[88] = 198;
        game.spriteY[88] = 0;
        game.drawSprite(gr, 88);
        game.frames[88] = 2;
        game.spriteX[88] = 0;
        game.spriteY[88] = 275;
        game.drawSprite(gr, 88);
        game.frames[88] = 3;
        game.spriteX[88] = 198;
        game.spriteY[88] = 275;
        game.drawSprite(gr, 88);
    }

    /**
     * Tiles text pages while dirty: 14 rows 20 px apart from y 20, each with sprite 90 frame 0 at
     * the left, eight sprite 87 tiles from x 42 and sprite 90 frame 1 at 198.
     */
    void drawGrid(Graphics gr) {
        if (dirty) {
            for (int top = 20; top < 300; top += 20) {
                game.frames[90] = 0;
                game.spriteX[90] = 0;
                game.spriteY[90] = (short) (top);
                game.drawSprite(gr, 90);
                for (int k = 42; k < 198; k += 20) {
                    game.frames[87] = 0;
                    game.spriteX[87] = (short) (k);
                    game.spriteY[87] = (short) (top);
                    game.drawSprite(gr, 87);
                }
                game.frames[90] = 1;
                game.spriteX[90] = 198;
                game.spriteY[90] = (short) (top);
                game.drawSprite(gr, 90);
            }
        }
    }

    /**
     * Paints the current screen by kind, then the text-page frame for some kinds and the button
     * bar. The screen is cleared to black only while dirty, so text pages keep their last paint
     * between changes.
     */
    public void drawScreen(Graphics gr) {
        if (dirty) {
            gr.setColor(0);
            gr.fillRect(0, 0, 240, 320);
        }
        screen:
        switch (kind) {
            // Plot screen: background, picture, level markers, then either stock bars or cycling
            // amounts.
            case 1:
                drawGrass(gr, 0, 0);
                drawRoad(gr, 0, 0);
                int x = 0;
                // The picture moves left to x 30 when data carries bars, that is more than 4
                // entries and data[0] not negative.
                if (target >= 0) {
                    if (data == null || data.length <= 4) {
                        x = 55;
                    } else {
                        if (data[0] > -1) {
                            x = 30;
                        } else {
                            x = 55;
                        }
                    }
                    drawUnit(gr, target, x, 130, true);
                }
                if (data != null) {
                    if (data[0] >= 0) {
                        // Markers run 0..limit, so level 1 draws two, 22 px apart; target 10 reads
                        // the plot level directly.
                        int limit = data[1];
                        if (target == 10) {
                            limit = game.plots[game.cursorY][game.cursorX].level;
                        }
                        for (int k = 0; k <= limit; k++) {
                            game.spriteX[24] = (short) (36 + k * 22);
                            game.spriteY[24] = 170;
                            game.drawSprite(gr, 24);
                        }
                        // Targets 14 and 9 stop after the markers or the icon.
                        if (target == 14) {
                            drawText(gr, false, 35);
                            break;
                        }
                        if (data[3] != -1) {
                            drawIcon(gr, data[3], 115, 90);
                        } else {
                            drawIcon(gr, 32, 115, 90);
                        }
                        if (target == 9) {
                            drawText(gr, false, 35);
                            break;
                        }
                        //progress bars
                        for (int k = 4; k < data.length; k += 2) {
                            if (data.length > 4) {
                                // Each bar is filled 89 * value / max px: 30 / 100 in slots 4-5
                                // fills 26 px at y 130. A negative value hides the bar.
                                if (data[k] >= 0) {
                                    gr.setColor(926510);
                                    gr.drawRect(115, 90 + (k - 2) / 2 * 40, 92, 12);
                                    gr.setColor(16776960);
                                    gr.fillRect(117, 90 + (k - 2) / 2 * 40 + 2, 89 * data[k] / data[k + 1], 9);
                                    gr.drawString("" + data[k] + " / " + data[k + 1], 117, 90 + (k - 2) / 2 * 40 + 17, 20);
                                    gr.setColor(0);
                                }
                            }
                        }
                    } else {
                        // Field screens: count the slots whose icon is not -1; with more than one,
                        // cycleTick picks the shown slot in 15-tick turns and wraps after num *
                        // 15, so two slots alternate over ticks 0-30.
                        if (data[0] < 0) {
                            int num = 0;
                            int index = 0;
                            for (int k = 2; k <= 6; k += 2) {
                                if (data[k] != -1) {
                                    num++;
                                }
                            }
                            if (num > 1) {
                                if (game.cycleTick <= 15) {
                                    index = 0;
                                } else if (game.cycleTick <= 30) {
                                    index = 1;
                                } else {
                                    index = 2;
                                }
                            }
                            drawIcon(gr, data[index * 2 + 2], 150, 90);
                            gr.setColor(16777215);
                            gr.drawString("" + data[index * 2 + 3], 150, 130, 20);
                            gr.setColor(0);
                            if (num > 1) {
                                if (game.cycleTick == num * 15) {
                                    game.cycleTick = -1;
                                }
                                game.cycleTick = game.cycleTick + 1;
                            }
                        }
                    }
                }
                drawText(gr, false, 35);
                break;
            // Unit choice: picture at x 85, marquee text whatever its width, road drawn after.
            case 2:
                drawGrass(gr, 0, 0);
                if (target >= 0) {
                    drawUnit(gr, target, 85, 130, true);
                }
                drawText(gr, true, 35);
                drawRoadLayer(gr, 0, 0, 1);
                break;
            // Cost list: (icon, amount) pairs, first row at y 80, the rest at y 127, 93 px apart.
            // Amounts the town hall cannot cover use the second colour, except on the refund list
            // (140); the 116 list skips resource 9.
            case 3:
                drawGrass(gr, 0, 0);
                drawRoadLayer(gr, 0, 0, 1);
                if (data != null) {
                    for (int k = 0; k < data.length; k = k + 2) {
                        if (lastMode != 116 || data[k] != Townsmen5.resourceIcons[9]) {
                            if (data[k] >= 0) {
                                boolean canBuy = true;
                                for (int l = 0; l < Townsmen5.resourceIcons.length; l++) {
                                    if (data[k] == Townsmen5.resourceIcons[l]) {
                                        if (data[k + 1] > game.townHall.stock[l]) {
                                            canBuy = false;
                                        }
                                    }
                                }
                                if (k <= 3) {
                                    drawIcon(gr, data[k], 60 + k / 2 * 93, 80);
                                    if (canBuy || lastMode == 140) {
                                        gr.setColor(14803200);
                                    } else {
                                        gr.setColor(2372672);
                                    }
                                    gr.drawString("" + data[k + 1], 105 + k / 2 * 93, 81, 20);
                                } else {
                                    drawIcon(gr, data[k], 60 + (k - 4) / 2 * 93, 127);
                                    if (canBuy || lastMode == 140) {
                                        gr.setColor(14803200);
                                    } else {
                                        gr.setColor(2372672);
                                    }
                                    gr.drawString("" + data[k + 1], 60 + (k - 4) / 2 * 93 + 45, 128, 20);
                                }
                                gr.setColor(0);
                            }
                        }
                    }
                }
                drawText(gr, false, 35);
                break;
            // Product choice: only slot 2 is visited, since the step is the array length, drawing
            // the product icon or 32 for none; then icon 42 and the worker line centred on 204 px.
            case 4:
                drawGrass(gr, 0, 0);
                drawRoadLayer(gr, 0, 0, 2);
                if (data != null) {
                    for (int k = 2; k < data.length; k += data.length) {
                        if (data[k] >= -1) {
                            if (data[k + 1] != -1) {
                                drawIcon(gr, data[k + 1], 108, 74);
                            } else {
                                drawIcon(gr, 32, 108, 74);
                            }
                        }
                    }
                    drawIcon(gr, 42, (204 - Townsmen5.font.stringWidth(detail)) / 2, 114);
                    gr.setColor(14803200);
                    gr.drawString(detail, (204 - Townsmen5.font.stringWidth(detail)) / 2 + 36, 117, 20);
                }
                drawText(gr, false, 35);
                break;
            case 5:
                drawGrid(gr);
                drawFrame(gr);
                drawLines(gr);
                break;
            // Closing: drops the screen's arrays and text, clears mode and returns to state 28.
            case 6:
                ids = null;
                data = null;
                text = null;
                mode = 0;
                game.setState(28);
                break;
            // Trade page: (icon, amount, resource) triples at x 80, the second 53 px lower;
            // amounts show capped at 99999.
            case 7:
                drawGrass(gr, 0, 0);
                drawRoadLayer(gr, 0, 0, 1);
                if (data != null) {
                    for (int k = 0; k < data.length; k = k + 3) {
                        if (data[k] >= 0) {
                            if (k < 6) {
                                drawIcon(gr, data[k], 80, 80 + k / 2 * 53);
                                gr.setColor(16777215);
                                if (k == 0 && data.length == 3) {
                                    gr.drawString("" + data[k + 1] + " / " + (game.townHall.stock[data[k + 2]] - (data[k + 1] - game.plots[game.cursorY][game.cursorX].stock[data[2]])), 125, 81 + k / 2 * 53, 20);
                                } else {
                                    gr.drawString("" + (data[k + 1] < 99999 ? (data[k + 1]) : (99999)), 125, 81 + k / 2 * 53, 20);
                                }
                                gr.setColor(0);
                            }
                        }
                    }
                }
                drawText(gr, false, 35);
                break;
            // Icon grid: two columns 80 px apart and 60 px rows shifted by scrollPx, drawn only
            // from y 80 to 280 less the sprite size; statistics (145) leave out zero amounts.
            // rowCount rounds a half row up and feeds the 181 scroll bound.
            case 8:
            case 14:
                drawGrass(gr, 0, 0);
                drawRoadLayer(gr, 0, 0, 1);
                byte row = 0;
                column = 0;
                if (data != null) {
                    for (int k = 0; k < data.length; k = k + 2) {
                        if (data[k] >= 0) {
                            boolean canBuy = true;
                            for (int l = 0; l < Townsmen5.resourceIcons.length; l++) {
                                if (data[k] == Townsmen5.resourceIcons[l]) {
                                    if (data[k + 1] > game.townHall.stock[l]) {
                                        canBuy = false;
                                    }
                                }
                            }
                            if (lastMode != 145 || lastMode == 145 && data[k + 1] > 0) {
                                if (280 - Townsmen5.spriteSizes[92] > 80 + row * 60 + scrollPx && 80 + row * 60 + scrollPx >= 80) {
                                    drawIcon(gr, data[k], 60 + column * 80, 80 + row * 60 + scrollPx);
                                    if (canBuy || lastMode == 192) {
                                        gr.setColor(14803200);
                                    } else {
                                        gr.setColor(2372672);
                                    }
                                    gr.drawString("" + data[k + 1], 60 + column * 80 + 45, 81 + row * 60 + scrollPx, 20);
                                }
                                if (column > 0) {
                                    column = 0;
                                    row++;
                                } else {
                                    column++;
                                }
                            }
                            gr.setColor(0);
                        }
                    }
                    if (column == 1) {
                        row++;
                    }
                    rowCount = row;
                }
                // Statistics also show the campaign level and swap in text 85 when nothing was
                // produced.
                if (lastMode == 145) {
                    if (game.campaign) {
                        String str = Townsmen5.getText(116) + " " + (game.campaignLevel + 1);
                        gr.setColor(2372672);
                        gr.drawString(str, (240 - Townsmen5.font.stringWidth(str)) / 2, 259, 20);
                    }
                    if (rowCount == 0) {
                        text = Townsmen5.getText(85);
                    }
                }
                drawText(gr, false, 35);
                break;
            // Table page: three 115 px blocks, one per level, placed below the text and moving
            // with firstLine. Block k reads data[28k] and data[28k + 1] as its header and 28k + 2
            // to 28k + 27 as pairs, and shows k + 1 markers.
            case 9:
                drawGrid(gr);
                drawFrame(gr);
                drawLines(gr);
                column = 0;
                if (data != null) {
                    gr.setColor(14803200);
                    for (int k = 0; k <= 2; k++) {
                        if (k == 1) {
                            if (30 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + k * 115 < 0) {
                                pastEnd = true;
                            }
                        }
                        if (30 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + k * 115 >= 30 - Townsmen5.spriteSizes[2] && 30 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + k * 115 <= 292 + Townsmen5.spriteSizes[target * 5 + 2]) {
                            drawUnit(gr, target, 30, 30 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + k * 115, false);
                        }
                        if (70 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + k * 115 >= 30 - Townsmen5.spriteSizes[122] && 70 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + k * 115 <= 262) {
                            for (int l = 0; l < k + 1; l++) {
                                game.spriteX[24] = (short) (36 + l * 22);
                                game.spriteY[24] = (short) (70 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + k * 115);
                                game.drawSprite(gr, 24);
                            }
                        }
                        // Output tables (modes 114, 110, 109) show the header amount with icons 26
                        // and 23 on the first row and start their pairs at column 2.
                        if (mode != 114 && mode != 110 && mode != 109) {
                            column = 0;
                        } else if (data[k * 2 + k * 26 + 1] > 0) {
                            if (10 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + k * 115 >= 30 - Townsmen5.spriteSizes[92] && 10 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + k * 115 <= 262) {
                                drawIcon(gr, 26, 130, 10 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + k * 115);
                                drawIcon(gr, 23, 155, 10 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + k * 115);
                                gr.drawString("" + data[k * 2 + k * 26 + 1], 190, 12 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + k * 115, 20);
                            }
                            column = 2;
                        } else {
                            column = 0;
                        }
                        // Pairs with a positive amount fill two per row, 35 px apart: columns 0-1,
                        // 2-3, then 4 on. On recipe pages an input above the cursor plot's stock
                        // uses the second colour.
                        for (int l = 2 + k * 2 + k * 26; l < 2 + k * 2 + k * 26 + 26; l = l + 2) {
                            //qty of resource
                            if (data[l + 1] > 0) {
                                if (column < 2) {
                                    if (10 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + k * 115 >= 30 - Townsmen5.spriteSizes[92] && 10 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + k * 115 <= 262) {
                                        drawIcon(gr, data[l], 130 + column * 50, 10 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + k * 115);
                                        if (mode != 114 && mode != 110 && mode != 109 && data[l + 1] > game.plots[game.cursorY][game.cursorX].stock[Townsmen5.iconResources[data[l]]]) {
                                            gr.setColor(2372672);
                                        }
                                        gr.drawString("" + data[l + 1], 130 + column * 50 + 35, 12 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + k * 115, 20);
                                        gr.setColor(14803200);
                                    }
                                } else if (column < 4) {
                                    if (10 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + 35 + k * 115 >= 30 - Townsmen5.spriteSizes[92] && 10 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + 35 + k * 115 <= 262) {
                                        drawIcon(gr, data[l], 130 + (column - 2) * 50, 10 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + 35 + k * 115);
                                        if (mode != 114 && mode != 110 && mode != 109 && data[l + 1] > game.plots[game.cursorY][game.cursorX].stock[Townsmen5.iconResources[data[l]]]) {
                                            gr.setColor(2372672);
                                        }
                                        gr.drawString("" + data[l + 1], 130 + (column - 2) * 50 + 35, 12 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + 35 + k * 115, 20);
                                        gr.setColor(14803200);
                                    }
                                } else {
                                    if (10 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + 35 + k * 115 >= 30 - Townsmen5.spriteSizes[92] && 10 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + 35 + k * 115 <= 262) {
                                        drawIcon(gr, data[l], 130 + (column - 4) * 50, 10 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + 70 + k * 115);
                                        if (mode != 114 && mode != 110 && mode != 109 && data[l + 1] > game.plots[game.cursorY][game.cursorX].stock[Townsmen5.iconResources[data[l]]]) {
                                            gr.setColor(2372672);
                                        }
                                        gr.drawString("" + data[l + 1], 130 + (column - 4) * 50 + 35, 12 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + 70 + k * 115, 20);
                                        gr.setColor(14803200);
                                    }
                                }
                                column++;
                            }
                        }
                        // Recipe pages end with '=' and the product after the last input row: the
                        // same row when there are no inputs, 35 px lower for up to two, else 70 px
                        // lower.
                        if (mode != 114 && mode != 110 && mode != 109) {
                            gr.setColor(14803200);
                            if (column == 0) {
                                if (10 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + k * 115 >= 30 - Townsmen5.spriteSizes[92] && 10 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + k * 115 <= 262) {
                                    drawIcon(gr, data[k * 2 + k * 26], 130, 10 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + k * 115);
                                    gr.drawString("=", 115, 12 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + k * 115, 20);
                                    gr.drawString("" + data[k * 2 + k * 26 + 1], 165, 12 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + k * 115, 20);
                                }
                            } else if (column <= 2) {
                                if (45 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + k * 115 >= 30 - Townsmen5.spriteSizes[92] && 45 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + k * 115 <= 262) {
                                    drawIcon(gr, data[k * 2 + k * 26], 130, 45 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + k * 115);
                                    gr.drawString("=", 115, 47 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + k * 115, 20);
                                    gr.drawString("" + data[k * 2 + k * 26 + 1], 165, 47 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + k * 115, 20);
                                }
                            } else {
                                if (10 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + 70 + k * 115 >= 30 - Townsmen5.spriteSizes[92] && 10 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + 70 + k * 115 <= 262) {
                                    drawIcon(gr, data[k * 2 + k * 26], 130, 10 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + 70 + k * 115);
                                    gr.drawString("=", 115, 12 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + 70 + k * 115, 20);
                                    gr.drawString("" + data[k * 2 + k * 26 + 1], 165, 12 + (5 - firstLine + lineCount) * Townsmen5.font.getHeight() + 70 + k * 115, 20);
                                }
                            }
                        }
                    }
                }
                break;
            case 10:
                drawGrid(gr);
                drawFrame(gr);
                drawLines(gr);
                break;
            // Event page: text, then by event kind a resource icon with amount, one or two
            // pictures, or nothing. break screen leaves the switch and carries on to the bar.
            case 11:
                drawGrid(gr);
                drawFrame(gr);
                drawLines(gr);
                switch (game.events[game.eventIndex][0]) {
                    case 1:
                    case 5:
                    case 11:
                        drawIcon(gr, data[0], 60, 70 + (1 - firstLine + lineCount) * Townsmen5.font.getHeight());
                        gr.setColor(3675907);
                        gr.drawString("" + data[1], 105, 71 + (1 - firstLine + lineCount) * Townsmen5.font.getHeight(), 20);
                        gr.setColor(0);
                        break screen;
                    case 8:
                    case 2:
                    case 10:
                        break;
                    case 3:
                    case 6:
                    case 7:
                        if (data[0] != 99) {
                            if (game.typeSprites[data[1] * 2 + 1] == -1) {
                                drawUnit(gr, game.typeSprites[data[1] * 2], 60, 70 + (1 - firstLine + lineCount) * Townsmen5.font.getHeight() + 50, true);
                            } else {
                                drawUnit(gr, game.typeSprites[data[1] * 2 + 1], 60, 70 + (1 - firstLine + lineCount) * Townsmen5.font.getHeight() + 50, true);
                            }
                        }
                        break;
                    default:
                        break screen;
                }
                // data[0] 99 means no first picture, and the one from data[1] then sits 50 px
                // lower; typeSprites[t * 2 + 1] is used unless it is -1.
                if (data[0] != 99) {
                    if (game.typeSprites[data[0] * 2 + 1] == -1) {
                        drawUnit(gr, game.typeSprites[data[0] * 2], 60, 70 + (1 - firstLine + lineCount) * Townsmen5.font.getHeight(), true);
                    } else {
                        drawUnit(gr, game.typeSprites[data[0] * 2 + 1], 60, 70 + (1 - firstLine + lineCount) * Townsmen5.font.getHeight(), true);
                    }
                } else {
                    if (game.typeSprites[data[1] * 2 + 1] == -1) {
                        drawUnit(gr, game.typeSprites[data[1] * 2], 60, 70 + (1 - firstLine + lineCount) * Townsmen5.font.getHeight() + 50, true);
                    } else {
                        drawUnit(gr, game.typeSprites[data[1] * 2 + 1], 60, 70 + (1 - firstLine + lineCount) * Townsmen5.font.getHeight() + 50, true);
                    }
                }
                break;
        }
        // Every kind except 1, 2, 3, 4, 6, 7, 8 and 13 gets the text-page frame drawn on top here.
        if (kind != 13) {
            if (kind != 8 && kind != 7 && kind != 4 && kind != 3 && kind != 2 && kind != 1 && kind != 6) {
                drawFrame(gr);
            }
        }
        // Keeps the selected button on screen: button n = selectedButton / 2 spans n * w to n * w
        // + w, with w the width of image 29. With w 40 and scrollX 0, button 6 ends at 280, so
        // scrollX becomes -40.
        if (ids != null) {
            if (game.selectedButton / 2 * game.images[29].getWidth() + game.images[29].getWidth() > 240 - scrollX) {
                scrollX = 240 - (game.selectedButton / 2 * game.images[29].getWidth() + game.images[29].getWidth());
            } else if (game.selectedButton / 2 * game.images[29].getWidth() < 0 - scrollX) {
                scrollX = 0 - (game.selectedButton / 2 * game.images[29].getWidth());
            }
            // Icons are spaced by sprite size 86 plus 4 px per pair.
            for (int l = 0; l < ids.length; l = l + 2) {
                if (ids[l] >= 0) {
                    drawIcon(gr, ids[l], scrollX + (l / 2 * Townsmen5.spriteSizes[86]) + l * 2, 292);
                }
            }
        }
        // Highlight sprite 19 goes over the selected button.
        if (ids != null) {
            game.frames[19] = 0;
            game.spriteX[19] = (short) (scrollX + game.selectedButton / 2 * game.images[29].getWidth());
            game.spriteY[19] = 292;
            game.drawSprite(gr, 19);
        }
    }
}
