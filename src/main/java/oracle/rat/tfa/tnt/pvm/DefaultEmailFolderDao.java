package oracle.rat.tfa.tnt.pvm;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Reads the email_folders table (src/main/resources/sql/folders.sql). The folder name and userid
 * are bound as parameters.
 */
public class DefaultEmailFolderDao implements EmailFolderDao {

    public static String QUERY_FOLDER = "select folder_name from email_folders where folder_name = ? and user_id = ?";
    private JdbcTemplate template;

    public void setDataSource(DataSource ds) {
      this.template = new JdbcTemplate(ds);
    }

    public List getFolderByUserId(String folder, long userId) {
      return template.queryForList(QUERY_FOLDER, new Object[] { folder, new Long(userId) });
    }
}
