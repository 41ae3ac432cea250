/*
 * Gets a push token and uploads it with the device id, but only while a session is stored. The
 * token is cached in the static GCMToken, so later calls skip fetching and go straight to
 * registerPush. Fetching the token blocks, so it runs in an AsyncTask, and registerPush then runs
 * on the main thread. A failed upload schedules itself again after a delay.
 */
package com.jalrinix.tko.common;

import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.jalrinix.tko.SessionManager;
import com.jalrinix.tko.model.Config;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class PushManager {
    public static String GCMToken;
    public static String TAG = "PushManager";

    public static void checkAndSubmitPushInfo() {
        if (SessionManager.defaultManager().isLogin()) {
            if (GCMToken != null) {
                registerPush();
            } else {
                AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
                    @Override
                    protected String doInBackground(String... params) {
                        String gcmRegId = null;
                        try {
                            InstanceID instanceID = InstanceID.getInstance(AppUtility.applicationContext);
                            // An IOException leaves GCMToken null, so nothing is uploaded until
                            // checkAndSubmitPushInfo is called again.
                            GCMToken = instanceID.getToken(Config.GCM_SENDER_ID, "GCM", null);
                            gcmRegId = GCMToken;
                        } catch (IOException e) {
                            Log.w(TAG, e);
                        }

                        return gcmRegId;
                    }

                    @Override
                    protected void onPostExecute(String gcmRegId) {
                        if (GCMToken != null)
                            registerPush();
                    }
                };

                task.execute();
            }
        }
    }

    public static void registerPush() {
        // Checked again because a retry can fire after Logout; once the user is logged out, the
        // retry chain stops here.
        if (SessionManager.defaultManager().isLogin() && (GCMToken != null)) {

            // ANDROID_ID from the secure settings serves as the device id sent to the server.
            final String uniqueDeviceId = Settings.Secure.getString(AppUtility.applicationContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            ApiManager.sharedInstance().uploadPushToken(uniqueDeviceId, GCMToken, new ApiManager.CompletionCallback() {
                @Override
                public void didFinished(boolean status, Object data) {
                    if (!status) {
                        // Retry the upload after 30 seconds
                        Handler handler = new Handler();
                        // The Handler is created on the main thread, where this callback runs, so
                        // the retry also runs there.
                        Runnable runnable = new Runnable() {
                            public void run() {
                                registerPush();
                            }
                        };
                        // Each failure posts another attempt with no count limit, so retries
                        // repeat until an upload succeeds or the session is cleared.
                        handler.postDelayed(runnable, 1000 * 30);
                    }
                }
            });
        }

    }
}
