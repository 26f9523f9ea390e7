/*
 * Starts the game, steps left until iconFrame is 4, the title's last entry, then holds fire and
 * expects AppHost.instance to be null.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 3: the title's last entry ends the MIDlet. */
public class QuitTest {
    @Test
    public void quitDestroysTheMidlet() {
        GameHarness.start();
        GameHarness.frames(25);
        while (((Integer) GameHarness.get("iconFrame")).intValue() != 4) {
            GameHarness.press(GameHarness.LEFT);
        }
        GameHarness.hold(GameHarness.FIRE);
        assertNull("notifyDestroyed ran and the MIDlet is gone", AppHost.instance);
    }
}
