// Stand-in for the sysaza platform's field definition: a TableSchemas Fields entry {Name, Type, Lookup}.
package net.sysaza.dataaccess.schemavalidate;

import net.sysaza.metadata.listlookups.DataItemType;

import org.bson.Document;

public class DataDictBuilder {

    private final Document field;

    public DataDictBuilder(Document field) {
        this.field = field;
    }

    public String getName() {
        return field.getString("Name");
    }

    public String getType() {
        return field.getString("Type");
    }

    public DataItemType getDataItemType() {
        return DataItemType.valueOf(getType());
    }

    public boolean isLookup() {
        return field.getBoolean("Lookup", false);
    }
}
