/*
 * Drives battles by key presses through GameHarness and makes their outcome fixed by writing
 * GameScreen fields by reflection. One game runs for the whole class, started once in startGame;
 * each test then begins on the map through onTheMap. A test starts a battle with a script of the
 * main loader or of t.pak, or by walking the field. It sets agility, attack, hit rate and HP, then
 * picks commands with command(n). Between steps it waits on state numbers: 30 while a battle runs,
 * 11 on the map and 3 at the title. win and endBattle page the result texts until the state leaves
 * 30.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 9, the battle: random encounters on the first chapter's field, its bandit fight, the
 * commands, the monsters' turns and both ends; then the rules they rest on. The other battles are
 * scripts of src/test/resources/t.pak, opened the way the game opens a talk or trigger script.
 */
public class BattleTest {
    @BeforeClass
    public static void startGame() {
        GameHarness.start();
    }

    /** A new game on its first map; again after a lost battle went back to the title. */
    @Before
    public void onTheMap() {
        // State 3 is the title; a lost battle in an earlier test leaves the game there. Keys are
        // only checked once more than 25 frames have passed, and fire then picks the first title
        // entry, which starts a new game.
        if (GameHarness.state() == 3) {
            GameHarness.sleep(500);
            GameHarness.waitFor("the title's keys", new GameHarness.Condition() {
                public boolean holds() {
                    return AppHost.battle.frameCounter > 25;
                }
            }, 5000);
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.waitForState(11, 30000);
        // The tests use baseAttack as the heroes' HP array (see the loss test), so this gives the
        // hero full HP again.
        GameHarness.frames(10);
        ((int[]) GameHarness.get("baseAttack"))[0] = GameScreen.maxHp[0];
    }

    @Test
    public void randomEncountersOnTheFieldCanBeFledOrWonForExpGoldAndALevel() {
        field();
        int monsters = 3;
        // Keeps fleeing battles with three monsters until one comes with fewer; the assert allows
        // at most five such battles in a row.
        for (int battles = 0; monsters == 3; battles++) {
            assertTrue("a lone hero meets three monsters in one battle of twenty", battles < 5);
            walkIntoBattle();
            monsters = GameScreen.heroes.length;
            for (int i = 0; i < monsters; i++) {
                assertTrue("a monster of the spawn table", GameScreen.heroes[i].kind == 6 || GameScreen.heroes[i].kind == 7);
            }
            ((int[]) GameHarness.get("agility"))[0] = 400;
            for (int tries = 0; GameHarness.state() == 30; tries++) {
                assertTrue("a random battle is fled within 20 tries", tries < 20);
                command(4);
            }
            // scriptState 5 is the value the harness waits for when no script is running, so
            // fleeing returns straight to the map.
            assertEquals(5, scriptState());
        }

        walkIntoBattle();
        // Attack 300 and hit rate 20000 make each attack fell its monster in one hit, so the loop
        // below takes one turn per monster.
        GameScreen.attack[0] = 300;
        GameScreen.hitRate[0] = 20000;
        int gold = gold();
        int tiers = 0;
        int luck = 0;
        for (int i = 0; i < GameScreen.heroes.length; i++) {
            tiers += GameScreen.heroes[i].tier;
            luck += GameScreen.heroes[i].luck;
        }
        // The EXP this battle gives is exactly what the next level needs: level n needs n^3 + 2n^2 + 10.
        int level = ((int[]) GameHarness.get("dropCounts"))[0];
        ((int[]) GameHarness.get("expCurrent"))[0] = level * level * level + 2 * level * level + 10 - luck;
        for (int i = 0; i < GameScreen.heroes.length; i++) {
            command(0);
            // Monsters before index i have already fallen, so the target badge sits on monster i.
            assertTrue("the badge marks the first monster standing", GameScreen.heroes[i].showBadge);
            GameHarness.press(GameHarness.FIRE);
            waitForTurnOrEnd();
            assertTrue("its HP falls, it falls", GameScreen.heroes[i].health <= 0 && GameScreen.heroes[i].selected);
        }
        assertTrue(((String) GameHarness.get("battleTextA")).indexOf("经验：+" + luck) > 0);
        assertTrue(((String) GameHarness.get("battleTextB")).indexOf("得到金币：" + tiers) > 0);
        assertTrue(((String) GameHarness.get("battleTextC")).indexOf("升级至：" + (level + 1)) > 0);
        // The gold won equals the summed tier of the monsters.
        assertEquals(gold + tiers, gold());
        assertEquals(level + 1, ((int[]) GameHarness.get("dropCounts"))[0]);
        endBattle();
        assertEquals(11, GameHarness.state());
        assertEquals(5, scriptState());
    }

    @Test
    public void theBanditIsFoughtByScriptCannotBeFledAndHandsOverTheLetter() {
        field();
        int letters = count("materialCounts", 2);
        script(GameScreen.mainLoader, "/bandit.s");
        // Pages the bandit's talk until state 29; down and fire then choose its second entry,
        // which starts the fight.
        while (GameHarness.state() != 29) {
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        waitForBattle();
        assertEquals(8, GameScreen.heroes[0].kind);
        assertEquals(6, GameScreen.heroes[1].kind);
        ((int[]) GameHarness.get("agility"))[0] = 400;
        // Fleeing is tried with agility that made it work in the random battles. Staying in state
        // 30 with slot -1 shows the command was spent without ending the battle.
        command(4);
        assertEquals("a scripted battle cannot be fled", 30, GameHarness.state());
        assertEquals("the turn passed", -1, GameScreen.activeSlots[0]);
        win();
        // Material 2 is the letter; up to 100 presses page win.s until its count changes.
        for (int i = 0; count("materialCounts", 2) == letters; i++) {
            assertTrue("win.s gives the letter", i < 100);
            GameHarness.press(GameHarness.FIRE);
        }
        while (GameHarness.state() != 11) {
            GameHarness.press(GameHarness.FIRE);
        }
    }

    @Test
    public void aPlainAttackTakesDefenceCanMissAndCrits() {
        battle("/wolf.s");
        Fighter wolf = GameScreen.heroes[0];
        // With range 0 and critical 6, the four rows expect the following: a plain hit of attack
        // 20 takes 14 HP, a crit 28, a miss 0, and attack 1 still takes 1.
        wolf.range = 0;
        wolf.critical = 6;
        int[] attack = {20, 20, 20, 1};
        int[] hit = {10000, 10000, 0, 10000};
        int[] crit = {0, 10000, 0, 0};
        int[] expect = {14, 28, 0, 1};
        for (int i = 0; i < 4; i++) {
            GameScreen.attack[0] = attack[i];
            GameScreen.hitRate[0] = hit[i];
            GameScreen.critRate[0] = crit[i];
            int hp = wolf.health;
            command(0);
            GameHarness.press(GameHarness.FIRE);
            waitForTurnOrEnd();
            assertEquals("attack " + i, expect[i], hp - wolf.health);
            assertEquals("a miss shows 闪开", hit[i] == 0, GameScreen.deadLabels[0]);
            assertEquals("a crit flashes", crit[i] > 0, GameScreen.flashing);
        }
        win();
    }

    @Test
    public void monstersHitHalfAsHardWhileTheHeroDefendsAndALossRunsTheEndScript() {
        battle("/wolf.s");
        Fighter wolf = GameScreen.heroes[0];
        // Speed 20000 and accuracy 0 are set on the wolf before it may act; evade 30 is raised to
        // 500 later to end the battle in a loss.
        wolf.evade = 30;
        wolf.speed = 20000;
        wolf.accuracy = 0;
        GameScreen.agility2[0] = 10;
        GameScreen.attackValues[0] = 0;
        final int[] hp = (int[]) GameHarness.get("baseAttack");
        hp[0] = 100;
        command(2);
        assertTrue("defending marks the hero", GameScreen.aliveFlags[0]);
        ((int[]) GameHarness.get("agility"))[0] = 0;
        wolf.defense = 500;
        // The first hit falls on the defending hero: 30 less 10, halved, is 10, so 100 becomes 90.
        // With the defend mark cleared, the next hit takes the full 20.
        waitForHit(hp, 100);
        assertEquals("attack 30 less defence 10, halved", 90, hp[0]);
        GameScreen.aliveFlags[0] = false;
        waitForHit(hp, 90);
        assertEquals(70, hp[0]);

        wolf.evade = 500;
        waitForTurnOrEnd();
        assertFalse(((Boolean) GameHarness.get("battleWon")).booleanValue());
        endBattle();
        GameHarness.waitForState(22, 5000);
        assertTrue(((String[]) GameHarness.read(GameScreen.class, "messages"))[0].startsWith("战斗失败"));
        // Fire is held and released 200 ms apart while the loss message and end.s run to the
        // title.
        while (GameHarness.state() != 3) {
            GameHarness.hold(GameHarness.FIRE);
            GameHarness.release(GameHarness.FIRE);
            GameHarness.sleep(200);
        }
        assertFalse("end.s revives the hero", GameScreen.aliveFlags2[0]);
    }

    @Test
    public void skillsPayTheirLevelledCostAndItemsAndTheShopServeTheHero() {
        battle("/skill.s");
        int[] hp = (int[]) GameHarness.get("baseAttack");
        int[] mp = (int[]) GameHarness.get("defenseValues");
        mp[0] = 30;
        Fighter wolf = GameScreen.heroes[0];
        int wolfHp = wolf.health;
        command(1);
        assertEquals(31, GameHarness.state());
        ItemGrid list = (ItemGrid) GameHarness.get("messageBox");
        // Moves the skill list down until it selects skill id 2 of hero 0. The two fire presses
        // pick the skill, then its target.
        while (AppHost.battle.skillIds[0][list.getSelectedIndex()] != 2) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        // At level 3 the skill costs 8 + 2 x 2 = 12 MP, so 30 MP leaves 18.
        assertEquals("level 3: cost 8 + 2 x 2", 18, mp[0]);
        waitForTurnOrEnd();
        assertEquals("damage 35 + 2 x 8", 51, wolfHp - wolf.health);

        int gold = gold();
        int potions = count("itemBag", 0);
        // Command 5 opens the shop, state 103; one fire press buys item 0 for 30 gold.
        command(5);
        assertEquals(103, GameHarness.state());
        GameHarness.press(GameHarness.FIRE);
        assertEquals(gold - 30, gold());
        assertEquals(potions + 1, count("itemBag", 0));
        hp[0] = GameScreen.maxHp[0] - 20;
        // Command 3 opens the item list, state 32; the fire presses choose the potion and its
        // target. The potion heals 60, but the hero is only 20 short of maximum, so HP ends at the
        // maximum.
        command(3);
        assertEquals(32, GameHarness.state());
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        waitForTurnOrEnd();
        assertEquals("a potion heals 60, up to the maximum", GameScreen.maxHp[0], hp[0]);
        assertEquals(potions, count("itemBag", 0));
        win();
    }

    @Test
    public void aSecondHerosSelfSkillAgainstALoneMonsterServesTheHeroHerself() {
        script(new PakFile("/t.pak"), "/self.s");
        waitForBattle();
        ((int[]) GameHarness.get("agility"))[1] = 400;
        GameScreen.heroes[0].defense = 0;
        int[] mp = (int[]) GameHarness.get("defenseValues");
        mp[1] = 0;
        for (waitForTurnOrEnd(); GameScreen.activeSlots[0] != 1; waitForTurnOrEnd()) {
            command(2);
        }
        command(1);
        ItemGrid list = (ItemGrid) GameHarness.get("messageBox");
        while (AppHost.battle.skillIds[1][list.getSelectedIndex()] != 5) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        waitForTurnOrEnd();
        assertEquals("冥想 gives 苏瑶 20 MP", 20, mp[1]);
        win();
        // Running self.s again outside a battle makes the second hero leave, so the party holds
        // one member.
        script(new PakFile("/t.pak"), "/self.s");
        GameHarness.finishScript(10000);
        assertEquals("苏瑶 left again", 1, ((java.util.Vector) GameHarness.read(GameScreen.class, "party")).size());
    }

    /** The first chapter's field and its random encounters, past its title card the first time. */
    private static void field() {
        script(GameScreen.mainLoader, "/w2.s");
        // Steps one frame at a time, at most 500, until the map is idle with no script running.
        // Its title card, state 24, is closed with the right soft key.
        for (int i = 0; GameHarness.state() != 11 || scriptState() != 5; i++) {
            assertTrue("w2.s runs to its end", i < 500);
            if (GameHarness.state() == 24) {
                GameHarness.press(GameHarness.SOFT_RIGHT);
            }
            GameHarness.frames(1);
        }
    }

    /** A test battle against one level-1 wolf that does not act until the test lets it. */
    private static void battle(String name) {
        script(new PakFile("/t.pak"), name);
        waitForBattle();
        ((int[]) GameHarness.get("agility"))[0] = 400;
        // Defence 0 makes the wolf's HP loss in the tests match the attack values they set.
        GameScreen.heroes[0].defense = 0;
        waitForTurnOrEnd();
    }

    private static void script(PakFile pak, String name) {
        AppHost.battle.openText(pak, name);
        GameHarness.frames(3);
    }

    /** Walks left and right along the field's top row until a monster comes. */
    private static void walkIntoBattle() {
        int key = GameHarness.LEFT;
        // Turns every 20 frames so the walk stays on the top row; an encounter must come within
        // 900 frames.
        for (int i = 0; GameHarness.state() == 11; i++) {
            assertTrue("an encounter within 900 frames", i < 900);
            GameHarness.hold(key);
            GameHarness.frames(1);
            if (i % 20 == 19) {
                GameHarness.release(key);
                key = key == GameHarness.LEFT ? GameHarness.RIGHT : GameHarness.LEFT;
            }
        }
        GameHarness.release(key);
        waitForTurnOrEnd();
    }

    /** Waits until initBattle has built every table of the battle. */
    private static void waitForBattle() {
        GameHarness.waitFor("the battle", new GameHarness.Condition() {
            public boolean holds() {
                // enemyQueue stays null until the battle tables exist, so it marks that the battle
                // is ready.
                return GameHarness.read(GameScreen.class, "enemyQueue") != null;
            }
        }, 5000);
    }

    /** Waits for the party's command grid, or for the result texts. */
    private static void waitForTurnOrEnd() {
        GameHarness.waitFor("a party turn", new GameHarness.Condition() {
            public boolean holds() {
                // Also done when the state leaves 30, when battleActive holds, or when the command
                // grid in effect exists.
                return GameHarness.state() != 30 || battleOver() || GameHarness.get("effect") != null;
            }
        }, 20000);
    }

    private static void waitForHit(final int[] hp, final int from) {
        GameHarness.waitFor("a monster's hit", new GameHarness.Condition() {
            public boolean holds() {
                return hp[0] != from;
            }
        }, 20000);
    }

    /** Picks command n of the battle grid (0 attack ... 5 shop). */
    private static void command(int n) {
        // Pressing down is assumed to reach index n; the loop has no bound.
        waitForTurnOrEnd();
        ItemGrid grid = (ItemGrid) GameHarness.get("effect");
        while (grid.getSelectedIndex() != n) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
    }

    /** Attacks with a strong hero until the monsters fall, then reads the results away. */
    private static void win() {
        // Attack 999 and hit rate 20000 end each monster in one hit.
        GameScreen.attack[0] = 999;
        GameScreen.hitRate[0] = 20000;
        for (waitForTurnOrEnd(); !battleOver(); waitForTurnOrEnd()) {
            command(0);
            GameHarness.press(GameHarness.FIRE);
        }
        endBattle();
    }

    private static boolean battleOver() {
        // The waits treat a true battleActive as the end of the battle, with the result texts
        // showing.
        return ((Boolean) GameHarness.get("battleActive")).booleanValue();
    }

    private static void endBattle() {
        while (GameHarness.state() == 30) {
            GameHarness.press(GameHarness.FIRE);
        }
    }

    private static int scriptState() {
        return ((Number) GameHarness.get("scriptState")).intValue();
    }

    private static int gold() {
        return ((Integer) GameHarness.get("gold")).intValue();
    }

    /**
     * Bag rows are [item id, amount]; an item absent from the bag counts 0.
     */
    private static int count(String bagName, int item) {
        int[][] bag = (int[][]) GameHarness.get(bagName);
        for (int i = 0; i < bag.length; i++) {
            if (bag[i][0] == item) {
                return bag[i][1];
            }
        }
        return 0;
    }
}
