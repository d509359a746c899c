package net.sysaza.audit.src;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 *
 * Subtable: Perms.WorkflowSecurity
 *
 */
public class SubtableWorkflowSecurity extends Subtable {
	private static String wfRfProfile = "WorkflowRestrictedFieldProfile";
	private List<String> idFields = List.of("WorkflowDefinition", "WorkflowTypeNameLookup", "WorkflowFromState", "WorkflowFromStateType");
	private List<String> orFields = List.of("AllowDelete", "AllowUpdate", "AllowRead", wfRfProfile);
	private String restrictedFieldProfileAppliesIfCheckedField = "AllowUpdate";
	/**
	 * Filled from every after list this instance sees and never cleared, so profiles from earlier
	 * compareValues calls stay counted.
	 */
	private Set<String> restrictedFieldProfilesUsed = new HashSet<>();
	private Map<String, List<Document>> restrictedFieldProfilesChanged;

	public List<String> getPrimaryIdFields() {
		return idFields;
	}

	/**
	 * wfRfChanges maps a profile name to its change documents. The map is kept as given, not
	 * copied.
	 */
	public SubtableWorkflowSecurity(Map<String, List<Document>> wfRfChanges) {
		super("WorkflowAccessRules");
		this.restrictedFieldProfilesChanged = wfRfChanges;
	}

	@Override
	public boolean isIdField(String fieldName) {
		return idFields.contains(fieldName);
	}

	@Override
	protected void checkForNestedProfileChanges(List<Document> changesToAllRecordsInSubtable) {
		List<Document> changesToNestedProfilesMentionedInSubtable = new ArrayList<>();

		// for each nested profile changed, if it is being referenced by the WF Subtable, then add its changes to the
		// resultant document
		for (String profile : restrictedFieldProfilesUsed) {
			if (this.restrictedFieldProfilesChanged.containsKey(profile)) {
				changesToNestedProfilesMentionedInSubtable.add(new Document(profile + " changed", this.restrictedFieldProfilesChanged.get(profile)));
			}
		}
		// Adds at most one entry, holding one '<profile> changed' document per referenced profile
		// that changed.
		if (!changesToNestedProfilesMentionedInSubtable.isEmpty())
			changesToAllRecordsInSubtable.add(
					new Document("Referenced " + wfRfProfile + " changed", changesToNestedProfilesMentionedInSubtable));

	}

	@Override
	protected void preProcessIfRelevant(List<Document> afterSubtableRecords) {
		// Only the after list is scanned, so a profile referenced only before the change is not
		// reported.
		for (Document subtableRecord: afterSubtableRecords) {
			// only records with 'AllowUpdate' checked True count their WF RF profile reference; a missing value counts as false
			if (Boolean.TRUE.equals(subtableRecord.getBoolean(this.restrictedFieldProfileAppliesIfCheckedField))) {
				this.restrictedFieldProfilesUsed.add(subtableRecord.getString(SubtableWorkflowSecurity.wfRfProfile));
			}
		}
	}

	@Override
	public Map<String, Document> generateRecordMap(List<Document> subtableRecords) throws NwException {
		// input each subtable record into the record map, using each of the field contents of the subtableRecord to construct the identifying 'key' of the record.
		Map<String, Document> recordMap = new HashMap<>();
		for (Document subtableRecord : subtableRecords) {
			String key = "";
			for (String s : idFields) {
				if (subtableRecord.get(s) != null) {
					key += subtableRecord.get(s).toString() + " ";
				}
			}
			// If there is a key already in the map of the same name, then merge the record into the first one: boolean orFields are ORed and differing string orFields are joined.
			if (!recordMap.containsKey(key)) {
				recordMap.put(key, subtableRecord);
			} else {
				// Merging writes into the first record, a document from the caller's list.
				Document firstRecord = recordMap.get(key);
				Document secondRecord = subtableRecord;

				for (String orField: orFields) {
					// A first value that is missing, or is neither Boolean nor String, is left as
					// is, and the second record's value is dropped.
					if (firstRecord.get(orField) instanceof Boolean) {
						boolean bool1 = firstRecord.getBoolean(orField);
						boolean bool2 = Boolean.TRUE.equals(secondRecord.getBoolean(orField)); // a missing value counts as false
						firstRecord.put(orField, bool1 || bool2);
					} else if (firstRecord.get(orField) instanceof String) {
						String string1 = firstRecord.getString(orField);
						String string2 = secondRecord.getString(orField);
						// A null second value is joined as 'null'. Merges chain: 'P1', 'P2', 'P1'
						// give 'P1, P2, P1'.
						if (!string1.equals(string2)) {
							firstRecord.put(orField, (string1 + ", " + string2));
						}
					}
				}
			}
		}
		return recordMap;
	}
}
