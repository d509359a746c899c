// Stand-in for the sysaza platform's zone data, read from the zone's znwZones row.
package net.sysaza.nwcontext;

import org.bson.Document;

public class ZoneData {

    private final Document zoneRow;

    ZoneData(Document zoneRow) {
        this.zoneRow = zoneRow;
    }

    public DbDetls getDbDetls() {
        return new DbDetls(zoneRow.getString("Zone").toLowerCase());
    }

    public boolean getDisableAudit() {
        return zoneRow.getBoolean("DisableAudit", false);
    }

    public String getBaseLife() {
        return zoneRow.getString("BaseLifecycle");
    }

    /** The zone's database details: a zone is the schema named by its lower-cased name. */
    public static class DbDetls {

        private final String dbSchema;

        DbDetls(String dbSchema) {
            this.dbSchema = dbSchema;
        }

        public String getDbSchema() {
            return dbSchema;
        }
    }
}
