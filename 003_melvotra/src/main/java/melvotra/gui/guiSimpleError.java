package melvotra.gui;

public class guiSimpleError extends guiError {

	private final String d_message;

	public guiSimpleError(String message) {
		d_message = message;
	}

	public String getMessage() {
		return d_message;
	}
}
