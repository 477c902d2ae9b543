package com.bradavan.ar.recognition.data;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.data.models.DeepModel;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.recognition.data.models.MarkerDatabase;
import com.bradavan.ar.recognition.data.models.MarkerSyncRequestData;
import com.bradavan.commons.Convert;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * This class reads and writes the local SQLite cache of markers, marker databases and deep models,
 * and removes the files or native engine entries that belong to them. Values are quoted into the
 * SQL by doubling single quotes.
 */
public class LocalRecognitionService {

    protected static final String MARKER_TABLENAME = "Markers";
    private static final String MARKERDATABASE_TABLENAME = "MarkersDatabases";
    private static final String DEEPMODELS_TABLENAME = "RecognitionModels";
    protected SQLiteRecognitionStorageOpenHelper _databaseHelper;

    /**
     * This constructor leaves _databaseHelper null. A subclass that uses it must set the helper
     * before calling any instance method.
     */
    protected LocalRecognitionService() {

    }

    public LocalRecognitionService(Context appContext) {
        _databaseHelper = LocalRecognitionService.getSQLiteStorageOpenHelper(appContext);
    }

    protected static SQLiteRecognitionStorageOpenHelper getSQLiteStorageOpenHelper(Context ctx) {
        // The bundled database file and the helper must use the same name and version, 7. If the
        // numbers differ, the shipped copy and the schema the helper expects can drift apart.
        SQLiteRecognitionStorageOpenHelper.loadPrecompiledDatabase(ctx, "bradavan.db", 7);
        return new SQLiteRecognitionStorageOpenHelper(ctx, "bradavan.db", 7);
    }

    //region Markers
    /**
     * return a marker object fetched from the local database
     *
     * @param id database id of the marker to be retrieved
     * @return Marker object or null
     */
    public Marker getMarker(final String id) {
        Marker item = null;
        //prepare SQL query
        String sql = "select * from " + LocalRecognitionService.MARKER_TABLENAME + " where markerId='" + String.valueOf(id).replace("'", "''") + "'";
        //prepare cursor to parse results
        SQLiteDatabase db = _databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        boolean result = false;

        if (cursor.getCount() > 0) {
            int markerIdIndex = cursor.getColumnIndex("markerId");
            int markerDatabaseIdIndex = cursor.getColumnIndex("markerDatabaseId");
            int customDataIndex = cursor.getColumnIndex("customData");
            int publishedFromIndex = cursor.getColumnIndex("publishedFrom");
            int publishedToIndex = cursor.getColumnIndex("publishedTo");
            int cacheEnabledIndex = cursor.getColumnIndex("cacheEnabled");
            int dbUpdateDateIndex = cursor.getColumnIndex("updateDate");
            int downloadDateIndex = cursor.getColumnIndex("downloadDate");
            int arLogoEnabledIndex = cursor.getColumnIndex("arLogoEnabled");
            int geolocalizedIndex = cursor.getColumnIndex("isGeolocalized");
            // If more than one row matches, the last row read wins.
            while (cursor.moveToNext()) {
                item = new Marker(
                        cursor.getString(markerIdIndex),
                        cursor.getInt(arLogoEnabledIndex) > 0,
                        "",
                        cursor.getString(customDataIndex),
                        cursor.getString(publishedFromIndex) != null ? Convert.JSONDateToJavaDate(cursor.getString(publishedFromIndex)) : null,
                        cursor.getString(publishedToIndex) != null ? Convert.JSONDateToJavaDate(cursor.getString(publishedToIndex)) : null,
                        cursor.getInt(cacheEnabledIndex) > 0,
                        Convert.JSONDateToJavaDate(cursor.getString(dbUpdateDateIndex)),
                        Convert.JSONDateToJavaDate(cursor.getString(downloadDateIndex)),
                        null,
                        cursor.getInt(geolocalizedIndex) > 0);

                // The linked MarkerDatabase is loaded through getMarkerDatabase with no code,
                // which also stamps that database's last-access date.
                item.setDatabase(this.getMarkerDatabase(cursor.getString(markerDatabaseIdIndex), null));
                result = true;
            }
        }
        cursor.close();
        // The last-access date is updated only when a row was found. This keeps the
        // least-recently-used order that deleteOldestMarkers relies on.
        if (result) {
            this.updateMarkerLastAccessDate(id);
        }
        return item;
    }

    /**
     * inserts/replaces a marker object in the local db (also inserting/replacing the associated markerdatabase data)
     *
     * @param marker  the marker object to save
     * @param replace if true, an inserted record with the same markerId will be replaced
     */
    public void saveMarker(Marker marker, boolean replace) {
        if (marker == null)
            return;

        //prepare db and compiled statements for faster insert
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if (db == null) {
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        }
        DatabaseUtils.InsertHelper databaseUtils = new DatabaseUtils.InsertHelper(db, LocalRecognitionService.MARKER_TABLENAME);

        int markerIdIndex = databaseUtils.getColumnIndex("markerId");
        int markerDatabaseIdIndex = databaseUtils.getColumnIndex("markerDatabaseId");
        int customDataIndex = databaseUtils.getColumnIndex("customData");
        int publishedFromIndex = databaseUtils.getColumnIndex("publishedFrom");
        int publishedToIndex = databaseUtils.getColumnIndex("publishedTo");
        int cacheEnabledIndex = databaseUtils.getColumnIndex("cacheEnabled");
        int dbUpdateDateIndex = databaseUtils.getColumnIndex("updateDate");
        int downloadDateIndex = databaseUtils.getColumnIndex("downloadDate");
        int lastAccessDateIndex = databaseUtils.getColumnIndex("lastAccessDate");
        int arLogoEnabledIndex = databaseUtils.getColumnIndex("arLogoEnabled");
        int geolocalizedIndex = databaseUtils.getColumnIndex("isGeolocalized");

        try {
            db.setLockingEnabled(false);

            if (!replace)
                databaseUtils.prepareForInsert();
            else
                databaseUtils.prepareForReplace();

            databaseUtils.bind(markerIdIndex, marker.getMarkerId());
            // marker.getDatabase() must not be null. If it is, the exception is caught below,
            // nothing is written, and the error is only printed.
            databaseUtils.bind(markerDatabaseIdIndex, marker.getDatabase().getId());
            databaseUtils.bind(customDataIndex, marker.getCustomData());

            // When a publish date is null its column is not bound, so the column is left empty
            // rather than holding a date string.
            if (marker.getPublishedFrom() != null)
                databaseUtils.bind(publishedFromIndex, Convert.DateToJSONString(marker.getPublishedFrom()));
            if (marker.getPublishedTo() != null)
                databaseUtils.bind(publishedToIndex, Convert.DateToJSONString(marker.getPublishedTo()));
            databaseUtils.bind(cacheEnabledIndex, marker.isCacheEnabled());
            databaseUtils.bind(downloadDateIndex, Convert.DateToJSONString(marker.getDownloadDate()));
            databaseUtils.bind(dbUpdateDateIndex, Convert.DateToJSONString(marker.getUpdateDate()));
            // Each save counts as an access, so a marker that was just saved is the last candidate
            // for eviction.
            databaseUtils.bind(lastAccessDateIndex, Convert.DateToJSONString(new Date()));

            databaseUtils.bind(arLogoEnabledIndex, marker.isArLogoEnabled());
            databaseUtils.bind(geolocalizedIndex, marker.isGeolocalized());

            databaseUtils.execute();

            // The parent database row is always saved in replace mode, whether or not this marker
            // was inserted or replaced. It runs only if the marker insert did not throw.
            this.saveMarkerDatabase(marker.getDatabase(), true);

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // Locking is turned back on in finally so a failed insert does not leave the
            // connection unlocked.
            databaseUtils.close();
            db.setLockingEnabled(true);
        }
    }

    /**
     * deletes a marker object from the local database, marker resources are deleted/freed as well
     *
     * @param context current context
     * @param id      database id of the marker to be deleted
     */
    public void deleteMarker(Context context, String id) {
        // A single delete always goes through the native engine, not through file removal.
        deleteMarkers(context, new String[]{id}, true);
    }

    /**
     * batch deletion of marker array from the local database, marker resources are deleted/freed as well
     *
     * @param context         current context
     * @param ids             an array of markers db ids to be deleted
     * @param referenceMarker if true, markers are deleted through the native engine, otherwise their data files are deleted
     */
    public void deleteMarkers(Context context, final String[] ids, boolean referenceMarker) {
        if (ids == null || ids.length == 0)
            return;

        String listOfIds = "";
        for (String MarkerId : ids) {
            listOfIds = listOfIds + "'" + String.valueOf(MarkerId).replace("'", "''") + "',";
        }
        // This drops the trailing comma. The input is never empty here because of the guard above.
        // For example, ids {"a","b"} give 'a','b'.
        listOfIds = listOfIds.substring(0, listOfIds.length() - 1);

        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if (db == null)
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        // Rows are deleted before the resources. A failure while freeing resources leaves no
        // database row pointing at them.
        db.delete(LocalRecognitionService.MARKER_TABLENAME, "markerId IN (" + listOfIds + ")", null);

        if (referenceMarker) {
            for (String id : ids) {
                ARNativeWrapper.DeleteLocalMarker(id);
            }
        } else {
            String markersDataPath = RecognitionManager.getAppDataPath(context) + "markers/";
            for (String id : ids) {
                // Files are expected at <appData>/markers/<id>.dat, the same layout used by the
                // obsolete-data and oldest-marker cleanups.
                File markerFile = new File(markersDataPath + id + ".dat");
                if (markerFile.exists())
                    markerFile.delete();
            }
        }
    }
    //endregion

    //region Marker Databases

    /**
     * return a markerdatabase object fetched from the local database
     *
     * @param id     database id of the markerdatabase to be retrieved
     * @param code   code of the markerdatabase to be retrieved
     * @return MarkerDatabase object or null
     */
    public MarkerDatabase getMarkerDatabase(final String id, String code) {
        MarkerDatabase item = null;
        //prepare SQL
        if (code != null)
            code = code.replace("'", "''");
        // A null code stays null and ends up as the text 'null' in the query.
        String sql = "select * from " + LocalRecognitionService.MARKERDATABASE_TABLENAME + " where code='" + code + "'";

        // When id is not the very same object as the "" literal, the id query replaces the code
        // query. Callers that want a lookup by code must pass that literal. Any other empty
        // string, or null, is still used as the id.
        if (id != "")
            sql = "select * from " + LocalRecognitionService.MARKERDATABASE_TABLENAME + " where id='" + String.valueOf(id).replace("'", "''") + "'";

        //prepare cursor to parse results
        SQLiteDatabase db = _databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        boolean result = false;

        if (cursor.getCount() > 0) {
            int idIndex = cursor.getColumnIndex("id");
            int codeIndex = cursor.getColumnIndex("code");
            int customDataIndex = cursor.getColumnIndex("customData");
            int cloudIndex = cursor.getColumnIndex("cloud");
            int dbUpdateDateIndex = cursor.getColumnIndex("updateDate");
            int downloadDateIndex = cursor.getColumnIndex("downloadDate");

            while (cursor.moveToNext()) {
                item = new MarkerDatabase(
                        cursor.getString(idIndex),
                        cursor.getString(codeIndex),
                        cursor.getString(customDataIndex),
                        cursor.getInt(cloudIndex) > 0,
                        Convert.JSONDateToJavaDate(cursor.getString(dbUpdateDateIndex)),
                        Convert.JSONDateToJavaDate(cursor.getString(downloadDateIndex))
                );
                result = true;
            }
        }
        cursor.close();
        // The last-access update uses the id of the row read, also when it was found by code.
        if (result) {
            this.updateMarkerDatabaseLastAccessDate(item.getId());
        }
        return item;
    }

    /**
     * inserts/replaces a markerdatabase object in the local db
     *
     * @param markerDatabase the markerdatabase to save
     * @param replace        if true, an inserted record with the same markerdatabase id will be replaced
     */
    public void saveMarkerDatabase(MarkerDatabase markerDatabase, boolean replace) {
        if (markerDatabase == null)
            return;

        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if (db == null)
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        DatabaseUtils.InsertHelper databaseUtils = new DatabaseUtils.InsertHelper(db, LocalRecognitionService.MARKERDATABASE_TABLENAME);
        //get the indexes of each column
        int idIndex = databaseUtils.getColumnIndex("id");
        int codeIndex = databaseUtils.getColumnIndex("code");
        int customDataIndex = databaseUtils.getColumnIndex("customData");
        int cloudIndex = databaseUtils.getColumnIndex("cloud");
        int dbUpdateDateIndex = databaseUtils.getColumnIndex("updateDate");
        int downloadDateIndex = databaseUtils.getColumnIndex("downloadDate");
        int lastAccessDateIndex = databaseUtils.getColumnIndex("lastAccessDate");

        try {
            db.setLockingEnabled(false);

            if (!replace)
                databaseUtils.prepareForInsert();
            else
                databaseUtils.prepareForReplace();

            databaseUtils.bind(idIndex, markerDatabase.getId());
            databaseUtils.bind(codeIndex, markerDatabase.getCode());
            databaseUtils.bind(customDataIndex, markerDatabase.getCustomData());
            databaseUtils.bind(cloudIndex, markerDatabase.getCloud());
            databaseUtils.bind(downloadDateIndex, Convert.DateToJSONString(markerDatabase.getDownloadDate()));
            databaseUtils.bind(dbUpdateDateIndex, Convert.DateToJSONString(markerDatabase.getUpdateDate()));
            databaseUtils.bind(lastAccessDateIndex, Convert.DateToJSONString(new Date()));

            databaseUtils.execute();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            databaseUtils.close();
            db.setLockingEnabled(true);
        }
    }

    /**
     * deletes a marker database object from the local database
     *
     * @param id database id of the marker database to be deleted
     */
    public void deleteMarkerDatabase(String id) {
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if (db == null)
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        // A null id becomes the text 'null' and matches only a row with that literal id.
        db.delete(LocalRecognitionService.MARKERDATABASE_TABLENAME, "id='" +
                String.valueOf(id).replace("'", "''") + "'", null);
    }
    //endregion

    //region General Methods
    private void updateMarkerDatabaseLastAccessDate(final String id) {
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if (db == null)
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        db.execSQL("update " + LocalRecognitionService.MARKERDATABASE_TABLENAME +
                " SET lastAccessDate='" + Convert.DateToJSONString(new Date()) +
                "'" + " WHERE id='" + String.valueOf(id).replace("'", "''") + "'", new String[]{});
    }

    private void updateMarkerLastAccessDate(final String id) {
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if (db == null)
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        db.execSQL("update " + LocalRecognitionService.MARKER_TABLENAME +
                " SET lastAccessDate='" + Convert.DateToJSONString(new Date()) +
                "'" + " WHERE markerId='" + String.valueOf(id).replace("'", "''") + "'", new String[]{});
    }

    /**
     * garbage collector for local database,
     * it deletes expired markers and their resources
     *
     * @param ctx         current context
     * @param deleteFiles if true, marker files not listed in the database are deleted too
     * @param manualImage if true, markers are deleted through the native engine, otherwise their data files are deleted
     */
    public static void deleteObsoleteLocalData(Context ctx, boolean deleteFiles, boolean manualImage) {
        // This builds its own helper from ctx instead of using an instance field, so it can run
        // with no service object. The helper is kept until the work is done and closed after,
        // since its finalizer closes the database.
        SQLiteRecognitionStorageOpenHelper helper = getSQLiteStorageOpenHelper(ctx);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (db == null)
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        LocalRecognitionService.deleteObsoleteMarkers(ctx, db, deleteFiles, manualImage);
        helper.close();
    }

    private static void deleteObsoleteMarkers(Context ctx, SQLiteDatabase db, boolean deleteFiles, boolean manualImage) {
        ArrayList<String> markersDataIds = new ArrayList<>();
        Cursor markerCursor = null;
        String sqlMarkers = "SELECT markerId, publishedFrom, publishedTo, isGeolocalized from " + LocalRecognitionService.MARKER_TABLENAME;
        markerCursor = db.rawQuery(sqlMarkers, null);
        String imagesPath = RecognitionManager.getAppDataPath(ctx) + "markers";

        java.util.Calendar nowCal = java.util.Calendar.getInstance();//reset hour, minutes, seconds and milliseconds
        nowCal.set(java.util.Calendar.HOUR_OF_DAY, 0);
        nowCal.set(java.util.Calendar.MINUTE, 0);
        nowCal.set(java.util.Calendar.SECOND, 0);
        nowCal.set(java.util.Calendar.MILLISECOND, 0);
        if (markerCursor != null && markerCursor.moveToFirst() && markerCursor.getCount() > 0) {

            int dataIdIndex = markerCursor.getColumnIndex("markerId");
            int publishedToIndex = markerCursor.getColumnIndex("publishedTo");
            int geolocalizedIndex = markerCursor.getColumnIndex("isGeolocalized");

            do {
                boolean geolocalized = markerCursor.getInt(geolocalizedIndex) > 0;
                String dataId = markerCursor.getString(dataIdIndex);
                String filename = dataId + ".dat";
                String dateStr = markerCursor.getString(publishedToIndex);
                Date expDate = null;
                // A missing or empty publishedTo counts as expiring exactly today, which is not
                // earlier than nowCal, so such a marker is kept unless it is geolocalized. The !=
                // "" test compares references, so an empty string read from the cursor may still
                // reach the date parser.
                if (dateStr != null && dateStr != "") {
                    expDate = Convert.JSONDateToJavaDate(dateStr);
                } else {
                    expDate = nowCal.getTime();
                }
                // Every file name is recorded, expired or not, so the orphan sweep below only
                // removes files with no row in the table.
                markersDataIds.add(filename);
                // A marker is purged from the device if its expiry date is before today or it is
                // geolocalized, whatever its date. Its database row is not deleted here; that
                // happens in the bulk delete further down.
                if (expDate.compareTo(nowCal.getTime()) < 0 || geolocalized) {
                    //delete from device
                    if (manualImage) {
                        ARNativeWrapper.DeleteLocalMarker(dataId);
                    } else {
                        File markerFile = new File(imagesPath + "/" + filename);
                        if (markerFile.exists())
                            markerFile.delete();
                    }
                }
            } while (markerCursor.moveToNext());
        }

        // Any file in the markers folder whose name does not match "<markerId>.dat" for a row read
        // above is removed.
        if (deleteFiles) {//orphaned files, not listed anywhere
            File markersDirectory = new File(imagesPath);
            File[] files = markersDirectory.listFiles();
            if (files != null) {
                for (int j = 0; j < files.length; j++) {
                    if (!markersDataIds.contains(files[j].getName()))
                        files[j].delete();
                }
            }
        }

        // Rows whose publishedTo is set and sorts before the start of today are removed; this
        // relies on the stored date strings comparing in date order as text. The rows of
        // geolocalized markers, purged above whatever their date, are removed too. The row deletes
        // run after the file scan above, so a purged marker's file has been removed by then.
        db.execSQL("delete from " + LocalRecognitionService.MARKER_TABLENAME +
                " where publishedTo < '" + Convert.DateToJSONString(nowCal.getTime())
                + "' and publishedTo is not null", new String[]{});
        db.delete(LocalRecognitionService.MARKER_TABLENAME, "isGeolocalized>0", null);


        // The cursor is closed only after the delete statements have run.
        markerCursor.close();
    }

    /**
     * This returns sync data for every marker that belongs to a cloud database or is geolocalized,
     * keyed by markerId. If a key repeats, the later row wins.
     */
    public HashMap<String, MarkerSyncRequestData> getMarkersSyncRequestData() {
        HashMap<String, MarkerSyncRequestData> result = new HashMap<String, MarkerSyncRequestData>();
        SQLiteDatabase db = _databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT markerId, updateDate, lastAccessDate, isGeolocalized" +
                " from " + LocalRecognitionService.MARKER_TABLENAME + " WHERE markerDatabaseId" +
                " IN (SELECT id FROM " + LocalRecognitionService.MARKERDATABASE_TABLENAME + " WHERE cloud=1) OR " +
                "isGeolocalized>0", new String[]{});

        if (cursor.getCount() > 0) {
            int markerIdIndex = cursor.getColumnIndex("markerId");
            int dbUpdateDateIndex = cursor.getColumnIndex("updateDate");
            int lastAccessDateIndex = cursor.getColumnIndex("lastAccessDate");
            int geolocalizedIndex = cursor.getColumnIndex("isGeolocalized");
            while (cursor.moveToNext()) {
                String markerId = cursor.getString(markerIdIndex);
                Date dbUpdateDate = Convert.JSONDateToJavaDate(cursor.getString(dbUpdateDateIndex));
                Date lastAccessDate = Convert.JSONDateToJavaDate(cursor.getString(lastAccessDateIndex));
                boolean geolocalized = cursor.getInt(geolocalizedIndex) > 0;
                result.put(markerId, new MarkerSyncRequestData(dbUpdateDate, lastAccessDate, geolocalized));
            }
        }
        cursor.close();

        return result;
    }

    public List<String> getLocalMarkers(){
        List<String> result = new ArrayList<String>();
        SQLiteDatabase db = _databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT markerId" +
                " from " + LocalRecognitionService.MARKER_TABLENAME, new String[]{});

        if (cursor.getCount() > 0) {
            int markerIdIndex = cursor.getColumnIndex("markerId");
            while (cursor.moveToNext()) {
                result.add(cursor.getString(markerIdIndex));
            }
        }
        cursor.close();
        return result;
    }

    public int getLocalMarkersCount(){
        
        SQLiteDatabase db = _databaseHelper.getReadableDatabase();
        // This counts distinct marker ids.
        Cursor cursor = db.query(true, LocalRecognitionService.MARKER_TABLENAME, new String[] {"markerId"}, null, null, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Up to howMuch cloud markers are evicted, least recently accessed first, and excludeMarker is
     * never evicted. A null excludeMarker becomes the text 'null'. Markers from non-cloud
     * databases are never touched.
     */
    public void deleteOldestMarkers(int howMuch, String excludeMarker, boolean checkArEngineCppToDelete, Context ctx){
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT markerId" +
                " FROM " + LocalRecognitionService.MARKER_TABLENAME + " WHERE " +
                "markerId<>'" + String.valueOf(excludeMarker).replace("'", "''") + "'" +
                " AND markerDatabaseId IN (SELECT id FROM " + LocalRecognitionService.MARKERDATABASE_TABLENAME + " WHERE cloud=1)" +
                " ORDER BY lastAccessDate ASC LIMIT " + howMuch, null);
        
        while(cursor.moveToNext()){     
            String idToDelete = cursor.getString(0);
            // The row is deleted while the cursor is still open. The cursor keeps the rows it
            // already selected, so each chosen id is handled once.
            db.execSQL("DELETE FROM " + LocalRecognitionService.MARKER_TABLENAME + " WHERE " +
                "markerId='" + String.valueOf(idToDelete).replace("'", "''") + "'");
            if(checkArEngineCppToDelete) {
                ARNativeWrapper.DeleteLocalMarker(idToDelete);
            } else {
                File markerFile = new File(RecognitionManager.getAppDataPath(ctx) + "markers/" + idToDelete + ".dat");
                // Unlike deleteMarkers, the file is deleted without checking that it exists first.
                markerFile.delete();
            }
        }
        cursor.close();
    }

    //endregion

    //region deep models
    /**
     * get a deep model definition from local database
     *
     * @param id id of deep model definition to get
     * @return DeepModel object or null
     */
    public DeepModel getDeepModel(final int id) {
        DeepModel item = null;
        //prepare SQL
        String sql = "select * from " + LocalRecognitionService.DEEPMODELS_TABLENAME + " where id='" + id + "'";

        //prepare cursor to parse results
        SQLiteDatabase db = _databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        
        if (cursor.getCount() > 0) {
            int idIndex = cursor.getColumnIndex("id");
            int codeIndex = cursor.getColumnIndex("code");
            int localHashIndex = cursor.getColumnIndex("localHash");
            int serverHashIndex = cursor.getColumnIndex("serverHash");
            int updateDateIndex = cursor.getColumnIndex("updateDate");
            int downloadDateIndex = cursor.getColumnIndex("downloadDate");
            int urlIndex = cursor.getColumnIndex("url");
            int quantizedIndex = cursor.getColumnIndex("quantized");
            int heightIndex = cursor.getColumnIndex("height");
            int widthIndex = cursor.getColumnIndex("width");
            int channelIndex = cursor.getColumnIndex("channel");
            int batchIndex = cursor.getColumnIndex("batch");
            int listClassIndex = cursor.getColumnIndex("listClass");
            
            // If more than one row matches, the last row read wins. Unlike markers, reading a
            // model does not update any access date.
            while (cursor.moveToNext()) {
                item = new DeepModel(
                    cursor.getInt(idIndex),
                    cursor.getString(codeIndex),
                    cursor.getString(localHashIndex),
                    cursor.getString(serverHashIndex),
                    cursor.getString(updateDateIndex) != null ? Convert.JSONDateToJavaDate(cursor.getString(updateDateIndex)) : null,
                    cursor.getString(downloadDateIndex) != null ? Convert.JSONDateToJavaDate(cursor.getString(downloadDateIndex)) : null,
                    cursor.getString(urlIndex),
                    cursor.getInt(quantizedIndex) > 0,
                    cursor.getInt(heightIndex),
                    cursor.getInt(widthIndex),
                    cursor.getInt(channelIndex),
                    cursor.getInt(batchIndex),
                    cursor.getString(listClassIndex)
                );
            }
        }
        cursor.close();
        return item;
    }

    /**
     * get a deep model definition from local database
     *
     * @param code code of deep model definition to get
     * @return DeepModel object or null
     */
    public DeepModel getDeepModel(final String code) {
        DeepModel item = null;
        //prepare SQL
        String sql = "select * from " + LocalRecognitionService.DEEPMODELS_TABLENAME + " where code='" + String.valueOf(code).replace("'", "''") + "'";

        //prepare cursor to parse results
        SQLiteDatabase db = _databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.getCount() > 0) {
            int idIndex = cursor.getColumnIndex("id");
            int codeIndex = cursor.getColumnIndex("code");
            int localHashIndex = cursor.getColumnIndex("localHash");
            int serverHashIndex = cursor.getColumnIndex("serverHash");
            int updateDateIndex = cursor.getColumnIndex("updateDate");
            int downloadDateIndex = cursor.getColumnIndex("downloadDate");
            int urlIndex = cursor.getColumnIndex("url");
            int quantizedIndex = cursor.getColumnIndex("quantized");
            int heightIndex = cursor.getColumnIndex("height");
            int widthIndex = cursor.getColumnIndex("width");
            int channelIndex = cursor.getColumnIndex("channel");
            int batchIndex = cursor.getColumnIndex("batch");
            int listClassIndex = cursor.getColumnIndex("listClass");
            
            while (cursor.moveToNext()) {
                item = new DeepModel(
                    cursor.getInt(idIndex),
                    cursor.getString(codeIndex),
                    cursor.getString(localHashIndex),
                    cursor.getString(serverHashIndex),
                    cursor.getString(updateDateIndex) != null ? Convert.JSONDateToJavaDate(cursor.getString(updateDateIndex)) : null,
                    cursor.getString(downloadDateIndex) != null ? Convert.JSONDateToJavaDate(cursor.getString(downloadDateIndex)) : null,
                    cursor.getString(urlIndex),
                    cursor.getInt(quantizedIndex) > 0,
                    cursor.getInt(heightIndex),
                    cursor.getInt(widthIndex),
                    cursor.getInt(channelIndex),
                    cursor.getInt(batchIndex),
                    cursor.getString(listClassIndex)
                );
            }
        }
        cursor.close();
        return item;
    }

    /**
     * inserts/replaces a deep model definition in the local db
     *
     * @param deepModel  the deep model to save
     * @param replace if true, an inserted record with the same id will be replaced
     */
    public void saveDeepModel(DeepModel deepModel, boolean replace) {
        if (deepModel == null)
            return;

        //prepare db and compiled statements for faster insert
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if (db == null) {
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        }
        DatabaseUtils.InsertHelper databaseUtils = new DatabaseUtils.InsertHelper(db, LocalRecognitionService.DEEPMODELS_TABLENAME);

        int idIndex = databaseUtils.getColumnIndex("id");
        int codeIndex = databaseUtils.getColumnIndex("code");
        int localHashIndex = databaseUtils.getColumnIndex("localHash");
        int serverHashIndex = databaseUtils.getColumnIndex("serverHash");
        int updateDateIndex = databaseUtils.getColumnIndex("updateDate");
        int downloadDateIndex = databaseUtils.getColumnIndex("downloadDate");
        int urlIndex = databaseUtils.getColumnIndex("url");
        int quantizedIndex = databaseUtils.getColumnIndex("quantized");
        int heightIndex = databaseUtils.getColumnIndex("height");
        int widthIndex = databaseUtils.getColumnIndex("width");
        int channelIndex = databaseUtils.getColumnIndex("channel");
        int batchIndex = databaseUtils.getColumnIndex("batch");
        int listClassIndex = databaseUtils.getColumnIndex("listClass");

        try {
            db.setLockingEnabled(false);

            if (!replace)
                databaseUtils.prepareForInsert();
            else
                databaseUtils.prepareForReplace();

            databaseUtils.bind(idIndex, deepModel.getId());
            databaseUtils.bind(codeIndex, deepModel.getCode());
            databaseUtils.bind(localHashIndex, deepModel.getLocalHash());
            databaseUtils.bind(serverHashIndex, deepModel.getServerHash());
            // The update and download dates are formatted even when they are null. What gets
            // stored in that case depends on Convert.
            databaseUtils.bind(updateDateIndex, Convert.DateToJSONString(deepModel.getUpdateDate()));
            databaseUtils.bind(downloadDateIndex, Convert.DateToJSONString(deepModel.getDownloadDate()));
            databaseUtils.bind(urlIndex, deepModel.getUrl());
            databaseUtils.bind(quantizedIndex, deepModel.getQuantized());
            databaseUtils.bind(heightIndex, deepModel.getHeight());
            databaseUtils.bind(widthIndex, deepModel.getWidth());
            databaseUtils.bind(channelIndex, deepModel.getChannel());
            databaseUtils.bind(batchIndex, deepModel.getBatch());
            databaseUtils.bind(listClassIndex, deepModel.getListClassAsString());

            databaseUtils.execute();

        } catch (Exception e) {
            // Failures are only printed, so a model that failed to save is silently missing from
            // the table.
            e.printStackTrace();
        } finally {
            databaseUtils.close();
            db.setLockingEnabled(true);
        }
    }

    /**
     * deletes a deep model definition from the local database, some resources are deleted/freed as well
     *
     * @param context current context
     * @param code      code of the deep model to be deleted
     */
    public void deleteModel(Context context, String code) {
        deleteModels(context, new String[]{code});
    }

    /**
     * batch deletion of deep models definition from the local database, some resources are deleted/freed as well
     *
     * @param context         current context
     * @param codes             an array of deep model codes to be deleted
     */
    public void deleteModels(Context context, final String[] codes) {
        if (codes == null || codes.length == 0)
            return;

        String listOfCodes = "";
        for (String code : codes) {
            listOfCodes = listOfCodes + "'" + String.valueOf(code).replace("'", "''") + "',";
        }
        // This drops the trailing comma. For example, codes {"m1"} give 'm1'.
        listOfCodes = listOfCodes.substring(0, listOfCodes.length() - 1);

        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        if (db == null)
            throw new SQLiteException("Il metodo databaseHelper.getWritableDatabase() ha restituito null");
        db.delete(LocalRecognitionService.DEEPMODELS_TABLENAME, "code IN (" + listOfCodes + ")", null);

        String deepModelsPath = RecognitionManager.getAppDataPath(context) + "deepModels/";
        for (String code : codes) {
            // Model files live at <appData>/deepModels/<code>.tflite. They are removed after the
            // rows, and only if they exist.
            File modelFile = new File(deepModelsPath + code + ".tflite");
            if (modelFile.exists())
                modelFile.delete();
        }
    }
    //endregion
}
