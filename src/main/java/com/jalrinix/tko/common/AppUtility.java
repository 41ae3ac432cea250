/*
 * Static helpers shared across the app: hex and MD5 formatting, an email pattern check,
 * notification cancelling, one app-wide progress dialog and top-centred toasts. LoginActivity sets
 * applicationContext, and showToast, SessionManager.defaultManager and PushManager all need it.
 */
package com.jalrinix.tko.common;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppUtility {
    public static ProgressDialog dialogProgress;
    public static Context applicationContext;
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Returns null for a null or empty array. Each byte is masked to the range 0 to 255 and padded
     * to two lowercase digits, so byte 10 gives 0a and byte -1 gives ff.
     */
    public static String byteArrayToHexString(byte[] in) {
        if (in == null || in.length <= 0)
            return null;

        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < in.length; i++) {
            String hex = Integer.toHexString(0xFF & in[i]);
            if (hex.length() == 1)
                hex = '0' + hex;
            hexString.append(hex);
        }

        return hexString.toString();
    }

    /**
     * Returns null for null input or when MD5 is unavailable; otherwise returns the 32 hex
     * characters of the digest of the default-charset bytes.
     */
    public static String encryptMD5(String what) {
        if (what != null) {
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");

                md5.update(what.getBytes());
                byte[] digest = md5.digest();

                return byteArrayToHexString(digest);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    private static final String EMAIL_REGEXP =
            "^[a-zA-Z0-9]([\\w\\.-]*[a-zA-Z0-9])?@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$";

    /**
     * email must not be null, since matches is called on it directly.
     */
    public static boolean isValidEmailAddress(String email) {
        return email.matches(EMAIL_REGEXP);
    }

    /**
     * A non-numeric alarmId falls back to id 0, so notification 0 is cancelled instead.
     */
    public static void hideNotification(Context context, String alarmId) {
        int nId = 0;

        try {
            nId = Integer.valueOf(alarmId);
        } catch (NumberFormatException ne) {
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(nId);
    }

    public static void showLoadingIndicator(View view, String message) {
        // Dismisses any earlier dialog first, so only one dialog is tracked in the static field
        // for hideLoadingIndicator to close.
        AppUtility.hideLoadingIndicator();
        dialogProgress = ProgressDialog.show(view.getContext(), "Please wait..", message, true);
        dialogProgress.show();
    }

    public static void showLoadingIndicator(Context context, String message) {
        AppUtility.hideLoadingIndicator();
        dialogProgress = ProgressDialog.show(context, "Please wait..", message, true);
        dialogProgress.show();
    }

    public static void hideLoadingIndicator() {
        if (dialogProgress != null) {
            dialogProgress.dismiss();
            dialogProgress = null;
        }
    }

    public static void showToastLong(String toastMessage) {
        showToast(toastMessage, Toast.LENGTH_LONG);
    }

    public static void showToastShort(String toastMessage) {
        showToast(toastMessage, Toast.LENGTH_SHORT);
    }

    public static void showToast(String toastMessage, int duration) {
        Toast toast = Toast.makeText(applicationContext, toastMessage, duration);
        // Shown near the top centre, 10 pixels down, instead of at the default bottom position.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 10);
        toast.show();
    }
}
