package framework;

/**
 * Stand-in for the in-house framework's SystemTaskSubmitter: runs tasks on the system task pool.
 */
public class SystemTaskSubmitter implements TaskSubmitter {

	public void submitTask(Task task) {
		// The pool is looked up here, not when built: a submitter may exist before the properties
		// that size the pool are given.
		TaskPool.getSystemTaskPool().executor.execute(task);
	}
}
