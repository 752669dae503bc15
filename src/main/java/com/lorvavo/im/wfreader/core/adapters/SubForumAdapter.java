package com.lorvavo.im.wfreader.core.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorvavo.im.wfreader.dao.Topic;
import com.pribelia.forum.forummiatanetvb.R;

import java.util.ArrayList;

/**
 * Subforum rows: child forums, then threads with their post counts.
 */
public class SubForumAdapter extends ArrayAdapter<Topic> {

	public SubForumAdapter(Activity activity, ArrayList<Topic> topics) {
		super(activity, R.layout.subforum_item, R.id.textView1, topics);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		Topic topic = getItem(position);
		((TextView) row.findViewById(R.id.textView1)).setText(topic.anchor);
		// "#SUBFORUM#" marks a child forum, which has no post count.
		((TextView) row.findViewById(R.id.textView2)).setText("#SUBFORUM#".equals(topic.postCount) ? "Forum" : "Posts: " + topic.postCount);
		return row;
	}
}
