/*
 * Fills a caller-owned list of Topic objects from a parsed jsoup page using selector rules passed
 * in by the caller, then fills in their post counts by position, and reads one link href for
 * creating a topic. getThreads must run before getPostCounts, because counts are matched to the
 * topics already in the list by index, not by URL.
 */
package com.lorvavo.im.wfreader.util;

import android.util.Log;

import com.lorvavo.im.wfreader.dao.Topic;

import java.util.ArrayList;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Subforumreader {

	public static void getThreads(String pthreadName, ArrayList<Topic> threads, Document jSoupDocument) {
		
		if(threads != null && jSoupDocument != null){
			Elements topicLinks = jSoupDocument.select(pthreadName);	
			for (Element topicLink : topicLinks) {
				String url = topicLink.attr("href");
				String linkText = topicLink.text();
				// jsoup gives an empty string for a missing href, so anchors without a link are
				// skipped and never take a slot in the list.
				if(url!=null && !url.isEmpty()){
					threads.add(new Topic(linkText,url,""));	// leave last empty instead null
				} 
			}
		}
	}
	
	
	public static void getPostCounts(String ppostCountName, ArrayList<Topic> threads, Document jSoupDocument) {
		
		if(threads != null && threads.size() != 0
					&& jSoupDocument != null){
			Elements threadPostCount = jSoupDocument.select(ppostCountName);
			// The loop stops at the shorter list, so with 5 topics and 3 counts only the first 3
			// topics are given a count.
			for (int i = 0; i < threadPostCount.size() && i < threads.size(); i++) {
				if(threads.get(i) != null && threadPostCount.get(i) != null)
					threads.get(i).postCount = threadPostCount.get(i).text();
			}
		} else {
			Log.i("MY", "getPostCount loadedTopics == null, couldn't parse posts and have a problem?");
		}
	}

	public static String getCreateNewTopicUrl(String pcreateNewTopicRule, Document jSoupDocument) {
		String createNewTopicUrl = "";
		if(jSoupDocument == null){
			Log.w("MY", "can not retrive new thread url");
		} else {
			// Gives an empty string when the document is null or the selector matches nothing.
			Element cThread = jSoupDocument.select(pcreateNewTopicRule).first();
			if( cThread	 != null)
				createNewTopicUrl = cThread.attr("href");
		} 
		return createNewTopicUrl;
	}
}
