package com.lorvavo.im.wfreader.util;

import android.app.Activity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvavo.im.wfreader.dao.Link;
import com.lorvavo.im.wfreader.dao.Post;
import com.pribelia.forum.forummiatanetvb.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Static helpers that turn one forum post element into a Post, and read post fields back from the
 * list row views.
 */
public class Postreader {

	/**
	 * loadLinks splits on this same value, so both sides must keep it in step. It is used as a
	 * regex there, and contains no regex metacharacters.
	 */
	public static final String LINK_SEPERATOR = "<###>";
	/**
	 * Returned by the field getters when their selector matches nothing.
	 */
	public static final String NOT_FOUND = "#NF#";

	/**
	 * will get elements from tag and parse them into 
	 * one {@link Post}. Links of the post are collected
	 * into a single string joined with the link seperator.
	 * Returns null if no post author is found.
	 * 
	 * @param prulePostAuthor
	 * @param prulePostAuthorProfileLink
	 * @param prulePostId
	 * @param pruleDate
	 * @param prulePost
	 * @param jsoupTag
	 */
	public static Post harvestDataFromJsoupElements(String prulePostAuthor, String prulePostAuthorProfileLink, String prulePostId, String pruleDate,
													String prulePost, Element jsoupTag) {
		Post final_post = null;
		String postAuthor = getPostAuthor(jsoupTag, prulePostAuthor);
		String postAuthorProfileLink = getPostAuthorProfileLink(jsoupTag, prulePostAuthorProfileLink);
		String postId = getPostId(jsoupTag,prulePostId);
		String date = getPostDate(jsoupTag, pruleDate);
		String post = getUserPost(jsoupTag, prulePost);
		// Links are read from the processed HTML, so images already turned into "IMAGE#n" anchors
		// are included.
		final String linksInPost = getLinksInFinalPost(post);
		
		// Only the author decides whether the element counts as a post. Date, id, link and body
		// may still be NOT_FOUND.
		if(!postAuthor.equals(NOT_FOUND)){
			final_post = new Post(postAuthor, postAuthorProfileLink, date, Html.fromHtml(post),linksInPost,postId);
		} else {
			Log.e("MY", "POST PARSE ERROR: postAuthor missing, returning null. prulePostAuthor:" + prulePostAuthor);
		}
		return final_post;
	}
	
	public static String getPostDate(Element jsoupTag, String pruleDate) {
		Element dateE = jsoupTag.select(pruleDate).first();
		String date = NOT_FOUND;
		if(dateE != null) {
			date = dateE.text();
		}
		return date;
	}

	public static String getPostAuthorProfileLink(Element jsoupTag, String pruleProfile) {
		Element author = jsoupTag.select(pruleProfile).first();
		String postAuthorProfileLink = NOT_FOUND;
		if(author != null){
			postAuthorProfileLink = author.attr("href");
		}
		return postAuthorProfileLink;
	}

	public static String getUserPost(Element jsoupTag, String pruleUserPost) {
		Element userPostRaw = jsoupTag.select(pruleUserPost).first();
		String result = NOT_FOUND;
		
		if (userPostRaw != null) {
			// Script lines are stripped from the raw HTML before it is parsed again, so they never
			// reach the quote and image passes.
			Document postDoc = Jsoup.parse(removeAdsenseScript(userPostRaw.html()));
			Elements quotesRaw = postDoc.select("td.alt2");
			replaceQuotes(quotesRaw);
			removeSystemImages(postDoc);
		
			// Gives an empty string, not NOT_FOUND, when the post was found but serializing it
			// throws.
			result = "";
			try {
				result = postDoc.html();
			} catch (RuntimeException e) {
				Log.e("MY", "JSOUP document to string exception");            
			}
		}	
		return result;
	}
	
	public static void removeSystemImages(Document postDoc) {
		Elements images = postDoc.select("img");
		
		// Counts only the images that are replaced; inline images are dropped without a number.
		// For example, three non-inline images give IMAGE#1, IMAGE#2 and IMAGE#3.
		int imgCounter = 1;
		
		for (Element img : images) {
			if (!img.attr("class").equals("inlineimg")) {
				String url = img.attr("src");				
				img.replaceWith(Jsoup.parse("<a href=\"" + url + "\">" + "IMAGE#"
						+ imgCounter + "</a>"));	//Maybe this better implement in getLinksInPost().
				
				imgCounter++;
			} else {
				img.remove();
			}			
		}
	}

	public static String removeAdsenseScript(String string) {
		// The match is greedy and does not cross a newline. It removes from "document.write" to
		// the last ";" on that same line.
		return string.replaceAll("document.write(.*);","");
	}

	public static void replaceQuotes(Elements quotesRaw) {
		for (int i = 0; i < quotesRaw.size(); i ++) {
			if (quotesRaw.get(i) != null) {
				String quote = quotesRaw.get(i).html();
				// The cell's inner HTML is rewrapped in a blockquote, and the whole cell is
				// replaced by it.
				Document doc = Jsoup.parse("<blockquote>" 
						+ quote
						+ "</blockquote>");
				
				quotesRaw.get(i).replaceWith(doc);
			}
		}
	}

	public static String getLinksInFinalPost(String post) {
		String linksInPost="";
		Document doc = Jsoup.parse(post);
		Element link;
		Elements links = doc.select("a");
		Iterator<Element> it = links.iterator();
		while(it.hasNext()){
			link = it.next();
			if(link.text().equals("<#root>")) 
				link.text("image internal link");
		    // Every link, including the last, is followed by the separator. A post with no links
		    // gives an empty string.
		    linksInPost +=link.toString();
		    linksInPost +=LINK_SEPERATOR;
		}
		return linksInPost;
	}
	
	
	/**
	 * Load model #Link's from rawLinks String
	 * 
	 * @param rawLinks
	 */
	public static ArrayList<Link> loadLinks(Activity activity, String rawLinks){
		final ArrayList<Link> result = new ArrayList<Link>();
		if(rawLinks != null){
			// split drops the trailing empty piece. Pieces with no anchor or empty anchor text are
			// skipped, and null input gives an empty list.
			String[] items = rawLinks.split(LINK_SEPERATOR);
			for (String s : items) {
				Document doc = Jsoup.parse(s);
				Element e = doc.select("a").first();
				if(e != null && !e.text().equals(""))
					result.add(new Link(e.text(),e.attr("href")));
			}
		}
		return result;
	}
	
	/**
	 * Will run tests to find author name. If no post author name is found then will try to find any other author/username hints.<br>
	 * (This will centralize the way of searching for author, since users sometimes do not put name inside post properties)<br>
	 * In the case it does not find anything in both of this approaches than it means that author name or even post do not exist.<br>
	 * 
	 * @param jsoupTag
	 * @param postAuthorRule
	 */
	public static String getPostAuthor(Element jsoupTag, String postAuthorRule){
		Element author = jsoupTag.select(postAuthorRule).first();
		String authorName;
		if(author != null){
			authorName = author.text();       
		} else{
			// Try to find something else for author - as a hint that tells that this DIV contains Post
			author = jsoupTag.select("a[href*=member.php?]").first();
			if(author != null){
				authorName = author.text();
			} else authorName = NOT_FOUND;
		}
		return authorName;
	}
	
	/**
	 * Get's post id from the href of the element matched by postIdRule.<br>
	 * 
	 * @param jsoupTag
	 * @param postIdRule
	 */
	public static String getPostId(Element jsoupTag, String postIdRule) {
		Element postIdE = jsoupTag.select(postIdRule).first();
		String postId;
		if(postIdE != null){
			// Keeps everything after ".html#post", which is 10 characters; "x.html#post123" gives
			// "123". An href without the marker gives NOT_FOUND.
			int marker = postIdE.attr("href").lastIndexOf(".html#post");
			postId = marker < 0 ? NOT_FOUND : postIdE.attr("href").substring(marker+10);
		} else {
			postId = NOT_FOUND;
		}
		
		return postId;
	}
	
	/**
	 * get author:(View)=TextView author
	 * 
	 * @param v
	 */
	public static String getAuthor(View v) {
		// The view must be the row LinearLayout holding R.id.author, or the cast fails.
		TextView tv = ((TextView) ((LinearLayout) v).findViewById(R.id.author));
		return tv.getText().toString() ;
	}

	
	/**
	 * get raw links:(View)=TextView postLinks
	 * 
	 * @param v
	 */
	public static String getRawLinks(View v) {
		// A null view, or a row without postLinks, gives an empty string.
		if(v !=null && v.findViewById(R.id.postLinks) !=null) {
			TextView tv = (TextView) ((LinearLayout) v).findViewById(R.id.postLinks);
			return tv.getText() != null ? tv.getText().toString() : "";
		}
		else return "";
	}
	
	/**
	 * get author url:(View)=TextView authorProfileLinkHidden
	 * 
	 * @param v
	 */
	public static String getAuthorProfile(View v) {
		return ((TextView) v.findViewById(R.id.authorProfileLinkHidden)).getText().toString() ;
	}

}
