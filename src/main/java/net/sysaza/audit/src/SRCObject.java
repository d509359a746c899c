package net.sysaza.audit.src;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/** Basic object for use within SecurityReleaseComparison (SRC) */
public class SRCObject {

	private Set<Field> fieldsOfInterest;

	private Set<Subtable> subtablesOfInterest;

	private Document docBefore;

	private Document docAfter;

	/**
	 * Constructor for security table object
	 * <li>Sets fields of interest by name
	 * <li>Sets subtables of interest
	 */
	public SRCObject(NwContext nwCtx, String table, Document docBefore, Document docAfter, Set<String> fieldsToCompare,
			Set<Subtable> subtablesToCompare) throws NwException {
		BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
		this.docBefore = docBefore;
		this.docAfter = docAfter;
		fieldsOfInterest = Field.getFields(bdm, fieldsToCompare);
		// The caller's Subtable objects are kept as they are, and the loop below sets their field
		// lists, so those objects change too.
		subtablesOfInterest = subtablesToCompare;
		// get table name to create sub BDM
		// set subtables fieldnames
		for (Subtable sub : subtablesOfInterest) {
			BdmProcessor subBdm = BdmProcessor.createBdmProcessor(nwCtx, sub.getSubtableName());
			sub.setFieldsInSubtableAutoFromBdm(subBdm);
		}
	}

	/**
	 * Compare object's field of interest's old and new values
	 */
	public List<Document> doCompare() throws NwException {
		// Main, outer list to return
		List<Document> changesToRecord = new ArrayList<>();
		// Inner list
		List<Document> rootFieldChanges = new ArrayList<>();

		// Compare fields, add to rootFieldChanges list if differences
		for (Field fieldObj : fieldsOfInterest) {
			// Document is a Map, so a field missing from either document is read as null and
			// compared like any other value.
			Object valueBefore = docBefore.get(fieldObj.getFieldName());
			Object valueAfter = docAfter.get(fieldObj.getFieldName());
			SRCResult result = Subtable.detectChangedField(fieldObj.getFieldName(), fieldObj.getFieldType(), valueBefore,
					valueAfter);
			// Comparison result
			if (result != null) {
				rootFieldChanges.add(result.toDoc());
			}

		}
		// rootFieldChanges, if there are entries, is added to main list
		if (!rootFieldChanges.isEmpty()) {
			changesToRecord.add(new Document("Fields changed", rootFieldChanges));
		}

		// subtables runs through all contents of each subtable
		for (Subtable subtable : subtablesOfInterest) {
			List<Document> changesToAllRecordsInSubtable = subtable.compareValues(docBefore, docAfter);
			if (!changesToAllRecordsInSubtable.isEmpty()) {
				changesToRecord
						.add(new Document(subtable.getSubtableName() + " subtable changed", changesToAllRecordsInSubtable));
			}
		}
		// An unchanged record gives an empty list, never null. Root field changes come first, then
		// subtables in the set's iteration order.
		return changesToRecord;
	}

}
