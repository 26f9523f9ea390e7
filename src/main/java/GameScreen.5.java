import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * A single thread drives this screen. Each frame runs at most one script entry from
 * GameScreen2.entries, updates the current state byte and repaints. Many fields are static and
 * shared with other classes.
 */
public final class GameScreen extends GameScreen2 implements Runnable, CommandListener {
    private String previousMapName;
    private String mapName;
    private String[] itemNames2;
    private int[] itemIds;
    private int selectedIndex3;
    private String pendingMapName = null;
    private String loadedMapName;
    private String lastMapName;
    private int mapScrollX;
    private int mapScrollY;
    private int lastX;
    private int lastY;
    private int lastWidth;
    private int lastHeight;
    private byte lastDir;
    private boolean loading;
    private String[] chatLines;
    private String levelName;
    private byte state;
    /**
     * The state that states 22 and 62 return to when a timed message ends.
     */
    private byte pendingScreenState;
    static Display mainLoader;
    static Display actorClass;
    static Image backgroundImage;

    /**
     * The raw map bytes are kept after loading, because case '\\' edits the sign of stored tile
     * bytes in place.
     */
    private byte[] mapData2;
    /**
     * Map size in tiles, read from the map header.
     */
    private static int mapWidth;
    private static int mapHeight;
    private int tileWidth;
    private int tileHeight;
    private int mapDataPos;
    /**
     * Live tile layers indexed [column][row].
     */
    private byte[][] mapTiles;
    private byte[][] mapOverlay;
    private int tilesPerRow;
    /**
     * Camera offsets in pixels; they are never positive after any update here.
     */
    private static int cameraX;
    private static int cameraY;
    private MapView mapView;
    private int shakeCount;
    private int shakeElapsed;
    private boolean shaking;
    private int stateTimer;
    private int stateCounter;
    private int frame;
    private Image bgImage;
    private Image bgImageAlt;
    private int splashTimer;
    private Image[] effectFrames;
    private int frameTimer;
    private int[][] colorMap;
    private boolean hasSaveImages;
    private ItemGrid dialog;
    private boolean awaitingInput;
    private int shiftX;
    private int shiftY;
    private int shiftSpeed;
    private int dialogColor;
    private static String[] dialogLines;
    private String currentDialogId;
    private int blinkFrame;
    private int dialogDuration;
    private int battleTick;
    private int dialogLineIndex;
    private Image dialogPortrait;
    static Image backgroundImage2;
    private String dialogSpeaker;
    private String[] choices;
    private int facing;
    private int moveFrames;
    private int moveLimit;
    private boolean attacking;
    private static Vector actors;
    private static Vector enemies;
    private Actor player;
    private int gold;
    private boolean moving;
    private byte moveDirection;
    private int moveMode;
    private int introTicks;
    private int introFrame;
    private int fadeMode;
    private boolean doneFlag;
    private int barHeight;
    private String onTrueTarget;
    private String onFalseTarget;
    private int[] expCurrent;
    private int[] blockCounts;
    private int[] dropCounts;
    private static int[] baseAttack;
    static int[] maxHp;
    static int[] defenseValues;
    static int[] currentDefense;
    private static int[] agility;
    static int[] hitRate;
    static int[] attackValues;
    static int[] critRate;
    static int[] attack;
    static int[] agility2;
    private boolean randomEncounters;
    private int encounterMin;
    private int encounterRate;
    private int encounterRate2;
    static int[] activeSlots;
    static int[] critical;
    static int[] aliveQueue;
    private int[] entryFirst;
    private int[] entrySecond;
    private int[] entryThird;
    private int[] entryFourth;
    static int selectedIndex2;
    static int[] cooldowns;
    static Fighter[] enemies2;
    static Fighter[] heroes;
    static boolean[] aliveFlags;
    static boolean[] aliveFlags2;
    private int[] encounterIds;
    private int[] encounterValues;
    private String encounterText;
    static boolean battleActive2;
    static boolean enemyAttackMode;
    static int frameCount;
    static int[] chestFlags;
    private boolean actionDone;
    private boolean battleActive;
    private int battleTimer;
    private boolean battleWon;
    private String battleTextA;
    private String battleTextB;
    private String battleTextC;
    private ItemGrid battleDialog;
    private int[][] equipBag;
    private int[][] itemBag;
    private int[][] materialCounts;
    private int[][] listF;
    private int[][] gemBag;
    private ItemGrid craftMenu;
    private int[] craftRecipeIndex;
    private int minCraft;
    private int craftCost;
    private int selectedMenuIndex;
    private ItemGrid craftConfirmMenu;
    private AudioPlayer battleSession;
    private int battleIndex;
    private int battleAction;
    private ItemGrid sellMenu;
    private int[] sellIndexMap;
    private int fadeStep;
    private boolean fadeDone;
    private int fadeAlpha;
    private BattleOverlay craftScreen;
    private int selectedRecipe;
    private Image effectImage2;
    private Image[] effectImages;
    private int[] effectX;
    private int[] effectY;
    private Animation animator2;
    private int cutsceneFrame;
    private int cutsceneEnd;
    private ItemGrid optionsMenu;
    private boolean confirmPending;
    private int fadeStepSize;
    private int menuDepth;
    private Image loadImageA;
    private Image loadImageB;
    private Image endImage;
    private int endingScroll;
    private int progressTarget;
    private int pageCount;
    public static int guardKey0 = 52799;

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
                // scoreBest acts as the interpreter state. At 3, one entry runs per frame. At 4,
                // the script waits until a state handler sets it back to 3. At 5, the script has
                // finished. Commands that start a timed state set 4.
                if (GameScreen2.scoreBest == 3) {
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
                                        self2.player.width = self2.lastWidth;
                                        self2.player.height = self2.lastHeight;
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
                                    mainLoader = new Display(s0);
                                    int index = 3;
                                    GameScreen2.scoreBest = 3;
                                    break;
                                }
                                case '3': {
                                    Display loader = mainLoader;
                                    String text = GameScreen2.getArgument(command, 1);
                                    Display loader2 = loader;
                                    GameScreen self2 = self1;
                                    self1.loadedMapName = self2.pendingMapName;
                                    // This is set before openText so that any interpreter state
                                    // openText sets is not overwritten. The -1 becomes 0 after the
                                    // shared increment, so the next entry run is entry 0.
                                    GameScreen2.scoreBest = 5;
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
                                    GameScreen2.scoreBest = 4;
                                    // Clearing these four flags stops any held movement, because
                                    // state 11 maps soundEnabled, musicEnabled, vibrationEnabled
                                    // and debugMode to stepPlayer directions 3, 1, 2 and 4.
                                    GameScreen2.debugMode = false;
                                    GameScreen2.vibrationEnabled = false;
                                    GameScreen2.musicEnabled = false;
                                    GameScreen2.soundEnabled = false;
                                    self2.attacking = false;
                                    self2.shaking = false;
                                    self2.randomEncounters = false;
                                    self2.mapData2 = null;
                                    self2.lastMapName = self2.previousMapName;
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
                                    loadImage2(file);
                                    // This is the number of tile columns in the tileset image: a
                                    // 160-pixel-wide image with 16-pixel tiles gives 10. A
                                    // tileWidth of 0 throws ArithmeticException here.
                                    self2.tilesPerRow = backgroundImage.getWidth() / self2.tileWidth;
                                    int index3 = 3;
                                    GameScreen2.scoreBest = 3;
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
                                    GameScreen2.scoreBest = 4;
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
                                    if (self2.selectedIndex3 != -1 && ((Actor) getUnitAt(self2.selectedIndex3)).type == 4) {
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
                                    GameScreen2.scoreBest = 4;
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
                                                // Division by zero leaves the result at 0.
                                                if (rightVal != 0) result = leftVal / rightVal;
                                                break;
                                            case 4: result = leftVal % rightVal; break;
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
                                    GameScreen2.scoreBest = 5;
                                    // With the index past the end and scoreBest at 5, no further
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
                                    int unitIndex = findUnitIndexByName(GameScreen2.getArgument(command, 1));
                                    ((Actor) actors.elementAt(unitIndex)).walking = ((GameScreen2) self1).getBoolean(command, 2);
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
                                    self1.encounterText = GameScreen2.getArgument(command, 2);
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
                                    self1.setAreaInfo(((GameScreen2) self1).getInt(command, 1), ((GameScreen2) self1).getBoolean(command, 2), GameScreen2.getArgument(command, 3));
                                    break;
                                case 'P': {
                                    int mode = ((GameScreen2) self1).getInt(command, 1);
                                    GameScreen self2 = self1;
                                    GameScreen2.paused = true;
                                    self2.moving = true;
                                    // The unit moves opposite to the player's facing (1 and 3
                                    // swap, 2 and 4 swap). For any other facing, moveDirection
                                    // stays -1.
                                    self2.moveDirection = -1;
                                    self2.moveMode = mode;
                                    // Clearing these flags here keeps the player from stepping
                                    // while the scripted move runs.
                                    GameScreen2.debugMode = false;
                                    GameScreen2.vibrationEnabled = false;
                                    GameScreen2.musicEnabled = false;
                                    GameScreen2.soundEnabled = false;
                                    int index = 4;
                                    GameScreen2.scoreBest = 4;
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
                                    if (index > self2.chatLines.length - 1) {
                                        index = self2.chatLines.length - 1;
                                    }
                                    self2.chatLines[index] = lineText;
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
                                    GameScreen2.scoreBest = 4;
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
                                    self1.blockCounts[unitIndex] = self1.expNeeded(unitIndex);
                                    for (int i = 1; i < count; i++) {
                                        self1.levelUp(unitIndex);
                                    }
                                    break;
                                }
                                case 'a': {
                                    int unitIndex = findUnitIndexByName(GameScreen2.getArgument(command, 1));
                                    int value = ((GameScreen2) self1).getInt(command, 2);
                                    ((Actor) actors.elementAt(unitIndex)).setAction(value);
                                    break;
                                }
                                case 'b': {
                                    String name = GameScreen2.getArgument(command, 1);
                                    GameScreen self2 = self1;
                                    self1.fadeDone = false;
                                    self2.effectImage2 = GameScreen2.loadImage(name);
                                    self2.effectImages = null;
                                    self2.effectImages = new Image[3];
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
                                    GameScreen2.scoreBest = 4;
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
                                    self1.assignSkill(itemId, bagSlot, tileValue);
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
                                        self1.sellIndexMap = new int[count];
                                        int j2 = 0;
                                        for (int i3 = 0; i3 < self1.equipBag.length; i3++) {
                                            if (self1.equipBag[i3][0] >= 0) {
                                                self1.sellIndexMap[j2] = i3;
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
                                    self2.battleSession = new AudioPlayer(self2.battleIndex, second);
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
                                                    self2.showMessage(new StringBuffer().append("提示:\n").append(BattleUtil.names[unit]).append("生命").append(delta).toString(), 3000);
                                                } else {
                                                    self2.showMessage(new StringBuffer().append("提示:\n").append(BattleUtil.names[unit]).append("生命+").append(delta).toString(), 3000);
                                                }
                                            } else if (delta < 0) {
                                                self2.showMessage(new StringBuffer().append("提示:\n").append(BattleUtil.names[unit]).append("法力").append(delta).toString(), 3000);
                                            } else {
                                                self2.showMessage(new StringBuffer().append("提示:\n").append(BattleUtil.names[unit]).append("法力+").append(delta).toString(), 3000);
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
                                        if (self2.expCurrent[unit] >= self2.expNeeded(unit)) {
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
                                    Flags.unlocked[flagIndex] = true;
                                    boolean flag;
                                    if (flag = ((GameScreen2) self1).getBoolean(command, 2)) {
                                        self1.showMessage(new StringBuffer().append("提示:\n可以合成").append(GameScreen2.textLines6[Flags.products[flagIndex]]).toString(), 3000);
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
                        GameScreen2.scoreBest = 5;
                        // Running off the end clears the whole script, resets the cursor and
                        // unpauses. scoreBest 5 keeps this block from running on later frames.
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
                        // until canMove refuses. Both then set scoreBest back to 3 and check NPC
                        // triggers at the stop position.
                        if (this.moveMode == 1) {
                            Actor actor;
                            ((Actor) (actor = (Actor) getUnitAt(this.selectedIndex3))).setDirection(this.moveDirection);
                            if (this.moveFrames++ <= this.moveLimit) {
                                if (canMove(actor, this.moveDirection)) {
                                    actor.walking = true;
                                    triggerIfReady(actor, actor.direction);
                                    actor.walking = false;
                                }
                            } else {
                                this.moving = false;
                                GameScreen2.scoreBest = 3;
                                GameScreen2.paused = false;
                                checkNpcTrigger(actor);
                            }
                        } else if (this.moveMode == 2) {
                            Actor actor;
                            ((Actor) (actor = (Actor) getUnitAt(this.selectedIndex3))).setDirection(this.moveDirection);
                            if (canMove(actor, this.moveDirection)) {
                                actor.walking = true;
                                triggerIfReady(actor, actor.direction);
                                actor.walking = false;
                            } else {
                                this.moving = false;
                                GameScreen2.scoreBest = 3;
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
                                if (canMove(actor, actor.direction)) {
                                    actor.walking = true;
                                    triggerIfReady(actor, actor.direction);
                                    actor.walking = false;
                                }
                                actor.setDirection(this.facing);
                            }
                        } else {
                            GameScreen2.paused = false;
                            this.attacking = false;
                            GameScreen2.scoreBest = 3;
                            this.selectedIndex3 = -1;
                        }
                    } else {
                        // The four input flags are checked in this order, so at most one direction
                        // is stepped per frame.
                        GameScreen self = this;
                        if (GameScreen2.soundEnabled) {
                            self.stepPlayer(3);
                        } else if (GameScreen2.musicEnabled) {
                            self.stepPlayer(1);
                        } else if (GameScreen2.vibrationEnabled) {
                            self.stepPlayer(2);
                        } else if (GameScreen2.debugMode) {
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
                            if (canMove(actor, actor.direction)) {
                                triggerIfReady(actor, actor.direction);
                                // If the script ended while the return state was 21, the selection
                                // is cleared and the return state becomes 11.
                                if (GameScreen2.scoreBest == 5 && this.pendingScreenState == 21) {
                                    this.selectedIndex3 = -1;
                                    this.pendingScreenState = 11;
                                }
                            }
                            actor.setDirection(dir);
                        }
                        if (!actor.playerControlled && actor.walking && !actor.playerControlled) {
                            if (actor.behavior != 4) {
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
                    if (GameScreen2.scoreBest == 5 && enemies.size() == 1 && aliveFlags2[0]) {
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
                        if (this.battleSession != null) this.battleSession = null;
                        if (this.effectImage2 != null) this.effectImage2 = null;
                        this.effectImages = null;
                        this.effectImages = new Image[3];
                        freeMapData();
                        clearSlots();
                        this.player = new Actor(null, 0, 0);
                        this.player.playerControlled = true;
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
                        int index = 3;
                        GameScreen2.scoreBest = 3;
                        if (this.battleSession == null) {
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
                        GameScreen2.scoreBest = 3;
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
                                    this.battleDialog = createDialog(this.battleTextA);
                                } else if (this.battleTimer == 40) {
                                    this.battleDialog = createDialog(this.battleTextB);
                                } else if (this.battleTimer == 20) {
                                    this.battleDialog = createDialog(this.battleTextC);
                                }
                            } else if (this.battleTimer == 60) {
                                this.battleDialog = createDialog(this.battleTextA);
                            } else if (this.battleTimer == 30) {
                                this.battleDialog = createDialog(this.battleTextB);
                            }
                        } else if (this.battleTimer == 20) {
                            this.battleDialog = createDialog("战斗结束：\n 队伍全灭。");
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
                                GameScreen2.scoreBest = 3;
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
                                GameScreen2.scoreBest = 3;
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
                    if (this.battleSession != null) this.battleSession.tick();
                    ((Canvas) this).repaint();
                    break;
                case 58: {
                    this.craftScreen.update();
                    BattleOverlay overlay = this.craftScreen;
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
                        for (int i2 = 0; i2 < Flags.ingredients[this.craftRecipeIndex[this.selectedMenuIndex]].length; i2++) {
                            removeItem(Flags.ingredients[this.craftRecipeIndex[this.selectedMenuIndex]][i2], Flags.amounts[this.craftRecipeIndex[this.selectedMenuIndex]][i2], false);
                        }
                        this.craftScreen = null;
                        this.craftConfirmMenu = null;
                        this.state = 59;
                        if (this.selectedRecipe != 0) {
                            addItem(Flags.products[this.craftRecipeIndex[this.selectedMenuIndex]], this.selectedRecipe, true);
                        } else {
                            showMessage("提示:\n合成失败", 3000);
                        }
                        this.craftMenu.activate();
                        // Cost and minimum are recomputed for the menu's current row, because the
                        // bag just changed.
                        this.craftCost = craftCostFor(Flags.products[this.craftRecipeIndex[this.craftMenu.getSelectedIndex()]]);
                        this.minCraft = minCraftFor(this.craftRecipeIndex[this.craftMenu.getSelectedIndex()]);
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
                        switch (this.optionsMenu.selectedIndex) {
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
}
