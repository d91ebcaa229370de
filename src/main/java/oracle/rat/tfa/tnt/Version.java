package oracle.rat.tfa.tnt;

/**
 * The package description and version, read from the jar manifest.
 */
public class Version {

    public static String getPackageDescriptionAndVersion() {
        Package p = Version.class.getPackage();
        String title = p == null ? null : p.getImplementationTitle();
        String version = p == null ? null : p.getImplementationVersion();
        // Run from classes rather than the jar, there is no manifest to read.
        if (title == null || version == null) {
            return "oracle.rat.tfa.tnt (development build)";
        }
        return title + " " + version;
    }
}
