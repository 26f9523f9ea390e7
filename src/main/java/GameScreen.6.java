import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * Screen for the game's inventory, equipment and skill state. Every non-trivial method first
 * checks its guard field against GuardTable.keys and does nothing if it does not match.
 */
public final class GameScreen
  extends GameScreen2
  implements Runnable, CommandListener
{
  // ---- Fields and tunable constants ----
  private String[] taskLines;
  private byte screenState;
  static Display actorClass;
  static Image backgroundImage;
  private MapView mapView;
  private Image imageBackground;
  private Image imageTiles;
  private Image centerImage;
  private Image buttonImage;
  private Image[] frameImages;
  private Image[] effectFrames;
  private int frameTimer;
  private int[][] colorMap;
  static Image backgroundImage2;
  private static Vector actors;
  private static Vector enemies;
  private Actor player;
  private int fadeMode;
  private boolean doneFlag;
  private int barHeight;
  private static int fillLimit;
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
  static boolean[] aliveFlags2;
  byte[][] skillIds;
  private byte[] skillCounts;
  static int[][] skillLevels;
  private int[][] equipBag;
  private int[][] equipBagCounts;
  private int[][] itemBag;
  private int[][] materialCounts;
  private int[][] listF;
  private int[][] gemBag;
  private ItemGrid itemListMenu;
  private int battleAction;
  private int currentBag;
  private int listResult2;
  private ItemGrid buyMenu;
  private ItemGrid sellTabMenu;
  private ItemGrid buyTabMenu;
  private int[] sellIndexMap;
  private ItemGrid sellConfirmMenu;
  private ItemGrid loadConfirmMenu;

  // Integrity guards: each method returns early unless its value matches GuardTable.keys
  public static int guardKey0 = 52799 , guardCode1 = 20189 , checkpoint3 = 15992, guardKey5 = 23800, guardKey7 = 29804;

  //##########################################################################
  private void initState(boolean paramBoolean)
  {
	  if(guardCode1 != GuardTable.keys[1])
	  {
		  return;
	  }
	  // The screen stays paused while it is rebuilt. Only the load path (true) unpauses here; the
	  // new-game path leaves paused set.
	  paused = true;
	  entries = new Vector(190);
	  if (paramBoolean) {
		  paused = false;
		  setupLevel(true);
		  return;
	  }
	  this.imageBackground = null;
	  this.imageTiles = null;
	  this.centerImage = null;
	  this.buttonImage = null;
	  this.frameImages = null;
	  this.effectFrames = null;
	  this.colorMap = null;
	  // Cached images are dropped so the new game does not keep the previous session's graphics.
	  this.frameTimer = 73;
	  setupLevel(false);
  }

  private void setupLevel(boolean paramBoolean)
  {
	  if(guardCode1 != GuardTable.keys[1])
	  {
		  return;
	  }
    this.mapView = new MapView(16, 16);
    // false starts a new game from the default tables. true opens the saved-game chooser and sets
    // state 4.
    if (!paramBoolean)
    {
    	this.barHeight = 0;
    	this.doneFlag = false;
    	this.fadeMode = 0;
    	// The same player object goes into both actors and enemies, so element 0 of enemies is the
    	// player.
    	this.player = new Actor(null, 0, 0);
    	this.player.flagsB = true;
    	actors = null;
    	enemies = null;
    	actors = new Vector(30);
    	enemies = new Vector(3);
    	actors.addElement(this.player);
    	enemies.addElement(this.player);
    	((Actor)enemies.elementAt(0)).reset();
	      for (int i = 0; i < resourceNames.length; i++)
	      {
	    	  resourceValues[i] = 0;
	      }
	      resetTables();
	      int j = 0;
	      // Six per-member slots, so every per-slot array must hold at least 6 entries. Stats come
	      // from the odd columns 1 to 15 of getMapTile1. Max HP and current defense start equal to
	      // the values they copy.
	      while (j < 6)
	      {
		        this.expCurrent[j] = 0;
		        this.blockCounts[j] = 0;
		        this.dropCounts[j] = 0;
		        baseAttack[j] = getMapTile1(j, 1);
		        maxHp[j] = baseAttack[j];
		        defenseValues[j] = getMapTile1(j, 3);
		        currentDefense[j] = defenseValues[j];
		        agility[j] = getMapTile1(j, 5);
		        fillLimit = 1000;
		        attack[j] = getMapTile1(j, 13);
		        agility2[j] = getMapTile1(j, 15);
		        hitRate[j] = getMapTile1(j, 7);
		        attackValues[j] = getMapTile1(j, 9);
		        critRate[j] = getMapTile1(j, 11);
		        aliveFlags2[j] = false;
		        j++;
	      }
	      for (int k = 0; k < Flags.flags.length; k++)
	      {
	    	  Flags.flags[k] =  false;
	      }
	      for (int m = 0; m < this.taskLines.length; m++)
	      {
	    	  this.taskLines[m] = "";
	      }
	      // The new game continues in the script /start.s, loaded only after every table above has
	      // been reset.
	      openText(actorClass, "/start.s");
	      return;
    }
    String[] names = loadNames();
    loadConfirmMenu = new ItemGrid(null, names, 12, 12, names.length, 1, 200);
    loadConfirmMenu.autoCenter = true;
    loadConfirmMenu.centerY();
    loadConfirmMenu.centerX();
    loadConfirmMenu.activate();
    this.screenState = 4;
  }

  private void showItemList(int[] paramArrayOfInt)
  {
	  if(guardKey7 != GuardTable.keys[7])
	  {
		  return;
	  }
	  paused = true;
	  int i = paramArrayOfInt.length;
	  this.sellIndexMap = new int[i];
	  String[] arrayOfString = new String[i];
	  // The field now refers to the caller's array itself. The freshly allocated array is
	  // replaced, so later writes to the argument change the menu's id mapping.
	  this.sellIndexMap = paramArrayOfInt;
	  for (int j = 0; j < i; j++)
	  {
		  // Row j of the menu shows the name of id paramArrayOfInt[j], and sellIndexMap[j] maps it
		  // back to that id.
		  arrayOfString[j] = textLines4[paramArrayOfInt[j]];
	  }
	  this.buyMenu = new ItemGrid("", arrayOfString, 2, 37, 7, 1, 180);
	  this.buyMenu.cellHeight = 25;
	  paused = false;
	  this.screenState = 40;
  }

  private void showItemCounts(int[] paramArrayOfInt)
  {
	  if(guardKey7 != GuardTable.keys[7])
	  {
		  return;
	  }
	  paused = true;
	  int i = paramArrayOfInt.length;
	  this.sellIndexMap = new int[i];
	  String[] arrayOfString = new String[i];
	  this.sellIndexMap = paramArrayOfInt;
	  for (int j = 0; j < i; j++)
	  {
		  // Each label is the item name followed by column 3 of that item's getMapTile3 row.
		  arrayOfString[j] = new StringBuffer().append(textLines6[paramArrayOfInt[j]]).append(getMapTile3(paramArrayOfInt[j], 3)).toString();
	  }
	  this.sellTabMenu = new ItemGrid("", arrayOfString, 2, 37, 7, 1, 180);
	  this.sellTabMenu.cellHeight = 25;
	  // battleAction picks the bag with the same category groups addItem uses. For the listed
	  // values the argument must not be empty, because entry 0 is read.
	  switch (this.battleAction)
	  {
	  default:
		  break;
	  case 0:
	  case 1:
	  case 5:
	  case 6:
	  case 7:
	  case 9:
		  this.listResult2 = bagIndexOf(itemBag, this.sellIndexMap[0]);
		  break;
	  case 2:
	  case 4:
		  this.listResult2 = bagIndexOf(listF, this.sellIndexMap[0]);
		  break;
	  case 3:
		  this.listResult2 = bagIndexOf(gemBag, this.sellIndexMap[0]);
		  break;
	  case 8: 
		  this.listResult2 = bagIndexOf(materialCounts, this.sellIndexMap[0]);
		  break;
	  }
	  paused = false;
	  this.screenState = 39;
  }

  private void openSellMenu(int paramInt)
  {
	  if(guardKey5 != GuardTable.keys[5])
	  {
		  return;
	  }
	  if (this.sellConfirmMenu != null) {
		  this.sellConfirmMenu = null;
	  }
    this.currentBag = paramInt;
    int[][] localObject = null;
    // paramInt must be 0 to 9. Any other value selects no bag, and the loop below would then
    // dereference null.
    switch (this.currentBag)
    {
    case 3: 
      localObject = this.gemBag;
      break;
    case 2:
    case 4: 
      localObject = this.listF;
      break;
    case 8: 
      localObject = this.materialCounts;
      break;
    case 0:
    case 1:
    case 5:
    case 6: 
    case 7:
    case 9:
      localObject = this.itemBag;
    }
    int i = 0;
    int j = 0;
    // Counting tests >= 0 and filling tests != -1. The two agree only while empty rows hold
    // exactly -1.
    while (j < localObject.length)
    {
      if (localObject[j][0] >= 0) {
        i++;
      }
      j++;
    }
    // With nothing to sell, the menu is never built and the screen moves to state 11 with a
    // notice.
    if (i == 0)
    {
    	this.screenState = 11;
    	showMessage("提示:\n你身上没有东西可以卖的。", 2000);
    	return;
    }
    String[] names = new String[i];
    this.sellIndexMap = new int[i];
    j = 0;
    int m = 0;
    while (j < localObject.length)
    {
      if (localObject[j][0] != -1)
      {
        names[m] = textLines6[localObject[j][0]];
        this.sellIndexMap[m] = localObject[j][0];
        m++;
      }
      j++;
    }
    this.buyTabMenu = new ItemGrid("", names, 2, 37, 7, 1, 180);
    this.buyTabMenu.cellHeight = 25;
    switch (this.currentBag)
    {
    case 3: 
      this.listResult2 = bagIndexOf(gemBag, this.sellIndexMap[0]);
      break;
    case 2:
    case 4: 
      this.listResult2 = bagIndexOf(listF, this.sellIndexMap[0]);
      break;
    case 8: 
      this.listResult2 = bagIndexOf(materialCounts, this.sellIndexMap[0]);
      break;
    case 0:
    case 1:
    case 5:
    case 6: 
    case 7:
    case 9:
      this.listResult2 = bagIndexOf(itemBag, this.sellIndexMap[0]);
    }
    this.screenState = 41;
  }

  // Row already holding the item, else the first empty row, else -1
  private static int findSlot(int[][] paramArrayOfInt, int paramInt)
  {
    if(checkpoint3 != GuardTable.keys[3])
    {
    	// On a guard mismatch this returns 0 rather than -1, so callers go on using row 0.
    	return 0;
    }
    // Matching is tried before empty rows, so an item already held stacks instead of taking a
    // second row.
    for (int i = 0; i < paramArrayOfInt.length; i++) {
      if (paramArrayOfInt[i][0] == paramInt) {
        return i;
      }
    }
    for (int i = 0; i < paramArrayOfInt.length; i++) {
      if (paramArrayOfInt[i][0] < 0) {
        return i;
      }
    }
    return -1;
  }

  private void addEquipment(int equipId, boolean showText, boolean fullRandom)
  {
	  if(guardKey0 != GuardTable.keys[0]) { return; }
	  paused = true;
	  int freeSlot = -1;
	  int i = 0;
	  // The first row whose id column is negative is the free row.
	  while (i < equipBag.length)
	  {
		  if (equipBag[i][0] < 0)
		  {
			  freeSlot = i;
			  break;
		  }
		  i++;
	  }
	  if (freeSlot >= 0)
	  {
		  if (fullRandom)
		  {
			  // This path copies the 14 base columns unchanged.
			  i = 0;
			  while (i < 14)
			  {
				  equipBag[freeSlot][i] = getMapTile2(equipId, i);
				  i++;
			  }
		  }
		  else
		  {
			  i = 0;
			  for (; i < 14; i++)
			  {
				  int base = getMapTile2(equipId, i);
				  int[] row = equipBag[freeSlot];
				  int index = i;
				  int kind = i;
				  int value = base;
				  int bonus = 0;
				  // Columns 0, 1, 2 and 5 never get a bonus, so column 0, which the sort keys on,
				  // stays the table value. Column 4 is adjusted only on the penalty branch.
				  if (chance(8000))
				  {
					  if (kind == 3)
					  {
						  bonus = 0;
						  if (chance(1000))
						  {
							  bonus++;
						  }
						  if (chance(500))
						  {
							  bonus++;
						  }
					  }
					  if (kind == 6)
					  {
						  // Integer division truncates. For example, base 50 with a draw of 30
						  // gives 50*30/100 = 15, while base 3 with any draw up to 20 gives 0.
						  bonus = value * randomRange(0, 20) / 100;
					  }
					  if (kind == 7)
					  {
						  bonus = value * randomRange(0, 20) / 100;
					  }
					  if (kind == 8)
					  {
						  bonus = value * randomRange(0, 30) / 100;
					  }
					  if (kind == 9)
					  {
						  bonus = value * randomRange(0, 40) / 100;
					  }
					  if (kind == 10)
					  {
						  bonus = value * randomRange(0, 60) / 100;
					  }
					  if (kind == 11)
					  {
						  bonus = value * randomRange(0, 60) / 100;
					  }
					  if (kind == 12)
					  {
						  bonus = value * randomRange(0, 60) / 100;
					  }
					  if (kind == 13)
					  {
						  bonus = value * randomRange(0, 60) / 100;
					  }
				  }
				  else
				  {
					  if (kind == 3)
					  {
						  bonus = 0;
						  if (chance(1000))
						  {
							  bonus++;
						  }
						  if (chance(500))
						  {
							  bonus++;
						  }
					  }
					  if (kind == 4)
					  {
						  bonus = value * randomRange(0, 20) / 100;
					  }
					  if (kind == 6)
					  {
						  bonus = value * randomRange(0, 20) / 100;
					  }
					  if (kind == 7)
					  {
						  bonus = value * randomRange(0, 20) / 100;
					  }
					  if (kind == 8)
					  {
						  bonus = value * randomRange(0, 10) / 100;
					  }
					  if (kind == 9)
					  {
						  bonus = value * randomRange(0, 10) / 100;
					  }
					  if (kind == 10)
					  {
						  bonus = value * randomRange(0, 50) / 100;
					  }
					  if (kind == 11)
					  {
						  bonus = value * randomRange(0, 50) / 100;
					  }
					  if (kind == 12)
					  {
						  bonus = value * randomRange(0, 50) / 100;
					  }
					  if (kind == 13)
					  {
						  bonus = value * randomRange(0, 50) / 100;
					  }
					  // The same sized amount becomes a penalty. For example, base 50 with a draw
					  // of 30 gives 50 - 15 = 35. Column 3 can then drop by up to 2.
					  bonus = -bonus;
				  }
				  row[index] = base + bonus;
			  }
		  }
	  }
	  else
	  {
		  // When the bag is full no gain message shows. The "full" notice is skipped in state 30.
		  showText = false;
		  if (screenState != 30)
		  {
			  showMessage("装备包已满", 3000);
		  }
	  }
	  // The sort runs even when nothing was added.
	  sortEquipment();
	  paused = false;
	  if (showText)
	  {
		  showMessage(new StringBuffer().append("提示:\n得到").append(textLines4[equipId]).toString(), 2000);
	  }
  }

  private void removeEquipment(int paramInt)
  {
	  if(guardKey7 != GuardTable.keys[7])
	  {
		  return;
	  }
    int i = -1;
    // i ends at or above 0 exactly when row paramInt is occupied. paramInt is a row index, not an
    // item id.
    for (int j = 0; j < equipBag.length; j++) {
      if (equipBag[paramInt][0] >= 0) {
        i = j;
      }
    }
    if (i >= 0)
    {
      // Both the equipment row and its paired counts row are reset to -1, then the sort moves the
      // gap to the end.
      for (int j = 0; j < equipBag[paramInt].length; j++) {
        equipBag[paramInt][j] = -1;
      }
      for (int j = 0; j < equipBagCounts[paramInt].length; j++) {
        equipBagCounts[paramInt][j] = -1;
      }
    }
    sortEquipment();
  }

  // Sorts rows by id; empty rows are marked 1024 so they sink to the end, then cleared again
  private void sortEquipment()
  {
	  if(guardCode1 != GuardTable.keys[1])
	  {
		  return;
	  }
	    // Only rows whose id is exactly -1 count as empty. Real ids must stay below 1024, or a row
	    // with id 1024 would be wiped below.
	    for (int i = 0; i < equipBag.length; i++) {
	    	      if (equipBag[i][0] == -1) {
	    	        equipBag[i][0] = 1024;
	    	      }
	    	    }
	    	    // Selection sort by id ascending. The counts rows are swapped in step so each
	    	    // stays paired with its equipment row.
	    	    for (int i = 0; i < equipBag.length - 1; i++)
	    	    {
	    	      int[] lowestRow = equipBag[i];
	    	      int[] lowestRowCounts = equipBagCounts[i];
	    	      int whereIsLowest = i;
	    	      for (int j = i + 1; j < equipBag.length; j++) {
	    	        if (equipBag[j][0] < lowestRow[0])
	    	        {
	    	          lowestRow = equipBag[j];
	    	          lowestRowCounts = equipBagCounts[j];
	    	          whereIsLowest = j;
	    	        }
	    	      }
	    	      equipBag[whereIsLowest] = equipBag[i];
	    	      equipBagCounts[whereIsLowest] = equipBagCounts[i];
	    	      equipBag[i] = lowestRow;
	    	      equipBagCounts[i] = lowestRowCounts;
	    	    }
	    	    for (int i = 0; i < equipBag.length; i++) {
	    	      if (equipBag[i][0] == 1024)
	    	      {
	    	    	  int j;
	    	    	  for (j = 0; j < equipBag[i].length; j++) {
	    	    		  equipBag[i][j] = -1;
	    	    	  }
	    	    	  // Every counts row must have at least 6 columns.
	    	    	  for (j = 0; j < 6; j++) {
	    	    		  equipBagCounts[i][j] = -1;
	    	    	  }
	    	      }
	    	    }
  }

  private void addItem(int paramInt1, int paramInt2, boolean paramBoolean)
  {
	  if(guardKey7 != GuardTable.keys[7])
	  {
		  return;
	  }
    // Column 1 of the item's getMapTile3 row selects the bag: 0,1,5,6,7,9 for items, 2 and 4 for
    // listF, 3 for gems, and 8 for materialCounts.
    int i = getMapTile3(paramInt1, 1);
    int j = 0;
    int k;
    switch (i)
    {
    case 0:
    case 1:
    case 5:
    case 6:
    case 7:
    case 9: 
      if ((k = findSlot(itemBag, paramInt1)) >= 0)
      {
        if (itemBag[k][1] >= 99)
        {
          itemBag[k][1] = 99;
          paramBoolean = false;
          if (this.screenState != 30) {
            showMessage("该物品已达上限", 3000);
          }
        }
        else
        {
          // Writing the id claims the row when findSlot returned an empty one.
          itemBag[k][0] = paramInt1;
          itemBag[k][1] += paramInt2;
          // Stacks cap at 99. Adding 10 to 95 stores 99, and the message still reports 10.
          if (itemBag[k][1] >= 99) {
            itemBag[k][1] = 99;
          }
        }
      }
      else
      {
        paramBoolean = false;
        if (this.screenState != 30) {
          showMessage("道具包已满", 3000);
        }
      }
      break;
    case 2:
    case 4: 
      if ((k = findSlot(listF, paramInt1)) >= 0)
      {
        if (listF[k][1] >= 99)
        {
          listF[k][1] = 99;
          paramBoolean = false;
          if (this.screenState != 30) {
        	  showMessage("该物品已达上限", 3000);
          }
        }
        else
        {
          listF[k][0] = paramInt1;
          listF[k][1] += paramInt2;
          if (listF[k][1] >= 99) {
            listF[k][1] = 99;
          }
        }
      }
      else
      {
        paramBoolean = false;
        if (this.screenState != 30) {
          showMessage("材料包已满", 3000);
        }
      }
      break;
    case 3: 
      if ((k = findSlot(gemBag, paramInt1)) >= 0)
      {
        if (gemBag[k][1] >= 99)
        {
          gemBag[k][1] = 99;
          paramBoolean = false;
          if (this.screenState != 30) 
            showMessage("该物品已达上限", 3000);
        }
        else
        {
          gemBag[k][0] = paramInt1;
          gemBag[k][1] += paramInt2;
          if (gemBag[k][1] >= 99) {
            gemBag[k][1] = 99;
          }
        }
      }
      else
      {
        paramBoolean = false;
        if (this.screenState != 30) {
          showMessage("宝石包已满", 3000);
        }
      }
      break;
    case 8: 
      if ((k = findSlot(materialCounts, paramInt1)) >= 0)
      {
        if (materialCounts[k][1] >= 99)
        {
          materialCounts[k][1] = 99;
          paramBoolean = false;
          if (this.screenState != 30) {
            showMessage("该物品已达上限", 3000);
          }
        }
        else
        {
          materialCounts[k][0] = paramInt1;
          materialCounts[k][1] += paramInt2;
          if (materialCounts[k][1] >= 99) {
            materialCounts[k][1] = 99;
          }
        }
      }
      else
      {
        paramBoolean = false;
        if (this.screenState != 30) {
          showMessage("任务包已满", 3000);
        }
      }
      break;
    }
    if (paramBoolean) {
      showMessage(new StringBuffer().append("提示:\n得到").append(paramInt2).append("个").append(textLines6[paramInt1]).toString(), 2000);
    }
  }

  private void removeItem(int paramInt1, int paramInt2, boolean paramBoolean)
  {
	  if(checkpoint3 != GuardTable.keys[3])
	  {
		  return;
	  }
	    int i = getMapTile3(paramInt1, 1);
	    int j = 0;
	    int k;
	    switch (i)
	    {
	    case 0:
	    case 1:
	    case 5:
	    case 6:
	    case 7:
	    case 9: 
	      if ((k = findSlot(itemBag, paramInt1)) >= 0)
	      {
	        itemBag[k][1] -= paramInt2;
	        // Removing at least the held amount empties the row and resets its count to 0, with no
	        // error.
	        if (itemBag[k][1] <= 0)
	        {
	          itemBag[k][0] = -1;
	          itemBag[k][1] = 0;
	        }
	      }
	      else
	      {
	        paramBoolean = false;
	        showMessage("没有这个物品", 3000);
	      }
	      break;
	    case 2:
	    case 4: 
	      if ((k = findSlot(listF, paramInt1)) >= 0)
	      {
	        listF[k][1] -= paramInt2;
	        if (listF[k][1] <= 0)
	        {
	          listF[k][0] = -1;
	          listF[k][1] = 0;
	        }
	      }
	      else
	      {
	        paramBoolean = false;
	        showMessage("没有这个物品", 3000);
	      }
	      break;
	    case 3: 
	      if ((k = findSlot(gemBag, paramInt1)) >= 0)
	      {
	        gemBag[k][1] -= paramInt2;
	        if (gemBag[k][1] <= 0)
	        {
	          gemBag[k][0] = -1;
	          gemBag[k][1] = 0;
	        }
	      }
	      else
	      {
	        paramBoolean = false;
	        showMessage("没有这个物品", 3000);
	      }
	      break;
	    case 8: 
	      if ((k = findSlot(materialCounts, paramInt1)) >= 0)
	      {
	        materialCounts[k][1] -= paramInt2;
	        if (materialCounts[k][1] <= 0)
	        {
	          materialCounts[k][0] = -1;
	          materialCounts[k][1] = 0;
	        }
	      }
	      else
	      {
	        paramBoolean = false;
	        showMessage("没有这个物品", 3000);
	      }
	      break;
	    }
	    if (paramBoolean) {
	      showMessage(new StringBuffer().append("提示:\n失去").append(paramInt2).append("个").append(textLines6[paramInt1]).toString(), 3000);
	    }
  }

  private void learnSkill(int paramInt1, int paramInt2, boolean paramBoolean, int paramInt3)
  {
	  if(guardKey7 != GuardTable.keys[7])
	  {
		  return;
	  }
	  int i = -1;
	    // The free slot is searched first, so a full skill list reports "full" even when the skill
	    // is already known.
	    for (int k = 0; k < skillIds[paramInt1].length; k++) {
	      if (skillIds[paramInt1][k] == -1) {
	        i = k;
	        break;
	      }
	    }
	    if (i != -1)
	    {
	      int j = -1;
	      for (int k = 0; k < skillIds[paramInt1].length; k++) {
	        if (skillIds[paramInt1][k] == paramInt2) {
	          j = k;
	          break;
	        }
	      }
	      if (j == -1)
	      {
	    	  // The id is stored as a byte, so it must fit in -128 to 127 and must not be -1,
	    	  // which marks a free slot.
	    	  skillIds[paramInt1][i] = (byte)paramInt2;
	    	  skillCounts[paramInt1] = ((byte)(skillCounts[paramInt1] + 1));
	    	  // The stored level value is 30 per level, so level 2 is stored as 60.
	    	  skillLevels[paramInt1][i] = (paramInt3 * 30);
	      }
      else
      {
        paramBoolean = false;
        showMessage("提示:\n该技能已拥有", 3000);
      }
    }
    else
    {
      paramBoolean = false;
      showMessage("提示:\n技能已学满", 3000);
    }
    if (paramBoolean) {
      showMessage(new StringBuffer().append("提示:\n").append(BattleUtil.skillNames[paramInt1]).append("习得").append(paramInt3).append("级").toString(), 3000);
    }
    // The item list is reactivated whatever the outcome.
    if (this.itemListMenu != null) {
      this.itemListMenu.activate();
    }
  }

  private void forgetSkill(int paramInt1, int paramInt2, boolean paramBoolean)
  {
	  if(guardKey0 != GuardTable.keys[0])
	  {
		  return;
	  }
    // Slot 0 can never be forgotten.
    if (paramInt2 == 0)
    {
      showMessage("提示:\n该技能不能放弃", 3000);
      return;
    }
    // The count is only decremented for an occupied slot, so it stays equal to the number of
    // non-(-1) ids.
    if (skillIds[paramInt1][paramInt2] != -1)
    {
    	skillIds[paramInt1][paramInt2] = -1;
    	skillCounts[paramInt1] = ((byte)(skillCounts[paramInt1] - 1));
    	skillLevels[paramInt1][paramInt2] = 0;
    }
    if (paramBoolean) {
      showMessage("提示:\n该技能已放弃", 3000);
    }
  }

}
