// Stand-in for the sysaza platform's data copy result.
package net.sysaza.nwdb.nwdbimpl;

public class NwDbDataCopyResultImpl {

    private final long numberOfRecordsInserted;

    public NwDbDataCopyResultImpl(long numberOfRecordsInserted) {
        this.numberOfRecordsInserted = numberOfRecordsInserted;
    }

    public long getNumberOfRecordsInserted() {
        return numberOfRecordsInserted;
    }
}
