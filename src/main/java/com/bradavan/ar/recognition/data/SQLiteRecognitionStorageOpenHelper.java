/*
 * Prepares the recognition SQLite database and keeps its schema current. loadPrecompiledDatabase
 * does its work once per process: it stores the context and name in static fields, then copies a
 * database bundled under the assets' databases folder to the device database path if no file is
 * there yet. getDatabasePath computes that path once and caches it, and the copy methods stream
 * the asset into it. As a SQLiteOpenHelper, an instance creates the Markers, MarkersDatabases and
 * RecognitionModels tables for a new database and, on upgrade, adds the columns each older schema
 * version lacks.
 */
package com.bradavan.ar.recognition.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bradavan.commons.Convert;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class SQLiteRecognitionStorageOpenHelper extends SQLiteOpenHelper {

	/**
	 * Shared by every static method and null until loadPrecompiledDatabase sets it, so
	 * getDatabasePath and both copy methods need that call first.
	 */
	private static Context _context;
	/**
	 * Set before the copy is tried, so a failed copy is not retried by later calls in the same
	 * process.
	 */
	private static boolean _dbChecked=false;
	private static String _databasePath;
	private static String _databaseName;

	/**
	 * Only the first call has any effect; later calls keep the first context and name. Errors are
	 * logged, not thrown.
	 */
	public static void loadPrecompiledDatabase(Context ctx, String dbName, int version) {
		if (!_dbChecked) {
			_dbChecked = true;
			_context = ctx;
			_databaseName = dbName;
			try {
				createDataBaseFromAssets();
			} catch (Exception e) {
				Log.e("SQLiteStorageOpenHelper", "loadPrecompiledDatabase error:" + e.getMessage());
			}
		}
	}

	public SQLiteRecognitionStorageOpenHelper(Context context, String name, int version)
	{
		super(context, name, null, version);
	}

	/**
	 * SQLiteOpenHelper calls this when the database has no schema yet. It creates all three tables
	 * with their current columns, while onUpgrade brings older files to the same shape. Columns
	 * are declared without types, so SQLite stores whatever value is written.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//Create tables
		String sqlCommand  = "CREATE TABLE IF NOT EXISTS Markers (" +
				"markerId PRIMARY KEY, " +
				"markerDatabaseId, " +
				"customData, " +
				"publishedFrom, " +
				"publishedTo, " +
				"cacheEnabled, " +
				"updateDate, " +
				"downloadDate, " +
				"lastAccessDate, " +
				"arLogoEnabled, " +
				"isGeolocalized)";
		db.execSQL(sqlCommand);
		sqlCommand  = "CREATE TABLE IF NOT EXISTS MarkersDatabases (" +
				"id PRIMARY KEY, " +
				"code, " +
				"customData, " +
				"cloud, " +
				"updateDate, " +
				"downloadDate, " +
				"lastAccessDate)";
		db.execSQL(sqlCommand);
		sqlCommand  = "CREATE TABLE IF NOT EXISTS RecognitionModels (" +
				"id PRIMARY KEY, " +
				"code, " +
				"localHash, " +
				"serverHash, " +
				"updateDate, " +
				"downloadDate, " +
				"url, " +
				"quantized, " +
				"height, " +
				"width, " +
				"channel, " +
				"batch, " +
				"listClass)";
		db.execSQL(sqlCommand);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The blocks run in sequence and are not exclusive: a version 1 file passes through every
		// block below, while a version 4 file passes only through the last three. Rows that
		// existed at version 1 get both publish dates set to the current time and caching turned
		// off.
		if (oldVersion == 1) {
			String SQL_ALTER_MARKERS = "ALTER TABLE Markers" +
					" ADD COLUMN publishedFrom";
			db.execSQL(SQL_ALTER_MARKERS);
			SQL_ALTER_MARKERS = "ALTER TABLE Markers" +
					" ADD COLUMN publishedTo";
			db.execSQL(SQL_ALTER_MARKERS);
			SQL_ALTER_MARKERS = "ALTER TABLE Markers" +
					" ADD COLUMN cacheEnabled INTEGER";
			db.execSQL(SQL_ALTER_MARKERS);
			Date now = new Date();
			db.execSQL("UPDATE Markers"
					+ " SET " +
					"publishedFrom='" + Convert.DateToJSONString(now) + "', " +
					"publishedTo='" + Convert.DateToJSONString(now) + "', " +
					"cacheEnabled=0");
		}
		if (oldVersion < 3) {
			String SQL_ALTER_MARKERS = "ALTER TABLE Markers" +
					" ADD COLUMN arLogoEnabled INTEGER";
			db.execSQL(SQL_ALTER_MARKERS);
		}
		// IF NOT EXISTS leaves an existing table untouched; the table is created without the shape
		// and class columns, which the next block adds.
		if (oldVersion < 5) {
			String SQL_TABLE_CREATION  = "CREATE TABLE IF NOT EXISTS RecognitionModels (" +
					"id PRIMARY KEY, " +
					"code, " +
					"localHash, " +
					"serverHash, " +
					"updateDate, " +
					"downloadDate, " +
					"url, " +
					"quantized)";
			db.execSQL(SQL_TABLE_CREATION);
		}

		// Each column is added in its own try, so an error such as the column already existing
		// skips only that column and the rest are still added.
		if (oldVersion < 6){
			try {
				String SQL_ALTER_MODEL = "ALTER TABLE RecognitionModels" +
						" ADD COLUMN height";
				db.execSQL(SQL_ALTER_MODEL);
			} catch (Exception e) {}
			try {
				String SQL_ALTER_MODEL = "ALTER TABLE RecognitionModels" +
						" ADD COLUMN width";
				db.execSQL(SQL_ALTER_MODEL);
			} catch (Exception e) {}
			try {
				String SQL_ALTER_MODEL = "ALTER TABLE RecognitionModels" +
						" ADD COLUMN channel";
				db.execSQL(SQL_ALTER_MODEL);
			} catch (Exception e) {}
			try {
				String SQL_ALTER_MODEL = "ALTER TABLE RecognitionModels" +
						" ADD COLUMN batch";
				db.execSQL(SQL_ALTER_MODEL);
			} catch (Exception e) {}
			try {
				String SQL_ALTER_MODEL = "ALTER TABLE RecognitionModels" +
						" ADD COLUMN listClass";
				db.execSQL(SQL_ALTER_MODEL);
			} catch (Exception e) {}
		}
		
		if (oldVersion < 7) {
			try {
				String SQL_ALTER_MARKERS = "ALTER TABLE Markers" +
						" ADD COLUMN isGeolocalized";
				db.execSQL(SQL_ALTER_MARKERS);
			} catch (Exception e) {}
		}
	}

	/**
	 * Returns true only when a copy was made; an existing file gives false and is left as it is.
	 */
	public static boolean createDataBaseFromAssets() throws IOException {
		// Copies the bundled database from the assets when no database file exists yet.
		boolean dbExist = checkDataBase();
		if (!dbExist) {
			try {
				return copyDataBaseFromAssets();
			} catch (IOException e) {
				Log.e("SQLiteStorageOpenHelper", "createDataBaseFromAssets error:" + e.getMessage());
				return false;
			}
		}
		return false;
	}

	/**
	 * Only tests that a file exists at the path; it does not open or check its contents.
	 */
	private static boolean checkDataBase() {
		try {
			return new File(getDatabasePath(_databaseName)).exists();
		} catch (SQLiteException e) {
			Log.e("SQLiteStorageOpenHelper", "checkDataBase error:" + e.getMessage());
			return false;
		}
	}

	/**
	 * Returns false on any failure, and then deletes any partial file left at the database path.
	 */
	private static boolean copyDataBaseFromAssets() throws IOException {

		try (
			// Open your local db as the input stream
			InputStream myInput = _context.getAssets().open("databases/"+_databaseName);
			// Open the empty db as the output stream
			OutputStream myOutput = new FileOutputStream(getDatabasePath(_databaseName))) {
			// transfer byte to inputfile to outputfile
			byte[] buffer = new byte[1024];
			int length;
			// Copies 1024 bytes at a time until read reports the end of the stream.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
			return true;
		}catch (Exception ex){
			new File(getDatabasePath(_databaseName)).delete();
		}
		return false;
	}

	/**
	 * The first result is cached, so later calls return it whatever name they pass. Example: a
	 * context path ending in recognition becomes recognition.db, one already ending in .db is
	 * kept, and a missing parent folder is created.
	 */
	public static String getDatabasePath(String name)
	{
		if (_databasePath != null)
			return _databasePath;
		File f = _context.getDatabasePath(name);
		String toReturn = f.getPath();
		if (!toReturn.endsWith(".db"))
		{
			toReturn = toReturn+".db";
		}
		f=new File(toReturn);
		if(!f.getParentFile().exists())
		{
			f.getParentFile().mkdirs();
		}
		_databasePath = toReturn;
		return _databasePath;
	}
	/**
	 * Overwrites any existing file at the database path with the asset. Returns false on any
	 * failure and, unlike copyDataBaseFromAssets, leaves a partly written file in place.
	 */
	public static boolean forceCopyDataBaseFromAssets() throws IOException {
		try (
			// Open your local db as the input stream
			InputStream myInput = _context.getAssets().open("databases/"+_databaseName);
			// Open the empty db as the output stream
			OutputStream myOutput = new FileOutputStream(getDatabasePath(_databaseName))) {
			// transfer byte to inputfile to outputfile
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
			return true;
		}catch (Exception ex){}
		return false;
	}

	@Override
	protected void finalize() throws Throwable
	{
		close();
		super.finalize();
	}

}
