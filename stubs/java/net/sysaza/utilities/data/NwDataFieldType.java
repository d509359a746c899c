// Stand-in for the sysaza platform's field types of filter field maps.
package net.sysaza.utilities.data;

public enum NwDataFieldType {
    ID,
    TEXT,
    DATETIME
}
