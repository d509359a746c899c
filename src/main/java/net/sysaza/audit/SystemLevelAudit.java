/*
 * Fills the system level audit table (SysAud) with history records from chosen tables, filtered by
 * a date range and optionally by user, under a job label. execute validates the input, deletes
 * earlier SysAud rows with the same label, and collects regular table names from the input
 * subtable. When requested, it also collects every audit-enabled system table from TableSchemas.
 * Each table is then streamed through fetchAuditAndCopyToSysAud, which builds a diff per history
 * record and inserts the qualifying ones one at a time. One DiffStatusTotal is shared across all
 * tables, and failures from every table are gathered into a single exception thrown at the end.
 */
package net.sysaza.audit;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.NwMessageUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bson.Document;

/**
 * Implements the kernel of the "System Level Audit" process, which fills the
 * System Level Audit table (SysAud) with the audit history records of the
 * selected tables and/or all auditable system tables, according to the
 * user-entered filters.
 */
public class SystemLevelAudit implements SystemLibraryMethod
{
   /**
    * Table name and database type of the TableSchemas catalog, passed to the low-level query
    * builder in addSysTablesToTablesList.
    */
   private static final Map.Entry<String, BdmType>
         tableSchemasEntry = new AbstractMap.SimpleEntry<>("TableSchemas",
                                                           BdmType.TENANTCORE);
   /**
    * Field types for the five TableSchemas fields used in the system-table filter, all TEXT; the
    * low-level query builder receives this map through setFieldTypeMap.
    */
   private static final Map
         tableSchemaFieldTypes =
         Map.of("TableSchema", NwDataFieldType.TEXT, "SchemaCategory", NwDataFieldType.TEXT,
                "TableSchemaType", NwDataFieldType.TEXT, "Lifecycle", NwDataFieldType.TEXT,
                "SystemGroup", NwDataFieldType.TEXT);

   /**
    * Registers this class for exactly one method type, SYSTEM_LEVEL_AUDIT.
    */
   @Override
   public Collection<MethodType> getTypes()
   {
      final List<MethodType> result = new ArrayList<>(1);
      result.add(MethodType.SYSTEM_LEVEL_AUDIT);
      return result;
   }

   @Override
   public Document execute(final MethodType type,
                           final NwContext nwCtx,
                           final Document inDoc) throws NwException
   {
      // Must run first: it guarantees that both boolean flags are non-null, so unboxing them below
      // cannot throw, and that Label is present for the delete.
      validateInputAndCheckAuditEnabled(nwCtx, inDoc);
      final String jobLabel = inDoc.getString("Label");
      // Removes rows left by an earlier run with the same label, so rerunning a job replaces its
      // output instead of adding duplicates.
      deleteRecordsFromSystemLevelAuditTable(nwCtx,
                                             new Document("Label", jobLabel));
      final List<String> users = new ArrayList<>();
      // Sets rather than lists, so a table named twice in the subtable is processed once.
      final Set<String> tables = new HashSet<>();
      final Set<String> sysTables = new HashSet<>();

      final boolean includeAllSysTables =
            inDoc.getBoolean("AuditConfigIncludeAllSysTables");
      if (includeAllSysTables)
      {
         addSysTablesToTablesList(nwCtx, sysTables);
      }

      // A missing subtable is allowed; with it and the system flag both off, no table is processed
      // and only the summary is written.
      if (inDoc.getDocumentList("AuditConfigTableSubtable") != null)
      {
         for (final Document doc :
               inDoc.getDocumentList("AuditConfigTableSubtable"))
         {
            final String currentTable = doc.getString("TableSchema");
            // Blank rows in the subtable are skipped, as are blank rows in the user subtable
            // below.
            if (!StringUtils.isEmpty(currentTable))
            {
               tables.add(currentTable);
            }
         }
      }

      // Remove system tables from list of regular core, recipe, or recipe admin
      // tables; this is to avoid double processing, which would result in
      // duplicate records in the SysAud audit table.
      tables.removeAll(sysTables);

      final boolean includeAllUsers =
            inDoc.getBoolean("AuditConfigIncludeAllUsers");
      // User names are collected only when the include-all flag is false; otherwise the list stays
      // empty and is never used.
      if (!includeAllUsers &&
          inDoc.getDocumentList("AuditConfigUserSubtable") != null)
      {
         for (final Document doc :
               inDoc.getDocumentList("AuditConfigUserSubtable"))
         {
            final String currentUser = doc.getString("UserLookup_UserName");
            if (!StringUtils.isEmpty(currentUser))
            {
               users.add(currentUser);
            }
         }
      }

      // Both bounds are taken as strings and compared directly to nwCreatedDate, so they must use
      // the same string format as the stored dates.
      final String auditFrom = inDoc.getString("AuditConfigAuditFrom");
      final String auditThrough = inDoc.getString("AuditConfigAuditThrough");
      // Single accumulator shared by every table's run and by the final summary.
      final DiffStatusTotal diffStatusTotal = new DiffStatusTotal(nwCtx, "");

      final Document dateCriteriaFrom =
            new Document("nwCreatedDate", new Document("$gte", auditFrom));
      final Document dateCriteriaThrough =
            new Document("nwCreatedDate", new Document("$lte", auditThrough));
      final Document filterCriteria;

      // With all users the filter is only the inclusive date range. Otherwise a third clause
      // requires nwCreatedByUser to be in the collected list, which may be empty if no names were
      // entered.
      if (includeAllUsers)
      {
         filterCriteria = new Document(
               "$and", Arrays.asList(dateCriteriaFrom, dateCriteriaThrough));
      }
      else
      {
         final Document userCriteria =
               new Document("nwCreatedByUser", new Document("$in", users));
         filterCriteria = new Document(
               "$and", Arrays.asList(
                     dateCriteriaFrom, dateCriteriaThrough, userCriteria));
      }

      // Per-table failures do not stop the loop; their localized messages are appended here in
      // table order and counted.
      String otherErrors = "";
      int otherErrorCount = 0;
      for (final String table : tables)
      {
         try
         {
            // Regular tables are processed first, with isSysTable false, so their SysAud rows are
            // marked as non-system.
            fetchAuditAndCopyToSysAud(nwCtx,
                                      table,
                                      jobLabel,
                                      filterCriteria,
                                      inDoc,
                                      diffStatusTotal,
                                      false);
         }
         catch (final Exception e)
         {
            otherErrorCount++;
            otherErrors = otherErrors +
                          (logErrorAndGenerateErrorMessage(nwCtx,
                                                           table,
                                                           false,
                                                           e));
         }
      }
      // System tables go second, flagged true; because they were removed from tables above, no
      // table reaches both loops.
      for (final String table : sysTables)
      {
         try
         {
            fetchAuditAndCopyToSysAud(nwCtx,
                                      table,
                                      jobLabel,
                                      filterCriteria,
                                      inDoc,
                                      diffStatusTotal,
                                      true);
         }
         catch (final Exception e)
         {
            otherErrorCount++;
            otherErrors =
                  otherErrors +
                  (logErrorAndGenerateErrorMessage(nwCtx, table, true, e));
         }
      }
      // The summary is written before any exception below, so it is recorded even when the run
      // failed.
      AuditDiffUtils.updateAuditDiffBatchJobFinalSummary(
            nwCtx, diffStatusTotal, "System Level Audit");
      // Diff failures take precedence, and the message still includes the other errors. For
      // example, two failed diffs and one failed table give one exception whose text is the diff
      // error list, a space, then that table's message.
      if (diffStatusTotal.numFailedDiffs > 0)
      {
         throw new NwSysAuditException(
               NwSysAuditException.ErrorCode.AUDIT_SYSTEM_LEVEL_GENERATED_WITH_ERRORS, diffStatusTotal
                     .getErrorList() +
                                                         " " + otherErrors);
      }
      // Reached only when no diff failed but one or more tables threw; the message is just the
      // concatenated table errors.
      if (otherErrorCount > 0)
      {
         throw new NwSysAuditException(
               NwSysAuditException.ErrorCode.AUDIT_SYSTEM_LEVEL_GENERATED_WITH_ERRORS, otherErrors);
      }

      // On success the input document is returned unchanged.
      return inDoc;
   }

   /**
    * Logs the error to the server log and builds a user-friendly message so it
    * can be added to the error box, for batch jobs or to return to the UI.
    */
   private static String logErrorAndGenerateErrorMessage(final NwContext nwCtx,
                                                         final String table,
                                                         final boolean isSysTable,
                                                         final Exception e)
   {
      // Cause and exception messages default to empty strings so that neither the log text nor the
      // message arguments contain null.
      String errorMessageResourceKey = null;
      String causeMessage = "";
      if (e.getCause() != null && e.getCause().getMessage() != null)
         causeMessage = e.getCause().getMessage();
      String basicMessage = "";
      if (e.getMessage() != null)
         basicMessage = e.getMessage();
      // Regular and system tables differ only in the log prefix and in the resource key,
      // AUD-SYS-0009 versus AUD-SYS-0010.
      if (!isSysTable)
      {
         NwServerLogger.error("Table " + table +
                              " had problems loading into System Level Audit: " +
                              causeMessage +
                              " " +
                              basicMessage +
                              " " +
                              ExceptionUtils.getStackTrace(e), e);
         errorMessageResourceKey = "AUD-SYS-0009";
      }
      else
      {
         NwServerLogger.error("System table " + table +
                              " had problems loading into System Level Audit: " +
                              causeMessage +
                              " " +
                              basicMessage +
                              " " +
                              ExceptionUtils.getStackTrace(e), e);
         errorMessageResourceKey = "AUD-SYS-0010";
      }
      // The message is built from the nwsysauditexception bundle in the caller's locale, with
      // arguments in the order table, cause message, exception message.
      return NwMessageUtils.getLocalizedMessage(nwCtx.getLocale(),
                                                "nwsysauditexception",
                                                errorMessageResourceKey,
                                                new String[]{table,
                                                             causeMessage,
                                                             basicMessage});
   }

   /**
    * Requires all five input values to be present, then refuses to run in a zone where auditing is
    * disabled; each case throws its own error code.
    */
   private static void validateInputAndCheckAuditEnabled(final NwContext nwCtx,
                                                         final Document inDoc) throws NwException
   {
      // Only presence is checked here, not the values: an empty label or a from date later than
      // the through date passes.
      if (inDoc.getBoolean("AuditConfigIncludeAllSysTables") != null &&
          inDoc.getBoolean("AuditConfigIncludeAllUsers") != null &&
          inDoc.getString("AuditConfigAuditFrom") != null &&
          inDoc.getString("AuditConfigAuditThrough") != null &&
          inDoc.getString("Label") != null)
      {
         final AuditDisabledInZoneGetter auditStatus =
               new AuditDisabledInZoneGetter();
         if (auditStatus.isAuditDisabled(nwCtx))
         {
            throw new NwSysAuditException(
                  NwSysAuditException.ErrorCode.AUDIT_SYSTEM_LEVEL_SHOULD_NOT_RUN_IN_ZONE_WHERE_AUDIT_DISABLED);
         }
      }
      else
      {
         throw new NwSysAuditException(
               NwSysAuditException.ErrorCode.AUDIT_SYSTEM_LEVEL_CONFIG_TABLE_MISSING_VALUES,
               "AuditConfigIncludeAllSysTables or AuditConfigIncludeAllUsers " +
               "or AuditConfigAuditFrom or AuditConfigAuditThrough or Label");
      }
   }

   /**
    * Fetch all the history records that match the provided filter criteria,
    * generate a diff (if needed), and then copy these records to the SysAud
    * audit table.
    *
    * @param nwCtx                  The NwContext which should be used for
    *                               DBConnections, logging, etc.
    * @param table                  Name of the table whose history records
    *                               are fetched.
    * @param jobLabel               Label stored on each record copied to
    *                               SysAud.
    * @param filterCriteria         Used for fetching History records belonging
    *                               to the user(s) and time period requested.
    * @param inDoc                  Populated with user-specified values, used
    *                               here for the batch job progress/diff
    *                               utility classes.
    * @param diffStatusTotal        Accumulator that keeps track of the number
    *                               of records processed, errors encountered,
    *                               etc., -- utility classes.
    * @param isSysTable             True if the table from which records will
    *                               be obtained is a System Table.
    */
   private void fetchAuditAndCopyToSysAud(final NwContext nwCtx,
                                          final String table,
                                          final String jobLabel,
                                          final Document filterCriteria,
                                          final Document inDoc,
                                          final DiffStatusTotal diffStatusTotal,
                                          final boolean isSysTable) throws NwException
   {
      // Per-table status, merged into the shared total in the finally block whether the copy
      // succeeds or throws.
      final DiffStatus status = new DiffStatus(nwCtx, table);
      // Instead of the given context use a user specific one
      try (final NwContext ctx = new NwUserContextBuilder(nwCtx.getUser())
            .setZone(nwCtx.getZone())
            .setTenant(nwCtx.getTenant())
            .setLifecycle(nwCtx.getLifecycle())
            .build())
      {

         final BdmProcessor bdm = BdmProcessor.createBdmProcessor(ctx, table);

         // Called before any connection is opened, so a table that fails this check costs no
         // database work.
         AuditDiffUtils.checkTableTypeAuditable(bdm);
         String previousNwId = "";
         String previousTransactionId = "";

         // Two uncached connections: one reads the source table's audit data using its own
         // database type, the other writes to SysAud. Streaming avoids loading all history rows
         // into memory.
         try (final NwDbConnection connectSourceTableRead =
                    NwDbConnection.getUncachedConnection(ctx,
                                                       bdm.getBdmType());
               final NwDbConnection connectSysAuditTableUpdate =
                     NwDbConnection.getUncachedConnection(ctx,
                                                        SysAud.systemLevelAuditType);
               final NwDbQueryResultSet result =
                     new NwDbQueryStatementHighLevelBuilder(ctx,
                                                            table)
                           .setIsAudit(true)
                           .setFilterCriteria(filterCriteria)
                           .setSortOrder(
                                 new ArrayList<>(Arrays.asList("nwId",
                                                               "nwCreatedDate")))
                           .setStreamMode(true)
                           .build()
                           .execute(connectSourceTableRead))
         {
            while (result.hasNext())
            {
               final Document resultDoc = result.next();

               // Missing ids read as empty strings rather than null.
               final String originalNwId = resultDoc.getString("nwId", "");
               final String originalAuditNwId =
                     resultDoc.getString("AuditNwId", "");
               final String originalTransactionId =
                     resultDoc.getString("nwTransactionId", "");

               // Records are sorted by nwId; of consecutive history records of
               // the same object within the same transaction only the first
               // one is copied.
               if (StringUtils.isNoneEmpty(previousNwId,
                                           previousTransactionId) &&
                   StringUtils.equals(originalNwId, previousNwId) &&
                   StringUtils.equals(originalTransactionId,
                                      previousTransactionId))
               {
                  continue;
               }

               // Returns the record together with its diff; the diff is generated only if one is
               // not already there, as the method name says.
               final Document diffDoc =
                     AuditDiffUtils.generateDiffIfNotPresentAndReturnRecordWithDiff(
                     ctx, table, status, resultDoc, true);

               // Copy this History record to the core audit table (SysAud)
               // if (1) it has any diff, or (2) it was an INSERT or DELETE (two
               // actions where there won't be a "diff")
               if (!StringUtils.isEmpty(diffDoc.getString("DiffHighlightsAll")) ||
                   !diffDoc.getDocument("Diff")
                           .getDocumentList("changes")
                           .isEmpty() ||
                   diffDoc.getString("Action").equals("INSERT") ||
                   diffDoc.getString("Action").equals("DELETE"))
               {
                  insertSystemLevelAuditRecord(ctx,
                                               diffDoc,
                                               connectSysAuditTableUpdate,
                                               jobLabel,
                                               table,
                                               isSysTable,
                                               originalNwId,
                                               originalAuditNwId);
               }

               // Updated only for records that are not skipped; a skipped record carries the same
               // values, so the comparison is unchanged.
               previousNwId = originalNwId;
               previousTransactionId = originalTransactionId;
            }
         }
      }
      finally
      {
         // Uses the outer context and runs even when an exception escapes, so progress and errors
         // are recorded for tables that failed partway.
         AuditDiffUtils.updateAuditDiffBatchJobProgressAndErrors(nwCtx,
                                                                 inDoc,
                                                                 diffStatusTotal,
                                                                 status);
      }
   }

   /**
    * Adds the system tables of the current lifecycle (or the zone's base
    * lifecycle) that have auditing enabled to the given set.
    *
    * @param nwCtx  The NwContext which should be used for DBConnection,
    *               logging, etc.
    * @param tables Set of System Tables to which these calculated values
    *               should be added.
    */
   public static void addSysTablesToTablesList(final NwContext nwCtx,
                                               final Set<String> tables) throws NwException
   {
      // Every clause below must match: an allowed schema category, a Main, Header, Detail or
      // Settings schema type, not znwAsyncJobs, not in the Playpen system group, and a lifecycle
      // equal to the context's lifecycle or the zone's base lifecycle.
      final Document tableFilterCriteria = new Document();
      final Document tableTypeFilter = new Document("SchemaCategory",
                                                    new Document(
                                                          "$in", Arrays.asList(
                                                                "TenantCore",
                                                                "TenantCoreAdmin",
                                                                "CoreAdmin",
                                                                "CloudAdmin",
                                                                "CloudTenantAdmin",
                                                                "CloudCoreAdmin",
                                                                "CloudAuth",
                                                                "CloudAuthCore")));
      final Document tableSchemaTypeFilter =
            new Document("TableSchemaType",
                         new Document("$in", Arrays.asList("Main",
                                                           "Header",
                                                           "Detail",
                                                           "Settings")));
      final Document tableNameFilter =
            new Document("TableSchema",
                         new Document("$ne", "znwAsyncJobs"));
      // Do not audit system tables in the Playpen
      final Document familyFilter =
            new Document("SystemGroup", new Document("$ne", "Playpen"));
      final Document lifecycleFilter = new Document("Lifecycle",
                                                    new Document("$in",
                                                                 Arrays.asList(
                                                                       nwCtx.getLifecycle(),
                                                                       nwCtx.getZoneData()
                                                                            .getBaseLife())));

      tableFilterCriteria.put("$and", Arrays.asList(tableTypeFilter,
                                                    tableSchemaTypeFilter,
                                                    tableNameFilter,
                                                    familyFilter,
                                                    lifecycleFilter));

      // Only records with CreateAudit true are added; null or false skips the table. Because
      // tables is a set, a schema listed under both lifecycles is added once.
      Document resultDoc = new Document();
      // Unlike the per-table copy, this uses a non-uncached connection from getConnection.
      try (final NwDbConnection connect =
                 NwDbConnection.getConnection(nwCtx,
                                              BdmType.TENANTCORE);
            final NwDbQueryResultSet result =
                  new NwDbQueryStatementLowLevelBuilder(nwCtx,
                                                        tableSchemasEntry)
                        .setFilterCriteria(tableFilterCriteria)
                        .setFieldTypeMap(tableSchemaFieldTypes)
                        .setStreamMode(true)
                        .build()
                        .execute(connect))
      {
         while (result.hasNext())
         {
            resultDoc = result.next();
            if (resultDoc.getBoolean("CreateAudit") != null &&
                resultDoc.getBoolean("CreateAudit"))
            {
               tables.add(resultDoc.getString("TableSchema"));
            }
         }
      }
   }

   /**
    * Adds the system level audit record to the System Level Audit table
    * (SysAud).
    */
   protected static void insertSystemLevelAuditRecord(final NwContext nwCtx,
                                                      final Document doc,
                                                      final NwDbConnection connect,
                                                      final String jobLabel,
                                                      final String table,
                                                      final boolean isSysTable,
                                                      final String oldNwId,
                                                      final String oldAuditNwId) throws NwException
   {
      // Add other values
      doc.put("TableSchema", table);
      doc.put("Label", jobLabel);
      doc.put("IsSystemTableSysAud", isSysTable);
      // Move these values
      final String auditNwId = doc.getString("AuditNwId");
      final String action = doc.getString("Action");
      final String transactionId = doc.getString("nwTransactionId");
      final String nwDiff = doc.getString("DiffHighlightsAll");
      final String createdDate = doc.getString("nwCreatedDate");
      final String createdUser = doc.getString("nwCreatedByUser");
      final String nwId = doc.getString("nwId");
      doc.remove("AuditNwId");
      doc.remove("Action");
      doc.remove("nwTransactionId");
      doc.remove("DiffHighlightsAll");
      // Then re-add them to the same Document, but with different names
      doc.put("nwSysAuditNwId", auditNwId);
      doc.put("nwSysAuditAction", action);
      doc.put("nwSysAuditTransactionId", transactionId);
      doc.put("nwSysAuditDiffHighlightsAll", nwDiff);
      // Created date, created user and nwId are copied but not removed, so the row keeps both the
      // original and the renamed fields.
      doc.put("nwAuditCreatedDate", createdDate);
      doc.put("nwAuditCreatedByUser", createdUser);
      doc.put("nwIdOfOriginalAuditedRecord", nwId);
      // The original nwId and audit nwId are passed only so a failed insert can be logged and
      // reported.
      performInsert(nwCtx, doc, connect, oldNwId, oldAuditNwId);
   }

   /**
    * Inserts one row and commits at once. Rows written before a later failure therefore stay in
    * SysAud, while the deletion at the start of a rerun with the same label removes them.
    */
   private static int performInsert(final NwContext nwCtx,
                                    final Document doc,
                                    final NwDbConnection connect,
                                    final String oldNwId,
                                    final String oldAuditNwId) throws NwException
   {
      NwDbInsertResult result = null;
      try
      {
         result = new NwDbInsertStatementLowLevelBuilder(
               nwCtx, SysAud.systemLevelAuditTableEntry, doc).build().execute(connect);

         connect.commit();
      }
      catch (final Exception ex)
      {
         // TableSchema was already set by the caller, so the log and the exception can name the
         // audited table; any insert or commit failure is wrapped in an
         // AUDIT_SYSTEM_LEVEL_CANNOT_INSERT error.
         NwServerLogger.error(
               "Could not insert record into System Level Audit table. " +
               "Auditing table: " + doc.getString("TableSchema", "") +
               ", original nwId= " + oldNwId + ", original auditNwId= " +
               oldAuditNwId, ex);
         throw new NwSysAuditException(ex,
                                       true,
                                       NwSysAuditException.ErrorCode.AUDIT_SYSTEM_LEVEL_CANNOT_INSERT,
                                       doc.getString("TableSchema"),
                                       oldNwId,
                                       oldAuditNwId);
      }
      // Number of rows the insert reports, normally one for the single document.
      return result.getNumberOfRecordsInserted();
   }

   /**
    * Deletes the records matching the filter criteria from the System Level
    * Audit table, e.g. those of a prior run with the same label.
    */
   static void deleteRecordsFromSystemLevelAuditTable(final NwContext nwCtx,
                                                      final Document filterCriteria) throws NwException
   {
      // Uses the SysAud database type, the same one the inserts use.
      final NwDbConnection connect =
            NwDbConnection.getConnection(nwCtx, SysAud.systemLevelAuditType);

      // The field map from SysAud types the filter fields. With the filter Label = "Q1", every row
      // from earlier runs labelled "Q1" is deleted.
      new NwDbDeleteStatementLowLevelBuilder(nwCtx,
                                             SysAud.systemLevelAuditTableEntry)
                                                   .setFilterCriteriaAndFieldTypeMap(
                                                         filterCriteria,
                                                         SysAud.systemLevelAuditFieldMap)
                                                   .build()
                                                   .execute(connect);
      // Committed before any new rows are inserted, so the delete stands even if the rest of the
      // run fails.
      connect.commit();
   }
}
