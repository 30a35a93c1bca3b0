import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameState extends BaseCanvas {
    private byte blinkFrame;
    byte mode = 0;
    /**
     * Seven rows, the last three empty, as itemLists, menuCounts and dialogs also have seven
     * entries.
     */
    private byte[][] grid = {
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {0, 1, 2, 3, 4, 5, 6, 7, 8},
            {9, 10, 11, 12, 13, 14, 15, 16, 8}, {12, 13, 14, 15, 16}, new byte[0], new byte[0], new byte[0]
    };
    /**
     * categories and groupTypes have six entries each and are read at the same positions.
     */
    private byte[] categories = {0, 1, 1, 0, 2, 2};
    private byte[] groupTypes = {0, 6, 6, 0, 1, 1};
    private byte[] listSlots = {0, 6, 1};
    private byte category = 0;
    /**
     * Every cell starts at -1, a value no valid short index takes.
     */
    short[][] board = {{-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}};
    private byte cursor = 0;
    private int animTick = 1;
    private boolean paused = false;
    GameCanvas game;
    byte state = 1;
    byte state2 = 0;
    byte health = -1;
    int gold = 0;
    private int bonus2 = 0;
    Image[] backgrounds = null;
    byte facing = -1;
    Image arrowImage = null;
    private byte fightState = 0;
    private byte downPressed = 0;
    private Image backdrop = null;
    Image[] buttonImages = null;
    Vector[] itemLists = {new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>()};
    byte menuIndex = 4;
    byte questStage = 0;
    byte cursorPos = 0;
    private byte selectedIndex = 0;
    private byte menuRow = 0;
    private int currentItem = 0;
    private int cameraRow = 0;
    private byte attackBonus = 0;
    private byte cancelFlag = 0;
    private byte[] dropRates = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 4, 4, 3, 3, 3, 3, 3, 3};
    private byte[] itemFlags = {0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    byte difficulty3 = 0;
    byte pendingAction = 0;
    private byte emptyOffset = 0;
    private byte animPhaseA = 0;
    private byte[][] pathSteps = {{0, 0}, {0, 0}, {0, 0}};
    private byte animPhaseB = 10;
    private byte animPhaseC = 0;
    private byte inventoryIndex = 0;
    Image[] doorFrames = null;
    private byte elementIndex = 0;
    byte itemSel = 30;
    byte levelQ = 30;
    private byte defaultIndex = 0;
    byte actionIndex = 0;
    /**
     * Four groups of eleven steps. Every {id, n} pair advances n by one per step from 1 to 6,
     * while each step brings in one new id at 1, so ids enter staggered and leave in the same
     * order. In group 0, id 17 is {17,1} at step 0 and {17,6} at step 5.
     */
    private byte[][][][] cutsceneData = {
            {{{17, 1}, {19, 1}}, {{13, 1}, {17, 2}, {19, 2}}, {{14, 1}, {13, 2}, {17, 3}, {19, 3}},
                {{18, 1}, {14, 2}, {13, 3}, {17, 4}, {19, 4}}, {{21, 1}, {18, 2}, {14, 3}, {13, 4}, {17, 5}, {19, 5}},
                {{20, 1}, {21, 2}, {18, 3}, {14, 4}, {13, 5}, {17, 6}, {19, 6}}, {{20, 2}, {21, 3}, {18, 4}, {14, 5}, {13, 6}},
                {{20, 3}, {21, 4}, {18, 5}, {14, 6}}, {{20, 4}, {21, 5}, {18, 6}}, {{20, 5}, {21, 6}}, {{20, 6}}},
            {{{12, 1}, {14, 1}}, {{5, 1}, {12, 2}, {14, 2}}, {{13, 1}, {5, 2}, {12, 3}, {14, 3}},
                {{6, 1}, {13, 2}, {5, 3}, {12, 4}, {14, 4}}, {{15, 1}, {6, 2}, {13, 3}, {5, 4}, {12, 5}, {14, 5}},
                {{16, 1}, {15, 2}, {6, 3}, {13, 4}, {5, 5}, {12, 6}, {14, 6}}, {{16, 2}, {15, 3}, {6, 4}, {13, 5}, {5, 6}},
                {{16, 3}, {15, 4}, {6, 5}, {13, 6}}, {{16, 4}, {15, 5}, {6, 6}}, {{16, 5}, {15, 6}}, {{16, 6}}},
            {{{7, 1}, {11, 1}}, {{8, 1}, {7, 2}, {11, 2}}, {{2, 1}, {8, 2}, {7, 3}, {11, 3}},
                {{9, 1}, {2, 2}, {8, 3}, {7, 4}, {11, 4}}, {{0, 1}, {9, 2}, {2, 3}, {8, 4}, {7, 5}, {11, 5}},
                {{10, 1}, {0, 2}, {9, 3}, {2, 4}, {8, 5}, {7, 6}, {11, 6}}, {{10, 2}, {0, 3}, {9, 4}, {2, 5}, {8, 6}},
                {{10, 3}, {0, 4}, {9, 5}, {2, 6}}, {{10, 4}, {0, 5}, {9, 6}}, {{10, 5}, {0, 6}}, {{10, 6}}},
            {{{0, 1}, {11, 1}}, {{2, 1}, {0, 2}, {11, 2}}, {{1, 1}, {2, 2}, {0, 3}, {11, 3}},
                {{8, 1}, {1, 2}, {2, 3}, {0, 4}, {11, 4}}, {{4, 1}, {8, 2}, {1, 3}, {2, 4}, {0, 5}, {11, 5}},
                {{3, 1}, {4, 2}, {8, 3}, {1, 4}, {2, 5}, {0, 6}, {11, 6}}, {{3, 2}, {4, 3}, {8, 4}, {1, 5}, {2, 6}},
                {{3, 3}, {4, 4}, {8, 5}, {1, 6}}, {{3, 4}, {4, 5}, {8, 6}}, {{3, 5}, {4, 6}}, {{3, 6}}}
    };
    byte subMode = 0;
    private byte[] soundIds = {10, 7, 15};
    private int keyHeld = 0;
    byte fontSize = 8;
    byte jumpTimer = 0;
    byte attackTimer = 1;
    byte glowTimer = 1;
    private byte bonusTier = 0;
    byte hurtTimer = -1;
    private byte bonusCount = 0;
    String leftSoftKeyLabel = "左软键";
    String rightSoftKeyLabel = "右软键";
    private byte bombFlag = 0;
    private byte dirty = 0;
    private byte dialogState = 0;
    /**
     * Entry 8 sits at -100, -100, outside the listed button area, and activeSlots below starts
     * both slots at that index.
     */
    private short[][] buttonPositions = {{70, 128}, {152, 128}, {62, 190}, {82, 190}, {102, 190}, {122, 190}, {142, 190}, {162, 190}, {-100, -100}};
    /**
     * Both slots start at 8, the last entry of buttonPositions.
     */
    private byte[] activeSlots = {8, 8};
    private byte exitFlag = 0;
    private byte[] enemyPattern = {4, 6, 3, 7, 5, 8, 4, 7, 5, 3, 8, 6, 3, 4, 5, 6, 7, 8, 8, 7, 6, 5, 4, 3};
    private byte cooldown = 0;
    private byte[] frameOrder = {0, 1, 0, 2, 1, 0, 2, 1, 0, 2};
    private short bonus = 0;
    private short bonusGold = 0;
    private short cameraZoom = 0;
    private byte animCounter = -1;
    byte currentPage = 0;
    private byte flashTimer = 0;
    short[][][] spriteFrames = {
            {{0, 46, 112, 7}, {106, 18, 6, 18}, {103, 0, 9, 18}, {106, 36, 2, 10}, {87, 32, 19, 14}, {87, 16, 16, 16}, {87, 0, 16, 16}, {77, 0, 10, 34}, {82, 42, 5, 4}, {83, 35, 4, 3}, {77, 34, 6, 6}, {77, 42, 4, 4}, {67, 0, 10, 46}, {21, 0, 46, 45}, {0, 0, 21, 23}, {0, 23, 21, 23}},
            {{0, 0, 10, 19}, {0, 19, 13, 21}, {13, 0, 6, 40}, {19, 0, 6, 40}, {25, 0, 13, 11}, {25, 11, 15, 11}, {25, 22, 15, 12}, {0, 41, 40, 3}, {40, 0, 30, 9}, {40, 9, 30, 9}, {40, 18, 30, 9}, {40, 27, 30, 9}, {40, 36, 30, 9}},
            {{0, 0, 8, 45}, {8, 0, 65, 9}, {6, 82, 55, 37}, {61, 78, 35, 39}, {9, 82, 50, 27}, {89, 0, 10, 28}, {60, 147, 33, 20}, {77, 64, 13, 13}, {62, 64, 13, 13}, {53, 119, 42, 23}, {25, 157, 11, 12}, {2, 68, 4, 104}, {96, 97, 3, 29}, {21, 9, 67, 4}, {6, 169, 93, 3}, {96, 29, 3, 97}, {64, 13, 24, 24}, {29, 119, 22, 22}, {7, 119, 22, 22}, {35, 13, 28, 32}, {8, 13, 27, 32}, {13, 148, 33, 9}, {8, 13, 1, 28}, {11, 43, 24, 2}, {35, 13, 1, 30}, {38, 44, 25, 1}, {13, 145, 37, 3}, {64, 36, 24, 1}, {0, 45, 6, 23}, {61, 78, 17, 39}, {9, 84, 50, 33}, {64, 41, 1, 21}, {8, 9, 9, 4}, {7, 142, 6, 22}, {13, 142, 84, 3}, {61, 78, 35, 20}, {50, 146, 10, 22}, {64, 38, 24, 25}, {7, 45, 54, 37}, {65, 14, 22, 20}}
    };
    private Image[] buffImages = null;
    private int[][] barColors = {{14498863, 12397601}, {3133405, 1741226}};
    private String[] statLabels = {"命", "心", "攻", "防", "速"};
    private short[][] equipFrames = {{0, 4, 6, 10}, {1, 4, 6, 10}, {2, 5, 7, 10}, {3, 5, 7, 10}};
    private byte[] ammoTable = {1, 1, 2, 2, 3, 3, 2, 2, 1, 1, 4, 4, 3, 3, 2, 2};
    private byte combo = 0;
    private byte[][] mapLayers = {{0, 0}, {4, 0}, {12, 0}, {0, 6}, {4, 6}, {6, 6}, {9, 6}, {11, 6}, {14, 6}};
    /**
     * Rows hold from one to seven values, so a row's length has to come from the row itself, not a
     * fixed width.
     */
    private byte[][] spawnTable = {
            {9, 110}, {71}, {101, 10, 81}, {111, 82, 64}, {63, 35, 112}, {70, 11, 83},
            {47, 65, 102}, {51, 71, 36}, {13, 77, 53}, {14, 77, 54}, {43, 48, 78},
            {49, 56, 19}, {103, 73, 37}, {104, 18, 37}, {105, 19, 58}, {58, 79, 38}, {45, 4, 29},
            {27, 99, 42}, {85, 15, 55}, {86, 66, 55}, {86, 50, 57},
            {71}, {71}, {71}, {71}, {71}, {71},
            {12, 31, 16},
            {32, 17, 72}, {24, 59, 33}, {60, 52, 87}, {92, 25, 60}, {113, 6, 61},
            {20}, {75, 73}, {21}, {62}, {39},
            {50, 67, 44}, {26, 95, 84}, {88, 93, 96}, {7, 74, 89},
            {40, 76, 106, 115}, {76, 106, 115}, {90, 98, 116}, {97, 40},
            {41, 98, 94}, {8, 114, 100, 109, 108, 91}, {8, 114, 100, 109, 108, 91}, {100, 109, 108, 91}, {108, 109, 91, 109}, {71}, {71}, {71}, {71}, {71}, {71}, {71}, {22, 68, 107, 41}, {22, 68, 107, 41}, {71}, {22, 68, 107, 41}, {22, 68, 107, 41}, {23, 80, 5, 30, 46, 69, 28}, {23, 80, 5, 30, 46, 69, 28}, {23, 80, 5, 30, 46, 69, 28}, {23, 80, 5, 30, 46, 69, 28}, {23, 80, 5, 30, 46, 69, 28}, {23, 80, 5, 30, 46, 69, 28}, {23, 80, 5, 30, 46, 69, 28}, {23, 80, 5, 30, 46, 69, 28},
            {71}, {71}, {71}, {71}, {71}, {71}, {71}, {71}, {71}
    };
    private Image cursorFx = null;
    byte[][] cellAttrs = {
            {0, 1, 1, 1},
            {0, 1, 2, 3}
    };
    /**
     * Rows 3 to 5 repeat rows 0 to 2 with x negated, giving a mirrored set on the opposite side.
     */
    private byte[][] gridDefs = {
            {60, -28},
            {50, 28},
            {60, 84},
            {-60, -28},
            {-50, 28},
            {-60, 84}
    };
    private byte unitCount = 0;
    private byte attackMode = 0;
    private byte currentIndex = 0;
    private byte selectedUnit = -1;
    private byte actor2 = 0;
    private byte actor3 = 0;
    private byte hudMode = 0;
    private short bestLap = 0;
    private byte autoSave = 0;
    private byte bossDirection = 1;
    private int elapsed = 0;
    /**
     * bossAttackLevels and bossDamage both have eleven entries and switch values at the same
     * index, 5.
     */
    private byte[] bossAttackLevels = {0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1};
    private byte[] bossDamage = {33, 33, 33, 33, 33, 20, 20, 20, 20, 20, 20};
    private byte[][] dataRows = {{10, 4}, {4, 2}};
    private short fishOffsetY = 0;
    private byte autoPlay = 0;
    private Image[] fishImages = null;
    private Image[] armorImages = null;
    private byte[][] eventMap = {{51, 42}, {112, 98}};
    private boolean isFullVersion = false;
    /**
     * enemyLevelTable and enemyTypeTable both have 22 entries, the same count as itemFlags.
     */
    private byte[] enemyLevelTable = {0, 0, 0, 0, 0, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4};
    private byte[] enemyTypeTable = {0, 0, 0, 1, 0, 0, 1, 2, 0, 2, 1, 3, 0, 1, 2, 0, 1, 2, 1, 0, 1, 0};
    private byte counter = 0;
    /**
     * Rows 4, 5 and 6 are rows 3, 1 and 2 in reverse order; editing one of a pair leaves the other
     * unchanged.
     */
    private byte[][] frameMap = {
            {0}, {0, 1, 2, 3, 4}, {0, 10, 11, 12}, {17, 18, 19, 20, 21}, {21, 20, 19, 18, 17}, {4, 3, 2, 1, 0},
            {12, 11, 10, 0}, {5, 5, 6, 7, 8, 8}, {13, 13, 14, 15, 16, 16}
    };
    private boolean dirtyFlag = true;
    private boolean allIdle = false;
    private boolean isFinished = false;
    private boolean anyKilled = false;
    /**
     * Five columns per row, one for each label in statLabels.
     */
    private int[][] prevStats = new int[4][5];
    /**
     * Each entry is 105 + 10n² + 30n for index n, so successive gaps grow by 20 (40, 60, 80…);
     * entry 2 is 105 + 40 + 60 = 205 and the last, index 59, is 36685. Extending the table should
     * keep that rule.
     */
    int[] counterTable = {105, 145, 205, 285, 385, 505, 645, 805, 985, 1185, 1405, 1645, 1905, 2185, 2485, 2805, 3145, 3505, 3885, 4285, 4705, 5145, 5605, 6085, 6585, 7105, 7645, 8205, 8785, 9385, 10005, 10645, 11305, 11985, 12685, 13405, 14145, 14905, 15685, 16485, 17305, 18145, 19005, 19885, 20785, 21705, 22645, 23605, 24585, 25585, 26605, 27645, 28705, 29785, 30885, 32005, 33145, 34305, 35485, 36685};
    private byte highlightMode = 0;
    int hpValue = 0;
    int cursorIndex = 0;
    private byte[] flagsE = {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3,
            3, 3, 3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8, 8};
    private byte[] flagsF = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 0, 1};
    byte mapSize = 0;
    private int[] bonusPercents = {10, 30, 50, 5000, 10, 30, 50, 5000, 15, 40, 0, 50, 0, 0, 0, 0, 0, 0, 0, 0};
    private int frameDelay = 0;
    private byte fastForward = 0;
    private byte[] animationIds = {1, 6, 1, 1, 1, 1, 7, 1, 1, 1, 1, 1, 3, 3, 3, 3, 3, 5, 3, 3, 3, 6, 6, 5, 5, 7, 7, 1, 1, 1, 1, 1,
            1, 3, 3, 3, 3, 3, 7, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 0, 0, 0, 0, 0, 6, 0, 3, 3, 3, 3, 3, 3, 3, 3, 3,
            3, 3, 3, 3, 0, 0, 6, 0, 6, 6, 5, 0, 6};
    /**
     * The ten pairs cover every unordered pair of nodes 0 to 4 exactly once. The first five trace
     * the cycle 0-1-4-2-3-0 and the last five the cycle 0-2-1-3-4-0.
     */
    private byte[][] adjacentNodes = {
            {0, 1}, {1, 4}, {4, 2}, {2, 3}, {3, 0},
            {0, 2}, {2, 1}, {1, 3}, {3, 4}, {4, 0}
    };
    private byte[] blockBytes = {1, 1, 1, 1};
    byte difficulty = 0;
    byte armorLevel = 0;
    private int fpsCounter = 0;
    private int heroLevel = 2;
    private int enemyHp = 0;
    private int enemyMp = 0;
    private int enemyAtk = 0;
    private int enemyDef = 0;
    private int clipWidth = 0;
    private String languageCode = "";
    private byte[] gearSlotOrder = {0, 4, 2, 3};
    private byte[] enemyMap = {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3,
            3, 3, 3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8};
    private short bossHealth = 0;
    private byte hintIndex = 0;
    private byte alarm = 0;
    private byte hintShown = 0;
    byte musicTrack = 0;
    byte cursorX = 1;
    byte[][] menuCounts = {{3}, {2, 1, 1}, {1, 1}, {1}, {1}, {1}, {2}};
    byte actionStep = -1;
    byte flushFlag = 0;
    byte[] flagCounters = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private byte[] equipmentIds = new byte[10];

    /**
     * Each entry pairs a title array with a description array of the same length, matched by
     * index.
     */
    String[][][] dialogs = {
            {   {"神兵利器", "购买金币", "三倍经验", "提升等级"},
            {"发送3条短信(2元/条,共6元,不含通信费)即可拥有四把游戏中的最终隐藏兵器！龙凤扇 攻+540 杨于畏适用,龙吟刀 攻+650 王靖之适用,九天仙绫 攻+390 连锁适用,羿日灵刃 攻+460 媚娘适用",
                    "有钱使得鬼推磨，无钱寸步也难行!出门冒险没钱怎么行，买点金币让旅途更轻松吧！", "战斗有些力不从心吗？马上开启三倍经验！以后的战斗中将会变得无往不利！神挡杀神！佛挡杀佛！", "想傲视群雄却不愿枯燥练级？没问题！现在仅需发送短信即可快速提升所有人物等级！"}},
            {
                    {"获得30000金币","获得13000金币","获得5000金币"},
                    {"4元获得30000金币，发送2条短信，总计4元(2元/条，不含通信费)","2元获得13000金币，发送1条短信，总计2元(2元/条,不含通信费)","1元获得5000金币，发送1条短信，总计1元(1元/条，不含通信费)"}
            },
            {
                    {"永久三倍经验","50场三倍经验"},
                    {"2元永久开启，战斗内可获得三倍经验，发送1条短信，总计2元(2元/条，不含通信费)","1元开启,50场战斗内可获得三倍经验,发送1条短信,总计1元(1元/条，不含通信费)"}
            },
            {
                    {"提升等级"},
                    {"您只需发送一条短信（1元/条不含通信费）,立刻提升所有人物等级1级。满级为60级,若队伍中有满级(或达到等级上限)的人物，则此条短信只增加未满级(未达等级上限)人物等级."}
            },
            {
                    {"开启等级上限"},
                    {"当前人物的等级上限为30级，仅需发送1条短信，总计2元(2元/条不含通信费)开启所有人物的等级上限至满级！"}
            },
            {
                    {"战斗复活"},
                    {"胜败乃兵家常事！大侠岂能就此认输！仅需发送1条短信，总计1元(1元/条不含通信费)，马上原地复活，给敌人最终一击！"}
            },
            {
                    {"购买正版验证"},
                    {"您只需发送2条短信，仅4元(2元/条不含通信费)就能永久性开启后续所有游戏内容，继续体验这段感人至深的人鬼爱情！"}
            },
    };
    private byte nextMode = 0;
    private byte released = 0;
    private byte pendingOrder = 0;
    private byte lastState = 0;
    byte exitCode = 0;

    /**
     * Field initializers run before this body, so every table above is already built when the
     * canvas reference is stored.
     */
    public GameState(GameCanvas canvas) {
        Font.getFont(0, 0, 8);
        int[] colors = {10443007, 10443007, 10443007, 10443007, 10443007, 10443007, 10443007, 7668145, 7668145, 16776960, 16776960, 15515137, 15515137};
        this.game = canvas;
    }
}
