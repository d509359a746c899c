// Stand-in for the sysaza platform's masking of fields of type Encrypted.
package net.sysaza.dataaccess;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.nwcontext.NwContext;

import org.bson.Document;

public class EncryptedFieldsUtils {

    private static final String MASK = "********";

    private EncryptedFieldsUtils() {
    }

    private static List<String> encryptedFields(BdmProcessor bdm) {
        List<String> names = new ArrayList<>();
        for (DataDictBuilder item : bdm.getDictItems().values()) {
            if ("Encrypted".equals(item.getType())) {
                names.add(item.getName());
            }
        }
        return names;
    }

    public static void maskSecureFields(NwContext nwCtx, BdmProcessor bdm, Document doc) {
        for (String field : encryptedFields(bdm)) {
            doc.computeIfPresent(field, (k, v) -> MASK);
        }
    }

    /** Masks both records; a changed value is masked differently in the old record so that the change still shows. */
    public static void maskAndCompareSecureFieldsForAudit(BdmProcessor bdm, Document oldRecord, Document newRecord,
                                                          boolean hideStorageFields) {
        for (String field : encryptedFields(bdm)) {
            boolean changed = oldRecord.get(field) != null && newRecord.get(field) != null
                    && !oldRecord.get(field).equals(newRecord.get(field));
            oldRecord.computeIfPresent(field, (k, v) -> changed ? MASK + "`" : MASK);
            newRecord.computeIfPresent(field, (k, v) -> MASK);
        }
    }
}
