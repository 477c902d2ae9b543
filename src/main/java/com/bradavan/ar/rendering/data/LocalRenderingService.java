package com.bradavan.ar.rendering.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bradavan.ar.recognition.data.LocalRecognitionService;
import com.bradavan.ar.rendering.data.models.MarkerScene;
import com.bradavan.ar.rendering.data.models.MediaElement;
import com.bradavan.commons.Convert;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The local recognition cache plus the media elements and marker scenes of rendering, kept in the
 * same SQLite database. The two tables are created here when the database lacks them.
 */
public class LocalRenderingService extends LocalRecognitionService {

    private static final String MEDIAELEMENT_TABLENAME = "MediaElements";
    private static final String MARKERSCENE_TABLENAME = "MarkerScenes";
    private final Context _context;

    public LocalRenderingService(Context context) {
        super(context);
        _context = context;
        // IF NOT EXISTS makes repeated construction harmless and keeps stored rows.
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS " + MEDIAELEMENT_TABLENAME + " (mediaId PRIMARY KEY, fileUrl, fileHash, updateDate, downloadDate)");
        // Only patternCode is typed. With INTEGER affinity, the string argument "3" bound in the
        // queries compares equal to the stored 3. One row per (markerId, patternCode, sceneId);
        // replace overwrites the same triple.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + MARKERSCENE_TABLENAME + " (markerId, patternCode INTEGER, sceneId, sceneJSON, cacheEnabled, updateDate, downloadDate, " +
                "PRIMARY KEY (markerId, patternCode, sceneId))");
    }

    /**
     * @return the stored media element, or null
     */
    public MediaElement getMediaElement(String mediaId) {
        Cursor cursor = _databaseHelper.getReadableDatabase().rawQuery("SELECT fileUrl, fileHash, updateDate, downloadDate FROM " + MEDIAELEMENT_TABLENAME + " WHERE mediaId=?", new String[]{mediaId});
        MediaElement item = null;
        if (cursor.moveToFirst())
            item = new MediaElement(mediaId, cursor.getString(0), cursor.getString(1), Convert.JSONDateToJavaDate(cursor.getString(2)), Convert.JSONDateToJavaDate(cursor.getString(3)));
        cursor.close();
        return item;
    }

    /**
     * Inserts a media element, or replaces the one with the same id when replace is set; a
     * missing hash is stored as "".
     */
    public void saveMediaElement(MediaElement mediaElement, boolean replace) {
        ContentValues values = new ContentValues();
        values.put("mediaId", mediaElement.getMediaId());
        values.put("fileUrl", mediaElement.getFileUrl());
        // A stored element never has a null hash: reading it back gives "" where the element had
        // null.
        values.put("fileHash", mediaElement.getFileHash() == null ? "" : mediaElement.getFileHash());
        values.put("updateDate", Convert.DateToJSONString(mediaElement.getUpdateDate()));
        values.put("downloadDate", Convert.DateToJSONString(mediaElement.getDownloadDate()));
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        // Without replace, an existing mediaId violates the primary key. insert then returns -1
        // and leaves the old row, without throwing.
        if (replace)
            db.replace(MEDIAELEMENT_TABLENAME, null, values);
        else
            db.insert(MEDIAELEMENT_TABLENAME, null, values);
    }

    /**
     * Deletes the media element record and its downloaded file.
     */
    public void deleteMediaElement(String mediaId) {
        _databaseHelper.getWritableDatabase().delete(MEDIAELEMENT_TABLENAME, "mediaId=?", new String[]{mediaId});
        // File.delete just returns false when no file was downloaded, so the record is removed
        // either way.
        new File(MediaElement.getLocalFilePath(_context, mediaId)).delete();
    }

    /**
     * The scenes of a marker for one pattern code, ordered by scene id; an empty sceneId means
     * every scene.
     */
    public List<MarkerScene> getMarkerScenes(String markerId, int patternCode, String sceneId) {
        String sql = "SELECT sceneId, sceneJSON, cacheEnabled, updateDate, downloadDate FROM " + MARKERSCENE_TABLENAME + " WHERE markerId=? AND patternCode=?";
        String[] args = {markerId, String.valueOf(patternCode)};
        // sceneId must not be null; only "" selects every scene.
        if (!sceneId.isEmpty()) {
            sql += " AND sceneId=?";
            // The argument array must match the placeholders, so it is rebuilt with the third
            // value.
            args = new String[]{markerId, String.valueOf(patternCode), sceneId};
        }
        Cursor cursor = _databaseHelper.getReadableDatabase().rawQuery(sql + " ORDER BY sceneId", args);
        List<MarkerScene> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            // cacheEnabled was stored from a boolean as 1 or 0, hence getInt > 0. markerId and
            // patternCode come from the arguments, not the row.
            result.add(new MarkerScene(markerId, patternCode, cursor.getString(0), cursor.getString(1), cursor.getInt(2) > 0,
                    Convert.JSONDateToJavaDate(cursor.getString(3)), Convert.JSONDateToJavaDate(cursor.getString(4))));
        }
        cursor.close();
        return result;
    }

    /**
     * Replaces the stored scenes of the marker for each pattern code present in the list, so the
     * scenes of the other pattern codes of an AR logo stay.
     */
    public void saveMarkerScenes(List<MarkerScene> scenes, String markerId) {
        SQLiteDatabase db = _databaseHelper.getWritableDatabase();
        // Deletes and inserts commit together. An exception skips setTransactionSuccessful, so
        // endTransaction rolls back and the old scenes stay.
        db.beginTransaction();
        try {
            // All deletes run before any insert. Two scenes with pattern code 3 would otherwise
            // lose the first when the second deleted code 3 again. An empty list deletes nothing.
            for (MarkerScene scene : scenes)
                db.delete(MARKERSCENE_TABLENAME, "markerId=? AND patternCode=?", new String[]{markerId, String.valueOf(scene.getPatternCode())});
            for (MarkerScene scene : scenes) {
                ContentValues values = new ContentValues();
                // The markerId argument is stored, not each scene's own marker id.
                values.put("markerId", markerId);
                values.put("patternCode", scene.getPatternCode());
                values.put("sceneId", scene.getSceneId());
                values.put("sceneJSON", scene.getSceneJSON());
                values.put("cacheEnabled", scene.isCacheEnabled());
                values.put("updateDate", Convert.DateToJSONString(scene.getUpdateDate()));
                values.put("downloadDate", Convert.DateToJSONString(scene.getDownloadDate()));
                // Two scenes with the same id and pattern code leave only the last one.
                db.replace(MARKERSCENE_TABLENAME, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
