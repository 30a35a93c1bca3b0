import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Holds battle, menu and mini-game state for the canvas. updateScreen() advances one frame of whichever
 * screen the value in state selects.
 * <p>
 * Holds the data behind every menu, shop, battle and mini-game screen. drawScreen paints the
 * screen chosen by state; subState and a few other bytes pick the dialog layered on top.
 * <p>
 * Holds the game's screen state and handles keys. The byte state picks the screen and subState the
 * step within it. Most handlers move to the next step on confirm and step back on the -7 key.
 * <p>
 * Battle state over slots. Slots below partySize are the player side and the rest are enemies, and
 * cellStats[i][0] above 0 marks a living slot.
 * <p>
 * Holds inventory, forge and battle-display state and draws the item, forge, spell and
 * damage-number views. Anchors follow MIDP Graphics constants: 20 is TOP|LEFT, 24 TOP|RIGHT, 17
 * TOP|HCENTER, 40 BOTTOM|RIGHT.
 * <p>
 * Every field starts at the Java default until assigned: numbers at 0, booleans false, and every
 * array, Image, String, Vector and RecordStore reference null. Code that reads one before it is
 * set gets null or zero.
 * Fields declared with an initial value below start at that value instead.
 */
public final class GameState extends BaseCanvas {
    /**
     * Fields with no access modifier are package-private, so other classes in the same package can
     * read and write them directly. The private ones can change only here.
     */
    private byte blinkFrame;
    byte battleKind = 0;
    RecordStore recordStore;
    /**
     * Item ids each shop page sells, [page][row]. Pages 0 to 3 are the buy pages; 4 and 5
     * (forging and sewing) and 6 (the save point) have no stock.
     */
    private byte[][] shopStock = {
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {0, 1, 2, 3, 4, 5, 6, 7, 8},
            {9, 10, 11, 12, 13, 14, 15, 16, 8}, {12, 13, 14, 15, 16}, new byte[0], new byte[0], new byte[0]
    };
    /**
     * pageCategories[page] is the item category of a page (index into itemNames, costTable,
     * itemDescs, itemIcons); pageBags[page] is its itemLists bag.
     */
    private byte[] pageCategories = {0, 1, 1, 0, 2, 2};
    private byte[] pageBags = {0, 6, 6, 0, 1, 1};
    private byte[] categoryBags = {0, 6, 1};
    private byte category = 0;
    private String[][] itemNames;
    private byte[] equipIconIndex;
    /**
     * Equipment item id per [member][slot]; -1 is an empty slot, and all start empty.
     */
    short[][] equipped = {{-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}};
    private byte[][][] recipes;
    private byte[][][] forgeIconIndex;
    private byte[][][] forgeLists;
    private byte forgeKind = 0;
    /**
     * Buy or sell quantity, and the gold total in the forge.
     */
    private int tradeAmount = 1;
    private boolean townMapOpen = false;
    GameCanvas canvas;
    GameRoot engine;
    /**
     * Screen id. onKey dispatches on this value.
     */
    byte state = 1;
    /**
     * Step within the current screen.
     */
    byte subState = 0;
    /**
     * The byte cursor and menu indexes hold -128 to 127. Any list addressed by one of them can
     * reach at most 128 entries, from 0 to 127.
     */
    byte selectedIndex2;
    byte battleResult;
    byte selectedIndex3;
    /**
     * First visible row of the shop, forge, main quest and help lists. visibleRows is the number
     * of visible rows.
     */
    byte topRow;
    /**
     * A short wraps on overflow. Adding 1 to 32767 gives -32768, so a counter left running long
     * enough turns negative.
     */
    short animFrame;
    byte loaderState = GameCanvas.LOADER_IDLE;
    int gold = 0;
    private int goldReward = 0;
    private short[][] cellMap;
    Image[] backgrounds = null;
    String[] menuLabels;
    byte buttonCursor = -1;
    byte difficulty2;
    private RecordStore saveStore;
    Image arrowImage = null;
    Image[] donghuaFrames;
    Image[] battleSheets;
    Image[][] itemIcons;
    private Image[] equipIcons;
    Image digitImage;
    Image[] colorDigits;
    Image coinIcon;
    Image cursorImage;
    Image frameImage;
    Image markerImage;
    Image[] arrowIcons;
    private byte upPressed = 0;
    private byte downPressed = 0;
    private Image miniGameSheet = null;
    Image[] locationMarkers = null;
    Image barImage;
    /**
     * The raw Vector holds plain Object elements, so each read needs a cast to the stored type.
     */
    Vector[] itemLists = {new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>()};
    /**
     * Number of visible rows in the item, sell, equipment, skill and side quest lists.
     */
    byte listRows = 4;
    byte questTab = 0;
    /**
     * 1 once the ending text (state -69) has started to scroll, 0 before.
     */
    byte scrollPhase = 0;
    private byte skillOwner = 0;
    private byte prevPage = 0;
    private int currentItem = 0;
    private int currentSkill = 0;
    private byte itemsFromBattle = 0;
    private byte skillsFromBattle = 0;
    private byte[] itemUseTypes = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 4, 4, 3, 3, 3, 3, 3, 3};
    private byte[] fieldSkills = {0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    byte partyLocation = 0;
    byte saveOrigin = 0;
    private byte listOffsetY = 0;
    private byte targetingItem = 0;
    /**
     * One entry per party cell in battle: {1 while an item is reserved, item id}.
     */
    private byte[][] reservedItems = {{0, 0}, {0, 0}, {0, 0}};
    /**
     * Price multiplier in tenths: 10 normally, 12 in a shop opened from the menu's shop list
     * (state -112, fromShopMenu 1) and 15 in the shop opened from battle.
     */
    private byte priceRate = 10;
    /**
     * 1 when battle command 8 opened the shop.
     */
    private byte fromBattle = 0;
    Image boxCorner;
    Image uiSheet;
    private byte savedMember = 0;
    Image[] loadingFrames = null;
    private byte elementIndex = 0;
    short[][][][] spriteData;
    String[] endingLines;
    short[][][] enemySkills;
    String[] accessoryNames;
    String[][] helpEntries;
    byte[] requiredLevels;
    byte[] nameIndex;
    String[] unitNames;
    byte levelCap = 30;
    byte baseLevelCap = 30;
    private byte defaultIndex = 0;
    byte fromShopMenu = 0;
    /**
     * Skills gained per member and stage: [member][stage - 1] lists {skill id, new level} pairs,
     * four members of eleven stages. Every skill advances one level per stage from 1 to 6, while
     * each stage brings in one new skill at level 1, so skills enter staggered and leave in the
     * same order. For member 0, skill 17 is {17,1} in row 0 and {17,6} in row 5.
     */
    private byte[][][][] skillGains = {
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
    byte shopBlocked = 0;
    private int[][] actionAmounts;
    private int[][] savedStats;
    private byte[] elementRates = {10, 7, 15};
    private short[] turnPriority;
    private int accessoryTextWidth = 0;
    byte visibleRows = 8;
    /**
     * This is the only public field, so code in any package can change it.
     */
    public int lastKey;
    byte pageCount = 0;
    byte pageIndex = 1;
    private Image magicImage;
    private byte skipLevelUp = 0;
    private String[] rewardLines;
    byte messageIcon = -1;
    private byte messageEquipId = 0;
    byte messageFlag;
    String[] messageLines;
    byte bannerTimer = 1;
    String[] sideQuestNames;
    String[][] sideQuestTexts;
    String leftSoftKeyLabel = "左软键";
    String rightSoftKeyLabel = "右软键";
    private String[] areaNames;
    private byte prizeId = 0;
    private byte prizeList = 0;
    private byte betCursor = 0;
    /**
     * Entry 8 sits at -100, -100, outside the listed button area, and bets below starts
     * both slots at that index.
     */
    private short[][] betSpots = {{70, 128}, {152, 128}, {62, 190}, {82, 190}, {102, 190}, {122, 190}, {142, 190}, {162, 190}, {-100, -100}};
    /**
     * Both slots start at 8, the last entry of betSpots.
     */
    private byte[] bets = {8, 8};
    private byte diceTotal = 0;
    private byte[] rollTable = {4, 6, 3, 7, 5, 8, 4, 7, 5, 3, 8, 6, 3, 4, 5, 6, 7, 8, 8, 7, 6, 5, 4, 3};
    private byte shakeStep = 0;
    private byte[] frameOrder = {0, 1, 0, 2, 1, 0, 2, 1, 0, 2};
    /**
     * The two bet payouts and the stake are shorts, so they hold up to 32767.
     */
    private short payout1 = 0;
    private short payout2 = 0;
    private short stake = 0;
    private byte bigSmall = -1;
    short[][][] effectPos;
    short[][][][] effectData;
    byte currentPage = 0;
    private byte floatStep = 0;
    short[][][] spriteModules = {
            {{0, 46, 112, 7}, {106, 18, 6, 18}, {103, 0, 9, 18}, {106, 36, 2, 10}, {87, 32, 19, 14}, {87, 16, 16, 16}, {87, 0, 16, 16}, {77, 0, 10, 34}, {82, 42, 5, 4}, {83, 35, 4, 3}, {77, 34, 6, 6}, {77, 42, 4, 4}, {67, 0, 10, 46}, {21, 0, 46, 45}, {0, 0, 21, 23}, {0, 23, 21, 23}},
            {{0, 0, 10, 19}, {0, 19, 13, 21}, {13, 0, 6, 40}, {19, 0, 6, 40}, {25, 0, 13, 11}, {25, 11, 15, 11}, {25, 22, 15, 12}, {0, 41, 40, 3}, {40, 0, 30, 9}, {40, 9, 30, 9}, {40, 18, 30, 9}, {40, 27, 30, 9}, {40, 36, 30, 9}},
            {{0, 0, 8, 45}, {8, 0, 65, 9}, {6, 82, 55, 37}, {61, 78, 35, 39}, {9, 82, 50, 27}, {89, 0, 10, 28}, {60, 147, 33, 20}, {77, 64, 13, 13}, {62, 64, 13, 13}, {53, 119, 42, 23}, {25, 157, 11, 12}, {2, 68, 4, 104}, {96, 97, 3, 29}, {21, 9, 67, 4}, {6, 169, 93, 3}, {96, 29, 3, 97}, {64, 13, 24, 24}, {29, 119, 22, 22}, {7, 119, 22, 22}, {35, 13, 28, 32}, {8, 13, 27, 32}, {13, 148, 33, 9}, {8, 13, 1, 28}, {11, 43, 24, 2}, {35, 13, 1, 30}, {38, 44, 25, 1}, {13, 145, 37, 3}, {64, 36, 24, 1}, {0, 45, 6, 23}, {61, 78, 17, 39}, {9, 84, 50, 33}, {64, 41, 1, 21}, {8, 9, 9, 4}, {7, 142, 6, 22}, {13, 142, 84, 3}, {61, 78, 35, 20}, {50, 146, 10, 22}, {64, 38, 24, 25}, {7, 45, 54, 37}, {65, 14, 22, 20}}
    };
    private Image[] buffImages = null;
    private int[][] barColors = {{14498863, 12397601}, {3133405, 1741226}};
    private String[] statLabels = {"命", "心", "攻", "防", "速"};
    private short[][] slotIcons = {{0, 4, 6, 10}, {1, 4, 6, 10}, {2, 5, 7, 10}, {3, 5, 7, 10}};
    private byte[] floatFrames = {1, 1, 2, 2, 3, 3, 2, 2, 1, 1, 4, 4, 3, 3, 2, 2};
    private byte combo = 0;
    private byte[][] prizeTable = {{0, 0}, {4, 0}, {12, 0}, {0, 6}, {4, 6}, {6, 6}, {9, 6}, {11, 6}, {14, 6}};
    int[][] unitStats;
    private short[] spriteIds;
    private short[] animSetIds;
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
    private int[][] cellStats;
    Image cursorFx = null;
    byte[][] roster = {
            {0, 1, 1, 1},
            {0, 1, 2, 3}
    };
    /**
     * Rows 3 to 5 repeat rows 0 to 2 with x negated, giving a mirrored set on the opposite side.
     */
    private byte[][] cellOffsets = {
            {60, -28},
            {50, 28},
            {60, 84},
            {-60, -28},
            {-50, 28},
            {-60, 84}
    };
    /**
     * Player units fill indices 0 to partySize − 1 of cellStats, and enemies follow.
     */
    private byte partySize = 0;
    private byte[] skillLearners;
    private byte[] reserveLearners;
    private byte learnInBattle = 0;
    private byte currentIndex = 0;
    private byte selectedUnit = -1;
    private byte allyTarget = 0;
    private byte enemyTarget = 0;
    byte[] slotOrder;
    byte[] reserveMembers;
    private byte[][] actionTable;
    private byte[] statuses;
    private int[] poisonDamage;
    private byte[] statusTurns;
    private int[] defenseBoost;
    private int[] attackBoost;
    private byte[] defenseBoostTurns;
    private byte[] attackBoostTurns;
    private byte[] livingEnemies;
    private byte[] livingParty;
    private short[][][] unitModules;
    private short[][][][] unitFrames;
    private byte[][][] animSets;
    private byte[] animFrames;
    private byte[][][] animationData;
    private String[][] quizLinesA;
    private String[][] quizLinesB;
    private byte quizSet = 0;
    private int firstPick;
    private int secondPick;
    private int thirdPick;
    private int answerLine;
    private int decoyLine1;
    private int decoyLine2;
    private int answerRoll;
    private int[][] quizOptions;
    private short markerX = 0;
    private byte fishCaught = 0;
    private byte fishRound = 1;
    private int fishTick = 0;
    /**
     * fishKinds and hitWindows both have eleven entries and switch values at the same
     * index, 5.
     */
    private byte[] fishKinds = {0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1};
    private byte[] hitWindows = {33, 33, 33, 33, 33, 20, 20, 20, 20, 20, 20};
    private byte[][] hitMargins = {{10, 4}, {4, 2}};
    private short[][] fishPositions;
    private short fishSpot = 0;
    private byte fishRoundIndex = 0;
    private Image[] fishImages = null;
    private Image[] zoomFrames = null;
    private byte[][] zoomSizes = {{51, 42}, {112, 98}};
    short[][] magicModules = {{0, 0, 16, 16}, {16, 0, 24, 24}, {40, 0, 32, 32}, {72, 0, 24, 48}, {0, 32, 40, 16}};
    private short[][][] magicFrames;
    private byte[] skillStages;
    private boolean isFullVersion = false;
    private short[][] animTable;
    private short[][] skillLevels;
    private String[] skillNames;
    private short[][] skillCosts;
    private short[][] skillPowers;
    private String[][] skillTexts;
    /**
     * skillElements and skillTypes both have 22 entries, the same count as fieldSkills.
     */
    private byte[] skillElements = {0, 0, 0, 0, 0, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4};
    private byte[] skillTypes = {0, 0, 0, 1, 0, 0, 1, 2, 0, 2, 1, 3, 0, 1, 2, 0, 1, 2, 1, 0, 1, 0};
    private int expReward;
    private byte elementRelation = 0;
    /**
     * Rows 4, 5 and 6 are rows 3, 1 and 2 in reverse order; editing one of a pair leaves the other
     * unchanged.
     */
    private byte[][] frameMap = {
            {0}, {0, 1, 2, 3, 4}, {0, 10, 11, 12}, {17, 18, 19, 20, 21}, {21, 20, 19, 18, 17}, {4, 3, 2, 1, 0},
            {12, 11, 10, 0}, {5, 5, 6, 7, 8, 8}, {13, 13, 14, 15, 16, 16}
    };
    private boolean battleRunning = true;
    private boolean enemiesDefeated = false;
    private boolean partyDefeated = false;
    private boolean anyKilled = false;
    private int slotCount;
    /**
     * Five columns per row, one for each label in statLabels.
     */
    private int[][] prevStats = new int[4][5];
    /**
     * Each entry is 105 + 10n² + 30n for index n, so successive gaps grow by 20 (40, 60, 80…);
     * entry 2 is 105 + 40 + 60 = 205 and the last, index 59, is 36685. Extending the table should
     * keep that rule.
     */
    int[] expTable = {105, 145, 205, 285, 385, 505, 645, 805, 985, 1185, 1405, 1645, 1905, 2185, 2485, 2805, 3145, 3505, 3885, 4285, 4705, 5145, 5605, 6085, 6585, 7105, 7645, 8205, 8785, 9385, 10005, 10645, 11305, 11985, 12685, 13405, 14145, 14905, 15685, 16485, 17305, 18145, 19005, 19885, 20785, 21705, 22645, 23605, 24585, 25585, 26605, 27645, 28705, 29785, 30885, 32005, 33145, 34305, 35485, 36685};
    private byte numberStyle = 0;
    /**
     * First visible row of the item, sell, equipment, skill and side quest lists.
     */
    int listTop = 0;
    /**
     * Highlighted entry of the item, sell, equipment, skill and side quest lists.
     */
    int cursorIndex = 0;
    private byte[] equipClasses = {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3,
            3, 3, 3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8, 8};
    private short[][] equipStats;
    private byte[] bag3Excluded = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 0, 1};
    private int[][] costTable;
    String[] mainQuestNames;
    String[] mainQuestTexts;
    String[] loadingTips;
    private String[][] itemDescs;
    byte mainQuestCount = 0;
    private byte[] mainQuestIds;
    private int[] healPercents = {10, 30, 50, 5000, 10, 30, 50, 5000, 15, 40, 0, 50, 0, 0, 0, 0, 0, 0, 0, 0};
    private int itemId = 0;
    private byte[][] dropTable;
    private byte dropCount = 0;
    private byte[][] droppedItems;
    private byte[] mapMusic = {1, 6, 1, 1, 1, 1, 7, 1, 1, 1, 1, 1, 3, 3, 3, 3, 3, 5, 3, 3, 3, 6, 6, 5, 5, 7, 7, 1, 1, 1, 1, 1,
            1, 3, 3, 3, 3, 3, 7, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 0, 0, 0, 0, 0, 6, 0, 3, 3, 3, 3, 3, 3, 3, 3, 3,
            3, 3, 3, 3, 0, 0, 6, 0, 6, 6, 5, 0, 6};
    /**
     * The ten pairs cover every unordered pair of elements 0 to 4 exactly once. The first five
     * trace the cycle 0-1-4-2-3-0 and the last five the cycle 0-2-1-3-4-0. In matchElements an
     * ordered (attack, target) match in rows 0 to 4 gives relation 2, in rows 5 to 9 relation 1.
     */
    private byte[][] elementPairs = {
            {0, 1}, {1, 4}, {4, 2}, {2, 3}, {3, 0},
            {0, 2}, {2, 1}, {1, 3}, {3, 4}, {4, 0}
    };
    private byte[] damageFactors = {1, 1, 1, 1};
    byte accessoryFlag = 0;
    byte levelMilestone = 0;
    private int scrollX = 0;
    private int scrollSpeed = 2;
    private int tickerX = 0;
    private int tickerY = 0;
    private int textWidth = 0;
    private int tickerHeight = 0;
    private int tickerWidth = 0;
    private String tickerText = "";
    private byte[] portraitIds = {0, 4, 2, 3};
    private byte[] equipTypes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3,
            3, 3, 3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8};
    /**
     * Id of the item just crafted, kept through the equip steps.
     */
    private short craftedItem = 0;
    private byte recipeRow = 0;
    private byte poisonTicked = 0;
    private byte poisonPhase = 0;
    /**
     * SMS shop step (epilogueStep) to go back to from the confirm step 6 or step 7.
     */
    byte previousStep = 0;
    byte expMultiplier = 1;
    byte epilogueStep;
    byte chapterIndex;
    byte[][] menuCounts = {{3}, {2, 1, 1}, {1, 1}, {1}, {1}, {1}, {2}};
    byte actionStep = -1;
    byte capOfferPending = 0;
    byte[] flagCounters = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private byte lockFlag;
    private byte[] equipmentIds = new byte[10];
    byte maxSms;
    /**
     * Each entry pairs a title array with a description array of the same length, matched by
     * index.
     */
    String[][][] smsOffers = {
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
    /**
     * Screen that chapter 1 (the SMS gold page) returns to.
     */
    private byte smsReturn = 0;
    /**
     * Cursor saved while chapter 1 (the SMS gold page) runs.
     */
    private byte smsReturnRow = 0;
    /**
     * When 1 (set after chapter 3, the level-up purchase), the skill learning that follows (state
     * -23) reopens the SMS menu (chapter 0) instead of returning to the field.
     */
    private byte reopenSmsMenu = 0;
    private byte shopMenuRow = 0;
    byte backToField = 0;
    // Used by the canvas and the loader only.
    byte loadState;
    byte choiceState;
    byte selectedIndex;
    int scrollOffset;

    /**
     * Field initializers run before this body, so every table above is already built when the
     * canvas reference is stored.
     */
    public GameState(GameCanvas view) {
        Font.getFont(0, 0, 8);
        this.canvas = view;
    }

	private void showTitle() {
		canvas.playTrack(1, false);
		canvas.state = GameCanvas.GAME_TITLE;
		canvas.subState = 0;
		canvas.spriteFrameA = 0;
		canvas.spriteFrameB = 0;
		canvas.introIndex = 9;
		if (canvas.saveInfo[0] == 0) {
			canvas.menuCursor = 0;
		} else {
			canvas.menuCursor = 1;
		}
	}

	final void resetField() {
		if (null != engine) {
			engine.reset();
		}
	}
	final void initGame() {
		engine = new GameRoot(this);
		this.canvas.chapter = 15;
		this.difficulty2=2;
		this.bannerTimer=3;
		engine.load();
		GameRoot.offscreen = Image.createImage(256, 336);
		GameRoot.bufferGraphics = GameRoot.offscreen.getGraphics();
	}
	private void saveGame(){
		// Bytes 7 to 15 and 20 are never set and stay 0.
		byte[] data = new byte[21];
		data[0] = engine.mapIndex;
		data[5] = engine.stepFrames;
		data[6] = engine.walkFrame;

		// This also puts the hero on the cell it stands on or walks to (heroTarget).
		engine.heroX = engine.heroTarget[0][0];
		engine.heroY = engine.heroTarget[0][1];
		// Pixels are stored as 16-pixel cells, e.g. x 80 becomes 5; cells above 127 wrap in the
		// byte cast.
		data[1] = (byte) (engine.heroX / 16); //主角所在格横坐标
		data[2] = (byte) (engine.heroY / 16); //主角所在格纵坐标
		data[3] = engine.textOpen;
		data[4] = engine.areaIndex;

		engine.game.saveMoney();
		data[16] = engine.homeMap;
		data[17] = engine.spawnRow;
		data[18] = engine.encounterRate;

		data[19] = engine.game.mainQuestCount;
		//存储主数据
		engine.game.accessRecord(2, data, 2);
		engine.flush();
		// Only maps flagged 1 in tilesToSave are written, and each flag is cleared before its
		// write, so block 1 saved below always records every map as 0.
		for (int i = 0; i < engine.savedDoneEvents.length / 2; i++) {
			if (engine.tilesToSave[i] == 1) {
				engine.tilesToSave[i] = 0;
				engine.game.accessRecord(i + 9, engine.savedTiles[i], 2);
			}
		}
		//释放数据
		engine.savedTiles = null;
		// savedTiles is dropped after writing and replaced by 82 empty entries.
		engine.savedTiles = new byte[82][];

		engine.game.accessRecord(8, engine.game.
				encodeSlots(engine.savedDoneEvents), 2);
		engine.game.
				accessRecord(3, GameRoot.encodeGold(engine.gold), 2);
		engine.game.accessRecord(1, engine.tilesToSave, 2);

		this.savedStats = new int[4][13];
		for (int i = 0; i < 4; i++) {
			// Needs at least 4 unitStats rows of at most 13 values each, or this throws; shorter
			// rows leave trailing zeros that are still serialized.
			System.arraycopy(this.unitStats[i], 0, this.savedStats[i], 0,
					this.unitStats[i].length);

		}

		// 将数值表序列化为 "值#...@" 文本后写入记录库
		try {
			String v = "";
			StringBuffer s = new StringBuffer(v);
			for (byte i = 0; i < this.savedStats.length; i++) {
				for (byte j = 0; j < this.savedStats[i].length; j++) {
					// A row {5, 0, ...} starts "5#0#"; each row holds 13 values and ends with "@",
					// giving 52 "#" and 4 "@".
					s.append(this.savedStats[i][j] + "#");
				}
				s.append("@");
			}
			v = s.toString();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			d.writeUTF(v);
			byte[] bs = b.toByteArray();
			this.saveStore = RecordStore.openRecordStore("kaka", true);
			// Record 1 must already exist; any failure here is only printed and the save carries
			// on.
			this.saveStore.setRecord(1, bs, 0, bs.length);
			this.saveStore.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// showTitle sets menuCursor to 1 only when this flag is nonzero.
		this.canvas.saveInfo[0] = 1;
		this.canvas.saveInfo[1] = engine.heroFacing;
		this.canvas.saveInfo[2] = this.accessoryFlag;
		this.saveByteRecord(canvas.saveInfo,2);
		this.saveVectorRecord(this.itemLists[0],3);
		this.saveVectorRecord(this.itemLists[1],4);
		this.saveVectorRecord(this.itemLists[2],5);
		this.saveVectorRecord(this.itemLists[3],6);
		this.saveVectorRecord(this.itemLists[6],23);
		this.saveByteRecord(this.roster[0],7);
		this.saveShortRecord(this.equipped,8);
		this.saveShortRecord(this.skillLevels,9);
		this.saveByteRecord(this.skillStages,10);
		this.saveVectorRecord(this.itemLists[5],16);
		this.saveShortRecord(this.slotIcons,17);
		this.saveByteRecord(this.damageFactors,18);
		this.saveSmsData(this.flagCounters,1);
		this.accessRecord(0,null,4);
	}
	// "s" record 8: two bytes per entry, high byte first (GameRoot.load reads it back).
	final byte[] encodeSlots(short[] slots) {
		byte[] data = new byte[slots.length * 2];
		for (int i = 0; i < slots.length; i++) {
			data[i * 2] = (byte) (slots[i] >> 8);
			data[i * 2 + 1] = (byte) slots[i];
		}
		return data;
	}

	// per-frame update for the current state
	public final void updateScreen() {
		switch (state) {
			case 24:
				// canvas.arrowOffset cycles 0, 1, 2, 0.
				if (canvas.arrowOffset != 2) {
					canvas.arrowOffset++;
				} else
					canvas.arrowOffset = 0;
				// Toggles between 0 and 1.
				blinkFrame ^= 1;
				if (townMapOpen && animFrame != 3) {
					animFrame++;
				}
				// The zoom frames are no longer needed once the zoom reaches step 3, so the reference
				// is dropped.
				if (animFrame == 3) {
					zoomFrames = null;
				}
				break;
			case 55:
				engine.refresh();
				break;

			case -85:
				for (int x = 0; x < cellMap.length; x++) {
					// Each unit plays the sequence chosen by cellMap[x][3] up to its last frame.
					// Units whose pose is 4 keep their last frame and are never reset or looped by
					// these blocks.
					if (animFrames[x] < animationData[x][cellMap[x][3]].length - 1) {
						animFrames[x]++;
					} else {
						switch (actionTable[slotOrder[currentIndex]][0]) {
							case 0:
								if (x == actionTable[slotOrder[currentIndex]][1]) {
									state = -87;
									applyAction();
									if (cellMap[actionTable[slotOrder[currentIndex]][1]][3] != 4) {
										cellMap[actionTable[slotOrder[currentIndex]][1]][3] = 0;
									}
									resetPoses();
									animFrame = 0;
								}
								break;
							case 1:
								switch (actionTable[slotOrder[currentIndex]][2]) {
									case 0:
										if (x == actionTable[slotOrder[currentIndex]][1]) {
											state = -87;
											applyAction();
											applySkillEffect();
											if (cellMap[actionTable[slotOrder[currentIndex]][1]][3] != 4) {
												cellMap[actionTable[slotOrder[currentIndex]][1]][3] = 0;
											}
											resetPoses();
											animFrame = 0;
										}
										break;
									case 1:
									case 2:
									case 3:
										// animFrame rises once per unit whose animation has
										// finished, not once per tick. Several idle units can
										// therefore bring it to 3 within one frame.
										if (animFrame != 3) {
											animFrame++;
											break;
										}
										state = -87;
										applyAction();
										applySkillEffect();
										// Slots below partySize belong to the first side. An actor
										// from that side resets poses on indices partySize and
										// above, and the other side resets 0..partySize-1.
										if (slotOrder[currentIndex] < partySize) {
											for (int k = partySize; k < cellMap.length; k++) {
												if (cellMap[k][3] != 4) {
													cellMap[k][3] = 0;
												}
											}

										} else {
											for (int k = 0; k < partySize; k++) {
												if (cellMap[k][3] != 4) {
													cellMap[k][3] = 0;
												}
											}

										}
										resetPoses();
										animFrame = 0;
										break;
								}
								break;
						}
					}
				}

				break;
			case -91:
				for (int x = 0; x < cellMap.length; x++) {
					if (animFrames[x] < animationData[x][cellMap[x][3]].length - 1) {
						animFrames[x]++;
					} else {
						// Only the actor's own animation finishing moves the turn on. Before
						// branching, every pose except 4 is reset to 0 so the next phase starts
						// from frame 0.
						if (x == slotOrder[currentIndex]) {
							for (int k = 0; k < cellMap.length; k++) {
								if (cellMap[k][3] != 4) {
									animFrames[k] = 0;
									cellMap[k][3] = 0;
								}
							}

							switch (actionTable[slotOrder[currentIndex]][0]) {
								case 0:
									state = -85;
									resetPoses();
									animFrame = 0;
									cellMap[actionTable[slotOrder[currentIndex]][1]][3] = 3;
									break;
								case 1:
									state = -73;
									for (int k = 0; k < cellMap.length; k++) {
										resetPoses();
									}
									animFrame = 0;
									break;
							}

						} else if (cellMap[x][3] != 4) {
							animFrames[x] = 0;
						}
					}
				}

				break;
			case -72:
			case 50:
				for (int x = 0; x < cellMap.length; x++) {
					if (animFrames[x] < animationData[x][cellMap[x][3]].length - 1) {
						animFrames[x]++;
					} else if (cellMap[x][3] != 4) {
						animFrames[x] = 0;
					}
				}

				if (animFrame < frameMap[elementRelation].length - 1) {
					animFrame++;
				}
				break;
			case -73:
				for (int x = 0; x < cellMap.length; x++) {
					if (animFrames[x] < animationData[x][cellMap[x][3]].length - 1) {
						animFrames[x]++;
					} else if (cellMap[x][3] != 4) {
						animFrames[x] = 0;
					}
				}

				// animTable is indexed by column 4 of the action. The effect animation runs to its
				// last frame before the targets are put into the hit pose 3.
				if (animFrame < animTable[actionTable[slotOrder[currentIndex]][4]].length - 1) {
					animFrame++;
				} else {
					state = -85;
					animFrame = 0;
					for (int k = 0; k < cellMap.length; k++) {
						if (cellMap[k][3] != 4) {
							animFrames[k] = 0;
							cellMap[k][3] = 0;
						}
					}

					switch (actionTable[slotOrder[currentIndex]][2]) {
						case 0:
							cellMap[actionTable[slotOrder[currentIndex]][1]][3] = 3;
							break;
						case 1:
							if (slotOrder[currentIndex] < partySize) {
								for (int k = partySize; k < cellMap.length; k++) {
									if (cellMap[k][3] != 4) {
										cellMap[k][3] = 3;
									}
								}

							} else {
								for (int k = 0; k < partySize; k++) {
									if (cellMap[k][3] != 4) {
										cellMap[k][3] = 3;
									}
								}

							}
							break;
						case 3:
						case 2:
							for (int x = 0; x < cellMap.length; x++) {
								if (cellMap[x][3] != 4) {
									animFrames[x] = 0;
									cellMap[x][3] = 0;
								}
							}

							break;
					}
				}
				break;
			case -75:
				for (int x = 0; x < cellMap.length; x++) {
					if (animFrames[x] < animationData[x][cellMap[x][3]].length - 1) {
						animFrames[x]++;
					} else if (cellMap[x][3] != 4) {
						animFrames[x] = 0;
					}
				}

				break;

			case 51:
				for (int x = 0; x < cellMap.length; x++) {
					if (animFrames[x] < animationData[x][cellMap[x][3]].length - 1) {
						animFrames[x]++;
					} else if (cellMap[x][3] != 4) {
						animFrames[x] = 0;
					}
				}

				if (enemiesDefeated) {
					state = 50;
					magicImage = null;
					battleResult = 0;
					for (int x = 0; x < cellMap.length; x++) {
						if (cellMap[x][3] != 4) {
							animFrames[x] = 0;
						}
					}

					// The magic image was released just before this call, so it can be
					// collected before the next screen loads its own images.
					java.lang.System.gc();
					engine.stepCount = 0;
					// Items marked 1 in reservedItems are returned with addItemValue and unmarked.
					// Both outcomes do this, so nothing reserved during the battle is lost.
					for (int k = 0; k < reservedItems.length; k++) {
						if (reservedItems[k][0] == 1) {
							addItemValue(0, reservedItems[k][1], 1);
							reservedItems[k][0] = 0;
						}
					}

				} else if (partyDefeated) {
					state = 40;
					magicImage = null;
					for (int x = 0; x < cellMap.length; x++) {
						if (cellMap[x][3] != 4) {
							animFrames[x] = 0;
						}
					}

					java.lang.System.gc();
					engine.stepCount = 0;
					for (int k = 0; k < reservedItems.length; k++) {
						if (reservedItems[k][0] == 1) {
							addItemValue(0, reservedItems[k][1], 1);
							reservedItems[k][0] = 0;
						}
					}

				}
				break;


			case -60:
				for (int x = 0; x < cellMap.length; x++) {
					if (animFrames[x] < animationData[x][cellMap[x][3]].length - 1) {
						animFrames[x]++;
					} else if (cellMap[x][3] != 4) {
						animFrames[x] = 0;
					}
				}

				if (animFrame < 10) {
					animFrame++;
				} else {
					state = -70;
					selectedIndex2 = 6;
					animFrame = 0;
				}
				break;
			case -24:
				learnNewSkills(unitStats, engine.party, reserveMembers, 0);
				break;

			case -70:
				for (int x = 0; x < cellMap.length; x++) {
					if (animFrames[x] < animationData[x][cellMap[x][3]].length - 1) {
						animFrames[x]++;
					} else if (cellMap[x][3] != 4) {
						animFrames[x] = 0;
					}
				}

				if (animFrame < frameMap[elementRelation].length - 1) {
					animFrame++;
				}
				break;
			case -50:
				for (int x = 0; x < cellMap.length; x++) {
					if (animFrames[x] < animationData[x][cellMap[x][3]].length - 1) {
						animFrames[x]++;
					} else if (cellMap[x][3] != 4) {
						animFrames[x] = 0;
					}
				}

				animFrame++;
				if (animFrame == 10) {
					state = -60;
					battleRunning = true;
					animFrame = 0;
				}
				break;
			case -51:
				for (int x = 0; x < cellMap.length; x++) {
					if (animFrames[x] < animationData[x][cellMap[x][3]].length - 1) {
						animFrames[x]++;
					} else if (cellMap[x][3] != 4) {
						animFrames[x] = 0;
					}
				}

				if (animFrame != 6) {
					animFrame++;

				} else {
					for (int k = 0; k < cellMap.length; k++) {
						if (statuses[k] == 1) {
							// A unit with status 1 (poison) loses poisonDamage[k] from stat 0 once
							// per round. A unit brought to 0 or below is marked 4 and the round jumps
							// to state -93. The return skips the countdowns of all later units and
							// the turn reset for this round.
							cellStats[k][0] -= poisonDamage[k];

						}

						if (statuses[k] == 1 && cellStats[k][0] <= 0) {
							animFrame = 0;

							poisonTicked = 1;
							poisonPhase = 1;
							state = -93;
							cellMap[k][3] = 4;
							animFrames[k] = 0;
							statuses[k] = 0;
							statusTurns[k] = 0;
							poisonDamage[k] = 0;
							resetPoses();

							return;
						}

						// Each countdown runs down to 0 and then expires. On expiry, defenseBoost
						// is taken back out of stat 5 and attackBoost out of stat 4, so each
						// bonus is removed exactly once.
						if (statusTurns[k] != 0) {
							statusTurns[k]--;
						} else {
							statuses[k] = 0;
							statusTurns[k] = 0;
							poisonDamage[k] = 0;
						}
						if (defenseBoostTurns[k] != 0) {
							defenseBoostTurns[k]--;
						} else {
							cellStats[k][5] -= defenseBoost[k];
							defenseBoost[k] = 0;
							defenseBoostTurns[k] = 0;
						}
						if (attackBoostTurns[k] != 0) {
							attackBoostTurns[k]--;
						} else {
							cellStats[k][4] -= attackBoost[k];
							attackBoost[k] = 0;
							attackBoostTurns[k] = 0;
						}
					}

					poisonPhase = 0;

					poisonTicked = 1;

					animFrame = 0;

					battleRunning = true;

					currentIndex = -1;
					selectedUnit = 0;
					// Picks the lowest-indexed unit whose stat 0 is above 0. At least one such
					// unit must exist, or the index runs past the array.
					while (cellStats[selectedUnit][0] <= 0) {
						selectedUnit++;

					}
					resetTurn();
				}

				break;

			case -22:
				if (battleResult == 2) {
					if (animFrame < 15) {
						animFrame++;
					} else {
						final int range = 10;
						// A roll below 6 revives the party, which is 6 of the 10 values if
						// random(range) returns 0..range-1. A roll of 6 or more sets battleResult
						// 3 instead.
						final int roll = GameCanvas.randomInt(range);
						if (roll < 6) {
							for (int i1 = 0; i1 < partySize; i1++) {
								if (cellStats[i1][0] <= 0) {
									// Fallen units come back at 20% of their maximums, using
									// integer division. For example, a maximum of 250 gives 50 and
									// a maximum of 7 gives 1.
									cellStats[i1][0] = (short) ((cellStats[i1][1] * 20) / 100);
									cellStats[i1][2] = (short) ((cellStats[i1][3] * 20) / 100);
								}
							}

							for (int i1 = 0; i1 < partySize; i1++) {
								// cellStats is copied back into each unit's permanent record. The
								// loop below then subtracts the equipment bonuses that cellStats
								// carried during the battle.
								System.arraycopy(cellStats[i1], 0, unitStats[cellMap[i1][0]], 0, cellStats[i1].length);
								// boosts still running are not kept (the win path strips them before its copy)
								unitStats[cellMap[i1][0]][5] -= defenseBoost[i1];
								unitStats[cellMap[i1][0]][4] -= attackBoost[i1];
							}

							for (int i1 = 0; i1 < partySize; i1++) {
								// An equipped entry of -1 marks an empty equipment slot. Slot 0 feeds
								// stat 4, slots 1 and 2 both feed stat 5, and slot 3 feeds stats 1
								// and 3.
								if (equipped[cellMap[i1][0]][0] != -1) {
									unitStats[cellMap[i1][0]][4] -= equipStats[equipped[cellMap[i1][0]][0]][0];
								}
								if (equipped[cellMap[i1][0]][1] != -1) {
									unitStats[cellMap[i1][0]][5] -= equipStats[equipped[cellMap[i1][0]][1]][1];
								}
								if (equipped[cellMap[i1][0]][2] != -1) {
									unitStats[cellMap[i1][0]][5] -= equipStats[equipped[cellMap[i1][0]][2]][1];
								}
								if (equipped[cellMap[i1][0]][3] != -1) {
									unitStats[cellMap[i1][0]][1] -= equipStats[equipped[cellMap[i1][0]][3]][2];
									unitStats[cellMap[i1][0]][3] -= equipStats[equipped[cellMap[i1][0]][3]][3];
								}
							}

							state = -22;
							battleResult = 4;
							selectedIndex2 = 0;
						} else {
							state = -22;
							battleResult = 3;
						}
					}
				}
				break;

			case -82:
			case -119:
			case -121:
			case -23:
				// upPressed and downPressed share canvas.frameTick. Each one runs it 0..2 and clears
				// itself when it wraps.
				if (upPressed == 1) {
					if (canvas.frameTick != 2) {
						canvas.frameTick++;
					} else {
						canvas.frameTick = 0;
						upPressed = 0;
					}
				}
				if (downPressed == 1) {
					if (canvas.frameTick != 2) {
						canvas.frameTick++;
					} else {
						canvas.frameTick = 0;
						downPressed = 0;
					}
				}
				break;
			case 111:
				if (canvas.arrowOffset != 2) {
					canvas.arrowOffset++;
				} else
					canvas.arrowOffset = 0;
				if (upPressed == 1) {
					if (canvas.frameTick != 2) {
						canvas.frameTick++;
					} else {
						canvas.frameTick = 0;
						upPressed = 0;
					}
				}
				if (downPressed == 1) {
					if (canvas.frameTick != 2) {
						canvas.frameTick++;
					} else {
						canvas.frameTick = 0;
						downPressed = 0;
					}
				}
				break;
			case -86:
				if (epilogueStep == 7) {
					switch (actionStep) {
						case 1:
							actionStep++;
							break;
						case 2:
							// lockFlag starts from the remaining count for this entry. The count
							// is only decremented when it is non-zero and PaletteCheck accepts the
							// chapter and entry.
							if (chapterIndex == 3 && allMembersReachLevel(60)) {
								actionStep = -1;
								returnToField();
								if (levelCap != 60) {
									engine.reset();
								}
							} else {
								lockFlag = menuCounts[chapterIndex][selectedIndex3];
								if (lockFlag != 0
										&& PaletteCheck.forMidlet(canvas.midlet).isValid(chapterIndex, selectedIndex3,
										canvas.midlet.getAppProperty("palnum"))) {
									menuCounts[chapterIndex][selectedIndex3]--;
									lockFlag--;
									// Chapters 0 and 6, and entry 0 of chapter 1, save immediately
									// and skip to step 17 while uses remain. Every other case
									// waits at step 3, or at step 4 when the count has run out.
									if (chapterIndex == 0 && lockFlag != 0) {
										epilogueStep = 6;
										flagCounters[7]++;
										equipmentIds[chapterIndex] = flagCounters[7];
										maxSms = 3;
										saveGame();
										actionStep = 17;
									} else if (chapterIndex == 1 && selectedIndex3 == 0 && lockFlag != 0) {
										flagCounters[8]++;
										equipmentIds[chapterIndex] = flagCounters[8];
										epilogueStep = 6;
										actionStep = 17;
										if (chapterIndex != 5) {
											saveGame();
										}
									} else if (chapterIndex == 6 && lockFlag != 0) {
										flagCounters[13]++;
										equipmentIds[chapterIndex] = flagCounters[13];
										maxSms = 2;
										epilogueStep = 6;
										if (chapterIndex != 5) {
											saveGame();
										}
										actionStep = 17;
									} else {
										actionStep = lockFlag == 0 ? (byte) 4 : (byte) 3;
										epilogueStep = 7;
									}
								} else {
									actionStep = lockFlag == 0 ? (byte) 4 : (byte) 3;
									epilogueStep = 7;
								}
							}
							break;
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
						case 14:
							// Post-increment compares the old value. Steps 4..14 give eleven
							// waiting ticks, the reward is granted when the old value is 14, and
							// actionStep then moves on to 15 for saving.
							if (actionStep++ == 14) {
								switch (chapterIndex) {
									case 2:
										if (selectedIndex3 == 0) {
											flagCounters[2] = 1;

											expMultiplier = 3;
										} else {
											flagCounters[3] = 50;
											expMultiplier = 3;
											menuCounts[chapterIndex][selectedIndex3] = 1;
										}
										break;
									case 3: {
										// Row 0 of roster is 0 for party members and 1 for the
										// others, row 1 the member id. Flag 0 entries are rebuilt
										// into engine.party and flag 1 entries into reserveMembers,
										// each array sized by a first counting pass.
										byte freeCount = 0;
										for (int i = 0; i < roster[0].length; i++) {
											if (roster[0][i] == 0) {
												freeCount++;
											}
										}

										engine.party = null;
										engine.party = new byte[freeCount];
										int freePos = 0;
										for (int i = 0; i < roster[0].length; i++) {
											if (roster[0][i] == 0) {
												engine.party[freePos] = roster[1][i];

												freePos++;
											}
										}

										byte queuedCount = 0;
										for (int i = 0; i < roster[0].length; i++) {
											if (roster[0][i] == 1) {
												queuedCount++;
											}
										}

										reserveMembers = null;
										reserveMembers = new byte[queuedCount];

										int queuePos = 0;
										for (int i = 0; i < roster[0].length; i++) {
											if (roster[0][i] == 1) {
												reserveMembers[queuePos] = roster[1][i];

												queuePos++;
											}
										}

										// This uses the column count of roster as a row count
										// for unitStats, so unitStats needs at least that many
										// rows. Units below level levelCap are raised through
										// levelUp.
										for (int i = 0; i < roster[0].length; i++) {
											if (unitStats[i][8] < levelCap) {
												levelUp(i);
											}
										}

										menuCounts[chapterIndex][selectedIndex3] = 1;

										break;
									}
									case 4:
										flagCounters[4] = 1;
										capOfferPending = 0;
										levelCap = 60;
										menuCounts[chapterIndex][selectedIndex3] = 1;
										break;
									case 5:
										applyUnlockPurchase();
										menuCounts[chapterIndex][selectedIndex3] = 1;
										break;
									case 6:
										flagCounters[0] = 1;
										engine.switchTiles[6][4] = -1;
										engine.doneEvents[5] |= 512;
										if (engine.mapEvents[2] != null) {
											engine.mapEvents[2][9] = 24224;
										}
										break;
									case 1:
										if (selectedIndex3 == 0) {
											gold += 30000;
											flagCounters[8] = 0;
											menuCounts[chapterIndex][selectedIndex3] = 2;
										} else if (selectedIndex3 == 1) {
											gold += 13000;
											menuCounts[chapterIndex][selectedIndex3] = 1;
										} else {
											gold += 5000;
											menuCounts[chapterIndex][selectedIndex3] = 1;
											selectedIndex3 = 1;
										}
										break;
									case 0:
										addItemValue(1, 8, 1);
										addItemValue(1, 17, 1);
										addItemValue(1, 26, 1);
										addItemValue(1, 35, 1);
										flagCounters[5] = 1;
										break;
								}

							}
							break;
						case 15:
							// Chapter 1 saves only the gold and chapter 5 saves nothing. Every
							// other chapter writes a full save.
							if (chapterIndex == 1) {
								saveMoney();
							} else if (chapterIndex != 5) {
								saveGame();
							}
							actionStep = 16;
							break;
					}

				}
				break;
			case -16:
				for (int x = 0; x < cellMap.length; x++) {
					if (animFrames[x] < animationData[x][cellMap[x][3]].length - 1) {
						animFrames[x]++;
					} else if (cellMap[x][3] != 4) {
						animFrames[x] = 0;
					}
				}

				break;

			case -30:
				// Runs only when the loader is idle (loaderState -1). The term 240 - animFrame*8 goes
				// negative at animFrame 31 (240 - 248 = -8). Because animFrame is incremented after
				// the reset, state -50 begins at 1 and reaches 10 after nine ticks.
				if (loaderState == GameCanvas.LOADER_IDLE && (240 - (animFrame << 3)) < 0) {
					state = -50;
					animFrame = 0;
				}
				animFrame++;
				break;

			case 127:
				if (canvas.introIndex < loadingFrames.length - 1) {
					canvas.introIndex++;
				} else
					canvas.introIndex = 0;
				break;
			case 35:
				break;


			case -79:
			case -88:
			case -113:
			case -26:
				if (canvas.arrowOffset != 2) {
					canvas.arrowOffset++;
				} else
					canvas.arrowOffset = 0;
				// Advances in steps of 3 and returns to 0 once it reaches accessoryTextWidth. If accessoryTextWidth is 0
				// or below, the value stays at 0.
				if (animFrame < accessoryTextWidth) {
					animFrame += 3;
				} else {
					animFrame = 0;
				}
				if (upPressed == 1) {
					if (canvas.frameTick != 2) {
						canvas.frameTick++;
					} else {
						canvas.frameTick = 0;
						upPressed = 0;
					}
				}
				if (downPressed == 1) {
					if (canvas.frameTick != 2) {
						canvas.frameTick++;
					} else {
						canvas.frameTick = 0;
						downPressed = 0;
					}
				}
				break;

			case 45:
				for (int x = 0; x < cellMap.length; x++) {
					if (animFrames[x] < animationData[x][cellMap[x][3]].length - 1) {
						animFrames[x]++;
					} else if (cellMap[x][3] != 4) {
						animFrames[x] = 0;
					}
				}

				break;

			case -87:
				for (int x = 0; x < cellMap.length; x++) {
					if (animFrames[x] < animationData[x][cellMap[x][3]].length - 1) {
						animFrames[x]++;
					} else if (cellMap[x][3] != 4) {
						animFrames[x] = 0;
					}
				}

				if (animFrame < 6) {
					animFrame++;
				} else {
					switch (actionTable[slotOrder[currentIndex]][0]) {
						case 0:
							// A target at 0 or below is clamped to 0 and given pose 4, and the
							// turn passes through state -93. Otherwise the next move is planned at
							// once.
							if (cellStats[actionTable[slotOrder[currentIndex]][1]][0] <= 0) {
								cellStats[actionTable[slotOrder[currentIndex]][1]][0] = 0;
								state = -93;
								cellMap[actionTable[slotOrder[currentIndex]][1]][3] = 4;
								animFrames[actionTable[slotOrder[currentIndex]][1]] = 0;
								resetPoses();
							} else {
								resetPoses();
								planMoves();
							}
							break;
						case 1:
							switch (actionTable[slotOrder[currentIndex]][2]) {
								case 0:
									if (cellStats[actionTable[slotOrder[currentIndex]][1]][0] <= 0) {
										cellStats[actionTable[slotOrder[currentIndex]][1]][0] = 0;
										state = -93;
										cellMap[actionTable[slotOrder[currentIndex]][1]][3] = 4;
										animFrames[actionTable[slotOrder[currentIndex]][1]] = 0;
										resetPoses();
									} else {
										resetPoses();
										planMoves();
									}
									break;
								case 1:
									if (actionTable[slotOrder[currentIndex]][1] < partySize) {
										for (int k = 0; k < livingParty.length; k++) {
											if (cellStats[livingParty[k]][0] <= 0) {
												cellStats[livingParty[k]][0] = 0;
												cellMap[livingParty[k]][3] = 4;
												animFrames[livingParty[k]] = 0;
												anyKilled = true;
											}
										}

										if (anyKilled) {
											animFrame = 0;
											resetPoses();
											state = -93;
										} else {
											resetPoses();
											planMoves();
										}
									} else {
										for (int k = 0; k < livingEnemies.length; k++) {
											if (cellStats[livingEnemies[k]][0] <= 0) {
												cellStats[livingEnemies[k]][0] = 0;
												cellMap[livingEnemies[k]][3] = 4;
												animFrames[livingEnemies[k]] = 0;
												anyKilled = true;
											}
										}

										if (anyKilled) {
											animFrame = 0;
											resetPoses();
											state = -93;
										} else {
											resetPoses();
											planMoves();
										}
									}
									break;
								case 3:
								case 2:
									resetPoses();
									planMoves();
									break;
							}
							break;
						case 2:
							resetPoses();
							planMoves();
							break;


					}
				}
				break;

			case -93:
				for (int x = 0; x < cellMap.length; x++) {
					if (animFrames[x] < animationData[x][cellMap[x][3]].length - 1) {
						animFrames[x]++;
					} else if (poisonPhase == 1) {
						if (animFrame == 3) {
							poisonPhase = 0;
							resetPoses();
							planMoves();
							return;
						} else {
							animFrame++;
						}
					} else {
						switch (actionTable[slotOrder[currentIndex]][0]) {
							case 0:
								if (x == actionTable[slotOrder[currentIndex]][1]) {
									resetPoses();
									planMoves();
									return;
								}

								break;
							case 1:
								switch (actionTable[slotOrder[currentIndex]][2]) {
									case 0:
										if (x == actionTable[slotOrder[currentIndex]][1]) {
											resetPoses();
											planMoves();
											return;
										}

										break;
									case 1:
										if (animFrame != 4) {
											animFrame++;
											break;
										}
										resetPoses();
										battleRunning = true;
										planMoves();
										return;
								}
								break;
						}
					}
				}

				break;

			case 25:
				if (upPressed == 1) {
					if (canvas.frameTick != 2) {
						canvas.frameTick++;
					} else {
						canvas.frameTick = 0;
						upPressed = 0;
					}
				}
				if (downPressed == 1) {
					if (canvas.frameTick != 2) {
						canvas.frameTick++;
					} else {
						canvas.frameTick = 0;
						downPressed = 0;
					}
				}
				break;
			case -10:
				engine.refresh();
				break;
			case 23:
				switch (subState) {
					case 6:
						if (animFrame != 6) {
							animFrame++;

						} else {
							// A bet equal to bigSmall adds 200. A bet one below diceTotal adds
							// 400. Anything else resets that payout to 0. The sum is then checked
							// against stake to choose subState 7 or 8.
							if (bets[0] == bigSmall) {
								payout1 += 200;
							} else {
								if ((diceTotal - bets[0]) == 1) {
									payout1 += 400;

								} else {
									payout1 = 0;
								}
							}
							if (bets[1] == bigSmall) {
								payout2 += 200;
							} else {
								if ((diceTotal - bets[1]) == 1) {
									payout2 += 400;

								} else {
									payout2 = 0;
								}
							}
							if ((payout1 + payout2) >= stake) {
								subState = 7;
							} else {
								subState = 8;
							}
						}
						break;
					case -2:
						if (shakeStep < frameOrder.length - 1) {
							shakeStep++;
						} else {
							bigSmall = -1;


							animFrame = 0;
							subState = 6;
							// diceTotal is drawn from rollTable. Values above 5 make bigSmall
							// 0, and lower values make it 1.
							diceTotal = rollTable[(byte) GameCanvas.randomInt(rollTable.length)];
							if (diceTotal > 5) {
								bigSmall = 0;

							} else {
								bigSmall = 1;
							}
							shakeStep = 0;
						}
						break;
				}
				break;
			case -80:
				if (canvas.arrowOffset != 2) {
					canvas.arrowOffset++;
				} else {
					canvas.arrowOffset = 0;
				}
				break;
			case 21:
				if (floatStep < floatFrames.length - 1) {
					floatStep++;
				} else {
					floatStep = 0;
				}
				if (subState == 1) {
					switch (fishKinds[fishRoundIndex]) {
						case 0:
							delayFrame(2);
							fishTick++;
							// Pattern 0 adds 2 every second tick and pattern 1 adds 4 every third
							// tick. Anything past 150 starts again from 0.
							if (fishTick % 2 == 0) {
								markerX += 2;
							}
							break;
						case 1:
							delayFrame(1);
							fishTick++;
							if (fishTick % 3 == 0) {
								markerX += 4;
							}
							break;

					}
					if (markerX > 150) {
						markerX = 0;
					}
				}
				break;
			case -76:
				for (int x = 0; x < cellMap.length; x++) {
					if (animFrames[x] < animationData[x][cellMap[x][3]].length - 1) {
						animFrames[x]++;
					} else if (cellMap[x][3] != 4) {
						animFrames[x] = 0;
					}
				}

				if (animFrame < 15) {
					animFrame++;
				} else {
					state = -87;
					resetPoses();
					animFrame = 0;
					// Once the 15-frame wait ends, the actor's reservedItems mark is cleared so the
					// item is not returned again when the battle ends.
					reservedItems[slotOrder[currentIndex]][0] = 0;
				}
				break;
			case -69:
				// Moves in steps of 2 until it equals -230 exactly. From 0 that takes 115 ticks. A
				// start value that differs from -230 by an odd amount never matches, and the
				// scroll never starts.
				if (animFrame != -230) {
					animFrame -= 2;
				} else {
					scrollPhase = 1;
				}
				if (scrollPhase == 1 && canvas.frameTick != -230) {
					canvas.frameTick -= 2;
				}
				break;
			case -11:
				if (animFrame >= 4) {
					returnToField();
				}
				break;
			case 65:
				learnNewSkills(unitStats, slotOrder, reserveMembers, 1);
				break;
			case 100:
				if (subState == 1 && animFrame == 1) {
					animFrame = 0;
					// saveOrigin 0 (menu) uses up one of item 14 and goes back to the map, as
					// does 2 (save point) without the item. 1 switches to state -126. All then save.
					if (saveOrigin != 1) {
						if (saveOrigin == 0) {
							consumeItemValue(0, 14, 1);
						}
						returnToField();
						playMapMusic();
					} else {
						state = -126;
						subState = 0;
						saveOrigin = 0;
					}
					saveGame();
				}
				break;

		}

	}

	// SMS chapter 5 (battle revive): nothing to grant here; closing the page (actionStep 16)
	// refills the party and resumes the battle.
	private void applyUnlockPurchase() {
	}

    /**
     * Resets every row whose column 3 is not 4, clearing its animation frame too; rows holding 4
     * keep both. animFrames must be at least as long as cellMap.
     */
    private void resetPoses() {
        for (int i = 0; i < cellMap.length; i++) {
            if (cellMap[i][3] != 4) {
                animFrames[i] = 0;
                cellMap[i][3] = 0;
            }
        }
    }

    private void drawSystemMenu() {
        if (GameCanvas.isBusy()) {
            return;
        }

        graphics.setColor(0x60775E);
        graphics.fillRect(52, 56, 136, 232);

        graphics.setColor(0x97A995);
        graphics.fillRect(57, 62, 126, 222);

        drawSprite(graphics, uiSheet, spriteModules[2], spriteData[2], 25, 120, 148);

        // Shifts all menu drawing 10 pixels down; the matching translate at the end must stay,
        // because translation adds up on the shared graphics object across frames.
        graphics.translate(0, 10);

        for (int i = 0; i < menuLabels.length; i++) {
            if (i == selectedIndex3) {
                graphics.setColor(0xB8CCB6);
            } else {
                graphics.setColor(0x788777);
            }

            graphics.fillRoundRect(69, 87 + i * 22, 102, 18, 4, 4);

            // outlined labels for the first and fourth entries
            if (i == 0 || i == 3) {
                graphics.setColor(0xF8FFE4);
                BaseCanvas.drawText(graphics, menuLabels[i], 119, 88 + i * 22, 17);
                BaseCanvas.drawText(graphics, menuLabels[i], 121, 88 + i * 22, 17);

                // The four one-pixel offset copies form an outline, so the coloured label drawn
                // after them must stay last to sit on top.
                BaseCanvas.drawText(graphics, menuLabels[i], 120, 88 + i * 22 - 1, 17);
                BaseCanvas.drawText(graphics, menuLabels[i], 120, 88 + i * 22 + 1, 17);
            }

            if (i == selectedIndex3) {
                graphics.setColor(0x573E1A);
            } else {
                graphics.setColor(0x322006);
            }

            BaseCanvas.drawText(graphics, menuLabels[i], 120, 88 + i * 22, 17);

            // Fixed position matching the text row of entry 4 (88 + 4 * 22 = 176), so the sound
            // state appears beside that label.
            if (canvas.musicOn) {
                BaseCanvas.drawText(graphics, "开", 144, 176, 17);
            } else {
                BaseCanvas.drawText(graphics, "关", 144, 176, 17);
            }
        }

        graphics.translate(0, -10);
    }

    private void drawEquipScreen() {
        graphics.setColor(0x60775E);
        graphics.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        graphics.setColor(0x97A995);
        graphics.fillRect(5, 5, 232, 316);

        drawSprite(graphics, uiSheet, spriteModules[2], spriteData[2], 0, 120, 160);

        graphics.setColor(0x525A3C);
        graphics.fillRoundRect(7, 9, 123, 139, 4, 4);

        graphics.setColor(0x888E74);
        graphics.fillRoundRect(8, 10, 121, 137, 4, 4);

        graphics.setColor(0x525A3C);
        graphics.fillRoundRect(9, 11, 119, 90, 4, 4);

        // Repaints the background only inside the 40x20 strip at (0,124), over the panels drawn
        // above; the full-screen clip must be restored before further drawing.
        graphics.setClip(0, 124, 40, 20);

        drawSprite(graphics, uiSheet, spriteModules[2], spriteData[2], 0, 120, 160);

        graphics.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);

        // selectedIndex2 picks a position in slotOrder, and portraitIds maps that member to its
        // image.
        drawSprite(graphics, engine.portraits[portraitIds[slotOrder[selectedIndex2]]], engine.unitModules[slotOrder[selectedIndex2]], engine.unitFrames[slotOrder[selectedIndex2]], 6, 10, 100);

        // Arrows appear only when there is another member to switch to; canvas.arrowOffset moves
        // them apart symmetrically.
        if (slotOrder.length > 1) {
            graphics.drawImage(arrowImage, 10 - canvas.arrowOffset, 86, 20);

            // horizontally flipped arrow
            directGraphics.drawImage(arrowImage, 62 + canvas.arrowOffset, 86, 20, DirectGraphics.FLIP_HORIZONTAL);
        }

        for (int i = 0; i < menuLabels.length; i++) {
            if (i == selectedIndex3) {
                graphics.setColor(0xE4E4AA);
            } else {
                graphics.setColor(0x322006);
            }
            BaseCanvas.drawText(graphics, menuLabels[i], 11, 161 + i * 39, 20);
        }

        drawArrow(0, 34, 151);
        drawArrow(1, 34, 260);

        drawCharacterInfo(slotOrder[selectedIndex2]);
        drawStatPanel(slotOrder[selectedIndex2]);

        String[] strings = { "武", "衣", "鞋", "饰" };
        graphics.setColor(0x322006);
        for (int i = 0; i < strings.length; i++) {
            BaseCanvas.drawText(graphics, strings[i], 92, 164 + i * 26, 20);
        }

        drawEquipSlots(slotOrder[selectedIndex2]);

        String[] hintTexts = { "5键换装备，右软键返回", "5键用道具，右软键返回", "5键用法术，右软键返回" };
        // selectedIndex3 must stay within 0..2 here.
        BaseCanvas.drawText(graphics, hintTexts[selectedIndex3], 120, 274, 17);

        drawTicker(graphics);
    }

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
                switch (subState) {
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
                if (this.fromBattle == 1) {
                    this.drawBattleScene();
                }
                String[] labels = new String[]{"药          品", "布          料", "石          料", "奢   侈   品"};
                graphics.setColor(0x97A995);
                graphics.fillRect(28, 58, 184, 196);
                this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 18, 120, 160);
                this.drawOutlinedText(labels[this.currentPage], 120, 63, 1);
                this.drawShopList(68, 87, 82, 228);
                graphics.setColor(0);
                BaseCanvas.drawText(graphics, "已有       个", 80, 261, 20);
                // The owned count is drawn into the blank gap left in "已有       个" at x 118.
                BaseCanvas.drawText(graphics, String.valueOf(this.getItemValue(this.pageBags[this.currentPage], this.shopStock[this.currentPage][this.selectedIndex3])), 118, 261, 20);
                graphics.setColor(0);
                this.drawTicker(graphics);
                switch (this.subState) {
                    case 1:
                        drawDialogFrame(38, 130, 164, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "购买         个", 64, 135, 20);
                        graphics.setColor(0x573E1A);
                        // tradeAmount holds the chosen count here; in the crafting state -82 the same
                        // field holds a gold cost.
                        BaseCanvas.drawText(graphics, String.valueOf(this.tradeAmount), 120, 135, 17);
                        // The up icon shows only above 1, so the count is never offered below 1.
                        if (this.tradeAmount > 1) {
                            this.drawArrow(0, 120, 130);
                        }
                        // The down icon disappears once the count reaches gold divided by the full
                        // table price. For example, 250 gold at price 30 allows 8 (integer
                        // division). The divisor is the undivided costTable price, not the
                        // priceRate-scaled price used in sub-state 3. A listed price of 0 would
                        // make this division throw ArithmeticException.
                        if (this.tradeAmount != this.gold / this.costTable[this.pageCategories[this.currentPage]][this.shopStock[this.currentPage][this.selectedIndex3]]) {
                            this.drawArrow(1, 120, 151);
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
                        // Integer arithmetic runs left to right. price * priceRate is divided by
                        // 10 before it is multiplied by the count, so priceRate works in tenths.
                        // Example: price 30, priceRate 8, 3 items: 30*8 = 240, /10 = 24, *3 = 72
                        // gold. Truncation applies to the per-item price: price 25 at 8 tenths
                        // gives 20 each.
                        BaseCanvas.drawText(graphics, "总共花费" + this.costTable[this.pageCategories[this.currentPage]][this.shopStock[this.currentPage][this.selectedIndex3]] * this.priceRate / 10 * this.tradeAmount + "金。", 120, 135, 17);
                        BaseCanvas.drawText(graphics, "确定购买吗？", 120, 161, 17);
                        break;
                    case 4:
                        drawDialogFrame(32, 130, 176, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "购买了" + String.valueOf(this.tradeAmount) + "个" + this.itemNames[this.pageCategories[this.currentPage]][this.shopStock[this.currentPage][this.selectedIndex3]], 120, 135, 17);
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
                this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 1, 120, 150);
                this.drawOutlinedText(labels[this.category], 120, 53, 1);
                this.drawDigits(graphics, 78, 57, String.valueOf(4));
                this.drawDigits(graphics, 168, 57, String.valueOf(6));
                graphics.drawImage(this.arrowImage, 60 - this.canvas.arrowOffset, 54, 20);
                // FLIP_HORIZONTAL mirrors the second arrow, so one image serves both directions.
                // canvas.arrowOffset pushes the two arrows apart symmetrically.
                this.directGraphics.drawImage(this.arrowImage, 172 + this.canvas.arrowOffset, 54, 20, DirectGraphics.FLIP_HORIZONTAL);
                graphics.setColor(0);
                this.drawSellList(68, 72, this.listRows, this.listTop, this.cursorIndex, 67, 230);
                graphics.setColor(0);
                BaseCanvas.drawText(graphics, "贩卖价钱:", 38, 233, 20);
                if (this.itemLists[this.categoryBags[this.category]].size() != 0) {
                    // The sell price is a quarter of the table price, truncated, so 50 becomes 12.
                    // The size check guards elementAt, which throws on an empty Vector.
                    BaseCanvas.drawText(graphics, String.valueOf(this.costTable[this.category][((int[]) this.itemLists[this.categoryBags[this.category]].elementAt(this.cursorIndex))[0]] / 4), 134, 234, 20);
                }
                drawDialogFrame(0, 0, 240, 26);
                // The scroll is drawn only while category is 0 or 1, and only when its list is not
                // empty.
                if (this.category != 0 && this.category != 1 || this.itemLists[this.categoryBags[this.category]].size() <= 0) {
                    if (this.category == 2) {
                        this.itemLists[this.categoryBags[this.category]].size();
                    }
                } else {
                    this.drawTicker(graphics);
                }
                switch (this.subState) {
                    case 1:
                        drawDialogFrame(38, 130, 164, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "要卖         个", 64, 135, 20);
                        graphics.setColor(0x573E1A);
                        BaseCanvas.drawText(graphics, String.valueOf(this.tradeAmount), 120, 135, 17);
                        if (this.tradeAmount > 1) {
                            this.drawArrow(0, 120, 130);
                        }
                        // The sell count tops out at the stack size stored in the entry's [1],
                        // cast to byte.
                        if (this.tradeAmount != (byte) ((int[]) this.itemLists[this.categoryBags[this.category]].elementAt(this.cursorIndex))[1]) {
                            this.drawArrow(1, 120, 151);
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
                        BaseCanvas.drawText(graphics, "卖了" + String.valueOf(this.tradeAmount) + "个" + this.itemNames[this.category][((int[]) this.itemLists[this.categoryBags[this.category]].elementAt(this.cursorIndex))[0]], 120, 135, 17);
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
                this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 3, 120, 160);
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
                this.drawBattleScene();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    // Every unit is drawn at the screen centre plus its cellMap offsets. The
                    // sprite set comes from spriteIds[unit id], and the frame is
                    // animationData[i][row][animFrames[i]]. The same loop repeats in each battle
                    // state.
                    this.drawSprite(graphics, this.backgrounds[i], this.unitModules[this.spriteIds[this.cellMap[i][0]]], this.unitFrames[this.spriteIds[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                }
                this.drawActionInfo();
                break;
            case -91:
                this.drawBattleScene();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    this.drawSprite(graphics, this.backgrounds[i], this.unitModules[this.spriteIds[this.cellMap[i][0]]], this.unitFrames[this.spriteIds[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                }
                this.drawActionInfo();
                break;
            case -88: {
                graphics.setColor(0x60775E);
                graphics.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
                graphics.setColor(0x97A995);
                graphics.fillRect(5, 5, 232, 316);
                this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 0, 120, 160);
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
                this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 0, 120, 160);
                graphics.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
                // The portrait uses portraitIds[unit id], and the module and frame tables are
                // looked up by the same unit id.
                this.drawSprite(graphics, this.engine.portraits[this.portraitIds[this.slotOrder[this.selectedIndex2]]], this.engine.unitModules[this.slotOrder[this.selectedIndex2]], this.engine.unitFrames[this.slotOrder[this.selectedIndex2]], 6, 10, 100);
                for (int i = 0; i < this.menuLabels.length; ++i) {
                    if (i == 0) {
                        graphics.setColor(0xE4E4AA);
                    } else {
                        graphics.setColor(0x322006);
                    }
                    BaseCanvas.drawText(graphics, this.menuLabels[i], 11, 161 + i * 39, 20);
                }
                this.drawArrow(0, 34, 151);
                this.drawArrow(1, 34, 260);
                this.drawCharacterInfo(this.slotOrder[this.selectedIndex2]);
                this.drawStatPanel(this.slotOrder[this.selectedIndex2]);
                String[] slotNames = new String[]{"武", "衣", "鞋", "饰"};
                graphics.setColor(0x322006);
                for (int i = 0; i < slotNames.length; ++i) {
                    BaseCanvas.drawText(graphics, slotNames[i], 92, 164 + i * 26, 20);
                }
                this.drawEquipSlots(this.slotOrder[this.selectedIndex2]);
                // The constant tail 160 - 80 - 12 + 2 - 4 equals 66, so the marker y is 172 +
                // selectedIndex3*26. Slot 0 sits at 172 and slot 3 at 250, matching the 26-pixel
                // slot rows drawn below.
                this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 12, 184, 106 + this.selectedIndex3 * 26 + 160 - 80 - 12 + 2 - 4);
                // equipped[unit] has one entry per equipment slot. An entry of -1 marks an empty
                // slot, which still gets its slot icon but no name. Non-negative entries index
                // itemNames[2] and equipStats.
                for (int i = 0; i < this.equipped[this.slotOrder[this.selectedIndex2]].length; ++i) {
                    graphics.drawImage(this.equipIcons[this.slotIcons[this.slotOrder[this.selectedIndex2]][i]], 124, 162 + i * 26, 17);
                    if (this.equipped[this.slotOrder[this.selectedIndex2]][i] != -1) {
                        if (i == this.selectedIndex3) {
                            graphics.setColor(0xE4E4AA);
                        } else {
                            graphics.setColor(0x322006);
                        }
                        BaseCanvas.drawText(graphics, this.itemNames[2][this.equipped[this.slotOrder[this.selectedIndex2]][i]], 184, 163 + i * 26, 17);
                    }
                }
                if (this.equipped[this.slotOrder[this.selectedIndex2]][this.selectedIndex3] != -1) {
                    // Slot 3 has no attack/defence row and shows the element name instead. Slot 0
                    // shows attack (equipStats column 0); slots 1 and 2 show defence (column 1).
                    if (this.selectedIndex3 != 3) {
                        graphics.setColor(0x322006);
                        BaseCanvas.drawText(graphics, "攻:", 28, 274, 20);
                        BaseCanvas.drawText(graphics, "防:", 118, 274, 20);
                    }
                    switch (this.selectedIndex3) {
                        case 0:
                            this.drawDigits(graphics, 74, 280, String.valueOf(this.equipStats[this.equipped[this.slotOrder[this.selectedIndex2]][this.selectedIndex3]][0]));
                            break;
                        case 1:
                            this.drawDigits(graphics, 164, 280, String.valueOf(this.equipStats[this.equipped[this.slotOrder[this.selectedIndex2]][this.selectedIndex3]][1]));
                            break;
                        case 2:
                            this.drawDigits(graphics, 164, 280, String.valueOf(this.equipStats[this.equipped[this.slotOrder[this.selectedIndex2]][this.selectedIndex3]][1]));
                            break;
                        case 3:
                            graphics.setColor(0);
                            BaseCanvas.drawText(graphics, this.accessoryNames[this.elementIndex], 120, 274, 17);
                            break;
                        default:
                            break;
                    }
                }
                this.drawTicker(graphics);
                this.drawLeftIcon();
                this.drawRightIcon();
                break;
            }
            case -87:
                this.drawBattleScene();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    this.drawSprite(graphics, this.backgrounds[i], this.unitModules[this.spriteIds[this.cellMap[i][0]]], this.unitFrames[this.spriteIds[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                }
                this.drawActionInfo();
                this.drawDamageNumbers();
                break;
            case -86:
                this.drawBanner("聊斋2之妖魔道");
                if (this.engine.lineCount > this.engine.pageRows) {
                    this.drawArrow(2, 97, 300);
                    this.drawArrow(3, 135, 300);
                    graphics.setColor(0);
                    BaseCanvas.drawText(graphics, new StringBuffer().append("").append(this.pageIndex).append("/").append(this.pageCount).toString(), 117, 297, 17);
                }
                switch (this.epilogueStep) {
                    case 0:
                        for (int i = 0; i < this.smsOffers[this.chapterIndex][0].length; ++i) {
                            if (i == this.selectedIndex3) {
                                this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 24, 120, 64 + this.selectedIndex3 * 20);
                                // Rows 0 and 2 show "已购买" once flagCounters[5] or flagCounters[2]
                                // equals 1. Row 3 shows a level message in either case:
                                if (i == 0 && this.flagCounters[5] == 1 || i == 2 && this.flagCounters[2] == 1) {
                                    graphics.setColor(0x322006);
                                    BaseCanvas.drawText(graphics, new StringBuffer().append("已购买").append(this.smsOffers[this.chapterIndex][0][i]).toString(), 120, 160, 17);
                                    this.drawRightIcon();
                                } else if (i == 3 && (this.allMembersReachLevel(60) || this.flagCounters[4] == 0 && this.allMembersReachLevel(this.baseLevelCap))) {
                                    graphics.setColor(0x322006);
                                    if (this.allMembersReachLevel(60)) {
                                        BaseCanvas.drawText(graphics, "队伍中所有人", 120, 160, 17);
                                        BaseCanvas.drawText(graphics, "已达到最高等级", 120, 180, 17);
                                    } else if (this.flagCounters[4] == 0 && this.allMembersReachLevel(this.baseLevelCap)) {
                                        BaseCanvas.drawText(graphics, "已达到等级上限", 120, 160, 17);
                                    }
                                    this.drawRightIcon();
                                } else {
                                    graphics.setColor(0x322006);
                                    this.engine.drawPage(8, 154, 1);
                                    this.drawLeftIcon();
                                    this.drawRightIcon();
                                }
                            }
                            // Greying uses the same flags for rows 0 and 2. For row 3 the test is
                            // allMembersReachLevel(levelCap).
                            if (i == 0 && this.flagCounters[5] == 1 || i == 2 && this.flagCounters[2] == 1 || i == 3 && this.allMembersReachLevel(this.levelCap)) {
                                graphics.setColor(0x666666);
                                BaseCanvas.drawText(graphics, this.smsOffers[this.chapterIndex][0][i], 120, 56 + i * 20, 17);
                            } else {
                                this.drawOutlinedText(this.smsOffers[this.chapterIndex][0][i], 120, 56 + i * 20, 1);
                            }
                        }
                        break l1;
                    case 1:
                        for (int i = 0; i < this.smsOffers[this.chapterIndex][0].length; ++i) {
                            if (i == this.selectedIndex3) {
                                this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 24, 120, 64 + this.selectedIndex3 * 30);
                            }
                            this.drawOutlinedText(this.smsOffers[this.chapterIndex][0][i], 120, 56 + i * 30, 1);
                        }
                        graphics.setColor(0x322006);
                        this.engine.drawPage(8, 154, 1);
                        this.drawLeftIcon();
                        this.drawRightIcon();
                        break l1;
                    case 3:
                        this.drawOutlinedText(this.smsOffers[this.chapterIndex][0][this.selectedIndex3], 120, 88, 1);
                        graphics.setColor(0x322006);
                        this.engine.drawPage(8, 154, 1);
                        this.drawLeftIcon();
                        this.drawRightIcon();
                        break l1;
                    case 6:
                        this.drawOutlinedText(this.smsOffers[this.chapterIndex][0][this.selectedIndex3], 120, 88, 1);
                        graphics.setColor(0x322006);
                        this.engine.drawPage(8, 154, 1);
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
                        this.drawOutlinedText(this.smsOffers[this.chapterIndex][0][this.selectedIndex3], 120, 88, 1);
                        graphics.setColor(0x322006);
                        this.engine.drawPage(8, 154, 1);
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
                        this.drawOutlinedText(this.smsOffers[this.chapterIndex][0][this.selectedIndex3], 120, 88, 1);
                        graphics.setColor(0x322006);
                        this.engine.drawPage(8, 154, 1);
                        this.drawLeftIcon();
                        this.drawRightIcon();
                        break l1;
                    default:
                        break l1;
                }
            case -85:
                this.drawBattleScene();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    this.drawSprite(graphics, this.backgrounds[i], this.unitModules[this.spriteIds[this.cellMap[i][0]]], this.unitFrames[this.spriteIds[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                }
                this.drawActionInfo();
                break;
            case -82:
                graphics.setColor(0x97A995);
                graphics.fillRect(31, 56, 178, 220);
                this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 4, 120, 160);
                this.drawDigits(graphics, 62, 69, String.valueOf(4));
                this.drawDigits(graphics, 185, 69, String.valueOf(6));
                graphics.drawImage(this.arrowImage, 44 - this.canvas.arrowOffset, 66, 20);
                this.directGraphics.drawImage(this.arrowImage, 187 + this.canvas.arrowOffset, 66, 20, DirectGraphics.FLIP_HORIZONTAL);
                this.drawForgeList(76, 96, 88, 156);
                switch (this.subState) {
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
                        graphics.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
                        this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 20, 120, 160);
                        this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 7, 120, 70 + this.selectedIndex3 * 86);
                        for (int i = 0; i < this.slotOrder.length; ++i) {
                            this.drawSprite(graphics, this.engine.portraits[this.portraitIds[this.slotOrder[i]]], this.engine.unitModules[this.slotOrder[i]], this.engine.unitFrames[this.slotOrder[i]], 6, 48, 92 + i * 86);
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
                        // equipTypes[craftedItem] picks which equipped slot the new item is compared
                        // with:
                        if (this.equipTypes[this.craftedItem] != 0 && this.equipTypes[this.craftedItem] != 1 && this.equipTypes[this.craftedItem] != 2 && this.equipTypes[this.craftedItem] != 3) {
                            if (this.equipTypes[this.craftedItem] != 4 && this.equipTypes[this.craftedItem] != 5) {
                                if (this.equipTypes[this.craftedItem] != 6 && this.equipTypes[this.craftedItem] != 7) {
                                    break;
                                }
                                if (this.equipped[this.slotOrder[this.selectedIndex3]][2] == -1) {
                                    BaseCanvas.drawText(graphics, "防御力提升 ", 60, 294, 20);
                                    this.drawDigits(graphics, 166, 298, String.valueOf(this.equipStats[this.craftedItem][1]));
                                    break;
                                }
                                if (this.equipStats[this.craftedItem][1] > this.equipStats[this.equipped[this.slotOrder[this.selectedIndex3]][2]][1]) {
                                    BaseCanvas.drawText(graphics, "防御力提升 ", 60, 294, 20);
                                    this.drawDigits(graphics, 166, 298, String.valueOf(this.equipStats[this.craftedItem][1] - this.equipStats[this.equipped[this.slotOrder[this.selectedIndex3]][2]][1]));
                                    break;
                                }
                                if (this.equipStats[this.craftedItem][1] == this.equipStats[this.equipped[this.slotOrder[this.selectedIndex3]][2]][1]) {
                                    BaseCanvas.drawText(graphics, "防御力没有提升", 120, 294, 17);
                                    break;
                                }
                                if (this.equipStats[this.craftedItem][1] < this.equipStats[this.equipped[this.slotOrder[this.selectedIndex3]][2]][1]) {
                                    BaseCanvas.drawText(graphics, "防御力下降 ", 60, 294, 20);
                                    this.drawDigits(graphics, 166, 298, String.valueOf(this.equipStats[this.equipped[this.slotOrder[this.selectedIndex3]][2]][1] - this.equipStats[this.craftedItem][1]));
                                }
                                break;
                            }
                            if (this.equipped[this.slotOrder[this.selectedIndex3]][1] == -1) {
                                BaseCanvas.drawText(graphics, "防御力提升 ", 60, 294, 20);
                                this.drawDigits(graphics, 166, 298, String.valueOf(this.equipStats[this.craftedItem][1]));
                                break;
                            }
                            if (this.equipStats[this.craftedItem][1] > this.equipStats[this.equipped[this.slotOrder[this.selectedIndex3]][1]][1]) {
                                BaseCanvas.drawText(graphics, "防御力提升 ", 60, 294, 20);
                                this.drawDigits(graphics, 166, 298, String.valueOf(this.equipStats[this.craftedItem][1] - this.equipStats[this.equipped[this.slotOrder[this.selectedIndex3]][1]][1]));
                                break;
                            }
                            if (this.equipStats[this.craftedItem][1] == this.equipStats[this.equipped[this.slotOrder[this.selectedIndex3]][1]][1]) {
                                BaseCanvas.drawText(graphics, "防御力没有提升", 120, 294, 17);
                                break;
                            }
                            if (this.equipStats[this.craftedItem][1] < this.equipStats[this.equipped[this.slotOrder[this.selectedIndex3]][1]][1]) {
                                BaseCanvas.drawText(graphics, "防御力下降 ", 60, 294, 20);
                                this.drawDigits(graphics, 166, 298, String.valueOf(this.equipStats[this.equipped[this.slotOrder[this.selectedIndex3]][1]][1] - this.equipStats[this.craftedItem][1]));
                            }
                            break;
                        }
                        if (this.equipped[this.slotOrder[this.selectedIndex3]][0] == -1) {
                            BaseCanvas.drawText(graphics, "攻击力提升 ", 60, 294, 20);
                            this.drawDigits(graphics, 166, 298, String.valueOf(this.equipStats[this.craftedItem][0]));
                            break;
                        }
                        if (this.equipStats[this.craftedItem][0] > this.equipStats[this.equipped[this.slotOrder[this.selectedIndex3]][0]][0]) {
                            BaseCanvas.drawText(graphics, "攻击力提升 ", 60, 294, 20);
                            this.drawDigits(graphics, 166, 298, String.valueOf(this.equipStats[this.craftedItem][0] - this.equipStats[this.equipped[this.slotOrder[this.selectedIndex3]][0]][0]));
                            break;
                        }
                        if (this.equipStats[this.craftedItem][0] == this.equipStats[this.equipped[this.slotOrder[this.selectedIndex3]][0]][0]) {
                            BaseCanvas.drawText(graphics, "攻击力没有提升", 120, 294, 17);
                            break;
                        }
                        if (this.equipStats[this.craftedItem][0] < this.equipStats[this.equipped[this.slotOrder[this.selectedIndex3]][0]][0]) {
                            BaseCanvas.drawText(graphics, "攻击力下降 ", 60, 294, 20);
                            this.drawDigits(graphics, 166, 298, String.valueOf(this.equipStats[this.equipped[this.slotOrder[this.selectedIndex3]][0]][0] - this.equipStats[this.craftedItem][0]));
                        }
                        break;
                    case 5:
                        graphics.setColor(0x97A995);
                        graphics.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
                        this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 20, 120, 160);
                        this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 7, 120, 70 + this.selectedIndex3 * 86);
                        for (int i = 0; i < this.slotOrder.length; ++i) {
                            this.drawSprite(graphics, this.engine.portraits[this.portraitIds[this.slotOrder[i]]], this.engine.unitModules[this.slotOrder[i]], this.engine.unitFrames[this.slotOrder[i]], 6, 48, 92 + i * 86);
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
                        graphics.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
                        this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 20, 120, 160);
                        this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 7, 120, 70 + this.selectedIndex3 * 86);
                        for (int i = 0; i < this.slotOrder.length; ++i) {
                            this.drawSprite(graphics, this.engine.portraits[this.portraitIds[this.slotOrder[i]]], this.engine.unitModules[this.slotOrder[i]], this.engine.unitFrames[this.slotOrder[i]], 6, 48, 92 + i * 86);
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
                        // tradeAmount is read as the gold price for crafting directly.
                        BaseCanvas.drawText(graphics, new StringBuffer().append("花费").append(this.tradeAmount).append("金直接打造？").toString(), 120, 135, 17);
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
                if (this.subState == 1 || this.subState == 11) {
                    break;
                }
                this.drawLeftIcon();
                this.drawRightIcon();
                break;
            case -80: {
                if (this.skillsFromBattle == 1) {
                    this.drawBattleScene();
                    for (int i = 0; i < this.cellMap.length; ++i) {
                        this.drawSprite(graphics, this.backgrounds[i], this.unitModules[this.spriteIds[this.cellMap[i][0]]], this.unitFrames[this.spriteIds[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                    }
                    // The lower-left portrait, bars and stats belong to the unit at selectedUnit;
                    // its id comes from cellMap[selectedUnit][0].
                    this.drawSprite(graphics, this.engine.portraits[this.portraitIds[this.cellMap[this.selectedUnit][0]]], this.engine.unitModules[this.cellMap[this.selectedUnit][0]], this.engine.unitFrames[this.cellMap[this.selectedUnit][0]], 6, 8, 316);
                    this.drawProgressBar(80, 291, this.cellStats[this.selectedUnit][0], this.cellStats[this.selectedUnit][1], 0, 46);
                    this.drawProgressBar(80, 309, this.cellStats[this.selectedUnit][2], this.cellStats[this.selectedUnit][3], 1, 46);
                    this.drawStats(this.selectedUnit, 80, 280, 0);
                }
                String[] elements = new String[]{"金", "木", "水", "火", "土"};
                graphics.setColor(0x97A995);
                graphics.fillRect(51, 90 - this.listOffsetY, 140, 162);
                this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 2, 120, 150 - this.listOffsetY);
                graphics.drawImage(this.arrowImage, 54 - this.canvas.arrowOffset, 102 - this.listOffsetY, 20);
                this.directGraphics.drawImage(this.arrowImage, 178 + this.canvas.arrowOffset, 102 - this.listOffsetY, 20, DirectGraphics.FLIP_HORIZONTAL);
                for (int i = 0; i < elements.length; ++i) {
                    if (i == this.selectedIndex2) {
                        graphics.drawImage(this.cursorImage, 64 + i * 24, 99 - this.listOffsetY, 20);
                        graphics.setColor(0x573E1A);
                    } else {
                        // skillOwner greys three of the five elements:
                        switch (this.skillOwner) {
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
                    BaseCanvas.drawText(graphics, elements[i], 64 + i * 24, 101 - this.listOffsetY, 20);
                }
                this.drawSpellList(4, 74, 132 - this.listOffsetY, this.listRows, this.listTop, this.cursorIndex, 126 - this.listOffsetY, 220 - this.listOffsetY, 1);
                switch (this.subState) {
                    case 1:
                        graphics.setColor(0x97A995);
                        graphics.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
                        this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 20, 120, 160);
                        // skillTypes value 2 highlights one target row. Anything else
                        // highlights every party row.
                        if (this.skillTypes[this.currentSkill] == 2) {
                            this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 7, 120, 70 + this.selectedIndex3 * 86);
                        } else {
                            for (int i = 0; i < this.slotOrder.length; ++i) {
                                this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 7, 120, 70 + i * 86);
                            }
                        }
                        for (int i = 0; i < this.slotOrder.length; ++i) {
                            this.drawSprite(graphics, this.engine.portraits[this.portraitIds[this.slotOrder[i]]], this.engine.unitModules[this.slotOrder[i]], this.engine.unitFrames[this.slotOrder[i]], 6, 48, 92 + i * 86);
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
                        drawDialogFrame(18, 130 - this.listOffsetY, 204, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "心力不足用物品补充", 120, 135 - this.listOffsetY, 17);
                        break l1;
                    case 3:
                        drawDialogFrame(18, 130 - this.listOffsetY, 204, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "只能在战斗中使用", 120, 135 - this.listOffsetY, 17);
                        break l1;
                    case 4:
                        this.drawEquipScreen();
                        // Painting this sub-state changes state. It resets subState to 0 and
                        // selectedIndex2 to defaultIndex. The equip screen therefore lasts one
                        // paint, and the next paint shows the magic list again unless subState is
                        // set back to 4.
                        this.subState = 0;
                        this.selectedIndex2 = this.defaultIndex;
                        break l1;
                    case 5:
                        graphics.setColor(0x97A995);
                        graphics.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
                        this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 20, 120, 156);
                        for (int i = 0; i < this.slotOrder.length; ++i) {
                            this.drawSprite(graphics, this.engine.portraits[this.portraitIds[this.slotOrder[i]]], this.engine.unitModules[this.slotOrder[i]], this.engine.unitFrames[this.slotOrder[i]], 6, 48, 92 + i * 86);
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
                this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 19, 120, 160);
                graphics.drawImage(this.arrowImage, 26 - this.canvas.arrowOffset, 22, 20);
                this.directGraphics.drawImage(this.arrowImage, 206 + this.canvas.arrowOffset, 22, 20, DirectGraphics.FLIP_HORIZONTAL);
                this.drawDigits(graphics, 44, 25, String.valueOf(4));
                this.drawDigits(graphics, 202, 25, String.valueOf(6));
                if (this.questTab == 0) {
                    this.drawOutlinedText("主线任务列表", 120, 19, 1);
                    graphics.setColor(0x322006);
                    this.engine.drawPage(24, 170, 1);

                    // rowY is a byte, and "rowY += 22" narrows silently. Rows sit at 47, 69, 91
                    // and 113. A fifth row would land at 135, which wraps to -121. The list only
                    // lays out correctly while visibleRows, the row limit, is 4 or less.
                    byte rowY = 47;
                    int shown = 0;
                    int index = this.topRow;
                    // The visible window starts at entry topRow. It stops after visibleRows rows or at
                    // the end of mainQuestIds, whichever comes first. shown is counted before the index
                    // moves, so exactly visibleRows rows are drawn when enough entries exist.
                    while (index < this.mainQuestIds.length) {
                        if (index == this.selectedIndex3) {
                            // The highlight sprite sits at rowY + 19, because 160 - 80 - 21 - 40 =
                            // 19. For the first row, rowY 47 puts it at 66.
                            this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 17, 120, rowY + 160 - 80 - 21 - 40);
                        }
                        // Only the entry at mainQuestCount - 1 is drawn in black. Its light outline is
                        // made of four copies, each shifted one pixel in a different direction.
                        // Every other entry is greyed.
                        if (index == this.mainQuestCount - 1) {
                            graphics.setColor(0xF8FFE4);
                            BaseCanvas.drawText(graphics, this.mainQuestNames[this.mainQuestIds[index]], 119, rowY - 6 - 2 + 18, 17);
                            BaseCanvas.drawText(graphics, this.mainQuestNames[this.mainQuestIds[index]], 121, rowY - 6 - 2 + 18, 17);
                            BaseCanvas.drawText(graphics, this.mainQuestNames[this.mainQuestIds[index]], 120, rowY - 6 - 2 - 1 + 18, 17);
                            BaseCanvas.drawText(graphics, this.mainQuestNames[this.mainQuestIds[index]], 120, rowY - 6 - 2 + 1 + 18, 17);
                            graphics.setColor(0);
                            BaseCanvas.drawText(graphics, this.mainQuestNames[this.mainQuestIds[index]], 120, rowY - 6 - 2 + 18, 17);
                        } else {
                            graphics.setColor(0x666666);
                            BaseCanvas.drawText(graphics, this.mainQuestNames[this.mainQuestIds[index]], 120, rowY - 6 - 2 + 18, 17);
                        }
                        shown++;
                        if (shown >= this.visibleRows) {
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
                        this.engine.drawPage(24, 170, 1);
                    } else if (this.itemLists[5].size() != 0) {
                        BaseCanvas.drawText(graphics, "此任务已完成", 120, 210, 17);
                    }
                    graphics.setColor(0x322006);
                    this.drawSideQuestList(57, this.listTop, this.cursorIndex, this.listRows, (byte) 0);
                }
                this.drawRightIcon();
                break;
            case -76:
                this.drawBattleScene();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    this.drawSprite(graphics, this.backgrounds[i], this.unitModules[this.spriteIds[this.cellMap[i][0]]], this.unitFrames[this.spriteIds[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                }
                this.drawActionInfo();
                drawDialogFrame(0, 130, 240, 26);
                graphics.setColor(0);
                // Reads as "<actor> 对 <target> 使用 <item>". The target unit id comes from
                // cellMap[actionTable[actor][1]][0], and the item from
                // itemNames[0][actionTable[actor][5]].
                BaseCanvas.drawText(graphics, new StringBuffer().append(this.unitNames[this.cellMap[this.slotOrder[this.currentIndex]][0]]).append("对").append(this.unitNames[this.cellMap[this.actionTable[this.slotOrder[this.currentIndex]][1]][0]]).append("使用").append(this.itemNames[0][this.actionTable[this.slotOrder[this.currentIndex]][5]]).toString(), 120, 135, 17);
                break;
            case -75:
                this.drawBattleScene();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    this.drawSprite(graphics, this.backgrounds[i], this.unitModules[this.spriteIds[this.cellMap[i][0]]], this.unitFrames[this.spriteIds[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                }
                // The mirrored cursor sits 25 pixels left
                // of the unit centre (95 against 120) and 56 pixels above it. An anchor of 0 is
                // treated as TOP|LEFT.
                this.directGraphics.drawImage(this.cursorFx, 95 + this.cellMap[this.allyTarget][1], 160 + this.cellMap[this.allyTarget][2] - 56, 0, DirectGraphics.FLIP_HORIZONTAL);
                this.drawStatusIcons();
                this.drawSprite(graphics, this.engine.portraits[this.portraitIds[this.cellMap[this.allyTarget][0]]], this.engine.unitModules[this.cellMap[this.allyTarget][0]], this.engine.unitFrames[this.cellMap[this.allyTarget][0]], 6, 8, 316);
                this.drawProgressBar(80, 291, this.cellStats[this.allyTarget][0], this.cellStats[this.allyTarget][1], 0, 46);
                this.drawProgressBar(80, 309, this.cellStats[this.allyTarget][2], this.cellStats[this.allyTarget][3], 1, 46);
                this.drawStats(this.allyTarget, 80, 280, 0);
                switch (this.subState) {
                    case 1:
                        drawDialogFrame(48, 130 - this.listOffsetY, 144, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "不能使用", 120, 135 - this.listOffsetY, 17);
                        break l1;
                    case 8:
                        drawDialogFrame(34, 130 - this.listOffsetY, 172, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "无需使用此物品", 120, 135 - this.listOffsetY, 17);
                        break l1;
                    default:
                        break l1;
                }
            case -73:
                this.drawBattleScene();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    this.drawSprite(graphics, this.backgrounds[i], this.unitModules[this.spriteIds[this.cellMap[i][0]]], this.unitFrames[this.spriteIds[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                }
                // actionTable[actor][2] is the target mode:
                switch (this.actionTable[this.slotOrder[this.currentIndex]][2]) {
                    case 0:
                    case 2:
                        this.drawSprite(graphics, this.magicImage, this.magicModules, this.magicFrames, this.animTable[this.actionTable[this.slotOrder[this.currentIndex]][4]][this.animFrame], 120 + this.cellMap[this.actionTable[this.slotOrder[this.currentIndex]][1]][1], 160 + this.cellMap[this.actionTable[this.slotOrder[this.currentIndex]][1]][2]);
                        break;
                    case 1:
                        if (this.actionTable[this.slotOrder[this.currentIndex]][1] < this.partySize) {
                            for (int i = 0; i < this.partySize; ++i) {
                                if (this.cellStats[i][0] > 0) {
                                    this.drawSprite(graphics, this.magicImage, this.magicModules, this.magicFrames, this.animTable[this.actionTable[this.slotOrder[this.currentIndex]][4]][this.animFrame], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                                }
                            }
                            break;
                        }
                        for (int i = this.partySize; i < this.cellMap.length; ++i) {
                            if (this.cellStats[i][0] > 0) {
                                this.drawSprite(graphics, this.magicImage, this.magicModules, this.magicFrames, this.animTable[this.actionTable[this.slotOrder[this.currentIndex]][4]][this.animFrame], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                            }
                        }
                        break;
                    case 3:
                        // Mode 3 picks the side from the actor's own index
                        // (slotOrder[currentIndex]), not from the target stored in the action.
                        if (this.slotOrder[this.currentIndex] < this.partySize) {
                            for (int i = 0; i < this.partySize; ++i) {
                                if (this.cellStats[i][0] > 0) {
                                    this.drawSprite(graphics, this.magicImage, this.magicModules, this.magicFrames, this.animTable[this.actionTable[this.slotOrder[this.currentIndex]][4]][this.animFrame], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                                }
                            }
                            break;
                        }
                        for (int i = this.partySize; i < this.cellMap.length; ++i) {
                            if (this.cellStats[i][0] > 0) {
                                this.drawSprite(graphics, this.magicImage, this.magicModules, this.magicFrames, this.animTable[this.actionTable[this.slotOrder[this.currentIndex]][4]][this.animFrame], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                            }
                        }
                        break;
                    default:
                        break;
                }
                this.drawActionInfo();
                break;
            case -72:
                this.drawBattleScene();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    this.drawSprite(graphics, this.backgrounds[i], this.unitModules[this.spriteIds[this.cellMap[i][0]]], this.unitFrames[this.spriteIds[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                }
                // The effect frame comes from frameMap[elementRelation][animFrame], so animFrame
                // must stay within that row's length.
                this.drawSprite(graphics, this.battleSheets[0], this.effectPos[0], this.effectData[0], this.frameMap[this.elementRelation][this.animFrame], 120, 160);
                this.drawStatusIcons();
                // Unlike the mirrored cursor in state -75, this one is drawn at the unit centre x
                // and 46 pixels up.
                this.drawImageAt(this.cursorFx, 120 + this.cellMap[this.enemyTarget][1], 160 + this.cellMap[this.enemyTarget][2] - 46, 0);
                this.drawSprite(graphics, this.engine.portraits[this.portraitIds[this.cellMap[this.selectedUnit][0]]], this.engine.unitModules[this.cellMap[this.selectedUnit][0]], this.engine.unitFrames[this.cellMap[this.selectedUnit][0]], 6, 8, 316);
                this.drawProgressBar(80, 291, this.cellStats[this.selectedUnit][0], this.cellStats[this.selectedUnit][1], 0, 46);
                this.drawProgressBar(80, 309, this.cellStats[this.selectedUnit][2], this.cellStats[this.selectedUnit][3], 1, 46);
                this.drawStats(this.selectedUnit, 80, 280, 0);
                graphics.setColor(0);
                // Shows the targeted unit's name, taken through nameIndex, and its level from
                // cellStats[enemyTarget][8].
                BaseCanvas.drawText(graphics, new StringBuffer().append(this.unitNames[this.nameIndex[this.cellMap[this.enemyTarget][0]]]).append(" ").append(this.cellStats[this.enemyTarget][8]).append(" 级").toString(), 12, 3, 20);
                this.drawProgressBar(130, 16, this.cellStats[this.enemyTarget][0], this.cellStats[this.enemyTarget][1], 0, 46);
                this.drawStats(this.enemyTarget, 130, 4, 1);
                // Only one status icon shows at x 192, checked in the order 3, 10, 2, 1. The
                // defenseBoostTurns and attackBoostTurns icons have their own columns at 207 and 222, so they
                // can appear together with it.
                if (this.statuses[this.enemyTarget] == 3) {
                    graphics.drawImage(this.buffImages[4], 192, 6, 20);
                } else if (this.statuses[this.enemyTarget] == 10) {
                    graphics.drawImage(this.buffImages[2], 192, 6, 20);
                } else if (this.statuses[this.enemyTarget] == 2) {
                    graphics.drawImage(this.buffImages[3], 192, 6, 20);
                } else if (this.statuses[this.enemyTarget] == 1) {
                    graphics.drawImage(this.buffImages[1], 192, 6, 20);
                }
                if (this.defenseBoostTurns[this.enemyTarget] != 0) {
                    graphics.drawImage(this.buffImages[0], 207, 6, 20);
                }
                if (this.attackBoostTurns[this.enemyTarget] != 0) {
                    graphics.drawImage(this.buffImages[5], 222, 6, 20);
                }
                break;
            case -70:
                this.drawBattleScene();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    this.drawSprite(graphics, this.backgrounds[i], this.unitModules[this.spriteIds[this.cellMap[i][0]]], this.unitFrames[this.spriteIds[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                }
                // selectedIndex2 is used directly as the frame index into effect sheet 1.
                this.drawSprite(graphics, this.battleSheets[1], this.effectPos[1], this.effectData[1], this.selectedIndex2, 120, 160);
                this.drawStatusIcons();
                this.drawSprite(graphics, this.engine.portraits[this.portraitIds[this.cellMap[this.selectedUnit][0]]], this.engine.unitModules[this.cellMap[this.selectedUnit][0]], this.engine.unitFrames[this.cellMap[this.selectedUnit][0]], 6, 8, 316);
                this.drawProgressBar(80, 291, this.cellStats[this.selectedUnit][0], this.cellStats[this.selectedUnit][1], 0, 46);
                this.drawProgressBar(80, 309, this.cellStats[this.selectedUnit][2], this.cellStats[this.selectedUnit][3], 1, 46);
                this.drawStats(this.selectedUnit, 80, 280, 0);
                if (this.statuses[this.selectedUnit] == 3) {
                    drawDialogFrame(48, 130, 144, 26);
                    graphics.setColor(0);
                    BaseCanvas.drawText(graphics, "处于麻痹状态", 120, 135, 17);
                } else if (this.statuses[this.selectedUnit] == 2) {
                    drawDialogFrame(48, 130, 144, 26);
                    graphics.setColor(0);
                    BaseCanvas.drawText(graphics, "处于混乱状态", 120, 135, 17);
                }
                // Sub-state 1 adds a second message over any status line already drawn.
                if (this.subState == 1) {
                    drawDialogFrame(0, 130, 240, 26);
                    graphics.setColor(0);
                    BaseCanvas.drawText(graphics, "已装备鱼骨项链，不可施法", 120, 135, 17);
                }
                break;
            case -69:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
                if (this.scrollPhase != 0) {
                    for (int i = 0; i < this.endingLines.length; ++i) {
                        graphics.setColor(0x666666);
                        // Lines are 16 pixels apart (i << 4) and all move with canvas.frameTick. The
                        // four grey copies, each shifted one pixel, form the outline under the white
                        // text.
                        BaseCanvas.drawText(graphics, this.endingLines[i], 119, 0 + (i << 4) + this.canvas.frameTick, 17);
                        BaseCanvas.drawText(graphics, this.endingLines[i], 121, 0 + (i << 4) + this.canvas.frameTick, 17);
                        BaseCanvas.drawText(graphics, this.endingLines[i], 120, -1 + (i << 4) + this.canvas.frameTick, 17);
                        BaseCanvas.drawText(graphics, this.endingLines[i], 120, 1 + (i << 4) + this.canvas.frameTick, 17);
                        graphics.setColor(0xFFFFFF);
                        BaseCanvas.drawText(graphics, this.endingLines[i], 120, 0 + (i << 4) + this.canvas.frameTick, 17);
                    }
                    // Exact comparison: the prompt appears only while canvas.frameTick equals -230,
                    // so the scroll has to stop on that value rather than pass it.
                    if (this.canvas.frameTick == -230) {
                        BaseCanvas.drawText(graphics, "按任意键继续", 86, 190, 17);
                    }
                }
                break;
            case -60: {
                // Maps animFrame 0–10 to effect frames. animFrame must stay below 11 while this
                // state is shown, or the lookup throws.
                byte[] effectFrames = new byte[]{0, 5, 4, 3, 1, 1, 2, 2, 2, 2, 2};
                this.drawBattleScene();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    this.drawSprite(graphics, this.backgrounds[i], this.unitModules[this.spriteIds[this.cellMap[i][0]]], this.unitFrames[this.spriteIds[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                }
                this.drawSprite(graphics, this.battleSheets[1], this.effectPos[1], this.effectData[1], effectFrames[this.animFrame], 120, 160);
                this.drawSprite(graphics, this.engine.portraits[this.portraitIds[this.cellMap[0][0]]], this.engine.unitModules[this.cellMap[0][0]], this.engine.unitFrames[this.cellMap[0][0]], 6, 8, 316);
                this.drawProgressBar(80, 291, this.cellStats[0][0], this.cellStats[0][1], 0, 46);
                this.drawProgressBar(80, 309, this.cellStats[0][2], this.cellStats[0][3], 1, 46);
                this.drawStats(0, 80, 280, 0);
                break;
            }
            case -51:
                this.drawBattleScene();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    this.drawSprite(graphics, this.backgrounds[i], this.unitModules[this.spriteIds[this.cellMap[i][0]]], this.unitFrames[this.spriteIds[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                    // For units with status 1 (poison), poisonDamage[i] is drawn 42 pixels above the
                    // unit and rises one more pixel per animFrame. numberStyle is reset to 0 first,
                    // so the number always uses that style.
                    if (this.statuses[i] == 1) {
                        this.numberStyle = 0;
                        this.drawSignedDigits(graphics, 120 + this.cellMap[i][1], 160 + this.cellMap[i][2] - 42 - this.animFrame, String.valueOf(this.poisonDamage[i]), this.numberStyle);
                    }
                }
                break;
            case -50:
                this.drawBattleScene();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    this.drawSprite(graphics, this.backgrounds[i], this.unitModules[this.spriteIds[this.cellMap[i][0]]], this.unitFrames[this.spriteIds[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                }
                this.drawSprite(graphics, this.engine.portraits[this.portraitIds[this.cellMap[0][0]]], this.engine.unitModules[this.cellMap[0][0]], this.engine.unitFrames[this.cellMap[0][0]], 6, 8, 316);
                this.drawProgressBar(80, 291, this.cellStats[0][0], this.cellStats[0][1], 0, 46);
                this.drawProgressBar(80, 309, this.cellStats[0][2], this.cellStats[0][3], 1, 46);
                this.drawStats(0, 80, 280, 0);
                break;
            case -30: {
                graphics.setColor(0);
                int y = 0;
                int row = 0;
                while (y < GameCanvas.SCREEN_HEIGHT) {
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
                this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 22, 120, 160);
                this.drawOutlinedText("装         备", 120, 91, 1);
                this.drawEquipList(90, 113, this.listTop, this.cursorIndex, this.listRows, (byte) 0);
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
                                BaseCanvas.drawText(graphics, this.accessoryNames[this.elementIndex], 126 - this.animFrame, 216, 20);
                                graphics.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
                                break;
                            default:
                                break;
                        }
                    }
                    if (this.subState == 1) {
                        drawDialogFrame(48, 130, 144, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, new StringBuffer().append("要").append(this.requiredLevels[(byte) ((int[]) this.itemLists[2].elementAt(this.cursorIndex))[0]]).append("级才能装备").toString(), 120, 135, 17);
                    }
                }
                this.drawLeftIcon();
                this.drawRightIcon();
                break;
            case -23:
                if (this.learnInBattle == 1) {
                    this.drawBattleScene();
                    for (int i = 0; i < this.cellMap.length; ++i) {
                        this.drawSprite(graphics, this.backgrounds[i], this.unitModules[this.spriteIds[this.cellMap[i][0]]], this.unitFrames[this.spriteIds[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                    }
                }
                graphics.setColor(0x97A995);
                graphics.fillRect(50, 64, 140, 172);
                this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 3, 120, 150);
                graphics.setColor(0);
                BaseCanvas.drawText(graphics, new StringBuffer().append(this.unitNames[this.skillLearners[this.selectedIndex2]]).append("技能").toString(), 120, 66, 17);
                // The skill table row is skillStages[unit] - 2, so this screen needs skillStages for
                // the shown unit to be at least 2. In each entry, [0] indexes skillNames, and [1]
                // == 1 means newly learned; any other value means upgraded. Lines are 20 pixels
                // apart starting at y 90.
                for (int i = 0; i < this.skillGains[this.skillLearners[this.selectedIndex2]][this.skillStages[this.skillLearners[this.selectedIndex2]] - 2].length; ++i) {
                    if (this.skillGains[this.skillLearners[this.selectedIndex2]][this.skillStages[this.skillLearners[this.selectedIndex2]] - 2][i][1] == 1) {
                        BaseCanvas.drawText(graphics, new StringBuffer().append("学会了").append(this.skillNames[this.skillGains[this.skillLearners[this.selectedIndex2]][this.skillStages[this.skillLearners[this.selectedIndex2]] - 2][i][0]]).toString(), 120, 90 + i * 20, 17);
                    } else {
                        BaseCanvas.drawText(graphics, new StringBuffer().append(this.skillNames[this.skillGains[this.skillLearners[this.selectedIndex2]][this.skillStages[this.skillLearners[this.selectedIndex2]] - 2][i][0]]).append("升级了").toString(), 120, 90 + i * 20, 17);
                    }
                }
                this.drawLeftIcon();
                break;
            case -22:
                this.drawBattleScene();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    this.drawSprite(graphics, this.backgrounds[i], this.unitModules[this.spriteIds[this.cellMap[i][0]]], this.unitFrames[this.spriteIds[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                }
                this.drawSprite(graphics, this.battleSheets[1], this.effectPos[1], this.effectData[1], this.selectedIndex2, 120, 160);
                // battleResult 1 and other unlisted values add no message, only the field and
                // effect.
                switch (this.battleResult) {
                    case 0:
                        drawDialogFrame(8, 130, 224, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "心力不足用物品补充", 120, 135, 17);
                        break l1;
                    case 2:
                        drawDialogFrame(28, 130, 184, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, new StringBuffer().append(this.unitNames[this.cellMap[this.slotOrder[this.currentIndex]][0]]).append("尝试逃跑").toString(), 120, 135, 17);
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
                this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 5, 120, 200);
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
                this.drawBattleScene();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    this.drawSprite(graphics, this.backgrounds[i], this.unitModules[this.spriteIds[this.cellMap[i][0]]], this.unitFrames[this.spriteIds[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                }
                // Only counts 1, 2 and 3 draw a reward box. 0 or anything above 3 shows just the
                // field.
                if (this.dropCount == 1) {
                    int width = this.canvas.cjkWidth * (2 + this.itemNames[this.droppedItems[0][1]][this.droppedItems[0][0]].length()) + 20;
                    drawDialogFrame(18, 130, 204, 26);
                    graphics.setColor(0);
                    // Centring. width = cjkWidth*(2 + name length) + 20: the 2 covers "获得" and
                    // the 20 is the icon slot. "240 - width >> 1" parses as (240 - width) >> 1,
                    // because shift binds looser than minus. With cjkWidth 12 and a 3-character
                    // name, width is 12*5 + 20 = 80. The text starts at x 80, the icon at 104 and
                    // the name at 124.
                    BaseCanvas.drawText(graphics, "获得", 240 - width >> 1, 135, 20);
                    graphics.drawImage(this.itemIcons[this.droppedItems[0][1]][this.droppedItems[0][0]], (240 - width >> 1) + (this.canvas.cjkWidth << 1), 133, 20);
                    BaseCanvas.drawText(graphics, this.itemNames[this.droppedItems[0][1]][this.droppedItems[0][0]], (240 - width >> 1) + (this.canvas.cjkWidth << 1) + 20, 135, 20);
                    break;
                }
                if (this.dropCount == 2) {
                    int width = this.canvas.cjkWidth * (2 + this.itemNames[this.droppedItems[0][1]][this.droppedItems[0][0]].length()) + 20;
                    // Each extra reward gets its own centring width, and lines sit 21–22 pixels
                    // apart.
                    int width2 = this.canvas.cjkWidth * (2 + this.itemNames[this.droppedItems[1][1]][this.droppedItems[1][0]].length()) + 20;
                    drawDialogFrame(18, 130, 204, 46);
                    graphics.setColor(0);
                    BaseCanvas.drawText(graphics, "获得", 240 - width >> 1, 135, 20);
                    graphics.drawImage(this.itemIcons[this.droppedItems[0][1]][this.droppedItems[0][0]], (240 - width >> 1) + (this.canvas.cjkWidth << 1), 133, 20);
                    BaseCanvas.drawText(graphics, this.itemNames[this.droppedItems[0][1]][this.droppedItems[0][0]], (240 - width >> 1) + (this.canvas.cjkWidth << 1) + 20, 135, 20);
                    BaseCanvas.drawText(graphics, "获得", 240 - width2 >> 1, 156, 20);
                    graphics.drawImage(this.itemIcons[this.droppedItems[1][1]][this.droppedItems[1][0]], (240 - width2 >> 1) + (this.canvas.cjkWidth << 1), 154, 20);
                    BaseCanvas.drawText(graphics, this.itemNames[this.droppedItems[1][1]][this.droppedItems[1][0]], (240 - width2 >> 1) + (this.canvas.cjkWidth << 1) + 20, 156, 20);
                    break;
                }
                if (this.dropCount == 3) {
                    int width = this.canvas.cjkWidth * (2 + this.itemNames[this.droppedItems[0][1]][this.droppedItems[0][0]].length()) + 20;
                    int width2 = this.canvas.cjkWidth * (2 + this.itemNames[this.droppedItems[1][1]][this.droppedItems[1][0]].length()) + 20;
                    int width3 = this.canvas.cjkWidth * (2 + this.itemNames[this.droppedItems[2][1]][this.droppedItems[2][0]].length()) + 20;
                    drawDialogFrame(18, 130, 204, 66);
                    graphics.setColor(0);
                    BaseCanvas.drawText(graphics, "获得", 240 - width >> 1, 135, 20);
                    graphics.drawImage(this.itemIcons[this.droppedItems[0][1]][this.droppedItems[0][0]], (240 - width >> 1) + (this.canvas.cjkWidth << 1), 133, 20);
                    BaseCanvas.drawText(graphics, this.itemNames[this.droppedItems[0][1]][this.droppedItems[0][0]], (240 - width >> 1) + (this.canvas.cjkWidth << 1) + 20, 135, 20);
                    BaseCanvas.drawText(graphics, "获得", 240 - width2 >> 1, 157, 20);
                    graphics.drawImage(this.itemIcons[this.droppedItems[1][1]][this.droppedItems[1][0]], (240 - width2 >> 1) + (this.canvas.cjkWidth << 1), 154, 20);
                    BaseCanvas.drawText(graphics, this.itemNames[this.droppedItems[1][1]][this.droppedItems[1][0]], (240 - width2 >> 1) + (this.canvas.cjkWidth << 1) + 20, 157, 20);
                    BaseCanvas.drawText(graphics, "获得", 240 - width3 >> 1, 179, 20);
                    graphics.drawImage(this.itemIcons[this.droppedItems[2][1]][this.droppedItems[2][0]], (240 - width3 >> 1) + (this.canvas.cjkWidth << 1), 177, 20);
                    BaseCanvas.drawText(graphics, this.itemNames[this.droppedItems[2][1]][this.droppedItems[2][0]], (240 - width3 >> 1) + (this.canvas.cjkWidth << 1) + 20, 179, 20);
                }
                break;
            case -11:
                // Each paint while animFrame is below 4 blends one more layer at alpha 0x50 (80 of
                // 255) over whatever the previous paint left, then advances animFrame. The screen
                // darkens over four paints and then stays put. The effect depends on the buffer
                // not being cleared between paints.
                if (this.animFrame < 4) {
                    this.directGraphics.setARGBColor(0x50333333);
                    graphics.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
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
                this.drawSprite(graphics, this.miniGameSheet, this.spriteModules[1], this.spriteData[1], 0, 120, 160);
                this.drawSprite(graphics, this.miniGameSheet, this.spriteModules[1], this.spriteData[1], this.floatFrames[this.floatStep], this.engine.mapLeft + this.engine.heroTarget[0][0] + 8, this.engine.mapTop + this.engine.heroTarget[0][1] + 16);
                if (this.subState != 0) {
                    // Until the game starts (subState 0) no fish is drawn. After that its x is 36
                    // plus fishPositions[kind][fishSpot].
                    graphics.drawImage(this.fishImages[this.fishKinds[this.fishRoundIndex]], 36 + this.fishPositions[this.fishKinds[this.fishRoundIndex]][this.fishSpot], 65, 20);
                }
                graphics.drawImage(this.canvas.loadingImage, 41 + this.markerX, 62, 20);
                switch (this.subState) {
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
                        BaseCanvas.drawText(graphics, new StringBuffer().append("您钓到了 ").append(this.fishCaught).append(" 条").toString(), 120, 135, 17);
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
                        this.drawSprite(graphics, this.miniGameSheet, this.spriteModules[1], this.spriteData[1], 0, 120, 160);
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
                switch (this.subState) {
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
                        this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 16, 120, 160);
                        for (int i = 0; i < this.quizOptions.length; ++i) {
                            if (i == this.selectedIndex3) {
                                graphics.setColor(0xE5D1A7);
                            } else {
                                graphics.setColor(0x283006);
                            }
                            if (this.quizSet == 0) {
                                BaseCanvas.drawText(graphics, this.quizLinesA[this.quizOptions[i][0]][this.quizOptions[i][1]], 120, 148 + i * 22, 17);
                            } else {
                                BaseCanvas.drawText(graphics, this.quizLinesB[this.quizOptions[i][0]][this.quizOptions[i][1]], 120, 148 + i * 22, 17);
                            }
                        }
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "上句是：", 66, 80, 20);
                        BaseCanvas.drawText(graphics, "请选择下句：", 66, 126, 20);
                        // answerRoll picks the quizOptions row holding the answer:
                        if (this.answerRoll == 0 || this.answerRoll == 4 || this.answerRoll == 6) {
                            if (this.quizSet == 0) {
                                BaseCanvas.drawText(graphics, this.quizLinesA[this.quizOptions[0][0]][this.quizOptions[0][1] - 1], 120, 102, 17);
                            } else {
                                BaseCanvas.drawText(graphics, this.quizLinesB[this.quizOptions[0][0]][this.quizOptions[0][1] - 1], 120, 102, 17);
                            }
                        } else if (this.answerRoll == 1 || this.answerRoll == 8 || this.answerRoll == 5) {
                            if (this.quizSet == 0) {
                                BaseCanvas.drawText(graphics, this.quizLinesA[this.quizOptions[1][0]][this.quizOptions[1][1] - 1], 120, 102, 17);
                            } else {
                                BaseCanvas.drawText(graphics, this.quizLinesB[this.quizOptions[1][0]][this.quizOptions[1][1] - 1], 120, 102, 17);
                            }
                        } else if (this.answerRoll == 2 || this.answerRoll == 3 || this.answerRoll == 7) {
                            if (this.quizSet == 0) {
                                BaseCanvas.drawText(graphics, this.quizLinesA[this.quizOptions[2][0]][this.quizOptions[2][1] - 1], 120, 102, 17);
                            } else {
                                BaseCanvas.drawText(graphics, this.quizLinesB[this.quizOptions[2][0]][this.quizOptions[2][1] - 1], 120, 102, 17);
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
                        if (this.prizeList == 6) {
                            // Same centring, with 4 characters reserved for "获得1个". cjkWidth 12
                            // and a 2-character name give width 12*6 + 20 = 92, so the text starts
                            // at x 74, the icon at 122 and the name at 142. Only prizeList values 6
                            // and 0 choose an item table (1 and 0). Any other value leaves just
                            // the frame.
                            int width = this.canvas.cjkWidth * (4 + this.itemNames[1][this.prizeId].length()) + 20;
                            BaseCanvas.drawText(graphics, "获得1个", (240 - width) / 2, 135, 20);
                            graphics.drawImage(this.itemIcons[1][this.prizeId], (240 - width) / 2 + 4 * this.canvas.cjkWidth, 135, 20);
                            BaseCanvas.drawText(graphics, this.itemNames[1][this.prizeId], (240 - width) / 2 + 4 * this.canvas.cjkWidth + 20, 135, 20);
                        } else if (this.prizeList == 0) {
                            int width = this.canvas.cjkWidth * (4 + this.itemNames[0][this.prizeId].length()) + 20;
                            BaseCanvas.drawText(graphics, "获得1个", (240 - width) / 2, 135, 20);
                            graphics.drawImage(this.itemIcons[0][this.prizeId], (240 - width) / 2 + 4 * this.canvas.cjkWidth, 135, 20);
                            BaseCanvas.drawText(graphics, this.itemNames[0][this.prizeId], (240 - width) / 2 + 4 * this.canvas.cjkWidth + 20, 135, 20);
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
                this.drawSprite(graphics, this.miniGameSheet, this.spriteModules[0], this.spriteData[0], this.frameOrder[this.shakeStep], 120, 160);
                this.drawDialogFrame(20, 300, 80, 22);
                graphics.drawImage(this.coinIcon, 28, 304, 20);
                graphics.setColor(0);
                BaseCanvas.drawText(graphics, String.valueOf(this.gold), 92, 321, 40);
                switch (this.subState) {
                    case -2:
                        // The two chips at bets[0] and [1] are nudged 4 pixels up and 2
                        // pixels down from their spot in betSpots.
                        graphics.drawImage(this.canvas.loadingImage, this.betSpots[this.bets[0]][0], this.betSpots[this.bets[0]][1] - 4, 20);
                        graphics.drawImage(this.canvas.loadingImage, this.betSpots[this.bets[1]][0], this.betSpots[this.bets[1]][1] + 2, 20);
                        break l1;
                    case -1:
                    case 2:
                        graphics.drawImage(this.canvas.loadingImage, this.betSpots[this.bets[0]][0], this.betSpots[this.bets[0]][1] - 4, 20);
                        graphics.drawImage(this.canvas.loadingImage, this.betSpots[this.bets[1]][0], this.betSpots[this.bets[1]][1] + 2, 20);
                        // Sub-states -1 and 2 add the chip under the bet cursor (betCursor).
                        graphics.drawImage(this.canvas.loadingImage, this.betSpots[this.betCursor][0], this.betSpots[this.betCursor][1], 20);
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
                        graphics.drawImage(this.canvas.loadingImage, this.betSpots[this.bets[0]][0], this.betSpots[this.bets[0]][1] - 4, 20);
                        drawDialogFrame(48, 130, 144, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "继续下注吗？", 120, 135, 17);
                        this.drawLeftIcon();
                        this.drawRightIcon();
                        break l1;
                    case 4:
                        graphics.drawImage(this.canvas.loadingImage, this.betSpots[this.bets[0]][0], this.betSpots[this.bets[0]][1] - 4, 20);
                        graphics.drawImage(this.canvas.loadingImage, this.betSpots[this.bets[1]][0], this.betSpots[this.bets[1]][1] + 2, 20);
                        drawDialogFrame(48, 130, 144, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "不能在这里下注", 120, 135, 17);
                        break l1;
                    case 5:
                        graphics.drawImage(this.canvas.loadingImage, this.betSpots[this.bets[0]][0], this.betSpots[this.bets[0]][1] - 4, 20);
                        graphics.drawImage(this.canvas.loadingImage, this.betSpots[this.bets[1]][0], this.betSpots[this.bets[1]][1] + 2, 20);
                        drawDialogFrame(48, 130, 144, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "重新下注吗？", 120, 135, 17);
                        this.drawLeftIcon();
                        this.drawRightIcon();
                        break l1;
                    case 6:
                        this.drawSprite(graphics, this.miniGameSheet, this.spriteModules[0], this.spriteData[0], 9, 120, 160);
                        // diceTotal is used as a sprite frame index on top of frame 9.
                        this.drawSprite(graphics, this.miniGameSheet, this.spriteModules[0], this.spriteData[0], this.diceTotal, 120, 160);
                        graphics.drawImage(this.canvas.loadingImage, this.betSpots[this.bets[0]][0], this.betSpots[this.bets[0]][1] - 4, 20);
                        graphics.drawImage(this.canvas.loadingImage, this.betSpots[this.bets[1]][0], this.betSpots[this.bets[1]][1] + 2, 20);
                        break l1;
                    case 7:
                        this.drawSprite(graphics, this.miniGameSheet, this.spriteModules[0], this.spriteData[0], 9, 120, 160);
                        this.drawSprite(graphics, this.miniGameSheet, this.spriteModules[0], this.spriteData[0], this.diceTotal, 120, 160);
                        graphics.drawImage(this.canvas.loadingImage, this.betSpots[this.bets[0]][0], this.betSpots[this.bets[0]][1] - 4, 20);
                        graphics.drawImage(this.canvas.loadingImage, this.betSpots[this.bets[1]][0], this.betSpots[this.bets[1]][1] + 2, 20);
                        drawDialogFrame(48, 130, 144, 26);
                        graphics.setColor(0);
                        // The winnings shown are payout1 plus payout2.
                        BaseCanvas.drawText(graphics, new StringBuffer().append("您赢了 ").append(this.payout1 + this.payout2).append(" 两").toString(), 120, 135, 17);
                        break l1;
                    case 8:
                        this.drawSprite(graphics, this.miniGameSheet, this.spriteModules[0], this.spriteData[0], 9, 120, 160);
                        this.drawSprite(graphics, this.miniGameSheet, this.spriteModules[0], this.spriteData[0], this.diceTotal, 120, 160);
                        graphics.drawImage(this.canvas.loadingImage, this.betSpots[this.bets[0]][0], this.betSpots[this.bets[0]][1] - 4, 20);
                        graphics.drawImage(this.canvas.loadingImage, this.betSpots[this.bets[1]][0], this.betSpots[this.bets[1]][1] + 2, 20);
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
                // not be longer than that map's list, and selectedIndex2 and partyLocation must be
                // valid indices into it.
                short[][][] positions = new short[][][]{{{124, 52}, {114, 82}, {70, 85}, {109, 113}, {153, 93}, {65, 131}, {97, 159}, {136, 144}, {173, 158}}, {{75, 52}, {120, 50}, {162, 77}, {121, 130}, {167, 128}, {94, 78}, {116, 166}}, {{77, 68}, {130, 75}, {91, 120}, {145, 146}}, {{67, 97}, {108, 79}, {143, 74}, {171, 108}, {61, 136}, {131, 148}}};
                graphics.setColor(0x60775E);
                graphics.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
                graphics.setColor(0x4C3018);
                graphics.fillRect(34, 34, 172, 158);
                this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 14, 120, 160);
                graphics.drawImage(this.arrowImage, 18 - this.canvas.arrowOffset, 10, 20);
                this.directGraphics.drawImage(this.arrowImage, 212 + this.canvas.arrowOffset, 10, 20, DirectGraphics.FLIP_HORIZONTAL);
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
                    this.drawShadowText("按5键或者确定键进入", 120, 268, 17);
                }
                // While a town map is open (townMapOpen), animFrame steps through its zoom-in:
                if (this.townMapOpen) {
                    if (this.animFrame == 1 || this.animFrame == 0) {
                        graphics.drawImage(this.zoomFrames[0], 94, 62, 20);
                    }
                    if (this.animFrame == 2) {
                        graphics.drawImage(this.zoomFrames[1], 66, 52, 20);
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
                    // On map 0 only, locationMarkers[blinkFrame] marks the location at partyLocation.
                    graphics.drawImage(this.locationMarkers[this.blinkFrame], positions[this.battleResult][this.partyLocation][0] - 8, positions[this.battleResult][this.partyLocation][1] - 14, 20);
                }
                graphics.drawImage(this.cursorFx, positions[this.battleResult][this.selectedIndex2][0], positions[this.battleResult][this.selectedIndex2][1] - 16, 20);
                graphics.setColor(0x3F016B);
                graphics.drawImage(this.engine.icons[7], 20, 202, 20);
                BaseCanvas.drawText(graphics, "药    铺", 80, 204, 17);
                graphics.drawImage(this.engine.icons[9], 20, 232, 20);
                BaseCanvas.drawText(graphics, "武器店，布料店", 132, 234, 17);
                this.drawTicker(graphics);
                this.drawLeftIcon();
                this.drawRightIcon();
                break;
            }
            case 25: {
                String[] labels = new String[]{"物         品", "材         料"};
                graphics.setColor(0x97A995);
                graphics.fillRect(29, 50 - this.listOffsetY, 182, 202);
                this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 1, 120, 150 - this.listOffsetY);
                this.drawOutlinedText(labels[this.currentPage], 120, 53 - this.listOffsetY, 1);
                // Page arrows appear only when itemsFromBattle is 0 and pageBags[currentPage] is 0 or 6.
                if (this.itemsFromBattle == 0 && (this.pageBags[this.currentPage] == 0 || this.pageBags[this.currentPage] == 6)) {
                    this.drawDigits(graphics, 78, 57 - this.listOffsetY, String.valueOf(4));
                    this.drawDigits(graphics, 168, 57 - this.listOffsetY, String.valueOf(6));
                    graphics.drawImage(this.arrowImage, 60 - this.canvas.arrowOffset, 54 - this.listOffsetY, 20);
                    this.directGraphics.drawImage(this.arrowImage, 172 + this.canvas.arrowOffset, 54 - this.listOffsetY, 20, DirectGraphics.FLIP_HORIZONTAL);
                }
                graphics.setColor(0);
                this.drawCategoryBagList(68, 72 - this.listOffsetY, this.listRows, this.listTop, this.cursorIndex, 67 - this.listOffsetY, 230 - this.listOffsetY);
                if (this.itemLists[this.pageBags[this.currentPage]].size() > 0) {
                    this.drawTicker(graphics);
                }
                String selectHint = "按2，8键选择目标";
                String confirmHint = "按5键确定";
                switch (this.subState) {
                    case 1:
                        graphics.setColor(0x97A995);
                        graphics.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
                        this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 20, 120, 160);
                        // currentItem 10 targets the whole party: every row gets the highlight and
                        // the 2/8 selection hint is left out.
                        if (this.currentItem != 10) {
                            this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 7, 120, 70 + this.selectedIndex3 * 86);
                        } else {
                            for (int i = 0; i < this.slotOrder.length; ++i) {
                                this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 7, 120, 70 + i * 86);
                            }
                        }
                        for (int i = 0; i < this.slotOrder.length; ++i) {
                            this.drawSprite(graphics, this.engine.portraits[this.portraitIds[this.slotOrder[i]]], this.engine.unitModules[this.slotOrder[i]], this.engine.unitFrames[this.slotOrder[i]], 6, 48, 92 + i * 86);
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
                        drawDialogFrame(34, 130 - this.listOffsetY, 172, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "只能在战斗中使用", 120, 135 - this.listOffsetY, 17);
                        break;
                    case 3:
                        drawDialogFrame(34, 130 - this.listOffsetY, 172, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "此物品不能使用", 120, 135 - this.listOffsetY, 17);
                        break;
                    case 4:
                        this.drawEquipScreen();
                        // As in the magic list, painting sub-state 4 resets subState to 0, so the
                        // equip screen is drawn for a single paint only.
                        this.subState = 0;
                        break;
                    case 5:
                        graphics.setColor(0x97A995);
                        graphics.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
                        this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 20, 120, 160);
                        for (int i = 0; i < this.slotOrder.length; ++i) {
                            this.drawSprite(graphics, this.engine.portraits[this.portraitIds[this.slotOrder[i]]], this.engine.unitModules[this.slotOrder[i]], this.engine.unitFrames[this.slotOrder[i]], 6, 48, 92 + i * 86);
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
                        drawDialogFrame(34, 130 - this.listOffsetY, 172, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, new StringBuffer().append("使用了").append(this.itemNames[0][this.currentItem]).toString(), 120, 135 - this.listOffsetY, 17);
                        break;
                    case 7:
                        drawDialogFrame(34, 130 - this.listOffsetY, 172, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, new StringBuffer().append("已有").append(this.itemNames[0][this.currentItem]).append("效果").toString(), 120, 135 - this.listOffsetY, 17);
                        break;
                    case 8:
                        graphics.setColor(0x97A995);
                        graphics.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
                        this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 20, 120, 160);
                        if (this.currentItem != 10) {
                            this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 7, 120, 70 + this.selectedIndex3 * 86);
                        } else {
                            for (int i = 0; i < this.slotOrder.length; ++i) {
                                this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 7, 120, 70 + i * 86);
                            }
                        }
                        for (int i = 0; i < this.slotOrder.length; ++i) {
                            this.drawSprite(graphics, this.engine.portraits[this.portraitIds[this.slotOrder[i]]], this.engine.unitModules[this.slotOrder[i]], this.engine.unitFrames[this.slotOrder[i]], 6, 48, 92 + i * 86);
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
                        drawDialogFrame(34, 130 - this.listOffsetY, 172, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "无需使用此物品", 120, 135 - this.listOffsetY, 17);
                        break;
                    default:
                        break;
                }
                this.drawLeftIcon();
                this.drawRightIcon();
                break;
            }
            case 40:
                this.drawBattleScene();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    this.drawSprite(graphics, this.backgrounds[i], this.unitModules[this.spriteIds[this.cellMap[i][0]]], this.unitFrames[this.spriteIds[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                }
                drawDialogFrame(48, 130, 144, 26);
                graphics.setColor(0);
                BaseCanvas.drawText(graphics, "战斗失败", 120, 135, 17);
                this.drawLeftIcon();
                break;
            case 41:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
                this.drawMenuButtons(120, 74, 30);
                this.drawLeftIcon();
                break;
            case 45:
            case 65: {
                this.drawBattleScene();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    this.drawSprite(graphics, this.backgrounds[i], this.unitModules[this.spriteIds[this.cellMap[i][0]]], this.unitFrames[this.spriteIds[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                }
                graphics.setColor(0x97A995);
                graphics.fillRect(45, 82, 150, 166);
                this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 26, 115, 200);
                graphics.setColor(0);
                int offset;
                // Unit ids 0 and 1 keep the level number at x 148. Every other id moves it 8
                // pixels left.
                if (this.cellMap[this.slotOrder[this.animFrame]][0] != 0 && this.cellMap[this.slotOrder[this.animFrame]][0] != 1) {
                    offset = 8;
                } else {
                    offset = 0;
                }
                BaseCanvas.drawText(graphics, new StringBuffer().append(this.unitNames[this.cellMap[this.slotOrder[this.animFrame]][0]]).append("升到").append("        级").toString(), 120, 94, 17);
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
                this.drawBattleScene();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    this.drawSprite(graphics, this.backgrounds[i], this.unitModules[this.spriteIds[this.cellMap[i][0]]], this.unitFrames[this.spriteIds[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                }
                switch (this.battleResult) {
                    case 0:
                        drawDialogFrame(48, 130, 144, 26);
                        graphics.setColor(0);
                        BaseCanvas.drawText(graphics, "战斗胜利", 120, 135, 17);
                        break l1;
                    case 1:
                        drawDialogFrame(28, 130, 184, 52);
                        graphics.setColor(0);
                        if (this.expReward > 0) {
                            BaseCanvas.drawText(graphics, new StringBuffer().append("获得经验    ").append(this.expReward).toString(), 120, 135, 17);
                        } else {
                            BaseCanvas.drawText(graphics, "获得经验    ----", 120, 135, 17);
                        }
                        BaseCanvas.drawText(graphics, new StringBuffer().append("获得金钱    ").append(this.goldReward).toString(), 120, 155, 17);
                        break l1;
                    default:
                        break l1;
                }
            case 51:
                this.drawBattleScene();
                for (int i = 0; i < this.cellMap.length; ++i) {
                    this.drawSprite(graphics, this.backgrounds[i], this.unitModules[this.spriteIds[this.cellMap[i][0]]], this.unitFrames[this.spriteIds[this.cellMap[i][0]]], this.animationData[i][this.cellMap[i][3]][this.animFrames[i]], 120 + this.cellMap[i][1], 160 + this.cellMap[i][2]);
                }
                break;
            case 55: {
                this.engine.drawScene(graphics);
                graphics.setColor(0x97A995);
                graphics.fillRect(45, 82, 150, 166);
                this.drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 26, 115, 200);
                graphics.setColor(0);

                int offset;
                // Same layout as the battle level-up panel, but the unit id comes from
                // engine.party[animFrame], so animFrame selects which entry of that list is
                // shown.
                if (this.engine.party[this.animFrame] != 0 && this.engine.party[this.animFrame] != 1) {
                    offset = 8;
                } else {
                    offset = 0;
                }
                BaseCanvas.drawText(graphics, new StringBuffer().append(this.unitNames[this.engine.party[this.animFrame]]).append("升到").append("        级").toString(), 120, 94, 17);
                this.drawSignedDigits(graphics, 148 - offset, 94, String.valueOf(this.unitStats[this.engine.party[this.animFrame]][8]), 3);
                graphics.setColor(0x322006);
                for (int row = 0; row < 5; ++row) {
                    BaseCanvas.drawText(graphics, this.statLabels[row], 52, 152 + row * 22, 36);
                    graphics.drawImage(this.barImage, 117, 148 + row * 22, 36);
                }
                this.drawDigits(graphics, 88, 138, String.valueOf(this.prevStats[this.engine.party[this.animFrame]][0]));
                this.drawDigits(graphics, 88, 160, String.valueOf(this.prevStats[this.engine.party[this.animFrame]][1]));
                this.drawDigits(graphics, 88, 183, String.valueOf(this.prevStats[this.engine.party[this.animFrame]][2]));
                this.drawDigits(graphics, 88, 204, String.valueOf(this.prevStats[this.engine.party[this.animFrame]][3]));
                this.drawDigits(graphics, 88, 226, String.valueOf(this.prevStats[this.engine.party[this.animFrame]][4]));
                this.drawSignedDigits(graphics, 145, 137, String.valueOf(this.unitStats[this.engine.party[this.animFrame]][1]), 3);
                this.drawSignedDigits(graphics, 145, 159, String.valueOf(this.unitStats[this.engine.party[this.animFrame]][3]), 3);
                this.drawSignedDigits(graphics, 145, 181, String.valueOf(this.unitStats[this.engine.party[this.animFrame]][4]), 3);
                this.drawSignedDigits(graphics, 145, 203, String.valueOf(this.unitStats[this.engine.party[this.animFrame]][5]), 3);
                this.drawSignedDigits(graphics, 145, 225, String.valueOf(this.unitStats[this.engine.party[this.animFrame]][12]), 3);
                break;
            }
            case 98:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
                this.drawDialogFrame(0, 130, 240, 28);
                graphics.setColor(0);
                BaseCanvas.drawText(graphics, "游戏暂停，按0键返回", 120, 135, 17);
                break;
            case 100:
                if (this.subState == 0) {
                    drawDialogFrame(28, 130, 184, 26);
                    graphics.setColor(0);
                    BaseCanvas.drawText(graphics, "确定要存储记录吗？", 120, 135, 17);
                    this.drawLeftIcon();
                    this.drawRightIcon();
                    break;
                }
                if (this.subState == 1) {
                    // animFrame is forced to 1 on every paint while the save message is shown.
                    this.animFrame = 1;
                    drawDialogFrame(28, 130, 184, 26);
                    graphics.setColor(0);
                    BaseCanvas.drawText(graphics, "存储记录，请稍候", 120, 135, 17);
                }
                break;
            case 110:
                this.drawSystemMenu();
                // Sub-states 1 and 2 show one of two usage messages; 3 asks to return to the main
                // menu. The icons are drawn in every sub-state.
                if (this.subState == 1) {
                    drawDialogFrame(34, 130, 172, 26);
                    graphics.setColor(0);
                    BaseCanvas.drawText(graphics, "幻忆丸已用尽", 120, 135, 17);
                } else if (this.subState == 2) {
                    drawDialogFrame(34, 130, 172, 26);
                    graphics.setColor(0);
                    BaseCanvas.drawText(graphics, "可在随身商店里购买", 120, 135, 17);
                }
                if (this.subState == 3) {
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
                graphics.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
                graphics.drawImage(this.canvas.loadingImage, 120, 0, 17);
                this.drawLoadingIcon();
                graphics.setColor(0x7BF8FF);
                // canvas.tipIndex must be a valid index into loadingTips.
                BaseCanvas.drawText(graphics, this.loadingTips[this.canvas.tipIndex], 120, 292, 17);
                break;
            default:
                break;
        }
        // Overlays are skipped when there is no engine or engine.endingPhase is -77. The pending
        // message is also skipped on the pause screen (state 98). Both come after the state switch
        // so they sit on top of every screen.
        if (null != this.engine && this.engine.endingPhase != -77) {
            if (this.messageFlag != 0 && this.state != 98) {
                this.showPendingMessage();
            }
            this.drawAreaName();
        }
    }

    final void delayFrame(int ms) { canvas.pendingSleep = ms; }


    /**
     * Loads one image per monster row. The file number comes from spriteIds, indexed by the monster's
     * image index in column 0.
     */
    final void loadMonsterImages() {

        backgrounds = null;
        backgrounds = new Image[cellMap.length];

            for(int j = 0; j < cellMap.length; j++) {
                backgrounds[j] = GameCanvas.loadImage("/mon/" + spriteIds[cellMap[j][0]] + ".png");
            }


    }


    /**
     * Fills the 240x320 screen with the border colour, then draws an inset panel leaving 5 pixels
     * on the sides and 6 at the top and bottom. The frame is centred at (120, 160), and the text
     * is centred at x 120, y 20.
     */
    private void drawBanner(String text) {
        graphics.setColor(0x60775E);
        graphics.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);

        graphics.setColor(0x97A995);
        graphics.fillRect(0+5, 0+6, (GameCanvas.SCREEN_WIDTH - 10), GameCanvas.SCREEN_HEIGHT - 12);


        // draw dialog frame image
         drawSprite(graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 23, (GameCanvas.SCREEN_WIDTH / 2), 160);

        drawOutlinedText(text, (GameCanvas.SCREEN_WIDTH / 2), 20, 1);
    }

    private void openBuyList() {
        canvas.frameTick = 0;
        fromBattle = 0;
        state = -121;
        selectedIndex3 = 0;
        topRow = 0;
        visibleRows = 7;
        subState = 0;
        // selectedIndex3 is reset above because it picks which item's text is scrolled here.
        setTicker(this.itemDescs[this.pageCategories[this.currentPage]][this.shopStock[this.currentPage][this.selectedIndex3]], 38, 234, 164, 80);
    }


    private void resetTurn() {
        selectedIndex2 = 6;
        state = -70;
        elementRelation = 0;
        canvas.frameTick = 0;
        subState = 0;
        poisonTicked = 0;
    }

    private void openSellList() {
		// Does nothing while the canvas is busy, so no state is changed.
		if (GameCanvas.isBusy()) {
            return;
        }
        canvas.frameTick = 0;
        state = -119;
        selectedIndex3 = 0;
        topRow = 0;
        cursorIndex = 0;
        listTop = 0;
        subState = 0;
        listRows = 8;

        // The text table follows category: 0 uses table 0 and 1 uses table 1. Any other value
        // shows no text.
        if (itemLists[pageBags[category]].size() > 0) {
            if (category == 0) {
        		setTicker(this.itemDescs[0][((int[]) itemLists[categoryBags[category]].elementAt(cursorIndex))[0]], 8, 5, 224, 80);
        		return;
            }
            if (category == 1) {
                setTicker(this.itemDescs[1][((int[]) itemLists[categoryBags[category]].elementAt(cursorIndex))[0]], 8, 5, 224, 80);
            }
        }

    }

    /** Release resources when the page is quit */
    final void releaseResources() {
        this.animFrame = 0;
        this.buttonCursor = -1;
        this.engine.walkFrame = 0;
        this.state = -11;

        // The image references are dropped before System.gc so they can be collected, and the
        // engine is reset last.
        battleSheets = null;
        buffImages = null;

        this.backgrounds = null;

        System.gc();
        this.engine.reset();
    }


    private void openEquipList() {
        state = -26;
        listTop = 0;
        cursorIndex = 0;
        listRows = 5;
        canvas.frameTick = 0;
    }

    private void openItemMenu() {
        state = 25;
        listRows = 8;
        listTop = 0;
        cursorIndex = 0;
        canvas.frameTick = 0;
        currentPage = 0;
        // elementAt(0) would throw on an empty list, so the first item's text is scrolled only
        // when the category has items.
        if (itemLists[pageBags[currentPage]].size() > 0) {
        setTicker(this.itemDescs[this.pageCategories[this.currentPage]][((int[]) itemLists[pageBags[currentPage]].elementAt(cursorIndex))[ 0]], 40, 233 - listOffsetY, 166, 80);
        }
    }


    /**
     * Handles one key for the item menu, using subState as the sub-step. Every key it acts on clears
     * GameCanvas.keyPending first.
     */
    private void itemMenuKeyPressed() {

        if ( isConfirmKey()) {
            GameCanvas.keyPending = false;

            switch (subState) {


            case 0:

                if (itemsFromBattle == 0 && currentPage == 0) {
                    if (itemLists[pageBags[currentPage]].size() > 0) {
                        // Usage types 0 and 2 take the else branch: the item is remembered and
                        // subState 1 picks a target slot. Type 1 goes to subState 2, type 3 to subState
                        // 3, and type 4 is applied at once.
                        if (itemUseTypes[((int[]) itemLists[pageBags[currentPage]].elementAt(cursorIndex))[ 0]] != 0 && itemUseTypes[((int[]) itemLists[pageBags[currentPage]].elementAt(cursorIndex))[ 0]] != 2) {
                            if (itemUseTypes[((int[]) itemLists[pageBags[currentPage]].elementAt(cursorIndex))[ 0]] == 1) {
                                subState = 2;
                                return;
                            }
                            if (itemUseTypes[((int[]) itemLists[pageBags[currentPage]].elementAt(cursorIndex))[ 0]] == 3) {
                                subState = 3;
                                return;
                            }
                            if (itemUseTypes[((int[]) itemLists[pageBags[currentPage]].elementAt(cursorIndex))[ 0]] == 4) {
                                currentItem = ((int[]) itemLists[pageBags[currentPage]].elementAt(cursorIndex))[ 0];
                                // Items 12 and 13 always apply to slot 0, whatever slot was
                                // selected.
                                if (currentItem == 12 || currentItem == 13 ) {
                                	selectedIndex3 = 0;
                                }
                                applyItem(unitStats, slotOrder[selectedIndex3]);
                                // Clamp the cursor to the list: past the end it moves to the last
                                // item. An empty list gives -1, and then 0.
                                if (cursorIndex > itemLists[pageBags[currentPage]].size() - 1) {
                                    cursorIndex = itemLists[pageBags[currentPage]].size() - 1;
                                }
                                if (cursorIndex < 0) {
                                    cursorIndex = 0;
                                    return;
                                }
                                if (cursorIndex < listTop) {
                                    listTop = cursorIndex;
                                    return;
                                }

                            }
                            break;

                        } else {
                            currentItem = ((int[]) itemLists[pageBags[currentPage]].elementAt(cursorIndex))[ 0];
                            subState = 1;
                             selectedIndex3 = 0;
                             System.gc();
                            return;
                        }
                    }
                } else if (currentPage == 0) {
                    if (itemLists[pageBags[currentPage]].size() > 0) {
                        // Only usage types 0 and 1 can be used here; any other type goes to subState
                        // 3.
                        if (itemUseTypes[((int[]) itemLists[pageBags[currentPage]].elementAt(cursorIndex))[ 0]] == 0 || itemUseTypes[((int[]) itemLists[pageBags[currentPage]].elementAt(cursorIndex))[ 0]] == 1) {
                            currentItem = (byte) ((int[]) itemLists[pageBags[currentPage]].elementAt(cursorIndex))[ 0];
                        	// Item 10 takes effect at once. It is stored for the current unit, one
                        	// is consumed, and the turn passes to the next unit without choosing a
                        	// target.
                        	if(currentItem==10) {
                    			actionTable[selectedUnit][5] = (byte) currentItem;
                    			reservedItems[selectedUnit][0] = 1;
                                reservedItems[selectedUnit][1] = actionTable[selectedUnit][5];
                                consumeItemValue(0,reservedItems[selectedUnit][1],1);
                                actionTable[selectedUnit][1] = 0;
                                selectedUnit++;
                                // skip units that are already down
                                while (selectedUnit <= partySize-1 && cellStats[selectedUnit][0] <= 0) {
                                	selectedUnit++;
                                }
                                // Once no unit is left to act, animFrames is cleared for every
                                // cell whose [3] is not 4, and the moves are planned.
                                if (selectedUnit >partySize-1) {

        							 for(int i = 0; i < cellMap.length; i++) {
        								if (cellMap[i][3] != 4) {
        									animFrames[i] = 0;
        								}
        							 }
        							currentIndex	= -1;
                                    planMoves();
                                    GameCanvas.keyPending = false;
                                    return;
                                }
                                enemyTarget = partySize;
                				// The scan starts at partySize and needs a fighter with positive
                				// [0] at or after that index, or it runs off the end of cellStats.
                				while (cellStats[enemyTarget][0]<= 0) {
                					enemyTarget++;
                				}
                            resetTurn();
    						GameCanvas.keyPending = false;
                            return;
                        	}
                            // Other items need a target, so state -75 starts the choice at the
                            // first fighter whose [0] is above zero.
                            targetingItem = 1;
                            actionTable[selectedUnit][5] = (byte) currentItem;
                            state = -75;
                            allyTarget = 0;
                			// The scan needs at least one fighter with positive [0], or it runs
                			// off the end of cellStats.
                			while (cellStats[allyTarget][0]<= 0) {
                				allyTarget++;
                			}
                            subState = 0;
                            return;
                        } else {
                            subState = 3;
                            return;
                        }
                    }
                }
                break;

            case 1:
                currentItem = ((int[]) itemLists[pageBags[currentPage]].elementAt(cursorIndex))[ 0];

                // Item 10 is always applied. The other items are applied only when the stat they
                // affect differs from its paired column; otherwise subState 8 is shown.
                if (currentItem == 10) {
                    applyItem(unitStats, slotOrder[selectedIndex3]);
                    subState = 5;
                    return;
                }
                switch (currentItem) {

                case 0:
                case 1:
                case 2:
                    // Items 0 to 2 compare columns 0 and 1 of the unit's stats.
                    if (unitStats[slotOrder[selectedIndex3]][0] != unitStats[slotOrder[selectedIndex3]][1]) {
                        applyItem(unitStats, slotOrder[selectedIndex3]);
                        subState = 5;
                        return;
                    } else {
                        subState = 8;
                        return;
                    }
                case 4:
                case 5:
                case 6:

                    // Items 4 to 6 compare columns 2 and 3.
                    if (unitStats[slotOrder[selectedIndex3]][2] != unitStats[slotOrder[selectedIndex3]][3]) {
                        applyItem(unitStats, slotOrder[selectedIndex3]);
                        subState = 5;
                        return;
                    } else {
                        subState = 8;
                        return;
                    }
                case 3:
                case 7:
                case 11:

                    // Items 3, 7 and 11 are refused only when both pairs of columns are equal.
                    if ((unitStats[slotOrder[selectedIndex3]][0] == unitStats[slotOrder[selectedIndex3]][1]) && (unitStats[slotOrder[selectedIndex3]][2] == unitStats[slotOrder[selectedIndex3]][3])) {
                        subState = 8;
                        return;
                    } else {
                        applyItem(unitStats, slotOrder[selectedIndex3]);
                        subState = 5;
                        return;
                    }
                }
                break;
            case 5:
            case 6:
                // One of the used item is removed before the cursor is clamped, since the list may
                // now be shorter.
                consumeItemValue(pageBags[currentPage], currentItem, 1);
                // Make sure cursor stays within bounds after item removal
                if (cursorIndex > itemLists[pageBags[currentPage]].size() - 1) {
                    cursorIndex = itemLists[pageBags[currentPage]].size() - 1;
                }
                if (cursorIndex < 0) {
                    cursorIndex = 0;
                } else if (cursorIndex < listTop) {
                    listTop = cursorIndex;
                }
                listOffsetY = 0;
                state = 25;
                subState = 4;
                selectedIndex3 = 1;

                listRows = 8;
                currentPage = 0;

                // elementAt(0) on an empty Vector throws, so the description is scrolled only when
                // the list has items.
                if (itemLists[pageBags[currentPage]].size() > 0) {
                	setTicker(this.itemDescs[this.pageCategories[this.currentPage]][((int[]) itemLists[pageBags[currentPage]].elementAt(cursorIndex))[ 0]], 40, 233 - listOffsetY, 166, 80);
                	return;
                }
                break;

            case 8:
                subState = 1;
                return;

            default:
                subState = 0;
                return;
            }

        } else if (lastKey == GameCanvas.KEY_LEFT || lastKey == GameCanvas.KEY_RIGHT) {
            GameCanvas.keyPending = false;
            if (itemsFromBattle == 0) {
                // Only pages 0 and 1 toggle; any other currentPage value is left unchanged.
                if (currentPage == 0) {
                    currentPage = 1;
                } else if (currentPage == 1) {
                    currentPage = 0;
                }
                listTop = 0;
                cursorIndex = 0;      // Reset to top of list

                if (itemLists[pageBags[currentPage]].size() > 0) {
                	setTicker(this.itemDescs[this.pageCategories[this.currentPage]][((int[]) itemLists[pageBags[currentPage]].elementAt(cursorIndex))[ 0]], 40, 233 - listOffsetY, 166, 80);
                }
            }
        } else if(lastKey == GameCanvas.KEY_SOFT_RIGHT) {
            GameCanvas.keyPending = false;

            switch (subState) {


            case 0:

                if (itemsFromBattle == 0) {
                                openMenu((byte) 1);
                                selectedIndex3 = 1;

                    return;
                } else {
                    resetTurn();
                    // This must follow resetTurn, which sets selectedIndex2 to 6; reversing the two lines
                    // would leave selectedIndex2 at 6.
                    selectedIndex2 = 9;
                    return;

                }
            case 1:

                if (itemsFromBattle == 0) {
                    listOffsetY = 0;
                    state = 25;
                    subState = 4;
                    selectedIndex3 = 1;

                    listRows = 8;
                    currentPage = 0;

                    setTicker(this.itemDescs[this.pageCategories[this.currentPage]][((int[]) itemLists[pageBags[currentPage]].elementAt(cursorIndex))[ 0]], 40, 233 - listOffsetY, 166, 80);
                    return;
                }
                break;
            case 8:
                subState = 1;
                return;
            case 6:
            case 5:
                consumeItemValue(pageBags[currentPage], currentItem, 1);
                // Make sure cursor stays within bounds after item removal
                if (cursorIndex > itemLists[pageBags[currentPage]].size() - 1) {
                    cursorIndex = itemLists[pageBags[currentPage]].size() - 1;
                }
                if (cursorIndex < 0) {
                    cursorIndex = 0;
                } else if (cursorIndex < listTop) {
                    listTop = cursorIndex;
                }

                listOffsetY = 0;
                state = 25;
                subState = 4;
                selectedIndex3 = 1;

                listRows = 8;
                currentPage = 0;

                if (itemLists[pageBags[currentPage]].size() > 0) {
                	setTicker(this.itemDescs[this.pageCategories[this.currentPage]][((int[]) itemLists[pageBags[currentPage]].elementAt(cursorIndex))[ 0]], 40, 233 - listOffsetY, 166, 80);
                	return;
                }
                break;
            default:
                subState = 0;
                return;
            }
        }  else if (lastKey == GameCanvas.KEY_DOWN ) { //down
            switch (subState) {


            case 0:
                GameCanvas.keyPending = false;
                if (cursorIndex != itemLists[pageBags[currentPage]].size() - 1) {
                    cursorIndex++;
                } else {
                    cursorIndex = 0;
                    listTop = 0;
                }
                // This keeps the cursor inside the visible window of listRows rows. With
                // listRows 8 and listTop 0, moving to row 8 sets listTop to 1, so rows 1 to 8 are
                // shown.
                if (cursorIndex >= (listRows + listTop)) {
                    listTop = cursorIndex - listRows + 1;
                }

                // With one item or fewer the description does not change, so it is not restarted.
                if (itemLists[pageBags[currentPage]].size() > 1) {
                	setTicker(this.itemDescs[this.pageCategories[this.currentPage]][((int[]) itemLists[pageBags[currentPage]].elementAt(cursorIndex))[ 0]], 40, 233 - listOffsetY, 166, 80);
                }

                downPressed = 1;
                return;
            case 1:
                GameCanvas.keyPending = false;
                if (itemsFromBattle == 0) {
                    // The target slot wraps around, from the last slot back to 0.
                    if (selectedIndex3 != slotOrder.length - 1) {
                        selectedIndex3++;
                        return;
                    }
                    selectedIndex3 = 0;
                }
                break;

            default:
                break;
            }
            return;
        } else if (lastKey == GameCanvas.KEY_UP ) { //up
        switch (subState) {


        case 0:

            GameCanvas.keyPending = false;
                if (cursorIndex != 0) {
                    cursorIndex--;
                } else if (itemLists[pageBags[currentPage]].size() > 0) {
                    cursorIndex = (byte)(itemLists[pageBags[currentPage]].size() - 1);
                    // When wrapping to the last item, the window scrolls to the last page. With 12
                    // items and 8 rows, listTop becomes 4, showing rows 4 to 11. A list shorter
                    // than the window keeps listTop at 0.
                    listTop = (byte)(itemLists[pageBags[currentPage]].size() < listRows ? 0 : itemLists[pageBags[currentPage]].size() - listRows);
                }
                if (cursorIndex < listTop) {
                    listTop = cursorIndex;
                }
                if (itemLists[pageBags[currentPage]].size() > 1) {
                	setTicker(this.itemDescs[this.pageCategories[this.currentPage]][((int[]) itemLists[pageBags[currentPage]].elementAt(cursorIndex))[ 0]], 40, 233 - listOffsetY, 166, 80);
                }
                upPressed = 1;
            return;
        case 1:

            GameCanvas.keyPending = false;
            if (itemsFromBattle == 0) {
                if (selectedIndex3 != 0) {
                    selectedIndex3--;
                    return;
                }
                // The target slot wraps from 0 to the last slot.
                selectedIndex3 = (byte) (slotOrder.length - 1);
            }
            break;

        default:
            break;

        }
    }

    }

    /**
     * Only clears GameCanvas.keyPending.
     */
    static void clearPending() {
        GameCanvas.keyPending = false;
    }

    // Dispatches a key press to the handler of the current screen state.
    public final void onKey(int key) {
        // While the canvas reports busy, key presses are dropped entirely, and lastKey keeps the
        // previous key.
        if (GameCanvas.isBusy()) {
            return;
        }
        // lastKey is stored before any handler runs, so it holds the raw code even for keys that no
        // screen handles.
        this.lastKey = key;
        // Code 48 is MIDP KEY_NUM0. In state 98 it restores the labels and screen saved in the
        // game canvas, and resumes currentTrack if music was playing.
        if (this.state == 98 && key == Canvas.KEY_NUM0) {
            menuLabels = canvas.savedLabels;
            this.state = canvas.savedState;
            if (canvas.musicPlaying) {
                canvas.playTrack(canvas.soundPlayer.currentTrack, false);
            }
            clearPending();
            return;
        }
        // A pending message in state -10 swallows the next key. If capOfferPending is 1 and levelMilestone
        // is 0, that key also starts the chapter 4 dialog before the message flags are cleared.
        if (this.state == -10 && messageFlag > 0) {
            if (capOfferPending == 1 && levelMilestone == 0) {
                messageFlag = 0;
                levelMilestone = 0;
                chapterIndex = 4;
                startStage(chapterIndex);
                selectedIndex3 = 0;
                animFrame = 0;
                subState = 0;
                engine.showText(smsOffers[chapterIndex][1][selectedIndex3], 214);
                engine.pageRows = 6;
                capOfferPending = 0;
            }
            messageFlag = 0;
            levelMilestone = 0;
            clearPending();
            return;
        }
        // Nested switches exit through break dispatch. A plain break inside a nested switch leaves
        // only that switch, so the code after it in the same case still runs.
        dispatch: switch (this.state) {
            case -126:
                if (isConfirmKey()) {
                    switch (subState) {
                        case 0:
                            // Paid full restore for 500 gold. The slot-3 item bonus is added to
                            // the maxima at [1] and [3], the current values at [0] and [2] are set
                            // to those raised maxima, and then the bonus is taken off the maxima
                            // again. With a base maximum of 100 and a +20 item, the unit ends at
                            // 120 current against a stored 100.
                            if (gold >= 500) {
                                for (int i = 0; i < 4; i++) {
                                    if (equipped[i][3] != -1) {
                                        unitStats[i][1] += equipStats[equipped[i][3]][2];
                                        unitStats[i][3] += equipStats[equipped[i][3]][3];
                                    }
                                }
                                for (int i = 0; i < 4; i++) {
                                    unitStats[i][0] = unitStats[i][1];
                                    unitStats[i][2] = unitStats[i][3];
                                }
                                menuLabels = null;
                                buttonCursor = -1;
                                subState = 1;
                                for (int i = 0; i < 4; i++) {
                                    if (equipped[i][3] != -1) {
                                        unitStats[i][1] -= equipStats[equipped[i][3]][2];
                                        unitStats[i][3] -= equipStats[equipped[i][3]][3];
                                    }
                                }
                                engine.redrawField(graphics);
                                gold -= 500;
                                break dispatch;
                            }
                            // With less than 500 gold no stat changes. subState 2 and then 3 lead
                            // into the chapter 1 dialog with smsReturn 1, which returns to this
                            // screen.
                            menuLabels = null;
                            buttonCursor = -1;
                            subState = 2;
                            break dispatch;
                        case 1:
                            // subState 1 follows a paid restore. Confirm and -7 both return to the
                            // field with the selection reset.
                            returnToField();
                            selectedIndex2 = 0;
                            animFrame = 0;
                            subState = 0;
                            clearPending();
                            break dispatch;
                        case 2:
                            subState = 3;
                            break dispatch;
                        case 3:
                            chapterIndex = 1;
                            smsReturn = 1;
                            startStage(chapterIndex);
                            selectedIndex3 = 0;
                            animFrame = 0;
                            engine.showText(smsOffers[chapterIndex][1][selectedIndex3], 214);
                            engine.pageRows = 6;
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == GameCanvas.KEY_SOFT_RIGHT) {
                    returnToField();
                    selectedIndex2 = 0;
                    animFrame = 0;
                    subState = 0;
                    clearPending();
                }
                break;
            case -121:
                if (isConfirmKey()) {
                    clearPending();
                    switch (subState) {
                        case 0:
                            // tradeAmount is the purchase quantity and starts at 1.
                            tradeAmount = 1;
                            subState = 1;
                            break dispatch;
                        case 1:
                            subState = 3;
                            break dispatch;
                        case 2:
                            subState = 5;
                            break dispatch;
                        case 3:
                            // The total price is cost × priceRate / 10 × quantity, with the
                            // division done per unit. Cost 25 at rate 12 gives 30 each, 90 for
                            // three. Cost 7 at rate 15 gives 10 each, because the half unit is
                            // dropped.
                            if (gold >= costTable[pageCategories[currentPage]][shopStock[currentPage][selectedIndex3]] * priceRate / 10 * tradeAmount) {
                                subState = 4;
                                // The item is added first, and then the same price expression is
                                // subtracted. The check and the charge use the same expression and
                                // must be changed together.
                                addItemValue(pageBags[currentPage], shopStock[currentPage][selectedIndex3], tradeAmount);
                                gold -= costTable[pageCategories[currentPage]][shopStock[currentPage][selectedIndex3]] * priceRate / 10 * tradeAmount;
                                break dispatch;
                            }
                            // When gold is short, subState 2 and then 5 open the chapter 1 dialog
                            // with smsReturn 2, and the goods cursor is saved in smsReturnRow.
                            engine.redrawField(graphics);
                            subState = 2;
                            break dispatch;
                        case 4:
                            subState = 0;
                            break dispatch;
                        case 5:
                            chapterIndex = 1;
                            smsReturn = 2;
                            smsReturnRow = selectedIndex3;
                            startStage(chapterIndex);
                            selectedIndex3 = 0;
                            animFrame = 0;
                            engine.showText(smsOffers[chapterIndex][1][selectedIndex3], 214);
                            engine.pageRows = 6;
                            // The page count comes from the dialog scroll length at six units per
                            // page. lineCount 14 gives 20/6 = 3. lineCount 12 also gives 3, but it
                            // divides evenly and drops to 2. lineCount 6 gives 2 and stays,
                            // because only counts above 2 are reduced.
                            pageCount = (byte) ((engine.lineCount + engine.pageRows) / engine.pageRows);
                            if (pageCount > 2 && engine.lineCount % 6 == 0) {
                                pageCount--;
                            }
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == GameCanvas.KEY_SOFT_RIGHT) {
                    clearPending();
                    switch (subState) {
                        case 0:
                            // fromBattle is 1 when battle command 8 opened this shop. Backing out
                            // then resumes the turn with that command highlighted, instead of
                            // returning to the shop menu.
                            if (fromBattle == 0) {
                                openPage();
                                selectedIndex3 = 0;
                                engine.redrawField(graphics);
                                System.gc();
                                break dispatch;
                            }
                            resetTurn();
                            selectedIndex2 = 8;
                            fromBattle = 0;
                            break dispatch;
                        case 2:
                            break dispatch;
                        case 5:
                            subState = 0;
                            break dispatch;
                        default:
                            subState = 0;
                            break dispatch;
                    }
                }
                if (key == GameCanvas.KEY_UP) {
                    switch (subState) {
                        case 0:
                            clearPending();
                            if (selectedIndex3 != 0) {
                                selectedIndex3--;
                            } else {
                                // Moving up from the first entry wraps to the last, and the window
                                // scrolls so the last visibleRows entries show. A list shorter than
                                // the window keeps the top at 0.
                                selectedIndex3 = (byte) (shopStock[currentPage].length - 1);
                                topRow = (byte) (shopStock[currentPage].length - visibleRows);
                                if (topRow < 0) {
                                    topRow = 0;
                                }
                            }
                            // topRow is the first visible row. Moving above it scrolls up by one
                            // row.
                            if (selectedIndex3 < topRow) {
                                topRow--;
                            }
                            setTicker(itemDescs[pageCategories[currentPage]][shopStock[currentPage][selectedIndex3]], 38, 234, 164, 80);
                            upPressed = 1;
                            break dispatch;
                        case 1:
                            // The buy quantity stays between 1 and 99.
                            if (tradeAmount != 1) {
                                tradeAmount--;
                            }
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == GameCanvas.KEY_DOWN) {
                    switch (subState) {
                        case 0:
                            clearPending();
                            if (selectedIndex3 < shopStock[currentPage].length - 1) {
                                selectedIndex3++;
                            } else {
                                selectedIndex3 = 0;
                                topRow = 0;
                            }
                            // The list scrolls down once the selection would pass the visibleRows
                            // visible rows. With visibleRows 7 and top 0, reaching row 7 moves the
                            // top to 1.
                            if (selectedIndex3 - topRow >= visibleRows) {
                                topRow++;
                            }
                            setTicker(itemDescs[pageCategories[currentPage]][shopStock[currentPage][selectedIndex3]], 38, 234, 164, 80);
                            downPressed = 1;
                            break;
                        case 1:
                            if (tradeAmount != 99) {
                                tradeAmount++;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case -119:
                if (isConfirmKey()) {
                    switch (subState) {
                        case 0:
                            // An empty list ignores confirm. Otherwise the id is read from element
                            // 0 of the int pair stored in the Vector.
                            if (itemLists[categoryBags[category]].size() != 0) {
                                itemId = ((int[]) itemLists[categoryBags[category]].elementAt(cursorIndex))[0];
                                // In category 2, ids 8, 17, 26 and 35 go to subState 5 and cannot be
                                // sold. Ids above 55 in any category go to subState 4 and skip the
                                // quantity step.
                                if (itemId != 8 && itemId != 17 && itemId != 26 && itemId != 35 || category != 2) {
                                    if (itemId > 55) {
                                        subState = 4;
                                        tradeAmount = 1;
                                        break;
                                    }
                                    subState = 1;
                                    tradeAmount = 1;
                                    break;
                                }
                                subState = 5;
                            }
                            break;
                        case 1:
                            subState = 2;
                            break;
                        case 2:
                            subState = 3;
                            break;
                        case 3:
                            itemId = ((int[]) itemLists[categoryBags[category]].elementAt(cursorIndex))[0];
                            consumeItemValue(categoryBags[category], itemId, tradeAmount);
                            // Selling pays a quarter of the list cost per unit, rounded down
                            // before the multiply. Cost 30 pays 7 each, 21 for three. The cost row
                            // is the category, not the list slot.
                            gold += costTable[category][itemId] / 4 * tradeAmount;
                            subState = 0;
                            // A sale can shorten the list. The cursor is clamped to the new last
                            // entry, or to 0 when the list is empty. The window top is pulled up
                            // so the cursor stays visible.
                            if (cursorIndex > itemLists[categoryBags[category]].size() - 1) {
                                cursorIndex = itemLists[categoryBags[category]].size() - 1;
                            }
                            if (cursorIndex < 0) {
                                cursorIndex = 0;
                            } else if (cursorIndex < listTop) {
                                listTop = cursorIndex;
                            }
                            if (itemLists[categoryBags[category]].size() > 0) {
                                // Only categories 0 and 1 have description text. Category 2 shows
                                // none.
                                if (category == 0) {
                                    setTicker(itemDescs[0][((int[]) itemLists[categoryBags[category]].elementAt(cursorIndex))[0]], 8, 5, 224, 80);
                                } else if (category == 1) {
                                    setTicker(itemDescs[1][((int[]) itemLists[categoryBags[category]].elementAt(cursorIndex))[0]], 8, 5, 224, 80);
                                }
                            }
                            engine.redrawField(graphics);
                            System.gc();
                            break;
                        case 4:
                        case 5:
                            subState = 0;
                            break;
                        default:
                            break;
                    }
                }
                if (key == GameCanvas.KEY_UP) {
                    switch (subState) {
                        case 0:
                            clearPending();
                            if (cursorIndex != 0) {
                                cursorIndex--;
                            } else if (itemLists[categoryBags[category]].size() > 0) {
                                // listTop is the first visible row and listRows the number of
                                // rows. Wrapping to the last entry sets the top to size − rows, or
                                // to 0 when everything fits. 10 entries with 8 rows give a top of
                                // 2.
                                cursorIndex = (byte) (itemLists[categoryBags[category]].size() - 1);
                                listTop = (byte) (itemLists[categoryBags[category]].size() < listRows ? 0 : itemLists[categoryBags[category]].size() - listRows);
                            }
                            if (cursorIndex < listTop) {
                                listTop = cursorIndex;
                            }
                            if (itemLists[categoryBags[category]].size() > 0) {
                                if (category == 0) {
                                    setTicker(itemDescs[0][((int[]) itemLists[categoryBags[category]].elementAt(cursorIndex))[0]], 8, 5, 224, 80);
                                } else if (category == 1) {
                                    setTicker(itemDescs[1][((int[]) itemLists[categoryBags[category]].elementAt(cursorIndex))[0]], 8, 5, 224, 80);
                                }
                            }
                            upPressed = 1;
                            break dispatch;
                        case 1:
                            if (tradeAmount != 1) {
                                tradeAmount--;
                            }
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == GameCanvas.KEY_DOWN) {
                    switch (subState) {
                        case 0:
                            clearPending();
                            if (cursorIndex != itemLists[categoryBags[category]].size() - 1) {
                                cursorIndex++;
                            } else {
                                cursorIndex = 0;
                                listTop = 0;
                            }
                            // This keeps the cursor inside the window. With 8 rows and top 0,
                            // moving to row 8 sets the top to 1.
                            if (cursorIndex >= listRows + listTop) {
                                listTop = cursorIndex - listRows + 1;
                            }
                            if (itemLists[categoryBags[category]].size() > 0) {
                                if (category == 0) {
                                    setTicker(itemDescs[0][((int[]) itemLists[categoryBags[category]].elementAt(cursorIndex))[0]], 8, 5, 224, 80);
                                } else if (category == 1) {
                                    setTicker(itemDescs[1][((int[]) itemLists[categoryBags[category]].elementAt(cursorIndex))[0]], 8, 5, 224, 80);
                                }
                            }
                            downPressed = 1;
                            break dispatch;
                        case 1:
                            // The sale quantity is capped at the owned count stored in element 1
                            // of the entry.
                            if (tradeAmount != ((int[]) itemLists[categoryBags[category]].elementAt(cursorIndex))[1]) {
                                tradeAmount++;
                            }
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                // Left and right cycle the category among 0 to 2, wrapping, and reset cursor and
                // window. This works only in subState 0.
                if (key == GameCanvas.KEY_LEFT) {
                    clearPending();
                    if (subState == 0) {
                        if (category != 0) {
                            category--;
                        } else {
                            category = 2;
                        }
                        listTop = 0;
                        cursorIndex = 0;
                        if (itemLists[categoryBags[category]].size() > 0) {
                            if (category == 0) {
                                setTicker(itemDescs[0][((int[]) itemLists[categoryBags[category]].elementAt(cursorIndex))[0]], 8, 5, 224, 80);
                                break;
                            }
                            if (category == 1) {
                                setTicker(itemDescs[1][((int[]) itemLists[categoryBags[category]].elementAt(cursorIndex))[0]], 8, 5, 224, 80);
                            }
                        }
                    }
                    break;
                }
                if (key == GameCanvas.KEY_RIGHT) {
                    clearPending();
                    if (subState == 0) {
                        if (category != 2) {
                            category++;
                        } else {
                            category = 0;
                        }
                        listTop = 0;
                        cursorIndex = 0;
                        if (itemLists[categoryBags[category]].size() > 0) {
                            if (category == 0) {
                                setTicker(itemDescs[0][((int[]) itemLists[categoryBags[category]].elementAt(cursorIndex))[0]], 8, 5, 224, 80);
                                break;
                            }
                            if (category == 1) {
                                setTicker(itemDescs[1][((int[]) itemLists[categoryBags[category]].elementAt(cursorIndex))[0]], 8, 5, 224, 80);
                            }
                        }
                    }
                    break;
                }
                if (key == GameCanvas.KEY_SOFT_RIGHT) {
                    clearPending();
                    switch (subState) {
                        case 0:
                            // The page that was current before the sell list is restored. The shop
                            // menu cursor goes to entry 1, the entry that opens the sell list.
                            currentPage = prevPage;
                            openPage();
                            selectedIndex3 = 1;
                            engine.redrawField(graphics);
                            System.gc();
                            break;
                        default:
                            subState = 0;
                            break;
                    }
                }
                break;
            case -113:
                helpKeyPressed(key, 0);
                break;
            case -112:
                clearPending();
                if (isConfirmKey()) {
                    // Menu positions map to shop pages in this order: position 1 opens page 3,
                    // position 2 page 5, position 3 page 4, position 4 page 1 and position 5 page
                    // 2. shopMenuRow keeps the position so that backing out of the shop returns to
                    // it.
                    byte[] order = {0, 3, 5, 4, 1, 2};
                    shopMenuRow = selectedIndex3;
                    currentPage = order[selectedIndex3];
                    openPage();
                    selectedIndex3 = 0;
                    engine.redrawField(graphics);
                    // Prices opened from this list use rate 12, which is 1.2 × the list cost.
                    priceRate = 12;
                    System.gc();
                    break;
                }
                if (key == GameCanvas.KEY_SOFT_RIGHT) {
                    openMenu((byte) 0);
                    // This returns to the main menu with its cursor on entry 3, the entry that
                    // opens this list.
                    selectedIndex3 = 3;
                    break;
                }
                if (key == GameCanvas.KEY_UP) {
                    clearPending();
                    selectedIndex3--;
                    if (selectedIndex3 < 0) {
                        selectedIndex3 = (byte) (menuLabels.length - 1);
                    }
                    break;
                }
                if (key == GameCanvas.KEY_DOWN) {
                    clearPending();
                    selectedIndex3++;
                    if (selectedIndex3 > menuLabels.length - 1) {
                        selectedIndex3 = 0;
                    }
                }
                break;
            case -88:
                if (key == GameCanvas.KEY_UP) {
                    clearPending();
                    if (selectedIndex3 != 0) {
                        selectedIndex3--;
                    }
                    break;
                }
                if (key == GameCanvas.KEY_DOWN) {
                    clearPending();
                    // The slot cursor stops at 0 and at 3 without wrapping.
                    if (selectedIndex3 != 3) {
                        selectedIndex3++;
                    }
                    if (selectedIndex3 == 3) {
                        // On slot 3, items 56 to 60 select element index 0 to 4. Any other id
                        // keeps the previous element index, and animFrame restarts at 0.
                        if (equipped[slotOrder[selectedIndex2]][3] == 56) {
                            elementIndex = 0;
                        } else if (equipped[slotOrder[selectedIndex2]][3] == 57) {
                            elementIndex = 1;
                        } else if (equipped[slotOrder[selectedIndex2]][3] == 58) {
                            elementIndex = 2;
                        } else if (equipped[slotOrder[selectedIndex2]][3] == 59) {
                            elementIndex = 3;
                        } else if (equipped[slotOrder[selectedIndex2]][3] == 60) {
                            elementIndex = 4;
                        }
                        animFrame = 0;
                    }
                    break;
                }
                if (key == GameCanvas.KEY_SOFT_RIGHT) {
                    clearPending();
                    // Back returns to the party menu in state 111.
                    this.state = 111;
                    selectedIndex3 = 0;
                    canvas.arrowOffset = 0;
                    break;
                }
                if (isConfirmKey()) {
                    // The candidate list is built before the chosen slot of the selected member
                    // opens.
                    openEquipList();
                    collectEquipCandidates(slotOrder[selectedIndex2], selectedIndex3);
                }
                break;
            case -86:
                clearPending();
                // Only the -6 key confirms in this state. isConfirmKey is not consulted.
                if (key == GameCanvas.KEY_SOFT_LEFT) {
                    switch (epilogueStep) {
                        case 0:
                            switch (selectedIndex3) {
                                case 0:
                                    // Entry 0 is available only while flagCounters[5] is 0.
                                    // menuCounts[0][0] becomes 3 − flagCounters[7], so 1 recorded
                                    // gives 2. maxSms is set to 3, and step 6 asks for
                                    // confirmation.
                                    if (flagCounters[5] == 0) {
                                        chapterIndex = 0;
                                        previousStep = epilogueStep;
                                        equipmentIds[chapterIndex] = flagCounters[7];
                                        menuCounts[0][selectedIndex3] = (byte) (3 - flagCounters[7]);
                                        maxSms = 3;
                                        epilogueStep = 6;
                                    }
                                    break dispatch;
                                case 1:
                                    chapterIndex = selectedIndex3;
                                    epilogueStep = 1;
                                    smsReturn = 0;
                                    selectedIndex3 = 0;
                                    // menuCounts[1][0] becomes 2 − flagCounters[8].
                                    menuCounts[1][0] = (byte) (2 - flagCounters[8]);
                                    break;
                                case 2:
                                    // Entry 2 opens only while flagCounters[2] is 0.
                                    if (flagCounters[2] == 0) {
                                        chapterIndex = selectedIndex3;
                                        epilogueStep = 1;
                                        smsReturn = 0;
                                        selectedIndex3 = 0;
                                        break;
                                    }
                                    break dispatch;
                                case 3:
                                    // Entry 3 opens only while some member is below the cap. The
                                    // cap is 60 when flagCounters[4] is 1 and baseLevelCap when it is
                                    // 0.
                                    if (!allMembersReachLevel(60) && flagCounters[4] == 1 || !allMembersReachLevel(baseLevelCap) && flagCounters[4] == 0) {
                                        chapterIndex = selectedIndex3;
                                        epilogueStep = 1;
                                        smsReturn = 0;
                                        selectedIndex3 = 0;
                                        break;
                                    }
                                    break dispatch;
                                default:
                                    break dispatch;
                            }
                            // Only entries 1 to 3 reach this line after opening, because their
                            // plain break leaves only the inner switch. Refused entries exit
                            // through break dispatch without refreshing the text.
                            engine.showText(smsOffers[chapterIndex][1][selectedIndex3], 214);
                            engine.pageRows = 6;
                            break dispatch;
                        case 1:
                        case 3:
                            // Steps 1 and 3 go to the confirmation step 6 and remember where to
                            // return.
                            previousStep = epilogueStep;
                            epilogueStep = 6;
                            break dispatch;
                        case 6:
                            epilogueStep = 7;
                            // This picks the sub-step for step 7: 0 when chapter 2 has
                            // flagCounters[2] at 1, -3 when chapter 0 has flagCounters[5] at 1,
                            // and 1 otherwise.
                            if (chapterIndex == 2 && flagCounters[2] == 1) {
                                actionStep = 0;
                                break dispatch;
                            }
                            if (chapterIndex == 0 && flagCounters[5] == 1) {
                                actionStep = -3;
                                break dispatch;
                            }
                            actionStep = 1;
                            break dispatch;
                        case 7:
                            // While lockFlag is set, sub-step 5 falls back to 2 instead of
                            // finishing.
                            if (actionStep == 5 && lockFlag > 0) {
                                actionStep = 2;
                                break dispatch;
                            }
                            // Sub-step 16 ends the action, and the chapter decides where control
                            // goes next. actionStep is then set to -1, so a further confirm does
                            // nothing here.
                            if (actionStep == 16) {
                                inner: switch (chapterIndex) {
                                    case 0:
                                    case 2:
                                        // The chapter 0 menu reopens with its cursor on the entry
                                        // that was just completed.
                                        selectedIndex3 = chapterIndex;
                                        chapterIndex = 0;
                                        startStage(chapterIndex);
                                        selectedIndex2 = 0;
                                        animFrame = 0;
                                        subState = 0;
                                        engine.showText(smsOffers[chapterIndex][1][selectedIndex3], 214);
                                        engine.pageRows = 6;
                                        break;
                                    case 1:
                                        // smsReturn picks the screen that chapter 1 returns to: 1
                                        // leads to state -126, 2 to the shop list -121, 3 to 23, 4
                                        // to 21, 5 to 22 and 7 to the forge -82. smsReturnRow holds
                                        // the cursor to restore.
                                        switch (smsReturn) {
                                            case 0:
                                                selectedIndex3 = chapterIndex;
                                                chapterIndex = 0;
                                                startStage(chapterIndex);
                                                selectedIndex2 = 0;
                                                animFrame = 0;
                                                subState = 0;
                                                engine.showText(smsOffers[chapterIndex][1][selectedIndex3], 214);
                                                engine.pageRows = 6;
                                                break inner;
                                            case 1:
                                                this.state = -126;
                                                subState = 0;
                                                this.saveOrigin = 0;
                                                engine.redrawField(graphics);
                                                break inner;
                                            case 2:
                                                this.state = -121;
                                                canvas.frameTick = 0;
                                                selectedIndex3 = smsReturnRow;
                                                subState = 0;
                                                setTicker(itemDescs[pageCategories[currentPage]][shopStock[currentPage][selectedIndex3]], 38, 234, 164, 80);
                                                engine.redrawField(graphics);
                                                break inner;
                                            case 3:
                                                this.state = 23;
                                                subState = 0;
                                                engine.redrawField(graphics);
                                                break inner;
                                            case 4:
                                                this.state = 21;
                                                subState = 0;
                                                engine.redrawField(graphics);
                                                break inner;
                                            case 5:
                                                this.state = 22;
                                                subState = 0;
                                                engine.redrawField(graphics);
                                                break inner;
                                            case 7:
                                                this.state = -82;
                                                engine.redrawField(graphics);
                                                canvas.frameTick = 0;
                                                visibleRows = 3;
                                                // Forge pages 4 and 5 use recipe sets 0 and 1.
                                                if (currentPage == 4) {
                                                    forgeKind = 0;
                                                } else if (currentPage == 5) {
                                                    forgeKind = 1;
                                                }
                                                subState = 0;
                                                selectedIndex3 = smsReturnRow;
                                                break inner;
                                            default:
                                                break inner;
                                        }
                                    // Chapter 3 leads to state 55. reopenSmsMenu 1 makes state -23
                                    // reopen the chapter 0 menu instead of the field.
                                    case 3:
                                        returnToField();
                                        selectedIndex2 = 0;
                                        selectedIndex3 = 0;
                                        animFrame = 0;
                                        epilogueStep = 0;
                                        reopenSmsMenu = 1;
                                        battleResult = 0;
                                        this.state = 55;
                                        skipLevelUp = 1;
                                        break;
                                    case 4:
                                    case 6:
                                        returnToField();
                                        selectedIndex2 = 0;
                                        selectedIndex3 = 0;
                                        animFrame = 0;
                                        epilogueStep = 0;
                                        break;
                                    // Chapter 5 resumes a battle. Player units get [0] and [2]
                                    // refilled from [1] and [3], and then every cell loses its
                                    // temporary bonuses. Each bonus is subtracted before its
                                    // counter is zeroed. The other order would leave the stats
                                    // raised.
                                    case 5:
                                        resetTurn();
                                        animFrame = 0;
                                        battleRunning = true;
                                        currentIndex = -1;
                                        selectedUnit = 0;
                                        for (int i = 0; i < this.partySize; i++) {
                                            cellStats[i][0] = cellStats[i][1];
                                            cellStats[i][2] = cellStats[i][3];
                                            cellMap[i][3] = 0;
                                            animFrames[i] = 0;
                                        }
                                        for (int i = 0; i < cellMap.length; i++) {
                                            if (cellMap[i][3] != 4) {
                                                animFrames[i] = 0;
                                            }
                                        }
                                        for (int i = 0; i < cellMap.length; i++) {
                                            cellStats[i][5] -= defenseBoost[i];
                                            cellStats[i][4] -= attackBoost[i];
                                            defenseBoost[i] = 0;
                                            defenseBoostTurns[i] = 0;
                                            attackBoost[i] = 0;
                                            attackBoostTurns[i] = 0;
                                            statuses[i] = 0;
                                            statusTurns[i] = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                actionStep = -1;
                                break dispatch;
                            }
                            // Sub-steps 3, 0 and -3 return to the previous step on confirm. Other
                            // sub-steps ignore confirm here.
                            if (actionStep != 3 && actionStep != 0 && actionStep != -3) {
                                break dispatch;
                            }
                            epilogueStep = previousStep;
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == GameCanvas.KEY_SOFT_RIGHT) {
                    switch (epilogueStep) {
                        case 0:
                            openMenu((byte) 0);
                            selectedIndex3 = 0;
                            engine.redrawField(graphics);
                            break dispatch;
                        case 1:
                            switch (chapterIndex) {
                                case 1:
                                    switch (smsReturn) {
                                        case 0:
                                            selectedIndex3 = chapterIndex;
                                            chapterIndex = 0;
                                            startStage(chapterIndex);
                                            selectedIndex2 = 0;
                                            animFrame = 0;
                                            subState = 0;
                                            engine.showText(smsOffers[chapterIndex][1][selectedIndex3], 214);
                                            engine.pageRows = 6;
                                            break dispatch;
                                        case 1:
                                            this.state = -126;
                                            subState = 0;
                                            this.saveOrigin = 0;
                                            engine.redrawField(graphics);
                                            break dispatch;
                                        case 2:
                                            this.state = -121;
                                            canvas.frameTick = 0;
                                            selectedIndex3 = smsReturnRow;
                                            subState = 0;
                                            setTicker(itemDescs[pageCategories[currentPage]][shopStock[currentPage][selectedIndex3]], 38, 234, 164, 80);
                                            engine.redrawField(graphics);
                                            break dispatch;
                                        case 3:
                                            this.state = 23;
                                            subState = 0;
                                            engine.redrawField(graphics);
                                            break dispatch;
                                        case 4:
                                            this.state = 21;
                                            subState = 0;
                                            engine.redrawField(graphics);
                                            break dispatch;
                                        case 5:
                                            this.state = 22;
                                            subState = 0;
                                            engine.redrawField(graphics);
                                            break dispatch;
                                        case 7:
                                            this.state = -82;
                                            engine.redrawField(graphics);
                                            canvas.frameTick = 0;
                                            visibleRows = 3;
                                            if (currentPage == 4) {
                                                forgeKind = 0;
                                            } else if (currentPage == 5) {
                                                forgeKind = 1;
                                            }
                                            subState = 0;
                                            selectedIndex3 = smsReturnRow;
                                            break dispatch;
                                        default:
                                            break dispatch;
                                    }
                                default:
                                    selectedIndex3 = chapterIndex;
                                    chapterIndex = 0;
                                    startStage(chapterIndex);
                                    selectedIndex2 = 0;
                                    animFrame = 0;
                                    subState = 0;
                                    engine.showText(smsOffers[chapterIndex][1][selectedIndex3], 214);
                                    engine.pageRows = 6;
                                    break dispatch;
                            }
                        case 3:
                            switch (chapterIndex) {
                                case 4:
                                case 6:
                                    returnToField();
                                    selectedIndex2 = 0;
                                    selectedIndex3 = 0;
                                    animFrame = 0;
                                    epilogueStep = 0;
                                    break dispatch;
                                case 5:
                                    magicImage = null;
                                    this.state = 41;
                                    menuLabels = new String[]{"\u518d\u63a5\u518d\u52b1", "\u9000\u51fa\u6e38\u620f"};
                                    buttonCursor = 0;
                                    break dispatch;
                                default:
                                    break dispatch;
                            }
                        case 6:
                            // backToField 0 cancels back to the previous step. Any other value leaves
                            // for the field and clears backToField.
                            if (backToField == 0) {
                                epilogueStep = previousStep;
                                break dispatch;
                            }
                            returnToField();
                            selectedIndex2 = 0;
                            selectedIndex3 = 0;
                            animFrame = 0;
                            subState = 0;
                            backToField = 0;
                            break dispatch;
                        case 7:
                            // Back from step 7 works only at sub-step 5.
                            if (actionStep == 5) {
                                epilogueStep = previousStep;
                            }
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == GameCanvas.KEY_UP) {
                    switch (epilogueStep) {
                        case 0:
                        case 1:
                        case 2:
                            // Up and down cycle through the current chapter's entries, wrapping,
                            // and show the matching text.
                            if (selectedIndex3 != 0) {
                                selectedIndex3--;
                            } else {
                                selectedIndex3 = (byte) (smsOffers[chapterIndex][0].length - 1);
                            }
                            engine.showText(smsOffers[chapterIndex][1][selectedIndex3], 214);
                            engine.pageRows = 6;
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == GameCanvas.KEY_DOWN) {
                    switch (epilogueStep) {
                        case 0:
                        case 1:
                        case 2:
                            if (selectedIndex3 != smsOffers[chapterIndex][0].length - 1) {
                                selectedIndex3++;
                            } else {
                                selectedIndex3 = 0;
                            }
                            engine.showText(smsOffers[chapterIndex][1][selectedIndex3], 214);
                            engine.pageRows = 6;
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == GameCanvas.KEY_LEFT) {
                    // Left scrolls the dialog back by one page (pageRows lines) when at least
                    // that much is scrolled. pageIndex never goes below 1.
                    if (engine.scrollOffset >= engine.pageRows) {
                        engine.scrollOffset -= engine.pageRows;
                    }
                    if (pageIndex > 1) {
                        pageIndex--;
                    }
                    break;
                }
                if (key == GameCanvas.KEY_RIGHT) {
                    // Right asks refresh() for the next page (pageTurnAsked). pageIndex stops at pageCount.
                    engine.pageTurnAsked = true;
                    engine.refresh();
                    if (pageIndex < pageCount) {
                        pageIndex++;
                    }
                }
                break;
            case -82:
                if (key == GameCanvas.KEY_LEFT) {
                    switch (subState) {
                        case 0:
                            clearPending();
                            // Left and right pick one of four recipe groups, wrapping, and reset
                            // the list cursor and window.
                            if (selectedIndex2 != 0) {
                                selectedIndex2--;
                            } else {
                                selectedIndex2 = 3;
                            }
                            selectedIndex3 = 0;
                            topRow = 0;
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == GameCanvas.KEY_RIGHT) {
                    switch (subState) {
                        case 0:
                            clearPending();
                            if (selectedIndex2 != 3) {
                                selectedIndex2++;
                            } else {
                                selectedIndex2 = 0;
                            }
                            selectedIndex3 = 0;
                            topRow = 0;
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == GameCanvas.KEY_UP) {
                    clearPending();
                    switch (subState) {
                        case 0:
                            if (selectedIndex3 != 0) {
                                selectedIndex3--;
                            } else {
                                // Moving up from the first recipe wraps to the last and puts the
                                // window top at length − visibleRows. visibleRows is 3 when the forge
                                // opens.
                                selectedIndex3 = (byte) (forgeLists[forgeKind][selectedIndex2].length - 1);
                                topRow = (byte) (forgeLists[forgeKind][selectedIndex2].length - visibleRows);
                            }
                            if (selectedIndex3 < topRow) {
                                topRow--;
                            }
                            upPressed = 1;
                            break dispatch;
                        // subState 4 chooses the member who receives the crafted item. The cursor
                        // wraps over slotOrder.
                        case 4:
                            if (selectedIndex3 != 0) {
                                selectedIndex3--;
                                break dispatch;
                            }
                            selectedIndex3 = (byte) (slotOrder.length - 1);
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == GameCanvas.KEY_DOWN) {
                    clearPending();
                    switch (subState) {
                        case 0:
                            if (selectedIndex3 != forgeLists[forgeKind][selectedIndex2].length - 1) {
                                selectedIndex3++;
                            } else {
                                selectedIndex3 = 0;
                                topRow = 0;
                            }
                            if (selectedIndex3 - topRow >= visibleRows) {
                                topRow++;
                            }
                            downPressed = 1;
                            break dispatch;
                        case 4:
                            if (selectedIndex3 != slotOrder.length - 1) {
                                selectedIndex3++;
                                break dispatch;
                            }
                            selectedIndex3 = 0;
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (isConfirmKey()) {
                    clearPending();
                    switch (subState) {
                        case 0:
                            // Every material of the recipe is checked. recipes[recipe][0] holds
                            // the item ids and [1] the needed counts. A missing or short material
                            // sets subState 1 and ends the loop, so subState stays 2 only when every
                            // material passes.
                            for (int i = 0; i < recipes[forgeLists[forgeKind][selectedIndex2][selectedIndex3]][0].length; i++) {
                                int itemIndex;
                                if ((itemIndex = findItemIndex(6, recipes[forgeLists[forgeKind][selectedIndex2][selectedIndex3]][0][i])) == -1) {
                                    subState = 1;
                                    engine.redrawField(graphics);
                                    break;
                                }
                                if ((byte) ((int[]) itemLists[6].elementAt(itemIndex))[1]
                                        < recipes[forgeLists[forgeKind][selectedIndex2][selectedIndex3]][1][i]) {
                                    subState = 1;
                                    engine.redrawField(graphics);
                                    break;
                                }
                                subState = 2;
                            }
                            break dispatch;
                        case 1:
                            {
                                // This is the gold needed to buy the missing materials, priced
                                // from costTable row 1 at the current priceRate tenths. A material
                                // costing 20 at rate 12 is 24 each, so 3 needed with none owned
                                // adds 72.
                                int gainA = 0;
                                int gainB = 0;
                                for (int idx = 0; idx < recipes[forgeLists[forgeKind][selectedIndex2][selectedIndex3]][0].length; idx++) {
                                    int itemIndex;
                                    if ((itemIndex = findItemIndex(6, recipes[forgeLists[forgeKind][selectedIndex2][selectedIndex3]][0][idx])) == -1) {
                                        gainA += costTable[1][recipes[forgeLists[forgeKind][selectedIndex2][selectedIndex3]][0][idx]] * priceRate / 10
                                                * recipes[forgeLists[forgeKind][selectedIndex2][selectedIndex3]][1][idx];
                                    } else {
                                        byte owned;
                                        if ((owned = (byte) ((int[]) itemLists[6].elementAt(itemIndex))[1])
                                                >= recipes[forgeLists[forgeKind][selectedIndex2][selectedIndex3]][1][idx]) {
                                            // owned enough: nothing to pay for it
                                        } else {
                                            gainB += costTable[1][recipes[forgeLists[forgeKind][selectedIndex2][selectedIndex3]][0][idx]] * priceRate / 10
                                                    * (recipes[forgeLists[forgeKind][selectedIndex2][selectedIndex3]][1][idx] - owned);
                                        }
                                    }
                                }
                                // tradeAmount holds the gold total for the confirmation shown in
                                // subState 10.
                                tradeAmount = gainA + gainB;
                                subState = 10;
                                break dispatch;
                            }
                        case 2:
                            // craftedItem carries the id of the crafted item through the equip
                            // steps, and recipeRow keeps the recipe cursor to restore afterwards.
                            craftedItem = forgeLists[forgeKind][selectedIndex2][selectedIndex3];
                            recipeRow = selectedIndex3;
                            // The product is added and the full material counts removed. The check
                            // in subState 0 passed for every material.
                            addItemValue(1, forgeLists[forgeKind][selectedIndex2][selectedIndex3], 1);
                            for (int i = 0; i < recipes[forgeLists[forgeKind][selectedIndex2][selectedIndex3]][0].length; i++) {
                                consumeItemValue(6, recipes[forgeLists[forgeKind][selectedIndex2][selectedIndex3]][0][i], recipes[forgeLists[forgeKind][selectedIndex2][selectedIndex3]][1][i]);
                            }
                            subState = 3;
                            break dispatch;
                        case 3:
                            subState = 4;
                            slotOrder = engine.party;//the party to equip
                            // The mode 0 pass on all four members here is paired with a mode 1
                            // pass on all four on both ways out of subState 4. Changing one side
                            // requires changing the other.
                            for (int i = 0; i < 4; i++) {
                                applyEquipment(unitStats, i, 0);
                            }
                            selectedIndex3 = 0;
                            break dispatch;
                        case 4:
                            clearPending();
                            // The crafted item fits a member when its type equals the member id.
                            // It also fits when members 0 or 1 take types 4 or 6, or members 2 or
                            // 3 take types 5 or 7. Anything else shows subState 5.
                            if (slotOrder[selectedIndex3] != equipTypes[craftedItem]
                                    && (slotOrder[selectedIndex3] != 0 && slotOrder[selectedIndex3] != 1 || equipTypes[craftedItem] != 4 && equipTypes[craftedItem] != 6)
                                    && (slotOrder[selectedIndex3] != 2 && slotOrder[selectedIndex3] != 3 || equipTypes[craftedItem] != 5 && equipTypes[craftedItem] != 7)) {
                                subState = 5;
                                break dispatch;
                            }
                            // The member's [8] must reach the item's requiredLevels, otherwise
                            // subState 6.
                            if (unitStats[slotOrder[selectedIndex3]][8] >= requiredLevels[craftedItem]) {
                                int i = 0;
                                // The equipment slot follows from the item type: types 0 to 3 use slot
                                // 0, 4 and 5 use slot 1, 6 and 7 use slot 2. Any other type also
                                // uses slot 0.
                                if (equipTypes[craftedItem] != 0 && equipTypes[craftedItem] != 1 && equipTypes[craftedItem] != 2 && equipTypes[craftedItem] != 3) {
                                    if (equipTypes[craftedItem] != 4 && equipTypes[craftedItem] != 5) {
                                        if (equipTypes[craftedItem] == 6 || equipTypes[craftedItem] == 7) {
                                            i = 2;
                                        }
                                    } else {
                                        i = 1;
                                    }
                                } else {
                                    i = 0;
                                }
                                // The member's equipment bonus is taken off (mode 1), the item is
                                // swapped, and the bonus is put back on (mode 0), so the stats
                                // include the new piece. The new item leaves the inventory before
                                // the old one is returned. -1 marks an empty slot.
                                applyEquipment(unitStats, slotOrder[selectedIndex3], 1);
                                short oldItem = equipped[slotOrder[selectedIndex3]][i];
                                consumeItemValue(1, craftedItem, 1);
                                equipped[slotOrder[selectedIndex3]][i] = craftedItem;
                                if (oldItem != -1) {
                                    addItemValue(1, oldItem, 1);
                                }
                                applyEquipment(unitStats, slotOrder[selectedIndex3], 0);
                                subState = 0;
                                for (int i1 = 0; i1 < 4; i1++) {
                                    applyEquipment(unitStats, i1, 1);
                                }
                                selectedIndex3 = recipeRow;
                                engine.redrawField(graphics);
                                System.gc();
                                break dispatch;
                            }
                            subState = 6;
                            break dispatch;
                        case 5:
                        case 6:
                            subState = 4;
                            break dispatch;
                        case 10:
                            // The gold total is paid, the product added and the owned materials
                            // consumed. Materials not in the inventory at all are skipped, because
                            // the gold covered them.
                            if (gold >= tradeAmount) {
                                gold -= tradeAmount;
                                craftedItem = forgeLists[forgeKind][selectedIndex2][selectedIndex3];
                                recipeRow = selectedIndex3;
                                addItemValue(1, forgeLists[forgeKind][selectedIndex2][selectedIndex3], 1);
                                for (int i = 0; i < recipes[forgeLists[forgeKind][selectedIndex2][selectedIndex3]][0].length; i++) {
                                    int itemIndex;
                                    if ((itemIndex = findItemIndex(6, recipes[forgeLists[forgeKind][selectedIndex2][selectedIndex3]][0][i])) != -1) {
                                        byte owned = (byte) ((int[]) itemLists[6].elementAt(itemIndex))[1];
                                        if (recipes[forgeLists[forgeKind][selectedIndex2][selectedIndex3]][1][i] > owned) {
                                            consumeItemValue(6, recipes[forgeLists[forgeKind][selectedIndex2][selectedIndex3]][0][i], owned);
                                        } else {
                                            consumeItemValue(6, recipes[forgeLists[forgeKind][selectedIndex2][selectedIndex3]][0][i], recipes[forgeLists[forgeKind][selectedIndex2][selectedIndex3]][1][i]);
                                        }
                                    }
                                }
                                subState = 3;
                                engine.redrawField(graphics);
                                break dispatch;
                            }
                            // When gold is short, states 11 and 12 lead to the chapter 1 dialog
                            // with smsReturn 7, which returns to this recipe.
                            subState = 11;
                            engine.redrawField(graphics);
                            System.gc();
                            break dispatch;
                        case 11:
                            subState = 12;
                            break dispatch;
                        case 12:
                            chapterIndex = 1;
                            smsReturn = 7;
                            smsReturnRow = selectedIndex3;
                            startStage(chapterIndex);
                            selectedIndex3 = 0;
                            animFrame = 0;
                            engine.showText(smsOffers[chapterIndex][1][selectedIndex3], 214);
                            engine.pageRows = 6;
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == GameCanvas.KEY_SOFT_RIGHT) {
                    clearPending();
                    switch (subState) {
                        case 0:
                            openPage();
                            selectedIndex3 = 0;
                            selectedIndex2 = 0;
                            engine.redrawField(graphics);
                            System.gc();
                            break;
                        case 1:
                        case 11:
                            break;
                        case 4:
                            // Leaving the member choice applies mode 1 to all four members,
                            // matching the mode 0 pass made when subState 4 was entered.
                            for (int i = 0; i < 4; i++) {
                                applyEquipment(unitStats, i, 1);
                            }
                            selectedIndex3 = recipeRow;
                            subState = 0;
                            engine.redrawField(graphics);
                            System.gc();
                            break;
                        case 5:
                        case 6:
                            subState = 4;
                            break;
                        case 10:
                        case 12:
                            subState = 0;
                            engine.redrawField(graphics);
                            break;
                        default:
                            subState = 0;
                            break;
                    }
                }
                break;
            case -80:
                if (isConfirmKey()) {
                    clearPending();
                    switch (subState) {
                        case 0:
                            if (itemLists[4].size() > 0) {
                                switch (skillsFromBattle) {
                                    case 0:
                                        // Outside battle (skillsFromBattle 0) a skill needs fieldSkills 1
                                        // for its id, otherwise subState 3. Its cost is
                                        // skillCosts[skill][level − 1], where level is
                                        // skillLevels[owner][skill]. If that cost exceeds the
                                        // owner's [2], subState becomes 2.
                                        if (fieldSkills[((int[]) itemLists[4].elementAt(cursorIndex))[0]] == 1) {
                                            if (skillCosts[((int[]) itemLists[4].elementAt(cursorIndex))[0]][skillLevels[skillOwner][((int[]) itemLists[4]
                                                    .elementAt(cursorIndex))[0]] - 1] > unitStats[skillOwner][2]) {
                                                subState = 2;
                                                defaultIndex = selectedIndex2;
                                                break;
                                            }
                                            subState = 1;
                                            currentSkill = (byte) ((int[]) itemLists[4].elementAt(cursorIndex))[0];
                                            selectedIndex3 = 0;
                                            defaultIndex = selectedIndex2;
                                            break;
                                        }
                                        subState = 3;
                                        defaultIndex = selectedIndex2;
                                        break;
                                    case 1:
                                        // In battle the same cost is checked against the acting
                                        // unit's cellStats [2].
                                        if (skillCosts[((int[]) itemLists[4].elementAt(cursorIndex))[0]][skillLevels[skillOwner][((int[]) itemLists[4]
                                                .elementAt(cursorIndex))[0]] - 1] > cellStats[selectedUnit][2]) {
                                            subState = 2;
                                            defaultIndex = selectedIndex2;
                                            break;
                                        }
                                        defaultIndex = selectedIndex2;
                                        currentSkill = (byte) ((int[]) itemLists[4].elementAt(cursorIndex))[0];
                                        // skillTypes means: 0 targets one enemy, chosen in state
                                        // -72. 1 hits all enemies at once. 2 targets one ally,
                                        // chosen in state -75. 3 affects all allies at once.
                                        switch (skillTypes[currentSkill]) {
                                            case 0:
                                                this.state = -72;
                                                actionTable[selectedUnit][2] = 0;
                                                actionTable[selectedUnit][4] = (byte) currentSkill;
                                                // Enemies follow the player units in cellStats,
                                                // starting at partySize. The first enemy above 0 at
                                                // [0] becomes the default target. At least one such
                                                // enemy must exist, or the index leaves the table.
                                                this.enemyTarget = this.partySize;
                                                while (cellStats[this.enemyTarget][0] <= 0) {
                                                    this.enemyTarget++;
                                                }
                                                updateElementMatch(actionTable[selectedUnit][0], currentSkill, selectedUnit, this.enemyTarget);
                                                break dispatch;
                                            case 1:
                                                {
                                                    this.enemyTarget = this.partySize;
                                                    while (cellStats[this.enemyTarget][0] <= 0) {
                                                        this.enemyTarget++;
                                                    }
                                                    actionTable[selectedUnit][2] = 1;
                                                    actionTable[selectedUnit][4] = (byte) currentSkill;
                                                    actionTable[selectedUnit][1] = this.enemyTarget;
                                                    rollCritical(selectedUnit);
                                                    for (int slot = this.partySize; slot < cellMap.length; slot++) {
                                                        updateElementMatch(actionTable[selectedUnit][0], currentSkill, selectedUnit, slot);
                                                        actionTable[selectedUnit][6] = elementRates[elementRelation];
                                                        // Damage per enemy is (skill power + attacker [4] −
                                                        // target [5]) × element rate [6] / 10 × [7] / 10
                                                        // + rollRandom(5), truncated at each division. Power
                                                        // 30, [4] 20, [5] 10, rate 7 and [7] 10 give 40, then
                                                        // 28, then 28, plus the random part.
                                                        actionAmounts[selectedUnit][slot] = (skillPowers[actionTable[selectedUnit][4]][skillLevels[cellMap[selectedUnit][0]][actionTable[selectedUnit][4]] - 1]
                                                                + cellStats[selectedUnit][4] - cellStats[slot][5]) * actionTable[selectedUnit][6] / 10
                                                                * actionTable[selectedUnit][7] / 10 + rollRandom(5);
                                                    }
                                                    // Control moves to the next player unit that is
                                                    // above 0 at [0] and whose statuses is not 2.
                                                    // When no such unit is left, animation frames are
                                                    // cleared except for cells whose [3] is 4, and
                                                    // planMoves takes over. Otherwise the first living
                                                    // enemy is preselected again.
                                                    selectedUnit++;
                                                    while (selectedUnit <= this.partySize - 1 && (cellStats[selectedUnit][0] <= 0 || statuses[selectedUnit] == 2)) {
                                                        selectedUnit++;
                                                    }
                                                    if (selectedUnit > this.partySize - 1) {
                                                        for (int i = 0; i < cellMap.length; i++) {
                                                            if (cellMap[i][3] != 4) {
                                                                animFrames[i] = 0;
                                                            }
                                                        }
                                                        currentIndex = -1;
                                                        planMoves();
                                                        break dispatch;
                                                    }
                                                    this.enemyTarget = this.partySize;
                                                    while (cellStats[this.enemyTarget][0] <= 0) {
                                                        this.enemyTarget++;
                                                    }
                                                    resetTurn();
                                                    break dispatch;
                                                }
                                            case 2:
                                                this.state = -75;
                                                allyTarget = 0;
                                                while (cellStats[allyTarget][0] <= 0) {
                                                    allyTarget++;
                                                }
                                                actionTable[selectedUnit][2] = 2;
                                                actionTable[selectedUnit][4] = (byte) currentSkill;
                                                subState = 0;
                                                targetingItem = 0;
                                                break dispatch;
                                            case 3:
                                                actionTable[selectedUnit][2] = 3;
                                                actionTable[selectedUnit][4] = (byte) currentSkill;
                                                actionTable[selectedUnit][1] = selectedUnit;
                                                for (int i = 0; i < this.partySize; i++) {
                                                    // Each player unit is healed by power × that unit's
                                                    // [1] / 100. Power 30 on a unit with 200 gives 60.
                                                    actionAmounts[selectedUnit][i] = skillPowers[actionTable[selectedUnit][4]][skillLevels[cellMap[selectedUnit][0]][actionTable[selectedUnit][4]] - 1]
                                                            * cellStats[i][1] / 100;
                                                }
                                                selectedUnit++;
                                                while (selectedUnit <= this.partySize - 1 && (cellStats[selectedUnit][0] <= 0 || statuses[selectedUnit] == 2)) {
                                                    selectedUnit++;
                                                }
                                                if (selectedUnit > this.partySize - 1) {
                                                    for (int i = 0; i < cellMap.length; i++) {
                                                        if (cellMap[i][3] != 4) {
                                                            animFrames[i] = 0;
                                                        }
                                                    }
                                                    currentIndex = -1;
                                                    planMoves();
                                                    break dispatch;
                                                }
                                                this.enemyTarget = this.partySize;
                                                while (cellStats[this.enemyTarget][0] <= 0) {
                                                    this.enemyTarget++;
                                                }
                                                resetTurn();
                                                break dispatch;
                                            default:
                                                break dispatch;
                                        }
                                    default:
                                        break;
                                }
                            }
                            break dispatch;
                        case 1:
                            subState = 5;
                            applySpell(unitStats, slotOrder[selectedIndex3]);
                            break dispatch;
                        case 5:
                            selectedIndex2 = savedMember;
                            savedMember = selectedIndex2;
                            subState = 4;
                            selectedIndex3 = 2;
                            // This is the help line for the highlighted skill: its cost, then the
                            // two skillTexts texts around its power. The y position moves up by
                            // listOffsetY, which is 16 in battle and 0 in the party menu.
                            setTicker(new StringBuffer().append("\u6cd5\u529b\u6d88\u8017")
                                    .append(skillCosts[((int[]) itemLists[4].elementAt(cursorIndex))[0]][skillLevels[skillOwner][((int[]) itemLists[4]
                                    .elementAt(cursorIndex))[0]] - 1]).append("\u70b9 ")
                                    .append(skillTexts[((int[]) itemLists[4].elementAt(cursorIndex))[0]][0])
                                    .append(skillPowers[((int[]) itemLists[4].elementAt(cursorIndex))[0]][skillLevels[skillOwner][((int[]) itemLists[4]
                                    .elementAt(cursorIndex))[0]] - 1])
                                    .append(skillTexts[((int[]) itemLists[4].elementAt(cursorIndex))[0]][1]).toString(), 60,
                                    233 - listOffsetY, 120, 80);
                            break dispatch;
                        default:
                            if (skillsFromBattle == 0) {
                                selectedIndex2 = savedMember;
                                savedMember = selectedIndex2;
                                subState = 4;
                                break dispatch;
                            }
                            subState = 0;
                            break dispatch;
                    }
                }
                if (key == GameCanvas.KEY_SOFT_RIGHT) {
                    clearPending();
                    switch (subState) {
                        case 0:
                            if (skillsFromBattle == 0) {
                                openMenu((byte) 1);
                                selectedIndex2 = savedMember;
                                selectedIndex3 = 2;
                                break dispatch;
                            }
                            resetTurn();
                            selectedIndex2 = 7;
                            break dispatch;
                        case 1:
                            selectedIndex3 = 2;
                            if (skillsFromBattle == 0) {
                                selectedIndex2 = savedMember;
                                savedMember = selectedIndex2;
                                subState = 4;
                            }
                            break dispatch;
                        default:
                            if (skillsFromBattle == 0) {
                                selectedIndex2 = savedMember;
                                savedMember = selectedIndex2;
                                subState = 4;
                                break dispatch;
                            }
                            subState = 0;
                            break dispatch;
                    }
                }
                if (key == GameCanvas.KEY_LEFT) {
                    switch (subState) {
                        case 0:
                            clearPending();
                            listTop = 0;
                            cursorIndex = 0;
                            // Left and right switch to the member's other element and rebuild list 4,
                            // with cursor and window reset.
                            toggleElement(skillOwner);
                            itemLists[4].removeAllElements();
                            collectSpells(skillOwner, selectedIndex2);
                            if (itemLists[4].size() > 0) {
                                setTicker(new StringBuffer().append("\u6cd5\u529b\u6d88\u8017")
                                        .append(skillCosts[((int[]) itemLists[4].elementAt(cursorIndex))[0]][skillLevels[skillOwner][((int[]) itemLists[4]
                                        .elementAt(cursorIndex))[0]] - 1]).append("\u70b9 ")
                                        .append(skillTexts[((int[]) itemLists[4].elementAt(cursorIndex))[0]][0])
                                        .append(skillPowers[((int[]) itemLists[4].elementAt(cursorIndex))[0]][skillLevels[skillOwner][((int[]) itemLists[4]
                                        .elementAt(cursorIndex))[0]] - 1])
                                        .append(skillTexts[((int[]) itemLists[4].elementAt(cursorIndex))[0]][1]).toString(), 60,
                                        233 - listOffsetY, 120, 80);
                            }
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == GameCanvas.KEY_RIGHT) {
                    switch (subState) {
                        case 0:
                            clearPending();
                            listTop = 0;
                            cursorIndex = 0;
                            toggleElement(skillOwner);
                            itemLists[4].removeAllElements();
                            collectSpells(skillOwner, selectedIndex2);
                            if (itemLists[4].size() > 0) {
                                setTicker(new StringBuffer().append("\u6cd5\u529b\u6d88\u8017")
                                        .append(skillCosts[((int[]) itemLists[4].elementAt(cursorIndex))[0]][skillLevels[skillOwner][((int[]) itemLists[4]
                                        .elementAt(cursorIndex))[0]] - 1]).append("\u70b9 ")
                                        .append(skillTexts[((int[]) itemLists[4].elementAt(cursorIndex))[0]][0])
                                        .append(skillPowers[((int[]) itemLists[4].elementAt(cursorIndex))[0]][skillLevels[skillOwner][((int[]) itemLists[4]
                                        .elementAt(cursorIndex))[0]] - 1])
                                        .append(skillTexts[((int[]) itemLists[4].elementAt(cursorIndex))[0]][1]).toString(), 60,
                                        233 - listOffsetY, 120, 80);
                            }
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == GameCanvas.KEY_UP) {
                    clearPending();
                    switch (subState) {
                        case 0:
                            if (itemLists[4].size() > 0) {
                                if (cursorIndex != 0) {
                                    cursorIndex--;
                                } else {
                                    cursorIndex = (byte) (itemLists[4].size() - 1);
                                    listTop = (byte) (itemLists[4].size() < listRows ? 0 : itemLists[4].size() - listRows);
                                }
                                if (cursorIndex < listTop) {
                                    listTop = cursorIndex;
                                }
                                // With a single skill, the cursor stays on entry 0, whose help
                                // line was already set. The line is rebuilt only for two or more
                                // skills.
                                if (itemLists[4].size() > 1) {
                                    setTicker(new StringBuffer().append("\u6cd5\u529b\u6d88\u8017")
                                            .append(skillCosts[((int[]) itemLists[4].elementAt(cursorIndex))[0]][skillLevels[skillOwner][((int[]) itemLists[4]
                                            .elementAt(cursorIndex))[0]] - 1]).append("\u70b9 ")
                                            .append(skillTexts[((int[]) itemLists[4].elementAt(cursorIndex))[0]][0])
                                            .append(skillPowers[((int[]) itemLists[4].elementAt(cursorIndex))[0]][skillLevels[skillOwner][((int[]) itemLists[4]
                                            .elementAt(cursorIndex))[0]] - 1])
                                            .append(skillTexts[((int[]) itemLists[4].elementAt(cursorIndex))[0]][1]).toString(),
                                            60, 233 - listOffsetY, 120, 80);
                                }
                            }
                            upPressed = 1;
                            break dispatch;
                        case 1:
                            // Only outside battle and for ally skills (type 2) does subState 1 pick
                            // a target member.
                            if (skillsFromBattle == 0 && skillTypes[currentSkill] == 2) {
                                if (selectedIndex3 != 0) {
                                    selectedIndex3--;
                                } else {
                                    selectedIndex3 = (byte) (slotOrder.length - 1);
                                }
                            }
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == GameCanvas.KEY_DOWN) {
                    clearPending();
                    switch (subState) {
                        case 0:
                            if (itemLists[4].size() > 0) {
                                clearPending();
                                if (cursorIndex != itemLists[4].size() - 1) {
                                    cursorIndex++;
                                } else {
                                    cursorIndex = 0;
                                    listTop = 0;
                                }
                                if (cursorIndex >= listRows + listTop) {
                                    listTop = cursorIndex - listRows + 1;
                                }
                                if (itemLists[4].size() > 1) {
                                    setTicker(new StringBuffer().append("\u6cd5\u529b\u6d88\u8017")
                                            .append(skillCosts[((int[]) itemLists[4].elementAt(cursorIndex))[0]][skillLevels[skillOwner][((int[]) itemLists[4]
                                            .elementAt(cursorIndex))[0]] - 1]).append("\u70b9 ")
                                            .append(skillTexts[((int[]) itemLists[4].elementAt(cursorIndex))[0]][0])
                                            .append(skillPowers[((int[]) itemLists[4].elementAt(cursorIndex))[0]][skillLevels[skillOwner][((int[]) itemLists[4]
                                            .elementAt(cursorIndex))[0]] - 1])
                                            .append(skillTexts[((int[]) itemLists[4].elementAt(cursorIndex))[0]][1]).toString(),
                                            60, 233 - listOffsetY, 120, 80);
                                }
                            }
                            downPressed = 1;
                            break;
                        case 1:
                            if (skillsFromBattle == 0 && skillTypes[currentSkill] == 2) {
                                if (selectedIndex3 != slotOrder.length - 1) {
                                    selectedIndex3++;
                                    break;
                                }
                                selectedIndex3 = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case -79:
                // Keys 1 and 3 (codes 49 and 51) close the list only from the page they open,
                // while -7 always closes it. Closing drops the quest texts so they can be
                // collected.
                if (key == Canvas.KEY_NUM1) {
                    if (questTab == 0) {
                        bannerTimer = 1;
                        returnToField();
                        mainQuestNames = null;
                        mainQuestTexts = null;
                        sideQuestNames = null;
                        sideQuestTexts = null;
                        System.gc();
                        visibleRows = 4;
                        selectedIndex3 = 0;
                        clearPending();
                    }
                    break;
                }
                if (key == Canvas.KEY_NUM3) {
                    if (questTab == 1) {
                        bannerTimer = 1;
                        returnToField();
                        mainQuestNames = null;
                        mainQuestTexts = null;
                        sideQuestNames = null;
                        sideQuestTexts = null;
                        System.gc();
                        visibleRows = 4;
                        selectedIndex3 = 0;
                        clearPending();
                    }
                    break;
                }
                if (key == GameCanvas.KEY_SOFT_RIGHT) {
                    bannerTimer = 1;
                    returnToField();
                    mainQuestNames = null;
                    mainQuestTexts = null;
                    sideQuestNames = null;
                    sideQuestTexts = null;
                    System.gc();
                    visibleRows = 4;
                    selectedIndex3 = 0;
                    clearPending();
                    break;
                }
                if (key == GameCanvas.KEY_UP) {
                    clearPending();
                    if (questTab == 0) {
                        if (selectedIndex3 > 0) {
                            selectedIndex3--;
                            engine.showText(mainQuestTexts[selectedIndex3], 184);
                            engine.pageRows = 4;
                        }
                        // This keeps the main-list window in step with the cursor. visibleRows is 4
                        // rows.
                        if (selectedIndex3 < topRow) {
                            topRow--;
                            engine.showText(mainQuestTexts[selectedIndex3], 184);
                            engine.pageRows = 4;
                        }
                    } else {
                        clearPending();
                        if (cursorIndex != 0) {
                            cursorIndex--;
                            // Entries whose [1] is -2 have no text, so the previous text stays.
                            if (itemLists[5].size() != 0 && (byte) ((int[]) itemLists[5].elementAt(cursorIndex))[1] != -2) {
                                engine.showText(sideQuestTexts[(byte) ((int[]) itemLists[5].elementAt(cursorIndex))[0]][(byte) ((int[]) itemLists[5]
                                        .elementAt(cursorIndex))[1]], 184);
                                engine.pageRows = 4;
                            }
                        }
                        if (cursorIndex < listTop) {
                            listTop = cursorIndex;
                        }
                    }
                    upPressed = 1;
                    break;
                }
                if (key == GameCanvas.KEY_DOWN) {
                    clearPending();
                    if (questTab == 0) {
                        if (selectedIndex3 < mainQuestIds.length - 1) {
                            selectedIndex3++;
                            engine.showText(mainQuestTexts[selectedIndex3], 184);
                            engine.pageRows = 4;
                        }
                        if (selectedIndex3 - topRow >= visibleRows) {
                            topRow++;
                            engine.showText(mainQuestTexts[selectedIndex3], 184);
                            engine.pageRows = 4;
                        }
                    } else {
                        clearPending();
                        if (cursorIndex != itemLists[5].size() - 1) {
                            cursorIndex++;
                            if (itemLists[5].size() != 0 && (byte) ((int[]) itemLists[5].elementAt(cursorIndex))[1] != -2) {
                                engine.showText(sideQuestTexts[(byte) ((int[]) itemLists[5].elementAt(cursorIndex))[0]][(byte) ((int[]) itemLists[5]
                                        .elementAt(cursorIndex))[1]], 184);
                                engine.pageRows = 4;
                            }
                        }
                        if (cursorIndex >= listRows + listTop) {
                            listTop = cursorIndex - listRows + 1;
                        }
                    }
                    downPressed = 1;
                    break;
                }
                // Left and right toggle between the main list (questTab 0) and the side list
                // (1). The cursor setup below belongs to the page being switched to.
                if (key != GameCanvas.KEY_LEFT && key != GameCanvas.KEY_RIGHT) {
                    break;
                }
                clearPending();
                if (questTab == 1) {
                    visibleRows = 4;
                    // The main list opens on its last entry, with the window top three rows
                    // earlier. mainQuestCount 6 selects row 5 with top 3.
                    selectedIndex3 = (byte) (mainQuestCount - 1);
                    if (mainQuestCount > 2) {
                        topRow = (byte) (mainQuestCount - 1 - 2);
                    } else {
                        topRow = 0;
                    }
                    engine.showText(mainQuestTexts[(byte) (mainQuestCount - 1)], 184);
                    engine.pageRows = 4;
                } else {
                    listTop = 0;
                    cursorIndex = 0;
                    listRows = 4;
                    if (itemLists[5].size() != 0 && (byte) ((int[]) itemLists[5].elementAt(cursorIndex))[1] != -2) {
                        engine.showText(sideQuestTexts[(byte) ((int[]) itemLists[5].elementAt(cursorIndex))[0]][(byte) ((int[]) itemLists[5]
                                .elementAt(cursorIndex))[1]], 184);
                        engine.pageRows = 4;
                    }
                }
                if (questTab != 1) {
                    questTab = 1;
                    break;
                }
                questTab = 0;
                break;
            case -75:
                clearPending();
                if (isConfirmKey()) {
                    switch (subState) {
                        case 0:
                            if (targetingItem == 1) {
                                // These checks apply to the chosen ally, by the item id at [5].
                                // Ids 8 and 9 need the target's [0] at or below 0, otherwise
                                // subState 1. Ids 0 to 2 need [0] to differ from [1]. Ids 4 to 6
                                // need [2] to differ from [3]. Ids 3 and 7 need either pair to
                                // differ. A failed pair check shows subState 8.
                                if (actionTable[selectedUnit][5] != 9 && actionTable[selectedUnit][5] != 8 || cellStats[allyTarget][0] <= 0) {
                                    if (actionTable[selectedUnit][5] != 0 && actionTable[selectedUnit][5] != 1 && actionTable[selectedUnit][5] != 2
                                            || cellStats[allyTarget][0] != cellStats[allyTarget][1]) {
                                        if (actionTable[selectedUnit][5] != 4 && actionTable[selectedUnit][5] != 5 && actionTable[selectedUnit][5] != 6
                                                || cellStats[allyTarget][2] != cellStats[allyTarget][3]) {
                                            if (actionTable[selectedUnit][5] != 3 && actionTable[selectedUnit][5] != 7 || cellStats[allyTarget][0] != cellStats[allyTarget][1]
                                                    || cellStats[allyTarget][2] != cellStats[allyTarget][3]) {
                                                // The item is taken from list 0 now and recorded in
                                                // reservedItems. The battle-end handling returns
                                                // every entry still flagged 1.
                                                reservedItems[selectedUnit][0] = 1;
                                                reservedItems[selectedUnit][1] = actionTable[selectedUnit][5];
                                                consumeItemValue(0, reservedItems[selectedUnit][1], 1);
                                                actionTable[selectedUnit][1] = allyTarget;
                                                selectedUnit++;
                                                while (selectedUnit <= this.partySize - 1 && cellStats[selectedUnit][0] <= 0) {
                                                    selectedUnit++;
                                                }
                                                if (selectedUnit > this.partySize - 1) {
                                                    for (int i = 0; i < cellMap.length; i++) {
                                                        if (cellMap[i][3] != 4) {
                                                            animFrames[i] = 0;
                                                        }
                                                    }
                                                    currentIndex = -1;
                                                    planMoves();
                                                    clearPending();
                                                    break dispatch;
                                                }
                                                this.enemyTarget = this.partySize;
                                                while (cellStats[this.enemyTarget][0] <= 0) {
                                                    this.enemyTarget++;
                                                }
                                                resetTurn();
                                                clearPending();
                                                break dispatch;
                                            }
                                            subState = 8;
                                            break dispatch;
                                        }
                                        subState = 8;
                                        break dispatch;
                                    }
                                    subState = 8;
                                    break dispatch;
                                }
                                subState = 1;
                                break dispatch;
                            }
                            if (targetingItem == 0) {
                                // Skill 7 rejects a target whose [0] equals its [1], and skill 9
                                // rejects a target above 0. Skills 14 and 17 store their power as
                                // a fixed amount. Skills 7 and 9 store a percentage of the
                                // target's [1]. Other ally skills store nothing here.
                                if (actionTable[selectedUnit][4] == 7 && cellStats[allyTarget][0] == cellStats[allyTarget][1]) {
                                    subState = 1;
                                } else if (actionTable[selectedUnit][4] == 9 && cellStats[allyTarget][0] > 0) {
                                    subState = 1;
                                } else {
                                    actionTable[selectedUnit][1] = allyTarget;
                                    if (actionTable[selectedUnit][4] != 7 && actionTable[selectedUnit][4] != 9) {
                                        if (actionTable[selectedUnit][4] == 14 || actionTable[selectedUnit][4] == 17) {
                                            actionAmounts[selectedUnit][actionTable[selectedUnit][1]] = skillPowers[actionTable[selectedUnit][4]][skillLevels[cellMap[selectedUnit][0]][actionTable[selectedUnit][4]] - 1];
                                        }
                                    } else {
                                        actionAmounts[selectedUnit][actionTable[selectedUnit][1]] = skillPowers[actionTable[selectedUnit][4]][skillLevels[cellMap[selectedUnit][0]][actionTable[selectedUnit][4]] - 1]
                                                * cellStats[actionTable[selectedUnit][1]][1] / 100;
                                    }
                                    // The do-while advances the current unit at least once before
                                    // skipping units at or below 0.
                                    do {
                                        selectedUnit++;
                                    } while (selectedUnit <= this.partySize - 1 && cellStats[selectedUnit][0] <= 0);
                                    if (selectedUnit > this.partySize - 1) {
                                        for (int i = 0; i < cellMap.length; i++) {
                                            if (cellMap[i][3] != 4) {
                                                animFrames[i] = 0;
                                            }
                                        }
                                        currentIndex = -1;
                                        planMoves();
                                        clearPending();
                                    } else {
                                        this.enemyTarget = this.partySize;
                                        while (cellStats[this.enemyTarget][0] <= 0) {
                                            this.enemyTarget++;
                                        }
                                        resetTurn();
                                        clearPending();
                                    }
                                }
                            }
                            break dispatch;
                        case 1:
                        case 8:
                            subState = 0;
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == GameCanvas.KEY_UP) {
                    // The ally cursor stops at 0 and at partySize − 1 without wrapping.
                    if (subState == 0 && allyTarget != 0) {
                        allyTarget--;
                    }
                    break;
                }
                if (key == GameCanvas.KEY_DOWN) {
                    if (subState == 0 && allyTarget != this.partySize - 1) {
                        allyTarget++;
                    }
                    break;
                }
                if (key == GameCanvas.KEY_SOFT_RIGHT) {
                    clearPending();
                    if (subState == 0) {
                        // targetingItem 1 means the ally pick came from the item list (state 25).
                        // Otherwise it came from a skill and returns to the battle skill list.
                        if (targetingItem == 1) {
                            listOffsetY = 20;
                            this.state = 25;
                            listRows = 8;
                            canvas.frameTick = 0;
                            if (itemLists[pageBags[currentPage]].size() > 0) {
                                setTicker(itemDescs[pageCategories[currentPage]][((int[]) itemLists[pageBags[currentPage]].elementAt(cursorIndex))[0]], 40, 233 - listOffsetY, 166, 80);
                            }
                            break;
                        }
                        actionTable[selectedUnit][0] = 1;
                        actionTable[selectedUnit][3] = 2;
                        this.state = -80;
                        listOffsetY = 16;
                        System.gc();
                        skillsFromBattle = 1;
                        canvas.frameTick = 0;
                        subState = 0;
                        allyTarget = 0;
                        if (itemLists[4].size() > 0) {
                            setTicker(new StringBuffer().append("\u6cd5\u529b\u6d88\u8017")
                                    .append(skillCosts[((int[]) itemLists[4].elementAt(cursorIndex))[0]][skillLevels[skillOwner][((int[]) itemLists[4]
                                    .elementAt(cursorIndex))[0]] - 1]).append("\u70b9 ")
                                    .append(skillTexts[((int[]) itemLists[4].elementAt(cursorIndex))[0]][0])
                                    .append(skillPowers[((int[]) itemLists[4].elementAt(cursorIndex))[0]][skillLevels[skillOwner][((int[]) itemLists[4]
                                    .elementAt(cursorIndex))[0]] - 1])
                                    .append(skillTexts[((int[]) itemLists[4].elementAt(cursorIndex))[0]][1]).toString(), 60,
                                    233 - listOffsetY, 120, 80);
                        }
                    }
                }
                break;
            case -72:
                if (isConfirmKey()) {
                    actionTable[selectedUnit][1] = this.enemyTarget;
                    rollCritical(selectedUnit);
                    updateElementMatch(actionTable[selectedUnit][0], currentSkill, selectedUnit, this.enemyTarget);
                    actionTable[selectedUnit][6] = elementRates[elementRelation];
                    if (actionTable[selectedUnit][0] == 0) {
                        // Plain attack damage is (attacker [4] − target [5]) × hit / 10 ×
                        // damageFactors × [7] / 10 + rollRandom(5). Values 30 and 10, hit 9,
                        // damageFactors 2 and [7] 10 give 20, then 18, then 36, then 36, plus the
                        // random part.
                        actionAmounts[selectedUnit][actionTable[selectedUnit][1]] = (cellStats[selectedUnit][4] - cellStats[actionTable[selectedUnit][1]][5]) * actionTable[selectedUnit][6] / 10 * damageFactors[cellMap[selectedUnit][0]] * actionTable[selectedUnit][7]
                                / 10 + rollRandom(5);
                    } else if (actionTable[selectedUnit][0] == 1) {
                        actionAmounts[selectedUnit][actionTable[selectedUnit][1]] = (skillPowers[actionTable[selectedUnit][4]][skillLevels[cellMap[selectedUnit][0]][actionTable[selectedUnit][4]] - 1] + cellStats[selectedUnit][4]
                                - cellStats[actionTable[selectedUnit][1]][5]) * actionTable[selectedUnit][6] / 10 * actionTable[selectedUnit][7] / 10 + rollRandom(5);
                    }
                    selectedUnit++;
                    while (selectedUnit <= this.partySize - 1 && (cellStats[selectedUnit][0] <= 0 || statuses[selectedUnit] == 2)) {
                        selectedUnit++;
                    }
                    if (selectedUnit > this.partySize - 1) {
                        for (int i = 0; i < cellMap.length; i++) {
                            if (cellMap[i][3] != 4) {
                                animFrames[i] = 0;
                            }
                        }
                        currentIndex = -1;
                        planMoves();
                        clearPending();
                    } else {
                        this.enemyTarget = this.partySize;
                        while (cellStats[this.enemyTarget][0] <= 0) {
                            this.enemyTarget++;
                        }
                        resetTurn();
                        clearPending();
                    }
                    clearPending();
                    break;
                }
                if (key == GameCanvas.KEY_UP) {
                    clearPending();
                    // This steps to the previous or next enemy, skipping those at or below 0. It
                    // stops after a full lap back to the starting target.
                    byte start = this.enemyTarget;
                    if (this.enemyTarget >= 0) {
                        selectPrevious();
                        do {
                            if (cellStats[this.enemyTarget][0] > 0) {
                                break;
                            }
                            selectPrevious();
                        } while (this.enemyTarget != start);
                    }
                    break;
                }
                if (key == GameCanvas.KEY_DOWN) {
                    clearPending();
                    byte start = this.enemyTarget;
                    if (this.enemyTarget >= 0) {
                        selectNext();
                        do {
                            if (cellStats[this.enemyTarget][0] > 0) {
                                break;
                            }
                            selectNext();
                        } while (this.enemyTarget != start);
                    }
                    break;
                }
                if (key == GameCanvas.KEY_SOFT_RIGHT) {
                    if (actionTable[selectedUnit][0] == 1) {
                        actionTable[selectedUnit][0] = 1;
                        actionTable[selectedUnit][3] = 2;
                        this.state = -80;
                        listOffsetY = 16;
                        skillsFromBattle = 1;
                        canvas.frameTick = 0;
                        if (itemLists[4].size() > 0) {
                            setTicker(new StringBuffer().append("\u6cd5\u529b\u6d88\u8017")
                                    .append(skillCosts[((int[]) itemLists[4].elementAt(cursorIndex))[0]][skillLevels[skillOwner][((int[]) itemLists[4]
                                    .elementAt(cursorIndex))[0]] - 1]).append("\u70b9 ")
                                    .append(skillTexts[((int[]) itemLists[4].elementAt(cursorIndex))[0]][0])
                                    .append(skillPowers[((int[]) itemLists[4].elementAt(cursorIndex))[0]][skillLevels[skillOwner][((int[]) itemLists[4]
                                    .elementAt(cursorIndex))[0]] - 1])
                                    .append(skillTexts[((int[]) itemLists[4].elementAt(cursorIndex))[0]][1]).toString(), 60,
                                    233 - listOffsetY, 120, 80);
                        }
                    } else {
                        resetTurn();
                    }
                    clearPending();
                }
                break;
            case -70:
                // With statuses 2 or 3 the unit gets no command menu. Confirm records action
                // [2] as 1 with [5] as 0 and moves on, and -7 can still step back.
                if (statuses[selectedUnit] != 3 && statuses[selectedUnit] != 2) {
                    if (isConfirmKey()) {
                        if (subState == 0) {
                            // The command cursor is a cross around 6: 9 is above, 10 below, 8 left
                            // and 7 right. Each direction leads out from 6, and the opposite
                            // direction leads back.
                            switch (selectedIndex2) {
                                case 6:
                                    for (int i = 0; i < animFrames.length; i++) {
                                        if (cellMap[i][3] != 4) {
                                            animFrames[i] = 0;
                                        }
                                    }
                                    actionTable[selectedUnit][0] = 0;
                                    actionTable[selectedUnit][3] = 1;
                                    this.state = -72;
                                    this.enemyTarget = this.partySize;
                                    while (cellStats[this.enemyTarget][0] <= 0) {
                                        this.enemyTarget++;
                                    }
                                    updateElementMatch(actionTable[selectedUnit][0], currentSkill, selectedUnit, this.enemyTarget);
                                    break dispatch;
                                case 7:
                                    // A unit whose damageFactors is 2 cannot open its skills, and
                                    // subState 1 reports this. Equipping item 59 sets that value.
                                    if (damageFactors[cellMap[selectedUnit][0]] == 2) {
                                        subState = 1;
                                        break dispatch;
                                    }
                                    itemLists[4].removeAllElements();
                                    skillOwner = (byte) cellMap[selectedUnit][0];
                                    selectFirstElement(cellMap[selectedUnit][0]);
                                    collectSpells(skillOwner, selectedIndex2);
                                    actionTable[selectedUnit][0] = 1;
                                    actionTable[selectedUnit][3] = 2;
                                    this.state = -80;
                                    listOffsetY = 16;
                                    skillsFromBattle = 1;
                                    listTop = 0;
                                    cursorIndex = 0;
                                    listRows = 4;
                                    canvas.frameTick = 0;
                                    if (itemLists[4].size() > 0) {
                                        setTicker(new StringBuffer().append("\u6cd5\u529b\u6d88\u8017")
                                                .append(skillCosts[((int[]) itemLists[4].elementAt(cursorIndex))[0]][skillLevels[skillOwner][((int[]) itemLists[4]
                                                .elementAt(cursorIndex))[0]] - 1]).append("\u70b9 ")
                                                .append(skillTexts[((int[]) itemLists[4].elementAt(cursorIndex))[0]][0])
                                                .append(skillPowers[((int[]) itemLists[4].elementAt(cursorIndex))[0]][skillLevels[skillOwner][((int[]) itemLists[4]
                                                .elementAt(cursorIndex))[0]] - 1])
                                                .append(skillTexts[((int[]) itemLists[4].elementAt(cursorIndex))[0]][1])
                                                .toString(), 60, 233 - listOffsetY, 120, 80);
                                    }
                                    break dispatch;
                                case 8:
                                    // The shop opened from battle uses rate 15 (1.5 × cost) and a
                                    // 7-row window. shopBlocked 1 disables it.
                                    if (this.shopBlocked != 1) {
                                        priceRate = 15;
                                        this.state = -121;
                                        currentPage = 0;
                                        fromBattle = 1;
                                        canvas.frameTick = 0;
                                        selectedIndex3 = 0;
                                        topRow = 0;
                                        visibleRows = 7;
                                        subState = 0;
                                        setTicker(itemDescs[pageCategories[currentPage]][shopStock[currentPage][selectedIndex3]], 38, 234, 164, 80);
                                    }
                                    break dispatch;
                                case 9:
                                    listOffsetY = 20;
                                    openItemMenu();
                                    actionTable[selectedUnit][0] = 2;
                                    actionTable[selectedUnit][3] = 0;
                                    itemsFromBattle = 1;
                                    listRows = 8;
                                    break dispatch;
                                case 10:
                                    // A scripted battle (battleKind 1) disables command 10 (flee).
                                    if (battleKind == 0) {
                                        actionTable[selectedUnit][0] = 3;
                                        selectedUnit++;
                                        while (selectedUnit <= this.partySize - 1 && (cellStats[selectedUnit][0] <= 0 || statuses[selectedUnit] == 2)) {
                                            selectedUnit++;
                                        }
                                        if (selectedUnit > this.partySize - 1) {
                                            for (int i = 0; i < cellMap.length; i++) {
                                                if (cellMap[i][3] != 4) {
                                                    animFrames[i] = 0;
                                                }
                                            }
                                            currentIndex = -1;
                                            planMoves();
                                            clearPending();
                                        } else {
                                            this.enemyTarget = this.partySize;
                                            while (cellStats[this.enemyTarget][0] <= 0) {
                                                this.enemyTarget++;
                                            }
                                            resetTurn();
                                            clearPending();
                                        }
                                    }
                                    break dispatch;
                                default:
                                    break dispatch;
                            }
                        }
                        subState = 0;
                        break;
                    }
                    if (key == GameCanvas.KEY_UP) {
                        clearPending();
                        if (selectedIndex2 == 6) {
                            selectedIndex2 = 9;
                            break;
                        }
                        if (selectedIndex2 == 10) {
                            selectedIndex2 = 6;
                        }
                        break;
                    }
                    if (key == GameCanvas.KEY_DOWN) {
                        clearPending();
                        if (selectedIndex2 == 9) {
                            selectedIndex2 = 6;
                            break;
                        }
                        if (selectedIndex2 == 6) {
                            selectedIndex2 = 10;
                        }
                        break;
                    }
                    if (key == GameCanvas.KEY_LEFT) {
                        clearPending();
                        if (selectedIndex2 == 7) {
                            selectedIndex2 = 6;
                            break;
                        }
                        if (selectedIndex2 == 6) {
                            selectedIndex2 = 8;
                        }
                        break;
                    }
                    if (key == GameCanvas.KEY_RIGHT) {
                        clearPending();
                        if (selectedIndex2 == 6) {
                            selectedIndex2 = 7;
                            break;
                        }
                        if (selectedIndex2 == 8) {
                            selectedIndex2 = 6;
                        }
                        break;
                    }
                    if (key == GameCanvas.KEY_SOFT_RIGHT) {
                        clearPending();
                        // This steps back to the previous unit that can act. The second loop moves
                        // forward again when unit 0 itself cannot act. If that unit had chosen an
                        // item (action 2), the item goes back into list 0.
                        if (selectedUnit != 0) {
                            selectedUnit--;
                            while ((cellStats[selectedUnit][0] <= 0 || statuses[selectedUnit] == 2) && selectedUnit != 0) {
                                selectedUnit--;
                            }
                            while (cellStats[selectedUnit][0] <= 0) {
                                selectedUnit++;
                            }
                            if (actionTable[selectedUnit][0] == 2) {
                                addItemValue(0, actionTable[selectedUnit][5], 1);
                                reservedItems[selectedUnit][0] = 0;
                            }
                        }
                    }
                    break;
                }
                if (isConfirmKey()) {
                    actionTable[selectedUnit][2] = 1;
                    actionTable[selectedUnit][5] = 0;
                    selectedUnit++;
                    while (selectedUnit <= this.partySize - 1 && cellStats[selectedUnit][0] <= 0) {
                        selectedUnit++;
                    }
                    if (selectedUnit > this.partySize - 1) {
                        for (int i = 0; i < cellMap.length; i++) {
                            if (cellMap[i][3] != 4) {
                                animFrames[i] = 0;
                            }
                        }
                        currentIndex = -1;
                        planMoves();
                        clearPending();
                        break;
                    }
                    this.enemyTarget = this.partySize;
                    while (cellStats[this.enemyTarget][0] <= 0) {
                        this.enemyTarget++;
                    }
                    resetTurn();
                    clearPending();
                    break;
                }
                if (key == GameCanvas.KEY_SOFT_RIGHT && selectedUnit != 0) {
                    selectedUnit--;
                    while ((cellStats[selectedUnit][0] <= 0 || statuses[selectedUnit] == 2) && selectedUnit != 0) {
                        selectedUnit--;
                    }
                    while (cellStats[selectedUnit][0] <= 0) {
                        selectedUnit++;
                    }
                    if (actionTable[selectedUnit][0] == 2) {
                        addItemValue(0, actionTable[selectedUnit][5], 1);
                        reservedItems[selectedUnit][0] = 0;
                    }
                }
                break;
            case -69:
                // The title transition starts only once the slide reaches -230. The 24 intro
                // frames and 13 menu images are loaded at this point.
                if (scrollPhase == 1 && canvas.frameTick == -230) {
                    menuLabels = null;
                    showTitle();
                    donghuaFrames = null;
                    donghuaFrames = new Image[24];
                    for (int i = 0; i < donghuaFrames.length; i++) {
                        donghuaFrames[i] = GameCanvas.loadImage(new StringBuffer().append("/donghua/").append(i).append(".png").toString());
                    }
                    canvas.iconImages = new Image[13];
                    for (int i = 0; i < canvas.iconImages.length; i++) {
                        canvas.iconImages[i] = GameCanvas.loadImage(new StringBuffer().append("/menu/").append(i).append(".png").toString());
                    }
                }
                break;
            case -26:
                if (key == GameCanvas.KEY_SOFT_RIGHT) {
                    clearPending();
                    this.state = -88;
                    if (selectedIndex3 == 3) {
                        if (equipped[slotOrder[selectedIndex2]][3] == 56) {
                            elementIndex = 0;
                        } else if (equipped[slotOrder[selectedIndex2]][3] == 57) {
                            elementIndex = 1;
                        } else if (equipped[slotOrder[selectedIndex2]][3] == 58) {
                            elementIndex = 2;
                        } else if (equipped[slotOrder[selectedIndex2]][3] == 59) {
                            elementIndex = 3;
                        } else if (equipped[slotOrder[selectedIndex2]][3] == 60) {
                            elementIndex = 4;
                        }
                        animFrame = 0;
                    }
                    break;
                }
                if (key == GameCanvas.KEY_DOWN) {
                    clearPending();
                    // The equipment list does not wrap. The cursor stops at either end.
                    if (++cursorIndex > itemLists[2].size() - 1) {
                        cursorIndex = itemLists[2].size() - 1;
                    } else if (cursorIndex >= listRows + listTop) {
                        listTop = cursorIndex - listRows + 1;
                    }
                    downPressed = 1;
                    if (selectedIndex3 == 3 && ((int[]) itemLists[2].elementAt(cursorIndex))[0] != 100) {
                        if (((int[]) itemLists[2].elementAt(cursorIndex))[0] == 56) {
                            // accessoryTextWidth gets 16 per character of the item's accessory name, so a
                            // four-character name gives 64.
                            accessoryTextWidth = accessoryNames[0].length() << 4;
                            elementIndex = 0;
                        } else if (((int[]) itemLists[2].elementAt(cursorIndex))[0] == 57) {
                            accessoryTextWidth = accessoryNames[1].length() << 4;
                            elementIndex = 1;
                        } else if (((int[]) itemLists[2].elementAt(cursorIndex))[0] == 58) {
                            accessoryTextWidth = accessoryNames[2].length() << 4;
                            elementIndex = 2;
                        } else if (((int[]) itemLists[2].elementAt(cursorIndex))[0] == 59) {
                            accessoryTextWidth = accessoryNames[3].length() << 4;
                            elementIndex = 3;
                        } else if (((int[]) itemLists[2].elementAt(cursorIndex))[0] == 60) {
                            accessoryTextWidth = accessoryNames[4].length() << 4;
                            elementIndex = 4;
                        }
                        animFrame = 0;
                    }
                    break;
                }
                if (key == GameCanvas.KEY_UP) {
                    clearPending();
                    if (--cursorIndex < 0) {
                        cursorIndex = 0;
                    } else if (cursorIndex < listTop) {
                        listTop = cursorIndex;
                    }
                    upPressed = 1;
                    if (selectedIndex3 == 3 && ((int[]) itemLists[2].elementAt(cursorIndex))[0] != 100) {
                        if (((int[]) itemLists[2].elementAt(cursorIndex))[0] == 56) {
                            accessoryTextWidth = accessoryNames[0].length() << 4;
                            elementIndex = 0;
                        } else if (((int[]) itemLists[2].elementAt(cursorIndex))[0] == 57) {
                            accessoryTextWidth = accessoryNames[1].length() << 4;
                            elementIndex = 1;
                        } else if (((int[]) itemLists[2].elementAt(cursorIndex))[0] == 58) {
                            accessoryTextWidth = accessoryNames[2].length() << 4;
                            elementIndex = 2;
                        } else if (((int[]) itemLists[2].elementAt(cursorIndex))[0] == 59) {
                            accessoryTextWidth = accessoryNames[3].length() << 4;
                            elementIndex = 3;
                        } else if (((int[]) itemLists[2].elementAt(cursorIndex))[0] == 60) {
                            accessoryTextWidth = accessoryNames[4].length() << 4;
                            elementIndex = 4;
                        }
                        animFrame = 0;
                    }
                    break;
                }
                if (isConfirmKey() && itemLists[2].size() != 0) {
                    if (subState == 0) {
                        // The entry with id 100 clears the slot. It is ignored on an empty slot.
                        // On a filled slot, the item's stats are removed by hand before the item
                        // goes back to list 1.
                        if (equipped[slotOrder[selectedIndex2]][selectedIndex3] == -1 && (byte) ((int[]) itemLists[2].elementAt(cursorIndex))[0] == 100) {
                            break;
                        }
                        if (equipped[slotOrder[selectedIndex2]][selectedIndex3] != -1 && (byte) ((int[]) itemLists[2].elementAt(cursorIndex))[0] == 100) {
                            switch (selectedIndex3) {
                                // Slot 0 takes [4] from stat 0. Slots 1 and 2 take [5] from stat
                                // 1. Slot 3 takes [1] and [3] from stats 2 and 3, and the current
                                // values are then clamped to the lowered maxima.
                                case 0:
                                    unitStats[slotOrder[selectedIndex2]][4] -= equipStats[equipped[slotOrder[selectedIndex2]][0]][0];
                                    break;
                                case 1:
                                    unitStats[slotOrder[selectedIndex2]][5] -= equipStats[equipped[slotOrder[selectedIndex2]][1]][1];
                                    break;
                                case 2:
                                    unitStats[slotOrder[selectedIndex2]][5] -= equipStats[equipped[slotOrder[selectedIndex2]][2]][1];
                                    break;
                                case 3:
                                    unitStats[slotOrder[selectedIndex2]][1] -= equipStats[equipped[slotOrder[selectedIndex2]][3]][2];
                                    if (unitStats[slotOrder[selectedIndex2]][0] > unitStats[slotOrder[selectedIndex2]][1]) {
                                        unitStats[slotOrder[selectedIndex2]][0] = unitStats[slotOrder[selectedIndex2]][1];
                                    }
                                    unitStats[slotOrder[selectedIndex2]][3] -= equipStats[equipped[slotOrder[selectedIndex2]][3]][3];
                                    if (unitStats[slotOrder[selectedIndex2]][2] > unitStats[slotOrder[selectedIndex2]][3]) {
                                        unitStats[slotOrder[selectedIndex2]][2] = unitStats[slotOrder[selectedIndex2]][3];
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if (selectedIndex3 == 3) {
                                slotIcons[slotOrder[selectedIndex2]][3] = 10;
                            }
                            short oldItem = equipped[slotOrder[selectedIndex2]][selectedIndex3];
                            if (selectedIndex3 == 3) {
                                // Removing item 59 resets damageFactors to 1, and removing item 57
                                // clears accessoryFlag. These reverse what equipping those items
                                // set.
                                if (oldItem == 59) {
                                    damageFactors[slotOrder[selectedIndex2]] = 1;
                                } else if (oldItem == 57) {
                                    accessoryFlag = 0;
                                }
                            }
                            equipped[slotOrder[selectedIndex2]][selectedIndex3] = -1;
                            addItemValue(1, oldItem, 1);
                            this.state = -88;
                            break;
                        }
                        // Equipping needs [8] at least equal to the item's requirement, otherwise
                        // subState 1. The bonus is taken off, the item swapped and the bonus put
                        // back on, in the same order as the forge.
                        if (unitStats[slotOrder[selectedIndex2]][8] >= requiredLevels[(byte) ((int[]) itemLists[2].elementAt(cursorIndex))[0]]) {
                            applyEquipment(unitStats, slotOrder[selectedIndex2], 1);
                            short oldItem = equipped[slotOrder[selectedIndex2]][selectedIndex3];
                            consumeItemValue(1, (byte) ((int[]) itemLists[2].elementAt(cursorIndex))[0], 1);
                            equipped[slotOrder[selectedIndex2]][selectedIndex3] = (byte) ((int[]) itemLists[2].elementAt(cursorIndex))[0];
                            if (oldItem != -1) {
                                addItemValue(1, oldItem, 1);
                            }
                            applyEquipment(unitStats, slotOrder[selectedIndex2], 0);
                            if (selectedIndex3 == 3) {
                                // Slot-3 items set the member's slot-3 icon and flags: 56 gives icon 8,
                                // 57 gives 9 with accessoryFlag 1, 58 gives 11, 59 gives 12 with
                                // damageFactors 2, and 60 gives 13. An emptied slot uses icon 10.
                                if ((byte) ((int[]) itemLists[2].elementAt(cursorIndex))[0] == 56) {
                                    slotIcons[slotOrder[selectedIndex2]][3] = 8;
                                    damageFactors[slotOrder[selectedIndex2]] = 1;
                                    accessoryFlag = 0;
                                    elementIndex = 0;
                                    animFrame = 0;
                                } else if ((byte) ((int[]) itemLists[2].elementAt(cursorIndex))[0] == 57) {
                                    slotIcons[slotOrder[selectedIndex2]][3] = 9;
                                    damageFactors[slotOrder[selectedIndex2]] = 1;
                                    accessoryFlag = 1;
                                    elementIndex = 1;
                                    animFrame = 0;
                                } else if ((byte) ((int[]) itemLists[2].elementAt(cursorIndex))[0] == 58) {
                                    slotIcons[slotOrder[selectedIndex2]][3] = 11;
                                    damageFactors[slotOrder[selectedIndex2]] = 1;
                                    accessoryFlag = 0;
                                    elementIndex = 2;
                                    animFrame = 0;
                                } else if ((byte) ((int[]) itemLists[2].elementAt(cursorIndex))[0] == 59) {
                                    // Item 59 can lower the maxima, so the current values are
                                    // clamped after the bonus pass.
                                    if (unitStats[slotOrder[selectedIndex2]][0] > unitStats[slotOrder[selectedIndex2]][1]) {
                                        unitStats[slotOrder[selectedIndex2]][0] = unitStats[slotOrder[selectedIndex2]][1];
                                    }
                                    if (unitStats[slotOrder[selectedIndex2]][2] > unitStats[slotOrder[selectedIndex2]][3]) {
                                        unitStats[slotOrder[selectedIndex2]][2] = unitStats[slotOrder[selectedIndex2]][3];
                                    }
                                    slotIcons[slotOrder[selectedIndex2]][3] = 12;
                                    damageFactors[slotOrder[selectedIndex2]] = 2;
                                    accessoryFlag = 0;
                                    elementIndex = 3;
                                    animFrame = 0;
                                } else if ((byte) ((int[]) itemLists[2].elementAt(cursorIndex))[0] == 60) {
                                    slotIcons[slotOrder[selectedIndex2]][3] = 13;
                                    damageFactors[slotOrder[selectedIndex2]] = 1;
                                    accessoryFlag = 0;
                                    elementIndex = 4;
                                    animFrame = 0;
                                }
                            }
                            this.state = -88;
                            break;
                        }
                        subState = 1;
                        break;
                    }
                    subState = 0;
                }
                break;
            case -23:
                if (isConfirmKey()) {
                    clearPending();
                    engine.redrawField(graphics);
                    // Each confirm moves to the next queued member and applies its growth step.
                    // skillGains[member][stage − 1] lists (skill, new level) pairs that are
                    // written into skillLevels, and then the stage advances. The screen closes
                    // only after the last member.
                    if (selectedIndex2 != skillLearners.length - 1) {
                        selectedIndex2++;
                        for (int i = 0; i < skillGains[skillLearners[selectedIndex2]][skillStages[skillLearners[selectedIndex2]] - 1].length; i++) {
                            skillLevels[skillLearners[selectedIndex2]][skillGains[skillLearners[selectedIndex2]][skillStages[skillLearners[selectedIndex2]] - 1][i][0]] = skillGains[skillLearners[selectedIndex2]][skillStages[skillLearners[selectedIndex2]]
                                    - 1][i][1];
                        }
                        skillStages[skillLearners[selectedIndex2]]++;
                        break;
                    }
                    if (reopenSmsMenu == 1) {
                        reopenSmsMenu = 0;
                        selectedIndex3 = chapterIndex;
                        chapterIndex = 0;
                        startStage(chapterIndex);
                        selectedIndex2 = 0;
                        animFrame = 0;
                        subState = 0;
                        engine.showText(smsOffers[chapterIndex][1][selectedIndex3], 214);
                        engine.pageRows = 6;
                    } else {
                        returnToField();
                        playMapMusic();
                    }
                    engine.flush();
                    clearPending();
                }
                break;
            case -22:
                if (isConfirmKey()) {
                    // battleResult 0 returns to the skill list, 3 lets the enemies plan and 4 ends
                    // the battle. Other values ignore confirm.
                    switch (battleResult) {
                        case 0:
                            this.state = -80;
                            break;
                        case 3:
                            battleRunning = true;
                            planMoves();
                            break;
                        case 4:
                            this.state = -10;
                            battleSheets = null;
                            magicImage = null;
                            // Items still reserved in reservedItems are returned first. Then the
                            // temporary bonuses are subtracted before their counters are zeroed.
                            for (int i = 0; i < reservedItems.length; i++) {
                                if (reservedItems[i][0] == 1) {
                                    addItemValue(0, reservedItems[i][1], 1);
                                    reservedItems[i][0] = 0;
                                }
                            }
                            for (int i = 0; i < cellMap.length; i++) {
                                cellStats[i][5] -= defenseBoost[i];
                                cellStats[i][4] -= attackBoost[i];
                                defenseBoost[i] = 0;
                                defenseBoostTurns[i] = 0;
                                attackBoost[i] = 0;
                                attackBoostTurns[i] = 0;
                                statuses[i] = 0;
                                statusTurns[i] = 0;
                            }
                            selectedIndex2 = 6;
                            animFrame = 0;
                            engine.reset();
                            playMapMusic();
                            engine.flush();
                            break;
                        default:
                            break;
                    }
                }
                break;
            case -19:
                if (isConfirmKey()) {
                    clearPending();
                    if (selectedIndex3 == 0) {
                        // Pages 4 and 5 are forges and open the recipe screen with recipe set 0 or
                        // 1. All other pages open the buy list.
                        if (currentPage != 4 && currentPage != 5) {
                            openBuyList();
                        } else {
                            this.state = -82;
                            subState = 0;
                            selectedIndex2 = 0;
                            selectedIndex3 = 0;
                            topRow = 0;
                            canvas.frameTick = 0;
                            visibleRows = 3;
                            if (currentPage == 4) {
                                forgeKind = 0;
                            } else if (currentPage == 5) {
                                forgeKind = 1;
                            }
                        }
                        engine.redrawField(graphics);
                        System.gc();
                        break;
                    }
                    if (selectedIndex3 == 2) {
                        // When the main menu list opened this shop, both back and entry 2 return
                        // to that list at the remembered position. Otherwise they go to the field.
                        if (fromShopMenu == 1) {
                            menuLabels = new String[]{"\u8d2d  \u4e70  \u836f  \u54c1", "\u5962  \u4f88  \u54c1",
                                    "\u5236  \u4f5c  \u9632  \u5177", "\u6253  \u9020  \u88c5  \u5907",
                                    "\u8d2d  \u4e70  \u5e03  \u6599", "\u8d2d  \u4e70  \u77f3  \u6750"};
                            this.state = -112;
                            selectedIndex3 = shopMenuRow;
                            fromShopMenu = 1;
                            engine.redrawField(graphics);
                            System.gc();
                            clearPending();
                            break;
                        }
                        menuLabels = null;
                        returnToField();
                        bannerTimer = 1;
                        System.gc();
                        clearPending();
                        break;
                    }
                    if (selectedIndex3 == 1) {
                        openSellList();
                        engine.redrawField(graphics);
                        System.gc();
                    }
                    break;
                }
                if (key == GameCanvas.KEY_SOFT_RIGHT) {
                    if (fromShopMenu == 1) {
                        menuLabels = new String[]{"\u8d2d  \u4e70  \u836f  \u54c1", "\u5962  \u4f88  \u54c1",
                                "\u5236  \u4f5c  \u9632  \u5177", "\u6253  \u9020  \u88c5  \u5907",
                                "\u8d2d  \u4e70  \u5e03  \u6599", "\u8d2d  \u4e70  \u77f3  \u6750"};
                        this.state = -112;
                        selectedIndex3 = shopMenuRow;
                        fromShopMenu = 1;
                        engine.redrawField(graphics);
                        System.gc();
                        clearPending();
                        break;
                    }
                    menuLabels = null;
                    returnToField();
                    bannerTimer = 1;
                    System.gc();
                    clearPending();
                    break;
                }
                if (key == GameCanvas.KEY_UP) {
                    clearPending();
                    selectedIndex3--;
                    if (selectedIndex3 < 0) {
                        selectedIndex3 = (byte) (menuLabels.length - 1);
                    }
                    break;
                }
                if (key == GameCanvas.KEY_DOWN) {
                    clearPending();
                    selectedIndex3++;
                    if (selectedIndex3 > menuLabels.length - 1) {
                        selectedIndex3 = 0;
                    }
                }
                break;
            case -16:
                if (isConfirmKey()) {
                    // droppedItems rows are (item id, kind). Kind 0 adds to list 0 and kind 1 adds to
                    // list 6.
                    byte[] slotTypes = {0, 6};
                    for (int i = 0; i < droppedItems.length; i++) {
                        addItemValue(slotTypes[droppedItems[i][1]], droppedItems[i][0], 1);
                    }
                    finishBattle();
                    clearPending();
                }
                break;
            case -10:
                engine.fieldKeyPressed(key);
                break;
            case 21:
                fishingKeyPressed();
                break;
            case 22:
                quizKeyPressed();
                break;
            case 23:
                diceKeyPressed();
                break;
            case 24:
                if (isConfirmKey()) {
                    clearPending();
                    // On the region map (battleResult 0), entries 1, 6 and 7 open town maps 1, 2
                    // and 3. battleResult then holds the town number, which disables these
                    // branches.
                    if (selectedIndex2 == 1 && battleResult == 0) {
                        townMapOpen = true;
                        battleResult = 1;
                        animFrame = 0;
                        selectedIndex2 = 0;
                        menuLabels = new String[]{"\u6768\u4e8e\u754f\u5bb6", " \u5e03 \u6599 \u5e97", "  \u836f    \u94fa ",
                                "  \u9152    \u697c ", "\u738b\u9756\u4e4b\u5b85", " \u94c1 \u5320 \u94fa",
                                " \u82b1    \u5e97"};
                        // The old frames are released and the collector runs before the new map
                        // image and its two scaled frames are built.
                        zoomFrames = null;
                        backgrounds[1] = GameCanvas.loadImage("/map/1.png");
                        System.gc();
                        zoomFrames = new Image[2];
                        for (int i = 0; i < zoomFrames.length; i++) {
                            zoomFrames[i] = scaleImage(backgrounds[1], zoomSizes[i][0], zoomSizes[i][1]);
                        }
                        break;
                    }
                    if (selectedIndex2 == 6 && battleResult == 0) {
                        townMapOpen = true;
                        selectedIndex2 = 0;
                        battleResult = 2;
                        animFrame = 0;
                        menuLabels = new String[]{"  \u836f    \u94fa ", "  \u9152    \u697c ", " \u5927 \u5b85 \u9662",
                                " \u94c1 \u5320 \u94fa"};
                        zoomFrames = null;
                        backgrounds[1] = GameCanvas.loadImage("/map/2.png");
                        System.gc();
                        zoomFrames = new Image[2];
                        for (int i = 0; i < zoomFrames.length; i++) {
                            zoomFrames[i] = scaleImage(backgrounds[1], zoomSizes[i][0], zoomSizes[i][1]);
                        }
                        break;
                    }
                    if (selectedIndex2 == 7 && battleResult == 0) {
                        townMapOpen = true;
                        selectedIndex2 = 0;
                        battleResult = 3;
                        animFrame = 0;
                        menuLabels = new String[]{"\u4e1c\u6e56\u4e66\u9662", "  \u9152    \u697c ", "  \u836f    \u94fa ",
                                " \u4e1c \u7801 \u5934", " \u5357 \u7801 \u5934", " \u94c1 \u5320 \u94fa"};
                        zoomFrames = null;
                        backgrounds[1] = GameCanvas.loadImage("/map/3.png");
                        System.gc();
                        zoomFrames = new Image[2];
                        for (int i = 0; i < zoomFrames.length; i++) {
                            zoomFrames[i] = scaleImage(backgrounds[1], zoomSizes[i][0], zoomSizes[i][1]);
                        }
                    }
                    break;
                }
                // Back or key 0 (code 48) closes the map and frees its images. -1 and -3 move
                // back, -2 and -4 move forward, both wrapping.
                if (key != GameCanvas.KEY_SOFT_RIGHT && key != Canvas.KEY_NUM0) {
                    if (key != GameCanvas.KEY_UP && key != GameCanvas.KEY_LEFT) {
                        if (key != GameCanvas.KEY_DOWN && key != GameCanvas.KEY_RIGHT) {
                            break;
                        }
                        clearPending();
                        selectedIndex2++;
                        if (selectedIndex2 > menuLabels.length - 1) {
                            selectedIndex2 = 0;
                        }
                        break;
                    }
                    clearPending();
                    selectedIndex2--;
                    if (selectedIndex2 < 0) {
                        selectedIndex2 = (byte) (menuLabels.length - 1);
                    }
                    break;
                }
                returnToField();
                clearPending();
                zoomFrames = null;
                townMapOpen = false;
                backgrounds = null;
                break;
            case 25:
                itemMenuKeyPressed();
                break;
            case 40:
                clearPending();
                // With saveInfo[0] at 0, any key leaves for state -11. With 1, only -6, key 5 (code
                // 53) or -5 start chapter 5.
                if (canvas.saveInfo[0] == 0) {
                    this.state = -11;
                    battleSheets = null;
                    break;
                }
                if (canvas.saveInfo[0] == 1 && (key == GameCanvas.KEY_SOFT_LEFT || key == Canvas.KEY_NUM5 || key == GameCanvas.KEY_FIRE)) {
                    chapterIndex = 5;
                    startStage(chapterIndex);
                    selectedIndex2 = 0;
                    selectedIndex3 = 0;
                    animFrame = 0;
                    engine.showText(smsOffers[chapterIndex][1][selectedIndex3], 214);
                    engine.pageRows = 6;
                }
                break;
            case 41:
                if (isConfirmKey()) {
                    // Entry 0 reloads through the loading screen. Any other entry goes to the
                    // title screen and reloads its images.
                    if (buttonCursor == 0) {
                        canvas.fromSave = 1;
                        canvas.flush();
                        loadingFrames = new Image[4];
                        for (int i = 0; i < loadingFrames.length; i++) {
                            loadingFrames[i] = GameCanvas.loadImage(new StringBuffer().append("/loading/").append(i).append(".png").toString());
                        }
                        canvas.openLoadingStage();
                        break;
                    }
                    this.state = 0;
                    menuLabels = null;
                    buffImages = null;
                    backgrounds = null;
                    showTitle();
                    donghuaFrames = null;
                    donghuaFrames = new Image[24];
                    for (int i = 0; i < donghuaFrames.length; i++) {
                        donghuaFrames[i] = GameCanvas.loadImage(new StringBuffer().append("/donghua/").append(i).append(".png").toString());
                    }
                    canvas.iconImages = new Image[13];
                    for (int i = 0; i < canvas.iconImages.length; i++) {
                        canvas.iconImages[i] = GameCanvas.loadImage(new StringBuffer().append("/menu/").append(i).append(".png").toString());
                    }
                    break;
                }
                if (key == GameCanvas.KEY_UP) {
                    if (buttonCursor != 0) {
                        buttonCursor--;
                    }
                    break;
                }
                if (key == GameCanvas.KEY_DOWN && buttonCursor != menuLabels.length - 1) {
                    buttonCursor++;
                }
                break;
            case 45:
                if (isConfirmKey()) {
                    // Each confirm raises the next party member. After the last one, levels are
                    // recorded and reserve members catch up.
                    if (animFrame != slotOrder.length - 1) {
                        animFrame++;
                        levelUp(cellMap[slotOrder[animFrame]][0]);
                        break;
                    }
                    for (int i = 0; i < slotOrder.length; i++) {
                        checkMilestone(unitStats[cellMap[slotOrder[i]][0]][8]);
                    }
                    // Member ids are sorted by [8], highest first, with a bubble sort, so
                    // sorted[0] holds the top value. Values 12, 15 and 10 put the 15 first.
                    byte[] sorted = new byte[slotOrder.length];
                    for (byte k = 0; k < sorted.length; k++) {
                        sorted[k] = (byte) cellMap[slotOrder[k]][0];
                    }
                    for (byte n = (byte) sorted.length; n > 0; n--) {
                        for (byte j = 0; j < n - 1; j++) {
                            if (unitStats[sorted[j + 1]][8] > unitStats[sorted[j]][8]) {
                                byte tmp = sorted[j];
                                sorted[j] = sorted[j + 1];
                                sorted[j + 1] = tmp;
                            }
                        }
                    }
                    // Each reserve member below the top value gets one levelUp. With a top of 15,
                    // a reserve at 13 is raised once and a reserve at 15 is not raised.
                    for (int i = 0; i < reserveMembers.length; i++) {
                        if (unitStats[reserveMembers[i]][8] < unitStats[sorted[0]][8]) {
                            levelUp(reserveMembers[i]);
                        }
                    }
                    battleResult = 1;
                    this.state = 65;
                }
                break;
            case 50:
                if (isConfirmKey()) {
                    // The first confirm (battleResult 0 to 1) collects rewards and adds goldReward
                    // gold. It also counts flagCounters[3] down, or sets expMultiplier when that counter
                    // is already 0 and flagCounters[2] is not 1. The second confirm shows drops in
                    // state -16 if there are any, and otherwise starts the next round.
                    if (battleResult != 1) {
                        battleResult++;
                        if (flagCounters[3] != 0) {
                            flagCounters[3]--;
                        } else if (flagCounters[2] != 1) {
                            expMultiplier = 1;
                        }
                        grantExp();
                        gold += goldReward;
                        clearPending();
                        break;
                    }
                    if (dropCount > 0) {
                        this.state = -16;
                        clearPending();
                        break;
                    }
                    finishBattle();
                    clearPending();
                }
                break;
            case 55:
                levelUpKeyPressed();
                break;
            case 100:
                clearPending();
                if (subState == 0) {
                    if (isConfirmKey()) {
                        subState = 1;
                        engine.redrawField(graphics);
                        break;
                    }
                    if (key == GameCanvas.KEY_SOFT_RIGHT) {
                        // When state -126 opened this screen (saveOrigin 1), back returns
                        // there.
                        if (this.saveOrigin == 1) {
                            this.state = -126;
                            subState = 0;
                            this.saveOrigin = 0;
                            break;
                        }
                        returnToField();
                        selectedIndex2 = 0;
                        selectedIndex3 = 0;
                        animFrame = 0;
                        subState = 0;
                    }
                }
                break;
            case 110:
                if (isConfirmKey()) {
                    clearPending();
                    if (subState == 1) {
                        subState = 2;
                        break;
                    }
                    if (subState == 2) {
                        subState = 0;
                        engine.redrawField(graphics);
                        break;
                    }
                    // subState 3 leaves through the loading screen (state 127). rollRandom(12) picks
                    // its tip.
                    if (subState == 3) {
                        this.state = 127;
                        canvas.loadingImage = GameCanvas.loadImage("/loading.png");
                        canvas.tipIndex = (byte) rollRandom(12);
                        canvas.loadLoadingFrames();
                        new GameLoader(this, 4);
                        break;
                    }
                    switch (selectedIndex3) {
                        case 0:
                            chapterIndex = 0;
                            startStage(chapterIndex);
                            selectedIndex2 = 0;
                            selectedIndex3 = 0;
                            animFrame = 0;
                            subState = 0;
                            engine.showText(smsOffers[chapterIndex][1][selectedIndex3], 214);
                            engine.pageRows = 6;
                            break dispatch;
                        case 1:
                            // selectedIndex2 1 is a sub-view of entry 1. Confirm or back closes it
                            // first.
                            if (selectedIndex2 == 1) {
                                selectedIndex2 = 0;
                                break dispatch;
                            }
                            menuLabels = null;
                            returnToField();
                            clearPending();
                            playMapMusic();
                            break dispatch;
                        case 2:
                            // hasItem(14, 1) decides whether state 100 opens. Otherwise
                            // subState 1 and then 2 return to the menu.
                            if (hasItem(14, 1)) {
                                engine.redrawField(graphics);
                                selectedIndex2 = 0;
                                this.state = 100;
                                animFrame = 0;
                                subState = 0;
                                this.saveOrigin = 0;
                                break dispatch;
                            }
                            subState = 1;
                            break dispatch;
                        case 3:
                            menuLabels = new String[]{"\u8d2d  \u4e70  \u836f  \u54c1", "\u5962  \u4f88  \u54c1",
                                    "\u5236  \u4f5c  \u9632  \u5177", "\u6253  \u9020  \u88c5  \u5907",
                                    "\u8d2d  \u4e70  \u5e03  \u6599", "\u8d2d  \u4e70  \u77f3  \u6750"};
                            this.state = -112;
                            fromShopMenu = 1;
                            engine.redrawField(graphics);
                            System.gc();
                            selectedIndex3 = 0;
                            break dispatch;
                        case 4:
                            if (canvas.musicOn) {
                                canvas.musicOn = false;
                                canvas.stopMusic();
                                break dispatch;
                            }
                            canvas.musicOn = true;
                            playMapMusic();
                            break dispatch;
                        case 5:
                            this.state = -113;
                            selectedIndex3 = 0;
                            topRow = 0;
                            visibleRows = 4;
                            canvas.frameTick = 0;
                            engine.showText(helpEntries[selectedIndex3][1], 184);
                            engine.pageRows = 4;
                            break dispatch;
                        case 6:
                            subState = 3;
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == GameCanvas.KEY_SOFT_RIGHT) {
                    clearPending();
                    if (subState == 1) {
                        subState = 2;
                        break;
                    }
                    if (subState == 2) {
                        subState = 0;
                        engine.redrawField(graphics);
                        break;
                    }
                    if (selectedIndex2 == 1) {
                        selectedIndex2 = 0;
                        break;
                    }
                    menuLabels = null;
                    returnToField();
                    playMapMusic();
                    clearPending();
                    break;
                }
                if (key == GameCanvas.KEY_UP) {
                    clearPending();
                    selectedIndex3--;
                    if (selectedIndex3 < 0) {
                        selectedIndex3 = (byte) (menuLabels.length - 1);
                    }
                    break;
                }
                if (key == GameCanvas.KEY_DOWN) {
                    clearPending();
                    selectedIndex3++;
                    if (selectedIndex3 > menuLabels.length - 1) {
                        selectedIndex3 = 0;
                    }
                }
                break;
            case 111:
                if (isConfirmKey()) {
                    clearPending();
                    switch (selectedIndex3) {
                        case 0:
                            this.state = -88;
                            selectedIndex3 = 0;
                            break dispatch;
                        case 1:
                            subState = 0;
                            itemsFromBattle = 0;
                            listOffsetY = 0;
                            openItemMenu();
                            break dispatch;
                        case 2:
                            itemLists[4].removeAllElements();
                            skillOwner = slotOrder[selectedIndex2];
                            savedMember = selectedIndex2;
                            selectFirstElement(slotOrder[selectedIndex2]);
                            collectSpells(skillOwner, selectedIndex2);
                            this.state = -80;
                            listOffsetY = 0;
                            skillsFromBattle = 0;
                            listTop = 0;
                            cursorIndex = 0;
                            listRows = 4;
                            canvas.frameTick = 0;
                            if (itemLists[4].size() > 0) {
                                setTicker(new StringBuffer().append("\u6cd5\u529b\u6d88\u8017")
                                        .append(skillCosts[((int[]) itemLists[4].elementAt(cursorIndex))[0]][skillLevels[skillOwner][((int[]) itemLists[4]
                                        .elementAt(cursorIndex))[0]] - 1]).append("\u70b9 ")
                                        .append(skillTexts[((int[]) itemLists[4].elementAt(cursorIndex))[0]][0])
                                        .append(skillPowers[((int[]) itemLists[4].elementAt(cursorIndex))[0]][skillLevels[skillOwner][((int[]) itemLists[4]
                                        .elementAt(cursorIndex))[0]] - 1])
                                        .append(skillTexts[((int[]) itemLists[4].elementAt(cursorIndex))[0]][1]).toString(), 60,
                                        233 - listOffsetY, 120, 80);
                            }
                            break dispatch;
                        default:
                            break dispatch;
                    }
                }
                if (key == GameCanvas.KEY_SOFT_RIGHT) {
                    // Leaving the party menu applies mode 1 to all four members.
                    for (int i = 0; i < 4; i++) {
                        applyEquipment(unitStats, i, 1);
                    }
                    menuLabels = null;
                    canvas.arrowOffset = 0;
                    returnToField();
                    engine.flush();
                    clearPending();
                    break;
                }
                if (key == GameCanvas.KEY_UP) {
                    clearPending();
                    selectedIndex3--;
                    if (selectedIndex3 < 0) {
                        selectedIndex3 = (byte) (menuLabels.length - 1);
                    }
                    upPressed = 1;
                    break;
                }
                if (key == GameCanvas.KEY_DOWN) {
                    clearPending();
                    selectedIndex3++;
                    if (selectedIndex3 > menuLabels.length - 1) {
                        selectedIndex3 = 0;
                    }
                    downPressed = 1;
                    break;
                }
                if (key == GameCanvas.KEY_LEFT) {
                    if (selectedIndex2 != 0) {
                        selectedIndex2--;
                    } else {
                        selectedIndex2 = (byte) (slotOrder.length - 1);
                    }
                    clearPending();
                    break;
                }
                if (key == GameCanvas.KEY_RIGHT) {
                    if (selectedIndex2 != slotOrder.length - 1) {
                        selectedIndex2++;
                    } else {
                        selectedIndex2 = 0;
                    }
                    clearPending();
                    break;
                }
                // Key 1 (code 49) opens the main quest list and key 3 (code 51) the side list.
                // loadTexts fills the texts that are freed again on close.
                if (key == Canvas.KEY_NUM1) {
                    engine.redrawField(graphics);
                    bannerTimer = -1;
                    this.state = -79;
                    initQuestOrder();
                    questTab = 0;
                    loadTexts();
                    visibleRows = 4;
                    selectedIndex3 = (byte) (mainQuestCount - 1);
                    if (mainQuestCount > 2) {
                        topRow = (byte) (mainQuestCount - 1 - 2);
                    } else {
                        topRow = 0;
                    }
                    engine.showText(mainQuestTexts[(byte) (mainQuestCount - 1)], 184);
                    engine.pageRows = 4;
                    clearPending();
                    break;
                }
                if (key == Canvas.KEY_NUM3) {
                    engine.redrawField(graphics);
                    bannerTimer = -1;
                    this.state = -79;
                    initQuestOrder();
                    questTab = 1;
                    loadTexts();
                    listTop = 0;
                    cursorIndex = 0;
                    listRows = 4;
                    if (itemLists[5].size() != 0 && (byte) ((int[]) itemLists[5].elementAt(cursorIndex))[1] != -2) {
                        engine.showText(sideQuestTexts[(byte) ((int[]) itemLists[5].elementAt(cursorIndex))[0]][(byte) ((int[]) itemLists[5]
                                .elementAt(cursorIndex))[1]], 184);
                        engine.pageRows = 4;
                    }
                    clearPending();
                    break;
                }
                if (key == Canvas.KEY_NUM0) {
                    // worldRegions[mapIndex] at -2 means no map here and shows an error. At -1 the
                    // region comes from worldRegions[homeMap]. Any other value is the region itself.
                    // partyLocation keeps the current map's location, marked on the region map.
                    if (engine.worldRegions[engine.mapIndex] == -2) {
                        engine.timedMessage = 1;
                        engine.waitTimer = 11;
                        messageLines = new String[1];
                        messageLines[0] = "\u4e0d\u80fd\u6253\u5f00\u5730\u56fe";
                        messageFlag = 1;
                        messageIcon = -1;
                    } else if (engine.worldRegions[engine.mapIndex] == -1) {
                        selectedIndex2 = engine.worldRegions[engine.homeMap];
                        partyLocation = selectedIndex2;
                        this.state = 24;
                        menuLabels = new String[]{"\u540e\u5c71\u8001\u5b85", " \u6cd7 \u6c34 \u9547", "  \u897f    \u90ca ",
                                "  \u5357    \u90ca ", "  \u4e1c    \u90ca ", " \u6df1 \u5e7d \u6797",
                                " \u674f \u82b1 \u6751", " \u4e1c \u6e56 \u9547", "  \u4ed9    \u5c9b "};
                        battleResult = 0;
                        backgrounds = new Image[2];
                        backgrounds[0] = GameCanvas.loadImage("/map/0.png");
                        cursorFx = GameCanvas.loadImage("/finger.png");
                        setTicker("\u63091\u548c3\u952e\u6253\u5f00\u4efb\u52a1\u5217\u8868\uff1b\u63090\u952e\u6253\u5f00\u5730\u56fe",
                                18, 298, 204, 80);
                    } else {
                        selectedIndex2 = engine.worldRegions[engine.mapIndex];
                        partyLocation = selectedIndex2;
                        this.state = 24;
                        menuLabels = new String[]{"\u540e\u5c71\u8001\u5b85", " \u6cd7 \u6c34 \u9547", "  \u897f    \u90ca ",
                                "  \u5357    \u90ca ", "  \u4e1c    \u90ca ", " \u6df1 \u5e7d \u6797",
                                " \u674f \u82b1 \u6751", " \u4e1c \u6e56 \u9547", "  \u4ed9    \u5c9b "};
                        battleResult = 0;
                        backgrounds = new Image[2];
                        backgrounds[0] = GameCanvas.loadImage("/map/0.png");
                        cursorFx = GameCanvas.loadImage("/finger.png");
                        setTicker("\u63091\u548c3\u952e\u6253\u5f00\u4efb\u52a1\u5217\u8868\uff1b\u63090\u952e\u6253\u5f00\u5730\u56fe",
                                18, 298, 204, 80);
                    }
                    clearPending();
                }
                break;
            default:
                break;
        }
        // Whatever the screen did, a confirm key is cleared afterwards so one press acts only
        // once.
        if (isConfirmKey()) {
            clearPending();
        }
    }

    /**
     * 存档记录操作
     * @param recordIndex 记录ID
     * @param data 要写入的数据
     * @param mode 操作模式 (0=打开 1=读取 2=写入 3=删除存档 4=关闭 5=删除全部存档)
     * @return 读取时返回记录内容，其余返回null
     */
    final byte[] accessRecord(int recordIndex, byte[] data, int mode) {
        try {
            // 关闭存档
            if (mode == 4) {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                    recordStore = null;
                }
                return null;
            }
    
            // Every mode except 4 opens "s" here and creates it if absent, so mode 0 only ensures
            // the store is open and seeded.
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("s", true);
            }
    
            // 首次使用时创建92条空记录
            int recordNumber = recordStore.getNumRecords();
            // On a freshly created store the records get IDs 1 to 92. ID 8 (i == 7) gets 328
            // bytes. IDs 1 to 9 other than 8 get 164 bytes starting with -1. IDs 10 to 92 get 20
            // zero bytes. This runs only while the store holds no records.
            if (recordNumber == 0) {
                byte[] buffer0 = new byte[164];
                byte[] buffer1 = new byte[328];
                byte[] buffer2 = new byte[20];
                buffer0[0] = -1;
                for (int i = 0; i < 92; i++) {
                    if (i == 7) {
                        recordStore.addRecord(buffer1, 0, buffer1.length);
                    } else if (i < 9) {
                        recordStore.addRecord(buffer0, 0, buffer0.length);
                    } else {
                        recordStore.addRecord(buffer2, 0, buffer2.length);
                    }
                }
            }
    
            // 开启存档
            if (mode == 0) {
                return null;
            }
    
            switch (mode) {
            // 读取存档
            case 1:
                // recordIndex is an RMS record ID, so it starts at 1, not 0.
                return recordStore.getRecord(recordIndex);
            
            // 保存存档
            case 2:
                recordStore.setRecord(recordIndex, data, 0, data.length);
                return null;
    
            // 删除游戏存档
            case 3:
                // The store is closed before deleteRecordStore, because MIDP refuses to delete a
                // record store that is still open.
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                    recordStore = null;
                }
                RecordStore.deleteRecordStore("s");
                return null;
    
            // 删除全部存档
            case 5:
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                    recordStore = null;
                }
                RecordStore.deleteRecordStore("s");
                // "s" is deleted first, so if "kaka" does not exist the exception still leaves "s"
                // gone and the method returns null.
                RecordStore.deleteRecordStore("kaka");
                return null;
            }
        } catch (Exception e) {
            // Every failure returns null, which is also the normal result of every mode except 1,
            // so callers of modes 0, 2 to 5 cannot tell success from failure.
            e.printStackTrace();
            return null;
        }
        return null;
    }
    
    final void loadTables() {
        // Record IDs 3 to 6 fill itemLists 0 to 3 and record 23 fills itemLists[6]. Entries 4 and
        // 5 are not loaded here.
        itemLists[0] = loadVectorRecord(3);
        itemLists[1] = loadVectorRecord(4);
        itemLists[2] = loadVectorRecord(5);
        itemLists[3] = loadVectorRecord(6);
        loadShortRecord(slotIcons, 17);
        loadByteRecord(damageFactors, 18);
        itemLists[6] = loadVectorRecord(23);
    }

    final void loadSkillRecords() {
        loadShortRecord(skillLevels, 9);
        loadByteRecord(skillStages, 10);
    }

    private void drawBattleScene() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);

        // Anchor 20 is TOP|LEFT throughout.
        graphics.drawImage(donghuaFrames[0], 0, 23, 20);

        int ww = 40;
        // Six 40-pixel tiles cover the 240-pixel width. The next loop draws only two copies, at 0
        // and 120.
        for (int i = 0; i < GameCanvas.SCREEN_WIDTH; i += ww) {
            graphics.drawImage(donghuaFrames[1], i, 103, 20);
        }

        for (int i = 0; i < GameCanvas.SCREEN_WIDTH; i += 40 * 3) {
            graphics.drawImage(donghuaFrames[2], i, 250, 20);
        }

        drawDialogFrame(0, 0, 240, 24);

        drawSprite(graphics, battleSheets[0], effectPos[0], effectData[0], 0, 120, 160);

        // 画人物脚下的阴影
        for (int i = 0; i < partySize; i++) {
            graphics.setColor(0);
            // A 28 by 6 ellipse starts 12 pixels left of the unit's x offset from the sprite
            // origin (120, 160).
            graphics.fillArc(120 + cellMap[i][1] - 12, 160 + cellMap[i][2] - 4, 28, 6, 0, 360);
        }
    }

    final void drawLoadingIcon() {
        int currentLoadingIndex;

        // Loads the four frames once and keeps them. canvas.introIndex must be 0 to 3.
        if (loadingFrames == null) {
            loadingFrames = new Image[4];
            for (byte index = 0; index < loadingFrames.length; index = (byte) (index + 1)) {
                loadingFrames[index] = GameCanvas.loadImage(new StringBuffer().append("/loading/").append(index).append(".png").toString());
            }
        }

        if (loadingFrames[currentLoadingIndex = canvas.introIndex] != null) {
            // The same frame is drawn in both bottom corners, at x 8 and 208.
            graphics.drawImage(loadingFrames[currentLoadingIndex], 8, 280, 20);
            graphics.drawImage(loadingFrames[currentLoadingIndex], 208, 280, 20);
        }
    }

    final void drawMenuButtons(int startX, int startY, int spacing) {
        boolean selected;
        for (int i = 0; i < menuLabels.length; i++) {
            selected = i == buttonCursor;

            // Buttons always sit at x = 70 and rows are 30 pixels apart, whatever startX and
            // spacing are passed.
            startX = 70;
            int y = startY + 30 * i;

            graphics.setColor(selected ? 12111030 : 6322014);
            // 绘制矩形框
            graphics.fillRect(startX, y, 96, 26);
            graphics.setColor(0);
            graphics.drawRect(startX, y, 95, 25);
            graphics.drawRect(startX + 2, y + 2, 95 - 4, 25 - 4);
            graphics.setColor(15061415);
            graphics.drawRect(startX + 1, y + 1, 95 - 2, 25 - 2);

            int imgOffsetX = startX + 56 + 8 + 8 + 16;
            int imgOffsetY = y + 19;

            // 在四个角绘制boxCorner，其余三角翻转或旋转
            graphics.drawImage(boxCorner, startX, imgOffsetY, 20);
            directGraphics.drawImage(boxCorner, imgOffsetX, imgOffsetY, 20, DirectGraphics.FLIP_HORIZONTAL);
            directGraphics.drawImage(boxCorner, startX, y, 20, DirectGraphics.FLIP_VERTICAL);
            directGraphics.drawImage(boxCorner, imgOffsetX, y, 20, DirectGraphics.ROTATE_180);

            // 绘制标签
            graphics.setColor(selected ? 5717530 : 3284998);
            // Anchor 17 is TOP|HCENTER, so the label is centred at x = 120, 5 pixels below the row
            // top.
            BaseCanvas.drawText(graphics, menuLabels[i], 120, startY + 5 + 30 * i, 17);
        }
    }

    private void selectFirstElement(int member) {
        switch (member) {
            // Members 2 and 3 both map to 0. Any other value leaves selectedIndex2 unchanged.
            case 0:
                selectedIndex2 = 3;
                break;
            case 1:
                selectedIndex2 = 1;
                break;
            case 2:
                selectedIndex2 = 0;
                break;
            case 3:
                selectedIndex2 = 0;
                break;
        }
    }

    private void collectSpells(int member, int element) {
        for (int k = 0; k < skillLevels[member].length; k++) {
            int level = skillLevels[member][k];
            if (level <= 0) {
                continue;
            }

            // For each skill k the member has learned (positive level), adds skill k to list 4
            // (spells) when its element skillElements[k] equals element. skillElements needs at
            // least as many entries as the row.
            if (skillElements[k] == element) {
                addItemValue(4, k, 1);
            }
        }
    }

    private void toggleElement(int member) {
        switch (member) {
            case 0:
                if (selectedIndex2 == 3) {
                    selectedIndex2 = 4;
                } else {
                    selectedIndex2 = 3;
                }
                break;
            case 1:
                if (selectedIndex2 == 1) {
                    selectedIndex2 = 3;
                } else {
                    selectedIndex2 = 1;
                }
                break;
            case 2:
                if (selectedIndex2 == 0) {
                    selectedIndex2 = 2;
                } else {
                    selectedIndex2 = 0;
                }
                break;
            case 3:
                if (selectedIndex2 == 0) {
                    selectedIndex2 = 2;
                } else {
                    selectedIndex2 = 0;
                }
                break;
        }
        // Resets the sub-selection so the new choice starts at its first entry.
        selectedIndex3 = 0;
        topRow = 0;
    }

    /**
     * 读取magic.png
     */
    final void loadMagicImage() {
        magicImage = GameCanvas.loadImage("/magic.png");
    }

    /**
     * 读取kaka记录中的数值表，并复制到unitStats
     */
    final void loadStatTable() {
        savedStats = new int[4][13];
        byte tableCursor;

        try {
            saveStore = RecordStore.openRecordStore("kaka", true);
            // If "kaka" was just created it has no record 1, getRecord throws, and the whole table
            // stays zero.
            byte[] record = saveStore.getRecord(1);

            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream dataStream = new DataInputStream(byteStream);
            String recordString = dataStream.readUTF();

            // 每行以'@'结尾，行内每个数值以'#'结尾
            int rowStart = 0;
            for (byte rowCursor = 0; rowCursor < savedStats.length; rowCursor++) {
                // A missing '@' or '#' makes indexOf return -1 and substring throw. Cells not yet
                // filled then stay 0, since savedStats is reallocated on every call.
                String row = recordString.substring(rowStart, recordString.indexOf('@', rowStart));

                int colStart = 0;
                for (byte colCursor = 0; colCursor < savedStats[rowCursor].length; colCursor++) {
                    String value = row.substring(colStart, row.indexOf('#', colStart));
                    savedStats[rowCursor][colCursor] = Integer.valueOf(value);
                    colStart += value.length() + 1;
                }
                rowStart += row.length() + 1;
            }
            saveStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                saveStore.closeRecordStore();
            } catch (Exception e2) {
            }
        }
        
        loadByteRecord(roster[0], 7);
        loadShortRecord(equipped, 8);
        
        for (tableCursor = 0; tableCursor < 4; tableCursor++) {
            // Copies 13 values into each of unitStats rows 0 to 3, so those rows need at least 13
            // entries.
            System.arraycopy(this.savedStats[tableCursor], 0, unitStats[tableCursor], 0, this.savedStats[tableCursor].length);
        }
    }

    /**
     * 读取2.dat第4段数据，初始化各数据表
     */
    final void loadSkillTables() { 
        byte[] data;

        data = readDataFile(4);
        readPos = 2;
        
        // The six tables come from the same segment 4 buffer, read in this order.
        magicFrames = readShorts3D(data);
        animTable = readShorts2D(data);
        skillNames = readStrings(data);
        skillCosts = readShorts2D(data);
        skillPowers = readShorts2D(data);
        skillTexts = readStrings2D(data);

        // Four rows of 22 zeros, one per character, matching the row index collectSpells reads.
        // loadSkillRecords refills them from record 9.
        skillLevels = new short[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
        skillStages = new byte[] { 1, 1, 1, 1 };
    }

    /**
     * 检查背包中指定物品的数量是否达到needed
     * itemId大于19时在第6类中查找（编号减20），否则在第0类中查找
     */
    final boolean hasItem(int itemId, int needed) {
        int category;
        int idx;
        int adjustedId;

        category = 0;
        adjustedId = 0;
        
        // Example: itemId 23 is looked up as entry 3 of category 6.
        if (itemId > 19) {
            category = 6;
            adjustedId = 20;
        }

        idx = findItemIndex(category, itemId - adjustedId);
        if (idx == -1) {
            return false;
        }

        int[] item = (int[]) itemLists[category].elementAt(idx);
        int count = item[1];

        if (count >= needed) {
            return true;
        }
        return false;
    }


    private void levelUpKeyPressed() {
        byte[] order2;

        if (isConfirmKey()) {
            if (animFrame != engine.party.length - 1) {
                // levelUp runs only for the units after the first and only when skipLevelUp is 0.
                if (skipLevelUp == 0) {
                    animFrame++;
                    levelUp(engine.party[animFrame]);
                } else {
                    animFrame++;
                }
            } else {

                for (int i = 0; i < engine.party.length; i++) {
                    checkMilestone(unitStats[engine.party[i]][8]);
                }

                order2 = new byte[engine.party.length];
                for (byte i = 0; i < order2.length; i++) {
                    order2[i] = engine.party[i];
                }

                // 按unitStats[..][8]从大到小冒泡排序
                for (byte pass = (byte) order2.length; pass > 0; pass--) {
                    for (byte k = 0; k < pass - 1; k++) {
                        if (unitStats[order2[k + 1]][8] > unitStats[order2[k]][8]) {
                            byte tmp = order2[k];
                            order2[k] = order2[k + 1];
                            order2[k + 1] = tmp;
                        }
                    }
                }

                if (skipLevelUp == 0) {
                    for (int i = 0; i < reserveMembers.length; i++) {
                        // order2[0] holds the highest stat 8, so every reserve member below it gets
                        // levelUp. Ties with the top are skipped.
                        if (unitStats[reserveMembers[i]][8] < unitStats[order2[0]][8]) {
                            levelUp(reserveMembers[i]);
                        }
                    }
                }

                state = -24;
                animFrame = 0;
            }
        }
    }

    final byte gainGold(int amount) {
        // messageIcon -1 shows the message with no icon.
        messageIcon = -1;
        if (amount >= 0) {
            // Gains count in steps of 100, losses in steps of 10. For example, amount 2 adds 200 and
            // amount -3 removes 30.
            gold = gold + amount * 100;
            rewardLines = new String[1];
            rewardLines[0] = new StringBuffer().append("获得现金").append(amount * 100).toString();
            setMessage(rewardLines);
        } else {
            gold = gold + amount * 10;
            rewardLines = new String[1];
            rewardLines[0] = new StringBuffer().append("失去现金").append(-amount * 10).toString();
            setMessage(rewardLines);
        }
        return 1;
    }

    final boolean hasGold(int amount) {
        // Uses the same 10 scale as losses, so hasGold(3) needs at least 30.
        if (gold >= amount * 10) {
            return true;
        }
        return false;
    }

    final byte addEquipReward(int equipId, int count) {
        if (GameCanvas.isBusy()) {
            return 0;
        }
        addItemValue(1, equipId, count);
        // -2 makes drawMessage draw equipIcons[equipIconIndex[equipId]] beside the text.
        messageIcon = -2;
        messageEquipId = (byte) equipId;

        rewardLines = new String[2];
        rewardLines[0] = "获得";
        rewardLines[1] = new StringBuffer().append(itemNames[2][(byte) equipId]).append(count).append("个").toString();
        setMessage(rewardLines);

        return 1;
    }

    /**
     * 发放奖励：itemId为40时为现金，大于19时减20后存入第6类，否则存入第0类
     * 
     * @param itemId 奖励编号
     * @param count 数量
     */
    final byte addReward(int itemId, int count) {
        int bumpId;
        // Id 40 is cash at 100 per count. messageIcon -1 shows the message with no icon.
        if (itemId == 40) {
            gold += count * 100;
            rewardLines = new String[1];
            rewardLines[0] = new StringBuffer().append("获得现金").append(count * 100).toString();
            setMessage(rewardLines);
            messageIcon = -1;
            return 1;
        }

        // Example: id 25 adds to category 6 entry 5, names itemNames[1][5] and shows
        // itemIcons[1][5].
        if (itemId > 19) {
            bumpId = itemId - 20;
            addItemValue(6, bumpId, count);
        } else {
            bumpId = itemId;
            addItemValue(0, bumpId, count);
        }

        byte nameIndex = (byte) itemId;
        rewardLines = new String[2];
        rewardLines[0] = "获得";
        rewardLines[1] = new StringBuffer().append(nameIndex > 19 ? itemNames[1][nameIndex - 20] : itemNames[0][nameIndex]).append(count).append("个").toString();
        setMessage(rewardLines);

        // The raw id is kept so drawMessage can pick the matching icon.
        messageIcon = (byte) itemId;
        return 1;
    }

    final void startBattle() {
        engine.redrawNeeded = false;

        // Sub-state is cleared before switching screens. An idle loader (loaderState -1) also
        // starts GameLoader in mode 1.
        selectedIndex3 = selectedIndex2 = topRow = battleResult = subState = 0;
        System.gc();

        canvas.playTrack(8, true);
        if (loaderState == GameCanvas.LOADER_IDLE) {
            new GameLoader(this, 1);
        }

        state = -30;
        animFrame = 0;
    }

    private void showPendingMessage() { // 显示消息功能
        if (GameCanvas.isBusy()) {
            return;
        }

        if (messageLines != null) {
            drawMessage();
        }
    }

    final void loadEquipImages() {
        equipIcons = null;
        equipIcons = new Image[14]; // 装备表图片
        for (byte i = 0; i < equipIcons.length; i = (byte) (i + 1)) {
            equipIcons[i] = GameCanvas.loadImage(new StringBuffer().append("/zhuangbei/").append(i).append(".png").toString());
        }
    }

    final void openMenu(byte menu) {
        subState = 0;
        animFrame = 0;

        if (menu == 0) {
            menuLabels = new String[] {"短  信  商  城", "返  回  游  戏", "存  储  游  戏", "随  身  商  店", "声  音            ", "游  戏  帮  助", "回  主  菜  单"};
            state = 110;
        } else {
            menuLabels = new String[] { "装  备", "道  具", "法  术" };
            state = 111;

            // The hint box is at (24, 300), 192 wide and 80 high.
            canvas.arrowOffset = 0;
            canvas.frameTick = 0;
            setTicker("按1和3键打开任务列表；按0键打开地图", 24, 300, 30 * 6 + 12, 20 * 4);
        }
    }

    final void returnToField() {
        // References are dropped before System.gc so the images can be reclaimed.
        battleSheets = null;
        selectedIndex3 = 0;
        selectedIndex2 = 0;
        topRow = 0;
        battleResult = 0;
        subState = 0;
        canvas.timeLimit = 30;
        state = -10;
        buffImages = null;
        backgrounds = null;
        System.gc();
        engine.refresh();
        skipLevelUp = 0;
    }

    final void setMessage(String[] str) {
        // drawMessage shows the labels only while messageFlag is positive.
        messageFlag = 3;
        messageLines = str;
    }

    final byte[] readResource(String fileName, int index) {
        byte[] bArray = null;
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(GameCanvas.openResource(getClass(), new StringBuffer().append("/").append(fileName).toString()));
            dis.readByte();
            for (byte i = 0; i < index; i = (byte) (i + 1)) {
                // Layout of the file: one leading byte, then segments each prefixed by a signed
                // short length. For index 2 the first two segments are skipped and the third is
                // read. A segment is therefore at most 32767 bytes.
                dis.readFully(new byte[dis.readShort()]);
            }
            bArray = new byte[dis.readShort()];
            dis.readFully(bArray);
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
            bArray = null;
        }
        // Null when the resource cannot be opened or read in full.
        return bArray;
    }

    /** The w x h region at cell (x, y) of src, in w and h units. */
    static Image cropImage(Image src, byte x, int w, int h, byte y) {
        return Image.createImage(src, x * w, y * h, w, h, 0);
    }

    /** The names of the menus on the left and right soft keys. */
    final void readSoftKeyLabels(byte[] data) {
        String[] names = readStrings(data);
        leftSoftKeyLabel = names[0];
        rightSoftKeyLabel = names[1];
    }

    /**
     * 读取2.dat中的第index段数据
     */
    final byte[] readDataFile(int index) {
        return readResource("2.dat", index);
    }

    final void drawMessage() {
        if (messageFlag > 0) {
            drawDialogFrame(0, 130, GameCanvas.SCREEN_WIDTH, 28);

            graphics.setColor(0);
            int textWidth = 0;
            if (messageLines.length > 1) {
                for (byte i = 0; i < messageLines.length; i = (byte) (i + 1)) {
                    textWidth += canvas.font.stringWidth(messageLines[i]);
                }

                // Two labels are laid out around x = 120 as one line, with a 20-pixel gap after
                // the first label where the icon goes.
                int textY = 135;
                // first option
                drawText(graphics, messageLines[0], 120 - textWidth / 2 - 10, textY, 20);

                // second option
                drawText(graphics, messageLines[1], 120 - textWidth / 2 - 10 + canvas.font.stringWidth(messageLines[0]) + 20, textY, 20);
            } else {
                // With a single label textWidth stays 0, so an icon lands at 110 plus the label
                // width.
                drawText(graphics, messageLines[0], 120, 135, 17);
            }

            // messageIcon chooses the icon after the first label. 0 to 19 use itemIcons[0]; 20 and
            // up use itemIcons[1] at messageIcon - 20; -2 uses the equipment image chosen by
            // messageEquipId; -1 draws none.
            if (messageIcon > -1 && messageIcon < 20) {
                graphics.drawImage(itemIcons[0][messageIcon], 120 - textWidth / 2 - 10 + canvas.font.stringWidth(messageLines[0]), 134, 20);
            } else if (messageIcon > -1 && messageIcon > 19) {
                graphics.drawImage(itemIcons[1][messageIcon - 20], 120 - textWidth / 2 - 10 + canvas.font.stringWidth(messageLines[0]), 134, 20);
            } else if (messageIcon == -2) {
                graphics.drawImage(equipIcons[equipIconIndex[messageEquipId]], 120 - textWidth / 2 - 10 + canvas.font.stringWidth(messageLines[0]), 134, 20);
            }
        }
    }

    private void drawAreaName() {
        // Shown only in state -10 while bannerTimer is positive. It uses the same 96 by 26 frame as
        // drawMenuButtons, with the label centred at x = 48.
        if (bannerTimer > 0 && state == -10 && areaNames != null) {
            int startX = 0;
            int startY = 0;
            graphics.setColor(9939349);
            graphics.fillRect(startX, startY, 96, 26);

            graphics.setColor(0);
            graphics.drawRect(startX, startY, 95, 25);
            graphics.drawRect(startX + 2, startY + 2, 95 - 4, 25 - 4);

            graphics.setColor(15061415);
            graphics.drawRect(startX + 1, startY + 1, 95 - 2, 25 - 2);

            graphics.drawImage(boxCorner, startX, startY + 19, 20);
            directGraphics.drawImage(boxCorner, startX + 56 + 8 + 8 + 16, startY + 19, 20, DirectGraphics.FLIP_HORIZONTAL);
            directGraphics.drawImage(boxCorner, startX, startY, 20, DirectGraphics.FLIP_VERTICAL);
            directGraphics.drawImage(boxCorner, startX + 56 + 8 + 8 + 16, startY, 20, DirectGraphics.ROTATE_180);

            // 绘制标签
            graphics.setColor(3284998);
            drawText(graphics, areaNames[engine.mapIndex], 96 / 2, 4, 17);
        }
    }

	final void loadCommon() {
		byte[] bytes = readDataFile(3);
		this.readPos = 2;
		short[][][][] grids = readShorts4D(bytes);

		byte[] bytes2 = readDataFile(6);
		this.readPos = 2;
		short[][][][] grids2 = readShorts4D(bytes2);

		// merge both grid sets into one deep copy
		this.unitFrames = new short[grids.length + grids2.length][][][];

		// Every level is copied into new arrays, so unitFrames shares no row with the loader's
		// arrays.
		for (int i = 0; i < grids.length; ++i) {
			this.unitFrames[i] = new short[grids[i].length][][];

			for (int j = 0; j < grids[i].length; ++j) {
				this.unitFrames[i][j] = new short[grids[i][j].length][];

				for (int k = 0; k < grids[i][j].length; ++k) {
					this.unitFrames[i][j][k] = new short[grids[i][j][k].length];
					System.arraycopy(grids[i][j][k], 0, this.unitFrames[i][j][k], 0, grids[i][j][k].length);
				}
			}
		}

		// Entries from the second set are placed after the first. With 4 grids in the first set,
		// grids2[0] lands at unitFrames[4].
		for (int i = grids.length; i < this.unitFrames.length; ++i) {
			this.unitFrames[i] = new short[grids2[i - grids.length].length][][];

			for (int j = 0; j < grids2[i - grids.length].length; ++j) {
				this.unitFrames[i][j] = new short[grids2[i - grids.length][j].length][];

				for (int k = 0; k < grids2[i - grids.length][j].length; ++k) {
					this.unitFrames[i][j][k] = new short[grids2[i - grids.length][j][k].length];
					System.arraycopy(grids2[i - grids.length][j][k], 0, this.unitFrames[i][j][k], 0, grids2[i - grids.length][j][k].length);
				}
			}
		}

		this.areaNames = new String[]{"\u540e\u5c71\u5c0f\u5f84", "\u8001\u5b85\u524d\u9662", "\u8001\u5b85\u540e\u9662",
				"\u5357\u90ca\u9999\u5c45", "\u5357\u90ca\u6c34\u5cb8", "\u5357\u90ca\u6811\u6797",
				"\u674f\u82b1\u5c0f\u8def", "\u5357\u90ca\u6e14\u573a", "\u897f\u90ca\u5c94\u8def",
				"\u897f\u90ca\u6811\u6797", "\u897f\u90ca\u836f\u8c37", "\u897f\u90ca\u91ce\u5c45",
				"\u6df1\u5e7d\u6d1e1\u5c42", "\u6df1\u5e7d\u6d1e2\u5c42", "\u6df1\u5e7d\u6d1e3\u5c42",
				"\u6df1\u5e7d\u6d1e4\u5c42", "\u6df1\u5e7d\u6d1e5\u5c42", "\u4e1c\u6e56\u5c0f\u5c9b",
				"\u5c71\u6d1e1\u5c42", "\u5c71\u6d1e2\u5c42", "\u5c71\u6d1e3\u5c42", "\u6cd7\u6c34\u9547\u5317",
				"\u6cd7\u6c34\u9547\u5357", "\u4e1c\u6e56\u9547\u897f", "\u4e1c\u6e56\u9547\u4e1c",
				"\u674f \u82b1 \u6751", "\u674f \u82b1 \u6797", "\u4e1c\u90ca\u5c0f\u5f84", "\u4e1c\u90ca\u91ce\u5916",
				"\u4e1c\u90ca\u7eff\u6797", "\u4e1c\u90ca\u66f2\u5f84", "\u4e1c\u90ca\u5bc6\u6797",
				"\u4e1c\u6e56\u5c0f\u8def", "\u6df1\u5e7d\u5e9f\u5b85", "\u6df1\u5e7d\u50fb\u5f84",
				"\u6df1\u5e7d\u4e71\u575f", "\u6df1\u5e7d\u67af\u5730", "\u6df1\u5e7d\u5c0f\u5f84",
				"\u674f\u82b1\u5c0f\u8def", "\u8fd8\u9633\u6d1e1\u5c42", "\u8fd8\u9633\u6d1e2\u5c42",
				"\u8fd8\u9633\u6d1e3\u5c42", "\u8bd5\u70bc\u7a9f1\u5c42", "\u8bd5\u70bc\u7a9f2\u5c42",
				"\u8bd5\u70bc\u7a9f3\u5c42", "\u8bd5\u70bc\u7a9f4\u5c42", "\u8bd5\u70bc\u7a9f5\u5c42",
				"\u84ec\u83b1\u5c0f\u8def", "\u84ec\u83b1\u4e91\u5f84", "\u84ec\u83b1\u4e91\u5cf0",
				"\u84ec\u83b1\u4ed9\u9601", "\u836f  \u94fa", "\u6c11  \u5b85", "\u6c11  \u5b85", "\u5ba2  \u6808",
				"\u94c1 \u5320 \u94fa", "\u540e\u5c71\u53e4\u5b85", "\u5c0f \u7fe0 \u5bb6", "\u9634 \u9633 \u9053",
				"\u76d8\u5996\u5c0f\u5f84", "\u767e \u76ee \u6751", "\u767e\u76ee\u5d16\u5317",
				"\u767e\u76ee\u5d16\u5357", "\u8206  \u53f0", "\u8206  \u53f0", "\u8206  \u53f0",
				"\u4eea \u5f0f \u573a", "\u9690 \u79d8 \u5d16", "\u5343 \u5996 \u5f84", "\u5343 \u5996 \u5f84",
				"\u5343 \u5996 \u5f84", "\u6c11  \u5b85", "\u6c11  \u5b85", "\u738b\u9756\u4e4b\u5b85",
				"\u6c11  \u5b85", "\u767e \u82b1 \u574a", "\u6768  \u5b85", "\u4e1c\u6e56\u4e66\u9662",
				"\u5ba2  \u6808", "\u5546 \u94fa \u884c"};

		// The counter is a byte, so this loop only covers lists up to index 127.
		for (byte i = (byte) (this.itemLists.length - 1); i >= 0; --i) {
			this.itemLists[i].removeAllElements();
		}

	}

	final void loadGameTables() {
		// The order of these reads must match the layout of resource 5, because each loader takes
		// the next section.
		byte[] bytes = readDataFile(5);

		this.readPos = 2;
		unitModules = readShorts3D(bytes);

		this.unitStats = readInts2D(bytes);
		this.itemNames = readStrings2D(bytes);
		this.equipIconIndex = readBytes(bytes);
		this.equipStats = readShorts2D(bytes);
		this.recipes = readBytes3D(bytes);
		this.fishPositions = readShorts2D(bytes);
		this.costTable = readInts2D(bytes);
		this.loadingTips = readStrings(bytes);
		this.itemDescs = readStrings2D(bytes);
		this.dropTable = readBytes2D(bytes);
		this.spriteIds = readShorts(bytes);
		this.animSetIds = readShorts(bytes);
		// The result is dropped, but the call must stay. Every loader reads the same array in
		// sequence, so removing it would shift every table read after it.
		readShorts(bytes);
		this.animSets = readBytes3D(bytes);
		this.forgeIconIndex = readBytes3D(bytes);
		this.forgeLists = readBytes3D(bytes);
	}

	public final void drawLeftIcon() {
		// Anchor 20 is TOP | LEFT, so the icon starts at the left edge.
		this.graphics.drawImage(this.canvas.softKeyImages[0], 0, 298, 20);
	}

	public final void drawRightIcon() {
		// Anchor 24 is TOP | RIGHT, so the icon's right edge sits at x 240.
		this.graphics.drawImage(this.canvas.softKeyImages[1], 240, 298, 24);
	}

	private void fishingKeyPressed() {
		if (this.isConfirmKey()) {
			GameCanvas.keyPending = false;
			switch (this.subState) {
				case 0:
					// One round costs 100 gold. With less, the flow goes to 6 and then 10, which
					// opens the SMS shop on page 1 (gold).
					if (this.gold >= 100) {
						this.fishSpot = (short) GameCanvas.randomInt(this.fishPositions[this.fishKinds[this.fishRoundIndex]].length);
						this.subState = 1;
						this.gold -= 100;
						this.engine.redrawField(this.graphics);
					} else {
						this.subState = 6;
						this.engine.redrawField(this.graphics);
					}
					break;
				case 1:
					// A hit needs markerX inside an open window around the target. With target 50,
					// hitMargins margins 2 and 3 and hitWindows 20, the test becomes markerX >
					// 45 and markerX < 54, so 46 to 53 scores.
					if (this.markerX + 7 > this.fishPositions[this.fishKinds[this.fishRoundIndex]][this.fishSpot] + this.hitMargins[this.fishKinds[this.fishRoundIndex]][0] && this.markerX + 13 < this.fishPositions[this.fishKinds[this.fishRoundIndex]][this.fishSpot] + this.hitWindows[this.fishRoundIndex] - this.hitMargins[this.fishKinds[this.fishRoundIndex]][1]) {
						this.subState = 2;
						++this.fishCaught;
					} else {
						this.subState = 3;
					}
					break;
				case 2:
				case 3:
					// Ten rounds are played. The tenth goes to the payout state instead of rolling
					// a new target.
					if (this.fishRound != 10) {
						this.subState = 1;
						this.markerX = 0;
						this.fishTick = 0;
						++this.fishRound;
						++this.fishRoundIndex;
						// fishRoundIndex is incremented before it indexes fishKinds. After the
						// reset in case 5, fishRoundIndex runs 0 to 9 while fishRound runs 1 to 10,
						// so fishKinds and hitWindows need at least ten entries.
						this.fishSpot = (short) GameCanvas.randomInt(this.fishPositions[this.fishKinds[this.fishRoundIndex]].length);
						this.engine.redrawField(this.graphics);
					} else {
						this.subState = 4;
						this.engine.redrawField(this.graphics);
					}
					break;
				case 4:
					// fishCaught counts the hits from case 1. It is only paid out when at least one
					// round hit.
					if (this.fishCaught > 0) {
						this.addItemValue(0, 11, this.fishCaught);
					}

					this.subState = 5;
					this.engine.redrawField(this.graphics);
					break;
				case 5:
					// The target is rolled while fishRoundIndex still holds its old value, before the
					// counters reset.
					this.fishSpot = (short) GameCanvas.randomInt(this.fishPositions[this.fishKinds[this.fishRoundIndex]].length);
					this.fishRoundIndex = 0;
					this.fishTick = 0;
					this.fishRound = 1;
					this.markerX = 5;
					this.fishCaught = 0;
					this.subState = 0;
					this.engine.redrawField(this.graphics);
					break;
				case 6:
					this.subState = 10;
					break;
				case 10:
					this.chapterIndex = 1;
					this.smsReturn = 4;
					this.startStage(this.chapterIndex);
					this.selectedIndex3 = 0;
					this.animFrame = 0;
					this.engine.showText(this.smsOffers[this.chapterIndex][1][this.selectedIndex3], 214);
					this.engine.pageRows = 6;
			}
		} else if (this.lastKey != GameCanvas.KEY_UP && this.lastKey != GameCanvas.KEY_DOWN && this.lastKey == GameCanvas.KEY_SOFT_RIGHT) {
			GameCanvas.keyPending = false;
			switch (this.subState) {
				case 0:
					this.returnToField();
					this.canvas.loadingImage = null;
					this.miniGameSheet = null;
					this.subState = 0;
					break;
				case 5:
					this.returnToField();
					this.canvas.loadingImage = null;
					this.miniGameSheet = null;
					this.subState = 0;
					this.fishRoundIndex = 0;
					this.fishTick = 0;
					this.fishRound = 1;
					this.markerX = 5;
					this.fishCaught = 0;
					break;
				case 10:
					this.returnToField();
					this.canvas.loadingImage = null;
					this.miniGameSheet = null;
					this.subState = 0;
			}
		}
	}

	private static int rollRandom(int bound) {
		return GameCanvas.randomInt(bound);
	}

	private void quizKeyPressed() {
		if (this.isConfirmKey()) {
			GameCanvas.keyPending = false;
			switch (this.subState) {
				case 0:
					if (this.gold >= 100) {
						this.subState = 1;
						this.gold -= 100;
						this.engine.redrawField(this.graphics);
					} else {
						this.subState = 6;
						this.engine.redrawField(this.graphics);
					}
					break;
				case 1:
					// Column 2 equal to 1 marks the correct pick. Ten correct picks in a row lead
					// to the item prize in state 3.
					if (this.quizOptions[this.selectedIndex3][2] == 1) {
						++this.combo;
						if (this.combo == 10) {
							this.subState = 3;
							this.engine.redrawField(this.graphics);
							break;
						}

						this.quizSet = (byte) GameCanvas.randomInt(2);
						this.selectedIndex3 = 0;
						this.buildQuizOptions();
					} else {
						this.subState = 2;
						this.engine.redrawField(this.graphics);
					}
					break;
				case 2:
					this.subState = 5;
					break;
				case 3:
					this.subState = 4;
					// A random row of prizeTable is chosen. Its column 0 becomes the item index
					// given to addItemValue in case 4.
					this.prizeId = (byte) GameCanvas.randomInt(this.prizeTable.length);
					this.prizeList = prizeTable[this.prizeId][1];
					this.prizeId = prizeTable[this.prizeId][0];
					break;
				case 4:
					this.addItemValue(this.prizeList, this.prizeId, 1);
					this.returnToField();

					this.quizLinesA = null;
					this.quizLinesB = null;

					this.canvas.loadingImage = null;
					this.subState = 0;
					break;
				case 5:
					// Payout is 10 gold per correct pick, so a streak of 4 pays 40.
					this.gold += this.combo * 10;
					this.returnToField();

					this.quizLinesA = null;
					this.quizLinesB = null;

					this.canvas.loadingImage = null;
					this.subState = 0;
					this.combo = 0;
					break;
				case 6:
					this.subState = 10;
					break;
				case 10:
					this.chapterIndex = 1;
					this.smsReturn = 5;
					this.startStage(this.chapterIndex);
					this.selectedIndex3 = 0;
					this.animFrame = 0;
					this.engine.showText(this.smsOffers[this.chapterIndex][1][this.selectedIndex3], 214);
					this.engine.pageRows = 6;
			}
		} else if (this.lastKey == GameCanvas.KEY_SOFT_RIGHT) {
			switch (this.subState) {
				case 0:
					this.returnToField();

					this.quizLinesA = null;
					this.quizLinesB = null;

					this.canvas.loadingImage = null;
					this.subState = 0;
					GameCanvas.keyPending = false;
					break;
				case 10:
					GameCanvas.keyPending = false;
					this.quizLinesA = null;
					this.quizLinesB = null;
					this.returnToField();
					this.canvas.loadingImage = null;
					this.subState = 0;
			}
		} else if (this.lastKey == GameCanvas.KEY_UP) {
			GameCanvas.keyPending = false;
			switch (this.subState) {
				case 1:
					// Movement is clamped to 0 through quizOptions.length - 1 and does not wrap.
					if (this.selectedIndex3 != 0) {
						--this.selectedIndex3;
					}
			}
		} else if (this.lastKey == GameCanvas.KEY_DOWN) {
			GameCanvas.keyPending = false;
			switch (this.subState) {
				case 1:
					if (this.selectedIndex3 < this.quizOptions.length - 1) {
						++this.selectedIndex3;
					}
			}
		}
	}

	private void diceKeyPressed() {
		// Cleared before any check, so every key is consumed this frame, including keys that match
		// no branch.
		GameCanvas.keyPending = false;
		if (this.isConfirmKey()) {
			switch (this.subState) {
				case -1:
					this.bets[0] = this.betCursor;
					this.gold -= 100;
					this.stake += 100;
					this.subState = 3;
					break;
				case 0:
					// Entry needs 200 gold because a round takes two separate 100 stakes.
					if (this.gold < 200) {
						this.subState = 1;
					} else {
						this.subState = -1;
						this.betCursor = 0;
					}
					break;
				case 1:
					this.subState = 10;
					break;
				case 2:
					this.bets[1] = this.betCursor;
					// With the choices summing to 1, the second choice is reset and asked again
					// rather than staked.
					if (this.bets[0] + this.bets[1] == 1) {
						this.subState = 4;
					} else {
						this.subState = 5;
						this.betCursor = 0;
						this.gold -= 100;
						this.stake += 100;
					}
					break;
				case 3:
					this.subState = 2;
					this.betCursor = 0;
					break;
				case 4:
					this.subState = 2;
					this.betCursor = 0;
					this.bets[1] = 8;
					break;
				case 5:
					this.subState = -1;
					this.betCursor = 0;
					this.bets[0] = 8;
					this.bets[1] = 8;
					this.gold += 200;
					break;
				default:
					break;
				case 7:
					this.gold += this.payout1 + this.payout2;
					this.subState = 9;
					break;
				case 8:
					this.subState = 9;
					break;
				case 9:
					if (this.gold < 200) {
						this.subState = 1;
					} else {
						this.subState = -1;
						this.betCursor = 0;
						this.bets[0] = 8;
						this.bets[1] = 8;
						this.payout1 = 0;
						this.payout2 = 0;
						this.stake = 0;
					}
					break;
				case 10:
					this.chapterIndex = 1;
					this.smsReturn = 3;
					this.startStage(this.chapterIndex);
					this.selectedIndex3 = 0;
					this.animFrame = 0;
					this.engine.showText(this.smsOffers[this.chapterIndex][1][this.selectedIndex3], 214);
					this.engine.pageRows = 6;
			}
		} else if (this.lastKey == GameCanvas.KEY_UP || this.lastKey == GameCanvas.KEY_DOWN) {
			// up and down do nothing here
		} else if (this.lastKey == GameCanvas.KEY_LEFT) {
			switch (this.subState) {
				case -1:
				case 2:
					if (this.betCursor != 0) {
						--this.betCursor;
					} else {
						// betCursor wraps over 0 to betSpots.length - 2, so the last
						// button position is never selected. With its 9 positions it cycles 0 to 7.
						this.betCursor = (byte) (this.betSpots.length - 2);
					}
				default:
					break;
			}
		} else if (this.lastKey == GameCanvas.KEY_RIGHT) {
			switch (this.subState) {
				case -1:
				case 2:
					if (this.betCursor != this.betSpots.length - 2) {
						++this.betCursor;
					} else {
						this.betCursor = 0;
					}
				default:
					break;
			}
		} else if (this.lastKey == GameCanvas.KEY_SOFT_RIGHT) {
			GameCanvas.keyPending = false;
			switch (this.subState) {
				case -1:
					this.subState = 0;
					break;
				case 0:
					this.returnToField();
					this.canvas.loadingImage = null;
					this.miniGameSheet = null;
					this.subState = 0;
					break;
				case 3:
					this.subState = -2;
					this.diceTotal = 0;
					break;
				case 5:
					this.subState = -2;
					this.diceTotal = 0;
					break;
				case 9:
					this.returnToField();
					this.canvas.loadingImage = null;
					this.miniGameSheet = null;
					this.subState = 0;
					this.betCursor = 0;
					this.bets[0] = 8;
					this.bets[1] = 8;
					this.payout1 = 0;
					this.payout2 = 0;
					this.stake = 0;
					break;
				case 10:
					this.returnToField();
					this.canvas.loadingImage = null;
					this.miniGameSheet = null;
					this.subState = 0;
			}
		}

	}

	private boolean isConfirmKey() {
		// The left soft key, the 5 key and fire all confirm.
		return this.lastKey == GameCanvas.KEY_SOFT_LEFT || this.lastKey == Canvas.KEY_NUM5 || this.lastKey == GameCanvas.KEY_FIRE;
	}

	/**
	 * The x, y and anchor arguments are not read. Position and anchor come from the literals
	 * below.
	 */
	private void drawShadowText(String text, int x, int y, int anchor) {
		if (GameCanvas.isBusy()) {
			return;
		}

		// outline drawn around the centred text
		this.graphics.setColor(15466218);
		// These eight calls draw the text one pixel off in every direction around (120, 268). The
		// final centred call then sits on top of that outline. Anchor 17 is TOP | HCENTER.
		drawText(this.graphics, text, 119, 267, 17);
		drawText(this.graphics, text, 119, 269, 17);
		drawText(this.graphics, text, 121, 267, 17);
		drawText(this.graphics, text, 121, 269, 17);
		drawText(this.graphics, text, 119, 268, 17);
		drawText(this.graphics, text, 120, 269, 17);
		drawText(this.graphics, text, 121, 268, 17);
		drawText(this.graphics, text, 120, 267, 17);
		this.graphics.setColor(4129131);
		drawText(this.graphics, text, 120, 268, 17);
	}

	final void loadBuffImages() {
		this.buffImages = new Image[6];

		for (int i = 0; i < this.buffImages.length; ++i) {
			// Loads /buff/0.png through /buff/5.png.
			this.buffImages[i] = GameCanvas.loadImage(new StringBuffer().append("/buff/").append(i).append(".png").toString());
		}

	}

	private void drawCharacterInfo(int unit) {
		int offset = 62;
		String[] elements = new String[]{"\u91d1", "\u6728", "\u6c34", "\u706b", "\u571f"};
		this.graphics.setColor(15000746);
		drawText(this.graphics, this.unitNames[unit], 186 - offset, 36, 40);
		drawText(this.graphics, elements[this.unitStats[unit][9]], 174 - offset, 91, 33);
		// The shown level never exceeds 60.
		if (this.unitStats[unit][8] >= 60) {
			drawText(this.graphics, "60 \u7ea7", 186 - offset, 59, 40);
		} else {
			drawText(this.graphics, new StringBuffer().append(this.unitStats[unit][8]).append(" \u7ea7").toString(), 186 - offset, 59, 40);
		}

		this.graphics.drawImage(this.coinIcon, 12, 108, 20);
		this.drawDigits(this.graphics, 70, 110, String.valueOf(this.gold));
		// The bar maximum comes from expTable[level - 1], so levels start at 1. At or above
		// levelCap the index stops at levelCap - 1. For example, level 12 with levelCap 10 reads
		// expTable[9].
		if (this.unitStats[unit][8] >= this.levelCap) {
			this.drawProgressBar(43, 141, this.unitStats[unit][10], this.expTable[this.levelCap - 1], 1, 70);
			this.drawDigits(this.graphics, 47, 131, new StringBuffer().append(String.valueOf(this.unitStats[unit][10])).append("/").append(String.valueOf(this.expTable[this.levelCap - 1])).toString());
		} else {
			this.drawProgressBar(43, 141, this.unitStats[unit][10], this.expTable[this.unitStats[unit][8] - 1], 1, 70);
			this.drawDigits(this.graphics, 47, 131, new StringBuffer().append(String.valueOf(this.unitStats[unit][10])).append("/").append(String.valueOf(this.expTable[this.unitStats[unit][8] - 1])).toString());
		}

	}

	private void drawProgressBar(int x, int y, int value, int max, int colorIndex, int width) {
		if (value < 0) {
			value = 0;
		}

		// Integer division truncates. Value 30 of 120 at width 70 fills 17 pixels. A max of 0
		// throws ArithmeticException.
		int filled = value * width / max;
		this.graphics.setColor(5650199);
		// The background is width + 3 wide starting at x - 1, so it frames the fill line on both
		// sides.
		this.graphics.fillRect(x - 1, y, width + 3, 4);
		this.graphics.setColor(this.barColors[colorIndex][0]);
		this.graphics.drawLine(x, y + 1, x + filled, y + 1);
		this.graphics.setColor(this.barColors[colorIndex][1]);
		this.graphics.drawLine(x, y + 2, x + filled, y + 2);
	}

	private void drawEquipSlots(int unit) {
		this.graphics.setColor(3284998);

		for (int row = 0; row < this.equipped[unit].length; ++row) {
			// Rows are 26 pixels apart, starting at y 162.
			this.graphics.drawImage(this.equipIcons[this.slotIcons[unit][row]], 124, 162 + row * 26, 17);
			// -1 marks an empty slot. The slot image is still drawn but no name is.
			if (this.equipped[unit][row] != -1) {
				drawText(this.graphics, this.itemNames[2][this.equipped[unit][row]], 184, 163 + row * 26, 17);
			}
		}

	}

	private void drawStatPanel(int unit) {
		// Text columns are shifted 62 pixels left of the literal x values.
		int offset = 62;
		this.graphics.setColor(3284998);

		// Only the first five labels are shown. statLabels needs at least five entries.
		for (int row = 0; row < 5; ++row) {
			drawText(this.graphics, this.statLabels[row], 200 - offset, 14 + row * 26, 20);
		}

		this.drawProgressBar(162, 29, this.unitStats[unit][0], this.unitStats[unit][1], 0, 46);
		this.drawProgressBar(162, 55, this.unitStats[unit][2], this.unitStats[unit][3], 1, 46);
		this.drawDigits(this.graphics, 166, 18, new StringBuffer().append(String.valueOf(this.unitStats[unit][0])).append("/").append(String.valueOf(this.unitStats[unit][1])).toString());
		this.drawDigits(this.graphics, 166, 44, new StringBuffer().append(String.valueOf(this.unitStats[unit][2])).append("/").append(String.valueOf(this.unitStats[unit][3])).toString());
		this.drawDigits(this.graphics, 170, 72, String.valueOf(this.unitStats[unit][4]));
		this.drawDigits(this.graphics, 170, 98, String.valueOf(this.unitStats[unit][5]));
		this.drawDigits(this.graphics, 170, 124, String.valueOf(this.unitStats[unit][12]));
	}

    /** 对话框边角图片 */
    /** 对话文本 */

    /**
     * Draws a framed box exactly w by h. MIDP drawRect outlines width+1 by height+1 pixels, so
     * passing w - 1 and h - 1 keeps the outer border inside the box. The two inner rectangles are
     * inset by 1 and 2 pixels.
     */
    final void drawDialogFrame(final int sx, final int sy, final int w, final int h) {
        graphics.setColor(0x97a995);
        graphics.fillRect(sx, sy, w, h);
        graphics.setColor(0);
        graphics.drawRect(sx, sy, w - 1, h - 1);
        graphics.drawRect(sx + 2, sy + 2, w - 5, h - 5);
        graphics.setColor(0xe5d1a7);
        graphics.drawRect(sx + 1, sy + 1, w - 3, h - 3);

        //底部
        graphics.drawImage(boxCorner, sx, sy + 15 + h - 22, Graphics.TOP | Graphics.LEFT);
        directGraphics.drawImage(boxCorner, sx + w - 8, sy + 15 + h - 22, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);

        //顶部
        directGraphics.drawImage(boxCorner, sx, sy, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
        directGraphics.drawImage(boxCorner, sx + w - 8, sy, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);
    }

    /**
     * 切换游戏页面时调用，根据当前游戏页面，决定具体的操作
     */
    final void openPage() {
        // 商店菜单项
        final String[] menuStrings = { "\u8d2d \u4e70", "\u953b \u9020", "\u7f1d \u7eab", "\u51fa \u552e", "\u79bb \u5f00" };
        // Pages 0 to 3 show menu entry 0 first, page 4 shows entry 1, and page 5 shows entry 2.
        // Entries 3 and 4 always follow.
        final byte[] offsets = new byte[] { 0, 0, 0, 0, 1, 2 }; // 页面在标题数组内的偏移
        bannerTimer = -1;

        // prevPage records the page being set up.
        switch (prevPage = currentPage) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                priceRate = (byte) (fromShopMenu == 1 ? 12 : 10);
                state = -19;
                menuLabels = new String[] { menuStrings[offsets[currentPage]], menuStrings[3], menuStrings[4] };
                visibleRows = 7;
                return;
            case 6:
                engine.redrawField(graphics);
                selectedIndex2 = 0;
                state = 100;
                animFrame = 0;
                subState = 0;
                saveOrigin = 2;
                return;
            case 7:
                state = 23;
                canvas.loadingImage = GameCanvas.loadImage("/minigame/yuanbao.png");
                miniGameSheet = GameCanvas.loadImage("/minigame/0.png");
                subState = 0;
                return;
            case 8:
                state = 21;
                fishRoundIndex = 0;
                markerX = 0;
                fishTick = 0;
                animFrame = 0;
                miniGameSheet = GameCanvas.loadImage("/minigame/1.png");
                canvas.loadingImage = GameCanvas.loadImage("/minigame/flash.png");
                fishImages = new Image[2];
                for (int i = 0; i < fishImages.length; i++) {
                    fishImages[i] = GameCanvas.loadImage("/minigame/diaoyu_" + i + ".png");
                }

                subState = 0;
                return;
            case 9:
                state = 22;
                final byte[] data = readDataFile(8);
                readPos = 2;
                quizLinesA = readStrings2D(data);
                quizLinesB = readStrings2D(data);
                quizSet = (byte) GameCanvas.randomInt(2);
                selectedIndex3 = 0;
                buildQuizOptions();
                subState = 0;
                combo = 0;
                return;
            case 10:
                state = 100;
                animFrame = 0;
                subState = 0;
                // Page 10 falls through to the default case, which does nothing more.
                saveOrigin = 1;
            default:
        }
    }

    /**
     * 切换上一个敌人
     */
    private void selectPrevious() {
        --enemyTarget;
        // enemyTarget cycles only through the enemy cells, from partySize to cellMap.length - 1,
        // wrapping at both ends.
        if (enemyTarget < partySize) {
            enemyTarget = (byte) (cellMap.length - 1);
        }

        // With a single enemy there is nothing to switch to, so no refresh is done.
        if (cellMap.length - partySize > 1) {
            updateElementMatch(actionTable[selectedUnit][0], currentSkill, selectedUnit, enemyTarget);
        }
    }

    /**
     * 切换下一个敌人
     */
    private void selectNext() {
        ++enemyTarget;
        if (enemyTarget > (byte) (cellMap.length - 1)) {
            enemyTarget = partySize;
        }

        if (cellMap.length - partySize > 1) {
            updateElementMatch(actionTable[selectedUnit][0], currentSkill, selectedUnit, enemyTarget);
        }
    }

    /**
     * 把存活的己方单位列入 actionTable，并给等级低于 levelCap 的单位加上本场战斗经验 expReward
     */
    private void grantExp() {
        byte count = 0;

        for (int i = 0; i < partySize; ++i) {
            if (cellStats[i][0] > 0) {
                ++count;
            }
        }

        actionTable = null;
        // actionTable is rebuilt with one column holding the indexes of units whose [0] is above
        // 0. Its earlier columns are discarded.
        actionTable = new byte[count][1];
        int i = 0;

        for (int i1 = 0; i1 < partySize; ++i1) {
            if (cellStats[i1][0] > 0) {
                actionTable[i][0] = (byte) i1;
                ++i;
            }
        }

        for (int i1 = 0; i1 < actionTable.length; ++i1) {
            // Listed units whose [8] is below levelCap receive expReward in [10].
            if (cellStats[actionTable[i1][0]][8] < levelCap) {
                cellStats[actionTable[i1][0]][10] += expReward;
            }
        }
    }

    /**
     * 找出属性[8]小于56且等于 skillStages*5 的单位，更新其 skillLevels 并推进 skillStages
     *
     * @param  stats     单位属性数组
     * @param  memberIds 待检查的单位
     * @param  reserveIds 待检查的单位（属性取自 unitStats）
     * @param  mode      0 memberIds 为单位id 1 memberIds 为 cellMap 下标
     */
    private void learnNewSkills(final int[][] stats, final byte[] memberIds, final byte[] reserveIds, final int mode) {
        skillLearners = null;
        reserveLearners = null;
        byte count = 0;
        if (mode == 0) {
            for (int i = 0; i < memberIds.length; ++i) {
                // A unit matches only when attribute [8] is below 56 and equals skillStages * 5. For
                // example, skillStages 3 matches only when [8] is 15. A matching skillStages entry
                // must be at least 1, because row skillStages - 1 of skillGains is read below.
                if (stats[memberIds[i]][8] < 56 && stats[memberIds[i]][8] == skillStages[memberIds[i]] * 5) {
                    ++count;
                }
            }
            skillLearners = new byte[count];
            int index = 0;

            for (int i2 = 0; i2 < memberIds.length; ++i2) {
                if (stats[memberIds[i2]][8] < 56 && stats[memberIds[i2]][8] == skillStages[memberIds[i2]] * 5) {
                    skillLearners[index] = memberIds[i2];
                    ++index;
                }
            }

            learnInBattle = 0;
        } else if (mode == 1) {
            for (int i1 = 0; i1 < memberIds.length; ++i1) {
                if (stats[cellMap[memberIds[i1]][0]][8] < 56 && stats[cellMap[memberIds[i1]][0]][8] == skillStages[cellMap[memberIds[i1]][0]] * 5) {
                    ++count;
                }
            }
            skillLearners = new byte[count];
            int index = 0;

            for (int i3 = 0; i3 < memberIds.length; ++i3) {
                if (stats[cellMap[memberIds[i3]][0]][8] < 56 && stats[cellMap[memberIds[i3]][0]][8] == skillStages[cellMap[memberIds[i3]][0]] * 5) {
                    skillLearners[index] = (byte) cellMap[memberIds[i3]][0];
                    ++index;
                }
            }

            learnInBattle = 1;
        }

        byte actorCount = 0;

        for (int i4 = 0; i4 < reserveIds.length; ++i4) {
            if (unitStats[reserveIds[i4]][8] < 56 && unitStats[reserveIds[i4]][8] == skillStages[reserveIds[i4]] * 5) {
                ++actorCount;
            }
        }

        reserveLearners = new byte[actorCount];
        int index = 0;

        for (int i1 = 0; i1 < reserveIds.length; ++i1) {
            if (unitStats[reserveIds[i1]][8] < 56 && unitStats[reserveIds[i1]][8] == skillStages[reserveIds[i1]] * 5) {
                reserveLearners[index] = reserveIds[i1];
                ++index;
            }
        }
        if (reserveLearners != null) {
            for (int i1 = 0; i1 < reserveLearners.length; ++i1) {
                // Each skillGains row is a list of (index, value) pairs written into
                // skillLevels. skillStages is then advanced so the same threshold does not match
                // again.
                for (int i5 = 0; i5 < skillGains[reserveLearners[i1]][skillStages[reserveLearners[i1]] - 1].length; ++i5) {
                    skillLevels[reserveLearners[i1]][skillGains[reserveLearners[i1]][skillStages[reserveLearners[i1]] - 1][i5][0]] = skillGains[reserveLearners[i1]][skillStages[reserveLearners[i1]] - 1][i5][1];
                }
                ++skillStages[reserveLearners[i1]];
            }
        }

        if (skillLearners.length >= 1) {
            state = -23;
            animFrame = 0;
            selectedIndex2 = 0;
            // Only the first entry of skillLearners is applied here, and only its skillStages is advanced.
            for (int i1 = 0; i1 < skillGains[skillLearners[selectedIndex2]][skillStages[skillLearners[selectedIndex2]] - 1].length; ++i1) {
                skillLevels[skillLearners[selectedIndex2]][skillGains[skillLearners[selectedIndex2]][skillStages[skillLearners[selectedIndex2]] - 1][i1][0]] = skillGains[skillLearners[selectedIndex2]][skillStages[skillLearners[selectedIndex2]] - 1][i1][1];
            }
            ++skillStages[skillLearners[selectedIndex2]];
            canvas.frameTick = 0;
            engine.redrawField(graphics);
        } else {
            if (reopenSmsMenu == 1) {
                reopenSmsMenu = 0;
                // selectedIndex3 takes the old chapterIndex before chapterIndex is reset to 0. The
                // message therefore reads smsOffers[0][1][old chapterIndex].
                selectedIndex3 = chapterIndex;
                chapterIndex = 0;
                startStage(chapterIndex);
                selectedIndex2 = 0;
                animFrame = 0;
                subState = 0;
                engine.showText(smsOffers[chapterIndex][1][selectedIndex3], 214);
                engine.pageRows = 6;
            } else {
                returnToField();
                playMapMusic();
            }
            engine.refresh();
        }
    }

    /**
     * 统计达到升级条件的单位，恢复生命值为零的单位，并将战斗属性写回 unitStats
     */
    private void finishBattle() {
        slotOrder = null;
        reserveMembers = null;

        byte count = 0;
        for (int i = 0; i < partySize; i++)
            if ((cellStats[i][8] < levelCap) && cellStats[i][10] > expTable[cellStats[i][8] - 1]) {
                count++;
            }
        slotOrder = new byte[count];
        int i = 0;
        for (int i1 = 0; i1 < partySize; i1++)
            if ((cellStats[i1][8] < levelCap) && cellStats[i1][10] > expTable[cellStats[i1][8] - 1]) {
                slotOrder[i] = (byte) i1;
                i++;
            }

        count = 0;
        for (int i1 = 0; i1 < roster[0].length; i1++)
            if (roster[0][i1] == 1) {
                count++;
            }
        // reserveMembers and skillLearners are filled with the same list: the row 1 ids of columns whose
        // row 0 is 1.
        reserveMembers = new byte[count];
        int i1 = 0;
        for (int i2 = 0; i2 < roster[0].length; i2++)
            if (roster[0][i2] == 1) {
                reserveMembers[i1] = roster[1][i2];
                i1++;
            }

        count = 0;
        for (int i2 = 0; i2 < roster[0].length; i2++)
            if (roster[0][i2] == 1) {
                count++;
            }
        skillLearners = null;
        skillLearners = new byte[count];
        int i2 = 0;
        for (int i3 = 0; i3 < roster[0].length; i3++)
            if (roster[0][i3] == 1) {
                skillLearners[i2] = roster[1][i3];
                i2++;
            }

        if (slotOrder.length >= 1) {
            state = 45;
            for (int i3 = 0; i3 < partySize; i3++) {
                if (cellStats[i3][0] <= 0) {
                    // Units at zero or less in [0] come back with 20% of [1], and [2] with 20% of
                    // [3], using integer division. For example, [1] = 95 gives 19.
                    cellStats[i3][0] = (short) (cellStats[i3][1] * 20 / 100);
                    cellStats[i3][2] = (short) (cellStats[i3][3] * 20 / 100);
                }
            }
            for (int i3 = 0; i3 < partySize; i3++)
                System.arraycopy(cellStats[i3], 0, unitStats[cellMap[i3][0]], 0, cellStats[i3].length);
            for (int i3 = 0; i3 < partySize; i3++) {
                if (equipped[cellMap[i3][0]][0] != -1) {
                    unitStats[cellMap[i3][0]][4] -= equipStats[equipped[cellMap[i3][0]][0]][0];
                }
                if (equipped[cellMap[i3][0]][1] != -1) {
                    unitStats[cellMap[i3][0]][5] -= equipStats[equipped[cellMap[i3][0]][1]][1];
                }
                if (equipped[cellMap[i3][0]][2] != -1) {
                    unitStats[cellMap[i3][0]][5] -= equipStats[equipped[cellMap[i3][0]][2]][1];
                }
                if (equipped[cellMap[i3][0]][3] != -1) {
                    unitStats[cellMap[i3][0]][1] -= equipStats[equipped[cellMap[i3][0]][3]][2];
                    unitStats[cellMap[i3][0]][3] -= equipStats[equipped[cellMap[i3][0]][3]][3];
                }
            }

            // animFrame is used as the index into slotOrder, so it must be 0 before levelUp picks
            // the first unit.
            animFrame = 0;
            levelUp(cellMap[slotOrder[animFrame]][0]);
            battleResult = 0;

            // Cells whose column 3 is 4 keep their animation frame.
            for (int i3 = 0; i3 < cellMap.length; i3++)
                if (cellMap[i3][3] != 4) {
                    animFrames[i3] = 0;
                }
        } else {
            // This is the same restore and write-back as the branch above, but with no level-up
            // sequence. The state goes straight to -11.
            for (int i3 = 0; i3 < partySize; i3++) {
                if (cellStats[i3][0] <= 0) {
                    cellStats[i3][0] = (short) (cellStats[i3][1] * 20 / 100);
                    cellStats[i3][2] = (short) (cellStats[i3][3] * 20 / 100);
                }
            }
            for (int i3 = 0; i3 < partySize; i3++)
                System.arraycopy(cellStats[i3], 0, unitStats[cellMap[i3][0]], 0, cellStats[i3].length);
            for (int i3 = 0; i3 < partySize; i3++) {
                if (equipped[cellMap[i3][0]][0] != -1) {
                    unitStats[cellMap[i3][0]][4] -= equipStats[equipped[cellMap[i3][0]][0]][0];
                }
                if (equipped[cellMap[i3][0]][1] != -1) {
                    unitStats[cellMap[i3][0]][5] -= equipStats[equipped[cellMap[i3][0]][1]][1];
                }
                if (equipped[cellMap[i3][0]][2] != -1) {
                    unitStats[cellMap[i3][0]][5] -= equipStats[equipped[cellMap[i3][0]][2]][1];
                }
                if (equipped[cellMap[i3][0]][3] != -1) {
                    unitStats[cellMap[i3][0]][1] -= equipStats[equipped[cellMap[i3][0]][3]][2];
                    unitStats[cellMap[i3][0]][3] -= equipStats[equipped[cellMap[i3][0]][3]][3];
                }
            }
            engine.refresh();
            state = -11;
            battleSheets = null;
            playMapMusic();
        }
    }


    /**
     * 初始化战斗场景（chapterType 未被读取，GameRoot 传入 0）
     *
     * @param npcCount battleKind 为 1 时为敌方npc个数，battleKind 为 0 时为 spawnTable 的下标
     * @param npcId1 npc1 id
     * @param npcId2 npc2 id
     */
    final void initBattle(final int npcCount, final int npcId1, final int npcId2, final int chapterType) {
        // 重置累计值
        poisonTicked = 0;
        expReward = 0;

        //获取上阵单位个数
        byte partyCount = 0;
        for (int i = 0; i < roster[0].length; i++) {
            if (roster[0][i] == 0) {
                partyCount++;
            }
        }

        //获取敌方个数
        int enemyCount = 0;
        // A single party member always meets one enemy. For two members a roll below 2 gives one
        // enemy, below 5 two, otherwise three. Larger parties use thresholds 2 and 6 out of 10.
        if (battleKind == 0) {
            if (partyCount == 1)
                enemyCount = 1;
            else if (partyCount == 2) {
                final int roll = GameCanvas.randomInt(8);
                if (roll < 2)
                    enemyCount = 1;
                else if (roll < 5)
                    enemyCount = 2;
                else
                    enemyCount = 3;
            } else {
                final int roll = GameCanvas.randomInt(10);
                if (roll < 2)
                    enemyCount = 1;
                else if (roll < 6)
                    enemyCount = 2;
                else
                    enemyCount = 3;
            }
        } else if (battleKind == 1) {
            enemyCount = npcCount;
        }

        //设置格子数量和格子数据
        partySize = partyCount;
        // Party cells come first, indexes 0 to partySize - 1, and enemies follow. Code elsewhere
        // relies on this split.
        cellMap = new short[partyCount + enemyCount][4];
        slotCount = partyCount + enemyCount;

        int slot = 0;
        for (int i1 = 0; i1 < roster[0].length; i1++) {
            if (roster[0][i1] == 0) {
                cellMap[slot][0] = (short) roster[1][i1];
                ++slot;
            }
        }

        if (battleKind == 0) {
            final int length = spawnTable[npcCount].length;

            for (int i2 = partyCount; i2 < cellMap.length; i2++) {
                cellMap[i2][0] = (short) (spawnTable[npcCount])[GameCanvas.randomInt(length)];
            }
        } else if (battleKind == 1) {
            if (npcCount == 1)
                cellMap[partyCount][0] = (short) npcId1;
            else if (npcCount == 2) {
                cellMap[partyCount][0] = (short) npcId1;
                cellMap[partyCount + 1][0] = (short) npcId2;
            } else if (npcCount == 3) {
                cellMap[partyCount][0] = (short) npcId1;
                cellMap[partyCount + 1][0] = (short) npcId2;
                // The third enemy in battleKind 1 always gets unit id 0.
                cellMap[partyCount + 2][0] = 0;
            }
        }


        for (int unit = 0; unit < partyCount; ++unit) {
            // A lone party member takes position cellOffsets[1]. A lone enemy takes cellOffsets[4].
            // Otherwise enemies use cellOffsets[3], [4], [5] in order.
            if (partyCount == 1) {
                cellMap[unit][1] = cellOffsets[1][0];
                cellMap[unit][2] = cellOffsets[1][1];
            } else {
                cellMap[unit][1] = cellOffsets[unit][0];
                cellMap[unit][2] = cellOffsets[unit][1];
            }
        }

        slot = 3;

        for (int i2 = partyCount; i2 < cellMap.length; ++i2) {
            if (enemyCount == 1) {
                cellMap[i2][1] = cellOffsets[4][0];
                cellMap[i2][2] = cellOffsets[4][1];
            } else {
                cellMap[i2][1] = cellOffsets[slot][0];
                cellMap[i2][2] = cellOffsets[slot][1];
                ++slot;
            }
        }

        animFrames = new byte[cellMap.length];

        for (int cell = 0; cell < cellMap.length; ++cell) {
            animFrames[cell] = 0;
        }

        for (int cell = 0; cell < cellMap.length; ++cell) {
            cellMap[cell][3] = 0;
        }

        slotOrder = null;
        slotOrder = new byte[cellMap.length];

        animationData = new byte[cellMap.length][5][];
        actionTable = new byte[cellMap.length][8];
        cellStats = new int[cellMap.length][13];
        actionAmounts = new int[cellMap.length][cellMap.length];
        turnPriority = new short[cellMap.length];

        for (int unit = 0; unit < partySize; ++unit) {
            applyEquipment(unitStats, cellMap[unit][0], 0);
        }

        for (int cell = 0; cell < cellMap.length; ++cell) {
            actionTable[cell][3] = 0;
            // Each cell copies the unitStats row of its unit id. The copy is taken after the mode
            // 0 equipment pass and before the mode 1 pass, so cellStats reflects only the first
            // call. Moving either loop changes what the battle starts with.
            actionTable[cell][4] = 0;
            actionAmounts[cell][cell] = 0;
            System.arraycopy(animSets[animSetIds[cellMap[cell][0]]], 0, animationData[cell], 0, animSets[animSetIds[cellMap[cell][0]]].length);
            System.arraycopy(unitStats[cellMap[cell][0]], 0, cellStats[cell], 0, unitStats[cellMap[cell][0]].length);
        }

        for (byte unit = 0; unit < partySize; ++unit) {
            slotOrder[unit] = unit;
        }

        for (int unit = 0; unit < partySize; ++unit) {
            applyEquipment(unitStats, cellMap[unit][0], 1);
        }

        for (byte unit = 0; unit < partySize; ++unit) {
            slotOrder[unit] = unit;
        }

        // 按属性[8]升序排列己方单位
        for (byte end = partySize; end > 0; --end) {
            for (byte j = 0; j < end - 1; ++j) {

                if (cellStats[slotOrder[j + 1]][8] < cellStats[slotOrder[j]][8]) {
                    final byte temp = slotOrder[j];
                    slotOrder[j] = slotOrder[j + 1];
                    slotOrder[j + 1] = temp;
                }
            }

        }

        for (int r = partySize; r < cellMap.length; ++r) {
            // An enemy adds its [10] to expReward only if its [8] is no more than 5 below that
            // lowest party value.
            if (cellStats[slotOrder[0]][8] - cellStats[r][8] <= 5) {
                expReward += cellStats[r][10];
            }
        }

        // slotOrder is reused here. Its party ordering is dropped and it is rebuilt over all
        // cells, then sorted by [12] in descending order.
        for (byte cell = 0; cell < cellStats.length; ++cell) {
            slotOrder[cell] = cell;
        }

        // 按属性[12]降序排列全部单位
        for (byte end = (byte) cellStats.length; end > 0; --end) {
            for (byte j = 0; j < end - 1; ++j) {
                if (cellStats[slotOrder[j + 1]][12] > cellStats[slotOrder[j]][12]) {
                    final byte temp = slotOrder[j];
                    slotOrder[j] = slotOrder[j + 1];
                    slotOrder[j + 1] = temp;
                }
            }
        }

        expReward *= expMultiplier;

        if (accessoryFlag == 1) {
            // On accessoryFlag 1 the total grows by 30%, using integer division. For example, 100
            // becomes 130, and 7 becomes 9.
            expReward += 3 * expReward / 10;
        }

        goldReward = 0;
        for (int enemy = partySize; enemy < cellMap.length; ++enemy) {
            goldReward += cellStats[enemy][11];
        }

        statuses = null;
        defenseBoost = null;
        defenseBoostTurns = null;
        attackBoost = null;
        attackBoostTurns = null;
        statuses = new byte[cellMap.length];
        statusTurns = new byte[cellMap.length];
        defenseBoost = new int[cellMap.length];
        defenseBoostTurns = new byte[cellMap.length];
        attackBoost = new int[cellMap.length];
        attackBoostTurns = new byte[cellMap.length];
        poisonDamage = new int[cellMap.length];

        for (int cell = 0; cell < cellMap.length; ++cell) {
            defenseBoostTurns[cell] = 0;
            attackBoostTurns[cell] = 0;
            statusTurns[cell] = 0;
            poisonDamage[cell] = 0;
        }


        droppedItems = null;
        dropCount = 0;
        final short[][] rolls = new short[enemyCount][2];

        for (int enemy = 0; enemy < rolls.length; ++enemy) {
            rolls[enemy][1] = (byte) GameCanvas.randomInt(100);
            rolls[enemy][0] = cellMap[enemy + partySize][0];
        }

        for (int enemy = 0; enemy < rolls.length; ++enemy) {
            // An enemy drops an item when its roll is at or below its dropTable chance (column 0).
            // Columns 1 and 2 of that row (id, kind) go into droppedItems.
            if (rolls[enemy][1] <= dropTable[rolls[enemy][0]][0]) {
                ++dropCount;
            }
        }

        // droppedItems stays null when nothing drops. dropCount holds the number of entries.
        if (dropCount > 0) {
            droppedItems = new byte[dropCount][2];
        }

        if (droppedItems != null) {
            int index = 0;
            for (int enemy = 0; enemy < rolls.length; ++enemy) {
                if (rolls[enemy][1] <= dropTable[rolls[enemy][0]][0]) {
                    droppedItems[index][0] = dropTable[rolls[enemy][0]][1];
                    droppedItems[index][1] = dropTable[rolls[enemy][0]][2];
                    ++index;
                }
            }
        }

        selectedUnit = 0;
    }

    /** Amount applied by each acting slot to each target slot during the last action. */
    /** Per-unit stats: [0] current / [1] max of the first stat, [2] current / [3] max of the second. */
    /** Slots below this index belong to the player's side. */
    /** Position in slotOrder of the unit whose action is being resolved. */
    /** Queued action per slot: [0] kind, [1] target, [2] sub-kind, [4] entry, [5] variant. */

    /**
     * Picks three distinct ids and three values; answerRoll decides which row
     * gets answerLine and is flagged with 1 in column 2.
     */
    private void buildQuizOptions() {
        // A fresh zeroed array is allocated on every call, so no row keeps values from a previous
        // question.
        quizOptions = new int[3][3];

        // A quizSet of 0 draws the three ids from randomInt(18); any other quizSet draws from
        // randomInt(7).
        if (quizSet == 0) {
            firstPick = GameCanvas.randomInt(18);  secondPick = GameCanvas.randomInt(18);  thirdPick = GameCanvas.randomInt(18);
            while (secondPick == firstPick) secondPick = GameCanvas.randomInt(18);
            while (thirdPick == firstPick || thirdPick == secondPick) thirdPick = GameCanvas.randomInt(18);
        } else {
            firstPick = GameCanvas.randomInt(7);  secondPick = GameCanvas.randomInt(7);  thirdPick = GameCanvas.randomInt(7);
            while (secondPick == firstPick) secondPick = GameCanvas.randomInt(7);
            while (thirdPick == firstPick || thirdPick == secondPick) thirdPick = GameCanvas.randomInt(7);
        }

        answerLine = 1 + GameCanvas.randomInt(3);
        decoyLine1 = GameCanvas.randomInt(4);
        decoyLine2 = GameCanvas.randomInt(4);
        // The nine answerRoll values split three per row. Any value outside 0..8 matches no branch
        // and leaves quizOptions all zeros.
        answerRoll = GameCanvas.randomInt(9);

        // Exactly one row holds answerLine with 1 in column 2. decoyLine1 and decoyLine2 fill
        // the other two rows with 0 in column 2.
        if (answerRoll == 0 || answerRoll == 4 || answerRoll == 6) {
            quizOptions[0][0]=firstPick; quizOptions[0][1]=answerLine;    quizOptions[0][2]=1;
            quizOptions[1][0]=secondPick; quizOptions[1][1]=decoyLine1;   quizOptions[1][2]=0;
            quizOptions[2][0]=thirdPick; quizOptions[2][1]=decoyLine2; quizOptions[2][2]=0;
        } else if (answerRoll == 1 || answerRoll == 8 || answerRoll == 5) {
            quizOptions[0][0]=firstPick; quizOptions[0][1]=decoyLine1;   quizOptions[0][2]=0;
            quizOptions[1][0]=secondPick; quizOptions[1][1]=answerLine;    quizOptions[1][2]=1;
            quizOptions[2][0]=thirdPick; quizOptions[2][1]=decoyLine2; quizOptions[2][2]=0;
        } else if (answerRoll == 2 || answerRoll == 3 || answerRoll == 7) {
            quizOptions[0][0]=firstPick; quizOptions[0][1]=decoyLine2; quizOptions[0][2]=0;
            quizOptions[1][0]=secondPick; quizOptions[1][1]=decoyLine1;   quizOptions[1][2]=0;
            quizOptions[2][0]=thirdPick; quizOptions[2][1]=answerLine;    quizOptions[2][2]=1;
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
     * targets' stats and recording the applied amount per target in actionAmounts.
     */
    private void applyAction() {
        // Kind 0 deals damage, kind 1 resolves a table entry, kind 2 resolves a variant, and any
        // other kind does nothing. The actor is slotOrder[currentIndex] and the target is column 1
        // of its row.
        switch (actionTable[slotOrder[currentIndex]][0]) {

            case 0:
                // An amount already stored for this actor and target pair is reused. Only a value
                // of zero or below is replaced with a fresh roll.
                if (actionAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] <= 0)
                    actionAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] = 1 + GameCanvas.randomInt(5);
                // The first stat is not floored, so it can drop below zero.
                cellStats[actionTable[slotOrder[currentIndex]][1]][0] -= actionAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]];
                break;

            case 1:
                switch (actionTable[slotOrder[currentIndex]][2]) {
                    case 0:
                        if (actionAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] <= 0)
                            actionAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] = 1 + GameCanvas.randomInt(5);
                        cellStats[actionTable[slotOrder[currentIndex]][1]][0] -= actionAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]];
                        break;
                    case 1:
                        // Hits every unit of the target's side
                        if (actionTable[slotOrder[currentIndex]][1] < partySize) {
                            for (int i = 0; i < livingParty.length; i++) {
                                if (actionAmounts[slotOrder[currentIndex]][livingParty[i]] <= 0)
                                    actionAmounts[slotOrder[currentIndex]][livingParty[i]] = 1 + GameCanvas.randomInt(5);
                                cellStats[livingParty[i]][0] -= actionAmounts[slotOrder[currentIndex]][livingParty[i]];
                            }
                        } else {
                            for (int i = 0; i < livingEnemies.length; i++) {
                                if (actionAmounts[slotOrder[currentIndex]][livingEnemies[i]] <= 0)
                                    actionAmounts[slotOrder[currentIndex]][livingEnemies[i]] = 1 + GameCanvas.randomInt(5);
                                cellStats[livingEnemies[i]][0] -= actionAmounts[slotOrder[currentIndex]][livingEnemies[i]];
                            }
                        }
                        break;
                    case 2:
                        switch (actionTable[slotOrder[currentIndex]][4]) {
                            case 7:
                                // Only a target whose first stat is above zero gains the amount
                                // already recorded for this pair. The result is then capped at the
                                // maximum.
                                if (cellStats[actionTable[slotOrder[currentIndex]][1]][0] > 0)
                                    cellStats[actionTable[slotOrder[currentIndex]][1]][0] += actionAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]];
                                if (cellStats[actionTable[slotOrder[currentIndex]][1]][0] > cellStats[actionTable[slotOrder[currentIndex]][1]][1])
                                    cellStats[actionTable[slotOrder[currentIndex]][1]][0] = cellStats[actionTable[slotOrder[currentIndex]][1]][1];
                                break;
                            case 9:
                                // This applies whatever the current value is, even zero or below.
                                // It sets the first stat to exactly the recorded amount and clears
                                // the target's cellMap column 3 and its animation frame.
                                cellStats[actionTable[slotOrder[currentIndex]][1]][0] = 0;
                                cellStats[actionTable[slotOrder[currentIndex]][1]][0] += actionAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]];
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
                            if (actionTable[slotOrder[currentIndex]][1] < partySize) {
                                for (int i = 0; i < livingParty.length; i++) {
                                    // There is no check that the first stat is above zero, so
                                    // units at zero or below also gain the recorded amount.
                                    cellStats[livingParty[i]][0] += actionAmounts[slotOrder[currentIndex]][livingParty[i]];
                                    if (cellStats[livingParty[i]][0] > cellStats[livingParty[i]][1])
                                        cellStats[livingParty[i]][0] = cellStats[livingParty[i]][1];
                                }
                            } else {
                                for (int i = 0; i < livingEnemies.length; i++) {
                                    cellStats[livingEnemies[i]][0] += actionAmounts[slotOrder[currentIndex]][livingEnemies[i]];
                                    if (cellStats[livingEnemies[i]][0] > cellStats[livingEnemies[i]][1])
                                        cellStats[livingEnemies[i]][0] = cellStats[livingEnemies[i]][1];
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Player-side actors pay the entry's cost from their second stat
                if (slotOrder[currentIndex] < partySize)
                    cellStats[slotOrder[currentIndex]][2] -= skillCosts[actionTable[slotOrder[currentIndex]][4]][skillLevels[cellMap[slotOrder[currentIndex]][0]][actionTable[slotOrder[currentIndex]][4]] - 1];
                break;

            case 2:
                switch (actionTable[slotOrder[currentIndex]][5]) {
                    case 0:  case 1:  case 2:
                        // Restore a percentage of the first stat's maximum plus 100
                        if (cellStats[actionTable[slotOrder[currentIndex]][1]][0] > 0) {
                            // Example: with a maximum of 1000 and a percent of 30, 1000 * 30 / 100
                            // + 100 = 400 is added.
                            cellStats[actionTable[slotOrder[currentIndex]][1]][0] += cellStats[actionTable[slotOrder[currentIndex]][1]][1] * healPercents[actionTable[slotOrder[currentIndex]][5]] / 100 + 100;
                            if (cellStats[actionTable[slotOrder[currentIndex]][1]][0] > cellStats[actionTable[slotOrder[currentIndex]][1]][1])
                                cellStats[actionTable[slotOrder[currentIndex]][1]][0] = cellStats[actionTable[slotOrder[currentIndex]][1]][1];
                        }
                        // This records the full formula even when the target was at zero and
                        // gained nothing, or when the gain was capped.
                        actionAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] = cellStats[actionTable[slotOrder[currentIndex]][1]][1] * healPercents[actionTable[slotOrder[currentIndex]][5]] / 100 + 100;
                        break;
                    case 3:
                        // Fill the first stat and restore 60% of the second
                        if (cellStats[actionTable[slotOrder[currentIndex]][1]][0] > 0) {
                            cellStats[actionTable[slotOrder[currentIndex]][1]][0] += cellStats[actionTable[slotOrder[currentIndex]][1]][1];
                            if (cellStats[actionTable[slotOrder[currentIndex]][1]][0] > cellStats[actionTable[slotOrder[currentIndex]][1]][1])
                                cellStats[actionTable[slotOrder[currentIndex]][1]][0] = cellStats[actionTable[slotOrder[currentIndex]][1]][1];
                            // Integer division truncates: with a maximum of 333, 333 * 60 / 100 =
                            // 199.
                            cellStats[actionTable[slotOrder[currentIndex]][1]][2] += cellStats[actionTable[slotOrder[currentIndex]][1]][3] * 60 / 100;
                            if (cellStats[actionTable[slotOrder[currentIndex]][1]][2] > cellStats[actionTable[slotOrder[currentIndex]][1]][3])
                                cellStats[actionTable[slotOrder[currentIndex]][1]][2] = cellStats[actionTable[slotOrder[currentIndex]][1]][3];
                        }
                        // This records the full maximum rather than the amount actually gained.
                        actionAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] = cellStats[actionTable[slotOrder[currentIndex]][1]][1];
                        break;
                    case 4:  case 5:  case 6:
                        // Restore a percentage of the second stat's maximum plus 100
                        if (cellStats[actionTable[slotOrder[currentIndex]][1]][2] > 0) {
                            cellStats[actionTable[slotOrder[currentIndex]][1]][2] += cellStats[actionTable[slotOrder[currentIndex]][1]][3] * healPercents[actionTable[slotOrder[currentIndex]][5]] / 100 + 100;
                            if (cellStats[actionTable[slotOrder[currentIndex]][1]][2] > cellStats[actionTable[slotOrder[currentIndex]][1]][3])
                                cellStats[actionTable[slotOrder[currentIndex]][1]][2] = cellStats[actionTable[slotOrder[currentIndex]][1]][3];
                        }
                        actionAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] = cellStats[actionTable[slotOrder[currentIndex]][1]][3] * healPercents[actionTable[slotOrder[currentIndex]][5]] / 100 + 100;
                        break;
                    case 7:
                        // Fill the second stat and restore 60% of the first
                        if (cellStats[actionTable[slotOrder[currentIndex]][1]][2] > 0) {
                            cellStats[actionTable[slotOrder[currentIndex]][1]][2] += cellStats[actionTable[slotOrder[currentIndex]][1]][3];
                            if (cellStats[actionTable[slotOrder[currentIndex]][1]][2] > cellStats[actionTable[slotOrder[currentIndex]][1]][3])
                                cellStats[actionTable[slotOrder[currentIndex]][1]][2] = cellStats[actionTable[slotOrder[currentIndex]][1]][3];
                            cellStats[actionTable[slotOrder[currentIndex]][1]][0] += cellStats[actionTable[slotOrder[currentIndex]][1]][1] * 60 / 100;
                            if (cellStats[actionTable[slotOrder[currentIndex]][1]][0] > cellStats[actionTable[slotOrder[currentIndex]][1]][1])
                                cellStats[actionTable[slotOrder[currentIndex]][1]][0] = cellStats[actionTable[slotOrder[currentIndex]][1]][1];
                        }
                        actionAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] = cellStats[actionTable[slotOrder[currentIndex]][1]][3];
                        break;
                    case 8:
                        // Reset the first stat to 15% of its maximum
                        cellStats[actionTable[slotOrder[currentIndex]][1]][0] = 0;
                        actionAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] = cellStats[actionTable[slotOrder[currentIndex]][1]][1] * 15 / 100;
                        cellStats[actionTable[slotOrder[currentIndex]][1]][0] += actionAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]];
                        cellMap[actionTable[slotOrder[currentIndex]][1]][3] = 0;
                        animFrames[actionTable[slotOrder[currentIndex]][1]] = 0;
                        break;
                    case 9:
                        // Reset the first stat to 40% of its maximum
                        cellStats[actionTable[slotOrder[currentIndex]][1]][0] = 0;
                        actionAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] = cellStats[actionTable[slotOrder[currentIndex]][1]][1] * 40 / 100;
                        cellStats[actionTable[slotOrder[currentIndex]][1]][0] += actionAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]];
                        cellMap[actionTable[slotOrder[currentIndex]][1]][3] = 0;
                        animFrames[actionTable[slotOrder[currentIndex]][1]] = 0;
                        break;
                    case 10:
                        // 60% of each player-side unit's first stat maximum
                        for (int i = 0; i < livingParty.length; i++) {
                            actionAmounts[slotOrder[currentIndex]][livingParty[i]] = cellStats[livingParty[i]][1] * 60 / 100;
                            cellStats[livingParty[i]][0] += actionAmounts[slotOrder[currentIndex]][livingParty[i]];
                            if (cellStats[livingParty[i]][0] > cellStats[livingParty[i]][1])
                                cellStats[livingParty[i]][0] = cellStats[livingParty[i]][1];
                        }
                        break;
                    case 11:
                        // Add 50 to both stats
                        if (cellStats[actionTable[slotOrder[currentIndex]][1]][0] > 0) {
                            cellStats[actionTable[slotOrder[currentIndex]][1]][0] += 50;
                            if (cellStats[actionTable[slotOrder[currentIndex]][1]][0] > cellStats[actionTable[slotOrder[currentIndex]][1]][1])
                                cellStats[actionTable[slotOrder[currentIndex]][1]][0] = cellStats[actionTable[slotOrder[currentIndex]][1]][1];
                        }
                        if (cellStats[actionTable[slotOrder[currentIndex]][1]][2] > 0) {
                            cellStats[actionTable[slotOrder[currentIndex]][1]][2] += 50;
                            if (cellStats[actionTable[slotOrder[currentIndex]][1]][2] > cellStats[actionTable[slotOrder[currentIndex]][1]][3])
                                cellStats[actionTable[slotOrder[currentIndex]][1]][2] = cellStats[actionTable[slotOrder[currentIndex]][1]][3];
                        }
                        // 50 is recorded even if neither stat changed.
                        actionAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] = 50;
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

     /**
      * Rebuilds the living-slot lists and the turn order, then checks for the end of the battle.
      * It advances currentIndex to the next slot that can act and plans its action. When every
      * slot has acted, it starts a new round and counts down the status and boost turns.
      * All per-slot arrays must be at least cellStats.length long.
      */
     private void planMoves()
    { anyKilled=false;
            // Build the lists of living enemy and player slots
            byte enemyAlive = 0;
            byte partyAlive=0;

                // A counting pass sizes the array exactly before a filling pass. If no slot is
                // alive, the array is empty.
                for (int i = partySize; i < cellMap.length; i++) {
                    if (cellStats[i][0] > 0) { enemyAlive++;}
                }
                livingEnemies = null;
                livingEnemies = new byte [enemyAlive];
                enemyAlive=0;
                for (int i = partySize; i < cellMap.length; i++) {
                    if (cellStats[i][0] > 0) {
                       livingEnemies[enemyAlive] = (byte)i;
                       enemyAlive++;}
                }
                for (int i = 0; i < partySize; i++) {
                    if (cellStats[i][0] > 0) { partyAlive++;}
                }
                livingParty = null;
                livingParty = new byte [partyAlive];
                partyAlive=0;

                for (int i = 0; i < partySize; i++) {
                    if (cellStats[i][0] > 0) {
                       livingParty[partyAlive] = (byte)i;
                       partyAlive++;}
                }
            for (byte i = 0; i < cellStats.length; i++) {
                slotOrder[i] = i;
                turnPriority[i] = (short)cellStats[i][12];
            }
            // Only player slots get the +100 boost, and only for action kind 2 or kind 1 with
            // sub-kind 2 or 3. A player at 40 then sorts at 140, ahead of an enemy at 90.
            for (byte i = 0; i < partySize; i++) {
               if(actionTable[i][0] == 2 ||  (actionTable[i][0] == 1 && (actionTable[i][2] == 3 || actionTable[i][2] == 2))){


                  turnPriority[i] += 100; // High priority (100)
               }
            }

            // Bubble sort of slotOrder by descending turnPriority. Only a strictly greater score
            // swaps, so tied slots keep their lower index first. For example, scores {40, 90, 40}
            // give the order 1, 0, 2.
            for (byte i = (byte)cellStats.length; i > 0; i--) {
               for (byte j = 0; j < i - 1; j++) {
                   if (turnPriority[slotOrder[j + 1]] > turnPriority[slotOrder[j]]) {
                       byte temp = slotOrder[j];
                       slotOrder[j] = slotOrder[j + 1];
                       slotOrder[j + 1] = temp;
                   }
               }
            }
            // This scans up to slotCount, not cellMap.length. If the range is empty, the flag
            // keeps its previous value.
            for (byte i = partySize; i < slotCount; i++) {
                enemiesDefeated = true;
                if (cellStats[i][0] > 0) {
                  enemiesDefeated = false;
                  break;
                }
            }
            for (byte i = 0; i < partySize; i++) {
                partyDefeated = true;
                if (cellStats[i][0] > 0) {
                   partyDefeated = false;
                   break;
                }
            }

            // The battle is over. Clearing battleRunning stops the turn block below from running.
            if (partyDefeated || enemiesDefeated) {
               battleRunning = false;

               state = 51;
               battleResult  = 0;
               for (int i = 0; i < cellMap.length; i++) {

                    if (cellMap[i][3] != 4) {
                        animFrames[i] = 0;
                    }

                }
               for (int i = 0; i < cellMap.length; i++) {

                    // Bonuses are taken back out of stats 5 and 4 before being zeroed. Zeroing
                    // first would leave them built into the stats.
                    cellStats[i][5] -= defenseBoost[i];
                    cellStats[i][4] -= attackBoost[i];
                    defenseBoost[i] = 0;
                    defenseBoostTurns[i] = 0;
                    attackBoost[i] = 0;
                    attackBoostTurns[i] = 0;
                    statuses[i] = 0;
                    statusTurns[i] = 0;
                }

            }
            if (battleRunning) {
               byte i = (byte)(currentIndex+1);
               for (; i < actionTable.length; i++) {
                  // Dead slots and slots with status 3 are skipped.
                  if (cellStats[slotOrder[i]][0] <= 0 || statuses[slotOrder[i]] == 3) continue;
                  currentIndex = i;
                  if (slotOrder[currentIndex] < partySize ) {
                     // Status 2 lets the target be any living slot on either side.
                     if (statuses[slotOrder[currentIndex]] == 2) {
                               actionTable[slotOrder[currentIndex]][1] = (byte)GameCanvas.randomInt(cellStats.length);
                               actionTable[slotOrder[currentIndex]][0] = 0;
                               actionTable[slotOrder[currentIndex]][3] = 1;
                               rollCritical(slotOrder[currentIndex]);
                               // These retry loops need no living-slot guard. This block runs only
                               // when battleRunning survived the end-of-battle check above, so each
                               // side still has at least one living slot to land on.
                               while (cellStats[actionTable[slotOrder[currentIndex]][1]][0] < 1) {
                                         actionTable[slotOrder[currentIndex]][1] = (byte)GameCanvas.randomInt(cellStats.length);
                               }
                               updateElementMatch(actionTable[slotOrder[currentIndex]][0], currentSkill, slotOrder[currentIndex],actionTable[slotOrder[currentIndex]][1]);
                               actionTable[slotOrder[currentIndex]][6] =  elementRates[elementRelation];
                               // The amount is ((attack[4] - target[5]) * [6] / 10) * damageFactors *
                               // [7] / 10 plus GameCanvas.randomInt(5), with integer truncation at each
                               // division. Example: (30 - 10) * 12 / 10 = 24, then 24 * 1 * 10 /
                               // 10 = 24, plus the random part. A target stat above the attacker's
                               // gives a negative amount.
                               actionAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] =(((cellStats[slotOrder[currentIndex]][4] - cellStats[actionTable[slotOrder[currentIndex]][1]][5]) * actionTable[slotOrder[currentIndex]][6] / 10) * damageFactors[cellMap[slotOrder[currentIndex]][0]] * actionTable[slotOrder[currentIndex]][7] / 10) + GameCanvas.randomInt(5);
                             } else if (actionTable[slotOrder[currentIndex]][0] == 0 || (actionTable[slotOrder[currentIndex]][0] == 1 && actionTable[slotOrder[currentIndex]][2] == 0) ) {
                               // the chosen target is dead: pick another living enemy
                               if (cellStats[actionTable[slotOrder[currentIndex]][1]][0] < 1) {
                                  // Offsetting by partySize keeps the pick on the enemy side. With
                                  // 8 slots and partySize 3, GameCanvas.randomInt(5) + 3 lands in slots
                                  // 3..7.
                                  actionTable[slotOrder[currentIndex]][1] = (byte)(GameCanvas.randomInt(cellStats.length - partySize) + partySize);
                                  while (cellStats[actionTable[slotOrder[currentIndex]][1]][0] < 1) {
                                         actionTable[slotOrder[currentIndex]][1] = (byte)(GameCanvas.randomInt(cellStats.length - partySize) + partySize);
                                   }
                                   updateElementMatch(actionTable[slotOrder[currentIndex]][0], currentSkill, slotOrder[currentIndex],actionTable[slotOrder[currentIndex]][1]);
                                      actionTable[slotOrder[currentIndex]][6] =  elementRates[elementRelation];

                                  if (actionTable[slotOrder[currentIndex]][0] == 0 ) {
                                         actionAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] =(((cellStats[slotOrder[currentIndex]][4] - cellStats[actionTable[slotOrder[currentIndex]][1]][5]) * actionTable[slotOrder[currentIndex]][6] / 10) * damageFactors[cellMap[slotOrder[currentIndex]][0]] * actionTable[slotOrder[currentIndex]][7] / 10) + GameCanvas.randomInt(5);
                                   } else  if (actionTable[slotOrder[currentIndex]][0] == 1 && (actionTable[slotOrder[currentIndex]][2] != 1 || actionTable[slotOrder[currentIndex]][2] != 3 || actionTable[slotOrder[currentIndex]][2] != 2)) {
                                       // Skill amounts add a skillPowers value, and take no
                                       // damageFactors factor. The column comes from skillLevels for
                                       // this slot's cellMap type and skill, minus one.
                                       actionAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] =(((skillPowers[actionTable[slotOrder[currentIndex]][4]][ skillLevels[cellMap[slotOrder[currentIndex]][0] ][actionTable[slotOrder[currentIndex]][4]]-1] + cellStats[slotOrder[currentIndex]][4] - cellStats[actionTable[slotOrder[currentIndex]][1]][5]) * actionTable[slotOrder[currentIndex]][6] / 10) * actionTable[slotOrder[currentIndex]][7] / 10) + GameCanvas.randomInt(5);
                                   }
                                  }
                           }
                   } else if (slotOrder[currentIndex] >= partySize) { // enemy slots

                     // weightSum is a byte, so skill weights summing past 127 wrap around.
                     byte weightSum = 0; // sum of the skill weights of this enemy type

                     // A -1 in the first skill entry marks an enemy type with no skills.
                     if (enemySkills[cellMap[slotOrder[currentIndex]][0] ][0][0] != -1 )  { // enemy type has skills to choose from

                        byte r = (byte)GameCanvas.randomInt(101);
                        for (int j = 0; j < enemySkills[cellMap[slotOrder[currentIndex]][0]][1].length; j++){
                             weightSum += enemySkills[cellMap[slotOrder[currentIndex]][0]][1][j] ;
                        }

                        // A plain attack is chosen only when r is above the skill weight sum and
                        // below 90; any other roll uses a skill. With weights 30 and 20 (sum 50),
                        // rolls 51..89 attack and the rest pick a skill.
                        if (r > weightSum && r < 90) {
                           actionTable[slotOrder[currentIndex]][0] = 0;
                           actionTable[slotOrder[currentIndex]][3] = 1;
                           rollCritical(slotOrder[currentIndex]);
                             if (statuses[slotOrder[currentIndex]] == 2) {
                                        actionTable[slotOrder[currentIndex]][1] = (byte)GameCanvas.randomInt(cellStats.length);
                                        while (cellStats[actionTable[slotOrder[currentIndex]][1]][0] < 1) {
                                        actionTable[slotOrder[currentIndex]][1] = (byte)GameCanvas.randomInt(cellStats.length);
                                        }
                             } else {
                                        do {
                                            actionTable[slotOrder[currentIndex]][1] = (byte)GameCanvas.randomInt(partySize );
                                        } while (cellStats[actionTable[slotOrder[currentIndex]][1]][0] < 1);
                             }
                             updateElementMatch(actionTable[slotOrder[currentIndex]][0], currentSkill, slotOrder[currentIndex],actionTable[slotOrder[currentIndex]][1]);
                             actionTable[slotOrder[currentIndex]][6] =  elementRates[elementRelation];
                             actionAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] =(((cellStats[slotOrder[currentIndex]][4] - cellStats[actionTable[slotOrder[currentIndex]][1]][5]) * actionTable[slotOrder[currentIndex]][6] / 10) * actionTable[slotOrder[currentIndex]][7] / 10) + GameCanvas.randomInt(5);
                            } else { // pick one of the skills
                                  byte choice = 0;
                                  if (enemySkills[cellMap[slotOrder[currentIndex]][0]][1].length == 1) {
                                        choice = 0;
                                  } else {
                                         r = (byte)GameCanvas.randomInt(weightSum);
                                         // choice is first drawn uniformly over the skill count.
                                         // With two or three skills it is then chosen by comparing
                                         // r against the weights.
                                         choice = (byte)GameCanvas.randomInt(enemySkills[cellMap[slotOrder[currentIndex]][0]][1].length);
                                         if (enemySkills[cellMap[slotOrder[currentIndex]][0]][1].length == 2) {
                                               if (r < enemySkills[cellMap[slotOrder[currentIndex]][0]][1][0])
                                                 choice = 0;
                                               else
                                                 choice = 1;
                                         } else if (enemySkills[cellMap[slotOrder[currentIndex]][0]][1].length == 3) {
                                                // r exactly equal to the first weight fails both
                                                // tests and gives choice 2. With weights 30 and 20,
                                                // r 0..29 gives 0, r 31..49 gives 1, and the rest
                                                // give 2.
                                                if (r < enemySkills[cellMap[slotOrder[currentIndex]][0]][1][0])
                                                 choice = 0;
                                               else if (r > enemySkills[cellMap[slotOrder[currentIndex]][0]][1][0] && r < (enemySkills[cellMap[slotOrder[currentIndex]][0]][1][0] + enemySkills[cellMap[slotOrder[currentIndex]][0]][1][1]) )
                                                 choice = 1;
                                               else
                                                 choice = 2;
                                         }
                                  }
                                 // The enemy's chosen skill id goes into currentSkill as well. The later
                                 // updateElementMatch calls and skillTypes lookup read it, and
                                 // plain-attack paths pass whatever value it last held.
                                 currentSkill = enemySkills[cellMap[slotOrder[currentIndex]][0] ][0][choice] ;
                                 actionTable[slotOrder[currentIndex]][0] = 1;
                                 actionTable[slotOrder[currentIndex]][3] = 2;
                                 rollCritical(slotOrder[currentIndex]);

                              // skillTypes classifies the chosen skill. Case 0 hits one
                              // target. Case 1 hits a whole side. Case 2 stores a fixed amount on
                              // one enemy-side slot. Case 3 covers a whole side using the living
                              // lists.
                              switch (skillTypes[currentSkill]) {
                               case 0:
                                   actionTable[slotOrder[currentIndex]][4] = (byte) currentSkill;
                                   actionTable[slotOrder[currentIndex]][2] = 0;
                                   if (statuses[slotOrder[currentIndex]] == 2) {
                                        actionTable[slotOrder[currentIndex]][1] = (byte)GameCanvas.randomInt(cellStats.length);
                                        while (cellStats[actionTable[slotOrder[currentIndex]][1]][0] < 1) {
                                        actionTable[slotOrder[currentIndex]][1] = (byte)GameCanvas.randomInt(cellStats.length);
                                        }
                                   } else {
                                        do {
                                            actionTable[slotOrder[currentIndex]][1] = (byte)GameCanvas.randomInt(partySize);
                                        } while (cellStats[actionTable[slotOrder[currentIndex]][1]][0] < 1);
                                   }
                                   updateElementMatch(actionTable[slotOrder[currentIndex]][0], currentSkill, slotOrder[currentIndex],actionTable[slotOrder[currentIndex]][1]);
                                   actionTable[slotOrder[currentIndex]][6] =  elementRates[elementRelation];
                                   actionAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] =(((enemySkills[cellMap[slotOrder[currentIndex]][0] ][2][choice]  + cellStats[slotOrder[currentIndex]][4] - cellStats[actionTable[slotOrder[currentIndex]][1]][5]) * actionTable[slotOrder[currentIndex]][6] / 10) * actionTable[slotOrder[currentIndex]][7] / 10) +GameCanvas.randomInt(5);
                                   break;
                               case 1:
                                   actionTable[slotOrder[currentIndex]][4] = (byte) currentSkill;
                                   actionTable[slotOrder[currentIndex]][2] = 1;
                                   if (statuses[slotOrder[currentIndex]] == 2) {
                                       actionTable[slotOrder[currentIndex]][1] = (byte)GameCanvas.randomInt(cellStats.length);
                                       // The random slot only selects which side is hit. Every
                                       // slot on that side is then updated, including dead ones,
                                       // since the loop runs over indices rather than livingParty.
                                       if (actionTable[slotOrder[currentIndex]][1] < partySize) {
                                           for (int j = 0; j < partySize; j++) {
                                               updateElementMatch(actionTable[slotOrder[currentIndex]][0], currentSkill, slotOrder[currentIndex],j);
                                               actionTable[slotOrder[currentIndex]][6] =  elementRates[elementRelation];
                                               actionAmounts[slotOrder[currentIndex]][j] =(((enemySkills[cellMap[slotOrder[currentIndex]][0] ][2][choice] + cellStats[slotOrder[currentIndex]][4] - cellStats[j][5]) * actionTable[slotOrder[currentIndex]][6] / 10) * actionTable[slotOrder[currentIndex]][7] / 10) +GameCanvas.randomInt(5);
                                           }
                                       } else {
                                           for (int j = partySize; j < cellMap.length; j++) {
                                                updateElementMatch(actionTable[slotOrder[currentIndex]][0], currentSkill, slotOrder[currentIndex],j);
                                                actionTable[slotOrder[currentIndex]][6] =  elementRates[elementRelation];
                                                actionAmounts[slotOrder[currentIndex]][j] =(((enemySkills[cellMap[slotOrder[currentIndex]][0] ][2][choice] + cellStats[slotOrder[currentIndex]][4] - cellStats[j][5]) * actionTable[slotOrder[currentIndex]][6] / 10) * actionTable[slotOrder[currentIndex]][7] / 10) +GameCanvas.randomInt(5);
                                           }
                                       }
                                   } else {
                                         // Without status 2 the whole player side is the target, and
                                         // [1] is set to 0.
                                         actionTable[slotOrder[currentIndex]][1] = 0;
                                         for (int j = 0; j < partySize; j++) {
                                               updateElementMatch(actionTable[slotOrder[currentIndex]][0], currentSkill, slotOrder[currentIndex],j);
                                               actionTable[slotOrder[currentIndex]][6] =  elementRates[elementRelation];
                                               actionAmounts[slotOrder[currentIndex]][j] =(((enemySkills[cellMap[slotOrder[currentIndex]][0] ][2][choice] + cellStats[slotOrder[currentIndex]][4] - cellStats[j][5]) * actionTable[slotOrder[currentIndex]][6] / 10) * actionTable[slotOrder[currentIndex]][7] / 10) +GameCanvas.randomInt(5);
                                         }
                                   }
                                   break;
                               case 2:
                                   actionTable[slotOrder[currentIndex]][4] = (byte) currentSkill;
                                   if (statuses[slotOrder[currentIndex]] == 2) {
                                        actionTable[slotOrder[currentIndex]][1] = (byte)GameCanvas.randomInt(cellStats.length);
                                        while (cellStats[actionTable[slotOrder[currentIndex]][1]][0] < 1) {
                                               actionTable[slotOrder[currentIndex]][1] = (byte)GameCanvas.randomInt(cellStats.length);
                                        }
                                   } else {
                                        actionTable[slotOrder[currentIndex]][1] = (byte)(GameCanvas.randomInt(cellStats.length - partySize) + partySize);
                                        while (cellStats[actionTable[slotOrder[currentIndex]][1]][0] < 1) {
                                               actionTable[slotOrder[currentIndex]][1] = (byte)(GameCanvas.randomInt(cellStats.length - partySize) + partySize);
                                        }
                                   }
                                   actionTable[slotOrder[currentIndex]][2] = 2;
                                   // Only skill ids 7, 14 and 17 store an amount. Other ids leave
                                   // actionAmounts as it was.
                                   if (actionTable[slotOrder[currentIndex]][4] == 7){
                                         actionAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] = enemySkills[cellMap[slotOrder[currentIndex]][0] ][2][choice];
                                   }else if (actionTable[slotOrder[currentIndex]][4] == 14 || actionTable[slotOrder[currentIndex]][4] == 17) {
                                           actionAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] = enemySkills[cellMap[slotOrder[currentIndex]][0] ][2][choice];
                                   }

                                   break;
                               case 3:
                                   actionTable[slotOrder[currentIndex]][4] = (byte) currentSkill;
                                   actionTable[slotOrder[currentIndex]][2] = 3;
                                   if (statuses[slotOrder[currentIndex]] == 2) {
                                       actionTable[slotOrder[currentIndex]][1] = (byte)GameCanvas.randomInt(cellStats.length);
                                       // livingParty and livingEnemies were rebuilt at the top of
                                       // this call, so only slots alive at that point receive an
                                       // amount.
                                       if (actionTable[slotOrder[currentIndex]][1]<partySize)
                                         for (int j = 0; j <  livingParty.length;    j++) {
                                           actionAmounts[slotOrder[currentIndex]][livingParty[j]] = (((enemySkills[cellMap[slotOrder[currentIndex]][0] ][2][choice]  + cellStats[slotOrder[currentIndex]][4] - cellStats[livingParty[j]][5]) * actionTable[slotOrder[currentIndex]][6] / 10) * actionTable[slotOrder[currentIndex]][7] / 10) + GameCanvas.randomInt(5);
                                         }
                                        else {
                                         for (int j = 0; j <  livingEnemies.length;    j++) {
                                           actionAmounts[slotOrder[currentIndex]][livingEnemies[j]] = enemySkills[cellMap[slotOrder[currentIndex]][0] ][2][choice];
                                           }
                                        }
                                   } else {
                                         // The caster's own slot is stored as the target.
                                         actionTable[slotOrder[currentIndex]][1] = slotOrder[currentIndex];
                                         for (int j = 0; j < livingEnemies.length;    j++) {
                                             actionAmounts[slotOrder[currentIndex]][livingEnemies[j]] = enemySkills[cellMap[slotOrder[currentIndex]][0] ][2][choice];
                                         }
                                   }
                                   break;
                          }
                        }
                     } else { // enemy type without skills: plain attack
                        actionTable[slotOrder[currentIndex]][0] = 0;
                        actionTable[slotOrder[currentIndex]][3] = 1;
                        rollCritical(slotOrder[currentIndex]);
                         if (statuses[slotOrder[currentIndex]] == 2) {
                                   actionTable[slotOrder[currentIndex]][1] = (byte)GameCanvas.randomInt(cellStats.length);
                                   while (cellStats[actionTable[slotOrder[currentIndex]][1]][0] < 1) {
                                   actionTable[slotOrder[currentIndex]][1] = (byte)GameCanvas.randomInt(cellStats.length);
                                   }
                        } else {
                                   do {
                                        actionTable[slotOrder[currentIndex]][1] = (byte)GameCanvas.randomInt(partySize);
                                   } while (cellStats[actionTable[slotOrder[currentIndex]][1]][0] < 1);
                        }
                                   updateElementMatch(actionTable[slotOrder[currentIndex]][0], currentSkill, slotOrder[currentIndex],actionTable[slotOrder[currentIndex]][1]);
                                   actionTable[slotOrder[currentIndex]][6] =  elementRates[elementRelation];
                                   actionAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] =(((cellStats[slotOrder[currentIndex]][4] - cellStats[actionTable[slotOrder[currentIndex]][1]][5]) * actionTable[slotOrder[currentIndex]][6] / 10) * actionTable[slotOrder[currentIndex]][7] / 10) + GameCanvas.randomInt(5);

                     }
                }
                  // slotOrder[i] is the same slot as slotOrder[currentIndex] here. Kind 3 ends
                  // with battleResult 2, kind 2 is applied at once, and any other kind hands [3]
                  // to cellMap. The break means one slot is processed per call.
                  if (actionTable[slotOrder[i]][0] == 3) {
                     state = -22;

                     battleResult  = 2;
                     animFrame = 0;
                  } else if (actionTable[slotOrder[i]][0] == 2) {
                     state = -76;

                     applyAction();
                     animFrame = 0;
                     resetPoses();
                  } else {
                     state = -91;
                     resetPoses();
                     cellMap[slotOrder[currentIndex]][3] = actionTable[slotOrder[currentIndex]][3];

                  }
                  break;
               }
               // every slot has acted: start a new round
               if (i >= actionTable.length) {
                  battleRunning = true;
                  currentIndex = -1;
                  selectedUnit = 0;
                  // The battle is not over in this branch, so a living player slot exists and this
                  // scan stops by partySize.
                  while (cellStats[selectedUnit][0] <= 0) {  selectedUnit++; }
                  animFrame = 0;


                  int  cp = 0;
                  // Flag 1 is cleared on dead slots so they cannot trigger the stop below.
                  for (cp = 0; cp < cellMap.length; cp++) {
                           if (cellStats[cp][0] <= 0 ) {
                              if (statuses[cp]   == 1) {
                                 statuses[cp]  = 0;
                                 poisonDamage[cp] = 0;
                                 statusTurns[cp]  = 0;
                              }
                           }
                  }
                   cp = 0;
                   for (cp = 0; cp < statuses.length; cp++) {
                         // The first slot with flag 1 while poisonTicked is 0 returns at once. Slots
                         // before it have already counted down their turns, later slots are skipped,
                         // and resetTurn is not reached.
                         if (statuses[cp] == 1 && poisonTicked == 0) {
                              state = -51;
                              poisonPhase = 1;
                              animFrame = 0;
                           for (int xx = 0; xx < cellMap.length; xx++) {
                              if (cellMap[xx][3] != 4) {
                                 animFrames[xx] = 0;
                              }
                           }
                              return;
                         } else {
                           // Each reservedItems entry marked 1 adds its item value once and is
                           // unmarked. Repeats in later iterations find nothing left to add.
                           for (int mm = 0; mm < reservedItems.length; mm++) {
                              if (reservedItems[mm][0] == 1) {
                                 addItemValue(0, reservedItems[mm][1], 1);
                                 reservedItems[mm][0] = 0;
                              }
                            }
                         }
                           // A flag survives while statusTurns counts down. Starting at 2, it is
                           // cleared on the third round end.
                           if (statusTurns[cp] != 0) {
                              statusTurns[cp]--;
                           } else {
                              statuses[cp]  = 0;
                              statusTurns[cp] = 0;
                              poisonDamage[cp] = 0;
                           }
                        // count down timed stat bonuses and remove them when they run out
                              if (defenseBoostTurns[cp] != 0) {
                                   // A count of 2 keeps the bonus through two more round ends; it
                                   // is removed on the third. Subtracting before zeroing restores
                                   // the stat.
                                   defenseBoostTurns[cp]--;
                              } else {
                                   cellStats[cp][5] -= defenseBoost[cp];
                                   defenseBoost[cp] = 0;
                                   defenseBoostTurns[cp] = 0;
                              }
                              if (attackBoostTurns[cp] != 0) {
                                   attackBoostTurns[cp]--;
                              } else {
                                   cellStats[cp][4] -= attackBoost[cp];
                                   attackBoost[cp] = 0;
                                   attackBoostTurns[cp] = 0;
                              }



                   }
                   resetTurn();
               }
            }
    	}

  // Rebuilds list 2 from the entries of list 1 whose flag matches the given member/slot pair.
  private void collectEquipCandidates(int member, int slot) {
    itemLists[2].removeAllElements();
    // Entry 100 always goes in first, so list 2 is never empty even when no flag matches. An
    // unknown member or slot leaves only this entry.
    addItemValue(2, 100, 1);
    // Matching flag values: slot 0 uses the member itself (0–3). Slot 1 uses 4 for members 0–1 and 5
    // for members 2–3. Slot 2 uses 6 and 7 the same way. Slot 3 uses 8 for every member.
    switch(member) {
      case 0:
        switch(slot) {
          case 0:
            for(int i = 0; i < itemLists[1].size(); ++i) {
              // Item ids are narrowed to byte, so they must stay within 0..127 to index equipClasses.
              if(equipClasses[(byte)((int[])itemLists[1].elementAt(i))[0]] == 0) {
                addItemValue(2, (byte)((int[])itemLists[1].elementAt(i))[0], (byte)((int[])itemLists[1].elementAt(i))[1]);
              }
            }
            break;
          case 1:
            for(int i = 0; i < itemLists[1].size(); ++i) {
              if(equipClasses[(byte)((int[])itemLists[1].elementAt(i))[0]] == 4) {
                addItemValue(2, (byte)((int[])itemLists[1].elementAt(i))[0], (byte)((int[])itemLists[1].elementAt(i))[1]);
              }
            }
            break;
          case 2:
            for(int i = 0; i < itemLists[1].size(); ++i) {
              if(equipClasses[(byte)((int[])itemLists[1].elementAt(i))[0]] == 6) {
                addItemValue(2, (byte)((int[])itemLists[1].elementAt(i))[0], (byte)((int[])itemLists[1].elementAt(i))[1]);
              }
            }
            break;
          case 3:
            for(int i = 0; i < itemLists[1].size(); ++i) {
              if(equipClasses[(byte)((int[])itemLists[1].elementAt(i))[0]] == 8) {
                addItemValue(2, (byte)((int[])itemLists[1].elementAt(i))[0], (byte)((int[])itemLists[1].elementAt(i))[1]);
              }
            }
        }
        break;
      case 1:
        switch(slot) {
          case 0:
            for(int i = 0; i < itemLists[1].size(); ++i) {
              if(equipClasses[(byte)((int[])itemLists[1].elementAt(i))[0]] == 1) {
                addItemValue(2, (byte)((int[])itemLists[1].elementAt(i))[0], (byte)((int[])itemLists[1].elementAt(i))[1]);
              }
            }
            break;
          case 1:
            for(int i = 0; i < itemLists[1].size(); ++i) {
              if(equipClasses[(byte)((int[])itemLists[1].elementAt(i))[0]] == 4) {
                addItemValue(2, (byte)((int[])itemLists[1].elementAt(i))[0], (byte)((int[])itemLists[1].elementAt(i))[1]);
              }
            }
            break;
          case 2:
            for(int i = 0; i < itemLists[1].size(); ++i) {
              if(equipClasses[(byte)((int[])itemLists[1].elementAt(i))[0]] == 6) {
                addItemValue(2, (byte)((int[])itemLists[1].elementAt(i))[0], (byte)((int[])itemLists[1].elementAt(i))[1]);
              }
            }
            break;
          case 3:
            for(int i = 0; i < itemLists[1].size(); ++i) {
              if(equipClasses[(byte)((int[])itemLists[1].elementAt(i))[0]] == 8) {
                addItemValue(2, (byte)((int[])itemLists[1].elementAt(i))[0], (byte)((int[])itemLists[1].elementAt(i))[1]);
              }
            }
        }
        break;
      case 2:
        switch(slot) {
          case 0:
            for(int i = 0; i < itemLists[1].size(); ++i) {
              if(equipClasses[(byte)((int[])itemLists[1].elementAt(i))[0]] == 2) {
                addItemValue(2, (byte)((int[])itemLists[1].elementAt(i))[0], (byte)((int[])itemLists[1].elementAt(i))[1]);
              }
            }
            break;
          case 1:
            for(int i = 0; i < itemLists[1].size(); ++i) {
              if(equipClasses[(byte)((int[])itemLists[1].elementAt(i))[0]] == 5) {
                addItemValue(2, (byte)((int[])itemLists[1].elementAt(i))[0], (byte)((int[])itemLists[1].elementAt(i))[1]);
              }
            }
            break;
          case 2:
            for(int i = 0; i < itemLists[1].size(); ++i) {
              if(equipClasses[(byte)((int[])itemLists[1].elementAt(i))[0]] == 7) {
                addItemValue(2, (byte)((int[])itemLists[1].elementAt(i))[0], (byte)((int[])itemLists[1].elementAt(i))[1]);
              }
            }
            break;
          case 3:
            for(int i = 0; i < itemLists[1].size(); ++i) {
              if(equipClasses[(byte)((int[])itemLists[1].elementAt(i))[0]] == 8) {
                addItemValue(2, (byte)((int[])itemLists[1].elementAt(i))[0], (byte)((int[])itemLists[1].elementAt(i))[1]);
              }
            }
        }
        break;
      case 3:
        switch(slot) {
          case 0:
            for(int i = 0; i < itemLists[1].size(); ++i) {
              if(equipClasses[(byte)((int[])itemLists[1].elementAt(i))[0]] == 3) {
                addItemValue(2, (byte)((int[])itemLists[1].elementAt(i))[0], (byte)((int[])itemLists[1].elementAt(i))[1]);
              }
            }
            break;
          case 1:
            for(int i = 0; i < itemLists[1].size(); ++i) {
              if(equipClasses[(byte)((int[])itemLists[1].elementAt(i))[0]] == 5) {
                addItemValue(2, (byte)((int[])itemLists[1].elementAt(i))[0], (byte)((int[])itemLists[1].elementAt(i))[1]);
              }
            }
            break;
          case 2:
            for(int i = 0; i < itemLists[1].size(); ++i) {
              if(equipClasses[(byte)((int[])itemLists[1].elementAt(i))[0]] == 7) {
                addItemValue(2, (byte)((int[])itemLists[1].elementAt(i))[0], (byte)((int[])itemLists[1].elementAt(i))[1]);
              }
            }
            break;
          case 3:
            for(int i = 0; i < itemLists[1].size(); ++i) {
              if(equipClasses[(byte)((int[])itemLists[1].elementAt(i))[0]] == 8) {
                addItemValue(2, (byte)((int[])itemLists[1].elementAt(i))[0], (byte)((int[])itemLists[1].elementAt(i))[1]);
              }
            }
        }
    }
  }

  /**
   * Rebuilds list 3 from the list 0 entries whose bag3Excluded flag is 0. Ids are narrowed to byte as in
   * collectEquipCandidates.
   */
  final void collectUnlocked() {
    itemLists[3].removeAllElements();
    for(int i = 0; i < itemLists[0].size(); ++i) {
      if(bag3Excluded[(byte)((int[])itemLists[0].elementAt(i))[0]] == 0) {
        addItemValue(3, (byte)((int[])itemLists[0].elementAt(i))[0], (byte)((int[])itemLists[0].elementAt(i))[1]);
      }
    }
  }

  final void initQuestOrder() {
    if(GameCanvas.isBusy()) {
      return;
    }
    // Builds the identity order 0..mainQuestCount-1. When locked, the earlier array is kept. A negative
    // mainQuestCount makes this allocation throw.
    mainQuestIds = new byte[mainQuestCount];
    for(int i = 0; (byte)i < mainQuestIds.length; ++i) {
      mainQuestIds[i] = (byte)i;
    }
  }

  // Draws the text centred at x = 120 with a one-pixel dark outline.
  final void drawOutlinedText(String text, int x, int y, int depth) {
    if(GameCanvas.isBusy()) {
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

  private void applyItem(int[][] stats, int member) {
    switch(currentItem) {
      case 12:
        if(engine.instrument == 1) {
          // 7 means this instrument was already held. 6 marks a switch, which also restarts the
          // animation frame and loads the new image.
          subState = 7;
        } else {
          subState = 6;
          engine.instrument = 1;
          engine.instrumentFrame = 0;
          engine.instrumentImage = GameCanvas.loadImage("/guqin.png");
        }
        break;
      case 13:
        if(engine.instrument == 2) {
          subState = 7;
        } else {
          subState = 6;
          engine.instrument = 2;
          engine.instrumentFrame = 0;
          engine.instrumentImage = GameCanvas.loadImage("/juyaogu.png");
        }
        break;
      // Throughout these cases column 0 is capped by column 1, and column 2 by column 3.
      case 0:
      case 1:
      case 2:
        if(stats[member][0] > 0) {
          // Adds a percent of the maximum plus a flat 100, capped at the maximum. A maximum of 500
          // at 30% gives 150 + 100 = 250. Entries at 0 or below stay unchanged.
          stats[member][0] += stats[member][1] * healPercents[currentItem] / 100 + 100;
          if(stats[member][0] > stats[member][1]) {
            stats[member][0] = stats[member][1];
          }
        }
        break;
      case 3:
        if(stats[member][0] > 0) {
          // Fills column 0 to its maximum and adds 60% of column 3, truncated: 333 * 60 / 100 =
          // 199.
          stats[member][0] += stats[member][1];
          if(stats[member][0] > stats[member][1]) {
            stats[member][0] = stats[member][1];
          }
          stats[member][2] += stats[member][3] * 60 / 100;
          if(stats[member][2] > stats[member][3]) {
            stats[member][2] = stats[member][3];
          }
        }
        break;
      case 4:
      case 5:
      case 6:
        if(stats[member][2] > 0) {
          stats[member][2] += stats[member][3] * healPercents[currentItem] / 100 + 100;
          if(stats[member][2] > stats[member][3]) {
            stats[member][2] = stats[member][3];
          }
        }
        break;
      case 7:
        if(stats[member][2] > 0) {
          stats[member][2] += stats[member][3];
          if(stats[member][2] > stats[member][3]) {
            stats[member][2] = stats[member][3];
          }
          stats[member][0] += stats[member][1] * 60 / 100;
          if(stats[member][0] > stats[member][1]) {
            stats[member][0] = stats[member][1];
          }
        }
        break;
      case 10:
        // Every party member above 0 gains 60% of its own maximum. The member argument plays no part
        // here.
        for(int i = 0; i < stats.length; ++i) {
          if(stats[i][0] > 0) {
            stats[i][0] += stats[i][1] * 60 / 100;
            if(stats[i][0] > stats[i][1]) {
              stats[i][0] = stats[i][1];
            }
          }
        }
        break;
      case 11:
        if(stats[member][0] > 0) {
          // A flat 50 goes to each column, each behind its own positive check. One column can rise
          // while the other stays at 0.
          stats[member][0] += 50;
          if(stats[member][0] > stats[member][1]) {
            stats[member][0] = stats[member][1];
          }
        }
        if(stats[member][2] > 0) {
          stats[member][2] += 50;
          if(stats[member][2] > stats[member][3]) {
            stats[member][2] = stats[member][3];
          }
        }
    }
  }

  private void applySpell(int[][] stats, int member) {
    switch(currentSkill) {
      case 7:
        if(stats[member][0] > 0) {
          // skillLevels holds a 1-based level for this skill, so a level of 0 indexes -1 and
          // throws. The skillPowers value is in tenths of the target's column-1 maximum: a maximum
          // of 400 with a value of 3 adds 120.
          stats[member][0] += stats[member][1] * skillPowers[currentSkill][skillLevels[skillOwner][currentSkill] - 1] / 10;
          if(stats[member][0] > stats[member][1]) {
            stats[member][0] = stats[member][1];
          }
        }
        // The cost comes from the caster's column 2 even when the target was at or below 0 and
        // gained nothing. It is not floored at zero.
        stats[skillOwner][2] -= skillCosts[currentSkill][skillLevels[skillOwner][currentSkill] - 1];
        break;
      case 11:
        for(int i = 0; i < stats.length; ++i) {
          if(stats[i][0] > 0) {
            stats[i][0] += stats[i][1] * skillPowers[currentSkill][skillLevels[skillOwner][currentSkill] - 1] / 10;
            if(stats[i][0] > stats[i][1]) {
              stats[i][0] = stats[i][1];
            }
          }
        }
        // Every member above 0 is raised, but the cost is charged once, to the caster only.
        stats[skillOwner][2] -= skillCosts[currentSkill][skillLevels[skillOwner][currentSkill] - 1];
    }
  }

  // Odd cases draw through the direct graphics with a flip manipulation.
  private void drawArrow(int direction, int x, int y) {
    switch(direction) {
      case 0:
        // Anchor 17 is HCENTER | TOP, so x is the icon's centre and y its top edge. upPressed
        // (up key) and downPressed (down key) serve as indices into arrowIcons here.
        graphics.drawImage(arrowIcons[upPressed], x, y, 17);
        break;
      case 1:
        directGraphics.drawImage(arrowIcons[downPressed], x, y, 17, DirectGraphics.FLIP_VERTICAL);
        break;
      case 2:
        graphics.drawImage(arrowIcons[2], x, y, 17);
        break;
      case 3:
        directGraphics.drawImage(arrowIcons[2], x, y, 17, DirectGraphics.FLIP_HORIZONTAL);
    }
  }

  final void playMapMusic() {
    if(canvas.musicOn) {
      // A sound id of 0 means the scene has none, so the home scene's sound plays instead.
      if(mapMusic[engine.mapIndex] != 0) {
        canvas.playTrack(mapMusic[engine.mapIndex], true);
      } else {
        canvas.playTrack(mapMusic[engine.homeMap], true);
      }
    }
  }

  private byte matchElements(int attackElement, int targetElement) {
    for(int i = 0; i < 5; ++i) {
      if(attackElement == elementPairs[i][0] && targetElement == elementPairs[i][1]) {
        return 2;
      }
      // Rows i and i + 5 are tested in the same pass, so a pair listed in both row 1 and row 5
      // gives 1, because row 5 is reached first at i = 0. elementPairs needs at least ten rows,
      // and the pair is ordered: (a, b) does not match (b, a).
      if(attackElement == elementPairs[i + 5][0] && targetElement == elementPairs[i + 5][1]) {
        return 1;
      }
    }
    return 0;
  }

  private byte rollCritical(int slot) {
    int choice;
    byte choice2;
    // Four bands of six values each choose 13: 20–25, 40–45, 60–65 and 80–85. Every other roll
    // chooses 10.
    if((choice2 = (byte)GameCanvas.randomInt(100)) >= 20 && choice2 <= 25 || choice2 >= 40 && choice2 <= 45 || choice2 >= 60 && choice2 <= 65 || choice2 >= 80 && choice2 <= 85) {
      choice = 13;
    } else {
      choice = 10;
    }
    // The roll is stored in column 7 of this row as well as returned.
    actionTable[slot][7] = (byte)choice;
    return (byte)choice;
  }

    // --- Item categories and bags ---
    // --- Forge ---
    // --- Battle display ---

    // Draws the floating numbers above the units hit by the current turn's action.
    private void drawDamageNumbers() {
        // Each action row is read by index: [0] picks the action kind, [1] is the target unit, [2]
        // is the scope for kind 1, [5] is the effect for kind 2, and [7] equal to 13 switches to
        // number style 3. Unit coordinates are offsets added to 120,160. The -42 lifts the number
        // above the unit, and animFrame raises it further each frame.
        outer: switch (actionTable[slotOrder[currentIndex]][0]) {
            case 0:
                if (actionTable[slotOrder[currentIndex]][7] == 13) {
                    numberStyle = 3;
                } else {
                    numberStyle = 0;
                }
                // The marker is drawn only while animFrame is 0, so it shows on the first frame
                // of the float and not after.
                if (numberStyle == 3 && animFrame == 0) {
                    graphics.drawImage(markerImage, 120 + cellMap[actionTable[slotOrder[currentIndex]][1]][1] - 6,
                            160 + cellMap[actionTable[slotOrder[currentIndex]][1]][2] - 42, 20);
                }
                drawSignedDigits(graphics, 120 + cellMap[actionTable[slotOrder[currentIndex]][1]][1],
                        160 + cellMap[actionTable[slotOrder[currentIndex]][1]][2] - 42 - animFrame,
                        String.valueOf(actionAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]]), numberStyle);
                return;
            case 1:
                switch (actionTable[slotOrder[currentIndex]][2]) {
                    case 0:
                        if (actionTable[slotOrder[currentIndex]][7] == 13) {
                            numberStyle = 3;
                        } else {
                            numberStyle = 0;
                        }
                        if (numberStyle == 3 && animFrame == 0) {
                            graphics.drawImage(markerImage, 120 + cellMap[actionTable[slotOrder[currentIndex]][1]][1],
                                    160 + cellMap[actionTable[slotOrder[currentIndex]][1]][2] - 42, 20);
                        }
                        drawSignedDigits(graphics, 120 + cellMap[actionTable[slotOrder[currentIndex]][1]][1],
                                160 + cellMap[actionTable[slotOrder[currentIndex]][1]][2] - 42 - animFrame,
                                String.valueOf(actionAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]]),
                                numberStyle);
                        break outer;
                    case 1:
                        if (actionTable[slotOrder[currentIndex]][7] == 13) {
                            numberStyle = 3;
                        } else {
                            numberStyle = 0;
                        }
                        if (numberStyle == 3 && animFrame == 0) {
                            // A target index below partySize is on the ally side, so a group hit
                            // marks and numbers every unit on the target's side.
                            if (actionTable[slotOrder[currentIndex]][1] < partySize) {
                                for (int i = 0; i < livingParty.length; i++) {
                                    graphics.drawImage(markerImage, 120 + cellMap[livingParty[i]][1],
                                            160 + cellMap[livingParty[i]][2] - 42, 20);
                                }
                            } else {
                                for (int i = 0; i < livingEnemies.length; i++) {
                                    graphics.drawImage(markerImage, 120 + cellMap[livingEnemies[i]][1],
                                            160 + cellMap[livingEnemies[i]][2] - 42, 20);
                                }
                            }
                        }
                        if (actionTable[slotOrder[currentIndex]][1] < partySize) {
                            for (int i = 0; i < livingParty.length; i++) {
                                drawSignedDigits(graphics, 120 + cellMap[livingParty[i]][1],
                                        160 + cellMap[livingParty[i]][2] - 42 - animFrame,
                                        String.valueOf(actionAmounts[slotOrder[currentIndex]][livingParty[i]]), numberStyle);
                            }
                            break outer;
                        }
                        for (int i = 0; i < livingEnemies.length; i++) {
                            drawSignedDigits(graphics, 120 + cellMap[livingEnemies[i]][1],
                                    160 + cellMap[livingEnemies[i]][2] - 42 - animFrame,
                                    String.valueOf(actionAmounts[slotOrder[currentIndex]][livingEnemies[i]]), numberStyle);
                        }
                        break outer;
                    case 2:
                        numberStyle = 1;
                        drawSignedDigits(graphics, 120 + cellMap[actionTable[slotOrder[currentIndex]][1]][1],
                                160 + cellMap[actionTable[slotOrder[currentIndex]][1]][2] - 42 - animFrame,
                                String.valueOf(actionAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]]),
                                numberStyle);
                        break outer;
                    case 3:
                        numberStyle = 1;
                        // An acting ally always gets numbers over all allies, whatever the target.
                        // Only a non-ally actor falls through to the target-side check below.
                        if (slotOrder[currentIndex] < partySize) {
                            for (int i = 0; i < livingParty.length; i++) {
                                drawSignedDigits(graphics, 120 + cellMap[livingParty[i]][1],
                                        160 + cellMap[livingParty[i]][2] - 42 - animFrame,
                                        String.valueOf(actionAmounts[slotOrder[currentIndex]][livingParty[i]]), numberStyle);
                            }
                            break outer;
                        }
                        if (actionTable[slotOrder[currentIndex]][1] < partySize) {
                            for (int i = 0; i < livingParty.length; i++) {
                                drawSignedDigits(graphics, 120 + cellMap[livingParty[i]][1],
                                        160 + cellMap[livingParty[i]][2] - 42 - animFrame,
                                        String.valueOf(actionAmounts[slotOrder[currentIndex]][livingParty[i]]), numberStyle);
                            }
                            break outer;
                        }
                        for (int i = 0; i < livingEnemies.length; i++) {
                            drawSignedDigits(graphics, 120 + cellMap[livingEnemies[i]][1],
                                    160 + cellMap[livingEnemies[i]][2] - 42 - animFrame,
                                    String.valueOf(actionAmounts[slotOrder[currentIndex]][livingEnemies[i]]), numberStyle);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (actionTable[slotOrder[currentIndex]][5]) {
                    case 0:
                    case 1:
                    case 2:
                    case 8:
                    case 9:
                        numberStyle = 1;
                        drawSignedDigits(graphics, 120 + cellMap[actionTable[slotOrder[currentIndex]][1]][1],
                                160 + cellMap[actionTable[slotOrder[currentIndex]][1]][2] - 42 - animFrame,
                                String.valueOf(actionAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]]),
                                numberStyle);
                        return;
                    case 3:
                        numberStyle = 1;
                        drawSignedDigits(graphics, 120 + cellMap[actionTable[slotOrder[currentIndex]][1]][1],
                                160 + cellMap[actionTable[slotOrder[currentIndex]][1]][2] - 42 - animFrame,
                                String.valueOf(actionAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]]),
                                numberStyle);
                        // The second value appears only once the first has risen past 3 pixels. It
                        // is drawn 3 pixels lower than the first. It is 60% of the target's stat
                        // 3, truncated: 250 * 60 / 100 = 150, and 5 * 60 / 100 = 3.
                        if (animFrame > 3) {
                            drawSignedDigits(graphics, 120 + cellMap[actionTable[slotOrder[currentIndex]][1]][1],
                                    160 + cellMap[actionTable[slotOrder[currentIndex]][1]][2] - 42 - animFrame + 3,
                                    String.valueOf(cellStats[actionTable[slotOrder[currentIndex]][1]][3] * 60 / 100), 2);
                            return;
                        }
                        break;
                    case 4:
                    case 5:
                    case 6:
                        numberStyle = 2;
                        drawSignedDigits(graphics, 120 + cellMap[actionTable[slotOrder[currentIndex]][1]][1],
                                160 + cellMap[actionTable[slotOrder[currentIndex]][1]][2] - 42 - animFrame,
                                String.valueOf(actionAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]]),
                                numberStyle);
                        return;
                    case 7:
                        numberStyle = 2;
                        drawSignedDigits(graphics, 120 + cellMap[actionTable[slotOrder[currentIndex]][1]][1],
                                160 + cellMap[actionTable[slotOrder[currentIndex]][1]][2] - 42 - animFrame,
                                String.valueOf(actionAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]]),
                                numberStyle);
                        // Same two-number pattern as effect 3, but it uses the target's stat 1 in
                        // style 1.
                        if (animFrame > 3) {
                            drawSignedDigits(graphics, 120 + cellMap[actionTable[slotOrder[currentIndex]][1]][1],
                                    160 + cellMap[actionTable[slotOrder[currentIndex]][1]][2] - 42 - animFrame + 3,
                                    String.valueOf(cellStats[actionTable[slotOrder[currentIndex]][1]][1] * 60 / 100), 1);
                            return;
                        }
                        break;
                    case 10:
                        numberStyle = 1;
                        for (int i = 0; i < livingParty.length; i++) {
                            drawSignedDigits(graphics, 120 + cellMap[livingParty[i]][1],
                                    160 + cellMap[livingParty[i]][2] - 42 - animFrame,
                                    String.valueOf(actionAmounts[slotOrder[currentIndex]][livingParty[i]]), numberStyle);
                        }
                        break;
                    case 11:
                        numberStyle = 1;
                        drawSignedDigits(graphics, 120 + cellMap[actionTable[slotOrder[currentIndex]][1]][1],
                                160 + cellMap[actionTable[slotOrder[currentIndex]][1]][2] - 42 - animFrame,
                                String.valueOf(actionAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]]),
                                numberStyle);
                        // This repeats the damage value in style 2 as the second number.
                        if (animFrame > 3) {
                            drawSignedDigits(graphics, 120 + cellMap[actionTable[slotOrder[currentIndex]][1]][1],
                                    160 + cellMap[actionTable[slotOrder[currentIndex]][1]][2] - 42 - animFrame + 3,
                                    String.valueOf(actionAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]]),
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
                    stats[unit][4] += equipStats[equipped[unit][0]][0];
                }
                if (equipped[unit][1] != -1) {
                    stats[unit][5] += equipStats[equipped[unit][1]][1];
                }
                if (equipped[unit][2] != -1) {
                    stats[unit][5] += equipStats[equipped[unit][2]][1];
                }
                // Slot 3 raises stats 1 and 3. Stats 0 and 2 follow them only if they were equal
                // before the change. Example: 100/100 with a +20 bonus becomes 120/120, while
                // 80/100 becomes 80/120.
                if (equipped[unit][3] != -1) {
                    // These values are captured before the raise, because the "was it full" test
                    // needs them.
                    int oldMaxHp = stats[unit][1];
                    int oldMaxMp = stats[unit][3];
                    stats[unit][1] += equipStats[equipped[unit][3]][2];
                    if (stats[unit][0] == oldMaxHp) {
                        stats[unit][0] = stats[unit][1];
                    }
                    stats[unit][3] += equipStats[equipped[unit][3]][3];
                    if (stats[unit][2] == oldMaxMp) {
                        stats[unit][2] = stats[unit][3];
                    }
                    return;
                }
                break;
            case 1:
                if (equipped[unit][0] != -1) {
                    stats[unit][4] -= equipStats[equipped[unit][0]][0];
                }
                if (equipped[unit][1] != -1) {
                    stats[unit][5] -= equipStats[equipped[unit][1]][1];
                }
                if (equipped[unit][2] != -1) {
                    stats[unit][5] -= equipStats[equipped[unit][2]][1];
                }
                // On removal, stats 0 and 2 are clamped so they never exceed the lowered stats 1
                // and 3. Example: 110/120 losing 20 becomes 100/100.
                if (equipped[unit][3] != -1) {
                    stats[unit][1] -= equipStats[equipped[unit][3]][2];
                    if (stats[unit][0] > stats[unit][1]) {
                        stats[unit][0] = stats[unit][1];
                    }
                    stats[unit][3] -= equipStats[equipped[unit][3]][3];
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
     * Draws at most visibleRows rows, starting at topRow, 20 pixels apart. selectedIndex3 is an
     * absolute row index, so the bar shows only when that row is inside the drawn window.
     */
    private void drawShopList(int x, int y, int width, int height) {
        int drawn = 0;
        int row = this.topRow;
        while (row < shopStock[currentPage].length) {
            if (row == selectedIndex3) {
                drawSprite(graphics, uiSheet, spriteModules[2], spriteData[2], 21, 131, y + 160 - 94 - 55);
                graphics.setColor(5717530);
            } else {
                graphics.setColor(3284998);
            }
            BaseCanvas.drawText(graphics, itemNames[pageCategories[currentPage]][shopStock[currentPage][row]], 68, y + 2, 20);
            graphics.setColor(0);
            BaseCanvas.drawText(graphics,
                    String.valueOf(costTable[pageCategories[currentPage]][shopStock[currentPage][row]] * priceRate / 10), 188,
                    y + 2, 24);
            graphics.drawImage(itemIcons[pageCategories[currentPage]][shopStock[currentPage][row]], 36, y, 20);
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
     * Each bag entry is an int[] of {item id, count}. The bag is picked through categoryBags for the
     * current category. The empty-bag message and the scroll arrows depend on the entry count.
     */
    private void drawSellList(int x, int y, int rows, int first, int selected, int arrowTopY, int arrowBottomY) {
        graphics.setColor(0);
        if (itemLists[categoryBags[category]].size() != 0) {
            for (byte index = (byte) first; index < first + rows && index < itemLists[categoryBags[category]].size(); index++) {
                if (index == selected) {
                    drawSprite(graphics, uiSheet, spriteModules[2], spriteData[2], 21, 131,
                            72 + (index - first) * 20 + 160 - 80 - 12 + 2 - 4 - 56);
                    graphics.setColor(0);
                } else {
                    graphics.setColor(3284998);
                }
                byte itemId = (byte) ((int[]) itemLists[categoryBags[category]].elementAt(index))[0];
                BaseCanvas.drawText(graphics, itemNames[category][itemId], 68, 73 + (index - first) * 20, 20);
                BaseCanvas.drawText(graphics, String.valueOf(((int[]) itemLists[categoryBags[category]].elementAt(index))[1]), 188,
                        92 + (index - first) * 20, 40);
                if (itemLists[categoryBags[category]].size() > 0) {
                    // Types 0 and 1 have their own icon table indexed by item id. Every other type
                    // maps the id through equipIconIndex into the shared equipIcons.
                    if (category != 0 && category != 1) {
                        graphics.drawImage(equipIcons[equipIconIndex[itemId]], 38, 72 + (index - first) * 20, 20);
                    } else {
                        graphics.drawImage(itemIcons[category][itemId], 36, 72 + (index - first) * 20, 20);
                    }
                }
            }
        } else {
            BaseCanvas.drawText(graphics, "\u6ca1\u6709\u7269\u54c1", 120, 150 - listOffsetY, 17);
        }
        // Arrows appear only when there is more than one entry to scroll through.
        if (itemLists[categoryBags[category]].size() > 1) {
            drawArrow(0, 120, 67);
            drawArrow(1, 120, 230);
        }
    }

    /**
     * Same layout as the type list, but the bag and the name and icon tables come from
     * currentPage. Rows are placed from y, and the arrows go at the caller's heights.
     */
    private void drawCategoryBagList(int x, int y, int rows, int first, int selected, int arrowTopY, int arrowBottomY) {
        graphics.setColor(0);
        if (itemLists[pageBags[currentPage]].size() != 0) {
            for (byte index = (byte) first; index < first + rows && index < itemLists[pageBags[currentPage]].size(); index++) {
                if (index == selected) {
                    drawSprite(graphics, uiSheet, spriteModules[2], spriteData[2], 21, 131,
                            y + (index - first) * 20 + 160 - 80 - 12 + 2 - 4 - 56);
                    graphics.setColor(0);
                } else {
                    graphics.setColor(3284998);
                }
                byte itemId = (byte) ((int[]) itemLists[pageBags[currentPage]].elementAt(index))[0];
                BaseCanvas.drawText(graphics, itemNames[pageCategories[currentPage]][itemId], 68, y + 1 + (index - first) * 20, 20);
                BaseCanvas.drawText(graphics, String.valueOf(((int[]) itemLists[pageBags[currentPage]].elementAt(index))[1]), 188,
                        y + 20 + (index - first) * 20, 40);
                if (itemLists[pageBags[currentPage]].size() > 0) {
                    if (pageCategories[currentPage] != 0 && pageCategories[currentPage] != 1) {
                        graphics.drawImage(equipIcons[equipIconIndex[itemId]], 38, y + (index - first) * 20, 20);
                    } else {
                        graphics.drawImage(itemIcons[pageCategories[currentPage]][itemId], 36, y + (index - first) * 20, 20);
                    }
                }
            }
        } else {
            BaseCanvas.drawText(graphics, "\u6ca1\u6709\u7269\u54c1", 120, 150 - listOffsetY, 17);
        }
        if (itemLists[pageBags[currentPage]].size() > 1) {
            drawArrow(0, 120, arrowTopY);
            drawArrow(1, 120, arrowBottomY);
        }
    }

    /**
     * forgeLists[kind][tab][row] is the item id used for recipes, requiredLevels, equipStats and
     * itemNames[2]. Kind 0 and kind 1 each have four tabs, 30 pixels apart.
     */
    private void drawForgeList(int x, int y, int width, int height) {
        int drawn = 0;
        String[][] tabNames = {{"\u6247", "\u5200", "\u5e26", "\u722a"}, {"\u8863", "\u88d9", "\u978b", "\u5c65"}};
        for (int tab = 0; tab < tabNames[forgeKind].length; tab++) {
            if (tab == selectedIndex2) {
                graphics.drawImage(cursorImage, 65 + tab * 30, 63, 20);
                graphics.setColor(0);
            } else {
                graphics.setColor(3284998);
            }
            BaseCanvas.drawText(graphics, tabNames[forgeKind][tab], 65 + tab * 30, 64, 20);
        }
        // The footer below always reads selectedIndex3, so selectedIndex3 must index a valid row of the
        // current tab even when it is scrolled out of view.
        int row = this.topRow;
        while (row < forgeLists[forgeKind][selectedIndex2].length) {
            if (row == selectedIndex3) {
                drawSprite(graphics, uiSheet, spriteModules[2], spriteData[2], 13, 128, y + 65 - 56);
                // Materials needed for the selected item, with owned/required counts
                for (int m = 0; m < recipes[forgeLists[forgeKind][selectedIndex2][selectedIndex3]][0].length; m++) {
                    graphics.setColor(3284998);
                    BaseCanvas.drawText(graphics, itemNames[1][recipes[forgeLists[forgeKind][selectedIndex2][selectedIndex3]][0][m]], 116,
                            170 + m * 20, 17);
                    graphics.drawImage(itemIcons[1][recipes[forgeLists[forgeKind][selectedIndex2][selectedIndex3]][0][m]], 62,
                            170 + m * 20, 17);
                    int slot;
                    // Owned counts come from bag 6. A material with no slot there is shown as 0 of
                    // the required count.
                    if ((slot = findItemIndex(6, recipes[forgeLists[forgeKind][selectedIndex2][selectedIndex3]][0][m])) == -1) {
                        drawDigits(graphics, 166, 176 + m * 20,
                                new StringBuffer().append(String.valueOf(0)).append("/")
                                .append(String.valueOf(recipes[forgeLists[forgeKind][selectedIndex2][selectedIndex3]][1][m])).toString());
                    } else {
                        drawDigits(graphics, 166, 176 + m * 20,
                                new StringBuffer().append(String.valueOf(((int[]) itemLists[6].elementAt(slot))[1]))
                                .append("/").append(String.valueOf(recipes[forgeLists[forgeKind][selectedIndex2][selectedIndex3]][1][m]))
                                .toString());
                    }
                }
                // 16711680 is pure red and marks an item whose level requirement is not met. For
                // kind 0 the tab index is also the character index. For kind 1, tabs 0 and 2 are
                // checked against the higher level of characters 0 and 1, and tabs 1 and 3 against
                // characters 2 and 3.
                if (forgeKind == 0) {
                    if (unitStats[selectedIndex2][8] >= requiredLevels[forgeLists[forgeKind][selectedIndex2][selectedIndex3]]) {
                        graphics.setColor(0);
                    } else {
                        graphics.setColor(16711680);
                    }
                } else if (selectedIndex2 != 0 && selectedIndex2 != 2) {
                    if (selectedIndex2 == 1 || selectedIndex2 == 3) {
                        if (unitStats[2][8] >= unitStats[3][8]) {
                            if (unitStats[2][8] >= requiredLevels[forgeLists[forgeKind][selectedIndex2][selectedIndex3]]) {
                                graphics.setColor(0);
                            } else {
                                graphics.setColor(16711680);
                            }
                        } else if (unitStats[3][8] >= requiredLevels[forgeLists[forgeKind][selectedIndex2][selectedIndex3]]) {
                            graphics.setColor(0);
                        } else {
                            graphics.setColor(16711680);
                        }
                    }
                } else if (unitStats[0][8] >= unitStats[1][8]) {
                    if (unitStats[0][8] >= requiredLevels[forgeLists[forgeKind][selectedIndex2][selectedIndex3]]) {
                        graphics.setColor(0);
                    } else {
                        graphics.setColor(16711680);
                    }
                } else if (unitStats[1][8] >= requiredLevels[forgeLists[forgeKind][selectedIndex2][selectedIndex3]]) {
                    graphics.setColor(0);
                } else {
                    graphics.setColor(16711680);
                }
            } else if (forgeKind == 0) {
                if (unitStats[selectedIndex2][8] >= requiredLevels[forgeLists[forgeKind][selectedIndex2][row]]) {
                    graphics.setColor(3284998);
                } else {
                    graphics.setColor(16711680);
                }
            } else if (selectedIndex2 != 0 && selectedIndex2 != 2) {
                if (selectedIndex2 == 1 || selectedIndex2 == 3) {
                    if (unitStats[2][8] > unitStats[3][8]) {
                        if (unitStats[2][8] >= requiredLevels[forgeLists[forgeKind][selectedIndex2][row]]) {
                            graphics.setColor(0);
                        } else {
                            graphics.setColor(16711680);
                        }
                    } else if (unitStats[3][8] >= requiredLevels[forgeLists[forgeKind][selectedIndex2][row]]) {
                        graphics.setColor(0);
                    } else {
                        graphics.setColor(16711680);
                    }
                }
            } else if (unitStats[0][8] > unitStats[1][8]) {
                if (unitStats[0][8] >= requiredLevels[forgeLists[forgeKind][selectedIndex2][row]]) {
                    graphics.setColor(0);
                } else {
                    graphics.setColor(16711680);
                }
            } else if (unitStats[1][8] >= requiredLevels[forgeLists[forgeKind][selectedIndex2][row]]) {
                graphics.setColor(0);
            } else {
                graphics.setColor(16711680);
            }
            BaseCanvas.drawText(graphics, itemNames[2][forgeLists[forgeKind][selectedIndex2][row]], 76, y, 20);
            graphics.drawImage(equipIcons[this.forgeIconIndex[forgeKind][selectedIndex2][row]], 46, y - 2, 20);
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
        // Kind 0 maps tab to unitNames index 0 to 3. Kind 1 maps tabs to 0 and 1 alternately, as
        // an index into genderNames.
        byte[][] ownerIndex = {{0, 1, 2, 3}, {0, 1, 0, 1}};
        String[] genderNames = {"\u7537", "\u5973"};
        if (forgeKind == 0) {
            BaseCanvas.drawText(graphics, new StringBuffer().append(unitNames[ownerIndex[forgeKind][selectedIndex2]])
                    .append(requiredLevels[forgeLists[forgeKind][selectedIndex2][selectedIndex3]]).append("\u7ea7\u7528")
                    .toString(), 40, 256, 20);
        } else {
            BaseCanvas.drawText(graphics, new StringBuffer().append(genderNames[ownerIndex[forgeKind][selectedIndex2]])
                    .append(requiredLevels[forgeLists[forgeKind][selectedIndex2][selectedIndex3]]).append("\u7ea7\u7528")
                    .toString(), 40, 256, 20);
        }
        // Bonus column forgeKind is read here, 0 for kind 0 and 1 for kind 1. These are the same
        // columns applyEquipment adds for slot 0 and for slots 1 and 2.
        drawDigits(graphics, 184, 262, String.valueOf(equipStats[forgeLists[forgeKind][selectedIndex2][selectedIndex3]][forgeKind]));
        drawArrow(0, 120, 88);
        drawArrow(1, 120, 156);
    }

    /**
     * Bag 4 holds spells as {spell id, ...} entries, with rows 22 pixels apart. Levels come from
     * the skillOwner row of skillLevels, so skillOwner must be set before drawing.
     */
    private void drawSpellList(int x, int width, int y, int rows, int first, int selected, int arrowTopY,
            int arrowBottomY, int height) {
        graphics.setColor(0);
        if (itemLists[4].size() > 0) {
            for (byte index = (byte) first; index < first + rows && index < itemLists[4].size(); index++) {
                if (index == selected) {
                    drawSprite(graphics, uiSheet, spriteModules[2], spriteData[2], 13, 121,
                            y + (index - first) * 22 + 160 - 80 - 12 + 2 - 4 - 55);
                    graphics.setColor(0);
                } else {
                    graphics.setColor(3284998);
                }
                byte spellId = (byte) ((int[]) itemLists[4].elementAt(index))[0];
                BaseCanvas.drawText(graphics, skillNames[spellId], 66, y + 2 + (index - first) * 22, 20);
                BaseCanvas.drawText(graphics,
                        String.valueOf(new StringBuffer().append(skillLevels[skillOwner][spellId]).append("\u7ea7").toString()),
                        174, y + 3 + (index - first) * 22, 24);
            }
        } else {
            BaseCanvas.drawText(graphics, "\u6ca1\u6709\u6cd5\u672f", 120, 152 - listOffsetY, 17);
        }
        // The detail panel is drawn only when at least one spell exists.
        if (itemLists[4].size() > 0) {
            drawTicker(graphics);
        }
        if (itemLists[4].size() > 1) {
            drawArrow(0, 120, arrowTopY);
            drawArrow(1, 120, arrowBottomY);
        }
    }

   /**
    * Only the listed levels raise an event: 1 for the first group, 2 for multiples of 12 up to 48.
    * Other levels leave messageIcon and levelMilestone as they are.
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
         this.messageIcon = -1;
         this.levelMilestone = 1;
         break;
      case 12:
      case 24:
      case 36:
      case 48:
         this.messageIcon = -1;
         this.levelMilestone = 2;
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
      int totalWidth = 0;

      for(int index = 0; index < text.length(); ++index) {
         totalWidth += font.charWidth(text.charAt(index));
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

      switch(this.actionTable[this.slotOrder[this.currentIndex]][4]) {
      case 1:
      case 5:
      case 19:
         if(this.actionTable[this.slotOrder[this.currentIndex]][1] < this.partySize) {
            // Player-side targets are only affected on some random rolls.
            byte roll;
            // Three bands of 11 roll values each (10–20, 40–50, 70–80). Outside them a player-side
            // target is left untouched.
            if((roll = (byte)GameCanvas.randomInt(100)) >= 10 && roll <= 20 || roll >= 40 && roll <= 50 || roll >= 70 && roll <= 80) {
               this.statuses[this.actionTable[this.slotOrder[this.currentIndex]][1]] = 3;
               this.statusTurns[this.actionTable[this.slotOrder[this.currentIndex]][1]] = 2;
            }
            return;
         } else if(this.battleKind == 0) {
            this.statuses[this.actionTable[this.slotOrder[this.currentIndex]][1]] = 3;
            this.statusTurns[this.actionTable[this.slotOrder[this.currentIndex]][1]] = 2;
            return;
         }
         break;
      case 2:
         this.statuses[this.actionTable[this.slotOrder[this.currentIndex]][1]] = 1;
         this.statusTurns[this.actionTable[this.slotOrder[this.currentIndex]][1]] = 2;
         // Poison-style damage is taken per actor and target: actionAmounts[actor][target].
         this.poisonDamage[this.actionTable[this.slotOrder[this.currentIndex]][1]] = this.actionAmounts[this.slotOrder[this.currentIndex]][this.actionTable[this.slotOrder[this.currentIndex]][1]];
         return;
      case 4:
      case 12:
      case 21:
         if(this.actionTable[this.slotOrder[this.currentIndex]][1] < this.partySize) {
            byte roll;
            if((roll = (byte)GameCanvas.randomInt(100)) >= 10 && roll <= 20 || roll >= 40 && roll <= 50 || roll >= 70 && roll <= 80) {
               this.statuses[this.actionTable[this.slotOrder[this.currentIndex]][1]] = 2;
               this.statusTurns[this.actionTable[this.slotOrder[this.currentIndex]][1]] = 2;
            }
            return;
         } else if(this.battleKind == 0) {
            this.statuses[this.actionTable[this.slotOrder[this.currentIndex]][1]] = 2;
            this.statusTurns[this.actionTable[this.slotOrder[this.currentIndex]][1]] = 2;
         }
         break;
      case 14:
         // The boost is added straight into the target's stat [4]. The stored amount records how
         // much was added, and it lasts 4 turns. A recast replaces the running boost.
         this.cellStats[this.actionTable[this.slotOrder[this.currentIndex]][1]][4] -= this.attackBoost[this.actionTable[this.slotOrder[this.currentIndex]][1]];
         this.attackBoost[this.actionTable[this.slotOrder[this.currentIndex]][1]] = this.actionAmounts[this.slotOrder[this.currentIndex]][this.actionTable[this.slotOrder[this.currentIndex]][1]];
         this.cellStats[this.actionTable[this.slotOrder[this.currentIndex]][1]][4] += this.attackBoost[this.actionTable[this.slotOrder[this.currentIndex]][1]];
         this.attackBoostTurns[this.actionTable[this.slotOrder[this.currentIndex]][1]] = 4;
         return;
      case 17:
         this.cellStats[this.actionTable[this.slotOrder[this.currentIndex]][1]][5] -= this.defenseBoost[this.actionTable[this.slotOrder[this.currentIndex]][1]];
         this.defenseBoost[this.actionTable[this.slotOrder[this.currentIndex]][1]] = this.actionAmounts[this.slotOrder[this.currentIndex]][this.actionTable[this.slotOrder[this.currentIndex]][1]];
         // Same pattern as the attack boost, applied to stat [5].
         this.cellStats[this.actionTable[this.slotOrder[this.currentIndex]][1]][5] += this.defenseBoost[this.actionTable[this.slotOrder[this.currentIndex]][1]];
         this.defenseBoostTurns[this.actionTable[this.slotOrder[this.currentIndex]][1]] = 4;
         return;
      default:
         break;
      }

   }

   private void drawStatusIcons() {
      if(this.defenseBoostTurns[this.selectedUnit] != 0) {
         this.graphics.drawImage(this.buffImages[0], 176, 276, 20);
      }

      if(this.attackBoostTurns[this.selectedUnit] != 0) {
         this.graphics.drawImage(this.buffImages[5], 152, 276, 20);
      }

      // Only one status icon is drawn. The checks run in the order 3, 10, 2, 1, and anchor 20 is
      // TOP|LEFT.
      if(this.statuses[this.selectedUnit] == 3) {
         this.graphics.drawImage(this.buffImages[4], 152, 302, 20);
      } else if(this.statuses[this.selectedUnit] == 10) {
         this.graphics.drawImage(this.buffImages[2], 152, 302, 20);
      } else if(this.statuses[this.selectedUnit] == 2) {
         this.graphics.drawImage(this.buffImages[3], 152, 302, 20);
      } else if(this.statuses[this.selectedUnit] == 1) {
         this.graphics.drawImage(this.buffImages[1], 152, 302, 20);
      }

   }

   // Player-side unit is shown at the bottom, the opposing unit at the top.
   private void drawActionInfo() {
      if(this.currentIndex != -1) {
         String label;
         // When a player-side unit acts, it is drawn at the bottom and its target at the top. The
         // top label shows the target's name and level (stat [8]).
         if(this.slotOrder[this.currentIndex] < this.partySize) {
            drawSprite(this.graphics, this.engine.portraits[this.portraitIds[this.cellMap[this.slotOrder[this.currentIndex]][0]]], this.engine.unitModules[this.cellMap[this.slotOrder[this.currentIndex]][0]], this.engine.unitFrames[this.cellMap[this.slotOrder[this.currentIndex]][0]], 6, 8, 316);
            this.graphics.setColor(0);
            label = this.unitNames[this.nameIndex[this.cellMap[this.actionTable[this.slotOrder[this.currentIndex]][1]][0]]] + " " + String.valueOf(this.cellStats[this.actionTable[this.slotOrder[this.currentIndex]][1]][8]) + " 级";
            drawText(this.graphics, label, 12, 3, 20);
            drawProgressBar(80, 291, this.cellStats[this.slotOrder[this.currentIndex]][0], this.cellStats[this.slotOrder[this.currentIndex]][1], 0, 46);
            drawProgressBar(80, 309, this.cellStats[this.slotOrder[this.currentIndex]][2], this.cellStats[this.slotOrder[this.currentIndex]][3], 1, 46);
            this.drawStats(this.slotOrder[this.currentIndex], 80, 280, 0);
            drawProgressBar(130, 16, this.cellStats[this.actionTable[this.slotOrder[this.currentIndex]][1]][0], this.cellStats[this.actionTable[this.slotOrder[this.currentIndex]][1]][1], 0, 46);
            this.drawStats(this.actionTable[this.slotOrder[this.currentIndex]][1], 134, 4, 1);
         } else {
            // When the opponent acts, a player-side target takes the bottom slot and the acting
            // opponent takes the top.
            if(this.actionTable[this.slotOrder[this.currentIndex]][1] < this.partySize) {
               drawSprite(this.graphics, this.engine.portraits[this.portraitIds[this.cellMap[this.actionTable[this.slotOrder[this.currentIndex]][1]][0]]], this.engine.unitModules[this.cellMap[this.actionTable[this.slotOrder[this.currentIndex]][1]][0]], this.engine.unitFrames[this.cellMap[this.actionTable[this.slotOrder[this.currentIndex]][1]][0]], 6, 8, 316);
               drawProgressBar(80, 291, this.cellStats[this.actionTable[this.slotOrder[this.currentIndex]][1]][0], this.cellStats[this.actionTable[this.slotOrder[this.currentIndex]][1]][1], 0, 46);
               drawProgressBar(80, 309, this.cellStats[this.actionTable[this.slotOrder[this.currentIndex]][1]][2], this.cellStats[this.actionTable[this.slotOrder[this.currentIndex]][1]][3], 1, 46);
               this.drawStats(this.actionTable[this.slotOrder[this.currentIndex]][1], 80, 280, 0);
            }

            this.graphics.setColor(0);
            label = this.unitNames[this.nameIndex[this.cellMap[this.slotOrder[this.currentIndex]][0]]] + " " + String.valueOf(this.cellStats[this.slotOrder[this.currentIndex]][8]) + " 级";
            drawText(this.graphics, label, 12, 3, 20);
            drawProgressBar(130, 16, this.cellStats[this.slotOrder[this.currentIndex]][0], this.cellStats[this.slotOrder[this.currentIndex]][1], 0, 46);
            this.drawStats(this.slotOrder[this.currentIndex], 134, 4, 1);
         }

      }
   }

   public final boolean allMembersReachLevel(int level) {
      for(int index = 0; index < this.roster[0].length; ++index) {
         // Only members whose flag is 0 are checked. An empty roster returns true.
         if(this.roster[0][index] == 0 && this.unitStats[index][8] < level) {
            return false;
         }
      }

      return true;
   }

   final void initSmsStore() {
      if(GameCanvas.isBusy()) {
         return;
      }

      try {
         this.saveStore = RecordStore.openRecordStore("duanxin", true);
         if(this.saveStore.getNumRecords() < 1) {
            // On an empty store addRecord hands out IDs 1 and 2, so record 1 exists for
            // loadSmsData and saveSmsData.
            for(byte count = 0; count < 2; ++count) {
               byte[] initial = new byte[]{1};
               this.saveStore.addRecord(initial, 0, 1);
            }
         }

         this.saveStore.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   // Reads '#'-separated byte values from the first record.
   final void loadSmsData(byte[] data, int index) {
      try {
         this.saveStore = RecordStore.openRecordStore("duanxin", true);
         byte[] record = this.saveStore.getRecord(1);
         this.saveStore.closeRecordStore();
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
         this.saveStore = RecordStore.openRecordStore("duanxin", true);
         // setRecord needs record 1 to exist already, which initSmsStore provides. Otherwise the
         // exception is caught and nothing is stored.
         this.saveStore.setRecord(1, bytes, 0, bytes.length);
         this.saveStore.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void startStage(int stage) {
      this.pageIndex = 1;
      this.state = -86;
      this.actionStep = -1;
      // Stages 4, 5 and 6 all share epilogueStep 3.
      if(stage != 4 && stage != 5 && stage != 6) {
         this.epilogueStep = (byte)stage;
      } else {
         this.epilogueStep = 3;
      }

      if(this.flagCounters[8] != 0) {
         this.menuCounts[1][0] = 1;
      }

   }

   final void loadTexts() {
      byte[] data = this.readDataFile(9);
      // Skips the first two bytes of the resource. The four reads must follow the order the data
      // was packed in.
      this.readPos = 2;
      this.mainQuestNames = readStrings(data);
      this.mainQuestTexts = readStrings(data);
      this.sideQuestNames = readStrings(data);
      this.sideQuestTexts = readStrings2D(data);
   }

   final void returnToTitle() {
      // Existing images are released before the 24 animation and 13 menu images are loaded.
      // showTitle runs only after both sets are in place.
      this.releaseResources();
      this.canvas.releaseImages();
      this.menuLabels = null;
      this.donghuaFrames = null;
      this.donghuaFrames = new Image[24];

      for(int index = 0; index < this.donghuaFrames.length; ++index) {
         this.donghuaFrames[index] = GameCanvas.loadImage("/donghua/" + index + ".png");
      }

      this.canvas.iconImages = new Image[13];

      for(int index = 0; index < this.canvas.iconImages.length; ++index) {
         this.canvas.iconImages[index] = GameCanvas.loadImage("/menu/" + index + ".png");
      }

      this.showTitle();
   }

   public final void drawHelp() {
      this.graphics.setColor(9939349);
      this.graphics.fillRect(18, 14, 204, 292);
      drawSprite(this.graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 19, 120, 160);
      drawOutlinedText("帮助列表", 120, 19, 1);
      // y is a byte, so only four rows (47, 69, 91, 113) fit before the next step of 22 passes 127
      // and wraps negative.
      byte y = 47;
      int shown = 0;
      int row = this.topRow;

      while(row < this.helpEntries.length) {
         if(row == this.selectedIndex3) {
            // Selected entry: highlight bar and outlined text.
            drawSprite(this.graphics, this.uiSheet, this.spriteModules[2], this.spriteData[2], 17, 120, y + 160 - 80 - 22 - 40);
            this.graphics.setColor(16318436);
            // Four copies shifted by one pixel in each direction form the outline. The black copy
            // goes on top of them.
            drawText(this.graphics, this.helpEntries[row][0], 119, y - 6 - 2 + 18, 17);
            drawText(this.graphics, this.helpEntries[row][0], 121, y - 6 - 2 + 18, 17);
            drawText(this.graphics, this.helpEntries[row][0], 120, y - 6 - 2 - 1 + 18, 17);
            drawText(this.graphics, this.helpEntries[row][0], 120, y - 6 - 2 + 1 + 18, 17);
            this.graphics.setColor(0);
            drawText(this.graphics, this.helpEntries[row][0], 120, y - 6 - 2 + 18, 17);
         } else {
            this.graphics.setColor(6710886);
         }

         drawText(this.graphics, this.helpEntries[row][0], 120, y - 6 - 2 + 18, 17);
         ++shown;
         if(shown >= this.visibleRows) {
            break;
         }

         ++row;
         y += 22;
      }

      this.graphics.setColor(3284998);
      this.engine.drawPage(24, 170, 1);
      this.drawArrow(0, 120, 44);
      this.drawArrow(1, 120, 148);
   }

   // Key codes -1 and -2 move the help selection up and down.
   public final void helpKeyPressed(int key, int mode) {
      if(GameCanvas.isBusy()) {
         return;
      }

      if(key == GameCanvas.KEY_UP) {
         GameCanvas.keyPending = false;
         if(this.selectedIndex3 > 0) {
            --this.selectedIndex3;
         } else {
            // Wrapping from the first entry to the last also scrolls the window so the last
            // visibleRows entries are visible.
            this.selectedIndex3 = (byte)(this.helpEntries.length - 1);
            this.topRow = (byte)(this.helpEntries.length - this.visibleRows);
         }

         if(this.selectedIndex3 < this.topRow) {
            --this.topRow;
         }

         this.engine.showText(this.helpEntries[this.selectedIndex3][1], 184);
         this.engine.pageRows = 4;
         this.upPressed = 1;
      } else if(key == GameCanvas.KEY_DOWN) {
         GameCanvas.keyPending = false;
         if(this.selectedIndex3 < this.helpEntries.length - 1) {
            ++this.selectedIndex3;
         } else {
            this.selectedIndex3 = 0;
            this.topRow = 0;
         }

         // Keeps the selection inside [topRow, topRow + visibleRows). For example, with 4 rows,
         // topRow 0 and selectedIndex3 moving to 4, topRow becomes 1.
         if(this.selectedIndex3 - this.topRow >= this.visibleRows) {
            ++this.topRow;
         }

         this.engine.showText(this.helpEntries[this.selectedIndex3][1], 184);
         this.engine.pageRows = 4;
         this.downPressed = 1;
      } else if(key == GameCanvas.KEY_SOFT_LEFT || key == Canvas.KEY_NUM5 || key == GameCanvas.KEY_FIRE || key == GameCanvas.KEY_SOFT_RIGHT) {
         // the key itself, not lastKey: the title calls this without onKey
         if(mode == 0) {
            this.closeHelp();
            // visibleRows and selectedIndex3 are reset on close, but topRow keeps its value.
            this.visibleRows = 4;
            this.selectedIndex3 = 0;
            GameCanvas.keyPending = false;
         } else {
            this.canvas.subState = 0;
         }
      }

   }

   // Leaves help (-113) for the system menu it was opened from.
   private void closeHelp() {
      this.openMenu((byte)0);
      this.engine.redrawField(this.graphics);// the field again under the menu
   }

   // Stores the gold value as four big-endian bytes in record 1.
   public final void saveMoney() {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("money", true);
         byte[] data = new byte[4];
         // Big-endian, four bytes. For example, gold 70000 (0x00011170) is stored as {0x00, 0x01,
         // 0x11, 0x70}.
         data[0] = (byte)(this.gold >>> 24);
         data[1] = (byte)(this.gold >> 16);
         data[2] = (byte)(this.gold >> 8);
         data[3] = (byte)this.gold;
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

    private void levelUp(int unit) {
        int i;
        switch (unit) {
            case 0:
                if (unitStats[0][8] < levelCap) {
                    // Runs only below the level cap held in levelCap. The level in [8] must already
                    // be at least 1, since expTable is indexed with level minus 1. The cost is
                    // read before the increment, so it is the threshold of the level being left.
                    i = unitStats[0][10] - expTable[unitStats[0][8] - 1];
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
                    unitStats[0][5] = (short) (unitStats[0][4] / 2) + 5;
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

                if (unitStats[1][8] < levelCap) {
                    i = unitStats[1][10] - expTable[unitStats[1][8] - 1];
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

                if (unitStats[2][8] < levelCap) {
                    i = unitStats[2][10] - expTable[unitStats[2][8] - 1];
                    unitStats[2][8]++;
                    unitStats[2][1] = (short) (55 * unitStats[2][8] + unitStats[2][8] * unitStats[2][8] * 5 / 10 * 65 / 100 - 30);
                    unitStats[2][0] = unitStats[2][1];
                    unitStats[2][3] = (short) (20 * unitStats[2][8] + 2 << 2);
                    unitStats[2][2] = unitStats[2][3];

                    unitStats[2][4] = (short) ((100 * unitStats[2][8] + unitStats[2][8] * unitStats[2][8]) / 5 * 6 / 10 / 2);
                    unitStats[2][5] = (short) (unitStats[2][4] / 2 * 7 / 10);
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
                if (unitStats[3][8] < levelCap) {
                    i = unitStats[3][10] - expTable[unitStats[3][8] - 1];
                    unitStats[3][8]++;
                    unitStats[3][1] = (short) (55 * unitStats[3][8] + (unitStats[3][8] * unitStats[3][8] * 5 / 10 << 3) / 10 - 30);
                    unitStats[3][0] = unitStats[3][1];
                    unitStats[3][3] = (short) ((20 * unitStats[3][8] + 2) * 3);
                    unitStats[3][2] = unitStats[3][3];
                    unitStats[3][4] = (short) ((100 * unitStats[3][8] + unitStats[3][8] * unitStats[3][8]) / 5 * 7 / 10 / 2);
                    unitStats[3][5] = (short) ((unitStats[3][4] / 2 << 3) / 10);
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
        if (cellStats[unit][0] < 0) {
            cellStats[unit][0] = 0;
        }
        // Style 0 draws both pairs, 18 px apart. Style 1 draws only the first pair, 2 px further
        // left.
        switch (style) {
            case 0:
                drawDigits(graphics, x - 2, y, new StringBuffer().append(String.valueOf(cellStats[unit][0])).append("/").append(String.valueOf(cellStats[unit][1])).toString());
                drawDigits(graphics, x - 2, y + 18, new StringBuffer().append(String.valueOf(cellStats[unit][2])).append("/").append(String.valueOf(cellStats[unit][3])).toString());
                return;
            case 1:
                drawDigits(graphics, x - 4, y, new StringBuffer().append(String.valueOf(cellStats[unit][0])).append("/").append(String.valueOf(cellStats[unit][1])).toString());
            default:
        }
    }

    private void updateElementMatch(int kind, int skill, int actor, int target) {
        switch (kind) {
            case 0:
                elementRelation = matchElements(cellStats[actor][9], cellStats[target][9]);
                break;
            case 1:
                elementRelation = matchElements(skillElements[skill], cellStats[target][9]);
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
                // Digit glyphs are 8x10 at x = digit*8 in digitImage, and '/' is taken
                // from x 80. Any other character draws nothing but still advances 8 px. Anchor 24
                // is TOP|RIGHT.
                gfx.drawRegion(digitImage, Integer.parseInt(s.substring(pos, pos + 1)) << 3, 0, 8, 10, 0, x + i, y, 24);
            } else if (c == '/') {
                gfx.drawRegion(digitImage, 80, 0, 8, 10, 0, x + i, y, 24);
            }
            i += 8;
        }
    }

    private void drawSignedDigits(Graphics gfx, int x, int y, String s, int style) {
        int offset = 0;
        for (int pos = 0; pos < s.length(); pos++) {
            char c;
            if ((c = s.charAt(pos)) >= '0'
                    && c <= '9') {
                // Glyphs are 10 px apart, and the minus glyph is cut from x 80 at 8x9. Anchor 20
                // is TOP|LEFT.
                gfx.drawRegion(colorDigits[style], Integer.parseInt(s.substring(pos, pos + 1)) * 10, 0, 10, 13, 0, x + offset, y, 20);
            } else if (c == '-') {
                gfx.drawRegion(colorDigits[style], 80, 0, 8, 9, 0, x + offset, y, 20);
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
                saveStore.closeRecordStore();
                // Record 2 starts from canvas.saveInfo.
                saveByteRecord(canvas.saveInfo, 2);
                return;
            }
            saveStore.closeRecordStore();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void saveVectorRecord(Vector v, int recordId) {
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
            new DataOutputStream(b = new ByteArrayOutputStream()).writeUTF(sb.toString());
            byte[] b1;
            (saveStore = RecordStore.openRecordStore("kaka", true)).setRecord(recordId, b1 = b.toByteArray(), 0, b1.length);
            saveStore.closeRecordStore();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    final Vector loadVectorRecord(int recordId) {
        Vector v = new Vector();
        try {
            saveStore = RecordStore.openRecordStore("kaka", true);

            // A fresh record holds one byte, which is too short for readUTF's two-byte length
            // prefix. Reading it throws, and an empty vector is returned.
            String s = new DataInputStream(new ByteArrayInputStream(saveStore.getRecord(recordId))).readUTF(); // 读数据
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
            try {
                saveStore.closeRecordStore();
            } catch (Exception e2) {
            }
        }
        return v;
    }

    private void saveShortRecord(short[][] a, int recordId) {
        try {
            StringBuffer sb = new StringBuffer("");
            for (byte b = 0; b < a.length; b++) {
                for (byte byte1 = 0; byte1 < a[b].length; byte1++) {
                    sb.append(new StringBuffer().append(a[b][byte1]).append("#").toString());
                }
                sb.append("@");
            }
            ByteArrayOutputStream b1;
            new DataOutputStream(b1 = new ByteArrayOutputStream()).writeUTF(sb.toString());
            byte[] b2;
            (saveStore = RecordStore.openRecordStore("kaka", true)).setRecord(recordId, b2 = b1.toByteArray(), 0, b2.length);
            saveStore.closeRecordStore();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadShortRecord(short[][] a, int recordId) {
        try {
            saveStore = RecordStore.openRecordStore("kaka", true);
            String s = new DataInputStream(new ByteArrayInputStream(saveStore.getRecord(recordId))).readUTF();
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
            try {
                saveStore.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    final void loadByteRecord(byte[] a, int recordId) {
        try {
            // The store is closed before parsing, so a malformed string does not leave it open.
            byte[] b1 = (saveStore = RecordStore.openRecordStore("kaka", true)).getRecord(recordId);
            saveStore.closeRecordStore();
            String s = new DataInputStream(new ByteArrayInputStream(b1)).readUTF();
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

    final void saveByteRecord(byte[] a, int recordId) {
        try {
            StringBuffer sb = new StringBuffer("");
            for (byte b1 = 0; b1 < a.length; b1++) {
                // Flat format without row separators, e.g. {3,-1} becomes "3#-1#".
                sb.append(new StringBuffer().append(a[b1]).append("#").toString());
            }
            ByteArrayOutputStream b;
            new DataOutputStream(b = new ByteArrayOutputStream()).writeUTF(sb.toString());
            byte[] b1;
            (saveStore = RecordStore.openRecordStore("kaka", true)).setRecord(recordId, b1 = b.toByteArray(), 0, b1.length);
            saveStore.closeRecordStore();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void drawSideQuestList(int x, int first, int selectedIdx, int maxVisible, byte y) {
        for (byte curidx = (byte) first; curidx < first + maxVisible && curidx < itemLists[5].size(); curidx++) {
            if (curidx == selectedIdx) {
                // The offsets add up to 66 + row*22.
                drawSprite(graphics, uiSheet, spriteModules[2], spriteData[2], 17, 120, 57 + (curidx - first) * 22 + 160 - 80 - 31 - 40);
                graphics.setColor(0);
            } else {
                graphics.setColor(3284998);
            }

            byte itemId = (byte) ((int[]) itemLists[5].elementAt(curidx))[0];
            // Entries whose second value is -2 are drawn grey with no outline. Others get four
            // one-pixel offset copies in a light colour to outline the black text.
            if ((byte) ((int[]) itemLists[5].elementAt(curidx))[1] != -2) {
                graphics.setColor(16318436);
                BaseCanvas.drawText(graphics, sideQuestNames[itemId], 119, 57 + (curidx - first) * 22, 17);	// 阴影
                BaseCanvas.drawText(graphics, sideQuestNames[itemId], 121, 57 + (curidx - first) * 22, 17);	// 阴影
                BaseCanvas.drawText(graphics, sideQuestNames[itemId], 120, 56 + (curidx - first) * 22, 17);	// 阴影
                BaseCanvas.drawText(graphics, sideQuestNames[itemId], 120, 58 + (curidx - first) * 22, 17);	// 阴影

                graphics.setColor(0);
                BaseCanvas.drawText(graphics, sideQuestNames[itemId], 120, 57 + (curidx - first) * 22, 17);
            } else {
                graphics.setColor(6710886);
                BaseCanvas.drawText(graphics, sideQuestNames[itemId], 120, 57 + (curidx - first) * 22, 17);
            }
        }
        if (itemLists[5].size() != 0) {
            // The up arrow shows unless at the first entry, and the down arrow unless at the last.
            if (cursorIndex > 0) {
                drawArrow(0, 120, 44);
            }

            if (cursorIndex != itemLists[5].size() - 1) {
                drawArrow(1, 120, 148);
            }
        }
    }

    final void startLevelUp() {
        animFrame = 0;
        battleResult = 0;
        state = 55;
        // animFrame is zeroed first, so this always levels the unit held in engine.party[0].
        levelUp(engine.party[animFrame]);
    }

    private void drawEquipList(int x, int n, int first, int selectedIdx, int maxVisible, byte y) {
        for (byte curidx = (byte) first; curidx < first + maxVisible && curidx < itemLists[2].size(); curidx++) {
            // 高亮
            if (curidx == selectedIdx) {
                // The offsets add up to 123 + row*20.
                drawSprite(graphics, uiSheet, spriteModules[2], spriteData[2], 13, 132, 113 + (curidx - first) * 20 + 160 - 80 - 12 + 2 - 4 - 56);
            }

            byte type;
            // Type 100 marks the unequip row and is tested first, so it never indexes
            // requiredLevels. Items needing more than the unit's level in [8] are drawn red.
            if ((type = (byte) ((int[]) itemLists[2].elementAt(curidx))[0]) != 100 && type == selectedIdx && unitStats[slotOrder[selectedIndex2]][8] >= requiredLevels[type]) {
                graphics.setColor(0);
            } else if (type != 100 && unitStats[slotOrder[selectedIndex2]][8] >= requiredLevels[type]) {
                graphics.setColor(0);
            } else {
                graphics.setColor(16711680);
            }
            if (type == 100) {
                graphics.setColor(0);
                BaseCanvas.drawText(graphics, "卸载装备", 122, 114 + (curidx - first) * 20, 17);
            } else {
                graphics.drawImage(equipIcons[equipIconIndex[type]], 50, 113 + (curidx - first) * 20, 0);

                BaseCanvas.drawText(graphics, itemNames[2][type], 122, 114 + (curidx - first) * 20, 17);// 显示装备名字
                // Anchor 40 is BOTTOM|RIGHT, so the count ends at x 174.
                BaseCanvas.drawText(graphics, new StringBuffer().append("  ").append(((int[]) itemLists[2].elementAt(curidx))[1]).toString(), 174, 133 + (curidx - first) * 20, 40);// 显示装备拥有个数
            }
        }
        if (itemLists[2].size() != 0) {
            if (cursorIndex > 0) {
                drawArrow(0, 120, 103);
            }
            if (cursorIndex != itemLists[2].size() - 1) {
                drawArrow(1, 120, 210);
            }
        }
    }

    public final void setItemValue(int list, int id, int value) {
        int idx;
        if (id < 0) {
            return;
        }
        // Sets an absolute count in list 5 (side quests) whatever list says, adding the entry if it
        // is absent. Negative ids are ignored.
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
