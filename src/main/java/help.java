import oracle.rat.tfa.tnt.Help;
import oracle.rat.tfa.tnt.Application;

/**
 * Launcher: java -cp oracle.rat.tfa.tnt.jar help
 */
public class help {
    public static void main(String[] args) {
        Application.launch(new Help(), args);
    }
}
