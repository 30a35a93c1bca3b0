import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameState extends BaseCanvas {
  private int currentItem;
  private byte[] flagsE, flagsF;
  Vector[] itemLists;
  private int[] bonusPercents;
  private byte[] images;
  byte currentPage;
  byte mapSize;
  GameRoot engine;
  private byte[] animationIds;
  Image[] images2;
  private int animTick;
  private byte selectedIndex;
  private byte[][] adjacentNodes;
  byte state;
  private byte[][] actionTable;
  GameCanvas game;
  private int cameraRow;
  byte state2;
  private short[][] bonusTable;
  private byte[][] grid;
  private short[][] bonusTable2;
  byte glowTimer;
  private String[][] labels;
  private byte downPressed;
  private byte fightState;
  byte phase;
  private short[][] effectTable;

  // Rebuilds list 2 from the entries of list 1 whose flag matches the given type/state pair.
  private void collectByState(int type, int state) {
    itemLists[2].removeAllElements();
    // Entry 100 always goes in first, so list 2 is never empty even when no flag matches. An
    // unknown type or state leaves only this entry.
    addItemValue(2, 100, 1);
    // Matching flag values: state 0 uses the type itself (0–3). State 1 uses 4 for types 0–1 and 5
    // for types 2–3. State 2 uses 6 and 7 the same way. State 3 uses 8 for every type.
    switch(type) {
      case 0:
        switch(state) {
          case 0:
            for(int i = 0; i < itemLists[1].size(); ++i) {
              // Item ids are narrowed to byte, so they must stay within 0..127 to index flagsE.
              if(flagsE[(byte)((int[])itemLists[1].elementAt(i))[0]] == 0) {
                addItemValue(2, (byte)((int[])itemLists[1].elementAt(i))[0], (byte)((int[])itemLists[1].elementAt(i))[1]);
              }
            }
            break;
          case 1:
            for(int i = 0; i < itemLists[1].size(); ++i) {
              if(flagsE[(byte)((int[])itemLists[1].elementAt(i))[0]] == 4) {
                addItemValue(2, (byte)((int[])itemLists[1].elementAt(i))[0], (byte)((int[])itemLists[1].elementAt(i))[1]);
              }
            }
            break;
          case 2:
            for(int i = 0; i < itemLists[1].size(); ++i) {
              if(flagsE[(byte)((int[])itemLists[1].elementAt(i))[0]] == 6) {
                addItemValue(2, (byte)((int[])itemLists[1].elementAt(i))[0], (byte)((int[])itemLists[1].elementAt(i))[1]);
              }
            }
            break;
          case 3:
            for(int i = 0; i < itemLists[1].size(); ++i) {
              if(flagsE[(byte)((int[])itemLists[1].elementAt(i))[0]] == 8) {
                addItemValue(2, (byte)((int[])itemLists[1].elementAt(i))[0], (byte)((int[])itemLists[1].elementAt(i))[1]);
              }
            }
        }
        break;
      case 1:
        switch(state) {
          case 0:
            for(int i = 0; i < itemLists[1].size(); ++i) {
              if(flagsE[(byte)((int[])itemLists[1].elementAt(i))[0]] == 1) {
                addItemValue(2, (byte)((int[])itemLists[1].elementAt(i))[0], (byte)((int[])itemLists[1].elementAt(i))[1]);
              }
            }
            break;
          case 1:
            for(int i = 0; i < itemLists[1].size(); ++i) {
              if(flagsE[(byte)((int[])itemLists[1].elementAt(i))[0]] == 4) {
                addItemValue(2, (byte)((int[])itemLists[1].elementAt(i))[0], (byte)((int[])itemLists[1].elementAt(i))[1]);
              }
            }
            break;
          case 2:
            for(int i = 0; i < itemLists[1].size(); ++i) {
              if(flagsE[(byte)((int[])itemLists[1].elementAt(i))[0]] == 6) {
                addItemValue(2, (byte)((int[])itemLists[1].elementAt(i))[0], (byte)((int[])itemLists[1].elementAt(i))[1]);
              }
            }
            break;
          case 3:
            for(int i = 0; i < itemLists[1].size(); ++i) {
              if(flagsE[(byte)((int[])itemLists[1].elementAt(i))[0]] == 8) {
                addItemValue(2, (byte)((int[])itemLists[1].elementAt(i))[0], (byte)((int[])itemLists[1].elementAt(i))[1]);
              }
            }
        }
        break;
      case 2:
        switch(state) {
          case 0:
            for(int i = 0; i < itemLists[1].size(); ++i) {
              if(flagsE[(byte)((int[])itemLists[1].elementAt(i))[0]] == 2) {
                addItemValue(2, (byte)((int[])itemLists[1].elementAt(i))[0], (byte)((int[])itemLists[1].elementAt(i))[1]);
              }
            }
            break;
          case 1:
            for(int i = 0; i < itemLists[1].size(); ++i) {
              if(flagsE[(byte)((int[])itemLists[1].elementAt(i))[0]] == 5) {
                addItemValue(2, (byte)((int[])itemLists[1].elementAt(i))[0], (byte)((int[])itemLists[1].elementAt(i))[1]);
              }
            }
            break;
          case 2:
            for(int i = 0; i < itemLists[1].size(); ++i) {
              if(flagsE[(byte)((int[])itemLists[1].elementAt(i))[0]] == 7) {
                addItemValue(2, (byte)((int[])itemLists[1].elementAt(i))[0], (byte)((int[])itemLists[1].elementAt(i))[1]);
              }
            }
            break;
          case 3:
            for(int i = 0; i < itemLists[1].size(); ++i) {
              if(flagsE[(byte)((int[])itemLists[1].elementAt(i))[0]] == 8) {
                addItemValue(2, (byte)((int[])itemLists[1].elementAt(i))[0], (byte)((int[])itemLists[1].elementAt(i))[1]);
              }
            }
        }
        break;
      case 3:
        switch(state) {
          case 0:
            for(int i = 0; i < itemLists[1].size(); ++i) {
              if(flagsE[(byte)((int[])itemLists[1].elementAt(i))[0]] == 3) {
                addItemValue(2, (byte)((int[])itemLists[1].elementAt(i))[0], (byte)((int[])itemLists[1].elementAt(i))[1]);
              }
            }
            break;
          case 1:
            for(int i = 0; i < itemLists[1].size(); ++i) {
              if(flagsE[(byte)((int[])itemLists[1].elementAt(i))[0]] == 5) {
                addItemValue(2, (byte)((int[])itemLists[1].elementAt(i))[0], (byte)((int[])itemLists[1].elementAt(i))[1]);
              }
            }
            break;
          case 2:
            for(int i = 0; i < itemLists[1].size(); ++i) {
              if(flagsE[(byte)((int[])itemLists[1].elementAt(i))[0]] == 7) {
                addItemValue(2, (byte)((int[])itemLists[1].elementAt(i))[0], (byte)((int[])itemLists[1].elementAt(i))[1]);
              }
            }
            break;
          case 3:
            for(int i = 0; i < itemLists[1].size(); ++i) {
              if(flagsE[(byte)((int[])itemLists[1].elementAt(i))[0]] == 8) {
                addItemValue(2, (byte)((int[])itemLists[1].elementAt(i))[0], (byte)((int[])itemLists[1].elementAt(i))[1]);
              }
            }
        }
    }
  }

  /**
   * Rebuilds list 3 from the list 0 entries whose flagsF flag is 0. Ids are narrowed to byte as in
   * collectByState.
   */
  final void collectUnlocked() {
    itemLists[3].removeAllElements();
    for(int i = 0; i < itemLists[0].size(); ++i) {
      if(flagsF[(byte)((int[])itemLists[0].elementAt(i))[0]] == 0) {
        addItemValue(3, (byte)((int[])itemLists[0].elementAt(i))[0], (byte)((int[])itemLists[0].elementAt(i))[1]);
      }
    }
  }

  final void initOrder() {
    if(GameCanvas.isLocked()) {
      return;
    }
    // Builds the identity order 0..mapSize-1. When locked, the earlier array is kept. A negative
    // mapSize makes this allocation throw.
    images = new byte[mapSize];
    for(int i = 0; (byte)i < images.length; ++i) {
      images[i] = (byte)i;
    }
  }

  // Draws the text centred at x = 120 with a one-pixel dark outline.
  final void drawOutlinedText(String text, int x, int y, int depth) {
    if(GameCanvas.isLocked()) {
      return;
    }
    int[] fontSizes = {20, 17, 24, 36, 40, 33};
    // The four offset passes form the outline. The fill is drawn last so it covers their overlap
    // in the centre.
    graphics.setColor(3284998);
    BaseCanvas.drawText(graphics, text, 119, y, fontSizes[1]);
    BaseCanvas.drawText(graphics, text, 121, y, fontSizes[1]);
    BaseCanvas.drawText(graphics, text, 120, y - 1, fontSizes[1]);
    BaseCanvas.drawText(graphics, text, 120, y + 1, fontSizes[1]);
    graphics.setColor(13948074);
    BaseCanvas.drawText(graphics, text, 120, y, fontSizes[1]);
  }

  private void applyTurnGain(int[][] parties, int idx) {
    switch(currentItem) {
      case 12:
        if(engine.instrument == 1) {
          // 7 means this instrument was already held. 6 marks a switch, which also restarts the
          // animation frame and loads the new image.
          state2 = 7;
        } else {
          state2 = 6;
          engine.instrument = 1;
          engine.instrumentFrame = 0;
          engine.instrumentImage = GameCanvas.loadImage("/guqin.png");
        }
        break;
      case 13:
        if(engine.instrument == 2) {
          state2 = 7;
        } else {
          state2 = 6;
          engine.instrument = 2;
          engine.instrumentFrame = 0;
          engine.instrumentImage = GameCanvas.loadImage("/juyaogu.png");
        }
        break;
      // Throughout these cases column 0 is capped by column 1, and column 2 by column 3.
      case 0:
      case 1:
      case 2:
        if(parties[idx][0] > 0) {
          // Adds a percent of the maximum plus a flat 100, capped at the maximum. A maximum of 500
          // at 30% gives 150 + 100 = 250. Entries at 0 or below stay unchanged.
          parties[idx][0] += parties[idx][1] * bonusPercents[currentItem] / 100 + 100;
          if(parties[idx][0] > parties[idx][1]) {
            parties[idx][0] = parties[idx][1];
          }
        }
        break;
      case 3:
        if(parties[idx][0] > 0) {
          // Fills column 0 to its maximum and adds 60% of column 3, truncated: 333 * 60 / 100 =
          // 199.
          parties[idx][0] += parties[idx][1];
          if(parties[idx][0] > parties[idx][1]) {
            parties[idx][0] = parties[idx][1];
          }
          parties[idx][2] += parties[idx][3] * 60 / 100;
          if(parties[idx][2] > parties[idx][3]) {
            parties[idx][2] = parties[idx][3];
          }
        }
        break;
      case 4:
      case 5:
      case 6:
        if(parties[idx][2] > 0) {
          parties[idx][2] += parties[idx][3] * bonusPercents[currentItem] / 100 + 100;
          if(parties[idx][2] > parties[idx][3]) {
            parties[idx][2] = parties[idx][3];
          }
        }
        break;
      case 7:
        if(parties[idx][2] > 0) {
          parties[idx][2] += parties[idx][3];
          if(parties[idx][2] > parties[idx][3]) {
            parties[idx][2] = parties[idx][3];
          }
          parties[idx][0] += parties[idx][1] * 60 / 100;
          if(parties[idx][0] > parties[idx][1]) {
            parties[idx][0] = parties[idx][1];
          }
        }
        break;
      case 10:
        // Every party member above 0 gains 60% of its own maximum. The idx argument plays no part
        // here.
        for(int i = 0; i < parties.length; ++i) {
          if(parties[i][0] > 0) {
            parties[i][0] += parties[i][1] * 60 / 100;
            if(parties[i][0] > parties[i][1]) {
              parties[i][0] = parties[i][1];
            }
          }
        }
        break;
      case 11:
        if(parties[idx][0] > 0) {
          // A flat 50 goes to each column, each behind its own positive check. One column can rise
          // while the other stays at 0.
          parties[idx][0] += 50;
          if(parties[idx][0] > parties[idx][1]) {
            parties[idx][0] = parties[idx][1];
          }
        }
        if(parties[idx][2] > 0) {
          parties[idx][2] += 50;
          if(parties[idx][2] > parties[idx][3]) {
            parties[idx][2] = parties[idx][3];
          }
        }
    }
  }

  private void applyEffect(int[][] parties, int idx) {
    switch(cameraRow) {
      case 7:
        if(parties[idx][0] > 0) {
          // effectTable holds a 1-based level for this skill, so a level of 0 indexes -1 and
          // throws. The bonusTable2 value is in tenths of the target's column-1 maximum: a maximum
          // of 400 with a value of 3 adds 120.
          parties[idx][0] += parties[idx][1] * bonusTable2[cameraRow][effectTable[selectedIndex][cameraRow] - 1] / 10;
          if(parties[idx][0] > parties[idx][1]) {
            parties[idx][0] = parties[idx][1];
          }
        }
        // The cost comes from the caster's column 2 even when the target was at or below 0 and
        // gained nothing. It is not floored at zero.
        parties[selectedIndex][2] -= bonusTable[cameraRow][effectTable[selectedIndex][cameraRow] - 1];
        break;
      case 11:
        for(int i = 0; i < parties.length; ++i) {
          if(parties[i][0] > 0) {
            parties[i][0] += parties[i][1] * bonusTable2[cameraRow][effectTable[selectedIndex][cameraRow] - 1] / 10;
            if(parties[i][0] > parties[i][1]) {
              parties[i][0] = parties[i][1];
            }
          }
        }
        // Every member above 0 is raised, but the cost is charged once, to the caster only.
        parties[selectedIndex][2] -= bonusTable[cameraRow][effectTable[selectedIndex][cameraRow] - 1];
    }
  }

  // Odd cases draw through the direct graphics with a flip manipulation.
  private void drawIcon(int idx, int x, int y) {
    switch(idx) {
      case 0:
        // Anchor 17 is HCENTER | TOP, so x is the icon's centre and y its top edge. downPressed
        // and fightState serve as indices into images2 here.
        graphics.drawImage(images2[downPressed], x, y, 17);
        break;
      case 1:
        directGraphics.drawImage(images2[fightState], x, y, 17, 16384);
        break;
      case 2:
        graphics.drawImage(images2[2], x, y, 17);
        break;
      case 3:
        directGraphics.drawImage(images2[2], x, y, 17, 8192);
    }
  }

  final void playPendingSound() {
    if(game.soundOn) {
      // A sound id of 0 means the scene has none, so the home scene's sound plays instead.
      if(animationIds[engine.currentScene] != 0) {
        game.playSound(animationIds[engine.currentScene], true);
      } else {
        game.playSound(animationIds[engine.homeScene], true);
      }
    }
  }

  private byte matchPairType(int type1, int type2) {
    for(int i = 0; i < 5; ++i) {
      if(type1 == adjacentNodes[i][0] && type2 == adjacentNodes[i][1]) {
        return 2;
      }
      // Rows i and i + 5 are tested in the same pass, so a pair listed in both row 1 and row 5
      // gives 1, because row 5 is reached first at i = 0. adjacentNodes needs at least ten rows,
      // and the pair is ordered: (a, b) does not match (b, a).
      if(type1 == adjacentNodes[i + 5][0] && type2 == adjacentNodes[i + 5][1]) {
        return 1;
      }
    }
    return 0;
  }

  private byte rollSlotType(int idx) {
    int choice;
    byte choice2;
    // Four bands of six values each choose 13: 20–25, 40–45, 60–65 and 80–85. Every other roll
    // chooses 10.
    if((choice2 = (byte)GameCanvas.random(100)) >= 20 && choice2 <= 25 || choice2 >= 40 && choice2 <= 45 || choice2 >= 60 && choice2 <= 65 || choice2 >= 80 && choice2 <= 85) {
      choice = 13;
    } else {
      choice = 10;
    }
    // The roll is stored in column 7 of this row as well as returned.
    actionTable[idx][7] = (byte)choice;
    return (byte)choice;
  }
}
