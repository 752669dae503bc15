package com.lorvavo.im.wfreader.core.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorvavo.im.wfreader.dao.Post;
import com.pribelia.forum.forummiatanetvb.R;

import java.util.ArrayList;

/**
 * Topic rows: author, date and text of each post, with the hidden links and profile link that
 * Postreader reads back from the row.
 */
public class TopicAdapter extends ArrayAdapter<Post> {

	public TopicAdapter(Activity activity, ArrayList<Post> posts) {
		super(activity, R.layout.topic_item, R.id.textView1, posts);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		Post post = getItem(position);
		((TextView) row.findViewById(R.id.author)).setText(post.author);
		((TextView) row.findViewById(R.id.date)).setText(post.date);
		((TextView) row.findViewById(R.id.textView1)).setText(post.message);
		((TextView) row.findViewById(R.id.postLinks)).setText(post.links);
		((TextView) row.findViewById(R.id.authorProfileLinkHidden)).setText(post.postAuthorLink);
		return row;
	}
}
