/*
 * Persists and queries three SQLite tables through Room: chat messages, config audit results and
 * notification rules. The constructor's classId decides which insert adapter and pooled statements
 * get built, and the fields it skips stay null. Methods whose erased signatures coincide across
 * the interfaces branch on classId at call time. Reads either return a Flow that Room re-runs when
 * its table changes, or suspend once through CoroutinesRoom.execute. Every write passes
 * inTransaction true, and the two statement-running helpers below also open their own transaction.
 * Row reading is delegated to callables given this DAO, the acquired query and a selector number.
 */
package impl;

import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.altenex.app.data.local.dao.ChatMessageDao;
import com.altenex.app.data.local.dao.ConfigAuditResultDao;
import com.altenex.app.data.local.dao.NotificationRuleDao;
import com.altenex.app.data.local.entity.ChatMessageEntity;
import com.altenex.app.data.local.entity.ConfigAuditResultEntity;
import com.altenex.app.data.local.entity.NotificationRuleEntity;

import data.dao.ChatMessageQueryCallable;
import data.dao.ConfigAuditQueryCallable;
import data.dao.IdUpdateCallable;
import data.dao.NotificationRuleListCallable;
import data.dao.DaoStatement;
import data.dao.TransactionCallable;

import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

/**
 * Room DAO implementation of ChatMessageDao (classId 9), ConfigAuditResultDao (10) and
 * NotificationRuleDao (11) in one class; classId picks the DAO where their methods share a JVM
 * signature (observeAll, insertAll, deleteById) and which statements the fields hold.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class ChatAuditRuleDaoImpl implements ChatMessageDao, ConfigAuditResultDao, NotificationRuleDao {
  // Chooses the role: 9 for chat, 10 for config audit, and any other value takes the
  // notification-rule branch of the constructor. observeAll and deleteById read it again on every
  // call.
  public final int classId;
  // Room database shared by the adapter, the pooled statements and every query this instance
  // builds.
  public final RoomDatabase database;
  // Set to one adapter for the table classId selects; every insert path in this class goes through
  // it.
  public EntityInsertionAdapter insertAdapter;
  /** Chat: deleteOlderThan. */
  public SharedSQLiteStatement deleteOlderStatement;
  /** Chat: deleteById; config: clearTier. */
  public SharedSQLiteStatement deleteStatement;
  /** Config: clearAll. */
  public SharedSQLiteStatement clearStatement;
  /** Rules: deactivate (DaoStatement 0) and deleteById (1). */
  public SharedSQLiteStatement deactivateRuleStatement;
  public SharedSQLiteStatement deleteRuleStatement;

  public ChatAuditRuleDaoImpl(RoomDatabase database, int classId) {
    this.classId = classId;
    this.database = database;
    // Only the branch matching classId runs. So a chat instance has no clearStatement and a rule
    // instance no deleteStatement; those fields remain null.
    switch (classId) {
      case 9:
        this.insertAdapter = new EntityInsertionAdapter<ChatMessageEntity>(database) {
          @Override
          protected String createQuery() {
            // INSERT OR REPLACE deletes a row that conflicts on a primary key or unique constraint
            // and writes the new one, instead of failing the insert.
            return "INSERT OR REPLACE INTO `chat_messages` (`id`,`role`,`content`,`sanitizedContent`,`toolCallId`,`toolName`,`isConfirmedWrite`,`timestamp`,`sessionId`,`imageUri`) VALUES (?,?,?,?,?,?,?,?,?,?)";
          }

          @Override
          protected void bind(SupportSQLiteStatement statement, ChatMessageEntity entity) {
            // Parameter indexes are 1-based and follow the column list in createQuery. Only the
            // nullable getters are null-checked before binding; the rest are bound directly.
            statement.bindString(1, entity.getId());
            statement.bindString(2, entity.getRole());
            statement.bindString(3, entity.getContent());
            if (entity.getSanitizedContent() == null) {
              statement.bindNull(4);
            } else {
              statement.bindString(4, entity.getSanitizedContent());
            }
            if (entity.getToolCallId() == null) {
              statement.bindNull(5);
            } else {
              statement.bindString(5, entity.getToolCallId());
            }
            if (entity.getToolName() == null) {
              statement.bindNull(6);
            } else {
              statement.bindString(6, entity.getToolName());
            }
            // SQLite has no boolean type, so the flag is stored as 1 or 0; the timestamp goes in
            // as a long.
            statement.bindLong(7, entity.isConfirmedWrite() ? 1 : 0);
            statement.bindLong(8, entity.getTimestamp());
            statement.bindString(9, entity.getSessionId());
            if (entity.getImageUri() == null) {
              statement.bindNull(10);
            } else {
              statement.bindString(10, entity.getImageUri());
            }
          }
        };
        // Strict less-than: with a cut-off of 1000, a row stamped 999 is removed and one stamped
        // 1000 stays.
        this.deleteOlderStatement = new SharedSQLiteStatement(database) {
          @Override
          protected String createQuery() {
            return "DELETE FROM chat_messages WHERE timestamp < ?";
          }
        };
        // One parameter, the message id, which executeStatement binds at index 1.
        this.deleteStatement = new SharedSQLiteStatement(database) {
          @Override
          protected String createQuery() {
            return "DELETE FROM chat_messages WHERE id = ?";
          }
        };
        break;
      case 10:
        this.insertAdapter = new EntityInsertionAdapter<ConfigAuditResultEntity>(database) {
          @Override
          protected String createQuery() {
            return "INSERT OR REPLACE INTO `config_audit_results` (`id`,`auditTier`,`checkName`,`status`,`description`,`remediation`,`severity`,`auditedAt`) VALUES (?,?,?,?,?,?,?,?)";
          }

          @Override
          protected void bind(SupportSQLiteStatement statement, ConfigAuditResultEntity entity) {
            statement.bindString(1, entity.getId());
            statement.bindString(2, entity.getAuditTier());
            statement.bindString(3, entity.getCheckName());
            statement.bindString(4, entity.getStatus());
            statement.bindString(5, entity.getDescription());
            if (entity.getRemediation() == null) {
              statement.bindNull(6);
            } else {
              statement.bindString(6, entity.getRemediation());
            }
            statement.bindString(7, entity.getSeverity());
            // Of these eight columns, only remediation may be stored as NULL.
            statement.bindLong(8, entity.getAuditedAt());
          }
        };
        // For this role the same field holds a delete by audit tier, which clearTier binds with
        // the tier string.
        this.deleteStatement = new SharedSQLiteStatement(database) {
          @Override
          protected String createQuery() {
            return "DELETE FROM config_audit_results WHERE auditTier = ?";
          }
        };
        // Has no parameter, so clearAll passes null and nothing is bound.
        this.clearStatement = new SharedSQLiteStatement(database) {
          @Override
          protected String createQuery() {
            return "DELETE FROM config_audit_results";
          }
        };
        break;
      // Any classId other than 9 or 10 ends up here and builds the notification-rule adapter and
      // statements.
      default:
        this.insertAdapter = new EntityInsertionAdapter<NotificationRuleEntity>(database) {
          @Override
          protected String createQuery() {
            return "INSERT OR REPLACE INTO `notification_rules` (`id`,`docType`,`event`,`filter`,`announce`,`quietHoursExempt`,`isActive`,`createdAt`) VALUES (?,?,?,?,?,?,?,?)";
          }

          @Override
          protected void bind(SupportSQLiteStatement statement, NotificationRuleEntity entity) {
            statement.bindString(1, entity.getId());
            statement.bindString(2, entity.getDocType());
            statement.bindString(3, entity.getEvent());
            if (entity.getFilter() == null) {
              statement.bindNull(4);
            } else {
              statement.bindString(4, entity.getFilter());
            }
            // announce, quietHoursExempt and isActive become 1 or 0. observeActive and getForEvent
            // match isActive = 1 against this.
            statement.bindLong(5, entity.getAnnounce() ? 1 : 0);
            statement.bindLong(6, entity.getQuietHoursExempt() ? 1 : 0);
            statement.bindLong(7, entity.isActive() ? 1 : 0);
            statement.bindLong(8, entity.getCreatedAt());
          }
        };
        // These selector numbers match the ones passed to IdUpdateCallable in deactivate (0) and
        // deleteById (1).
        this.deactivateRuleStatement = new DaoStatement(database, 0);
        this.deleteRuleStatement = new DaoStatement(database, 1);
        break;
    }
  }

  /** Chat (9): all messages oldest first; config (10): all results. */
  @Override
  public Flow observeAll() {
    // Every classId other than 10, including 11, falls through to the chat query.
    if (classId == 10) {
      // severity is text, so DESC sorts by its string value: within one tier, a 'WARNING' row
      // comes before a 'BLOCKER' row.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM config_audit_results ORDER BY auditTier, severity DESC", 0);
      // createFlow emits a fresh list whenever Room marks config_audit_results as changed; false
      // means the query is not run inside a transaction.
      return CoroutinesRoom.createFlow(database, false, new String[] {"config_audit_results"}, new ConfigAuditQueryCallable(this, _statement, 0));
    }
    // ASC puts the oldest message first; rows with equal timestamps have no defined order between
    // them.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM chat_messages ORDER BY timestamp ASC", 0);
    return CoroutinesRoom.createFlow(database, false, new String[] {"chat_messages"}, new ChatMessageQueryCallable(this, _statement, 1));
  }

  @Override
  public Object getBySession(final String sessionId, final Continuation<? super List<ChatMessageEntity>> $completion) {
    // The 1 passed to acquire is the number of bind arguments, here the session id at index 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM chat_messages WHERE sessionId = ? ORDER BY timestamp ASC", 1);
    _statement.bindString(1, sessionId);
    // Lets Room cancel the running query when the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new ChatMessageQueryCallable(this, _statement, 0), $completion);
  }

  @Override
  public Object getRecent(final int limit, final Continuation<? super List<ChatMessageEntity>> $completion) {
    // Newest first: with limit 20 and 50 stored messages, the 20 latest come back, the most recent
    // at index 0. Limit 0 yields an empty list, and SQLite treats a negative limit as no limit.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM chat_messages ORDER BY timestamp DESC LIMIT ?", 1);
    _statement.bindLong(1, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new ChatMessageQueryCallable(this, _statement, 2), $completion);
  }

  @Override
  public Object insert(final ChatMessageEntity message, final Continuation<? super Unit> $completion) {
    // Both single-entity inserts share insertInTransaction, which hands the entity to whichever
    // adapter classId built.
    return insertInTransaction(message, $completion);
  }

  @Override
  public Object insert(final NotificationRuleEntity rule, final Continuation<? super Unit> $completion) {
    return insertInTransaction(rule, $completion);
  }

  /** Chat (9) messages or config (10) results, through this DAO's insert adapter. */
  @Override
  public Object insertAll(final List list, final Continuation $completion) {
    // The whole list goes to the adapter in one transaction, so either every row is written or
    // none. An empty list commits with nothing inserted.
    return insertInTransaction(list, $completion);
  }

  private Object insertInTransaction(final Object entityOrList, final Continuation $completion) {
    // true selects Room's transaction dispatcher; the callable still opens its own transaction
    // around the adapter call.
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        database.beginTransaction();
        try {
          // A List goes through the adapter's iterable overload, one row per element; anything
          // else is taken as a single entity.
          if (entityOrList instanceof List) {
            insertAdapter.insert((List) entityOrList);
          } else {
            insertAdapter.insert(entityOrList);
          }
          // Reached only if insert did not throw. Otherwise endTransaction in finally rolls the
          // rows back, and the exception reaches the caller.
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteOlderThan(final long beforeMs, final Continuation<? super Unit> $completion) {
    // The cut-off and this DAO go to TransactionCallable with selector 0, run with inTransaction
    // true.
    return CoroutinesRoom.execute(database, true, new TransactionCallable(0, beforeMs, this), $completion);
  }

  /** Chat (9) message or notification rule (11) by id. */
  @Override
  public Object deleteById(final String id, final Continuation<? super Unit> $completion) {
    // Rule instances delegate to IdUpdateCallable with selector 1, the number given to
    // deleteRuleStatement. All other instances run deleteStatement with the id as its one
    // argument.
    if (classId == 11) {
      return CoroutinesRoom.execute(database, true, new IdUpdateCallable(this, id, 1), $completion);
    }
    return executeStatement(deleteStatement, id, $completion);
  }

  @Override
  public Object getByTier(final String tier, final Continuation<? super List<ConfigAuditResultEntity>> $completion) {
    // Results of one tier, ordered by severity text descending, as in observeAll.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM config_audit_results WHERE auditTier = ? ORDER BY severity DESC", 1);
    _statement.bindString(1, tier);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new ConfigAuditQueryCallable(this, _statement, 1), $completion);
  }

  @Override
  public Flow<List<ConfigAuditResultEntity>> observeIssues() {
    // Only rows whose severity text equals 'BLOCKER' or 'WARNING' exactly are emitted, in the same
    // order as observeAll.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM config_audit_results WHERE severity IN ('BLOCKER', 'WARNING') ORDER BY auditTier, severity DESC", 0);
    return CoroutinesRoom.createFlow(database, false, new String[] {"config_audit_results"}, new ConfigAuditQueryCallable(this, _statement, 2));
  }

  @Override
  public Object clearTier(final String tier, final Continuation<? super Unit> $completion) {
    // Reuses deleteStatement, which for classId 10 deletes every result of the given tier.
    return executeStatement(deleteStatement, tier, $completion);
  }

  @Override
  public Object clearAll(final Continuation<? super Unit> $completion) {
    // null tells executeStatement to bind nothing, since the clear statement has no parameter.
    return executeStatement(clearStatement, null, $completion);
  }

  @Override
  public Flow<List<NotificationRuleEntity>> observeActive() {
    // isActive = 1 picks the rules whose flag bind stored as 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM notification_rules WHERE isActive = 1", 0);
    return CoroutinesRoom.createFlow(database, false, new String[] {"notification_rules"}, new NotificationRuleListCallable(this, _statement, 0));
  }

  @Override
  public Object getForEvent(final String docType, final String event, final Continuation<? super List<NotificationRuleEntity>> $completion) {
    // A rule must be active and match both docType and event exactly; the two arguments bind in
    // placeholder order.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM notification_rules WHERE isActive = 1 AND docType = ? AND event = ?", 2);
    _statement.bindString(1, docType);
    _statement.bindString(2, event);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new NotificationRuleListCallable(this, _statement, 1), $completion);
  }

  @Override
  public Object deactivate(final String id, final Continuation<? super Unit> $completion) {
    // Selector 0 matches deactivateRuleStatement's number.
    return CoroutinesRoom.execute(database, true, new IdUpdateCallable(this, id, 0), $completion);
  }

  /** Runs a pooled statement with an optional single String argument in a transaction. */
  private Object executeStatement(final SharedSQLiteStatement pool, final String arg, final Continuation $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        // acquire hands out the pooled compiled statement when it is free, or a new one otherwise,
        // so every acquire must be paired with release.
        final SupportSQLiteStatement _stmt = pool.acquire();
        // Binding happens before the transaction opens; with a null arg, a parameterless statement
        // such as clearStatement runs unbound.
        if (arg != null) {
          _stmt.bindString(1, arg);
        }
        try {
          database.beginTransaction();
          try {
            // The affected-row count is dropped here; deleting zero rows still commits normally.
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            database.endTransaction();
          }
        } finally {
          // The outer finally returns the statement to the pool even when the update or the
          // transaction throws.
          pool.release(_stmt);
        }
      }
    }, $completion);
  }
}
