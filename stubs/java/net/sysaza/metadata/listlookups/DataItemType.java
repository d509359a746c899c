// Stand-in for the sysaza platform's field data item types (TableSchemas Fields Type).
package net.sysaza.metadata.listlookups;

public enum DataItemType {
    Text,
    TrueFalse,
    Name,
    Address,
    Currency,
    SchemaList,
    TextEditor,
    Encrypted
}
