import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameState extends BaseCanvas {
   byte effectMode;
   private byte[][] byteRows;
   private int step;
   GameCanvas canvas;
   GameRoot root;
   byte phase;
   byte helpIndex;
   byte helpTop;
   int money;
   private short[][] unitInfo;
   String[] texts;
   byte mode;
   private RecordStore recordStore;
   Image[] animImages;
   Image[][] imageSets;
   private byte upPressed;
   private byte downPressed;
   private byte keyFlag;
   Image frameImage;
   short[][][][] frameClips;
   short[][][] clipData;
   String[][] helpEntries;
   byte[] nameIndex;
   String[] unitNames;
   byte selection;
   private int[][] effectValues;
   byte helpRows;
   byte sceneStarted;
   byte choice;
   String[] itemTexts;
   String[][] textTable;
   private byte turnFlag;
   private byte actionFlag;
   private byte menuFlag;
   short[][][] frameModules;
   private Image[] statusIcons;
   int[][] memberStats;
   private int[][] unitStats;
   byte[][] memberFlags;
   private byte playerCount;
   private byte actionIndex;
   private byte shownUnit;
   byte[] actionOrder;
   private byte[][] actions;
   private byte[] statuses;
   private int[] statusDamage;
   private byte[] statusTurns;
   private int[] defenseBoost;
   private int[] attackBoost;
   private byte[] defenseBoostTurns;
   private byte[] attackBoostTurns;
   private byte[] unitFlags;
   private byte[] unitMarks;
   private byte[] unitStates;
   private byte[] unitTimers;
   private byte[] unitCounters;
   private byte[] unitSlots;
   String[] labelTexts;
   String[] descTexts;
   byte levelEvent;
   private int scrollX;
   private int scrollSpeed;
   private int tickerX;
   private int tickerY;
   private int textWidth;
   private int tickerHeight;
   private int tickerWidth;
   private String tickerText;
   private byte[] portraitIndex;
   byte sceneType;
   byte[][] unlocks;
   byte pendingIndex;
   byte[] progressFlags;

   /**
    * Only the listed levels raise an event: 1 for the first group, 2 for multiples of 12 up to 48.
    * Other levels leave choice and levelEvent as they are.
    */
   private void checkMilestone(int level) {
      switch(level) {
      case 10:
      case 17:
      case 31:
      case 38:
      case 45:
      case 52:
      case 60:
         this.choice = -1;
         this.levelEvent = 1;
         break;
      case 12:
      case 24:
      case 36:
      case 48:
         this.choice = -1;
         this.levelEvent = 2;
      }

   }

   // Draws the scrolling ticker text inside its clip box and advances it.
   private void drawTicker(Graphics graphics) {
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      graphics.setClip(this.tickerX, this.tickerY, this.tickerWidth, this.tickerHeight);
      graphics.setColor(0);
      drawText(graphics, this.tickerText, this.tickerX + this.scrollX, this.tickerY, 20);
      // The clip is restored at origin 0,0 using the width and height saved above.
      graphics.setClip(0, 0, clipWidth, clipHeight);
      this.scrollX -= this.scrollSpeed;
      // Once the text has fully left the box on the left, it restarts at the box's right edge. For
      // example, with textWidth 60 and scrollSpeed 2, it wraps after scrollX reaches -60.
      if(this.scrollX <= -this.textWidth) {
         this.scrollX = this.tickerWidth;
      }

   }

   final void setTicker(String text, int x, int y, int width, int reserved) {
      this.tickerText = text;
      // System face, plain style, small size. The width is summed per character so scrolling knows
      // when the text has fully passed.
      Font font = Font.getFont(0, 0, 8);
      this.tickerX = x;
      this.tickerY = y;
      this.tickerWidth = width;
      Font measureFont = font;
      String measured = text;
      int totalWidth = 0;

      for(int index = 0; index < measured.length(); ++index) {
         totalWidth += measureFont.charWidth(measured.charAt(index));
      }

      this.textWidth = totalWidth;
      this.tickerHeight = font.getHeight();
      // Every new text starts 80 pixels to the right of tickerX, whatever the box width.
      this.scrollX = 80;
   }

   private void applySkillEffect() {
      if(GameCanvas.isBusy()) {
         return;
      }

      switch(this.actions[this.actionOrder[this.actionIndex]][4]) {
      case 1:
      case 5:
      case 19:
         if(this.actions[this.actionOrder[this.actionIndex]][1] < this.playerCount) {
            // Player-side targets are only affected on some random rolls.
            byte roll;
            // Three bands of 11 roll values each (10–20, 40–50, 70–80). Outside them a player-side
            // target is left untouched.
            if((roll = (byte)GameCanvas.random(100)) >= 10 && roll <= 20 || roll >= 40 && roll <= 50 || roll >= 70 && roll <= 80) {
               this.statuses[this.actions[this.actionOrder[this.actionIndex]][1]] = 3;
               this.statusTurns[this.actions[this.actionOrder[this.actionIndex]][1]] = 2;
            }
            return;
         } else if(this.effectMode == 0) {
            this.statuses[this.actions[this.actionOrder[this.actionIndex]][1]] = 3;
            this.statusTurns[this.actions[this.actionOrder[this.actionIndex]][1]] = 2;
            return;
         }
         break;
      case 2:
         this.statuses[this.actions[this.actionOrder[this.actionIndex]][1]] = 1;
         this.statusTurns[this.actions[this.actionOrder[this.actionIndex]][1]] = 2;
         // Poison-style damage is taken per actor and target: effectValues[actor][target].
         this.statusDamage[this.actions[this.actionOrder[this.actionIndex]][1]] = this.effectValues[this.actionOrder[this.actionIndex]][this.actions[this.actionOrder[this.actionIndex]][1]];
         return;
      case 4:
      case 12:
      case 21:
         if(this.actions[this.actionOrder[this.actionIndex]][1] < this.playerCount) {
            byte roll;
            if((roll = (byte)GameCanvas.random(100)) >= 10 && roll <= 20 || roll >= 40 && roll <= 50 || roll >= 70 && roll <= 80) {
               this.statuses[this.actions[this.actionOrder[this.actionIndex]][1]] = 2;
               this.statusTurns[this.actions[this.actionOrder[this.actionIndex]][1]] = 2;
            }
            return;
         } else if(this.effectMode == 0) {
            this.statuses[this.actions[this.actionOrder[this.actionIndex]][1]] = 2;
            this.statusTurns[this.actions[this.actionOrder[this.actionIndex]][1]] = 2;
         }
         break;
      case 14:
         // The boost is added straight into the target's stat [4]. The stored amount records how
         // much was added, and it lasts 4 turns.
         this.attackBoost[this.actions[this.actionOrder[this.actionIndex]][1]] = this.effectValues[this.actionOrder[this.actionIndex]][this.actions[this.actionOrder[this.actionIndex]][1]];
         this.unitStats[this.actions[this.actionOrder[this.actionIndex]][1]][4] += this.attackBoost[this.actions[this.actionOrder[this.actionIndex]][1]];
         this.attackBoostTurns[this.actions[this.actionOrder[this.actionIndex]][1]] = 4;
         return;
      case 17:
         this.defenseBoost[this.actions[this.actionOrder[this.actionIndex]][1]] = this.effectValues[this.actionOrder[this.actionIndex]][this.actions[this.actionOrder[this.actionIndex]][1]];
         // Same pattern as the attack boost, applied to stat [5].
         this.unitStats[this.actions[this.actionOrder[this.actionIndex]][1]][5] += this.defenseBoost[this.actions[this.actionOrder[this.actionIndex]][1]];
         this.defenseBoostTurns[this.actions[this.actionOrder[this.actionIndex]][1]] = 4;
         return;
      default:
         break;
      }

   }

   private void drawStatusIcons() {
      if(this.defenseBoostTurns[this.shownUnit] != 0) {
         this.gfx.drawImage(this.statusIcons[0], 176, 276, 20);
      }

      if(this.attackBoostTurns[this.shownUnit] != 0) {
         this.gfx.drawImage(this.statusIcons[5], 152, 276, 20);
      }

      // Only one status icon is drawn. The checks run in the order 3, 10, 2, 1, and anchor 20 is
      // TOP|LEFT.
      if(this.statuses[this.shownUnit] == 3) {
         this.gfx.drawImage(this.statusIcons[4], 152, 302, 20);
      } else if(this.statuses[this.shownUnit] == 10) {
         this.gfx.drawImage(this.statusIcons[2], 152, 302, 20);
      } else if(this.statuses[this.shownUnit] == 2) {
         this.gfx.drawImage(this.statusIcons[3], 152, 302, 20);
      } else if(this.statuses[this.shownUnit] == 1) {
         this.gfx.drawImage(this.statusIcons[1], 152, 302, 20);
      }

   }

   // Player-side unit is shown at the bottom, the opposing unit at the top.
   private void drawActionInfo() {
      if(this.actionIndex != -1) {
         String label;
         // When a player-side unit acts, it is drawn at the bottom and its target at the top. The
         // top label shows the target's name and level (stat [8]).
         if(this.actionOrder[this.actionIndex] < this.playerCount) {
            drawFrame(this.gfx, this.root.portraits[this.portraitIndex[this.unitInfo[this.actionOrder[this.actionIndex]][0]]], this.root.portraitModules[this.unitInfo[this.actionOrder[this.actionIndex]][0]], this.root.portraitFrames[this.unitInfo[this.actionOrder[this.actionIndex]][0]], 6, 8, 316);
            this.gfx.setColor(0);
            label = this.unitNames[this.nameIndex[this.unitInfo[this.actions[this.actionOrder[this.actionIndex]][1]][0]]] + " " + String.valueOf(this.unitStats[this.actions[this.actionOrder[this.actionIndex]][1]][8]) + " 级";
            drawText(this.gfx, label, 12, 3, 20);
            drawBar(80, 291, this.unitStats[this.actionOrder[this.actionIndex]][0], this.unitStats[this.actionOrder[this.actionIndex]][1], 0, 46);
            drawBar(80, 309, this.unitStats[this.actionOrder[this.actionIndex]][2], this.unitStats[this.actionOrder[this.actionIndex]][3], 1, 46);
            this.drawUnitEffects(this.actionOrder[this.actionIndex], 80, 280, 0);
            drawBar(130, 16, this.unitStats[this.actions[this.actionOrder[this.actionIndex]][1]][0], this.unitStats[this.actions[this.actionOrder[this.actionIndex]][1]][1], 0, 46);
            this.drawUnitEffects(this.actions[this.actionOrder[this.actionIndex]][1], 134, 4, 1);
         } else {
            // When the opponent acts, a player-side target takes the bottom slot and the acting
            // opponent takes the top.
            if(this.actions[this.actionOrder[this.actionIndex]][1] < this.playerCount) {
               drawFrame(this.gfx, this.root.portraits[this.portraitIndex[this.unitInfo[this.actions[this.actionOrder[this.actionIndex]][1]][0]]], this.root.portraitModules[this.unitInfo[this.actions[this.actionOrder[this.actionIndex]][1]][0]], this.root.portraitFrames[this.unitInfo[this.actions[this.actionOrder[this.actionIndex]][1]][0]], 6, 8, 316);
               drawBar(80, 291, this.unitStats[this.actions[this.actionOrder[this.actionIndex]][1]][0], this.unitStats[this.actions[this.actionOrder[this.actionIndex]][1]][1], 0, 46);
               drawBar(80, 309, this.unitStats[this.actions[this.actionOrder[this.actionIndex]][1]][2], this.unitStats[this.actions[this.actionOrder[this.actionIndex]][1]][3], 1, 46);
               this.drawUnitEffects(this.actions[this.actionOrder[this.actionIndex]][1], 80, 280, 0);
            }

            this.gfx.setColor(0);
            label = this.unitNames[this.nameIndex[this.unitInfo[this.actionOrder[this.actionIndex]][0]]] + " " + String.valueOf(this.unitStats[this.actionOrder[this.actionIndex]][8]) + " 级";
            drawText(this.gfx, label, 12, 3, 20);
            drawBar(130, 16, this.unitStats[this.actionOrder[this.actionIndex]][0], this.unitStats[this.actionOrder[this.actionIndex]][1], 0, 46);
            this.drawUnitEffects(this.actionOrder[this.actionIndex], 134, 4, 1);
         }

      }
   }

   public final boolean allMembersReachLevel(int level) {
      for(int index = 0; index < this.memberFlags[0].length; ++index) {
         // Only members whose flag is 0 are checked. An empty roster returns true.
         if(this.memberFlags[0][index] == 0 && this.memberStats[index][8] < level) {
            return false;
         }
      }

      return true;
   }

   final void initSmsStore() {
      if(GameCanvas.isStorageDisabled()) {
         return;
      }

      try {
         this.recordStore = RecordStore.openRecordStore("duanxin", true);
         if(this.recordStore.getNumRecords() < 1) {
            // On an empty store addRecord hands out IDs 1 and 2, so record 1 exists for
            // loadSmsData and saveSmsData.
            for(byte count = 0; count < 2; ++count) {
               byte[] initial = new byte[]{1};
               this.recordStore.addRecord(initial, 0, 1);
            }
         }

         this.recordStore.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   // Reads '#'-separated byte values from the first record.
   final void loadSmsData(byte[] data, int index) {
      try {
         this.recordStore = RecordStore.openRecordStore("duanxin", true);
         byte[] record = this.recordStore.getRecord(1);
         this.recordStore.closeRecordStore();
         ByteArrayInputStream byteInput = new ByteArrayInputStream(record);
         DataInputStream input = new DataInputStream(byteInput);
         // Record 1 starts as the one-byte placeholder from initSmsStore, which is too short for
         // readUTF's two-byte length prefix. Until saveSmsData has written it, this throws, the
         // exception is caught, and data is left unchanged.
         String text = input.readUTF();
         int position = 0;

         for(byte slot = 0; slot < data.length; ++slot) {
            // Each value must end with '#' (char 35). If the text holds fewer tokens than
            // data.length, indexOf returns -1 and substring throws, leaving the earlier slots
            // already filled.
            String token = text.substring(position, text.indexOf(35, position));
            // byteValue keeps only the low 8 bits of the parsed number. For example, "3#-1#" fills
            // {3, -1}.
            data[slot] = Integer.valueOf(token).byteValue();
            position += token.length() + 1;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void saveSmsData(byte[] data, int index) {
      try {
         StringBuffer buffer = new StringBuffer("");

         for(byte slot = 0; slot < data.length; ++slot) {
            // Values are written as signed decimal, each followed by '#', so {3, -1} becomes
            // "3#-1#". This is the format loadSmsData parses.
            buffer.append(data[slot] + "#");
         }

         ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(byteOutput);
         output.writeUTF(buffer.toString());
         byte[] bytes = byteOutput.toByteArray();
         this.recordStore = RecordStore.openRecordStore("duanxin", true);
         // setRecord needs record 1 to exist already, which initSmsStore provides. Otherwise the
         // exception is caught and nothing is stored.
         this.recordStore.setRecord(1, bytes, 0, bytes.length);
         this.recordStore.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void startStage(int stage) {
      this.sceneStarted = 1;
      this.phase = -86;
      this.pendingIndex = -1;
      // Stages 4, 5 and 6 all share sceneType 3.
      if(stage != 4 && stage != 5 && stage != 6) {
         this.sceneType = (byte)stage;
      } else {
         this.sceneType = 3;
      }

      if(this.progressFlags[9] != 0) {
         this.unlocks[1][0] = 1;
      }

   }

   final void loadTexts() {
      byte[] data = this.loadResource(9);
      // Skips the first two bytes of the resource. The four reads must follow the order the data
      // was packed in.
      this.readPos = 2;
      this.labelTexts = readStrings(data);
      this.descTexts = readStrings(data);
      this.itemTexts = readStrings(data);
      this.textTable = readStringTable(data);
   }

   final void loadAnimations() {
      // Existing images are released before the 24 animation and 13 menu images are loaded.
      // initMenu runs only after both sets are in place.
      this.releaseResources();
      this.canvas.releaseImages();
      this.texts = null;
      this.animImages = null;
      this.animImages = new Image[24];

      for(int index = 0; index < this.animImages.length; ++index) {
         this.animImages[index] = GameCanvas.loadImage("/donghua/" + index + ".png");
      }

      this.canvas.menuImages = new Image[13];

      for(int index = 0; index < this.canvas.menuImages.length; ++index) {
         this.canvas.menuImages[index] = GameCanvas.loadImage("/menu/" + index + ".png");
      }

      this.initMenu();
   }

   public final void drawHelp() {
      this.gfx.setColor(9939349);
      this.gfx.fillRect(18, 14, 204, 292);
      drawFrame(this.gfx, this.frameImage, this.frameModules[2], this.frameClips[2], 19, 120, 160);
      drawTitle("帮助列表", 120, 19, 1);
      // y is a byte, so only four rows (47, 69, 91, 113) fit before the next step of 22 passes 127
      // and wraps negative.
      byte y = 47;
      int shown = 0;
      int row = this.helpTop;

      while(row < this.helpEntries.length) {
         if(row == this.helpIndex) {
            // Selected entry: highlight bar and outlined text.
            drawFrame(this.gfx, this.frameImage, this.frameModules[2], this.frameClips[2], 17, 120, y + 160 - 80 - 22 - 40);
            this.gfx.setColor(16318436);
            // Four copies shifted by one pixel in each direction form the outline. The black copy
            // goes on top of them.
            drawText(this.gfx, this.helpEntries[row][0], 119, y - 6 - 2 + 18, 17);
            drawText(this.gfx, this.helpEntries[row][0], 121, y - 6 - 2 + 18, 17);
            drawText(this.gfx, this.helpEntries[row][0], 120, y - 6 - 2 - 1 + 18, 17);
            drawText(this.gfx, this.helpEntries[row][0], 120, y - 6 - 2 + 1 + 18, 17);
            this.gfx.setColor(0);
            drawText(this.gfx, this.helpEntries[row][0], 120, y - 6 - 2 + 18, 17);
         } else {
            this.gfx.setColor(6710886);
         }

         drawText(this.gfx, this.helpEntries[row][0], 120, y - 6 - 2 + 18, 17);
         ++shown;
         if(shown >= this.helpRows) {
            break;
         }

         ++row;
         y += 22;
      }

      this.gfx.setColor(3284998);
      this.root.drawPanel(24, 170, 1);
      this.drawArrow(0, 120, 44);
      this.drawArrow(1, 120, 148);
   }

   // Key codes -1 and -2 move the help selection up and down.
   public final void helpKeyPressed(int key, int mode) {
      if(GameCanvas.isBusy()) {
         return;
      }

      if(key == -1) {
         GameCanvas.keyHeld = false;
         if(this.helpIndex > 0) {
            --this.helpIndex;
         } else {
            // Wrapping from the first entry to the last also scrolls the window so the last
            // helpRows entries are visible.
            this.helpIndex = (byte)(this.helpEntries.length - 1);
            this.helpTop = (byte)(this.helpEntries.length - this.helpRows);
         }

         if(this.helpIndex < this.helpTop) {
            --this.helpTop;
         }

         this.root.setMessage(this.helpEntries[this.helpIndex][1], 184);
         this.root.messageState = 4;
         this.upPressed = 1;
      } else if(key == -2) {
         GameCanvas.keyHeld = false;
         if(this.helpIndex < this.helpEntries.length - 1) {
            ++this.helpIndex;
         } else {
            this.helpIndex = 0;
            this.helpTop = 0;
         }

         // Keeps the selection inside [helpTop, helpTop + helpRows). For example, with 4 rows,
         // helpTop 0 and helpIndex moving to 4, helpTop becomes 1.
         if(this.helpIndex - this.helpTop >= this.helpRows) {
            ++this.helpTop;
         }

         this.root.setMessage(this.helpEntries[this.helpIndex][1], 184);
         this.root.messageState = 4;
         this.downPressed = 1;
      } else if(this.isConfirmKey() || key == -7) {
         if(mode == 0) {
            this.closeHelp();
            // helpRows and helpIndex are reset on close, but helpTop keeps its value.
            this.helpRows = 4;
            this.helpIndex = 0;
            GameCanvas.keyHeld = false;
         } else {
            this.canvas.state = 0;
         }
      }

   }

   // Stores the money value as four big-endian bytes in record 1.
   public final void saveMoney() {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("money", true);
         byte[] data = new byte[4];
         // Big-endian, four bytes. For example, money 70000 (0x00011170) is stored as {0x00, 0x01,
         // 0x11, 0x70}.
         data[0] = (byte)(this.money >>> 24);
         data[1] = (byte)(this.money >> 16);
         data[2] = (byte)(this.money >> 8);
         data[3] = (byte)this.money;
         // The first save adds what becomes record 1 on a fresh store. Later saves overwrite
         // record 1.
         if(store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
      } catch (RecordStoreException e) {
         e.printStackTrace();
      } finally {
         // The store is closed even when writing failed.
         if(store != null) {
            try {
               store.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
               e.printStackTrace();
            } catch (RecordStoreException e) {
               e.printStackTrace();
            }
         }

      }

   }
}
