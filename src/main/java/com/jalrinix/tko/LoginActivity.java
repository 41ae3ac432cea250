/*
 * Shows the sign-in screen or, when a session is already stored, goes straight to WebViewActivity.
 * On sign-in it checks the two fields and posts them through ApiManager. When the JSON reply holds
 * the expected keys, it stores the email, token and redirect URL in SessionManager and then opens
 * WebViewActivity. In both paths, push registration starts only after the login flag is set,
 * because PushManager checks that flag. The activity then finishes, so Back does not return here.
 */
package com.jalrinix.tko;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalrinix.tko.common.ApiManager;
import com.jalrinix.tko.common.AppUtility;
import com.jalrinix.tko.common.PushManager;

import org.json.JSONObject;

public class LoginActivity extends Activity {
    private EditText edtEmail, edtPassword;
    private Button btnLogin;
    private LinearLayout lytAlert;
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any use of SessionManager.defaultManager, PushManager or
        // AppUtility.showToast, because those read this static context.
        AppUtility.applicationContext = this.getApplicationContext();
        setContentView(R.layout.activity_login);

        sessionManager = new SessionManager(this);
        // Only SessionManager.setEmail writes this flag, so it stays true from a successful
        // sign-in until Logout clears the preferences.
        if (sessionManager.isLogin()) {
            Intent i = new Intent(LoginActivity.this, WebViewActivity.class);
            startActivity(i);

            PushManager.checkAndSubmitPushInfo();
            this.finish();
        } else
            setLayout();
    }

    private void setLayout() {
        edtEmail = findViewById(R.id.edt_email);
        edtPassword = findViewById(R.id.edt_password);
        btnLogin = findViewById(R.id.btn_login);
        lytAlert = findViewById(R.id.lytAlert);

        // The getters return an empty string when nothing is stored, so a first launch shows blank
        // fields.
        edtEmail.setText(sessionManager.getEmail());
        edtPassword.setText(sessionManager.getPassword());

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both checks use trimmed text, so whitespace-only input counts as empty, and the
                // same trimmed values are what get sent.
                if (edtEmail.getText().toString().trim().length() == 0)
                    Toast.makeText(LoginActivity.this, "Please enter Email", Toast.LENGTH_SHORT).show();
                else if (edtPassword.getText().toString().trim().length() == 0)
                    Toast.makeText(LoginActivity.this, "Please enter Password", Toast.LENGTH_SHORT).show();
                else {
                    // The callback hides this again as its first step, whichever way the request
                    // ends.
                    AppUtility.showLoadingIndicator(edtEmail, "");
                    ApiManager.sharedInstance().signInWithEmail(edtEmail.getText().toString().trim(), edtPassword.getText().toString().trim(),
                            new ApiManager.CompletionCallback() {
                                @Override
                                public void didFinished(boolean status, Object data) {
                                    // Runs on the main thread, because ApiManager delivers results
                                    // from AsyncTask.onPostExecute.
                                    AppUtility.hideLoadingIndicator();
                                    if (status) {
                                        try {
                                            JSONObject result = (JSONObject) data;
                                            String token = result.getString("auth_token");
                                            String email = result.getString("email");
                                            // The value is thrown away, but getString still throws
                                            // when the key is absent, so a reply without account
                                            // is treated as a failed login.
                                            result.getString("account");
                                            String uri = result.getString("redirect_to");

                                            SessionManager sessionManager = new SessionManager(LoginActivity.this);
                                            // Order matters: setEmail also sets the login flag,
                                            // and each setter commits before returning, so
                                            // PushManager sees the session when it is called
                                            // below.
                                            sessionManager.setEmail(email);
                                            sessionManager.setToken(token);
                                            sessionManager.setUrl(uri);

                                            Intent i = new Intent(LoginActivity.this, WebViewActivity.class);
                                            startActivity(i);

                                            PushManager.checkAndSubmitPushInfo();
                                            LoginActivity.this.finish();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Toast.makeText(LoginActivity.this,getResources().getString(R.string.invalid_email_password), Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        // Status is false for network errors and unparsable bodies
                                        // alike, so those also show the invalid-credentials text.
                                        Toast.makeText(LoginActivity.this,getResources().getString(R.string.invalid_email_password), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                }
            }
        });
    }
}
