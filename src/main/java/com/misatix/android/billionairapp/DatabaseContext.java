package com.misatix.android.billionairapp;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Context for DataAdapter's database: while the notes are stored on the SD card (pref
 * storeDataOnSD, or the shared "allnotes" store), the database lies in the adapter's data folder
 * beside the note files; otherwise it stays in the app's usual database folder.
 */
class DatabaseContext extends ContextWrapper {
	private final DataAdapter mDataAdapter;

	public DatabaseContext(Context base, DataAdapter dataAdapter) {
		super(base);
		mDataAdapter = dataAdapter;
	}

	@Override
	public File getDatabasePath(String name) {
		String dataPath = mDataAdapter.getDataPath();
		if (dataPath.equals(getFilesDir().getPath()))
			return super.getDatabasePath(name);
		File dir = new File(dataPath);
		dir.mkdirs();
		return new File(dir, name);
	}

	/**
	 * Older Android versions' SQLiteOpenHelper opens the database through this method rather than
	 * through getDatabasePath.
	 */
	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
		return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getPath(), factory, errorHandler);
	}
}
