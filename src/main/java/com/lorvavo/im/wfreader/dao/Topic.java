/*
 * Holds one topic from a listing: title as anchor, URL and post count as text.
 */
package com.lorvavo.im.wfreader.dao;

public class Topic {

	public String anchor;
	public String url;
	public String postCount;

	public Topic(String title, String link, String postCount) {
		this.anchor = title;
		this.url = link;
		this.postCount = postCount;
	}

}
