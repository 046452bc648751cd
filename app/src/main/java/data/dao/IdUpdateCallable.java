package data.dao;

import androidx.room.RoomDatabase;

import androidx.sqlite.db.SupportSQLiteStatement;

import impl.DatabaseHolder;

import androidx.room.SharedSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * Runs a one-parameter statement for a single id inside a transaction. Kind 0 uses the holder's
 * deactivateRulePool, and any other kind uses its deleteRulePool.
 */
public final class IdUpdateCallable implements Callable {
    public final int kind;
    public final DatabaseHolder holder;
    public final String id;

    public IdUpdateCallable(DatabaseHolder databaseHolder, String id, int callableKind) {
        this.kind = callableKind;
        this.holder = databaseHolder;
        this.id = id;
    }

    @Override
    public final Object call() {
        SharedSQLiteStatement sharedStatementPool;
        RoomDatabase database;
        DatabaseHolder databaseHolder;
        switch (this.kind) {
            case 0:
                DatabaseHolder databaseHolder2 = this.holder;
                sharedStatementPool = (NotificationRuleQueries) databaseHolder2.deactivateRulePool;
                database = (RoomDatabase) databaseHolder2.database;
                SupportSQLiteStatement statement = sharedStatementPool.acquire();
                // The id fills placeholder 1 and is bound before the transaction opens.
                statement.bindString(1, this.id);
                try {
                    database.beginTransaction();
                    try {
                        // If this throws, the transaction ends without being marked successful and
                        // rolls back.
                        statement.executeUpdateDelete();
                        database.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        database.endTransaction();
                    }
                } finally {
                    // Release sits in the outer finally, so the pooled statement goes back even
                    // when the transaction throws.
                    sharedStatementPool.release(statement);
                }
            default:
                databaseHolder = this.holder;
                sharedStatementPool = (NotificationRuleQueries) databaseHolder.deleteRulePool;
                database = (RoomDatabase) databaseHolder.database;
                SupportSQLiteStatement statement2 = sharedStatementPool.acquire();
                statement2.bindString(1, this.id);
                try {
                    database.beginTransaction();
                    try {
                        statement2.executeUpdateDelete();
                        database.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        database.endTransaction();
                    }
                } finally {
                    sharedStatementPool.release(statement2);
                }
        }
    }
}
