package com.bradavan.bradavan_ar_sdk_cms.customtab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds an activity to the browser's Custom Tabs service through a {@link ServiceConnection} and
 * opens pages in a custom tab, or through a {@link CustomTabFallback} when no browser offers one.
 */
public class CustomTabActivityHelper implements ServiceConnectionCallback {
    private ServiceConnection _connection;
    private CustomTabsClient _client;
    private CustomTabsSession _session;
    private ConnectionCallback _connectionCallback;

    /** Told when the Custom Tabs service is connected or disconnected. */
    public interface ConnectionCallback {
        void onCustomTabsConnected();
        void onCustomTabsDisconnected();
    }

    /** Opens the page when no browser supports custom tabs. */
    public interface CustomTabFallback {
        void openUri(Activity activity, Uri uri);
    }

    /**
     * Opens the uri in a custom tab of a browser that supports them, else hands it to the fallback.
     */
    public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri, CustomTabFallback fallback) {
        String packageName = getPackageName(activity);
        // With no browser offering custom tabs the fallback is used, so it must not be null then.
        if (packageName == null) fallback.openUri(activity, uri);
        else {
            // Pinning the package sends the page to the custom-tab browser rather than to a
            // chooser.
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(activity, uri);
        }
    }

    /** The default browser if it offers custom tabs, else the first browser that does, else null. */
    private static String getPackageName(Context context) {
        List<String> browsers = new ArrayList<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), 0))
            browsers.add(info.activityInfo.packageName);
        return CustomTabsClient.getPackageName(context, browsers);
    }

    /** The callback may be null, which stops the notifications. */
    public void setConnectionCallback(ConnectionCallback connectionCallback) {
        _connectionCallback = connectionCallback;
    }

    /** Hints the browser to prefetch the uri; false while no service is connected. */
    public boolean mayLaunchUrl(Uri uri, Bundle extras, List<Bundle> otherLikelyBundles) {
        CustomTabsSession session = getSession();
        // Returns false instead of failing while unbound or disconnected.
        return session != null && session.mayLaunchUrl(uri, extras, otherLikelyBundles);
    }

    /** The session of the connected service, created on first use; null while not connected. */
    public CustomTabsSession getSession() {
        // A session belongs to one client, so it is dropped when no client is connected.
        if (_client == null) _session = null;
        else if (_session == null) _session = _client.newSession(null);
        return _session;
    }

    /** Binds to the Custom Tabs service of a supporting browser, if there is one and not yet bound. */
    public void bindCustomTabsService(Activity activity) {
        // Repeated calls bind only once; the first connection stays until unbind.
        if (_connection != null) return;
        String packageName = getPackageName(activity);
        if (packageName == null) return;
        // This helper receives the connect and disconnect events.
        _connection = new ServiceConnection(this);
        CustomTabsClient.bindCustomTabsService(activity, packageName, _connection);
    }

    public void unbindCustomTabsService(Activity activity) {
        if (_connection == null) return;
        // The same connection object must be passed to unbind. Clearing the client and session
        // afterwards makes getSession return null.
        activity.unbindService(_connection);
        _connection = null;
        _client = null;
        _session = null;
    }

    @Override
    public void onServiceConnected(CustomTabsClient client) {
        // The client arrives asynchronously, some time after bindCustomTabsService.
        _client = client;
        if (_connectionCallback != null) _connectionCallback.onCustomTabsConnected();
    }

    @Override
    public void onServiceDisconnected() {
        _client = null;
        // The old session belonged to the lost client, so a reconnect creates a new one.
        _session = null;
        if (_connectionCallback != null) _connectionCallback.onCustomTabsDisconnected();
    }
}
