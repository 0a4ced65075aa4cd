// Stand-in for the outside library's logger: writes each message, with the class it is about, to standard output.
package org.globaltester.logging;

/**
 * Each line reads: fully qualified class name, colon, message.
 */
public final class BasicLogger {

    private BasicLogger() {
    }

    public static void log(Class<?> source, String message) {
        System.out.println(source.getName() + ": " + message);
    }
}
