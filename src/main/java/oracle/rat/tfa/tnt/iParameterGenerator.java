/*
 * Declares a callback that derives a string parameter from parsed command-line options and
 * properties.
 */
package oracle.rat.tfa.tnt;

import java.util.Properties;

import org.apache.commons.cli.CommandLine;

public interface iParameterGenerator {
	
	public String generateParameter(CommandLine commandLine, Properties properties);

}
