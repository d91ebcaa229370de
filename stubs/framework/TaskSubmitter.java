package framework;

/**
 * Stand-in for the in-house framework's TaskSubmitter: hands a task to a task pool to run.
 */
public interface TaskSubmitter {

	public void submitTask(Task task) throws InterruptedException;
}
