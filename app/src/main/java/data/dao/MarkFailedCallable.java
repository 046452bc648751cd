/*
 * Acquires the holder's shared statement, binds both parameters, and runs it once in a
 * transaction. The statement is handed back whether or not the update succeeds.
 */
package data.dao;

import androidx.room.RoomDatabase;

import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.SharedSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * Runs the holder's markFailedStatement with a nullable value and an id inside one transaction.
 */
public final class MarkFailedCallable implements Callable {
    public final OfflineQueueDaoImpl holder;
    public final String value;
    public final String id;

    public MarkFailedCallable(OfflineQueueDaoImpl holder, String value, String id) {
        this.holder = holder;
        this.value = value;
        this.id = id;
    }

    @Override
    public final Object call() {
        OfflineQueueDaoImpl offlineQueueDao = this.holder;
        SharedSQLiteStatement sharedStatementPool = offlineQueueDao.markFailedStatement;
        RoomDatabase database = offlineQueueDao.database;
        SupportSQLiteStatement statement = sharedStatementPool.acquire();
        // Android's bindString rejects null, so a missing value is bound explicitly as SQL NULL.
        if (this.value == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, this.value);
        }
        // The id goes to position 2, and value must stay at position 1 to match the statement's
        // placeholder order.
        statement.bindString(2, this.id);
        try {
            database.beginTransaction();
            try {
                // The row count is ignored, so an unknown id changes nothing and still returns
                // Unit.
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
