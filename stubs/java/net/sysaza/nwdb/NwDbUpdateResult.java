// Stand-in for the sysaza platform's update result.
package net.sysaza.nwdb;

public class NwDbUpdateResult {

    private final int numberOfRecordsUpdated;

    public NwDbUpdateResult(int numberOfRecordsUpdated) {
        this.numberOfRecordsUpdated = numberOfRecordsUpdated;
    }

    public int getNumberOfRecordsUpdated() {
        return numberOfRecordsUpdated;
    }
}
