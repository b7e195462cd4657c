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
	public static int[] titleIds;
	/** The action code of each title entry. */
	public static int[] screenToggles;
	public static final String aboutText = "关于\n这是一个在手机上玩的角色扮演游戏。\n\n操作：方向键或2、4、6、8移动，5键确认，软键打开菜单或取消。\n战斗中*键自动攻击，#键自动逃跑，再按一次恢复手动。\n\n图像与音乐为占位内容。";
	public static final String helpText = "帮助\n新游戏：从头开始冒险。\n继续游戏：读取存档。\n在可以存档的地图上按软键打开存档菜单。\n在野外行走会遇到敌人。\n战斗胜利获得经验、金钱和物品，升级时学会新技能。\n上下键翻动本页，5键或取消键关闭。";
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
	public static final short[][] skillsByLevel = { {}, { 2, 61, 3, 62 }, { 2, 62 } };

	public static void init() {
		final String[] names = { "", "新游戏", "继续游戏", "音量设置", "", "", "", "网络设置", "", "关于", "更多游戏", "退出游戏", "帮助" };
		titleNames = new String[titles.length];
		titleIds = new int[titles.length];
		screenToggles = new int[titles.length];
		for (int i = 0; i < titles.length; ++i) {
			final int code = titles[i];
			titleNames[i] = names[code];
			titleIds[i] = code == 2 ? 1 : code == 3 ? 3 : code == 7 ? 4 : code == 9 ? 2 : code == 12 ? 5 : -1;
			screenToggles[i] = code;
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
