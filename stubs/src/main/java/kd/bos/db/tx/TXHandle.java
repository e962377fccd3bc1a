// Stand-in for the platform's transaction handle: a JDBC transaction bound to the thread. A
// handle that joined an open transaction shares it; the handle that opened it commits it on close,
// or rolls it back once any sharing handle called markRollback.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.Store;
import kd.bos.exception.KDBizException;

public class TXHandle implements AutoCloseable {

    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private final Connection connection;
    private final boolean owner;
    private final boolean[] rollback;

    private TXHandle(Connection connection, boolean owner, boolean[] rollback) {
        this.connection = connection;
        this.owner = owner;
        this.rollback = rollback;
    }

    static TXHandle open(boolean joinCurrent) {
        TXHandle current = OPEN.get().peek();
        TXHandle handle;
        if (joinCurrent && current != null) {
            handle = new TXHandle(current.connection, false, current.rollback);
        } else {
            try {
                Connection connection = Store.openConnection();
                connection.setAutoCommit(false);
                handle = new TXHandle(connection, true, new boolean[1]);
            } catch (SQLException e) {
                throw new KDBizException("Cannot open a transaction: " + e.getMessage());
            }
        }
        OPEN.get().push(handle);
        return handle;
    }

    /** The connection of the thread's innermost open transaction, or null outside one. */
    public static Connection currentConnection() {
        TXHandle current = OPEN.get().peek();
        return current == null ? null : current.connection;
    }

    public void markRollback() {
        rollback[0] = true;
    }

    @Override
    public void close() {
        OPEN.get().remove(this);
        if (!owner) {
            return;
        }
        try {
            if (rollback[0]) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new KDBizException("Cannot end the transaction: " + e.getMessage());
        } finally {
            try {
                connection.close();
            } catch (SQLException ignored) {
                // the connection is gone either way
            }
        }
    }
}
