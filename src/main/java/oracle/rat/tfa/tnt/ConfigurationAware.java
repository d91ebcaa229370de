package oracle.rat.tfa.tnt;

import java.io.File;
import java.util.Properties;

/**
 * Implemented by objects that take the loaded configuration properties and the file they came from.
 */
public interface ConfigurationAware {

    public void setConfigurationProperties(Properties props);

    public void setConfigurationFile(File file);
}
