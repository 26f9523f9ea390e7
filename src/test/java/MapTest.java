/*
 * Plays the start of a new game as one continuing session. The setup starts the game and waits for
 * the first map. The four tests then run in name order: the load and autosave, walking and the
 * camera, talking to the elder, and the warp to the field. Each test starts where the previous one
 * left the player, so job6 walks right from the wall that job5 ends at.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 4 to 7, played in order: a new game, walking, talking and warping on the first chapter. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    /**
     * Set during the setup's wait and asserted by job4, because the loading state is over before
     * any test can watch it.
     */
    private static boolean sawLoading;

    @BeforeClass
    public static void startNewGame() {
        GameHarness.start();
        GameHarness.frames(25);
        GameHarness.press(GameHarness.FIRE);
        // Waits up to ten seconds for state 11, the map, noting on each poll whether state 10, the
        // loading bar, has shown.
        long end = System.currentTimeMillis() + 10000;
        while (GameHarness.state() != 11 && System.currentTimeMillis() < end) {
            sawLoading |= GameHarness.state() == 10;
            GameHarness.sleep(5);
        }
        GameHarness.finishScript(60000);
        GameHarness.parkVillager();
    }

    @Test
    public void job4NewGameLoadsTheFirstMapThroughTheLoadingBarAndAutosaves() throws Exception {
        assertTrue("the loading bar showed", sawLoading);
        assertEquals("青石村", GameHarness.get("levelName"));
        assertEquals(20, ((Integer) GameHarness.read(GameScreen.class, "mapWidth")).intValue());
        // loadNames is private, so it is called through reflection on the running screen; entry 4
        // of its result is the autosave, after the four save slots.
        java.lang.reflect.Method names = GameScreen.class.getDeclaredMethod("loadNames", new Class[0]);
        names.setAccessible(true);
        String slot4 = ((String[]) names.invoke(AppHost.battle, new Object[0]))[4];
        assertTrue(slot4, slot4.startsWith("自动：青石村"));
    }

    @Test
    public void job5WalkingMovesThePlayerAndTheCameraUntilAWallStopsIt() {
        int x = x(), camera = camera();
        walk(GameHarness.RIGHT, 8);
        int moved = x();
        assertTrue("the player walked right", moved > x);
        // cameraX falls as the view scrolls right, so a camera that follows the player shows a
        // smaller value.
        assertTrue("the camera followed", camera() < camera);
        GameHarness.frames(5);
        assertEquals("releasing the key stops the player", moved, x());
        walk(GameHarness.LEFT, 60);
        // Sixty frames is enough to reach the wall; x 16 is one 16-pixel tile in from the left
        // edge.
        assertEquals("the wall in column 0 stops the player", 16, x());
        assertEquals(0, camera());
    }

    @Test
    public void job6WalkingIntoTheElderOpensHisTalkAndHeTurnsToThePlayer() {
        // Steps right one frame at a time, at most 200 times, until x is at least 140, below the
        // elder.
        for (int i = 0; i < 200 && x() < 140; i++) {
            walk(GameHarness.RIGHT, 1);
        }
        GameHarness.hold(GameHarness.UP);
        // Holds up into the elder until his talk opens as state 21, stopping after 200 frames so
        // the assert below reports a failure.
        for (int i = 0; i < 200 && GameHarness.state() != 21; i++) {
            GameHarness.frames(1);
        }
        GameHarness.release(GameHarness.UP);
        assertEquals(21, GameHarness.state());
        assertEquals("村长", GameHarness.get("currentDialogId"));
        assertTrue(((String[]) GameHarness.get("dialogLines"))[0].indexOf("山贼") >= 0);
        Actor elder = (Actor) ((java.util.Vector) GameHarness.read(GameScreen.class, "actors")).elementAt(1);
        assertEquals("the elder faces down, toward the player", 1, elder.direction);
        int entry = GameScreen2.selectedIndex;
        GameHarness.press(GameHarness.FIRE);
        assertTrue("fire pages on", GameScreen2.selectedIndex > entry);
        // Ends the talk so that job7 starts on the map.
        GameHarness.finishScript(30000);
    }

    @Test
    public void job7TheTriggerAtTheVillageGateWarpsToTheField() {
        GameHarness.hold(GameHarness.DOWN);
        // Holds down for at most 600 frames until the level becomes the field; the message below
        // gives the position and state if that never happens.
        for (int i = 0; i < 600 && !"野外".equals(GameHarness.get("levelName")); i++) {
            GameHarness.frames(1);
        }
        GameHarness.release(GameHarness.DOWN);
        Actor p = (Actor) GameHarness.get("player");
        assertEquals("reached from " + p.x + "," + p.y + " in state " + GameHarness.state(), "野外", GameHarness.get("levelName"));
        GameHarness.finishScript(30000);
        assertEquals(16, ((Integer) GameHarness.read(GameScreen.class, "mapWidth")).intValue());
        assertEquals("the player enters the field where w2.s puts him, tile (8, 2)", 2, ((Actor) GameHarness.get("player")).y / 16);
    }

    private static void walk(int key, int frames) {
        GameHarness.hold(key);
        GameHarness.frames(frames);
        GameHarness.release(key);
        // Two frames after the release let the stop take effect before callers read positions.
        GameHarness.frames(2);
    }

    private static int x() {
        return ((Actor) GameHarness.get("player")).x;
    }

    private static int camera() {
        return ((Integer) GameHarness.read(GameScreen.class, "cameraX")).intValue();
    }
}
