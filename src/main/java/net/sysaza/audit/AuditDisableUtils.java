/*
 * Turns off a table's audit trigger for the life of a closeable and puts it back on close,
 * optionally copying the matching records to the audit table before and after and checking that
 * the two counts agree. The service methods only build an AuditDisableCloseableResult for one
 * table or an AuditDisableCloseableMultiResult wrapping one such result per table. Each
 * constructor inspects the table's triggers, runs the before capture, then drops the trigger;
 * close runs the after capture and recreates the trigger. Every capture and trigger change runs on
 * its own uncached connection that is committed at once, so callers should open the closeable
 * before the bulk work and close it after, for example with try-with-resources.
 */
package net.sysaza.audit;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.nwdb.jdbc.NwDbJDBCDataDefinition;
import net.sysaza.nwdb.jdbc.NwSysJDBCException;
import net.sysaza.utilities.AuditDisableUtilsService;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Drops the audit trigger of a table while the returned closeable is open and recreates it on close,
 * optionally capturing the affected records in bulk before and after.
 */
public class AuditDisableUtils implements AuditDisableUtilsService {

    /**
     * Passes an empty filter with bulk capture off, so the filter is never used and only the
     * trigger is dropped and restored.
     */
    @Override
    public AuditDisableCloseableResult disableAudit(@NonNull NwContext nwCtx, @NonNull String table,
                                                    @NonNull boolean codePathRequiresAuditEnabled) throws NwException {
        return new AuditDisableCloseableResult(
                nwCtx,
                table,
                new Document(),
                codePathRequiresAuditEnabled,
                false);
    }

    /**
     * Builds one closeable per name in the set, all sharing the same flags and an empty filter.
     */
    @Override
    public AuditDisableCloseableMultiResult disableAudit(@NonNull NwContext nwCtx, @NonNull Set<String> tables,
                                                         @NonNull boolean codePathRequiresAuditEnabled) throws NwException {
        return new AuditDisableCloseableMultiResult(
                nwCtx,
                tables,
                new Document(),
                codePathRequiresAuditEnabled,
                false);
    }

    /**
     * The filter must select the same rows before and after the work, because close compares the
     * counts: 40 rows captured before and 40 after passes, while 40 and 39 makes close throw
     * NwSysAuditException.
     */
    @Override
    public AuditDisableCloseableResult disableAuditAndAutoProcessBulkAudit(@NonNull NwContext nwCtx, @NonNull String table,
                                                                           @NonNull Document filterCriteria,
                                                                           @NonNull boolean codePathRequiresAuditEnabled) throws NwException {
        return new AuditDisableCloseableResult(
                nwCtx,
                table,
                filterCriteria,
                codePathRequiresAuditEnabled,
                true);
    }

    /**
     * Uses the caller's connection and does not commit it, so the caller owns the transaction.
     */
    public long bulkAuditBefore(NwContext nwCtx, String table, Document filterCriteria, NwDbConnection connection) throws NwException {
        return AuditBulkUtils.bulkAuditBefore(nwCtx, table, filterCriteria, connection);
    }

    /**
     * Same as above; it throws when the after count differs from auditCount.
     */
    public void bulkAuditAfter(NwContext nwCtx, String table, Document filterCriteria, long auditCount, NwDbConnection connection) throws NwException {
        AuditBulkUtils.bulkAuditAfter(nwCtx, table, filterCriteria, auditCount, connection);
    }

    public static class AuditDisableCloseableResult implements AutoCloseable {

        /**
         * True only when this instance dropped the trigger, which is what tells close to recreate
         * it.
         */
        private boolean auditTriggerExists;

        private NwContext nwCtx;
        private String table;
        private Document filterCriteria;
        private boolean codePathRequiresAuditEnabled;
        private boolean includeBulkAudit;
        /**
         * Rows copied by the before capture; it stays 0 when bulk capture is off, and close
         * compares the after count against it.
         */
        private long countAudits = 0L;

        public AuditDisableCloseableResult(@NonNull NwContext nwCtx, @NonNull String table,
                                           @NonNull Document filterCriteria,
                                           @NonNull boolean codePathRequiresAuditEnabled,
                                           @NonNull boolean includeBulkAudit)
                                            throws NwException {
            super();
            Objects.requireNonNull(nwCtx, "Cannot create AuditDisableCloseableResult unless service first initialized with a context.");
            Objects.requireNonNull(table, "Cannot create AuditDisableCloseableResult unless service first initialized with a table name.");
            Objects.requireNonNull(filterCriteria, "Cannot create AuditDisableCloseableResult unless service first initialized with a filter criteria.");
            Objects.requireNonNull(codePathRequiresAuditEnabled, "Cannot create AuditDisableCloseableResult unless service first initialized with a override audit enabled boolean.");
            // The trigger check runs even when the code path requires audit, so a lone non-audit
            // trigger raises an exception in either case.
            if (hasAuditTrigger(nwCtx, table) && !codePathRequiresAuditEnabled) {
                auditTriggerExists = true;

                if (includeBulkAudit) {
                    // The before capture is committed on its own connection before the trigger is
                    // dropped, so it stays in the audit table even if a later step fails.
                    countAudits = AuditBulkUtils.bulkAuditBefore(nwCtx, table, filterCriteria);
                }

                // If the drop fails, the constructor throws and no closeable is returned, so
                // nothing will recreate the trigger.
                modifyAuditTrigger(nwCtx, table, false);
            }
            else {
                auditTriggerExists = false;
            }

            // Fields are set only after the trigger work; a failed constructor leaves no object to
            // close.
            this.nwCtx = nwCtx;
            this.table = table;
            this.filterCriteria = filterCriteria;
            this.codePathRequiresAuditEnabled = codePathRequiresAuditEnabled;
            this.includeBulkAudit = includeBulkAudit;
        }

        @Override
        public void close() throws Exception {
           if (auditTriggerExists && !codePathRequiresAuditEnabled) {

               // The after capture must run while the trigger is still dropped; its count-mismatch
               // exception leaves close only after the finally block has recreated the trigger.
               try {
                   if (includeBulkAudit) {
                        AuditBulkUtils.bulkAuditAfter(nwCtx, table, filterCriteria, countAudits);
                   }
               } finally {
                   // the trigger comes back even when the after capture fails
                   modifyAuditTrigger(nwCtx, table, true);
               }

           }
        }

        /**
         * Each change is committed on a fresh uncached connection, so the drop or create takes
         * effect apart from any transaction the caller holds.
         */
        private static void modifyAuditTrigger(NwContext nwCtx, String table, boolean createAuditTrigger) throws NwException {
            BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
            try (NwDbConnection connection = NwDbConnection.getUncachedConnection(nwCtx, bdm.getBdmType())) {
                try (NwDbJDBCDataDefinition create = new NwDbJDBCDataDefinition(connection, table, BdmType.NOTYPE)) {
                    if (createAuditTrigger) {
                        create.createAuditTrigger();
                    } else {
                        create.dropAuditTrigger();
                    }
                }
                connection.commit();
            }
        }

        /**
         * Only exactly one trigger row counts as an audit trigger; zero rows, or two or more (for
         * example the audit trigger plus another), return false and leave the table's triggers
         * untouched.
         */
        private static boolean hasAuditTrigger(NwContext nwCtx, String table) throws NwException {
            boolean hasTrigger;
            List<Document> actualTriggers = getTriggersOnTable(nwCtx, table);
            if (actualTriggers.size() == 1) {
                String auditTriggerDef = actualTriggers.get(0).getString("definition");

                // a single trigger on the table must be the audit trigger
                String expectedAuditTriggerDef = "EXECUTE FUNCTION auditfunction";
                // A lone trigger whose definition lacks the expected prefix raises an exception
                // rather than being dropped.
                if (!auditTriggerDef.startsWith(expectedAuditTriggerDef)) {
                    throw new NwSysAuditException(NwSysAuditException.ErrorCode.AUDIT_TRIGGER_DETECTED_TRIGGER_ON_TABLE_THAT_IS_NOT_AUDIT_TRIGGER,
                        expectedAuditTriggerDef, auditTriggerDef);
                }
                hasTrigger = true;
            }
            else {
                hasTrigger = false;
            }
            return hasTrigger;
        }

        private static List<Document> getTriggersOnTable(NwContext nwCtx, String table) throws NwException {
            // The schema comes from the zone's database details, and the lookup uses a TENANT
            // connection whatever the table's own type.
            String schema = nwCtx.getZoneData().getDbDetls().getDbSchema();
            // The cast exposes the raw JDBC connection needed to prepare the catalog query.
            try (NwDbJDBCConnection connection = (NwDbJDBCConnection)NwDbConnection.getConnection(nwCtx, BdmType.TENANT)) {
                // Grouping on every column except the event folds each trigger's events into one
                // comma-separated row, so a trigger firing on insert, update and delete counts
                // once; at most 10 rows return.
                StringBuilder sql = new StringBuilder("select event_object_schema as table_schema,")
                        .append("       event_object_table as table_name,")
                        .append("       trigger_schema,")
                        .append("       trigger_name,")
                        .append("       string_agg(event_manipulation, ',') as event,")
                        .append("       action_timing as activation,")
                        .append("       action_condition as condition,")
                        .append("       action_statement as definition")
                        .append(" from information_schema.triggers")
                        .append(" where event_object_table = ?")
                        .append(" and event_object_schema = ?")
                        .append(" group by 1,2,3,4,6,7,8")
                        .append(" order by table_schema,")
                        .append("         table_name")
                        .append(" limit 10;");
                try (PreparedStatement nwStmt = connection.dbConnect.prepareStatement(sql.toString())) {
                    // The table name is lowercased to match the catalog's stored names; the schema
                    // is passed as it is.
                    nwStmt.setString(1, table.toLowerCase());
                    nwStmt.setString(2, schema);
                    try (ResultSet nwRSet = nwStmt.executeQuery()) {
                        List<Document> results = new ArrayList<>();
                        while (nwRSet.next()) {
                            // Only the definition is kept, since that is all the trigger check
                            // reads.
                            results.add(new Document("definition", nwRSet.getString("definition")));
                        }
                        connection.commit();
                        return results;
                    }
                }
                catch (SQLException ex) {
                    // The SQLException is wrapped together with the SQL text that failed.
                    throw new NwSysJDBCException(ex, true, NwSysJDBCException.ErrorCode.ERROR_EXECUTING_QUERY,
                            new String[]{sql.toString()});
                }
            }
        }

    }

    public static class AuditDisableCloseableMultiResult implements AutoCloseable {

        /**
         * Each per-table closeable is kept; iteration order, and so the order in which tables are
         * restored, is not fixed.
         */
        private Set<AuditDisableCloseableResult> closeables = new HashSet<>();

        public AuditDisableCloseableMultiResult(@NonNull NwContext nwCtx, @NonNull Set<String> tables,
                                                @NonNull Document filterCriteria,
                                                @NonNull boolean codePathRequiresAuditEnabled,
                                                @NonNull boolean includeBulkAudit)
                                                        throws NwException {
            super();
            // Tables are handled one by one; a failure on one stops the loop and reverts the
            // earlier ones.
            for (String table : tables) {
                try {
                    closeables.add(
                            new AuditDisableCloseableResult(
                                nwCtx,
                                table,
                                filterCriteria,
                                codePathRequiresAuditEnabled,
                                includeBulkAudit));
                }
                catch (Exception e) {
                    // no closeable reaches the caller, so give back the triggers already dropped
                    try {
                        // Only the closeables already added are closed, so only their tables get
                        // triggers back; the table that failed left nothing to close.
                        close();
                    }
                    catch (Exception closeException) {
                        // A failure while reverting is attached to the original exception instead
                        // of replacing it.
                        e.addSuppressed(closeException);
                    }
                    throw e;
                }
            }
        }

        @Override
        public void close() throws Exception {
            // Every closeable is closed even after a failure; the first exception is thrown, with
            // later ones added as suppressed.
            Exception ex = null;
            for (AuditDisableCloseableResult closeable : closeables) {
                try {
                    closeable.close();
                }
                catch (Exception e) {
                    if (ex == null) {
                        ex = e;
                    }
                    else {
                        ex.addSuppressed(e);
                    }
                }
            }
            if (ex != null) {
                throw ex;
            }
        }

    }

}
