import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameState extends BaseCanvas {

    byte mode;
    RecordStore recordStore;
    private byte[][] grid;
    short[][] board;
    GameCanvas game;
    GameRoot engine;
    byte state;
    byte state2;
    byte selectedIndex2;
    byte battleResult;
    byte selectedIndex3;
    short animFrame;
    private int bonus2;
    private short[][] cellMap;
    String[] menuLabels;
    Image[] backgroundFrames;
    private Image backdrop;
    private byte prevPage;
    private int cameraRow;
    private byte cancelFlag;
    byte pendingAction;
    private byte animPhaseB;
    /** 对话框边角图片 */
    Image bgImage;
    private byte inventoryIndex;
    private byte elementIndex;
    byte itemSel;
    private byte defaultIndex;
    private byte[][][][] cutsceneData;
    private int[][] healAmounts;
    private short[] drawOrder;
    byte fontSize;
    byte jumpTimer;
    private byte bonusTier;
    private byte bonusCount;
    byte glowTimer;
    byte currentPage;
    private byte combo;
    int[][] unitStats;
    private short[] colOffsets;
    private byte[][] spawnTable;
    private int[][] baseStats;
    byte[][] cellAttrs;
    private byte[][] gridDefs;
    private byte unitCount;
    private byte[] animIds;
    private byte[] frameIds;
    private byte attackMode;
    private byte selectedUnit;
    private byte actor3;
    byte[] slotOrder;
    byte[] actionQueue;
    private byte[][] actionTable;
    private byte[] actionFlags;
    private int[] timers;
    private byte[] holdTimers;
    private int[] attackBonus2;
    private int[] defenseBonus;
    private byte[] attackFlag;
    private byte[] countdownB;
    private byte[][][] cellFlags;
    private byte[] animFrames;
    private byte[][][] animationData;
    private String[][] itemNames2;
    private String[][] choiceTable;
    private byte hudMode;
    private short bestLap;
    private int elapsed;
    private byte autoPlay;
    private Image[] fishImages;
    private byte[] auxBuffer;
    private short[][] effectTable;
    private int bonusTotal;
    private int slotCount;
    int[] counterTable;
    private short[][] equipStats;
    private byte[][] itemTable;
    private byte fastForward;
    private byte[][] passMap;
    byte difficulty;
    private byte alarm;
    byte cursorX;
    byte chapterIndex;
    /** 对话文本 */
    String[][][] dialogs;
    private byte pendingOrder;

    /**
     * Draws a framed box exactly w by h. MIDP drawRect outlines width+1 by height+1 pixels, so
     * passing w - 1 and h - 1 keeps the outer border inside the box. The two inner rectangles are
     * inset by 1 and 2 pixels.
     */
    final void drawDialogFrame(final int sx, final int sy, final int w, final int h) {
        graphics.setColor(0x97a995);
        graphics.fillRect(sx, sy, w, h);
        graphics.setColor(0);
        graphics.drawRect(sx, sy, w - 1, h - 1);
        graphics.drawRect(sx + 2, sy + 2, w - 5, h - 5);
        graphics.setColor(0xe5d1a7);
        graphics.drawRect(sx + 1, sy + 1, w - 3, h - 3);

        //底部
        graphics.drawImage(bgImage, sx, sy + 15 + h - 22, Graphics.TOP | Graphics.LEFT);
        directGraphics.drawImage(bgImage, sx + w - 8, sy + 15 + h - 22, Graphics.TOP | Graphics.LEFT, 8192);

        //顶部
        directGraphics.drawImage(bgImage, sx, sy, Graphics.TOP | Graphics.LEFT, 16384);
        directGraphics.drawImage(bgImage, sx + w - 8, sy, Graphics.TOP | Graphics.LEFT, 180);
    }

    /**
     * 切换游戏页面时调用，根据当前游戏页面，决定具体的操作
     */
    final void resetState() {
        // 商店菜单项
        final String[] menuStrings = { "\u8d2d \u4e70", "\u953b \u9020", "\u7f1d \u7eab", "\u51fa \u552e", "\u79bb \u5f00" };
        // Pages 0 to 3 show menu entry 0 first, page 4 shows entry 1, and page 5 shows entry 2.
        // Entries 3 and 4 always follow.
        final byte[] offsets = new byte[] { 0, 0, 0, 0, 1, 2 }; // 页面在标题数组内的偏移
        glowTimer = -1;

        // prevPage records the page being set up.
        switch (prevPage = currentPage) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                animPhaseB = 10;
                state = -19;
                menuLabels = new String[] { menuStrings[offsets[currentPage]], menuStrings[3], menuStrings[4] };
                fontSize = 7;
                return;
            case 6:
                engine.setGraphics(graphics);
                selectedIndex2 = 0;
                state = 100;
                animFrame = 0;
                state2 = 0;
                return;
            case 7:
                state = 23;
                game.image = GameCanvas.loadImage("/minigame/yuanbao.png");
                backdrop = GameCanvas.loadImage("/minigame/0.png");
                state2 = 0;
                return;
            case 8:
                state = 21;
                autoPlay = 0;
                bestLap = 0;
                elapsed = 0;
                animFrame = 0;
                backdrop = GameCanvas.loadImage("/minigame/1.png");
                game.image = GameCanvas.loadImage("/minigame/flash.png");
                fishImages = new Image[2];
                for (int i = 0; i < fishImages.length; i++) {
                    fishImages[i] = GameCanvas.loadImage("/minigame/diaoyu_" + i + ".png");
                }

                state2 = 0;
                return;
            case 9:
                state = 22;
                final byte[] data = loadBytes(8);
                columnCount = 2;
                itemNames2 = parseStrings(data);
                choiceTable = parseStrings(data);
                hudMode = (byte) GameCanvas.randomInt(2);
                selectedIndex3 = 0;
                buildFormation();
                state2 = 0;
                combo = 0;
                return;
            case 10:
                state = 100;
                animFrame = 0;
                state2 = 0;
                // Page 10 falls through to the default case, which does nothing more.
                pendingAction = 1;
            default:
        }
    }

    /**
     * 切换上一个单位或敌人
     */
    private void selectPrevious() {
        --actor3;
        // actor3 cycles only through the enemy cells, from unitCount to cellMap.length - 1,
        // wrapping at both ends.
        if (actor3 < unitCount) {
            actor3 = (byte) (cellMap.length - 1);
        }

        // With a single enemy there is nothing to switch to, so no refresh is done.
        if (cellMap.length - unitCount > 1) {
            updateAttribute(actionTable[selectedUnit][0], cameraRow, selectedUnit, actor3);
        }
    }

    /**
     * 切换下一个单位或敌人
     */
    private void selectNext() {
        ++actor3;
        if (actor3 > (byte) (cellMap.length - 1)) {
            actor3 = unitCount;
        }

        if (cellMap.length - unitCount > 1) {
            updateAttribute(actionTable[selectedUnit][0], cameraRow, selectedUnit, actor3);
        }
    }

    /**
     * 收集被激活的对象
     */
    private void collectActiveSlots() {
        byte count = 0;

        for (int i = 0; i < unitCount; ++i) {
            if (baseStats[i][0] > 0) {
                ++count;
            }
        }

        actionTable = null;
        // actionTable is rebuilt with one column holding the indexes of units whose [0] is above
        // 0. Its earlier columns are discarded.
        actionTable = new byte[count][1];
        int i = 0;

        for (int i1 = 0; i1 < unitCount; ++i1) {
            if (baseStats[i1][0] > 0) {
                actionTable[i][0] = (byte) i1;
                ++i;
            }
        }

        for (int i1 = 0; i1 < actionTable.length; ++i1) {
            // Listed units whose [8] is below itemSel receive bonusTotal in [10].
            if (baseStats[actionTable[i1][0]][8] < itemSel) {
                baseStats[actionTable[i1][0]][10] += bonusTotal;
            }
        }
    }

    /**
     * 找出属性[8]小于56且等于 auxBuffer*5 的单位，更新其 effectTable 并推进 auxBuffer
     *
     * @param  stats     单位属性数组
     * @param  targetIds 待检查的单位
     * @param  actorIds  待检查的单位（属性取自 unitStats）
     * @param  mode      0 targetIds 为单位id 1 targetIds 为 cellMap 下标
     */
    private void refreshTargets(final int[][] stats, final byte[] targetIds, final byte[] actorIds, final int mode) {
        animIds = null;
        frameIds = null;
        byte count = 0;
        if (mode == 0) {
            for (int i = 0; i < targetIds.length; ++i) {
                // A unit matches only when attribute [8] is below 56 and equals auxBuffer * 5. For
                // example, auxBuffer 3 matches only when [8] is 15. A matching auxBuffer entry
                // must be at least 1, because row auxBuffer - 1 of cutsceneData is read below.
                if (stats[targetIds[i]][8] < 56 && stats[targetIds[i]][8] == auxBuffer[targetIds[i]] * 5) {
                    ++count;
                }
            }
            animIds = new byte[count];
            int index = 0;

            for (int i2 = 0; i2 < targetIds.length; ++i2) {
                if (stats[targetIds[i2]][8] < 56 && stats[targetIds[i2]][8] == auxBuffer[targetIds[i2]] * 5) {
                    animIds[index] = targetIds[i2];
                    ++index;
                }
            }

            attackMode = 0;
        } else if (mode == 1) {
            for (int i1 = 0; i1 < targetIds.length; ++i1) {
                if (stats[cellMap[targetIds[i1]][0]][8] < 56 && stats[cellMap[targetIds[i1]][0]][8] == auxBuffer[cellMap[targetIds[i1]][0]] * 5) {
                    ++count;
                }
            }
            animIds = new byte[count];
            int index = 0;

            for (int i3 = 0; i3 < targetIds.length; ++i3) {
                if (stats[cellMap[targetIds[i3]][0]][8] < 56 && stats[cellMap[targetIds[i3]][0]][8] == auxBuffer[cellMap[targetIds[i3]][0]] * 5) {
                    animIds[index] = (byte) cellMap[targetIds[i3]][0];
                    ++index;
                }
            }

            attackMode = 1;
        }

        byte actorCount = 0;

        for (int i4 = 0; i4 < actorIds.length; ++i4) {
            if (unitStats[actorIds[i4]][8] < 56 && unitStats[actorIds[i4]][8] == auxBuffer[actorIds[i4]] * 5) {
                ++actorCount;
            }
        }

        frameIds = new byte[actorCount];
        int index = 0;

        for (int i1 = 0; i1 < actorIds.length; ++i1) {
            if (unitStats[actorIds[i1]][8] < 56 && unitStats[actorIds[i1]][8] == auxBuffer[actorIds[i1]] * 5) {
                frameIds[index] = actorIds[i1];
                ++index;
            }
        }
        if (frameIds != null) {
            for (int i1 = 0; i1 < frameIds.length; ++i1) {
                // Each cutsceneData row is a list of (index, value) pairs written into
                // effectTable. auxBuffer is then advanced so the same threshold does not match
                // again.
                for (int i5 = 0; i5 < cutsceneData[frameIds[i1]][auxBuffer[frameIds[i1]] - 1].length; ++i5) {
                    effectTable[frameIds[i1]][cutsceneData[frameIds[i1]][auxBuffer[frameIds[i1]] - 1][i5][0]] = cutsceneData[frameIds[i1]][auxBuffer[frameIds[i1]] - 1][i5][1];
                }
                ++auxBuffer[frameIds[i1]];
            }
        }

        if (animIds.length >= 1) {
            state = -23;
            animFrame = 0;
            selectedIndex2 = 0;
            // Only the first entry of animIds is applied here, and only its auxBuffer is advanced.
            for (int i1 = 0; i1 < cutsceneData[animIds[selectedIndex2]][auxBuffer[animIds[selectedIndex2]] - 1].length; ++i1) {
                effectTable[animIds[selectedIndex2]][cutsceneData[animIds[selectedIndex2]][auxBuffer[animIds[selectedIndex2]] - 1][i1][0]] = cutsceneData[animIds[selectedIndex2]][auxBuffer[animIds[selectedIndex2]] - 1][i1][1];
            }
            ++auxBuffer[animIds[selectedIndex2]];
            game.bgIndex = 0;
            engine.setGraphics(graphics);
        } else {
            if (pendingOrder == 1) {
                pendingOrder = 0;
                // selectedIndex3 takes the old chapterIndex before chapterIndex is reset to 0. The
                // message therefore reads dialogs[0][1][old chapterIndex].
                selectedIndex3 = chapterIndex;
                chapterIndex = 0;
                initMode(chapterIndex);
                selectedIndex2 = 0;
                animFrame = 0;
                state2 = 0;
                engine.showMessage(dialogs[chapterIndex][1][selectedIndex3], 214);
                engine.messageType = 6;
            } else {
                nextTurn();
                playPendingSound();
            }
            engine.refresh();
        }
    }

    /**
     * 统计达到升级条件的单位，恢复生命值为零的单位，并将战斗属性写回 unitStats
     */
    private void prepareRound() {
        slotOrder = null;
        actionQueue = null;

        byte count = 0;
        for (int i = 0; i < unitCount; i++)
            if ((baseStats[i][8] < itemSel) && baseStats[i][10] > counterTable[baseStats[i][8] - 1]) {
                count++;
            }
        slotOrder = new byte[count];
        int i = 0;
        for (int i1 = 0; i1 < unitCount; i1++)
            if ((baseStats[i1][8] < itemSel) && baseStats[i1][10] > counterTable[baseStats[i1][8] - 1]) {
                slotOrder[i] = (byte) i1;
                i++;
            }

        count = 0;
        for (int i1 = 0; i1 < cellAttrs[0].length; i1++)
            if (cellAttrs[0][i1] == 1) {
                count++;
            }
        // actionQueue and animIds are filled with the same list: the row 1 ids of columns whose
        // row 0 is 1.
        actionQueue = new byte[count];
        int i1 = 0;
        for (int i2 = 0; i2 < cellAttrs[0].length; i2++)
            if (cellAttrs[0][i2] == 1) {
                actionQueue[i1] = cellAttrs[1][i2];
                i1++;
            }

        count = 0;
        for (int i2 = 0; i2 < cellAttrs[0].length; i2++)
            if (cellAttrs[0][i2] == 1) {
                count++;
            }
        animIds = null;
        animIds = new byte[count];
        int i2 = 0;
        for (int i3 = 0; i3 < cellAttrs[0].length; i3++)
            if (cellAttrs[0][i3] == 1) {
                animIds[i2] = cellAttrs[1][i3];
                i2++;
            }

        if (slotOrder.length >= 1) {
            state = 45;
            for (int i3 = 0; i3 < unitCount; i3++) {
                if (baseStats[i3][0] <= 0) {
                    // Units at zero or less in [0] come back with 20% of [1], and [2] with 20% of
                    // [3], using integer division. For example, [1] = 95 gives 19.
                    baseStats[i3][0] = (short) (baseStats[i3][1] * 20 / 100);
                    baseStats[i3][2] = (short) (baseStats[i3][3] * 20 / 100);
                }
            }
            for (int i3 = 0; i3 < unitCount; i3++)
                System.arraycopy(baseStats[i3], 0, unitStats[cellMap[i3][0]], 0, baseStats[i3].length);
            for (int i3 = 0; i3 < unitCount; i3++) {
                if (board[cellMap[i3][0]][0] != -1) {
                    unitStats[cellMap[i3][0]][4] -= equipStats[board[cellMap[i3][0]][0]][0];
                }
                if (board[cellMap[i3][0]][1] != -1) {
                    unitStats[cellMap[i3][0]][5] -= equipStats[board[cellMap[i3][0]][1]][1];
                }
                if (board[cellMap[i3][0]][2] != -1) {
                    unitStats[cellMap[i3][0]][5] -= equipStats[board[cellMap[i3][0]][2]][1];
                }
                if (board[cellMap[i3][0]][3] != -1) {
                    unitStats[cellMap[i3][0]][1] -= equipStats[board[cellMap[i3][0]][3]][2];
                    unitStats[cellMap[i3][0]][3] -= equipStats[board[cellMap[i3][0]][3]][3];
                }
            }

            // animFrame is used as the index into slotOrder, so it must be 0 before levelUp picks
            // the first unit.
            animFrame = 0;
            levelUp(cellMap[slotOrder[animFrame]][0]);
            battleResult = 0;

            // Cells whose column 3 is 4 keep their animation frame.
            for (int i3 = 0; i3 < cellMap.length; i3++)
                if (cellMap[i3][3] != 4) {
                    animFrames[i3] = 0;
                }
        } else {
            // This is the same restore and write-back as the branch above, but with no level-up
            // sequence. The state goes straight to -11.
            for (int i3 = 0; i3 < unitCount; i3++) {
                if (baseStats[i3][0] <= 0) {
                    baseStats[i3][0] = (short) (baseStats[i3][1] * 20 / 100);
                    baseStats[i3][2] = (short) (baseStats[i3][3] * 20 / 100);
                }
            }
            for (int i3 = 0; i3 < unitCount; i3++)
                System.arraycopy(baseStats[i3], 0, unitStats[cellMap[i3][0]], 0, baseStats[i3].length);
            for (int i3 = 0; i3 < unitCount; i3++) {
                if (board[cellMap[i3][0]][0] != -1) {
                    unitStats[cellMap[i3][0]][4] -= equipStats[board[cellMap[i3][0]][0]][0];
                }
                if (board[cellMap[i3][0]][1] != -1) {
                    unitStats[cellMap[i3][0]][5] -= equipStats[board[cellMap[i3][0]][1]][1];
                }
                if (board[cellMap[i3][0]][2] != -1) {
                    unitStats[cellMap[i3][0]][5] -= equipStats[board[cellMap[i3][0]][2]][1];
                }
                if (board[cellMap[i3][0]][3] != -1) {
                    unitStats[cellMap[i3][0]][1] -= equipStats[board[cellMap[i3][0]][3]][2];
                    unitStats[cellMap[i3][0]][3] -= equipStats[board[cellMap[i3][0]][3]][3];
                }
            }
            engine.refresh();
            state = -11;
            backgroundFrames = null;
            playPendingSound();
        }
    }


    /**
     * 初始化战斗场景
     *
     * @param npcCount mode 为 1 时为敌方npc个数，mode 为 0 时为 spawnTable 的下标
     * @param npcId1 npc1 id
     * @param npcId2 npc2 id
     */
    final void initBattle(final int npcCount, final int npcId1, final int npcId2, final int chapterType) {
        // 重置累计值
        alarm = 0;
        bonusTotal = 0;

        //获取上阵单位个数
        byte partyCount = 0;
        for (int i = 0; i < cellAttrs[0].length; i++) {
            if (cellAttrs[0][i] == 0) {
                partyCount++;
            }
        }

        //获取敌方个数
        int i = 0;
        // A single party member always meets one enemy. For two members a roll below 2 gives one
        // enemy, below 5 two, otherwise three. Larger parties use thresholds 2 and 6 out of 10.
        if (mode == 0) {
            if (partyCount == 1)
                i = 1;
            else if (partyCount == 2) {
                final int roll = GameCanvas.randomInt(8);
                if (roll < 2)
                    i = 1;
                else if (roll < 5)
                    i = 2;
                else
                    i = 3;
            } else {
                final int roll = GameCanvas.randomInt(10);
                if (roll < 2)
                    i = 1;
                else if (roll < 6)
                    i = 2;
                else
                    i = 3;
            }
        } else if (mode == 1) {
            i = npcCount;
        }

        //设置格子数量和格子数据
        unitCount = partyCount;
        // Party cells come first, indexes 0 to unitCount - 1, and enemies follow. Code elsewhere
        // relies on this split.
        cellMap = new short[partyCount + i][4];
        slotCount = partyCount + i;

        int slot = 0;
        for (int i1 = 0; i1 < cellAttrs[0].length; i1++) {
            if (cellAttrs[0][i1] == 0) {
                cellMap[slot][0] = (short) cellAttrs[1][i1];
                ++slot;
            }
        }

        if (mode == 0) {
            final int length = spawnTable[npcCount].length;

            for (int i2 = partyCount; i2 < cellMap.length; i2++) {
                cellMap[i2][0] = (short) (spawnTable[npcCount])[GameCanvas.randomInt(length)];
            }
        } else if (mode == 1) {
            if (npcCount == 1)
                cellMap[partyCount][0] = (short) npcId1;
            else if (npcCount == 2) {
                cellMap[partyCount][0] = (short) npcId1;
                cellMap[partyCount + 1][0] = (short) npcId2;
            } else if (npcCount == 3) {
                cellMap[partyCount][0] = (short) npcId1;
                cellMap[partyCount + 1][0] = (short) npcId2;
                // The third enemy in mode 1 always gets unit id 0.
                cellMap[partyCount + 2][0] = 0;
            }
        }


        for (int unit = 0; unit < partyCount; ++unit) {
            // A lone party member takes position gridDefs[1]. A lone enemy takes gridDefs[4].
            // Otherwise enemies use gridDefs[3], [4], [5] in order.
            if (partyCount == 1) {
                cellMap[unit][1] = gridDefs[1][0];
                cellMap[unit][2] = gridDefs[1][1];
            } else {
                cellMap[unit][1] = gridDefs[unit][0];
                cellMap[unit][2] = gridDefs[unit][1];
            }
        }

        slot = 3;

        for (int i2 = partyCount; i2 < cellMap.length; ++i2) {
            if (i == 1) {
                cellMap[i2][1] = gridDefs[4][0];
                cellMap[i2][2] = gridDefs[4][1];
            } else {
                cellMap[i2][1] = gridDefs[slot][0];
                cellMap[i2][2] = gridDefs[slot][1];
                ++slot;
            }
        }

        animFrames = new byte[cellMap.length];

        for (int cell = 0; cell < cellMap.length; ++cell) {
            animFrames[cell] = 0;
        }

        for (int cell = 0; cell < cellMap.length; ++cell) {
            cellMap[cell][3] = 0;
        }

        slotOrder = null;
        slotOrder = new byte[cellMap.length];

        animationData = new byte[cellMap.length][5][];
        actionTable = new byte[cellMap.length][8];
        baseStats = new int[cellMap.length][13];
        healAmounts = new int[cellMap.length][cellMap.length];
        drawOrder = new short[cellMap.length];

        for (int unit = 0; unit < unitCount; ++unit) {
            applyEquipmentBonus(unitStats, cellMap[unit][0], 0);
        }

        for (int cell = 0; cell < cellMap.length; ++cell) {
            actionTable[cell][3] = 0;
            // Each cell copies the unitStats row of its unit id. The copy is taken after the mode
            // 0 equipment pass and before the mode 1 pass, so baseStats reflects only the first
            // call. Moving either loop changes what the battle starts with.
            actionTable[cell][4] = 0;
            healAmounts[cell][cell] = 0;
            System.arraycopy(cellFlags[colOffsets[cellMap[cell][0]]], 0, animationData[cell], 0, cellFlags[colOffsets[cellMap[cell][0]]].length);
            System.arraycopy(unitStats[cellMap[cell][0]], 0, baseStats[cell], 0, unitStats[cellMap[cell][0]].length);
        }

        for (byte unit = 0; unit < unitCount; ++unit) {
            slotOrder[unit] = unit;
        }

        for (int unit = 0; unit < unitCount; ++unit) {
            applyEquipmentBonus(unitStats, cellMap[unit][0], 1);
        }

        for (byte unit = 0; unit < unitCount; ++unit) {
            slotOrder[unit] = unit;
        }

        // 按属性[8]升序排列己方单位
        for (byte end = unitCount; end > 0; --end) {
            for (byte j = 0; j < end - 1; ++j) {

                if (baseStats[slotOrder[j + 1]][8] < baseStats[slotOrder[j]][8]) {
                    final byte temp = slotOrder[j];
                    slotOrder[j] = slotOrder[j + 1];
                    slotOrder[j + 1] = temp;
                }
            }

        }

        for (int r = unitCount; r < cellMap.length; ++r) {
            // An enemy adds its [10] to bonusTotal only if its [8] is no more than 5 below that
            // lowest party value.
            if (baseStats[slotOrder[0]][8] - baseStats[r][8] <= 5) {
                bonusTotal += baseStats[r][10];
            }
        }

        // slotOrder is reused here. Its party ordering is dropped and it is rebuilt over all
        // cells, then sorted by [12] in descending order.
        for (byte cell = 0; cell < baseStats.length; ++cell) {
            slotOrder[cell] = cell;
        }

        // 按属性[12]降序排列全部单位
        for (byte end = (byte) baseStats.length; end > 0; --end) {
            for (byte j = 0; j < end - 1; ++j) {
                if (baseStats[slotOrder[j + 1]][12] > baseStats[slotOrder[j]][12]) {
                    final byte temp = slotOrder[j];
                    slotOrder[j] = slotOrder[j + 1];
                    slotOrder[j + 1] = temp;
                }
            }
        }

        bonusTotal *= cursorX;

        if (difficulty == 1) {
            // On difficulty 1 the total grows by 30%, using integer division. For example, 100
            // becomes 130, and 7 becomes 9.
            bonusTotal += 3 * bonusTotal / 10;
        }

        bonus2 = 0;
        for (int enemy = unitCount; enemy < cellMap.length; ++enemy) {
            bonus2 += baseStats[enemy][11];
        }

        actionFlags = null;
        attackBonus2 = null;
        attackFlag = null;
        defenseBonus = null;
        countdownB = null;
        actionFlags = new byte[cellMap.length];
        holdTimers = new byte[cellMap.length];
        attackBonus2 = new int[cellMap.length];
        attackFlag = new byte[cellMap.length];
        defenseBonus = new int[cellMap.length];
        countdownB = new byte[cellMap.length];
        timers = new int[cellMap.length];

        for (int cell = 0; cell < cellMap.length; ++cell) {
            attackFlag[cell] = 0;
            countdownB[cell] = 0;
            holdTimers[cell] = 0;
            timers[cell] = 0;
        }

        int enemyCount = i;

        passMap = null;
        fastForward = 0;
        final short[][] rolls = new short[enemyCount][2];

        for (int enemy = 0; enemy < rolls.length; ++enemy) {
            rolls[enemy][1] = (byte) GameCanvas.randomInt(100);
            rolls[enemy][0] = cellMap[enemy + unitCount][0];
        }

        for (int enemy = 0; enemy < rolls.length; ++enemy) {
            // An enemy passes when its roll is at or below column 0 of its itemTable row. Columns
            // 1 and 2 of that row are copied into passMap.
            if (rolls[enemy][1] <= itemTable[rolls[enemy][0]][0]) {
                ++fastForward;
            }
        }

        // passMap stays null when no enemy passes. fastForward holds the number of entries.
        if (fastForward > 0) {
            passMap = new byte[fastForward][2];
        }

        if (passMap != null) {
            int index = 0;
            for (int enemy = 0; enemy < rolls.length; ++enemy) {
                if (rolls[enemy][1] <= itemTable[rolls[enemy][0]][0]) {
                    passMap[index][0] = itemTable[rolls[enemy][0]][1];
                    passMap[index][1] = itemTable[rolls[enemy][0]][2];
                    ++index;
                }
            }
        }

        selectedUnit = 0;
    }

}
