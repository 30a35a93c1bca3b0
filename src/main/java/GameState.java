import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every field starts at the Java default until assigned: numbers at 0, booleans false, and every
 * array, Image, String, Vector and RecordStore reference null. Code that reads one before it is
 * set gets null or zero.
 */
public final class GameState extends BaseCanvas {
    /**
     * Fields with no access modifier are package-private, so other classes in the same package can
     * read and write them directly. The private ones can change only here.
     */
    private byte menuState;
    byte gameMode;
    RecordStore recordStore;
    private byte[][] byteTable;
    private byte[] byteData;
    private byte[] flagData;
    private byte[] levelBytes;
    private byte pageIndex;
    private String[][] textTable;
    private byte[] valueBytes;
    short[][] shortTable;
    private byte[][][] frameData;
    private byte[][][] layerData;
    private byte[][][] tileData;
    private byte loadStep;
    private int tickCount;
    private boolean loaded;
    GameView gameView;
    GameApp gameApp;
    /**
     * The byte cursor and menu indexes hold -128 to 127. Any list addressed by one of them can
     * reach at most 128 entries, from 0 to 127.
     */
    byte cursorIndex;
    byte selectedItem;
    byte subIndex;
    byte optionIndex;
    byte menuRow;
    byte menuColumn;
    /**
     * A short wraps on overflow. Adding 1 to 32767 gives -32768, so a counter left running long
     * enough turns negative.
     */
    short frameCounter;
    byte screenState;
    int score;
    private int scoreDelta;
    private short[][] positionTable;
    Image[] images;
    String[] labels;
    byte labelIndex;
    byte labelCount;
    private RecordStore settingsStore;
    Image backgroundImage;
    Image[] iconImages;
    Image[] buttonImages;
    Image[][] animationFrames;
    private Image[] tileImages;
    Image titleImage;
    Image[] digitImages;
    Image frameImage;
    Image cursorImage;
    Image arrowImage;
    Image panelImage;
    Image[] effectImages;
    private byte effectIndex;
    private byte effectFrame;
    private Image bufferImage;
    Image[] characterImages;
    Image logoImage;
    /**
     * The raw Vector holds plain Object elements, so each read needs a cast to the stored type.
     */
    Vector[] itemLists;
    byte listIndex;
    byte listOffset;
    /**
     * As a byte, the list size can be at most 127. Any offset plus index arithmetic done on bytes
     * must stay within that range too.
     */
    byte listSize;
    private byte scrollStep;
    private byte scrollDirection;
    private int scrollX;
    private int scrollY;
    private byte blinkCounter;
    private byte blinkPhase;
    private byte[] slotStates;
    private byte[] slotValues;
    byte dialogIndex;
    byte dialogPage;
    private byte dialogLine;
    private byte dialogLineCount;
    private byte[][] dialogData;
    private byte waitTicks;
    private byte waitLimit;
    Image dialogImage;
    Image portraitImage;
    private byte portraitIndex;
    Image[] portraitImages;
    private byte transitionStep;
    short[][][][] animationTable;
    String[] itemNames;
    short[][][] mapTable;
    String[] mapNames;
    String[][] descriptionTable;
    byte[] unlockFlags;
    byte[] progressFlags;
    String[] messages;
    byte messageIndex;
    byte messageCount;
    private byte messageTimer;
    byte currentLevel;
    private byte[][][][] levelLayouts;
    byte currentStage;
    private int[][] enemyTable;
    private int[][] objectTable;
    private byte[] objectStates;
    private short[] objectTimers;
    private int objectCount;
    byte playerState;
    /**
     * This is the only public field, so code in any package can change it.
     */
    public int playerScore;
    byte playerDirection;
    byte playerFrame;
    private Image playerImage;
    private byte playerAction;
    private String[] playerTexts;
    byte shopIndex;
    private byte shopPage;
    byte shopSelection;
    String[] shopItems;
    byte questIndex;
    String[] questTitles;
    String[][] questTexts;
    String leftSoftKeyLabel;
    String rightSoftKeyLabel;
    private String[] helpLines;
    private byte helpPage;
    private byte helpLine;
    private byte helpPageCount;
    private short[][] skillTable;
    private byte[] skillLevels;
    private byte skillIndex;
    private byte[] skillCooldowns;
    private byte skillCount;
    private byte[] skillFlags;
    /**
     * Boss and hero health are shorts, so they hold values up to 32767.
     */
    private short bossHealth;
    private short bossMaxHealth;
    private short heroHealth;
    private byte battleTurn;
    short[][][] battleTable;
    short[][][][] battleAnimations;
    byte battlePhase;
    private byte battleResult;
    short[][][] attackTable;
    private Image[] attackImages;
    private int[][] attackPositions;
    private String[] attackNames;
    private short[][] damageTable;
    private byte[] damageFlags;
    private byte damageIndex;
    private byte[][] hitData;
    int[][] particles;
    private short[] particleX;
    private short[] particleY;
    private byte[][] particleData;
    private int[][] particleStates;
    Image particleImage;
    byte[][] levelData;
    private byte[][] stageData;
    private byte stageIndex;
    private byte[] stageFlags;
    private byte[] stageScores;
    private byte rewardIndex;
    private byte rewardCount;
    private byte rewardStep;
    private byte rewardType;
    private byte rewardTimer;
    byte[] inventory;
    byte[] inventoryCounts;
    private byte[][] recipeData;
    private byte[] recipeFlags;
    private int[] priceList;
    private byte[] priceTypes;
    private int[] costs;
    private int[] rewards;
    private byte[] enemyTypes;
    private byte[] enemyLevels;
    private byte[] enemyStates;
    private byte[] enemyFrames;
    private short[][][] enemyPaths;
    private short[][][][] enemyAnimations;
    private byte[][][] enemyPatterns;
    private byte[] enemyFlags;
    private byte[][][] waveData;
    private String[][] enemyNames;
    private String[][] enemyDescriptions;
    private byte waveIndex;
    private int cameraX;
    private int cameraY;
    private int targetX;
    private int targetY;
    private int viewWidth;
    private int viewHeight;
    private int mapWidth;
    private int[][] collisionTable;
    private short moveSpeed;
    private byte moveStep;
    private byte moveDirection;
    private int moveDistance;
    private byte[] tileFlags;
    private byte[] tileTypes;
    private byte[][] tileMap;
    private short[][] tilePositions;
    private short tileCount;
    private byte tileIndex;
    private Image[] mapImages;
    private Image[] objectImages;
    private byte[][] objectData;
    short[][] platforms;
    private short[][][] platformPaths;
    private byte[] platformTypes;
    private boolean paused;
    private short[][] triggerAreas;
    private short[][] triggerTargets;
    private String[] triggerTexts;
    private short[][] doorPositions;
    private short[][] doorTargets;
    private String[][] doorNames;
    private byte[] doorStates;
    private byte[] doorTypes;
    private int doorCount;
    private byte eventIndex;
    private byte[][] eventData;
    private boolean eventActive;
    private boolean eventDone;
    private boolean soundEnabled;
    private boolean vibrationEnabled;
    private int eventTimer;
    private int[][] eventTable;
    int[] counters;
    private byte counterIndex;
    int gold;
    /**
     * Gold and experience are ints, so sums above 2147483647 wrap to negative.
     */
    int experience;
    private byte[] statValues;
    private short[][] statTable;
    private byte[] statBonuses;
    private int[][] statRanges;
    String[] statNames;
    String[] statDescriptions;
    String[] menuLabels;
    private String[][] menuTexts;
    byte menuIndex;
    private byte[] menuFlags;
    private int[] menuValues;
    private int menuTimer;
    private byte[][] cardData;
    private byte cardIndex;
    private byte[][] cardSlots;
    private byte[] cardFlags;
    private byte[][] deckData;
    private byte[] deckFlags;
    byte deckIndex;
    byte deckSize;
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    private int offsetX;
    private int offsetY;
    private int elapsedTime;
    private String statusText;
    private byte[] statusFlags;
    private byte[] statusValues;
    private short statusTimer;
    private byte statusIndex;
    private byte statusCount;
    private byte statusStep;
    /**
     * Hour, minute and second fit in a byte because each stays below 60.
     */
    byte hour;
    byte minute;
    byte second;
    byte dayIndex;
    byte[][] calendarData;
    byte weekIndex;
    byte monthIndex;
    byte[] dayFlags;
    private byte alarmIndex;
    private byte[] alarmFlags;
    byte languageIndex;
    String[][][] localizedTexts;
    private byte textPage;
    private byte textLine;
    private byte textCount;
    private byte textStep;
    byte textSpeed;
}
