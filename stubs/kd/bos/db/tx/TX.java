/*
 * Stand-in for the business platform's transactions and database. The database is the JDBC URL
 * that the system property evp.db.url names, an in-memory H2 database by default; the service's
 * schema (evp-schema.sql) is run on it before its first use. Every statement of a thread runs in
 * the transaction that thread has open, or else on a connection of its own.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TX {
    static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();
    private static final Set<String> SCHEMA_READY = ConcurrentHashMap.newKeySet();

    public static TXHandle requiresNew(String name) {
        try {
            return new TXHandle(open(), CURRENT.get());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Prepares sql, binds params to its placeholders in order and hands the statement to work. */
    public static <T> T execute(String sql, List<Object> params, Work<T> work) {
        TXHandle tx = CURRENT.get();
        try (Connection own = tx == null ? open() : null;
             PreparedStatement statement = (tx == null ? own : tx.connection).prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++)
                statement.setObject(i + 1, params.get(i));
            return work.run(statement);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Connection open() throws SQLException {
        String url = System.getProperty("evp.db.url", "jdbc:h2:mem:evp;DB_CLOSE_DELAY=-1");
        Connection connection = DriverManager.getConnection(url);
        if (!SCHEMA_READY.contains(url)) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("RUNSCRIPT FROM 'classpath:/evp-schema.sql'");
            }
            SCHEMA_READY.add(url);
        }
        return connection;
    }

    public interface Work<T> {
        T run(PreparedStatement statement) throws SQLException;
    }
}
