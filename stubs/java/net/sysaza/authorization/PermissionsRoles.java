// Stand-in for the sysaza platform's roles handler: answers from the security settings file (SYSAZA_SECURITY,
// default security.json of stubs/): {"restrictedFields": {table: [field]}, "users": {user: {"read": [table],
// "audit": [...], "fullAudit": [...], "seeRestricted": [...]}}}, "*" for all tables.
package net.sysaza.authorization;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;

import org.bson.Document;

public class PermissionsRoles {

    private static final Document SETTINGS = loadSettings();

    private final List<String> roles;

    private PermissionsRoles(List<String> roles) {
        this.roles = roles;
    }

    private static Document loadSettings() {
        String file = System.getenv("SYSAZA_SECURITY");
        try (InputStream in = file == null || file.isEmpty()
                ? PermissionsRoles.class.getResourceAsStream("/security.json") : Files.newInputStream(Path.of(file))) {
            return Document.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the security settings", e);
        }
    }

    public static PermissionsRoles createRolesHandler(NwContext nwCtx, List<String> roles) {
        return new PermissionsRoles(roles);
    }

    private boolean granted(String access, String table) {
        for (String role : roles) {
            Document grants = SETTINGS.getDocument("users").getDocument(role);
            List<Object> tables = grants == null ? null : grants.getList(access);
            if (tables != null && (tables.contains(table) || tables.contains("*"))) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAnyReadAccess(NwContext nwCtx, BdmProcessor bdm) {
        return nwCtx.shouldSkipAllSecurity() || granted("read", bdm.getbdmName());
    }

    public boolean authorizeGetAudit(String table, String securityGroup, boolean fullAccess) {
        return granted("fullAudit", table) || (!fullAccess && granted("audit", table));
    }

    /** The table's restricted fields that these roles may not see. */
    public Set<RestrictedField> getRestrictedFields(NwContext nwCtx, String table, BdmProcessor bdm, int accessLevel,
                                                    String application) {
        Set<RestrictedField> fields = new LinkedHashSet<>();
        List<Object> restricted = SETTINGS.getDocument("restrictedFields").getList(table);
        if (nwCtx.shouldSkipAllSecurity() || restricted == null || granted("seeRestricted", table)) {
            return fields;
        }
        restricted.forEach(name -> fields.add(new RestrictedField((String) name)));
        return fields;
    }
}
