package framework;

/**
 * Stand-in for the in-house framework's Task: a unit of work run on a TaskPool. run records that
 * the work is done, its result and the exception that stopped it, if any.
 */
public abstract class Task implements Runnable {

	private volatile boolean done;
	private boolean result;
	private Exception exception;

	/**
	 * The work itself; true when it succeeded.
	 */
	protected abstract boolean execute() throws Exception;

	public void run() {
		try {
			result = execute();
		} catch (Exception e) {
			exception = e;
		} finally {
			done = true;
		}
	}

	public boolean isDone() {
		return done;
	}

	public boolean getResult() {
		return result;
	}

	public Exception getException() {
		return exception;
	}
}
