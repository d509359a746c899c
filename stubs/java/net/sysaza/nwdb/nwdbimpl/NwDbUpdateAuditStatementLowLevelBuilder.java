// Stand-in for the sysaza platform's update of audit records: sets their nwDiff.
package net.sysaza.nwdb.nwdbimpl;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;

import org.bson.Document;

public class NwDbUpdateAuditStatementLowLevelBuilder extends NwDbUpdateStatementLowLevelBuilder {

    public NwDbUpdateAuditStatementLowLevelBuilder(NwContext nwCtx, Map.Entry<String, BdmType> auditTableEntry,
                                                   Document updateDoc) {
        super(nwCtx, auditTableEntry, updateDoc);
    }

    public NwDbUpdateAuditStatementLowLevelBuilder setNwDiff(String nwDiff) {
        updateDoc.put("nwDiff", nwDiff);
        return this;
    }
}
