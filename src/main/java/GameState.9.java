import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameState extends BaseCanvas {
    RecordStore recordStore;
    private byte[][] grid;
    private byte[] categories;
    private String[][] itemNames;
    private byte[] bufferData;
    short[][] board;
    private int animTick;
    private boolean paused;

    GameCanvas game;
    GameRoot engine;

    byte state;
    byte state2;
    byte selectedIndex2;
    byte battleResult;
    byte selectedIndex3;
    byte ammo;
    short animFrame;
    byte health;
    int gold;
    private short[][] cellMap;
    Image[] backgrounds;
    String[] menuLabels;
    byte facing;

    private RecordStore saveStore;

    Image[] donghuaFrames;
    Image[] backgroundFrames;
    Image[][] frameImages;
    private Image[] itemImages;
    private Image backdrop;

    Vector[] itemLists; // 背包物品列表
    byte questStage;
    byte cursorPos;
    private byte selectedIndex;
    private byte turnIndex;
    private byte attackBonus;

    private byte cancelFlag;
    byte difficulty3;
    byte pendingAction;
    private byte emptyOffset;
    Image bgImage;
    Image[] doorFrames;
    byte fallSpeed;
    private int[][] scoreTable;
    private Image background2;
    private byte bonusTier;
    private String[] playerNames;
    byte hurtTimer;
    private byte bonusCount;
    byte blinkTimer;
    String[] optionLabels;
    byte glowTimer;
    private String[] achievementNames;
    short[][][] effectPos;
    short[][][][] effectData;
    private Image[] buffImages;
    private short[][] equipFrames;
    int[][] unitStats;
    byte[][] cellAttrs;
    private byte unitCount;
    byte[] actionQueue;
    private short[][][] shadowData;
    private byte[] auxBuffer;
    private short[][] animTable;
    private short[][] effectTable;
    private String[] skillNames;
    private short[][] bonusTable;
    private short[][] bonusTable2;
    private String[][] statusTable;
    private byte[] enemyLevelTable;
    private byte[] blockBytes;

    /**
     * 存档记录操作
     * @param recordIndex 记录ID
     * @param data 要写入的数据
     * @param mode 操作模式 (0=打开 1=读取 2=写入 3=删除存档 4=关闭 5=删除全部存档)
     * @return 读取时返回记录内容，其余返回null
     */
    final byte[] accessRecord(int recordIndex, byte[] data, int mode) {
        try {
            // 关闭存档
            if (mode == 4) {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                    recordStore = null;
                }
                return null;
            }
    
            // Every mode except 4 opens "s" here and creates it if absent, so mode 0 only ensures
            // the store is open and seeded.
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("s", true);
            }
    
            // 首次使用时创建92条空记录
            int recordNumber = recordStore.getNumRecords();
            // On a freshly created store the records get IDs 1 to 92. ID 8 (i == 7) gets 328
            // bytes. IDs 1 to 9 other than 8 get 164 bytes starting with -1. IDs 10 to 92 get 20
            // zero bytes. This runs only while the store holds no records.
            if (recordNumber == 0) {
                byte[] buffer0 = new byte[164];
                byte[] buffer1 = new byte[328];
                byte[] buffer2 = new byte[20];
                buffer0[0] = -1;
                for (int i = 0; i < 92; i++) {
                    if (i == 7) {
                        recordStore.addRecord(buffer1, 0, buffer1.length);
                    } else if (i < 9) {
                        recordStore.addRecord(buffer0, 0, buffer0.length);
                    } else {
                        recordStore.addRecord(buffer2, 0, buffer2.length);
                    }
                }
            }
    
            // 开启存档
            if (mode == 0) {
                return null;
            }
    
            switch (mode) {
            // 读取存档
            case 1:
                byte[] record;
                // recordIndex is an RMS record ID, so it starts at 1, not 0.
                return record = recordStore.getRecord(recordIndex);
            
            // 保存存档
            case 2:
                recordStore.setRecord(recordIndex, data, 0, data.length);
                return null;
    
            // 删除游戏存档
            case 3:
                // The store is closed before deleteRecordStore, because MIDP refuses to delete a
                // record store that is still open.
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                    recordStore = null;
                }
                RecordStore.deleteRecordStore("s");
                return null;
    
            // 删除全部存档
            case 5:
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                    recordStore = null;
                }
                RecordStore.deleteRecordStore("s");
                // "s" is deleted first, so if "kaka" does not exist the exception still leaves "s"
                // gone and the method returns null.
                RecordStore.deleteRecordStore("kaka");
                return null;
            }
        } catch (Exception e) {
            // Every failure returns null, which is also the normal result of every mode except 1,
            // so callers of modes 0, 2 to 5 cannot tell success from failure.
            e.printStackTrace();
            return null;
        }
        return null;
    }
    
    final void loadTables() {
        // Record IDs 3 to 6 fill itemLists 0 to 3 and record 23 fills itemLists[6]. Entries 4 and
        // 5 are not loaded here.
        itemLists[0] = loadVectorRecord(3);
        itemLists[1] = loadVectorRecord(4);
        itemLists[2] = loadVectorRecord(5);
        itemLists[3] = loadVectorRecord(6);
        loadShortRecord(equipFrames, 17);
        loadByteRecord(blockBytes, 18);
        itemLists[6] = loadVectorRecord(23);
    }

    final void loadAuxTables() {
        loadShortRecord(effectTable, 9);
        loadByteRecord(auxBuffer, 10);
    }

    private void drawBattleScene() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);

        // Anchor 20 is TOP|LEFT throughout.
        graphics.drawImage(donghuaFrames[0], 0, 23, 20);

        int ww = 40;
        // Six 40-pixel tiles cover the 240-pixel width. The next loop draws only two copies, at 0
        // and 120.
        for (int i = 0; i < 240; i += ww) {
            graphics.drawImage(donghuaFrames[1], i, 103, 20);
        }

        for (int i = 0; i < 240; i += 40 * 3) {
            graphics.drawImage(donghuaFrames[2], i, 250, 20);
        }

        drawDialogFrame(0, 0, 240, 24);

        drawSprite(graphics, backgroundFrames[0], effectPos[0], effectData[0], 0, 120, 160);

        // 画人物脚下的阴影
        for (int i = 0; i < unitCount; i++) {
            graphics.setColor(0);
            // A 28 by 6 ellipse starts 12 pixels left of the unit's x offset from the sprite
            // origin (120, 160).
            graphics.fillArc(120 + cellMap[i][1] - 12, 160 + cellMap[i][2] - 4, 28, 6, 0, 360);
        }
    }

    final void drawLoadingIcon() {
        int currentLoadingIndex;

        // Loads the four frames once and keeps them. game.loadingFrame must be 0 to 3.
        if (doorFrames == null) {
            doorFrames = new Image[4];
            for (byte index = 0; index < doorFrames.length; index = (byte) (index + 1)) {
                doorFrames[index] = GameCanvas.loadImage(new StringBuffer().append("/loading/").append(index).append(".png").toString());
            }
        }

        if (doorFrames[currentLoadingIndex = game.loadingFrame] != null) {
            // The same frame is drawn in both bottom corners, at x 8 and 208.
            graphics.drawImage(doorFrames[currentLoadingIndex], 8, 280, 20);
            graphics.drawImage(doorFrames[currentLoadingIndex], 208, 280, 20);
        }
    }

    final void drawMenuButtons(int startX, int startY, int spacing) {
        boolean selected;
        for (int i = 0; i < menuLabels.length; i++) {
            selected = i == facing;

            // Buttons always sit at x = 70 and rows are 30 pixels apart, whatever startX and
            // spacing are passed.
            startX = 70;
            int y = startY + 30 * i;

            graphics.setColor(selected ? 12111030 : 6322014);
            // 绘制矩形框
            graphics.fillRect(startX, y, 96, 26);
            graphics.setColor(0);
            graphics.drawRect(startX, y, 95, 25);
            graphics.drawRect(startX + 2, y + 2, 95 - 4, 25 - 4);
            graphics.setColor(15061415);
            graphics.drawRect(startX + 1, y + 1, 95 - 2, 25 - 2);

            int imgOffsetX = startX + 56 + 8 + 8 + 16;
            int imgOffsetY = y + 19;

            // 在四个角绘制bgImage，其余三角翻转或旋转
            graphics.drawImage(bgImage, startX, imgOffsetY, 20);
            transformGraphics.drawImage(bgImage, imgOffsetX, imgOffsetY, 20, 8192);
            transformGraphics.drawImage(bgImage, startX, y, 20, 16384);
            transformGraphics.drawImage(bgImage, imgOffsetX, y, 20, 180);

            // 绘制标签
            graphics.setColor(selected ? 5717530 : 3284998);
            // Anchor 17 is TOP|HCENTER, so the label is centred at x = 120, 5 pixels below the row
            // top.
            BaseCanvas.drawText(graphics, menuLabels[i], 120, startY + 5 + 30 * i, 17);
        }
    }

    private void setDirection(int direction) {
        switch (direction) {
            // Directions 2 and 3 both map to 0. Any other value leaves selectedIndex2 unchanged.
            case 0:
                selectedIndex2 = 3;
                break;
            case 1:
                selectedIndex2 = 1;
                break;
            case 2:
                selectedIndex2 = 0;
                break;
            case 3:
                selectedIndex2 = 0;
                break;
        }
    }

    private void markEquipped(int characterId, int arrayId2) {
        for (int k = 0; k < effectTable[characterId].length; k++) {
            int itemId = effectTable[characterId][k];
            if (itemId <= 0) {
                continue;
            }

            // For each slot k with a positive value in this character's row, adds 1 to category 4
            // entry k when enemyLevelTable[k] equals arrayId2. enemyLevelTable needs at least as
            // many entries as the row.
            if (enemyLevelTable[k] == arrayId2) {
                addItemValue(4, k, 1);
            }
        }
    }

    private void cycleSelection(int input2) {
        switch (input2) {
            case 0:
                if (selectedIndex2 == 3) {
                    selectedIndex2 = 4;
                } else {
                    selectedIndex2 = 3;
                }
                break;
            case 1:
                if (selectedIndex2 == 1) {
                    selectedIndex2 = 3;
                } else {
                    selectedIndex2 = 1;
                }
                break;
            case 2:
                if (selectedIndex2 == 0) {
                    selectedIndex2 = 2;
                } else {
                    selectedIndex2 = 0;
                }
                break;
            case 3:
                if (selectedIndex2 == 0) {
                    selectedIndex2 = 2;
                } else {
                    selectedIndex2 = 0;
                }
                break;
        }
        // Resets the sub-selection so the new choice starts at its first entry.
        selectedIndex3 = 0;
        ammo = 0;
    }

    /**
     * 读取magic.png
     */
    final void loadMagicImage() {
        background2 = GameCanvas.loadImage("/magic.png");
    }

    /**
     * 读取kaka记录中的数值表，并复制到unitStats
     */
    final void loadStatTable() {
        scoreTable = new int[4][13];
        int[][] scoreTable = this.scoreTable;
        byte tableCursor;

        try {
            saveStore = RecordStore.openRecordStore("kaka", true);
            // If "kaka" was just created it has no record 1, getRecord throws, and the whole table
            // stays zero.
            byte[] record = saveStore.getRecord(1);

            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream dataStream = new DataInputStream(byteStream);
            String recordString = dataStream.readUTF();

            // 每行以'@'结尾，行内每个数值以'#'结尾
            int rowStart = 0;
            for (byte rowCursor = 0; rowCursor < scoreTable.length; rowCursor++) {
                // A missing '@' or '#' makes indexOf return -1 and substring throw. Cells not yet
                // filled then stay 0, since scoreTable is reallocated on every call.
                String row = recordString.substring(rowStart, recordString.indexOf('@', rowStart));

                int colStart = 0;
                for (byte colCursor = 0; colCursor < scoreTable[rowCursor].length; colCursor++) {
                    String value = row.substring(colStart, row.indexOf('#', colStart));
                    scoreTable[rowCursor][colCursor] = Integer.valueOf(value);
                    colStart += value.length() + 1;
                }
                rowStart += row.length() + 1;
            }
            saveStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        loadByteRecord(cellAttrs[0], 7);
        loadShortRecord(board, 8);
        
        for (tableCursor = 0; tableCursor < 4; tableCursor++) {
            // Copies 13 values into each of unitStats rows 0 to 3, so those rows need at least 13
            // entries.
            System.arraycopy(this.scoreTable[tableCursor], 0, unitStats[tableCursor], 0, this.scoreTable[tableCursor].length);
        }
    }

    /**
     * 读取2.dat第4段数据，初始化各数据表
     */
    final void initTables() { 
        byte[] data;

        data = readDataFile(4);
        loadStep = 2;
        
        // The six tables come from the same segment 4 buffer, read in this order.
        shadowData = parseRecord3D(data);
        animTable = parseRecord2D(data);
        skillNames = parseStrings(data);
        bonusTable = parseRecord2D(data);
        bonusTable2 = parseRecord2D(data);
        statusTable = parseStrings2(data);

        // Four rows of 22 zeros, one per character, matching the row index markEquipped reads.
        // loadAuxTables refills them from record 9.
        effectTable = new short[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
        auxBuffer = new byte[] { 1, 1, 1, 1 };
    }

    /**
     * 检查背包中指定物品的数量是否达到minLevel
     * itemId大于19时在第6类中查找（编号减20），否则在第0类中查找
     */
    final boolean checkItemLevel(int itemId, int minLevel) {
        int category;
        int idx;
        int adjustedId;

        category = 0;
        adjustedId = 0;
        
        // Example: itemId 23 is looked up as entry 3 of category 6.
        if (itemId > 19) {
            category = 6;
            adjustedId = 20;
        }

        idx = findItemIndex(category, itemId - adjustedId);
        if (idx == -1) {
            return false;
        }

        int[] item = (int[]) itemLists[category].elementAt(idx);
        int count = item[1];

        if (count >= minLevel) {
            return true;
        }
        return false;
    }


    private void advanceTurn() {
        byte[] order2;

        if (isConfirmKey()) {
            if (animFrame != engine.battleUnits.length - 1) {
                // levelUp runs only for the units after the first and only when bonusTier is 0.
                if (bonusTier == 0) {
                    animFrame++;
                    levelUp(engine.battleUnits[animFrame]);
                } else {
                    animFrame++;
                }
            } else {

                for (int i = 0; i < engine.battleUnits.length; i++) {
                    setStateFor(unitStats[engine.battleUnits[i]][8]);
                }

                order2 = new byte[engine.battleUnits.length];
                for (byte i = 0; i < order2.length; i++) {
                    order2[i] = engine.battleUnits[i];
                }

                // 按unitStats[..][8]从大到小冒泡排序
                for (byte pass = (byte) order2.length; pass > 0; pass--) {
                    for (byte k = 0; k < pass - 1; k++) {
                        if (unitStats[order2[k + 1]][8] > unitStats[order2[k]][8]) {
                            byte tmp = order2[k];
                            order2[k] = order2[k + 1];
                            order2[k + 1] = tmp;
                        }
                    }
                }

                if (bonusTier == 0) {
                    for (int i = 0; i < actionQueue.length; i++) {
                        // order2[0] holds the highest stat 8, so every queued unit below it gets
                        // levelUp. Ties with the top are skipped.
                        if (unitStats[actionQueue[i]][8] < unitStats[order2[0]][8]) {
                            levelUp(actionQueue[i]);
                        }
                    }
                }

                state = -24;
                animFrame = 0;
            }
        }
    }

    final byte gainGold(int type) {
        if (type >= 0) {
            // Gains count in steps of 100, losses in steps of 10. For example, type 2 adds 200 and
            // type -3 removes 30.
            gold = gold + type * 100;
            playerNames = new String[1];
            playerNames[0] = new StringBuffer().append("获得现金").append(type * 100).toString();
            setMessage(playerNames);
        } else {
            gold = gold + type * 10;
            playerNames = new String[1];
            playerNames[0] = new StringBuffer().append("失去现金").append(-type * 10).toString();
            setMessage(playerNames);
        }
        return 1;
    }

    final boolean hasGold(int gold2) {
        // Uses the same 10 scale as losses, so hasGold(3) needs at least 30.
        if (gold >= gold2 * 10) {
            return true;
        }
        return false;
    }

    final byte addItemReward(int setindex, int value) {
        if (GameCanvas.hasFlag()) {
            return 0;
        }
        addItemValue(1, setindex, value);
        // -2 makes drawMessage draw itemImages[bufferData[setindex]] beside the text.
        hurtTimer = -2;
        bonusCount = (byte) setindex;

        playerNames = new String[2];
        playerNames[0] = "获得";
        playerNames[1] = new StringBuffer().append(itemNames[2][(byte) setindex]).append(value).append("个").toString();
        setMessage(playerNames);

        return 1;
    }

    /**
     * 发放奖励：itemId为40时为现金，大于19时减20后存入第6类，否则存入第0类
     * 
     * @param itemId 奖励编号
     * @param count 数量
     */
    final byte addReward(int itemId, int count) {
        int bumpId;
        // Id 40 is cash at 100 per count. hurtTimer -1 shows the message with no icon.
        if (itemId == 40) {
            gold += count * 100;
            playerNames = new String[1];
            playerNames[0] = new StringBuffer().append("获得现金").append(count * 100).toString();
            setMessage(playerNames);
            hurtTimer = -1;
            return 1;
        }

        // Example: id 25 adds to category 6 entry 5, names itemNames[1][5] and shows
        // frameImages[1][5].
        if (itemId > 19) {
            bumpId = itemId - 20;
            addItemValue(6, bumpId, count);
        } else {
            bumpId = itemId;
            addItemValue(0, bumpId, count);
        }

        byte nameIndex = (byte) itemId;
        playerNames = new String[2];
        playerNames[0] = "获得";
        playerNames[1] = new StringBuffer().append(nameIndex > 19 ? itemNames[1][nameIndex - 20] : itemNames[0][nameIndex]).append(count).append("个").toString();
        setMessage(playerNames);

        // The raw id is kept so drawMessage can pick the matching icon.
        hurtTimer = (byte) itemId;
        return 1;
    }

    final void returnToMenu() {
        engine.redrawNeeded = false;

        // Sub-state is cleared before switching screens. A health of -1 also starts GameLoader in
        // mode 1.
        selectedIndex3 = selectedIndex2 = ammo = battleResult = state2 = 0;
        System.gc();

        game.switchScreen((byte) 8, true);
        if (health == -1) {
            new GameLoader(this, (byte) 1);
        }

        state = (byte) -30;
        animFrame = 0;
    }

    private void showPendingMessage() { // 显示消息功能
        if (GameCanvas.hasFlag()) {
            return;
        }

        if (optionLabels != null) {
            drawMessage();
        }
    }

    final void loadEquipImages() {
        itemImages = null;
        itemImages = new Image[14]; // 装备表图片
        for (byte i = 0; i < itemImages.length; i = (byte) (i + 1)) {
            itemImages[i] = GameCanvas.loadImage(new StringBuffer().append("/zhuangbei/").append(i).append(".png").toString());
        }
    }

    final void setMenuType(byte menuIndex) {
        state2 = 0;
        animFrame = 0;

        if (menuIndex == 0) {
            menuLabels = new String[] {"短  信  商  城", "返  回  游  戏", "存  储  游  戏", "随  身  商  店", "声  音            ", "游  戏  帮  助", "回  主  菜  单"};
            state = 110;
        } else {
            menuLabels = new String[] { "装  备", "道  具", "法  术" };
            state = 111;

            // The hint box is at (24, 300), 192 wide and 80 high.
            game.scrollOffset = (byte) 0;
            game.scrolling = (byte) 0;
            startScroll("按1和3键打开任务列表；按0键打开地图", 24, 300, 30 * 6 + 12, 20 * 4);
        }
    }

    private void resetState() {
        // References are dropped before System.gc so the images can be reclaimed.
        backgroundFrames = null;
        selectedIndex3 = 0;
        selectedIndex2 = 0;
        ammo = 0;
        battleResult = 0;
        state2 = 0;
        game.timeLimit = 30;
        state = -10;
        buffImages = null;
        backgrounds = null;
        System.gc();
        engine.refresh();
        bonusTier = 0;
    }

    final void setMessage(String[] str) {
        // drawMessage shows the labels only while blinkTimer is positive.
        blinkTimer = (byte) 3;
        optionLabels = str;
    }

    final byte[] readResource(String fileName, int index) {
        byte[] bArray = null;
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(GameCanvas.openResource(getClass(), new StringBuffer().append("/").append(fileName).toString()));
            dis.readByte();
            for (byte i = 0; i < index; i = (byte) (i + 1)) {
                // Layout of the file: one leading byte, then segments each prefixed by a signed
                // short length. For index 2 the first two segments are skipped and the third is
                // read. A segment is therefore at most 32767 bytes.
                dis.skip(dis.readShort());
            }
            bArray = new byte[dis.readShort()];
            dis.read(bArray);
            dis.close();
        } catch (Exception e) {
        }
        // Null when the resource cannot be opened or fails before the array is allocated.
        return bArray;
    }

    /**
     * 读取2.dat中的第index段数据
     */
    final byte[] readDataFile(int index) {
        return readResource("2.dat", index);
    }

    final void drawMessage() {
        if (blinkTimer > 0) {
            drawDialogFrame(0, 130, 240, 28);

            graphics.setColor(0);
            int textWidth = 0;
            if (optionLabels.length > 1) {
                for (byte i = 0; i < optionLabels.length; i = (byte) (i + 1)) {
                    textWidth += game.font.stringWidth(optionLabels[i]);
                }

                // Two labels are laid out around x = 120 as one line, with a 20-pixel gap after
                // the first label where the icon goes.
                int textY = 135;
                // first option
                drawText(graphics, optionLabels[0], 120 - textWidth / 2 - 10, textY, 20);

                // second option
                drawText(graphics, optionLabels[1], 120 - textWidth / 2 - 10 + game.font.stringWidth(optionLabels[0]) + 20, textY, 20);
            } else {
                // With a single label textWidth stays 0, so an icon lands at 110 plus the label
                // width.
                drawText(graphics, optionLabels[0], 120, 135, 17);
            }

            // hurtTimer chooses the icon after the first label. 0 to 19 use frameImages[0]; 20 and
            // up use frameImages[1] at hurtTimer - 20; -2 uses the equipment image chosen by
            // bonusCount; -1 draws none.
            if (hurtTimer > -1 && hurtTimer < 20) {
                graphics.drawImage(frameImages[0][hurtTimer], 120 - textWidth / 2 - 10 + game.font.stringWidth(optionLabels[0]), 134, 20);
            } else if (hurtTimer > -1 && hurtTimer > 19) {
                graphics.drawImage(frameImages[1][hurtTimer - 20], 120 - textWidth / 2 - 10 + game.font.stringWidth(optionLabels[0]), 134, 20);
            } else if (hurtTimer == -2) {
                graphics.drawImage(itemImages[bufferData[bonusCount]], 120 - textWidth / 2 - 10 + game.font.stringWidth(optionLabels[0]), 134, 20);
            }
        }
    }

    private void drawHeaderButton() {
        // Shown only in state -10 while glowTimer is positive. It uses the same 96 by 26 frame as
        // drawMenuButtons, with the label centred at x = 48.
        if (glowTimer > 0 && state == -10 && achievementNames != null) {
            int startX = 0;
            int startY = 0;
            graphics.setColor(9939349);
            graphics.fillRect(startX, startY, 96, 26);

            graphics.setColor(0);
            graphics.drawRect(startX, startY, 95, 25);
            graphics.drawRect(startX + 2, startY + 2, 95 - 4, 25 - 4);

            graphics.setColor(15061415);
            graphics.drawRect(startX + 1, startY + 1, 95 - 2, 25 - 2);

            graphics.drawImage(bgImage, startX, startY + 19, 20);
            transformGraphics.drawImage(bgImage, startX + 56 + 8 + 8 + 16, startY + 19, 20, 8192);
            transformGraphics.drawImage(bgImage, startX, startY, 20, 16384);
            transformGraphics.drawImage(bgImage, startX + 56 + 8 + 8 + 16, startY, 20, 180);

            // 绘制标签
            graphics.setColor(3284998);
            drawText(graphics, achievementNames[engine.menuIndex], 96 / 2, 4, 17);
        }
    }

}
