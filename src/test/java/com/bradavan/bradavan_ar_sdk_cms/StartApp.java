/*
 * Launches CordovaRecognitionActivity under Robolectric with a launcher intent, with camera and
 * storage permissions granted or denied by a system property. The last permission request the
 * activity made is answered with refusals before the screen is read, so the printout shows the
 * state after that answer. It then prints the visible view tree through the recursive print
 * helper, gives the inferred reason the activity is finishing, and saves the window over black as
 * a PNG.
 */
package com.bradavan.bradavan_ar_sdk_cms;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradavan.ar.recognition.RecognitionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Starts the app as its launcher does and shows what the screen holds; not a test (surefire skips the name).
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dpermissions=grant|refuse
 * The licence stays in force, so the stand-in engine's refusal closes the activity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Only the exact value "refuse" denies; a missing property or any other value, "grant" or
        // a typo alike, grants.
        boolean grant = !"refuse".equals(System.getProperty("permissions", "grant"));
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Permissions are set on the application before the activity is built, so its checks
        // during setup already see them.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs the activity through create, start, resume and visible, so its views are
        // laid out and measured before the decor view is read.
        CordovaRecognitionActivity activity = Robolectric.buildActivity(CordovaRecognitionActivity.class, launcher).setup().get();
        // Null when the activity made no permission request during setup; then no refusal is sent.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            System.out.println("Asked for: " + String.join(", ", request.requestedPermissions) + " -> refused");
            int[] refused = new int[request.requestedPermissions.length];
            Arrays.fill(refused, PERMISSION_DENIED);
            // Every requested permission is answered PERMISSION_DENIED in the same order; three
            // requested give three DENIED entries.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        }

        View decor = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        print(decor, "  ");
        // The reason is picked in order: a refused request wins over the engine flag, and when
        // neither applies nothing is appended.
        System.out.println("Finishing: " + activity.isFinishing() + (!activity.isFinishing() ? ""
                : request != null ? " (permissions refused)"
                : !RecognitionManager.NativeWrapperInitialized ? " (the recognition engine refused the licence)" : ""));

        // The camera's TextureView leaves its area transparent; laid on black, as without camera frames.
        Bitmap window = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawn onto its own bitmap first so transparent pixels stay transparent; compositing over
        // black below turns them black.
        decor.draw(new Canvas(window));
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(window, 0, 0, null);
        // The path is relative to the working directory; try-with-resources closes the stream even
        // if compress throws.
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png (" + shot.getWidth() + "x" + shot.getHeight() + ")");
    }

    /** Prints each shown view with its id name and text, indented by depth. */
    private static void print(View view, String indent) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Views without an id have View.NO_ID, which is -1 and fails the check, so no name is
        // looked up.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        // Buttons and EditTexts are TextViews too, so their text prints as well.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        // Children print two spaces deeper than their parent.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
