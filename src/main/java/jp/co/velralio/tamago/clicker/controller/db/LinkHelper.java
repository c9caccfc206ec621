/*
 * Reads links through LinkProvider and writes them together with their disable options and near
 * info. Query results go through getLinksFromCursor, which builds each Link with getLinkFromCursor
 * and attaches the category, saved URL and NearInfo from the same row; setDisableOptions then adds
 * options to each link. saveLink inserts the link row, takes the new id from the returned URI and
 * passes it to LinkDisableOptionHelper and NearInfoHelper. LinkCategoryHelper also uses
 * getLinkFromCursor, so its column names and validation apply to both providers. Errors are stored
 * in the shared static errorMessage.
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

import jp.co.velralio.tamago.clicker.model.DisableOption;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.NearInfo;
import jp.co.velralio.tamago.clicker.model.db.provider.LinkProvider;

public class LinkHelper {
	static final String TAG = LinkHelper.class.getSimpleName();
	private static String errorMessage = "";
	
	public static List<Link> getAllLinks(Context context) {
		if (context == null) {
			return null;
		}

		ContentResolver contentResolver = context.getContentResolver();
		String[] expectedLinkColumns = LinkProvider.PROJECTION;
		Cursor cursor = null;
		try {
			// Unfiltered query. A failed query leaves links null, while rows that all fail the
			// display checks give an empty list.
			cursor = contentResolver.query(LinkProvider.contentUri, 
					expectedLinkColumns, null, null, null);
		} catch (SQLException ex) {
			setErrorWithTag(ex.getLocalizedMessage());
		}
		
		List<Link> links = null;
		if (cursor != null) {
			links = getLinksFromCursor(cursor);
			
			cursor.close();	
			
			setDisableOptions(context, links);
		}
		
		return links;
	}
	
	public static List<Link> getAllLinks(Context context, int pageId) {
		if (context == null) {
			return null;
		}

		ContentResolver contentResolver = context.getContentResolver();
		String[] expectedColumns = LinkProvider.PROJECTION;
		// h.pageId only resolves if the provider's query exposes the alias h.
		String selection = String.format("h.%s=?", "pageId");
		String[] selectionArgs = new String[]{String.valueOf(pageId)};
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(LinkProvider.contentUri,
					expectedColumns, selection, selectionArgs, null);
		} catch (SQLException ex) {
			setErrorWithTag(ex.getLocalizedMessage());
		}
		
		List<Link> links = null;
		if (cursor != null) {
			links = getLinksFromCursor(cursor);
			
			cursor.close();	
			
			setDisableOptions(context, links);
		}
		
		return links;
	}
	
	public static String getLastError() {
		return errorMessage;
	}
	
	public static Link getLinkFromCursor(Cursor cursor) {
		if (cursor == null) {
			return null;
		}
		
		Link link = null;
		
		// Each column is optional on read. An absent one keeps its default of -1 or null, which
		// the validation below rejects; only serverLinkId may stay null. So a cursor without
		// numOrder yields no Link at all.
		int linkId = -1;
		int columnIndex = cursor.getColumnIndex("id");
		if (columnIndex != -1) {
			linkId = cursor.getInt(columnIndex);
		}
		
		String title = null;
		columnIndex = cursor.getColumnIndex("titleDesc");
		if (columnIndex != -1) {
			title = cursor.getString(columnIndex);
		}
		
		String url = null;
		columnIndex = cursor.getColumnIndex("url");
		if (columnIndex != -1) {
			url = cursor.getString(columnIndex);
		}
		
		int type = -1;
		columnIndex = cursor.getColumnIndex("linkType");
		if (columnIndex != -1) {
			type = cursor.getInt(columnIndex);
		}
		
		int numOrder = -1;
		columnIndex = cursor.getColumnIndex("numOrder");
		if (columnIndex != -1) {
			numOrder = cursor.getInt(columnIndex);
		}
		
		int pageId = -1;
		columnIndex = cursor.getColumnIndex("pageId");
		if (columnIndex != -1) {
			pageId = cursor.getInt(columnIndex);
		}
		
		String serverLinkId = null;
		columnIndex = cursor.getColumnIndex("serverLinkId");
		if (columnIndex != -1) {
			serverLinkId = cursor.getString(columnIndex);
		}
		
		//
		// Validate link data
		//
		boolean invalidLinkData = linkId < 0 
				|| title == null 
				|| url == null 
				|| type < 0 
				|| numOrder < 0 
				|| pageId < 0;
		
		if (!invalidLinkData) {
			// type is used as an index into the enum constants, matching the ordinal that saveLink
			// writes; e.g. 0 maps to the first LinkType constant.
			Link.LinkType linkType = Link.LinkType.values()[type];
			link = new Link(linkId, title, linkType, url, numOrder, pageId, null);
			link.setServerLinkId(serverLinkId);
		}
		
		return link;
	}
	
	private static List<Link> getLinksFromCursor(Cursor cursor) {
		if (cursor == null) {
			return null;
		}
		
		List<Link> links = null;
		
		// Unlike LinkCategoryHelper's version, a cursor whose rows are all rejected returns an
		// empty list, while a cursor with no rows returns null.
		if (cursor.moveToFirst()) {
			links = new ArrayList<Link>();
			while (!cursor.isAfterLast()) {
				Link link = LinkHelper.getLinkFromCursor(cursor);
				String category = CategoryHelper.getCategoryNameFromCursor(cursor);
				// NearInfo is read from the same row, so it is attached only when the provider's
				// projection includes its columns.
				NearInfo nearInfo = NearInfoHelper.setupNearInfo(cursor);
				
				if (Link.displayLink(link)) {
					if (category != null) {
						link.setCategory(category);
						
						String savedUrl = LinkCategoryHelper.getSavedUrlFromCursor(cursor);
						if (savedUrl != null) {
							link.setSavedUrl(savedUrl);
						}
					}
					if (nearInfo != null) {
						link.setNearInfo(nearInfo);
					}
					links.add(link);
				}
				
				cursor.moveToNext();
			}
		}
		
		return links;
	}
	
	public static boolean saveLink(Context context, Link link) {
		errorMessage = "";
		
		if (context == null || link == null) {
			errorMessage = "invalid params";
			return false;
		}
		
		ContentResolver contentResolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("url", link.getUrl());
		// linkType is written only when the type is set. The stored value is the enum ordinal that
		// getLinkFromCursor reads back.
		if (link.getType() != null) {
			values.put("linkType", link.getType().ordinal()); 
		}
		values.put("titleDesc", link.getTitle());
		values.put("makerIcon", link.getMakerIcon());
		values.put("serverLinkId", link.getServerLinkId());
		// The link is stored against a hotspot id looked up from its page id and hotspot number,
		// not against the page directly.
		int hotspotId = HotspotHelper.getHotspotId(context, link.getPageId(), link.getHotspotNum());
		values.put("hotspotId", hotspotId);
		
		boolean inserted = false;
		Uri uri = null;
		
		try {
			uri = contentResolver.insert(LinkProvider.contentUri, values);
			// inserted only records that insert did not throw. Disable options and near info are
			// saved only when a URI came back.
			inserted = true;
		} catch (SQLiteConstraintException ex) {
			setErrorWithTag(ex.getMessage());
		} catch (SQLException ex) {
			setErrorWithTag(ex.getMessage());
		}
		
		if (uri != null) {
			// Get the newly inserted id
			int linkId = Integer.parseInt(uri.getLastPathSegment());
			
			// Save disable options if any
			List<DisableOption> disableOptions = link.getDisableOptions();
			if (disableOptions != null) {
				LinkDisableOptionHelper.saveLinkDisableOption(context, linkId, disableOptions);
				String lastError = LinkDisableOptionHelper.getLastError();
				// The option helper's last error replaces errorMessage outright, which can mean an
				// empty string after a successful save.
				errorMessage = lastError;
			}
			
			// Save nearInfo if any
			NearInfo nearInfo = link.getNearInfo();
			if (nearInfo != null) {
				NearInfoHelper.saveNearInfo(context, linkId, nearInfo);
				String error = NearInfoHelper.getLastError();
				if (error != null && !error.isEmpty()) {
					// Near-info errors are appended on a new line, so "A" followed by "B" gives
					// "A" and "B" separated by a newline.
					errorMessage = (errorMessage == null || errorMessage.isEmpty()) ? error : errorMessage + "\n" + error;
				}
			}
		}
		
		return inserted;
	}
	
	public static boolean saveLinks(Context context, List<Link> links) {
		errorMessage = "";
		
		if (context == null || links == null) {
			errorMessage = "invalid params";
			return false;
		}
		
		// Stops at the first failing link, and links saved before it stay saved. An empty list
		// returns true. Each saveLink resets errorMessage, so it describes only the last link
		// tried.
		boolean success = true;
		for (Link link : links) {
			if (success && saveLink(context, link)) {
				// continue
			} else {
				success = false;
				break;
			}
		}
		
		return success;
	}
	
	/**
	 * Link-level options take precedence: page-level options are fetched only when a link has none
	 * of its own, so the two sets are never mixed. One or two queries run per link.
	 */
	public static void setDisableOptions(Context context, List<Link> links) {
		if (context != null && links != null) {
			for (Link link : links) {
				List<DisableOption> disableOptions = LinkDisableOptionHelper.getLinkDisableOptionsForLink(context, link.getId());
				if (disableOptions == null) {
					disableOptions = PageDisableOptionHelper.getDisableOptionsForLink(context, link.getId());
				}
				link.setDisableOptions(disableOptions);
			}
		}
	}
	
	public static void setErrorWithTag(String error) {
		// Overwrites errorMessage with the message prefixed by the class name, e.g. "LinkHelper: "
		// followed by the text.
		errorMessage = TAG + ": " + error;
	}	
}
