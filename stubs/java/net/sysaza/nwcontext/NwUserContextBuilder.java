// Stand-in for the sysaza platform's context builder: reads the zone's row of the cloud registry znwZones.
package net.sysaza.nwcontext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.nwdb.jdbc.NwSysJDBCException;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class NwUserContextBuilder {

    private static final String ZONE_SQL = "select doc::text from cloudauth.znwzones where doc->>'Zone' = ?";

    private final String user;
    private String zone;
    private String tenant;
    private String lifecycle;

    public NwUserContextBuilder(String user) {
        this.user = user;
    }

    public NwUserContextBuilder setZone(String zone) {
        this.zone = zone;
        return this;
    }

    public NwUserContextBuilder setTenant(String tenant) {
        this.tenant = tenant;
        return this;
    }

    public NwUserContextBuilder setLifecycle(String lifecycle) {
        this.lifecycle = lifecycle;
        return this;
    }

    /** Builds the context; the lifecycle defaults to the zone's base lifecycle. */
    public NwContext build() throws NwException {
        try (Connection connection = NwDbJDBCConnection.open();
             PreparedStatement statement = connection.prepareStatement(ZONE_SQL)) {
            statement.setString(1, zone);
            try (ResultSet rows = statement.executeQuery()) {
                if (!rows.next()) {
                    throw new NwException("Unknown zone: " + zone);
                }
                ZoneData zoneData = new ZoneData(Document.parse(rows.getString(1)));
                return new NwContext(user, zone, tenant, lifecycle != null ? lifecycle : zoneData.getBaseLife(),
                        "audit", zoneData);
            }
        } catch (SQLException ex) {
            throw new NwSysJDBCException(ex, true, NwSysJDBCException.ErrorCode.ERROR_EXECUTING_QUERY, ZONE_SQL);
        }
    }
}
