// Stand-in for the sysaza platform's field validation exception.
package net.sysaza.dataaccess.exceptions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

public class NwAppBdmValidateException extends NwSysException {

    public enum ErrorCode implements ErrorCodeBase {
        INVALID_FIELD_TYPE_BOOLEAN("BDM-VAL-0001"),
        INVALID_FIELD_TYPE_STRING("BDM-VAL-0002"),
        UNSUPPORTED_FIELD_TYPE("BDM-VAL-0003");

        private final String value;

        ErrorCode(String value) {
            this.value = value;
        }

        @Override
        public String getResourceBundleKey() {
            return value;
        }

        @Override
        public ErrorLogSeverity getErrorLogSeverity() {
            return ErrorLogSeverity.INFO;
        }

        @Override
        public String getErrorType() {
            return "nwappbdmvalidateexception";
        }
    }

    public NwAppBdmValidateException(ErrorCode errorCode, String[] args) {
        super(errorCode, args);
    }
}
