// Stand-in for the sysaza platform's restricted field of a table.
package net.sysaza.authorization;

public class RestrictedField {

    private final String filterDataItemName;

    public RestrictedField(String filterDataItemName) {
        this.filterDataItemName = filterDataItemName;
    }

    public String getFilterDataItemName() {
        return filterDataItemName;
    }
}
