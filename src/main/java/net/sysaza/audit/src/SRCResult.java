package net.sysaza.audit.src;

import org.bson.Document;

/** A field whose value differs between the from zone and the to zone, for use within SecurityReleaseComparison (SRC) */
public class SRCResult {

	private String fieldName;

	private String valueBefore;

	private String valueAfter;

	public SRCResult(String fieldName, String valueBefore, String valueAfter) {
		this.fieldName = fieldName;
		this.valueBefore = valueBefore;
		this.valueAfter = valueAfter;
	}

	/**
	 * The change as one Document: {"<field> changed": {"From": before, "To": after}}
	 */
	public Document toDoc() {
		return new Document(fieldName + " changed", new Document("From", valueBefore).append("To", valueAfter));
	}
}
