package unnamed;

/**
 * The player's control of an actor on the map. ScriptRunner drives the other actors.
 */
public class CommandHandler
{
	/** Direction steps: 0 up, 1 right, 2 down, 3 left. */
	static final int[] DX = { 0, 1, 0, -1 };
	static final int[] DY = { -1, 0, 1, 0 };
	/** Keys 2, 5, 3 and 4 walk in directions 0, 1, 2 and 3. */
	private static final int[] KEYS = { 2, 5, 3, 4 };
	public GameEngine game;
	private boolean walked;

	public CommandHandler(final GameEngine game) {
		this.game = game;
	}

	/** The actor on the tile (column, row), other than exclude; null when none. */
	final Actor actorAt(final int column, final int row, final Actor exclude) {
		final java.util.Vector actors = this.game.currentMap.mapObjects;
		for (int i = 0; i < actors.size(); ++i) {
			final Actor other = (Actor)actors.elementAt(i);
			if (other != exclude && (other.x + other.stepX + 8) >> 4 == column && (other.y + other.stepY + 8) >> 4 == row) {
				return other;
			}
		}
		return null;
	}

	/** True when the tile ahead is inside the map, free on the collision layer, and no solid actor stands there. */
	public boolean canRun(final Actor actor, final int direction) {
		final int column = (actor.x >> 4) + DX[direction];
		final int row = (actor.y >> 4) + DY[direction];
		if (column < 0 || row < 0 || column >= actor.mapWidth || row >= actor.mapHeight || actor.collision[row * actor.mapWidth + column] != 0) {
			return false;
		}
		final Actor other = this.actorAt(column, row, actor);
		return other == null || other.free;
	}

	/** Reads the keys when nothing locks the player: walk a tile, talk, or open the save menu. */
	public void runCommands(final Actor actor) {
		if (this.walked) {
			this.walked = false;
			this.game.stepped(actor);
		}
		if (!actor.isPlayer || this.game.lockCount > 0 || this.game.pauseCount > 0 || !this.game.messageBox.isClosed() || this.game.isBusy()) {
			actor.setState((byte)0);
			return;
		}
		for (int direction = 0; direction < 4; ++direction) {
			if (Game.isHeld(KEYS[direction])) {
				actor.turn(direction);
				if (this.canRun(actor, direction)) {
					if (actor.state != 1) {
						actor.setState((byte)1);
					}
					actor.moveType = (byte)direction;
					actor.moveCount = 16;
					this.walked = true;
				}
				else {
					actor.setState((byte)0);
				}
				return;
			}
		}
		actor.setState((byte)0);
		if (Game.isHeld(6)) {
			Game.clearInput();
			final Actor other = this.actorAt((actor.x >> 4) + DX[actor.facing], (actor.y >> 4) + DY[actor.facing], actor);
			if (other != null && other.trigger != null) {
				other.turn((actor.facing + 2) % 4);
				this.game.startTrigger(other.trigger, false);
			}
			return;
		}
		if (Game.isHeld(0) || Game.isHeld(1)) {
			Game.clearInput();
			this.game.currentMap.setMenuOpen(true);
		}
	}
}
