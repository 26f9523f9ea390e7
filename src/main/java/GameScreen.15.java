import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameScreen2 implements Runnable, CommandListener {

    private String[] taskLines;
    private byte screenState;
    static GameDisplay actorClass;
    static Image aboutImage;
    static Image moneyImage;
    static int[] finalMaxHp;
    static int[] defenseValues;
    static int[] currentDefense;
    private static int[] agility;
    static int[] currentHitRate;
    static int[] selectedHand;
    static int[] attackValues;
    static int[] attack;
    static int[] agility2;
    static Fighter[] enemies2;
    static Fighter[] heroes;
    static boolean[] aliveFlags;
    static boolean[] aliveFlags2;
    static boolean battleActive2;
    static boolean enemyAttackMode;
    static boolean debugMode2;
    static int frameCount;
    static int[] chestFlags;
    static int monsterIndex;
    static int[] labelWidths;
    static int[] heroHeal;
    static int[] heroDamage;
    static int[] heroMpHeal;
    static boolean allSelected;
    private Image cornerImage;
    private Image edgeImage;
    private ItemGrid confirmBox;
    /**
     * Column 0 holds the item id, negative for a free row, and columns 6 to 13 hold the eight
     * stats.
     */
    private int[][] equipBag;
    private int[][] equipBagCounts;
    /**
     * Rows are [item id, count].
     */
    private int[][] itemBag;
    private int[][] materialCounts;
    private int[][] gearBag;
    private int[][] gemBag;
    private int[][][] equipTable;
    private int[][][] triggerMapB;
    private int heroIndex2;
    private ItemGrid chooseMenu;
    private ItemGrid equipListMenu;
    private ItemGrid recipePicker;
    private int[] equipIndexMap;
    private ItemGrid craftMenu2;
    private int[] craftRecipeIndex;
    private int minCraft;
    private int craftCost;
    private String[] ingredientNeeds;
    private String[] taskHeader;
    private String[] taskBody;
    private int taskScroll;
    private static Vector effectList;
    private static Vector rightIcons;
    static byte[][] enemyEffectTimers;
    static int[][] enemyEffectSources;
    static byte[][] heroEffectTimers;
    static int[][] heroEffectSources;
    private boolean[][] leftMarks;
    private boolean[][] rightMarks;
    private int[] leftCursor;
    private int[] rightCursor;
    private int[] materialIds;
    // Integrity values; each method does nothing when its value no longer matches GuardTable.
    public static int guardKey0 = 52799, guardCode1 = 20189, checkpoint2 = 5831, checkpoint3 = 15992, checkpoint4 = 53896, guardKey5 = 23800, checkpoint6 = 63949, guardKey7 = 29804;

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
        BattleUtil.selectMaterial(materialIds[0]);
        confirmBox = new ItemGrid(null, array, 30, GameScreen2.screenHeight - 125, 5, 1, 140);
        confirmBox.activate();
        confirmBox.navigable = true;
        screenState = 32;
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
                if ((index = GameScreen.findSlot(gearBag, itemId)) >= 0) {
                    n = (gearBag[index][1]);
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
            craftMenu2 = new ItemGrid(null, array, 0, 0, 11, 1, 100);
            craftMenu2.activate();
            // Preload the needs for the first row.
            ingredientNeeds = GameScreen.buildMaterialText(Flags.recipeItems[craftRecipeIndex[0]]);
            // craftCost holds how many of the finished item are already owned.
            craftCost = countOwned(Flags.recipeItems[craftRecipeIndex[0]]);
            minCraft = minCraftCount(craftRecipeIndex[0]);
            screenState = 59;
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
            for (int j = 0; j < 14; j++) equipBag[freeIndex][j] = equipTable[heroIndex2][slot][j];

            for (int k = 0; k < equipBagCounts[freeIndex].length; k++) equipBagCounts[freeIndex][k] = triggerMapB[heroIndex2][slot][k];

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
        if (0 <= equipTable[heroIndex2][equipListMenu.getSelectedIndex()][0] + bonusSum(1, stat)) {
            n -= equipTable[heroIndex2][equipListMenu.getSelectedIndex()][stat + 6] + bonusSum(1, stat);
        }

        // Stats 0 to 7 map to columns 6 to 13, and stats 5 to 7 are shown through formatTenths.
        switch (stat) {
            case 0: {
                return new StringBuffer().append(finalMaxHp[heroIndex2] + n).append("").toString();
            }
            case 1: {
                return new StringBuffer().append(currentDefense[heroIndex2] + n).append("").toString();
            }
            case 2: {
                return new StringBuffer().append(attack[heroIndex2] + n).append("").toString();
            }
            case 3: {
                return new StringBuffer().append(agility2[heroIndex2] + n).append("").toString();
            }
            case 4: {
                return new StringBuffer().append(agility[heroIndex2] + n).append("").toString();
            }
            case 5: {
                return formatTenths(currentHitRate[heroIndex2] + n, 1);
            }
            case 6: {
                return formatTenths(selectedHand[heroIndex2] + n, 1);
            }
            case 7: {
                return formatTenths(attackValues[heroIndex2] + n, 1);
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
            if (0 < equipTable[heroIndex2][equipListMenu.getSelectedIndex()][stat + 6]) {
                return 16711680;
            }

            return 0;
        } else if (equipBag[equipIndexMap[recipePicker.getSelectedIndex()]][stat + 6] + bonusSum(0, stat) > equipTable[heroIndex2][equipListMenu.getSelectedIndex()][stat + 6] + bonusSum(1, stat)) {
            n2 = 65280;
        } else if (equipBag[equipIndexMap[recipePicker.getSelectedIndex()]][stat + 6] + bonusSum(0, stat) == equipTable[heroIndex2][equipListMenu.getSelectedIndex()][stat + 6] + bonusSum(1, stat)) {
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
            length = equipTable[heroIndex2][equipListMenu.getSelectedIndex()][0] < 0
                    ? 0
                    : GameScreen2.getMapTile2(equipTable[heroIndex2][equipListMenu.getSelectedIndex()][0], 3);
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
                n2 = (triggerMapB[heroIndex2][equipListMenu.getSelectedIndex()][i]);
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
                    GameScreen.moneyImage,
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

            taskHeader = GameScreen2.wrapText(taskLines[0], 215);
            taskBody = GameScreen2.wrapText(buf.toString(), 215);
            taskScroll = 0;
            screenState = 61;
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
                        enemies2[enemyIndex].screenX
                                - enemies2[enemyIndex].offsetX
                                + 5
                                + 9 * (j % 3),

                        enemies2[enemyIndex].screenY
                                + enemies2[enemyIndex].offsetY
                                - enemies2[enemyIndex].frameHeight
                                - 18 + 9 * (j / 3));

            }

            for (int k = 0; k < 8; k++) {
                if (!rightMarks[unitIndex][k]) continue;

                if (aliveFlags2[unitIndex]) continue;

                GameScreen2.drawImageAt(
                        graphics,
                        (Image) GameScreen.rightIcons.elementAt(k),
                        enemies2[enemyIndex].screenX
                                - enemies2[enemyIndex].offsetX
                                + 5
                                + 9 * (k % 4),

                        enemies2[enemyIndex].screenY
                                + enemies2[enemyIndex].offsetY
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
                            heroes[unitIndex - 6].screenX - 9,
                            heroes[unitIndex - 6].screenY - heroes[unitIndex - 6].frameHeight - 9);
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
                            heroes[unitIndex - 6].screenX + 1,
                            heroes[unitIndex - 6].screenY - heroes[unitIndex - 6].frameHeight - 9);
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
