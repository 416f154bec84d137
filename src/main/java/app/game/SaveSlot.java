package app.game;

/**
 * Static stopwatch slots: each counts the milliseconds since it started, less the time it spent
 * suspended.
 */
final class SaveSlot {
	private static long[] startTimes = new long[5];
	private static long[] suspendedAt = new long[5];

	static void start(int i) {
		startTimes[i] = System.currentTimeMillis();
		suspendedAt[i] = 0;
	}

	static void suspend(int i) {
		if (suspendedAt[i] == 0) {
			suspendedAt[i] = System.currentTimeMillis();
		}
	}

	static void resume(int i) {
		if (suspendedAt[i] != 0) {
			startTimes[i] += System.currentTimeMillis() - suspendedAt[i];
			suspendedAt[i] = 0;
		}
	}

	static long getElapsed(int i) {
		return (suspendedAt[i] != 0 ? suspendedAt[i] : System.currentTimeMillis()) - startTimes[i];
	}
}
