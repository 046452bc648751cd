/*
 * Updates a gap keyword reminder through the DAO's pooled statusStatement inside a transaction. It
 * binds id, dismissedReason and status to parameters 1 to 3, executes the statement, and returns
 * Unit. If the statement throws, the transaction rolls back, and the statement is still returned
 * to the pool.
 */
package data.dao;

import androidx.room.RoomDatabase;

import app.dispatch.GapKeywordReminderDaoImpl;

import java.util.concurrent.Callable;

import kotlin.Unit;

import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class UpdateGapStatusCallable implements Callable {
   public final GapKeywordReminderDaoImpl owner;
   public final String id;
   public final String dismissedReason;
   public final String status;

   public UpdateGapStatusCallable(GapKeywordReminderDaoImpl owner, String id, String dismissedReason, String status) {
      this.owner = owner;
      this.id = id;
      this.dismissedReason = dismissedReason;
      this.status = status;
   }

   @Override
   public final Object call() {
      SharedSQLiteStatement statementPool = this.owner.statusStatement;
      RoomDatabase db = this.owner.database;
      SupportSQLiteStatement stmt = statementPool.acquire();
      // id and status are bound with no null branch, so callers must pass non-null values for
      // them.
      stmt.bindString(1, this.id);
      // A null reason is bound as SQL NULL because bindString does not accept null.
      if (this.dismissedReason == null) {
         stmt.bindNull(2);
      } else {
         stmt.bindString(2, this.dismissedReason);
      }

      stmt.bindString(3, this.status);

      Unit unit;
      try {
         db.beginTransaction();
         try {
            stmt.execute();
            // Marking success before endTransaction is what commits the update.
            db.setTransactionSuccessful();
            unit = Unit.INSTANCE;
         } finally {
            db.endTransaction();
         }
      } finally {
         // Runs after the transaction ends, on success or failure, so the pooled statement is
         // always handed back.
         statementPool.release(stmt);
      }
      return unit;
   }
}
