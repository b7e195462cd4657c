package unnamed;

/**
 * The palette name a map actor is given; actors keep it as it is.
 */
public final class Palette
{
	public final String name;

	public Palette(final String name) {
		this.name = name;
	}
}
