/*
 * Supplies the SQL text for one of eleven shared Room statements, chosen by the kind number given
 * at construction, over notification rules, the offline queue and reminders. Room calls
 * createQuery when it compiles the statement, and callers then bind the ? placeholders by 1-based
 * position.
 */
package data.dao;

import androidx.room.RoomDatabase;

import androidx.room.SharedSQLiteStatement;

public final class DaoStatement extends SharedSQLiteStatement {
    /**
     * The kind is fixed at construction, so an instance always yields the same SQL. Values 0 to 9
     * pick a statement, and any other value, negatives included, falls to the reminder cleanup in
     * default.
     */
    public final int kind;

    public DaoStatement(RoomDatabase database, int queryKind) {
        super(database);
        this.kind = queryKind;
    }

    // SQL of the statement selected by kind.
    @Override
    public final String createQuery() {
        String query;
        switch (this.kind) {
            case 0:
                query = "UPDATE notification_rules SET isActive = 0 WHERE id = ?";
                break;
            case 1:
                query = "DELETE FROM notification_rules WHERE id = ?";
                break;
            case 2:
                query = "UPDATE offline_queue SET status = 'in_flight' WHERE id = ?";
                break;
            case 3:
                query = "UPDATE offline_queue SET status = 'done' WHERE id = ?";
                break;
            case 4:
                // Placeholders bind in order nextRetryAt, errorMessage, id. retryCount is raised
                // inside SQL, so each run adds one, e.g. 2 becomes 3.
                query = "UPDATE offline_queue SET status = 'pending', retryCount = retryCount + 1, nextRetryAt = ?, errorMessage = ? WHERE id = ?";
                break;
            case 5:
                query = "UPDATE offline_queue SET status = 'failed', errorMessage = ? WHERE id = ?";
                break;
            case 6:
                query = "DELETE FROM offline_queue WHERE status = 'done'";
                break;
            case 7:
                // Only in_flight rows whose nextRetryAt is strictly earlier than the bound value
                // return to pending.
                query = "UPDATE offline_queue SET status = 'pending' WHERE status = 'in_flight' AND nextRetryAt < ?";
                break;
            case 8:
                query = "UPDATE reminders SET isAcknowledged = 1 WHERE id = ?";
                break;
            case 9:
                query = "DELETE FROM reminders WHERE id = ?";
                break;
            default:
                query = "DELETE FROM reminders WHERE isAcknowledged = 1";
                break;
        }
        return query;
    }
}
