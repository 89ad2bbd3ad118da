package melvotra.gui;

/**
 * Shows an exception: its message, or its class name when it has none.
 */
public class guiExceptionError extends guiError {

	private final Exception d_exc;

	public guiExceptionError(Exception e) {
		d_exc = e;
	}

	public String getMessage() {
		String msg = d_exc.getMessage();
		return msg != null ? msg : d_exc.toString();
	}
}
