import oracle.rat.tfa.tnt.Application;
import oracle.rat.tfa.tnt.check.Checker;

/**
 * Launcher: java -cp oracle.rat.tfa.tnt.jar checker
 */
public class checker {
    public static void main(String[] args) {
        Application.launch(new Checker(), args);
    }
}
