package inferno.sim;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;

/**
 * Opens the buffered text and binary streams the simulation writes its results through. Closing
 * such a stream closes the stream or file under it.
 */
public class Output {
	public static PrintStream openTxtStream(OutputStream os) {
		return new PrintStream(new BufferedOutputStream(os));
	}

	public static PrintStream openTxtStream(String fileName) {
		try {
			return openTxtStream(new FileOutputStream(fileName));
		} catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static DataOutputStream openBinStream(OutputStream os) {
		return new DataOutputStream(new BufferedOutputStream(os));
	}

	public static void close(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
