package data.dao;

import androidx.room.RoomDatabase;

import app.dispatch.AppDatabaseHolder;

import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.SharedSQLiteStatement;


import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * Executes a pooled statement inside a transaction without binding any values. Kind 0 uses the
 * holder's pool field, and any other kind uses its otherPool field.
 */
public final class TransactionCallable2 implements Callable {
    public final int kind;
    public final AppDatabaseHolder holder;

    public TransactionCallable2(AppDatabaseHolder appDatabaseHolder, int callableKind) {
        this.kind = callableKind;
        this.holder = appDatabaseHolder;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0:
                AppDatabaseHolder appDatabaseHolder = this.holder;
                SharedSQLiteStatement sharedStatementPool = (SharedSQLiteStatement) appDatabaseHolder.pool;
                RoomDatabase database = (RoomDatabase) appDatabaseHolder.database;
                SupportSQLiteStatement statement = sharedStatementPool.acquire();
                // The outer finally returns the statement to its pool even when the transaction
                // fails, and only after endTransaction has run.
                try {
                    database.beginTransaction();
                    try {
                        // A throw here skips setTransactionSuccessful, so endTransaction rolls
                        // back.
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
                AppDatabaseHolder appDatabaseHolder2 = this.holder;
                SharedSQLiteStatement otherStatementPool = (SharedSQLiteStatement) appDatabaseHolder2.otherPool;
                RoomDatabase database2 = (RoomDatabase) appDatabaseHolder2.database;
                SupportSQLiteStatement statement2 = otherStatementPool.acquire();
                try {
                    database2.beginTransaction();
                    try {
                        statement2.executeUpdateDelete();
                        database2.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        database2.endTransaction();
                    }
                } finally {
                    otherStatementPool.release(statement2);
                }
        }
    }
}
