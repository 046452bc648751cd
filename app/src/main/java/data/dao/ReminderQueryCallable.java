/*
 * Runs a prepared Room query against the owner's database and maps the cursor to reminder
 * entities, either as a list or as a single row that may be null. call() dispatches on switchIndex
 * to five bodies: four list bodies with identical column mapping and one single-row body. Each
 * body opens a cursor through DBUtil.query and closes it in a finally block. Every body except
 * index 0 calls release on the query when it ends; index 0 leaves that to finalize, which runs
 * only when the object is collected. The owner contributes only its database, and the query is
 * fixed at construction.
 */
package data.dao;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.RoomDatabase;

import app.dispatch.GapKeywordReminderDaoImpl;

import com.altenex.app.data.local.entity.ReminderEntity;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Read queries on the reminders table; {@code switchIndex} picks the body:
 * 0 to 3 read all rows, any other value reads one row or null.
 */
public final class ReminderQueryCallable implements Callable {

    /**
     * 0 to 3 return lists and any other value the single-row read; only 0 leaves release on the query
     * to finalize.
     */
    public final int switchIndex;
    /**
     * Only its database field is used, as the target of DBUtil.query in every body.
     */
    public final GapKeywordReminderDaoImpl owner;
    /**
     * Arguments must already be bound, since no body binds anything; once a body other than 0
     * finishes, release has been called on it.
     */
    public final RoomSQLiteQuery query;

    /**
     * No range check is made: 4, 7 or -1 all select doCall4.
     */
    public ReminderQueryCallable(GapKeywordReminderDaoImpl owner, RoomSQLiteQuery query, int switchIndex) {
        this.switchIndex = switchIndex;
        this.owner = owner;
        this.query = query;
    }

    /**
     * Returns Object so list and single-entity bodies share one signature; a caller must cast to
     * List or ReminderEntity to match the index, and expect null from the default branch when no
     * row matches.
     */
    @Override
    public final Object call() {
        // Bodies 0 to 3 map rows the same way; which rows come back depends only on the query the
        // caller passed in, and only body 0 skips release afterwards.
        switch (switchIndex) {
            case 0:
                return doCall0();
            case 1:
                return doCall1();
            case 2:
                return doCall2();
            case 3:
                return doCall3();
            default:
                // Any value outside 0 to 3 lands here, so an unexpected index becomes a single-row
                // read rather than an error.
                return doCall4();
        }
    }

    private List<ReminderEntity> doCall0() {
        // Opened before the try block, so only failures after this point reach the finally that
        // closes the cursor.
        final Cursor _cursor = DBUtil.query(owner.database,
                query, false);
        try {
            // Column indexes are looked up by name once; a missing column throws before any row is
            // read, so the query must select all eight.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
            final int _cursorIndexOfTriggerType = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerType");
            final int _cursorIndexOfTriggerAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerAtMs");
            final int _cursorIndexOfErpEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "erpEvent");
            // The column name is erpDocName while the local names use erpDocname; the string here
            // is what must match the table.
            final int _cursorIndexOfErpDocname = CursorUtil.getColumnIndexOrThrow(_cursor, "erpDocName");
            final int _cursorIndexOfIsAcknowledged = CursorUtil.getColumnIndexOrThrow(_cursor, "isAcknowledged");
            final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
            // Initial capacity comes from the row count; zero rows leave the loop unentered and
            // return an empty list.
            final List<ReminderEntity> _result = new ArrayList<ReminderEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ReminderEntity _item;
                final String _tmpId;
                _tmpId = _cursor.getString(_cursorIndexOfId);
                final String _tmpMessage;
                // message and triggerType are read without a NULL check and passed on as getString
                // returns them.
                _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
                final String _tmpTriggerType;
                _tmpTriggerType = _cursor.getString(_cursorIndexOfTriggerType);
                // Held as a boxed Long so that a NULL column becomes null instead of 0; a stored
                // 5000 becomes Long 5000.
                final Long _tmpTriggerAtMs;
                if (_cursor.isNull(_cursorIndexOfTriggerAtMs)) {
                    _tmpTriggerAtMs = null;
                } else {
                    _tmpTriggerAtMs = _cursor.getLong(_cursorIndexOfTriggerAtMs);
                }
                final String _tmpErpEvent;
                // erpEvent and erpDocName are optional: NULL maps to null, any other value to its
                // string.
                if (_cursor.isNull(_cursorIndexOfErpEvent)) {
                    _tmpErpEvent = null;
                } else {
                    _tmpErpEvent = _cursor.getString(_cursorIndexOfErpEvent);
                }
                final String _tmpErpDocname;
                if (_cursor.isNull(_cursorIndexOfErpDocname)) {
                    _tmpErpDocname = null;
                } else {
                    _tmpErpDocname = _cursor.getString(_cursorIndexOfErpDocname);
                }
                final boolean _tmpIsAcknowledged;
                final int _tmp;
                // isAcknowledged is stored as an integer; any nonzero value reads as true, so 1
                // and -1 give true and only 0 gives false.
                _tmp = _cursor.getInt(_cursorIndexOfIsAcknowledged);
                _tmpIsAcknowledged = _tmp != 0;
                final long _tmpCreatedAt;
                // createdAt is read as a primitive long with no NULL branch.
                _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                // Positional arguments in the entity constructor's order; the first three strings
                // and createdAt are read with no NULL check.
                _item = new ReminderEntity(_tmpId,_tmpMessage,_tmpTriggerType,_tmpTriggerAtMs,_tmpErpEvent,_tmpErpDocname,_tmpIsAcknowledged,_tmpCreatedAt);
                _result.add(_item);
            }
            // Rows appear in the order the query returns them; nothing is sorted or filtered here.
            return _result;
        } finally {
            // Only the cursor is closed; for index 0, release on the query is left to finalize, unlike
            // bodies 1 to 4.
            _cursor.close();
        }
    }

    /**
     * Same row mapping as doCall0; the difference is that release runs after each call.
     */
    private List<ReminderEntity> doCall1() {
        final Cursor _cursor = DBUtil.query(owner.database,
                query, false);
        try {
            // Same eight column lookups as doCall0; renaming a column means changing all five
            // bodies.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
            final int _cursorIndexOfTriggerType = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerType");
            final int _cursorIndexOfTriggerAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerAtMs");
            final int _cursorIndexOfErpEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "erpEvent");
            final int _cursorIndexOfErpDocname = CursorUtil.getColumnIndexOrThrow(_cursor, "erpDocName");
            final int _cursorIndexOfIsAcknowledged = CursorUtil.getColumnIndexOrThrow(_cursor, "isAcknowledged");
            final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
            // Sized from getCount, so a two-row result pre-sizes the list to 2.
            final List<ReminderEntity> _result = new ArrayList<ReminderEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ReminderEntity _item;
                final String _tmpId;
                _tmpId = _cursor.getString(_cursorIndexOfId);
                final String _tmpMessage;
                _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
                final String _tmpTriggerType;
                _tmpTriggerType = _cursor.getString(_cursorIndexOfTriggerType);
                final Long _tmpTriggerAtMs;
                if (_cursor.isNull(_cursorIndexOfTriggerAtMs)) {
                    _tmpTriggerAtMs = null;
                } else {
                    // Boxing the long into a Long keeps the null case apart from a stored 0.
                    _tmpTriggerAtMs = _cursor.getLong(_cursorIndexOfTriggerAtMs);
                }
                final String _tmpErpEvent;
                if (_cursor.isNull(_cursorIndexOfErpEvent)) {
                    _tmpErpEvent = null;
                } else {
                    _tmpErpEvent = _cursor.getString(_cursorIndexOfErpEvent);
                }
                final String _tmpErpDocname;
                if (_cursor.isNull(_cursorIndexOfErpDocname)) {
                    _tmpErpDocname = null;
                } else {
                    _tmpErpDocname = _cursor.getString(_cursorIndexOfErpDocname);
                }
                final boolean _tmpIsAcknowledged;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsAcknowledged);
                _tmpIsAcknowledged = _tmp != 0;
                final long _tmpCreatedAt;
                _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                // The entity is built only after all eight fields of the row are read.
                _item = new ReminderEntity(_tmpId,_tmpMessage,_tmpTriggerType,_tmpTriggerAtMs,_tmpErpEvent,_tmpErpDocname,_tmpIsAcknowledged,_tmpCreatedAt);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed first, then release is called on the query, on both return and
            // exception.
            _cursor.close();
            query.release();
        }
    }

    /**
     * Index 2 body: same mapping as doCall0 and doCall1, with release in the finally; which rows
     * come back depends only on the query supplied for this index.
     */
    private List<ReminderEntity> doCall2() {
        final Cursor _cursor = DBUtil.query(owner.database,
                query, false);
        try {
            // Lookups repeat on every call, since each call opens a new cursor whose columns are
            // resolved afresh.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
            final int _cursorIndexOfTriggerType = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerType");
            final int _cursorIndexOfTriggerAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerAtMs");
            final int _cursorIndexOfErpEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "erpEvent");
            final int _cursorIndexOfErpDocname = CursorUtil.getColumnIndexOrThrow(_cursor, "erpDocName");
            final int _cursorIndexOfIsAcknowledged = CursorUtil.getColumnIndexOrThrow(_cursor, "isAcknowledged");
            final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
            // An empty result still yields an empty list, not null, as in the other list bodies.
            final List<ReminderEntity> _result = new ArrayList<ReminderEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ReminderEntity _item;
                final String _tmpId;
                _tmpId = _cursor.getString(_cursorIndexOfId);
                final String _tmpMessage;
                _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
                final String _tmpTriggerType;
                _tmpTriggerType = _cursor.getString(_cursorIndexOfTriggerType);
                final Long _tmpTriggerAtMs;
                // A NULL triggerAtMs yields null while a stored 0 yields Long 0, so the two stay
                // distinct.
                if (_cursor.isNull(_cursorIndexOfTriggerAtMs)) {
                    _tmpTriggerAtMs = null;
                } else {
                    _tmpTriggerAtMs = _cursor.getLong(_cursorIndexOfTriggerAtMs);
                }
                final String _tmpErpEvent;
                if (_cursor.isNull(_cursorIndexOfErpEvent)) {
                    _tmpErpEvent = null;
                } else {
                    _tmpErpEvent = _cursor.getString(_cursorIndexOfErpEvent);
                }
                final String _tmpErpDocname;
                if (_cursor.isNull(_cursorIndexOfErpDocname)) {
                    _tmpErpDocname = null;
                } else {
                    _tmpErpDocname = _cursor.getString(_cursorIndexOfErpDocname);
                }
                final boolean _tmpIsAcknowledged;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsAcknowledged);
                _tmpIsAcknowledged = _tmp != 0;
                final long _tmpCreatedAt;
                _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                _item = new ReminderEntity(_tmpId,_tmpMessage,_tmpTriggerType,_tmpTriggerAtMs,_tmpErpEvent,_tmpErpDocname,_tmpIsAcknowledged,_tmpCreatedAt);
                _result.add(_item);
            }
            // The list holds plain values copied out of the cursor, so closing the cursor in the
            // finally leaves it intact.
            return _result;
        } finally {
            _cursor.close();
            // Runs even if building an entity throws, so the cursor is always closed and release always
            // called.
            query.release();
        }
    }

    /**
     * Same mapping for index 3; release runs after each call.
     */
    private List<ReminderEntity> doCall3() {
        final Cursor _cursor = DBUtil.query(owner.database,
                query, false);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
            final int _cursorIndexOfTriggerType = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerType");
            final int _cursorIndexOfTriggerAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerAtMs");
            final int _cursorIndexOfErpEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "erpEvent");
            final int _cursorIndexOfErpDocname = CursorUtil.getColumnIndexOrThrow(_cursor, "erpDocName");
            final int _cursorIndexOfIsAcknowledged = CursorUtil.getColumnIndexOrThrow(_cursor, "isAcknowledged");
            final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
            final List<ReminderEntity> _result = new ArrayList<ReminderEntity>(_cursor.getCount());
            // moveToNext walks from before the first row to past the last; for a three-row result
            // it returns true three times, then false.
            while (_cursor.moveToNext()) {
                final ReminderEntity _item;
                final String _tmpId;
                _tmpId = _cursor.getString(_cursorIndexOfId);
                final String _tmpMessage;
                _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
                final String _tmpTriggerType;
                _tmpTriggerType = _cursor.getString(_cursorIndexOfTriggerType);
                final Long _tmpTriggerAtMs;
                if (_cursor.isNull(_cursorIndexOfTriggerAtMs)) {
                    _tmpTriggerAtMs = null;
                } else {
                    _tmpTriggerAtMs = _cursor.getLong(_cursorIndexOfTriggerAtMs);
                }
                final String _tmpErpEvent;
                if (_cursor.isNull(_cursorIndexOfErpEvent)) {
                    _tmpErpEvent = null;
                } else {
                    _tmpErpEvent = _cursor.getString(_cursorIndexOfErpEvent);
                }
                final String _tmpErpDocname;
                if (_cursor.isNull(_cursorIndexOfErpDocname)) {
                    _tmpErpDocname = null;
                } else {
                    _tmpErpDocname = _cursor.getString(_cursorIndexOfErpDocname);
                }
                final boolean _tmpIsAcknowledged;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsAcknowledged);
                _tmpIsAcknowledged = _tmp != 0;
                final long _tmpCreatedAt;
                _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                // Positional constructor call; reordering the entity's parameters means changing
                // all five bodies.
                _item = new ReminderEntity(_tmpId,_tmpMessage,_tmpTriggerType,_tmpTriggerAtMs,_tmpErpEvent,_tmpErpDocname,_tmpIsAcknowledged,_tmpCreatedAt);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            // The cursor is closed before release on every exit path.
            query.release();
        }
    }

    /**
     * Returns the first row mapped as in the list bodies, or null when the query yields no rows.
     */
    private ReminderEntity doCall4() {
        final Cursor _cursor = DBUtil.query(owner.database,
                query, false);
        try {
            // Looked up even when no row follows, so a missing column throws before the
            // empty-result null is reached.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
            final int _cursorIndexOfTriggerType = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerType");
            final int _cursorIndexOfTriggerAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerAtMs");
            final int _cursorIndexOfErpEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "erpEvent");
            final int _cursorIndexOfErpDocname = CursorUtil.getColumnIndexOrThrow(_cursor, "erpDocName");
            final int _cursorIndexOfIsAcknowledged = CursorUtil.getColumnIndexOrThrow(_cursor, "isAcknowledged");
            final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
            final ReminderEntity _result;
            // moveToFirst reports whether any row exists; if the query yields several, only the
            // first is mapped and the rest are ignored.
            if (_cursor.moveToFirst()) {
                final String _tmpId;
                _tmpId = _cursor.getString(_cursorIndexOfId);
                final String _tmpMessage;
                _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
                final String _tmpTriggerType;
                _tmpTriggerType = _cursor.getString(_cursorIndexOfTriggerType);
                final Long _tmpTriggerAtMs;
                if (_cursor.isNull(_cursorIndexOfTriggerAtMs)) {
                    _tmpTriggerAtMs = null;
                } else {
                    // Same Long boxing as the list bodies, so NULL and 0 stay distinct.
                    _tmpTriggerAtMs = _cursor.getLong(_cursorIndexOfTriggerAtMs);
                }
                final String _tmpErpEvent;
                if (_cursor.isNull(_cursorIndexOfErpEvent)) {
                    _tmpErpEvent = null;
                } else {
                    _tmpErpEvent = _cursor.getString(_cursorIndexOfErpEvent);
                }
                final String _tmpErpDocname;
                if (_cursor.isNull(_cursorIndexOfErpDocname)) {
                    _tmpErpDocname = null;
                } else {
                    _tmpErpDocname = _cursor.getString(_cursorIndexOfErpDocname);
                }
                final boolean _tmpIsAcknowledged;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsAcknowledged);
                // Same rule as the list bodies: nonzero is true.
                _tmpIsAcknowledged = _tmp != 0;
                final long _tmpCreatedAt;
                _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                // Built from the first row's values only; the constructor gets the same eight
                // arguments in the same order.
                _result = new ReminderEntity(_tmpId,_tmpMessage,_tmpTriggerType,_tmpTriggerAtMs,_tmpErpEvent,_tmpErpDocname,_tmpIsAcknowledged,_tmpCreatedAt);
            } else {
                // No row gives null, so callers of the default index must handle absence without
                // an exception.
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed before release on every exit, whether a row was found or not.
            _cursor.close();
            query.release();
        }
    }

    // Query 0 is not released after each call, so it is released here.
    @Override
    public void finalize() throws Throwable {
        // Only index 0 calls release here, and that branch never reaches super.finalize; this runs only
        // when the object is collected, at no fixed time.
        switch (switchIndex) {
            case 0:
                // Since doCall0 never calls release, the same callable can run call() repeatedly
                // against the query, and this is its only release.
                query.release();
                break;
            default:
                // Other indexes call release inside each body, so only the inherited finalize runs
                // for them.
                super.finalize();
        }
    }
}
