package oracle.rat.tfa.tnt.ldap.subworkers;

import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;

import oracle.rat.tfa.tnt.ldap.subworkers.bv.BatchTask;

/**
* A simple interface defining the task submission method.
**/

public interface BatchTaskSubmitter
{
	/**
	 * Implementations may block, and an InterruptedException here ends BatchVerifier.finish before
	 * the remaining tokens are submitted.
	 */
	public void submitTask (PooledExecutor pool, BatchTask task) throws InterruptedException;
}
