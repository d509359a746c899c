package net.sysaza.audit;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.jdbc.NwDbJDBCDataDefinition;
import net.sysaza.nwdb.nwdbimpl.NwDbDataCopyStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbDataCopyStatementImpl;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Static helpers that copy the current state of matching records into a table's audit table. They
 * are used around bulk work that runs with the audit trigger dropped, so the before and after
 * states are still recorded.
 */
public class AuditBulkUtils {

    private AuditBulkUtils() {
    }

    /**
     * copies the current state of all matching recs of a given table to its audit table
     * @param nwCtx context
     * @param table table being processed in bulk
     * @param filterCriteria apply the same filterCriteria bulk processing applied so only same set identified for audit
     * @return returns total count captured (so the caller can verify count == number processed)
     * @throws NwException on error
     */
    public static long bulkAuditBefore(NwContext nwCtx, String table, Document filterCriteria) throws NwException {
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
        // Opens its own uncached connection and commits it, so the captured rows persist apart
        // from the caller's transaction.
        try (NwDbConnection connection = NwDbConnection.getUncachedConnection(nwCtx, bdm.getBdmType())) {
            long saved = bulkAuditBefore(nwCtx, table, filterCriteria, connection);
            connection.commit();
            return saved;
        }
    }
    /**
     * Runs on the caller's connection and never commits here; commit and close stay with the
     * caller.
     */
    public static long bulkAuditBefore(NwContext nwCtx, String table, Document filterCriteria, NwDbConnection connection) throws NwException {
        return bulkAudit(nwCtx, table, connection, filterCriteria);
    }

    /**
     * copies the current state of all matching recs of a given table to its audit table; checks for number audited before == number audited after
     * @param nwCtx context
     * @param table table being processed in bulk
     * @param filterCriteria apply the same filterCriteria bulk processing applied so only same set identified for audit
     * @param auditCount total count captured before processing
     * @throws NwException on error or number audited before != number audited after
     */
    public static void bulkAuditAfter(NwContext nwCtx, String table, Document filterCriteria, long auditCount) throws NwException {
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
        try (NwDbConnection connection = NwDbConnection.getUncachedConnection(nwCtx, bdm.getBdmType())) {
            bulkAuditAfter(nwCtx, table, filterCriteria, auditCount, connection);
            // Not reached when the counts differ, so a mismatched after capture is not committed
            // by this method.
            connection.commit();
        }
    }
    public static void bulkAuditAfter(NwContext nwCtx, String table, Document filterCriteria, long auditCount, NwDbConnection connection) throws NwException {
        // The after copy is executed before the counts are compared, so on a mismatch its rows are
        // already written on the given connection.
        long auditCountAfter = bulkAudit(nwCtx, table, connection, filterCriteria);
        if (auditCount != auditCountAfter) {
            throw new NwSysAuditException(NwSysAuditException.ErrorCode.AUDIT_BULK_UPDATE_NUMBER_SAVED_DOESNT_MATCH,
                    table, Long.toString(auditCount), Long.toString(auditCountAfter));
        }
    }

    /**
     * Returns 0 when the table has no audit table, so a before and after pair on such a table
     * always matches at 0.
     */
    public static long bulkAudit(NwContext nwCtx, String table, NwDbConnection connection, Document filterCriteria) throws NwException {
        long result = 0L;

        // The existence check opens a separate connection instead of using the one passed in.
        if (hasAuditTable(nwCtx, table)) {
            NwDbDataCopyStatementHighLevelBuilder nwDbBuilder =
                    new NwDbDataCopyStatementHighLevelBuilder(nwCtx, nwCtx, table, table).setFilterCriteria(filterCriteria);
            NwDbDataCopyStatementImpl dataCopyStatement = nwDbBuilder.setStreamMode(true)
                    .setCopyCurrentRecordStatesToAuditTable(true)
                    .build();
            result = dataCopyStatement.execute(connection).getNumberOfRecordsInserted();
        }

        return result;
    }

    private static boolean hasAuditTable(NwContext nwCtx, String table) throws NwException {
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
        try (NwDbConnection connection = NwDbConnection.getUncachedConnection(nwCtx, bdm.getBdmType());
             NwDbJDBCDataDefinition create = new NwDbJDBCDataDefinition(connection, table, BdmType.NOTYPE)) {
            return create.auditTableExists();
        }
    }

}
