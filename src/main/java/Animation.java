import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A looping frame animation cut from one image: the skill effects in battle
 * ({@code "/sk"+textLines10[skill]+".asp"} with its {@code .png}) and the intro cutscene
 * ({@code /sc1.asp}, {@code /sc1.png}).
 *
 * <p>The {@code .asp} file is text read through {@code PakFile.getText}: numbers, each ended by
 * {@code '|'}, with white space and line breaks around them ignored:
 *
 * <pre>
 *   frameWidth | frameHeight | ticks of frame 0 | ticks of frame 1 | ... |
 * </pre>
 *
 * There is one tick count per frame, so the number of them is {@link #frameCount}. Frame i is
 * the i-th frameWidth x frameHeight cell of the {@code .png}, counted row by row. Both files are
 * looked up in {@code GameScreen.mainLoader} first, then in {@code GameScreen.actorClass}.
 */
public final class Animation {
    /** Number of frames, one per tick count in the .asp file. */
    int frameCount;
    /** Frame drawn by {@link #draw}. */
    int currentFrame;
    /** Ticks the current frame has been shown so far. */
    int frameTimer;
    /** How many ticks each frame is shown. */
    private int[] frameTicks;
    /** The image the frames are cut from. */
    private Image image;
    /** Size of one frame in pixels. */
    private int frameWidth;
    private int frameHeight;
    /** Frames per row of {@link #image}. */
    private int columns;

    /**
     * Loads the frame list from aspPath and the image from pngPath.
     *
     * @param aspPath pak entry of the frame list, e.g. "/sc1.asp"
     * @param pngPath pak entry of the image, e.g. "/sc1.png"
     */
    public Animation(String aspPath, String pngPath) {
        String text = null;
        if (GameScreen.mainLoader != null) {
            text = GameScreen.mainLoader.getText(aspPath);
            image = GameScreen.mainLoader.getImage(pngPath);
        }
        if (text == null) {
            text = GameScreen.actorClass.getText(aspPath);
        }
        if (image == null) {
            image = GameScreen.actorClass.getImage(pngPath);
        }
        // Only a '|' ends a number, so anything after the last '|' is dropped.
        Vector numbers = new Vector();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '|') {
                numbers.addElement(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        frameWidth = Integer.parseInt((String) numbers.elementAt(0));
        frameHeight = Integer.parseInt((String) numbers.elementAt(1));
        frameCount = numbers.size() - 2;
        frameTicks = new int[frameCount];
        for (int i = 0; i < frameCount; i++) {
            frameTicks[i] = Integer.parseInt((String) numbers.elementAt(i + 2));
        }
        columns = image.getWidth() / frameWidth;
    }

    /**
     * One tick: once the current frame has been shown for its tick count, moves to the next
     * frame, and after the last frame back to frame 0.
     */
    void advance() {
        frameTimer++;
        if (frameTimer >= frameTicks[currentFrame]) {
            frameTimer = 0;
            currentFrame++;
            if (currentFrame >= frameCount) {
                currentFrame = 0;
            }
        }
    }

    /**
     * Draws the current frame centred on (x, y).
     */
    void draw(Graphics g, int x, int y) {
        g.drawRegion(image, (currentFrame % columns) * frameWidth, (currentFrame / columns) * frameHeight,
                frameWidth, frameHeight, Sprite.TRANS_NONE, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }
}
