/*
 * Holds one forum post: author, date, message as styled text and its links as one string; only the
 * six-argument constructor also sets the author's profile link and post id.
 */
package com.lorvavo.im.wfreader.dao;

import android.text.Spanned;

public class Post {

	public String author;
	public String postAuthorLink;
	public String date;
	public Spanned message;
	public String links;
	public String postId;

	public Post(String author, String postAuthorLink, String date, Spanned message, String links, String postId) {
		this.author = author;
		this.postAuthorLink = postAuthorLink;
		this.date = date;
		this.message = message;
		this.links = links;
		this.postId = postId;
	}

	public Post(String postAuthor, String date, Spanned message, String linksInPost) {
		this.author = postAuthor;
		this.date = date;
		this.message = message;
		this.links = linksInPost;
	}

}
