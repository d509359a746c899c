package net.sysaza.audit;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;

import org.bson.Document;

/** Applies the examples' SQL seeds and reads tables back, for the tests. */
public final class Seed {

    private Seed() {
    }

    /** Runs each statement of examples/FILE on its own, so that each keeps its own transaction. */
    public static void apply(String file) throws Exception {
        // Statements are split on a semicolon that ends a line, so a semicolon in the middle of a
        // line stays inside its statement.
        sql(Files.readString(Path.of("examples", file)).split(";\\s*\n"));
    }

    public static void sql(String... statements) throws Exception {
        try (Connection connection = NwDbJDBCConnection.open(); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                // Chunks made only of "--" comment lines or blanks are skipped, such as the text
                // after the last semicolon.
                if (!sql.replaceAll("(?m)^--.*$", "").isBlank()) {
                    statement.execute(sql);
                }
            }
        }
    }

    /** The first column of a query's rows, as text. */
    public static List<String> column(String query) throws Exception {
        List<String> values = new ArrayList<>();
        try (Connection connection = NwDbJDBCConnection.open(); Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery(query)) {
            while (rows.next()) {
                values.add(rows.getString(1));
            }
        }
        return values;
    }

    /** The docs of a table (zone.table) matching an SQL condition, oldest first. */
    public static List<Document> docs(String table, String condition) throws Exception {
        // The table and condition are pasted into the SQL text as they are. The order compares
        // nwCreatedDate as text, so rows with equal dates come back in no set order.
        return column("select doc::text from " + table + " where " + condition + " order by doc->>'nwCreatedDate'")
                .stream().map(Document::parse).toList();
    }

    public static NwContext context(String zone, String user) throws Exception {
        // The caller owns the returned context and must close it.
        return new NwUserContextBuilder(user).setZone(zone).build();
    }

    public static Document json(String file) throws Exception {
        return Document.parse(Files.readString(Path.of("examples", file)));
    }
}
