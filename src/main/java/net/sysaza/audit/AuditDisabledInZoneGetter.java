package net.sysaza.audit;

import net.sysaza.nwcontext.NwContext;

/** reads whether audit is disabled for the zone of the context */
public class AuditDisabledInZoneGetter {

    public boolean isAuditDisabled(NwContext nwCtx) {
        return nwCtx.getZoneData().getDisableAudit();
    }
}
