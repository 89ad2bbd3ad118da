/*
 * Small stand-in for the DXF library the code was written against: receives status, warnings and
 * progress while a DXF file is read.
 */
package de.caff.dxf.file;

public interface DxfReporter {
	String showStatus(String message);

	String showStatusRes(String message);

	String showStatusRes(String message, Object[] args);

	String showWarning(String message);

	String showWarningRes(String message);

	String showWarningRes(String message, Object[] args);

	void showProgress();

	void showProgress(double done);

	void showProgress(double current, double total);

	void showProgress(long current, long total);
}
