import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
/**
 * Game canvas that drives state changes from key input. state picks the active screen, and
 * pendingScreenState remembers where a temporary screen returns to.
 */
public final class GameScreen extends GameScreen2 implements Runnable, CommandListener {

    private String mapName;
    private String[] itemNames2;
    private int selectedIndex3;
    private int focusTile;
    private boolean blocked;
    private byte state;
        /**
     * The state that states 22 and 62 return to when a timed message ends.
     */
    private byte pendingScreenState;
    static PakFile mainLoader;
    static PakFile actorClass;
    static Image backgroundImage;
    /** The target marker that Fighter draws over the chosen fighter. */
    static Image badgeImage;
    private static int mapHeight;
        /**
     * Map size in tiles, read from the map header.
     */
    private static int mapWidth;
    private int menuUpTicks;
    private int menuDownTicks;
    private int iconFrame;
    private boolean hasSaveImages;
    private ItemGrid dialog;
    private boolean awaitingInput;
    private static String[] dialogLines;
    private String currentDialogId;
    private int battleTick;
    private int dialogLineIndex;
    static Image dialogPortrait;
    static Image backgroundImage2;
    private String dialogSpeaker;
    private boolean eventFinal;
    
	// ===== 列表 =====
	private ItemGrid choiceMenu;
    private ItemGrid listBox;
    private String[][] listEntries;
    private String[] detailLines;
    private int detailScroll;
    private int detailSelected;
    private boolean attacking;
    
	// ===== 精灵系统 =====
	private static Vector actors;
    private static Vector party;
    private Actor player;
    
	// ===== 游戏数据 =====
	private int gold;
    
	// ===== 介绍动画 =====
	private Image headerImage;
    private Image effectImage;
    
	// ===== 角色属性 =====
	private static int[] baseAttack;
    static int[] defenseValues;
    static int[] attackValues;
    static int[] critRate;
    static int[] agility2;
      /**
   * The first activeCount entries are enemies2 indices, and -1 follows them.
   */
  static int[] activeSlots;
    static int[] critical;
      /**
   * Slot 0 holds the count of standing enemies2 members, slots 1 to count hold their indices, and
   * -1 fills the rest.
   */
  static int[] aliveQueue;
    static int selectedIndex2;
    static int[] cooldowns;
    static Fighter[] enemies2;
    static Fighter[] heroes;
    static boolean[] aliveFlags;
    static boolean[] aliveFlags2;
    static boolean battleActive2;
    static boolean debugMode2;
    static int frameCount;
    static int[] chestFlags;
    static int[] enemyDamage;
    boolean enemyPhase;
    private boolean bonusEnabled;
    static boolean allSelected;
    private boolean actionDone;
    private static int costGold;
    private static int costSteel;
    static int attackMode;
    static int targetMode;
    static int currentId;
    static int selectedSkillId;
    private Image goldIcon;
    static String battleLog;
    private boolean battleActive;
    int battleTimer;
    private boolean battleWon;
    private String battleTextC;
    byte[][] skillIds;
    private ItemGrid effect;
    private ItemGrid battleDialog;
    private ItemGrid messageBox;
    private ItemGrid skillMenu;
    static int[][] skillPower;
        /**
     * Rows are [item id, count].
     */
    private int[][] itemBag;
    private int[][] materialCounts;
    private int[][] listF;
    private int[][] gemBag;
    private int pageIndex;
    private int pageHero;
    private ItemGrid chooseMenu;
    private Image[] iconFrames;
    private Image[] roleIcons;
    private Image[] slotIcons;
    private String[] descLines;
    private boolean descOverflow;
        /**
     * Column 0 of each row holds the item id of the entry at that list index. A negative id means
     * the entry has no item.
     */
    private int[][] equipStats;
    private ItemGrid helpPanel;
    private int equipTab;
    private ItemGrid equipList;
    private ItemGrid heroSelectMenu;
    private ItemGrid itemActionMenu;
    private ItemGrid materialActionMenu;
    private ItemGrid gemActionMenu;
    private ItemGrid socketEquipMenu;
    private ItemGrid plainEquipMenu;
    private ItemGrid detailMenu;
    private String marqueeText;
    private ItemGrid dialogMenu;
    private ItemGrid confirmMenu;
    private ItemGrid gemConfirmMenu;
    private ItemGrid specialItemMenu;
    private ItemGrid skillMenu2;
    private ItemGrid skillActionMenu;
    private ItemGrid forgetConfirmMenu;
    private int skillHero;
    private ItemGrid equipListMenu;
    private ItemGrid recipePicker;
    private ItemGrid equipConfirmMenu;
    private ItemGrid craftMenu;
    private int[] craftRecipeIndex;
    private int minCraft;
    private int craftCost;
    private String[] ingredientNeeds;
    private ItemGrid craftConfirmMenu;
    private AudioPlayer audioPlayer;
    private int buyCount;
    private int battleAction;
    private int currentBag;
    private int listResult2;
    private int quantity;
    private ItemGrid itemMenu;
    private ItemGrid equipPurchaseMenu;
    private ItemGrid sellMenu;
    private ItemGrid sellItemMenu;
    private ItemGrid buyConfirmMenu;
    private int[] itemIds2;
    private int selectionX;
    private int scrollIndex;
    private ItemGrid sellConfirmMenu;
    private static int battleState;
    private BattleOverlay effectLayer;
    private ItemGrid systemMenu;
    private ItemGrid saveSlotMenu;
    private ItemGrid loadSlotMenu;
    private ItemGrid extraMenu;
    private String[] mainQuests;
    private String[] sideQuests;
    private ItemGrid optionsMenu;
    private boolean confirmPending;
    private int fadeStepSize;
    private int[] partyIds;
    private int scrollOffsetB;
    private String[] creditLines;
    private int creditScroll;
    static int damage;
    private ItemGrid dialogueBox;
    private Image battleBg;
    private Image backImage;
    private Image[] arrowFrames;
    private int[] materialIds;

    
  // Integrity guards: each method returns early unless its value matches GuardTable.keys
      /**
     * Each method returns at once (with 0 or null where it has a result) unless the field it
     * checks still equals the entry at the same index of GuardTable.values.
     */
        /**
     * Each guarded method does nothing, or returns false or null, unless its guard code equals the
     * matching GuardTable.codes entry.
     */
        // Integrity values; each method does nothing when its value no longer matches GuardTable.
    public static int guardKey0 = 52799;
    /**
     * Each row, indexed like equipList, holds one gem id per socket. A negative entry marks an
     * empty socket.
     */
    private int[][] equipBagCounts;
    private int showCount;
    private int hideCount;
    /** The state the screen was in when the host last hid it. */
    private byte savedScreenState;
    
    /**
     * compactKey guards drawPortraits and checkNpcTrigger against GuardTable.keys[1]. activeKey
     * guards drawSortedEntities against GuardTable.keys[4].
     */
    public static int guardCode1;
    public static int checkpoint3;
    public static int checkpoint6;

	// ===== 当前游戏状态 =====
	private String levelName;                   // 关卡名称（状态11时显示在左上角）
                         // 当前画面状态
            // 提示框结束后要激活菜单的画面状态
             // 图片加载器
               // 地图背景图

	// ===== 地图系统 =====
	private int tileWidth;                      // 地图宽度
	private int tileHeight;                     // 地图高度
	    /**
     * Live tile layers indexed [column][row].
     */
    private byte[][] mapTiles;                  // 地图布局数据
	    /**
     * This holds the map tile ids indexed [column][row], where 0 means no tile.
     */
    private byte[][] mapOverlay;                // 地图覆盖层
	    /**
     * Camera offsets in pixels; they are never positive after any update here.
     */
    private static int cameraX;                 // 视角X坐标
	private static int cameraY;                 // 视角Y坐标
	private MapView mapView;                    // 地图视图对象

	// ===== 特效系统 =====
	private int shakeCount;                     // 震屏总帧数
	private int shakeElapsed;                   // 已进行的震屏帧数
	private boolean shaking;                    // 是否正在震屏
	private int stateTimer;                     // 转场计时器

	// ===== 图片资源 =====
	private Image bgImage;
	private Image bgImageAlt;
	private int splashTimer;
	private Image imageBackground;
	private Image imageTiles;
	private Image centerImage;
	private Image buttonImage;
	private Image[] frameImages;
	private Image[] effectFrames;
	private int frameTimer;
	private int[][] colorMap;                   // 每行：帧索引、X、Y、X偏移

	// ===== 对话 =====
	private static String[] messages;                    // 临时提示框
              // 为真时先用黑色清屏
	private int dialogColor;                    // 对话文字颜色
        // 剧情对话文本
	private int dialogDuration;                 // 提示框显示时长
                     // 提示框已显示时间
                // 当前显示的对话行索引
               // 对话立绘
              // 对话框右下角图标
                           // 玩家金币数量

	private int introDir;                       // 0=上移，1=下移
	private int introY;
	private int introStep;
	private int introTicks;
	private int introFrame;
	private int introMode;

	// ===== 粒子系统 =====
	private int[] particleX;
	private int[] particleY;
	private int[] particleKind;
	private int[] particleBaseX;                // 粒子复位X坐标
	private int[] particleBaseY;                // 粒子复位Y坐标

	private boolean doneFlag;                   // 是否绘制上下黑边
	private int barHeight;                      // 黑边高度

	  /**
   * 角色经验值。
   */
  private int[] expCurrent;                   // 当前经验
	private int[] blockCounts;                  // 升级所需经验
	private int[] dropCounts;                       // 等级
            // 当前生命
	static int[] maxHp;                         // 最大生命
                 // 当前法术
	static int[] currentDefense;                // 最大法术
	private static int[] agility;               // 敏捷
	static int[] hitRate;                       // 命中
                  // 闪避
                      // 暴击
	static int[] attack;                        // 攻击
                      // 防御
                   // 行动中的敌人索引
                      // 行动中的己方角色索引

	static int focusIndex;               // 为真时绘制阵亡图
	private Image[] extraImages;
	private boolean allyTarget;
	private boolean heroTurnDone;
	private static boolean attackMode2;
	private static boolean enemyDefeatPending;
	private static boolean hitMode;
	static boolean enemyAttackMode;
	static int monsterIndex;
	static int[] labelWidths;                   // 显示在敌人身上的伤害
	static int[] heroDamage;                    // 显示在己方身上的伤害
	static int[] heroMpHeal;
	private int formationIndex;
	boolean heroPhase;
	static String[] itemNames;
	static String[] infoLabels;
	static boolean[] deadLabels;                // 为真时显示“闪开”
	private int[] labelOffsets;                 // 按动作帧的文字纵向偏移
	private int hitCount;
	private static int pendingSkill;
	Image[] arrowImages;                        // 上下箭头
	private Image cdImage;
	private Image frameImage;
	private Image hpFrame;                      // 生命条框
	private Image mpFrame;                      // 法力条框
	static String currentText;                  // 顶部显示的行动文本

	    /**
     * Column 0 holds the item id, negative for a free row, and columns 6 to 13 hold the eight
     * stats.
     */
    private int[][] equipBag;
	private int[][][] equipTable;             // 各角色各部位装备
	private boolean modalOpen;
	private int colorCode;
	private int colorValue;
	private int helpOffset;
	private int marqueeX;                       // 滚动文本X偏移
                 // 物品分页：道、装、材、石

	private int[][] gemChoices;                   // 可合成数量
                   // 现有数量


	// ===== 渐变效果 =====
	private int fadeStep;
	private boolean fadeDone;
	private int fadeAlpha;
	private Image effectImage2;
	private Image[] effectImages;
	private int[] effectX;
	private int[] effectY;
	private Animation animator2;
	private Image introBg;
	private int cutsceneFrame;                // 主线任务
                // 支线任务

	private Image loadImageA;
	private Image loadImageB;

	// ===== 结局画面 =====
	private Image endImage;
	private String[] endingLines;
	private int endingX;
	private int endingY;
	private int endingScroll;
	private Image lastImage;
	static boolean flashing;
	private boolean busy;
	private static int actingEnemy;
	private static int enemyCounterDamage;
	static int enemyHealAmount;
	static int enemyMpAmount;
	private static int actingHero;
	private static int heroCounterDamage;
	static int heroHealAmount;
	static int heroMpAmount;
	static byte effectSlot;
	  /**
   * 敌方/英雄效果持续回合。
   */
  static byte[][] enemyEffectTimers;
	static byte[][] heroEffectTimers;
	static boolean enemyHealFlag;
	static boolean hitFlag;
	static boolean enemyMpFlag;
	static boolean flagC;
	static boolean hpMonsterFlag;
	static boolean flagD;

	public static int checkpoint2 = 5831;

    private int elapsed;

    private int tilesPerRow;

    private int[] playerPortraitX;

    private static int[] hitFlash;

    private static int fillLimit;
    private Animation animator;
    private static Image[] headImages;

    private int startRow;
    private int[] enemyPortraitX;

    static int[] statTable;
    static int[] gaugeTable;
    static int[] slotTable;
    static int[] orderTable;

    private int targetY;
    private int frameDelay2;
    private int shakeTime;

    private int frame2;
    private int startCol;
    private int frameWidth;
    private int frameHeight;

    private int frameMode;
    private int frameArea;

    private int targetX;
    private int lastCell;
    private int tileId;

    /**
     * Each of these must equal its GuardTable.keys entry (5, 6 and 7), or drawPanelFrame,
     * drawTileMap and drawAnimatedSprites return without drawing.
     */
    public static int guardKey5 = 23800;
	public static int guardKey7 = 29804;
      /** Compared against the key table before any state is handled. */
  public static int checkpoint4=53896;
    private String previousMapName;
    private int[] itemIds;
    private String pendingMapName = null;
    private String titleText;
    private String subtitleText;
    private int mapScrollX;
    private int mapScrollY;
    private int lastX;
    private int lastY;
    private int lastWidth;
    private int lastHeight;
    private byte lastDir;
    private boolean loading;
      // ---- Fields and tunable constants ----
  private String[] taskLines;

    /**
     * The raw map bytes are kept after loading, because case '\\' edits the sign of stored tile
     * bytes in place.
     */
    private byte[] mapData2;
    private int mapDataPos;
    private int stateCounter;
    private int frame;
    private int shiftX;
    private int shiftY;
    private int shiftSpeed;
    private int blinkFrame;
    private String[] choices;
    private int facing;
    private int moveFrames;
    private int moveLimit;
    private boolean moving;
    private byte moveDirection;
    private int moveMode;
    private int fadeMode;
    private String onTrueTarget;
    private String onFalseTarget;
    private boolean randomEncounters;
    private int encounterMin;
    private int encounterRate;
    private int encounterRate2;
    private int[] entryFirst;
    private int[] entrySecond;
    private int[] entryThird;
    private int[] entryFourth;
    private int[] encounterIds;
    private int[] encounterValues;
    private String encounterMap;
    private String battleTextA;
    private String battleTextB;
    private int craftSelected;
    private int battleIndex;
    private int selectedRecipe;
    private int cutsceneEnd;
    private int menuDepth;
    private int progressTarget;
    private int pageCount;
  private byte[] skillCounts;
    private boolean canEscape;
    private static int[] enemyQueue;
    private boolean[] blockedTiles;
    private static Vector effectList;
    private static Vector rightIcons;
    private static Image[] plusFrames;
    private static Image[] minusFrames;
    private int[] leftCursor;
    private int[] rightCursor;
    private int entryCounter;
    private int maxLines;
	 private static byte imageCount;
	 private static byte maxSlots ;
	 private static String[] imageNames;
	 private static Image[] imageCache;
	private int activeCount;
	private int criticalTail;
	private Image cornerImage;
	private Image edgeImage;
	private static Image[] imagesL;
	private static Image[] imagesM;
	private static Image[] imagesN;
  private static int battleRound;
  private boolean escaped;
  private int selectedItemIndex;
  private int selectedSocket;
  private int selectedGem;
  private int selectedSkill;
  private int selectedEquipType;
  private int[] equipIndexMap;
  private int unequipMode;
  private int selectedSellIndex;
  private static Vector enemyEffects;
  private static Vector doneEvents;
    private int demoFrameIndex;
    static int[] lookupTable;
    static int[] auxTable;
    static int[] extraTable;
    static int[] positionTable;
    static boolean globalFlag;
    static byte slot;
    private String savePrefix = "sg";
    private byte tileLayerCount;
    private int[][][] triggerMapB;   // 与 GuardTable.guards[3] 不一致时 setPhase 直接返回
   // 与 GuardTable.guards[6] 不一致时 updateBattle、loadSkill 直接返回
 // 界面状态
 // 行动条上限
 // 按 kind 的行动值增量

  private static int exitCode; // 待行动的敌方队列，[0] 为队首，小于 0 表示为空
 // 待行动的英雄下标队列，[0] 为队首，小于 0 表示为空
 // [0] 为数量，其余为下标
 // critical 队列的末尾下标
 // 英雄行动值，下标同 heroes
 // 为 true 时该 kind 不累加行动值

  private static int menuTimer;
  static int pendingTarget;
  static int[] unitState;
  private int frameCount2;
  int skillId;
  static int[][] enemyEffectSources;
  static int[][] heroEffectSources;
  static int[] heroMpDamage;
  /**
   * 敌方/英雄效果数值。
   */
  static byte[][] enemyEffectValues;
  static byte[][] heroEffectValues;
    static boolean active;
    static boolean visible;
    private boolean[][] leftMarks;
    private boolean[][] rightMarks;

    static {
        // These three values must equal the matching IntegrityCheck.codes entries. Otherwise every
        // method that tests them returns early and does nothing.
        GameScreen.checkpoint6 = 63949;
        GameScreen.checkpoint3 = 15992;
        GameScreen.guardCode1 = 20189;
    }

    /**
     * Sets the screen up for the splash (state 0): full screen, the pixel buffer, the image cache,
     * the common pak and its tables. AppHost makes it current and starts its thread.
     */
    GameScreen() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        pixelBuffer = new int[screenWidth * (screenHeight >> 2)];
        loadTransparentColor();
        maxSlots = 100;
        clearSlots();
        actorClass = new PakFile("/co.pak");
        // Each table begins with its record count, which sizes its name and text columns.
        mapLayer1 = actorClass.loadBytes("/l1.b");
        mapLayer2 = actorClass.loadBytes("/l2.b");
        mapLayer3 = actorClass.loadBytes("/l3.b");
        mapLayer4 = actorClass.loadBytes("/l4.b");
        textLines2 = new String[mapLayer1[0] << 8 | mapLayer1[1] & 255];
        textLines3 = new String[textLines2.length];
        textLines4 = new String[mapLayer2[0] << 8 | mapLayer2[1] & 255];
        textLines5 = new String[textLines4.length];
        textLines6 = new String[mapLayer3[0] << 8 | mapLayer3[1] & 255];
        textLines7 = new String[textLines6.length];
        textLines8 = new String[mapLayer4[0] << 8 | mapLayer4[1] & 255];
        textLines9 = new String[textLines8.length];
        textLines10 = new String[textLines8.length];
        loadPairs("/t2.t", textLines2, textLines3);
        loadPairs("/t4.t", textLines4, textLines5);
        loadPairs("/t6.t", textLines6, textLines7);
        loadTriples("/t8.t", textLines8, textLines9, textLines10);
        bgImage = loadImage("/splash1.png");
        bgImageAlt = loadImage("/splash2.png");
        // A game loaded from the title finds its tables allocated.
        resetTables();
        // No scripted battle is set and nobody is queued or targeted: releaseScreen puts the same
        // -1s back after each battle.
        encounterRate2 = -1;
        activeCount = criticalTail = selectedIndex2 = focusIndex = -1;
        // Messages of up to five lines close when their time is up; longer ones wait for a key.
        maxLines = 5;
    }

    /**
     * Routes one key press by state. Each state handles only its own keys, and key 7 closes the
     * current screen and returns to the screen that opened it.
     */
    protected final void keyPressed(int keyCode) {
        // integrity guard
        if(guardKey0 != GuardTable.keys[0]){
            return;
        }
        // Folds negative key codes onto the same values as positive ones, so -7 and 7 act alike.
        // Codes 50, 52, 53, 54 and 56 are the keypad digits 2, 4, 5, 6 and 8, and they share cases
        // with 1, 3, 5, 4 and 2.
        int key = Math.abs(keyCode);
        // All input is dropped while paused. The battle states below set this flag while they
        // work.
        if (GameScreen2.paused)
        {
            return;
        }
        switch (state)
        {
            case 1:
                if(key == 6 || key == 5)
                {
                    loadMainImages();
                }
                else
                if(key == 7)
                {
                    loadMainImages();
                }
                break;

            case 2:
                if(key == 7)
                {
                    loadMainImages();
                }
                break;

            case 3:
                // Keys are ignored until elapsedTicks passes 20, so a press left over from the
                // previous screen cannot choose an entry.
                if(super.frameCounter > 20)
                {
                    switch (key)
                    {
                        case 3:
                        case 52:
                            // The title menu has five entries, 0 to 4, and wraps at both ends.
                            // menuUpTicks and menuDownTicks are set to 3 on each move.
                            if(iconFrame > 0)
                            {
                                iconFrame--;
                            } else
                            {
                                iconFrame = 4;
                            }
                            menuUpTicks = 3;
                            break;

                        case 4:
                        case 54:
                            if(iconFrame < 4)
                            {
                                iconFrame++;
                            } else
                            {
                                iconFrame = 0;
                            }
                            menuDownTicks = 3;
                            break;

                        case 5:
                        case 6:
                        case 53:
                            switch (iconFrame)
                            {
                                case 0:
                                    hasSaveImages = true;
                                    initState(false);
                                    break;

                                case 1:
                                    initState(true);
                                    break;

                                case 2:
                                    creditScroll = 0;
                                    // Help text wraps at 180 pixels and about text at 210. Both
                                    // open with creditScroll 0.
                                    creditLines = GameScreen2.wrapText(BattleUtil.helpText, 180);
                                    state = 6;
                                    break;

                                case 3:
                                    creditScroll = 0;
                                    creditLines = GameScreen2.wrapText(BattleUtil.aboutText, 210);
                                    state = 7;
                                    break;

                                // Entry 4 quits: destroyApp(true), then notifyDestroyed(), then
                                // AppHost.instance is cleared. Nothing may use AppHost.instance
                                // after this.
                                case 4:
                                    AppHost.instance.destroyApp(true);
                                    ((MIDlet)AppHost.instance).notifyDestroyed();
                                    AppHost.instance = null;
                                    break;
                            }
                            break;
                    }
                }
                break;

            case 4:
                if(extraMenu != null && extraMenu.isActive())
                {
                    extraMenu.handleKey(key);
                    if(key == 7)
                    {
                        extraMenu = null;
                        state = 3;
                    }
                }
                break;

            case 6:
            case 7:
                switch (key)
                {
                    case 1:
                    case 50:
                        if(creditScroll < 0)
                        {
                            creditScroll += 22;
                            break;
                        }
                        creditScroll = 0;
                        break;

                    case 2:
                    case 56:
                        // Rows are 22 pixels tall. Scrolling stops when the last line reaches the
                        // bottom. Example: 30 lines on a 320-pixel screen give a lowest offset of
                        // -(660 - 320) = -340. Up moves back toward 0 and clamps there.
                        if(creditScroll > -(creditLines.length * 22 - GameScreen2.screenHeight))
                        {
                            creditScroll -= 22;
                        }
                        break;

                    case 7:
                        creditLines = null;
                        // Help and about screens opened from the file menu return to it (state
                        // 26). Otherwise they return to the title menu (state 3).
                        if(systemMenu == null)
                        {
                            state = 3;
                        } else
                        {
                            state = 26;
                            systemMenu.activate();
                        }
                        break;
                }
                break;

            case 11:
                // Map input is ignored while attacking is true.
                if(attacking)
                {
                    return;
                }
                switch (key)
                {
                    // The four direction keys are exclusive: each one clears all four flags and
                    // then sets exactly one of upHeld, downHeld, leftHeld or rightHeld.
                    case 1:
                    case 50:
                        GameScreen2.rightHeld = false;
                        GameScreen2.leftHeld = false;
                        GameScreen2.downHeld = false;
                        GameScreen2.upHeld = false;
                        GameScreen2.upHeld = true;
                        break;

                    case 2:
                    case 56:
                        GameScreen2.rightHeld = false;
                        GameScreen2.leftHeld = false;
                        GameScreen2.downHeld = false;
                        GameScreen2.upHeld = false;
                        GameScreen2.downHeld = true;
                        break;

                    case 3:
                    case 52:
                        GameScreen2.rightHeld = false;
                        GameScreen2.leftHeld = false;
                        GameScreen2.downHeld = false;
                        GameScreen2.upHeld = false;
                        GameScreen2.leftHeld = true;
                        break;

                    case 4:
                    case 54:
                        GameScreen2.rightHeld = false;
                        GameScreen2.leftHeld = false;
                        GameScreen2.downHeld = false;
                        GameScreen2.upHeld = false;
                        GameScreen2.rightHeld = true;
                        break;

                    case 5:
                    case 53:
                        // Interaction in this state needs scriptState == 5. Every action that
                        // finishes sets it back to 3, so a second action waits until scriptState is
                        // 5 again.
                        if(GameScreen2.scriptState != 5)
                        {
                            return;
                        }
                        // Talks only when no effect is showing, the unit at selectedIndex3 exists
                        // and blocked is false. Units with facesPlayer turn toward the player
                        // first.
                        if(!blocked && getUnitAt(selectedIndex3) != null && effect == null)
                        {
                            if(getUnitAt(selectedIndex3).facesPlayer)
                            {
                                getUnitAt(selectedIndex3).turnTo(player.direction);
                            }

                            //若为对话
                            String dialogInfo = getUnitAt(selectedIndex3).message;
                            if(dialogInfo != null)
                            {
                                openText(mainLoader, dialogInfo);
                            }

                            GameScreen2.scriptState = 3;
                        }

                        //勇士目前的方向
                        byte dir = player.direction;
                        Actor actor = player;
                        GameScreen currentScreen = this;

                        //玩家脚底
                        int x = actor.x + actor.boxX;
                        int y = actor.y + actor.boxY;
                        //勇士为中心的4个格子
                        int toIndex = -1;

                        // Probes one step beyond the player's box in the facing direction. The
                        // code treats dir 1 as below, 2 as left, 3 as above and 4 as right.
                        // Example: x = 32, width = 16, height = 16, stepSize = 4, dir 4 gives
                        // tileIndex(52, y + 8). Any other dir leaves toIndex at -1, which the
                        // range check below rejects.
                        if(dir == 1)
                        {
                            toIndex = currentScreen.tileIndex(x + actor.width/2, y + actor.speed + actor.height);
                        }
                        else if (dir == 2)
                        {
                            toIndex = currentScreen.tileIndex(x - actor.speed, y + actor.height/2);
                        }
                        else if (dir == 3)
                        {
                            toIndex = currentScreen.tileIndex(x + actor.width/2, y - actor.speed);
                        }
                        else if (dir == 4)
                        {
                            toIndex = currentScreen.tileIndex(x + actor.speed + actor.width, y + actor.height/2);
                        }

                        focusTile = toIndex;

                        //焦点格子是否有地图脚本
                        if(focusTile >= 0 && focusTile < mapHeight * mapWidth)
                        {
                            // Map scripts run here only when focusTile lies inside the map (0 to
                            // mapHeight * mapWidth - 1). Scripts whose name starts with "npcs" are
                            // skipped, so they never run from a tile probe.
                            int scriptIndex = findWarpIndex(focusTile);
                            if(scriptIndex > -1)
                            {
                                if(!itemNames2[scriptIndex].startsWith("npcs"))
                                {
                                    // state is held at -1 for the whole openText call, so no case
                                    // of this switch matches meanwhile. The old state is then
                                    // restored and pendingScreenState is set back to -1. Keep the
                                    // save and restore as a pair.
                                    pendingScreenState = state;
                                    state = -1;
                                    //执行脚本
                                    openText(mainLoader, "/" + itemNames2[scriptIndex]);
                                    state = pendingScreenState;
                                    pendingScreenState = -1;
                                    GameScreen2.scriptState = 3;
                                }
                            }
                        }
                        break;

                    case 6:
                        if(GameScreen2.scriptState == 5)
                        {
                            iconFrames = GameScreen2.splitImage(GameScreen2.loadImage("/gm.png"), 16, 16);
                            chooseMenu = new ItemGrid(iconFrames, 80, 0, 2, 4, null);
                            chooseMenu.cellWidth = 30;
                            chooseMenu.cellHeight = 25;
                            chooseMenu.centerX();
                            chooseMenu.centerY();
                            chooseMenu.activate();
                            state = 25;
                        }
                        break;

                    case 7:
                        break;

                    case 35:
                    {
                        //# 休息
                        openText(mainLoader, "/rest.s");
                        break;
                    }
                    case 42:
                    {
                        sortEquipment();
                        break;
                    }
                }
                break;

            case 21:
                if(GameScreen2.isSpecialKey(key) || key == 2 || key == 56)
                {
                    // Each key advances two dialog lines. Example: with 5 lines the index goes 0,
                    // 2, 4, 6, and the dialog closes at 6. With dialogLines null the dialog never
                    // closes here.
                    dialogLineIndex += 2;
                    if(dialogLines != null && dialogLineIndex >= dialogLines.length)
                    {
                        int i;
                        // findIndexOfDialog returns -1 when no actor matches currentDialogId; that
                        // case skips the talkState reset.
                        if((i = findUnitIndexByName(currentDialogId)) != -1)
                        {
                            ((Actor)actors.elementAt(i)).talkState = 0;
                        }
                        selectedIndex3 = -1;
                        dialogPortrait = null;
                        awaitingInput = false;
                        // When audioPlayer exists, closing goes to the node view (state 57)
                        // instead of the map (11). The same choice repeats wherever a screen
                        // returns to the map.
                        if(audioPlayer == null)
                        {
                            state = 11;
                            // Set after state, so the map state still knows it came from dialog
                            // state 21.
                            pendingScreenState = 21;
                        } else
                        {
                            state = 57;
                        }
                        GameScreen2.scriptState = 3;
                    }
                }
                break;

            case 22:
            case 62:
                // Any key closes this screen, releases the dialog and returns to
                // pendingScreenState, or to the node view when audioPlayer exists.
                dialog = null;
                battleTick = 0;
                menuDepth = 0;
                System.gc();
                if(audioPlayer == null)
                {
                    state = pendingScreenState;
                } else
                {
                    state = 57;
                }
                GameScreen2.scriptState = 3;
                break;

            case 24:
                if(key == 7)
                {
                    headerImage = null;
                    if(effectImage != null)
                    {
                        effectImage = null;
                    }
                    GameScreen2.paused = false;
                    // Reloads the map named by mapName after the header and effect images are
                    // released.
                    loadBackground(mapName);
                    state = 11;
                    GameScreen2.scriptState = 3;
                }
                break;

            case 25:
                if(chooseMenu != null && chooseMenu.isActive())
                {
                    chooseMenu.handleKey(key);
                    if(key == 7)
                    {
                        chooseMenu = null;
                        iconFrames = null;
                        if(audioPlayer == null)
                        {
                            state = 11;
                        } else
                        {
                            state = 57;
                        }
                    }
                }
                break;

            case 26:
                if(systemMenu != null && systemMenu.isActive())
                {
                    systemMenu.handleKey(key);
                    if(key == 7)
                    {
                        systemMenu = null;
                        if(chooseMenu == null)
                        {
                            state = 11;
                        } else
                        {
                            chooseMenu.activate();
                            state = 25;
                        }
                    }
                }
                break;

            case 27:
                // The detail popup gets keys first; closing it returns focus to the equipment
                // list.
                if(dialogMenu != null && dialogMenu.isActive())
                {
                    dialogMenu.handleKey(key);
                    if(key == 7)
                    {
                        goldIcon = null;
                        dialogMenu = null;
                        state = 27;
                        equipList.activate();
                    }
                    break;
                }
                switch (key)
                {
                    case 7:
                        equipList = null;
                        chooseMenu.activate();
                        state = 25;
                        break;

                    case 3:
                    case 52:
                        // equipTab wraps over 0 to 3. The list is rebuilt on every tab change, and
                        // tab 1 also refreshes marqueeText.
                        if(equipTab > 0)
                        {
                            equipTab--;
                        } else
                        {
                            equipTab = 3;
                        }
                        buildItemMenu();
                        if(equipTab == 1)
                        {
                            marqueeText = describeSockets();
                        }
                        break;

                    case 4:
                    case 54:
                        if(equipTab < 3)
                        {
                            equipTab++;
                        } else
                        {
                            equipTab = 0;
                        }
                        buildItemMenu();
                        if(equipTab == 1)
                        {
                            marqueeText = describeSockets();
                        }
                        break;

                    case 1:
                    case 2:
                    case 50:
                    case 56:
                        equipList.handleKey(key);
                        if(equipTab == 1)
                        {
                            marqueeText = describeSockets();
                        }
                        break;

                    case 5:
                    case 6:
                    case 53:
                        equipList.handleKey(key);
                        break;
                }
                break;

            case 28:
                if(equipListMenu != null && equipListMenu.isActive())
                {
                    // Left and right flip through partyIds with wraparound and refresh the
                    // shown hero. Popups below get keys only while this list is inactive.
                    switch (key)
                    {
                        case 3:
                        case 52:
                            pageIndex--;
                            if(pageIndex < 0)
                            {
                                pageIndex = partyIds.length - 1;
                            }
                            pageHero = partyIds[pageIndex];
                            openEquipMenu();
                            break;

                        case 4:
                        case 54:
                            pageIndex++;
                            if(pageIndex > partyIds.length - 1)
                            {
                                pageIndex = 0;
                            }
                            pageHero = partyIds[pageIndex];
                            openEquipMenu();
                            break;

                        case 1:
                        case 2:
                        case 50:
                        case 56:
                            equipListMenu.handleKey(key);
                            break;

                        case 5:
                        case 6:
                        case 53:
                            equipListMenu.handleKey(key);
                            break;

                        case 7:
                            equipListMenu = null;
                            roleIcons = null;
                            slotIcons = null;
                            state = 25;
                            chooseMenu.activate();
                            break;
                    }
                    break;
                }
                if(recipePicker != null && recipePicker.isActive())
                {
                    recipePicker.handleKey(key);
                    if(key == 7)
                    {
                        recipePicker = null;
                        equipListMenu.activate();
                    }
                    break;
                }
                if(equipConfirmMenu != null && equipConfirmMenu.isActive())
                {
                    equipConfirmMenu.handleKey(key);
                    if(key == 7)
                    {
                        equipConfirmMenu = null;
                        recipePicker = null;
                        equipListMenu.activate();
                    }
                }
                break;

            case 29:
                if(key == 1 || key == 50)
                {
                    // detailSelected is the first detail row of the selected entry, that is the
                    // sum of the lengths of the earlier entries. detailScroll keeps the whole
                    // entry inside visibleRows. Example: lengths 3, 2, 4 with visibleRows 5:
                    // moving to entry 2 makes detailSelected 5 and detailScroll 5 + 4 - 5 = 4.
                    if(listBox.getSelectedIndex() - 1 >= 0)
                    {
                        detailSelected -= listEntries[listBox.getSelectedIndex() - 1].length;
                        listBox.selectedCol--;
                    }
                    if(detailScroll > detailSelected)
                    {
                        detailScroll = detailSelected;
                    }
                }
                if(key == 2 || key == 56)
                {
                    if(listBox.getSelectedIndex() + 1 < listBox.itemNames.length)
                    {
                        detailSelected += listEntries[listBox.getSelectedIndex()].length;
                        listBox.selectedCol++;
                        if(detailScroll + listBox.rows <= detailSelected + listEntries[listBox.getSelectedIndex()].length)
                        {
                            detailScroll = (detailSelected + listEntries[listBox.getSelectedIndex()].length) - listBox.rows;
                        }
                    }
                }
                if(GameScreen2.isSpecialKey(key))
                {
                    listBox.handleKey(key);
                }
                // Key 7 closes the list only once eventFinal is set. Otherwise the list stays
                // open.
                if(key != 7 || !eventFinal)
                {
                    break;
                }
                // Closing writes the last list index (itemNames.length - 1), not the current
                // selection, into the resource value named by dialogSpeaker.
                GameScreen2.resourceValues[((GameScreen2)this).indexOfKey(dialogSpeaker)] = listBox.itemNames.length - 1;

                choiceMenu = null;
                listBox = null;
                listEntries = null;
                detailLines = null;
                System.gc();
                if(audioPlayer == null)
                {
                    state = 11;
                } else
                {
                    state = 57;
                }
                GameScreen2.scriptState = 3;
                break;

            case 30:
            {
                if(battleActive)
                {
                    if(battleDialog != null)
                    {
                        if(battleWon)
                        {
                            if(battleTextC != null)
                            {
                                // Any key moves the message timer to its next stop. The stops are
                                // 60, 40, 20, 0 when battleTextC is set, 60, 30, 0 otherwise, and
                                // 20, 0 when battleWon is false. Other timer values are left
                                // alone.
                                if(battleTimer == 60)
                                {
                                    battleTimer = 40;
                                } else
                                if(battleTimer == 40)
                                {
                                    battleTimer = 20;
                                } else
                                if(battleTimer == 20)
                                {
                                    battleTimer = 0;
                                }
                            } else
                            if(battleTimer == 60)
                            {
                                battleTimer = 30;
                            } else
                            if(battleTimer == 30)
                            {
                                battleTimer = 0;
                            }
                        } else
                        if(battleTimer == 20)
                        {
                            battleTimer = 0;
                        }
                    }
                    break;
                }
                int handled = 0;
                // paused stays true while this branch changes battle state, and the check at the
                // top of keyPressed drops keys while it is set. It is cleared again only if the
                // key was not a confirm.
                GameScreen2.paused = true;
                if(!actionDone)
                {
                    moveCursor(heroes, key);
                }
                if(selectedIndex2 != -1 && effect != null)
                {
                    switch (key)
                    {
                        case 5:
                        case 6:
                        case 53:
                            GameScreen2.paused = true;
                            handled = 1;
                            heroes[selectedIndex2].showBadge = false;
                            effect = null;
                            battleBg = null;
                            backImage = null;
                            arrowFrames = null;
                            System.gc();
                            actionDone = true;
                            setPhase(52);
                            break;

                        case 7:
                            clearSelection(enemyPhase);
                            effect.activate();
                            effect.navigable = true;
                            actionDone = true;
                            break;
                    }
                }
                if(handled == 0)
                {
                    if(effect != null && effect.navigable)
                    {
                        effect.handleKey(key);
                    }
                    GameScreen2.paused = false;
                }
                break;
            }

            case 31:
            {
                if(messageBox != null && messageBox.isActive())
                {
                    messageBox.handleKey(key);
                    Fighter[] targets = heroes;
                    if(key == 7)
                    {
                        if(selectedIndex2 != -1)
                        {
                            clearSelection(enemyPhase);
                            messageBox.navigable = true;
                            messageBox.activate();
                            selectedIndex2 = -1;
                            allSelected = false;
                            enemyPhase = false;
                            state = 31;
                        } else
                        {
                            messageBox = null;
                            effect.activate();
                            effect.navigable = true;
                            actionDone = true;
                            state = 30;
                        }
                        System.gc();
                    } else
                    if(GameScreen2.isSpecialKey(key))
                    {
                        // A negative entry in the hero's skill row is an empty slot; selecting it
                        // does nothing.
                        if(skillIds[enemies2[activeSlots[0]].kind][messageBox.getSelectedIndex()] < 0)
                        {
                            return;
                        }
                        effect.navigable = false;
                        currentId = skillIds[enemies2[activeSlots[0]].kind][messageBox.getSelectedIndex()];
                        damage = 0;
                        computeOffsets();
                        boolean canUse = true;
                        // attackMode 6 charges gold. Any other mode checks baseAttack[kind]
                        // against costGold and defenseValues[kind] against costSteel. The same
                        // fields are deducted on confirm below, so checks and deductions must use
                        // the same pairs.
                        if(attackMode == 6)
                        {
                            if(gold < costGold)
                            {
                                canUse = false;
                                showMessage("\u63D0\u793A:\n\u91D1\u5E01\u4E0D\u8DB3\uFF0C\u65E0\u6CD5\u4F7F\u7528\u6B64\u6280\u80FD\uFF01", 1000);
                                messageBox.activate();
                                state = 31;
                            }
                        } else
                        if(baseAttack[enemies2[activeSlots[0]].kind] < costGold)
                        {
                            canUse = false;
                            showMessage("\u63D0\u793A:\n\u751F\u547D\u4E0D\u8DB3\uFF0C\u65E0\u6CD5\u4F7F\u7528\u6B64\u6280\u80FD\uFF01", 1000);
                            messageBox.activate();
                            state = 31;
                        } else
                        if(defenseValues[enemies2[activeSlots[0]].kind] < costSteel)
                        {
                            canUse = false;
                            showMessage("\u63D0\u793A:\n\u9B54\u6CD5\u4E0D\u8DB3\uFF0C\u65E0\u6CD5\u4F7F\u7528\u6B64\u6280\u80FD\uFF01", 1000);
                            messageBox.activate();
                            state = 31;
                        }
                        if(canUse)
                        {
                            GameScreen2.paused = true;
                            if(selectedIndex2 == -1)
                            {
                                allSelected = false;
                                // targetMode below 2 targets heroes, starting on the acting hero,
                                // and 1 selects all of them. Modes 2 and 3 target enemies, and 3
                                // selects all of them. Mode 4 targets the acting hero only.
                                if(targetMode < 2)
                                {
                                    targets = enemies2;
                                    enemyPhase = true;
                                    selectedIndex2 = activeSlots[0];
                                    battleLog = BattleUtil.heroNames[enemies2[selectedIndex2].kind];
                                    enemies2[activeSlots[0]].showBadge = false;
                                    if(targetMode == 1)
                                    {
                                        allSelected = true;
                                    }
                                }
                                if(targetMode > 1 && targetMode < 4)
                                {
                                    // Starts at slot 0 and wraps to find the first enemy whose
                                    // selected flag is false. At least one such enemy must exist
                                    // or the loop does not end.
                                    boolean searching = true;
                                    int idx = 0;
                                    while(searching)
                                        if(!heroes[idx].selected)
                                        {
                                            selectedIndex2 = idx;
                                            searching = false;
                                        } else
                                        {
                                            idx++;
                                            if(idx > heroes.length - 1)
                                            {
                                                idx = 0;
                                            }
                                        }
                                    battleLog = heroes[selectedIndex2].displayName;
                                    if(targetMode == 3)
                                    {
                                        allSelected = true;
                                        battleLog = "\u5168\u4F53";
                                    }
                                }
                                if(targetMode == 4)
                                {
                                    targets = enemies2;
                                    enemyPhase = true;
                                    selectedIndex2 = activeSlots[0];
                                    battleLog = BattleUtil.heroNames[enemies2[selectedIndex2].kind];
                                }
                                // With bonusEnabled, all heroes get a badge even when their
                                // aliveFlags2 entry is set. Without it, only heroes whose flag is
                                // false get one.
                                if(attackMode == 10)
                                {
                                    bonusEnabled = true;
                                }
                                if(allSelected)
                                {
                                    if(enemyPhase)
                                    {
                                        for(int i1 = 0; i1 < targets.length; i1++)
                                            if(!aliveFlags2[enemies2[i1].kind] || bonusEnabled)
                                            {
                                                targets[i1].showBadge = true;
                                            }

                                    } else
                                    {
                                        for(int j1 = 0; j1 < targets.length; j1++)
                                            if(!targets[j1].selected)
                                            {
                                                targets[j1].showBadge = true;
                                            }

                                    }
                                } else
                                {
                                    targets[selectedIndex2].showBadge = true;
                                }
                                messageBox.navigable = false;
                                refresh();
                                GameScreen2.paused = false;
                                // For every mode except 4, the first press only picks targets and
                                // returns; a later press confirms. Mode 4 skips the return and
                                // confirms on the same press.
                                if(targetMode != 4)
                                {
                                    return;
                                }
                                selectedIndex2 = activeSlots[0];
                            }
                        }
                    }
                    if(targetMode != 4)
                    {
                        if(enemyPhase)
                        {
                            targets = enemies2;
                        }
                        if(!allSelected)
                        {
                            moveCursor(targets, key);
                        } else
                        {
                            battleLog = "\u5168\u4F53";
                        }
                    }
                    // targetMode 4 confirms without the special key, because the press that chose
                    // the skill also chose the target.
                    if(selectedIndex2 != -1 && (GameScreen2.isSpecialKey(key) || targetMode == 4))
                    {
                        GameScreen2.paused = true;
                        int skillSlot = 0;
                        // skillSlot becomes the last slot holding currentId. If none matches, it
                        // stays 0 and slot 0's use count is raised.
                        for(int l = 0; l < skillIds[enemies2[activeSlots[0]].kind].length; l++)
                            if(currentId == skillIds[enemies2[activeSlots[0]].kind][l])
                            {
                                skillSlot = l;
                            }

                        skillPower[enemies2[activeSlots[0]].kind][skillSlot]++;
                        for(int i2 = 0; i2 < targets.length; i2++)
                        {
                            targets[i2].showBadge = false;
                        }

                        actionDone = true;
                        state = 30;
                        // targetMode 4 is reset to 0 here so it does not carry over to the next
                        // skill choice.
                        if(targetMode == 4)
                        {
                            targetMode = 0;
                        }
                        loadSkill(currentId);
                        setPhase(58);
                        // Cost is deducted only after loadSkill and setPhase, and only on this
                        // confirm path. Backing out with key 7 costs nothing.
                        if(attackMode == 6)
                        {
                            gold -= costGold;
                        } else
                        {
                            baseAttack[enemies2[activeSlots[0]].kind] -= costGold;
                            defenseValues[enemies2[activeSlots[0]].kind] -= costSteel;
                        }
                        messageBox = null;
                        effect = null;
                        battleBg = null;
                        backImage = null;
                        arrowFrames = null;
                        battleLog = null;
                        System.gc();
                        GameScreen2.paused = false;
                    }
                }
                break;
            }

            case 32:
                if(selectedIndex2 == -1)
                {
                    skillMenu.handleKey(key);
                    BattleUtil.previewItem(materialIds[skillMenu.getSelectedIndex()]);
                    if(GameScreen2.isSpecialKey(key))
                    {
                        if(skillMenu.itemNames[skillMenu.getSelectedIndex()] != null)
                        {
                            enemyPhase = true;
                            boolean searching = true;
                            int slot = 0;
                            // getMapTile3(id, 1) gives the target kind and getMapTile3(id, 2) the
                            // effect kind. Kind 9 searches enemies for one whose selected flag is
                            // false. Other kinds search heroes whose aliveFlags2 entry is false.
                            // The loop wraps and needs at least one match to end.
                            while(searching)
                            {
                                int targetKind = GameScreen2.getMapTile3(selectedSkillId = materialIds[skillMenu.getSelectedIndex()], 1);
                                int effectKind = GameScreen2.getMapTile3(selectedSkillId, 2);
                                battleState = targetKind;
                                if(targetKind == 9)
                                {
                                    allSelected = false;
                                    bonusEnabled = false;
                                    if(!heroes[slot].selected)
                                    {
                                        heroes[slot].showBadge = true;
                                        selectedIndex2 = slot;
                                        battleLog = heroes[selectedIndex2].displayName;
                                        searching = false;
                                    } else
                                    {
                                        slot++;
                                        if(slot > heroes.length - 1)
                                        {
                                            slot = 0;
                                        }
                                    }
                                } else
                                if(!aliveFlags2[enemies2[slot].kind])
                                {
                                    allSelected = false;
                                    bonusEnabled = false;
                                    if(targetKind == 1 || targetKind == 3)
                                    {
                                        allSelected = true;
                                    }
                                    if(effectKind == 1)
                                    {
                                        bonusEnabled = true;
                                    }
                                    targetMode = targetKind;
                                    attackMode = effectKind;
                                    if(allSelected)
                                    {
                                        for(int l2 = 0; l2 < enemies2.length; l2++)
                                        {
                                            enemies2[l2].showBadge = true;
                                        }

                                    } else
                                    {
                                        // Single-target items force targetMode to 0, so only the
                                        // chosen hero receives the effect.
                                        targetMode = 0;
                                        enemies2[activeSlots[0]].showBadge = false;
                                        enemies2[slot].showBadge = true;
                                    }
                                    selectedIndex2 = slot;
                                    searching = false;
                                } else
                                {
                                    slot++;
                                    if(slot > enemies2.length - 1)
                                    {
                                        slot = 0;
                                    }
                                }
                            }
                            if(battleState != 9)
                            {
                                if(!allSelected)
                                {
                                    battleLog = BattleUtil.heroNames[enemies2[selectedIndex2].kind];
                                } else
                                {
                                    battleLog = "\u5168\u4F53";
                                }
                            } else
                            if(allSelected)
                            {
                                battleLog = "\u5168\u4F53";
                            }
                        }
                    } else
                    if(key == 7)
                    {
                        battleLog = null;
                        skillMenu = null;
                        effect.activate();
                        actionDone = true;
                        bonusEnabled = false;
                        state = 30;
                        System.gc();
                    }
                } else
                if(battleState != 9)
                {
                    if(!allSelected)
                    {
                        moveCursor(enemies2, key);
                    } else
                    {
                        battleLog = "\u5168\u4F53";
                    }
                    if(GameScreen2.isSpecialKey(key))
                    {
                        for(int k2 = 0; k2 < enemies2.length; k2++)
                        {
                            enemies2[k2].showBadge = false;
                        }

                        // Order matters: setPhase(58) runs with currentId 0, then currentId
                        // becomes 999 before loadSkill. The item is consumed before the phase
                        // change.
                        enemyPhase = true;
                        currentId = 0;
                        removeItem(selectedSkillId, 1, false);
                        actionDone = true;
                        state = 30;
                        setPhase(58);
                        currentId = 999;
                        loadSkill(currentId);
                        effect = null;
                        battleBg = null;
                        backImage = null;
                        arrowFrames = null;
                        skillMenu = null;
                        battleLog = null;
                        System.gc();
                    } else
                    if(key == 7)
                    {
                        clearSelection(enemyPhase);
                        BattleUtil.previewItem(materialIds[skillMenu.getSelectedIndex()]);
                        bonusEnabled = false;
                        skillMenu.navigable = true;
                        skillMenu.activate();
                        allSelected = false;
                        enemyPhase = false;
                        selectedIndex2 = -1;
                        state = 32;
                        System.gc();
                    }
                } else
                {
                    if(!allSelected)
                    {
                        moveCursor(heroes, key);
                    } else
                    {
                        battleLog = "\u5168\u4F53";
                    }
                    if(GameScreen2.isSpecialKey(key))
                    {
                        removeItem(selectedSkillId, 1, false);
                        actionDone = true;
                        // Using an item on an enemy resets that enemy's cooldowns entry to 0.
                        cooldowns[selectedIndex2] = 0;
                        state = 30;
                        currentId = 0;
                        enemyPhase = false;
                        setPhase(58);
                        currentId = 999;
                        loadSkill(currentId);
                        effect = null;
                        battleBg = null;
                        backImage = null;
                        arrowFrames = null;
                        skillMenu = null;
                        battleLog = null;
                        System.gc();
                    } else
                    if(key == 7)
                    {
                        enemyPhase = false;
                        clearSelection(enemyPhase);
                        BattleUtil.previewItem(materialIds[skillMenu.getSelectedIndex()]);
                        selectedIndex2 = -1;
                        allSelected = false;
                        bonusEnabled = false;
                        skillMenu.navigable = true;
                        skillMenu.activate();
                        state = 32;
                        System.gc();
                    }
                }
                break;

            case 33:
                if(helpPanel != null && helpPanel.isActive())
                {
                    helpPanel.handleKey(key);
                    if(equipStats != null)
                    {
                        // The description wraps at 85 pixels. More than 10 lines sets
                        // descOverflow.
                        descLines = GameScreen2.wrapText(GameScreen2.textLines7[equipStats[helpPanel.getSelectedIndex()][0]], 85);
                        if(descLines.length > 10)
                        {
                            descOverflow = true;
                        } else
                        {
                            descOverflow = false;
                        }
                    }
                    if(key == 7)
                    {
                        helpPanel = null;
                        state = 25;
                        chooseMenu.activate();
                    }
                }
                break;

            case 34:
                if(key == 3 || key == 52)
                {
                    pageIndex--;
                    if(pageIndex < 0)
                    {
                        // Pages wrap over the enemies vector and show the id of the actor at
                        // pageIndex. An empty vector is not handled.
                        pageIndex = party.size() - 1;
                    }
                    pageHero = ((Actor)party.elementAt(pageIndex)).id;
                } else
                if(key == 4 || key == 54)
                {
                    pageIndex++;
                    if(pageIndex > party.size() - 1)
                    {
                        pageIndex = 0;
                    }
                    pageHero = ((Actor)party.elementAt(pageIndex)).id;
                } else
                if(key == 7)
                {
                    roleIcons = null;
                    slotIcons = null;
                    System.gc();
                    state = 25;
                    chooseMenu.activate();
                }
                break;

            case 35:
                // Submenus are checked in a fixed order. The first active one takes the key, and
                // closing it returns focus to the equipment list.
                if(socketEquipMenu != null && socketEquipMenu.isActive())
                {
                    socketEquipMenu.handleKey(key);
                    if(key == 7)
                    {
                        socketEquipMenu = null;
                        state = 27;
                        equipList.activate();
                    }
                    break;
                }
                if(plainEquipMenu != null && plainEquipMenu.isActive())
                {
                    plainEquipMenu.handleKey(key);
                    if(key == 7)
                    {
                        plainEquipMenu = null;
                        state = 27;
                        equipList.activate();
                    }
                    break;
                }
                if(specialItemMenu != null && specialItemMenu.isActive())
                {
                    specialItemMenu.handleKey(key);
                    if(key == 7)
                    {
                        specialItemMenu = null;
                        state = 27;
                        equipList.activate();
                    }
                    break;
                }
                if(itemActionMenu != null && itemActionMenu.isActive())
                {
                    itemActionMenu.handleKey(key);
                    if(key == 7)
                    {
                        itemActionMenu = null;
                        state = 27;
                        equipList.activate();
                    }
                    break;
                }
                if(materialActionMenu != null && materialActionMenu.isActive())
                {
                    materialActionMenu.handleKey(key);
                    if(key == 7)
                    {
                        materialActionMenu = null;
                        state = 27;
                        equipList.activate();
                    }
                    break;
                }
                if(gemActionMenu != null && gemActionMenu.isActive())
                {
                    gemActionMenu.handleKey(key);
                    if(key == 7)
                    {
                        gemActionMenu = null;
                        state = 27;
                        equipList.activate();
                    }
                    break;
                }
                if(heroSelectMenu != null && heroSelectMenu.isActive())
                {
                    heroSelectMenu.handleKey(key);
                    if(key == 7)
                    {
                        heroSelectMenu = null;
                        // Opened from the skill page, closing this menu drops skillActionMenu and
                        // goes back to that page.
                        if(skillActionMenu != null)
                        {
                            skillActionMenu = null;
                            state = 45;
                            skillMenu2.activate();
                            break;
                        }
                        state = 27;
                        equipList.activate();
                    }
                    break;
                }
                if(detailMenu != null && detailMenu.isActive())
                {
                    detailMenu.handleKey(key);
                }
                break;

            case 36:
                break;

            case 37:
                if(gemConfirmMenu != null && gemConfirmMenu.isActive())
                {
                    gemConfirmMenu.handleKey(key);
                    break;
                }
                if(confirmMenu != null && confirmMenu.isActive())
                {
                    confirmMenu.handleKey(key);
                    if(key == 7)
                    {
                        confirmMenu = null;
                        state = 27;
                        dialogMenu.activate();
                    }
                }
                break;

            case 39:
                // selectionX and scrollIndex reset on every key in this state, including key 7.
                selectionX = 0;
                scrollIndex = 0;
                if(key == 1 || key == 2 || key == 50 || key == 56 ||
                    key == 5 || key == 53 || key == 6)
                {
                    equipPurchaseMenu.handleKey(key);
                    // battleAction picks the bag that listResult2 indexes. 0, 1, 5, 6, 7 and 9 use
                    // itemBag, 2 and 4 equipBag, 3 gemBag and 8 materialCounts. Any other value
                    // leaves listResult2 unchanged.
                    switch (battleAction)
                    {
                        case 0:
                        case 1:
                        case 5:
                        case 6:
                        case 7:
                        case 9:
                            listResult2 = findRow(itemBag, itemIds2[equipPurchaseMenu.getSelectedIndex()]);
                            break;

                        case 2:
                        case 4:
                            listResult2 = findRow(listF, itemIds2[equipPurchaseMenu.getSelectedIndex()]);
                            break;

                        case 3:
                            listResult2 = findRow(gemBag, itemIds2[equipPurchaseMenu.getSelectedIndex()]);
                            break;

                        case 8:
                            listResult2 = findRow(materialCounts, itemIds2[equipPurchaseMenu.getSelectedIndex()]);
                            break;
                    }
                } else
                if(key == 7)
                {
                    equipPurchaseMenu = null;
                    System.gc();
                    state = 11;
                }
                break;

            case 40:
                // The confirm popup takes all keys while active. Otherwise only up, down and
                // confirm reach buyMenu.
                if(buyConfirmMenu != null && buyConfirmMenu.isActive())
                {
                    buyConfirmMenu.handleKey(key);
                } else
                if(key == 1 || key == 2 || key == 50 || key == 56 ||
                    key == 5 || key == 53 || key == 6)
                {
                    if(itemMenu != null)
                    {
                        itemMenu.handleKey(key);
                    }
                }
                else if(key == 7)
                {
                    itemMenu = null;
                    System.gc();
                    state = 11;
                }
                break;

            case 41:
                selectionX = 0;
                scrollIndex = 0;
                if(key == 1 || key == 50 || key == 56 || key == 2 ||
                    GameScreen2.isSpecialKey(key))
                {
                    if(sellItemMenu != null)
                    {
                        sellItemMenu.handleKey(key);
                        // Same bag mapping as the buy list, keyed on currentBag.
                        switch (currentBag)
                        {
                            case 0:
                            case 1:
                            case 5:
                            case 6:
                            case 7:
                            case 9:
                                listResult2 = findRow(itemBag, itemIds2[sellItemMenu.getSelectedIndex()]);
                                break;

                            case 2:
                            case 4:
                                listResult2 = findRow(listF, itemIds2[sellItemMenu.getSelectedIndex()]);
                                break;

                            case 3:
                                listResult2 = findRow(gemBag, itemIds2[sellItemMenu.getSelectedIndex()]);
                                break;

                            case 8:
                                listResult2 = findRow(materialCounts, itemIds2[sellItemMenu.getSelectedIndex()]);
                                break;
                        }
                    }
                } else
                if(key == 7)
                {
                    sellItemMenu = null;
                    System.gc();
                    state = 11;
                }
                break;

            case 42:
                if(sellMenu != null && sellMenu.isActive())
                {
                    sellMenu.handleKey(key);
                    if(key == 7)
                    {
                        sellMenu = null;
                        System.gc();
                        state = 11;
                    }
                }
                break;

            case 43:
                switch (key)
                {
                    case 5:
                    case 6:
                    case 53:
                        if(equipPurchaseMenu != null)
                        {
                            int unitPrice = GameScreen2.getMapTile3(itemIds2[equipPurchaseMenu.getSelectedIndex()], 3);
                            // Total is quantity times the unit price from getMapTile3(id, 3). If
                            // gold falls short, nothing is bought and the list is reactivated with
                            // a message.
                            int total = quantity * unitPrice;
                            if(gold >= total)
                            {
                                gold -= total;
                                // The list state is set first, so a full-stack notice from addItem
                                // returns to it.
                                state = 39;
                                addItem(itemIds2[equipPurchaseMenu.getSelectedIndex()], quantity, false);
                            } else
                            {
                                state = 39;
                                showMessage("\u63d0\u793a:\n\u91d1\u94b1\u4e0d\u8db3\uff01", 2000);
                                equipPurchaseMenu.activate();
                            }
                        }
                        // Both counters reset after a confirm, whether or not the purchase went
                        // through.
                        buyCount = 0;
                        quantity = 0;
                        break;

                    case 2:
                    case 56:
                        if(quantity > 0)
                        {
                            quantity--;
                        }
                        break;

                    case 1:
                    case 50:
                        quantity++;
                        // Caps the purchase so buyCount + quantity never exceeds 99. Example:
                        // buyCount 95 and a +10 press give quantity 4.
                        if(99 - buyCount - quantity < 0)
                        {
                            quantity = 99 - buyCount;
                        }
                        break;

                    case 4:
                    case 54:
                        quantity -= 10;
                        if(quantity < 0)
                        {
                            quantity = 0;
                        }
                        break;

                    case 3:
                    case 52:
                        if(equipPurchaseMenu != null)
                        {
                            quantity += 10;
                            if(99 - buyCount - quantity < 0)
                            {
                                quantity = 99 - buyCount;
                            }
                        }
                        break;

                    case 7:
                        if(itemMenu != null)
                        {
                            itemMenu.activate();
                            state = 40;
                        } else
                        if(equipPurchaseMenu != null)
                        {
                            equipPurchaseMenu.activate();
                            state = 39;
                        }
                        quantity = 0;
                        break;
                }
                break;

            case 44:
                if(sellConfirmMenu == null)
                {
                    switch (key)
                    {
                        case 5:
                        case 6:
                        case 53:
                            if(sellItemMenu != null)
                            {
                                int unitPrice = GameScreen2.getMapTile3(itemIds2[sellItemMenu.getSelectedIndex()], 3);
                                // Items sell for a quarter of the unit price, rounded down per
                                // item. Example: price 30 sells for 7 each, so 3 items give 21.
                                int total = quantity * (unitPrice / 4);
                                gold += total;
                                removeItem(itemIds2[sellItemMenu.getSelectedIndex()], quantity, false);
                                // The sell list is rebuilt after every sale so it shows the new
                                // counts.
                                openSellMenu(currentBag);
                            }
                            quantity = 0;
                            break;

                        case 2:
                        case 56:
                            if(quantity > 0)
                            {
                                quantity--;
                            }
                            break;

                        case 1:
                        case 50:
                            // Here buyCount is the upper bound of the sell quantity; +1 and +10
                            // never go past it.
                            if(sellItemMenu != null && quantity < buyCount)
                            {
                                quantity++;
                            }
                            break;

                        case 4:
                        case 54:
                            quantity -= 10;
                            if(quantity < 0)
                            {
                                quantity = 0;
                            }
                            break;

                        case 3:
                        case 52:
                            if(sellItemMenu != null)
                            {
                                quantity += 10;
                                if(quantity > buyCount)
                                {
                                    quantity = buyCount;
                                }
                            }
                            break;

                        case 7:
                            if(sellItemMenu != null)
                            {
                                sellItemMenu.activate();
                                state = 41;
                            }
                            quantity = 0;
                            break;
                    }
                } else
                if(sellConfirmMenu != null && sellConfirmMenu.isActive())
                {
                    sellConfirmMenu.handleKey(key);
                }
                break;

            case 45:
                if(forgetConfirmMenu != null && forgetConfirmMenu.isActive())
                {
                    forgetConfirmMenu.handleKey(key);
                    break;
                }
                if(skillActionMenu != null && skillActionMenu.isActive())
                {
                    skillActionMenu.handleKey(key);
                    break;
                }
                if(skillMenu2 != null && skillMenu2.isActive())
                {
                    switch (key)
                    {
                        case 3:
                        case 52:
                        {
                            pageIndex--;
                            if(pageIndex < 0)
                            {
                                pageIndex = partyIds.length - 1;
                            }
                            // Changing hero rebuilds skillMenu2 from scratch, so the selection
                            // starts over.
                            skillHero = partyIds[pageIndex];
                            String[] skillNames = buildSkillNames(skillHero);
                            skillMenu2 = new ItemGrid(null, skillNames, 2, 40, 5, 1, 238);
                            skillMenu2.activate();
                            break;
                        }

                        case 4:
                        case 54:
                        {
                            pageIndex++;
                            if(pageIndex > partyIds.length - 1)
                            {
                                pageIndex = 0;
                            }
                            skillHero = partyIds[pageIndex];
                            String[] skillNames = buildSkillNames(skillHero);
                            skillMenu2 = new ItemGrid(null, skillNames, 2, 40, 5, 1, 238);
                            skillMenu2.activate();
                            break;
                        }

                        case 1:
                        case 2:
                        case 50:
                        case 56:
                            skillMenu2.handleKey(key);
                            break;

                        case 5:
                        case 6:
                        case 53:
                            skillMenu2.handleKey(key);
                            break;

                        case 7:
                            roleIcons = null;
                            slotIcons = null;
                            skillMenu2 = null;
                            state = 25;
                            chooseMenu.activate();
                            break;
                    }
                    break;
                }
                break;

            case 55:
                if(saveSlotMenu != null && saveSlotMenu.isActive())
                {
                    saveSlotMenu.handleKey(key);
                    if(key == 7)
                    {
                        saveSlotMenu = null;
                        if(systemMenu != null)
                        {
                            systemMenu.activate();
                            state = 26;
                        }
                    }
                }
                break;

            case 56:
                if(loadSlotMenu != null && loadSlotMenu.isActive())
                {
                    loadSlotMenu.handleKey(key);
                    if(key == 7)
                    {
                        loadSlotMenu = null;
                        if(systemMenu != null)
                        {
                            systemMenu.activate();
                            state = 26;
                        }
                    }
                }
                break;

            case 57:
                // move along the node links: slot 2 up, 0 down, 1 left, 3 right
                if(audioPlayer != null && GameScreen2.scriptState == 5)
                {
                    switch (key)
                    {
                        case 1:
                        case 50:
                            // A negative neighbor means no link in that direction, and the key is
                            // ignored. Moves also need scriptState == 5.
                            if(audioPlayer.neighbors[audioPlayer.currentNode][2] >= 0)
                            {
                                audioPlayer.moveState = 1;
                                audioPlayer.currentNode = audioPlayer.neighbors[audioPlayer.currentNode][2];
                            }
                            break;

                        case 2:
                        case 56:
                            if(audioPlayer.neighbors[audioPlayer.currentNode][0] >= 0)
                            {
                                audioPlayer.moveState = 1;
                                audioPlayer.currentNode = audioPlayer.neighbors[audioPlayer.currentNode][0];
                            }
                            break;

                        case 3:
                        case 52:
                            if(audioPlayer.neighbors[audioPlayer.currentNode][1] >= 0)
                            {
                                audioPlayer.moveState = 1;
                                audioPlayer.currentNode = audioPlayer.neighbors[audioPlayer.currentNode][1];
                            }
                            break;

                        case 4:
                        case 54:
                            if(audioPlayer.neighbors[audioPlayer.currentNode][3] >= 0)
                            {
                                audioPlayer.moveState = 1;
                                audioPlayer.currentNode = audioPlayer.neighbors[audioPlayer.currentNode][3];
                            }
                            break;
                    }
                }
                break;

            case 58:
                if(effectLayer != null)
                {
                    switch (key)
                    {
                        case 5:
                        case 53:
                            // Confirm moves phase 1 to 3 and phase 0 to 4. Other phases ignore the
                            // key.
                            if(effectLayer.phase == 1)
                            {
                                effectLayer.phase = 3;
                            } else
                            if(effectLayer.phase == 0)
                            {
                                effectLayer.phase = 4;
                            }
                            break;
                    }
                }
                break;

            case 59:
                if(craftConfirmMenu != null && craftConfirmMenu.isActive())
                {
                    craftConfirmMenu.handleKey(key);
                    break;
                }
                if(craftMenu != null && craftMenu.isActive())
                {
                    craftMenu.handleKey(key);
                    // Cost, minimum and ingredient text are recomputed only after up or down
                    // presses, the keys that can change the selection.
                    if(key == 50 || key == 56 || key == 1 || key == 2)
                    {
                        craftCost = countOwned(Flags.recipeItems[craftRecipeIndex[craftMenu.getSelectedIndex()]]);
                        minCraft = minCraftCount(craftRecipeIndex[craftMenu.getSelectedIndex()]);
                        ingredientNeeds = buildMaterialText(Flags.recipeItems[craftRecipeIndex[craftMenu.getSelectedIndex()]]);
                    }
                    if(key == 7)
                    {
                        craftMenu = null;
                        System.gc();
                        state = 25;
                        chooseMenu.activate();
                    }
                }
                break;

            case 60:
                if(key == 1 || key == 50 || key == 56 || key == 2 ||
                    GameScreen2.isSpecialKey(key))
                {
                    optionsMenu.handleKey(key);
                }
                // Left and right only queue a change of -8 or +8 through fadeStep and
                // confirmPending. They do not change the option directly.
                if(key == 3 || key == 52)
                {
                    confirmPending = true;
                    fadeStepSize = -8;
                }
                if(key == 4 || key == 54)
                {
                    confirmPending = true;
                    fadeStepSize = 8;
                }
                if(key == 7)
                {
                    optionsMenu = null;
                    System.gc();
                    if(systemMenu != null)
                    {
                        systemMenu.activate();
                        state = 26;
                    } else
                    {
                        state = 3;
                    }
                }
                break;

            case 61:
                switch (key)
                {
                    case 1:
                    case 50:
                        // Here up moves the side quest list down the screen and down moves it
                        // back, the reverse of the credits screen. The side list starts below the
                        // main quest block of (mainQuests.length + 1) * 22 + 25 pixels. Example: 3
                        // main quests on a 320-pixel screen leave 207 pixels, so 15 side quests
                        // (330 pixels) stop at -123.
                        if(scrollOffsetB > -(sideQuests.length * 22 - (GameScreen2.screenHeight - ((mainQuests.length + 1) * 22 + 5 + 20))))
                        {
                            scrollOffsetB -= 22;
                        }
                        break;

                    case 2:
                    case 56:
                        if(scrollOffsetB < 0)
                        {
                            scrollOffsetB += 22;
                        } else
                        {
                            scrollOffsetB = 0;
                        }
                        break;

                    case 7:
                        chooseMenu.activate();
                        state = 25;
                        break;
                }
                break;

            case 103:
                if(dialogueBox != null && dialogueBox.isActive())
                {
                    dialogueBox.handleKey(key);
                    if(key == 7)
                    {
                        // Returns to whichever state opened this box.
                        state = pendingScreenState;
                        dialogueBox = null;
                    }
                }
                break;
        }
    }

    protected final void keyReleased(int n) {
        // integrity guard: do nothing if the check table does not match
        if (guardCode1 != GuardTable.codes[1]) return;
        GameScreen2.rightHeld = false;
        GameScreen2.leftHeld = false;
        GameScreen2.downHeld = false;
        GameScreen2.upHeld = false;
        // Clearing both hold counters on release stops any held-key repeat from carrying over to
        // the next press.
        this.menuDownTicks = 0;
        this.menuUpTicks = 0;
        // The pending confirmation is dropped only in state 60. In every other state it survives
        // the key release.
        if (this.state != 60) return;
        this.confirmPending = false;
    }

    protected final void hideNotify() {
        if (guardCode1 != GuardTable.codes[1]) return;
        this.hideCount++;
        super.dirty = false;
        // While in state 120, the state saved earlier is kept, so state 120 itself is never stored
        // as the state to return to.
        if (this.state == 120) return;
        this.savedScreenState = this.state;
    }

    protected final void showNotify() {
        if (checkpoint6 != GuardTable.codes[6]) return;
        this.showCount++;
        ((Canvas) this).repaint();
        // Marks the screen for redraw after being hidden, because hideNotify cleared the flag.
        super.dirty = true;
    }

    private static String describeGem(int n) {
        // Returns null, not an empty string, when the check value does not match, so callers get
        // null in that case.
        if (checkpoint3 != GuardTable.codes[3]) return null;
        String string = "";
        int n2 = GameScreen2.getMapTile3(n, 2);
        int n3 = GameScreen2.getMapTile3(n, 4);
        int n4 = GameScreen2.getMapTile3(n, 5);
        // The type code packs two stats as tens digit and units digit. The tens digit picks the
        // first stat, shown with n3, and a nonzero units digit picks a second stat from the same
        // family list, shown with n4. For example, 13 gives the family-1 stat plus n3 and the
        // family-3 stat plus n4, while 30 gives the family-3 stat alone. Only pairs with a units
        // digit greater than the tens digit are listed. Families 6, 7 and 8 are shown as percentOf
        // values with a percent sign.
        switch (n2) {
            case 10: {
                string = new StringBuffer().append(string).append("\u751f\u547d+").append(n3).toString();
                break;
            }
            case 12: {
                string = new StringBuffer().append(string).append("\u751f\u547d+").append(n3).append("/\u6cd5\u672f+").append(n4).toString();
                break;
            }
            case 13: {
                string = new StringBuffer().append(string).append("\u751f\u547d+").append(n3).append("/\u653b\u51fb+").append(n4).toString();
                break;
            }
            case 14: {
                string = new StringBuffer().append(string).append("\u751f\u547d+").append(n3).append("/\u9632\u5fa1+").append(n4).toString();
                break;
            }
            case 15: {
                string = new StringBuffer().append(string).append("\u751f\u547d+").append(n3).append("/\u654f\u6377+").append(n4).toString();
                break;
            }
            case 16: {
                string = new StringBuffer().append(string).append("\u751f\u547d+").append(n3).append("/\u547d\u4e2d+").append(formatTenths(n4, 1)).append("%").toString();
                break;
            }
            case 17: {
                string = new StringBuffer().append(string).append("\u751f\u547d+").append(n3).append("/\u95ea\u907f+").append(formatTenths(n4, 1)).append("%").toString();
                break;
            }
            case 18: {
                string = new StringBuffer().append(string).append("\u751f\u547d+").append(n3).append("/\u66b4\u51fb+").append(formatTenths(n4, 1)).append("%").toString();
                break;
            }
            case 20: {
                string = new StringBuffer().append(string).append("\u6cd5\u672f+").append(n3).toString();
                break;
            }
            case 23: {
                string = new StringBuffer().append(string).append("\u6cd5\u672f+").append(n3).append("/\u653b\u51fb+").append(n4).toString();
                break;
            }
            case 24: {
                string = new StringBuffer().append(string).append("\u6cd5\u672f+").append(n3).append("/\u9632\u5fa1+").append(n4).toString();
                break;
            }
            case 25: {
                string = new StringBuffer().append(string).append("\u6cd5\u672f+").append(n3).append("/\u654f\u6377+").append(n4).toString();
                break;
            }
            case 26: {
                string = new StringBuffer().append(string).append("\u6cd5\u672f+").append(n3).append("/\u547d\u4e2d+").append(formatTenths(n4, 1)).append("%").toString();
                break;
            }
            case 27: {
                string = new StringBuffer().append(string).append("\u6cd5\u672f+").append(n3).append("/\u95ea\u907f+").append(formatTenths(n4, 1)).append("%").toString();
                break;
            }
            case 28: {
                string = new StringBuffer().append(string).append("\u6cd5\u672f+").append(n3).append("/\u66b4\u51fb+").append(formatTenths(n4, 1)).append("%").toString();
                break;
            }
            case 30: {
                string = new StringBuffer().append(string).append("\u653b\u51fb+").append(n3).toString();
                break;
            }
            case 34: {
                string = new StringBuffer().append(string).append("\u653b\u51fb+").append(n3).append("/\u9632\u5fa1+").append(n4).toString();
                break;
            }
            case 35: {
                string = new StringBuffer().append(string).append("\u653b\u51fb+").append(n3).append("/\u654f\u6377+").append(n4).toString();
                break;
            }
            case 36: {
                string = new StringBuffer().append(string).append("\u653b\u51fb+").append(n3).append("/\u547d\u4e2d+").append(formatTenths(n4, 1)).append("%").toString();
                break;
            }
            case 37: {
                string = new StringBuffer().append(string).append("\u653b\u51fb+").append(n3).append("/\u95ea\u907f+").append(formatTenths(n4, 1)).append("%").toString();
                break;
            }
            case 38: {
                string = new StringBuffer().append(string).append("\u653b\u51fb+").append(n3).append("/\u66b4\u51fb+").append(formatTenths(n4, 1)).append("%").toString();
                break;
            }
            case 40: {
                string = new StringBuffer().append(string).append("\u9632\u5fa1+").append(n3).toString();
                break;
            }
            case 45: {
                string = new StringBuffer().append(string).append("\u9632\u5fa1+").append(n3).append("/\u654f\u6377+").append(n4).toString();
                break;
            }
            case 46: {
                string = new StringBuffer().append(string).append("\u9632\u5fa1+").append(n3).append("/\u547d\u4e2d+").append(formatTenths(n4, 1)).append("%").toString();
                break;
            }
            case 47: {
                string = new StringBuffer().append(string).append("\u9632\u5fa1+").append(n3).append("/\u95ea\u907f+").append(formatTenths(n4, 1)).append("%").toString();
                break;
            }
            case 48: {
                string = new StringBuffer().append(string).append("\u9632\u5fa1+").append(n3).append("/\u66b4\u51fb+").append(formatTenths(n4, 1)).append("%").toString();
                break;
            }
            case 50: {
                string = new StringBuffer().append(string).append("\u654f\u6377+").append(n3).toString();
                break;
            }
            case 56: {
                string = new StringBuffer().append(string).append("\u654f\u6377+").append(n3).append("/\u547d\u4e2d+").append(formatTenths(n4, 1)).append("%").toString();
                break;
            }
            case 57: {
                string = new StringBuffer().append(string).append("\u654f\u6377+").append(n3).append("/\u95ea\u907f+").append(formatTenths(n4, 1)).append("%").toString();
                break;
            }
            case 58: {
                string = new StringBuffer().append(string).append("\u654f\u6377+").append(n3).append("/\u66b4\u51fb+").append(formatTenths(n4, 1)).append("%").toString();
                break;
            }
            case 60: {
                string = new StringBuffer().append(string).append("\u547d\u4e2d+").append(formatTenths(n3, 1)).append("%").toString();
                break;
            }
            case 67: {
                string = new StringBuffer().append(string).append("\u547d\u4e2d+").append(formatTenths(n3, 1)).append("%").append("/\u95ea\u907f+").append(formatTenths(n4, 1)).append("%").toString();
                break;
            }
            case 68: {
                string = new StringBuffer().append(string).append("\u547d\u4e2d+").append(formatTenths(n3, 1)).append("%").append("/\u66b4\u51fb+").append(formatTenths(n4, 1)).append("%").toString();
                break;
            }
            case 70: {
                string = new StringBuffer().append(string).append("\u95ea\u907f+").append(formatTenths(n3, 1)).append("%").toString();
                break;
            }
            case 78: {
                string = new StringBuffer().append(string).append("\u95ea\u907f+").append(formatTenths(n3, 1)).append("%").append("/\u66b4\u51fb+").append(formatTenths(n4, 1)).append("%").toString();
                break;
            }
            case 80: {
                string = new StringBuffer().append(string).append("\u66b4\u51fb+").append(formatTenths(n3, 1)).append("%").toString();
                break;
            }
            // An unlisted type code leaves the text empty rather than failing.
            default: {
                break;
            }
        }
        return string;
    }

    private String describeSockets() {
        if (guardCode1 != GuardTable.codes[1]) return null;
        String string = "";
        // No equipment data gives an empty description, not null.
        if (this.equipStats == null) return string;
        // An empty entry, shown by a negative item id, yields an empty description. This also
        // keeps the negative id out of the itemAttribute and itemDescriptions lookups below.
        if (this.equipStats[this.equipList.getSelectedIndex()][0] < 0) return string;
        int n = 0;
        // Attributes 6 to 13 are the stat bonuses. Zero bonuses are skipped, and attributes 11 to
        // 13 are shown as percentages through percentOf.
        for (int i = 6; i < 14; ++i) {
            int n2;
            if ((n2 = GameScreen2.getMapTile2(this.equipStats[this.equipList.getSelectedIndex()][0], i)) == 0) continue;
            switch (i) {
                case 6: {
                    string = new StringBuffer().append(string).append("\u751f\u547d+").append(n2).append("\uff0c").toString();
                    break;
                }
                case 7: {
                    string = new StringBuffer().append(string).append("\u6cd5\u529b+").append(n2).append("\uff0c").toString();
                    break;
                }
                case 8: {
                    string = new StringBuffer().append(string).append("\u653b\u51fb+").append(n2).append("\uff0c").toString();
                    break;
                }
                case 9: {
                    string = new StringBuffer().append(string).append("\u9632\u5fa1+").append(n2).append("\uff0c").toString();
                    break;
                }
                case 10: {
                    string = new StringBuffer().append(string).append("\u654f\u6377+").append(n2).append("\uff0c").toString();
                    break;
                }
                case 11: {
                    string = new StringBuffer().append(string).append("\u547d\u4e2d+").append(formatTenths(n2, 1)).append("%").append("\uff0c").toString();
                    break;
                }
                case 12: {
                    string = new StringBuffer().append(string).append("\u95ea\u907f+").append(formatTenths(n2, 1)).append("%").append("\uff0c").toString();
                    break;
                }
                case 13: {
                    string = new StringBuffer().append(string).append("\u66b4\u51fb+").append(formatTenths(n2, 1)).append("%").append("\uff0c").toString();
                }
            }
        }
        // attribute 3 holds the number of gem sockets
        int n3 = GameScreen2.getMapTile2(this.equipStats[this.equipList.getSelectedIndex()][0], 3);
        String string2 = new StringBuffer().append(string).append("\u5b9d\u77f3\u63d2\u69fd\uff1a").append(n3).append("\uff0c").toString();
        if (n3 > 0) {
            // Reads one gem entry per socket, so the row in equipBagCounts must hold at least n3
            // entries.
            for (int j = 0; j < n3; ++j) {
                // A filled socket is described by describeGem, and a negative entry gets the
                // empty-socket label instead.
                if (this.equipBagCounts[this.equipList.getSelectedIndex()][j] >= 0) {
                    string2 = new StringBuffer().append(string2).append(GameScreen.describeGem(this.equipBagCounts[this.equipList.getSelectedIndex()][j])).append("\uff0c").toString();
                    continue;
                }
                string2 = new StringBuffer().append(string2).append("\u7a7a\uff0c").toString();
            }
        }
        // The item's own description always comes last, after the bonus list and the socket list.
        string = new StringBuffer().append(string2).append(GameScreen2.textLines5[this.equipStats[this.equipList.getSelectedIndex()][0]]).toString();
        return string;
    }

    /**
     * 游戏主画面类：按当前状态绘制各个界面
     */

	/**
	 * Paints one frame. Several states also advance timers, marquees and scroll offsets here, so
	 * those move only as fast as frames are painted.
	 */
	public final void paint(Graphics g) {
		// Nothing at all is drawn, neither layer, while checkpoint2 differs from
		// GuardTable.values[2].
		if (checkpoint2 != GuardTable.values[2]) {
			return;
		}
		g.setFont(GameScreen2.smallFont);

		// 底层：地图、战斗等画面
		switch (this.state) {
		case 11:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 29:
		case 38:
		case 101:
			if (tileWidth != 0 && tileHeight != 0) {
				g.setColor(0);
				g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
				int shakeX;
				int shakeY;
				if (shaking && shakeElapsed < shakeCount) {
					// nextInt() can be negative, so % 3 gives an offset of -2..2 on each axis.
					// Once shakeElapsed reaches shakeCount the offsets drop to 0, though shaking
					// itself stays set.
					shakeX = GameScreen2.random.nextInt() % 3;
					shakeY = GameScreen2.random.nextInt() % 3;
					shakeElapsed++;
				} else {
					shakeY = 0;
					shakeX = 0;
				}
				if (backgroundImage != null) {
					// The camera gets the same shake offsets as the overlay below, so both layers
					// stay aligned. Actors are drawn in between, so overlay tiles cover sprites.
					this.mapView.refresh(mapTiles, cameraX + shakeX, cameraY + shakeY);
					g.drawImage(mapView.image, mapView.x, mapView.y, 0);
				}
				if (actors != null && actors.size() > 0) {
					drawSortedEntities(g);
				}
				if (mapOverlay != null && backgroundImage != null) {
					drawTileMap(g, shakeX, shakeY);
				}
				if (levelName != null && state == 11) {
					GameScreen2.drawOutlinedText(g,
							new StringBuffer().append(levelName).append("(").append(player.x >> 4).append(",")
									.append(player.y >> 4).append(")").toString(), 2, 2, 0, 16776960, true);
				}
			}
			if (doneFlag) {
				g.setColor(0);
				// Equal black bars top and bottom, barHeight each. A negative height draws none.
				if (barHeight >= 0) {
					g.fillRect(0, 0, GameScreen2.screenWidth, barHeight);
					g.fillRect(0, GameScreen2.screenHeight - barHeight, GameScreen2.screenWidth, barHeight);
				}
			}
			if (state == 11 && GameScreen2.scriptState == 5) {
				g.drawImage(cdImage, 0, GameScreen2.screenHeight - cdImage.getHeight() - 5, 0);
			}
			break;

		case 19:
			g.setColor(0);
			for (int i = 0; i < GameScreen2.screenWidth / 20 + 1; i++) {
				// Vertical black stripes every 20 px widen by 2 px per stateTimer tick and meet at
				// stateTimer 10. The +1 covers a remainder: width 240 needs 13 stripes.
				g.fillRect(0 + 20 * i, 0, stateTimer << 1, GameScreen2.screenHeight);
			}
			break;

		case 30:
		case 31:
		case 32: {
			g.setColor(0);
			g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			int scrollX = 0;
			int scrollY = 0;
			// A colorCode above 10 floods the scene with colorValue over the black fill.
			if (this.modalOpen && this.colorCode > 10) {
				g.setColor(this.colorValue);
				g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			}
			if (null != heroes) {
				for (int i = 0; i < heroes.length; i++) {
					// From frame 6 of a hero's action on, the acting hero (critical[0]) is drawn
					// in a pose rather than its normal frame. formationIndex is clamped to 7 only
					// for setPose and then restored, because the label code further down indexes
					// labelOffsets with the unclamped frame.
					if (battleActive2 && this.formationIndex >= 6) {
						if (i != critical[0] && !heroes[i].vanished) {
							heroes[i].paint(g);
						} else {
							// Frame 8 rewinds the pose animation before drawing and frame 9
							// rewinds it after, so the pose restarts from its first frame.
							if (this.formationIndex == 8) {
								heroes[critical[0]].animFrame = 0;
							}
							int index = this.formationIndex;
							if (this.formationIndex >= 8) {
								this.formationIndex = 7;
							}
							heroes[critical[0]].updateOffset(this.formationIndex);
							heroes[critical[0]].paintMoving(g);
							this.formationIndex = index;
							if (this.formationIndex == 9) {
								heroes[critical[0]].animFrame = 0;
							}
						}
					} else {
						if (!heroes[i].vanished) {
							heroes[i].paint(g);
						}
						heroes[i].paintBadge(g);
					}
				}
			}
			if (null != enemies2) {
				for (int i = 0; i < enemies2.length; i++) {
					// A true aliveFlags2 entry means the enemy is drawn as defeated. Its dead
					// image is loaded once, on first need. images[3] is dropped and gc requested
					// just before the load to make room. Later frames reuse deadImage, and the
					// normal draw is skipped.
					if (aliveFlags2[enemies2[i].kind]) {
						// 阵亡的敌人改用阵亡图
						if (enemies2[i].portrait == null) {
							enemies2[i].frames[3] = null;
							System.gc();
							enemies2[i].portrait = actorClass.getImage("/dead" + enemies2[i].kind + ".png");
						}
						enemies2[i].paintBadge(g);
						enemies2[i].paintShadow(g);
						// Subtracting the image height puts the bottom of the dead image on posY,
						// whatever its size.
						GameScreen2.drawImageAt(g, enemies2[i].portrait, enemies2[i].positionX - enemies2[i].drawOffsetX,
								enemies2[i].positionY - enemies2[i].portrait.getHeight() + enemies2[i].drawOffsetY);
						continue;
					}
					if (this.allyTarget) {
						if (i != activeSlots[0]) {
							enemies2[i].paint(g);
						} else {
							// Same clamp-and-restore as for heroes, with the enemy pose capped at
							// 5. The real formationIndex is still needed for labelOffsets.
							int index = this.formationIndex;
							if (this.formationIndex >= 6) {
								this.formationIndex = 5;
							}
							enemies2[activeSlots[0]].updateOffset(this.formationIndex);
							enemies2[activeSlots[0]].paintMoving(g);
							this.formationIndex = index;
						}
					} else {
						enemies2[i].paint(g);
					}
				}
			}
			if (this.heroTurnDone) {
				Fighter[] targets = heroes;
				if (enemyPhase) {
					targets = enemies2;
				}
				if (enemyAttackMode) {
					if (!allSelected) {
						// When currentId is 999 the label arrays are looked up by the target's id.
						// Otherwise they are looked up by its slot selectedIndex2. The two layouts
						// must not be mixed.
						if (currentId != 999) {
							scrollX = targets[selectedIndex2].positionX + targets[selectedIndex2].drawOffsetX;
							scrollY = targets[selectedIndex2].positionY - targets[selectedIndex2].frameHeight + targets[selectedIndex2].drawOffsetY;
							if (!itemNames[selectedIndex2].equals("")) {
								// Labels are centred on posX + offsetX. The info label goes one
								// largeFont height lower only when the name label is non-empty, so
								// a lone info label takes the top line.
								GameScreen2.drawOutlinedText(g, itemNames[selectedIndex2],
										scrollX
												- GameScreen2.largeFont.stringWidth(itemNames[selectedIndex2])
												/ 2, scrollY + labelOffsets[this.formationIndex], enemyPhase ? GameScreen2.colorRed : 0, GameScreen2.colorWhite,
										true);
							}
							if (!infoLabels[selectedIndex2].equals("")) {
								GameScreen2.drawOutlinedText(g, infoLabels[selectedIndex2],
										scrollX
												- GameScreen2.largeFont.stringWidth(infoLabels[selectedIndex2])
												/ 2,
										scrollY
												+ labelOffsets[this.formationIndex]
												+ (itemNames[selectedIndex2].equals("") ? 0
														: GameScreen2.largeFont.getHeight()), enemyPhase ? 0xff
												: 0, GameScreen2.colorWhite, true);
							}
						} else {
							scrollX = targets[selectedIndex2].positionX + targets[selectedIndex2].drawOffsetX;
							scrollY = targets[selectedIndex2].positionY - targets[selectedIndex2].frameHeight + targets[selectedIndex2].drawOffsetY;
							if (!itemNames[targets[selectedIndex2].kind]
									.equals("")) {
								GameScreen2.drawOutlinedText(g, itemNames[targets[selectedIndex2].kind],
										scrollX
												- GameScreen2.largeFont.stringWidth(itemNames[targets[selectedIndex2].kind])
												/ 2, scrollY + labelOffsets[this.formationIndex], enemyPhase ? GameScreen2.colorRed : 0, GameScreen2.colorWhite,
										true);
							}
							if (!infoLabels[targets[selectedIndex2].kind]
									.equals("")) {
								GameScreen2.drawOutlinedText(g, infoLabels[targets[selectedIndex2].kind],
										scrollX
												- GameScreen2.largeFont.stringWidth(infoLabels[targets[selectedIndex2].kind])
												/ 2,
										scrollY
												+ labelOffsets[this.formationIndex]
												+ (itemNames[targets[selectedIndex2].kind].equals("") ? 0
														: GameScreen2.largeFont.getHeight()), enemyPhase ? 0xff
												: 0, GameScreen2.colorWhite, true);
							}
						}
					} else {
						if (enemyPhase) {
							for (int i = 0; i < targets.length; i++) {
								if (aliveFlags2[enemies2[i].kind]) {
									continue;
								}
								if (!itemNames[targets[i].kind].equals("")) {
									GameScreen2.drawOutlinedText(g, itemNames[targets[i].kind],
											targets[i].positionX
													+ targets[i].drawOffsetX
													- GameScreen2.largeFont.stringWidth(itemNames[targets[i].kind])
													/ 2,
											targets[i].positionY
													+ targets[i].drawOffsetY
													- targets[i].frameHeight
													+ labelOffsets[this.formationIndex], enemyPhase ? GameScreen2.colorRed : 0, GameScreen2.colorWhite, true);
								}
								if (!infoLabels[targets[i].kind].equals("")) {
									GameScreen2.drawOutlinedText(g, infoLabels[targets[i].kind],
											targets[i].positionX
													+ targets[i].drawOffsetX
													- GameScreen2.largeFont.stringWidth(infoLabels[targets[i].kind])
													/ 2,
											targets[i].positionY
													+ targets[i].drawOffsetY
													- targets[i].frameHeight
													+ labelOffsets[this.formationIndex]
													+ (itemNames[targets[i].kind].equals("") ? 0
															: GameScreen2.largeFont.getHeight()), enemyPhase ? 0xff
															: 0, GameScreen2.colorWhite, true);

								}
							}
						} else {
							for (int i = 0; i < targets.length; i++) {
								if (targets[i].selected) {
									continue;
								}
								if (!itemNames[i].equals("")) {
									GameScreen2.drawOutlinedText(g, itemNames[i],
											targets[i].positionX
													+ targets[i].drawOffsetX
													- GameScreen2.largeFont.stringWidth(itemNames[i])
													/ 2,
											targets[i].positionY
													+ targets[i].drawOffsetY
													- targets[i].frameHeight
													+ labelOffsets[this.formationIndex], enemyPhase ? GameScreen2.colorRed : 0, GameScreen2.colorWhite,
											true);
								}
								if (!infoLabels[i].equals("")) {
									GameScreen2.drawOutlinedText(g, infoLabels[i],
											targets[i].positionX
													+ targets[i].drawOffsetX
													- GameScreen2.largeFont.stringWidth(infoLabels[i])
													/ 2,
											targets[i].positionY
													+ targets[i].drawOffsetY
													- targets[i].frameHeight
													+ labelOffsets[this.formationIndex]
													+ (itemNames[i].equals("") ? 0
															: GameScreen2.largeFont.getHeight()), enemyPhase ? 0xff
															: 0, GameScreen2.colorWhite, true);
								}
							}
						}
					}
				} else {
					// This branch draws results on heroes. At action frame 1 the hit effect plays
					// unless the hero dodged, and a dodge shows "闪开" instead of a number.
					if (this.formationIndex == 1 && !deadLabels[selectedIndex2]) {
						heroes[selectedIndex2].shake(3);
					}
					if (deadLabels[selectedIndex2]) {
						GameScreen2.drawOutlinedText(g, "闪开", heroes[selectedIndex2].positionX + heroes[selectedIndex2].drawOffsetX
								- GameScreen2.largeFont.stringWidth("闪开") / 2, heroes[selectedIndex2].positionY
								+ heroes[selectedIndex2].drawOffsetY - heroes[selectedIndex2].frameHeight + labelOffsets[this.formationIndex], 0,
								GameScreen2.colorWhite, true);
					} else if (hitFlag) {
						for (int i = 0; i < heroes.length; i++) {
							if (heroes[i].health > 0) {
								GameScreen2.drawOutlinedText(g,
										new StringBuffer().append("-").append(heroDamage[selectedIndex2]).toString(),
										heroes[i].positionX
												+ heroes[i].drawOffsetX
												- GameScreen2.largeFont.stringWidth(new StringBuffer().append("")
														.append(heroDamage[selectedIndex2]).toString()) / 2, heroes[i].positionY
														+ heroes[i].drawOffsetY - heroes[i].frameHeight + labelOffsets[this.formationIndex], 0,
														flashing ? GameScreen2.colorRed : GameScreen2.colorWhite, true);
							}
						}
					} else {
						GameScreen2.drawOutlinedText(g, "-" + heroDamage[selectedIndex2], heroes[selectedIndex2].positionX
								+ heroes[selectedIndex2].drawOffsetX
								- GameScreen2.largeFont.stringWidth(new StringBuffer().append("")
										.append(heroDamage[selectedIndex2]).toString()) / 2, heroes[selectedIndex2].positionY
								+ heroes[selectedIndex2].drawOffsetY - heroes[selectedIndex2].frameHeight + labelOffsets[this.formationIndex], 0,
								flashing ? GameScreen2.colorRed : GameScreen2.colorWhite, true);
					}
				}
			}
			// hitCount picks which status line shows: 0 is poison damage (green 0xff00), 1 is HP
			// regained (red 0xff0000), 2 is MP regained (blue 0xff). The hero branch is used only
			// when actingEnemy is outside the enemy timer table.
			if (busy) {
				if (actingEnemy >= 0 && actingEnemy < enemyEffectTimers.length) {
					if (enemyEffectTimers[actingEnemy][effectSlot] > 0 && hitCount == 0) {
						GameScreen2.drawOutlinedText(g,
								new StringBuffer().append("中毒:-").append(enemyCounterDamage).toString(), enemies2[actingEnemy].positionX
								- GameScreen2.largeFont.stringWidth("闪开") / 2,
								enemies2[actingEnemy].positionY - enemies2[actingEnemy].frameHeight - labelOffsets[this.formationIndex], 0xff00,
								GameScreen2.colorWhite, true);
						enemies2[actingEnemy].shake(2);
					} else if (enemyHealFlag && hitCount == 1) {
						if (actingEnemy >= 0 && actingEnemy < enemies2.length) {
							GameScreen2.drawOutlinedText(g,
									new StringBuffer().append("生命:+").append(enemyHealAmount).toString(), enemies2[actingEnemy].positionX
									- GameScreen2.largeFont.stringWidth("闪开")
									/ 2,
									enemies2[actingEnemy].positionY - enemies2[actingEnemy].frameHeight - labelOffsets[this.formationIndex],
									0xff0000, GameScreen2.colorWhite, true);
						}
					} else if (enemyMpFlag && hitCount == 2) {
						GameScreen2.drawOutlinedText(g,
								new StringBuffer().append("法术:+").append(enemyMpAmount).toString(), enemies2[actingEnemy].positionX
								- GameScreen2.largeFont.stringWidth("闪开")
								/ 2, enemies2[actingEnemy].positionY - enemies2[actingEnemy].frameHeight - labelOffsets[this.formationIndex],
								0xff, GameScreen2.colorWhite, true);
					}
				} else if (actingHero >= 0) {
					if (heroEffectTimers[actingHero][effectSlot] > 0 && hitCount == 0) {
						GameScreen2.drawOutlinedText(g,
								new StringBuffer().append("中毒:-").append(heroCounterDamage).toString(), heroes[actingHero].positionX - GameScreen2.largeFont.stringWidth("闪开") / 2
								+ 10, heroes[actingHero].positionY - heroes[actingHero].frameHeight - labelOffsets[this.formationIndex], 0xff00,
								GameScreen2.colorWhite, true);
						heroes[actingHero].shake(2);
					} else if (flagC && hitCount == 1) {
						GameScreen2.drawOutlinedText(g,
								new StringBuffer().append("生命:+").append(heroHealAmount).toString(),
								heroes[actingHero].positionX
										- GameScreen2.largeFont.stringWidth("闪开")
										/ 2,
								heroes[actingHero].positionY - heroes[actingHero].frameHeight - labelOffsets[this.formationIndex], 0xff0000, GameScreen2.colorWhite, true);
					} else if (flagD && hitCount == 2) {
						GameScreen2.drawOutlinedText(g,
								new StringBuffer().append("法术:+").append(heroMpAmount).toString(),
								heroes[actingHero].positionX
										- GameScreen2.largeFont.stringWidth("闪开")
										/ 2,
								heroes[actingHero].positionY - heroes[actingHero].frameHeight - labelOffsets[this.formationIndex], 0xff, GameScreen2.colorWhite, true);
					}
				}
			}
			// Results of a hero action: targets are enemies unless heroPhase. debugMode2 chooses
			// name/info labels, otherwise damage numbers or "闪开" are shown.
			if (enemyDefeatPending) {
				Fighter[] targets = enemies2;
				if (heroPhase) {
					targets = heroes;
				}
				if (debugMode2) {
					if (allSelected) {
						if (heroPhase) {
							for (int i = 0; i < targets.length; i++) {
								if (targets[i].selected) {
									continue;
								}
								if (!itemNames[i].equals("")) {
									GameScreen2.drawOutlinedText(
											g, itemNames[i], targets[i].positionX - GameScreen2.measureText(itemNames[i], GameScreen2.largeFont) / 2,
											targets[i].positionY - targets[i].frameHeight + labelOffsets[this.formationIndex], heroPhase ? GameScreen2.colorRed : 0,
													GameScreen2.colorWhite, true);
								}
								if (!infoLabels[i].equals("")) {
									GameScreen2.drawOutlinedText(g, infoLabels[i], targets[i].positionX - GameScreen2.largeFont.stringWidth(infoLabels[i])
											/ 2,
											targets[i].positionY - targets[i].frameHeight + labelOffsets[this.formationIndex]
													+ (itemNames[i].equals("") ? 0
															: GameScreen2.largeFont.getHeight()), heroPhase ? 0xff : 0,
															GameScreen2.colorWhite, true);
								}
							}
						} else {
							for (int i = 0; i < targets.length; i++) {
								if (aliveFlags2[enemies2[i].kind]) {
									continue;
								}
								if (!itemNames[targets[i].kind]
										.equals("")) {
									GameScreen2.drawOutlinedText(g, itemNames[targets[i].kind],
											targets[i].positionX
													- GameScreen2.measureText(itemNames[targets[i].kind], GameScreen2.largeFont)
													/ 2, targets[i].positionY - targets[i].frameHeight + labelOffsets[this.formationIndex], heroPhase ? GameScreen2.colorRed : 0, GameScreen2.colorWhite, true);
								}
								if (!infoLabels[targets[i].kind]
										.equals("")) {
									GameScreen2.drawOutlinedText(g, infoLabels[targets[i].kind],
											targets[i].positionX
													- GameScreen2.largeFont.stringWidth(infoLabels[targets[i].kind])
													/ 2,
											targets[i].positionY
													- targets[i].frameHeight
													+ labelOffsets[this.formationIndex]
													+ (itemNames[targets[i].kind].equals("") ? 0
															: GameScreen2.largeFont.getHeight()), heroPhase ? 0xff : 0, GameScreen2.colorWhite,
															true);
								}
							}
						}
					} else {
						if (heroPhase) {
							if (!itemNames[focusIndex].equals("")) {
								GameScreen2.drawOutlinedText(g, itemNames[focusIndex],
										targets[focusIndex].positionX
												- GameScreen2.measureText(itemNames[focusIndex], GameScreen2.largeFont)
												/ 2,
										targets[focusIndex].positionY - targets[focusIndex].frameHeight
												+ labelOffsets[this.formationIndex], heroPhase ? GameScreen2.colorRed : 0, GameScreen2.colorWhite, true);
							}
							if (!infoLabels[focusIndex].equals("")) {
								GameScreen2.drawOutlinedText(g, infoLabels[focusIndex],
										targets[focusIndex].positionX
												- GameScreen2.largeFont.stringWidth(infoLabels[focusIndex])
												/ 2,
										targets[focusIndex].positionY
												- targets[focusIndex].frameHeight
												+ labelOffsets[this.formationIndex]
												+ (itemNames[focusIndex].equals("") ? 0
														: GameScreen2.largeFont.getHeight()), heroPhase ? 0xff : 0, GameScreen2.colorWhite,
														true);
							}
						} else {
							if (!itemNames[targets[focusIndex].kind].equals("")) {
								GameScreen2.drawOutlinedText(g, itemNames[targets[focusIndex].kind],
										targets[focusIndex].positionX
												- GameScreen2.measureText(itemNames[targets[focusIndex].kind], GameScreen2.largeFont)
												/ 2,
										targets[focusIndex].positionY - targets[focusIndex].frameHeight
												+ labelOffsets[this.formationIndex], heroPhase ? GameScreen2.colorRed : 0, GameScreen2.colorWhite, true);
							}
							if (!infoLabels[targets[focusIndex].kind]
									.equals("")) {
								GameScreen2.drawOutlinedText(g, infoLabels[targets[focusIndex].kind],
										targets[focusIndex].positionX
												- GameScreen2.largeFont.stringWidth(infoLabels[targets[focusIndex].kind])
												/ 2,
										targets[focusIndex].positionY
												- targets[focusIndex].frameHeight
												+ labelOffsets[this.formationIndex]
												+ (itemNames[targets[focusIndex].kind].equals("") ? 0
														: GameScreen2.largeFont.getHeight()),
														heroPhase ? 0xff : 0,
																GameScreen2.colorWhite, true
										);
							}
						}
					}
				} else {
					if (this.formationIndex == 1 && !deadLabels[enemies2[focusIndex].kind]) {
						enemies2[focusIndex].shake(3);
					}
					if (deadLabels[enemies2[focusIndex].kind]) {
						GameScreen2.drawOutlinedText(g, "闪开", enemies2[focusIndex].positionX
								- GameScreen2.largeFont.stringWidth("闪开") / 2,
								enemies2[focusIndex].positionY - enemies2[focusIndex].frameHeight - labelOffsets[this.formationIndex], 0,
								GameScreen2.colorWhite, true);
					} else if (hpMonsterFlag) {
						for (int i = 0; i < enemies2.length; i++) {
							// Area hits show each living enemy's own enemyDamage. Alive here means
							// baseAttack[id] > 0, the same array the HP bar reads as current HP.
							if (baseAttack[enemies2[i].kind] > 0) {
								GameScreen2.drawOutlinedText(g,
										new StringBuffer().append("-").append(enemyDamage[enemies2[i].kind]).toString(),
										enemies2[i].positionX
												- GameScreen2.largeFont.stringWidth(new StringBuffer().append("")
														.append(enemyDamage[enemies2[i].kind]).toString()) / 2,
										enemies2[i].positionY - enemies2[i].frameHeight
												+ labelOffsets[this.formationIndex], 0, flashing ? GameScreen2.colorRed : GameScreen2.colorWhite,
										true);
							}
						}
					} else {
						GameScreen2.drawOutlinedText(g, "-" + enemyDamage[enemies2[focusIndex].kind], enemies2[focusIndex].positionX
								- GameScreen2.largeFont.stringWidth(new StringBuffer().append("")
										.append(enemyDamage[enemies2[focusIndex].kind]).toString()) / 2,
								enemies2[focusIndex].positionY - enemies2[focusIndex].frameHeight
										+ labelOffsets[this.formationIndex], 0,
								flashing ? GameScreen2.colorRed : GameScreen2.colorWhite, true);
					}
				}
			}
			// The caption is rebuilt every frame. pendingSkill 999 gives the "使用" form with a
			// textLines6 name chosen by selectedSkillId. Any other value gives "释放" with
			// textLines8[currentId]. Enemy names come from GameText.heroNames by enemy id.
			if ((hitMode || attackMode2) && currentId != 999) {
				if (hitMode) {
					enemies2[activeSlots[0]].showAltFrame = true;
				}
				if (pendingSkill == 999) {
					if (hitMode) {
						currentText = new StringBuffer().append(BattleUtil.heroNames[enemies2[activeSlots[0]].kind])
								.append(" 使用 ")
								.append(GameScreen2.textLines6[selectedSkillId]).toString();
					} else {
						currentText = new StringBuffer().append(heroes[critical[0]].displayName)
								.append(" 使用 ")
								.append(GameScreen2.textLines6[selectedSkillId]).toString();
					}
				} else {
					if (hitMode) {
						currentText = new StringBuffer().append(BattleUtil.heroNames[enemies2[activeSlots[0]].kind])
								.append(" 释放 ").append(GameScreen2.textLines8[currentId]).toString();
					} else {
						currentText = new StringBuffer().append(heroes[critical[0]].displayName)
								.append(" 释放 ").append(GameScreen2.textLines8[currentId]).toString();
					}
				}
				drawAnimatedSprites(g);
			}
			if (!this.modalOpen) {
				if (frameImage != null) {
					g.drawImage(frameImage, 0, 220, 0);
					if (lastImage != null) {
						g.drawImage(lastImage, 0, 0, 0);
					}
				}
				if (enemies2 != null) {
					for (int i = 0; i < enemies2.length; i++) {
						// Only slots 0 to 2 have a layout, at x 16, 87 and 158, 71 px apart. Any
						// further enemies get no bars here.
						int y = 235;
						int id = enemies2[i].kind;
						if (i == 0) {
							if (extraImages != null && extraImages[0] != null) {
								g.drawImage(extraImages[0], 16, y, 0);
							}
							// The bar is 66 px wide and the covered part is painted in 14933726
							// from the right. Example: value 30 of 120 gives 66 - 16 = 50 px
							// covered, starting at x 82 - 50 = 32. maxHp[id] and
							// currentDefense[id] must be nonzero.
							int hpGap = 66 - baseAttack[id] * 66 / maxHp[id];
							int mpGap = 66 - defenseValues[id] * 66 / currentDefense[id];
							if (hpFrame != null) {
								g.drawImage(hpFrame, 16, 275, 0);
							}
							if (mpFrame != null) {
								g.drawImage(mpFrame, 16, 299, 0);
							}
							g.setColor(14933726);
							g.fillRect(82 - hpGap, 278, hpGap, 6);
							g.fillRect(82 - mpGap, 302, mpGap, 6);
							drawScore(g, new StringBuffer().append(padNumber(baseAttack[id], 4)).append("/").toString(), 16, 262);
							drawScore(g, padNumber(maxHp[id], 4), 46, 262);
							drawScore(g, new StringBuffer().append(padNumber(defenseValues[id], 4)).append("/").toString(), 16, 286);

							drawScore(g, padNumber(currentDefense[id], 4), 46, 286);
						}
						if (i == 1) {
							if (extraImages != null && extraImages[1] != null) {
								g.drawImage(extraImages[1], 87, y, 0);
							}
							int hpGap = 66 - baseAttack[id] * 66 / maxHp[id];
							int mpGap = 66 - defenseValues[id] * 66 / currentDefense[id];
							if (hpFrame != null) {
								g.drawImage(hpFrame, 87, 275, 0);
							}
							if (mpFrame != null) {
								g.drawImage(mpFrame, 87, 299, 0);
							}
							g.setColor(14933726);
							g.fillRect(153 - hpGap, 278, hpGap, 6);
							g.fillRect(153 - mpGap, 302, mpGap, 6);
							drawScore(g, new StringBuffer().append(padNumber(baseAttack[id], 4)).append("/").toString(), 85, 262);
							drawScore(g, padNumber(maxHp[id], 4), 125, 262);
							drawScore(g, new StringBuffer().append(padNumber(defenseValues[id], 4)).append("/").toString(), 85, 286);

							drawScore(g, padNumber(currentDefense[id], 4), 125, 286);
						}
						if (i == 2) {
							if (extraImages != null && extraImages[2] != null) {
								g.drawImage(extraImages[2], 158, y, 0);
							}
							int hpGap = 66 - baseAttack[id] * 66 / maxHp[id];
							int mpGap = 66 - defenseValues[id] * 66 / currentDefense[id];
							if (hpFrame != null) {
								g.drawImage(hpFrame, 158, 275, 0);
							}
							if (mpFrame != null) {
								g.drawImage(mpFrame, 158, 299, 0);
							}
							g.setColor(14933726);
							g.fillRect(224 - hpGap, 278, hpGap, 6);
							g.fillRect(224 - mpGap, 302, mpGap, 6);
							drawScore(g, new StringBuffer().append(padNumber(baseAttack[id], 4)).append("/").toString(), 158, 262);
							drawScore(g, padNumber(maxHp[id], 4), 198, 262);
							drawScore(g, new StringBuffer().append(padNumber(defenseValues[id], 4)).append("/").toString(), 158, 286);

							drawScore(g, padNumber(currentDefense[id], 4), 198, 286);
						}
					}
				}
				if (enemies2 != null) {
					for (int i = 0; i < enemies2.length; i++) {
						drawMarkers(g, enemies2[i].kind, i);
					}
				}
				if (null != heroes) {
					for (int i = 0; i < heroes.length; i++) {
						// Heroes pass i + 6 as the unit id, while enemies pass their own id.
						drawMarkers(g, i + 6, i);
					}
				}
				if (!modalOpen && null != effect && effect.isActive()) {
					if (this.battleBg != null) {
						g.drawImage(battleBg, 88, 61, 0);
					}
					if (backImage != null) {
						// The cursor moves 17 px per menu row from y 68. arrowFrames must hold at
						// least 6 images.
						g.drawImage(backImage, 99, 68 + effect.getSelectedIndex() * 17, 0);
					}
					if (this.arrowFrames != null) {
						for (int i = 0; i < 6; i++) {
							g.drawImage(arrowFrames[i], 108, 71 + i * 17, 0);
						}
					}
				}
				drawPortraits(g);
			}
			if (null != messageBox) {
				messageBox.paint(g);
			}
			if (currentText != null) {
				GameScreen2.drawOutlinedText(g, currentText, 10,
						(27 - GameScreen2.smallFont.getHeight()) / 2 + 2, 10066329, 0, true);
			}
			// The confirm box is drawn only while no target is selected (selectedIndex2 == -1).
			if (this.skillMenu != null && selectedIndex2 == -1) {
				skillMenu.paint(g);
			}
			if (this.battleActive && this.battleDialog != null) {
				this.battleDialog.paint(g);
			}
			// The prompt's lifetime is counted here in paint, by adding frameDelay each painted
			// frame. When it expires the box is dropped and, depending on pendingScreenState (30
			// or 31), the matching battle menu opens. The countdown only moves while frames are
			// painted.
			if (null != this.dialog) {
				this.dialog.paint(g);
				battleTick += GameScreen2.frameDelay;
				if (battleTick >= dialogDuration) {
					battleTick = 0;
					dialog = null;
					System.gc();
					if (pendingScreenState == 30 && effect != null) {
						effect.activate();
					}
					if (pendingScreenState == 31 && messageBox != null) {
						messageBox.activate();
					}
				}
			}
			break;
		}

		case 103:
			if (dialogueBox != null) {
				dialogueBox.paint(g);
				GameScreen2.drawPanel(g, 0, GameScreen2.screenHeight - 40, GameScreen2.screenWidth, 40, true, false);
				g.setClip(7, GameScreen2.screenHeight - 40, GameScreen2.screenWidth - 14, 40);
				g.setColor(0);
				// Marquee: while the text end would pass screenWidth - 15 it moves left 2 px per
				// frame, then jumps back to 10. The break leaves the whole case early. Example:
				// width 240, text 300 px wide gives 10 + 300 + 10 > 225, so it scrolls.
				String text = GameScreen2.textLines7[BattleUtil.battleShopItems[dialogueBox.getSelectedIndex()]];
				g.drawString(text, 12 + marqueeX, GameScreen2.screenHeight - 30, 0);
				if (marqueeX + GameScreen2.measureText(text, GameScreen2.smallFont) + 10 > GameScreen2.screenWidth - 15) {
					marqueeX -= 2;
					break;
				}
				marqueeX = 10;
			}
			break;

		case 120:
			GameScreen2.drawPanel(g, (GameScreen2.screenWidth - 120) / 2, GameScreen2.screenHeight / 2, 120, 30,
					true, false);
			g.setColor(0);
			g.drawString("短信发送中", (GameScreen2.screenWidth - GameScreen2.measureText("短信发送中", GameScreen2.smallFont)) / 2, GameScreen2.screenHeight / 2 + 5, 0);
			break;

		default:
			break;
		}

		// 上层：菜单、对话等界面
		switch (this.state) {
		case 0:
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			// The first image shows for 25 splash ticks, then the alternate one.
			if (bgImage != null && 25 > this.splashTimer) {
				g.drawImage(bgImage, (GameScreen2.screenWidth - this.bgImage.getWidth()) / 2, (GameScreen2.screenHeight - this.bgImage.getHeight()) / 2, 0);
			} else if (null != bgImageAlt) {
				g.drawImage(bgImageAlt, (GameScreen2.screenWidth - this.bgImageAlt.getWidth()) / 2, (GameScreen2.screenHeight - this.bgImageAlt.getHeight()) / 2, 0);
			}
			break;

		case 1:
			g.setColor(0);
			g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			GameScreen2.drawOutlinedText(g, "是否开启声音", GameScreen2.screenWidth - GameScreen2.measureText("是否开启声音", GameScreen2.smallFont) >> 1, GameScreen2.screenHeight - 20 >> 1, 0, 0xffffff, true);
			GameScreen2.drawOutlinedText(g, "是", 0, GameScreen2.screenHeight - GameScreen2.smallFont.getHeight() - 3, 0, 0xffffff, true);
			GameScreen2.drawOutlinedText(g, "否", GameScreen2.screenWidth - GameScreen2.measureText("否", GameScreen2.smallFont) - 3, GameScreen2.screenHeight - GameScreen2.smallFont.getHeight() - 3, 0, 0xffffff, true);
			break;

		case 2:
			if (144 > this.cutsceneFrame) {
				g.setColor(44783);
				if (introBg != null) {
					g.drawImage(introBg, 0, (GameScreen2.screenHeight - introBg.getHeight()) / 2, 0);
				}
			} else {
				g.setColor(0);
				g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			}
			if (animator2 != null) {
				animator2.draw(g, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2);
			}
			// Frames 131 to 144 fade to black, adding 20 alpha per frame and saturating at 255.
			// After frame 211 the same counter fades toward white by adding 0xFFFFFF to the colour
			// bits. paint does not reset fadeAlpha between the two fades.
			if (this.cutsceneFrame >= 131 && this.cutsceneFrame < 145) {
				if (20 + fadeAlpha > 255) {
					fadeAlpha = 255;
				} else {
					fadeAlpha += 20;
				}
				GameScreen2.blitPixels(g, (fadeAlpha << 24), 0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			}
			if (this.cutsceneFrame > 211) {
				if (20 + fadeAlpha > 255) {
					fadeAlpha = 255;
				} else {
					fadeAlpha += 20;
				}
				GameScreen2.blitPixels(g, (fadeAlpha << 24) + 0x00ff0000 + 0x0000ff00 + 0x000000ff, 0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			}
			// 30 px letterbox bars stay until frame 145, when the scene turns black.
			if (145 > this.cutsceneFrame) {
				g.setColor(0);
				g.fillRect(0, 0, GameScreen2.screenWidth, 30);
				g.fillRect(0, GameScreen2.screenHeight - 30, GameScreen2.screenWidth, 30);
			}
			g.setColor(255, 255, 255);
			g.drawString("跳过", GameScreen2.screenWidth - 40, GameScreen2.screenHeight - 20, 0);
			break;

		case 3:
		case 4:
		case 5:
			g.setColor(0);
			g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);

			if (this.imageBackground != null) {
				g.drawImage(imageBackground, (GameScreen2.screenWidth - imageBackground.getWidth()) / 2, 40, 0);
			}
			// The clip shows the bar from x 61 to 12 px past frameTimer, where the second
			// imageTiles copy is drawn, so the bar grows as frameTimer rises.
			g.setClip(61, 210, this.frameTimer - 61 + 12, 42);
			if (centerImage != null) {
				for (int i = 0; 4 > i; i++) {
					g.drawImage(centerImage, 61 + 32 * i, 215, 0);
				}
			}
			if (frameImages != null) {
				g.drawImage(frameImages[iconFrame], 84, 224, 0);
			}
			if (imageTiles != null) {
				g.drawImage(imageTiles, 61, 210, 0);
				g.drawImage(imageTiles, this.frameTimer, 210, 0);
			}
			g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			if (20 < super.frameCounter) {
				if (buttonImage != null) {
					g.drawImage(buttonImage, 40 - menuUpTicks, 224, 0);
					// The same button image is drawn a second time through drawImageRegion, at the
					// opposite side.
					GameScreen2.drawImageRegion(g, buttonImage, 183 + menuDownTicks, 224, 16, 18, 0, 1, 2);
				}
				if (this.colorMap != null) {
					for (int i = 0; this.colorMap.length > i; i++) {
						if (effectFrames != null) {
							// colorMap rows are frame index, x, y and x offset. Each row's frame
							// index must be valid in effectFrames.
							g.drawImage(effectFrames[this.colorMap[i][0]], this.colorMap[i][1] + this.colorMap[i][3], this.colorMap[i][2], 0);
						}
					}
				}
			}
			if (this.state == 4 && this.extraMenu != null) {
				extraMenu.paint(g);
			}
			// Drawn last so the top 40 px and bottom 41 px mask anything that slid outside the
			// middle band.
			g.setColor(0);
			g.fillRect(0, 0, GameScreen2.screenWidth, 40);
			g.fillRect(0, GameScreen2.screenHeight - 41, GameScreen2.screenWidth, 41);
			break;

		case 6:
			GameScreen2.drawPanel(g, 0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight, true, false);
			// The clip keeps scrolled help lines, 22 px apart, inside the panel border.
			g.setClip(5, 8, GameScreen2.screenWidth - 6, GameScreen2.screenHeight - 16);
			g.setColor(0);
			if (null != creditLines) {
				for (int i = 0; i < creditLines.length; i++) {
					g.drawString(creditLines[i], 8, 8 + 22 * i + this.creditScroll, 0);
				}
			}
			g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			g.drawImage(arrowImages[0], GameScreen2.screenWidth - 10, 5, 0);
			g.drawImage(arrowImages[1], GameScreen2.screenWidth - 10, GameScreen2.screenHeight - 10, 0);
			g.drawString("返回", GameScreen2.screenWidth - 45, GameScreen2.screenHeight - 35, 0);
			break;

		case 7:
			GameScreen2.drawPanel(g, 0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight, true, false);

			g.setClip(5, 8, GameScreen2.screenWidth - 6, GameScreen2.screenHeight - 16);

			g.setColor(0);
			if (null != this.creditLines) {
				for (int i = 0; i < this.creditLines.length; i++) {
					g.drawString(creditLines[i], 8, 8 + 22 * i + this.creditScroll, 0);
				}
			}
			g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			g.drawImage(arrowImages[0], GameScreen2.screenWidth - 10, 5, 0);
			g.drawImage(arrowImages[1], GameScreen2.screenWidth - 10, GameScreen2.screenHeight - 10, 0);
			g.drawString("返回", GameScreen2.screenWidth - 45, GameScreen2.screenHeight - 35, 0);
			break;

		case 10:
			g.setColor(0);
			g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			if (super.cursor <= 0) {
				break;
			}
			// 加载进度条宽度
			int clipWidth = GameScreen2.selectedIndex * 93 / super.cursor;
			if (clipWidth > 93) {
				clipWidth = 93;
			}
			if (null != GameScreen2.entries) {
				// Clip width +12 keeps the end cap drawn at 72 + clipWidth visible.
				g.setClip(66, 150, clipWidth + 12, 32);
				if (loadImageA != null) {
					g.drawImage(loadImageA, 66, 150, 0);
				}
				if (loadImageB != null) {
					g.drawImage(loadImageB, 72 + clipWidth, 150, 0);
				}
			}
			break;

		case 21:
			if (awaitingInput) {
				g.setColor(0);
				g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			}
			GameScreen2.drawPanel(g, 1, GameScreen2.screenHeight - 69, GameScreen2.screenWidth - 4, 60, true, true);
			if (dialogPortrait != null) {
				// The clip keeps the portrait inside its own box directly above the panel.
				g.setClip(3, GameScreen2.screenHeight - 69 - dialogPortrait.getHeight(), dialogPortrait.getWidth(),
						dialogPortrait.getHeight());
				g.drawImage(dialogPortrait, 3, GameScreen2.screenHeight - 69 - dialogPortrait.getHeight(), 0);
			}
			g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			int number = 0;
			if (dialogLines != null) {
				// 每次最多显示两行
				for (int i = dialogLineIndex; i < dialogLines.length; i++) {
					GameScreen2.drawOutlinedText(g, dialogLines[i], 9,
							GameScreen2.screenHeight - 69 + 7 + 25 * (i - dialogLineIndex), 0, dialogColor, true);
					number++;
					if (number >= 2) {
						break;
					}
				}
			}
			GameScreen2.drawImageAt(g, backgroundImage2, GameScreen2.screenWidth - 20, GameScreen2.screenHeight - 20);
			break;

		case 22:
			if (dialog != null) {
				if (awaitingInput) {
					g.setColor(0);
					g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
				}
				if (messages.length > 0) {
					dialog.paint(g);
					if (dialogDuration <= 0) {
						return;
					}
				}
			}
			break;

		case 23:
			break;

		case 24:
			g.setColor(0);
			g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			// For the first 30 ticks the header slides introStep px per painted frame. Its speed
			// follows the repaint rate, and 111 px bars top and bottom leave a narrow window.
			if (introTicks < 30) {
				switch (introDir) {
				case 0:
					introY -= introStep;
					break;
				case 1:
					introY += introStep;
					break;
				default:
					break;
				}
				g.drawImage(headerImage, 0, introY, 0);
				g.setColor(0);
				g.fillRect(0, 0, GameScreen2.screenWidth, 111);
				g.fillRect(0, GameScreen2.screenHeight - 111, GameScreen2.screenWidth, 111);
			} else {
				g.drawImage(headerImage, 0, 80, 0);
				if (introFrame > 3 && introMode > 0) {
					// Particles rise 3 px and drift 1 px right per frame. When one passes above y
					// 80, the header top, it jumps back to its base point.
					for (int i = 0; i < particleX.length; i++) {
						if (particleY[i] < 80) {
							particleY[i] = particleBaseY[i];
							particleX[i] = particleBaseX[i];
						} else {
							particleY[i] -= 3;
							particleX[i]++;
						}
						GameScreen2.drawImageRegion(g, effectImage, particleX[i], particleY[i], 7, 7,
								particleKind[i], 3, 0);
					}
				}
				g.setColor(0);
				// After tick 30 the black bars shrink 3 px per tick toward the edges. At tick 40
				// each still covers screenHeight / 2 - 30.
				g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight / 2 - (introTicks - 30) * 3);
				g.fillRect(0, GameScreen2.screenHeight / 2 + (introTicks - 30) * 3, GameScreen2.screenWidth, GameScreen2.screenHeight / 2 - (introTicks - 30) * 3);
			}
			g.setColor(255, 255, 255);
			g.drawString("继续", GameScreen2.screenWidth - GameScreen2.measureText("继续", GameScreen2.smallFont), GameScreen2.screenHeight - 22, 0);
			break;

		case 25:
			if (this.chooseMenu != null) {
				chooseMenu.paint(g);
			}
			g.setColor(0);
			// Labels for the first four options sit above the menu, the rest below, 30 px apart
			// per option.
			if (chooseMenu.getSelectedIndex() < 4) {
				GameScreen2.drawOutlinedText(g, BattleUtil.menuLabels[chooseMenu.getSelectedIndex()],
						chooseMenu.getOriginX() - 10 + chooseMenu.getSelectedIndex() * 30,
						chooseMenu.getOriginY() - 22, 0, 0xffffff, true);
			} else {
				GameScreen2.drawOutlinedText(g, BattleUtil.menuLabels[chooseMenu.getSelectedIndex()],
						chooseMenu.getOriginX() - 10 + (chooseMenu.getSelectedIndex() - 4) * 30,
						chooseMenu.getOriginY() + chooseMenu.contentHeight(), 0, 0xffffff, true);
			}
			break;

		case 26:
			if (systemMenu != null) {
				systemMenu.paint(g);
			}
			break;

		case 27:
			g.setColor(GameScreen2.panelColor);
			g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			// 未选中的分页标签
			switch (this.equipTab) {
			case 0:
				drawPanelFrame(g, 93, 0, 90, 40);
				drawPanelFrame(g, 63, 0, 90, 40);
				drawPanelFrame(g, 33, 0, 90, 40);
				g.setColor(0);
				g.drawString("装", 95, 10, 0);
				g.drawString("材", 125, 10, 0);
				g.drawString("石", 155, 10, 0);
				break;

			case 1:
				drawPanelFrame(g, 93, 0, 90, 40);
				drawPanelFrame(g, 63, 0, 90, 40);
				drawPanelFrame(g, 3, 0, 90, 40);
				g.setColor(0);
				g.drawString("道", 12, 10, 0);
				g.drawString("材", 125, 10, 0);
				g.drawString("石", 155, 10, 0);
				break;

			case 2:
				drawPanelFrame(g, 93, 0, 90, 40);
				drawPanelFrame(g, 3, 0, 90, 40);
				drawPanelFrame(g, 33, 0, 90, 40);
				g.setColor(0);
				g.drawString("道", 12, 10, 0);
				g.drawString("装", 42, 10, 0);
				g.drawString("石", 155, 10, 0);
				break;

			case 3:
				drawPanelFrame(g, 3, 0, 90, 40);
				drawPanelFrame(g, 33, 0, 90, 40);
				drawPanelFrame(g, 63, 0, 90, 40);
				g.setColor(0);
				g.drawString("道", 12, 10, 0);
				g.drawString("装", 42, 10, 0);
				g.drawString("材", 72, 10, 0);
				break;

			default:
				break;
			}
			GameScreen2.drawPanel(g, 0, 30, GameScreen2.screenWidth, GameScreen2.screenHeight - 50, true, false);
			// 当前选中的分页标签
			switch (this.equipTab) {
			case 0:
				drawPanelFrame(g, 3, 0, 90, 40);
				g.setColor(0);
				g.drawString(BattleUtil.categoryNames[equipTab], 12, 10, 0);
				break;

			case 1:
				drawPanelFrame(g, 33, 0, 90, 40);
				g.setColor(0);
				g.drawString(BattleUtil.categoryNames[equipTab], 42, 10, 0);
				break;

			case 2:
				drawPanelFrame(g, 63, 0, 90, 40);
				g.setColor(0);
				g.drawString(BattleUtil.categoryNames[equipTab], 72, 10, 0);
				break;

			case 3:
				drawPanelFrame(g, 93, 0, 90, 40);
				g.setColor(0);
				g.drawString(BattleUtil.categoryNames[equipTab], 102, 10, 0);
				break;

			default:
				break;
			}
			if (equipList != null) {
				equipList.paint(g);
			}
			g.drawImage(arrowImages[0], GameScreen2.screenWidth - 10, 40, 0);
			g.drawImage(arrowImages[1], GameScreen2.screenWidth - 10, 265, 0);
			// The gold box is sized from the digit count at 8 px per digit. Example: 1234 gives 32
			// px of digits plus 25.
			int digits = new StringBuffer().append("").append(gold).toString().length();
			GameScreen2.drawPanel(g,
					GameScreen2.screenWidth - 7 - (digits << 3) - 20,
					GameScreen2.screenHeight - 80, 5 + (digits << 3) + 20, 40, true, false);

			drawScore(g, new StringBuffer().append("").append(gold).toString(), GameScreen2.screenWidth - 5 - (digits << 3),
					GameScreen2.screenHeight - 80 + 15);

			if (goldIcon != null) {
				g.drawImage(goldIcon, GameScreen2.screenWidth - 5 - (digits << 3) - 15, GameScreen2.screenHeight - 80 + 10,
								0);
			}
			GameScreen2.drawPanel(g, 0, GameScreen2.screenHeight - 40, GameScreen2.screenWidth, 40, true,
					false);
			// The description line is shown only if the selected row has a non-negative equipStats
			// id. Page 1 scrolls marqueeText, the others scroll the textLines7 entry.
			if (equipStats != null && equipStats[equipList.getSelectedIndex()][0] >= 0) {
				g.setClip(7, GameScreen2.screenHeight - 40, GameScreen2.screenWidth - 14, 40);

				g.setColor(0);
				if (this.equipTab != 1) {
					g.drawString(GameScreen2.textLines7[equipStats[equipList.getSelectedIndex()][0]], 12 + marqueeX,
							GameScreen2.screenHeight - 30, 0);
					if (marqueeX + GameScreen2.measureText(GameScreen2.textLines7[equipStats[equipList.getSelectedIndex()][0]], GameScreen2.smallFont) + 10 > GameScreen2.screenWidth - 15) {
						marqueeX -= 2;
					} else {
						marqueeX = 10;
					}
				} else {
					g.drawString(marqueeText, 12 + marqueeX, GameScreen2.screenHeight - 30, 0);
					if (marqueeX + GameScreen2.measureText(marqueeText, GameScreen2.smallFont) + 10 > GameScreen2.screenWidth - 15) {
						marqueeX -= 2;
					} else {
						marqueeX = 10;
					}
				}
			}
			g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			if (dialogMenu != null) {
				dialogMenu.paint(g);
			}
			break;

		case 28:
			GameScreen2.drawPanel(g, 0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight, true, false);
			for (int i = 0; i < roleIcons.length; i++) {
				if (i == pageIndex) {
					GameScreen2.drawPanel(g, 6 + i * 30, 6, this.roleIcons[pageIndex].getWidth() + 8,
							this.roleIcons[pageIndex].getHeight() + 8, false, false);
				}
				GameScreen2.drawImageAt(g, roleIcons[i], 10 + i * 30, 10);
			}

			g.setColor(0);
			g.drawString(BattleUtil.heroNames[pageHero], 98, 5, 0);
			g.setColor(0);
			for (int i = 0; i < slotIcons.length; i++) {
				if (i == this.equipListMenu.getSelectedIndex()) {
					drawEdgeBar(g, 120, 41 + 22 * i, 110);
				}
				g.setColor(0);
				g.drawImage(slotIcons[i], 125, 45 + 22 * i, 0);

				g.drawString(equipListMenu.itemNames[i], 140, 45 + 22 * i, 0);
			}
			if (this.recipePicker != null) {
				// statColor and statValue take indices 0 HP, 1 MP, 2 attack, 3 defense, 4 agility,
				// 5 hit, 6 dodge, 7 crit. The display order differs, so crit is asked for with 7
				// before hit and dodge.
				int color = statColor(0);
				int offsetX = 0;
				int offsetY = 0;
				g.setColor(color);
				// Anchor 20 is Graphics.TOP | Graphics.LEFT.
				g.drawString(new StringBuffer().append("生命 ").append(describeStat(0)).toString(), 5, 45, 20);
				g.setColor(statColor(1));

				g.drawString(new StringBuffer().append("法术 ").append(describeStat(1)).toString(), 5, 65, 20);
				g.setColor(statColor(2));

				g.drawString(new StringBuffer().append("攻击 ").append(describeStat(2)).toString(), 5, 85, 20);
				g.setColor(statColor(3));

				g.drawString(new StringBuffer().append("防御 ").append(describeStat(3)).toString(), 5, 105, 20);
				g.setColor(statColor(4));

				g.drawString(new StringBuffer().append("敏捷 ").append(describeStat(4)).toString(), 5, 125, 20);
				g.setColor(statColor(7));

				g.drawString(new StringBuffer().append("暴击 ").append(describeStat(7)).append("%").toString(), 5, 145, 20);
				g.setColor(statColor(5));

				g.drawString(new StringBuffer().append("命中 ").append(describeStat(5)).append("%").toString(), 5, 165, 20);
				g.setColor(statColor(6));

				g.drawString(new StringBuffer().append("闪避 ").append(describeStat(6)).append("%").toString(), 5, 185, 20);
				this.recipePicker.paint(g);
			} else {
				// With no detail menu open, the plain stats are shown without compare colours.
				g.setColor(0);
				g.drawString(new StringBuffer().append("生命 ").append(maxHp[pageHero]).toString(), 5, 45, 20);

				g.drawString(new StringBuffer().append("法术 ").append(currentDefense[pageHero]).toString(), 5, 65, 20);

				g.drawString(new StringBuffer().append("攻击 ").append(attack[pageHero]).toString(), 5, 85, 20);

				g.drawString(new StringBuffer().append("防御 ").append(agility2[pageHero]).toString(), 5, 105, 20);

				g.drawString(new StringBuffer().append("敏捷 ").append(agility[pageHero]).toString(), 5, 125, 20);

				g.drawString(new StringBuffer().append("暴击 ").append(formatTenths(critRate[pageHero], 1)).append("%").toString(), 5, 145, 20);

				g.drawString(new StringBuffer().append("命中 ").append(formatTenths(hitRate[pageHero], 1)).append("%").toString(), 5, 165, 20);

				g.drawString(new StringBuffer().append("闪避 ").append(formatTenths(attackValues[pageHero], 1)).append("%").toString(), 5, 185, 20);
			}
			if (equipConfirmMenu != null) {
				equipConfirmMenu.paint(g);
			}
			break;

		case 29:
			this.choiceMenu.paint(g);
			GameScreen2.drawPanel(g, listBox.originX - 2, listBox.originY - 2, listBox.cellWidth * listBox.columns + 12, 25 * listBox.rows + 4, true, true);

			int x2 = listBox.originX;
			int y2 = listBox.originY;
			g.setColor(0);
			// The highlight follows detailSelected relative to detailScroll. Rows from
			// detailSelected over the selected entry's length are drawn blue (0xff).
			drawEdgeBar(g, x2, y2 + 25 * (detailSelected - this.detailScroll), listBox.cellWidth + 8);
			int x3 = listBox.originX + 20;
			int y3 = listBox.originY + 2;
			for (int i = this.detailScroll; i < this.detailScroll + listBox.rows && i < detailLines.length; i++) {
				g.setColor(0);
				if (i >= detailSelected && i < detailSelected + listEntries[listBox.getSelectedIndex()].length) {
					g.setColor(0xff);
				}
				g.drawString(detailLines[i], x3, y3 + 25 * (i - this.detailScroll), 0);
			}
			break;

		case 33:
			GameScreen2.drawPanel(g, 0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight, true, false);
			if (helpPanel != null) {
				helpPanel.paint(g);
			}
			g.setColor(0);
			if (descLines != null) {
				g.setClip(0, 10, 120, GameScreen2.screenHeight - 15);
				for (int i = 0; i < descLines.length; i++) {
					g.drawString(descLines[i], 10, 10 + i * 23 + helpOffset, 0);
				}

				if (descOverflow) {
					// Scrollable task text moves up 2 px per frame. Once the last line has passed
					// its mark (screenHeight - 15 - lines * 23) the offset wraps back to 5.
					if (helpOffset <= GameScreen2.screenHeight - 15 - descLines.length * 23) {
						helpOffset = 5;
					} else {
						helpOffset -= 2;
					}
				}
			}
			break;

		case 34:
			GameScreen2.drawPanel(g, 0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight, true, false);
			for (int i = 0; i < roleIcons.length; i++) {
				if (i == pageIndex) {
					GameScreen2.drawPanel(g, 25 + i * 30, 16, roleIcons[pageIndex].getWidth() + 8,
							roleIcons[pageIndex].getHeight() + 8, false, false);
				}
				GameScreen2.drawImageAt(g, roleIcons[i], 29 + i * 30, 20);
			}

			g.setColor(0);
			g.drawString(BattleUtil.heroNames[pageHero], 119, 16, 0);
			g.drawString(new StringBuffer().append("等级  ").append(dropCounts[pageHero]).toString(), 119, 38, 0);

			g.drawString(new StringBuffer().append("生命 ").append(baseAttack[pageHero]).append("/")
					.append(maxHp[pageHero]).toString(), 15, 60, 0);

			g.drawString(new StringBuffer().append("法术 ").append(defenseValues[pageHero]).append("/")
					.append(currentDefense[pageHero]).toString(), 15, 82, 0);
			g.drawString(new StringBuffer().append("攻击 ").append(attack[pageHero]).toString(), 140, 60, 0);
			g.drawString(new StringBuffer().append("防御 ").append(agility2[pageHero]).toString(), 140, 82, 0);
			g.drawString(new StringBuffer().append("敏捷 ").append(agility[pageHero]).toString(), 15, 104, 0);
			g.drawString(new StringBuffer().append("命中 ").append(formatTenths(hitRate[pageHero], 1)).append("%").toString(), 15, 126, 0);
			g.drawString(new StringBuffer().append("暴击 ").append(formatTenths(critRate[pageHero], 1)).append("%").toString(), 140, 104, 0);
			g.drawString(new StringBuffer().append("闪避 ").append(formatTenths(attackValues[pageHero], 1)).append("%").toString(), 140, 126, 0);
			g.drawString(new StringBuffer().append("经验： ").append(expCurrent[pageHero]).append(" / ")
					.append(blockCounts[pageHero]).toString(), 15, 148, 0);
			g.drawImage(slotIcons[0], 15, 170, 0);
			g.drawImage(slotIcons[1], 15, 192, 0);
			g.drawImage(slotIcons[5], 15, 214, 0);
			g.drawImage(slotIcons[6], 15, 236, 0);
			g.drawImage(slotIcons[2], 125, 170, 0);
			g.drawImage(slotIcons[3], 125, 192, 0);
			g.drawImage(slotIcons[4], 125, 214, 0);
			g.drawImage(slotIcons[7], 125, 236, 0);
			// A negative id in equipEffects[slot][part][0] means nothing equipped. Slots 3 to 5
			// then show named default gear instead of "未装备". Left column parts are 0, 1, 5, 6 and
			// right column parts are 2, 3, 4, 7, each with the slotIcons icon of the same index.
			if (equipTable[pageHero][0][0] >= 0) {
				g.drawString(GameScreen2.textLines4[equipTable[pageHero][0][0]], 30, 170, 0);
			} else {
				switch (pageHero) {
				case 3:
					g.drawString("月牙大刀",
							30, 170, 0);
					break;

				case 4:
					g.drawString("霹雳火轮圈",
							30, 170, 0);
					break;

				case 5:
					g.drawString("雌雄双股剑",
							30, 170, 0);
					break;

				default:
					g.drawString("未装备", 30, 170, 0);
					break;
				}
			}
			if (equipTable[pageHero][1][0] >= 0) {
				g.drawString(GameScreen2.textLines4[equipTable[pageHero][1][0]], 30, 192, 0);
			} else {
				switch (pageHero) {
				case 3:
					g.drawString("精铁盔",
							30, 192, 0);
					break;

				case 4:
					g.drawString("花纹发带", 30, 192, 0);
					break;

				case 5:
					g.drawString("精铁盔",
							30, 192, 0);
					break;

				default:
					g.drawString("未装备", 30, 192, 0);
					break;
				}
			}
			if (equipTable[pageHero][5][0] >= 0) {
				g.drawString(GameScreen2.textLines4[equipTable[pageHero][5][0]], 30, 214, 0);
			} else {
				switch (pageHero) {
				case 3:
					g.drawString("锁链护腕",
							30, 214, 0);
					break;

				case 4:
					g.drawString("朱雀护腕",
							30, 214, 0);
					break;

				case 5:
					g.drawString("锁链护腕",
							30, 214, 0);
					break;

				default:
					g.drawString("未装备", 30, 214, 0);
					break;
				}
			}
			if (equipTable[pageHero][6][0] >= 0) {
				g.drawString(GameScreen2.textLines4[equipTable[pageHero][6][0]], 30, 236, 0);
			} else {
				g.drawString("未装备", 30, 236, 0);
			}

			if (equipTable[pageHero][2][0] >= 0) {
				g.drawString(GameScreen2.textLines4[equipTable[pageHero][2][0]], 140, 170, 0);
			} else {
				switch (pageHero) {
				case 3:
					g.drawString("精铁甲",
							140, 170, 0);
					break;

				case 4:
					g.drawString("红萝衣",
							140, 170, 0);
					break;

				case 5:
					g.drawString("护身衣",
							140, 170, 0);
					break;

				default:
					g.drawString("未装备", 140, 170, 0);
					break;
				}
			}
			if (equipTable[pageHero][3][0] >= 0) {
				g.drawString(GameScreen2.textLines4[equipTable[pageHero][3][0]], 140, 192, 0);
			} else {
				switch (pageHero) {
				case 3:
					g.drawString("精铁腿铠",
							140, 192, 0);
					break;

				case 4:
					g.drawString("皮制腿铠",
							140, 192, 0);
					break;

				case 5:
					g.drawString("链甲腿铠",
							140, 192, 0);
					break;

				default:
					g.drawString("未装备", 140, 192, 0);
					break;
				}
			}
			if (equipTable[pageHero][4][0] >= 0) {
				g.drawString(GameScreen2.textLines4[equipTable[pageHero][4][0]], 140, 214, 0);
			} else {
				switch (pageHero) {
				case 3:
					g.drawString("铁甲战靴",
							140, 214, 0);
					break;

				case 4:
					g.drawString("飞翼靴",
							140, 214, 0);
					break;

				case 5:
					g.drawString("护国靴",
							140, 214, 0);
					break;

				default:
					g.drawString("未装备", 140, 214, 0);
					break;
				}
			}
			if (equipTable[pageHero][7][0] >= 0) {
				g.drawString(GameScreen2.textLines4[equipTable[pageHero][7][0]], 140, 236, 0);
			} else {
				g.drawString("未装备", 140, 236, 0);
			}
			break;

		case 35:
			if (socketEquipMenu != null) {
				socketEquipMenu.paint(g);
			}
			if (this.plainEquipMenu != null) {
				plainEquipMenu.paint(g);
			}
			if (itemActionMenu != null) {
				itemActionMenu.paint(g);
			}
			if (specialItemMenu != null) {
				specialItemMenu.paint(g);
			}
			if (materialActionMenu != null) {
				materialActionMenu.paint(g);
			}
			if (gemActionMenu != null) {
				gemActionMenu.paint(g);
			}
			if (heroSelectMenu != null) {
				heroSelectMenu.paint(g);
			}
			if (detailMenu != null) {
				detailMenu.paint(g);
			}
			break;

		case 37:
			if (confirmMenu != null) {
				confirmMenu.paint(g);
				// 物品提示框
				GameScreen2.drawPanel(g, 0, GameScreen2.screenHeight - 40, GameScreen2.screenWidth, 40, true, false);
				g.setClip(7, GameScreen2.screenHeight - 40, GameScreen2.screenWidth - 14, 40);

				g.setColor(0);
				g.drawString(GameScreen2.textLines7[gemChoices[confirmMenu.getSelectedIndex()][0]], 12 + marqueeX, GameScreen2.screenHeight - 30, 0);
				// Overflow here is estimated as 19 px per character, not measured, and the reset
				// position is 5.
				if (marqueeX + GameScreen2.textLines7[gemChoices[confirmMenu.getSelectedIndex()][0]].length() * 19 > GameScreen2.screenWidth - 20) {
					marqueeX -= 2;
				} else {
					marqueeX = 5;
				}
			}
			g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			if (gemConfirmMenu != null) {
				gemConfirmMenu.paint(g);
			}
			break;

		case 39:
			GameScreen2.drawPanel(g, 0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight, true, false);
			GameScreen2.drawPanel(g, 2, 40, 240, 200, true, false);

			g.setColor(0);
			for (int i = equipPurchaseMenu.scrollRow; i < equipPurchaseMenu.scrollRow + equipPurchaseMenu.rows; i++) {
				if (i >= equipPurchaseMenu.itemNames.length) {
					continue;
				}
				if (i == equipPurchaseMenu.getSelectedIndex()) {
					drawEdgeBar(g, 6, 25 * (i - equipPurchaseMenu.scrollRow) + 45, 230);
				}
				g.setColor(0);

				g.drawString(GameScreen2.textLines6[this.itemIds2[i]], 13, 25 * (i - equipPurchaseMenu.scrollRow) + 47, 0);

				g.drawString(new StringBuffer().append("").append(GameScreen2.getMapTile3(this.itemIds2[i], 3)).toString(),
						220
								- GameScreen2.measureText(new StringBuffer().append("")
										.append(GameScreen2.getMapTile3(this.itemIds2[i], 3)).toString(),
										GameScreen2.smallFont), 25 * (i - equipPurchaseMenu.scrollRow) + 47, 0);
			}

			g.drawString("物品购入", 9, 10, 20);

			g.drawString(new StringBuffer().append("金币：").append(gold).toString(), 80, 3, 20);
			if (listResult2 != -1) {
				// buyCount is refreshed here during paint from the quantity column ([1]) of the
				// table that matches the item category. With no selection (listResult2 == -1) it
				// is 0.
				switch (this.battleAction) {
				case 0:
				case 1:
				case 5:
				case 6:
				case 7:
				case 9:

					g.drawString(new StringBuffer().append("数量：").append(this.itemBag[listResult2][1]).toString(), 80, 20, 20);
					buyCount = this.itemBag[listResult2][1];
					break;

				case 2:
				case 4:

					g.drawString(new StringBuffer().append("数量：").append(this.listF[listResult2][1]).toString(), 80, 20, 20);
					buyCount = this.listF[listResult2][1];
					break;

				case 3:

					g.drawString(new StringBuffer().append("数量：").append(this.gemBag[listResult2][1]).toString(), 80, 20, 20);
					buyCount = this.gemBag[listResult2][1];
					break;

				case 8:

					g.drawString(new StringBuffer().append("数量：").append(this.materialCounts[listResult2][1]).toString(), 80, 20, 20);

					buyCount = this.materialCounts[listResult2][1];
					break;

				default:
					break;
				}
			} else {
				g.drawString("数量：0", 80, 20, 20);
				buyCount = 0;
			}
			selectionX++;
			// Every 10 painted frames the description steps one 22 px line, but only if it has
			// more than 3 lines. It returns to the top once the last 3 are visible. Example: 5
			// lines gives scrollIndex 0, 1, 2, 0.
			if (selectionX % 10 == 0) {
				int length = 0;
				if ((length = GameScreen2.wrapText(GameScreen2.textLines7[this.itemIds2[equipPurchaseMenu.getSelectedIndex()]], GameScreen2.screenWidth - 35).length) - 3 > 0 && this.scrollIndex + 3 < length) {
					scrollIndex++;
				} else {
					scrollIndex = 0;
				}
			}
			g.setClip(6, 240, 240, 80);
			GameScreen2.drawWrappedText(g, GameScreen2.textLines7[this.itemIds2[equipPurchaseMenu.getSelectedIndex()]], 6, 240 - scrollIndex * 22, GameScreen2.screenWidth - 35);
			g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			break;

		case 40:
			GameScreen2.drawPanel(g, 0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight, true, false);
			GameScreen2.drawPanel(g, 2, 35, 240, 200, true, false);

			g.setColor(0X505050);
			for (int i = itemMenu.scrollRow; i < itemMenu.scrollRow + itemMenu.rows; i++) {
				if (i >= itemMenu.itemNames.length) {
					continue;
				}
				if (i == itemMenu.getSelectedIndex()) {
					drawEdgeBar(g, 6, 25 * (i - itemMenu.scrollRow) + 39, 230);
				}
				g.setColor(0);

				// 可装备的角色
				String temp = new String();
				int wearer;
				// The wearer code lists hero numbers 1 to 3 as digits, e.g. 13 is heroes 1 and 3
				// and 123 is everyone. An unknown code leaves empty parentheses.
				switch (wearer = GameScreen2.getMapTile2(this.itemIds2[i], 2)) {
				case 1:
					temp = BattleUtil.heroNames[0].substring(0, 1);
					break;

				case 2:
					temp = BattleUtil.heroNames[1].substring(0, 1);
					break;

				case 3:
					temp = BattleUtil.heroNames[2].substring(0, 1);
					break;

				case 12:
					temp = new StringBuffer().append(BattleUtil.heroNames[0].substring(0, 1)).append("/")
							.append(BattleUtil.heroNames[1].substring(0, 1)).toString();
					break;

				case 13:
					temp = new StringBuffer().append(BattleUtil.heroNames[0].substring(0, 1)).append("/")
							.append(BattleUtil.heroNames[2].substring(0, 1)).toString();
					break;

				case 23:
					temp = new StringBuffer().append(BattleUtil.heroNames[1].substring(0, 1)).append("/")
							.append(BattleUtil.heroNames[2].substring(0, 1)).toString();

					break;

				case 123:
					temp = "全体";
					break;
				default:

					break;

				}
				g.drawString(new StringBuffer().append(GameScreen2.textLines4[this.itemIds2[i]]).append("(").append(temp).append(")").toString(), 13, 25 * (i - itemMenu.scrollRow) + 42, 0);
				g.drawString(new StringBuffer().append("").append(GameScreen2.getMapTile2(this.itemIds2[i], 5)).toString(), 220 - GameScreen2.measureText(new StringBuffer().append("").append(GameScreen2.getMapTile2(this.itemIds2[i], 5)).toString(), GameScreen2.largeFont), 25 * (i - itemMenu.scrollRow) + 42, 0);
			}

			g.drawString("物品购入", 9, 10, 20);

			g.drawString(new StringBuffer().append("金币：").append(gold).toString(), 80, 10, 20);

			g.drawString(new StringBuffer().append("生命").append(GameScreen2.getMapTile2(this.itemIds2[itemMenu.getSelectedIndex()], 6)).toString(), 7, 235, 20);

			g.drawString(new StringBuffer().append("法术").append(GameScreen2.getMapTile2(this.itemIds2[itemMenu.getSelectedIndex()], 7)).toString(), 75, 235, 20);

			g.drawString(new StringBuffer().append("攻击").append(GameScreen2.getMapTile2(this.itemIds2[itemMenu.getSelectedIndex()], 8)).toString(), 150, 235, 20);

			g.drawString(new StringBuffer().append("防御").append(GameScreen2.getMapTile2(this.itemIds2[itemMenu.getSelectedIndex()], 9)).toString(), 7, 257, 20);

			g.drawString(new StringBuffer().append("敏捷").append(GameScreen2.getMapTile2(this.itemIds2[itemMenu.getSelectedIndex()], 10)).toString(), 75, 257, 20);

			g.drawString(new StringBuffer().append("命中").append(formatTenths(GameScreen2.getMapTile2(this.itemIds2[itemMenu.getSelectedIndex()], 11), 1)).append("%").toString(), 150, 257, 20);

			g.drawString(new StringBuffer().append("闪避").append(formatTenths(GameScreen2.getMapTile2(this.itemIds2[itemMenu.getSelectedIndex()], 12), 1)).append("%").toString(), 7, 279, 20);

			g.drawString(new StringBuffer().append("暴击").append(formatTenths(GameScreen2.getMapTile2(this.itemIds2[itemMenu.getSelectedIndex()], 13), 1)).append("%").toString(), 140, 279, 20);

			if (buyConfirmMenu != null) {
				buyConfirmMenu.paint(g);
			}
			break;

		case 41:
			GameScreen2.drawPanel(g, 0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight, true, false);
			GameScreen2.drawPanel(g, 2, 40, 240, 200, true, false);

			g.setColor(0);
			for (int i = sellItemMenu.scrollRow; i < sellItemMenu.scrollRow + sellItemMenu.rows; i++) {
				if (i >= sellItemMenu.itemNames.length) {
					continue;
				}
				if (i == sellItemMenu.getSelectedIndex()) {
					drawEdgeBar(g, 6, 25 * (i - sellItemMenu.scrollRow) + 45, 230);
				}
				g.setColor(0);

				g.drawString(GameScreen2.textLines6[this.itemIds2[i]], 13, 25 * (i - sellItemMenu.scrollRow) + 47, 0);

				// Selling pays a quarter of the price with integer division: price 10 sells for 2.
				g.drawString(new StringBuffer().append("").append(GameScreen2.getMapTile3(this.itemIds2[i], 3) / 4).toString(),
						220
								- GameScreen2.measureText(new StringBuffer().append("")
										.append(GameScreen2.getMapTile3(this.itemIds2[i], 3) / 4).toString(),
										GameScreen2.largeFont), 25 * (i - sellItemMenu.scrollRow) + 47, 0);
			}

			g.drawString("物品售出", 9, 10, 20);

			g.drawString(new StringBuffer().append("金币：").append(gold).toString(), 80, 3, 20);

			if (listResult2 != -1) {
				switch (this.currentBag) {
				case 0:
				case 1:
				case 5:
				case 6:
				case 7:
				case 9:

					g.drawString(new StringBuffer().append("数量：").append(this.itemBag[listResult2][1]).toString(), 80, 20, 20);
					buyCount = this.itemBag[listResult2][1];
					break;

				case 2:
				case 4:

					g.drawString(new StringBuffer().append("数量：").append(this.listF[listResult2][1]).toString(), 80, 20, 20);

					buyCount = this.listF[listResult2][1];
					break;

				case 3:

					g.drawString(new StringBuffer().append("数量：").append(this.gemBag[listResult2][1]).toString(), 80, 20, 20);

					buyCount = this.gemBag[listResult2][1];
					break;

				case 8:

					g.drawString(new StringBuffer().append("数量：").append(this.materialCounts[listResult2][1]).toString(), 80, 20, 20);

					buyCount = this.materialCounts[listResult2][1];
					break;

				default:
					break;
				}
			} else {
				g.drawString("数量：0", 80, 20, 20);
				buyCount = 0;
			}
			selectionX++;
			if (selectionX % 10 == 0) {
				int length = 0;
				if ((length = GameScreen2.wrapText(GameScreen2.textLines7[this.itemIds2[sellItemMenu.getSelectedIndex()]], GameScreen2.screenWidth - 35).length) - 3 > 0 && this.scrollIndex + 3 < length) {
					scrollIndex++;
				} else {
					scrollIndex = 0;
				}
			}
			g.setClip(6, 240, 240, 80);
			GameScreen2.drawWrappedText(g, GameScreen2.textLines7[this.itemIds2[sellItemMenu.getSelectedIndex()]], 6, 240 - scrollIndex * 22, GameScreen2.screenWidth - 35);
			g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			break;

		case 42:
			GameScreen2.drawPanel(g, 0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight, true, false);
			GameScreen2.drawPanel(g, 2, 35, 240, 200, true, false);

			g.setColor(0);
			for (int i = sellMenu.scrollRow; i < sellMenu.scrollRow + sellMenu.rows; i++) {
				if (i >= sellMenu.itemNames.length) {
					continue;
				}
				if (i == sellMenu.getSelectedIndex()) {
					drawEdgeBar(g, 6, 25 * (i - sellMenu.scrollRow) + 39, 230);
				}
				g.setColor(0);

				// itemIds2 indexes effectTemplates here. Column 0 is the item id for names and
				// price, columns 6 to 13 are the shown stats.
				g.drawString(GameScreen2.textLines4[this.equipBag[this.itemIds2[i]][0]], 13, 25 * (i - sellMenu.scrollRow) + 42, 0);

				g.drawString(new StringBuffer().append("").append(GameScreen2.getMapTile2(this.equipBag[this.itemIds2[i]][0], 5) / 4).toString(),
						220
								- GameScreen2.measureText(new StringBuffer().append("")
										.append(GameScreen2.getMapTile2(this.equipBag[this.itemIds2[i]][0], 5) / 4).toString(),
										GameScreen2.largeFont), 25 * (i - sellMenu.scrollRow) + 42, 0);
			}

			g.drawString("物品售出", 9, 10, 20);

			g.drawString(new StringBuffer().append("金币：").append(this.gold).toString(), 80, 10, 20);

			g.drawString(new StringBuffer().append("生命").append(this.equipBag[this.itemIds2[sellMenu.getSelectedIndex()]][6]).toString(), 7, 235, 20);

			g.drawString(new StringBuffer().append("法术").append(this.equipBag[this.itemIds2[sellMenu.getSelectedIndex()]][7]).toString(), 75, 235, 20);

			g.drawString(new StringBuffer().append("攻击").append(this.equipBag[this.itemIds2[sellMenu.getSelectedIndex()]][8]).toString(), 150, 235, 20);

			g.drawString(new StringBuffer().append("防御").append(this.equipBag[this.itemIds2[sellMenu.getSelectedIndex()]][9]).toString(), 7, 257, 20);

			g.drawString(new StringBuffer().append("敏捷").append(this.equipBag[this.itemIds2[sellMenu.getSelectedIndex()]][10]).toString(), 75, 257, 20);

			g.drawString(new StringBuffer().append("命中").append(formatTenths(this.equipBag[this.itemIds2[sellMenu.getSelectedIndex()]][11], 1)).append("%").toString(), 150, 257, 20);

			g.drawString(new StringBuffer().append("闪避").append(formatTenths(this.equipBag[this.itemIds2[sellMenu.getSelectedIndex()]][12], 1)).append("%").toString(), 7, 279, 20);

			g.drawString(new StringBuffer().append("暴击").append(formatTenths(this.equipBag[this.itemIds2[sellMenu.getSelectedIndex()]][13], 1)).append("%").toString(), 140, 279, 20);
			break;

		case 43:
		case 44:
			if (sellConfirmMenu == null) {
				GameScreen2.drawPanel(g, 42, 100, 165, 60, true, false);
			}
			g.setColor(0);
			if (equipPurchaseMenu != null) {
				GameScreen2.drawPanel(g, 42, 100, 165, 60, true, false);

				g.setColor(0);

				int price = GameScreen2.getMapTile3(this.itemIds2[equipPurchaseMenu.getSelectedIndex()], 3);
				g.drawString(GameScreen2.textLines6[itemIds2[equipPurchaseMenu.getSelectedIndex()]], 52, 110, 20);
				// Total = unit price × quantity. The sell variant below uses the quartered price.
				g.drawString(new StringBuffer().append(price).append("× ").toString(), 56, 132, 20);
				g.drawString(new StringBuffer().append(this.quantity).append(" =").append(price * this.quantity).toString(), 112, 132, 20);
			}
			if (sellItemMenu != null) {
				GameScreen2.drawPanel(g, 42, 100, 165, 60, true, false);

				g.setColor(0);

				int price = GameScreen2.getMapTile3(this.itemIds2[sellItemMenu.getSelectedIndex()], 3) / 4;
				g.drawString(GameScreen2.textLines6[this.itemIds2[sellItemMenu.getSelectedIndex()]], 52, 110, 20);
				g.drawString(new StringBuffer().append(price).append("× ").toString(), 56, 132, 20);
				g.drawString(new StringBuffer().append(this.quantity).append(" =").append(price * this.quantity).toString(), 112, 132, 20);
			}
			if (sellConfirmMenu != null && sellConfirmMenu.isActive()) {
				sellConfirmMenu.paint(g);
			} else {
				// The quantity arrows show only while no submenu is active.
				g.drawImage(arrowImages[0], 106, 124, 20);
				g.drawImage(arrowImages[1], 106, 150, 20);
			}
			break;

		case 45:
			GameScreen2.drawPanel(g, 0, 0, GameScreen2.screenWidth, 45, true, false);
			for (int i = 0; i < roleIcons.length; i++) {
				if (i == pageIndex) {
					GameScreen2.drawPanel(g, 6 + i * 30, 6, this.roleIcons[pageIndex].getWidth() + 8,
							this.roleIcons[pageIndex].getHeight() + 8, false, false);
				}
				GameScreen2.drawImageAt(g, roleIcons[i], 10 + i * 30, 10);
			}
			g.setColor(0);
			g.drawString(BattleUtil.heroNames[skillHero], 98, 5, 0);
			if (skillMenu2 != null) {
				skillMenu2.paint(g);
			}
			GameScreen2.drawPanel(g, 0, 170, GameScreen2.screenWidth, GameScreen2.screenHeight - 170, true, false);
			if (skillIds[skillHero][skillMenu2.getSelectedIndex()] >= 0) {
				selectionX++;
				if (selectionX % 10 == 0) {
					int length = 0;
					// Skill text works like the shop description but keeps 6 visible lines at 25
					// px each.
					if ((length = GameScreen2.wrapText(GameScreen2.textLines9[skillIds[skillHero][skillMenu2.getSelectedIndex()]], GameScreen2.screenWidth - 25).length) - 6 > 0 && this.scrollIndex + 6 < length) {
						scrollIndex++;
					} else {
						scrollIndex = 0;
					}
				}
				g.setClip(6, 173, 240, 150);
				GameScreen2.drawWrappedText(g, GameScreen2.textLines9[skillIds[skillHero][skillMenu2.getSelectedIndex()]],
						8, 176 - scrollIndex * 25, GameScreen2.screenWidth - 25);
				g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			}
			g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			if (skillActionMenu != null) {
				skillActionMenu.paint(g);
			}
			if (forgetConfirmMenu != null) {
				forgetConfirmMenu.paint(g);
			}
			break;

		case 50:
		case 51:
		case 62:
			g.setColor(0);
			g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);

			if (effectImage2 != null) {
				g.drawImage(effectImage2, 0, 80, 0);
			}
			// effectImages, effectX and effectY must each hold 3 entries.
			for (int i = 0; i < 3; i++) {
				if (effectImages[i] != null) {
					g.drawImage(effectImages[i], effectX[i], effectY[i], 0);
				}
			}
			if (fadeDone) {
				g.setColor(0);
				g.fillRect(0, 80, GameScreen2.screenWidth, 160);
			}
			// State 51 changes state from inside paint. Once fadeStep reaches 20 it unpauses,
			// switches to 50 and sets scriptState to 3. Until then the 160-pixel band starting at y
			// 80 darkens by 20 alpha per frame, saturating at 255.
			if (state == 51) {
				if (fadeStep < 20) {
					if (20 + fadeAlpha > 255) {
						fadeAlpha = 255;
						fadeDone = true;
					} else {
						fadeAlpha += 20;
					}
					GameScreen2.blitPixels(g, (fadeAlpha << 24), 0, 80, GameScreen2.screenWidth, 160);
				} else {
					fadeDone = true;
					GameScreen2.paused = false;
					state = 50;
					int level = 3;
					GameScreen2.scriptState = 3;
				}
			}
			g.setColor(0);
			// Bars above y 80 and below y 240 keep the scene in a 160 px band.
			g.fillRect(0, 0, GameScreen2.screenWidth, 80);
			g.fillRect(0, 240, GameScreen2.screenWidth, GameScreen2.screenHeight - 80 - 160);
			break;

		case 55:
		case 101:
			if (saveSlotMenu != null) {
				saveSlotMenu.paint(g);
			}
			break;

		case 56:
			if (loadSlotMenu != null) {
				loadSlotMenu.paint(g);
			}
			break;

		case 57:
			g.setColor(0);
			g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			if (audioPlayer != null) {
				audioPlayer.paint(g);
			}
			break;

		case 58:
			if (effectLayer != null) {
				effectLayer.paint(g);
			}
			break;

		case 59:
			GameScreen2.drawPanel(g, 0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight, true, false);
			if (craftMenu != null) {
				craftMenu.paint(g);
			}
			g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			g.setColor(0);

			g.drawString(new StringBuffer().append("现有：").append(this.craftCost).toString(), 115, GameScreen2.screenHeight - 85, 0);
			g.drawString(new StringBuffer().append("可合成：").append(this.minCraft).toString(), 115, GameScreen2.screenHeight - 65, 0);
			GameScreen2.drawPanel(g, 0, GameScreen2.screenHeight - 40, GameScreen2.screenWidth, 40, true, false);
			if (craftMenu != null) {
				g.setClip(100, 5, 140, GameScreen2.screenHeight - 40);
				g.setColor(0);
				for (int i = 0; i < this.ingredientNeeds.length; i++) {
					g.drawString(this.ingredientNeeds[i], 120, 10 + 23 * i, 0);
				}
				g.setClip(7, GameScreen2.screenHeight - 40, GameScreen2.screenWidth - 14, 40);
				g.setColor(0);
				// The description shown is the crafted item's text, via mergeIndices into
				// CraftRecipes.itemIds.
				g.drawString(GameScreen2.textLines7[Flags.recipeItems[this.craftRecipeIndex[craftMenu.getSelectedIndex()]]], 12 + marqueeX, GameScreen2.screenHeight - 30, 0);
				if (marqueeX + GameScreen2.measureText(GameScreen2.textLines7[Flags.recipeItems[this.craftRecipeIndex[craftMenu.getSelectedIndex()]]], GameScreen2.smallFont) + 10 > GameScreen2.screenWidth - 15) {
					marqueeX -= 2;
				} else {
					marqueeX = 5;
				}
			}
			g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			if (craftConfirmMenu != null) {
				craftConfirmMenu.paint(g);
			}
			break;

		case 60:
			optionsMenu.paint(g);
			drawColorBars(g, GameScreen2.screenWidth / 2 - 10, GameScreen2.screenHeight / 2 - 55);
			break;

		case 61:
			// The main-quest panel is (count + 1) * 23 px tall; 3 quests put the side panel at y
			// 92. mainQuests must be set in this state.
			GameScreen2.drawPanel(g, 0, 0, GameScreen2.screenWidth, (mainQuests.length + 1) * 23, true, false);

			g.setColor(0);
			g.drawString("主线任务", 7, 7, 0);
			if (mainQuests != null) {
				for (int i = 0; i < mainQuests.length; i++) {
					g.setColor(0);
					g.drawString(mainQuests[i], 7, 23 + i * 22, 0);
				}
			}
			GameScreen2.drawPanel(g, 0, (mainQuests.length + 1) * 23, GameScreen2.screenWidth, GameScreen2.screenHeight - (mainQuests.length + 1) * 23, true, false);

			g.setColor(0);
			g.drawString("支线任务", 7, (mainQuests.length + 1) * 23 + 7, 0);
			// The clip starts below the side-quest heading so lines scrolled by scrollOffsetB
			// don't run over it.
			g.setClip(0, (mainQuests.length + 1) * 23 + 7 + 22, GameScreen2.screenWidth, GameScreen2.screenHeight
					- ((mainQuests.length + 1) * 23 + 7 + 22));
			if (sideQuests != null) {
				for (int i = 0; i < sideQuests.length; i++) {
					g.setColor(0);
					g.drawString(sideQuests[i], 7, (mainQuests.length + 1) * 23 + 7 + 22 + i * 22 + scrollOffsetB, 0);
				}
			}
			g.drawImage(arrowImages[0], GameScreen2.screenWidth - 12, (mainQuests.length + 1) * 23 + 7 + 22, 0);
			g.drawImage(arrowImages[1], GameScreen2.screenWidth - 12, GameScreen2.screenHeight - 8 - arrowImages[1].getHeight()
					, 0);
			break;

		case 63:
			g.setColor(0);
			g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			if (super.frameCounter < 360) {
				g.drawImage(endImage, 5, 100, 0);
				g.setColor(255, 255, 255);
				for (int i = 0; i < endingLines.length; i++) {
					g.drawString(endingLines[i], 125, 50 + i * 22 - endingScroll, 0);
				}
				// Before frame 300, the last 20 frames of each 60-frame cycle darken the 100×200
				// portrait area by 20 alpha per frame, saturating at 255.
				if (super.frameCounter % 60 >= 40 && super.frameCounter % 60 <= 59 && super.frameCounter < 300) {
					if (20 + fadeAlpha > 255) {
						fadeAlpha = 255;
					} else {
						fadeAlpha += 20;
					}
					GameScreen2.blitPixels(g, (fadeAlpha << 24), 5, 100, 100, 200);
				}
			} else if (super.frameCounter >= 360) {
				// From frame 360 the image slides 7 px right and 5 px down per frame, clamped at
				// 70 and 50. The closing line appears once x reaches 70.
				if (endingX < 70) {
					endingX += 7;
				} else {
					endingX = 70;
				}
				if (this.endingY < 50) {
					endingY += 5;
				} else {
					endingY = 50;
				}
				g.drawImage(endImage, 5 + endingX, 100 + endingY, 0);
				g.setColor(255, 255, 255);
				if (endingX == 70) {
					g.drawString("来年又见花争艳...", (GameScreen2.screenWidth - GameScreen2.measureText("来年又见花争艳...", GameScreen2.smallFont)) / 2, 220, 0);
				}
			}
			if (this.colorMap != null) {
				for (int i = 0; this.colorMap.length > i; i++) {
					if (effectFrames != null) {
						g.drawImage(effectFrames[this.colorMap[i][0]], this.colorMap[i][1] + this.colorMap[i][3], this.colorMap[i][2], 0);
					}
				}
			}
			break;

		case 100:
			break;

		case 104:
			GameScreen2.drawPanel(g, 0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight, true, false);

			g.setClip(3, 3, GameScreen2.screenWidth - 6, GameScreen2.screenHeight - 6);
			g.setColor(0);

			g.drawImage(arrowImages[0], GameScreen2.screenWidth - 10, 5, 0);
			g.drawImage(arrowImages[1], GameScreen2.screenWidth - 10, GameScreen2.screenHeight - 10, 0);
			g.drawString("返回", GameScreen2.screenWidth - 45, GameScreen2.screenHeight - 35, 0);
			break;

		default:
			break;
		}
	}

    /**
     * Renders the map and battle views: the tile map layer, actors drawn in depth order, effect
     * animations on combatants, and the portrait gauge track. Every method here returns at once unless
     * its guard field equals the matching GuardTable.keys entry.
     */
	
	/**
	 * Draws a 90 by 40 pixel panel frame whose left edge is at x = i. The order matters. First the
	 * background is filled. Then the top edge and the side edges are tiled, each under its own
	 * clip. The corners are drawn last, with the full-screen clip, so they sit on top of the edge
	 * tiles. Nothing is drawn when borderImages is null.
	 */
	private static void drawPanelFrame(Graphics graphics, int i, int j, int k, int l)
    {
        if (guardKey5 != GuardTable.keys[5])
        {
            return;
        } else
        {
            if (GameScreen2.borderImages == null)
            {
                return;
            }
            graphics.setColor(GameScreen2.panelColor);
            graphics.fillRect(i + 3, 3, 84, 40);
            graphics.setClip(i - 3, 0, 86, 40);
            // Dividing the width by the tile width and adding one covers the whole span even when
            // it does not divide evenly. For example, 16-pixel tiles give 6 tiles, which is 96
            // pixels, and the clip trims the overhang.
            for (int i1 = 0; i1 < ((90 / GameScreen2.borderImages[1].getWidth()) + 1); i1++)
            {
                GameScreen2.drawImageAt(graphics, GameScreen2.borderImages[1], i + (GameScreen2.borderImages[1].getWidth() * i1) + 4, 0);
            }

            graphics.setClip(i, 3, 90, 34);
            // The left and right edges are tiled down the same rows. The clip keeps them 3 pixels
            // below the top and 3 pixels above the bottom, so they stay clear of the corners.
            for (int j1 = 0; j1 < ((40 / GameScreen2.borderImages[3].getHeight()) + 1); j1++)
            {
                GameScreen2.drawImageAt(graphics, GameScreen2.borderImages[3], i, 0 + (GameScreen2.borderImages[3].getHeight() * j1));
                GameScreen2.drawImageAt(graphics, GameScreen2.borderImages[5], (i + 90) - GameScreen2.borderImages[5].getWidth(), 0 + (GameScreen2.borderImages[5].getHeight() * j1));
            }

            graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            GameScreen2.drawImageAt(graphics, GameScreen2.borderImages[0], i, 0);
            GameScreen2.drawImageAt(graphics, GameScreen2.borderImages[2], (i + 90) - GameScreen2.borderImages[2].getWidth(), 0);
            graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            return;
        }
    }

    /**
     * Draws the visible actors, with those having a larger posY plus depthOffset drawn later so
     * they overlap the rest. A parallel index array is sorted instead of the actors Vector, so the
     * stored order never changes. An empty Vector draws nothing.
     */
    private void drawSortedEntities(Graphics graphics)
    {
        if (checkpoint4 != GuardTable.keys[4])
        {
            return;
        }
        int ai[] = new int[actors.size()];
        int ai1[] = new int[actors.size()];
        for (int i = 0; i < ai.length; i++)
        {
            ai[i] = ((Actor)actors.elementAt(i)).y + ((Actor)actors.elementAt(i)).depthOffset;
            ai1[i] = i;
        }

        // Selection sort by depth so that actors further down are drawn last
        for (int k = 0; k < actors.size() - 1; k++)
        {
            int l = ai[k];
            int i1 = ai1[k];
            int j1 = k;
            for (int k1 = k + 1; k1 < actors.size(); k1++)
            {
                if (ai[k1] < l)
                {
                    l = ai[k1];
                    i1 = ai1[k1];
                    j1 = k1;
                }
            }

            // The depth and index arrays are swapped together, so each depth stays paired with its
            // actor's index.
            ai[j1] = ai[k];
            ai[k] = l;
            ai1[j1] = ai1[k];
            ai1[k] = i1;
        }

        for (int i2 = 0; i2 < ai1.length; i2++)
        {
            Actor entity2;
            // Invisible actors, and actors that fail the overlapsView check, are skipped. Each is
            // drawn relative to the camera.
            if ((entity2 = (Actor)actors.elementAt(ai1[i2])).visible && overlapsView(entity2))
            {
                entity2.draw(graphics, cameraX, cameraY);
            }
        }

    }

    /**
     * Draws the active effect animation for the current frameMode, then advances it by one tick.
     * frame2 counts calls, so frame2 drives both the flash parity and the frame at which mode 1
     * switches from travelling to landing.
     */
    private void drawAnimatedSprites(Graphics graphics)
    {
        if (guardKey7 != GuardTable.keys[7])
        {
            return;
        }
        if (colorCode > 0 && colorCode < 10)
        {
            // Filling only on even values of frame2 makes the colour flash at half the call rate.
            // It only happens while colorCode is between 1 and 9.
            if (frame2 % 2 == 0)
            {
                graphics.setColor(colorValue);
                graphics.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            }
        }
        if (animator == null)
        {
            return;
        }
        // In modes 0 to 2, targetModes 1 and 3 visit every combatant. For other values, the loop
        // index is forced to the chosen combatant, which is visited once. Heroes marked selected
        // and enemies whose aliveFlags2 entry is set are skipped. Hero anchors add offsetX but
        // enemy anchors subtract it, so enemy offsets are mirrored.
        switch (frameMode)
        {
            case 0:
                int j1 = 0;
                int k1 = 0;
                // Every frameHeight calls, shakeTime steps up by one. It is the progress counter
                // for the travel below.
                if (elapsed >= frameHeight)
                {
                    elapsed = 0;
                    shakeTime++;
                }
                elapsed++;
                if (hitMode)
                {
                    for (int i2 = 0; i2 < heroes.length; i2++)
                    {
                        if (targetMode != 1 && targetMode != 3)
                        {
                            i2 = selectedIndex2;
                        }
                        if (!heroes[i2].selected)
                        {
                            // The animation moves from (targetX, targetY) toward the hero anchor
                            // by shakeTime/frameWidth of the gap, and reaches the anchor when
                            // shakeTime equals frameWidth. For example, with targetX 100, anchor x
                            // 40, frameWidth 10 and shakeTime 5, j1 = 60*5/10 = 30, so it is drawn
                            // at x 70. A frameWidth of zero throws ArithmeticException.
                            j1 = (targetX - (heroes[i2].positionX + heroes[i2].drawOffsetX + (heroes[i2].frameWidth / 2))) * shakeTime / frameWidth;
                            k1 = (targetY - ((heroes[i2].positionY + heroes[i2].drawOffsetY) - (heroes[i2].frameHeight / 2))) * shakeTime / frameWidth;
                            animator.draw(graphics, targetX - j1, targetY - k1);
                            if (targetMode == 1 || targetMode == 3)
                            {
                                continue;
                            }
                            break;
                        }
                        if (targetMode != 1 && targetMode != 3) break;
                    }

                } else
                {
                    for (int j2 = 0; j2 < enemies2.length; j2++)
                    {
                        if (targetMode != 1 && targetMode != 3)
                        {
                            j2 = focusIndex;
                        }
                        if (!aliveFlags2[enemies2[j2].kind])
                        {
                            // This is the same travel as for heroes, toward the mirrored enemy
                            // anchor.
                            j1 = (targetX - ((enemies2[j2].positionX - enemies2[j2].drawOffsetX) + (enemies2[j2].frameWidth / 2))) * shakeTime / frameWidth;
                            k1 = (targetY - ((enemies2[j2].positionY + enemies2[j2].drawOffsetY) - (enemies2[j2].frameHeight / 2))) * shakeTime / frameWidth;
                            animator.draw(graphics, targetX - j1, targetY - k1);
                            if (targetMode == 1 || targetMode == 3)
                            {
                                continue;
                            }
                            break;
                        }
                        if (targetMode != 1 && targetMode != 3) break;
                    }

                }
                break;

            case 1:
                int l1 = 0;
                int i2 = 0;
                if (elapsed >= frameHeight)
                {
                    elapsed = 0;
                    shakeTime++;
                }
                elapsed++;
                // Mode 1 travels like mode 0 while frame2 is below frameArea. This break leaves
                // the whole switch, so update() and frame2++ below still run.
                if (frameArea > frame2)
                {
                    if (hitMode)
                    {
                        for (int k2 = 0; k2 < heroes.length; k2++)
                        {
                            if (targetMode != 1 && targetMode != 3)
                            {
                                k2 = selectedIndex2;
                            }
                            if (!heroes[k2].selected)
                            {
                                l1 = (targetX - (heroes[k2].positionX + heroes[k2].drawOffsetX + (heroes[k2].frameWidth / 2))) * shakeTime / frameWidth;
                                i2 = (targetY - ((heroes[k2].positionY + heroes[k2].drawOffsetY) - (heroes[k2].frameHeight / 2))) * shakeTime / frameWidth;
                                animator.draw(graphics, targetX - l1, targetY - i2);
                                if (targetMode == 1 || targetMode == 3)
                                {
                                    continue;
                                }
                                break;
                            }
                            if (targetMode != 1 && targetMode != 3) break;
                        }

                    } else
                    {
                        for (int l2 = 0; l2 < enemies2.length; l2++)
                        {
                            if (targetMode != 1 && targetMode != 3)
                            {
                                l2 = focusIndex;
                            }
                            if (!aliveFlags2[enemies2[l2].kind])
                            {
                                l1 = (targetX - ((enemies2[l2].positionX - enemies2[l2].drawOffsetX) + (enemies2[l2].frameWidth / 2))) * shakeTime / frameWidth;
                                i2 = (targetY - ((enemies2[l2].positionY + enemies2[l2].drawOffsetY) - (enemies2[l2].frameHeight / 2))) * shakeTime / frameWidth;
                                animator.draw(graphics, targetX - l1, targetY - i2);
                                if (targetMode == 1 || targetMode == 3)
                                {
                                    continue;
                                }
                                break;
                            }
                            if (targetMode != 1 && targetMode != 3) break;
                        }

                    }
                    break;
                }
                // On the frame where travel ends, the animation restarts at frame 1 with its timer
                // cleared. This needs frameCount of at least 2, otherwise
                // IndexOutOfBoundsException is thrown. The animation is then drawn at the
                // combatant's anchor, with no offset.
                if (frameArea == frame2)
                {
                    int i3 = 1;
                    Animation animation = animator;
                    if (i3 >= animation.frameCount)
                    {
                        throw new IndexOutOfBoundsException();
                    }
                    animation.currentFrame = i3;
                    animation.frameTimer = 0;
                }
                if (hitMode)
                {
                    for (int i3 = 0; i3 < heroes.length; i3++)
                    {
                        if (targetMode != 1 && targetMode != 3)
                        {
                            i3 = selectedIndex2;
                        }
                        if (!heroes[i3].selected)
                        {
                            int j3 = heroes[i3].positionX + heroes[i3].drawOffsetX + (heroes[i3].frameWidth / 2);
                            int j4 = (heroes[i3].positionY + heroes[i3].drawOffsetY) - (heroes[i3].frameHeight / 2);
                            animator.draw(graphics, j3, j4);
                            if (targetMode == 1 || targetMode == 3)
                            {
                                continue;
                            }
                            break;
                        }
                        if (targetMode != 1 && targetMode != 3) break;
                    }

                } else
                {
                    for (int j3 = 0; j3 < enemies2.length; j3++)
                    {
                        if (targetMode != 1 && targetMode != 3)
                        {
                            j3 = focusIndex;
                        }
                        if (!aliveFlags2[enemies2[j3].kind])
                        {
                            int k4 = (enemies2[j3].positionX - enemies2[j3].drawOffsetX) + (enemies2[j3].frameWidth / 2);
                            int k5 = (enemies2[j3].positionY + enemies2[j3].drawOffsetY) - (enemies2[j3].frameHeight / 2);
                            animator.draw(graphics, k4, k5);
                            if (targetMode == 1 || targetMode == 3)
                            {
                                continue;
                            }
                            break;
                        }
                        if (targetMode != 1 && targetMode != 3) break;
                    }

                }
                break;

            case 2:
                // Mode 2 draws on the side opposite to modes 0 and 1 when frameDelay2 is 0. In
                // that case hitMode targets enemies picked with selectedIndex2. Sub-mode 1 keeps
                // the same side as modes 0 and 1.
                switch (frameDelay2)
                {
                    case 0:
                        if (hitMode)
                        {
                            if (targetMode == 0 || targetMode == 1 || targetMode == 3)
                            {
                                for (int k3 = 0; k3 < enemies2.length; k3++)
                                {
                                    if (targetMode != 1 && targetMode != 3)
                                    {
                                        k3 = selectedIndex2;
                                    }
                                    if (!aliveFlags2[enemies2[k3].kind])
                                    {
                                        int k6 = (enemies2[k3].positionX - enemies2[k3].drawOffsetX) + (enemies2[k3].frameWidth / 2);
                                        int k7 = (enemies2[k3].positionY + enemies2[k3].drawOffsetY) - (enemies2[k3].frameHeight / 2);
                                        animator.draw(graphics, k6, k7);
                                        if (targetMode == 1 || targetMode == 3)
                                        {
                                            continue;
                                        }
                                        break;
                                    }
                                    if (targetMode != 1 && targetMode != 3) break;
                                }

                            }
                        } else
                        if (targetMode == 0 || targetMode == 1 || targetMode == 3)
                        {
                            for (int l3 = 0; l3 < heroes.length; l3++)
                            {
                                if (targetMode != 1 && targetMode != 3)
                                {
                                    l3 = focusIndex;
                                }
                                if (!heroes[l3].selected)
                                {
                                    int l6 = heroes[l3].positionX + heroes[l3].drawOffsetX + (heroes[l3].frameWidth / 2);
                                    int l7 = (heroes[l3].positionY + heroes[l3].drawOffsetY) - (heroes[l3].frameHeight / 2);
                                    animator.draw(graphics, l6, l7);
                                    if (targetMode == 1 || targetMode == 3)
                                    {
                                        continue;
                                    }
                                    break;
                                }
                                if (targetMode != 1 && targetMode != 3) break;
                            }

                        }
                        break;

                    case 1:
                        if (hitMode)
                        {
                            if (targetMode == 0 || targetMode == 1 || targetMode == 3)
                            {
                                for (int i4 = 0; i4 < heroes.length; i4++)
                                {
                                    if (targetMode != 1 && targetMode != 3)
                                    {
                                        i4 = selectedIndex2;
                                    }
                                    if (!heroes[i4].selected)
                                    {
                                        int i6 = heroes[i4].positionX + heroes[i4].drawOffsetX + (heroes[i4].frameWidth / 2);
                                        int i7 = (heroes[i4].positionY + heroes[i4].drawOffsetY) - (heroes[i4].frameHeight / 2);
                                        animator.draw(graphics, i6, i7);
                                        if (targetMode == 1 || targetMode == 3)
                                        {
                                            continue;
                                        }
                                        break;
                                    }
                                    if (targetMode != 1 && targetMode != 3) break;
                                }

                            } else
                            {
                                animator.draw(graphics, heroes[selectedIndex2].positionX + heroes[selectedIndex2].drawOffsetX + (heroes[selectedIndex2].frameWidth / 2), (heroes[selectedIndex2].positionY + heroes[selectedIndex2].drawOffsetY) - (heroes[selectedIndex2].frameHeight / 2));
                            }
                        } else
                        if (targetMode == 0 || targetMode == 1 || targetMode == 3)
                        {
                            for (int j4 = 0; j4 < enemies2.length; j4++)
                            {
                                if (targetMode != 1 && targetMode != 3)
                                {
                                    j4 = focusIndex;
                                }
                                if (!aliveFlags2[enemies2[j4].kind])
                                {
                                    int j6 = (enemies2[j4].positionX - enemies2[j4].drawOffsetX) + (enemies2[j4].frameWidth / 2);
                                    int j7 = (enemies2[j4].positionY + enemies2[j4].drawOffsetY) - (enemies2[j4].frameHeight / 2);
                                    animator.draw(graphics, j6, j7);
                                    if (targetMode == 1 || targetMode == 3)
                                    {
                                        continue;
                                    }
                                    break;
                                }
                                if (targetMode != 1 && targetMode != 3) break;
                            }

                        } else
                        {
                            animator.draw(graphics, (enemies2[focusIndex].positionX - enemies2[focusIndex].drawOffsetX) + (enemies2[focusIndex].frameWidth / 2), (enemies2[focusIndex].positionY + enemies2[focusIndex].drawOffsetY) - (enemies2[focusIndex].frameHeight / 2));
                        }
                        break;
                }
                break;

            case 3:
                // Centred horizontally, and vertically within the area above the bottom 50 pixels.
                animator.draw(graphics, GameScreen2.screenWidth / 2, (GameScreen2.screenHeight - 50) / 2);
                break;
        }
        // The animation is advanced after drawing, so the frame shown this call is the one left by
        // the previous call.
        animator.advance();
        frame2++;
    }

    // Draws the visible part of the 16x16 tile map, one unrolled column step per block
    private void drawTileMap(Graphics graphics, int i, int j)
    {
        if (checkpoint6 != GuardTable.keys[6])
        {
            return;
        }
        // The camera offsets are the negated scroll position. Arithmetic shift floors, so cameraX
        // -40 gives column 2 and cameraX 5 gives column -1, which the bounds checks below skip.
        // Both fields are updated even when no tile sheet is loaded.
        startCol = (-cameraX) >> 4;
        startRow = (-cameraY) >> 4;
        if (backgroundImage == null)
        {
            return;
        }
        // This covers 21 rows, and each row covers columns startCol through startCol+15.
        for (int k = startRow; k < startRow + 21; k++)
        {
            int i2 = startCol;
            if (k < mapHeight && i2 < mapWidth && k >= 0 && i2 >= 0)
            {
                // mapOverlay is indexed [column][row]. A tile id of 0 leaves the cell empty.
                tileId = mapOverlay[i2][k];
                if (tileId != 0)
                {
                    // The clip is set to one cell, and the whole sheet is drawn shifted so that
                    // only tile (tileId-1) shows. The sheet is laid out row-major with tilesPerRow
                    // tiles per row. For example, with tilesPerRow 8, tileId 11 is tile 10, at
                    // sheet column 2 and row 1, so the sheet is shifted by (32, 16). Anchor 20 is
                    // TOP|LEFT.
                    graphics.setClip(cameraX + i + (i2 << 4), cameraY + j + (k << 4), tileWidth, tileHeight);
                    graphics.drawImage(backgroundImage, (cameraX + i + (i2 << 4)) - (((tileId - 1) % tilesPerRow) << 4), (cameraY + j + (k << 4)) - (((tileId - 1) / tilesPerRow) << 4), 20);
                }
            }
            i2++;
            if (k < mapHeight && i2 < mapWidth && k >= 0 && i2 >= 0)
            {
                tileId = mapOverlay[i2][k];
                if (tileId != 0)
                {
                    graphics.setClip(cameraX + i + (i2 << 4), cameraY + j + (k << 4), tileWidth, tileHeight);
                    graphics.drawImage(backgroundImage, (cameraX + i + (i2 << 4)) - (((tileId - 1) % tilesPerRow) << 4), (cameraY + j + (k << 4)) - (((tileId - 1) / tilesPerRow) << 4), 20);
                }
            }
            i2++;
            if (k < mapHeight && i2 < mapWidth && k >= 0 && i2 >= 0)
            {
                tileId = mapOverlay[i2][k];
                if (tileId != 0)
                {
                    graphics.setClip(cameraX + i + (i2 << 4), cameraY + j + (k << 4), tileWidth, tileHeight);
                    graphics.drawImage(backgroundImage, (cameraX + i + (i2 << 4)) - (((tileId - 1) % tilesPerRow) << 4), (cameraY + j + (k << 4)) - (((tileId - 1) / tilesPerRow) << 4), 20);
                }
            }
            i2++;
            if (k < mapHeight && i2 < mapWidth && k >= 0 && i2 >= 0)
            {
                tileId = mapOverlay[i2][k];
                if (tileId != 0)
                {
                    graphics.setClip(cameraX + i + (i2 << 4), cameraY + j + (k << 4), tileWidth, tileHeight);
                    graphics.drawImage(backgroundImage, (cameraX + i + (i2 << 4)) - (((tileId - 1) % tilesPerRow) << 4), (cameraY + j + (k << 4)) - (((tileId - 1) / tilesPerRow) << 4), 20);
                }
            }
            i2++;
            if (k < mapHeight && i2 < mapWidth && k >= 0 && i2 >= 0)
            {
                tileId = mapOverlay[i2][k];
                if (tileId != 0)
                {
                    graphics.setClip(cameraX + i + (i2 << 4), cameraY + j + (k << 4), tileWidth, tileHeight);
                    graphics.drawImage(backgroundImage, (cameraX + i + (i2 << 4)) - (((tileId - 1) % tilesPerRow) << 4), (cameraY + j + (k << 4)) - (((tileId - 1) / tilesPerRow) << 4), 20);
                }
            }
            i2++;
            if (k < mapHeight && i2 < mapWidth && k >= 0 && i2 >= 0)
            {
                tileId = mapOverlay[i2][k];
                if (tileId != 0)
                {
                    graphics.setClip(cameraX + i + (i2 << 4), cameraY + j + (k << 4), tileWidth, tileHeight);
                    graphics.drawImage(backgroundImage, (cameraX + i + (i2 << 4)) - (((tileId - 1) % tilesPerRow) << 4), (cameraY + j + (k << 4)) - (((tileId - 1) / tilesPerRow) << 4), 20);
                }
            }
            i2++;
            if (k < mapHeight && i2 < mapWidth && k >= 0 && i2 >= 0)
            {
                tileId = mapOverlay[i2][k];
                if (tileId != 0)
                {
                    graphics.setClip(cameraX + i + (i2 << 4), cameraY + j + (k << 4), tileWidth, tileHeight);
                    graphics.drawImage(backgroundImage, (cameraX + i + (i2 << 4)) - (((tileId - 1) % tilesPerRow) << 4), (cameraY + j + (k << 4)) - (((tileId - 1) / tilesPerRow) << 4), 20);
                }
            }
            i2++;
            if (k < mapHeight && i2 < mapWidth && k >= 0 && i2 >= 0)
            {
                tileId = mapOverlay[i2][k];
                if (tileId != 0)
                {
                    graphics.setClip(cameraX + i + (i2 << 4), cameraY + j + (k << 4), tileWidth, tileHeight);
                    graphics.drawImage(backgroundImage, (cameraX + i + (i2 << 4)) - (((tileId - 1) % tilesPerRow) << 4), (cameraY + j + (k << 4)) - (((tileId - 1) / tilesPerRow) << 4), 20);
                }
            }
            i2++;
            if (k < mapHeight && i2 < mapWidth && k >= 0 && i2 >= 0)
            {
                tileId = mapOverlay[i2][k];
                if (tileId != 0)
                {
                    graphics.setClip(cameraX + i + (i2 << 4), cameraY + j + (k << 4), tileWidth, tileHeight);
                    graphics.drawImage(backgroundImage, (cameraX + i + (i2 << 4)) - (((tileId - 1) % tilesPerRow) << 4), (cameraY + j + (k << 4)) - (((tileId - 1) / tilesPerRow) << 4), 20);
                }
            }
            i2++;
            if (k < mapHeight && i2 < mapWidth && k >= 0 && i2 >= 0)
            {
                tileId = mapOverlay[i2][k];
                if (tileId != 0)
                {
                    graphics.setClip(cameraX + i + (i2 << 4), cameraY + j + (k << 4), tileWidth, tileHeight);
                    graphics.drawImage(backgroundImage, (cameraX + i + (i2 << 4)) - (((tileId - 1) % tilesPerRow) << 4), (cameraY + j + (k << 4)) - (((tileId - 1) / tilesPerRow) << 4), 20);
                }
            }
            i2++;
            if (k < mapHeight && i2 < mapWidth && k >= 0 && i2 >= 0)
            {
                tileId = mapOverlay[i2][k];
                if (tileId != 0)
                {
                    graphics.setClip(cameraX + i + (i2 << 4), cameraY + j + (k << 4), tileWidth, tileHeight);
                    graphics.drawImage(backgroundImage, (cameraX + i + (i2 << 4)) - (((tileId - 1) % tilesPerRow) << 4), (cameraY + j + (k << 4)) - (((tileId - 1) / tilesPerRow) << 4), 20);
                }
            }
            i2++;
            if (k < mapHeight && i2 < mapWidth && k >= 0 && i2 >= 0)
            {
                tileId = mapOverlay[i2][k];
                if (tileId != 0)
                {
                    graphics.setClip(cameraX + i + (i2 << 4), cameraY + j + (k << 4), tileWidth, tileHeight);
                    graphics.drawImage(backgroundImage, (cameraX + i + (i2 << 4)) - (((tileId - 1) % tilesPerRow) << 4), (cameraY + j + (k << 4)) - (((tileId - 1) / tilesPerRow) << 4), 20);
                }
            }
            if (k < mapHeight && i2 < mapWidth && k >= 0 && i2 >= 0)
            {
                tileId = mapOverlay[i2][k];
                if (tileId != 0)
                {
                    graphics.setClip(cameraX + i + (i2 << 4), cameraY + j + (k << 4), tileWidth, tileHeight);
                    graphics.drawImage(backgroundImage, (cameraX + i + (i2 << 4)) - (((tileId - 1) % tilesPerRow) << 4), (cameraY + j + (k << 4)) - (((tileId - 1) / tilesPerRow) << 4), 20);
                }
            }
            i2++;
            if (k < mapHeight && i2 < mapWidth && k >= 0 && i2 >= 0)
            {
                tileId = mapOverlay[i2][k];
                if (tileId != 0)
                {
                    graphics.setClip(cameraX + i + (i2 << 4), cameraY + j + (k << 4), tileWidth, tileHeight);
                    graphics.drawImage(backgroundImage, (cameraX + i + (i2 << 4)) - (((tileId - 1) % tilesPerRow) << 4), (cameraY + j + (k << 4)) - (((tileId - 1) / tilesPerRow) << 4), 20);
                }
            }
            i2++;
            if (k < mapHeight && i2 < mapWidth && k >= 0 && i2 >= 0)
            {
                tileId = mapOverlay[i2][k];
                if (tileId != 0)
                {
                    graphics.setClip(cameraX + i + (i2 << 4), cameraY + j + (k << 4), tileWidth, tileHeight);
                    graphics.drawImage(backgroundImage, (cameraX + i + (i2 << 4)) - (((tileId - 1) % tilesPerRow) << 4), (cameraY + j + (k << 4)) - (((tileId - 1) / tilesPerRow) << 4), 20);
                }
            }
            i2++;
            if (k < mapHeight && i2 < mapWidth && k >= 0 && i2 >= 0)
            {
                tileId = mapOverlay[i2][k];
                if (tileId != 0)
                {
                    graphics.setClip(cameraX + i + (i2 << 4), cameraY + j + (k << 4), tileWidth, tileHeight);
                    graphics.drawImage(backgroundImage, (cameraX + i + (i2 << 4)) - (((tileId - 1) % tilesPerRow) << 4), (cameraY + j + (k << 4)) - (((tileId - 1) / tilesPerRow) << 4), 20);
                }
            }
            i2++;
            if (k < mapHeight && i2 < mapWidth && k >= 0 && i2 >= 0)
            {
                tileId = mapOverlay[i2][k];
                if (tileId != 0)
                {
                    graphics.setClip(cameraX + i + (i2 << 4), cameraY + j + (k << 4), tileWidth, tileHeight);
                    graphics.drawImage(backgroundImage, (cameraX + i + (i2 << 4)) - (((tileId - 1) % tilesPerRow) << 4), (cameraY + j + (k << 4)) - (((tileId - 1) / tilesPerRow) << 4), 20);
                }
            }
        }

        // The clip is reset so that later drawing is not cut to the last tile cell.
        graphics.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
    }

    /**
     * Places each portrait on a 210-pixel track starting at x 11 and y 203, in proportion to its
     * gauge. For example, cooldown 50 with fillLimit 100 gives x 116. A fillLimit or gaugeMax of
     * zero throws ArithmeticException. Enemy portraits use imagesC slots from 0, and hero
     * portraits use slots from 3.
     */
    private void drawPortraits(Graphics graphics)
    {
        if (guardCode1 != GuardTable.keys[1])
        {
            return;
        }
        if (enemies2 != null)
        {
            for (int i = 0; i < enemies2.length; i++)
            {
                // Enemies whose aliveFlags2 entry is set get neither a position update nor a
                // portrait.
                if (!aliveFlags2[enemies2[i].kind])
                {
                    enemyPortraitX[i] = ((cooldowns[i] * 210) / fillLimit) + 11;
                    if (headImages != null && headImages[i] != null)
                    {
                        graphics.drawImage(headImages[i], enemyPortraitX[i], 203, 20);
                    }
                }
            }

        }
        if (heroes != null)
        {
            for (int j = 0; j < heroes.length; j++)
            {
                if (heroes[j] != null && !heroes[j].selected)
                {
                    if (playerPortraitX != null)
                    {
                        playerPortraitX[j] = ((hitFlash[j] * 210) / heroes[j].gauge) + 11;
                    }
                    if (headImages != null && headImages[j + 3] != null)
                    {
                        graphics.drawImage(headImages[j + 3], playerPortraitX[j], 203, 20);
                    }
                }
            }

        }
    }

    /**
     * Looks up the tile under the centre of the actor's hit box. If that cell is a warp cell with
     * a name starting with "npcs", the matching script is opened. This only happens while
     * scriptState is 5 or 3, and not while the cell equals lastCell.
     */
    private void checkNpcTrigger(Actor actor)
    {
        if (guardCode1 != GuardTable.keys[1])
        {
            return;
        }
        int i = tileIndex(actor.x + actor.boxX + (actor.boxWidth / 2), actor.y + actor.boxY + (actor.boxHeight / 2));
        int j;
        if ((j = findWarpIndex(i)) != -1 && lastCell != i)
        {
            if (GameScreen2.scriptState == 5 || GameScreen2.scriptState == 3)
            {
                if (itemNames2[j].startsWith("npcs"))
                {
                    openText(mainLoader, (new StringBuffer()).append("/").append(itemNames2[j]).toString());
                    // scriptState is set to 3, which still lets a later trigger fire.
                    GameScreen2.scriptState = 3;
                }
            }
        }
    }

    /**
     * A single thread drives this screen. Each frame runs at most one script entry from
     * GameScreen2.entries, updates the current state byte and repaints. Many fields are static and
     * shared with other classes.
     */

    public final void run() {
        // The loop never starts unless guardKey0 still equals GuardTable.keys[0]. If either value
        // changes, run returns at once and the screen stops updating.
        if (guardKey0 != GuardTable.keys[0]) return;
        // Each pass is one frame. The loop ends by busy-waiting with Thread.yield until frameDelay
        // milliseconds have passed since the frame began. A slow frame is not made up later.
        while (true) {
            long currentTimeMillis = System.currentTimeMillis();
            super.frameCounter++;
            // No script entry runs while state 19 tears down and rebuilds the map.
            if (this.state != 19) {
                GameScreen self = this;
                // scriptState is the interpreter state. At 3, one entry runs per frame. At 4,
                // the script waits until a state handler sets it back to 3. At 5, the script has
                // finished. Commands that start a timed state set 4.
                if (GameScreen2.scriptState == 3) {
                    if (GameScreen2.selectedIndex < GameScreen2.entries.size()) {
                        String command = (String) GameScreen2.entries.elementAt(GameScreen2.selectedIndex);
                        GameScreen self1 = self;
                        // Entries ending in ':' are labels. They execute nothing but still advance
                        // the index.
                        if (command.charAt(command.length() - 1) != ':') {
                            switch (command.charAt(0)) {
                                // Code 48 is '0'. It pauses the game, stores the level name and
                                // enters state 19, which rebuilds the actor list after ten frames.
                                case 48: {
                                    String text = GameScreen2.getArgument(command, 1);
                                    GameScreen self2 = self1;
                                    GameScreen2.paused = true;
                                    self2.state = 19;
                                    self2.stateTimer = 0;
                                    self2.levelName = text;
                                    GameScreen2.selectedIndex = 0;
                                    break;
                                }
                                case '1': {
                                    GameScreen self2 = self1;
                                    // When loading, the camera and player position kept in the
                                    // last* fields are restored before the view is redrawn.
                                    if (self1.loading) {
                                        cameraX = self2.mapScrollX;
                                        cameraY = self2.mapScrollY;
                                        self2.player.x = self2.lastX;
                                        self2.player.y = self2.lastY;
                                        self2.player.animation = self2.lastWidth;
                                        self2.player.frame = self2.lastHeight;
                                        self2.player.direction = self2.lastDir;
                                    }
                                    // The view is redrawn with the restored camera before the game
                                    // returns to state 11.
                                    self2.mapView.refresh(self2.mapTiles, cameraX, cameraY);
                                    self2.saveGame(4);
                                    self2.selectedIndex3 = -1;
                                    GameScreen2.message.compareTo("");
                                    self2.loading = false;
                                    self2.loadImageA = null;
                                    self2.loadImageB = null;
                                    self2.state = 11;
                                    break;
                                }
                                case '2': {
                                    String s0 = GameScreen2.getArgument(command, 1);
                                    GameScreen self2 = self1;
                                    // This only records the name and opens a new Display for it;
                                    // case '3' reads its text from this loader.
                                    self1.pendingMapName = s0;
                                    mainLoader = null;
                                    mainLoader = new PakFile(s0);
                                    int index = 3;
                                    GameScreen2.scriptState = 3;
                                    break;
                                }
                                case '3': {
                                    PakFile loader = mainLoader;
                                    String text = GameScreen2.getArgument(command, 1);
                                    PakFile loader2 = loader;
                                    GameScreen self2 = self1;
                                    self1.titleText = self2.pendingMapName;
                                    // This is set before openText so that any interpreter state
                                    // openText sets is not overwritten. The -1 becomes 0 after the
                                    // shared increment, so the next entry run is entry 0.
                                    GameScreen2.scriptState = 5;
                                    self2.openText(loader2, text);
                                    GameScreen2.selectedIndex = -1;
                                    break;
                                }
                                case '4': {
                                    String name = GameScreen2.getArgument(command, 1);
                                    String file = GameScreen2.getArgument(command, 2);
                                    String loadName = name;
                                    GameScreen self2 = self1;
                                    int index = 4;
                                    GameScreen2.scriptState = 4;
                                    // Clearing these four flags stops any held movement, because
                                    // state 11 maps upHeld, downHeld, leftHeld and rightHeld to
                                    // stepPlayer directions 3, 1, 2 and 4.
                                    GameScreen2.rightHeld = false;
                                    GameScreen2.leftHeld = false;
                                    GameScreen2.downHeld = false;
                                    GameScreen2.upHeld = false;
                                    self2.attacking = false;
                                    self2.shaking = false;
                                    self2.randomEncounters = false;
                                    self2.mapData2 = null;
                                    self2.subtitleText = self2.previousMapName;
                                    self2.mapDataPos = 0;
                                    self2.mapData2 = mainLoader.loadBytes(loadName);
                                    // The header is four single bytes: width and height in tiles,
                                    // then tile width and tile height in pixels.
                                    mapWidth = self2.readByte();
                                    mapHeight = self2.readByte();
                                    self2.tileWidth = self2.readByte();
                                    self2.tileHeight = self2.readByte();
                                    // Both layers are indexed [column][row], the transpose of the
                                    // file order. Wherever a single cell number is needed, it is
                                    // row * mapWidth + col.
                                    self2.mapTiles = new byte[mapWidth][mapHeight];
                                    self2.mapOverlay = new byte[mapWidth][mapHeight];
                                    for (int row = 0; row < mapHeight; row++) {
                                        for (int col = 0; col < mapWidth; col++) {
                                            // Cells are stored as interleaved (tile, overlay) byte
                                            // pairs in row-major order, base layer first. Math.abs
                                            // drops the sign that case '\\' uses as a flag. A
                                            // stored -128 is still -128 after the cast back to
                                            // byte.
                                            self2.mapTiles[col][row] = (byte) Math.abs(self2.mapData2[self2.mapDataPos]);
                                            self2.mapDataPos++;
                                            self2.mapOverlay[col][row] = (byte) Math.abs(self2.mapData2[self2.mapDataPos]);
                                            self2.mapDataPos++;
                                        }
                                    }
                                    byte count = self2.readByte();
                                    self2.itemNames2 = new String[count];
                                    self2.itemIds = new int[count];
                                    int k2 = 0;
                                    for (int j2 = 0; j2 < count; j2++) {
                                        // Shifts bind tighter than |, and & binds tighter than |,
                                        // so this is (first << 8) | (second & 0xFF). Bytes 1 and
                                        // 44 give 300; bytes 0 and -56 give 200. The first byte is
                                        // sign-extended, so a first byte of 0x80 or more gives a
                                        // negative id.
                                        int id = self2.readByte() << 8 | self2.readByte() & 0xFF;
                                        byte len = self2.readByte();
                                        self2.itemIds[k2] = id;
                                        // Each entry is a 2-byte id, a length byte and that many
                                        // name bytes, decoded with the platform default encoding.
                                        // A negative length byte makes the String constructor
                                        // throw.
                                        String str = new String(self2.mapData2, self2.mapDataPos, len);
                                        self2.mapDataPos += len;
                                        self2.itemNames2[k2] = str;
                                        k2++;
                                    }
                                    self2.mapName = file;
                                    loadBackground(file);
                                    // This is the number of tile columns in the tileset image: a
                                    // 160-pixel-wide image with 16-pixel tiles gives 10. A
                                    // tileWidth of 0 throws ArithmeticException here.
                                    self2.tilesPerRow = backgroundImage.getWidth() / self2.tileWidth;
                                    int index3 = 3;
                                    GameScreen2.scriptState = 3;
                                    GameScreen2.getArgument(command, 3);
                                    break;
                                }
                                case '5': {
                                    self1.awaitingInput = false;
                                    self1.awaitingInput = ((GameScreen2) self1).getBoolean(command, 3);
                                    self1.dialogColor = 0;
                                    int colorIndex;
                                    // Colour codes 0 to 6 pick the text colour, with 0 giving
                                    // 0xDEDEDE. Any other code leaves the colour at 0.
                                    switch (colorIndex = ((GameScreen2) self1).getInt(command, 7)) {
                                        case 0:
                                            self1.dialogColor = 14606046;
                                            break;
                                        case 1:
                                            self1.dialogColor = 0;
                                            break;
                                        case 2:
                                            self1.dialogColor = GameScreen2.colorRed;
                                            break;
                                        case 3:
                                            self1.dialogColor = GameScreen2.colorGreen;
                                            break;
                                        case 4:
                                            self1.dialogColor = GameScreen2.colorBlue;
                                            break;
                                        case 5:
                                            self1.dialogColor = GameScreen2.colorYellow;
                                            break;
                                        case 6:
                                            self1.dialogColor = GameScreen2.colorCyan;
                                            break;
                                    }
                                    String name = GameScreen2.getArgument(command, 1);
                                    String file = GameScreen2.getArgument(command, 2);
                                    String portrait = GameScreen2.getArgument(command, 4);
                                    int faceIndex = ((GameScreen2) self1).getInt(command, 5);
                                    int faceMood = ((GameScreen2) self1).getInt(command, 6);
                                    int faceIndex2 = faceIndex;
                                    String portrait2 = portrait;
                                    String file2 = file;
                                    String name2 = name;
                                    GameScreen self2 = self1;
                                    self1.dialogLineIndex = 0;
                                    self2.currentDialogId = name2;
                                    int index = 4;
                                    GameScreen2.scriptState = 4;
                                    int unitIndex = findUnitIndexByName(self2.currentDialogId);
                                    // Lines are wrapped to the screen width minus 40 pixels.
                                    dialogLines = GameScreen2.wrapText(file2, GameScreen2.screenWidth - 40);
                                    // An empty or missing portrait argument keeps the previously
                                    // loaded portrait.
                                    if (portrait2 != null && portrait2.compareTo("") != 0) {
                                        self2.dialogPortrait = GameScreen2.loadImage(portrait2);
                                    }
                                    // A face is set only when the speaker is on the map and
                                    // faceIndex is above 0.
                                    if (unitIndex != -1 && faceIndex2 > 0) {
                                        self2.setFaceImage(unitIndex, faceIndex2, faceMood);
                                    }
                                    // A type-4 unit that is being spoken to turns to the reverse
                                    // of the player's direction (1 and 3 swap, 2 and 4 swap), so
                                    // it faces the player.
                                    if (self2.selectedIndex3 != -1 && ((Actor) getUnitAt(self2.selectedIndex3)).kind == 4) {
                                        int direction = -1;
                                        switch (self2.player.direction) {
                                            case 1:
                                                direction = 3;
                                                break;
                                            case 2:
                                                direction = 4;
                                                break;
                                            case 3:
                                                direction = 1;
                                                break;
                                            case 4:
                                                direction = 2;
                                                break;
                                        }
                                        ((Actor) getUnitAt(self2.selectedIndex3)).setDirection(direction);
                                    }
                                    GameScreen2.paused = false;
                                    // The state shown before the dialog is kept in
                                    // pendingScreenState, and states 22 and 62 return to it when a
                                    // timed message ends.
                                    self2.pendingScreenState = self2.state;
                                    self2.state = 21;
                                    break;
                                }
                                case '6': {
                                    self1.menuDepth = 0;
                                    // awaitingInput is forced off while showMessage runs and is
                                    // only then set from argument 2.
                                    self1.awaitingInput = false;
                                    int duration = ((GameScreen2) self1).getInt(command, 3);
                                    self1.showMessage(GameScreen2.getArgument(command, 1), duration);
                                    self1.awaitingInput = ((GameScreen2) self1).getBoolean(command, 2);
                                    break;
                                }
                                case '7': {
                                    String text = GameScreen2.getArgument(command, 1);
                                    int level = ((GameScreen2) self1).getInt(command, 2);
                                    int dirCode = directionCode(GameScreen2.getArgument(command, 3).toLowerCase());
                                    int tileX = ((GameScreen2) self1).getInt(command, 4);
                                    int tileY = ((GameScreen2) self1).getInt(command, 5);
                                    boolean flag1 = ((GameScreen2) self1).getBoolean(command, 6);
                                    boolean flag2 = ((GameScreen2) self1).getBoolean(command, 7);
                                    ((GameScreen2) self1).getBoolean(command, 8);
                                    self1.addUnit(text, level, dirCode, tileX, tileY, flag1, flag2, GameScreen2.getArgument(command, 9));
                                    break;
                                }
                                case '8': {
                                    int shiftXValue = ((GameScreen2) self1).getInt(command, 1);
                                    int shiftYValue = ((GameScreen2) self1).getInt(command, 2);
                                    int speed = ((GameScreen2) self1).getInt(command, 3);
                                    GameScreen self2 = self1;
                                    GameScreen2.paused = true;
                                    self2.shiftX = shiftXValue;
                                    self2.shiftY = shiftYValue;
                                    self2.shiftSpeed = speed;
                                    // State 23 moves the camera by shiftSpeed each frame until
                                    // both shifts are exactly 0. Unless both shifts start at 0,
                                    // they must be multiples of shiftSpeed and shiftSpeed must be
                                    // above 0, or the state never ends. For example, a shift of 10
                                    // at speed 3 swings between 1 and -2.
                                    self2.state = 23;
                                    int index = 4;
                                    GameScreen2.scriptState = 4;
                                    break;
                                }
                                case '9': {
                                    int tx = ((GameScreen2) self1).getInt(command, 1);
                                    int ty = ((GameScreen2) self1).getInt(command, 2);
                                    GameScreen self2 = self1;
                                    GameScreen2.paused = true;
                                    cameraY = 0;
                                    cameraX = 0;
                                    // The camera offset is the negated pixel position of the tile:
                                    // tile (5, 3) with 16-pixel tiles gives (-80, -48). Positive
                                    // values are clamped to 0.
                                    cameraX = -(tx * self2.tileWidth);
                                    cameraY = -(ty * self2.tileHeight);
                                    if (cameraX > 0) cameraX = 0;
                                    if (cameraY > 0) cameraY = 0;
                                    self2.mapView.refresh(self2.mapTiles, cameraX, cameraY);
                                    GameScreen2.paused = false;
                                    break;
                                }
                                case ':': {
                                    // script assignment: "var = a", or "var = a <op> b"
                                    String[] operators = {"+", "-", "*", "/", "%"};
                                    // For ":gold = gold + 5", expr is "gold = gold + 5", the
                                    // target is "gold", the left side "gold" and the right side
                                    // "5".
                                    String expr = command.substring(1, command.length());
                                    int targetVar = ((GameScreen2) self1).indexOfKey(GameScreen2.splitField(expr, 1, "=").trim());
                                    int eqIndex = expr.indexOf(61);
                                    int opPos = 0;
                                    int opIndex = -1;
                                    // The first operator in list order that appears anywhere in
                                    // expr wins, not the leftmost one, and the search also covers
                                    // the target name. A minus sign in a negative literal is taken
                                    // as subtraction too, so "x = -3" splits into an empty left
                                    // side and "3".
                                    for (int k2 = 0; k2 < operators.length; k2++) {
                                        opPos = expr.indexOf(operators[k2]);
                                        if (opPos >= 0) {
                                            opIndex = k2;
                                            break;
                                        }
                                    }
                                    if (opIndex >= 0) {
                                        String leftText = expr.substring(eqIndex + 1, opPos).trim();
                                        String rightText = expr.substring(opPos + 1, expr.length()).trim();
                                        int leftVal = 0;
                                        int rightVal = 0;
                                        // A name whose value is 0 cannot be told apart from an
                                        // unknown name, so it is read again with parseInt.
                                        leftVal = ((GameScreen2) self1).getValue(leftText);
                                        if (leftVal == 0) leftVal = GameScreen2.parseInt(leftText);
                                        rightVal = ((GameScreen2) self1).getValue(rightText);
                                        if (rightVal == 0) rightVal = GameScreen2.parseInt(rightText);
                                        int result = 0;
                                        switch (opIndex) {
                                            case 0: result = leftVal + rightVal; break;
                                            case 1: result = leftVal - rightVal; break;
                                            case 2: result = leftVal * rightVal; break;
                                            case 3:
                                                // A zero divisor leaves the result at 0.
                                                if (rightVal != 0) result = leftVal / rightVal;
                                                break;
                                            case 4: if (rightVal != 0) result = leftVal % rightVal; break;
                                        }
                                        // The target must be a known key, because its index is
                                        // used directly into resourceNames.
                                        self1.setFlagByName(GameScreen2.resourceNames[targetVar], result);
                                    } else {
                                        String rhs = expr.substring(eqIndex + 1, expr.length()).trim();
                                        // Without an operator, the right side is copied from a
                                        // variable when the name exists and is parsed as a number
                                        // otherwise.
                                        if (((GameScreen2) self1).indexOfKey(rhs) >= 0) {
                                            self1.setFlagByName(GameScreen2.resourceNames[targetVar], ((GameScreen2) self1).getValue(rhs));
                                        } else {
                                            self1.setFlagByName(GameScreen2.resourceNames[targetVar], GameScreen2.parseInt(rhs));
                                        }
                                    }
                                    break;
                                }
                                case ';':
                                    // A true condition jumps to the label named in argument 2.
                                    if (((GameScreen2) self1).evaluateCondition(GameScreen2.getArgument(command, 1))) {
                                        GameScreen2.selectEntry(GameScreen2.getArgument(command, 2));
                                    } else if (GameScreen2.getArgument(command, 2).length() <= 0) {
                                        // no jump target: skip ahead to the next "<" entry
                                        int skipIndex = GameScreen2.selectedIndex;
                                        // The loop stops with selectedIndex on the "<" entry, and
                                        // the shared increment then moves past it. With no "<"
                                        // entry it runs to the end of the script. A false
                                        // condition that has a target simply continues with the
                                        // next entry.
                                        while (skipIndex < GameScreen2.entries.size()) {
                                            String skipCmd = (String) GameScreen2.entries.elementAt(skipIndex);
                                            if (skipCmd.compareTo("<") == 0) break;
                                            GameScreen2.selectedIndex++;
                                            skipIndex++;
                                        }
                                    }
                                    break;
                                case '=':
                                    GameScreen2.selectEntry(GameScreen2.getArgument(command, 1));
                                    break;
                                case '>':
                                    GameScreen2.scriptState = 5;
                                    // With the index past the end and scriptState at 5, no further
                                    // entry runs.
                                    GameScreen2.selectedIndex = GameScreen2.entries.size();
                                    break;
                                case '?':
                                    self1.initLevel(((GameScreen2) self1).getInt(command, 1));
                                    break;
                                case '@': {
                                    int duration;
                                    // A duration of 0 or less defaults to 1000.
                                    if ((duration = ((GameScreen2) self1).getInt(command, 1)) <= 0) duration = 1000;
                                    self1.menuDepth = 0;
                                    self1.menuDepth = ((GameScreen2) self1).getInt(command, 2);
                                    self1.showMessage("", duration);
                                    break;
                                }
                                case 'A':
                                    self1.panMap(((GameScreen2) self1).getInt(command, 1), ((GameScreen2) self1).getInt(command, 2));
                                    break;
                                case 'B':
                                    self1.player.setDirection(directionCode(GameScreen2.getArgument(command, 1).toLowerCase()));
                                    break;
                                case 'C': {
                                    int unitIndex;
                                    if ((unitIndex = findUnitIndexByName(GameScreen2.getArgument(command, 1))) >= 0) {
                                        self1.removeUnit(unitIndex);
                                    }
                                    break;
                                }
                                case 'D': {
                                    int unitIndex;
                                    if ((unitIndex = findUnitIndexByName(GameScreen2.getArgument(command, 1))) >= 0) {
                                        ((Actor) actors.elementAt(unitIndex)).setDirection(directionCode(GameScreen2.getArgument(command, 2).toLowerCase()));
                                    }
                                    break;
                                }
                                case 'E':
                                    self1.selectedIndex3 = findUnitIndexByName(GameScreen2.getArgument(command, 1));
                                    // Only indexes above 0 start a move. A name that is not found
                                    // (-1) or is found at index 0 does nothing.
                                    if (self1.selectedIndex3 > 0) {
                                        self1.startMove(directionCode(GameScreen2.getArgument(command, 2).toLowerCase()), ((GameScreen2) self1).getInt(command, 3));
                                    }
                                    break;
                                case 'F': {
                                    String name = GameScreen2.getArgument(command, 1);
                                    int tileX = ((GameScreen2) self1).getInt(command, 2);
                                    int tileY = ((GameScreen2) self1).getInt(command, 3);
                                    int x = tileX;
                                    String name2 = name;
                                    GameScreen self2 = self1;
                                    GameScreen2.paused = true;
                                    self2.selectedIndex3 = -1;
                                    int unitIndex;
                                    if ((unitIndex = findUnitIndexByName(name2)) >= 0) {
                                        ((Actor) actors.elementAt(unitIndex)).x = x * self2.tileWidth;
                                        ((Actor) actors.elementAt(unitIndex)).y = tileY * self2.tileHeight;
                                        // paused is cleared only when the unit is found.
                                        GameScreen2.paused = false;
                                    }
                                    break;
                                }
                                case 'G': {
                                    String name = GameScreen2.getArgument(command, 1);
                                    if (((GameScreen2) self1).indexOfKey(name) != -1) {
                                        // Math.abs of the remainder gives 0 to n - 1 for n above
                                        // 0. An n of 0 throws ArithmeticException.
                                        GameScreen2.resourceValues[((GameScreen2) self1).indexOfKey(name)] = Math.abs(GameScreen2.random.nextInt() % ((GameScreen2) self1).getInt(command, 2));
                                    }
                                    break;
                                }
                                case 'H': {
                                    GameScreen self2 = self1;
                                    GameScreen2.paused = false;
                                    self2.selectedIndex3 = -1;
                                    break;
                                }
                                case 'I':
                                    self1.addGold(((GameScreen2) self1).getInt(command, 1), ((GameScreen2) self1).getBoolean(command, 2));
                                    break;
                                case 'J': {
                                    int unitIndex;
                                    if ((unitIndex = findUnitIndexByName(GameScreen2.getArgument(command, 1))) >= 0) {
                                        ((Actor) actors.elementAt(unitIndex)).walking = ((GameScreen2) self1).getBoolean(command, 2);
                                    }
                                    break;
                                }
                                case 'K':
                                    self1.shakeCount = ((GameScreen2) self1).getInt(command, 1);
                                    self1.shakeElapsed = 0;
                                    self1.shaking = true;
                                    break;
                                case 'L': {
                                    String name = GameScreen2.getArgument(command, 1);
                                    int x = ((GameScreen2) self1).getInt(command, 2);
                                    int y = ((GameScreen2) self1).getInt(command, 3);
                                    int x2 = x;
                                    String name2 = name;
                                    GameScreen self2 = self1;
                                    int unitIndex;
                                    if ((unitIndex = findUnitIndexByName(name2)) != -1) {
                                        self2.setFaceImage(unitIndex, x2, y);
                                    }
                                    break;
                                }
                                case 'M': {
                                    String name = GameScreen2.getArgument(command, 1);
                                    self1.dialogSpeaker = GameScreen2.getArgument(command, 2);
                                    // Argument 3 is the choice count, the choices start at
                                    // argument 4, and the flag follows them. With 2 choices, the
                                    // choices are arguments 4 and 5 and the flag is argument 6.
                                    int count = ((GameScreen2) self1).getInt(command, 3);
                                    self1.choices = new String[count];
                                    for (int i = 0; i < count; i++) {
                                        self1.choices[i] = GameScreen2.getArgument(command, i + 4);
                                    }
                                    boolean flag = ((GameScreen2) self1).getBoolean(command, count + 4);
                                    self1.showOptionMenu(name, count, self1.choices, flag);
                                    break;
                                }
                                case 'N':
                                    self1.encounterRate2 = ((GameScreen2) self1).getInt(command, 1);
                                    self1.encounterMap = GameScreen2.getArgument(command, 2);
                                    self1.encounterIds = new int[((GameScreen2) self1).getInt(command, 3)];
                                    self1.encounterValues = new int[self1.encounterIds.length];
                                    for (int i = 0; i < self1.encounterIds.length; i++) {
                                        // Encounter pairs start at argument 4, with pair i at
                                        // arguments 4 + 2i and 5 + 2i, so the second pair uses 6
                                        // and 7. The number of pairs comes from argument 3.
                                        self1.encounterIds[i] = ((GameScreen2) self1).getInt(command, 4 + (i << 1));
                                        self1.encounterValues[i] = ((GameScreen2) self1).getInt(command, 4 + (i << 1) + 1);
                                        // For id 34 the scripted value is replaced by the variable
                                        // "ark310" plus 1.
                                        if (self1.encounterIds[i] == 34) {
                                            self1.encounterValues[i] = ((GameScreen2) self1).getValue("ark310") + 1;
                                        }
                                    }
                                    self1.initBattle(0);
                                    break;
                                case 'O':
                                    self1.updateTeamMember(((GameScreen2) self1).getInt(command, 1), ((GameScreen2) self1).getBoolean(command, 2), GameScreen2.getArgument(command, 3));
                                    break;
                                case 'P': {
                                    int mode = ((GameScreen2) self1).getInt(command, 1);
                                    GameScreen self2 = self1;
                                    GameScreen2.paused = true;
                                    self2.moving = true;
                                    // The unit moves the way the player faces: the swap (1 and 3,
                                    // 2 and 4) turns the keys' codes into canMove's. For any other
                                    // facing, moveDirection stays -1.
                                    self2.moveDirection = -1;
                                    self2.moveMode = mode;
                                    // Clearing these flags here keeps the player from stepping
                                    // while the scripted move runs.
                                    GameScreen2.rightHeld = false;
                                    GameScreen2.leftHeld = false;
                                    GameScreen2.downHeld = false;
                                    GameScreen2.upHeld = false;
                                    int index = 4;
                                    GameScreen2.scriptState = 4;
                                    switch (self2.player.direction) {
                                        case 1:
                                            self2.moveDirection = 3;
                                            break;
                                        case 2:
                                            self2.moveDirection = 4;
                                            break;
                                        case 3:
                                            self2.moveDirection = 1;
                                            break;
                                        case 4:
                                            self2.moveDirection = 2;
                                            break;
                                    }
                                    if (self2.moveMode == 1 && self2.selectedIndex3 >= 0) {
                                        self2.moveFrames = 0;
                                        int speed = ((Actor) getUnitAt(self2.selectedIndex3)).speed;
                                        // The unit at index 0 keeps its own direction here. State
                                        // 11 sets direction from moveDirection on every frame
                                        // anyway.
                                        if (self2.selectedIndex3 != 0) {
                                            ((Actor) getUnitAt(self2.selectedIndex3)).direction = self2.moveDirection;
                                        }
                                        // This is the number of frames needed to cross one tile.
                                        // With 16-pixel tiles and speed 4 the limit is 3, and
                                        // state 11 steps while moveFrames++ <= 3, giving four
                                        // steps of 4 pixels. A speed of 0 throws
                                        // ArithmeticException. A speed that does not divide
                                        // tileWidth falls short of a full tile: speed 5 gives
                                        // three steps, 15 pixels.
                                        self2.moveLimit = 1 * (self2.tileWidth / speed) - 1;
                                    }
                                    break;
                                }
                                case 'Q':
                                    self1.setupIntro(GameScreen2.getArgument(command, 1), ((GameScreen2) self1).getInt(command, 2), ((GameScreen2) self1).getInt(command, 3));
                                    break;
                                case 'R': {
                                    int lineIndex = ((GameScreen2) self1).getInt(command, 1);
                                    String text = GameScreen2.getArgument(command, 2);
                                    int index = lineIndex;
                                    GameScreen self2 = self1;
                                    GameScreen2.paused = true;
                                    Object unused = null;
                                    String lineText;
                                    if (text != null && text.compareTo("") != 0) {
                                        lineText = text;
                                    } else {
                                        lineText = "";
                                    }
                                    // Only the upper end is clamped, so an index past the last
                                    // chat line writes the last line. Null or empty text is stored
                                    // as "".
                                    if (index > self2.taskLines.length - 1) {
                                        index = self2.taskLines.length - 1;
                                    }
                                    self2.taskLines[index] = lineText;
                                    GameScreen2.paused = false;
                                    break;
                                }
                                case 'S': {
                                    int count = ((GameScreen2) self1).getInt(command, 1);
                                    self1.entryFirst = new int[count];
                                    self1.entrySecond = new int[count];
                                    self1.entryThird = new int[count];
                                    self1.entryFourth = new int[count];
                                    for (int i = 0; i < count; i++) {
                                        // Entries are groups of four arguments starting at
                                        // argument 2. Entry i uses arguments 4i + 2 to 4i + 5, so
                                        // entry 1 reads 6 to 9. The count is argument 1.
                                        self1.entryFirst[i] = ((GameScreen2) self1).getInt(command, (i << 2) + 2);
                                        self1.entrySecond[i] = ((GameScreen2) self1).getInt(command, (i << 2) + 2 + 1);
                                        self1.entryThird[i] = ((GameScreen2) self1).getInt(command, (i << 2) + 2 + 2);
                                        self1.entryFourth[i] = ((GameScreen2) self1).getInt(command, (i << 2) + 2 + 3);
                                    }
                                    break;
                                }
                                case 'T': {
                                    boolean flag = ((GameScreen2) self1).getBoolean(command, 1);
                                    self1.encounterMin = ((GameScreen2) self1).getInt(command, 2);
                                    self1.encounterRate = ((GameScreen2) self1).getInt(command, 3);
                                    if (flag) {
                                        self1.randomEncounters = true;
                                    } else {
                                        self1.randomEncounters = false;
                                    }
                                    break;
                                }
                                case 'U':
                                    self1.startMove(directionCode(GameScreen2.getArgument(command, 1).toLowerCase()), ((GameScreen2) self1).getInt(command, 2));
                                    break;
                                case 'V':
                                    self1.addEquipment(((GameScreen2) self1).getInt(command, 1), ((GameScreen2) self1).getBoolean(command, 2), true);
                                    break;
                                case 'W':
                                    self1.addItem(((GameScreen2) self1).getInt(command, 1), ((GameScreen2) self1).getInt(command, 2), ((GameScreen2) self1).getBoolean(command, 3));
                                    break;
                                case 'X':
                                    self1.removeItem(((GameScreen2) self1).getInt(command, 1), ((GameScreen2) self1).getInt(command, 2), ((GameScreen2) self1).getBoolean(command, 3));
                                    break;
                                case 'Y':
                                    self1.learnSkill(((GameScreen2) self1).getInt(command, 1), ((GameScreen2) self1).getInt(command, 2), ((GameScreen2) self1).getBoolean(command, 3), ((GameScreen2) self1).getInt(command, 4));
                                    break;
                                case 'Z':
                                    self1.forgetSkill(((GameScreen2) self1).getInt(command, 1), ((GameScreen2) self1).getInt(command, 2), ((GameScreen2) self1).getBoolean(command, 3));
                                    break;
                                case '[': {
                                    int tileX = ((GameScreen2) self1).getInt(command, 1);
                                    int tileY = ((GameScreen2) self1).getInt(command, 2);
                                    int x = tileX;
                                    GameScreen self2 = self1;
                                    int found;
                                    // The cell number is row * mapWidth + col. The matching
                                    // entry's name is set to null and its id is left in place.
                                    if ((found = self1.findWarpIndex(tileY * mapWidth + x)) >= 0) {
                                        self2.itemNames2[found] = null;
                                    }
                                    break;
                                }
                                case '\\': {
                                    int layer = ((GameScreen2) self1).getInt(command, 1);
                                    int tileX = ((GameScreen2) self1).getInt(command, 2);
                                    int tileY = ((GameScreen2) self1).getInt(command, 3);
                                    int value = ((GameScreen2) self1).getInt(command, 4);
                                    int mode = ((GameScreen2) self1).getInt(command, 5);
                                    int newValue = value;
                                    int row = tileY;
                                    int col = tileX;
                                    int layerIndex = layer;
                                    GameScreen self2 = self1;
                                    // The stored byte for a cell sits at 4 + 2 * (row * mapWidth +
                                    // col) + layer. The 4 skips the header read in case '4', so
                                    // the header size and this offset must change together. For
                                    // mapWidth 20 and tile (3, 2) on layer 1 this is 4 + 2 * 43 +
                                    // 1 = 91.
                                    int index = row * mapWidth + col;
                                    if (mode == 0) {
                                        if (layerIndex == 0) {
                                            self2.mapTiles[col][row] = (byte) newValue;
                                        } else {
                                            self2.mapOverlay[col][row] = (byte) newValue;
                                        }
                                    } else if (mode > 0) {
                                        if (layerIndex == 0) {
                                            self2.mapTiles[col][row] = (byte) newValue;
                                        } else {
                                            self2.mapOverlay[col][row] = (byte) newValue;
                                        }
                                        // The sign of the stored byte is a per-tile flag that
                                        // lives only in mapData2, because loading strips it with
                                        // Math.abs. Mode above 0 makes the stored byte positive
                                        // and mode below 0 makes it negative. newValue itself is
                                        // written only to the live arrays. A stored 0 cannot carry
                                        // a negative sign.
                                        self2.mapData2[(index << 1) + layerIndex + 4] = (byte) Math.abs(self2.mapData2[(index << 1) + layerIndex + 4]);
                                    } else if (mode < 0) {
                                        if (layerIndex == 0) {
                                            self2.mapTiles[col][row] = (byte) newValue;
                                        } else {
                                            self2.mapOverlay[col][row] = (byte) newValue;
                                        }
                                        self2.mapData2[(index << 1) + layerIndex + 4] = (byte) (-Math.abs(self2.mapData2[(index << 1) + layerIndex + 4]));
                                    }
                                    self2.mapView.refresh(self2.mapTiles, cameraX, cameraY);
                                    break;
                                }
                                case ']': {
                                    int unitIndex = ((GameScreen2) self1).getInt(command, 1);
                                    int target = unitIndex;
                                    int slot = unitIndex;
                                    // This resets a slot: the alive flag is cleared and both pools
                                    // are refilled, baseAttack from maxHp and defenseValues from
                                    // currentDefense. These are the same pairs case 'k' caps
                                    // against.
                                    if (unitIndex >= 0 && slot < baseAttack.length) {
                                        aliveFlags2[slot] = false;
                                        baseAttack[slot] = maxHp[slot];
                                        defenseValues[slot] = currentDefense[slot];
                                    }
                                    break;
                                }
                                case '^': {
                                    String trueTarget = GameScreen2.getArgument(command, 1);
                                    String falseTarget = GameScreen2.getArgument(command, 2);
                                    int mode = ((GameScreen2) self1).getInt(command, 3);
                                    int itemId = ((GameScreen2) self1).getInt(command, 4);
                                    int amount = ((GameScreen2) self1).getInt(command, 5);
                                    int value = itemId;
                                    int kind = mode;
                                    String falseTarget2 = falseTarget;
                                    GameScreen self2 = self1;
                                    self1.onTrueTarget = trueTarget;
                                    self2.onFalseTarget = falseTarget2;
                                    if (kind == 0) {
                                        // pay gold
                                        if (self2.gold >= value) {
                                            self2.gold -= value;
                                            self2.openText(mainLoader, self2.onTrueTarget);
                                        } else {
                                            self2.openText(mainLoader, self2.onFalseTarget);
                                        }
                                    } else {
                                        // hand over items
                                        int needed = amount;
                                        int id = value;
                                        GameScreen self3 = self2;
                                        // Column 1 of the item's getMapTile3 row picks the bag:
                                        // categories 0, 5 and 7 use itemBag, 2 and 4 use listF, 3
                                        // uses gemBag, and 8 uses materialCounts. Any other
                                        // category never counts as enough. In every bag, column 1
                                        // of a row holds the count.
                                        int category = GameScreen2.getMapTile3(id, 1);
                                        boolean enough = false;
                                        int slot;
                                        switch (category) {
                                            case 0:
                                            case 5:
                                            case 7:
                                                if ((slot = findSlot(self3.itemBag, id)) >= 0) {
                                                    enough = self3.itemBag[slot][1] >= needed;
                                                }
                                                break;
                                            case 2:
                                            case 4:
                                                if ((slot = findSlot(self3.listF, id)) >= 0) {
                                                    enough = self3.listF[slot][1] >= needed;
                                                }
                                                break;
                                            case 3:
                                                if ((slot = findSlot(self3.gemBag, id)) >= 0) {
                                                    enough = self3.gemBag[slot][1] >= needed;
                                                }
                                                break;
                                            case 8:
                                                if ((slot = findSlot(self3.materialCounts, id)) >= 0) {
                                                    enough = self3.materialCounts[slot][1] >= needed;
                                                }
                                                break;
                                        }
                                        if (enough) {
                                            // Items are removed only after the count check passes.
                                            self2.removeItem(value, amount, false);
                                            self2.openText(mainLoader, self2.onTrueTarget);
                                        } else {
                                            self2.openText(mainLoader, self2.onFalseTarget);
                                        }
                                    }
                                    // As in case '3': the shared increment makes this entry 0.
                                    GameScreen2.selectedIndex = -1;
                                    break;
                                }
                                case '_': {
                                    int count = ((GameScreen2) self1).getInt(command, 1);
                                    GameScreen self2 = self1;
                                    GameScreen2.paused = true;
                                    self2.fadeMode = 0;
                                    self2.fadeMode = count;
                                    // Mode 0 grows the bars to 24 pixels and mode 1 shrinks them
                                    // to 0. State 38 handles no other mode, so any other value
                                    // never leaves it.
                                    if (self2.fadeMode == 0) self2.doneFlag = true;
                                    self2.state = 38;
                                    int index = 4;
                                    GameScreen2.scriptState = 4;
                                    break;
                                }
                                case '`': {
                                    int unitIndex = ((GameScreen2) self1).getInt(command, 1);
                                    int count = ((GameScreen2) self1).getInt(command, 2);
                                    // The unit's stats are rebuilt from columns 1 to 15 of its
                                    // getMapTile1 row. levelUp then runs count - 1 times, so a
                                    // count of 1 or less leaves the table values.
                                    self1.expCurrent[unitIndex] = 0;
                                    self1.blockCounts[unitIndex] = 0;
                                    baseAttack[unitIndex] = GameScreen2.getMapTile1(unitIndex, 1);
                                    maxHp[unitIndex] = baseAttack[unitIndex];
                                    defenseValues[unitIndex] = GameScreen2.getMapTile1(unitIndex, 3);
                                    currentDefense[unitIndex] = defenseValues[unitIndex];
                                    agility[unitIndex] = GameScreen2.getMapTile1(unitIndex, 5);
                                    attack[unitIndex] = GameScreen2.getMapTile1(unitIndex, 13);
                                    agility2[unitIndex] = GameScreen2.getMapTile1(unitIndex, 15);
                                    hitRate[unitIndex] = GameScreen2.getMapTile1(unitIndex, 7);
                                    attackValues[unitIndex] = GameScreen2.getMapTile1(unitIndex, 9);
                                    critRate[unitIndex] = GameScreen2.getMapTile1(unitIndex, 11);
                                    aliveFlags2[unitIndex] = false;
                                    self1.dropCounts[unitIndex] = 1;
                                    self1.blockCounts[unitIndex] = self1.levelCost(unitIndex);
                                    for (int i = 1; i < count; i++) {
                                        self1.levelUp(unitIndex);
                                    }
                                    break;
                                }
                                case 'a': {
                                    int unitIndex = findUnitIndexByName(GameScreen2.getArgument(command, 1));
                                    int value = ((GameScreen2) self1).getInt(command, 2);
                                    if (unitIndex >= 0) {
                                        ((Actor) actors.elementAt(unitIndex)).setAction(value);
                                    }
                                    break;
                                }
                                case 'b': {
                                    String name = GameScreen2.getArgument(command, 1);
                                    GameScreen self2 = self1;
                                    self1.fadeDone = false;
                                    self2.effectImage2 = GameScreen2.loadImage(name);
                                    self2.effectImages = null;
                                    self2.effectImages = new Image[3];
                                    self2.effectX = new int[3];
                                    self2.effectY = new int[3];
                                    GameScreen2.paused = true;
                                    self2.state = 50;
                                    ((Canvas) self2).repaint();
                                    break;
                                }
                                case 'c': {
                                    self1.state = 51;
                                    self1.fadeStep = 0;
                                    self1.fadeAlpha = 0;
                                    self1.fadeDone = false;
                                    GameScreen2.paused = true;
                                    int index = 4;
                                    GameScreen2.scriptState = 4;
                                    break;
                                }
                                case 'd': {
                                    int itemId = ((GameScreen2) self1).getInt(command, 1);
                                    int slot = ((GameScreen2) self1).getInt(command, 2);
                                    boolean flag = ((GameScreen2) self1).getBoolean(command, 3);
                                    int reserved = 0;
                                    // This value is read before addEquipment changes the bag. The
                                    // equipment is then added, located by id, given the skill and
                                    // removed again; findSlot must run after addEquipment so the
                                    // slot exists.
                                    int tileValue = GameScreen2.getMapTile2(slot, 1);
                                    self1.addEquipment(slot, false, flag);
                                    int bagSlot = findSlot(self1.equipBag, slot);
                                    self1.swapEquip(itemId, bagSlot, tileValue);
                                    self1.removeEquipment(bagSlot);
                                    break;
                                }
                                case 'e': {
                                    self1.battleAction = ((GameScreen2) self1).getInt(command, 1);
                                    int[] counts = new int[((GameScreen2) self1).getInt(command, 2)];
                                    for (int i = 0; i < counts.length; i++) {
                                        counts[i] = ((GameScreen2) self1).getInt(command, i + 3);
                                    }
                                    self1.showItemCounts(counts);
                                    break;
                                }
                                case 'f':
                                    self1.openSellMenu(((GameScreen2) self1).getInt(command, 1));
                                    break;
                                case 'g': {
                                    int count = 0;
                                    // Bag rows with an id below 0 are empty.
                                    for (int i = 0; i < self1.equipBag.length; i++) {
                                        if (self1.equipBag[i][0] >= 0) count++;
                                    }
                                    // With nothing to sell, a hint is shown and the game returns
                                    // to state 11.
                                    if (count == 0) {
                                        self1.state = 11;
                                        self1.showMessage("提示:\n你身上没有东西可以卖的。", 2000);
                                    } else {
                                        String[] names = new String[count];
                                        // sellIndexMap maps each menu row back to its equipBag
                                        // row, because empty rows are skipped.
                                        self1.itemIds2 = new int[count];
                                        int j2 = 0;
                                        for (int i3 = 0; i3 < self1.equipBag.length; i3++) {
                                            if (self1.equipBag[i3][0] >= 0) {
                                                self1.itemIds2[j2] = i3;
                                                names[j2++] = GameScreen2.textLines4[self1.equipBag[i3][0]];
                                            }
                                        }
                                        self1.sellMenu = new ItemGrid("", names, 2, 37, 7, 1, 180);
                                        self1.sellMenu.cellHeight = 25;
                                        self1.sellMenu.activate();
                                        self1.state = 42;
                                    }
                                    break;
                                }
                                case 'h': {
                                    int[] ints = new int[((GameScreen2) self1).getInt(command, 1)];
                                    for (int i = 0; i < ints.length; i++) {
                                        ints[i] = ((GameScreen2) self1).getInt(command, i + 2);
                                    }
                                    self1.showItemList(ints);
                                    break;
                                }
                                case 'i':
                                    self1.removeUnit(self1.selectedIndex3);
                                    break;
                                case 'j': {
                                    int battleId = ((GameScreen2) self1).getInt(command, 1);
                                    int second = ((GameScreen2) self1).getInt(command, 2);
                                    int id = battleId;
                                    GameScreen self2 = self1;
                                    GameScreen2.paused = true;
                                    self2.battleIndex = id;
                                    self2.state = 57;
                                    // Tile size is zeroed and the map data freed for the battle.
                                    // Until a '4' entry loads a map, tile-based commands see a
                                    // tile size of 0.
                                    self2.tileWidth = 0;
                                    self2.tileHeight = 0;
                                    self2.audioPlayer = new AudioPlayer(self2.battleIndex, second);
                                    self2.freeMapData();
                                    self2.clearSlots();
                                    GameScreen2.paused = false;
                                    break;
                                }
                                case 'k': {
                                    int unitIdx = ((GameScreen2) self1).getInt(command, 1);
                                    int kind = ((GameScreen2) self1).getInt(command, 2);    // 0=HP 1=MP
                                    int amount = ((GameScreen2) self1).getInt(command, 3);
                                    boolean flag = ((GameScreen2) self1).getBoolean(command, 4);
                                    int delta = amount;
                                    int stat = kind;
                                    int unit = unitIdx;
                                    GameScreen self2 = self1;
                                    // HP (kind 0) is capped at maxHp with a floor of 1. MP is
                                    // capped at currentDefense with a floor of 0.
                                    if (unit >= 0 && unit < baseAttack.length) {
                                        if (stat == 0) {
                                            baseAttack[unit] += delta;
                                            if (baseAttack[unit] > maxHp[unit]) {
                                                baseAttack[unit] = maxHp[unit];
                                            } else if (baseAttack[unit] < 1) {
                                                baseAttack[unit] = 1;
                                            }
                                        } else {
                                            defenseValues[unit] += delta;
                                            if (defenseValues[unit] > currentDefense[unit]) {
                                                defenseValues[unit] = currentDefense[unit];
                                            } else if (defenseValues[unit] < 0) {
                                                defenseValues[unit] = 0;
                                            }
                                        }
                                        // The message shows the requested delta, not the clamped
                                        // change: 95 of 100 HP plus 20 ends at 100 but reports
                                        // +20.
                                        if (flag) {
                                            if (stat == 0) {
                                                if (delta < 0) {
                                                    self2.showMessage(new StringBuffer().append("提示:\n").append(BattleUtil.heroNames[unit]).append("生命").append(delta).toString(), 3000);
                                                } else {
                                                    self2.showMessage(new StringBuffer().append("提示:\n").append(BattleUtil.heroNames[unit]).append("生命+").append(delta).toString(), 3000);
                                                }
                                            } else if (delta < 0) {
                                                self2.showMessage(new StringBuffer().append("提示:\n").append(BattleUtil.heroNames[unit]).append("法力").append(delta).toString(), 3000);
                                            } else {
                                                self2.showMessage(new StringBuffer().append("提示:\n").append(BattleUtil.heroNames[unit]).append("法力+").append(delta).toString(), 3000);
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 'l': {
                                    int unitIndex;
                                    // If no unit has the name in argument 2, the currently
                                    // selected unit is used.
                                    if ((unitIndex = findUnitIndexByName(GameScreen2.getArgument(command, 2))) < 0) {
                                        setUnitMessage(((GameScreen2) self1).getInt(command, 1), self1.selectedIndex3, GameScreen2.getArgument(command, 3), ((GameScreen2) self1).getInt(command, 4));
                                    } else {
                                        setUnitMessage(((GameScreen2) self1).getInt(command, 1), unitIndex, GameScreen2.getArgument(command, 3), ((GameScreen2) self1).getInt(command, 4));
                                    }
                                    break;
                                }
                                case 'm': {
                                    int unitIdx = ((GameScreen2) self1).getInt(command, 1);
                                    int amount = ((GameScreen2) self1).getInt(command, 2);
                                    boolean flag = ((GameScreen2) self1).getBoolean(command, 3);
                                    int delta = amount;
                                    int unit = unitIdx;
                                    GameScreen self2 = self1;
                                    if (unit >= 0 && unit < self2.expCurrent.length) {
                                        self2.expCurrent[unit] += delta;
                                        // levelUp runs at most once per command, even when the
                                        // gain covers several levels.
                                        if (self2.expCurrent[unit] >= self2.levelCost(unit)) {
                                            self2.levelUp(unit);
                                        }
                                        if (flag) {
                                            self2.showMessage(new StringBuffer().append("提示:\n经验+").append(delta).toString(), 3000);
                                        }
                                    }
                                    break;
                                }
                                case 'n': {
                                    int flagIndex = ((GameScreen2) self1).getInt(command, 1);
                                    // This stores the unlock. When argument 2 is true, a message
                                    // names the recipe's product.
                                    Flags.recipeLearned[flagIndex] = true;
                                    boolean flag;
                                    if (flag = ((GameScreen2) self1).getBoolean(command, 2)) {
                                        self1.showMessage(new StringBuffer().append("提示:\n可以合成").append(GameScreen2.textLines6[Flags.recipeItems[flagIndex]]).toString(), 3000);
                                    }
                                    break;
                                }
                                case 'o': {
                                    String text = GameScreen2.getArgument(command, 1);
                                    GameScreen self2 = self1;
                                    GameScreen2.setMessage(text);
                                    break;
                                }
                                case 'q': {
                                    String path = GameScreen2.getArgument(command, 1);
                                    int slot = ((GameScreen2) self1).getInt(command, 2);
                                    int posX = ((GameScreen2) self1).getInt(command, 3);
                                    int posY = ((GameScreen2) self1).getInt(command, 4);
                                    int x = posX;
                                    int index = slot;
                                    String path2 = path;
                                    GameScreen self2 = self1;
                                    GameScreen2.paused = true;
                                    if (path2 != null && path2.compareTo("") != 0) {
                                        // effectImages has three slots (allocated in 'b' and state
                                        // 19), so the slot must be 0 to 2. An empty path clears
                                        // the slot and keeps its old coordinates.
                                        self2.effectImages[index] = GameScreen2.loadImage(path2);
                                        self2.effectX[index] = x;
                                        self2.effectY[index] = posY;
                                    } else {
                                        self2.effectImages[index] = null;
                                    }
                                    break;
                                }
                                // Reads two arguments and has no other effect.
                                case 'r': {
                                    ((GameScreen2) self1).getInt(command, 1);
                                    ((GameScreen2) self1).getInt(command, 2);
                                    break;
                                }
                            }
                        }
                        // Every dispatched entry, labels included, advances the index afterwards.
                        // A command that writes selectedIndex therefore lands one past the value
                        // it wrote: '3' writes -1 so the next entry run is entry 0.
                        GameScreen2.selectedIndex++;
                    } else {
                        GameScreen2.scriptState = 5;
                        // Running off the end clears the whole script, resets the cursor and
                        // unpauses. scriptState 5 keeps this block from running on later frames.
                        GameScreen2.entries.removeAllElements();
                        ((GameScreen2) self).cursor = 0;
                        GameScreen2.paused = false;
                    }
                }
            }
            switch (this.state) {
                case 0:
                    this.frame++;
                    this.splashTimer++;
                    // After frame 50, loadMainImages runs on every frame for as long as the state
                    // stays 0.
                    if (this.frame > 50) {
                        loadMainImages();
                        this.bgImage = null;
                        this.bgImageAlt = null;
                    }
                    ((Canvas) this).repaint();
                    break;
                case 1:
                    ((Canvas) this).repaint();
                    break;
                case 2:
                    // The first animation advances up to cutscene frame 131 and stateTimer counts
                    // frames 131 to 144. At frame 143 a second animation replaces the first and
                    // advances from 145 to 209. Main images load once cutsceneFrame passes
                    // cutsceneEnd.
                    if (this.animator2 != null && this.cutsceneFrame <= 131) {
                        this.animator2.advance();
                    }
                    if (this.cutsceneFrame >= 131 && this.cutsceneFrame < 145) {
                        this.stateTimer++;
                    }
                    if (this.cutsceneFrame == 143) {
                        this.fadeAlpha = 0;
                        this.animator2 = null;
                        this.animator2 = new Animation("/sc1.asp", "/sc1.png");
                    }
                    if (this.cutsceneFrame >= 145 && this.cutsceneFrame <= 209 && this.animator2 != null) {
                        this.animator2.advance();
                    }
                    this.cutsceneFrame++;
                    if (this.cutsceneFrame > this.cutsceneEnd) {
                        loadMainImages();
                    }
                    ((Canvas) this).repaint();
                    break;
                case 3:
                case 4:
                case 6:
                case 7:
                    if (!this.hasSaveImages) {
                        // frameTimer grows by 5 per frame and stops at 163, so 160 becomes 163.
                        if (this.frameTimer + 5 < 163) {
                            this.frameTimer += 5;
                        } else {
                            this.frameTimer = 163;
                        }
                        // Particles start moving only after frame 20.
                        if (super.frameCounter > 20 && this.colorMap != null) {
                            // Each colorMap row is one particle. Column 2 grows by 2 per frame.
                            // Once past screenHeight - 24 it restarts at -99 to 0, with column 1
                            // set to 5 to 164. Column 3 swings between -5 and 5, and column 4 is
                            // its direction flag (1 counts down, 0 counts up).
                            for (int i = 0; i < this.colorMap.length; i++) {
                                if (this.colorMap[i][2] > GameScreen2.screenHeight - 24) {
                                    // Unary minus applies before %, so the restart value is never
                                    // above 0.
                                    this.colorMap[i][2] = -Math.abs(GameScreen2.random.nextInt()) % 100;
                                    this.colorMap[i][1] = Math.abs(GameScreen2.random.nextInt()) % 160 + 5;
                                } else {
                                    this.colorMap[i][2] += 2;
                                }
                                if (this.colorMap[i][3] > 4) {
                                    this.colorMap[i][4] = 1;
                                } else if (this.colorMap[i][3] < -4) {
                                    this.colorMap[i][4] = 0;
                                }
                                if (this.colorMap[i][4] == 1) {
                                    this.colorMap[i][3]--;
                                } else {
                                    this.colorMap[i][3]++;
                                }
                            }
                        }
                    }
                    ((Canvas) this).repaint();
                    break;
                case 10:
                    ((Canvas) this).repaint();
                    break;
                case 11:
                    // Returning to the map drops both fighter arrays.
                    if (heroes != null || enemies2 != null) {
                        heroes = null;
                        enemies2 = null;
                    }
                    if (this.moving) {
                        // Mode 1 walks a fixed number of frames (moveLimit), and mode 2 walks
                        // until canMove refuses. Both then set scriptState back to 3 and check NPC
                        // triggers at the stop position.
                        if (this.moveMode == 1) {
                            Actor actor;
                            ((Actor) (actor = (Actor) getUnitAt(this.selectedIndex3))).setDirection((this.moveDirection + 1) % 4 + 1);
                            if (this.moveFrames++ <= this.moveLimit) {
                                if (canMove(actor, this.moveDirection)) {
                                    actor.walking = true;
                                    triggerIfReady(actor, actor.direction);
                                    actor.walking = false;
                                }
                            } else {
                                this.moving = false;
                                GameScreen2.scriptState = 3;
                                GameScreen2.paused = false;
                                checkNpcTrigger(actor);
                            }
                        } else if (this.moveMode == 2) {
                            Actor actor;
                            ((Actor) (actor = (Actor) getUnitAt(this.selectedIndex3))).setDirection((this.moveDirection + 1) % 4 + 1);
                            if (canMove(actor, this.moveDirection)) {
                                actor.walking = true;
                                triggerIfReady(actor, actor.direction);
                                actor.walking = false;
                            } else {
                                this.moving = false;
                                GameScreen2.scriptState = 3;
                                GameScreen2.paused = false;
                                checkNpcTrigger(actor);
                            }
                        }
                    }
                    // This is a scripted walk in facing direction. With no selected unit the
                    // player steps, otherwise the selected unit does. When the walk ends, the
                    // script resumes and the selection is cleared.
                    if (this.attacking) {
                        if (this.moveFrames++ <= this.moveLimit) {
                            if (this.selectedIndex3 == -1) {
                                stepPlayer(this.facing);
                            } else {
                                Actor actor;
                                (actor = (Actor) getUnitAt(this.selectedIndex3)).animate(this.facing);
                                if (canMove(actor, (byte) ((actor.direction + 1) % 4 + 1))) {
                                    actor.walking = true;
                                    triggerIfReady(actor, actor.direction);
                                    actor.walking = false;
                                }
                                actor.setDirection(this.facing);
                            }
                        } else {
                            GameScreen2.paused = false;
                            this.attacking = false;
                            GameScreen2.scriptState = 3;
                            this.selectedIndex3 = -1;
                        }
                    } else {
                        // The four input flags are checked in this order, so at most one direction
                        // is stepped per frame.
                        GameScreen self = this;
                        if (GameScreen2.upHeld) {
                            self.stepPlayer(3);
                        } else if (GameScreen2.downHeld) {
                            self.stepPlayer(1);
                        } else if (GameScreen2.leftHeld) {
                            self.stepPlayer(2);
                        } else if (GameScreen2.rightHeld) {
                            self.stepPlayer(4);
                        }
                    }
                    // The loop starts at 1, so the actor at index 0 is never updated here.
                    for (int i = 1; i < actors.size(); i++) {
                        Actor actor;
                        if ((actor = (Actor) actors.elementAt(i)).walking) {
                            byte dir = actor.direction;
                            actor.setDirection(dir);
                            actor.animate(dir);
                            if (canMove(actor, (byte) ((actor.direction + 1) % 4 + 1))) {
                                triggerIfReady(actor, actor.direction);
                                // If the script ended while the return state was 21, the selection
                                // is cleared and the return state becomes 11.
                                if (GameScreen2.scriptState == 5 && this.pendingScreenState == 21) {
                                    this.selectedIndex3 = -1;
                                    this.pendingScreenState = 11;
                                }
                            }
                            actor.setDirection(dir);
                        }
                        if (!actor.inParty && actor.walking && !actor.inParty) {
                            if (actor.kind != 4) {
                                triggerIfReady(actor, 10);
                            } else {
                                // turn to face the player when close, otherwise keep walking
                                Actor target = actor;
                                GameScreen self = this;
                                // A horizontal gap under 16 pixels (abs / 16 == 0) turns the unit
                                // vertically, unless the vertical gap is 5 pixels or less, in
                                // which case it turns sideways. Gaps of 16 to 47 pixels turn it
                                // sideways toward the player. Farther units keep walking.
                                int abs = Math.abs(target.x - self.player.x);
                                Math.abs(target.y - self.player.y);
                                if (abs / 16 == 0) {
                                    if (self.player.y - 5 > target.y) {
                                        target.setDirection(1);
                                    } else if (self.player.y + 5 < target.y) {
                                        target.setDirection(3);
                                    } else if (target.x > self.player.x) {
                                        target.setDirection(2);
                                    } else {
                                        target.setDirection(4);
                                    }
                                } else if (abs / 16 < 3 && abs / 16 > 0) {
                                    if (self.player.x > target.x) {
                                        target.setDirection(4);
                                    } else {
                                        target.setDirection(2);
                                    }
                                } else {
                                    triggerIfReady(target, 10);
                                }
                            }
                        }
                    }
                    // /end.s is run through actorClass once the script has ended, enemies holds
                    // exactly one element and aliveFlags2[0] is set. This is checked on every
                    // frame.
                    if (GameScreen2.scriptState == 5 && party.size() == 1 && aliveFlags2[0]) {
                        openText(actorClass, "/end.s");
                    }
                    ((Canvas) this).repaint();
                    break;
                case 19:
                    this.stateTimer++;
                    // The rebuild waits more than ten frames. Map data and slots are then freed, a
                    // fresh player actor is added, the camera is reset and the loading images are
                    // loaded before switching to state 10.
                    if (this.stateTimer > 10) {
                        if (this.audioPlayer != null) this.audioPlayer = null;
                        if (this.effectImage2 != null) this.effectImage2 = null;
                        this.effectImages = null;
                        this.effectImages = new Image[3];
                        freeMapData();
                        clearSlots();
                        this.player = new Actor(null, 0, 0);
                        this.player.inParty = true;
                        actors.addElement(this.player);
                        cameraX = 0;
                        cameraY = 0;
                        this.state = 10;
                        GameScreen2.paused = false;
                        this.stateCounter = 0;
                        this.loadImageA = GameScreen2.loadImage("/load1.png");
                        this.loadImageB = GameScreen2.loadImage("/load2.png");
                        this.state = 10;
                    }
                    ((Canvas) this).repaint();
                    break;
                case 21:
                    // blinkFrame cycles from 0 to 4, a period of five frames.
                    if (this.blinkFrame++ > 3) this.blinkFrame = 0;
                    ((Canvas) this).repaint();
                    break;
                case 22:
                case 62:
                    // battleTick counts milliseconds in frameDelay steps. A dialogDuration of 0 or
                    // less never times out here. On timeout, the saved state is restored, or state
                    // 57 is entered while a battle session exists.
                    this.battleTick += GameScreen2.frameDelay;
                    if (this.dialogDuration > 0 && this.battleTick >= this.dialogDuration) {
                        this.awaitingInput = false;
                        this.battleTick = 0;
                        this.dialog = null;
                        this.menuDepth = 0;
                        int index = 3;
                        GameScreen2.scriptState = 3;
                        if (this.audioPlayer == null) {
                            this.state = this.pendingScreenState;
                        } else {
                            this.state = 57;
                        }
                    }
                    ((Canvas) this).repaint();
                    break;
                case 23:
                    // Each axis moves shiftSpeed per frame toward zero. The camera moves opposite
                    // to the remaining shift and is clamped to 0 or below.
                    if (this.shiftX > 0) {
                        this.shiftX -= this.shiftSpeed;
                        cameraX -= this.shiftSpeed;
                    }
                    if (this.shiftX < 0) {
                        this.shiftX += this.shiftSpeed;
                        cameraX += this.shiftSpeed;
                    }
                    if (this.shiftY > 0) {
                        this.shiftY -= this.shiftSpeed;
                        cameraY -= this.shiftSpeed;
                    }
                    if (this.shiftY < 0) {
                        this.shiftY += this.shiftSpeed;
                        cameraY += this.shiftSpeed;
                    }
                    if (cameraX > 0) cameraX = 0;
                    if (cameraY > 0) cameraY = 0;
                    if (this.state == 23 && this.shiftX == 0 && this.shiftY == 0) {
                        GameScreen2.paused = false;
                        this.state = 11;
                        int index = 3;
                        GameScreen2.scriptState = 3;
                    }
                    ((Canvas) this).repaint();
                    break;
                case 24:
                    // introTicks counts until screenHeight / 2 - (introTicks - 30) * 5 is 24 or
                    // less; on a 208-pixel screen that happens at tick 46. introFrame then counts
                    // up to 6 before the game unpauses.
                    if (this.introTicks > 30 && GameScreen2.screenHeight / 2 - (this.introTicks - 30) * 5 <= 24) {
                        if (this.introFrame > 5) {
                            GameScreen2.paused = false;
                        } else {
                            this.introFrame++;
                        }
                    } else {
                        this.introTicks++;
                    }
                    ((Canvas) this).repaint();
                    break;
                case 25:
                case 27:
                case 28:
                case 34:
                case 35:
                case 36:
                case 37:
                case 45:
                    ((Canvas) this).repaint();
                    break;
                case 26:
                case 55:
                case 56:
                    ((Canvas) this).repaint();
                    break;
                case 29:
                    ((Canvas) this).repaint();
                    break;
                case 30:
                    // updateBattle runs only after an action completes, and the screen repaints
                    // only while an action is still running.
                    if (this.actionDone && this.state != 10) {
                        updateBattle();
                    }
                    if (!this.actionDone) ((Canvas) this).repaint();
                    if (this.battleActive) {
                        releaseTemp();
                        // Dialogs are picked by exact battleTimer values. A win with three texts
                        // shows them at 60, 40 and 20; with two texts, at 60 and 30. A loss shows
                        // its text at 20. At 0 or below the battle hands over to state 57.
                        if (this.battleWon) {
                            if (this.battleTextC != null) {
                                if (this.battleTimer == 60) {
                                    this.battleDialog = createTextGrid(this.battleTextA);
                                } else if (this.battleTimer == 40) {
                                    this.battleDialog = createTextGrid(this.battleTextB);
                                } else if (this.battleTimer == 20) {
                                    this.battleDialog = createTextGrid(this.battleTextC);
                                }
                            } else if (this.battleTimer == 60) {
                                this.battleDialog = createTextGrid(this.battleTextA);
                            } else if (this.battleTimer == 30) {
                                this.battleDialog = createTextGrid(this.battleTextB);
                            }
                        } else if (this.battleTimer == 20) {
                            this.battleDialog = createTextGrid("战斗结束：\n 队伍全灭。");
                        }
                        if (this.battleTimer <= 0) {
                            handleState(57);
                        }
                    }
                    break;
                case 31:
                case 32:
                case 33:
                    ((Canvas) this).repaint();
                    break;
                case 38:
                    switch (this.fadeMode) {
                        case 0:
                            // barHeight moves one pixel per frame between 0 and 24.
                            if (this.barHeight < 24) {
                                this.barHeight++;
                            } else {
                                this.barHeight = 24;
                                GameScreen2.paused = false;
                                this.state = 11;
                                int index = 3;
                                GameScreen2.scriptState = 3;
                            }
                            break;
                        case 1:
                            if (this.barHeight > 0) {
                                this.barHeight--;
                            } else {
                                this.barHeight = 0;
                                this.doneFlag = false;
                                GameScreen2.paused = false;
                                this.state = 11;
                                int index = 3;
                                GameScreen2.scriptState = 3;
                            }
                            break;
                    }
                    ((Canvas) this).repaint();
                    break;
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 61:
                    ((Canvas) this).repaint();
                    break;
                case 50:
                    ((Canvas) this).repaint();
                    break;
                case 51:
                    this.fadeStep++;
                    ((Canvas) this).repaint();
                    break;
                case 57:
                    if (this.audioPlayer != null) this.audioPlayer.tick();
                    ((Canvas) this).repaint();
                    break;
                case 58: {
                    this.effectLayer.update();
                    BattleOverlay overlay = this.effectLayer;
                    int selected = -1;
                    // A selection of -1 means the overlay is still open.
                    if (overlay.selection >= 0) {
                        selected = overlay.results[overlay.selection];
                    }
                    this.selectedRecipe = selected;
                    if (this.selectedRecipe >= 0) {
                        // Ingredients are consumed before the result is known, so a failed craft
                        // (result 0) still uses them. A positive result is the amount of product
                        // added.
                        for (int i2 = 0; i2 < Flags.ingredientIds[this.craftRecipeIndex[this.craftSelected]].length; i2++) {
                            removeItem(Flags.ingredientIds[this.craftRecipeIndex[this.craftSelected]][i2], Flags.ingredientAmounts[this.craftRecipeIndex[this.craftSelected]][i2], false);
                        }
                        this.effectLayer = null;
                        this.craftConfirmMenu = null;
                        this.state = 59;
                        if (this.selectedRecipe != 0) {
                            addItem(Flags.recipeItems[this.craftRecipeIndex[this.craftSelected]], this.selectedRecipe, true);
                        } else {
                            showMessage("提示:\n合成失败", 3000);
                        }
                        this.craftMenu.activate();
                        // Cost and minimum are recomputed for the menu's current row, because the
                        // bag just changed.
                        this.craftCost = countOwned(Flags.recipeItems[this.craftRecipeIndex[this.craftMenu.getSelectedIndex()]]);
                        this.minCraft = minCraftCount(this.craftRecipeIndex[this.craftMenu.getSelectedIndex()]);
                    }
                    ((Canvas) this).repaint();
                    break;
                }
                case 59:
                    ((Canvas) this).repaint();
                    break;
                case 60:
                    if (this.confirmPending) {
                        // Option rows 0 to 3 adjust alpha, red, green and blue by fadeStepSize,
                        // each clamped to 0..255.
                        switch (this.optionsMenu.selectedCol) {
                            case 0:
                                if ((GameScreen2.alphaComponent += this.fadeStepSize) > 255) {
                                    GameScreen2.alphaComponent = 255;
                                }
                                if (GameScreen2.alphaComponent < 0) GameScreen2.alphaComponent = 0;
                                break;
                            case 1:
                                if ((GameScreen2.redComponent += this.fadeStepSize) > 255) {
                                    GameScreen2.redComponent = 255;
                                }
                                if (GameScreen2.redComponent < 0) GameScreen2.redComponent = 0;
                                break;
                            case 2:
                                if ((GameScreen2.greenComponent += this.fadeStepSize) > 255) {
                                    GameScreen2.greenComponent = 255;
                                }
                                if (GameScreen2.greenComponent < 0) GameScreen2.greenComponent = 0;
                                break;
                            case 3:
                                if ((GameScreen2.blueComponent += this.fadeStepSize) > 255) {
                                    GameScreen2.blueComponent = 255;
                                }
                                if (GameScreen2.blueComponent < 0) GameScreen2.blueComponent = 0;
                                break;
                        }
                        // This packs the colour as ARGB. With each part in 0..255 the fields never
                        // overlap, so + acts like |. Alpha 255, red 0, green 0 and blue 128 give
                        // 0xFF000080, which is a negative int.
                        GameScreen2.panelColor = (GameScreen2.alphaComponent << 24) + (GameScreen2.redComponent << 16) + (GameScreen2.greenComponent << 8) + GameScreen2.blueComponent;
                    }
                    ((Canvas) this).repaint();
                    break;
                case 63:
                    if (this.colorMap != null) {
                        // This is the same particle update as in states 3 to 7, without the
                        // frame-20 delay.
                        for (int i = 0; i < this.colorMap.length; i++) {
                            if (this.colorMap[i][2] > GameScreen2.screenHeight - 24) {
                                this.colorMap[i][2] = -Math.abs(GameScreen2.random.nextInt()) % 100;
                                this.colorMap[i][1] = Math.abs(GameScreen2.random.nextInt()) % 160 + 5;
                            } else {
                                this.colorMap[i][2] += 2;
                            }
                            if (this.colorMap[i][3] > 4) {
                                this.colorMap[i][4] = 1;
                            } else if (this.colorMap[i][3] < -4) {
                                this.colorMap[i][4] = 0;
                            }
                            if (this.colorMap[i][4] == 1) {
                                this.colorMap[i][3]--;
                            } else {
                                this.colorMap[i][3]++;
                            }
                        }
                    }
                    // Every 60 frames up to 300 the next ending picture loads and the fade
                    // restarts: frame 60 loads /e2.png and frame 300 loads /e6.png.
                    if (super.frameCounter <= 300 && super.frameCounter % 60 == 0) {
                        int stage = super.frameCounter / 60;
                        this.endImage = GameScreen2.loadImage(new StringBuffer().append("/e").append(stage + 1).append(".png").toString());
                        this.fadeAlpha = 0;
                    }
                    // endingScroll approaches progressTarget by pageCount per frame, then snaps to
                    // it.
                    if (this.endingScroll < this.progressTarget) {
                        this.endingScroll += this.pageCount;
                    } else {
                        this.endingScroll = this.progressTarget;
                    }
                    // After frame 400 the ending frees its images and particles and returns to the
                    // main images.
                    if (super.frameCounter > 400) {
                        this.effectFrames = null;
                        this.endImage = null;
                        this.colorMap = null;
                        loadMainImages();
                    }
                    ((Canvas) this).repaint();
                    break;
                case 100:
                    ((Canvas) this).repaint();
                    break;
                case 101:
                case 102:
                case 104:
                    ((Canvas) this).repaint();
                    break;
                case 103:
                    ((Canvas) this).repaint();
                    break;
                case 120:
                    ((Canvas) this).repaint();
                    break;
            }
            while (System.currentTimeMillis() - currentTimeMillis < GameScreen2.frameDelay) Thread.yield();
        }
    }

    /**
     * Screen for the game's inventory, equipment and skill state. Every non-trivial method first
     * checks its guard field against GuardTable.keys and does nothing if it does not match.
     */

  //##########################################################################
  private void initState(boolean paramBoolean)
  {
	  if(guardCode1 != GuardTable.keys[1])
	  {
		  return;
	  }
	  // The screen stays paused while it is rebuilt. Only the load path (true) unpauses here; the
	  // new-game path leaves paused set.
	  paused = true;
	  entries = new Vector(190);
	  if (paramBoolean) {
		  paused = false;
		  setupLevel(true);
		  return;
	  }
	  this.imageBackground = null;
	  this.imageTiles = null;
	  this.centerImage = null;
	  this.buttonImage = null;
	  this.frameImages = null;
	  this.effectFrames = null;
	  this.colorMap = null;
	  // Cached images are dropped so the new game does not keep the previous session's graphics.
	  this.frameTimer = 73;
	  setupLevel(false);
  }

  private void setupLevel(boolean paramBoolean)
  {
	  if(guardCode1 != GuardTable.keys[1])
	  {
		  return;
	  }
    this.mapView = new MapView(16, 16);
    // false starts a new game from the default tables. true opens the saved-game chooser and sets
    // state 4.
    if (!paramBoolean)
    {
    	this.barHeight = 0;
    	this.doneFlag = false;
    	this.fadeMode = 0;
    	// The same player object goes into both actors and enemies, so element 0 of enemies is the
    	// player.
    	this.player = new Actor(null, 0, 0);
    	this.player.inParty = true;
    	actors = null;
    	party = null;
    	actors = new Vector(30);
    	party = new Vector(3);
    	actors.addElement(this.player);
    	party.addElement(this.player);
    	((Actor)party.elementAt(0)).reset();
	      for (int i = 0; i < resourceNames.length; i++)
	      {
	    	  resourceValues[i] = 0;
	      }
	      resetTables();
	      gold = 0;
	      int j = 0;
	      // Six per-member slots, so every per-slot array must hold at least 6 entries. Stats come
	      // from the odd columns 1 to 15 of getMapTile1. Max HP and current defense start equal to
	      // the values they copy.
	      while (j < 6)
	      {
		        this.expCurrent[j] = 0;
		        this.blockCounts[j] = 0;
		        this.dropCounts[j] = 0;
		        baseAttack[j] = getMapTile1(j, 1);
		        maxHp[j] = baseAttack[j];
		        defenseValues[j] = getMapTile1(j, 3);
		        currentDefense[j] = defenseValues[j];
		        agility[j] = getMapTile1(j, 5);
		        fillLimit = 1000;
		        attack[j] = getMapTile1(j, 13);
		        agility2[j] = getMapTile1(j, 15);
		        hitRate[j] = getMapTile1(j, 7);
		        attackValues[j] = getMapTile1(j, 9);
		        critRate[j] = getMapTile1(j, 11);
		        aliveFlags2[j] = false;
		        j++;
	      }
	      for (int k = 0; k < Flags.recipeLearned.length; k++)
	      {
	    	  Flags.recipeLearned[k] =  false;
	      }
	      for (int m = 0; m < this.taskLines.length; m++)
	      {
	    	  this.taskLines[m] = "";
	      }
	      // The new game continues in the script /start.s, loaded only after every table above has
	      // been reset.
	      openText(actorClass, "/start.s");
	      return;
    }
    String[] names = loadNames();
    extraMenu = new ItemGrid(null, names, 12, 12, names.length, 1, 200);
    extraMenu.autoCenter = true;
    extraMenu.centerY();
    extraMenu.centerX();
    extraMenu.activate();
    this.state = 4;
  }

  /**
   * Allocates the party's tables, all free: no skills (-1), empty bag rows (-1, 0), empty
   * equipment slots and sockets (-1) and no quest lines. setupLevel then fills the stats.
   */
  private void resetTables()
  {
    expCurrent = new int[6];
    blockCounts = new int[6];
    dropCounts = new int[6];
    baseAttack = new int[6];
    maxHp = new int[6];
    defenseValues = new int[6];
    currentDefense = new int[6];
    agility = new int[6];
    attack = new int[6];
    agility2 = new int[6];
    hitRate = new int[6];
    attackValues = new int[6];
    critRate = new int[6];
    aliveFlags2 = new boolean[6];
    skillIds = new byte[6][5];
    skillPower = new int[6][5];
    skillCounts = new byte[6];
    equipTable = new int[6][8][14];
    triggerMapB = new int[6][8][6];
    for (int i = 0; i < 6; i++)
    {
      for (int k = 0; k < 5; k++) {
        skillIds[i][k] = -1;
      }
      for (int k = 0; k < 8; k++)
      {
        // An empty slot is all zeros with -1 in column 0, as unequipping leaves it.
        equipTable[i][k][0] = -1;
        for (int m = 0; m < 6; m++) {
          triggerMapB[i][k][m] = -1;
        }
      }
    }
    itemBag = new int[30][2];
    materialCounts = new int[30][2];
    listF = new int[30][2];
    gemBag = new int[30][2];
    equipBag = new int[30][14];
    equipBagCounts = new int[30][6];
    for (int i = 0; i < 30; i++)
    {
      itemBag[i][0] = materialCounts[i][0] = listF[i][0] = gemBag[i][0] = -1;
      for (int m = 0; m < 14; m++) {
        equipBag[i][m] = -1;
      }
      for (int m = 0; m < 6; m++) {
        equipBagCounts[i][m] = -1;
      }
    }
    taskLines = new String[10];
  }

  private void showItemList(int[] paramArrayOfInt)
  {
	  if(guardKey7 != GuardTable.keys[7])
	  {
		  return;
	  }
	  paused = true;
	  int i = paramArrayOfInt.length;
	  this.itemIds2 = new int[i];
	  String[] arrayOfString = new String[i];
	  // The field now refers to the caller's array itself. The freshly allocated array is
	  // replaced, so later writes to the argument change the menu's id mapping.
	  this.itemIds2 = paramArrayOfInt;
	  for (int j = 0; j < i; j++)
	  {
		  // Row j of the menu shows the name of id paramArrayOfInt[j], and sellIndexMap[j] maps it
		  // back to that id.
		  arrayOfString[j] = textLines4[paramArrayOfInt[j]];
	  }
	  this.itemMenu = new ItemGrid("", arrayOfString, 2, 37, 7, 1, 180);
	  this.itemMenu.cellHeight = 25;
	  paused = false;
	  this.state = 40;
  }

  private void showItemCounts(int[] paramArrayOfInt)
  {
	  if(guardKey7 != GuardTable.keys[7])
	  {
		  return;
	  }
	  paused = true;
	  int i = paramArrayOfInt.length;
	  this.itemIds2 = new int[i];
	  String[] arrayOfString = new String[i];
	  this.itemIds2 = paramArrayOfInt;
	  for (int j = 0; j < i; j++)
	  {
		  // Each label is the item name followed by column 3 of that item's getMapTile3 row.
		  arrayOfString[j] = new StringBuffer().append(textLines6[paramArrayOfInt[j]]).append(getMapTile3(paramArrayOfInt[j], 3)).toString();
	  }
	  this.equipPurchaseMenu = new ItemGrid("", arrayOfString, 2, 37, 7, 1, 180);
	  this.equipPurchaseMenu.cellHeight = 25;
	  // battleAction picks the bag with the same category groups addItem uses. For the listed
	  // values the argument must not be empty, because entry 0 is read.
	  switch (this.battleAction)
	  {
	  default:
		  break;
	  case 0:
	  case 1:
	  case 5:
	  case 6:
	  case 7:
	  case 9:
		  this.listResult2 = findRow(itemBag, this.itemIds2[0]);
		  break;
	  case 2:
	  case 4:
		  this.listResult2 = findRow(listF, this.itemIds2[0]);
		  break;
	  case 3:
		  this.listResult2 = findRow(gemBag, this.itemIds2[0]);
		  break;
	  case 8: 
		  this.listResult2 = findRow(materialCounts, this.itemIds2[0]);
		  break;
	  }
	  paused = false;
	  this.state = 39;
  }

  private void openSellMenu(int paramInt)
  {
	  if(guardKey5 != GuardTable.keys[5])
	  {
		  return;
	  }
	  if (this.sellConfirmMenu != null) {
		  this.sellConfirmMenu = null;
	  }
    this.currentBag = paramInt;
    int[][] localObject = null;
    // paramInt must be 0 to 9. Any other value selects no bag, and the loop below would then
    // dereference null.
    switch (this.currentBag)
    {
    case 3: 
      localObject = this.gemBag;
      break;
    case 2:
    case 4: 
      localObject = this.listF;
      break;
    case 8: 
      localObject = this.materialCounts;
      break;
    case 0:
    case 1:
    case 5:
    case 6: 
    case 7:
    case 9:
      localObject = this.itemBag;
    }
    int i = 0;
    int j = 0;
    // Counting tests >= 0 and filling tests != -1. The two agree only while empty rows hold
    // exactly -1.
    while (j < localObject.length)
    {
      if (localObject[j][0] >= 0) {
        i++;
      }
      j++;
    }
    // With nothing to sell, the menu is never built and the screen moves to state 11 with a
    // notice.
    if (i == 0)
    {
    	this.state = 11;
    	showMessage("提示:\n你身上没有东西可以卖的。", 2000);
    	return;
    }
    String[] names = new String[i];
    this.itemIds2 = new int[i];
    j = 0;
    int m = 0;
    while (j < localObject.length)
    {
      if (localObject[j][0] != -1)
      {
        names[m] = textLines6[localObject[j][0]];
        this.itemIds2[m] = localObject[j][0];
        m++;
      }
      j++;
    }
    this.sellItemMenu = new ItemGrid("", names, 2, 37, 7, 1, 180);
    this.sellItemMenu.cellHeight = 25;
    switch (this.currentBag)
    {
    case 3: 
      this.listResult2 = findRow(gemBag, this.itemIds2[0]);
      break;
    case 2:
    case 4: 
      this.listResult2 = findRow(listF, this.itemIds2[0]);
      break;
    case 8: 
      this.listResult2 = findRow(materialCounts, this.itemIds2[0]);
      break;
    case 0:
    case 1:
    case 5:
    case 6: 
    case 7:
    case 9:
      this.listResult2 = findRow(itemBag, this.itemIds2[0]);
    }
    this.state = 41;
  }

  // Row already holding the item, else the first empty row, else -1
  private static int findSlot(int[][] paramArrayOfInt, int paramInt)
  {
    if(checkpoint3 != GuardTable.keys[3])
    {
    	// On a guard mismatch this returns 0 rather than -1, so callers go on using row 0.
    	return 0;
    }
    // Matching is tried before empty rows, so an item already held stacks instead of taking a
    // second row.
    for (int i = 0; i < paramArrayOfInt.length; i++) {
      if (paramArrayOfInt[i][0] == paramInt) {
        return i;
      }
    }
    for (int i = 0; i < paramArrayOfInt.length; i++) {
      if (paramArrayOfInt[i][0] < 0) {
        return i;
      }
    }
    return -1;
  }

  private void addEquipment(int equipId, boolean showText, boolean fullRandom)
  {
	  if(guardKey0 != GuardTable.keys[0]) { return; }
	  paused = true;
	  int freeSlot = -1;
	  int i = 0;
	  // The first row whose id column is negative is the free row.
	  while (i < equipBag.length)
	  {
		  if (equipBag[i][0] < 0)
		  {
			  freeSlot = i;
			  break;
		  }
		  i++;
	  }
	  if (freeSlot >= 0)
	  {
		  if (fullRandom)
		  {
			  // This path copies the 14 base columns unchanged.
			  i = 0;
			  while (i < 14)
			  {
				  equipBag[freeSlot][i] = getMapTile2(equipId, i);
				  i++;
			  }
		  }
		  else
		  {
			  i = 0;
			  for (; i < 14; i++)
			  {
				  int base = getMapTile2(equipId, i);
				  int[] row = equipBag[freeSlot];
				  int index = i;
				  int kind = i;
				  int value = base;
				  int bonus = 0;
				  // Columns 0, 1, 2 and 5 never get a bonus, so column 0, which the sort keys on,
				  // stays the table value. Column 4 is adjusted only on the penalty branch.
				  if (chance(8000))
				  {
					  if (kind == 3)
					  {
						  bonus = 0;
						  if (chance(1000))
						  {
							  bonus++;
						  }
						  if (chance(500))
						  {
							  bonus++;
						  }
					  }
					  if (kind == 6)
					  {
						  // Integer division truncates. For example, base 50 with a draw of 30
						  // gives 50*30/100 = 15, while base 3 with any draw up to 20 gives 0.
						  bonus = value * randomRange(0, 20) / 100;
					  }
					  if (kind == 7)
					  {
						  bonus = value * randomRange(0, 20) / 100;
					  }
					  if (kind == 8)
					  {
						  bonus = value * randomRange(0, 30) / 100;
					  }
					  if (kind == 9)
					  {
						  bonus = value * randomRange(0, 40) / 100;
					  }
					  if (kind == 10)
					  {
						  bonus = value * randomRange(0, 60) / 100;
					  }
					  if (kind == 11)
					  {
						  bonus = value * randomRange(0, 60) / 100;
					  }
					  if (kind == 12)
					  {
						  bonus = value * randomRange(0, 60) / 100;
					  }
					  if (kind == 13)
					  {
						  bonus = value * randomRange(0, 60) / 100;
					  }
				  }
				  else
				  {
					  if (kind == 3)
					  {
						  bonus = 0;
						  if (chance(1000))
						  {
							  bonus++;
						  }
						  if (chance(500))
						  {
							  bonus++;
						  }
					  }
					  if (kind == 4)
					  {
						  bonus = value * randomRange(0, 20) / 100;
					  }
					  if (kind == 6)
					  {
						  bonus = value * randomRange(0, 20) / 100;
					  }
					  if (kind == 7)
					  {
						  bonus = value * randomRange(0, 20) / 100;
					  }
					  if (kind == 8)
					  {
						  bonus = value * randomRange(0, 10) / 100;
					  }
					  if (kind == 9)
					  {
						  bonus = value * randomRange(0, 10) / 100;
					  }
					  if (kind == 10)
					  {
						  bonus = value * randomRange(0, 50) / 100;
					  }
					  if (kind == 11)
					  {
						  bonus = value * randomRange(0, 50) / 100;
					  }
					  if (kind == 12)
					  {
						  bonus = value * randomRange(0, 50) / 100;
					  }
					  if (kind == 13)
					  {
						  bonus = value * randomRange(0, 50) / 100;
					  }
					  // The same sized amount becomes a penalty. For example, base 50 with a draw
					  // of 30 gives 50 - 15 = 35. Column 3 can then drop by up to 2.
					  bonus = -bonus;
				  }
				  row[index] = base + bonus;
			  }
		  }
	  }
	  else
	  {
		  // When the bag is full no gain message shows. The "full" notice is skipped in state 30.
		  showText = false;
		  if (state != 30)
		  {
			  showMessage("装备包已满", 3000);
		  }
	  }
	  // The sort runs even when nothing was added.
	  sortEquipment();
	  paused = false;
	  if (showText)
	  {
		  showMessage(new StringBuffer().append("提示:\n得到").append(textLines4[equipId]).toString(), 2000);
	  }
  }

  private void removeEquipment(int paramInt)
  {
	  if(guardKey7 != GuardTable.keys[7])
	  {
		  return;
	  }
    int i = -1;
    // i ends at or above 0 exactly when row paramInt is occupied. paramInt is a row index, not an
    // item id.
    for (int j = 0; j < equipBag.length; j++) {
      if (equipBag[paramInt][0] >= 0) {
        i = j;
      }
    }
    if (i >= 0)
    {
      // Both the equipment row and its paired counts row are reset to -1, then the sort moves the
      // gap to the end.
      for (int j = 0; j < equipBag[paramInt].length; j++) {
        equipBag[paramInt][j] = -1;
      }
      for (int j = 0; j < equipBagCounts[paramInt].length; j++) {
        equipBagCounts[paramInt][j] = -1;
      }
    }
    sortEquipment();
  }

  // Sorts rows by id; empty rows are marked 1024 so they sink to the end, then cleared again
  private void sortEquipment()
  {
	  if(guardCode1 != GuardTable.keys[1])
	  {
		  return;
	  }
	    // Only rows whose id is exactly -1 count as empty. Real ids must stay below 1024, or a row
	    // with id 1024 would be wiped below.
	    for (int i = 0; i < equipBag.length; i++) {
	    	      if (equipBag[i][0] == -1) {
	    	        equipBag[i][0] = 1024;
	    	      }
	    	    }
	    	    // Selection sort by id ascending. The counts rows are swapped in step so each
	    	    // stays paired with its equipment row.
	    	    for (int i = 0; i < equipBag.length - 1; i++)
	    	    {
	    	      int[] lowestRow = equipBag[i];
	    	      int[] lowestRowCounts = equipBagCounts[i];
	    	      int whereIsLowest = i;
	    	      for (int j = i + 1; j < equipBag.length; j++) {
	    	        if (equipBag[j][0] < lowestRow[0])
	    	        {
	    	          lowestRow = equipBag[j];
	    	          lowestRowCounts = equipBagCounts[j];
	    	          whereIsLowest = j;
	    	        }
	    	      }
	    	      equipBag[whereIsLowest] = equipBag[i];
	    	      equipBagCounts[whereIsLowest] = equipBagCounts[i];
	    	      equipBag[i] = lowestRow;
	    	      equipBagCounts[i] = lowestRowCounts;
	    	    }
	    	    for (int i = 0; i < equipBag.length; i++) {
	    	      if (equipBag[i][0] == 1024)
	    	      {
	    	    	  int j;
	    	    	  for (j = 0; j < equipBag[i].length; j++) {
	    	    		  equipBag[i][j] = -1;
	    	    	  }
	    	    	  // Every counts row must have at least 6 columns.
	    	    	  for (j = 0; j < 6; j++) {
	    	    		  equipBagCounts[i][j] = -1;
	    	    	  }
	    	      }
	    	    }
  }

  private void addItem(int paramInt1, int paramInt2, boolean paramBoolean)
  {
	  if(guardKey7 != GuardTable.keys[7])
	  {
		  return;
	  }
    // Column 1 of the item's getMapTile3 row selects the bag: 0,1,5,6,7,9 for items, 2 and 4 for
    // listF, 3 for gems, and 8 for materialCounts.
    int i = getMapTile3(paramInt1, 1);
    int j = 0;
    int k;
    switch (i)
    {
    case 0:
    case 1:
    case 5:
    case 6:
    case 7:
    case 9: 
      if ((k = findSlot(itemBag, paramInt1)) >= 0)
      {
        if (itemBag[k][1] >= 99)
        {
          itemBag[k][1] = 99;
          paramBoolean = false;
          if (this.state != 30) {
            showMessage("该物品已达上限", 3000);
          }
        }
        else
        {
          // Writing the id claims the row when findSlot returned an empty one.
          itemBag[k][0] = paramInt1;
          itemBag[k][1] += paramInt2;
          // Stacks cap at 99. Adding 10 to 95 stores 99, and the message still reports 10.
          if (itemBag[k][1] >= 99) {
            itemBag[k][1] = 99;
          }
        }
      }
      else
      {
        paramBoolean = false;
        if (this.state != 30) {
          showMessage("道具包已满", 3000);
        }
      }
      break;
    case 2:
    case 4: 
      if ((k = findSlot(listF, paramInt1)) >= 0)
      {
        if (listF[k][1] >= 99)
        {
          listF[k][1] = 99;
          paramBoolean = false;
          if (this.state != 30) {
        	  showMessage("该物品已达上限", 3000);
          }
        }
        else
        {
          listF[k][0] = paramInt1;
          listF[k][1] += paramInt2;
          if (listF[k][1] >= 99) {
            listF[k][1] = 99;
          }
        }
      }
      else
      {
        paramBoolean = false;
        if (this.state != 30) {
          showMessage("材料包已满", 3000);
        }
      }
      break;
    case 3: 
      if ((k = findSlot(gemBag, paramInt1)) >= 0)
      {
        if (gemBag[k][1] >= 99)
        {
          gemBag[k][1] = 99;
          paramBoolean = false;
          if (this.state != 30) 
            showMessage("该物品已达上限", 3000);
        }
        else
        {
          gemBag[k][0] = paramInt1;
          gemBag[k][1] += paramInt2;
          if (gemBag[k][1] >= 99) {
            gemBag[k][1] = 99;
          }
        }
      }
      else
      {
        paramBoolean = false;
        if (this.state != 30) {
          showMessage("宝石包已满", 3000);
        }
      }
      break;
    case 8: 
      if ((k = findSlot(materialCounts, paramInt1)) >= 0)
      {
        if (materialCounts[k][1] >= 99)
        {
          materialCounts[k][1] = 99;
          paramBoolean = false;
          if (this.state != 30) {
            showMessage("该物品已达上限", 3000);
          }
        }
        else
        {
          materialCounts[k][0] = paramInt1;
          materialCounts[k][1] += paramInt2;
          if (materialCounts[k][1] >= 99) {
            materialCounts[k][1] = 99;
          }
        }
      }
      else
      {
        paramBoolean = false;
        if (this.state != 30) {
          showMessage("任务包已满", 3000);
        }
      }
      break;
    }
    if (paramBoolean) {
      showMessage(new StringBuffer().append("提示:\n得到").append(paramInt2).append("个").append(textLines6[paramInt1]).toString(), 2000);
    }
  }

  private void removeItem(int paramInt1, int paramInt2, boolean paramBoolean)
  {
	  if(checkpoint3 != GuardTable.keys[3])
	  {
		  return;
	  }
	    int i = getMapTile3(paramInt1, 1);
	    int j = 0;
	    int k;
	    switch (i)
	    {
	    case 0:
	    case 1:
	    case 5:
	    case 6:
	    case 7:
	    case 9: 
	      if ((k = findSlot(itemBag, paramInt1)) >= 0 && itemBag[k][0] == paramInt1)
	      {
	        itemBag[k][1] -= paramInt2;
	        // Removing at least the held amount empties the row and resets its count to 0, with no
	        // error.
	        if (itemBag[k][1] <= 0)
	        {
	          itemBag[k][0] = -1;
	          itemBag[k][1] = 0;
	        }
	      }
	      else
	      {
	        paramBoolean = false;
	        showMessage("没有这个物品", 3000);
	      }
	      break;
	    case 2:
	    case 4: 
	      if ((k = findSlot(listF, paramInt1)) >= 0 && listF[k][0] == paramInt1)
	      {
	        listF[k][1] -= paramInt2;
	        if (listF[k][1] <= 0)
	        {
	          listF[k][0] = -1;
	          listF[k][1] = 0;
	        }
	      }
	      else
	      {
	        paramBoolean = false;
	        showMessage("没有这个物品", 3000);
	      }
	      break;
	    case 3: 
	      if ((k = findSlot(gemBag, paramInt1)) >= 0 && gemBag[k][0] == paramInt1)
	      {
	        gemBag[k][1] -= paramInt2;
	        if (gemBag[k][1] <= 0)
	        {
	          gemBag[k][0] = -1;
	          gemBag[k][1] = 0;
	        }
	      }
	      else
	      {
	        paramBoolean = false;
	        showMessage("没有这个物品", 3000);
	      }
	      break;
	    case 8: 
	      if ((k = findSlot(materialCounts, paramInt1)) >= 0 && materialCounts[k][0] == paramInt1)
	      {
	        materialCounts[k][1] -= paramInt2;
	        if (materialCounts[k][1] <= 0)
	        {
	          materialCounts[k][0] = -1;
	          materialCounts[k][1] = 0;
	        }
	      }
	      else
	      {
	        paramBoolean = false;
	        showMessage("没有这个物品", 3000);
	      }
	      break;
	    }
	    if (paramBoolean) {
	      showMessage(new StringBuffer().append("提示:\n失去").append(paramInt2).append("个").append(textLines6[paramInt1]).toString(), 3000);
	    }
  }

  private void learnSkill(int paramInt1, int paramInt2, boolean paramBoolean, int paramInt3)
  {
	  if(guardKey7 != GuardTable.keys[7])
	  {
		  return;
	  }
	  int i = -1;
	    // The free slot is searched first, so a full skill list reports "full" even when the skill
	    // is already known.
	    for (int k = 0; k < skillIds[paramInt1].length; k++) {
	      if (skillIds[paramInt1][k] == -1) {
	        i = k;
	        break;
	      }
	    }
	    if (i != -1)
	    {
	      int j = -1;
	      for (int k = 0; k < skillIds[paramInt1].length; k++) {
	        if (skillIds[paramInt1][k] == paramInt2) {
	          j = k;
	          break;
	        }
	      }
	      if (j == -1)
	      {
	    	  // The id is stored as a byte, so it must fit in -128 to 127 and must not be -1,
	    	  // which marks a free slot.
	    	  skillIds[paramInt1][i] = (byte)paramInt2;
	    	  skillCounts[paramInt1] = ((byte)(skillCounts[paramInt1] + 1));
	    	  // The stored level value is 30 per level, so level 2 is stored as 60.
	    	  skillPower[paramInt1][i] = (paramInt3 * 30);
	      }
      else
      {
        paramBoolean = false;
        showMessage("提示:\n该技能已拥有", 3000);
      }
    }
    else
    {
      paramBoolean = false;
      showMessage("提示:\n技能已学满", 3000);
    }
    if (paramBoolean) {
      showMessage(new StringBuffer().append("提示:\n").append(BattleUtil.heroNames[paramInt1]).append("习得").append(paramInt3).append("级").toString(), 3000);
    }
    // The item list is reactivated whatever the outcome.
    if (this.equipList != null) {
      this.equipList.activate();
    }
  }

  private void forgetSkill(int paramInt1, int paramInt2, boolean paramBoolean)
  {
	  if(guardKey0 != GuardTable.keys[0])
	  {
		  return;
	  }
    // Slot 0 can never be forgotten.
    if (paramInt2 == 0)
    {
      showMessage("提示:\n该技能不能放弃", 3000);
      return;
    }
    // The count is only decremented for an occupied slot, so it stays equal to the number of
    // non-(-1) ids.
    if (skillIds[paramInt1][paramInt2] != -1)
    {
    	skillIds[paramInt1][paramInt2] = -1;
    	skillCounts[paramInt1] = ((byte)(skillCounts[paramInt1] - 1));
    	skillPower[paramInt1][paramInt2] = 0;
    }
    if (paramBoolean) {
      showMessage("提示:\n该技能已放弃", 3000);
    }
  }

    private void setupIntro(String imgName, int dir, int type) {
        if (checkpoint4 != GuardTable.values[4]) {
            return;
        }
        paused = true;
        this.introMode = 0;
        this.introMode = type;
        // Releases the old background and collects before loading the header and effect images, to
        // lower peak memory.
        backgroundImage = null;
        System.gc();
        // A null imgName keeps the header image already loaded, and its height is read below, so
        // one must already exist.
        if (imgName != null) {
            this.headerImage = loadImage(imgName);
        }
        if (this.introMode != 0) {
            this.effectImage = loadImage("/xiaoguo.png");
            this.particleX = new int[15];
            this.particleY = new int[15];
            this.particleKind = new int[15];
            this.particleBaseX = new int[15];
            this.particleBaseY = new int[15];
            for (int j = 0; j < this.particleX.length; j++) {
                // Particles start between -30 and screenWidth - 31 across and between 184 and 303
                // down.
                this.particleBaseX[j] = Math.abs(random.nextInt()) % screenWidth - 30;
                this.particleX[j] = this.particleBaseX[j];
                this.particleBaseY[j] = Math.abs(random.nextInt()) % 120 + 184;
                this.particleY[j] = this.particleBaseY[j];
                this.particleKind[j] = Math.abs(random.nextInt()) % 3;
            }
        }
        this.introDir = dir;
        if (this.introDir == 0) {
            this.introY = 111;
        } else if (this.introDir == 1) {
            this.introY = screenHeight - 111 - this.headerImage.getHeight();
        }
        // With 111 pixels of margin above and below, this is the overflow of the header past the
        // free height, spread over 30 steps; e.g. screenHeight 320 and a 400-pixel header give
        // (400 - 98) / 30 = 10.
        this.introStep = (this.headerImage.getHeight() - (screenHeight - 222)) / 30;
        this.introTicks = 0;
        this.introFrame = 0;
        scriptState = 4;
        this.state = 24;
    }

    private void updateTeamMember(int idx, boolean state, String s) {
        if (guardKey5 != GuardTable.values[5]) {
            return;
        }
        if (state) {
            int i = findUnitIndex(idx, 1);
            if (i < 0) {
                return;
            }
            Actor actor;
            actor = (Actor) actors.elementAt(i);
            actor.inParty = true;
            int size = party.size();
            if (size > 1) {
                // Only the last member is compared: a joiner with a lower id is placed just before
                // it.
                if (((Actor) party.elementAt(size - 1)).id > actor.id) {
                    Actor tempm = (Actor) party.elementAt(size - 1);
                    party.removeElementAt(size - 1);
                    party.addElement(actor);
                    party.addElement(tempm);
                    removeUnit(i);
                } else {
                    party.addElement((Actor) actors.elementAt(i));
                    removeUnit(i);
                }
            } else {
                party.addElement((Actor) actors.elementAt(i));
                removeUnit(i);
            }
            // Every member is refreshed after the party changes.
            for (i = 0; i < party.size(); i++) {
                ((Actor) party.elementAt(i)).refresh();
            }
            // Only ids 1 to 5 have flags; they become 2 on joining and 0 on leaving.
            if (idx == 1) {
                setFlagByName("R1", 2);
            } else if (idx == 2) {
                setFlagByName("R2", 2);
            } else if (idx == 3) {
                setFlagByName("R3", 2);
            } else if (idx == 4) {
                setFlagByName("R4", 2);
            } else if (idx == 5) {
                setFlagByName("R5", 2);
            }
            // Both null and empty names suppress the notice.
            if (s != null && s.compareTo("") != 0) {
                showMessage("提示:\n" + s + "加入队伍", 3000);
            }
        } else {
            int i = findUnitIndex(idx, 0);
            if (i < 0) {
                return;
            }
            party.removeElementAt(i);
            findUnitIndex(idx, 1);
            if (idx == 1) {
                setFlagByName("R1", 0);
            } else if (idx == 2) {
                setFlagByName("R2", 0);
            } else if (idx == 3) {
                setFlagByName("R3", 0);
            } else if (idx == 4) {
                setFlagByName("R4", 0);
            } else if (idx == 5) {
                setFlagByName("R5", 0);
            }
            if (s != null && s.compareTo("") != 0) {
                showMessage("提示:\n" + s + "离开队伍", 3000);
            }
        }
    }

    private void initBattle(int setup) {
        if (guardCode1 != GuardTable.values[1]) {
            return;
        }
        paused = true;
        if (this.audioPlayer != null) {
            this.audioPlayer.clipA = null;
            this.audioPlayer.clipB = null;
            this.audioPlayer.clipC = null;
            this.audioPlayer.clipD = null;
        }
        if (headImages != null) {
            headImages = null;
        }
        // Slots 0 to 2 take party portraits below, slots 3 to 5 the three frames cut from
        // fetou.png.
        headImages = new Image[6];
        Image[] th;
        th = splitImage(actorClass.getImage("/fetou.png"), 15, 18);
        headImages[3] = th[0];
        headImages[4] = th[1];
        headImages[5] = th[2];

        this.frameImage = loadImage("/kuang.png");
        this.hpFrame = loadImage("/hp.png");
        this.mpFrame = loadImage("/mp.png");
        this.lastImage = loadImage("/1.png");
        this.state = 30;
        if (plusFrames == null) {
            plusFrames = splitImage(actorClass.getImage("/jia.png"), 8, 8);
        }
        if (minusFrames == null) {
            minusFrames = splitImage(actorClass.getImage("/jian.png"), 8, 8);
        }
        // Fresh tables for this battle: damage, heal and miss by monster slot or party kind, the
        // labels (by slot or by any kind), their rise per action frame, the effects of the six
        // kinds and three monster slots, the marker flags and cursors (kinds 0-5, monsters 6-8).
        heroDamage = new int[3]; heroMpDamage = new int[3]; enemyDamage = new int[6]; heroMpHeal = new int[6];
        deadLabels = new boolean[6]; aliveFlags = new boolean[6]; unitState = new int[7];
        itemNames = new String[textLines2.length]; infoLabels = new String[textLines2.length];
        labelOffsets = new int[] {0, -4, -8, -11, -13, -15, -16, -17, -17, -17};
        enemyEffectTimers = new byte[6][8]; enemyEffectValues = new byte[6][8]; enemyEffectSources = new int[6][8];
        heroEffectTimers = new byte[3][8]; heroEffectValues = new byte[3][8]; heroEffectSources = new int[3][8];
        leftMarks = new boolean[9][8]; rightMarks = new boolean[9][8]; leftCursor = new int[9]; rightCursor = new int[9];
        effectList = new Vector(6); rightIcons = new Vector(8); enemyEffects = new Vector(); doneEvents = new Vector();
        enemyPortraitX = new int[3]; playerPortraitX = new int[3];
        // Six plus frames and eight minus frames are queued, each with its slot marked free (-1).
        for (int i = 0; i < 8; i++) {
            if (i < 6) {
                effectList.addElement(plusFrames[i]);
                leftCursor[i] = -1;
            }
            rightIcons.addElement(minusFrames[i]);
            rightCursor[i] = -1;
        }
        // -1: foes are drawn from the spawn table, otherwise the fixed encounter is used
        if (setup == -1) {
            canEscape = true;
            int tg[] = new int[3];
            if (party.size() == 1) {
                tg[0] = 7000;
                tg[1] = 2500;
                tg[2] = 500;
            } else if (party.size() == 2) {
                tg[0] = 500;
                tg[1] = 5000;
                tg[2] = 4500;
            } else if (party.size() == 3) {
                tg[0] = 500;
                tg[1] = 2500;
                tg[2] = 7000;
            }
            // tg weighs one, two or three foes by the party's size; each is drawn from the spawn table
            int picks[] = new int[pickWeightedIndex(tg) + 1];
            for (int i = 0; i < picks.length; i++) {
                picks[i] = pickWeightedIndex(entrySecond);
            }
            heroes = new Fighter[picks.length];
            for (int i = 0; i < heroes.length; i++) {
                if (picks[i] >= 0) {
                    heroes[i] = new Fighter(entryFirst[picks[i]], i, randomRange(entryThird[picks[i]], entryFourth[picks[i]]));
                    heroes[i].setFormation(i);
                }
            }
        } else {
            canEscape = false;
            heroes = new Fighter[encounterIds.length];
            for (int i = 0; i < heroes.length; i++) {
                heroes[i] = new Fighter(encounterIds[i], i, encounterValues[i]);
                heroes[i].setFormation(i);
            }
        }

        int size = party.size();
        activeSlots = new int[size];
        enemies2 = new Fighter[size];
        extraImages = new Image[size];
        for (int i = 0; i < size; i++) {
            enemies2[i] = new Fighter(((Actor) party.elementAt(i)).id, i, -1);
            enemies2[i].setFormation(i);
            headImages[i] = actorClass.getImage("/frtou" + ((Actor) party.elementAt(i)).id + ".png");
            extraImages[i] = loadImage("/fr" + ((Actor) party.elementAt(i)).id + ".png");
        }
        // One entry longer than foes; only the foe entries are reset to -1 below.
        critical = new int[heroes.length + 1];

        cooldowns = new int[3];
        blockedTiles = new boolean[3];
        for (int i = 0; i < 3; i++) {
            cooldowns[i] = 0;
            blockedTiles[i] = true;
        }
        for (int i = 0; i < size; i++) {
            activeSlots[i] = -1;
            enemies2[i].showBadge = false;
            enemies2[i].effectKey = "/a1.png";
            // A knocked-out member enters the battle with base attack 0.
            if (aliveFlags2[enemies2[i].kind]) {
                baseAttack[enemies2[i].kind] = 0;
            }
        }

        hitFlash = new int[heroes.length];
        for (int i = 0; i < heroes.length; i++) {
            critical[i] = -1;
            hitFlash[i] = 0;
            heroes[i].showBadge = false;
            heroes[i].effectKey = "/a10.png";
        }
        // aliveQueue[0] holds the count, followed by the indices of allies still standing
        aliveQueue = new int[size + 1];
        int aliveNum = 0;
        for (int i = 0; i < enemies2.length; i++) {
            aliveQueue[i + 1] = -1;
            if (!aliveFlags2[enemies2[i].kind]) {
                aliveNum++;
            }
        }
        aliveQueue[0] = aliveNum;
        int n = 1;
        for (int i = 0; i < enemies2.length; i++) {
            if (!aliveFlags2[enemies2[i].kind]) {
                aliveQueue[n++] = i;
            }
        }
        // Same layout for foes, with every foe listed: three foes give {3, 0, 1, 2}.
        enemyQueue = new int[heroes.length + 1];
        for (int i = 0; i < enemyQueue.length; i++) {
            if (i == 0) {
                enemyQueue[i] = heroes.length;
            } else {
                enemyQueue[i] = i - 1;
            }
        }
        paused = false;
        // Input resumes only once every battle array is built.
        setPhase(-1);
    }

        private void showOptionMenu(String msg, int slotWidth, String[] options, boolean lastChoice) {
            if (guardKey0 != GuardTable.values[0]) {
                return;
            }
            int menuWidth = screenWidth - 26;

            this.eventFinal = lastChoice;
            scriptState = 4;
            messages = wrapText(msg, screenWidth - 55);
            this.choiceMenu = new ItemGrid(null, messages, 0, 0,
                    messages.length, 1, 20);
            this.choiceMenu.cellWidth = menuWidth;
            this.choiceMenu.centerX();
            this.choiceMenu.activate();
            this.choiceMenu.navigable = false;

            int totalLines = 0;
            this.detailScroll = 0;
            this.detailSelected = 0;
            this.listEntries = new String[options.length][];
            Vector lines = new Vector(30);

            // Wrap each option separately
            for (int i = 0; i < options.length; i++) {
                this.listEntries[i] = wrapText(options[i], screenWidth - 40);
                totalLines += this.listEntries[i].length;
                for (int j = 0; j < this.listEntries[i].length; j++) {
                    lines.addElement(this.listEntries[i][j]);
                }
            }

            // Flatten the wrapped option lines
            this.detailLines = new String[lines.size()];
            for (int i = 0; i < this.detailLines.length; i++) {
                this.detailLines[i] = (String) lines.elementAt(i);
            }

            int rows = totalLines;
            int totalRows = messages.length + rows;
            if (totalRows > 10) {
                totalRows = 10;
            }
            // Centers at most 10 rows of 25 pixels; e.g. screenHeight 320 with 2 message lines and
            // 5 option lines gives 7 rows, startY 72 and options from 122.
            int startY = (screenHeight - totalRows * 25) >> 1;
            int optionsStartY = startY + messages.length * 25;
            this.choiceMenu.originY = startY - 2;
            // At most 10 rows in total
            if (rows > 10 - messages.length) {
                rows = 10 - messages.length;
            }

            this.listBox = new ItemGrid(null, options, (screenWidth - this.choiceMenu.contentWidth()) / 2, optionsStartY + 6,
                    rows, 1, 20);
            this.listBox.cellWidth = menuWidth;
            this.listBox.activate();

            this.state = 29;
        }

    
    private void addGold(int amount, boolean showMessage) {
        if (guardKey5 != GuardTable.values[5]) {
            return;
        }
        // The total is clamped to 0 to 1000000, but the message reports the requested amount; e.g.
        // 50 gold and -80 leaves 0 while reporting a loss of 80.
        gold += amount;
        if (gold < 0) {
            gold = 0;
        }
        if (gold > 1000000) {
            gold = 1000000;
        }
        if (showMessage) {
            if (amount >= 0) {
                showMessage("提示:\n得到" + amount + "金钱", 3000);
            } else {
                showMessage("提示:\n失去" + (-amount) + "金钱", 3000);
            }
        }
    }

    private void startMove(int direction, int gridCount) {
        if (guardKey5 != GuardTable.values[5]) {
            return;
        }
        paused = true;
        moveFrames = 0;
        int step;
        if (selectedIndex3 >= 0) {
            step = getUnitAt(selectedIndex3).speed;
        } else {
            step = player.speed;
        }
        if (selectedIndex3 >= 0) {
            getUnitAt(selectedIndex3).direction = (byte) direction;
        } else {
            player.direction = (byte) direction;
        }
        facing = direction;
        // Last frame index of a walk over gridCount tiles
        moveLimit = gridCount * (tileWidth / step) - 1;
        attacking = true;
        scriptState = 4;
    }

    private static void setUnitMessage(int target, int idx, String msg, int state) {
        if (checkpoint6 != GuardTable.values[6]) {
            return;
        }
        // Target 0 only sets the message; any other target clears it and sets isLocked, but only
        // for actors with id 13, 30 or 54.
        if (target == 0) {
            ((Actor) actors.elementAt(idx)).message = msg;
        } else {
            ((Actor) actors.elementAt(idx)).message = "";
            if (((Actor) actors.elementAt(idx)).id == 13 || ((Actor) actors.elementAt(idx)).id == 30 || ((Actor) actors.elementAt(idx)).id == 54) {
                ((Actor) actors.elementAt(idx)).isLocked = state;
            }
        }
    }

    private void removeUnit(int idx) {
        if (guardKey7 != GuardTable.values[7]) {
            return;
        }
        // Runs even when idx is negative, so the counter and selection change even if nothing is
        // removed.
        entryCounter--;
        selectedIndex3 = -1;

        if (idx < 0) {
            return;
        }
        actors.removeElementAt(idx);

        // 後のインデックスを减らす
        for (int i = 0; i < actors.size(); i++) {
            if (((Actor) actors.elementAt(i)).index > idx) {
                ((Actor) actors.elementAt(i)).index--;
            }
        }
    }

    private void panMap(int targetTileX, int targetTileY) {
        if (checkpoint2 != GuardTable.values[2]) {
            return;
        }
        paused = true;
        // The camera starts from the map origin and the player from its reset position, so the
        // walk below always covers the full distance to the target tile.
        cameraY = cameraX = 0;

        player.reset();

        // The loop counts pixels itself rather than rereading the player, taking one stepUnit per
        // stepSize until the target tile's pixel position is reached.
        for (int x = player.x; x < targetTileX * tileWidth; x += player.speed) {
            stepUnit(2);
        }

        for (int y = player.y; y < targetTileY * tileHeight; y += player.speed) {
            stepUnit(3);
        }

        // Renders once after all steps rather than per step.
        mapView.refresh(mapTiles, cameraX, cameraY);
        paused = false;
    }

    private void stepUnit(int direction) {
        if (checkpoint6 != GuardTable.values[6]) {
            return;
        }
        int dir = direction;
        // The player's centre on screen: map position plus the (negative) camera offset.
        int centerX = player.x + cameraX + player.width / 2;
        int centerY = player.y + cameraY + player.height / 2;
        int screenCenterX = GameScreen2.screenWidth / 2;
        int screenCenterY = GameScreen2.screenHeight / 2;

        // The map scrolls only once the unit has reached the middle of the screen
        boolean scrolled = true;
        if (direction == 2) {
            scrolled = centerX >= screenCenterX;
        } else if (direction == 4) {
            scrolled = centerX <= screenCenterX;
        } else if (direction == 3) {
            scrolled = centerY >= screenCenterY;
        } else if (direction == 1) {
            scrolled = centerY <= screenCenterY;
        }

        boolean res = false;

        if (scrolled) {
            int step = player.speed;
            switch (dir) {
                case 2:
                    // Equivalent to cameraX > screenWidth - map pixel width; e.g. a 240-wide
                    // screen and 20 tiles of 16 pixels stop the camera at -80, with the map's
                    // right edge on the screen's right edge.
                    if ((cameraX - step) > GameScreen2.screenWidth - mapWidth * tileWidth - step) {
                        cameraX -= step;
                        res = true;
                    }
                    break;
                case 4:
                    // Scrolling back the other way stops when the camera returns to 0, the map's
                    // left edge.
                    if (cameraX < 0) {
                        cameraX += step;
                        res = true;
                    }
                    break;
                case 3:
                    if ((cameraY - step) > GameScreen2.screenHeight - mapHeight * tileHeight - step) {
                        cameraY -= step;
                        res = true;
                    }
                    break;
                case 1:
                    if (cameraY < 0) {
                        cameraY += step;
                        res = true;
                    }
                    break;
                default:
                    res = true;
                    break;
            }
            if (res) {
                // Actors count directions as the keys do: 1 down, 2 left, 3 up, 4 right.
                player.walk((direction + 1) % 4 + 1);
                return;
            }
        }

        // When the map cannot scroll, the unit moves on screen instead, kept within the screen
        // rectangle.
        player.moveWithin((direction + 1) % 4 + 1, -cameraX, -cameraY, GameScreen2.screenWidth - cameraX, GameScreen2.screenHeight - cameraY);
    }

    private void setFaceImage(int actor, int unitNum, int face) {
        if (guardKey5 != GuardTable.values[5]) {
            return;
        }
        // Zero or negative face values fall back to 500.
        if (face <= 0) {
            face = 500;
        }
        String face_path = "/face" + unitNum + ".png";
        // Looks in the pack first and falls back to the main resources.
        Image image = actorClass.getImage(face_path);
        if (image == null) {
            image = mainLoader.getImage(face_path);
        }
        dialogPortrait = image;
        ((Actor) actors.elementAt(actor)).talkState = face;
    }

    private void showMessage(String msg, int duration) {
        if (guardCode1 != GuardTable.values[1]) {
            return;
        }
        scriptState = 4;
        // Remembers the current state so the dialog can return to it.
        this.pendingScreenState = this.state;
        this.dialogDuration = duration;
        this.battleTick = 0;

        messages = wrapText(msg, screenWidth - 45);
        // Text longer than maxLines gets a duration large enough that it does not close on time.
        if (messages.length > maxLines) {
            this.dialogDuration = 1000000;
        }
        this.dialog = new ItemGrid(null, messages, 8,
                (screenHeight - messages.length * 17) / 2, messages.length, 1,
                screenWidth - 25);
        this.dialog.centerY();
        this.dialog.centerX();
        this.dialog.navigable = true;
        this.dialog.hoverLocked = true;

        // menuDepth (set by script commands '6' and '@') picks which dialog state is used, 22 or 62.
        if (menuDepth == 0) {
            this.state = 22;
        } else {
            this.state = 62;
        }
    }

    private static int directionCode(String s) {
        if (checkpoint4 != GuardTable.values[4]) {
            return 0;
        }
        // 1 2 3 4 下 左 上 右
        int dire = 1;
        if (s.compareTo("u") == 0) {
            dire = 3;
        } else if (s.compareTo("d") == 0) {
            dire = 1;
        } else if (s.compareTo("l") == 0) {
            dire = 2;
        } else if (s.compareTo("r") == 0) {
            dire = 4;
        }
        return dire;
    }

    private static Actor getUnitAt(int idx) {
        if (guardKey5 != GuardTable.values[5]) {
            return null;
        }
        if (idx < 0) {
            return null;
        }
        // An out-of-range index gives null rather than an exception.
        try {
            return (Actor) actors.elementAt(idx);
        } catch (Exception e) {
        }
        return null;
    }

    private static int findUnitIndexByName(String name) {
        if (guardKey5 != GuardTable.values[5]) {
            return 0;
        }
        // Returns the matching actor's index field, not its position in the vector, or -1 when no
        // name matches.
        int idx = -1;
        for (int i = 0; i < actors.size(); i++) {
            if (name.compareTo(((Actor) actors.elementAt(i)).name) == 0) {
                idx = ((Actor) actors.elementAt(i)).index;
                break;
            }
        }
        return idx;
    }

  
  private static int findUnitIndex(int idx, int index) {
    if (guardCode1 != GuardTable.values[1]) {
      return 0;
    }
    // Returns the position in the chosen list of the first actor with that id, or -1.
    int i = 0;
    Vector firstVec = actors;

    boolean found = false;
    int ie;
    // list 0 is the party, any other value the actors on the map
    if(index==0)
      firstVec = party;
      for(i=0;i<firstVec.size();i++) {
        if(idx == ((Actor)firstVec.elementAt(i)).id) {
          found = true;
          break;
        }
      }

    if(found){
      ie = i;
    }else{
      ie = -1;
    }

    return ie;
    }

    private void addUnit(String s, int n, int level, int bx, int by, boolean visible, boolean state, String s2) {
        if (checkpoint3 != GuardTable.values[3]) {
            return;
        }
        paused = true;
        entryCounter++;
        scriptState = 4;
        // The new actor takes the incremented entryCounter as its index field, which removeUnit
        // keeps in step.
        Actor actor = new Actor(s, n, entryCounter);
        actor.enabled = true;
        actor.solid = state;
        actor.visible = visible;
        // Tile coordinates become pixel positions.
        actor.x = bx * tileWidth;
        actor.y = by * tileHeight;
        actor.setDirection(level);
        actor.message = s2;
        actors.addElement(actor);
        scriptState = 3;
        paused = false;
    }
	private void initLevel(int mode) {
	    // Each guarded method returns without doing anything when its static field does not match
	    // the GuardTable entry.
	    if (guardKey0 != GuardTable.keys[0]) return;
	
		backgroundImage = null;
		this.itemNames2 = null;
		systemMenu = null;
		this.levelName = null;
		this.clearSlots();
		this.freeMapData();
		actors.removeAllElements();
		// The old Vector is emptied and then replaced by a new one with an initial capacity of 30.
		actors = new Vector(30);
		this.tileWidth = 0;
		this.tileHeight = 0;
		this.mapData2 = null;
		GameScreen2.entries.removeAllElements();
		GameScreen2.selectedIndex = -1;
		int i;
		
		

		if(mode==0)
		{
		   this.loadMainImages();
		}else
		{	
			// any other mode shows the ending screen
        this.endingScroll=0;

		 // The ending rebuilds the same six effect frames and random colorMap rows as the main
		 // menu.
		 PakFile pakFile = new PakFile("/ma.pak");
        this.effectFrames = new Image[6];

        for(i = 0; i < 6; ++i)
        {
            this.effectFrames[i]= pakFile.getImage(new StringBuffer().append("/h").append(i).append(".png").toString());
             
        }

        this.colorMap = new int[15][5];

        // Each row gets column 0 in 0..5, column 1 in 5..224 and column 2 in -149..0.
        for(i = 0; i < this.colorMap.length; ++i)
        {
            this.colorMap[i][0] = Math.abs(GameScreen2.random.nextInt()) % 6;
            this.colorMap[i][1] = Math.abs(GameScreen2.random.nextInt()) % 220 + 5;
            this.colorMap[i][2] = -Math.abs(GameScreen2.random.nextInt()) % 150;
            // nextInt() % 5 can be negative, so this column falls in -4..4, and column 4 is set to
            // 1 only for positive values.
            this.colorMap[i][3] = GameScreen2.random.nextInt() % 5;
            if(this.colorMap[i][3] > 0)
            {
                this.colorMap[i][4] = 1;
            }else
            {
                this.colorMap[i][4] = 0;
            }
        }
		
			
			
			this.endImage = GameScreen2.loadImage("/e1.png");
            this.endingLines = GameScreen2.wrapText(BattleUtil.endingText, 100);
            // Scroll distance for the ending text at 22 pixels per line plus a 30 pixel margin.
            // For example, 40 lines on a 320 pixel screen give 880 - 320 + 30 = 590.
            this.progressTarget = this.endingLines.length * 22 - GameScreen2.screenHeight+30;
            // Integer division truncates toward zero, so 590 gives 2 pages, and any target under
            // 260, including a negative one from short text, gives 0.
            this.pageCount = this.progressTarget / 260;
			
			
			
			
            super.frameCounter = 1;
			this.fadeAlpha=0;
			this.endingX=0;
			this.endingY=0;
			
            this.state = 63;
		
		}

	}
	private static void loadBackground(String fileName) {
	
		if (checkpoint6 != GuardTable.keys[6]) return;
	
		// Lookup order is mainLoader, then actorClass, then a plain load. Both pak files must
		// already be set, since indexOf is called on them unconditionally.
		if (mainLoader.indexOf(fileName) < 0) {
			if (actorClass.indexOf(fileName) < 0) {
				backgroundImage = GameScreen2.loadImage(fileName);
				
			} else {
				backgroundImage = actorClass.getImage(fileName);
			}
		} else {
			backgroundImage = mainLoader.getImage(fileName);
		}
		// Collect right after loading so the replaced image can be reclaimed before the next
		// allocation.
		System.gc();
	}
	
		
	

	
	private void freeMapData() {
			
	    if (guardKey5 != GuardTable.keys[5]) return;
	
		this.mapData2 = null;
		this.mapTiles = null;
		this.mapOverlay = null;
		backgroundImage = null;
		System.gc();
	}
	private void clearSlots() {
	
	    if (checkpoint2 != GuardTable.keys[2]) return;
	
		this.entryCounter = 0;
		imageCount = 0;
		// The name and image tables are replaced with new arrays of maxSlots entries rather than
		// cleared in place.
		imageNames = new String[maxSlots];
		imageCache = new Image[maxSlots];
		if (actors != null) {
			actors.removeAllElements();
		}
		
		System.gc();


	}
	
	private void releaseScreen() {
	
	    if (checkpoint6 != GuardTable.keys[6]) return;
	
		  this.resetBattle(1);
		  this.battleActive=false;
		  
		   if(currentText !=null)
		   {
		   currentText=null;
		  
		   }
		  if(this.battleDialog !=null)
		  {
			  this.battleDialog=null;
			 
		  }
		  
		  if(this.effect !=null)
		  {
			  this.effect=null;
			 
		  }
		  
		   if(this.battleBg !=null)
		  {
			  this.battleBg=null;
			 
		  }
		   if(this.backImage !=null)
		  {
			  this.backImage=null;
			 
		  }
		   if(this.arrowFrames !=null)
		  {
			  this.arrowFrames=null;
			 
		  }
		   if(this.frameImage !=null)
		  {
			  this.frameImage=null;
			 
		  }
		  if(this.hpFrame !=null)
		  {
			  this.hpFrame=null;
			 
		  }
		   if(this.mpFrame !=null)
		  {
			  this.mpFrame=null;
			 
		  }
		   if(this.lastImage !=null)
		  {
			  this.lastImage=null;
			 
		  }
		   if(imagesL !=null)
		  {
			  imagesL=null;
			 
		  }
		  if(imagesM !=null)
		  {
			  imagesM=null;
			 
		  }
		  
		   if(this.extraImages !=null)
		  {
			  this.extraImages=null;
			 
		  }
		 if(this.messageBox !=null)
		  {
			  this.messageBox=null;
			 
		  }
		 this.battleTextC=null;
	
			
			  // -1 marks these counters and selections as unset.
			  this.activeCount=-1;
			  this.criticalTail=-1;
			  
			
			 selectedIndex2 = -1;
			focusIndex = -1;
			   System.gc();
			  this.encounterRate2=-1;
			if(imagesN !=null)
		  {
			  imagesN=null;
			 
		  }
			  
		System.gc();
	}
	
/**
 * Drops only the message box, effect grid and battle images. Flags, text and selections are left
 * as they are.
 */
private void releaseTemp() {
	
	    if (guardKey7 != GuardTable.keys[7]) return;
	
		  
		 if(this.messageBox !=null)
		  {
			  this.messageBox=null;
			 
		  }
		  if(this.effect !=null)
		  {
			  this.effect=null;
			 
		  }
		   if(this.battleBg !=null)
		  {
			  this.battleBg=null;
			 
		  }
		   if(this.backImage !=null)
		  {
			  this.backImage=null;
			 
		  }
		   if(this.arrowFrames !=null)
		  {
			  this.arrowFrames=null;
			 
		  }
			  
	}
	private void setFlagByName(String name, int value) {		
		
	    if (guardKey5 != GuardTable.keys[5]) return;
	
		
		// The name must map to a valid index in resourceValues, or the array store fails.
		GameScreen2.resourceValues[((GameScreen2) this).indexOfKey(name)] = value;
	}


	private void loadMainImages() {
	
	    if (guardKey5 != GuardTable.keys[5]) return;
	
		if(this.bgImage !=null)
		{
			this.bgImage=null;
		    this.bgImageAlt=null;
		}
		
		if(this.animator2!=null)
		{
			this.animator2=null;
		}
		
		if(this.introBg !=null)
		{
			this.introBg=null;
		}
		
		this.hasSaveImages=false;
		
		actorClass = new PakFile("/co.pak");
		
		 GameScreen2.borderImages = GameScreen2.splitImage(
		 GameScreen2.loadImage("/r.png"), 29, 29);
		 
		 backgroundImage2=actorClass.getImage("/ad.png");
		 this.cornerImage=GameScreen2.loadImage("/fb1.png");
		 this.edgeImage=GameScreen2.loadImage("/fb2.png");
		 
		
		 this.arrowImages=GameScreen2.splitImage(actorClass.getImage("/jiantou.png"),6,6);
		 this.cdImage=GameScreen2.loadImage("/cd.png");
		 badgeImage = GameScreen2.loadImage("/gb.png");
		
		PakFile actorClass2= new PakFile("/ma.pak");
		 
		 
		this.imageBackground=actorClass2.getImage("/main.png");//游戏主菜单界面
		this.imageTiles=actorClass2.getImage("/zhoubian.png");
		this.centerImage=actorClass2.getImage("/zhouzhong.png");
		this.buttonImage=actorClass2.getImage("/sjt.png");
		this.frameImages=GameScreen2.splitImage(actorClass2.getImage("/zi.png"), 70, 16);
		this.effectFrames= new Image[6];
            for(int i = 0; i < 6; i++) {
                 this.effectFrames[i] = actorClass2.getImage("/h"+i+".png");
                }
        this.colorMap= new int[15][5];
          for(int i = 0; i < this.colorMap.length; i++) {
                this.colorMap[i][0] = Math.abs(random.nextInt())%6;
                this.colorMap[i][1] = Math.abs(random.nextInt())%220+5;
                this.colorMap[i][2] = -Math.abs(random.nextInt())%150;
                this.colorMap[i][3] = random.nextInt()%5;
                if(colorMap[i][3]>0)
                {
                	this.colorMap[i][4]=1;
                }else
                {
                	this.colorMap[i][4]=0;
                }
                	
            }
            
        System.gc();
            
		// The main menu uses state 3 with bg 0, while the ending path uses state 63 with bg 1.
		this.state=3;

		
		super.frameCounter = 0;
	}
	



	
	/**
	 * Commands are ignored, and this method has no effect beyond the guard check.
	 */
	public final void commandAction(Command command, Displayable d) {
	
	    if (checkpoint6 != GuardTable.keys[6]) return;
	
		
	}
	
	private void buildItemMenu() {
	   
	    if (guardKey7 != GuardTable.keys[7]) return;
	
		String[] items = null;
		// There is no default case, so an equipTab outside 0..3 leaves equipStats holding whatever
		// list was built before.
		switch (equipTab) {
		case 0 :
				equipStats = copyRows(this.itemBag);
			break;
		case 1 :
					equipStats = copyRows(equipBag);
			break;
		case 2:
			equipStats=copyRows(listF);
			break;
		case 3:
			 equipStats = copyRows(gemBag);
			break;
		}
		//生成物品列表
		if (equipStats != null) {
			items = new String[equipStats.length];
			for (int i = 0; i < items.length; i++) {
				
				// Column 0 of each row indexes the name table and column 1 is the count. Tab 1
				// shows only the name from textLines4, while the other tabs show the name and
				// count.
				if(equipTab !=1)
				{
	            items[i] =new StringBuffer().append(GameScreen2.textLines6[equipStats[i][0]]).append("      X").append(equipStats[i][1]).toString();
				}else
				{
				items[i] = GameScreen2.textLines4[equipStats[i][0]];
				}
			}
			equipList = new ItemGrid(null, items, 12, 40, 8, 1, 180);
			equipList.showArrows = false;
			equipList.activate();
			
		} else {
			items = new String[1];
			items[0] ="没有物品";
			equipList = new ItemGrid(null, items, 12, 40, 8, 1, 180);
			equipList.showArrows = false;
			equipList.activate();
			
			}
		}
  
  /**
   * Routes a selection from any open ItemGrid by comparing the sender with each menu field by
   * reference, so a menu field set to null earlier no longer matches any branch. Most branches
   * null the submenu they close and reactivate its parent, which is how the menu stack unwinds.
   */
  public final void handleMenuSelection(Object sender, int index)
  {
    // integrity guard: do nothing when the key table does not match
    if (guardKey5 != GuardTable.keys[5]) {
      return;
    }
    // The item is added before gold is deducted; both use the price read once here. When gold is
    // short nothing changes and the shop menu stays open.
    if ((ItemGrid)sender == dialogueBox)
    {
      int cost = getMapTile3(BattleUtil.battleShopItems[index], 3);
      if (gold >= cost)
      {
        addItem(BattleUtil.battleShopItems[index], 1, true);
        dialogueBox = null;
        gold -= cost;
        state = (byte)30;
        effect.activate();
      }
    }
    else if ((ItemGrid)sender == listBox)
    {
      // The chosen index is stored only when the speaker name is a known key; indexOfKey returns
      // -1 otherwise.
      if (indexOfKey(dialogSpeaker) != -1) {
        resourceValues[indexOfKey(dialogSpeaker)] = index;
      }
      scriptState = 3;
      choiceMenu = null;
      listBox = null;
      // With an audio player present the screen goes to state 57, otherwise to 11; the escape
      // branch below chooses the same way.
      if (audioPlayer == null)
      {
    	  state = (byte)11;
      }
      else
      {
    	  state = (byte)57;
      }
      System.gc();
    }
    else if ((ItemGrid)sender == equipListMenu)
    {
      // Only hero ids 0 to 2 get an equipment chooser; any other selected hero ignores this menu.
      if (pageHero <= 2)
      {
        selectedEquipType = equipListMenu.getSelectedIndex();
        // Slot rows 6 and 7 both list equipment of type 6.
        if (selectedEquipType == 7) {
          selectedEquipType = 6;
        }
        // First pass only counts matches to size the arrays; the second pass must use exactly the
        // same filter, or the arrays get null rows or overflow.
        int bagSize = 0;
        for (int j = 0; j < equipBag.length; j++) {
          if ((equipBag[j][0] >= 0) && (selectedEquipType == equipBag[j][1])) {
            if (pageHero == 0) {
              // Field 2 lists the heroes allowed to use the item as digits, hero id plus one. Code
              // 13 allows heroes 0 and 2, and 123 allows all three.
              if ((equipBag[j][2] == 1) || (equipBag[j][2] == 12) || (equipBag[j][2] == 13) || (equipBag[j][2] == 123)) {
                bagSize++;
              }
            } else if (pageHero == 1) {
              if ((equipBag[j][2] == 2) || (equipBag[j][2] == 12) || (equipBag[j][2] == 23) || (equipBag[j][2] == 123)) {
                bagSize++;
              }
            } else if ((pageHero != 2) || (equipBag[j][2] == 3) || (equipBag[j][2] == 13) || (equipBag[j][2] == 23) || (equipBag[j][2] == 123)) {
              bagSize++;
            }
          }
        }
        // The "no usable equipment in the bag" message appears only when the bag has no match and
        // the slot is already empty. With the slot occupied the list still opens, so the unequip
        // row is available.
        if ((bagSize == 0) && (equipTable[pageHero][equipListMenu.getSelectedIndex()][0] < 0))
        {
          showMessage("提示:\n当前背包中没有可用装备！", 2000);
          equipListMenu.activate();
          return;
        }
        int k = 1;
        // Row 0 is always "unequip" and maps to -1; rows 1 to n map to bag indexes through
        // equipIndexMap.
        String[] labels = new String[bagSize + 1];
        equipIndexMap = new int[bagSize + 1];
        labels[0] = "卸下装备";
        equipIndexMap[0] = -1;
        for (int i = 0; i < equipBag.length; i++) {
          if ((equipBag[i][0] >= 0) && (selectedEquipType == equipBag[i][1])) {
            if (pageHero == 0)
            {
              if ((equipBag[i][2] == 1) || (equipBag[i][2] == 12) || (equipBag[i][2] == 13) || (equipBag[i][2] == 123))
              {
                labels[k] = textLines4[equipBag[i][0]];
                equipIndexMap[k] = i;
                k++;
              }
            }
            else if (pageHero == 1)
            {
              if ((equipBag[i][2] == 2) || (equipBag[i][2] == 12) || (equipBag[i][2] == 23) || (equipBag[i][2] == 123))
              {
                labels[k] = textLines4[equipBag[i][0]];
                equipIndexMap[k] = i;
                k++;
              }
            }
            else if ((pageHero != 2) || (equipBag[i][2] == 3) || (equipBag[i][2] == 13) || (equipBag[i][2] == 23) || (equipBag[i][2] == 123))
            {
              labels[k] = textLines4[equipBag[i][0]];
              equipIndexMap[k] = i;
              k++;
            }
          }
        }
        recipePicker = new ItemGrid(null, labels, 120, 40, 8, 1, 80);
        recipePicker.cellHeight = 25;
        recipePicker.activate();
      }
    }
    else if ((ItemGrid)sender == recipePicker)
    {
      // unequipMode is 0 to equip into an empty slot, 1 to replace, and 2 to unequip. Row 0 on an
      // empty slot is refused with "nothing equipped, cannot unequip".
      unequipMode = 0;
      if ((equipTable[pageHero][equipListMenu.getSelectedIndex()][0] < 0) && (recipePicker.getSelectedIndex() == 0))
      {
        showMessage("提示:\n没有装备，不能卸下", 3000);
        recipePicker.activate();
        return;
      }
      if (recipePicker.getSelectedIndex() == 0)
      {
        unequipMode = 2;
        equipConfirmMenu = new ItemGrid("是否卸下？", BattleUtil.yesNoOptions, 0, 0, 2, 1, 80);
        equipConfirmMenu.centerY();
        equipConfirmMenu.centerX();
        equipConfirmMenu.activate();
        return;
      }
      if (equipTable[pageHero][equipListMenu.getSelectedIndex()][0] >= 0)
      {
        unequipMode = 1;
        equipConfirmMenu = new ItemGrid("是否替换？", BattleUtil.yesNoOptions, 0, 0, 2, 1, 80);
        equipConfirmMenu.centerY();
        equipConfirmMenu.centerX();
        equipConfirmMenu.activate();
        return;
      }
      unequipMode = 0;
      equipConfirmMenu = new ItemGrid("是否装备？", BattleUtil.yesNoOptions, 0, 0, 2, 1, 80);
      equipConfirmMenu.centerY();
      equipConfirmMenu.centerX();
      equipConfirmMenu.activate();
    }
    else if ((ItemGrid)sender == equipConfirmMenu)
    {
      switch (index)
      {
      case 0: 
        if (unequipMode == 0)
        {
          // equipItem reads the bag entry before removeEquipment frees it, so this order must
          // hold.
          swapEquip(pageHero, equipIndexMap[recipePicker.getSelectedIndex()], equipListMenu.getSelectedIndex());
          
          removeEquipment(equipIndexMap[recipePicker.getSelectedIndex()]);
        }
        else if (unequipMode == 1)
        {
          // Replacing: unequipSlot runs first, then equipItem, and the bag entry is removed last,
          // after equipItem has read it.
          applyEquipEffect(equipListMenu.getSelectedIndex());
          
          swapEquip(pageHero, equipIndexMap[recipePicker.getSelectedIndex()], equipListMenu.getSelectedIndex());
          
          removeEquipment(equipIndexMap[recipePicker.getSelectedIndex()]);
        }
        else if (unequipMode == 2)
        {
          applyEquipEffect(equipListMenu.getSelectedIndex());
          
          swapEquip(pageHero, equipIndexMap[recipePicker.getSelectedIndex()], equipListMenu.getSelectedIndex());
          // All 14 fields of the slot are zeroed and field 0 is set to -1, the empty marker that
          // other code tests with "< 0".
          for (int i = 0; i < 14; i++)
          {
            equipTable[pageHero][equipListMenu.getSelectedIndex()][i] = 0;
            equipTable[pageHero][equipListMenu.getSelectedIndex()][0] = -1;
          }
        }
        equipConfirmMenu = null;
        recipePicker = null;
        // Stats are recomputed after every confirmed equipment change.
        openEquipMenu();
        break;
      case 1: 
        equipConfirmMenu = null;
        recipePicker = null;
        equipListMenu.activate();
      }
    }
    else if ((ItemGrid)sender == craftMenu)
    {
      craftSelected = index;
      // The recipe is craftable only when every material meets its amount. With 3 materials, count
      // must reach 3. A recipe with no materials passes, since 0 equals 0.
      int count = 0;
      for (int i = 0; i < Flags.ingredientIds[craftRecipeIndex[craftSelected]].length; i++) {
        if (countOwned(Flags.ingredientIds[craftRecipeIndex[craftSelected]][i]) >= 
          Flags.ingredientAmounts[craftRecipeIndex[craftSelected]][i]) {
          count++;
        }
      }
      if (count == Flags.ingredientIds[craftRecipeIndex[craftSelected]].length)
      {
        craftConfirmMenu = new ItemGrid(
          "是否要合成出" + textLines6[Flags.recipeItems[craftRecipeIndex[craftMenu.getSelectedIndex()]]], 
          BattleUtil.yesNoOptions, 0, 0, 2, 1, 80);
        craftConfirmMenu.centerY();
        craftConfirmMenu.centerX();
        craftConfirmMenu.activate();
      }
      else
      {
        showMessage("提示:\n材料不足", 3000);
        craftMenu.activate();
      }
    }
    else
    {
    	
      if ((ItemGrid)sender == craftConfirmMenu)
      {
        switch (index)
        {
        case 0: 
          // -1 marks the craft result as not yet decided while state 58 runs the overlay.
          selectedRecipe = -1;
          effectLayer = new BattleOverlay();
          state = 58;
          break;
        case 1: 
          craftConfirmMenu = null;
          craftMenu.activate();
        }
      }
      else if ((ItemGrid)sender == sellItemMenu)
      {
        state = 44;
      }
      else if ((ItemGrid)sender == equipPurchaseMenu)
      {
        state = 43;
      }
      else if ((ItemGrid)sender == itemMenu)
      {
        // Buying needs a free bag entry, marked by field 0 < 0, and enough gold for attribute 5 of
        // the equipment.
        int slot = -1;
        for (int i = 0; i < equipBag.length; i++) {
          if (equipBag[i][0] < 0)
          {
            slot = i;
            break;
          }
        }
        if (slot >= 0)
        {
          int price = getMapTile2(
            itemIds2[itemMenu.getSelectedIndex()], 5);
          if (gold < price)
          {
            showMessage("提示:\n金钱不足！", 2000);
            itemMenu.activate();
            return;
          }
          buyConfirmMenu = new ItemGrid("是否购买该装备", BattleUtil.yesNoOptions, 0, 
            0, 2, 1, 80);
          buyConfirmMenu.centerY();
          buyConfirmMenu.centerX();
          buyConfirmMenu.activate();
        }
        else
        {
          showMessage("背包已满", 3000);
          itemMenu.activate();
        }
      }
      else if ((ItemGrid)sender == buyConfirmMenu)
      {
        switch (index)
        {
        case 0: 
          buyConfirmMenu = null;
          // The price is read again here from the current shop selection and deducted after the
          // equipment is added.
          int price = getMapTile2(
            itemIds2[itemMenu.getSelectedIndex()], 5);
          addEquipment(itemIds2[itemMenu.getSelectedIndex()], 
            false, true);
          gold -= price;
          itemMenu.activate();
          break;
        case 1: 
          buyConfirmMenu = null;
          itemMenu.activate();
        }
      }
      else if ((ItemGrid)sender == sellMenu)
      {
        selectedSellIndex = index;
        sellConfirmMenu = new ItemGrid("卖出该装备？", BattleUtil.yesNoOptions, 0, 0, 2, 
          1, 100);
        sellConfirmMenu.centerY();
        sellConfirmMenu.centerX();
        sellConfirmMenu.activate();
        state = 44;
      }
      else if ((ItemGrid)sender == sellConfirmMenu)
      {
        switch (index)
        {
        case 0: 
          // The sell price is a quarter of attribute 5, rounded down by integer division: 150
          // gives 37.
          addGold(getMapTile2(
            equipBag[itemIds2[selectedSellIndex]][0], 5) / 4, 
            false);
          
          removeEquipment(itemIds2[selectedSellIndex]);
          
          // After a sale the list is rebuilt from the bag, and shopEntries again maps each row to
          // a bag index, since removal shifts what is left. An empty bag ends the shop with
          // "nothing left to sell".
          int count = 0;
          for (int i = 0; i < equipBag.length; i++) {
            if (equipBag[i][0] >= 0) {
              count++;
            }
          }
          if (count == 0)
          {
            state = 11;
            showMessage("提示:\n你身上没有东西可以卖的。", 2000);
            return;
          }
          String[] labels = new String[count];
          itemIds2 = new int[count];
          int k = 0;
          for (int i = 0; i < equipBag.length; i++) {
            if (equipBag[i][0] >= 0)
            {
              itemIds2[k] = i;
              labels[k++] = textLines4[equipBag[i][0]];
            }
          }
          sellMenu = new ItemGrid("", labels, 2, 37, 7, 
            1, 180);
          sellMenu.cellHeight = 25;
          sellMenu.activate();
          state = 42;
          sellConfirmMenu = null;
          break;
        case 1: 
          sellConfirmMenu = null;
          sellMenu.activate();
          state = 42;
        }
      }
      else if ((ItemGrid)sender == forgetConfirmMenu)
      {
        switch (index)
        {
        case 0: 
          forgetSkill(skillHero, selectedSkill, false);
          forgetConfirmMenu = null;
          skillActionMenu = null;
          showSkillMenu();
          break;
        case 1: 
          forgetConfirmMenu = null;
          skillActionMenu.activate();
          break;
        }
      }
      else if ((ItemGrid)sender == skillActionMenu)
      {
        switch (index)
        {
        case 0: 
          String[] labels = new String[party.size()];
          for (int i = 0; i < labels.length; i++) {
            labels[i] = 
            
              BattleUtil.heroNames[((Actor)party.elementAt(i)).id];
          }
          heroSelectMenu = new ItemGrid(null, labels, 0, 0, 
            labels.length, 1, 60);
          heroSelectMenu.centerY();
          heroSelectMenu.centerX();
          heroSelectMenu.activate();
          state = 35;
          break;
        case 1: 
          // Skill slot 0 cannot be forgotten; any other slot asks for confirmation first.
          if (selectedSkill != 0)
          {
            forgetConfirmMenu = new ItemGrid("遗忘该技能", BattleUtil.yesNoOptions, 0, 0, 
              2, 1, 100);
            forgetConfirmMenu.centerY();
            forgetConfirmMenu.centerX();
            forgetConfirmMenu.activate();
          }
          else
          {
            skillActionMenu = null;
            showMessage("该技能不能遗忘", 3000);
            skillMenu2.activate();
          }
          break;
        case 2: 
          skillActionMenu = null;
          skillMenu2.activate();
        }
      }
      else if ((ItemGrid)sender == skillMenu2)
      {
        selectedSkill = index;
        // Negative skill ids mark empty slots, so selecting one opens nothing.
        if (skillIds[skillHero][selectedSkill] >= 0)
        {
          currentId = skillIds[skillHero][selectedSkill];
          skillActionMenu = new ItemGrid(null, BattleUtil.skillActions, 0, 0, 3, 
            1, 60);
          skillActionMenu.centerY();
          skillActionMenu.centerX();
          skillActionMenu.activate();
        }
      }
      else if ((ItemGrid)sender == gemConfirmMenu)
      {
        switch (index)
        {
        case 0: 
          // The gem id goes into the socket, then one gem of that id leaves the item bag. The
          // socket list and the marquee are rebuilt after that.
          equipBagCounts[selectedItemIndex][
            selectedSocket] = selectedGem;
          
          gemConfirmMenu = null;
          dialogMenu = null;
          
          removeItem(selectedGem, 1, false);
          
          confirmMenu = null;
          state = 27;
          buildItemMenu();
          marqueeText = describeSockets();
          break;
        case 1: 
          gemConfirmMenu = null;
          confirmMenu.activate();
        }
      }
      else if ((ItemGrid)sender == confirmMenu)
      {
        selectedGem = gemChoices[index][0];
        String text;
        // A socket value of -1 means empty; otherwise the prompt offers to swap the current gem
        // for the new one.
        if (equipBagCounts[selectedItemIndex][selectedSocket] == -1)
        {
          text = "是否镶嵌" + describeGem(selectedGem) + "的宝石";
        }
        else
        {
          text = "是否把" + 
            describeGem(equipBagCounts[selectedItemIndex][
            selectedSocket]) + "的宝石更换为" + describeGem(selectedGem) + 
            "的宝石";
        }
        gemConfirmMenu = new ItemGrid(text, BattleUtil.yesNoOptions, 0, 50, 2, 1, 120);
        gemConfirmMenu.centerX();
        gemConfirmMenu.activate();
      }
      else if ((ItemGrid)sender == dialogMenu)
      {
        selectedSocket = index;
        gemChoices = copyRows(gemBag);
        // copyRows returns null when no gem is held; the whole socket flow is then closed.
        if (gemChoices == null)
        {
          socketEquipMenu = null;
          dialogMenu = null;
          state = 27;
          showMessage("提示:\n没有镶嵌用的宝石", 3000);
          equipList.activate();
          return;
        }
        String[] labels = new String[gemChoices.length];
        for (int i = 0; i < labels.length; i++) {
          // gemChoices rows hold the gem id in [0] and the count held in [1].
          labels[i] = (textLines6[gemChoices[i][0]] + "      X" + gemChoices[i][1]);
        }
        confirmMenu = new ItemGrid(null, labels, 5, 10, 10, 1, 166);
        confirmMenu.centerX();
        confirmMenu.activate();
        state = 37;
      }
      else if ((ItemGrid)sender == detailMenu)
      {
        switch (index)
        {
        case 0: 
          // Which item submenu is still non-null tells what is being discarded, tested in a fixed
          // order. Equipment is removed by bag index; other items are removed by id with a count
          // of 99.
          if (socketEquipMenu != null)
          {
            removeEquipment(selectedItemIndex);
            buildItemMenu();
            state = 27;
            detailMenu = null;
            socketEquipMenu = null;
          }
          else if (plainEquipMenu != null)
          {
            removeEquipment(selectedItemIndex);
            buildItemMenu();
            state = 27;
            detailMenu = null;
            plainEquipMenu = null;
          }
          else if (specialItemMenu != null)
          {
            removeItem(equipStats[selectedItemIndex][0], 99, 
              false);
            buildItemMenu();
            state = 27;
            detailMenu = null;
            specialItemMenu = null;
          }
          else if (itemActionMenu != null)
          {
            removeItem(equipStats[selectedItemIndex][0], 99, 
              false);
            buildItemMenu();
            state = 27;
            detailMenu = null;
            itemActionMenu = null;
          }
          else if (gemActionMenu != null)
          {
            removeItem(equipStats[selectedItemIndex][0], 99, 
              false);
            buildItemMenu();
            state = 27;
            detailMenu = null;
            gemActionMenu = null;
          }
          else if (materialActionMenu != null)
          {
            removeItem(equipStats[selectedItemIndex][0], 99, 
              false);
            buildItemMenu();
            state = 27;
            detailMenu = null;
            materialActionMenu = null;
          }
          break;
        case 1: 
          if (socketEquipMenu != null)
          {
            detailMenu = null;
            socketEquipMenu = null;
            state = 27;
            equipList.activate();
          }
          else if (plainEquipMenu != null)
          {
            detailMenu = null;
            plainEquipMenu = null;
            state = 27;
            equipList.activate();
          }
          else if (specialItemMenu != null)
          {
            detailMenu = null;
            specialItemMenu = null;
            state = 27;
            equipList.activate();
          }
          else if (itemActionMenu != null)
          {
            detailMenu = null;
            itemActionMenu = null;
            state = 27;
            equipList.activate();
          }
          else if (gemActionMenu != null)
          {
            detailMenu = null;
            gemActionMenu = null;
            state = 27;
            equipList.activate();
          }
          else if (materialActionMenu != null)
          {
            detailMenu = null;
            materialActionMenu = null;
            state = 27;
            equipList.activate();
          }
        }
      }
      else if ((ItemGrid)sender == plainEquipMenu)
      {
        switch (index)
        {
        case 0: 
          detailMenu = new ItemGrid(
            "要丢弃" + textLines4[equipStats[selectedItemIndex][0]] + "吗？", 
            BattleUtil.yesNoOptions, 0, 0, 2, 1, 100);
          detailMenu.centerY();
          detailMenu.centerX();
          detailMenu.activate();
          break;
        case 1: 
          plainEquipMenu = null;
          state = 27;
          equipList.activate();
        }
      }
      else if ((ItemGrid)sender == socketEquipMenu)
      {
        switch (index)
        {
        case 0: 
          // Attribute 3 is the socket count and sets the number of rows.
          int slots = getMapTile2(equipStats[selectedItemIndex][0], 3);
          String[] labels = new String[slots];
          for (int i = 0; i < labels.length; i++) {
            if (equipBagCounts[selectedItemIndex][i] > -1)
            {
              labels[i] = 
                ("插槽" + (i + 1) + ":");
              
              // Gem attribute 2 is a two-digit type. The tens digit names the stat raised by value
              // 4, and the units digit names the stat raised by value 5, with 0 meaning none. The
              // digits are 1 life, 2 spell, 3 attack, 4 defence, 5 agility, 6 hit, 7 dodge and 8
              // crit. Type 36 shows attack+first and hit+second%. Hit, dodge and crit go through
              // formatDecimal as percentages. Any other type leaves only the "slot N:" label.
              int gemType = getMapTile3(equipBagCounts[selectedItemIndex][i], 2);
              int first = getMapTile3(equipBagCounts[selectedItemIndex][i], 4);
              int second = getMapTile3(equipBagCounts[selectedItemIndex][i], 5);
              switch (gemType)
              {
              case 10: 
                labels[i] = (labels[i] + "生命+" + first);
                break;
              case 13: 
                labels[i] = (labels[i] + "生命+" + first + 
                  "/攻击+" + second);
                break;
              case 12: 
                labels[i] = (labels[i] + "生命+" + first + 
                  "/法术+" + second);
                break;
              case 14: 
                labels[i] = (labels[i] + "生命+" + first + 
                  "/防御+" + second);
                break;
              case 15: 
                labels[i] = (labels[i] + "生命+" + first + 
                  "/敏捷+" + second);
                break;
              case 16: 
                labels[i] = (labels[i] + "生命+" + first + 
                  "/命中+" + formatTenths(second, 1) + "%");
                
                break;
              case 17: 
                labels[i] = (labels[i] + "生命+" + first + 
                  "/闪避+" + formatTenths(second, 1) + "%");
                
                break;
              case 18: 
                labels[i] = (labels[i] + "生命+" + first + 
                  "/暴击+" + formatTenths(second, 1) + "%");
                
                break;
              case 20: 
                labels[i] = (labels[i] + "法术+" + first);
                break;
              case 34: 
                labels[i] = (labels[i] + "攻击+" + first + 
                  "/防御+" + second);
                break;
              case 35: 
                labels[i] = (labels[i] + "攻击+" + first + 
                  "/敏捷+" + second);
                break;
              case 36: 
                labels[i] = (labels[i] + "攻击+" + first + 
                  "/命中+" + formatTenths(second, 1) + "%");
                
                break;
              case 37: 
                labels[i] = (labels[i] + "攻击+" + first + 
                  "/闪避+" + formatTenths(second, 1) + "%");
                
                break;
              case 38: 
                labels[i] = (labels[i] + "攻击+" + first + 
                  "/暴击+" + formatTenths(second, 1) + "%");
                
                break;
              case 23: 
                labels[i] = (labels[i] + "法术+" + first + 
                  "/攻击+" + second);
                break;
              case 24: 
                labels[i] = (labels[i] + "法术+" + first + 
                  "/防御+" + second);
                break;
              case 25: 
                labels[i] = (labels[i] + "法术+" + first + 
                  "/敏捷+" + second);
                break;
              case 26: 
                labels[i] = (labels[i] + "法术+" + first + 
                  "/命中+" + formatTenths(second, 1) + "%");
                
                break;
              case 27: 
                labels[i] = (labels[i] + "法术+" + first + 
                  "/闪避+" + formatTenths(second, 1) + "%");
                
                break;
              case 28: 
                labels[i] = (labels[i] + "法术+" + first + 
                  "/暴击+" + formatTenths(second, 1) + "%");
                
                break;
              case 30: 
                labels[i] = (labels[i] + "攻击+" + first);
                break;
              case 45: 
                labels[i] = (labels[i] + "防御+" + first + 
                  "/敏捷+" + second);
                break;
              case 46: 
                labels[i] = (labels[i] + "防御+" + first + 
                  "/命中+" + formatTenths(second, 1) + "%");
                
                break;
              case 47: 
                labels[i] = (labels[i] + "防御+" + first + 
                  "/闪避+" + formatTenths(second, 1) + "%");
                
                break;
              case 48: 
                labels[i] = (labels[i] + "防御+" + first + 
                  "/暴击+" + formatTenths(second, 1) + "%");
                
                break;
              case 40: 
                labels[i] = (labels[i] + "防御+" + first);
                break;
              case 50: 
                labels[i] = (labels[i] + "敏捷+" + first);
                break;
              case 67: 
                labels[i] = (labels[i] + "命中+" + formatTenths(first, 1) + 
                  "%" + "/闪避+" + formatTenths(second, 1) + "%");
                break;
              case 68: 
                labels[i] = (labels[i] + "命中+" + formatTenths(first, 1) + 
                  "%" + "/暴击+" + formatTenths(second, 1) + "%");
                break;
              case 56: 
                labels[i] = (labels[i] + "敏捷+" + first + 
                  "/命中+" + formatTenths(second, 1) + "%");
                
                break;
              case 57: 
                labels[i] = (labels[i] + "敏捷+" + first + 
                  "/闪避+" + formatTenths(second, 1) + "%");
                
                break;
              case 58: 
                labels[i] = (labels[i] + "敏捷+" + first + 
                  "/暴击+" + formatTenths(second, 1) + "%");
                
                break;
              case 60: 
                labels[i] = (labels[i] + "命中+" + formatTenths(first, 1) + 
                  "%");
                break;
              case 70: 
                labels[i] = (labels[i] + "闪避+" + formatTenths(first, 1) + 
                  "%");
                break;
                
              case 78: 
                labels[i] = (labels[i] + "闪避+" + formatTenths(first, 1) + 
                  "%" + "/暴击+" + formatTenths(second, 1) + "%");
                
                break;
              case 80: 
                labels[i] = (labels[i] + "暴击+" + formatTenths(first, 1) + 
                  "%");
              }
            }
            else
            {
              labels[i] = ("插槽" + (i + 1) + ":空");
            }
          }
          dialogMenu = new ItemGrid(null, labels, 0, 0, labels.length, 1, 150);
          dialogMenu.centerY();
          dialogMenu.centerX();
          dialogMenu.activate();
          // The socket action menu closes here, and the socket list (dialogMenu) takes over.
          socketEquipMenu = null;
          state = 27;
          break;
        case 1: 
          detailMenu = new ItemGrid(
            "要丢弃" + textLines4[equipStats[selectedItemIndex][0]] + "吗？", 
            BattleUtil.yesNoOptions, 0, 0, 2, 1, 100);
          detailMenu.centerY();
          detailMenu.centerX();
          detailMenu.activate();
          break;
        case 2: 
          socketEquipMenu = null;
          state = 27;
          equipList.activate();
        }
      }
      else if ((ItemGrid)sender == materialActionMenu)
      {
        switch (index)
        {
        case 0: 
          detailMenu = new ItemGrid(
            "要丢弃" + textLines6[equipStats[selectedItemIndex][0]] + "吗？", 
            BattleUtil.yesNoOptions, 0, 0, 2, 1, 100);
          detailMenu.centerY();
          detailMenu.centerX();
          detailMenu.activate();
          break;
        case 1: 
          materialActionMenu = null;
          state = 27;
          equipList.activate();
        }
      }
      else if ((ItemGrid)sender == gemActionMenu)
      {
        switch (index)
        {
        case 0: 
          detailMenu = new ItemGrid(
            "要丢弃" + textLines6[equipStats[selectedItemIndex][0]] + "吗？", 
            BattleUtil.yesNoOptions, 0, 0, 2, 1, 100);
          detailMenu.centerY();
          detailMenu.centerX();
          detailMenu.activate();
          break;
        case 1: 
          gemActionMenu = null;
          state = 27;
          equipList.activate();
        }
      }
      else if ((ItemGrid)sender == specialItemMenu)
      {
        switch (index)
        {
        case 0: 
          specialItemMenu = null;
          String[] labels = new String[party.size()];
          for (int i = 0; i < labels.length; i++) {
            labels[i] = 
            
              BattleUtil.heroNames[((Actor)party.elementAt(i)).id];
          }
          heroSelectMenu = new ItemGrid(null, labels, 0, 0, 
            labels.length, 1, 60);
          heroSelectMenu.centerY();
          heroSelectMenu.centerX();
          heroSelectMenu.activate();
          break;
        case 1: 
          detailMenu = new ItemGrid(
            "要丢弃" + textLines6[equipStats[selectedItemIndex][0]] + "吗？", 
            BattleUtil.yesNoOptions, 0, 0, 2, 1, 100);
          detailMenu.centerY();
          detailMenu.centerX();
          detailMenu.activate();
          break;
        case 2: 
          specialItemMenu = null;
          state = 27;
          equipList.activate();
        }
      }
      else if ((ItemGrid)sender == itemActionMenu)
      {
        switch (index)
        {
        case 0: 
          itemActionMenu = null;
          String[] labels = new String[party.size()];
          for (int i = 0; i < labels.length; i++) {
            labels[i] = 
            
              BattleUtil.heroNames[((Actor)party.elementAt(i)).id];
          }
          heroSelectMenu = new ItemGrid(null, labels, 0, 0, 
            labels.length, 1, 60);
          heroSelectMenu.centerY();
          heroSelectMenu.centerX();
          heroSelectMenu.activate();
          break;
        case 1: 
          detailMenu = new ItemGrid(
            "要丢弃" + textLines6[equipStats[selectedItemIndex][0]] + "吗？", 
            BattleUtil.yesNoOptions, 0, 0, 2, 1, 100);
          detailMenu.centerY();
          detailMenu.centerX();
          detailMenu.activate();
          break;
        case 2: 
          itemActionMenu = null;
          state = 27;
          equipList.activate();
        }
      }
      else if ((ItemGrid)sender == heroSelectMenu)
      {
        // The row index is a party position and is turned into a hero id; the stat arrays are
        // indexed by hero id.
        pageHero = ((Actor)party.elementAt(index)).id;
        heroSelectMenu = null;
        if (skillActionMenu != null)
        {
          int restriction = getMapTile4(
            currentId, 2);
          
          // Outside battle a skill is usable only when attribute 2 is 0 and attribute 1 is 0, 1 or
          // 4.
          if ((restriction != 0) || (
            (getMapTile4(currentId, 1) != 0) && 
            (getMapTile4(currentId, 1) != 1) && 
            (getMapTile4(currentId, 1) != 4)))
          {
            showSkillMenu();
            skillActionMenu = null;
            showMessage("提示:\n技能不能使用", 12340);
            skillMenu2.activate();
            return;
          }
          currentId = skillIds[skillHero][selectedSkill];
          // Column 2 is 0 here, the mode computeOffsets charges MP alone for: column 3 plus the
          // level bonus times column 4.
          costGold = 0;
          costSteel = getMapTile4(currentId, 3) + BattleUtil.levelBonus(skillPower[skillHero][selectedSkill] / 30) * getMapTile4(currentId, 4);
          // Only MP is compared with its cost before the caster pays both the HP and MP costs.
          if (defenseValues[skillHero] >= costSteel)
          {
            baseAttack[skillHero] -= costGold;
            
            defenseValues[skillHero] -= costSteel;
            
            // Skill level is uses divided by 30: 65 uses gives level 2. Life gained is attribute 5
            // plus bonus times attribute 6. With 50, 10 and a bonus of 2, that is 70.
            int lvl = skillPower[skillHero][selectedSkill] / 30;
            
            int bonus = BattleUtil.levelBonus(lvl);
            // Attribute 1 equal to 1 applies the effect to all six hero slots; other values apply
            // it only to the chosen hero.
            if (getMapTile4(currentId, 1) != 1)
            {
              baseAttack[pageHero] += 
                getMapTile4(currentId, 5) + 
                bonus * getMapTile4(currentId, 6);
              defenseValues[pageHero] += 
                getMapTile4(currentId, 7) + 
                bonus * getMapTile4(currentId, 8);
            }
            else
            {
              for (int i = 0; i < 6; i++)
              {
                baseAttack[i] += 
                  getMapTile4(currentId, 5) + 
                  bonus * getMapTile4(currentId, 6);
                defenseValues[i] += 
                  getMapTile4(currentId, 7) + 
                  bonus * getMapTile4(currentId, 8);
              }
            }
            // Every hero is clamped to max HP and max MP after the effect, whoever received it.
            for (int i = 0; i < 6; i++)
            {
              if (baseAttack[i] > maxHp[i]) {
                baseAttack[i] = maxHp[i];
              }
              if (defenseValues[i] > currentDefense[i]) {
                defenseValues[i] = currentDefense[i];
              }
            }
            // The use count rises after the effect, so a new level only applies from the next
            // cast.
            skillPower[skillHero][selectedSkill] += 1;
            
            showSkillMenu();
            skillActionMenu = null;
            // The message shows the computed gain, not the amount left after clamping.
            showMessage(
              BattleUtil.heroNames[pageHero] + "生命+" + (
              getMapTile4(currentId, 5) + 
              bonus * getMapTile4(currentId, 6)), 
              12340);
            
            skillMenu2.activate();
          }
          else
          {
            showSkillMenu();
            skillActionMenu = null;
            showMessage("提示:\n法力不足", 12340);
            skillMenu2.activate();
          }
        }
        else
        {
          useItemOnHero();
        }
      }
      else if ((ItemGrid)sender == equipList)
      {
        selectedItemIndex = equipList.getSelectedIndex();
        // A null equipStats means the list holds only the "no items" placeholder, so a selection
        // does nothing.
        if (equipStats == null) {
          return;
        }
        // The open tab and item attribute 1 decide which action menu opens. Types outside the
        // listed cases open nothing.
        switch (equipTab)
        {
        case 0: 
        {
          int type = getMapTile3(
            equipStats[selectedItemIndex][0], 1);
          switch (type)
          {
          case 0: 
          case 1: 
          	itemActionMenu = new ItemGrid(
              null, 
              BattleUtil.itemActions, 0, 0, 3, 1, 50);
            itemActionMenu.centerY();
            itemActionMenu.centerX();
            itemActionMenu.activate();
            state = 35;
            break;
          case 5: 
          case 7: 
            itemActionMenu = new ItemGrid(
              null, 
              BattleUtil.itemActions, 0, 0, 3, 1, 50);
            itemActionMenu.centerY();
            itemActionMenu.centerX();
            itemActionMenu.activate();
            state = 35;
            break;
          case 6: 
            specialItemMenu = new ItemGrid(
              null, 
              BattleUtil.itemActions, 0, 0, 3, 1, 50);
            specialItemMenu.centerY();
            specialItemMenu.centerX();
            specialItemMenu.activate();
            state = 35;
          }
          break;
        }
        case 1: 
        {
          int slotNum = getMapTile2(equipStats[selectedItemIndex][0], 3);
          // Equipment with sockets gets the socket, discard and back menu; equipment without
          // sockets only gets discard and back.
          if (slotNum > 0)
          {
            socketEquipMenu = new ItemGrid(null, 
              BattleUtil.socketEquipActions, 0, 0, 3, 1, 50);
            socketEquipMenu.centerY();
            socketEquipMenu.centerX();
            socketEquipMenu.activate();
            state = 35;
          }
          else
          {
            plainEquipMenu = new ItemGrid(null, 
              BattleUtil.discardActions, 0, 0, 2, 1, 50);
            plainEquipMenu.centerY();
            plainEquipMenu.centerX();
            plainEquipMenu.activate();
            state = 35;
          }
          break;
        }
        case 2: 
        {
          int type = getMapTile3(equipStats[selectedItemIndex][0], 1);
          switch (type)
          {
          case 2: 
          case 4: 
            materialActionMenu = new ItemGrid(
              null, BattleUtil.discardActions, 0, 0, 2, 1, 50);
            materialActionMenu.centerY();
            materialActionMenu.centerX();
            materialActionMenu.activate();
            state = 35;
          }
          break;
        }
        case 3: 
        {
          int type = getMapTile3(equipStats[selectedItemIndex][0], 1);
          switch (type)
          {
          case 3: 
            gemActionMenu = new ItemGrid(null, 
              BattleUtil.discardActions, 0, 0, 2, 1, 50);
            gemActionMenu.centerY();
            gemActionMenu.centerX();
            gemActionMenu.activate();
            state = 35;
          }
          break;
        }
        }
      }
      else if ((ItemGrid)sender == chooseMenu)
      {
        switch (index)
        {
        case 0: 
          openHeroPage(0);
          break;
        case 1: 
          equipTab = 0;
          equipStats = copyRows(itemBag);
          // copyRows returns null for an empty bag, and a single "no items" row is shown in
          // its place.
          if (equipStats != null)
          {
            String[] labels = new String[equipStats.length];
            for (int i = 0; i < labels.length; i++) {
              labels[i] = 
                (textLines6[equipStats[i][0]] + "      X" + equipStats[i][1]);
            }
            equipList = new ItemGrid(null, labels, 12, 40, 
              8, 1, 180);
            equipList.showArrows = false;
            equipList.activate();
          }
          else
          {
            String[] labels = new String[1];
            for (int i = 0; i < labels.length; i++) {
              labels[i] = ("没有物品");
            }
            equipList = new ItemGrid(null, labels, 12, 40, 
              8, 1, 180);
            equipList.showArrows = false;
            equipList.activate();
          }
          goldIcon = actorClass.getImage("/qian.png");
          state = 27;
          break;
        case 2: 
          showSkillMenu();
          break;
        case 3: 
          openHeroPage(1);
          openEquipMenu();
          state = 28;
          break;
        case 4: 
          openCraftMenu();
          break;
        case 5: 
          equipStats = copyRows(materialCounts);
          if (equipStats != null)
          {
            String[] labels = new String[equipStats.length];
            for (int i = 0; i < labels.length; i++) {
              labels[i] = 
                (textLines6[equipStats[i][0]] + "" + equipStats[i][1] + "个");
            }
            helpPanel = new ItemGrid(null, labels, 110, 3, 12, 1, 120);
            helpPanel.activate();
            // The description of the first quest item is wrapped to width 85; more than 10 lines
            // sets descOverflow.
            descLines = wrapText(textLines7[equipStats[0][0]], 85);
            if (descLines.length > 10) {
              descOverflow = true;
            } else {
              descOverflow = false;
            }
            state = 33;
          }
          else
          {
            showMessage("提示:\n没有任务道具", 12340);
            chooseMenu.activate();
          }
          break;
        case 6: 
          openTaskList();
          break;
        case 7: 
          systemMenu = new ItemGrid(null, BattleUtil.systemMenuItems, 
            0, 0, BattleUtil.systemMenuItems.length, 1, 100);
          systemMenu.centerY();
          systemMenu.centerX();
          systemMenu.activate();
          
          state = 26;
        }
      }
      else if ((ItemGrid)sender == effect)
      {
    	  
        switch (index)
        {
        case 0: 
          actionDone = false;
          chooseAttackTarget();
          break;
        case 1: 
          actionDone = false;
          // activeSlots[0] is the fighter whose turn it is.
          int slot = activeSlots[0];
          GameScreen self = this;
          String[] skills;
          if ((skills = skillNamesOf(slot)) != null)
          {
            self.messageBox = new ItemGrid(null, skills, 30, 
              screenHeight - 125, 5, 1, 200);
            
            self.effect.navigable = false;
            self.messageBox.activate();
            self.state = 31;
          }
          else
          {
            self.showMessage("提示:\n没有技能", 1000);
            self.state = 30;
          }
          break;
        case 2: 
          // Defending sets the flag, records the acting hero, and passes the turn at once.
          aliveFlags[activeSlots[0]] = true;
          
          actingEnemy = activeSlots[0];
          
          setPhase(70);
          releaseTemp();
          removeFinished();
          break;
        case 3: 
          boolean flag;
          if (!(flag = hasMaterials()))
          {
            showMessage("提示:\n没有道具", 1000);
            state = 30;
          }
          else
          {
            actionDone = false;
            System.gc();
            openMaterialMenu();
          }
          break;
        case 4: 
          // escape succeeds on a coin flip, and only where escaping is allowed
          if ((random.nextInt() % 2 != 0) || (!canEscape))
          {
            if (!canEscape)
            {
              showMessage("提示:\n不能逃跑", 1000);
            }
            else
            {
              showMessage("提示:\n逃跑失败", 1000);
            }
            scriptState = 3;
            releaseTemp();
            removeFinished();
            state = 30;
          }
          else
          {
            // On escape the battle state, effect queues and battle images are dropped first, and
            // then the field is restored. The audio player resumes if there is one, or else the
            // scene is reloaded when the background image is gone.
            actionDone = false;
            escaped = true;
            releaseScreen();
            enemyEffects.removeAllElements();
            doneEvents.removeAllElements();
            imagesL = null;
            imagesN = null;
            imagesM = null;
            System.gc();
            battleRound = 0;
            awaitingInput = false;
            battleTick = 0;
            dialog = null;
           
            if (audioPlayer != null) {
              audioPlayer.loadImages();
            }
            else if (backgroundImage == null)
            {
              loadBackground(mapName);
            }
            System.gc();
            scriptState = 5;
            if (audioPlayer != null)
            {
              state = 57;
            }
            else
            {
              state = 11;
            }
            // These arrays are nulled so the next battle has to allocate fresh ones.
            activeSlots = null;
            critical = null;
            aliveQueue = null;
            enemyQueue = null;
            blockedTiles = null;
          }
          break;
        case 5: 
          dialogueBox = new ItemGrid(null, BattleUtil.battleShopLabels, 0, 0, BattleUtil.battleShopLabels.length, 
            1, 120);
          dialogueBox.centerY();
          dialogueBox.centerX();
          dialogueBox.activate();
          // The current state is kept so the battle shop can return to it after state 103.
          pendingScreenState = state;
          state = (byte)103;
          
          paused = false;
        }
      
      }
      else if ((ItemGrid)sender == systemMenu)
      {
        switch (index)
        {
        case 0: 
          systemMenu = null;
          state = 11;
          break;
        case 1: 
        {
          // The save menu lists every name from loadNames except the last, which only the load
          // menu shows. Four names give three save slots.
          String[] names = loadNames();
          String[] labels = new String[names.length - 1];
          for (int i = 0; i < labels.length; i++) {
            labels[i] = names[i];
          }
          saveSlotMenu = new ItemGrid(null, labels, 12, 12, labels.length, 1, 
            200);
          saveSlotMenu.autoCenter = true;
          saveSlotMenu.centerY();
          saveSlotMenu.centerX();
          saveSlotMenu.activate();
          state = 55;
          break;
        }
        case 2: 
        {
          String[] labels = loadNames();
          loadSlotMenu = new ItemGrid(null, labels, 12, 12, labels.length, 1, 
            200);
          loadSlotMenu.autoCenter = true;
          loadSlotMenu.centerY();
          loadSlotMenu.centerX();
          loadSlotMenu.activate();
          
          state = 56;
          break;
        }
        case 3: 
          GameScreen self = this;
          self.optionsMenu = new ItemGrid(null, BattleUtil.settingsItems, 0, 0, 5, 1, 76);
          
          self.optionsMenu.cellWidth = 115;
          self.optionsMenu.cellHeight = 22;
          self.optionsMenu.centerY();
          self.optionsMenu.centerX();
          self.optionsMenu.activate();
          self.state = 60;
          break;
        case 4: 
          creditScroll = 0;
          creditLines = GameScreen2.wrapText(BattleUtil.helpText, 180);
          state = 6;
          break;
        case 5: 
          systemMenu = null;
          // Quitting to the title starts level 0 and drops the system menu.
          initLevel(0);
        }
      }
      else
      {
        if ((ItemGrid)sender == saveSlotMenu)
        {
          boolean saved = saveGame(index);
          saveSlotMenu = null;
          if (systemMenu != null) {
            systemMenu = null;
          }
          state = 11;
          showMessage(saved ? "保存成功" : "保存失败", 2000);
        }
        else if ((ItemGrid)sender == loadSlotMenu)
        {
          int slot = index;
          loadSlotMenu = null;
          
          loadGame(slot);
        }
        else if ((ItemGrid)sender == extraMenu)
        {
          int slot = index;
          // The state is set to 3 before loadGame runs.
          state = 3;
          loadGame(slot);
        }
        else if ((ItemGrid)sender == optionsMenu) {
          switch (index)
          {
          // Rows 0 to 3 do nothing here; row 4 sets the colour components back to fixed values.
          case 0: 
          case 1: 
          case 2: 
          case 3: 
            break;
          case 4: 
            alphaComponent = 178;
            redComponent = 134;
            greenComponent = 134;
            blueComponent = 134;
          }
        }
      }
    }
  }

    /**
     * Each method first compares one checkCode field with its GuardTable.values entry. When they
     * differ it returns early with 0, null, false or nothing.
     */

    // Reads the current item's modes and computes its two level-scaled values
    private void computeOffsets() {
        if (checkpoint4 != GuardTable.values[4]) return;

        targetMode = GameScreen2.getMapTile4(currentId, 1);
        attackMode = GameScreen2.getMapTile4(currentId, 2);

        int levelIdx = 0;
        // There is no break, so the last column whose id matches currentId wins. levelIdx stays 0
        // when nothing matches.
        for (int v = 0; v < skillIds[enemies2[activeSlots[0]].kind].length; v++)
            if (currentId == skillIds[enemies2[activeSlots[0]].kind][v]) levelIdx = v;

        // This is integer division, e.g. a power of 95 gives level 3. A nonzero damage overrides
        // it.
        int levelValue = skillPower[enemies2[activeSlots[0]].kind][levelIdx] / 30;
        int effectLevel = (damage != 0) ? damage : levelValue;
        int levelbonus = BattleUtil.levelBonus(effectLevel);

        // Each cost is column 3 plus the level bonus times column 4, e.g. 10 + 3 * 2 = 16. Modes
        // 1, 5 and 6 charge only gold. Modes 10 and 11 also charge steel from columns 5 and 6. The
        // other modes charge only steel. A mode outside 0..11 keeps both costs from the previous
        // call.
        switch (attackMode) {
            case 0:  costGold = 0; costSteel = GameScreen2.getMapTile4(currentId, 3) + levelbonus * GameScreen2.getMapTile4(currentId, 4); break;
            case 1:  costGold = GameScreen2.getMapTile4(currentId, 3) + levelbonus * GameScreen2.getMapTile4(currentId, 4); costSteel = 0; break;
            case 2:  costGold = 0; costSteel = GameScreen2.getMapTile4(currentId, 3) + levelbonus * GameScreen2.getMapTile4(currentId, 4); break;
            case 3:  costGold = 0; costSteel = GameScreen2.getMapTile4(currentId, 3) + levelbonus * GameScreen2.getMapTile4(currentId, 4); break;
            case 4:  costGold = 0; costSteel = GameScreen2.getMapTile4(currentId, 3) + levelbonus * GameScreen2.getMapTile4(currentId, 4); break;

            case 5:  costGold = GameScreen2.getMapTile4(currentId, 3) + levelbonus * GameScreen2.getMapTile4(currentId, 4); costSteel = 0; break;
            case 6:  costGold = GameScreen2.getMapTile4(currentId, 3) + levelbonus * GameScreen2.getMapTile4(currentId, 4); costSteel = 0; break;
            case 7:  costGold = 0; costSteel = GameScreen2.getMapTile4(currentId, 3) + levelbonus * GameScreen2.getMapTile4(currentId, 4); break;
            case 8:  costGold = 0; costSteel = GameScreen2.getMapTile4(currentId, 3) + levelbonus * GameScreen2.getMapTile4(currentId, 4); break;
            case 9:  costGold = 0; costSteel = GameScreen2.getMapTile4(currentId, 3) + levelbonus * GameScreen2.getMapTile4(currentId, 4); break;

            case 10:
                costGold = GameScreen2.getMapTile4(currentId, 3) + levelbonus * GameScreen2.getMapTile4(currentId, 4);
                costSteel = GameScreen2.getMapTile4(currentId, 5) + levelbonus * GameScreen2.getMapTile4(currentId, 6);
                break;

            case 11:
                costGold = GameScreen2.getMapTile4(currentId, 3) + levelbonus * GameScreen2.getMapTile4(currentId, 4);
                costSteel = GameScreen2.getMapTile4(currentId, 5) + levelbonus * GameScreen2.getMapTile4(currentId, 6);
                break;
        }
    }

    // Remove the front actor from the active queue and fix related flags
    private void removeFinished() {
        if (checkpoint3 != GuardTable.values[3]) return;

        enemies2[activeSlots[0]].showBadge = false;

        // A timer at zero or below marks the kind as blocked; any other value clears the mark.
        if (enemyEffectTimers[activeSlots[0]][slot] <= 0) blockedTiles[enemies2[activeSlots[0]].kind] = true;
        else blockedTiles[enemies2[activeSlots[0]].kind] = false;

        // Living actors get half their recovery, rounded down (7 gives 3). Others get 0.
        if (aliveFlags[activeSlots[0]])
            cooldowns[enemies2[activeSlots[0]].kind] = enemies2[activeSlots[0]].speed / 2;
        else
            cooldowns[enemies2[activeSlots[0]].kind] = 0;

        // activeSlots[0] must be read before this shift. The loop reads activeSlots[activeCount],
        // so the array needs at least activeCount + 1 entries.
        for (int i = 0; i < activeCount; i++)
            activeSlots[i] = activeSlots[i + 1];

        activeSlots[activeCount] = -1;
        activeCount--;
    }

    public static Image loadCachedImage(String name) {
        if (checkpoint6 != GuardTable.values[6]) return null;

        int imageIndex = -1;
        for (int i = 0; i < imageCount; i++)
            if (name.compareTo(imageNames[i]) == 0) { imageIndex = i; break; }

        // On a miss, the name and whatever GameScreen2.loadImage returns are appended at
        // imageCount. imageCount is a byte, so at most 127 names fit, and both arrays need that
        // room.
        if (imageIndex == -1) {
            imageNames[imageCount] = name;
            imageCache[imageCount] = GameScreen2.loadImage(name);
            imageCount++;
            return imageCache[imageCount - 1];
        }
        return imageCache[imageIndex];
    }

    private static void triggerIfReady(Actor actor, byte index) {
        if (checkpoint4 != GuardTable.values[4]) return;
        // Triggers only when the actor is both visible and enabled.
        if (actor.visible && actor.enabled)
            actor.trigger(index);
    }

    private byte readByte() {
        if (guardKey0 != GuardTable.values[0]) return 0;
        // There is no bounds check, so reading past the end of mapData2 throws
        // ArrayIndexOutOfBoundsException.
        byte value = mapData2[mapDataPos];
        mapDataPos++;
        return value;
    }

    public final boolean openText(PakFile displayClass, String fileName) {
        if (checkpoint6 != GuardTable.values[6]) return false;
        cursor = -1;

        // Falls back to actorClass when displayClass does not hold fileName.
        if (displayClass.indexOf(fileName) < 0) displayClass = actorClass;
        scriptState = 4;

        // Returning here leaves scriptState at 4, as set above.
        if (fileName == null) return false;
        if (fileName.trim().length() <= 0) return false;

        this.previousMapName = fileName;
        // The appended '\r' ends the last line, so it is added like the others.
        String textBuffer = displayClass.getText(fileName) + '\r';

        int cursor1 = 0, cursor2 = 0;
        GameScreen2.selectedIndex = 0;
        GameScreen2.entries.removeAllElements();

        for (cursor1 = 0; cursor1 < textBuffer.length(); cursor1++) {
            if (textBuffer.charAt(cursor1) == '\r') {
                String temp = new String(textBuffer.substring(cursor2, cursor1).trim());
                // The next slice starts at this '\r', and trim() removes it.
                cursor2 = cursor1;
                if (temp.trim().length() > 0) {
                    if ((temp.charAt(0) == '5' || temp.charAt(0) == '1') && cursor < 0)
                        cursor = GameScreen2.entries.size();
                    GameScreen2.entries.addElement(temp);
                }
            }
        }

        // If cursor is still -1 after the scan, it becomes the entry count, one past the last
        // entry.
        if (cursor < 0) cursor = GameScreen2.entries.size();
        scriptState = 3;
        return true;
    }

    // Splits a '|'-separated resource text into alternating keys and values
    private static void loadPairs(String resource, String[] keys, String[] values) {
        if (guardKey7 != GuardTable.values[7]) return;

        // mainLoader is tried first. actorClass is used when mainLoader is null or returns null.
        String buffer = null;
        if (mainLoader != null) buffer = mainLoader.getText(resource);
        if (buffer == null) buffer = actorClass.getText(resource);

        int cursor2 = 0, cursor3 = 0;
        // Only a '|' ends a token, so the text must end with '|'. "a|1|b|2|" gives keys {a, b} and
        // values {1, 2}, and anything after the last '|' is dropped.
        for (int cursor1 = 0; cursor1 < buffer.length(); cursor1++) {
            if (buffer.charAt(cursor1) == '|') {
                if (cursor2 % 2 == 0) keys[cursor2 / 2] = new String(buffer.substring(cursor3, cursor1));
                else values[cursor2 / 2] = new String(buffer.substring(cursor3, cursor1));
                cursor2++;
                cursor3 = cursor1 + 1;
            }
        }
    }

    // Splits a '|'-separated resource text into three interleaved columns
    private static void loadTriples(String resource, String[] a, String[] b, String[] c) {
        if (checkpoint3 != GuardTable.values[3]) return;

        String buffer = null;
        if (mainLoader != null) buffer = mainLoader.getText(resource);
        if (buffer == null) buffer = actorClass.getText(resource);

        int cursor2 = 0, cursor3 = 0;
        // The same rule applies with three columns: "x|y|z|" fills a[0], b[0] and c[0].
        for (int cursor1 = 0; cursor1 < buffer.length(); cursor1++) {
            if (buffer.charAt(cursor1) == '|') {
                if (cursor2 % 3 == 0) a[cursor2 / 3] = new String(buffer.substring(cursor3, cursor1));
                else if (cursor2 % 3 == 1) b[cursor2 / 3] = new String(buffer.substring(cursor3, cursor1));
                else if (cursor2 % 3 == 2) c[cursor2 / 3] = new String(buffer.substring(cursor3, cursor1));
                cursor2++;
                cursor3 = cursor1 + 1;
            }
        }
    }

    private static boolean overlapsView(Actor unit) {
        if (checkpoint2 != GuardTable.values[2]) return false;

        // cameraX and cameraY are compared by absolute value. Edges that only touch do not count
        // as overlap.
        if (unit.x + unit.width > Math.abs(cameraX) &&
            unit.y + unit.height > Math.abs(cameraY) &&
            unit.x < Math.abs(cameraX) + screenWidth &&
            unit.y < Math.abs(cameraY) + screenHeight) {
            return true;
        }
        return false;
    }

    private int tileIndex(int x, int y) {
        if (checkpoint3 != GuardTable.values[3]) return 0;
        // Cells are numbered row by row. With 16x16 tiles and mapWidth 20, point (40, 33) is row
        // 2, column 2, so cell 42.
        return (y / tileHeight) * mapWidth + (x / tileWidth);
    }

    private int findWarpIndex(int cellIdx) {
        if (guardKey5 != GuardTable.values[5]) return 0;

        // The first match with a non-null name wins. -1 means no entry for this cell.
        for (int i = 0; i < itemIds.length; i++)
            if (cellIdx == itemIds[i] && itemNames2[i] != null) return i;

        return -1;
    }

    private void stepPlayer(int direction) {
        if (checkpoint2 != GuardTable.values[2]) return;

        player.setDirection(direction);

        // The cell is taken at the centre of the collision box, not at posX/posY.
        int cell =
            tileIndex(
                player.x
                  + player.boxX
                  + player.boxWidth / 2,

                player.y
                  + player.boxY
                  + player.boxHeight / 2
            );

        int warpIndex;

        // lastCell keeps the text from reopening while the player stays on the same cell. Names
        // starting with "npcs" never open here.
        if ((warpIndex = findWarpIndex(cell)) != -1
                && lastCell != cell
                && scriptState == 5
                && !itemNames2[warpIndex].startsWith("npcs")) {

            openText(mainLoader,
                    "/" + itemNames2[warpIndex]);

            scriptState = 3;
        }

        lastCell = cell;

        player.facing = direction;

        int nextDemoFrame = -1;

        // canMove and stepUnit count 1 up, 2 right, 3 down, 4 left: the reverse of the keys' codes
        if (canMove(player, (byte) ((player.direction + 1) % 4 + 1))) {
            stepUnit((player.direction + 1) % 4 + 1);
        } else {
            if (blocked) {
                // Blocked: look at the tile ahead and its two neighbours and slide around a corner
                int baseX = player.x + player.boxX;
                int baseY = player.y + player.boxY;
                int centerX = baseX + (player.boxWidth >> 1);
                int centerY = baseY + (player.boxHeight >> 1);
                int rightX = baseX + player.boxWidth;
                int bottomY = baseY + player.boxHeight;
                // The three probes below use the current speed to reach just past the blocked
                // edge. The side step after them is tested and taken at speed 2, and the saved
                // speed is put back afterwards.
                int savedSpeed = player.speed;

                boolean first, middle, last;

                switch (direction) {
                    case 1:
                        // probes below the bottom edge
                        first  = isPassable(tileIndex(centerX - tileWidth, bottomY + player.speed));
                        middle = isPassable(tileIndex(centerX, bottomY + player.speed));
                        last   = isPassable(tileIndex(centerX + tileWidth, bottomY + player.speed));
                        player.speed = 2;
                        if (first || middle || last) {
                            if (first && !middle && !last || first && middle && !last) {
                                if (canMove(player, (byte) 4)) stepUnit(4);
                            } else if (!first && middle && last || !first && !middle && last) {
                                if (canMove(player, (byte) 2)) stepUnit(2);
                            } else if (!first && middle && !last) {
                                // The centre's distance from its tile's middle picks the side,
                                // e.g. tileWidth 16 and centerX 37 give 37 - 40 = -3.
                                int offset = centerX - (centerX / tileWidth * tileWidth + (tileWidth >> 1));
                                if (offset < 0) { if (canMove(player, (byte) 2)) stepUnit(2); }
                                else { if (canMove(player, (byte) 4)) stepUnit(4); }
                            } else if (first && !middle && last) {
                                int offset = centerX - (centerX / tileWidth * tileWidth + (tileWidth >> 1));
                                if (offset < 0) { if (canMove(player, (byte) 4)) stepUnit(4); }
                                else { if (canMove(player, (byte) 2)) stepUnit(2); }
                            }
                        }
                        break;
                    case 2:
                        // probes left of the left edge
                        first  = isPassable(tileIndex(baseX - player.speed, centerY - tileHeight));
                        middle = isPassable(tileIndex(baseX - player.speed, centerY));
                        last   = isPassable(tileIndex(baseX - player.speed, centerY + tileHeight));
                        player.speed = 2;
                        if (first || middle || last) {
                            if (first && !middle && !last || first && middle && !last) {
                                if (canMove(player, (byte) 1)) stepUnit(1);
                            } else if (!first && middle && last || !first && !middle && last) {
                                if (canMove(player, (byte) 3)) stepUnit(3);
                            } else if (!first && middle && !last) {
                                int offset = centerY - (centerY / tileHeight * tileHeight + (tileHeight >> 1));
                                if (offset < 0) { if (canMove(player, (byte) 3)) stepUnit(3); }
                                else { if (canMove(player, (byte) 1)) stepUnit(1); }
                            } else if (first && !middle && last) {
                                int offset = centerY - (centerY / tileHeight * tileHeight + (tileHeight >> 1));
                                if (offset < 0) { if (canMove(player, (byte) 1)) stepUnit(1); }
                                else { if (canMove(player, (byte) 3)) stepUnit(3); }
                            }
                        }
                        break;
                    case 3:
                        // probes above the top edge
                        first  = isPassable(tileIndex(centerX - tileWidth, baseY - player.speed));
                        middle = isPassable(tileIndex(centerX, baseY - player.speed));
                        last   = isPassable(tileIndex(centerX + tileWidth, baseY - player.speed));
                        player.speed = 2;
                        if (first || middle || last) {
                            if (first && !middle && !last || first && middle && !last) {
                                if (canMove(player, (byte) 4)) stepUnit(4);
                            } else if (!first && middle && last || !first && !middle && last) {
                                if (canMove(player, (byte) 2)) stepUnit(2);
                            } else if (!first && middle && !last) {
                                int offset = centerX - (centerX / tileWidth * tileWidth + (tileWidth >> 1));
                                if (offset < 0) { if (canMove(player, (byte) 2)) stepUnit(2); }
                                else { if (canMove(player, (byte) 4)) stepUnit(4); }
                            } else if (first && !middle && last) {
                                int offset = centerX - (centerX / tileWidth * tileWidth + (tileWidth >> 1));
                                if (offset < 0) { if (canMove(player, (byte) 4)) stepUnit(4); }
                                else { if (canMove(player, (byte) 2)) stepUnit(2); }
                            }
                        }
                        break;
                    case 4:
                        // probes right of the right edge
                        first  = isPassable(tileIndex(rightX + player.speed, centerY - tileHeight));
                        middle = isPassable(tileIndex(rightX + player.speed, centerY));
                        last   = isPassable(tileIndex(rightX + player.speed, centerY + tileHeight));
                        player.speed = 2;
                        if (first || middle || last) {
                            if (first && !middle && !last || first && middle && !last) {
                                if (canMove(player, (byte) 1)) stepUnit(1);
                            } else if (!first && middle && last || !first && !middle && last) {
                                if (canMove(player, (byte) 3)) stepUnit(3);
                            } else if (!first && middle && !last) {
                                int offset = centerY - (centerY / tileHeight * tileHeight + (tileHeight >> 1));
                                if (offset < 0) { if (canMove(player, (byte) 3)) stepUnit(3); }
                                else { if (canMove(player, (byte) 1)) stepUnit(1); }
                            } else if (first && !middle && last) {
                                int offset = centerY - (centerY / tileHeight * tileHeight + (tileHeight >> 1));
                                if (offset < 0) { if (canMove(player, (byte) 1)) stepUnit(1); }
                                else { if (canMove(player, (byte) 3)) stepUnit(3); }
                            }
                        }
                        break;
                    default:
                        break;
                }
                player.speed = savedSpeed;
            }

            // demoFrameIndex survives only a blocked step where it was nonzero. Any successful
            // step sets it to -1.
            if (demoFrameIndex != 0)
                nextDemoFrame = demoFrameIndex;
        }

        player.setDirection(player.direction);

        demoFrameIndex = nextDemoFrame;

        player.setFacing(player.facing);

        battleRound++;

        // Math.abs(nextInt() % 100) + 1 always lies in 1..100. An encounterRate of 25 starts a
        // battle on 25 of those 100 values, and only once more than encounterMin steps have been
        // counted.
        if (randomEncounters
                && battleRound > encounterMin
                && encounterRate >=
                    (Math.abs(random.nextInt() % 100) + 1)) {

            // The step counter resets even when scriptState is not 5, so that roll is used up
            // without a battle.
            battleRound = 0;

            if (scriptState != 5)
                return;

            initBattle(-1);
        }
    }

    /**
     * Main game screen: tile-map movement and collision, party stats, and saving to and loading from
     * RMS slots.
     */

    /** True when the actor takes part in collisions: shown and solid. */
    private static boolean isActive(Actor actor) {
        return actor.visible && actor.solid;
    }

    /**
     * Tests one step of actor in direction (1 up, 2 right, 3 down, 4 left) against the map edge,
     * the tile map and other active actors. Any other direction tests the current spot. Returns
     * false when guardKey0 differs from GuardTable.codes[0].
     */
    private boolean canMove(Actor actor, byte direction) {
        if (guardKey0 != GuardTable.codes[0]) {
            return false;
        }

        int tile;
        int boxLeft;
        int boxTop;
        int nextX;
        if (actor.id == 0) {
            // focusTile is tracked only for actor 0. It is reset on each call, left at -1 on a
            // map-edge stop, and otherwise holds the tile that blocked the step, or the centre
            // tile after a clear step.
            focusTile = -1;
        }
        blocked = false;
        tile = 0;
        boxLeft = actor.x + actor.boxX;
        boxTop = actor.y + actor.boxY;
        nextX = actor.x;
        int nextY = actor.y;
        switch (direction) {
            case 1:// 前
                boxTop -= actor.speed;
                nextY -= actor.speed;
                break;
            case 2:// 右
                boxLeft += actor.speed;
                nextX += actor.speed;
                break;
            case 3:// 下
                boxTop += actor.speed;
                nextY += actor.speed;
                break;
            case 4:// 左
                boxLeft -= actor.speed;
                nextX -= actor.speed;
                break;
        }
        // 人不能走出地图外
        if (nextX < -10 || nextY < -24 || nextX + actor.width >= mapWidth * tileWidth
                || nextY + actor.height >= mapHeight * tileHeight) {

            if (actor.id == 0) {
                selectedIndex3 = -1;
            }
            return false;
        }
        // Probe the collision box edges, corners and centre against the tile map
        tile = tileIndex((boxLeft + actor.boxWidth / 2), boxTop);
        if (actor.id == 0) {
            focusTile = tile;
        }
        if (!isPassable(tile)) {
            blocked = true;
            return false;
        }
        tile = tileIndex((boxLeft + actor.boxWidth / 2), boxTop + actor.boxHeight);
        if (actor.id == 0) {
            focusTile = tile;
        }

        if (!isPassable(tile)) {
            blocked = true;
            return false;
        }
        tile = tileIndex(boxLeft, (boxTop + actor.boxHeight / 2));
        if (actor.id == 0) {
            focusTile = tile;
        }
        if (!isPassable(tile)) {
            blocked = true;
            return false;
        }
        tile = tileIndex((boxLeft + actor.boxWidth), (boxTop + actor.boxHeight / 2));
        if (actor.id == 0) {
            focusTile = tile;
        }

        if (!isPassable(tile)) {
            blocked = true;
            return false;
        }
        tile = tileIndex(boxLeft, boxTop);// 左上角
        if (actor.id == 0) {
            focusTile = tile;
        }

        if (!isPassable(tile)) {
            blocked = true;
            return false;
        }
        tile = tileIndex((boxLeft + actor.boxWidth), boxTop);
        if (actor.id == 0) {
            focusTile = tile;
        }

        if (!isPassable(tile)) {
            blocked = true;
            return false;
        }
        tile = tileIndex((boxLeft + actor.boxWidth), (boxTop + actor.boxHeight));
        if (actor.id == 0) {
            focusTile = tile;
        }

        if (!isPassable(tile)) {
            blocked = true;
            return false;
        }
        tile = tileIndex(boxLeft, (boxTop + actor.boxHeight));
        if (actor.id == 0) {
            focusTile = tile;
        }

        if (!isPassable(tile)) {
            blocked = true;
            return false;
        }
        tile = tileIndex((boxLeft + actor.boxWidth / 2), (boxTop + actor.boxHeight / 2));// 中间
        if (actor.id == 0) {
            focusTile = tile;
        }

        if (!isPassable(tile)) {
            blocked = true;
            return false;
        }

        boolean forward = true;
        for (int j = 0; j < actors.size(); j++) {
            // Party followers (other than the first actor) do not block
            if (((Actor) actors.elementAt(j)).inParty) {
                if (j > 0) {
                    continue;
                }
            }


            if (((Actor) actors.elementAt(j)).equals(actor)) {
                continue;
            }

            if (isActive((Actor) actors.elementAt(j))) {
                // Only the moving box's four corners and centre are tested against the other
                // actor.
                if (((Actor) actors.elementAt(j)).contains(boxLeft, boxTop)) {
                    forward = false;
                } else if (((Actor) actors.elementAt(j)).contains((boxLeft + actor.boxWidth), boxTop)) {
                    forward = false;
                } else if (((Actor) actors.elementAt(j)).contains(boxLeft, (boxTop + actor.boxHeight))) {
                    forward = false;
                } else if (((Actor) actors.elementAt(j)).contains((boxLeft + actor.boxWidth), (boxTop + actor.boxHeight))) {
                    forward = false;
                } else if (((Actor) actors.elementAt(j)).contains((boxLeft + actor.boxWidth / 2),
                        (boxTop + actor.boxHeight / 2))) {
                    forward = false;
                }
                if (!forward) {
                    // 如果前面为主角 ，并且为说话状态
                    if (!actor.equals(player) && j == 0 && actor.talkable && scriptState == 5) {
                        if (actor.kind == 4) {
                            selectedIndex3 = actor.linkedIndex;
                        } else {
                            selectedIndex3 = j;
                        }
                        openText(mainLoader, actor.message);
                        scriptState = 3;
                        return true;
                    } else if (actor.equals(player)) {
                        // The player keeps the blocking actor as selectedIndex3 even when no dialog
                        // opens. The dialog opens only in state 5, and the step is still refused.
                        selectedIndex3 = j;
                        if (getUnitAt(selectedIndex3) != null && scriptState == 5) {
                            openText(mainLoader, getUnitAt(selectedIndex3).message);
                            scriptState = 3;
                        }
                    }
                    return false;
                }
            }
        }
        return true;
    }

    private boolean isPassable(int i) {
        if (guardCode1 != GuardTable.codes[1]) {
            return false;
        }

        try {
            // Each tile owns two bytes starting at offset 4, so tile 10 is read from byte 24; a
            // zero there always blocks the tile.
            if (mapData2[(i << 1) + 4] == 0) {
                return false;
            }
            for (int i2 = 0; i2 < tileLayerCount; i2++) {
                // Any negative byte among the tileLayerCount bytes that start at the same offset
                // also blocks the tile.
                if (mapData2[(i << 1) + i2 + 4] < 0) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    private static void saveNames(String[] names) {
        if (guardKey0 != GuardTable.codes[0]) {
            return;
        }

        try {
            ByteArrayOutputStream byteArrayOutputStream = new
                    ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new
                    DataOutputStream(byteArrayOutputStream);
            for (int i = 0; i < names.length; i++) {
                dataOutputStream.writeUTF(names[i]);
            }
            // The "svn" store keeps every slot name in its single record 1.
            RecordStore store = RecordStore.openRecordStore("svn", true);//存在打开 否则创建
            byte[] b = byteArrayOutputStream.toByteArray();
            if (store.getNumRecords() <= 0) {
                store.addRecord(b, 0, b.length);
            } else {
                store.setRecord(1, b, 0, b.length);
            }
            store.closeRecordStore();
            byteArrayOutputStream.close();
            dataOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String[] loadNames() {
        if (checkpoint3 != GuardTable.codes[3]) {
            return null;
        }

        // Entries read from the record are written straight into BattleUtil.defaultSaveNames,
        // since names is that same array. A read that stops midway leaves earlier entries replaced
        // and later ones as they were.
        String[] names = BattleUtil.defaultSaveNames;
        try {
            RecordStore store = RecordStore.openRecordStore("svn", true);//存在打开 否则创建
            if (store.getNumRecords() <= 0) {
                store.closeRecordStore();
                return names;
            }
            byte[] recordEntry = store.getRecord(1);
            ByteArrayInputStream byteArrayInputStream = new
                    ByteArrayInputStream(recordEntry);
            DataInputStream dataInputStream = new
                    DataInputStream(byteArrayInputStream);
            for (int i = 0; i < names.length; i++) {
                names[i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
            store.closeRecordStore();
        } catch (Exception exception) {
            System.out.println("ex====loadname" + exception.toString());
        }
        return names;
    }

    private boolean saveGame(int i) {
        if (guardKey0 != GuardTable.codes[0]) {
            return false;
        }

        String[] names = loadNames();
        // Pixel coordinates are shifted right by 4 for the slot label, so x = 200 shows as 12.
        names[i] = levelName + "(" + (player.x >> 4) + "," + (player.y >> 4) + ")";
        // Slot 4 is the automatic save and gets the "自动：" prefix.
        if (i == 4) {
            names[i] = "自动：" + names[i];
        }
        RecordStore store = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new
                    ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new
                    DataOutputStream(byteArrayOutputStream);

            // The record is a flat stream with no field tags, and loadGame reads it in exactly
            // this order. Any field added, removed or resized here must change there at the same
            // position.
            dataOutputStream.writeShort(resourceCount);
            for (int i2 = 0; i2 < resourceCount; i2++) {
                dataOutputStream.writeInt(resourceValues[i2]);
            }
            dataOutputStream.writeShort(cameraX);
            dataOutputStream.writeShort(cameraY);
            // Position and animation fields are stored as shorts, so only -32768..32767 survives a
            // save and load.
            dataOutputStream.writeShort(player.x);
            dataOutputStream.writeShort(player.y);
            dataOutputStream.writeShort(player.animation);
            dataOutputStream.writeShort(player.frame);
            dataOutputStream.writeByte(player.direction);
            for (int i2 = 0; i2 < taskLines.length; i2++) {
                dataOutputStream.writeUTF(taskLines[i2]);
            }
            for (int i2 = 0; i2 < 6; i2++) {
                for (int i3 = 0; i3 < 5; i3++) {
                    dataOutputStream.writeByte(skillIds[i2][i3]);
                    dataOutputStream.writeInt(skillPower[i2][i3]);
                }

                dataOutputStream.writeByte(skillCounts[i2]);
            }
            for (int i2 = 0; i2 < itemBag.length; i2++) {
                dataOutputStream.writeInt(itemBag[i2][0]);
                dataOutputStream.writeInt(itemBag[i2][1]);
            }
            for (int i2 = 0; i2 < materialCounts.length; i2++) {
                dataOutputStream.writeInt(materialCounts[i2][0]);
                dataOutputStream.writeInt(materialCounts[i2][1]);
            }
            for (int i2 = 0; i2 < listF.length; i2++) {
                dataOutputStream.writeInt(listF[i2][0]);
                dataOutputStream.writeInt(listF[i2][1]);
            }
            for (int i2 = 0; i2 < gemBag.length; i2++) {
                dataOutputStream.writeInt(gemBag[i2][0]);
                dataOutputStream.writeInt(gemBag[i2][1]);
            }
            for (int i2 = 0; i2 < equipBag.length; i2++)
                for (int j2 = 0; j2 < equipBag[i2].length; j2++) {
                    dataOutputStream.writeInt(equipBag[i2][j2]);
                }

            for (int i2 = 0; i2 < equipBagCounts.length; i2++)
                for (int j2 = 0; j2 < equipBagCounts[i2].length; j2++) {
                    dataOutputStream.writeInt(equipBagCounts[i2][j2]);
                }

            for (int i2 = 0; i2 < equipTable.length; i2++)
                for (int j2 = 0; j2 < equipTable[i2].length; j2++)
                    for (int k2 = 0; k2 < (equipTable[i2][j2]).length; k2++) {
                        dataOutputStream.writeInt(equipTable[i2][j2][k2]);
                    }

            for (int i2 = 0; i2 < triggerMapB.length; i2++)
                for (int j2 = 0; j2 < triggerMapB[i2].length; j2++)
                    for (int k2 = 0; k2 < (triggerMapB[i2][j2]).length; k2++) {
                        dataOutputStream.writeInt(triggerMapB[i2][j2][k2]);
                    }

            // The length byte counts the bytes of getBytes(), which loadGame reads back.
            dataOutputStream.writeByte(titleText.getBytes().length);
            dataOutputStream.write(titleText.getBytes());
            dataOutputStream.writeByte(subtitleText.getBytes().length);
            dataOutputStream.write(subtitleText.getBytes());

            dataOutputStream.writeInt(gold);

            for (int i2 = 0; i2 < 6; i2++) {
                dataOutputStream.writeInt(expCurrent[i2]);
                dataOutputStream.writeInt(blockCounts[i2]);
                // job is stored in one byte, and readByte sign-extends it on load, so only
                // -128..127 comes back unchanged.
                dataOutputStream.writeByte(dropCounts[i2]);
                dataOutputStream.writeInt(baseAttack[i2]);
                dataOutputStream.writeInt(maxHp[i2]);
                dataOutputStream.writeInt(defenseValues[i2]);
                dataOutputStream.writeInt(currentDefense[i2]);
                dataOutputStream.writeInt(agility[i2]);
                dataOutputStream.writeBoolean(aliveFlags2[i2]);
                dataOutputStream.writeInt(hitRate[i2]);
                dataOutputStream.writeInt(attackValues[i2]);
                dataOutputStream.writeInt(critRate[i2]);
                dataOutputStream.writeInt(attack[i2]);
                dataOutputStream.writeInt(agility2[i2]);
            }
            for (int i2 = 0; i2 < Flags.recipeLearned.length; i2++) {
                dataOutputStream.writeBoolean(Flags.recipeLearned[i2]);
            }

            // Each slot lives in its own record store named savePrefix plus the slot number, for
            // example "sg4" for the automatic slot. Record 1 is added on first save and
            // overwritten after that.
            store = RecordStore.
                    openRecordStore(savePrefix + i, true);//存在打开 否则创建
            byte[] b = byteArrayOutputStream.toByteArray();
            if (store.getNumRecords() <= 0) {
                store.addRecord(b, 0, b.length);
            } else {
                store.setRecord(1, b, 0, b.length);
            }
            store.closeRecordStore();
            byteArrayOutputStream.close();
            dataOutputStream.close();
            // The slot name changes only once its record is written.
            saveNames(names);
            return true;
        } catch (Exception e) {
            // A store that the failure left open is closed.
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
            return false;
        }
    }

    private void loadGame(int i) {
        if (guardKey0 != GuardTable.codes[0]) {
            return;
        }

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(savePrefix + i, true);//存在打开 否则创建
            // For an empty slot, control goes back to screenState 3 when loadLogo is present.
            // Otherwise the menu is reactivated in screenState 26.
            if (store.getNumRecords() <= 0) {
                scriptState = 0;
                store.closeRecordStore();
                if (extraMenu != null) {
                    state = 3;
                    extraMenu = null;
                    return;
                }
                scriptState = 5;
                state = 26;
                systemMenu.activate();
                loadSlotMenu = null;
                return;
            }
            this.loading = true;
            if (imageBackground != null) {
                this.hasSaveImages = true;
                this.imageBackground = null;
                this.imageTiles = null;
                this.centerImage = null;
                this.buttonImage = null;
                this.frameImages = null;
                this.effectFrames = null;
                this.colorMap = null;
                // The title images are dropped before map data loads; titleTimer is parked at 73.
                this.frameTimer = 73;
                if (extraMenu != null) {
                    extraMenu = null;
                }
            }
            scriptState = 5;
            entries.removeAllElements();
            selectedIndex = 0;
            freeMapData();
            actors = null;
            party = null;
            actors = new Vector(30);
            party = new Vector(3);
            player = null;
            // A fresh player is put first in both actors and party, because canMove treats slot 0
            // as the player.
            player = new Actor(null, 0, 0);
            player.inParty = true;
            actors.addElement(player);
            party.addElement(player);

            byte[] recordEntry = store.getRecord(1);

            ByteArrayInputStream byteArrayInputStream = new
                    ByteArrayInputStream(recordEntry);
            DataInputStream dataInputStream = new
                    DataInputStream(byteArrayInputStream);
            // The variable count comes from the record, not from variableCount.
            int count = dataInputStream.readShort();
            for (int i2 = 0; i2 < count; i2++) {
                resourceValues[i2] = dataInputStream.readInt();
            }


            cameraX = dataInputStream.readShort();
            cameraY = dataInputStream.readShort();
            player.x = dataInputStream.readShort();
            player.y = dataInputStream.readShort();
            player.animation = dataInputStream.readShort();
            player.frame = dataInputStream.readShort();
            player.direction = dataInputStream.readByte();
            for (int i2 = 0; i2 < taskLines.length; i2++) {
                taskLines[i2] = dataInputStream.readUTF();
            }

            for (int i2 = 0; i2 < 6; i2++) {
                for (int i3 = 0; i3 < 5; i3++) {
                    skillIds[i2][i3] = dataInputStream.readByte();
                    skillPower[i2][i3] = dataInputStream.readInt();
                }

                skillCounts[i2] = dataInputStream.readByte();
            }
            for (int i2 = 0; i2 < itemBag.length; i2++) {
                itemBag[i2][0] = dataInputStream.readInt();
                itemBag[i2][1] = dataInputStream.readInt();
            }
            for (int i2 = 0; i2 < materialCounts.length; i2++) {
                materialCounts[i2][0] = dataInputStream.readInt();
                materialCounts[i2][1] = dataInputStream.readInt();
            }
            for (int i2 = 0; i2 < listF.length; i2++) {
                listF[i2][0] = dataInputStream.readInt();
                listF[i2][1] = dataInputStream.readInt();
            }
            for (int i2 = 0; i2 < gemBag.length; i2++) {
                gemBag[i2][0] = dataInputStream.readInt();
                gemBag[i2][1] = dataInputStream.readInt();
            }
            for (int i2 = 0; i2 < equipBag.length; i2++)
                for (int j2 = 0; j2 < equipBag[i2].length; j2++) {
                    equipBag[i2][j2] = dataInputStream.readInt();
                }

            for (int i2 = 0; i2 < equipBagCounts.length; i2++)
                for (int j2 = 0; j2 < equipBagCounts[i2].length; j2++) {
                    equipBagCounts[i2][j2] = dataInputStream.readInt();
                }

            for (int i2 = 0; i2 < equipTable.length; i2++)
                for (int j2 = 0; j2 < equipTable[i2].length; j2++)
                    for (int k2 = 0; k2 < (equipTable[i2][j2]).length; k2++) {
                        equipTable[i2][j2][k2] = dataInputStream.readInt();
                    }

            for (int i2 = 0; i2 < triggerMapB.length; i2++)
                for (int j2 = 0; j2 < triggerMapB[i2].length; j2++)
                    for (int k2 = 0; k2 < (triggerMapB[i2][j2]).length; k2++) {
                        triggerMapB[i2][j2][k2] = dataInputStream.readInt();
                    }
            byte[] buff = new byte[dataInputStream.readByte()];
            dataInputStream.read(buff);
            titleText = new String(buff);
            buff = new byte[dataInputStream.readByte()];
            dataInputStream.read(buff);
            String s = new String(buff);
            gold = dataInputStream.readInt();
            for (int i2 = 0; i2 < 6; i2++) {
                expCurrent[i2] = dataInputStream.readInt();
                blockCounts[i2] = dataInputStream.readInt();
                dropCounts[i2] = dataInputStream.readByte();
                baseAttack[i2] = dataInputStream.readInt();
                maxHp[i2] = dataInputStream.readInt();
                defenseValues[i2] = dataInputStream.readInt();
                currentDefense[i2] = dataInputStream.readInt();
                agility[i2] = dataInputStream.readInt();
                aliveFlags2[i2] = dataInputStream.readBoolean();
                hitRate[i2] = dataInputStream.readInt();
                attackValues[i2] = dataInputStream.readInt();
                critRate[i2] = dataInputStream.readInt();
                attack[i2] = dataInputStream.readInt();
                agility2[i2] = dataInputStream.readInt();
            }
            for (int i2 = 0; i2 < Flags.recipeLearned.length; i2++) {
                Flags.recipeLearned[i2] = dataInputStream.readBoolean();
            }
            // The loaded position becomes the checkpoint that the checkpoint fields restore to.
            this.mapScrollX = cameraX;
            this.mapScrollY = cameraY;
            this.lastX = player.x;
            this.lastY = player.y;
            this.lastWidth = player.animation;
            this.lastHeight = player.frame;
            this.lastDir = player.direction;
            battleRound = 0;
            // Companions R1 to R4 whose value is 2 are rebuilt at (-50, -50), off the map, and
            // rejoin the team.
            for (int i2 = 1; i2 < 5; i2++) {
                if (getValue("R" + i2) == 2) {
                    addUnit(null, i2, 0, -50, -50, false, false, "");
                    updateTeamMember(i2, true, null);
                }
            }

            // The title and subtitle are replayed through the command queue under the "2" and "3"
            // prefixes rather than set directly.
            entries.addElement("2" + titleText);
            entries.addElement("3" + s);
            dataInputStream.close();
            store.closeRecordStore();
            System.gc();
            state = 11;
            scriptState = 3;
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
            // A record that cannot be read leaves no half-loaded game: the title comes back.
            this.loading = false;
            initLevel(0);
        }
    }

  private void updateBattle() {
    if (checkpoint6 != GuardTable.guards[6]) return;
    if (effect == null && menuTimer == -1) {
      if (activeSlots == null || critical == null) return;
      // Action meters fill only while neither queue holds anyone, so nobody gains ground while
      // another unit's turn is pending.
      if (activeSlots[0] < 0 && critical[0] < 0) {
        for (int i = 0; i < enemies2.length; i++) {
          int kind = enemies2[i].kind;
          int level = enemies2[i].level;
          // cooldowns is indexed by level, but agility, aliveFlags2 and the effect tables by kind.
          // Once a meter reaches fillLimit it stops growing until it is reset.
          if (!aliveFlags2[enemies2[i].kind] && cooldowns[level] < fillLimit) {
            cooldowns[level] += agility[kind] + enemyEffectSources[kind][0];
            if (cooldowns[level] >= fillLimit) {
              aliveFlags[kind] = false;
              cooldowns[level] = fillLimit;
              if (enemyEffectTimers[kind][effectSlot] > 0) enemyCounterDamage = enemyEffectSources[kind][effectSlot];
              // An active slot timer makes the unit spend its turn in phase 70: the meter drops to
              // 0 and the unit is not queued.
              if (enemyEffectTimers[kind][slot] > 0) {
                cooldowns[level] = 0;
                actingEnemy = level;
                setPhase(70);
              } else {
                activeSlots[++activeCount] = level;
              }
            }
          }
        }

        for (int i = 0; i < heroes.length; i++) {
          if (!heroes[i].selected && hitFlash[i] < heroes[i].gauge) {
            // Example: actionLimit 100, meter 90, defense 15 gives 105, which is clamped to 100
            // and queued.
            hitFlash[i] += heroes[i].defense + heroEffectSources[i][0];
            if (hitFlash[i] >= heroes[i].gauge) {
              if (heroEffectTimers[i][effectSlot] > 0) heroCounterDamage = heroEffectSources[i][effectSlot];
              if (heroEffectTimers[i][slot] > 0) {
                hitFlash[i] = 0;
                actingHero = i;
                setPhase(70);
              } else {
                hitFlash[i] = heroes[i].gauge;
                // The end index is advanced before the store, so critical[heroQueueEnd] is always
                // the newest entry.
                criticalTail++;
                critical[criticalTail] = i;
              }
            }
          }
        }
      } else {
        // The head enemy is handled only while its blockedTiles flag, indexed by level, is set.
        // Clearing it at the next step keeps the enemy from being handled again on later ticks.
        if (activeSlots[0] >= 0 && blockedTiles[enemies2[activeSlots[0]].level]) {
          // Zero here ends the battle through the else branch. Each handled kind-0 enemy lowers it
          // by one while it is positive.
          if (encounterRate2 != 0) {
            // 仅在不处于以下战斗阶段时处理
            if (menuTimer != 53 && menuTimer != 52 && menuTimer != 58 && menuTimer != 59 && menuTimer != 54 && menuTimer != 55 && menuTimer != 70) {
              blockedTiles[enemies2[activeSlots[0]].level] = false;
              enemies2[activeSlots[0]].showBadge = true;
              if (enemies2[activeSlots[0]].kind == 0 && encounterRate2 > 0) encounterRate2--;
              // cooldown 1 opens a 6x1 command grid and waits for input. cooldown 2 lets the enemy
              // pick its own action.
              if (enemies2[activeSlots[0]].turnCooldown == 1) {
                battleBg = loadImage("/zhank.png");
                backImage = loadImage("/zhans.png");
                arrowFrames = splitImage(loadImage("/zhanzi.png"), 27, 13);
                effect = new ItemGrid(null, BattleUtil.commandLabels, 0, 0, 6, 1, 20);
                effect.activate();
                effect.navigable = true;
                return;
              } else if (enemies2[activeSlots[0]].turnCooldown == 2) {
                int r;
                // With a 40% chance the enemy skips skills and only picks a target, falling
                // through to the plain attack in phase 52.
                if (Math.abs(random.nextInt()) % 100 < 40) {
                  actionDone = false;
                  int alive = 0;
                  int[] heroPool = {-1, -1, -1};
                  int idx = 0;

                  // heroPool collects heroes not marked selected, and the target is drawn
                  // uniformly from them.
                  for (int j = 0; j < heroes.length; j++) {
                    if (!heroes[j].selected) {
                      alive++;
                      heroPool[idx] = j;
                      idx++;
                    }
                  }

                  r = Math.abs(random.nextInt()) % alive;
                  selectedIndex2 = heroPool[r];
                  heroes[selectedIndex2].showBadge = false;
                  effect = null;
                  battleBg = null;
                  backImage = null;
                  arrowFrames = null;
                  System.gc();
                } else {
                  actionDone = false;
                  int alive = 0;
                  int[] heroPool = {-1, -1, -1};
                  int idx = 0;
                  for (int j = 0; j < heroes.length; j++) {
                    if (!heroes[j].selected) {
                      alive++;
                      heroPool[idx] = j;
                      idx++;
                    }
                  }
                  r = Math.abs(random.nextInt()) % alive;
                  selectedIndex2 = heroPool[r];
                  heroes[selectedIndex2].showBadge = false;
                  effect = null;
                  battleBg = null;
                  backImage = null;
                  arrowFrames = null;
                  System.gc();
                  actionDone = true;
                  // The reward chance tries the first skill (cost/experience). If it fails, the
                  // slot chance tries the second (tier/skillId). If both fail, the enemy makes a
                  // plain attack.
                  if (chance(enemies2[activeSlots[0]].reward)) {
                    currentId = enemies2[activeSlots[0]].cost;
                    targetMode = getMapTile4(currentId, 1);
                    attackMode = getMapTile4(currentId, 2);
                    damage = 0;
                    damage = enemies2[activeSlots[0]].experience;
                    int i = 1;
                    computeOffsets();
                    // attackMode 6 is paid from gold. Other modes are paid from this kind's
                    // baseAttack and defenseValues, and both must cover costGold and costSteel.
                    // Nothing is deducted when either falls short.
                    if (attackMode == 6) {
                      if (gold < costGold) {
                        i = 0;
                      } else {
                        gold -= costGold;
                      }
                    } else if (baseAttack[enemies2[activeSlots[0]].kind] < costGold || defenseValues[enemies2[activeSlots[0]].kind] < costSteel) {
                      i = 0;
                    } else {
                      baseAttack[enemies2[activeSlots[0]].kind] -= costGold;
                      defenseValues[enemies2[activeSlots[0]].kind] -= costSteel;
                    }

                    if (i != 0) {
                      loadSkill(currentId);
                      setPhase(58);
                      return;
                    } else {
                      actionDone = true;
                      setPhase(52);
                      return;
                    }
                  }

                  if (chance(enemies2[activeSlots[0]].slot)) {
                    currentId = enemies2[activeSlots[0]].tier;
                    targetMode = getMapTile4(currentId, 1);
                    attackMode = getMapTile4(currentId, 2);
                    damage = 0;
                    damage = enemies2[activeSlots[0]].skillId;

                    int i = 1;
                    computeOffsets();
                    if (attackMode == 6) {
                      if (gold < costGold) {
                        i = 0;
                      } else {
                        gold -= costGold;
                      }
                    } else if (baseAttack[enemies2[activeSlots[0]].kind] < costGold || defenseValues[enemies2[activeSlots[0]].kind] < costSteel) {
                      i = 0;
                    } else {
                      baseAttack[enemies2[activeSlots[0]].kind] -= costGold;
                      defenseValues[enemies2[activeSlots[0]].kind] -= costSteel;
                    }

                    if (i != 0) {
                      loadSkill(currentId);
                      setPhase(58);
                      return;
                    } else {
                      actionDone = true;
                      setPhase(52);
                      return;
                    }
                  }
                }
                actionDone = true;
                setPhase(52);
              }
              return;
            }
          } else {
            battleWon = true;
            enemyEffects.removeAllElements();
            doneEvents.removeAllElements();
            imagesL = null;
            imagesN = null;
            imagesM = null;
            System.gc();
            encounterMap = null;
            openText(actorClass, "/end.s");
            releaseScreen();
            exitCode = 0;

            if (audioPlayer != null) {
              audioPlayer.loadImages();
            } else if (backgroundImage == null) {
              loadBackground(mapName);
            }

            // If there is audio, the screen moves to state 57; without it, to state 11.
            if (audioPlayer != null) {
              state = 57;
            } else {
              state = 11;
            }
            paused = false;
          }
        }

        // A hero acts only when one is queued, no enemy target is pending (selectedIndex2 == -1),
        // and no battle phase is running.
        if (criticalTail >= 0 && selectedIndex2 == -1 && menuTimer != 53 && menuTimer != 52 && menuTimer != 58 && menuTimer != 59 && menuTimer != 54 && menuTimer != 55 && menuTimer != 70) {
          if (chance(heroes[critical[0]].reward)) {
            currentId = heroes[critical[0]].cost;
            targetMode = getMapTile4(currentId, 1);
            attackMode = getMapTile4(currentId, 2);
            pendingTarget = heroes[critical[0]].experience;
            setPhase(59);
          } else {
            if (chance(heroes[critical[0]].slot)) {
              currentId = heroes[critical[0]].tier;
              targetMode = getMapTile4(currentId, 1);
              attackMode = getMapTile4(currentId, 2);
              pendingTarget = heroes[critical[0]].skillId;
              setPhase(59);
            } else {
              // Without a skill roll, the hero's unlock flags are copied into unitState for the
              // command menu of phase 54.
              System.arraycopy(heroes[critical[0]].skillUnlocks, 0, unitState, 0, unitState.length);
              setPhase(54);
            }
          }
        }
      }
    }

    // formationIndex counts ticks since setPhase set it to 0. The cases below use it to time
    // effects: phase 52 loads at tick 5 and resolves after tick 8, phase 54 loads at 5 and
    // resolves after 11, and phases 53 and 55 resolve exactly at 7.
    formationIndex++;
    switch (menuTimer) {
      case 51:
        handleState(51);
        break;

      case 52:
        actingEnemy = activeSlots[0];
        if (formationIndex == 5) enemies2[activeSlots[0]].loadEffect();
        if (formationIndex > 8) {
          handleState(52);
        }
        break;

      case 53:
        if (formationIndex == 7) {
          handleState(53);
        }
        break;

      case 54:
        if (formationIndex == 5) heroes[critical[0]].loadEffect();

        if (formationIndex > 11) {
          handleState(54);
        }
        break;

      case 55:
        if (formationIndex == 7) {
          handleState(55);
        }
        break;

      case 57:
        handleState(57);
        break;

      case 70:
        // Phase 70 walks hitCount through three stages: 0 for the counter-damage effect, 1 for the
        // heal flag and 2 for the MP flag. A stage with nothing to show for either side is passed
        // on the same tick, and the enemy and hero checks can each add one.
        if (actingEnemy >= 0 && (enemyEffectTimers[actingEnemy][effectSlot] <= 0 || hitCount != 0) && (!enemyHealFlag || hitCount != 1) && (!enemyMpFlag || hitCount != 2))
          hitCount++;
        if (actingHero >= 0 && (heroEffectTimers[actingHero][effectSlot] <= 0 || hitCount != 0) && (!flagC || hitCount != 1) && (!flagD || hitCount != 2))
          hitCount++;
        // After 8 ticks the current stage ends. handleState(70) runs once hitCount reaches 3;
        // otherwise formationIndex restarts so the next stage gets its own 8 ticks.
        if (formationIndex > 8) {
          hitCount++;
          if (hitCount >= 3) {
            handleState(70);
          } else {
            formationIndex = 0;
          }
        }
        break;
    }

    // Skill phases end when the animation has played every frame, or at once when currentId is
    // 999, because then no animation was loaded.
    if (hitMode || attackMode2) {
      int phaseId = 58;
      if (attackMode2) phaseId = 59;
      if (currentId == 999 || frame2 >= frameCount2) {
        handleState(phaseId);
      }
    }
    refresh();
  }

  private void setPhase(int phase) {
    if (checkpoint3 != GuardTable.guards[3]) return;
    // Tick timers restart from 0 for every phase, so each threshold in updateBattle counts from
    // the moment the phase was entered.
    refresh();
    menuTimer = phase;
    formationIndex = 0;
    actionDone = true;
    switch (phase) {
      case 52:
        allSelected = false;
        allyTarget = true;
        // The offset runs from the target hero's centre to the acting enemy's centre.
        int cx = enemies2[activeSlots[0]].positionX - enemies2[activeSlots[0]].drawOffsetX + enemies2[activeSlots[0]].frameWidth / 2;
        int cy = enemies2[activeSlots[0]].positionY - enemies2[activeSlots[0]].frameHeight / 2 + enemies2[activeSlots[0]].drawOffsetY;
        int dx = cx - (heroes[selectedIndex2].positionX - heroes[selectedIndex2].drawOffsetX + heroes[selectedIndex2].frameWidth / 2);
        int dy = cy - (heroes[selectedIndex2].positionY - heroes[selectedIndex2].frameHeight / 2 + heroes[selectedIndex2].drawOffsetY);
        enemies2[activeSlots[0]].setTargetOffset(dx, dy);
        break;

      case 53:
        heroTurnDone = true;
        break;

      case 54:
        actingHero = critical[0];
        heroTurnDone = false;
        allyTarget = false;

        releaseTemp();
        for (int i = 0; i < enemies2.length; i++) {
          enemies2[i].showBadge = false;
        }

        state = 30;
        battleActive2 = true;
        // aliveQueue[0] holds the count and entries sit at 1..count. The abs of the remainder plus
        // 1 gives, for a count of 3, an index from 1 to 3.
        focusIndex = aliveQueue[Math.abs(random.nextInt() % aliveQueue[0]) + 1];
        BattleUtil.resolveAttack(1);
        heroes[critical[0]].setTargetOffset(8, 0);
        break;

      case 55:
        enemyDefeatPending = true;
        break;

      case 58:
        if (currentId != 999) {
          hitMode = true;
          targetX = enemies2[activeSlots[0]].positionX + enemies2[activeSlots[0]].frameWidth / 2 - enemies2[activeSlots[0]].drawOffsetX;
          targetY = enemies2[activeSlots[0]].positionY + enemies2[activeSlots[0]].drawOffsetY - enemies2[activeSlots[0]].frameHeight / 2;
        }
        break;

      case 59:
        attackMode2 = true;

        releaseTemp();
        loadSkill(currentId);
        state = 30;
        for (int i = 0; i < enemies2.length; i++) {
          enemies2[i].showBadge = false;
        }
        focusIndex = aliveQueue[Math.abs(random.nextInt() % aliveQueue[0]) + 1];
        allSelected = false;
        // Targets by mode: 0 and 1 target heroPhase side, 4 targets the acting hero itself and
        // then behaves as 0, 1 and 3 select every target, and 2 selects a single target on the
        // other side.
        if (targetMode < 2 || targetMode == 4) {
          heroPhase = true;
          if (targetMode == 4) {
            focusIndex = critical[0];
            targetMode = 0;
          } else {
            focusIndex = enemyQueue[Math.abs(random.nextInt() % enemyQueue[0]) + 1];
          }
          if (targetMode == 1) allSelected = true;
        }
        if (targetMode > 1 && targetMode == 3) allSelected = true;
        targetX = heroes[critical[0]].positionX + heroes[critical[0]].drawOffsetX + heroes[critical[0]].frameWidth / 2;
        targetY = heroes[critical[0]].positionY + heroes[critical[0]].drawOffsetY - heroes[critical[0]].frameHeight / 2;
        break;

      case 70:
        hitCount = 0;
        bonusEnabled = false;
        busy = true;
        break;
    }
  }

  private void loadSkill(int skill) {
    if (checkpoint6 != GuardTable.guards[6]) return;
    // 999 means no skill: pendingSkill stays 999 and no animation or frame data is loaded.
    pendingSkill = 999;
    if (currentId != 999) {
      pendingSkill = getMapTile4(currentId, 0);
      // modalOpen stays false while the frame fields are being replaced, and becomes true only
      // once they all belong to the new skill.
      modalOpen = false;

      animator = new Animation("/sk" + textLines10[skill] + ".asp", "/sk" + textLines10[skill] + ".png");

      frame2 = 0;
      elapsed = 0;
      frameMode = getMapTile4(skill, 11);
      frameCount2 = getMapTile4(skill, 12);
      frameWidth = getMapTile4(skill, 13);
      frameHeight = getMapTile4(skill, 14);
      colorCode = getMapTile4(skill, 15);
      skillId = getMapTile4(skill, 16);
      frameDelay2 = getMapTile4(skill, 17);
      shakeTime = 0;

      if (frameMode == 1) {
        // frameArea is refreshed only in frameMode 1, so in other modes it keeps its previous
        // value.
        frameArea = frameWidth * frameHeight;
      }

      // Codes n and n+10 give the same colour. Any other code leaves colorValue as the previous
      // skill set it.
      switch (colorCode) {
        case 11:
        case 1:
          colorValue = 0;
          break;
        case 12:
        case 2:
          colorValue = 0xFFFFFF;
          break;
        case 13:
        case 3:
          colorValue = 0xFF0000;
          break;
        case 14:
        case 4:
          colorValue = 0x00ff00;
          break;
        case 15:
        case 5:
          colorValue = 0x0000FF;
          break;
        case 6:
        case 16:
          colorValue = 0xFFFF00;
          break;
        case 7:
        case 17:
          colorValue = 0xFF00FF;
          break;
        case 8:
        case 18:
          colorValue = 0x00FFFF;
          break;
        default:
          break;
      }
      modalOpen = true;
    }
  }

  /**
   * Advances the battle state machine to the given state code.
   */
  private void handleState(int state) {
    // Unless activeKey equals GuardTable.keys[4], nothing below runs, not even the menuTimer
    // reset.
    if (checkpoint4 != GuardTable.keys[4]) {
      return;
    }
    menuTimer = -1;
    // hitMode is read before state 53 clears it, so formationIndex is kept only while hitMode is
    // still set.
    if (!hitMode) {
      this.formationIndex = 0;
    }
    switch (state) {
      case 51:
        paused = false;
        return;

      case 52:
        {
          actingEnemy = activeSlots[0];
          BattleUtil.resolveAttack(0);
          allyTarget = false;
          Fighter fe = enemies2[activeSlots[0]];
          Fighter.effectImage = null;
          fe.showEffect = false;
          System.gc();
          fe.tick = 0;
          // With hitMode set, state 53 is not entered from here; the case leaves through the
          // break.
          if (!hitMode) {
            setPhase(53);
            return;
          }
          break;
        }

      case 53:
        {
          this.heroTurnDone = false;
          enemyAttackMode = false;
          if (hitMode) {
            hitMode = false;
          }
          if (enemyPhase) {
            if (battleState == 9) {
              for (int i = 0; i < heroes.length; i++) {
                if (!heroes[i].selected) {
                  // When allSelected is false, the first hero still up redirects the loop to
                  // heroTarget, and the break further down stops after that one hero.
                  if (!allSelected) {
                    i = selectedIndex2;
                  }
                  if (!deadLabels[i]) {
                    heroes[i].health -= heroDamage[i];
                    heroes[i].attack -= heroMpDamage[i];
                    if (heroes[i].attack < 0) {
                      heroes[i].attack = 0;
                    }
                  }
                  if (heroes[i].health <= 0) {
                    heroes[i].selected = true;
                    // Slot 0 of enemyQueue holds the count and slots 1 to count hold hero indices.
                    // The count drops before the search, so the old last entry sits at count + 1
                    // and is reset to -1 below. For example, [3, 0, 1, 2] losing hero 1 becomes
                    // [2, 0, 2, -1].
                    enemyQueue[0]--;
                    // Once no hero is left, the result state takes over and the rest of this
                    // state, including the activeSlots shift, is skipped.
                    if (enemyQueue[0] <= 0) {
                      handleState(60);
                      return;
                    }
                    int pos = -1;
                    // critical holds entries 0 to criticalTail. The fallen hero is taken out and
                    // the tail shortened.
                    for (int j = 0; j <= this.criticalTail; j++) {
                      if (critical[j] == i) {
                        pos = j;
                        break;
                      }
                    }
                    if (pos >= 0) {
                      for (int j = pos; j < this.criticalTail; j++) {
                        if (j + 1 < critical.length - 1) {
                          critical[j] = critical[j + 1];
                        }
                      }
                      critical[this.criticalTail] = -1;
                      this.criticalTail--;
                    }
                    int queuePos = -1;
                    for (int j = 1; j <= enemyQueue[0] + 1; j++) {
                      if (enemyQueue[j] == i) {
                        queuePos = j;
                        break;
                      }
                    }
                    if (queuePos >= 0) {
                      for (int j = queuePos; j < enemyQueue[0] + 1; j++) {
                        enemyQueue[j] = enemyQueue[j + 1];
                      }
                    }
                    enemyQueue[enemyQueue[0] + 1] = -1;
                  }
                  if (!allSelected) {
                    break;
                  }
                }
              }
              clearSelection(enemyPhase);
            } else {
              for (int i = 0; i < enemies2.length; i++) {
                // aliveFlags2 is true for a kind that is down, so this touches only kinds still
                // standing.
                if (!aliveFlags2[enemies2[i].kind]) {
                  if (!allSelected) {
                    i = selectedIndex2;
                  }
                  int kind = enemies2[i].kind;
                  // Any targetMode up to 2 restores baseAttack and defenseValues, capped at maxHp
                  // and currentDefense. Modes 0 and 2 stop after the first kind.
                  if (targetMode < 2 || targetMode == 2) {
                    baseAttack[kind] += heroDamage[selectedIndex2];
                    if (baseAttack[kind] > maxHp[kind]) {
                      baseAttack[kind] = maxHp[kind];
                    }
                    defenseValues[kind] += heroMpDamage[selectedIndex2];
                    if (defenseValues[kind] > currentDefense[kind]) {
                      defenseValues[kind] = currentDefense[kind];
                    }
                  }
                  if (targetMode == 0 || targetMode == 2) {
                    break;
                  }
                }
              }
            }
          } else {
            refresh();
            for (int i = 0; i < heroes.length; i++) {
              if (!heroes[i].selected) {
                // Only hero indices 0 to 2 are touched here. An out-of-range heroTarget leaves the
                // loop index in place.
                if (!allSelected && selectedIndex2 >= 0 && selectedIndex2 < 3) {
                  i = selectedIndex2;
                }
                if (i >= 0 && i < 3 && !deadLabels[i]) {
                  heroes[i].health -= heroDamage[i];
                  heroes[i].attack -= heroMpDamage[i];
                  if (heroes[i].attack < 0) {
                    heroes[i].attack = 0;
                  }
                }
                if (heroes[i].health <= 0) {
                  heroes[i].selected = true;
                  enemyQueue[0]--;
                  if (enemyQueue[0] <= 0) {
                    handleState(60);
                    return;
                  }
                  int pos = -1;
                  for (int j = 0; j <= this.criticalTail; j++) {
                    if (critical[j] == i) {
                      pos = j;
                      break;
                    }
                  }
                  if (pos >= 0) {
                    for (int j = pos; j < this.criticalTail; j++) {
                      if (j + 1 < critical.length - 1) {
                        critical[j] = critical[j + 1];
                      }
                    }
                    if (this.criticalTail >= 0 && this.criticalTail < critical.length - 1) {
                      critical[this.criticalTail] = -1;
                    }
                    this.criticalTail--;
                  }
                  int queuePos = -1;
                  for (int j = 1; j <= enemyQueue[0] + 1; j++) {
                    if (enemyQueue[j] == i) {
                      queuePos = j;
                      break;
                    }
                  }
                  if (queuePos >= 0) {
                    for (int j = queuePos; j < enemyQueue[0] + 1; j++) {
                      enemyQueue[j] = enemyQueue[j + 1];
                    }
                  }
                  enemyQueue[enemyQueue[0] + 1] = -1;
                }
                if (!allSelected) {
                  break;
                }
              }
            }
          }
          refresh();
          // A head of activeSlots still above 0 is removed by shifting left, and the vacated tail
          // slot gets -1. This means activeSlots needs activeCount + 1 entries.
          if (baseAttack[enemies2[activeSlots[0]].kind] > 0) {
            enemies2[activeSlots[0]].showBadge = false;
            cooldowns[activeSlots[0]] = 0;
            for (int i = 0; i < this.activeCount; i++) {
              activeSlots[i] = activeSlots[i + 1];
            }
            activeSlots[this.activeCount] = -1;
          }
          this.activeCount--;
          selectedIndex2 = -1;
          for (int i = 0; i < enemies2.length; i++) {
            if (!aliveFlags2[enemies2[i].kind]) {
              blockedTiles[i] = true;
            }
          }
          enemyPhase = false;
          paused = false;
          setPhase(70);
          return;
        }

      case 54:
        System.gc();
        battleActive2 = false;
        setPhase(55);
        return;

      case 55:
        if (attackMode2) {
          attackMode2 = false;
        }
        debugMode2 = false;
        // The hero at the head of critical acts in this state. A negative attack is floored to 0
        // before healing or damage.
        if (heroes[critical[0]].attack < 0) {
          heroes[critical[0]].attack = 0;
        }
        enemyDefeatPending = false;
        // heroPhase heals heroes, capped at maxHealth and baseAttack. Otherwise the same arrays,
        // indexed by kind, are subtracted from the enemies2 kinds.
        if (this.heroPhase) {
          for (int i = 0; i < heroes.length; i++) {
            if (!heroes[i].selected) {
              if (!allSelected) {
                i = focusIndex;
              }
              heroes[i].health += enemyDamage[i];
              if (heroes[i].health > heroes[i].maxHealth) {
                heroes[i].health = heroes[i].maxHealth;
              }
              heroes[i].attack += heroMpHeal[i];
              if (heroes[i].attack > heroes[i].baseAttack) {
                heroes[i].attack = heroes[i].baseAttack;
              }
              if (!allSelected) {
                break;
              }
            }
          }
        } else {
          for (int i = 0; i < enemies2.length; i++) {
            if (!aliveFlags2[enemies2[i].kind]) {
              if (!allSelected) {
                i = focusIndex;
              }
              // deadLabels only skips the subtraction; a kind already at 0 still goes through the
              // defeat check.
              if (!deadLabels[enemies2[i].kind]) {
                baseAttack[enemies2[i].kind] -= enemyDamage[enemies2[i].kind];
                defenseValues[enemies2[i].kind] -= heroMpHeal[enemies2[i].kind];
                if (defenseValues[enemies2[i].kind] < 0) {
                  defenseValues[enemies2[i].kind] = 0;
                }
              }
              if (baseAttack[enemies2[i].kind] <= 0) {
                blockedTiles[i] = false;
                baseAttack[enemies2[i].kind] = 0;
                aliveFlags2[enemies2[i].kind] = true;
                aliveQueue[0]--;
                // releaseTemp runs with paused set, and paused is cleared straight after.
                paused = true;
                releaseTemp();
                paused = false;
                if (aliveQueue[0] <= 0) {
                  aliveQueue[0] = 0;
                  handleState(60);
                  return;
                }
                // Rebuild the list of members still standing
                int alive = 0;
                // aliveQueue needs enemies2.length + 1 slots. With three members and index 1 down
                // it becomes [2, 0, 2, -1].
                for (int j = 0; j < enemies2.length; j++) {
                  aliveQueue[j + 1] = -1;
                  if (!aliveFlags2[enemies2[j].kind]) {
                    alive++;
                  }
                }
                aliveQueue[0] = alive;
                int next = 1;
                for (int j = 0; j < enemies2.length; j++) {
                  if (!aliveFlags2[enemies2[j].kind]) {
                    aliveQueue[next++] = j;
                  }
                }
                int pos = -1;
                // There is no break, so the last matching slot is the one removed.
                for (int j = 0; j < this.activeCount; j++) {
                  if (i == activeSlots[j]) {
                    pos = j;
                  }
                }
                if (pos >= 0) {
                  for (int j = pos; j < this.activeCount; j++) {
                    activeSlots[j] = activeSlots[j + 1];
                  }
                  activeSlots[this.activeCount] = -1;
                  this.activeCount--;
                }
              }
              if (!allSelected) {
                break;
              }
            }
          }
        }
        // Badge and hitFlash are cleared only for a surviving acting hero, but the head of
        // critical is popped either way.
        if (heroes[critical[0]].health > 0) {
          heroes[critical[0]].showBadge = false;
          hitFlash[critical[0]] = 0;
        }
        for (int i = 0; i < this.criticalTail; i++) {
          critical[i] = critical[i + 1];
        }
        critical[this.criticalTail] = -1;
        this.criticalTail--;
        for (int i = 0; i < enemies2.length; i++) {
          if (!aliveFlags2[enemies2[i].kind]) {
            blockedTiles[i] = true;
          }
        }
        focusIndex = -1;
        this.heroPhase = false;
        paused = false;
        setPhase(70);
        return;

      case 57:
        battleWon = true;
        // screenState is 57 whenever an audioPlayer exists and 11 otherwise. Every branch below
        // reassigns it the same way.
        if (audioPlayer != null) {
          this.state = 57;
        } else {
          this.state = 11;
        }
        if (enemyEffects != null) {
          enemyEffects.removeAllElements();
        }
        if (doneEvents != null) {
          doneEvents.removeAllElements();
        }
        System.gc();
        if (aliveQueue[0] > 0) {
          // The pending map name is cleared before openText, so it is opened once. With no name,
          // menuMode 5 is used.
          if (this.encounterMap != null && this.encounterMap.compareTo("") != 0) {
            String nextMap = this.encounterMap;
            this.encounterMap = null;
            GameScreen.this.openText(mainLoader, nextMap);
          } else {
            scriptState = 5;
          }
          if (audioPlayer != null) {
            this.state = 57;
          } else {
            this.state = 11;
          }
        } else {
          this.encounterMap = null;
          // With no member of enemies2 left standing, the end script is opened from actorClass.
          GameScreen.this.openText(actorClass, "/end.s");
          this.state = 11;
          if (audioPlayer != null) {
            this.state = 57;
          } else {
            this.state = 11;
          }
        }
        releaseScreen();
        // From here on activeSlots, critical, aliveQueue, enemyQueue and blockedTiles are null.
        // They must be reassigned before any state that indexes them runs again.
        if (activeSlots != null) {
          activeSlots = null;
        }
        if (critical != null) {
          critical = null;
        }
        if (aliveQueue != null) {
          aliveQueue = null;
        }
        if (enemyQueue != null) {
          enemyQueue = null;
        }
        if (this.blockedTiles != null) {
          this.blockedTiles = null;
        }
        exitCode = 0;
        if (audioPlayer != null) {
          audioPlayer.loadImages();
        }
        paused = false;
        break;

      case 58:
        // The animation is dropped and gc runs before state 53 applies the damage.
        actingEnemy = activeSlots[0];
        hitMode = false;
        enemies2[activeSlots[0]].showAltFrame = false;
        enemyAttackMode = true;
        animator = null;
        modalOpen = false;
        System.gc();
        BattleUtil.resolveSkill(0);
        bonusEnabled = false;
        setPhase(53);
        return;

      case 59:
        // The animation is dropped and gc runs before state 55 applies the hero's action.
        actingHero = critical[0];
        attackMode2 = false;
        heroes[critical[0]].showAltFrame = false;
        debugMode2 = true;
        animator = null;
        modalOpen = false;
        System.gc();
        BattleUtil.resolveSkill(1);
        setPhase(55);
        return;

      case 60:
        paused = true;
        actionDone = false;
        battleActive = true;
        resetBattle(1);
        // Members of enemies2 still standing count as a win. Otherwise battleWon is false and
        // battleTimer is 20.
        if (aliveQueue[0] > 0) {
          int totalExp = 0;
          // Experience is the luck of every fallen foe, split evenly over the standing members
          // and never below 1. Luck 30 and 25 with two standing gives 27 each, and a total of 1
          // over three members gives 1.
          for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].selected) {
              totalExp += heroes[i].luck;
            }
          }
          int expShare;
          if ((expShare = totalExp / aliveQueue[0]) < 1) {
            expShare = 1;
          }
          battleTextA = "战斗胜利：\n";
          for (int i = 0; i < enemies2.length; i++) {
            if (!aliveFlags2[enemies2[i].kind]) {
              battleTextA = new StringBuffer().append(battleTextA).append(enemies2[i].displayName).append(" ")
                  .append("经验：").append("+").append(expShare)
                  .append("\n").toString();
            }
          }
          battleTextB = "战利品：\n";
          // Gold sums the tier of every hero, dead or not.
          int gold = 0;
          for (int i = 0; i < heroes.length; i++) {
            gold += heroes[i].tier;
          }
          GameScreen.this.addGold(gold, false);
          battleTextB = new StringBuffer().append(battleTextB).append("得到金币：").append(gold)
              .append("\n").toString();

          Vector temp = new Vector(10);
          for (int i = 0; i < heroes.length; i++) {
            int rewardRow;
            // Reward rows start at kind 6
            if ((rewardRow = heroes[i].kind - 6) >= 0 && rewardRow < StatTable.rewards.length) {
              if (StatTable.rewards[rewardRow][0].length > 0) {
                // Each reward row is a flat list of (id, roll) pairs, and the roll goes to
                // chance(). Row 0 lists items and row 1 equipment, so {4, 30, 9, 50} gives two
                // rolls; an odd trailing entry is ignored.
                for (int k = 0; k < StatTable.rewards[rewardRow][0].length / 2; k++) {
                  if (chance(StatTable.rewards[rewardRow][0][(k << 1) + 1])) {
                    temp.addElement(new StringBuffer().append("得到：")
                        .append(textLines6[StatTable.rewards[rewardRow][0][k << 1]]).toString());
                    GameScreen.this.addItem(StatTable.rewards[rewardRow][0][k << 1], 1, false);
                  }
                }
              }
              if (StatTable.rewards[rewardRow][1].length > 0) {
                for (int k = 0; k < StatTable.rewards[rewardRow][1].length / 2; k++) {
                  if (chance(StatTable.rewards[rewardRow][1][(k << 1) + 1])) {
                    temp.addElement(new StringBuffer().append("得到：")
                        .append(textLines4[StatTable.rewards[rewardRow][1][k << 1]]).toString());
                    GameScreen.this.addEquipment(StatTable.rewards[rewardRow][1][k << 1], false, false);
                  }
                }
              }
            }
          }
          if (temp.size() > 0) {
            for (int i = 0; i < temp.size(); i++) {
              battleTextB = new StringBuffer().append(battleTextB).append((String) temp.elementAt(i)).append("\n")
                  .toString();
            }
          }
          // temp is emptied here and reused for the level-up lines.
          temp.removeAllElements();

          for (int i = 0; i < enemies2.length; i++) {
            if (!aliveFlags2[enemies2[i].kind]) {
              int kind = enemies2[i].kind;
              this.expCurrent[kind] = this.expCurrent[kind] + expShare;
              // dropCounts holds each kind's level. Comparing it before and after levelUp decides
              // whether a line is written.
              int oldLevel = this.dropCounts[kind];
              if (this.expCurrent[kind] >= levelCost(kind)) {
                levelUp(kind);
              }
              String txt = "";
              if (oldLevel < this.dropCounts[kind]) {
                // The member's name prefixes the line only when enemies2 has more than one member.
                if (enemies2.length > 1) {
                  txt = new StringBuffer().append(enemies2[i].displayName).append(" ").toString();
                }
                txt = new StringBuffer().append(txt).append("升级至：").append(this.dropCounts[kind])
                    .append("\n").toString();
                // Skill lines appear at fixed levels: kind 0 at 10, 20, 30 and 38, kind 1 at 12,
                // and kind 2 at 25 and 33.
                switch (kind) {
                  case 0: {
                    if (this.dropCounts[kind] == 10) {
                      txt = new StringBuffer().append(txt).append("领悟了")
                          .append(textLines8[14]).toString();
                      break;
                    } else if (this.dropCounts[kind] == 20) {
                      txt = new StringBuffer().append(txt).append("领悟了")
                          .append(textLines8[6]).toString();
                      break;
                    } else if (this.dropCounts[kind] == 30) {
                      txt = new StringBuffer().append(txt).append("领悟了")
                          .append(textLines8[15]).toString();
                      break;
                    } else if (this.dropCounts[kind] != 38) {
                      break;
                    }
                    txt = new StringBuffer().append(txt).append("领悟了")
                        .append(textLines8[16]).toString();
                    break;
                  }
                  case 1: {
                    if (this.dropCounts[kind] == 12) {
                      txt = new StringBuffer().append(txt).append("领悟了")
                          .append(textLines8[8]).toString();
                    }
                    break;
                  }
                  case 2: {
                    if (this.dropCounts[kind] == 25) {
                      txt = new StringBuffer().append(txt).append("领悟了")
                          .append(textLines8[19]).toString();
                      break;
                    } else if (this.dropCounts[kind] == 33) {
                      txt = new StringBuffer().append(txt).append("领悟了")
                          .append(textLines8[18]).toString();
                    }
                    break;
                  }
                  default:
                    break;
                }
                temp.addElement(txt);
              }
            }
          }
          battleTimer = 60;
          battleTextC = null;
          if (temp.size() > 0) {
            battleTextC = "角色升级：\n";
            for (int i = 0; i < temp.size(); i++) {
              battleTextC = new StringBuffer().append(battleTextC).append((String) temp.elementAt(i)).append("\n")
                  .toString();
            }
            battleTimer = 60;
          }
          battleWon = true;
        } else {
          battleWon = false;
          battleTimer = 20;
        }
        paused = false;
        return;

      case 70:
        this.busy = false;
        // End of turn for actingEnemy runs in this order: regeneration, counter damage, defeat
        // check, effect countdown, then cooldown.
        if (actingEnemy >= 0 && actingEnemy < enemies2.length) {
          if (enemyHealFlag) {
            baseAttack[enemies2[actingEnemy].kind] += enemyHealAmount;
            if (baseAttack[enemies2[actingEnemy].kind] >= maxHp[enemies2[actingEnemy].kind]) {
              baseAttack[enemies2[actingEnemy].kind] = maxHp[enemies2[actingEnemy].kind];
            }
          }
          if (enemyMpFlag) {
            defenseValues[enemies2[actingEnemy].kind] += enemyMpAmount;
            if (defenseValues[enemies2[actingEnemy].kind] >= currentDefense[enemies2[actingEnemy].kind]) {
              defenseValues[enemies2[actingEnemy].kind] = currentDefense[enemies2[actingEnemy].kind];
            }
          }

          // Counter damage applies only while this kind's timer in effectSlot is above 0.
          if (enemyEffectTimers[enemies2[actingEnemy].kind][effectSlot] > 0) {
            baseAttack[enemies2[actingEnemy].kind] -= enemyCounterDamage;
          }
          if (baseAttack[enemies2[actingEnemy].kind] <= 0) {
            baseAttack[enemies2[actingEnemy].kind] = 0;
            aliveFlags2[enemies2[actingEnemy].kind] = true;
            aliveQueue[0]--;
            paused = true;
            releaseTemp();
            paused = false;
            if (aliveQueue[0] <= 0) {
              aliveQueue[0] = 0;
              handleState(60);
              return;
            }
            int alive = 0;
            for (int j = 0; j < enemies2.length; j++) {
              aliveQueue[j + 1] = -1;
              if (!aliveFlags2[enemies2[j].kind]) {
                alive++;
              }
            }
            aliveQueue[0] = alive;
            int next = 1;
            for (int j = 0; j < enemies2.length; j++) {
              if (!aliveFlags2[enemies2[j].kind]) {
                aliveQueue[next++] = j;
              }
            }
          }
          // 回合结束：效果倒计时
          for (int i = 0; i < enemyEffectTimers[enemies2[actingEnemy].kind].length; i++) {
            if (enemyEffectTimers[enemies2[actingEnemy].kind][i] > 0) {
              enemyEffectTimers[enemies2[actingEnemy].kind][i]--;
              // A timer reaching 0 also clears its value and source, so a zero timer marks a free
              // slot.
              if (enemyEffectTimers[enemies2[actingEnemy].kind][i] <= 0) {
                enemyEffectTimers[enemies2[actingEnemy].kind][i] = 0;
                enemyEffectValues[enemies2[actingEnemy].kind][i] = 0;
                enemyEffectSources[enemies2[actingEnemy].kind][i] = 0;
              }
            }
          }
          // The cooldown is half the speed when aliveFlags is set for the kind, so speed 9 gives
          // 4; otherwise it is 0.
          if (aliveFlags[enemies2[actingEnemy].kind]) {
            cooldowns[enemies2[actingEnemy].level] = enemies2[actingEnemy].speed / 2;
          } else {
            cooldowns[enemies2[actingEnemy].level] = 0;
          }
        }

        // actingHero is only checked to be non-negative; it must also be below heroes.length.
        if (actingHero >= 0) {
          if (flagC) {
            heroes[actingHero].health += heroHealAmount;
            if (heroes[actingHero].health >= heroes[actingHero].maxHealth) {
              heroes[actingHero].health = heroes[actingHero].maxHealth;
            }
          }
          if (flagD) {
            heroes[actingHero].attack += heroMpAmount;
            if (heroes[actingHero].attack >= heroes[actingHero].baseAttack) {
              heroes[actingHero].attack = heroes[actingHero].baseAttack;
            }
          }

          if (heroEffectTimers[actingHero][effectSlot] > 0) {
            heroes[actingHero].health -= heroCounterDamage;
          }

          // Unlike state 53, only enemyQueue is updated here; critical is left as it is.
          if (heroes[actingHero].health <= 0) {
            heroes[actingHero].selected = true;
            enemyQueue[0]--;
            if (enemyQueue[0] <= 0) {
              handleState(60);
              return;
            }
            int queuePos = -1;
            int hero = actingHero;
            for (int j = 1; j <= enemyQueue[0] + 1; j++) {
              if (enemyQueue[j] == hero) {
                queuePos = j;
                break;
              }
            }
            if (queuePos >= 0) {
              for (int j = queuePos; j < enemyQueue[0] + 1; j++) {
                enemyQueue[j] = enemyQueue[j + 1];
              }
            }
            enemyQueue[enemyQueue[0] + 1] = -1;
          }
          for (int i = 0; i < heroEffectTimers[actingHero].length; i++) {
            if (heroEffectTimers[actingHero][i] > 0) {
              heroEffectTimers[actingHero][i]--;
              if (heroEffectTimers[actingHero][i] <= 0) {
                heroEffectTimers[actingHero][i] = 0;
                heroEffectValues[actingHero][i] = 0;
                heroEffectSources[actingHero][i] = 0;
              }
            }
          }
          hitFlash[actingHero] = 0;
        }
        battleLog = null;
        resetBattle(0);
        return;

      default:
        break;
    }
  }

    /**
     * Clears battle state in tiers: a negative flag does nothing, 0 or more resets the per-action
     * flags and amounts, and 1 or more also wipes every status effect. Nothing runs unless
     * checkpoint4 matches GuardTable.keys[4].
     */
    private void resetBattle(int flag) {
        if(checkpoint4 != GuardTable.keys[4]) {
            return;
        }

        if (flag >= 0) {
            flagD = false;
            hpMonsterFlag = false;
            flagC = false;
            enemyMpFlag = false;
            hitFlag = false;
            enemyHealFlag = false;
            actingHero = actingEnemy = -1;
            // Minus one marks that no hero or enemy is acting, as opposed to index 0.
            enemyMpAmount = enemyHealAmount = heroMpAmount = heroHealAmount = 0;
        }
        if (flag >= 1) {
            // Enemy effect arrays must have at least six rows and hero effect arrays at least
            // three. Each row is cleared over its own length, so rows may differ in size.
            for (int i = 0; i < 6; i++) {
                aliveFlags[i] = false;
                for (int j = 0; j < enemyEffectTimers[i].length; j++) {
                    enemyEffectValues[i][j] = 0;
                    enemyEffectTimers[i][j] = 0;
                    enemyEffectSources[i][j] = 0;
                }
            }
            for (int i = 0; i < 3; i++) {
                aliveFlags[i] = false;
                for (int j = 0; j < heroEffectTimers[i].length; j++) {
                    heroEffectValues[i][j] = 0;
                    heroEffectTimers[i][j] = 0;
                    heroEffectSources[i][j] = 0;
                }
            }
        }
    }

    /**
     * Repaints and then blocks until the paint is done, so the screen is current before the caller
     * goes on.
     */
    private void refresh()
    {
        if(checkpoint2 != GuardTable.keys[2]) {
            return;
        }

        repaint();
        serviceRepaints();
    }

    /**
     * Moves the target cursor with wraparound. Keys 2 and 56 step forward and keys 1 and 50 step
     * back; any other key, or a negative selectedIndex2, changes nothing.
     */
    private void moveCursor(Fighter[] list, int key) {
        if(checkpoint2 != GuardTable.keys[2]) {
            return;
        }
        // The list passed in must be enemies2 during the enemy phase and heroes otherwise. The
        // badge is set on list, but the name is read from enemies2 or heroes at the same index.
        if (selectedIndex2 >= 0) {
            switch (key) {
                case 2:
                case 56:
                    list[selectedIndex2].showBadge = false;
                    // The search keeps looping until it finds an eligible entry, so at least one
                    // must exist or this never ends. In the enemy phase, enemies whose kind is
                    // flagged in aliveFlags2 are skipped unless bonusEnabled is set. Among heroes,
                    // those with selected set are skipped.
                    for (boolean searching = true; searching; ) {
                        if (++selectedIndex2 > list.length - 1) {
                            selectedIndex2 = 0;
                        }
                        if (enemyPhase) {
                            if (aliveFlags2[enemies2[selectedIndex2].kind] && !bonusEnabled) {
                                continue;
                            }
                            list[selectedIndex2].showBadge = true;
                            battleLog = BattleUtil.heroNames[enemies2[selectedIndex2].kind];
                            searching = false;
                            // Setting searching to false and continuing ends the loop without
                            // falling through to the hero check below.
                            continue;
                        }
                        if (!list[selectedIndex2].selected) {
                            list[selectedIndex2].showBadge = true;
                            battleLog = heroes[selectedIndex2].displayName;
                            searching = false;
                        }
                    }
                    break;
                case 1:
                case 50:
                    list[selectedIndex2].showBadge = false;
                    for (boolean searching = true; searching; ) {
                        if (--selectedIndex2 < 0) {
                            selectedIndex2 = list.length - 1;
                        }
                        if (enemyPhase) {
                            if (aliveFlags2[enemies2[selectedIndex2].kind] && !bonusEnabled) {
                                continue;
                            }
                            list[selectedIndex2].showBadge = true;
                            battleLog = BattleUtil.heroNames[enemies2[selectedIndex2].kind];
                            searching = false;
                            continue;
                        }
                        if (!list[selectedIndex2].selected) {
                            list[selectedIndex2].showBadge = true;
                            battleLog = heroes[selectedIndex2].displayName;
                            searching = false;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Starts the target choice of the Attack command: the first monster still standing gets the
     * badge, and the command grid stops taking keys while state 30 moves the badge with
     * moveCursor, confirms into phase 52 or cancels.
     */
    private void chooseAttackTarget() {
        enemyPhase = false;
        allSelected = false;
        selectedIndex2 = 0;
        while (heroes[selectedIndex2].selected) {
            selectedIndex2++;
        }
        heroes[selectedIndex2].showBadge = true;
        battleLog = heroes[selectedIndex2].displayName;
        effect.navigable = false;
    }

    /**
     * The Skill command's list for the party member in battle slot slot: the skill page's rows of
     * its hero (state 31 ignores a free slot), or null when the member knows no skill.
     */
    private String[] skillNamesOf(int slot) {
        int kind = enemies2[slot].kind;
        return skillCounts[kind] <= 0 ? null : buildSkillNames(kind);
    }

    /**
     * With keepSelection, badges are dropped but selectedIndex2 stays. An enemy's badge at
     * activeSlots[0] is left on. Without it, hero badges are cleared and the cursor is reset to
     * -1.
     */
    private void clearSelection(boolean keepSelection) {
        if(checkpoint2 != GuardTable.keys[2]) {
            return;
        }

        battleLog = null;
        if(keepSelection) {
            if(messageBox != null) {
                if(enemyPhase) {
                    for(int index = 0; index < enemies2.length; ++index)
                        if(activeSlots[0] != index) {
                            enemies2[index].showBadge = false;
                        }
                } else if(allSelected) {
                    for(int index = 0; index < heroes.length; ++index)
                        heroes[index].showBadge = false;
                } else {
                    // When allSelected is false, selectedIndex2 must be a valid hero index here.
                    heroes[selectedIndex2].showBadge = false;
                }
            } else if(skillMenu != null) {
                for(int index = 0; index < enemies2.length; ++index)
                    if(activeSlots[0] != index) {
                        enemies2[index].showBadge = false;
                    }
            }
        } else {
            if(allSelected) {
                for(int index = 0; index < heroes.length; ++index)
                    heroes[index].showBadge = false;
            } else {
                heroes[selectedIndex2].showBadge = false;
            }

            selectedIndex2 = -1;
        }
    }

    // Points needed for the next level: n^3 + 2n^2 + 10
    private int levelCost(int hero) {
        if(checkpoint3 != GuardTable.keys[3]) {
            return 0;
        }

        // Example: level 5 needs 125 + 50 + 10 = 185, and the level cap of 99 needs 989911, which
        // stays under the 1000000 limit on expCurrent.
        return 10 + 2 * dropCounts[hero] * dropCounts[hero] + 
                dropCounts[hero] * dropCounts[hero] * dropCounts[hero];
    }

    /**
     * Levels a hero up by one: the old threshold becomes the new floor, the level rises to at most
     * 99, and the next threshold is recomputed. Example: going from level 5 to 6 sets the floor to
     * 185 and the next cost to 216 + 72 + 10 = 298.
     */
    private void levelUp(int hero) {
        if(guardKey5 != GuardTable.keys[5]) {
            return;
        }

        // This must run before the increment and levelCost, because blockCounts is overwritten a
        // few lines below.
        expCurrent[hero] = blockCounts[hero];
        ++dropCounts[hero];
        if(dropCounts[hero] > 99) {
            dropCounts[hero] = 99;
        }

        // levelCost reads the level that was just raised, so this call must stay after the
        // increment.
        blockCounts[hero] = levelCost(hero);
        // The gains order is maxHp, currentDefense, attack, agility2, attackValues, agility,
        // hitRate, critRate. This differs from the equipment column order, where attackValues
        // comes after hitRate.
        int[] gains = new int[8];
        switch(hero) {
            case 0:
                gains[0] = GameScreen2.randomRange(8, 12);
                gains[1] = GameScreen2.randomRange(7, 10);
                gains[2] = GameScreen2.randomRange(3, 6);
                gains[3] = GameScreen2.randomRange(2, 4);
                gains[4] = GameScreen2.randomRange(20, 50);
                gains[5] = GameScreen2.randomRange(3, 5);
                gains[6] = GameScreen2.randomRange(50, 80);
                gains[7] = GameScreen2.randomRange(30, 50);
                break;
            case 1:
                gains[0] = GameScreen2.randomRange(7, 10);
                gains[1] = GameScreen2.randomRange(15, 25);
                gains[2] = GameScreen2.randomRange(1, 3);
                gains[3] = GameScreen2.randomRange(2, 3);
                gains[4] = GameScreen2.randomRange(30, 60);
                gains[5] = GameScreen2.randomRange(2, 4);
                gains[6] = GameScreen2.randomRange(10, 40);
                gains[7] = GameScreen2.randomRange(5, 15);
                break;
            case 2:
                gains[0] = GameScreen2.randomRange(10, 15);
                gains[1] = GameScreen2.randomRange(3, 8);
                gains[2] = GameScreen2.randomRange(6, 10);
                gains[3] = GameScreen2.randomRange(1, 3);
                gains[4] = GameScreen2.randomRange(20, 60);
                gains[5] = GameScreen2.randomRange(2, 6);
                gains[6] = GameScreen2.randomRange(60, 100);
                gains[7] = GameScreen2.randomRange(30, 60);
                break;
            // Heroes 3 and 4 get fixed gains every level. Any hero index above 4 gets no gains at
            // all.
            case 3:
                gains[0] = 20;
                gains[1] = 1;
                gains[2] = 8;
                gains[3] = 1;
                gains[4] = 20;
                gains[5] = 3;
                gains[6] = 50;
                gains[7] = 100;
                break;
            case 4:
                gains[0] = 6;
                gains[1] = 6;
                gains[2] = 6;
                gains[3] = 1;
                gains[4] = 80;
                gains[5] = 6;
                gains[6] = 80;
                gains[7] = 20;
        }

        maxHp[hero] += gains[0];
        currentDefense[hero] += gains[1];
        attack[hero] += gains[2];
        agility2[hero] += gains[3];
        attackValues[hero] += gains[4];
        agility[hero] += gains[5];
        hitRate[hero] += gains[6];
        critRate[hero] += gains[7];
        // Each stat is clamped to its own range, for example maxHp to 1..9999, attack to 0..999
        // and hitRate to 1..10000. At level 99, a further level-up still adds stats up to these
        // caps.
        if(maxHp[hero] > 9999) {
            maxHp[hero] = 9999;
        } else if(maxHp[hero] < 1) {
            maxHp[hero] = 1;
        }

        if(currentDefense[hero] > 9999) {
            currentDefense[hero] = 9999;
        } else if(currentDefense[hero] < 0) {
            currentDefense[hero] = 0;
        }

        if(attack[hero] > 999) {
            attack[hero] = 999;
        } else if(attack[hero] < 0) {
            attack[hero] = 0;
        }

        if(agility2[hero] > 999) {
            agility2[hero] = 999;
        } else if(agility2[hero] < 0) {
            agility2[hero] = 0;
        }

        if(attackValues[hero] > 6000) {
            attackValues[hero] = 6000;
        } else if(attackValues[hero] < 0) {
            attackValues[hero] = 0;
        }

        if(hitRate[hero] > 10000) {
            hitRate[hero] = 10000;
        } else if(hitRate[hero] < 1) {
            hitRate[hero] = 1;
        }

        if(agility[hero] > 900) {
            agility[hero] = 900;
        } else if(agility[hero] < 1) {
            agility[hero] = 1;
        }

        if(critRate[hero] > 10000) {
            critRate[hero] = 10000;
        } else if(critRate[hero] < 1) {
            critRate[hero] = 1;
        }

        if(expCurrent[hero] > 1000000) {
            expCurrent[hero] = 1000000;
        } else if(expCurrent[hero] < 0) {
            expCurrent[hero] = 0;
        }

        if(dropCounts[hero] > 99) {
            dropCounts[hero] = 99;
        } else if(dropCounts[hero] < 0) {
            dropCounts[hero] = 0;
        }

        // Skills unlocked at fixed levels
        switch(hero) {
            // Equality tests mean a skill is granted only by the level-up that reaches that exact
            // level. A level set any other way never triggers it.
            case 0:
                if(dropCounts[hero] == 10) {
                    learnSkill(0, 14, false, 1);
                } else if(dropCounts[hero] == 20) {
                    learnSkill(0, 6, false, 2);
                } else if(dropCounts[hero] == 30) {
                    learnSkill(0, 15, false, 3);
                } else if(dropCounts[hero] == 38) {
                    learnSkill(0, 16, false, 4);
                }
                break;
            case 1:
                if(dropCounts[hero] == 12) {
                    learnSkill(1, 8, false, 2);
                }
                break;
            case 2:
                if(dropCounts[hero] == 25) {
                    learnSkill(2, 19, false, 3);
                } else if(dropCounts[hero] == 33) {
                    learnSkill(2, 18, false, 4);
                }
        }

        // baseAttack acts as the current value against maxHp, and defenseValues against
        // currentDefense. A level-up refills both, while swapEquip lowers them to the maximum but
        // never raises them.
        baseAttack[hero] = maxHp[hero];
        defenseValues[hero] = currentDefense[hero];
    }

    /**
     * Builds a one-column, non-navigable text box, centred on both axes. The text wraps at width
     * 150 and the box is 200 wide. Returns null when checkpoint4 does not match.
     */
    private static ItemGrid createTextGrid(String text)
    {
        if(checkpoint4 != GuardTable.keys[4]) {
            return null;
        }

        String[] lines = GameScreen2.wrapText(text, 150);
        ItemGrid grid;
        (grid = new ItemGrid(null, lines, 20, 20, lines.length, 1, 200)).centerY();
        grid.centerX();
        grid.navigable = false;
        grid.activate();
        return grid;
    }

    // One time in ten, puts the actor into a random state
    private static void triggerIfReady(Actor actor, int index) {
        if(guardKey5 != GuardTable.keys[5]) {
            return;
        }

        int effect = 0;
        // nextInt may be negative, but a remainder of zero counts for either sign, so the chance
        // is about one in ten.
        if(GameScreen2.random.nextInt() % 10 == 0) {
            // The remainder lies between -3 and 3, so abs plus one gives 1 to 4. These map to
            // states 3, 1, 2 and 4 in that order.
            effect = Math.abs(GameScreen2.random.nextInt() % 4) + 1;
        }

        switch(effect) {
            case 1:
                actor.setDirection(3);
                return;
            case 2:
                actor.setDirection(1);
                return;
            case 3:
                actor.setDirection(2);
                return;
            case 4:
                actor.setDirection(4);
                break;
            default:
                return;
        }
    }

    /**
     * Returns the first row whose column 0 equals key, or -1 if none does. Every row needs at
     * least one element.
     */
    private static int findRow(int[][] table, int key) {
        if(checkpoint3 != GuardTable.keys[3]) {
            return 0;
        }

        for(int row = 0; row < table.length; ++row) {
            if(table[row][0] == key) {
                return row;
            }
        }

        return -1;
    }

    // Takes off the item in the slot (removing its bonuses) and puts on the bag item, if any
    private void swapEquip(int hero, int bagIndex, int slot) {
        if(checkpoint2 != GuardTable.keys[2]) {
            return;
        }

        if(equipTable[hero][slot][0] != -1) {
            maxHp[hero] -= equipTable[hero][slot][6];
            currentDefense[hero] -= equipTable[hero][slot][7];
            attack[hero] -= equipTable[hero][slot][8];
            agility2[hero] -= equipTable[hero][slot][9];
            agility[hero] -= equipTable[hero][slot][10];
            hitRate[hero] -= equipTable[hero][slot][11];
            attackValues[hero] -= equipTable[hero][slot][12];
            critRate[hero] -= equipTable[hero][slot][13];
            int count;
            // The trigger records are read again here, so removal undoes exactly what equipping
            // added only if the getMapTile3 data is unchanged between the two.
            if((count = equipTable[hero][slot][3]) > 0) {
                for(int index = 0; index < count; ++index) {
                    int trigger;
                    if((trigger = triggerMapB[hero][slot][index]) >= 0) {
                        int type = GameScreen2.getMapTile3(trigger, 2);
                        int amount = GameScreen2.getMapTile3(trigger, 4);
                        int extra = GameScreen2.getMapTile3(trigger, 5);
                        // In a trigger type, the tens digit picks the stat that gets amount and
                        // the units digit picks the stat that gets extra. The digits 1 to 8 follow
                        // the column order above: 1 is maxHp, 2 currentDefense, 3 attack, 4
                        // agility2, 5 agility, 6 hitRate, 7 attackValues and 8 critRate. For
                        // example, 56 adds amount to agility and extra to hitRate. A type not
                        // listed changes nothing.
                        switch(type) {
                            case 10:
                                maxHp[hero] -= amount;
                                break;
                            case 12:
                                maxHp[hero] -= amount;
                                currentDefense[hero] -= extra;
                                break;
                            case 13:
                                maxHp[hero] -= amount;
                                attack[hero] -= extra;
                                break;
                            case 14:
                                maxHp[hero] -= amount;
                                agility2[hero] -= extra;
                                break;
                            case 15:
                                maxHp[hero] -= amount;
                                agility[hero] -= extra;
                                break;
                            case 16:
                                maxHp[hero] -= amount;
                                hitRate[hero] -= extra;
                                break;
                            case 17:
                                maxHp[hero] -= amount;
                                attackValues[hero] -= extra;
                                break;
                            case 18:
                                maxHp[hero] -= amount;
                                critRate[hero] -= extra;
                                break;
                            case 20:
                                currentDefense[hero] -= amount;
                                break;
                            case 23:
                                currentDefense[hero] -= amount;
                                attack[hero] -= extra;
                                break;
                            case 24:
                                currentDefense[hero] -= amount;
                                agility2[hero] -= extra;
                                break;
                            case 25:
                                currentDefense[hero] -= amount;
                                agility[hero] -= extra;
                                break;
                            case 26:
                                currentDefense[hero] -= amount;
                                hitRate[hero] -= extra;
                                break;
                            case 27:
                                currentDefense[hero] -= amount;
                                attackValues[hero] -= extra;
                                break;
                            case 28:
                                currentDefense[hero] -= amount;
                                critRate[hero] -= extra;
                                break;
                            case 30:
                                attack[hero] -= amount;
                                break;
                            case 34:
                                attack[hero] -= amount;
                                agility2[hero] -= extra;
                                break;
                            case 35:
                                attack[hero] -= amount;
                                agility[hero] -= extra;
                                break;
                            case 36:
                                attack[hero] -= amount;
                                hitRate[hero] -= extra;
                                break;
                            case 37:
                                attack[hero] -= amount;
                                attackValues[hero] -= extra;
                                break;
                            case 38:
                                attack[hero] -= amount;
                                critRate[hero] -= extra;
                                break;
                            case 40:
                                agility2[hero] -= amount;
                                break;
                            case 45:
                                agility2[hero] -= amount;
                                agility[hero] -= extra;
                                break;
                            case 46:
                                agility2[hero] -= amount;
                                hitRate[hero] -= extra;
                                break;
                            case 47:
                                agility2[hero] -= amount;
                                attackValues[hero] -= extra;
                                break;
                            case 48:
                                agility2[hero] -= amount;
                                critRate[hero] -= extra;
                                break;
                            case 50:
                                agility[hero] -= amount;
                                break;
                            case 56:
                                agility[hero] -= amount;
                                hitRate[hero] -= extra;
                                break;
                            case 57:
                                agility[hero] -= amount;
                                attackValues[hero] -= extra;
                                break;
                            case 58:
                                agility[hero] -= amount;
                                critRate[hero] -= extra;
                                break;
                            case 60:
                                hitRate[hero] -= amount;
                                break;
                            case 67:
                                hitRate[hero] -= amount;
                                attackValues[hero] -= extra;
                                break;
                            case 68:
                                hitRate[hero] -= amount;
                                critRate[hero] -= extra;
                                break;
                            case 70:
                                attackValues[hero] -= amount;
                                break;
                            case 78:
                                attackValues[hero] -= amount;
                                critRate[hero] -= extra;
                                break;
                            case 80:
                                critRate[hero] -= amount;
                        }
                    }
                }
            }

            // The slot is wiped only after its triggers have been read, so the order of these
            // steps matters.
            for(int index = 0; index < equipTable[hero][slot].length; ++index) {
                equipTable[hero][slot][index] = -1;
            }

            for(int index = 0; index < triggerMapB[hero][slot].length; ++index) {
                triggerMapB[hero][slot][index] = -1;
            }
        }

        // The bag row is copied, not moved, and the bag entry is left in place. Bag rows must be
        // no longer than the slot arrays they are copied into.
        if(bagIndex != -1) {
            for(int index = 0; index < equipBag[bagIndex].length; ++index) {
                equipTable[hero][slot][index] = equipBag[bagIndex][index];
            }

            for(int index = 0; index < equipBagCounts[bagIndex].length; ++index) {
                triggerMapB[hero][slot][index] = equipBagCounts[bagIndex][index];
            }

            maxHp[hero] += equipTable[hero][slot][6];
            currentDefense[hero] += equipTable[hero][slot][7];
            attack[hero] += equipTable[hero][slot][8];
            agility2[hero] += equipTable[hero][slot][9];
            agility[hero] += equipTable[hero][slot][10];
            hitRate[hero] += equipTable[hero][slot][11];
            attackValues[hero] += equipTable[hero][slot][12];
            critRate[hero] += equipTable[hero][slot][13];
            int count;
            if((count = equipTable[hero][slot][3]) > 0) {
                for(int index = 0; index < count; ++index) {
                    int trigger;
                    if((trigger = triggerMapB[hero][slot][index]) >= 0) {
                        int type = GameScreen2.getMapTile3(trigger, 2);
                        int amount = GameScreen2.getMapTile3(trigger, 4);
                        int extra = GameScreen2.getMapTile3(trigger, 5);
                        switch(type) {
                            case 10:
                                maxHp[hero] += amount;
                                break;
                            case 12:
                                maxHp[hero] += amount;
                                currentDefense[hero] += extra;
                                break;
                            case 13:
                                maxHp[hero] += amount;
                                attack[hero] += extra;
                                break;
                            case 14:
                                maxHp[hero] += amount;
                                agility2[hero] += extra;
                                break;
                            case 15:
                                maxHp[hero] += amount;
                                agility[hero] += extra;
                                break;
                            case 16:
                                maxHp[hero] += amount;
                                hitRate[hero] += extra;
                                break;
                            case 17:
                                maxHp[hero] += amount;
                                attackValues[hero] += extra;
                                break;
                            case 18:
                                maxHp[hero] += amount;
                                critRate[hero] += extra;
                                break;
                            case 20:
                                currentDefense[hero] += amount;
                                break;
                            case 23:
                                currentDefense[hero] += amount;
                                attack[hero] += extra;
                                break;
                            case 24:
                                currentDefense[hero] += amount;
                                agility2[hero] += extra;
                                break;
                            case 25:
                                currentDefense[hero] += amount;
                                agility[hero] += extra;
                                break;
                            case 26:
                                currentDefense[hero] += amount;
                                hitRate[hero] += extra;
                                break;
                            case 27:
                                currentDefense[hero] += amount;
                                attackValues[hero] += extra;
                                break;
                            case 28:
                                currentDefense[hero] += amount;
                                critRate[hero] += extra;
                                break;
                            case 30:
                                attack[hero] += amount;
                                break;
                            case 34:
                                attack[hero] += amount;
                                agility2[hero] += extra;
                                break;
                            case 35:
                                attack[hero] += amount;
                                agility[hero] += extra;
                                break;
                            case 36:
                                attack[hero] += amount;
                                hitRate[hero] += extra;
                                break;
                            case 37:
                                attack[hero] += amount;
                                attackValues[hero] += extra;
                                break;
                            case 38:
                                attack[hero] += amount;
                                critRate[hero] += extra;
                                break;
                            case 40:
                                agility2[hero] += amount;
                                break;
                            case 45:
                                agility2[hero] += amount;
                                agility[hero] += extra;
                                break;
                            case 46:
                                agility2[hero] += amount;
                                hitRate[hero] += extra;
                                break;
                            case 47:
                                agility2[hero] += amount;
                                attackValues[hero] += extra;
                                break;
                            case 48:
                                agility2[hero] += amount;
                                critRate[hero] += extra;
                                break;
                            case 50:
                                agility[hero] += amount;
                                break;
                            case 56:
                                agility[hero] += amount;
                                hitRate[hero] += extra;
                                break;
                            case 57:
                                agility[hero] += amount;
                                attackValues[hero] += extra;
                                break;
                            case 58:
                                agility[hero] += amount;
                                critRate[hero] += extra;
                                break;
                            case 60:
                                hitRate[hero] += amount;
                                break;
                            case 67:
                                hitRate[hero] += amount;
                                attackValues[hero] += extra;
                                break;
                            case 68:
                                hitRate[hero] += amount;
                                critRate[hero] += extra;
                                break;
                            case 70:
                                attackValues[hero] += amount;
                                break;
                            case 78:
                                attackValues[hero] += amount;
                                critRate[hero] += extra;
                                break;
                            case 80:
                                critRate[hero] += amount;
                        }
                    }
                }
            }
        }

        // Unlike levelUp, no stat is clamped here. Only the current values are lowered so they do
        // not exceed the new maximums.
        if(baseAttack[hero] > maxHp[hero]) {
            baseAttack[hero] = maxHp[hero];
        }

        if(defenseValues[hero] > currentDefense[hero]) {
            defenseValues[hero] = currentDefense[hero];
        }

    }

    /**
     * Lists the eight equipment slots of pageHero, with a placeholder label for empty slots.
     * Each hero's equipTable must have at least eight slots. The grid sits at 0,0 because
     * auto-centring is turned off.
     */
    private void openEquipMenu() {
        if(guardKey5 != GuardTable.keys[5]) {
            return;
        }

        String[] names = new String[8];

        for(int slot = 0; slot < names.length; ++slot) {
            if(equipTable[pageHero][slot][0] < 0) {
                names[slot] = "未装备";
            } else {
                names[slot] = GameScreen2.textLines4[equipTable[pageHero][slot][0]];
            }
        }

        equipListMenu = new ItemGrid(null, names, 0, 0, names.length, 1, 88);
        equipListMenu.autoCenter = false;
        equipListMenu.activate();
    }

    /**
     * Sets up a hero page for the party: partyIds holds the party's hero ids with their
     * heads in roleIcons, slotIcons the eight equipment-slot icons, and the first party member
     * is shown. Page 0 is the status page and opens state 34; for page 1 (equipment) and page 2
     * (skills) the caller builds the page's list and sets its state.
     */
    private void openHeroPage(int page) {
        partyIds = new int[party.size()];
        roleIcons = new Image[party.size()];
        for (int i = 0; i < partyIds.length; i++) {
            partyIds[i] = ((Actor) party.elementAt(i)).id;
            roleIcons[i] = actorClass.getImage("/frtou" + partyIds[i] + ".png");
        }
        slotIcons = GameScreen2.splitImage(GameScreen2.loadImage("/slot.png"), 14, 14);
        pageIndex = 0;
        pageHero = partyIds[0];
        if (page == 0) {
            state = 34;
        }
    }

    /**
     * Opens the skill page (state 45) on the first party member, or, when it is already open,
     * rebuilds the shown hero's skill list after a skill was used or forgotten.
     */
    private void showSkillMenu() {
        if (skillMenu2 == null) {
            openHeroPage(2);
        }
        skillHero = partyIds[pageIndex];
        skillMenu2 = new ItemGrid(null, buildSkillNames(skillHero), 2, 40, 5, 1, 238);
        skillMenu2.activate();
        state = 45;
    }

    /** One label per skill slot of the hero: the skill's name and level, or "无" for a free slot. */
    private String[] buildSkillNames(int hero) {
        String[] names = new String[skillIds[hero].length];
        for (int i = 0; i < names.length; i++) {
            if (skillIds[hero][i] < 0) {
                names[i] = "无";
            } else {
                // The level is the use count over 30, as learnSkill stores it.
                names[i] = new StringBuffer().append(GameScreen2.textLines8[skillIds[hero][i]]).append("  ")
                        .append(skillPower[hero][i] / 30).append("级").toString();
            }
        }
        return names;
    }

    /**
     * The occupied rows (column 0 not negative) of a bag, copied in bag order, or null when there
     * are none. The equipment bag keeps its rows packed at the front, so there a list index is
     * also the bag row.
     */
    private int[][] copyRows(int[][] bag) {
        int n = 0;
        for (int i = 0; i < bag.length; i++) {
            if (bag[i][0] >= 0) {
                n++;
            }
        }
        if (n == 0) {
            return null;
        }
        int[][] rows = new int[n][];
        for (int i = 0, k = 0; i < bag.length; i++) {
            if (bag[i][0] >= 0) {
                rows[k] = new int[bag[i].length];
                System.arraycopy(bag[i], 0, rows[k++], 0, bag[i].length);
            }
        }
        return rows;
    }

    /**
     * Uses the item chosen in the item list on the hero picked in heroSelectMenu (pageHero),
     * or on all six heroes for a whole-party item (category 1): item columns 4 and 5 restore HP
     * and MP up to the maximums. One item is used up, the list is rebuilt and the gain is shown.
     * As in battle, a fallen hero (aliveFlags2) takes no item: none is spent on one, and a
     * whole-party item skips the fallen.
     */
    private void useItemOnHero() {
        int id = equipStats[selectedItemIndex][0];
        int hp = GameScreen2.getMapTile3(id, 4);
        int mp = GameScreen2.getMapTile3(id, 5);
        boolean all = GameScreen2.getMapTile3(id, 1) == 1;
        if (!all && aliveFlags2[pageHero]) {
            state = 27;
            equipList.activate();
            return;
        }
        for (int i = 0; i < 6; i++) {
            if ((all || i == pageHero) && !aliveFlags2[i]) {
                baseAttack[i] += hp;
                if (baseAttack[i] > maxHp[i]) {
                    baseAttack[i] = maxHp[i];
                }
                defenseValues[i] += mp;
                if (defenseValues[i] > currentDefense[i]) {
                    defenseValues[i] = currentDefense[i];
                }
            }
        }
        removeItem(id, 1, false);
        buildItemMenu();
        state = 27;
        StringBuffer text = new StringBuffer().append("提示:\n").append(all ? "全体" : BattleUtil.heroNames[pageHero]);
        if (hp != 0) {
            text.append("生命+").append(hp);
        }
        if (mp != 0) {
            text.append("法力+").append(mp);
        }
        showMessage(text.toString(), 2000);
        equipList.activate();
    }

    /** Draws a number (HP and MP in battle, the gold in the item list) in white, outlined in black. */
    private void drawScore(Graphics g, String s, int x, int y) {
        GameScreen2.drawOutlinedText(g, s, x, y, 0, 0xffffff, true);
    }

    static String formatTenths(int value, int digits) {
        if (checkpoint6 != GuardTable.codes[6]) return null;
        boolean negative = false;
        int abs;
        // Dividing by 10 drops the last digit first, so the text shows value/100 to one decimal.
        // For example, 1234 gives "12.3", 5 gives "0.0" and -57 gives "-0.5".
        if ((abs = value / 10) < 0) {
            negative = true;
            abs = -abs;
        }
        StringBuffer buf;
        (buf = new StringBuffer()).append(abs);
        // Pad to at least two digits so the point always has a digit before it.
        while (buf.length() <= 1) {
            buf.insert(0, '0');
        }
        buf.insert(buf.length() - 1, '.');
        if (negative) {
            buf.insert(0, '-');
        }
        return buf.toString();
    }

    static boolean isSellable(int heroIndex) {
        if (guardKey0 != GuardTable.codes[0]) return false;
        int[] array;
        // A hero whose kind is in this list is never sellable.
        for (int i = 0, length = (array = new int[]{20, 26, 29, 36, 39, 47, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64}).length; i < length; i++) {
            if (array[i] == heroes[heroIndex].kind) {
                return false;
            }
        }
        return true;
    }

    private boolean hasMaterials() {
        if (guardKey0 != GuardTable.codes[0]) return false;
        for (int i = 0; i < itemBag.length; i++) {
            if (itemBag[i][1] > 0) {
                // Rows are [item id, count], and only categories 0 and 1 count here.
                if (GameScreen2.getMapTile3(itemBag[i][0], 1) == 0 || GameScreen2.getMapTile3(itemBag[i][0], 1) == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    private void openMaterialMenu() {
        if (checkpoint4 != GuardTable.codes[4]) return;
        String[] array = null;
        int n = 0;
        for (int i = 0; i < itemBag.length; i++) {
            if (itemBag[i][1] > 0) {
                if (GameScreen2.getMapTile3(itemBag[i][0], 1) == 0 || GameScreen2.getMapTile3(itemBag[i][0], 1) == 9 || GameScreen2.getMapTile3(itemBag[i][0], 1) == 1) {
                    n++;
                }
            }
        }
        // The first pass sizes the arrays exactly and the second fills them in the same order, so
        // array and materialIds stay aligned.
        array = new String[n];
        materialIds = new int[n];
        for (int j = 0, k = 0; j < itemBag.length; j++) {
            if (itemBag[j][1] > 0) {
                if (GameScreen2.getMapTile3(itemBag[j][0], 1) == 0 || GameScreen2.getMapTile3(itemBag[j][0], 1) == 9 || GameScreen2.getMapTile3(itemBag[j][0], 1) == 1) {
                    array[k] = new StringBuffer().append(GameScreen2.textLines6[itemBag[j][0]]).append(" ×").append(itemBag[j][1]).toString();
                    materialIds[k] = itemBag[j][0];
                    k++;
                }
            }
        }
        // materialIds[0] needs at least one matching row. hasMaterials returning true guarantees
        // one, because its categories 0 and 1 are a subset of the 0, 9 and 1 counted here.
        BattleUtil.previewItem(materialIds[0]);
        skillMenu = new ItemGrid(null, array, 30, GameScreen2.screenHeight - 125, 5, 1, 140);
        skillMenu.activate();
        skillMenu.navigable = true;
        state = 32;
    }

    private static String padNumber(int number, int width) {
        if (checkpoint4 != GuardTable.codes[4]) return null;
        String text = new StringBuffer().append(number).append("").toString();
        // Left-pad with spaces to four characters, so 7 becomes "   7". Numbers of four or more
        // characters come back unchanged.
        for (int i = 0; i < 4 - new StringBuffer().append("").append(number).toString().length(); i++) {
            text = new StringBuffer().append(" ").append(text).toString();
        }
        return text;
    }

    private static String[] buildMaterialText(int itemId) {
        if (checkpoint3 != GuardTable.codes[3]) return null;
        String text = "材料需求\n";
        // Only the first recipe producing itemId is listed. With no match, the text is just the
        // header line.
        for (int i = 0; i < Flags.recipeItems.length; i++) {
            if (Flags.recipeItems[i] == itemId) {
                int j = 0;
                int length;
                for (length = Flags.ingredientIds[i].length; j < length; j++) {
                    text = new StringBuffer().append(new StringBuffer().append(text).append(GameScreen2.textLines6[Flags.ingredientIds[i][j]]).toString()).append(Flags.ingredientAmounts[i][j]).append("个\n").toString();
                }
                break;
            }
        }
        return GameScreen2.wrapText(text, 100);
    }

    private int minCraftCount(int recipe) {
        if (guardKey7 != GuardTable.codes[7]) return 0;
        int n2 = 0;
        boolean b2 = false;
        int[] array = new int[Flags.ingredientIds[recipe].length];
        for (int i = 0; i < Flags.ingredientIds[recipe].length; i++) {
            // This uses integer division, so owning 7 of an ingredient that needs 3 allows 2
            // crafts.
            array[i] = countOwned(Flags.ingredientIds[recipe][i]) / Flags.ingredientAmounts[recipe][i];
        }
        // The result is the smallest quotient, so ingredients allowing 2 and 5 crafts give 2. The
        // recipe must list at least one ingredient, and every amount must be non-zero.
        int n3 = array[0];
        for (int j = 1; j < array.length; j++) {
            if (array[j] < n3) {
                n3 = array[j];
            }
        }
        n2 = (n3);
        return n3;
    }

    private int countOwned(int itemId) {
        if (checkpoint4 != GuardTable.codes[4]) return 0;
        int n = 0;
        boolean b2 = false;
        int kind;
        int index;
        // The item's category selects which bag holds its count. Categories not listed here count
        // as 0.
        switch (kind = GameScreen2.getMapTile3(itemId, 1)) {
            case 0:
            case 1:
            case 5:
            case 6:
            case 7:
            case 9:
                // A negative slot from findSlot is treated as not held.
                if ((index = GameScreen.findSlot(itemBag, itemId)) >= 0) {
                    n = (itemBag[index][1]);
                    break;
                }
                n = (0);
                break;

            case 2:
            case 4:
                if ((index = GameScreen.findSlot(listF, itemId)) >= 0) {
                    n = (listF[index][1]);
                    break;
                }
                n = (0);
                break;
            case 3:
                if ((index = GameScreen.findSlot(gemBag, itemId)) >= 0) {
                    n = (gemBag[index][1]);
                    break;
                }
                n = (0);
                break;
            case 8:
                if ((index = GameScreen.findSlot(materialCounts, itemId)) >= 0) {
                    n = (materialCounts[index][1]);
                    break;
                }
                n = (0);
                break;
        }
        return n;
    }

    private void openCraftMenu() {
        if (guardKey5 != GuardTable.codes[5]) return;
        String[] array = null;
        craftRecipeIndex = null;
        int i = 0;
        for (int j = 0; j < Flags.recipeLearned.length; j++) {
            if (Flags.recipeLearned[j]) ++i;
        }

        if (i != 0) {
            array = new String[i];
            craftRecipeIndex = new int[i];
            for (int k = 0, n = 0; k < Flags.recipeLearned.length; k++) {
                if (Flags.recipeLearned[k]) {
                    craftRecipeIndex[n] = k;
                    array[n] = GameScreen2.textLines6[Flags.recipeItems[k]];
                    ++n;
                }
            }

            // craftRecipeIndex maps each menu row to its recipe index, so it stays parallel to
            // array.
            craftMenu = new ItemGrid(null, array, 0, 0, 11, 1, 100);
            craftMenu.activate();
            // Preload the needs for the first row.
            ingredientNeeds = GameScreen.buildMaterialText(Flags.recipeItems[craftRecipeIndex[0]]);
            // craftCost holds how many of the finished item are already owned.
            craftCost = countOwned(Flags.recipeItems[craftRecipeIndex[0]]);
            minCraft = minCraftCount(craftRecipeIndex[0]);
            state = 59;
            return;
        }

        showMessage("提示:\n不会合成", 3000);
        chooseMenu.activate();
    }

    private void applyEquipEffect(int slot) {
        if (guardCode1 != GuardTable.codes[1]) {
            return;
        }
        int freeIndex = -1;
        for (int i = 0; i < equipBag.length; i++) {
            // A negative id in column 0 marks a free row.
            if (equipBag[i][0] < 0) {
                freeIndex = i;
                break;
            }
        }

        // When every row is taken, nothing is copied.
        if (freeIndex >= 0) {
            // Copy the 14 columns of the equipped slot, including the stat columns 6 to 13 read by
            // describeStat.
            for (int j = 0; j < 14; j++) equipBag[freeIndex][j] = equipTable[pageHero][slot][j];

            for (int k = 0; k < equipBagCounts[freeIndex].length; k++) equipBagCounts[freeIndex][k] = triggerMapB[pageHero][slot][k];

        }
    }

    private String describeStat(int stat) {
        if (guardKey0 != GuardTable.codes[0]) return null;
        int n = 0;
        // The preview is the current stat plus the candidate's stat and bonus, minus the equipped
        // item's stat and bonus. For example, attack 50 with candidate 12 and equipped 8 gives
        // "54".
        if (equipIndexMap[recipePicker.getSelectedIndex()] + bonusSum(0, stat) >= 0) {
            n = 0 + equipBag[equipIndexMap[recipePicker.getSelectedIndex()]][stat + 6] + bonusSum(0, stat);
        }
        if (0 <= equipTable[pageHero][equipListMenu.getSelectedIndex()][0] + bonusSum(1, stat)) {
            n -= equipTable[pageHero][equipListMenu.getSelectedIndex()][stat + 6] + bonusSum(1, stat);
        }

        // Stats 0 to 7 map to columns 6 to 13, and stats 5 to 7 are shown through formatTenths.
        switch (stat) {
            case 0: {
                return new StringBuffer().append(maxHp[pageHero] + n).append("").toString();
            }
            case 1: {
                return new StringBuffer().append(currentDefense[pageHero] + n).append("").toString();
            }
            case 2: {
                return new StringBuffer().append(attack[pageHero] + n).append("").toString();
            }
            case 3: {
                return new StringBuffer().append(agility2[pageHero] + n).append("").toString();
            }
            case 4: {
                return new StringBuffer().append(agility[pageHero] + n).append("").toString();
            }
            case 5: {
                return formatTenths(hitRate[pageHero] + n, 1);
            }
            case 6: {
                return formatTenths(attackValues[pageHero] + n, 1);
            }
            case 7: {
                return formatTenths(critRate[pageHero] + n, 1);
            }
            default: {
                return "";
            }
        }
    }

    private int statColor(int stat) {
        if (guardKey0 != GuardTable.codes[0]) return 0;
        int n2 = 0;
        // A negative map entry means no candidate item, so any positive stat on the equipped item
        // is a loss and is shown red.
        if (equipIndexMap[recipePicker.getSelectedIndex()] < 0) {
            if (0 < equipTable[pageHero][equipListMenu.getSelectedIndex()][stat + 6]) {
                return 16711680;
            }

            return 0;
        } else if (equipBag[equipIndexMap[recipePicker.getSelectedIndex()]][stat + 6] + bonusSum(0, stat) > equipTable[pageHero][equipListMenu.getSelectedIndex()][stat + 6] + bonusSum(1, stat)) {
            n2 = 65280;
        } else if (equipBag[equipIndexMap[recipePicker.getSelectedIndex()]][stat + 6] + bonusSum(0, stat) == equipTable[pageHero][equipListMenu.getSelectedIndex()][stat + 6] + bonusSum(1, stat)) {
            n2 = 0;
        } else {
            n2 = 16711680;
        }

        return n2;
    }

    /**
     * Source 0 reads the candidate row in equipBag and its triggers in equipBagCounts. Any other
     * source reads the hero's equipped slot in equipTable and triggerMapB.
     */
    private int bonusSum(int source, int stat) {
        if (checkpoint2 != GuardTable.codes[2]) return 0;
        int n = 0;
        int length = 0;
        if (source == 0) {
            // Row 0 of recipePicker never contributes a bonus, whatever it maps to.
            if (recipePicker.getSelectedIndex() > 0) {
                length = equipBag[equipIndexMap[recipePicker.getSelectedIndex()]][0] < 0
                        ? 0
                        : GameScreen2.getMapTile2(equipBag[equipIndexMap[recipePicker.getSelectedIndex()]][0], 3);
            } else {
                length = 0;
            }
        } else {
            length = equipTable[pageHero][equipListMenu.getSelectedIndex()][0] < 0
                    ? 0
                    : GameScreen2.getMapTile2(equipTable[pageHero][equipListMenu.getSelectedIndex()][0], 3);
        }

        if (length == 0) {
            return 0;
        }

        for (int i = 0; i < length; i++) {
            boolean b2 = false;
            int n2;
            if (source == 0) {
                n2 = (equipBagCounts[equipIndexMap[recipePicker.getSelectedIndex()]][i]);
            } else {
                n2 = (triggerMapB[pageHero][equipListMenu.getSelectedIndex()][i]);
            }

            // Negative entries are empty trigger slots.
            if (n2 >= 0) {
                // The tens digit and the ones digit each name a stat (1-based) with its own bonus value.
                int n3 = GameScreen2.getMapTile3(n2, 2);
                int n4 = GameScreen2.getMapTile3(n2, 4);
                int n5 = GameScreen2.getMapTile3(n2, 5);
                int n6 = n3 / 10;
                int n7 = n3 % 10;
                // Because of the else, a code whose two digits name the same stat (11 for stat 0)
                // adds only n4. Code 13 adds n4 to stat 0 and n5 to stat 2.
                if (n6 == stat + 1) {
                    n += n4;
                }
                else if (n7 == stat + 1) {
                    n += n5;
                }
            }
        }

        return n;
    }

    private void drawColorBars(Graphics graphics, int startX, int startY) {
        if (checkpoint3 != GuardTable.codes[3]) return;
        boolean b = false;
        int n = 0;
        // This local hides super.padding. Here it holds the channel value for the row's marker,
        // while super.padding is the cell width.
        int padding = 0;

        for (int i = 0, y = startY; i < 4; i++, y += 22) {
            // Each row has 32 cells (j = 0, 8, ..., 248), each super.padding wide and 8 high, and
            // rows are 22 px apart.
            for (int j = 0, x = startX; j < 255; j += 8, x += super.padding) {
                switch (i) {
                    case 0: {
                        graphics.setColor(255 - j, 255 - j, 255 - j);
                        padding = super.alphaComponent;
                        break;
                    }
                    case 1: {
                        graphics.setColor(j, 0, 0);
                        padding = super.redComponent;
                        break;
                    }
                    case 2: {
                        graphics.setColor(0, j, 0);
                        padding = super.greenComponent;
                        break;
                    }
                    case 3: {
                        graphics.setColor(0, 0, j);
                        padding = super.blueComponent;
                        break;
                    }
                }

                graphics.fillRect(x, y, super.padding, 8);
            }

            // Anchor 20 is Graphics.TOP | Graphics.LEFT. A channel value of 128 places the marker
            // 16 cells, or 16 * super.padding px, past startX, then 2 px left and up.
            graphics.drawImage(
                    GameScreen.backgroundImage2,
                    startX + padding / 8 * super.padding - 2,
                    y - 2,
                    20);
        }
    }

    private void openTaskList() {
        if (guardKey0 != GuardTable.codes[0]) return;
        int n = 0;
        for (int i = 0; i < taskLines.length; i++) {
            if (taskLines[i].compareTo("") != 0) ++n;
        }

        if (n > 0) {
            String[] array = new String[n];
            // Pre-fill with empty strings. The count above also counts taskLines[0] when it is
            // non-empty, while the copy below starts at index 1, so the last slot can stay unset.
            // StringBuffer.append would write an unset slot as "null".
            for (int j = 0; j < array.length; j++) array[j] = "";

            // Index 0 is the heading, which is wrapped separately below.
            for (int k = 1, length = 0; k < taskLines.length; ++k) {
                if (taskLines[k].compareTo("") != 0) array[length++] = taskLines[k];
            }

            StringBuffer buf = new StringBuffer("");
            for (int i = 0; i < array.length; i++) {
                buf.append(array[i]);
                buf.append("\n");
            }

            mainQuests = GameScreen2.wrapText(taskLines[0], 215);
            sideQuests = GameScreen2.wrapText(buf.toString(), 215);
            scrollOffsetB = 0;
            state = 61;
            return;
        }

        showMessage("任务提示:当前没有任务", 12340);
        // chooseMenu is reactivated only when present.
        if (chooseMenu != null) {
            chooseMenu.activate();
        }
    }

    private void drawMarkers(Graphics graphics, int unitIndex, int enemyIndex) {
        if (guardKey5 != GuardTable.codes[5]) return;
        // Rebuild the positive and negative marker flags for this unit.
        if (unitIndex < 6) {
            for (int i = 0; i < 6; i++) {
                leftMarks[unitIndex][i] = false;

                if (enemyEffectSources[unitIndex][i] > 0) leftMarks[unitIndex][i] = true;

            }

            for (int j = 0; j < 6; j++) {
                rightMarks[unitIndex][j] = false;

                if (enemyEffectSources[unitIndex][j] < 0) rightMarks[unitIndex][j] = true;

            }

            // Right slots 6 and 7 come from the timers rather than from the signed sources.
            rightMarks[unitIndex][6] = false;
            if (enemyEffectTimers[unitIndex][6] > 0) rightMarks[unitIndex][6] = true;

            rightMarks[unitIndex][7] = false;
            if (enemyEffectTimers[unitIndex][7] > 0) rightMarks[unitIndex][7] = true;

        } else {
            for (int k = 0; k < 6; k++) {
                leftMarks[unitIndex][k] = false;

                if (heroEffectSources[unitIndex - 6][k] > 0) leftMarks[unitIndex][k] = true;

            }

            for (int i = 0; i < 6; i++) {
                rightMarks[unitIndex][i] = false;

                if (heroEffectSources[unitIndex - 6][i] < 0) rightMarks[unitIndex][i] = true;

            }

            rightMarks[unitIndex][6] = false;
            if (heroEffectTimers[unitIndex - 6][6] > 0) rightMarks[unitIndex][6] = true;

            rightMarks[unitIndex][7] = false;
            if (heroEffectTimers[unitIndex - 6][7] > 0) rightMarks[unitIndex][7] = true;

        }

        if (unitIndex < 6) {
            for (int j = 0; j < 6; j++) {
                if (!leftMarks[unitIndex][j]) continue;

                // Icons are skipped for an enemy whose aliveFlags2 entry is set.
                if (aliveFlags2[unitIndex]) continue;

                // Left icons form rows of three and right icons rows of four, 9 px apart, starting
                // 18 px above the top of the frame.
                GameScreen2.drawImageAt(
                        graphics,
                        (Image) GameScreen.effectList.elementAt(j),
                        enemies2[enemyIndex].positionX
                                - enemies2[enemyIndex].drawOffsetX
                                + 5
                                + 9 * (j % 3),

                        enemies2[enemyIndex].positionY
                                + enemies2[enemyIndex].drawOffsetY
                                - enemies2[enemyIndex].frameHeight
                                - 18 + 9 * (j / 3));

            }

            for (int k = 0; k < 8; k++) {
                if (!rightMarks[unitIndex][k]) continue;

                if (aliveFlags2[unitIndex]) continue;

                GameScreen2.drawImageAt(
                        graphics,
                        (Image) GameScreen.rightIcons.elementAt(k),
                        enemies2[enemyIndex].positionX
                                - enemies2[enemyIndex].drawOffsetX
                                + 5
                                + 9 * (k % 4),

                        enemies2[enemyIndex].positionY
                                + enemies2[enemyIndex].drawOffsetY
                                - enemies2[enemyIndex].frameHeight
                                - 18
                                + 9 * (k / 4));

            }

        } else if (unitIndex >= 6 && unitIndex < 9 && !heroes[unitIndex - 6].selected) {
            // A hero shows one icon per side, advancing to the next set flag on each call so
            // several effects take turns.
            int[] array = new int[3];
            int[] array2 = new int[3];

            for (int i = 0; i < 6; ++i) {
                if (leftMarks[unitIndex][i]) ++array[unitIndex - 6];
            }

            for (int j = 0; j < 8; ++j) {
                if (rightMarks[unitIndex][j]) ++array2[unitIndex - 6];
            }

            if (array[unitIndex - 6] > 0) {
                ++leftCursor[unitIndex];
                if (leftCursor[unitIndex] == 6) leftCursor[unitIndex] = 0;

                // Advance to the next set flag, wrapping around to the start.
                for (int n4 = leftCursor[unitIndex]; n4 < 6; ++n4) {
                    if (leftMarks[unitIndex][n4]) {
                        leftCursor[unitIndex] = n4;
                        break;
                    }

                    if (n4 == 5) n4 = -1;

                }

                if (leftCursor[unitIndex] >= 0 && !heroes[unitIndex - 6].selected) {
                    GameScreen2.drawImageAt(
                            graphics,
                            (Image) GameScreen.effectList.elementAt(leftCursor[unitIndex]),
                            heroes[unitIndex - 6].positionX - 9,
                            heroes[unitIndex - 6].positionY - heroes[unitIndex - 6].frameHeight - 9);
                }
            }

            if (array2[unitIndex - 6] > 0) {
                ++rightCursor[unitIndex];
                if (rightCursor[unitIndex] == 8) rightCursor[unitIndex] = 0;

                // This is the same wrap-around search over the eight right-hand slots, and the
                // count check above guarantees it stops.
                for (int n5 = rightCursor[unitIndex]; n5 < 8; ++n5) {
                    if (rightMarks[unitIndex][n5]) {
                        rightCursor[unitIndex] = n5;
                        break;
                    }

                    if (n5 == 7) n5 = -1;

                }

                if (rightCursor[unitIndex] >= 0) {
                    GameScreen2.drawImageAt(
                            graphics,
                            (Image) GameScreen.rightIcons.elementAt(rightCursor[unitIndex]),
                            heroes[unitIndex - 6].positionX + 1,
                            heroes[unitIndex - 6].positionY - heroes[unitIndex - 6].frameHeight - 9);
                }
            }
        }
    }

    public final void drawEdgeBar(Graphics g, int x, int y, int w) {
        if (checkpoint4 != GuardTable.codes[4]) return;
        // One extra tile covers the remainder. For w = 100, 5 tiles span x+6 to x+111, and the
        // clip cuts them back to w.
        int times = w / 21 + 1;

        g.setClip(x, y, w, 24);

        for (int i = 0; i < times; ++i) {
            g.drawImage(edgeImage, x + 6 + i * 21, y + 2, 0);
        }

        // Corners are drawn after the tiles so they cover the tile ends. The right corner starts 6
        // px before x + w.
        g.drawImage(cornerImage, x, y, 0);
        g.drawImage(cornerImage, x + w - 6, y, 0);
        // Restore the full-screen clip for later drawing.
        g.setClip(0, 0, screenWidth, screenHeight);
    }
}
