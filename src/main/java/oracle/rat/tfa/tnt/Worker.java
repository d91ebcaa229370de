package oracle.rat.tfa.tnt;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * A job that Runner runs: init with the configuration, then work, then finish.
 */
public interface Worker {

    public void init(PrintStream out, PrintStream err, String[] args, Properties config,
            ArrayList messages, boolean verbose) throws Exception;

    public void work() throws Exception;

    public void finish() throws Exception;
}
