/*
 * Exercises LocalRecognitionService on the application's SQLite store. It saves, overwrites, reads
 * and deletes markers and marker databases, purges expired markers and their files, repeats purges
 * while the garbage collector runs, and opens a version-1 database. Ids such as m'1 and d'1
 * contain a quote, so the tests also show that such values round-trip.
 */
package com.bradavan.ar.recognition.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.data.models.DeepModel;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.recognition.data.models.MarkerDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class LocalRecognitionServiceTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;
    private final Context _context = RuntimeEnvironment.getApplication();
    /**
     * Shared by every marker this class builds; the quote in its id must survive a save and a
     * read.
     */
    private final MarkerDatabase _database = new MarkerDatabase("d'1", "code", "db data", true, new Date(0), new Date(0));

    private Marker marker(String id, String customData, Date publishedTo, boolean geolocalized) {
        // Only the id, custom data, publication end and geolocation vary between markers; every
        // other field is fixed.
        return new Marker(id, true, "", customData, null, publishedTo, true, new Date(0), new Date(), _database, geolocalized);
    }

    @Test
    public void markersAndDatabasesAreSavedReadAndDeleted() {
        LocalRecognitionService local = new LocalRecognitionService(_context);
        Date to = new Date(System.currentTimeMillis() + DAY);
        local.saveMarker(marker("m'1", "first", to, false), false);
        // Saving with false keeps the existing row, so "first" stays. Saving with true in the next
        // step replaces it.
        local.saveMarker(marker("m'1", "second", to, false), false);
        assertEquals("first", local.getMarker("m'1").getCustomData());
        local.saveMarker(marker("m'1", "third", to, false), true);
        Marker read = local.getMarker("m'1");
        assertEquals("third", read.getCustomData());
        // The publication end, the flags and the database's own custom data all come back from
        // storage.
        assertEquals(to, read.getPublishedTo());
        assertTrue(read.isArLogoEnabled() && read.isCacheEnabled() && !read.needToSync());
        assertEquals("db data", read.getDatabase().getCustomData());
        // An empty id with code "code" still finds the database.
        assertEquals("d'1", local.getMarkerDatabase("", "code").getId());
        assertEquals(1, local.getLocalMarkersCount());

        local.deleteMarker(_context, "m'1");
        assertNull(local.getMarker("m'1"));
        // Here the database is looked up by id with a null code.
        local.deleteMarkerDatabase("d'1");
        assertNull(local.getMarkerDatabase("d'1", null));
    }

    @Test
    public void obsoleteDataRemovesMarkersExpiredBeforeTodayAndStrayFiles() throws Exception {
        // A time zone where it is now between 18:00 and 19:00, so the start of today is well before noon.
        TimeZone zone = TimeZone.getDefault();
        // The offset is (42 − UTC hour) mod 24. At 10:xx UTC that gives GMT+8, so local time is
        // 18:xx. The value stays positive because the hour is at most 23.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + (42 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) % 24));
        try {
            // Only the hour is set, so this is 06:xx today in that zone: already past, but after
            // the start of today.
            Calendar morning = Calendar.getInstance();
            morning.set(Calendar.HOUR_OF_DAY, 6);
            LocalRecognitionService local = new LocalRecognitionService(_context);
            // old expired two days ago. open has no end date. geo ends tomorrow but is
            // geolocalized, and the expected result shows it removed under the flags passed below.
            local.saveMarker(marker("old", null, new Date(System.currentTimeMillis() - 2 * DAY), false), false);
            local.saveMarker(marker("today", null, morning.getTime(), false), false);
            local.saveMarker(marker("open", null, null, false), false);
            local.saveMarker(marker("geo", null, new Date(System.currentTimeMillis() + DAY), true), false);
            File markers = new File(RecognitionManager.getAppDataPath(_context) + "markers");
            markers.mkdirs();
            // One .dat file per marker, plus stray.dat, which has no row. The purge keeps only the
            // files of surviving markers.
            for (String name : new String[]{"old", "today", "open", "geo", "stray"}) new File(markers, name + ".dat").createNewFile();

            LocalRecognitionService.deleteObsoleteLocalData(_context, true, false);

            assertEquals(Set.of("today", "open"), new HashSet<>(local.getLocalMarkers()));
            assertEquals(Set.of("today.dat", "open.dat"), Set.of(markers.list()));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void obsoleteDataKeepsItsDatabaseOpenWhileTheCollectorRuns() throws Exception {
        new LocalRecognitionService(_context).saveMarker(marker("open", null, null, false), false);
        // Forces collections and finalisers in a tight loop while the purges run. Any object left
        // unreferenced mid-purge is finalised then, and the test passes if no purge throws.
        Thread collector = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                System.gc();
                System.runFinalization();
            }
        });
        collector.start();
        try {
            for (int i = 0; i < 20; i++) LocalRecognitionService.deleteObsoleteLocalData(_context, false, false);
        } finally {
            collector.interrupt();
            // join makes sure the collector thread has ended before the next test starts.
            collector.join();
        }
    }

    @Test
    public void versionOneDatabaseIsUpgradedWhenOpened() {
        // Creates the file the service opens, with version-1 tables that have only the old
        // columns.
        File file = _context.getDatabasePath("bradavan.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        v1.execSQL("CREATE TABLE Markers (markerId PRIMARY KEY, markerDatabaseId, customData, updateDate, downloadDate, lastAccessDate)");
        v1.execSQL("CREATE TABLE MarkersDatabases (id PRIMARY KEY, code, customData, cloud, updateDate, downloadDate, lastAccessDate)");
        v1.execSQL("INSERT INTO Markers (markerId, markerDatabaseId, customData) VALUES (?, ?, ?)", new Object[]{"m1", "d1", "kept"});
        v1.execSQL("INSERT INTO MarkersDatabases (id, code) VALUES (?, ?)", new Object[]{"d1", "c1"});
        // Marks the file as version 1, which the service upgrades when it opens it.
        v1.setVersion(1);
        v1.close();

        LocalRecognitionService local = new LocalRecognitionService(_context);
        Marker upgraded = local.getMarker("m1");
        assertEquals("kept", upgraded.getCustomData());
        assertEquals("c1", upgraded.getDatabase().getCode());
        // The upgraded row keeps its old data and gains a publication end with caching off. New
        // rows can then store the geolocalized flag and deep models.
        assertNotNull(upgraded.getPublishedTo());
        assertFalse(upgraded.isCacheEnabled());
        local.saveMarker(marker("g", null, null, true), false);
        assertTrue(local.getMarker("g").isGeolocalized());
        local.saveDeepModel(new DeepModel(3, "net", "h", "h", new Date(), new Date(), "u", true, 1, 2, 3, 4, "a,b"), false);
        // The comma-separated class string "a,b" reads back as a two-element list.
        assertEquals(List.of("a", "b"), local.getDeepModel("net").getListClass());
    }
}
