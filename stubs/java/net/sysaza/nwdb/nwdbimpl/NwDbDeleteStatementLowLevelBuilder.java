// Stand-in for the sysaza platform's delete of the records matching a filter.
package net.sysaza.nwdb.nwdbimpl;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class NwDbDeleteStatementLowLevelBuilder extends NwDbStatement {

    public NwDbDeleteStatementLowLevelBuilder(NwContext nwCtx, Map.Entry<String, BdmType> tableEntry) {
        super(nwCtx, tableEntry.getKey(), tableEntry.getValue());
    }

    public NwDbDeleteStatementLowLevelBuilder setFilterCriteriaAndFieldTypeMap(Document filterCriteria,
                                                                              Map<String, NwDataFieldType> fieldTypeMap) {
        this.filterCriteria = filterCriteria;
        return this;
    }

    public NwDbDeleteStatementLowLevelBuilder build() {
        return this;
    }

    /** Returns the number of records deleted. */
    public int execute(NwDbConnection connection) throws NwException {
        int deleted = 0;
        for (Document record : select(connection)) {
            write(connection, "delete from %1$s where %2$s = ?", record.getString(idKey()), null);
            deleted++;
        }
        return deleted;
    }
}
