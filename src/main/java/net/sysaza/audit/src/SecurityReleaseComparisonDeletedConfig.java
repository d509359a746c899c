/*
 * Removes the comparison results of one job, named by the input record's Label, from the zone they
 * were written to. The record must carry Label, ToZone and FromZone. SRCSaveToFromZone picks
 * FromZone over ToZone, and a user context bound to that zone runs the delete, filtered on the
 * label.
 */
package net.sysaza.audit.src;

import net.sysaza.audit.NwSysAuditException;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class SecurityReleaseComparisonDeletedConfig extends LogicBlockBase {

	@Override
	public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
		Document rec = logicBlockInput.getInputRecordData();
		// Each required field is checked before any context is built, so a missing value raises an
		// error naming that field and nothing is deleted.
		if (rec.getString("Label") == null) {
			throw new NwSysAuditException(NwSysAuditException.ErrorCode.SRC_CONFIG_TABLE_MISSING_VALUES, "Label");
		}
		if (rec.getString("ToZone") == null) {
			throw new NwSysAuditException(NwSysAuditException.ErrorCode.SRC_CONFIG_TABLE_MISSING_VALUES, "ToZone");
		}
		if (rec.getString("FromZone") == null) {
			throw new NwSysAuditException(NwSysAuditException.ErrorCode.SRC_CONFIG_TABLE_MISSING_VALUES, "FromZone");
		}
		String toZone = rec.getString("ToZone");
		String fromZone = rec.getString("FromZone");
		// An absent flag reads as false, so the delete targets ToZone.
		boolean saveToFromZone = rec.getBoolean("SRCSaveToFromZone", false);
		String writeToZone;
		if (saveToFromZone) {
			// results were stored in the from zone
			writeToZone = fromZone;
		} else {
			// results were stored in the to zone
			writeToZone = toZone;
		}
		// The context keeps the caller's user, tenant and base lifecycle but swaps the zone;
		// try-with-resources closes it once the delete returns.
		try (NwContext useCtx = new NwUserContextBuilder(getNwContext().getUser())
				.setTenant(getNwContext().getTenant()).setZone(writeToZone)
				.setLifecycle(getNwContext().getZoneData().getBaseLife()).build()) {
			String jobLabel = rec.getString("Label");
			SecurityReleaseComparisonAsync.deleteRecordsSRC(useCtx, new Document("Label", jobLabel));
		}
		return new LogicBlockOutputDefault.Builder().build();
	}
}
