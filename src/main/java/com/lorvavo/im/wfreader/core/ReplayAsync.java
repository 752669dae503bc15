/*
 * Posts a reply to the thread whose id is stored under t in the topicPostProperties preferences,
 * then opens the topic. onPreExecute runs on the UI thread and shows dialog 1. It reads the
 * session, security token, thread id, forum base URL, user agent, signature flag and promo text,
 * then passes itself to AsyncHelper.isLoggedInToUsePost. doInBackground posts the postreply form
 * with redirects followed. onPostExecute asks AsyncHelper whether the post succeeded and, if so,
 * starts TopicActivity with the final URL and the parsed page.
 */
package com.lorvavo.im.wfreader.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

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

public class ReplayAsync extends AsyncTask<String, String, Connection.Response> {
    private Activity activity;
    private String userText;
    private String ua;
    private Session session;
    private String securitytoken;
    private String forumUrlFull;
    private String promoText;
    private boolean isPromoEnabled;
    private String sigEnabled;
    private String docString;
    private Document doc;
    private String threadId;

    public ReplayAsync(Activity activity, String userText) {
        this.activity = activity;
        this.userText = userText;
    }

    @Override
    protected void onPreExecute() {
        activity.showDialog(1);
        session = Session.getSessionFromPreference(activity);
        isPromoEnabled = Boolean.parseBoolean(activity.getString(R.string.promo_in_post_end_enabled));
        sigEnabled = activity.getString(R.string.siganture_enabled);
        forumUrlFull = activity.getString(R.string.forum_url_http_full);
        ua = activity.getString(R.string.user_agent_string);
        promoText = Util.getObfuscatedPromoSignature(activity);
        SharedPreferences prefs = activity.getSharedPreferences("topicPostProperties", Context.MODE_PRIVATE);
        // The thread id and token both default to an empty string when nothing was saved, and are
        // sent as they are.
        threadId = prefs.getString("t", "");
        securitytoken = prefs.getString("securitytoken", "");
        AsyncHelper.isLoggedInToUsePost(activity, this, session);
    }

    @Override
    protected Connection.Response doInBackground(String... params) {
        if (isPromoEnabled) {
            userText += promoText;
        }
        Connection.Response res = null;

        Map<String, String> datamap = new HashMap<String, String>();
        datamap.put("securitytoken", securitytoken);
        datamap.put("message", userText);
        datamap.put("do", "postreply");
        datamap.put("t", threadId);
        datamap.put("parseurl", "1"); // tell the forum to parse URLs in the message as links
        datamap.put("signature", sigEnabled);

        // The thread id goes in both the query string and the form fields. For example, with id 42
        // the request goes to the forum base followed by newreply.php?do=postreply&t=42.
        res = new Requester(forumUrlFull+"newreply.php?do=postreply&t="+threadId, ua).post(session, datamap, true);

        if (res != null) {
            try {
                doc = res.parse();
                docString = doc.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    @Override
    protected void onPostExecute(Connection.Response res) {
        activity.showDialog(1);
        activity.dismissDialog(1);
        Boolean lastRequestPosted = AsyncHelper.isPostResponseSuccess(activity, res, false);
        if (lastRequestPosted) {
            Intent i = new Intent(activity, TopicActivity.class);
            // res.url() is the address after redirects, so TopicActivity opens the page the forum
            // returned after the reply.
            i.putExtra("url", res.url().toString());
            if (doc != null) {
                i.putExtra("data", docString);
            }
            activity.startActivity(i);
        }
    }

}
