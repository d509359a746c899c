// Stand-in for the sysaza platform's system exception: its message is the error code's localized text.
package net.sysaza.utilities.exceptions.sys;

import java.util.Locale;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.NwException;

public class NwSysException extends NwException {

    public NwSysException(ErrorCodeBase errorCode, String... args) {
        super(errorCode.getErrorMessage(Locale.getDefault(), args));
    }

    public NwSysException(Throwable cause, ErrorCodeBase errorCode, String... args) {
        super(errorCode.getErrorMessage(Locale.getDefault(), args), cause);
    }

    public NwSysException(Throwable cause, boolean displayCausedBy, ErrorCodeBase errorCode, String... args) {
        super(errorCode.getErrorMessage(Locale.getDefault(), args)
                + (displayCausedBy ? " Caused by: " + cause.getMessage() : ""), cause);
    }
}
