/*
 * Stores and looks up clients through the client content provider, mapping between the table's
 * integer row id and the string clientId. saveClient inserts a clientId, and when the insert hits
 * a constraint violation it falls back to getIdByClientId to return the existing row's id.
 * getClient reads a single row back into a Client through setupClient. Failures are recorded in a
 * static error message that getLastError reads, and only a successful save resets it.
 */
package jp.co.velralio.tamago.clicker.controller.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import jp.co.velralio.tamago.clicker.model.Client;
import jp.co.velralio.tamago.clicker.model.db.provider.ClientProvider;

public class ClientHelper {
    static final String TAG = ClientHelper.class.getSimpleName();

    /**
     * Shared by all methods. Because only saveClient clears it, it may still hold an older failure
     * after a lookup that succeeded.
     */
    private static String errorMessage = "";

    /**
     * Returns false for a null context or a caught SQLException. Deleting zero rows still returns
     * true.
     */
    public static boolean deleteClient(Context context, int id) {

        if (context == null ) {
            return false;
        }

        int nbDeleted = 0;
        // Produces "id=?", with the id bound as a string argument.
        String where = String.format("%s=?", "id");
        ContentResolver cr = context.getContentResolver();
        try {
            nbDeleted = cr.delete(ClientProvider.contentUri, where, new String[]{String.valueOf(id)});
        } catch (SQLException e) {
            // -1 separates a caught exception from a delete that matched no row, which still
            // returns true.
            nbDeleted = -1;
            e.getLocalizedMessage();
            errorMessage = e.getMessage();
        }

        if (nbDeleted >= 0){
            return true;
        }
        else {
            return false;
        }
    }

    public static Client getClient(Context context, int id) {
        // Ids of zero or below are rejected before any query runs.
        if ((context == null) || (id <= 0)) {
            errorMessage = "invalid params";
            return null;
        }

        Client aClient = null;
        ContentResolver cr = context.getContentResolver();

        String where = String.format("%s=?", "id");
        String[] selectionArgs = {String.valueOf(id)};

        Cursor cur = null;
        try {
            cur = cr.query(ClientProvider.contentUri, ClientProvider.PROJECTION, where,
                    selectionArgs, null);

        } catch (SQLException e) {
            e.getLocalizedMessage();
            errorMessage = e.getMessage();
        }

        if (cur != null) {

            // Only a single match builds a Client. Zero or several rows, a row that setupClient
            // rejects, or a caught exception all leave the result null.
            if ((cur.getCount()) == 1) {
                cur.moveToFirst();
                aClient = setupClient(cur);
            } else {
                // not exactly one matching client
                cur.getCount();
            }
            cur.close();
        }

        return aClient;
    }

    public static Integer getIdByClientId(Context context, String strClientId) {
        if (context == null) {
            return null;
        }

        ContentResolver cr = context.getContentResolver();
        String[] projection = {"id"};
        // Matches the string clientId exactly. When several rows match, only the first row's id is
        // used, and null means no match or a failure.
        String where = String.format("%s = ?", "clientId");
        String[] selectionArgs = {strClientId};

        Integer id = null;

        try {
            Cursor cur = cr.query(ClientProvider.contentUri, projection, where, selectionArgs, null);
            if (cur != null) {
                try {
                    if (cur.moveToFirst() == true) {
                        int idx = cur.getColumnIndex("id");
                        if (idx >= 0) {
                            id = cur.getInt(idx);
                        }
                    }
                } finally {
                    cur.close();
                }
            }
        } catch (SQLException e) {
            e.getLocalizedMessage();
            errorMessage = e.getMessage();
        }
        return id;
    }

    public static String getLastError() {
        return errorMessage;
    }

    public static Integer saveClient(Context context, Client aClient) {
        if ((context == null) || (aClient == null)) {
            errorMessage = "invalid params";
            return null;
        }

        Uri uri = null;
        Integer clientId = null;

        ContentValues cv = new ContentValues();
        cv.put("clientId", aClient.getClientId());

        ContentResolver cr = context.getContentResolver();
        try {
            // A duplicate clientId makes the insert throw SQLiteConstraintException, and its
            // handler looks up the existing row so the caller still receives that row's id.
            uri = cr.insert(ClientProvider.contentUri, cv);

        } catch (SQLiteConstraintException e) {
            // client already exists, look up its id
            clientId = getIdByClientId(context, aClient.getClientId());
            e.getLocalizedMessage();
            errorMessage = e.getMessage();
        } catch (SQLException e) {
            e.getLocalizedMessage();
            errorMessage = e.getMessage();
        }
        if (uri != null) {
            // Parses the last path segment of the returned URI as the new row id. For example, a
            // URI ending in /7 gives 7.
            clientId = Integer.valueOf(uri.getLastPathSegment());
        }

        // A non-null id, whether newly inserted or found after a duplicate, clears the exception
        // message recorded in the handler.
        if (clientId != null){
            // reinit error value if operation succeeded
            errorMessage = "";
        }
        return clientId;
    }

    /**
     * Builds a Client from the current record of a cursor holding the
     * columns "id" and "clientId".
     * @param cur - the cursor pointing to a record in the Client table.
     * @return a Client object if the id is positive and the client id is not null, else null.
     */
    private static Client setupClient(Cursor cur) {

        if (cur == null){
            return null;
        }

        // A missing column leaves id at -1 or clientId empty. -1 fails the positive-id test below,
        // while an empty clientId still passes because only null is rejected.
        int id = -1;
        int idx = cur.getColumnIndex("id");
        if (idx != -1) {
            id = cur.getInt(idx);
        }

        String clientId = "";
        idx = cur.getColumnIndex("clientId");
        if (idx != -1) {
            clientId = cur.getString(idx);
        }
        if ((id > 0) && (clientId != null)) {
            return new Client(id, clientId);
        } else {
            return null;
        }
    }
}
