package eltabex.io.fds;

import java.io.PrintWriter;

/**
 * Writes the field text as it is.
 */
public class DefaultFieldRenderer implements IFDSFieldRenderer {
	
	public static final DefaultFieldRenderer INSTANCE = new DefaultFieldRenderer();
	
	@Override
	public void render(PrintWriter writer, String key, String text) {
		writer.append(text);
	}
	
}
