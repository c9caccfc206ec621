package jp.co.velralio.tamago.clicker.controller.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.velralio.tamago.clicker.model.NotificationItem;

/**
 * A database helper for NotificationItem table.
 */
public final class NotificationItemHelper {

    /** The tag used for logging */
    private static final String TAG = "NotificationItemHelper";

    /**
     * Holds only static members and cannot be instantiated.
     */
    private NotificationItemHelper() {
    }

    /**The name of the table.*/
    public static final String TABLE_NAME = "NotificationItem";
    
    /**The identifier of the notification.*/
    protected static final String COL_ID = "id";
    
    /**The title of the notification item.*/
    protected static final String COL_TITLE = "title";
    
    /**The notification date.*/
    protected static final String COL_NOTIF_DATE = "notif_date";
    
    /**Indicator whether the notification has been read.*/
    protected static final String COL_READ = "read";
    
    /**The URL of the notification item.*/
    protected static final String COL_URL = "url";

    /**The columns of the NotificationItem table.*/
    protected static final String[] ALL_COLUMNS = {
        COL_ID, COL_TITLE, COL_NOTIF_DATE, COL_READ, COL_URL,
    };
    
    /**
     * Maps each name to its position in ALL_COLUMNS, for example title -> 1 and url -> 4. This
     * matches the cursor index only for queries whose projection is exactly ALL_COLUMNS.
     */
    protected static final Map<String, Integer> ALL_COLUMNS_AND_INDEXES = 
            new HashMap<String, Integer>();

    static {
        for (int i = 0, size = ALL_COLUMNS.length; i < size; i++) {
            ALL_COLUMNS_AND_INDEXES.put(ALL_COLUMNS[i], i);
        }
    }
    
    /**The ordering that puts the latest notification items first.*/
    private static final String ORDER_BY_LATEST = COL_NOTIF_DATE + " DESC";
    
    /**The SQL script to create the NotificationItem table.*/
    protected static final String CREATE_SCRIPT = String.format(
            "CREATE TABLE " + TABLE_NAME + "("
                + "%s INTEGER NOT NULL PRIMARY KEY, "
                + "%s VARCHAR NOT NULL, " 
                + "%s INTEGER NOT NULL, " 
                + "%s INTEGER NOT NULL, "
                + "%s VARCHAR)",
            COL_ID, COL_TITLE, COL_NOTIF_DATE, COL_READ, COL_URL);
    
    /**
     * Suffix for a bound "column = ?" condition, used in RETRIEVE_UNREAD_SCRIPT.
     */
    private static final String QUERY_SUB = " = ?"; 
    
    /**
     * Size of the window of newest items. Listing, unread counting and cleanup all use it, so they
     * all cover the same rows.
     */
    private static final int MAX_NOTIF_COUNT = 100;

    /**Counts the notifications with a given read state among the latest MAX_NOTIF_COUNT.*/
    private static final String RETRIEVE_UNREAD_SCRIPT = String.format(
            "SELECT COUNT(1) FROM "
                + "(SELECT * FROM "
                    + "(SELECT %s FROM %s ORDER BY %s DESC LIMIT %d)"
                + " WHERE %s" + QUERY_SUB + ")",
            COL_READ, TABLE_NAME, COL_NOTIF_DATE, MAX_NOTIF_COUNT, 
            COL_READ);
    
    /**
     * Deletes every row whose id is not among the MAX_NOTIF_COUNT newest by notif_date. When rows
     * share the cutoff date, SQLite does not define which of them are kept.
     */
    private static final String CLEANUP_SCRIPT = String.format(
            "DELETE FROM %s WHERE %s NOT IN (SELECT %s FROM %s ORDER BY %s DESC LIMIT %d)", 
            TABLE_NAME, COL_ID, COL_ID, TABLE_NAME, COL_NOTIF_DATE, MAX_NOTIF_COUNT);

    /**
     * Retrieves the latest notification items, up to MAX_NOTIF_COUNT.
     * 
     * @return A list of Notification items.
     */
    public static ArrayList<NotificationItem> getLatestNotifications() {
        // Returns an empty list, never null, when there are no rows or the query fails.
        ArrayList<NotificationItem> notifications = new ArrayList<NotificationItem>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
            cursor = db.query(TABLE_NAME, ALL_COLUMNS,
                    null, null,
                    null, null,
                    ORDER_BY_LATEST, String.valueOf(MAX_NOTIF_COUNT));
            // The projection is ALL_COLUMNS, which is what ALL_COLUMNS_AND_INDEXES assumes.
            getNotificationsFromCursor(cursor, notifications);
        } catch (SQLiteException e) {

        } catch (NullPointerException e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return notifications;
    }
    
    /**
     * Deletes notifications that are outside the MAX_NOTIF_COUNT.
     */
    private static void cleanupExcessNotifications() {
        try {
            // Errors are swallowed, so excess rows remain until a later batch save succeeds.
            SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
    
            ContentValues content = new ContentValues();
            content.put(COL_READ, NotificationItem.READ_INT);
            db.execSQL(CLEANUP_SCRIPT);
        } catch (SQLiteException e) {
        } catch (NullPointerException e) {
        }
    }

    /**
     * Deletes the notification item from the database.
     * 
     * @param notificationId - The identifier of the notification item to be deleted.
     */
    public static void deleteNotification(int notificationId) {
        // An id that is not found deletes nothing and raises no error.
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
            int delCount = db.delete(TABLE_NAME, COL_ID + " = ?",
                    new String[] {String.valueOf(notificationId) });
            String.format(Locale.getDefault(), "Deleted count: %s", delCount);
        } catch (SQLiteException e) {
            String.format(Locale.getDefault(), 
                    "An error has occurred while deleting notification. Notification ID: %s.", 
                    notificationId);
        } catch (NullPointerException e) {
        }
    }

    /**
     * Retrieves a specific notification item from the database.
     * 
     * @param notificationId - The identifier of the notification item to 
     * be retrieved.
     * @return The retrieved notification item.
     */
    public static NotificationItem getNotificationItem(int notificationId) {
        // Returns null when the id is not found. Only NullPointerException is caught here, so an
        // SQLiteException reaches the caller.
        Cursor cursor = null;
        NotificationItem notif = null;
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
            cursor = db.query(TABLE_NAME, ALL_COLUMNS,
                    String.format(Locale.getDefault(), "%s = ?", COL_ID),
                    new String[] {String.valueOf(notificationId) }, 
                    null, null,
                    null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String title = cursor.getString(
                        ALL_COLUMNS_AND_INDEXES.get(COL_TITLE));
                long notifDate = cursor.getLong(
                        ALL_COLUMNS_AND_INDEXES.get(COL_NOTIF_DATE));
                // Only a stored 1 counts as read; any other value counts as unread.
                boolean read = cursor.getInt(
                        ALL_COLUMNS_AND_INDEXES.get(COL_READ)) == NotificationItem.READ_INT ? true : false;
                String url = cursor.getString(
                        ALL_COLUMNS_AND_INDEXES.get(COL_URL));

                // The id comes from the argument, not from the cursor; the query matched on it.
                notif = new NotificationItem(
                        notificationId, title, notifDate, read, url);
            }
        } catch (NullPointerException e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return notif;
    }

    /**
     * Retrieves all notification items from a cursor that points to 
     * the query result of a query to the database.
     * 
     * @param cursor - The cursor that has the results of the query from 
     * the database.
     * @param notifications - The list that receives the notification items retrieved.
     */
    private static final void getNotificationsFromCursor(
            Cursor cursor, ArrayList<NotificationItem> notifications) {

        // On an empty or null cursor the list is left unchanged. Otherwise items are appended in
        // cursor order, which for getLatestNotifications is newest first.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(
                        ALL_COLUMNS_AND_INDEXES.get(COL_ID));
                String title = cursor.getString(
                        ALL_COLUMNS_AND_INDEXES.get(COL_TITLE));
                long notifDate = cursor.getLong(
                        ALL_COLUMNS_AND_INDEXES.get(COL_NOTIF_DATE));
                boolean read = cursor.getInt(
                        ALL_COLUMNS_AND_INDEXES.get(COL_READ)) == NotificationItem.READ_INT ? true : false;
                String url = cursor.getString(
                        ALL_COLUMNS_AND_INDEXES.get(COL_URL));

                NotificationItem notif = new NotificationItem(
                        id, title, notifDate, read, url);

                notifications.add(notif);
            } while (cursor.moveToNext());
        }
    }
    
    /**
     * Returns the number of unread notifications among the latest MAX_NOTIF_COUNT.
     * 
     * @return The number of the unread notifications.
     */
    public static final int getUnreadNotificationCount() {
        Cursor cursor = null;
        int unreadCount = 0;
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
            // "0" binds to "read = ?", so only unread rows within the newest MAX_NOTIF_COUNT are
            // counted. For example, 100 newest rows with 3 unread gives 3. Unread rows older than
            // the window are not counted.
            cursor = db.rawQuery(RETRIEVE_UNREAD_SCRIPT, new String[] {"0"});
            unreadCount = getUnreadNotificationCount(cursor);
        } catch (SQLiteException e) {

        } catch (NullPointerException e) {
            String.format("Database is not yet initialized.");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return unreadCount;
    }

    /**
     * Extracts the unread notification count from a cursor that points to 
     * the query result of a query to the database.
     * 
     * @param cursor - The cursor that has the results of the query from 
     * the database.
     * @return The unread notification count.
     */
    private static final int getUnreadNotificationCount(Cursor cursor) {
        // COUNT yields exactly one row. A null or empty cursor gives 0.
        if (cursor != null && cursor.moveToFirst()) { 
            return cursor.getInt(0);
        } else {
            return 0;
        }
    }

    /**
     * Saves a notification item to the database.
     * 
     * @param notif - The notification item to be saved.
     */
    public static void saveNotificationItem(NotificationItem notif) {
        // A null item is ignored without any error.
        if (notif != null) {
            try {
                SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();

                ContentValues content = new ContentValues();
                content.put(COL_ID, notif.getId());
                content.put(COL_TITLE, notif.getTitle());
                content.put(COL_NOTIF_DATE, notif.getNotifDate());
                content.put(COL_READ, notif.isReadInt());
                content.put(COL_URL, notif.getUrl());
                
                // CONFLICT_IGNORE leaves an existing row with the same id untouched. A
                // re-delivered item therefore keeps its stored read state instead of resetting it.
                db.insertWithOnConflict(TABLE_NAME, null, content, 
                        SQLiteDatabase.CONFLICT_IGNORE);
            } catch (SQLiteException e) {
                String.format("Error saving notification item. ID: %s, Title: %s", 
                        notif.getId(), notif.getTitle());
            } catch (NumberFormatException nfe) {
                String.format("Notification not saved; ID is invalid. " 
                        + "ID: %s, Title: %s", notif.getId(), notif.getTitle());
            } catch (NullPointerException npe) {
            }
        }
    }
    
    /**
     * Saves one or more notification items to the database.
     * 
     * @param notifications One or more notification items to be saved.
     */
    public static void saveNotificationItems(List<NotificationItem> notifications) {
        // The list must not be null. Each item is saved on its own, so a failed item does not stop
        // the rest.
        for (NotificationItem notification : notifications) {
            saveNotificationItem(notification);
        }
        // Trimming runs once, after all inserts, so it applies to the combined set. For example,
        // 95 stored plus 10 new leaves 100, and the 5 oldest are removed.
        cleanupExcessNotifications();
    }
    
    /**
     * Updates a notification to indicate that it has been read.
     * This has no effect if the notification ID is not found.
     * 
     * @param notificationId - The identifier of the notification item to be 
     * marked as read.
     */
    public static void setNotificationItemRead(int notificationId) {
        // Only sets read to 1; nothing in this class marks an item unread again.
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();

            ContentValues content = new ContentValues();
            content.put(COL_READ, NotificationItem.READ_INT);

            int updateCount = db.update(TABLE_NAME,
                    content,
                    COL_ID + " = ?",
                    new String[] {String.valueOf(notificationId) });
            String.format(Locale.getDefault(), "Updated count: %s", updateCount);
        } catch (SQLiteException e) {
            String.format(Locale.getDefault(), 
                    "An error has occurred while setting notification as read. Notification ID: %s.", 
                    notificationId);
        } catch (NullPointerException npe) {
        }
    }
}
