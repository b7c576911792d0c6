/**
 * Writes an error message to standard error, one message per line.
 */
public final class Log {
    public static void error(String message) {
        System.err.println(message);
    }
}
