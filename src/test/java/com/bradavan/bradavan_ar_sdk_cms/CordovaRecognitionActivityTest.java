/*
 * Runs the recognition activity and its RenderingFragment under Robolectric, with CloudServer
 * serving a database, marker entries with custom data and an image from a temporary folder.
 * launch() grants the three permissions and passes the licence before setup. markerFound() invokes
 * the engine's private found callback and waits until the content title appears. Tests then click
 * views, press back, send scene commands through RenderingNativeWrapper.SceneCommand and read the
 * intents the activity starts, or the sync progress dialog the fragment shows. stopCloud resets
 * the server, its system property and the licence flag after each test.
 */
package com.bradavan.bradavan_ar_sdk_cms;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsService;

import com.bradavan.TestSupport;
import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.rendering.RenderingNativeWrapper;
import com.bradavan.stubs.CloudServer;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class CordovaRecognitionActivityTest {
    /**
     * The order matters: the activity must request these in this order, and when some are already
     * granted it requests only the rest, as in permissionAnswersOtherThanAFullGrantBuildNothing.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /** Custom data of marker m1 as the models read it; IMAGE is replaced by the cloud's download URL. */
    private static final String LAMP = """
            {"info": {"crsId": "m1"},
             "content": {"id": 7, "title": " Lamp ", "descr": "A desk lamp", "webUrl": "https://shop.example.org/lamp",
                         "imageUrl": "IMAGE", "price": 1234.5, "phone": "+39 02 1234", "email": "info@example.org"},
             "mediaActions": {"$values": [
                 {"crsSceneElementId": 11, "actionType": 1, "actionParameter": "+39021234"},
                 {"crsSceneElementId": 12, "actionType": 2, "actionParameter": "mailto:info@example.org"},
                 {"crsSceneElementId": 13, "actionType": 3, "actionParameter": "example.org/lamp"},
                 {"crsSceneElementId": 14, "actionType": 3, "actionParameter": "http://example.org/plain"},
                 {"crsSceneElementId": 15, "actionType": 4, "actionParameter": "example.org/other"}]}}""";

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();
    private final Application _app = RuntimeEnvironment.getApplication();
    private CloudServer _cloud;

    @Before
    public void startCloud() throws Exception {
        _cloud = CloudServer.start(_folder.getRoot());
        System.setProperty("bradavan.cloud.url", _cloud.url());
        // Robolectric does not start the manifest's content providers, Picasso's among them.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Database "db" named by every marker entry markerFound writes.
        write("databases/db.json", "{\"code\": \"app\", \"cloud\": true, \"updateDate\": \"2020-01-01T00:00:00Z\"}");
        // The bytes served as lamp.png, which LAMP's IMAGE placeholder is replaced to download.
        write("lamp.png", Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
    }

    @After
    public void stopCloud() throws Exception {
        _cloud.stop();
        System.clearProperty("bradavan.cloud.url");
        TestSupport.passLicence(false);
    }

    private void write(String path, Object content) throws Exception {
        File file = new File(_folder.getRoot(), path);
        file.getParentFile().mkdirs();
        // Byte arrays are written unchanged; anything else is written as the UTF-8 bytes of its
        // toString().
        Files.write(file.toPath(), content instanceof byte[] ? (byte[]) content : content.toString().getBytes("UTF-8"));
    }

    /** Starts the screen with every permission granted, behind the licence check. */
    private CordovaRecognitionActivity launch() throws Exception {
        // Granted before setup, so the activity goes straight to its AR screen without a
        // permission answer.
        shadowOf(_app).grantPermissions(PERMISSIONS);
        TestSupport.passLicence(true);
        return Robolectric.buildActivity(CordovaRecognitionActivity.class).setup().get();
    }

    /** The engine reports marker id, whose custom data the cloud holds, and the app waits for its content's title. */
    private void markerFound(CordovaRecognitionActivity activity, String id, String customData) throws Exception {
        // The custom data is embedded as a quoted JSON string, not as a nested object, after IMAGE
        // is replaced by the server's download address for lamp.png.
        write("markers/" + id + ".json", "{\"markerDatabaseId\": \"db\", \"customData\": "
                + JSONObject.quote(customData.replace("IMAGE", _cloud.url() + "download?file=lamp.png")) + "}");
        // MarkerFoundCallback is private and static, hence reflection and a null receiver; the 1 x
        // 1 size is not used by these tests.
        Method found = ARNativeWrapper.class.getDeclaredMethod("MarkerFoundCallback", String.class, float.class, float.class);
        found.setAccessible(true);
        found.invoke(null, id, 1f, 1f);
        // Trimmed because the view shows " Lamp " as "Lamp"; the wait ends only once the title
        // view exists and shows it.
        String title = new JSONObject(customData).getJSONObject("content").getString("title").trim();
        assertTrue(TestSupport.await(() -> activity.findViewById(R.id.title) != null && title.equals(text(activity, R.id.title))));
    }

    private static String text(CordovaRecognitionActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent started(CordovaRecognitionActivity activity, String sceneElement) {
        // An empty command on the element, for example "se11" for LAMP's element 11. Returns null
        // when the activity started nothing.
        RenderingNativeWrapper.SceneCommand(sceneElement, "");
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void refusedPermissionsFinishAndGrantedOnesShowTheArScreen() throws Exception {
        TestSupport.passLicence(true);
        CordovaRecognitionActivity refused = Robolectric.buildActivity(CordovaRecognitionActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(refused).getLastRequestedPermission();
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(request.requestedPermissions));
        // One denial out of three is enough to finish the activity without building its views.
        refused.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_GRANTED});
        assertTrue(refused.isFinishing());
        assertNull(refused.findViewById(R.id.discover_more_button));

        CordovaRecognitionActivity granted = Robolectric.buildActivity(CordovaRecognitionActivity.class).setup().get();
        request = shadowOf(granted).getLastRequestedPermission();
        granted.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertFalse(granted.isFinishing());
        RenderingFragment fragment = (RenderingFragment) granted.getFragmentManager().findFragmentById(R.id.rendering_fragment);
        assertTrue(fragment.isRecognitionActive());
        // With everything granted, recognition runs and the discover button stays invisible until
        // a marker is found.
        assertEquals(View.INVISIBLE, granted.findViewById(R.id.discover_more_button).getVisibility());
    }

    @Test
    public void foundMarkerOffersItsContentAndBackUndoesOneStepAtATime() throws Exception {
        CordovaRecognitionActivity activity = launch();
        markerFound(activity, "m1", LAMP);
        View button = activity.findViewById(R.id.discover_more_button), panel = activity.findViewById(R.id.content_view_scroll);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.INVISIBLE, panel.getVisibility());

        button.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Lamp", text(activity, R.id.title));
        assertEquals("A desk lamp", text(activity, R.id.description));
        // The site shows only the host of webUrl.
        assertEquals("shop.example.org", text(activity, R.id.web_site));
        // 1234.5 shows with a dot grouping thousands and a comma before the decimal, followed by
        // the euro sign.
        assertEquals("1.234,5 €", text(activity, R.id.price));
        assertEquals("+39 02 1234", text(activity, R.id.contact_phone_description));
        assertEquals("info@example.org", text(activity, R.id.contact_email_description));
        // Hidden because LAMP has no youtubeUrl.
        assertEquals(View.GONE, activity.findViewById(R.id.contact_youtube_layout).getVisibility());
        ImageView image = activity.findViewById(R.id.only_one_image);
        // The image arrives asynchronously from the server, so the test waits for a drawable.
        assertTrue(TestSupport.await(() -> image.getDrawable() != null));

        activity.findViewById(R.id.close_icon).performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());

        // Back undoes one step at a time: it closes the open panel, then hides the button, and
        // only the third press finishes.
        button.performClick();
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, button.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void arEventsOnSceneElementsStartTheirMediaActions() throws Exception {
        CordovaRecognitionActivity activity = launch();
        markerFound(activity, "m1", LAMP);

        Intent dial = started(activity, "se11");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+39021234", dial.getDataString());
        Intent mail = started(activity, "se12");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@example.org", mail.getDataString());
        Intent fallback = started(activity, "se13");
        assertEquals(Intent.ACTION_VIEW, fallback.getAction());
        assertEquals("https://example.org/lamp", fallback.getDataString());
        assertNull(fallback.getPackage());

        // Registers an activity that views http and a service answering the custom tabs
        // connection, so the same type 3 action now opens a custom tab in that package.
        ShadowPackageManager packages = shadowOf(_app.getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        packages.addActivityIfNotPresent(browser);
        packages.addIntentFilterForActivity(browser, web);
        packages.addServiceIfNotPresent(browser);
        packages.addIntentFilterForService(browser, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        Intent tab = started(activity, "se13");
        assertEquals("https://example.org/lamp", tab.getDataString());
        assertEquals("org.example.browser", tab.getPackage());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
    }

    @Test
    public void syncProgressDialogFollowsTheSyncAndTheRefusedLicence() throws Exception {
        CordovaRecognitionActivity activity = launch();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(ShadowDialog.getShownDialogs().contains(dialog));
        // The progress dialog was created and shown at launch.
        assertFalse(dialog.isShowing()); // the stand-in engine refuses the licence, which sync reports as its error
        RenderingFragment fragment = (RenderingFragment) activity.getFragmentManager().findFragmentById(R.id.rendering_fragment);

        fragment.createProgressDialog();
        assertTrue(dialog.isShowing());
        // The progress is truncated, so 42.9 shows as 42.
        fragment.onSyncMarkersProgress(42.9f);
        assertEquals(42, dialog.getProgress());
        // Every outcome below dismisses a dialog shown again just before it: success, sync error,
        // download error, a sync given null arguments, and removal of the fragment.
        fragment.onSyncMarkersSuccess();
        assertFalse(dialog.isShowing());
        fragment.createProgressDialog();
        fragment.onSyncMarkersError("getMarkerUpdateInfo error not found");
        assertFalse(dialog.isShowing());
        fragment.createProgressDialog();
        fragment.onSyncMarkerDownloadError("m1", "not found");
        assertFalse(dialog.isShowing());
        fragment.createProgressDialog();
        fragment.syncMarkers(null, null, fragment, fragment); // a sync that cannot start
        assertFalse(dialog.isShowing());
        fragment.createProgressDialog();
        activity.getFragmentManager().beginTransaction().remove(fragment).commitNow();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void permissionAnswersOtherThanAFullGrantBuildNothing() throws Exception {
        // With the camera already granted, only the two storage permissions are requested.
        shadowOf(_app).grantPermissions(Manifest.permission.CAMERA);
        CordovaRecognitionActivity activity = Robolectric.buildActivity(CordovaRecognitionActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(PERMISSIONS).subList(1, 3), Arrays.asList(request.requestedPermissions));

        // An answer for another request code is ignored: the activity neither finishes nor builds
        // its views.
        activity.onRequestPermissionsResult(request.requestCode + 1, request.requestedPermissions,
                new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertFalse(activity.isFinishing());
        assertNull(activity.findViewById(R.id.discover_more_button));
        // An empty answer to the real request counts as a refusal and finishes the activity.
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sceneElementsWithoutAKnownActionStartNothingAndPlainHttpStays() throws Exception {
        CordovaRecognitionActivity activity = launch();
        // Before any marker is found there are no actions, so element 11 starts nothing.
        assertNull(started(activity, "se11"));
        markerFound(activity, "m1", LAMP);

        // An unknown element and action type 4 start nothing, and a plain http parameter is opened
        // as given, without https.
        assertNull(started(activity, "se99"));
        assertNull(started(activity, "se15"));
        assertEquals("http://example.org/plain", started(activity, "se14").getDataString());
    }

    @Test
    public void nextMarkerReplacesContentAndActions() throws Exception {
        CordovaRecognitionActivity activity = launch();
        markerFound(activity, "m1", LAMP);
        activity.findViewById(R.id.discover_more_button).performClick();
        // The second marker's content replaces the first even while its panel is open.
        markerFound(activity, "m2", "{\"info\": {\"crsId\": \"m2\"}, \"content\": {\"id\": 8, \"title\": \"Chair\", \"price\": 50}}");

        // The panel closes, and parts with no value in m2's content are hidden: no description,
        // image, buy button or phone. 50 shows without decimals.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.content_view_scroll).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.description).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.only_one_image).getVisibility());
        assertEquals("50 €", text(activity, R.id.price));
        assertEquals(View.GONE, activity.findViewById(R.id.buy).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.contact_phone_layout).getVisibility());
        // With no webUrl the site text is a single space and clicking it starts nothing.
        assertEquals(" ", text(activity, R.id.web_site));
        activity.findViewById(R.id.web_site).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // m2 has no media actions, and m1's element 11 no longer starts a call.
        assertNull(started(activity, "se11"));
    }

    @Test
    public void contentWithoutNamesOrUrlSchemesBindsAndOpensAndActionsWithoutValuesLetTheNextMarkerIn() throws Exception {
        CordovaRecognitionActivity activity = launch();
        // mediaActions without $values, and content with no description or image, must still bind.
        markerFound(activity, "m3", "{\"info\": {\"crsId\": \"m3\"}, \"mediaActions\": {}, \"content\": {\"id\": 9, \"title\": \"Desk\","
                + " \"webUrl\": \"shop.example.org/desk\", \"youtubeUrl\": \"youtu.be/desk\", \"lat\": 45.5, \"long\": 9.2,"
                + " \"attchmUrl\": \"https://example.org/desk.pdf\", \"phone\": \"+39 02 5678\"}}");
        assertEquals("+39 02 5678", text(activity, R.id.contact_phone_description));
        activity.findViewById(R.id.web_site).performClick();
        assertEquals("https://shop.example.org/desk", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.contact_youtube_layout).performClick();
        assertEquals("https://youtu.be/desk", shadowOf(activity).getNextStartedActivity().getDataString());
        // The wait for "Chair" inside markerFound is the check that the next marker's content
        // still replaces this one.
        markerFound(activity, "m2", "{\"info\": {\"crsId\": \"m2\"}, \"content\": {\"id\": 8, \"title\": \"Chair\"}}");
    }
}
