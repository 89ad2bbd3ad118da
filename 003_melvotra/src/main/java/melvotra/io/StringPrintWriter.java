package melvotra.io;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A PrintWriter into a string: toString gives what has been written.
 */
public class StringPrintWriter extends PrintWriter {
	public StringPrintWriter() {
		super(new StringWriter());
	}

	@Override
	public String toString() {
		flush();
		return out.toString();
	}
}
