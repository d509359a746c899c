/*
 * Collects, as static constants, the key and field names for audit records, audit configuration
 * test setup, the SystemLevelAudit table and diff fields, plus the placeholder shown when security
 * hides a field.
 */
package net.sysaza.audit;

import java.util.AbstractMap;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.utilities.data.NwDataFieldType;

public class SysAud {

    /**
     * The private constructor keeps the class a holder of static constants only.
     */
    private SysAud() {}

    /**
     * The audit and plain created-date and created-user keys form parallel pairs, and createdDate
     * is reused in the SystemLevelAudit field map below.
     */
    public static final String auditCreatedDate = "nwAuditCreatedDate";
    public static final String auditCreatedUser = "nwAuditCreatedByUser";
    public static final String createdDate = "nwCreatedDate";
    public static final String createdUser = "nwCreatedByUser";
    public static final String nwIdOriginal = "nwIdOfOriginalAuditedRecord";

    // SystemLevelAudit only
    public static final String isSystemTableKey = "IsSystemTableSysAud";

    // Test set up only
    public static final String usersSubtableKey = "AuditConfigUserSubtable";
    public static final String tablesSubtableKey = "AuditConfigTableSubtable";
    public static final String tableSubtableGetTableKey = "TableSchema";
    public static final String userSubtableGetUserKey = "UserLookup_UserName";
    public static final String includeAllUsersKey = "AuditConfigIncludeAllUsers";
    public static final String includeAllSysTablesKey = "AuditConfigIncludeAllSysTables";
    /**
     * auditFromKey and auditThroughKey name the two bounds of the audit date range.
     */
    public static final String auditFromKey = "AuditConfigAuditFrom";
    public static final String auditThroughKey = "AuditConfigAuditThrough";
    public static final String labelKey = "Label";

    // SystemLevelAudit Table
    public static final String systemLevelAuditTable = "SystemLevelAudit";
    public static final BdmType systemLevelAuditType = BdmType.TENANT;
    /**
     * Pairs the table name with its tenant type so both can be passed around as one entry.
     */
    public static final Map.Entry<String, BdmType> systemLevelAuditTableEntry = new AbstractMap.SimpleEntry<>(systemLevelAuditTable, systemLevelAuditType);
    /**
     * Map.of builds an unmodifiable map and rejects duplicate keys, so the label and created-date
     * keys must stay distinct; the label is typed as text and the creation date as a date-time.
     */
    public static final Map<String, NwDataFieldType> systemLevelAuditFieldMap = Map.of(labelKey, NwDataFieldType.TEXT,
                                                                                       createdDate, NwDataFieldType.DATETIME);

    // Diff Constants
    public static final String auditNwIdOld = "AuditNwId";
    /**
     * Like auditNwIdOld above, each name in this group has a partner with the same stem, one
     * ending in Old and one ending in SysAud, such as actionOld and actionSysAud.
     */
    public static final String auditNwIdSysAud = "nwSysAuditNwId";
    public static final String actionOld = "Action";
    public static final String actionSysAud = "nwSysAuditAction";
    public static final String transactionOld = "nwTransactionId";
    public static final String transactionSysAud = "nwSysAuditTransactionId";
    public static final String diffOld = "DiffHighlightsAll";
    public static final String diffSysAud = "nwSysAuditDiffHighlightsAll";

    /**
     * String used on responses when a field cannot be displayed due to security
     */
    public static final String restrictedFieldDisplayString = "**RESTRICTED**";

}
