// Stand-in for the sysaza platform's table definition: the table's row of the zone's TableSchemas table, else the
// platform's own definition shipped in platform-tables.json.
package net.sysaza.dataaccess;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class BdmProcessor {

    private static final Map.Entry<String, BdmType> TABLE_SCHEMAS =
            new AbstractMap.SimpleEntry<>("TableSchemas", BdmType.TENANTCORE);

    private static final List<Document> PLATFORM_TABLES = loadPlatformTables();

    private final Document definition;

    private BdmProcessor(Document definition) {
        this.definition = definition;
    }

    private static List<Document> loadPlatformTables() {
        try (InputStream in = BdmProcessor.class.getResourceAsStream("/platform-tables.json")) {
            return Document.parse("{\"tables\":" + new String(in.readAllBytes(), StandardCharsets.UTF_8) + "}")
                    .getDocumentList("tables");
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read platform-tables.json", e);
        }
    }

    public static BdmProcessor createBdmProcessor(NwContext nwCtx, String table) throws NwException {
        try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE);
             NwDbQueryResultSet result = new NwDbQueryStatementLowLevelBuilder(nwCtx, TABLE_SCHEMAS)
                     .setFilterCriteria(new Document("TableSchema", table))
                     .build()
                     .execute(connection)) {
            if (result.hasNext()) {
                return new BdmProcessor(result.next());
            }
        }
        for (Document platformTable : PLATFORM_TABLES) {
            if (table.equals(platformTable.getString("TableSchema"))) {
                return new BdmProcessor(platformTable);
            }
        }
        throw new NwException("No table definition for " + table);
    }

    public String getbdmName() {
        return definition.getString("TableSchema");
    }

    public BdmType getBdmType() {
        return BdmType.valueOf(definition.getString("SchemaCategory").toUpperCase());
    }

    public NwTableType getTableType() {
        return NwTableType.valueOf(definition.getString("TableSchemaType"));
    }

    public String getSecurityGroup() {
        return definition.getString("SecurityGroup");
    }

    /** The table's fields by name. */
    public Map<String, DataDictBuilder> getDictItems() {
        Map<String, DataDictBuilder> items = new LinkedHashMap<>();
        List<Document> fields = definition.getDocumentList("Fields");
        for (Document field : fields == null ? List.<Document>of() : fields) {
            items.put(field.getString("Name"), new DataDictBuilder(field));
        }
        return items;
    }

    /** The table-lookup fields. */
    public List<DataDictBuilder> getTableLookupList() {
        List<DataDictBuilder> lookups = new ArrayList<>();
        for (DataDictBuilder item : getDictItems().values()) {
            if (item.isLookup()) {
                lookups.add(item);
            }
        }
        return lookups;
    }
}
