// Stand-in for the sysaza platform's NATE fetch: a user who may not read the table gets nothing.
package net.sysaza.dataaccess.nate;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.utilities.exceptions.NwException;

public class FetchOperation {

    private final NwContext nwCtx;
    private final FetchSpecification spec;

    FetchOperation(NwContext nwCtx, FetchSpecification spec) {
        this.nwCtx = nwCtx;
        this.spec = spec;
    }

    public ResultSet execute() throws NwException {
        List<NateRecord> records = new ArrayList<>();
        BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, spec.getTable());
        if (nwCtx.getPermRole().hasAnyReadAccess(nwCtx, bdm)) {
            try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, bdm.getBdmType());
                 NwDbQueryResultSet result = new NwDbQueryStatementHighLevelBuilder(nwCtx, spec.getTable())
                         .setIsAudit(spec.isAudit())
                         .setFilterCriteria(spec.getFilterCriteria())
                         .build()
                         .execute(connection)) {
                while (result.hasNext()) {
                    records.add(new NateRecord(result.next()));
                }
            }
        }
        return new ResultSet(records);
    }
}
