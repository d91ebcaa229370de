import oracle.rat.tfa.tnt.Toaster;
import oracle.rat.tfa.tnt.Application;

/**
 * Launcher: java -cp oracle.rat.tfa.tnt.jar toaster
 */
public class toaster {
    public static void main(String[] args) {
        Application.launch(new Toaster(), args);
    }
}
