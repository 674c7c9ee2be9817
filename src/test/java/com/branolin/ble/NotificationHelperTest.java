/*
 * Checks NotificationHelper end to end on Robolectric: it posts a plain message, an ongoing
 * notification and a progress notification, reads them back through the shadow
 * NotificationManager, then cancels one by id and the rest together.
 */
package com.branolin.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    @Test
    public void postsMessageRunningAndProgressThenCancels() {
        Application app = RuntimeEnvironment.getApplication();
        // init runs before getInstance; showMessageNotifi takes no Context, so that call depends
        // on what init was given.
        NotificationHelper.init(app);
        NotificationHelper helper = NotificationHelper.getInstance();
        helper.showMessageNotifi("Sensor", "found");
        helper.showRunningNotifi(app, "Sync", "running", R.mipmap.ic_launcher, NotificationHelper.NOTIFI_ONGOING_SYNC);
        helper.showProgressNotifi(app, "Upload", "half", R.mipmap.ic_launcher, 100, 40, NotificationHelper.NOTIFI_ONGOING_PROGRESS);

        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Three entries mean the message notification's id differs from both ongoing ids, since a
        // reused id would replace one.
        assertEquals(3, nm.size());
        Notification running = nm.getNotification(NotificationHelper.NOTIFI_ONGOING_SYNC);
        assertEquals("Sync", running.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("running", running.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((running.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Notification progress = nm.getNotification(NotificationHelper.NOTIFI_ONGOING_PROGRESS);
        assertEquals("half", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The argument order is max then current, so 100, 40 must come back as EXTRA_PROGRESS_MAX
        // 100 and EXTRA_PROGRESS 40.
        assertEquals(40, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The message notification's id is not exposed, so every posted notification is scanned;
        // String.valueOf turns a missing title or text into "null" instead of throwing.
        boolean message = false;
        for (Notification n : nm.getAllNotifications()) {
            message |= "Sensor".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    && "found".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        assertTrue(message);

        helper.cancel(NotificationHelper.NOTIFI_ONGOING_SYNC);
        assertNull(nm.getNotification(NotificationHelper.NOTIFI_ONGOING_SYNC));
        // Cancelling one id leaves the other two, and cancelAll then empties the manager.
        assertEquals(2, nm.size());
        helper.cancelAll();
        assertEquals(0, nm.size());
    }
}
