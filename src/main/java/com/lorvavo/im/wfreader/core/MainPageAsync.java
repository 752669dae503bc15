/*
 * Loads the forum front page, extracts the subforum rows with a selector read from resources, and
 * shows them in the main list. doInBackground downloads the page with the saved session and parses
 * the rows into Link objects. onPostExecute hides the progress bar and checks the result with
 * AsyncHelper. If the result passes, it scans the page for notifications when a session exists,
 * binds the list and stores the links through DbAdapter. detach clears the activity reference and
 * attach sets a new one; onPreExecute and onPostExecute dereference activity, so an activity must
 * be attached when they run.
 */
package com.lorvavo.im.wfreader.core;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.lorvavo.im.wfreader.MainActivity;
import com.lorvavo.im.wfreader.SubforumActivity;
import com.lorvavo.im.wfreader.core.adapters.DbAdapter;
import com.lorvavo.im.wfreader.core.adapters.MainPageAdapter;
import com.lorvavo.im.wfreader.dao.Link;
import com.lorvavo.im.wfreader.dao.Session;
import com.lorvavo.im.wfreader.util.AsyncHelper;
import com.lorvavo.im.wfreader.util.Notifications;
import com.lorvavo.im.wfreader.util.Util;
import com.pribelia.forum.forummiatanetvb.R;

import java.util.ArrayList;

import org.jsoup.Connection;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MainPageAsync extends AsyncTask<String, String, Document> {
    private MainActivity activity;
    private String ua;
    private Session session;
    private DbAdapter db;

    private Connection.Response res;
    private ArrayList<Link> loadedLinks;
    private String prule_get_subforums;

    public MainPageAsync(MainActivity activity) {
        this.activity = activity;
        // The session and database adapter are taken in the constructor, on the creating thread,
        // rather than in onPreExecute.
        this.session = Session.getSessionFromPreference(activity);
        this.db = new DbAdapter(activity);
    }

    public void detach() {
        this.activity = null;
    }

    public void attach(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        ProgressBar pd = (ProgressBar)activity.findViewById(R.id.progressBar1);
        if (pd != null) {
            pd.setVisibility(View.VISIBLE);
        }
        ua = activity.getString(R.string.user_agent_string);
        prule_get_subforums = activity.getString(R.string.prule_get_subforums);
    }

    @Override
    protected Document doInBackground(String... params) {
        Document doc = null;
        Elements content;

        try {
            // params[0] is the page URL; Requester.get retries up to three times before yielding
            // null.
            Requester requester = new Requester(params[0],ua);
            res = requester.get(session, null);

            if (res != null) {
                doc = res.parse();
            }
        } catch (Exception e) {
            Log.e("MY", e.toString());
        }

        // Rows are parsed here so the UI thread only binds them; loadedLinks stays null if the
        // download or parse failed.
        if (doc != null) {
            content = doc.select(prule_get_subforums);
            loadedLinks = parseLinks(content);
        }

        return doc;
    }

    @Override
    protected void onPostExecute(Document doc) {
        ProgressBar pd = (ProgressBar)activity.findViewById(R.id.progressBar1);
        if (pd != null) {
            pd.setVisibility(View.GONE);
        }

        if (AsyncHelper.isResultNotNullNotEmpty(doc, res, activity, loadedLinks)) {
            if (session != null) {
                Notifications.findNotificationAndNotify(activity, doc, session);
            }

            bind(activity, loadedLinks);

            db.insertFrontPage(loadedLinks);
        }
    }

    /**
     * Static and given the links explicitly, so it does not depend on a running task. A title row
     * is added above the items, so list position n maps to loadedLinks.get(n - 1). For example,
     * tapping position 2 opens the second link.
     */
    public static void bind(final Activity activity, final ArrayList<Link> loadedLinks) {
        ListView lv = (ListView) activity.findViewById(R.id.listView1);
        Util.addTitleToListview(activity, lv, activity.getString(R.string.forum_url_http_full));
        lv.setVisibility(View.GONE);
        lv.setAdapter(new MainPageAdapter(activity, loadedLinks));
        lv.setVisibility(View.VISIBLE);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (arg2 != 0) {    // title has id of zero
                    String link = loadedLinks.get(arg2 - 1).url;  //counter that accounts for the title item
                    Intent i = new Intent(activity, SubforumActivity.class);
                    i.putExtra("url", link);
                    activity.startActivity(i);
                }
            }
        });
    }

    /**
     * Each matched element yields at most one Link. The first anchor in its first div gives the
     * title and href, and a missing second div gives the description marker #EMPTY#. Rows with no
     * div or no anchor are skipped, so the result can be shorter than content or empty.
     */
    public static ArrayList<Link> parseLinks(Elements content) {
        Element description;
        ArrayList<Link> loadedLinks = new ArrayList<>();

        for (Element element : content) {
            description = null;
            Elements forum = element.select("div");

            if (forum.size() >= 1) {
                Elements anchors = forum.first().getElementsByTag("a");
                if (anchors == null) {
                    continue;
                }
                Element link = anchors.first();
                if (link != null) {
                    // the second div, when present, holds the subforum description
                    if (forum.size() >= 2) {
                        description = forum.get(1);
                        loadedLinks.add(new Link(link.text(), link.attr("href"), description.text()));
                    } else {
                        Log.d("MY", "ITHOUT DES:" + link.text());
                        loadedLinks.add(new Link(link.text(), link.attr("href"), "#EMPTY#"));
                    }

                }
            }
        }
        return loadedLinks;
    }
}
