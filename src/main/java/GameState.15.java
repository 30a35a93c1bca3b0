import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Holds inventory, forge and battle-display state and draws the item, forge, spell and
 * damage-number views. Anchors follow MIDP Graphics constants: 20 is TOP|LEFT, 24 TOP|RIGHT, 17
 * TOP|HCENTER, 40 BOTTOM|RIGHT.
 */
public final class GameState extends BaseCanvas {
    // --- Item categories and bags ---
    private byte[][] categoryItems;
    private byte[] categoryTypes;
    private byte[] categoryBags;
    private byte[] typeBags;
    private byte itemType;
    private String[][] itemNames;
    private byte[] itemIconIndex;
    short[][] equipped;

    // --- Forge ---
    private byte[][][] recipes;
    private byte[][][] forgeIcons;
    private byte[][][] forgeItems;
    private byte forgeKind;
    private int auxCounter;
    byte tabIndex;
    byte selectedRow;
    byte firstRow;

    // --- Battle display ---
    short floatOffset;
    private short[][] unitPositions;
    Image[][] itemIcons;
    private Image[] iconImages;
    Image tabHighlight;
    Image markerImage;
    Vector[] bags;
    private byte spellOwner;
    private byte listOffsetY;
    private byte priceRate;
    Image highlightImage;
    short[][][][] highlightFrames;
    byte[] requiredLevels;
    String[] classNames;
    private int[][] damageValues;
    byte visibleRows;
    private byte auxState;
    byte category;
    short[][][] highlightParts;
    int[][] characterStats;
    private int[][] unitStats;
    private byte allyCount;
    private byte turnIndex;
    byte[] turnOrder;
    private byte[][] actions;
    private byte[] enemyIds;
    private byte[] allyIds;
    private short[][] spellLevels;
    private String[] spellNames;
    private byte numberStyle;
    private short[][] equipBonus;
    private int[][] prices;

    // Draws the floating numbers above the units hit by the current turn's action.
    private void drawDamageNumbers() {
        // Each action row is read by index: [0] picks the action kind, [1] is the target unit, [2]
        // is the scope for kind 1, [5] is the effect for kind 2, and [7] equal to 13 switches to
        // number style 3. Unit coordinates are offsets added to 120,160. The -42 lifts the number
        // above the unit, and floatOffset raises it further each frame.
        outer: switch (actions[turnOrder[turnIndex]][0]) {
            case 0:
                if (actions[turnOrder[turnIndex]][7] == 13) {
                    numberStyle = 3;
                } else {
                    numberStyle = 0;
                }
                // The marker is drawn only while floatOffset is 0, so it shows on the first frame
                // of the float and not after.
                if (numberStyle == 3 && floatOffset == 0) {
                    graphics.drawImage(markerImage, 120 + unitPositions[actions[turnOrder[turnIndex]][1]][1] - 6,
                            160 + unitPositions[actions[turnOrder[turnIndex]][1]][2] - 42, 20);
                }
                drawNumber(graphics, 120 + unitPositions[actions[turnOrder[turnIndex]][1]][1],
                        160 + unitPositions[actions[turnOrder[turnIndex]][1]][2] - 42 - floatOffset,
                        String.valueOf(damageValues[turnOrder[turnIndex]][actions[turnOrder[turnIndex]][1]]), numberStyle);
                return;
            case 1:
                switch (actions[turnOrder[turnIndex]][2]) {
                    case 0:
                        if (actions[turnOrder[turnIndex]][7] == 13) {
                            numberStyle = 3;
                        } else {
                            numberStyle = 0;
                        }
                        if (numberStyle == 3 && floatOffset == 0) {
                            graphics.drawImage(markerImage, 120 + unitPositions[actions[turnOrder[turnIndex]][1]][1],
                                    160 + unitPositions[actions[turnOrder[turnIndex]][1]][2] - 42, 20);
                        }
                        drawNumber(graphics, 120 + unitPositions[actions[turnOrder[turnIndex]][1]][1],
                                160 + unitPositions[actions[turnOrder[turnIndex]][1]][2] - 42 - floatOffset,
                                String.valueOf(damageValues[turnOrder[turnIndex]][actions[turnOrder[turnIndex]][1]]),
                                numberStyle);
                        break outer;
                    case 1:
                        if (actions[turnOrder[turnIndex]][7] == 13) {
                            numberStyle = 3;
                        } else {
                            numberStyle = 0;
                        }
                        if (numberStyle == 3 && floatOffset == 0) {
                            // A target index below allyCount is on the ally side, so a group hit
                            // marks and numbers every unit on the target's side.
                            if (actions[turnOrder[turnIndex]][1] < allyCount) {
                                for (int i = 0; i < allyIds.length; i++) {
                                    graphics.drawImage(markerImage, 120 + unitPositions[allyIds[i]][1],
                                            160 + unitPositions[allyIds[i]][2] - 42, 20);
                                }
                            } else {
                                for (int i = 0; i < enemyIds.length; i++) {
                                    graphics.drawImage(markerImage, 120 + unitPositions[enemyIds[i]][1],
                                            160 + unitPositions[enemyIds[i]][2] - 42, 20);
                                }
                            }
                        }
                        if (actions[turnOrder[turnIndex]][1] < allyCount) {
                            for (int i = 0; i < allyIds.length; i++) {
                                drawNumber(graphics, 120 + unitPositions[allyIds[i]][1],
                                        160 + unitPositions[allyIds[i]][2] - 42 - floatOffset,
                                        String.valueOf(damageValues[turnOrder[turnIndex]][allyIds[i]]), numberStyle);
                            }
                            break outer;
                        }
                        for (int i = 0; i < enemyIds.length; i++) {
                            drawNumber(graphics, 120 + unitPositions[enemyIds[i]][1],
                                    160 + unitPositions[enemyIds[i]][2] - 42 - floatOffset,
                                    String.valueOf(damageValues[turnOrder[turnIndex]][enemyIds[i]]), numberStyle);
                        }
                        break outer;
                    case 2:
                        numberStyle = 1;
                        drawNumber(graphics, 120 + unitPositions[actions[turnOrder[turnIndex]][1]][1],
                                160 + unitPositions[actions[turnOrder[turnIndex]][1]][2] - 42 - floatOffset,
                                String.valueOf(damageValues[turnOrder[turnIndex]][actions[turnOrder[turnIndex]][1]]),
                                numberStyle);
                        break outer;
                    case 3:
                        numberStyle = 1;
                        // An acting ally always gets numbers over all allies, whatever the target.
                        // Only a non-ally actor falls through to the target-side check below.
                        if (turnOrder[turnIndex] < allyCount) {
                            for (int i = 0; i < allyIds.length; i++) {
                                drawNumber(graphics, 120 + unitPositions[allyIds[i]][1],
                                        160 + unitPositions[allyIds[i]][2] - 42 - floatOffset,
                                        String.valueOf(damageValues[turnOrder[turnIndex]][allyIds[i]]), numberStyle);
                            }
                            break outer;
                        }
                        if (actions[turnOrder[turnIndex]][1] < allyCount) {
                            for (int i = 0; i < allyIds.length; i++) {
                                drawNumber(graphics, 120 + unitPositions[allyIds[i]][1],
                                        160 + unitPositions[allyIds[i]][2] - 42 - floatOffset,
                                        String.valueOf(damageValues[turnOrder[turnIndex]][allyIds[i]]), numberStyle);
                            }
                            break outer;
                        }
                        for (int i = 0; i < enemyIds.length; i++) {
                            drawNumber(graphics, 120 + unitPositions[enemyIds[i]][1],
                                    160 + unitPositions[enemyIds[i]][2] - 42 - floatOffset,
                                    String.valueOf(damageValues[turnOrder[turnIndex]][enemyIds[i]]), numberStyle);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (actions[turnOrder[turnIndex]][5]) {
                    case 0:
                    case 1:
                    case 2:
                    case 8:
                    case 9:
                        numberStyle = 1;
                        drawNumber(graphics, 120 + unitPositions[actions[turnOrder[turnIndex]][1]][1],
                                160 + unitPositions[actions[turnOrder[turnIndex]][1]][2] - 42 - floatOffset,
                                String.valueOf(damageValues[turnOrder[turnIndex]][actions[turnOrder[turnIndex]][1]]),
                                numberStyle);
                        return;
                    case 3:
                        numberStyle = 1;
                        drawNumber(graphics, 120 + unitPositions[actions[turnOrder[turnIndex]][1]][1],
                                160 + unitPositions[actions[turnOrder[turnIndex]][1]][2] - 42 - floatOffset,
                                String.valueOf(damageValues[turnOrder[turnIndex]][actions[turnOrder[turnIndex]][1]]),
                                numberStyle);
                        // The second value appears only once the first has risen past 3 pixels. It
                        // is drawn 3 pixels lower than the first. It is 60% of the target's stat
                        // 3, truncated: 250 * 60 / 100 = 150, and 5 * 60 / 100 = 3.
                        if (floatOffset > 3) {
                            drawNumber(graphics, 120 + unitPositions[actions[turnOrder[turnIndex]][1]][1],
                                    160 + unitPositions[actions[turnOrder[turnIndex]][1]][2] - 42 - floatOffset + 3,
                                    String.valueOf(unitStats[actions[turnOrder[turnIndex]][1]][3] * 60 / 100), 2);
                            return;
                        }
                        break;
                    case 4:
                    case 5:
                    case 6:
                        numberStyle = 2;
                        drawNumber(graphics, 120 + unitPositions[actions[turnOrder[turnIndex]][1]][1],
                                160 + unitPositions[actions[turnOrder[turnIndex]][1]][2] - 42 - floatOffset,
                                String.valueOf(damageValues[turnOrder[turnIndex]][actions[turnOrder[turnIndex]][1]]),
                                numberStyle);
                        return;
                    case 7:
                        numberStyle = 2;
                        drawNumber(graphics, 120 + unitPositions[actions[turnOrder[turnIndex]][1]][1],
                                160 + unitPositions[actions[turnOrder[turnIndex]][1]][2] - 42 - floatOffset,
                                String.valueOf(damageValues[turnOrder[turnIndex]][actions[turnOrder[turnIndex]][1]]),
                                numberStyle);
                        // Same two-number pattern as effect 3, but it uses the target's stat 1 in
                        // style 1.
                        if (floatOffset > 3) {
                            drawNumber(graphics, 120 + unitPositions[actions[turnOrder[turnIndex]][1]][1],
                                    160 + unitPositions[actions[turnOrder[turnIndex]][1]][2] - 42 - floatOffset + 3,
                                    String.valueOf(unitStats[actions[turnOrder[turnIndex]][1]][1] * 60 / 100), 1);
                            return;
                        }
                        break;
                    case 10:
                        numberStyle = 1;
                        for (int i = 0; i < allyIds.length; i++) {
                            drawNumber(graphics, 120 + unitPositions[allyIds[i]][1],
                                    160 + unitPositions[allyIds[i]][2] - 42 - floatOffset,
                                    String.valueOf(damageValues[turnOrder[turnIndex]][allyIds[i]]), numberStyle);
                        }
                        break;
                    case 11:
                        numberStyle = 1;
                        drawNumber(graphics, 120 + unitPositions[actions[turnOrder[turnIndex]][1]][1],
                                160 + unitPositions[actions[turnOrder[turnIndex]][1]][2] - 42 - floatOffset,
                                String.valueOf(damageValues[turnOrder[turnIndex]][actions[turnOrder[turnIndex]][1]]),
                                numberStyle);
                        // This repeats the damage value in style 2 as the second number.
                        if (floatOffset > 3) {
                            drawNumber(graphics, 120 + unitPositions[actions[turnOrder[turnIndex]][1]][1],
                                    160 + unitPositions[actions[turnOrder[turnIndex]][1]][2] - 42 - floatOffset + 3,
                                    String.valueOf(damageValues[turnOrder[turnIndex]][actions[turnOrder[turnIndex]][1]]),
                                    2);
                            return;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    // Adds (mode 0) or removes (mode 1) the bonuses of a unit's equipped items.
    final void applyEquipment(int[][] stats, int unit, int mode) {
        switch (mode) {
            case 0:
                if (equipped[unit][0] != -1) {
                    stats[unit][4] += equipBonus[equipped[unit][0]][0];
                }
                if (equipped[unit][1] != -1) {
                    stats[unit][5] += equipBonus[equipped[unit][1]][1];
                }
                if (equipped[unit][2] != -1) {
                    stats[unit][5] += equipBonus[equipped[unit][2]][1];
                }
                // Slot 3 raises stats 1 and 3. Stats 0 and 2 follow them only if they were equal
                // before the change. Example: 100/100 with a +20 bonus becomes 120/120, while
                // 80/100 becomes 80/120.
                if (equipped[unit][3] != -1) {
                    // These values are captured before the raise, because the "was it full" test
                    // needs them.
                    int oldMaxHp = stats[unit][1];
                    int oldMaxMp = stats[unit][3];
                    stats[unit][1] += equipBonus[equipped[unit][3]][2];
                    if (stats[unit][0] == oldMaxHp) {
                        stats[unit][0] = stats[unit][1];
                    }
                    stats[unit][3] += equipBonus[equipped[unit][3]][3];
                    if (stats[unit][2] == oldMaxMp) {
                        stats[unit][2] = stats[unit][3];
                    }
                    return;
                }
                break;
            case 1:
                if (equipped[unit][0] != -1) {
                    stats[unit][4] -= equipBonus[equipped[unit][0]][0];
                }
                if (equipped[unit][1] != -1) {
                    stats[unit][5] -= equipBonus[equipped[unit][1]][1];
                }
                if (equipped[unit][2] != -1) {
                    stats[unit][5] -= equipBonus[equipped[unit][2]][1];
                }
                // On removal, stats 0 and 2 are clamped so they never exceed the lowered stats 1
                // and 3. Example: 110/120 losing 20 becomes 100/100.
                if (equipped[unit][3] != -1) {
                    stats[unit][1] -= equipBonus[equipped[unit][3]][2];
                    if (stats[unit][0] > stats[unit][1]) {
                        stats[unit][0] = stats[unit][1];
                    }
                    stats[unit][3] -= equipBonus[equipped[unit][3]][3];
                    if (stats[unit][2] > stats[unit][3]) {
                        stats[unit][2] = stats[unit][3];
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws at most visibleRows rows, starting at firstRow, 20 pixels apart. selectedRow is an
     * absolute row index, so the bar shows only when that row is inside the drawn window.
     */
    private void drawShopList(int x, int y, int width, int height) {
        int drawn = 0;
        int row = this.firstRow;
        while (row < categoryItems[category].length) {
            if (row == selectedRow) {
                drawSelectionBar(graphics, highlightImage, highlightParts[2], highlightFrames[2], 21, 131, y + 160 - 94 - 55);
                graphics.setColor(5717530);
            } else {
                graphics.setColor(3284998);
            }
            BaseCanvas.drawText(graphics, itemNames[categoryTypes[category]][categoryItems[category][row]], 68, y + 2, 20);
            graphics.setColor(0);
            BaseCanvas.drawText(graphics,
                    String.valueOf(prices[categoryTypes[category]][categoryItems[category][row]] * priceRate / 10), 188,
                    y + 2, 24);
            graphics.drawImage(itemIcons[categoryTypes[category]][categoryItems[category][row]], 36, y, 20);
            drawn++;
            if (drawn >= visibleRows) {
                break;
            }
            row++;
            y += 20;
        }
        drawArrow(0, 120, 82);
        drawArrow(1, 120, 228);
    }

    /**
     * Each bag entry is an int[] of {item id, count}. The bag is picked through typeBags for the
     * current itemType. The empty-bag message and the scroll arrows depend on the entry count.
     */
    private void drawTypeBagList(int x, int y, int rows, int first, int selected, int arrowTopY, int arrowBottomY) {
        int drawn = 0;
        graphics.setColor(0);
        if (bags[typeBags[itemType]].size() != 0) {
            for (byte index = (byte) first; index < first + rows && index < bags[typeBags[itemType]].size(); index++) {
                if (index == selected) {
                    drawSelectionBar(graphics, highlightImage, highlightParts[2], highlightFrames[2], 21, 131,
                            72 + (index - first) * 20 + 160 - 80 - 12 + 2 - 4 - 56);
                    graphics.setColor(0);
                } else {
                    graphics.setColor(3284998);
                }
                byte itemId = (byte) ((int[]) bags[typeBags[itemType]].elementAt(index))[0];
                BaseCanvas.drawText(graphics, itemNames[itemType][itemId], 68, 73 + (index - first) * 20, 20);
                BaseCanvas.drawText(graphics, String.valueOf(((int[]) bags[typeBags[itemType]].elementAt(index))[1]), 188,
                        92 + (index - first) * 20, 40);
                if (bags[typeBags[itemType]].size() > 0) {
                    // Types 0 and 1 have their own icon table indexed by item id. Every other type
                    // maps the id through itemIconIndex into the shared iconImages.
                    if (itemType != 0 && itemType != 1) {
                        graphics.drawImage(iconImages[itemIconIndex[itemId]], 38, 72 + (index - first) * 20, 20);
                    } else {
                        graphics.drawImage(itemIcons[itemType][itemId], 36, 72 + (index - first) * 20, 20);
                    }
                }
            }
        } else {
            BaseCanvas.drawText(graphics, "\u6ca1\u6709\u7269\u54c1", 120, 150 - listOffsetY, 17);
        }
        // Arrows appear only when there is more than one entry to scroll through.
        if (bags[typeBags[itemType]].size() > 1) {
            drawArrow(0, 120, 67);
            drawArrow(1, 120, 230);
        }
    }

    /**
     * Same layout as the type list, but the bag and the name and icon tables come from the current
     * category. Rows are placed from y, and the arrows go at the caller's heights.
     */
    private void drawCategoryBagList(int x, int y, int rows, int first, int selected, int arrowTopY, int arrowBottomY) {
        int drawn = 0;
        graphics.setColor(0);
        if (bags[categoryBags[category]].size() != 0) {
            for (byte index = (byte) first; index < first + rows && index < bags[categoryBags[category]].size(); index++) {
                if (index == selected) {
                    drawSelectionBar(graphics, highlightImage, highlightParts[2], highlightFrames[2], 21, 131,
                            y + (index - first) * 20 + 160 - 80 - 12 + 2 - 4 - 56);
                    graphics.setColor(0);
                } else {
                    graphics.setColor(3284998);
                }
                byte itemId = (byte) ((int[]) bags[categoryBags[category]].elementAt(index))[0];
                BaseCanvas.drawText(graphics, itemNames[categoryTypes[category]][itemId], 68, y + 1 + (index - first) * 20, 20);
                BaseCanvas.drawText(graphics, String.valueOf(((int[]) bags[categoryBags[category]].elementAt(index))[1]), 188,
                        y + 20 + (index - first) * 20, 40);
                if (bags[categoryBags[category]].size() > 0) {
                    if (categoryTypes[category] != 0 && categoryTypes[category] != 1) {
                        graphics.drawImage(iconImages[itemIconIndex[itemId]], 38, y + (index - first) * 20, 20);
                    } else {
                        graphics.drawImage(itemIcons[categoryTypes[category]][itemId], 36, y + (index - first) * 20, 20);
                    }
                }
            }
        } else {
            BaseCanvas.drawText(graphics, "\u6ca1\u6709\u7269\u54c1", 120, 150 - listOffsetY, 17);
        }
        if (bags[categoryBags[category]].size() > 1) {
            drawArrow(0, 120, arrowTopY);
            drawArrow(1, 120, arrowBottomY);
        }
    }

    /**
     * forgeItems[kind][tab][row] is the item id used for recipes, requiredLevels, equipBonus and
     * itemNames[2]. Kind 0 and kind 1 each have four tabs, 30 pixels apart.
     */
    private void drawForgeList(int x, int y, int width, int height) {
        int drawn = 0;
        String[][] tabNames = {{"\u6247", "\u5200", "\u5e26", "\u722a"}, {"\u8863", "\u88d9", "\u978b", "\u5c65"}};
        for (int tab = 0; tab < tabNames[forgeKind].length; tab++) {
            if (tab == tabIndex) {
                graphics.drawImage(tabHighlight, 65 + tab * 30, 63, 20);
                graphics.setColor(0);
            } else {
                graphics.setColor(3284998);
            }
            BaseCanvas.drawText(graphics, tabNames[forgeKind][tab], 65 + tab * 30, 64, 20);
        }
        // The footer below always reads selectedRow, so selectedRow must index a valid row of the
        // current tab even when it is scrolled out of view.
        int row = this.firstRow;
        while (row < forgeItems[forgeKind][tabIndex].length) {
            if (row == selectedRow) {
                drawSelectionBar(graphics, highlightImage, highlightParts[2], highlightFrames[2], 13, 128, y + 65 - 56);
                // Materials needed for the selected item, with owned/required counts
                for (int m = 0; m < recipes[forgeItems[forgeKind][tabIndex][selectedRow]][0].length; m++) {
                    graphics.setColor(3284998);
                    BaseCanvas.drawText(graphics, itemNames[1][recipes[forgeItems[forgeKind][tabIndex][selectedRow]][0][m]], 116,
                            170 + m * 20, 17);
                    graphics.drawImage(itemIcons[1][recipes[forgeItems[forgeKind][tabIndex][selectedRow]][0][m]], 62,
                            170 + m * 20, 17);
                    int slot;
                    // Owned counts come from bag 6. A material with no slot there is shown as 0 of
                    // the required count.
                    if ((slot = findItemSlot(6, recipes[forgeItems[forgeKind][tabIndex][selectedRow]][0][m])) == -1) {
                        drawDigits(graphics, 166, 176 + m * 20,
                                new StringBuffer().append(String.valueOf(0)).append("/")
                                .append(String.valueOf(recipes[forgeItems[forgeKind][tabIndex][selectedRow]][1][m])).toString());
                    } else {
                        drawDigits(graphics, 166, 176 + m * 20,
                                new StringBuffer().append(String.valueOf(((int[]) bags[6].elementAt(slot))[1]))
                                .append("/").append(String.valueOf(recipes[forgeItems[forgeKind][tabIndex][selectedRow]][1][m]))
                                .toString());
                    }
                }
                // 16711680 is pure red and marks an item whose level requirement is not met. For
                // kind 0 the tab index is also the character index. For kind 1, tabs 0 and 2 are
                // checked against the higher level of characters 0 and 1, and tabs 1 and 3 against
                // characters 2 and 3.
                if (forgeKind == 0) {
                    if (characterStats[tabIndex][8] >= requiredLevels[forgeItems[forgeKind][tabIndex][selectedRow]]) {
                        graphics.setColor(0);
                    } else {
                        graphics.setColor(16711680);
                    }
                } else if (tabIndex != 0 && tabIndex != 2) {
                    if (tabIndex == 1 || tabIndex == 3) {
                        if (characterStats[2][8] >= characterStats[3][8]) {
                            if (characterStats[2][8] >= requiredLevels[forgeItems[forgeKind][tabIndex][selectedRow]]) {
                                graphics.setColor(0);
                            } else {
                                graphics.setColor(16711680);
                            }
                        } else if (characterStats[3][8] >= requiredLevels[forgeItems[forgeKind][tabIndex][selectedRow]]) {
                            graphics.setColor(0);
                        } else {
                            graphics.setColor(16711680);
                        }
                    }
                } else if (characterStats[0][8] >= characterStats[1][8]) {
                    if (characterStats[0][8] >= requiredLevels[forgeItems[forgeKind][tabIndex][selectedRow]]) {
                        graphics.setColor(0);
                    } else {
                        graphics.setColor(16711680);
                    }
                } else if (characterStats[1][8] >= requiredLevels[forgeItems[forgeKind][tabIndex][selectedRow]]) {
                    graphics.setColor(0);
                } else {
                    graphics.setColor(16711680);
                }
            } else if (forgeKind == 0) {
                if (characterStats[tabIndex][8] >= requiredLevels[forgeItems[forgeKind][tabIndex][row]]) {
                    graphics.setColor(3284998);
                } else {
                    graphics.setColor(16711680);
                }
            } else if (tabIndex != 0 && tabIndex != 2) {
                if (tabIndex == 1 || tabIndex == 3) {
                    if (characterStats[2][8] > characterStats[3][8]) {
                        if (characterStats[2][8] >= requiredLevels[forgeItems[forgeKind][tabIndex][row]]) {
                            graphics.setColor(0);
                        } else {
                            graphics.setColor(16711680);
                        }
                    } else if (characterStats[3][8] >= requiredLevels[forgeItems[forgeKind][tabIndex][row]]) {
                        graphics.setColor(0);
                    } else {
                        graphics.setColor(16711680);
                    }
                }
            } else if (characterStats[0][8] > characterStats[1][8]) {
                if (characterStats[0][8] >= requiredLevels[forgeItems[forgeKind][tabIndex][row]]) {
                    graphics.setColor(0);
                } else {
                    graphics.setColor(16711680);
                }
            } else if (characterStats[1][8] >= requiredLevels[forgeItems[forgeKind][tabIndex][row]]) {
                graphics.setColor(0);
            } else {
                graphics.setColor(16711680);
            }
            BaseCanvas.drawText(graphics, itemNames[2][forgeItems[forgeKind][tabIndex][row]], 76, y, 20);
            graphics.drawImage(iconImages[this.forgeIcons[forgeKind][tabIndex][row]], 46, y - 2, 20);
            drawn++;
            if (drawn >= visibleRows) {
                break;
            }
            row++;
            y += 20;
        }
        graphics.setColor(3284998);
        if (forgeKind == 0) {
            BaseCanvas.drawText(graphics, "\u653b", 152, 256, 20);
        } else {
            BaseCanvas.drawText(graphics, "\u9632", 142, 256, 20);
        }
        // Kind 0 maps tab to classNames index 0 to 3. Kind 1 maps tabs to 0 and 1 alternately, as
        // an index into genderNames.
        byte[][] ownerIndex = {{0, 1, 2, 3}, {0, 1, 0, 1}};
        String[] genderNames = {"\u7537", "\u5973"};
        if (forgeKind == 0) {
            BaseCanvas.drawText(graphics, new StringBuffer().append(classNames[ownerIndex[forgeKind][tabIndex]])
                    .append(requiredLevels[forgeItems[forgeKind][tabIndex][selectedRow]]).append("\u7ea7\u7528")
                    .toString(), 40, 256, 20);
        } else {
            BaseCanvas.drawText(graphics, new StringBuffer().append(genderNames[ownerIndex[forgeKind][tabIndex]])
                    .append(requiredLevels[forgeItems[forgeKind][tabIndex][selectedRow]]).append("\u7ea7\u7528")
                    .toString(), 40, 256, 20);
        }
        // Bonus column forgeKind is read here, 0 for kind 0 and 1 for kind 1. These are the same
        // columns applyEquipment adds for slot 0 and for slots 1 and 2.
        drawDigits(graphics, 184, 262, String.valueOf(equipBonus[forgeItems[forgeKind][tabIndex][selectedRow]][forgeKind]));
        drawArrow(0, 120, 88);
        drawArrow(1, 120, 156);
    }

    /**
     * Bag 4 holds spells as {spell id, ...} entries, with rows 22 pixels apart. Levels come from
     * the spellOwner row of spellLevels, so spellOwner must be set before drawing.
     */
    private void drawSpellList(int x, int width, int y, int rows, int first, int selected, int arrowTopY,
            int arrowBottomY, int height) {
        int drawn = 0;
        graphics.setColor(0);
        if (bags[4].size() > 0) {
            for (byte index = (byte) first; index < first + rows && index < bags[4].size(); index++) {
                if (index == selected) {
                    drawSelectionBar(graphics, highlightImage, highlightParts[2], highlightFrames[2], 13, 121,
                            y + (index - first) * 22 + 160 - 80 - 12 + 2 - 4 - 55);
                    graphics.setColor(0);
                } else {
                    graphics.setColor(3284998);
                }
                byte spellId = (byte) ((int[]) bags[4].elementAt(index))[0];
                BaseCanvas.drawText(graphics, spellNames[spellId], 66, y + 2 + (index - first) * 22, 20);
                BaseCanvas.drawText(graphics,
                        String.valueOf(new StringBuffer().append(spellLevels[spellOwner][spellId]).append("\u7ea7").toString()),
                        174, y + 3 + (index - first) * 22, 24);
            }
        } else {
            BaseCanvas.drawText(graphics, "\u6ca1\u6709\u6cd5\u672f", 120, 152 - listOffsetY, 17);
        }
        // The detail panel is drawn only when at least one spell exists.
        if (bags[4].size() > 0) {
            drawSpellDetail(graphics);
        }
        if (bags[4].size() > 1) {
            drawArrow(0, 120, arrowTopY);
            drawArrow(1, 120, arrowBottomY);
        }
    }
}
