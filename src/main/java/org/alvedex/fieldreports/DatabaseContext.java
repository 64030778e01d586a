package org.alvedex.fieldreports;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.os.Environment;

import java.io.File;

/**
 * Puts the database file at <external storage>/Documents/<name>.db instead of the app's private
 * folder, so that MainActivity.exportReports can copy it to the SD card.
 */
public class DatabaseContext extends ContextWrapper {

	public DatabaseContext(Context base) {
		super(base);
	}

	/**
	 * Creates the Documents folder when it is missing. "ehcandroiddb" becomes ehcandroiddb.db.
	 */
	@Override
	public File getDatabasePath(String name) {
		File documents = new File(Environment.getExternalStorageDirectory() + "/Documents");
		if (!documents.exists()) {
			documents.mkdirs();
		}
		return new File(documents, name.endsWith(".db") ? name : name + ".db");
	}

	/**
	 * Older platforms open the helper's database through this call rather than getDatabasePath.
	 */
	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode, CursorFactory factory,
			DatabaseErrorHandler errorHandler) {
		return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getPath(), factory, errorHandler);
	}
}
