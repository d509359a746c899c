// Stand-in for the sysaza platform's error code contract: the code's type names its resource bundle.
package net.sysaza.utilities.exceptions;

import java.util.Locale;

import net.sysaza.utilities.NwMessageUtils;

public interface ErrorCodeBase {

    String getResourceBundleKey();

    ErrorLogSeverity getErrorLogSeverity();

    String getErrorType();

    default String getErrorMessage(Locale locale, String... args) {
        return NwMessageUtils.getLocalizedMessage(locale, getErrorType(), getResourceBundleKey(), (Object[]) args);
    }
}
