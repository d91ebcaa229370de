import oracle.rat.tfa.tnt.Application;
import oracle.rat.tfa.tnt.Runner;

/**
 * Launcher: java -cp oracle.rat.tfa.tnt.jar runner
 */
public class runner {
    public static void main(String[] args) {
        Application.launch(new Runner(), args);
    }
}
