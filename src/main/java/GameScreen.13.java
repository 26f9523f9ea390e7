import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameScreen2 implements Runnable, CommandListener {
  private byte screenState;
  static ScriptFile mainLoader;
  static ScriptFile actorClass;
  static Image backgroundImage;
  static Image backgroundImage2;
  /**
   * 角色经验值。
   */
  private int[] expCurrent;
  private int[] dropCounts;
  private static int[] baseAttack;
  static int[] maxHp;
  static int[] defenseValues;
  static int[] currentDefense;
  private static int exitCode;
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
  private static int[] enemyQueue;
  private int activeCount;
  private int criticalTail;
  static int heroTarget;
  static int enemyTarget;
  static int[] cooldowns;
  private static int[] hitFlash;
  static Fighter[] enemies2;
  static Fighter[] heroes;
  static boolean[] aliveFlags;
  static boolean[] aliveFlags2;
  private String encounterMap;
  private boolean[] blockedTiles;
  private static int menuTimer;
  private boolean allyTarget;
  private boolean heroTurnDone;
  static boolean battleActive2;
  private static boolean attackMode2;
  private static boolean enemyDefeatPending;
  private static boolean hitMode;
  static boolean enemyAttackMode;
  static boolean debugMode2;
  static int[] heroHeal;
  static int[] heroDamage;
  static int[] heroMpHeal;
  static int[] heroMpDamage;
  private int formationIndex;
  private boolean enemyPhase;
  private boolean heroPhase;
  private boolean bonusEnabled;
  static boolean allSelected;
  static String[] itemNames;
  static boolean[] deadLabels;
  private boolean actionDone;
  static int attackMode;
  static int targetMode;
  static int currentId;
  static String battleLog;
  private boolean battleActive;
  private int battleTimer;
  private boolean battleWon;
  private String battleTextA;
  private String battleTextB;
  private String battleTextC;
  private boolean animating;
  private Animation animator;
  private ItemGrid auxEffect;
  private AudioPlayer audioPlayer;
  private static int battleState;
  private boolean busy;
  private static int actingEnemy;
  private static int enemyCounterDamage;
  static int enemyHealAmount;
  static int enemyMpAmount;
  private static int actingHero;
  private static int heroCounterDamage;
  static int heroHealAmount;
  static int heroMpAmount;
  private static Vector enemyEffects;
  private static Vector doneEvents;
  static byte effectSlot;
  /**
   * 敌方/英雄效果持续回合。
   */
  static byte[][] enemyEffectTimers;
  /**
   * 敌方/英雄效果数值。
   */
  static byte[][] enemyEffectValues;
  static int[][] enemyEffectSources;
  static byte[][] heroEffectTimers;
  static byte[][] heroEffectValues;
  static int[][] heroEffectSources;
  static boolean enemyHealFlag;
  static boolean enemyMpFlag;
  static boolean heroHealFlag;
  static boolean heroMpFlag;
  /** Compared against the key table before any state is handled. */
  public static int activeKey = 0xD288;

  /**
   * Advances the battle state machine to the given state code.
   */
  private void handleState(int state) {
    // Unless activeKey equals GuardTable.keys[4], nothing below runs, not even the menuTimer
    // reset.
    if (activeKey != GuardTable.keys[4]) {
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
          BattleUtil.clearEffect(0);
          allyTarget = false;
          Fighter fe = enemies2[activeSlots[0]];
          Fighter.effectImage = null;
          fe.effectReady = false;
          System.gc();
          fe.targetIndex = 0;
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
                    i = heroTarget;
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
              refreshEnemies(enemyPhase);
            } else {
              for (int i = 0; i < enemies2.length; i++) {
                // aliveFlags2 is true for a kind that is down, so this touches only kinds still
                // standing.
                if (!aliveFlags2[enemies2[i].kind]) {
                  if (!allSelected) {
                    i = heroTarget;
                  }
                  int kind = enemies2[i].kind;
                  // Any targetMode up to 2 restores baseAttack and defenseValues, capped at maxHp
                  // and currentDefense. Modes 0 and 2 stop after the first kind.
                  if (targetMode < 2 || targetMode == 2) {
                    baseAttack[kind] += heroDamage[heroTarget];
                    if (baseAttack[kind] > maxHp[kind]) {
                      baseAttack[kind] = maxHp[kind];
                    }
                    defenseValues[kind] += heroMpDamage[heroTarget];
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
            syncParty();
            for (int i = 0; i < heroes.length; i++) {
              if (!heroes[i].selected) {
                // Only hero indices 0 to 2 are touched here. An out-of-range heroTarget leaves the
                // loop index in place.
                if (!allSelected && heroTarget >= 0 && heroTarget < 3) {
                  i = heroTarget;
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
          syncParty();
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
          heroTarget = -1;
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
                i = enemyTarget;
              }
              heroes[i].health += heroHeal[i];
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
                i = enemyTarget;
              }
              // deadLabels only skips the subtraction; a kind already at 0 still goes through the
              // defeat check.
              if (!deadLabels[enemies2[i].kind]) {
                baseAttack[enemies2[i].kind] -= heroHeal[enemies2[i].kind];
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
        enemyTarget = -1;
        this.heroPhase = false;
        paused = false;
        setPhase(70);
        return;

      case 57:
        battleWon = true;
        // screenState is 57 whenever an audioPlayer exists and 11 otherwise. Every branch below
        // reassigns it the same way.
        if (audioPlayer != null) {
          this.screenState = 57;
        } else {
          this.screenState = 11;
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
            menuMode = 5;
          }
          if (audioPlayer != null) {
            this.screenState = 57;
          } else {
            this.screenState = 11;
          }
        } else {
          this.encounterMap = null;
          // With no member of enemies2 left standing, the end script is opened from actorClass.
          GameScreen.this.openText(actorClass, "/end.s");
          this.screenState = 11;
          if (audioPlayer != null) {
            this.screenState = 57;
          } else {
            this.screenState = 11;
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
          audioPlayer.stop();
        }
        paused = false;
        break;

      case 58:
        // The animation is dropped and gc runs before state 53 applies the damage.
        actingEnemy = activeSlots[0];
        hitMode = false;
        enemies2[activeSlots[0]].attacking = false;
        enemyAttackMode = true;
        animator = null;
        animating = false;
        System.gc();
        BattleUtil.endEffect(0);
        bonusEnabled = false;
        setPhase(53);
        return;

      case 59:
        // The animation is dropped and gc runs before state 55 applies the hero's action.
        actingHero = critical[0];
        attackMode2 = false;
        heroes[critical[0]].attacking = false;
        debugMode2 = true;
        animator = null;
        animating = false;
        System.gc();
        BattleUtil.endEffect(1);
        setPhase(55);
        return;

      case 60:
        paused = true;
        actionDone = false;
        battleActive = true;
        setBattleMode(1);
        // Members of enemies2 still standing count as a win. Otherwise battleWon is false and
        // battleTimer is 20.
        if (aliveQueue[0] > 0) {
          int totalExp = 0;
          // Experience is the luck of every hero not dead, split evenly over the standing members
          // and never below 1. Luck 30 and 25 with two standing gives 27 each, and a total of 1
          // over three members gives 1.
          for (int i = 0; i < heroes.length; i++) {
            if (!heroes[i].dead) {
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
              if (this.expCurrent[kind] >= expRequired(kind)) {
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
            cooldowns[enemies2[actingEnemy].slot] = enemies2[actingEnemy].speed / 2;
          } else {
            cooldowns[enemies2[actingEnemy].slot] = 0;
          }
        }

        // actingHero is only checked to be non-negative; it must also be below heroes.length.
        if (actingHero >= 0) {
          if (heroHealFlag) {
            heroes[actingHero].health += heroHealAmount;
            if (heroes[actingHero].health >= heroes[actingHero].maxHealth) {
              heroes[actingHero].health = heroes[actingHero].maxHealth;
            }
          }
          if (heroMpFlag) {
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
        setBattleMode(0);
        return;

      default:
        break;
    }
  }

}
