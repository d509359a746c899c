/*
 * Tests switching off a table's audit trigger for bulk work, through the AuditDisableUtilsService
 * implementation found by ServiceLoader, and the record counts of AuditBulkUtils. disableAudit
 * returns an AutoCloseable that drops the triggers when it is obtained and puts them back on
 * close; the tests read information_schema.triggers to see this. The bulk variant also writes
 * audit rows for the records matching a filter, once on open and once on close, and refuses on
 * close when the count of matching records has changed. Each test reseeds demo and works in ann's
 * context, which is closed afterwards.
 */
package net.sysaza.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.AuditDisableUtilsService;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AuditDisableUtilsTest {

    /**
     * The action statement that information_schema reports for the audit trigger.
     */
    private static final List<String> AUDIT_TRIGGER = List.of("EXECUTE FUNCTION auditfunction()");
    /**
     * This filter matches exactly one customer, as bulkAuditBefore's count of 1 shows below.
     */
    private static final Document CLOSED = new Document("Status", "Closed");

    /**
     * orElseThrow makes every test fail at construction when no provider is registered.
     */
    private final AuditDisableUtilsService service =
            ServiceLoader.load(AuditDisableUtilsService.class).findFirst().orElseThrow();
    /**
     * Set fresh for each test and closed in close().
     */
    private NwContext ctx;

    @BeforeEach
    void seed() throws Exception {
        Seed.apply("demo.sql");
        ctx = Seed.context("demo", "ann");
    }

    @AfterEach
    void close() {
        ctx.close();
    }

    /**
     * DISTINCT is needed because information_schema.triggers lists one row per event of the same
     * trigger; the table name is the lower-case SQL name.
     */
    private static List<String> triggers(String table) throws Exception {
        return Seed.column("select distinct action_statement from information_schema.triggers"
                + " where event_object_schema = 'demo' and event_object_table = '" + table + "'");
    }

    private static int auditRows() throws Exception {
        return Seed.docs("demo.customers_audit", "true").size();
    }

    private static void updateCustomers(String change) throws Exception {
        // The jsonb || operator merges the given keys into doc for every customer row.
        Seed.sql("update demo.customers set doc = doc || '" + change + "'");
    }

    @Test
    void disableAuditDropsTheTriggerWhileOpenAndRestoresItOnClose() throws Exception {
        int before = auditRows();
        // While the handle is open, the trigger is gone and an update writes no audit row.
        try (AutoCloseable off = service.disableAudit(ctx, "Customers", false)) {
            assertEquals(List.of(), triggers("customers"));
            updateCustomers("{\"Notes\": \"bulk\"}");
            assertEquals(before, auditRows());
        }
        // Closing puts the trigger back, and the next update is audited again, adding one row.
        assertEquals(AUDIT_TRIGGER, triggers("customers"));
        updateCustomers("{\"Notes\": \"after\"}");
        assertEquals(before + 1, auditRows());

        // The set form drops the triggers of every named table and restores all of them on close.
        try (AutoCloseable off = service.disableAudit(ctx, Set.of("Customers", "Currencies"), false)) {
            assertEquals(List.of(), triggers("customers"));
            assertEquals(List.of(), triggers("currencies"));
        }
        assertEquals(AUDIT_TRIGGER, triggers("customers"));
        assertEquals(AUDIT_TRIGGER, triggers("currencies"));
    }

    @Test
    void auditIsKeptWhenRequiredOrWithoutTriggerAndAForeignTriggerIsRefused() throws Exception {
        // With the third argument true, the trigger is left in place.
        try (AutoCloseable kept = service.disableAudit(ctx, "Customers", true)) {
            assertEquals(AUDIT_TRIGGER, triggers("customers"));
        }
        // A table without an audit trigger is accepted and gets no trigger on close either.
        try (AutoCloseable none = service.disableAudit(ctx, "AuditFilterGeneration", false)) {
            assertEquals(List.of(), triggers("auditfiltergeneration"));
        }
        assertEquals(List.of(), triggers("auditfiltergeneration"));

        // A trigger that is not the audit trigger makes disableAudit refuse the table with
        // AUD-BULK-0002.
        Seed.sql("create function demo.touch() returns trigger language plpgsql as $$ begin return new; end $$",
                "create trigger touch before update on demo.auditfiltergeneration for each row execute function demo.touch()");
        String message = assertThrows(NwException.class,
                () -> service.disableAudit(ctx, "AuditFilterGeneration", false)).getMessage();
        assertTrue(message.startsWith("AUD-BULK-0002"), message);

        // a refused later table of a set gives back the triggers already dropped
        message = assertThrows(NwException.class, () -> service.disableAudit(ctx,
                new LinkedHashSet<>(List.of("Customers", "AuditFilterGeneration")), false)).getMessage();
        assertTrue(message.startsWith("AUD-BULK-0002"), message);
        assertEquals(AUDIT_TRIGGER, triggers("customers"));
    }

    @Test
    void bulkAuditCapturesTheMatchingRecordsOnOpenAndOnClose() throws Exception {
        int before = auditRows();
        // On open, the one Closed customer is captured as an audit row while the trigger is
        // dropped.
        try (AutoCloseable off = service.disableAuditAndAutoProcessBulkAudit(ctx, "Customers", CLOSED, false)) {
            assertEquals(before + 1, auditRows());
            assertEquals(List.of(), triggers("customers"));
        }
        List<Document> captured = Seed.docs("demo.customers_audit", "true");
        // Closing captures the matching record again, for two new rows in all.
        assertEquals(before + 2, captured.size());
        Document last = captured.get(captured.size() - 1);
        // The last captured row is an UPDATE of c1 written under ann.
        assertEquals(List.of("UPDATE", "c1", "ann"),
                List.of(last.getString("Action"), last.getString("nwId"), last.getString("nwCreatedByUser")));
        assertEquals(AUDIT_TRIGGER, triggers("customers"));

        // Reopening every customer inside the block leaves no Closed record, so close finds a
        // different count and throws.
        String message = assertThrows(NwException.class, () -> {
            try (AutoCloseable off = service.disableAuditAndAutoProcessBulkAudit(ctx, "Customers", CLOSED, false)) {
                updateCustomers("{\"Status\": \"Open\"}");
            }
        }).getMessage();
        assertTrue(message.startsWith("AUD-BULK-0001"), message);
        // The trigger is restored even though close failed.
        assertEquals(AUDIT_TRIGGER, triggers("customers"));
    }

    @Test
    void bulkAuditUtilsCountAndCheckTheCapturedRecords() throws Exception {
        // Returns the number of records matching the filter.
        long count = AuditBulkUtils.bulkAuditBefore(ctx, "Customers", CLOSED);

        assertEquals(1, count);
        // The same count as before passes without an error.
        AuditBulkUtils.bulkAuditAfter(ctx, "Customers", CLOSED, 1);
        updateCustomers("{\"Status\": \"Open\"}");
        String message = assertThrows(NwException.class,
                () -> AuditBulkUtils.bulkAuditAfter(ctx, "Customers", CLOSED, 1)).getMessage();
        // The message gives both counts: 1 before and 0 after.
        assertTrue(message.startsWith("AUD-BULK-0001: The bulk audit of table Customers captured 1 records before and 0 after"), message);
        // An empty filter on CustomerReport counts 0 and does not throw.
        assertEquals(0, AuditBulkUtils.bulkAuditBefore(ctx, "CustomerReport", new Document()));
    }
}
