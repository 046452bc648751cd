/*
 * Runs a prepared Room query on the keyword reminder DAO's database and shapes the cursor into a
 * result chosen by kind. Kinds 0 and 1 give a list of keyword entries, kinds 2 and 3 give one
 * entry or null, and any other kind gives one Long or null. Each branch looks up columns by name,
 * reads rows, and closes the cursor in a finally block. Every kind except 1 also releases the
 * query in that block, so for those kinds the query is used by a single call.
 */
package data.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import app.dispatch.GapKeywordReminderDaoImpl;

import com.altenex.app.data.local.entity.KeywordEntryEntity;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class KeywordQueryCallable implements Callable {
    public final int kind;
    public final GapKeywordReminderDaoImpl holder;
    /**
     * This callable takes ownership of the query: call or finalize releases it back to Room's
     * query pool, so the caller should not also release it.
     */
    public final RoomSQLiteQuery query;

    public KeywordQueryCallable(GapKeywordReminderDaoImpl holder, RoomSQLiteQuery query, int queryKind) {
        this.kind = queryKind;
        this.holder = holder;
        this.query = query;
    }

    @Override
    public final Object call() {
        Object object;
        switch (this.kind) {
            case 0:
                RoomDatabase database = this.holder.database;
                RoomSQLiteQuery query = this.query;
                Cursor cursor = DBUtil.query(database, query, false);
                try {
                    // getColumnIndexOrThrow throws if a column is missing from the result. The
                    // query must therefore select all eight entry columns, in any order.
                    int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int realWordColumn = CursorUtil.getColumnIndexOrThrow(cursor, "realWord");
                    int codewordColumn = CursorUtil.getColumnIndexOrThrow(cursor, "codeword");
                    int categoryColumn = CursorUtil.getColumnIndexOrThrow(cursor, "category");
                    int isActiveColumn = CursorUtil.getColumnIndexOrThrow(cursor, "isActive");
                    int serverVersionColumn = CursorUtil.getColumnIndexOrThrow(cursor, "serverVersion");
                    int createdAtColumn = CursorUtil.getColumnIndexOrThrow(cursor, "createdAt");
                    int syncedAtColumn = CursorUtil.getColumnIndexOrThrow(cursor, "syncedAt");
                    // The list is presized to the row count. An empty result gives an empty list,
                    // never null.
                    ArrayList arrayList = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        String id = cursor.getString(idColumn);
                        String realWord = cursor.getString(realWordColumn);
                        String codeword = cursor.getString(codewordColumn);
                        String category = cursor.getString(categoryColumn);
                        boolean isActive;
                        // isActive is stored as an integer: 0 reads as false, and any other value,
                        // such as 1 or -1, reads as true.
                        if (cursor.getInt(isActiveColumn) != 0) {
                            isActive = true;
                        } else {
                            isActive = false;
                        }
                        // The three longs follow the constructor order serverVersion, createdAt,
                        // syncedAt, each read as a 64-bit value.
                        arrayList.add(new KeywordEntryEntity(id, realWord, codeword, category, isActive, cursor.getLong(serverVersionColumn), cursor.getLong(createdAtColumn), cursor.getLong(syncedAtColumn)));
                    }
                    return arrayList;
                } finally {
                    cursor.close();
                    // Releasing after close returns the query to Room's pool, so it must not be
                    // used past this point.
                    query.release();
                }
            case 1:
                // Maps rows exactly like kind 0; the two differ only in cleanup, where this
                // finally block closes the cursor but keeps the query.
                Cursor cursor2 = DBUtil.query(this.holder.database, this.query, false);
                try {
                    int idColumn = CursorUtil.getColumnIndexOrThrow(cursor2, "id");
                    int realWordColumn = CursorUtil.getColumnIndexOrThrow(cursor2, "realWord");
                    int codewordColumn = CursorUtil.getColumnIndexOrThrow(cursor2, "codeword");
                    int categoryColumn = CursorUtil.getColumnIndexOrThrow(cursor2, "category");
                    int isActiveColumn = CursorUtil.getColumnIndexOrThrow(cursor2, "isActive");
                    int serverVersionColumn = CursorUtil.getColumnIndexOrThrow(cursor2, "serverVersion");
                    int createdAtColumn = CursorUtil.getColumnIndexOrThrow(cursor2, "createdAt");
                    int syncedAtColumn = CursorUtil.getColumnIndexOrThrow(cursor2, "syncedAt");
                    ArrayList arrayList2 = new ArrayList(cursor2.getCount());
                    while (cursor2.moveToNext()) {
                        String id = cursor2.getString(idColumn);
                        String realWord = cursor2.getString(realWordColumn);
                        String codeword = cursor2.getString(codewordColumn);
                        String category = cursor2.getString(categoryColumn);
                        boolean isActive;
                        if (cursor2.getInt(isActiveColumn) != 0) {
                            isActive = true;
                        } else {
                            isActive = false;
                        }
                        arrayList2.add(new KeywordEntryEntity(id, realWord, codeword, category, isActive, cursor2.getLong(serverVersionColumn), cursor2.getLong(createdAtColumn), cursor2.getLong(syncedAtColumn)));
                    }
                    return arrayList2;
                } finally {
                    cursor2.close();
                }
            case 2:
                RoomDatabase database3 = this.holder.database;
                RoomSQLiteQuery query3 = this.query;
                Cursor cursor3 = DBUtil.query(database3, query3, false);
                try {
                    int idColumn = CursorUtil.getColumnIndexOrThrow(cursor3, "id");
                    int realWordColumn = CursorUtil.getColumnIndexOrThrow(cursor3, "realWord");
                    int codewordColumn = CursorUtil.getColumnIndexOrThrow(cursor3, "codeword");
                    int categoryColumn = CursorUtil.getColumnIndexOrThrow(cursor3, "category");
                    int isActiveColumn = CursorUtil.getColumnIndexOrThrow(cursor3, "isActive");
                    int serverVersionColumn = CursorUtil.getColumnIndexOrThrow(cursor3, "serverVersion");
                    int createdAtColumn = CursorUtil.getColumnIndexOrThrow(cursor3, "createdAt");
                    int syncedAtColumn = CursorUtil.getColumnIndexOrThrow(cursor3, "syncedAt");
                    // Reads only the first row and ignores any further rows. An empty result
                    // yields null rather than an exception.
                    if (cursor3.moveToFirst()) {
                        String id = cursor3.getString(idColumn);
                        String realWord = cursor3.getString(realWordColumn);
                        String codeword = cursor3.getString(codewordColumn);
                        String category = cursor3.getString(categoryColumn);
                        boolean isActive;
                        if (cursor3.getInt(isActiveColumn) != 0) {
                            isActive = true;
                        } else {
                            isActive = false;
                        }
                        object = new KeywordEntryEntity(id, realWord, codeword, category, isActive, cursor3.getLong(serverVersionColumn), cursor3.getLong(createdAtColumn), cursor3.getLong(syncedAtColumn));
                    } else {
                        object = null;
                    }
                    return object;
                } finally {
                    cursor3.close();
                    query3.release();
                }
            case 3:
                RoomDatabase database4 = this.holder.database;
                RoomSQLiteQuery query4 = this.query;
                Cursor cursor4 = DBUtil.query(database4, query4, false);
                try {
                    int idColumn = CursorUtil.getColumnIndexOrThrow(cursor4, "id");
                    int realWordColumn = CursorUtil.getColumnIndexOrThrow(cursor4, "realWord");
                    int codewordColumn = CursorUtil.getColumnIndexOrThrow(cursor4, "codeword");
                    int categoryColumn = CursorUtil.getColumnIndexOrThrow(cursor4, "category");
                    int isActiveColumn = CursorUtil.getColumnIndexOrThrow(cursor4, "isActive");
                    int serverVersionColumn = CursorUtil.getColumnIndexOrThrow(cursor4, "serverVersion");
                    int createdAtColumn = CursorUtil.getColumnIndexOrThrow(cursor4, "createdAt");
                    int syncedAtColumn = CursorUtil.getColumnIndexOrThrow(cursor4, "syncedAt");
                    // Identical to kind 2: returns the first matching entry, or null when there is
                    // none.
                    if (cursor4.moveToFirst()) {
                        String id = cursor4.getString(idColumn);
                        String realWord = cursor4.getString(realWordColumn);
                        String codeword = cursor4.getString(codewordColumn);
                        String category = cursor4.getString(categoryColumn);
                        boolean isActive;
                        if (cursor4.getInt(isActiveColumn) != 0) {
                            isActive = true;
                        } else {
                            isActive = false;
                        }
                        object = new KeywordEntryEntity(id, realWord, codeword, category, isActive, cursor4.getLong(serverVersionColumn), cursor4.getLong(createdAtColumn), cursor4.getLong(syncedAtColumn));
                    } else {
                        object = null;
                    }
                    return object;
                } finally {
                    cursor4.close();
                    query4.release();
                }
            default:
                RoomDatabase database5 = this.holder.database;
                RoomSQLiteQuery query5 = this.query;
                Cursor cursor5 = DBUtil.query(database5, query5, false);
                try {
                    // Reads column 0 of the first row only. A missing row and a SQL NULL both give
                    // null, while a stored 0 gives Long 0, so callers can tell absent from zero.
                    if (cursor5.moveToFirst() && !cursor5.isNull(0)) {
                        object = Long.valueOf(cursor5.getLong(0));
                    } else {
                        object = null;
                    }
                    return object;
                } finally {
                    cursor5.close();
                    query5.release();
                }
        }
    }

    // Kind 1 does not release its query in call(), so it is released here.
    @Override
    public void finalize() throws Throwable {
        switch (this.kind) {
            case 1:
                // Runs only when the garbage collector finalizes this instance, so the release
                // happens at some later time, not when call returns.
                this.query.release();
                return;
            default:
                // Other kinds released their query inside call, so only Object's default finalize
                // runs.
                super.finalize();
                return;
        }
    }
}
