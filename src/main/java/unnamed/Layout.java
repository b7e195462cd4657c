package unnamed;

/**
 * One map entry group: tile points that share a list of commands.
 */
public final class Layout
{
	private final Object[] points;
	private final Object[] commands;

	public Layout(final Object[] points, final Object[] commands) {
		this.points = points;
		this.commands = commands;
	}

	/** The commands when (x, y) is one of the points, else null. */
	public final Object[] find(final int x, final int y) {
		for (int i = 0; i < this.points.length; ++i) {
			final short[] point = (short[])this.points[i];
			if (point[0] == x && point[1] == y) {
				return this.commands;
			}
		}
		return null;
	}
}
