package net.sysaza.audit.src;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.audit.NwSysAuditException;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 *
 * Subtable: Perms.RowAccessRules
 *
 */
public class SubtablePermsRowAccessRules extends Subtable {
	private static String securityGroup = "SecurityGroup";
	private static String tableSchema = "TableSchema";
	private static String group = "RowSecurityGroup";
	private static String tableLookupFilterField = "TableLookupFilterField";
	private static String filterFieldChameleon = "FilterFieldChameleon";
	private static String filterValueChameleon = "FilterValueChameleon";
	private static String exclusive = "Exclusive";
	private static String systemValue = "SystemValue";
	private static String andRule = "AndRule";
	/**
	 * The order of this list fixes the order of parts in the record key, so reordering it changes
	 * every key.
	 */
	private List<String> idFields = List.of(securityGroup, tableSchema, group, tableLookupFilterField,
											filterFieldChameleon, filterValueChameleon, exclusive, systemValue, andRule);
	private List<String> orFields = List.of("AllowDelete", "AllowUpdate", "AllowRead", "AllowInsert");

	public List<String> getPrimaryIdFields() {
		return idFields;
	}

	public SubtablePermsRowAccessRules() {
		// Key under which the rule list is read from the compared documents.
		super("AccessRules");
	}

	@Override
	public boolean isIdField(String fieldName) {
		return idFields.contains(fieldName);
	}

	@Override
	protected void checkForNestedProfileChanges(List<Document> changesToAllRecordsInSubtable) {
		// this subtable doesn't require checking any nested profiles
	}

	/**
	 * Ignores the records and fixes the compared fields to the four Allow flags, replacing any set
	 * earlier.
	 */
	@Override
	protected void preProcessIfRelevant(List<Document> afterSubtableRecords) {
		// Pre-process, that sets the fields to compare manually instead of from the BDM
		this.setFieldsToCompareInSubtableManually(Set.of(
				new Field("AllowRead", DataItemType.TrueFalse),
				new Field("AllowDelete", DataItemType.TrueFalse),
				new Field("AllowUpdate", DataItemType.TrueFalse),
				new Field("AllowInsert", DataItemType.TrueFalse)
		));
	}

	@Override
	public Map<String, Document> generateRecordMap(List<Document> subtableRecords) throws NwException {
		// input each subtable record into the record map, using each of the field contents of the subtableRecord to construct the identifying 'key' of the record.
		Map<String, Document> recordMap = new HashMap<>();
		// Fresh on each call, so the before and after lists are numbered separately in list order.
		// The second record with group 'Sales' becomes 'Group Sales row 2'.
		Map<String, Integer> usedGroupNames = new HashMap<>();
		for (Document subtableRecord : subtableRecords) {
			// Each kept part is followed by a space. For example, SecurityGroup 'Admins' with
			// Exclusive true gives 'Admins true '.
			String key = "";
			for (String s : idFields) {
				if (subtableRecord.get(s) != null) {
					// A false boolean and a missing field both add nothing, so they give the same
					// key.
					String newKey = subtableRecord.get(s).toString();

					// skip TableSchema when a SecurityGroup is set, and skip boolean fields that are false
					if ((s.equals(tableSchema) && subtableRecord.get(securityGroup) != null) ||
							(subtableRecord.get(s) instanceof Boolean && !(subtableRecord.getBoolean(s)))) {
						continue;
					}

					// If the identifying field is one of the below fields, then calculate the specific 'key' for this part of the rule.
					if (s.equals(group)) {
						// if the RowSecurityGroup (i.e. 'group') repeats itself, append the 'rowNumber' to it
						newKey = "Group " + calculateNewKeyForGroup(s, subtableRecord, usedGroupNames, newKey);
					} else if (s.equals(filterValueChameleon)) {
						// if the FilterValueChameleon value is a list, then write its items separated by spaces e.g. " 1 2" instead of "[1,2]"
						Object filterObj = subtableRecord.getDocument(s).get("dataItemValue");
						// getDocument above throws if the field holds another type. A null
						// dataItemValue still adds a lone space to the key.
						if (filterObj == null) {
							newKey = "";
						} else if (filterObj instanceof Iterable) {
							String multiSelectKey = "";
							for (Object filterObjInList : (Iterable<?>) filterObj) {
								multiSelectKey += " " + filterObjInList.toString();
							}
							newKey = multiSelectKey;
						} else {
							newKey = filterObj.toString();
						}
					}

					// add to the identifying 'key' which is going to map the record in the after subtable to a record in the before subtable
					key += newKey + " ";
				}
			}
			addToRecordMap(subtableRecord, key, recordMap);
		}
		return recordMap;
	}

	// if the RowSecurityGroup (i.e. 'group') repeats itself, append the 'rowNumber' to it
	private static String calculateNewKeyForGroup(String s, Document subtableRecord, Map<String, Integer> usedGroupNames, String newKey) {
		// getString throws if RowSecurityGroup isn't a String. The first occurrence keeps the
		// plain name, and later ones count up from row 2.
		if (usedGroupNames.containsKey(subtableRecord.getString(s))) {
			int rowNumber = usedGroupNames.get(newKey) + 1;
			usedGroupNames.put(newKey, rowNumber);
			newKey += " row " + rowNumber;
		} else {
			usedGroupNames.put(newKey, 1);
		}
		return newKey;
	}

	// Adds the second Document (subtableRecord) to the record map, working out what to do when the 'key' is the same for both.
	// Records with the same key are merged by placing an OR between their AllowRead, AllowInsert, AllowUpdate, AllowDelete fields.
	private void addToRecordMap(Document subtableRecord, String key, Map<String, Document> recordMap) throws NwException {
		if (!recordMap.containsKey(key)) {
			recordMap.put(key, subtableRecord);
		} else {
			// The merge writes into the record already in the map, which is a document from the
			// caller's list, so the input documents change.
			Document firstRecord = recordMap.get(key);
			Document secondRecord = subtableRecord;
			for (String orField: orFields) {
				// a missing value counts as false
				if (firstRecord.get(orField) == null || firstRecord.get(orField) instanceof Boolean) {
					boolean bool1 = Boolean.TRUE.equals(firstRecord.getBoolean(orField));
					boolean bool2 = Boolean.TRUE.equals(secondRecord.getBoolean(orField));
					firstRecord.put(orField, bool1 || bool2);
				}
				else {
					throw new NwSysAuditException(NwSysAuditException.ErrorCode.SRC_OR_ON_NON_BOOLEAN, orField, firstRecord.get(orField).getClass().toString());
				}
			}
		}
	}

}
