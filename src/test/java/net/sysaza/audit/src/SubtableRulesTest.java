/*
 * Unit tests of the comparison rules for Security Release Comparison subtables, run on in-memory
 * documents with no database. Subtable.detectChangedField returns null when two values count as
 * equal and an SRCResult otherwise, and refuses values or types it cannot compare. Generic
 * subtables key their rows by the joined id fields and number repeats. The access rule and
 * workflow rule subtables first merge rows that share a key, combining their flags with OR, and
 * then compare before and after. The workflow rules also list the changes of referenced restricted
 * field profiles.
 */
package net.sysaza.audit.src;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.junit.jupiter.api.Test;

/** The comparison rules of the Security Release Comparison subtables. */
class SubtableRulesTest {

    /**
     * Parses one subtable row from JSON.
     */
    private static Document rule(String json) {
        return Document.parse(json);
    }

    /**
     * Builds a record that holds just the one named subtable.
     */
    private static Document record(String subtable, Document... rows) {
        return new Document(subtable, List.of(rows));
    }

    @Test
    void fieldChangesCountNullAsFalseOrEmptyAndRefuseOtherTypes() throws NwException {
        // For a TrueFalse field null counts as false, and for a Text field null counts as an empty
        // string, so neither pair is a change.
        assertNull(Subtable.detectChangedField("Active", DataItemType.TrueFalse, null, false));
        assertNull(Subtable.detectChangedField("Name", DataItemType.Text, null, ""));
        assertEquals(new Document("Name changed", new Document("From", "a").append("To", "b")),
                Subtable.detectChangedField("Name", DataItemType.Text, "a", "b").toDoc());
        // A non-boolean value for a TrueFalse field is refused with BDM-VAL-0001.
        assertTrue(assertThrows(NwException.class, () -> Subtable.detectChangedField("Active", DataItemType.TrueFalse, "yes", true))
                .getMessage().startsWith("BDM-VAL-0001"));
        // The Name type is refused with BDM-VAL-0003 even when both values are null.
        assertTrue(assertThrows(NwException.class, () -> Subtable.detectChangedField("Who", DataItemType.Name, null, null))
                .getMessage().startsWith("BDM-VAL-0003"));
    }

    @Test
    void genericRecordKeysJoinTheIdFieldsAndNumberRepeats() throws NwException {
        // Rows are keyed by MenuFamily and MenuModule; the other two arguments are null.
        SubtableGeneric menu = new SubtableGeneric("MenuRole", List.of("MenuFamily", "MenuModule"), null, null);

        Map<String, Document> records = menu.generateRecordMap(List.of(
                rule("{\"MenuFamily\": \"Sales\", \"MenuModule\": \"CRM\"}"), rule("{\"MenuFamily\": \"Sales\", \"MenuModule\": \"CRM\"}"),
                rule("{\"MenuFamily\": \"Finance\"}")));

        // Each present id value is followed by a space, so the keys are "Sales CRM " and "Finance
        // " (the missing module adds nothing), and the repeated key gets "row 2" appended.
        assertEquals(Set.of("Sales CRM ", "Sales CRM row 2", "Finance "), records.keySet());
    }

    @Test
    void accessRulesWithTheSameKeyAreMergedWithOr() throws NwException {
        // The four access flags, all false, shared by the rules below.
        String allowNone = "\"AllowRead\": false, \"AllowInsert\": false, \"AllowUpdate\": false, \"AllowDelete\": false";
        Document before = record("AccessRules", rule("{\"SecurityGroup\": \"Sales\", " + allowNone + "}"));
        // TableSchema is left out of the key when a SecurityGroup is set, so both after rules merge into one
        Document after = record("AccessRules",
                rule("{\"SecurityGroup\": \"Sales\", \"TableSchema\": \"Orders\", " + allowNone + "}"),
                rule("{\"SecurityGroup\": \"Sales\", \"TableSchema\": \"Quotes\", " + allowNone.replace("\"AllowUpdate\": false", "\"AllowUpdate\": true") + "}"),
                rule("{\"SecurityGroup\": \"Sales\", \"FilterValueChameleon\": {\"dataItemValue\": [1, 2]}, " + allowNone + "}"));

        // The before record holds one Sales rule with no flags set.
        List<Document> changes = new SubtablePermsRowAccessRules().compareValues(before, after);

        // The rule with filter values 1 and 2 gets its own key and is added; the two TableSchema
        // rules merge into the Sales key, where AllowUpdate becomes false OR true = true.
        assertEquals(List.of(new Document("Sales  1 2  changed", "added"),
                new Document("Sales  changed", List.of(new Document("AllowUpdate changed", new Document("From", "false").append("To", "true"))))),
                changes);
        // Two rules with the same key whose AllowDelete is text rather than a boolean.
        Document notBoolean = record("AccessRules", rule("{\"SecurityGroup\": \"Sales\", \"AllowDelete\": \"yes\"}"),
                rule("{\"SecurityGroup\": \"Sales\", \"AllowDelete\": \"no\"}"));
        // The non-boolean flag is refused with SRC-ERR-0004, which names the field.
        assertTrue(assertThrows(NwException.class, () -> new SubtablePermsRowAccessRules().compareValues(before, notBoolean))
                .getMessage().startsWith("SRC-ERR-0004: Field AllowDelete"));
        // a flag that a merged rule lacks counts as false
        Document missingFlags = record("AccessRules", rule("{\"SecurityGroup\": \"Sales\", " + allowNone + "}"),
                rule("{\"SecurityGroup\": \"Sales\", \"AllowRead\": true}"));
        // AllowRead goes from false to true; the flags that the second rule lacks stay false, so
        // no other change is reported.
        assertEquals(List.of(new Document("Sales  changed", List.of(new Document("AllowRead changed", new Document("From", "false").append("To", "true"))))),
                new SubtablePermsRowAccessRules().compareValues(before, missingFlags));
    }

    @Test
    void workflowRulesMergeAndReferenceRestrictedFieldProfilesOnlyWhereUpdateIsAllowed() throws NwException {
        // Maps each restricted field profile name to its own changes, as the workflow subtable is
        // handed them.
        Map<String, List<Document>> changedProfiles = Map.of(
                "Order Fields", List.of(new Document("Amount changed", "added")),
                "Quote Fields", List.of(new Document("Price changed", "added")));
        SubtableWorkflowSecurity workflow = new SubtableWorkflowSecurity(changedProfiles);
        // Only the profile field is compared, so the merged flags add no changes of their own.
        workflow.setFieldsToCompareInSubtableManually(Set.of(new Field("WorkflowRestrictedFieldProfile", DataItemType.Text)));
        Document before = record("WorkflowAccessRules",
                rule("{\"WorkflowDefinition\": \"Orders\", \"AllowRead\": false, \"AllowUpdate\": true, \"WorkflowRestrictedFieldProfile\": \"Order Fields\"}"));
        // The two Orders rules merge into one row whose profiles are joined as "Order Fields,
        // Quote Fields".
        Document after = record("WorkflowAccessRules",
                rule("{\"WorkflowDefinition\": \"Orders\", \"AllowRead\": false, \"AllowUpdate\": true, \"WorkflowRestrictedFieldProfile\": \"Order Fields\"}"),
                rule("{\"WorkflowDefinition\": \"Orders\", \"AllowRead\": true, \"AllowUpdate\": false, \"WorkflowRestrictedFieldProfile\": \"Quote Fields\"}"));

        List<Document> changes = workflow.compareValues(before, after);

        // Only Order Fields, whose rule allows update, has its changes listed; Quote Fields comes
        // from a rule with AllowUpdate false, so its changes are left out although they are in the
        // map.
        assertEquals(List.of(
                new Document("Orders  changed", List.of(new Document("WorkflowRestrictedFieldProfile changed",
                                new Document("From", "Order Fields").append("To", "Order Fields, Quote Fields")))),
                new Document("Referenced WorkflowRestrictedFieldProfile changed",
                        List.of(new Document("Order Fields changed", changedProfiles.get("Order Fields"))))),
                changes);

        // a flag that a merged rule lacks counts as false
        SubtableWorkflowSecurity readOnly = new SubtableWorkflowSecurity(Map.of());
        // An empty profile map, with only AllowRead compared.
        readOnly.setFieldsToCompareInSubtableManually(Set.of(new Field("AllowRead", DataItemType.TrueFalse)));
        Document missingFlags = record("WorkflowAccessRules",
                rule("{\"WorkflowDefinition\": \"Orders\", \"AllowRead\": false, \"AllowUpdate\": true, \"WorkflowRestrictedFieldProfile\": \"Order Fields\"}"),
                rule("{\"WorkflowDefinition\": \"Orders\", \"AllowRead\": true, \"WorkflowRestrictedFieldProfile\": \"Order Fields\"}"));
        // AllowRead merges from false and true into true; the second rule's missing AllowUpdate
        // counts as false but is not compared here.
        assertEquals(List.of(new Document("Orders  changed", List.of(new Document("AllowRead changed", new Document("From", "false").append("To", "true"))))),
                readOnly.compareValues(before, missingFlags));
    }
}
