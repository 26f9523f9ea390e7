/*
 * Drives the running game through GameHarness key presses and frame steps to check four things:
 * the system menu's settings page, going back to the title from it, its help page, and hiding and
 * showing the display during a message. A single game is started once for the whole class, so the
 * tests share its state. Each test begins with toMap, and the settings and help tests press the
 * right soft key until they are back on the map, so the next test also starts from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 16, 17 and 19: settings, back to the title from the system menu, and hide and show. */
public class SystemMenuTest {
    @BeforeClass
    public static void startGame() {
        GameHarness.start();
    }

    @Test
    public void settingsChangeThePanelColourAndResetRestoresIt() {
        GameHarness.toMap();
        GameHarness.systemMenu(3);
        assertEquals(60, GameHarness.state());
        // DOWN selects the row that RIGHT then changes, which is red. Two frames after the release
        // let the last change settle before red is read.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.hold(GameHarness.RIGHT);
        GameHarness.frames(3);
        GameHarness.release(GameHarness.RIGHT);
        GameHarness.frames(2);
        int red = GameScreen2.redComponent;
        // Red starts at 134 and rises in steps of 8, to 142, 150 and so on. How many steps happen
        // depends on key timing, so the check tests the step size instead of a fixed value.
        assertTrue("right raises red in steps of 8", red > 134 && (red - 134) % 8 == 0);
        GameHarness.frames(3);
        assertEquals("release stops the change", red, GameScreen2.redComponent);
        // This is the pixel at row 100, column 60 of the 240-wide screen. 0x86 is 134, so with red
        // at 150 the expected opaque colour is 0xff968686, with green and blue left alone.
        assertEquals("the panel shows it", 0xff000000 | red << 16 | 0x8686, GameHarness.screen()[100 * 240 + 60]);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.hold(GameHarness.LEFT);
        // Thirty frames is more than enough to take green from 134 to 0, so an exact 0 shows that
        // the value stops at zero.
        GameHarness.frames(30);
        GameHarness.release(GameHarness.LEFT);
        assertEquals("left lowers green down to 0", 0, GameScreen2.greenComponent);
        // Option 4 of the options menu puts alpha back to 178 and each colour back to 134.
        GameHarness.pick("optionsMenu", 4);
        assertEquals(178, GameScreen2.alphaComponent);
        assertEquals(134, GameScreen2.redComponent);
        assertEquals(134, GameScreen2.greenComponent);
        assertEquals(134, GameScreen2.blueComponent);
        // The first right soft key returns to state 26. The next two back out to the map, as the
        // same two presses in the help test end in state 11.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(26, GameHarness.state());
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.press(GameHarness.SOFT_RIGHT);
    }

    @Test
    public void backToTitleFromTheSystemMenuAndANewGameAgain() {
        GameHarness.toMap();
        // Gold is raised first, so the later check proves that a new game does not carry it over.
        GameHarness.set("gold", Integer.valueOf(999));
        GameHarness.systemMenu(5);
        assertEquals(3, GameHarness.state());
        assertNotNull("the title art", GameHarness.get("imageBackground"));
        GameHarness.toMap();
        assertEquals("青石村", GameHarness.get("levelName"));
        assertEquals("9,17", GameHarness.tile());
        assertEquals("the start script's gold alone", 50, ((Integer) GameHarness.get("gold")).intValue());
    }

    @Test
    public void hidingDuringAMessageKeepsTheStateAndShowingGoesOn() {
        GameHarness.toMap();
        GameHarness.systemMenu(1);
        GameHarness.pick("saveSlotMenu", 0);
        assertEquals("the saved message", 22, GameHarness.state());
        // The counters are read before hiding, so the checks below see exactly one hide and one
        // show.
        int hides = ((Integer) GameHarness.get("hideCount")).intValue();
        int shows = ((Integer) GameHarness.get("showCount")).intValue();
        Display display = Display.getDisplay(AppHost.instance);
        // Making an empty Form current takes the game off screen, and three frames let the hide
        // notification arrive.
        display.setCurrent(new Form(""));
        GameHarness.frames(3);
        assertEquals(hides + 1, ((Integer) GameHarness.get("hideCount")).intValue());
        assertEquals((byte) 22, GameHarness.get("savedScreenState"));
        display.setCurrent(AppHost.battle);
        GameHarness.frames(3);
        assertEquals(shows + 1, ((Integer) GameHarness.get("showCount")).intValue());
        // FIRE still dismisses the saved message, which shows that the hide and show kept it.
        GameHarness.press(GameHarness.FIRE);
        assertEquals("the message still returns to the map", 11, GameHarness.state());
    }

    @Test
    public void helpFromTheSystemMenuScrollsAndGoesBackToIt() {
        GameHarness.toMap();
        GameHarness.systemMenu(4);
        assertEquals(6, GameHarness.state());
        GameHarness.press(GameHarness.DOWN);
        // A negative offset after one DOWN shows that the page moved.
        assertTrue("down scrolls the page", ((Integer) GameHarness.get("creditScroll")).intValue() < 0);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals("back to the system menu", 26, GameHarness.state());
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(11, GameHarness.state());
    }
}
