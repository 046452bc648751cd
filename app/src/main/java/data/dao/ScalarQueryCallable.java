/*
 * Runs a prepared single-value query on the feedback DAO's database and returns column 0 of the
 * first row. Kind 0 yields a String or null, and any other kind yields an Integer that falls back
 * to 0. Both branches close the cursor and release the query in finally, so each instance serves
 * one call.
 */
package data.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import androidx.room.util.DBUtil;

import feedback.FeedbackDaoImpl;

import java.util.concurrent.Callable;

public final class ScalarQueryCallable implements Callable {
    public final int kind;
    public final FeedbackDaoImpl dao;
    public final RoomSQLiteQuery query;

    public ScalarQueryCallable(FeedbackDaoImpl dao, RoomSQLiteQuery query, int queryKind) {
        this.kind = queryKind;
        this.dao = dao;
        this.query = query;
    }

    @Override
    public final Object call() {
        Object object;
        switch (this.kind) {
            case 0:
                RoomDatabase database = this.dao.database;
                RoomSQLiteQuery query = this.query;
                Cursor cursor = DBUtil.query(database, query, false);
                try {
                    // Null comes back both when there is no row and when the value itself is SQL
                    // NULL.
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        object = cursor.getString(0);
                    } else {
                        object = null;
                    }
                    return object;
                } finally {
                    cursor.close();
                    query.release();
                }
            default:
                RoomDatabase db = this.dao.database;
                RoomSQLiteQuery countQuery = this.query;
                Cursor countCursor = DBUtil.query(db, countQuery, false);
                try {
                    // No row gives 0 rather than null, so this branch always returns an Integer.
                    if (countCursor.moveToFirst()) {
                        object = Integer.valueOf(countCursor.getInt(0));
                    } else {
                        object = 0;
                    }
                    return object;
                } finally {
                    countCursor.close();
                    countQuery.release();
                }
        }
    }
}
