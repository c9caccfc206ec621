/*
 * Logging helper keyed by a class and a comment; the two-argument form passes an empty message to
 * the three-argument form.
 */
package jp.co.velralio.tamago.clicker.controller.util.appirater;

public class Logger {
	private static final String EMPTY_STRING = "";

	public static void log(final Class<?> clazz, final String comment) {
		log(clazz, comment, EMPTY_STRING);
	}

	public static void log(final Class<?> clazz, final String comment,
			final String message) {
		// A null class or comment ends the call before the class name is read.
		if (clazz == null || comment == null) {
			return;
		}

		final String className = clazz.getSimpleName();

		if (message != null && !message.equals(EMPTY_STRING)) {
			final StringBuilder builder = new StringBuilder();
			builder.append(comment).append(": ").append(message);
		}
	}

}
