import oracle.rat.tfa.tnt.Application;
import oracle.rat.tfa.tnt.Runner;

/**
 * Launcher: java -cp oracle.rat.tfa.tnt.jar runner
 */
public class runner {
    public static void main(String[] args) {
        int status = Application.launch(new Runner(), args, System.out, System.err);
        // On success the JVM ends once the threads a worker left running are done (BatchVerifier's
        // finish only queues its tasks; its pool threads end after a minute idle).
        if (status != 0) {
            System.exit(status);
        }
    }
}
