/*
 * Copies database files packaged in assets into the app's database directory and caches one open
 * SQLiteDatabase per name, all through a single manager set by initManager. updateDatabase closes
 * and drops any cached handle before overwriting the file, so the next getDatabase call opens the
 * new copy. getManager returns null until initManager has run.
 */
package com.lanvinex.gztwoa.data_stroage.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 管理assets中的数据库: updateDatabase copies assets/name over the app's database file of that
 * name, and getDatabase opens it once and keeps it open.
 */
public class AssetsDatabaseManager {

	private static AssetsDatabaseManager mInstance = null;

	private final Context mContext;

	/**
	 * Open handles keyed by database name: getDatabase fills it, and updateDatabase removes a name
	 * before rewriting that file.
	 */
	private final Map<String, SQLiteDatabase> databases = new HashMap<String, SQLiteDatabase>();

	private AssetsDatabaseManager(Context context) {
		// Keeps the application context rather than the one passed in, so the manager does not
		// hold on to an activity.
		mContext = context.getApplicationContext();
	}

	public static void initManager(Context context) {
		mInstance = new AssetsDatabaseManager(context);
	}

	public static AssetsDatabaseManager getManager() {
		return mInstance;
	}

	/**
	 * 用assets中的数据库覆盖本地数据库
	 */
	public boolean updateDatabase(String name) {
		// Closing the cached handle first stops an open connection from pointing at the file that
		// is about to be overwritten.
		SQLiteDatabase db = databases.remove(name);
		if (db != null) {
			db.close();
		}
		File file = mContext.getDatabasePath(name);
		// The databases directory may not exist yet on a fresh install, and FileOutputStream
		// cannot create it.
		file.getParentFile().mkdirs();
		InputStream in = null;
		OutputStream out = null;
		try {
			in = mContext.getAssets().open(name);
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			// Copies in 8 KB chunks until read reports the end of the asset.
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public SQLiteDatabase getDatabase(String name) {
		SQLiteDatabase db = databases.get(name);
		if (db == null) {
			// Opens read-write at the path updateDatabase writes to, so the file must already be
			// there; the handle then stays cached until updateDatabase drops it.
			db = SQLiteDatabase.openDatabase(mContext.getDatabasePath(name).getPath(), null,
					SQLiteDatabase.OPEN_READWRITE);
			databases.put(name, db);
		}
		return db;
	}
}
