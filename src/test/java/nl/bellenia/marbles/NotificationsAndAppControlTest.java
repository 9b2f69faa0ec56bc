/*
 * Checks the notification setting query, the opening of the notification settings screen, alert
 * notifications, and app control: network state, backup, moving to back and finishing. Private
 * bridge methods are reached through callJava by reflection, the way the native side would call
 * them.
 */
package nl.bellenia.marbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import nl.bellenia.host.MarblesLauncher;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

public class NotificationsAndAppControlTest extends MarblesTestBase {
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void notificationSettingIsAnsweredAndItsScreenOpened() throws Exception {
        start();
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        // The answer follows the NotificationManager's enabled state, which was set to false just
        // above.
        assertEquals(false, callJava("java_getNotificationsEnabled"));
        callJava("java_openNotificationSettings");
        // The settings screen opens as a started activity whose intent carries this app's package
        // name.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.example.marbles", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void alertsPostTheExceptionNotificationOnDebugDevicesOnly() {
        start();
        // With the device id from the base class, an alert posts no notification.
        MarblesMain.logger(MarblesMain.logAlert, "marble stuck");
        assertTrue(notifications().isEmpty());

        controller.pause().stop().destroy();
        // The activity is torn down and a second device id is set before a new start; with this id
        // the same alert posts a notification.
        MarblesLauncher.prepareDevice("cb961fa9ce313533");
        start();
        MarblesMain.logger(MarblesMain.logAlert, "marble stuck");
        Notification notification = notifications().get(0);
        assertEquals("Marbles: Exception", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("marble stuck", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void appControlFollowsNetworkAndExitsSuspendsAndBacksUp() throws Exception {
        start();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(true, callJava("java_getNetworkAvailable"));
        // A null active network info, as when offline, makes the answer false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(false, callJava("java_getNetworkAvailable"));

        activity.java_saveUserToken("token");
        // Saving the user token also tells BackupManager that data changed.
        assertTrue(shadowOf(new BackupManager(activity)).isDataChanged());
        activity.java_suspendApp();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // The argument is 0 here; the test only checks that the activity is finishing.
        activity.java_exitApp(0);
        assertTrue(activity.isFinishing());
    }
}
