package net.sysaza.audit;

/**
 * A set of constants to be used in any implementation of an AuditRecord, shared across
 * our audit (applications).
 */
public class RecordConstants {

    private RecordConstants () {}

    // Exclusive to NwAudit
    public static final String AUDIT_NW_ID_KEY = "AuditNwId";

    // Exclusive to NwAudit
    static final String AUDIT_ACTION_KEY = "Action";

    // Exclusive to NwAudit
    public static final String AUDIT_TRANSACTION_KEY = "nwTransactionId";

    // Exclusive to NwAudit
    public static final String AUDIT_NWDIFF_KEY = "nwDiff";

    // Exclusive to NwAudit
    static final String OLD_RECORD_ENDPOINT_KEY = "OldRecord";

    // Exclusive to NwAudit
    static final String NEW_RECORD_ENDPOINT_KEY = "NewRecord";

    // Exclusive to NwAudit
    static final String RAW_DIFF_KEY = "Diff";

    // Exclusive to NwAudit
    public static final String DIFF_HIGHLIGHTS_ALL_KEY = "DiffHighlightsAll";

    // Exclusive to NwAudit
    static final String AUDIT_FILTER_TABLE_TABLES_KEY = "AuditFilterTablesToGenerateSubtable";

    // Exclusive to NwAudit
    static final String AUDIT_FILTER_TABLE_DATE_KEY = "AuditFilterLastGeneratedDate";

    // To be used in non audited tables
    public static final String NW_ID_KEY = "nwId";

    // To be used to exclude in comparison
    public static final String LAST_MODIFIED_KEY = "nwLastModifiedDate";
    public static final String LAST_MODIFIED_USER_KEY = "nwLastModifiedByUser";
    public static final String CREATED_KEY = "nwCreatedDate";
    public static final String CREATED_USER_KEY = "nwCreatedByUser";
    public static final String TENANT_KEY = "nwTenantStripe";
    public static final String NW_DISPOSITION_KEY = "nwNateDisposition";
    public static final String NW_BASE_VERSION_KEY = "nwBaseVersion";
    public static final String NATE_ID_QUERY_KEY = "nwNateId";
    public static final String NATE_PENDING_TIME_KEY = "nwNatePendingTime";

    // Subfield Stuff
    static final String NAME_TYPE = "Name";

    static final String ADDRESS_TYPE = "Address";

    static final String CURRENCY_TYPE = "Currency";

    static final String SUBTABLE_TYPE = "SchemaList";

    static final String TEXT_EDITOR_TYPE = "TextEditor";

    static final String FIELD_NOT_FOUND_IN_BDM_TYPE = "UndefinedField";

    // Name Subfield Keys
    static final String NAME_PRIMARY_SUBFIELD = "NameName";

    // Address Subfield Keys
    static final String ADDRESS_PRIMARY_SUBFIELD = "AddressFull";

    // Currency Subfield Keys
    static final String CURRENCY_VALUE = "CurrencyValue";
    static final String CURRENCY_CODE = "CurrencyCode";
    static final String CURRENCY_DECIMALS = "CurrencyDecimals";

    // Subfield diff types
    static final String INSERT = "INSERT";
    static final String UPDATE = "UPDATE";
    static final String DELETE = "DELETE";

    // Workflow
    static final String WORKFLOW_KEY = "znwWorkflowInstance";
    static final String WORKFLOW_APPROVALID_KEY = "WorkflowApprovalId";
    static final String WORKFLOW_FROM = "WorkflowFrom";
    static final String WORKFLOW_TO = "WorkflowTo";
    static final String APPROVAL_FLAG = "HasApproval";
    static final String APPROVAL_ID = "ApprovalID";

    // Locked
    static final String ZNW_LOCKED_KEY = "znwLocked";

    // Owner
    static final String ZNW_SPARSE_OWNER_KEY = "znwSparseOwner";
    static final String ZNW_OWNER_KEY = "znwOwner";

    // Attempted Generation
    static final String TABLE_SCHEMAS_CREATE_AUDIT_KEY = "CreateAudit";

    // Subtable Ids
    static final String SUB_ID_KEY = "nwSubId";
    static final String SUBTABLE_ID_KEY = "nwSubTableRecordId";

    // UI Errors and associates
    static final String UI_ERROR_KEY = "nwUIError";
    static final String UI_ERROR_TYPE_KEY = "nwUIErrorType";
    static final String UI_LINE_MESSAGE_KEY = "nwUILineMessage";

    static final String HEADER_ID_KEY = "nwHeaderId";
    static final String INTERNAL_SEQ_KEY = "InternalSeq";

    static final String SUBTABLE_SUB_BOOL_KEY = "nwSubtableSub";

    static final String DISPOSITION_KEY = "nateDisposition";

    static final String LINE_DISPOSITION_KEY = "nwLineDisposition";

    static final String CURRENT_COMMIT_KEY = "CurrentCommitId";

    // Transaction stuff
    static final String OBJ_STAMP_KEY = "ObjectStamp";

}
