/*
 * Creates, upgrades and opens one shared SQLite database for the app, which holds pages, their
 * hotspots and links, link categories, disable options and the tables defined by the provider
 * classes. Callers first run initializeInstance, which builds the single helper, attaches a
 * listener and opens the database once so that SQLiteOpenHelper runs onCreate or onUpgrade and
 * then onOpen. The listener is told when creation or upgrade starts and stops. isDbOk compares a
 * version stored in shared preferences with DATABASE_VERSION, and the static utilities delete the
 * file or empty tables.
 */
package jp.co.velralio.tamago.clicker.controller.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.velralio.tamago.clicker.debug.DebugTrace;
import jp.co.velralio.tamago.clicker.model.db.provider.CampaignProvider;
import jp.co.velralio.tamago.clicker.model.db.provider.ClientProvider;
import jp.co.velralio.tamago.clicker.model.db.provider.LinkCategoryProvider;
import jp.co.velralio.tamago.clicker.model.db.provider.NearInfoProvider;
import jp.co.velralio.tamago.clicker.model.db.provider.PageCaptureLocationProvider;
import jp.co.velralio.tamago.clicker.model.db.provider.PageProvider;
import jp.co.velralio.tamago.clicker.model.db.provider.RVSInfoProvider;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Callbacks come in start/stop pairs around onCreate and onUpgrade, and run on whatever thread
	 * opened the database, which is the one calling initializeInstance.
	 */
	public interface DbHelperListener {
		public void onStartCreate();

		public void onStopCreate();

		public void onStartUpgrade();

		public void onStopUpgrade();
	}

	static final String TAG = "DatabaseHelper";

	private final static int DATABASE_VERSION_01 = 1;
	private final static int DATABASE_VERSION_02 = 2;
	private final static int DATABASE_VERSION_03 = 3;
	private final static int DATABASE_VERSION_04 = 4;
	private final static int DATABASE_VERSION_05 = 5;

	/**
	 * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
	 * the file is older, so a new schema step needs a new constant here, a block in onUpgrade and
	 * the same scripts in onCreate.
	 */
	private final static int DATABASE_VERSION = DATABASE_VERSION_05;

	static final String PREFS_PREV_RUN = "prefs_prev_run";
	private static DatabaseHelper instance = null;

	/**
	 * Returns null until initializeInstance has run at least once.
	 */
	public static DatabaseHelper getInstance() {
		return instance;
	}

	/**
	 * The helper is built only on the first call and reused afterwards, but the listener is
	 * replaced on every call. It is set before the database is opened so that the create and
	 * upgrade callbacks reach it.
	 */
	public static boolean initializeInstance(Context context,
			DbHelperListener listener) {
		if (instance == null) {
			instance = new DatabaseHelper(context);
		}
		instance.setListener(listener);
		// SQLiteOpenHelperがDBをリ・オープンした際にonOpen()を呼び出させる
		SQLiteDatabase db = instance.getWritableDatabase();
		// A null database is reported as false, so the caller can tell that the open failed.
		if (db == null)
			return false;
		// Only the open step is wanted here, to force onCreate or onUpgrade. Closing right away
		// means later getWritableDatabase calls reopen the file and pass through onOpen again.
		db.close();
		return true;
	}

	protected static final String DATABASE_NAME = "ClickerV2.sqlite";

	/**
	 * Shared by onCreate and onUpgrade, and checked for null before every callback, so leaving it
	 * unset is allowed.
	 */
	private DbHelperListener listener;

	private DatabaseHelper(Context context) {
		// A null cursor factory gives the default cursors, and the file name and version are fixed
		// for the singleton.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static boolean isDbOk(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences",
				0);
		// With no stored value the default -1 never equals a real version, so isDbOk returns false
		// until something stores the current version under this key.
		int db_version = prefs.getInt("pref_key_db", -1);
		int version = getDatabaseVersion();
		return version == db_version;
	}

	public static int getDatabaseVersion() {
		return DatabaseHelper.DATABASE_VERSION;
	}

	// 無条件にデータベースを削除する
	public static void removeDatabase(Context context) {
		context.deleteDatabase(DATABASE_NAME);
	}

	/**
	 * Empties the listed tables but keeps their structure. Tables such as PageDisableOption,
	 * LinkDisableOption and the provider tables are not named here.
	 */
	public static void clearDatabase(SQLiteDatabase db) {
		db.delete("Page", null, null);
		db.delete("RecentItem", null, null);
		db.delete("Hotspot", null, null);
		db.delete("Link", null, null);

		// This also removes the default Category row that onCreate inserts, and nothing here puts
		// it back.
		db.delete("Category", null, null);
		db.delete("LinkCategory", null, null);

		db.delete("PageCaptureLocation", null, null);
		db.delete("NearInfo", null, null);
	}

	/**
	 * Runs its body only once per install: the first call clears DebugTrace and stores true under
	 * PREFS_PREV_RUN, and later calls see the flag and return at once.
	 */
	public static void initTestContent(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				"jp.co.velralio.tamago.clicker_preferences", 0);
		boolean initialized = settings.getBoolean(PREFS_PREV_RUN, false);
		if (initialized) {
			return;
		}
		DebugTrace.clear();
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREFS_PREV_RUN, true);
		editor.commit();

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if (listener != null)
			listener.onStartCreate();
		// Formatting happens in two passes. The first only puts this template after "CREATE TABLE
		// ", and the second fills its 23 placeholders with the table name and 22 column names in
		// order. For example, the ninth value gives "revision VARCHAR DEFAULT 0", and the last
		// fourteen are plain VARCHAR columns from date to mimeType.
		final String PAGE_SCRIPT = "%s (%s INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s BLOB NOT NULL, %s DOUBLE, %s DOUBLE, %s VARCHAR DEFAULT 0,%s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR);";
		String pageSql = String.format("CREATE TABLE %s", PAGE_SCRIPT);
		db.execSQL(String.format(pageSql, "Page",
				"id", "docName",
				"serverPageId", "pageTitle",
				"thumbnailImage",
				"recogPointX", "recogPointY",
				"revision", "date", "doctype",
				"documentName", "editor", "hash",
				"height", "imagescale",
				"pageNo", "pages",
				"printdoc", "printdocTitle",
				"version", "width", "mimeType"));

		// Page must already exist, because this table and later ones name it in FOREIGN KEY ... ON
		// DELETE CASCADE clauses.
		final String RECENT_ITEM_SCRIPT = "TABLE %s(%s INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, %s INTEGER NOT NULL, %s INTEGER NOT NULL, FOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE)";
		String recentItemSql = String.format("CREATE " + RECENT_ITEM_SCRIPT,
				"RecentItem",
				"id",
				"pageId",
				"lastCaptureDate",
				"pageId", "Page",
				"id");
		db.execSQL(recentItemSql);

		// Create index for foreign key
		recentItemSql = "INDEX %s ON %s(%s)";
		recentItemSql = String.format("CREATE " + recentItemSql, "RecentItem_FKIndex1",
				"RecentItem", "pageId");
		db.execSQL(recentItemSql);

		final String HOTSPOT_SCRIPT = "TABLE %s(%s INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, %s INTEGER NOT NULL, %s INTEGER NOT NULL, %s VARCHAR NOT NULL"
				+ ", %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, FOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE)";
		String hotspotSql = String.format("CREATE " + HOTSPOT_SCRIPT,
				"Hotspot", "id",
				"pageId", "numOrder",
				"rectArea", "mapBottomTitle",
				"mapLat", "mapLong",
				"mapTopTitle", "title",
				"type", "url",
				"pageId", "Page",
				"id");
		db.execSQL(hotspotSql);

		// add index for Hotspot.pageId and numOrder
		hotspotSql = "INDEX %s ON %s(%s, %s)";
		hotspotSql = String.format("CREATE " + hotspotSql, "Hotspot_FKIndex1",
				"Hotspot", "pageId",
				"numOrder");
		db.execSQL(hotspotSql);

		final String LINK_SCRIPT = "TABLE %s(%s INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, %s VARCHAR NOT NULL, %s INTEGER NOT NULL, %s INTEGER NOT NULL"
				+ ", %s VARCHAR NOT NULL, %s BLOB DEFAULT NULL, %s VARCHAR, FOREIGN KEY(%s) REFERENCES %s(%s)"
				+ "ON DELETE CASCADE)";
		String linkSql = String.format("CREATE " + LINK_SCRIPT,
				"Link", "id",
				"url", "linkType",
				"hotspotId", "titleDesc",
				"makerIcon", "serverLinkId",
				"hotspotId", "Hotspot",
				"id");
		db.execSQL(linkSql);

		// add index for Link.hotspotId
		linkSql = "INDEX %s ON %s(%s)";
		linkSql = String.format("CREATE " + linkSql, "Link_FKIndex1",
				"Link", "hotspotId");
		db.execSQL(linkSql);

		// The UNIQUE constraint on name means a second category with the same name is rejected.
		final String CATEGORY_SCRIPT = "TABLE %s(%s INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, %s VARCHAR NOT NULL, %s INTEGER NOT NULL"
				+ ", CONSTRAINT %s UNIQUE (%s) )";
		String categorySql = String.format("CREATE " + CATEGORY_SCRIPT,
				"Category", "id",
				"name", "ord",
				"Category_uc", "name");
		db.execSQL(categorySql);

		// Create default 未選択 Category
		ContentValues values = new ContentValues();
		values.put("name", "");
		values.put("ord", 1);
		// Inserts the default category row with an empty name and ord 1. insertOrThrow throws if
		// the insert fails, so onCreate stops here rather than going on without that row.
		db.insertOrThrow("Category", "", values);

		// Each link can appear in a category only once, because the pair linkId and catId is
		// unique. Deleting either the link or the category removes the row through the cascades.
		final String LINK_CATEGORY_SCRIPT = "TABLE %s(%s INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, %s INTEGER NOT NULL, %s INTEGER NOT NULL"
				+ ", %s INTEGER NOT NULL, CONSTRAINT %s UNIQUE (%s, %s), FOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE"
				+ ", FOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE)";
		String linkCategorySql = String.format("CREATE " + LINK_CATEGORY_SCRIPT,
				"LinkCategory", "id",
				"linkId", "catId",
				"ord", "LinkCategory_uc",
				"linkId", "catId",
				"linkId", "Link",
				"id", "catId",
				"Category", "id");
		db.execSQL(linkCategorySql);

		final String PAGE_DISABLE_OPTION_SCRIPT = "TABLE %s(%s INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, %s VARCHAR NOT NULL, %s VARCHAR, %s INTEGER NOT NULL"
				+ ", FOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE)";
		String pageDisableOptionSql = String.format("CREATE " + PAGE_DISABLE_OPTION_SCRIPT,
				"PageDisableOption", "id",
				"disableType", "option",
				"pageId", "pageId",
				"Page", "id");
		db.execSQL(pageDisableOptionSql);

		final String LINK_DISABLE_OPTION_SCRIPT = "TABLE %s(%s INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, %s VARCHAR NOT NULL, %s VARCHAR, %s INTEGER NOT NULL"
				+ ", FOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE)";
		String linkDisableOptionSql = String.format("CREATE " + LINK_DISABLE_OPTION_SCRIPT,
				"LinkDisableOption",
				"id", "disableType",
				"option", "linkId",
				"linkId", "Link",
				"id");
		db.execSQL(linkDisableOptionSql);

		// 撮影地点情報
		db.execSQL(PageCaptureLocationProvider.CREATE_SCRIPT);
		// 近傍情報
		db.execSQL(NearInfoProvider.CREATE_SCRIPT);

		// 既読実画面設定保存カラムを追加する。
		db.execSQL(PageProvider.ALTER_SCRIPT_GPSSETTING_FLAG);

		// Along with the scripts just above, these repeat each step that onUpgrade applies for
		// older versions, so a fresh install ends with the same schema as an upgraded file. Each
		// ALTER has to run after the CREATE of the table it changes.
		db.execSQL(NotificationItemHelper.CREATE_SCRIPT);
		db.execSQL(LinkCategoryProvider.ALTER_SCRIPT_SAVEDURL_COLUMN);

		db.execSQL(ClientProvider.CREATE_SCRIPT);
		db.execSQL(CampaignProvider.CREATE_SCRIPT);
		db.execSQL(RVSInfoProvider.CREATE_SCRIPT);
		db.execSQL(PageProvider.ALTER_SCRIPT_CAMPAIGN);
		db.execSQL(PageProvider.ALTER_SCRIPT_RVS);

		if (listener != null)
			listener.onStopCreate();
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// SQLiteの外部キー制約を有効にする。
		if (!db.isReadOnly())
			db.execSQL("PRAGMA foreign_keys=ON;");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (listener != null)
			listener.onStartUpgrade();
		// DebugTrace is stopped before any migration script runs.
		DebugTrace.stop();

		// This block runs only for exactly version 1, while the later checks use "less than" so
		// that they add up. For example, oldVersion 3 skips this block and the version-3 block,
		// then runs the scripts for 4 and 5.
		if (oldVersion == DATABASE_VERSION_01) {
			// 撮影地点情報
			db.execSQL(PageCaptureLocationProvider.CREATE_SCRIPT);
			// 近傍情報
			db.execSQL(NearInfoProvider.CREATE_SCRIPT);
			// 既読実画面GPS設定保存カラムを追加する。
			db.execSQL(PageProvider.ALTER_SCRIPT_GPSSETTING_FLAG);
		}

		if(oldVersion < DATABASE_VERSION_03) {
			db.execSQL(NotificationItemHelper.CREATE_SCRIPT);
		}
		if (oldVersion < DATABASE_VERSION_04) {
			db.execSQL(LinkCategoryProvider.ALTER_SCRIPT_SAVEDURL_COLUMN);
		}
		if (oldVersion < DATABASE_VERSION_05) {
			db.execSQL(ClientProvider.CREATE_SCRIPT);
			db.execSQL(CampaignProvider.CREATE_SCRIPT);
			db.execSQL(RVSInfoProvider.CREATE_SCRIPT);
			db.execSQL(PageProvider.ALTER_SCRIPT_CAMPAIGN);
			db.execSQL(PageProvider.ALTER_SCRIPT_RVS);
		}

		// If any script above throws, this call is never reached, so the listener sees
		// onStartUpgrade without a matching onStopUpgrade.
		if (listener != null)
			listener.onStopUpgrade();
	}

	/**
	 * Because the callbacks check for null, creation or upgrade after this call simply runs
	 * without notifications.
	 */
	public void removeListener() {
		listener = null;
	}

	public void setListener(DbHelperListener listener) {
		this.listener = listener;
	}
}
