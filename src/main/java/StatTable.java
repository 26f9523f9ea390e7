/**
 * What the monsters drop after a won battle, one row per monster kind from kind 6 on (row =
 * kind - 6). Row [k][0] lists (item id, chance) pairs and [k][1] (equipment id, chance) pairs; a
 * chance is in hundredths of a percent, 10000 being always.
 */
final class StatTable {
    static final int[][][] rewards = {
        {{3, 5000, 0, 2000}, {}},       // 6 slime: herb, HP potion
        {{3, 3000, 4, 500}, {3, 1000}}, // 7 wolf: herb, ruby; cloth hat
        {{4, 5000}, {4, 3000}},         // 8 bandit chief: ruby; amulet
    };
}
