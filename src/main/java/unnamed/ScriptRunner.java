/*
 * Interprets an actor's queued commands, each a String array of a name and an argument.
 * runCommands applies instant commands and keeps reading: speeds, turns, states, triggers and the
 * engine's pause count. A wait or move command sets moveType and moveCount and returns, leaving
 * the rest of the queue for a later call. "over" restores overType and marks the actor finished,
 * which stops further reading. canRun allows every direction.
 */
package unnamed;

public final class ScriptRunner extends CommandHandler
{
	public ScriptRunner(final GameEngine gameEngine) {
		super(gameEngine);
	}

	public final boolean canRun(final Actor actor, final int direction) {
		return true;
	}

	public final void runCommands(final Actor actor) {
		while (actor.queue != null && !actor.finished) {
			final String[] command = (String[])actor.queue.poll();
			if (command[0].equals("wait")) {
				actor.moveType = 4;
				if (actor.auto) {
					actor.setState((byte)0);
				}
				actor.moveCount = (byte)Integer.parseInt(command[1]);
				return;
			}
			if (command[0].equals("xmove") || command[0].equals("xmoveto")) {
				int distance = Integer.parseInt(command[1]);
				if (command[0].equals("xmoveto")) {
					// xmoveto turns a target into a distance. At x 10, "xmoveto 4" gives -6, so
					// the direction is 3 and moveCount is 6. A distance of 0 also picks direction
					// 3.
					distance -= actor.x;
				}
				byte direction;
				if (distance > 0) {
					direction = 1;
				}
				else {
					direction = 3;
				}
				actor.moveType = direction;
				actor.setState((byte)1);
				if (actor.auto) {
					actor.turn(actor.moveType);
				}
				// moveCount is a byte, so distances over 127 lose their high bits.
				actor.moveCount = (byte)Math.abs(distance);
				return;
			}
			if (command[0].equals("ymove") || command[0].equals("ymoveto")) {
				int distance = Integer.parseInt(command[1]);
				if (command[0].equals("ymoveto")) {
					distance -= actor.y;
				}
				byte direction;
				if (distance > 0) {
					direction = 2;
				}
				else {
					direction = 0;
				}
				actor.moveType = direction;
				actor.setState((byte)1);
				if (actor.auto) {
					actor.turn(actor.moveType);
				}
				actor.moveCount = (byte)Math.abs(distance);
				return;
			}
			if (command[0].equals("trigger")) {
				game.startTrigger(ImageCache.getTrigger(Integer.parseInt(command[1])), false);
			}
			else if (command[0].equals("cspeed")) {
				actor.moveSpeed = Screen.cspeedTable[Integer.parseInt(command[1])];
			}
			else if (command[0].equals("aspeed")) {
				actor.turnSpeed = Screen.aspeedTable[Integer.parseInt(command[1])];
			}
			else if (command[0].equals("turn")) {
				actor.turn(Integer.parseInt(command[1]));
			}
			else if (command[0].equals("state")) {
				actor.setState((byte)Integer.parseInt(command[1]));
			}
			else if (command[0].equals("auto")) {
				actor.auto = Integer.parseInt(command[1]) == 1;
			}
			else if (command[0].equals("free")) {
				actor.free = !command[1].equals("0");
			}
			else if (command[0].equals("pause")) {
				// pause and continue only count up and down, so each pause needs its own continue.
				++game.pauseCount;
			}
			else if (command[0].equals("continue")) {
				--game.pauseCount;
			}
			else if (command[0].equals("action")) {
				actor.startAction(actor.moveType);
			}
			else {
				// Unknown names are skipped.
				if (!command[0].equals("over")) {
					continue;
				}
				actor.moveType = actor.overType;
				if (actor.auto) {
					actor.setState((byte)0);
				}
				actor.finished = true;
			}
		}
	}
}
