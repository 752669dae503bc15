/*
 * Checks the rules the reader's helpers keep, using hand-built HTML and the stub forum on port
 * 18089. It covers how a post table splits into author, date, id, text and links, how thread
 * titles pair with post counts, and how the page count is read. It also covers how a session is
 * stored and cleared, the minimum input lengths, and how a posting response is judged. Checks that
 * need Android open an activity under Robolectric first. The last test also depends on the static
 * BaseActivity.pageUrl being set before the call.
 */
package com.lorvavo.im.wfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lorvavo.im.wfreader.core.base.BaseActivity;
import com.lorvavo.im.wfreader.dao.Link;
import com.lorvavo.im.wfreader.dao.Post;
import com.lorvavo.im.wfreader.dao.Session;
import com.lorvavo.im.wfreader.dao.Topic;
import com.lorvavo.im.wfreader.util.AsyncHelper;
import com.lorvavo.im.wfreader.util.Postreader;
import com.lorvavo.im.wfreader.util.PrevNextBtnHelper;
import com.lorvavo.im.wfreader.util.Subforumreader;

import java.util.ArrayList;
import java.util.Arrays;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The parsing, session and input rules that reading, logging in and posting rest on. */
public class RulesTest extends ForumTestBase {

	@Test
	public void postreaderTurnsAPostIntoAuthorDateTextAndLinks() {
		// The first table is a full post with a smilie, a quote table, two images, a script and an
		// empty link; the second table has no author anchor, so it must yield no post.
		Document page = Jsoup.parse("<table id=post1><tr><td class=thead>Today</td></tr><tr><td><a class=bigusername href='member.php?u=2'>demo</a>"
				+ "<a id=postcount1 href='t-1.html#post77'>1</a><div id=post_message_1>Hi <img class=inlineimg src=s.gif>"
				+ "<table><tr><td class=alt2>quoted</td></tr></table><img src='http://x/a.jpg'><img src='http://x/b.jpg'>"
				+ "<script>document.write('ad');</script><a href='http://x/page'></a></div></td></tr></table><table id=post2><tr><td>no author</td></tr></table>");
		// Both author selectors name the same anchor: its text becomes author and its href becomes
		// postAuthorLink, as the asserts expect.
		Post post = Postreader.harvestDataFromJsoupElements("a.bigusername", "a.bigusername", "a[id^=postcount]", "td.thead",
				"div[id^=post_message_]", page.select("table[id^=post]").first());
		assertEquals("demo", post.author);
		assertEquals("member.php?u=2", post.postAuthorLink);
		assertEquals("Today", post.date);
		// The id is what follows "#post" in the postcount anchor's href, so "t-1.html#post77"
		// gives 77.
		assertEquals("77", post.postId);
		String text = post.message.toString();
		// Each content image is numbered in the text, IMAGE#1 and IMAGE#2, and the quote's text
		// stays, while the script's "ad" must not appear.
		assertTrue(text, text.contains("quoted") && text.contains("IMAGE#1") && text.contains("IMAGE#2"));
		assertFalse(text, text.contains("ad"));
		// the empty anchor is dropped, the images' links stay
		ArrayList<Link> links = Postreader.loadLinks(null, post.links);
		assertEquals(2, links.size());
		// The smilie's inlineimg is not counted, so only a.jpg and b.jpg remain, in page order.
		assertEquals("http://x/b.jpg", links.get(1).url);
		// A table without the author anchor gives null rather than an empty post.
		assertNull(Postreader.harvestDataFromJsoupElements("a.bigusername", "a.bigusername", "a[id^=postcount]", "td.thead",
				"div[id^=post_message_]", page.select("table[id^=post]").get(1)));
		// a post number link without the ".html#post" marker has no id to give
		assertEquals(Postreader.NOT_FOUND, Postreader.getPostId(Jsoup.parse("<a id=postcount3>3</a>"), "a[id^=postcount]"));
	}

	@Test
	public void subforumreaderPairsThreadsWithCountsAndFindsNewThreadUrl() {
		Document page = Jsoup.parse("<a id=thread_title_1 href='showthread.php?t=1'>One</a><a id=thread_title_2>No link</a>"
				+ "<a id=thread_title_3 href='showthread.php?t=3'>Three</a><span class=n>4</span><span class=n>9</span><span class=n>1</span>");
		ArrayList<Topic> threads = new ArrayList<Topic>();
		// Counts are paired by list position after titles are read: the link-less title is
		// dropped, so "Three" takes the second span, 9, and the third span, 1, is left over.
		Subforumreader.getThreads("a[id^=thread_title_]", threads, page);
		Subforumreader.getPostCounts("span.n", threads, page);
		assertEquals(2, threads.size());
		assertEquals("Three", threads.get(1).anchor);
		assertEquals("9", threads.get(1).postCount);
		// With no newthread.php link on the page the result is an empty string, not null.
		assertEquals("", Subforumreader.getCreateNewTopicUrl("a[href*=newthread.php]", page));
	}

	@Test
	public void pageCountIsTheSecondNumberOfPagenav() {
		// Only the first pagenav counts: "Page 2 of 7" gives 7 although a later one says 9.
		assertEquals(7, PrevNextBtnHelper.getPageCount(Jsoup.parse("<div class=pagenav>Page 2 of 7</div><div class=pagenav>Page 9 of 9</div>")));
		// -1 comes back both when the text has no second number and when no element has class
		// pagenav.
		assertEquals(-1, PrevNextBtnHelper.getPageCount(Jsoup.parse("<div class=pagenav>Page 2</div>")));
		assertEquals(-1, PrevNextBtnHelper.getPageCount(Jsoup.parse("<div>Page 2 of 7</div>")));
	}

	@Test
	public void sessionHashesSavesLoadsAndClears() {
		// A known input and digest check that hashIt returns lowercase 32-digit hex with its
		// leading zero kept.
		assertEquals("0cc175b9c0f1b6a831c399e269772661", Session.hashIt("a", "MD5"));
		Activity activity = open(LoginActivity.class, null);
		// A fresh preference store holds no session, so loading gives null.
		assertNull(Session.getSessionFromPreference(activity));
		Session.saveSessionToPreference(activity, new Session(new ArrayList<String>(Arrays.asList("bbsessionhash", "bbuserid")),
				new ArrayList<String>(Arrays.asList("abc", "2"))));
		Session loaded = Session.getSessionFromPreference(activity);
		// Pairs come back in saved order, each closed by ";", with bbpassword=- appended although
		// it was never saved.
		assertEquals("bbsessionhash=abc;bbuserid=2;bbpassword=-;", loaded.toString());
		// A topic preference set beforehand shows that clearing also wipes the topicPostProperties
		// store.
		activity.getSharedPreferences("topicPostProperties", 0).edit().putString("t", "5").commit();
		Session.clearSession(activity);
		assertNull(Session.getSessionFromPreference(activity));
		assertFalse(activity.getSharedPreferences("topicPostProperties", 0).contains("t"));
	}

	@Test
	public void userInputMustReachBothMinimumLengths() {
		Activity activity = open(LoginActivity.class, null);
		// The first value needs at least 3 characters and the second at least 5; one character
		// short on either side fails.
		assertTrue(AsyncHelper.verifyUserInputCorrect(activity, "abc", "abcde"));
		assertFalse(AsyncHelper.verifyUserInputCorrect(activity, "ab", "abcde"));
		assertFalse(AsyncHelper.verifyUserInputCorrect(activity, "abc", "abcd"));
	}

	/**
	 * ignoreHttpErrors makes a 404 come back as a response instead of an exception, and readFully
	 * buffers the body before it is handed on.
	 */
	static Connection.Response fetch(String path) throws Exception {
		return Jsoup.connect("http://127.0.0.1:18089/" + path).ignoreHttpErrors(true).execute().readFully();
	}

	@Test
	public void postResponseIsSuccessOnlyForATopicPage() throws Exception {
		ReplayActivity activity = open(ReplayActivity.class, null);
		// A null response is a failure that only raises the generic toast.
		assertFalse(AsyncHelper.isPostResponseSuccess(activity, null, false));
		assertEquals("Insert post/thread failed", ShadowToast.getTextOfLatestToast());

		// A 404 shows its code and message in a toast and leaves the activity open.
		assertFalse(AsyncHelper.isPostResponseSuccess(activity, fetch("nowhere.php"), false));
		assertEquals("Error occured: 404 - Not Found", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		// pageUrl is static state that the refresh Intent carries, so it must be set before the
		// call.
		BaseActivity.pageUrl = "http://127.0.0.1:18089/showthread.php?t=2";
		// index.php answers 200 but is not a topic page, so the activity starts a reload of
		// pageUrl as "url" and finishes.
		assertFalse(AsyncHelper.isPostResponseSuccess(activity, fetch("index.php"), false));
		Intent refresh = shadowOf(activity).getNextStartedActivity();
		assertEquals(BaseActivity.pageUrl, refresh.getStringExtra("url"));
		assertTrue(activity.isFinishing());

		// A new activity is opened because the previous one is already finishing.
		ReplayActivity next = open(ReplayActivity.class, null);
		// Only a topic page counts as success, which toasts and finishes.
		assertTrue(AsyncHelper.isPostResponseSuccess(next, fetch("showthread.php?t=2"), false));
		assertEquals("Insert success", ShadowToast.getTextOfLatestToast());
		assertTrue(next.isFinishing());
	}
}
