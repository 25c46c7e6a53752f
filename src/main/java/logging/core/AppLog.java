package logging.core;

import timber.log.Timber;

/**
 * The app's logger: hands every call on to Timber, so the trees planted in App (ReportingTree)
 * see it.
 */
public final class AppLog {

    public static void verbose(String message) {
        Timber.v(message);
    }

    public static void debug(String message) {
        Timber.d(message);
    }

    public static void debug(Throwable t, String message) {
        Timber.d(t, message);
    }

    public static void info(String message) {
        Timber.i(message);
    }

    public static void log(String message) {
        Timber.i(message);
    }

    public static void log(Throwable t) {
        Timber.e(t);
    }

    public static void logException(Throwable t) {
        Timber.e(t);
    }

    public static void warn(String message) {
        Timber.w(message);
    }

    public static void error(String message) {
        Timber.e(message);
    }
}
