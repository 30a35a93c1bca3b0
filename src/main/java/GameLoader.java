/*
 * Loads resources and prepares the shared GameState for one of five jobs chosen by mode: first
 * start-up (-1), new game (0), battle assets (1), continue from a save (3) and return to title
 * (4). Mode 1 runs inside the constructor on the caller's thread, while every other mode runs
 * run() on a newly started thread. Each branch writes straight into fields of game, its canvas and
 * its engine, and most hand control back by setting canvas.state and clearing canvas.task.
 * loaderState tells other code whether loading has finished.
 */
import javax.microedition.lcdui.Image;

public final class GameLoader extends Thread
{

    /**
     * Shared state read and written by every branch, including its canvas and engine.
     */
    private GameState game;
    /**
     * Only -1, 0, 1, 3 and 4 have a branch; any other value just sets loaderState to LOADER_IDLE.
     */
    private int mode;

	public GameLoader(GameState game, int mode)
	{
        this.game = game;
        this.mode = mode;
        // Mode 1 loads synchronously, so the battle images are ready when the constructor returns;
        // other modes return at once and load in the background.
        if(mode == 1)
            run();
        else
            (new Thread(this)).start();
	}

	public final void run()
	{
		try
		{
            // loaderState is 0 while loading and -1 at the end; if an exception escapes, it stays
            // 0.
            game.loaderState = 0;
			if(mode == -1)
			{
                // Two soft-key images, loaded from /0.png and /1.png.
                game.canvas.softKeyImages = new Image[2];
                int i;
                for(i = 0; i < game.canvas.softKeyImages.length; i++)
                    game.canvas.softKeyImages[i] = GameCanvas.loadImage((new StringBuffer()).append("/").append(i).append(".png").toString());

                game.donghuaFrames = new Image[24];
                // Both arrays are allocated before either loop fills them; the 24 frames come from
                // /donghua/0.png to /donghua/23.png and the 13 icons from /menu/0.png to
                // /menu/12.png.
                game.canvas.iconImages = new Image[13];
                for(i = 0; i < game.donghuaFrames.length; i++)
                    game.donghuaFrames[i] = GameCanvas.loadImage((new StringBuffer()).append("/donghua/").append(i).append(".png").toString());

                for(i = 0; i < game.canvas.iconImages.length; i++)
                    game.canvas.iconImages[i] = GameCanvas.loadImage((new StringBuffer()).append("/menu/").append(i).append(".png").toString());

                game.loadCommon();
                game.loadGameTables();
                // readPos is set to 2, so the first two bytes of data file 7 are skipped. Each
                // read below advances readPos, so the order of these calls must match the order of
                // sections in the file.
                byte data[] = game.readDataFile(7);
                game.readPos = 2;
                game.spriteData = game.readShorts4D(data);
                game.endingLines = game.readStrings(data);
                game.enemySkills = game.readShorts3D(data);
                game.accessoryNames = game.readStrings(data);
                game.readSoftKeyLabels(data);
                // The help texts are built after readSoftKeyLabels, which lets them use leftSoftKeyLabel
                // and rightSoftKeyLabel.
                game.helpEntries = (new String[][] {
                    new String[] {
                        "\u6E38\u620F\u7B80\u4ECB", "\u6E38\u620F\u4EE5\u540D\u8457\u300A\u804A\u658B\u5FD7\u5F02\u300B\u4E3A\u84DD\u672C\uFF0C\u8BB2\u8FF0\u4E86\u4E00\u6BB5\u51C4\u7F8E\u7684\u7231\u60C5\u6545\u4E8B"
                    }, new String[] {
                        "\u4EC0\u4E48\u662F\u4E94\u884C", "\u653B\u51FB\u654C\u4EBA\u65F6\u5982\u679C\u51FA\u73B0\u201C \u514B \u201D\u5219\u4F24\u5BB3\u8F83\u9AD8\uFF0C\u53CD\u4E4B\u201C \u751F \u201D\u5219\u8F83\u5C11"
                    }, new String[] {
                        "\u5982\u4F55\u67E5\u770B\u4EFB\u52A1", "\u6309\u30101\u3011\u952E\u67E5\u770B\u5F53\u524D\u4E3B\u7EBF\u4EFB\u52A1"
                    }, new String[] {
                        "\u5982\u4F55\u4F7F\u7528\u6CD5\u672F", (new StringBuffer()).append("\u5728\u3010").append(game.leftSoftKeyLabel).append("\u3011\u83DC\u5355\u4E2D\u9009\u3010\u6CD5\u672F\u3011\u6216\u6218\u6597\u4E2D\u9009\u3010\u6280\u3011\u6765\u4F7F\u7528").toString()
                    }, new String[] {
                        "\u5982\u4F55\u66F4\u6362\u88C5\u5907", (new StringBuffer()).append("\u5728\u3010").append(game.leftSoftKeyLabel).append("\u3011\u83DC\u5355\u4E2D\u9009\u3010\u88C5\u5907\u3011\u6765\u66F4\u6362\u65B0\u7684\u6B66\u5668\u9632\u5177").toString()
                    }, new String[] {
                        "\u5982\u4F55\u4F7F\u7528\u9053\u5177", (new StringBuffer()).append("\u5728\u3010").append(game.leftSoftKeyLabel).append("\u3011\u83DC\u5355\u4E2D\u9009\u3010\u9053\u5177\u3011\u6216\u6218\u6597\u4E2D\u9009\u3010\u7269\u3011\u6765\u4F7F\u7528").toString()
                    }, new String[] {
                        "\u5982\u4F55\u4FDD\u5B58\u6E38\u620F", (new StringBuffer()).append("\u5728\u3010").append(game.rightSoftKeyLabel).append("\u3011\u83DC\u5355\u4E2D\u9009\u62E9\u3010\u4FDD\u5B58\u6E38\u620F\u3011\u6216\u901A\u8FC7\u3010\u82CD\u5FC6\u77F3\u3011\u4FDD\u5B58\u6E38\u620F").toString()
                    }, new String[] {
                        "\u5982\u4F55\u6253\u9020\u88C5\u5907", "\u5728\u5404\u5730\u7684\u94C1\u5320\u548C\u88C1\u7F1D\u5904\u90FD\u53EF\u6253\u9020\u88C5\u5907"
                    }, new String[] {
                        "\u5982\u4F55\u66F4\u6362\u88C5\u5907", "\u6B66\u5668\u548C\u9632\u5177\u90FD\u6709\u4F7F\u7528\u7B49\u7EA7\u8981\u6C42\uFF0C\u8FBE\u5230\u76F8\u5E94\u7684\u8981\u6C42\u5373\u53EF\u4F7F\u7528"
                    }, new String[] {
                        "\u5982\u4F55\u79FB\u52A8", "\u6309\u3010 2\uFF0C4\uFF0C6\uFF0C8 \u3011\u952E\u79FB\u52A8\u6216\u6309\u5BFC\u822A\u952E\u79FB\u52A8"
                    }
                });
                // These reads continue from where readSoftKeyLabels stopped; building helpEntries
                // in between does not touch readPos.
                game.requiredLevels = game.readBytes(data);
                game.nameIndex = game.readBytes(data);
                game.unitNames = game.readStrings(data);
                game.effectPos = game.readShorts3D(data);
                game.effectData = game.readShorts4D(data);
                game.initRecords();
                game.initSmsStore();
                // The first record byte says whether a save exists: the title cursor starts on New
                // game (0) or on Continue (1).
                game.loadByteRecord(game.canvas.saveInfo, 2);
                if(game.canvas.saveInfo[0] == 0)
                    game.canvas.menuCursor = 0;
                else
                    game.canvas.menuCursor = 1;
                // Collects garbage before startGame, once the temporary file buffer is no longer
                // needed.
                System.gc();
                game.canvas.startGame();
                game.canvas.messageText = "\u662F\u5426\u5F00\u59CB\u97F3\u4E50\uFF1F";
                // The title flow starts with the music question in messageText, shown in the
                // music-prompt state.
                game.canvas.state = GameCanvas.GAME_MUSIC_PROMPT;
                game.canvas.task = null;
			} else
			if(mode == 0)
			{
                // progressValue rises in steps (2, 7, 8, 17 and so on up to 28) as each stage
                // finishes, and is reset to 0 at the end.
                game.canvas.progressValue = 0;
                game.canvas.progressValue = 2;
                game.accessRecord(0, null, 5);
                game.canvas.progressValue = 7;
                game.initRecords();
                game.canvas.progressValue = 8;
                game.initGame();
                game.canvas.progressValue = 17;
                // Setting the first record byte to 0 and saving it marks "no save", so Continue is
                // unavailable until the game is saved.
                game.canvas.saveInfo[0] = 0;
                game.saveByteRecord(game.canvas.saveInfo, 2);
                game.canvas.progressValue = 18;
                game.canvas.loadItemImages();
                game.canvas.progressValue = 19;
                // Tables are reloaded here, after loadItemImages and before the item lists are
                // cleared.
                game.loadGameTables();
                game.canvas.progressValue = 20;
                // Lists 0 to 3 and 6 are emptied; lists 4 and 5 keep their contents in a new game.
                game.itemLists[0].removeAllElements();
                game.itemLists[1].removeAllElements();
                game.itemLists[2].removeAllElements();
                game.itemLists[3].removeAllElements();
                game.itemLists[6].removeAllElements();
                game.selectedIndex = 0;
                game.scrollOffset = 0;
                // Four rows of four slots, every slot set to -1.
                game.equipped = (new short[][] {
                    new short[] {
                        -1, -1, -1, -1
                    }, new short[] {
                        -1, -1, -1, -1
                    }, new short[] {
                        -1, -1, -1, -1
                    }, new short[] {
                        -1, -1, -1, -1
                    }
                });
                game.canvas.progressValue = 23;
                game.loadSkillTables();
                game.canvas.progressValue = 25;
                // The roster is replaced with fixed starting values before buildParty reads it.
                game.roster = (new byte[][] {
                    new byte[] {
                        0, 1, 1, 1
                    }, new byte[] {
                        0, 1, 2, 3
                    }
                });
                // initGame built the party from the roster of the game played before; it follows the new one.
                game.engine.buildParty();
                game.accessoryFlag = 0;
                // Drops the 24 start-up frames loaded by mode -1, so they can be collected.
                game.donghuaFrames = null;
                // When flagCounters[5] is 1, value 1 is stored at indexes 8, 17, 26 and 35, nine apart.
                if(game.flagCounters[5] == 1)
                {
                    game.addItemValue(1, 8, 1);
                    game.addItemValue(1, 17, 1);
                    game.addItemValue(1, 26, 1);
                    game.addItemValue(1, 35, 1);
                }
                // After the state change, screen state 30 together with task set to null hands
                // control back to the screen, and pendingSleep 10 makes the frame loop sleep 10 ms
                // once instead of its normal padding.
                game.accessRecord(0, null, 4);
                game.canvas.progressValue = 28;
                game.canvas.state = GameCanvas.GAME_IN_PLAY;
                // returnToField runs after the state is already GAME_IN_PLAY.
                game.returnToField();
                game.canvas.task = null;
                game.canvas.progressValue = 0;
				game.canvas.pendingSleep = 10;
                game.canvas.progressValue = 0;
			} else
			if(mode == 1)
			{
                // The background id of the current area picks three files. For example, bgId 5
                // loads /bj/5.png, /bj/_5.png and /bj/__5.png into donghuaFrames[0..2].
                byte bgId = game.engine.bgIds[game.engine.areaIndex];
                game.donghuaFrames = new Image[3];
                game.donghuaFrames[0] = GameCanvas.loadImage((new StringBuffer()).append("/bj/").append(bgId).append(".png").toString());
                game.donghuaFrames[1] = GameCanvas.loadImage((new StringBuffer()).append("/bj/_").append(bgId).append(".png").toString());
                game.donghuaFrames[2] = GameCanvas.loadImage((new StringBuffer()).append("/bj/__").append(bgId).append(".png").toString());
                game.cursorFx = GameCanvas.loadImage("/finger.png");
                // Battle setup runs after the backgrounds and before the battle images and
                // enemies, and the order is collectUnlocked, loadMonsterImages, loadMagicImage, loadBuffImages.
                game.collectUnlocked();
                // Two battle sheets, /battle.png and /battle1.png.
                game.battleSheets = new Image[2];
                game.battleSheets[0] = GameCanvas.loadImage("/battle.png");
                game.battleSheets[1] = GameCanvas.loadImage("/battle1.png");
                game.markerImage = GameCanvas.loadImage("/baoji.png");
                game.loadMonsterImages();
                game.loadMagicImage();
                game.loadBuffImages();
			} else
			if(mode == 3)
			{
                // Continue branch: item images, stat, table and skill data are loaded before
                // initGame rebuilds the game.
                game.canvas.loadItemImages();
                // engine is cleared so that initGame creates a fresh map object for the loaded
                // game.
                game.engine = null;
                game.loadStatTable();
                game.loadTables();
                game.loadSkillTables();
                game.loadSkillRecords();
                game.initGame();
                // The hero's saved facing (saveInfo[1]) must be set after initGame, since initGame
                // creates the map object.
                game.engine.heroFacing = game.canvas.saveInfo[1];
                // Unlike a new game, which resets accessoryFlag to 0, the saved value in
                // saveInfo[2] is restored.
                game.accessoryFlag = game.canvas.saveInfo[2];
                game.donghuaFrames = null;
                // List 5 is replaced from record 16, while a new game leaves it untouched.
                game.itemLists[5] = game.loadVectorRecord(16);
                game.accessRecord(0, null, 4);
                game.canvas.state = GameCanvas.GAME_IN_PLAY;
                game.returnToField();
                game.canvas.task = null;
                game.canvas.progressValue = 0;
 				// Same hand-off as a new game: GAME_IN_PLAY, field restored, task cleared, one 10
 				// ms sleep.
 				game.canvas.pendingSleep = 10;
			} else
			if(mode == 4)
                game.returnToTitle();
            // Reached only when the chosen branch ends without an exception.
            game.loaderState = GameCanvas.LOADER_IDLE;
		}
		catch(Exception e)
		{
			// The exception is only printed, so any state already written by the branch stays as
			// it is.
			e.printStackTrace();
		}
	}

}
