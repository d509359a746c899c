// Stand-in for the sysaza platform's business data model types, one per TableSchemas SchemaCategory.
package net.sysaza.dataaccess;

public enum BdmType {
    NOTYPE,
    TENANT,
    TENANTCORE,
    TENANTCOREADMIN,
    COREADMIN,
    CLOUDADMIN,
    CLOUDTENANTADMIN,
    CLOUDCOREADMIN,
    CLOUDAUTH,
    CLOUDAUTHCORE;

    /** Audit tables live beside their table, so they share its type. */
    public BdmType getAuditType() {
        return this;
    }
}
