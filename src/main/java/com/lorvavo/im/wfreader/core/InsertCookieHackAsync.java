package com.lorvavo.im.wfreader.core;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.lorvavo.im.wfreader.dao.Session;
import com.pribelia.forum.forummiatanetvb.R;

// copies the cookies of the saved app login session into the webview cookie store,
// so that forum pages in webviews are shown as a logged in user
public class InsertCookieHackAsync extends AsyncTask<String, String, String> {
    private Activity activity;
    private CookieManager cm;
    private String domain;

    public InsertCookieHackAsync(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        Log.i("MY", "START cookie transfer from app to vebview");
        CookieSyncManager.createInstance(activity);
        cm = CookieManager.getInstance();
        cm.removeSessionCookie(); // remove session cookies set via webview
        domain = activity.getString(R.string.forum_url_http_full).replace("http://", "");
        super.onPreExecute();
    }


    @Override
    protected String doInBackground(String... param) {
        SystemClock.sleep(1000); // short delay before setting cookies
        Session session = Session.getSessionFromPreference(activity);
        if (session != null) {
            // Keys and values are parallel lists paired by index, so both must have the same
            // length.
            for (int i = 0; i < session.cookieKeys.size(); i++) {
                cm.setCookie(domain, session.cookieKeys.get(i) + "=" + session.cookieValues.get(i));
            }
            CookieSyncManager.getInstance().sync();
        }
        Log.i("MY", "END cookie transfer from app to vebview");
        return "";
    }
}
