/*
 * Logs the user in on a background thread and saves the resulting session. onPreExecute reads the
 * login URL, the password hash algorithm name and the cookie name prefix from resources.
 * doInBackground expects the username and password as its two arguments and calls authenticate,
 * which posts the login form and turns the returned cookies into a Session. On success
 * onPostExecute persists that Session and the username and finishes LoginActivity; otherwise the
 * activity stays open with an error toast.
 */
package com.lorvavo.im.wfreader.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.lorvavo.im.wfreader.LoginActivity;
import com.lorvavo.im.wfreader.dao.Session;
import com.pribelia.forum.forummiatanetvb.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class LoginAsync extends AsyncTask<String, String, Boolean> {
    private String username;
    private Session session;
    private LoginActivity activity;
    private String passwordCryptoAlgo;
    private String loginUrl;
    private ArrayList<String> cookieKeys;
    private String cookiePrefix;

    public LoginAsync(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity.showDialog(1);
        passwordCryptoAlgo = activity.getString(R.string.postPasswordCryptoAlgo);
        loginUrl = activity.getString(R.string.forum_url_http_full)
                +activity.getString(R.string.login_path);
        cookiePrefix = activity.getString(R.string.cookie_prefix);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Boolean isSuccess = null;

        // With fewer than two arguments this returns null rather than false; onPostExecute treats
        // both the same because it checks result != null first.
        if (params.length < 2) {
            return null;
        }

        username = params[0];
        // Order matters: authenticate checks only the first two keys, sessionhash and userid, to
        // decide success, while all three are copied into the Session.
        cookieKeys = new ArrayList<String>();
        cookieKeys.add(cookiePrefix + "sessionhash");
        cookieKeys.add(cookiePrefix + "userid");
        cookieKeys.add(cookiePrefix + "password");
        session = authenticate(loginUrl, passwordCryptoAlgo,username, params[1], cookieKeys);
        if (session == null) {
            isSuccess = false;
        } else {
            isSuccess = true;
        }
        return isSuccess;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        activity.showDialog(1);
        activity.dismissDialog(1);

        if (result != null && result) {
            Session.saveSessionToPreference(activity, session);
            saveUsernameToPref();
            Toast.makeText(activity, "Login successful", Toast.LENGTH_SHORT).show();
            activity.finish();
        } else {
            Toast.makeText(activity, "Login failed, please try again later", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Static, so it can run without an activity. Returns null whenever the request throws or the
     * required cookies are missing.
     */
    public static Session authenticate(String loginUrl, String passwordCryptoAlgo, String username, String password, ArrayList<String> cookieKeys) {
        Connection.Response res;
        Session session = null;
        HashMap<String, String> requestMap = new HashMap<String, String>();
        requestMap.put("vb_login_username", username);
        requestMap.put("cookieuser", "1");
        requestMap.put("securitytoken", "guest");
        requestMap.put("do", "login");
        // The password is sent only after Session.hashIt turns it into the vb_login_md5password
        // value with the configured algorithm name.
        requestMap.put("vb_login_md5password", Session.hashIt(password, passwordCryptoAlgo));

        try {
            res = Jsoup.connect(loginUrl)
                    .data(requestMap)
                    .timeout(10000)
                        .method(Connection.Method.POST).execute();

            // retry if there was no response
            if (res == null) {
                res = Jsoup.connect(loginUrl)
                        .data(requestMap)
                        .timeout(10000)
                        .method(Connection.Method.POST).execute();
            }

            // retry if there was no response
            if (res == null) {
                res = Jsoup.connect(loginUrl)
                        .data(requestMap)
                        .timeout(10000)
                        .method(Connection.Method.POST).execute();
            }

            // Success requires non-empty sessionhash and userid cookies. The password cookie may
            // be absent, in which case null is stored at index 2 of the values.
            if (res == null || res.cookie(cookieKeys.get(0)) == null ||
                    res.cookie(cookieKeys.get(0)).isEmpty() ||
                    res.cookie(cookieKeys.get(1)) == null ||
                    res.cookie(cookieKeys.get(1)).isEmpty()) {
                session = null;
                Log.i("MY", "user authenticate failed");
            } else {
                Log.i("MY", "user authenticate success");
                ArrayList<String> cookieValues = new ArrayList<String>();
                for(String key : cookieKeys) {
                    cookieValues.add(res.cookie(key));
                }
                Log.d("MY", "session cookies received: " + cookieKeys);
                session = new Session(cookieKeys, cookieValues);
            }
        } catch (Exception e) {
            Log.e("MY", e.toString());
        }
        return session;
    }

    /**
     * commit writes synchronously on the UI thread, storing the name under loggedInUsername in the
     * Session preferences file.
     */
    private void saveUsernameToPref() {
        SharedPreferences settings = activity.getSharedPreferences("Session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("loggedInUsername", username);
        editor.commit();
    }

}
