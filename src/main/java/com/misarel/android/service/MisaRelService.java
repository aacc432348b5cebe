/*
 * A started, unbound service that polls the server for the saved user's notifications every 20
 * minutes and posts a system notification when the answer asks for one. onStartCommand starts one
 * chain of GetNotifications runnables on a Handler. Each run reads the user id and calls Fetcher,
 * and its success, failure and no-user branches each post the next run after DELAY. The _running
 * flag both keeps a second start from opening a second chain and lets onDestroy end the chain.
 */
package com.misarel.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.misarel.android.R;
import com.misarel.android.SplashActivity;
import com.misarel.android.common.Globals;
import com.misarel.android.common.Preferences;
import com.misarel.android.http.Fetcher;
import com.misarel.android.http.Responses;
import com.misarel.android.models.AppNotification;

/**
 * Background service
 */
public class MisaRelService extends Service
{
    private final long DELAY = 1200000; // 20 minutes
    private final Handler _handler = new Handler();
    private NotificationManager _notificationManager;
    /**
     * Set by the first onStartCommand and cleared in onDestroy; GetNotifications checks it before
     * doing any work.
     */
    private boolean _running = false;

    @Override
    public void onCreate()
    {
        super.onCreate();

        log("onCreate");

        _notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (_running)
            log("Service running...");
        else
        {
            _running = true;
            _handler.post(new GetNotifications());
        }

        // Sticky compatibility mode: the system may restart the service after killing it, without
        // the guarantee that onStartCommand is called again.
        return Service.START_STICKY_COMPATIBILITY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        _running = false;
        // Drops the queued poll; a fetch that answers later finds _running false and stops.
        _handler.removeCallbacksAndMessages(null);
        _notificationManager.cancelAll();
        stopSelf();

        log("onDestroy");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private void log(String msg)
    {
        if (Globals.DEBUG)
            Log.i("MisaRelService", msg);
    }

    private void notificate(String msg)
    {
        // An empty message is replaced by a fixed text, which then serves as both title and body.
        if (msg.equals(""))
            msg = "New updates in your favorites";

        Intent intent = new Intent(this, SplashActivity.class);
        // Tapping the notification opens SplashActivity; FLAG_ONE_SHOT lets the PendingIntent be
        // used just once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentText(msg)
                .setContentTitle(msg)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        // The fixed id 100 makes each new notification replace the previous one rather than stack.
        _notificationManager.notify(100, notification);
    }

    /**
     * One poll for the stored user; every path reschedules another poll after DELAY, until the
     * service is destroyed.
     */
    private class GetNotifications implements Runnable
    {
        @Override
        public void run()
        {
            if (!_running)
                return;

            // Preferences and Fetcher are initialised with this service on every run, before
            // either is used.
            Preferences.init(MisaRelService.this);
            if (!Preferences.getString("UserId").equals(""))
            {
                String gidUser = Preferences.getString("UserId");
                log("User:" + gidUser);

                log("Fetching notifications...");

                Fetcher.init(MisaRelService.this);
                Fetcher.getNotifications(gidUser, new Responses.OnAppNotification()
                {
                    @Override
                    public void onSuccess(AppNotification appNotification)
                    {
                        if (appNotification.notify)
                            notificate(appNotification.message);

                        _handler.postDelayed(new GetNotifications(), DELAY);
                    }

                    @Override
                    public void onFail(int code, String msg)
                    {
                        log("getNotifications error:" + msg);
                        _handler.postDelayed(new GetNotifications(), DELAY);
                    }
                });
            }
            else
            {
                log("No user. Bye!");
                _handler.postDelayed(new GetNotifications(), DELAY);
            }
        }
    }
}
