package jp.co.velralio.tamago.clicker.controller.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.model.Hotspot;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.model.db.provider.HotspotProvider;

/**
 * Static helpers for reading and writing hotspots. errorMessage is shared, and each saveHotspots
 * call resets and overwrites it.
 */
public class HotspotHelper {

    static final String TAG = "HotspotHelper";

    private static String errorMessage = "";

    /**
     * Parses a cursor and generates a Hotspot Bean.
     *
     * @param c Cursor
     * @return Hotspot Hotspot's bean
     */
    static Hotspot getHotspotFromCursor(Cursor c) {

        if (c == null) {
            return null;
        }

        // Getting variables
        int num = -1;
        int pageId = -1;
        String rectArea = null;
        int numOrderIndex = c.getColumnIndex("numOrder");
        if (numOrderIndex != -1) {
            num = c.getInt(numOrderIndex);
        }
        int pageIndex = c.getColumnIndex("pageId");
        if (pageIndex != -1) {
            pageId = c.getInt(pageIndex);
        }
        int rectAreaIndex = c.getColumnIndex("rectArea");
        if (rectAreaIndex != -1) {
            rectArea = c.getString(rectAreaIndex);
        }
        boolean valid = false;

        valid = num != -1 && pageId != -1 && rectArea != null;

        if (valid) {

            // Rect's unflatten separator is a space character
            Rect areaRect = Rect.unflattenFromString(rectArea);

            // Create the hotspot bean
            return new Hotspot(num, areaRect, pageId);
        }

        return null;
    }

    /**
     * Gets hotspot id from database given the page id and order number.
     *
     * @param context Android context
     * @param pageId Page id to be looked for
     * @param numOrder Order number of the hotspot within the page
     * @return Hotspot's id or -1 if id does not exist.
     */
    protected static int getHotspotId(Context context, int pageId, int numOrder) {

        if (context == null) {
            return -1;
        }

        // Retrieving id for hotspot
        String[] projection = {String.format("t2.%s", "id")};

        ContentResolver cr = context.getContentResolver();

        String where = String.format("t2.%s = ? AND t2.%s = ?", "pageId", "numOrder");
        String[] whereArgs = new String[] {
            String.valueOf(pageId),
            String.valueOf(numOrder)
        };

        Cursor c = null;

        try {
            c = cr.query(HotspotProvider.contentUri, projection, where, whereArgs, null);
        } catch (SQLException e) {
            e.getLocalizedMessage();
            setErrorWithTag(e.getMessage());
        }

        // The first matching row wins. The result is -1 when the query fails, finds nothing, or
        // lacks the id column.
        int hotspotId = -1;

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    int idIndex = c.getColumnIndex("id");
                    if (idIndex >= 0)
                        hotspotId = c.getInt(idIndex);
                }
            } finally {
                c.close();
            }
        }

        return hotspotId;
    }

    /**
     * Retrieves hotspot associated to a page given its id.
     * @param context context to retrieve ContentProviders
     * @param pageId Id of the desired page
     * @return Hotspot's list
     */
    public static List<Hotspot> getHotspots(Context context, int pageId) {

        if (context == null) {
            return null;
        }

        ContentResolver cr = context.getContentResolver();

        String[] projection = {
            String.format("t2.%s", "id"),
            String.format("t2.%s", "pageId"),
            String.format("t2.%s", "numOrder"),
            String.format("t2.%s", "rectArea")
        };

        String where = String.format("t2.%s=?", "pageId");
        String[] whereArgs = new String[] {String.valueOf(pageId)};

        // Sorting by ascending id keeps hotspots in a stable order across calls.
        String sortOrder = String.format("t2.%s ASC", "id");

        Cursor c = null;
        List<Hotspot> list = null;

        try {
            c = cr.query(HotspotProvider.contentUri, projection, where, whereArgs, sortOrder);
        } catch (SQLException e) {
            setErrorWithTag(e.getMessage());
        }

        if (c != null) {
            // getHotspotsFromCursor returns null when there are no rows, so callers get null as
            // well as lists.
            list = getHotspotsFromCursor(c);

            c.close();
        }

        return list;
    }

    /**
     * Parses the cursor to generate a list of hotspot.
     * @param c Cursor to parse data from
     * @return List<Hotspot> List of hotspot parsed from the cursor.
     */
    private static List<Hotspot> getHotspotsFromCursor(Cursor c) {

        if (c == null) {
            return null;
        }

        List<Hotspot> hotspots = null;

        if (c.moveToFirst()) {

            hotspots = new ArrayList<Hotspot>();

            while (!c.isAfterLast()) {

                Hotspot currHotspot = getHotspotFromCursor(c);

                if (currHotspot != null) {
                    hotspots.add(currHotspot);
                }

                c.moveToNext();
            }
        }

        return hotspots;
    }

    public static String getLastError() {
        return errorMessage;
    }

    /**
     * Returns a page that matches the page id and hotspot order number.
     * @param context Android context
     * @param pageId Page id to be looked for
     * @param numOrder Hotspot order number to be looked for
     * @return Page
     */
    public static Page getPage(Context context, int pageId, int numOrder) {

        if (context == null) {
            return null;
        }

        ContentResolver cr = context.getContentResolver();

        String where = String.format("t2.%s=? AND t2.%s=?", "pageId", "numOrder");
        String[] args = new String[] {
            String.valueOf(pageId),
            String.valueOf(numOrder)
        };

        Cursor c = null;

        List<Page> list = null;

        try {
            // A null projection returns all columns, so each row carries both the page fields and
            // the hotspot fields parsed below.
            c = cr.query(
                HotspotProvider.contentUri,
                null,
                where,
                args,
                null);
        } catch (SQLException e) {
            e.getLocalizedMessage();
            setErrorWithTag(e.getMessage());
        }

        if (c != null) {
            // Rows for several hotspots of one page collapse into a single Page, so a size of 1
            // means exactly one distinct page matched.
            list = getPagesFromCursor(c);

            c.close();
        }

        // Only a single matching page is returned
        if (list != null && list.size() == 1) {
            return list.get(0);
        }

        return null;
    }

    /**
     * Returns a page that contains the hotspot.
     * @param context Android context
     * @param hotspot Hotspot to be looked for
     * @return Page
     */
    public static Page getPage(Context context, Hotspot hotspot) {
        if (context != null && hotspot != null) {
            return getPage(context, hotspot.getPageId(), hotspot.getNum());
        }

        return null;
    }

    /**
     * Parses the cursor to generates a list of Pages and the hotspots associated
     * to it. Page rows may appear multiple times if having multiple hotspots.
     * @param c Cursor to parse data from
     * @return List<Page> List of pages parsed from the cursor.
     */
    private static List<Page> getPagesFromCursor(Cursor c) {

        if (c == null) {
            return null;
        }

        List<Page> pages = null;

        if (c.moveToFirst()) {

            pages = new ArrayList<Page>();

            while (!c.isAfterLast()) {

                Page page = PageHelper.getPageFromCursor(c);
                Hotspot currHotspot = HotspotHelper.getHotspotFromCursor(c);

                // A row is skipped if either the page or the hotspot fails to parse.
                if (page != null && currHotspot != null) {
                    // Grouping relies on Page.equals. Later rows for the same page add their
                    // hotspot to the first instance found.
                    if (pages.contains(page)) {
                        pages.get(pages.indexOf(page)).getHotspots().add(currHotspot);
                    } else {
                        page.getHotspots().add(currHotspot);
                        pages.add(page);
                    }
                }

                c.moveToNext();
            }
        }

        return pages;
    }

    /**
     * Save hotspots from the hotspots list and their associated links.
     *
     * @param context Android context
     * @param hotspots Hotspots and their links to be stored in the database
     * @return boolean True if successful or false if an error occurs.
     */
    public static boolean saveHotspots(Context context,
                                       List<Hotspot> hotspots) {

        errorMessage = "";

        // A null element rejects the whole list before anything is written.
        if (context == null
                || hotspots == null
                || hotspots.contains(null)) {

            errorMessage = "invalid hotspot params";
            return false;
        }

        boolean result = true;

        // Processing hotspot list
        for (Hotspot item : hotspots) {

            // Saving to database
            ContentResolver cr = context.getContentResolver();

            // Getting variables
            int num = item.getNum();
            Rect area = item.getArea();
            String type = item.getType();
            String title = item.getTitle();
            String url = item.getUrl();
            String mapLat = item.getMapLat();
            String mapLong = item.getMapLong();
            String mapTopTitle = item.getMapTopTitle();
            String mapBottomTitle = item.getMapBottomTitle();
            int msPageId  = item.getPageId();

            // Getting Links from current hotspot
            List<Link> links = item.getLinks();

            // Setup hotspot table
            ContentValues cv = new ContentValues();

            boolean inserted = true;

            cv.put("numOrder", num);
            // With no area, rectArea is left out of the insert. getHotspotFromCursor later drops
            // such a row if it reads the value as null.
            if (area != null) {
                cv.put("rectArea", area.flattenToString());
            }
            cv.put("pageId", msPageId);
            cv.put("mapBottomTitle", mapBottomTitle);
            cv.put("mapLat", mapLat);
            cv.put("mapLong", mapLong);
            cv.put("mapTopTitle", mapTopTitle);
            cv.put("title", title);
            cv.put("type", type);
            cv.put("url", url);

            try {
                cr.insert(HotspotProvider.contentUri, cv);
            } catch (SQLiteConstraintException e) {
                setErrorWithTag(e.getMessage());
                inserted = false;
            } catch (SQLException e ) {
                setErrorWithTag(e.getMessage());
                inserted = false;
            }

            // Track insertion result
            result = result && inserted;

            // After the first failure, later hotspots are still inserted, but their links are not
            // saved and the method returns false.
            if (result) {
                // Saving links for hotspot
                result = result && LinkHelper.saveLinks(context, links);

                // Updating errorMessage with latest execution status
                errorMessage = LinkHelper.getLastError();
            }
        }

        return result;
    }

    /**
     * Stores the message prefixed with {@code TAG} as the last error.
     *
     * @param message Message to be prefixed with {@code TAG}
     */
    public static void setErrorWithTag(String message) {
        // Example: the message "x" is stored as "HotspotHelper: x".
        errorMessage = TAG + ": " + message;
    }
}
