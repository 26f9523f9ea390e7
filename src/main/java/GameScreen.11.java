/*
 * Moves actors over a tile map with collision checks, and saves or loads the whole game state in
 * the device record store. canMove shifts an actor's box one speed step in a direction and rejects
 * the step if it leaves the map. It then probes nine points of the collision box through
 * isPassable against tileAttributes, and finally tests the other actors; a blocked step can open a
 * dialogue and set gameState to 3. saveGame writes variables, scene, player position, party,
 * inventory, skills, map flags, texts, money, per-member stats and Flags.values into record 1 of a
 * store named savePrefix plus the slot, then updates the slot labels through saveNames. loadGame
 * reads those fields back in the same order, so the two methods must change together. Each method
 * returns a default at once when its static guard code differs from the matching GuardTable.codes
 * entry.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Game screen that keeps the party's stats in static arrays shared across the class, with six
 * entries per member as saveGame and loadGame walk them.
 */
public final class GameScreen extends GameScreen2 implements Runnable, CommandListener {
    /**
     * Store name prefix; the slot number is appended, so slot 0 is stored as "sg0".
     */
    private String savePrefix = "sg";
    /**
     * Index of the actor the player is talking to; canMove sets it to -1 when the player's step
     * would leave the map.
     */
    private int talkTarget;
    /**
     * Set only by moves of actor id 0: reset to -1 at the start of canMove, then set to each tile
     * probed, so after a blocked step it holds the tile that blocked it.
     */
    private int lastTile;
    /**
     * True when the last canMove was stopped by an impassable tile rather than by the map edge or
     * another actor.
     */
    private boolean hitWall;
    /**
     * Written as a length byte plus raw bytes; on load it is queued as a command prefixed with
     * "2".
     */
    private String titleText;
    /**
     * Saved like titleText; on load it is queued with prefix "3" and is not copied back into this
     * field.
     */
    private String subtitleText;
    /**
     * The checkpoint fields are filled from the scene and player state at the end of a successful
     * loadGame.
     */
    private int checkpointSceneId;
    private int checkpointSceneEntry;
    private int checkpointX;
    private int checkpointY;
    private int checkpointAnimation;
    private int checkpointFrame;
    private byte checkpointDirection;
    /**
     * Set true as soon as loadGame starts and reset to false when the record cannot be read.
     */
    private boolean gameLoaded;
    /**
     * Saved and loaded in array order with no count stored, so its length must be the same on both
     * sides.
     */
    private String[] characterNames;
    /**
     * Combined with the player's tile coordinates to form the label of a save slot.
     */
    private String locationName;
    private byte screenState;
    static Display dialogDisplay;
    static Display infoDisplay;
    /**
     * Holds bytes per tile from offset 4 on; isPassable reads the byte at (tile << 1) + 4 and the
     * layer bytes after it.
     */
    private byte[] tileAttributes;
    /**
     * The map spans mapColumns * tileWidth by mapRows * tileHeight pixels, the bound canMove tests
     * against.
     */
    private static int mapColumns;
    private static int mapRows;
    private int tileWidth;
    private int tileHeight;
    private static int sceneId;
    private static int sceneEntry;
    private byte tileLayerCount;
    private Image titleBackground;
    private Image titleLogo;
    private Image titleFrame;
    private Image titleCursor;
    private Image[] titleItems;
    private Image[] titleEffects;
    private int titleTimer;
    private int[][] titleLayout;
    private boolean titleReleased;
    static Image sharedImage;
    /**
     * After loadGame, index 0 of both actors and party is the player; canMove treats index 0 as
     * the player when checking for talk.
     */
    private static Vector actors;
    private static Vector party;
    private Actor player;
    private int money;
    private int[] experience;
    private int[] level;
    private int[] job;
    private static int[] attackBonus;
    static int[] maxHp;
    static int[] defense;
    static int[] defenseBonus;
    private static int[] agility;
    static int[] hitRate;
    static int[] attack;
    static int[] critical;
    static int[] spirit;
    static int[] agilityBonus;
    static int[] currentHp;
    static int[] currentMp;
    static int[] maxMp;
    static int memberCount;
    static int[] battleOrder;
    static boolean[] alive;
    byte[][] equipment;
    private byte[] equipmentCount;
    static int[][] equipmentStats;
    private int[][] learnedSkills;
    private int[][] skillLevels;
    private int[][] items;
    private int[][] weapons;
    private int[][] armors;
    private int[][] accessories;
    private int[][][] mapChestFlags;
    private int[][][] mapEventFlags;
    private ItemGrid itemGrid;
    private ItemGrid menu;
    private ItemGrid logo;
    private ItemGrid loadLogo;
    /**
     * Guard values compared with GuardTable.codes at the entry of each method below.
     */
    public static int guardCode0 = 52799;
    public static int guardCode1 = 20189;
    public static int guardCode3 = 15992;

    /**
     * Returns whether actor lb may step one speed unit in direction b (1 up, 2 right, 3 down, 4
     * left; any other value tests the current spot). It can also start a dialogue as a side
     * effect.
     */
    private boolean canMove(Actor lb, byte b) {
        if (guardCode0 != GuardTable.codes[0]) {
            return false;
        }

        int i;
        int i2;
        int i3;
        int i4;
        if (lb.id == 0) {
            lastTile = -1;
        }
        hitWall = false;
        i = 0;
        // i2 and i3 track the collision box origin and i4 and i5 the sprite origin, and both pairs
        // are shifted by the same step.
        i2 = lb.x + lb.boxX;
        i3 = lb.y + lb.boxY;
        i4 = lb.x;
        int i5 = lb.y;
        switch (b) {
            case 1:// 前
                i3 -= lb.speed;
                i5 -= lb.speed;
                break;
            case 2:// 右
                i2 += lb.speed;
                i4 += lb.speed;
                break;
            case 3:// 下
                i3 += lb.speed;
                i5 += lb.speed;
                break;
            case 4:// 左
                i2 -= lb.speed;
                i4 -= lb.speed;
                break;
        }
        // 人不能走出地图外
        if (i4 < -10 || i5 < -24 || i4 + lb.width >= mapColumns * tileWidth
                || i5 + lb.height >= mapRows * tileHeight) {

            if (lb.id == 0) {
                talkTarget = -1;
            }
            return false;
        }
        // Probe the collision box edges, corners and centre against the tile map
        i = tileIndexAt((i2 + lb.boxWidth / 2), i3);
        if (lb.id == 0) {
            lastTile = i;
        }
        if (!isPassable(i)) {
            hitWall = true;
            return false;
        }
        i = tileIndexAt((i2 + lb.boxWidth / 2), i3 + lb.boxHeight);
        if (lb.id == 0) {
            lastTile = i;
        }

        if (!isPassable(i)) {
            hitWall = true;
            return false;
        }
        i = tileIndexAt(i2, (i3 + lb.boxHeight / 2));
        if (lb.id == 0) {
            lastTile = i;
        }
        if (!isPassable(i)) {
            hitWall = true;
            return false;
        }
        i = tileIndexAt((i2 + lb.boxWidth), (i3 + lb.boxHeight / 2));
        if (lb.id == 0) {
            lastTile = i;
        }

        if (!isPassable(i)) {
            hitWall = true;
            return false;
        }
        i = tileIndexAt(i2, i3);// 左上角
        if (lb.id == 0) {
            lastTile = i;
        }

        if (!isPassable(i)) {
            hitWall = true;
            return false;
        }
        i = tileIndexAt((i2 + lb.boxWidth), i3);
        if (lb.id == 0) {
            lastTile = i;
        }

        if (!isPassable(i)) {
            hitWall = true;
            return false;
        }
        i = tileIndexAt((i2 + lb.boxWidth), (i3 + lb.boxHeight));
        if (lb.id == 0) {
            lastTile = i;
        }

        if (!isPassable(i)) {
            hitWall = true;
            return false;
        }
        i = tileIndexAt(i2, (i3 + lb.boxHeight));
        if (lb.id == 0) {
            lastTile = i;
        }

        if (!isPassable(i)) {
            hitWall = true;
            return false;
        }
        i = tileIndexAt((i2 + lb.boxWidth / 2), (i3 + lb.boxHeight / 2));// 中间
        if (lb.id == 0) {
            lastTile = i;
        }

        if (!isPassable(i)) {
            hitWall = true;
            return false;
        }

        // With the tiles clear, the moved box is checked against every other actor.
        boolean froward = true;
        for (int j = 0; j < actors.size(); j++) {
            // Party followers (other than the first actor) do not block
            if (((Actor) actors.elementAt(j)).inParty) {
                // Party members other than the first actor are skipped, so followers never block;
                // index 0 is still checked.
                if (j > 0) {
                    continue;
                }
            }


            if (((Actor) actors.elementAt(j)).equals(lb)) {
                continue;
            }

            // Only actors accepted by isActive can block, and a block is found when any corner or
            // the centre of the moved box falls inside the other actor.
            if (isActive((Actor) actors.elementAt(j))) {
                if (((Actor) actors.elementAt(j)).contains(i2, i3)) {
                    froward = false;
                } else if (((Actor) actors.elementAt(j)).contains((i2 + lb.boxWidth), i3)) {
                    froward = false;
                } else if (((Actor) actors.elementAt(j)).contains(i2, (i3 + lb.boxHeight))) {
                    froward = false;
                } else if (((Actor) actors.elementAt(j)).contains((i2 + lb.boxWidth), (i3 + lb.boxHeight))) {
                    froward = false;
                } else if (((Actor) actors.elementAt(j)).contains((i2 + lb.boxWidth / 2),
                        (i3 + lb.boxHeight / 2))) {
                    froward = false;
                }
                if (!froward) {
                    // 如果前面为主角 ，并且为说话状态
                    if (!lb.equals(player) && j == 0 && lb.talkable && gameState == 5) {
                        if (lb.kind == 4) {
                            talkTarget = lb.linkedIndex;
                        } else {
                            talkTarget = j;
                        }
                        openText(dialogDisplay, lb.dialogId);
                        gameState = 3;
                        return true;
                    } else if (lb.equals(player)) {
                        talkTarget = j;
                        if (actorAt(talkTarget) != null && gameState == 5) {
                            openText(dialogDisplay, actorAt(talkTarget).dialogId);
                            gameState = 3;
                        }
                    }
                    // Any other actor collision blocks the step without further effect.
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns false when the first attribute byte of tile i is zero or when any of the
     * tileLayerCount bytes from that offset is negative. Example: tile 3 with two layers reads
     * offsets 10 and 11.
     */
    private boolean isPassable(int i) {
        if (guardCode1 != GuardTable.codes[1]) {
            return false;
        }

        try {
            if (tileAttributes[(i << 1) + 4] == 0) {
                return false;
            }
            for (int i2 = 0; i2 < tileLayerCount; i2++) {
                if (tileAttributes[(i << 1) + i2 + 4] < 0) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Stores the slot labels as one record of UTF strings in store "svn". The first call adds the
     * record and later calls overwrite record 1; any failure is printed and ignored.
     */
    private static void saveNames(String[] ss) {
        if (guardCode0 != GuardTable.codes[0]) {
            return;
        }

        try {
            ByteArrayOutputStream byteArrayOutputStream = new
                    ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new
                    DataOutputStream(byteArrayOutputStream);
            for (int i = 0; i < ss.length; i++) {
                dataOutputStream.writeUTF(ss[i]);
            }
            RecordStore f = RecordStore.openRecordStore("svn", true);//存在打开 否则创建
            byte[] b = byteArrayOutputStream.toByteArray();
            // A store that was just created has no records, so addRecord gives the record id 1
            // that later setRecord and getRecord calls expect.
            if (f.getNumRecords() <= 0) {
                f.addRecord(b, 0, b.length);
            } else {
                f.setRecord(1, b, 0, b.length);
            }
            f.closeRecordStore();
            byteArrayOutputStream.close();
            dataOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the slot labels, starting from BattleUtil.defaultSaveNames. The strings read are
     * written into that same array, one per entry.
     */
    private static String[] loadNames() {
        if (guardCode3 != GuardTable.codes[3]) {
            return null;
        }

        String[] ss = BattleUtil.defaultSaveNames;
        try {
            RecordStore f = RecordStore.openRecordStore("svn", true);//存在打开 否则创建
            // With no stored record, the default labels come back unchanged.
            if (f.getNumRecords() <= 0) {
                f.closeRecordStore();
                return ss;
            }
            byte[] recordEntry = f.getRecord(1);
            ByteArrayInputStream byteArrayInputStream = new
                    ByteArrayInputStream(recordEntry);
            DataInputStream dataInputStream = new
                    DataInputStream(byteArrayInputStream);
            for (int i = 0; i < ss.length; i++) {
                ss[i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
            f.closeRecordStore();
        } catch (Exception exception) {
            System.out.println("ex====loadname" + exception.toString());
        }
        return ss;
    }

    /**
     * Saves the game to slot i and returns true once the record is written; any exception returns
     * false and leaves the slot labels unchanged.
     */
    private boolean saveGame(int i) {
        if (guardCode0 != GuardTable.codes[0]) {
            return false;
        }

        String[] ss = loadNames();
        // The label uses tile coordinates, because >> 4 divides by 16. Example: a player at (100,
        // 50) gives "(6,3)" after the location name.
        ss[i] = locationName + "(" + (player.x >> 4) + "," + (player.y >> 4) + ")";
        // Slot 4 gets a prefix marking it as the automatic save.
        if (i == 4) {
            ss[i] = "自动：" + ss[i];
        }
        RecordStore f = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new
                    ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new
                    DataOutputStream(byteArrayOutputStream);

            // The count is written as a short so that loadGame knows how many ints follow.
            dataOutputStream.writeShort(variableCount);
            for (int i2 = 0; i2 < variableCount; i2++) {
                dataOutputStream.writeInt(variables[i2]);
            }
            dataOutputStream.writeShort(sceneId);
            dataOutputStream.writeShort(sceneEntry);
            dataOutputStream.writeShort(player.x);
            dataOutputStream.writeShort(player.y);
            dataOutputStream.writeShort(player.animation);
            dataOutputStream.writeShort(player.frame);
            dataOutputStream.writeByte(player.direction);
            for (int i2 = 0; i2 < characterNames.length; i2++) {
                dataOutputStream.writeUTF(characterNames[i2]);
            }
            // Six members with five equipment slots each: a byte id and an int stat per slot, then
            // the member's equipment count.
            for (int i2 = 0; i2 < 6; i2++) {
                for (int i3 = 0; i3 < 5; i3++) {
                    dataOutputStream.writeByte(equipment[i2][i3]);
                    dataOutputStream.writeInt(equipmentStats[i2][i3]);
                }

                dataOutputStream.writeByte(equipmentCount[i2]);
            }
            // Each inventory table is written as two ints per row; row counts are not stored, so
            // loadGame relies on the same array sizes.
            for (int i2 = 0; i2 < items.length; i2++) {
                dataOutputStream.writeInt(items[i2][0]);
                dataOutputStream.writeInt(items[i2][1]);
            }
            for (int i2 = 0; i2 < weapons.length; i2++) {
                dataOutputStream.writeInt(weapons[i2][0]);
                dataOutputStream.writeInt(weapons[i2][1]);
            }
            for (int i2 = 0; i2 < armors.length; i2++) {
                dataOutputStream.writeInt(armors[i2][0]);
                dataOutputStream.writeInt(armors[i2][1]);
            }
            for (int i2 = 0; i2 < accessories.length; i2++) {
                dataOutputStream.writeInt(accessories[i2][0]);
                dataOutputStream.writeInt(accessories[i2][1]);
            }
            // The skill and map-flag arrays are walked by their current shapes, and loadGame must
            // have arrays of identical shape to read them back.
            for (int i2 = 0; i2 < learnedSkills.length; i2++)
                for (int j2 = 0; j2 < learnedSkills[i2].length; j2++) {
                    dataOutputStream.writeInt(learnedSkills[i2][j2]);
                }

            for (int i2 = 0; i2 < skillLevels.length; i2++)
                for (int j2 = 0; j2 < skillLevels[i2].length; j2++) {
                    dataOutputStream.writeInt(skillLevels[i2][j2]);
                }

            for (int i2 = 0; i2 < mapChestFlags.length; i2++)
                for (int j2 = 0; j2 < mapChestFlags[i2].length; j2++)
                    for (int k2 = 0; k2 < (mapChestFlags[i2][j2]).length; k2++) {
                        dataOutputStream.writeInt(mapChestFlags[i2][j2][k2]);
                    }

            for (int i2 = 0; i2 < mapEventFlags.length; i2++)
                for (int j2 = 0; j2 < mapEventFlags[i2].length; j2++)
                    for (int k2 = 0; k2 < (mapEventFlags[i2][j2]).length; k2++) {
                        dataOutputStream.writeInt(mapEventFlags[i2][j2][k2]);
                    }

            // The length byte counts the bytes of getBytes(), which loadGame reads back.
            dataOutputStream.writeByte(titleText.getBytes().length);
            dataOutputStream.write(titleText.getBytes());
            dataOutputStream.writeByte(subtitleText.getBytes().length);
            dataOutputStream.write(subtitleText.getBytes());

            // Money comes after the two texts, followed by the per-member stat block in a fixed
            // field order that loadGame mirrors.
            dataOutputStream.writeInt(money);

            for (int i2 = 0; i2 < 6; i2++) {
                dataOutputStream.writeInt(experience[i2]);
                dataOutputStream.writeInt(level[i2]);
                dataOutputStream.writeByte(job[i2]);
                dataOutputStream.writeInt(attackBonus[i2]);
                dataOutputStream.writeInt(maxHp[i2]);
                dataOutputStream.writeInt(defense[i2]);
                dataOutputStream.writeInt(defenseBonus[i2]);
                dataOutputStream.writeInt(agility[i2]);
                dataOutputStream.writeBoolean(alive[i2]);
                dataOutputStream.writeInt(hitRate[i2]);
                dataOutputStream.writeInt(attack[i2]);
                dataOutputStream.writeInt(critical[i2]);
                dataOutputStream.writeInt(spirit[i2]);
                dataOutputStream.writeInt(agilityBonus[i2]);
            }
            // Global boolean flags close the record, one boolean each.
            for (int i2 = 0; i2 < Flags.values.length; i2++) {
                dataOutputStream.writeBoolean(Flags.values[i2]);
            }

            // The store for slot i is opened, or created if it does not exist, only after the
            // whole record has been built in memory.
            f = RecordStore.
                    openRecordStore(savePrefix + i, true);//存在打开 否则创建
            byte[] b = byteArrayOutputStream.toByteArray();
            if (f.getNumRecords() <= 0) {
                f.addRecord(b, 0, b.length);
            } else {
                f.setRecord(1, b, 0, b.length);
            }
            f.closeRecordStore();
            byteArrayOutputStream.close();
            dataOutputStream.close();
            // The slot name changes only once its record is written.
            saveNames(ss);
            return true;
        } catch (Exception e) {
            // A store that the failure left open is closed.
            try {
                // If the failure came before the store was opened, f is still null and the inner
                // catch absorbs the resulting exception.
                f.closeRecordStore();
            } catch (Exception e2) {
            }
            return false;
        }
    }

    /**
     * Restores slot i by rebuilding the actor lists and then reading every field in the order
     * saveGame wrote them.
     */
    private void loadGame(int i) {
        if (guardCode0 != GuardTable.codes[0]) {
            return;
        }

        this.gameLoaded = true;
        RecordStore f = null;
        try {
            f = RecordStore.openRecordStore(savePrefix + i, true);//存在打开 否则创建
            // An empty slot loads nothing. With the load logo showing, it returns to screen state
            // 3; otherwise it returns to the menu at screen state 26.
            if (f.getNumRecords() <= 0) {
                gameState = 0;
                f.closeRecordStore();
                if (loadLogo != null) {
                    screenState = 3;
                    loadLogo = null;
                    return;
                }
                gameState = 5;
                screenState = 26;
                menu.activate();
                logo = null;
                return;
            }
            // When the title screen is still loaded, its images are released and titleTimer is set
            // to 73 before play resumes.
            if (titleBackground != null) {
                this.titleReleased = true;
                this.titleBackground = null;
                this.titleLogo = null;
                this.titleFrame = null;
                this.titleCursor = null;
                this.titleItems = null;
                this.titleEffects = null;
                this.titleLayout = null;
                this.titleTimer = 73;
                if (loadLogo != null) {
                    loadLogo = null;
                }
            }
            gameState = 5;
            // Pending commands, menus and map data are cleared, and new actor and party lists are
            // built with a fresh player at index 0 of both.
            commandQueue.removeAllElements();
            menuCount = 0;
            freeMapData();
            actors = null;
            party = null;
            actors = new Vector(30);
            party = new Vector(3);
            player = null;
            player = new Actor(null, 0, 0);
            player.inParty = true;
            actors.addElement(player);
            party.addElement(player);

            byte[] recordEntry = f.getRecord(1);

            ByteArrayInputStream byteArrayInputStream = new
                    ByteArrayInputStream(recordEntry);
            DataInputStream dataInputStream = new
                    DataInputStream(byteArrayInputStream);
            // The loop count comes from the record, not from variableCount.
            int i_count = dataInputStream.readShort();
            for (int i2 = 0; i2 < i_count; i2++) {
                variables[i2] = dataInputStream.readInt();
            }


            sceneId = dataInputStream.readShort();
            sceneEntry = dataInputStream.readShort();
            player.x = dataInputStream.readShort();
            player.y = dataInputStream.readShort();
            player.animation = dataInputStream.readShort();
            player.frame = dataInputStream.readShort();
            player.direction = dataInputStream.readByte();
            for (int i2 = 0; i2 < characterNames.length; i2++) {
                characterNames[i2] = dataInputStream.readUTF();
            }

            for (int i2 = 0; i2 < 6; i2++) {
                for (int i3 = 0; i3 < 5; i3++) {
                    equipment[i2][i3] = dataInputStream.readByte();
                    equipmentStats[i2][i3] = dataInputStream.readInt();
                }

                equipmentCount[i2] = dataInputStream.readByte();
            }
            for (int i2 = 0; i2 < items.length; i2++) {
                items[i2][0] = dataInputStream.readInt();
                items[i2][1] = dataInputStream.readInt();
            }
            for (int i2 = 0; i2 < weapons.length; i2++) {
                weapons[i2][0] = dataInputStream.readInt();
                weapons[i2][1] = dataInputStream.readInt();
            }
            for (int i2 = 0; i2 < armors.length; i2++) {
                armors[i2][0] = dataInputStream.readInt();
                armors[i2][1] = dataInputStream.readInt();
            }
            for (int i2 = 0; i2 < accessories.length; i2++) {
                accessories[i2][0] = dataInputStream.readInt();
                accessories[i2][1] = dataInputStream.readInt();
            }
            for (int i2 = 0; i2 < learnedSkills.length; i2++)
                for (int j2 = 0; j2 < learnedSkills[i2].length; j2++) {
                    learnedSkills[i2][j2] = dataInputStream.readInt();
                }

            for (int i2 = 0; i2 < skillLevels.length; i2++)
                for (int j2 = 0; j2 < skillLevels[i2].length; j2++) {
                    skillLevels[i2][j2] = dataInputStream.readInt();
                }

            for (int i2 = 0; i2 < mapChestFlags.length; i2++)
                for (int j2 = 0; j2 < mapChestFlags[i2].length; j2++)
                    for (int k2 = 0; k2 < (mapChestFlags[i2][j2]).length; k2++) {
                        mapChestFlags[i2][j2][k2] = dataInputStream.readInt();
                    }

            for (int i2 = 0; i2 < mapEventFlags.length; i2++)
                for (int j2 = 0; j2 < mapEventFlags[i2].length; j2++)
                    for (int k2 = 0; k2 < (mapEventFlags[i2][j2]).length; k2++) {
                        mapEventFlags[i2][j2][k2] = dataInputStream.readInt();
                    }
            // Each text is read back as a length byte followed by that many bytes.
            byte[] buff = new byte[dataInputStream.readByte()];
            dataInputStream.read(buff);
            titleText = new String(buff);
            buff = new byte[dataInputStream.readByte()];
            dataInputStream.read(buff);
            String s = new String(buff);
            money = dataInputStream.readInt();
            for (int i2 = 0; i2 < 6; i2++) {
                experience[i2] = dataInputStream.readInt();
                level[i2] = dataInputStream.readInt();
                job[i2] = dataInputStream.readByte();
                attackBonus[i2] = dataInputStream.readInt();
                maxHp[i2] = dataInputStream.readInt();
                defense[i2] = dataInputStream.readInt();
                defenseBonus[i2] = dataInputStream.readInt();
                agility[i2] = dataInputStream.readInt();
                alive[i2] = dataInputStream.readBoolean();
                hitRate[i2] = dataInputStream.readInt();
                attack[i2] = dataInputStream.readInt();
                critical[i2] = dataInputStream.readInt();
                spirit[i2] = dataInputStream.readInt();
                agilityBonus[i2] = dataInputStream.readInt();
            }
            for (int i2 = 0; i2 < Flags.values.length; i2++) {
                Flags.values[i2] = dataInputStream.readBoolean();
            }
            this.checkpointSceneId = sceneId;
            this.checkpointSceneEntry = sceneEntry;
            this.checkpointX = player.x;
            this.checkpointY = player.y;
            this.checkpointAnimation = player.animation;
            this.checkpointFrame = player.frame;
            this.checkpointDirection = player.direction;
            eventStep = 0;
            // Members 1 to 4 whose "R" value is 2 are added off-screen at (-50, -50) and joined to
            // the team.
            for (int i2 = 1; i2 < 5; i2++) {
                if (getValue("R" + i2) == 2) {
                    addUnit(null, i2, 0, -50, -50, false, false, "");
                    updateTeamMember(i2, true, null);
                }
            }

            // The two saved texts are queued as commands, so they take effect when the queue runs
            // after loading.
            commandQueue.addElement("2" + titleText);
            commandQueue.addElement("3" + s);
            dataInputStream.close();
            f.closeRecordStore();
            System.gc();
            // Screen state 11 and game state 3 hand control to the loaded scene.
            screenState = 11;
            gameState = 3;
        } catch (Exception e) {
            try {
                // The store is closed if it was opened; a null f is absorbed by the inner catch.
                f.closeRecordStore();
            } catch (Exception e2) {
            }
            // A record that cannot be read leaves no half-loaded game: the title comes back.
            this.gameLoaded = false;
            initLevel(0);
        }
    }
}
