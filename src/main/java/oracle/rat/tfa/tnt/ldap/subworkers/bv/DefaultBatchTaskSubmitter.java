/*
 * Hands each BatchTask straight to the given PooledExecutor; any queueing or blocking is the
 * pool's own.
 */
package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;

import oracle.rat.tfa.tnt.ldap.subworkers.BatchTaskSubmitter;

public class DefaultBatchTaskSubmitter implements BatchTaskSubmitter {


	public DefaultBatchTaskSubmitter()
	{
	}

	public void submitTask(PooledExecutor pool, BatchTask task) throws InterruptedException
	{
		pool.execute(task);
	}
}
