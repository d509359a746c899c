// Stand-in for the sysaza platform's batch method contract; the platform finds implementations with ServiceLoader.
package net.sysaza.dataaccess.logicblocks;

import java.util.Collection;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public interface SystemLibraryMethod {

    enum MethodType {
        SYSTEM_LEVEL_AUDIT,
        SYSTEM_LEVEL_AUDIT_DELETED_CONFIG,
        SYSTEM_LEVEL_AUDIT_WIPE,
        AUDIT_NWDIFF_GENERATION
    }

    Collection<MethodType> getTypes();

    Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException;
}
