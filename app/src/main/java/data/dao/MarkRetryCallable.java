/*
 * Acquires the shared retry statement and binds all three positions before the transaction starts.
 * The statement is released only after the transaction ends, even when execution throws.
 */
package data.dao;

import androidx.room.RoomDatabase;

import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.SharedSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * Runs the holder's markRetryStatement with three bound values in one transaction and returns
 * Unit.
 */
public final class MarkRetryCallable implements Callable {
    public final OfflineQueueDaoImpl holder;
    /**
     * Bound as a 64-bit integer at position 1, with no unit conversion applied here.
     */
    public final long timestamp;
    public final String first;
    public final String second;

    public MarkRetryCallable(OfflineQueueDaoImpl holder, long timestamp, String first, String second) {
        this.holder = holder;
        this.timestamp = timestamp;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object call() {
        OfflineQueueDaoImpl offlineQueueDao = this.holder;
        SharedSQLiteStatement sharedStatementPool = offlineQueueDao.markRetryStatement;
        RoomDatabase database = offlineQueueDao.database;
        SupportSQLiteStatement statement = sharedStatementPool.acquire();
        statement.bindLong(1, this.timestamp);
        // Only first may be null, and it goes in as SQL NULL because bindString rejects null.
        // second is bound without a check and must be non-null.
        if (this.first == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, this.first);
        }
        statement.bindString(3, this.second);
        try {
            database.beginTransaction();
            try {
                statement.executeUpdateDelete();
                database.setTransactionSuccessful();
                return Unit.INSTANCE;
            } finally {
                database.endTransaction();
            }
        } finally {
            sharedStatementPool.release(statement);
        }
    }
}
