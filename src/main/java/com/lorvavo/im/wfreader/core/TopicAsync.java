/*
 * Loads one page of a thread, or parses a page already returned after posting, and shows its posts
 * in a list with tap and long-press actions. onPreExecute reads the selector strings and the
 * session on the UI thread. doInBackground parses posts, page count, topic id and security token
 * into fields. onPostExecute stores the token and topic id in the shared "topicPostProperties"
 * preferences before bind fills the list. A tap opens an action dialog for the post, and a long
 * press, offered only with a session, opens a reply prefilled with a quote. detach and attach swap
 * the activity, which onPostExecute needs attached.
 */
package com.lorvavo.im.wfreader.core;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvavo.im.wfreader.ReplayActivity;
import com.lorvavo.im.wfreader.TopicActivity;
import com.lorvavo.im.wfreader.core.adapters.TopicAdapter;
import com.lorvavo.im.wfreader.dao.Link;
import com.lorvavo.im.wfreader.dao.Post;
import com.lorvavo.im.wfreader.dao.Session;
import com.lorvavo.im.wfreader.util.AsyncHelper;
import com.lorvavo.im.wfreader.util.DialogGenerator;
import com.lorvavo.im.wfreader.util.Notifications;
import com.lorvavo.im.wfreader.util.Postreader;
import com.lorvavo.im.wfreader.util.PrevNextBtnHelper;
import com.lorvavo.im.wfreader.util.Util;
import com.pribelia.forum.forummiatanetvb.R;

import java.util.ArrayList;

import org.jsoup.Connection;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TopicAsync extends AsyncTask <String, String, ArrayList<Post>> {
	
	private TopicActivity activity;
	/**
	 * True only for a document from the insert-post page; bind then jumps to the last page once
	 * and clears it.
	 */
	private boolean isFromInsertPage;
	public ArrayList<Post> loadedPosts;
	private Session session;
	private ProgressBar progressBar;
	private Document doc;
	private Connection.Response res;

	// rule 
	private String pruleAllPosts;
	private String prulePostAuthor;
	private String prulePostAuthorProfileLink;
	private String pruleDate;
	private String prulePost;
	private String pruleSecuritytoken;
	private String prulePostId;
	private String pruleTopicId;
	
	// parsed data
	private String topicIdParsed;
	private String securitytokenParsed;
	
	private String userAgent;
	
	// dialogs
	private Dialog pickAnActionDialog;
	
	// pagination
	public int pageNumber;
	private int pageCount;
	
	private String title;

	public TopicAsync(TopicActivity activity) {
		this.activity =  activity;
		this.pageNumber = activity.pageNumber;
	}

	public void detach() {
		// The dialog was created with the old activity, so it is dismissed before that activity is
		// released.
		if(pickAnActionDialog != null)  {
			pickAnActionDialog.dismiss();
		}
		
		pickAnActionDialog = null;
		this.activity = null;
	}
	
	public void attach(TopicActivity activity) {
		this.activity = activity;
		// Clearing the flag means a later bind keeps the current page instead of jumping to the
		// last one.
		isFromInsertPage = false;
		
		if(getStatus() == AsyncTask.Status.RUNNING) {
			progressBar = (ProgressBar) this.activity.findViewById(R.id.progressBar1);
			progressBar.setVisibility(ProgressBar.VISIBLE);
		}
	}
	
	/**
	 * Uses an already loaded document; the last page is shown on bind
	 * @param activity
	 * @param docFromInsertPostPage
	 */
	public TopicAsync(TopicActivity activity, Document docFromInsertPostPage) {
		this.activity = activity;
		// doc is preset, so doInBackground skips the download and never reads params[0]; res stays
		// null.
		this.doc = docFromInsertPostPage;
		this.isFromInsertPage = true;
	}
	
	/** Called before the main operation */
	@Override
	protected void onPreExecute() {
		progressBar = (ProgressBar) activity.findViewById(R.id.progressBar1);
		progressBar.setVisibility(ProgressBar.VISIBLE);
		
		session = Session.getSessionFromPreference(activity);
		pruleAllPosts = activity.getString(R.string.prule_select_all_posts);
		prulePostAuthor = activity.getString(R.string.prule_username);
		prulePostAuthorProfileLink = activity.getString(R.string.prule_username);
		prulePostId = activity.getString(R.string.prule_postid);
		pruleDate = activity.getString(R.string.prule_post_date);
		prulePost = activity.getString(R.string.prule_user_post);
		pruleSecuritytoken = activity.getString(R.string.prule_securitytoken);
		pruleTopicId = activity.getString(R.string.prule_t);
		
		userAgent = activity.getString(R.string.user_agent_string);
		
		Log.i("MY", "prule all posts: " + pruleAllPosts);
		Log.i("MY", "prule author: " + prulePostAuthor);
		Log.i("MY", "prule date: " + pruleDate);
	}

	/** Main operation */
	@Override
	protected ArrayList<Post> doInBackground(String... params) {
		loadedPosts = new ArrayList<Post> ();
		
		ArrayList<Post> ret = null;
	
		if(doc == null) {
			try {
				String urlToDownloadAndParse = params[0];
				res = new Requester(urlToDownloadAndParse, userAgent).get(session, null);
				
				if(res != null) {
				doc = res.parse();
				}
			} catch(Exception e) {
				// A failed request or parse leaves doc null; the method then returns null and
				// onPostExecute binds nothing.
				Log.e("MY", e.toString());
			}
		}
		
		if(doc != null) {
			title = doc.title();
			
			Elements elements = doc.select(pruleAllPosts);
			
			for(Element e : elements) {
				Post parsed = Postreader.harvestDataFromJsoupElements(
						prulePostAuthor, 
						prulePostAuthorProfileLink, 
						prulePostId, 
						pruleDate, 
						prulePost, 
						e);
				// Elements that Postreader cannot turn into a post come back null and are dropped,
				// so the raw and final counts logged below can differ.
				if(parsed != null) {
					loadedPosts.add(parsed);
				}
			}
			ret = loadedPosts;
			
			pageCount = PrevNextBtnHelper.getPageCount(doc);
			
			// parse topic id
			String url = doc.select(pruleTopicId).attr("action");
			// attr yields an empty string when no element matches, failing this check and leaving
			// topicIdParsed null, which saveTopicIdToPref then stores as "-1".
			if(url != null && url.length() >= 2) {
				// The id runs from "t=" to the next "&" or to the end. For example,
				// "newreply.php?do=postreply&t=345" and "newreply.php?t=345&do=postreply" give "345".
				int idStart = url.indexOf("t=")+2;
				int idEnd = url.indexOf("&", idStart);
				topicIdParsed = url.substring(idStart, idEnd < 0 ? url.length() : idEnd);
			}
			
			// Empty when the selector matches nothing, because jsoup's attr returns an empty
			// string in that case.
			securitytokenParsed = doc.select(pruleSecuritytoken).attr("value");
			
			Log.i("MY", "page count: " + pageCount);
			Log.i("MY", "post elements count (raw): " + elements.size());
			Log.i("MY", "post count: " + loadedPosts.size());
			Log.i("MY", "topic id: " + topicIdParsed);
		}
		
		return ret;
	}
	
	/** Called after the main operation */
	@Override
	protected void onPostExecute(ArrayList<Post> loadedPosts) {
		progressBar = (ProgressBar) activity.findViewById(R.id.progressBar1);
		progressBar.setVisibility(ProgressBar.GONE);

		if(AsyncHelper.isResultNotNullNotEmpty(doc, res, activity, loadedPosts)) {
			// Token and id are written before bind; SendPrivateMessageAsync reads the token from
			// the same file and key.
			saveSecureTokenToPref();
			saveTopicIdToPref();
			
 			if(session != null) {
				Notifications.findNotificationAndNotify(activity, doc, session);
			}
 			
 			bind();
		}
	}
	
	public void bind() {
		if (loadedPosts == null || loadedPosts.size() == 0) {
    		return;
    	}
		
		if(isFromInsertPage) {
			// With a page count of 5, a document from the insert page sets the activity to page 5,
			// the last page, before the footer is built from it.
			activity.pageNumber = pageCount;
			isFromInsertPage = false;
		}
		
		ListView listView = (ListView) activity.findViewById(R.id.listView1);
		
		Util.addTitleToListview(activity, listView, title);

		PrevNextBtnHelper.bindFooter(activity, true, pageCount, activity.pageNumber);

		listView.setVisibility(ListView.GONE);
		listView.setAdapter(new TopicAdapter(activity, loadedPosts));
		listView.setVisibility(ListView.VISIBLE);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				if(arg2 == 0) return; // first element is the title, we skip it
				
				// parse all links from view
				ArrayList<Link> linksInPickActionList = Postreader.loadLinks(activity, Postreader.getRawLinks(arg1));
				
				TextView tv = (TextView) arg1.findViewById(R.id.textView1);
				String onTappedUserPost = "";
				if(tv != null) {
					onTappedUserPost = tv.getText().toString();
				}
				
				// The dialog is kept in a field so that detach can dismiss it.
				pickAnActionDialog = new DialogGenerator(activity).generatePickAnActionDialog(
							linksInPickActionList, 
							Postreader.getAuthor(arg1), 
							onTappedUserPost,
							Postreader.getAuthorProfile(arg1));
			}});
		
		// The quote-reply long press is registered only when a session exists.
		if(session != null) {
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					if(arg2 == 0) return false; // first element is the title, we skip it
					
					TextView tv = (TextView) arg1.findViewById(R.id.textView1);
					String onTappedUserPost = "";
					if(tv != null) {
						onTappedUserPost = tv.getText().toString();
					}
					
					Intent intent = new Intent(activity, ReplayActivity.class);
					// For author user1 and text hi the prefix is "[quote=user1] hi [/quote]"
					// followed by two newlines.
					intent.putExtra(ReplayActivity.I_PREV_MESSAGE, "[quote="
							+ Postreader.getAuthor(arg1) + "]" + " " + onTappedUserPost + " " + "[/quote]\n\n");
					activity.startActivity(intent);
					
					Toast.makeText(activity, "Replay with quote", Toast.LENGTH_SHORT).show();
					
					return true; // consumed, so the tap's action dialog does not open too
				}
			});
		}
	}
	
    public void saveSecureTokenToPref() {
		// commit writes synchronously and its result is only logged.
		SharedPreferences settings = activity.getSharedPreferences("topicPostProperties", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("securitytoken", securitytokenParsed);
        boolean result = editor.commit();
        
        if(result) {
        	Log.i("MY", "save securitytoken to pref");
        } else {
        	Log.e("MY", "FAILED securitytoken to pref");
        }
	}
	
	public void saveTopicIdToPref() {
		SharedPreferences settings = activity.getSharedPreferences("topicPostProperties", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        
        // A missing id is stored as "-1" so the previous thread's id does not stay in place.
        if(topicIdParsed == null) {
        	Log.e("MY", "topicIdParsed == null, rule:" + pruleTopicId);
        	editor.putString("t", "-1");
            editor.commit();
            return;
        }
        
        editor.putString("t", topicIdParsed);
        boolean result = editor.commit();
        
        if(result) {
        	Log.i("MY", "topicId to pref: " + topicIdParsed);
        } else {
        	Log.e("MY", "FAILED save topicIdto pref");
        }
	}
}
