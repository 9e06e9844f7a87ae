package com.ixrovik.presencepro.views.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PPNotificationConfirmActivityTest {

    private NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String open(Intent intent) {
        PPNotificationConfirmActivity activity = Robolectric.buildActivity(PPNotificationConfirmActivity.class, intent).setup().get();
        return ((TextView) shadowOf(activity).getContentView()).getText().toString();
    }

    @Test
    public void opensTheNotificationTextAndClearsIt() {
        NotificationManager manager = notificationManager();
        manager.createNotificationChannel(new NotificationChannel("c", "c", NotificationManager.IMPORTANCE_DEFAULT));
        manager.notify(7, new Notification.Builder(RuntimeEnvironment.getApplication(), "c").setContentText("Door opened").build());
        manager.notify(8, new Notification.Builder(RuntimeEnvironment.getApplication(), "c").setContentText("Other").build());

        Intent intent = new Intent().putExtra("id", 7).putExtra("displayText", "Door opened");
        assertEquals("Door opened", open(intent));
        assertEquals(1, shadowOf(manager).size());
        assertTrue(shadowOf(manager).getNotification(8) != null);
    }

    @Test
    public void anEmptyTextAndAMissingTextAreToldApart() {
        assertEquals("An Empty Message", open(new Intent().putExtra("id", 1).putExtra("displayText", "")));
        assertEquals("Don't contain Key", open(new Intent().putExtra("id", 1)));
    }
}
