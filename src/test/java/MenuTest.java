/*
 * Drives the field menu and the shops by key presses on one new game. The setup starts the game,
 * clears its opening with idle() and runs bag.s to fill the bags. The tests are named a to h, so
 * name order runs them in that sequence; each opens a page through menu() or shop() and returns to
 * the map with leave() or idle(). Bags and stats carry over from test to test, so each test
 * measures its counts against values it reads first. Game fields are read and set by name through
 * GameHarness, and private GameScreen methods are called through call().
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 10 to 14: the field menu (status, items, quest items and log, equipment and gems, skills,
 * crafting) and the shops, on a new game whose bags the test script /tm.pak/bag.s fills. The
 * tests share that game and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Short names for the keys; BACK is the right soft key and MENU the left one, which opens the
     * field menu.
     */
    private static final int F = GameHarness.FIRE, UP = GameHarness.UP, DOWN = GameHarness.DOWN,
        RIGHT = GameHarness.RIGHT, BACK = GameHarness.SOFT_RIGHT, MENU = GameHarness.SOFT_LEFT;

    @BeforeClass
    public static void newGameWithFilledBags() {
        GameHarness.start();
        GameHarness.frames(25);
        // After the splash frames, fire takes the title's current entry, the new game; idle() then
        // runs its opening to the map.
        GameHarness.press(F);
        idle();
        script("/tm.pak", "/bag.s");
        idle();
    }

    @Test
    public void a_statusPagePagesThroughTheParty() {
        menu(0);
        assertEquals(34, GameHarness.state());
        assertEquals(0, num("pageHero"));
        assertEquals("the new game starts at level 1", 1, ints("dropCounts")[0]);
        GameHarness.screen();
        // The party has two heroes here, so RIGHT moves to page 1 and a second RIGHT wraps back to
        // 0.
        GameHarness.press(RIGHT);
        assertEquals("苏瑶's page", 1, num("pageHero"));
        GameHarness.press(RIGHT);
        assertEquals("wraps to the first", 0, num("pageHero"));
        leave();
    }

    @Test
    public void b_itemUsedOnAHeroAndAnotherDiscarded() {
        script("/tm.pak", "/hurt.s");
        idle();
        // baseAttack is read as current HP in these tests; hurt.s lowers it first so that a potion
        // has room to heal.
        int hp = ints("baseAttack")[0];
        int potions = count("itemBag", 0);
        menu(1);
        assertEquals("生命药水      X" + potions, grid("equipList").itemNames[0]);
        press(F, F, F); // the potion, use, 林风
        // One potion heals 60 and takes one from item 0's stack.
        assertEquals(hp + 60, ints("baseAttack")[0]);
        assertEquals(potions - 1, count("itemBag", 0));
        GameHarness.press(F);
        assertEquals(27, GameHarness.state());
        ((boolean[]) GameHarness.get("aliveFlags2"))[1] = true;
        int suHp = ints("baseAttack")[1];
        press(F, F, DOWN, F); // the potion, use, 苏瑶 fallen
        assertEquals("no potion is spent on a fallen hero", potions - 1, count("itemBag", 0));
        assertEquals(suHp, ints("baseAttack")[1]);
        assertEquals(27, GameHarness.state());
        ((boolean[]) GameHarness.get("aliveFlags2"))[1] = false;
        // Discarding the whole stack of item 1 removes its row, leaving a list of one entry.
        press(DOWN, F, DOWN, F, F); // 法力药水, discard, yes
        assertEquals(0, count("itemBag", 1));
        assertEquals(1, grid("equipList").itemNames.length);
        leave();
    }

    @Test
    public void c_questItemsAndQuestLog() {
        menu(5);
        assertEquals(33, GameHarness.state());
        assertEquals("山贼的信1个", grid("helpPanel").itemNames[0]);
        // The description panel holds quest text 2, wrapped at width 85 by the same wrapText the
        // game uses.
        assertArrayEquals(GameScreen2.wrapText(GameScreen2.textLines7[2], 85), (String[]) GameHarness.get("descLines"));
        // BACK leaves the item list, RIGHT moves to the log entry and fire opens it as state 61.
        press(BACK, RIGHT, F);
        assertEquals(61, GameHarness.state());
        assertEquals("主线：去村子北边见村长。", ((String[]) GameHarness.get("mainQuests"))[0]);
        assertEquals("支线：买药。", ((String[]) GameHarness.get("sideQuests"))[0]);
        leave();
    }

    @Test
    public void d_gemSetIntoASocketThenEquippedWithPreviewAndUnequipped() {
        // Max HP, attack and agility2 of hero 0 before the armour, to compare against after
        // equipping and unequipping.
        int[] base = {ints("maxHp")[0], ints("attack")[0], ints("agility2")[0]};
        menu(1);
        press(RIGHT, F, F, F, F, F); // equipment tab, 皮甲, set gems, socket 1, 红玉, yes
        // 4 is the id of 红玉, whose gemBag count must fall to 0; it now sits at row 0, column 0 of
        // equipBagCounts.
        assertEquals("红玉 in socket 1", 4, ((int[][]) GameHarness.get("equipBagCounts"))[0][0]);
        assertEquals(0, count("gemBag", 4));
        // Two RIGHTs reach the gem tab, which the socketing has emptied.
        press(RIGHT, RIGHT);
        assertNull("an empty bag has no rows", GameHarness.get("equipStats"));
        assertEquals("没有物品", grid("equipList").itemNames[0]);
        press(BACK, RIGHT, RIGHT, F);
        assertEquals(28, GameHarness.state());
        GameHarness.screen();
        press(DOWN, DOWN, F, DOWN); // armour slot, 皮甲
        // describeStat and statColor are private and reached through call() with a stat row;
        // 0x00ff00 marks a stat that the armour raises, and 0 a stat it leaves unchanged.
        assertEquals("120 + 皮甲 20 + 红玉 30", String.valueOf(base[0] + 50), call("describeStat", 0));
        assertEquals(0x00ff00, ((Integer) call("statColor", 0)).intValue());
        assertEquals("MP is unchanged", 0, ((Integer) call("statColor", 1)).intValue());
        press(F, F);
        // Equipping adds 50 max HP, 5 attack and 5 agility2, the armour and its gem together.
        assertArrayEquals(new int[] {base[0] + 50, base[1] + 5, base[2] + 5},
            new int[] {ints("maxHp")[0], ints("attack")[0], ints("agility2")[0]});
        assertEquals("皮甲", grid("equipListMenu").itemNames[2]);
        press(DOWN, DOWN, F, F, F); // armour slot, unequip, yes
        assertArrayEquals(base, new int[] {ints("maxHp")[0], ints("attack")[0], ints("agility2")[0]});
        // Unequipping returns the stats to base, and the armour row still holds gem 4.
        assertEquals("the gem comes back with the armour", 4, ((int[][]) GameHarness.get("equipBagCounts"))[0][0]);
        leave();
    }

    @Test
    public void e_skillsListedHealingSkillUsedAndOneForgotten() {
        script("/tm.pak", "/hurt.s");
        idle();
        // defenseValues is read as current MP here.
        int hp = ints("baseAttack")[0], mp = ints("defenseValues")[0];
        menu(2);
        assertEquals(45, GameHarness.state());
        assertArrayEquals(new String[] {"猛击  1级", "治疗术  1级", "无", "无", "无"}, grid("skillMenu2").itemNames);
        GameHarness.screen();
        press(DOWN, F, F, BACK); // 治疗术, use, back from the hero choice
        assertEquals("back on the skill page", 45, GameHarness.state());
        press(F, F, F); // 治疗术, use, 林风
        // Healing adds getMapTile4(1, 5) plus levelBonus(1) times getMapTile4(1, 6) to HP, and
        // costs getMapTile4(1, 3) plus the bonus times getMapTile4(1, 4) in MP.
        int bonus = BattleUtil.levelBonus(1);
        assertEquals(hp + GameScreen2.getMapTile4(1, 5) + bonus * GameScreen2.getMapTile4(1, 6), ints("baseAttack")[0]);
        assertEquals(mp - GameScreen2.getMapTile4(1, 3) - bonus * GameScreen2.getMapTile4(1, 4), ints("defenseValues")[0]);
        // Forgetting the skill in slot 0 is refused, so its id stays 0.
        press(F, F, DOWN, F); // 猛击 in slot 0, forget
        assertEquals("slot 0 stays", 0, ((byte[][]) GameHarness.get("skillIds"))[0][0]);
        press(F, DOWN, F, DOWN, F, F); // 治疗术, forget, yes
        // Forgetting 治疗术 empties slot 1, stored as -1 and shown as 无.
        assertEquals(-1, ((byte[][]) GameHarness.get("skillIds"))[0][1]);
        assertEquals("无", grid("skillMenu2").itemNames[1]);
        leave();
    }

    @Test
    public void f_learnedRecipeCraftedThroughTheOverlay() {
        int potions = count("itemBag", 0);
        menu(4);
        assertEquals(59, GameHarness.state());
        assertEquals("生命药水", grid("craftMenu").itemNames[0]);
        // minCraft is the number of crafts the materials allow; two 药草 give 1.
        assertEquals("two 药草 make one craft", 1, num("minCraft"));
        press(F, F);
        assertEquals(58, GameHarness.state());
        BattleOverlay overlay = (BattleOverlay) GameHarness.get("effectLayer");
        GameHarness.press(F);
        // Fire stops the overlay; the wait ends as soon as the state leaves 58, with a five-second
        // limit.
        GameHarness.waitFor("the overlay to stop", new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.state() != 58;
            }
        }, 5000);
        assertEquals(0, count("listF", 3));
        // The potions gained equal the overlay's result at the index where it stopped, so the
        // check holds wherever it stopped.
        assertEquals(potions + overlay.results[overlay.selection], count("itemBag", 0));
        // If the craft leaves a message up rather than the crafting page, state 59, one fire
        // clears it.
        if (GameHarness.state() != 59) {
            GameHarness.press(F);
        }
        // With the 药草 spent, crafting again shows message state 22 and never opens the overlay.
        press(F);
        assertEquals("材料不足: no overlay", 22, GameHarness.state());
        GameHarness.press(F);
        leave();
    }

    @Test
    public void g_shopsBuyAndSellItemsAndEquipmentForGold() {
        int gold = num("gold"), potions = count("itemBag", 0);
        shop(0);
        // UP raises the quantity one step per press, so three presses buy 3 potions at 30 each, 90
        // gold.
        press(F, UP, UP, UP, F); // 生命药水, quantity 3
        assertEquals(gold - 3 * 30, num("gold"));
        assertEquals(potions + 3, count("itemBag", 0));
        GameHarness.press(BACK);
        shop(1);
        press(DOWN, DOWN, F, F); // 布帽, yes
        // 布帽 costs 50, so gold is down 90 + 50 = 140 in all.
        assertEquals(gold - 90 - 50, num("gold"));
        assertTrue(count("equipBag", 3) > 0);
        GameHarness.press(BACK);
        shop(2);
        press(F, UP, UP, F); // 生命药水 ×2 at 30 / 4
        // Selling pays a quarter of the price with integer division: two potions at 30 / 4 = 7
        // each return 14, leaving gold − 126, and potions end 3 − 2 = 1 higher.
        assertEquals(gold - 140 + 2 * 7, num("gold"));
        assertEquals(potions + 1, count("itemBag", 0));
        GameHarness.press(BACK);
        shop(3);
        String[] names = grid("sellMenu").itemNames;
        // Moves down to the row named 布帽, wherever it falls in the sell list.
        for (int i = 0; !"布帽".equals(names[i]); i++) {
            GameHarness.press(DOWN);
        }
        press(F, F);
        // 布帽 sells for 50 / 4 = 12, so gold ends 126 − 12 = 114 below the start.
        assertEquals(gold - 126 + 50 / 4, num("gold"));
        assertEquals(0, count("equipBag", 3));
        GameHarness.press(BACK);
        idle();
    }

    @Test
    public void h_stacksStopAt99AndTheShopSellsNoMore() {
        script("/tm.pak", "/full.s");
        GameHarness.waitForState(22, 5000);
        assertEquals("该物品已达上限", ((String[]) GameHarness.get("messages"))[0]);
        idle();
        // Counts rows that hold item 0; exactly one means full.s merged its potions into a single
        // stack capped at 99.
        int rows = 0;
        int[][] bag = (int[][]) GameHarness.get("itemBag");
        for (int i = 0; i < bag.length; i++) {
            rows += bag[i][0] == 0 ? 1 : 0;
        }
        assertEquals("one stack", 1, rows);
        assertEquals(99, count("itemBag", 0));
        int gold = num("gold");
        shop(0);
        // With the stack at 99, UP leaves the quantity at 0, and buying shows the limit message
        // and leaves gold unchanged.
        press(F, UP);
        assertEquals(0, num("quantity"));
        GameHarness.press(F);
        assertEquals("该物品已达上限", ((String[]) GameHarness.get("messages"))[0]);
        press(F, BACK);
        assertEquals(gold, num("gold"));
        idle();
    }

    private static void script(String pak, String name) {
        AppHost.battle.openText(new PakFile(pak), name);
        // Two frames let the interpreter take up the script before the caller goes on.
        GameHarness.frames(2);
    }

    /** Presses through messages and dialogue until the map is idle. */
    private static void idle() {
        GameHarness.waitFor("the idle map", new GameHarness.Condition() {
            public boolean holds() {
                int s = GameHarness.state();
                // Each poll presses fire on states 21, 22 and 62, which moves talks and messages
                // along. The map counts as idle only at state 11 with scriptState 5.
                if (s == 21 || s == 22 || s == 62) {
                    GameHarness.press(F);
                }
                return s == 11 && GameScreen2.scriptState == 5;
            }
        }, 20000);
    }


    /** Opens the field menu and its entry. */
    private static void menu(int entry) {
        GameHarness.press(MENU);
        // Entries used: 0 status, 1 items, 2 skills, 4 crafting, 5 quest items.
        for (int i = 0; i < entry; i++) {
            GameHarness.press(RIGHT);
        }
        GameHarness.press(F);
    }

    /** Back to the field menu, then to the map. */
    private static void leave() {
        GameHarness.press(BACK);
        assertEquals(25, GameHarness.state());
        GameHarness.press(BACK);
        assertEquals(11, GameHarness.state());
    }

    /** Talks to the merchant and picks the entry of his menu: buy items, equipment, sell items, equipment. */
    private static void shop(int entry) {
        script("/c1.pak", "/shop.s");
        GameHarness.waitForState(29, 5000);
        for (int i = 0; i < entry; i++) {
            GameHarness.press(DOWN);
        }
        GameHarness.press(F);
        // Entries 0 to 3 open states 39 to 42 in the same order.
        GameHarness.waitForState(new int[] {39, 40, 41, 42}[entry], 5000);
    }

    private static void press(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            GameHarness.press(keys[i]);
        }
    }

    private static int num(String field) {
        return ((Integer) GameHarness.get(field)).intValue();
    }

    private static int[] ints(String field) {
        return (int[]) GameHarness.get(field);
    }

    private static ItemGrid grid(String field) {
        return (ItemGrid) GameHarness.get(field);
    }

    /** The count of the item in a bag, or for the equipment bag the number of rows holding it. */
    private static int count(String bag, int id) {
        int[][] rows = (int[][]) GameHarness.get(bag);
        int n = 0;
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][0] == id) {
                // Column 0 of a row is the id; outside the equipment bag, column 1 is the count.
                n += bag.equals("equipBag") ? 1 : rows[i][1];
            }
        }
        return n;
    }

    private static Object call(String method, int arg) {
        try {
            Method m = GameScreen.class.getDeclaredMethod(method, new Class[] {int.class});
            m.setAccessible(true);
            return m.invoke(AppHost.battle, new Object[] {new Integer(arg)});
        } catch (Exception e) {
            // Reflection errors become unchecked, so the test fails with the cause.
            throw new RuntimeException(e);
        }
    }
}
