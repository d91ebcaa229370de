package framework;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the in-house framework's FileUtils: the text of a file as one string.
 */
public class FileUtils {

	public static String fileToString(String filename) {
		try {
			return new String(Files.readAllBytes(Paths.get(filename)), "UTF-8");
		} catch (IOException e) {
			throw new IllegalArgumentException("Error, unable to read " + filename + ": " + e);
		}
	}
}
