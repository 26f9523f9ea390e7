/*
 * Static helpers behind an MIDP Canvas: filled and translucent rectangles drawn from a shared
 * pixel buffer, outlined and wrapped text, nine-piece bordered panels, sprite-sheet slicing, UTF-8
 * and big-endian decoding, random rolls in parts per 10000, reads of two-byte cells from map layer
 * arrays, and a small script layer. Every method except evaluateComparison first compares one of
 * the four sealKey fields with an entry of GuardTable.seals and returns 0, false, null or nothing
 * when they differ. Script arguments flow from getInt or getBoolean through getArgument to
 * splitField. Conditions flow from evaluateCondition to evaluateComparison, which resolves names
 * through resourceNames and resourceValues. Shared state needs an order of calls:
 * loadTransparentColor should run before splitImage, pixelBuffer must exist before blitPixels, and
 * borderImages must be set before drawPanel draws anything.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen2 extends Canvas
{
    public static int scriptState = 0;
    public static int selectedIndex;
    public int cursor;
    /**
     * Script lines searched by selectEntry, which looks for a label line written as the label
     * followed by a colon, compared without regard to case.
     */
    public static Vector entries;

    /**
     * Variable names the script layer looks up without regard to case; the value for name i is
     * resourceValues[i], so both arrays must keep the same order and length.
     */
    public static String[] resourceNames = new String[]{
        "s","gs","ark1","ark2","ark3","ark4","ark5","ark6","ark7","ark8","ark9","ark10","ark11","ark12","ark13","ark14","ark15","ark16","ark17","ark18","ark19","ark20","ark21","ark22","ark23","ark24","ark25","ark26","ark27","ark28","ark29","ark30","ark31","ark32","ark33","ark34","ark35","ark36","ark37","ark38","ark39","ark40","ark41","ark42","ark43","ark44","ark45","ark46","ark47","ark48","ark49","ark50","ark51","ark52","ark53","ark54","ark55","ark56","ark57","ark58","ark59","ark60","ark61","ark62","ark63","ark64","ark65","ark66","ark67","ark68","ark69","ark70","ark71","ark72","ark73","ark74","ark75","ark76","ark77","ark78","ark79","ark80","ark81","ark82","ark83","ark84","ark85","ark86","ark87","ark88","ark89","ark90","ark91","ark92","ark93","ark94","ark95","ark96","ark97","ark98","ark99","ark100","ark101","ark102","ark103","ark104","ark105","ark106","ark107","ark108","ark109","ark110","ark111","ark112","ark113","ark114","ark115","ark116","ark117","ark118","ark119","ark120","ark121","ark122","ark123","ark124","ark125","ark126","ark127","ark128","ark129","ark130","ark131","ark132","ark133","ark134","ark135","ark136","ark137","ark138","ark139","ark140","ark141","ark142","ark143","ark144","ark145","ark146","ark147","ark148","ark149","ark150","ark151","ark152","ark153","ark154","ark155","ark156","ark157","ark158","ark159","ark160","ark161","ark162","ark163","ark164","ark165","ark166","ark167","ark168","ark169","ark170","ark171","ark172","ark173","ark174","ark175","ark176","ark177","ark178","ark179","ark180","ark181","ark182","ark183","ark184","ark185","ark186","ark187","ark188","ark189","ark190","ark191","ark192","ark193","ark194","ark195","ark196","ark197","ark198","ark199","ark200","ark201","ark202","ark203","ark204","ark205","ark206","ark207","ark208","ark209","ark210","ark211","ark212","ark213","ark214","ark215","ark216","ark217","ark218","ark219","ark220","ark221","ark222","ark223","ark224","ark225","ark226","ark227","ark228","ark229","ark230","ark231","ark232","ark233","ark234","ark235","ark236","ark237","ark238","ark239","ark240","ark241","ark242","ark243","ark244","ark245","ark246","ark247","ark248","ark249","ark250","ark251","ark252","ark253","ark254","ark255","ark256","ark257","ark258","ark259","ark260","ark261","ark262","ark263","ark264","ark265","ark266","ark267","ark268","ark269","ark270","ark271","ark272","ark273","ark274","ark275","ark276","ark277","ark278","ark279","ark280","ark281","ark282","ark283","ark284","ark285","ark286","ark287","ark288","ark289","ark290","ark291","ark292","ark293","ark294","ark295","ark296","ark297","ark298","ark299","ark300","ark301","ark302","ark303","ark304","ark305","ark306","ark307","ark308","ark309","ark310","ark311","ark312","ark313","ark314","ark315","ark316","ark317","ark318","ark319","ark320","ark321","ark322","ark323","ark324","ark325","ark326","ark327","ark328","ark329","ark330","ark331","ark332","ark333","ark334","ark335","ark336","ark337","ark338","ark339","ark340","ark341","ark342","ark343","ark344","ark345","ark346","ark347","ark348","ark349","ark350","ark351","ark352","ark353","ark354","ark355","ark356","ark357","ark358","ark359","ark360","R1","R2","R3","R4","R5","xz0","xz1","chuansong1","chuansong2","chuansong3","chuansong4"};
    public static int resourceCount = resourceNames.length;
    /**
     * Values parallel to resourceNames, one per name, all starting at 0 and read by getValue.
     */
    public static int[] resourceValues = new int[resourceNames.length];
    public static int screenWidth;
    public static int screenHeight;
    public final int padding = 2;
    public static int alphaComponent = 178;
    public static int redComponent = 134;
    public static int greenComponent = 134;
    public static int blueComponent = 134;
    /**
     * Packs ARGB as 178<<24 | 134<<16 | 134<<8 | 134 = 0xB2868686, a grey about 70 percent opaque;
     * 178<<24 overflows into the sign bit, but the fields do not overlap, so the sum equals a
     * bitwise or.
     */
    public static int panelColor = (alphaComponent << 24)+ (redComponent << 16)+ (greenComponent << 8)+ (blueComponent);

    static final Font largeFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_LARGE);

    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);

    /**
     * Color pixelBuffer was last filled with, so blitPixels rewrites the whole buffer only when
     * the requested color changes.
     */
    private static int lastFillValue = 0;
    /**
     * Must be allocated before blitPixels runs; its length bounds how many pixels one unsplit
     * drawRGB call may read.
     */
    public static int[] pixelBuffer;
    public static int frameDelay = 60;

    static int
        colorWhite = 16777215, colorBlack = 0,colorRed = 16711680,colorGreen = 65280,colorBlue = 255,colorYellow = 16776960,colorCyan = 65535
    ;

    /**
     * Pixel value that splitImage turns fully transparent; stays -1 until loadTransparentColor
     * reads a different value.
     */
    private static int transparentColor = -1;
    static boolean upHeld,downHeld,leftHeld,rightHeld,paused;
    static Random random = new Random();
    /**
     * Nine panel pieces read by drawPanel: 0, 2, 6 and 8 are the top-left, top-right, bottom-left
     * and bottom-right corners, 1 and 7 the top and bottom edges, 3 and 5 the left and right
     * sides.
     */
    static Image[] borderImages;
    boolean dirty;
    int frameCounter;
    public static String message = "";
    /**
     * Length of the value table built in tierValue.
     */
    private static int tierCount = 3;
    public static byte
        MEN_MAP = 22, MEN_ITIEM = 70
    ;
    /**
     * Row strides for the map readers: MEN_TILE_SPACING is the bytes per cell and the other four
     * are cells per x step for layers 1 to 4.
     */
    private static byte
        MEN_TILE_WIDTH = 35, MEN_TILE_SPACING = 2, MEN_WIDTH_ITIEM = 14, MEN_WIDTH_NPC = 6, MEN_WIDTH_PORTAL = 18
    ;
    static byte[] mapLayer0;
    static byte[] mapLayer1;
    static byte[] mapLayer2;
    static byte[] mapLayer3;
    static byte[] mapLayer4;
    static String[]
        textLines0, textLines1, textLines2, textLines3, textLines4, textLines5, textLines6, textLines7, textLines8, textLines9, textLines10
    ;
    /**
     * Each guarded method compares one of these with GuardTable.seals, A with entry 14, B with 15,
     * C with 16 and D with 17, and returns a neutral result when they are unequal.
     */
    public static int
        sealKeyA = 0x86EB, sealKeyB = 0x7F53, sealKeyC = 0xD6FD, sealKeyD = 0x81CD
    ;

    /**
     * Reads the one pixel of a freshly created mutable image, the color its unpainted area holds,
     * so that splitImage can clear pixels of that color. A reading of opaque black keeps -1
     * instead, so black sprite pixels are not erased. Any exception leaves the previous value in
     * place.
     */
    static void loadTransparentColor()
    {
        if (sealKeyC != GuardTable.seals[16])
        {
            return ;
        }
        try
        {
            Image tempImage = Image.createImage(1,1);
            int[] pixels = new int[tempImage.getWidth()*tempImage.getHeight()];
            tempImage.getRGB(pixels,0,tempImage.getWidth(),0,0,tempImage.getWidth(),tempImage.getHeight());
            transparentColor = pixels[0];
            if (transparentColor == -16777216)
            {
                transparentColor = -1;
            }
        }
        catch (Exception e)
        {
            ;
        }
    }

    /**
     * Past the guard check the body is empty, so this canvas paints nothing itself.
     */
    protected void paint(Graphics g)
    {
        if (sealKeyC != GuardTable.seals[16])
        {
            return ;
        }

    }

    /**
     * True for the KEY_NUM5 key code or a value equal to the Canvas.RIGHT or Canvas.DOWN
     * constants; false for anything else.
     */
    public static boolean isSpecialKey(int keyCode)
    {
        if (sealKeyD != GuardTable.seals[17])
        {
            return false;
        }
        if ((keyCode == Canvas.KEY_NUM5)||(keyCode == Canvas.RIGHT)||(keyCode == Canvas.DOWN))
        {
            return true;
        }
        return false;
    }

    /**
     * A null or empty string is ignored and the previous message stays.
     */
    public static void setMessage(String msg)
    {
        if (sealKeyD != GuardTable.seals[17])
        {
            return ;
        }
        if ((msg == null)||(msg.compareTo("") == 0))
        {
            return ;
        }
        message = msg;
    }

    /**
     * Fills a rectangle with one ARGB color, alpha included, by passing pixelBuffer to drawRGB
     * with a scan length equal to the width. Every pixel of the buffer holds the same color, so
     * any stretch of it serves as source rows.
     */
    public static void blitPixels(Graphics graphics,int color,int x,int y,int width,int height)
{
    if (sealKeyA != GuardTable.seals[14])
    {
        return ;
    }
        if (lastFillValue != color)
        {
            for (int fillIdx = 0;fillIdx < pixelBuffer.length;fillIdx++)
            {
                pixelBuffer[fillIdx] = color;
            }
            lastFillValue = color;
        }
        // Large fills are drawn in four strips, each height>>2 rows, starting at the same buffer
        // offset: a height of 100 gives strips at y, y+25, y+50 and y+75. Here pixelBuffer must
        // hold at least width*(height>>2) values.
        boolean needSplit = (height > (screenHeight >> 2)&&width == screenWidth)||(width*height > pixelBuffer.length);
        if (needSplit)
        {
            int splitParts = 4;
            for (int partIdx = 0;partIdx < splitParts;partIdx++)
            {
                graphics.drawRGB(pixelBuffer,0,width,x,y + (height >> 2)*partIdx,width,height >> 2,true);
            }
        }
        else
        {
            graphics.drawRGB(pixelBuffer,0,width,x,y,width,height,true);
        }
    }

    /**
     * Draws the text four times in outlineColor, shifted one pixel left, right, up and down, and
     * then once in fillColor on top. Anchor 20 is TOP|LEFT.
     */
    public static void drawOutlinedText(Graphics graphics,String text,int x,int y,int outlineColor,int fillColor,boolean outline)
{
    if (sealKeyB != GuardTable.seals[15])
    {
        return ;
    }
        graphics.setColor(outlineColor);
        graphics.drawString(text,x - 1,y,20);
        graphics.drawString(text,x + 1,y,20);
        graphics.drawString(text,x,y - 1,20);
        graphics.drawString(text,x,y + 1,20);
        graphics.setColor(fillColor);
        graphics.drawString(text,x,y,20);
    }

    /**
     * Returns 0 instead of a width when the guard check fails.
     */
    public static int measureText(String text,Font font)
{
    if (sealKeyA != GuardTable.seals[14])
    {
        return 0;
    }
        return font.stringWidth(text);
    }

    /**
     * Keeps the name up to its first dot and appends ".i", so "hero.png" loads "hero.i". A name
     * without a dot becomes empty, creation fails and the method prints the name it tried and
     * returns null.
     */
    public static Image loadImage(String filename)
{
    if (sealKeyC != GuardTable.seals[16])
    {
        return null;
    }
        int extIdx = filename.indexOf(".");
        String imgName = "";
        if (extIdx >= 0)
        {
            String baseName = filename.substring(0,extIdx);
            imgName = baseName + ".i";
        }
        Image result = null;
        try
        {
            result = Image.createImage(imgName);
        }
        catch (Exception e)
        {
            System.out.println("tt=" + imgName);
        }
        return result;
    }

    /**
     * Cuts a sheet into frames left to right, then top to bottom. Columns and rows use integer
     * division, so a partial frame at the right or bottom edge is dropped. Each frame becomes an
     * RGB image with alpha.
     */
    public static Image[] splitImage(Image source,int frameWidth,int frameHeight)
{
    if (sealKeyA != GuardTable.seals[14])
    {
        return null;
    }
        int cols = source.getWidth()/frameWidth;
        int rows = source.getHeight()/frameHeight;
        Image[] frames = new Image[cols*rows];
        int frameCount = cols*rows;
        int accX = 0;
        // accX falls by frameWidth for each frame, and the sheet is drawn at negative offsets so
        // that the wanted cell lands at the origin. For a 64-pixel-wide sheet with 16-pixel
        // frames, frame 1 has accX -16 and draws at (-16, 0); frame 4 has accX -64, giving x = 0
        // and y = -frameHeight, the start of the second row.
        for (int frameIdx = 0;frameIdx < frameCount;accX -= frameWidth)
        {
            frames[frameIdx] = Image.createImage(frameWidth,frameHeight);
            int col = accX%source.getWidth();
            int row = (accX/source.getWidth())*frameHeight;
            frames[frameIdx].getGraphics().drawImage(source,col,row,20);
            int[] pixels = new int[frameWidth*frameHeight];
            frames[frameIdx].getRGB(pixels,0,frameWidth,0,0,frameWidth,frameHeight);
            // Pixels equal to transparentColor, which includes the blank fill of the new mutable
            // image, become 0, which is fully transparent.
            for (int pxIdx = 0;pxIdx < pixels.length;pxIdx++)
            {
                if (pixels[pxIdx] == transparentColor)
                {
                    pixels[pxIdx] = 0;
                }
            }
            frames[frameIdx] = Image.createRGBImage(pixels,frameWidth,frameHeight,true);
            frameIdx++;
        }
        return frames;
    }

    public static void drawImageAt(Graphics graphics,Image image,int x,int y)
{
    if (sealKeyA != GuardTable.seals[14])
    {
        return ;
    }
        if (image == null)
        {
            return ;
        }
        graphics.drawImage(image,x,y,20);
    }

    /**
     * Picks cell frame from a grid with the given number of columns, read row by row: frame 7 with
     * 3 columns takes its source at (1*cellWidth, 2*cellHeight). flip is passed straight to
     * drawRegion as its transform.
     */
    public static void drawImageRegion(Graphics graphics,Image image,int x,int y,int cellWidth,int cellHeight,int frame,int columns,int flip)
{
    if (sealKeyA != GuardTable.seals[14])
    {
        return ;
    }
        if (image != null)
        {
            int srcX = (frame%columns)*cellWidth;
            int srcY = (frame/columns)*cellHeight;
            graphics.drawRegion(image,srcX,srcY,cellWidth,cellHeight,flip,x,y,0);
        }
        // Afterwards the clip is set to a fixed 240 by 320 area rather than to screenWidth and
        // screenHeight.
        graphics.setClip(0,0,240,320);
    }

    /**
     * Draws a bordered box from the nine borderImages and can fill its inside first, either
     * translucently with blitPixels or opaquely with fillRect. Edges are drawn before corners so
     * that the corners cover the ends of the tiled edges. It does nothing while borderImages is
     * null.
     */
    public static void drawPanel(Graphics graphics,int x,int y,int width,int height,boolean filled,boolean translucent)
{
    if (sealKeyD != GuardTable.seals[17])
    {
        return ;
    }
        if (borderImages == null)
        {
            return ;
        }
        // Only a filled panel is enlarged to at least 8 by 16. The fill is inset 3 pixels on the
        // left, right and top: a 100 by 40 panel at (10, 10) fills 94 by 37 from (13, 13).
        if (filled)
        {
            int minWidth = 8;
            if (width < minWidth)
            {
                width = minWidth;
            }
            int minHeight = 16;
            if (height < minHeight)
            {
                height = minHeight;
            }
            int inset = 3;
            if (translucent)
            {
                // panelColor is rebuilt from the four components so that changes to them take
                // effect on the next translucent panel.
                panelColor = (alphaComponent << 24)+ (redComponent << 16)+ (greenComponent << 8)+ (blueComponent);
                blitPixels(graphics,panelColor,x + inset,y + inset,width - (inset<<1),height - inset);
            }
            else
            {
                graphics.setColor(redComponent,greenComponent,blueComponent);
                graphics.fillRect(x + inset,y + inset,width - (inset<<1),height - inset);
            }
        }
        int clipInset = 4;
        // The horizontal clip keeps the tiled top and bottom edges from running past the area the
        // corners cover.
        graphics.setClip(x - (clipInset - 1),y,width - clipInset,height);
        // One tile more than width divided by the tile width, so a remainder is still covered: a
        // width of 50 with 16-pixel tiles draws 4 tiles.
        for (int col = 0;col < width/borderImages[1].getWidth() + 1;col++)
        {
            int edgeOffset = 5;
            drawImageAt(graphics,borderImages[1],x + borderImages[1].getWidth()*col + edgeOffset - 1,y);
            drawImageAt(graphics,borderImages[7],x + borderImages[1].getWidth()*col + edgeOffset - 1,y + height - borderImages[7].getHeight());
        }
        int minSize = 8;
        if ((width > minSize)&&(height > minSize))
        {
            int sideClip = 6;
            // Side pieces are tiled down the panel under a clip that trims 3 pixels at the top and
            // bottom; panels of 8 pixels or less in either direction get no sides and no corners.
            graphics.setClip(x,y + (sideClip>>1),width,height - sideClip);
            for (int row = 0;row < height/borderImages[3].getHeight() + 1;row++)
            {
                drawImageAt(graphics,borderImages[3],x,y + borderImages[3].getHeight()*row);
                drawImageAt(graphics,borderImages[5],x + width - borderImages[5].getWidth(),y + borderImages[5].getHeight()*row);
            }
        }
        int cornerMinSize = 8;
        if ((width > cornerMinSize)&&(height > cornerMinSize))
        {
            // Corners need the full-screen clip because they sit outside the narrower edge and
            // side clips.
            graphics.setClip(0,0,screenWidth,screenHeight);
            drawImageAt(graphics,borderImages[0],x,y);
            drawImageAt(graphics,borderImages[2],x + width - borderImages[2].getWidth(),y);
            drawImageAt(graphics,borderImages[6],x,y + height - borderImages[6].getHeight());
            drawImageAt(graphics,borderImages[8],x + width - borderImages[8].getWidth(),y + height - borderImages[8].getHeight());
        }
        graphics.setClip(0,0,screenWidth,screenHeight);
    }

    /**
     * Breaks text into rows by adding up smallFont character widths, starting a new row when the
     * sum reaches maxWidth or a newline (code 10) appears. Empty text gives an empty array.
     */
    public static String[] wrapText(String text,int maxWidth)
{
    if (sealKeyD != GuardTable.seals[17])
    {
        return null;
    }
        int endIdx = 0;
        int startIdx = 0;
        int rowWidth = 0;
        Vector rows = new Vector(90);
        for (int idx = 1;idx < text.length();idx++)
        {
            rowWidth += smallFont.charWidth(text.charAt(idx));
            // An overflowing character starts the next row; a newline is left out of both rows.
            if ((rowWidth >= maxWidth)||(text.charAt(idx) == 10))
            {
                endIdx = idx;
                rows.addElement(new String(text.substring(startIdx,endIdx)));
                startIdx = idx;
                if (text.charAt(idx) == 10)
                {
                    startIdx++;
                }
                rowWidth = 0;
            }
        }
        // The text after the last break becomes the final row, skipping a newline at the break
        // point. For "ab\ncd" the loop emits "ab" at the newline at index 2, and this step adds
        // "cd". Text that never breaks is returned as one row.
        if (endIdx < text.length())
        {
            if (text.charAt(endIdx) == 10)
            {
                endIdx++;
            }
            rows.addElement(new String(text.substring(endIdx,text.length())));
        }
        String[] wrapped = new String[rows.size()];
        for (int rowIdx = 0;rowIdx < rows.size();rowIdx++)
        {
            wrapped[rowIdx] = (String)rows.elementAt(rowIdx);
        }
        return wrapped;
    }

    /**
     * Returns field number index, counting from 1, of source split on delimiter.
     */
    public static String splitField(String source,int index,String delimiter)
{
    if (sealKeyC != GuardTable.seals[16])
    {
        return null;
    }
        int startIdx = 0;
        // Field 1 starts at 0. Otherwise it starts just after the (index-1)th delimiter, or at -1
        // when there are too few delimiters.
        if (!(index == 1))
        {
            int offset = 0;
            int partCount = 1;
            while (true)
            {
                int nextIdx = source.indexOf(delimiter,offset);
                partCount++;
                if (nextIdx == -1)
                {
                    startIdx = -1;
                    break;
                }
                offset = nextIdx + delimiter.length();
                if (partCount == index)
                {
                    startIdx = offset;
                    break;
                }
            }
        }
        int partIdx = 0;
        int searchPos = 0;
        int endIdx;
        // The field ends at the index-th delimiter or at the end of source. For "ark5,7," and
        // index 2 the start is 5 and the end is 6, giving "7".
        do
        {
            int foundIdx = source.indexOf(delimiter,searchPos);
            partIdx++;
            if (foundIdx == -1)
            {
                endIdx = source.length();
                break;
            }
            if (partIdx == index)
            {
                endIdx = foundIdx;
                break;
            }
            searchPos = foundIdx + delimiter.length();
        }
        while (true);
        // A start of -1 makes substring throw; getArgument catches this and returns null.
        return new String(source.substring(startIdx,endIdx));
    }

    /**
     * Any text Integer.valueOf rejects, null included, gives 0, so 0 also stands for a parse
     * failure.
     */
    public static int parseInt(String text)
{
    if (sealKeyC != GuardTable.seals[16])
    {
        return 0;
    }
        try
        {
            return Integer.valueOf(text).intValue();
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences from data[offset] to
     * data[offset+length-1]. The char buffer is twice length in size, more than the decoded count
     * can reach.
     */
    public static String readUtf8(byte[] data,int offset,int length)
{
    if (sealKeyD != GuardTable.seals[17])
    {
        return null;
    }
        int j;
        char[] chars = new char[length<<1];
        j = 0;
        int pos = 0;
        while (pos < length)
        {
            try
            {
                char ch;
                // The high bit clear means a single ASCII byte. With the high bit set, bit 0x20
                // selects a three-byte sequence using the low 4 bits of the first byte; otherwise
                // it is a two-byte sequence using the low 5 bits. For example C3 A9 gives (3<<6) +
                // 0x29 = 0xE9.
                if ((data[pos + offset]&128) != 0)
                {
                    if ((data[pos + offset]&32) != 0)
                    {
                        ch = (char)(((data[pos + offset]&15) << 12)+((data[pos + 1 + offset]&63) << 6)+(data[pos + 2 + offset]&63));
                        pos += 3;
                    }
                    else
                    {
                        ch = (char)(((data[pos + offset]&31) << 6)+(data[pos + 1 + offset]&63));
                        pos += 2;
                    }
                }
                else
                {
                    ch = (char)data[pos + offset];
                    pos += 1;
                }
                chars[j++] = ch;
            }
            catch (Exception e)
            {
                ;
            }
        }
        // Returns the chars decoded after the first, the byte-order mark that begins every text.
        return new String(chars,1,j - 1);
    }

    /**
     * Big-endian: the bytes 00 00 01 02 give 258. data must hold at least four bytes.
     */
    public static int readInt(byte[] data)
{
    if (sealKeyD != GuardTable.seals[17])
    {
        return 0;
    }
        return ((data[0]&255) << 24)|((data[1]&255) << 16)|((data[2]&255) << 8)|(data[3]&255);
    }

    /**
     * Drops the first character of params, whatever it is, and trims the rest, so "(ark5,7"
     * becomes "ark5,7". It then returns the field at paramIndex, counting from 1. Empty input or
     * any exception gives null.
     */
    public static String getArgument(String params,int paramIndex)
{
    if (sealKeyC != GuardTable.seals[16])
    {
        return null;
    }
        try
        {
            params = new String(params.substring(1,params.length()).trim());
            if (params.length() <= 0)
            {
                return null;
            }
            // The trailing comma makes the last field end at a delimiter, just as the earlier
            // fields do.
            return splitField(params + ",",paramIndex,",");
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * True only when the argument equals "true" without regard to case. A null argument throws
     * inside the try, and the method returns false.
     */
    public final boolean getBoolean(String source,int index)
{
    if (sealKeyC != GuardTable.seals[16])
    {
        return false;
    }
        try
        {
            if (getArgument(source,index).toLowerCase().compareTo("true") == 0)
            {
                return true;
            }
        }
        catch (Exception e)
        {
            ;
        }
        return false;
    }

    /**
     * An argument that names a resource returns that resource's value. Anything else is parsed as
     * a number, and a failed parse or a missing argument gives 0.
     */
    public final int getInt(String source,int index)
{
    if (sealKeyD != GuardTable.seals[17])
    {
        return 0;
    }
        try
        {
            String key = getArgument(source,index).trim();
            if (indexOfKey(key)>= 0)
            {
                return getValue(key);
            }
            return parseInt(getArgument(source,index));
        }
        catch (Exception e) {}
        return 0;
    }

    /**
     * Linear search without regard to case; returns -1 when no name matches.
     */
    public final int indexOfKey(String key)
{
    if (sealKeyB != GuardTable.seals[15])
    {
        return 0;
    }
        for (int i = 0;i < resourceCount;i++)
        {
            if (resourceNames[i].toLowerCase().compareTo(key.toLowerCase()) == 0)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same search as indexOfKey, but returns the stored value and gives 0 for an unknown name.
     */
    public final int getValue(String key)
{
    if (sealKeyC != GuardTable.seals[16])
    {
        return 0;
    }
        for (int i = 0;i < resourceCount;i++)
        {
            if (resourceNames[i].toLowerCase().compareTo(key.toLowerCase()) == 0)
            {
                return resourceValues[i];
            }
        }
        return 0;
    }

    /**
     * Sets selectedIndex to the first entry equal to the label plus ":", ignoring case. When
     * nothing matches, selectedIndex is left unchanged.
     */
    public static void selectEntry(String label)
{
    if (sealKeyA != GuardTable.seals[14])
    {
        return ;
    }
        int i = 0;
        while (i < entries.size())
        {
            if (((String)entries.elementAt(i)).toLowerCase().compareTo(label.toLowerCase() + ":") == 0)
            {
                selectedIndex = i;
                break;
            }
            i++;
        }
    }

    /**
     * Splits at the first "&&" before looking for "||", so "a||b&&c" is evaluated as (a||b) && c.
     * Each side is trimmed and evaluated again. An operator at position 0 with no other split
     * makes the whole condition false.
     */
    public final boolean evaluateCondition(String condition)
{
    if (sealKeyD != GuardTable.seals[17])
    {
        return false;
    }
        int withIdx = condition.indexOf("&&");
        int orIdx = condition.indexOf("||");
        if ((withIdx >= 0)||(orIdx >= 0))
        {
            String withLeft = null;
            String withRight = null;
            if (withIdx > 0)
            {
                withLeft = condition.substring(0,withIdx).trim();
                withRight = condition.substring(withIdx + 2,condition.length()).trim();
                return (evaluateCondition(withLeft))&&(evaluateCondition(withRight));
            }
            if (orIdx > 0)
            {
                withLeft = condition.substring(0,orIdx).trim();
                withRight = condition.substring(orIdx + 2,condition.length()).trim();
                return (evaluateCondition(withLeft))||(evaluateCondition(withRight));
            }
            return false;
        }
        return this.evaluateComparison(condition);
    }

    /**
     * Compares a variable on the left with a number or a variable on the right. Neither side is
     * trimmed, so conditions are written without spaces around the operator.
     */
    private boolean evaluateComparison(String expr)
    {
        String[] operators = new String[]{
            "<","=",">","!","]","["
        };
        int opIdx = 0;
        int opPos = 0;
        // Operators are tried in list order, not by position, and each is a single character: "!"
        // means not equal, "]" means at least and "[" means at most. Because "=" is tried before
        // "!", writing "!=" makes the test an equality test on a left name that ends in "!".
        for (int j = 0;j < operators.length;j++)
        {
            opPos = expr.indexOf(operators[j]);
            if (opPos >= 0)
            {
                opIdx = j;
                break;
            }
        }
        // Without an operator the condition is false.
        if (opPos < 0)
        {
            return false;
        }
        // An unknown left name counts as 0.
        int varIndex = this.getValue(expr.substring(0,opPos));
        String valPart = expr.substring(opPos + 1,expr.length());
        int rhs = 0;
        // A right side that names a resource uses its value; otherwise it is parsed, so "ark3]2"
        // is true when ark3's value is at least 2.
        if (indexOfKey(valPart) == -1)
        {
            rhs = parseInt(expr.substring(opPos + 1,expr.length()));
        }
        else
        {
            rhs = getValue(valPart);
        }
        boolean result = false;
		switch (opIdx) 
		{
			case 0:
			{
				if (varIndex<rhs)
				{
					result = true;
				}
				else
				{
					result = false;
				}
			}
			break;
			case 1:
			{
				if (varIndex == rhs)
				{
					result = true;
				}
				else
				{
					result = false;
				}
			}
			break;
			case 2:
			{
				if (varIndex>rhs)
				{
					result = true;
				}
				else
				{
					result = false;
				}
			}
			break;
			case 3:
			{
				if (varIndex != rhs)
				{
					result = true;
				}
				else
				{
					result = false;
				}
			}
			break;
			case 4:
			{
				if (varIndex >= rhs)
				{
					result = true;
				}
				else
				{
					result = false;
				}
			}
			break;
			case 5:
			{
				if (varIndex <= rhs)
				{
					result = true;
				}
				else
				{
					result = false;
				}
			}
			break;
			default:
			{
				result = true;
			}
			break;
		}
        return result;
    }

    /**
     * Weights are in parts per 10000, and a roll from 0 to 9999 is compared against running sums.
     * With {5000, 3000, 2000}, a roll of 6500 passes 5000 but falls below 8000, so the result is
     * 1. A null array or one with fewer than two weights gives 0.
     */
    static int pickWeightedIndex(int[] weights)
{
    if (sealKeyA != GuardTable.seals[14])
    {
        return 0;
    }
        if (weights == null)
        {
            return 0;
        }
        if (weights.length <= 1)
        {
            return 0;
        }
        int rnd = (Math.abs(random.nextInt())%10000);
        if (rnd < weights[0])
        {
            return 0;
        }
        int[] cumulative = new int[weights.length];
        // The sums are built in a copy, so the caller's weights are not changed.
        System.arraycopy(weights,0,cumulative,0,weights.length);
        int slot = 1;
        while (slot < cumulative.length)
        {
            cumulative[slot] += cumulative[slot - 1];
            if (rnd < cumulative[slot])
            {
                return slot;
            }
            slot++;
        }
        // When the weights add up to less than 10000, any roll above their total goes to the last
        // index.
        return weights.length - 1;
    }

    /**
     * Returns a value from min up to but not including max, so (3, 7) gives 3 to 6. When max is
     * not above min, min is returned.
     */
    static int randomRange(int min,int max)
{
    if (sealKeyD != GuardTable.seals[17])
    {
        return 0;
    }
        if (max - min <= 0)
        {
            return min;
        }
        return min + (Math.abs(random.nextInt())%(max - min));
    }

    /**
     * probability is in parts per 10000 and is clamped to 0..10000, so 2500 succeeds about a
     * quarter of the time and 10000 always succeeds.
     */
    public static boolean chance(int probability)
{
    if (sealKeyA != GuardTable.seals[14])
    {
        return false;
    }
        if (probability < 0)
        {
            probability = 0;
        }
        if (probability > 10000)
        {
            probability = 10000;
        }
        if (probability > (Math.abs(random.nextInt())%10000))
        {
            return true;
        }
        return false;
    }

    /**
     * Passes -1 as the first argument of tierValue, which does not read it.
     */
    static int randomTier(int category,int slot)
{
    if (sealKeyD != GuardTable.seals[17])
    {
        return 0;
    }
        return tierValue(-1,category,slot);
    }

    /**
     * Fills a three-entry table for categories 0 to 6 and leaves it all zero for any other
     * category.
     */
    static int tierValue(int param1,int category,int slot)
{
    if (sealKeyB != GuardTable.seals[15])
    {
        return 0;
    }
        int[] values = new int[tierCount];
        // slot only chooses between the first two entries: a negative slot reads values[0],
        // anything else values[1]. Category 2 with slot 5 gives 5.
        int index = (slot < 0)?0:1;
		switch (category) 
		{
			case 0:
			{
				values[0] = 10;
				values[1] = 20;
				values[2] = 30;
			}
			break;
			case 1:
			{
				values[0] = 10;
				values[1] = 20;
				values[2] = 30;
			}
			break;
			case 2:
			{
				values[0] = 6;
				values[1] = 5;
				values[2] = 3;
			}
			break;
			case 3:
			{
				values[0] = 4;
				values[1] = 3;
				values[2] = 2;
			}
			break;
			case 4:
			{
				values[0] = 5;
				values[1] = 10;
				values[2] = 15;
			}
			break;
			case 5:
			{
				values[0] = 2;
				values[1] = 3;
				values[2] = 4;
			}
			break;
			case 6:
			{
				values[0] = 5;
				values[1] = 10;
				values[2] = 15;
			}
			break;
			default:
			break;
		}
        return values[index];
    }

    /**
     * Each layer stores two-byte cells after two leading bytes, with x rows MEN_TILE_WIDTH cells
     * long: cell (1, 3) starts at byte 70 + 6 + 2 = 78.
     */
    public static int getMapTile1(int x,int y)
{
    if (sealKeyA != GuardTable.seals[14])
    {
        return 0;
    }
        int idx = x*MEN_TILE_WIDTH*MEN_TILE_SPACING + y*MEN_TILE_SPACING + MEN_TILE_SPACING;
        // The high byte keeps its sign when shifted and the low byte is masked to 0..255, so the
        // bytes 0x01 0x2C give 300.
        return (mapLayer1[idx]<<8)|(mapLayer1[idx + 1]&255);
    }

    /**
     * Same layout with rows of MEN_WIDTH_ITIEM cells: cell (2, 3) starts at byte 56 + 6 + 2 = 64.
     */
    public static int getMapTile2(int x,int y)
{
    if (sealKeyD != GuardTable.seals[17])
    {
        return 0;
    }
        int idx = x*MEN_WIDTH_ITIEM*MEN_TILE_SPACING + y*MEN_TILE_SPACING + 1*MEN_TILE_SPACING;
        return (mapLayer2[idx]<<8)|(mapLayer2[idx + 1]&255);
    }

    /**
     * Same layout with rows of MEN_WIDTH_NPC cells.
     */
    public static int getMapTile3(int x,int y)
{
    if (sealKeyD != GuardTable.seals[17])
    {
        return 0;
    }
        int idx = x*MEN_WIDTH_NPC*MEN_TILE_SPACING + y*MEN_TILE_SPACING + 1*MEN_TILE_SPACING;
        return (mapLayer3[idx]<<8)|(mapLayer3[idx + 1]&255);
    }

    /**
     * Same layout with rows of MEN_WIDTH_PORTAL cells.
     */
    public static int getMapTile4(int x,int y)
{
    if (sealKeyB != GuardTable.seals[15])
    {
        return 0;
    }
        int idx = x*MEN_WIDTH_PORTAL*MEN_TILE_SPACING + y*MEN_TILE_SPACING + MEN_TILE_SPACING;
        return (mapLayer4[idx]<<8)|(mapLayer4[idx + 1]&255);
    }

    /**
     * Draws the wrapped rows in black, 20 pixels apart, anchored top-left. A null result from
     * wrapText, or any other exception, stops the drawing without an error.
     */
    static void drawWrappedText(Graphics graphics,String text,int x,int y,int width)
{
    if (sealKeyB != GuardTable.seals[15])
    {
        return ;
    }
        String[] lines = wrapText(text,width);
        graphics.setColor(0);
        try
        {
            for (int idx = 0;idx < lines.length;idx++)
            {
                graphics.drawString(lines[idx],x,y + idx*20,20);
            }
        }
        catch (Exception e)
        {
            ;
        }
    }
}
