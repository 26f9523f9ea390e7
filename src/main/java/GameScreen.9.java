/*
 * Routes each menu selection on this screen by comparing the sender against the ItemGrid fields it
 * holds. Each branch either changes game state (gold, item and equipment bags, worn equipment, gem
 * sockets, skills, HP and MP) or builds and activates the next ItemGrid. Menus form chains: a list
 * opens an action popup, the popup opens a yes/no confirm, and the confirm applies the change and
 * nulls the fields of the menus it closes. Nulling those fields keeps later identity checks from
 * matching stale menus. Several branches tell where they came from only by which popup field is
 * still non-null, so the order of nulling matters. The byte screenState picks what the screen does
 * after each step.
 */
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class GameScreen
   extends GameScreen2
   implements Runnable, CommandListener
{
  private String saveName;
  /**
   * Code of the current screen mode. Values set below include 11 or 57 after a dialog choice or
   * escape, 27 for the item list, 35 while a popup covers it, 30 and 31 for the battle command and
   * skill choice, and 103 for the battle shop.
   */
  private byte screenState;
  /**
   * Holds screenState from just before the battle shop opens (which sets 103); this method writes
   * it but does not read it.
   */
  private byte savedScreenState;
  static ResourceLoader resources;
  static Image backgroundImage;
  /**
   * Cleared together with awaitingInput and battleTick when an escape succeeds.
   */
  private ItemGrid dialog;
  private boolean awaitingInput;
  private int battleTick;
  static Image backgroundImage2;
  /**
   * Key looked up with indexOfKey; the row chosen in listBox is stored under it in resourceValues.
   */
  private String dialogSpeaker;
  private ItemGrid choiceMenu;
  private ItemGrid listBox;
  /**
   * Vector of Actor. The heroId of each element, not its position, indexes heroNames and the stat
   * arrays.
   */
  private static Vector party;
  private int gold;
  /**
   * Stat arrays indexed by hero id; loops below treat them as holding six entries, and current
   * values are clamped to the matching max after healing.
   */
  private static int[] currentHp;
  static int[] maxHp;
  static int[] currentMp;
  static int[] maxMp;
  static int[] attackValues;
  static int[] critRate;
  static int[] attack;
  static int[] agility2;
  private boolean canEscape;
  /**
   * Reset to 0 when an escape succeeds.
   */
  private static int battleRound;
  /**
   * Entry 0 is the slot whose command is being chosen: the skill list, the defend flag and
   * actingHero all read it. It is nulled with critical, aliveQueue and enemyQueue after an escape.
   */
  static int[] activeSlots;
  static int[] critical;
  static int[] aliveQueue;
  private static int[] enemyQueue;
  static int selectedIndex2;
  static int focusIndex;
  static int[] cooldowns;
  static Fighter[] enemies2;
  static Fighter[] heroes;
  static boolean[] defendFlags;
  static boolean[] aliveFlags2;
  private boolean[] blockedTiles;
  static boolean battleActive2;
  static boolean enemyAttackMode;
  static int[] chestFlags;
  static int monsterIndex;
  private boolean actionDone;
  /**
   * Costs for casting a field skill: the cast goes ahead when current MP covers skillMpCost, then
   * both costs are subtracted from the caster.
   */
  private static int skillHpCost;
  private static int skillMpCost;
  /**
   * Id of the skill picked in the skill menu; getSkillAttr reads its attributes.
   */
  static int currentId;
  private Image goldIcon;
  private boolean escaped;
  /**
   * Skill ids per hero and slot; a negative entry marks an empty slot, which the skill menu
   * ignores.
   */
  byte[][] heroSkills;
  private ItemGrid commandMenu;
  private ItemGrid battleSkillMenu;
  /**
   * Uses per hero and skill slot. Every 30 uses raise the level passed to GameData.skillLevel; for
   * example, 65 uses give level 2.
   */
  static int[][] skillUseCounts;
  /**
   * Rows: [0] equipment id, or negative when the row is free; [1] slot type, matched against the
   * slot menu; [2] which heroes may wear it, written as the digits of 1-based hero numbers (1, 2,
   * 3, 12, 13, 23 or 123). Example: a row with [2] = 13 is listed for heroes 0 and 2 but not for
   * hero 1.
   */
  private int[][] equipBag;
  /**
   * socketGems[bagIndex][socket] holds the gem item id in that socket, or -1 for an empty socket.
   */
  private int[][] socketGems;
  private int[][] itemBag;
  private int[][] questItemBag;
  /**
   * equipTable[hero][slot] holds 14 ints describing what is worn; entry 0 below zero means the
   * slot is empty.
   */
  private int[][][] equipTable;
  /**
   * Hero id being equipped or targeted by an item or skill, set from the chosen party member's
   * heroId.
   */
  private int heroIndex2;
  private ItemGrid chooseMenu;
  private String[] descLines;
  private boolean descOverflow;
  /**
   * Rows from collectItems or collectQuestItems, with [0] the id and [1] the count, indexed by
   * list row. It is null when nothing was found, and the equipList branch checks for that.
   */
  private int[][] equipStats;
  private ItemGrid helpPanel;
  /**
   * Page shown by equipList: 0 for items from itemBag, 1 for equipment, and 2 and 3 for further
   * item pages. Each page dispatches by type attribute.
   */
  private int equipTab;
  private ItemGrid equipList;
  private ItemGrid heroSelectMenu;
  private ItemGrid itemActionMenu;
  private ItemGrid accessoryMenu;
  private ItemGrid tabThreeMenu;
  private ItemGrid socketEquipMenu;
  private ItemGrid plainEquipMenu;
  private int selectedItemIndex;
  private ItemGrid detailMenu;
  private String marqueeText;
  private ItemGrid dialogMenu;
  private int selectedSocket;
  private ItemGrid confirmMenu;
  /**
   * Rows of [gem item id, count] from collectGems; null when no gem is held.
   */
  private int[][] gemChoices;
  private ItemGrid gemConfirmMenu;
  private int selectedGem;
  private ItemGrid specialItemMenu;
  private ItemGrid skillMenu;
  private int selectedSkill;
  private ItemGrid skillActionMenu;
  private ItemGrid forgetConfirmMenu;
  private int skillHero;
  private ItemGrid equipSlotMenu;
  private ItemGrid equipChoiceMenu;
  private int selectedEquipType;
  /**
   * Maps a row of equipChoiceMenu to an equipBag index; row 0 holds -1 for the unequip entry.
   */
  private int[] equipIndexMap;
  private ItemGrid equipConfirmMenu;
  /**
   * Picks what a yes on equipConfirmMenu does: 0 equips into an empty slot, 1 replaces the worn
   * item, 2 takes it off.
   */
  private int unequipMode;
  private ItemGrid craftMenu;
  /**
   * Maps a craftMenu row to a recipe index in the Recipes arrays.
   */
  private int[] mergeIndices;
  private int craftSelected;
  private ItemGrid craftConfirmMenu;
  private AudioPlayer audioPlayer;
  private ItemGrid shopBuyMenu;
  private ItemGrid equipPurchaseMenu;
  private ItemGrid sellMenu;
  private ItemGrid sellTabMenu;
  private ItemGrid buyConfirmMenu;
  /**
   * While buying, holds equipment ids (price from getEquipAttr attribute 5). After a sale it is
   * rebuilt to hold equipBag indices, so its meaning depends on which menu is open.
   */
  private int[] shopEntries;
  private int selectedSellIndex;
  private ItemGrid sellConfirmMenu;
  private BattleOverlay craftOverlay;
  /**
   * Reset to -1 when crafting is confirmed.
   */
  private int craftResult;
  private ItemGrid systemMenu;
  private ItemGrid saveSlotMenu;
  private ItemGrid loadSlotMenu;
  private ItemGrid startLoadMenu;
  private ItemGrid optionsMenu;
  private String[] creditLines;
  private int creditScroll;
  private ItemGrid battleShopMenu;
  private static int actingHero;
  private static Vector enemyEffects;
  private static Vector doneEvents;
  private static Image[] battleImages;
  private static Image[] heroImages;
  private static Image[] effectImages;
  public static int guardKey5 = 23800;
  
  /**
   * Receives the ItemGrid that produced the choice and the chosen row. The branches form one
   * if/else chain, so the first field equal to sender wins. A sender equal to no field falls
   * through every branch without effect.
   */
  public final void handleMenuSelection(Object sender, int index)
  {
    // integrity guard: do nothing when the key table does not match
    if (guardKey5 != GuardTable.keys[5]) {
      return;
    }
    if ((ItemGrid)sender == battleShopMenu)
    {
      // Item attribute 3 serves as the price here. The item is added before gold is subtracted;
      // with too little gold nothing changes.
      int cost = getItemAttr(GameData.battleShopItems[index], 3);
      if (gold >= cost)
      {
        addItem(GameData.battleShopItems[index], 1, true);
        // Closing the shop sets state 30 and reactivates commandMenu, returning to the battle
        // command prompt.
        battleShopMenu = null;
        gold -= cost;
        screenState = (byte)30;
        commandMenu.activate();
      }
    }
    else if ((ItemGrid)sender == listBox)
    {
      // indexOfKey returns -1 for an unknown key, and then the choice is not recorded.
      if (indexOfKey(dialogSpeaker) != -1) {
        resourceValues[indexOfKey(dialogSpeaker)] = index;
      }
      scoreBest = 3;
      choiceMenu = null;
      listBox = null;
      // Same rule as after a successful escape: state 57 when an audioPlayer exists, 11 otherwise.
      if (audioPlayer == null)
      {
    	  screenState = (byte)11;
      }
      else
      {
    	  screenState = (byte)57;
      }
      System.gc();
    }
    else if ((ItemGrid)sender == equipSlotMenu)
    {
      // Equipment changes here apply to heroes 0 to 2; a larger heroIndex2 leaves the selection
      // without effect.
      if (heroIndex2 <= 2)
      {
        selectedEquipType = equipSlotMenu.getSelectedIndex();
        // Slot rows 6 and 7 both list bag items of type 6, but equipTable is still indexed by the
        // raw row, so the two stay separate slots.
        if (selectedEquipType == 7) {
          selectedEquipType = 6;
        }
        // The first pass only counts matching bag rows so the arrays can be sized. The second pass
        // applies the same filter to fill them, so the two filters must stay identical or k runs
        // past the array or leaves null rows.
        int bagSize = 0;
        for (int j = 0; j < equipBag.length; j++) {
          if ((equipBag[j][0] >= 0) && (selectedEquipType == equipBag[j][1])) {
            if (heroIndex2 == 0) {
              if ((equipBag[j][2] == 1) || (equipBag[j][2] == 12) || (equipBag[j][2] == 13) || (equipBag[j][2] == 123)) {
                bagSize++;
              }
            } else if (heroIndex2 == 1) {
              if ((equipBag[j][2] == 2) || (equipBag[j][2] == 12) || (equipBag[j][2] == 23) || (equipBag[j][2] == 123)) {
                bagSize++;
              }
            } else if ((heroIndex2 != 2) || (equipBag[j][2] == 3) || (equipBag[j][2] == 13) || (equipBag[j][2] == 23) || (equipBag[j][2] == 123)) {
              bagSize++;
            }
          }
        }
        // The warning appears only when no bag item fits and the slot is empty; with an item worn,
        // the menu opens with just the unequip row.
        if ((bagSize == 0) && (equipTable[heroIndex2][equipSlotMenu.getSelectedIndex()][0] < 0))
        {
          showMessage("提示:\n当前背包中没有可用装备！", 2000);
          equipSlotMenu.activate();
          return;
        }
        int k = 1;
        // Example: matching items at bag rows 4 and 9 give menu rows {unequip, name of row 4, name
        // of row 9} and equipIndexMap {-1, 4, 9}.
        String[] array = new String[bagSize + 1];
        equipIndexMap = new int[bagSize + 1];
        array[0] = "卸下装备";
        equipIndexMap[0] = -1;
        for (int i = 0; i < equipBag.length; i++) {
          if ((equipBag[i][0] >= 0) && (selectedEquipType == equipBag[i][1])) {
            if (heroIndex2 == 0)
            {
              if ((equipBag[i][2] == 1) || (equipBag[i][2] == 12) || (equipBag[i][2] == 13) || (equipBag[i][2] == 123))
              {
                array[k] = equipNames[equipBag[i][0]];
                equipIndexMap[k] = i;
                k++;
              }
            }
            else if (heroIndex2 == 1)
            {
              if ((equipBag[i][2] == 2) || (equipBag[i][2] == 12) || (equipBag[i][2] == 23) || (equipBag[i][2] == 123))
              {
                array[k] = equipNames[equipBag[i][0]];
                equipIndexMap[k] = i;
                k++;
              }
            }
            else if ((heroIndex2 != 2) || (equipBag[i][2] == 3) || (equipBag[i][2] == 13) || (equipBag[i][2] == 23) || (equipBag[i][2] == 123))
            {
              array[k] = equipNames[equipBag[i][0]];
              equipIndexMap[k] = i;
              k++;
            }
          }
        }
        equipChoiceMenu = new ItemGrid(null, array, 120, 40, 8, 1, 80);
        equipChoiceMenu.cellHeight = 25;
        equipChoiceMenu.activate();
      }
    }
    else if ((ItemGrid)sender == equipChoiceMenu)
    {
      unequipMode = 0;
      // Choosing unequip on an empty slot is refused and the choice menu is reactivated.
      if ((equipTable[heroIndex2][equipSlotMenu.getSelectedIndex()][0] < 0) && (equipChoiceMenu.getSelectedIndex() == 0))
      {
        showMessage("提示:\n没有装备，不能卸下", 3000);
        equipChoiceMenu.activate();
        return;
      }
      // Row 0 asks to unequip (mode 2). A bag item over a worn one asks to replace (mode 1), and a
      // bag item into an empty slot asks to equip (mode 0).
      if (equipChoiceMenu.getSelectedIndex() == 0)
      {
        unequipMode = 2;
        equipConfirmMenu = new ItemGrid("是否卸下？", GameData.yesNoOptions, 0, 0, 2, 1, 80);
        equipConfirmMenu.centerY();
        equipConfirmMenu.centerX();
        equipConfirmMenu.activate();
        return;
      }
      if (equipTable[heroIndex2][equipSlotMenu.getSelectedIndex()][0] >= 0)
      {
        unequipMode = 1;
        equipConfirmMenu = new ItemGrid("是否替换？", GameData.yesNoOptions, 0, 0, 2, 1, 80);
        equipConfirmMenu.centerY();
        equipConfirmMenu.centerX();
        equipConfirmMenu.activate();
        return;
      }
      unequipMode = 0;
      equipConfirmMenu = new ItemGrid("是否装备？", GameData.yesNoOptions, 0, 0, 2, 1, 80);
      equipConfirmMenu.centerY();
      equipConfirmMenu.centerX();
      equipConfirmMenu.activate();
    }
    else if ((ItemGrid)sender == equipConfirmMenu)
    {
      switch (index)
      {
      case 0: 
        if (unequipMode == 0)
        {
          // equipItem receives the bag index, so removeEquipment runs only after the item has been
          // placed.
          equipItem(heroIndex2, equipIndexMap[equipChoiceMenu.getSelectedIndex()], equipSlotMenu.getSelectedIndex());
          
          removeEquipment(equipIndexMap[equipChoiceMenu.getSelectedIndex()]);
        }
        else if (unequipMode == 1)
        {
          // The worn item is taken off before the new one goes into the same slot.
          unequipSlot(equipSlotMenu.getSelectedIndex());
          
          equipItem(heroIndex2, equipIndexMap[equipChoiceMenu.getSelectedIndex()], equipSlotMenu.getSelectedIndex());
          
          removeEquipment(equipIndexMap[equipChoiceMenu.getSelectedIndex()]);
        }
        else if (unequipMode == 2)
        {
          // After unequipSlot and equipItem, all 14 entries of the slot row are reset, leaving
          // entry 0 at -1 so the slot reads as empty.
          unequipSlot(equipSlotMenu.getSelectedIndex());
          
          equipItem(heroIndex2, equipIndexMap[equipChoiceMenu.getSelectedIndex()], equipSlotMenu.getSelectedIndex());
          for (int i = 0; i < 14; i++)
          {
            equipTable[heroIndex2][equipSlotMenu.getSelectedIndex()][i] = 0;
            equipTable[heroIndex2][equipSlotMenu.getSelectedIndex()][0] = -1;
          }
        }
        equipConfirmMenu = null;
        equipChoiceMenu = null;
        // Stats are recomputed once the slot table reflects the change.
        recalcStats();
        break;
      case 1: 
        equipConfirmMenu = null;
        equipChoiceMenu = null;
        // A no closes both popups and returns focus to the slot menu without touching equipment.
        equipSlotMenu.activate();
      }
    }
    else if ((ItemGrid)sender == craftMenu)
    {
      craftSelected = index;
      // Counts the materials whose held amount meets the recipe amount; crafting is offered only
      // when every material passes. Example: a recipe needing 3 of A and 1 of B, with 3 A and 0 B
      // held, gives count 1 of 2, so the shortage message appears.
      int count = 0;
      for (int i = 0; i < Recipes.materialIds[mergeIndices[craftSelected]].length; i++) {
        if (countItem(Recipes.materialIds[mergeIndices[craftSelected]][i]) >= 
          Recipes.materialAmounts[mergeIndices[craftSelected]][i]) {
          count++;
        }
      }
      if (count == Recipes.materialIds[mergeIndices[craftSelected]].length)
      {
        craftConfirmMenu = new ItemGrid(
          "是否要合成出" + itemNames[Recipes.productIds[mergeIndices[craftMenu.getSelectedIndex()]]], 
          GameData.yesNoOptions, 0, 0, 2, 1, 80);
        craftConfirmMenu.centerY();
        craftConfirmMenu.centerX();
        craftConfirmMenu.activate();
      }
      else
      {
        showMessage("提示:\n材料不足", 3000);
        craftMenu.activate();
      }
    }
    else
    {
    	
      if ((ItemGrid)sender == craftConfirmMenu)
      {
        switch (index)
        {
        case 0: 
          // No materials are taken here; the confirm only resets craftResult, creates a new
          // BattleOverlay and switches to state 58.
          craftResult = -1;
          craftOverlay = new BattleOverlay();
          screenState = 58;
          break;
        case 1: 
          craftConfirmMenu = null;
          craftMenu.activate();
        }
      }
      else if ((ItemGrid)sender == sellTabMenu)
      {
        screenState = 44;
      }
      else if ((ItemGrid)sender == equipPurchaseMenu)
      {
        screenState = 43;
      }
      else if ((ItemGrid)sender == shopBuyMenu)
      {
        // Looks for the first free bag row (id below zero); a full bag blocks the purchase before
        // the price is checked.
        int slot = -1;
        for (int i = 0; i < equipBag.length; i++) {
          if (equipBag[i][0] < 0)
          {
            slot = i;
            break;
          }
        }
        if (slot >= 0)
        {
          // Equipment attribute 5 is its price, read for the entry under the shop cursor.
          int price = getEquipAttr(
            shopEntries[shopBuyMenu.getSelectedIndex()], 5);
          if (gold < price)
          {
            showMessage("提示:\n金钱不足！", 2000);
            shopBuyMenu.activate();
            return;
          }
          buyConfirmMenu = new ItemGrid("是否购买该装备", GameData.yesNoOptions, 0, 
            0, 2, 1, 80);
          buyConfirmMenu.centerY();
          buyConfirmMenu.centerX();
          buyConfirmMenu.activate();
        }
        else
        {
          showMessage("背包已满", 3000);
          shopBuyMenu.activate();
        }
      }
      else if ((ItemGrid)sender == buyConfirmMenu)
      {
        switch (index)
        {
        case 0: 
          buyConfirmMenu = null;
          // The price is read again from the shop cursor because the confirm menu keeps no
          // reference to the item. The equipment is added before gold is reduced, and the shop
          // list is reactivated for further purchases.
          int price = getEquipAttr(
            shopEntries[shopBuyMenu.getSelectedIndex()], 5);
          addEquipment(shopEntries[shopBuyMenu.getSelectedIndex()], 
            false, true);
          gold -= price;
          shopBuyMenu.activate();
          break;
        case 1: 
          buyConfirmMenu = null;
          shopBuyMenu.activate();
        }
      }
      else if ((ItemGrid)sender == sellMenu)
      {
        // Remembers the sell list row; the confirm branch reads shopEntries at this row to find
        // the bag index.
        selectedSellIndex = index;
        sellConfirmMenu = new ItemGrid("卖出该装备？", GameData.yesNoOptions, 0, 0, 2, 
          1, 100);
        sellConfirmMenu.centerY();
        sellConfirmMenu.centerX();
        sellConfirmMenu.activate();
        screenState = 44;
      }
      else if ((ItemGrid)sender == sellConfirmMenu)
      {
        switch (index)
        {
        case 0: 
          // The refund is a quarter of the price with integer division; for example, a price of
          // 150 gives 37 gold.
          addGold(getEquipAttr(
            equipBag[shopEntries[selectedSellIndex]][0], 5) / 4, 
            false);
          
          removeEquipment(shopEntries[selectedSellIndex]);
          
          // After the sale the list is rebuilt from the bag so that its rows and shopEntries line
          // up with the remaining equipment. An empty bag ends selling with state 11.
          int count = 0;
          for (int i = 0; i < equipBag.length; i++) {
            if (equipBag[i][0] >= 0) {
              count++;
            }
          }
          if (count == 0)
          {
            screenState = 11;
            showMessage("提示:\n你身上没有东西可以卖的。", 2000);
            return;
          }
          String[] array2 = new String[count];
          shopEntries = new int[count];
          int k = 0;
          for (int i = 0; i < equipBag.length; i++) {
            if (equipBag[i][0] >= 0)
            {
              shopEntries[k] = i;
              array2[(k++)] = equipNames[equipBag[i][0]];
            }
          }
          sellMenu = new ItemGrid("", array2, 2, 37, 7, 
            1, 180);
          sellMenu.cellHeight = 25;
          sellMenu.activate();
          screenState = 42;
          sellConfirmMenu = null;
          break;
        case 1: 
          sellConfirmMenu = null;
          sellMenu.activate();
          screenState = 42;
        }
      }
      else if ((ItemGrid)sender == forgetConfirmMenu)
      {
        switch (index)
        {
        case 0: 
          // After forgetting, showSkillMenu rebuilds the skill list and both popups are dropped.
          forgetSkill(skillHero, selectedSkill, false);
          forgetConfirmMenu = null;
          skillActionMenu = null;
          showSkillMenu();
          break;
        case 1: 
          forgetConfirmMenu = null;
          skillActionMenu.activate();
          break;
        }
      }
      else if ((ItemGrid)sender == skillActionMenu)
      {
        switch (index)
        {
        case 0: 
          // "Use" lists party members by the name of each Actor's heroId. The heroSelectMenu
          // branch recognises this as skill use because skillActionMenu is still set.
          String[] array = new String[party.size()];
          for (int i = 0; i < array.length; i++) {
            array[i] = 
            
              GameData.heroNames[((Actor)party.elementAt(i)).heroId];
          }
          heroSelectMenu = new ItemGrid(null, array, 0, 0, 
            array.length, 1, 60);
          heroSelectMenu.centerY();
          heroSelectMenu.centerX();
          heroSelectMenu.activate();
          screenState = 35;
          break;
        case 1: 
          // Skill slot 0 cannot be forgotten; any other slot asks for confirmation first.
          if (selectedSkill != 0)
          {
            forgetConfirmMenu = new ItemGrid("遗忘该技能", GameData.yesNoOptions, 0, 0, 
              2, 1, 100);
            forgetConfirmMenu.centerY();
            forgetConfirmMenu.centerX();
            forgetConfirmMenu.activate();
          }
          else
          {
            skillActionMenu = null;
            showMessage("该技能不能遗忘", 3000);
            skillMenu.activate();
          }
          break;
        case 2: 
          skillActionMenu = null;
          skillMenu.activate();
        }
      }
      else if ((ItemGrid)sender == skillMenu)
      {
        selectedSkill = index;
        // Empty skill slots hold negative ids and are ignored; otherwise the id goes into
        // currentId for the use and forget paths.
        if (heroSkills[skillHero][selectedSkill] >= 0)
        {
          currentId = heroSkills[skillHero][selectedSkill];
          skillActionMenu = new ItemGrid(null, GameData.skillActions, 0, 0, 3, 
            1, 60);
          skillActionMenu.centerY();
          skillActionMenu.centerX();
          skillActionMenu.activate();
        }
      }
      else if ((ItemGrid)sender == gemConfirmMenu)
      {
        switch (index)
        {
        case 0: 
          // The chosen gem is written into the socket, overwriting any gem already there, and one
          // unit is removed from the bag. The item list and the socket description are then
          // rebuilt.
          socketGems[selectedItemIndex][
            selectedSocket] = selectedGem;
          
          gemConfirmMenu = null;
          dialogMenu = null;
          
          removeItem(selectedGem, 1, false);
          
          confirmMenu = null;
          screenState = 27;
          buildItemMenu();
          marqueeText = describeSockets();
          break;
        case 1: 
          gemConfirmMenu = null;
          confirmMenu.activate();
        }
      }
      else if ((ItemGrid)sender == confirmMenu)
      {
        selectedGem = gemChoices[index][0];
        String text;
        // -1 marks an empty socket, which asks to insert. A filled socket asks to swap, naming the
        // old and new gems through describeGem.
        if (socketGems[selectedItemIndex][selectedSocket] == -1)
        {
          text = "是否镶嵌" + describeGem(selectedGem) + "的宝石";
        }
        else
        {
          text = "是否把" + 
            describeGem(socketGems[selectedItemIndex][
            selectedSocket]) + "的宝石更换为" + describeGem(selectedGem) + 
            "的宝石";
        }
        gemConfirmMenu = new ItemGrid(text, GameData.yesNoOptions, 0, 50, 2, 1, 120);
        gemConfirmMenu.centerX();
        gemConfirmMenu.activate();
      }
      else if ((ItemGrid)sender == dialogMenu)
      {
        selectedSocket = index;
        // collectGems returns null when no gem is held; then the socket popups close and focus
        // returns to the item list.
        gemChoices = collectGems();
        if (gemChoices == null)
        {
          socketEquipMenu = null;
          dialogMenu = null;
          screenState = 27;
          showMessage("提示:\n没有镶嵌用的宝石", 3000);
          equipList.activate();
          return;
        }
        String[] array = new String[gemChoices.length];
        for (int i = 0; i < array.length; i++) {
          // Each row shows the gem name and count; a gem held 3 times reads its name plus "
          // X3".
          array[i] = (itemNames[gemChoices[i][0]] + "      X" + gemChoices[i][1]);
        }
        confirmMenu = new ItemGrid(null, array, 5, 10, 10, 1, 166);
        confirmMenu.centerX();
        confirmMenu.activate();
        screenState = 37;
      }
      else if ((ItemGrid)sender == detailMenu)
      {
        // Yes discards the item whose popup field is still non-null. The fields are checked in a
        // fixed order, and the popup that opened this prompt is the one still set. Equipment is
        // removed by bag index; other items go through removeItem with a count of 99.
        switch (index)
        {
        case 0: 
          if (socketEquipMenu != null)
          {
            removeEquipment(selectedItemIndex);
            buildItemMenu();
            screenState = 27;
            detailMenu = null;
            socketEquipMenu = null;
          }
          else if (plainEquipMenu != null)
          {
            removeEquipment(selectedItemIndex);
            buildItemMenu();
            screenState = 27;
            detailMenu = null;
            plainEquipMenu = null;
          }
          else if (specialItemMenu != null)
          {
            removeItem(equipStats[selectedItemIndex][0], 99, 
              false);
            buildItemMenu();
            screenState = 27;
            detailMenu = null;
            specialItemMenu = null;
          }
          else if (itemActionMenu != null)
          {
            removeItem(equipStats[selectedItemIndex][0], 99, 
              false);
            buildItemMenu();
            screenState = 27;
            detailMenu = null;
            itemActionMenu = null;
          }
          else if (tabThreeMenu != null)
          {
            removeItem(equipStats[selectedItemIndex][0], 99, 
              false);
            buildItemMenu();
            screenState = 27;
            detailMenu = null;
            tabThreeMenu = null;
          }
          else if (accessoryMenu != null)
          {
            removeItem(equipStats[selectedItemIndex][0], 99, 
              false);
            buildItemMenu();
            screenState = 27;
            detailMenu = null;
            accessoryMenu = null;
          }
          break;
        case 1: 
          // No closes the prompt and that popup, and returns to the item list at state 27.
          if (socketEquipMenu != null)
          {
            detailMenu = null;
            socketEquipMenu = null;
            screenState = 27;
            equipList.activate();
          }
          else if (plainEquipMenu != null)
          {
            detailMenu = null;
            plainEquipMenu = null;
            screenState = 27;
            equipList.activate();
          }
          else if (specialItemMenu != null)
          {
            detailMenu = null;
            specialItemMenu = null;
            screenState = 27;
            equipList.activate();
          }
          else if (itemActionMenu != null)
          {
            detailMenu = null;
            itemActionMenu = null;
            screenState = 27;
            equipList.activate();
          }
          else if (tabThreeMenu != null)
          {
            detailMenu = null;
            tabThreeMenu = null;
            screenState = 27;
            equipList.activate();
          }
          else if (accessoryMenu != null)
          {
            detailMenu = null;
            accessoryMenu = null;
            screenState = 27;
            equipList.activate();
          }
        }
      }
      else if ((ItemGrid)sender == plainEquipMenu)
      {
        switch (index)
        {
        case 0: 
          detailMenu = new ItemGrid(
            "要丢弃" + equipNames[equipStats[selectedItemIndex][0]] + "吗？", 
            GameData.yesNoOptions, 0, 0, 2, 1, 100);
          detailMenu.centerY();
          detailMenu.centerX();
          detailMenu.activate();
          break;
        case 1: 
          plainEquipMenu = null;
          screenState = 27;
          equipList.activate();
        }
      }
      else if ((ItemGrid)sender == socketEquipMenu)
      {
        switch (index)
        {
        case 0: 
          // Equipment attribute 3 is its socket count; one row is built for each socket.
          int slots = getEquipAttr(equipStats[selectedItemIndex][0], 3);
          String[] array = new String[slots];
          for (int i = 0; i < array.length; i++) {
            if (socketGems[selectedItemIndex][i] > -1)
            {
              array[i] = 
                ("插槽" + (i + 1) + ":");
              
              // The gem's attribute 2 is a type code. Its tens digit names the first stat and its
              // units digit the second (0 for none): 1 HP (生命), 2 magic (法术), 3 attack (攻击), 4
              // defence (防御), 5 agility (敏捷), 6 hit (命中), 7 dodge (闪避), 8 crit (暴击). Attributes 4
              // and 5 are the two amounts, and hit, dodge and crit amounts pass through
              // formatDecimal(v, 1) with a "%". Example: type 35 with 12 and 4 reads
              // "插槽1:攻击+12/敏捷+4". A code with no case leaves only the prefix.
              int gemType = getItemAttr(socketGems[selectedItemIndex][i], 2);
              int first = getItemAttr(socketGems[selectedItemIndex][i], 4);
              int second = getItemAttr(socketGems[selectedItemIndex][i], 5);
              switch (gemType)
              {
              case 10: 
                array[i] = (array[i] + "生命+" + first);
                break;
              case 13: 
                array[i] = (array[i] + "生命+" + first + 
                  "/攻击+" + second);
                break;
              case 12: 
                array[i] = (array[i] + "生命+" + first + 
                  "/法术+" + second);
                break;
              case 14: 
                array[i] = (array[i] + "生命+" + first + 
                  "/防御+" + second);
                break;
              case 15: 
                array[i] = (array[i] + "生命+" + first + 
                  "/敏捷+" + second);
                break;
              case 16: 
                array[i] = (array[i] + "生命+" + first + 
                  "/命中+" + formatDecimal(second, 1) + "%");
                
                break;
              case 17: 
                array[i] = (array[i] + "生命+" + first + 
                  "/闪避+" + formatDecimal(second, 1) + "%");
                
                break;
              case 18: 
                array[i] = (array[i] + "生命+" + first + 
                  "/暴击+" + formatDecimal(second, 1) + "%");
                
                break;
              case 20: 
                array[i] = (array[i] + "法术+" + first);
                break;
              case 34: 
                array[i] = (array[i] + "攻击+" + first + 
                  "/防御+" + second);
                break;
              case 35: 
                array[i] = (array[i] + "攻击+" + first + 
                  "/敏捷+" + second);
                break;
              case 36: 
                array[i] = (array[i] + "攻击+" + first + 
                  "/命中+" + formatDecimal(second, 1) + "%");
                
                break;
              case 37: 
                array[i] = (array[i] + "攻击+" + first + 
                  "/闪避+" + formatDecimal(second, 1) + "%");
                
                break;
              case 38: 
                array[i] = (array[i] + "攻击+" + first + 
                  "/暴击+" + formatDecimal(second, 1) + "%");
                
                break;
              case 23: 
                array[i] = (array[i] + "法术+" + first + 
                  "/攻击+" + second);
                break;
              case 24: 
                array[i] = (array[i] + "法术+" + first + 
                  "/防御+" + second);
                break;
              case 25: 
                array[i] = (array[i] + "法术+" + first + 
                  "/敏捷+" + second);
                break;
              case 26: 
                array[i] = (array[i] + "法术+" + first + 
                  "/命中+" + formatDecimal(second, 1) + "%");
                
                break;
              case 27: 
                array[i] = (array[i] + "法术+" + first + 
                  "/闪避+" + formatDecimal(second, 1) + "%");
                
                break;
              case 28: 
                array[i] = (array[i] + "法术+" + first + 
                  "/暴击+" + formatDecimal(second, 1) + "%");
                
                break;
              case 30: 
                array[i] = (array[i] + "攻击+" + first);
                break;
              case 45: 
                array[i] = (array[i] + "防御+" + first + 
                  "/敏捷+" + second);
                break;
              case 46: 
                array[i] = (array[i] + "防御+" + first + 
                  "/命中+" + formatDecimal(second, 1) + "%");
                
                break;
              case 47: 
                array[i] = (array[i] + "防御+" + first + 
                  "/闪避+" + formatDecimal(second, 1) + "%");
                
                break;
              case 48: 
                array[i] = (array[i] + "防御+" + first + 
                  "/暴击+" + formatDecimal(second, 1) + "%");
                
                break;
              case 40: 
                array[i] = (array[i] + "防御+" + first);
                break;
              case 50: 
                array[i] = (array[i] + "敏捷+" + first);
                break;
              case 67: 
                array[i] = (array[i] + "命中+" + formatDecimal(first, 1) + 
                  "%" + "/闪避+" + formatDecimal(second, 1) + "%");
                break;
              case 68: 
                array[i] = (array[i] + "命中+" + formatDecimal(first, 1) + 
                  "%" + "/暴击+" + formatDecimal(second, 1) + "%");
                break;
              case 56: 
                array[i] = (array[i] + "敏捷+" + first + 
                  "/命中+" + formatDecimal(second, 1) + "%");
                
                break;
              case 57: 
                array[i] = (array[i] + "敏捷+" + first + 
                  "/闪避+" + formatDecimal(second, 1) + "%");
                
                break;
              case 58: 
                array[i] = (array[i] + "敏捷+" + first + 
                  "/暴击+" + formatDecimal(second, 1) + "%");
                
                break;
              case 60: 
                array[i] = (array[i] + "命中+" + formatDecimal(first, 1) + 
                  "%");
                break;
              case 70: 
                array[i] = (array[i] + "闪避+" + formatDecimal(first, 1) + 
                  "%");
                break;
                
              case 78: 
                array[i] = (array[i] + "闪避+" + formatDecimal(first, 1) + 
                  "%" + "/暴击+" + formatDecimal(second, 1) + "%");
                
                break;
              case 80: 
                array[i] = (array[i] + "暴击+" + formatDecimal(first, 1) + 
                  "%");
              }
            }
            else
            {
              // Sockets at -1 or below read "插槽n:空".
              array[i] = ("插槽" + (i + 1) + ":空");
            }
          }
          dialogMenu = new ItemGrid(null, array, 0, 0, array.length, 1, 150);
          dialogMenu.centerY();
          dialogMenu.centerX();
          dialogMenu.activate();
          // socketEquipMenu is nulled once the socket list is up, so the later detailMenu checks
          // cannot match it.
          socketEquipMenu = null;
          screenState = 27;
          break;
        case 1: 
          // Discard keeps socketEquipMenu set, which is how the detailMenu branch knows to remove
          // an equipment bag row.
          detailMenu = new ItemGrid(
            "要丢弃" + equipNames[equipStats[selectedItemIndex][0]] + "吗？", 
            GameData.yesNoOptions, 0, 0, 2, 1, 100);
          detailMenu.centerY();
          detailMenu.centerX();
          detailMenu.activate();
          break;
        case 2: 
          socketEquipMenu = null;
          screenState = 27;
          equipList.activate();
        }
      }
      else if ((ItemGrid)sender == accessoryMenu)
      {
        switch (index)
        {
        case 0: 
          detailMenu = new ItemGrid(
            "要丢弃" + itemNames[equipStats[selectedItemIndex][0]] + "吗？", 
            GameData.yesNoOptions, 0, 0, 2, 1, 100);
          detailMenu.centerY();
          detailMenu.centerX();
          detailMenu.activate();
          break;
        case 1: 
          accessoryMenu = null;
          screenState = 27;
          equipList.activate();
        }
      }
      else if ((ItemGrid)sender == tabThreeMenu)
      {
        switch (index)
        {
        case 0: 
          detailMenu = new ItemGrid(
            "要丢弃" + itemNames[equipStats[selectedItemIndex][0]] + "吗？", 
            GameData.yesNoOptions, 0, 0, 2, 1, 100);
          detailMenu.centerY();
          detailMenu.centerX();
          detailMenu.activate();
          break;
        case 1: 
          tabThreeMenu = null;
          screenState = 27;
          equipList.activate();
        }
      }
      else if ((ItemGrid)sender == specialItemMenu)
      {
        switch (index)
        {
        case 0: 
          // specialItemMenu is dropped before the hero list opens. skillActionMenu is null on this
          // path, so the heroSelectMenu branch calls useItemOnHero.
          specialItemMenu = null;
          String[] array = new String[party.size()];
          for (int i = 0; i < array.length; i++) {
            array[i] = 
            
              GameData.heroNames[((Actor)party.elementAt(i)).heroId];
          }
          heroSelectMenu = new ItemGrid(null, array, 0, 0, 
            array.length, 1, 60);
          heroSelectMenu.centerY();
          heroSelectMenu.centerX();
          heroSelectMenu.activate();
          break;
        case 1: 
          detailMenu = new ItemGrid(
            "要丢弃" + itemNames[equipStats[selectedItemIndex][0]] + "吗？", 
            GameData.yesNoOptions, 0, 0, 2, 1, 100);
          detailMenu.centerY();
          detailMenu.centerX();
          detailMenu.activate();
          break;
        case 2: 
          specialItemMenu = null;
          screenState = 27;
          equipList.activate();
        }
      }
      else if ((ItemGrid)sender == itemActionMenu)
      {
        switch (index)
        {
        case 0: 
          itemActionMenu = null;
          String[] array = new String[party.size()];
          for (int i = 0; i < array.length; i++) {
            array[i] = 
            
              GameData.heroNames[((Actor)party.elementAt(i)).heroId];
          }
          heroSelectMenu = new ItemGrid(null, array, 0, 0, 
            array.length, 1, 60);
          heroSelectMenu.centerY();
          heroSelectMenu.centerX();
          heroSelectMenu.activate();
          break;
        case 1: 
          detailMenu = new ItemGrid(
            "要丢弃" + itemNames[equipStats[selectedItemIndex][0]] + "吗？", 
            GameData.yesNoOptions, 0, 0, 2, 1, 100);
          detailMenu.centerY();
          detailMenu.centerX();
          detailMenu.activate();
          break;
        case 2: 
          itemActionMenu = null;
          screenState = 27;
          equipList.activate();
        }
      }
      else if ((ItemGrid)sender == heroSelectMenu)
      {
        // heroIndex2 takes the member's heroId, not the party position, so the stat arrays are
        // indexed by hero id.
        heroIndex2 = ((Actor)party.elementAt(index)).heroId;
        heroSelectMenu = null;
        if (skillActionMenu != null)
        {
          // Field use needs attribute 2 equal to 0 and attribute 1 equal to 0, 1 or 4; anything
          // else shows the cannot-use message.
          int restriction = getSkillAttr(
            currentId, 2);
          
          if ((restriction != 0) || (
            (getSkillAttr(currentId, 1) != 0) && 
            (getSkillAttr(currentId, 1) != 1) && 
            (getSkillAttr(currentId, 1) != 4)))
          {
            showSkillMenu();
            skillActionMenu = null;
            showMessage("提示:\n技能不能使用", 12340);
            skillMenu.activate();
            return;
          }
          currentId = heroSkills[skillHero][selectedSkill];
          // Costs are charged to the caster, skillHero, while the effect goes to heroIndex2.
          if (currentMp[skillHero] >= skillMpCost)
          {
            currentHp[skillHero] -= skillHpCost;
            
            currentMp[skillHero] -= skillMpCost;
            
            // The level is the use count divided by 30, and GameData.skillLevel turns it into
            // bonus b. The HP gain is attr5 + b*attr6 and the MP gain is attr7 + b*attr8. Example:
            // with attr5 30 and attr6 10, the HP gain is 30 + 10b.
            int lvl = skillUseCounts[skillHero][selectedSkill] / 30;
            
            int bonus = GameData.skillLevel(lvl);
            // Attribute 1 equal to 1 applies the effect to all six hero slots; the other allowed
            // values apply it only to the selected hero.
            if (getSkillAttr(currentId, 1) != 1)
            {
              currentHp[heroIndex2] += 
                getSkillAttr(currentId, 5) + 
                bonus * getSkillAttr(currentId, 6);
              currentMp[heroIndex2] += 
                getSkillAttr(currentId, 7) + 
                bonus * getSkillAttr(currentId, 8);
            }
            else
            {
              for (int i = 0; i < 6; i++)
              {
                currentHp[i] += 
                  getSkillAttr(currentId, 5) + 
                  bonus * getSkillAttr(currentId, 6);
                currentMp[i] += 
                  getSkillAttr(currentId, 7) + 
                  bonus * getSkillAttr(currentId, 8);
              }
            }
            // Every hero is clamped to their maxima afterwards, so over-healing is discarded.
            for (int i = 0; i < 6; i++)
            {
              if (currentHp[i] > maxHp[i]) {
                currentHp[i] = maxHp[i];
              }
              if (currentMp[i] > maxMp[i]) {
                currentMp[i] = maxMp[i];
              }
            }
            // The use count grows after the effect, so a new level applies from the next cast.
            skillUseCounts[skillHero][selectedSkill] += 1;
            
            showSkillMenu();
            skillActionMenu = null;
            // The message shows the computed HP gain before clamping.
            showMessage(
              GameData.heroNames[heroIndex2] + "生命+" + (
              getSkillAttr(currentId, 5) + 
              bonus * getSkillAttr(currentId, 6)), 
              12340);
            
            skillMenu.activate();
          }
          else
          {
            showSkillMenu();
            skillActionMenu = null;
            showMessage("提示:\n法力不足", 12340);
            skillMenu.activate();
          }
        }
        else
        {
          useItemOnHero();
        }
      }
      else if ((ItemGrid)sender == equipList)
      {
        // equipStats is null when the list shows the "没有物品" placeholder, so selecting that row
        // does nothing.
        selectedItemIndex = equipList.getSelectedIndex();
        if (equipStats == null) {
          return;
        }
        switch (equipTab)
        {
        case 0: 
        {
          // On tab 0, the item's attribute 1 type picks the popup: types 0, 1, 5 and 7 open
          // itemActionMenu and type 6 opens specialItemMenu. Both popups offer use, discard and
          // back; other types open nothing.
          int type = getItemAttr(
            equipStats[selectedItemIndex][0], 1);
          switch (type)
          {
          case 0: 
          case 1: 
          	itemActionMenu = new ItemGrid(
              null, 
              GameData.itemActions, 0, 0, 3, 1, 50);
            itemActionMenu.centerY();
            itemActionMenu.centerX();
            itemActionMenu.activate();
            screenState = 35;
            break;
          case 5: 
          case 7: 
            itemActionMenu = new ItemGrid(
              null, 
              GameData.itemActions, 0, 0, 3, 1, 50);
            itemActionMenu.centerY();
            itemActionMenu.centerX();
            itemActionMenu.activate();
            screenState = 35;
            break;
          case 6: 
            specialItemMenu = new ItemGrid(
              null, 
              GameData.itemActions, 0, 0, 3, 1, 50);
            specialItemMenu.centerY();
            specialItemMenu.centerX();
            specialItemMenu.activate();
            screenState = 35;
          }
          break;
        }
        case 1: 
        {
          // Equipment with at least one socket gets the three-entry socket popup; without sockets,
          // only discard and back are offered.
          int slotNum = getEquipAttr(equipStats[selectedItemIndex][0], 3);
          if (slotNum > 0)
          {
            socketEquipMenu = new ItemGrid(null, 
              GameData.socketEquipActions, 0, 0, 3, 1, 50);
            socketEquipMenu.centerY();
            socketEquipMenu.centerX();
            socketEquipMenu.activate();
            screenState = 35;
          }
          else
          {
            plainEquipMenu = new ItemGrid(null, 
              GameData.discardActions, 0, 0, 2, 1, 50);
            plainEquipMenu.centerY();
            plainEquipMenu.centerX();
            plainEquipMenu.activate();
            screenState = 35;
          }
          break;
        }
        case 2: 
        {
          int type = getItemAttr(equipStats[selectedItemIndex][0], 1);
          // Tab 2 opens a discard popup for types 2 and 4, and tab 3 for type 3.
          switch (type)
          {
          case 2: 
          case 4: 
            accessoryMenu = new ItemGrid(
              null, GameData.discardActions, 0, 0, 2, 1, 50);
            accessoryMenu.centerY();
            accessoryMenu.centerX();
            accessoryMenu.activate();
            screenState = 35;
          }
          break;
        }
        case 3: 
        {
          int type = getItemAttr(equipStats[selectedItemIndex][0], 1);
          switch (type)
          {
          case 3: 
            tabThreeMenu = new ItemGrid(null, 
              GameData.discardActions, 0, 0, 2, 1, 50);
            tabThreeMenu.centerY();
            tabThreeMenu.centerX();
            tabThreeMenu.activate();
            screenState = 35;
          }
          break;
        }
        }
      }
      else if ((ItemGrid)sender == chooseMenu)
      {
        switch (index)
        {
        case 0: 
          openHeroPage(0);
          break;
        case 1: 
          // The item page lists itemBag through collectItems, or a one-row placeholder when that
          // returns null. goldIcon is loaded for the page drawn at state 27.
          equipTab = 0;
          equipStats = collectItems(itemBag);
          if (equipStats != null)
          {
            String[] array = new String[equipStats.length];
            for (int i = 0; i < array.length; i++) {
              array[i] = 
                (itemNames[equipStats[i][0]] + "      X" + equipStats[i][1]);
            }
            equipList = new ItemGrid(null, array, 12, 40, 
              8, 1, 180);
            equipList.showArrows = false;
            equipList.activate();
          }
          else
          {
            String[] array = new String[1];
            for (int i = 0; i < array.length; i++) {
              array[i] = ("没有物品");
            }
            equipList = new ItemGrid(null, array, 12, 40, 
              8, 1, 180);
            equipList.showArrows = false;
            equipList.activate();
          }
          goldIcon = resources.loadImage("/qian.png");
          screenState = 27;
          break;
        case 2: 
          showSkillMenu();
          break;
        case 3: 
          openHeroPage(1);
          recalcStats();
          screenState = 28;
          break;
        case 4: 
          openCraftMenu();
          break;
        case 5: 
          // Quest items show with the wrapped description of the first entry, and more than 10
          // wrapped lines set descOverflow. An empty quest bag leaves the main menu active.
          equipStats = collectQuestItems(questItemBag);
          if (equipStats != null)
          {
            String[] array = new String[equipStats.length];
            for (int i = 0; i < array.length; i++) {
              array[i] = 
                (itemNames[equipStats[i][0]] + "" + equipStats[i][1] + "个");
            }
            helpPanel = new ItemGrid(null, array, 110, 3, 12, 1, 120);
            helpPanel.activate();
            descLines = wrapText(itemDescriptions[equipStats[0][0]], 85);
            if (descLines.length > 10) {
              descOverflow = true;
            } else {
              descOverflow = false;
            }
            screenState = 33;
          }
          else
          {
            showMessage("提示:\n没有任务道具", 12340);
            chooseMenu.activate();
          }
          break;
        case 6: 
          openMapMenu();
          break;
        case 7: 
          systemMenu = new ItemGrid(null, GameData.systemMenuItems, 
            0, 0, GameData.systemMenuItems.length, 1, 100);
          systemMenu.centerY();
          systemMenu.centerX();
          systemMenu.activate();
          
          screenState = 26;
        }
      }
      else if ((ItemGrid)sender == commandMenu)
      {
    	  
        switch (index)
        {
        case 0: 
          actionDone = false;
          chooseAttackTarget();
          break;
        case 1: 
          actionDone = false;
          // With no skills, the prompt stays at state 30. Otherwise commandMenu is frozen
          // (navigable false) while the skill list is open at state 31.
          int slot = activeSlots[0];
          GameScreen self = this;
          String[] skills;
          if ((skills = skillNamesOf(slot)) != null)
          {
            self.battleSkillMenu = new ItemGrid(null, skills, 30, 
              screenHeight - 125, 5, 1, 200);
            
            self.commandMenu.navigable = false;
            self.battleSkillMenu.activate();
            self.screenState = 31;
          }
          else
          {
            self.showMessage("提示:\n没有技能", 1000);
            self.screenState = 30;
          }
          break;
        case 2: 
          // Defend marks the slot, records it as actingHero, sets phase 70 and passes the turn on
          // with endAction and nextActor.
          defendFlags[activeSlots[0]] = true;
          
          actingHero = activeSlots[0];
          
          setPhase(70);
          endAction();
          nextActor();
          break;
        case 3: 
          boolean flag;
          if (!(flag = hasBattleItems()))
          {
            showMessage("提示:\n没有道具", 1000);
            screenState = 30;
          }
          else
          {
            actionDone = false;
            System.gc();
            openBattleItemMenu();
          }
          break;
        case 4: 
          // escape succeeds on a coin flip, and only where escaping is allowed
          if ((random.nextInt() % 2 != 0) || (!canEscape))
          {
            // A failed or forbidden escape still uses the turn: endAction and nextActor run and
            // the prompt returns at state 30.
            if (!canEscape)
            {
              showMessage("提示:\n不能逃跑", 1000);
            }
            else
            {
              showMessage("提示:\n逃跑失败", 1000);
            }
            scoreBest = 3;
            endAction();
            nextActor();
            screenState = 30;
          }
          else
          {
            // A successful escape clears the battle data, effect lists and image arrays and resets
            // the counters and dialog. It then resumes audioPlayer if present, or reloads saveName
            // when backgroundImage is null.
            actionDone = false;
            escaped = true;
            clearBattle();
            enemyEffects.removeAllElements();
            doneEvents.removeAllElements();
            battleImages = null;
            effectImages = null;
            heroImages = null;
            System.gc();
            battleRound = 0;
            awaitingInput = false;
            battleTick = 0;
            dialog = null;
           
            if (audioPlayer != null) {
              audioPlayer.resume();
            }
            else if (backgroundImage == null)
            {
              reloadScene(saveName);
            }
            System.gc();
            scoreBest = 5;
            if (audioPlayer != null)
            {
              screenState = 57;
            }
            else
            {
              screenState = 11;
            }
            // The battle queues and blockedTiles are nulled last, after the state switch.
            activeSlots = null;
            critical = null;
            aliveQueue = null;
            enemyQueue = null;
            blockedTiles = null;
          }
          break;
        case 5: 
          battleShopMenu = new ItemGrid(null, GameData.battleShopLabels, 0, 0, GameData.battleShopLabels.length, 
            1, 120);
          battleShopMenu.centerY();
          battleShopMenu.centerX();
          battleShopMenu.activate();
          // Purchases in the battle shop return to state 30 rather than to this saved value.
          savedScreenState = screenState;
          screenState = (byte)103;
          
          paused = false;
        }
      
      }
      else if ((ItemGrid)sender == systemMenu)
      {
        switch (index)
        {
        case 0: 
          systemMenu = null;
          screenState = 11;
          break;
        case 1: 
        {
          String[] array;
          // Save slots are the names from loadNames minus the last one; for example, four names
          // give three save slots, while the load menu lists all four.
          String[] array2 = new String[(array = loadNames()).length - 1];
          for (int i = 0; i < array2.length; i++) {
            array2[i] = array[i];
          }
          saveSlotMenu = new ItemGrid(null, array2, 12, 12, array2.length, 1, 
            200);
          saveSlotMenu.autoCenter = true;
          saveSlotMenu.centerY();
          saveSlotMenu.centerX();
          saveSlotMenu.activate();
          screenState = 55;
          break;
        }
        case 2: 
        {
          String[] array = loadNames();
          loadSlotMenu = new ItemGrid(null, array, 12, 12, array.length, 1, 
            200);
          loadSlotMenu.autoCenter = true;
          loadSlotMenu.centerY();
          loadSlotMenu.centerX();
          loadSlotMenu.activate();
          
          screenState = 56;
          break;
        }
        case 3: 
          GameScreen self = this;
          // A five-row options popup with fixed cell sizes, shown at state 60.
          self.optionsMenu = new ItemGrid(null, GameData.settingsItems, 0, 0, 5, 1, 76);
          
          self.optionsMenu.cellWidth = 115;
          self.optionsMenu.cellHeight = 22;
          self.optionsMenu.centerY();
          self.optionsMenu.centerX();
          self.optionsMenu.activate();
          self.screenState = 60;
          break;
        case 4: 
          creditScroll = 0;
          // The credits wrap aboutText at width 180 and scroll from 0 in state 6.
          creditLines = GameScreen2.wrapText(GameData.aboutText, 180);
          screenState = 6;
          break;
        case 5: 
          systemMenu = null;
          // The last entry drops the system menu and calls initLevel(0).
          initLevel(0);
        }
      }
      else
      {
        if ((ItemGrid)sender == saveSlotMenu)
        {
          // saveGame reports success as a boolean. The menus close and state 11 is set before the
          // result message shows.
          boolean saved = saveGame(index);
          saveSlotMenu = null;
          if (systemMenu != null) {
            systemMenu = null;
          }
          screenState = 11;
          showMessage(saved ? "保存成功" : "保存失败", 2000);
        }
        else if ((ItemGrid)sender == loadSlotMenu)
        {
          int slot = index;
          loadSlotMenu = null;
          
          loadGame(slot);
        }
        else if ((ItemGrid)sender == startLoadMenu)
        {
          // Loading from the start menu sets state 3 first; the in-game load leaves the state to
          // loadGame.
          int slot = index;
          screenState = 3;
          loadGame(slot);
        }
        else if ((ItemGrid)sender == optionsMenu) {
          switch (index)
          {
          // Rows 0 to 3 do nothing here; row 4 sets the four colour components to fixed values.
          case 0: 
          case 1: 
          case 2: 
          case 3: 
            break;
          case 4: 
            alphaComponent = 178;
            redComponent = 134;
            greenComponent = 134;
            blueComponent = 134;
          }
        }
      }
    }
  }
}
