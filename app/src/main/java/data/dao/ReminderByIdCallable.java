/*
 * Executes one of the owner's two shared update or delete statements with a single string key
 * bound, inside a transaction, and returns Unit. Each body acquires the statement from its pool,
 * binds the key at position 1, wraps executeUpdateDelete in begin and end transaction, and hands
 * the statement back to the pool in an outer finally.
 */
package data.dao;

import androidx.room.RoomDatabase;

import app.dispatch.GapKeywordReminderDaoImpl;

import java.util.concurrent.Callable;

import kotlin.Unit;

import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.SharedSQLiteStatement;

/**
 * Runs a shared statement bound to a single key inside a transaction;
 * {@code switchIndex} picks which of the owner's statements is used.
 */
public final class ReminderByIdCallable implements Callable {

    public final int switchIndex;
    public final GapKeywordReminderDaoImpl owner;
    /**
     * Bound as argument 1 of whichever statement is chosen; it is the only parameter set.
     */
    public final String key;

    public ReminderByIdCallable(GapKeywordReminderDaoImpl owner, String key, int switchIndex) {
        this.switchIndex = switchIndex;
        this.owner = owner;
        this.key = key;
    }

    @Override
    public final Object call() {
        switch (switchIndex) {
            case 0:
                return doCall0();
            default:
                return doCall1();
        }
    }

    private Unit doCall0() {
        final SharedSQLiteStatement _stmtPool = owner.pool;
        final RoomDatabase _db = owner.database;
        // Acquired and bound before the outer try, so the release in the outer finally covers only
        // the steps from beginTransaction on.
        final SupportSQLiteStatement _stmt = _stmtPool.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, key);
        try {
            _db.beginTransaction();
            try {
                // The affected row count it returns is discarded; the body returns Unit.INSTANCE
                // whether zero or many rows changed.
                _stmt.executeUpdateDelete();
                // If executeUpdateDelete() throws, this is skipped and endTransaction ends the transaction without
                // marking it successful.
                _db.setTransactionSuccessful();
                return Unit.INSTANCE;
            } finally {
                _db.endTransaction();
            }
        } finally {
            _stmtPool.release(_stmt);
        }
    }

    private Unit doCall1() {
        // Differs from doCall0 only in taking otherPool instead of pool.
        final SharedSQLiteStatement _stmtPool = owner.otherPool;
        final RoomDatabase _db = owner.database;
        final SupportSQLiteStatement _stmt = _stmtPool.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, key);
        try {
            _db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                _db.setTransactionSuccessful();
                return Unit.INSTANCE;
            } finally {
                _db.endTransaction();
            }
        } finally {
            _stmtPool.release(_stmt);
        }
    }
}
