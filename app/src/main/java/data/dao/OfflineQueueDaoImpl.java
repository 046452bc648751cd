/*
 * Keeps a queue of pending operations in the offline_queue table and moves each row through its
 * statuses using Room. Every write goes through CoroutinesRoom.execute with the transaction flag
 * set. pruneDone and enqueue do this in inline callables, and the other writes use
 * MarkFailedCallable, MarkRetryCallable, OfflineQueueMarkCallable or TransactionCallable, which
 * read this object's public fields. Every read builds and binds a RoomSQLiteQuery here, then hands
 * it to OfflineQueueQueryCallable with a kind number. The insert adapter and shared statements are
 * built once in the constructor and reused on every call.
 */
package data.dao;

import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.altenex.app.data.local.dao.OfflineQueueDao;
import com.altenex.app.data.local.entity.OfflineQueueEntity;

import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

/**
 * Room DAO implementation of OfflineQueueDao; its statements are DaoStatement kinds 2 to 7.
 */
public final class OfflineQueueDaoImpl implements OfflineQueueDao {
  public final RoomDatabase database;
  /**
   * Adds one entity per insert. Because of OR IGNORE, a row whose primary key id already exists
   * stays as it is, and the new one is dropped without an error.
   */
  public final EntityInsertionAdapter<OfflineQueueEntity> insertAdapter;
  /**
   * Each of these is acquired before binding and released in a finally block after the transaction
   * ends, either by a callable or by pruneDone. This lets one statement object serve repeated
   * calls.
   */
  public final SharedSQLiteStatement markInFlightStatement;
  public final SharedSQLiteStatement markDoneStatement;
  public final SharedSQLiteStatement markRetryStatement;
  public final SharedSQLiteStatement markFailedStatement;
  public final SharedSQLiteStatement pruneDoneStatement;
  public final SharedSQLiteStatement resetStaleStatement;

  public OfflineQueueDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertAdapter = new EntityInsertionAdapter<OfflineQueueEntity>(database) {
      @Override
      protected String createQuery() {
        return "INSERT OR IGNORE INTO `offline_queue` (`id`,`operationType`,`docType`,`docName`,`payload`,`idempotencyKey`,`retryCount`,`maxRetries`,`nextRetryAt`,`status`,`errorMessage`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Positions 1 to 12 follow the column list in createQuery. docName (4) and errorMessage (11)
      // may be null and then get bindNull, matching the two offline_queue columns created without
      // NOT NULL.
      @Override
      protected void bind(SupportSQLiteStatement statement, OfflineQueueEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getOperationType());
        statement.bindString(3, entity.getDocType());
        if (entity.getDocName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getDocName());
        }
        statement.bindString(5, entity.getPayload());
        statement.bindString(6, entity.getIdempotencyKey());
        statement.bindLong(7, entity.getRetryCount());
        statement.bindLong(8, entity.getMaxRetries());
        statement.bindLong(9, entity.getNextRetryAt());
        statement.bindString(10, entity.getStatus());
        if (entity.getErrorMessage() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getErrorMessage());
        }
        statement.bindLong(12, entity.getCreatedAt());
      }
    };
    this.markInFlightStatement = new DaoStatement(database, 2);
    this.markDoneStatement = new DaoStatement(database, 3);
    this.markRetryStatement = new DaoStatement(database, 4);
    this.markFailedStatement = new DaoStatement(database, 5);
    this.pruneDoneStatement = new DaoStatement(database, 6);
    this.resetStaleStatement = new DaoStatement(database, 7);
  }

  @Override
  public Object enqueue(final OfflineQueueEntity op, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        database.beginTransaction();
        try {
          insertAdapter.insert(op);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object getDue(final long nowMs, final Continuation<? super List<OfflineQueueEntity>> $completion) {
    // Returns at most 50 rows that have status pending and nextRetryAt at or before nowMs, oldest
    // createdAt first. With nowMs 1000, a row due at 1000 is included, while one due at 1001 waits
    // for a later call.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM offline_queue WHERE status = 'pending' AND nextRetryAt <= ? ORDER BY createdAt ASC LIMIT 50", 1);
    _statement.bindLong(1, nowMs);
    // The signal lets a cancelled coroutine cancel the running query, and the transaction flag is
    // false because this call only reads.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new OfflineQueueQueryCallable(this, _statement, 0), $completion);
  }

  @Override
  public Flow<Integer> observePendingCount() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM offline_queue WHERE status IN ('pending', 'in_flight')", 0);
    // The flow runs the count again whenever Room reports a change to offline_queue. Rows in both
    // pending and in_flight status count, so an operation stays counted until it leaves both
    // states.
    return CoroutinesRoom.createFlow(database, false, new String[] {"offline_queue"}, new OfflineQueueQueryCallable(this, _statement, 1));
  }

  @Override
  public Object markInFlight(final String id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new OfflineQueueMarkCallable(this, id, 0), $completion);
  }

  @Override
  public Object markDone(final String id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new OfflineQueueMarkCallable(this, id, 1), $completion);
  }

  @Override
  public Object markFailed(final String id, final String error, final Continuation<? super Unit> $completion) {
    // The callable takes the error before the id, binding error (or NULL) at position 1 and id at
    // position 2.
    return CoroutinesRoom.execute(database, true, new MarkFailedCallable(this, error, id), $completion);
  }

  @Override
  public Object markRetry(final String id, final long nextRetryAt, final String error, final Continuation<? super Unit> $completion) {
    // The arguments are reordered for MarkRetryCallable: nextRetryAt binds to position 1, the
    // nullable error to 2 and id to 3.
    return CoroutinesRoom.execute(database, true, new MarkRetryCallable(this, nextRetryAt, error, id), $completion);
  }

  @Override
  public Object pruneDone(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        // Nothing is bound, so the statement runs as acquired. It is released only after
        // endTransaction, whether or not the change committed.
        final SupportSQLiteStatement _stmt = pruneDoneStatement.acquire();
        try {
          database.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            database.endTransaction();
          }
        } finally {
          pruneDoneStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object findByIdempotencyKey(final String key, final Continuation<? super OfflineQueueEntity> $completion) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM offline_queue WHERE idempotencyKey = ?", 1);
    _statement.bindString(1, key);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new OfflineQueueQueryCallable(this, _statement, 2), $completion);
  }

  @Override
  public Object resetStaleInFlight(final long staleBeforeMs, final Continuation<? super Unit> $completion) {
    // staleBeforeMs is passed to TransactionCallable with kind 1, which runs with the transaction
    // flag set like the other writes.
    return CoroutinesRoom.execute(database, true, new TransactionCallable(1, staleBeforeMs, this), $completion);
  }
}
