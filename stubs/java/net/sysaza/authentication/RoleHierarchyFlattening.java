// Stand-in for the sysaza platform's role hierarchy: the RoleRelationships table (ParentRoleName, ChildRoleName).
package net.sysaza.authentication;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.utilities.data.NwDataFieldType;

public class RoleHierarchyFlattening {

    public static final BdmType CLOUD_TENANT = BdmType.CLOUDTENANTADMIN;

    public static final NwDbTableTypeEntry ROLE_RELATIONSHIPS_TABLE_ENTRY =
            new NwDbTableTypeEntry("RoleRelationships", BdmType.CLOUDCOREADMIN);

    public static final Map<String, NwDataFieldType> ROLE_RELATIONSHIPS_FIELD_TYPES =
            Map.of("ParentRoleName", NwDataFieldType.TEXT);

    private RoleHierarchyFlattening() {
    }
}
