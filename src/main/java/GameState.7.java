import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameState extends BaseCanvas {

    private byte extraState;

    /** Item ids per category, indexed by the selected slot */
    private byte[][] grid;

    /** Text table used by each category */
    private byte[] textGroups;

    /** Item list used by each category */
    private byte[] categories;

    /** Item list used by each hint mode */
    private byte[] hintCategories;

    /** 0 or 1: which hint text table is shown */
    private byte hintMode;

    private byte extraMode;
    private int extraValue;

    GameCanvas game;
    GameRoot engine;
    byte state;
    byte state2;
    byte phase;
    byte selectedIndex3;
    byte cacheCursor2;
    short tick;

    /** Monster table: [0] = image index, [3] = type */
    private short[][] monsters;

    /** Monster images */
    Image[] backgrounds;
    byte facing;
    Image[] backgroundFrames;
    Image[][] imageSets;

    private byte upPressed;
    private byte downPressed;

    /** Item lists */
    Vector[] itemLists;

    /** Number of visible list rows */
    byte menuIndex;

    /** Item currently being used */
    private int currentItem;

    private byte itemMode;

    /** Usage type for each item id */
    private byte[] dropRates;

    /** Offset for Y drawing */
    private byte counter;

    private byte animPhaseA;
    private byte[][] cellMap;
    private byte selectFlag;

    Image backgroundImage;
    short[][][][] spriteData;
    byte menuSection;

    /** Last key code */
    public int cacheCursor;

    private byte extraFlag;

    /** Selected category */
    byte cursor2;

    short[][][] spriteFrames;
    private Image[] buffImages;
    int[][] unitStats;

    /** Image index per monster */
    private short[] costs;

    private int[][] fighters;
    private byte unitCount;
    private byte currentIndex;
    private byte currentUnitIndex;
    private byte actor2;
    private byte actor3;
    byte[] slotOrder;
    private byte[][] actionTable;
    private byte[] enemyMap;
    private byte dialogStep;

    /** First visible row of the item list */
    int hpValue;

    /** Cursor within the item list */
    int cursorIndex;

    /** Text tables */
    private String[][] FONT_TYPE;

    private byte[] extraBytes;
    private byte dirty;

    final void setMode(int newCursor) { game.cursorImage = newCursor; }


    /**
     * Loads one image per monster row. The file number comes from costs, indexed by the monster's
     * image index in column 0.
     */
    final void loadMonsterImages() {

        backgrounds = null;
        backgrounds = new Image[monsters.length];

            for(int j = 0; j < monsters.length; j++) {
                backgrounds[j] = GameCanvas.loadImage("/mon/" + costs[monsters[j][0]] + ".png");
            }


    }


    /**
     * Fills the 240x320 screen with the border colour, then draws an inset panel leaving 5 pixels
     * on the sides and 6 at the top and bottom. The frame is centred at (120, 160), and the text
     * is centred at x 120, y 20.
     */
    private void drawBanner(String text) {
        graphics.setColor(0x60775E);
        graphics.fillRect(0, 0, 240, 320);

        graphics.setColor(0x97A995);
        graphics.fillRect(0+5, 0+6, (240- 10), 320 - 12);


        // draw dialog frame image
         drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 23, (240 / 2), 160);

        drawOutlinedText(text, (240/2), 20, 1);
    }

    private void initSelection() {
        game.mode = 0;
        selectFlag = 0;
        state = -121;
        selectedIndex3 = 0;
        cacheCursor2 = 0;
        menuSection = 7;
        state2 = 0;
        // selectedIndex3 is reset above because it picks which item's text is scrolled here.
        startScroll(this.FONT_TYPE[this.textGroups[this.cursor2]][this.grid[this.cursor2][this.selectedIndex3]], 38, 234, 164, 80);
    }


    private void resetTurn() {
        phase = 6;
        state = -70;
        dialogStep = 0;
        game.mode = 0;
        state2 = 0;
        dirty = 0;
    }

    private void showSlotHint() {
		// Does nothing while the canvas is busy, so no state is changed.
		if (GameCanvas.isBusy()) {
            return;
        }
        game.mode = 0;
        state = -119;
        selectedIndex3 = 0;
        cacheCursor2 = 0;
        cursorIndex = 0;
        hpValue = 0;
        state2 = 0;
        menuIndex = 8;

        // The text table follows hintMode: 0 uses table 0 and 1 uses table 1. Any other value
        // shows no text.
        if (itemLists[categories[hintMode]].size() > 0) {
            if (hintMode == 0) {
        		startScroll(this.FONT_TYPE[0][((int[]) itemLists[hintCategories[hintMode]].elementAt(cursorIndex))[0]], 8, 5, 224, 80);
        		return;
            }
            if (hintMode == 1) {
                startScroll(this.FONT_TYPE[1][((int[]) itemLists[hintCategories[hintMode]].elementAt(cursorIndex))[0]], 8, 5, 224, 80);
            }
        }

    }

    /** Release resources when the page is quit */
    final void releaseResources() {
        this.tick = 0;
        this.facing = -1;
        this.engine.frameIndex = 0;
        this.state = -11;

        // The image references are dropped before System.gc so they can be collected, and the
        // engine is reset last.
        backgroundFrames = null;
        buffImages = null;

        this.backgrounds = null;

        System.gc();
        this.engine.reset();
    }


    private void resetListCursor() {
        state = -26;
        hpValue = 0;
        cursorIndex = 0;
        menuIndex = 5;
        game.mode = 0;
    }

    private void resetSlotCursor() {
        state = 25;
        menuIndex = 8;
        hpValue = 0;
        cursorIndex = 0;
        game.mode = 0;
        cursor2 = 0;
        // elementAt(0) would throw on an empty list, so the first item's text is scrolled only
        // when the category has items.
        if (itemLists[categories[cursor2]].size() > 0) {
        startScroll(this.FONT_TYPE[this.textGroups[this.cursor2]][((int[]) itemLists[categories[cursor2]].elementAt(cursorIndex))[ 0]], 40, 233 - counter, 166, 80);
        }
    }


    /**
     * Handles one key for the item menu, using state2 as the sub-step. Every key it acts on clears
     * GameCanvas.paused first.
     */
    private void updateBattle() {

        if ( isConfirmKey()) {
            GameCanvas.paused = false;

            switch (state2) {


            case 0:

                if (itemMode == 0 && cursor2 == 0) {
                    if (itemLists[categories[cursor2]].size() > 0) {
                        // Usage types 0 and 2 take the else branch: the item is remembered and
                        // state2 1 picks a target slot. Type 1 goes to state2 2, type 3 to state2
                        // 3, and type 4 is applied at once.
                        if (dropRates[((int[]) itemLists[categories[cursor2]].elementAt(cursorIndex))[ 0]] != 0 && dropRates[((int[]) itemLists[categories[cursor2]].elementAt(cursorIndex))[ 0]] != 2) {
                            if (dropRates[((int[]) itemLists[categories[cursor2]].elementAt(cursorIndex))[ 0]] == 1) {
                                state2 = 2;
                                return;
                            }
                            if (dropRates[((int[]) itemLists[categories[cursor2]].elementAt(cursorIndex))[ 0]] == 3) {
                                state2 = 3;
                                return;
                            }
                            if (dropRates[((int[]) itemLists[categories[cursor2]].elementAt(cursorIndex))[ 0]] == 4) {
                                currentItem = ((int[]) itemLists[categories[cursor2]].elementAt(cursorIndex))[ 0];
                                // Items 12 and 13 always apply to slot 0, whatever slot was
                                // selected.
                                if (currentItem == 12 || currentItem == 13 ) {
                                	selectedIndex3 = (byte) 0;
                                }
                                applyTurnGain(unitStats, slotOrder[selectedIndex3]);
                                // Clamp the cursor to the list: past the end it moves to the last
                                // item. An empty list gives -1, and then 0.
                                if (cursorIndex > itemLists[categories[cursor2]].size() - 1) {
                                    cursorIndex = itemLists[categories[cursor2]].size() - 1;
                                }
                                if (cursorIndex < 0) {
                                    cursorIndex = 0;
                                    return;
                                }
                                if (cursorIndex < hpValue) {
                                    hpValue = cursorIndex;
                                    return;
                                }

                            }
                            break;

                        } else {
                            currentItem = ((int[]) itemLists[categories[cursor2]].elementAt(cursorIndex))[ 0];
                            state2 = 1;
                             selectedIndex3 = 0;
                             System.gc();
                            return;
                        }
                    }
                } else if (cursor2 == 0) {
                    if (itemLists[categories[cursor2]].size() > 0) {
                        // Only usage types 0 and 1 can be used here; any other type goes to state2
                        // 3.
                        if (dropRates[((int[]) itemLists[categories[cursor2]].elementAt(cursorIndex))[ 0]] == 0 || dropRates[((int[]) itemLists[categories[cursor2]].elementAt(cursorIndex))[ 0]] == 1) {
                            currentItem = (byte) ((int[]) itemLists[categories[cursor2]].elementAt(cursorIndex))[ 0];
                        	// Item 10 takes effect at once. It is stored for the current unit, one
                        	// is consumed, and the turn passes to the next unit without choosing a
                        	// target.
                        	if(currentItem==10) {
                    			actionTable[currentUnitIndex][5] = (byte) currentItem;
                    			cellMap[currentUnitIndex][0] = 1;
                                cellMap[currentUnitIndex][1] = actionTable[currentUnitIndex][5];
                                consumeItemValue(0,cellMap[currentUnitIndex][1],1);
                                actionTable[currentUnitIndex][1] = 0;
                                currentUnitIndex++;
                                // skip units that are already down
                                while (currentUnitIndex <= unitCount-1 && fighters[currentUnitIndex][0] <= 0) {
                                	currentUnitIndex++;
                                }
                                // Once no unit is left to act, enemyMap is cleared for every
                                // monster whose type is not 4, and the moves are planned.
                                if (currentUnitIndex >unitCount-1) {

        							 for(int i = 0; i < monsters.length; i++) {
        								if (monsters[i][3] != 4) {
        									enemyMap[i] = 0;
        								}
        							 }
        							currentIndex	= (byte)-1;
                                    planMoves();
                                    GameCanvas.paused = false;
                                    return;
                                }
                                actor3 = unitCount;
                				// The scan starts at unitCount and needs a fighter with positive
                				// [0] at or after that index, or it runs off the end of fighters.
                				while (fighters[actor3][0]<= 0) {
                					actor3++;
                				}
                            resetTurn();
    						GameCanvas.paused = false;
                            return;
                        	}
                            // Other items need a target, so state -75 starts the choice at the
                            // first fighter whose [0] is above zero.
                            animPhaseA = 1;
                            actionTable[currentUnitIndex][5] = (byte) currentItem;
                            state = -75;
                            actor2 = 0;
                			// The scan needs at least one fighter with positive [0], or it runs
                			// off the end of fighters.
                			while (fighters[actor2][0]<= 0) {
                				actor2++;
                			}
                            state2 = 0;
                            return;
                        } else {
                            state2 = 3;
                            return;
                        }
                    }
                }
                break;

            case 1:
                currentItem = ((int[]) itemLists[categories[cursor2]].elementAt(cursorIndex))[ 0];

                // Item 10 is always applied. The other items are applied only when the stat they
                // affect differs from its paired column; otherwise state2 8 is shown.
                if (currentItem == 10) {
                    applyTurnGain(unitStats, slotOrder[selectedIndex3]);
                    state2 = 5;
                    return;
                }
                switch (currentItem) {

                case 0:
                case 1:
                case 2:
                    // Items 0 to 2 compare columns 0 and 1 of the unit's stats.
                    if (unitStats[slotOrder[selectedIndex3]][0] != unitStats[slotOrder[selectedIndex3]][1]) {
                        applyTurnGain(unitStats, slotOrder[selectedIndex3]);
                        state2 = 5;
                        return;
                    } else {
                        state2 = 8;
                        return;
                    }
                case 4:
                case 5:
                case 6:

                    // Items 4 to 6 compare columns 2 and 3.
                    if (unitStats[slotOrder[selectedIndex3]][2] != unitStats[slotOrder[selectedIndex3]][3]) {
                        applyTurnGain(unitStats, slotOrder[selectedIndex3]);
                        state2 = 5;
                        return;
                    } else {
                        state2 = 8;
                        return;
                    }
                case 3:
                case 7:

                    // Items 3 and 7 are refused only when both pairs of columns are equal.
                    if ((unitStats[slotOrder[selectedIndex3]][0] == unitStats[slotOrder[selectedIndex3]][1]) && (unitStats[slotOrder[selectedIndex3]][2] == unitStats[slotOrder[selectedIndex3]][3])) {
                        state2 = 8;
                        return;
                    } else {
                        applyTurnGain(unitStats, slotOrder[selectedIndex3]);
                        state2 = 5;
                        return;
                    }
                }
                break;
            case 5:
            case 6:
                // One of the used item is removed before the cursor is clamped, since the list may
                // now be shorter.
                consumeItemValue(categories[cursor2], currentItem, 1);
                // Make sure cursor stays within bounds after item removal
                if (cursorIndex > itemLists[categories[cursor2]].size() - 1) {
                    cursorIndex = itemLists[categories[cursor2]].size() - 1;
                }
                if (cursorIndex < 0) {
                    cursorIndex = 0;
                } else if (cursorIndex < hpValue) {
                    hpValue = cursorIndex;
                }
                counter = (byte) 0;
                state = 25;
                state2 = (byte) 4;
                selectedIndex3 = (byte) 1;

                menuIndex = (byte) 8;
                cursor2 = (byte) 0;

                // elementAt(0) on an empty Vector throws, so the description is scrolled only when
                // the list has items.
                if (itemLists[categories[cursor2]].size() > 0) {
                	startScroll(this.FONT_TYPE[this.textGroups[this.cursor2]][((int[]) itemLists[categories[cursor2]].elementAt(cursorIndex))[ 0]], 40, 233 - counter, 166, 80);
                	return;
                }
                break;

            case 8:
                state2 = 1;
                return;

            default:
                state2 = 0;
                return;
            }

        } else if (cacheCursor == -3 || cacheCursor == -4) {
            GameCanvas.paused = false;
            if (itemMode == 0) {
                // Only categories 0 and 1 toggle; any other cursor2 value is left unchanged.
                if (cursor2 == 0) {
                    cursor2 = 1;
                } else if (cursor2 == 1) {
                    cursor2 = 0;
                }
                hpValue = 0;
                cursorIndex = 0;      // Reset to top of list

                if (itemLists[categories[cursor2]].size() > 0) {
                	startScroll(this.FONT_TYPE[this.textGroups[this.cursor2]][((int[]) itemLists[categories[cursor2]].elementAt(cursorIndex))[ 0]], 40, 233 - counter, 166, 80);
                }
            }
        } else if(cacheCursor == -7) {
            GameCanvas.paused = false;

            switch (state2) {


            case 0:

                if (itemMode == 0) {
                                setPhase((byte) 1);
                                selectedIndex3 = (byte)1;

                    return;
                } else {
                    resetTurn();
                    // This must follow resetTurn, which sets phase to 6; reversing the two lines
                    // would leave phase at 6.
                    phase = 9;
                    return;

                }
            case 1:

                if (itemMode == 0) {
                    counter = (byte) 0;
                    state = 25;
                    state2 = (byte) 4;
                    selectedIndex3 = (byte) 1;

                    menuIndex = (byte) 8;
                    cursor2 = (byte) 0;

                    startScroll(this.FONT_TYPE[this.textGroups[this.cursor2]][((int[]) itemLists[categories[cursor2]].elementAt(cursorIndex))[ 0]], 40, 233 - counter, 166, 80);
                    return;
                }
                break;
            case 8:
                state2 = 1;
                return;
            case 6:
            case 5:
                consumeItemValue(categories[cursor2], currentItem, 1);
                // Make sure cursor stays within bounds after item removal
                if (cursorIndex > itemLists[categories[cursor2]].size() - 1) {
                    cursorIndex = itemLists[categories[cursor2]].size() - 1;
                }
                if (cursorIndex < 0) {
                    cursorIndex = 0;
                } else if (cursorIndex < hpValue) {
                    hpValue = cursorIndex;
                }

                counter = (byte) 0;
                state = 25;
                state2 = (byte) 4;
                selectedIndex3 = (byte) 1;

                menuIndex = (byte) 8;
                cursor2 = (byte) 0;

                if (itemLists[categories[cursor2]].size() > 0) {
                	startScroll(this.FONT_TYPE[this.textGroups[this.cursor2]][((int[]) itemLists[categories[cursor2]].elementAt(cursorIndex))[ 0]], 40, 233 - counter, 166, 80);
                	return;
                }
                break;
            default:
                state2 = 0;
                return;
            }
        }  else if (cacheCursor == -2 ) { //down
            switch (state2) {


            case 0:
                GameCanvas.paused = false;
                if (cursorIndex != itemLists[categories[cursor2]].size() - 1) {
                    cursorIndex++;
                } else {
                    cursorIndex = 0;
                    hpValue = 0;
                }
                // This keeps the cursor inside the visible window of menuIndex rows. With
                // menuIndex 8 and hpValue 0, moving to row 8 sets hpValue to 1, so rows 1 to 8 are
                // shown.
                if (cursorIndex >= (menuIndex + hpValue)) {
                    hpValue = cursorIndex - menuIndex + 1;
                }

                // With one item or fewer the description does not change, so it is not restarted.
                if (itemLists[categories[cursor2]].size() > 1) {
                	startScroll(this.FONT_TYPE[this.textGroups[this.cursor2]][((int[]) itemLists[categories[cursor2]].elementAt(cursorIndex))[ 0]], 40, 233 - counter, 166, 80);
                }

                downPressed = 1;
                return;
            case 1:
                GameCanvas.paused = false;
                if (itemMode == 0) {
                    // The target slot wraps around, from the last slot back to 0.
                    if (selectedIndex3 != slotOrder.length - 1) {
                        selectedIndex3++;
                        return;
                    }
                    selectedIndex3 = 0;
                }
                break;

            default:
                break;
            }
            return;
        } else if (cacheCursor == -1 ) { //up
        switch (state2) {


        case 0:

            GameCanvas.paused = false;
                if (cursorIndex != 0) {
                    cursorIndex--;
                } else if (itemLists[categories[cursor2]].size() > 0) {
                    cursorIndex = (byte)(itemLists[categories[cursor2]].size() - 1);
                    // When wrapping to the last item, the window scrolls to the last page. With 12
                    // items and 8 rows, hpValue becomes 4, showing rows 4 to 11. A list shorter
                    // than the window keeps hpValue at 0.
                    hpValue = (byte)(itemLists[categories[cursor2]].size() < menuIndex ? 0 : itemLists[categories[cursor2]].size() - menuIndex);
                }
                if (cursorIndex < hpValue) {
                    hpValue = cursorIndex;
                }
                if (itemLists[categories[cursor2]].size() > 1) {
                	startScroll(this.FONT_TYPE[this.textGroups[this.cursor2]][((int[]) itemLists[categories[cursor2]].elementAt(cursorIndex))[ 0]], 40, 233 - counter, 166, 80);
                }
                upPressed = 1;
            return;
        case 1:

            GameCanvas.paused = false;
            if (itemMode == 0) {
                if (selectedIndex3 != 0) {
                    selectedIndex3--;
                    return;
                }
                // The target slot wraps from 0 to the last slot.
                selectedIndex3 = (byte) (slotOrder.length - 1);
            }
            break;

        default:
            break;

        }
    }

    }

    /**
     * Only clears the shared paused flag.
     */
    static void clearPending() {
        GameCanvas.paused = false;
    }

}
