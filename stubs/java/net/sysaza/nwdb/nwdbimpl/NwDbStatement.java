// Stand-in for the sysaza platform's statement engine: a table is <schema>.<name> (nwid text, doc jsonb), its audit
// table <name>_audit (auditnwid text, doc jsonb); the code's filter documents are evaluated in Java.
package net.sysaza.nwdb.nwdbimpl;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.nwdb.jdbc.NwSysJDBCException;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public abstract class NwDbStatement {

    protected final NwContext nwCtx;
    protected final String table;
    protected BdmType type;
    protected Document filterCriteria = new Document();
    protected boolean isAudit;

    protected NwDbStatement(NwContext nwCtx, String table, BdmType type) {
        this.nwCtx = nwCtx;
        this.table = table;
        this.type = type;
    }

    /** The schema of a table: the zone's, or the cloud's own registry for CLOUDAUTH. */
    public static String schema(NwContext nwCtx, BdmType type) {
        return type == BdmType.CLOUDAUTH ? "cloudauth" : nwCtx.getZoneData().getDbDetls().getDbSchema();
    }

    public static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /** Creates the (non-audit) table, and its schema, when they are not there yet. */
    public static void ensureTable(Connection connection, String schema, String name) throws SQLException {
        String qualified = quote(schema) + "." + quote(name);
        try (PreparedStatement check = connection.prepareStatement("select to_regclass(?)")) {
            check.setString(1, qualified);
            try (ResultSet rows = check.executeQuery()) {
                rows.next();
                if (rows.getString(1) != null) {
                    return;
                }
            }
        }
        try (Connection ddl = NwDbJDBCConnection.open(); Statement statement = ddl.createStatement()) {
            statement.execute("create schema if not exists " + quote(schema));
            statement.execute("create table if not exists " + qualified + " (nwid text primary key, doc jsonb not null)");
        }
    }

    protected String tableName() {
        return (isAudit ? table + "_audit" : table).toLowerCase();
    }

    protected boolean isAuditTable() {
        return tableName().endsWith("_audit");
    }

    protected String idKey() {
        return isAuditTable() ? "AuditNwId" : "nwId";
    }

    protected String qualifiedTable(Connection connection) throws SQLException {
        String schema = schema(nwCtx, type);
        if (!isAuditTable()) {
            ensureTable(connection, schema, tableName());
        }
        return quote(schema) + "." + quote(tableName());
    }

    protected static Connection jdbc(NwDbConnection connection) {
        return ((NwDbJDBCConnection) connection).dbConnect;
    }

    protected static NwException failure(SQLException ex, String sql) {
        return new NwSysJDBCException(ex, true, NwSysJDBCException.ErrorCode.ERROR_EXECUTING_QUERY, sql);
    }

    /** The records of the table that match the filter criteria. */
    protected List<Document> select(NwDbConnection connection) throws NwException {
        String sql = "select doc::text from %s order by 1";
        try (Statement statement = jdbc(connection).createStatement()) {
            sql = String.format(sql, qualifiedTable(jdbc(connection)));
            List<Document> records = new ArrayList<>();
            try (ResultSet rows = statement.executeQuery(sql)) {
                while (rows.next()) {
                    Document record = Document.parse(rows.getString(1));
                    if (matches(record, filterCriteria)) {
                        records.add(record);
                    }
                }
            }
            return records;
        } catch (SQLException ex) {
            throw failure(ex, sql);
        }
    }

    /** Runs an insert, update or delete on one record of the table: %s is the table, ? the record's id (and doc). */
    protected void write(NwDbConnection connection, String sql, String id, Document doc) throws NwException {
        try {
            sql = String.format(sql, qualifiedTable(jdbc(connection)), isAuditTable() ? "auditnwid" : "nwid");
            try (PreparedStatement statement = jdbc(connection).prepareStatement(sql)) {
                if (doc != null) {
                    statement.setString(1, doc.toJson());
                    statement.setString(2, id);
                } else {
                    statement.setString(1, id);
                }
                statement.executeUpdate();
            }
        } catch (SQLException ex) {
            throw failure(ex, sql);
        }
    }

    public static boolean matches(Document record, Document filter) {
        for (Map.Entry<String, Object> criterion : filter.entrySet()) {
            if (criterion.getKey().equals("$and")) {
                for (Object part : (Collection<?>) criterion.getValue()) {
                    if (!matches(record, (Document) part)) {
                        return false;
                    }
                }
            } else if (!matchesField(record.get(criterion.getKey()), criterion.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static boolean matchesField(Object value, Object condition) {
        if (!(condition instanceof Document)
                || ((Document) condition).keySet().stream().noneMatch(key -> key.startsWith("$"))) {
            return equal(value, condition);
        }
        for (Map.Entry<String, Object> operator : ((Document) condition).entrySet()) {
            Object argument = operator.getValue();
            boolean holds;
            switch (operator.getKey()) {
                case "$in":
                    holds = ((Collection<?>) argument).stream().anyMatch(item -> equal(value, item));
                    break;
                case "$gt":
                    holds = value != null && compare(value, argument) > 0;
                    break;
                case "$lt":
                    holds = value != null && compare(value, argument) < 0;
                    break;
                case "$gte":
                    holds = value != null && compare(value, argument) >= 0;
                    break;
                case "$lte":
                    holds = value != null && compare(value, argument) <= 0;
                    break;
                case "$ne":
                    holds = !equal(value, argument);
                    break;
                case "$empty":
                    holds = value == null || "".equals(value);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported filter operator " + operator.getKey());
            }
            if (!holds) {
                return false;
            }
        }
        return true;
    }

    private static boolean equal(Object a, Object b) {
        return a instanceof Number && b instanceof Number ? compare(a, b) == 0 : Objects.equals(a, b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a instanceof Comparable && a.getClass() == b.getClass()
                ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }

    /** Sort keys with a leading '-' sort descending. */
    protected static Comparator<Document> sortOrder(List<String> keys) {
        Comparator<Document> order = (a, b) -> 0;
        for (String key : keys) {
            String field = key.startsWith("-") ? key.substring(1) : key;
            Comparator<Document> byField = (a, b) -> compare(a.get(field), b.get(field));
            order = order.thenComparing(key.startsWith("-") ? byField.reversed() : byField);
        }
        return order;
    }
}
