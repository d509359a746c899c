// Stand-in for the sysaza platform's request context: user, zone, tenant, lifecycle, locale and security flag.
package net.sysaza.nwcontext;

import java.util.List;
import java.util.Locale;

import net.sysaza.authorization.PermissionsRoles;

public class NwContext implements AutoCloseable {

    private final String user;
    private final String zone;
    private final String tenant;
    private final String lifecycle;
    private final String application;
    private final Locale locale = Locale.getDefault();
    private final ZoneData zoneData;
    private boolean skipAllSecurity;

    NwContext(String user, String zone, String tenant, String lifecycle, String application, ZoneData zoneData) {
        this.user = user;
        this.zone = zone;
        this.tenant = tenant;
        this.lifecycle = lifecycle;
        this.application = application;
        this.zoneData = zoneData;
    }

    public String getUser() {
        return user;
    }

    public String getZone() {
        return zone;
    }

    public String getTenant() {
        return tenant;
    }

    public String getLifecycle() {
        return lifecycle;
    }

    public String getApplication() {
        return application;
    }

    public Locale getLocale() {
        return locale;
    }

    public ZoneData getZoneData() {
        return zoneData;
    }

    public boolean shouldSkipAllSecurity() {
        return skipAllSecurity;
    }

    public void setSkipAllSecurity(boolean skipAllSecurity) {
        this.skipAllSecurity = skipAllSecurity;
    }

    /** The roles handler of the context's user. */
    public PermissionsRoles getPermRole() {
        return PermissionsRoles.createRolesHandler(this, List.of(user));
    }

    @Override
    public void close() {
        // the stand-in's context holds no resources: each statement opens and closes its own connection
    }
}
