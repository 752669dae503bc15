/*
 * Posts a new thread to the forum and, on success, opens the resulting topic. onPreExecute runs on
 * the UI thread and shows dialog 1. It gathers what the background step needs: the saved session,
 * the security token from the topicPostProperties preferences, the user agent, the signature flag
 * and the promo text. It then passes itself and the session to AsyncHelper.isLoggedInToUsePost.
 * doInBackground builds the postthread form and posts it, and onPostExecute starts TopicActivity
 * when AsyncHelper reports success.
 */
package com.lorvavo.im.wfreader.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.lorvavo.im.wfreader.TopicActivity;
import com.lorvavo.im.wfreader.dao.Session;
import com.lorvavo.im.wfreader.util.AsyncHelper;
import com.lorvavo.im.wfreader.util.Util;
import com.pribelia.forum.forummiatanetvb.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.nodes.Document;

// inserting a new topic, i.e. starting a new thread on the forum
public class InsertTopicAsync extends AsyncTask<String, String, Connection.Response> {

    private Activity activity;
    private String title;
    private String body;
    private Document doc;
    private String docString;
    private Session session;
    private String signatureEnabled;
    private String securitytoken;
    private String ua;
    private String promoText;
    private boolean promoEnabled;

    public InsertTopicAsync(Activity activity, String title, String body) {
        this.activity = activity;
        this.title = title;
        this.body = body;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity.showDialog(1);
        session = Session.getSessionFromPreference(activity);
        promoEnabled = Boolean.parseBoolean(activity.getString(R.string.promo_in_post_end_enabled));
        signatureEnabled = activity.getString(R.string.siganture_enabled);
        SharedPreferences prefs = activity.getSharedPreferences("topicPostProperties", Context.MODE_PRIVATE);
        securitytoken = prefs.getString("securitytoken", "");
        ua = activity.getString(R.string.user_agent_string);
        promoText = Util.getObfuscatedPromoSignature(activity);
        AsyncHelper.isLoggedInToUsePost(activity, this, session);
    }

    @Override
    protected Connection.Response doInBackground(String... arg0) {
        Connection.Response res = null;
        // The first argument is the forum path or URL to post to. With no arguments nothing is
        // sent and null reaches onPostExecute.
        if (arg0 != null && arg0.length != 0) {
            String threadUrl = arg0[0];
            if (promoEnabled) {
                // The promo text is appended to the body itself, so it becomes part of the posted
                // message.
                body += promoText;
            }
            Map<String, String> datamap = new HashMap<String, String>();

            datamap.put("securitytoken", securitytoken);
            datamap.put("subject", title);
            datamap.put("do", "postthread");
            datamap.put("message", body);
            datamap.put("signature", signatureEnabled);
            datamap.put("parseurl", "1");

            String insertUrl = Util.addForumFullUrlStartIfNeeded(threadUrl, activity);

            try {
                Requester requester = new Requester(insertUrl, ua);
                // Redirects are followed, so res.url() later holds the page the forum redirected
                // to after posting, and that is the URL handed to TopicActivity.
                res = requester.post(session, datamap, true);
            } catch (Exception e) {
                Log.e("MY", e.toString());
            }

            if (res != null) {
                try {
                    doc = res.parse();
                    docString = doc.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    @Override
    protected void onPostExecute(Connection.Response res) {
        activity.showDialog(1);
        activity.dismissDialog(1);
        Boolean lastRequestPosted = AsyncHelper.isPostResponseSuccess(activity, res, true);
        Log.i("MY", "make new thread 100% success: " + lastRequestPosted);
        if (lastRequestPosted) {
            Intent i = new Intent(activity, TopicActivity.class);
            i.putExtra("url", res.url().toString());
            // docString is only set when parsing succeeded, so doc is checked before the data
            // extra is added.
            if (doc != null) {
                i.putExtra("data", docString);
            }
            activity.startActivity(i);
        }
    }

}
