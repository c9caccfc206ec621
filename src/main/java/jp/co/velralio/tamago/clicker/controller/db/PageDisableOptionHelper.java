/*
 * Reads, deletes and inserts a page's option rows through the content resolver at
 * PageDisableOptionProvider's URI, mapping each cursor row into a DisableOption. The two readers
 * differ only in their selection: one filters by page id, the other by an EXISTS subquery that
 * ties the page to a link through its hotspots. Both readers share the same cursor walk and row
 * mapping, and both return null rather than an empty list. Caught SQL errors and bad arguments
 * write their text into one static message, read through getLastError; a later success in this
 * file never clears it.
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
import jp.co.velralio.tamago.clicker.model.db.provider.PageDisableOptionProvider;

public class PageDisableOptionHelper {
	
	static final String			TAG		= PageDisableOptionHelper.class.getSimpleName();
	/**
	 * Shared by every method here and overwritten by each failure, so it holds the most recent
	 * error text.
	 */
	private static String 		errorMessage = "";
	
	/**
	 * Deletes every option row of the page. Zero rows counts as success, since a page may have
	 * none. A null context or a caught SQLException returns false, the latter leaving its text
	 * in getLastError().
	 */
	public static boolean deleteDisableOptionById(Context context, int pageId) {
		
		String 			selection;
		int 			rowsDeletedCount;
		String[] 		selectionArgs;
		ContentResolver contentResolver;
		
		if (context == null) {
			return false;
		}
		
		// The column is unqualified here, while both queries qualify it with the pdo alias.
		selection = String.format("%s=?", "pageId");
		contentResolver = context.getContentResolver();
		try {
			selectionArgs = new String[] { String.valueOf(pageId) };
			rowsDeletedCount = contentResolver.delete(PageDisableOptionProvider.contentUri, selection, selectionArgs);
		} catch (SQLException e) {
			errorMessage = e.getMessage();
			// -1 marks a caught failure so the check below can tell it apart from a delete that
			// matched zero rows.
			rowsDeletedCount = -1;
		}
		
		return (rowsDeletedCount >= 0 ? true : false);
	}
	
	/**
	 * Obtain the page disable options from the database specified by the pageId.
	 * 
	 * @param context
	 * @param pageId
	 * @return
	 */
	public static List<DisableOption> getDisableOptions(Context context, int pageId) {
		
		List<DisableOption>	disableOptionList;
		Cursor				cursor;
		String				selection;
		String[]			selectionArgs;
		ContentResolver		contentResolver;
		
		if (context == null) {
			return null;
		}
		
		cursor = null;
		disableOptionList = null;
		contentResolver = context.getContentResolver();
		// The pdo alias is also what the EXISTS selection in getDisableOptionsForLink uses to
		// reach the outer option table.
		selection = String.format("pdo.%s=?", "pageId");
		
		try {
			selectionArgs = new String[] {String.valueOf(pageId)};
			cursor = contentResolver.query(PageDisableOptionProvider.contentUri, PageDisableOptionProvider.PROJECTION, selection, selectionArgs, null);
		} catch (SQLException e) {
			// query failed; cursor stays null
			errorMessage = e.getMessage();
		}
		
		// Null comes either from a caught SQLException or from the resolver itself returning no
		// cursor.
		if (cursor == null) {
			return null;
		}
		
		try {
			disableOptionList = new ArrayList<DisableOption>();
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					DisableOption item = setupPageDisableItem(cursor);
					// A row that lacks any of the four expected columns maps to null and is
					// skipped.
					if (item != null) {
						disableOptionList.add(item);
					}
					cursor.moveToNext();
				}
			}
			// An empty result becomes null, so callers see the same null for no rows, a failed
			// query and a null context.
			if (disableOptionList.isEmpty()) {
				disableOptionList = null;
			}
		} finally {
			// Closing in finally releases the cursor even if row mapping throws.
			cursor.close();
		}
		
		return disableOptionList;
	}
	
	/**
	 * Obtain the page disable options from the database for the target link object.
	 * 
	 * @param context
	 * @param linkId
	 * @return disableOptionList
	 */
	public static List<DisableOption> getDisableOptionsForLink(Context context, int linkId) {
		
		List<DisableOption>	disableOptionList;
		Cursor				cursor;
		String				selection;
		String[]			selectionArgs;
		ContentResolver		contentResolver;
		
		if (context == null) {
			return null;
		}
		
		cursor = null;
		disableOptionList = null;
		contentResolver = context.getContentResolver();
		// Expands to EXISTS (SELECT 1 FROM Hotspot h JOIN Link l ON h.id = l.hotspotId WHERE
		// pdo.pageId = h.pageId AND l.id = ?). For linkId 7, it selects the options of every page
		// that has a hotspot joined to link 7.
		selection = String.format("EXISTS ( "
				+ "  SELECT 1 FROM %s h "
				+ "  JOIN %s l ON h.%s = l.%s "
				+ "  WHERE pdo.%s = h.%s "
				+ "  AND l.%s = ?)", 
				"Hotspot", 
				"Link", "id", "hotspotId", 
				"pageId", "pageId", 
				"id");
		
		try {
			selectionArgs = new String[] {String.valueOf(linkId)};
			cursor = contentResolver.query(PageDisableOptionProvider.contentUri, PageDisableOptionProvider.PROJECTION, selection, selectionArgs, null);
		} catch (SQLException e) {
			// query failed; cursor stays null
			errorMessage = e.getMessage();
		}
		
		if (cursor == null) {
			return null;
		}
		
		try {
			disableOptionList = new ArrayList<DisableOption>();
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					DisableOption item = setupPageDisableItem(cursor);
					if (item != null) {
						disableOptionList.add(item);
					}
					cursor.moveToNext();
				}
			}
			if (disableOptionList.isEmpty()) {
				disableOptionList = null;
			}
		}  finally {
			cursor.close();
		}
		
		return disableOptionList;
	}
	
	/**
	 * Returns the latest failure text written by any method here, which may not come from the
	 * caller's most recent call.
	 */
	public static String getLastError() {
		return errorMessage;
	}
	
	public static boolean savePageDisableOption(Context context, int pageId,
			List<DisableOption> pageDisbleOptionsList) {
		
		int			savedRecordCount;
		
		// An empty list fails here, before any insert is tried.
		if (context == null 
				|| pageDisbleOptionsList == null 
				|| pageDisbleOptionsList.isEmpty()) {
			errorMessage = "invalid params";
			return false;
		}
		
		savedRecordCount = 0;
		
		// Each option is inserted on its own, with no rollback, so earlier rows stay saved when a
		// later insert fails.
		for (DisableOption option : pageDisbleOptionsList) {
			if (savePageDisableOption(context, pageId, option) == true) {
				++savedRecordCount;
			}
		}
		
		// True if at least one insert succeeded. With three options and one failure, the result is
		// still true, and getLastError holds the text of that failure.
		return (savedRecordCount > 0 ? true : false);
	}
	
	public static boolean savePageDisableOption(Context context, int pageId,
			DisableOption disableOption) {
		
		ContentResolver	contentResolver;
		ContentValues	disableOptionsCupboard;
		Uri				uri;
		boolean			success;
		
		if (context == null || disableOption == null) {
			errorMessage = "invalid params";
			return false;
		}
		
		uri = null;
		success = false;
		contentResolver = context.getContentResolver();
		// values to be inserted for the corresponding columns
		disableOptionsCupboard = new ContentValues();
		
		// The keys are the table's column names. The page id comes from the argument, not from the
		// option.
		disableOptionsCupboard.put("option", disableOption.getOption());
		disableOptionsCupboard.put("disableType", disableOption.getDisableType());
		disableOptionsCupboard.put("pageId", pageId);
		// put record into database
		try {
			// Either caught exception leaves uri null, which makes the result false.
			uri = contentResolver.insert(PageDisableOptionProvider.contentUri, disableOptionsCupboard);
		} catch (SQLiteConstraintException e) {
			errorMessage = e.getMessage();
		} catch (SQLException e) {
			errorMessage = e.getMessage();
		}
		
		if (uri != null) {
			success = true;
		}
		
		/* check the id of the inserted record */
		if (success) {
			// The last path segment of the returned URI is parsed as the new row id. A non-numeric
			// segment makes Integer.valueOf throw NumberFormatException, which is not caught here.
			String lastSegment = uri.getLastPathSegment();
			Integer id = Integer.valueOf(lastSegment);
			if (id != null) {
				success = true;
			} else {
				success = false;
			}
		}

		return success;
	}
	
	/**
	 * <p>
	 * Read data from Cursor and create DisableOption instance corresponding with the cursor record.
	 * </p>
	 * 
	 * @param cursor Cursor object
	 * @return DisableOption instance.
	 */
	private static DisableOption setupPageDisableItem(Cursor cursor) {
		
		int 	index;
		String	disableType;
		String	option;
		String	docName;
		
		if (cursor == null) {
			return null;
		}
		
		// Any missing column aborts the whole row with null. Column values themselves are not
		// checked, so getString can return null for an SQL NULL.
		index = cursor.getColumnIndex("id");
		if (index < 0) {
			return null;
		}
		int id = cursor.getInt(index);

		index = cursor.getColumnIndex("disableType");
		if (index < 0) {
			return null;
		}
		disableType = cursor.getString(index);
		
		index = cursor.getColumnIndex("option");
		if (index < 0) {
			return null;
		}
		option = cursor.getString(index);
		
		index = cursor.getColumnIndex("docName");
		if (index < 0) {
			return null;
		}
		String rawDocName = cursor.getString(index);
		
		// Keeps only the text after the first "|" in the stored document name, the same trimming
		// that PageHelper.getText applies.
		docName = StringUtils.getStringAfterFirstDelimiter(rawDocName, "|");
		
		return new DisableOption(id, disableType, option, docName);
	}
}
