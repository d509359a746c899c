package net.sysaza.audit.src;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.audit.AuditDiffDbUtils;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.exceptions.NwAppBdmValidateException;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 *
 * Abstract class representing a supported subtable. Use the subclasses {@link SubtableRF}, {@link SubtablePermsRowAccessRules}, {@link SubtableWorkflowSecurity} and {@link SubtableGeneric} to create objects of this abstract class.
 *
 */
public abstract class Subtable {
	/**
	 * Key of the record list read from each compared document.
	 */
	private String subtableName;
	private Set<Field> fieldsInSubtable;

	// For comparing two values of the same given supported type; null counts as false or ""
	public static SRCResult detectChangedField(String fieldName, DataItemType type, Object valueBefore, Object valueAfter) throws NwException {
		SRCResult result;
		// Nulls are replaced before the instanceof checks, so only a present value of the wrong
		// class throws.
		if (type.equals(DataItemType.TrueFalse)) {
			// turn null to false
			valueBefore = valueBefore != null ? valueBefore : false;
			valueAfter = valueAfter != null ? valueAfter : false;
			if (!(valueBefore instanceof Boolean))
				throw new NwAppBdmValidateException(NwAppBdmValidateException.ErrorCode.INVALID_FIELD_TYPE_BOOLEAN,
						new String[] { String.valueOf(valueBefore), valueBefore.getClass().toString() });
			if (!(valueAfter instanceof Boolean))
				throw new NwAppBdmValidateException(NwAppBdmValidateException.ErrorCode.INVALID_FIELD_TYPE_BOOLEAN,
						new String[] { String.valueOf(valueAfter), valueAfter.getClass().toString() });
			if (valueBefore != valueAfter) {
				result = new SRCResult(fieldName, valueBefore.toString(), valueAfter.toString());
			} else
				result = null;
		} else if (type.equals(DataItemType.Text)) {
			// turn null to ""
			valueBefore = valueBefore != null ? valueBefore : "";
			valueAfter = valueAfter != null ? valueAfter : "";
			if (!(valueBefore instanceof String))
				throw new NwAppBdmValidateException(NwAppBdmValidateException.ErrorCode.INVALID_FIELD_TYPE_STRING,
						new String[] { String.valueOf(valueBefore), valueBefore.getClass().toString() });
			if (!(valueAfter instanceof String))
				throw new NwAppBdmValidateException(NwAppBdmValidateException.ErrorCode.INVALID_FIELD_TYPE_STRING,
						new String[] { String.valueOf(valueAfter), valueAfter.getClass().toString() });
			if (!valueAfter.equals(valueBefore)) {
				result = new SRCResult(fieldName, valueBefore.toString(), valueAfter.toString());
			} else
				result = null;
		} else {
			// Any other type throws even when both values are null or equal, so every field in
			// fieldsInSubtable must be TrueFalse or Text.
			throw new NwAppBdmValidateException(NwAppBdmValidateException.ErrorCode.UNSUPPORTED_FIELD_TYPE,
					new String[] { type.toString() });
		}
		return result;
	}

	public String getSubtableName() {
		return subtableName;
	}

	public Set<Field> getFieldsInSubtable() {
		return fieldsInSubtable;
	}

	public void setFieldsToCompareInSubtableManually(Set<Field> newFields) {
		this.fieldsInSubtable = newFields;
	}

	public void setFieldsInSubtableAutoFromBdm(BdmProcessor subBdm) throws NwException {
		Set<String> subtableFields = new HashSet<>();
		// Work on a copy of the keys so the removals below don't reach the map returned by
		// getDictItems.
		subtableFields.addAll(subBdm.getDictItems().keySet());
		// remove the fields that are not candidates for the field comparison.
		AuditDiffDbUtils.subtableFields.forEach(subtableFields::remove);
		AuditDiffDbUtils.nwFields.forEach(subtableFields::remove);
		this.fieldsInSubtable = Field.getFields(subBdm, subtableFields);
	}

	// Returns an empty list if there are no changes
	public List<Document> compareValues(Document docBefore, Document docAfter) throws NwException {
		List<Document> beforeList = docBefore.getDocumentList(getSubtableName());
		List<Document> afterList = docAfter.getDocumentList(getSubtableName());

		// A missing subtable on one side counts as empty, so every record on the other side shows
		// as added or removed.
		if (beforeList == null)
			beforeList = List.of();
		if (afterList == null)
			afterList = List.of();

		// perform any pre-processing on the subtable data before it gets compared
		preProcessIfRelevant(afterList);

		// map the records of each subtable by their record identifier
		Map<String, Document> beforeRecordMap = generateRecordMap(beforeList);
		Map<String, Document> afterRecordMap = generateRecordMap(afterList);

		Set<String> beforeSet = beforeRecordMap.keySet();
		Set<String> afterSet = afterRecordMap.keySet();

		// find the extra unique after/before ids
		Set<String> onlyBefore = new HashSet<>();
		onlyBefore.addAll(beforeSet);
		onlyBefore.removeAll(afterSet);
		Set<String> onlyAfter = new HashSet<>();
		onlyAfter.addAll(afterSet);
		onlyAfter.removeAll(beforeSet);
		Set<String> both = new HashSet<>();
		both.addAll(beforeSet);
		both.retainAll(afterSet);
		List<Document> changesToAllRecordsInSubtable = new ArrayList<>();
		// Entries are keyed '<id> changed'. Removed entries come before added ones, and each group
		// follows set iteration order, which is unspecified.
		onlyBefore.forEach(t -> changesToAllRecordsInSubtable.add(new Document(t + " changed", "removed")));
		onlyAfter.forEach(t -> changesToAllRecordsInSubtable.add(new Document(t + " changed", "added")));

		// finds the value differences between before/after match ids and adds them to
		// the Document
		for (String recordIdentifierString : both) {
			Document beforeDoc = beforeRecordMap.get(recordIdentifierString);
			Document afterDoc = afterRecordMap.get(recordIdentifierString);
			List<Document> changesToRecordInSubtable = new ArrayList<>();
			// Read only after preProcessIfRelevant, which may replace it. It must be non-null
			// here, so set it first through setFieldsInSubtableAutoFromBdm or
			// setFieldsToCompareInSubtableManually.
			Set<Field> subFields = getFieldsInSubtable();
			for (Field subField : subFields) {
				// Id fields already went into the record key and are left out of the value
				// comparison.
				if (!isIdField(subField.getFieldName())) {
					Object valueBefore = beforeDoc.get(subField.getFieldName());
					Object valueAfter = afterDoc.get(subField.getFieldName());
					SRCResult result = detectChangedField(subField.getFieldName(), subField.getFieldType(),
							valueBefore, valueAfter);
					if (result != null) {
						changesToRecordInSubtable.add(result.toDoc());
					}
				}
			}
			// A matched pair whose compared fields all agree adds no entry.
			if (!changesToRecordInSubtable.isEmpty())
				changesToAllRecordsInSubtable.add(
						new Document(recordIdentifierString + " changed", changesToRecordInSubtable));
		}

		// perform any post-processing of records if relevant for the specific subtable
		// in question.
		checkForNestedProfileChanges(changesToAllRecordsInSubtable);

		return changesToAllRecordsInSubtable;
	}

	// Performs any post-processing of records if relevant for the specific subtable
	// in question. This method will be overwritten by a child class if the
	// functionality is required, else has an empty implementation for most
	// subtables (like RF)
	protected abstract void checkForNestedProfileChanges(List<Document> changesToAllRecordsInSubtable);

	// Performs any pre-processing on the subtable data before it gets compared.
	// Child classes that need none leave it empty (like RF); others collect the
	// referenced nested profiles or set fieldsInSubtable manually, e.g. see
	// SubtablePermsRowAccessRules
	protected abstract void preProcessIfRelevant(List<Document> afterSubtableRecords);

	// Uses the primary id fields to create a record identifier, to then place each
	// record into a HashMap.
	public abstract Map<String, Document> generateRecordMap(List<Document> subtableRecords) throws NwException;

	/**
	 * Fields reported true here are skipped by the value comparison in compareValues.
	 */
	public abstract boolean isIdField(String fieldName);

	public Subtable(String subtableName) {
		this.subtableName = subtableName;
	}
}
