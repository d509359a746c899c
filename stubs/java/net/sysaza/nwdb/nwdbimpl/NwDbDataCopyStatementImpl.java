// Stand-in for the sysaza platform's data copy: copies the matching records into another table or, as UPDATE rows
// stamped like the audit trigger's (SQL function auditrow), into the audit table.
package net.sysaza.nwdb.nwdbimpl;

import java.sql.SQLException;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class NwDbDataCopyStatementImpl extends NwDbStatement {

    private final NwContext toCtx;
    private final String toTable;
    private final boolean copyToAuditTable;

    NwDbDataCopyStatementImpl(NwContext fromCtx, NwContext toCtx, String fromTable, String toTable,
                              Document filterCriteria, boolean copyToAuditTable) {
        super(fromCtx, fromTable, null);
        this.toCtx = toCtx;
        this.toTable = toTable;
        this.filterCriteria = filterCriteria;
        this.copyToAuditTable = copyToAuditTable;
    }

    public NwDbDataCopyResultImpl execute(NwDbConnection connection) throws NwException {
        type = BdmProcessor.createBdmProcessor(nwCtx, table).getBdmType();
        String toSchema = schema(toCtx, BdmProcessor.createBdmProcessor(toCtx, toTable).getBdmType());
        String toName = (copyToAuditTable ? toTable + "_audit" : toTable).toLowerCase();
        try {
            if (!copyToAuditTable) {
                ensureTable(jdbc(connection), toSchema, toName);
            }
        } catch (SQLException ex) {
            throw failure(ex, "create " + toName);
        }
        String target = quote(toSchema) + "." + quote(toName);
        String sql = copyToAuditTable
                ? "insert into " + target + " (auditnwid, doc) select r->>'AuditNwId', r"
                        + " from (select auditrow(doc, 'UPDATE') r from %1$s where %2$s = ?) copied"
                : "insert into " + target + " (nwid, doc) select nwid, doc from %1$s where %2$s = ?";
        long copied = 0;
        for (Document record : select(connection)) {
            write(connection, sql, record.getString("nwId"), null);
            copied++;
        }
        return new NwDbDataCopyResultImpl(copied);
    }
}
