// Stand-in for the platform's database layer (this stand-in's own class): one H2 database, named
// by the system property kd.db.url (an in-memory one by default). The first connection creates
// every table that the entity metadata on the class path defines: t_<entity> with fid and
// f<property> (f<property>id for a reference), t_<entity>_<entry> with fentryid, fid and fseq,
// and t_<entity>_<multi-reference> with fpkid, fid and fbasedataid. Empty text is stored as ' '.
// The database stays open for the life of the process (DB_CLOSE_DELAY=-1), also when it is a file.
package kd.bos.db;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;

public class Store {

    private static final Set<String> READY = new HashSet<>();

    public interface SqlWork<T> {
        T run(Connection connection) throws SQLException;
    }

    /** Opens the store named by kd.db.url once, which creates its tables, as the platform does when it starts. */
    public static void main(String[] args) throws SQLException {
        openConnection().close();
        System.out.println("store ready: " + url());
    }

    public static String url() {
        return System.getProperty("kd.db.url", "jdbc:h2:mem:itc;DB_CLOSE_DELAY=-1");
    }

    public static Connection openConnection() throws SQLException {
        String url = url();
        Connection connection = DriverManager.getConnection(url.contains("DB_CLOSE_DELAY") ? url : url + ";DB_CLOSE_DELAY=-1", "sa", "");
        synchronized (READY) {
            if (READY.add(url)) {
                try {
                    createTables(connection);
                } catch (SQLException | RuntimeException e) {
                    READY.remove(url);
                    throw e;
                }
            }
        }
        return connection;
    }

    /** Runs the work on the thread's transaction, or on a connection of its own that commits at once. */
    public static <T> T execute(SqlWork<T> work) {
        try {
            Connection current = TXHandle.currentConnection();
            if (current != null) {
                return work.run(current);
            }
            try (Connection connection = openConnection()) {
                return work.run(connection);
            }
        } catch (SQLException e) {
            throw new KDBizException("Database error: " + e.getMessage());
        }
    }

    /** Runs a query with parameters; the first row holds the column names in lower case. */
    public static List<Object[]> query(String sql, Object[] params) {
        return execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bind(statement, params);
                try (ResultSet resultSet = statement.executeQuery()) {
                    int count = resultSet.getMetaData().getColumnCount();
                    List<Object[]> rows = new ArrayList<>();
                    Object[] names = new Object[count];
                    for (int i = 0; i < count; i++) {
                        names[i] = resultSet.getMetaData().getColumnLabel(i + 1).toLowerCase();
                    }
                    rows.add(names);
                    while (resultSet.next()) {
                        Object[] row = new Object[count];
                        for (int i = 0; i < count; i++) {
                            row[i] = resultSet.getObject(i + 1);
                        }
                        rows.add(row);
                    }
                    return rows;
                }
            }
        });
    }

    public static int[] executeBatch(String sql, List<Object[]> paramsList) {
        return execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(statement, params);
                    statement.addBatch();
                }
                return statement.executeBatch();
            }
        });
    }

    public static int update(String sql, Object[] params) {
        return execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bind(statement, params);
                return statement.executeUpdate();
            }
        });
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object param = params[i];
            statement.setObject(i + 1, param instanceof java.util.Date && !(param instanceof java.sql.Timestamp)
                    ? new java.sql.Timestamp(((java.util.Date) param).getTime()) : param);
        }
    }

    public static long[] genLongIds(int count) {
        return execute(connection -> {
            long[] ids = new long[count];
            try (Statement statement = connection.createStatement()) {
                for (int i = 0; i < count; i++) {
                    try (ResultSet resultSet = statement.executeQuery("select next value for seq_id")) {
                        resultSet.next();
                        ids[i] = resultSet.getLong(1);
                    }
                }
            }
            return ids;
        });
    }

    private static void createTables(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("create sequence if not exists seq_id start with 1000000000000");
            for (String entity : entityNames()) {
                MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
                if (!"query".equals(type.getKind())) {
                    createTable(statement, type);
                }
            }
        }
    }

    private static void createTable(Statement statement, DynamicObjectType type) throws SQLException {
        String table = type.getAlias();
        String pk = type.getProperty("id").getColumn();
        statement.execute("create table if not exists " + table + " (" + pk + " bigint primary key"
                + (type.getParent() == null ? "" : ", fid bigint default 0 not null") + ")");
        for (IDataEntityProperty item : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) item;
            if (property.isCollection()) {
                createTable(statement, property.getItemType());
            } else if (!"id".equals(property.getName())) {
                statement.execute("alter table " + table + " add column if not exists " + property.getColumn() + " " + columnType(property.getType()));
            }
        }
    }

    private static String columnType(String type) {
        switch (type) {
            case "integer":
                return "int default 0 not null";
            case "long":
            case "ref":
                return "bigint default 0 not null";
            case "decimal":
                return "decimal(23,10) default 0 not null";
            case "date":
                return "timestamp";
            case "boolean":
                return "char(1) default '0' not null";
            default:
                return "varchar default ' ' not null";
        }
    }

    /** The names of all entities with a metadata/<entity>.json file on the class path. */
    private static Set<String> entityNames() {
        Set<String> names = new TreeSet<>();
        try {
            Enumeration<URL> roots = Store.class.getClassLoader().getResources("metadata");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("jar".equals(root.getProtocol())) {
                    Enumeration<JarEntry> entries = ((JarURLConnection) root.openConnection()).getJarFile().entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        if (name.startsWith("metadata/") && name.endsWith(".json")) {
                            names.add(name.substring("metadata/".length(), name.length() - 5));
                        }
                    }
                } else {
                    File[] files = new File(URLDecoder.decode(root.getPath(), StandardCharsets.UTF_8)).listFiles();
                    for (File file : files == null ? new File[0] : files) {
                        if (file.getName().endsWith(".json")) {
                            names.add(file.getName().substring(0, file.getName().length() - 5));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new KDBizException("Cannot list the entity metadata: " + e.getMessage());
        }
        return names;
    }
}
