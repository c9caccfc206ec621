/*
 * Loads and stores per-link disable options through LinkDisableOptionProvider, and can merge them
 * with page-level options from PageDisableOptionHelper. Reads map each cursor row to a
 * DisableOption with setupLinkDisableItem and skip rows that lack a required column. Writes insert
 * one row per option. Empty results come back as null, and the static errorMessage holds the
 * latest failure for getLastError.
 */
package jp.co.velralio.tamago.clicker.controller.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.model.DisableOption;
import jp.co.velralio.tamago.clicker.model.db.provider.LinkDisableOptionProvider;

public class LinkDisableOptionHelper {
	static final String TAG = LinkDisableOptionHelper.class.getSimpleName();

	private static String errorMessage = "";
	
	/**
	 * Link-level options come first, then page-level ones, and both sets are kept in one list.
	 * Returns null when neither source yields anything.
	 */
	public static List<DisableOption> getAllDisableOptionsForLink(Context context, int linkId) {
		List<DisableOption> disableOptions = new ArrayList<DisableOption>();
		List<DisableOption> linkDisableOptions = getLinkDisableOptionsForLink(context, linkId);	
		if (linkDisableOptions != null) {
			disableOptions.addAll(linkDisableOptions);
		}
		
		List<DisableOption> pageDisableOptions = PageDisableOptionHelper.getDisableOptionsForLink(context, linkId);
		if (pageDisableOptions != null) {
			disableOptions.addAll(pageDisableOptions);
		}
		
		return disableOptions.isEmpty() ? null : disableOptions;
	}
	
	public static String getLastError() {
		return errorMessage;
	}
	
	public static List<DisableOption> getLinkDisableOptionsForLink(Context context, int linkId) {
		if (context == null) {
			return null;
		}
		
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = null;
		String[] PROJECTION = LinkDisableOptionProvider.PROJECTION;
		// ldo. refers to the alias the provider's query uses; linkId is bound as a string
		// argument.
		String selection = String.format("ldo.%s=?", "linkId");
		String[] selectionArgs = new String[]{String.valueOf(linkId)};

		try {
			cursor = contentResolver.query(LinkDisableOptionProvider.contentUri, 
					PROJECTION, selection, selectionArgs, null);
		} catch (SQLException ex) {
			ex.getLocalizedMessage();
			errorMessage = ex.getMessage();
		}
		
		if (cursor == null) {
			return null;
		}
		
		List<DisableOption> disableSettings = null;
		
		try {
			disableSettings = new ArrayList<DisableOption>();
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					DisableOption item = setupLinkDisableItem(cursor);
					if (item != null) {
						disableSettings.add(item);
					}
					cursor.moveToNext();
				}
			}
		} finally {
			// Closing in finally releases the cursor even if row conversion throws.
			cursor.close();
		}
		
		// Rows missing a required column were skipped, so a cursor full of such rows also ends up
		// as null.
		return disableSettings.isEmpty() ? null : disableSettings; 
	}
	
	/**
	 * Each option is inserted separately, with no transaction around them. With three options and
	 * one rejected, two rows remain and the result is still true. errorMessage then holds the text
	 * of the last failure.
	 */
	public static boolean saveLinkDisableOption(Context context, int linkId, List<DisableOption> disableOptions) {
		errorMessage = "";
		if (context == null || disableOptions == null || disableOptions.isEmpty()) {
			errorMessage = "invalid params";
			return false;
		}
		
		int rowsAffected = 0;
		for (DisableOption disableOption : disableOptions) {
			if (saveLinkDisableOption(context, linkId, disableOption)) {
				rowsAffected += 1;
			}
		}
		
		return rowsAffected > 0;
	}
	
	public static boolean saveLinkDisableOption(Context context, int linkId, DisableOption disableOption) {
		if (context == null || disableOption == null) {
			errorMessage = "invalid params";
			return false;
		}
		
		ContentValues values = new ContentValues();
		// Nothing here checks for an existing row first, so whether a duplicate is rejected
		// depends on the table's constraints.
		values.put("option", disableOption.getOption());
		values.put("disableType", disableOption.getDisableType());
		values.put("linkId", linkId);
		
		ContentResolver contentResolver = context.getContentResolver();
		Uri uri = null;
		
		try {
			uri = contentResolver.insert(LinkDisableOptionProvider.contentUri, values);
		} catch (SQLiteConstraintException ex) {
			ex.getLocalizedMessage();
			errorMessage = ex.getMessage();
		} catch (SQLException ex) {
			ex.getLocalizedMessage();
			errorMessage = ex.getMessage();
		}
		
		boolean success = false;
		
		if (uri != null) {
			// Parse the newly inserted id; a non-numeric segment throws
			success = Integer.valueOf(uri.getLastPathSegment()) != null;
		}
		
		return success;
	}
	
	/**
	 * All four columns (id, disableType, option and docName) must be present. A missing one
	 * discards the whole row rather than building a partial option. docName is passed through
	 * StringUtils.getStringAfterFirstDelimiter with "|" before use.
	 */
	private static DisableOption setupLinkDisableItem(Cursor cursor) {
		if (cursor == null) {
			return null;
		}
		
		int disableId;
		int columnIndex = cursor.getColumnIndex("id");
		if (columnIndex >= 0) {
			disableId = cursor.getInt(columnIndex);
		} else {
			return null;
		}
		
		String disableType;
		columnIndex = cursor.getColumnIndex("disableType");
		if (columnIndex >= 0) {
			disableType = cursor.getString(columnIndex);
		} else {
			return null;
		}
			
		String option;
		columnIndex = cursor.getColumnIndex("option");
		if (columnIndex >= 0) {
			option = cursor.getString(columnIndex);
		} else {
			return null;
		}
		
		String docName;
		columnIndex = cursor.getColumnIndex("docName");
		if (columnIndex >= 0) {
			docName = cursor.getString(columnIndex);
			docName = StringUtils.getStringAfterFirstDelimiter(docName, "|");
		} else {
			return null;
		}

		return new DisableOption(disableId, disableType, option, docName);
	}
}
