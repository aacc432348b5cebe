/*
 * Clears cache files on a background thread. It clears the internal cache folder, Glide's disk
 * cache, the volley subfolder, and the external cache when external storage is mounted. Glide
 * requires clearDiskCache to run off the main thread.
 */
package com.misarel.android.common;

import android.content.Context;
import android.os.Environment;

import com.bumptech.glide.Glide;

import java.io.File;

public class Maintenance {

    public static void run(final Context context) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                deleteFolderContents(context.getCacheDir());
                Glide.get(context).clearDiskCache();
                // The first pass can't remove this folder while it still holds files, because
                // File.delete removes only files and empty directories, so its contents are
                // cleared here.
                deleteFolderContents(new File(context.getCacheDir(), "volley"));
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                    deleteFolderContents(context.getExternalCacheDir());
            }
        }.start();
    }

    private static void deleteFolderContents(File folder) {
        if (folder != null && folder.isDirectory()) {
            File[] cachedFiles = folder.listFiles();
            for (File f : cachedFiles) {
                f.delete();
            }
        }
    }
}
