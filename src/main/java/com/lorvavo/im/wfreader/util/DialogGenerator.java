/*
 * Builds the dialog shown for a tapped post: a header of actions for its author above a list of
 * the post's links. The profile action is always offered, while private message and quoted reply
 * appear only when a session is stored; each starts an activity and closes the dialog. Tapping a
 * link opens forum links in the in-app web view for logged-in users and passes other links to the
 * system.
 */
package com.lorvavo.im.wfreader.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvavo.im.wfreader.ReplayActivity;
import com.lorvavo.im.wfreader.SendPmActivity;
import com.lorvavo.im.wfreader.WebViewActivity;
import com.lorvavo.im.wfreader.dao.Link;
import com.lorvavo.im.wfreader.dao.Session;
import com.pribelia.forum.forummiatanetvb.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DialogGenerator {

	private Activity activity = null;

	public DialogGenerator(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Returns a dialog that is already showing; it can be cancelled by back or an outside touch.
	 */
	public Dialog generatePickAnActionDialog(final ArrayList<Link> linksInPickActionList, final String tappedPostUsername,
			final String tappedPost, final String profileUrl) {
		final Dialog dialog = new Dialog(activity);
		// Create the dialog
		dialog.setContentView(R.layout.pick_action_dialog);
		// Set dialog title
		dialog.setTitle("Pick an action");
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

		ListView pickActionListView = (ListView) dialog.findViewById(R.id.listView1);
		// addHeaderView must precede setAdapter on older ListView versions, so the header is built
		// first.
		initHeader(tappedPostUsername, tappedPost, profileUrl, dialog, pickActionListView, linksInPickActionList.size());
		pickActionListView.setAdapter(createAdapteredData(linksInPickActionList));

		// set on item click listener
		pickActionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				TextView tv = (TextView) view.findViewById(R.id.textView2);

				// A row without a URL view opens nothing, but the dialog is still dismissed below.
				if (tv != null) {// link url text view - can be null
					String uri = tv.getText().toString();
					Uri linkUri = Uri.parse(uri);
					Uri forumUri = Uri.parse(activity.getString(R.string.forum_url_http_full));
					Boolean isInternalLink = false;

					// Internal means the link has a host equal to the forum URL resource's host;
					// links without a host are external.
					if (null != linkUri && null != forumUri && null != linkUri.getHost()) {
						if (linkUri.getHost().equals(forumUri.getHost())) {
							isInternalLink = true;
						}
					}

					Boolean isUserLoggedIn = null != Session.getSessionFromPreference(activity);

					// Internal links for a logged-in user open in WebViewActivity; all others go
					// to ACTION_VIEW, a missing handler giving a toast.
					if (isUserLoggedIn && isInternalLink) {
						Intent i = new Intent(activity, WebViewActivity.class);
						i.putExtra(WebViewActivity.URL_TO_NAVIGATE, uri);
						activity.startActivity(i);
					} else {
						try {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
						} catch (Exception e) {
							Toast.makeText(activity, "Can not find the image to load", Toast.LENGTH_SHORT).show();
							Log.e("MY", e.toString());
						}
					}

				}
				dialog.dismiss();
			}
		});

		return dialog;
	}
	
	/**
	 * Inflates the header from its own layout, fills it for the tapped author and adds it to the
	 * list; the link-count label is hidden when linkCount is 0.
	 */
	private void initHeader(final String tappedPostUsername, final String tappedPost, final String profileUrl, final Dialog dialog, ListView pickActionListView, int linkCount) {
		LayoutInflater inflater = activity.getLayoutInflater();
		LinearLayout listheaderView = (LinearLayout) inflater.inflate(R.layout.pick_action_dialog_header, null);

		if (linkCount>0) {
			String msg = "Links in post(" + linkCount + "):";
			((TextView) listheaderView.findViewById(R.id.textView3)).setVisibility(View.VISIBLE);
			((TextView) listheaderView.findViewById(R.id.textView3)).setText(msg);
		} else {
			((TextView) listheaderView.findViewById(R.id.textView3)).setVisibility(View.GONE);
		}

		final LinearLayout llViewProfile = (LinearLayout) listheaderView.findViewById(R.id.llViewProfile);
		((TextView) listheaderView.findViewById(R.id.ViewProfile1)).setText("View profile");
		((TextView) listheaderView.findViewById(R.id.ViewProfile2)).setText("Visit " + tappedPostUsername + " profile");

		// The PM and quote rows are only made visible and wired when a stored session exists.
		if (null != Session.getSessionFromPreference(activity)) {
			final LinearLayout llSendPm = (LinearLayout) listheaderView.findViewById(R.id.llSendPM);
			llSendPm.setVisibility(View.VISIBLE);
			((TextView) llSendPm.findViewById(R.id.SendPM1)).setText("Send Private Message");
			((TextView) llSendPm.findViewById(R.id.SendPM2)).setText("Send " + tappedPostUsername + " a PM");

			final LinearLayout llQuote = (LinearLayout) listheaderView.findViewById(R.id.llQuote);
			llQuote.setVisibility(View.VISIBLE);
			((TextView) llQuote.findViewById(R.id.Quote1)).setText("Quote");
			((TextView) llQuote.findViewById(R.id.Quote2)).setText("Replay with quote");
			
			llSendPm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					Intent i = new Intent(activity, SendPmActivity.class);
					i.putExtra(SendPmActivity.I_MESSAGE_TO, tappedPostUsername);
					activity.startActivity(i);
				}
			});
			llQuote.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The long-press hint shows on the first five quote taps; clearSession resets
					// this count.
					if (Counter.runCount(activity, "quoteLongClickHint2") <= 5) {
						Toast.makeText(activity, "HINT: Long press on user post to replay with quote", Toast.LENGTH_LONG).show();
					}

					// E.g. user u and post t give "[quote=u] t [/quote]" and two newlines, passed
					// to ReplayActivity as the previous message.
					String quoteText = "[quote=" + tappedPostUsername + "] " + tappedPost + " [/quote]\n\n";
					Intent i = new Intent(activity, ReplayActivity.class);
					i.putExtra(ReplayActivity.I_PREV_MESSAGE, quoteText);
					activity.startActivity(i);
					dialog.dismiss();
				}
			});
		}
		// Profile viewing needs no session, so it is wired in every case.
		llViewProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(activity, WebViewActivity.class);
				i.putExtra(WebViewActivity.URL_TO_NAVIGATE, profileUrl);
				activity.startActivity(i);
				dialog.dismiss();
			}
		});

		pickActionListView.addHeaderView(listheaderView);
	}
	
	/**
	 * Maps anchor to textView1 and url to textView2, the view the click handler reads the URL back
	 * from; links with an empty anchor get no row, though the header count includes them.
	 */
	private ListAdapter createAdapteredData(final ArrayList<Link> linksInPickActionList) {
		String[] from = new String[] { "anchor", "url" };
		int[] to = new int[] { R.id.textView1, R.id.textView2 };
		List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();

		for (Link link : linksInPickActionList) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("anchor", link.anchor);
			map.put("url", link.url);

			if (!link.anchor.equals("")) {
				data.add(map);
			}
		}

		ListAdapter adapter = new SimpleAdapter(activity, data, R.layout.pick_action_item, from, to);

		return adapter;
	}
	
}
