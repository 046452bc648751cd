/*
 * Stores one feedback value per chat message in message_feedback and reads it back through Room
 * coroutines. upsert writes through the insert adapter inside a transaction. The two reads bind
 * their argument into a RoomSQLiteQuery and pass it to ScalarQueryCallable with kind 0 or 1.
 */
package feedback;

import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.altenex.app.data.local.dao.FeedbackDao;
import com.altenex.app.data.local.entity.FeedbackEntity;

import data.dao.ScalarQueryCallable;

import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room DAO implementation of FeedbackDao (table message_feedback).
 */
public final class FeedbackDaoImpl implements FeedbackDao {
  public final RoomDatabase database;
  public final EntityInsertionAdapter<FeedbackEntity> insertAdapter;

  public FeedbackDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertAdapter = new EntityInsertionAdapter<FeedbackEntity>(database) {
      @Override
      protected String createQuery() {
        // OR REPLACE on the messageId primary key makes a second write for the same message
        // replace the first. For example, feedback 'up' followed by 'down' leaves one row holding
        // 'down'.
        return "INSERT OR REPLACE INTO `message_feedback` (`messageId`,`feedback`,`timestamp`,`sessionId`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, FeedbackEntity entity) {
        // Every column is bound without a null check, which matches the four NOT NULL columns of
        // message_feedback.
        statement.bindString(1, entity.getMessageId());
        statement.bindString(2, entity.getFeedback());
        statement.bindLong(3, entity.getTimestamp());
        statement.bindString(4, entity.getSessionId());
      }
    };
  }

  @Override
  public Object upsert(final FeedbackEntity feedback, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        database.beginTransaction();
        try {
          insertAdapter.insert(feedback);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object getFeedback(final String messageId, final Continuation<? super String> $completion) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT feedback FROM message_feedback WHERE messageId = ?", 1);
    _statement.bindString(1, messageId);
    // Reads pass false for the transaction flag, and a cancellation signal lets a cancelled caller
    // stop the query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new ScalarQueryCallable(this, _statement, 0), $completion);
  }

  @Override
  public Object countNegativeBySession(final String sessionId, final Continuation<? super Integer> $completion) {
    // Only the exact text 'down' counts. For a session with rows down, up and down the result is
    // 2, and a session with no rows gives 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM message_feedback WHERE sessionId = ? AND feedback = 'down'", 1);
    _statement.bindString(1, sessionId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new ScalarQueryCallable(this, _statement, 1), $completion);
  }
}
