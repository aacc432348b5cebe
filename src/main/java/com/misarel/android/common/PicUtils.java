/*
 * Saves a remote image into a named folder under the public Pictures directory, with an optional
 * text watermark, and can offer the saved file to share apps. saveImage and share both load the
 * image as a Bitmap through Glide. Both then do the watermarking and JPEG writing on a new thread
 * and post every callback back through a Handler created on the calling thread. saveImage ends by
 * asking the media scanner to index the file; share instead builds one send intent per matching
 * app and opens a chooser. waterMark can also be used alone and returns a new bitmap, leaving its
 * source unchanged.
 */
package com.misarel.android.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PicUtils {

    public static void saveImage(final Context context, final String imgURL, final String galleryFolder, @Nullable final String watermark, final OnSavedImage onSavedImage){
        // The Handler is bound to the calling thread's Looper, so this must be called from a
        // thread that has one, normally the main thread. Every onFail and onSuccess runs on that
        // thread.
        final Handler handler = new Handler();
        Glide.with(context)
                .load(imgURL)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(final Bitmap bitmap, GlideAnimation glideAnimation) {
                        // Glide delivers the bitmap on the main thread, so compression and file
                        // writing move to a plain thread to keep the UI responsive.
                        new Thread(){
                            @Override
                            public void run() {
                                super.run();
                                // The watermark goes 16 pixels from the left and top, with a text
                                // size of 2% of the image width: a 1200-pixel-wide image gets
                                // 24-pixel text.
                                final Bitmap finalBitmap = watermark != null ?
                                        PicUtils.waterMark(bitmap, watermark, new Point(16, 16), 0.02F) :
                                        bitmap;
                                // The name comes from the current time to the second. Locale.US
                                // keeps the digits ASCII whatever the device language is.
                                String namePhotoFile = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
                                final File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsoluteFile(), galleryFolder);
                                // This fails only when the folder is missing and can't be created;
                                // an existing folder goes straight to writing.
                                if(!storageDir.exists() && !storageDir.mkdirs()){
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onSavedImage.onFail(-1, "We can't create a folder to save the image. Be sure that you have correctly setup the device or contact us");
                                        }
                                    });
                                }else{
                                    final File target = new File(String.format("%s/%s", storageDir.getAbsolutePath(), namePhotoFile));
                                    try {
                                        FileOutputStream fOut = new FileOutputStream(target);
                                        // Quality 100 is the highest JPEG quality setting. The file
                                        // is closed even when writing it fails.
                                        try {
                                            // A false return from compress becomes an IOException,
                                            // so it reaches the same failure callback as a stream
                                            // error.
                                            if (!finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut)) throw new IOException("compress");
                                            fOut.flush();
                                        } finally {
                                            fOut.close();
                                        }
                                    } catch (IOException e) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                onSavedImage.onFail(-1, "We can't save the image in gallery");
                                            }
                                        });
                                        // Returning here skips the media scan and the success
                                        // callback, so this thread posts only one callback.
                                        return;
                                    }
                                    // The scan broadcast lets gallery apps list the new file
                                    // without waiting for a later rescan.
                                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                    Uri contentUri = Uri.fromFile(target.getAbsoluteFile());
                                    mediaScanIntent.setData(contentUri);
                                    context.sendBroadcast(mediaScanIntent);

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onSavedImage.onSuccess(target.getAbsolutePath());
                                        }
                                    });
                                }
                            }
                        }.start();

                    }
                });

    }

    /**
     * Draws the watermark text on a mutable copy of src and returns that copy. location is where
     * the top-left of the text goes, and widthPerCen is the text size as a fraction of the image
     * width.
     */
    public static Bitmap waterMark(Bitmap src, String watermark, Point location, float widthPerCen) {
        Bitmap.Config bitmapConfig = src.getConfig();
        // getConfig can return null for some bitmap formats; ARGB_8888 is used then, so copy
        // always gets a config.
        if(bitmapConfig == null) bitmapConfig = Bitmap.Config.ARGB_8888;

        // Canvas needs a mutable bitmap, so the copy is made with isMutable true; drawing on it
        // leaves src unchanged.
        Bitmap result = src.copy(bitmapConfig, true);
        Canvas canvas = new Canvas(result);
        // new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // text color
        paint.setColor(Color.WHITE);
        // text size relative to the image width
        paint.setTextSize(result.getWidth() * widthPerCen);
        // text shadow
        paint.setShadowLayer(1f, 0f, 0f, Color.BLACK);
        // draw text at the given location
        Rect bounds = new Rect();
        paint.getTextBounds(watermark, 0, watermark.length(), bounds);

        // drawText places text by its baseline, so adding the measured text height moves the top
        // of the text to about location.y. With location.y 16 and a bound 20 pixels high, the
        // baseline is at 36.
        canvas.drawText(watermark, location.x, location.y + bounds.height(), paint);
        return result;
    }

    /**
     * Uses the same download, watermark and save steps as saveImage, but sends no media scan
     * broadcast. Success has no callback; it ends with the share chooser opening.
     */
    public static void share(final Context context, final String imgURL, final String galleryFolder, @Nullable final String watermark, final String msg, final OnShared onShared){
        final Handler handler = new Handler();
        Glide.with(context)
                .load(imgURL)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(final Bitmap bitmap, GlideAnimation glideAnimation) {
                        new Thread(){
                            @Override
                            public void run() {
                                super.run();
                                final Bitmap finalBitmap = watermark != null ?
                                        PicUtils.waterMark(bitmap, watermark, new Point(16, 16), 0.02F) :
                                        bitmap;
                                String namePhotoFile = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
                                final File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsoluteFile(), galleryFolder);
                                if(!storageDir.exists() && !storageDir.mkdirs()){
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onShared.onFail(-1, "We can't create a folder to save the image. Be sure that you have correctly setup the device or contact us");
                                        }
                                    });
                                }else{
                                    final File target = new File(String.format("%s/%s", storageDir.getAbsolutePath(), namePhotoFile));
                                    try {
                                        FileOutputStream fOut = new FileOutputStream(target);
                                        try {
                                            if (!finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut)) throw new IOException("compress");
                                            fOut.flush();
                                        } finally {
                                            fOut.close();
                                        }
                                    } catch (IOException e) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                onShared.onFail(-1, "We can't save the image in gallery");
                                            }
                                        });
                                        return;
                                    }
                                    // The intents are built and startActivity runs back on the
                                    // handler's thread.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            List<Intent> targetedShareIntents = new ArrayList<>();
                                            Intent share = new Intent(Intent.ACTION_SEND);
                                            share.setType("image/jpeg");
                                            // Lists every activity that accepts a JPEG send. One
                                            // intent is built for each, with msg as the text and
                                            // the saved file as the stream.
                                            List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(share, 0);
                                            if (!resInfo.isEmpty()){
                                                for (ResolveInfo info : resInfo) {
                                                    Intent targetedShare = new Intent(Intent.ACTION_SEND);
                                                    targetedShare.setType("image/jpeg");
                                                    targetedShare.putExtra(Intent.EXTRA_TEXT, msg);
                                                    targetedShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(target));

                                                    // Pinning each intent to one package makes it open
                                                    // that app directly when picked.
                                                    targetedShare.setPackage(info.activityInfo.packageName);
                                                    targetedShareIntents.add(targetedShare);
                                                }
                                            }

                                            // The list is empty when no activity accepts
                                            // image/jpeg. onFail then runs and no chooser opens.
                                            if (targetedShareIntents.isEmpty()) {
                                                onShared.onFail(-1, "We can't find an app to share the image");
                                                return;
                                            }

                                            // The first intent becomes the chooser's main target
                                            // and is removed from the list, so
                                            // EXTRA_INITIAL_INTENTS does not repeat it. With three
                                            // apps found, one becomes the main intent and two go
                                            // in the extra array.
                                            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share with...");
                                            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                                            context.startActivity(chooserIntent);
                                        }
                                    });
                                }
                            }
                        }.start();

                    }
                });

    }

    /**
     * Sharing reports only failures, and share passes code -1 in every case.
     */
    public interface OnShared{
        void onFail(int code, String msg);
    }
    /**
     * onSuccess gets the absolute path of the saved JPEG. onFail gets code -1 from every failure
     * in saveImage.
     */
    public interface OnSavedImage{
        void onSuccess(String path);
        void onFail(int code,String msg);
    }
}
