package legacy;

import framework.OSTask;
import framework.TaskSubmitter;
import framework.remote.RemoteResult;

/**
 * Stand-in for the legacy TaskUtils: runs an OSTask through a submitter and waits for it.
 */
public class TaskUtils {

	/**
	 * Submits the task, polls every pollMillis until it is done and returns its outcome.
	 */
	public static RemoteResult runTaskToCompletion(OSTask task, TaskSubmitter submitter, int pollMillis)
			throws InterruptedException {
		submitter.submitTask(task);
		while (!task.isDone()) {
			Thread.sleep(pollMillis);
		}
		return new RemoteResult(task.getResult(), task.getStdOut(), task.getStdErr(), task.getException());
	}
}
