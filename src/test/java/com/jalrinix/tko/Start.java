package com.jalrinix.tko;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalrinix.tko.common.PushManager;
import com.jalrinix.tko.model.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host, Robolectric, against the backend at -Dbackend, signs in with -Demail and
 * -Dpassword when they are given, and prints what the screen shows. Not part of the plain test run:
 * mvn -q test -Dtest=Start -Dbackend=http://127.0.0.1:8080/ -Demail=ann@example.com -Dpassword=secret
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Config.BASE_URL = System.getProperty("backend", Config.BASE_URL);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        Activity login = System.getProperty("email") == null ? Host.launch()
                : Host.signIn(System.getProperty("email"), System.getProperty("password", ""));
        Host.settle();
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(login).getNextStartedActivity();
        if (next == null) {
            System.out.println(login.getClass().getSimpleName() + ": email [" + ((TextView) login.findViewById(R.id.edt_email)).getText()
                    + "], password [" + ((TextView) login.findViewById(R.id.edt_password)).getText()
                    + "], button [" + ((TextView) login.findViewById(R.id.btn_login)).getText() + "]");
            return;
        }
        Activity web = Host.open(next);
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println(web.getClass().getSimpleName() + ": WebView loaded " + shadowOf(view).getLastLoadedUrl());
        System.out.println("Push token: " + PushManager.GCMToken);
    }
}
