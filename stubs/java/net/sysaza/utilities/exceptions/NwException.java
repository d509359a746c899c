// Stand-in for the sysaza platform's base checked exception.
package net.sysaza.utilities.exceptions;

public class NwException extends Exception {

    public NwException(String message) {
        super(message);
    }

    public NwException(String message, Throwable cause) {
        super(message, cause);
    }
}
