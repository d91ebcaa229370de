/*
 * Writes lines through a buffered FileWriter with the platform's line separator; open must come
 * before writeln, and it replaces any existing file.
 */
package oracle.rat.tfa.tnt.util;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class DefaultTextFileWriter implements TextFileWriter {

	private BufferedWriter writer;

	public void open(String filename) throws IOException {
		writer = new BufferedWriter(new FileWriter(filename));
	}

	public void writeln(String line) throws IOException {
		writer.write(line);
		writer.newLine();
	}

	public void close() throws IOException {
		// Closing flushes the lines still held in the buffer.
		writer.close();
	}
}
