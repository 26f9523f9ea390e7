import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameScreen2
    implements Runnable, CommandListener
{
    static GameApp app;
    static Image image;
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
    static int[] activeSlots;
    static int selectedIndex2;
    static Fighter[] enemies2;
    static Fighter[] heroes;
    static boolean[] aliveFlags;
    static boolean[] aliveFlags2;
    static boolean active;
    static boolean visible;
    private boolean enemyPhase;
    private boolean bonusEnabled;
    static boolean allSelected;
    static String battleLog;
    private ItemGrid messageBox;
    private ItemGrid confirmBox;
    private int[][] equipBag;
    private int[][] equipBagCounts;
    private int[][][] equipTable;
    private int[][][] triggerMapB;
    private int heroIndex2;
    private ItemGrid craftSubMenu;
    private static int actingEnemy;
    static int heroHealAmount;
    static int heroMpAmount;
    private static int actingHero;
    static int enemyMpAmount;
    static int enemyHealAmount;
    static byte[][] enemyEffectTimers;
    static byte[][] enemyEffectValues;
    static int[][] enemyEffectSources;
    static byte[][] heroEffectTimers;
    static byte[][] heroEffectValues;
    static int[][] heroEffectSources;
    static boolean enemyHealFlag;
    static boolean hitFlag;
    static boolean enemyMpFlag;
    static boolean flagC;
    static boolean hpMonsterFlag;
    static boolean flagD;
    public static int checkpoint2 = 5831;
    public static int checkpoint3 = 15992;
    public static int checkpoint4 = 53896;
    public static int guardKey5 = 23800;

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
                            battleLog = BattleUtil.enemyNames[enemies2[selectedIndex2].kind];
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
                            battleLog = BattleUtil.enemyNames[enemies2[selectedIndex2].kind];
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
            } else if(confirmBox != null) {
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
                actor.setState(3);
                return;
            case 2:
                actor.setState(1);
                return;
            case 3:
                actor.setState(2);
                return;
            case 4:
                actor.setState(4);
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
     * Lists the eight equipment slots of heroIndex2, with a placeholder label for empty slots.
     * Each hero's equipTable must have at least eight slots. The grid sits at 0,0 because
     * auto-centring is turned off.
     */
    private void openEquipMenu() {
        if(guardKey5 != GuardTable.keys[5]) {
            return;
        }

        String[] names = new String[8];

        for(int slot = 0; slot < names.length; ++slot) {
            if(equipTable[heroIndex2][slot][0] < 0) {
                names[slot] = "未装备";
            } else {
                names[slot] = GameScreen2.textLines4[equipTable[heroIndex2][slot][0]];
            }
        }

        craftSubMenu = new ItemGrid(null, names, 0, 0, names.length, 1, 88);
        craftSubMenu.autoCenter = false;
        craftSubMenu.activate();
    }

}
