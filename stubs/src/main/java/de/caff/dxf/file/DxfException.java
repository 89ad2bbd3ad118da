/*
 * Small stand-in for the DXF library the code was written against: a DXF file could not be read.
 */
package de.caff.dxf.file;

public class DxfException extends Exception {
	public DxfException(String message) {
		super(message);
	}

	public DxfException(String message, Throwable cause) {
		super(message, cause);
	}
}
