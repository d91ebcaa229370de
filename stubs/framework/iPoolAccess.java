package framework;

/**
 * Stand-in for the in-house framework's iPoolAccess: the task counts of a task pool.
 */
public interface iPoolAccess {

	public int getTaskCount(TaskPool pool);

	public int getCompletedCount(TaskPool pool);
}
