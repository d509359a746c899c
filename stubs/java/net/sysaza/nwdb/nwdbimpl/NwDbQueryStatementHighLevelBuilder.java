// Stand-in for the sysaza platform's query of a table named by its definition.
package net.sysaza.nwdb.nwdbimpl;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

public class NwDbQueryStatementHighLevelBuilder extends NwDbQueryStatementLowLevelBuilder {

    public NwDbQueryStatementHighLevelBuilder(NwContext nwCtx, String table) throws NwException {
        super(nwCtx, new NwDbTableTypeEntry(table, BdmProcessor.createBdmProcessor(nwCtx, table).getBdmType()));
    }
}
