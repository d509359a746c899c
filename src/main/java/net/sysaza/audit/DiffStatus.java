/*
 * Tracks, for one table, how many diff generations were attempted, succeeded, failed or were
 * skipped as already generated, and gathers error text in two space-separated strings. Callers
 * bump each counter by one per event, and nothing here ties the attempted total to the other
 * counts. toString turns the counts into a localized progress message using the context's locale.
 */
package net.sysaza.audit;

import net.sysaza.nwcontext.NwContext;

/**
 * Used to log counts in grouping attempted diff, successful generation, and failures
 */
public class DiffStatus {

    protected String table;
    protected int numTotalAttemptedDiffs = 0;
    protected int numSuccessfulDiffs = 0;
    protected int numFailedDiffs = 0;
    protected int numSkippedAlreadyGeneratedDiffs = 0;
    protected String errorList = "";
    protected String errorListWithStackTraces = "";

    protected NwContext nwCtx;

    /**
     * Reached only through the public constructor, which then overwrites the empty table name.
     */
    private DiffStatus () {
        table = "";
    }

    public DiffStatus (NwContext nwCtx, String table) {
        this();
        this.nwCtx = nwCtx;
        this.table = table;
    }

    @Override
    public String toString() {
        // Needs a non-null context. The arguments go as table, attempted, successful, skipped,
        // failed, so skipped comes before failed, unlike the field order.
        return NwSysAuditException.ErrorCode.AUDIT_DIFF_STATUS_PROGRESS_INFO_MESSAGE
            .getErrorMessage (nwCtx.getLocale(), new String [] {
                    table,
                    Integer.toString(numTotalAttemptedDiffs),
                    Integer.toString(numSuccessfulDiffs),
                    Integer.toString(numSkippedAlreadyGeneratedDiffs),
                    Integer.toString(numFailedDiffs)
            });
    }

    public String getTable () {
        return table;
    }

    public void setTable (String table) {
        this.table = table;
    }

    public int getNumSuccessfulDiffs() {
        return numSuccessfulDiffs;
    }

    public void incrementNumSuccessfulDiffs() {
        numSuccessfulDiffs += 1;
    }

    public int getNumSkippedAlreadyGeneratedDiffs() {
        return numSkippedAlreadyGeneratedDiffs;
    }

    public void incrementNumAlreadyGeneratedDiffs() {
        numSkippedAlreadyGeneratedDiffs += 1;
    }

    public int getNumTotalAttemptedDiffs () {
        return numTotalAttemptedDiffs;
    }

    public void incrementNumTotalAttemptedDiffs() {
        numTotalAttemptedDiffs += 1;
    }

    public int getNumFailedDiffs() {
        return numFailedDiffs;
    }

    public void incrementNumFailedDiffs() {
        numFailedDiffs += 1;
    }

    public String getErrorList () {
        return errorList;
    }

    public void addToErrorList (String error) {
        // Each entry is followed by a space, so adding "a" then "b" gives "a b ", and an empty
        // error still adds one space.
        errorList += error + " ";
    }

    public String getErrorListWithStackTraces () {
        return errorListWithStackTraces;
    }

    public void addToErrorListWithStackTraces (String error) {
        errorListWithStackTraces += error + " ";
    }
}
