// Stand-in for the sysaza platform's query result: the matching records, paged, with the count before paging.
package net.sysaza.nwdb;

import java.util.Iterator;
import java.util.List;

import org.bson.Document;

public class NwDbQueryResultSet implements AutoCloseable {

    private final Iterator<Document> records;
    private final long totalRecordCount;

    public NwDbQueryResultSet(List<Document> records, long totalRecordCount) {
        this.records = records.iterator();
        this.totalRecordCount = totalRecordCount;
    }

    public boolean hasNext() {
        return records.hasNext();
    }

    public Document next() {
        return records.next();
    }

    public long getTotalRecordCount() {
        return totalRecordCount;
    }

    @Override
    public void close() {
        // the records were read in full when the statement ran
    }
}
