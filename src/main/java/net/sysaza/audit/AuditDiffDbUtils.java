/*
 * Static helpers that read audit rows and live rows for a table and remove internal fields from
 * result documents. Each query method builds a filter Document, opens a connection for the table's
 * BDM type, runs a query capped at one row, and closes both the connection and the result set
 * through try-with-resources. The two grouped-transaction methods build on these lookups to choose
 * which audit row should stand for an insert or a delete. The strip methods change the document
 * they are given in place, using the three field sets. No state is kept between calls.
 */
package net.sysaza.audit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class AuditDiffDbUtils {

    /**
     * Fields removed by stripNwFields from a whole document, and also from every Document found
     * inside a top-level list by stripInternalFieldsFromSubtables.
     */
    public static final Set<String> nwFields = Set.of(
            "nwId",
            "nwCreatedDate",
            "nwCreatedByUser",
            "nwLastModifiedDate",
            "nwLastModifiedByUser",
            "nwTenantStripe",
            "znwLocked",
            "znwSparseOwner",
            "nwNateDisposition",
            "nwNateId",
            "nwNatePendingTime",
            "nwHeaderId",
            "nwBaseVersion",
            "CurrentCommitId",
            "ObjectStamp"
    );

    /**
     * Audit-only fields removed by stripAuditFields. They include the audit row's own id and its
     * transaction id.
     */
    public static final Set<String> auditFields = Set.of(
            "AuditNwId",
            "Action",
            "nwTransactionId",
            "nwDiff"
    );

    /**
     * Applied only to Documents inside top-level list values. It overlaps nwFields on "znwLocked"
     * and "nwNateDisposition", and removing such a key twice does nothing further.
     */
    public static final Set<String> subtableFields = Set.of(
            "nwSubId",
            "nwSubTableRecordId",
            "nwUIError",
            "nwUIErrorType",
            "nwUILineMessage",
            "InternalSeq",
            "nwSubtableSub",
            "nateDisposition",
            "nwNateDisposition",
            "nwLineDisposition",
            "znwLocked",
            "znwOwner"
    );

    /**
     * Throwing here means the class cannot be instantiated, even through reflection.
     */
    private AuditDiffDbUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Looks up one audit row of the table by its AuditNwId. If nothing matches, it throws
     * ID_NOT_FOUND naming the table with an "_audit" suffix.
     */
    public static Document getAuditRecord(NwContext nwCtx, String table, String auditNwId) throws NwException {
        Document record;
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
        try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, bdm.getBdmType());
             NwDbQueryResultSet resultSet = new NwDbQueryStatementHighLevelBuilder(nwCtx, table)
                     .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                     .setFilterCriteria(new Document("AuditNwId", auditNwId))
                     .setIsAudit(true)
                     .build()
                     .execute(connect);
        ) {
            if (!resultSet.hasNext()) {
                throw new NwSysAuditException(NwSysAuditException.ErrorCode.ID_NOT_FOUND, table+"_audit");
            }
            record = resultSet.next();
            // The first row has already been read when the total count is checked. A count above
            // one throws TOO_MANY_RECORDS, and the row that was read is not returned.
            if (resultSet.getTotalRecordCount() > 1) {
                throw new NwSysAuditException(NwSysAuditException.ErrorCode.TOO_MANY_RECORDS, "audit by AuditNwId");
            }
        }

        return record;
    }

    /**
     * Returns the earliest audit row for nwId that was created strictly after the given date in a
     * different transaction, or null if there is none. Rows from the original transaction are
     * skipped even when they are later.
     */
    public static Document getNextAuditRecordInNextTransaction(
            NwContext nwCtx, String table, String nwId,
            String dateOfOriginalAuditRecord, String transactionIdOfOriginalAuditRecord) throws NwException {

        Document dateCriteria = new Document("nwCreatedDate", new Document("$gt", dateOfOriginalAuditRecord));
        Document idCriteria = new Document("nwId", nwId);
        Document transactionCriteria = new Document("nwTransactionId", new Document("$ne", transactionIdOfOriginalAuditRecord));
        // All three conditions must hold. The ascending sort on nwCreatedDate and the one-row
        // limit together select the earliest match.
        Document filterCriteria = new Document("$and",
                Arrays.asList(
                        dateCriteria,
                        idCriteria,
                        transactionCriteria
                )
        );

        Document resultDoc;
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
        try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, bdm.getBdmType());
             NwDbQueryResultSet result = new NwDbQueryStatementHighLevelBuilder(nwCtx, table)
                     .setIsAudit(true)
                     .setFilterCriteria(filterCriteria)
                     .setSortOrder(new ArrayList<>(Arrays.asList("nwCreatedDate")))
                     .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                     .build()
                     .execute(connect)
        ) {
            if (result.hasNext()) {
                resultDoc = result.next();
            }
            else {
                resultDoc = null;
            }
        }
        return resultDoc;
    }

    /**
     * Returns the latest DELETE audit row for nwId that falls in the same transaction and after
     * the given date, or null when that transaction has no later delete.
     */
    public static Document getFinalAuditRecordInSameTransactionIfDelete(
            NwContext nwCtx, String table, String nwId,
            String dateOfOriginalAuditRecord, String transactionIdOfOriginalAuditRecord) throws NwException {

        Document dateCriteria = new Document("nwCreatedDate", new Document("$gt", dateOfOriginalAuditRecord));
        Document idCriteria = new Document("nwId", nwId);
        Document transactionCriteria = new Document("nwTransactionId", transactionIdOfOriginalAuditRecord);
        Document actionCriteria = new Document("Action", "DELETE");
        Document filterCriteria = new Document("$and",
                Arrays.asList(
                        dateCriteria,
                        idCriteria,
                        transactionCriteria,
                        actionCriteria
                )
        );

        Document resultDoc;
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
        try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, bdm.getBdmType());
             NwDbQueryResultSet result = new NwDbQueryStatementHighLevelBuilder(nwCtx, table)
                     .setIsAudit(true)
                     .setFilterCriteria(filterCriteria)
                     .setSortOrder(new ArrayList<>(Arrays.asList("-nwCreatedDate")))
                     .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                     .build()
                     .execute(connect)
        ) {
            if (result.hasNext()) {
                resultDoc = result.next();
            }
            else {
                resultDoc = null;
            }
        }
        return resultDoc;
    }

    /**
     * Same as getNextAuditRecordInNextTransaction except that there is no transaction condition,
     * so the next later row from any transaction is returned, or null if there is none.
     */
    public static Document getNextAuditRecord(
            NwContext nwCtx, String table, String nwId,
            String dateOfOriginalAuditRecord) throws NwException {

        Document dateCriteria = new Document("nwCreatedDate", new Document("$gt", dateOfOriginalAuditRecord));
        Document idCriteria = new Document("nwId", nwId);
        Document filterCriteria = new Document("$and", Arrays.asList(dateCriteria, idCriteria));

        Document resultDoc;
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
        try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, bdm.getBdmType());
             NwDbQueryResultSet result = new NwDbQueryStatementHighLevelBuilder(nwCtx, table)
                     .setIsAudit(true)
                     .setFilterCriteria(filterCriteria)
                     .setSortOrder(new ArrayList<>(Arrays.asList("nwCreatedDate")))
                     .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                     .build()
                     .execute(connect);
        ) {
            if (result.hasNext()) {
                resultDoc = result.next();
            }
            else {
                resultDoc = null;
            }
        }
        return resultDoc;
    }

    /**
     * Reads the live record through a NateService fetch operation instead of a direct connection.
     * It returns the first row cast to NateRecord, or null when nwId matches nothing.
     */
    public static NateRecord getCurrentRecord(NwContext nwCtx, String table, String nwId) throws NwException {
        NateRecord record;

        FetchSpecification.Builder specBuilder = new FetchSpecification.Builder();
        specBuilder.setTable(table);
        specBuilder.setApplicationName(nwCtx.getApplication());
        specBuilder.setIsAudit(false);
        specBuilder.setSkipRecordCount(false);
        specBuilder.setFilterCriteria(new Document("nwId", nwId));
        FetchSpecification fetchSpec = specBuilder.build();
        FetchOperation fetchOp = NateService.getService().createFetchOperation(nwCtx, fetchSpec);
        try (ResultSet resultSetCurrentRecord = fetchOp.execute()) {
            if (resultSetCurrentRecord.hasNext()) {
                record = (NateRecord) resultSetCurrentRecord.next();
            }
            else {
                record = null;
            }
        }
        return record;
    }

    /**
     * Used for finding the BDM record linked to the current audit record.
     * Bypasses all security, so be careful w/ it.
     */
    static Document getCurrentRecordBypassSecurity(NwContext nwCtx, String table, String nwId) throws NwException {
        Document filterCriteria = new Document("nwId", nwId);

        Document resultDoc;
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
        // With isAudit false this query reads the live table. It returns the first match, or null.
        try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, bdm.getBdmType());
             NwDbQueryResultSet result = new NwDbQueryStatementHighLevelBuilder(nwCtx, table)
                     .setIsAudit(false)
                     .setFilterCriteria(filterCriteria)
                     .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                     .build()
                     .execute(connect);
        ) {
            if (result.hasNext()) {
                resultDoc = result.next();
            } else {
                resultDoc = null;
            }
        }
        return resultDoc;
    }

    /**
     * When an insert's audit row is grouped with later activity, this looks up the first later row
     * from another transaction. For example, take an insert at d1 in T1, an update at d2 in T1 and
     * an update at d3 in T2. The d3 row is returned relabelled as INSERT, carrying the d1 row's
     * AuditNwId, transaction, date and user. With no such row, the original is returned unchanged.
     */
    static Document findCorrectRecordStateForInsertWhenTransactionsGrouped(
            NwContext nwCtx, String table, Document auditRecord) throws NwException {
        Document mostRecentInTransactionAuditRecord =
                getNextAuditRecordInNextTransaction(
                        nwCtx, table,
                        auditRecord.getString("nwId"),
                        auditRecord.getString("nwCreatedDate"),
                        auditRecord.getString("nwTransactionId"));

        if (mostRecentInTransactionAuditRecord != null) {
            // the record found stands for the inserted state, so it is marked as an INSERT
            mostRecentInTransactionAuditRecord.put("Action", "INSERT");
            // but the insert keeps its own audit id, transaction, date and user
            for (String field : List.of("AuditNwId", "nwTransactionId", "nwCreatedDate", "nwCreatedByUser")) {
                mostRecentInTransactionAuditRecord.put(field, auditRecord.get(field));
            }
            // The fetched Document is modified and returned. The caller's auditRecord itself is
            // not changed.
            return mostRecentInTransactionAuditRecord;
        }
        return auditRecord;
    }

    /**
     * If the same transaction contains a later DELETE for the record, that delete row is returned
     * as it is, with no fields copied from the original. For example, an update at d1 and a delete
     * at d2 in T1 give the d2 row. Otherwise the original auditRecord is returned.
     */
    static Document findCorrectRecordStateForDeleteWhenTransactionsGrouped(
            NwContext nwCtx, String table, Document auditRecord) throws NwException {
        Document deleteStateAuditRecord =
                getFinalAuditRecordInSameTransactionIfDelete(
                        nwCtx, table,
                        auditRecord.getString("nwId"),
                        auditRecord.getString("nwCreatedDate"),
                        auditRecord.getString("nwTransactionId"));

        if (deleteStateAuditRecord != null) {
            return deleteStateAuditRecord;
        }
        return auditRecord;
    }

    /**
     * Changes doc in place. Keys that are not present are simply ignored by remove.
     */
    public static void stripAuditFields(Document doc) {
        for (String field : auditFields) {
            doc.remove(field);
        }
    }

    public static void stripNwFields(Document doc) {
        for (String field : nwFields) {
            doc.remove(field);
        }
    }

    /**
     * Only values held directly at the top level of doc are examined. Lists nested deeper, and
     * list elements that are not Documents, are left alone. The top-level fields of doc are kept.
     */
    @SuppressWarnings("unchecked")
    public static void stripInternalFieldsFromSubtables(Document doc) {
        // Iterating entrySet is fine here because only the documents inside the lists are changed,
        // never the keys of doc itself.
        for (Map.Entry<String, Object> entry : doc.entrySet()) {
            Object objAtKey = entry.getValue();
            if (objAtKey != null && objAtKey instanceof List) {
                List<Object> docList = (List<Object>)objAtKey;
                for (Object objInList : docList) {
                    if (objInList instanceof Document) {
                        Document docInList = (Document)objInList;
                        nwFields.forEach(docInList::remove);
                        subtableFields.forEach(docInList::remove);
                    }
                }
            }
        }
    }

}
