package oracle.rat.tfa.tnt.check;

import java.util.ArrayList;

/**
 * What Check.checkServices hands back: the number of checks submitted and the submitted tasks.
 */
public class CheckResult
{
	private int count;
	private ArrayList submittedTasks;

	public CheckResult(int count, ArrayList submittedTasks)
	{
		this.count = count;
		this.submittedTasks = submittedTasks;
	}

	public ArrayList getSubmittedTasks()
	{
		return( this.submittedTasks );
	}
}
