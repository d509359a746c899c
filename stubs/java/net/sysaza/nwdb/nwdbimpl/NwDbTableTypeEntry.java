// Stand-in for the sysaza platform's table entry: a table name and its BdmType.
package net.sysaza.nwdb.nwdbimpl;

import java.util.AbstractMap;

import net.sysaza.dataaccess.BdmType;

public class NwDbTableTypeEntry extends AbstractMap.SimpleImmutableEntry<String, BdmType> {

    public NwDbTableTypeEntry(String tableName, BdmType tableType) {
        super(tableName, tableType);
    }

    public String getTableName() {
        return getKey();
    }

    public BdmType getTableType() {
        return getValue();
    }
}
