import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

/**
 * Starts the game the way a player does, in MicroEmulator without a window on a 240x320 screen,
 * presses keys and reads GameScreen's state. Each test class runs in its own JVM (see pom.xml),
 * so each gets a fresh game.
 */
final class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private GameHarness() {
    }

    /**
     * Starts AppHost in MicroEmulator and waits for the title menu. The record store is kept in
     * memory, or in files under user.home when the system property rms is "file".
     */
    static GameScreen start() {
        System.setProperty("java.awt.headless", "true");
        Thread host = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320",
                    "--rms", System.getProperty("rms", "memory"), "--appclassloader", "system", "AppHost"});
            }
        });
        host.setDaemon(true);
        host.start();
        waitFor("the title menu", new Condition() {
            public boolean holds() {
                return AppHost.battle != null && state() == 3;
            }
        }, 20000);
        return AppHost.battle;
    }

    /** States seen while finishScript ran. */
    static final java.util.Set seen = new java.util.HashSet();

    /**
     * Waits for the running script to end on the map, paging dialogues, messages and menus with
     * fire (a title card closes with the right soft key).
     */
    static void finishScript(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!(state() == 11 && GameScreen2.scriptState == 5 && !GameScreen2.paused)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("script still running (state " + state() + ")");
            }
            int s = state();
            seen.add(new Integer(s));
            if (s == 21 || s == 22 || s == 62 || s == 29) {
                press(FIRE);
            } else if (s == 24) {
                press(SOFT_RIGHT);
            }
            sleep(40);
        }
    }

    /** Runs a script of the common pak the way a trigger does, and pages it to its end. */
    static void runScript(String name) {
        AppHost.battle.openText(GameScreen.actorClass, name);
        finishScript(60000);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition c, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
            }
            sleep(20);
        }
    }

    static void waitForState(final int s, long millis) {
        waitFor("state " + s, new Condition() {
            public boolean holds() {
                return state() == s;
            }
        }, millis);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits the given number of game frames. */
    static void frames(int n) {
        final int target = AppHost.battle.frameCounter + n;
        waitFor(n + " frames", new Condition() {
            public boolean holds() {
                return AppHost.battle.frameCounter >= target;
            }
        }, 20000);
    }

    /** Presses and releases a key, then lets two frames pass. */
    static void press(int key) {
        hold(key);
        release(key);
        frames(2);
    }

    static void hold(int key) {
        AppHost.battle.keyPressed(key);
    }

    static void release(int key) {
        AppHost.battle.keyReleased(key);
    }

    static int state() {
        return ((Number) get("state")).intValue();
    }

    /** A GameScreen field by name, private ones included. */
    static Object get(String name) {
        return read(AppHost.battle, name);
    }

    static Object read(Object owner, String name) {
        try {
            Class c = owner instanceof Class ? (Class) owner : owner.getClass();
            while (true) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(owner instanceof Class ? null : owner);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                    if (c == null) {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Class c = GameScreen.class;
            Field f;
            try {
                f = c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                f = GameScreen2.class.getDeclaredField(name);
            }
            f.setAccessible(true);
            f.set(AppHost.battle, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Paints the screen into a 240x320 image and returns its pixels. */
    static int[] screen() {
        Image img = Image.createImage(240, 320);
        AppHost.battle.paint(img.getGraphics());
        int[] rgb = new int[240 * 320];
        img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    /** From the title, a new game up to the first map; from the map, nothing. */
    static void toMap() {
        if (GameHarness.state() == 3) {
            title(0);
            idle();
            parkVillager();
        }
        idle();
    }

    /**
     * The first map's villager wanders at random: back on his tile (6, 15) and standing still, he
     * cannot block the walks of the tests.
     */
    static void parkVillager() {
        java.util.Vector actors = (java.util.Vector) read(GameScreen.class, "actors");
        for (int i = 0; i < actors.size(); i++) {
            Actor a = (Actor) actors.elementAt(i);
            if ("村民".equals(a.name)) {
                a.walking = false;
                a.x = 6 * 16;
                a.y = 15 * 16;
            }
        }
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
                && ((Integer) GameHarness.get("scriptState")).intValue() == 5)) {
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
