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

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.controller.util.LocalizationUtils;
import jp.co.velralio.tamago.clicker.controller.util.StringUtils;
import jp.co.velralio.tamago.clicker.controller.util.app.AppLog;
import jp.co.velralio.tamago.clicker.controller.util.image.ImageUtils;
import jp.co.velralio.tamago.clicker.model.Campaign;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.model.RVSInfo;
import jp.co.velralio.tamago.clicker.model.db.provider.PageProvider;

public class PageHelper {
	static final String TAG = PageHelper.class.getSimpleName();
	/**
	 * Shared by all static calls, so a message may come from any earlier call, not only the last
	 * one.
	 */
	private static String errorMessage = "";
	
	/**
	 * <p>Delete the Page records which don't have expicit relation towards
	 * Hotspot, Link and RecentItem objects from the data store.</p>
	 * 
	 * @param  context
	 * @return <code>true</code> if operation succeeded.
	 */
	public static boolean cleanPagesUnused(Context context) {
		int		removableCount;
		int		removedCount;
		boolean	operationSuccess;
		
		errorMessage = "";
		
		if (context == null) {
			return false;
		}
		
		/* 未使用 Page の件数を取得 */
		removableCount = getPagesUnusedCount(context);
		
		/* 削除対象があれば、 Page の削除処理を実行 */
		if (removableCount > 0) {
			removedCount = deletePagesUnused(context);
		} else {
			removedCount = 0;
		}
		
		operationSuccess = false;
		// Success needs both counts valid (-1 means failure) and equal. A page gaining or losing
		// references between the count and the delete makes them differ and reports false. With
		// nothing removable, no delete runs, and 0 == 0 succeeds.
		if (removableCount >= 0 
				&& removedCount >= 0 
				&& removableCount == removedCount) {
			operationSuccess = true;
		}
		
		errorMessage = getLastError();
		
		return operationSuccess;
	}
	
	/**
	 * Returns the number of rows removed, or -1 for a null context or a failed delete.
	 */
	protected static int deletePagesUnused(Context context) {

		int				rowsDeletedCount;
		String			selection;
		ContentResolver	contentResolver;
		
		if (context == null) {
			return -1;
		}
		
		/* Page の削除処理を実行 */
		contentResolver = context.getContentResolver();
		// A page is unused when no RecentItem points at it and no LinkCategory reaches it through
		// Link and Hotspot. Page.id is written unaliased, so the delete must run against a table
		// named Page. This text must match getPagesUnusedCount, or cleanPagesUnused sees unequal
		// counts.
		selection = String.format(
				"NOT EXISTS (     SELECT 1 FROM %s ri     WHERE %s.%s = ri.%s ) "
				+ "AND NOT EXISTS ("
				+ "    SELECT 1 FROM %s lc"
				+ "     JOIN %s l"
				+ "       ON lc.%s = l.%s"
				+ "     JOIN %s h "
				+ "     ON l.%s = h.%s"
				+ "     WHERE %s.%s = h.%s )", 
				"RecentItem", "Page", "id", "pageId", 
				"LinkCategory", 
				"Link", "linkId", "id", 
				"Hotspot", "hotspotId", "id", 
				"Page", "id", "pageId");
		
		try {
			rowsDeletedCount = contentResolver.delete(PageProvider.contentUri, selection, null);
		} catch (SQLException e) {
			rowsDeletedCount = -1;
		}
		
		return rowsDeletedCount;
	}
	
	/**
	 * Returns null for a null context, a missing row or a failed query.
	 */
	public static String getDocName(Context context, int pageId) {
		
		String[] projection;
		int 	index;
		String 	docName;
		String	selection;
		String[] selectionArgs;
		Cursor 	cursor;
		ContentResolver contentResolver;
		
		if (context == null) {
			return null;
		}
		
		/* 戻り値・フラグを初期化 */
		docName = null;
		contentResolver = context.getContentResolver();
		
		selection = String.format("%s = ?", "id");
		cursor = null;
		
		/* SQL実行 */
		try {
			projection = new String[] { "docName" };
			selectionArgs = new String[] { String.valueOf(pageId) };
			cursor = contentResolver.query(PageProvider.contentUri, projection, selection, selectionArgs, null);
			
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						index = cursor.getColumnIndex("docName");
						if (index >= 0) {
							docName = cursor.getString(index);
						}
					}
				} finally {
					cursor.close();
				}
			}
		} catch (SQLException e) {
			// query failed; docName stays null
			setErrorWithTag(e.getMessage());
		}
		
		return docName;
	}
	
	public static String getLastError() {
		return errorMessage;
	}

	/**
	 * search specified page corresponding to the DB table Page.
	 * Returns <code>null</code> unless exactly one page is found.
	 * 
	 * @param context
	 * @param pageId
	 * @return Page instance
	 */
	public static Page getPage(Context context, int pageId) {
		
		List<Page> 		pageList;
		Page 			page;
		String 			selection;
		String[] 		selectionArgs;
		Cursor 			cursor;
		ContentResolver contentResolver;
		
		if (context == null) {
			return null;
		}
		
		/* 戻り値・フラグを初期化 */
		page = null;
		pageList = null;
		contentResolver = context.getContentResolver();
		selection = String.format("%s=?", "id");
		cursor = null;
		
		try {
			selectionArgs = new String[] { String.valueOf(pageId) };
			cursor = contentResolver.query(PageProvider.contentUri, PageProvider.PROJECTION, selection, selectionArgs, null);
		} catch (SQLException e) {
			// query failed; cursor stays null
			setErrorWithTag(e.getMessage());
		}
		if (cursor != null) {

			pageList = getPagesFromCursor(cursor);
			cursor.close();
		}
		// 該当pageが一件の場合のみcursorからPageを作成し戻り値に設定
		if (pageList != null && pageList.size() == 1) {
			// Exactly one row is required; zero rows or duplicate ids give null. The row carries
			// only id-only Campaign and RVSInfo placeholders, which the calls below replace with
			// full records read by id.
			page = pageList.get(0);
			/* Page に紐づく無効化オプションを取得 */
			page.setDisableOptions(PageDisableOptionHelper.getDisableOptions(context, pageId));
			/* Page に紐づく Location を取得 */
			page.setLocation(PageCaptureLocationHelper.getLocation(context, pageId));
			/* Page に紐づくC2C アイテムのIDから正常な中身を埋め込む */
			if (page.getCampaign() != null) {
				/* 必要であれば中身を持ってくる */
				page.setCampaign(CampaignHelper.getCampaign(context, page.getCampaign().getId()));
			}
			/* Page に紐づくAR(RVS)アイテムのIDから正常な中身を埋め込む */
			if (page.getRvsInfo() != null) {
				/* 必要であれば中身を持ってくる */
				page.setRvsInfo(RVSInfoHelper.getRVSInfo(context, page.getRvsInfo().getId()));
			}
			
			return page;
		}
		
		
		return null;
	}
	
	/**
	 * Get a Page object of which revision is targetRevision from the list of pageList.
	 *
	 * If there is no Page object corresponding to arguments, return <code>null</code>
	 *
	 * @param pageList  A list of pages which have the same serverPageId.
	 * @param targetRevision  Revision which should be searched
	 * @return Page object of which revision is <code>targetRevision</code> <code>null</code>  If there is no Page object corresponding to arguments
	 */
	public static Page getPageByRevision(List<Page> pageList, String targetRevision) {
		
		Page page;
		
		if (pageList == null) {
			return null;
		}
		
		/* 戻り値を初期化 */
		page = null;
		
		// Every item is checked, so when several share the revision the last one wins. A null
		// target never matches.
		for (Page item : pageList) {
			if (item.getRevision().equals(targetRevision)) {
				page = item;
			}
		}
		
		return page;
	}
	
	/**
	 * <p>Count the records of Page from data store.</p>
	 * 
	 * @param  context
	 * @return The number of records
	 */
	public static int getPageCount(Context context) {
		
		int			index;
		int 		count;
		Cursor 		cursor;
		String[] 	projection;
		
		if (context == null) {
			return -1;
		}
		
		/* 件数取得SQL実行 */
		projection = new String[] { String.format("COUNT(%s) AS %s", "id", "COUNT") };
		ContentResolver contentResolver = context.getContentResolver();
		cursor = null;
		try {
			cursor = contentResolver.query(PageProvider.contentUri, projection, null, null, null);
		} catch (SQLException e) {
			// query failed; cursor stays null
			setErrorWithTag(e.getMessage());
		}
		
		// -1 stands for an unknown count: null context, failed query, no result row or missing
		// COUNT column. 0 is a real count.
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					index = cursor.getColumnIndex("COUNT");
					if (index >= 0) {
						count = cursor.getInt(index);
					} else {
						count = -1; // 件数不明
					}
				} else {
					count = -1; // 件数不明
				}
			} finally {
				cursor.close();
			}
		} else {
			count = -1; // 件数不明
		}
		
		return count;
	}
	
	/**
	 * Obtain the page data.
	 * 
	 * @param cursor
	 * @return item
	 */
	static Page getPageFromCursor(Cursor cursor) {
		
		Page item;
		int index;
		int id;
		String doc_name;
		String page_title;
		String serverPageId;
		byte[] thumbnail;
		double x;
		double y;
		String revision;
		String width;
		boolean isGeofence;
		int campaignId;
		int rvsInfoId;
		String pageNo;
		
		if (cursor == null) {
			return null;
		}
		
		/* デフォルト値設定 */
		item = null;
		// Each field keeps its default when its column isn't in the projection, so callers with
		// narrow projections still get a Page. Only id is required; without it the method returns
		// null. A stored id of -1 can't be told apart from a missing one.
		id = -1; //unset
		doc_name = AppConstants.CONST_UNSET_STRING;
		page_title = AppConstants.CONST_UNSET_STRING;
		serverPageId = AppConstants.CONST_UNSET_STRING;
		revision = "0"; // 初期値として0を設定する
		thumbnail = null;
		x = -1.0f; // unset
		y = -1.0f; // unset
		width = AppConstants.CONST_UNSET_STRING;
		isGeofence = false;
		campaignId = -1;
		rvsInfoId = -1;
		pageNo = AppConstants.CONST_UNSET_STRING;
		
		/* カーソルから項目を取得 */
		index = cursor.getColumnIndex("id");
		if (index != -1) {
			id = cursor.getInt(index);
		}
		index = cursor.getColumnIndex("docName");
		if (index != -1) {
			doc_name = cursor.getString(index);
		}
		index = cursor.getColumnIndex("pageTitle");
		if (index != -1) {
			page_title = cursor.getString(index);
		}
		index = cursor.getColumnIndex("serverPageId");
		if (index != -1) {
			serverPageId = cursor.getString(index);
		}
		index = cursor.getColumnIndex("thumbnailImage");
		if (index != -1) {
			thumbnail = cursor.getBlob(index);
		}
		index = cursor.getColumnIndex("recogPointX");
		if (index != -1) {
			x = cursor.getDouble(index);
		}
		index = cursor.getColumnIndex("recogPointY");
		if (index != -1) {
			y = cursor.getDouble(index);
		}
		index = cursor.getColumnIndex("revision");
		if (index != -1) {
			revision = cursor.getString(index);
		}
		index = cursor.getColumnIndex("width");
		if (index != -1) {
			width = cursor.getString(index);
		}
		index = cursor.getColumnIndex("gpsSettingFlag");
		if (index != -1) {
			// Only a stored 1 sets the flag; any other value leaves it false.
			isGeofence = cursor.getInt(index) == 1;
		}
		index = cursor.getColumnIndex("campaignId");
		if (index != -1) {
			campaignId = cursor.getInt(index);
		}
		index = cursor.getColumnIndex("rvsInfoId");
		if (index != -1) {
			rvsInfoId = cursor.getInt(index);
		}
		index = cursor.getColumnIndex("pageNo");
		if (index != -1) {
			pageNo = cursor.getString(index);
		}
		
		/* コンストラクタ呼び出し */
		if (id != -1) {
			item = new Page(id, doc_name, page_title, serverPageId, thumbnail, x, y, width);
			item.setRevision(revision);
			item.setGpsSettingFlag(isGeofence);
			
			// Ids of 0 or less mean no link. A positive id yields a placeholder holding only the
			// id, which getPage fills in.
			if (campaignId > 0) {
				// 取り急ぎC2CのIDだけ持つ
				item.setCampaign(new Campaign(campaignId, null, null, null));
			}
			
			if (rvsInfoId > 0) {
				// 取り急ぎAR(RVS)のIDだけ持つ
				item.setRvsInfo(new RVSInfo(rvsInfoId, null));
			}
			item.setPageNo(pageNo);
		}
		
		
		return item;
	}

	/**
	 * <p>Obtain the Page objects from data store which is asociated with the 
	 * specific server page id.</p>
	 * 
	 * @param context
	 * @param serverPageId
	 * @return List<Page> 
	 */
	public static List<Page> getPagesByServerPageId(Context context, String serverPageId) {

		List<Page>		pagelist;
		Cursor 			cursor;
		String			selection;
		String[]		selectionArgs;
		String[]		projection;
		ContentResolver	contentResolver;
		
		if (context == null || serverPageId == null) {
			return null;
		}
		
		/* return 初期化 */
		pagelist = null;
		
		/* 接続を取得 */
		contentResolver = context.getContentResolver();
		
		/* SQL整備 */
		selection = String.format("%s=?", "serverPageId");
		
		/* SQL実行 */
		cursor = null;
		try {
			selectionArgs = new String[] { serverPageId };
			// Narrower than PageProvider.PROJECTION. Pages from here lack thumbnail, GPS flag,
			// campaign, RVS info and pageNo, and carry getPageFromCursor's defaults for them.
			// savePage uses them only for id and revision.
			projection = new String[] {
					"id",
					"docName",
					"pageTitle",
					"serverPageId",
					"recogPointX",
					"recogPointY",
					"width",
					"revision"
			};
			cursor = contentResolver.query(PageProvider.contentUri, projection, selection, selectionArgs, null);
		} catch (SQLException e) {
			// query failed; cursor stays null
			setErrorWithTag(e.getMessage());
		}
		if (cursor != null) {
			
			pagelist = getPagesFromCursor(cursor);
			cursor.close();
		}
		
		// Null when no page has this serverPageId, never an empty list.
		return pagelist;
	}
	
	/**
	 * Obtain records in the cursor as Page objects.
	 * 
	 * @param cursor
	 * @return
	 */
	private static List<Page> getPagesFromCursor(Cursor cursor) {
		
		List<Page> items;
		
		if (cursor == null) {
			return null;
		}
		
		// Returns null for a cursor with no rows, never an empty list. A row without an id column
		// adds a null entry. The cursor is left open for the caller to close.
		items = null;
		if (cursor.moveToFirst()) {
			items = new ArrayList<Page>();
			while (!cursor.isAfterLast()) {
				items.add(getPageFromCursor(cursor));
				cursor.moveToNext();
			}
		}
		
		return items;
	}


	
	/**
	 * <p>Count the Page records which don't have expicit relation towards
	 * Hotspot, Link and RecentItem objects from the data store.</p>
	 * 
	 * @param  context
	 * @return Unused record count
	 */
	protected static int getPagesUnusedCount(Context context) {
		
		int		index;
		int		unusedCount;
		String[]		projection;
		String			selection;
		ContentResolver	contentResolver;
		Cursor			cursor;
		
		if (context == null) {
			return -1;
		}
		
		/* 件数取得SQL実行 */
		projection = new String[] { String.format("COUNT(%s) AS %s", "id", "id") };
		// The COUNT result is aliased as id, and that is the column read back below.
		contentResolver = context.getContentResolver();
		cursor = null;

		// Must stay identical to the condition in deletePagesUnused, since cleanPagesUnused
		// compares the two counts.
		selection = String.format(
				"NOT EXISTS (     SELECT 1 FROM %s ri     WHERE %s.%s = ri.%s ) "
				+ "AND NOT EXISTS ("
				+ "    SELECT 1 FROM %s lc"
				+ "     JOIN %s l"
				+ "       ON lc.%s = l.%s"
				+ "     JOIN %s h "
				+ "     ON l.%s = h.%s"
				+ "     WHERE %s.%s = h.%s )", 
				"RecentItem", "Page", "id", "pageId", 
				"LinkCategory", 
				"Link", "linkId", "id", 
				"Hotspot", "hotspotId", "id", 
				"Page", "id", "pageId");

		try {
			cursor = contentResolver.query(PageProvider.contentUri, projection, selection, null, null);
		} catch (SQLException e) {
			// query failed; cursor stays null
			setErrorWithTag(e.getMessage());
		}
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					index = cursor.getColumnIndex("id"); // 見つかった件数
					if (index >= 0) {
						unusedCount = cursor.getInt(index);
					} else {
						unusedCount = -1; // 件数不明
					}
				} else {
					unusedCount = -1; // 件数不明
				}
			} finally {
				cursor.close();
			}
		} else {
			unusedCount = -1; // 件数不明
		}
		
		return unusedCount;
	}
	
	public static String getText(Context context, int pageId) {
		
		String docName;
		String localizedWording;
		
		if (context == null) {
			return null;
		}
		
		// The docName goes through localization first and is only then cut at the first "|". A
		// missing page passes a null docName on to both calls.
		docName = getDocName(context, pageId);
		localizedWording = LocalizationUtils.getLocalizedWording(docName);
		docName = StringUtils.getStringAfterFirstDelimiter(localizedWording, "|");
		
		return docName;
	}

	/**
	 * Check whether the pageList contains page or not.
	 * 
	 * @param pageList  Page list
	 * @param targetRevision  revision number
	 * @return if pageList contains revision - <code>true</code> if pageList contains revision - <code>false</code>
	 */
	public static boolean hasRevision(List<Page> pageList, String targetRevision) {
		
		boolean result;
		
		if (pageList == null) {
			return false;
		}
		
		/* 戻り値・フラグを初期化 */
		result = false;
		
		// Scans the whole list. A null target never matches.
		for (Page items : pageList) {
			if (items.getRevision().equals(targetRevision)) {
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * <p>Save the specified Page object as a record into the 'page' table.</p>
	 * 
	 * @param context
	 * @return Returns <code>true<code> if the operation is successful.
	 */
	public static boolean savePage(Context context, Page page) {
		
		int 			pageId;
		boolean			success;
		List<Page> 		pagesList;
		Uri 		 	uri;
		ContentValues	pagesCupboard;
		ContentResolver	contentResolver;
		SQLiteDatabase 	sqliteDatabase;
		
		errorMessage = "";
		
		if (context == null || page == null) {
			errorMessage = "invalid input page";
			return false;
		}

		/* Get singleton database. */
		sqliteDatabase = DatabaseHelper.getInstance().getWritableDatabase();
		/* Reset Flags. */
		pageId = -1;
		uri = null;
		success = false;
		pagesList = null;
		// From here every path must reach endTransaction below, so no early return may be added.
		// Without setTransactionSuccessful, the end rolls back.
		sqliteDatabase.beginTransaction();
		contentResolver = context.getContentResolver();
		// values to be saved for the corresponding columns
		pagesCupboard = new ContentValues();
		/* 登録済みチェック */
		if (page.getServerPageId() != null) {
			pagesList = getPagesByServerPageId(context, page.getServerPageId());
		}
		
		// A page with no serverPageId leaves pagesList null and always takes the insert path.
		pagesCupboard.put("serverPageId", page.getServerPageId());
		pagesCupboard.put("docName", page.getDocName());
		pagesCupboard.put("pageTitle", page.getPageTitle());
		pagesCupboard.put("thumbnailImage", page.getThumbnail());
		pagesCupboard.put("recogPointX", page.getCenter().x);
		pagesCupboard.put("recogPointY", page.getCenter().y);
		pagesCupboard.put("revision", page.getRevision());
		pagesCupboard.put("date", page.getDate());
		pagesCupboard.put("doctype", page.getDocType());
		pagesCupboard.put("documentName", page.getDocumentName());
		pagesCupboard.put("editor", page.getEditor());
		pagesCupboard.put("hash", page.getHash());
		pagesCupboard.put("height", page.getHeight());
		pagesCupboard.put("imagescale", page.getImageScale());
		pagesCupboard.put("pageNo", page.getPageNo());
		pagesCupboard.put("pages", page.getPages());
		pagesCupboard.put("printdoc", page.getPrintDoc());
		pagesCupboard.put("printdocTitle", page.getPrintDocTitle());
		pagesCupboard.put("version", page.getVersion());
		pagesCupboard.put("width", page.getWidth());
		pagesCupboard.put("mimeType", page.getMimeType());
		pagesCupboard.put("gpsSettingFlag", page.getGpsSettingFlag());
		// Put only for positive ids. On update, columns left out keep their stored values.
		if (page.getCampaign() != null && page.getCampaign().getId() > 0) {
			pagesCupboard.put("campaignId", page.getCampaign().getId());
		}
		if (page.getRvsInfo() != null && page.getRvsInfo().getId() > 0) {
			pagesCupboard.put("rvsInfoId", page.getRvsInfo().getId());
		}
		
		/* Check existing pages */
		if (pagesList != null && hasRevision(pagesList, page.getRevision())) {
			/* Update it */
			String selection;
			// Same serverPageId and same revision: the stored row is overwritten in place and
			// keeps its id. A different revision goes to the insert branch and adds a new row.
			String[] selectionArgs;
			/* Get page which has the same revision with the Page to be saved. */
			Page maximumPage = getPageByRevision(pagesList, page.getRevision());
			/* Set Id to the updated Page object */
			page.setId(maximumPage.getId());
			/* Set the new Page Id to the target of update. */
			selection = String.format("%s=?", "id");
			selectionArgs = new String[] {String.valueOf(maximumPage.getId())};
			/* Update Page Record.  Save records into DB */
			int updateCount = 0;
			try {
				updateCount = contentResolver.update(PageProvider.contentUri, pagesCupboard, selection, selectionArgs);
			} catch (SQLException e) {
				updateCount = 0;
			}
			// Exactly one updated row is required. Zero, or more from duplicate ids, counts as
			// failure.
			if (updateCount == 1) {
				/* Remove all bitmaps which corresponds with the page from the cache */
				ImageUtils.cleanBitmap(context);
				/* Delete previous Page Disable Option records. */
				if (PageDisableOptionHelper.deleteDisableOptionById(context, maximumPage.getId())) {
					/* Save the disable option in the cache into DB */
					PageDisableOptionHelper.savePageDisableOption(context, page.getId(), page.getDisableOptions());
				}
				// errorMessage collects the helpers' messages line by line. The disable-option
				// results don't affect success.
				errorMessage += "\n" + PageDisableOptionHelper.getLastError();
				/* Delete previous Page Location records. */
				success = PageCaptureLocationHelper.deletePageCaptureLocation(context, maximumPage.getId());
				// success comes from the location delete alone, so a failed location save still
				// commits.
				if (success && page.getLocation() != null) {
					/* Save the location in the cache into DB */
					PageCaptureLocationHelper.savePageCaptureLocation(context, page.getId(), page.getLocation());
					errorMessage += "\n" + PageCaptureLocationHelper.getLastError();
				}
			} else {
				/* Update operation error. */
				success = false;
				errorMessage = "Update operation failed.";
			}
		} else {
			/* Insert */
			/* Create Database records */
			try {
				uri = contentResolver.insert(PageProvider.contentUri, pagesCupboard);
			} catch (SQLiteConstraintException e) {
				setErrorWithTag(e.getMessage());
			} catch (SQLException e) {
				setErrorWithTag(e.getMessage());
			}
			if (uri != null) {
				// The insert URI must end in the numeric row id; otherwise parseInt throws
				// NumberFormatException.
				pageId = Integer.parseInt(uri.getLastPathSegment());
				/* Set returned PageId to the instance of Page model object. */
				page.setId(pageId);
				/* Save Hotspots */
				success = HotspotHelper.saveHotspots(context, page.getHotspots());
				// Overwrites any message from earlier in this call, and later helper messages are
				// appended. On this path success comes from the hotspots only.
				errorMessage = HotspotHelper.getLastError();
				/* Save the disable option in the cache into DB */
				if (page.getDisableOptions() != null) {
					PageDisableOptionHelper.savePageDisableOption(context, pageId, page.getDisableOptions());
					errorMessage += "\n" + PageDisableOptionHelper.getLastError();
				}
				/* Save the location in the cache into DB */
				if (page.getLocation() != null) {
					PageCaptureLocationHelper.savePageCaptureLocation(context, pageId, page.getLocation());
					errorMessage += "\n" + PageCaptureLocationHelper.getLastError();
				}
			} else {
				/*  Insertion failed */
				success = false;
				/* insert error */
				errorMessage = "Insert operation failed.";
			}
		}
		
		/* Save records into the HistoryItem table only when the previous steps succeeded. */
		if (success == true) {
			// A failed history save turns the whole transaction into a rollback.
			success = HistoryHelper.saveHistory(context, page);
			// History is saved first and then removed again when it is disabled for the page.
			if (page.isHistoryEnabled() == false) {
				/* History is disabled for this page: delete it */
				HistoryHelper.deleteHistoryByPageId(context, page.getId(), false);
			}
		}
		
		/* Commit data. */
		if (success) {
			try {
				// Reached only on success. Without it, endTransaction rolls back every change
				// since beginTransaction.
				sqliteDatabase.setTransactionSuccessful();
			} catch (Exception e) {
				// ignored; the transaction is ended below
			}
		}
		/* End transaction */
		try {
			sqliteDatabase.endTransaction();
		} catch (Exception e) {
			// A failed end is reported as failure even when the commit was requested.
			success = false;
		}
		AppLog.getInstance().log("RVS", success == true ? "Saving to DB succeeded." : "Error in parsing. Performing rollback.");
		
		return success;
	}
	
	/**
	 * Prefixes the class tag, e.g. input "x" is stored as "PageHelper: x".
	 */
	public static void setErrorWithTag(String errorMessage) {
		PageHelper.errorMessage = TAG + ": " + errorMessage;
	}
}
