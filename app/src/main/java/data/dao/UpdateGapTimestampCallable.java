/*
 * Runs one write that takes a single timestamp against a GapKeywordReminderDaoImpl and returns
 * Unit. Each branch acquires its pooled statement, binds the timestamp at parameter 1, begins a
 * transaction, executes, marks success, ends the transaction, and then releases the statement. If
 * execute throws, endTransaction rolls the write back and the exception reaches the caller.
 */
package data.dao;

import androidx.room.RoomDatabase;

import app.dispatch.GapKeywordReminderDaoImpl;

import java.util.concurrent.Callable;

import kotlin.Unit;

import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Executes a pooled statement with one timestamp inside a transaction; caseIndex 0 uses
 * reactivateDueStatement, any other value pruneOldStatement.
 */
public final class UpdateGapTimestampCallable implements Callable {
   public final int caseIndex;
   /**
    * Supplies both the database and the two pooled statements.
    */
   public final GapKeywordReminderDaoImpl holder;
   /**
    * The same value is bound in both branches; what it is compared against depends on each
    * statement's SQL.
    */
   public final long timestamp;

   public UpdateGapTimestampCallable(GapKeywordReminderDaoImpl holder, long timestamp, int caseIndex) {
      this.caseIndex = caseIndex;
      this.holder = holder;
      this.timestamp = timestamp;
   }

   @Override
   public final Object call() {
      switch (caseIndex) {
         case 0: {
            long timestamp = this.timestamp;
            SharedSQLiteStatement statementPool = this.holder.reactivateDueStatement;
            RoomDatabase db = this.holder.database;
            SupportSQLiteStatement stmt = statementPool.acquire();
            // Bound as a 64-bit long at parameter 1, the statement's only placeholder used here.
            stmt.bindLong(1, timestamp);

            Unit unit;
            try {
               db.beginTransaction();
               try {
                  stmt.execute();
                  // Without this call, endTransaction would roll the write back instead of
                  // committing it.
                  db.setTransactionSuccessful();
                  unit = Unit.INSTANCE;
               } finally {
                  db.endTransaction();
               }
            } finally {
               // Always returns the statement to its pool, even when the transaction failed.
               statementPool.release(stmt);
            }
            return unit;
         }
         // Identical steps to case 0, using pruneOldStatement instead.
         default: {
            long timestamp = this.timestamp;
            SharedSQLiteStatement statementPool = this.holder.pruneOldStatement;
            RoomDatabase db = this.holder.database;
            SupportSQLiteStatement stmt = statementPool.acquire();
            stmt.bindLong(1, timestamp);

            Unit unit;
            try {
               db.beginTransaction();
               try {
                  stmt.execute();
                  db.setTransactionSuccessful();
                  unit = Unit.INSTANCE;
               } finally {
                  db.endTransaction();
               }
            } finally {
               statementPool.release(stmt);
            }
            return unit;
         }
      }
   }
}
