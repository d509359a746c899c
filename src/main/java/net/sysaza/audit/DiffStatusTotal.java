/*
 * Folds per-table DiffStatus objects into one running total by summing their counters, joining
 * their table names, errors and progress messages with spaces, and counting how many were added.
 */
package net.sysaza.audit;

import net.sysaza.nwcontext.NwContext;

/**
 * Used to aggregate all DiffStatus objects from an array of tables
 */
public class DiffStatusTotal extends DiffStatus {

    private int numOfTablesProcessed = 0;

    private String allProgressMessages = "";

    public DiffStatusTotal (NwContext nwCtx, String table) {
        super(nwCtx, table);
    }

    public void add (DiffStatus status) {
        // Names are appended to the constructor's table name, so starting from "" and adding A
        // then B gives "A B ".
        table += status.getTable() + " ";
        numTotalAttemptedDiffs += status.getNumTotalAttemptedDiffs();
        numSuccessfulDiffs += status.getNumSuccessfulDiffs();
        numFailedDiffs += status.getNumFailedDiffs();
        numSkippedAlreadyGeneratedDiffs += status.getNumSkippedAlreadyGeneratedDiffs();

        this.addToErrorList(status.getErrorList());
        this.addToErrorListWithStackTraces(status.getErrorListWithStackTraces());
        numOfTablesProcessed += 1;

        allProgressMessages += status.toString() + " ";
    }

    public int getNumOfTablesProcessed () {
        return numOfTablesProcessed;
    }

    public String getAllProgressMessages() {
        return allProgressMessages;
    }

}
