// Stand-in for the sysaza platform's insert: stamps a new nwId and the created and modified fields.
package net.sysaza.nwdb.nwdbimpl;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class NwDbInsertStatementLowLevelBuilder extends NwDbStatement {

    private final Document doc;

    public NwDbInsertStatementLowLevelBuilder(NwContext nwCtx, Map.Entry<String, BdmType> tableEntry, Document doc) {
        super(nwCtx, tableEntry.getKey(), tableEntry.getValue());
        this.doc = doc;
    }

    public NwDbInsertStatementLowLevelBuilder build() {
        return this;
    }

    public NwDbInsertResult execute(NwDbConnection connection) throws NwException {
        String now = Instant.now().toString();
        doc.put("nwId", UUID.randomUUID().toString());
        doc.put("nwCreatedDate", now);
        doc.put("nwCreatedByUser", nwCtx.getUser());
        doc.put("nwLastModifiedDate", now);
        doc.put("nwLastModifiedByUser", nwCtx.getUser());
        write(connection, "insert into %1$s (doc, %2$s) values (?::jsonb, ?)", doc.getString("nwId"), doc);
        return new NwDbInsertResult(1);
    }
}
