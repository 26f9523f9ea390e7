/*
 * Saves and loads through the system menu on one started game. Each test first goes to the map
 * with toMap, saves through systemMenu(1) and pick, and loads through systemMenu(2) and load or
 * through the title's extraMenu. Slots are kept in record stores named sg and the slot number,
 * each save in record 1. The tests have no fixed order, so none relies on another's saves, and the
 * slot-3 test deletes its store at the end. The last test runs main in two child JVMs that share a
 * file-based record store under a fresh home, apart from this JVM's slots.
 */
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
 * from the title; the save record, the slot names and a missing slot.
 */
public class SaveTest {
    @BeforeClass
    public static void startGame() {
        GameHarness.start();
    }

    @Test
    public void savedSlotLoadsBackTheMapTileGoldBagsQuestLinesAndRecipes() {
        GameHarness.toMap();
        String at = GameHarness.tile();
        GameHarness.systemMenu(1);
        GameHarness.pick("saveSlotMenu", 1);
        GameHarness.idle();
        // The default slot name is the level name followed by the tile in parentheses.
        assertEquals("青石村(" + at + ")", BattleUtil.defaultSaveNames[1]);
        GameHarness.walk(GameHarness.LEFT, 2);
        assertTrue(!at.equals(GameHarness.tile()));
        int[][] bag = (int[][]) GameHarness.get("itemBag");
        int gold = ((Integer) GameHarness.get("gold")).intValue();
        int items = bag[0][1];
        boolean recipe = Flags.recipeLearned[0];
        // Gold, the first bag count, recipe 0 and the first quest line are changed after saving,
        // so the load must restore each of them.
        GameHarness.set("gold", Integer.valueOf(gold + 99));
        bag[0][1] = items + 5;
        Flags.recipeLearned[0] = !recipe;
        ((String[]) GameHarness.get("taskLines"))[0] = "";
        GameHarness.systemMenu(2);
        GameHarness.load("loadSlotMenu", 1);
        assertEquals(at, GameHarness.tile());
        assertEquals("青石村", GameHarness.get("levelName"));
        assertEquals(gold, ((Integer) GameHarness.get("gold")).intValue());
        assertEquals(items, ((int[][]) GameHarness.get("itemBag"))[0][1]);
        assertEquals(recipe, Flags.recipeLearned[0]);
        assertEquals("主线：去村子北边见村长。", ((String[]) GameHarness.get("taskLines"))[0]);
        // After the load the party is back to one hero.
        assertEquals(1, ((java.util.Vector) GameHarness.get("party")).size());
    }

    @Test
    public void aLoadedGameSavesTheSameRecordAndTheSceneScript() throws Exception {
        GameHarness.toMap();
        GameHarness.systemMenu(1);
        GameHarness.pick("saveSlotMenu", 0);
        GameHarness.idle();
        GameHarness.systemMenu(2);
        GameHarness.load("loadSlotMenu", 0);
        GameHarness.systemMenu(1);
        // Saves slot 0, loads it, then saves the loaded game to slot 3, so equal records in sg0
        // and sg3 show that a load and a save round-trip the record byte for byte.
        GameHarness.pick("saveSlotMenu", 3);
        GameHarness.idle();
        assertEquals("the scene script, not a talk script", "/s1.s", GameHarness.get("subtitleText"));
        assertArrayEquals(record("sg0"), record("sg3"));
    }

    @Test
    public void aSceneWhoseNameIsChineseLoadsBackTheGoldAndTile() {
        GameHarness.toMap();
        // Runs a scene script with a non-ASCII name; after the load, subtitleText holds that
        // script's path.
        GameHarness.runScript("/村口.s");
        GameHarness.walk(GameHarness.UP, 1);
        String at = GameHarness.tile();
        int gold = ((Integer) GameHarness.get("gold")).intValue();
        GameHarness.systemMenu(1);
        GameHarness.pick("saveSlotMenu", 1);
        GameHarness.idle();
        GameHarness.set("gold", Integer.valueOf(gold + 7));
        GameHarness.walk(GameHarness.UP, 1);
        GameHarness.systemMenu(2);
        GameHarness.load("loadSlotMenu", 1);
        assertEquals("/村口.s", GameHarness.get("subtitleText"));
        assertEquals(gold, ((Integer) GameHarness.get("gold")).intValue());
        assertEquals(at, GameHarness.tile());
    }

    @Test
    public void aSlotThatLostItsRecordSaysTheSaveFailedAndLoadsBackToTheTitle() throws Exception {
        GameHarness.toMap();
        RecordStore rs = RecordStore.openRecordStore("sg3", true);
        // Adding two records gives ids 1 and 2; deleting 1 leaves a store that exists but has no
        // record 1, which is where a save is kept.
        rs.addRecord(new byte[1], 0, 1);
        rs.addRecord(new byte[1], 0, 1);
        rs.deleteRecord(1);
        rs.closeRecordStore();
        GameHarness.walk(GameHarness.LEFT, 1);
        GameHarness.systemMenu(2);
        String name = GameHarness.grid("loadSlotMenu").itemNames[3];
        // Three SOFT_RIGHTs back out of the load list and the system menu to the map.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.systemMenu(1);
        GameHarness.pick("saveSlotMenu", 3);
        // The save into the broken store fails with the message 保存失败 and leaves the slot's name as
        // it was.
        assertEquals("保存失败", ((String[]) GameHarness.read(GameScreen.class, "messages"))[0]);
        GameHarness.systemMenu(2);
        assertEquals("the slot keeps its name", name, GameHarness.grid("loadSlotMenu").itemNames[3]);
        GameHarness.pick("loadSlotMenu", 3);
        // Loading the broken slot ends at the title, state 3, without starting a partly loaded
        // game.
        assertEquals("no half-loaded game: the title", 3, GameHarness.state());
        RecordStore.deleteRecordStore("sg3");
    }

    @Test
    public void slotNamesListFourSaveSlotsAndTheAutosaveOnLoad() {
        GameHarness.toMap();
        GameHarness.systemMenu(1);
        String[] save = GameHarness.grid("saveSlotMenu").itemNames;
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(26, GameHarness.state());
        GameHarness.pick("systemMenu", 2);
        String[] load = GameHarness.grid("loadSlotMenu").itemNames;
        // Four save slots, and a fifth load entry for the autosave, listed last.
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
        GameHarness.toMap();
        String at = GameHarness.tile();
        GameHarness.systemMenu(2);
        // Slot 2 holds no save in this JVM, since the child runs keep theirs elsewhere, so the
        // load returns to the system menu and the game stays where it was.
        GameHarness.pick("loadSlotMenu", 2);
        assertEquals("back in the system menu", 26, GameHarness.state());
        assertTrue(GameHarness.grid("systemMenu").isActive());
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(11, GameHarness.state());
        assertEquals(at, GameHarness.tile());
        GameHarness.systemMenu(5);
        GameHarness.title(1);
        // Entry 2 of extraMenu is the empty slot; taking it from the title leaves the title at
        // state 3.
        GameHarness.pick("extraMenu", 2);
        assertEquals(3, GameHarness.state());
        GameHarness.toMap();
        // A new game begins on tile 9,17, which the child runs expect as well.
        assertEquals("a new game starts on its own tile", "9,17", GameHarness.tile());
    }

    @Test
    public void continueFromTheTitlePutsTheGameBackOnTheSavedTile() {
        GameHarness.toMap();
        GameHarness.walk(GameHarness.UP, 2);
        String at = GameHarness.tile();
        GameHarness.systemMenu(1);
        GameHarness.pick("saveSlotMenu", 1);
        GameHarness.idle();
        GameHarness.systemMenu(5);
        assertEquals("back to title", 3, GameHarness.state());
        GameHarness.title(1);
        // title(1) opens the continue list, state 4, which offers the saved slots.
        assertEquals(4, GameHarness.state());
        GameHarness.load("extraMenu", 1);
        assertEquals(at, GameHarness.tile());
        assertEquals("青石村", GameHarness.get("levelName"));
    }

    @Test
    public void aSaveLastsToTheNextStart() throws Exception {
        // The timestamp gives each run an empty store, so the first child writes slot 2 fresh.
        File home = new File("target/rms-" + System.currentTimeMillis());
        assertEquals("SAVED 青石村(9,17)", run(home, "save"));
        assertEquals("AT 青石村 9,17", run(home, "continue"));
    }

    /** Runs main below in a new JVM whose record store is kept in files under home. */
    private static String run(File home, String step) throws Exception {
        // The child uses this JVM's java and class path, runs main below, and merges stderr into
        // the output read here.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Drms=file",
            "-Duser.home=" + home.getAbsolutePath(), "-cp", System.getProperty("java.class.path"), "SaveTest", step)
            .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        String result = null;
        // Keeps the last SAVED or AT line; if the child prints neither, the result stays null and
        // the assertion fails.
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
                GameHarness.toMap();
                GameHarness.systemMenu(1);
                GameHarness.pick("saveSlotMenu", 2);
                GameHarness.idle();
                // The printed name is the default slot name, checked in the parent.
                System.out.println("SAVED " + BattleUtil.defaultSaveNames[2]);
            } else {
                GameHarness.title(1);
                GameHarness.load("extraMenu", 2);
                System.out.println("AT " + GameHarness.get("levelName") + " " + GameHarness.tile());
            }
        } finally {
            // The host's threads would keep the JVM alive, also after a failure.
            System.out.flush();
            System.exit(0);
        }
    }

    private static byte[] record(String store) throws Exception {
        // false opens only an existing store, so a slot never saved makes the test throw.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        return b;
    }
}
