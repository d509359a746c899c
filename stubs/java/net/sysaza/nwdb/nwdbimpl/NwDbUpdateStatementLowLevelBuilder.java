// Stand-in for the sysaza platform's update: in patch mode the given fields are merged into each matching record.
package net.sysaza.nwdb.nwdbimpl;

import java.time.Instant;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbUpdateResult;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class NwDbUpdateStatementLowLevelBuilder extends NwDbStatement {

    protected final Document updateDoc;
    private boolean patchMode;

    public NwDbUpdateStatementLowLevelBuilder(NwContext nwCtx, Map.Entry<String, BdmType> tableEntry, Document updateDoc) {
        super(nwCtx, tableEntry.getKey(), tableEntry.getValue());
        this.updateDoc = updateDoc;
    }

    public NwDbUpdateStatementLowLevelBuilder setPatchMode(boolean patchMode) {
        this.patchMode = patchMode;
        return this;
    }

    public NwDbUpdateStatementLowLevelBuilder setNwIdFilterCriteria(String nwId) {
        this.filterCriteria = new Document("nwId", nwId);
        return this;
    }

    public NwDbUpdateStatementLowLevelBuilder setFilterCriteriaAndFieldMap(Document filterCriteria,
                                                                          Map<String, NwDataFieldType> fieldMap) {
        this.filterCriteria = filterCriteria;
        return this;
    }

    public NwDbUpdateStatementLowLevelBuilder build() {
        return this;
    }

    /** Outside patch mode the record is replaced by the given fields; audit records keep their stamps. */
    public NwDbUpdateResult execute(NwDbConnection connection) throws NwException {
        int updated = 0;
        for (Document record : select(connection)) {
            String id = record.getString(idKey());
            Document merged = patchMode ? record : new Document(idKey(), id);
            merged.putAll(updateDoc);
            if (!isAuditTable()) {
                merged.put("nwLastModifiedDate", Instant.now().toString());
                merged.put("nwLastModifiedByUser", nwCtx.getUser());
            }
            write(connection, "update %1$s set doc = ?::jsonb where %2$s = ?", id, merged);
            updated++;
        }
        return new NwDbUpdateResult(updated);
    }
}
