/*
 * Tests the SYSTEM_LEVEL_AUDIT job, which copies audit rows of the chosen users and tables into
 * demo.systemlevelaudit under a Label, together with the jobs that delete one label's rows and
 * wipe them all. Each run takes examples/system-level-audit.json with a Label added and runs as
 * ann in the demo zone, reseeded before each test. Rows are read back per label, oldest first by
 * nwCreatedDate, so the list positions used below follow that order. The counts of 5 rows come
 * from what the seed holds for the configured users and tables.
 */
package net.sysaza.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.sysaza.host.Runner;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SystemLevelAuditTest {

    private static final String SYS_AUD = "demo.systemlevelaudit";

    @BeforeEach
    void seed() throws Exception {
        Seed.apply("demo.sql");
    }

    /**
     * append sets the key, so any Label in the file is replaced.
     */
    private static Document input(String label) throws Exception {
        return Seed.json("system-level-audit.json").append("Label", label);
    }

    /**
     * The label goes into the SQL condition as it stands.
     */
    private static List<Document> rows(String label) throws Exception {
        return Seed.docs(SYS_AUD, "doc->>'Label' = '" + label + "'");
    }

    @Test
    void copiesTheFirstChangePerRecordAndTransactionOfTheChosenUsers() throws Exception {
        Runner.run("demo", "ann", "SYSTEM_LEVEL_AUDIT", input("L1"));

        List<Document> rows = rows("L1");
        // One row per record and transaction, oldest first: the two inserts, two updates and a
        // delete.
        assertEquals(List.of("INSERT", "UPDATE", "UPDATE", "INSERT", "DELETE"),
                rows.stream().map(row -> row.getString("nwSysAuditAction")).toList());
        // The second row is bob's update that closes c1.
        Document closed = rows.get(1);
        assertTrue(closed.getString("nwSysAuditDiffHighlightsAll").contains("Status = Closed"));
        assertEquals("bob", closed.getString("nwAuditCreatedByUser"));
        assertEquals("c1", closed.getString("nwIdOfOriginalAuditedRecord"));
        assertEquals("Customers", closed.getString("TableSchema"));
        // Customers is not a system table, so the flag is false.
        assertFalse(closed.getBoolean("IsSystemTableSysAud"));
        // Every copied row keeps the source audit row's id, its transaction id and its date.
        assertTrue(rows.stream().allMatch(row -> row.getString("nwSysAuditNwId") != null
                && row.getString("nwSysAuditTransactionId") != null && row.getString("nwAuditCreatedDate") != null));
        // the INSERT rows carry ann's own insert audit rows, with the state at the end of her transaction
        for (Document insert : Seed.docs("demo.customers_audit", "doc->>'Action' = 'INSERT'")) {
            // Each insert audit row is matched to its copy by AuditNwId; orElseThrow fails the
            // test when an insert was not copied.
            Document copied = rows.stream().filter(row -> insert.getString("AuditNwId").equals(row.getString("nwSysAuditNwId")))
                    .findFirst().orElseThrow();
            // The copy takes its action, user, transaction and date from ann's insert audit row.
            assertEquals(List.of("INSERT", "ann", insert.getString("nwTransactionId"), insert.getString("nwCreatedDate")),
                    List.of(copied.getString("nwSysAuditAction"), copied.getString("nwAuditCreatedByUser"),
                            copied.getString("nwSysAuditTransactionId"), copied.getString("nwAuditCreatedDate")));
        }
        // The oldest row, the insert of c1, shows the full record in its diff.
        assertTrue(rows.get(0).getString("nwSysAuditDiffHighlightsAll").contains("Account = A-100"));
        // the second update of ann's transaction and carl's update are not copied
        assertTrue(rows.stream().noneMatch(row -> row.getString("nwSysAuditDiffHighlightsAll").equals("Status = Review")));
    }

    @Test
    void aRerunReplacesItsLabelsRowsAndKeepsOtherLabels() throws Exception {
        // A second L1 run replaces its own rows and leaves L2's rows alone, so each label ends
        // with five.
        Runner.run("demo", "ann", "SYSTEM_LEVEL_AUDIT", input("L1"));
        Runner.run("demo", "ann", "SYSTEM_LEVEL_AUDIT", input("L2"));
        Runner.run("demo", "ann", "SYSTEM_LEVEL_AUDIT", input("L1"));

        assertEquals(5, rows("L1").size());
        assertEquals(5, rows("L2").size());
    }

    @Test
    void allUsersAndAllSystemTablesComeInWhenAsked() throws Exception {
        // Both flags widen the copy to every user and to system tables.
        Runner.run("demo", "ann", "SYSTEM_LEVEL_AUDIT", input("L1")
                .append("AuditConfigIncludeAllUsers", true).append("AuditConfigIncludeAllSysTables", true));

        List<Document> rows = rows("L1");
        // carl's Review change, left out by default, now comes in.
        assertTrue(rows.stream().anyMatch(row -> row.getString("nwSysAuditDiffHighlightsAll").startsWith("Status = Review")));
        List<Document> system = rows.stream().filter(row -> row.getBoolean("IsSystemTableSysAud")).toList();
        // Only the two Currencies rows are flagged as system table rows, oldest first.
        assertEquals(List.of("Currencies", "Currencies"), system.stream().map(row -> row.getString("TableSchema")).toList());
        // The later Currencies row shows only the changed Rate.
        assertEquals("Rate = 1.10", system.get(1).getString("nwSysAuditDiffHighlightsAll"));
    }

    @Test
    void checkedMistakesAreRefused() throws Exception {
        Document missing = input("L1");
        // A missing AuditConfigAuditFrom is refused with AUD-SYS-0001.
        missing.remove("AuditConfigAuditFrom");
        assertTrue(assertThrows(NwException.class, () -> Runner.run("demo", "ann", "SYSTEM_LEVEL_AUDIT", missing))
                .getMessage().startsWith("AUD-SYS-0001"));

        // The zone noaudit is refused with AUD-SYS-0005.
        assertTrue(assertThrows(NwException.class, () -> Runner.run("noaudit", "ann", "SYSTEM_LEVEL_AUDIT", input("L1")))
                .getMessage().startsWith("AUD-SYS-0005"));

        Document withUnknownTable = input("L1");
        // An unknown table gives AUD-SYS-0002, and the message names it under AUD-SYS-0009.
        withUnknownTable.getDocumentList("AuditConfigTableSubtable").add(new Document("TableSchema", "Missing"));
        String message = assertThrows(NwException.class,
                () -> Runner.run("demo", "ann", "SYSTEM_LEVEL_AUDIT", withUnknownTable)).getMessage();
        assertTrue(message.startsWith("AUD-SYS-0002") && message.contains("AUD-SYS-0009: Table Missing"), message);
        // The reseed left no L1 rows, so at least one of the refused runs above still wrote the
        // five L1 rows.
        assertEquals(5, rows("L1").size());
    }

    @Test
    void deleteHistoryRemovesOneLabel() throws Exception {
        Runner.run("demo", "ann", "SYSTEM_LEVEL_AUDIT", input("L1"));
        Runner.run("demo", "ann", "SYSTEM_LEVEL_AUDIT", input("L2"));

        // Deleting one label leaves the other label's rows in place.
        Runner.run("demo", "ann", "SYSTEM_LEVEL_AUDIT_DELETED_CONFIG", new Document("Label", "L1"));

        assertEquals(0, rows("L1").size());
        assertEquals(5, rows("L2").size());
        // Without a Label the delete is refused with AUD-SYS-0001.
        assertTrue(assertThrows(NwException.class,
                () -> Runner.run("demo", "ann", "SYSTEM_LEVEL_AUDIT_DELETED_CONFIG", new Document()))
                .getMessage().startsWith("AUD-SYS-0001"));
    }

    @Test
    void wipeRemovesEveryRow() throws Exception {
        Runner.run("demo", "ann", "SYSTEM_LEVEL_AUDIT", input("L1"));
        Runner.run("demo", "ann", "SYSTEM_LEVEL_AUDIT", input("L2"));

        // The wipe needs no input and removes rows of every label.
        Runner.run("demo", "ann", "SYSTEM_LEVEL_AUDIT_WIPE", new Document());

        assertEquals(0, Seed.docs(SYS_AUD, "true").size());
    }
}
