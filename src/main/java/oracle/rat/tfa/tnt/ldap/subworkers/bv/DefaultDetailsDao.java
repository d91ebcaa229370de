/*
 * Writes the messages of one verification failure as numbered rows in
 * verifier_run_failure_details, one batched insert per failure. Database errors are logged as
 * warnings and not thrown.
 */
package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.rat.tfa.tnt.LabelledText;
import oracle.rat.tfa.tnt.Renderable;
import oracle.rat.tfa.tnt.ldap.Failure;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;

public class DefaultDetailsDao implements DetailsDao
{
	public static final String CREATE_FAILURE_DETAILS_SQL = "insert into verifier_run_failure_details (run_id, task_id, fail_id, line_number, error_label, error_text) values (?, ?, ?, ?, ?, ?)";
	public static final String DETAILS_ERROR = "Exception saving failure details: run {0} task {1} failure {2}";
	private DataSource ds;

	public DefaultDetailsDao()
	{
	}


	public void setDataSource (DataSource ds)
	{
		this.ds = ds;
	}


	public void saveFailureDetails (final long runID, final long taskID, final long failID, final Failure failure)
	{
		// The message list size is fixed here; the setter reports it as the batch size and reads
		// the list by index.
		final ArrayList messages = failure.getMessages();
		final int messagesSize = messages.size();
		try
		{
			/**
			* A PreparedStatementSetter implementation that knows how to iterate over the available failure details.
			*/
			BatchPreparedStatementSetter setter = new BatchPreparedStatementSetter()
			{
				public int getBatchSize ()
				{
					return messagesSize;
				}

				public void setValues (PreparedStatement ps, int index) throws SQLException
				{
					int sequence = index + 1;
					String label = null;
					String text = null;

					Renderable r = (Renderable)messages.get(index);
					// LabelledText fills both label and text; any other Renderable gives only its
					// render(0) output and a null label.
					if (r instanceof LabelledText)
					{
						label = ((LabelledText)r).getLabel();
						text = ((LabelledText)r).getText();
					}
					else
						text = r.render(0);

					ps.setLong (1, runID);
					ps.setLong (2, taskID);
					ps.setLong (3, failID);
					ps.setInt  (4, sequence);
					// abbreviate trims over-long values with an ellipsis to at most 40 and 4000
					// characters and leaves null as null.
					ps.setString (5, StringUtils.abbreviate(label, 40));
					ps.setString (6, StringUtils.abbreviate(text, 4000));
				}
			};

			JdbcTemplate template = new JdbcTemplate(ds);
			template.batchUpdate(CREATE_FAILURE_DETAILS_SQL, setter);
		}
		catch (DataAccessException e)
		{
			//	Log but don't stop, this isn't essential, just useful.
			MessageFormat mf = new MessageFormat (DETAILS_ERROR);
			Logger logger = Logger.getLogger("oracle.rat.tfa.tnt.ldap.subworkers.bv.DefaultDetailsDao");
			logger.warning(mf.format(new Object[] { new Long(runID), new Long(taskID), new Long(failID)} ));
			logger.warning(e.getMessage());
		}
	}
}
