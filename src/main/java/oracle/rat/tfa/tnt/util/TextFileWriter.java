package oracle.rat.tfa.tnt.util;

import java.io.IOException;

/**
 * Writes a text file line by line.
 */
public interface TextFileWriter {

	public void open(String filename) throws IOException;

	public void writeln(String line) throws IOException;

	public void close() throws IOException;
}
