/*
 * Runs the app's sign-in flow end to end under Robolectric against a real Backend server on a
 * loopback port. setUp clears static state that outlives a test, fixes the device id, starts a
 * Backend holding one account and points Config.BASE_URL at it, and tearDown stops that server.
 * Each test drives the launcher activity through Host, then calls Host.settle so background tasks
 * and main-looper work finish before asserting.
 */
package com.jalrinix.tko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.iid.InstanceID;
import com.jalrinix.tko.common.AppUtility;
import com.jalrinix.tko.common.PushManager;
import com.jalrinix.tko.model.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final String EMAIL = "ann@example.com", PASSWORD = "secret";
    private Context context;
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Nulls SessionManager's private static sessionInstance by reflection so a value left
        // there by an earlier test in the same JVM cannot carry over.
        Field session = SessionManager.class.getDeclaredField("sessionInstance");
        session.setAccessible(true);
        session.set(null, null);
        PushManager.GCMToken = null;
        // The Android id becomes the device_id the app posts, which is why assertDeviceKept looks
        // up "device-1" in backend.devices.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Port 0 lets the system pick a free port; url() reports the one actually bound.
        backend = new Backend(0);
        backend.addAccount(EMAIL, PASSWORD, "Acme");
        Config.BASE_URL = backend.url();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Starts and at once stops a server, so the URL returned names a loopback port with no
     * listener and requests to it fail to connect.
     */
    private String unreachableUrl() throws Exception {
        Backend gone = new Backend(0);
        gone.stop();
        return gone.url();
    }

    private void assertOpensWebApp(Activity login) {
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    /**
     * The expected push token is fetched again from InstanceID, which here gives the same token
     * for the same app instance and sender id, so it matches what the app posted.
     */
    private void assertDeviceKept() throws Exception {
        Map<String, String> device = backend.devices.get("device-1");
        assertEquals(EMAIL, device.get("email"));
        assertEquals("tko_android", device.get("device_type"));
        assertEquals(InstanceID.getInstance(context).getToken(Config.GCM_SENDER_ID, "GCM", null), device.get("push_token"));
    }

    @Test
    public void launcherShowsFormFilledFromSavedSession() throws Exception {
        // Seeds a saved session without signing in: the email goes straight into the prefs file
        // while the password goes through setPassword.
        context.getSharedPreferences(SessionManager.PREF_NAME, 0).edit().putString("email", EMAIL).commit();
        new SessionManager(context).setPassword(PASSWORD);

        Activity login = Host.launch();

        assertTrue(login instanceof LoginActivity);
        assertEquals(EMAIL, ((EditText) login.findViewById(R.id.edt_email)).getText().toString());
        assertEquals(PASSWORD, ((EditText) login.findViewById(R.id.edt_password)).getText().toString());
        assertFalse(((Button) login.findViewById(R.id.btn_login)).getText().toString().isEmpty());
        assertTrue(login.findViewById(R.id.lytAlert).isShown());
    }

    @Test
    public void emptyFieldsAreRefusedAndNothingIsSent() throws Exception {
        // An email of one space is refused like an empty one, before any request.
        Activity login = Host.signIn(" ", PASSWORD);
        assertEquals("Please enter Email", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.edt_email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.edt_password)).setText("");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("Please enter Password", ShadowToast.getTextOfLatestToast());

        // Settling gives any stray request time to run; backend.tokens gains an entry only on a
        // successful sign-in, so it must stay empty.
        Host.settle();
        assertNull(AppUtility.dialogProgress);
        assertTrue(backend.tokens.isEmpty());
    }

    @Test
    public void signInSavesSessionOpensWebAppAndRegistersPush() throws Exception {
        Activity login = Host.signIn(EMAIL, PASSWORD);
        assertTrue(AppUtility.dialogProgress.isShowing());

        Host.settle();

        assertNull(AppUtility.dialogProgress);
        SessionManager session = new SessionManager(context);
        assertTrue(session.isLogin());
        assertEquals(EMAIL, session.getEmail());
        assertFalse(context.getSharedPreferences(SessionManager.PREF_NAME, 0).getAll().containsValue(PASSWORD));
        // The backend makes a new UUID token on each sign-in, so a match proves the session holds
        // this response's token.
        assertEquals(backend.tokens.get(EMAIL), session.getToken());
        assertEquals(backend.url() + "app", session.getUrl());
        assertOpensWebApp(login);
        assertDeviceKept();
    }

    @Test
    public void refusedOrUnreachableSignInToastsAndSavesNothing() throws Exception {
        String invalid = context.getString(R.string.invalid_email_password);
        Activity login = Host.signIn(EMAIL, "wrong");
        Host.settle();
        assertEquals(invalid, ShadowToast.getTextOfLatestToast());

        // The same invalid-credentials toast must appear when the server cannot be reached at all;
        // toasts are reset first so the first attempt's toast cannot satisfy the check.
        Config.BASE_URL = unreachableUrl();
        ShadowToast.reset();
        ((EditText) login.findViewById(R.id.edt_password)).setText(PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        Host.settle();
        assertEquals(invalid, ShadowToast.getTextOfLatestToast());

        assertFalse(new SessionManager(context).isLogin());
        assertEquals("", new SessionManager(context).getToken());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void savedSessionStartsWebAppAndRetriesFailedPushUpload() throws Exception {
        Host.signIn(EMAIL, PASSWORD);
        Host.settle();
        // After a good sign-in, forget the kept device and the cached push token and cut the
        // backend off, so the next launch's push upload fails.
        backend.devices.clear();
        PushManager.GCMToken = null;
        Config.BASE_URL = unreachableUrl();

        Activity login = Host.launch();
        assertOpensWebApp(login);
        Host.settle();
        assertTrue(backend.devices.isEmpty());

        Config.BASE_URL = backend.url();
        // idleFor advances Robolectric's clock, not real time: after 29 s no retry has reached the
        // restored backend, and one more second, 30 s in all, triggers the upload that
        // assertDeviceKept then finds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        Host.settle();
        assertTrue(backend.devices.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.settle();
        assertDeviceKept();
    }

    @Test
    public void logoutThenStartShowsEmptyForm() throws Exception {
        Host.signIn(EMAIL, PASSWORD);
        Host.settle();

        new SessionManager(context).Logout();
        Activity login = Host.launch();

        assertFalse(login.isFinishing());
        assertEquals("", ((EditText) login.findViewById(R.id.edt_email)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.edt_password)).getText().toString());
    }

    @Test
    public void webAppScreenLoadsSessionUrl() {
        new SessionManager(context).setUrl(backend.url() + "app");

        Activity web = Robolectric.buildActivity(WebViewActivity.class).setup().get();

        // setContentView made the WebView the first child of android.R.id.content; its shadow
        // records the last URL it was asked to load.
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(backend.url() + "app", shadowOf(view).getLastLoadedUrl());
    }
}
