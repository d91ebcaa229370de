import oracle.rat.tfa.tnt.Scraper;
import oracle.rat.tfa.tnt.Application;

/**
 * Launcher: java -cp oracle.rat.tfa.tnt.jar scraper
 */
public class scraper {
    public static void main(String[] args) {
        Application.launch(new Scraper(), args);
    }
}
