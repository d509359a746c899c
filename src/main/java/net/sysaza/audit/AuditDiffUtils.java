package net.sysaza.audit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.flipkart.zjsonpatch.DiffFlags;
import com.flipkart.zjsonpatch.JsonDiff;
import com.google.common.base.Throwables;

import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.sysaza.authorization.PermissionsRoles;
import net.sysaza.authorization.RestrictedField;
import net.sysaza.dataaccess.AsyncLogicBlockBatchService;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.EncryptedFieldsUtils;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateAuditStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwMessageUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Utilities to be used with the audit diff generation processes.
 */
public class AuditDiffUtils {

    private static int fieldLengthPriorityLimit = 20; // limit for formatted field name/value that counts as a priority change
    private static int fieldLengthTruncateLimit = 120; // limit for field value to be shown; if exceeds, simply show field name
    private static int diffHighlightsLengthLimit = 60; // max length of the abbreviated DiffHighlights string

    private static final String  diffHighlightsAll                      = "DiffHighlightsAll";
    private static final String  diffHighlightsSimple                   = "DiffHighlights";
    public  static final String  removedFieldDisplayValue               = "< removed >";
    private static final String  restrictedDisplayString                = "**RESTRICTED**";
    private static final String  diffEmptyPlaceholder                   = "GenerationRan_DiffEmpty";

    /**
     * These table types are rejected before any audit read.
     */
    private static List<NwTableType> nonAuditTableTypes = List.of( NwTableType.Sub, NwTableType.HeaderDetail, NwTableType.LogicBlock, NwTableType.Join, NwTableType.Component);

    private AuditDiffUtils() {
        throw new IllegalStateException("Utility class");
    }

    private static final Set IGNORED_FIELD_TYPES = Collections.unmodifiableSet(
        new HashSet<String>(
            Arrays.asList(
                new String[] {
                    "UndefinedField"
                }
            )
        )
    );

    private static final Set IGNORED_FIELD_NAMES = Collections.unmodifiableSet(
        new HashSet<String>(
            Arrays.asList(
                new String[] {
                    "znwWorkflowInstance"
                }
            )
        )
    );

    private static final String nwDiffColumn   = "nwDiff";
    private static final String auditNwIdKey  = "AuditNwId";

    /*
    * Get a single audit record (for UI audit detail view).
    */

    public static Document getAuditRecordWithDiff(NwContext nwCtx, String table, Document auditRecord) throws NwException {

        Document diffDoc = fetchNextRecordAndCreateDiffDoc(nwCtx, table, auditRecord, true);
        String diffHighlights = generateDiffHighlights(nwCtx, table, diffDoc);
        diffDoc.append(diffHighlightsAll, diffHighlights);
        // abbreviate keeps at most 60 characters including "...". For example, a 100-character
        // string becomes 57 characters plus "...".
        diffDoc.append(diffHighlightsSimple, StringUtils.abbreviate(diffHighlights, diffHighlightsLengthLimit));
        // The raw nwDiff column is dropped because the freshly built highlights replace it.
        diffDoc.remove(nwDiffColumn);
        return diffDoc;

    }

    /**
     * Only the ids and the error text are returned, so callers can still show which record failed.
     */
    public static Document getAuditRecordWhenDiffFails(Document auditRecord, String errorMessage) {
        Document diffDoc = new Document();
        diffDoc.put("nwId", auditRecord.getString("nwId"));
        diffDoc.put(auditNwIdKey, auditRecord.getString(auditNwIdKey));
        diffDoc.append(diffHighlightsAll, errorMessage);
        diffDoc.append(diffHighlightsSimple, StringUtils.abbreviate(errorMessage, diffHighlightsLengthLimit));
        return diffDoc;
    }

    public static void checkAllAuditSecurityForSingleRecordFetch(NwContext ctx, String table, String liveRecordNwid) throws NwException {

        checkHasAnyAuditSecurityAccess(ctx, table);
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(ctx, table);
        // Full audit access skips the row check. Otherwise the user must be able to see the live
        // record itself.
        boolean hasFullAccess = ctx.getPermRole().authorizeGetAudit(table, bdm.getSecurityGroup(), true);
        if (!hasFullAccess) {
            checkHasAuditSecurityRowAccessToLiveRecord(ctx, table, liveRecordNwid);
        }

    }

    /**
    * Run checks to ensure user has at least some audit security access.
    *
    * Checks that the table type is auditable, whether user has read access to current records,
    * and whether they have audit record permission.
    */
    public static void checkHasAnyAuditSecurityAccess(NwContext ctx, String table) throws NwException {

        BdmProcessor bdm = BdmProcessor.createBdmProcessor(ctx, table);
        AuditDiffUtils.checkTableTypeAuditable(bdm);

        if (!ctx.getPermRole().hasAnyReadAccess(ctx, bdm)) {
            throw new NwSysAuditException(NwSysAuditException.ErrorCode.AUDIT_SECURITY_NO_READ_ACCESS_TO_ORIGINAL_TABLE, table);
        }

        boolean hasRecordAccess = ctx.getPermRole().authorizeGetAudit(table, bdm.getSecurityGroup(), false);
        if (!hasRecordAccess) {
            throw new NwSysAuditException(NwSysAuditException.ErrorCode.AUDIT_NO_RECORD_SECURITY_ACCESS, table);
        }

    }

    /*
     *  Returns boolean TRUE if user has full audit security record access.
     */
    public static boolean isFullAuditSecurityAccess(NwContext ctx, String table) throws NwException {

        BdmProcessor bdm = BdmProcessor.createBdmProcessor(ctx, table);
        return ctx.getPermRole().authorizeGetAudit(table, bdm.getSecurityGroup(), true);

    }

    /**
     * If user only has own record audit security access,
     * verify they at least have row access to live records.
     */
    public static void checkHasAuditSecurityRowAccessToLiveRecord(NwContext ctx, String table, String nwId) throws NwException {

        if (StringUtils.isEmpty(nwId)) {
            throw new NwSysAuditException(NwSysAuditException.ErrorCode.AUDIT_SECURITY_PROVIDED_WITH_NO_NWID,"checkAuditSecurityRowAccessToLiveRecord()");
        }

        // A null result, whether the record is gone or hidden by row security, is reported as no
        // row access.
        NateRecord liveRecord = AuditDiffDbUtils.getCurrentRecord(ctx, table, nwId);
        if (liveRecord == null) {
            throw new NwSysAuditException(NwSysAuditException.ErrorCode.AUDIT_CHECK_LIVE_RECORD_NO_ROW_ACCESS, table);
        }
    }

    /*
     * Fetch all necessary audit data and build the diff generation document consisting of the
     * audit record document and the diff document.
     */
    protected static Document fetchNextRecordAndCreateDiffDoc(NwContext nwCtx, String table, Document auditRecord,
                                                            boolean displayingForUser) throws NwException {

        return fetchNextRecordAndCreateDiffDoc(nwCtx, table, auditRecord, displayingForUser, false);
    }

    /*
     * Fetch all necessary audit data and build the diff generation document consisting of the
     * audit record document and the diff document. Optionally used for grouping audit transaction IDs.
     */
    protected static Document fetchNextRecordAndCreateDiffDoc(NwContext nwCtx, String table, Document auditRecord,
                                                            boolean displayingForUser, boolean isGroupTransactionIds) throws NwException {


        // The grouped lookups replace auditRecord before it is copied, so everything below works
        // on the replaced state.
        if (isGroupTransactionIds && auditRecord.get("Action").equals("INSERT")) {
            auditRecord = AuditDiffDbUtils.findCorrectRecordStateForInsertWhenTransactionsGrouped(nwCtx, table, auditRecord);
        } else if (isGroupTransactionIds && auditRecord.get("Action").equals("UPDATE")) {
            auditRecord = AuditDiffDbUtils.findCorrectRecordStateForDeleteWhenTransactionsGrouped(nwCtx, table, auditRecord);
        }

        // The JSON round trip gives a separate copy, so stripping audit fields here leaves
        // auditRecord's own top-level fields intact. This copy is stored as OldRecord and is also
        // the left side of getDiff, so any later stripping or masking of OldRecord also changes
        // what is diffed.
        Document currentRecordDoc = Document.parse(auditRecord.toJson());
        AuditDiffDbUtils.stripAuditFields(currentRecordDoc);

        auditRecord.put("OldRecord", currentRecordDoc);
        Document nextRecordDoc;
        if (auditRecord.get("Action").equals("INSERT")) {
            nextRecordDoc = currentRecordDoc;
            auditRecord.put("NewRecord", new Document("Insert", "Record's initial creation. No previous record to compare to."));
        } else if (auditRecord.get("Action").equals("DELETE")) {
            nextRecordDoc = currentRecordDoc;
            auditRecord.put("NewRecord", new Document("Delete", "Record's deletion. No next record to compare to."));
        } else {
            Document nextExistingRecord = getNextAuditRecord(nwCtx, table, auditRecord, isGroupTransactionIds);
            if (nextExistingRecord != null) {
                nextRecordDoc = nextExistingRecord;
                AuditDiffDbUtils.stripAuditFields(nextRecordDoc);
                auditRecord.put("NewRecord", nextRecordDoc);
            } else {
                // The live record is read without row security. For a user view, restricted fields
                // are stripped from it afterwards.
                Document currentRecord = AuditDiffDbUtils.getCurrentRecordBypassSecurity(nwCtx, table, auditRecord.getString("nwId"));
                if (currentRecord != null) {
                    nextRecordDoc = currentRecord;
                    auditRecord.put("NewRecord", nextRecordDoc);
                } else {
                    nextRecordDoc = currentRecordDoc;
                    auditRecord.put("NewRecord", new Document("NoRecord", "Current live record does not exist in the database. Cannot perform comparison."));
                }
            }
        }

        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);

        AuditDiffDbUtils.stripNwFields(auditRecord.getDocument("OldRecord"));
        AuditDiffDbUtils.stripInternalFieldsFromSubtables(auditRecord.getDocument("OldRecord"));
        if (auditRecord.getDocument("NewRecord") != null) {
            AuditDiffDbUtils.stripNwFields(auditRecord.getDocument("NewRecord"));
            AuditDiffDbUtils.stripInternalFieldsFromSubtables(auditRecord.getDocument("NewRecord"));
        }

        if (displayingForUser) {
            // Determine what the user should see depending on which audit operations permissions they have

            Set<RestrictedField> fields;
            // Restricted fields must be worked out for the real user, even when the context is
            // currently skipping security. The finally block restores the previous flag even if
            // getRestrictedFields throws.
            boolean securityBefore = nwCtx.shouldSkipAllSecurity();
            try {
                nwCtx.setSkipAllSecurity(false);
                fields = nwCtx.getPermRole().getRestrictedFields(nwCtx, table, bdm, 3, null);
            } finally {
                nwCtx.setSkipAllSecurity(securityBefore);
            }

            // For a user view, restricted fields are removed outright rather than masked. A change
            // to them therefore does not appear at all in the diff or the highlights.
            stripRestrictedFields(fields, auditRecord);
            stripRestrictedFields(fields, auditRecord.getDocument("OldRecord"));
            if (auditRecord.getDocument("NewRecord") != null) {
                stripRestrictedFields(fields, auditRecord.getDocument("NewRecord"));
            }

        } else { // Default to treat the checks for all (e.g. for the async generation and for the retrieval command)
            // A roles handler with no roles makes the restricted set independent of whoever
            // triggers generation. Every consumer of the stored nwDiff therefore sees the same
            // masking.
            Set<RestrictedField> fields = PermissionsRoles.createRolesHandler(nwCtx, List.of()).getRestrictedFields(nwCtx, table, bdm, 3, null); // roles handler without any user roles

            maskAndCompareRestrictedFields(fields, auditRecord,
                auditRecord.getDocument("OldRecord"), auditRecord.getDocument("NewRecord"));
        }

        boolean hideStorageFields = false;
        // Stored diffs are built with storage fields hidden. User views keep them, subject to the
        // masking call below.
        if (!displayingForUser) {
            hideStorageFields = true;
        }

        EncryptedFieldsUtils.maskSecureFields(nwCtx, bdm, auditRecord);
        EncryptedFieldsUtils.maskAndCompareSecureFieldsForAudit(bdm, auditRecord.getDocument("OldRecord"),
            auditRecord.getDocument("NewRecord"), hideStorageFields);

        // This must stay after every strip and mask step above. OldRecord and NewRecord are the
        // same objects as currentRecordDoc and nextRecordDoc, so the diff only sees masked or
        // removed values. For INSERT, DELETE and NoRecord both sides are one object, which gives
        // an empty changes list.
        Document rawDiff = getDiff(currentRecordDoc, nextRecordDoc);
        auditRecord.put("Diff", rawDiff);

        return auditRecord;
    }

    protected static Document getNextAuditRecord(NwContext nwCtx, String table, Document auditRecord, boolean isGroupTransactionIds) throws NwException {
        if (isGroupTransactionIds) {
            return AuditDiffDbUtils.getNextAuditRecordInNextTransaction(nwCtx, table, auditRecord.getString("nwId"), auditRecord.getString("nwCreatedDate"), auditRecord.getString("nwTransactionId"));
        } else {
            return AuditDiffDbUtils.getNextAuditRecord(nwCtx, table, auditRecord.getString("nwId"), auditRecord.getString("nwCreatedDate"));
        }
    }

    public static void checkTableTypeAuditable(BdmProcessor bdm) throws NwException {
        NwTableType type = bdm.getTableType();
        if (nonAuditTableTypes.contains(type)) {
            // Sub tables have their own error code, and the other excluded types report their type
            // name.
            if (type.equals(NwTableType.Sub)) {
                throw new NwSysAuditException(NwSysAuditException.ErrorCode.AUDIT_ATTEMPTED_ON_SUBTABLE_TYPE_SUB, bdm.getbdmName());
            } else {
                throw new NwSysAuditException(NwSysAuditException.ErrorCode.AUDIT_ATTEMPTED_ON_INVALID_TABLE_TYPE, bdm.getbdmName(), type.toString());
            }
        }
    }

    /*
     * Any restricted fields are masked in the auditRecord and in the old/new records,
     * so that a change is still detectable without exposing the values.
     */
    private static void maskAndCompareRestrictedFields(Set<RestrictedField> fields, Document auditRecord,
                                                    Document oldRecord, Document newRecord) {

        // The stored diff has to show that a restricted field changed without exposing its value.
        // If old is "A" and new is "B", old becomes "**RESTRICTED**`" and new becomes
        // "**RESTRICTED**", so the patch reports a replace. If both are "A", both become
        // "**RESTRICTED**" and no change appears. If old is null and new is "B", the old key is
        // dropped and the patch reports an add.
        for (RestrictedField field : fields) {

            String fieldName = field.getFilterDataItemName();

            // First, mask the field in the 'auditRecord'
            auditRecord.computeIfPresent(fieldName, (k,v) -> restrictedDisplayString);

            // Compare the field for audit purposes. If it is different, set oldRecord to a slightly
            // different restricted marker so the diff still shows a change. In all cases a non-null
            // value is masked as restricted and a null value is removed.
            boolean restrictedFieldChanged = false;
            // A change is only flagged when both sides hold non-null values. A null-to-value or
            // value-to-null change shows up as an add or remove, because the null side is removed
            // below.
            if (oldRecord.containsKey(fieldName) && newRecord.containsKey(fieldName)) {
                if (oldRecord.get(fieldName) != null && newRecord.get(fieldName) != null) {
                    if (!oldRecord.get(fieldName).equals(newRecord.get(fieldName))) {
                        restrictedFieldChanged = true;
                    }
                }
            }

            if (oldRecord.containsKey(fieldName)) {
                if (restrictedFieldChanged) {
                    oldRecord.put(fieldName, restrictedDisplayString + "`");
                } else if (oldRecord.get(fieldName) != null) {
                    oldRecord.put(fieldName, restrictedDisplayString);
                } else if (oldRecord.get(fieldName) == null) {
                    // Just remove it.
                    oldRecord.remove(fieldName);
                }
            }
            if (newRecord.containsKey(fieldName)) {
                if (newRecord.get(fieldName) != null) {
                    newRecord.put(fieldName, restrictedDisplayString);
                } else if (newRecord.get(fieldName) == null) {
                    // Just remove it.
                    newRecord.remove(fieldName);
                }
            }

        }
    }

    /*
     * Any fields that the user does not have view permission to read should be filtered
     * out of the auditRecord.
     */
    private static void stripRestrictedFields(Set<RestrictedField> fields, Document doc) throws NwException {
        for (RestrictedField field : fields) {
            doc.remove(field.getFilterDataItemName());
        }
    }

    /*
     * diffHighlights is a NW-specific addition into the mongo diff doc, which gives
     * us a simple to view string of what was changed.
     */
    protected static String generateDiffHighlights(NwContext nwCtx, String table, Document diffDoc) throws NwException {

        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
        Map<String,DataDictBuilder> allFieldsMap = bdm.getDictItems();
        List<DataDictBuilder> priorityFieldsList = bdm.getTableLookupList();
        return  generateDiffHighlights(diffDoc, allFieldsMap, priorityFieldsList, nwCtx.getLocale());
    }

    /**
     * Variant taking the field definitions directly, to avoid repetitive bdm fetching.
     */
    public static String generateDiffHighlights(Document diffDoc,
        Map<String, DataDictBuilder> allFieldsMap, List<DataDictBuilder> priorityFieldsList,
        Locale locale) {

        // first add to the diff doc any approval/workflow changes (extracts the approval from the workflowInstance and adds to doc)
        AuditDiffUtils.generateWorkflowFields(diffDoc);

        // second, we get the mongo diff changes list
        List<Document> changeList = diffDoc.getDocument("Diff").getDocumentList("changes");

        // third, we build a diffHighlights string that highlights what was added/changed in priority order
        Set<String> priorityFields = new HashSet<>();
        for (DataDictBuilder d : priorityFieldsList) {
           priorityFields.add(d.getName());
        }

        // For diff fields display
        // Priority 0: table lookup fields, 1: short changes, 2: long changes
        String[] diffHighlightsInOrderOfPriority = {"", "", ""};
        Set fieldNamesAlreadyChecked = new HashSet();

        // Changelist does not work for INSERTS and DELETES. For those, we show the entire.
        // Doc instead. OldRecord is used if available because both the
        // OldRecord and NewRecord docs are identical for insert/delete.
        Document newValuesDoc;
        Set<String> relevantFields;
        // The changes list is empty for these actions because both sides of the diff are the same
        // document, so every field of OldRecord is listed instead.
        if (diffDoc.get("Action").equals("INSERT") || diffDoc.get("Action").equals("DELETE")) {
            newValuesDoc = diffDoc.getDocument("OldRecord");
            relevantFields = newValuesDoc.keySet();
            for (String fieldName : relevantFields) {

                String fieldType = getFieldType(fieldName, allFieldsMap);

                boolean skipField =  IGNORED_FIELD_TYPES.contains(fieldType) ||
                                     IGNORED_FIELD_NAMES.contains(fieldName);
                if (skipField) {
                    continue;
                }

                addFieldChangeToDiffList(fieldName, fieldType, diffHighlightsInOrderOfPriority, newValuesDoc, priorityFields, locale);
            }
        } else {
            newValuesDoc = diffDoc.getDocument("NewRecord");
            for (Document changeDoc : changeList) {

                // A patch path such as "/Amount/CurrencyValue" splits into ["Amount",
                // "CurrencyValue"]. StringUtils.split drops the empty token from the leading
                // slash, so index 0 is the top-level field.
                String[] splitPath = StringUtils.split(changeDoc.getString("path"), "/");
                String fieldName = splitPath[0];
                String fieldType = getFieldType(fieldName, allFieldsMap);

                // Only removal of a whole top-level field is shown as "< removed >". Removing a
                // nested key leaves the field's current value. This writes into diffDoc's
                // NewRecord and runs before the skip check, so the marker also stays in the
                // returned document.
                if (changeDoc.getString("op").equals("remove")) {
                    if (splitPath.length == 1) {
                        newValuesDoc.put(fieldName, removedFieldDisplayValue);
                    }
                }
                // Several nested changes under one field, for example two currency subkeys,
                // produce a single entry.
                boolean skipField = fieldNamesAlreadyChecked.contains(fieldName) ||
                                    IGNORED_FIELD_TYPES.contains(fieldType) ||
                                    IGNORED_FIELD_NAMES.contains(fieldName);
                if (skipField) {
                    continue;
                }

                fieldNamesAlreadyChecked.add(fieldName);

                addFieldChangeToDiffList(fieldName, fieldType, diffHighlightsInOrderOfPriority, newValuesDoc, priorityFields, locale);
            }
        }

        String highlights = diffHighlightsInOrderOfPriority[0] + diffHighlightsInOrderOfPriority[1] + diffHighlightsInOrderOfPriority[2];
        // Every entry ends in ", ", so the last separator is trimmed. For example, "Status = Open,
        // Notes, " becomes "Status = Open, Notes".
        if (highlights.length() > 0) { // Remove trailing comma if found
            if (highlights.endsWith(", ")) {
                highlights = StringUtils.substring(highlights, 0, highlights.length() - 2);
            }
        }

        return highlights;
    }

    private static String getFieldType(String fieldName, Map<String, DataDictBuilder> allFieldsMap) {

        // A field missing from the dictionary gets the type "UndefinedField", which is in
        // IGNORED_FIELD_TYPES, so it never appears in the highlights.
        if (allFieldsMap.get(fieldName) == null) {
            return "UndefinedField";
        }

        return allFieldsMap.get(fieldName).getType();
    }

    private static void addFieldChangeToDiffList(String fieldName, String fieldType,
                                               String[] diffHighlightsInOrderOfPriority, Document newValuesDoc,
                                               Set<String> priorityFields, Locale locale) {

        // Absent or null values add nothing. Removed fields were already replaced with the removed
        // marker, so they still show.
        if (newValuesDoc.get(fieldName) == null) {
            return;
        }
        String formattedChange = getUpdatedValueFormattedString(fieldName, fieldName, fieldType, newValuesDoc, locale);

        int priorityLevel;
        if (priorityFields.contains(fieldName)) {
            priorityLevel = 0;
        } else if (formattedChange.length() > fieldLengthPriorityLimit) {
            priorityLevel = 2;
        } else {
            priorityLevel = 1;
        }

        diffHighlightsInOrderOfPriority[priorityLevel] = diffHighlightsInOrderOfPriority[priorityLevel] + formattedChange;
    }

    private static String getUpdatedValueFormattedString(String fieldName, String displayFieldName, String fieldType, Document newValuesDoc,  Locale locale) {

        String value = "";

        try {
            // This check must come first. A removed Name, Address or Currency field now holds a
            // String, and getDocument would fail on it.
            if (newValuesDoc.get(fieldName) instanceof String && newValuesDoc.getString(fieldName).equals(removedFieldDisplayValue)) {
                value = removedFieldDisplayValue;
            } else if (StringUtils.equals(fieldType, "Name")) {
                if (newValuesDoc.getDocument(fieldName).containsKey("NameName")) {
                    value = newValuesDoc.getDocument(fieldName).getString("NameName");
                } else {
                    value = NwMessageUtils.getLocalizedMessage(locale, "nwsysauditexception", "AUD-FORM-0001");
                }
            } else if (StringUtils.equals(fieldType, "Address")) {
                if (newValuesDoc.getDocument(fieldName).containsKey("AddressFull")) {
                    value = newValuesDoc.getDocument(fieldName).getString("AddressFull");
                } else {
                    value = NwMessageUtils.getLocalizedMessage(locale, "nwsysauditexception", "AUD-FORM-0002");
                }
            } else if (StringUtils.equals(fieldType, "Currency")) {
                String valString = "";
                if (newValuesDoc.getDocument(fieldName).containsKey("CurrencyValue") && newValuesDoc.getDocument(fieldName).containsKey("CurrencyDecimals")) {
                        // The amount is an integer scaled by CurrencyDecimals. For example,
                        // CurrencyValue 12345 with CurrencyDecimals 2 gives "123.45", and with the
                        // code the entry reads "123.45 USD". Any cast failure here is caught below
                        // and replaced with the localized formatting message.
                        BigDecimal val = new BigDecimal(newValuesDoc.getDocument(fieldName).getInteger("CurrencyValue"));
                        int dec = newValuesDoc.getDocument(fieldName).getInteger("CurrencyDecimals");
                        val = val.movePointLeft(dec);
                        valString = val.toString();
                } else {
                    valString = NwMessageUtils.getLocalizedMessage(locale, "nwsysauditexception", "AUD-FORM-0003");
                }

                String codeString = "";
                if (newValuesDoc.getDocument(fieldName).containsKey("CurrencyCode")) {
                    codeString = newValuesDoc.getDocument(fieldName).getString("CurrencyCode");
                } else {
                    codeString = NwMessageUtils.getLocalizedMessage(locale, "nwsysauditexception", "AUD-FORM-0004");
                }

                value = valString + " " + codeString;

            } else if (StringUtils.equals(fieldType, "SchemaList") || StringUtils.equals(fieldType, "TextEditor")) {
                // This returns before the truncate check, so these types only ever show the field
                // name.
                return displayFieldName + ", "; // these don't have a 'view' dataview option, so we only show the fieldName,
                                                // unless you want to stringify the json blocks (not pretty).
            } else {
                value = newValuesDoc.get(fieldName).toString(); // for all other dataviews it's basically a string
            }

        } catch (Exception e) {
            // Any formatting failure becomes a localized placeholder value, so one odd field never
            // fails the whole highlight string.
            value = NwMessageUtils.getLocalizedMessage(locale, "nwsysauditexception", "AUD-FORM-0005");
            NwServerLogger.error("Value formatting error during audit: " + e.getMessage() + ": " + e.getStackTrace());
        }

        // Only the value's length is tested. For example, a 200-character note yields just "Notes,
        // ".
        if (value.length() > fieldLengthTruncateLimit) { // If length is longer than the chosen truncate limit, we don't add the value.
            return displayFieldName + ", ";
        }

        return displayFieldName + " = " + value + ", ";
    }

    private static void generateWorkflowFields(Document diffDoc) {

        // an insert or delete has all necessary approval fields in the doc, because there is no subsequent doc to compare to that would require a workflow step
        Document oldWorkflow;
        Document newWorkflow;
        // Insert and delete compare the same record, so a non-empty workflow on it produces
        // WorkflowFrom and WorkflowTo from one instance.
        if (diffDoc.get("Action").equals("INSERT") || diffDoc.get("Action").equals("DELETE")) {
            oldWorkflow = diffDoc.getDocument("OldRecord").getDocument("znwWorkflowInstance");
            newWorkflow = diffDoc.getDocument("OldRecord").getDocument("znwWorkflowInstance");
        } else {
            oldWorkflow = diffDoc.getDocument("OldRecord").getDocument("znwWorkflowInstance");
            newWorkflow = diffDoc.getDocument("NewRecord").getDocument("znwWorkflowInstance");
        }

        // If either are null or empty, there has been no workflow change - so just set the value of $.HasApproval = False and $.ApprovalId = "".

        if (oldWorkflow == null || oldWorkflow.isEmpty() || newWorkflow == null || newWorkflow.isEmpty()) {
            generateApprovalFields(diffDoc, false);

        } else {

            diffDoc.append("WorkflowFrom", new Document("znwWorkflowInstance", oldWorkflow));
            diffDoc.append("WorkflowTo", new Document("znwWorkflowInstance", newWorkflow));

            generateApprovalFields(diffDoc, true);
        }
    }

    private static void generateApprovalFields(Document diffDoc, boolean hasWorkflow) {

        if (!hasWorkflow) {
            diffDoc.append("HasApproval", false);
            diffDoc.append("ApprovalID", "");
        } else {
            String approvalID = diffDoc.getDocument("WorkflowTo").getDocument("znwWorkflowInstance").getString("WorkflowApprovalId");
            boolean hasApproval = true;

            // A workflow with a missing or empty WorkflowApprovalId still counts as having no
            // approval.
            if (StringUtils.isEmpty(approvalID)) {
                hasApproval = false;
                approvalID = "";
            }

            diffDoc.append("HasApproval", hasApproval);
            diffDoc.append("ApprovalID", approvalID);
        }
    }

    public static Document getDiff(Document oldDoc, Document newDoc) throws NwException {
        try {
            ObjectMapper jackson = new ObjectMapper();
            JsonNode beforeNode = jackson.readTree(oldDoc.toString());
            JsonNode afterNode = jackson.readTree(newDoc.toString());
            JsonNode patchNode = JsonDiff.asJson(beforeNode, afterNode, EnumSet.noneOf(DiffFlags.class));
            // The patch is a JSON array. Wrapping it under "changes" gives Document.parse the
            // object root it needs, with each entry holding "op" and "path".
            return Document.parse("{\"changes\":" + patchNode.toString() + "}");
        } catch (Exception ex) {
            // The cause is logged here because the thrown audit exception does not carry it.
            NwServerLogger.error(() -> "Error in getDiff method, could not generate diff.", ex);
            throw new NwSysAuditException(NwSysAuditException.ErrorCode.GET_DIFF_FAILURE);
        }
    }


    /*
    * Field types of the id fields used in the audit record update filter.
    */
    private static final Map<String, NwDataFieldType> nwidsFieldTypeMap = Map.of("nwId", NwDataFieldType.ID,
                                                                                 auditNwIdKey, NwDataFieldType.ID);


    /**
     * Generate diff on the audit records of a single audit table matching the filter that have a null/empty nwDiff
     * column (or where the column is completely missing).
     *
     * @param nwCtx The NW context.
     * @param table The parent table name (audit table naming convention: <parentTable>_audit).
     * @param filterDoc Filter to specify only certain audit records to fetch if required (can be empty doc).
     * @param status The DiffStatus object instance used for storing etc.
     * @throws NwException If failed to generate diff on all NULL/empty nwDiff rows.
     */
    public static void generateDiffOnAuditRecordsInTable( NwContext nwCtx, String table, Document filterDoc,
                                                          DiffStatus status) throws NwException {

        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
        BdmType auditBdmType = bdm.getBdmType().getAuditType();
        // Reads stream over the table's own type. Writes go through a separate uncached connection
        // of the audit type.
        try (NwDbConnection connectFetch = NwDbConnection.getConnection(nwCtx, bdm.getBdmType());
            NwDbConnection connectUpdate = NwDbConnection.getUncachedConnection(nwCtx, auditBdmType)) {

            try (NwDbQueryResultSet result =
                    new NwDbQueryStatementHighLevelBuilder(nwCtx, table)
                    .setFilterCriteria(filterDoc)
                    .setIsAudit(true)
                    .setStreamMode(true)
                    .build()
                    .execute(connectFetch)) {

                while (result.hasNext()) {
                    Document record = result.next();
                    generateDiffIfNotPresentAndUpdateOriginalAuditRecord(nwCtx, connectUpdate, table, status, record, auditBdmType);
                } // end while record exists
            } // end NwDbQueryResultSet
        } // end connections
    }

    /**
     * Generate a single audit record diff if it does not already exist, and
     * update the original audit record.
     *
     * @param nwCtx The NW context.
     * @param connect The DB connection. Use an uncached one to ensure commit works.
     * @param table The parent table name (audit table naming convention: <parentTable>_audit).
     * @param status The DiffStatus object instance used for storing etc.
     * @param record The audit record.
     * @param auditBdmType The audit table BdmType object.
     * @throws NwException If failed to generate diff.
     */
    protected static void generateDiffIfNotPresentAndUpdateOriginalAuditRecord(NwContext nwCtx, NwDbConnection connect, String table, DiffStatus status, Document record, BdmType auditBdmType) throws NwException {

        status.incrementNumTotalAttemptedDiffs();
        String diff;

        // Only records with a null, empty or missing nwDiff are processed. A failure still writes
        // the error text into nwDiff, so a failed record is not picked up again by the $empty
        // filter.
        if (StringUtils.isEmpty(record.getString(nwDiffColumn))) {
            try {
                Document diffDoc = fetchNextRecordAndCreateDiffDoc(nwCtx, table, record, false);
                diff = generateDiffHighlights(nwCtx, table, diffDoc);
                if (StringUtils.isEmpty(diff)) {
                    // An empty result is stored as a placeholder so the record no longer counts as
                    // not generated.
                    diff = diffEmptyPlaceholder;
                }
                status.incrementNumSuccessfulDiffs();
            } catch (Exception e) {
                // The exception is caught per record, so one bad record does not stop the stream.
                // The error string becomes the record's nwDiff.
                diff = handleDiffError(nwCtx, status, e, record.getString("nwId"), record.getString(auditNwIdKey), table);
            }
            updateAuditRecordWithDiff(nwCtx, connect, table, record, auditBdmType, diff);

        } else {
            status.incrementNumAlreadyGeneratedDiffs(); // diff already generated, record untouched.
        }
    }

    /*
    * Update the DiffStatusTotal object with the provided DiffStatus, and update
    * the job progress and optional errors to the progress logs.
    */
    public static void updateAuditDiffBatchJobProgressAndErrors(NwContext nwCtx, Document inDoc, DiffStatusTotal diffStatusTotal, DiffStatus status) {

        diffStatusTotal.add(status);
        AsyncLogicBlockBatchService.updateBatchProgressFromContext(nwCtx, diffStatusTotal.getAllProgressMessages());
        if (status.getNumFailedDiffs() > 0) {
            AsyncLogicBlockBatchService.updateBatchErrorFromContext(nwCtx, "Some diffs failed: " + diffStatusTotal.getErrorListWithStackTraces(), List.of(inDoc), "AUD DIFF GEN");
        }
    }

    /*
     * Update the audit diff batch logicBlock final summary display message.
     *
     */
    public static void updateAuditDiffBatchJobFinalSummary(NwContext nwCtx, DiffStatusTotal diffStatusTotal, String jobName) {
        AsyncLogicBlockBatchService.updateBatchSummaryFromContext(nwCtx, jobName + ": " + diffStatusTotal.getNumOfTablesProcessed() + " tables generated.");
    }

    /*
     * Synchronously always fetch next record(s), then if the nwDiff column exists and is not empty, just display it.
     * If it isn't, create it as an extra field just for display purposes (to keep db write and display separate).
     * @param nwCtx The NW context.
     * @param table The parent table name (audit table naming convention: <parentTable>_audit).
     * @param status The DiffStatus instance that will be returned with the new values assigned.
     * @param record The audit table record Document.
     * @param isGroupTransactionIds If grouping transaction IDs.
     * @return The audit record Document with the 'DiffHighlightsAll' key added.
     * @throws NwException
     */
    protected static Document generateDiffIfNotPresentAndReturnRecordWithDiff(NwContext nwCtx, String table, DiffStatus status, Document record, boolean isGroupTransactionIds) throws NwException {

        Document diffDoc = new Document();
        status.incrementNumTotalAttemptedDiffs();

        try {
            // The fetch runs even when nwDiff is already stored, so the returned document always
            // carries OldRecord, NewRecord and Diff. The stored value is only reused for the
            // highlights, and nothing is written back.
            diffDoc = fetchNextRecordAndCreateDiffDoc(nwCtx, table, record, false, isGroupTransactionIds);
            if (StringUtils.isEmpty(record.getString(nwDiffColumn))) {
                String diff = generateDiffHighlights(nwCtx, table, diffDoc);
                diffDoc.put(diffHighlightsAll, diff);
                status.incrementNumSuccessfulDiffs();
            } else {
                diffDoc.put(diffHighlightsAll, record.getString(nwDiffColumn));
                status.incrementNumAlreadyGeneratedDiffs(); // diff already generated, record untouched.
            }
        } catch (Exception e) {
            String diff = handleDiffError(nwCtx, status, e, record.getString("nwId"), record.getString(auditNwIdKey), table);
            diffDoc.put(diffHighlightsAll, diff);
        }

        return diffDoc;
    }

    /*
    * Handle any audit diff generation errors.
    *
    */
    private static String handleDiffError(NwContext nwCtx, DiffStatus status, Exception e,  String nwId, String auditNwId, String table) {

        // Null ids become empty strings so the localized message never contains "null".
        String failingNwId = StringUtils.isEmpty(nwId) ? "" : nwId;
        String failingAuditNwId = StringUtils.isEmpty(auditNwId) ? "" : auditNwId;
        String stackTrace = Throwables.getStackTraceAsString(e);
        String errorStringWithIds = NwMessageUtils.getLocalizedMessage(nwCtx.getLocale(), "nwsysauditexception", "AUD-SYS-0006",  table, failingNwId, failingAuditNwId);
        String errorStringWithCurrentTime = NwMessageUtils.getLocalizedMessage(nwCtx.getLocale(), "nwsysauditexception", "AUD-SYS-0007",  NwDateUtils.toISODateTimeNow());
        NwServerLogger.error(errorStringWithIds + "; " + e.getMessage() + "; " +  stackTrace, e);
        status.incrementNumFailedDiffs();
        status.addToErrorList(errorStringWithIds);
        // Only the stack-trace list keeps the trace. The returned string, which may be stored in
        // nwDiff or shown to the user, holds just the ids and time.
        status.addToErrorListWithStackTraces(errorStringWithIds + ". " + errorStringWithCurrentTime + " " + stackTrace);
        return errorStringWithIds + ". " + errorStringWithCurrentTime;

    }

    /*
     * Log an audit diff generation error and return the error message, without updating a DiffStatus.
     */
    public static String logDiffError(NwContext nwCtx, Exception e,  String nwId, String auditNwId, String table) {

        String failingNwId = StringUtils.isEmpty(nwId) ? "" : nwId;
        String failingAuditNwId = StringUtils.isEmpty(auditNwId) ? "" : auditNwId;
        String stackTrace = Throwables.getStackTraceAsString(e);
        String errorStringWithIds = NwMessageUtils.getLocalizedMessage(nwCtx.getLocale(), "nwsysauditexception", "AUD-SYS-0006",  table, failingNwId, failingAuditNwId);
        String errorStringWithCurrentTime = NwMessageUtils.getLocalizedMessage(nwCtx.getLocale(), "nwsysauditexception", "AUD-SYS-0007",  NwDateUtils.toISODateTimeNow());
        NwServerLogger.error(errorStringWithIds + "; " + e.getMessage() + "; " +  stackTrace, e);
        return errorStringWithIds + ". " + errorStringWithCurrentTime;

    }

    /*
   * This method updates an audit record with the diff.
   * @param nwCtx The NW context.
   * @param connect The DB connection. Use an uncached one to ensure commit works.
   * @param table The parent table name (audit table naming convention: <parentTable>_audit).
   * @param record The audit record containing the AuditNwId.
   * @param auditBdmType The audit table BdmType object.
   * @param diff The diff to write to the audit table record.
   * @throws NwException If the update fails.
   */
    private static int updateAuditRecordWithDiff(NwContext nwCtx, NwDbConnection connect, String table, Document record, BdmType auditBdmType, String diff) throws NwException {

        Document updateDoc = new Document();
        String auditNwId = record.getString(auditNwIdKey);

        // The filter matches on AuditNwId alone, typed as an ID through nwidsFieldTypeMap. The
        // audit table name is the parent name with "_audit" appended.
        NwDbUpdateResult result = new NwDbUpdateAuditStatementLowLevelBuilder(nwCtx, new AbstractMap.SimpleEntry<>(table + "_audit", auditBdmType), updateDoc)
                                .setNwDiff(diff)
                                .setPatchMode(true)
                                .setFilterCriteriaAndFieldMap(new Document("AuditNwId", auditNwId), nwidsFieldTypeMap)
                                .build()
                                .execute(connect);

        // Each record is committed on its own, so updates already made survive a later failure in
        // the loop.
        connect.commit();
        return result.getNumberOfRecordsUpdated();

    }

    /*
    * Get the audit record's nwCreatedDate of the oldest audit record
    * which needs to have a nwDiff generated (null or empty).
    */
    public static String getEarliestNotGeneratedDate(NwContext nwCtx, String table) throws NwException {
        return getEarliestNotGeneratedDate(nwCtx, table, "");
    }

    /*
    * Get the audit record's nwCreatedDate of the oldest audit record
    * which needs to have a nwDiff generated (null or empty).
    */
    public static String getEarliestNotGeneratedDate(NwContext nwCtx, String table, String filterNwIdWhenNeededOrEmpty) throws NwException {

        Document filterCriteria = new Document(nwDiffColumn, new Document("$empty", "")); // If column is null, empty, does not exist
        String createdDate = "nwCreatedDate";
        // An empty argument searches the whole audit table. Otherwise the search is limited to one
        // live record's history.
        if (!StringUtils.isEmpty(filterNwIdWhenNeededOrEmpty)) {
            filterCriteria = filterCriteria.append("nwId", filterNwIdWhenNeededOrEmpty);
        }
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);

        try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, bdm.getBdmType());
        NwDbQueryResultSet result = new NwDbQueryStatementHighLevelBuilder(nwCtx, table)
                                    .setIsAudit(true)
                                    .setFilterCriteria(filterCriteria)
                                    .setSortOrder(new ArrayList<String>(Arrays.asList(createdDate)))
                                    .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                                    .build()
                                    .execute(connect)) {
            if (result.hasNext()) {
                return result.next().getString(createdDate);
            } else {
                return null;
            }
        }
    }
}
