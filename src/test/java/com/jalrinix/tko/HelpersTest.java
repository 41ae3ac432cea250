/*
 * Checks the static helpers of ApiManager and AppUtility under Robolectric: MD5 and hex encoding,
 * the email rule, and the error dialog, toast, loading indicator and notification cancelling,
 * which need a started Activity.
 */
package com.jalrinix.tko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.Gravity;

import com.jalrinix.tko.common.ApiManager;
import com.jalrinix.tko.common.AppUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void digestsAndEmailRule() {
        // Both digest helpers give the same lowercase hex MD5.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", ApiManager.sharedInstance().md5("a"));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", AppUtility.encryptMD5("a"));
        assertNull(AppUtility.encryptMD5(null));
        // Each byte becomes two lowercase hex digits, negatives as their unsigned value: 0, -1 and
        // 10 give 00, ff and 0a.
        assertEquals("00ff0a", AppUtility.byteArrayToHexString(new byte[]{0, -1, 10}));
        // An empty array gives null, not an empty string.
        assertNull(AppUtility.byteArrayToHexString(new byte[0]));
        assertTrue(AppUtility.isValidEmailAddress("ann.lee@mail.example.com"));
        // The domain needs a dot, and a leading hyphen is refused.
        assertFalse(AppUtility.isValidEmailAddress("ann@example"));
        assertFalse(AppUtility.isValidEmailAddress("-ann@example.com"));
    }

    @Test
    public void toastsIndicatorNotificationAndErrorDialog() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set here because showToastLong below takes no context of its own.
        AppUtility.applicationContext = activity.getApplicationContext();

        ApiManager.showErrorMessage(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Once the private static serverError is set by reflection, the dialog shows it, and
        // showing clears it to null.
        Field serverError = ApiManager.class.getDeclaredField("serverError");
        serverError.setAccessible(true);
        serverError.set(null, "Server is down");
        ApiManager.showErrorMessage(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Server is down", shadowOf(dialog).getMessage().toString());
        assertNull(serverError.get(null));

        AppUtility.showToastLong("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ShadowToast.getLatestToast().getGravity());

        AppUtility.showLoadingIndicator(activity, "");
        assertTrue(AppUtility.dialogProgress.isShowing());
        AppUtility.hideLoadingIndicator();
        // Hiding also nulls the static dialogProgress, which AppTest's assertNull checks rely on.
        assertNull(AppUtility.dialogProgress);

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(7, new Notification());
        notifications.notify(0, new Notification());
        // After a numeric and a non-numeric tag neither notification remains, and "alarm" does not
        // throw.
        AppUtility.hideNotification(activity, "7");
        AppUtility.hideNotification(activity, "alarm");
        assertEquals(0, shadowOf(notifications).size());
    }
}
