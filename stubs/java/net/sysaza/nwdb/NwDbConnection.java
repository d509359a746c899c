// Stand-in for the sysaza platform's database connection: both kinds are a JDBC connection to PostgreSQL.
package net.sysaza.nwdb;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.utilities.exceptions.NwException;

public abstract class NwDbConnection implements AutoCloseable {

    public static NwDbConnection getConnection(NwContext nwCtx, BdmType type) throws NwException {
        return new NwDbJDBCConnection(nwCtx);
    }

    public static NwDbConnection getUncachedConnection(NwContext nwCtx, BdmType type) throws NwException {
        return new NwDbJDBCConnection(nwCtx);
    }

    public abstract NwContext getCtx();

    public abstract void commit() throws NwException;

    /** Rolls back what was not committed. */
    @Override
    public abstract void close() throws NwException;
}
