// Stand-in for the sysaza platform's data definition of a table: its audit table and audit trigger.
package net.sysaza.nwdb.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbStatement;
import net.sysaza.utilities.exceptions.NwException;

public class NwDbJDBCDataDefinition implements AutoCloseable {

    private final Connection connection;
    private final String schema;
    private final String table;

    public NwDbJDBCDataDefinition(NwDbConnection connection, String table, BdmType type) {
        this.connection = ((NwDbJDBCConnection) connection).dbConnect;
        this.schema = NwDbStatement.schema(connection.getCtx(), type);
        this.table = table.toLowerCase();
    }

    private String qualified(String name) {
        return NwDbStatement.quote(schema) + "." + NwDbStatement.quote(name);
    }

    /** Creates the audit table if missing and the audit trigger (named <table>_audit) of the table. */
    public void createAuditTrigger() throws NwException {
        String sql = "create audit trigger";
        try {
            NwDbStatement.ensureTable(connection, schema, table);
            dropAuditTrigger();
            try (Statement statement = connection.createStatement()) {
                sql = "create table if not exists " + qualified(table + "_audit")
                        + " (auditnwid text primary key, doc jsonb not null)";
                statement.execute(sql);
                sql = "create trigger " + NwDbStatement.quote(table + "_audit") + " after insert or update or delete on "
                        + qualified(table) + " for each row execute function auditfunction()";
                statement.execute(sql);
            }
        } catch (SQLException ex) {
            throw new NwSysJDBCException(ex, true, NwSysJDBCException.ErrorCode.ERROR_EXECUTING_QUERY, sql);
        }
    }

    /** Drops every trigger of the table that runs the audit function. */
    public void dropAuditTrigger() throws NwException {
        String sql = "select tgname from pg_trigger where tgrelid = to_regclass(?) and tgfoid = 'public.auditfunction'::regproc";
        try {
            List<String> triggers = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, qualified(table));
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        triggers.add(rows.getString(1));
                    }
                }
            }
            try (Statement statement = connection.createStatement()) {
                for (String trigger : triggers) {
                    sql = "drop trigger " + NwDbStatement.quote(trigger) + " on " + qualified(table);
                    statement.execute(sql);
                }
            }
        } catch (SQLException ex) {
            throw new NwSysJDBCException(ex, true, NwSysJDBCException.ErrorCode.ERROR_EXECUTING_QUERY, sql);
        }
    }

    public boolean auditTableExists() throws NwException {
        String sql = "select to_regclass(?) is not null";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, qualified(table + "_audit"));
            try (ResultSet rows = statement.executeQuery()) {
                rows.next();
                return rows.getBoolean(1);
            }
        } catch (SQLException ex) {
            throw new NwSysJDBCException(ex, true, NwSysJDBCException.ErrorCode.ERROR_EXECUTING_QUERY, sql);
        }
    }

    @Override
    public void close() {
        // the connection belongs to the caller, which commits and closes it
    }
}
