/*
 * Runs cmds.s once in the setup, the way a trigger would, after recording the gold, potion count,
 * hero 0's experience, cameraY and the elder with his y. The tests only read the resulting game
 * state and change nothing, so their order does not matter. GameHarness.seen is cleared just
 * before the script, so it holds only the states shown while the script ran.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 8: the interpreter's commands, run by a test script (test resources, co.pak/cmds.s) on
 * the first map the way a trigger runs one.
 */
public class ScriptTest {
    /**
     * Values from before the script, against which the tests measure its changes.
     */
    private static int gold, potions, exp, cameraY;
    /**
     * The elder actor, kept so that its position and facing can be read after the script moved
     * him.
     */
    private static Actor elder;
    private static int elderY;

    @BeforeClass
    public static void runTheScript() {
        GameHarness.start();
        GameHarness.frames(25);
        GameHarness.toMap();
        gold = ((Integer) GameHarness.get("gold")).intValue();
        potions = count(0);
        exp = ((int[]) GameHarness.get("expCurrent"))[0];
        cameraY = ((Integer) GameHarness.read(GameScreen.class, "cameraY")).intValue();
        elder = unit("村长");
        elderY = elder.y;
        GameHarness.seen.clear();
        GameHarness.runScript("/cmds.s");
    }

    @Test
    public void variablesConditionsAndJumps() {
        // Script variables are looked up by name in resourceNames; ark101 holds ark100 times 3,
        // which gives 15.
        assertEquals("ark100 * 3", 15, value("ark101"));
        assertEquals("a true condition jumps", 0, value("ark102"));
        assertEquals("= jumps", 0, value("ark103"));
        assertEquals("a false condition without a label skips to <", 0, value("ark104"));
        assertEquals("the choice menu stores the chosen row", 0, value("ark105"));
        assertEquals("^ paid and ran its first script", 1, value("ark106"));
        assertEquals("a remainder by zero is 0", 0, value("ark107"));
        assertEquals("a condition without an operator is false", 1, value("ark108"));
    }

    @Test
    public void goldItemsEquipmentSkillsRecipesQuestsAndTheParty() {
        // The script adds 100 gold and then pays 50, a net gain of 50.
        assertEquals("+100, then 50 paid", gold + 50, ((Integer) GameHarness.get("gold")).intValue());
        assertEquals("3 potions in, 1 out", potions + 2, count(0));
        boolean sword = false;
        int[][] equipment = (int[][]) GameHarness.get("equipBag");
        for (int i = 0; i < equipment.length; i++) {
            // Any equipment row with id 2 counts as the sword being in the bag.
            sword |= equipment[i][0] == 2;
        }
        assertTrue("equipment 2 is in the bag", sword);
        byte[] skills = ((byte[][]) GameHarness.get("skillIds"))[0];
        boolean heal = false, forgotten = true;
        for (int i = 0; i < skills.length; i++) {
            heal |= skills[i] == 13;
            // forgotten stays true only if no slot still holds skill 2.
            forgotten &= skills[i] != 2;
        }
        assertTrue("skill 13 learned", heal);
        assertTrue("skill 2 learned and forgotten", forgotten);
        assertTrue(Flags.recipeLearned[0]);
        assertEquals("找到村长", ((String[]) GameHarness.get("taskLines"))[1]);
        Vector party = (Vector) GameHarness.read(GameScreen.class, "party");
        // Party index 1 holds hero id 1, so hero 1 joined before hero 2.
        assertEquals("hero 1 joined before hero 2", 1, ((Actor) party.elementAt(1)).id);
        // 苏瑶 is no longer among the map's actors.
        assertEquals(null, unit("苏瑶"));
    }

    @Test
    public void hpMpExpAndRevive() {
        // baseAttack is read as current HP and maxHp as the limit; hero 0 ends 10 below full.
        int[] hp = (int[]) GameHarness.read(GameScreen.class, "baseAttack");
        int[] max = (int[]) GameHarness.read(GameScreen.class, "maxHp");
        assertEquals(max[0] - 10, hp[0]);
        assertEquals("] restores hero 1", max[1], hp[1]);
        assertEquals(exp + 5, ((int[]) GameHarness.get("expCurrent"))[0]);
    }

    @Test
    public void screensEncountersAndWalks() {
        int[] screens = {22, 23, 24, 29, 38, 50, 51, 62};
        for (int i = 0; i < screens.length; i++) {
            // The states are stored boxed, so each lookup boxes the number.
            assertTrue("state " + screens[i] + " showed", GameHarness.seen.contains(new Integer(screens[i])));
        }
        assertEquals("the camera panned back", cameraY, ((Integer) GameHarness.read(GameScreen.class, "cameraY")).intValue());
        assertEquals("the wait's end sets the picture mode back", 0, ((Integer) GameHarness.get("menuDepth")).intValue());
        assertEquals(6, ((Integer) GameHarness.get("shakeCount")).intValue());
        assertTrue(((Boolean) GameHarness.get("randomEncounters")).booleanValue());
        assertEquals(6, ((int[]) GameHarness.get("entryFirst"))[0]);
        // One tile is 16 pixels.
        assertEquals("the elder walked one tile down", elderY + 16, elder.y);
        assertEquals("then faces down", 1, elder.direction);
        assertEquals(4, elder.kind);
        Actor merchant = unit("商人");
        assertEquals(80, merchant.x);
        assertEquals(80, merchant.y);
        assertFalse("the villager was removed", unit("村民") != null);
        assertEquals("the player walked one tile left", 128, ((Actor) GameHarness.get("player")).x);
    }

    /**
     * Throws AssertionError with the name when the script never set the variable.
     */
    private static int value(String name) {
        for (int i = 0; i < GameScreen2.resourceNames.length; i++) {
            if (GameScreen2.resourceNames[i].equals(name)) {
                return GameScreen2.resourceValues[i];
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Returns the count in the first row holding the item, or 0 when no row does.
     */
    private static int count(int item) {
        int[][] bag = (int[][]) GameHarness.get("itemBag");
        for (int i = 0; i < bag.length; i++) {
            if (bag[i][0] == item) {
                return bag[i][1];
            }
        }
        return 0;
    }

    /**
     * Returns the first actor with the given name, or null when none is on the map.
     */
    private static Actor unit(String name) {
        Vector actors = (Vector) GameHarness.read(GameScreen.class, "actors");
        for (int i = 0; i < actors.size(); i++) {
            if (name.equals(((Actor) actors.elementAt(i)).name)) {
                return (Actor) actors.elementAt(i);
            }
        }
        return null;
    }
}
