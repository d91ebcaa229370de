package oracle.rat.tfa.tnt.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Properties;

public class FileUtils {

	/**
	 * The body stream between a head and a tail, e.g. to give a file of elements a root element.
	 */
	public static InputStream getCompositeInputStream(String head, InputStream body, String tail) {
		return new SequenceInputStream(new SequenceInputStream(
				new ByteArrayInputStream(head.getBytes()), body), new ByteArrayInputStream(tail.getBytes()));
	}

	/**
	 * Throws IllegalArgumentException naming the key when the property is absent or its file does
	 * not exist.
	 */
	public static boolean isFilePropertyValid(Properties props, String key) {
		String filename = props.getProperty(key);
		if (filename == null || !new File(filename).isFile()) {
			throw new IllegalArgumentException("Error, the file named by property " + key + " does not exist: " + filename);
		}
		return true;
	}
}
