import javax.microedition.lcdui.Image;

public final class GameLoader extends Thread
{

    private GameState game;
    private int mode;

	public GameLoader(GameState game, int mode)
	{
        this.game = game;
        this.mode = mode;
        // Mode 1 runs on the calling thread so the battle is ready when the constructor returns;
        // all other modes load on a new thread.
        if(mode == 1)
            run();
        else
            (new Thread(this)).start();
	}

	public final void run()
	{
		try
		{
            // loadingFlag is 0 while loading and -1 at the end; if an exception escapes, it stays
            // 0.
            game.loadingFlag = 0;
			if(mode == -1)
			{
                GameState target = game;
                target.screen.titleImages = new Image[2];
                int i;
                for(i = 0; i < target.screen.titleImages.length; i++)
                    target.screen.titleImages[i] = GameCanvas.loadImage((new StringBuffer()).append("/").append(i).append(".png").toString());

                target.sceneImages = new Image[24];
                target.screen.menuImages = new Image[13];
                for(i = 0; i < target.sceneImages.length; i++)
                    target.sceneImages[i] = GameCanvas.loadImage((new StringBuffer()).append("/donghua/").append(i).append(".png").toString());

                for(i = 0; i < target.screen.menuImages.length; i++)
                    target.screen.menuImages[i] = GameCanvas.loadImage((new StringBuffer()).append("/menu/").append(i).append(".png").toString());

                target.loadCommon();
                target.resetState();
                GameState reader = target;
                // Data file 7 is read in a fixed order starting at offset 2, with each read
                // advancing readPos, so these calls must stay in this order.
                byte data[] = target.loadDataFile(7);
                reader.readPos = 2;
                reader.dataList = reader.readList(data);
                reader.dataArray = reader.readArray(data);
                reader.dataGrid = reader.readGrid(data);
                reader.auxArray = reader.readArray(data);
                reader.readRemaining(data);
                // The help texts are built after readRemaining, which lets them use roleMenuName
                // and systemMenuName.
                reader.helpTexts = (new String[][] {
                    new String[] {
                        "\u6E38\u620F\u7B80\u4ECB", "\u6E38\u620F\u4EE5\u540D\u8457\u300A\u804A\u658B\u5FD7\u5F02\u300B\u4E3A\u84DD\u672C\uFF0C\u8BB2\u8FF0\u4E86\u4E00\u6BB5\u51C4\u7F8E\u7684\u7231\u60C5\u6545\u4E8B"
                    }, new String[] {
                        "\u4EC0\u4E48\u662F\u4E94\u884C", "\u653B\u51FB\u654C\u4EBA\u65F6\u5982\u679C\u51FA\u73B0\u201C \u514B \u201D\u5219\u4F24\u5BB3\u8F83\u9AD8\uFF0C\u53CD\u4E4B\u201C \u751F \u201D\u5219\u8F83\u5C11"
                    }, new String[] {
                        "\u5982\u4F55\u67E5\u770B\u4EFB\u52A1", "\u6309\u30101\u3011\u952E\u67E5\u770B\u5F53\u524D\u4E3B\u7EBF\u4EFB\u52A1"
                    }, new String[] {
                        "\u5982\u4F55\u4F7F\u7528\u6CD5\u672F", (new StringBuffer()).append("\u5728\u3010").append(reader.roleMenuName).append("\u3011\u83DC\u5355\u4E2D\u9009\u3010\u6CD5\u672F\u3011\u6216\u6218\u6597\u4E2D\u9009\u3010\u6280\u3011\u6765\u4F7F\u7528").toString()
                    }, new String[] {
                        "\u5982\u4F55\u66F4\u6362\u88C5\u5907", (new StringBuffer()).append("\u5728\u3010").append(reader.roleMenuName).append("\u3011\u83DC\u5355\u4E2D\u9009\u3010\u88C5\u5907\u3011\u6765\u66F4\u6362\u65B0\u7684\u6B66\u5668\u9632\u5177").toString()
                    }, new String[] {
                        "\u5982\u4F55\u4F7F\u7528\u9053\u5177", (new StringBuffer()).append("\u5728\u3010").append(reader.roleMenuName).append("\u3011\u83DC\u5355\u4E2D\u9009\u3010\u9053\u5177\u3011\u6216\u6218\u6597\u4E2D\u9009\u3010\u7269\u3011\u6765\u4F7F\u7528").toString()
                    }, new String[] {
                        "\u5982\u4F55\u4FDD\u5B58\u6E38\u620F", (new StringBuffer()).append("\u5728\u3010").append(reader.systemMenuName).append("\u3011\u83DC\u5355\u4E2D\u9009\u62E9\u3010\u4FDD\u5B58\u6E38\u620F\u3011\u6216\u901A\u8FC7\u3010\u82CD\u5FC6\u77F3\u3011\u4FDD\u5B58\u6E38\u620F").toString()
                    }, new String[] {
                        "\u5982\u4F55\u6253\u9020\u88C5\u5907", "\u5728\u5404\u5730\u7684\u94C1\u5320\u548C\u88C1\u7F1D\u5904\u90FD\u53EF\u6253\u9020\u88C5\u5907"
                    }, new String[] {
                        "\u5982\u4F55\u66F4\u6362\u88C5\u5907", "\u6B66\u5668\u548C\u9632\u5177\u90FD\u6709\u4F7F\u7528\u7B49\u7EA7\u8981\u6C42\uFF0C\u8FBE\u5230\u76F8\u5E94\u7684\u8981\u6C42\u5373\u53EF\u4F7F\u7528"
                    }, new String[] {
                        "\u5982\u4F55\u79FB\u52A8", "\u6309\u3010 2\uFF0C4\uFF0C6\uFF0C8 \u3011\u952E\u79FB\u52A8\u6216\u6309\u5BFC\u822A\u952E\u79FB\u52A8"
                    }
                });
                reader.textTable = reader.readTable(data);
                reader.labelTable = reader.readTable(data);
                reader.valueArray = reader.readArray(data);
                reader.extraGrid = reader.readGrid(data);
                reader.extraList = reader.readList(data);
                target.initPlayer();
                target.initSystem();
                // The first record byte decides the sound option: 0 turns sound off, anything else
                // turns it on.
                target.loadRecord(this.game.screen.recordData, 2);
                if(game.screen.recordData[0] == 0)
                    game.screen.soundOption = 0;
                else
                    game.screen.soundOption = 1;
                System.gc();
                game.screen.init();
                game.screen.promptText = "\u662F\u5426\u5F00\u59CB\u97F3\u4E50\uFF1F";
                // The screen then shows the music prompt in state 12, and clearing task marks this
                // loading job as done.
                game.screen.state = 12;
                game.screen.task = null;
			} else
			if(mode == 0)
			{
                game.screen.loadProgress = 0;
                game.screen.loadProgress = 2;
                game.changeState(0, null, 5);
                game.screen.loadProgress = 7;
                game.initPlayer();
                game.screen.loadProgress = 8;
                game.initMap();
                game.screen.loadProgress = 17;
                // Setting the first record byte to 0 and saving it means the next launch starts
                // with sound off.
                game.screen.recordData[0] = 0;
                game.saveRecord(game.screen.recordData, 2);
                game.screen.loadProgress = 18;
                game.screen.clear();
                game.screen.loadProgress = 19;
                game.resetState();
                game.screen.loadProgress = 20;
                // Lists 4 and 5 are left as they are.
                game.lists[0].removeAllElements();
                game.lists[1].removeAllElements();
                game.lists[2].removeAllElements();
                game.lists[3].removeAllElements();
                game.lists[6].removeAllElements();
                game.selectedIndex = 0;
                game.scrollOffset = 0;
                // Four slots of four entries, with -1 marking each as empty.
                game.slots = (new short[][] {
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
                game.screen.loadProgress = 23;
                game.resetScene();
                game.screen.loadProgress = 25;
                game.layout = (new byte[][] {
                    new byte[] {
                        0, 1, 1, 1
                    }, new byte[] {
                        0, 1, 2, 3
                    }
                });
                game.stage = 0;
                game.sceneImages = null;
                // When flags[5] is 1, value 1 is stored at indexes 8, 17, 26 and 35, nine apart.
                if(game.flags[5] == 1)
                {
                    game.setValue(1, 8, 1);
                    game.setValue(1, 17, 1);
                    game.setValue(1, 26, 1);
                    game.setValue(1, 35, 1);
                }
                // After the state change, screen state 30 together with task set to null hands
                // control back to the screen, and delay 10 holds the next step for that many
                // ticks.
                game.changeState(0, null, 4);
                game.screen.loadProgress = 28;
                game.screen.state = 30;
                game.refresh();
                game.screen.task = null;
                game.screen.loadProgress = 0;
				game.screen.delay = 10;
                game.screen.loadProgress = 0;
			} else
			if(mode == 1)
			{
                GameState battle = game;
                GameState source = battle;
                // The background id comes from the current map's area, and its three layers are
                // loaded from /bj/ with names prefixed by none, one and two underscores.
                byte bgId = source.currentMap.bgIds[source.currentMap.areaIndex];
                GameState holder = battle;
                battle.sceneImages = new Image[3];
                holder.sceneImages[0] = GameCanvas.loadImage((new StringBuffer()).append("/bj/").append(bgId).append(".png").toString());
                holder.sceneImages[1] = GameCanvas.loadImage((new StringBuffer()).append("/bj/_").append(bgId).append(".png").toString());
                holder.sceneImages[2] = GameCanvas.loadImage((new StringBuffer()).append("/bj/__").append(bgId).append(".png").toString());
                holder.fingerImage = GameCanvas.loadImage("/finger.png");
                // Battle setup runs after the backgrounds and before the battle images and
                // enemies, and the order is initBattle, loadEnemies, prepareBattle, startBattle.
                game.initBattle();
                GameState battleHolder = game;
                battleHolder.battleImages = new Image[2];
                battleHolder.battleImages[0] = GameCanvas.loadImage("/battle.png");
                battleHolder.battleImages[1] = GameCanvas.loadImage("/battle1.png");
                battleHolder.critImage = GameCanvas.loadImage("/baoji.png");
                game.loadEnemies();
                game.prepareBattle();
                game.startBattle();
			} else
			if(mode == 3)
			{
                game.screen.clear();
                game.currentMap = null;
                game.clearMap();
                game.loadNpcs();
                game.resetScene();
                game.loadEvents();
                game.initMap();
                // The saved position must be set after initMap, since initMap creates the map
                // object.
                game.currentMap.savedPosition = game.screen.recordData[1];
                game.stage = game.screen.recordData[2];
                game.sceneImages = null;
                // List 5 is replaced with a new list of size 16 rather than being emptied.
                game.lists[5] = game.createList(16);
                game.changeState(0, null, 4);
                game.screen.state = 30;
                game.refresh();
                game.screen.task = null;
                game.screen.loadProgress = 0;
 				game.screen.delay = 10;
			} else
			if(mode == 4)
                game.loadExtra();
            game.loadingFlag = -1;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

}
