/*
 * Deletes every comparison record reachable through the caller's own context, with no per-job
 * filter, and returns an empty output.
 */
package net.sysaza.audit.src;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class SecurityReleaseComparisonWipe extends LogicBlockBase {
	/**
	 * Deletes all records from {@link SecurityReleaseComparison#srcTableEntry}
	 */
	@Override
	public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
		// An empty filter document matches every record, unlike the label-only filter used
		// elsewhere, and the zone is whichever one the current context holds.
		SecurityReleaseComparisonAsync.deleteRecordsSRC(getNwContext(), new Document());
		return new LogicBlockOutputDefault.Builder().build();
	}
}
