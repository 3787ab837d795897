package org.talleto.storage.db.locks.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

import org.springframework.jdbc.core.JdbcTemplate;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.DbService;

/**
 * Native PostgreSQL advisory locks (session locks keyed by {@code hashtext(category), hashtext(key)}), which the
 * program's cluster-wide background tasks hold while they run, and the ones this node holds now.
 */
@RequiredArgsConstructor
public class NativeDbLocksService {

    private final DbService db;
    private final Map<String, LockEntry> heldLocks = new ConcurrentHashMap<>();

    public Collection<LockEntry> getHeldLocks() {
        return List.copyOf(heldLocks.values());
    }

    /**
     * Runs the task holding the lock, waiting while another node or thread holds it. Without the database the task
     * runs unlocked.
     */
    public void runLocked(String category, String key, Runnable task) {
        JdbcTemplate jdbc = db.jdbc();
        if (jdbc == null) {
            task.run();
            return;
        }
        try (Connection connection = jdbc.getDataSource().getConnection()) {
            call(connection, "pg_advisory_lock", category, key);
            Thread thread = Thread.currentThread();
            heldLocks.put(category + "/" + key,
                    new LockEntry(category, key, System.currentTimeMillis(), thread.threadId(),
                            StringUtils.defaultIfEmpty(thread.getName(), thread.toString())));
            try {
                task.run();
            } finally {
                heldLocks.remove(category + "/" + key);
                call(connection, "pg_advisory_unlock", category, key);
            }
        } catch (SQLException e) {
            throw new StorageException("Lock " + category + "/" + key + " failed: " + e.getMessage(), e);
        }
    }

    private static void call(Connection connection, String function, String category, String key) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT " + function + "(hashtext(?), hashtext(?))")) {
            statement.setString(1, category);
            statement.setString(2, key);
            statement.execute();
        }
    }
}
