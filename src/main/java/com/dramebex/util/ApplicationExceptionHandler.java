package com.dramebex.util;

/**
 * Logs an uncaught exception and hands it on to the handler that was the default before the first
 * ApplicationExceptionHandler was made, so a crash still ends the app. That handler is remembered
 * only once, so installing a new instance in every activity does not chain the handlers.
 */
public class ApplicationExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static Thread.UncaughtExceptionHandler previousHandler;
	private static boolean previousHandlerSaved = false;

	public ApplicationExceptionHandler() {
		synchronized (ApplicationExceptionHandler.class) {
			Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
			// An ApplicationExceptionHandler is skipped as the previous handler, because it would
			// hand the exception on to itself without end.
			if (!previousHandlerSaved && !(current instanceof ApplicationExceptionHandler)) {
				previousHandler = current;
				previousHandlerSaved = true;
			}
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		L.e(throwable);
		// Null when there was no default handler, in which case the exception is only logged.
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, throwable);
		}
	}
}
