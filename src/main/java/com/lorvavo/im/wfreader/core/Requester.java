/*
 * Wraps one URL and user agent and sends jsoup requests with a 10-second timeout and a no-cache
 * header. The session's cookies are attached by index from its parallel key and value lists. get
 * tries the download up to three times, pausing 200 ms between tries, and returns null only if all
 * tries fail; post sends a form once. Both buffer the whole body with readFully and swallow
 * exceptions, reporting failure as a null response.
 */
package com.lorvavo.im.wfreader.core;

import android.util.Log;

import com.lorvavo.im.wfreader.dao.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

// class to handle jsoup request parameters
public class Requester {
    private final int pauseBetweenTry = 200;
    private final int timeout = 10000;
    private String url;
    private String ua;

    public Requester(String url, String ua) {
        this.url = url;
        this.ua = ua;
    }

    private Connection.Response download(Boolean log, Session session, HashMap<String, String> requestMap) {
        if (session == null) { // no session: request without cookies
            session = new Session(new ArrayList<String>(), new ArrayList<String>());
        }

        Connection.Response res = null;
        if (requestMap == null) { // pure get request
            requestMap = new HashMap<String, String>();
        }

        try {
            Connection con = Jsoup.connect(url).followRedirects(true).timeout(timeout).userAgent(ua).data(requestMap).header("Cache-Control", "no-cache");
            for(int i = 0; i < session.cookieKeys.size(); i++) {
                con = con.cookie(session.cookieKeys.get(i), session.cookieValues.get(i));
            }
            res = con.execute().readFully(); // buffered, so that the response can be parsed more than once
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("MY", e.toString());
        }

        if (res != null) {
            Log.i("MY", "request status code: " + res.statusCode());
        } else {
            Log.i("MY", "can't get request status code because response is null");
        }
        return res;
    }

    public Connection.Response post(Session session, Map<String, String> postMap, Boolean followRedirect) {
        Connection.Response res = null;
        try {
            Connection con = Jsoup.connect(url).data(postMap).followRedirects(followRedirect).timeout(timeout)
                    .userAgent(ua).header("Cache-Control", "no-cache").method(Connection.Method.POST);
            for(int i = 0; i < session.cookieKeys.size(); i++) {
                con = con.cookie(session.cookieKeys.get(i), session.cookieValues.get(i));
            }
            res = con.execute().readFully(); // buffered, so that the response can be parsed more than once

            String mapToString = "";
            for (String key: postMap.keySet()) {
                mapToString += "&" + key;
            }
            Log.i("MY", "POST: url=" + url + "; parameters=" + mapToString);
        } catch (Exception e) {
            Log.e("MY", e.toString());
        }
        return res;
    }

    public Connection.Response get(Session session, HashMap<String, String> requestMap) {
        // The worst case takes three timeouts plus two 200 ms pauses, about 30.4 seconds.
        Connection.Response doc = download(false, session, requestMap);
        if (doc == null) {
            pause(pauseBetweenTry);
            doc = download(false, session, requestMap);
        }
        if (doc == null) {
            pause(pauseBetweenTry);
            doc = download(true, session, requestMap);
        }
        return doc;
    }
    /**
     * Blocks the calling thread, so get must run off the UI thread.
     */
    public void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }
}
