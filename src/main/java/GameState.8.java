import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Holds the game's screen state and handles keys. The byte state picks the screen and state2 the
 * step within it. Most handlers move to the next step on confirm and step back on the -7 key.
 */
public final class GameState extends BaseCanvas {
    private byte screenFlag;
    byte defendLock;
    RecordStore recordStore;
    private byte[][] grid;
    private byte[] categories;
    private byte[] groupTypes;
    private byte[] listSlots;
    private byte category;
    private String[][] textTable;
    short[][] board;
    private byte[][][] spawnData;
    private byte[][][] extraTable;
    private byte[][][] forgeLists;
    private byte subMode;
    /**
     * Buy or sell quantity, and the gold total in the forge.
     */
    private int animTick;
    private boolean paused;
    GameCanvas game;
    ScreenEngine engine;
    /**
     * Screen id. onKey dispatches on this value.
     */
    byte state;
    /**
     * Step within the current screen.
     */
    byte state2;
    byte selectedIndex2;
    byte battleResult;
    byte selectedIndex3;
    /**
     * First visible row of the shop and forge lists. fontSize is the number of visible rows.
     */
    byte ammo;
    short animFrame;
    byte tileIndex;
    int gold;
    private int bonus2;
    private short[][] cellMap;
    Image[] backgrounds;
    String[] menuLabels;
    byte facing;
    private RecordStore saveStore;
    Image titleImage;
    Image[] donghuaFrames;
    Image[] battleImages;
    Image[][] spriteSheets;
    Image iconImage;
    private byte fightState;
    private byte downPressed;
    Image cursorImage;
    Vector[] itemLists;
    /**
     * Number of visible rows in the item, skill and side quest lists.
     */
    byte menuIndex;
    byte questStage;
    byte introStep;
    private byte skillOwner;
    private byte savedPage;
    private int cameraRow;
    private byte attackBonus;
    private byte battleMode;
    private byte[] itemFlags;
    byte musicTrack;
    byte pendingAction;
    private byte emptyOffset;
    private byte animPhaseA;
    /**
     * One entry per unit: {1 while an item is reserved, item id}.
     */
    private byte[][] pendingItems;
    /**
     * Price multiplier in tenths: 12 from the shop menu and 15 from battle.
     */
    private byte priceRate;
    /**
     * 1 when battle command 8 opened the shop.
     */
    private byte fromBattle;
    Image frameImage;
    private byte savedMember;
    Image[] loadingImages;
    private byte elementIndex;
    short[][][] eventData;
    String[] accessoryNames;
    String[][] dialogLines;
    byte[] itemRequirement;
    String[] rankNames;
    byte levelCap;
    private byte defaultIndex;
    byte fromShopMenu;
    private byte[][][][] cutsceneData;
    byte shopBlocked;
    private int[][] healAmounts;
    private byte[] hitRates;
    private int keyHeld;
    byte fontSize;
    public int cache;
    byte pageCount;
    byte pageIndex;
    private Image overlayImage;
    private byte bonusTier;
    byte cursorFlag;
    byte messageFlag;
    String[] errorLines;
    byte cursorPos;
    String[] sideQuestNames;
    String[][] sideQuestTexts;
    private byte turnPhase;
    byte currentPage;
    private Image[] buffImages;
    private short[][] equipFrames;
    int[][] unitStats;
    private int[][] baseStats;
    Image cursorFx;
    byte[][] cellAttrs;
    /**
     * Player units fill indices 0 to unitCount − 1 of baseStats, and enemies follow.
     */
    private byte unitCount;
    private byte[] levelUpQueue;
    private byte activeIndex;
    private byte currentIndex;
    private byte actor2;
    private byte actor3;
    byte[] slotOrder;
    byte[] reserveMembers;
    private byte[][] actionTable;
    private byte[] actionFlags;
    private byte[] holdTimers;
    private int[] attackBonus2;
    private int[] defenseBonus;
    private byte[] attackFlag;
    private byte[] countdownB;
    private byte[] animFrames;
    private Image[] shopFrames;
    private byte[][] eventMap;
    private byte[] growthStage;
    private short[][] effectTable;
    private short[][] bonusTable;
    private short[][] bonusTable2;
    private String[][] statusTable;
    private byte[] skillTypes;
    private byte counter;
    private boolean dirtyFlag;
    /**
     * First visible row of the item, skill and side quest lists.
     */
    int hpValue;
    /**
     * Highlighted entry of the item, skill and side quest lists.
     */
    int cursorIndex;
    private short[][] equipStats;
    private byte[] itemCounts;
    private int[][] costTable;
    String[] questNames;
    String[] helpLines;
    private String[][] localeStrings;
    byte mapSize;
    private byte[] questIds;
    private int itemId;
    private byte dropCount;
    private byte[][] passMap;
    private byte[] blockBytes;
    byte accessoryFlag;
    byte armorLevel;
    private byte[] equipTypes;
    /**
     * Id of the item just crafted, kept through the equip steps.
     */
    private short bossHealth;
    private byte hintIndex;
    byte previousStep;
    byte cursorX;
    byte epilogueStep;
    byte chapterIndex;
    byte[][] menuCounts;
    byte actionStep;
    byte flushFlag;
    byte[] flagCounters;
    private byte lockFlag;
    private byte[] choiceValues;
    byte maxSms;
    String[][][] dialogs;
    /**
     * Screen that chapter 1 returns to.
     */
    private byte nextMode;
    /**
     * Cursor saved while chapter 1 runs.
     */
    private byte released;
    /**
     * When 1, state -23 reopens the mode 0 menu.
     */
    private byte pendingOrder;
    private byte lastState;
    byte exitCode;

    // Dispatches a key press to the handler of the current screen state.
    public final void onKey(int key) {
        Object o = null;
        // While the canvas reports busy, key presses are dropped entirely, and cache keeps the
        // previous key.
        if (GameCanvas.isBusy()) {
            return;
        }
        // cache is stored before any handler runs, so it holds the raw code even for keys that no
        // screen handles.
        this.cache = key;
        // Code 48 is MIDP KEY_NUM0. In state 98 it restores the labels and screen saved in the
        // game canvas, and restarts the last track only if the track was changed meanwhile.
        if (this.state == 98 && key == 48) {
            menuLabels = game.savedLabels;
            this.state = game.trackIndex;
            if (game.trackChanged) {
                game.selectTrack(game.soundPlayer.last, false);
            }
            clearPending();
            return;
        }
        // A pending message in state -10 swallows the next key. If flushFlag is 1 and armorLevel
        // is 0, that key also starts the chapter 4 dialog before the message flags are cleared.
        if (this.state == -10 && messageFlag > 0) {
            if (flushFlag == 1 && armorLevel == 0) {
                messageFlag = 0;
                armorLevel = 0;
                chapterIndex = 4;
                initMode(chapterIndex);
                selectedIndex3 = 0;
                animFrame = 0;
                state2 = 0;
                engine.showText(dialogs[chapterIndex][1][selectedIndex3], 214);
                engine.dialogDelay = 6;
                flushFlag = 0;
            }
            messageFlag = 0;
            armorLevel = 0;
            clearPending();
            return;
        }
        // Nested switches exit through break dispatch. A plain break inside a nested switch leaves
        // only that switch, so the code after it in the same case still runs.
        dispatch: switch (this.state) {
            case -126:
                if (isConfirmKey()) {
                    switch (state2) {
                        case 0:
                            // Paid full restore for 500 gold. The slot-3 item bonus is added to
                            // the maxima at [1] and [3], the current values at [0] and [2] are set
                            // to those raised maxima, and then the bonus is taken off the maxima
                            // again. With a base maximum of 100 and a +20 item, the unit ends at
                            // 120 current against a stored 100.
                            if (gold >= 500) {
                                for (int i = 0; i < 4; i++) {
                                    if (board[i][3] != -1) {
                                        unitStats[i][1] += equipStats[board[i][3]][2];
                                        unitStats[i][3] += equipStats[board[i][3]][3];
                                    }
                                }
                                for (int i = 0; i < 4; i++) {
                                    unitStats[i][0] = unitStats[i][1];
                                    unitStats[i][2] = unitStats[i][3];
                                }
                                menuLabels = null;
                                facing = -1;
                                state2 = 1;
                                for (int i = 0; i < 4; i++) {
                                    if (board[i][3] != -1) {
                                        unitStats[i][1] -= equipStats[board[i][3]][2];
                                        unitStats[i][3] -= equipStats[board[i][3]][3];
                                    }
                                }
                                engine.playSound(clickSound);
                                gold -= 500;
                                break dispatch;
                            }
                            // With less than 500 gold no stat changes. State2 2 and then 3 lead
                            // into the chapter 1 dialog with nextMode 1, which returns to this
                            // screen.
                            menuLabels = null;
                            facing = -1;
                            state2 = 2;
                            break dispatch;
                        case 1:
                            // State2 1 follows a paid restore. Confirm and -7 both return to the
                            // field with the selection reset.
                            returnToField();
                            selectedIndex2 = 0;
                            animFrame = 0;
                            state2 = 0;
                            clearPending();
                            break dispatch;
                        case 2:
                            state2 = 3;
                            break dispatch;
                        case 3:
                            chapterIndex = 1;
                            nextMode = 1;
                            initMode(chapterIndex);
                            selectedIndex3 = 0;
                            animFrame = 0;
                            engine.showText(dialogs[chapterIndex][1][selectedIndex3], 214);
                            engine.dialogDelay = 6;
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == -7) {
                    returnToField();
                    selectedIndex2 = 0;
                    animFrame = 0;
                    state2 = 0;
                    clearPending();
                }
                break;
            case -121:
                if (isConfirmKey()) {
                    clearPending();
                    switch (state2) {
                        case 0:
                            // animTick is the purchase quantity and starts at 1.
                            animTick = 1;
                            state2 = 1;
                            break dispatch;
                        case 1:
                            state2 = 3;
                            break dispatch;
                        case 2:
                            state2 = 5;
                            break dispatch;
                        case 3:
                            // The total price is cost × priceRate / 10 × quantity, with the
                            // division done per unit. Cost 25 at rate 12 gives 30 each, 90 for
                            // three. Cost 7 at rate 15 gives 10 each, because the half unit is
                            // dropped.
                            if (gold >= costTable[categories[currentPage]][grid[currentPage][selectedIndex3]] * priceRate / 10 * animTick) {
                                state2 = 4;
                                // The item is added first, and then the same price expression is
                                // subtracted. The check and the charge use the same expression and
                                // must be changed together.
                                addItemValue(groupTypes[currentPage], grid[currentPage][selectedIndex3], animTick);
                                gold -= costTable[categories[currentPage]][grid[currentPage][selectedIndex3]] * priceRate / 10 * animTick;
                                break dispatch;
                            }
                            // When gold is short, state2 2 and then 5 open the chapter 1 dialog
                            // with nextMode 2, and the goods cursor is saved in released.
                            engine.playSound(clickSound);
                            state2 = 2;
                            break dispatch;
                        case 4:
                            state2 = 0;
                            break dispatch;
                        case 5:
                            chapterIndex = 1;
                            nextMode = 2;
                            released = selectedIndex3;
                            initMode(chapterIndex);
                            selectedIndex3 = 0;
                            animFrame = 0;
                            engine.showText(dialogs[chapterIndex][1][selectedIndex3], 214);
                            engine.dialogDelay = 6;
                            // The page count comes from the dialog scroll length at six units per
                            // page. scrollPos 14 gives 20/6 = 3. scrollPos 12 also gives 3, but it
                            // divides evenly and drops to 2. scrollPos 6 gives 2 and stays,
                            // because only counts above 2 are reduced.
                            pageCount = (byte) ((engine.scrollPos + engine.dialogDelay) / engine.dialogDelay);
                            if (pageCount > 2 && engine.scrollPos % 6 == 0) {
                                pageCount--;
                            }
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == -7) {
                    clearPending();
                    switch (state2) {
                        case 0:
                            // fromBattle is 1 when battle command 8 opened this shop. Backing out
                            // then resumes the turn with that command highlighted, instead of
                            // returning to the shop menu.
                            if (fromBattle == 0) {
                                openShopMenu();
                                selectedIndex3 = 0;
                                engine.playSound(clickSound);
                                System.gc();
                                break dispatch;
                            }
                            resetTurn();
                            selectedIndex2 = 8;
                            fromBattle = 0;
                            break dispatch;
                        case 2:
                            break dispatch;
                        case 5:
                            state2 = 0;
                            break dispatch;
                        default:
                            state2 = 0;
                            break dispatch;
                    }
                }
                if (key == -1) {
                    switch (state2) {
                        case 0:
                            clearPending();
                            if (selectedIndex3 != 0) {
                                selectedIndex3--;
                            } else {
                                // Moving up from the first entry wraps to the last, and the window
                                // scrolls so the last fontSize entries show. A list shorter than
                                // the window keeps the top at 0.
                                selectedIndex3 = (byte) (grid[currentPage].length - 1);
                                ammo = (byte) (grid[currentPage].length - fontSize);
                                if (ammo < 0) {
                                    ammo = 0;
                                }
                            }
                            // ammo is the first visible row. Moving above it scrolls up by one
                            // row.
                            if (selectedIndex3 < ammo) {
                                ammo--;
                            }
                            startScroll(localeStrings[categories[currentPage]][grid[currentPage][selectedIndex3]], 38, 234, 164, 80);
                            fightState = 1;
                            break dispatch;
                        case 1:
                            // The buy quantity stays between 1 and 99.
                            if (animTick != 1) {
                                animTick--;
                            }
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == -2) {
                    switch (state2) {
                        case 0:
                            clearPending();
                            if (selectedIndex3 < grid[currentPage].length - 1) {
                                selectedIndex3++;
                            } else {
                                selectedIndex3 = 0;
                                ammo = 0;
                            }
                            // The list scrolls down once the selection would pass the fontSize
                            // visible rows. With fontSize 7 and top 0, reaching row 7 moves the
                            // top to 1.
                            if (selectedIndex3 - ammo >= fontSize) {
                                ammo++;
                            }
                            startScroll(localeStrings[categories[currentPage]][grid[currentPage][selectedIndex3]], 38, 234, 164, 80);
                            downPressed = 1;
                            break;
                        case 1:
                            if (animTick != 99) {
                                animTick++;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case -119:
                if (isConfirmKey()) {
                    switch (state2) {
                        case 0:
                            // An empty list ignores confirm. Otherwise the id is read from element
                            // 0 of the int pair stored in the Vector.
                            if (itemLists[listSlots[category]].size() != 0) {
                                itemId = ((int[]) itemLists[listSlots[category]].elementAt(cursorIndex))[0];
                                // In category 2, ids 8, 17, 26 and 35 go to state2 5 and cannot be
                                // sold. Ids above 55 in any category go to state2 4 and skip the
                                // quantity step.
                                if (itemId != 8 && itemId != 17 && itemId != 26 && itemId != 35 || category != 2) {
                                    if (itemId > 55) {
                                        state2 = 4;
                                        animTick = 1;
                                        break;
                                    }
                                    state2 = 1;
                                    animTick = 1;
                                    break;
                                }
                                state2 = 5;
                            }
                            break;
                        case 1:
                            state2 = 2;
                            break;
                        case 2:
                            state2 = 3;
                            break;
                        case 3:
                            itemId = ((int[]) itemLists[listSlots[category]].elementAt(cursorIndex))[0];
                            consumeItemValue(listSlots[category], itemId, animTick);
                            // Selling pays a quarter of the list cost per unit, rounded down
                            // before the multiply. Cost 30 pays 7 each, 21 for three. The cost row
                            // is the category, not the list slot.
                            gold += costTable[category][itemId] / 4 * animTick;
                            state2 = 0;
                            // A sale can shorten the list. The cursor is clamped to the new last
                            // entry, or to 0 when the list is empty. The window top is pulled up
                            // so the cursor stays visible.
                            if (cursorIndex > itemLists[listSlots[category]].size() - 1) {
                                cursorIndex = itemLists[listSlots[category]].size() - 1;
                            }
                            if (cursorIndex < 0) {
                                cursorIndex = 0;
                            } else if (cursorIndex < hpValue) {
                                hpValue = cursorIndex;
                            }
                            if (itemLists[listSlots[category]].size() > 0) {
                                // Only categories 0 and 1 have description text. Category 2 shows
                                // none.
                                if (category == 0) {
                                    startScroll(localeStrings[0][((int[]) itemLists[listSlots[category]].elementAt(cursorIndex))[0]], 8, 5, 224, 80);
                                } else if (category == 1) {
                                    startScroll(localeStrings[1][((int[]) itemLists[listSlots[category]].elementAt(cursorIndex))[0]], 8, 5, 224, 80);
                                }
                            }
                            engine.playSound(clickSound);
                            System.gc();
                            break;
                        case 4:
                        case 5:
                            state2 = 0;
                            break;
                        default:
                            break;
                    }
                }
                if (key == -1) {
                    switch (state2) {
                        case 0:
                            clearPending();
                            if (cursorIndex != 0) {
                                cursorIndex--;
                            } else if (itemLists[listSlots[category]].size() > 0) {
                                // hpValue is the first visible row and menuIndex the number of
                                // rows. Wrapping to the last entry sets the top to size − rows, or
                                // to 0 when everything fits. 10 entries with 8 rows give a top of
                                // 2.
                                cursorIndex = (byte) (itemLists[listSlots[category]].size() - 1);
                                hpValue = (byte) (itemLists[listSlots[category]].size() < menuIndex ? 0 : itemLists[listSlots[category]].size() - menuIndex);
                            }
                            if (cursorIndex < hpValue) {
                                hpValue = cursorIndex;
                            }
                            if (itemLists[listSlots[category]].size() > 0) {
                                if (category == 0) {
                                    startScroll(localeStrings[0][((int[]) itemLists[listSlots[category]].elementAt(cursorIndex))[0]], 8, 5, 224, 80);
                                } else if (category == 1) {
                                    startScroll(localeStrings[1][((int[]) itemLists[listSlots[category]].elementAt(cursorIndex))[0]], 8, 5, 224, 80);
                                }
                            }
                            fightState = 1;
                            break dispatch;
                        case 1:
                            if (animTick != 1) {
                                animTick--;
                            }
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == -2) {
                    switch (state2) {
                        case 0:
                            clearPending();
                            if (cursorIndex != itemLists[listSlots[category]].size() - 1) {
                                cursorIndex++;
                            } else {
                                cursorIndex = 0;
                                hpValue = 0;
                            }
                            // This keeps the cursor inside the window. With 8 rows and top 0,
                            // moving to row 8 sets the top to 1.
                            if (cursorIndex >= menuIndex + hpValue) {
                                hpValue = cursorIndex - menuIndex + 1;
                            }
                            if (itemLists[listSlots[category]].size() > 0) {
                                if (category == 0) {
                                    startScroll(localeStrings[0][((int[]) itemLists[listSlots[category]].elementAt(cursorIndex))[0]], 8, 5, 224, 80);
                                } else if (category == 1) {
                                    startScroll(localeStrings[1][((int[]) itemLists[listSlots[category]].elementAt(cursorIndex))[0]], 8, 5, 224, 80);
                                }
                            }
                            downPressed = 1;
                            break dispatch;
                        case 1:
                            // The sale quantity is capped at the owned count stored in element 1
                            // of the entry.
                            if (animTick != ((int[]) itemLists[listSlots[category]].elementAt(cursorIndex))[1]) {
                                animTick++;
                            }
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                // Left and right cycle the category among 0 to 2, wrapping, and reset cursor and
                // window. This works only in state2 0.
                if (key == -3) {
                    clearPending();
                    if (state2 == 0) {
                        if (category != 0) {
                            category--;
                        } else {
                            category = 2;
                        }
                        hpValue = 0;
                        cursorIndex = 0;
                        if (itemLists[listSlots[category]].size() > 0) {
                            if (category == 0) {
                                startScroll(localeStrings[0][((int[]) itemLists[listSlots[category]].elementAt(cursorIndex))[0]], 8, 5, 224, 80);
                                break;
                            }
                            if (category == 1) {
                                startScroll(localeStrings[1][((int[]) itemLists[listSlots[category]].elementAt(cursorIndex))[0]], 8, 5, 224, 80);
                            }
                        }
                    }
                    break;
                }
                if (key == -4) {
                    clearPending();
                    if (state2 == 0) {
                        if (category != 2) {
                            category++;
                        } else {
                            category = 0;
                        }
                        hpValue = 0;
                        cursorIndex = 0;
                        if (itemLists[listSlots[category]].size() > 0) {
                            if (category == 0) {
                                startScroll(localeStrings[0][((int[]) itemLists[listSlots[category]].elementAt(cursorIndex))[0]], 8, 5, 224, 80);
                                break;
                            }
                            if (category == 1) {
                                startScroll(localeStrings[1][((int[]) itemLists[listSlots[category]].elementAt(cursorIndex))[0]], 8, 5, 224, 80);
                            }
                        }
                    }
                    break;
                }
                if (key == -7) {
                    clearPending();
                    switch (state2) {
                        case 0:
                            // The page that was current before the sell list is restored. The shop
                            // menu cursor goes to entry 1, the entry that opens the sell list.
                            currentPage = savedPage;
                            openShopMenu();
                            selectedIndex3 = 1;
                            engine.playSound(clickSound);
                            System.gc();
                            break;
                        default:
                            state2 = 0;
                            break;
                    }
                }
                break;
            case -113:
                handleKey(key, 0);
                break;
            case -112:
                clearPending();
                if (isConfirmKey()) {
                    // Menu positions map to shop pages in this order: position 1 opens page 3,
                    // position 2 page 5, position 3 page 4, position 4 page 1 and position 5 page
                    // 2. lastState keeps the position so that backing out of the shop returns to
                    // it.
                    byte[] order = {0, 3, 5, 4, 1, 2};
                    lastState = selectedIndex3;
                    currentPage = order[selectedIndex3];
                    openShopMenu();
                    selectedIndex3 = 0;
                    engine.playSound(clickSound);
                    // Prices opened from this list use rate 12, which is 1.2 × the list cost.
                    priceRate = 12;
                    System.gc();
                    break;
                }
                if (key == -7) {
                    setPage((byte) 0);
                    // This returns to the main menu with its cursor on entry 3, the entry that
                    // opens this list.
                    selectedIndex3 = 3;
                    break;
                }
                if (key == -1) {
                    clearPending();
                    selectedIndex3--;
                    if (selectedIndex3 < 0) {
                        selectedIndex3 = (byte) (menuLabels.length - 1);
                    }
                    break;
                }
                if (key == -2) {
                    clearPending();
                    selectedIndex3++;
                    if (selectedIndex3 > menuLabels.length - 1) {
                        selectedIndex3 = 0;
                    }
                }
                break;
            case -88:
                if (key == -1) {
                    clearPending();
                    if (selectedIndex3 != 0) {
                        selectedIndex3--;
                    }
                    break;
                }
                if (key == -2) {
                    clearPending();
                    // The slot cursor stops at 0 and at 3 without wrapping.
                    if (selectedIndex3 != 3) {
                        selectedIndex3++;
                    }
                    if (selectedIndex3 == 3) {
                        // On slot 3, items 56 to 60 select element index 0 to 4. Any other id
                        // keeps the previous element index, and animFrame restarts at 0.
                        if (board[slotOrder[selectedIndex2]][3] == 56) {
                            elementIndex = 0;
                        } else if (board[slotOrder[selectedIndex2]][3] == 57) {
                            elementIndex = 1;
                        } else if (board[slotOrder[selectedIndex2]][3] == 58) {
                            elementIndex = 2;
                        } else if (board[slotOrder[selectedIndex2]][3] == 59) {
                            elementIndex = 3;
                        } else if (board[slotOrder[selectedIndex2]][3] == 60) {
                            elementIndex = 4;
                        }
                        animFrame = 0;
                    }
                    break;
                }
                if (key == -7) {
                    clearPending();
                    // Back returns to the party menu in state 111.
                    this.state = 111;
                    selectedIndex3 = 0;
                    game.menuPage = 0;
                    break;
                }
                if (isConfirmKey()) {
                    // The candidate list is built before the chosen slot of the selected member
                    // opens.
                    prepareEquipList();
                    openEquipSlot(slotOrder[selectedIndex2], selectedIndex3);
                }
                break;
            case -86:
                clearPending();
                // Only the -6 key confirms in this state. isConfirmKey is not consulted.
                if (key == -6) {
                    switch (epilogueStep) {
                        case 0:
                            switch (selectedIndex3) {
                                case 0:
                                    // Entry 0 is available only while flagCounters[5] is 0.
                                    // menuCounts[0][0] becomes 3 − flagCounters[7], so 1 recorded
                                    // gives 2. maxSms is set to 3, and step 6 asks for
                                    // confirmation.
                                    if (flagCounters[5] == 0) {
                                        chapterIndex = 0;
                                        previousStep = epilogueStep;
                                        choiceValues[chapterIndex] = flagCounters[7];
                                        menuCounts[0][selectedIndex3] = (byte) (3 - flagCounters[7]);
                                        maxSms = 3;
                                        epilogueStep = 6;
                                    }
                                    break dispatch;
                                case 1:
                                    chapterIndex = selectedIndex3;
                                    epilogueStep = 1;
                                    nextMode = 0;
                                    selectedIndex3 = 0;
                                    // menuCounts[1][0] becomes 2 − flagCounters[8].
                                    menuCounts[1][0] = (byte) (2 - flagCounters[8]);
                                    break;
                                case 2:
                                    // Entry 2 opens only while flagCounters[2] is 0.
                                    if (flagCounters[2] == 0) {
                                        chapterIndex = selectedIndex3;
                                        epilogueStep = 1;
                                        nextMode = 0;
                                        selectedIndex3 = 0;
                                        break;
                                    }
                                    break dispatch;
                                case 3:
                                    // Entry 3 opens only while some member is below the cap. The
                                    // cap is 60 when flagCounters[4] is 1 and levelCap when it is
                                    // 0.
                                    if (!allLevelsReached(60) && flagCounters[4] == 1 || !allLevelsReached(levelCap) && flagCounters[4] == 0) {
                                        chapterIndex = selectedIndex3;
                                        epilogueStep = 1;
                                        nextMode = 0;
                                        selectedIndex3 = 0;
                                        String msg = "";
                                        for (int i = 0; i < cellAttrs[0].length; i++) {
                                            if (cellAttrs[0][i] == 0 && unitStats[i][8] >= 60) {
                                                msg = new StringBuffer().append(msg).append("[").append(rankNames[i]).append("]")
                                                        .toString();
                                            }
                                        }
                                        break;
                                    }
                                    break dispatch;
                                default:
                                    break dispatch;
                            }
                            // Only entries 1 to 3 reach this line after opening, because their
                            // plain break leaves only the inner switch. Refused entries exit
                            // through break dispatch without refreshing the text.
                            engine.showText(dialogs[chapterIndex][1][selectedIndex3], 214);
                            engine.dialogDelay = 6;
                            break dispatch;
                        case 1:
                        case 3:
                            // Steps 1 and 3 go to the confirmation step 6 and remember where to
                            // return.
                            previousStep = epilogueStep;
                            epilogueStep = 6;
                            break dispatch;
                        case 6:
                            epilogueStep = 7;
                            // This picks the sub-step for step 7: 0 when chapter 2 has
                            // flagCounters[2] at 1, -3 when chapter 0 has flagCounters[5] at 1,
                            // and 1 otherwise.
                            if (chapterIndex == 2 && flagCounters[2] == 1) {
                                actionStep = 0;
                                break dispatch;
                            }
                            if (chapterIndex == 0 && flagCounters[5] == 1) {
                                actionStep = -3;
                                break dispatch;
                            }
                            actionStep = 1;
                            break dispatch;
                        case 7:
                            // While lockFlag is set, sub-step 5 falls back to 2 instead of
                            // finishing.
                            if (actionStep == 5 && lockFlag > 0) {
                                actionStep = 2;
                                break dispatch;
                            }
                            // Sub-step 16 ends the action, and the chapter decides where control
                            // goes next. actionStep is then set to -1, so a further confirm does
                            // nothing here.
                            if (actionStep == 16) {
                                inner: switch (chapterIndex) {
                                    case 0:
                                    case 2:
                                        // The mode 0 menu reopens with its cursor on the entry
                                        // that was just completed.
                                        selectedIndex3 = chapterIndex;
                                        chapterIndex = 0;
                                        initMode(chapterIndex);
                                        selectedIndex2 = 0;
                                        animFrame = 0;
                                        state2 = 0;
                                        engine.showText(dialogs[chapterIndex][1][selectedIndex3], 214);
                                        engine.dialogDelay = 6;
                                        break;
                                    case 1:
                                        // nextMode picks the screen that chapter 1 returns to: 1
                                        // leads to state -126, 2 to the shop list -121, 3 to 23, 4
                                        // to 21, 5 to 22 and 7 to the forge -82. released holds
                                        // the cursor to restore.
                                        switch (nextMode) {
                                            case 0:
                                                chapterIndex = selectedIndex3;
                                                chapterIndex = 0;
                                                initMode(chapterIndex);
                                                selectedIndex2 = 0;
                                                animFrame = 0;
                                                state2 = 0;
                                                engine.showText(dialogs[chapterIndex][1][selectedIndex3], 214);
                                                engine.dialogDelay = 6;
                                                break inner;
                                            case 1:
                                                this.state = -126;
                                                state2 = 0;
                                                this.pendingAction = 0;
                                                engine.playSound(clickSound);
                                                break inner;
                                            case 2:
                                                this.state = -121;
                                                game.slideOffset = 0;
                                                selectedIndex3 = released;
                                                state2 = 0;
                                                startScroll(localeStrings[categories[currentPage]][grid[currentPage][selectedIndex3]], 38, 234, 164, 80);
                                                engine.playSound(clickSound);
                                                break inner;
                                            case 3:
                                                this.state = 23;
                                                state2 = 0;
                                                engine.playSound(clickSound);
                                                break inner;
                                            case 4:
                                                this.state = 21;
                                                state2 = 0;
                                                engine.playSound(clickSound);
                                                break inner;
                                            case 5:
                                                this.state = 22;
                                                state2 = 0;
                                                engine.playSound(clickSound);
                                                break inner;
                                            case 7:
                                                this.state = -82;
                                                engine.playSound(clickSound);
                                                game.slideOffset = 0;
                                                fontSize = 3;
                                                // Forge pages 4 and 5 use recipe sets 0 and 1.
                                                if (currentPage == 4) {
                                                    subMode = 0;
                                                } else if (currentPage == 5) {
                                                    subMode = 1;
                                                }
                                                state2 = 0;
                                                selectedIndex3 = released;
                                                break inner;
                                            default:
                                                break inner;
                                        }
                                    // Chapter 3 leads to state 55. pendingOrder 1 makes state -23
                                    // reopen the mode 0 menu instead of the field.
                                    case 3:
                                        endEvent();
                                        selectedIndex2 = 0;
                                        selectedIndex3 = 0;
                                        animFrame = 0;
                                        epilogueStep = 0;
                                        pendingOrder = 1;
                                        battleResult = 0;
                                        this.state = 55;
                                        bonusTier = 1;
                                        break;
                                    case 4:
                                    case 6:
                                        endEvent();
                                        selectedIndex2 = 0;
                                        selectedIndex3 = 0;
                                        animFrame = 0;
                                        epilogueStep = 0;
                                        break;
                                    // Chapter 5 resumes a battle. Player units get [0] and [2]
                                    // refilled from [1] and [3], and then every cell loses its
                                    // temporary bonuses. Each bonus is subtracted before its
                                    // counter is zeroed. The other order would leave the stats
                                    // raised.
                                    case 5:
                                        resetTurn();
                                        animFrame = 0;
                                        dirtyFlag = true;
                                        activeIndex = -1;
                                        currentIndex = 0;
                                        for (int i = 0; i < this.unitCount; i++) {
                                            baseStats[i][0] = baseStats[i][1];
                                            baseStats[i][2] = baseStats[i][3];
                                            cellMap[i][3] = 0;
                                            animFrames[i] = 0;
                                        }
                                        for (int i = 0; i < cellMap.length; i++) {
                                            if (cellMap[i][3] != 4) {
                                                animFrames[i] = 0;
                                            }
                                        }
                                        for (int i = 0; i < cellMap.length; i++) {
                                            baseStats[i][5] -= attackBonus2[i];
                                            baseStats[i][4] -= defenseBonus[i];
                                            attackBonus2[i] = 0;
                                            attackFlag[i] = 0;
                                            defenseBonus[i] = 0;
                                            countdownB[i] = 0;
                                            actionFlags[i] = 0;
                                            holdTimers[i] = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                actionStep = -1;
                                break dispatch;
                            }
                            // Sub-steps 3, 0 and -3 return to the previous step on confirm. Other
                            // sub-steps ignore confirm here.
                            if (actionStep != 3 && actionStep != 0 && actionStep != -3) {
                                break dispatch;
                            }
                            epilogueStep = previousStep;
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == -7) {
                    switch (epilogueStep) {
                        case 0:
                            setPage((byte) 0);
                            selectedIndex3 = 0;
                            engine.playSound(clickSound);
                            break dispatch;
                        case 1:
                            switch (chapterIndex) {
                                case 1:
                                    switch (nextMode) {
                                        case 0:
                                            chapterIndex = selectedIndex3;
                                            chapterIndex = 0;
                                            initMode(chapterIndex);
                                            selectedIndex2 = 0;
                                            animFrame = 0;
                                            state2 = 0;
                                            engine.showText(dialogs[chapterIndex][1][selectedIndex3], 214);
                                            engine.dialogDelay = 6;
                                            break dispatch;
                                        case 1:
                                            this.state = -126;
                                            state2 = 0;
                                            this.pendingAction = 0;
                                            engine.playSound(clickSound);
                                            break dispatch;
                                        case 2:
                                            this.state = -121;
                                            game.slideOffset = 0;
                                            selectedIndex3 = released;
                                            state2 = 0;
                                            startScroll(localeStrings[categories[currentPage]][grid[currentPage][selectedIndex3]], 38, 234, 164, 80);
                                            engine.playSound(clickSound);
                                            break dispatch;
                                        case 3:
                                            this.state = 23;
                                            state2 = 0;
                                            engine.playSound(clickSound);
                                            break dispatch;
                                        case 4:
                                            this.state = 21;
                                            state2 = 0;
                                            engine.playSound(clickSound);
                                            break dispatch;
                                        case 5:
                                            this.state = 22;
                                            state2 = 0;
                                            engine.playSound(clickSound);
                                            break dispatch;
                                        case 7:
                                            this.state = -82;
                                            engine.playSound(clickSound);
                                            game.slideOffset = 0;
                                            fontSize = 3;
                                            if (currentPage == 4) {
                                                subMode = 0;
                                            } else if (currentPage == 5) {
                                                subMode = 1;
                                            }
                                            state2 = 0;
                                            selectedIndex3 = released;
                                            break dispatch;
                                        default:
                                            break dispatch;
                                    }
                                default:
                                    selectedIndex3 = chapterIndex;
                                    chapterIndex = 0;
                                    initMode(chapterIndex);
                                    selectedIndex2 = 0;
                                    animFrame = 0;
                                    state2 = 0;
                                    engine.showText(dialogs[chapterIndex][1][selectedIndex3], 214);
                                    engine.dialogDelay = 6;
                                    break dispatch;
                            }
                        case 3:
                            switch (chapterIndex) {
                                case 4:
                                case 6:
                                    endEvent();
                                    selectedIndex2 = 0;
                                    selectedIndex3 = 0;
                                    animFrame = 0;
                                    epilogueStep = 0;
                                    break dispatch;
                                case 5:
                                    overlayImage = null;
                                    this.state = 41;
                                    menuLabels = new String[]{"\u518d\u63a5\u518d\u52b1", "\u9000\u51fa\u6e38\u620f"};
                                    facing = 0;
                                    break dispatch;
                                default:
                                    break dispatch;
                            }
                        case 6:
                            // exitCode 0 cancels back to the previous step. Any other value leaves
                            // for the field and clears exitCode.
                            if (exitCode == 0) {
                                epilogueStep = previousStep;
                                break dispatch;
                            }
                            returnToField();
                            selectedIndex2 = 0;
                            selectedIndex3 = 0;
                            animFrame = 0;
                            state2 = 0;
                            exitCode = 0;
                            break dispatch;
                        case 7:
                            // Back from step 7 works only at sub-step 5.
                            if (actionStep == 5) {
                                epilogueStep = previousStep;
                            }
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == -1) {
                    switch (epilogueStep) {
                        case 0:
                        case 1:
                        case 2:
                            // Up and down cycle through the current chapter's entries, wrapping,
                            // and show the matching text.
                            if (selectedIndex3 != 0) {
                                selectedIndex3--;
                            } else {
                                selectedIndex3 = (byte) (dialogs[chapterIndex][0].length - 1);
                            }
                            engine.showText(dialogs[chapterIndex][1][selectedIndex3], 214);
                            engine.dialogDelay = 6;
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == -2) {
                    switch (epilogueStep) {
                        case 0:
                        case 1:
                        case 2:
                            if (selectedIndex3 != dialogs[chapterIndex][0].length - 1) {
                                selectedIndex3++;
                            } else {
                                selectedIndex3 = 0;
                            }
                            engine.showText(dialogs[chapterIndex][1][selectedIndex3], 214);
                            engine.dialogDelay = 6;
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == -3) {
                    // Left scrolls the dialog back by one dialogDelay when at least that much is
                    // scrolled. pageIndex never goes below 1.
                    if (engine.scrollOffset >= engine.dialogDelay) {
                        engine.scrollOffset -= engine.dialogDelay;
                    }
                    if (pageIndex > 1) {
                        pageIndex--;
                    }
                    break;
                }
                if (key == -4) {
                    // Right marks the dialog open and redraws it. pageIndex stops at pageCount.
                    engine.dialogOpen = true;
                    engine.refresh();
                    if (pageIndex < pageCount) {
                        pageIndex++;
                    }
                }
                break;
            case -82:
                if (key == -3) {
                    switch (state2) {
                        case 0:
                            clearPending();
                            // Left and right pick one of four recipe groups, wrapping, and reset
                            // the list cursor and window.
                            if (selectedIndex2 != 0) {
                                selectedIndex2--;
                            } else {
                                selectedIndex2 = 3;
                            }
                            selectedIndex3 = 0;
                            ammo = 0;
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == -4) {
                    switch (state2) {
                        case 0:
                            clearPending();
                            if (selectedIndex2 != 3) {
                                selectedIndex2++;
                            } else {
                                selectedIndex2 = 0;
                            }
                            selectedIndex3 = 0;
                            ammo = 0;
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == -1) {
                    clearPending();
                    switch (state2) {
                        case 0:
                            if (selectedIndex3 != 0) {
                                selectedIndex3--;
                            } else {
                                // Moving up from the first recipe wraps to the last and puts the
                                // window top at length − fontSize. fontSize is 3 when the forge
                                // opens.
                                selectedIndex3 = (byte) (forgeLists[subMode][selectedIndex2].length - 1);
                                ammo = (byte) (forgeLists[subMode][selectedIndex2].length - fontSize);
                            }
                            if (selectedIndex3 < ammo) {
                                ammo--;
                            }
                            fightState = 1;
                            break dispatch;
                        // State2 4 chooses the member who receives the crafted item. The cursor
                        // wraps over slotOrder.
                        case 4:
                            if (selectedIndex3 != 0) {
                                selectedIndex3--;
                                break dispatch;
                            }
                            selectedIndex3 = (byte) (slotOrder.length - 1);
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == -2) {
                    clearPending();
                    switch (state2) {
                        case 0:
                            if (selectedIndex3 != forgeLists[subMode][selectedIndex2].length - 1) {
                                selectedIndex3++;
                            } else {
                                selectedIndex3 = 0;
                                ammo = 0;
                            }
                            if (selectedIndex3 - ammo >= fontSize) {
                                ammo++;
                            }
                            downPressed = 1;
                            break dispatch;
                        case 4:
                            if (selectedIndex3 != slotOrder.length - 1) {
                                selectedIndex3++;
                                break dispatch;
                            }
                            selectedIndex3 = 0;
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (isConfirmKey()) {
                    clearPending();
                    switch (state2) {
                        case 0:
                            // Every material of the recipe is checked. spawnData[recipe][0] holds
                            // the item ids and [1] the needed counts. A missing or short material
                            // sets state2 1 and ends the loop, so state2 stays 2 only when every
                            // material passes.
                            for (int i = 0; i < spawnData[forgeLists[subMode][selectedIndex2][selectedIndex3]][0].length; i++) {
                                int itemIndex;
                                if ((itemIndex = findItemIndex(6, spawnData[forgeLists[subMode][selectedIndex2][selectedIndex3]][0][i])) == -1) {
                                    state2 = 1;
                                    engine.playSound(clickSound);
                                    break;
                                }
                                byte owned;
                                if ((owned = (byte) ((int[]) itemLists[6].elementAt(itemIndex))[1])
                                        < spawnData[forgeLists[subMode][selectedIndex2][selectedIndex3]][1][i]) {
                                    state2 = 1;
                                    engine.playSound(clickSound);
                                    break;
                                }
                                state2 = 2;
                            }
                            break dispatch;
                        case 1:
                            {
                                // This is the gold needed to buy the missing materials, priced
                                // from costTable row 1 at the current priceRate tenths. A material
                                // costing 20 at rate 12 is 24 each, so 3 needed with none owned
                                // adds 72.
                                int gainA = 0;
                                int gainB = 0;
                                for (int idx = 0; idx < spawnData[forgeLists[subMode][selectedIndex2][selectedIndex3]][0].length; idx++) {
                                    int itemIndex;
                                    if ((itemIndex = findItemIndex(6, spawnData[forgeLists[subMode][selectedIndex2][selectedIndex3]][0][idx])) == -1) {
                                        gainA += costTable[1][spawnData[forgeLists[subMode][selectedIndex2][selectedIndex3]][0][idx]] * priceRate / 10
                                                * spawnData[forgeLists[subMode][selectedIndex2][selectedIndex3]][1][idx];
                                    } else {
                                        byte owned;
                                        if ((owned = (byte) ((int[]) itemLists[6].elementAt(itemIndex))[1])
                                                >= spawnData[forgeLists[subMode][selectedIndex2][selectedIndex3]][1][idx]) {
                                            gainB = 0;
                                        } else {
                                            gainB += costTable[1][spawnData[forgeLists[subMode][selectedIndex2][selectedIndex3]][0][idx]] * priceRate / 10
                                                    * (spawnData[forgeLists[subMode][selectedIndex2][selectedIndex3]][1][idx] - owned);
                                        }
                                    }
                                }
                                // animTick holds the gold total for the confirmation shown in
                                // state2 10.
                                animTick = gainA + gainB;
                                state2 = 10;
                                break dispatch;
                            }
                        case 2:
                            // bossHealth carries the id of the crafted item through the equip
                            // steps, and hintIndex keeps the recipe cursor to restore afterwards.
                            bossHealth = (short) forgeLists[subMode][selectedIndex2][selectedIndex3];
                            hintIndex = selectedIndex3;
                            // The product is added and the full material counts removed. The check
                            // in state2 0 passed for every material.
                            addItemValue(1, forgeLists[subMode][selectedIndex2][selectedIndex3], 1);
                            for (int i = 0; i < spawnData[forgeLists[subMode][selectedIndex2][selectedIndex3]][0].length; i++) {
                                consumeItemValue(6, spawnData[forgeLists[subMode][selectedIndex2][selectedIndex3]][0][i], spawnData[forgeLists[subMode][selectedIndex2][selectedIndex3]][1][i]);
                            }
                            state2 = 3;
                            break dispatch;
                        case 3:
                            state2 = 4;
                            // The mode 0 pass on all four members here is paired with a mode 1
                            // pass on all four on both ways out of state2 4. Changing one side
                            // requires changing the other.
                            for (int i = 0; i < 4; i++) {
                                applyEquipmentBonus(unitStats, i, 0);
                            }
                            selectedIndex3 = 0;
                            break dispatch;
                        case 4:
                            clearPending();
                            // The crafted item fits a member when its type equals the member id.
                            // It also fits when members 0 or 1 take types 4 or 6, or members 2 or
                            // 3 take types 5 or 7. Anything else shows state2 5.
                            if (slotOrder[selectedIndex3] != equipTypes[bossHealth]
                                    && (slotOrder[selectedIndex3] != 0 && slotOrder[selectedIndex3] != 1 || equipTypes[bossHealth] != 4 && equipTypes[bossHealth] != 6)
                                    && (slotOrder[selectedIndex3] != 2 && slotOrder[selectedIndex3] != 3 || equipTypes[bossHealth] != 5 && equipTypes[bossHealth] != 7)) {
                                state2 = 5;
                                break dispatch;
                            }
                            // The member's [8] must reach the item's itemRequirement, otherwise
                            // state2 6.
                            if (unitStats[slotOrder[selectedIndex3]][8] >= itemRequirement[bossHealth]) {
                                int i = 0;
                                // The board slot follows from the item type: types 0 to 3 use slot
                                // 0, 4 and 5 use slot 1, 6 and 7 use slot 2. Any other type also
                                // uses slot 0.
                                if (equipTypes[bossHealth] != 0 && equipTypes[bossHealth] != 1 && equipTypes[bossHealth] != 2 && equipTypes[bossHealth] != 3) {
                                    if (equipTypes[bossHealth] != 4 && equipTypes[bossHealth] != 5) {
                                        if (equipTypes[bossHealth] == 6 || equipTypes[bossHealth] == 7) {
                                            i = 2;
                                        }
                                    } else {
                                        i = 1;
                                    }
                                } else {
                                    i = 0;
                                }
                                // The member's equipment bonus is taken off (mode 1), the item is
                                // swapped, and the bonus is put back on (mode 0), so the stats
                                // include the new piece. The new item leaves the inventory before
                                // the old one is returned. -1 marks an empty slot.
                                applyEquipmentBonus(unitStats, slotOrder[selectedIndex3], 1);
                                short oldItem = board[slotOrder[selectedIndex3]][i];
                                consumeItemValue(1, bossHealth, 1);
                                board[slotOrder[selectedIndex3]][i] = bossHealth;
                                if (oldItem != -1) {
                                    addItemValue(1, oldItem, 1);
                                }
                                applyEquipmentBonus(unitStats, slotOrder[selectedIndex3], 0);
                                state2 = 0;
                                for (int i1 = 0; i1 < 4; i1++) {
                                    applyEquipmentBonus(unitStats, i1, 1);
                                }
                                selectedIndex3 = hintIndex;
                                engine.playSound(clickSound);
                                System.gc();
                                break dispatch;
                            }
                            state2 = 6;
                            break dispatch;
                        case 5:
                        case 6:
                            state2 = 4;
                            break dispatch;
                        case 10:
                            // The gold total is paid, the product added and the owned materials
                            // consumed. Materials not in the inventory at all are skipped, because
                            // the gold covered them.
                            if (gold >= animTick) {
                                gold -= animTick;
                                bossHealth = (short) forgeLists[subMode][selectedIndex2][selectedIndex3];
                                hintIndex = selectedIndex3;
                                addItemValue(1, forgeLists[subMode][selectedIndex2][selectedIndex3], 1);
                                for (int i = 0; i < spawnData[forgeLists[subMode][selectedIndex2][selectedIndex3]][0].length; i++) {
                                    int itemIndex;
                                    if ((itemIndex = findItemIndex(6, spawnData[forgeLists[subMode][selectedIndex2][selectedIndex3]][0][i])) != -1) {
                                        byte owned = (byte) ((int[]) itemLists[6].elementAt(itemIndex))[1];
                                        if (spawnData[forgeLists[subMode][selectedIndex2][selectedIndex3]][1][i] > owned) {
                                            consumeItemValue(6, spawnData[forgeLists[subMode][selectedIndex2][selectedIndex3]][0][i], spawnData[forgeLists[subMode][selectedIndex2][selectedIndex3]][1][i] - owned);
                                        } else {
                                            consumeItemValue(6, spawnData[forgeLists[subMode][selectedIndex2][selectedIndex3]][0][i], spawnData[forgeLists[subMode][selectedIndex2][selectedIndex3]][1][i]);
                                        }
                                    }
                                }
                                state2 = 3;
                                engine.playSound(clickSound);
                                break dispatch;
                            }
                            // When gold is short, states 11 and 12 lead to the chapter 1 dialog
                            // with nextMode 7, which returns to this recipe.
                            state2 = 11;
                            engine.playSound(clickSound);
                            System.gc();
                            break dispatch;
                        case 11:
                            state2 = 12;
                            break dispatch;
                        case 12:
                            chapterIndex = 1;
                            nextMode = 7;
                            released = selectedIndex3;
                            initMode(chapterIndex);
                            selectedIndex3 = 0;
                            animFrame = 0;
                            engine.showText(dialogs[chapterIndex][1][selectedIndex3], 214);
                            engine.dialogDelay = 6;
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == -7) {
                    clearPending();
                    switch (state2) {
                        case 0:
                            openShopMenu();
                            selectedIndex3 = 0;
                            selectedIndex2 = 0;
                            engine.playSound(clickSound);
                            System.gc();
                            break;
                        case 1:
                        case 11:
                            break;
                        case 4:
                            // Leaving the member choice applies mode 1 to all four members,
                            // matching the mode 0 pass made when state2 4 was entered.
                            for (int i = 0; i < 4; i++) {
                                applyEquipmentBonus(unitStats, i, 1);
                            }
                            selectedIndex3 = hintIndex;
                            state2 = 0;
                            engine.playSound(clickSound);
                            System.gc();
                            break;
                        case 5:
                        case 6:
                            state2 = 4;
                            break;
                        case 10:
                        case 12:
                            state2 = 0;
                            engine.playSound(clickSound);
                            break;
                        default:
                            state2 = 0;
                            break;
                    }
                }
                break;
            case -80:
                if (isConfirmKey()) {
                    clearPending();
                    switch (state2) {
                        case 0:
                            if (itemLists[4].size() > 0) {
                                switch (battleMode) {
                                    case 0:
                                        // Outside battle (battleMode 0) a skill needs itemFlags 1
                                        // for its id, otherwise state2 3. Its cost is
                                        // bonusTable[skill][level − 1], where level is
                                        // effectTable[owner][skill]. If that cost exceeds the
                                        // owner's [2], state2 becomes 2.
                                        if (itemFlags[((int[]) itemLists[4].elementAt(cursorIndex))[0]] == 1) {
                                            if (bonusTable[((int[]) itemLists[4].elementAt(cursorIndex))[0]][effectTable[skillOwner][((int[]) itemLists[4]
                                                    .elementAt(cursorIndex))[0]] - 1] > unitStats[skillOwner][2]) {
                                                state2 = 2;
                                                defaultIndex = selectedIndex2;
                                                break;
                                            }
                                            state2 = 1;
                                            cameraRow = (byte) ((int[]) itemLists[4].elementAt(cursorIndex))[0];
                                            selectedIndex3 = 0;
                                            defaultIndex = selectedIndex2;
                                            break;
                                        }
                                        state2 = 3;
                                        defaultIndex = selectedIndex2;
                                        break;
                                    case 1:
                                        // In battle the same cost is checked against the acting
                                        // unit's baseStats [2].
                                        if (bonusTable[((int[]) itemLists[4].elementAt(cursorIndex))[0]][effectTable[skillOwner][((int[]) itemLists[4]
                                                .elementAt(cursorIndex))[0]] - 1] > baseStats[currentIndex][2]) {
                                            state2 = 2;
                                            defaultIndex = selectedIndex2;
                                            break;
                                        }
                                        defaultIndex = selectedIndex2;
                                        cameraRow = (byte) ((int[]) itemLists[4].elementAt(cursorIndex))[0];
                                        // skillTypes means: 0 targets one enemy, chosen in state
                                        // -72. 1 hits all enemies at once. 2 targets one ally,
                                        // chosen in state -75. 3 affects all allies at once.
                                        switch (skillTypes[cameraRow]) {
                                            case 0:
                                                this.state = -72;
                                                actionTable[currentIndex][2] = 0;
                                                actionTable[currentIndex][4] = (byte) cameraRow;
                                                // Enemies follow the player units in baseStats,
                                                // starting at unitCount. The first enemy above 0 at
                                                // [0] becomes the default target. At least one such
                                                // enemy must exist, or the index leaves the table.
                                                this.actor3 = this.unitCount;
                                                while (baseStats[this.actor3][0] <= 0) {
                                                    this.actor3++;
                                                }
                                                updateAttribute(actionTable[currentIndex][0], cameraRow, currentIndex, this.actor3);
                                                break dispatch;
                                            case 1:
                                                {
                                                    this.actor3 = this.unitCount;
                                                    while (baseStats[this.actor3][0] <= 0) {
                                                        this.actor3++;
                                                    }
                                                    actionTable[currentIndex][2] = 1;
                                                    actionTable[currentIndex][4] = (byte) cameraRow;
                                                    actionTable[currentIndex][1] = this.actor3;
                                                    rollSlotType(currentIndex);
                                                    for (int slot = this.unitCount; slot < cellMap.length; slot++) {
                                                        updateAttribute(actionTable[currentIndex][0], cameraRow, currentIndex, slot);
                                                        actionTable[currentIndex][6] = hitRates[counter];
                                                        // Damage per enemy is (skill power + attacker [4] −
                                                        // target [5]) × hit / 10 × [7] / 10 + rollRandom(5),
                                                        // truncated at each division. Power 30, [4] 20, [5]
                                                        // 10, hit 8 and [7] 10 give 40, then 32, then 32,
                                                        // plus the random part.
                                                        healAmounts[currentIndex][slot] = (bonusTable2[actionTable[currentIndex][4]][effectTable[cellMap[currentIndex][0]][actionTable[currentIndex][4]] - 1]
                                                                + baseStats[currentIndex][4] - baseStats[slot][5]) * actionTable[currentIndex][6] / 10
                                                                * actionTable[currentIndex][7] / 10 + rollRandom(5);
                                                    }
                                                    // Control moves to the next player unit that is
                                                    // above 0 at [0] and whose actionFlags is not 2.
                                                    // When no such unit is left, animation frames are
                                                    // cleared except for cells whose [3] is 4, and
                                                    // planMoves takes over. Otherwise the first living
                                                    // enemy is preselected again.
                                                    currentIndex++;
                                                    while (currentIndex <= this.unitCount - 1 && (baseStats[currentIndex][0] <= 0 || actionFlags[currentIndex] == 2)) {
                                                        currentIndex++;
                                                    }
                                                    if (currentIndex > this.unitCount - 1) {
                                                        for (int i = 0; i < cellMap.length; i++) {
                                                            if (cellMap[i][3] != 4) {
                                                                animFrames[i] = 0;
                                                            }
                                                        }
                                                        activeIndex = -1;
                                                        planMoves();
                                                        break dispatch;
                                                    }
                                                    this.actor3 = this.unitCount;
                                                    while (baseStats[this.actor3][0] <= 0) {
                                                        this.actor3++;
                                                    }
                                                    resetTurn();
                                                    break dispatch;
                                                }
                                            case 2:
                                                this.state = -75;
                                                actor2 = 0;
                                                while (baseStats[actor2][0] <= 0) {
                                                    actor2++;
                                                }
                                                actionTable[currentIndex][2] = 2;
                                                actionTable[currentIndex][4] = (byte) cameraRow;
                                                state2 = 0;
                                                animPhaseA = 0;
                                                break dispatch;
                                            case 3:
                                                actionTable[currentIndex][2] = 3;
                                                actionTable[currentIndex][4] = (byte) cameraRow;
                                                actionTable[currentIndex][1] = currentIndex;
                                                for (int i = 0; i < this.unitCount; i++) {
                                                    // Each player unit is healed by power × that unit's
                                                    // [1] / 100. Power 30 on a unit with 200 gives 60.
                                                    healAmounts[currentIndex][i] = bonusTable2[actionTable[currentIndex][4]][effectTable[cellMap[currentIndex][0]][actionTable[currentIndex][4]] - 1]
                                                            * baseStats[i][1] / 100;
                                                }
                                                currentIndex++;
                                                while (currentIndex <= this.unitCount - 1 && (baseStats[currentIndex][0] <= 0 || actionFlags[currentIndex] == 2)) {
                                                    currentIndex++;
                                                }
                                                if (currentIndex > this.unitCount - 1) {
                                                    for (int i = 0; i < cellMap.length; i++) {
                                                        if (cellMap[i][3] != 4) {
                                                            animFrames[i] = 0;
                                                        }
                                                    }
                                                    activeIndex = -1;
                                                    planMoves();
                                                    break dispatch;
                                                }
                                                this.actor3 = this.unitCount;
                                                while (baseStats[this.actor3][0] <= 0) {
                                                    this.actor3++;
                                                }
                                                resetTurn();
                                                break dispatch;
                                            default:
                                                break dispatch;
                                        }
                                    default:
                                        break;
                                }
                            }
                            break dispatch;
                        case 1:
                            state2 = 5;
                            useItemOn(unitStats, slotOrder[selectedIndex3]);
                            break dispatch;
                        case 5:
                            selectedIndex2 = savedMember;
                            savedMember = selectedIndex2;
                            state2 = 4;
                            selectedIndex3 = 2;
                            // This is the help line for the highlighted skill: its cost, then the
                            // two statusTable texts around its power. The y position moves up by
                            // emptyOffset, which is 16 in battle and 0 in the party menu.
                            startScroll(new StringBuffer().append("\u6cd5\u529b\u6d88\u8017")
                                    .append(bonusTable[((int[]) itemLists[4].elementAt(cursorIndex))[0]][effectTable[skillOwner][((int[]) itemLists[4]
                                    .elementAt(cursorIndex))[0]] - 1]).append("\u70b9 ")
                                    .append(statusTable[((int[]) itemLists[4].elementAt(cursorIndex))[0]][0])
                                    .append(bonusTable2[((int[]) itemLists[4].elementAt(cursorIndex))[0]][effectTable[skillOwner][((int[]) itemLists[4]
                                    .elementAt(cursorIndex))[0]] - 1])
                                    .append(statusTable[((int[]) itemLists[4].elementAt(cursorIndex))[0]][1]).toString(), 60,
                                    233 - emptyOffset, 120, 80);
                            break dispatch;
                        default:
                            if (battleMode == 0) {
                                selectedIndex2 = savedMember;
                                savedMember = selectedIndex2;
                                state2 = 4;
                                break dispatch;
                            }
                            state2 = 0;
                            break dispatch;
                    }
                }
                if (key == -7) {
                    clearPending();
                    switch (state2) {
                        case 0:
                            if (battleMode == 0) {
                                setPage((byte) 1);
                                selectedIndex2 = savedMember;
                                selectedIndex3 = 2;
                                break dispatch;
                            }
                            resetTurn();
                            selectedIndex2 = 7;
                            break dispatch;
                        case 1:
                            selectedIndex3 = 2;
                            if (battleMode == 0) {
                                selectedIndex2 = savedMember;
                                savedMember = selectedIndex2;
                                state2 = 4;
                            }
                            break dispatch;
                        default:
                            if (battleMode == 0) {
                                selectedIndex2 = savedMember;
                                savedMember = selectedIndex2;
                                state2 = 4;
                                break dispatch;
                            }
                            state2 = 0;
                            break dispatch;
                    }
                }
                if (key == -3) {
                    switch (state2) {
                        case 0:
                            clearPending();
                            hpValue = 0;
                            cursorIndex = 0;
                            // Left and right change the skill owner and rebuild list 4, with
                            // cursor and window reset.
                            switchSkillOwner(skillOwner);
                            itemLists[4].removeAllElements();
                            loadItems(skillOwner, selectedIndex2);
                            if (itemLists[4].size() > 0) {
                                startScroll(new StringBuffer().append("\u6cd5\u529b\u6d88\u8017")
                                        .append(bonusTable[((int[]) itemLists[4].elementAt(cursorIndex))[0]][effectTable[skillOwner][((int[]) itemLists[4]
                                        .elementAt(cursorIndex))[0]] - 1]).append("\u70b9 ")
                                        .append(statusTable[((int[]) itemLists[4].elementAt(cursorIndex))[0]][0])
                                        .append(bonusTable2[((int[]) itemLists[4].elementAt(cursorIndex))[0]][effectTable[skillOwner][((int[]) itemLists[4]
                                        .elementAt(cursorIndex))[0]] - 1])
                                        .append(statusTable[((int[]) itemLists[4].elementAt(cursorIndex))[0]][1]).toString(), 60,
                                        233 - emptyOffset, 120, 80);
                            }
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == -4) {
                    switch (state2) {
                        case 0:
                            clearPending();
                            hpValue = 0;
                            cursorIndex = 0;
                            switchSkillOwner(skillOwner);
                            itemLists[4].removeAllElements();
                            loadItems(skillOwner, selectedIndex2);
                            if (itemLists[4].size() > 0) {
                                startScroll(new StringBuffer().append("\u6cd5\u529b\u6d88\u8017")
                                        .append(bonusTable[((int[]) itemLists[4].elementAt(cursorIndex))[0]][effectTable[skillOwner][((int[]) itemLists[4]
                                        .elementAt(cursorIndex))[0]] - 1]).append("\u70b9 ")
                                        .append(statusTable[((int[]) itemLists[4].elementAt(cursorIndex))[0]][0])
                                        .append(bonusTable2[((int[]) itemLists[4].elementAt(cursorIndex))[0]][effectTable[skillOwner][((int[]) itemLists[4]
                                        .elementAt(cursorIndex))[0]] - 1])
                                        .append(statusTable[((int[]) itemLists[4].elementAt(cursorIndex))[0]][1]).toString(), 60,
                                        233 - emptyOffset, 120, 80);
                            }
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == -1) {
                    clearPending();
                    switch (state2) {
                        case 0:
                            if (itemLists[4].size() > 0) {
                                if (cursorIndex != 0) {
                                    cursorIndex--;
                                } else {
                                    cursorIndex = (byte) (itemLists[4].size() - 1);
                                    hpValue = (byte) (itemLists[4].size() < menuIndex ? 0 : itemLists[4].size() - menuIndex);
                                }
                                if (cursorIndex < hpValue) {
                                    hpValue = cursorIndex;
                                }
                                // With a single skill, the cursor stays on entry 0, whose help
                                // line was already set. The line is rebuilt only for two or more
                                // skills.
                                if (itemLists[4].size() > 1) {
                                    startScroll(new StringBuffer().append("\u6cd5\u529b\u6d88\u8017")
                                            .append(bonusTable[((int[]) itemLists[4].elementAt(cursorIndex))[0]][effectTable[skillOwner][((int[]) itemLists[4]
                                            .elementAt(cursorIndex))[0]] - 1]).append("\u70b9 ")
                                            .append(statusTable[((int[]) itemLists[4].elementAt(cursorIndex))[0]][0])
                                            .append(bonusTable2[((int[]) itemLists[4].elementAt(cursorIndex))[0]][effectTable[skillOwner][((int[]) itemLists[4]
                                            .elementAt(cursorIndex))[0]] - 1])
                                            .append(statusTable[((int[]) itemLists[4].elementAt(cursorIndex))[0]][1]).toString(),
                                            60, 233 - emptyOffset, 120, 80);
                                }
                            }
                            fightState = 1;
                            break dispatch;
                        case 1:
                            // Only outside battle and for ally skills (type 2) does state2 1 pick
                            // a target member.
                            if (battleMode == 0 && skillTypes[cameraRow] == 2) {
                                if (selectedIndex3 != 0) {
                                    selectedIndex3--;
                                } else {
                                    selectedIndex3 = (byte) (slotOrder.length - 1);
                                }
                            }
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == -2) {
                    clearPending();
                    switch (state2) {
                        case 0:
                            if (itemLists[4].size() > 0) {
                                clearPending();
                                if (cursorIndex != itemLists[4].size() - 1) {
                                    cursorIndex++;
                                } else {
                                    cursorIndex = 0;
                                    hpValue = 0;
                                }
                                if (cursorIndex >= menuIndex + hpValue) {
                                    hpValue = cursorIndex - menuIndex + 1;
                                }
                                if (itemLists[4].size() > 1) {
                                    startScroll(new StringBuffer().append("\u6cd5\u529b\u6d88\u8017")
                                            .append(bonusTable[((int[]) itemLists[4].elementAt(cursorIndex))[0]][effectTable[skillOwner][((int[]) itemLists[4]
                                            .elementAt(cursorIndex))[0]] - 1]).append("\u70b9 ")
                                            .append(statusTable[((int[]) itemLists[4].elementAt(cursorIndex))[0]][0])
                                            .append(bonusTable2[((int[]) itemLists[4].elementAt(cursorIndex))[0]][effectTable[skillOwner][((int[]) itemLists[4]
                                            .elementAt(cursorIndex))[0]] - 1])
                                            .append(statusTable[((int[]) itemLists[4].elementAt(cursorIndex))[0]][1]).toString(),
                                            60, 233 - emptyOffset, 120, 80);
                                }
                            }
                            downPressed = 1;
                            break;
                        case 1:
                            if (battleMode == 0 && skillTypes[cameraRow] == 2) {
                                if (selectedIndex3 != slotOrder.length - 1) {
                                    selectedIndex3++;
                                    break;
                                }
                                selectedIndex3 = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case -79:
                // Keys 1 and 3 (codes 49 and 51) close the list only from the page they open,
                // while -7 always closes it. Closing drops the quest texts so they can be
                // collected.
                if (key == 49) {
                    if (questStage == 0) {
                        cursorPos = 1;
                        returnToField();
                        questNames = null;
                        helpLines = null;
                        sideQuestNames = null;
                        sideQuestTexts = null;
                        System.gc();
                        fontSize = 4;
                        selectedIndex3 = 0;
                        clearPending();
                    }
                    break;
                }
                if (key == 51) {
                    if (questStage == 1) {
                        cursorPos = 1;
                        returnToField();
                        questNames = null;
                        helpLines = null;
                        sideQuestNames = null;
                        sideQuestTexts = null;
                        System.gc();
                        fontSize = 4;
                        selectedIndex3 = 0;
                        clearPending();
                    }
                    break;
                }
                if (key == -7) {
                    cursorPos = 1;
                    returnToField();
                    questNames = null;
                    helpLines = null;
                    sideQuestNames = null;
                    sideQuestTexts = null;
                    System.gc();
                    fontSize = 4;
                    selectedIndex3 = 0;
                    clearPending();
                    break;
                }
                if (key == -1) {
                    clearPending();
                    if (questStage == 0) {
                        if (selectedIndex3 > 0) {
                            selectedIndex3--;
                            engine.showText(helpLines[selectedIndex3], 184);
                            engine.dialogDelay = 4;
                        }
                        // This keeps the main-list window in step with the cursor. fontSize is 4
                        // rows.
                        if (selectedIndex3 < ammo) {
                            ammo--;
                            engine.showText(helpLines[selectedIndex3], 184);
                            engine.dialogDelay = 4;
                        }
                    } else {
                        clearPending();
                        if (cursorIndex != 0) {
                            cursorIndex--;
                            // Entries whose [1] is -2 have no text, so the previous text stays.
                            if (itemLists[5].size() != 0 && (byte) ((int[]) itemLists[5].elementAt(cursorIndex))[1] != -2) {
                                engine.showText(sideQuestTexts[(byte) ((int[]) itemLists[5].elementAt(cursorIndex))[0]][(byte) ((int[]) itemLists[5]
                                        .elementAt(cursorIndex))[1]], 184);
                                engine.dialogDelay = 4;
                            }
                        }
                        if (cursorIndex < hpValue) {
                            hpValue = cursorIndex;
                        }
                    }
                    fightState = 1;
                    break;
                }
                if (key == -2) {
                    clearPending();
                    if (questStage == 0) {
                        if (selectedIndex3 < questIds.length - 1) {
                            selectedIndex3++;
                            engine.showText(helpLines[selectedIndex3], 184);
                            engine.dialogDelay = 4;
                        }
                        if (selectedIndex3 - ammo >= fontSize) {
                            ammo++;
                            engine.showText(helpLines[selectedIndex3], 184);
                            engine.dialogDelay = 4;
                        }
                    } else {
                        clearPending();
                        if (cursorIndex != itemLists[5].size() - 1) {
                            cursorIndex++;
                            if (itemLists[5].size() != 0 && (byte) ((int[]) itemLists[5].elementAt(cursorIndex))[1] != -2) {
                                engine.showText(sideQuestTexts[(byte) ((int[]) itemLists[5].elementAt(cursorIndex))[0]][(byte) ((int[]) itemLists[5]
                                        .elementAt(cursorIndex))[1]], 184);
                                engine.dialogDelay = 4;
                            }
                        }
                        if (cursorIndex >= menuIndex + hpValue) {
                            hpValue = cursorIndex - menuIndex + 1;
                        }
                    }
                    downPressed = 1;
                    break;
                }
                // Left and right toggle between the main list (questStage 0) and the side list
                // (1). The cursor setup below belongs to the page being switched to.
                if (key != -3 && key != -4) {
                    break;
                }
                clearPending();
                if (questStage == 1) {
                    fontSize = 4;
                    // The main list opens on its last entry, with the window top three rows
                    // earlier. mapSize 6 selects row 5 with top 3.
                    selectedIndex3 = (byte) (mapSize - 1);
                    if (mapSize > 2) {
                        ammo = (byte) (mapSize - 1 - 2);
                    } else {
                        ammo = 0;
                    }
                    engine.showText(helpLines[(byte) (mapSize - 1)], 184);
                    engine.dialogDelay = 4;
                } else {
                    hpValue = 0;
                    cursorIndex = 0;
                    menuIndex = 4;
                    if (itemLists[5].size() != 0 && (byte) ((int[]) itemLists[5].elementAt(cursorIndex))[1] != -2) {
                        engine.showText(sideQuestTexts[(byte) ((int[]) itemLists[5].elementAt(cursorIndex))[0]][(byte) ((int[]) itemLists[5]
                                .elementAt(cursorIndex))[1]], 184);
                        engine.dialogDelay = 4;
                    }
                }
                if (questStage != 1) {
                    questStage = 1;
                    break;
                }
                questStage = 0;
                break;
            case -75:
                clearPending();
                if (isConfirmKey()) {
                    switch (state2) {
                        case 0:
                            if (animPhaseA == 1) {
                                // These checks apply to the chosen ally, by the item id at [5].
                                // Ids 8 and 9 need the target's [0] at or below 0, otherwise
                                // state2 1. Ids 0 to 2 need [0] to differ from [1]. Ids 4 to 6
                                // need [2] to differ from [3]. Ids 3 and 7 need either pair to
                                // differ. A failed pair check shows state2 8.
                                if (actionTable[currentIndex][5] != 9 && actionTable[currentIndex][5] != 8 || baseStats[actor2][0] <= 0) {
                                    if (actionTable[currentIndex][5] != 0 && actionTable[currentIndex][5] != 1 && actionTable[currentIndex][5] != 2
                                            || baseStats[actor2][0] != baseStats[actor2][1]) {
                                        if (actionTable[currentIndex][5] != 4 && actionTable[currentIndex][5] != 5 && actionTable[currentIndex][5] != 6
                                                || baseStats[actor2][2] != baseStats[actor2][3]) {
                                            if (actionTable[currentIndex][5] != 3 && actionTable[currentIndex][5] != 7 || baseStats[actor2][0] != baseStats[actor2][1]
                                                    || baseStats[actor2][2] != baseStats[actor2][3]) {
                                                // The item is taken from list 0 now and recorded in
                                                // pendingItems. The battle-end handling returns
                                                // every entry still flagged 1.
                                                pendingItems[currentIndex][0] = 1;
                                                pendingItems[currentIndex][1] = actionTable[currentIndex][5];
                                                consumeItemValue(0, pendingItems[currentIndex][1], 1);
                                                actionTable[currentIndex][1] = actor2;
                                                currentIndex++;
                                                while (currentIndex <= this.unitCount - 1 && baseStats[currentIndex][0] <= 0) {
                                                    currentIndex++;
                                                }
                                                if (currentIndex > this.unitCount - 1) {
                                                    for (int i = 0; i < cellMap.length; i++) {
                                                        if (cellMap[i][3] != 4) {
                                                            animFrames[i] = 0;
                                                        }
                                                    }
                                                    activeIndex = -1;
                                                    planMoves();
                                                    clearPending();
                                                    break dispatch;
                                                }
                                                this.actor3 = this.unitCount;
                                                while (baseStats[this.actor3][0] <= 0) {
                                                    this.actor3++;
                                                }
                                                resetTurn();
                                                clearPending();
                                                break dispatch;
                                            }
                                            state2 = 8;
                                            break dispatch;
                                        }
                                        state2 = 8;
                                        break dispatch;
                                    }
                                    state2 = 8;
                                    break dispatch;
                                }
                                state2 = 1;
                                break dispatch;
                            }
                            if (animPhaseA == 0) {
                                // Skill 7 rejects a target whose [0] equals its [1], and skill 9
                                // rejects a target above 0. Skills 14 and 17 store their power as
                                // a fixed amount. Skills 7 and 9 store a percentage of the
                                // target's [1]. Other ally skills store nothing here.
                                if (actionTable[currentIndex][4] == 7 && baseStats[actor2][0] == baseStats[actor2][1]) {
                                    state2 = 1;
                                } else if (actionTable[currentIndex][4] == 9 && baseStats[actor2][0] > 0) {
                                    state2 = 1;
                                } else {
                                    actionTable[currentIndex][1] = actor2;
                                    if (actionTable[currentIndex][4] != 7 && actionTable[currentIndex][4] != 9) {
                                        if (actionTable[currentIndex][4] == 14 || actionTable[currentIndex][4] == 17) {
                                            healAmounts[currentIndex][actionTable[currentIndex][1]] = bonusTable2[actionTable[currentIndex][4]][effectTable[cellMap[currentIndex][0]][actionTable[currentIndex][4]] - 1];
                                        }
                                    } else {
                                        healAmounts[currentIndex][actionTable[currentIndex][1]] = bonusTable2[actionTable[currentIndex][4]][effectTable[cellMap[currentIndex][0]][actionTable[currentIndex][4]] - 1]
                                                * baseStats[actionTable[currentIndex][1]][1] / 100;
                                    }
                                    // The do-while advances the current unit at least once before
                                    // skipping units at or below 0.
                                    do {
                                        currentIndex++;
                                    } while (currentIndex <= this.unitCount - 1 && baseStats[currentIndex][0] <= 0);
                                    if (currentIndex > this.unitCount - 1) {
                                        for (int i = 0; i < cellMap.length; i++) {
                                            if (cellMap[i][3] != 4) {
                                                animFrames[i] = 0;
                                            }
                                        }
                                        activeIndex = -1;
                                        planMoves();
                                        clearPending();
                                    } else {
                                        this.actor3 = this.unitCount;
                                        while (baseStats[this.actor3][0] <= 0) {
                                            this.actor3++;
                                        }
                                        resetTurn();
                                        clearPending();
                                    }
                                }
                            }
                            break dispatch;
                        case 1:
                        case 8:
                            state2 = 0;
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == -1) {
                    // The ally cursor stops at 0 and at unitCount − 1 without wrapping.
                    if (state2 == 0 && actor2 != 0) {
                        actor2--;
                    }
                    break;
                }
                if (key == -2) {
                    if (state2 == 0 && actor2 != this.unitCount - 1) {
                        actor2++;
                    }
                    break;
                }
                if (key == -7) {
                    clearPending();
                    if (state2 == 0) {
                        // animPhaseA 1 means the ally pick came from the item list (state 25).
                        // Otherwise it came from a skill and returns to the battle skill list.
                        if (animPhaseA == 1) {
                            emptyOffset = 20;
                            this.state = 25;
                            menuIndex = 8;
                            game.slideOffset = 0;
                            if (itemLists[groupTypes[currentPage]].size() > 0) {
                                startScroll(localeStrings[categories[currentPage]][((int[]) itemLists[groupTypes[currentPage]].elementAt(cursorIndex))[0]], 40, 233 - emptyOffset, 166, 80);
                            }
                            break;
                        }
                        actionTable[currentIndex][0] = 1;
                        actionTable[currentIndex][3] = 2;
                        this.state = -80;
                        emptyOffset = 16;
                        System.gc();
                        battleMode = 1;
                        game.slideOffset = 0;
                        state2 = 0;
                        actor2 = 0;
                        if (itemLists[4].size() > 0) {
                            startScroll(new StringBuffer().append("\u6cd5\u529b\u6d88\u8017")
                                    .append(bonusTable[((int[]) itemLists[4].elementAt(cursorIndex))[0]][effectTable[skillOwner][((int[]) itemLists[4]
                                    .elementAt(cursorIndex))[0]] - 1]).append("\u70b9 ")
                                    .append(statusTable[((int[]) itemLists[4].elementAt(cursorIndex))[0]][0])
                                    .append(bonusTable2[((int[]) itemLists[4].elementAt(cursorIndex))[0]][effectTable[skillOwner][((int[]) itemLists[4]
                                    .elementAt(cursorIndex))[0]] - 1])
                                    .append(statusTable[((int[]) itemLists[4].elementAt(cursorIndex))[0]][1]).toString(), 60,
                                    233 - emptyOffset, 120, 80);
                        }
                    }
                }
                break;
            case -72:
                if (isConfirmKey()) {
                    actionTable[currentIndex][1] = this.actor3;
                    rollSlotType(currentIndex);
                    updateAttribute(actionTable[currentIndex][0], cameraRow, currentIndex, this.actor3);
                    actionTable[currentIndex][6] = hitRates[counter];
                    if (actionTable[currentIndex][0] == 0) {
                        // Plain attack damage is (attacker [4] − target [5]) × hit / 10 ×
                        // blockBytes × [7] / 10 + rollRandom(5). Values 30 and 10, hit 9,
                        // blockBytes 2 and [7] 10 give 20, then 18, then 36, then 36, plus the
                        // random part.
                        healAmounts[currentIndex][actionTable[currentIndex][1]] = (baseStats[currentIndex][4] - baseStats[actionTable[currentIndex][1]][5]) * actionTable[currentIndex][6] / 10 * blockBytes[currentIndex] * actionTable[currentIndex][7]
                                / 10 + rollRandom(5);
                    } else if (actionTable[currentIndex][0] == 1) {
                        healAmounts[currentIndex][actionTable[currentIndex][1]] = (bonusTable2[actionTable[currentIndex][4]][effectTable[cellMap[currentIndex][0]][actionTable[currentIndex][4]] - 1] + baseStats[currentIndex][4]
                                - baseStats[actionTable[currentIndex][1]][5]) * actionTable[currentIndex][6] / 10 * actionTable[currentIndex][7] / 10 + rollRandom(5);
                    }
                    currentIndex++;
                    while (currentIndex <= this.unitCount - 1 && (baseStats[currentIndex][0] <= 0 || actionFlags[currentIndex] == 2)) {
                        currentIndex++;
                    }
                    if (currentIndex > this.unitCount - 1) {
                        for (int i = 0; i < cellMap.length; i++) {
                            if (cellMap[i][3] != 4) {
                                animFrames[i] = 0;
                            }
                        }
                        activeIndex = -1;
                        planMoves();
                        clearPending();
                    } else {
                        this.actor3 = this.unitCount;
                        while (baseStats[this.actor3][0] <= 0) {
                            this.actor3++;
                        }
                        resetTurn();
                        clearPending();
                    }
                    clearPending();
                    break;
                }
                if (key == -1) {
                    clearPending();
                    // This steps to the previous or next enemy, skipping those at or below 0. It
                    // stops after a full lap back to the starting target.
                    byte start = this.actor3;
                    if (this.actor3 >= 0) {
                        prevTarget();
                        do {
                            if (baseStats[this.actor3][0] > 0) {
                                break;
                            }
                            prevTarget();
                        } while (this.actor3 != start);
                    }
                    break;
                }
                if (key == -2) {
                    clearPending();
                    byte start = this.actor3;
                    if (this.actor3 >= 0) {
                        nextTarget();
                        do {
                            if (baseStats[this.actor3][0] > 0) {
                                break;
                            }
                            nextTarget();
                        } while (this.actor3 != start);
                    }
                    break;
                }
                if (key == -7) {
                    if (actionTable[currentIndex][0] == 1) {
                        actionTable[currentIndex][0] = 1;
                        actionTable[currentIndex][3] = 2;
                        this.state = -80;
                        emptyOffset = 16;
                        battleMode = 1;
                        game.slideOffset = 0;
                        if (itemLists[4].size() > 0) {
                            startScroll(new StringBuffer().append("\u6cd5\u529b\u6d88\u8017")
                                    .append(bonusTable[((int[]) itemLists[4].elementAt(cursorIndex))[0]][effectTable[skillOwner][((int[]) itemLists[4]
                                    .elementAt(cursorIndex))[0]] - 1]).append("\u70b9 ")
                                    .append(statusTable[((int[]) itemLists[4].elementAt(cursorIndex))[0]][0])
                                    .append(bonusTable2[((int[]) itemLists[4].elementAt(cursorIndex))[0]][effectTable[skillOwner][((int[]) itemLists[4]
                                    .elementAt(cursorIndex))[0]] - 1])
                                    .append(statusTable[((int[]) itemLists[4].elementAt(cursorIndex))[0]][1]).toString(), 60,
                                    233 - emptyOffset, 120, 80);
                        }
                    } else {
                        resetTurn();
                    }
                    clearPending();
                }
                break;
            case -70:
                // With actionFlags 2 or 3 the unit gets no command menu. Confirm records action
                // [2] as 1 with [5] as 0 and moves on, and -7 can still step back.
                if (actionFlags[currentIndex] != 3 && actionFlags[currentIndex] != 2) {
                    if (isConfirmKey()) {
                        if (state2 == 0) {
                            // The command cursor is a cross around 6: 9 is above, 10 below, 8 left
                            // and 7 right. Each direction leads out from 6, and the opposite
                            // direction leads back.
                            switch (selectedIndex2) {
                                case 6:
                                    for (int i = 0; i < animFrames.length; i++) {
                                        if (cellMap[i][3] != 4) {
                                            animFrames[i] = 0;
                                        }
                                    }
                                    actionTable[currentIndex][0] = 0;
                                    actionTable[currentIndex][3] = 1;
                                    this.state = -72;
                                    this.actor3 = this.unitCount;
                                    while (baseStats[this.actor3][0] <= 0) {
                                        this.actor3++;
                                    }
                                    updateAttribute(actionTable[currentIndex][0], cameraRow, currentIndex, this.actor3);
                                    break dispatch;
                                case 7:
                                    // A unit whose blockBytes is 2 cannot open its skills, and
                                    // state2 1 reports this. Equipping item 59 sets that value.
                                    if (blockBytes[cellMap[currentIndex][0]] == 2) {
                                        state2 = 1;
                                        break dispatch;
                                    }
                                    itemLists[4].removeAllElements();
                                    skillOwner = (byte) cellMap[currentIndex][0];
                                    prepareItem(cellMap[currentIndex][0]);
                                    loadItems(skillOwner, selectedIndex2);
                                    actionTable[currentIndex][0] = 1;
                                    actionTable[currentIndex][3] = 2;
                                    this.state = -80;
                                    emptyOffset = 16;
                                    battleMode = 1;
                                    hpValue = 0;
                                    cursorIndex = 0;
                                    menuIndex = 4;
                                    game.slideOffset = 0;
                                    if (itemLists[4].size() > 0) {
                                        startScroll(new StringBuffer().append("\u6cd5\u529b\u6d88\u8017")
                                                .append(bonusTable[((int[]) itemLists[4].elementAt(cursorIndex))[0]][effectTable[skillOwner][((int[]) itemLists[4]
                                                .elementAt(cursorIndex))[0]] - 1]).append("\u70b9 ")
                                                .append(statusTable[((int[]) itemLists[4].elementAt(cursorIndex))[0]][0])
                                                .append(bonusTable2[((int[]) itemLists[4].elementAt(cursorIndex))[0]][effectTable[skillOwner][((int[]) itemLists[4]
                                                .elementAt(cursorIndex))[0]] - 1])
                                                .append(statusTable[((int[]) itemLists[4].elementAt(cursorIndex))[0]][1])
                                                .toString(), 60, 233 - emptyOffset, 120, 80);
                                    }
                                    break dispatch;
                                case 8:
                                    // The shop opened from battle uses rate 15 (1.5 × cost) and a
                                    // 7-row window. shopBlocked 1 disables it.
                                    if (this.shopBlocked != 1) {
                                        priceRate = 15;
                                        this.state = -121;
                                        currentPage = 0;
                                        fromBattle = 1;
                                        game.slideOffset = 0;
                                        selectedIndex3 = 0;
                                        ammo = 0;
                                        fontSize = 7;
                                        state2 = 0;
                                        startScroll(localeStrings[categories[currentPage]][grid[currentPage][selectedIndex3]], 38, 234, 164, 80);
                                    }
                                    break dispatch;
                                case 9:
                                    emptyOffset = 20;
                                    openItemMenu();
                                    actionTable[currentIndex][0] = 2;
                                    actionTable[currentIndex][3] = 0;
                                    attackBonus = 1;
                                    menuIndex = 8;
                                    break dispatch;
                                case 10:
                                    // defendLock other than 0 disables command 10.
                                    if (defendLock == 0) {
                                        actionTable[currentIndex][0] = 3;
                                        currentIndex++;
                                        while (currentIndex <= this.unitCount - 1 && (baseStats[currentIndex][0] <= 0 || actionFlags[currentIndex] == 2)) {
                                            currentIndex++;
                                        }
                                        if (currentIndex > this.unitCount - 1) {
                                            for (int i = 0; i < cellMap.length; i++) {
                                                if (cellMap[i][3] != 4) {
                                                    animFrames[i] = 0;
                                                }
                                            }
                                            activeIndex = -1;
                                            planMoves();
                                            clearPending();
                                        } else {
                                            this.actor3 = this.unitCount;
                                            while (baseStats[this.actor3][0] <= 0) {
                                                this.actor3++;
                                            }
                                            resetTurn();
                                            clearPending();
                                        }
                                    }
                                    break dispatch;
                                default:
                                    break dispatch;
                            }
                        }
                        state2 = 0;
                        break;
                    }
                    if (key == -1) {
                        clearPending();
                        if (selectedIndex2 == 6) {
                            selectedIndex2 = 9;
                            break;
                        }
                        if (selectedIndex2 == 10) {
                            selectedIndex2 = 6;
                        }
                        break;
                    }
                    if (key == -2) {
                        clearPending();
                        if (selectedIndex2 == 9) {
                            selectedIndex2 = 6;
                            break;
                        }
                        if (selectedIndex2 == 6) {
                            selectedIndex2 = 10;
                        }
                        break;
                    }
                    if (key == -3) {
                        clearPending();
                        if (selectedIndex2 == 7) {
                            selectedIndex2 = 6;
                            break;
                        }
                        if (selectedIndex2 == 6) {
                            selectedIndex2 = 8;
                        }
                        break;
                    }
                    if (key == -4) {
                        clearPending();
                        if (selectedIndex2 == 6) {
                            selectedIndex2 = 7;
                            break;
                        }
                        if (selectedIndex2 == 8) {
                            selectedIndex2 = 6;
                        }
                        break;
                    }
                    if (key == -7) {
                        clearPending();
                        // This steps back to the previous unit that can act. The second loop moves
                        // forward again when unit 0 itself cannot act. If that unit had chosen an
                        // item (action 2), the item goes back into list 0.
                        if (currentIndex != 0) {
                            currentIndex--;
                            while ((baseStats[currentIndex][0] <= 0 || actionFlags[currentIndex] == 2) && currentIndex != 0) {
                                currentIndex--;
                            }
                            while (baseStats[currentIndex][0] <= 0) {
                                currentIndex++;
                            }
                            if (actionTable[currentIndex][0] == 2) {
                                addItemValue(0, actionTable[currentIndex][5], 1);
                            }
                        }
                    }
                    break;
                }
                if (isConfirmKey()) {
                    actionTable[currentIndex][2] = 1;
                    actionTable[currentIndex][5] = 0;
                    currentIndex++;
                    while (currentIndex <= this.unitCount - 1 && baseStats[currentIndex][0] <= 0) {
                        currentIndex++;
                    }
                    if (currentIndex > this.unitCount - 1) {
                        for (int i = 0; i < cellMap.length; i++) {
                            if (cellMap[i][3] != 4) {
                                animFrames[i] = 0;
                            }
                        }
                        activeIndex = -1;
                        planMoves();
                        clearPending();
                        break;
                    }
                    this.actor3 = this.unitCount;
                    while (baseStats[this.actor3][0] <= 0) {
                        this.actor3++;
                    }
                    resetTurn();
                    clearPending();
                    break;
                }
                if (key == -7 && currentIndex != 0) {
                    currentIndex--;
                    while ((baseStats[currentIndex][0] <= 0 || actionFlags[currentIndex] == 2) && currentIndex != 0) {
                        currentIndex--;
                    }
                    while (baseStats[currentIndex][0] <= 0) {
                        currentIndex++;
                    }
                    if (actionTable[currentIndex][0] == 2) {
                        addItemValue(0, actionTable[currentIndex][5], 1);
                    }
                }
                break;
            case -69:
                // The title transition starts only once the slide reaches -230. The 24 intro
                // frames and 13 menu images are loaded at this point.
                if (introStep == 1 && game.slideOffset == -230) {
                    menuLabels = null;
                    prepareTitleScreen();
                    donghuaFrames = null;
                    donghuaFrames = new Image[24];
                    for (int i = 0; i < donghuaFrames.length; i++) {
                        donghuaFrames[i] = GameCanvas.loadImage(new StringBuffer().append("/donghua/").append(i).append(".png").toString());
                    }
                    game.menuImages = new Image[13];
                    for (int i = 0; i < game.menuImages.length; i++) {
                        game.menuImages[i] = GameCanvas.loadImage(new StringBuffer().append("/menu/").append(i).append(".png").toString());
                    }
                }
                break;
            case -26:
                if (key == -7) {
                    clearPending();
                    this.state = -88;
                    if (selectedIndex3 == 3) {
                        if (board[slotOrder[selectedIndex2]][3] == 56) {
                            elementIndex = 0;
                        } else if (board[slotOrder[selectedIndex2]][3] == 57) {
                            elementIndex = 1;
                        } else if (board[slotOrder[selectedIndex2]][3] == 58) {
                            elementIndex = 2;
                        } else if (board[slotOrder[selectedIndex2]][3] == 59) {
                            elementIndex = 3;
                        } else if (board[slotOrder[selectedIndex2]][3] == 60) {
                            elementIndex = 4;
                        }
                        animFrame = 0;
                    }
                    break;
                }
                if (key == -2) {
                    clearPending();
                    // The equipment list does not wrap. The cursor stops at either end.
                    if (++cursorIndex > itemLists[2].size() - 1) {
                        cursorIndex = itemLists[2].size() - 1;
                    } else if (cursorIndex >= menuIndex + hpValue) {
                        hpValue = cursorIndex - menuIndex + 1;
                    }
                    downPressed = 1;
                    if (selectedIndex3 == 3 && ((int[]) itemLists[2].elementAt(cursorIndex))[0] != 100) {
                        if (((int[]) itemLists[2].elementAt(cursorIndex))[0] == 56) {
                            // keyHeld gets 16 per character of the item's accessory name, so a
                            // four-character name gives 64.
                            keyHeld = accessoryNames[0].length() << 4;
                            elementIndex = 0;
                        } else if (((int[]) itemLists[2].elementAt(cursorIndex))[0] == 57) {
                            keyHeld = accessoryNames[1].length() << 4;
                            elementIndex = 1;
                        } else if (((int[]) itemLists[2].elementAt(cursorIndex))[0] == 58) {
                            keyHeld = accessoryNames[2].length() << 4;
                            elementIndex = 2;
                        } else if (((int[]) itemLists[2].elementAt(cursorIndex))[0] == 59) {
                            keyHeld = accessoryNames[3].length() << 4;
                            elementIndex = 3;
                        } else if (((int[]) itemLists[2].elementAt(cursorIndex))[0] == 60) {
                            keyHeld = accessoryNames[4].length() << 4;
                            elementIndex = 4;
                        }
                        animFrame = 0;
                    }
                    break;
                }
                if (key == -1) {
                    clearPending();
                    if (--cursorIndex < 0) {
                        cursorIndex = 0;
                    } else if (cursorIndex < hpValue) {
                        hpValue = cursorIndex;
                    }
                    fightState = 1;
                    if (selectedIndex3 == 3 && ((int[]) itemLists[2].elementAt(cursorIndex))[0] != 100) {
                        if (((int[]) itemLists[2].elementAt(cursorIndex))[0] == 56) {
                            keyHeld = accessoryNames[0].length() << 4;
                            elementIndex = 0;
                        } else if (((int[]) itemLists[2].elementAt(cursorIndex))[0] == 57) {
                            keyHeld = accessoryNames[1].length() << 4;
                            elementIndex = 1;
                        } else if (((int[]) itemLists[2].elementAt(cursorIndex))[0] == 58) {
                            keyHeld = accessoryNames[2].length() << 4;
                            elementIndex = 2;
                        } else if (((int[]) itemLists[2].elementAt(cursorIndex))[0] == 59) {
                            keyHeld = accessoryNames[3].length() << 4;
                            elementIndex = 3;
                        } else if (((int[]) itemLists[2].elementAt(cursorIndex))[0] == 60) {
                            keyHeld = accessoryNames[4].length() << 4;
                            elementIndex = 4;
                        }
                        animFrame = 0;
                    }
                    break;
                }
                if (isConfirmKey() && itemLists[2].size() != 0) {
                    if (state2 == 0) {
                        // The entry with id 100 clears the slot. It is ignored on an empty slot.
                        // On a filled slot, the item's stats are removed by hand before the item
                        // goes back to list 1.
                        if (board[slotOrder[selectedIndex2]][selectedIndex3] == -1 && (byte) ((int[]) itemLists[2].elementAt(cursorIndex))[0] == 100) {
                            break;
                        }
                        if (board[slotOrder[selectedIndex2]][selectedIndex3] != -1 && (byte) ((int[]) itemLists[2].elementAt(cursorIndex))[0] == 100) {
                            switch (selectedIndex3) {
                                // Slot 0 takes [4] from stat 0. Slots 1 and 2 take [5] from stat
                                // 1. Slot 3 takes [1] and [3] from stats 2 and 3, and the current
                                // values are then clamped to the lowered maxima.
                                case 0:
                                    unitStats[slotOrder[selectedIndex2]][4] -= equipStats[board[slotOrder[selectedIndex2]][0]][0];
                                    break;
                                case 1:
                                    unitStats[slotOrder[selectedIndex2]][5] -= equipStats[board[slotOrder[selectedIndex2]][1]][1];
                                    break;
                                case 2:
                                    unitStats[slotOrder[selectedIndex2]][5] -= equipStats[board[slotOrder[selectedIndex2]][2]][1];
                                    break;
                                case 3:
                                    unitStats[slotOrder[selectedIndex2]][1] -= equipStats[board[slotOrder[selectedIndex2]][3]][2];
                                    if (unitStats[slotOrder[selectedIndex2]][0] > unitStats[slotOrder[selectedIndex2]][1]) {
                                        unitStats[slotOrder[selectedIndex2]][0] = unitStats[slotOrder[selectedIndex2]][1];
                                    }
                                    unitStats[slotOrder[selectedIndex2]][3] -= equipStats[board[slotOrder[selectedIndex2]][3]][3];
                                    if (unitStats[slotOrder[selectedIndex2]][2] > unitStats[slotOrder[selectedIndex2]][3]) {
                                        unitStats[slotOrder[selectedIndex2]][2] = unitStats[slotOrder[selectedIndex2]][3];
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if (selectedIndex3 == 3) {
                                equipFrames[slotOrder[selectedIndex2]][3] = 10;
                            }
                            short oldItem = board[slotOrder[selectedIndex2]][selectedIndex3];
                            if (selectedIndex3 == 3) {
                                // Removing item 59 resets blockBytes to 1, and removing item 57
                                // clears accessoryFlag. These reverse what equipping those items
                                // set.
                                if (oldItem == 59) {
                                    blockBytes[slotOrder[selectedIndex2]] = 1;
                                } else if (oldItem == 57) {
                                    accessoryFlag = 0;
                                }
                            }
                            board[slotOrder[selectedIndex2]][selectedIndex3] = -1;
                            addItemValue(1, oldItem, 1);
                            this.state = -88;
                            break;
                        }
                        // Equipping needs [8] at least equal to the item's requirement, otherwise
                        // state2 1. The bonus is taken off, the item swapped and the bonus put
                        // back on, in the same order as the forge.
                        if (unitStats[slotOrder[selectedIndex2]][8] >= itemRequirement[(byte) ((int[]) itemLists[2].elementAt(cursorIndex))[0]]) {
                            applyEquipmentBonus(unitStats, slotOrder[selectedIndex2], 1);
                            short oldItem = board[slotOrder[selectedIndex2]][selectedIndex3];
                            consumeItemValue(1, (byte) ((int[]) itemLists[2].elementAt(cursorIndex))[0], 1);
                            board[slotOrder[selectedIndex2]][selectedIndex3] = (byte) ((int[]) itemLists[2].elementAt(cursorIndex))[0];
                            if (oldItem != -1) {
                                addItemValue(1, oldItem, 1);
                            }
                            applyEquipmentBonus(unitStats, slotOrder[selectedIndex2], 0);
                            if (selectedIndex3 == 3) {
                                // Slot-3 items set the unit's frame and flags: 56 gives frame 8,
                                // 57 gives 9 with accessoryFlag 1, 58 gives 11, 59 gives 12 with
                                // blockBytes 2, and 60 gives 13. An emptied slot uses frame 10.
                                if ((byte) ((int[]) itemLists[2].elementAt(cursorIndex))[0] == 56) {
                                    equipFrames[slotOrder[selectedIndex2]][3] = 8;
                                    blockBytes[slotOrder[selectedIndex2]] = 1;
                                    accessoryFlag = 0;
                                    elementIndex = 0;
                                    animFrame = 0;
                                } else if ((byte) ((int[]) itemLists[2].elementAt(cursorIndex))[0] == 57) {
                                    equipFrames[slotOrder[selectedIndex2]][3] = 9;
                                    blockBytes[slotOrder[selectedIndex2]] = 1;
                                    accessoryFlag = 1;
                                    elementIndex = 1;
                                    animFrame = 0;
                                } else if ((byte) ((int[]) itemLists[2].elementAt(cursorIndex))[0] == 58) {
                                    equipFrames[slotOrder[selectedIndex2]][3] = 11;
                                    blockBytes[slotOrder[selectedIndex2]] = 1;
                                    accessoryFlag = 0;
                                    elementIndex = 2;
                                    animFrame = 0;
                                } else if ((byte) ((int[]) itemLists[2].elementAt(cursorIndex))[0] == 59) {
                                    // Item 59 can lower the maxima, so the current values are
                                    // clamped after the bonus pass.
                                    if (unitStats[slotOrder[selectedIndex2]][0] > unitStats[slotOrder[selectedIndex2]][1]) {
                                        unitStats[slotOrder[selectedIndex2]][0] = unitStats[slotOrder[selectedIndex2]][1];
                                    }
                                    if (unitStats[slotOrder[selectedIndex2]][2] > unitStats[slotOrder[selectedIndex2]][3]) {
                                        unitStats[slotOrder[selectedIndex2]][2] = unitStats[slotOrder[selectedIndex2]][3];
                                    }
                                    equipFrames[slotOrder[selectedIndex2]][3] = 12;
                                    blockBytes[slotOrder[selectedIndex2]] = 2;
                                    accessoryFlag = 0;
                                    elementIndex = 3;
                                    animFrame = 0;
                                } else if ((byte) ((int[]) itemLists[2].elementAt(cursorIndex))[0] == 60) {
                                    equipFrames[slotOrder[selectedIndex2]][3] = 13;
                                    blockBytes[slotOrder[selectedIndex2]] = 1;
                                    accessoryFlag = 0;
                                    elementIndex = 4;
                                    animFrame = 0;
                                }
                            }
                            this.state = -88;
                            break;
                        }
                        state2 = 1;
                        break;
                    }
                    state2 = 0;
                }
                break;
            case -23:
                if (isConfirmKey()) {
                    clearPending();
                    engine.playSound(clickSound);
                    // Each confirm moves to the next queued member and applies its growth step.
                    // cutsceneData[member][stage − 1] lists (skill, new level) pairs that are
                    // written into effectTable, and then the stage advances. The screen closes
                    // only after the last member.
                    if (selectedIndex2 != levelUpQueue.length - 1) {
                        selectedIndex2++;
                        for (int i = 0; i < cutsceneData[levelUpQueue[selectedIndex2]][growthStage[levelUpQueue[selectedIndex2]] - 1].length; i++) {
                            effectTable[levelUpQueue[selectedIndex2]][cutsceneData[levelUpQueue[selectedIndex2]][growthStage[levelUpQueue[selectedIndex2]] - 1][i][0]] = (short) cutsceneData[levelUpQueue[selectedIndex2]][growthStage[levelUpQueue[selectedIndex2]]
                                    - 1][i][1];
                        }
                        growthStage[levelUpQueue[selectedIndex2]]++;
                        break;
                    }
                    if (pendingOrder == 1) {
                        pendingOrder = 0;
                        selectedIndex3 = chapterIndex;
                        chapterIndex = 0;
                        initMode(chapterIndex);
                        selectedIndex2 = 0;
                        animFrame = 0;
                        state2 = 0;
                        engine.showText(dialogs[chapterIndex][1][selectedIndex3], 214);
                        engine.dialogDelay = 6;
                    } else {
                        returnToField();
                        resumeField();
                    }
                    engine.flush();
                    clearPending();
                }
                break;
            case -22:
                if (isConfirmKey()) {
                    // battleResult 0 returns to the skill list, 3 lets the enemies plan and 4 ends
                    // the battle. Other values ignore confirm.
                    switch (battleResult) {
                        case 0:
                            this.state = -80;
                            break;
                        case 3:
                            dirtyFlag = true;
                            planMoves();
                            break;
                        case 4:
                            this.state = -10;
                            battleImages = null;
                            overlayImage = null;
                            // Items still reserved in pendingItems are returned first. Then the
                            // temporary bonuses are subtracted before their counters are zeroed.
                            for (int i = 0; i < pendingItems.length; i++) {
                                if (pendingItems[i][0] == 1) {
                                    addItemValue(0, pendingItems[i][1], 1);
                                    pendingItems[i][0] = 0;
                                }
                            }
                            for (int i = 0; i < cellMap.length; i++) {
                                baseStats[i][5] -= attackBonus2[i];
                                baseStats[i][4] -= defenseBonus[i];
                                attackBonus2[i] = 0;
                                attackFlag[i] = 0;
                                defenseBonus[i] = 0;
                                countdownB[i] = 0;
                                actionFlags[i] = 0;
                                holdTimers[i] = 0;
                            }
                            selectedIndex2 = 6;
                            animFrame = 0;
                            engine.reset();
                            resumeField();
                            engine.flush();
                            break;
                        default:
                            break;
                    }
                }
                break;
            case -19:
                if (isConfirmKey()) {
                    clearPending();
                    if (selectedIndex3 == 0) {
                        // Pages 4 and 5 are forges and open the recipe screen with recipe set 0 or
                        // 1. All other pages open the buy list.
                        if (currentPage != 4 && currentPage != 5) {
                            openBuyList();
                        } else {
                            this.state = -82;
                            state2 = 0;
                            selectedIndex2 = 0;
                            selectedIndex3 = 0;
                            ammo = 0;
                            game.slideOffset = 0;
                            fontSize = 3;
                            if (currentPage == 4) {
                                subMode = 0;
                            } else if (currentPage == 5) {
                                subMode = 1;
                            }
                        }
                        engine.playSound(clickSound);
                        System.gc();
                        break;
                    }
                    if (selectedIndex3 == 2) {
                        // When the main menu list opened this shop, both back and entry 2 return
                        // to that list at the remembered position. Otherwise they go to the field.
                        if (fromShopMenu == 1) {
                            menuLabels = new String[]{"\u8d2d  \u4e70  \u836f  \u54c1", "\u5962  \u4f88  \u54c1",
                                    "\u5236  \u4f5c  \u9632  \u5177", "\u6253  \u9020  \u88c5  \u5907",
                                    "\u8d2d  \u4e70  \u5e03  \u6599", "\u8d2d  \u4e70  \u77f3  \u6750"};
                            this.state = -112;
                            selectedIndex3 = lastState;
                            fromShopMenu = 1;
                            engine.playSound(clickSound);
                            System.gc();
                            clearPending();
                            break;
                        }
                        menuLabels = null;
                        returnToField();
                        cursorPos = 1;
                        System.gc();
                        clearPending();
                        break;
                    }
                    if (selectedIndex3 == 1) {
                        openSellList();
                        engine.playSound(clickSound);
                        System.gc();
                    }
                    break;
                }
                if (key == -7) {
                    if (fromShopMenu == 1) {
                        menuLabels = new String[]{"\u8d2d  \u4e70  \u836f  \u54c1", "\u5962  \u4f88  \u54c1",
                                "\u5236  \u4f5c  \u9632  \u5177", "\u6253  \u9020  \u88c5  \u5907",
                                "\u8d2d  \u4e70  \u5e03  \u6599", "\u8d2d  \u4e70  \u77f3  \u6750"};
                        this.state = -112;
                        selectedIndex3 = lastState;
                        fromShopMenu = 1;
                        engine.playSound(clickSound);
                        System.gc();
                        clearPending();
                        break;
                    }
                    menuLabels = null;
                    returnToField();
                    cursorPos = 1;
                    System.gc();
                    clearPending();
                    break;
                }
                if (key == -1) {
                    clearPending();
                    selectedIndex3--;
                    if (selectedIndex3 < 0) {
                        selectedIndex3 = (byte) (menuLabels.length - 1);
                    }
                    break;
                }
                if (key == -2) {
                    clearPending();
                    selectedIndex3++;
                    if (selectedIndex3 > menuLabels.length - 1) {
                        selectedIndex3 = 0;
                    }
                }
                break;
            case -16:
                if (isConfirmKey()) {
                    // passMap rows are (item id, kind). Kind 0 adds to list 0 and kind 1 adds to
                    // list 6.
                    byte[] slotTypes = {0, 6};
                    for (int i = 0; i < passMap.length; i++) {
                        addItemValue(slotTypes[passMap[i][1]], passMap[i][0], 1);
                    }
                    prepareRound();
                    clearPending();
                }
                break;
            case -10:
                engine.playSound(key);
                break;
            case 21:
                handleScreen21Keys();
                break;
            case 22:
                handleScreen22Keys();
                break;
            case 23:
                handleScreen23Keys();
                break;
            case 24:
                if (isConfirmKey()) {
                    clearPending();
                    // On the region map (battleResult 0), entries 1, 6 and 7 open town maps 1, 2
                    // and 3. battleResult then holds the town number, which disables these
                    // branches.
                    if (selectedIndex2 == 1 && battleResult == 0) {
                        paused = true;
                        battleResult = 1;
                        animFrame = 0;
                        selectedIndex2 = 0;
                        menuLabels = new String[]{"\u6768\u4e8e\u754f\u5bb6", " \u5e03 \u6599 \u5e97", "  \u836f    \u94fa ",
                                "  \u9152    \u697c ", "\u738b\u9756\u4e4b\u5b85", " \u94c1 \u5320 \u94fa",
                                " \u82b1    \u5e97"};
                        // The old frames are released and the collector runs before the new map
                        // image and its two scaled frames are built.
                        shopFrames = null;
                        backgrounds[1] = GameCanvas.loadImage("/map/1.png");
                        System.gc();
                        shopFrames = new Image[2];
                        for (int i = 0; i < shopFrames.length; i++) {
                            shopFrames[i] = scaleImage(backgrounds[1], eventMap[i][0], eventMap[i][1]);
                        }
                        break;
                    }
                    if (selectedIndex2 == 6 && battleResult == 0) {
                        paused = true;
                        selectedIndex2 = 0;
                        battleResult = 2;
                        animFrame = 0;
                        menuLabels = new String[]{"  \u836f    \u94fa ", "  \u9152    \u697c ", " \u5927 \u5b85 \u9662",
                                " \u94c1 \u5320 \u94fa"};
                        shopFrames = null;
                        backgrounds[1] = GameCanvas.loadImage("/map/2.png");
                        System.gc();
                        shopFrames = new Image[2];
                        for (int i = 0; i < shopFrames.length; i++) {
                            shopFrames[i] = scaleImage(backgrounds[1], eventMap[i][0], eventMap[i][1]);
                        }
                        break;
                    }
                    if (selectedIndex2 == 7 && battleResult == 0) {
                        paused = true;
                        selectedIndex2 = 0;
                        battleResult = 3;
                        animFrame = 0;
                        menuLabels = new String[]{"\u4e1c\u6e56\u4e66\u9662", "  \u9152    \u697c ", "  \u836f    \u94fa ",
                                " \u4e1c \u7801 \u5934", " \u5357 \u7801 \u5934", " \u94c1 \u5320 \u94fa"};
                        shopFrames = null;
                        backgrounds[1] = GameCanvas.loadImage("/map/3.png");
                        System.gc();
                        shopFrames = new Image[2];
                        for (int i = 0; i < shopFrames.length; i++) {
                            shopFrames[i] = scaleImage(backgrounds[1], eventMap[i][0], eventMap[i][1]);
                        }
                    }
                    break;
                }
                // Back or key 0 (code 48) closes the map and frees its images. -1 and -3 move
                // back, -2 and -4 move forward, both wrapping.
                if (key != -7 && key != 48) {
                    if (key != -1 && key != -3) {
                        if (key != -2 && key != -4) {
                            break;
                        }
                        clearPending();
                        selectedIndex2++;
                        if (selectedIndex2 > menuLabels.length - 1) {
                            selectedIndex2 = 0;
                        }
                        break;
                    }
                    clearPending();
                    selectedIndex2--;
                    if (selectedIndex2 < 0) {
                        selectedIndex2 = (byte) (menuLabels.length - 1);
                    }
                    break;
                }
                returnToField();
                clearPending();
                shopFrames = null;
                paused = false;
                backgrounds = null;
                break;
            case 25:
                handleItemListKeys();
                break;
            case 40:
                clearPending();
                // With slots[0] at 0, any key leaves for state -11. With 1, only -6, key 5 (code
                // 53) or -5 start chapter 5.
                if (game.slots[0] == 0) {
                    this.state = -11;
                    battleImages = null;
                    break;
                }
                if (game.slots[0] == 1 && (key == -6 || key == 53 || key == -5)) {
                    chapterIndex = 5;
                    initMode(chapterIndex);
                    selectedIndex2 = 0;
                    selectedIndex3 = 0;
                    animFrame = 0;
                    engine.showText(dialogs[chapterIndex][1][selectedIndex3], 214);
                    engine.dialogDelay = 6;
                }
                break;
            case 41:
                if (isConfirmKey()) {
                    // Entry 0 reloads through the loading screen. Any other entry goes to the
                    // title screen and reloads its images.
                    if (facing == 0) {
                        game.loadStage = 1;
                        game.flush();
                        loadingImages = new Image[4];
                        for (int i = 0; i < loadingImages.length; i++) {
                            loadingImages[i] = GameCanvas.loadImage(new StringBuffer().append("/loading/").append(i).append(".png").toString());
                        }
                        game.unloadImages();
                        break;
                    }
                    this.state = 0;
                    menuLabels = null;
                    buffImages = null;
                    backgrounds = null;
                    prepareTitleScreen();
                    donghuaFrames = null;
                    donghuaFrames = new Image[24];
                    for (int i = 0; i < donghuaFrames.length; i++) {
                        donghuaFrames[i] = GameCanvas.loadImage(new StringBuffer().append("/donghua/").append(i).append(".png").toString());
                    }
                    game.menuImages = new Image[13];
                    for (int i = 0; i < game.menuImages.length; i++) {
                        game.menuImages[i] = GameCanvas.loadImage(new StringBuffer().append("/menu/").append(i).append(".png").toString());
                    }
                    break;
                }
                if (key == -1) {
                    if (facing != 0) {
                        facing--;
                    }
                    break;
                }
                if (key == -2 && facing != menuLabels.length - 1) {
                    facing++;
                }
                break;
            case 45:
                if (isConfirmKey()) {
                    // Each confirm raises the next party member. After the last one, levels are
                    // recorded and reserve members catch up.
                    if (animFrame != slotOrder.length - 1) {
                        animFrame++;
                        levelUp(cellMap[slotOrder[animFrame]][0]);
                        break;
                    }
                    for (int i = 0; i < slotOrder.length; i++) {
                        recordLevel(unitStats[cellMap[slotOrder[i]][0]][8]);
                    }
                    // Member ids are sorted by [8], highest first, with a bubble sort, so
                    // sorted[0] holds the top value. Values 12, 15 and 10 put the 15 first.
                    byte[] sorted = new byte[slotOrder.length];
                    for (byte k = 0; k < sorted.length; k++) {
                        sorted[k] = (byte) cellMap[slotOrder[k]][0];
                    }
                    for (byte n = (byte) sorted.length; n > 0; n--) {
                        for (byte j = 0; j < n - 1; j++) {
                            if (baseStats[sorted[j + 1]][8] > baseStats[sorted[j]][8]) {
                                byte tmp = sorted[j];
                                sorted[j] = sorted[j + 1];
                                sorted[j + 1] = tmp;
                            }
                        }
                    }
                    // Each reserve member below the top value gets one levelUp. With a top of 15,
                    // a reserve at 13 is raised once and a reserve at 15 is not raised.
                    for (int i = 0; i < reserveMembers.length; i++) {
                        if (unitStats[reserveMembers[i]][8] < baseStats[sorted[0]][8]) {
                            levelUp(reserveMembers[i]);
                        }
                    }
                    battleResult = 1;
                    this.state = 65;
                }
                break;
            case 50:
                if (isConfirmKey()) {
                    // The first confirm (battleResult 0 to 1) collects rewards and adds bonus2
                    // gold. It also counts flagCounters[3] down, or sets cursorX when that counter
                    // is already 0 and flagCounters[2] is not 1. The second confirm shows drops in
                    // state -16 if there are any, and otherwise starts the next round.
                    if (battleResult != 1) {
                        battleResult++;
                        if (flagCounters[3] != 0) {
                            flagCounters[3]--;
                        } else if (flagCounters[2] != 1) {
                            cursorX = 1;
                        }
                        collectRewards();
                        gold += bonus2;
                        clearPending();
                        break;
                    }
                    if (dropCount > 0) {
                        this.state = -16;
                        clearPending();
                        break;
                    }
                    prepareRound();
                    clearPending();
                }
                break;
            case 55:
                handleScreen55Keys();
                break;
            case 100:
                clearPending();
                if (state2 == 0) {
                    if (isConfirmKey()) {
                        state2 = 1;
                        engine.playSound(clickSound);
                        break;
                    }
                    if (key == -7) {
                        // When state -126 opened this screen (pendingAction 1), back returns
                        // there.
                        if (this.pendingAction == 1) {
                            this.state = -126;
                            state2 = 0;
                            this.pendingAction = 0;
                            break;
                        }
                        returnToField();
                        selectedIndex2 = 0;
                        selectedIndex3 = 0;
                        animFrame = 0;
                        state2 = 0;
                    }
                }
                break;
            case 110:
                if (isConfirmKey()) {
                    clearPending();
                    if (state2 == 1) {
                        state2 = 2;
                        break;
                    }
                    if (state2 == 2) {
                        state2 = 0;
                        engine.playSound(clickSound);
                        break;
                    }
                    // State2 3 leaves through the loading screen (state 127). rollRandom(12) picks
                    // its frame.
                    if (state2 == 3) {
                        this.state = 127;
                        game.loadingImage = GameCanvas.loadImage("/loading.png");
                        game.loadingFrame = (byte) rollRandom(12);
                        game.loadAll();
                        new GameLoader(this, 4);
                        break;
                    }
                    switch (selectedIndex3) {
                        case 0:
                            chapterIndex = 0;
                            initMode(chapterIndex);
                            selectedIndex2 = 0;
                            selectedIndex3 = 0;
                            animFrame = 0;
                            state2 = 0;
                            engine.showText(dialogs[chapterIndex][1][selectedIndex3], 214);
                            engine.dialogDelay = 6;
                            break dispatch;
                        case 1:
                            // selectedIndex2 1 is a sub-view of entry 1. Confirm or back closes it
                            // first.
                            if (selectedIndex2 == 1) {
                                selectedIndex2 = 0;
                                break dispatch;
                            }
                            menuLabels = null;
                            returnToField();
                            clearPending();
                            resumeField();
                            break dispatch;
                        case 2:
                            // selectPlayable(14, 1) decides whether state 100 opens. Otherwise
                            // state2 1 and then 2 return to the menu.
                            if (selectPlayable(14, 1)) {
                                engine.playSound(clickSound);
                                selectedIndex2 = 0;
                                this.state = 100;
                                animFrame = 0;
                                state2 = 0;
                                this.pendingAction = 0;
                                break dispatch;
                            }
                            state2 = 1;
                            break dispatch;
                        case 3:
                            menuLabels = new String[]{"\u8d2d  \u4e70  \u836f  \u54c1", "\u5962  \u4f88  \u54c1",
                                    "\u5236  \u4f5c  \u9632  \u5177", "\u6253  \u9020  \u88c5  \u5907",
                                    "\u8d2d  \u4e70  \u5e03  \u6599", "\u8d2d  \u4e70  \u77f3  \u6750"};
                            this.state = -112;
                            fromShopMenu = 1;
                            engine.playSound(clickSound);
                            System.gc();
                            selectedIndex3 = 0;
                            break dispatch;
                        case 4:
                            if (game.muted) {
                                game.muted = false;
                                break dispatch;
                            }
                            game.muted = true;
                            break dispatch;
                        case 5:
                            this.state = -113;
                            selectedIndex3 = 0;
                            fontSize = 4;
                            game.slideOffset = 0;
                            engine.showText(dialogLines[selectedIndex3][1], 184);
                            engine.dialogDelay = 4;
                            break dispatch;
                        case 6:
                            state2 = 3;
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == -7) {
                    clearPending();
                    if (state2 == 1) {
                        state2 = 2;
                        break;
                    }
                    if (state2 == 2) {
                        state2 = 0;
                        engine.playSound(clickSound);
                        break;
                    }
                    if (selectedIndex2 == 1) {
                        selectedIndex2 = 0;
                        break;
                    }
                    menuLabels = null;
                    returnToField();
                    resumeField();
                    clearPending();
                    break;
                }
                if (key == -1) {
                    clearPending();
                    selectedIndex3--;
                    if (selectedIndex3 < 0) {
                        selectedIndex3 = (byte) (menuLabels.length - 1);
                    }
                    break;
                }
                if (key == -2) {
                    clearPending();
                    selectedIndex3++;
                    if (selectedIndex3 > menuLabels.length - 1) {
                        selectedIndex3 = 0;
                    }
                }
                break;
            case 111:
                if (isConfirmKey()) {
                    clearPending();
                    switch (selectedIndex3) {
                        case 0:
                            this.state = -88;
                            selectedIndex3 = 0;
                            break dispatch;
                        case 1:
                            state2 = 0;
                            attackBonus = 0;
                            emptyOffset = 0;
                            openItemMenu();
                            break dispatch;
                        case 2:
                            itemLists[4].removeAllElements();
                            skillOwner = slotOrder[selectedIndex2];
                            savedMember = selectedIndex2;
                            prepareItem(slotOrder[selectedIndex2]);
                            loadItems(skillOwner, selectedIndex2);
                            this.state = -80;
                            emptyOffset = 0;
                            battleMode = 0;
                            hpValue = 0;
                            cursorIndex = 0;
                            menuIndex = 4;
                            game.slideOffset = 0;
                            if (itemLists[4].size() > 0) {
                                startScroll(new StringBuffer().append("\u6cd5\u529b\u6d88\u8017")
                                        .append(bonusTable[((int[]) itemLists[4].elementAt(cursorIndex))[0]][effectTable[skillOwner][((int[]) itemLists[4]
                                        .elementAt(cursorIndex))[0]] - 1]).append("\u70b9 ")
                                        .append(statusTable[((int[]) itemLists[4].elementAt(cursorIndex))[0]][0])
                                        .append(bonusTable2[((int[]) itemLists[4].elementAt(cursorIndex))[0]][effectTable[skillOwner][((int[]) itemLists[4]
                                        .elementAt(cursorIndex))[0]] - 1])
                                        .append(statusTable[((int[]) itemLists[4].elementAt(cursorIndex))[0]][1]).toString(), 60,
                                        233 - emptyOffset, 120, 80);
                            }
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == -7) {
                    // Leaving the party menu applies mode 1 to all four members.
                    for (int i = 0; i < 4; i++) {
                        applyEquipmentBonus(unitStats, i, 1);
                    }
                    menuLabels = null;
                    game.menuPage = 0;
                    returnToField();
                    engine.flush();
                    clearPending();
                    break;
                }
                if (key == -1) {
                    clearPending();
                    selectedIndex3--;
                    if (selectedIndex3 < 0) {
                        selectedIndex3 = (byte) (menuLabels.length - 1);
                    }
                    fightState = 1;
                    break;
                }
                if (key == -2) {
                    clearPending();
                    selectedIndex3++;
                    if (selectedIndex3 > menuLabels.length - 1) {
                        selectedIndex3 = 0;
                    }
                    downPressed = 1;
                    break;
                }
                if (key == -3) {
                    if (selectedIndex2 != 0) {
                        selectedIndex2--;
                    } else {
                        selectedIndex2 = (byte) (slotOrder.length - 1);
                    }
                    clearPending();
                    break;
                }
                if (key == -4) {
                    if (selectedIndex2 != slotOrder.length - 1) {
                        selectedIndex2++;
                    } else {
                        selectedIndex2 = 0;
                    }
                    clearPending();
                    break;
                }
                // Key 1 (code 49) opens the main quest list and key 3 (code 51) the side list.
                // loadHelp fills the texts that are freed again on close.
                if (key == 49) {
                    engine.playSound(clickSound);
                    cursorPos = -1;
                    this.state = -79;
                    initBattleLabels();
                    questStage = 0;
                    loadHelp();
                    fontSize = 4;
                    selectedIndex3 = (byte) (mapSize - 1);
                    if (mapSize > 2) {
                        ammo = (byte) (mapSize - 1 - 2);
                    } else {
                        ammo = 0;
                    }
                    engine.showText(helpLines[(byte) (mapSize - 1)], 184);
                    engine.dialogDelay = 4;
                    clearPending();
                    break;
                }
                if (key == 51) {
                    engine.playSound(clickSound);
                    cursorPos = -1;
                    this.state = -79;
                    initBattleLabels();
                    questStage = 1;
                    loadHelp();
                    hpValue = 0;
                    cursorIndex = 0;
                    menuIndex = 4;
                    if (itemLists[5].size() != 0 && (byte) ((int[]) itemLists[5].elementAt(cursorIndex))[1] != -2) {
                        engine.showText(sideQuestTexts[(byte) ((int[]) itemLists[5].elementAt(cursorIndex))[0]][(byte) ((int[]) itemLists[5]
                                .elementAt(cursorIndex))[1]], 184);
                        engine.dialogDelay = 4;
                    }
                    clearPending();
                    break;
                }
                if (key == 48) {
                    // mapLinks[mapIndex] at -2 means no map here and shows an error. At -1 the map
                    // comes from mapLinks[linkIndex]. Any other value is the map itself.
                    // musicTrack follows the chosen map.
                    if (engine.mapLinks[engine.mapIndex] == -2) {
                        engine.textFlags = 1;
                        engine.waitTimer = 11;
                        errorLines = new String[1];
                        errorLines[0] = "\u4e0d\u80fd\u6253\u5f00\u5730\u56fe";
                        messageFlag = 1;
                        cursorFlag = -1;
                    } else if (engine.mapLinks[engine.mapIndex] == -1) {
                        selectedIndex2 = engine.mapLinks[engine.linkIndex];
                        musicTrack = selectedIndex2;
                        this.state = 24;
                        menuLabels = new String[]{"\u540e\u5c71\u8001\u5b85", " \u6cd7 \u6c34 \u9547", "  \u897f    \u90ca ",
                                "  \u5357    \u90ca ", "  \u4e1c    \u90ca ", " \u6df1 \u5e7d \u6797",
                                " \u674f \u82b1 \u6751", " \u4e1c \u6e56 \u9547", "  \u4ed9    \u5c9b "};
                        battleResult = 0;
                        backgrounds = new Image[2];
                        backgrounds[0] = GameCanvas.loadImage("/map/0.png");
                        cursorFx = GameCanvas.loadImage("/finger.png");
                        startScroll("\u63091\u548c3\u952e\u6253\u5f00\u4efb\u52a1\u5217\u8868\uff1b\u63090\u952e\u6253\u5f00\u5730\u56fe",
                                18, 298, 204, 80);
                    } else {
                        selectedIndex2 = engine.mapLinks[engine.mapIndex];
                        musicTrack = selectedIndex2;
                        this.state = 24;
                        menuLabels = new String[]{"\u540e\u5c71\u8001\u5b85", " \u6cd7 \u6c34 \u9547", "  \u897f    \u90ca ",
                                "  \u5357    \u90ca ", "  \u4e1c    \u90ca ", " \u6df1 \u5e7d \u6797",
                                " \u674f \u82b1 \u6751", " \u4e1c \u6e56 \u9547", "  \u4ed9    \u5c9b "};
                        battleResult = 0;
                        backgrounds = new Image[2];
                        backgrounds[0] = GameCanvas.loadImage("/map/0.png");
                        cursorFx = GameCanvas.loadImage("/finger.png");
                        startScroll("\u63091\u548c3\u952e\u6253\u5f00\u4efb\u52a1\u5217\u8868\uff1b\u63090\u952e\u6253\u5f00\u5730\u56fe",
                                18, 298, 204, 80);
                    }
                    clearPending();
                }
                break;
            default:
                break;
        }
        // Whatever the screen did, a confirm key is cleared afterwards so one press acts only
        // once.
        if (isConfirmKey()) {
            clearPending();
        }
    }
}
