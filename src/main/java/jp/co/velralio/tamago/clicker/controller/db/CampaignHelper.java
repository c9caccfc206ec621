package jp.co.velralio.tamago.clicker.controller.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import jp.co.velralio.tamago.clicker.model.Campaign;
import jp.co.velralio.tamago.clicker.model.Client;
import jp.co.velralio.tamago.clicker.model.db.provider.CampaignProvider;

/**
 * Static helpers for campaign rows through CampaignProvider. A campaign row refers to its client
 * row, so the client must be saved first.
 */
public class CampaignHelper {

    /**
     * Reads the campaign with the given row id, together with its client.
     *
     * @param context the current context.
     * @param id      the DB row id of the campaign.
     * @return the campaign, or null for invalid params, a query error, or not exactly one
     *         matching row.
     */
    public static Campaign getCampaign(Context context, int id) {
        // Row ids are positive, so 0 and negative ids are rejected before querying.
        if ((context == null) || (id <= 0)) {
            return null;
        }

        Campaign aCampaign = null;
        ContentResolver cr = context.getContentResolver();

        String where = String.format("%s=?", CampaignProvider.COL_ID);
        String[] selectionArgs = {String.valueOf(id)};

        Cursor cur = null;
        try {
            cur = cr.query(CampaignProvider.contentUri, CampaignProvider.PROJECTION, where,
                    selectionArgs, null);
        } catch (SQLException e) {
            e.getLocalizedMessage();
        }

        if (cur != null) {
            // Zero or several matches leave the result null.
            if (cur.getCount() == 1) {
                cur.moveToFirst();
                aCampaign = setupCampaign(context, cur);
            }
            cur.close();
        }

        return aCampaign;
    }

    /**
     * Inserts the campaign, or finds the row already stored with the same campaign id and name.
     *
     * @param context   the current context.
     * @param aCampaign the campaign to store; its client must already hold its DB row id.
     * @return the DB row id of the campaign, or null on failure.
     */
    public static Integer saveCampaign(Context context, Campaign aCampaign) {
        if ((context == null) || (aCampaign == null) || (aCampaign.getClient() == null)) {
            return null;
        }

        Uri uri = null;
        Integer campaignId = null;

        ContentValues cv = new ContentValues();
        cv.put(CampaignProvider.COL_CAMPAIGN, aCampaign.getCampaignId());
        cv.put(CampaignProvider.COL_NAME, aCampaign.getCampaignName());
        cv.put(CampaignProvider.COL_CLIENT_ID, aCampaign.getClient().getId());

        ContentResolver cr = context.getContentResolver();
        // SQLiteConstraintException is a subclass of SQLException, so its catch must come first.
        try {
            uri = cr.insert(CampaignProvider.contentUri, cv);
        } catch (SQLiteConstraintException e) {
            // campaign already exists, look up its id
            campaignId = getIdByCampaignId(context, aCampaign.getCampaignId(),
                    aCampaign.getCampaignName());
            e.getLocalizedMessage();
        } catch (SQLException e) {
            e.getLocalizedMessage();
        }
        if (uri != null) {
            campaignId = Integer.valueOf(uri.getLastPathSegment());
        }
        return campaignId;
    }

    /**
     * Returns the "id" of the first row whose campaignId and name match, or null when there is no
     * match, either value is null (both columns are NOT NULL), or a query error occurs.
     */
    private static Integer getIdByCampaignId(Context context, String strCampaignId, String name) {
        if ((strCampaignId == null) || (name == null)) {
            return null;
        }

        ContentResolver cr = context.getContentResolver();
        String[] projection = {CampaignProvider.COL_ID};
        String where = String.format("%s = ? AND %s = ?", CampaignProvider.COL_CAMPAIGN,
                CampaignProvider.COL_NAME);
        String[] selectionArgs = {strCampaignId, name};

        Integer id = null;

        try {
            Cursor cur = cr.query(CampaignProvider.contentUri, projection, where, selectionArgs, null);
            if (cur != null) {
                try {
                    if (cur.moveToFirst()) {
                        int idx = cur.getColumnIndex(CampaignProvider.COL_ID);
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
        }
        return id;
    }

    /**
     * Builds a Campaign from the current record of a cursor holding the columns of
     * CampaignProvider.PROJECTION, and reads its client by the stored client row id.
     *
     * @param context the current context.
     * @param cur     the cursor pointing to a record in the Campaign table.
     * @return a Campaign object if the id is positive, else null.
     */
    private static Campaign setupCampaign(Context context, Cursor cur) {
        int id = -1;
        int idx = cur.getColumnIndex(CampaignProvider.COL_ID);
        if (idx != -1) {
            id = cur.getInt(idx);
        }

        String campaignId = null;
        idx = cur.getColumnIndex(CampaignProvider.COL_CAMPAIGN);
        if (idx != -1) {
            campaignId = cur.getString(idx);
        }

        String name = null;
        idx = cur.getColumnIndex(CampaignProvider.COL_NAME);
        if (idx != -1) {
            name = cur.getString(idx);
        }

        int clientRowId = -1;
        idx = cur.getColumnIndex(CampaignProvider.COL_CLIENT_ID);
        if (idx != -1) {
            clientRowId = cur.getInt(idx);
        }

        if (id <= 0) {
            return null;
        }
        Client client = ClientHelper.getClient(context, clientRowId);
        return new Campaign(id, campaignId, name, client);
    }
}
