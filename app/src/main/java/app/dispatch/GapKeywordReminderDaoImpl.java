/*
 * Serves three Room DAO interfaces from one class, with classId deciding which one an instance
 * backs: 7 for data gaps, 8 for keyword entries, and any other value for reminders. The
 * constructor creates only that DAO's insert adapter and pooled statements and leaves the others
 * null, so an instance works only through the interface its classId matches. Reads acquire a
 * RoomSQLiteQuery, bind arguments and pass it to a callable class with an index that picks the
 * read. One-shot reads run through CoroutinesRoom.execute with a cancellation signal, and observed
 * reads run through createFlow, which re-queries whenever a listed table changes. Writes run with
 * Room's transaction flag set.
 */
package app.dispatch;

import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.altenex.app.data.local.dao.DataGapDao;
import com.altenex.app.data.local.dao.KeywordEntryDao;
import com.altenex.app.data.local.dao.ReminderDao;
import com.altenex.app.data.local.entity.DataGapEntity;
import com.altenex.app.data.local.entity.KeywordEntryEntity;
import com.altenex.app.data.local.entity.ReminderEntity;

import data.dao.DataGapQueryCallable;
import data.dao.ReminderByIdCallable;
import data.dao.KeywordListCallable;
import data.dao.KeywordQueryCallable;
import data.dao.DaoStatement;
import data.dao.ReminderQueryCallable;
import data.dao.UnboundStatementCallable;
import data.dao.UpdateGapStatusCallable;
import data.dao.UpdateGapTimestampCallable;

import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

/**
 * Room DAO implementation of DataGapDao (classId 7), KeywordEntryDao (8) and ReminderDao (9) in one
 * class; classId picks the DAO for observePending (shared JVM signature) and what the fields hold.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class GapKeywordReminderDaoImpl implements DataGapDao, KeywordEntryDao, ReminderDao {
  // Fixed at construction; besides the constructor, only observePending reads it, because
  // DataGapDao and ReminderDao both declare that method and one body must serve both.
  public final int classId;
  public final RoomDatabase database;
  // Its entity type follows classId and it is used raw, so an entity of another table fails with a
  // ClassCastException when bind runs.
  public EntityInsertionAdapter insertAdapter;
  /** Keyword: deleteAllServerEntries / deleteAll; reminder: acknowledge / deleteById. */
  public SharedSQLiteStatement pool;
  // For keywords, the unconditional DELETE FROM keyword_entries; for reminders, a DaoStatement
  // built with 9.
  public SharedSQLiteStatement otherPool;
  /** Keyword: softDelete; reminder: deleteDone. */
  public SharedSQLiteStatement thirdPool;
  /** Data gaps: updateStatus, reactivateDue, pruneOld. */
  public SharedSQLiteStatement statusStatement;
  // Set only for classId 7, like statusStatement and pruneOldStatement.
  public SharedSQLiteStatement reactivateDueStatement;
  public SharedSQLiteStatement pruneOldStatement;

  public GapKeywordReminderDaoImpl(RoomDatabase database, int classId) {
    this.classId = classId;
    this.database = database;
    switch (classId) {
      case 7:
        // OR REPLACE makes a uniqueness conflict delete the old row and insert this one, so a
        // repeated gap ends up with all ten columns from the new entity.
        this.insertAdapter = new EntityInsertionAdapter<DataGapEntity>(database) {
          @Override
          protected String createQuery() {
            return "INSERT OR REPLACE INTO `data_gaps` (`id`,`docType`,`docName`,`fieldName`,`description`,`severity`,`status`,`dismissedReason`,`remindAt`,`detectedAt`) VALUES (?,?,?,?,?,?,?,?,?,?)";
          }

          @Override
          protected void bind(SupportSQLiteStatement statement, DataGapEntity entity) {
            // Bind positions are 1-based and follow the column list in createQuery; reordering
            // either side shifts values into the wrong columns.
            statement.bindString(1, entity.getId());
            statement.bindString(2, entity.getDocType());
            statement.bindString(3, entity.getDocName());
            statement.bindString(4, entity.getFieldName());
            statement.bindString(5, entity.getDescription());
            statement.bindString(6, entity.getSeverity());
            statement.bindString(7, entity.getStatus());
            // Only dismissedReason and remindAt get a null check here; the other strings are bound
            // directly.
            if (entity.getDismissedReason() == null) {
              statement.bindNull(8);
            } else {
              statement.bindString(8, entity.getDismissedReason());
            }
            if (entity.getRemindAt() == null) {
              statement.bindNull(9);
            } else {
              statement.bindLong(9, entity.getRemindAt());
            }
            statement.bindLong(10, entity.getDetectedAt());
          }
        };
        // UpdateGapStatusCallable binds id, dismissedReason, status at 1, 2, 3.
        this.statusStatement = new SharedSQLiteStatement(database) {
          @Override
          protected String createQuery() {
            // Numbered parameters let the SQL name status first while id stays at 1. For
            // updateStatus("g1", "dismissed", "dup"), the row with id g1 gets status dismissed and
            // dismissedReason dup.
            return "UPDATE data_gaps SET status = ?3, dismissedReason = ?2 WHERE id = ?1";
          }
        };
        this.reactivateDueStatement = new SharedSQLiteStatement(database) {
          @Override
          protected String createQuery() {
            // Only probe_later gaps whose remindAt is strictly before the bound time return to
            // pending: with remindAt 1000, a time of 1000 leaves the gap alone and 1001
            // reactivates it. Clearing remindAt stops a reactivated gap from matching again.
            return "UPDATE data_gaps SET status = 'pending', remindAt = NULL WHERE status = 'probe_later' AND remindAt IS NOT NULL AND remindAt < ?";
          }
        };
        this.pruneOldStatement = new SharedSQLiteStatement(database) {
          @Override
          protected String createQuery() {
            // Deletes by detection time regardless of status, keeping rows detected exactly at the
            // bound time.
            return "DELETE FROM data_gaps WHERE detectedAt < ?";
          }
        };
        break;
      case 8:
        this.insertAdapter = new EntityInsertionAdapter<KeywordEntryEntity>(database) {
          @Override
          protected String createQuery() {
            return "INSERT OR REPLACE INTO `keyword_entries` (`id`,`realWord`,`codeword`,`category`,`isActive`,`serverVersion`,`createdAt`,`syncedAt`) VALUES (?,?,?,?,?,?,?,?)";
          }

          @Override
          protected void bind(SupportSQLiteStatement statement, KeywordEntryEntity entity) {
            statement.bindString(1, entity.getId());
            statement.bindString(2, entity.getRealWord());
            statement.bindString(3, entity.getCodeword());
            statement.bindString(4, entity.getCategory());
            // Booleans are stored as 0 or 1, which the isActive = 1 filters and softDelete's
            // isActive = 0 rely on.
            statement.bindLong(5, entity.isActive() ? 1 : 0);
            statement.bindLong(6, entity.getServerVersion());
            statement.bindLong(7, entity.getCreatedAt());
            statement.bindLong(8, entity.getSyncedAt());
          }
        };
        this.pool = new SharedSQLiteStatement(database) {
          @Override
          protected String createQuery() {
            // Rows with a negative serverVersion survive this delete, and getMaxServerVersion
            // leaves them out by the same filter.
            return "DELETE FROM keyword_entries WHERE serverVersion >= 0";
          }
        };
        this.otherPool = new SharedSQLiteStatement(database) {
          @Override
          protected String createQuery() {
            return "DELETE FROM keyword_entries";
          }
        };
        this.thirdPool = new SharedSQLiteStatement(database) {
          @Override
          protected String createQuery() {
            // The row stays in the table but drops out of every isActive = 1 read below.
            return "UPDATE keyword_entries SET isActive = 0 WHERE id = ?";
          }
        };
        break;
      default:
        this.insertAdapter = new EntityInsertionAdapter<ReminderEntity>(database) {
          @Override
          protected String createQuery() {
            return "INSERT OR REPLACE INTO `reminders` (`id`,`message`,`triggerType`,`triggerAtMs`,`erpEvent`,`erpDocName`,`isAcknowledged`,`createdAt`) VALUES (?,?,?,?,?,?,?,?)";
          }

          @Override
          protected void bind(SupportSQLiteStatement statement, ReminderEntity entity) {
            statement.bindString(1, entity.getId());
            statement.bindString(2, entity.getMessage());
            statement.bindString(3, entity.getTriggerType());
            if (entity.getTriggerAtMs() == null) {
              statement.bindNull(4);
            } else {
              statement.bindLong(4, entity.getTriggerAtMs());
            }
            if (entity.getErpEvent() == null) {
              statement.bindNull(5);
            } else {
              statement.bindString(5, entity.getErpEvent());
            }
            if (entity.getErpDocName() == null) {
              statement.bindNull(6);
            } else {
              statement.bindString(6, entity.getErpDocName());
            }
            // Stored as 0 or 1 to match the isAcknowledged = 0 filters.
            statement.bindLong(7, entity.isAcknowledged() ? 1 : 0);
            statement.bindLong(8, entity.getCreatedAt());
          }
        };
        // For reminders, the three statements come from DaoStatement, chosen by 8, 9 and 10.
        this.pool = new DaoStatement(database, 8);
        this.otherPool = new DaoStatement(database, 9);
        this.thirdPool = new DaoStatement(database, 10);
        break;
    }
  }

  /** Data gaps (7) or reminders (9) still pending, newest first. */
  @Override
  public Flow observePending() {
    // Only 7 takes the data-gap branch; every other classId, 8 included, reads reminders.
    if (classId == 7) {
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM data_gaps WHERE status = 'pending' ORDER BY detectedAt DESC", 0);
      // Naming data_gaps as the observed table makes the flow re-run the query after each write to
      // it; index 2 tells DataGapQueryCallable which read to perform.
      return CoroutinesRoom.createFlow(database, false, new String[] {"data_gaps"}, new DataGapQueryCallable(this, _statement, 2));
    }
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM reminders WHERE isAcknowledged = 0 ORDER BY createdAt DESC", 0);
    return CoroutinesRoom.createFlow(database, false, new String[] {"reminders"}, new ReminderQueryCallable(this, _statement, 0));
  }

  @Override
  public Flow<Integer> observePendingCount() {
    // COUNT(*) always yields one row, holding 0 when nothing is pending.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM data_gaps WHERE status = 'pending'", 0);
    return CoroutinesRoom.createFlow(database, false, new String[] {"data_gaps"}, new DataGapQueryCallable(this, _statement, 0));
  }

  @Override
  public Object findExisting(final String docType, final String docName, final String fieldName, final Continuation<? super DataGapEntity> $completion) {
    // All three columns must match, and LIMIT 1 keeps the result to one row even if several rows
    // share these values.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM data_gaps WHERE docType = ? AND docName = ? AND fieldName = ? LIMIT 1", 3);
    _statement.bindString(1, docType);
    _statement.bindString(2, docName);
    _statement.bindString(3, fieldName);
    // The signal lets Room abort the running query when the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new DataGapQueryCallable(this, _statement, 1), $completion);
  }

  @Override
  public Object insertIfNew(final DataGapEntity gap, final Continuation<? super Unit> $completion) {
    // Uses the same OR REPLACE insert as the other inserts, so a gap with a conflicting key
    // replaces the stored row.
    return insertInTransaction(gap, $completion);
  }

  @Override
  public Object reactivateDue(final long nowMs, final Continuation<? super Unit> $completion) {
    // Index 0 makes UpdateGapTimestampCallable run the reactivation update; pruneOld uses the same
    // class with index 1 for the delete.
    return CoroutinesRoom.execute(database, true, new UpdateGapTimestampCallable(this, nowMs, 0), $completion);
  }

  @Override
  public Object updateStatus(final String id, final String status, final String reason, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new UpdateGapStatusCallable(this, id, reason, status), $completion);
  }

  @Override
  public Object pruneOld(final long beforeMs, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new UpdateGapTimestampCallable(this, beforeMs, 1), $completion);
  }

  @Override
  public Flow<List<KeywordEntryEntity>> observeActiveEntries() {
    // Observed entries come newest first by createdAt; getActiveEntries below returns the same
    // rows with no ORDER BY, so in no fixed order.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM keyword_entries WHERE isActive = 1 ORDER BY createdAt DESC", 0);
    return CoroutinesRoom.createFlow(database, false, new String[] {"keyword_entries"}, new KeywordQueryCallable(this, _statement, 1));
  }

  @Override
  public Object getActiveEntries(final Continuation<? super List<KeywordEntryEntity>> $completion) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM keyword_entries WHERE isActive = 1", 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new KeywordQueryCallable(this, _statement, 0), $completion);
  }

  @Override
  public Object findByCodeword(final String codeword, final Continuation<? super KeywordEntryEntity> $completion) {
    // Only active entries match, so a soft-deleted codeword is not found.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM keyword_entries WHERE codeword = ? AND isActive = 1 LIMIT 1", 1);
    _statement.bindString(1, codeword);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new KeywordQueryCallable(this, _statement, 2), $completion);
  }

  @Override
  public Object findByRealWord(final String realWord, final Continuation<? super KeywordEntryEntity> $completion) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM keyword_entries WHERE realWord = ? AND isActive = 1 LIMIT 1", 1);
    _statement.bindString(1, realWord);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new KeywordQueryCallable(this, _statement, 3), $completion);
  }

  @Override
  public Object insert(final KeywordEntryEntity entry, final Continuation<? super Unit> $completion) {
    return insertInTransaction(entry, $completion);
  }

  @Override
  public Object insertAll(final List<KeywordEntryEntity> entries, final Continuation<? super Unit> $completion) {
    // KeywordListCallable index 1 handles entity lists; deleteServerEntriesNotInList uses index 0
    // with a list of ids.
    return CoroutinesRoom.execute(database, true, new KeywordListCallable(this, entries, 1), $completion);
  }

  @Override
  public Object softDelete(final String id, final Continuation<? super Unit> $completion) {
    // Binds id as the single argument of thirdPool.
    return executeStatement(thirdPool, id, $completion);
  }

  @Override
  public Object deleteAllServerEntries(final Continuation<? super Unit> $completion) {
    // No arguments are bound; indexes 0 and 1 pick between the two pooled keyword deletes.
    return CoroutinesRoom.execute(database, true, new UnboundStatementCallable(this, 0), $completion);
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new UnboundStatementCallable(this, 1), $completion);
  }

  @Override
  public Object getMaxServerVersion(final Continuation<? super Long> $completion) {
    // MAX over no matching rows returns one row holding NULL, so an empty table, or one with only
    // negative versions, yields no number.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT MAX(serverVersion) FROM keyword_entries WHERE serverVersion >= 0", 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new KeywordQueryCallable(this, _statement, 4), $completion);
  }

  @Override
  public Object deleteServerEntriesNotInList(final List<String> serverIds, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new KeywordListCallable(this, serverIds, 0), $completion);
  }

  @Override
  public Object getPending(final Continuation<? super List<ReminderEntity>> $completion) {
    // A null argument means zero bind slots, which matches SQL with no placeholder.
    return queryReminders("SELECT * FROM reminders WHERE isAcknowledged = 0", null, 1, $completion);
  }

  @Override
  public Object getPendingTimeReminders(final Continuation<? super List<ReminderEntity>> $completion) {
    return queryReminders("SELECT * FROM reminders WHERE isAcknowledged = 0 AND triggerType = 'time'", null, 2, $completion);
  }

  @Override
  public Object getPendingForEvent(final String event, final Continuation<? super List<ReminderEntity>> $completion) {
    return queryReminders("SELECT * FROM reminders WHERE isAcknowledged = 0 AND triggerType = 'event' AND erpEvent = ?", event, 3, $completion);
  }

  @Override
  public Object getById(final String id, final Continuation<? super ReminderEntity> $completion) {
    // There is no isAcknowledged filter, so acknowledged reminders are found too.
    return queryReminders("SELECT * FROM reminders WHERE id = ?", id, 4, $completion);
  }

  private Object queryReminders(final String sql, final String arg, final int switchIndex, final Continuation $completion) {
    // The slot count comes from arg alone, so SQL with a placeholder needs a non-null arg.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, arg == null ? 0 : 1);
    if (arg != null) {
      _statement.bindString(1, arg);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new ReminderQueryCallable(this, _statement, switchIndex), $completion);
  }

  @Override
  public Object insert(final ReminderEntity reminder, final Continuation<? super Unit> $completion) {
    return insertInTransaction(reminder, $completion);
  }

  @Override
  public Object acknowledge(final String id, final Continuation<? super Unit> $completion) {
    // ReminderByIdCallable index 0 acknowledges and index 1 deletes, both by id.
    return CoroutinesRoom.execute(database, true, new ReminderByIdCallable(this, id, 0), $completion);
  }

  @Override
  public Object deleteById(final String id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new ReminderByIdCallable(this, id, 1), $completion);
  }

  @Override
  public Object deleteDone(final Continuation<? super Unit> $completion) {
    return executeStatement(thirdPool, null, $completion);
  }

  // Runs the insert in an explicit transaction: if insert throws, setTransactionSuccessful is
  // skipped and endTransaction rolls the insert back.
  private Object insertInTransaction(final Object entity, final Continuation $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        database.beginTransaction();
        try {
          // The entity is passed untyped and must match the table that classId chose.
          insertAdapter.insert(entity);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  /** Runs a pooled statement with an optional single String argument in a transaction. */
  private Object executeStatement(final SharedSQLiteStatement statementPool, final String arg, final Continuation $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        // Taken from the statement pool; the outer finally returns it to the pool whether or not
        // the update succeeds.
        final SupportSQLiteStatement _stmt = statementPool.acquire();
        if (arg != null) {
          _stmt.bindString(1, arg);
        }
        try {
          database.beginTransaction();
          try {
            // The count of changed rows is discarded, so a statement that matches no rows still
            // completes normally.
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            database.endTransaction();
          }
        } finally {
          statementPool.release(_stmt);
        }
      }
    }, $completion);
  }
}
