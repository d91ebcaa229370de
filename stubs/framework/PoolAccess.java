package framework;

/**
 * Stand-in for the in-house framework's PoolAccess: how many tasks a pool was given and how many
 * of them have completed.
 */
public class PoolAccess implements iPoolAccess {

	public int getTaskCount(TaskPool pool) {
		return (int) pool.executor.getTaskCount();
	}

	public int getCompletedCount(TaskPool pool) {
		return (int) pool.executor.getCompletedTaskCount();
	}
}
