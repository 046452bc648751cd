/*
 * Performs one of two bulk writes on keyword data using the ids list. Kind 0 deletes
 * keyword_entries rows whose id is absent from the list and whose serverVersion is at least 0. Any
 * other kind passes the list to the holder's insertion adapter. Both paths run in one transaction
 * on the holder's database and return Unit.
 */
package data.dao;

import androidx.room.RoomDatabase;

import app.dispatch.GapKeywordReminderDaoImpl;

import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.util.StringUtil;

import androidx.room.EntityInsertionAdapter;


import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;

public final class KeywordListCallable implements Callable {
    public final int kind;
    public final GapKeywordReminderDaoImpl holder;
    /**
     * Kind 0 reads the elements as id strings, while other kinds pass them whole to the insertion
     * adapter.
     */
    public final List ids;

    public KeywordListCallable(GapKeywordReminderDaoImpl holder, List ids, int callableKind) {
        this.kind = callableKind;
        this.holder = holder;
        this.ids = ids;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0:
                StringBuilder builder = StringUtil.newStringBuilder().append("DELETE FROM keyword_entries WHERE id NOT IN (");
                List list = this.ids;
                // Appends one ? per id, comma separated, so three ids give IN (?,?,?), and the
                // loop below fills positions 1 to 3.
                StringUtil.appendPlaceholders(builder, list.size());
                // Rows with a negative serverVersion stay even when their id is not in the list.
                String sql = builder.append(") AND serverVersion >= 0").toString();
                GapKeywordReminderDaoImpl gapKeywordReminderDao = this.holder;
                // The statement is compiled per call rather than shared, because the placeholder
                // count follows the list size.
                SupportSQLiteStatement statement = gapKeywordReminderDao.database.compileStatement(sql);
                int i = 1;
                for (String id : (List<String>) list) {
                    statement.bindString(i, id);
                    i++;
                }
                RoomDatabase database = gapKeywordReminderDao.database;
                database.beginTransaction();
                try {
                    statement.executeUpdateDelete();
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                }
            default:
                GapKeywordReminderDaoImpl dao = this.holder;
                RoomDatabase db = dao.database;
                db.beginTransaction();
                try {
                    // All entities go in within the one transaction, so a failure part way through
                    // rolls back those already written.
                    dao.insertAdapter.insert(this.ids);
                    db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    db.endTransaction();
                }
        }
    }
}
