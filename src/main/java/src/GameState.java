import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameState extends BaseCanvas {

    private byte[][] grid;
    private String[][] itemNames;
    private byte[] bufferData;
    private byte[][][] animData;
    private int tally;
    GameCanvas game;
    GameRoot engine;
    byte state;
    byte selectedIndex2;
    byte battleResult;
    short animFrame;
    int gold;
    private RecordStore saveStore;
    private Image[] itemImages;
    Image background;
    Image[] explosionFrames;
    Vector[] itemLists;
    Image backgroundImage;
    short[][][][] spriteData;
    byte[] itemRequirement;
    byte itemSel;
    byte fallSpeed;
    byte attackTimer;
    byte hurtTimer;
    String[] helpLines;
    short[][][] spriteFrames;
    int[][] unitStats;
    private int[][] baseStats;
    byte[] slotOrder;
    private byte[] enemyLevelTable;
    private byte counter;
    private int[][] prevStats;
    int[] counterTable;
    int cursorIndex;

    private void levelUp(int unit) {
        int i;
        switch (unit) {
            case 0:
                if (unitStats[0][8] < itemSel) {
                    // Runs only below the level cap held in itemSel. The level in [8] must already
                    // be at least 1, since counterTable is indexed with level minus 1. The cost is
                    // read before the increment, so it is the threshold of the level being left.
                    i = unitStats[0][10] - counterTable[unitStats[0][8] - 1];
                    // For this unit the previous stats are recorded only when a level is actually
                    // gained. Units 1 to 3 record them before the cap check.
                    prevStats[0][0] = unitStats[0][1];
                    prevStats[0][1] = unitStats[0][3];
                    prevStats[0][2] = unitStats[0][4];
                    prevStats[0][3] = unitStats[0][5];
                    prevStats[0][4] = unitStats[0][12];
                    unitStats[0][8]++;
                    // Integer division runs left to right, so the order of factors changes the
                    // result. At new level 2 this is 110 + 4*5/10*6/10 - 30 = 110 + 1 - 30 = 81.
                    unitStats[0][1] = (short) (55 * unitStats[0][8] + unitStats[0][8] * unitStats[0][8] * 5 / 10 * 6 / 10 - 30);
                    unitStats[0][0] = unitStats[0][1];
                    unitStats[0][3] = (short) ((20 * unitStats[0][8] + 2) * 3);
                    unitStats[0][2] = unitStats[0][3];
                    unitStats[0][4] = (short) (((100 * unitStats[0][8] + unitStats[0][8] * unitStats[0][8]) / 5 << 3) / 10 / 2);
                    unitStats[0][5] = (short) (unitStats[1][4] / 2) + 5;
                    unitStats[0][12] += 4;
                    unitStats[0][10] = i;
                    // The remaining counter never goes below zero.
                    if (unitStats[0][10] < 0) {
                        unitStats[0][10] = 0;
                        return;
                    }
                }break;
            case 1:
                prevStats[1][0] = unitStats[1][1];
                prevStats[1][1] = unitStats[1][3];
                prevStats[1][2] = unitStats[1][4];
                prevStats[1][3] = unitStats[1][5];
                prevStats[1][4] = unitStats[1][12];

                if (unitStats[1][8] < itemSel) {
                    i = unitStats[1][10] - counterTable[unitStats[1][8] - 1];
                    unitStats[1][8]++;
                    // Level 2 example: 110 + 2 - 30 = 82 for both [1] and [0]. [3] becomes
                    // (40+2)<<1 = 84, [4] becomes 204/5/2 = 20, and [5] becomes (10<<3)/10 = 8.
                    unitStats[1][1] = (short) (55 * unitStats[1][8] + unitStats[1][8] * unitStats[1][8] * 5 / 10 - 30);
                    unitStats[1][0] = unitStats[1][1];
                    unitStats[1][3] = (short) (20 * unitStats[1][8] + 2 << 1);
                    unitStats[1][2] = unitStats[1][3];
                    unitStats[1][4] = (short) ((100 * unitStats[1][8] + unitStats[1][8] * unitStats[1][8]) / 5 / 2);
                    unitStats[1][5] = (short) ((unitStats[1][4] / 2 << 3) / 10);
                    unitStats[1][12] += 3;
                    unitStats[1][10] = i;
                    if (unitStats[1][10] < 0) {
                        unitStats[1][10] = 0;
                        return;
                    }
                }break;
            case 2:
                prevStats[2][0] = unitStats[2][1];
                prevStats[2][1] = unitStats[2][3];
                prevStats[2][2] = unitStats[2][4];
                prevStats[2][3] = unitStats[2][5];
                prevStats[2][4] = unitStats[2][12];

                if (unitStats[2][8] < itemSel) {
                    i = unitStats[2][10] - counterTable[unitStats[2][8] - 1];
                    unitStats[2][8]++;
                    unitStats[2][1] = (short) (55 * unitStats[2][8] + unitStats[2][8] * unitStats[2][8] * 5 / 10 * 65 / 100 - 30);
                    unitStats[2][0] = unitStats[2][1];
                    unitStats[2][3] = (short) (20 * unitStats[2][8] + 2 << 2);
                    unitStats[2][2] = unitStats[2][3];

                    unitStats[2][4] = (short) ((100 * unitStats[2][8] + unitStats[2][8] * unitStats[2][8]) / 5 * 6 / 10 / 2);
                    unitStats[2][5] = (short) (unitStats[1][4] / 2 * 7 / 10);
                    unitStats[2][12] += 4;
                    unitStats[2][10] = i;
                    if (unitStats[2][10] < 0) {
                        unitStats[2][10] = 0;
                        return;
                    }
                }break;
            case 3:
                prevStats[3][0] = unitStats[3][1];
                prevStats[3][1] = unitStats[3][3];
                prevStats[3][2] = unitStats[3][4];
                prevStats[3][3] = unitStats[3][5];
                prevStats[3][4] = unitStats[3][12];
                if (unitStats[3][8] < itemSel) {
                    i = unitStats[3][10] - counterTable[unitStats[3][8] - 1];
                    unitStats[3][8]++;
                    unitStats[3][1] = (short) (55 * unitStats[3][8] + (unitStats[3][8] * unitStats[3][8] * 5 / 10 << 3) / 10 - 30);
                    unitStats[3][0] = unitStats[3][1];
                    unitStats[3][3] = (short) ((20 * unitStats[3][8] + 2) * 3);
                    unitStats[3][2] = unitStats[3][3];
                    unitStats[3][4] = (short) ((100 * unitStats[3][8] + unitStats[3][8] * unitStats[3][8]) / 5 * 7 / 10 / 2);
                    unitStats[3][5] = (short) ((unitStats[1][4] / 2 << 3) / 10);
                    unitStats[3][12] += 5;
                    unitStats[3][10] = i;
                    if (unitStats[3][10] < 0) {
                        unitStats[3][10] = 0;
                    }
                }break;
            default:
        }
    }

    private void drawStats(int unit, int x, int y, int style) {
        // A negative current value is stored back as 0, not only displayed as 0.
        if (baseStats[unit][0] < 0) {
            baseStats[unit][0] = 0;
        }
        // Style 0 draws both pairs, 18 px apart. Style 1 draws only the first pair, 2 px further
        // left.
        switch (style) {
            case 0:
                drawDigits(graphics, x - 2, y, new StringBuffer().append(String.valueOf(baseStats[unit][0])).append("/").append(String.valueOf(baseStats[unit][1])).toString());
                drawDigits(graphics, x - 2, y + 18, new StringBuffer().append(String.valueOf(baseStats[unit][2])).append("/").append(String.valueOf(baseStats[unit][3])).toString());
                return;
            case 1:
                drawDigits(graphics, x - 4, y, new StringBuffer().append(String.valueOf(baseStats[unit][0])).append("/").append(String.valueOf(baseStats[unit][1])).toString());
            default:
        }
    }

    private void updateAttribute(int mode, int enemy, int left, int right) {
        switch (mode) {
            case 0:
                counter = matchPairType(baseStats[left][9], baseStats[right][9]);
                break;
            case 1:
                counter = matchPairType(enemyLevelTable[enemy], baseStats[right][9]);
            default:
        }
        // Both modes restart the animation.
        animFrame = 0;
    }

    private void drawDigits(Graphics gfx, int x, int y, String s) {
        int i = 0;
        for (int pos = 0; pos < s.length(); pos++) {
            char c;
            if ((c = s.charAt(pos)) >= '0'
                    && c <= '9') {
                int nice;
                // Digit glyphs are 8x10 at x = digit*8 in the background strip, and '/' is taken
                // from x 80. Any other character draws nothing but still advances 8 px. Anchor 24
                // is TOP|RIGHT.
                gfx.drawRegion(background, (nice = Integer.parseInt(s.substring(pos, pos + 1))) << 3, 0, 8, 10, 0, x + i, y, 24);
            } else if (c == '/') {
                gfx.drawRegion(background, 80, 0, 8, 10, 0, x + i, y, 24);
            }
            i += 8;
        }
    }

    private void drawSignedDigits(Graphics gfx, int x, int y, String s, int i) {
        int offset = 0;
        for (int pos = 0; pos < s.length(); pos++) {
            char c;
            if ((c = s.charAt(pos)) >= '0'
                    && c <= '9') {
                int nice;
                // Glyphs are 10 px apart, and the minus glyph is cut from x 80 at 8x9. Anchor 20
                // is TOP|LEFT.
                gfx.drawRegion(explosionFrames[i], (nice = Integer.parseInt(s.substring(pos, pos + 1))) * 10, 0, 10, 13, 0, x + offset, y, 20);
            } else if (c == '-') {
                gfx.drawRegion(explosionFrames[i], 80, 0, 8, 9, 0, x + offset, y, 20);
            }
            offset += 10;
        }
    }

    final void initRecords() {
        try {
            // On first run 23 one-byte records are created so that ids 1 to 23 exist. setRecord in
            // the save methods only replaces existing records.
            if ((saveStore = RecordStore.openRecordStore("kaka", true)).getNumRecords() < 1) {
                for (byte b = 0; b < 23; b++) {
                    saveStore.addRecord(new byte[]{1}, 0, 1);
                }
                // Record 2 starts from game.gold.
                saveIntRecord(game.gold, 2);
            }
            saveStore.closeRecordStore();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void saveVectorRecord(Vector v, int i) {
        try {
            StringBuffer sb = new StringBuffer("");
            for (byte bcount = 0; bcount < v.size(); bcount++) {
                int[] ai;
                byte i1 = (byte) (ai = (int[]) v.elementAt(bcount)).length;
                for (byte b = 0; b < i1; b++) {
                    sb.append(new StringBuffer().append(ai[b]).append("#").toString());
                }
                sb.append("@");
            }
            // writeUTF caps the encoded string at 65535 bytes. A longer list throws before
            // setRecord, so the record keeps its old contents.
            ByteArrayOutputStream b;
            DataOutputStream d;
            (d = new DataOutputStream(b = new ByteArrayOutputStream())).writeUTF(sb.toString());
            byte[] b1;
            (saveStore = RecordStore.openRecordStore("kaka", true)).setRecord(i, b1 = b.toByteArray(), 0, b1.length);
            saveStore.closeRecordStore();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    final Vector loadVectorRecord(int i) {
        Vector v = new Vector();
        try {
            ByteArrayInputStream b;
            DataInputStream d;
            saveStore = RecordStore.openRecordStore("kaka", true);

            // A fresh record holds one byte, which is too short for readUTF's two-byte length
            // prefix. Reading it throws, and an empty vector is returned.
            String s = (d = new DataInputStream(b = new ByteArrayInputStream(saveStore.getRecord(i)))).readUTF(); // 读数据
            String s1;
            // Each '@'-terminated entry yields exactly its first two '#'-terminated numbers, so
            // "3#5#@7#1#@" gives {3,5} and {7,1}. An entry with fewer than two numbers, or a
            // missing final '@', throws. The catch then returns the entries parsed so far.
            for (int pos = 0; pos < s.length(); pos += s1.length() + 1) {
                s1 = s.substring(pos, s.indexOf('@', pos));
                int[] ai = new int[2];
                int i1 = 0;
                for (byte b1 = 0; b1 < ai.length; b1++) {
                    String s2;
                    ai[b1] = Integer.parseInt(s2 = s1.substring(i1, s1.indexOf('#', i1)));
                    i1 += s2.length() + 1;
                }
                v.addElement(ai);
            }
            saveStore.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return v;
    }

    private void saveShortRecord(short[][] a, int i) {
        try {
            StringBuffer sb = new StringBuffer("");
            for (byte b = 0; b < a.length; b++) {
                for (byte byte1 = 0; byte1 < a[b].length; byte1++) {
                    sb.append(new StringBuffer().append(a[b][byte1]).append("#").toString());
                }
                sb.append("@");
            }
            ByteArrayOutputStream b1;
            DataOutputStream d;
            (d = new DataOutputStream(b1 = new ByteArrayOutputStream())).writeUTF(sb.toString());
            byte[] b2;
            (saveStore = RecordStore.openRecordStore("kaka", true)).setRecord(i, b2 = b1.toByteArray(), 0, b2.length);
            saveStore.closeRecordStore();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadShortRecord(short[][] a, int i) {
        try {
            ByteArrayInputStream b;
            DataInputStream d;
            saveStore = RecordStore.openRecordStore("kaka", true);
            String s = (d = new DataInputStream(b = new ByteArrayInputStream(saveStore.getRecord(i)))).readUTF();
            int pos = 0;
            // Fills the given array in place, so its shape must match the saved one. Rows parsed
            // before a failure keep the new values, and the rest stay as they were. Values outside
            // short range wrap through shortValue.
            for (byte b1 = 0; b1 < a.length; b1++) {
                String s1 = s.substring(pos, s.indexOf('@', pos));
                int i1 = 0;
                for (byte b2 = 0; b2 < a[b1].length; b2++) {
                    String s2 = s1.substring(i1, s1.indexOf('#', i1));
                    a[b1][b2] = Integer.valueOf(s2).shortValue();
                    i1 += s2.length() + 1;
                }
                pos += s1.length() + 1;
            }
            saveStore.closeRecordStore();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    final void loadByteRecord(byte[] a, int i) {
        try {
            ByteArrayInputStream b;
            DataInputStream d;
            // The store is closed before parsing, so a malformed string does not leave it open.
            byte[] b1 = (saveStore = RecordStore.openRecordStore("kaka", true)).getRecord(i);
            saveStore.closeRecordStore();
            String s = (d = new DataInputStream(b = new ByteArrayInputStream(b1))).readUTF();
            int i1 = 0;
            for (byte b2 = 0; b2 < a.length; b2++) {
                String s1;
                a[b2] = Integer.valueOf(s1 = s.substring(i1, s.indexOf('#', i1))).byteValue();
                i1 += s1.length() + 1;
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    final void saveByteRecord(byte[] a, int i) {
        try {
            StringBuffer sb = new StringBuffer("");
            for (byte b1 = 0; b1 < a.length; b1++) {
                // Flat format without row separators, e.g. {3,-1} becomes "3#-1#".
                sb.append(new StringBuffer().append(a[b1]).append("#").toString());
            }
            ByteArrayOutputStream b;
            DataOutputStream d;
            (d = new DataOutputStream(b = new ByteArrayOutputStream())).writeUTF(sb.toString());
            byte[] b1;
            (saveStore = RecordStore.openRecordStore("kaka", true)).setRecord(i, b1 = b.toByteArray(), 0, b1.length);
            saveStore.closeRecordStore();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void drawItemList(int x, int c, int selectedIdx, int maxVisible, byte y) {
        for (byte curidx = (byte) c; curidx < c + maxVisible && curidx < itemLists[5].size(); curidx++) {
            if (curidx == selectedIdx) {
                // The offsets add up to 66 + row*22.
                drawSprite(graphics, backgroundImage, spriteFrames[2], spriteData[2], 17, 120, 57 + (curidx - c) * 22 + 160 - 80 - 31 - 40);
                graphics.setColor(0);
            } else {
                graphics.setColor(3284998);
            }

            byte itemId = (byte) ((int[]) itemLists[5].elementAt(curidx))[0];
            // Entries whose second value is -2 are drawn grey with no outline. Others get four
            // one-pixel offset copies in a light colour to outline the black text.
            if ((byte) ((int[]) itemLists[5].elementAt(curidx))[1] != -2) {
                graphics.setColor(16318436);
                BaseCanvas.drawText(graphics, helpLines[itemId], 119, 57 + (curidx - c) * 22, 17);	// 阴影
                BaseCanvas.drawText(graphics, helpLines[itemId], 121, 57 + (curidx - c) * 22, 17);	// 阴影
                BaseCanvas.drawText(graphics, helpLines[itemId], 120, 56 + (curidx - c) * 22, 17);	// 阴影
                BaseCanvas.drawText(graphics, helpLines[itemId], 120, 58 + (curidx - c) * 22, 17);	// 阴影

                graphics.setColor(0);
                BaseCanvas.drawText(graphics, helpLines[itemId], 120, 57 + (curidx - c) * 22, 17);
            } else {
                graphics.setColor(6710886);
                BaseCanvas.drawText(graphics, helpLines[itemId], 120, 57 + (curidx - c) * 22, 17);
            }
        }
        if (itemLists[5].size() != 0) {
            // The up arrow shows unless at the first entry, and the down arrow unless at the last.
            if (cursorIndex > 0) {
                drawIcon(0, 120, 44);
            }

            if (cursorIndex != itemLists[5].size() - 1) {
                drawIcon(1, 120, 148);
            }
        }
    }

    final void resetSelection() {
        animFrame = 0;
        battleResult = 0;
        state = 55;
        // animFrame is zeroed first, so this always levels the unit held in cameraZoom[0].
        levelUp(engine.cameraZoom[animFrame]);
    }

    private void drawEquipList(int x, int n, int c, int selectedIdx, int maxVisible, byte y) {
        for (byte curidx = (byte) c; curidx < c + maxVisible && curidx < itemLists[2].size(); curidx++) {
            // 高亮
            if (curidx == selectedIdx) {
                // The offsets add up to 123 + row*20.
                drawSprite(graphics, backgroundImage, spriteFrames[2], spriteData[2], 13, 132, 113 + (curidx - c) * 20 + 160 - 80 - 12 + 2 - 4 - 56);
            }

            byte type;
            // Type 100 marks the unequip row and is tested first, so it never indexes
            // itemRequirement. Items needing more than the unit's level in [8] are drawn red.
            if ((type = (byte) ((int[]) itemLists[2].elementAt(curidx))[0]) != 100 && type == selectedIdx && unitStats[slotOrder[selectedIndex2]][8] >= itemRequirement[type]) {
                graphics.setColor(0);
            } else if (type != 100 && unitStats[slotOrder[selectedIndex2]][8] >= itemRequirement[type]) {
                graphics.setColor(0);
            } else {
                graphics.setColor(16711680);
            }
            if (type == 100) {
                graphics.setColor(0);
                BaseCanvas.drawText(graphics, "卸载装备", 122, 114 + (curidx - c) * 20, 17);
            } else {
                graphics.drawImage(itemImages[bufferData[type]], 50, 113 + (curidx - c) * 20, 0);

                BaseCanvas.drawText(graphics, itemNames[2][type], 122, 114 + (curidx - c) * 20, 17);// 显示装备名字
                // Anchor 40 is BOTTOM|RIGHT, so the count ends at x 174.
                BaseCanvas.drawText(graphics, new StringBuffer().append("  ").append(((int[]) itemLists[2].elementAt(curidx))[1]).toString(), 174, 133 + (curidx - c) * 20, 40);// 显示装备拥有个数
            }
        }
        if (itemLists[2].size() != 0) {
            if (cursorIndex > 0) {
                drawIcon(0, 120, 103);
            }
            if (cursorIndex != itemLists[2].size() - 1) {
                drawIcon(1, 120, 210);
            }
        }
    }

    public final void setItemValue(int list, int id, int value) {
        int idx;
        if (id < 0) {
            return;
        }
        // Sets an absolute count, adding the entry if it is absent. Negative ids are ignored.
        if ((idx = findItemIndex(5, id)) == -1) {
            itemLists[5].addElement(new int[]{
                id, value});
            return;
        }
        ((int[]) itemLists[5].elementAt(idx))[1] = value;
    }

    public final void addItemValue(int list, int id, int value) {
        int idx;
        if (id < 0) {
            return;
        }

        // A new id is added with value as its starting count.
        if ((idx = findItemIndex(list, id)) == -1) {
            itemLists[list].addElement(new int[]{id, value});
            return;
        }
        ((int[]) itemLists[list].elementAt(idx))[1] += value;
    }

    private int getItemValue(int list, int id) {
        // 值无效
        if (id < 0) {
            return 0;
        }
        // 获取某ID的物品在list里的位置，如果为-1说明这个ID的物品在list里找不到
        int idx;
        if ((idx = findItemIndex(list, id)) == -1) {
            return 0;	// 找不到的话返回0
        }

        return ((int[]) itemLists[list].elementAt(idx))[1];
    }

    private int findItemIndex(int list, int id) {
        // Searches from the end, so with duplicate ids the last entry wins.
        for (int idx = itemLists[list].size() - 1; idx >= 0; idx--) {
            if (id == ((int[]) itemLists[list].elementAt(idx))[0]) {
                return idx;
            }
        }

        return -1;
    }

    public final void consumeItemValue(int list, int id, int value) {
        int idx;
        // The entry is removed once its count drops below 1. An absent id does nothing.
        if ((idx = findItemIndex(list, id)) != -1 && (((int[]) itemLists[list]
                .elementAt(idx))[1] = ((int[]) itemLists[list].elementAt(idx))[1] - value) < 1) {
            itemLists[list].removeElementAt(idx);	// 数量小于1删掉物品
        }
    }
}
