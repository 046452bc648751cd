/*
 * Runs a prepared Room query against the owner's database and turns the cursor into offline queue
 * entities or an integer, with the body chosen by a fixed index. call() dispatches on switchIndex
 * to one of three bodies. Each body opens a cursor through DBUtil.query, reads columns by name or
 * position, and closes the cursor in a finally block. The list body and the single-row body also
 * call release on the query when they end, while the count body leaves that to finalize. The owner
 * supplies only the database; the query is fixed at construction.
 */
package data.dao;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.RoomDatabase;

import com.altenex.app.data.local.entity.OfflineQueueEntity;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Read queries on the offline queue table; {@code switchIndex} picks the body:
 * 0 reads all rows, 1 reads a single count, any other value reads one row or null.
 */
public final class OfflineQueueQueryCallable implements Callable {

    /**
     * Selects the body in call(), and for 1 also whether finalize calls release on the query.
     */
    public final int switchIndex;
    /**
     * Only its database field is read; each body passes it to DBUtil.query together with the query
     * below.
     */
    public final OfflineQueueDaoImpl owner;
    /**
     * Any arguments must already be bound before call(), since this class binds nothing and only
     * runs, reads and releases it.
     */
    public final RoomSQLiteQuery query;

    /**
     * Accepts any index without checking; values other than 0 and 1, negatives included, select
     * the single-row body in call().
     */
    public OfflineQueueQueryCallable(OfflineQueueDaoImpl owner, RoomSQLiteQuery query, int switchIndex) {
        this.switchIndex = switchIndex;
        this.owner = owner;
        this.query = query;
    }

    /**
     * Declared to return Object so one method can hand back a List, an Integer or a possibly null
     * entity; the caller has to cast to match the index it chose.
     */
    @Override
    public final Object call() {
        switch (switchIndex) {
            case 0:
                return doCall0();
            case 1:
                return doCall1();
            default:
                return doCall2();
        }
    }

    private List<OfflineQueueEntity> doCall0() {
        // Obtained before the try, so the finally block, with its close and release, covers only
        // failures that happen after the cursor exists.
        final Cursor cursorWrapper = DBUtil.query(owner.database, query, false);
        try {
            // Each column index is resolved once by name before the loop; if the result lacks any
            // of these twelve columns, the lookup throws and no row is read.
            final int columnIndexId = CursorUtil.getColumnIndexOrThrow(cursorWrapper, "id");
            final int columnIndexOperationType = CursorUtil.getColumnIndexOrThrow(cursorWrapper, "operationType");
            final int columnIndexDocType = CursorUtil.getColumnIndexOrThrow(cursorWrapper, "docType");
            final int columnIndexDocName = CursorUtil.getColumnIndexOrThrow(cursorWrapper, "docName");
            final int columnIndexPayload = CursorUtil.getColumnIndexOrThrow(cursorWrapper, "payload");
            final int columnIndexIdempotencyKey = CursorUtil.getColumnIndexOrThrow(cursorWrapper, "idempotencyKey");
            final int columnIndexRetryCount = CursorUtil.getColumnIndexOrThrow(cursorWrapper, "retryCount");
            final int columnIndexMaxRetries = CursorUtil.getColumnIndexOrThrow(cursorWrapper, "maxRetries");
            final int columnIndexNextRetryAt = CursorUtil.getColumnIndexOrThrow(cursorWrapper, "nextRetryAt");
            final int columnIndexStatus = CursorUtil.getColumnIndexOrThrow(cursorWrapper, "status");
            final int columnIndexErrorMessage = CursorUtil.getColumnIndexOrThrow(cursorWrapper, "errorMessage");
            final int columnIndexCreatedAt = CursorUtil.getColumnIndexOrThrow(cursorWrapper, "createdAt");
            // Sized from the cursor's row count; with no matching rows the loop never runs and an
            // empty list, not null, is returned.
            final List<OfflineQueueEntity> result = new ArrayList<>(cursorWrapper.getCount());
            // A fresh cursor sits before the first row, so moveToNext visits every row in order
            // and returns false after the last.
            while (cursorWrapper.moveToNext()) {
                final String idValue = cursorWrapper.getString(columnIndexId);
                final String operationTypeValue = cursorWrapper.getString(columnIndexOperationType);
                final String docTypeValue = cursorWrapper.getString(columnIndexDocType);
                // docName is one of only two columns checked for NULL; the other ten are read
                // directly, and the int and long fields cannot hold null.
                final String docNameValue = cursorWrapper.isNull(columnIndexDocName) ? null : cursorWrapper.getString(columnIndexDocName);
                final String payloadValue = cursorWrapper.getString(columnIndexPayload);
                final String idempotencyKeyValue = cursorWrapper.getString(columnIndexIdempotencyKey);
                final int retryCountValue = cursorWrapper.getInt(columnIndexRetryCount);
                final int maxRetriesValue = cursorWrapper.getInt(columnIndexMaxRetries);
                final long nextRetryAtValue = cursorWrapper.getLong(columnIndexNextRetryAt);
                final String statusValue = cursorWrapper.getString(columnIndexStatus);
                // errorMessage is the second nullable column, mapped the same way as docName.
                final String errorMessageValue = cursorWrapper.isNull(columnIndexErrorMessage) ? null : cursorWrapper.getString(columnIndexErrorMessage);
                final long createdAtValue = cursorWrapper.getLong(columnIndexCreatedAt);
                // Arguments are positional and must follow the entity constructor's order, the
                // same order in which the column indexes were resolved.
                result.add(new OfflineQueueEntity(idValue, operationTypeValue, docTypeValue, docNameValue, payloadValue, idempotencyKeyValue, retryCountValue, maxRetriesValue, nextRetryAtValue, statusValue, errorMessageValue, createdAtValue));
            }
            return result;
        } finally {
            // Runs on both return and exception: the cursor is closed first, then release is called on
            // the query.
            cursorWrapper.close();
            query.release();
        }
    }

    /**
     * Returns the int in column 0 of the first row; a query yielding one row holding 7 gives 7,
     * and a result with no rows gives 0 instead of null.
     */
    private Integer doCall1() {
        final Cursor cursorWrapper = DBUtil.query(owner.database, query, false);
        try {
            final Integer _result;
            if (cursorWrapper.moveToFirst()) {
                // Column 0 is read by position, not by name, so the query must put the wanted
                // value first.
                _result = cursorWrapper.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            // Only the cursor is closed here; for index 1, release on the query is left to finalize.
            cursorWrapper.close();
        }
    }

    /**
     * Maps at most one row, the first if any, so a caller must handle a null result.
     */
    private OfflineQueueEntity doCall2() {
        final Cursor cursorWrapper = DBUtil.query(owner.database, query, false);
        try {
            final int columnIndexId = CursorUtil.getColumnIndexOrThrow(cursorWrapper, "id");
            final int columnIndexOperationType = CursorUtil.getColumnIndexOrThrow(cursorWrapper, "operationType");
            final int columnIndexDocType = CursorUtil.getColumnIndexOrThrow(cursorWrapper, "docType");
            final int columnIndexDocName = CursorUtil.getColumnIndexOrThrow(cursorWrapper, "docName");
            final int columnIndexPayload = CursorUtil.getColumnIndexOrThrow(cursorWrapper, "payload");
            final int columnIndexIdempotencyKey = CursorUtil.getColumnIndexOrThrow(cursorWrapper, "idempotencyKey");
            final int columnIndexRetryCount = CursorUtil.getColumnIndexOrThrow(cursorWrapper, "retryCount");
            final int columnIndexMaxRetries = CursorUtil.getColumnIndexOrThrow(cursorWrapper, "maxRetries");
            final int columnIndexNextRetryAt = CursorUtil.getColumnIndexOrThrow(cursorWrapper, "nextRetryAt");
            final int columnIndexStatus = CursorUtil.getColumnIndexOrThrow(cursorWrapper, "status");
            final int columnIndexErrorMessage = CursorUtil.getColumnIndexOrThrow(cursorWrapper, "errorMessage");
            final int columnIndexCreatedAt = CursorUtil.getColumnIndexOrThrow(cursorWrapper, "createdAt");
            final OfflineQueueEntity _result;
            // Only the first row is mapped; if the query yields three rows, the other two are
            // ignored.
            if (cursorWrapper.moveToFirst()) {
                final String idValue = cursorWrapper.getString(columnIndexId);
                final String operationTypeValue = cursorWrapper.getString(columnIndexOperationType);
                final String docTypeValue = cursorWrapper.getString(columnIndexDocType);
                final String docNameValue = cursorWrapper.isNull(columnIndexDocName) ? null : cursorWrapper.getString(columnIndexDocName);
                final String payloadValue = cursorWrapper.getString(columnIndexPayload);
                final String idempotencyKeyValue = cursorWrapper.getString(columnIndexIdempotencyKey);
                final int retryCountValue = cursorWrapper.getInt(columnIndexRetryCount);
                final int maxRetriesValue = cursorWrapper.getInt(columnIndexMaxRetries);
                final long nextRetryAtValue = cursorWrapper.getLong(columnIndexNextRetryAt);
                final String statusValue = cursorWrapper.getString(columnIndexStatus);
                final String errorMessageValue = cursorWrapper.isNull(columnIndexErrorMessage) ? null : cursorWrapper.getString(columnIndexErrorMessage);
                final long createdAtValue = cursorWrapper.getLong(columnIndexCreatedAt);
                _result = new OfflineQueueEntity(idValue, operationTypeValue, docTypeValue, docNameValue, payloadValue, idempotencyKeyValue, retryCountValue, maxRetriesValue, nextRetryAtValue, statusValue, errorMessageValue, createdAtValue);
            } else {
                // An empty result gives null rather than an exception.
                _result = null;
            }
            return _result;
        } finally {
            // Closed before release, the same order as in doCall0, on every exit including a throw
            // from the mapping.
            cursorWrapper.close();
            query.release();
        }
    }

    // The count query is not released after each call, so it is released here.
    @Override
    public void finalize() throws Throwable {
        // Only index 1 calls release here, and that branch never reaches super.finalize; this runs only
        // when the object is collected, so the release has no fixed time.
        switch (switchIndex) {
            case 1:
                // Because doCall1 never calls release, this is the only release for index 1, and
                // call() can run more than once before it happens.
                query.release();
                break;
            default:
                // Indexes other than 1 call release inside each body, so only the inherited
                // finalize runs for them.
                super.finalize();
        }
    }
}
