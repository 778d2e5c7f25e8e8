/*
 * Drives the app's Firebase messaging service directly. The service gets a token and two app
 * messages; the test then starts the app from the notification's saved intent and follows
 * activities until the main screen, checking that the linked episode plays. A last message in the
 * embedded SDK's format checks that the SDK stores the token and that no notification appears.
 */
package com.bratebex.listen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.controller.fragment.OnDemandSteps;
import com.google.firebase.messaging.RemoteMessage;
import com.soldanex.signal1.AppStarter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** Job 29: a push message becomes a notification; its tap starts the app at the message's link. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    private StubServer server;
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow of this manager records the notifications the service posts so the test
     * can read them.
     */
    private final NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        server = AppStarter.startServer();
        // The link plays an episode, so the on-demand service must be bindable before the app
        // opens.
        OnDemandSteps.bindOnDemandService();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void tappingTheNotificationOfAMessageOpensTheAppAtItsLink() throws Exception {
        BauerFirebaseMessagingService service = Robolectric.buildService(BauerFirebaseMessagingService.class).create().get();
        // This token is the one the SDK later writes to its preferences.
        service.onNewToken("token-1");
        // an earlier message's notification is still there when the next one comes: the tap opens the latest link
        for (String episode : new String[] {"42024", "42025"}) {
            service.onMessageReceived(new RemoteMessage.Builder("app@fcm.example").addData("title", "New episode")
                    .addData("message", "Episode is out").addData("url", "signal1://podcast/42/" + episode + "/play").build());
        }

        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("New episode", shadowOf(notification).getContentTitle().toString());
        // Starts the pending intent's saved intent as a tap would; the loop follows each activity
        // it starts, waiting up to 20 s for each, until the main screen.
        Activity activity = AppStarter.start(shadowOf(notification.contentIntent).getSavedIntent());
        while (!(activity instanceof MainActivity)) activity = AppStarter.follow(activity, 20_000);
        activity.findViewById(R.id.btnGdprConsentDismiss).performClick();
        ListenMainApplication app = ListenMainApplication.getInstance();
        // 42025 is the episode in the second message's link.
        assertTrue(OnDemandSteps.until(() -> app.isOnDemandPlaying() && "42025".equals(app.currentOnDemand.id), 10_000));

        // The embedded SDK's own messages go to the SDK, with the token, and show nothing of the app's.
        notifications.cancelAll();
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.example")
                .addData("pinpoint.jsonBody", new JSONObject().put("serendipity", new JSONObject().put("profile_action",
                        new JSONObject().put("action_id", "a1").put("expires", "2000-01-01T00:00:00.000Z")).toString()).toString()).build());
        // The SDK's preference file holds the service's token once the message has been handled.
        assertTrue(AppStarter.idleUntil(() -> "token-1".equals(application.getSharedPreferences("serendipity_preferences",
                Context.MODE_PRIVATE).getString("CLOUD_MESSAGING_TOKEN", null)), 5_000));
        // cancelAll ran before the message, so a zero count means the SDK message posted nothing.
        assertEquals(0, shadowOf(notifications).size());
    }
}
