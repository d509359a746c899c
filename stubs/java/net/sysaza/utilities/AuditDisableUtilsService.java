// Stand-in for the sysaza platform's service contract that the audit module implements (found with ServiceLoader).
package net.sysaza.utilities;

import java.util.Set;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public interface AuditDisableUtilsService {

    AutoCloseable disableAudit(NwContext nwCtx, String table, boolean codePathRequiresAuditEnabled) throws NwException;

    AutoCloseable disableAudit(NwContext nwCtx, Set<String> tables, boolean codePathRequiresAuditEnabled) throws NwException;

    AutoCloseable disableAuditAndAutoProcessBulkAudit(NwContext nwCtx, String table, Document filterCriteria,
                                                      boolean codePathRequiresAuditEnabled) throws NwException;
}
