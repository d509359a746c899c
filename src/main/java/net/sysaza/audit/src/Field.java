package net.sysaza.audit.src;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sysaza.audit.NwSysAuditException;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.utilities.exceptions.NwException;

/** Basic field for use within SecurityReleaseComparison (SRC) */
public class Field {

	private String fieldName;

	private DataItemType fieldType;

	/**
	 * Builds the fields for the given names, typed from the BDM dictionary
	 */
	// put inside a set when used
	static Set<Field> getFields(BdmProcessor bdm, Set<String> fieldNames) throws NwException {
		// create set to return
		Set<Field> fields = new HashSet<>();

		// Retrieve fields and their types
		Map<String, DataDictBuilder> dictItems = bdm.getDictItems();

		for (String fieldName : fieldNames) {
			// Check if field even exists
			if (dictItems.get(fieldName) == null) {
				throw new NwSysAuditException(NwSysAuditException.ErrorCode.SRC_FIELD_NOT_IN_BDM, fieldName,
						bdm.getbdmName());
			}
			// Retrieve the field type
			DataItemType type = dictItems.get(fieldName).getDataItemType();
			// Add field to field list
			Field field = new Field(fieldName, type);
			fields.add(field);
		}
		return fields;
	}

	public String getFieldName() {
		return fieldName;
	}

	public DataItemType getFieldType() {
		return fieldType;
	}

	public Field(String fieldName, DataItemType fieldType) {
		this.fieldName = fieldName;
		this.fieldType = fieldType;
	}
}
