package framework;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Stand-in for the in-house framework's TaskPool: the process-wide system and checker pools, each
 * a fixed pool of daemon threads. Their sizes are the properties system.taskpool.size and
 * checker.taskpool.size of the files given to ObjectRegister, else DEFAULT_POOL_SIZE.
 */
public class TaskPool {

	public static final int DEFAULT_POOL_SIZE = 5;

	private static TaskPool systemTaskPool;
	private static TaskPool checkerTaskPool;

	final ThreadPoolExecutor executor;

	private TaskPool(int size) {
		executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(size, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setDaemon(true);
				return t;
			}
		});
	}

	public static synchronized TaskPool getSystemTaskPool() {
		if (systemTaskPool == null) {
			systemTaskPool = new TaskPool(getSize("system.taskpool.size"));
		}
		return systemTaskPool;
	}

	public static synchronized TaskPool getCheckerTaskPool() {
		if (checkerTaskPool == null) {
			checkerTaskPool = new TaskPool(getSize("checker.taskpool.size"));
		}
		return checkerTaskPool;
	}

	private static int getSize(String key) {
		return Integer.parseInt(ObjectRegister.getProperty(key, String.valueOf(DEFAULT_POOL_SIZE)));
	}

	public int getPoolSize() {
		return executor.getCorePoolSize();
	}
}
