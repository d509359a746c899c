// Stand-in for the sysaza platform's server log: writes to standard error.
package net.sysaza.utilities;

import java.util.function.Supplier;

public class NwServerLogger {

    private NwServerLogger() {
    }

    public static void error(String message) {
        System.err.println("ERROR " + message);
    }

    public static void error(String message, Throwable cause) {
        error(message + " (" + cause + ")");
    }

    public static void error(Supplier<String> message, Throwable cause) {
        error(message.get(), cause);
    }

    public static void warning(String message) {
        System.err.println("WARNING " + message);
    }
}
