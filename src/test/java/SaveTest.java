import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 15: save to a slot and load it back, also after the game is started again, and continue
 * from the title; the save record, the slot names and a missing slot. Its static helpers walk the
 * menus for the other system-menu tests too.
 */
public class SaveTest {
    @BeforeClass
    public static void startGame() {
        GameHarness.start();
    }

    @Test
    public void savedSlotLoadsBackTheMapTileGoldBagsQuestLinesAndRecipes() {
        toMap();
        String at = tile();
        systemMenu(1);
        pick("saveSlotMenu", 1);
        idle();
        assertEquals("青石村(" + at + ")", BattleUtil.defaultSaveNames[1]);
        walk(GameHarness.LEFT, 2);
        assertTrue(!at.equals(tile()));
        int[][] bag = (int[][]) GameHarness.get("itemBag");
        int gold = ((Integer) GameHarness.get("gold")).intValue();
        int items = bag[0][1];
        boolean recipe = Flags.recipeLearned[0];
        GameHarness.set("gold", Integer.valueOf(gold + 99));
        bag[0][1] = items + 5;
        Flags.recipeLearned[0] = !recipe;
        ((String[]) GameHarness.get("taskLines"))[0] = "";
        systemMenu(2);
        load("loadSlotMenu", 1);
        assertEquals(at, tile());
        assertEquals("青石村", GameHarness.get("levelName"));
        assertEquals(gold, ((Integer) GameHarness.get("gold")).intValue());
        assertEquals(items, ((int[][]) GameHarness.get("itemBag"))[0][1]);
        assertEquals(recipe, Flags.recipeLearned[0]);
        assertEquals("主线：去村子北边见村长。", ((String[]) GameHarness.get("taskLines"))[0]);
        assertEquals(1, ((java.util.Vector) GameHarness.get("party")).size());
    }

    @Test
    public void aLoadedGameSavesTheSameRecordAndTheSceneScript() throws Exception {
        toMap();
        systemMenu(1);
        pick("saveSlotMenu", 0);
        idle();
        systemMenu(2);
        load("loadSlotMenu", 0);
        systemMenu(1);
        pick("saveSlotMenu", 3);
        idle();
        assertEquals("the scene script, not a talk script", "/s1.s", GameHarness.get("subtitleText"));
        assertArrayEquals(record("sg0"), record("sg3"));
    }

    @Test
    public void slotNamesListFourSaveSlotsAndTheAutosaveOnLoad() {
        toMap();
        systemMenu(1);
        String[] save = grid("saveSlotMenu").itemNames;
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(26, GameHarness.state());
        pick("systemMenu", 2);
        String[] load = grid("loadSlotMenu").itemNames;
        assertEquals(4, save.length);
        assertEquals(5, load.length);
        assertTrue(load[4].startsWith("自动：青石村("));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(11, GameHarness.state());
    }

    @Test
    public void aMissingSlotLeavesTheGameOrTheTitleAsItWas() {
        toMap();
        String at = tile();
        systemMenu(2);
        pick("loadSlotMenu", 2);
        assertEquals("back in the system menu", 26, GameHarness.state());
        assertTrue(grid("systemMenu").isActive());
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(11, GameHarness.state());
        assertEquals(at, tile());
        systemMenu(5);
        title(1);
        pick("extraMenu", 2);
        assertEquals(3, GameHarness.state());
    }

    @Test
    public void continueFromTheTitlePutsTheGameBackOnTheSavedTile() {
        toMap();
        walk(GameHarness.UP, 2);
        String at = tile();
        systemMenu(1);
        pick("saveSlotMenu", 1);
        idle();
        systemMenu(5);
        assertEquals("back to title", 3, GameHarness.state());
        title(1);
        assertEquals(4, GameHarness.state());
        load("extraMenu", 1);
        assertEquals(at, tile());
        assertEquals("青石村", GameHarness.get("levelName"));
    }

    @Test
    public void aSaveLastsToTheNextStart() throws Exception {
        File home = new File("target/rms-" + System.currentTimeMillis());
        assertEquals("SAVED 青石村(9,17)", run(home, "save"));
        assertEquals("AT 青石村 9,17", run(home, "continue"));
    }

    /** Runs main below in a new JVM whose record store is kept in files under home. */
    private static String run(File home, String step) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Drms=file",
            "-Duser.home=" + home.getAbsolutePath(), "-cp", System.getProperty("java.class.path"), "SaveTest", step)
            .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        String result = null;
        for (String line = out.readLine(); line != null; line = out.readLine()) {
            if (line.startsWith("SAVED") || line.startsWith("AT")) {
                result = line;
            }
        }
        p.waitFor();
        return result;
    }

    /** One start of the game: "save" a new game to slot 2, or "continue" it from the title. */
    public static void main(String[] args) {
        try {
            GameHarness.start();
            if (args[0].equals("save")) {
                toMap();
                systemMenu(1);
                pick("saveSlotMenu", 2);
                idle();
                System.out.println("SAVED " + BattleUtil.defaultSaveNames[2]);
            } else {
                title(1);
                load("extraMenu", 2);
                System.out.println("AT " + GameHarness.get("levelName") + " " + tile());
            }
        } finally {
            // The host's threads would keep the JVM alive, also after a failure.
            System.out.flush();
            System.exit(0);
        }
    }

    private static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        return b;
    }

    /** From the title, a new game up to the first map; from the map, nothing. */
    static void toMap() {
        if (GameHarness.state() == 3) {
            title(0);
        }
        idle();
    }

    /** Picks a title menu entry. */
    static void title(int entry) {
        GameHarness.frames(25);
        while (((Integer) GameHarness.get("iconFrame")).intValue() != entry) {
            GameHarness.press(GameHarness.RIGHT);
        }
        GameHarness.press(GameHarness.FIRE);
    }

    /** Waits until the map (or the world map) takes keys, paging through messages on the way. */
    static void idle() {
        long end = System.currentTimeMillis() + 30000;
        while (!((GameHarness.state() == 11 || GameHarness.state() == 57)
                && ((Integer) GameHarness.get("scoreBest")).intValue() == 5)) {
            int s = GameHarness.state();
            if (s == 21 || s == 22 || s == 62) {
                GameHarness.press(GameHarness.FIRE);
            } else if (s == 24) {
                GameHarness.press(GameHarness.SOFT_RIGHT);
            }
            assertTrue("stuck in state " + s, System.currentTimeMillis() < end);
            GameHarness.sleep(50);
        }
    }

    /** From the map: the field menu's system entry, then the given system menu entry. */
    static void systemMenu(int entry) {
        idle();
        GameHarness.press(GameHarness.SOFT_LEFT);
        pick("chooseMenu", 7);
        assertEquals(26, GameHarness.state());
        pick("systemMenu", entry);
    }

    static ItemGrid grid(String name) {
        return (ItemGrid) GameHarness.get(name);
    }

    /** Moves the menu's selection to index and confirms it. */
    static void pick(String menu, int index) {
        ItemGrid g = grid(menu);
        for (int i = 0; i < 20 && g.getSelectedIndex() != index; i++) {
            GameHarness.press(g.columns > 1 ? GameHarness.RIGHT : GameHarness.DOWN);
        }
        assertEquals(index, g.getSelectedIndex());
        GameHarness.press(GameHarness.FIRE);
    }

    /** Picks a saved slot and waits until its scene has been replayed. */
    static void load(String menu, int slot) {
        pick(menu, slot);
        GameHarness.waitForState(19, 5000);
        idle();
    }

    /** Holds a direction for the frames that the player takes to cross the given tiles. */
    static void walk(int key, int tiles) {
        GameHarness.hold(key);
        GameHarness.frames(tiles * 4);
        GameHarness.release(key);
        GameHarness.frames(2);
    }

    /** The player's tile, "column,row", taken at the centre of its collision box. */
    static String tile() {
        Actor p = (Actor) GameHarness.get("player");
        return ((p.x + p.boxX + p.boxWidth / 2) >> 4) + "," + ((p.y + p.boxY + p.boxHeight / 2) >> 4);
    }
}
