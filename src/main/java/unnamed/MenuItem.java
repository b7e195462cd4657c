package unnamed;

/**
 * One entry of a menu: an item, a skill or a plain label.
 */
public final class MenuItem
{
	public int id;
	public byte count;
	public String name;
	public String description;
	public short targetType;
	/** power, effect id, cost */
	public short[] params;
	/** The menu opened when chosen; -1 none, greyed in battle. */
	public byte menuFlag;

	public MenuItem(final int id, final byte count, final String name, final String description, final short targetType, final short[] params, final Byte menuFlag) {
		this.id = id;
		this.count = count;
		this.name = name;
		this.description = description;
		this.targetType = targetType;
		this.params = params;
		this.menuFlag = menuFlag == null ? 0 : menuFlag.byteValue();
	}
}
