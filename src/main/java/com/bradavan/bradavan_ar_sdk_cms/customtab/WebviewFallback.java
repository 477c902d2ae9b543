package com.bradavan.bradavan_ar_sdk_cms.customtab;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the page with whatever app views it when no browser offers custom tabs.
 */
public class WebviewFallback implements CustomTabActivityHelper.CustomTabFallback {
    /**
     * ACTION_VIEW leaves the choice of app to the system, so any handler of the URI's scheme can
     * open it.
     */
    @Override
    public void openUri(Activity activity, Uri uri) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
