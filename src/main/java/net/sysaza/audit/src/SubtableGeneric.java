package net.sysaza.audit.src;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 *
 * Generic Subtable. Used for subtables such as profile subtables where there is a greater flexibility in:
 * * The identifier columns (idFields) for the subtable record
 * * Can configure checking for nested references to other profiles whose changes might affect the subtable
 *
 */
public class SubtableGeneric extends Subtable {
	private List<String> idFields;
	private boolean checkingNestedProfiles = false;
	private String columnNameOfNestedProfile;
	private Map<String, List<Document>> namesOfAllChangedNestedProfiles;
	private Set<String> namesOfNestedProfilesUsed = new HashSet<>();

	public SubtableGeneric(String subtableName, List<String> idFields, @Nullable String columnNameOfNestedProfile,
						   @Nullable Map<String, List<Document>> namesOfAllChangedNestedProfiles) {
		super(subtableName);
		this.idFields = idFields;
		this.columnNameOfNestedProfile = columnNameOfNestedProfile;
		this.namesOfAllChangedNestedProfiles = namesOfAllChangedNestedProfiles;
		// Checking nested Profiles only occurs when BOTH columnNameOfNestedProfile and namesOfAllChangedNestedProfiles are not null
		if (columnNameOfNestedProfile != null && namesOfAllChangedNestedProfiles != null) {
			checkingNestedProfiles = true;
		}
	}

	@Override
	public boolean isIdField(String fieldName) {
		return idFields.contains(fieldName);
	}

	@Override
	protected void checkForNestedProfileChanges(List<Document> changesToAllRecordsInSubtable) {
		if (checkingNestedProfiles) {
			List<Document> changesToNestedProfilesMentionedInSubtable = new ArrayList<>();
			// for each nested profile changed, if it is being referenced by this Subtable, then add its changes to the
			// resultant document
			for (String profile : namesOfNestedProfilesUsed) {
				if (this.namesOfAllChangedNestedProfiles.containsKey(profile)) {
					changesToNestedProfilesMentionedInSubtable.add(new Document(profile + " changed", this.namesOfAllChangedNestedProfiles.get(profile)));
				}
			}
			if (!changesToNestedProfilesMentionedInSubtable.isEmpty())
				changesToAllRecordsInSubtable.add(
						new Document("Referenced " + columnNameOfNestedProfile + " changed", changesToNestedProfilesMentionedInSubtable));
		}
	}

	@Override
	protected void preProcessIfRelevant(List<Document> afterSubtableRecords) {
		if (checkingNestedProfiles) {
			for (Document subtableRecord: afterSubtableRecords) {
				namesOfNestedProfilesUsed.add(subtableRecord.getString(columnNameOfNestedProfile));
			}
		}
	}

	@Override
	public Map<String, Document> generateRecordMap(List<Document> subtableRecords) throws NwException {
		Map<String, Document> recordMap = new HashMap<>();
		Map<String, Integer> usedKeyNames = new HashMap<>();
		for (Document subtableRecord : subtableRecords) {
			String key = "";
			// generate the 'record identifier' for this record in the subtable for the specific table
			for (String s : idFields) {
				if (subtableRecord.get(s) != null) {
					key += subtableRecord.get(s).toString() + " ";
				}
			}
			// If there is a key already in the map of the same name, then check how many times it has already been used.
			// Store this number in usedKeyNames and concat this number to the end of the 'record identifier'
			if (!recordMap.containsKey(key)) {
				usedKeyNames.put(key, 1);
			} else {
				int rowNumber = usedKeyNames.get(key) + 1;
				usedKeyNames.put(key, rowNumber);
				key += "row " + rowNumber;
			}
			// add this Document - using the 'record identifier' as the key
			recordMap.put(key, subtableRecord);
		}
		return recordMap;
	}
}
