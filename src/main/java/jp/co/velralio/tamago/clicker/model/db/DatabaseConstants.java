package jp.co.velralio.tamago.clicker.model.db;

/**
 * Shared strings for building provider authorities, content URIs, MIME types and constraint or
 * index names.
 */
public class DatabaseConstants {
    /** Suffixes appended to foreign key index names */
    public static final String INDEX1_STR = "_FKIndex1";
    public static final String INDEX2_STR = "_FKIndex2";
    
    /** Suffix appended to unique constraint names */
    public static final String UC_STR = "_uc";
    
    public static final String CONTENT_STR = "content://";
    
    /** Prefixes used to create content types */
    public static final String VND_DIR = "vnd.android.cursor.dir/";
    public static final String VND_ITEM = "vnd.android.cursor.item/";
    
    /**
     * Authority infix. Each provider builds packageName + "." + PROVIDER + its simple class name,
     * e.g. "pkg.provider.ClientProvider".
     */
    public static final String PROVIDER = "provider.";
    
    /** Error messages */
    public static final String ERR_URL_INVALID = "Unknown or invalid URL ";
    public static final String ERR_INSERT_FKEY = "Insert failed due to foreign key constraints.";
    public static final String ERR_INSERT_GENERAL = "Insert operation failed.";
    public static final String ERR_DELETE_GENERAL = "Delete operation failed.";
	public static final String ERR_UPDATE_GENERAL = "Update operation failed.";

}
