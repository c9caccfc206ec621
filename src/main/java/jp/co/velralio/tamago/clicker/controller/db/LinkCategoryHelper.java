/*
 * Reads and writes link-to-category rows through LinkCategoryProvider's content URI and turns
 * query cursors into Link objects. Query methods build a selection on aliased columns (h., c.,
 * lc.), convert rows with getLinksFromCursor, close the cursor, and then attach disable options
 * with LinkHelper.setDisableOptions. Saving by name first finds or creates the category, then
 * inserts or updates the row keyed by linkId and places it after the highest order already in that
 * category. Every method shares the static errorMessage, so getLastError reports only the most
 * recent failure from any caller.
 */
package jp.co.velralio.tamago.clicker.controller.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.db.provider.LinkCategoryProvider;

public class LinkCategoryHelper {
	static final String TAG = LinkCategoryHelper.class.getSimpleName();
	/**
	 * Shared by every static method. Write paths reset it to empty first, while read paths only
	 * overwrite it when a query throws, so an earlier message can outlive a later successful read.
	 */
	private static String errorMessage = "";
	
	public static String deleteLinkCategory(Context context, Link link) {
		errorMessage = "";
		if (context == null || link == null) {
			errorMessage = "invalid params";
			return errorMessage;
		}
		
		ContentResolver contentResolver = context.getContentResolver();
		
		int rowsDeleted = 0;
		try {
			// Rows are matched by linkId alone, so every category row for this link is targeted.
			// Success means exactly one deleted row: two matching rows give 2 and report failure.
			String whereClause = String.format("%s=?", "linkId");
			String[] whereArgs = new String[] {String.valueOf(link.getId())};
			rowsDeleted = contentResolver.delete(LinkCategoryProvider.contentUri, whereClause, whereArgs);
		} catch (SQLException ex) {
			ex.getLocalizedMessage();
			errorMessage = ex.getMessage();
		}
		
		boolean success = rowsDeleted == 1;
		if (!success) {
			errorMessage = "Delete operation failed.";
		}
		
		return errorMessage;
	}
	
	public static List<Link> getAllLinks(Context context) {
		if (context == null) {
			return null;
		}
		
		ContentResolver contentResolver = context.getContentResolver();
		
		Cursor cursor = null;
		try {
			// There is no selection or sort, so this converts every row the provider's query
			// yields. Null means there was no context, the query failed, or no row was
			// displayable.
			cursor = contentResolver.query(LinkCategoryProvider.contentUri, 
					LinkCategoryProvider.PROJECTION, null, null, null);
		} catch (SQLException ex) {
			ex.getLocalizedMessage();
			setErrorWithTag(ex.getMessage());
		}

		// links may still be null here; setDisableOptions does nothing for a null list.
		List<Link> links = null;
		if (cursor != null) {
			links = getLinksFromCursor(cursor);
			cursor.close();	
			
			LinkHelper.setDisableOptions(context, links);
		}
		
		return links;
	}
	
	/**
	 * gets linkCategory links by page identifier
	 * @param context - the context
	 * @param pageId - the hotspot pageId
	 * @return - a list of linkCategories found or null if error
	 */
	public static List<Link> getAllLinks(Context context, int pageId) {
		if (context == null) {
			return null;
		}
		
		String[] PROJECTION = LinkCategoryProvider.PROJECTION;
		// The h. prefix only resolves if the provider's query exposes that alias. pageId is bound
		// as a string argument, not formatted into the SQL.
		String selection = String.format("h.%s=?", "pageId"); 
		String[] selectionArgs = new String[]{String.valueOf(pageId)};
		ContentResolver contentResolver = context.getContentResolver();
		
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(LinkCategoryProvider.contentUri, 
					PROJECTION, selection, selectionArgs, null);
		} catch (SQLException ex) {
			ex.getLocalizedMessage();
			setErrorWithTag(ex.getMessage());
		}

		List<Link> links = null;
		if (cursor != null) {
			links = getLinksFromCursor(cursor);
			cursor.close();	
			
			LinkHelper.setDisableOptions(context, links);
		}
		
		return links;
	}
	
	public static List<Link> getAllLinksByCategory(Context context, int categoryId) {
		if (context == null) {
			errorMessage = "invalid params";
			return null;
		}
		
		ContentResolver contentResolver = context.getContentResolver();		
		String[] PROJECTION = LinkCategoryProvider.PROJECTION;
		String selection = String.format("c.%s=?", "id"); 
		// Sorting by ord ascending returns links in the order saveLinkCategory assigned them, e.g.
		// ord 1, 2, 3.
		String sortOrder = String.format("lc.%s ASC", "ord"); 
		String[] selectionArgs = new String[]{String.valueOf(categoryId)};
		
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(LinkCategoryProvider.contentUri, 
					PROJECTION, selection, selectionArgs, sortOrder);
		} catch (SQLException ex) {
			ex.getLocalizedMessage();
			setErrorWithTag(ex.getMessage());
		}

		List<Link> links = null;
		if (cursor != null) {
			links = getLinksFromCursor(cursor);
			cursor.close();	
			
			LinkHelper.setDisableOptions(context, links);
		}
		
		return links;
	}
	
	public static List<Link> getAllLinksByCategory(Context context, String categoryName) {
		if (context == null || categoryName == null) {
			return null;
		}

		// The looked-up id is passed on unchecked, so a name that is not found becomes a query for
		// whatever id value comes back.
		int categoryId = CategoryHelper.getCategoryIdByName(context, categoryName);
		
		return getAllLinksByCategory(context, categoryId);
	}
	
	public static String getLastError() {
		return errorMessage;
	}
	
	public static Link getLink(Context context, int linkId) {
		if (context == null) {
			return null;
		}
		
		ContentResolver contentResolver = context.getContentResolver();
		
		String[] PROJECTION = LinkCategoryProvider.PROJECTION;
		// A link is found by lc.linkId. Zero rows, or more than one row such as two category rows
		// for the same link, both give null.
		String selection = String.format("lc.%s=?", "linkId"); 
		String[] selectionArgs = new String[]{String.valueOf(linkId)};
		
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(LinkCategoryProvider.contentUri, 
					PROJECTION, selection, selectionArgs, null);
		} catch (SQLException ex) {
			ex.getLocalizedMessage();
			setErrorWithTag(ex.getMessage());
		}
		
		if (cursor == null) {
			return null;
		}
		
		if (cursor.getCount() != 1) {
			cursor.close();
			return null;
		}
		
		List<Link> links = getLinksFromCursor(cursor);
		cursor.close();
		// Rechecked because getLinksFromCursor drops rows that Link.displayLink rejects, so one
		// cursor row can still yield no link.
		if (links == null || links.size() != 1) {
			return null;
		}
		
		return links.get(0);
	}
	
	/**
	 * Walks every row and keeps links that pass Link.displayLink. The category name and savedUrl
	 * are copied only when the row carries a category. An empty result becomes null, so callers
	 * get the same value for no rows as for a failed query.
	 */
	private static List<Link> getLinksFromCursor(Cursor cursor) {
		if (cursor == null) {
			return null;
		}
		List<Link> linksFound = null;
		
		if (cursor.moveToFirst()) {
			linksFound = new ArrayList<Link>();
			while (!cursor.isAfterLast()) {
				Link link = LinkHelper.getLinkFromCursor(cursor);
				String category = CategoryHelper.getCategoryNameFromCursor(cursor);
				if (Link.displayLink(link)) {
					if (link != null) {
						linksFound.add(link);
						if (category != null) {
							link.setCategory(category);
							String savedUrl = getSavedUrlFromCursor(cursor);
							if (savedUrl != null) {
								link.setSavedUrl(savedUrl);
							}
						}
					}
				}
				cursor.moveToNext();
			}
		}
		
		if (linksFound != null && linksFound.size() == 0) {
			linksFound = null;
		}
		
		return linksFound;
	}
	
	public static int getMaxLinkCategoryOrder(Context context, int categoryId) {
		if (context == null) {
			return 0;
		}
		
		ContentResolver contentResolver = context.getContentResolver();
		
		// The aggregate returns a single row. The alias keeps the column name ord so that
		// getColumnIndex below can find it.
		String[] PROJECTION = { String.format("MAX(lc.%s) AS %s", "ord", "ord")};
		String selection = String.format("lc.%s=?", "catId"); 
		String[] selectionArgs = new String[]{String.valueOf(categoryId)};
		
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(LinkCategoryProvider.contentUri, 
					PROJECTION, selection, selectionArgs, null);
		} catch (SQLException ex) {
			ex.getLocalizedMessage();
			setErrorWithTag(ex.getMessage());
		}
		
		// Stays 0 when there is no cursor or no first row, so the next order a caller computes is
		// 1.
		int numOrder = 0;
		try {
			if (cursor != null && cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex("ord");
				if (columnIndex >= 0) {
					numOrder = cursor.getInt(columnIndex);
				}
			}	
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return numOrder;
	}
	
	public static String getSavedUrlFromCursor(Cursor cursor) {
		if (cursor == null) {
			return null;
		}
		
		String savedUrl = null;
		int columnIndex = cursor.getColumnIndex("savedUrl");
		if (columnIndex != -1) {
			savedUrl = cursor.getString(columnIndex);
		}

		return savedUrl;
	}
	
	public static boolean saveLinkCategory(Context context, int categoryId, 
			Link link, String savedUrl) {
		errorMessage = "";
		if (context == null || link == null) {
			errorMessage = "invalid params";
			return false;
		}
		
		boolean success = false;

		ContentResolver contentResolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("linkId", link.getId());
		values.put("catId", categoryId);
		// The order is computed before checking whether the row exists, so an update also moves
		// the link to the end of the category. With a highest ord of 3 in category 5, the saved
		// row gets ord 4 and catId 5.
		values.put("ord", getMaxLinkCategoryOrder(context, categoryId) + 1);
		values.put("savedUrl", savedUrl);

		try {
			Uri resultUri = null;
			int rowsAffected = 0;
			
			// getLink returns null for a missing row, for several rows, and for a row that fails
			// display checks, so each of these cases takes the insert branch.
			Link linkFound = getLink(context, link.getId());
			if (linkFound != null) {	
				// exists, update
				String selection = String.format("%s=?", "linkId"); 
				String[] selectionArgs = new String[]{String.valueOf(link.getId())};
				rowsAffected = contentResolver.update(LinkCategoryProvider.contentUri, values, selection, selectionArgs);				
			} else {
				// not exists, insert
				resultUri = contentResolver.insert(LinkCategoryProvider.contentUri, values); 
			}
			// An insert succeeds on any returned URI and an update only when exactly one row
			// changed; both kinds of failure share the same message.
			success = (resultUri != null) || (rowsAffected == 1);
			if (!success) {
				errorMessage = "Insert operation failed.";
			}
		} catch (SQLiteConstraintException ex) {
			setErrorWithTag(ex.getMessage());
		} catch (SQLException ex) {
			setErrorWithTag(ex.getMessage());
		}
		return success;
	}
	
	/**
	 * save the category and linkCategory if it is not there
	 * @param context - the context
	 * @param categoryName - the category name
	 * @param link - the link
	 * @param savedUrl - the saved url if any
	 * @return - true if successful or false otherwise
	 */
	public static boolean saveLinkCategory(Context context, String categoryName,
			Link link, String savedUrl) {
		if (context == null || categoryName == null || link == null) {
			return false;
		}
		
		SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
		// The transaction covers the category lookup, the category creation and the link-category
		// save. setTransactionSuccessful runs only when all of them succeed, so otherwise
		// endTransaction rolls back the work recorded on this database handle.
		db.beginTransaction();
		
		boolean success = false;
		
		int categoryId = CategoryHelper.getCategoryIdByName(context, categoryName);
		// -1 means the name was not found, so the category is created. An id of 0 or below after
		// that counts as failure.
		if (categoryId == -1) {
			categoryId = CategoryHelper.saveCategory(context, categoryName);
		}
		success = categoryId > 0;
		if (success) {
			success = saveLinkCategory(context, categoryId, link, savedUrl);
		}
		
		if (success) {
			try {
				db.setTransactionSuccessful();
			} catch (Exception ex) {
				ex.getLocalizedMessage();
			}
		}
		
		// Stays false if endTransaction throws, even after a successful save.
		boolean result = false;
		try {
			db.endTransaction();
			result = success;
		} catch (Exception ex) {	
		}
		
		return result;
	}
	
	public static void setErrorWithTag(String errorMsg) {
		// Overwrites the message rather than appending to it; e.g. "disk full" becomes
		// "LinkCategoryHelper: disk full".
		errorMessage = TAG + ": " + errorMsg;
	}
}
