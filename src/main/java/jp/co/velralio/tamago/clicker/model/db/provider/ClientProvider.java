/*
 * Binds the Client table, made of an autoincrement id and a unique, non-null client id string, to
 * BaseProvider's shared CRUD path. onCreate builds the authority, content URI and MIME types from
 * the package name. It also registers the list and numeric-id patterns that the base class checks
 * on every call. Until onCreate runs, the static fields hold empty strings or null.
 */
package jp.co.velralio.tamago.clicker.model.db.provider;

import android.content.UriMatcher;
import android.net.Uri;

import jp.co.velralio.tamago.clicker.model.db.DatabaseConstants;

public class ClientProvider extends BaseProvider {
    private static final int URIMATCHER_LIST = 1;

    private static final int URIMATCHER_ID = 2;

    public static final String TABLE_NAME = "Client";

    /**
     * Campaign.clientid is declared as referencing this column with ON DELETE CASCADE.
     */
    public static final String COL_ID = "id";

    public static final String COL_CLIENT = "clientId";

    // SQL statements
    public static final String CREATE_SCRIPT = String.format("CREATE TABLE %s(%s INTEGER "
            + "NOT NULL PRIMARY KEY AUTOINCREMENT,%s VARCHAR NOT NULL UNIQUE)",
            TABLE_NAME, COL_ID, COL_CLIENT);

    public static final String[] PROJECTION = new String[] {
            COL_ID, COL_CLIENT
    };

    public static String packageName = "";

    public static String authority = "";

    public static Uri contentUri = null;

    public static String contentType = "";

    public static String contentItemType = "";

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    @Override
    protected String getContentItemType() {
        return contentItemType;
    }

    @Override
    protected String getContentType() {
        return contentType;
    }

    @Override
    protected int getIdUriMatch() {
        return URIMATCHER_ID;
    }

    @Override
    protected int getListUriMatch() {
        return URIMATCHER_LIST;
    }

    @Override
    protected String[] getProjection() {
        return PROJECTION;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected UriMatcher getUriMatcher() {
        return URI_MATCHER;
    }

    @Override
    public boolean onCreate() {
        packageName = getContext().getPackageName();
        authority = packageName + "." + DatabaseConstants.PROVIDER
                + ClientProvider.class.getSimpleName();
        String s = ClientProvider.class.getSimpleName();
        contentUri = Uri.parse(DatabaseConstants.CONTENT_STR + authority + "/" + TABLE_NAME);
        contentType = DatabaseConstants.VND_DIR + packageName + TABLE_NAME;
        contentItemType = DatabaseConstants.VND_ITEM + packageName + TABLE_NAME;
        URI_MATCHER.addURI(authority, TABLE_NAME, URIMATCHER_LIST);
        // Client/8 matches URIMATCHER_ID, which only getType in the base class acts on; the CRUD
        // methods accept just the bare list path.
        URI_MATCHER.addURI(authority, TABLE_NAME + "/#", URIMATCHER_ID);
        return true;
    }
}
