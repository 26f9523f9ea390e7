/**
 * The game's fixed texts: hero names, menu labels, the help, about and ending texts, the default
 * save-slot names and the battle shop list. Every member is read-only except
 * {@link #defaultSaveNames}, which loadNames fills in place from the record store.
 */
final class BattleUtil {
    /** The six party members, indexed by hero id 0..5. The first letters of 0..2 mark equipment wearers. */
    static final String[] heroNames = {"林风", "苏瑶", "石勇", "柳烟", "秦昊", "小蛮"};

    /** Confirm menus: index 0 confirms. */
    static final String[] yesNoOptions = {"是", "否"};

    /** Field menu captions, one per icon of /gm.png. */
    static final String[] menuLabels = {"状态", "物品", "技能", "装备", "合成", "任务物品", "任务", "系统"};

    /** Bag tab titles: items, equipment, materials, gems. */
    static final String[] categoryNames = {"道具", "装备", "材料", "宝石"};

    /** Actions for an item: use (then pick a hero), discard, back. */
    static final String[] itemActions = {"使用", "丢弃", "返回"};

    /** Actions for equipment with sockets: sockets, discard, back. */
    static final String[] socketEquipActions = {"镶嵌", "丢弃", "返回"};

    /** Actions for equipment without sockets, materials and gems: discard, back. */
    static final String[] discardActions = {"丢弃", "返回"};

    /** Actions for a learned skill: use (then pick a hero), forget, back. */
    static final String[] skillActions = {"使用", "遗忘", "返回"};

    /** System menu: back, save, load, settings, help, back to the title. */
    static final String[] systemMenuItems = {"返回游戏", "保存进度", "读取进度", "界面设置", "游戏帮助", "回到标题"};

    /** Settings rows: the panel colour's alpha, red, green and blue, then reset. */
    static final String[] settingsItems = {"透明度", "红色", "绿色", "蓝色", "恢复默认"};

    /** Battle commands: attack, skill, defend, item, escape, shop. */
    static final String[] commandLabels = {"攻击", "技能", "防御", "道具", "逃跑", "商店"};

    /** Item ids sold in battle; the price is item column 3. */
    static final int[] battleShopItems = {0, 1};

    /** One label per entry of {@link #battleShopItems}. */
    static final String[] battleShopLabels = {"生命药水", "法力药水"};

    /**
     * Save-slot names: slots 0 to 3, then the autosave slot 4. loadNames overwrites them with the
     * saved names.
     */
    static final String[] defaultSaveNames = {"空", "空", "空", "空", "自动：空"};

    /** The help page (title menu and system menu). */
    static final String helpText =
        "操作说明\n"
        + "方向键或2、4、6、8键：行走，选择。\n"
        + "5键或确定键：对话，调查，确认。\n"
        + "左软键：打开菜单。\n"
        + "右软键：返回。\n"
        + "#键：休息。\n"
        + "菜单\n"
        + "状态：查看伙伴的等级、生命、法力和各项属性。\n"
        + "物品：使用或丢弃道具，查看任务物品，为装备镶嵌宝石。\n"
        + "技能：查看伙伴学会的技能，在野外使用治疗技能，或遗忘不需要的技能。\n"
        + "装备：为伙伴穿戴或卸下武器、防具和饰品，右侧会显示属性的变化。\n"
        + "合成：学会配方后，用材料合成新的物品，按5键停下指针。\n"
        + "任务：查看当前的主线和支线任务。\n"
        + "系统：保存、读取进度，调整界面颜色，查看帮助，回到标题。\n"
        + "战斗\n"
        + "行动条涨满的伙伴可以行动：攻击、技能、防御、道具、逃跑或商店。\n"
        + "击败所有敌人即可获胜，获得经验、金钱和战利品。\n"
        + "全员倒下则战斗失败。";

    /** The about page (title menu). */
    static final String aboutText =
        "关于\n"
        + "这是一款角色扮演游戏。\n"
        + "带领伙伴们走遍各地，与人交谈，完成任务，在战斗中成长。\n"
        + "收集材料合成物品，为装备镶嵌宝石，让队伍变得更强。\n"
        + "旅途中会遇到各种各样的人，\n"
        + "有的需要帮助，有的心怀恶意。\n"
        + "打开菜单可以随时查看任务，\n"
        + "别忘了经常保存进度。\n"
        + "商人那里可以买到药水和装备，\n"
        + "也可以把用不到的东西卖掉。\n"
        + "祝您旅途愉快！";

    /** The ending scroll. */
    static final String endingText =
        "风波终于平息。\n"
        + "山贼散去，\n"
        + "山路重归安宁。\n"
        + "青石村的炊烟，\n"
        + "又在清晨升起。\n"
        + "村长站在村口，\n"
        + "望着远方的群山。\n"
        + "苏瑶回到药庐，\n"
        + "继续为乡亲们\n"
        + "采药治病。\n"
        + "石勇扛起铁锤，\n"
        + "在铁匠铺里\n"
        + "打造新的农具。\n"
        + "林风背起行囊，\n"
        + "再次踏上旅途。\n"
        + "山的那一边，\n"
        + "还有更多的人\n"
        + "需要帮助。\n"
        + "他会一直走下去，\n"
        + "直到天涯海角。\n"
        + "伙伴们各自\n"
        + "踏上归途，\n"
        + "而这段旅程的记忆，\n"
        + "将永远留在\n"
        + "他们心中。\n"
        + "感谢您的游玩！";

    /** The battle item list highlights item id: its description shows in the caption line. */
    static void previewItem(int id) {
        GameScreen.currentText = GameScreen2.textLines7[id];
    }

    /**
     * How many times a skill's per-level columns (costs 4 and 6, effects 6 and 8) are added at a
     * skill level (uses / 30): none at level 1, the skill as learned, and one more each level.
     */
    static int levelBonus(int level) {
        return level > 1 ? level - 1 : 0;
    }

    /**
     * Resolves a skill or an item as its animation ends, for handleState to apply in state 53
     * (side 0: the party member at activeSlots[0], an item when currentId is 999) or 55 (side 1:
     * the monster at critical[0], skill level pendingTarget). A skill moves HP by column 5 plus
     * levelBonus times column 6 and MP by columns 7 and 8, an item by its columns 4 and 5. On the
     * actor's own side (enemyPhase, heroPhase) that heals; on the other side it is taken, and it
     * always lands. The labels go where paint reads them: by kind for the party targets of an
     * area or of a monster, and for a lone item target; by slot otherwise.
     */
    static void resolveSkill(int side) {
        GameScreen game = AppHost.battle;
        int id = GameScreen.currentId;
        int hp;
        int mp;
        if (id == 999) {
            hp = GameScreen2.getMapTile3(GameScreen.selectedSkillId, 4);
            mp = GameScreen2.getMapTile3(GameScreen.selectedSkillId, 5);
        } else {
            int level = GameScreen.pendingTarget;
            if (side == 0) {
                // As in computeOffsets: the last slot holding the skill, or the level in damage.
                int kind = GameScreen.enemies2[GameScreen.activeSlots[0]].kind;
                int slot = 0;
                for (int i = 0; i < game.skillIds[kind].length; i++) {
                    if (game.skillIds[kind][i] == id) {
                        slot = i;
                    }
                }
                level = GameScreen.damage != 0 ? GameScreen.damage : GameScreen.skillPower[kind][slot] / 30;
            }
            int bonus = levelBonus(level);
            hp = GameScreen2.getMapTile4(id, 5) + bonus * GameScreen2.getMapTile4(id, 6);
            mp = GameScreen2.getMapTile4(id, 7) + bonus * GameScreen2.getMapTile4(id, 8);
        }
        boolean own = side == 0 ? game.enemyPhase : game.heroPhase;
        int targetSide = own ? side : 1 - side;
        Fighter[] targets = targetSide == 0 ? GameScreen.enemies2 : GameScreen.heroes;
        boolean all = GameScreen.allSelected;
        boolean byKind = id == 999 && !all || targetSide == 0 && (all || side == 1);
        String sign = own ? "+" : "-";
        for (int i = 0; i < GameScreen.itemNames.length; i++) {
            GameScreen.itemNames[i] = "";
            GameScreen.infoLabels[i] = "";
        }
        int chosen = side == 0 ? GameScreen.selectedIndex2 : GameScreen.focusIndex;
        for (int t = all ? 0 : chosen; t <= (all ? targets.length - 1 : chosen); t++) {
            int kind = targets[t].kind;
            if (all && (targetSide == 0 ? GameScreen.aliveFlags2[kind] : targets[t].selected)) {
                continue;
            }
            // Side 0 heals its own with the one amount at selectedIndex2; side 1 hurts by kind.
            int at = own ? (side == 0 ? GameScreen.selectedIndex2 : t) : (side == 0 ? t : kind);
            if (side == 0) {
                GameScreen.heroDamage[at] = hp;
                GameScreen.heroMpDamage[at] = mp;
            } else {
                GameScreen.enemyDamage[at] = hp;
                GameScreen.heroMpHeal[at] = mp;
            }
            GameScreen.deadLabels[at] = false;
            int label = byKind ? kind : t;
            GameScreen.itemNames[label] = hp == 0 ? "" : sign + hp;
            GameScreen.infoLabels[label] = mp == 0 ? "" : "法力" + sign + mp;
        }
    }

    /**
     * Resolves a plain attack, for handleState to apply in state 53 (side 0: the party member at
     * activeSlots[0] hits monster selectedIndex2) or 55 (side 1: the monster at critical[0] hits
     * party member focusIndex). It lands with the chance of the attacker's hit less the target's
     * dodge, and is a crit (flashing) with the chance of the attacker's crit, both in hundredths
     * of a percent. It takes attack less defence, at least 1, twice that on a crit; a party member
     * defending takes half.
     */
    static void resolveAttack(int side) {
        int attacker = side == 0 ? GameScreen.activeSlots[0] : GameScreen.critical[0];
        int target = side == 0 ? GameScreen.selectedIndex2 : GameScreen.focusIndex;
        int hurt = stat(side, attacker, 0) - stat(1 - side, target, 1);
        if (hurt < 1) {
            hurt = 1;
        }
        GameScreen.flashing = GameScreen2.chance(stat(side, attacker, 4));
        if (GameScreen.flashing) {
            hurt <<= 1;
        }
        boolean missed = !GameScreen2.chance(stat(side, attacker, 2) - stat(1 - side, target, 3));
        if (side == 0) {
            GameScreen.heroDamage[target] = hurt;
            GameScreen.heroMpDamage[target] = 0;
            GameScreen.deadLabels[target] = missed;
        } else {
            int kind = GameScreen.enemies2[target].kind;
            // The Defend command marks the party member's slot until its next turn.
            GameScreen.enemyDamage[kind] = GameScreen.aliveFlags[target] ? (hurt + 1) / 2 : hurt;
            GameScreen.heroMpHeal[kind] = 0;
            GameScreen.deadLabels[kind] = missed;
        }
    }

    /**
     * Stat n (0 attack, 1 defence, 2 hit, 3 dodge, 4 crit) of the fighter in slot unit of a side:
     * the hero tables for the party (side 0); for a monster (side 1) the Fighter fields read from
     * the mapLayer1 columns that setupLevel reads a hero's stats from (13, 15, 7, 9, 11).
     */
    private static int stat(int side, int unit, int n) {
        if (side == 0) {
            int[][] tables = {GameScreen.attack, GameScreen.agility2, GameScreen.hitRate,
                GameScreen.attackValues, GameScreen.critRate};
            return tables[n][GameScreen.enemies2[unit].kind];
        }
        Fighter f = GameScreen.heroes[unit];
        int[] stats = {f.evade, f.critical, f.speed, f.range, f.accuracy};
        return stats[n];
    }
}
