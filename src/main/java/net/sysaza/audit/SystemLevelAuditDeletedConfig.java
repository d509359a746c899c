/*
 * Serves the SYSTEM_LEVEL_AUDIT_DELETED_CONFIG method type. getTypes reports that single type, and
 * execute checks that the input carries a Label, asks SystemLevelAudit to delete the audit records
 * for that label, and then returns the input document unchanged.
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
 * Implementation for the kernel of the "Delete System Level Audit History"
 * process, which deletes the System Level Audit records of the given label.
 */
public class SystemLevelAuditDeletedConfig implements SystemLibraryMethod
{
   @Override
   public Collection<MethodType> getTypes()
   {
      final List<MethodType> result = new ArrayList<>(1);
      result.add(MethodType.SYSTEM_LEVEL_AUDIT_DELETED_CONFIG);
      return result;
   }

   @Override
   public Document execute(final MethodType type,
                           final NwContext nwCtx,
                           final Document inDoc) throws NwException
   {
      // A missing Label key and an explicit null value both give null here, so either one stops
      // the call before anything is deleted.
      if (inDoc.getString("Label") == null)
      {
         throw new NwSysAuditException(
               NwSysAuditException.ErrorCode.AUDIT_SYSTEM_LEVEL_CONFIG_TABLE_MISSING_VALUES, "Label");
      }
      final String jobLabel = inDoc.getString("Label");
      // Only the label goes to the delete call; any other fields in inDoc are not passed on.
      SystemLevelAudit.deleteRecordsFromSystemLevelAuditTable(nwCtx,
                                                              new Document(
                                                                    "Label",
                                                                    jobLabel));
      // The returned document does not show how many records were removed.
      return inDoc;
   }
}
