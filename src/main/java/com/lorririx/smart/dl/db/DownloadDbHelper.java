/*
 * Creates the SQLite database that holds download rows and their child rows, through one helper
 * object shared by the whole process. getInstance builds the helper on its first call and returns
 * that same object afterwards. SQLiteOpenHelper calls onCreate the first time the file is opened,
 * and that builds both tables.
 */
package com.lorririx.smart.dl.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the download database. One helper serves the whole process, so the provider's nested
 * calls in applyBatch share its database and transaction.
 */
public class DownloadDbHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "download.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, which changes nothing, so any schema
	 * change also needs code there.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Set on the first getInstance call and never cleared, so it lives as long as the process.
	 */
	private static DownloadDbHelper instance;

	public static synchronized DownloadDbHelper getInstance(Context context) {
		if (instance == null) {
			// The application context keeps this process-long object from holding on to a
			// shorter-lived context such as an activity.
			instance = new DownloadDbHelper(context.getApplicationContext());
		}
		return instance;
	}

	private DownloadDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id INTEGER PRIMARY KEY is SQLite's rowid alias, so a row inserted without _id gets a
		// fresh id; the 35 columns here are what a query with no projection returns.
		db.execSQL("CREATE TABLE downloadtable (_id INTEGER PRIMARY KEY, download_type INTEGER,"
				+ " download_file_type INTEGER, download_state INTEGER, local_file_path TEXT,"
				+ " total_size INTEGER, downloaded_size INTEGER, http_url TEXT, aid INTEGER,"
				+ " seq INTEGER, site TEXT, create_time INTEGER, title TEXT, channel_type INTEGER,"
				+ " resume_flag INTEGER, support_break INTEGER, apk_package_name TEXT,"
				+ " app_download_location TEXT, app_id TEXT, apk_is_selected INTEGER,"
				+ " error_code INTEGER, has INTEGER, topicId INTEGER, isUlike INTEGER, vid TEXT,"
				+ " isbd INTEGER, pageUrl TEXT, imageUrl TEXT, apkDownloadType INTEGER,"
				+ " createShotcut INTEGER, is3DVideo INTEGER, apkDownloadNum INTEGER,"
				+ " versionCode INTEGER, versionName TEXT, download_complete_time INTEGER)");
		// Ten columns, which is the count an unprojected child query returns.
		db.execSQL("CREATE TABLE DownloadChild (_id INTEGER PRIMARY KEY, aid INTEGER, seq INTEGER,"
				+ " childTaskState INTEGER, childUrl TEXT, fileName TEXT, fileSize INTEGER,"
				+ " no INTEGER, subDuration INTEGER, path TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 is the only schema so far.
	}
}
