/*
 * Serves the SYSTEM_LEVEL_AUDIT_WIPE method type by asking SystemLevelAudit to delete records with
 * an empty document, so no Label or other value from the input is passed on.
 */
package net.sysaza.audit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Implementation of Wipe System Level Audit functionality for core table
 * sysaud.
 */
public class SystemLevelAuditWipe implements SystemLibraryMethod
{
   @Override
   public Collection<MethodType> getTypes()
   {
      final List<MethodType> result = new ArrayList<>(1);
      result.add(MethodType.SYSTEM_LEVEL_AUDIT_WIPE);
      return result;
   }

   @Override
   public Document execute(final MethodType type,
                           final NwContext nwCtx,
                           final Document inDoc) throws NwException
   {
      SystemLevelAudit.deleteRecordsFromSystemLevelAuditTable(nwCtx,
                                                              new Document());
      // The input is returned as it came in; nothing about the deletion is added to it.
      return inDoc;
   }
}
