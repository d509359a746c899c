// Stand-in for the sysaza platform's metadata query of a table of the context's zone (or of the cloud registry).
package net.sysaza.dataaccess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class MetadataQuery implements AutoCloseable {

    private Iterator<Document> records = List.<Document>of().iterator();

    public void loadSingleData(NwContext nwCtx, String lifecycle, String table, Document filterCriteria,
                               List<String> sortOrder, BdmType type, Paging paging,
                               Map<String, NwDataFieldType> fieldMap) throws NwException {
        List<Document> loaded = new ArrayList<>();
        try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, type);
             NwDbQueryResultSet result = new NwDbQueryStatementLowLevelBuilder(nwCtx, new NwDbTableTypeEntry(table, type))
                     .setFilterCriteria(filterCriteria)
                     .setSortOrder(sortOrder)
                     .setPaging(paging)
                     .setFieldTypeMap(fieldMap)
                     .build()
                     .execute(connection)) {
            while (result.hasNext()) {
                loaded.add(result.next());
            }
        }
        records = loaded.iterator();
    }

    public boolean hasNext() {
        return records.hasNext();
    }

    public Document getNextDocument() {
        return records.next();
    }

    @Override
    public void close() {
        // the records were read in full when loaded
    }
}
