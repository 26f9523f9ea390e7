import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world map of screen state 57, opened by script command {@code j id,x}; despite its name
 * it plays no sound. It shows the nodes of map {@code id} over a picture and a party marker.
 * GameScreen's state-57 keys set {@link #currentNode} to a linked node and {@link #moveState}
 * to 1; {@link #tick()} then walks the marker there and, on arrival, runs the node's script.
 *
 * <p>The map is the text entry {@code "/w"+id+".w"} of the chapter pak, {@code GameScreen.mainLoader},
 * which also holds its images and scripts: fields each ended by {@code '|'}, with white space
 * and line breaks around them ignored:
 *
 * <pre>
 *   clipA | clipB | clipC | clipD |        image entries, without the leading '/'
 *   x | y | down | left | up | right | script | name |     one line per node, node 0 first
 * </pre>
 *
 * clipA is the map picture drawn at the top left of the screen, clipB the mark drawn on each
 * node, clipC the party marker and clipD the plate under the current node's name. x, y are the
 * node's screen position. down, left, up and right are the linked node in that direction, or -1
 * for none; they fill slots 0, 1, 2 and 3 of {@link #neighbors}. script is the script entry,
 * without the leading '/', run on arrival at the node; an empty field runs nothing.
 */
public final class AudioPlayer {
    /** Pixels the marker moves per tick, on each axis. */
    private static final int STEP = 8;

    /** Linked node per node and direction: slot 0 down, 1 left, 2 up, 3 right; negative = none. */
    int[][] neighbors;
    /** The node the marker stands on, or walks to while moveState is 1. */
    int currentNode;
    /** 0 while the marker stands on currentNode, 1 while it walks there. */
    int moveState;
    /** The map picture, the node mark, the party marker and the name plate; see the class comment. */
    Image clipA, clipB, clipC, clipD;
    /** Entries of clipA to clipD, kept so that {@link #loadImages()} can load them again. */
    private String[] clipNames = new String[4];
    /** Screen position of each node. */
    private int[] nodeX, nodeY;
    /** Script entry of each node, without the leading '/'; empty for none. */
    private String[] scripts;
    /** Name of each node. */
    private String[] names;
    /** Screen position of the party marker. */
    private int markerX, markerY;

    /**
     * Loads world map id and puts the party marker on node start.
     *
     * @param id    map number: the entry "/w"+id+".w"
     * @param start node the party starts on
     */
    public AudioPlayer(int id, int start) {
        String text = GameScreen.mainLoader.getText("/w" + id + ".w");
        // Only a '|' ends a field, so anything after the last '|' is dropped.
        Vector fields = new Vector();
        int begin = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '|') {
                fields.addElement(text.substring(begin, i).trim());
                begin = i + 1;
            }
        }
        for (int i = 0; i < 4; i++) {
            clipNames[i] = (String) fields.elementAt(i);
        }
        // Each node takes 8 fields after the 4 image entries.
        int count = (fields.size() - 4) / 8;
        neighbors = new int[count][4];
        nodeX = new int[count];
        nodeY = new int[count];
        scripts = new String[count];
        names = new String[count];
        for (int n = 0; n < count; n++) {
            int f = 4 + n * 8;
            nodeX[n] = Integer.parseInt((String) fields.elementAt(f));
            nodeY[n] = Integer.parseInt((String) fields.elementAt(f + 1));
            for (int d = 0; d < 4; d++) {
                neighbors[n][d] = Integer.parseInt((String) fields.elementAt(f + 2 + d));
            }
            scripts[n] = (String) fields.elementAt(f + 6);
            names[n] = (String) fields.elementAt(f + 7);
        }
        currentNode = start;
        markerX = nodeX[start];
        markerY = nodeY[start];
        moveState = 0;
        loadImages();
    }

    /**
     * Loads clipA to clipD from their entries. Called by the constructor, and after a battle or
     * an escape to restore the view, because initBattle drops the four images.
     */
    void loadImages() {
        Image[] clips = new Image[4];
        for (int i = 0; i < 4; i++) {
            clips[i] = GameScreen.mainLoader.getImage("/" + clipNames[i]);
        }
        clipA = clips[0];
        clipB = clips[1];
        clipC = clips[2];
        clipD = clips[3];
    }

    /**
     * One tick: while moveState is 1, moves the marker up to STEP pixels on each axis toward
     * currentNode. On arrival moveState returns to 0 and the node's script, if any, is opened.
     */
    void tick() {
        if (moveState != 1) {
            return;
        }
        markerX += clamp(nodeX[currentNode] - markerX);
        markerY += clamp(nodeY[currentNode] - markerY);
        if (markerX == nodeX[currentNode] && markerY == nodeY[currentNode]) {
            moveState = 0;
            if (scripts[currentNode].length() > 0) {
                AppHost.battle.openText(GameScreen.mainLoader, "/" + scripts[currentNode]);
                // openText leaves the interpreter waiting (4); 3 runs the script, as the map's
                // callers of openText do.
                GameScreen2.scriptState = 3;
            }
        }
    }

    /** Limits a distance to -STEP..STEP. */
    private static int clamp(int distance) {
        if (distance > STEP) {
            return STEP;
        }
        if (distance < -STEP) {
            return -STEP;
        }
        return distance;
    }

    /**
     * Draws the map picture, a mark on every node, the party marker, and the current node's name
     * on its plate at the bottom of the screen.
     */
    void paint(Graphics g) {
        g.drawImage(clipA, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int n = 0; n < nodeX.length; n++) {
            g.drawImage(clipB, nodeX[n], nodeY[n], Graphics.HCENTER | Graphics.VCENTER);
        }
        g.drawImage(clipC, markerX, markerY, Graphics.HCENTER | Graphics.VCENTER);
        int plateY = GameScreen2.screenHeight - clipD.getHeight() - 4;
        g.drawImage(clipD, GameScreen2.screenWidth / 2, plateY, Graphics.HCENTER | Graphics.TOP);
        g.setColor(GameScreen2.colorWhite);
        g.drawString(names[currentNode], GameScreen2.screenWidth / 2,
                plateY + (clipD.getHeight() - g.getFont().getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
    }
}
