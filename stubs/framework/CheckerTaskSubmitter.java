package framework;

/**
 * Stand-in for the in-house framework's CheckerTaskSubmitter: runs tasks on the checker task pool.
 */
public class CheckerTaskSubmitter implements TaskSubmitter {

	public void submitTask(Task task) {
		// The pool is looked up here, not when built: a submitter may exist before the properties
		// that size the pool are given.
		TaskPool.getCheckerTaskPool().executor.execute(task);
	}
}
