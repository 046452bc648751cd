/*
 * Changes the state of one offline-queue entry by id. Kind 0 runs the holder's in-flight statement
 * and any other kind its done statement, each inside a dedicated transaction. The shared statement
 * is acquired, bound and executed, and is released only after the transaction has ended.
 */
package data.dao;

import androidx.room.RoomDatabase;

import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.SharedSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * Runs a one-parameter statement for a single id through the offline-queue holder. Kind 0 uses its
 * markInFlightStatement, and any other kind uses its markDoneStatement.
 */
public final class OfflineQueueMarkCallable implements Callable {
    /**
     * 0 means in flight; any other value, not only 1, uses the done statement.
     */
    public final int kind;
    public final OfflineQueueDaoImpl holder;
    public final String id;

    public OfflineQueueMarkCallable(OfflineQueueDaoImpl holder, String id, int callableKind) {
        this.kind = callableKind;
        this.holder = holder;
        this.id = id;
    }

    @Override
    public final Object call() {
        SharedSQLiteStatement sharedStatementPool;
        RoomDatabase database;
        OfflineQueueDaoImpl offlineQueueDao;
        switch (this.kind) {
            case 0:
                OfflineQueueDaoImpl queueDao = this.holder;
                sharedStatementPool = queueDao.markInFlightStatement;
                database = queueDao.database;
                SupportSQLiteStatement statement = sharedStatementPool.acquire();
                // The id fills placeholder 1, the only one. Android's bindString rejects null, so
                // id must be non-null.
                statement.bindString(1, this.id);
                try {
                    database.beginTransaction();
                    try {
                        // The affected-row count is discarded, so an id with no matching row still
                        // completes normally and returns Unit.
                        statement.executeUpdateDelete();
                        database.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        database.endTransaction();
                    }
                } finally {
                    sharedStatementPool.release(statement);
                }
            default:
                offlineQueueDao = this.holder;
                sharedStatementPool = offlineQueueDao.markDoneStatement;
                database = offlineQueueDao.database;
                SupportSQLiteStatement doneStatement = sharedStatementPool.acquire();
                // Uses the same acquire, bind, transaction and release order as kind 0.
                doneStatement.bindString(1, this.id);
                try {
                    database.beginTransaction();
                    try {
                        doneStatement.executeUpdateDelete();
                        database.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        database.endTransaction();
                    }
                } finally {
                    sharedStatementPool.release(doneStatement);
                }
        }
    }
}
