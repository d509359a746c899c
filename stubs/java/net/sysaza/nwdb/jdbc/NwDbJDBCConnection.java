// Stand-in for the sysaza platform's JDBC connection: PostgreSQL from the SYSAZA_DB_* settings, auto-commit off,
// with the session setting sysaza.user (read by the audit trigger) set to the context's user.
package net.sysaza.nwdb.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.utilities.exceptions.NwException;

public class NwDbJDBCConnection extends NwDbConnection {

    public final Connection dbConnect;

    private final NwContext nwCtx;

    public NwDbJDBCConnection(NwContext nwCtx) throws NwException {
        this.nwCtx = nwCtx;
        try {
            dbConnect = open();
            dbConnect.setAutoCommit(false);
            try (PreparedStatement statement = dbConnect.prepareStatement("select set_config('sysaza.user', ?, false)")) {
                statement.setString(1, nwCtx.getUser());
                statement.execute();
            }
            dbConnect.commit();
        } catch (SQLException ex) {
            throw new NwSysJDBCException(ex, true, NwSysJDBCException.ErrorCode.ERROR_EXECUTING_QUERY, "connect");
        }
    }

    /** A new connection to the platform database. */
    public static Connection open() throws SQLException {
        return DriverManager.getConnection(
                setting("SYSAZA_DB_URL", "jdbc:postgresql://localhost:5432/sysaza"),
                setting("SYSAZA_DB_USER", "sysaza"),
                setting("SYSAZA_DB_PASSWORD", "sysaza"));
    }

    private static String setting(String name, String defaultValue) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    @Override
    public NwContext getCtx() {
        return nwCtx;
    }

    @Override
    public void commit() throws NwException {
        try {
            dbConnect.commit();
        } catch (SQLException ex) {
            throw new NwSysJDBCException(ex, true, NwSysJDBCException.ErrorCode.ERROR_EXECUTING_QUERY, "commit");
        }
    }

    @Override
    public void close() throws NwException {
        try {
            dbConnect.rollback();
            dbConnect.close();
        } catch (SQLException ex) {
            throw new NwSysJDBCException(ex, true, NwSysJDBCException.ErrorCode.ERROR_EXECUTING_QUERY, "close");
        }
    }
}
