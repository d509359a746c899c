// Stand-in for the sysaza platform's record fetched through NATE.
package net.sysaza.dataaccess.nate;

import org.bson.Document;

public class NateRecord extends Document {

    public NateRecord(Document record) {
        putAll(record);
    }
}
