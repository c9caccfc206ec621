/*
 * Wraps the category content provider in static calls that return plain values or a status string,
 * and records failures in one static error message that getLastError reads. Lookups by name match
 * without regard to case, so "Books" and "books" count as the same category. saveCategory and
 * renameCategory call getCategoryIdByName to detect name clashes before writing. saveCategory also
 * reads the current maximum order so that a new category is placed last. The delete methods follow
 * a successful delete with PageHelper.cleanPagesUnused and fold its outcome into their returned
 * status.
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

import jp.co.velralio.tamago.clicker.model.Category;
import jp.co.velralio.tamago.clicker.model.db.provider.CategoryProvider;

public class CategoryHelper {

    static final String TAG = CategoryHelper.class.getSimpleName();

    public static final String DEFAULT_CATEGORY = "";
    /**
     * renameCategory returns this instead of an id when the target name already belongs to another
     * category, which keeps it apart from the -1 used for every other failure.
     */
    public static final int ALREADY_EXISTS_ERROR = -2;

    /**
     * SQLite's NOCASE collation folds only ASCII letters, so "Books" matches "books" but accented
     * or other non-ASCII letters are compared as they are.
     */
    private static final String WHERE_NAME = "name COLLATE NOCASE =?";
    private static final String WHERE_ID = "id=?";

    /**
     * Every method shares this value and failing calls overwrite it. A successful save, rename or
     * deleteAllCategories resets it to the empty string, and deleteCategoryByName copies
     * PageHelper's value into it. Query methods leave it untouched when they succeed.
     */
    private static String errorMessage = "";

    /**
     * delete all of categories and, as a result, pages assigned to those categories will also
     * be deleted
     *
     * @param context
     * @return empty string: success, else error message
     */
    public static String deleteAllCategories(Context context) {

        if (context == null ) {
            errorMessage = "invalid params";
            return errorMessage;
        }

        int nbDeleted = 0;
        ContentResolver cr = context.getContentResolver();
        try {
            // A null selection removes every row of the category table, and a count of zero still
            // counts as success below.
            nbDeleted = cr.delete(CategoryProvider.contentUri, null,null);
        } catch (SQLException e) {
            // Marks the failure so that the branch below replaces the exception's message with the
            // generic delete-failure text.
            nbDeleted = -1;
            e.printStackTrace();
            errorMessage = e.getMessage();
        }

        // When the delete succeeds, the page clean-up decides the returned string, so an empty
        // result means both steps succeeded.
        if (nbDeleted >= 0){
            // success. Clean up the pages
            if ( PageHelper.cleanPagesUnused(context)) {
                // clean up was also OK, clear the error value, and return "success"
                errorMessage = "";
            } else {
                // pages could not be cleaned up
                errorMessage = PageHelper.getLastError();
            }
        }
        else {
            errorMessage = "Delete operation failed.";
        }

        return errorMessage;
    }

    public static String deleteCategoryByName(Context context, String name) {

        if (context == null || name == null) {
            errorMessage = "invalid params";
            return errorMessage;
        }

        int nbDeleted = 0;
        ContentResolver cr = context.getContentResolver();
        try {
            // Removes the row matched by name without regard to case. Success below requires
            // exactly one removed row, so a name with no match yields the failure message.
            nbDeleted = cr.delete(CategoryProvider.contentUri, WHERE_NAME, new String[]{name});
        } catch (SQLException e) {
            nbDeleted = 0;
            e.getLocalizedMessage();
            errorMessage = e.getMessage();
        }

        if (nbDeleted == 1){
            // success. Clean up the pages and report the page helper's error value
            PageHelper.cleanPagesUnused(context);
            // The status returned here is whatever PageHelper last recorded, not the outcome of
            // the category delete.
            errorMessage = PageHelper.getLastError();
        }
        else {
            errorMessage = "Delete operation failed.";
        }
        return errorMessage;
    }

    public static List<Category> getCategories(Context context) {

        if (context == null) {
            return null;
        }

        ArrayList<Category> arlCategories = null;

        ContentResolver cr = context.getContentResolver();
        Cursor cur = null;
        try {
            cur = cr.query(CategoryProvider.contentUri, CategoryProvider.PROJECTION, null, null,
                    null);
            if (cur == null){
                return null;
            }

            try {
                // With no rows the list stays null, so callers get null both for an empty table
                // and for a query failure.
                if (cur.moveToFirst()) {
                    arlCategories = new ArrayList<Category>();
                    while (!cur.isAfterLast()) {
                        Category category = setupCategoryItem(cur);
                        // A row missing any of the id, name or ord columns is skipped and does not
                        // end the loop.
                        if (category != null) {
                            arlCategories.add(category);
                        }
                        cur.moveToNext();
                    }
                }
            }
            finally {
                // Closing in finally releases the cursor even if building a category throws.
                cur.close();
            }
        } catch (SQLException e) {
            e.getLocalizedMessage();
            errorMessage = e.getMessage();
        }

        return arlCategories;
    }

    public static Category getCategoryById(Context context, int id) {

        if (context == null) {
            return null;
        }

        ContentResolver cr = context.getContentResolver();
        Cursor cur = null;
        Category aCategory = null;
        try {
            // The integer id is bound as a string argument. Only the first matching row becomes a
            // Category, and null comes back when no row matches.
            cur = cr.query(CategoryProvider.contentUri,
                    CategoryProvider.PROJECTION, WHERE_ID, new String[] {String
                    .valueOf(id) }, null);
            if (cur == null){
                return null;
            }


            try {
                if (cur.moveToFirst()) {
                    aCategory = setupCategoryItem(cur);
                }
            }
            finally {
                cur.close();
            }
        }
        catch (SQLException e) {
            e.getLocalizedMessage();
            errorMessage = e.getMessage();
        }

        return aCategory;
    }

    public static int getCategoryIdByName(Context context, String name) {

        if (context == null || name == null) {
            return -1;
        }

        ContentResolver cr = context.getContentResolver();
        Cursor cur = null;
        try {
            cur = cr.query(CategoryProvider.contentUri, new String[] { "id" },
                    WHERE_NAME, new String[] { name }, null);
            if (cur == null) {
                return -1;
            }

            try {
                // Requiring exactly one row means an ambiguous name, such as two rows that differ
                // only by case, returns -1 as if the name were absent.
                if (!cur.moveToFirst() || cur.getCount() != 1){
                    return -1;
                } else {
                    int idx = cur.getColumnIndex("id");
                    if ( idx >= 0) {
                        // Returning inside the inner try still runs the finally block, so the
                        // cursor closes before the id is handed back.
                        return cur.getInt(idx);
                    }
                }
            }
            finally {
                cur.close();
            }
        }
        catch (SQLException e) {
            e.getLocalizedMessage();
            errorMessage = e.getMessage();
        }
        // Reached when the id column is missing or a SQLException was caught. -1 is the not-found
        // value that callers test against.
        return -1;
    }

    public static String getCategoryNameFromCursor(Cursor cur) {

        if (cur == null){
            return null;
        }
        // Returns null when the cursor has no name column; reading uses whatever row the caller
        // has positioned the cursor on.
        int name_ix = cur.getColumnIndex("name");
        if (name_ix != -1) {
            return cur.getString(name_ix);
        }
        return null;
    }


    public static String getLastError() {
        return errorMessage;
    }

    public static int getMaxCategoryOrder(Context context) {
        if (context == null) {
            return 0;
        }

        String order = "ord";
        // Builds "MAX(ord) AS ord" so the aggregate comes back under the plain column name looked
        // up below. For orders 1, 2 and 5 the result is 5.
        String maxOrderField = String.format("MAX(%s) AS %s", order, order);
        String[] projection = { maxOrderField };

        int maxOrder = 0;
        ContentResolver cr = context.getContentResolver();
        try {

            Cursor cur = cr.query(CategoryProvider.contentUri, projection, null, null, null);
            if (cur == null){
                return 0;
            }

            try {
                if (cur.moveToFirst()) {
                    int idx = cur.getColumnIndex(order);
                    if (idx >= 0) {
                        maxOrder = cur.getInt(idx);
                    }
                }
            }
            finally {
                 cur.close();
            }
        } catch (SQLException e) {
            e.getLocalizedMessage();
            errorMessage = e.getMessage();
        }

        // Stays 0 for a null context, a missing cursor or a caught exception, so saveCategory then
        // assigns order 1.
        return maxOrder;
    }

    public static int renameCategory(Context context, String oldName, String newName) {
        int id = -1;

        // check parameters are not null/empty
        if ((context == null) || (oldName == null) || (newName == null) || oldName
                .isEmpty() || (newName.isEmpty())) {
            return -1;
        }

        ContentResolver cr = context.getContentResolver();

        ContentValues newValues = new ContentValues();
        newValues.put("name", newName);

        // if the names are different, but the new name is already used, return ALREADY_EXISTS
        // if the names are only different by case, update can go on
        if (!oldName.equalsIgnoreCase(newName) && getCategoryIdByName(context, newName) != -1) {
            return ALREADY_EXISTS_ERROR;
        }
        // The old name's id is fetched because that id, not the update count, is the return value.
        id = getCategoryIdByName(context, oldName);
        // proceed only if the category is in db
        int nbUpdatedRows = -1;
        // An unknown old name skips the update and leaves the count at -1, so the failure message
        // is set and -1 is returned.
        if (id != -1) {
            try {
                nbUpdatedRows = cr
                        .update(CategoryProvider.contentUri, newValues, WHERE_NAME, new String[]{oldName});

            } catch (SQLiteConstraintException e) {
                e.getLocalizedMessage();
                errorMessage = e.getMessage();
            } catch (SQLException e) {
                e.getLocalizedMessage();
                errorMessage = e.getMessage();
            }
        }

        // A successful update clears errorMessage; any other outcome sets it to a failure
        // message.
        if (nbUpdatedRows != 1) {
            errorMessage = "Update operation failed.";
        } else {
            errorMessage = "";
        }

        // The id comes back even when the update count was not 1, so only getLastError shows
        // whether the rename took effect.
        return id;
    }

    public static int saveCategory(Context context, String name) {
        if ( context == null || name == null) {
            errorMessage = "invalid params";
            return -1;
        }

        // Unicode separators at both ends are removed first, so a name made only of spaces becomes
        // empty and is rejected.
        String categoryName = trimString(name);
        if (categoryName.isEmpty()) {
            // empty category name
            errorMessage = "invalid params";
            return -1;
        }

        // Places the new category after the current highest order. For example, a maximum of 5
        // gives 6.
        int newOrder = getMaxCategoryOrder(context) + 1;

        ContentResolver cr = context.getContentResolver();

        ContentValues cv = new ContentValues();
        cv.put("name", categoryName);
        cv.put("ord", newOrder);

        Uri resultUri = null;
        // The lookup uses the trimmed name, so " Books " and "books" both find an existing
        // "Books". In that case no insert runs, the existing id is returned and the last error
        // holds the insert-failure text.
        int id = getCategoryIdByName(context, categoryName);

        if (id == -1) {
            try {
                resultUri = cr.insert(CategoryProvider.contentUri, cv);

            } catch (SQLiteConstraintException e) {
                e.getLocalizedMessage();
                errorMessage = e.getMessage();
            } catch (SQLException e) {
                e.getLocalizedMessage();
                errorMessage = e.getMessage();
            }
        }

        if (resultUri != null) {
            // success
            errorMessage = "";
            // Parses the last path segment of the returned URI as the new id. For example, a URI
            // ending in /12 yields 12.
            id = Integer.parseInt(resultUri.getLastPathSegment());
        } else {
            errorMessage = "Insert operation failed.";
        }

        return id;
    }

    /**
     * Builds a Category from the current record of a cursor holding the
     * columns "id", "name" and "ord".
     * @param cur - the cursor pointing to a record in the Category table.
     * @return a Category object, or null if the cursor is null or a column is missing.
     */
    private static Category setupCategoryItem(Cursor cur) {

        if (cur == null){
            return null;
        }

        // Each column is checked before it is read, and any missing one yields null, which
        // getCategories treats as a row to skip.
        int id_ix = cur.getColumnIndex("id");
        if (id_ix < 0) {
            return null;
        }
        int id = cur.getInt(id_ix);

        int name_ix = cur.getColumnIndex("name");
        if (name_ix < 0) {
            return null;
        }
        String name = cur.getString(name_ix);

        int order_ix = cur.getColumnIndex("ord");
        if (order_ix < 0) {
            return null;
        }
        int order = cur.getInt(order_ix);

        return new Category(id, name, order);
    }

    /**
     * @param label {@code String} to trim
     * @return the trimmed String of the label. If label is {@code null}, null is returned.
     */
    public static String trimString(String label) {

        if (label != null && !label.isEmpty()) {
            // \p{Z} covers Unicode space, line and paragraph separators, such as the ideographic
            // space U+3000. It does not cover tabs or newlines, which are control characters and
            // stay in place.
            return label.replaceAll("(^\\p{Z}+|\\p{Z}+$)", "");
        } else {
            return label;
        }
    }
}
