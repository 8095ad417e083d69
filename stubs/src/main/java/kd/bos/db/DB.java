// Stand-in for the Kingdee Cosmic platform: raw SQL, handed to one in-memory H2 database for every route.
package kd.bos.db;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.dynamicobject.DataEntityPropertyCollection;
import kd.bos.id.ID;
import kd.bos.orm.DataStore;

/**
 * The database is created at first use from the classpath file {@code /bid-schema.sql}.
 * Statements are auto-committed; a SQLException comes out as an IllegalStateException.
 */
public class DB {

    private static final String URL = "jdbc:h2:mem:kdbos;DB_CLOSE_DELAY=-1";
    private static final String SCHEMA = "/bid-schema.sql";

    /** A delete by a list of the holders' keys: on a table that holds an entry, the rows leave the stored bills too. */
    private static final Pattern DELETE_IN = Pattern.compile("(?is)\\s*delete\\s+from\\s+(\\w+)\\s+where\\s+\\w+\\s+in\\s*\\(([^)]*)\\)\\s*");

    private static Connection connection;

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (SQLException e) {
            throw failed(sql, e);
        }
    }

    public static void execute(DBRoute route, String sql) {
        execute(route, sql, null);
    }

    public static synchronized void execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw failed(sql, e);
        }
        // Only a single delete by a key list reaches DataStore; inserts, updates and executeBatch
        // change the H2 tables alone, so entity services that read DataStore don't see them,
        // unlike the platform, where SQL and entity services work on one database.
        Matcher delete = DELETE_IN.matcher(sql);
        String entry = delete.matches() ? DataEntityPropertyCollection.tableEntry(delete.group(1)) : null;
        if (entry != null) {
            Set<String> holders = new HashSet<>();
            // The keys come from the SQL text, so a delete that binds its keys through ? markers
            // passes "?" rather than the bound values to DataStore.
            for (String pk : delete.group(2).split(",")) {
                holders.add(pk.trim());
            }
            DataStore.deleteEntryRows(entry, holders);
        }
    }

    public static synchronized void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException e) {
            throw failed(sql, e);
        }
    }

    // ---- for the start and for tests ----

    /** Inserts one row; the keys are column names. */
    public static synchronized void insertRow(String table, Map<String, Object> row) {
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (String column : row.keySet()) {
            columns.append(columns.length() == 0 ? "" : ",").append(column);
            marks.append(marks.length() == 0 ? "?" : ",?");
        }
        row.values().forEach(ID::seen);
        String sql = "insert into " + table + "(" + columns + ") values (" + marks + ")";
        execute(null, sql, row.values().toArray());
    }

    /** All rows of a table, ordered by the first column, keyed by lower-case column name. */
    public static synchronized List<Map<String, Object>> rows(String table) {
        return query(null, "select * from " + table + " order by 1", null, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            List<Map<String, Object>> result = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    if (value instanceof Timestamp) {
                        value = new java.util.Date(((Timestamp) value).getTime());
                    }
                    row.put(meta.getColumnLabel(i).toLowerCase(), value);
                }
                result.add(row);
            }
            return result;
        });
    }

    /** The names (lower case, sorted) of the tables of the schema. */
    public static synchronized List<String> tables() {
        try (ResultSet rs = connection().getMetaData().getTables(null, "PUBLIC", "%", new String[] {"TABLE"})) {
            List<String> names = new ArrayList<>();
            while (rs.next()) {
                names.add(rs.getString("TABLE_NAME").toLowerCase());
            }
            names.sort(null);
            return names;
        } catch (SQLException e) {
            throw failed("tables", e);
        }
    }

    /** Drops every table and loads the schema again: an empty database. */
    public static synchronized void reset() {
        if (connection == null) {
            connection();
            return;
        }
        loadSchema();
    }

    // ---- inside ----

    private static Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                try {
                    Class.forName("org.h2.Driver");
                } catch (ClassNotFoundException e) {
                    // left to DriverManager's own lookup
                }
                connection = DriverManager.getConnection(URL);
                loadSchema();
            }
            return connection;
        } catch (SQLException e) {
            throw failed(URL, e);
        }
    }

    private static void loadSchema() {
        String script = readSchema();
        StringBuilder text = new StringBuilder();
        for (String line : script.split("\r?\n")) {
            if (!line.trim().startsWith("--")) {
                text.append(line).append('\n');
            }
        }
        String current = "drop all objects";
        try (Statement st = connection.createStatement()) {
            st.execute(current);
            for (String sql : text.toString().split(";")) {
                current = sql.trim();
                if (!current.isEmpty()) {
                    st.execute(current);
                }
            }
        } catch (SQLException e) {
            throw failed(current, e);
        }
    }

    private static String readSchema() {
        try (InputStream in = DB.class.getResourceAsStream(SCHEMA)) {
            if (in == null) {
                throw new IllegalStateException("schema " + SCHEMA + " is not on the classpath");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + SCHEMA, e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            if (value instanceof java.util.Date && !(value instanceof Timestamp)) {
                value = new Timestamp(((java.util.Date) value).getTime());
            } else if (value instanceof Boolean) {
                value = (Boolean) value ? "1" : "0";
            } else if (value instanceof Character || value instanceof Enum) {
                value = value.toString();
            }
            ps.setObject(i + 1, value);
        }
    }

    private static IllegalStateException failed(String sql, SQLException e) {
        return new IllegalStateException("SQL failed: " + sql + " -- " + e.getMessage(), e);
    }
}
