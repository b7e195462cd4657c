package unnamed;

public final class ScriptRunner extends CommandHandler
{
	public ScriptRunner(final GameEngine gameEngine) {
		super(gameEngine);
	}

	public final boolean canRun(final Actor actor, final int n) {
		return true;
	}

	/**
	 * Runs queued commands until a timed one (wait, xmove, ymove) starts, or until "over" sets
	 * finished. Unknown command names are skipped.
	 */
	public final void runCommands(final Actor actor) {
		while (actor.queue != null && !actor.finished) {
			String[] array;
			if ((array = (String[])actor.queue.poll())[0].equals("wait")) {
				final int int1 = Integer.parseInt(array[1]);
				actor.moveType = 4;
				if (actor.auto) {
					actor.setState((byte)0);
				}
				actor.moveCount = (byte)int1;
				return;
			}
			if (array[0].equals("xmove") || array[0].equals("xmoveto")) {
				int n2 = Integer.parseInt(array[1]);
				if (array[0].equals("xmoveto")) {
					// xmoveto turns an absolute target into a relative distance. A distance of
					// zero takes direction 3.
					n2 -= actor.x;
				}
				byte n3;
				if (n2 > 0) {
					n3 = 1;
				}
				else {
					n3 = 3;
				}
				actor.moveType = n3;
				actor.setState((byte)1);
				if (actor.auto) {
					actor.turn(actor.moveType);
				}
				// moveCount is a byte, so distances above 127 wrap.
				actor.moveCount = (byte)Math.abs(n2);
				return;
			}
			if (array[0].equals("ymove") || array[0].equals("ymoveto")) {
				int n4 = Integer.parseInt(array[1]);
				if (array[0].equals("ymoveto")) {
					n4 -= actor.y;
				}
				byte n5;
				if (n4 > 0) {
					// The y axis uses 2 for a positive distance and 0 otherwise; x uses 1 and 3.
					n5 = 2;
				}
				else {
					n5 = 0;
				}
				actor.moveType = n5;
				actor.setState((byte)1);
				if (actor.auto) {
					actor.turn(actor.moveType);
				}
				actor.moveCount = (byte)Math.abs(n4);
				return;
			}
			if (array[0].equals("trigger")) {
				game.startTrigger(ImageCache.getTrigger(Integer.parseInt(array[1])), false);
			}
			else if (array[0].equals("cspeed")) {
				final int int4 = Integer.parseInt(array[1]);
				actor.moveSpeed = Screen.cspeedTable[int4];
			}
			else if (array[0].equals("aspeed")) {
				final int int5 = Integer.parseInt(array[1]);
				actor.turnSpeed = Screen.aspeedTable[int5];
			}
			else if (array[0].equals("turn")) {
				actor.turn((byte)Integer.parseInt(array[1]));
			}
			else if (array[0].equals("state")) {
				actor.setState((byte)Integer.parseInt(array[1]));
			}
			else if (array[0].equals("auto")) {
				actor.auto = (byte)Integer.parseInt(array[1]) == 1;
			}
			else if (array[0].equals("free")) {
				actor.free = !array[1].equals("0");
			}
			else if (array[0].equals("pause")) {
				// pause and continue adjust a counter, so pauses nest.
				++game.pauseCount;
			}
			else if (array[0].equals("continue")) {
				--game.pauseCount;
			}
			else if (array[0].equals("action")) {
				actor.startAction((int)actor.moveType);
			}
			else {
				if (!array[0].equals("over")) {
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
