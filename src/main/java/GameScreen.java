import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game canvas that drives state changes from key input. state picks the active screen, and
 * pendingScreenState remembers where a temporary screen returns to.
 */
public final class GameScreen extends GameScreen2 implements Runnable, CommandListener {

    private String mapName;
    private String[] scriptNames;
    private int selectedIndex3;
    private int focusTile;
    private boolean blocked;
    private byte state;
    private byte pendingScreenState;
    static ScriptEngine mainLoader;
    static ScriptEngine secondLoader;
    static Image backgroundImage;
    private static int mapHeight;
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
    private Image dialogPortrait;
    static Image backgroundImage2;
    private String dialogSpeaker;
    private boolean eventFinal;
    private ItemGrid choiceMenu;
    private ItemGrid listBox;
    private String[][] listEntries;
    private String[] detailLines;
    private int detailScroll;
    private int detailSelected;
    private boolean attacking;
    private static Vector actors;
    private static Vector enemies;
    private Actor player;
    private int gold;
    private Image headerImage;
    private Image effectImage;
    private static int[] baseAttack;
    static int[] defenseValues;
    static int[] attackValues;
    static int[] critRate;
    static int[] agility2;
    static int[] activeSlots;
    static int[] critical;
    static int[] aliveQueue;
    static int selectedIndex2;
    static int[] cooldowns;
    static Fighter[] heroes;
    static Fighter[] enemies2;
    static boolean[] aliveFlags;
    static boolean[] aliveFlags2;
    static boolean battleActive2;
    static boolean debugMode2;
    static int frameCount;
    static int[] chestFlags;
    static int[] heroHeal;
    private boolean enemyPhase;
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
    private int battleTimer;
    private boolean battleWon;
    private String battleTextC;
    byte[][] mapData;
    private ItemGrid effect;
    private ItemGrid battleDialog;
    private ItemGrid messageBox;
    private ItemGrid skillMenu;
    static int[][] skillPower;
    private int[][] itemBag;
    private int[][] materialCounts;
    private int[][] equipBag;
    private int[][] gemBag;
    private int pageIndex;
    private int heroIndex2;
    private ItemGrid chooseMenu;
    private Image[] iconFrames;
    private Image[] heroIcons;
    private Image[] slotIcons;
    private String[] descLines;
    private boolean descOverflow;
    private int[][] equipStats;
    private ItemGrid helpPanel;
    private int equipTab;
    private ItemGrid equipList;
    private ItemGrid armorMenu;
    private ItemGrid listPanel;
    private ItemGrid accessoryMenu;
    private ItemGrid statPanel;
    private ItemGrid equipMenu;
    private ItemGrid unequipMenu;
    private ItemGrid detailMenu;
    private String marqueeText;
    private ItemGrid equipDetailMenu;
    private ItemGrid confirmMenu;
    private ItemGrid infoMenu;
    private ItemGrid subPanel;
    private ItemGrid skillMenu2;
    private ItemGrid skillConfirmMenu;
    private ItemGrid learnDialog;
    private int craftSlot;
    private ItemGrid equipListMenu;
    private ItemGrid recipePicker;
    private ItemGrid unequipConfirmMenu;
    private ItemGrid craftMenu2;
    private int[] craftRecipeIndex;
    private int minCraft;
    private int craftCost;
    private String[] ingredientNeeds;
    private ItemGrid learnMenu;
    private AudioPlayer audioPlayer;
    private int buyCount;
    private int battleAction;
    private int currentBag;
    private int listResult2;
    private int quantity;
    private ItemGrid buyMenu;
    private ItemGrid equipPurchaseMenu;
    private ItemGrid sellMenu;
    private ItemGrid sellItemMenu;
    private ItemGrid buyConfirmMenu;
    private int[] itemIds2;
    private int selectionX;
    private int scrollIndex;
    private ItemGrid activeMenu;
    private static int battleState;
    private BattleOverlay effectLayer;
    private ItemGrid fileMenu;
    private ItemGrid choiceA;
    private ItemGrid choiceB;
    private ItemGrid extraMenu;
    private String[] mainQuests;
    private String[] sideQuests;
    private ItemGrid optionsMenu;
    private boolean confirmPending;
    private int fadeStep;
    private int[] heroIndex2Array;
    private int scrollOffsetB;
    private String[] creditLines;
    private int creditScroll;
    static int damage;
    private ItemGrid dialogueBox;
    private Image battleBg;
    private Image backImage;
    private Image[] arrowFrames;
    private int[] skillIds;

    public static int guardKey0 = 52799;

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
                if(super.elapsedTicks > 20)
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
                        if(fileMenu == null)
                        {
                            state = 3;
                        } else
                        {
                            state = 26;
                            fileMenu.activate();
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
                    // then sets exactly one of soundEnabled, musicEnabled, vibrationEnabled or
                    // debugMode.
                    case 1:
                    case 50:
                        GameScreen2.debugMode = false;
                        GameScreen2.vibrationEnabled = false;
                        GameScreen2.musicEnabled = false;
                        GameScreen2.soundEnabled = false;
                        GameScreen2.soundEnabled = true;
                        break;

                    case 2:
                    case 56:
                        GameScreen2.debugMode = false;
                        GameScreen2.vibrationEnabled = false;
                        GameScreen2.musicEnabled = false;
                        GameScreen2.soundEnabled = false;
                        GameScreen2.musicEnabled = true;
                        break;

                    case 3:
                    case 52:
                        GameScreen2.debugMode = false;
                        GameScreen2.vibrationEnabled = false;
                        GameScreen2.musicEnabled = false;
                        GameScreen2.soundEnabled = false;
                        GameScreen2.vibrationEnabled = true;
                        break;

                    case 4:
                    case 54:
                        GameScreen2.debugMode = false;
                        GameScreen2.vibrationEnabled = false;
                        GameScreen2.musicEnabled = false;
                        GameScreen2.soundEnabled = false;
                        GameScreen2.debugMode = true;
                        break;

                    case 5:
                    case 53:
                        // Interaction in this state needs scoreBest == 5. Every action that
                        // finishes sets it back to 3, so a second action waits until scoreBest is
                        // 5 again.
                        if(GameScreen2.scoreBest != 5)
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
                            String dialogInfo = getUnitAt(selectedIndex3).talkScript;
                            if(dialogInfo != null)
                            {
                                openText(mainLoader, dialogInfo);
                            }

                            GameScreen2.scoreBest = 3;
                        }

                        //勇士目前的方向
                        byte dir = player.direction;
                        Actor actor = player;
                        GameScreen currentScreen = this;

                        //玩家脚底
                        int x = actor.posX + actor.offsetX;
                        int y = actor.posY + actor.offsetY;
                        //勇士为中心的4个格子
                        int toIndex = -1;

                        // Probes one step beyond the player's box in the facing direction. The
                        // code treats dir 1 as below, 2 as left, 3 as above and 4 as right.
                        // Example: x = 32, width = 16, height = 16, stepSize = 4, dir 4 gives
                        // tileIndex(52, y + 8). Any other dir leaves toIndex at -1, which the
                        // range check below rejects.
                        if(dir == 1)
                        {
                            toIndex = currentScreen.tileIndex(x + actor.width/2, y + actor.stepSize + actor.height);
                        }
                        else if (dir == 2)
                        {
                            toIndex = currentScreen.tileIndex(x - actor.stepSize, y + actor.height/2);
                        }
                        else if (dir == 3)
                        {
                            toIndex = currentScreen.tileIndex(x + actor.width/2, y - actor.stepSize);
                        }
                        else if (dir == 4)
                        {
                            toIndex = currentScreen.tileIndex(x + actor.stepSize + actor.width, y + actor.height/2);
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
                                if(!scriptNames[scriptIndex].startsWith("npcs"))
                                {
                                    // state is held at -1 for the whole openText call, so no case
                                    // of this switch matches meanwhile. The old state is then
                                    // restored and pendingScreenState is set back to -1. Keep the
                                    // save and restore as a pair.
                                    pendingScreenState = state;
                                    state = -1;
                                    //执行脚本
                                    openText(mainLoader, "/" + scriptNames[scriptIndex]);
                                    state = pendingScreenState;
                                    pendingScreenState = -1;
                                    GameScreen2.scoreBest = 3;
                                }
                            }
                        }
                        break;

                    case 6:
                        if(GameScreen2.scoreBest == 5)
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
                        if((i = findIndexOfDialog(currentDialogId)) != -1)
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
                        GameScreen2.scoreBest = 3;
                    }
                }
                break;

            case 22:
            case 62:
                // Any key closes this screen, releases the dialog and returns to
                // pendingScreenState, or to the node view when audioPlayer exists.
                dialog = null;
                battleTick = 0;
                System.gc();
                if(audioPlayer == null)
                {
                    state = pendingScreenState;
                } else
                {
                    state = 57;
                }
                GameScreen2.scoreBest = 3;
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
                    loadImage2(mapName);
                    state = 11;
                    GameScreen2.scoreBest = 3;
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
                if(fileMenu != null && fileMenu.isActive())
                {
                    fileMenu.handleKey(key);
                    if(key == 7)
                    {
                        fileMenu = null;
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
                if(equipDetailMenu != null && equipDetailMenu.isActive())
                {
                    equipDetailMenu.handleKey(key);
                    if(key == 7)
                    {
                        goldIcon = null;
                        equipDetailMenu = null;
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
                    // Left and right flip through heroIndex2Array with wraparound and refresh the
                    // shown hero. Popups below get keys only while this list is inactive.
                    switch (key)
                    {
                        case 3:
                        case 52:
                            pageIndex--;
                            if(pageIndex < 0)
                            {
                                pageIndex = heroIndex2Array.length - 1;
                            }
                            heroIndex2 = heroIndex2Array[pageIndex];
                            refreshHero();
                            break;

                        case 4:
                        case 54:
                            pageIndex++;
                            if(pageIndex > heroIndex2Array.length - 1)
                            {
                                pageIndex = 0;
                            }
                            heroIndex2 = heroIndex2Array[pageIndex];
                            refreshHero();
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
                            heroIcons = null;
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
                if(unequipConfirmMenu != null && unequipConfirmMenu.isActive())
                {
                    unequipConfirmMenu.handleKey(key);
                    if(key == 7)
                    {
                        unequipConfirmMenu = null;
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
                        listBox.selectedIndex--;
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
                        listBox.selectedIndex++;
                        if(detailScroll + listBox.visibleRows <= detailSelected + listEntries[listBox.getSelectedIndex()].length)
                        {
                            detailScroll = (detailSelected + listEntries[listBox.getSelectedIndex()].length) - listBox.visibleRows;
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
                GameScreen2.scoreBest = 3;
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
                    handleMenuSelection(enemies2, key);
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
                            enemies2[selectedIndex2].showBadge = false;
                            effect = null;
                            battleBg = null;
                            backImage = null;
                            arrowFrames = null;
                            System.gc();
                            actionDone = true;
                            setPhase(52);
                            break;

                        case 7:
                            resetTargeting(enemyPhase);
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
                    Fighter[] targets = enemies2;
                    if(key == 7)
                    {
                        if(selectedIndex2 != -1)
                        {
                            resetTargeting(enemyPhase);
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
                        if(mapData[heroes[activeSlots[0]].kind][messageBox.getSelectedIndex()] < 0)
                        {
                            return;
                        }
                        effect.navigable = false;
                        currentId = mapData[heroes[activeSlots[0]].kind][messageBox.getSelectedIndex()];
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
                        if(baseAttack[heroes[activeSlots[0]].kind] < costGold)
                        {
                            canUse = false;
                            showMessage("\u63D0\u793A:\n\u751F\u547D\u4E0D\u8DB3\uFF0C\u65E0\u6CD5\u4F7F\u7528\u6B64\u6280\u80FD\uFF01", 1000);
                            messageBox.activate();
                            state = 31;
                        } else
                        if(defenseValues[heroes[activeSlots[0]].kind] < costSteel)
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
                                    targets = heroes;
                                    enemyPhase = true;
                                    selectedIndex2 = activeSlots[0];
                                    battleLog = BattleUtil.heroNames[heroes[selectedIndex2].kind];
                                    heroes[activeSlots[0]].showBadge = false;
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
                                        if(!enemies2[idx].selected)
                                        {
                                            selectedIndex2 = idx;
                                            searching = false;
                                        } else
                                        {
                                            idx++;
                                            if(idx > enemies2.length - 1)
                                            {
                                                idx = 0;
                                            }
                                        }
                                    battleLog = enemies2[selectedIndex2].displayName;
                                    if(targetMode == 3)
                                    {
                                        allSelected = true;
                                        battleLog = "\u5168\u4F53";
                                    }
                                }
                                if(targetMode == 4)
                                {
                                    enemyPhase = true;
                                    selectedIndex2 = activeSlots[0];
                                    battleLog = BattleUtil.heroNames[heroes[selectedIndex2].kind];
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
                                            if(!aliveFlags2[heroes[i1].kind] || bonusEnabled)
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
                                refreshTargets();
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
                            targets = heroes;
                        }
                        if(!allSelected)
                        {
                            handleMenuSelection(targets, key);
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
                        for(int l = 0; l < mapData[heroes[activeSlots[0]].kind].length; l++)
                            if(currentId == mapData[heroes[activeSlots[0]].kind][l])
                            {
                                skillSlot = l;
                            }

                        skillPower[heroes[activeSlots[0]].kind][skillSlot]++;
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
                            baseAttack[heroes[activeSlots[0]].kind] -= costGold;
                            defenseValues[heroes[activeSlots[0]].kind] -= costSteel;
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
                    BattleUtil.previewItem(skillIds[skillMenu.getSelectedIndex()]);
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
                                int targetKind = GameScreen2.getMapTile3(selectedSkillId = skillIds[skillMenu.getSelectedIndex()], 1);
                                int effectKind = GameScreen2.getMapTile3(selectedSkillId, 2);
                                battleState = targetKind;
                                if(targetKind == 9)
                                {
                                    allSelected = false;
                                    bonusEnabled = false;
                                    if(!enemies2[slot].selected)
                                    {
                                        enemies2[slot].showBadge = true;
                                        selectedIndex2 = slot;
                                        battleLog = enemies2[selectedIndex2].displayName;
                                        searching = false;
                                    } else
                                    {
                                        slot++;
                                        if(slot > enemies2.length - 1)
                                        {
                                            slot = 0;
                                        }
                                    }
                                } else
                                if(!aliveFlags2[heroes[slot].kind])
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
                                        for(int l2 = 0; l2 < heroes.length; l2++)
                                        {
                                            heroes[l2].showBadge = true;
                                        }

                                    } else
                                    {
                                        // Single-target items force targetMode to 0, so only the
                                        // chosen hero receives the effect.
                                        targetMode = 0;
                                        heroes[activeSlots[0]].showBadge = false;
                                        heroes[slot].showBadge = true;
                                    }
                                    selectedIndex2 = slot;
                                    searching = false;
                                } else
                                {
                                    slot++;
                                    if(slot > heroes.length - 1)
                                    {
                                        slot = 0;
                                    }
                                }
                            }
                            if(battleState != 9)
                            {
                                if(!allSelected)
                                {
                                    battleLog = BattleUtil.heroNames[heroes[selectedIndex2].kind];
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
                        handleMenuSelection(heroes, key);
                    } else
                    {
                        battleLog = "\u5168\u4F53";
                    }
                    if(GameScreen2.isSpecialKey(key))
                    {
                        for(int k2 = 0; k2 < heroes.length; k2++)
                        {
                            heroes[k2].showBadge = false;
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
                        resetTargeting(enemyPhase);
                        BattleUtil.previewItem(skillIds[skillMenu.getSelectedIndex()]);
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
                        handleMenuSelection(enemies2, key);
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
                        resetTargeting(enemyPhase);
                        BattleUtil.previewItem(skillIds[skillMenu.getSelectedIndex()]);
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
                        pageIndex = enemies.size() - 1;
                    }
                    heroIndex2 = ((Actor)enemies.elementAt(pageIndex)).id;
                } else
                if(key == 4 || key == 54)
                {
                    pageIndex++;
                    if(pageIndex > enemies.size() - 1)
                    {
                        pageIndex = 0;
                    }
                    heroIndex2 = ((Actor)enemies.elementAt(pageIndex)).id;
                } else
                if(key == 7)
                {
                    heroIcons = null;
                    slotIcons = null;
                    System.gc();
                    state = 25;
                    chooseMenu.activate();
                }
                break;

            case 35:
                // Submenus are checked in a fixed order. The first active one takes the key, and
                // closing it returns focus to the equipment list.
                if(equipMenu != null && equipMenu.isActive())
                {
                    equipMenu.handleKey(key);
                    if(key == 7)
                    {
                        equipMenu = null;
                        state = 27;
                        equipList.activate();
                    }
                    break;
                }
                if(unequipMenu != null && unequipMenu.isActive())
                {
                    unequipMenu.handleKey(key);
                    if(key == 7)
                    {
                        unequipMenu = null;
                        state = 27;
                        equipList.activate();
                    }
                    break;
                }
                if(subPanel != null && subPanel.isActive())
                {
                    subPanel.handleKey(key);
                    if(key == 7)
                    {
                        subPanel = null;
                        state = 27;
                        equipList.activate();
                    }
                    break;
                }
                if(listPanel != null && listPanel.isActive())
                {
                    listPanel.handleKey(key);
                    if(key == 7)
                    {
                        listPanel = null;
                        state = 27;
                        equipList.activate();
                    }
                    break;
                }
                if(accessoryMenu != null && accessoryMenu.isActive())
                {
                    accessoryMenu.handleKey(key);
                    if(key == 7)
                    {
                        accessoryMenu = null;
                        state = 27;
                        equipList.activate();
                    }
                    break;
                }
                if(statPanel != null && statPanel.isActive())
                {
                    statPanel.handleKey(key);
                    if(key == 7)
                    {
                        statPanel = null;
                        state = 27;
                        equipList.activate();
                    }
                    break;
                }
                if(armorMenu != null && armorMenu.isActive())
                {
                    armorMenu.handleKey(key);
                    if(key == 7)
                    {
                        armorMenu = null;
                        // Closing this menu also drops skillConfirmMenu.
                        if(skillConfirmMenu != null)
                        {
                            skillConfirmMenu = null;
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
                if(infoMenu != null && infoMenu.isActive())
                {
                    infoMenu.handleKey(key);
                    break;
                }
                if(confirmMenu != null && confirmMenu.isActive())
                {
                    confirmMenu.handleKey(key);
                    if(key == 7)
                    {
                        confirmMenu = null;
                        state = 27;
                        equipDetailMenu.activate();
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
                            listResult2 = findRowIndex(itemBag, itemIds2[equipPurchaseMenu.getSelectedIndex()]);
                            break;

                        case 2:
                        case 4:
                            listResult2 = findRowIndex(equipBag, itemIds2[equipPurchaseMenu.getSelectedIndex()]);
                            break;

                        case 3:
                            listResult2 = findRowIndex(gemBag, itemIds2[equipPurchaseMenu.getSelectedIndex()]);
                            break;

                        case 8:
                            listResult2 = findRowIndex(materialCounts, itemIds2[equipPurchaseMenu.getSelectedIndex()]);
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
                    if(buyMenu != null)
                    {
                        buyMenu.handleKey(key);
                    }
                }
                else if(key == 7)
                {
                    buyMenu = null;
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
                                listResult2 = findRowIndex(itemBag, itemIds2[sellItemMenu.getSelectedIndex()]);
                                break;

                            case 2:
                            case 4:
                                listResult2 = findRowIndex(equipBag, itemIds2[sellItemMenu.getSelectedIndex()]);
                                break;

                            case 3:
                                listResult2 = findRowIndex(gemBag, itemIds2[sellItemMenu.getSelectedIndex()]);
                                break;

                            case 8:
                                listResult2 = findRowIndex(materialCounts, itemIds2[sellItemMenu.getSelectedIndex()]);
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
                                addItem(itemIds2[equipPurchaseMenu.getSelectedIndex()], quantity, false);
                                state = 39;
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
                        if(buyMenu != null)
                        {
                            buyMenu.activate();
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
                if(activeMenu == null)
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
                if(activeMenu != null && activeMenu.isActive())
                {
                    activeMenu.handleKey(key);
                }
                break;

            case 45:
                if(learnDialog != null && learnDialog.isActive())
                {
                    learnDialog.handleKey(key);
                    break;
                }
                if(skillConfirmMenu != null && skillConfirmMenu.isActive())
                {
                    skillConfirmMenu.handleKey(key);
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
                                pageIndex = heroIndex2Array.length - 1;
                            }
                            // Changing hero rebuilds skillMenu2 from scratch, so the selection
                            // starts over.
                            craftSlot = heroIndex2Array[pageIndex];
                            String[] skillNames = buildSkillNames(craftSlot);
                            skillMenu2 = new ItemGrid(null, skillNames, 2, 40, 5, 1, 238);
                            skillMenu2.activate();
                            break;
                        }

                        case 4:
                        case 54:
                        {
                            pageIndex++;
                            if(pageIndex > heroIndex2Array.length - 1)
                            {
                                pageIndex = 0;
                            }
                            craftSlot = heroIndex2Array[pageIndex];
                            String[] skillNames = buildSkillNames(craftSlot);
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
                            heroIcons = null;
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
                if(choiceA != null && choiceA.isActive())
                {
                    choiceA.handleKey(key);
                    if(key == 7)
                    {
                        choiceA = null;
                        if(fileMenu != null)
                        {
                            fileMenu.activate();
                            state = 26;
                        }
                    }
                }
                break;

            case 56:
                if(choiceB != null && choiceB.isActive())
                {
                    choiceB.handleKey(key);
                    if(key == 7)
                    {
                        choiceB = null;
                        if(fileMenu != null)
                        {
                            fileMenu.activate();
                            state = 26;
                        }
                    }
                }
                break;

            case 57:
                // move along the node links: slot 2 up, 0 down, 1 left, 3 right
                if(audioPlayer != null && GameScreen2.scoreBest == 5)
                {
                    switch (key)
                    {
                        case 1:
                        case 50:
                            // A negative neighbor means no link in that direction, and the key is
                            // ignored. Moves also need scoreBest == 5.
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
                if(learnMenu != null && learnMenu.isActive())
                {
                    learnMenu.handleKey(key);
                    break;
                }
                if(craftMenu2 != null && craftMenu2.isActive())
                {
                    craftMenu2.handleKey(key);
                    // Cost, minimum and ingredient text are recomputed only after up or down
                    // presses, the keys that can change the selection.
                    if(key == 50 || key == 56 || key == 1 || key == 2)
                    {
                        craftCost = getCraftCost(Flags.values[craftRecipeIndex[craftMenu2.getSelectedIndex()]]);
                        minCraft = getCraftMinimum(craftRecipeIndex[craftMenu2.getSelectedIndex()]);
                        ingredientNeeds = buildIngredientText(Flags.values[craftRecipeIndex[craftMenu2.getSelectedIndex()]]);
                    }
                    if(key == 7)
                    {
                        craftMenu2 = null;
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
                    fadeStep = -8;
                }
                if(key == 4 || key == 54)
                {
                    confirmPending = true;
                    fadeStep = 8;
                }
                if(key == 7)
                {
                    optionsMenu = null;
                    System.gc();
                    if(fileMenu != null)
                    {
                        fileMenu.activate();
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

}
