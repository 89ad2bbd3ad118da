/*
 * Reports DXF reading progress as console text. Status and warning messages are printed with a
 * bracketed tag, and the printed text is returned. Progress is drawn as a ten-slot bar.
 */
package eltabex.dxf;

import de.caff.dxf.file.DxfReporter;

/**
 * A command line reporter.
 */
public class TextProgressReporter implements DxfReporter {
	public String showStatus(String message) {
		StringBuffer sb = new StringBuffer("[status]");
		sb.append(message);
		System.out.println(sb);
		return sb.toString();
	}

	public String showStatusRes(String message) {
		StringBuffer sb = new StringBuffer("[status]");
		sb.append(message);
		System.out.println(sb);
		return sb.toString();
	}

	public String showStatusRes(String message, Object[] args) {
		StringBuffer sb = new StringBuffer("[status]");
		sb.append(message);
		System.out.println(sb);
		return sb.toString();
	}

	public String showWarning(String message) {
		StringBuffer sb = new StringBuffer("[warning]");
		sb.append(message);
		System.out.println(sb);
		return sb.toString();
	}

	public String showWarningRes(String message) {
		StringBuffer sb = new StringBuffer("[warning]");
		sb.append(message);
		System.out.println(sb);
		return sb.toString();
	}

	public String showWarningRes(String message, Object[] args) {
		StringBuffer sb = new StringBuffer("[warning]");
		sb.append(message);
		System.out.println(sb);
		return sb.toString();
	}

	public void showProgress() {
		System.out.println("progress...");
	}

	/**
	 * Treats done as a fraction of one, so 0.55 fills five slots.
	 */
	public void showProgress(double done) {
		showProgress(done, 1);
	}

	private int lastDone = -1;

	/**
	 * Counts tenths by truncation: 37 of 100 gives 3, which prints three '#' and seven spaces. A
	 * repeat of the last printed tenth prints nothing, so only changes reach the console. Expects
	 * current between 0 and total.
	 */
	public void showProgress(double current, double total) {
		int done = (int) ((current / total) * 10);
		if(lastDone == done) {
			return;
		}
		int notDone = 10 - done;
		StringBuffer sb = new StringBuffer("DXF Progress: [");
		for(int i = 0; i < done; i ++)
			sb.append("#");
		for(int i = 0; i < notDone; i ++)
			sb.append(" ");
		sb.append("]");
		System.out.println(sb);
		lastDone = done;
	}

	public void showProgress(long current, long total) {
		showProgress((double) current, (double) total);
	}
}
