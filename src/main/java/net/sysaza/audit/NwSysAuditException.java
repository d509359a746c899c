/*
 * Defines the exception thrown by the audit code, with one enum constant per error code. Each
 * constant carries a string code that doubles as its resource bundle key. Log severity falls back
 * to the class-wide INFO, and the error type is derived from the enclosing exception class. The
 * constructors pass the code, optional cause and arguments straight to NwSysException.
 */
package net.sysaza.audit;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The exception class that is used to throw Exceptions during various audit operations.
 *
 * This class contains well defined error codes that are associated with each kind of exception
 * so that there is a common language to talk about any exception that occurs.
 */
public class NwSysAuditException extends NwSysException {

    /**
     * Default severity for every code whose own errorLogSeverity is null; read by
     * ErrorCode.getErrorLogSeverity.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.INFO;

    /**
     * Enum containing standard exception error codes that can be thrown leveraging this class
     */
    public enum ErrorCode implements ErrorCodeBase {

        // D I F F
        ID_NOT_FOUND ("AUD-DIFF-0001"),
        /**
         * Codes are grouped by prefix, such as AUD-DIFF, AUD-SEC, AUD-SYS, AUD-ERR, AUD-BULK,
         * SRC-ERR and AUD-FORM, each numbered within its group.
         */
        TOO_MANY_RECORDS ("AUD-DIFF-0002"),
        GET_DIFF_FAILURE ("AUD-DIFF-0003"),
        AUDIT_NWID_MISSING ("AUD-DIFF-0004"),
        AUDIT_NEXT_RECORD_STATUS_ERROR ("AUD-DIFF-0005"),
        AUDIT_NEXT_RECORD_STATUS_ERROR_BAD_ENUM ("AUD-DIFF-0006"),
        AUDIT_NEXT_RECORD_STATUS_ERROR_UNEXPECTED_NULLPTR ("AUD-DIFF-0007"),
        /**
         * AuditNwDiffGeneration throws this when patching AuditFilterLastGeneratedDate updates a
         * count other than one record, passing the table name and the record nwId as args.
         */
        AUDIT_GENERATION_FAILED_TO_UPDATE_GENERATION_DATE ("AUD-DIFF-0008"),
        AUDIT_DIFF_SOME_NOT_GENERATED_WARNING ("AUD-DIFF-0009"),
        AUDIT_DIFF_STATUS_PROGRESS_INFO_MESSAGE ("AUD-DIFF-0010"),
        REQUEST_FAILED ("AUD-DIFF-0011"),

        // S E C U R I T Y
        AUDIT_SECURITY_NO_READ_ACCESS_TO_ORIGINAL_TABLE ("AUD-SEC-0001"),
        AUDIT_NO_RECORD_SECURITY_ACCESS ("AUD-SEC-0002"),
        AUDIT_CHECK_LIVE_RECORD_NO_ROW_ACCESS ("AUD-SEC-0003"),
        AUDIT_NO_TABLE_SECURITY_ACCESS ("AUD-SEC-0004"),
        AUDIT_RECORD_SECURITY_CANNOT_FETCH_MULTIPLE_NWIDS ("AUD-SEC-0005"),
        AUDIT_SECURITY_PROVIDED_WITH_NO_NWID ("AUD-SEC-0006"),

        // general system level audit trapping

        // set up & generation
        AUDIT_SYSTEM_LEVEL_CONFIG_TABLE_MISSING_VALUES ("AUD-SYS-0001"),
        /**
         * AuditNwDiffGeneration throws this after all tables are processed if any diff failed,
         * passing the collected error list as args.
         */
        AUDIT_SYSTEM_LEVEL_GENERATED_WITH_ERRORS ("AUD-SYS-0002"),
        AUDIT_SYSTEM_LEVEL_CANNOT_INSERT ("AUD-SYS-0003"),
        AUDIT_SYSTEM_LEVEL_GENERATED_WITH_TABLE_ERRORS_CHECK_LOG ("AUD-SYS-0004"),
        AUDIT_SYSTEM_LEVEL_SHOULD_NOT_RUN_IN_ZONE_WHERE_AUDIT_DISABLED ("AUD-SYS-0005"),
        AUDIT_SYSTEM_LEVEL_DIFF_GENERATION_ERROR ("AUD-SYS-0006"),
        AUDIT_SYSTEM_LEVEL_CHECK_DATETIME ("AUD-SYS-0007"),
        AUDIT_SYSTEM_LEVEL_ID_NOT_FOUND ("AUD-SYS-0008"),
        AUDIT_SYSTEM_LEVEL_TABLE_LOAD_ERROR ("AUD-SYS-0009"),
        AUDIT_SYSTEM_LEVEL_SYSTEM_TABLE_LOAD_ERROR ("AUD-SYS-0010"),

        // incorrect use errors
        AUDIT_ATTEMPTED_ON_SUBTABLE_TYPE_SUB ("AUD-ERR-0011"),
        AUDIT_ATTEMPTED_ON_INVALID_TABLE_TYPE ("AUD-ERR-0012"),

        // BULK UPDATES
        AUDIT_BULK_UPDATE_NUMBER_SAVED_DOESNT_MATCH("AUD-BULK-0001"),
        AUDIT_TRIGGER_DETECTED_TRIGGER_ON_TABLE_THAT_IS_NOT_AUDIT_TRIGGER("AUD-BULK-0002"),

        // SOURCE AUD SET UP
        SRC_INVALID_SECURITY_OBJ_ENUM ("SRC-ERR-0001"),
        SRC_FAILED_INSERT ("SRC-ERR-0002"),
        SRC_FAILED_DELETE ("SRC-ERR-0003"),
        SRC_OR_ON_NON_BOOLEAN ("SRC-ERR-0004"),
        SRC_FIELD_NOT_IN_BDM ("SRC-ERR-0005"),
        SRC_CONFIG_TABLE_MISSING_VALUES ("SRC-ERR-0006"),

        // SUB FORMATTING ERRORS
        NAME_FORMATTING_ERROR ("AUD-FORM-0001"),
        ADDRESS_FORMATTING_ERROR ("AUD-FORM-0002"),
        CURRENCY_DECIMAL_FORMATTING_ERROR ("AUD-FORM-0003"),
        CURRENCY_CODE_FORMATTING_ERROR ("AUD-FORM-0004"),
        VALUE_FORMATTING_ERROR ("AUD-FORM-0005");

        /**
         * The code string, for example "AUD-DIFF-0008", set once by the constructor.
         */
        private String value;

        /**
         * No constructor sets this, so it stays null and the getter returns the class-wide INFO
         * for every constant.
         */
        private ErrorLogSeverity errorLogSeverity;

        ErrorCode(@NonNull String value) {
            this.value = value;
        }

        @Override
        public @NonNull
        String getResourceBundleKey() {
            // The code string itself is the key used to look up the message text.
            return value;
        }

        @Override
        public @Nullable ErrorLogSeverity getErrorLogSeverity() {
            // Per-constant severity wins when present; otherwise the class default applies.
            return errorLogSeverity == null ? NwSysAuditException.errorLogSeverity : errorLogSeverity;
        }

        @Override
        public @NonNull
        String getErrorType() {
            // The first getDeclaringClass gives ErrorCode and the second gives
            // NwSysAuditException, so every constant reports "nwsysauditexception".
            return this
                    .getDeclaringClass()
                    .getDeclaringClass()
                    .getSimpleName()
                    .toLowerCase();
        }
    }

    /**
     * Args are forwarded unchanged to NwSysException along with the code.
     */
    public NwSysAuditException(ErrorCode errorCode, @Nullable String... args) {
        super(errorCode, args);
    }

    public NwSysAuditException(@NonNull Throwable cause, ErrorCode errorCode, @Nullable String... args) {
        super(cause, errorCode, args);
    }

    /**
     * displayCausedBy is passed through with the cause; how it is used is up to NwSysException.
     */
    public NwSysAuditException(@NonNull Throwable cause, boolean displayCausedBy, ErrorCode errorCode, @Nullable String... args) {
        super(cause, displayCausedBy, errorCode, args);
    }
}
