/*
 * Drives the title through the shared GameHarness game: the splash runs its frames, then iconFrame
 * serves as the title's current choice among five entries. Both tests wait 25 frames and move to
 * the entry they need, so neither depends on the other's end position, and each returns to the
 * title, state 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1 and 2: the splash, the title menu and its help and about pages. */
public class StartTest {
    @BeforeClass
    public static void startGame() {
        GameHarness.start();
    }

    @Test
    public void splashLeadsToTheTitleWhoseFiveEntriesWrapWithLeftAndRight() {
        assertTrue("the splash ran its 50 frames", ((Integer) GameHarness.get("frame")).intValue() > 50);
        assertNotNull("the title art is loaded", GameHarness.get("imageBackground"));
        GameHarness.frames(25);
        int first = choice();
        // Five RIGHT presses from any entry step (first + i) % 5, ending back on the first.
        for (int i = 1; i <= 5; i++) {
            GameHarness.press(GameHarness.RIGHT);
            assertEquals((first + i) % 5, choice());
        }
        while (choice() != 0) {
            GameHarness.press(GameHarness.RIGHT);
        }
        // LEFT from entry 0 wraps to 4, the last entry.
        GameHarness.press(GameHarness.LEFT);
        assertEquals("left wraps from the first entry to the last", 4, choice());
    }

    @Test
    public void helpAndAboutPagesScrollAndGoBack() {
        GameHarness.frames(25);
        while (choice() != 2) {
            GameHarness.press(GameHarness.RIGHT);
        }
        // Entry 2 opens the help page, state 6.
        GameHarness.press(GameHarness.FIRE);
        assertEquals(6, GameHarness.state());
        assertTrue(((String[]) GameHarness.get("creditLines")).length > 0);
        GameHarness.press(GameHarness.DOWN);
        int scrolled = ((Integer) GameHarness.get("creditScroll")).intValue();
        // DOWN moves creditScroll below 0, and UP brings it back to 0.
        assertTrue("down scrolls the page", scrolled < 0);
        GameHarness.press(GameHarness.UP);
        assertEquals(0, ((Integer) GameHarness.get("creditScroll")).intValue());
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(3, GameHarness.state());

        // From the title, one RIGHT moves to entry 3, which opens the about page.
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("about", 7, GameHarness.state());
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(3, GameHarness.state());
    }

    private static int choice() {
        return ((Integer) GameHarness.get("iconFrame")).intValue();
    }
}
