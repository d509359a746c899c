/*
 * Tests the Security Release Comparison jobs, which compare the security roles of the zone srcfrom
 * with those of srcto and write one row per changed role, under a Label, into a
 * securityreleasecomparison table. Every job runs as ann in srcto, after a reseed from
 * examples/security-zones.sql, and is named by its full class name. The rows go to srcto, or to
 * srcfrom when SRCSaveToFromZone is set. The delete job removes one label from the zone that the
 * same flag picks, and the wipe clears them all.
 */
package net.sysaza.audit.src;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.audit.Seed;
import net.sysaza.host.Runner;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SecurityReleaseComparisonTest {

    /**
     * Jobs are named by their fully qualified class names in this package.
     */
    private static final String PACKAGE = "net.sysaza.audit.src.";

    @BeforeEach
    void seed() throws Exception {
        Seed.apply("security-zones.sql");
    }

    private static void run(String job, Document input) throws Exception {
        Runner.run("srcto", "ann", PACKAGE + job, input);
    }

    private static Document input(String label) throws Exception {
        return Seed.json("security-release-comparison.json").append("Label", label);
    }

    /** The written rows of the zone by role. */
    private static Map<String, Document> rows(String zone, String label) throws Exception {
        // Collectors.toMap throws when two rows share a Role, so a role written twice also fails
        // the test.
        return Seed.docs(zone + ".securityreleasecomparison", "doc->>'Label' = '" + label + "'").stream()
                .collect(Collectors.toMap(row -> row.getString("Role"), row -> row));
    }

    @Test
    void comparisonWritesOneRowPerChangedRole() throws Exception {
        run("SecurityReleaseComparisonAsync", input("L1"));

        Map<String, Document> rows = rows("srcto", "L1");
        // Five roles differ between the zones, including one that was added and one that was
        // removed.
        assertEquals(Set.of("Sales Manager", "Sales Rep", "Auditor", "Temp Role", "Sales Trainee"), rows.keySet());
        Document manager = rows.get("Sales Manager");
        // The row carries the role's own fields together with both zones and both releases.
        assertEquals(List.of("Business", "Leads sales", "Sales", "CRM", "srcfrom", "srcto", "2026.1", "2026.2"),
                List.of(manager.getString("RoleType"), manager.getString("Description"), manager.getString("SystemGroup"),
                        manager.getString("ProductModule"), manager.getString("FromZone"), manager.getString("ToZone"),
                        manager.getString("FromRelease"), manager.getString("ToRelease")));
        // The changes are nested documents; toJson gives compact JSON, so the substrings below are
        // matched exactly, spaces in keys included.
        String changes = manager.getDocument("SRCChangeTextBox").toJson();
        assertTrue(changes.contains("{\"Child added\":\"Sales Trainee\"}"), changes);
        // A changed child role nests its own list of changes under its name.
        assertTrue(changes.contains("{\"Child changed\":[{\"Sales Rep changed \":"), changes);
        assertTrue(changes.contains("{\"Report Access  changed\":\"added\"}"), changes);
        // A change deep in a referenced permission is reported along the whole path of references
        // and subtables down to the field.
        assertTrue(changes.contains("{\"Referenced Permission changed\":[{\"Customer Access changed\":[{\"FieldSecurity subtable changed\":"
                + "[{\"Referenced RestrictedFields changed\":[{\"Customer Credit changed\":[{\"FilterDataItems subtable changed\":"
                + "[{\"TaxId changed\":\"added\"}]}]}]}]}]}]}"), changes);
        // A plain field change shows both values as text.
        assertTrue(rows.get("Sales Rep").toJson().contains("{\"Active changed\":{\"To\":\"false\",\"From\":\"true\"}}"));
        // A role found only in the from zone is reported as a removed definition, and one found
        // only in the to zone as an added definition.
        assertTrue(rows.get("Temp Role").toJson().contains("{\"Profile definition\":\"removed\"}"));
        assertTrue(rows.get("Sales Trainee").toJson().contains("{\"Profile definition\":\"added\"}"));
    }

    @Test
    void aRerunReplacesItsRowsAndTheFromZoneCanHoldThem() throws Exception {
        // Each rerun of a label replaces that label's rows, and the run with the flag writes into
        // srcfrom instead.
        run("SecurityReleaseComparisonAsync", input("L1"));
        run("SecurityReleaseComparisonAsync", input("L2"));
        run("SecurityReleaseComparisonAsync", input("L1"));
        run("SecurityReleaseComparisonAsync", input("L1").append("SRCSaveToFromZone", true));

        // Counted without rows(), so a duplicated role would show here as a count above 5 rather
        // than as a toMap failure.
        assertEquals(5, Seed.docs("srcto.securityreleasecomparison", "doc->>'Label' = 'L1'").size());
        assertEquals(5, rows("srcto", "L2").size());
        assertEquals(5, rows("srcfrom", "L1").size());
    }

    @Test
    void selectionsNarrowWhatIsCompared() throws Exception {
        // The three filters select by family, by module and by role type.
        run("SecurityReleaseComparisonAsync", input("family").append("SynFamily", List.of("Finance")));
        run("SecurityReleaseComparisonAsync", input("module").append("SynModule", List.of("CRM")));
        run("SecurityReleaseComparisonAsync", input("type").append("RoleTypeMultiSelect", List.of("Control")));

        assertEquals(Set.of("Auditor"), rows("srcto", "family").keySet());
        // The CRM module holds every changed role except Auditor.
        assertEquals(Set.of("Sales Manager", "Sales Rep", "Temp Role", "Sales Trainee"), rows("srcto", "module").keySet());
        assertEquals(Set.of("Auditor"), rows("srcto", "type").keySet());
    }

    @Test
    void missingValuesAreRefused() throws Exception {
        // Each of the three keys is removed in turn, and both jobs must refuse with the same exact
        // message.
        for (String key : List.of("Label", "ToZone", "FromZone")) {
            Document input = input("L1");
            input.remove(key);
            for (String job : List.of("SecurityReleaseComparisonAsync", "SecurityReleaseComparisonDeletedConfig")) {
                String message = assertThrows(NwException.class, () -> run(job, input)).getMessage();
                assertEquals("SRC-ERR-0006: The configuration is missing a value: " + key + ".", message);
            }
        }
    }

    @Test
    void deleteRemovesTheLabelWhereItWasWrittenAndWipeRemovesAll() throws Exception {
        run("SecurityReleaseComparisonAsync", input("L1"));
        run("SecurityReleaseComparisonAsync", input("L2"));
        run("SecurityReleaseComparisonAsync", input("L1").append("SRCSaveToFromZone", true));

        // Without the flag the delete reaches only srcto, so the L1 rows in srcfrom remain.
        run("SecurityReleaseComparisonDeletedConfig", input("L1"));
        assertEquals(0, rows("srcto", "L1").size());
        assertEquals(5, rows("srcfrom", "L1").size());
        // With the flag the delete reaches srcfrom, and L2 in srcto is untouched.
        run("SecurityReleaseComparisonDeletedConfig", input("L1").append("SRCSaveToFromZone", true));
        assertEquals(0, rows("srcfrom", "L1").size());
        assertEquals(5, rows("srcto", "L2").size());

        // The wipe needs no input; only srcto is checked afterwards.
        run("SecurityReleaseComparisonWipe", new Document());
        assertEquals(0, Seed.docs("srcto.securityreleasecomparison", "true").size());
    }
}
