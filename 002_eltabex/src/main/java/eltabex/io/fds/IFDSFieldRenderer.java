package eltabex.io.fds;

import java.io.PrintWriter;

/**
 * Writes the rendered text of one record field.
 */
public interface IFDSFieldRenderer {
	
	void render(PrintWriter writer, String key, String text);
	
}
