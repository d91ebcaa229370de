import oracle.rat.tfa.tnt.Tester;
import oracle.rat.tfa.tnt.Application;

/**
 * Launcher: java -cp oracle.rat.tfa.tnt.jar tester
 */
public class tester {
    public static void main(String[] args) {
        Application.launch(new Tester(), args);
    }
}
