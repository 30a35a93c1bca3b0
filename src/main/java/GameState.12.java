import javax.microedition.lcdui.Image;

public final class GameState extends BaseCanvas {

    private short[][] cellMap;

    /** Amount applied by each acting slot to each target slot during the last action. */
    private int[][] healAmounts;

    private byte bonusCount;

    private byte bombFlag;

    /** Per-unit stats: [0] current / [1] max of the first stat, [2] current / [3] max of the second. */
    private int[][] baseStats;

    /** Slots below this index belong to the player's side. */
    private byte unitCount;

    /** Position in slotOrder of the unit whose action is being resolved. */
    private byte currentIndex;

    byte[] slotOrder;

    /** Queued action per slot: [0] kind, [1] target, [2] sub-kind, [4] entry, [5] variant. */
    private byte[][] actionTable;

    private byte[] enemyTargets;

    private byte[] activeUnits;

    private byte[] animFrames;

    private byte hudMode;

    private int firstPick;
    private int secondPick;
    private int thirdPick;

    private int roundTime;
    private int elapsedTime;
    private int remainingTime;
    private int answerType;

    private int[][] formation;
    private short[][] effectTable;
    private short[][] bonusTable;
    private int[] bonusPercents;

    /**
     * Picks three distinct ids and three values; answerType decides which row
     * gets roundTime and is flagged with 1 in column 2.
     */
    private void buildFormation() {
        // A fresh zeroed array is allocated on every call, so no row keeps values from a previous
        // formation.
        formation = new int[3][3];

        // A hudMode of 0 draws the three ids from nextRandom(18); any other mode draws from
        // nextRandom(7).
        if (hudMode == 0) {
            firstPick = GameUtils.nextRandom(18);  secondPick = GameUtils.nextRandom(18);  thirdPick = GameUtils.nextRandom(18);
            while (secondPick == firstPick) secondPick = GameUtils.nextRandom(18);
            while (thirdPick == firstPick || thirdPick == secondPick) thirdPick = GameUtils.nextRandom(18);
        } else {
            firstPick = GameUtils.nextRandom(7);  secondPick = GameUtils.nextRandom(7);  thirdPick = GameUtils.nextRandom(7);
            while (secondPick == firstPick) secondPick = GameUtils.nextRandom(7);
            while (thirdPick == firstPick || thirdPick == secondPick) thirdPick = GameUtils.nextRandom(7);
        }

        roundTime = 1 + GameUtils.nextRandom(3);
        elapsedTime = GameUtils.nextRandom(4);
        remainingTime = GameUtils.nextRandom(4);
        // The nine answerType values split three per row. Any value outside 0..8 matches no branch
        // and leaves formation all zeros.
        answerType = GameUtils.nextRandom(9);

        // Exactly one row holds roundTime with 1 in column 2. elapsedTime and remainingTime fill
        // the other two rows with 0 in column 2.
        if (answerType == 0 || answerType == 4 || answerType == 6) {
            formation[0][0]=firstPick; formation[0][1]=roundTime;    formation[0][2]=1;
            formation[1][0]=secondPick; formation[1][1]=elapsedTime;   formation[1][2]=0;
            formation[2][0]=thirdPick; formation[2][1]=remainingTime; formation[2][2]=0;
        } else if (answerType == 1 || answerType == 8 || answerType == 5) {
            formation[0][0]=firstPick; formation[0][1]=elapsedTime;   formation[0][2]=0;
            formation[1][0]=secondPick; formation[1][1]=roundTime;    formation[1][2]=1;
            formation[2][0]=thirdPick; formation[2][1]=remainingTime; formation[2][2]=0;
        } else if (answerType == 2 || answerType == 3 || answerType == 7) {
            formation[0][0]=firstPick; formation[0][1]=remainingTime; formation[0][2]=0;
            formation[1][0]=secondPick; formation[1][1]=elapsedTime;   formation[1][2]=0;
            formation[2][0]=thirdPick; formation[2][1]=roundTime;    formation[2][2]=1;
        }
    }

    /** Nearest-neighbour scaling of an image to the given size. */
    private Image scaleImage(final Image source, final int newWidth, final int newHeight) {
        final int srcWidth  = source.getWidth();
        final int srcHeight = source.getHeight();
        final int[] dest    = new int[newWidth * newHeight];

        final int[] srcPixels = new int[source.getWidth() * source.getHeight()];
        // Passing the width as the scan length reads the whole image row by row into srcPixels.
        source.getRGB(srcPixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());

        for (int y = 0; y < newHeight; y++) {
            for (int x = 0; x < newWidth; x++) {
                // Integer division keeps the source index below srcWidth for every x below
                // newWidth. Example: with srcWidth 10 and newWidth 4, x = 3 maps to 30 / 4 = 7.
                final int srcX = x * srcWidth / newWidth;
                final int srcY = y * srcHeight / newHeight;
                dest[x + y * newWidth] = srcPixels[srcX + srcY * srcWidth];
            }
        }

        // Passing true keeps each pixel's alpha. A width or height of zero or less makes
        // createRGBImage throw IllegalArgumentException.
        return Image.createRGBImage(dest, newWidth, newHeight, true);
    }

    /**
     * Resolves the action queued for the unit at currentIndex, updating the
     * targets' stats and recording the applied amount per target in healAmounts.
     */
    private void applyAction() {
        // Kind 0 deals damage, kind 1 resolves a table entry, kind 2 resolves a variant, and any
        // other kind does nothing. The actor is slotOrder[currentIndex] and the target is column 1
        // of its row.
        switch (actionTable[slotOrder[currentIndex]][0]) {

            case 0:
                // An amount already stored for this actor and target pair is reused. Only a value
                // of zero or below is replaced with a fresh roll.
                if (healAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] <= 0)
                    healAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] = 1 + GameUtils.nextRandom(5);
                // The first stat is not floored, so it can drop below zero.
                baseStats[actionTable[slotOrder[currentIndex]][1]][0] -= healAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]];
                break;

            case 1:
                switch (actionTable[slotOrder[currentIndex]][2]) {
                    case 0:
                        if (healAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] <= 0)
                            healAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] = 1 + GameUtils.nextRandom(5);
                        baseStats[actionTable[slotOrder[currentIndex]][1]][0] -= healAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]];
                        break;
                    case 1:
                        // Hits every unit of the target's side
                        if (actionTable[slotOrder[currentIndex]][1] < unitCount) {
                            for (int i = 0; i < activeUnits.length; i++) {
                                if (healAmounts[slotOrder[currentIndex]][activeUnits[i]] <= 0)
                                    healAmounts[slotOrder[currentIndex]][activeUnits[i]] = 1 + GameUtils.nextRandom(5);
                                baseStats[activeUnits[i]][0] -= healAmounts[slotOrder[currentIndex]][activeUnits[i]];
                            }
                        } else {
                            for (int i = 0; i < enemyTargets.length; i++) {
                                if (healAmounts[slotOrder[currentIndex]][enemyTargets[i]] <= 0)
                                    healAmounts[slotOrder[currentIndex]][enemyTargets[i]] = 1 + GameUtils.nextRandom(5);
                                baseStats[enemyTargets[i]][0] -= healAmounts[slotOrder[currentIndex]][enemyTargets[i]];
                            }
                        }
                        break;
                    case 2:
                        switch (actionTable[slotOrder[currentIndex]][4]) {
                            case 7:
                                // Only a target whose first stat is above zero gains the amount
                                // already recorded for this pair. The result is then capped at the
                                // maximum.
                                if (baseStats[actionTable[slotOrder[currentIndex]][1]][0] > 0)
                                    baseStats[actionTable[slotOrder[currentIndex]][1]][0] += healAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]];
                                if (baseStats[actionTable[slotOrder[currentIndex]][1]][0] > baseStats[actionTable[slotOrder[currentIndex]][1]][1])
                                    baseStats[actionTable[slotOrder[currentIndex]][1]][0] = baseStats[actionTable[slotOrder[currentIndex]][1]][1];
                                break;
                            case 9:
                                // This applies whatever the current value is, even zero or below.
                                // It sets the first stat to exactly the recorded amount and clears
                                // the target's cellMap column 3 and its animation frame.
                                baseStats[actionTable[slotOrder[currentIndex]][1]][0] = 0;
                                baseStats[actionTable[slotOrder[currentIndex]][1]][0] += healAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]];
                                cellMap[actionTable[slotOrder[currentIndex]][1]][3] = 0;
                                animFrames[actionTable[slotOrder[currentIndex]][1]] = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        // Within sub-kind 3, only entry 11 has an effect.
                        if (actionTable[slotOrder[currentIndex]][4] == 11) {
                            if (actionTable[slotOrder[currentIndex]][1] < unitCount) {
                                for (int i = 0; i < activeUnits.length; i++) {
                                    // There is no check that the first stat is above zero, so
                                    // units at zero or below also gain the recorded amount.
                                    baseStats[activeUnits[i]][0] += healAmounts[slotOrder[currentIndex]][activeUnits[i]];
                                    if (baseStats[activeUnits[i]][0] > baseStats[activeUnits[i]][1])
                                        baseStats[activeUnits[i]][0] = baseStats[activeUnits[i]][1];
                                }
                            } else {
                                for (int i = 0; i < enemyTargets.length; i++) {
                                    baseStats[enemyTargets[i]][0] += healAmounts[slotOrder[currentIndex]][enemyTargets[i]];
                                    if (baseStats[enemyTargets[i]][0] > baseStats[enemyTargets[i]][1])
                                        baseStats[enemyTargets[i]][0] = baseStats[enemyTargets[i]][1];
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Player-side actors pay the entry's cost from their second stat
                if (slotOrder[currentIndex] < unitCount)
                    baseStats[slotOrder[currentIndex]][2] -= bonusTable[actionTable[slotOrder[currentIndex]][4]][effectTable[cellMap[slotOrder[currentIndex]][0]][actionTable[slotOrder[currentIndex]][4]] - 1];
                break;

            case 2:
                switch (actionTable[slotOrder[currentIndex]][5]) {
                    case 0:  case 1:  case 2:
                        // Restore a percentage of the first stat's maximum plus 100
                        if (baseStats[actionTable[slotOrder[currentIndex]][1]][0] > 0) {
                            // Example: with a maximum of 1000 and a percent of 30, 1000 * 30 / 100
                            // + 100 = 400 is added.
                            baseStats[actionTable[slotOrder[currentIndex]][1]][0] += baseStats[actionTable[slotOrder[currentIndex]][1]][1] * bonusPercents[actionTable[slotOrder[currentIndex]][5]] / 100 + 100;
                            if (baseStats[actionTable[slotOrder[currentIndex]][1]][0] > baseStats[actionTable[slotOrder[currentIndex]][1]][1])
                                baseStats[actionTable[slotOrder[currentIndex]][1]][0] = baseStats[actionTable[slotOrder[currentIndex]][1]][1];
                        }
                        // This records the full formula even when the target was at zero and
                        // gained nothing, or when the gain was capped.
                        healAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] = baseStats[actionTable[slotOrder[currentIndex]][1]][1] * bonusPercents[actionTable[slotOrder[currentIndex]][5]] / 100 + 100;
                        break;
                    case 3:
                        // Fill the first stat and restore 60% of the second
                        if (baseStats[actionTable[slotOrder[currentIndex]][1]][0] > 0) {
                            baseStats[actionTable[slotOrder[currentIndex]][1]][0] += baseStats[actionTable[slotOrder[currentIndex]][1]][1];
                            if (baseStats[actionTable[slotOrder[currentIndex]][1]][0] > baseStats[actionTable[slotOrder[currentIndex]][1]][1])
                                baseStats[actionTable[slotOrder[currentIndex]][1]][0] = baseStats[actionTable[slotOrder[currentIndex]][1]][1];
                            // Integer division truncates: with a maximum of 333, 333 * 60 / 100 =
                            // 199.
                            baseStats[actionTable[slotOrder[currentIndex]][1]][2] += baseStats[actionTable[slotOrder[currentIndex]][1]][3] * 60 / 100;
                            if (baseStats[actionTable[slotOrder[currentIndex]][1]][2] > baseStats[actionTable[slotOrder[currentIndex]][1]][3])
                                baseStats[actionTable[slotOrder[currentIndex]][1]][2] = baseStats[actionTable[slotOrder[currentIndex]][1]][3];
                        }
                        // This records the full maximum rather than the amount actually gained.
                        healAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] = baseStats[actionTable[slotOrder[currentIndex]][1]][1];
                        break;
                    case 4:  case 5:  case 6:
                        // Restore a percentage of the second stat's maximum plus 100
                        if (baseStats[actionTable[slotOrder[currentIndex]][1]][2] > 0) {
                            baseStats[actionTable[slotOrder[currentIndex]][1]][2] += baseStats[actionTable[slotOrder[currentIndex]][1]][3] * bonusPercents[actionTable[slotOrder[currentIndex]][5]] / 100 + 100;
                            if (baseStats[actionTable[slotOrder[currentIndex]][1]][2] > baseStats[actionTable[slotOrder[currentIndex]][1]][3])
                                baseStats[actionTable[slotOrder[currentIndex]][1]][2] = baseStats[actionTable[slotOrder[currentIndex]][1]][3];
                        }
                        healAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] = baseStats[actionTable[slotOrder[currentIndex]][1]][3] * bonusPercents[actionTable[slotOrder[currentIndex]][5]] / 100 + 100;
                        break;
                    case 7:
                        // Fill the second stat and restore 60% of the first
                        if (baseStats[actionTable[slotOrder[currentIndex]][1]][2] > 0) {
                            baseStats[actionTable[slotOrder[currentIndex]][1]][2] += baseStats[actionTable[slotOrder[currentIndex]][1]][3];
                            if (baseStats[actionTable[slotOrder[currentIndex]][1]][2] > baseStats[actionTable[slotOrder[currentIndex]][1]][3])
                                baseStats[actionTable[slotOrder[currentIndex]][1]][2] = baseStats[actionTable[slotOrder[currentIndex]][1]][3];
                            baseStats[actionTable[slotOrder[currentIndex]][1]][0] += baseStats[actionTable[slotOrder[currentIndex]][1]][1] * 60 / 100;
                            if (baseStats[actionTable[slotOrder[currentIndex]][1]][0] > baseStats[actionTable[slotOrder[currentIndex]][1]][1])
                                baseStats[actionTable[slotOrder[currentIndex]][1]][0] = baseStats[actionTable[slotOrder[currentIndex]][1]][1];
                        }
                        healAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] = baseStats[actionTable[slotOrder[currentIndex]][1]][3];
                        break;
                    case 8:
                        // Reset the first stat to 15% of its maximum
                        baseStats[actionTable[slotOrder[currentIndex]][1]][0] = 0;
                        healAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] = baseStats[actionTable[slotOrder[currentIndex]][1]][1] * 15 / 100;
                        baseStats[actionTable[slotOrder[currentIndex]][1]][0] += healAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]];
                        cellMap[actionTable[slotOrder[currentIndex]][1]][3] = 0;
                        animFrames[actionTable[slotOrder[currentIndex]][1]] = 0;
                        break;
                    case 9:
                        // Add 40% of the first stat's maximum
                        healAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] = baseStats[actionTable[slotOrder[currentIndex]][1]][1] * 40 / 100;
                        baseStats[actionTable[slotOrder[currentIndex]][1]][0] += healAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]];
                        cellMap[actionTable[slotOrder[currentIndex]][1]][3] = 0;
                        animFrames[actionTable[slotOrder[currentIndex]][1]] = 0;
                        break;
                    case 10:
                        // 60% of each player-side unit's first stat maximum
                        for (int i = 0; i < activeUnits.length; i++) {
                            healAmounts[slotOrder[currentIndex]][activeUnits[i]] = baseStats[activeUnits[i]][1] * 60 / 100;
                            baseStats[activeUnits[i]][0] += healAmounts[slotOrder[currentIndex]][activeUnits[i]];
                            if (baseStats[activeUnits[i]][0] > baseStats[activeUnits[i]][1])
                                baseStats[activeUnits[i]][0] = baseStats[activeUnits[i]][1];
                        }
                        break;
                    case 11:
                        // Add 50 to both stats
                        if (baseStats[actionTable[slotOrder[currentIndex]][1]][0] > 0) {
                            baseStats[actionTable[slotOrder[currentIndex]][1]][0] += 50;
                            if (baseStats[actionTable[slotOrder[currentIndex]][1]][0] > baseStats[actionTable[slotOrder[currentIndex]][1]][1])
                                baseStats[actionTable[slotOrder[currentIndex]][1]][0] = baseStats[actionTable[slotOrder[currentIndex]][1]][1];
                        }
                        if (baseStats[actionTable[slotOrder[currentIndex]][1]][2] > 0) {
                            baseStats[actionTable[slotOrder[currentIndex]][1]][2] += 50;
                            if (baseStats[actionTable[slotOrder[currentIndex]][1]][2] > baseStats[actionTable[slotOrder[currentIndex]][1]][3])
                                baseStats[actionTable[slotOrder[currentIndex]][1]][2] = baseStats[actionTable[slotOrder[currentIndex]][1]][3];
                        }
                        // 50 is recorded even if neither stat changed.
                        healAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] = 50;
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

}
