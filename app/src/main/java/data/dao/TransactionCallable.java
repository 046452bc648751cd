/*
 * Executes one pooled, single-argument write statement inside a transaction and returns Unit.
 * caseIndex chooses the DAO and the statement: 0 runs deleteOlderStatement on a
 * ChatAuditRuleDaoImpl, and any other value runs resetStaleStatement on an OfflineQueueDaoImpl. In
 * both cases id is bound to the first placeholder. The statement is acquired before the
 * transaction begins and released after it ends, whether it commits or throws.
 */
package data.dao;

import androidx.room.RoomDatabase;

import java.util.concurrent.Callable;

import kotlin.Unit;

import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;
import impl.ChatAuditRuleDaoImpl;

public final class TransactionCallable implements Callable {
   public final int caseIndex;
   /**
    * Holds either DAO; caseIndex decides which cast is applied.
    */
   public final Object owner;
   /**
    * Bound to parameter index 1, since SQLite parameters are 1-based.
    */
   public final long id;

   public TransactionCallable(int caseIndex, long id, Object owner) {
      this.caseIndex = caseIndex;
      this.owner = owner;
      this.id = id;
   }

   @Override
   public final Object call() {
      switch (caseIndex) {
         case 0: {
            long id = this.id;
            // owner must be a ChatAuditRuleDaoImpl here and an OfflineQueueDaoImpl in the default case,
            // or the cast throws.
            SharedSQLiteStatement statementPool = ((ChatAuditRuleDaoImpl) owner).deleteOlderStatement;
            RoomDatabase db = ((ChatAuditRuleDaoImpl) owner).database;
            SupportSQLiteStatement stmt = statementPool.acquire();
            stmt.bindLong(1, id);
            Unit unit;
            try {
               // Only calling setTransactionSuccessful before endTransaction commits the write. If
               // execute throws, endTransaction rolls back and the exception propagates to the
               // caller.
               db.beginTransaction();
               try {
                  stmt.execute();
                  db.setTransactionSuccessful();
                  unit = Unit.INSTANCE;
               } finally {
                  db.endTransaction();
               }
            } finally {
               // Releasing in the outer finally returns the statement to the pool even after a
               // failed transaction, so the next caller can reuse it.
               statementPool.release(stmt);
            }
            return unit;
         }
         // Same sequence as case 0, applied to the offline queue DAO's statement.
         default: {
            long id = this.id;
            SharedSQLiteStatement statementPool = ((OfflineQueueDaoImpl) owner).resetStaleStatement;
            RoomDatabase db = ((OfflineQueueDaoImpl) owner).database;
            SupportSQLiteStatement stmt = statementPool.acquire();
            stmt.bindLong(1, id);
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
