package jp.co.velralio.tamago.clicker.controller.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.velralio.tamago.clicker.model.History;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.model.db.provider.HistoryProvider;

/**
 * Static helpers over the history provider. Every call writes its outcome to the shared
 * errorMessage, so getLastError reflects only the most recent call.
 */
public class HistoryHelper {

    static final String TAG = "HistoryHelper";
    private static String errorMessage = "";
    private static final String WHERE_ID = "id=?";
    private static final String WHERE_PAGE_ID = "pageId=?";
    private static final String SORT_DATE_DESC = "lastCaptureDate DESC";

    /**
     * Number of newest entries, ordered by lastCaptureDate, that cleanHistory keeps.
     * deleteOldHistory and getOldHistoryCount bind it as the LIMIT argument.
     */
    protected static final int HISTORY_LIMIT = 50;

    /**
     * Clean history table by removing old unused items. Maintaining the
     * history size limit of HISTORY_LIMIT. The items to be removed are based
     * on the most recently used date.
     *
     * @param context Android context
     * @return boolean Execution result of the operation
     */
    public static boolean cleanHistory(Context context) {

        // Reset first so an error left over from an earlier call is not reported for this one.
        errorMessage = "";
        boolean result = true;

        if (context == null) {
            errorMessage = "invalid params";
            return false;
        }

        int countHistory = getCountHistory(context);

        // Trimming runs only above the limit. A count of -1 from a failed count also skips it.
        if (countHistory > HISTORY_LIMIT) {
            // We need to delete some items to maintain the history limit
            int oldItems = getOldHistoryCount(context);
            // Count before deleting, because afterwards the same query finds no old rows. Example:
            // 53 entries with a limit of 50 give 3 old items, and the delete has to report exactly
            // 3 for this to succeed.
            int deleteResult = deleteOldHistory(context);

            // Check result numbers
            if (oldItems < 0 ||
                deleteResult < 0 ||
                oldItems != deleteResult) {
                result = false;
            }

            // Updating errorMessage
            errorMessage = getLastError();
        }

        return result;
    }

    /**
     * Removes all items in the History Table.
     *
     * @param context Android context
     * @return String The execution error message, empty on success
     */
    public static String deleteAllHistory(Context context) {

        if (context == null) {
            errorMessage = "invalid params";
            return "invalid params";
        }

        ContentResolver cr = context.getContentResolver();

        int result = -1;

        try {
            // Passing 'where' and 'whereArgs' as null erases all rows of the table.
            result = cr.delete(HistoryProvider.contentUri, null, null);
        } catch (SQLException e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
        }

        // cleanPagesUnused runs after the history rows are gone, so the pages they referenced no
        // longer count as used.
        if (result >= 0) {
            // Everything ok. Remove pages no longer referenced
            if (!PageHelper.cleanPagesUnused(context)) {
                errorMessage = PageHelper.getLastError();
                return errorMessage;
            }

            errorMessage = "";
            return errorMessage;
        }

        errorMessage = "Delete operation failed.";
        return errorMessage;
    }

    /**
     * Removes an entity from the data source given the ID.
     *
     * @param context Android context
     * @param id Identification of a database item
     * @param cleanPages True to clean unused pages when erasing a history record
     * @return String The execution error message
     */
    public static String deleteHistoryById(Context context, int id, boolean cleanPages) {

        // Ids must be positive. 0 or a negative id is rejected before the provider is touched.
        if (context == null || id <= 0) {
            errorMessage = "invalid params";
            return errorMessage;
        }

        ContentResolver cr = context.getContentResolver();

        int result = 0;

        try {
            result = cr.delete(
                HistoryProvider.contentUri,
                WHERE_ID,
                new String[] { String.valueOf(id) });
        } catch (SQLException e) {
            e.getLocalizedMessage();
            errorMessage = e.getMessage();
        }

        // Success needs exactly one removed row. 0 means no entry had that id.
        if (result == 1) {
            errorMessage = "";
            if (cleanPages) {
                PageHelper.cleanPagesUnused(context);
                errorMessage = PageHelper.getLastError();
            }
            return errorMessage;
        }

        errorMessage = "Delete operation failed.";
        return errorMessage;
    }

    /**
     * Removes an entity from the data source given the pageId.
     *
     * @param context Android context
     * @param pageId Identification of a page database item
     * @param cleanPages True to clean unused pages when erasing a history record
     * @return String The execution error message
     */
    public static String deleteHistoryByPageId(Context context, int pageId, boolean cleanPages) {

        // getHistoryByPageId returns null both for no match and for several matches. Either way
        // the result is an empty string, the same value as success.
        History historyItem = getHistoryByPageId(context, pageId);

        if (historyItem != null) {
            return deleteHistoryById(context, historyItem.getId(), cleanPages);
        }

        return "";
    }

    /**
     * Removes an entity from the data source given the oldest used date.
     *
     * @param context Android context
     * @return int Number of removed items or -1 if errors happened.
     */
    protected static int deleteOldHistory(Context context) {

        errorMessage = "";

        if (context == null) {
            errorMessage = "invalid params";
            return -1;
        }

        ContentResolver cr = context.getContentResolver();

        // Deletes every row whose id is not among the HISTORY_LIMIT newest by lastCaptureDate in
        // RecentItem. getOldHistoryCount builds the same clause, and the two must stay identical
        // for cleanHistory's count check to pass.
        String whereClause = String.format(
            "%s NOT IN ( "+
            "    SELECT t2.%s "+
            "FROM %s t2"+
            "    ORDER BY %s DESC "+
            "    LIMIT ? "+
            ")",
            "id",
            "id",
            "RecentItem",
            "lastCaptureDate");

        int result = -1;

        try {
            result = cr.delete(
                HistoryProvider.contentUri,
                whereClause,
                new String[] { String.valueOf(HISTORY_LIMIT) });
        } catch (SQLException e ) {
            e.getLocalizedMessage();
            errorMessage = e.getMessage();
        }

        // -1 survives only when the provider threw. A completed delete returns a count of 0 or
        // more.
        if (result == -1) {
            errorMessage = "Error deleting old history";
        }

        return result;
    };

    /**
     * Returns all history pages.
     * @param context Android context
     * @return List<History> All entries that were found
     */
    public static List<History> getAllHistoryItems(Context context) {

        if (context == null) {
            errorMessage = "invalid params";
            return null;
        }

        List<History> foundItems = null;

        ContentResolver cr = context.getContentResolver();

        Cursor c = null;

        try {
            c = cr.query(
                HistoryProvider.contentUri,
                HistoryProvider.PROJECTION,
                null,
                null,
                SORT_DATE_DESC);
        } catch (SQLException e) {
            e.getLocalizedMessage();
            errorMessage = e.getMessage();
        }

        // Returns null, not an empty list, when the query fails or finds no rows. Rows come newest
        // first.
        if (c == null) {
            return null;
        }

        try {
            if (c.moveToFirst()) {

                // Load data
                foundItems = new ArrayList<History>();

                // Load items
                while (!c.isAfterLast()) {

                    // Setup History Item
                    History history = setupHistoryItem(c);
                    if (history != null) {
                        foundItems.add(history);
                    }

                    c.moveToNext();
                }
            }
        } finally {
            c.close();
        }

        return foundItems;
    }

    /**
     * Gets the number of history items.
     *
     * @param context Android context
     * @return int The number of history items. Number lower than zero in case of error.
     */
    public static int getCountHistory(Context context) {

        if (context == null) {
            errorMessage = "invalid params";
            return -1;
        }

        final String projectionId = "COUNT";

        // The aggregate is aliased as COUNT so the column can be found by name below. If that
        // column is missing, -1 is returned.
        String[] projection = new String[] {
            String.format(
            "COUNT(%s) AS %s",
            "id",
            projectionId)
        };

        ContentResolver cr = context.getContentResolver();

        Cursor c = null;

        try {
            c = cr.query(
            HistoryProvider.contentUri,
            projection,
            null,
            null,
            null);
        } catch (SQLException e) {
            e.getLocalizedMessage();
            errorMessage = e.getMessage();
            return -1;
        }

        int result = 0;

        if(c != null) {
            try {
                if(c.moveToFirst()) {
                    int idIndex = c.getColumnIndex(projectionId);
                    if (idIndex >= 0) {
                        result = c.getInt(idIndex);
                    } else {
                        result = -1;
                    }
                }
            } finally {
                c.close();
            }
        }

        return result;
    }

    /**
     * Loads an entity from the data source given the ID.
     *
     * @param context Android context
     * @param id Identification of a history database item
     * @return History Returns a history Object
     */
    public static History getHistoryById(Context context, int id) {

        if (context == null) {
            errorMessage = "invalid params";
            return null;
        }

        ContentResolver cr = context.getContentResolver();

        Cursor c = null;

        try {
            c = cr.query(
            HistoryProvider.contentUri,
            HistoryProvider.PROJECTION,
            WHERE_ID,
            new String[] { String.valueOf(id) },
            null);
        } catch (SQLException e) {
            e.getLocalizedMessage();
            errorMessage = e.getMessage();
        }

        if (c == null) {
            return null;
        }

        try {
            // Find history
            if(c.moveToFirst()) {
                return setupHistoryItem(c);
            }

        } finally {
            c.close();
        }

        // Does not exist
        return null;
    }

    /**
     * Loads an entity from the data source given the page's ID.
     *
     * @param context Android context
     * @param pageId Identification of a page database item
     * @return History Returns a history Object
     */
    public static History getHistoryByPageId(Context context, int pageId) {

        if (context == null) {
            errorMessage = "invalid params";
            return null;
        }

        ContentResolver cr = context.getContentResolver();

        History foundItem = null;

        Cursor c = null;

        try {
            c = cr.query(
                HistoryProvider.contentUri,
                HistoryProvider.PROJECTION,
                WHERE_PAGE_ID,
                new String[] { String.valueOf(pageId) },
                null);
        } catch (SQLException e) {
            e.getLocalizedMessage();
            errorMessage = e.getMessage();
        }

        try {

            // Exactly one row is required. A page with zero or several history entries yields
            // null.
            if (c != null && c.getCount() == 1 && c.moveToFirst()) {

                // Setup history item
                foundItem = setupHistoryItem(c);
            }

        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Does not exist
        return foundItem;
    }

    /**
     * Returns the errorMessage.
     *
     * @return String The execution error message.
     */
    public static String getLastError() {
        return errorMessage;
    }

    /**
     * Get old items based on history size limit.
     *
     * @param context Android context
     * @return int The number of items. Number lower than zero in case of error.
     */
    protected static int getOldHistoryCount(Context context) {

        if (context == null) {
            errorMessage = "invalid params";
            return -1;
        }

        final String projectionId = "COUNT";

        String[] projection = new String[] {
            String.format(
            "COUNT(%s) AS %s",
            "id",
            projectionId)
        };

        // Must match the clause in deleteOldHistory so that the rows counted are the rows deleted.
        String whereClause = String.format(
            "%s NOT IN ( "+
            "    SELECT t2.%s "+
            "FROM %s t2"+
            "    ORDER BY %s DESC "+
            "    LIMIT ? "+
            ")",
            "id",
            "id",
            "RecentItem",
            "lastCaptureDate");

        ContentResolver cr = context.getContentResolver();

        Cursor c = null;

        try {
            c = cr.query(
            HistoryProvider.contentUri,
            projection,
            whereClause,
            new String[] { String.valueOf(HISTORY_LIMIT) },
            null);
         } catch (SQLException e) {
            e.getLocalizedMessage();
            errorMessage = e.getMessage();
         }

        int result = -1;

        if (c != null) {
            try {
                if(c.moveToFirst()) {
                    int idIndex = c.getColumnIndex(projectionId);
                    if (idIndex >= 0) {
                        result = c.getInt(idIndex);
                    }
                }
            } finally {
                c.close();
            }
        }

        return result;
    }

    /**
     * Save/Update one history item.
     *
     * @param context Android context
     * @param id Identification of a page database item
     * @param serverPageId Server's page id
     * @param revision Current document's revision
     * @param historyEnabled True if old history entries should be
     *        cleaned after saving.
     * @return boolean Execution status
     */
    protected static boolean saveHistory(Context context, int id,
            String serverPageId, String revision, boolean historyEnabled) {

        // Matching is by serverPageId, so a new instance of the same server page reuses the
        // history entry of an older instance instead of adding a second one.
        errorMessage = "";

        if (context == null) {
            errorMessage = "invalid params";
            return false;
        }

        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();

        int result = 0;

        // Update capture date
        long currentTime = new Date().getTime();

        // Find pages with the same server page id
        List<Page> equalPages = PageHelper.getPagesByServerPageId(context,
                serverPageId);

        // Null means the lookup failed. An empty list falls through to inserting a new entry.
        if (equalPages == null) {
            errorMessage = "page does not exist";
            return false;
        }

        // Check if there are history entries to be updated
        History matchHistory = null;
        Page matchPage = null;

        // Prioritize revision of the current page instance
        for (Page p : equalPages) {

            // The first page with a history entry ends the search. matchPage is set only if that
            // page also carries the requested revision.
            matchHistory = HistoryHelper.getHistoryByPageId(context, p.getId());

            if (matchHistory == null) {
                continue;
            }

            // There is an history entry. Check if revision is the same
            if (p.getRevision().equals(revision)) {
                matchPage = p;
            }

            break;
        }

        // Results
        boolean retValue = true;

        // Three outcomes. With no entry, a new one is inserted. With an entry for another
        // revision, that entry is repointed to page id and its date refreshed. With the same
        // revision, the matched entry is likewise pointed at page id and its date refreshed.
        if (matchHistory == null) {

            // No matched history. Insert a new entry
            cv.put("pageId", id);
            cv.put("lastCaptureDate", currentTime);
            try {
                result = cr.insert(
                                HistoryProvider.contentUri,
                                cv) != null ? 1 : 0;
            } catch (SQLiteConstraintException e) {
                errorMessage = e.getMessage();
            } catch (SQLException e) {
                errorMessage = e.getMessage();
            }
            retValue = result == 1;

        } else if (matchPage == null) {

            // History matches, but not the revision.
            // Let invalidation of old pages happen later
            // History should be recorded anyway. Need to override current revision

            cv.put("pageId", id);
            // The update is keyed by the entry's own id rather than pageId, because the entry
            // still points at the older page.
            cv.put("lastCaptureDate", currentTime);

            try {
                result = cr.update(
                            HistoryProvider.contentUri,
                            cv,
                            WHERE_ID,
                            new String[] { String.valueOf(matchHistory.getId()) });
            } catch (SQLException e) {
                e.getLocalizedMessage();
                errorMessage = e.getMessage();
            }

            retValue = result == 1;

        } else {

            // Page matches. Point the matched entry at this page and update timestamp.

            cv.put("pageId", id);
            cv.put("lastCaptureDate", currentTime);

            try {
                result = cr.update(
                            HistoryProvider.contentUri,
                            cv,
                            WHERE_ID,
                            new String[] { String.valueOf(matchHistory.getId()) });
            } catch (SQLException e) {
                e.getLocalizedMessage();
                errorMessage = e.getMessage();
            }

            retValue = result == 1;
        }

        // Perform garbage collection
        if(retValue && historyEnabled) {
            // Trimming runs before cleanPagesUnused so that pages whose entries were just trimmed
            // are removed in the same call.
            retValue = cleanHistory(context);

            // Updating errorMessage
            errorMessage = getLastError();
        }

        if (retValue) {

            // Remove pages not referenced in history
            retValue = PageHelper.cleanPagesUnused(context);

            // Updating errorMessage
            errorMessage = PageHelper.getLastError();
        }

        return retValue;
    }

    /**
     * Inserts a history entry for the page or updates its capture date
     * if an entry already exists.
     *
     * @param context Android context
     * @param id Identification of a page database item
     * @param historyEnabled True if old history entries should be
     *        cleaned after inserting.
     * @return boolean Execution status
     */
    protected static boolean saveHistory(Context context, int id,
        boolean historyEnabled) {

        errorMessage = "";

        if (context == null) {
            errorMessage = "invalid params";
            return false;
        }

        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();

        int result = 0;

        // Check if history for this page already exists
        History existingHistory = getHistoryByPageId(context, id);

        // Check results
        boolean retValue = false;

        // Update capture date
        long currentTime = new Date().getTime();

        // Only an insert grows the table, so trimming and the page cleanup after it run on this
        // branch alone. A timestamp update changes neither the row count nor which pages are
        // referenced.
        if (existingHistory == null) {

            // History does not exist. Insert a new entry
            cv.put("pageId", id);
            cv.put("lastCaptureDate", currentTime);
            try {
                result = cr.insert(
                            HistoryProvider.contentUri,
                            cv) != null ? 1 : 0;
                retValue = result == 1;
            } catch (SQLiteConstraintException e) {
                errorMessage = e.getMessage();
            } catch (SQLException e) {
                errorMessage = e.getMessage();
            }

            // Perform garbage collection
            if(retValue && historyEnabled) {
                retValue = cleanHistory(context);

                // Updating errorMessage
                errorMessage = getLastError();
            }

            if (retValue) {

                // Remove pages not referenced in history
                retValue = PageHelper.cleanPagesUnused(context);

                // Updating errorMessage
                errorMessage = PageHelper.getLastError();
            }

        } else {

            // History matches. Only need to update timestamp.

            cv.put("lastCaptureDate", currentTime);

            try {
                result = cr.update(
                    HistoryProvider.contentUri,
                    cv,
                    WHERE_PAGE_ID,
                    new String[] { String.valueOf(id) });
            } catch (SQLException e) {
                e.getLocalizedMessage();
                errorMessage = e.getMessage();
            }

            retValue = result == 1;

        }

        return retValue;
    }

    /**
     * Saves a history entry for the given page.
     *
     * @param context Android context
     * @param page Page to be recorded in history
     * @return boolean Execution status
     */
    public static boolean saveHistory(Context context, Page page) {

        if (page == null || context == null) {
            errorMessage = "invalid params";
            return false;
        }

        // Without a server page id there is no revision to compare, so the variant keyed only by
        // page id is used.
        if (page.getServerPageId() != null) {

            // This means revision might be valid
            return saveHistory(context,
                               page.getId(),
                               page.getServerPageId(),
                               page.getRevision(),
                               page.isHistoryEnabled());
        }

        // Otherwise, no savings based on revision
        return saveHistory(context,
                           page.getId(),
                           page.isHistoryEnabled());
    }

    /**
     * Creates a history item from the data of the cursor's current row.
     *
     * @param c Cursor
     * @return History New history entity
     */
    private static History setupHistoryItem(Cursor c) {

        if (c == null) {
            return null;
        }

        // Check EntityId
        int idIndex = c.getColumnIndex("id");
        // Any missing column yields null, and list callers skip such rows.
        if (idIndex < 0) {
            // ID must exist
            return null;
        }
        int id = c.getInt(idIndex);

        // Check PageID
        int pageIdIndex = c.getColumnIndex("pageId");
        if (pageIdIndex < 0) {
            // Page ID must exist
            return null;
        }
        int pageId = c.getInt(pageIdIndex);

        // Check CaptureDate
        int captureDateIndex = c.getColumnIndex("lastCaptureDate");
        if (captureDateIndex < 0) {
            // Capture date must exist
            return null;
        }
        // Stored as epoch milliseconds, as written from Date.getTime() in saveHistory.
        long captureTime = c.getLong(captureDateIndex);
        Date captureDate = new Date(captureTime);

        return new History(id, pageId, captureDate);
    }
}
