/*
 * Checks with Robolectric how the app handles push messages: device registration with the fake
 * ApiServer at login and its removal at logout, one notification per message type, and skipping
 * messages that carry a recipient tag. The notifications() and opens() helpers read the shadowed
 * NotificationManager and the screen each notification would start. State lives in the static
 * Telmy.prefs, the ApiServer account and the notification manager, so each test sets up what it
 * needs first.
 */
package com.dralavia.telmy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dralavia.telmy.activities.Home;
import com.dralavia.telmy.activities.News;
import com.dralavia.telmy.activities.tariff.Tariffs;
import com.dralavia.telmy.host.ApiServer;
import com.dralavia.telmy.host.Phone;
import com.dralavia.telmy.receiver.ExternalCalls;
import com.dralavia.telmy.services.GcmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Goes through the application's real NotificationManager each time, so every call sees the
     * notifications currently posted.
     */
    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Reads the Intent saved inside the notification's content PendingIntent and returns the class
     * name of the screen it starts.
     */
    static String opens(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void loggedInStartRegistersTheDeviceAndLogoutUnregisters() throws Exception {
        ApiServer.Account a = Users.create(true);
        Users.atHome(a);
        assertTrue(Phone.await(() -> a.devices.size() == 1 && !Telmy.getRegistrationId().isEmpty()));
        // The stored registration id must equal the SHA-1 of the single device entry the server
        // recorded for the account.
        assertEquals(ApiServer.sha1(a.devices.get(0)), Telmy.getRegistrationId());

        Telmy.logout();
        assertTrue(Phone.await(() -> a.devices.isEmpty() && Telmy.getRegistrationId().isEmpty()));

        // clearing all settings at once unregisters as well
        Users.atHome(a);
        assertTrue(Phone.await(() -> a.devices.size() == 1));
        // Only the preferences are cleared here, not the account; the server's device list must
        // still empty itself.
        Telmy.prefs.edit().clear().commit();
        assertTrue(Phone.await(() -> a.devices.isEmpty()));
    }

    @Test
    public void messagesShowByTypeAndOpenTheirScreens() throws Exception {
        Home home = Users.atHome(Users.create(true));
        // Pushes are key/value pairs; the third message has no "type" pair, so it falls into the
        // "other" notification.
        Phone.push("message", "Cheaper calls to Austria", "type", "tariff");
        Phone.push("message", "Read our news", "type", "news");
        Phone.push("message", "Hello");
        // Three posts are expected, one per type, each under its own GcmService id.
        assertTrue(Phone.await(() -> notifications().size() == 3));
        Notification tariff = notifications().getNotification(GcmService.NOTIFICATION_TYPE_TARIF);
        assertEquals("Cheaper calls to Austria", tariff.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Tariffs.class.getName(), opens(tariff));
        assertEquals(News.class.getName(), opens(notifications().getNotification(GcmService.NOTIFICATION_TYPE_NEWS)));
        // a message without a type does not keep the previous message's type
        assertEquals(ExternalCalls.class.getName(), opens(notifications().getNotification(GcmService.NOTIFICATION_TYPE_OTHER)));

        // Starting Tariffs with the notification's own saved Intent must cancel the tariff
        // notification.
        Robolectric.buildActivity(Tariffs.class, shadowOf(tariff.contentIntent).getSavedIntent()).setup();
        assertNull(notifications().getNotification(GcmService.NOTIFICATION_TYPE_TARIF));
        Robolectric.buildActivity(News.class).setup();
        assertNull(notifications().getNotification(GcmService.NOTIFICATION_TYPE_NEWS));
        Robolectric.buildActivity(ExternalCalls.class, shadowOf(notifications().getNotification(GcmService.NOTIFICATION_TYPE_OTHER).contentIntent).getSavedIntent()).setup();
        // ExternalCalls moves on to Home; after all three screens have run, the manager holds no
        // notifications.
        Home again = Phone.follow();
        assertEquals(0, notifications().size());
    }

    @Test
    public void messageWithRecipientTagIsShownOnlyToOtherDevicesWithoutAccount() throws Exception {
        Phone.boot();
        // an account is stored: a message naming a device is skipped
        Telmy.prefs.edit().putString("gcmRegistrationId", "mine").putString("loginUsername", "a@example.org").putString("loginPassword", "x").commit();
        Phone.push("message", "For one device", "r", "other");
        assertEquals(0, notifications().size());
        // no account: a message for this very device is skipped, one for another shown
        Telmy.prefs.edit().remove("loginUsername").commit();
        // The "r" value equals the stored registration id here, which is why this push gets
        // skipped.
        Phone.push("message", "For one device", "r", "mine");
        assertEquals(0, notifications().size());
        Phone.push("message", "For one device", "r", "other");
        assertEquals(1, notifications().size());
        // without a stored registration id it is skipped
        ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        Telmy.prefs.edit().remove("gcmRegistrationId").commit();
        Phone.push("message", "For one device", "r", "other");
        assertEquals(0, notifications().size());
    }
}
