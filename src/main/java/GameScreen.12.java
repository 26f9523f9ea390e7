import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameScreen2 implements Runnable, CommandListener {
  public static int checkpoint3 = 0x3E78;   // 与 GuardTable.guards[3] 不一致时 setPhase 直接返回
  public static int checkpoint6 = 0xF9CD;   // 与 GuardTable.guards[6] 不一致时 updateBattle、loadSkill 直接返回

  private String saveName;
  private byte screenState; // 界面状态
  static DisplayContext display;
  static Image backgroundImage;
  static Image backgroundImage2;
  private int gold;
  private static int fillLimit; // 行动条上限
  private static int[] baseAttack;
  static int[] defenseValues;
  private static int[] agility; // 按 kind 的行动值增量
  static int[] attackValues;
  static int[] critRate;
  static int[] agility2;
  private static int exitCode;
  private int encounterRate2;
  static int[] activeSlots; // 待行动的敌方队列，[0] 为队首，小于 0 表示为空
  static int[] critical; // 待行动的英雄下标队列，[0] 为队首，小于 0 表示为空
  static int[] aliveQueue;
  private static int[] enemyQueue; // [0] 为数量，其余为下标
  private int activeCount;
  private int heroQueueEnd; // critical 队列的末尾下标
  static int selectedIndex2;
  static int focusIndex;
  static int[] cooldowns;
  private static int[] hitFlash; // 英雄行动值，下标同 heroes
  static Fighter[] enemies2;
  static Fighter[] heroes;
  static boolean[] aliveFlags;
  static boolean[] aliveFlags2; // 为 true 时该 kind 不累加行动值
  private String encounterMap;
  private boolean[] blockedTiles;
  private static int menuTimer;
  private boolean allyTarget;
  private boolean heroTurnDone;
  static boolean battleActive2;
  private static boolean attackMode2;
  private static boolean enemyDefeatPending;
  private static boolean hitMode;
  static boolean debugMode2;
  static int[] heroHeal;
  private int formationIndex;
  private int targetX;
  private int targetY;
  private boolean heroPhase;
  private boolean bonusEnabled;
  static boolean allSelected;
  private int hitCount;
  private boolean actionDone;
  private static int costGold;
  private static int costSteel;
  static int attackMode;
  static int targetMode;
  static int currentId;
  private static int pendingSkill;
  static int pendingTarget;
  static int[] unitState;
  private boolean battleWon;
  private ItemGrid effect;
  private boolean modalOpen;


  private Animation animator;
  private int frame2;
  private int frameCount2;
  private int frameMode;
  private int frameWidth;
  private int frameHeight;




  private int frameDelay2;

  private int colorCode;
  private int colorValue;
  private int elapsed;
  private int shakeTime;
  int skillId;
  private int frameArea;
  private ItemGrid skillConfirmMenu;
  private AudioPlayer audioPlayer;
  static int damage;
  private Image battleBg;
  private Image backImage;
  private Image[] arrowFrames;
  private boolean busy;
  private static int actingEnemy;
  private static int enemyCounterDamage;
  private static int actingHero;
  private static int heroCounterDamage;

  private static Vector enemyEffects;
  private static Vector doneEvents;

  private static Image[] imagesL;
  private static Image[] imagesM;
  private static Image[] imagesN;
  static byte effectSlot;
  static byte slot;
  static byte[][] enemyEffectTimers;
  static int[][] enemyEffectSources;
  static byte[][] heroEffectTimers;
  static int[][] heroEffectSources;
  static boolean enemyHealFlag;
  static boolean enemyMpFlag;
  static boolean flagC;
  static boolean flagD;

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
          if (!heroes[i].selected && hitFlash[i] < heroes[i].actionLimit) {
            // Example: actionLimit 100, meter 90, defense 15 gives 105, which is clamped to 100
            // and queued.
            hitFlash[i] += heroes[i].defense + heroEffectSources[i][0];
            if (hitFlash[i] >= heroes[i].actionLimit) {
              if (heroEffectTimers[i][effectSlot] > 0) heroCounterDamage = heroEffectSources[i][effectSlot];
              if (heroEffectTimers[i][slot] > 0) {
                hitFlash[i] = 0;
                actingHero = i;
                setPhase(70);
              } else {
                hitFlash[i] = heroes[i].actionLimit;
                // The end index is advanced before the store, so critical[heroQueueEnd] is always
                // the newest entry.
                heroQueueEnd++;
                critical[heroQueueEnd] = i;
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
              if (enemies2[activeSlots[0]].cooldown == 1) {
                battleBg = loadImage("/zhank.png");
                backImage = loadImage("/zhans.png");
                arrowFrames = splitImage(loadImage("/zhanzi.png"), 27, 13);
                effect = new ItemGrid(null, BattleUtil.defaultImage, 0, 0, 6, 1, 20);
                effect.activate();
                effect.navigable = true;
                return;
              } else if (enemies2[activeSlots[0]].cooldown == 2) {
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
            openText(display, "/end.s");
            releaseScreen();
            exitCode = 0;

            if (audioPlayer != null) {
              audioPlayer.stop();
            } else if (backgroundImage == null) {
              loadImage2(saveName);
            }

            // If there is audio, the screen moves to state 57; without it, to state 11.
            if (audioPlayer != null) {
              screenState = 57;
            } else {
              screenState = 11;
            }
            paused = false;
          }
        }

        // A hero acts only when one is queued, no enemy target is pending (selectedIndex2 == -1),
        // and no battle phase is running.
        if (heroQueueEnd >= 0 && selectedIndex2 == -1 && menuTimer != 53 && menuTimer != 52 && menuTimer != 58 && menuTimer != 59 && menuTimer != 54 && menuTimer != 55 && menuTimer != 70) {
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
    clearPending();
  }

  private void setPhase(int phase) {
    if (checkpoint3 != GuardTable.guards[3]) return;
    // Tick timers restart from 0 for every phase, so each threshold in updateBattle counts from
    // the moment the phase was entered.
    clearPending();
    menuTimer = phase;
    formationIndex = 0;
    actionDone = true;
    switch (phase) {
      case 52:
        allSelected = false;
        allyTarget = true;
        // The offset runs from the target hero's centre to the acting enemy's centre.
        int cx = enemies2[activeSlots[0]].screenX - enemies2[activeSlots[0]].offsetX + enemies2[activeSlots[0]].frameWidth / 2;
        int cy = enemies2[activeSlots[0]].screenY - enemies2[activeSlots[0]].frameHeight / 2 + enemies2[activeSlots[0]].offsetY;
        int dx = cx - (heroes[selectedIndex2].screenX - heroes[selectedIndex2].offsetX + heroes[selectedIndex2].frameWidth / 2);
        int dy = cy - (heroes[selectedIndex2].screenY - heroes[selectedIndex2].frameHeight / 2 + heroes[selectedIndex2].offsetY);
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

        screenState = 30;
        battleActive2 = true;
        // aliveQueue[0] holds the count and entries sit at 1..count. The abs of the remainder plus
        // 1 gives, for a count of 3, an index from 1 to 3.
        focusIndex = aliveQueue[Math.abs(random.nextInt() % aliveQueue[0]) + 1];
        BattleUtil.setState(1);
        heroes[critical[0]].setTargetOffset(8, 0);
        break;

      case 55:
        enemyDefeatPending = true;
        break;

      case 58:
        if (currentId != 999) {
          hitMode = true;
          targetX = enemies2[activeSlots[0]].screenX + enemies2[activeSlots[0]].frameWidth / 2 - enemies2[activeSlots[0]].offsetX;
          targetY = enemies2[activeSlots[0]].screenY + enemies2[activeSlots[0]].offsetY - enemies2[activeSlots[0]].frameHeight / 2;
        }
        break;

      case 59:
        attackMode2 = true;

        releaseTemp();
        loadSkill(currentId);
        screenState = 30;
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
        targetX = heroes[critical[0]].screenX + heroes[critical[0]].offsetX + heroes[critical[0]].frameWidth / 2;
        targetY = heroes[critical[0]].screenY + heroes[critical[0]].offsetY - heroes[critical[0]].frameHeight / 2;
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
}
