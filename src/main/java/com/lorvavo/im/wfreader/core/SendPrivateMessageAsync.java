package com.lorvavo.im.wfreader.core;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lorvavo.im.wfreader.dao.Session;
import com.lorvavo.im.wfreader.util.AsyncHelper;
import com.pribelia.forum.forummiatanetvb.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts a private message in the background while dialog 1 is shown, then shows a toast and, once
 * it was sent, closes the activity.
 */
public class SendPrivateMessageAsync extends AsyncTask<String, String, Boolean> {

	private Activity activity;
	private String forumUrl;
	
	private String userAgent;
	private Session session;
	
	private String to, title, message;
	public SendPrivateMessageAsync(Activity activity, String to, String title, String message) {
		this.activity = activity;
		this.to = to;
		this.title = title;
		this.message = message;
	}

	
	/** Called before the main operation */
	protected void onPreExecute() {	
		activity.showDialog(1);
		
		session = Session.getSessionFromPreference(activity);
		
		userAgent = activity.getString(R.string.user_agent_string);
		
		forumUrl = activity.getString(R.string.forum_url_http_full);
		
		AsyncHelper.isLoggedInToUsePost(activity, this, session);
	}
	
	/** Main operation */
	protected Boolean doInBackground(String... urls)
    {
		Map<String, String> datamap = new HashMap<String, String>();
		
		SharedPreferences settings = activity.getSharedPreferences("topicPostProperties", Activity.MODE_PRIVATE);
    	// The token is the one SubForumAsync or TopicAsync last saved under this same file and
    	// key. When neither has saved one, the default is sent.
    	String securitytoken = settings.getString("securitytoken", "");
    	
		datamap.put("securitytoken", securitytoken);
		datamap.put("recipients", to);
		datamap.put("title", title);
		datamap.put("message", message);
		datamap.put("do", "insertpm");
		datamap.put("pmid", "0");
		
		final String urlp = forumUrl+"private.php?do=insertpm&pmid=0";
		
		Requester r = new Requester(urlp, userAgent);
		// A failed request or an error status gives a null response.
		return r.post(session, datamap, false) != null;
    }
	
	/** Called after the main operation */
	protected void onPostExecute(Boolean success) {
    	// dismissDialog throws unless this activity has shown that dialog id through showDialog,
    	// so the dialog is shown first.
    	activity.showDialog(1);
		activity.dismissDialog(1);
		
		if (!success) {
			// The form stays open with the typed message.
			Toast.makeText(activity, "Private message to " + to + " could not be sent", Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(activity, "Private message to " + to + " has been sent", Toast.LENGTH_LONG).show();
		
		activity.finish();
	}
}
