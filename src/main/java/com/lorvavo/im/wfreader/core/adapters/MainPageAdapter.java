/*
 * Binds each Link to a subforum_item row, with the forum name in textView1 and the description in
 * textView2.
 */
package com.lorvavo.im.wfreader.core.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorvavo.im.wfreader.dao.Link;
import com.pribelia.forum.forummiatanetvb.R;

import java.util.ArrayList;

/**
 * Front page rows: forum name and description.
 */
public class MainPageAdapter extends ArrayAdapter<Link> {

	public MainPageAdapter(Activity activity, ArrayList<Link> links) {
		super(activity, R.layout.subforum_item, R.id.textView1, links);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The superclass builds or reuses the row and fills textView1 with the item's toString.
		// The next lines overwrite it with the anchor.
		View row = super.getView(position, convertView, parent);
		Link link = getItem(position);
		((TextView) row.findViewById(R.id.textView1)).setText(link.anchor);
		// "#EMPTY#" marks a forum without a description.
		((TextView) row.findViewById(R.id.textView2)).setText("#EMPTY#".equals(link.description) ? "" : link.description);
		return row;
	}
}
