/*
 * Runs the recognition screen. It asks for camera and storage permissions and builds the UI only
 * once they are granted. Recognized content then appears in a modal panel that sits behind a
 * "Discover More" button: showModalView puts the inflated InfoContentLayout into the scroll
 * container and fades the button in, and clicking the button expands the panel. The flags
 * _panelVisible and _buttonVisible track these layers, so Back first closes the panel, then hides
 * the button, and only then leaves the activity. Visibility changes are posted with runOnUiThread.
 */
package com.bradavan.bradavan_ar_sdk_cms;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bradavan.bradavan_ar_sdk_cms.models.Content;
import com.bradavan.bradavan_ar_sdk_cms.views.ICloseInfoContentListener;
import com.bradavan.bradavan_ar_sdk_cms.views.InfoContentLayout;

import java.util.ArrayList;
import java.util.List;

public class CordovaRecognitionActivity  extends AppCompatActivity implements ICloseInfoContentListener {

    /**
     * Request code that ties the permission prompt to onRequestPermissionsResult; results with any
     * other code are ignored there.
     */
    private static final int PERMISSION_REQUEST_CODE = 123;

    // Permission Handler
    private ManagePermissions _managePermissions;

    /**
     * Inflated once in registerModalViewLayouts and reused for every piece of content. It stays
     * null if inflation failed.
     */
    private InfoContentLayout _modalViewLayout;

    // Animations object
    private Animation _fadeIn;
    private Animation _fadeOut;

    /**
     * Together with _buttonVisible, this decides what onBackPressed does. Panel shown means close
     * the panel, button only means hide the button, and neither means the default Back.
     */
    private boolean _panelVisible = false;
    private boolean _buttonVisible = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is not set here. initUI runs either right away when permissions are already
        // granted or later from onRequestPermissionsResult, so no view exists until then.
        setupPermissions();
    }

    private void setupPermissions() {
        List<String> permissionList = new ArrayList<String>();
        permissionList.add(android.Manifest.permission.CAMERA);
        permissionList.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionList.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        _managePermissions = new ManagePermissions(this,permissionList,PERMISSION_REQUEST_CODE);

        // Below Android M, permissions are granted at install time, so the UI is built at once.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // With the three permissions, one denied gives a sum of -1 and two denied give -2.
            // Since each result is 0 or -1, the sum is 0 only when all are granted.
            if(isPermissionsGranted(permissionList) == 0) {
                initUI();
            }
            else {
                _managePermissions.requestPermissions();
            }
        }
        else initUI();
    }

    private void initUI()
    {
        // Set the contentView of the Activity
        setContentView(R.layout.activity_rendering);

        // Let the window extend beyond the screen
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Only applied from Android P upward; on older versions the window keeps its normal
            // bounds.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        // Hide keyboard
        hideSoftKeyboard();

        // Initialize animations
        _fadeIn = new AlphaAnimation(0.0f, 1.0f);
        // The same two 250 ms alpha animations are shared by the panel and the button, so they
        // must exist before any show, hide or expand call.
        _fadeIn.setInterpolator(new AccelerateInterpolator());
        _fadeIn.setDuration(250);

        _fadeOut = new AlphaAnimation(1.0f, 0.0f);
        _fadeOut.setInterpolator(new AccelerateInterpolator());
        _fadeOut.setDuration(250);

        // Register modal-view-layouts
        registerModalViewLayouts();
    }

    private void hideSoftKeyboard() {
        // The window token of the focused view is needed to dismiss the keyboard; with no focus
        // there is nothing to hide.
        if(getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager)this.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /** Register the ContentView Layouts */
    private void registerModalViewLayouts() {
        try {
            // Create instances of the views
            LayoutInflater inflater = getLayoutInflater();
            // The layout is looked up by name at runtime. A missing name yields id 0 and an
            // inflate exception, which the catch below swallows, leaving _modalViewLayout null.
            // Inflating with a null root defers layout params until addView.
            _modalViewLayout = (InfoContentLayout) inflater.inflate(getResources().getIdentifier("info_content_layout","layout", getPackageName()), null);
            _modalViewLayout.setCloseInfoContentListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sums the permission check results; 0 means every permission is granted.
     */
    private int isPermissionsGranted(List<String> permissionList) {
        // PERMISSION_GRANTED : Constant Value: 0
        // PERMISSION_DENIED : Constant Value: -1
        int counter = 0;
        for (String permission : permissionList) {
            counter += ContextCompat.checkSelfPermission(this, permission);
        }
        return counter;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // The grant check is delegated to ManagePermissions: the UI is built on success,
                // and the activity closes otherwise.
                if(_managePermissions.processPermissionsResult(requestCode,permissions,grantResults)) initUI();
                else finish();
                break;
        }
    }

    /** Scene functionality */

    //Button back
    public void onBackButtonClicked(View v) { finish(); }


    /****************************************************************************************************
     ****************************************************************************************************
     * Controls
     ****************************************************************************************************
     ****************************************************************************************************/

    public void showModalView(Content content) {
        // The content is filled in first, then the button is shown. The panel itself stays hidden
        // until the button is clicked.
        createContentView(content);
        showButton();
    }

    private void createContentView(Content content) {
        // Runs on the caller's thread, while the container swap below is posted to the UI thread.
        _modalViewLayout.showContent(content);
        // scroll_layout is resolved by name, like the other ids in this class, so the view lookups
        // depend on activity_rendering defining these ids.
        final ScrollView scrollLayout = findViewById(getResources().getIdentifier("scroll_layout","id", getPackageName()));
        runOnUiThread(new Runnable() {
            @Override public void run() {
                // Remove all views
                scrollLayout.removeAllViews();

                // Add ContentView
                if(_modalViewLayout != null) scrollLayout.addView(_modalViewLayout);
            }
        });
    }

    private void showButton() {
        // The listener is attached on each call, replacing any earlier one, so repeated content
        // never stacks click handlers.
        final RelativeLayout contentViewLayout = findViewById(getResources().getIdentifier("content_view_scroll","id", getPackageName()));
        final Button discoverMoreButton = findViewById(getResources().getIdentifier("discover_more_button","id", getPackageName()));

        // Set click-listeners
        discoverMoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Expand Modal-View
                expandModalView();
            }
        });

        runOnUiThread(new Runnable() {
            @Override public void run() {
                // Set scroll-layout visibility
                if(contentViewLayout.getVisibility() == View.VISIBLE) {
                    contentViewLayout.startAnimation(_fadeOut);
                    contentViewLayout.setVisibility(View.INVISIBLE);
                }

                // Set "Discover More" button visibility
                if(discoverMoreButton.getVisibility() != View.VISIBLE) {
                    discoverMoreButton.startAnimation(_fadeIn);
                    discoverMoreButton.setVisibility(View.VISIBLE);
                }

                _panelVisible = false;
                _buttonVisible = true;
            }
        });
    }

    private void hideButton() {
        final RelativeLayout contentViewLayout = findViewById(getResources().getIdentifier("content_view_scroll","id", getPackageName()));
        final Button discoverMoreButton = findViewById(getResources().getIdentifier("discover_more_button","id", getPackageName()));

        // Set click-listeners
        discoverMoreButton.setOnClickListener(null);

        runOnUiThread(new Runnable() {
            @Override public void run() {
                // Set scroll-layout visibility
                if(contentViewLayout.getVisibility() == View.VISIBLE) {
                    contentViewLayout.startAnimation(_fadeOut);
                    contentViewLayout.setVisibility(View.INVISIBLE);
                }

                // Set "Discover More" button visibility
                if(discoverMoreButton.getVisibility() == View.VISIBLE) {
                    discoverMoreButton.startAnimation(_fadeOut);
                    discoverMoreButton.setVisibility(View.INVISIBLE);
                }

                _panelVisible = false;
                _buttonVisible = false;
            }
        });
    }

    /**
     * Only the panel fades out; the button stays, so a later Back hides it through hideButton.
     */
    private void closeModalView() {
        final RelativeLayout contentViewLayout = findViewById(getResources().getIdentifier("content_view_scroll","id", getPackageName()));

        runOnUiThread(new Runnable() {
            @Override public void run() {
                // Set scroll-layout visibility
                if(contentViewLayout.getVisibility() == View.VISIBLE) {
                    contentViewLayout.startAnimation(_fadeOut);
                    contentViewLayout.setVisibility(View.INVISIBLE);
                }

                _panelVisible = false;
                _buttonVisible = true;
            }
        });
    }

    /**
     * Reached only from the button's click listener. It fades the panel in and marks both layers
     * visible.
     */
    private void expandModalView() {
        final RelativeLayout contentViewLayout = findViewById(getResources().getIdentifier("content_view_scroll","id", getPackageName()));

        runOnUiThread(new Runnable() {
            @Override public void run() {
                // Set scroll-layout visibility
                if(contentViewLayout.getVisibility() != View.VISIBLE) {
                    contentViewLayout.startAnimation(_fadeIn);
                    contentViewLayout.setVisibility(View.VISIBLE);
                }

                _panelVisible = true;
                _buttonVisible = true;
            }
        });
    }

    @Override
    public void onCloseButtonClicked() {
        // The InfoContentLayout close callback leads to the same collapse as Back with the panel
        // open.
        closeModalView();
    }

    @Override
    public void onBackPressed() {
        // Example: after content is shown and expanded, the first Back closes the panel, the
        // second hides the button, and the third finishes the activity.
        if(_panelVisible) closeModalView();
        else if(_buttonVisible) hideButton();
        else super.onBackPressed();
    }
}
