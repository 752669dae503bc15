/*
 * Holds one link from a post: anchor text, target URL and an optional description, which only the
 * three-argument constructor sets.
 */
package com.lorvavo.im.wfreader.dao;

public class Link {

	public String anchor;
	public String url;
	public String description;

	public Link(String anchor, String url) {
		this.anchor = anchor;
		this.url = url;
	}

	public Link(String anchor, String url, String description) {
		this.anchor = anchor;
		this.url = url;
		this.description = description;
	}

	@Override
	public String toString() {
		return anchor + " : " + url + " DESC: " + description;
	}

}
