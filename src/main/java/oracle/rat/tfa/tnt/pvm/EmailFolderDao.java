package oracle.rat.tfa.tnt.pvm;

import java.util.List;

import javax.sql.DataSource;

/**
 * Looks up a user's email folders, see EmailFolderVerifier.
 */
public interface EmailFolderDao {

    public void setDataSource(DataSource ds);

    /**
     * Returns one element per folder row matching the full folder name and the userid.
     */
    public List getFolderByUserId(String folder, long userId);
}
