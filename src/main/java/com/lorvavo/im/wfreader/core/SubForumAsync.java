/*
 * Loads one subforum page in the background, or parses a page passed in, and shows its child
 * subforums and threads in a single list. onPreExecute reads the selector strings and the session
 * on the UI thread. doInBackground downloads and parses the page into fields. onPostExecute stores
 * the security token and subforum id in preferences, then bind fills the list. The activity is
 * swapped through detach and attach, and onPostExecute and bind dereference it, so a task detached
 * while running must be attached again before it finishes.
 */
package com.lorvavo.im.wfreader.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvavo.im.wfreader.SubforumActivity;
import com.lorvavo.im.wfreader.TopicActivity;
import com.lorvavo.im.wfreader.core.adapters.SubForumAdapter;
import com.lorvavo.im.wfreader.dao.Link;
import com.lorvavo.im.wfreader.dao.Session;
import com.lorvavo.im.wfreader.dao.Topic;
import com.lorvavo.im.wfreader.util.AsyncHelper;
import com.lorvavo.im.wfreader.util.Notifications;
import com.lorvavo.im.wfreader.util.PrevNextBtnHelper;
import com.lorvavo.im.wfreader.util.Subforumreader;
import com.lorvavo.im.wfreader.util.Util;
import com.pribelia.forum.forummiatanetvb.R;

import java.util.ArrayList;

import org.jsoup.Connection;
import org.jsoup.nodes.Document;

public class SubForumAsync extends AsyncTask<String, String, ArrayList<Topic>> {
	
	private SubforumActivity activity;
	/**
	 * Holds only threads while parsing; at the end of doInBackground it is replaced by the merged
	 * list, which bind and the click handler read.
	 */
	public ArrayList<Topic> loadedTopics;
	private Session session;
	private ProgressBar progressBar;
	private Document doc;
	private Connection.Response res;
	
	// prule 
	private String pruleCreateNewTopic;
	private String createNewTopicUrl;
	private String pruleSecurityToken;
	private String prule_get_subforums;
	private String pruleGetThreads;
	private String prulePostCountInThread;
	
	// prule post data
	private String securitytoken;
	
	/**
	 * Taken from the create-new-topic URL; stays null when that URL is missing or shorter than two
	 * characters.
	 */
	private String subForumId;
	private String userAgent;
	
	// pagination
	public int pageNumber; 
	private int pageCount;
	
	private String title;

	public SubForumAsync(SubforumActivity activity) {
		this.activity =  activity;
		this.pageNumber = activity.pageNumber;
	}
	
	public void detach() {
		this.activity = null;
	}
	
	public void attach(SubforumActivity activity) {
		this.activity = activity;
		
		if(getStatus() == AsyncTask.Status.RUNNING) {
			if(progressBar != null) {
				// The bar is looked up again in the newly attached activity, because the old
				// reference belongs to the detached one.
				progressBar = (ProgressBar) this.activity.findViewById(R.id.progressBar1);
				progressBar.setVisibility(ProgressBar.VISIBLE);
			}
		}
	} 
	
	/**
	 * Uses an already loaded document instead of downloading one
	 * @param activity
	 * @param docFromPaging
	 */
	public SubForumAsync(SubforumActivity activity, Document docFromPaging) {
		// res stays null on this path because doInBackground skips the download when doc is
		// already set.
		this.activity = activity;
		this.doc = docFromPaging;
	}
	
	/** Called before the main operation */
	@Override
	protected void onPreExecute() {
		progressBar = (ProgressBar) activity.findViewById(R.id.progressBar1);
		progressBar.setVisibility(ProgressBar.VISIBLE);
		
		session = Session.getSessionFromPreference(activity);
		
		pruleGetThreads = activity.getString(R.string.prule_get_threads);
		prulePostCountInThread = activity.getString(R.string.prule_post_count_in_thread);
		pruleCreateNewTopic = activity.getString(R.string.prule_create_new_topic_url);
		userAgent = activity.getString(R.string.user_agent_string);
		
		pruleSecurityToken = activity.getString(R.string.prule_securitytoken);
		prule_get_subforums= activity.getString(R.string.prule_get_subforums);
		
		Log.i("MY", "prule subforums: " + prule_get_subforums);
		Log.i("MY", "prule threads: " + pruleGetThreads);
		Log.i("MY", "prule new topic url (IMPORTANT! used for subforum id): " + pruleCreateNewTopic);
	}
	
	/** Main operation */
	protected ArrayList<Topic> doInBackground(String... urls) {
		loadedTopics = new ArrayList<Topic> ();
		
		ArrayList<Topic> ret = null;
		
		// urls[0] is read even when doc is preset, so execute must always be given at least one
		// argument.
		String urlToDownloadAndParse = urls[0];
		
		if(doc == null) {
			try {
				res = new Requester(urlToDownloadAndParse, userAgent).get(session, null);
				
				if(res != null) {
					doc = res.parse();
				}
			} catch(Exception e) {
				// A failed download or parse leaves doc null, so the method returns null and
				// nothing is bound.
				Log.e("MY", e.toString());
			}
		}
		
		if(doc != null) {
			title = doc.title();
			
			// parse subforums
			ArrayList<Link> loadedSubforums = MainPageAsync.parseLinks(doc.select(prule_get_subforums));
			Log.i("MY", "loaded subforums count: " + (loadedSubforums != null ? loadedSubforums.size() : "false"));
			
			// getThreads fills loadedTopics in place, and getPostCounts then adds counts to those
			// same objects.
			Subforumreader.getThreads(pruleGetThreads, loadedTopics, doc);
			Log.i("MY", "loaded topics count: " + loadedTopics.size());
			
			// enrich topics with post count
			Subforumreader.getPostCounts(prulePostCountInThread, loadedTopics, doc);
			
			// merge topics and subforums
			ret = new ArrayList<Topic> ();
			// Subforums go first, each marked with "#SUBFORUM#" in the field the click handler
			// reads as postCount; with 2 subforums and 20 threads the list has 22 rows, subforums
			// at indexes 0 and 1.
			for(Link l : loadedSubforums) {
				ret.add(new Topic(l.anchor, l.url, "#SUBFORUM#"));
			}
			
			for(Topic t: loadedTopics) {
				ret.add(t);
			}
			
			createNewTopicUrl = Subforumreader.getCreateNewTopicUrl(pruleCreateNewTopic, doc);
			
			securitytoken = doc.select(pruleSecurityToken).attr("value");    	
			
			// subforum id is taken from the create new topic url
			String url = createNewTopicUrl;
			if(url != null && url.length() >= 2) {
				// The id is everything after the first "f="; for example
				// "newthread.php?do=newthread&f=12" gives "12".
				subForumId = url.substring(url.indexOf("f=")+2);
			}
			
			pageCount = PrevNextBtnHelper.getPageCount(doc);
			
			// The field must hold the merged list because bind reads the field, not the
			// onPostExecute argument.
			loadedTopics = ret;
			
			Log.i("MY", "page count: " + pageCount + " loadedTopics: " + loadedTopics.size()
					+ " subForumId: " + subForumId);
		}
		
		return ret;
	}
	
	/** Called after the main operation */
	@Override
	protected void onPostExecute(ArrayList<Topic> loadedTopics) {
		progressBar = (ProgressBar) activity.findViewById(R.id.progressBar1);
		progressBar.setVisibility(ProgressBar.GONE);
		
		if(AsyncHelper.isResultNotNullNotEmpty(doc, res, activity, loadedTopics)) {
			
			// Notifications are checked and the security token stored only when a session exists.
			if(session != null) {
				Notifications.findNotificationAndNotify(activity, doc, session);
		        saveSecurTokenToPref();
			}
			
			// get notification pref
			boolean notificationsEnabled = 
			PreferenceManager.getDefaultSharedPreferences(activity)
					.getBoolean("prefNotifications", true);
			
			// The preference value is only logged here and changes nothing else.
			Log.e("MY", "notifications pref value: " + notificationsEnabled);
			
			// The id is saved even when null; putString with a null value removes the key.
			saveSubForumIdToPref();
			bind();
		}
	}
	
	public void bind() {
		if (loadedTopics == null || loadedTopics.size() == 0) {
    		Log.e("MY", "loaded topics is null or 0");
    		return;
    	}
		
		Log.i("MY", "loaded topics:" + loadedTopics.size());
		
		ListView listView = (ListView) activity.findViewById(R.id.listView1);
		
		Util.addTitleToListview(activity, listView, title);
  
    	// The footer uses the parsed page count and the activity's current page, not this task's
    	// own pageNumber.
    	PrevNextBtnHelper.bindFooter(activity, false, pageCount, activity.pageNumber);
		
		listView.setVisibility(ListView.GONE);
		listView.setAdapter(new SubForumAdapter(activity, loadedTopics));
		listView.setVisibility(ListView.VISIBLE);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				
				if(arg2 == 0) return; // first element is the title, we skip it
				// Positions are shifted by one for the title row, so a tap on position 3 opens
				// loadedTopics.get(2).
				String href = loadedTopics.get(arg2-1).url;
				
				Intent intent;
				// Rows with the subforum marker open another SubforumActivity, so nested subforums
				// can be browsed; every other row opens the thread.
				if(loadedTopics.get(arg2-1).postCount.equals("#SUBFORUM#")) {
					intent = new Intent(activity, SubforumActivity.class);
				} else {
					intent = new Intent(activity, TopicActivity.class);
				}
				
				intent.putExtra("url", href);
			
				activity.startActivity(intent);
			}
		});
		
		((TextView)activity.findViewById(R.id.hiddenFiled)).setText(createNewTopicUrl);
	}
	
	private void saveSubForumIdToPref() {
		// commit writes synchronously and returns whether the write succeeded, which is only
		// logged.
		SharedPreferences settings = activity.getSharedPreferences("subforumPostProperties", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("id", subForumId);
        boolean result = editor.commit();
        
        if(result) {
        	Log.i("MY", "subforum id to pref: " + subForumId);
        } else {
        	Log.e("MY", "FAILED save subforum id to pref");
        }
	}
	
	public void saveSecurTokenToPref() {
		// Uses the same "topicPostProperties" file and "securitytoken" key that TopicAsync writes
		// and SendPrivateMessageAsync reads, so the last page loaded supplies the token for a
		// private message.
		SharedPreferences settings = activity.getSharedPreferences("topicPostProperties", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("securitytoken", securitytoken);
        boolean result = editor.commit();
        
        if(result) {
        	Log.i("MY", "securitytoken saved to pref");
        } else {
        	Log.e("MY", "FAILED save securitytoken to pref @ subforum");
        }
	}
}
