import oracle.rat.tfa.tnt.Application;
import oracle.rat.tfa.tnt.AutoSR;

/**
 * Launcher: java -cp oracle.rat.tfa.tnt.jar autosr
 */
public class autosr {
    public static void main(String[] args) {
        Application.launch(new AutoSR(), args);
    }
}
