/*
 * Builds and paints the full-screen dialogs for the map tile under the cursor: building info,
 * build and upgrade costs, worker assignment, trading, goods lists, statistics and text messages.
 * performAction takes an action id and first commits what the open dialog was editing. It then
 * assembles a button bar of icon/action pairs plus a mode-specific options array and hands both to
 * setPrompt. setPrompt stores them in the shared fields mode, items, selected, options and text,
 * loads sprites and switches the game to state 29. draw then renders according to mode, and mode 6
 * clears those fields and returns the game to state 28.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TownPanel{

	private static Townsmen5 game;
	

	/**
	 * Stores the game in a static field, so every TownPanel shares the instance passed to the most
	 * recent constructor call.
	 */
	public TownPanel(Townsmen5 g){
		game = g;
	}
	
	/**
	 * Dialog layout selector that draw and the scroll handlers in performAction switch on; modes
	 * 5, 9, 10 and 11 draw a text log, and mode 6 closes the panel.
	 */
	int mode = 0;
	/**
	 * Button bar: even indexes hold an icon frame and odd indexes the action id passed back to
	 * performAction; a negative icon leaves the slot undrawn.
	 */
	int[] items = null;
	int selected = 0;
	/**
	 * Mode-specific payload; for trading it is [icon, amount held, good index, 18, gold, 9], which
	 * the commit step in performAction writes back to the storehouse.
	 */
	int[] options = null;
	String text = null;
	int[] costs = null;
	int action = 0;
	/**
	 * Id of the last dialog-opening action; scroll ids 181 to 188 and id 99 don't overwrite it, so
	 * draw can still tell screens such as 116, 145 or 192 apart while scrolling.
	 */
	int actionId = -1;
	int scrollX = 0;
	/**
	 * Number of text lines the message area shows; drawMessageLog lowers it by one around its loop
	 * and restores it.
	 */
	int maxLines = 0;
	/**
	 * First text line shown in the text modes; reset to 0 whenever a new dialog opens.
	 */
	int scrollLine = 0;
	/**
	 * Left x of the two marquee copies used by drawText; layoutText seeds them and drawText moves
	 * them 3 px per frame.
	 */
	int scrollPosA = 0;
	int scrollPosB = 0;
	String title = null;
	String statusText = null;
	boolean allAffordable = false;
	/**
	 * Running correction for button arrays: pairs are written at fixed indexes plus slotOffset,
	 * and each omitted pair lowers it by 2 so the following pairs close the gap.
	 */
	int slotOffset = 0;
	/**
	 * Set when the dialog changes; the full clear in draw, drawGrid and drawMessageLog only paint
	 * while it is true, and drawMessageLog resets it.
	 */
	boolean needsRedraw = true;
	int textLines = 0;
	int columnIndex = 0;
	int production = 0;
	/**
	 * Vertical scroll in pixels for list modes 8 and 14, moved in 55 px steps (one list row) and
	 * never above 0.
	 */
	int scrollOffsetY = 0;
	/**
	 * Rows laid out by the last mode 8 or 14 draw; the 181 handler uses it as the scroll limit.
	 */
	byte rowCount = 0;
	boolean overflowed = false;
	boolean queued = false;
	int spareCounter = 0;
	/**
	 * Points that addProgress converts into happiness, 70 points per happiness point.
	 */
	public short progress = 0;
	
	/**
	 * Per-slot base values for buildStats, one for each of the 13 goods indexes.
	 */
	int[] slotTypes = {6, 6, 6, 6, 0, 0, 0, 0, 0, 30, 0, 0, 6};
	
	/**
	 * Pairs of good index and amount, four per level: rows 0 to 3 for level 0, 4 to 7 for level 1
	 * and 8 to 11 for level 2; actions 190 and 191 read row i+level*4 for the costs they show and
	 * charge.
	 */
	int[][] recipeTable = {
			{0, 5}, {3, 5}, {2, 5}, {8, 2},
			{4, 3}, {6, 3}, {8, 3}, {9, 10},
			{4, 5}, {6, 5}, {8, 5}, {9, 20}
	};
	
	/**
	 * Cleared when the selected build option costs more than the storehouse holds; drawText then
	 * paints the caption in the dim color.
	 */
	boolean affordable = true;
	
	// Button lists hold pairs of icon id and action id.
	public void performAction(int id){
		// Each call starts with the affordability flag set and map dragging stopped, before the id
		// is handled.
		affordable = true;
		game.mapScrolling = false;
		game.mapDragging = false;
		// Ids 0 to 15 open a tile's info screen; when action is 0 each plays its own sound.
		if (id >= 0 && id <= 15 && action == 0){
			switch(id){
				case 0:
					Townsmen5.playSound(30);
					break;
				case 1:
					Townsmen5.playSound(31);
					break;
				case 2:
					Townsmen5.playSound(29);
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
		
		// The tile under the cursor; most branches below read its type, level, state and goods.
		Villager vil = game.tiles[game.cursorY][game.cursorX];
		// Scroll ids 181 to 188 and id 99 leave actionId, scrollLine and title alone so scrolling
		// keeps the open dialog; id 111 also keeps title because its info screen builds on it.
		if ((id < 185 || id > 188) && (id < 181 || id > 184) && id != 99){
			actionId = id;
			scrollLine = 0;
			if(id != 111)title = null;
		}
		
		if(id != 111) needsRedraw = true;
		
		// Commit step: leaving the current dialog by any id other than scrolling, 99 or 111
		// applies what it was editing, but only while the game is unpaused.
		if ((id < 185 || id > 188) && (id < 181 || id > 184) && id != 99 && id != 111 && !game.paused){
			switch(mode){
			case 4:
				// Worker assignment banks the output of the running cycle before changing the
				// rate: with workRate 20, timeMark 525 and timeOffset 0 this adds 20*525*100/1050
				// = 1000. The rate becomes 0 when no product is chosen, else 20, and timeMark is
				// reset to 1050 - timeOffset.
				vil.accumulated += vil.workRate * (1050 - vil.timeMark - vil.timeOffset) * 100 / 1050;
				if(options[2] == -1){
					vil.workRate = 0;
				}else{
					vil.workRate = 20;
				}
				vil.timeMark = (short) (1050 - vil.timeOffset);
				vil.product = (byte) options[2];
				break;
			case 5:
				switch(action){
				case 102:
					// Save action 102 writes slot 5 in campaign mode and slot 4 otherwise, only
					// when canSave allows it; vil is re-read from the tile grid afterwards.
					if(game.campaignMode){
						if(game.canSave(5)){
							game.saveGame(5);
						}
					}else{
						if(game.canSave(4)){
							game.saveGame(4);
						}
					}
					vil = game.tiles[game.cursorY][game.cursorX];
					break;
				case 103:
					// Load action 103 uses the same slot choice as saving.
					if(game.campaignMode){
						game.loadGame(5);
					}else{
						game.loadGame(4);
					}
					break;
				}
				break;
			case 7:
				switch(action){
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
					// Trading commit: the amount held after trading replaces the traded good's
					// stock and options[4] becomes the new gold total at index 9.
					game.storehouse.goods[options[2]] = options[1];
					game.storehouse.goods[9] = options[4];
					break;
				}
			}
		}
		
		// Ids 194 and 195 are the two answers of the prompt built by id 193.
		if(id >= 194 && id <= 195){
			switch(id){
			case 194:
				game.setState(35);
				break;
			case 195:
				game.cancelAction();
				break;
			}
		}
		
		// Per-dialog working values start fresh here; both id switches below rebuild buttons and
		// options from them.
		slotOffset = 0;
		allAffordable = true;
		byte kind = vil.type;
		short state = vil.buildState;
		byte level = vil.level;
		int[] prices = new int[3];
		String label = null;
		int[] buttons = null;
		boolean[] flags = {false, false};
		Villager partner = null;
		
		// A type 10 tile gets its extra button only when a free worker exists; a type 14 tile also
		// needs goods index 11 in stock.
		if(kind == 10){
			partner = findFreeWorker(game.cursorX, game.cursorY);
			if(partner != null) flags[0] = true;
		}else if(kind == 14){
			partner = findWorker(game.cursorX, game.cursorY);
			if(partner != null && game.storehouse.goods[11] > 0) flags[1] = true;
		}
		
		switch(kind){
		case 1:
		case 2:
		case 3:
		case 4:
			// For finished tiles of types 1 to 4, prices stored as -1 are shown as 9999.
			if(state == 0){
				for(int i = 0; i < 3; i++){
					if(vil.prices[i] != -1)prices[i] = vil.prices[i];
					else prices[i] = 9999;
				}
			}
			break;
		}
		
		// First switch: builds the button bar for tile screens and the text prompts; the second
		// switch fills the body of the tile screens and handles the remaining actions.
		switch(id){
		case 1:
		case 2:
		case 3:
		case 4:
			// Types 1 to 4 only get the pairs 1/100 and 15/111.
			buttons = new int[4];
			buttons[slotOffset] = 1;
			buttons[slotOffset+1] = 100;
			buttons[slotOffset+2] = 15;
			buttons[slotOffset+3] = 111;
			break;
		case 5:
		case 6:
		case 7:
		case 8:
		case 11:
		case 13:
		case 15:
			// Array size counts the pairs to be written: 6 for a finished, enabled building that
			// can be upgraded (level below 2 and buildingLimits above the current level), 5 when
			// it can't, 3 while building and 2 when disabled.
			if (state == 0 && !vil.disabled){
				if(vil.level < 2 && Townsmen5.buildingLimits[vil.type][0] >= vil.level + 1){
					buttons = new int[12];
				}else{
					buttons = new int[10];
				}
			}else if(!vil.disabled)buttons = new int[6];
			else buttons = new int[4];
			
			// Worked layout for 12 slots: 0-1, 2-3 (16/112), 4-5 (9/105), 6-7 (13/109), 8-9
			// (14/110), 10-11 (15/111); without the upgrade pair slotOffset reaches -4, so 14/110
			// lands at 6-7 and 15/111 at 8-9.
			buttons[slotOffset] = 1;
			buttons[slotOffset+1] = 100;
			slotOffset -= 2;
			
			if (state == 0 && !vil.disabled){
				buttons[slotOffset+4] = 16;
				buttons[slotOffset+5] = 112;
				buttons[slotOffset+6] = 9;
				buttons[slotOffset+7] = 105;
				if(vil.level < 2 && Townsmen5.buildingLimits[vil.type][0] >= vil.level + 1){
					buttons[slotOffset+8] = 13;
					buttons[slotOffset+9] = 109;
				}else
					slotOffset -= 2;
				buttons[slotOffset+10] = 14;
				buttons[slotOffset+11] = 110;
			}else if(!vil.disabled){
				buttons[slotOffset+4] = 9;
				buttons[slotOffset+5] = 105;
				// Only 9/105 is kept, so slotOffset -8 puts 15/111 at index 4.
				slotOffset -= 6;
			}else{
				// Disabled: slotOffset -10 puts 15/111 right after the first pair, at index 2.
				slotOffset -= 8;
			}
			buttons[slotOffset+12] = 15;
			buttons[slotOffset+13] = 111;
			break;
		case 14:
			// Type 14 shows 12/147 only when flags[1] found a worker and stock; otherwise the info
			// pair moves to index 2.
			if(flags[1]){
				buttons = new int[6];
			}else
				buttons = new int[4];
			buttons[slotOffset] = 1;
			buttons[slotOffset+1] = 100;
			if(flags[1]){
				buttons[slotOffset+2] = 12;
				buttons[slotOffset+3] = 147;
			}else
				slotOffset -= 2;
			buttons[slotOffset+4] = 15;
			buttons[slotOffset+5] = 111;
			break;
		// 102 falls through into 103, which shares the layout; label carries the wrapped text of
		// whichever one ran.
		case 102:
			title = Townsmen5.getText(83);
			label = wrapText(Townsmen5.getText(66) + "\n", Townsmen5.font, Townsmen5.screenWidth-100);
		case 103:
			if(id == 103){
				title = Townsmen5.getText(88);
				label = wrapText(Townsmen5.getText(77) + "\n", Townsmen5.font, Townsmen5.screenWidth-100);
			}
			// Text longer than maxLines adds the scroll pair 10/181 and 11/185; otherwise
			// slotOffset -4 shifts the confirm and info pairs to indexes 2 to 5.
			if(countLines(label) > maxLines){
				buttons = new int[10];
				buttons[slotOffset+2] = 10;
				buttons[slotOffset+3] = 181;
				buttons[slotOffset+4] = 11;
				buttons[slotOffset+5] = 185;
			}else{
				buttons = new int[6];
				slotOffset -= 4;
			}
			buttons[0] = 0;
			buttons[1] = kind;
			buttons[slotOffset+6] = 1;
			buttons[slotOffset+7] = kind;
			buttons[slotOffset+8] = 15;
			buttons[slotOffset+9] = 111;
			setPrompt(5, buttons, -1, null, label);
			break;
		case 147: {
			// Prompt whose confirm pair leads to 148, which starts the task.
			String text1 = wrapText(Townsmen5.getText(62) + "\n", Townsmen5.font, Townsmen5.screenWidth-100);
			if(countLines(text1) > maxLines){
				buttons = new int[8];
				buttons[slotOffset+2] = 10;
				buttons[slotOffset+3] = 181;
				buttons[slotOffset+4] = 11;
				buttons[slotOffset+5] = 185;
			}else{
				buttons = new int[4];
				slotOffset -= 4;
			}
			buttons[0] = 0;
			buttons[1] = kind;
			buttons[slotOffset+6] = 1;
			buttons[slotOffset+7] = 148;
			setPrompt(5, buttons, -1, null, text1);
			break;
		}
		case 148: {
			Villager target = partner;
				
			if(target != null){
				// Action 148 queues task kind 19 for the worker found earlier and the tile under
				// the cursor, creating the task list on first use, then returns the game to state
				// 28; with no worker nothing happens.
				Task task = new Task(game, 19, target, game.tiles[game.cursorY][game.cursorX]);
				if(game.tasks == null){
					game.tasks = new Vector<Task>();
					game.tasks.addElement(task);
				}else{
					game.tasks.addElement(task);
				}
				task.start();
				game.setState(28);
			}
			break;
		}
		case 189: {
			title = Townsmen5.getText(87);
			String text1 = wrapText(Townsmen5.getText(68) + "\n", Townsmen5.font, Townsmen5.screenWidth-100);
			if(countLines(text1) > maxLines){
				buttons = new int[10];
				buttons[slotOffset+2] = 10;
				buttons[slotOffset+3] = 181;
				buttons[slotOffset+4] = 11;
				buttons[slotOffset+5] = 185;
			}else{
				buttons = new int[6];
				slotOffset -= 4;
			}
			buttons[0] = 0;
			buttons[1] = 190;
			buttons[slotOffset+6] = 1;
			buttons[slotOffset+7] = 191;
			buttons[slotOffset+8] = 15;
			buttons[slotOffset+9] = 111;
			setPrompt(5, buttons, -1, null, text1);
			break;
		}
		case 190: {
			// recipeTable.length/3 is 4, one row per cost, and i+level*4 picks this level's block;
			// any amount above the stock clears allAffordable.
			for(int i = 0; i < recipeTable.length/3; i++){
				if(recipeTable[i+level*4][1] > game.storehouse.goods[recipeTable[i+level*4][0]])
					allAffordable = false;
			}
			if(allAffordable){
				buttons = new int[6];
			}else{
				buttons = new int[4];
			}
			buttons[slotOffset] = 0;
			buttons[slotOffset+1] = kind;
			if(allAffordable){
				buttons[slotOffset+2] = 1;
				buttons[slotOffset+3] = 189;
			}else{
				slotOffset -= 2;
			}
			buttons[slotOffset+4] = 15;
			buttons[slotOffset+5] = 111;
			// Icon/amount pairs for the cost display: at level 1, rows 4 to 7 give goods 4, 6, 8
			// and 9 with amounts 3, 3, 3 and 10.
			int[] extra = new int[recipeTable.length/3*2];
			for(int i = 0; i < recipeTable.length/3; i++){
				extra[i*2] = Townsmen5.goodIcons[recipeTable[i+level*4][0]];
				extra[i*2+1] = recipeTable[i+level*4][1];
			}
			title = Townsmen5.getText(87);
			setPrompt(3, buttons, -1, extra, Townsmen5.getText(74));
			break;
		}
		case 191: {
			// Action 191 queues the same task as 148 and then deducts this level's recipeTable
			// costs from the storehouse.
			Task task = new Task(game, 19, partner, game.tiles[game.cursorY][game.cursorX]);
			if(game.tasks == null){
				game.tasks = new Vector<Task>();
				game.tasks.addElement(task);
			}else{
				game.tasks.addElement(task);
			}
			task.start();
			game.setState(28);
			for(int i = 0; i < recipeTable.length/3; i++){
				game.storehouse.goods[recipeTable[i+level*4][0]] -= recipeTable[i+level*4][1];
			}
			break;
		}
		case 193: {
			// Prompt 193 sets slotOffset directly: 5 with scroll buttons so the answer pair lands
			// at 6-7, 1 without them so it lands at 2-3; icon 0 carries 195 and icon 1 carries
			// 194.
			String text1 = wrapText(Townsmen5.getText(259) + "\n", Townsmen5.font, Townsmen5.screenWidth-100);
			if(countLines(text1) > maxLines){
				buttons = new int[8];
				slotOffset = 5;
				buttons[2] = 10;
				buttons[3] = 181;
				buttons[4] = 11;
				buttons[5] = 185;
			}else{
				slotOffset = 1;
				buttons = new int[4];
			}
			buttons[0] = 0;
			buttons[1] = 195;
			buttons[slotOffset+1] = 1;
			buttons[slotOffset+2] = 194;
			setPrompt(5, buttons, -1, null, text1);
			break;
		}
		}
		
		// Second switch: fills the dialog body (title, options, text) and handles the actions that
		// commit or scroll.
		switch(id){
		case 0: {
			boolean found = true;
			// Finds the first build-menu entry that can still be built, starting at index 0: the
			// loop continues while the type is locked (limit below 0) or, since && binds tighter
			// than ||, its count has reached a cap other than -1. When the last entry fails too,
			// found becomes false.
			selected = Townsmen5.buildMenu[0];
			int pos = -1;
			do{
				if(selected == Townsmen5.buildMenu[Townsmen5.buildMenu.length-1]){
					found = false;
					break;
				}
				pos++;
				selected = Townsmen5.buildMenu[pos];
			}while(Townsmen5.buildingLimits[selected][0] <= -1 || 
					game.countBuildings(selected) >= Townsmen5.buildingMaxCounts[selected] &&
					Townsmen5.buildingMaxCounts[selected] != -1);
			int[] extra;
			// The build pair 8/104 appears only when something can be built and the tile is
			// finished and enabled.
			if(found && vil.buildState == 0 && !vil.disabled){
				extra = new int[6];
			}else{
				extra = new int[4];
			}
			extra[slotOffset] = 1;
			extra[slotOffset+1] = 100;
			if(found && vil.buildState == 0 && !vil.disabled){
				extra[slotOffset+2] = 8;
				extra[slotOffset+3] = 104;
			}else{
				slotOffset -= 2;
			}
			extra[slotOffset+4] = 15;
			extra[slotOffset+5] = 111;
			title = Townsmen5.getText((int) Townsmen5.descriptionIds[Townsmen5.typeToEntry[id]]);
			setPrompt(1, extra, 0, null, Townsmen5.getText(238));
			break;
		}
		case 1:
		case 2:
		case 3:
		case 4:
		case 14: {
			// Type 2 at frame 3 or higher gets its own title and text and no price display.
			if(id == 2 && vil.frame >= 3){
				title = Townsmen5.getText(22);
			}else{
				title = Townsmen5.getText((int) Townsmen5.descriptionIds[Townsmen5.typeToEntry[id]]);
			}
			if(id == 1){
				setPrompt(1, buttons, game.faceSprites[id*2], null, Townsmen5.getText((int) Townsmen5.nameIds[id]));
			}else if(id == 14){
				int[] extra = new int[2];
				extra[0] = 1;
				extra[1] = level;
				setPrompt(1, buttons, game.faceSprites[id*2+1], extra, Townsmen5.getText((int) Townsmen5.nameIds[id]));
			}else{
				String mainText;
				int[] extra;
				if(id == 2 && vil.frame >= 3){
					mainText = Townsmen5.getText(21);
					extra = null;
				}else{
					// Price layout for mode 1: options[0] = -1 selects the price view in draw,
					// followed by up to three icon/price pairs; a missing product stores -1 as its
					// icon so draw doesn't count it.
					extra = new int[8];
					extra[0] = -1;
					extra[1] = 2;
					extra[2] = Townsmen5.goodIcons[Townsmen5.productGoods[id*3+0]];
					extra[3] = prices[0];
					if(Townsmen5.productGoods[id*3+1] != -1){
						extra[4] = Townsmen5.goodIcons[Townsmen5.productGoods[id*3+1]];
						extra[5] = prices[1];
					}else
						extra[4] = -1;
					if(Townsmen5.productGoods[id*3+2] != -1){
						extra[6] = Townsmen5.goodIcons[Townsmen5.productGoods[id*3+2]];
						extra[7] = prices[2];
					}else
						extra[6] = -1;
					mainText = Townsmen5.getText((int) Townsmen5.nameIds[id]);
				}
				if(id == 2){
					setPrompt(1, buttons, game.faceSprites[id*2], extra, mainText);
				}else{
					setPrompt(1, buttons, game.faceSprites[id*2+1], extra, mainText);
				}
			}
			break;
		}
		case 5:
		case 6:
		case 8:
		case 11:
		case 15: {
			// Mode 1 body for production buildings: level in options[1] for the stars, product
			// index, its icon, the building's stock of that good and its capacity for the bar;
			// with no product the bar value is -1 and draw skips it.
			int[] extra = new int[6];
			extra[0] = 0;
			extra[1] = level;
			if(vil.product == -1){
				extra[2] = -1;
				extra[3] = -1;
				extra[4] = -1;
				extra[5] = 0;
			}else{
				extra[2] = vil.product;
				extra[3] = Townsmen5.goodIcons[Townsmen5.productGoods[vil.type*3+vil.product]];
				extra[4] = vil.goods[Townsmen5.productGoods[vil.type*3+vil.product]];
				// capacities is indexed by type-5, by the good in column 13 of recipe row
				// level*3+product, and by level.
				extra[5] = Townsmen5.capacities[vil.type-5][Townsmen5.recipes[vil.type-5][vil.level*3+vil.product][13]][vil.level];
			}
			title = Townsmen5.getText((int) Townsmen5.descriptionIds[Townsmen5.typeToEntry[id]]);
			if(vil.product != -1)title = title + "\n\n" + Townsmen5.getText(67);
			setPrompt(1, buttons, Townsmen5.typeToEntry[id], extra, Townsmen5.getText((int) Townsmen5.nameIds[id]));
			break;
		}
		case 7:
		case 13: {
			// Types 7 and 13 show the product icon but no stock bar (options[4] = -1).
			int[] extra = new int[6];
			extra[0] = 0;
			extra[1] = level;
			if(vil.product == -1){
				extra[2] = -1;
				extra[3] = -1;
				extra[4] = -1;
				extra[5] = 0;
			}else{
				extra[2] = vil.product;
				extra[3] = Townsmen5.goodIcons[Townsmen5.productGoods[vil.type*3+vil.product]];
				extra[4] = -1;
				extra[5] = 0;
			}
			title = Townsmen5.getText((int) Townsmen5.descriptionIds[Townsmen5.typeToEntry[id]]);
			setPrompt(1, buttons, Townsmen5.typeToEntry[id], extra, Townsmen5.getText((int) Townsmen5.nameIds[id]));
			break;
		}
		case 9: {
			// Type 9 follows the same button rules but writes at other base indexes, hence the
			// extra slotOffset -2 after 16/112; with an upgrade available the pairs fall at 0-1,
			// 2-3, 4-5 (9/105), 6-7 (13/109), 8-9 (14/110) and 10-11 (15/111).
			if (state == 0 && !vil.disabled){
				if(vil.level < 2 && Townsmen5.buildingLimits[vil.type][0] >= vil.level + 1){
					buttons = new int[12];
				}else{
					buttons = new int[10];
				}
			}else if(!vil.disabled)buttons = new int[6];
			else buttons = new int[4];
			
			buttons[slotOffset] = 1;
			buttons[slotOffset+1] = 100;
			slotOffset -= 2;
			
			if (state == 0 && !vil.disabled){
				buttons[slotOffset+4] = 16;
				buttons[slotOffset+5] = 112;
				slotOffset -= 2;
				buttons[slotOffset+8] = 9;
				buttons[slotOffset+9] = 105;
				if(vil.level < 2 && Townsmen5.buildingLimits[vil.type][0] >= vil.level + 1){
					buttons[slotOffset+10] = 13;
					buttons[slotOffset+11] = 109;
				}else
					slotOffset -= 2;
				buttons[slotOffset+12] = 14;
				buttons[slotOffset+13] = 110;
			}else if(!vil.disabled){
				buttons[slotOffset+4] = 9;
				buttons[slotOffset+5] = 105;
				slotOffset -= 8;
			}else{
				slotOffset -= 10;
			}
			buttons[slotOffset+14] = 15;
			buttons[slotOffset+15] = 111;
			int[] extra = new int[6];
			extra[0] = 0;
			extra[1] = level;
			if(vil.product == -1){
				extra[2] = -1;
				extra[3] = -1;
				// The bar shows the building's non-gold goods against the sum of its per-good
				// capacities.
				extra[4] = getTotalGoodsOf(vil);
				extra[5] = getMaxStock(vil);
			}else{
				extra[2] = vil.product;
				extra[3] = 18;
				
				extra[4] = getTotalGoodsOf(vil);
				extra[5] = getMaxStock(vil);
			}
			title = Townsmen5.getText((int) Townsmen5.descriptionIds[9]);
			costs = extra;
			setPrompt(1, buttons, 9, extra, Townsmen5.getText(29));
			break;
		}
		// Type 10 offers 12/190 when a free worker exists and 13/109 when upgradable; its bar
		// shows goods index 9 held by the building out of 100.
		case 10: {
			hasStock();
			int[] extra;
			if(state == 0){
				if(flags[0]){
					if(vil.level < 2 && Townsmen5.buildingLimits[vil.type][0] >= vil.level + 1){
						extra = new int[8];
					}else{
						extra = new int[6];
					}
				}else{
					if(vil.level < 2 && Townsmen5.buildingLimits[vil.type][0] >= vil.level + 1){
						extra = new int[6];
					}else
						extra = new int[4];
				}
			}else
				extra = new int[4];
			extra[slotOffset] = 1;
			extra[slotOffset+1] = 100;
			if(state == 0){
				if(flags[0]){
					extra[slotOffset+2] = 12;
					extra[slotOffset+3] = 190;
				}else{
					slotOffset -= 2;
				}
				if(vil.level < 2 && Townsmen5.buildingLimits[vil.type][0] >= vil.level + 1){
					extra[slotOffset+4] = 13;
					extra[slotOffset+5] = 109;
				}else{
					slotOffset -= 2;
				}
			}else{
				slotOffset -= 4;
			}
			extra[slotOffset+6] = 15;
			extra[slotOffset+7] = 111;
			int[] extra2 = new int[6];
			extra2[0] = 0;
			extra2[1] = level;
			extra2[2] = -1;
			extra2[3] = 44;
			
			extra2[4] = vil.goods[9];
			extra2[5] = 100;
			title = Townsmen5.getText((int) Townsmen5.descriptionIds[10]);
			setPrompt(1, extra, 10, extra2, Townsmen5.getText(19));
			break;
		}
		case 12: {
			// Sizes count the storehouse screen's pairs: the market pair 34/149 adds 2 when the
			// market is open, level 0 removes 2 because it has no 16/112 pair, and 13/109 and
			// 14/110 depend on the level.
			if(state == 0 && !vil.disabled){
				if(vil.level < 2 && vil.level > 0){
					if(Townsmen5.buildingLimits[vil.type][0] >= vil.level + 1)
						buttons = new int[20];
					else
						buttons = new int[18];
				}else if((vil.level < 2 && Townsmen5.buildingLimits[vil.type][0] >= vil.level + 1) || vil.level > 0){
					buttons = new int[18];
				}else{
					buttons = new int[16];
				}
			}else if(!vil.disabled)buttons = new int[14];
			else buttons = new int[12];
			if(game.marketOpen) buttons = new int[buttons.length+2];
			if(level == 0) buttons = new int[buttons.length-2];
			
			buttons[slotOffset] = 1;
			buttons[slotOffset+1] = 100;
			if(game.marketOpen){
				buttons[slotOffset+2] = 34;
				buttons[slotOffset+3] = 149;
			}else
				slotOffset -= 2;
			
			if (state == 0 && !vil.disabled){
				if(level != 0){
					buttons[slotOffset+4] = 16;
					buttons[slotOffset+5] = 112;
				}else
					slotOffset -= 2;
				buttons[slotOffset+6] = 9;
				buttons[slotOffset+7] = 105;
				buttons[slotOffset+8] = 27;
				buttons[slotOffset+9] = 116;
				if(vil.level < 2 && Townsmen5.buildingLimits[vil.type][0] >= vil.level + 1){
					buttons[slotOffset+10] = 13;
					buttons[slotOffset+11] = 109;
				}else
					slotOffset -= 2;
				if(vil.level > 0){
					buttons[slotOffset+12] = 14;
					buttons[slotOffset+13] = 110;
				}else
					slotOffset -= 2;
			}else if(!vil.disabled){
				buttons[slotOffset+4] = 27;
				buttons[slotOffset+5] = 116;
				slotOffset -= 8;
			}else{
				buttons[slotOffset+4] = 27;
				buttons[slotOffset+5] = 116;
				slotOffset -= 10;
			}
			// The tail 6/102, 7/103, 36/177 and 15/111 is written in every state: save, load, shop
			// and info.
			buttons[slotOffset+14] = 6;
			buttons[slotOffset+15] = 102;
			buttons[slotOffset+16] = 7;
			buttons[slotOffset+17] = 103;
			buttons[slotOffset+18] = 36;
			buttons[slotOffset+19] = 177;
			buttons[slotOffset+20] = 15;
			buttons[slotOffset+21] = 111;
			int[] extra = new int[6];
			extra[0] = 0;
			extra[1] = level;
			if(vil.product == -1){
				extra[2] = -1;
				extra[3] = -1;
			}else{
				extra[2] = vil.product;
				extra[3] = Townsmen5.goodIcons[Townsmen5.productGoods[vil.type*3+vil.product]];
			}
			// The bar shows the storehouse's non-gold goods against 12 times the capacity of good
			// 0.
			extra[4] = getTotalGoods();
			extra[5] = getCapacity();
			title = Townsmen5.getText((int) Townsmen5.descriptionIds[12]);
			// costs keeps this body so the market list (149) can reuse it with fresh totals; 149
			// therefore needs this screen to have been built first.
			costs = extra;
			setPrompt(1, buttons, 12, extra, Townsmen5.getText(25));
			break;
		}
		case 104: {
			// Re-selects from the first menu entry the first type that is unlocked and under its
			// cap, then checks its costs; a shortfall only dims the caption, the 1/114 pair is
			// still offered.
			int pos2 = -1;
			do{
				if(selected == Townsmen5.buildMenu[Townsmen5.buildMenu.length-1])
					selected = Townsmen5.buildMenu[0];
				else{
					pos2++;
					selected = Townsmen5.buildMenu[pos2];
				}
			}while(Townsmen5.buildingLimits[selected][0] <= -1 ||
					game.countBuildings(selected) >= Townsmen5.buildingMaxCounts[selected] && 
					Townsmen5.buildingMaxCounts[selected] != -1);
			for (int i = 0; i < 13; i++){
				if (Townsmen5.buildCosts[selected-5][level][i] > game.storehouse.goods[i])
					affordable = false;
			}
			// Fixed mode 2 bar: 0/kind back to the tile's screen, the scroll pair to cycle types,
			// 1/114 for the cost screen, and info.
			int[] extra = new int[10];
			extra[0] = 0;
			extra[1] = kind;
			extra[2] = 10;
			extra[3] = 181;
			extra[4] = 11;
			extra[5] = 185;
			extra[6] = 1;
			extra[7] = 114;
			extra[8] = 15;
			extra[9] = 111;
			title = Townsmen5.getText(79);
			setPrompt(2, extra, selected, null, Townsmen5.getText((int) Townsmen5.nameIds[selected]) + 
					": " + Townsmen5.getText((int) Townsmen5.descriptionIds[selected]));
			break;
		}
		case 105: {
			int[] extra = new int[10];
			extra[0] = 0;
			extra[1] = kind;
			extra[2] = 10;
			extra[3] = 181;
			extra[4] = 11;
			extra[5] = 185;
			extra[6] = 1;
			extra[7] = kind;
			extra[8] = 15;
			extra[9] = 111;
			title = Townsmen5.getText(86);
			String text1;
			// The caption names the good of product options[2], or text 132 when none is chosen.
			if(options[2] != -1)text1 = Townsmen5.getText(73) +" "+ Townsmen5.getText((int) Townsmen5.goodNameIds[Townsmen5.productGoods[vil.type*3+options[2]]]);
			else text1 = Townsmen5.getText(73) + " " + Townsmen5.getText(132);
			// Assignable workers: the smaller of idle population and the building's need, or the
			// full need when a product is already running; with 3 idle and 5 needed the status
			// reads 3 / 5.
			int max = (game.population - game.employed) < game.workersNeeded(vil) ?
					 (game.population - game.employed) : game.workersNeeded(vil);
			if(vil.product != -1){
				max = game.workersNeeded(vil);
			}
			statusText = max + " / " + game.workersNeeded(vil);
			// options is passed on as it stands, so this screen relies on the product index at 2
			// and its icon at 3 from the previous body.
			setPrompt(4, extra, -1, options, text1);
			break;
		}
		case 109: {
			// Upgrade costs come from the next level's row; any shortfall drops the confirm pair
			// 1/113 and the info pair moves to 2-3.
			for (int i = 0; i < 13; i++){
				if (Townsmen5.buildCosts[kind - 5][level + 1][i] > game.storehouse.goods[i])
					allAffordable = false;
			}
			int[] extra;
			if(allAffordable){
				extra = new int[6];
			}else{
				extra = new int[4];
			}
			extra[slotOffset] = 0;
			extra[slotOffset+1] = kind;
			if(allAffordable){
				extra[slotOffset+2] = 1;
				extra[slotOffset+3] = 113;
			}else{
				slotOffset -= 2;
			}
			extra[slotOffset+4] = 15;
			extra[slotOffset+5] = 111;
			// Counts the nonzero costs first so extra2 holds exactly one icon/amount pair per
			// needed good.
			int num = 0;
			int idx = 0;
			for(int i = 0; i < 13; i++){
				if(Townsmen5.buildCosts[kind-5][level+1][i] > 0)
					num++;
			}
			int[] extra2 = new int[num*2];
			for(int i = 0; i < 13; i++){
				if(Townsmen5.buildCosts[kind-5][level+1][i] > 0){
					extra2[idx] = Townsmen5.goodIcons[i];
					extra2[idx+1] = Townsmen5.buildCosts[kind-5][level+1][i];
					idx += 2;
				}
			}
			title = Townsmen5.getText(90);
			setPrompt(3, extra, -1, extra2, Townsmen5.getText(75));
			break;
		}
		case 110: {
			int[] extra;
			// Demolition prompt; its confirm leads to 140, the refund preview.
			if(countLines(wrapText(Townsmen5.getText(65) + "\n", Townsmen5.font, Townsmen5.screenWidth-100) + 1) > maxLines){
				extra = new int[10];
			}else{
				extra = new int[6];
			}
			extra[slotOffset] = 0;
			extra[slotOffset+1] = kind;
			if(countLines(wrapText(Townsmen5.getText(65) + "\n", Townsmen5.font, Townsmen5.screenWidth-100) + 1) > maxLines){
				extra[slotOffset+2] = 10;
				extra[slotOffset+3] = 181;
				extra[slotOffset+4] = 11;
				extra[slotOffset+5] = 185;
			}else
				slotOffset -= 4;
			extra[slotOffset+6] = 1;
			extra[slotOffset+7] = 140;
			extra[slotOffset+8] = 15;
			extra[slotOffset+9] = 111;
			title = Townsmen5.getText(81);
			setPrompt(5, extra, -1, null, wrapText(Townsmen5.getText(vil.level == 0 ? 64 : 65) + 
					"\n", Townsmen5.font, Townsmen5.screenWidth-100));
			break;
		}
		case 111: {
			// The info screen extends the title left by the previous screen; its line count
			// decides whether scroll buttons are needed.
			title = wrapText(title + "\n", Townsmen5.font, Townsmen5.screenWidth-100);
			needsRedraw = true;
			int[] extra3 = null;
			// From a production building's own screen with a product set, extra3 gets three level
			// blocks of 28 ints: product icon and amount (recipe columns 13 and 14) followed by 13
			// icon/input pairs; 84 of the 90 slots are used and draw mode 9 reads block i at i*28.
			if(action == kind && action != 110 && action != 109 && vil.product != -1){
				switch(kind){
				case 5:
				case 6:
				case 8:
				case 11:
				case 15:
					// Type 7 with product 0 gets no recipe blocks and falls back to the text view.
					if(vil.type == 7 && vil.product == 0) break;
					int order = 0;
					extra3 = new int[90];
					for(int i = 0; i <= 2; i++){
						extra3[order] = Townsmen5.goodIcons[Townsmen5.recipes[kind-5][i*3+vil.product][13]];
						order++;
						extra3[order] = Townsmen5.recipes[kind-5][i*3+vil.product][14];
						order++;
						for(int j = 0; j < 13; j++){
							extra3[order] = Townsmen5.goodIcons[j];
							order++;
							extra3[order] = Townsmen5.recipes[kind-5][i*3+vil.product][j];
							order++;
						}
					}
					break;
				}
			}else if(action == 114){
				title = wrapText(title + "\n" + Townsmen5.getText(76) + "\n", Townsmen5.font, Townsmen5.screenWidth-100);
				int order = 0;
				extra3 = new int[90];
				for(int i = 0; i <= 2; i++){
					extra3[order] = 0;
					order++;
					extra3[order] = Townsmen5.outputs[Townsmen5.entryToType[selected]-5][i][14];
					order++;
					for(int j = 0; j < 13; j++){
						extra3[order] = Townsmen5.goodIcons[j];
						order++;
						extra3[order] = Townsmen5.outputs[Townsmen5.entryToType[selected]-5][i][j];
						order++;
					}
				}
			}else if(action == 110 || action == 109){
				title = wrapText(title + "\n" + Townsmen5.getText(76) + "\n", Townsmen5.font, Townsmen5.screenWidth-100);
				int order = 0;
				extra3 = new int[90];
				for(int i = 0; i <= 2; i++){
					extra3[order] = 0;
					order++;
					extra3[order] = Townsmen5.outputs[kind-5][i][14];
					order++;
					for(int j = 0; j < 13; j++){
						extra3[order] = Townsmen5.goodIcons[j];
						order++;
						extra3[order] = Townsmen5.outputs[kind-5][i][j];
						order++;
					}
				}
				// selected then points at this type's entry, so mode 9 draws this building's
				// sprite.
				selected = Townsmen5.typeToEntry[kind];
			}
			int[] extra;
			// Only the pair 1/action when the text fits and there are no blocks; otherwise the
			// scroll pair is added. Mode 9 draws the blocks, mode 5 only the text.
			if(countLines(title)+1 <= maxLines && extra3 == null){
				extra = new int[2];
			}else{
				extra = new int[6];
				extra[2] = 10;
				extra[3] = 181;
				extra[4] = 11;
				extra[5] = 185;
			}
			extra[0] = 1;
			extra[1] = action;
			if(extra3 != null){
				setPrompt(9, extra, selected, extra3, title);
			}else{
				setPrompt(5, extra, selected, options, title);
			}
			break;
		}
		case 112: {
			int[] extra = new int[4];
			extra[0] = 1;
			extra[1] = kind;
			extra[2] = 15;
			extra[3] = 111;
			// max1 starts at 1 to reserve the first pair for the product icon and amount.
			int max1 = 1;
			int idx1 = 0;
			for(int i = 0; i < 13; i++){
				if(Townsmen5.outputs[kind-5][level][i] > 0){
					max1++;
				}
			}
			int[] extra2 = new int[max1*2];
			extra2[0] = Townsmen5.outputs[kind-5][level][13];
			production = 0;
			// Output so far: banked amount plus the share of the running cycle, e.g. accumulated
			// 500, workRate 20 and timeMark 525 give 500 + 1000 = 1500.
			production = vil.accumulated + vil.workRate * (1050 - vil.timeMark) * 100 / 1050;
			// Scales the per-cycle rate by production/2000, rounding halves up: rate 5 at
			// production 1000 gives (5000+1000)/2000 = 3.
			extra2[1] = (Townsmen5.outputs[kind-5][level][14] * production + 1000) / 2000;
			for(int i = 0; i < 13; i++){
				if(Townsmen5.outputs[kind-5][level][i] > 0){
					extra2[idx1+2] = Townsmen5.goodIcons[i];
					extra2[idx1+3] = (Townsmen5.outputs[kind-5][level][i] * production + 1000) / 2000;
					idx1 += 2;
				}
			}
			title = Townsmen5.getText(91);
			scrollOffsetY = 0;
			setPrompt(8, extra, -1, extra2, Townsmen5.getText(59));
			break;
		}
		case 113:
			// Confirm: mode 1 pays the gold cost and starts construction with a duration of
			// buildTimes times 150; mode 3 lets the pending action pick upgrade (109), placement
			// (114) or demolition (140). Mode 6 then closes the panel on the next draw.
			switch(mode){
			case 1:
				game.storehouse.goods[9] -= Townsmen5.goldCosts[Townsmen5.entryToType[selected]];
				game.startConstruction(vil, Townsmen5.entryToType[selected], (short)(Townsmen5.buildTimes[Townsmen5.entryToType[selected]] * 150), true);
				break;
			case 3:
				switch(action){
				case 109:
					// consume reads the current level, so it runs before upgradeBuilding.
					consume(vil);
					game.upgradeBuilding(vil);
					break;
				case 114:
					game.placeBuilding(vil, Townsmen5.entryToType[selected]);
					break;
				case 140:
					// receive reads the building's type and level, so it runs before demolish.
					receive(vil);
					game.demolish(vil, true, false);
					break;
				}
				break;
			}
			setPrompt(6, null, -1, null, null);
			break;
		case 114: {
			// Same cost check as 109, but for the selected type at the current level; the back
			// pair returns to 104.
			for (int i = 0; i < 13; i++){
				if (Townsmen5.buildCosts[selected-5][level][i] > game.storehouse.goods[i])
					allAffordable = false;
			}
			int[] extra;
			if(allAffordable){
				extra = new int[6];
			}else{
				extra = new int[4];
			}
			extra[slotOffset] = 0;
			extra[slotOffset+1] = 104;
			if(allAffordable){
				extra[slotOffset+2] = 1;
				extra[slotOffset+3] = 113;
			}else{
				slotOffset -= 2;
			}
			extra[slotOffset+4] = 15;
			extra[slotOffset+5] = 111;
			int num1 = 0;
			int idx2 = 0;
			for(int i = 0; i < 13; i++){
				if(Townsmen5.buildCosts[selected-5][level][i] > 0)
					num1++;
			}
			int[] extra2 = new int[num1*2];
			for(int i = 0; i < 13; i++){
				if(Townsmen5.buildCosts[selected-5][level][i] > 0){
					extra2[idx2] = Townsmen5.goodIcons[i];
					extra2[idx2+1] = Townsmen5.buildCosts[selected-5][level][i];
					idx2 += 2;
				}
			}
			title = Townsmen5.getText(80);
			setPrompt(3, extra, selected, extra2, Townsmen5.getText(69));
			break;
		}
		case 116:
		case 143:
		case 192: {
			int[] extra;
			// 192 lists running totals for all 13 goods (2 + 26 ints); the other ids list
			// storehouse stock without gold, and offset shifts each good after index 9 back one
			// pair so 12 goods fill 2 + 24 ints.
			if(actionId == 192){
				extra = new int[28];
			}else{
				extra = new int[26];
			}
			extra[0] = -1;
			extra[1] = 0;
			int offset = 0;
			for(int i = 0; i < 13; i++){
				if(i == 9 && actionId != 192){
					offset = 1;
					continue;
				}else if(actionId == 192){
					// totals is created on first view.
					if(game.totals == null) resetTotals();
					extra[(i - offset)*2+2] = Townsmen5.goodIcons[i];
					extra[(i - offset)*2+2+1] = game.totals[i];
					continue;
				}
				extra[(i - offset)*2+2] = Townsmen5.goodIcons[i];
				extra[(i - offset)*2+2+1] = game.storehouse.goods[i];
			}
			int[] extra2;
			// The height term reduces to (280 - 80)/55 = 3 rows, so lists of 6 or 7 rows get the
			// scroll pair.
			if(extra.length / 4 > (Townsmen5.screenHeight - (Townsmen5.screenHeight - 280) - 80) / 55){
				extra2 = new int[8];
				extra2[slotOffset+2] = 10;
				extra2[slotOffset+3] = 181;
				extra2[slotOffset+4] = 11;
				extra2[slotOffset+5] = 185;
			}else{
				extra2 = new int[4];
				slotOffset -= 4;
			}
			extra2[0] = 1;
			// From the storehouse screen (116) the back action returns to that tile; the others
			// use 100.
			if(actionId == 116){
				extra2[1] = kind;
			}else{
				extra2[1] = 100;
			}
			extra2[slotOffset+6] = 15;
			extra2[slotOffset+7] = 111;
			scrollOffsetY = 0;
			if(actionId == 192){
				title = Townsmen5.getText(247);
				setPrompt(8, extra2, -1, extra, Townsmen5.getText(268));
			}else{
				title = Townsmen5.getText(82);
				setPrompt(8, extra2, -1, extra, Townsmen5.getText(71));
			}
			break;
		}
		// Each market id maps to its goods index for the trade screen; 149 is passed as the return
		// action.
		case 126:
			showPriceInfo(0, buttons, null, null, 149);
			break;
		case 127:
			showPriceInfo(5, buttons, null, null, 149);
			break;
		case 128:
			showPriceInfo(2, buttons, null, null, 149);
			break;
		case 129:
			showPriceInfo(4, buttons, null, null, 149);
			break;
		case 130:
			showPriceInfo(6, buttons, null, null, 149);
			break;
		case 131:
			showPriceInfo(1, buttons, null, null, 149);
			break;
		case 132:
			showPriceInfo(3, buttons, null, null, 149);
			break;
		case 133:
			showPriceInfo(7, buttons, null, null, 149);
			break;
		case 134:
			showPriceInfo(8, buttons, null, null, 149);
			break;
		case 135:
			showPriceInfo(11, buttons, null, null, 149);
			break;
		case 136:
			showPriceInfo(10, buttons, null, null, 149);
			break;
		case 138:
			showPriceInfo(12, buttons, null, null, 149);
			break;
		case 140: {
			// Demolition preview: back to 110, confirm 1/113; amounts show half of the current
			// level's cost, which receive refunds up to the storehouse cap.
			int[] extra = new int[6];
			extra[0] = 0;
			extra[1] = 110;
			extra[2] = 1;
			extra[3] = 113;
			extra[4] = 15;
			extra[5] = 111;
			int num = 0;
			int idx = 0;
			for(int i = 0; i < 13; i++){
				if(Townsmen5.buildCosts[kind-5][level][i] > 0)
					num++;
			}
			int[] extra2 = new int[num*2];
			for(int i = 0; i < 13; i++){
				if(Townsmen5.buildCosts[kind-5][level][i] > 0){
					extra2[idx] = Townsmen5.goodIcons[i];
					extra2[idx+1] = Townsmen5.buildCosts[kind-5][level][i] / 2;
					idx += 2;
				}
			}
			title = Townsmen5.getText(81);
			setPrompt(3, extra, -1, extra2, Townsmen5.getText(70));
			break;
		}
		case 144: {
			// Score screen: the won or lost text plus elapsed days and computeScore()[0]; only a
			// back pair when it fits.
			int[] extra = game.computeScore();
			String originalText = wrapText(Townsmen5.getText(249) + 
					"\n\n" + Townsmen5.getText(253) + ":\n" + game.elapsedDays + "\n\n" +
					Townsmen5.getText(61) + ":\n" + extra[0] + "\n", Townsmen5.font, Townsmen5.screenWidth-100);
			if(!game.gameWon){
				originalText = wrapText(Townsmen5.getText(240) + 
						"\n\n" + Townsmen5.getText(253) + ":\n" + game.elapsedDays + "\n\n" +
						Townsmen5.getText(61) + ":\n" + extra[0] + "\n", Townsmen5.font, Townsmen5.screenWidth-100);
			}
			int[] extra2;
			if(countLines(originalText)+1 > maxLines){
				extra2 = new int[6];
				extra2[2] = 10;
				extra2[3] = 181;
				extra2[4] = 11;
				extra2[5] = 185;
			}else{
				extra2 = new int[2];
			}
			extra2[0] = 1;
			extra2[1] = 100;
			setPrompt(10, extra2, -1, null, originalText);
			break;
		}
		case 145: {
			// Statistics: sums over every enabled tile of type 5 or more the product amount into
			// extra[1] and each good's amount into the pairs from index 2, with the same rounding
			// as action 112; extra[0] stays 0.
			Townsmen5.updateStatistics();
			int[] extra = new int[28];
			for(int row = 0; row < game.mapRows; row++){
				for(int col = 0; col < game.mapCols; col++){
					if(game.tiles[row][col].type >= 5 && !game.tiles[row][col].disabled){
						production = 0;
						production = game.tiles[row][col].accumulated + game.tiles[row][col].workRate * 
								(1050 - game.tiles[row][col].timeMark) * 100 / 1050;
						extra[1] += (Townsmen5.outputs[game.tiles[row][col].type - 5]
								[game.tiles[row][col].level][14] *
								production + 1000) / 2000;
						for(int i = 2, j = 0; j < 13; j++, i+=2){
							extra[i] = Townsmen5.goodIcons[j];
							extra[i+1] += (Townsmen5.outputs[game.tiles[row][col].type - 5]
									[game.tiles[row][col].level][j] * 
									production + 1000) / 2000;
						}
					}
				}
			}
			// Counts pairs with a positive amount, the only ones drawn for 145; the limit is
			// (280-38)/55 = 4 rows of two, so more than 8 entries adds the scroll pair.
			int length = 0;
			for(int idx3 = 0; idx3 < extra.length; idx3 += 2){
				if(extra[idx3+1] > 0)length++;
			}
			int[] extra2;
			if(length > ((Townsmen5.screenHeight - (Townsmen5.screenHeight - 280) - 10 - 28)/55) * 2){
				extra2 = new int[8];
				extra2[slotOffset+2] = 10;
				extra2[slotOffset+3] = 181;
				extra2[slotOffset+4] = 11;
				extra2[slotOffset+5] = 185;
			}else{
				extra2 = new int[4];
				slotOffset -= 4;
			}
			extra2[0] = 1;
			extra2[1] = 100;
			extra2[slotOffset+6] = 15;
			extra2[slotOffset+7] = 111;
			scrollOffsetY = 0;
			title = Townsmen5.getText(232);
			setPrompt(8, extra2, -1, extra, Townsmen5.getText(231));
			break;
		}
		case 149: {
			int[] extra;
			// Market list sized by storehouse level: 5 goods at level 0, 9 at level 1, 12 at level
			// 2, plus back and info pairs; at level 0 the two skips lower slotOffset by 14,
			// placing 15/111 at 12-13 of 14 slots.
			if(vil.level == 0){
				extra = new int[14];
			}else if(vil.level == 1){
				extra = new int[22];
			}else
				extra = new int[28];
			extra[slotOffset] = 1;
			extra[slotOffset+1] = kind;
			extra[slotOffset+2] = 24;
			extra[slotOffset+3] = 126;
			extra[slotOffset+4] = 19;
			extra[slotOffset+5] = 127;
			extra[slotOffset+6] = 17;
			extra[slotOffset+7] = 131;
			extra[slotOffset+8] = 21;
			extra[slotOffset+9] = 128;
			extra[slotOffset+10] = 25;
			extra[slotOffset+11] = 132;
			if(vil.level > 0){
				extra[slotOffset+12] = 23;
				extra[slotOffset+13] = 130;
				extra[slotOffset+14] = 26; 
				extra[slotOffset+15] = 129;
				extra[slotOffset+16] = 31;
				extra[slotOffset+17] = 138;
				extra[slotOffset+18] = 20;
				extra[slotOffset+19] = 134;
			}else
				slotOffset -= 8;
			if(vil.level > 1){
				extra[slotOffset+20] = 29;
				extra[slotOffset+21] = 135;
				extra[slotOffset+22] = 28;
				extra[slotOffset+23] = 136;
				extra[slotOffset+24] = 33;
				extra[slotOffset+25] = 133;
			}else
				slotOffset -= 6;
			extra[slotOffset+26] = 15;
			extra[slotOffset+27] = 111;
			title = Townsmen5.getText(89);
			// Reuses the mode 1 body last stored by the storehouse screen (action 12), refreshing
			// only its totals.
			costs[4] = getTotalGoods();
			costs[5] = getCapacity();
			setPrompt(1, extra, 12, costs, Townsmen5.getText(25));
			break;
		}
		case 177:
			game.openShop();
			// Marks the shop as opened and closes the panel through mode 6.
			queued = true;
			setPrompt(6, null, -1, null, null);
			break;
		case 181:
			switch(mode){
			case 1:
				// Mode 1 next: only below 4, steps forward past entries with no gold cost and past
				// the tile's own type; a failing entry at 4 wraps to 0, or to 1 when kind is 0.
				if(selected < 4){
					selected++;
					while(Townsmen5.goldCosts[selected] == 0 || selected == kind){
						if(selected == 4){
							if(kind == 0){
								selected = 1;
							}else
								selected = 0;
						}else
							selected++;
					}
				}
				updateCaption();
				break;
			case 2:
				// Mode 2 next: locates selected in the menu, steps forward with wrap-around, and
				// repeats until an unlocked type under its cap is found; caption and affordable
				// are refreshed afterwards.
				do{
					int pos2;
					for(pos2 = 0; Townsmen5.buildMenu[pos2] != selected; pos2++){}
					if(selected == Townsmen5.buildMenu[Townsmen5.buildMenu.length - 1])
						selected = Townsmen5.buildMenu[0];
					else{
						pos2++;
						selected = Townsmen5.buildMenu[pos2];
					}
				}while(Townsmen5.buildingLimits[selected][0] <= -1 ||
						game.countBuildings(selected) >= Townsmen5.buildingMaxCounts[selected] &&
						Townsmen5.buildingMaxCounts[selected] != -1);
				updateTitle();
				for (int i = 0; i < 13; i++){
					if (Townsmen5.buildCosts[selected-5][level][i] > game.storehouse.goods[i])
						affordable = false;
				}
				break;
			case 4:
				// Mode 4 next: allAffordable needs this level's inputs in stock, the product
				// amount covered by the two goods of its goodPairs entry, and enough idle workers.
				for (int i = 0; i < 13; i++){
					if (Townsmen5.outputs[kind-5][level][i] > game.storehouse.goods[i])
						allAffordable = false;
				}
				if (Townsmen5.outputs[kind-5][level][13] >= 0 && 
						Townsmen5.outputs[kind-5][level][14] > 
							game.storehouse.goods[Townsmen5.goodPairs[Townsmen5.outputs[kind-5][level][13]][0]] + 
							game.storehouse.goods[Townsmen5.goodPairs[Townsmen5.outputs[kind-5][level][13]][1]]){
					allAffordable = false;
				}
				int max = (game.population - game.employed) < game.workersNeeded(vil) ?
						 (game.population - game.employed) : game.workersNeeded(vil);
				if(vil.product != -1){
					max = game.workersNeeded(vil);
				}
				if(max < game.workersNeeded(vil))allAffordable = false;
				// Steps the product index forward, stopping at a product that exists, is allowed
				// by buildingLimits column 1 and is affordable; past 2, or when the type allows no
				// product, it falls back to none (-1).
				do{
					options[2]++;
					if(options[2] <= 2 && Townsmen5.buildingLimits[vil.type][1] > -1){
						if (Townsmen5.productGoods[vil.type*3+options[2]] != -1 && allAffordable &&
								Townsmen5.buildingLimits[vil.type][1] >= options[2]){
							options[3] = Townsmen5.goodIcons[Townsmen5.productGoods[vil.type*3+options[2]]];
							break;
						}
					}else{
						options[2] = -1;
						options[3] = -1;
						break;
					}
				}while(true);
				if(options[2] != -1){
					text = Townsmen5.getText(73) +" "+ Townsmen5.getText((int) Townsmen5.goodNameIds[Townsmen5.productGoods[vil.type*3+options[2]]]);
				}else
					text = Townsmen5.getText(73) + " " + Townsmen5.getText(132);
				break;
			case 5:
			case 10:
				// Text modes scroll down one line while lines remain below the window; text that
				// fits resets to the top.
				if(countLines(text) >= maxLines){
					if((countLines(text)+1) - (maxLines) > scrollLine){
						scrollLine++;
					}
				}else{
					scrollLine = 0;
				}
				break;
			case 7:
				switch(kind){
				case 12:
					int idx = 0;
					// Finds the goods index whose icon is options[0]; with no match it stays 0.
					for(int idx3 = 0; idx3 < Townsmen5.goodIcons.length; idx3++){
						if(Townsmen5.goodIcons[idx3] == options[0]) idx = idx3;
					}
					// Sells one unit, or up to five with fastTrade; a step is clipped at the stock
					// held when the dialog opened, so one step never mixes the two prices: with 10
					// in stock and 12 held, a fast step sells 2.
					if(options[1] > 0){
						int amount = 1;
						if(game.fastTrade) {
							amount = options[1] < 5 ? options[1] : 5;
							if(options[1] > game.storehouse.goods[idx] && options[1] - amount < game.storehouse.goods[idx])
								amount = options[1] - game.storehouse.goods[idx];
						}
						options[1] -= amount;
						// Units above the original stock were bought in this dialog and return
						// tradePrices[0]; units from the original stock earn tradePrices[1].
						if(options[1] >= game.storehouse.goods[idx]){
							options[4] += Townsmen5.tradePrices[0][level][idx] * amount;
							text = Townsmen5.getText(63);
						}else{
							options[4] += Townsmen5.tradePrices[1][level][idx] * amount;
							text = Townsmen5.getText(78);
						}
						if(options[1] == game.storehouse.goods[idx] && options[1] 
								< Townsmen5.capacities[game.storehouse.type - 5][idx][game.storehouse.level]){
							switch (idx){
							default:
								text = Townsmen5.getText(78);
								break;
							}
						}
						if(options[1] == Townsmen5.capacities[game.storehouse.type - 5][idx][game.storehouse.level]){
							text = Townsmen5.getText(92);
						}
					}
					break;
				}
				break;
			case 8:
				// Mode 8 scrolls down 55 px while rows remain: (280-10)/55 = 4 rows fit, so with 7
				// rows it stops at -220 px, where 7 - 4 - 4 + 1 = 0.
				if(rowCount - ((Townsmen5.screenHeight - (Townsmen5.screenHeight - 280) - 10)/55) + scrollOffsetY/55 +1 > 0){
					scrollOffsetY -= 55;
				}
				break;
			case 9:
				// Mode 9 adds the recipe blocks (675 px in font lines) plus 3 to the line count;
				// mode 11 adds 150 px plus 1.
				if(countLines(text)+1 + (675/Townsmen5.font.getHeight()) + 3 - maxLines > scrollLine)scrollLine++;
				break;
			case 11:
				if(countLines(text)+1 + (150/Townsmen5.font.getHeight()) + 1 - maxLines > scrollLine)scrollLine++;
				break;
			}
			// Re-applies the current dialog so setPrompt lays out the text again and reloads
			// sprites.
			setPrompt(mode, items, selected, options, text);
			break;
		case 185:
			switch(mode){
			case 1:
				// Mode 1 previous: steps back through entries with a gold cost, wrapping 0 to 3
				// and skipping the tile's own type.
				if(selected > -1){
					do{
						if(selected == 0) selected = 3;
						else selected--;
					}while(Townsmen5.goldCosts[selected] == 0 || selected == kind);
				}
				updateCaption();
				break;
			case 2:
				do{
					int pos2;
					for(pos2 = 0; Townsmen5.buildMenu[pos2] != selected; pos2++){}
					if(selected == Townsmen5.buildMenu[0])
						selected = Townsmen5.buildMenu[Townsmen5.buildMenu.length - 1];
					else{
						pos2--;
						selected = Townsmen5.buildMenu[pos2];
					}
				}while(Townsmen5.buildingLimits[selected][0] <= -1 ||
						game.countBuildings(selected) >= Townsmen5.buildingMaxCounts[selected] &&
						Townsmen5.buildingMaxCounts[selected] != -1);
				updateTitle();
				for (int i = 0; i < 13; i++){
					if (Townsmen5.buildCosts[selected-5][level][i] > game.storehouse.goods[i])
						affordable = false;
				}
				break;
			case 4:
				for (int i = 0; i < 13; i++){
					if (Townsmen5.outputs[kind-5][level][i] > game.storehouse.goods[i])
						allAffordable = false;
				}
				if (Townsmen5.outputs[kind-5][level][13] >= 0 &&
						Townsmen5.outputs[kind-5][level][14] > 
							game.storehouse.goods[Townsmen5.goodPairs[Townsmen5.outputs[kind-5][level][13]][0]] + 
							game.storehouse.goods[Townsmen5.goodPairs[Townsmen5.outputs[kind-5][level][13]][1]]){
					allAffordable = false;
				}
				int max = (game.population - game.employed) < game.workersNeeded(vil) ?
						 (game.population - game.employed) : game.workersNeeded(vil);
				if(vil.product != -1){
					max = game.workersNeeded(vil);
				}
				if(max < game.workersNeeded(vil))allAffordable = false;
				// Steps the product index back: reaching -1, or a type that allows no product,
				// means none; starting from -1 it goes to -2, wraps to 2 and searches downward
				// from there.
				do{
					options[2]--;
					if(options[2] == -1 || Townsmen5.buildingLimits[vil.type][1] <= -1){
						options[2] = -1;
						options[3] = -1;
						break;
					}else if(options[2] < -1){
						options[2] = 2;
					}
					if (Townsmen5.productGoods[vil.type*3+options[2]] != -1 && allAffordable &&
							Townsmen5.buildingLimits[vil.type][1] >= options[2]){
						options[3] = Townsmen5.goodIcons[Townsmen5.productGoods[vil.type*3+options[2]]];
						break;
					}
				}while(true);
				if(options[2] != -1){
					text = Townsmen5.getText(73) +" "+ Townsmen5.getText((int) Townsmen5.goodNameIds[Townsmen5.productGoods[vil.type*3+options[2]]]);
				}else
					text = Townsmen5.getText(73) + " " + Townsmen5.getText(132);
				break;
			case 5:
			case 10:
				if(countLines(text) >= maxLines){
					if(scrollLine > 0){
						scrollLine--;
					}
				}else{
					scrollLine = 0;
				}
				break;
			case 7:
				switch(kind){
				case 12:
					int idx = 0;
					for(int idx3 = 0; idx3 < Townsmen5.goodIcons.length; idx3++){
						if(Townsmen5.goodIcons[idx3] == options[0]) idx = idx3;
					}
					// Buying needs gold for the buy price, room below the storehouse capacity, and
					// excludes goods 7 and 10; a fast step is the smallest of 5, the free room and
					// what the gold covers, then it is clipped at the original stock as in
					// selling.
					if(idx != 7 && idx != 10 && options[4] >= Townsmen5.tradePrices[0][level][idx] && options[1] < Townsmen5.capacities[game.storehouse.type - 5][idx][game.storehouse.level]){
						int amount = 1;
						if(game.fastTrade){
							amount = (Townsmen5.capacities[game.storehouse.type - 5][idx][game.storehouse.level] - options[1]) < 5 ? 
									(Townsmen5.capacities[game.storehouse.type - 5][idx][game.storehouse.level] - options[1]) :
										5;
							if(amount > (((options[4]/Townsmen5.tradePrices[0][level][idx] < 5) ? options[4]/Townsmen5.tradePrices[0][level][idx] :
									5))) amount = (((options[4]/Townsmen5.tradePrices[0][level][idx] < 5) ? options[4]/Townsmen5.tradePrices[0][level][idx] :
									5));
						}
						if(options[1] < game.storehouse.goods[idx] && options[1]+amount > game.storehouse.goods[idx]){
							amount = game.storehouse.goods[idx] - options[1];
						}
						if((idx == 10 || idx == 7) && options[1] == game.storehouse.goods[idx]) amount = 0;
						options[1] += amount;
						// Units up to the original stock were sold earlier in this dialog and cost
						// their sale price back; units beyond it cost tradePrices[0].
						if(options[1] <= game.storehouse.goods[idx]){
							options[4] -= Townsmen5.tradePrices[1][level][idx] * amount;
							text = Townsmen5.getText(78);
						}else{
							options[4] -= Townsmen5.tradePrices[0][level][idx] * amount;
							text = Townsmen5.getText(63);
						}
						if(options[1] == game.storehouse.goods[idx] && options[1] < 
								Townsmen5.capacities[game.storehouse.type - 5][idx][game.storehouse.level]){
							switch (idx){
							default:
								text = Townsmen5.getText(78);
								break;
							}

						}
						if(options[1] == Townsmen5.capacities[game.storehouse.type - 5][idx][game.storehouse.level]){
							text = Townsmen5.getText(92);
						}
					}
					break;
				}
				break;
			case 8:
				// Mode 8 scrolls up until the list is back at its top.
				if(scrollOffsetY < 0){
					scrollOffsetY += 55;
				}
				break;
			case 9:
			case 11:
				if(scrollLine > 0)scrollLine--;
				break;
			}
			setPrompt(mode, items, selected, options, text);
			break;
		}
		game.requestRepaint();
	}
	
	public void setPrompt(int newMode, int[] newItems, int newSelected, int[] newOptions, String newText){
		// Modes 5 and 9 keep needsRedraw as the caller left it; performAction sets it for every id
		// except 111, whose case sets it itself.
		if(newMode != 5 && newMode != 9) needsRedraw = true;
		mode = newMode;
		items = newItems;
		selected = newSelected;
		options = newOptions;
		text = newText;
		// New text restarts the marquee.
		if (text != null)
			layoutText();
		
		// Map sprite resources are released before the dialog's own are loaded: the selected
		// entry's sprite, marker 32 for a disabled tile, and in mode 11 each event actor's face
		// (99 means none) for event types other than 0, 1, 5 and 11.
		game.releaseTiles();
		game.releaseUnits();
		game.releaseEffects();
		if (game.state != 29)
			game.setState(29);
		if(selected != -1)game.loadSprite(selected);
		if(game.tiles[game.cursorY][game.cursorX].disabled){
			game.loadSprite(32);
		}
		int tabType = 0;
		if(game.currentEvent != -1)tabType = game.events[game.currentEvent][0];
		if(options != null && mode == 11){
			if(tabType != 0 && tabType != 1 && tabType != 5 &&
					tabType != 11){
				for(int i = 0; i < options.length; i++){
					if(options[i] != 99)
						game.loadSprite(game.faceSprites[options[i]*2+1]);
				}
			}
		}
		game.loadQueuedSprites();
	}
	
	/**
	 * Storehouse capacity for the total bar: 12 times the capacity of good 0 at its level, e.g. 12
	 * times 50 = 600.
	 */
	int getCapacity(){
		return 12*Townsmen5.capacities[game.storehouse.type-5][0][game.storehouse.level];
	}
	
	/**
	 * Sum of all storehouse goods except gold (index 9).
	 */
	int getTotalGoods(){
		int total = 0;
		for(int i = 0; i < 13; i++){
			total += game.storehouse.goods[i];
		}
		return total - game.storehouse.goods[9];
	}
	
	/**
	 * A building's capacity summed over every good except gold.
	 */
	int getMaxStock(Villager vil){
		int total = 0;
		for(int i = 0; i < 13; i++){
			if(i != 9)total += Townsmen5.capacities[vil.type-5][i][vil.level];
		}
		return total;
	}
	
	/**
	 * Goods held by a building, gold excluded.
	 */
	int getTotalGoodsOf(Villager vil){
		int total = 0;
		for(int i = 0; i < 13; i++){
			total += vil.goods[i];
		}
		return total - vil.goods[9];
	}
	
	/**
	 * Pays the next level's costs from the storehouse without checking stock; the 109 prompt
	 * offers confirm only when allAffordable held.
	 */
	void consume(Villager vil){
		for(int i = 0; i < 13; i++){
			game.storehouse.goods[i] -= Townsmen5.buildCosts[vil.type-5][vil.level+1][i];
		}
	}
	
	// Refunds half of the building cost, capped at the storehouse capacity (gold is not capped).
	void receive(Villager vil){
		// Example of the cap: capacity 50, stock 45 and cost 17 give a refund of 8 and 53 in
		// total, so the stock is set to 50; odd costs round down.
		for(int i = 0; i < 13; i++){
			if(i == 9){
				game.storehouse.goods[i] += Townsmen5.buildCosts[vil.type-5][vil.level][i] / 2;
			}else{
				if(Townsmen5.capacities[game.storehouse.type-5][i][game.storehouse.level] > game.storehouse.goods[i] + 
						Townsmen5.buildCosts[vil.type-5][vil.level][i] / 2){
					game.storehouse.goods[i] += 
							Townsmen5.buildCosts[vil.type-5][vil.level][i] / 2;
				}else{
					game.storehouse.goods[i] = Townsmen5.capacities[game.storehouse.type-5][i][game.storehouse.level];
				}
			}
		}
	}
	
	/**
	 * Builds the trade dialog (mode 7) for one good, replacing the incoming arrays; options become
	 * [icon, stock, good index, 18, gold, 9], draw shows the amount in row 0 and gold in row 1,
	 * and buttons 181 and 185 sell and buy.
	 */
	void showPriceInfo(int item, int[] extra, int[] extra2, String extraText, int id2){
		extra = new int[10];
		
		extra[0] = 0;
		extra[1] = id2;
		extra[2] = 10;
		extra[3] = 181;
		extra[4] = 11;
		extra[5] = 185;
		extra[6] = 1;
		extra[7] = id2;
		extra[8] = 15;
		extra[9] = 111;
		extra2 = new int[6];
		extra2[0] = Townsmen5.goodIcons[item];
		extra2[1] = game.storehouse.goods[item];
		extra2[2] = item;
		extra2[3] = 18;
		extra2[4] = game.storehouse.goods[9];
		extra2[5] = 9;
		title = Townsmen5.getText(84);
		// A full store shows text 92 instead of 78.
		if(game.storehouse.goods[item] == Townsmen5.capacities[game.storehouse.type-5][item][game.storehouse.level]){
			setPrompt(7, extra, -1, extra2, Townsmen5.getText(92));
		}else{
			switch (item){
			default:
				setPrompt(7, extra, -1, extra2, Townsmen5.getText(78));
				break;
			}
		}
	}
	
	/**
	 * Caption for mode 1 cycling: name and description of selected, with options[3] set to its
	 * gold cost.
	 */
	void updateCaption(){
		text = Townsmen5.getText((int) Townsmen5.nameIds[selected]) +
				" - " + Townsmen5.getText((int) Townsmen5.descriptionIds[selected]);
		options[3] = Townsmen5.goldCosts[selected];
		layoutText();
	}
	
	void updateTitle(){
		text = Townsmen5.getText((int) Townsmen5.nameIds[selected]) +
				": " + Townsmen5.getText((int) Townsmen5.descriptionIds[selected]);
		layoutText();
	}
	
	/**
	 * Starts copy A at mid-screen and copy B one text width plus a screen width to the right, so
	 * the copies enter from the right in turn.
	 */
	void layoutText(){
		int stringWidth = Townsmen5.font.stringWidth(text);
		scrollPosA = 0 + Townsmen5.screenWidth / 2;
		scrollPosB = 0 + stringWidth + Townsmen5.screenWidth;
	}
	
	void drawText(Graphics g, boolean center, int y){
		if(text == null){
			return;
		}
		int x;
		int stringWidth = Townsmen5.font.stringWidth(text);
		g.setColor(0xE1E100);
		if(!affordable)g.setColor(0x243440);
		// Text that fits in the band 38 px narrower than the screen is centered in it, offset 19
		// px for the left edge.
		if(stringWidth <= Townsmen5.screenWidth - 38 && !center){
			x = (Townsmen5.screenWidth - 38 - stringWidth) / 2;
			g.drawString(text, x+19, y, 20);
		}else{
			// Two copies of the text scroll across the header so it wraps around seamlessly.
			int virtualWidth = Townsmen5.screenWidth - 38;
			// Each frame both copies move 3 px left and jump back once fully gone: A after passing
			// -2 times the width, B after passing -(width + band/2).
			if(scrollPosA <= 0 - stringWidth * 2){
				scrollPosA = virtualWidth;
			}else
				scrollPosA -= 3;
			if(scrollPosB <= 0 - stringWidth - virtualWidth/2){
				scrollPosB = stringWidth + virtualWidth/2;
			}else
				scrollPosB -= 3;
			int currentX = 0;
			g.setClip(19, 0, virtualWidth, Townsmen5.screenHeight);
			// Characters are drawn one by one and only within 15 px of the clipped band, so
			// off-screen ones are skipped.
			for(int i = 0; i < text.length(); i++){
				if(scrollPosA + currentX > 0 - 15 &&
						scrollPosA + currentX < virtualWidth + 15){
					g.drawString("" + text.charAt(i),
							scrollPosA + currentX, y, 20);
				}
				
				if(scrollPosB + currentX > 0 - 15 &&
						scrollPosB + currentX < virtualWidth + 15){
					g.drawString("" + text.charAt(i),
							scrollPosB + currentX, y, 20);
				}
				currentX += Townsmen5.font.charWidth(text.charAt(i));
			}
			g.setClip(0, 0, Townsmen5.screenWidth, Townsmen5.screenHeight);
		}
		g.setColor(0);
	}
	
	/**
	 * True when any good other than 2, 9 and 12 is in stock.
	 */
	boolean hasStock(){
		boolean flag = false;
		for(int i = 0; i < 13; i++){
			if(i == 2 ||
					i == 9 ||
					i == 12) continue;
			if(game.storehouse.goods[i] > 0){
				flag = true;
				break;
			}
		}
		return flag;
	}
	
	/**
	 * Converts progress into happiness at one point per 70, capped at 100, keeping the remainder:
	 * 150 adds 2 and leaves 10.
	 */
	void addProgress(){
		if(progress / 70 > 0){
			if(game.happiness + (progress / 70) > 100){
				game.happiness = 100;
			}else
				game.happiness += (short) (progress / 70);
			progress %= 70;
		}
		game.updateHappiness();
	}
	
	public void drawMessageLog(Graphics g){
		if(text == null) return;
		textLines = countLines(text);
		// The log is painted only after a change; maxLines is lowered by one around the loop so
		// the inclusive bound draws exactly maxLines lines from scrollLine, starting 45 px from
		// the top.
		if(needsRedraw){
			if(text != null){
				g.setColor(0x381703);
				maxLines--;
				for(int i = scrollLine; i <= maxLines+scrollLine; i++){
					String lineText = getLine(text, i);
					if(lineText != null){
						g.drawString(lineText, 50, 45+(i - scrollLine)*Townsmen5.font.getHeight(), 20);
					}
				}
				maxLines++;
				g.setColor(0);
			}
			needsRedraw = false;
		}
	}
	
	// Inserts line breaks so that no line is wider than the given width, breaking at spaces when possible.
	public static String wrapText(String text, Font font, int width){
		// Segments are copied from lastPrinted, so each '\n' starts the next copied segment; text
		// after the last '\n' is never copied, and every caller in this class ends its text with
		// one.
		String output = "";
		int textWidth = 0;
		int lastSpace = -1;
		int lastPrinted = 0;
		for(int i = 0; i < text.length(); i++){
			char currentChar = text.charAt(i);
			if(currentChar == '\n'){
				output = output + text.substring(lastPrinted, i);
				lastPrinted = i;
				textWidth = 0;
				if(i == text.length() - 1){
					output = output + "\n";
				}
			}else{
				textWidth += font.charWidth(currentChar);
				// On overflow with no space seen, the line breaks right before this character.
				if(textWidth >= width){
					if(lastSpace == -1){
						output = output + text.substring(lastPrinted, i);
						lastPrinted = i;
						textWidth = 0;
					}else{
						// A space at the very start of the pending text leaves nothing to break
						// at, so the pending text is cut here.
						if(lastPrinted == lastSpace){
							output = output + text.substring(lastPrinted, i);
							lastSpace = i;
							lastPrinted = i;
						}else{
							// Otherwise the line ends at the last space and scanning resumes at
							// the character after it; i is rewound, so those characters are
							// measured again.
							if(lastSpace < lastPrinted)
								output = output + text.substring(lastSpace, lastPrinted);
							else
								output = output + text.substring(lastPrinted, lastSpace);
							lastSpace++;
							lastPrinted = lastSpace;
							i = lastSpace;
						}
						textWidth = font.charWidth(text.charAt(i));
					}
					output = output + "\n";
				}
			}
			if(currentChar == ' '){
				lastSpace = i;
			}
		}
		return output;
	}
	
	/**
	 * Counts '\n' characters; wrapped text ends with one, so this equals its number of lines, and
	 * an empty string gives 0.
	 */
	int countLines(String h){
		int lines = 0;
		for(int i = 0; i < h.length(); i++){
			if(h.charAt(i) == '\n'){
				lines++;
			}
		}
		return lines;
	}
	
	/**
	 * Returns line number line, trimmed; null when the line doesn't exist, e.g. past the end.
	 */
	String getLine(String h, int line){
		String output = "";
		int currentLine = 0;
		for(int i = 0; i < h.length(); i++){
			if(currentLine == line){
				output = output + h.charAt(i);
			}
			if(h.charAt(i) == '\n')currentLine++;
		}
		if(output.equals("")) return null;
		else return output.trim();
	}
	
	/**
	 * Slots of type 7, 10, 11 or below 3 get 0; the rest roll with rollValue(3, value). Type 9
	 * grows 9, 18, 36 over levels 0 to 2; other types add 6 per level, so slot type 6 at level 2
	 * rolls on 18.
	 */
	public int[] buildStats(int level){
		int[] finalStats = new int[13];
		for(int i = 0; i < slotTypes.length; i++){
			if(slotTypes[i] == 7 ||
					slotTypes[i] == 11 ||
					slotTypes[i] == 10 ||
					slotTypes[i] < 3){
				finalStats[i] = 0;
				continue;
			}
			int value;
			int statHb = 3;
			if(slotTypes[i] == 9){
				if(level < 2){
					value = slotTypes[i] + slotTypes[i]*level;
				}else{
					value = (slotTypes[i] + slotTypes[i])*level;
				}
			}else{
				value = slotTypes[i] + 6*level;
			}
			finalStats[i] = Townsmen5.rollValue(statHb, value);
		}
		return finalStats;
	}
	
	/**
	 * Creates game.totals on first use and zeroes all 13 entries.
	 */
	public void resetTotals(){
		if(game.totals == null) game.totals = new short[13];
		for(int i = 0; i < game.totals.length; i++){
			game.totals[i] = 0;
		}
	}
	
	/**
	 * Adds stats into the running totals listed by action 192; stats must have at most 13 entries,
	 * and each sum is narrowed to short.
	 */
	public void addTotals(int[] stats){
		if(game.totals == null) resetTotals();
		for(int i = 0; i < stats.length; i++){
			game.totals[i] += stats[i];
		}
	}
	
	/**
	 * Returns the first building from findBuildings(village, slot, 7, 13, true) whose worker is
	 * not on a task at a type 10 building; with no tasks, the first one; null when none is found
	 * or all are busy.
	 */
	Villager findFreeWorker(int village, int slot){
		Vector vils = game.findBuildings(village, slot, 7, 13, true);
		if(vils == null) return null;
		Villager vil = null;
		if(vils.size() > 0){
			Vector tasks = game.tasks;
			if(tasks != null && tasks.size() != 0){
				for(int x = 0; x < vils.size(); x++){
					vil = (Villager) vils.elementAt(x);
					for(int y = 0; y < tasks.size(); y++){
						Task task = (Task) tasks.elementAt(y);
						if(task.worker == vil){
							if(task.building.type == 10){
								vil = null;
							}
						}
					}
					if(vil != null) return vil;
				}
			}else
				vil = (Villager) vils.elementAt(0);
		}
		return vil;
	}
	
	/**
	 * Like findFreeWorker, but searches with (13, 13) and treats tasks at type 14 or type 0
	 * buildings as busy.
	 */
	Villager findWorker(int village, int slot){
		Vector vils = game.findBuildings(village, slot, 13, 13, true);
		if(vils == null) return null;
		Villager vil = null;
		if(vils.size() > 0){
			Vector tasks = game.tasks;
			if(tasks != null && tasks.size() != 0){
				for(int x = 0; x < vils.size(); x++){
					vil = (Villager) vils.elementAt(x);
					for(int y = 0; y < tasks.size(); y++){
						Task task = (Task) tasks.elementAt(y);
						if(task.worker == vil){
							if(task.building.type == 14 || task.building.type == 0){
								vil = null;
							}
						}
					}
					if(vil != null) return vil;
				}
			}else
				vil = (Villager) vils.elementAt(0);
		}
		return vil;
	}
	
	/**
	 * Draws the icon frame on sprite 17 offset by 2 px, then sprite 18 over it at x, y.
	 */
	void drawIcon(Graphics g, int faceId, int x, int y){
		game.spriteFrames[17] = (byte) faceId;
		game.spriteXs[17] = (short) (x+2);
		game.spriteYs[17] = (short) (y+2);
		game.drawSprite(g, 17);
		game.spriteXs[18] = (short) (x);
		game.spriteYs[18] = (short) (y);
		game.drawSprite(g, 18);
	}
	
	void drawCharacter(Graphics g, int characterIndex, int x, int y, boolean anim){
		// Draws the face sprite of characterIndex when one exists.
		if(game.faceSprites[characterIndex*2] != -1){
			game.spriteFrames[game.faceSprites[characterIndex*2]] = 0;
			game.spriteXs[game.faceSprites[characterIndex*2]] = (short) x;
			game.spriteYs[game.faceSprites[characterIndex*2]] = (short) y;
			game.drawSprite(g, game.faceSprites[characterIndex*2]);
		}
		Villager vil = game.tiles[game.cursorY][game.cursorX];
		// Finished production buildings (type 5 or more, not 10) animate only while producing and
		// only when animTick is 0: most bounce between frames 1 and 3, while types 5, 6, 11, 12
		// and 15 only count up and wrap through frameCount; frame 0 is skipped. Idle ones rest on
		// frame 1.
		if(vil.buildState == 0 && vil.type >= 5 && vil.type != 10){
			if(anim && vil.product > -1){
				if(game.animTick == 0){
					if(vil.animReversed && vil.type != 15 && vil.type != 5 && vil.type != 11
						&& vil.type != 12 && vil.type != 6){
						vil.frame--;
						if(vil.frame <= 1){
							vil.animReversed = false;
						}
					}else{
						vil.frame++;
						if(vil.frame >= 3){
							vil.animReversed = true;
						}
					}
					vil.frame %= game.frameCount(characterIndex);
					if(vil.frame == 0) vil.frame = 1;
				}
			}else{
				vil.frame = (byte) (1);
			}
		}
		byte typeOffset = 0;
		// Buildings draw their base frame 0 first, with the current frame on top.
		if(vil.type >= 5 && vil.type != 10){
			game.spriteFrames[characterIndex] = 0;
			game.spriteXs[characterIndex] = (short) x;
			game.spriteYs[characterIndex] = (short) y;
			game.drawSprite(g, characterIndex);
		}else if(vil.type == 2 && vil.frame == 3){
			game.flagFrame++;
			if(game.flagFrame > 3) game.flagFrame = 0;
			typeOffset = (byte) (game.flagFrame / 2);
		}
		// Event dialogs use the event actor's frame; build previews draw frame 0 and then frame 1
		// over it.
		if (mode == 11)
			game.spriteFrames[characterIndex] = (byte) (game.eventActors[game.currentEvent].frame);
		else if (actionId == 104 || action == 114){
			game.spriteFrames[characterIndex] = 0;
			game.spriteXs[characterIndex] = (short) x;
			game.spriteYs[characterIndex] = (short) y;
			game.drawSprite(g, characterIndex);
			game.spriteFrames[characterIndex] = 1;
		}
		else
			game.spriteFrames[characterIndex] = (byte) (game.tiles[game.cursorY][game.cursorX].frame + typeOffset);
		game.spriteXs[characterIndex] = (short) x;
		game.spriteYs[characterIndex] = (short) y;
		game.drawSprite(g, characterIndex);
		// A disabled, blinking tile shows marker sprites 29 and 35 at +36 px.
		if(game.tiles[game.cursorY][game.cursorX].disabled && game.tiles[game.cursorY][game.cursorX].blinking){
			game.spriteFrames[29] = 0;
			game.spriteXs[29] = (short) (x+36);
			game.spriteYs[29] = (short) (y+36);
			game.drawSprite(g, 29);
			game.loadSprite(35);
			game.spriteFrames[35] = 0;
			game.spriteXs[35] = (short) (x+36);
			game.spriteYs[35] = (short) (y+36);
			game.drawSprite(g, 35);
		}
		if(characterIndex == 14) game.drawBuildingOverlay(g, vil, x, y, true);
		// Type 3 draws an extra animation sprite 82+frame-1, taking its frame from the table
		// position given by animSteps.
		if(vil.type == 3 && vil.frame > 0){
			game.updateAnimations();
			game.spriteFrames[82+(vil.frame-1)] = 
				Townsmen5.animFrames[vil.frame-1][Townsmen5.animSteps[vil.frame-1][0]][Townsmen5.animSteps[vil.frame-1][1]];
			game.spriteXs[82+(vil.frame-1)] = (short) x;
			game.spriteYs[82+(vil.frame-1)] = (short) y;
			game.drawSprite(g, 82+(vil.frame-1));
		}
		if(vil.type == 12 && game.marketOpen){
			game.spriteFrames[86] = 0;
			game.spriteXs[86] = (short) x;
			game.spriteYs[86] = (short) y;
			game.drawSprite(g, 86);
		}
	}
	
	void drawFloor(Graphics g, int villageIndex, int characterIndex){
		// Ground strip every 10 px at 161 px from the bottom, then tile rows every 32 px up to the
		// top.
		for(int i = 0; i < Townsmen5.screenWidth; i+=10){
			game.spriteFrames[51] = 0;
			game.spriteXs[51] = (short) i;
			game.spriteYs[51] = (short) (Townsmen5.screenHeight - 161);
			game.drawSprite(g, 51);
		}
		for(int i = Townsmen5.screenHeight - 161; i >= 0; i-=32){
			for(int i2 = 0; i2 < Townsmen5.screenWidth; i2+=10){
				game.spriteFrames[73] = 0;
				game.spriteXs[73] = (short) i2;
				game.spriteYs[73] = (short) i;
				game.drawSprite(g, 73);
			}
		}
	}
	
	/**
	 * The offset argument is ignored.
	 */
	void drawFrameAt(Graphics g, int x, int y, int offset){
		drawFrame(g, x, y);
	}
	
	void drawFrame(Graphics g, int x, int y){
		game.spriteFrames[74] = 0;
		game.spriteXs[74] = 0;
		game.spriteYs[74] = 0;
		game.drawSprite(g, 74);
		
		game.spriteFrames[74] = 1;
		game.spriteXs[74] = (short) (Townsmen5.screenWidth - 59);
		game.spriteYs[74] = 0;
		game.drawSprite(g, 74);
		
		for(int i = 59; i < Townsmen5.screenWidth - 59; i += 12){
			game.spriteFrames[80] = 0;
			game.spriteXs[80] = (short) i;
			game.spriteYs[80] = 0;
			game.drawSprite(g, 80);
		}
		
		// Center of the top ornament row: with screenWidth 240, (240-32 >> 1) - 6 + 19 = 117,
		// since >> binds looser than subtraction; copies repeat every 24 px to both sides while
		// they stay inside the side borders.
		int offset = (Townsmen5.screenWidth - 19 - 13 >> 1) - 6 + 19;
		game.spriteFrames[79] = 0;
		game.spriteXs[79] = (short) offset;
		game.spriteYs[79] = 0;
		game.drawSprite(g, 79);
		int offset2 = offset;
		while(offset2 - 24 > 19){
			offset2 -= 24;
			game.spriteFrames[79] = 0;
			game.spriteXs[79] = (short) offset2;
			game.spriteYs[79] = 0;
			game.drawSprite(g, 79);
		}
		int offset3 = offset;
		while(offset3 + 36 < Townsmen5.screenWidth - 13){
			offset3 += 24;
			game.spriteFrames[79] = 0;
			game.spriteXs[79] = (short) offset3;
			game.spriteYs[79] = 0;
			game.drawSprite(g, 79);
		}
		
		for(int i = 38; i < Townsmen5.screenHeight - 32; i += 40){
			game.spriteFrames[75] = 0;
			game.spriteXs[75] = 0;
			game.spriteYs[75] = (short) i;
			game.drawSprite(g, 75);
			
			game.spriteFrames[75] = 1;
			game.spriteXs[75] = (short) (Townsmen5.screenWidth - 19);
			game.spriteYs[75] = (short) i;
			game.drawSprite(g, 75);
		}
		
		for(int i = 0; i < Townsmen5.screenWidth; i += 48){
			game.spriteFrames[76] = 0;
			game.spriteXs[76] = (short) i;
			game.spriteYs[76] = (short) (Townsmen5.screenHeight - 32);
			game.drawSprite(g, 76);
		}
		
		game.spriteFrames[77] = 0;
		game.spriteXs[77] = 0;
		game.spriteYs[77] = (short) (Townsmen5.screenHeight - 32 - 40);
		game.drawSprite(g, 77);
		
		game.spriteFrames[78] = 0;
		game.spriteXs[78] = (short) (Townsmen5.screenWidth - 23);
		game.spriteYs[78] = (short) (Townsmen5.screenHeight - 32 - 8);
		game.drawSprite(g, 78);
		
		game.spriteFrames[81] = 0;
		game.spriteXs[81] = (short) (Townsmen5.screenWidth - 53 - 23);
		game.spriteYs[81] = (short) (Townsmen5.screenHeight - 32 - 35);
		game.drawSprite(g, 81);
	}
	
	void drawBackdrop(Graphics g){
		
		// Black bars fill the top 45 px and the bottom strip before the edge tiles (every 23 px)
		// and the four corner frames are drawn over them.
		g.setColor(0);
		g.fillRect(0, 0, Townsmen5.screenWidth, 45);
		g.fillRect(0, Townsmen5.screenHeight - 22, Townsmen5.screenWidth, 45);
		for(int i = 42; i < Townsmen5.screenWidth - 42; i += 23){
			game.spriteFrames[89] = 0;
			game.spriteXs[89] = (short) i;
			game.spriteYs[89] = 0;
			game.drawSprite(g, 89);
			game.spriteFrames[89] = 1;
			game.spriteXs[89] = (short) i;
			game.spriteYs[89] = (short) (Townsmen5.screenHeight - 45);
			game.drawSprite(g, 89);
		}
		game.spriteFrames[89] = 2;
		game.spriteXs[89] = (short) (Townsmen5.screenWidth - 42 - 23);
		game.spriteYs[89] = (short) (Townsmen5.screenHeight - 45);
		game.drawSprite(g, 89);
		
		game.spriteFrames[88] = 0;
		game.spriteXs[88] = 0;
		game.spriteYs[88] = 0;
		game.drawSprite(g, 88);
		
		game.spriteFrames[88] = 1;
		game.spriteXs[88] = (short) (Townsmen5.screenWidth - 42);
		game.spriteYs[88] = 0;
		game.drawSprite(g, 88);
		
		game.spriteFrames[88] = 2;
		game.spriteXs[88] = 0;
		game.spriteYs[88] = (short) (Townsmen5.screenHeight - 45);
		game.drawSprite(g, 88);
		
		game.spriteFrames[88] = 3;
		game.spriteXs[88] = (short) (Townsmen5.screenWidth - 42);
		game.spriteYs[88] = (short) (Townsmen5.screenHeight - 45);
		game.drawSprite(g, 88);
	}
	
	void drawGrid(Graphics g){
		int gridIncX = 20;
		int gridIncY = 20;
		int startY = 20;
		
		// Rows of sprite 87 every 20 px with end caps 90 are painted only while needsRedraw is
		// set.
		if(needsRedraw){
			for(int i = startY; i < Townsmen5.screenHeight - gridIncY; i += gridIncY){
				game.spriteFrames[90] = 0;
				game.spriteXs[90] = 0;
				game.spriteYs[90] = (short) i;
				game.drawSprite(g, 90);
				
				for(int i2 = 42; i2 < 
						Townsmen5.screenWidth - 42;
						i2 += gridIncX){
					
					game.spriteFrames[87] = 0;
					game.spriteXs[87] = (short) i2;
					game.spriteYs[87] = (short) i;
					game.drawSprite(g, 87);
				}
				
				game.spriteFrames[90] = 1;
				game.spriteXs[90] = (short) (Townsmen5.screenWidth - 42);
				game.spriteYs[90] = (short) i;
				game.drawSprite(g, 90);
			}
		}
	}
	
	public void draw(Graphics g){
		// The screen is cleared only after a change; the other layers draw over the previous
		// frame.
		if(needsRedraw){
			g.setColor(0);
			g.fillRect(0, 0, Townsmen5.screenWidth, Townsmen5.screenHeight);
		}
		modes: switch(mode){
		case 1:
			drawFloor(g, 0, 0);
			drawFrame(g, 0, 0);
			if(selected >= 0){
				if(options != null && options.length > 4 && options[0] <= -1){}
				drawCharacter(g, selected, 70, 150, true);
			}
			if(options != null){
				if(options[0] >= 0){
					// Star count is level+1 because the loop includes stars; a type 10 tile uses
					// its own level.
					int stars = options[1];
					if(selected == 10){
						stars = game.tiles[game.cursorY][game.cursorX].level;
					}
					for(int i = 0; i <= stars; i++){
						game.spriteXs[24] = (short) (70 + i * 25);
						game.spriteYs[24] = 235;
						game.drawSprite(g, 24);
					}
					if(selected == 14){
						drawText(g, false, 50);
						break;
					}
					if(options[3] != -1){
						drawIcon(g, options[3], 220, 120);
					}else{
						drawIcon(g, 32, 220, 120);
					}
					if(selected == 9){
						drawText(g, false, 50);
						break;
					}
					// A bar for each value/max pair from index 4, 60 px apart and filled 99 times
					// value/max px; pairs with a negative value are skipped.
					for(int i = 4; i < options.length; i += 2){
						if(options.length > 4 && options[i] >= 0){
							g.setColor(0x0E232E);
							g.drawRect(220, 120 + (i - 2) / 2 * 60, 102, 14);
							g.setColor(0xFFFF00);
							g.fillRect(222, 120 + (i - 2) / 2 * 60 + 2, 99 * options[i] / options[i + 1], 11);
							g.drawString("" + options[i] + " / " + options[i + 1], 220, 120 + (i - 2) / 2 * 60 + 40, 20);
							g.setColor(0);
						}
					}
				}else if(options[0] < 0){
					int shown = 0;
					int current = 0;
					for(int i = 2; i <= 6; i += 2){
						if(options[i] != -1){
							shown++;
						}
					}
					// Several prices cycle through one icon slot over time.
					if(shown > 1){
						// With two prices the timer runs 0 to 30: 0-15 shows the first and 16-30
						// the second; reaching shown times 15 sets it to -1 and the increment
						// makes it 0.
						if(game.cycleTimer <= 15){
							current = 0;
						}else if(game.cycleTimer <= 30){
							current = 1;
						}else{
							current = 2;
						}
					}
					drawIcon(g, options[current * 2 + 2], 232, 128);
					g.setColor(0xFFFFFF);
					g.drawString("" + options[current * 2 + 3], 232, 168, 20);
					g.setColor(0);
					if(shown > 1){
						if(game.cycleTimer == shown * 15){
							game.cycleTimer = -1;
						}
						game.cycleTimer++;
					}
				}
			}
			drawText(g, false, 50);
			break;
		case 2:
			drawFloor(g, 0, 0);
			if(selected >= 0){
				drawCharacter(g, selected, 130, 130, true);
			}
			drawText(g, true, 50);
			drawFrameAt(g, 0, 0, 1);
			break;
		case 3:
			drawFloor(g, 0, 0);
			drawFrameAt(g, 0, 0, 1);
			if(options != null){
				// Cost pairs: the first two on the row at y 75, the rest from y 130, 110 px apart;
				// amounts the storehouse can't cover are dimmed except on the refund screen (140).
				for(int i = 0; i < options.length; i += 2){
					if((actionId != 116 || options[i] != Townsmen5.goodIcons[9]) && options[i] >= 0){
						boolean enough = true;
						for(int i2 = 0; i2 < Townsmen5.goodIcons.length; i2++){
							if(options[i] == Townsmen5.goodIcons[i2] && options[i + 1] > game.storehouse.goods[i2]){
								enough = false;
							}
						}
						if(i <= 3){
							drawIcon(g, options[i], 100 + i / 2 * 110, 75);
							if(!enough && actionId != 140){
								g.setColor(0x243440);
							}else{
								g.setColor(0xE1E100);
							}
							g.drawString("" + options[i + 1], 150 + i / 2 * 110, 79, 20);
						}else{
							drawIcon(g, options[i], 100 + (i - 4) / 2 * 110, 130);
							if(!enough && actionId != 140){
								g.setColor(0x243440);
							}else{
								g.setColor(0xE1E100);
							}
							g.drawString("" + options[i + 1], 100 + (i - 4) / 2 * 110 + 50, 134, 20);
						}
						g.setColor(0);
					}
				}
			}
			drawText(g, false, 50);
			break;
		case 4:
			drawFloor(g, 0, 0);
			drawFrameAt(g, 0, 0, 2);
			if(options != null){
				// The step equals the array length, so only options[2] and its icon at options[3]
				// are read.
				for(int i = 2; i < options.length; i += options.length){
					if(options[i] >= -1){
						if(options[i + 1] != -1){
							drawIcon(g, options[i + 1], (Townsmen5.screenWidth - 24) / 2, 160);
						}else{
							drawIcon(g, 32, (Townsmen5.screenWidth - 24) / 2, 160);
						}
					}
				}
				// Worker icon 42 and the status string are centered together as one block of 64 px
				// plus the text width.
				drawIcon(g, 42, (Townsmen5.screenWidth - 24 - 40 - Townsmen5.font.stringWidth(statusText)) / 2, 210);
				g.setColor(0xE1E100);
				g.drawString(statusText, (Townsmen5.screenWidth - 24 - 40 - Townsmen5.font.stringWidth(statusText)) / 2 + 24 + 40, 216, 20);
			}
			drawText(g, false, 50);
			break;
		case 5:
			drawGrid(g);
			drawBackdrop(g);
			drawMessageLog(g);
			break;
		case 6:
			// Mode 6 closes the panel: clears the dialog and returns the game to state 28.
			items = null;
			options = null;
			text = null;
			action = 0;
			game.setState(28);
			break;
		case 7:
			drawFloor(g, 0, 0);
			drawFrameAt(g, 0, 0, 1);
			if(options != null){
				// Step 3 means i is 0 and 3, rows 45 px apart: the good's amount, then gold capped
				// at 99999 for display.
				for(int i = 0; i < options.length; i += 3){
					if(options[i] >= 0 && i < 6){
						drawIcon(g, options[i], 150, 110 + i / 2 * 45);
						g.setColor(0xFFFFFF);
						if(i == 0 && options.length == 3){
							g.drawString("" + options[i + 1] + " / "
									+ (game.storehouse.goods[options[i + 2]] - (options[i + 1] - game.tiles[game.cursorY][game.cursorX].goods[options[2]])),
									200, 118 + i / 2 * 45, 20);
						}else{
							g.drawString("" + (options[i + 1] < 99999 ? options[i + 1] : 99999), 200, 118 + i / 2 * 45, 20);
						}
						g.setColor(0);
					}
				}
			}
			drawText(g, false, 50);
			break;
		case 8:
		case 14: {
			drawFloor(g, 0, 0);
			drawFrameAt(g, 0, 0, 1);
			byte row = 0;
			columnIndex = 0;
			if(options != null){
				// Two columns 100 px apart, rows 55 px apart shifted by scrollOffsetY; only rows
				// between y 80 and 280 minus the icon height are drawn, but every counted entry
				// advances the layout, so rowCount includes hidden rows.
				for(int i = 0; i < options.length; i += 2){
					if(options[i] >= 0){
						boolean enough = true;
						for(int i2 = 0; i2 < Townsmen5.goodIcons.length; i2++){
							if(options[i] == Townsmen5.goodIcons[i2] && options[i + 1] > game.storehouse.goods[i2]){
								enough = false;
							}
						}
						// Statistics (145) skip zero entries.
						if(actionId != 145 || actionId == 145 && options[i + 1] > 0){
							if(280 - Townsmen5.spriteSizes[92] > 80 + 55 * row + scrollOffsetY && 80 + 55 * row + scrollOffsetY >= 80){
								drawIcon(g, options[i], 105 + columnIndex * 50 * 2, 80 + 55 * row + scrollOffsetY);
								if(!enough && actionId != 192){
									g.setColor(0x243440);
								}else{
									g.setColor(0xE1E100);
								}
								g.drawString("" + options[i + 1], 105 + columnIndex * 50 * 2 + 50, 86 + 55 * row + scrollOffsetY, 20);
							}
							if(columnIndex > 0){
								columnIndex = 0;
								row++;
							}else{
								columnIndex++;
							}
						}
						g.setColor(0);
					}
				}
				if(columnIndex == 1){
					row++;
				}
				rowCount = row;
			}
			if(actionId == 145){
				if(game.campaignMode){
					String levelText = Townsmen5.getText(116) + " " + (game.campaignLevel + 1);
					g.setColor(0x243440);
					g.drawString(levelText, (Townsmen5.screenWidth - Townsmen5.font.stringWidth(levelText)) / 2, Townsmen5.screenHeight - 66, 20);
				}
				// Statistics with no rows replace the text with message 85.
				if(rowCount == 0){
					text = Townsmen5.getText(85);
				}
			}
			drawText(g, false, 50);
			break;
		}
		case 9:
			drawGrid(g);
			drawBackdrop(g);
			drawMessageLog(g);
			columnIndex = 0;
			if(options != null){
				g.setColor(0xE1E100);
				// Block i of the recipe view sits at lineOffset + i times 225, below the text;
				// lineOffset is (3 + text lines - scrollLine) font lines.
				int lineOffset = (3 - scrollLine + textLines) * Townsmen5.font.getHeight();
				for(int i = 0; i <= 2; i++){
					if(i == 1 && 10 + lineOffset + i * 225 + 0 < 0){
						overflowed = true;
					}
					if(10 + lineOffset + i * 225 >= 10 - Townsmen5.spriteSizes[2]
							&& 10 + lineOffset + i * 225 <= Townsmen5.screenHeight - 28 + Townsmen5.spriteSizes[selected * 5 + 2]){
						drawCharacter(g, selected, 50, 10 + lineOffset + i * 225, false);
					}
					if(52 + lineOffset + i * 225 >= 10 - Townsmen5.spriteSizes[122]
							&& 52 + lineOffset + i * 225 <= Townsmen5.screenHeight - 28 - 10){
						for(int i1 = 0; i1 < i + 1; i1++){
							game.spriteXs[24] = (short) (53 + i1 * 24);
							game.spriteYs[24] = (short) (52 + lineOffset + i * 225);
							game.drawSprite(g, 24);
						}
					}
					// For build, upgrade or demolition the product amount fills the first slot and
					// inputs start at column 2; otherwise inputs start at column 0 and an "=
					// product" line follows them.
					if(action != 114 && action != 110 && action != 109){
						columnIndex = 0;
					}else if(options[i * 2 + i * 26 + 1] > 0){
						if(-16 + lineOffset + i * 225 >= 10 - Townsmen5.spriteSizes[92]
								&& -16 + lineOffset + i * 225 <= Townsmen5.screenHeight - 28 - 10){
							drawIcon(g, 26, 170, -16 + lineOffset + i * 225);
							drawIcon(g, 23, 220, -16 + lineOffset + i * 225);
							g.drawString("" + options[i * 2 + i * 26 + 1], 267, -8 + lineOffset + i * 225, 20);
						}
						columnIndex = 2;
					}else{
						columnIndex = 0;
					}
					// Positive inputs fill two columns per row: columns 0-1 on the block's first
					// row, 2-3 at +50 px, then +100 px; in the production view amounts above the
					// tile's own stock are dimmed.
					for(int i1 = 2 + i * 2 + i * 26; i1 < 2 + i * 2 + i * 26 + 26; i1 += 2){
						if(options[i1 + 1] > 0){
							if(columnIndex < 2){
								if(-16 + lineOffset + i * 225 >= 10 - Townsmen5.spriteSizes[92]
										&& -16 + lineOffset + i * 225 <= Townsmen5.screenHeight - 28 - 10){
									drawIcon(g, options[i1], 170 + columnIndex * 100, -16 + lineOffset + i * 225);
									if(action != 114 && action != 110 && action != 109
											&& options[i1 + 1] > game.tiles[game.cursorY][game.cursorX].goods[Townsmen5.iconToGood[options[i1]]]){
										g.setColor(0x243440);
									}
									g.drawString("" + options[i1 + 1], 170 + columnIndex * 100 + 47, -8 + lineOffset + i * 225, 20);
									g.setColor(0xE1E100);
								}
							}else if(columnIndex < 4){
								if(-16 + lineOffset + 50 + i * 225 >= 10 - Townsmen5.spriteSizes[92]
										&& -16 + lineOffset + 50 + i * 225 <= Townsmen5.screenHeight - 28 - 10){
									drawIcon(g, options[i1], 170 + (columnIndex - 2) * 100, -16 + lineOffset + 50 + i * 225);
									if(action != 114 && action != 110 && action != 109
											&& options[i1 + 1] > game.tiles[game.cursorY][game.cursorX].goods[Townsmen5.iconToGood[options[i1]]]){
										g.setColor(0x243440);
									}
									g.drawString("" + options[i1 + 1], 170 + (columnIndex - 2) * 100 + 47, -8 + lineOffset + 50 + i * 225, 20);
									g.setColor(0xE1E100);
								}
							}else if(-16 + lineOffset + 50 + i * 225 >= 10 - Townsmen5.spriteSizes[92]
									&& -16 + lineOffset + 50 + i * 225 <= Townsmen5.screenHeight - 28 - 10){
								drawIcon(g, options[i1], 170 + (columnIndex - 4) * 100, -16 + lineOffset + 100 + i * 225);
								if(action != 114 && action != 110 && action != 109
										&& options[i1 + 1] > game.tiles[game.cursorY][game.cursorX].goods[Townsmen5.iconToGood[options[i1]]]){
									g.setColor(0x243440);
								}
								g.drawString("" + options[i1 + 1], 170 + (columnIndex - 4) * 100 + 47, -8 + lineOffset + 100 + i * 225, 20);
								g.setColor(0xE1E100);
							}
							columnIndex++;
						}
					}
					if(action != 114 && action != 110 && action != 109){
						g.setColor(0xE1E100);
						// The "= product" line goes below the last input row: on the first row
						// when there are no inputs, +50 px after up to two, +100 px after more.
						if(columnIndex == 0){
							if(-16 + lineOffset + i * 225 >= 10 - Townsmen5.spriteSizes[92]
									&& -16 + lineOffset + i * 225 <= Townsmen5.screenHeight - 28 - 10){
								drawIcon(g, options[i * 2 + i * 26], 200, -16 + lineOffset + i * 225);
								g.drawString("=", 180, -8 + lineOffset + i * 225, 20);
								g.drawString("" + options[i * 2 + i * 26 + 1], 247, -8 + lineOffset + i * 225, 20);
							}
						}else if(columnIndex <= 2){
							if(34 + lineOffset + i * 225 >= 10 - Townsmen5.spriteSizes[92]
									&& 34 + lineOffset + i * 225 <= Townsmen5.screenHeight - 28 - 10){
								drawIcon(g, options[i * 2 + i * 26], 200, 34 + lineOffset + i * 225);
								g.drawString("=", 180, 42 + lineOffset + i * 225, 20);
								g.drawString("" + options[i * 2 + i * 26 + 1], 247, 42 + lineOffset + i * 225, 20);
							}
						}else if(84 + lineOffset + i * 225 >= 10 - Townsmen5.spriteSizes[92]
								&& 84 + lineOffset + i * 225 <= Townsmen5.screenHeight - 28 - 10){
							drawIcon(g, options[i * 2 + i * 26], 200, 84 + lineOffset + i * 225);
							g.drawString("=", 180, 92 + lineOffset + i * 225, 20);
							g.drawString("" + options[i * 2 + i * 26 + 1], 247, 92 + lineOffset + i * 225, 20);
						}
					}
				}
			}
			break;
		case 10:
			drawGrid(g);
			drawBackdrop(g);
			drawMessageLog(g);
			break;
		case 11: {
			drawGrid(g);
			drawBackdrop(g);
			drawMessageLog(g);
			// Events 1, 5 and 11 show an icon with its amount; 3, 6 and 7 draw the second actor 75
			// px lower and then, like 2, 8 and 10, the first actor; when options[0] is 99 only
			// options[1] is drawn, 75 px lower.
			int lineOffset = (3 - scrollLine + textLines) * Townsmen5.font.getHeight();
			switch(game.events[game.currentEvent][0]){
			case 1:
			case 5:
			case 11:
				drawIcon(g, options[0], 42, 34 + lineOffset);
				g.setColor(0x381703);
				g.drawString("" + options[1], 67, 40 + lineOffset, 20);
				g.setColor(0);
				break modes;
			case 2:
			case 8:
			case 10:
				break;
			case 3:
			case 6:
			case 7:
				if(options[0] != 99){
					if(game.faceSprites[options[1] * 2 + 1] == -1){
						drawCharacter(g, game.faceSprites[options[1] * 2], 42, 34 + lineOffset + 75, true);
					}else{
						drawCharacter(g, game.faceSprites[options[1] * 2 + 1], 42, 34 + lineOffset + 75, true);
					}
				}
				break;
			default:
				break modes;
			}
			if(options[0] != 99){
				if(game.faceSprites[options[0] * 2 + 1] == -1){
					drawCharacter(g, game.faceSprites[options[0] * 2], 42, 34 + lineOffset, true);
				}else{
					drawCharacter(g, game.faceSprites[options[0] * 2 + 1], 42, 34 + lineOffset, true);
				}
				break;
			}
			if(game.faceSprites[options[1] * 2 + 1] == -1){
				drawCharacter(g, game.faceSprites[options[1] * 2], 42, 34 + lineOffset + 75, true);
			}else{
				drawCharacter(g, game.faceSprites[options[1] * 2 + 1], 42, 34 + lineOffset + 75, true);
			}
			break;
		}
		}
		// Layouts 1 to 4, 6 to 8 and 13 have their own frame; all others get the backdrop here.
		if(mode != 13 && mode != 8 && mode != 7 && mode != 4 && mode != 3 && mode != 2 && mode != 1
				&& mode != 6){
			drawBackdrop(g);
		}
		// Keeps the selected button of the bottom bar on screen.
		if(items != null){
			// selectedButton counts array slots, so /2 gives the button; scrollX shifts the bar
			// just enough to bring that button's edge on screen.
			if(game.selectedButton / 2 * game.sprites[29].getWidth() + game.sprites[29].getWidth() > Townsmen5.screenWidth - scrollX){
				scrollX = Townsmen5.screenWidth - (game.selectedButton / 2 * game.sprites[29].getWidth() + game.sprites[29].getWidth());
			}else if(game.selectedButton / 2 * game.sprites[29].getWidth() < 0 - scrollX){
				scrollX = 0 - game.selectedButton / 2 * game.sprites[29].getWidth();
			}
			for(int i = 0; i < items.length; i += 2){
				if(items[i] >= 0){
					drawIcon(g, items[i], scrollX + 0 + i / 2 * Townsmen5.spriteSizes[86] + i * 2, Townsmen5.screenHeight - 28);
				}
			}
		}
		if(items != null){
			// Cursor sprite 19 over the selected button.
			game.spriteFrames[19] = 0;
			game.spriteXs[19] = (short) (scrollX + 0 + game.selectedButton / 2 * game.sprites[29].getWidth());
			game.spriteYs[19] = (short) (Townsmen5.screenHeight - 28);
			game.drawSprite(g, 19);
		}
	}
}
