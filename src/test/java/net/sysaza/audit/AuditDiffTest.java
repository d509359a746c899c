/*
 * Tests the audit diff features of the Customers table against the demo zone, which is reseeded
 * from examples/demo.sql before each test. Diff generation runs as the AUDIT_NWDIFF_GENERATION job
 * through Runner, and its console report is captured so that its counts can be checked. The detail
 * tests follow the order a user meets: the security check on the audited record, then the fetch of
 * the audit row, then the diff build. Seed.docs returns rows oldest first by nwCreatedDate, so
 * positions such as get(2) and get(7) rely on that order.
 */
package net.sysaza.audit;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import net.sysaza.host.Runner;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AuditDiffTest {

    /**
     * Written as zone.table because Seed.docs puts it straight into the SQL.
     */
    private static final String AUDIT = "demo.customers_audit";

    /**
     * Reseeding before each test keeps the nwDiff values and generation stamps written by one test
     * out of the next.
     */
    @BeforeEach
    void seed() throws Exception {
        Seed.apply("demo.sql");
    }

    /**
     * Runs the generation job as ann and returns everything it printed to the console, so the
     * summary line can be asserted.
     */
    private static String generate(Document input) throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on, so each println reaches the buffer before toString reads it.
        System.setOut(new PrintStream(printed, true));
        try {
            Runner.run("demo", "ann", "AUDIT_NWDIFF_GENERATION", input);
        } finally {
            // System.out is restored in finally, so a job that throws does not leave later tests
            // printing into a buffer nobody reads.
            System.setOut(console);
        }
        return printed.toString();
    }

    /** The detail of the single audit row matching the condition, as the user sees it. */
    private static Document detail(String user, String condition) throws Exception {
        // Takes the oldest matching row; a condition that matches nothing throws
        // IndexOutOfBoundsException here rather than in the code under test.
        Document row = Seed.docs(AUDIT, condition).get(0);
        try (NwContext ctx = Seed.context("demo", user)) {
            // The check uses the audited record's nwId and throws NwException for a refused user,
            // so such a user never reaches the fetch below.
            AuditDiffUtils.checkAllAuditSecurityForSingleRecordFetch(ctx, "Customers", row.getString("nwId"));
            // The audit row itself is looked up by its own AuditNwId, not by the audited record's
            // nwId.
            Document auditRecord = AuditDiffDbUtils.getAuditRecord(ctx, "Customers", row.getString("AuditNwId"));
            return AuditDiffUtils.getAuditRecordWithDiff(ctx, "Customers", auditRecord);
        }
    }

    @Test
    void generationWritesEachMissingDiffOnceAndStampsTheRecord() throws Exception {
        String printed = generate(Seed.json("audit-filter-generation.json"));

        // On the first run all 8 audit rows lack a diff, so processed and generated are both 8.
        assertTrue(printed.contains("Customers: 8 audit records processed, 8 diffs generated, 0 already generated"), printed);
        List<Document> rows = Seed.docs(AUDIT, "true");
        assertTrue(rows.stream().allMatch(row -> !row.getString("nwDiff").isEmpty()));
        // The stored diff hides TaxId as asterisks and CreditLimit as **RESTRICTED**, whereas
        // ann's detail view below shows CreditLimit = 7000.
        assertEquals("Account = A-101, TaxId = ********, Status = Closed, CreditLimit = **RESTRICTED**",
                rows.get(2).getString("nwDiff"));
        // A row whose diff has nothing to show gets this marker instead of an empty string, so the
        // assertion above still holds and the next run counts it as already generated.
        assertEquals("GenerationRan_DiffEmpty", rows.get(7).getString("nwDiff"));
        // The filter row gen1 is stamped with the date of its last generation.
        assertTrue(Seed.docs("demo.auditfiltergeneration", "nwid = 'gen1'").get(0).containsKey("AuditFilterLastGeneratedDate"));

        printed = generate(Seed.json("audit-filter-generation.json"));

        assertTrue(printed.contains("0 diffs generated, 8 already generated"), printed);
        // The rows equal those after the first run, so the second run rewrote nothing.
        assertEquals(rows, Seed.docs(AUDIT, "true"));
    }

    @Test
    void generationForARecordThatIsNotThereWritesTheDiffsThenFails() throws Exception {
        // Sets an nwId that no record has, so the job fails after its diffs are written.
        Document input = Seed.json("audit-filter-generation.json").append("nwId", "nope");

        NwException e = assertThrows(NwException.class, () -> generate(input));

        assertTrue(e.getMessage().startsWith("AUD-DIFF-0008"));
        // The diffs are still present after the AUD-DIFF-0008 failure.
        assertTrue(Seed.docs(AUDIT, "true").stream().allMatch(row -> row.getString("nwDiff") != null));
    }

    @Test
    void detailOfAnUpdateShowsBothRecordsTheDiffAndWhatTheUserMaySee() throws Exception {
        String bobsUpdate = "doc->>'Action' = 'UPDATE' and doc->>'nwCreatedByUser' = 'bob'";
        Document forAnn = detail("ann", bobsUpdate);

        assertEquals("Open", forAnn.getDocument("OldRecord").getString("Status"));
        assertEquals("Closed", forAnn.getDocument("NewRecord").getString("Status"));
        assertFalse(forAnn.getDocument("Diff").getDocumentList("changes").isEmpty());
        // DiffHighlightsAll is the full text, and CreditLimit is shown with its value because ann
        // has full access.
        assertEquals("Account = A-101, TaxId = ********, Status = Closed, CreditLimit = 7000",
                forAnn.getString("DiffHighlightsAll"));
        // DiffHighlights keeps 57 characters and adds "..." for 60 in all: "Account = A-101, "
        // (17) + "TaxId = ********, " (18) + "Status = Closed, " (17) + "Credi" (5).
        assertEquals("Account = A-101, TaxId = ********, Status = Closed, Credi...", forAnn.getString("DiffHighlights"));
        // TaxId is masked even for ann, who has full access.
        assertEquals("********", forAnn.getDocument("NewRecord").getString("TaxId"));
        assertEquals(false, forAnn.getBoolean("HasApproval"));

        Document forBob = detail("bob", bobsUpdate);

        // bob lacks full access (see isFullAuditSecurityAccess below), so CreditLimit is left out
        // of his highlights and of his NewRecord.
        assertEquals("Account = A-101, TaxId = ********, Status = Closed", forBob.getString("DiffHighlightsAll"));
        assertFalse(forBob.getDocument("NewRecord").containsKey("CreditLimit"));
    }

    @Test
    void detailFormatsNamesCurrenciesRemovedFieldsAndApprovals() throws Exception {
        Document insert = detail("ann", "doc->>'Action' = 'INSERT' and doc->>'nwId' = 'c1'");
        // The NewRecord of an insert carries an Insert key.
        assertTrue(insert.getDocument("NewRecord").containsKey("Insert"));
        assertTrue(insert.getString("DiffHighlightsAll").startsWith("Account = A-100, "));
        // Currency amounts are shown with two decimals and their currency code.
        assertTrue(insert.getString("DiffHighlightsAll").contains("Balance = 12.50 USD"));
        assertTrue(insert.getString("DiffHighlightsAll").contains("CustomerName = Acme Ltd"));

        // A field that the change removed is shown as "< removed >".
        assertEquals("Region = West, Notes = < removed >", detail("ann", "doc->>'Notes' = 'second'").getString("DiffHighlightsAll"));

        Document approval = detail("ann", "doc->>'nwCreatedByUser' = 'carl'");
        assertEquals("Status = Review", approval.getString("DiffHighlightsAll"));
        // Only carl's row carries an approval, with its ID AP-7.
        assertEquals(true, approval.getBoolean("HasApproval"));
        assertEquals("AP-7", approval.getString("ApprovalID"));
    }

    @Test
    void accessIsRefusedAsTheSecurityRulesSay() throws Exception {
        // All four contexts are closed by the try-with-resources, even when an assertion fails.
        try (NwContext ann = Seed.context("demo", "ann"); NwContext bob = Seed.context("demo", "bob");
             NwContext carl = Seed.context("demo", "carl"); NwContext dan = Seed.context("demo", "dan")) {
            // The user and the record decide the refusal code: dan and carl are refused on c1, and
            // bob may see c1 but not c2.
            assertRefused("AUD-SEC-0001", () -> AuditDiffUtils.checkAllAuditSecurityForSingleRecordFetch(dan, "Customers", "c1"));
            assertRefused("AUD-SEC-0002", () -> AuditDiffUtils.checkAllAuditSecurityForSingleRecordFetch(carl, "Customers", "c1"));
            assertDoesNotThrow(() -> AuditDiffUtils.checkAllAuditSecurityForSingleRecordFetch(bob, "Customers", "c1"));
            assertRefused("AUD-SEC-0003", () -> AuditDiffUtils.checkAllAuditSecurityForSingleRecordFetch(bob, "Customers", "c2"));
            assertDoesNotThrow(() -> AuditDiffUtils.checkAllAuditSecurityForSingleRecordFetch(ann, "Customers", "c2"));
            // ann is refused on these two tables even though she has full access on Customers, and
            // each table gives a different code.
            assertRefused("AUD-ERR-0011", () -> AuditDiffUtils.checkHasAnyAuditSecurityAccess(ann, "CustomerContacts"));
            assertRefused("AUD-ERR-0012", () -> AuditDiffUtils.checkHasAnyAuditSecurityAccess(ann, "CustomerReport"));
            assertTrue(AuditDiffUtils.isFullAuditSecurityAccess(ann, "Customers"));
            assertFalse(AuditDiffUtils.isFullAuditSecurityAccess(bob, "Customers"));
        }
    }

    /**
     * Checks only the code prefix; the full message is passed as the failure text.
     */
    private static void assertRefused(String code, org.junit.jupiter.api.function.Executable call) {
        String message = assertThrows(NwException.class, call).getMessage();
        assertTrue(message.startsWith(code), message);
    }

    @Test
    void aFailedDiffIsReportedWithTheRecordsIds() throws Exception {
        try (NwContext ann = Seed.context("demo", "ann")) {
            String error = AuditDiffUtils.logDiffError(ann, new IllegalStateException("broken"), "c1", "a1", "Customers");
            // Only the prefix is asserted; the text after "near " is not fixed by the test.
            assertTrue(error.startsWith("AUD-SYS-0006: The diff of table Customers (nwId c1, AuditNwId a1) could not be generated."
                    + " AUD-SYS-0007: Check the server log near "), error);

            // The fallback record keeps both ids and shows the error text in place of the diff.
            Document shown = AuditDiffUtils.getAuditRecordWhenDiffFails(new Document("nwId", "c1").append("AuditNwId", "a1"), error);
            assertEquals(List.of("c1", "a1", error), List.of(shown.getString("nwId"), shown.getString("AuditNwId"),
                    shown.getString("DiffHighlightsAll")));
            // The error is longer than 60 characters, so DiffHighlights is cut the same way as
            // above to 57 characters plus "...".
            assertEquals(60, shown.getString("DiffHighlights").length());
        }
    }

    @Test
    void earliestNotGeneratedDateIsTheOldestRowWithoutDiff() throws Exception {
        try (NwContext ann = Seed.context("demo", "ann")) {
            // Before any generation no row has a diff, so the earliest date is that of the oldest
            // row.
            assertEquals(Seed.docs(AUDIT, "true").get(0).getString("nwCreatedDate"),
                    AuditDiffUtils.getEarliestNotGeneratedDate(ann, "Customers"));

            generate(Seed.json("audit-filter-generation.json"));

            // After generation every row has a diff, so no date is returned.
            assertNull(AuditDiffUtils.getEarliestNotGeneratedDate(ann, "Customers"));
        }
    }
}
