/*
 * Helpers that background forum tasks use to vet input and results, telling the user about each
 * problem with a toast. A task can be cancelled up front when no session exists, form text is held
 * to minimum lengths from resources, and downloaded lists and post replies are judged with jsoup
 * selectors, a reply also closing the current activity.
 */
package com.lorvavo.im.wfreader.util;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.lorvavo.im.wfreader.TopicActivity;
import com.lorvavo.im.wfreader.core.base.BaseActivity;
import com.lorvavo.im.wfreader.dao.Session;
import com.pribelia.forum.forummiatanetvb.R;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Connection;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class AsyncHelper {

	/**
	 * Cancels with interruption and dismisses the activity's managed dialog 1; it returns nothing,
	 * so the caller's own code keeps running.
	 */
	public static void isLoggedInToUsePost(Activity activity, AsyncTask<?, ?, ?> async, Session session){
		if (session==null){
			String msg = "You have to be logged in in order to use this feature";
			Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
			activity.dismissDialog(1);
			async.cancel(true);
		}
	}
	
	public static <E> Boolean isResultNotNullNotEmpty(Document doc, Connection.Response res, Activity activity, ArrayList<E> loadedLinks){
		Boolean result;
		
		// A missing document or list fails with a null-response message; an empty list fails and,
		// given a response, also shows its status and any div.panel text; otherwise it passes.
		if (doc == null || loadedLinks == null) {
			Toast.makeText(activity, activity.getString(R.string.name) + " " + activity.getString(R.string.download_response_null), Toast.LENGTH_LONG).show();
			result=false;
		} else if (loadedLinks.size() == 0) { 
			Toast.makeText(activity, activity.getString(R.string.download_response_empty), Toast.LENGTH_SHORT).show();
			if (res!=null){
				Toast.makeText(activity, res.statusCode() + " - " + res.statusMessage(), Toast.LENGTH_SHORT).show();
				try {
					Toast.makeText(activity, res.parse().select("div.panel").text(),
							Toast.LENGTH_LONG).show();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			result=false;
		} else {
			result=true;
		}
		
		return result;
	}
	
	public static Boolean isPostResponseSuccess(Activity activity, Connection.Response res, boolean isTopic){
		Boolean result;
		
		if (null == res) {
			Toast.makeText(activity.getBaseContext(), "Insert post/thread failed", Toast.LENGTH_LONG).show();
			result = false;
		} else if (res.statusCode() == 200 && isParsableAsTopic(activity, res)) {
			Toast.makeText(activity.getBaseContext(), "Insert success", Toast.LENGTH_LONG).show();
			activity.finish();
			Log.d("MY", "base url: " + BaseActivity.pageUrl);
			result = true;
		} else if (res.statusCode() == 200) {
			activity.finish();// finish current activity
			Toast.makeText(activity.getBaseContext(), "Redirect & refresh", Toast.LENGTH_LONG).show();
			// show posts
			Intent i = new Intent(activity, TopicActivity.class);

			// A reply reopens BaseActivity.pageUrl; a new topic opens the action of the returned
			// form pointing at showthread.php?p=.
			if (!isTopic) {
				Log.i("MY", "inserted new post, redirect url (last page url): " + BaseActivity.pageUrl);
				i.putExtra("url", BaseActivity.pageUrl);
			} else {
				try {
					String redirectUrl = res.parse().select("form[action*=showthread.php?p=]").attr("action");
					Log.i("MY", "inserted new topic, redirect url: " + redirectUrl);
					i.putExtra("url", redirectUrl);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			activity.startActivity(i);
			Log.d("MY", "base url: " + BaseActivity.pageUrl);
			result = false;
		} else {
			Toast.makeText(activity, "Error occured: " + res.statusCode() + " - " + res.statusMessage(), Toast.LENGTH_LONG).show();
			result = false;
		}
		
		return result;
	}
	
	public static Boolean verifyUserInputCorrect(Activity activity, String title, String body){
		int minTitleLenght = Integer.parseInt(activity.getString(R.string.min_insert_post_title_lenght));
		int minBodyLenght = Integer.parseInt(activity.getString(R.string.min_insert_post_body_lenght));
		
		// E.g. with a title minimum of 3, "ab" fails whatever the body; a non-numeric resource
		// makes parseInt throw.
		if (!(title.length() >= minTitleLenght) || !(body.length() >= minBodyLenght)) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * True when the resource post selector matches anything in the parsed body; a parse failure
	 * counts as false.
	 */
	private static Boolean isParsableAsTopic(Activity activity, Connection.Response res) {
		Document doc;
		Boolean result;

		try {
			doc = res.parse();
			Elements elements = doc.select(activity.getString(R.string.prule_select_all_posts));
			if (elements.size() == 0) {
				result = false;
			} else {
				result = true;
			}

		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}
	
}
