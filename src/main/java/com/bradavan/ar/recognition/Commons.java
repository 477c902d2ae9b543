package com.bradavan.ar.recognition;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies asset folders into the app data path, where the native engines read their files:
 * assets/&lt;folder&gt;/ goes to &lt;appData&gt;/&lt;folder&gt;/. Existing files are overwritten; a missing
 * asset folder copies nothing.
 */
public class Commons {

    /**
     * Copies the files directly under the asset folder; sub-folders are skipped.
     */
    public static void copyFolderFromAssets(String assetFolder, Context ctx) {
        copy(ctx.getAssets(), assetFolder, RecognitionManager.getAppDataPath(ctx), false);
    }

    /**
     * Copies the asset folder with all its sub-folders.
     */
    public static void copyFolderRecursivelyFromAssets(String assetFolder, Context ctx) {
        copy(ctx.getAssets(), assetFolder, RecognitionManager.getAppDataPath(ctx), true);
    }

    private static void copy(AssetManager assets, String assetFolder, String appDataPath, boolean recursive) {
        try {
            String[] names = assets.list(assetFolder);
            if (names == null || names.length == 0) return;
            // appDataPath is joined to the folder with no separator, so it must end with one.
            new File(appDataPath + assetFolder).mkdirs();
            for (String name : names) {
                String path = assetFolder + "/" + name;
                String[] children = assets.list(path);
                // Only folders list children.
                if (children != null && children.length > 0) {
                    // Without recursion, sub-folders are skipped along with everything under them.
                    if (recursive) copy(assets, path, appDataPath, true);
                    continue;
                }
                InputStream in = assets.open(path);
                // An existing file at this path is overwritten.
                OutputStream out = new FileOutputStream(appDataPath + path);
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
                in.close();
                out.close();
            }
        } catch (IOException e) {
            Log.e("Commons", "asset copy of " + assetFolder + " failed: " + e.getMessage());
        }
    }
}
