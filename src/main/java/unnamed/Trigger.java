package unnamed;

/**
 * A first-in first-out list: scripts, battle units, messages and drops.
 */
public final class Trigger
{
	public int size;
	private Object[] items;

	public Trigger(final int capacity) {
		this.items = new Object[capacity > 0 ? capacity : 1];
	}

	public final void add(final Object item) {
		if (this.size == this.items.length) {
			final Object[] grown = new Object[this.size * 2];
			System.arraycopy(this.items, 0, grown, 0, this.size);
			this.items = grown;
		}
		this.items[this.size++] = item;
	}

	public final Object get(final int index) {
		return this.items[index];
	}

	/** Takes the first entry off; null when empty. */
	public final Object poll() {
		if (this.size == 0) {
			return null;
		}
		final Object first = this.items[0];
		System.arraycopy(this.items, 1, this.items, 0, --this.size);
		this.items[this.size] = null;
		return first;
	}

	public final void clear() {
		while (this.size > 0) {
			this.items[--this.size] = null;
		}
	}
}
