/*
 * Sends form-encoded requests to Config.BASE_URL plus an endpoint path and hands the parsed JSON
 * reply to a CompletionCallback. doPost and doGet send the request off the main thread in an
 * AsyncTask, then parse the body on the main thread and call back with (true, JSONObject) or
 * (false, null). The HTTP status code is never looked at, so any JSON-object body counts as
 * success. signInWithEmail and uploadPushToken wrap doPost, record the outcome in
 * mConnectionStatus and forward the result. POST requests carry the stored token and email as
 * headers whenever SessionManager reports a login.
 */
package com.jalrinix.tko.common;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.jalrinix.tko.R;
import com.jalrinix.tko.SessionManager;
import com.jalrinix.tko.model.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiManager {
    private String responseString;

    /**
     * Created lazily by sharedInstance; the private constructor keeps other classes from making
     * more instances.
     */
    private static ApiManager apiClientInstance = null;
    /**
     * Reset to null at the start of each request and after showErrorMessage displays it, so a
     * given message is shown at most once.
     */
    private static String serverError = null;
    public static int mDistance = 4;
    public static final double[] gDistanceArr = {0.037879, 0.5, 2.5, 5.0, 10.0};
    /**
     * Holds the outcome of the last sign-in or push-token upload: true when a JSON object reply
     * was parsed, false otherwise.
     */
    public static boolean mConnectionStatus = true;

    private ApiManager() {
    }

    public static ApiManager sharedInstance() {
        if (apiClientInstance == null)
            apiClientInstance = new ApiManager();

        return apiClientInstance;
    }

    /**
     * Does nothing while serverError is null. The context must be able to host a dialog, such as
     * an Activity.
     */
    public static void showErrorMessage(Context context) {
        if (serverError != null) {
            new AlertDialog.Builder(context)
                    .setTitle("Contoso")
                    .setMessage(serverError)
                    .setIcon(R.mipmap.ic_launcher)
                    .setNeutralButton("Ok", null)
                    .show();

            serverError = null;
        }
    }

    private void setResponse(String res){
        responseString = res;
    }
    private String getResponse(){
        return responseString;
    }
    // Requests are currently sent unsigned.
    private void signRequest(List<NameValuePair> params) {
    }

    /**
     * Hashes the bytes of s in the platform default charset and returns the 16-byte digest as 32
     * lowercase hex characters; returns an empty string if MD5 is unavailable.
     */
    public String md5(String s) {
        String digest = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(s.getBytes());

            byte[] messageDigest = md.digest();

            digest = AppUtility.byteArrayToHexString(messageDigest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return digest;
    }

    /**
     * Returns false at once; the real result arrives later through onDidFinished on the main
     * thread. AsyncTask.execute must be called from the main thread.
     */
    private boolean doPost(String apiName, List<NameValuePair> params, CompletionCallback onDidFinished) {
        signRequest(params);
        serverError = null;
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            CompletionCallback callback;
            String sResponse = "";

            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the calling thread before the background work, so callback
                // is set before onPostExecute can use it.
                callback = onDidFinished;
            }

            @Override
            protected Void doInBackground(Void... arg0) {
                String sUrl = Config.BASE_URL + apiName;

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost postRequest = new HttpPost(sUrl);
                UrlEncodedFormEntity entity = null;
                // Session values are read when the request is built in the background, not when
                // doPost is called.
                if(SessionManager.defaultManager().isLogin()) {
                    postRequest.addHeader("X-AUTH-TOKEN", SessionManager.defaultManager().getToken());
                    postRequest.addHeader("X-USER-EMAIL", SessionManager.defaultManager().getEmail());
                }
                if (params != null) {
                    try {
                        // If UTF-8 encoding fails, the exception is swallowed and the request goes
                        // out with no body.
                        entity = new UrlEncodedFormEntity(params, "UTF-8");
                    } catch (UnsupportedEncodingException uee) {
                    }
                }
                try {
                    if (entity != null) postRequest.setEntity(entity);
                    HttpResponse response = httpClient.execute(postRequest);
                    HttpEntity iEntity = response.getEntity();
                    // A response without an entity leaves sResponse as an empty string, which
                    // fails JSON parsing below and is reported as failure.
                    if (iEntity != null)
                        sResponse = EntityUtils.toString(iEntity);
                } catch (IOException e) {
                    // Network errors also end as an empty body, so the callback cannot tell them
                    // apart from an unparsable reply.
                    sResponse = "";
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                try {
                    // Only a top-level JSON object is accepted; a JSON array or a plain-text body
                    // throws and yields (false, null).
                    JSONObject json = new JSONObject(sResponse);

                    callback.didFinished(true, json);

                } catch (JSONException e) {
                    e.printStackTrace();

                    callback.didFinished(false, null);
                }catch (Exception e) {
                    e.printStackTrace();

                    callback.didFinished(false, null);
                }

            }
        };

        asyncTask.execute();

        return false;
    }

    /**
     * Same flow as doPost, but the parameters go into the query string and no session headers are
     * sent.
     */
    private boolean doGet(String apiName, List<NameValuePair> params, final CompletionCallback onDidFinished) {
        serverError = null;
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            CompletionCallback callback;
            String sResponse = "";

            @Override
            protected void onPreExecute() {
                callback = onDidFinished;
            }

            @Override
            protected Void doInBackground(Void... arg0) {

                signRequest(params);
                // encodeParams returns an empty string for null params, which leaves the bare
                // endpoint URL.
                String sUrl = Config.BASE_URL + apiName + encodeParams(params);

                HttpClient httpClient = new DefaultHttpClient();
                HttpGet getRequest = new HttpGet(sUrl);

                try {
                    HttpResponse response = httpClient.execute(getRequest);
                    HttpEntity iEntity = response.getEntity();
                    if (iEntity != null)
                        sResponse = EntityUtils.toString(iEntity);
                } catch (IOException e) {
                    sResponse = "";
                    e.printStackTrace();
                }


                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                try {
                    JSONObject json = new JSONObject(sResponse);

                    callback.didFinished(true, json);

                } catch (JSONException e) {
                    e.printStackTrace();

                    callback.didFinished(false, null);
                }catch (Exception e) {
                    e.printStackTrace();

                    callback.didFinished(false, null);
                }

            }
        };

        asyncTask.execute();

        return false;
    }

    /**
     * Builds a query string that starts with a question mark and joins pairs with ampersands.
     * Names are appended as given, and only values are URL-encoded as UTF-8. Example: the pairs
     * (q, "a b") and (n, null) give ?q=a+b&n=null, because URLEncoder turns a space into a plus
     * sign and a null value becomes the text null.
     */
    private String encodeParams(List<NameValuePair> params) {
        if (params == null) return "";

        StringBuffer paramBuffer = new StringBuffer();
        boolean first = true;

        for (NameValuePair param: params) {
            paramBuffer.append(first ? "?" : "&");
            paramBuffer.append(param.getName());
            paramBuffer.append("=");
            String value = param.getValue();

            if (value == null)
                value = "null";
            else {
                try {
                    value = URLEncoder.encode(value,"UTF-8");
                } catch (UnsupportedEncodingException uee) {}
            }
            paramBuffer.append(value);

            first = false;
        }

        return paramBuffer.toString();
    }

    /**
     * readLine strips line breaks, so a multi-line body is joined into one line, and bytes are
     * decoded with the platform default charset. The text is also kept in responseString.
     */
    private String getResponseFromInputStream(InputStream is) throws IOException {
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        StringBuffer responseBuff = new StringBuffer();
        String line;

        while ((line = rd.readLine()) != null)
            responseBuff.append(line);

        setResponse(responseBuff.toString());
        return getResponse();
    }

    /**
     * Unlike doPost and doGet, this sends the request on the calling thread and blocks until it
     * finishes, so Android rejects it on the main thread. It returns true whenever the response
     * has a body, whatever its status code.
     */
    private boolean doDelete(String apiName, List<NameValuePair> params) {
        serverError = null;
        String sUrl = Config.BASE_URL + apiName + encodeParams(params);
        boolean returnVal = false;

        HttpClient httpClient = new DefaultHttpClient();
        HttpDelete getRequest = new HttpDelete(sUrl);

        try {
            HttpResponse response = httpClient.execute(getRequest);
            HttpEntity iEntity = response.getEntity();
            if (iEntity != null) {
                getResponseFromInputStream(iEntity.getContent());
                returnVal = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return returnVal;
    }

    /**
     * Posts the credentials as user_login[email] and user_login[password]. The callback gets the
     * raw JSON reply, from which LoginActivity reads auth_token, email, account and redirect_to.
     */
    public void signInWithEmail(String email, String password, final CompletionCallback completionCallback) {
        String functionCode = "api/users/sign_in";
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();

        paramList.add(new BasicNameValuePair("user_login[email]", email));
        paramList.add(new BasicNameValuePair("user_login[password]", password));


        doPost(functionCode, paramList, new ApiManager.CompletionCallback() {
            @Override
            public void didFinished(boolean status, Object data) {
                if (status) {
                    mConnectionStatus = true;
                    try {
                        JSONObject result = (JSONObject) data;
                        completionCallback.didFinished(true, result);
                    } catch (Exception e) {
                        completionCallback.didFinished(false, null);
                    }
                } else {
                    mConnectionStatus = false;
                    completionCallback.didFinished(status, null);
                }
            }
        });
    }

    /**
     * Registers this device for push with its id, its token and the fixed device type tko_android.
     * Because it goes through doPost, the session headers are attached when a login is stored.
     */
    public void uploadPushToken(String device_id, String push_token, final CompletionCallback completionCallback) {
        String functionCode = "api/v1/devices";
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();

        paramList.add(new BasicNameValuePair("device[device_id]", device_id));
        paramList.add(new BasicNameValuePair("device[push_token]", push_token));
        paramList.add(new BasicNameValuePair("device[device_type]", "tko_android"));


        doPost(functionCode, paramList, new ApiManager.CompletionCallback() {
            @Override
            public void didFinished(boolean status, Object data) {
                if (status) {
                    mConnectionStatus = true;
                    try {
                        JSONObject result = (JSONObject) data;
                        completionCallback.didFinished(true, result);
                    } catch (Exception e) {
                        completionCallback.didFinished(false, null);
                    }
                } else {
                    mConnectionStatus = false;
                    completionCallback.didFinished(status, null);
                }
            }
        });
    }

    /**
     * status is true only when the body parsed as a JSON object, which is then passed as data;
     * otherwise data is null.
     */
    public interface CompletionCallback {
        void didFinished(boolean status, Object data);
    }
}
