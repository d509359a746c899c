package net.sysaza.audit;

import java.time.ZonedDateTime;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * An implementation of the AUDIT_NWDIFF_GENERATION SystemLibraryMethod
 *
 * This method is run as a batch job to mass generate audit diffs/filters.
 */
public class AuditNwDiffGeneration implements SystemLibraryMethod {

    // constants for tracking audit record diff generation
    private static String tablesToGenerate = "AuditFilterTablesToGenerateSubtable", lastGeneratedDate = "AuditFilterLastGeneratedDate",
                          tableInList = "TableSchema";
    private static String generationTable = "AuditFilterGeneration";
    private static BdmType generationTableType = BdmType.TENANT;
    private static final Map.Entry<String, BdmType> generationTableEntry = new AbstractMap.SimpleEntry<> (generationTable, generationTableType);

    /**
     * Return our MethodTypes
     */
    public Collection<SystemLibraryMethod.MethodType> getTypes () {

        List<SystemLibraryMethod.MethodType> result = new ArrayList<> (1);

        result.add (SystemLibraryMethod.MethodType.AUDIT_NWDIFF_GENERATION);

        return result;

    }

    /**
     * Execute audit mass generation
     */
    public Document execute (SystemLibraryMethod.MethodType type, NwContext nwCtx, Document inDoc) throws NwException {

        DiffStatusTotal diffStatusTotal = new DiffStatusTotal(nwCtx, "");

        // get tables
        List<Document> tables = inDoc.getDocumentList(tablesToGenerate);

        // iterate through the list of tables and kick off diff generation
        for (Document tableDoc : tables) {

            String table = tableDoc.getString(tableInList);

            // track status of diff generation per table
            DiffStatus status = new DiffStatus(nwCtx, table);

            // get all audit records in table and generate diffs for them
            AuditDiffUtils.generateDiffOnAuditRecordsInTable(nwCtx, table, new Document(), status);

            // update progress info
            AuditDiffUtils.updateAuditDiffBatchJobProgressAndErrors (nwCtx, inDoc, diffStatusTotal, status);
        }

        AuditDiffUtils.updateAuditDiffBatchJobFinalSummary(nwCtx, diffStatusTotal, "Audit Filter Generation");

        // update last generated date
        String recordNwid = inDoc.getString ("nwId");
        Document updateDoc = new Document();
        updateDoc.put(lastGeneratedDate, ZonedDateTime.now().toInstant().toString());

        NwDbUpdateResult result = null;
        try (NwDbConnection connect = NwDbConnection.getUncachedConnection(nwCtx, generationTableType)) {
            result = new NwDbUpdateStatementLowLevelBuilder(nwCtx, generationTableEntry, updateDoc)
                         .setPatchMode(true)
                         .setNwIdFilterCriteria(recordNwid)
                         .build()
                         .execute(connect);
            connect.commit();
        }

        // error out if update failed (# of records updated was not 1)
        if (result.getNumberOfRecordsUpdated() != 1) {
            throw new NwSysAuditException (NwSysAuditException.ErrorCode.AUDIT_GENERATION_FAILED_TO_UPDATE_GENERATION_DATE, generationTable, recordNwid);
        }

        if (diffStatusTotal.numFailedDiffs > 0) {
            throw new NwSysAuditException (NwSysAuditException.ErrorCode.AUDIT_SYSTEM_LEVEL_GENERATED_WITH_ERRORS,
                                           diffStatusTotal.getErrorList());
        }

        return inDoc;
    }

}
