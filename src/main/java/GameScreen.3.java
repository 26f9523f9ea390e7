/*
 * Draws every screen of the game from the byte state field, in two passes inside paint. The first
 * pass is a base layer for the map scenes, the battle field, the shop marquee and a
 * message-sending notice. The second pass is an upper layer for the splash, prompts, cutscenes,
 * menus, dialogue, shops, status and ending screens. Other methods set the fields (ItemGrid menus,
 * images, counters, flags); paint reads them and also steps many per-frame counters such as
 * marquee offsets, fade alpha, shake frames, the dialog timer and scroll indices, so each repaint
 * advances those animations. Battle stats sit in static arrays indexed by unit id or hero slot, so
 * other classes can reach them. paint draws nothing unless checkpoint2 equals
 * GuardTable.values[2].
 */
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画面类：按当前状态绘制各个界面
 */
public final class GameScreen extends GameScreen2 implements Runnable, CommandListener {

	// ===== 当前游戏状态 =====
	private String levelName;                   // 关卡名称（状态11时显示在左上角）
	/**
	 * Read by both switches in paint: the first picks a base layer and the second an upper layer.
	 * States 21, 22, 24, 25, 26, 29 and 101 therefore draw the map first and then their own screen
	 * over it.
	 */
	private byte state;                         // 当前画面状态
	/**
	 * Checked when the timed dialog expires during battle painting: 30 opens the effect menu and
	 * 31 opens messageBox; any other value opens nothing.
	 */
	private byte pendingScreenState;            // 提示框结束后要激活菜单的画面状态
	static ImageLoader imageLoader;             // 图片加载器
	/**
	 * The map image and the map overlay are drawn only while this is non-null, even when a map
	 * size is set.
	 */
	static Image backgroundImage;               // 地图背景图

	// ===== 地图系统 =====
	private int tileWidth;                      // 地图宽度
	/**
	 * Together with tileWidth this acts as a loaded-map test: if either is 0, the map, actors,
	 * overlay and level name are all skipped. The letterbox bars and the state 11 icon are still
	 * drawn.
	 */
	private int tileHeight;                     // 地图高度
	/**
	 * Passed with the camera position plus shake jitter to mapView.render, which fills
	 * mapView.image; paint then blits that image at mapView.x and mapView.y.
	 */
	private byte[][] mapTiles;                  // 地图布局数据
	/**
	 * Drawn after the actors by drawMapOverlay with the same shake offsets, so overlay tiles cover
	 * the sprites and move with the shaken map.
	 */
	private byte[][] mapOverlay;                // 地图覆盖层
	/**
	 * Static, so every instance shares one camera position; the shake jitter is added only for
	 * rendering and is never written back here.
	 */
	private static int cameraX;                 // 视角X坐标
	private static int cameraY;                 // 视角Y坐标
	private MapView mapView;                    // 地图视图对象

	// ===== 特效系统 =====
	private int shakeCount;                     // 震屏总帧数
	/**
	 * Counts shaken frames; paint raises it once per map frame until it reaches shakeCount, after
	 * which the jitter is zero even though shaking is not cleared here.
	 */
	private int shakeElapsed;                   // 已进行的震屏帧数
	private boolean shaking;                    // 是否正在震屏
	/**
	 * In state 19 each black stripe is stateTimer*2 pixels wide, with one stripe every 20 pixels;
	 * at stateTimer 10 the stripes are 20 wide and cover the whole screen.
	 */
	private int stateTimer;                     // 转场计时器

	// ===== 图片资源 =====
	private Image bgImage;
	private Image bgImageAlt;
	/**
	 * State 0 shows bgImage while this is below 25, and bgImageAlt from 25 on or whenever bgImage
	 * is null.
	 */
	private int splashTimer;
	private Image imageBackground;
	private Image imageTiles;
	private Image centerImage;
	private Image buttonImage;
	private Image[] frameImages;
	private Image[] effectFrames;
	/**
	 * Right edge of the title bar animation in states 3 to 5: the clip runs from x 61 to
	 * frameTimer+12 and the second imageTiles copy is drawn at frameTimer, so raising it widens
	 * the revealed strip.
	 */
	private int frameTimer;
	/**
	 * Offsets for the two button images: the left one moves left from x 40 by menuUpTicks, and the
	 * mirrored right one moves right from x 183 by menuDownTicks.
	 */
	private int menuUpTicks;
	private int menuDownTicks;
	/**
	 * Index into frameImages for the icon drawn at (84, 224) on the title screen; it must stay
	 * below frameImages.length.
	 */
	private int iconFrame;
	/**
	 * Read in states 3 to 5 after frame 20 and in state 63: each row selects effectFrames[row[0]]
	 * and draws it at x row[1]+row[3], y row[2].
	 */
	private int[][] colorMap;                   // 每行：帧索引、X、Y、X偏移

	// ===== 对话 =====
	private static String[] messages;
	/**
	 * Painted over the battle screen and in state 22. During battle the timer below clears it; in
	 * state 22 it stays until something else replaces it.
	 */
	private ItemGrid dialog;                    // 临时提示框
	private boolean awaitingInput;              // 为真时先用黑色清屏
	private int dialogColor;                    // 对话文字颜色
	private static String[] dialogLines;        // 剧情对话文本
	/**
	 * Uses the same unit as GameScreen2.frameDelay, which is added to battleTick on each painted
	 * battle frame. For example, a delay of 100 with a duration of 1500 closes the box after 15
	 * frames.
	 */
	private int dialogDuration;                 // 提示框显示时长
	/**
	 * Elapsed display time of dialog; it returns to 0 when the dialog closes.
	 */
	private int battleTick;                     // 提示框已显示时间
	/**
	 * First dialogue line shown in state 21; at most two lines from this index are drawn, 25
	 * pixels apart.
	 */
	private int dialogLineIndex;                // 当前显示的对话行索引
	private Image dialogPortrait;               // 对话立绘
	/**
	 * Static image drawn 20 pixels in from the bottom-right corner in state 21.
	 */
	static Image backgroundImage2;              // 对话框右下角图标

	// ===== 列表 =====
	private ItemGrid choiceMenu;
	/**
	 * Frames the detail list in state 29. Its origin, cellWidth, columns and visibleRows size the
	 * panel at 25 pixels per row, and its selection picks the listEntries group to highlight.
	 */
	private ItemGrid listBox;
	private String[][] listEntries;
	/**
	 * Lines listed in state 29, drawn from detailScroll for at most listBox.visibleRows lines.
	 */
	private String[] detailLines;
	private int detailScroll;
	/**
	 * Index of the first line of the selected group. The highlight bar sits on this row, and the
	 * next listEntries[selected].length lines from here are drawn in blue.
	 */
	private int detailSelected;

	// ===== 精灵系统 =====
	private static Vector actors;
	/**
	 * posX and posY are in pixels. Shifting right by 4 gives the 16-pixel tile shown after the
	 * level name, so posX 100 shows 6.
	 */
	private Actor player;

	// ===== 游戏数据 =====
	private int gold;                           // 玩家金币数量

	// ===== 介绍动画 =====
	private Image headerImage;
	/**
	 * Any other value leaves introY unchanged during the slide.
	 */
	private int introDir;                       // 0=上移，1=下移
	/**
	 * Vertical position of headerImage during the first 30 intro ticks. It moves by introStep once
	 * per painted frame, so the slide speed follows the paint rate.
	 */
	private int introY;
	private int introStep;
	/**
	 * Below 30 the header slides between 111-pixel black bands. From 30 on, the header rests at y
	 * 80 and the bands open 3 pixels per tick from the centre.
	 */
	private int introTicks;
	private int introFrame;
	/**
	 * Particles are drawn only when introFrame is above 3 and this is above 0, and only after the
	 * slide phase.
	 */
	private int introMode;
	private Image effectImage;

	// ===== 粒子系统 =====
	private int[] particleX;
	private int[] particleY;
	private int[] particleKind;
	private int[] particleBaseX;                // 粒子复位X坐标
	private int[] particleBaseY;                // 粒子复位Y坐标

	/**
	 * Bars are drawn only when this is true and barHeight is at least 0; each bar is barHeight
	 * tall, one at the top and one at the bottom.
	 */
	private boolean doneFlag;                   // 是否绘制上下黑边
	private int barHeight;                      // 黑边高度

	/**
	 * These three arrays are indexed by hero slot (currentSlot) on the status screen, state 34.
	 */
	private int[] expCurrent;                   // 当前经验
	private int[] blockCounts;                  // 升级所需经验
	private int[] levels;                       // 等级

	// ===== 角色属性 =====
	private static int[] baseAttack;            // 当前生命
	/**
	 * Divisor of the HP bar ratio in the battle HUD, so it must be nonzero for every id shown
	 * there.
	 */
	static int[] maxHp;                         // 最大生命
	static int[] defenseValues;                 // 当前法术
	/**
	 * Divisor of the MP bar ratio in the battle HUD, so it must be nonzero for every id shown
	 * there.
	 */
	static int[] currentDefense;                // 最大法术
	private static int[] agility;               // 敏捷
	static int[] hitRate;                       // 命中
	static int[] attackValues;                  // 闪避
	static int[] critRate;                      // 暴击
	static int[] attack;                        // 攻击
	static int[] agility2;                      // 防御
	/**
	 * Element 0 is the enemy drawn in its attack pose while allyTarget is set, and the actor named
	 * in the action caption under hitMode.
	 */
	static int[] activeSlots;                   // 行动中的敌人索引
	/**
	 * Element 0 is the hero drawn in its action pose, and the actor named in the action caption
	 * when hitMode is false.
	 */
	static int[] critical;                      // 行动中的己方角色索引
	static int[] aliveQueue;
	/**
	 * Position of the target whose labels or damage are drawn over heroes; while it is -1 the
	 * confirmBox is painted.
	 */
	static int selectedIndex2;
	/**
	 * Position in enemies2, or in heroes while heroPhase is set, whose labels or damage are drawn
	 * in the enemyDefeatPending phase.
	 */
	static int focusIndex;
	static Fighter[] enemies2;
	static Fighter[] heroes;
	/**
	 * Indexed by enemy id: a true entry swaps the enemy's sprite for its dead image and skips that
	 * enemy's labels.
	 */
	static boolean[] aliveFlags2;               // 为真时绘制阵亡图
	private Image[] extraImages;
	private boolean allyTarget;
	private boolean heroTurnDone;
	static boolean battleActive2;
	private static boolean attackMode2;
	private static boolean enemyDefeatPending;
	private static boolean hitMode;
	static boolean enemyAttackMode;
	static boolean debugMode2;
	static int frameCount;
	static int[] chestFlags;
	static int monsterIndex;
	static int[] labelWidths;
	static int[] enemyDamage;                   // 显示在敌人身上的伤害
	static int[] heroDamage;                    // 显示在己方身上的伤害
	static int[] heroMpHeal;
	private int formationIndex;
	private boolean enemyPhase;
	private boolean heroPhase;
	/**
	 * When true, labels go over every living target instead of only the selected one.
	 */
	static boolean allSelected;
	/**
	 * Per-target label text. An empty string draws nothing; a non-empty one pushes the matching
	 * infoLabels line down by one largeFont height.
	 */
	static String[] itemNames;
	static String[] infoLabels;
	static boolean[] deadLabels;                // 为真时显示“闪开”
	/**
	 * Indexed by formationIndex, so it needs an entry for every index reached while labels show;
	 * the offset makes text move with the action frame.
	 */
	private int[] labelOffsets;                 // 按动作帧的文字纵向偏移
	private int hitCount;
	static int attackMode;
	static int targetMode;
	/**
	 * The value 999 switches label lookup in the enemyAttackMode branch from position to unit id,
	 * and suppresses the action caption.
	 */
	static int currentId;
	static int selectedSkillId;
	/**
	 * The value 999 makes the caption read 使用 with the item name from textLines6[selectedSkillId];
	 * any other value reads 释放 with the skill name from textLines8[currentId].
	 */
	private static int pendingSkill;
	Image[] arrowImages;                        // 上下箭头
	private Image cdImage;
	private Image frameImage;
	private Image barFrameA;
	private Image barFrameB;
	private Image goldIcon;                     // 金钱图标
	/**
	 * Rebuilt on every battle frame while hitMode or attackMode2 is set and currentId is not 999;
	 * drawn in the top strip whenever it is non-null.
	 */
	static String currentText;                  // 顶部显示的行动文本
	private boolean battleActive;
	byte[][] skillIds;
	private ItemGrid effect;
	private ItemGrid battleDialog;
	private ItemGrid messageBox;
	private ItemGrid confirmBox;
	/**
	 * In state 42, column 0 of each row is an item id used for the name and price. Columns 6 to 13
	 * are the HP, MP, attack, defence, agility, hit, dodge and crit values shown for the selected
	 * item.
	 */
	private int[][] effectTemplates;
	private int[][] materialRows;
	private int[][] cellRows;
	private int[][] tierRows;
	private int[][] costRows;
	/**
	 * Indexed [hero slot][equipment part][0]. A negative value means the part is empty; otherwise
	 * the value indexes textLines4. Parts 0, 1, 5 and 6 fill the left column of state 34, and
	 * parts 2, 3, 4 and 7 the right column.
	 */
	private int[][][] equipEffects;             // 各角色各部位装备
	/**
	 * While true, the battle HUD, unit slots, effect menu and portraits are skipped. Combined with
	 * colorCode above 10, it also floods the screen with colorValue.
	 */
	private boolean modalOpen;
	private int colorCode;
	private int colorValue;
	/**
	 * Index of the role icon boxed by a highlight panel in states 28, 34 and 45.
	 */
	private int topIndex;
	/**
	 * Hero slot whose name, stats and equipment fill states 28 and 34.
	 */
	private int currentSlot;
	private ItemGrid chooseMenu;
	private Image[] roleIcons;
	private Image[] tileImages;
	private String[] taskTextLines;
	private boolean taskTextScrollable;
	private int helpOffset;
	/**
	 * Reset to 10 (to 5 in states 37 and 59) when the text fits. Otherwise it drops by 2 per
	 * frame, so long text scrolls left through the bottom box.
	 */
	private int marqueeX;                       // 滚动文本X偏移
	private int[][] equipStats;
	private ItemGrid helpPanel;
	private int itemActionType;                 // 物品分页：道、装、材、石
	private ItemGrid itemListMenu;
	private ItemGrid armorMenu;
	private ItemGrid panelL;
	private ItemGrid accessoryMenu;
	private ItemGrid panelN;
	private ItemGrid helmetMenu;
	private ItemGrid bootsMenu;
	private ItemGrid detailMenu;
	private String marqueeText;
	private ItemGrid dialogMenu;
	private ItemGrid confirmMenu;
	private int[][] skillInfoTable;
	private ItemGrid infoMenu;
	private ItemGrid panelZ;
	private ItemGrid craftPanel;
	private ItemGrid auxEffect;
	private ItemGrid craftDialog;
	/**
	 * Hero slot used in state 45 for the name and for the skillIds row whose description is shown.
	 */
	private int craftSlot;
	private ItemGrid craftSubMenu;
	private ItemGrid skillDetailMenu;
	private ItemGrid skillConfirmMenu;
	private ItemGrid craftMenu;
	private int[] mergeIndices;
	private int craftResultY;                   // 可合成数量
	private int craftResultX;                   // 现有数量
	private String[] mergeLines;
	private ItemGrid buyMenu;
	private AudioPlayer audioPlayer;
	/**
	 * Set as a side effect of painting states 39 and 41: it takes column 1 of the selected row in
	 * the table chosen there, or 0 when nothing is selected.
	 */
	private int buyCount;
	/**
	 * Chooses the quantity table in state 39: 0, 1, 5, 6, 7 and 9 use materialRows; 2 and 4 use
	 * tierRows; 3 uses costRows; 8 uses cellRows. Other values draw no quantity line and leave
	 * buyCount unchanged.
	 */
	private int battleAction;
	/**
	 * Makes the same table choice as battleAction, for the sell screen in state 41.
	 */
	private int currentBag;
	/**
	 * Row in the chosen table; -1 shows 数量：0 and sets buyCount to 0.
	 */
	private int listResult2;
	/**
	 * Multiplied by the unit price in states 43 and 44; price 40 with quantity 3 prints 40× and 3
	 * =120.
	 */
	private int quantity;
	private ItemGrid itemMenu;
	private ItemGrid equipPurchaseMenu;
	private ItemGrid sellMenu;
	private ItemGrid sellItemMenu;
	private ItemGrid learnDialog;
	/**
	 * Maps list rows to item ids on the shop screens. States 39 to 42 index it by menu row, so it
	 * must be at least as long as the menu's item list.
	 */
	private int[] itemIds2;
	/**
	 * Frame counter for description scrolling in states 39, 41 and 45; scrollIndex moves only on
	 * multiples of 10.
	 */
	private int selectionX;
	/**
	 * Number of wrapped lines scrolled out of the description box: 22 pixels each in states 39 and
	 * 41, 25 pixels each in state 45.
	 */
	private int scrollIndex;
	private ItemGrid activeMenu;

	// ===== 渐变效果 =====
	private int fadeStep;
	/**
	 * Once true, a black block covers y 80 to 240 in states 50, 51 and 62.
	 */
	private boolean fadeDone;
	/**
	 * Alpha from 0 to 255, raised by 20 per fading frame and capped at 255, then shifted into the
	 * top byte of an ARGB colour for blitPixels. Starting from 0 it caps on the 13th frame: 12
	 * steps reach 240, and the next would be 260.
	 */
	private int fadeAlpha;
	private BattleOverlay effectLayer;
	private Image effectImage2;
	private Image[] effectImages;
	private int[] effectX;
	private int[] effectY;
	private ItemGrid battleMenu;
	private ItemGrid choiceA;
	private ItemGrid choiceB;
	private ItemGrid extraMenu;
	private Animation animator2;
	private Image introBg;
	/**
	 * Intro cutscene frame in state 2. Below 144 the intro background shows; from 131 to 144 the
	 * screen fades to black; above 211 it fades to white; below 145 black bars 30 pixels high
	 * frame the top and bottom.
	 */
	private int cutsceneFrame;
	private String[] mainQuests;                // 主线任务
	private String[] sideQuests;                // 支线任务
	private ItemGrid optionsMenu;
	/**
	 * Vertical offset added to each side quest line in state 61.
	 */
	private int scrollOffsetB;
	private String[] helpLines;
	/**
	 * Vertical offset of the help lines in states 6 and 7.
	 */
	private int helpScrollIndex;
	private Image loadImageA;
	private Image loadImageB;
	private ItemGrid dialogueBox;

	// ===== 结局画面 =====
	private Image endImage;
	private String[] endingLines;
	/**
	 * Offsets of endImage after frame 360 of the ending; raised by 7 and 5 per frame and clamped
	 * at 70 and 50.
	 */
	private int endingX;
	private int endingY;
	/**
	 * Subtracted from each ending line's y before frame 360, so raising it scrolls the text up.
	 */
	private int endingScroll;
	private Image battleBg;
	private Image backImage;
	private Image[] arrowFrames;
	private Image lastImage;
	/**
	 * Damage numbers use colorRed instead of colorWhite while this is true.
	 */
	static boolean flashing;
	/**
	 * While true, the status-effect text (poison loss, HP gain, MP gain) is drawn for the acting
	 * enemy or hero.
	 */
	private boolean busy;
	/**
	 * Checked first: if it is a valid enemy index, that enemy's status text is drawn and
	 * actingHero is ignored.
	 */
	private static int actingEnemy;
	private static int enemyCounterDamage;
	static int enemyHealAmount;
	static int enemyMpAmount;
	private static int actingHero;
	private static int heroCounterDamage;
	static int heroHealAmount;
	static int heroMpAmount;
	/**
	 * Column of enemyEffectTimers and heroEffectTimers checked for a running poison effect.
	 */
	static byte effectSlot;
	static byte[][] enemyEffectTimers;
	static byte[][] heroEffectTimers;
	static boolean enemyHealFlag;
	static boolean hitFlag;
	static boolean enemyMpFlag;
	static boolean flagC;
	static boolean hpMonsterFlag;
	static boolean flagD;

	/**
	 * paint draws nothing unless this equals GuardTable.values[2].
	 */
	public static int checkpoint2 = 5831;

	/**
	 * Besides drawing, this advances the marquee, fade, shake, dialog timer, particle and scroll
	 * counters it reads, so more frequent repaints speed up those animations.
	 */
	public final void paint(Graphics g) {
		if (checkpoint2 != GuardTable.values[2]) {
			return;
		}
		// Small font is the default; text that needs the large one is measured with
		// GameScreen2.largeFont explicitly.
		g.setFont(GameScreen2.smallFont);

		// 底层：地图、战斗等画面
		switch (this.state) {
		// Map-based states: the map view, sprites, overlay and letterbox form the base layer, and
		// the second switch may draw a dialogue or menu on top.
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
				// Clearing to black first keeps any area outside the rendered map view black.
				g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
				int shakeX;
				int shakeY;
				if (shaking && shakeElapsed < shakeCount) {
					// Random.nextInt can be negative, so the remainder by 3 yields a jitter from
					// -2 to 2 on each axis; for example, -7 % 3 is -1.
					shakeX = GameScreen2.random.nextInt() % 3;
					shakeY = GameScreen2.random.nextInt() % 3;
					shakeElapsed++;
				} else {
					shakeY = 0;
					shakeX = 0;
				}
				if (backgroundImage != null) {
					// The jittered camera goes into the render, so the shake moves the whole map
					// image.
					this.mapView.render(mapTiles, cameraX + shakeX, cameraY + shakeY);
					g.drawImage(mapView.image, mapView.x, mapView.y, 0);
				}
				if (actors != null && actors.size() > 0) {
					// Sprites sit above the map but below the overlay drawn next.
					drawActors(g);
				}
				if (mapOverlay != null && backgroundImage != null) {
					drawMapOverlay(g, shakeX, shakeY);
				}
				if (levelName != null && state == 11) {
					// Level name followed by the player's tile coordinates at the top left, in
					// state 11 only.
					GameScreen2.drawOutlinedText(g,
							new StringBuffer().append(levelName).append("(").append(player.posX >> 4).append(",")
									.append(player.posY >> 4).append(")").toString(), 2, 2, 0, 16776960, true);
				}
			}
			if (doneFlag) {
				g.setColor(0);
				if (barHeight >= 0) {
					// Top and bottom bars of barHeight pixels; a negative height skips both.
					g.fillRect(0, 0, GameScreen2.screenWidth, barHeight);
					g.fillRect(0, GameScreen2.screenHeight - barHeight, GameScreen2.screenWidth, barHeight);
				}
			}
			if (state == 11 && GameScreen2.scoreBest == 5) {
				// Icon at the bottom left, 5 pixels above the edge, shown in state 11 while
				// scoreBest is 5; state 51 sets scoreBest to 3, which hides it.
				g.drawImage(cdImage, 0, GameScreen2.screenHeight - cdImage.getHeight() - 5, 0);
			}
			break;

		case 19:
			g.setColor(0);
			// One stripe every 20 pixels, with one extra for the last partial column; a 240-pixel
			// width gives 13 stripes at x 0 to 240.
			for (int i = 0; i < GameScreen2.screenWidth / 20 + 1; i++) {
				g.fillRect(0 + 20 * i, 0, stateTimer << 1, GameScreen2.screenHeight);
			}
			break;

		// Battle states, drawn in this order: the field, fighters, floating labels, status texts,
		// action caption, HUD and menus, then timed dialogs on top.
		case 30:
		case 31:
		case 32: {
			g.setColor(0);
			g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			int scrollX = 0;
			int scrollY = 0;
			// A full-screen flash in colorValue, drawn when a modal is open and colorCode is above
			// 10.
			if (this.modalOpen && this.colorCode > 10) {
				g.setColor(this.colorValue);
				g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			}
			if (null != heroes) {
				for (int i = 0; i < heroes.length; i++) {
					// From formationIndex 6 on, the active hero critical[0] is drawn in its action
					// pose instead of its normal sprite; this branch is also taken for any hero
					// flagged acting.
					if (battleActive2 && this.formationIndex >= 6) {
						if (i != critical[0] && !heroes[i].acting) {
							heroes[i].draw(g);
						} else {
							// At index 8 the pose animation restarts from frame 0 before drawing;
							// at 9 it is reset after drawing.
							if (this.formationIndex == 8) {
								heroes[critical[0]].frameIndex = 0;
							}
							// setPose receives formationIndex clamped to 7, then the field is
							// restored so labelOffsets and later code still see the real index;
							// for example, 9 poses as 7.
							int index = this.formationIndex;
							if (this.formationIndex >= 8) {
								this.formationIndex = 7;
							}
							heroes[critical[0]].setPose(this.formationIndex);
							heroes[critical[0]].drawPose(g);
							this.formationIndex = index;
							if (this.formationIndex == 9) {
								heroes[critical[0]].frameIndex = 0;
							}
						}
					} else {
						// Outside the action phase, acting heroes are hidden and every hero's
						// overlay is drawn.
						if (!heroes[i].acting) {
							heroes[i].draw(g);
						}
						heroes[i].drawOverlay(g);
					}
				}
			}
			if (null != enemies2) {
				for (int i = 0; i < enemies2.length; i++) {
					// Dead enemy: the dead image is loaded on first use, after images[3] is
					// released and garbage collection is requested. It is drawn with its left edge
					// at posX-offsetX and its bottom at posY+offsetY, and the enemy's normal
					// drawing is skipped.
					if (aliveFlags2[enemies2[i].id]) {
						// 阵亡的敌人改用阵亡图
						if (enemies2[i].deadImage == null) {
							enemies2[i].images[3] = null;
							System.gc();
							enemies2[i].deadImage = imageLoader.loadImage("/dead" + enemies2[i].id + ".png");
						}
						enemies2[i].drawOverlay(g);
						enemies2[i].drawStatus(g);
						GameScreen2.drawImageAt(g, enemies2[i].deadImage, enemies2[i].posX - enemies2[i].offsetX,
								enemies2[i].posY - enemies2[i].deadImage.getHeight() + enemies2[i].offsetY);
						continue;
					}
					// While allyTarget is set, the enemy at activeSlots[0] is posed the same way
					// as the hero above, with formationIndex clamped to 5 for setPose and restored
					// afterward.
					if (this.allyTarget) {
						if (i != activeSlots[0]) {
							enemies2[i].draw(g);
						} else {
							int index = this.formationIndex;
							if (this.formationIndex >= 6) {
								this.formationIndex = 5;
							}
							enemies2[activeSlots[0]].setPose(this.formationIndex);
							enemies2[activeSlots[0]].drawPose(g);
							this.formationIndex = index;
						}
					} else {
						enemies2[i].draw(g);
					}
				}
			}
			// Labels over the targets of the current action; the targets are heroes, or enemies
			// while enemyPhase is set.
			if (this.heroTurnDone) {
				Fighter[] targets = heroes;
				if (enemyPhase) {
					targets = enemies2;
				}
				if (enemyAttackMode) {
					if (!allSelected) {
						// When currentId is not 999 the labels are indexed by position
						// selectedIndex2; when it is 999 they are indexed by the target's unit id.
						if (currentId != 999) {
							// The anchor is the top centre of the target: posX+offsetX across and
							// posY-height+offsetY down. Each text is centred by subtracting half
							// its largeFont width.
							scrollX = targets[selectedIndex2].posX + targets[selectedIndex2].offsetX;
							scrollY = targets[selectedIndex2].posY - targets[selectedIndex2].height + targets[selectedIndex2].offsetY;
							if (!itemNames[selectedIndex2].equals("")) {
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
							scrollX = targets[selectedIndex2].posX + targets[selectedIndex2].offsetX;
							scrollY = targets[selectedIndex2].posY - targets[selectedIndex2].height + targets[selectedIndex2].offsetY;
							if (!itemNames[targets[selectedIndex2].id]
									.equals("")) {
								GameScreen2.drawOutlinedText(g, itemNames[targets[selectedIndex2].id],
										scrollX
												- GameScreen2.largeFont.stringWidth(itemNames[targets[selectedIndex2].id])
												/ 2, scrollY + labelOffsets[this.formationIndex], enemyPhase ? GameScreen2.colorRed : 0, GameScreen2.colorWhite,
										true);
							}
							if (!infoLabels[targets[selectedIndex2].id]
									.equals("")) {
								GameScreen2.drawOutlinedText(g, infoLabels[targets[selectedIndex2].id],
										scrollX
												- GameScreen2.largeFont.stringWidth(infoLabels[targets[selectedIndex2].id])
												/ 2,
										scrollY
												+ labelOffsets[this.formationIndex]
												+ (itemNames[targets[selectedIndex2].id].equals("") ? 0
														: GameScreen2.largeFont.getHeight()), enemyPhase ? 0xff
												: 0, GameScreen2.colorWhite, true);
							}
						}
					} else {
						// All targets: dead enemies (by aliveFlags2) or dead heroes are skipped.
						// Enemy labels are looked up by unit id and hero labels by position.
						if (enemyPhase) {
							for (int i = 0; i < targets.length; i++) {
								if (aliveFlags2[enemies2[i].id]) {
									continue;
								}
								if (!itemNames[targets[i].id].equals("")) {
									GameScreen2.drawOutlinedText(g, itemNames[targets[i].id],
											targets[i].posX
													+ targets[i].offsetX
													- GameScreen2.largeFont.stringWidth(itemNames[targets[i].id])
													/ 2,
											targets[i].posY
													+ targets[i].offsetY
													- targets[i].height
													+ labelOffsets[this.formationIndex], enemyPhase ? GameScreen2.colorRed : 0, GameScreen2.colorWhite, true);
								}
								if (!infoLabels[targets[i].id].equals("")) {
									GameScreen2.drawOutlinedText(g, infoLabels[targets[i].id],
											targets[i].posX
													+ targets[i].offsetX
													- GameScreen2.largeFont.stringWidth(infoLabels[targets[i].id])
													/ 2,
											targets[i].posY
													+ targets[i].offsetY
													- targets[i].height
													+ labelOffsets[this.formationIndex]
													+ (itemNames[targets[i].id].equals("") ? 0
															: GameScreen2.largeFont.getHeight()), enemyPhase ? 0xff
															: 0, GameScreen2.colorWhite, true);

								}
							}
						} else {
							for (int i = 0; i < targets.length; i++) {
								if (targets[i].dead) {
									continue;
								}
								if (!itemNames[i].equals("")) {
									GameScreen2.drawOutlinedText(g, itemNames[i],
											targets[i].posX
													+ targets[i].offsetX
													- GameScreen2.largeFont.stringWidth(itemNames[i])
													/ 2,
											targets[i].posY
													+ targets[i].offsetY
													- targets[i].height
													+ labelOffsets[this.formationIndex], enemyPhase ? GameScreen2.colorRed : 0, GameScreen2.colorWhite,
											true);
								}
								if (!infoLabels[i].equals("")) {
									GameScreen2.drawOutlinedText(g, infoLabels[i],
											targets[i].posX
													+ targets[i].offsetX
													- GameScreen2.largeFont.stringWidth(infoLabels[i])
													/ 2,
											targets[i].posY
													+ targets[i].offsetY
													- targets[i].height
													+ labelOffsets[this.formationIndex]
													+ (itemNames[i].equals("") ? 0
															: GameScreen2.largeFont.getHeight()), enemyPhase ? 0xff
															: 0, GameScreen2.colorWhite, true);
								}
							}
						}
					}
				} else {
					// Outside the label phase, the damage taken by the selected hero is shown. At
					// formationIndex 1 a hit plays effect 3 on that hero, unless the attack was
					// dodged.
					if (this.formationIndex == 1 && !deadLabels[selectedIndex2]) {
						heroes[selectedIndex2].playEffect(3);
					}
					// A dodge shows 闪开 instead of a number.
					if (deadLabels[selectedIndex2]) {
						GameScreen2.drawOutlinedText(g, "闪开", heroes[selectedIndex2].posX + heroes[selectedIndex2].offsetX
								- GameScreen2.largeFont.stringWidth("闪开") / 2, heroes[selectedIndex2].posY
								+ heroes[selectedIndex2].offsetY - heroes[selectedIndex2].height + labelOffsets[this.formationIndex], 0,
								GameScreen2.colorWhite, true);
					} else if (hitFlag) {
						// With hitFlag, the same value heroDamage[selectedIndex2] appears over
						// every hero with HP above 0.
						for (int i = 0; i < heroes.length; i++) {
							if (heroes[i].hp > 0) {
								// The number is centred on its digits only, without the minus
								// sign.
								GameScreen2.drawOutlinedText(g,
										new StringBuffer().append("-").append(heroDamage[selectedIndex2]).toString(),
										heroes[i].posX
												+ heroes[i].offsetX
												- GameScreen2.largeFont.stringWidth(new StringBuffer().append("")
														.append(heroDamage[selectedIndex2]).toString()) / 2, heroes[i].posY
														+ heroes[i].offsetY - heroes[i].height + labelOffsets[this.formationIndex], 0,
														flashing ? GameScreen2.colorRed : GameScreen2.colorWhite, true);
							}
						}
					} else {
						GameScreen2.drawOutlinedText(g, "-" + heroDamage[selectedIndex2], heroes[selectedIndex2].posX
								+ heroes[selectedIndex2].offsetX
								- GameScreen2.largeFont.stringWidth(new StringBuffer().append("")
										.append(heroDamage[selectedIndex2]).toString()) / 2, heroes[selectedIndex2].posY
								+ heroes[selectedIndex2].offsetY - heroes[selectedIndex2].height + labelOffsets[this.formationIndex], 0,
								flashing ? GameScreen2.colorRed : GameScreen2.colorWhite, true);
					}
				}
			}
			// Status texts, one per hitCount value: 0 shows poison damage in green when the effect
			// timer runs, 1 shows an HP gain in red, and 2 shows an MP gain in blue.
			if (busy) {
				if (actingEnemy >= 0 && actingEnemy < enemyEffectTimers.length) {
					if (enemyEffectTimers[actingEnemy][effectSlot] > 0 && hitCount == 0) {
						GameScreen2.drawOutlinedText(g,
								new StringBuffer().append("中毒:-").append(enemyCounterDamage).toString(), enemies2[actingEnemy].posX
								- GameScreen2.largeFont.stringWidth("闪开") / 2,
								enemies2[actingEnemy].posY - enemies2[actingEnemy].height - labelOffsets[this.formationIndex], 0xff00,
								GameScreen2.colorWhite, true);
						enemies2[actingEnemy].playEffect(2);
					} else if (enemyHealFlag && hitCount == 1) {
						if (actingEnemy >= 0 && actingEnemy < enemies2.length) {
							GameScreen2.drawOutlinedText(g,
									new StringBuffer().append("生命:+").append(enemyHealAmount).toString(), enemies2[actingEnemy].posX
									- GameScreen2.largeFont.stringWidth("闪开")
									/ 2,
									enemies2[actingEnemy].posY - enemies2[actingEnemy].height - labelOffsets[this.formationIndex],
									0xff0000, GameScreen2.colorWhite, true);
						}
					} else if (enemyMpFlag && hitCount == 2) {
						GameScreen2.drawOutlinedText(g,
								new StringBuffer().append("法术:+").append(enemyMpAmount).toString(), enemies2[actingEnemy].posX
								- GameScreen2.largeFont.stringWidth("闪开")
								/ 2, enemies2[actingEnemy].posY - enemies2[actingEnemy].height - labelOffsets[this.formationIndex],
								0xff, GameScreen2.colorWhite, true);
					}
				} else if (actingHero >= 0) {
					if (heroEffectTimers[actingHero][effectSlot] > 0 && hitCount == 0) {
						GameScreen2.drawOutlinedText(g,
								new StringBuffer().append("中毒:-").append(heroCounterDamage).toString(), heroes[actingHero].posX - GameScreen2.largeFont.stringWidth("闪开") / 2
								+ 10, heroes[actingHero].posY - heroes[actingHero].height - labelOffsets[this.formationIndex], 0xff00,
								GameScreen2.colorWhite, true);
						heroes[actingHero].playEffect(2);
					} else if (flagC && hitCount == 1) {
						GameScreen2.drawOutlinedText(g,
								new StringBuffer().append("生命:+").append(heroHealAmount).toString(),
								heroes[actingHero].posX
										- GameScreen2.largeFont.stringWidth("闪开")
										/ 2,
								heroes[actingHero].posY - heroes[actingHero].height - labelOffsets[this.formationIndex], 0xff0000, GameScreen2.colorWhite, true);
					} else if (flagD && hitCount == 2) {
						GameScreen2.drawOutlinedText(g,
								new StringBuffer().append("法术:+").append(heroMpAmount).toString(),
								heroes[actingHero].posX
										- GameScreen2.largeFont.stringWidth("闪开")
										/ 2,
								heroes[actingHero].posY - heroes[actingHero].height - labelOffsets[this.formationIndex], 0xff, GameScreen2.colorWhite, true);
					}
				}
			}
			// Mirror of the block above for the other side: targets are enemies, or heroes while
			// heroPhase is set, and focusIndex picks the single target. Here the x anchor is posX
			// without offsetX, and the y anchor ignores offsetY.
			if (enemyDefeatPending) {
				Fighter[] targets = enemies2;
				if (heroPhase) {
					targets = heroes;
				}
				// debugMode2 selects the label display; otherwise the damage taken by enemies is
				// shown.
				if (debugMode2) {
					if (allSelected) {
						if (heroPhase) {
							for (int i = 0; i < targets.length; i++) {
								if (targets[i].dead) {
									continue;
								}
								if (!itemNames[i].equals("")) {
									GameScreen2.drawOutlinedText(
											g, itemNames[i], targets[i].posX - GameScreen2.measureText(itemNames[i], GameScreen2.largeFont) / 2,
											targets[i].posY - targets[i].height + labelOffsets[this.formationIndex], heroPhase ? GameScreen2.colorRed : 0,
													GameScreen2.colorWhite, true);
								}
								if (!infoLabels[i].equals("")) {
									GameScreen2.drawOutlinedText(g, infoLabels[i], targets[i].posX - GameScreen2.largeFont.stringWidth(infoLabels[i])
											/ 2,
											targets[i].posY - targets[i].height + labelOffsets[this.formationIndex]
													+ (itemNames[i].equals("") ? 0
															: GameScreen2.largeFont.getHeight()), heroPhase ? 0xff : 0,
															GameScreen2.colorWhite, true);
								}
							}
						} else {
							for (int i = 0; i < targets.length; i++) {
								if (aliveFlags2[enemies2[i].id]) {
									continue;
								}
								if (!itemNames[targets[i].id]
										.equals("")) {
									GameScreen2.drawOutlinedText(g, itemNames[targets[i].id],
											targets[i].posX
													- GameScreen2.measureText(itemNames[targets[i].id], GameScreen2.largeFont)
													/ 2, targets[i].posY - targets[i].height + labelOffsets[this.formationIndex], heroPhase ? GameScreen2.colorRed : 0, GameScreen2.colorWhite, true);
								}
								if (!infoLabels[targets[i].id]
										.equals("")) {
									GameScreen2.drawOutlinedText(g, infoLabels[targets[i].id],
											targets[i].posX
													- GameScreen2.largeFont.stringWidth(infoLabels[targets[i].id])
													/ 2,
											targets[i].posY
													- targets[i].height
													+ labelOffsets[this.formationIndex]
													+ (itemNames[targets[i].id].equals("") ? 0
															: GameScreen2.largeFont.getHeight()), heroPhase ? 0xff : 0, GameScreen2.colorWhite,
															true);
								}
							}
						}
					} else {
						if (heroPhase) {
							if (!itemNames[focusIndex].equals("")) {
								GameScreen2.drawOutlinedText(g, itemNames[focusIndex],
										targets[focusIndex].posX
												- GameScreen2.measureText(itemNames[focusIndex], GameScreen2.largeFont)
												/ 2,
										targets[focusIndex].posY - targets[focusIndex].height
												+ labelOffsets[this.formationIndex], heroPhase ? GameScreen2.colorRed : 0, GameScreen2.colorWhite, true);
							}
							if (!infoLabels[focusIndex].equals("")) {
								GameScreen2.drawOutlinedText(g, infoLabels[focusIndex],
										targets[focusIndex].posX
												- GameScreen2.largeFont.stringWidth(infoLabels[focusIndex])
												/ 2,
										targets[focusIndex].posY
												- targets[focusIndex].height
												+ labelOffsets[this.formationIndex]
												+ (itemNames[focusIndex].equals("") ? 0
														: GameScreen2.largeFont.getHeight()), heroPhase ? 0xff : 0, GameScreen2.colorWhite,
														true);
							}
						} else {
							if (!itemNames[targets[focusIndex].id].equals("")) {
								GameScreen2.drawOutlinedText(g, itemNames[targets[focusIndex].id],
										targets[focusIndex].posX
												- GameScreen2.measureText(itemNames[targets[focusIndex].id], GameScreen2.largeFont)
												/ 2,
										targets[focusIndex].posY - targets[focusIndex].height
												+ labelOffsets[this.formationIndex], heroPhase ? GameScreen2.colorRed : 0, GameScreen2.colorWhite, true);
							}
							if (!infoLabels[targets[focusIndex].id]
									.equals("")) {
								GameScreen2.drawOutlinedText(g, infoLabels[targets[focusIndex].id],
										targets[focusIndex].posX
												- GameScreen2.largeFont.stringWidth(infoLabels[targets[focusIndex].id])
												/ 2,
										targets[focusIndex].posY
												- targets[focusIndex].height
												+ labelOffsets[this.formationIndex]
												+ (itemNames[targets[focusIndex].id].equals("") ? 0
														: GameScreen2.largeFont.getHeight()),
														heroPhase ? 0xff : 0,
																GameScreen2.colorWhite, true
										);
							}
						}
					}
				} else {
					// Enemy damage is looked up by unit id: deadLabels and enemyDamage are indexed
					// by enemies2[focusIndex].id.
					if (this.formationIndex == 1 && !deadLabels[enemies2[focusIndex].id]) {
						enemies2[focusIndex].playEffect(3);
					}
					if (deadLabels[enemies2[focusIndex].id]) {
						GameScreen2.drawOutlinedText(g, "闪开", enemies2[focusIndex].posX
								- GameScreen2.largeFont.stringWidth("闪开") / 2,
								enemies2[focusIndex].posY - enemies2[focusIndex].height - labelOffsets[this.formationIndex], 0,
								GameScreen2.colorWhite, true);
					} else if (hpMonsterFlag) {
						for (int i = 0; i < enemies2.length; i++) {
							if (baseAttack[enemies2[i].id] > 0) {
								GameScreen2.drawOutlinedText(g,
										new StringBuffer().append("-").append(enemyDamage[enemies2[i].id]).toString(),
										enemies2[i].posX
												- GameScreen2.largeFont.stringWidth(new StringBuffer().append("")
														.append(enemyDamage[enemies2[i].id]).toString()) / 2,
										enemies2[i].posY - enemies2[i].height
												+ labelOffsets[this.formationIndex], 0, flashing ? GameScreen2.colorRed : GameScreen2.colorWhite,
										true);
							}
						}
					} else {
						GameScreen2.drawOutlinedText(g, "-" + enemyDamage[enemies2[focusIndex].id], enemies2[focusIndex].posX
								- GameScreen2.largeFont.stringWidth(new StringBuffer().append("")
										.append(enemyDamage[enemies2[focusIndex].id]).toString()) / 2,
								enemies2[focusIndex].posY - enemies2[focusIndex].height
										+ labelOffsets[this.formationIndex], 0,
								flashing ? GameScreen2.colorRed : GameScreen2.colorWhite, true);
					}
				}
			}
			// Action caption, rebuilt each frame from the actor's name and the item or skill used.
			if ((hitMode || attackMode2) && currentId != 999) {
				if (hitMode) {
					// Marks the acting enemy as casting while the caption is shown.
					enemies2[activeSlots[0]].casting = true;
				}
				if (pendingSkill == 999) {
					if (hitMode) {
						currentText = new StringBuffer().append(GameText.heroNames[enemies2[activeSlots[0]].id])
								.append(" 使用 ")
								.append(GameScreen2.textLines6[selectedSkillId]).toString();
					} else {
						currentText = new StringBuffer().append(heroes[critical[0]].name)
								.append(" 使用 ")
								.append(GameScreen2.textLines6[selectedSkillId]).toString();
					}
				} else {
					if (hitMode) {
						currentText = new StringBuffer().append(GameText.heroNames[enemies2[activeSlots[0]].id])
								.append(" 释放 ").append(GameScreen2.textLines8[currentId]).toString();
					} else {
						currentText = new StringBuffer().append(heroes[critical[0]].name)
								.append(" 释放 ").append(GameScreen2.textLines8[currentId]).toString();
					}
				}
				drawActionCaption(g);
			}
			// The HUD and menus are hidden while a modal is open.
			if (!this.modalOpen) {
				if (frameImage != null) {
					// Bottom frame at y 220; lastImage is drawn at the origin only when frameImage
					// exists.
					g.drawImage(frameImage, 0, 220, 0);
					if (lastImage != null) {
						g.drawImage(lastImage, 0, 0, 0);
					}
				}
				if (enemies2 != null) {
					// Status panels for at most three enemies, at x 16, 87 and 158; enemies beyond
					// index 2 get no panel here.
					for (int i = 0; i < enemies2.length; i++) {
						int y = 235;
						int id = enemies2[i].id;
						if (i == 0) {
							if (extraImages != null && extraImages[0] != null) {
								g.drawImage(extraImages[0], 16, y, 0);
							}
							// Bars are 66 pixels wide, and the grey fill covers the missing part
							// from the right end. For HP 30 of 120, 30*66/120 is 16 after integer
							// division, so a 50-pixel gap is filled from x 32 to 82.
							int hpGap = 66 - baseAttack[id] * 66 / maxHp[id];
							int mpGap = 66 - defenseValues[id] * 66 / currentDefense[id];
							if (barFrameA != null) {
								g.drawImage(barFrameA, 16, 275, 0);
							}
							if (barFrameB != null) {
								g.drawImage(barFrameB, 16, 299, 0);
							}
							g.setColor(14933726);
							g.fillRect(82 - hpGap, 278, hpGap, 6);
							g.fillRect(82 - mpGap, 302, mpGap, 6);
							// padNumber pads the values to 4 digits; the current value is followed
							// by a slash, with the maximum to its right.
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
							if (barFrameA != null) {
								g.drawImage(barFrameA, 87, 275, 0);
							}
							if (barFrameB != null) {
								g.drawImage(barFrameB, 87, 299, 0);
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
							if (barFrameA != null) {
								g.drawImage(barFrameA, 158, 275, 0);
							}
							if (barFrameB != null) {
								g.drawImage(barFrameB, 158, 299, 0);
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
						// Unit slots: enemies pass their id and heroes pass position plus 6, so
						// hero slot codes start at 6.
						drawUnitSlot(g, enemies2[i].id, i);
					}
				}
				if (null != heroes) {
					for (int i = 0; i < heroes.length; i++) {
						drawUnitSlot(g, i + 6, i);
					}
				}
				// Effect menu frame: backImage marks the selected row, 17 pixels per row from y
				// 68, and six arrow frames are drawn one per row, so arrowFrames needs at least
				// six images.
				if (!modalOpen && null != effect && effect.opened) {
					if (this.battleBg != null) {
						g.drawImage(battleBg, 88, 61, 0);
					}
					if (backImage != null) {
						g.drawImage(backImage, 99, 68 + effect.getSelectedIndex() * 17, 0);
					}
					if (this.arrowFrames != null) {
						for (int i = 0; i < 6; i++) {
							g.drawImage(arrowFrames[i], 108, 71 + i * 17, 0);
						}
					}
				}
				// Portraits come last in the HUD, so they sit above the panels.
				drawPortraits(g);
			}
			if (null != messageBox) {
				messageBox.paint(g);
			}
			if (currentText != null) {
				// Centred vertically in a 27-pixel top strip; with a font height of 16, y =
				// (27-16)/2+2 = 7.
				GameScreen2.drawOutlinedText(g, currentText, 10,
						(27 - GameScreen2.smallFont.getHeight()) / 2 + 2, 10066329, 0, true);
			}
			// confirmBox is shown only while no target is selected, that is while selectedIndex2
			// is -1.
			if (this.confirmBox != null && selectedIndex2 == -1) {
				confirmBox.paint(g);
			}
			if (this.battleActive && this.battleDialog != null) {
				this.battleDialog.paint(g);
			}
			if (null != this.dialog) {
				this.dialog.paint(g);
				// The timer runs inside paint, so the dialog lifetime is the number of painted
				// frames times frameDelay.
				battleTick += GameScreen2.frameDelay;
				if (battleTick >= dialogDuration) {
					// On expiry the dialog is dropped and the menu named by pendingScreenState is
					// opened.
					battleTick = 0;
					dialog = null;
					System.gc();
					if (pendingScreenState == 30 && effect != null) {
						effect.open();
					}
					if (pendingScreenState == 31 && messageBox != null) {
						messageBox.open();
					}
				}
			}
			break;
		}

		// Shop description marquee under dialogueBox; the text comes from textLines7 through
		// shopItemIds of the selected row. The break in the scrolling branch skips the reset
		// below.
		case 103:
			if (dialogueBox != null) {
				dialogueBox.paint(g);
				GameScreen2.drawPanel(g, 0, GameScreen2.screenHeight - 40, GameScreen2.screenWidth, 40, true, false);
				g.setClip(7, GameScreen2.screenHeight - 40, GameScreen2.screenWidth - 14, 40);
				g.setColor(0);
				String text = GameScreen2.textLines7[GameText.shopItemIds[dialogueBox.getSelectedIndex()]];
				g.drawString(text, 12 + marqueeX, GameScreen2.screenHeight - 30, 0);
				// While marqueeX + width + 10 exceeds screenWidth - 15, the text moves left 2
				// pixels per frame; otherwise it snaps back to 10. A 300-pixel text on a 240-pixel
				// screen steps from 10 down to -86 and then resets.
				if (marqueeX + GameScreen2.measureText(text, GameScreen2.smallFont) + 10 > GameScreen2.screenWidth - 15) {
					marqueeX -= 2;
					break;
				}
				marqueeX = 10;
			}
			break;

		// A centred 120x30 panel with the message-sending notice.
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
		// Upper layer: splash, prompts, cutscenes, menus, dialogue, shops and status screens.
		// States without a case here show only their base layer.
		case 0:
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			// Logo phase: bgImage while splashTimer is below 25, then bgImageAlt, each centred on
			// a white screen.
			if (bgImage != null && 25 > this.splashTimer) {
				g.drawImage(bgImage, (GameScreen2.screenWidth - this.bgImage.getWidth()) / 2, (GameScreen2.screenHeight - this.bgImage.getHeight()) / 2, 0);
			} else if (null != bgImageAlt) {
				g.drawImage(bgImageAlt, (GameScreen2.screenWidth - this.bgImageAlt.getWidth()) / 2, (GameScreen2.screenHeight - this.bgImageAlt.getHeight()) / 2, 0);
			}
			break;

		case 1:
			g.setColor(0);
			g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			// Shift binds more loosely than minus, so (width - textWidth) >> 1 centres the text; 是
			// goes at the bottom left and 否 at the bottom right.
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
				animator2.paint(g, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2);
			}
			// Fade to black from frame 131 to 144, sharing fadeAlpha with the white fade after
			// frame 211.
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
				// The same alpha with 0xffffff in the low bytes gives a white fade.
				GameScreen2.blitPixels(g, (fadeAlpha << 24) + 0x00ff0000 + 0x0000ff00 + 0x000000ff, 0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			}
			// Black bars 30 pixels high at the top and bottom until frame 145.
			if (145 > this.cutsceneFrame) {
				g.setColor(0);
				g.fillRect(0, 0, GameScreen2.screenWidth, 30);
				g.fillRect(0, GameScreen2.screenHeight - 30, GameScreen2.screenWidth, 30);
			}
			g.setColor(255, 255, 255);
			g.drawString("跳过", GameScreen2.screenWidth - 40, GameScreen2.screenHeight - 20, 0);
			break;

		// Title screen: art at y 40, an animated bar revealed inside a clip, buttons and effects
		// after frame 20, and the extra menu only in state 4.
		case 3:
		case 4:
		case 5:
			g.setColor(0);
			g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);

			if (this.imageBackground != null) {
				g.drawImage(imageBackground, (GameScreen2.screenWidth - imageBackground.getWidth()) / 2, 40, 0);
			}
			// Clip width frameTimer-61+12 reveals the bar from x 61 to 12 pixels past frameTimer;
			// frameTimer 120 gives a 71-pixel strip.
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
			// Restore the full clip before drawing the buttons and menu.
			g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			// Buttons and effects wait until the shared frameCounter passes 20.
			if (20 < super.frameCounter) {
				if (buttonImage != null) {
					g.drawImage(buttonImage, 40 - menuUpTicks, 224, 0);
					GameScreen2.drawImageRegion(g, buttonImage, 183 + menuDownTicks, 224, 16, 18, 0, 1, 2);
				}
				if (this.colorMap != null) {
					for (int i = 0; this.colorMap.length > i; i++) {
						if (effectFrames != null) {
							g.drawImage(effectFrames[this.colorMap[i][0]], this.colorMap[i][1] + this.colorMap[i][3], this.colorMap[i][2], 0);
						}
					}
				}
			}
			if (this.state == 4 && this.extraMenu != null) {
				extraMenu.paint(g);
			}
			// Black bands, 40 pixels at the top and 41 at the bottom, are drawn last to crop
			// everything beneath them.
			g.setColor(0);
			g.fillRect(0, 0, GameScreen2.screenWidth, 40);
			g.fillRect(0, GameScreen2.screenHeight - 41, GameScreen2.screenWidth, 41);
			break;

		case 6:
			GameScreen2.drawPanel(g, 0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight, true, false);
			g.setClip(5, 8, GameScreen2.screenWidth - 6, GameScreen2.screenHeight - 16);
			g.setColor(0);
			if (null != helpLines) {
				for (int i = 0; i < helpLines.length; i++) {
					g.drawString(helpLines[i], 8, 8 + 22 * i + this.helpScrollIndex, 0);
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
			if (null != this.helpLines) {
				for (int i = 0; i < this.helpLines.length; i++) {
					g.drawString(helpLines[i], 8, 8 + 22 * i + this.helpScrollIndex, 0);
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
			// With no load total only the black screen is drawn, which also avoids dividing by
			// zero below.
			if (super.loadTotal <= 0) {
				break;
			}
			// 加载进度条宽度
			int clipWidth = GameScreen2.selectedIndex * 93 / super.loadTotal;
			if (clipWidth > 93) {
				clipWidth = 93;
			}
			if (null != GameScreen2.entries) {
				// The clip covers the bar up to 12 pixels past clipWidth, and loadImageB sits at
				// 72+clipWidth as the moving end piece.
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
			// Dialogue screen: an optional black backdrop and a 60-pixel panel near the bottom,
			// with the portrait standing on top of it.
			if (awaitingInput) {
				g.setColor(0);
				g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			}
			GameScreen2.drawPanel(g, 1, GameScreen2.screenHeight - 69, GameScreen2.screenWidth - 4, 60, true, true);
			if (dialogPortrait != null) {
				// The portrait is clipped to its own size, just above the panel.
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
				// The box is painted only when messages has entries, so messages must be non-null
				// here.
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
			// Intro slide phase, for the first 30 ticks.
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
				// 111-pixel black bands at the top and bottom hide the header outside a central
				// window.
				g.fillRect(0, 0, GameScreen2.screenWidth, 111);
				g.fillRect(0, GameScreen2.screenHeight - 111, GameScreen2.screenWidth, 111);
			} else {
				g.drawImage(headerImage, 0, 80, 0);
				// Particles rise once introFrame passes 3 and introMode is positive.
				if (introFrame > 3 && introMode > 0) {
					for (int i = 0; i < particleX.length; i++) {
						// A particle above y 80 returns to its base position; otherwise it moves 3
						// pixels up and 1 pixel right.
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
				// The bands open from the centre by 3 pixels per tick past 30. On a 320-pixel
				// screen at tick 40, each band is 160-30 = 130 pixels, leaving a 60-pixel gap.
				g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight / 2 - (introTicks - 30) * 3);
				g.fillRect(0, GameScreen2.screenHeight / 2 + (introTicks - 30) * 3, GameScreen2.screenWidth, GameScreen2.screenHeight / 2 - (introTicks - 30) * 3);
			}
			g.setColor(255, 255, 255);
			// 继续 label at the bottom right.
			g.drawString("继续", GameScreen2.screenWidth - GameScreen2.measureText("继续", GameScreen2.smallFont), GameScreen2.screenHeight - 22, 0);
			break;

		case 25:
			if (this.chooseMenu != null) {
				chooseMenu.paint(g);
			}
			g.setColor(0);
			// Menu labels: items 0 to 3 are labelled above the menu and items from 4 on below it,
			// 30 pixels per column from originX-10.
			if (chooseMenu.getSelectedIndex() < 4) {
				GameScreen2.drawOutlinedText(g, GameText.menuLabels[chooseMenu.getSelectedIndex()],
						chooseMenu.getOriginX() - 10 + chooseMenu.getSelectedIndex() * 30,
						chooseMenu.getOriginY() - 22, 0, 0xffffff, true);
			} else {
				GameScreen2.drawOutlinedText(g, GameText.menuLabels[chooseMenu.getSelectedIndex()],
						chooseMenu.getOriginX() - 10 + (chooseMenu.getSelectedIndex() - 4) * 30,
						chooseMenu.getOriginY() + chooseMenu.contentHeight(), 0, 0xffffff, true);
			}
			break;

		case 26:
			if (battleMenu != null) {
				battleMenu.paint(g);
			}
			break;

		// Bag screen: inactive tabs are drawn first and partly covered by the content panel, then
		// the active tab is drawn after the panel so it stands in front. The tabs sit at x 3, 33,
		// 63 and 93.
		case 27:
			g.setColor(GameScreen2.panelColor);
			g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			// 未选中的分页标签
			switch (this.itemActionType) {
			case 0:
				drawMinimapFrame(g, 93, 0, 90, 40);
				drawMinimapFrame(g, 63, 0, 90, 40);
				drawMinimapFrame(g, 33, 0, 90, 40);
				g.setColor(0);
				g.drawString("装", 95, 10, 0);
				g.drawString("材", 125, 10, 0);
				g.drawString("石", 155, 10, 0);
				break;

			case 1:
				drawMinimapFrame(g, 93, 0, 90, 40);
				drawMinimapFrame(g, 63, 0, 90, 40);
				drawMinimapFrame(g, 3, 0, 90, 40);
				g.setColor(0);
				g.drawString("道", 12, 10, 0);
				g.drawString("材", 125, 10, 0);
				g.drawString("石", 155, 10, 0);
				break;

			case 2:
				drawMinimapFrame(g, 93, 0, 90, 40);
				drawMinimapFrame(g, 3, 0, 90, 40);
				drawMinimapFrame(g, 33, 0, 90, 40);
				g.setColor(0);
				g.drawString("道", 12, 10, 0);
				g.drawString("装", 42, 10, 0);
				g.drawString("石", 155, 10, 0);
				break;

			case 3:
				drawMinimapFrame(g, 3, 0, 90, 40);
				drawMinimapFrame(g, 33, 0, 90, 40);
				drawMinimapFrame(g, 63, 0, 90, 40);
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
			switch (this.itemActionType) {
			case 0:
				drawMinimapFrame(g, 3, 0, 90, 40);
				g.setColor(0);
				g.drawString(GameText.categoryNames[itemActionType], 12, 10, 0);
				break;

			case 1:
				drawMinimapFrame(g, 33, 0, 90, 40);
				g.setColor(0);
				g.drawString(GameText.categoryNames[itemActionType], 42, 10, 0);
				break;

			case 2:
				drawMinimapFrame(g, 63, 0, 90, 40);
				g.setColor(0);
				g.drawString(GameText.categoryNames[itemActionType], 72, 10, 0);
				break;

			case 3:
				drawMinimapFrame(g, 93, 0, 90, 40);
				g.setColor(0);
				g.drawString(GameText.categoryNames[itemActionType], 102, 10, 0);
				break;

			default:
				break;
			}
			if (itemListMenu != null) {
				itemListMenu.paint(g);
			}
			g.drawImage(arrowImages[0], GameScreen2.screenWidth - 10, 40, 0);
			g.drawImage(arrowImages[1], GameScreen2.screenWidth - 10, 265, 0);
			// The gold box grows 8 pixels per digit (digits << 3); 1234 gold takes 32 pixels of
			// digits, with the icon 15 pixels to their left.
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
			// A negative first column in equipStats means the row has no description. Any other
			// value indexes textLines7, except on tab 1, which scrolls marqueeText instead.
			if (equipStats != null && equipStats[itemListMenu.getSelectedIndex()][0] >= 0) {
				g.setClip(7, GameScreen2.screenHeight - 40, GameScreen2.screenWidth - 14, 40);

				g.setColor(0);
				if (this.itemActionType != 1) {
					g.drawString(GameScreen2.textLines7[equipStats[itemListMenu.getSelectedIndex()][0]], 12 + marqueeX,
							GameScreen2.screenHeight - 30, 0);
					if (marqueeX + GameScreen2.measureText(GameScreen2.textLines7[equipStats[itemListMenu.getSelectedIndex()][0]], GameScreen2.smallFont) + 10 > GameScreen2.screenWidth - 15) {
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

		// Equip screen: role icons with the current one boxed, the part list with the selected row
		// highlighted, then the stats.
		case 28:
			GameScreen2.drawPanel(g, 0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight, true, false);
			for (int i = 0; i < roleIcons.length; i++) {
				if (i == topIndex) {
					GameScreen2.drawPanel(g, 6 + i * 30, 6, this.roleIcons[topIndex].getWidth() + 8,
							this.roleIcons[topIndex].getHeight() + 8, false, false);
				}
				GameScreen2.drawImageAt(g, roleIcons[i], 10 + i * 30, 10);
			}

			g.setColor(0);
			g.drawString(GameText.heroNames[currentSlot], 98, 5, 0);
			g.setColor(0);
			for (int i = 0; i < tileImages.length; i++) {
				if (i == this.craftSubMenu.getSelectedIndex()) {
					drawHighlight(g, 120, 41 + 22 * i, 110);
				}
				g.setColor(0);
				g.drawImage(tileImages[i], 125, 45 + 22 * i, 0);

				g.drawString(craftSubMenu.itemNames[i], 140, 45 + 22 * i, 0);
			}
			// While skillDetailMenu is open, each stat comes from statValue and statColor by index
			// (0 HP, 1 MP, 2 attack, 3 defence, 4 agility, 7 crit, 5 hit, 6 dodge). Otherwise the
			// hero's current stats are read directly.
			if (this.skillDetailMenu != null) {
				int color = statColor(0);
				int offsetX = 0;
				int offsetY = 0;
				g.setColor(color);
				g.drawString(new StringBuffer().append("生命 ").append(statValue(0)).toString(), 5, 45, 20);
				g.setColor(statColor(1));

				g.drawString(new StringBuffer().append("法术 ").append(statValue(1)).toString(), 5, 65, 20);
				g.setColor(statColor(2));

				g.drawString(new StringBuffer().append("攻击 ").append(statValue(2)).toString(), 5, 85, 20);
				g.setColor(statColor(3));

				g.drawString(new StringBuffer().append("防御 ").append(statValue(3)).toString(), 5, 105, 20);
				g.setColor(statColor(4));

				g.drawString(new StringBuffer().append("敏捷 ").append(statValue(4)).toString(), 5, 125, 20);
				g.setColor(statColor(7));

				g.drawString(new StringBuffer().append("暴击 ").append(statValue(7)).append("%").toString(), 5, 145, 20);
				g.setColor(statColor(5));

				g.drawString(new StringBuffer().append("命中 ").append(statValue(5)).append("%").toString(), 5, 165, 20);
				g.setColor(statColor(6));

				g.drawString(new StringBuffer().append("闪避 ").append(statValue(6)).append("%").toString(), 5, 185, 20);
				this.skillDetailMenu.paint(g);
			} else {
				g.setColor(0);
				g.drawString(new StringBuffer().append("生命 ").append(maxHp[currentSlot]).toString(), 5, 45, 20);

				g.drawString(new StringBuffer().append("法术 ").append(currentDefense[currentSlot]).toString(), 5, 65, 20);

				g.drawString(new StringBuffer().append("攻击 ").append(attack[currentSlot]).toString(), 5, 85, 20);

				g.drawString(new StringBuffer().append("防御 ").append(agility2[currentSlot]).toString(), 5, 105, 20);

				g.drawString(new StringBuffer().append("敏捷 ").append(agility[currentSlot]).toString(), 5, 125, 20);

				// Crit, hit and dodge go through formatFixed with 1 before the percent sign.
				g.drawString(new StringBuffer().append("暴击 ").append(formatFixed(critRate[currentSlot], 1)).append("%").toString(), 5, 145, 20);

				g.drawString(new StringBuffer().append("命中 ").append(formatFixed(hitRate[currentSlot], 1)).append("%").toString(), 5, 165, 20);

				g.drawString(new StringBuffer().append("闪避 ").append(formatFixed(attackValues[currentSlot], 1)).append("%").toString(), 5, 185, 20);
			}
			if (skillConfirmMenu != null) {
				skillConfirmMenu.paint(g);
			}
			break;

		// Detail list: the highlight sits (detailSelected - detailScroll) * 25 pixels below the
		// origin.
		case 29:
			this.choiceMenu.paint(g);
			GameScreen2.drawPanel(g, listBox.originX - 2, listBox.originY - 2, listBox.cellWidth * listBox.columns + 12, 25 * listBox.visibleRows + 4, true, true);

			int x2 = listBox.originX;
			int y2 = listBox.originY;
			g.setColor(0);
			drawHighlight(g, x2, y2 + 25 * (detailSelected - this.detailScroll), listBox.cellWidth + 8);
			int x3 = listBox.originX + 20;
			int y3 = listBox.originY + 2;
			// Lines in the selected group are drawn blue (0xff); the loop stops after visibleRows
			// lines or at the end of detailLines.
			for (int i = this.detailScroll; i < this.detailScroll + listBox.visibleRows && i < detailLines.length; i++) {
				g.setColor(0);
				if (i >= detailSelected && i < detailSelected + listEntries[listBox.getSelectedIndex()].length) {
					g.setColor(0xff);
				}
				g.drawString(detailLines[i], x3, y3 + 25 * (i - this.detailScroll), 0);
			}
			break;

		// When scrollable, the task text rises 2 pixels per frame inside a 120-pixel clip, and it
		// restarts at offset 5 once the last line has come up.
		case 33:
			GameScreen2.drawPanel(g, 0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight, true, false);
			if (helpPanel != null) {
				helpPanel.paint(g);
			}
			g.setColor(0);
			if (taskTextLines != null) {
				g.setClip(0, 10, 120, GameScreen2.screenHeight - 15);
				for (int i = 0; i < taskTextLines.length; i++) {
					g.drawString(taskTextLines[i], 10, 10 + i * 23 + helpOffset, 0);
				}

				if (taskTextScrollable) {
					// The reset happens when the offset reaches screenHeight-15 minus the text
					// height; 20 lines (460 pixels) on a 320-pixel screen reset at -155.
					if (helpOffset <= GameScreen2.screenHeight - 15 - taskTextLines.length * 23) {
						helpOffset = 5;
					} else {
						helpOffset -= 2;
					}
				}
			}
			break;

		// Status screen for hero slot currentSlot: level, HP and MP as current/max, the other
		// stats, experience, and eight equipment parts with icons.
		case 34:
			GameScreen2.drawPanel(g, 0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight, true, false);
			for (int i = 0; i < roleIcons.length; i++) {
				if (i == topIndex) {
					GameScreen2.drawPanel(g, 25 + i * 30, 16, roleIcons[topIndex].getWidth() + 8,
							roleIcons[topIndex].getHeight() + 8, false, false);
				}
				GameScreen2.drawImageAt(g, roleIcons[i], 29 + i * 30, 20);
			}

			g.setColor(0);
			g.drawString(GameText.heroNames[currentSlot], 119, 16, 0);
			g.drawString(new StringBuffer().append("等级  ").append(levels[currentSlot]).toString(), 119, 38, 0);

			g.drawString(new StringBuffer().append("生命 ").append(baseAttack[currentSlot]).append("/")
					.append(maxHp[currentSlot]).toString(), 15, 60, 0);

			g.drawString(new StringBuffer().append("法术 ").append(defenseValues[currentSlot]).append("/")
					.append(currentDefense[currentSlot]).toString(), 15, 82, 0);
			g.drawString(new StringBuffer().append("攻击 ").append(attack[currentSlot]).toString(), 140, 60, 0);
			g.drawString(new StringBuffer().append("防御 ").append(agility2[currentSlot]).toString(), 140, 82, 0);
			g.drawString(new StringBuffer().append("敏捷 ").append(agility[currentSlot]).toString(), 15, 104, 0);
			g.drawString(new StringBuffer().append("命中 ").append(formatFixed(hitRate[currentSlot], 1)).append("%").toString(), 15, 126, 0);
			g.drawString(new StringBuffer().append("暴击 ").append(formatFixed(critRate[currentSlot], 1)).append("%").toString(), 140, 104, 0);
			g.drawString(new StringBuffer().append("闪避 ").append(formatFixed(attackValues[currentSlot], 1)).append("%").toString(), 140, 126, 0);
			g.drawString(new StringBuffer().append("经验： ").append(expCurrent[currentSlot]).append(" / ")
					.append(blockCounts[currentSlot]).toString(), 15, 148, 0);
			g.drawImage(tileImages[0], 15, 170, 0);
			g.drawImage(tileImages[1], 15, 192, 0);
			g.drawImage(tileImages[5], 15, 214, 0);
			g.drawImage(tileImages[6], 15, 236, 0);
			g.drawImage(tileImages[2], 125, 170, 0);
			g.drawImage(tileImages[3], 125, 192, 0);
			g.drawImage(tileImages[4], 125, 214, 0);
			g.drawImage(tileImages[7], 125, 236, 0);
			// For an empty part, hero slots 3, 4 and 5 show a fixed default item name and other
			// slots show 未装备; parts 6 and 7 have no defaults.
			if (equipEffects[currentSlot][0][0] >= 0) {
				g.drawString(GameScreen2.textLines4[equipEffects[currentSlot][0][0]], 30, 170, 0);
			} else {
				switch (currentSlot) {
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
			if (equipEffects[currentSlot][1][0] >= 0) {
				g.drawString(GameScreen2.textLines4[equipEffects[currentSlot][1][0]], 30, 192, 0);
			} else {
				switch (currentSlot) {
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
			if (equipEffects[currentSlot][5][0] >= 0) {
				g.drawString(GameScreen2.textLines4[equipEffects[currentSlot][5][0]], 30, 214, 0);
			} else {
				switch (currentSlot) {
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
			if (equipEffects[currentSlot][6][0] >= 0) {
				g.drawString(GameScreen2.textLines4[equipEffects[currentSlot][6][0]], 30, 236, 0);
			} else {
				g.drawString("未装备", 30, 236, 0);
			}

			if (equipEffects[currentSlot][2][0] >= 0) {
				g.drawString(GameScreen2.textLines4[equipEffects[currentSlot][2][0]], 140, 170, 0);
			} else {
				switch (currentSlot) {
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
			if (equipEffects[currentSlot][3][0] >= 0) {
				g.drawString(GameScreen2.textLines4[equipEffects[currentSlot][3][0]], 140, 192, 0);
			} else {
				switch (currentSlot) {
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
			if (equipEffects[currentSlot][4][0] >= 0) {
				g.drawString(GameScreen2.textLines4[equipEffects[currentSlot][4][0]], 140, 214, 0);
			} else {
				switch (currentSlot) {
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
			if (equipEffects[currentSlot][7][0] >= 0) {
				g.drawString(GameScreen2.textLines4[equipEffects[currentSlot][7][0]], 140, 236, 0);
			} else {
				g.drawString("未装备", 140, 236, 0);
			}
			break;

		case 35:
			if (helmetMenu != null) {
				helmetMenu.paint(g);
			}
			if (this.bootsMenu != null) {
				bootsMenu.paint(g);
			}
			if (panelL != null) {
				panelL.paint(g);
			}
			if (panelZ != null) {
				panelZ.paint(g);
			}
			if (accessoryMenu != null) {
				accessoryMenu.paint(g);
			}
			if (panelN != null) {
				panelN.paint(g);
			}
			if (armorMenu != null) {
				armorMenu.paint(g);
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
				g.drawString(GameScreen2.textLines7[skillInfoTable[confirmMenu.getSelectedIndex()][0]], 12 + marqueeX, GameScreen2.screenHeight - 30, 0);
				if (marqueeX + GameScreen2.textLines7[skillInfoTable[confirmMenu.getSelectedIndex()][0]].length() * 19 > GameScreen2.screenWidth - 20) {
					marqueeX -= 2;
				} else {
					marqueeX = 5;
				}
			}
			g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			if (infoMenu != null) {
				infoMenu.paint(g);
			}
			break;

		case 39:
			GameScreen2.drawPanel(g, 0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight, true, false);
			GameScreen2.drawPanel(g, 2, 40, 240, 200, true, false);

			g.setColor(0);
			// Purchase rows from scrollRow for visibleRows, skipping rows past the list end; the
			// name comes from textLines6 and the price is right-aligned at x 220.
			for (int i = equipPurchaseMenu.scrollRow; i < equipPurchaseMenu.scrollRow + equipPurchaseMenu.visibleRows; i++) {
				if (i >= equipPurchaseMenu.itemNames.length) {
					continue;
				}
				if (i == equipPurchaseMenu.getSelectedIndex()) {
					drawHighlight(g, 6, 25 * (i - equipPurchaseMenu.scrollRow) + 45, 230);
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
			// Owned quantity of the selected row, from the table matching battleAction.
			if (listResult2 != -1) {
				switch (this.battleAction) {
				case 0:
				case 1:
				case 5:
				case 6:
				case 7:
				case 9:

					g.drawString(new StringBuffer().append("数量：").append(this.materialRows[listResult2][1]).toString(), 80, 20, 20);
					buyCount = this.materialRows[listResult2][1];
					break;

				case 2:
				case 4:

					g.drawString(new StringBuffer().append("数量：").append(this.tierRows[listResult2][1]).toString(), 80, 20, 20);
					buyCount = this.tierRows[listResult2][1];
					break;

				case 3:

					g.drawString(new StringBuffer().append("数量：").append(this.costRows[listResult2][1]).toString(), 80, 20, 20);
					buyCount = this.costRows[listResult2][1];
					break;

				case 8:

					g.drawString(new StringBuffer().append("数量：").append(this.cellRows[listResult2][1]).toString(), 80, 20, 20);

					buyCount = this.cellRows[listResult2][1];
					break;

				default:
					break;
				}
			} else {
				g.drawString("数量：0", 80, 20, 20);
				buyCount = 0;
			}
			selectionX++;
			// Every 10 frames the description advances one line while more than 3 wrapped lines
			// remain below, then starts over; a 5-line text steps 0, 1, 2 and back to 0.
			if (selectionX % 10 == 0) {
				int length = 0;
				if ((length = GameScreen2.wrapText(GameScreen2.textLines7[this.itemIds2[equipPurchaseMenu.getSelectedIndex()]], GameScreen2.screenWidth - 35).length) - 3 > 0 && this.scrollIndex + 3 < length) {
					scrollIndex++;
				} else {
					scrollIndex = 0;
				}
			}
			g.setClip(6, 240, 240, 80);
			// Drawn inside a clip from y 240, with each scrolled line moving the text 22 pixels
			// up.
			GameScreen2.drawWrappedText(g, GameScreen2.textLines7[this.itemIds2[equipPurchaseMenu.getSelectedIndex()]], 6, 240 - scrollIndex * 22, GameScreen2.screenWidth - 35);
			g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			break;

		// Equipment purchase: who can wear each item, its price, and the selected item's eight
		// stats.
		case 40:
			GameScreen2.drawPanel(g, 0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight, true, false);
			GameScreen2.drawPanel(g, 2, 35, 240, 200, true, false);

			g.setColor(0X505050);
			for (int i = itemMenu.scrollRow; i < itemMenu.scrollRow + itemMenu.visibleRows; i++) {
				if (i >= itemMenu.itemNames.length) {
					continue;
				}
				if (i == itemMenu.getSelectedIndex()) {
					drawHighlight(g, 6, 25 * (i - itemMenu.scrollRow) + 39, 230);
				}
				g.setColor(0);

				// 可装备的角色
				String temp = new String();
				int wearer;
				// The wearer code lists hero numbers as digits: 1, 2 and 3 for one hero, 12, 13
				// and 23 for pairs, and 123 for everyone. Each hero appears as the first character
				// of its name; other codes leave the parentheses empty.
				switch (wearer = GameScreen2.getMapTile2(this.itemIds2[i], 2)) {
				case 1:
					temp = GameText.heroNames[0].substring(0, 1);
					break;

				case 2:
					temp = GameText.heroNames[1].substring(0, 1);
					break;

				case 3:
					temp = GameText.heroNames[2].substring(0, 1);
					break;

				case 12:
					temp = new StringBuffer().append(GameText.heroNames[0].substring(0, 1)).append("/")
							.append(GameText.heroNames[1].substring(0, 1)).toString();
					break;

				case 13:
					temp = new StringBuffer().append(GameText.heroNames[0].substring(0, 1)).append("/")
							.append(GameText.heroNames[2].substring(0, 1)).toString();
					break;

				case 23:
					temp = new StringBuffer().append(GameText.heroNames[1].substring(0, 1)).append("/")
							.append(GameText.heroNames[2].substring(0, 1)).toString();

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

			g.drawString(new StringBuffer().append("命中").append(formatFixed(GameScreen2.getMapTile2(this.itemIds2[itemMenu.getSelectedIndex()], 11), 1)).append("%").toString(), 150, 257, 20);

			g.drawString(new StringBuffer().append("闪避").append(formatFixed(GameScreen2.getMapTile2(this.itemIds2[itemMenu.getSelectedIndex()], 12), 1)).append("%").toString(), 7, 279, 20);

			g.drawString(new StringBuffer().append("暴击").append(formatFixed(GameScreen2.getMapTile2(this.itemIds2[itemMenu.getSelectedIndex()], 13), 1)).append("%").toString(), 140, 279, 20);

			if (learnDialog != null) {
				learnDialog.paint(g);
			}
			break;

		// Goods sale: the price is a quarter of the list price with integer division, so 150 sells
		// for 37.
		case 41:
			GameScreen2.drawPanel(g, 0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight, true, false);
			GameScreen2.drawPanel(g, 2, 40, 240, 200, true, false);

			g.setColor(0);
			for (int i = sellItemMenu.scrollRow; i < sellItemMenu.scrollRow + sellItemMenu.visibleRows; i++) {
				if (i >= sellItemMenu.itemNames.length) {
					continue;
				}
				if (i == sellItemMenu.getSelectedIndex()) {
					drawHighlight(g, 6, 25 * (i - sellItemMenu.scrollRow) + 45, 230);
				}
				g.setColor(0);

				g.drawString(GameScreen2.textLines6[this.itemIds2[i]], 13, 25 * (i - sellItemMenu.scrollRow) + 47, 0);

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

					g.drawString(new StringBuffer().append("数量：").append(this.materialRows[listResult2][1]).toString(), 80, 20, 20);
					buyCount = this.materialRows[listResult2][1];
					break;

				case 2:
				case 4:

					g.drawString(new StringBuffer().append("数量：").append(this.tierRows[listResult2][1]).toString(), 80, 20, 20);

					buyCount = this.tierRows[listResult2][1];
					break;

				case 3:

					g.drawString(new StringBuffer().append("数量：").append(this.costRows[listResult2][1]).toString(), 80, 20, 20);

					buyCount = this.costRows[listResult2][1];
					break;

				case 8:

					g.drawString(new StringBuffer().append("数量：").append(this.cellRows[listResult2][1]).toString(), 80, 20, 20);

					buyCount = this.cellRows[listResult2][1];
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

		// Equipment sale: rows go through itemIds2 to an effectTemplates row, whose column 0 is
		// the item id for the name and for the price (a quarter of field 5 from getMapTile2).
		case 42:
			GameScreen2.drawPanel(g, 0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight, true, false);
			GameScreen2.drawPanel(g, 2, 35, 240, 200, true, false);

			g.setColor(0);
			for (int i = sellMenu.scrollRow; i < sellMenu.scrollRow + sellMenu.visibleRows; i++) {
				if (i >= sellMenu.itemNames.length) {
					continue;
				}
				if (i == sellMenu.getSelectedIndex()) {
					drawHighlight(g, 6, 25 * (i - sellMenu.scrollRow) + 39, 230);
				}
				g.setColor(0);

				g.drawString(GameScreen2.textLines4[this.effectTemplates[this.itemIds2[i]][0]], 13, 25 * (i - sellMenu.scrollRow) + 42, 0);

				g.drawString(new StringBuffer().append("").append(GameScreen2.getMapTile2(this.effectTemplates[this.itemIds2[i]][0], 5) / 4).toString(),
						220
								- GameScreen2.measureText(new StringBuffer().append("")
										.append(GameScreen2.getMapTile2(this.effectTemplates[this.itemIds2[i]][0], 5) / 4).toString(),
										GameScreen2.largeFont), 25 * (i - sellMenu.scrollRow) + 42, 0);
			}

			g.drawString("物品售出", 9, 10, 20);

			g.drawString(new StringBuffer().append("金币：").append(this.gold).toString(), 80, 10, 20);

			g.drawString(new StringBuffer().append("生命").append(this.effectTemplates[this.itemIds2[sellMenu.getSelectedIndex()]][6]).toString(), 7, 235, 20);

			g.drawString(new StringBuffer().append("法术").append(this.effectTemplates[this.itemIds2[sellMenu.getSelectedIndex()]][7]).toString(), 75, 235, 20);

			g.drawString(new StringBuffer().append("攻击").append(this.effectTemplates[this.itemIds2[sellMenu.getSelectedIndex()]][8]).toString(), 150, 235, 20);

			g.drawString(new StringBuffer().append("防御").append(this.effectTemplates[this.itemIds2[sellMenu.getSelectedIndex()]][9]).toString(), 7, 257, 20);

			g.drawString(new StringBuffer().append("敏捷").append(this.effectTemplates[this.itemIds2[sellMenu.getSelectedIndex()]][10]).toString(), 75, 257, 20);

			g.drawString(new StringBuffer().append("命中").append(formatFixed(this.effectTemplates[this.itemIds2[sellMenu.getSelectedIndex()]][11], 1)).append("%").toString(), 150, 257, 20);

			g.drawString(new StringBuffer().append("闪避").append(formatFixed(this.effectTemplates[this.itemIds2[sellMenu.getSelectedIndex()]][12], 1)).append("%").toString(), 7, 279, 20);

			g.drawString(new StringBuffer().append("暴击").append(formatFixed(this.effectTemplates[this.itemIds2[sellMenu.getSelectedIndex()]][13], 1)).append("%").toString(), 140, 279, 20);
			break;

		// Quantity dialog over a shop list: unit price × quantity = total, using the full price
		// when buying and a quarter when selling.
		case 43:
		case 44:
			if (activeMenu == null) {
				GameScreen2.drawPanel(g, 42, 100, 165, 60, true, false);
			}
			g.setColor(0);
			if (equipPurchaseMenu != null) {
				GameScreen2.drawPanel(g, 42, 100, 165, 60, true, false);

				g.setColor(0);

				int price = GameScreen2.getMapTile3(this.itemIds2[equipPurchaseMenu.getSelectedIndex()], 3);
				g.drawString(GameScreen2.textLines6[itemIds2[equipPurchaseMenu.getSelectedIndex()]], 52, 110, 20);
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
			// Up and down arrows appear around the quantity when no active submenu is painted.
			if (activeMenu != null && activeMenu.isActive()) {
				activeMenu.paint(g);
			} else {
				g.drawImage(arrowImages[0], 106, 124, 20);
				g.drawImage(arrowImages[1], 106, 150, 20);
			}
			break;

		// Skill screen for hero slot craftSlot: role icons, the skill panel, and a description box
		// from y 170.
		case 45:
			GameScreen2.drawPanel(g, 0, 0, GameScreen2.screenWidth, 45, true, false);
			for (int i = 0; i < roleIcons.length; i++) {
				if (i == topIndex) {
					GameScreen2.drawPanel(g, 6 + i * 30, 6, this.roleIcons[topIndex].getWidth() + 8,
							this.roleIcons[topIndex].getHeight() + 8, false, false);
				}
				GameScreen2.drawImageAt(g, roleIcons[i], 10 + i * 30, 10);
			}
			g.setColor(0);
			g.drawString(GameText.heroNames[craftSlot], 98, 5, 0);
			if (craftPanel != null) {
				craftPanel.paint(g);
			}
			GameScreen2.drawPanel(g, 0, 170, GameScreen2.screenWidth, GameScreen2.screenHeight - 170, true, false);
			// A negative skill id marks an empty slot, so no description is drawn.
			if (skillIds[craftSlot][craftPanel.getSelectedIndex()] >= 0) {
				selectionX++;
				if (selectionX % 10 == 0) {
					int length = 0;
					// Same stepping as the shop descriptions, but with 6 visible lines of 25
					// pixels.
					if ((length = GameScreen2.wrapText(GameScreen2.textLines9[skillIds[craftSlot][craftPanel.getSelectedIndex()]], GameScreen2.screenWidth - 25).length) - 6 > 0 && this.scrollIndex + 6 < length) {
						scrollIndex++;
					} else {
						scrollIndex = 0;
					}
				}
				g.setClip(6, 173, 240, 150);
				GameScreen2.drawWrappedText(g, GameScreen2.textLines9[skillIds[craftSlot][craftPanel.getSelectedIndex()]],
						8, 176 - scrollIndex * 25, GameScreen2.screenWidth - 25);
				g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			}
			g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			if (auxEffect != null) {
				auxEffect.paint(g);
			}
			if (craftDialog != null) {
				craftDialog.paint(g);
			}
			break;

		// Shared scene states: effect images over a backdrop at y 80; state 51 fades the 160-pixel
		// middle band to black and then hands over to state 50.
		case 50:
		case 51:
		case 62:
			g.setColor(0);
			g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);

			if (effectImage2 != null) {
				g.drawImage(effectImage2, 0, 80, 0);
			}
			for (int i = 0; i < 3; i++) {
				if (effectImages[i] != null) {
					g.drawImage(effectImages[i], effectX[i], effectY[i], 0);
				}
			}
			if (fadeDone) {
				g.setColor(0);
				g.fillRect(0, 80, GameScreen2.screenWidth, 160);
			}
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
					GameScreen2.scoreBest = 3;
				}
			}
			// Black above y 80 and below y 240 crops the scene to its band.
			g.setColor(0);
			g.fillRect(0, 0, GameScreen2.screenWidth, 80);
			g.fillRect(0, 240, GameScreen2.screenWidth, GameScreen2.screenHeight - 80 - 160);
			break;

		case 55:
		case 101:
			if (choiceA != null) {
				choiceA.paint(g);
			}
			break;

		case 56:
			if (choiceB != null) {
				choiceB.paint(g);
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

		// Crafting: the recipe list, owned and craftable counts, mergeLines clipped to the right
		// column, and a marquee with the selected recipe's item description.
		case 59:
			GameScreen2.drawPanel(g, 0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight, true, false);
			if (craftMenu != null) {
				craftMenu.paint(g);
			}
			g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			g.setColor(0);

			g.drawString(new StringBuffer().append("现有：").append(this.craftResultX).toString(), 115, GameScreen2.screenHeight - 85, 0);
			g.drawString(new StringBuffer().append("可合成：").append(this.craftResultY).toString(), 115, GameScreen2.screenHeight - 65, 0);
			GameScreen2.drawPanel(g, 0, GameScreen2.screenHeight - 40, GameScreen2.screenWidth, 40, true, false);
			if (craftMenu != null) {
				g.setClip(100, 5, 140, GameScreen2.screenHeight - 40);
				g.setColor(0);
				for (int i = 0; i < this.mergeLines.length; i++) {
					g.drawString(this.mergeLines[i], 120, 10 + 23 * i, 0);
				}
				g.setClip(7, GameScreen2.screenHeight - 40, GameScreen2.screenWidth - 14, 40);
				g.setColor(0);
				// The description id comes from CraftRecipes.itemIds through mergeIndices of the
				// selected row.
				g.drawString(GameScreen2.textLines7[CraftRecipes.itemIds[this.mergeIndices[craftMenu.getSelectedIndex()]]], 12 + marqueeX, GameScreen2.screenHeight - 30, 0);
				if (marqueeX + GameScreen2.measureText(GameScreen2.textLines7[CraftRecipes.itemIds[this.mergeIndices[craftMenu.getSelectedIndex()]]], GameScreen2.smallFont) + 10 > GameScreen2.screenWidth - 15) {
					marqueeX -= 2;
				} else {
					marqueeX = 5;
				}
			}
			g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			if (buyMenu != null) {
				buyMenu.paint(g);
			}
			break;

		case 60:
			optionsMenu.paint(g);
			// The frame is placed at the screen centre, offset by -10 and -55.
			drawOptionsFrame(g, GameScreen2.screenWidth / 2 - 10, GameScreen2.screenHeight / 2 - 55);
			break;

		// Quest log: the main quest panel is sized to its lines ((n+1)*23 pixels), with side
		// quests below in a clipped, scrollable area. The layout uses mainQuests.length, so
		// mainQuests must be non-null here.
		case 61:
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
			// Ending: before frame 360 the image and scrolling text are shown; in frames 40 to 59
			// of each 60-frame cycle, up to frame 300, a black layer fades over the image.
			if (super.frameCounter < 360) {
				g.drawImage(endImage, 5, 100, 0);
				g.setColor(255, 255, 255);
				for (int i = 0; i < endingLines.length; i++) {
					g.drawString(endingLines[i], 125, 50 + i * 22 - endingScroll, 0);
				}
				if (super.frameCounter % 60 >= 40 && super.frameCounter % 60 <= 59 && super.frameCounter < 300) {
					if (20 + fadeAlpha > 255) {
						fadeAlpha = 255;
					} else {
						fadeAlpha += 20;
					}
					GameScreen2.blitPixels(g, (fadeAlpha << 24), 5, 100, 100, 200);
				}
			} else if (super.frameCounter >= 360) {
				// After frame 360 the image slides right and down, clamped at 70 and 50; the
				// closing line appears once the x offset reaches 70.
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

		// Panel with arrows and a 返回 label only.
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

}
