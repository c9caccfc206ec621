/*
 * Deletes, reads and inserts page capture locations (latitude, longitude, accuracy) through
 * PageCaptureLocationProvider's content URI. Rows are keyed by pageId. getLocationByLink also
 * finds a page's location from a linkId through a correlated subquery. Both getters accept only an
 * exact single match and map it with setupPageCaptureLocation, which requires a positive id.
 * Errors come back as null or false, with the text kept in the static errorMessage that
 * getLastError returns. No method here clears that text, so it can still hold an earlier failure.
 */
package jp.co.velralio.tamago.clicker.controller.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import jp.co.velralio.tamago.clicker.model.PageCaptureLocation;
import jp.co.velralio.tamago.clicker.model.db.provider.PageCaptureLocationProvider;

public class PageCaptureLocationHelper {

    // debugging
    static final String TAG = "PageCaptureLocationHelper";

    /**
     * Static and shared by all callers; only overwritten when a failure is recorded.
     */
    private static String errorMessage = "";

    public static String getLastError() {
        return errorMessage;
    }

    /**
     * Returns false for a null context or when the provider throws. Any other call returns true,
     * including when no row matches. pageId is not range-checked
     * here.
     */
    public static boolean deletePageCaptureLocation(Context context, int pageId) {
        boolean isDelete = false;
        if (context == null) {
            return isDelete;
        }

        final String selection = String.format("%s=?", "pageId");
        ContentResolver cr = context.getContentResolver();

        int count = 0;
        try {
            // The selection matches every row with this pageId, so all of them are removed, not
            // just one.
            count = cr.delete(PageCaptureLocationProvider.contentUri, selection, new String[] {String.valueOf(pageId)});
        } catch (SQLException e) {
            e.getLocalizedMessage();
            errorMessage = e.getMessage();
            // Returns at once so that isDelete stays false after a provider exception.
            return isDelete;
        }

        if (count >= 0) {
            isDelete = true;
        }

        return isDelete;
    }

    public static PageCaptureLocation getLocation(Context context, int pageId) {
        PageCaptureLocation retRow = null;
        // Ids of zero or below return null (setupPageCaptureLocation(null) is null) and record
        // "invalid params".
        if ((context == null) || (pageId <= 0)) {
            errorMessage = "invalid params";
            return setupPageCaptureLocation(null);
        }

        Cursor cursor = null;

        // pageIdで条件指定
        ContentResolver cr = context.getContentResolver();
        final String selection = String.format("%s=?", "pageId");
        String[] selectionArgs = { String.valueOf(pageId) };

        try {
            cursor = cr.query(PageCaptureLocationProvider.contentUri, PageCaptureLocationProvider.PROJECTION, selection, selectionArgs, null);
        } catch (SQLException e) {
                e.getLocalizedMessage();
            errorMessage = e.getMessage();
        }

        if (cursor != null) {
            final int count = cursor.getCount();
            // Zero or multiple rows for the page give null; moveToFirst positions the cursor
            // before mapping.
            if (count == 1) {
                cursor.moveToFirst();
                retRow = setupPageCaptureLocation(cursor);
            }
            cursor.close();
        }

        return retRow;
    }
    
    /**
     * Resolves the location of the page whose hotspot the given link points to, instead of
     * querying by pageId.
     */
    public static PageCaptureLocation getLocationByLink(Context context, int linkId) {
        PageCaptureLocation retRow = null;
        if ((context == null) || (linkId <= 0)) {
            errorMessage = "invalid params";
            return setupPageCaptureLocation(null);
        }

        Cursor cursor = null;

        // linkIdで条件指定
        ContentResolver cr = context.getContentResolver();
        // Formats to "EXISTS ( SELECT 1 FROM Hotspot h JOIN Link l ON h.id = l.hotspotId WHERE
        // l.id = ? AND PageCaptureLocation.pageId = h.pageId)". It keeps rows whose pageId equals
        // the pageId of the hotspot referenced by link ?. The correlation only resolves if the
        // provider queries a table named PageCaptureLocation.
        final String selection = String.format("EXISTS ("
                + "  SELECT 1 FROM %s h"
                + "   JOIN %s l ON h.%s = l.%s"
                + "   WHERE l.%s = ?"
                + "   AND %s.%s = h.%s)",
                "Hotspot", "Link", 
                "id", "hotspotId",
                "id", "PageCaptureLocation", 
                "pageId", "pageId"); 
        String[] selectionArgs = { String.valueOf(linkId) };

        try {
            cursor = cr.query(PageCaptureLocationProvider.contentUri, PageCaptureLocationProvider.PROJECTION, selection, selectionArgs, null);
        } catch (SQLException e) {
                e.getLocalizedMessage();
                errorMessage = e.getMessage();
        }

        if (cursor != null) {
            final int count = cursor.getCount();
            // If several hotspots or pages match the link, the count exceeds 1 and null is
            // returned.
            if (count == 1) {
                cursor.moveToFirst();
                retRow = setupPageCaptureLocation(cursor);
            }
            cursor.close();
        }

        return retRow;
    }

    public static boolean savePageCaptureLocation(Context context, int pageId, PageCaptureLocation pcl) {

        // A negative accuracy is rejected, and 0 is accepted. Unlike NearInfoHelper.saveNearInfo,
        // errorMessage is not reset on entry.
        if ((context == null) || (pcl == null) || (pageId <= 0) || (pcl.getAccuracy() < 0)) {
            errorMessage = "invalid params";
            return false;
        }
        ContentValues locationValues = new ContentValues();
        locationValues.put("latitude", pcl.getLatitude());
        locationValues.put("longitude", pcl.getLongitude());
        locationValues.put("accuracy", pcl.getAccuracy());
        // The stored pageId comes from the argument, not from pcl.
        locationValues.put("pageId", pageId);

        ContentResolver cr = context.getContentResolver();
        Uri result = null;
        try {
            result = cr.insert(PageCaptureLocationProvider.contentUri, locationValues);
        } catch (SQLiteConstraintException e) {
                e.getLocalizedMessage();
            errorMessage = e.getMessage();
        } catch (SQLException e) {
                e.getLocalizedMessage();
            errorMessage = e.getMessage();
        }
        // The insert counts as successful only when the provider returns a URI; its last path
        // segment is parsed as the new row id.
        boolean retResult = (result != null);
        if (retResult) {
            Integer id = Integer.valueOf(result.getLastPathSegment());
            retResult = (id != null);
        }
        return retResult;
    }

    /**
     * Reads each column by name. A missing column leaves id at -1 or a coordinate at 0.0, and only
     * the id decides whether an object is built.
     */
    private static PageCaptureLocation setupPageCaptureLocation(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        // 検索されたデータをオブジェクトに格納する。
        // 各データの取得。
        // 0. id
        int columnIndex;
        columnIndex = cursor.getColumnIndex("id");
        int id = -1;
        if (columnIndex != -1) {
            id = cursor.getInt(columnIndex);
        }

        // 1. 緯度
        columnIndex = cursor.getColumnIndex("latitude");
        double latitude = 0.0f;
        if (columnIndex != -1) {
            latitude = cursor.getDouble(columnIndex);
        }

        // 2. 経度
        columnIndex = cursor.getColumnIndex("longitude");
        double longitude = 0.0f;
        if (columnIndex != -1) {
            longitude = cursor.getDouble(columnIndex);
        }

        // 3. 位置精度
        columnIndex = cursor.getColumnIndex("accuracy");
        double accuracy = 0.0f;
        if (columnIndex != -1) {
            accuracy = cursor.getDouble(columnIndex);
        }

        // データがあればオブジェクトを構築
        boolean isValid = (id > 0);
        PageCaptureLocation retRow = null;
        if (isValid) {
            retRow = new PageCaptureLocation(id, latitude, longitude, accuracy);
        }

        return retRow;
    }
}
