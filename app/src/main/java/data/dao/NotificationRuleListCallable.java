/*
 * Reads notification rule rows through a prepared Room query on the chat audit rule DAO's database
 * and returns them as a list of NotificationRuleEntity objects. Both branches map rows the same
 * way and differ only in cleanup. Every non-zero kind releases the query after closing the cursor,
 * while kind 0 only closes the cursor.
 */
package data.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import com.altenex.app.data.local.entity.NotificationRuleEntity;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import impl.ChatAuditRuleDaoImpl;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class NotificationRuleListCallable implements Callable {
    /**
     * 0 selects the branch whose call leaves the query unreleased; every other value releases it.
     */
    public final int kind;
    public final ChatAuditRuleDaoImpl holder;
    public final RoomSQLiteQuery query;

    public NotificationRuleListCallable(ChatAuditRuleDaoImpl holder, RoomSQLiteQuery query, int queryKind) {
        this.kind = queryKind;
        this.holder = holder;
        this.query = query;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0:
                Cursor cursor = DBUtil.query(this.holder.database, this.query, false);
                try {
                    // Each lookup throws if the named column is absent, so the query must return
                    // all eight rule columns.
                    int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int docTypeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "docType");
                    int eventColumn = CursorUtil.getColumnIndexOrThrow(cursor, "event");
                    int filterColumn = CursorUtil.getColumnIndexOrThrow(cursor, "filter");
                    int announceColumn = CursorUtil.getColumnIndexOrThrow(cursor, "announce");
                    int quietHoursExemptColumn = CursorUtil.getColumnIndexOrThrow(cursor, "quietHoursExempt");
                    int isActiveColumn = CursorUtil.getColumnIndexOrThrow(cursor, "isActive");
                    int createdAtColumn = CursorUtil.getColumnIndexOrThrow(cursor, "createdAt");
                    // The list is presized to the row count, so no rows give an empty list.
                    ArrayList arrayList = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        String id = cursor.getString(idColumn);
                        String docType = cursor.getString(docTypeColumn);
                        String event = cursor.getString(eventColumn);
                        // filter is the only column read behind a null check, so a SQL NULL stays
                        // null; id, docType and event are read with getString directly.
                        String filter = null;
                        if (!cursor.isNull(filterColumn)) {
                            filter = cursor.getString(filterColumn);
                        }
                        // isActive starts true and is cleared only when the stored value is
                        // exactly 0. This matches the rule for announce and quietHoursExempt: a
                        // stored 2 reads as true.
                        boolean isActive = true;
                        boolean announce;
                        if (cursor.getInt(announceColumn) != 0) {
                            announce = true;
                        } else {
                            announce = false;
                        }
                        boolean quietHoursExempt;
                        if (cursor.getInt(quietHoursExemptColumn) != 0) {
                            quietHoursExempt = true;
                        } else {
                            quietHoursExempt = false;
                        }
                        if (cursor.getInt(isActiveColumn) == 0) {
                            isActive = false;
                        }
                        // Arguments follow the constructor order: filter, then announce,
                        // quietHoursExempt, isActive, and createdAt as a long.
                        arrayList.add(new NotificationRuleEntity(id, docType, event, filter, announce, quietHoursExempt, isActive, cursor.getLong(createdAtColumn)));
                    }
                    return arrayList;
                } finally {
                    cursor.close();
                }
            default:
                RoomDatabase database = this.holder.database;
                RoomSQLiteQuery query = this.query;
                Cursor cursor2 = DBUtil.query(database, query, false);
                try {
                    int idColumn = CursorUtil.getColumnIndexOrThrow(cursor2, "id");
                    int docTypeColumn = CursorUtil.getColumnIndexOrThrow(cursor2, "docType");
                    int eventColumn = CursorUtil.getColumnIndexOrThrow(cursor2, "event");
                    int filterColumn = CursorUtil.getColumnIndexOrThrow(cursor2, "filter");
                    int announceColumn = CursorUtil.getColumnIndexOrThrow(cursor2, "announce");
                    int quietHoursExemptColumn = CursorUtil.getColumnIndexOrThrow(cursor2, "quietHoursExempt");
                    int isActiveColumn = CursorUtil.getColumnIndexOrThrow(cursor2, "isActive");
                    int createdAtColumn = CursorUtil.getColumnIndexOrThrow(cursor2, "createdAt");
                    ArrayList arrayList2 = new ArrayList(cursor2.getCount());
                    while (cursor2.moveToNext()) {
                        String id = cursor2.getString(idColumn);
                        String docType = cursor2.getString(docTypeColumn);
                        String event = cursor2.getString(eventColumn);
                        String filter = null;
                        if (!cursor2.isNull(filterColumn)) {
                            filter = cursor2.getString(filterColumn);
                        }
                        boolean isActive = true;
                        boolean announce;
                        if (cursor2.getInt(announceColumn) != 0) {
                            announce = true;
                        } else {
                            announce = false;
                        }
                        boolean quietHoursExempt;
                        if (cursor2.getInt(quietHoursExemptColumn) != 0) {
                            quietHoursExempt = true;
                        } else {
                            quietHoursExempt = false;
                        }
                        if (cursor2.getInt(isActiveColumn) == 0) {
                            isActive = false;
                        }
                        arrayList2.add(new NotificationRuleEntity(id, docType, event, filter, announce, quietHoursExempt, isActive, cursor2.getLong(createdAtColumn)));
                    }
                    return arrayList2;
                } finally {
                    cursor2.close();
                    // The query is released after the cursor closes, so the pooled query is not
                    // handed out again while rows are still being read.
                    query.release();
                }
        }
    }

    // Kind 0 does not release its query in call(), so it is released here.
    @Override
    public void finalize() throws Throwable {
        switch (this.kind) {
            case 0:
                // Runs only when the garbage collector finalizes this instance, so the release
                // happens at no fixed time after call.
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
