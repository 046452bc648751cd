/*
 * Runs one single-id change on the chat audit rule DAO's database, choosing one of two shared
 * statements by kind. Each call acquires the statement, binds the id and executes it in its own
 * transaction. The transaction ends before the statement is released, and the statement is
 * released even when execution throws.
 */
package data.dao;

import androidx.room.RoomDatabase;

import androidx.sqlite.db.SupportSQLiteStatement;

import impl.ChatAuditRuleDaoImpl;

import androidx.room.SharedSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * Runs a one-parameter statement for a single id inside a transaction. Kind 0 uses the holder's
 * deactivateRuleStatement, and any other kind uses its deleteRuleStatement.
 */
public final class IdUpdateCallable implements Callable {
    /**
     * Only 0 is special; 1 or any other value takes the delete path.
     */
    public final int kind;
    public final ChatAuditRuleDaoImpl holder;
    public final String id;

    public IdUpdateCallable(ChatAuditRuleDaoImpl chatAuditRuleDao, String id, int callableKind) {
        this.kind = callableKind;
        this.holder = chatAuditRuleDao;
        this.id = id;
    }

    @Override
    public final Object call() {
        SharedSQLiteStatement sharedStatementPool;
        RoomDatabase database;
        ChatAuditRuleDaoImpl chatAuditRuleDao;
        switch (this.kind) {
            case 0:
                ChatAuditRuleDaoImpl ruleDao = this.holder;
                sharedStatementPool = ruleDao.deactivateRuleStatement;
                database = ruleDao.database;
                // acquire hands out the holder's compiled statement, which must go back through
                // release in the outer finally so later calls can reuse it.
                SupportSQLiteStatement statement = sharedStatementPool.acquire();
                statement.bindString(1, this.id);
                try {
                    // If executeUpdateDelete throws, setTransactionSuccessful is skipped and
                    // endTransaction rolls the change back. The exception still reaches the caller
                    // once both finally blocks have run.
                    database.beginTransaction();
                    try {
                        statement.executeUpdateDelete();
                        database.setTransactionSuccessful();
                        // The return passes through both finally blocks: first the transaction
                        // ends, then the statement is released.
                        return Unit.INSTANCE;
                    } finally {
                        database.endTransaction();
                    }
                } finally {
                    sharedStatementPool.release(statement);
                }
            default:
                chatAuditRuleDao = this.holder;
                sharedStatementPool = chatAuditRuleDao.deleteRuleStatement;
                database = chatAuditRuleDao.database;
                SupportSQLiteStatement deleteStatement = sharedStatementPool.acquire();
                // Follows the same acquire, bind, transaction and release order as kind 0; only
                // the statement differs.
                deleteStatement.bindString(1, this.id);
                try {
                    database.beginTransaction();
                    try {
                        deleteStatement.executeUpdateDelete();
                        database.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        database.endTransaction();
                    }
                } finally {
                    sharedStatementPool.release(deleteStatement);
                }
        }
    }
}
