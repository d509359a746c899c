// Stand-in for the sysaza platform's table types (TableSchemas TableSchemaType).
package net.sysaza.metadata.listlookups;

public enum NwTableType {
    Main,
    Header,
    Detail,
    Settings,
    Sub,
    HeaderDetail,
    LogicBlock,
    Join,
    Component
}
