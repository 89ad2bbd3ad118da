package melvotra.util;

/**
 * Asks the user a question with a choice of answers.
 */
public interface IResponder<T> {
	/** The answer chosen among options; defaultOption when the question is dismissed. */
	T getResponse(String title, String message, T defaultOption, T[] options);
}
