/*
 * Exposes two SQLite tables, downloadtable and DownloadChild, through two content URIs as an
 * Android content provider. Each data method maps the URI to one table name, runs the operation on
 * the database from DownloadDbHelper, and then notifies observers of that URI. Queries limit the
 * usable columns through one projection map per table. The data methods are synchronized on the
 * provider instance, so they run one at a time, and applyBatch runs the default per-operation
 * dispatch inside a single transaction.
 */
package com.lorririx.smart.dl.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloadProvider extends ContentProvider {

	/**
	 * Callers must use exactly these URIs; their authority and path match the two URI_MATCHER
	 * entries.
	 */
	public static final Uri DOWNLOAD_TABLE_URI = Uri
			.parse("content://com.lorririx.smart.download.providerchasekoreantv/downloadtable");
	public static final Uri DOWNLOAD_CHILD_URI = Uri
			.parse("content://com.lorririx.smart.download.providerchasekoreantv/DownloadChild");

	/**
	 * Code 1 selects downloadtable and code 2 selects DownloadChild in every method. Any other URI
	 * gets NO_MATCH and throws IllegalArgumentException, including a row URI with an appended id
	 * such as the one insert returns.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI(
				"com.lorririx.smart.download.providerchasekoreantv","downloadtable", 1);
		URI_MATCHER.addURI(
				"com.lorririx.smart.download.providerchasekoreantv","DownloadChild", 2);

	}

	private DownloadDbHelper dbHelper;
	/**
	 * Identity map of the downloadtable columns a query may name. A requested column that is not a
	 * key makes the query builder throw, and a null projection selects every mapped column.
	 */
	private static HashMap<String, String> downloadProjectionMap;

	static {
		downloadProjectionMap = new HashMap<String, String>();
		downloadProjectionMap.put("_id", "_id");
		downloadProjectionMap.put("download_type", "download_type");
		downloadProjectionMap.put("download_file_type", "download_file_type");
		downloadProjectionMap.put("download_state", "download_state");
		downloadProjectionMap.put("local_file_path", "local_file_path");
		downloadProjectionMap.put("total_size", "total_size");
		downloadProjectionMap.put("downloaded_size", "downloaded_size");
		downloadProjectionMap.put("http_url", "http_url");
		downloadProjectionMap.put("aid", "aid");
		downloadProjectionMap.put("seq", "seq");
		downloadProjectionMap.put("site", "site");
		downloadProjectionMap.put("create_time", "create_time");
		downloadProjectionMap.put("title", "title");
		downloadProjectionMap.put("channel_type", "channel_type");
		downloadProjectionMap.put("resume_flag", "resume_flag");
		downloadProjectionMap.put("support_break", "support_break");
		downloadProjectionMap.put("apk_package_name", "apk_package_name");
		downloadProjectionMap.put("app_download_location",
				"app_download_location");
		downloadProjectionMap.put("app_id", "app_id");
		downloadProjectionMap.put("apk_is_selected", "apk_is_selected");
		downloadProjectionMap.put("error_code", "error_code");
		downloadProjectionMap.put("has", "has");
		downloadProjectionMap.put("topicId", "topicId");
		downloadProjectionMap.put("isUlike", "isUlike");
		downloadProjectionMap.put("vid", "vid");
		downloadProjectionMap.put("isbd", "isbd");
		downloadProjectionMap.put("pageUrl", "pageUrl");
		downloadProjectionMap.put("imageUrl", "imageUrl");
		downloadProjectionMap.put("apkDownloadType", "apkDownloadType");
		downloadProjectionMap.put("createShotcut", "createShotcut");
		downloadProjectionMap.put("is3DVideo", "is3DVideo");
		downloadProjectionMap.put("apkDownloadNum", "apkDownloadNum");
		downloadProjectionMap.put("versionCode", "versionCode");
		downloadProjectionMap.put("versionName", "versionName");
		downloadProjectionMap.put("download_complete_time",
				"download_complete_time");
	}

	/**
	 * Same rule as downloadProjectionMap, applied to DownloadChild queries.
	 */
	private static HashMap<String, String> childProjectionMap;

	static {
		childProjectionMap = new HashMap<String, String>();
		childProjectionMap.put("_id", "_id");
		childProjectionMap.put("aid", "aid");
		childProjectionMap.put("seq", "seq");
		childProjectionMap.put("childTaskState", "childTaskState");
		childProjectionMap.put("childUrl", "childUrl");
		childProjectionMap.put("fileName", "fileName");
		childProjectionMap.put("fileSize", "fileSize");
		childProjectionMap.put("no", "no");
		childProjectionMap.put("subDuration", "subDuration");
		childProjectionMap.put("path", "path");

	}

	@Override
	public boolean onCreate() {
		// Fetches the helper only once; every data method reads dbHelper without a null check, so
		// it must be set here.
		if (dbHelper == null) {
			dbHelper = DownloadDbHelper.getInstance(getContext());
		}
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Both URIs report the same directory MIME type, whatever table they name.
		return "vnd.android.cursor.dir/vnd.storm.download";
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (URI_MATCHER.match(uri)) {
		case 1:
			qb.setTables("downloadtable");
			qb.setProjectionMap(downloadProjectionMap);
			break;
		case 2:
			qb.setTables("DownloadChild");
			qb.setProjectionMap(childProjectionMap);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		Cursor cursor = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// Any failure, such as an unmapped column or a bad selection, is printed and swallowed, so
		// callers receive null and must check for it.
		try {
			cursor = qb.query(db, projection, selection, selectionArgs, null,
					null, sortOrder);
			// The cursor observes this URI and its descendants, so the notifyChange calls in
			// insert, update and delete, including the one on a row URI, reach it.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);

		} catch (Exception e) {

			e.printStackTrace();
		}
		return cursor;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		if (values == null) {
			throw new IllegalArgumentException("values is null");
		}
		String tableName;

		switch (URI_MATCHER.match(uri)) {
		case 1:
			tableName = "downloadtable";
			break;

		case 2:
			tableName = "DownloadChild";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// With CONFLICT_REPLACE, a row that breaks a primary-key or unique constraint is removed
		// and the new row takes its place. For example, inserting an existing _id overwrites that
		// row instead of failing.
		long rowId = db.insertWithOnConflict(tableName, null,
				values, SQLiteDatabase.CONFLICT_REPLACE);
		// insertWithOnConflict returns -1 on error, which leads to the SQLException below instead
		// of a row URI.
		if (rowId > 0) {

			// For example, id 5 on the downloadtable URI gives the downloadtable URI with /5
			// appended. Only observers are told about this URI.
			Uri rowUri = ContentUris.withAppendedId(uri, rowId);
			getContext().getContentResolver().notifyChange(rowUri, null);
			return rowUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public synchronized int delete(Uri uri, String selection,
			String[] selectionArgs) {
		String tableName;
		switch (URI_MATCHER.match(uri)) {
		case 1:
			tableName = "downloadtable";
			break;
		case 2:
			tableName = "DownloadChild";
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// A null selection deletes every row of the table; count is the number of rows removed.
		int count = db.delete(tableName, selection, selectionArgs);
		// Observers are notified even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
		if (values == null)
			throw new IllegalArgumentException("values is null");
		String tableName;
		switch (URI_MATCHER.match(uri)) {
		case 1:
			tableName = "downloadtable";
			break;
		case 2:
			tableName = "DownloadChild";
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// A null selection updates every row; count is the number of rows changed.
		int count = db.update(tableName, values, selection, selectionArgs);

		getContext().getContentResolver().notifyChange(uri, null);
		return count;

	}

	@Override
	public synchronized ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentProviderResult[] contentProviderResults = null;
		// super.applyBatch calls this provider's insert, update and delete for each operation on
		// the same thread. Java locks are reentrant, so those synchronized calls do not block, and
		// they join this transaction. If any operation throws, setTransactionSuccessful is skipped
		// and endTransaction rolls back the whole batch.
		db.beginTransaction();
		try {
			contentProviderResults = super.applyBatch(operations);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return contentProviderResults;

	}

}
