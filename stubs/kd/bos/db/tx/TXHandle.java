/*
 * Stand-in for the business platform's transaction handle: while it is open, its thread's
 * statements run in it. close() rolls back after markRollback(), else it commits.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle {
    final Connection connection;
    private final TXHandle outer;
    private boolean rollback;

    TXHandle(Connection connection, TXHandle outer) throws SQLException {
        connection.setAutoCommit(false);
        this.connection = connection;
        this.outer = outer;
        TX.CURRENT.set(this);
    }

    public void markRollback() {
        rollback = true;
    }

    public void close() {
        TX.CURRENT.set(outer);
        try (Connection closing = connection) {
            if (rollback)
                closing.rollback();
            else
                closing.commit();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
