package net.sysaza.audit.src;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 *
 * Restricted Fields subtable, whose records are identified by a single primary id field.
 *
 */
public class SubtableRF extends Subtable {
	private String primaryIdField;

	public String getPrimaryIdField() {
		return primaryIdField;
	}

	public SubtableRF(String subtableName, String primaryIdField) {
		super(subtableName);
		this.primaryIdField = primaryIdField;
	}

	@Override
	public boolean isIdField(String fieldName) {
		return primaryIdField.equals(fieldName);
	}

	@Override
	protected void checkForNestedProfileChanges(List<Document> changesToAllRecordsInSubtable) {
		// this is not required for RF subtable
	}

	@Override
	protected void preProcessIfRelevant(List<Document> afterSubtableRecords) {
		// this is not required for RF subtable, as we do not need to preprocess the
		// after Subtable records before comparing
	}

	@Override
	public Map<String, Document> generateRecordMap(List<Document> subtableRecords) throws NwException {
		// input each subtable record into the record map, using the RF identifier for the record
		Map<String, Document> recordMap = new HashMap<>();
		for (Document subtableRecord : subtableRecords) {
			String key = subtableRecord.getString(getPrimaryIdField());
			recordMap.putIfAbsent(key, subtableRecord);
		}
		return recordMap;
	}
}
