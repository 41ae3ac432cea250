/*
 * Keeps the login session in the private SharedPreferences file TKOAPP: email, password, auth
 * token, redirect URL and a login flag. Getters return an empty string or false when a key is
 * absent, and each setter commits synchronously. defaultManager lazily creates one shared instance
 * bound to AppUtility.applicationContext, which must be set before its first call.
 */
package com.jalrinix.tko;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalrinix.tko.common.AppUtility;

public class SessionManager {
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    Context _context;
    int PRIVATE_MODE = 0;
    private static final String IS_LOGIN = "islogin";
    public static final String PREF_NAME = "TKOAPP";
    private static SessionManager sessionInstance = null;

    public SessionManager(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME,PRIVATE_MODE);
        editor = pref.edit();
    }
    public static SessionManager defaultManager() {
        if (sessionInstance == null) {
            sessionInstance = new SessionManager(AppUtility.applicationContext);
        }
        return sessionInstance;
    }

    public void setEmail(String email) {
        // Storing an email is what marks the user as logged in; no other method here sets this
        // flag.
        editor.putBoolean(IS_LOGIN, true);
        editor.putString("email", email);
        editor.commit();
    }
    public String getEmail(){
        return pref.getString("email","");
    }
    public String getToken() {
        return pref.getString("token","");
    }
    public void setToken(String token) {
        editor.putString("token", token);
        editor.commit();
    }

    public String getUrl() {
        return pref.getString("url", "");
    }

    public void setUrl(String url) {
        editor.putString("url", url);
        editor.commit();
    }

    public String getPassword(){
        return pref.getString("password", "");
    }
    public void setPassword(String pass){
        editor.putString("password", pass);
        editor.commit();

    }
    public boolean isLogin() {
            return pref.getBoolean(IS_LOGIN, false);
    }
    public void Logout() {
        // Removes every key, including email and password, so the login form is blank afterwards
        // and isLogin returns false.
        editor.clear();
        editor.commit();
    }
}
