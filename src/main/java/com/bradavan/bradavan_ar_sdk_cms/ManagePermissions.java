package com.bradavan.bradavan_ar_sdk_cms;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the user for the permissions the activity still lacks and checks the answer.
 */
class ManagePermissions {
    private Activity _activity;
    private List<String> _permissions;
    private int _requestCode;

    ManagePermissions(Activity activity, List<String> permissions, int requestCode) {
        _activity = activity;
        _permissions = permissions;
        _requestCode = requestCode;
    }

    /** Requests only the permissions not granted yet; the answer comes to onRequestPermissionsResult. */
    void requestPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : _permissions)
            if (ContextCompat.checkSelfPermission(_activity, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        // The request code lets processPermissionsResult tell this answer from other requests.
        ActivityCompat.requestPermissions(_activity, missing.toArray(new String[0]), _requestCode);
    }

    /** True only for this request code when every requested permission was granted. */
    boolean processPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Empty results come from an interrupted request and count as a refusal.
        if (requestCode != _requestCode || grantResults.length == 0) return false;
        // One refused permission fails the whole request.
        for (int result : grantResults)
            if (result != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }
}
