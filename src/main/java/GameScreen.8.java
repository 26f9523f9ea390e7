import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameScreen2 implements Runnable, CommandListener{
    private String[] itemNames2;
	private String levelName;
	private byte state;
	static PakFile mainLoader;
    static PakFile actorClass;
    static Image backgroundImage;
    private byte[] mapData2;
	private int tileWidth;
	private int tileHeight;
	private byte[][] mapTiles;
   private byte[][] mapOverlay;
	 private static byte imageCount;
	 private static byte maxSlots ;
	 private static String[] imageNames;
	 private static Image[] imageCache;
	 private int entryCounter;
	private Image bgImage;
    private Image bgImageAlt;
    private Image imageBackground;
    private Image imageTiles;
    private Image centerImage;
    private Image buttonImage;
    private Image[] frameImages;
    private Image[] effectFrames;
    private int[][] colorMap;
	
	private boolean hasSaveImages;
	
	
	static Image backgroundImage2;
	private static Vector actors;
	static int[] defenseValues;
	static  int[] attackValues;
	static int[] critRate;
	static int[] attack;
	private int encounterRate2;
	private int activeCount;
	private int pageEg;
	static int selectedIndex2;
	static int focusIndex;
	static boolean[] aliveFlags2;
	
	private Image[] extraImages;
	Image[] arrowImages;
	private Image cdImage;
	private Image frameImage;
	private Image barFrameA;
	private Image barFrameB;
	private Image fbImage1;
	private Image fbImage2;
	 static String currentText;
	private boolean battleActive;
	private String battleTextC;
	private ItemGrid effect;
	private ItemGrid battleDialog;
	private ItemGrid messageBox;
	private int[][] equipBag;
	private int[][] itemBag;
	private int[][] listF;
	private int[][] gemBag;
	private int[][] equipStats;
	private int equipTab;
	private ItemGrid equipList;
	private ItemGrid skillConfirmMenu;
	
	private int fadeAlpha; 
	private ItemGrid battleMenu;
	
	private Animation animator2;
	
	
	private Image introBg;
	
	
	private Image endImage;
	private String[] endingLines;
	private int endingX;
	private int endingY;
	private int endingScroll;
	private int progressTarget;
	private int pageCount;
	
	private Image battleBg;
	private Image backImage;
	private Image[] arrowFrames;
	private Image lastImage;
	private static Image[] imagesL;
	private static Image[] imagesM;
	private static Image[] imagesN;
	public static int guardKey0 = 52799;
    public static int checkpoint2 = 5831;
    public static int guardKey5 = 23800;
    public static int checkpoint6 = 63949;
    public static int guardKey7 = 29804;
	private void initLevel(int mode) {
	    // Each guarded method returns without doing anything when its static field does not match
	    // the GuardTable entry.
	    if (guardKey0 != GuardTable.keys[0]) return;
	
		backgroundImage = null;
		this.itemNames2 = null;
		battleMenu = null;
		this.levelName = null;
		this.clearSlots();
		this.freeMapData();
		actors.removeAllElements();
		// The old Vector is emptied and then replaced by a new one with an initial capacity of 30.
		actors = new Vector(30);
		this.tileWidth = 0;
		this.tileHeight = 0;
		this.mapData2 = null;
		GameScreen2.entries.removeAllElements();
		GameScreen2.selectedIndex = -1;
		int i;
		
		

		if(mode==0)
		{
		   this.loadMainImages();
		}else
		{	
			// any other mode shows the ending screen
        this.endingScroll=0;

		 // The ending rebuilds the same six effect frames and random colorMap rows as the main
		 // menu.
		 PakFile pakFile = new PakFile("/ma.pak");
        this.effectFrames = new Image[6];

        for(i = 0; i < 6; ++i)
        {
            this.effectFrames[i]= pakFile.getImage(new StringBuffer().append("/h").append(i).append(".png").toString());
             
        }

        this.colorMap = new int[15][5];

        // Each row gets column 0 in 0..5, column 1 in 5..224 and column 2 in -149..0.
        for(i = 0; i < this.colorMap.length; ++i)
        {
            this.colorMap[i][0] = Math.abs(GameScreen2.random.nextInt()) % 6;
            this.colorMap[i][1] = Math.abs(GameScreen2.random.nextInt()) % 220 + 5;
            this.colorMap[i][2] = -Math.abs(GameScreen2.random.nextInt()) % 150;
            // nextInt() % 5 can be negative, so this column falls in -4..4, and column 4 is set to
            // 1 only for positive values.
            this.colorMap[i][3] = GameScreen2.random.nextInt() % 5;
            if(this.colorMap[i][3] > 0)
            {
                this.colorMap[i][4] = 1;
            }else
            {
                this.colorMap[i][4] = 0;
            }
        }
		
			
			
			this.endImage = GameScreen2.loadImage("/e1.png");
            this.endingLines = GameScreen2.wrapText(BattleUtil.endingText, 100);
            // Scroll distance for the ending text at 22 pixels per line plus a 30 pixel margin.
            // For example, 40 lines on a 320 pixel screen give 880 - 320 + 30 = 590.
            this.progressTarget = this.endingLines.length * 22 - GameScreen2.screenHeight+30;
            // Integer division truncates toward zero, so 590 gives 2 pages, and any target under
            // 260, including a negative one from short text, gives 0.
            this.pageCount = this.progressTarget / 260;
			
			
			
			
            super.bg = 1;
			this.fadeAlpha=0;
			this.endingX=0;
			this.endingY=0;
			
            this.state = 63;
		
		}

	}
	private static void loadImage2(String fileName) {
	
		if (checkpoint6 != GuardTable.keys[6]) return;
	
		// Lookup order is mainLoader, then actorClass, then a plain load. Both pak files must
		// already be set, since indexOf is called on them unconditionally.
		if (mainLoader.indexOf(fileName) < 0) {
			if (actorClass.indexOf(fileName) < 0) {
				backgroundImage = GameScreen2.loadImage(fileName);
				
			} else {
				backgroundImage = actorClass.getImage(fileName);
			}
		} else {
			backgroundImage = mainLoader.getImage(fileName);
		}
		// Collect right after loading so the replaced image can be reclaimed before the next
		// allocation.
		System.gc();
	}
	
		
	

	
	private void freeMapData() {
			
	    if (guardKey5 != GuardTable.keys[5]) return;
	
		this.mapData2 = null;
		this.mapTiles = null;
		this.mapOverlay = null;
		backgroundImage = null;
		System.gc();
	}
	private void clearSlots() {
	
	    if (checkpoint2 != GuardTable.keys[2]) return;
	
		this.entryCounter = 0;
		imageCount = 0;
		// The name and image tables are replaced with new arrays of maxSlots entries rather than
		// cleared in place.
		imageNames = new String[maxSlots];
		imageCache = new Image[maxSlots];
		if (actors != null) {
			actors.removeAllElements();
		}
		
		System.gc();


	}
	
	private void releaseScreen() {
	
	    if (checkpoint6 != GuardTable.keys[6]) return;
	
		  this.setFlags(1);
		  this.battleActive=false;
		  
		   if(currentText !=null)
		   {
		   currentText=null;
		  
		   }
		  if(this.battleDialog !=null)
		  {
			  this.battleDialog=null;
			 
		  }
		  
		  if(this.effect !=null)
		  {
			  this.effect=null;
			 
		  }
		  
		   if(this.battleBg !=null)
		  {
			  this.battleBg=null;
			 
		  }
		   if(this.backImage !=null)
		  {
			  this.backImage=null;
			 
		  }
		   if(this.arrowFrames !=null)
		  {
			  this.arrowFrames=null;
			 
		  }
		   if(this.frameImage !=null)
		  {
			  this.frameImage=null;
			 
		  }
		  if(this.barFrameA !=null)
		  {
			  this.barFrameA=null;
			 
		  }
		   if(this.barFrameB !=null)
		  {
			  this.barFrameB=null;
			 
		  }
		   if(this.lastImage !=null)
		  {
			  this.lastImage=null;
			 
		  }
		   if(imagesL !=null)
		  {
			  imagesL=null;
			 
		  }
		  if(imagesM !=null)
		  {
			  imagesM=null;
			 
		  }
		  
		   if(this.extraImages !=null)
		  {
			  this.extraImages=null;
			 
		  }
		 if(this.messageBox !=null)
		  {
			  this.messageBox=null;
			 
		  }
		 this.battleTextC=null;
	
			
			  // -1 marks these counters and selections as unset.
			  this.activeCount=-1;
			  this.pageEg=-1;
			  
			
			 selectedIndex2 = -1;
			focusIndex = -1;
			   System.gc();
			  this.encounterRate2=-1;
			if(imagesN !=null)
		  {
			  imagesN=null;
			 
		  }
			  
		System.gc();
	}
	
/**
 * Drops only the message box, effect grid and battle images. Flags, text and selections are left
 * as they are.
 */
private void releaseTemp() {
	
	    if (guardKey7 != GuardTable.keys[7]) return;
	
		  
		 if(this.messageBox !=null)
		  {
			  this.messageBox=null;
			 
		  }
		  if(this.effect !=null)
		  {
			  this.effect=null;
			 
		  }
		   if(this.battleBg !=null)
		  {
			  this.battleBg=null;
			 
		  }
		   if(this.backImage !=null)
		  {
			  this.backImage=null;
			 
		  }
		   if(this.arrowFrames !=null)
		  {
			  this.arrowFrames=null;
			 
		  }
			  
	}
	private void setFlagByName(String name, int value) {		
		
	    if (guardKey5 != GuardTable.keys[5]) return;
	
		
		// The name must map to a valid index in resourceValues, or the array store fails.
		GameScreen2.resourceValues[((GameScreen2) this).indexOfKey(name)] = value;
	}


	private void loadMainImages() {
	
	    if (guardKey5 != GuardTable.keys[5]) return;
	
		if(this.bgImage !=null)
		{
			this.bgImage=null;
		    this.bgImageAlt=null;
		}
		
		if(this.animator2!=null)
		{
			this.animator2=null;
		}
		
		if(this.introBg !=null)
		{
			this.introBg=null;
		}
		
		this.hasSaveImages=false;
		
		actorClass = new PakFile("/co.pak");
		
		 GameScreen2.borderImages = GameScreen2.splitImage(
		 GameScreen2.loadImage("/r.png"), 29, 29);
		 
		 backgroundImage2=actorClass.getImage("/ad.png");
		 this.fbImage1=GameScreen2.loadImage("/fb1.png");
		 this.fbImage2=GameScreen2.loadImage("/fb2.png");
		 
		
		 this.arrowImages=GameScreen2.splitImage(actorClass.getImage("/jiantou.png"),6,6);
		 this.cdImage=GameScreen2.loadImage("/cd.png");
		 GameScreen2.loadImage("/gb.png");
		
		PakFile actorClass2= new PakFile("/ma.pak");
		 
		 
		this.imageBackground=actorClass2.getImage("/main.png");//游戏主菜单界面
		this.imageTiles=actorClass2.getImage("/zhoubian.png");
		this.centerImage=actorClass2.getImage("/zhouzhong.png");
		this.buttonImage=actorClass2.getImage("/sjt.png");
		this.frameImages=GameScreen2.splitImage(actorClass2.getImage("/zi.png"), 70, 16);
		this.effectFrames= new Image[6];
            for(int i = 0; i < 6; i++) {
                 this.effectFrames[i] = actorClass2.getImage("/h"+i+".png");
                }
        this.colorMap= new int[15][5];
          for(int i = 0; i < this.colorMap.length; i++) {
                this.colorMap[i][0] = Math.abs(random.nextInt())%6;
                this.colorMap[i][1] = Math.abs(random.nextInt())%220+5;
                this.colorMap[i][2] = -Math.abs(random.nextInt())%150;
                this.colorMap[i][3] = random.nextInt()%5;
                if(colorMap[i][3]>0)
                {
                	this.colorMap[i][4]=1;
                }else
                {
                	this.colorMap[i][4]=0;
                }
                	
            }
            
        System.gc();
            
		// The main menu uses state 3 with bg 0, while the ending path uses state 63 with bg 1.
		this.state=3;

		
		super.bg = 0;
	}
	



	
	/**
	 * Commands are ignored, and this method has no effect beyond the guard check.
	 */
	public final void commandAction(Command command, Displayable d) {
	
	    if (checkpoint6 != GuardTable.keys[6]) return;
	
		
	}
	
	private void buildItemMenu() {
	   
	    if (guardKey7 != GuardTable.keys[7]) return;
	
		String[] items = null;
		// There is no default case, so an equipTab outside 0..3 leaves equipStats holding whatever
		// list was built before.
		switch (equipTab) {
		case 0 :
				equipStats = copyRows(this.itemBag);
			break;
		case 1 :
					equipStats = copyRows(equipBag);
			break;
		case 2:
			equipStats=copyRows(listF);
			break;
		case 3:
			 equipStats = copyRows(gemBag);
			break;
		}
		//生成物品列表
		if (equipStats != null) {
			items = new String[equipStats.length];
			for (int i = 0; i < items.length; i++) {
				
				// Column 0 of each row indexes the name table and column 1 is the count. Tab 1
				// shows only the name from textLines4, while the other tabs show the name and
				// count.
				if(equipTab !=1)
				{
	            items[i] =new StringBuffer().append(GameScreen2.textLines6[equipStats[i][0]]).append("      X").append(equipStats[i][1]).toString();
				}else
				{
				items[i] = GameScreen2.textLines4[equipStats[i][0]];
				}
			}
			equipList = new ItemGrid(null, items, 12, 40, 8, 1, 180);
			equipList.showArrows = false;
			equipList.activate();
			
		} else {
			items = new String[1];
			items[0] ="没有物品";
			equipList = new ItemGrid(null, items, 12, 40, 8, 1, 180);
			equipList.showArrows = false;
			equipList.activate();
			
			}
		}
	
}
