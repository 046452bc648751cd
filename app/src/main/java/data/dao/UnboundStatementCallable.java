/*
 * Runs one of the keyword reminder DAO's two shared statements, pool for kind 0 and otherPool for
 * any other kind, inside its own transaction and returns Unit. Nothing is bound before execution,
 * so these statements run with no parameter values.
 */
package data.dao;

import androidx.room.RoomDatabase;

import app.dispatch.GapKeywordReminderDaoImpl;

import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.SharedSQLiteStatement;


import java.util.concurrent.Callable;

import kotlin.Unit;

public final class UnboundStatementCallable implements Callable {
    /**
     * 0 picks pool; every other value picks otherPool.
     */
    public final int kind;
    public final GapKeywordReminderDaoImpl holder;

    public UnboundStatementCallable(GapKeywordReminderDaoImpl gapKeywordReminderDao, int callableKind) {
        this.kind = callableKind;
        this.holder = gapKeywordReminderDao;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0:
                GapKeywordReminderDaoImpl gapKeywordReminderDao = this.holder;
                SharedSQLiteStatement sharedStatementPool = gapKeywordReminderDao.pool;
                RoomDatabase database = gapKeywordReminderDao.database;
                // The statement is acquired before the transaction and released in the outer
                // finally after it ends, so it returns for reuse even if execution fails.
                SupportSQLiteStatement statement = sharedStatementPool.acquire();
                try {
                    database.beginTransaction();
                    try {
                        // Affects however many rows the statement matches, and the count is
                        // discarded.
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
                GapKeywordReminderDaoImpl dao = this.holder;
                SharedSQLiteStatement otherStatementPool = dao.otherPool;
                RoomDatabase db = dao.database;
                // Follows the same order as kind 0: acquire, begin, execute, mark successful, end,
                // release.
                SupportSQLiteStatement otherStatement = otherStatementPool.acquire();
                try {
                    db.beginTransaction();
                    try {
                        otherStatement.executeUpdateDelete();
                        db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        db.endTransaction();
                    }
                } finally {
                    otherStatementPool.release(otherStatement);
                }
        }
    }
}
