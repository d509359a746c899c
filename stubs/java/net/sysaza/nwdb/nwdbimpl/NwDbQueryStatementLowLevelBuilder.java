// Stand-in for the sysaza platform's query of a table entry.
package net.sysaza.nwdb.nwdbimpl;

import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class NwDbQueryStatementLowLevelBuilder extends NwDbStatement {

    private List<String> sortOrder;
    private Paging paging;

    public NwDbQueryStatementLowLevelBuilder(NwContext nwCtx, Map.Entry<String, BdmType> tableEntry) {
        super(nwCtx, tableEntry.getKey(), tableEntry.getValue());
    }

    public NwDbQueryStatementLowLevelBuilder setFilterCriteria(Document filterCriteria) {
        this.filterCriteria = filterCriteria;
        return this;
    }

    /** Field types are accepted; the filter values are compared as they are. */
    public NwDbQueryStatementLowLevelBuilder setFieldTypeMap(Map<String, NwDataFieldType> fieldTypeMap) {
        return this;
    }

    /** Streaming is accepted; the stand-in reads the matches at once. */
    public NwDbQueryStatementLowLevelBuilder setStreamMode(boolean streamMode) {
        return this;
    }

    public NwDbQueryStatementLowLevelBuilder setIsAudit(boolean isAudit) {
        this.isAudit = isAudit;
        return this;
    }

    public NwDbQueryStatementLowLevelBuilder setSortOrder(List<String> sortOrder) {
        this.sortOrder = sortOrder;
        return this;
    }

    public NwDbQueryStatementLowLevelBuilder setPaging(Paging paging) {
        this.paging = paging;
        return this;
    }

    public NwDbQueryStatementLowLevelBuilder build() {
        return this;
    }

    public NwDbQueryResultSet execute(NwDbConnection connection) throws NwException {
        List<Document> records = select(connection);
        if (sortOrder != null) {
            records.sort(sortOrder(sortOrder));
        }
        int total = records.size();
        if (paging != null) {
            int from = Math.min(paging.getOffset(), total);
            records = records.subList(from, Math.min(from + paging.getLimit(), total));
        }
        return new NwDbQueryResultSet(records, total);
    }
}
