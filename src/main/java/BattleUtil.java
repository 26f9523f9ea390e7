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
    static final String[] defaultImage = {"攻击", "技能", "防御", "道具", "逃跑", "商店"};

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
        + "#键：休息。*键：整理装备。\n"
        + "战斗中轮到我方时选择攻击、技能、防御、道具、逃跑或商店，击败所有敌人即可获胜。";

    /** The about page (title menu). */
    static final String aboutText =
        "关于\n"
        + "这是一款角色扮演游戏。\n"
        + "带领伙伴们走遍各地，与人交谈，完成任务，在战斗中成长。\n"
        + "收集材料合成物品，为装备镶嵌宝石，让队伍变得更强。";

    /** The ending scroll. */
    static final String endingText =
        "风波终于平息。\n"
        + "伙伴们各自踏上归途，\n"
        + "而这段旅程的记忆，\n"
        + "将永远留在他们心中。\n"
        + "感谢您的游玩！";
}
