import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite on the field map: the player (id 0, element 0 of the actors and party Vectors), the
 * NPCs added by script command '7', and the party members.
 *
 * <p>The actor stands on a 16x16 cell whose top-left corner is {@link #x}, {@link #y} in map
 * pixels. The collision box lies inside that cell. Its sprite sheet is {@code "/ren" + id +
 * ".png"}, read through {@code GameScreen.loadCachedImage} (so the file is {@code /ren<id>.i})
 * and cut by {@code GameScreen2.splitImage} into 4 columns by 4 rows of equal frames: one row per
 * direction (down, left, up, right) and four walk-cycle frames per row, frame 0 standing. A frame
 * may be wider or taller than the cell; it is drawn centred on the cell with its bottom edge on
 * the cell's bottom edge.
 *
 * <p>Direction codes are those of the keys, {@code directionCode} and the scripts: 1 down, 2 left,
 * 3 up, 4 right.
 */
public final class Actor {
    // -----------------------------------------------------------------------
    // Sheet layout
    // -----------------------------------------------------------------------
    /** Walk-cycle frames per row of the sheet. */
    private static final int COLUMNS = 4;
    /** Rows of the sheet, one per direction. */
    private static final int ROWS = 4;

    // -----------------------------------------------------------------------
    // Identity
    // -----------------------------------------------------------------------
    /** Script handle compared by findUnitIndexByName; "" when built with a null name. */
    String name;
    /** Character id: 0 is the player, 1 to 5 the companions; it also picks the sheet. */
    int id;
    /** Index field kept in step with the actors Vector by removeUnit. */
    int index;

    // -----------------------------------------------------------------------
    // Position and size
    // -----------------------------------------------------------------------
    /** Left edge of the cell in map pixels. */
    int x;
    /** Top edge of the cell in map pixels. */
    int y;
    /** Cell width in pixels. */
    int width = 16;
    /** Cell height in pixels. */
    int height = 16;
    /** Collision box, relative to x and y. */
    int boxX = 2, boxY = 2, boxWidth = 12, boxHeight = 12;
    /** Added to y to give the draw order; larger values are drawn later. */
    int depthOffset;
    /** Pixels moved per step. */
    int speed = 4;

    // -----------------------------------------------------------------------
    // Facing and animation
    // -----------------------------------------------------------------------
    /** Current direction, 1 down, 2 left, 3 up, 4 right. */
    byte direction = 1;
    /** Direction whose pose the player shows after a step (see {@link #setFacing}). */
    int facing = 1;
    /** Sheet row shown: 0 down, 1 left, 2 up, 3 right. Saved with the game. */
    int animation;
    /** Walk-cycle frame shown, 0 to 3, 0 standing. Saved with the game. */
    int frame;
    /** Frames cut from the sheet, row by row; null when the sheet is missing. */
    private Image[] frames;

    // -----------------------------------------------------------------------
    // Behaviour
    // -----------------------------------------------------------------------
    /** Drawn on the map, and able to step, only while true. */
    boolean visible = true;
    /** Steps through {@link #trigger} only while true. */
    boolean enabled = true;
    /** Blocks other actors and can be bumped into. */
    boolean solid = true;
    /** True while the actor moves on its own: {@link #trigger} steps only then. */
    boolean walking;
    /** True for the player and the party members; they never block and get no NPC AI. */
    boolean inParty;
    /** Opens its script itself when it walks into the player. */
    boolean talkable;
    /** Turns toward the player when the player talks to it. */
    boolean facesPlayer = true;
    /** Behaviour class; 4 turns toward a nearby player instead of wandering. */
    int kind;
    /** Actor index that takes the talk when a kind-4 actor walks into the player. */
    int linkedIndex = -1;
    /** Script opened when the actor is talked to, or null. */
    String message;
    /** State set by script 'l' on actors 13, 30 and 54. */
    int isLocked;
    /** Above 0 while the face image of a dialog is shown over this actor. */
    int talkState;

    /**
     * Builds an actor facing down at 0,0 and loads its sheet.
     *
     * @param name  script handle, may be null
     * @param id    character id, picks the sheet
     * @param index index field
     */
    public Actor(String name, int id, int index) {
        this.name = name == null ? "" : name;
        this.id = id;
        this.index = index;
        Image sheet = GameScreen.loadCachedImage("/ren" + id + ".png");
        if (sheet != null) {
            this.frames = GameScreen2.splitImage(sheet, sheet.getWidth() / COLUMNS, sheet.getHeight() / ROWS);
        }
        reset();
    }

    /** Puts the actor back at 0,0, facing down, standing. */
    public void reset() {
        x = 0;
        y = 0;
        frame = 0;
        setDirection(1);
    }

    /** Shows the standing frame of the current direction again. */
    public void refresh() {
        frame = 0;
        setDirection(direction);
    }

    /** Sets the direction and shows its row of the sheet; the walk-cycle frame is kept. */
    public void setDirection(int d) {
        direction = (byte) d;
        animation = (d - 1) & 3;
    }

    /** Sets the player's facing and shows that row, whatever direction the last step took. */
    public void setFacing(int f) {
        facing = f;
        animation = (f - 1) & 3;
    }

    /** Faces the reverse of d (1 and 3 swap, 2 and 4 swap), toward an actor facing d. */
    public void turnTo(int d) {
        setDirection((d + 1) % 4 + 1);
    }

    /** Faces d and advances the walk cycle by one frame. */
    public void animate(int d) {
        setDirection(d);
        frame = (frame + 1) % COLUMNS;
    }

    /** Moves one step in d while walking; the frame is left alone, so pushed actors slide. */
    public void trigger(byte d) {
        if (walking) {
            step(d);
        }
    }

    /** Moves one step in d and advances the walk cycle. */
    public void walk(int d) {
        step(d);
        frame = (frame + 1) % COLUMNS;
    }

    /**
     * Moves one step in d, keeps the collision box inside the rectangle x0,y0 - x1,y1 (map
     * pixels), and advances the walk cycle.
     */
    public void moveWithin(int d, int x0, int y0, int x1, int y1) {
        walk(d);
        if (x + boxX < x0) x = x0 - boxX;
        if (x + boxX + boxWidth > x1) x = x1 - boxX - boxWidth;
        if (y + boxY < y0) y = y0 - boxY;
        if (y + boxY + boxHeight > y1) y = y1 - boxY - boxHeight;
    }

    /** Applies a script 'a' action: sets the behaviour class. */
    public void setAction(int a) {
        kind = a;
    }

    /** True when the point px,py lies in the collision box. */
    public boolean contains(int px, int py) {
        return px >= x + boxX && px < x + boxX + boxWidth
            && py >= y + boxY && py < y + boxY + boxHeight;
    }

    /**
     * Draws the current frame at the camera offset (camX and camY are 0 or negative), and the
     * dialog face image above it while talkState is above 0.
     */
    public void draw(Graphics g, int camX, int camY) {
        int top = y + camY + height;
        if (frames != null) {
            Image image = frames[animation * COLUMNS + frame];
            top -= image.getHeight();
            g.drawImage(image, x + camX + (width - image.getWidth()) / 2, top, Graphics.TOP | Graphics.LEFT);
        }
        if (talkState > 0 && GameScreen.dialogPortrait != null) {
            g.drawImage(GameScreen.dialogPortrait, x + camX + width / 2, top, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /** Moves speed pixels in d. */
    private void step(int d) {
        switch (d) {
            case 1:
                y += speed;
                break;
            case 2:
                x -= speed;
                break;
            case 3:
                y -= speed;
                break;
            case 4:
                x += speed;
                break;
        }
    }
}
