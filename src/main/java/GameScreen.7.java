import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameScreen2 implements Runnable, CommandListener {

    static ResourceLoader mainLoader;
    static ResourceLoader packLoader;
    static Image backgroundImage;
    private static int mapWidth;
    private static int mapHeight;
    private static int cameraX;
    private static int cameraY;
    private static String[] messages;
    private ItemGrid dialog;
    static Image faceImage;
    static Image backgroundImage2;
    private ItemGrid choiceMenu;
    private ItemGrid listBox;
    private String[][] listEntries;
    private String[] detailLines;
    private int detailScroll;
    private int detailSelected;
    private int facing;
    private int moveFrames;
    private int moveLimit;
    private boolean moving;
    private static Vector actors;
    private static Vector party;
    private Actor player;
    private int gold;
    private Image headerImage;
    private int introDir;
    private int introStep;
    private int introTicks;
    private int introFrame;
    private int introMode;
    private Image effectImage;
    private int[] particleX;
    private int[] particleY;
    private int[] particleKind;
    private int[] particleBaseX;
    private int[] particleBaseY;
    private static int[] baseAttack;
    static int[] defenseValues;
    static int[] attackValues;
    static int[] critRate;
    private boolean isRandomSetup;
    static int[] activeSlots;
    static int[] critical;
    static int[] aliveQueue;
    private static int[] enemyQueue;
    private int[] spawnKinds;
    private int[] spawnWeights;
    private int[] spawnLevelMin;
    private int[] spawnLevelMax;
    static int[] cooldowns;
    private static int[] hitFlash;
    static Fighter[] allies;
    static Fighter[] foes;
    static boolean[] knockedOut;
    private int[] encounterKinds;
    private int[] encounterLevels;
    private boolean[] slotEnabled;
    private Image[] extraImages;
    static int[] labelWidths;
    static int[] heroHeal;
    private Image lastImage;
    private static Vector plusEffects;
    private static Vector minusEffects;
    private static Image[] plusFrames;
    private static Image[] minusFrames;
    private static Image[] headImages;
    private int savedState;
    private AudioPlayer audioPlayer;
    private Image frameImage;
    private Image barFrameA;
    private Image barFrameB;
    private int[] plusSlots;
    private int[] minusSlots;
    private int tileWidth;
    private int tileHeight;
    private byte[][] mapTiles;
    private MapView mapView;
    private int introScroll;
    private int entryCounter;
    private int maxLines;
    private int dialogDuration;
    private int dialogTicks;
    private boolean eventFinal;
    private int selectedActorIndex;
    private byte state;
    private byte pendingScreenState;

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
            this.introScroll = 111;
        } else if (this.introDir == 1) {
            this.introScroll = screenHeight - 111 - this.headerImage.getHeight();
        }
        // With 111 pixels of margin above and below, this is the overflow of the header past the
        // free height, spread over 30 steps; e.g. screenHeight 320 and a 400-pixel header give
        // (400 - 98) / 30 = 10.
        this.introStep = (this.headerImage.getHeight() - (screenHeight - 222)) / 30;
        this.introTicks = 0;
        this.introFrame = 0;
        inputMode = 4;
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
            actor.joined = true;
            int size = party.size();
            if (size > 1) {
                // Only the last member is compared: a joiner with a lower id is placed just before
                // it.
                if (((Actor) party.elementAt(size - 1)).id > actor.id) {
                    Actor tempm = (Actor) party.elementAt(size - 1);
                    party.removeElementAt(size - 1);
                    party.addElement(actor);
                    party.addElement(tempm);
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
        th = splitImage(packLoader.load("/fetou.png"), 15, 18);
        headImages[3] = th[0];
        headImages[4] = th[1];
        headImages[5] = th[2];

        this.frameImage = loadImage("/kuang.png");
        this.barFrameA = loadImage("/hp.png");
        this.barFrameB = loadImage("/mp.png");
        this.lastImage = loadImage("/1.png");
        this.state = 30;
        if (plusFrames == null) {
            plusFrames = splitImage(packLoader.load("/jia.png"), 8, 8);
        }
        if (minusFrames == null) {
            minusFrames = splitImage(packLoader.load("/jian.png"), 8, 8);
        }
        // Six plus frames and eight minus frames are queued, each with its slot marked free (-1).
        for (int i = 0; i < 8; i++) {
            if (i < 6) {
                plusEffects.addElement(plusFrames[i]);
                plusSlots[i] = -1;
            }
            minusEffects.addElement(minusFrames[i]);
            minusSlots[i] = -1;
        }
        // -1: foes are drawn from the spawn table, otherwise the fixed encounter is used
        if (setup == -1) {
            isRandomSetup = true;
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
            int picks[] = new int[3];
            for (int i = 0; i < 1; i++) {
                picks[0] = pickWeightedIndex(spawnWeights);
            }
            foes = new Fighter[3];
            for (int i = 0; i < foes.length; i++) {
                if (picks[i] >= 0) {
                    foes[i] = new Fighter(spawnKinds[picks[i]], i, randomRange(spawnLevelMin[picks[i]], spawnLevelMax[picks[i]]));
                    foes[i].setFormation(i);
                }
            }
        } else {
            isRandomSetup = false;
            foes = new Fighter[encounterKinds.length];
            for (int i = 0; i < foes.length; i++) {
                foes[i] = new Fighter(encounterKinds[i], i, encounterLevels[i]);
                foes[i].setFormation(i);
            }
        }

        int size = party.size();
        activeSlots = new int[size];
        allies = new Fighter[size];
        extraImages = new Image[size];
        for (int i = 0; i < size; i++) {
            allies[i] = new Fighter(((Actor) party.elementAt(i)).id, i, -1);
            allies[i].setFormation(i);
            headImages[i] = packLoader.load("/frtou" + ((Actor) party.elementAt(i)).id + ".png");
            extraImages[i] = loadImage("/fr" + ((Actor) party.elementAt(i)).id + ".png");
        }
        // One entry longer than foes; only the foe entries are reset to -1 below.
        critical = new int[foes.length + 1];

        cooldowns = new int[3];
        slotEnabled = new boolean[3];
        for (int i = 0; i < 3; i++) {
            cooldowns[i] = 0;
            slotEnabled[i] = true;
        }
        for (int i = 0; i < size; i++) {
            activeSlots[i] = -1;
            allies[i].showBadge = false;
            allies[i].effectKey = "/a1.png";
            // A knocked-out member enters the battle with base attack 0.
            if (knockedOut[allies[i].kind]) {
                baseAttack[allies[i].kind] = 0;
            }
        }

        hitFlash = new int[foes.length];
        for (int i = 0; i < foes.length; i++) {
            critical[i] = -1;
            hitFlash[i] = 0;
            foes[i].showBadge = false;
            foes[i].effectKey = "/a10.png";
        }
        // aliveQueue[0] holds the count, followed by the indices of allies still standing
        aliveQueue = new int[size + 1];
        int aliveNum = 0;
        for (int i = 0; i < allies.length; i++) {
            aliveQueue[i + 1] = -1;
            if (!knockedOut[allies[i].kind]) {
                aliveNum++;
            }
        }
        aliveQueue[0] = aliveNum;
        int n = 1;
        for (int i = 0; i < allies.length; i++) {
            if (!knockedOut[allies[i].kind]) {
                aliveQueue[n++] = i;
            }
        }
        // Same layout for foes, with every foe listed: three foes give {3, 0, 1, 2}.
        enemyQueue = new int[foes.length + 1];
        for (int i = 0; i < enemyQueue.length; i++) {
            if (i == 0) {
                enemyQueue[i] = foes.length;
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
            inputMode = 4;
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
        if (selectedActorIndex >= 0) {
            step = getUnitAt(selectedActorIndex).stepSize;
        } else {
            step = player.stepSize;
        }
        if (selectedActorIndex >= 0) {
            getUnitAt(selectedActorIndex).direction = (byte) direction;
        } else {
            player.direction = (byte) direction;
        }
        facing = direction;
        // Last frame index of a walk over gridCount tiles
        moveLimit = gridCount * (tileWidth / step) - 1;
        moving = true;
        inputMode = 4;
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
        selectedActorIndex = -1;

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
        for (int x = player.pixelX; x < targetTileX * tileWidth; x += player.stepSize) {
            stepUnit(2);
        }

        for (int y = player.pixelY; y < targetTileY * tileHeight; y += player.stepSize) {
            stepUnit(3);
        }

        // Renders once after all steps rather than per step.
        mapView.render(mapTiles, cameraX, cameraY);
        paused = false;
    }

    private void stepUnit(int direction) {
        if (checkpoint6 != GuardTable.values[6]) {
            return;
        }
        int dir = direction;
        int centerX = player.posX + player.width / 2;
        int centerY = player.posY + player.height / 2;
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
            int step = player.stepSize;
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
                player.walk(direction);
                return;
            }
        }

        // When the map cannot scroll, the unit moves on screen instead, kept within the screen
        // rectangle.
        player.moveWithin(direction, 0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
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
        Image image = packLoader.load(face_path);
        if (image == null) {
            image = mainLoader.load(face_path);
        }
        faceImage = image;
        ((Actor) actors.elementAt(actor)).flagX = face;
    }

    private void showMessage(String msg, int duration) {
        if (guardCode1 != GuardTable.values[1]) {
            return;
        }
        inputMode = 4;
        // Remembers the current state so the dialog can return to it.
        this.pendingScreenState = this.state;
        this.dialogDuration = duration;
        this.dialogTicks = 0;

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

        // savedState picks which dialog state is used, 22 or 62.
        if (savedState == 0) {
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
        inputMode = 4;
        // The new actor takes the incremented entryCounter as its index field, which removeUnit
        // keeps in step.
        Actor actor = new Actor(s, n, entryCounter);
        actor.blocking = true;
        actor.solid = state;
        actor.visible = visible;
        // Tile coordinates become pixel positions.
        actor.pixelX = bx * tileWidth;
        actor.pixelY = by * tileHeight;
        actor.setLevel(level);
        actor.message = s2;
        actors.addElement(actor);
        inputMode = 3;
        paused = false;
    }
    /**
     * Each method returns at once (with 0 or null where it has a result) unless the field it
     * checks still equals the entry at the same index of GuardTable.values.
     */
    static public int guardKey0 = 52799;
    static public int guardCode1 = 20189;
    static public int checkpoint2 = 5831;
    static public int checkpoint3 = 15992;
    static public int checkpoint4 = 53896;
    static public int guardKey5 = 23800;
    static public int checkpoint6 = 63949;
    static public int guardKey7 = 29804;
}
