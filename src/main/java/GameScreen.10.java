import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * Each method first compares one checkCode field with its GuardTable.values entry. When they
 * differ it returns early with 0, null, false or nothing.
 */
public final class GameScreen extends BaseCanvas implements Runnable, CommandListener {
    private String currentFileName;
    private int lastCell;
    private String[] itemNames2;
    private int[] itemIds;
    private int demoFrameIndex;
    private boolean blocked;
    static TextBundle mainLoader;
    static TextBundle actorClass;
    static Image sharedImage;

    private byte[] mapData2;

    private static int mapWidth;
    private int tileWidth, tileHeight;

    private int mapDataPos;

    private static int cameraX, cameraY;

    private static byte imageCount;
    private static String[] imageNames;
    private static Image[] imageCache;

    private Actor player;
    static int[] lookupTable;
    static int[] auxTable;
    static int[] extraTable;

    private boolean randomEncounters;
    private int encounterMin;
    private int encounterRate;
    private static int battleRound;

    static int[] activeSlots;
    static int[] orderTable;
    static int[] positionTable;
    private int activeCount;
    static int counter;
    static int[] cooldowns;
    static Combatant[] enemies2;
    static Combatant[] combatants;
    static boolean[] aliveFlags;
    private boolean[] blockedTiles;
    static boolean globalFlag;
    private static int costGold;
    private static int costSteel;
    static int targetMode;
    static int attackMode;
    static int currentId;
    byte[][] mapData;
    static int[][] skillPower;
    static int damage;
    static byte slot;
    static byte[][] enemyEffectTimers;
    public static int checkCode0 = 52799;
    public static int checkCode2 = 5831;
    public static int checkCode3 = 15992;
    public static int checkCode4 = 53896;
    public static int checkCode5 = 23800;
    public static int checkCode6 = 63949;
    public static int checkCode7 = 29804;

    // Reads the current item's modes and computes its two level-scaled values
    private void computeOffsets() {
        if (checkCode4 != GuardTable.values[4]) return;

        attackMode = BaseCanvas.getMapTile4(currentId, 1);
        targetMode = BaseCanvas.getMapTile4(currentId, 2);

        int levelIdx = 0;
        // There is no break, so the last column whose id matches currentId wins. levelIdx stays 0
        // when nothing matches.
        for (int v = 0; v < mapData[enemies2[activeSlots[0]].kind].length; v++)
            if (currentId == mapData[enemies2[activeSlots[0]].kind][v]) levelIdx = v;

        // This is integer division, e.g. a power of 95 gives level 3. A nonzero damage overrides
        // it.
        int levelValue = skillPower[enemies2[activeSlots[0]].kind][levelIdx] / 30;
        int effectLevel = (damage != 0) ? damage : levelValue;
        int levelbonus = BattleUtil.levelBonus(effectLevel);

        // Each cost is column 3 plus the level bonus times column 4, e.g. 10 + 3 * 2 = 16. Modes
        // 1, 5 and 6 charge only gold. Modes 10 and 11 also charge steel from columns 5 and 6. The
        // other modes charge only steel. A mode outside 0..11 keeps both costs from the previous
        // call.
        switch (targetMode) {
            case 0:  costGold = 0; costSteel = BaseCanvas.getMapTile4(currentId, 3) + levelbonus * BaseCanvas.getMapTile4(currentId, 4); break;
            case 1:  costGold = BaseCanvas.getMapTile4(currentId, 3) + levelbonus * BaseCanvas.getMapTile4(currentId, 4); costSteel = 0; break;
            case 2:  costGold = 0; costSteel = BaseCanvas.getMapTile4(currentId, 3) + levelbonus * BaseCanvas.getMapTile4(currentId, 4); break;
            case 3:  costGold = 0; costSteel = BaseCanvas.getMapTile4(currentId, 3) + levelbonus * BaseCanvas.getMapTile4(currentId, 4); break;
            case 4:  costGold = 0; costSteel = BaseCanvas.getMapTile4(currentId, 3) + levelbonus * BaseCanvas.getMapTile4(currentId, 4); break;

            case 5:  costGold = BaseCanvas.getMapTile4(currentId, 3) + levelbonus * BaseCanvas.getMapTile4(currentId, 4); costSteel = 0; break;
            case 6:  costGold = BaseCanvas.getMapTile4(currentId, 3) + levelbonus * BaseCanvas.getMapTile4(currentId, 4); costSteel = 0; break;
            case 7:  costGold = 0; costSteel = BaseCanvas.getMapTile4(currentId, 3) + levelbonus * BaseCanvas.getMapTile4(currentId, 4); break;
            case 8:  costGold = 0; costSteel = BaseCanvas.getMapTile4(currentId, 3) + levelbonus * BaseCanvas.getMapTile4(currentId, 4); break;
            case 9:  costGold = 0; costSteel = BaseCanvas.getMapTile4(currentId, 3) + levelbonus * BaseCanvas.getMapTile4(currentId, 4); break;

            case 10:
                costGold = BaseCanvas.getMapTile4(currentId, 3) + levelbonus * BaseCanvas.getMapTile4(currentId, 4);
                costSteel = BaseCanvas.getMapTile4(currentId, 5) + levelbonus * BaseCanvas.getMapTile4(currentId, 6);
                break;

            case 11:
                costGold = BaseCanvas.getMapTile4(currentId, 3) + levelbonus * BaseCanvas.getMapTile4(currentId, 4);
                costSteel = BaseCanvas.getMapTile4(currentId, 5) + levelbonus * BaseCanvas.getMapTile4(currentId, 6);
                break;
        }
    }

    // Remove the front actor from the active queue and fix related flags
    private void removeFinished() {
        if (checkCode3 != GuardTable.values[3]) return;

        enemies2[activeSlots[0]].queued = false;

        // A timer at zero or below marks the kind as blocked; any other value clears the mark.
        if (enemyEffectTimers[activeSlots[0]][slot] <= 0) blockedTiles[enemies2[activeSlots[0]].kind] = true;
        else blockedTiles[enemies2[activeSlots[0]].kind] = false;

        // Living actors get half their recovery, rounded down (7 gives 3). Others get 0.
        if (aliveFlags[activeSlots[0]])
            cooldowns[enemies2[activeSlots[0]].kind] = enemies2[activeSlots[0]].recovery / 2;
        else
            cooldowns[enemies2[activeSlots[0]].kind] = 0;

        // activeSlots[0] must be read before this shift. The loop reads activeSlots[activeCount],
        // so the array needs at least activeCount + 1 entries.
        for (int i = 0; i < activeCount; i++)
            activeSlots[i] = activeSlots[i + 1];

        activeSlots[activeCount] = -1;
        activeCount--;
    }

    public static Image loadImage3(String name) {
        if (checkCode6 != GuardTable.values[6]) return null;

        int imageIndex = -1;
        for (int i = 0; i < imageCount; i++)
            if (name.compareTo(imageNames[i]) == 0) { imageIndex = i; break; }

        // On a miss, the name and whatever BaseCanvas.loadImage returns are appended at
        // imageCount. imageCount is a byte, so at most 127 names fit, and both arrays need that
        // room.
        if (imageIndex == -1) {
            imageNames[imageCount] = name;
            imageCache[imageCount] = BaseCanvas.loadImage(name);
            imageCount++;
            return imageCache[imageCount - 1];
        }
        return imageCache[imageIndex];
    }

    private static void triggerIfReady(Actor actor, byte index) {
        if (checkCode4 != GuardTable.values[4]) return;
        // Triggers only when the actor is both visible and enabled.
        if (actor.visible && actor.enabled)
            actor.trigger(index);
    }

    private byte readByte() {
        if (checkCode0 != GuardTable.values[0]) return 0;
        // There is no bounds check, so reading past the end of mapData2 throws
        // ArrayIndexOutOfBoundsException.
        byte value = mapData2[mapDataPos];
        mapDataPos++;
        return value;
    }

    public final boolean openText(TextBundle displayClass, String fileName) {
        if (checkCode6 != GuardTable.values[6]) return false;
        cursor = 0;

        // Falls back to actorClass when displayClass does not hold fileName.
        if (displayClass.indexOf(fileName) < 0) displayClass = actorClass;
        scoreBest = 4;

        // Returning here leaves scoreBest at 4, as set above.
        if (fileName == null) return false;
        if (fileName.trim().length() <= 0) return false;

        this.currentFileName = fileName;
        // The appended '\r' ends the last line, so it is added like the others.
        String textBuffer = displayClass.getText(fileName) + '\r';

        int cursor1 = 0, cursor2 = 0;
        BaseCanvas.selectedIndex = 0;
        BaseCanvas.entries.removeAllElements();

        for (cursor1 = 0; cursor1 < textBuffer.length(); cursor1++) {
            if (textBuffer.charAt(cursor1) == '\r') {
                String temp = new String(textBuffer.substring(cursor2, cursor1).trim());
                // The next slice starts at this '\r', and trim() removes it.
                cursor2 = cursor1;
                if (temp.trim().length() > 0) {
                    if ((temp.charAt(0) == '5' || temp.charAt(0) == '1') && cursor == 0)
                        cursor = BaseCanvas.entries.size();
                    BaseCanvas.entries.addElement(temp);
                }
            }
        }

        // If cursor is still 0 after the scan, it becomes the entry count, one past the last
        // entry.
        if (cursor == 0) cursor = BaseCanvas.entries.size();
        scoreBest = 3;
        return true;
    }

    // Splits a '|'-separated resource text into alternating keys and values
    private static void loadPairs(String resource, String[] keys, String[] values) {
        if (checkCode7 != GuardTable.values[7]) return;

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
        if (checkCode3 != GuardTable.values[3]) return;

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
        if (checkCode2 != GuardTable.values[2]) return false;

        // cameraX and cameraY are compared by absolute value. Edges that only touch do not count
        // as overlap.
        if (unit.posX + unit.width > Math.abs(cameraX) &&
            unit.posY + unit.height > Math.abs(cameraY) &&
            unit.posX < Math.abs(cameraX) + screenWidth &&
            unit.posY < Math.abs(cameraY) + screenHeight) {
            return true;
        }
        return false;
    }

    private int tileIndex(int x, int y) {
        if (checkCode3 != GuardTable.values[3]) return 0;
        // Cells are numbered row by row. With 16x16 tiles and mapWidth 20, point (40, 33) is row
        // 2, column 2, so cell 42.
        return (y / tileHeight) * mapWidth + (x / tileWidth);
    }

    private int findWarpIndex(int cellIdx) {
        if (checkCode5 != GuardTable.values[5]) return 0;

        // The first match with a non-null name wins. -1 means no entry for this cell.
        for (int i = 0; i < itemIds.length; i++)
            if (cellIdx == itemIds[i] && itemNames2[i] != null) return i;

        return -1;
    }

    private void stepPlayer(int direction) {
        if (checkCode2 != GuardTable.values[2]) return;

        player.setDirection(direction);

        // The cell is taken at the centre of the collision box, not at posX/posY.
        int cell =
            tileIndex(
                player.posX
                  + player.boxX
                  + player.boxWidth / 2,

                player.posY
                  + player.boxY
                  + player.boxHeight / 2
            );

        int warpIndex;

        // lastCell keeps the text from reopening while the player stays on the same cell. Names
        // starting with "npcs" never open here.
        if ((warpIndex = findWarpIndex(cell)) != -1
                && lastCell != cell
                && scoreBest == 5
                && !itemNames2[warpIndex].startsWith("npcs")) {

            openText(mainLoader,
                    "/" + itemNames2[warpIndex]);

            scoreBest = 3;
        }

        lastCell = cell;

        player.facing = direction;

        int nextDemoFrame = -1;

        if (canMove(player, player.direction)) {
            stepUnit(player.direction);
        } else {
            if (blocked) {
                // Blocked: look at the tile ahead and its two neighbours and slide around a corner
                int baseX = player.posX + player.boxX;
                int baseY = player.posY + player.boxY;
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
                        first  = isWalkable(tileIndex(centerX - tileWidth, bottomY + player.speed));
                        middle = isWalkable(tileIndex(centerX, bottomY + player.speed));
                        last   = isWalkable(tileIndex(centerX + tileWidth, bottomY + player.speed));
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
                        first  = isWalkable(tileIndex(baseX - player.speed, centerY - tileHeight));
                        middle = isWalkable(tileIndex(baseX - player.speed, centerY));
                        last   = isWalkable(tileIndex(baseX - player.speed, centerY + tileHeight));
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
                        first  = isWalkable(tileIndex(centerX - tileWidth, baseY - player.speed));
                        middle = isWalkable(tileIndex(centerX, baseY - player.speed));
                        last   = isWalkable(tileIndex(centerX + tileWidth, baseY - player.speed));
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
                        first  = isWalkable(tileIndex(rightX + player.speed, centerY - tileHeight));
                        middle = isWalkable(tileIndex(rightX + player.speed, centerY));
                        last   = isWalkable(tileIndex(rightX + player.speed, centerY + tileHeight));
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

            // The step counter resets even when scoreBest is not 5, so that roll is used up
            // without a battle.
            battleRound = 0;

            if (scoreBest != 5)
                return;

            initBattle(-1);
        }
    }

}
