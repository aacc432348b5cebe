/*
 * Signs a user in, saves a favourite and releases a new chapter of that book on the test server.
 * It then starts the background service from the intent the app queued and checks three things.
 * There must be a notification naming the book with a tap that opens the splash screen, and a
 * second poll after 20 minutes of main-looper time. After the service is destroyed there must be
 * no more polls.
 */
package com.misarel.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.misarel.android.http.Fetcher;
import com.misarel.android.http.Responses;
import com.misarel.android.service.MisaRelService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServiceTest extends AppTest {

    @Test
    public void servicePollsTheStoredUserAndNotifiesFavouriteUpdates() throws Exception {
        String gid = signIn("notify@example.com").gid;
        List<String> saved = new ArrayList<>();
        Fetcher.favoriteSave(gid, "104", new Responses.OnString() {
            public void onSuccess(String value) { saved.add(value); }
            public void onFail(int code, String msg) { fail(msg); }
        });
        waitFor(() -> !saved.isEmpty());
        // The release stamps the book with a clock value above the user's last poll, so the next
        // notifications poll lists its title.
        server.releaseChapter("104", "Chapter 6");

        // The system starts the service from the intent the app sent at start.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<MisaRelService> service = Robolectric.buildService(MisaRelService.class, start).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(manager).getNotification(100) != null);
        Notification notification = shadowOf(manager).getNotification(100);
        assertEquals("New chapters: After School Detectives", shadowOf(notification).getContentText());
        assertEquals(SplashActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        String poll = "GET /1.0/notifications/" + gid;
        assertEquals(1, Collections.frequency(server.served, poll));
        // Exactly one poll so far; 20 minutes of looper time must bring the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        waitFor(() -> Collections.frequency(server.served, poll) == 2);

        // A destroyed service polls no more.
        service.destroy();
        // Three more 20-minute rounds, each after a pause for any request in flight, must leave
        // the count at two.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        }
        Thread.sleep(200);
        assertEquals(2, Collections.frequency(server.served, poll));
    }
}
