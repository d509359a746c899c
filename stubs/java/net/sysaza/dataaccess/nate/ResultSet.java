// Stand-in for the sysaza platform's NATE result set.
package net.sysaza.dataaccess.nate;

import java.util.Iterator;
import java.util.List;

public class ResultSet implements AutoCloseable {

    private final Iterator<NateRecord> records;

    ResultSet(List<NateRecord> records) {
        this.records = records.iterator();
    }

    public boolean hasNext() {
        return records.hasNext();
    }

    public NateRecord next() {
        return records.next();
    }

    @Override
    public void close() {
        // the records were read in full when the fetch ran
    }
}
