// Stand-in for the sysaza platform's database exception.
package net.sysaza.nwdb.jdbc;

import java.sql.SQLException;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

public class NwSysJDBCException extends NwSysException {

    public enum ErrorCode implements ErrorCodeBase {
        ERROR_EXECUTING_QUERY("JDBC-0001");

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
            return "nwsysjdbcexception";
        }
    }

    public NwSysJDBCException(SQLException cause, boolean displayCausedBy, ErrorCode errorCode, String... args) {
        super(cause, displayCausedBy, errorCode, args);
    }
}
