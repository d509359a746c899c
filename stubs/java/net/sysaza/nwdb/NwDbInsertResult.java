// Stand-in for the sysaza platform's insert result.
package net.sysaza.nwdb;

public class NwDbInsertResult {

    private final int numberOfRecordsInserted;

    public NwDbInsertResult(int numberOfRecordsInserted) {
        this.numberOfRecordsInserted = numberOfRecordsInserted;
    }

    public int getNumberOfRecordsInserted() {
        return numberOfRecordsInserted;
    }
}
