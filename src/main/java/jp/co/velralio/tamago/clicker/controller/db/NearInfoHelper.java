/*
 * Reads and writes the latitude, longitude and radius row tied to a linkId through
 * NearInfoProvider's content URI. getNearInfo queries by linkId and passes the cursor, moved to
 * its first row, to setupNearInfo, which builds a NearInfo only when all three columns are present
 * and non-null. saveNearInfo inserts a new row built from a NearInfo. Failures come back as null
 * or false, with the text kept in the static errorMessage that getLastError returns. saveNearInfo
 * clears that text first; getNearInfo only overwrites it on failure.
 */
package jp.co.velralio.tamago.clicker.controller.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import jp.co.velralio.tamago.clicker.model.NearInfo;
import jp.co.velralio.tamago.clicker.model.db.provider.NearInfoProvider;

public class NearInfoHelper {

    // debugging
    static final String TAG = "NearInfoHelper";

    /**
     * Shared by every caller of this class; holds the text of the most recent recorded failure.
     */
    private static String errorMessage = "";

    public static String getLastError() {
        return errorMessage;
    }

    public static NearInfo getNearInfo(Context context, int linkId) {
        NearInfo retRow = null;
        // Bad input returns null, since setupNearInfo(null) yields null, and records "invalid
        // params".
        if ((context == null) || (linkId <= 0)) {
            errorMessage = "invalid params";
            return setupNearInfo(null);
        }

        Cursor cursor = null;

        // linkIdで条件指定
        ContentResolver cr = context.getContentResolver();
        // Builds "linkId=?", bound to the id as text; for example, linkId 7 gives selectionArgs
        // {"7"}.
        final String selection = String.format("%s=?", "linkId");
        String[] selectionArgs = { String.valueOf(linkId) };

        try {
            cursor = cr.query(NearInfoProvider.contentUri, NearInfoProvider.PROJECTION, selection, selectionArgs, null);
        } catch (SQLException e) {
                // When the query throws, cursor stays null, so the method returns null and keeps
                // the exception message.
                e.getLocalizedMessage();
                errorMessage = e.getMessage();
        }

        if (cursor != null) {
            final int count = cursor.getCount();
            // Only an exact single match is converted; zero rows or several rows for the same
            // linkId return null. moveToFirst is needed because a new cursor sits before the first
            // row.
            if (count == 1) {
                cursor.moveToFirst();
                retRow = setupNearInfo(cursor);
            }
            cursor.close();
        }

        return retRow;
    }

    public static boolean saveNearInfo(Context context, int linkId, NearInfo nInfo) {
        errorMessage = "";

        // A negative radius is rejected, but a radius of 0 is accepted.
        if ((context == null) || (nInfo == null) || (linkId <= 0) || (nInfo.getRadius() < 0)) {
            errorMessage = "invalid params";
            return false;
        }

        ContentValues locationValues = new ContentValues();
        locationValues.put("latitude", nInfo.getLatitude());
        locationValues.put("longitude", nInfo.getLongitude());
        locationValues.put("radius", nInfo.getRadius());
        // These keys are the same column names setupNearInfo reads back by name.
        locationValues.put("linkId", linkId);

        ContentResolver cr = context.getContentResolver();
        Uri result = null;
        try {
            result = cr.insert(NearInfoProvider.contentUri, locationValues);
        } catch (SQLiteConstraintException e) {
                e.getLocalizedMessage();
            errorMessage = e.getMessage();
        } catch (SQLException e) {
                e.getLocalizedMessage();
            errorMessage = e.getMessage();
        }
        // Success means the provider returned a row URI; its last path segment, for example "12"
        // in ".../12", is parsed as the new row id.
        boolean retResult = (result != null);
        if (retResult) {
            Integer id = Integer.valueOf(result.getLastPathSegment());
            retResult = (id != null);
        }
        return retResult;
    }

    /**
     * Expects the cursor to be on a row already. A column missing from the projection counts as
     * null, which makes the result null.
     */
    public static NearInfo setupNearInfo(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        // 検索されたデータをオブジェクトに格納する。
        // 各データの取得。
        // 1.緯度
        int columnIndex;
        columnIndex = cursor.getColumnIndex("latitude");
        boolean isNullLatitude = true;
        double latitude = 0.0f;
        if (columnIndex != -1) {
            isNullLatitude = cursor.isNull(columnIndex);
            latitude = cursor.getDouble(columnIndex);
        }

        // 2.経度
        columnIndex = cursor.getColumnIndex("longitude");
        boolean isNullLongitude = true;
        double longitude = 0.0f;
        if (columnIndex != -1) {
            isNullLongitude = cursor.isNull(columnIndex);
            longitude = cursor.getDouble(columnIndex);
        }

        // 3.半径
        columnIndex = cursor.getColumnIndex("radius");
        boolean isNullRadius = true;
        double radius = 0.0f;
        if (columnIndex != -1) {
            isNullRadius = cursor.isNull(columnIndex);
            radius = cursor.getDouble(columnIndex);
        }

        // データがあればオブジェクトを構築
        boolean isValid = (!isNullLatitude && !isNullLongitude && !isNullRadius);
        NearInfo retRow = null;
        if (isValid) {
            retRow = new NearInfo(latitude, longitude, radius);
        }

        return retRow;
    }
}
