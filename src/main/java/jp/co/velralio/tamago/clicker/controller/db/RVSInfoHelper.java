package jp.co.velralio.tamago.clicker.controller.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import jp.co.velralio.tamago.clicker.model.RVSInfo;
import jp.co.velralio.tamago.clicker.model.db.provider.RVSInfoProvider;

/**
 * Helper class to store RVS information in the database.
 */
public class RVSInfoHelper {

	/**
	 * Class tag.
	 */
	static final String TAG = RVSInfoHelper.class.getSimpleName();

	/**
	 * Used for returning the reason for failure.
	 */
	private static String errorMessage = "";

	/**
	 * Deletes the specified RVS record.
	 *
	 * @param aContext
	 *            The current context.
	 * @param aRVSInfoId
	 *            The DB row id of the RVS info to delete.
	 * @return true If the record was deleted successfully.
	 */
	public static boolean deleteRVSInfo(final Context aContext, final int aRVSInfoId) {
		if (aContext == null) {
			return false;
		}
		int changedRows = 0;
		final String where = String.format("%s=?", "id");

		// Get the Content Resolver from the Context.
		final ContentResolver resolver = aContext.getContentResolver();
		try {
			// Perform delete operation
			changedRows = resolver.delete(RVSInfoProvider.contentUri,
					where,
					new String[] { String.valueOf(aRVSInfoId) });
		} catch (final SQLException e) {
			e.getLocalizedMessage();
			errorMessage = e.getMessage();
		}
		return changedRows > 0;
	}

	/**
	 * Get the RVSInfo DB id for the specified RVSInfo type.
	 *
	 * @param aContext
	 *            The current context.
	 * @param aType
	 *            The type of rvs.
	 * @return The RVS Info identifier
	 */
	public static Integer getIdByType(final Context aContext, final String aType) {
		if (aContext == null) {
			return null;
		}
		Integer id = null;

		// Get the Content Resolver from the Context.
		final ContentResolver resolver = aContext.getContentResolver();
		String[] projection = { "id" };
		String selection = String.format("%s = ?", "type");
		String[] selectionArgs = { aType };

		Cursor cursor = null;
		try {
			cursor = resolver.query(RVSInfoProvider.contentUri, projection, selection, selectionArgs, null);
			// Only the first matching row is read. No match, a missing column or a query error all
			// give null.
			if ((cursor != null) && (cursor.moveToFirst())) {
				final int idColumnIndex = cursor.getColumnIndex("id");
				if (idColumnIndex >= 0) {
					id = cursor.getInt(idColumnIndex);
				}
			}
		} catch (final SQLException e) {
			e.getLocalizedMessage();
			errorMessage = e.getMessage();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return id;
	}

	/**
	 * Returns the reason recorded by the most recent failing call. Only saveRVSInfo clears it, and
	 * only when it yields an id. A later successful delete or lookup leaves an older message in
	 * place.
	 */
	public static String getLastError() {
		return errorMessage;
	}

	/**
	 * Retrieves the RVS info for the specified row id.
	 *
	 * @param aContext
	 *            The current context.
	 * @param aRvsInfoId
	 *            The DB row id.
	 * @return The RVSInfo if either valid or null.
	 */
	public static RVSInfo getRVSInfo(final Context aContext, final int aRvsInfoId) {
		// Only positive ids are queried; zero and negatives fail with "invalid params".
		if ((aContext == null) || (aRvsInfoId <= 0)) {
			errorMessage = "invalid params";
			return null;
		}
		RVSInfo result = null;
		Cursor cursor = null;

		final ContentResolver resolver = aContext.getContentResolver();
		final String selection = String.format("%s=?", "id");
		final String[] selectionArgs = { String.valueOf(aRvsInfoId) };

		try {
			cursor = resolver.query(RVSInfoProvider.contentUri, RVSInfoProvider.PROJECTION, selection,
					selectionArgs, null);
		} catch (final SQLException e) {
			e.getLocalizedMessage();
			errorMessage = e.getMessage();
		}
		if (cursor != null) {
			// Exactly one matching row is required; zero or several rows give null.
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				result = setupRVSInfo(cursor);
			} else {
				cursor.getCount();
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * Stores the specified the RVSInfo to the DB.
	 *
	 * @param aContext
	 *            The currnet context.
	 * @param aRVSInfo
	 *            The rvs info to store.
	 * @return The stored RVSInfo identifier.
	 */
	public static Integer saveRVSInfo(final Context aContext, final RVSInfo aRVSInfo) {
		if ((aContext == null) || (aRVSInfo == null)) {
			errorMessage = "invalid params";
			return null;
		}
		Uri insertResult = null;
		Integer result = null;
		final ContentValues values = new ContentValues();
		values.put("type", aRVSInfo.getDbType());

		final ContentResolver resolver = aContext.getContentResolver();
		// A constraint violation means a row with this type already exists, so the catch returns
		// that row's id instead of failing. SQLiteConstraintException is a subclass of
		// SQLException, so its catch must come first.
		try {
			// Perform insert operation
			insertResult = resolver.insert(RVSInfoProvider.contentUri, values);
		} catch (final SQLiteConstraintException e) {
			// Entry already present, lookup retrieve id
			result = getIdByType(aContext, aRVSInfo.getDbType());
			e.getLocalizedMessage();
			errorMessage = e.getMessage();
		} catch (final SQLException e) {
			e.getLocalizedMessage();
			errorMessage = e.getMessage();
		}
		// Update result if insert was successful
		if (insertResult != null) {
			// The id is the last path segment of the returned Uri, so a segment of "5" gives 5. A
			// non-numeric segment throws NumberFormatException.
			result = Integer.valueOf(insertResult.getLastPathSegment());
		}
		if (result != null) {
			// Success through either the insert or the existing-row lookup clears any earlier
			// error.
			errorMessage = "";
		}
		return result;
	}

	/**
	 * Used to create an RVS Info object from a cursor.
	 *
	 * @param aCursor
	 *            The cursor containing database information.
	 * @return The RVSInfo object or null on error.
	 */
	private static RVSInfo setupRVSInfo(final Cursor aCursor) {
		if (aCursor == null) {
			return null;
		}
		RVSInfo result = null;

		int rvsInfoId = -1;
		String rvsType = "";

		final int idIdx = aCursor.getColumnIndex("id");
		if (idIdx != -1) {
			rvsInfoId = aCursor.getInt(idIdx);
		}
		final int typeIdx = aCursor.getColumnIndex("type");
		if (typeIdx != -1) {
			rvsType = aCursor.getString(typeIdx);
		}
		// A missing or non-positive id yields null. A missing type column still builds the object,
		// with an empty type.
		if (rvsInfoId > 0) {
			result = new RVSInfo(rvsInfoId, rvsType);
		}
		return result;
	}
}
