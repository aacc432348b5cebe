/*
 * Downloads one URL into the app's cache directory on a new thread and reports progress,
 * completion or failure to a DownloaderProgress listener. Each callback is posted through a
 * Handler created on the calling thread, so the listener runs on that thread and not on the
 * download thread. Each call first deletes the files already in the chosen cache directory, so
 * earlier downloads kept there are removed.
 */
package com.misarel.android.common;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {

    /**
     * onComplete and onFail are never both posted for the same download.
     */
    public interface DownloaderProgress {
        void onProgressUpdate(int percent);

        void onComplete(String path);

        void onFail(int status_code, String message);
    }

    public void downloadFile(final Context context, final String fileUrl, final String name, final DownloaderProgress downloaderProgress) {
        // Bound to the calling thread's Looper. Callbacks are posted back to that thread, so the
        // caller needs a Looper.
        final Handler handler = new Handler();
        Thread thread = new Thread() {
            @Override
            public void run() {

                OutputStream output = null;
                InputStream input = null;
                HttpURLConnection connection = null;

                try {
                    File dir;

                    // check for directory
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        // dir for sdcard
                        dir = context.getExternalCacheDir();
                    } else {
                        // dir for internal mem
                        dir = context.getCacheDir();
                    }

                    // Clear the cache dir before downloading
                    File[] files = new File[0];
                    if (dir != null) {
                        files = dir.listFiles();
                    }

                    for (File f : files) {
                        f.delete();
                    }

                    // The file is created, or truncated if it exists, when the output stream
                    // opens.
                    File apkFile = new File(dir, name);

                    URL url = new URL(fileUrl);

                    connection = (HttpURLConnection) url.openConnection();
                    // A malformed URL or unreachable host throws here or just above, and the error
                    // goes out through onFail.
                    connection.connect();

                    // This is -1 when the server sends no Content-Length.
                    int lengthOfFile = connection.getContentLength();

                    input = connection.getInputStream();

                    output = new FileOutputStream(apkFile.getAbsolutePath());

                    // The file is read in 4096-byte chunks. Each chunk posts one progress update
                    // and is then written in order.
                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;

                    // For a 10000-byte file the updates read 40, 81, 100, ... until total reaches
                    // the length. total is a long, so total * 100 does not overflow for large
                    // files.
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // publishing the progress, which stays 0 when the server sends no length
                        final int prog = lengthOfFile > 0 ? (int) ((total * 100) / lengthOfFile) : 0;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                downloaderProgress.onProgressUpdate(prog);
                            }
                        });
                        // writing data to file
                        output.write(data, 0, count);
                    }

                    // Held in a final local so the posted Runnable can capture it.
                    final String path = apkFile.getAbsolutePath();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            downloaderProgress.onComplete(path);
                        }
                    });

                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The exception's hash code is passed as status_code, so it is not an
                            // HTTP status.
                            downloaderProgress.onFail(e.hashCode(), e.getMessage());
                        }
                    });
                } finally {
                    // Runs after both success and failure. Close errors are ignored so that
                    // disconnect still runs.
                    try {
                        if (output != null) output.close();
                        if (input != null) input.close();
                    } catch (IOException ignored) {
                    }

                    if (connection != null) connection.disconnect();
                }
            }
        };


        // downloadFile returns at once; every result arrives later through the handler.
        thread.start();
    }


}
