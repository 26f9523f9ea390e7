/*
 * Checks two things on the field map: the signpost, which opens a world map moved node to node by
 * direction keys, and the stele. The stele's choice menu either plays the scrolling ending or
 * returns to the title, depending on the main quest's stage. All tests share one game started
 * once. toField brings the player to tile 8,2 of the field with random encounters off. toStele
 * also writes the quest stage into the game's resource table before walking to the stele.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 18 and 17: the world map from the field's signpost, and the stele's ending and title. */
public class WorldMapTest {
    @BeforeClass
    public static void startGame() {
        GameHarness.start();
    }

    @Test
    public void theSignpostOpensTheWorldMapWhoseKeysMoveAlongTheLinks() {
        toField();
        GameHarness.walk(GameHarness.RIGHT, 4);
        GameHarness.walk(GameHarness.DOWN, 12);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.idle();
        assertEquals(57, GameHarness.state());
        // The world map is held in the audioPlayer field as an AudioPlayer, and currentNode and
        // moveState are read straight from it.
        AudioPlayer map = (AudioPlayer) GameHarness.get("audioPlayer");
        assertEquals("script j1,1 starts on node 1", 1, map.currentNode);
        // The pixel at (5,5) must not be opaque black, so something was drawn there.
        assertTrue("the map picture is drawn", GameHarness.screen()[5 * 240 + 5] != 0xff000000);
        GameHarness.press(GameHarness.DOWN);
        assertEquals("no link down", 1, map.currentNode);
        assertEquals(0, map.moveState);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals("right to the city", 2, map.currentNode);
        // Twenty frames let the move to node 2 finish before the next key is pressed. That key,
        // LEFT, goes straight to node 0.
        GameHarness.frames(20);
        assertEquals("arrived", 0, map.moveState);
        GameHarness.press(GameHarness.LEFT);
        assertEquals(0, map.currentNode);
        // Arriving at node 0 runs its script, which is given up to five seconds. idle then lets
        // the village load finish.
        GameHarness.waitForState(19, 5000);
        GameHarness.idle();
        assertNull("arriving on node 0 runs its script back to the village", GameHarness.get("audioPlayer"));
        assertEquals("青石村", GameHarness.get("levelName"));
        assertEquals("9,21", GameHarness.tile());
    }

    @Test
    public void theSteleShowsTheEndingThatScrollsAndReturnsToTheTitle() {
        toStele(3);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(63, 5000);
        // The lines must equal the ending text wrapped at 100, the same width as the end image.
        assertArrayEquals(GameScreen2.wrapText(BattleUtil.endingText, 100), (String[]) GameHarness.get("endingLines"));
        javax.microedition.lcdui.Image image = (javax.microedition.lcdui.Image) GameHarness.get("endImage");
        assertEquals(100, image.getWidth());
        assertEquals(200, image.getHeight());
        int target = ((Integer) GameHarness.get("progressTarget")).intValue();
        assertTrue(target > 0);
        // After one second the scroll must be partway, above 0 and below progressTarget. The
        // 40-second wait then covers the rest of the scroll and the return to the title.
        GameHarness.sleep(1000);
        int scroll = ((Integer) GameHarness.get("endingScroll")).intValue();
        assertTrue("the text scrolls", scroll > 0 && scroll < target);
        GameHarness.waitForState(3, 40000);
        assertNotNull(GameHarness.get("imageBackground"));
    }

    @Test
    public void theSteleGoesBackToTheTitle() {
        toStele(0);
        // At stage 0, the second item of the choice list returns to the title, and levelName is
        // cleared.
        GameHarness.pick("listBox", 1);
        GameHarness.waitForState(3, 5000);
        assertNull("the map is gone", GameHarness.get("levelName"));
    }

    /** To the field map m2, from the title through a new game or from the village's south road. */
    private static void toField() {
        GameHarness.toMap();
        // The walk is skipped when the player is already on the field, so repeated calls in the
        // shared game work from either map.
        if (!"野外".equals(GameHarness.get("levelName"))) {
            GameHarness.walk(GameHarness.DOWN, 6);
            GameHarness.idle();
        }
        // Turned off so that the walks in the tests are not broken off by random encounters.
        GameHarness.set("randomEncounters", Boolean.FALSE);
        assertEquals("8,2", GameHarness.tile());
    }

    /** Faces the field's stele with the main quest at the given stage; its choice menu opens. */
    private static void toStele(int stage) {
        toField();
        // resourceNames and resourceValues are parallel arrays. The stage is written straight into
        // the live values array at the index of ark1, and if ark1 is absent nothing changes.
        String[] names = (String[]) GameHarness.get("resourceNames");
        for (int i = 0; i < names.length; i++) {
            if ("ark1".equals(names[i])) {
                ((int[]) GameHarness.get("resourceValues"))[i] = stage;
            }
        }
        GameHarness.walk(GameHarness.RIGHT, 3);
        GameHarness.walk(GameHarness.DOWN, 4);
        GameHarness.press(GameHarness.FIRE);
        // State 29 is the stele's choice menu, which each caller then answers.
        assertEquals(29, GameHarness.state());
    }
}
