import javax.microedition.lcdui.Image;

public final class GameState extends BaseCanvas {
    private byte[] categories;
    private byte[][][] layerTables;
    private int animTick;
    GameController controller;
    ActorData actorData;
    byte selectedIndex2;
    byte selectedIndex3;
    private short[][] cellMap;
    String[] menuLabels;
    Image arrowImage;
    Image backgroundImage;
    short[][][][] spriteData;
    private short counter;
    short[][][] spriteFrames;
    int[][] unitStats;
    byte[][] cellAttrs;
    byte[] slotOrder;
    private byte[] animFrames;
    private byte[] blockBytes;
    private byte[] slotFlags;
    private byte[] gearSlotOrder;

    /**
     * Resets every row whose column 3 is not 4, clearing its animation frame too; rows holding 4
     * keep both. animFrames must be at least as long as cellMap.
     */
    private void clearInactiveSlots() {
        for (int i = 0; i < cellMap.length; i++) {
            if (cellMap[i][3] != 4) {
                animFrames[i] = 0;
                cellMap[i][3] = 0;
            }
        }
    }

    private void drawMainMenu() {
        Object backdrop = null;
        if (GameController.isHidden()) {
            return;
        }

        graphics.setColor(0x60775E);
        graphics.fillRect(52, 56, 136, 232);

        graphics.setColor(0x97A995);
        graphics.fillRect(57, 62, 126, 222);

        drawSprite(graphics, backgroundImage, spriteFrames[2], spriteData[2], 25, 120, 148);

        // Shifts all menu drawing 10 pixels down; the matching translate at the end must stay,
        // because translation adds up on the shared graphics object across frames.
        graphics.translate(0, 10);

        for (int i = 0; i < menuLabels.length; i++) {
            int index2 = i;
            if (index2 == selectedIndex3) {
                graphics.setColor(0xB8CCB6);
            } else {
                graphics.setColor(0x788777);
            }

            graphics.fillRoundRect(69, 87 + index2 * 22, 102, 18, 4, 4);

            // outlined labels for the first and fourth entries
            if (index2 == 0 || index2 == 3) {
                graphics.setColor(0xF8FFE4);
                BaseCanvas.drawText(graphics, menuLabels[index2], 119, 88 + index2 * 22, 17);
                BaseCanvas.drawText(graphics, menuLabels[index2], 121, 88 + index2 * 22, 17);

                // The four one-pixel offset copies form an outline, so the coloured label drawn
                // after them must stay last to sit on top.
                BaseCanvas.drawText(graphics, menuLabels[index2], 120, 88 + index2 * 22 - 1, 17);
                BaseCanvas.drawText(graphics, menuLabels[index2], 120, 88 + index2 * 22 + 1, 17);
            }

            if (index2 == selectedIndex3) {
                graphics.setColor(0x573E1A);
            } else {
                graphics.setColor(0x322006);
            }

            BaseCanvas.drawText(graphics, menuLabels[index2], 120, 88 + index2 * 22, 17);

            // Fixed position matching the text row of entry 4 (88 + 4 * 22 = 176), so the sound
            // state appears beside that label.
            if (controller.soundOn) {
                BaseCanvas.drawText(graphics, "开", 144, 176, 17);
            } else {
                BaseCanvas.drawText(graphics, "关", 144, 176, 17);
            }
        }

        graphics.translate(0, -10);
    }

    private void drawEquipScreen() {
        graphics.setColor(0x60775E);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0x97A995);
        graphics.fillRect(5, 5, 232, 316);

        drawSprite(graphics, backgroundImage, spriteFrames[2], spriteData[2], 0, 120, 160);

        graphics.setColor(0x525A3C);
        graphics.fillRoundRect(7, 9, 123, 139, 4, 4);

        graphics.setColor(0x888E74);
        graphics.fillRoundRect(8, 10, 121, 137, 4, 4);

        graphics.setColor(0x525A3C);
        graphics.fillRoundRect(9, 11, 119, 90, 4, 4);

        // Repaints the background only inside the 40x20 strip at (0,124), over the panels drawn
        // above; the full-screen clip must be restored before further drawing.
        graphics.setClip(0, 124, 40, 20);

        drawSprite(graphics, backgroundImage, spriteFrames[2], spriteData[2], 0, 120, 160);

        graphics.setClip(0, 0, 240, 320);

        // selectedIndex2 picks a position in slotOrder, and gearSlotOrder maps that member to its
        // image.
        drawSprite(graphics, actorData.images[gearSlotOrder[slotOrder[selectedIndex2]]], actorData.frameData[slotOrder[selectedIndex2]], actorData.partData[slotOrder[selectedIndex2]], 6, 10, 100);

        // Arrows appear only when there is another member to switch to; arrowOffset moves them
        // apart symmetrically.
        if (slotOrder.length > 1) {
            graphics.drawImage(arrowImage, 10 - controller.arrowOffset, 86, 20);

            // 8192: horizontally flipped arrow
            directGraphics.drawImage(arrowImage, 62 + controller.arrowOffset, 86, 20, 8192);
        }

        for (int i = 0; i < menuLabels.length; i++) {
            if (i == selectedIndex3) {
                graphics.setColor(0xE4E4AA);
            } else {
                graphics.setColor(0x322006);
            }
            BaseCanvas.drawText(graphics, menuLabels[i], 11, 161 + i * 39, 20);
        }

        drawPanel(0, 34, 151);
        drawPanel(1, 34, 260);

        drawMemberInfo(slotOrder[selectedIndex2]);
        drawMemberStats(slotOrder[selectedIndex2]);

        String[] strings = { "武", "衣", "鞋", "饰" };
        graphics.setColor(0x322006);
        for (int i = 0; i < strings.length; i++) {
            BaseCanvas.drawText(graphics, strings[i], 92, 164 + i * 26, 20);
        }

        drawEquipment(slotOrder[selectedIndex2]);

        String[] hintTexts = { "5键换装备，右软键返回", "5键用道具，右软键返回", "5键用法术，右软键返回" };
        // selectedIndex3 must stay within 0..2 here.
        BaseCanvas.drawText(graphics, hintTexts[selectedIndex3], 120, 274, 17);

        drawSoftKeys(graphics);
    }

}
