// Stand-in for the sysaza platform's data copy builder.
package net.sysaza.nwdb.nwdbimpl;

import net.sysaza.nwcontext.NwContext;

import org.bson.Document;

public class NwDbDataCopyStatementHighLevelBuilder {

    private final NwContext fromCtx;
    private final NwContext toCtx;
    private final String fromTable;
    private final String toTable;
    private Document filterCriteria = new Document();
    private boolean copyToAuditTable;

    public NwDbDataCopyStatementHighLevelBuilder(NwContext fromCtx, NwContext toCtx, String fromTable, String toTable) {
        this.fromCtx = fromCtx;
        this.toCtx = toCtx;
        this.fromTable = fromTable;
        this.toTable = toTable;
    }

    public NwDbDataCopyStatementHighLevelBuilder setFilterCriteria(Document filterCriteria) {
        this.filterCriteria = filterCriteria;
        return this;
    }

    /** Streaming is accepted; the stand-in copies record by record. */
    public NwDbDataCopyStatementHighLevelBuilder setStreamMode(boolean streamMode) {
        return this;
    }

    public NwDbDataCopyStatementHighLevelBuilder setCopyCurrentRecordStatesToAuditTable(boolean copyToAuditTable) {
        this.copyToAuditTable = copyToAuditTable;
        return this;
    }

    public NwDbDataCopyStatementImpl build() {
        return new NwDbDataCopyStatementImpl(fromCtx, toCtx, fromTable, toTable, filterCriteria, copyToAuditTable);
    }
}
