import com.nokia.mid.ui.DirectUtils;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Holds the data behind every menu, shop, battle and mini-game screen. drawScreen paints the
 * screen chosen by state; state2 and a few other bytes pick the dialog layered on top.
 */
public final class GameState extends BaseCanvas {
    private byte blinkFrame;
    RecordStore recordStore;
    private byte[][] grid;
    private byte[] categories;
    private byte[] groupTypes;
    private byte[] listSlots;
    private byte category;
    private String[][] itemNames;
    /**
     * Equipment per unit, one entry per slot. -1 marks an empty slot; other values index
     * itemNames[2] and equipStats.
     */
    short[][] board;
    private byte[][][] collisionData;
    private int animTick;
    private boolean paused;
    GameCanvas game;
    GameRoot engine;
    /**
     * Selects the screen in drawScreen; values range from -126 to 127.
     */
    byte state;
    /**
     * Sub-state of the current screen; in most screens it picks the dialog drawn over the page.
     */
    byte state2;
    byte selectedIndex2;
    byte battleResult;
    byte selectedIndex3;
    byte ammo;
    short animFrame;
    int gold;
    private int bonus2;
    /**
     * One row per unit on the battlefield:
     */
    private short[][] cellMap;
    Image[] backgrounds;
    String[] menuLabels;
    private RecordStore saveStore;
    Image arrowImage;
    Image[] backgroundFrames;
    Image[][] frameImages;
    private Image[] itemImages;
    Image coinIcon;
    Image cursorImage;
    Image frameImage;
    private Image backdrop;
    Image[] buttonImages;
    Image barImage;
    Vector[] itemLists;
    byte menuIndex;
    byte questStage;
    byte cursorPos;
    private byte colorMode;
    private int currentItem;
    private int cameraRow;
    private byte attackBonus;
    private byte cancelFlag;
    byte difficulty3;
    private byte emptyOffset;
    private byte animPhaseB;
    private byte animPhaseC;
    Image bgImage;
    Image backgroundImage;
    private byte elementIndex;
    short[][][][] spriteData;
    String[] dialogLines2;
    String[] elementNames;
    String[][] dialogLines;
    byte[] itemRequirement;
    byte[] keyFlags;
    String[] rankNames;
    byte itemSel;
    byte levelQ;
    private byte defaultIndex;
    byte actionIndex;
    private byte[][][][] cutsceneData;
    byte fallSpeed;
    byte fontSize;
    byte jumpTimer;
    byte attackTimer;
    private Image background2;
    byte blinkTimer;
    private byte bombFlag;
    private byte dirty;
    private byte dialogState;
    private short[][] buttonPositions;
    private byte[] activeSlots;
    private byte exitFlag;
    private byte cooldown;
    private byte[] frameOrder;
    private short bonus;
    private short bonusGold;
    private short cameraZoom;
    private byte animCounter;
    short[][][] effectPos;
    short[][][][] effectData;
    byte currentPage;
    private byte flashTimer;
    short[][][] spriteFrames;
    private Image[] buffImages;
    private String[] statLabels;
    private short[][] equipFrames;
    private byte[] frameIds;
    private byte combo;
    int[][] unitStats;
    private short[] costs;
    /**
     * Battle values per unit, in the same order as cellMap. [0] and [1] feed the first bar, [2]
     * and [3] the second, and [8] is shown as the level. A unit whose [0] is above zero is drawn
     * as living in area effects.
     */
    private int[][] baseStats;
    Image cursorFx;
    byte[][] cellAttrs;
    private byte unitCount;
    private byte[] animIds;
    private byte attackMode;
    private byte currentIndex;
    private byte selectedUnit;
    private byte actor2;
    private byte actor3;
    byte[] slotOrder;
    private byte[][] actionTable;
    private byte[] actionFlags;
    private int[] timers;
    private byte[] attackFlag;
    private byte[] countdownB;
    private short[][][] collisionBoxes;
    private short[][][][] hitGrids;
    private byte[] animFrames;
    private byte[][][] animationData;
    private String[][] itemNames2;
    private String[][] choiceTable;
    private byte hudMode;
    private int answerType;
    private int[][] formation;
    private short arrowOffset;
    private byte autoSave;
    private byte[] bossAttackLevels;
    private short[][] damageTable;
    private short fishOffsetY;
    private byte autoPlay;
    private Image[] fishImages;
    private Image[] armorImages;
    short[][] shadowPos;
    private short[][][] shadowData;
    private byte[] auxBuffer;
    private short[][] animTable;
    private String[] skillNames;
    private byte[] enemyTypeTable;
    private int bonusTotal;
    private byte counter;
    private byte[][] frameMap;
    private int[][] prevStats;
    private byte highlightMode;
    int hpValue;
    int cursorIndex;
    private short[][] equipStats;
    private int[][] delayTable;
    String[] itemNames3;
    String[] endingTexts;
    byte mapSize;
    private byte[] images;
    private byte rewardCount;
    private byte[][] passMap;
    private byte[] gearSlotOrder;
    private byte[] portraitIds;
    private byte[] enemyMap;
    private short bossHealth;
    byte epilogueStep;
    byte chapterIndex;
    byte actionStep;
    byte[] flagCounters;
    byte maxSms;
    String[][][] dialogs;

    // Paints the screen for the current game state, then the shared overlays.
    public final void drawScreen(Graphics graphics) {
        // Both fields are set before any helper runs, so helpers called below work on this paint's
        // Graphics. The DirectGraphics wraps the same Graphics and supplies the mirrored drawing
        // and the ARGB fill used below.
        this.graphics = graphics;
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        // Label l1 lets a nested switch leave the whole state switch in one step. An inner switch
        // whose every branch, default included, ends in "break l1" can never fall through into the
        // next case. A plain "break" inside an inner switch only leaves that inner switch, so
        // drawing carries on below it. That is how the coin box after the shop dialogs still gets
        // drawn.
        l1:
        switch (state) {
            case -126:
                switch (state2) { // state2
                    case 0:
                        drawDialogFrame(28, 130, 184, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "确定要回复吗？", 120, 135, 17);
                        this.drawLeftIcon();
                        this.drawRightIcon();
                        break l1;
                    case 1:
                        drawDialogFrame(28, 130, 184, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "全部人已回复", 120, 135, 17);
                        this.drawLeftIcon();
                        break l1;
                    case 2:
                        drawDialogFrame(34, 130, 172, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "您的银子不够", 120, 135, 17);
                        this.drawLeftIcon();
                        break l1;
                    case 3:
                        drawDialogFrame(19, 130, 202, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "去短信商城里购买吗？", 120, 135, 17);
                        this.drawLeftIcon();
                        this.drawRightIcon();
                        break l1;
                    default:
                        break l1;
                }
            case -121: {
                if (this.animPhaseC == 1) {
                    this.drawBackdrop();
                }
                String[] labels = new String[]{"药          品", "布          料", "石          料", "奢   侈   品"};
                graphics.setColor(0x97A995);
                graphics.fillRect(28, 58, 184, 196);
                this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 18, 120, 160);
                this.drawOutlinedText(labels[this.currentPage], 120, 63, 1);
                this.drawItemRows(68, 87, 82, 228);
                graphics.setColor(0);
                BaseCanvas.drawText(graphics, "已有       个", 80, 261, 20);
                // The owned count is drawn into the blank gap left in "已有       个" at x 118.
                BaseCanvas.drawText(graphics, String.valueOf(this.getItemValue(this.groupTypes[this.currentPage], this.grid[this.currentPage][this.selectedIndex3])), 118, 261, 20);
                graphics.setColor(0);
                this.drawScroll(graphics);
                switch (this.state2) { // state2
                    case 1:
                        drawDialogFrame(38, 130, 164, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "购买         个", 64, 135, 20);
                        graphics.setColor(0x573E1A);
                        // animTick holds the chosen count here; in the crafting state -82 the same
                        // field holds a gold cost.
                        BaseCanvas.drawText(graphics, String.valueOf(this.animTick), 120, 135, 17);
                        // The up icon shows only above 1, so the count is never offered below 1.
                        if (this.animTick > 1) {
                            this.drawIcon(0, 120, 130);
                        }
                        // The down icon disappears once the count reaches gold divided by the full
                        // table price. For example, 250 gold at price 30 allows 8 (integer
                        // division). The divisor is the undivided delayTable price, not the
                        // animPhaseB-scaled price used in sub-state 3. A listed price of 0 would
                        // make this division throw ArithmeticException.
                        if (this.animTick != this.gold / this.delayTable[this.categories[this.currentPage]][this.grid[this.currentPage][this.selectedIndex3]]) {
                            this.drawIcon(1, 120, 151);
                        }
                        break;
                    case 2:
                        drawDialogFrame(38, 130, 164, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "没有足够的金", 120, 135, 17);
                        this.drawLeftIcon();
                        break;
                    case 3:
                        drawDialogFrame(38, 130, 164, 52);
                        graphics.setColor(0);
                        // Integer arithmetic runs left to right. price * animPhaseB is divided by
                        // 10 before it is multiplied by the count, so animPhaseB works in tenths.
                        // Example: price 30, animPhaseB 8, 3 items: 30*8 = 240, /10 = 24, *3 = 72
                        // gold. Truncation applies to the per-item price: price 25 at 8 tenths
                        // gives 20 each.
                        BaseCanvas.drawText(graphics, "总共花费" + this.delayTable[this.categories[this.currentPage]][this.grid[this.currentPage][this.selectedIndex3]] * this.animPhaseB / 10 * this.animTick + "金。", 120, 135, 17);
                        BaseCanvas.drawText(graphics, "确定购买吗？", 120, 161, 17);
                        break;
                    case 4:
                        drawDialogFrame(32, 130, 176, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "购买了" + String.valueOf(this.animTick) + "个" + this.itemNames[this.categories[this.currentPage]][this.grid[this.currentPage][this.selectedIndex3]], 120, 135, 17);
                        break;
                    case 5:
                        drawDialogFrame(19, 130, 202, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "去短信商城里购买吗？", 120, 135, 17);
                        this.drawLeftIcon();
                        this.drawRightIcon();
                        break;
                    default:
                        break;
                }
                this.drawDialogFrame(48, 294, 100, 22);
                graphics.drawImage(this.coinIcon, 56, 298, 20);
                graphics.setColor(0);
                // Anchor 40 is RIGHT|BOTTOM in Graphics terms, so the gold figure ends at x 136
                // whatever its length.
                BaseCanvas.drawText(graphics, String.valueOf(this.gold), 136, 315, 40);
                break;
            }
            case -119: {
                String[] labels = new String[]{"物         品", "材         料", "装         备"};
                graphics.setColor(0x97A995);
                graphics.fillRect(29, 50, 182, 202);
                this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 1, 120, 150);
                this.drawOutlinedText(labels[this.category], 120, 53, 1);
                this.drawDigits(graphics, 78, 57, String.valueOf(4));
                this.drawDigits(graphics, 168, 57, String.valueOf(6));
                graphics.drawImage(this.arrowImage, 60 - this.game.shakeX, 54, 20);
                // 8192 (FLIP_HORIZONTAL) mirrors the second arrow, so one image serves both
                // directions. shakeX pushes the two arrows apart symmetrically.
                this.directGraphics.drawImage(this.arrowImage, 172 + this.game.shakeX, 54, 20, 8192);
                graphics.setColor(0);
                this.drawCategoryItems(68, 72, this.menuIndex, this.hpValue, this.cursorIndex, 67, 230);
                graphics.setColor(0);
                BaseCanvas.drawText(graphics, "贩卖价钱:", 38, 233, 20);
                if (this.itemLists[this.listSlots[this.category]].size() != 0) {
                    // The sell price is a quarter of the table price, truncated, so 50 becomes 12.
                    // The size check guards elementAt, which throws on an empty Vector.
                    BaseCanvas.drawText(graphics, String.valueOf(this.delayTable[this.category][((int[]) this.itemLists[this.listSlots[this.category]].elementAt(this.cursorIndex))[0]] / 4), 134, 234, 20);
                }
                drawDialogFrame(0, 0, 240, 26);
                // The scroll is drawn only for categories 0 and 1, and only when their list is not
                // empty.
                if (this.category != 0 && this.category != 1 || this.itemLists[this.listSlots[this.category]].size() <= 0) {
                    if (this.category == 2) {
                        this.itemLists[this.listSlots[this.category]].size();
                    }
                } else {
                    this.drawScroll(graphics);
                }
                switch (this.state2) { // state2
                    case 1:
                        drawDialogFrame(38, 130, 164, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "要卖         个", 64, 135, 20);
                        graphics.setColor(0x573E1A);
                        BaseCanvas.drawText(graphics, String.valueOf(this.animTick), 120, 135, 17);
                        if (this.animTick > 1) {
                            this.drawIcon(0, 120, 130);
                        }
                        // The sell count tops out at the stack size stored in the entry's [1],
                        // cast to byte.
                        if (this.animTick != (byte) ((int[]) this.itemLists[this.listSlots[this.category]].elementAt(this.cursorIndex))[1]) {
                            this.drawIcon(1, 120, 151);
                        }
                        break;
                    case 2:
                        drawDialogFrame(38, 130, 164, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "确定要卖吗？", 120, 135, 17);
                        break;
                    case 3:
                        drawDialogFrame(32, 130, 176, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "卖了" + String.valueOf(this.animTick) + "个" + this.itemNames[this.category][((int[]) this.itemLists[this.listSlots[this.category]].elementAt(this.cursorIndex))[0]], 120, 135, 17);
                        break;
                    case 4:
                        drawDialogFrame(38, 130, 164, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "饰品不能卖！", 120, 135, 17);
                        break;
                    case 5:
                        drawDialogFrame(38, 88, 164, 22);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "这个不能卖！", 120, 91, 17);
                        break;
                    default:
                        break;
                }
                this.drawDialogFrame(48, 294, 100, 22);
                graphics.drawImage(this.coinIcon, 56, 298, 20);
                graphics.setColor(0);
                BaseCanvas.drawText(graphics, String.valueOf(this.gold), 136, 315, 40);
                this.drawLeftIcon();
                this.drawRightIcon();
                break;
            }
            case -113:
                this.drawHelp();
                break;
            case -112:
                graphics.setColor(0x60775E);
                graphics.fillRect(52, 72, 136, 176);
                graphics.setColor(0x97A995);
                graphics.fillRect(57, 78, 126, 170);
                this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 3, 120, 160);
                for (int i = 0; i < this.menuLabels.length; ++i) {
                    if (i == this.selectedIndex3) {
                        graphics.setColor(0xB8CCB6);
                    } else {
                        graphics.setColor(0x788777);
                    }
                    graphics.fillRoundRect(69, 97 + i * 22, 102, 18, 4, 4);
                    if (i == this.selectedIndex3) {
                        graphics.setColor(0x573E1A);
                    } else {
                        graphics.setColor(0x322006);
                    }
                    BaseCanvas.drawText(graphics, this.menuLabels[i], 120, 98 + i * 22, 17);
                }
                this.drawLeftIcon();
                this.drawRightIcon();
                break;
            case -93:
                this.drawBackdrop();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    // Every unit is drawn at the screen centre plus its cellMap offsets. The
                    // sprite set comes from costs[unit id], and the frame is
                    // animationData[i][row][animFrames[i]]. The same loop repeats in each battle
                    // state.
                    this.drawSprite(graphics, this.backgrounds[i], this.collisionBoxes[this.costs[this.cellMap[i][0]]], this.hitGrids[this.costs[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                }
                this.drawSelectedUnit();
                break;
            case -91:
                this.drawBackdrop();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    this.drawSprite(graphics, this.backgrounds[i], this.collisionBoxes[this.costs[this.cellMap[i][0]]], this.hitGrids[this.costs[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                }
                this.drawSelectedUnit();
                break;
            case -88: {
                graphics.setColor(0x60775E);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0x97A995);
                graphics.fillRect(5, 5, 232, 316);
                this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 0, 120, 160);
                graphics.setColor(0x525A3C);
                graphics.fillRoundRect(7, 9, 123, 139, 4, 4);
                graphics.setColor(0x888E74);
                graphics.fillRoundRect(8, 10, 121, 137, 4, 4);
                graphics.setColor(0x525A3C);
                graphics.fillRoundRect(9, 11, 119, 90, 4, 4);
                // The clip limits this second draw of the background sprite to the 40x20 strip at
                // (0, 124), so only that part is repainted over the rounded panels. The clip has
                // to be reset before the portrait, labels and equipment are drawn.
                graphics.setClip(0, 124, 40, 20);
                this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 0, 120, 160);
                graphics.setClip(0, 0, 240, 320);
                // The portrait uses portraitIds[unit id], and the frame and attribute tables are
                // looked up by the same unit id.
                this.drawSprite(graphics, this.engine.portraits[this.portraitIds[this.slotOrder[this.selectedIndex2]]], this.engine.unitStats[this.slotOrder[this.selectedIndex2]], this.engine.cellAttrs[this.slotOrder[this.selectedIndex2]], 6, 10, 100);
                for (int i = 0; i < this.menuLabels.length; ++i) {
                    if (i == 0) {
                        graphics.setColor(0xE4E4AA);
                    } else {
                        graphics.setColor(0x322006);
                    }
                    BaseCanvas.drawText(graphics, this.menuLabels[i], 11, 161 + i * 39, 20);
                }
                this.drawIcon(0, 34, 151);
                this.drawIcon(1, 34, 260);
                this.drawCharacterInfo(this.slotOrder[this.selectedIndex2]);
                this.drawStatPanel(this.slotOrder[this.selectedIndex2]);
                String[] slotNames = new String[]{"武", "衣", "鞋", "饰"};
                graphics.setColor(0x322006);
                for (int i = 0; i < slotNames.length; ++i) {
                    BaseCanvas.drawText(graphics, slotNames[i], 92, 164 + i * 26, 20);
                }
                this.drawItemList(this.slotOrder[this.selectedIndex2]);
                // The constant tail 160 - 80 - 12 + 2 - 4 equals 66, so the marker y is 172 +
                // selectedIndex3*26. Slot 0 sits at 172 and slot 3 at 250, matching the 26-pixel
                // slot rows drawn below.
                this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 12, 184, 106 + this.selectedIndex3 * 26 + 160 - 80 - 12 + 2 - 4);
                // board[unit] has one entry per equipment slot. An entry of -1 marks an empty
                // slot, which still gets its slot icon but no name. Non-negative entries index
                // itemNames[2] and equipStats.
                for (int i = 0; i < this.board[this.slotOrder[this.selectedIndex2]].length; ++i) {
                    graphics.drawImage(this.itemImages[this.equipFrames[this.slotOrder[this.selectedIndex2]][i]], 124, 162 + i * 26, 17);
                    if (this.board[this.slotOrder[this.selectedIndex2]][i] != -1) {
                        if (i == this.selectedIndex3) {
                            graphics.setColor(0xE4E4AA);
                        } else {
                            graphics.setColor(0x322006);
                        }
                        BaseCanvas.drawText(graphics, this.itemNames[2][this.board[this.slotOrder[this.selectedIndex2]][i]], 184, 163 + i * 26, 17);
                    }
                }
                if (this.board[this.slotOrder[this.selectedIndex2]][this.selectedIndex3] != -1) {
                    // Slot 3 has no attack/defence row and shows the element name instead. Slot 0
                    // shows attack (equipStats column 0); slots 1 and 2 show defence (column 1).
                    if (this.selectedIndex3 != 3) {
                        graphics.setColor(0x322006);
                        BaseCanvas.drawText(graphics, "攻:", 28, 274, 20);
                        BaseCanvas.drawText(graphics, "防:", 118, 274, 20);
                    }
                    switch (this.selectedIndex3) {
                        case 0:
                            this.drawDigits(graphics, 74, 280, String.valueOf(this.equipStats[this.board[this.slotOrder[this.selectedIndex2]][this.selectedIndex3]][0]));
                            break;
                        case 1:
                            this.drawDigits(graphics, 164, 280, String.valueOf(this.equipStats[this.board[this.slotOrder[this.selectedIndex2]][this.selectedIndex3]][1]));
                            break;
                        case 2:
                            this.drawDigits(graphics, 164, 280, String.valueOf(this.equipStats[this.board[this.slotOrder[this.selectedIndex2]][this.selectedIndex3]][1]));
                            break;
                        case 3:
                            graphics.setColor(0);
                            BaseCanvas.drawText(graphics, this.elementNames[this.elementIndex], 120, 274, 17);
                            break;
                        default:
                            break;
                    }
                }
                this.drawScroll(graphics);
                this.drawLeftIcon();
                this.drawRightIcon();
                break;
            }
            case -87:
                this.drawBackdrop();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    this.drawSprite(graphics, this.backgrounds[i], this.collisionBoxes[this.costs[this.cellMap[i][0]]], this.hitGrids[this.costs[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                }
                this.drawSelectedUnit();
                this.drawSlotLabels();
                break;
            case -86:
                this.drawBanner("聊斋2之妖魔道");
                if (this.engine.progress > this.engine.goal) {
                    this.drawIcon(2, 97, 300);
                    this.drawIcon(3, 135, 300);
                    graphics.setColor(0);
                    BaseCanvas.drawText(graphics, new StringBuffer().append("").append(this.attackTimer).append("/").append(this.jumpTimer).toString(), 117, 297, 17);
                }
                switch (this.epilogueStep) {
                    case 0:
                        for (int i = 0; i < this.dialogs[this.chapterIndex][0].length; ++i) {
                            if (i == this.selectedIndex3) {
                                this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 24, 120, 64 + this.selectedIndex3 * 20);
                                // Rows 0 and 2 show "已购买" once flagCounters[5] or flagCounters[2]
                                // equals 1. Row 3 shows a level message in either case:
                                if (i == 0 && this.flagCounters[5] == 1 || i == 2 && this.flagCounters[2] == 1) {
                                    graphics.setColor(0x322006);
                                    BaseCanvas.drawText(graphics, new StringBuffer().append("已购买").append(this.dialogs[this.chapterIndex][0][i]).toString(), 120, 160, 17);
                                    this.drawRightIcon();
                                } else if (i == 3 && (this.allLevelsReached(60) || this.flagCounters[4] == 0 && this.allLevelsReached(this.levelQ))) {
                                    graphics.setColor(0x322006);
                                    if (this.allLevelsReached(60)) {
                                        BaseCanvas.drawText(graphics, "队伍中中所有人", 120, 160, 17);
                                        BaseCanvas.drawText(graphics, "已达到最高等级", 120, 180, 17);
                                    } else if (this.flagCounters[4] == 0 && this.allLevelsReached(this.levelQ)) {
                                        BaseCanvas.drawText(graphics, "已达到等级上限", 120, 160, 17);
                                    }
                                    this.drawRightIcon();
                                } else {
                                    graphics.setColor(0x322006);
                                    this.engine.showMessage(8, 154, 1);
                                    this.drawLeftIcon();
                                    this.drawRightIcon();
                                }
                            }
                            // Greying uses the same flags for rows 0 and 2. For row 3 the test is
                            // allLevelsReached(itemSel).
                            if (i == 0 && this.flagCounters[5] == 1 || i == 2 && this.flagCounters[2] == 1 || i == 3 && this.allLevelsReached(this.itemSel)) {
                                graphics.setColor(0x666666);
                                BaseCanvas.drawText(graphics, this.dialogs[this.chapterIndex][0][i], 120, 56 + i * 20, 17);
                            } else {
                                this.drawOutlinedText(this.dialogs[this.chapterIndex][0][i], 120, 56 + i * 20, 1);
                            }
                        }
                        break l1;
                    case 1:
                        for (int i = 0; i < this.dialogs[this.chapterIndex][0].length; ++i) {
                            if (i == this.selectedIndex3) {
                                this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 24, 120, 64 + this.selectedIndex3 * 30);
                            }
                            this.drawOutlinedText(this.dialogs[this.chapterIndex][0][i], 120, 56 + i * 30, 1);
                        }
                        graphics.setColor(0x322006);
                        this.engine.showMessage(8, 154, 1);
                        this.drawLeftIcon();
                        this.drawRightIcon();
                        break l1;
                    case 3:
                        this.drawOutlinedText(this.dialogs[this.chapterIndex][0][this.selectedIndex3], 120, 88, 1);
                        graphics.setColor(0x322006);
                        this.engine.showMessage(8, 154, 1);
                        this.drawLeftIcon();
                        this.drawRightIcon();
                        break l1;
                    case 6:
                        this.drawOutlinedText(this.dialogs[this.chapterIndex][0][this.selectedIndex3], 120, 88, 1);
                        graphics.setColor(0x322006);
                        this.engine.showMessage(8, 154, 1);
                        drawDialogFrame(28, 130, 184, 26);
                        switch (this.chapterIndex) {
                            case 0:
                                if (this.flagCounters[7] > 0) {
                                    drawDialogFrame(0, 130, 240, 52);
                                    graphics.setColor(0);
                                    BaseCanvas.drawText(graphics, new StringBuffer().append("已成功发送").append(this.flagCounters[7]).append("条短信,").toString(), 120, 135, 17);
                                    // The remaining count is maxSms minus the messages already
                                    // sent: maxSms 3 with 1 sent reads "还需2条".
                                    BaseCanvas.drawText(graphics, new StringBuffer().append("还需").append(this.maxSms - this.flagCounters[7]).append("条短信,是否继续?").toString(), 120, 153, 17);
                                    break;
                                }
                                drawDialogFrame(28, 130, 184, 26);
                                BaseCanvas.drawText(graphics, "确定要购买吗？", 120, 135, 17);
                                break;
                            case 1:
                            case 6:
                                // Chapter 1 shows the part-sent text only for row 0 with
                                // flagCounters[8] set. Chapter 6 shows it for any row once
                                // flagCounters[13] is set. Both texts are fixed at one sent and
                                // one left.
                                if (this.chapterIndex == 1 && this.flagCounters[8] != 0 && this.selectedIndex3 == 0 || this.chapterIndex == 6 && this.flagCounters[13] != 0) {
                                    drawDialogFrame(0, 130, 240, 52);
                                    graphics.setColor(0);
                                    BaseCanvas.drawText(graphics, "已成功发送1条短信,", 120, 135, 17);
                                    BaseCanvas.drawText(graphics, "还需1条短信,是否继续?", 120, 153, 17);
                                    break;
                                }
                                drawDialogFrame(28, 130, 184, 26);
                                BaseCanvas.drawText(graphics, "确定要购买吗？", 120, 135, 17);
                                break;
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                drawDialogFrame(28, 130, 184, 26);
                                BaseCanvas.drawText(graphics, "确定要购买吗？", 120, 135, 17);
                                break;
                            default:
                                break;
                        }
                        this.drawLeftIcon();
                        this.drawRightIcon();
                        break l1;
                    case 7:
                        this.drawOutlinedText(this.dialogs[this.chapterIndex][0][this.selectedIndex3], 120, 88, 1);
                        graphics.setColor(0x322006);
                        this.engine.showMessage(8, 154, 1);
                        drawDialogFrame(28, 130, 184, 26);
                        graphics.setColor(0);
                        // actionStep chooses the result text:
                        if (this.actionStep == -3) {
                            BaseCanvas.drawText(graphics, "已购买过武器！", 120, 135, 17);
                        } else if (this.actionStep == 0) {
                            BaseCanvas.drawText(graphics, "已购买过三倍！", 120, 135, 17);
                        } else if (this.actionStep != 1 && this.actionStep != 2) {
                            if (this.actionStep == 3) {
                                BaseCanvas.drawText(graphics, "信息发送失败", 120, 135, 17);
                            } else if (this.actionStep > 3 && this.actionStep < 15) {
                                BaseCanvas.drawText(graphics, "购买已成功", 120, 135, 17);
                                this.drawLeftIcon();
                            } else if (this.actionStep == 15) {
                                if (this.chapterIndex == 5) {
                                    BaseCanvas.drawText(graphics, "购买已成功", 120, 135, 17);
                                } else {
                                    BaseCanvas.drawText(graphics, "自动保存游戏。", 120, 135, 17);
                                }
                            } else if (this.actionStep > 15) {
                                if (this.chapterIndex == 5) {
                                    BaseCanvas.drawText(graphics, "点击确认继续战斗", 120, 135, 17);
                                } else {
                                    BaseCanvas.drawText(graphics, "成功 site.example破解", 120, 135, 17);
                                }
                            }
                        } else {
                            BaseCanvas.drawText(graphics, "site.example破解", 120, 135, 17);
                        }
                        // The left icon is drawn here only for actionStep 0, 3, or values above
                        // 15. Values 4–14 already drew it inside their branch; every other value
                        // gets none.
                        if (this.actionStep != 0 && this.actionStep != 3 && this.actionStep <= 15) {
                            break l1;
                        }
                        this.drawLeftIcon();
                        break l1;
                    case 8:
                        this.drawOutlinedText(this.dialogs[this.chapterIndex][0][this.selectedIndex3], 120, 88, 1);
                        graphics.setColor(0x322006);
                        this.engine.showMessage(8, 154, 1);
                        this.drawLeftIcon();
                        this.drawRightIcon();
                        break l1;
                    default:
                        break l1;
                }
            case -85:
                this.drawBackdrop();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    this.drawSprite(graphics, this.backgrounds[i], this.collisionBoxes[this.costs[this.cellMap[i][0]]], this.hitGrids[this.costs[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                }
                this.drawSelectedUnit();
                break;
            case -82:
                graphics.setColor(0x97A995);
                graphics.fillRect(31, 56, 178, 220);
                this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 4, 120, 160);
                this.drawDigits(graphics, 62, 69, String.valueOf(4));
                this.drawDigits(graphics, 185, 69, String.valueOf(6));
                graphics.drawImage(this.arrowImage, 44 - this.game.shakeX, 66, 20);
                this.directGraphics.drawImage(this.arrowImage, 187 + this.game.shakeX, 66, 20, 8192);
                this.drawEquipmentPage(76, 96, 88, 156);
                switch (this.state2) { // state2
                    case 1:
                        drawDialogFrame(58, 130, 124, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "材料不够", 120, 135, 17);
                        this.drawLeftIcon();
                        break;
                    case 2:
                        drawDialogFrame(38, 130, 164, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "确定要制作吗？", 120, 135, 17);
                        break;
                    case 3:
                        drawDialogFrame(41, 130, 158, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "制作完成装备吗？", 120, 135, 17);
                        break;
                    case 4:
                        graphics.setColor(0x97A995);
                        graphics.fillRect(0, 0, 240, 320);
                        this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 20, 120, 160);
                        this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 7, 120, 70 + this.selectedIndex3 * 86);
                        for (int i = 0; i < this.slotOrder.length; ++i) {
                            this.drawSprite(graphics, this.engine.portraits[this.portraitIds[this.slotOrder[i]]], this.engine.unitStats[this.slotOrder[i]], this.engine.cellAttrs[this.slotOrder[i]], 6, 48, 92 + i * 86);
                            graphics.setColor(0x322006);
                            BaseCanvas.drawText(graphics, this.statLabels[0], 102, 53 + i * 86, 20);
                            BaseCanvas.drawText(graphics, this.statLabels[1], 102, 74 + i * 86, 20);
                            this.drawProgressBar(124, 67 + i * 86, this.unitStats[this.slotOrder[i]][0], this.unitStats[this.slotOrder[i]][1], 0, 46);
                            this.drawProgressBar(124, 85 + i * 86, this.unitStats[this.slotOrder[i]][2], this.unitStats[this.slotOrder[i]][3], 1, 46);
                            this.drawDigits(graphics, 128, 55 + i * 86, new StringBuffer().append(String.valueOf(this.unitStats[this.slotOrder[i]][0])).append("/").append(String.valueOf(this.unitStats[this.slotOrder[i]][1])).toString());
                            this.drawDigits(graphics, 128, 74 + i * 86, new StringBuffer().append(String.valueOf(this.unitStats[this.slotOrder[i]][2])).append("/").append(String.valueOf(this.unitStats[this.slotOrder[i]][3])).toString());
                        }
                        graphics.setColor(0);
                        // Sub-states 4, 5 and 6 redraw the whole party panel over the page. Rows
                        // are 86 pixels apart, so a party of three fills y 53–245.
                        BaseCanvas.drawText(graphics, "按2，8键选择目标", 120, 268, 17);
                        // enemyMap[bossHealth] picks which equipped slot the new item is compared
                        // with:
                        if (this.enemyMap[this.bossHealth] != 0 && this.enemyMap[this.bossHealth] != 1 && this.enemyMap[this.bossHealth] != 2 && this.enemyMap[this.bossHealth] != 3) {
                            if (this.enemyMap[this.bossHealth] != 4 && this.enemyMap[this.bossHealth] != 5) {
                                if (this.enemyMap[this.bossHealth] != 6 && this.enemyMap[this.bossHealth] != 7) {
                                    break;
                                }
                                if (this.board[this.slotOrder[this.selectedIndex3]][2] == -1) {
                                    BaseCanvas.drawText(graphics, "防御力提升 ", 60, 294, 20);
                                    this.drawDigits(graphics, 166, 298, String.valueOf(this.equipStats[this.bossHealth][1]));
                                    break;
                                }
                                if (this.equipStats[this.bossHealth][1] > this.equipStats[this.board[this.slotOrder[this.selectedIndex3]][2]][1]) {
                                    BaseCanvas.drawText(graphics, "防御力提升 ", 60, 294, 20);
                                    this.drawDigits(graphics, 166, 298, String.valueOf(this.equipStats[this.bossHealth][1] - this.equipStats[this.board[this.slotOrder[this.selectedIndex3]][2]][1]));
                                    break;
                                }
                                if (this.equipStats[this.bossHealth][1] == this.equipStats[this.board[this.slotOrder[this.selectedIndex3]][2]][1]) {
                                    BaseCanvas.drawText(graphics, "防御力没有提升", 120, 294, 17);
                                    break;
                                }
                                if (this.equipStats[this.bossHealth][1] < this.equipStats[this.board[this.slotOrder[this.selectedIndex3]][2]][1]) {
                                    BaseCanvas.drawText(graphics, "防御力下降 ", 60, 294, 20);
                                    this.drawDigits(graphics, 166, 298, String.valueOf(this.equipStats[this.board[this.slotOrder[this.selectedIndex3]][2]][1] - this.equipStats[this.bossHealth][1]));
                                }
                                break;
                            }
                            if (this.board[this.slotOrder[this.selectedIndex3]][1] == -1) {
                                BaseCanvas.drawText(graphics, "防御力提升 ", 60, 294, 20);
                                this.drawDigits(graphics, 166, 298, String.valueOf(this.equipStats[this.bossHealth][1]));
                                break;
                            }
                            if (this.equipStats[this.bossHealth][1] > this.equipStats[this.board[this.slotOrder[this.selectedIndex3]][1]][1]) {
                                BaseCanvas.drawText(graphics, "防御力提升 ", 60, 294, 20);
                                this.drawDigits(graphics, 166, 298, String.valueOf(this.equipStats[this.bossHealth][1] - this.equipStats[this.board[this.slotOrder[this.selectedIndex3]][1]][1]));
                                break;
                            }
                            if (this.equipStats[this.bossHealth][1] == this.equipStats[this.board[this.slotOrder[this.selectedIndex3]][1]][1]) {
                                BaseCanvas.drawText(graphics, "防御力没有提升", 120, 294, 17);
                                break;
                            }
                            if (this.equipStats[this.bossHealth][1] < this.equipStats[this.board[this.slotOrder[this.selectedIndex3]][1]][1]) {
                                BaseCanvas.drawText(graphics, "防御力下降 ", 60, 294, 20);
                                this.drawDigits(graphics, 166, 298, String.valueOf(this.equipStats[this.board[this.slotOrder[this.selectedIndex3]][1]][1] - this.equipStats[this.bossHealth][1]));
                            }
                            break;
                        }
                        if (this.board[this.slotOrder[this.selectedIndex3]][0] == -1) {
                            BaseCanvas.drawText(graphics, "攻击力提升 ", 60, 294, 20);
                            this.drawDigits(graphics, 166, 298, String.valueOf(this.equipStats[this.bossHealth][0]));
                            break;
                        }
                        if (this.equipStats[this.bossHealth][0] > this.equipStats[this.board[this.slotOrder[this.selectedIndex3]][0]][0]) {
                            BaseCanvas.drawText(graphics, "攻击力提升 ", 60, 294, 20);
                            this.drawDigits(graphics, 166, 298, String.valueOf(this.equipStats[this.bossHealth][0] - this.equipStats[this.board[this.slotOrder[this.selectedIndex3]][0]][0]));
                            break;
                        }
                        if (this.equipStats[this.bossHealth][0] == this.equipStats[this.board[this.slotOrder[this.selectedIndex3]][0]][0]) {
                            BaseCanvas.drawText(graphics, "攻击力没有提升", 120, 294, 17);
                            break;
                        }
                        if (this.equipStats[this.bossHealth][0] < this.equipStats[this.board[this.slotOrder[this.selectedIndex3]][0]][0]) {
                            BaseCanvas.drawText(graphics, "攻击力下降 ", 60, 294, 20);
                            this.drawDigits(graphics, 166, 298, String.valueOf(this.equipStats[this.board[this.slotOrder[this.selectedIndex3]][0]][0] - this.equipStats[this.bossHealth][0]));
                        }
                        break;
                    case 5:
                        graphics.setColor(0x97A995);
                        graphics.fillRect(0, 0, 240, 320);
                        this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 20, 120, 160);
                        this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 7, 120, 70 + this.selectedIndex3 * 86);
                        for (int i = 0; i < this.slotOrder.length; ++i) {
                            this.drawSprite(graphics, this.engine.portraits[this.portraitIds[this.slotOrder[i]]], this.engine.unitStats[this.slotOrder[i]], this.engine.cellAttrs[this.slotOrder[i]], 6, 48, 92 + i * 86);
                            graphics.setColor(0x322006);
                            BaseCanvas.drawText(graphics, this.statLabels[0], 102, 53 + i * 86, 20);
                            BaseCanvas.drawText(graphics, this.statLabels[1], 102, 74 + i * 86, 20);
                            this.drawProgressBar(124, 67 + i * 86, this.unitStats[this.slotOrder[i]][0], this.unitStats[this.slotOrder[i]][1], 0, 46);
                            this.drawProgressBar(124, 85 + i * 86, this.unitStats[this.slotOrder[i]][2], this.unitStats[this.slotOrder[i]][3], 1, 46);
                            this.drawDigits(graphics, 128, 55 + i * 86, new StringBuffer().append(String.valueOf(this.unitStats[this.slotOrder[i]][0])).append("/").append(String.valueOf(this.unitStats[this.slotOrder[i]][1])).toString());
                            this.drawDigits(graphics, 128, 74 + i * 86, new StringBuffer().append(String.valueOf(this.unitStats[this.slotOrder[i]][2])).append("/").append(String.valueOf(this.unitStats[this.slotOrder[i]][3])).toString());
                        }
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "按2，8键选择目标", 120, 268, 17);
                        drawDialogFrame(38, 130, 164, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "不能装备", 120, 135, 17);
                        break;
                    case 6:
                        graphics.setColor(0x97A995);
                        graphics.fillRect(0, 0, 240, 320);
                        this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 20, 120, 160);
                        this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 7, 120, 70 + this.selectedIndex3 * 86);
                        for (int i = 0; i < this.slotOrder.length; ++i) {
                            this.drawSprite(graphics, this.engine.portraits[this.portraitIds[this.slotOrder[i]]], this.engine.unitStats[this.slotOrder[i]], this.engine.cellAttrs[this.slotOrder[i]], 6, 48, 92 + i * 86);
                            graphics.setColor(0x322006);
                            BaseCanvas.drawText(graphics, this.statLabels[0], 102, 53 + i * 86, 20);
                            BaseCanvas.drawText(graphics, this.statLabels[1], 102, 74 + i * 86, 20);
                            this.drawProgressBar(124, 67 + i * 86, this.unitStats[this.slotOrder[i]][0], this.unitStats[this.slotOrder[i]][1], 0, 46);
                            this.drawProgressBar(124, 85 + i * 86, this.unitStats[this.slotOrder[i]][2], this.unitStats[this.slotOrder[i]][3], 1, 46);
                            this.drawDigits(graphics, 128, 55 + i * 86, new StringBuffer().append(String.valueOf(this.unitStats[this.slotOrder[i]][0])).append("/").append(String.valueOf(this.unitStats[this.slotOrder[i]][1])).toString());
                            this.drawDigits(graphics, 128, 74 + i * 86, new StringBuffer().append(String.valueOf(this.unitStats[this.slotOrder[i]][2])).append("/").append(String.valueOf(this.unitStats[this.slotOrder[i]][3])).toString());
                        }
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "按2，8键选择目标", 120, 268, 17);
                        drawDialogFrame(38, 130, 164, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "等级不够", 120, 135, 17);
                        break;
                    case 10:
                        drawDialogFrame(0, 130, 240, 26);
                        graphics.setColor(0);
                        // animTick is read as the gold price for crafting directly.
                        BaseCanvas.drawText(graphics, new StringBuffer().append("花费").append(this.animTick).append("金直接打造？").toString(), 120, 135, 17);
                        this.drawLeftIcon();
                        this.drawRightIcon();
                        break;
                    case 11:
                        drawDialogFrame(58, 130, 124, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "金钱不足", 120, 135, 17);
                        this.drawLeftIcon();
                        break;
                    case 12:
                        drawDialogFrame(19, 130, 202, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "去短信商城里购买吗？", 120, 135, 17);
                        this.drawLeftIcon();
                        this.drawRightIcon();
                        break;
                    default:
                        break;
                }
                // Sub-states 1 and 11 already drew their own left icon and get no right icon.
                // Every other sub-state gets both icons here, including 10 and 12, which already
                // drew them above.
                if (this.state2 == 1 || this.state2 == 11) {
                    break;
                }
                this.drawLeftIcon();
                this.drawRightIcon();
                break;
            case -80: {
                if (this.cancelFlag == 1) {
                    this.drawBackdrop();
                    for (int i = 0; i < this.cellMap.length; ++i) {
                        this.drawSprite(graphics, this.backgrounds[i], this.collisionBoxes[this.costs[this.cellMap[i][0]]], this.hitGrids[this.costs[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                    }
                    // The lower-left portrait, bars and stats belong to the unit at selectedUnit;
                    // its id comes from cellMap[selectedUnit][0].
                    this.drawSprite(graphics, this.engine.portraits[this.portraitIds[this.cellMap[this.selectedUnit][0]]], this.engine.unitStats[this.cellMap[this.selectedUnit][0]], this.engine.cellAttrs[this.cellMap[this.selectedUnit][0]], 6, 8, 316);
                    this.drawProgressBar(80, 291, this.baseStats[this.selectedUnit][0], this.baseStats[this.selectedUnit][1], 0, 46);
                    this.drawProgressBar(80, 309, this.baseStats[this.selectedUnit][2], this.baseStats[this.selectedUnit][3], 1, 46);
                    this.drawStats(this.selectedUnit, 80, 280, 0);
                }
                String[] elements = new String[]{"金", "木", "水", "火", "土"};
                graphics.setColor(0x97A995);
                graphics.fillRect(51, 90 - this.emptyOffset, 140, 162);
                this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 2, 120, 150 - this.emptyOffset);
                graphics.drawImage(this.arrowImage, 54 - this.game.shakeX, 102 - this.emptyOffset, 20);
                this.directGraphics.drawImage(this.arrowImage, 178 + this.game.shakeX, 102 - this.emptyOffset, 20, 8192);
                for (int i = 0; i < elements.length; ++i) {
                    if (i == this.selectedIndex2) {
                        graphics.drawImage(this.cursorImage, 64 + i * 24, 99 - this.emptyOffset, 20);
                        graphics.setColor(0x573E1A);
                    } else {
                        // colorMode greys three of the five elements:
                        switch (this.colorMode) { // colorMode
                            case 0:
                                if (i == 0 || i == 1 || i == 2) {
                                    graphics.setColor(0x666666);
                                    break;
                                }
                                graphics.setColor(0);
                                break;
                            case 1:
                                if (i == 0 || i == 2 || i == 4) {
                                    graphics.setColor(0x666666);
                                    break;
                                }
                                graphics.setColor(0);
                                break;
                            case 2:
                                if (i == 1 || i == 3 || i == 4) {
                                    graphics.setColor(0x666666);
                                    break;
                                }
                                graphics.setColor(0);
                                break;
                            case 3:
                                if (i == 1 || i == 4 || i == 3) {
                                    graphics.setColor(0x666666);
                                    break;
                                }
                                graphics.setColor(0);
                                break;
                            default:
                                break;
                        }
                    }
                    BaseCanvas.drawText(graphics, elements[i], 64 + i * 24, 101 - this.emptyOffset, 20);
                }
                this.drawMagicList(4, 74, 132 - this.emptyOffset, this.menuIndex, this.hpValue, this.cursorIndex, 126 - this.emptyOffset, 220 - this.emptyOffset, 1);
                switch (this.state2) { // state2
                    case 1:
                        graphics.setColor(0x97A995);
                        graphics.fillRect(0, 0, 240, 320);
                        this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 20, 120, 160);
                        // enemyTypeTable value 2 highlights one target row. Anything else
                        // highlights every party row.
                        if (this.enemyTypeTable[this.cameraRow] == 2) {
                            this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 7, 120, 70 + this.selectedIndex3 * 86);
                        } else {
                            for (int i = 0; i < this.slotOrder.length; ++i) {
                                this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 7, 120, 70 + i * 86);
                            }
                        }
                        for (int i = 0; i < this.slotOrder.length; ++i) {
                            this.drawSprite(graphics, this.engine.portraits[this.portraitIds[this.slotOrder[i]]], this.engine.unitStats[this.slotOrder[i]], this.engine.cellAttrs[this.slotOrder[i]], 6, 48, 92 + i * 86);
                            graphics.setColor(0x322006);
                            BaseCanvas.drawText(graphics, this.statLabels[0], 102, 53 + i * 86, 20);
                            BaseCanvas.drawText(graphics, this.statLabels[1], 102, 74 + i * 86, 20);
                            this.drawProgressBar(124, 67 + i * 86, this.unitStats[this.slotOrder[i]][0], this.unitStats[this.slotOrder[i]][1], 0, 46);
                            this.drawProgressBar(124, 85 + i * 86, this.unitStats[this.slotOrder[i]][2], this.unitStats[this.slotOrder[i]][3], 1, 46);
                            this.drawDigits(graphics, 128, 55 + i * 86, new StringBuffer().append(String.valueOf(this.unitStats[this.slotOrder[i]][0])).append("/").append(String.valueOf(this.unitStats[this.slotOrder[i]][1])).toString());
                            this.drawDigits(graphics, 128, 74 + i * 86, new StringBuffer().append(String.valueOf(this.unitStats[this.slotOrder[i]][2])).append("/").append(String.valueOf(this.unitStats[this.slotOrder[i]][3])).toString());
                        }
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "按2，8键选择目标", 120, 268, 17);
                        BaseCanvas.drawText(graphics, "按5键确定", 120, 294, 17);
                        break l1;
                    case 2:
                        drawDialogFrame(18, 130 - this.emptyOffset, 204, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "心力不足用物品补充", 120, 135 - this.emptyOffset, 17);
                        break l1;
                    case 3:
                        drawDialogFrame(18, 130 - this.emptyOffset, 204, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "只能在战斗中使用", 120, 135 - this.emptyOffset, 17);
                        break l1;
                    case 4:
                        this.drawEquipScreen();
                        // Painting this sub-state changes state. It resets state2 to 0 and
                        // selectedIndex2 to defaultIndex. The equip screen therefore lasts one
                        // paint, and the next paint shows the magic list again unless state2 is
                        // set back to 4.
                        this.state2 = 0;
                        this.selectedIndex2 = this.defaultIndex;
                        break l1;
                    case 5:
                        graphics.setColor(0x97A995);
                        graphics.fillRect(0, 0, 240, 320);
                        this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 20, 120, 156);
                        for (int i = 0; i < this.slotOrder.length; ++i) {
                            this.drawSprite(graphics, this.engine.portraits[this.portraitIds[this.slotOrder[i]]], this.engine.unitStats[this.slotOrder[i]], this.engine.cellAttrs[this.slotOrder[i]], 6, 48, 92 + i * 86);
                            graphics.setColor(0x322006);
                            BaseCanvas.drawText(graphics, this.statLabels[0], 102, 53 + i * 86, 20);
                            BaseCanvas.drawText(graphics, this.statLabels[1], 102, 74 + i * 86, 20);
                            this.drawProgressBar(124, 67 + i * 86, this.unitStats[this.slotOrder[i]][0], this.unitStats[this.slotOrder[i]][1], 0, 46);
                            this.drawProgressBar(124, 85 + i * 86, this.unitStats[this.slotOrder[i]][2], this.unitStats[this.slotOrder[i]][3], 1, 46);
                            this.drawDigits(graphics, 128, 55 + i * 86, new StringBuffer().append(String.valueOf(this.unitStats[this.slotOrder[i]][0])).append("/").append(String.valueOf(this.unitStats[this.slotOrder[i]][1])).toString());
                            this.drawDigits(graphics, 128, 74 + i * 86, new StringBuffer().append(String.valueOf(this.unitStats[this.slotOrder[i]][2])).append("/").append(String.valueOf(this.unitStats[this.slotOrder[i]][3])).toString());
                        }
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "按任意键返回", 120, 294, 17);
                        break l1;
                    default:
                        break l1;
                }
            }
            case -79:
                graphics.setColor(0x97A995);
                graphics.fillRect(18, 14, 204, 294);
                this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 19, 120, 160);
                graphics.drawImage(this.arrowImage, 26 - this.game.shakeX, 22, 20);
                this.directGraphics.drawImage(this.arrowImage, 206 + this.game.shakeX, 22, 20, 8192);
                this.drawDigits(graphics, 44, 25, String.valueOf(4));
                this.drawDigits(graphics, 202, 25, String.valueOf(6));
                if (this.questStage == 0) {
                    this.drawOutlinedText("主线任务列表", 120, 19, 1);
                    graphics.setColor(0x322006);
                    this.engine.showMessage(24, 170, 1);
                    int n = 0;
                    // rowY is a byte, and "rowY += 22" narrows silently. Rows sit at 47, 69, 91
                    // and 113. A fifth row would land at 135, which wraps to -121. The list only
                    // lays out correctly while fontSize, the row limit, is 4 or less.
                    byte rowY = 47;
                    int shown = 0;
                    int index = this.ammo;
                    // The visible window starts at entry ammo. It stops after fontSize rows or at
                    // the end of images, whichever comes first. shown is counted before the index
                    // moves, so exactly fontSize rows are drawn when enough entries exist.
                    while (index < this.images.length) {
                        if (index == this.selectedIndex3) {
                            // The highlight sprite sits at rowY + 19, because 160 - 80 - 21 - 40 =
                            // 19. For the first row, rowY 47 puts it at 66.
                            this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 17, 120, rowY + 160 - 80 - 21 - 40);
                        }
                        // Only the entry at mapSize - 1 is drawn in black. Its light outline is
                        // made of four copies, each shifted one pixel in a different direction.
                        // Every other entry is greyed.
                        if (index == this.mapSize - 1) {
                            graphics.setColor(0xF8FFE4);
                            BaseCanvas.drawText(graphics, this.itemNames3[this.images[index]], 119, rowY - 6 - 2 + 18, 17);
                            BaseCanvas.drawText(graphics, this.itemNames3[this.images[index]], 121, rowY - 6 - 2 + 18, 17);
                            BaseCanvas.drawText(graphics, this.itemNames3[this.images[index]], 120, rowY - 6 - 2 - 1 + 18, 17);
                            BaseCanvas.drawText(graphics, this.itemNames3[this.images[index]], 120, rowY - 6 - 2 + 1 + 18, 17);
                            graphics.setColor(0);
                            BaseCanvas.drawText(graphics, this.itemNames3[this.images[index]], 120, rowY - 6 - 2 + 18, 17);
                        } else {
                            graphics.setColor(0x666666);
                            BaseCanvas.drawText(graphics, this.itemNames3[this.images[index]], 120, rowY - 6 - 2 + 18, 17);
                        }
                        shown++;
                        if (shown >= this.fontSize) {
                            break;
                        }
                        index++;
                        rowY += 22;
                    }
                } else {
                    this.drawOutlinedText("分支任务列表", 120, 19, 1);
                    graphics.setColor(0x322006);
                    // In the branch quest list, an entry whose [1] is -2 is finished and shows
                    // "此任务已完成". With an empty list, neither the message nor the text is drawn.
                    if (this.itemLists[5].size() != 0 && (byte) ((int[]) this.itemLists[5].elementAt(this.cursorIndex))[1] != -2) {
                        this.engine.showMessage(24, 170, 1);
                    } else if (this.itemLists[5].size() != 0) {
                        BaseCanvas.drawText(graphics, "此任务已完成", 120, 210, 17);
                    }
                    graphics.setColor(0x322006);
                    this.drawQuestList(57, this.hpValue, this.cursorIndex, this.menuIndex, (byte) 0);
                }
                this.drawRightIcon();
                break;
            case -76:
                this.drawBackdrop();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    this.drawSprite(graphics, this.backgrounds[i], this.collisionBoxes[this.costs[this.cellMap[i][0]]], this.hitGrids[this.costs[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                }
                this.drawSelectedUnit();
                drawDialogFrame(0, 130, 240, 26);
                graphics.setColor(0);
                // Reads as "<actor> 对 <target> 使用 <item>". The target unit id comes from
                // cellMap[actionTable[actor][1]][0], and the item from
                // itemNames[0][actionTable[actor][5]].
                BaseCanvas.drawText(graphics, new StringBuffer().append(this.rankNames[this.cellMap[this.slotOrder[this.currentIndex]][0]]).append("对").append(this.rankNames[this.cellMap[this.actionTable[this.slotOrder[this.currentIndex]][1]][0]]).append("使用").append(this.itemNames[0][this.actionTable[this.slotOrder[this.currentIndex]][5]]).toString(), 120, 135, 17);
                break;
            case -75:
                this.drawBackdrop();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    this.drawSprite(graphics, this.backgrounds[i], this.collisionBoxes[this.costs[this.cellMap[i][0]]], this.hitGrids[this.costs[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                }
                // 8192 is DirectGraphics.FLIP_HORIZONTAL. The mirrored cursor sits 25 pixels left
                // of the unit centre (95 against 120) and 56 pixels above it. An anchor of 0 is
                // treated as TOP|LEFT.
                this.directGraphics.drawImage(this.cursorFx, 95 + this.cellMap[this.actor2][1], 160 + this.cellMap[this.actor2][2] - 56, 0, 8192);
                this.drawStatusIcons();
                this.drawSprite(graphics, this.engine.portraits[this.portraitIds[this.cellMap[this.actor2][0]]], this.engine.unitStats[this.cellMap[this.actor2][0]], this.engine.cellAttrs[this.cellMap[this.actor2][0]], 6, 8, 316);
                this.drawProgressBar(80, 291, this.baseStats[this.actor2][0], this.baseStats[this.actor2][1], 0, 46);
                this.drawProgressBar(80, 309, this.baseStats[this.actor2][2], this.baseStats[this.actor2][3], 1, 46);
                this.drawStats(this.actor2, 80, 280, 0);
                switch (this.state2) { // state2
                    case 1:
                        drawDialogFrame(48, 130 - this.emptyOffset, 144, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "不能使用", 120, 135 - this.emptyOffset, 17);
                        break l1;
                    case 8:
                        drawDialogFrame(34, 130 - this.emptyOffset, 172, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "无需使用此物品", 120, 135 - this.emptyOffset, 17);
                        break l1;
                    default:
                        break l1;
                }
            case -73:
                this.drawBackdrop();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    this.drawSprite(graphics, this.backgrounds[i], this.collisionBoxes[this.costs[this.cellMap[i][0]]], this.hitGrids[this.costs[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                }
                // actionTable[actor][2] is the target mode:
                switch (this.actionTable[this.slotOrder[this.currentIndex]][2]) {
                    case 0:
                    case 2:
                        this.drawSprite(graphics, this.background2, this.shadowPos, this.shadowData, this.animTable[this.actionTable[this.slotOrder[this.currentIndex]][4]][this.animFrame], 120 + this.cellMap[this.actionTable[this.slotOrder[this.currentIndex]][1]][1], 160 + this.cellMap[this.actionTable[this.slotOrder[this.currentIndex]][1]][2]);
                        break;
                    case 1:
                        if (this.actionTable[this.slotOrder[this.currentIndex]][1] < this.unitCount) {
                            for (int i = 0; i < this.unitCount; ++i) {
                                if (this.baseStats[i][0] > 0) {
                                    this.drawSprite(graphics, this.background2, this.shadowPos, this.shadowData, this.animTable[this.actionTable[this.slotOrder[this.currentIndex]][4]][this.animFrame], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                                }
                            }
                            break;
                        }
                        for (int i = this.unitCount; i < this.cellMap.length; ++i) {
                            if (this.baseStats[i][0] > 0) {
                                this.drawSprite(graphics, this.background2, this.shadowPos, this.shadowData, this.animTable[this.actionTable[this.slotOrder[this.currentIndex]][4]][this.animFrame], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                            }
                        }
                        break;
                    case 3:
                        // Mode 3 picks the side from the actor's own index
                        // (slotOrder[currentIndex]), not from the target stored in the action.
                        if (this.slotOrder[this.currentIndex] < this.unitCount) {
                            for (int i = 0; i < this.unitCount; ++i) {
                                if (this.baseStats[i][0] > 0) {
                                    this.drawSprite(graphics, this.background2, this.shadowPos, this.shadowData, this.animTable[this.actionTable[this.slotOrder[this.currentIndex]][4]][this.animFrame], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                                }
                            }
                            break;
                        }
                        for (int i = this.unitCount; i < this.cellMap.length; ++i) {
                            if (this.baseStats[i][0] > 0) {
                                this.drawSprite(graphics, this.background2, this.shadowPos, this.shadowData, this.animTable[this.actionTable[this.slotOrder[this.currentIndex]][4]][this.animFrame], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                            }
                        }
                        break;
                    default:
                        break;
                }
                this.drawSelectedUnit();
                break;
            case -72:
                this.drawBackdrop();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    this.drawSprite(graphics, this.backgrounds[i], this.collisionBoxes[this.costs[this.cellMap[i][0]]], this.hitGrids[this.costs[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                }
                // The effect frame comes from frameMap[counter][animFrame], so animFrame must stay
                // within that row's length.
                this.drawSprite(graphics, this.backgroundFrames[0], this.effectPos[0], this.effectData[0], this.frameMap[this.counter][this.animFrame], 120, 160);
                this.drawStatusIcons();
                // Unlike the mirrored cursor in state -75, this one is drawn at the unit centre x
                // and 46 pixels up.
                this.drawImageAt(this.cursorFx, 120 + this.cellMap[this.actor3][1], 160 + this.cellMap[this.actor3][2] - 46, 0);
                this.drawSprite(graphics, this.engine.portraits[this.portraitIds[this.cellMap[this.selectedUnit][0]]], this.engine.unitStats[this.cellMap[this.selectedUnit][0]], this.engine.cellAttrs[this.cellMap[this.selectedUnit][0]], 6, 8, 316);
                this.drawProgressBar(80, 291, this.baseStats[this.selectedUnit][0], this.baseStats[this.selectedUnit][1], 0, 46);
                this.drawProgressBar(80, 309, this.baseStats[this.selectedUnit][2], this.baseStats[this.selectedUnit][3], 1, 46);
                this.drawStats(this.selectedUnit, 80, 280, 0);
                graphics.setColor(0);
                // Shows the targeted unit's name, taken through keyFlags, and its level from
                // baseStats[actor3][8].
                BaseCanvas.drawText(graphics, new StringBuffer().append(this.rankNames[this.keyFlags[this.cellMap[this.actor3][0]]]).append(" ").append(this.baseStats[this.actor3][8]).append(" 级").toString(), 12, 3, 20);
                this.drawProgressBar(130, 16, this.baseStats[this.actor3][0], this.baseStats[this.actor3][1], 0, 46);
                this.drawStats(this.actor3, 130, 4, 1);
                // Only one status icon shows at x 192, checked in the order 3, 10, 2, 1. The
                // attackFlag and countdownB icons have their own columns at 207 and 222, so they
                // can appear together with it.
                if (this.actionFlags[this.actor3] == 3) {
                    graphics.drawImage(this.buffImages[4], 192, 6, 20);
                } else if (this.actionFlags[this.actor3] == 10) {
                    graphics.drawImage(this.buffImages[2], 192, 6, 20);
                } else if (this.actionFlags[this.actor3] == 2) {
                    graphics.drawImage(this.buffImages[3], 192, 6, 20);
                } else if (this.actionFlags[this.actor3] == 1) {
                    graphics.drawImage(this.buffImages[1], 192, 6, 20);
                }
                if (this.attackFlag[this.actor3] != 0) {
                    graphics.drawImage(this.buffImages[0], 207, 6, 20);
                }
                if (this.countdownB[this.actor3] != 0) {
                    graphics.drawImage(this.buffImages[5], 222, 6, 20);
                }
                break;
            case -70:
                this.drawBackdrop();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    this.drawSprite(graphics, this.backgrounds[i], this.collisionBoxes[this.costs[this.cellMap[i][0]]], this.hitGrids[this.costs[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                }
                // selectedIndex2 is used directly as the frame index into effect sheet 1.
                this.drawSprite(graphics, this.backgroundFrames[1], this.effectPos[1], this.effectData[1], this.selectedIndex2, 120, 160);
                this.drawStatusIcons();
                this.drawSprite(graphics, this.engine.portraits[this.portraitIds[this.cellMap[this.selectedUnit][0]]], this.engine.unitStats[this.cellMap[this.selectedUnit][0]], this.engine.cellAttrs[this.cellMap[this.selectedUnit][0]], 6, 8, 316);
                this.drawProgressBar(80, 291, this.baseStats[this.selectedUnit][0], this.baseStats[this.selectedUnit][1], 0, 46);
                this.drawProgressBar(80, 309, this.baseStats[this.selectedUnit][2], this.baseStats[this.selectedUnit][3], 1, 46);
                this.drawStats(this.selectedUnit, 80, 280, 0);
                if (this.actionFlags[this.selectedUnit] == 3) {
                    drawDialogFrame(48, 130, 144, 26);
                    graphics.setColor(0);
                    BaseCanvas.drawText(graphics, "处于麻痹状态", 120, 135, 17);
                } else if (this.actionFlags[this.selectedUnit] == 2) {
                    drawDialogFrame(48, 130, 144, 26);
                    graphics.setColor(0);
                    BaseCanvas.drawText(graphics, "处于混乱状态", 120, 135, 17);
                }
                // Sub-state 1 adds a second message over any status line already drawn.
                if (this.state2 == 1) {
                    drawDialogFrame(0, 130, 240, 26);
                    graphics.setColor(0);
                    BaseCanvas.drawText(graphics, "已装备鱼骨项链，不可施法", 120, 135, 17);
                }
                break;
            case -69:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                if (this.cursorPos != 0) {
                    for (int i = 0; i < this.dialogLines2.length; ++i) {
                        graphics.setColor(0x666666);
                        // Lines are 16 pixels apart (i << 4) and all move with scrollY. The four
                        // grey copies, each shifted one pixel, form the outline under the white
                        // text.
                        BaseCanvas.drawText(graphics, this.dialogLines2[i], 119, 0 + (i << 4) + this.game.scrollY, 17);
                        BaseCanvas.drawText(graphics, this.dialogLines2[i], 121, 0 + (i << 4) + this.game.scrollY, 17);
                        BaseCanvas.drawText(graphics, this.dialogLines2[i], 120, -1 + (i << 4) + this.game.scrollY, 17);
                        BaseCanvas.drawText(graphics, this.dialogLines2[i], 120, 1 + (i << 4) + this.game.scrollY, 17);
                        graphics.setColor(0xFFFFFF);
                        BaseCanvas.drawText(graphics, this.dialogLines2[i], 120, 0 + (i << 4) + this.game.scrollY, 17);
                    }
                    // Exact comparison: the prompt appears only while scrollY equals -230, so the
                    // scroll has to stop on that value rather than pass it.
                    if (this.game.scrollY == -230) {
                        BaseCanvas.drawText(graphics, "按任意键继续", 86, 190, 17);
                    }
                }
                break;
            case -60: {
                // Maps animFrame 0–10 to effect frames. animFrame must stay below 11 while this
                // state is shown, or the lookup throws.
                byte[] effectFrames = new byte[]{0, 5, 4, 3, 1, 1, 2, 2, 2, 2, 2};
                this.drawBackdrop();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    this.drawSprite(graphics, this.backgrounds[i], this.collisionBoxes[this.costs[this.cellMap[i][0]]], this.hitGrids[this.costs[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                }
                this.drawSprite(graphics, this.backgroundFrames[1], this.effectPos[1], this.effectData[1], effectFrames[this.animFrame], 120, 160);
                this.drawSprite(graphics, this.engine.portraits[this.portraitIds[this.cellMap[0][0]]], this.engine.unitStats[this.cellMap[0][0]], this.engine.cellAttrs[this.cellMap[0][0]], 6, 8, 316);
                this.drawProgressBar(80, 291, this.baseStats[0][0], this.baseStats[0][1], 0, 46);
                this.drawProgressBar(80, 309, this.baseStats[0][2], this.baseStats[0][3], 1, 46);
                this.drawStats(0, 80, 280, 0);
                break;
            }
            case -51:
                this.drawBackdrop();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    this.drawSprite(graphics, this.backgrounds[i], this.collisionBoxes[this.costs[this.cellMap[i][0]]], this.hitGrids[this.costs[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                    // For units with flag 1, timers[i] is drawn 42 pixels above the unit and rises
                    // one more pixel per animFrame. highlightMode is reset to 0 first, so the
                    // number always uses that style.
                    if (this.actionFlags[i] == 1) {
                        this.highlightMode = 0;
                        this.drawSignedDigits(graphics, 120 + this.cellMap[i][1], 160 + this.cellMap[i][2] - 42 - this.animFrame, String.valueOf(this.timers[i]), this.highlightMode);
                    }
                }
                break;
            case -50:
                this.drawBackdrop();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    this.drawSprite(graphics, this.backgrounds[i], this.collisionBoxes[this.costs[this.cellMap[i][0]]], this.hitGrids[this.costs[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                }
                this.drawSprite(graphics, this.engine.portraits[this.portraitIds[this.cellMap[0][0]]], this.engine.unitStats[this.cellMap[0][0]], this.engine.cellAttrs[this.cellMap[0][0]], 6, 8, 316);
                this.drawProgressBar(80, 291, this.baseStats[0][0], this.baseStats[0][1], 0, 46);
                this.drawProgressBar(80, 309, this.baseStats[0][2], this.baseStats[0][3], 1, 46);
                this.drawStats(0, 80, 280, 0);
                break;
            case -30: {
                graphics.setColor(0);
                int y = 0;
                int row = 0;
                while (y < 320) {
                    // Wipe transition. Each 12-pixel band has a 6-pixel strip growing from the
                    // left and a 6-pixel strip sliding in from the right, both moving 25 pixels
                    // per animFrame. The left strip starts at x -240, so its right edge sits at
                    // animFrame*25 + row*8 - 240. Band 0 first shows at animFrame 10, with the
                    // edge at x 10. The row*8 term makes lower bands lead. Bands start at y 0, 12,
                    // ... 312, so 27 bands cover the 320-pixel screen.
                    graphics.fillRect(-240, y, this.animFrame * 25 + (row << 3), 6);
                    // The right strip starts at x 240 + row*8 and moves left 25 pixels per frame.
                    // Band 0 enters at animFrame 1, at x 215. The strip is always 240 wide, so
                    // once its x reaches 0 it covers its half-band completely.
                    graphics.fillRect(240 + (row << 3) - this.animFrame * 25, y + 6, 240, 6);
                    y += 12;
                    row++;
                }
                break;
            }
            case -26:
                graphics.setColor(0x97A995);
                graphics.fillRect(41, 86, 156, 148);
                this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 22, 120, 160);
                this.drawOutlinedText("装         备", 120, 91, 1);
                this.drawEquipList(90, 113, this.hpValue, this.cursorIndex, this.menuIndex, (byte) 0);
                // An item id of 100 in the entry's first field skips the stat line and the level
                // warning, but the icons still draw. elementAt runs before the size check below
                // it, so this line needs at least cursorIndex + 1 entries in itemLists[2].
                if (((int[]) this.itemLists[2].elementAt(this.cursorIndex))[0] != 100) {
                    if (this.itemLists[2].size() != 0) {
                        if (this.selectedIndex3 != 3) {
                            graphics.setColor(0x322006);
                            BaseCanvas.drawText(graphics, "攻:", 62, 216, 20);
                            BaseCanvas.drawText(graphics, "防:", 120, 216, 20);
                        }
                        switch (this.selectedIndex3) {
                            case 0:
                                this.drawDigits(graphics, 94, 222, String.valueOf(this.equipStats[((int[]) this.itemLists[2].elementAt(this.cursorIndex))[0]][0]));
                                break;
                            case 1:
                                this.drawDigits(graphics, 156, 222, String.valueOf(this.equipStats[((int[]) this.itemLists[2].elementAt(this.cursorIndex))[0]][1]));
                                break;
                            case 2:
                                this.drawDigits(graphics, 156, 222, String.valueOf(this.equipStats[((int[]) this.itemLists[2].elementAt(this.cursorIndex))[0]][1]));
                                break;
                            case 3:
                                // The clip keeps the element name inside a 136x20 window while it
                                // scrolls left with animFrame. The full-screen clip is restored
                                // right after. Without that restore, every later draw in this
                                // paint would be clipped to the window.
                                graphics.setClip(52, 216, 136, 20);
                                graphics.setColor(0);
                                BaseCanvas.drawText(graphics, this.elementNames[this.elementIndex], 126 - this.animFrame, 216, 20);
                                graphics.setClip(0, 0, 240, 320);
                                break;
                            default:
                                break;
                        }
                    }
                    if (this.state2 == 1) {
                        drawDialogFrame(48, 130, 144, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, new StringBuffer().append("要").append(this.itemRequirement[(byte) ((int[]) this.itemLists[2].elementAt(this.cursorIndex))[0]]).append("级才能装备").toString(), 120, 135, 17);
                    }
                }
                this.drawLeftIcon();
                this.drawRightIcon();
                break;
            case -23:
                if (this.attackMode == 1) {
                    this.drawBackdrop();
                    for (int i = 0; i < this.cellMap.length; ++i) {
                        this.drawSprite(graphics, this.backgrounds[i], this.collisionBoxes[this.costs[this.cellMap[i][0]]], this.hitGrids[this.costs[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                    }
                }
                graphics.setColor(0x97A995);
                graphics.fillRect(50, 64, 140, 172);
                this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 3, 120, 150);
                graphics.setColor(0);
                BaseCanvas.drawText(graphics, new StringBuffer().append(this.rankNames[this.animIds[this.selectedIndex2]]).append("技能").toString(), 120, 66, 17);
                // The skill table row is auxBuffer[unit] - 2, so this screen needs auxBuffer for
                // the shown unit to be at least 2. In each entry, [0] indexes skillNames, and [1]
                // == 1 means newly learned; any other value means upgraded. Lines are 20 pixels
                // apart starting at y 90.
                for (int i = 0; i < this.cutsceneData[this.animIds[this.selectedIndex2]][this.auxBuffer[this.animIds[this.selectedIndex2]] - 2].length; ++i) {
                    if (this.cutsceneData[this.animIds[this.selectedIndex2]][this.auxBuffer[this.animIds[this.selectedIndex2]] - 2][i][1] == 1) {
                        BaseCanvas.drawText(graphics, new StringBuffer().append("学会了").append(this.skillNames[this.cutsceneData[this.animIds[this.selectedIndex2]][this.auxBuffer[this.animIds[this.selectedIndex2]] - 2][i][0]]).toString(), 120, 90 + i * 20, 17);
                    } else {
                        BaseCanvas.drawText(graphics, new StringBuffer().append(this.skillNames[this.cutsceneData[this.animIds[this.selectedIndex2]][this.auxBuffer[this.animIds[this.selectedIndex2]] - 2][i][0]]).append("升级了").toString(), 120, 90 + i * 20, 17);
                    }
                }
                this.drawLeftIcon();
                break;
            case -22:
                this.drawBackdrop();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    this.drawSprite(graphics, this.backgrounds[i], this.collisionBoxes[this.costs[this.cellMap[i][0]]], this.hitGrids[this.costs[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                }
                this.drawSprite(graphics, this.backgroundFrames[1], this.effectPos[1], this.effectData[1], this.selectedIndex2, 120, 160);
                // battleResult 1 and other unlisted values add no message, only the field and
                // effect.
                switch (this.battleResult) { // battleResult
                    case 0:
                        drawDialogFrame(8, 130, 224, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "心力不足用物品补充", 120, 135, 17);
                        break l1;
                    case 2:
                        drawDialogFrame(28, 130, 184, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, new StringBuffer().append(this.rankNames[this.cellMap[this.slotOrder[this.currentIndex]][0]]).append("尝试逃跑").toString(), 120, 135, 17);
                        break l1;
                    case 3:
                        drawDialogFrame(48, 130, 144, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "  逃跑失败", 120, 135, 17);
                        break l1;
                    case 4:
                        drawDialogFrame(48, 130, 144, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "  逃跑成功", 120, 135, 17);
                        break l1;
                    default:
                        break l1;
                }
            case -19:
                graphics.setColor(0x97A995);
                graphics.fillRect(88, 116, 62, 76);
                this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 5, 120, 200);
                for (int i = 0; i < this.menuLabels.length; ++i) {
                    if (i == this.selectedIndex3) {
                        graphics.setColor(0xB8CCB6);
                    } else {
                        graphics.setColor(0x788777);
                    }
                    graphics.fillRoundRect(100, 126 + i * 20, 40, 16, 4, 4);
                    if (i == this.selectedIndex3) {
                        graphics.setColor(0x573E1A);
                    } else {
                        graphics.setColor(0x322006);
                    }
                    BaseCanvas.drawText(graphics, this.menuLabels[i], 120, 126 + i * 20, 17);
                }
                this.drawLeftIcon();
                this.drawRightIcon();
                break;
            case -16:
                this.drawBackdrop();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    this.drawSprite(graphics, this.backgrounds[i], this.collisionBoxes[this.costs[this.cellMap[i][0]]], this.hitGrids[this.costs[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                }
                // Only counts 1, 2 and 3 draw a reward box. 0 or anything above 3 shows just the
                // field.
                if (this.rewardCount == 1) {
                    int width = this.game.charWidth * (2 + this.itemNames[this.passMap[0][1]][this.passMap[0][0]].length()) + 20;
                    drawDialogFrame(18, 130, 204, 26);
                    graphics.setColor(0);
                    // Centring. width = charWidth*(2 + name length) + 20: the 2 covers "获得" and
                    // the 20 is the icon slot. "240 - width >> 1" parses as (240 - width) >> 1,
                    // because shift binds looser than minus. With charWidth 12 and a 3-character
                    // name, width is 12*5 + 20 = 80. The text starts at x 80, the icon at 104 and
                    // the name at 124.
                    BaseCanvas.drawText(graphics, "获得", 240 - width >> 1, 135, 20);
                    graphics.drawImage(this.frameImages[this.passMap[0][1]][this.passMap[0][0]], (240 - width >> 1) + (this.game.charWidth << 1), 133, 20);
                    BaseCanvas.drawText(graphics, this.itemNames[this.passMap[0][1]][this.passMap[0][0]], (240 - width >> 1) + (this.game.charWidth << 1) + 20, 135, 20);
                    break;
                }
                if (this.rewardCount == 2) {
                    int width = this.game.charWidth * (2 + this.itemNames[this.passMap[0][1]][this.passMap[0][0]].length()) + 20;
                    // Each extra reward gets its own centring width, and lines sit 21–22 pixels
                    // apart.
                    int width2 = this.game.charWidth * (2 + this.itemNames[this.passMap[1][1]][this.passMap[1][0]].length()) + 20;
                    drawDialogFrame(18, 130, 204, 46);
                    graphics.setColor(0);
                    BaseCanvas.drawText(graphics, "获得", 240 - width >> 1, 135, 20);
                    graphics.drawImage(this.frameImages[this.passMap[0][1]][this.passMap[0][0]], (240 - width >> 1) + (this.game.charWidth << 1), 133, 20);
                    BaseCanvas.drawText(graphics, this.itemNames[this.passMap[0][1]][this.passMap[0][0]], (240 - width >> 1) + (this.game.charWidth << 1) + 20, 135, 20);
                    BaseCanvas.drawText(graphics, "获得", 240 - width2 >> 1, 156, 20);
                    graphics.drawImage(this.frameImages[this.passMap[1][1]][this.passMap[1][0]], (240 - width2 >> 1) + (this.game.charWidth << 1), 154, 20);
                    BaseCanvas.drawText(graphics, this.itemNames[this.passMap[1][1]][this.passMap[1][0]], (240 - width2 >> 1) + (this.game.charWidth << 1) + 20, 156, 20);
                    break;
                }
                if (this.rewardCount == 3) {
                    int width = this.game.charWidth * (2 + this.itemNames[this.passMap[0][1]][this.passMap[0][0]].length()) + 20;
                    int width2 = this.game.charWidth * (2 + this.itemNames[this.passMap[1][1]][this.passMap[1][0]].length()) + 20;
                    int width3 = this.game.charWidth * (2 + this.itemNames[this.passMap[2][1]][this.passMap[2][0]].length()) + 20;
                    drawDialogFrame(18, 130, 204, 66);
                    graphics.setColor(0);
                    BaseCanvas.drawText(graphics, "获得", 240 - width >> 1, 135, 20);
                    graphics.drawImage(this.frameImages[this.passMap[0][1]][this.passMap[0][0]], (240 - width >> 1) + (this.game.charWidth << 1), 133, 20);
                    BaseCanvas.drawText(graphics, this.itemNames[this.passMap[0][1]][this.passMap[0][0]], (240 - width >> 1) + (this.game.charWidth << 1) + 20, 135, 20);
                    BaseCanvas.drawText(graphics, "获得", 240 - width2 >> 1, 157, 20);
                    graphics.drawImage(this.frameImages[this.passMap[1][1]][this.passMap[1][0]], (240 - width2 >> 1) + (this.game.charWidth << 1), 154, 20);
                    BaseCanvas.drawText(graphics, this.itemNames[this.passMap[1][1]][this.passMap[1][0]], (240 - width2 >> 1) + (this.game.charWidth << 1) + 20, 157, 20);
                    BaseCanvas.drawText(graphics, "获得", 240 - width3 >> 1, 179, 20);
                    graphics.drawImage(this.frameImages[this.passMap[2][1]][this.passMap[2][0]], (240 - width3 >> 1) + (this.game.charWidth << 1), 177, 20);
                    BaseCanvas.drawText(graphics, this.itemNames[this.passMap[2][1]][this.passMap[2][0]], (240 - width3 >> 1) + (this.game.charWidth << 1) + 20, 179, 20);
                }
                break;
            case -11:
                // Each paint while animFrame is below 4 blends one more layer at alpha 0x50 (80 of
                // 255) over whatever the previous paint left, then advances animFrame. The screen
                // darkens over four paints and then stays put. The effect depends on the buffer
                // not being cleared between paints.
                if (this.animFrame < 4) {
                    this.directGraphics.setARGBColor(0x50333333);
                    graphics.fillRect(0, 0, 240, 320);
                    ++this.animFrame;
                }
                break;
            case -10:
                this.engine.drawScene(graphics);
                // animFrame advances once per paint in this state, so the pace of anything driven
                // by it follows the repaint rate.
                ++this.animFrame;
                break;
            case 21:
                this.drawSprite(graphics, this.backdrop, this.spriteFrames[1], this.spriteData[1], 0, 120, 160);
                this.drawSprite(graphics, this.backdrop, this.spriteFrames[1], this.spriteData[1], this.frameIds[this.flashTimer], this.engine.boxX + this.engine.boxOffsets[0][0] + 8, this.engine.boxY + this.engine.boxOffsets[0][1] + 16);
                if (this.state2 != 0) {
                    // Until the game starts (state2 0) no fish is drawn. After that its x is 36
                    // plus damageTable[level][fishOffsetY].
                    graphics.drawImage(this.fishImages[this.bossAttackLevels[this.autoPlay]], 36 + this.damageTable[this.bossAttackLevels[this.autoPlay]][this.fishOffsetY], 65, 20);
                }
                graphics.drawImage(this.game.iconImage, 41 + this.arrowOffset, 62, 20);
                switch (this.state2) { // state2
                    case 0:
                        drawDialogFrame(28, 130, 184, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "需扣100金，开始吗？", 120, 135, 17);
                        this.drawLeftIcon();
                        this.drawRightIcon();
                        break l1;
                    case 2:
                        drawDialogFrame(28, 130, 184, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "您成功了", 120, 135, 17);
                        this.drawLeftIcon();
                        break l1;
                    case 3:
                        drawDialogFrame(28, 130, 184, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "您失败了", 120, 135, 17);
                        this.drawLeftIcon();
                        break l1;
                    case 4:
                        drawDialogFrame(28, 130, 184, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, new StringBuffer().append("您钓到了 ").append(this.autoSave).append(" 条").toString(), 120, 135, 17);
                        this.drawLeftIcon();
                        break l1;
                    case 5:
                        drawDialogFrame(28, 130, 184, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "继续钓鱼吗？", 120, 135, 17);
                        this.drawLeftIcon();
                        this.drawRightIcon();
                        break l1;
                    case 6:
                        this.drawSprite(graphics, this.backdrop, this.spriteFrames[1], this.spriteData[1], 0, 120, 160);
                        drawDialogFrame(48, 130, 144, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "金钱不足", 120, 135, 17);
                        this.drawLeftIcon();
                        break l1;
                    case 10:
                        drawDialogFrame(19, 130, 202, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "去短信商城里购买吗？", 120, 135, 17);
                        this.drawLeftIcon();
                        this.drawRightIcon();
                        break l1;
                    default:
                        break l1;
                }
            case 22:
                switch (this.state2) { // state2
                    case 0:
                        drawDialogFrame(28, 130, 184, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "需扣100金，开始吗？", 120, 135, 17);
                        this.drawLeftIcon();
                        this.drawRightIcon();
                        break l1;
                    case 1:
                        graphics.setColor(0x97A995);
                        graphics.fillRect(48, 78, 144, 166);
                        this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 16, 120, 160);
                        for (int i = 0; i < this.formation.length; ++i) {
                            if (i == this.selectedIndex3) {
                                graphics.setColor(0xE5D1A7);
                            } else {
                                graphics.setColor(0x283006);
                            }
                            if (this.hudMode == 0) {
                                BaseCanvas.drawText(graphics, this.itemNames2[this.formation[i][0]][this.formation[i][1]], 120, 148 + i * 22, 17);
                            } else {
                                BaseCanvas.drawText(graphics, this.choiceTable[this.formation[i][0]][this.formation[i][1]], 120, 148 + i * 22, 17);
                            }
                        }
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "上句是：", 66, 80, 20);
                        BaseCanvas.drawText(graphics, "请选择下句：", 66, 126, 20);
                        // answerType picks the formation row holding the answer:
                        if (this.answerType == 0 || this.answerType == 4 || this.answerType == 6) {
                            if (this.hudMode == 0) {
                                BaseCanvas.drawText(graphics, this.itemNames2[this.formation[0][0]][this.formation[0][1] - 1], 120, 102, 17);
                            } else {
                                BaseCanvas.drawText(graphics, this.choiceTable[this.formation[0][0]][this.formation[0][1] - 1], 120, 102, 17);
                            }
                        } else if (this.answerType == 1 || this.answerType == 8 || this.answerType == 5) {
                            if (this.hudMode == 0) {
                                BaseCanvas.drawText(graphics, this.itemNames2[this.formation[1][0]][this.formation[1][1] - 1], 120, 102, 17);
                            } else {
                                BaseCanvas.drawText(graphics, this.choiceTable[this.formation[1][0]][this.formation[1][1] - 1], 120, 102, 17);
                            }
                        } else if (this.answerType == 2 || this.answerType == 3 || this.answerType == 7) {
                            if (this.hudMode == 0) {
                                BaseCanvas.drawText(graphics, this.itemNames2[this.formation[2][0]][this.formation[2][1] - 1], 120, 102, 17);
                            } else {
                                BaseCanvas.drawText(graphics, this.choiceTable[this.formation[2][0]][this.formation[2][1] - 1], 120, 102, 17);
                            }
                        }
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, new StringBuffer().append("您连对了 ").append(this.combo).append(" 句").toString(), 120, 222, 17);
                        this.drawLeftIcon();
                        break l1;
                    case 2:
                        drawDialogFrame(8, 130, 224, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, new StringBuffer().append("很可惜，您只连对了 ").append(this.combo).append(" 句").toString(), 120, 135, 17);
                        this.drawLeftIcon();
                        break l1;
                    case 3:
                        drawDialogFrame(8, 130, 224, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, new StringBuffer().append("恭喜您，您连对了 ").append(this.combo).append(" 句").toString(), 120, 135, 17);
                        this.drawLeftIcon();
                        break l1;
                    case 4:
                        drawDialogFrame(8, 130, 224, 26);
                        graphics.setColor(0);
                        if (this.dirty == 6) {
                            // Same centring, with 4 characters reserved for "获得1个". charWidth 12
                            // and a 2-character name give width 12*6 + 20 = 92, so the text starts
                            // at x 74, the icon at 122 and the name at 142. Only dirty values 6
                            // and 0 choose an item table (1 and 0). Any other value leaves just
                            // the frame.
                            int width = this.game.charWidth * (4 + this.itemNames[1][this.bombFlag].length()) + 20;
                            BaseCanvas.drawText(graphics, "获得1个", (240 - width) / 2, 135, 20);
                            graphics.drawImage(this.frameImages[1][this.bombFlag], (240 - width) / 2 + 4 * this.game.charWidth, 135, 20);
                            BaseCanvas.drawText(graphics, this.itemNames[1][this.bombFlag], (240 - width) / 2 + 4 * this.game.charWidth + 20, 135, 20);
                        } else if (this.dirty == 0) {
                            int width = this.game.charWidth * (4 + this.itemNames[0][this.bombFlag].length()) + 20;
                            BaseCanvas.drawText(graphics, "获得1个", (240 - width) / 2, 135, 20);
                            graphics.drawImage(this.frameImages[0][this.bombFlag], (240 - width) / 2 + 4 * this.game.charWidth, 135, 20);
                            BaseCanvas.drawText(graphics, this.itemNames[0][this.bombFlag], (240 - width) / 2 + 4 * this.game.charWidth + 20, 135, 20);
                        }
                        this.drawLeftIcon();
                        break l1;
                    case 5:
                        drawDialogFrame(8, 130, 224, 26);
                        graphics.setColor(0);
                        // The reward is 10 gold per correct line, so 7 lines shows 70.
                        BaseCanvas.drawText(graphics, new StringBuffer().append("您得到了 ").append(this.combo * 10).append(" 金").toString(), 120, 135, 17);
                        this.drawLeftIcon();
                        break l1;
                    case 6:
                        drawDialogFrame(48, 130, 144, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "金钱不足", 120, 135, 17);
                        this.drawLeftIcon();
                        break l1;
                    case 10:
                        drawDialogFrame(19, 130, 202, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "去短信商城里购买吗？", 120, 135, 17);
                        this.drawLeftIcon();
                        this.drawRightIcon();
                        break l1;
                    default:
                        break l1;
                }
            case 23:
                graphics.setColor(0x88633B);
                graphics.fillRect(52, 108, 135, 105);
                this.drawSprite(graphics, this.backdrop, this.spriteFrames[0], this.spriteData[0], this.frameOrder[this.cooldown], 120, 160);
                this.drawDialogFrame(20, 300, 80, 22);
                graphics.drawImage(this.coinIcon, 28, 304, 20);
                graphics.setColor(0);
                BaseCanvas.drawText(graphics, String.valueOf(this.gold), 92, 321, 40);
                switch (this.state2) { // state2
                    case -2:
                        // The two chips at activeSlots[0] and [1] are nudged 4 pixels up and 2
                        // pixels down from their button position.
                        graphics.drawImage(this.game.iconImage, this.buttonPositions[this.activeSlots[0]][0], this.buttonPositions[this.activeSlots[0]][1] - 4, 20);
                        graphics.drawImage(this.game.iconImage, this.buttonPositions[this.activeSlots[1]][0], this.buttonPositions[this.activeSlots[1]][1] + 2, 20);
                        break l1;
                    case -1:
                    case 2:
                        graphics.drawImage(this.game.iconImage, this.buttonPositions[this.activeSlots[0]][0], this.buttonPositions[this.activeSlots[0]][1] - 4, 20);
                        graphics.drawImage(this.game.iconImage, this.buttonPositions[this.activeSlots[1]][0], this.buttonPositions[this.activeSlots[1]][1] + 2, 20);
                        // Sub-states -1 and 2 add a third icon at the dialogState button.
                        graphics.drawImage(this.game.iconImage, this.buttonPositions[this.dialogState][0], this.buttonPositions[this.dialogState][1], 20);
                        break l1;
                    case 0:
                        drawDialogFrame(48, 130, 144, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "开始赌博吗？", 120, 135, 17);
                        this.drawLeftIcon();
                        this.drawRightIcon();
                        break l1;
                    case 1:
                        drawDialogFrame(48, 130, 144, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "没有足够的金", 120, 135, 17);
                        this.drawLeftIcon();
                        break l1;
                    case 3:
                        graphics.drawImage(this.game.iconImage, this.buttonPositions[this.activeSlots[0]][0], this.buttonPositions[this.activeSlots[0]][1] - 4, 20);
                        drawDialogFrame(48, 130, 144, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "继续下注吗？", 120, 135, 17);
                        this.drawLeftIcon();
                        this.drawRightIcon();
                        break l1;
                    case 4:
                        graphics.drawImage(this.game.iconImage, this.buttonPositions[this.activeSlots[0]][0], this.buttonPositions[this.activeSlots[0]][1] - 4, 20);
                        graphics.drawImage(this.game.iconImage, this.buttonPositions[this.activeSlots[1]][0], this.buttonPositions[this.activeSlots[1]][1] + 2, 20);
                        drawDialogFrame(48, 130, 144, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "不能在这里下注", 120, 135, 17);
                        break l1;
                    case 5:
                        graphics.drawImage(this.game.iconImage, this.buttonPositions[this.activeSlots[0]][0], this.buttonPositions[this.activeSlots[0]][1] - 4, 20);
                        graphics.drawImage(this.game.iconImage, this.buttonPositions[this.activeSlots[1]][0], this.buttonPositions[this.activeSlots[1]][1] + 2, 20);
                        drawDialogFrame(48, 130, 144, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "重新下注吗？", 120, 135, 17);
                        this.drawLeftIcon();
                        this.drawRightIcon();
                        break l1;
                    case 6:
                        this.drawSprite(graphics, this.backdrop, this.spriteFrames[0], this.spriteData[0], 9, 120, 160);
                        // exitFlag is used as a sprite frame index on top of frame 9.
                        this.drawSprite(graphics, this.backdrop, this.spriteFrames[0], this.spriteData[0], this.exitFlag, 120, 160);
                        graphics.drawImage(this.game.iconImage, this.buttonPositions[this.activeSlots[0]][0], this.buttonPositions[this.activeSlots[0]][1] - 4, 20);
                        graphics.drawImage(this.game.iconImage, this.buttonPositions[this.activeSlots[1]][0], this.buttonPositions[this.activeSlots[1]][1] + 2, 20);
                        break l1;
                    case 7:
                        this.drawSprite(graphics, this.backdrop, this.spriteFrames[0], this.spriteData[0], 9, 120, 160);
                        this.drawSprite(graphics, this.backdrop, this.spriteFrames[0], this.spriteData[0], this.exitFlag, 120, 160);
                        graphics.drawImage(this.game.iconImage, this.buttonPositions[this.activeSlots[0]][0], this.buttonPositions[this.activeSlots[0]][1] - 4, 20);
                        graphics.drawImage(this.game.iconImage, this.buttonPositions[this.activeSlots[1]][0], this.buttonPositions[this.activeSlots[1]][1] + 2, 20);
                        drawDialogFrame(48, 130, 144, 26);
                        graphics.setColor(0);
                        // The winnings shown are bonus plus bonusGold.
                        BaseCanvas.drawText(graphics, new StringBuffer().append("您赢了 ").append(this.bonus + this.bonusGold).append(" 两").toString(), 120, 135, 17);
                        break l1;
                    case 8:
                        this.drawSprite(graphics, this.backdrop, this.spriteFrames[0], this.spriteData[0], 9, 120, 160);
                        this.drawSprite(graphics, this.backdrop, this.spriteFrames[0], this.spriteData[0], this.exitFlag, 120, 160);
                        graphics.drawImage(this.game.iconImage, this.buttonPositions[this.activeSlots[0]][0], this.buttonPositions[this.activeSlots[0]][1] - 4, 20);
                        graphics.drawImage(this.game.iconImage, this.buttonPositions[this.activeSlots[1]][0], this.buttonPositions[this.activeSlots[1]][1] + 2, 20);
                        drawDialogFrame(48, 130, 144, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "您输了", 120, 135, 17);
                        break l1;
                    case 9:
                        drawDialogFrame(48, 130, 144, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "继续赌博吗？", 120, 135, 17);
                        this.drawLeftIcon();
                        this.drawRightIcon();
                        break l1;
                    case 10:
                        drawDialogFrame(19, 130, 202, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "去短信商城里购买吗？", 120, 135, 17);
                        this.drawLeftIcon();
                        this.drawRightIcon();
                        break l1;
                    default:
                        break l1;
                }
            case 24: {
                // Marker coordinates per map, indexed [battleResult][location]. The four maps hold
                // 9, 7, 4 and 6 points. In this state battleResult must be 0–3. menuLabels must
                // not be longer than that map's list, and selectedIndex2 and difficulty3 must be
                // valid indices into it.
                short[][][] positions = new short[][][]{{{124, 52}, {114, 82}, {70, 85}, {109, 113}, {153, 93}, {65, 131}, {97, 159}, {136, 144}, {173, 158}}, {{75, 52}, {120, 50}, {162, 77}, {121, 130}, {167, 128}, {94, 78}, {116, 166}}, {{77, 68}, {130, 75}, {91, 120}, {145, 146}}, {{67, 97}, {108, 79}, {143, 74}, {171, 108}, {61, 136}, {131, 148}}};
                graphics.setColor(0x60775E);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0x4C3018);
                graphics.fillRect(34, 34, 172, 158);
                this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 14, 120, 160);
                graphics.drawImage(this.arrowImage, 18 - this.game.shakeX, 10, 20);
                this.directGraphics.drawImage(this.arrowImage, 212 + this.game.shakeX, 10, 20, 8192);
                this.drawDigits(graphics, 36, 13, String.valueOf(4));
                this.drawDigits(graphics, 210, 13, String.valueOf(6));
                // backgrounds[0] may be null here; the map layer is then skipped and the rest of
                // the page still draws.
                if (this.backgrounds[0] != null) {
                    graphics.drawImage(this.backgrounds[0], 38, 34, 20);
                }
                graphics.setColor(0x3F016B);
                BaseCanvas.drawText(graphics, this.menuLabels[this.selectedIndex2], 120, 7, 17);
                // The entry hint appears only on map 0, and only when location 1, 6 or 7 is
                // selected.
                if (this.battleResult == 0 && (this.selectedIndex2 == 1 || this.selectedIndex2 == 6 || this.selectedIndex2 == 7)) {
                    this.drawHintText("按5键或者确定键进入", 120, 268, 17);
                }
                // While paused, animFrame steps through a reveal:
                if (this.paused) {
                    if (this.animFrame == 1 || this.animFrame == 0) {
                        graphics.drawImage(this.armorImages[0], 94, 62, 20);
                    }
                    if (this.animFrame == 2) {
                        graphics.drawImage(this.armorImages[1], 66, 52, 20);
                    }
                    if (this.animFrame == 3) {
                        graphics.drawImage(this.backgrounds[1], 38, 34, 20);
                        for (int i = 0; i < this.menuLabels.length; ++i) {
                            // == compares String references, not contents. A match happens only
                            // when the menuLabels entry is the very same literal written here,
                            // since Java interns equal compile-time string constants. Labels built
                            // at run time never match and get no icon.
                            if (this.menuLabels[i] == "  药    铺 ") {
                                graphics.drawImage(this.engine.icons[7], positions[this.battleResult][i][0] - 8, positions[this.battleResult][i][1] - 14, 20);
                            } else if (this.menuLabels[i] == " 布 料 店" || this.menuLabels[i] == " 铁 匠 铺") {
                                graphics.drawImage(this.engine.icons[9], positions[this.battleResult][i][0] - 8, positions[this.battleResult][i][1] - 14, 20);
                            }
                        }
                    }
                }
                if (this.battleResult == 0) {
                    // On map 0 only, buttonImages[blinkFrame] marks the location at difficulty3.
                    graphics.drawImage(this.buttonImages[this.blinkFrame], positions[this.battleResult][this.difficulty3][0] - 8, positions[this.battleResult][this.difficulty3][1] - 14, 20);
                }
                graphics.drawImage(this.cursorFx, positions[this.battleResult][this.selectedIndex2][0], positions[this.battleResult][this.selectedIndex2][1] - 16, 20);
                graphics.setColor(0x3F016B);
                graphics.drawImage(this.engine.icons[7], 20, 202, 20);
                BaseCanvas.drawText(graphics, "药    铺", 80, 204, 17);
                graphics.drawImage(this.engine.icons[9], 20, 232, 20);
                BaseCanvas.drawText(graphics, "武器店，布料店", 132, 234, 17);
                this.drawScroll(graphics);
                this.drawLeftIcon();
                this.drawRightIcon();
                break;
            }
            case 25: {
                String[] labels = new String[]{"物         品", "材         料"};
                graphics.setColor(0x97A995);
                graphics.fillRect(29, 50 - this.emptyOffset, 182, 202);
                this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 1, 120, 150 - this.emptyOffset);
                this.drawOutlinedText(labels[this.currentPage], 120, 53 - this.emptyOffset, 1);
                // Page arrows appear only when attackBonus is 0 and the current group is 0 or 6.
                if (this.attackBonus == 0 && (this.groupTypes[this.currentPage] == 0 || this.groupTypes[this.currentPage] == 6)) {
                    this.drawDigits(graphics, 78, 57 - this.emptyOffset, String.valueOf(4));
                    this.drawDigits(graphics, 168, 57 - this.emptyOffset, String.valueOf(6));
                    graphics.drawImage(this.arrowImage, 60 - this.game.shakeX, 54 - this.emptyOffset, 20);
                    this.directGraphics.drawImage(this.arrowImage, 172 + this.game.shakeX, 54 - this.emptyOffset, 20, 8192);
                }
                graphics.setColor(0);
                this.drawGroupItems(68, 72 - this.emptyOffset, this.menuIndex, this.hpValue, this.cursorIndex, 67 - this.emptyOffset, 230 - this.emptyOffset);
                if (this.itemLists[this.groupTypes[this.currentPage]].size() > 0) {
                    this.drawScroll(graphics);
                }
                String selectHint = "按2，8键选择目标";
                String confirmHint = "按5键确定";
                switch (this.state2) { // state2
                    case 1:
                        graphics.setColor(0x97A995);
                        graphics.fillRect(0, 0, 240, 320);
                        this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 20, 120, 160);
                        // currentItem 10 targets the whole party: every row gets the highlight and
                        // the 2/8 selection hint is left out.
                        if (this.currentItem != 10) {
                            this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 7, 120, 70 + this.selectedIndex3 * 86);
                        } else {
                            for (int i = 0; i < this.slotOrder.length; ++i) {
                                this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 7, 120, 70 + i * 86);
                            }
                        }
                        for (int i = 0; i < this.slotOrder.length; ++i) {
                            this.drawSprite(graphics, this.engine.portraits[this.portraitIds[this.slotOrder[i]]], this.engine.unitStats[this.slotOrder[i]], this.engine.cellAttrs[this.slotOrder[i]], 6, 48, 92 + i * 86);
                            graphics.setColor(0x322006);
                            BaseCanvas.drawText(graphics, this.statLabels[0], 102, 53 + i * 86, 20);
                            BaseCanvas.drawText(graphics, this.statLabels[1], 102, 74 + i * 86, 20);
                            this.drawProgressBar(124, 67 + i * 86, this.unitStats[this.slotOrder[i]][0], this.unitStats[this.slotOrder[i]][1], 0, 46);
                            this.drawProgressBar(124, 85 + i * 86, this.unitStats[this.slotOrder[i]][2], this.unitStats[this.slotOrder[i]][3], 1, 46);
                            this.drawDigits(graphics, 128, 55 + i * 86, new StringBuffer().append(String.valueOf(this.unitStats[this.slotOrder[i]][0])).append("/").append(String.valueOf(this.unitStats[this.slotOrder[i]][1])).toString());
                            this.drawDigits(graphics, 128, 74 + i * 86, new StringBuffer().append(String.valueOf(this.unitStats[this.slotOrder[i]][2])).append("/").append(String.valueOf(this.unitStats[this.slotOrder[i]][3])).toString());
                        }
                        graphics.setColor(0);
                        if (this.currentItem != 10) {
                            BaseCanvas.drawText(graphics, selectHint, 120, 268, 17);
                        }
                        BaseCanvas.drawText(graphics, confirmHint, 120, 294, 17);
                        break;
                    case 2:
                        drawDialogFrame(34, 130 - this.emptyOffset, 172, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "只能在战斗中使用", 120, 135 - this.emptyOffset, 17);
                        break;
                    case 3:
                        drawDialogFrame(34, 130 - this.emptyOffset, 172, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "此物品不能使用", 120, 135 - this.emptyOffset, 17);
                        break;
                    case 4:
                        this.drawEquipScreen();
                        // As in the magic list, painting sub-state 4 resets state2 to 0, so the
                        // equip screen is drawn for a single paint only.
                        this.state2 = 0;
                        break;
                    case 5:
                        graphics.setColor(0x97A995);
                        graphics.fillRect(0, 0, 240, 320);
                        this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 20, 120, 160);
                        for (int i = 0; i < this.slotOrder.length; ++i) {
                            this.drawSprite(graphics, this.engine.portraits[this.portraitIds[this.slotOrder[i]]], this.engine.unitStats[this.slotOrder[i]], this.engine.cellAttrs[this.slotOrder[i]], 6, 48, 92 + i * 86);
                            graphics.setColor(0x322006);
                            BaseCanvas.drawText(graphics, this.statLabels[0], 102, 53 + i * 86, 20);
                            BaseCanvas.drawText(graphics, this.statLabels[1], 102, 74 + i * 86, 20);
                            this.drawProgressBar(124, 67 + i * 86, this.unitStats[this.slotOrder[i]][0], this.unitStats[this.slotOrder[i]][1], 0, 46);
                            this.drawProgressBar(124, 85 + i * 86, this.unitStats[this.slotOrder[i]][2], this.unitStats[this.slotOrder[i]][3], 1, 46);
                            this.drawDigits(graphics, 128, 55 + i * 86, new StringBuffer().append(String.valueOf(this.unitStats[this.slotOrder[i]][0])).append("/").append(String.valueOf(this.unitStats[this.slotOrder[i]][1])).toString());
                            this.drawDigits(graphics, 128, 74 + i * 86, new StringBuffer().append(String.valueOf(this.unitStats[this.slotOrder[i]][2])).append("/").append(String.valueOf(this.unitStats[this.slotOrder[i]][3])).toString());
                        }
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "按任意键返回", 120, 294, 17);
                        break;
                    case 6:
                        drawDialogFrame(34, 130 - this.emptyOffset, 172, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, new StringBuffer().append("使用了").append(this.itemNames[0][this.currentItem]).toString(), 120, 135 - this.emptyOffset, 17);
                        break;
                    case 7:
                        drawDialogFrame(34, 130 - this.emptyOffset, 172, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, new StringBuffer().append("已有").append(this.itemNames[0][this.currentItem]).append("效果").toString(), 120, 135 - this.emptyOffset, 17);
                        break;
                    case 8:
                        graphics.setColor(0x97A995);
                        graphics.fillRect(0, 0, 240, 320);
                        this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 20, 120, 160);
                        if (this.currentItem != 10) {
                            this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 7, 120, 70 + this.selectedIndex3 * 86);
                        } else {
                            for (int i = 0; i < this.slotOrder.length; ++i) {
                                this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 7, 120, 70 + i * 86);
                            }
                        }
                        for (int i = 0; i < this.slotOrder.length; ++i) {
                            this.drawSprite(graphics, this.engine.portraits[this.portraitIds[this.slotOrder[i]]], this.engine.unitStats[this.slotOrder[i]], this.engine.cellAttrs[this.slotOrder[i]], 6, 48, 92 + i * 86);
                            graphics.setColor(0x322006);
                            BaseCanvas.drawText(graphics, this.statLabels[0], 102, 53 + i * 86, 20);
                            BaseCanvas.drawText(graphics, this.statLabels[1], 102, 74 + i * 86, 20);
                            this.drawProgressBar(124, 67 + i * 86, this.unitStats[this.slotOrder[i]][0], this.unitStats[this.slotOrder[i]][1], 0, 46);
                            this.drawProgressBar(124, 85 + i * 86, this.unitStats[this.slotOrder[i]][2], this.unitStats[this.slotOrder[i]][3], 1, 46);
                            this.drawDigits(graphics, 128, 55 + i * 86, new StringBuffer().append(String.valueOf(this.unitStats[this.slotOrder[i]][0])).append("/").append(String.valueOf(this.unitStats[this.slotOrder[i]][1])).toString());
                            this.drawDigits(graphics, 128, 74 + i * 86, new StringBuffer().append(String.valueOf(this.unitStats[this.slotOrder[i]][2])).append("/").append(String.valueOf(this.unitStats[this.slotOrder[i]][3])).toString());
                        }
                        graphics.setColor(0);
                        if (this.currentItem != 10) {
                            BaseCanvas.drawText(graphics, selectHint, 120, 268, 17);
                        }
                        BaseCanvas.drawText(graphics, confirmHint, 120, 294, 17);
                        drawDialogFrame(34, 130 - this.emptyOffset, 172, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "无需使用此物品", 120, 135 - this.emptyOffset, 17);
                        break;
                    default:
                        break;
                }
                this.drawLeftIcon();
                this.drawRightIcon();
                break;
            }
            case 40:
                this.drawBackdrop();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    this.drawSprite(graphics, this.backgrounds[i], this.collisionBoxes[this.costs[this.cellMap[i][0]]], this.hitGrids[this.costs[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                }
                drawDialogFrame(48, 130, 144, 26);
                graphics.setColor(0);
                BaseCanvas.drawText(graphics, "战斗失败", 120, 135, 17);
                this.drawLeftIcon();
                break;
            case 41:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                this.drawTitleAt(120, 74, 30);
                this.drawLeftIcon();
                break;
            case 45:
            case 65: {
                this.drawBackdrop();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    this.drawSprite(graphics, this.backgrounds[i], this.collisionBoxes[this.costs[this.cellMap[i][0]]], this.hitGrids[this.costs[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                }
                graphics.setColor(0x97A995);
                graphics.fillRect(45, 82, 150, 166);
                this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 26, 115, 200);
                graphics.setColor(0);
                int offset;
                // Unit ids 0 and 1 keep the level number at x 148. Every other id moves it 8
                // pixels left.
                if (this.cellMap[this.slotOrder[this.animFrame]][0] != 0 && this.cellMap[this.slotOrder[this.animFrame]][0] != 1) {
                    offset = 8;
                } else {
                    offset = 0;
                }
                BaseCanvas.drawText(graphics, new StringBuffer().append(this.rankNames[this.cellMap[this.slotOrder[this.animFrame]][0]]).append("升到").append("        级").toString(), 120, 94, 17);
                this.drawSignedDigits(graphics, 148 - offset, 94, String.valueOf(this.unitStats[this.cellMap[this.slotOrder[this.animFrame]][0]][8]), 3);
                graphics.setColor(0x322006);
                // statLabels must hold at least five entries. Anchor 36 is LEFT|BOTTOM in Graphics
                // terms, so labels end at their baseline y.
                for (int i = 0; i < 5; ++i) {
                    // Anchor 36 keeps labels and bar images bottom-aligned at their y, 22 pixels
                    // per row.
                    BaseCanvas.drawText(graphics, this.statLabels[i], 52, 152 + i * 22, 36);
                    graphics.drawImage(this.barImage, 117, 148 + i * 22, 36);
                }
                // Left column: the values before the level-up (prevStats 0–4). Right column: the
                // current values from unitStats columns 1, 3, 4, 5 and 12. Rows are about 22
                // pixels apart.
                this.drawDigits(graphics, 88, 138, String.valueOf(this.prevStats[this.cellMap[this.slotOrder[this.animFrame]][0]][0]));
                this.drawDigits(graphics, 88, 160, String.valueOf(this.prevStats[this.cellMap[this.slotOrder[this.animFrame]][0]][1]));
                this.drawDigits(graphics, 88, 183, String.valueOf(this.prevStats[this.cellMap[this.slotOrder[this.animFrame]][0]][2]));
                this.drawDigits(graphics, 88, 204, String.valueOf(this.prevStats[this.cellMap[this.slotOrder[this.animFrame]][0]][3]));
                this.drawDigits(graphics, 88, 226, String.valueOf(this.prevStats[this.cellMap[this.slotOrder[this.animFrame]][0]][4]));
                this.drawSignedDigits(graphics, 145, 137, String.valueOf(this.unitStats[this.cellMap[this.slotOrder[this.animFrame]][0]][1]), 3);
                this.drawSignedDigits(graphics, 145, 159, String.valueOf(this.unitStats[this.cellMap[this.slotOrder[this.animFrame]][0]][3]), 3);
                this.drawSignedDigits(graphics, 145, 181, String.valueOf(this.unitStats[this.cellMap[this.slotOrder[this.animFrame]][0]][4]), 3);
                this.drawSignedDigits(graphics, 145, 203, String.valueOf(this.unitStats[this.cellMap[this.slotOrder[this.animFrame]][0]][5]), 3);
                this.drawSignedDigits(graphics, 145, 225, String.valueOf(this.unitStats[this.cellMap[this.slotOrder[this.animFrame]][0]][12]), 3);
                break;
            }
            case 50:
                this.drawBackdrop();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    this.drawSprite(graphics, this.backgrounds[i], this.collisionBoxes[this.costs[this.cellMap[i][0]]], this.hitGrids[this.costs[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                }
                switch (this.battleResult) { // battleResult
                    case 0:
                        drawDialogFrame(48, 130, 144, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "战斗胜利", 120, 135, 17);
                        break l1;
                    case 1:
                        drawDialogFrame(28, 130, 184, 52);
                        graphics.setColor(0);
                        if (this.bonusTotal > 0) {
                            BaseCanvas.drawText(graphics, new StringBuffer().append("获得经验    ").append(this.bonusTotal).toString(), 120, 135, 17);
                        } else {
                            BaseCanvas.drawText(graphics, "获得经验    ----", 120, 135, 17);
                        }
                        BaseCanvas.drawText(graphics, new StringBuffer().append("获得金钱    ").append(this.bonus2).toString(), 120, 155, 17);
                        break l1;
                    default:
                        break l1;
                }
            case 51:
                this.drawBackdrop();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    this.drawSprite(graphics, this.backgrounds[i], this.collisionBoxes[this.costs[this.cellMap[i][0]]], this.hitGrids[this.costs[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                }
                break;
            case 55: {
                this.engine.drawScene(graphics);
                graphics.setColor(0x97A995);
                graphics.fillRect(45, 82, 150, 166);
                this.drawSprite(graphics, this.backgroundImage, this.spriteFrames[2], this.spriteData[2], 26, 115, 200);
                graphics.setColor(0);
                int n = 0;
                int offset;
                // Same layout as the battle level-up panel, but the unit id comes from
                // engine.levels[animFrame], so animFrame selects which entry of that list is
                // shown.
                if (this.engine.levels[this.animFrame] != 0 && this.engine.levels[this.animFrame] != 1) {
                    offset = 8;
                } else {
                    offset = 0;
                }
                BaseCanvas.drawText(graphics, new StringBuffer().append(this.rankNames[this.engine.levels[this.animFrame]]).append("升到").append("        级").toString(), 120, 94, 17);
                this.drawSignedDigits(graphics, 148 - offset, 94, String.valueOf(this.unitStats[this.engine.levels[this.animFrame]][8]), 3);
                graphics.setColor(0x322006);
                for (int row = 0; row < 5; ++row) {
                    BaseCanvas.drawText(graphics, this.statLabels[row], 52, 152 + row * 22, 36);
                    graphics.drawImage(this.barImage, 117, 148 + row * 22, 36);
                }
                this.drawDigits(graphics, 88, 138, String.valueOf(this.prevStats[this.engine.levels[this.animFrame]][0]));
                this.drawDigits(graphics, 88, 160, String.valueOf(this.prevStats[this.engine.levels[this.animFrame]][1]));
                this.drawDigits(graphics, 88, 183, String.valueOf(this.prevStats[this.engine.levels[this.animFrame]][2]));
                this.drawDigits(graphics, 88, 204, String.valueOf(this.prevStats[this.engine.levels[this.animFrame]][3]));
                this.drawDigits(graphics, 88, 226, String.valueOf(this.prevStats[this.engine.levels[this.animFrame]][4]));
                this.drawSignedDigits(graphics, 145, 137, String.valueOf(this.unitStats[this.engine.levels[this.animFrame]][1]), 3);
                this.drawSignedDigits(graphics, 145, 159, String.valueOf(this.unitStats[this.engine.levels[this.animFrame]][3]), 3);
                this.drawSignedDigits(graphics, 145, 181, String.valueOf(this.unitStats[this.engine.levels[this.animFrame]][4]), 3);
                this.drawSignedDigits(graphics, 145, 203, String.valueOf(this.unitStats[this.engine.levels[this.animFrame]][5]), 3);
                this.drawSignedDigits(graphics, 145, 225, String.valueOf(this.unitStats[this.engine.levels[this.animFrame]][12]), 3);
                break;
            }
            case 98:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                this.drawDialogFrame(0, 130, 240, 28);
                graphics.setColor(0);
                BaseCanvas.drawText(graphics, "游戏暂停，按0键返回", 120, 135, 17);
                break;
            case 100:
                if (this.state2 == 0) {
                    drawDialogFrame(28, 130, 184, 26);
                    graphics.setColor(0);
                    BaseCanvas.drawText(graphics, "确定要存储记录吗？", 120, 135, 17);
                    this.drawLeftIcon();
                    this.drawRightIcon();
                    break;
                }
                if (this.state2 == 1) {
                    // animFrame is forced to 1 on every paint while the save message is shown.
                    this.animFrame = 1;
                    drawDialogFrame(28, 130, 184, 26);
                    graphics.setColor(0);
                    BaseCanvas.drawText(graphics, "存储记录，请稍候", 120, 135, 17);
                }
                break;
            case 110:
                this.drawSwitchPanel();
                // Sub-states 1 and 2 show one of two usage messages; 3 asks to return to the main
                // menu. The icons are drawn in every sub-state.
                if (this.state2 == 1) {
                    drawDialogFrame(34, 130, 172, 26);
                    graphics.setColor(0);
                    BaseCanvas.drawText(graphics, "幻忆丸已用尽", 120, 135, 17);
                } else if (this.state2 == 2) {
                    drawDialogFrame(34, 130, 172, 26);
                    graphics.setColor(0);
                    BaseCanvas.drawText(graphics, "可在随身商店里购买", 120, 135, 17);
                }
                if (this.state2 == 3) {
                    drawDialogFrame(34, 130, 172, 26);
                    graphics.setColor(0);
                    BaseCanvas.drawText(graphics, "确定返回主菜单吗?", 120, 135, 17);
                }
                this.drawLeftIcon();
                this.drawRightIcon();
                break;
            case 111:
                this.drawEquipScreen();
                this.drawLeftIcon();
                this.drawRightIcon();
                break;
            case 127:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(this.game.iconImage, 120, 0, 17);
                this.refreshFrame();
                graphics.setColor(0x7BF8FF);
                // game.messageIndex must be a valid index into endingTexts.
                BaseCanvas.drawText(graphics, this.endingTexts[this.game.messageIndex], 120, 292, 17);
                break;
            default:
                break;
        }
        // Overlays are skipped when there is no engine or engine.phase is -77. Timers are also
        // skipped on the pause screen (state 98). Both come after the state switch so they sit on
        // top of every screen.
        if (null != this.engine && this.engine.phase != -77) {
            if (this.blinkTimer != 0 && this.state != 98) {
                this.drawTimers();
            }
            this.drawOverlay();
        }
    }
}
