/*
 * A View that, once its layout is inflated, passes the app's AssetManager to the native license
 * check in ARNativeWrapper.
 */
package com.bradavan.checklicense;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.bradavan.ar.recognition.ARNativeWrapper;

public class CheckLicenseView extends View {
    /**
     * Kept from construction so that onFinishInflate can reach the assets.
     */
    Context _context;

    public CheckLicenseView(Context context) {
        super(context);
        _context = context;
    }

    public CheckLicenseView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        _context = context;
    }

    public CheckLicenseView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _context = context;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CheckLicenseView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        _context = context;
    }

    /**
     * The check runs after inflation, once per inflated view, and only when a context was
     * supplied.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (_context!= null)
            checkAppLicense(_context.getAssets());
    }

    private void checkAppLicense(AssetManager assetManager) {
        ARNativeWrapper.CheckLicense(assetManager);
    }
}
