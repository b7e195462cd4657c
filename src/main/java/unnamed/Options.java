package unnamed;

/**
 * The game's settings and tables.
 */
public final class Options
{
	/** Action codes of the title entries, ascending. */
	public static final int[] titles = { 1, 2, 3, 7, 9, 10, 11, 12 };
	public static String[] titleNames;
	/** The submenu each title entry opens; -1 none. */
	public static int[] titleMenus;
	/** The action code of each title entry. */
	public static int[] titleActions;
	public static final String aboutText = "关于\n这是一个在手机上玩的角色扮演游戏。\n\n勇者从一个小镇出发，在野外与怪物战斗，积累经验，学会新的技能。\n\n操作\n方向键或2、4、6、8：移动与选择。\n5键：确认、对话、翻页。\n左软键：确认；在地图上打开存档菜单。\n右软键：取消、返回。\n\n战斗\n攻击：选择一个敌人攻击。\n魔法：消耗法力使用技能。\n物品：使用背包中的物品。\n逃跑：在可以逃跑的战斗中离开。\n*键：自动攻击，再按一次恢复手动。\n#键：自动逃跑，再按一次恢复手动。\n\n成长\n战斗胜利后获得经验和金钱，经验足够时升级，体力法力全满。\n某些等级会领悟新的技能。\n\n图像与音乐为占位内容。";
	public static final String helpText = "帮助\n新游戏：从头开始冒险。\n继续游戏：读取三个存档之一。\n音量设置：关闭、较小或较大。\n网络设置：直连或代理。\n\n地图\n和面对的人按5键对话。\n走到地图的出口会进入另一张地图。\n在可以存档的地图上按软键打开存档菜单，选择存档位后确定。\n第二和第三个存档位需要开启。\n\n野外\n在野外行走会遇到敌人。\n战斗失败会回到标题画面。\n\n战斗\n战斗信息显示在下方，按5键翻页。\n轮到队员时选择攻击、魔法、物品或逃跑，再选择目标。\n法力不足的技能不能使用。\n\n本页用上下键翻动，5键或取消键关闭。";
	/** A loopback address: the game links nowhere outside this machine. */
	public static final String link = "http://127.0.0.1/";
	public static final boolean paymentsEnabled = true;
	public static final boolean slotLock = true;
	public static final boolean expBonusEnabled = true;
	public static final boolean levelCapEnabled = true;
	public static final int revivePrice = 2;
	public static final int breakPrice = 4;
	public static final int slotPrice = 2;
	/** Once this much has been spent, offers are granted without payment. */
	public static final int spendingCap = 30;
	public static final int reviveItem = 92;
	public static final String[] paymentTexts = {
		"队伍全灭。支付信息费2元可就地复活，体力法力全满。",
		"已达消费额上限，无需付费。",
		"角色已达5级上限。支付信息费4元可突破到10级。",
		"角色已达10级上限。支付信息费4元可突破到15级。",
		"角色已达15级上限。支付信息费4元可永久突破等级上限。",
		"突破成功，等级上限提高到10级。",
		"突破成功，等级上限提高到15级。",
		"突破成功，等级上限已解除。",
		"该存档位尚未开启。支付信息费2元开启。"
	};
	/** Levels a member stops at until flags 2, 3 and 4 lift them. */
	public static final int[] levelCaps = { 5, 10, 15 };
	/**
	 * One table per member: the first level it covers, then eight values per level: the
	 * experience to the next level and the gains of stats 2, 4, 6, 7, 8, 0xC and 0xA.
	 */
	public static int[][] levelTables;
	/** Per member id: pairs of level and skill id. */
	public static final short[][] skillsByLevel = { {}, { 2, 61, 3, 62 }, { 2, 63 } };

	public static void init() {
		final String[] names = { "", "新游戏", "继续游戏", "音量设置", "", "", "", "网络设置", "", "关于", "更多游戏", "退出游戏", "帮助" };
		titleNames = new String[titles.length];
		titleMenus = new int[titles.length];
		titleActions = new int[titles.length];
		for (int i = 0; i < titles.length; ++i) {
			final int code = titles[i];
			titleNames[i] = names[code];
			titleMenus[i] = code == 2 ? 1 : code == 3 ? 3 : code == 7 ? 4 : code == 9 ? 2 : code == 12 ? 5 : -1;
			titleActions[i] = code;
		}
		levelTables = new int[2][];
		for (int member = 0; member < 2; ++member) {
			final int[] table = new int[1 + 20 * 8];
			table[0] = 1;
			for (int level = 1; level <= 20; ++level) {
				final int row = (level - 1) * 8 + 1;
				table[row] = 10 * level * level;
				table[row + 1] = 12 + member * 2;
				table[row + 2] = 4 + member * 3;
				table[row + 3] = 3 - member;
				table[row + 4] = 1;
				table[row + 5] = 2;
				table[row + 6] = 1;
				table[row + 7] = 1;
			}
			levelTables[member] = table;
		}
	}
}
