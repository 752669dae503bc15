/*
 * Checks the write paths against the stub forum: new threads, replies, quotes and private
 * messages. It includes the length checks that refuse a form with a toast. Tests log in through
 * ForumTestBase.login where posting needs a session, then follow the activity each screen starts,
 * so the result can be read back from the topic list. The notification test also flips
 * prefNotifications to show that a private message notifies its recipient only while that setting
 * is on.
 */
package com.lorvavo.im.wfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvavo.im.wfreader.dao.Session;
import com.lorvavo.im.wfreader.util.Notifications;
import com.lorvavo.im.wfreader.util.Util;
import com.pribelia.forum.forummiatanetvb.R;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PostingTest extends ForumTestBase {

	/**
	 * Sets a form field's text as typing would, without key events.
	 */
	static void type(Activity activity, int field, String text) {
		((TextView) activity.findViewById(field)).setText(text);
	}

	@Test
	public void newThreadIsCheckedPostedAndOpened() {
		ActivityController<SubforumActivity> controller = Robolectric.buildActivity(SubforumActivity.class,
				ReadingTest.url(SubforumActivity.class, "forumdisplay.php?f=3")).setup();
		SubforumActivity forum = controller.get();
		await(() -> !rows(forum).isEmpty());
		login("demo", "demo123");
		// Pausing and resuming updates the title bar to the logged-in user, but the page that was
		// loaded as a guest is not fetched again.
		controller.pause().resume();
		// the page still holds the guest token
		forum.findViewById(R.id.titleBarBtn2).performClick();
		assertEquals("Please refresh the page in order to create a thread", ShadowToast.getTextOfLatestToast());
		// Refreshing downloads the page again with the session, replacing the guest security token
		// so that the create-thread button opens the form.
		forum.findViewById(R.id.titleBarBtn1).performClick();
		await(() -> !Util.isSecurityTokenGuest(forum));
		forum.findViewById(R.id.titleBarBtn2).performClick();

		InsertTopicActivity form = follow(forum, InsertTopicActivity.class);
		// The two-letter title fails the length check even though the body is long enough.
		type(form, R.id.etTitle, "Hi");
		type(form, R.id.etBody, "A long enough body");
		form.findViewById(R.id.btnOk).performClick();
		assertEquals("Title or body is too short", ShadowToast.getTextOfLatestToast());
		type(form, R.id.etTitle, "Cameras");
		form.findViewById(R.id.btnOk).performClick();
		// A successful post finishes the form and starts the new thread's topic screen, which
		// follow then opens.
		await(form::isFinishing);
		assertEquals("Insert success", ShadowToast.getTextOfLatestToast());
		TopicActivity topic = follow(form, TopicActivity.class);
		await(() -> !rows(topic).isEmpty());
		// The new post shows the poster, the date as Today and the body, followed by the app's
		// signature.
		assertTrue(rows(topic), rows(topic).startsWith("demo | Today | A long enough body"));
		assertTrue(rows(topic).contains("Sent from my"));
	}

	@Test
	public void replyIsCheckedAndShowsInTopicWithPromo() {
		login("demo", "demo123");
		TopicActivity topic = ReadingTest.load(TopicActivity.class, "showthread.php?t=2");
		topic.findViewById(R.id.titleBarBtn2).performClick();
		ReplayActivity reply = follow(topic, ReplayActivity.class);
		type(reply, R.id.editText1, "Yes");
		reply.findViewById(R.id.button1).performClick();
		// A three-letter reply is refused with a toast.
		assertEquals("Message is too short", ShadowToast.getTextOfLatestToast());
		type(reply, R.id.editText1, "Agreed, see http://www.example.com/rules");
		reply.findViewById(R.id.button1).performClick();
		await(reply::isFinishing);
		// After posting, the reply screen finishes and starts the topic again, so the new post can
		// be read from its rows.
		TopicActivity shown = follow(reply, TopicActivity.class);
		await(() -> !rows(shown).isEmpty());
		String rows = rows(shown);
		assertTrue(rows, rows.contains("demo | Today | Agreed, see http://www.example.com/rules"));
		// the promo signature ends the post: promo_start, name, promo_end
		assertTrue(rows, rows.replaceAll("\\s+", " ").contains("Sent from my WF Forum reader"));
	}

	@Test
	public void quoteByLongPressAndByDialog() {
		login("demo", "demo123");
		TopicActivity topic = ReadingTest.load(TopicActivity.class, "showthread.php?t=2");
		ListView lv = topic.findViewById(R.id.listView1);
		// Long-pressing the post at position 1, just below the title row, starts the reply screen.
		// The post is quoted under its author's name, followed by two line breaks.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(1, null, lv), 1, 0);
		Intent quote = shadowOf(topic).getNextStartedActivity();
		assertEquals("[quote=admin] Be kind to each other. [/quote]\n\n", quote.getStringExtra(ReplayActivity.I_PREV_MESSAGE));
		// Opening the reply screen with that intent puts the quote into the message field as its
		// starting text.
		ReplayActivity reply = open(ReplayActivity.class, quote);
		assertEquals("[quote=admin] Be kind to each other. [/quote]\n\n", ((TextView) reply.findViewById(R.id.editText1)).getText().toString());

		ReadingTest.pickAnAction(topic, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.llQuote).performClick();
		assertEquals("[quote=admin] Be kind to each other. [/quote]\n\n",
				shadowOf(topic).getNextStartedActivity().getStringExtra(ReplayActivity.I_PREV_MESSAGE));
	}

	@Test
	public void privateMessageNotifiesRecipientUnlessTurnedOff() {
		login("demo", "demo123");
		TopicActivity topic = ReadingTest.load(TopicActivity.class, "showthread.php?t=2");
		ReadingTest.pickAnAction(topic, 1);
		// The send-PM entry of the action dialog starts the message screen addressed to the post's
		// author.
		ShadowDialog.getLatestDialog().findViewById(R.id.llSendPM).performClick();
		SendPmActivity pm = follow(topic, SendPmActivity.class);
		assertEquals("Send Private Message to admin", pm.getTitle().toString());
		type(pm, R.id.etTitle, "Hello admin");
		type(pm, R.id.etBody, "Thanks for the rules");
		pm.findViewById(R.id.btnOk).performClick();
		await(pm::isFinishing);
		assertEquals("Private message to admin has been sent", ShadowToast.getTextOfLatestToast());

		NotificationManager notifications = (NotificationManager) topic.getSystemService(Context.NOTIFICATION_SERVICE);
		// With the setting off, the recipient can log in and load a page, and no notification is
		// raised.
		PreferenceManager.getDefaultSharedPreferences(topic).edit().putBoolean("prefNotifications", false).commit();
		login("admin", "admin123");
		ReadingTest.load(TopicActivity.class, "showthread.php?t=2");
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());

		PreferenceManager.getDefaultSharedPreferences(topic).edit().putBoolean("prefNotifications", true).commit();
		// With the setting on, loading the topic again raises notification 1. Its content intent
		// opens the web view with the message menu as its data.
		ReadingTest.load(TopicActivity.class, "showthread.php?t=2");
		Notification notification = shadowOf(notifications).getNotification(1);
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(WebViewActivity.class.getName(), opens.getComponent().getClassName());
		assertTrue(opens.getStringExtra(WebViewActivity.NOTIFICATION_DATA).contains("Hello admin"));
		WebViewActivity web = open(WebViewActivity.class, opens);
		assertTrue(shadowOf(ReadingTest.webView(web)).getLastLoadData().data.contains("Hello admin"));
		// a later notification opens its own menu
		Notifications.findNotificationAndNotify(topic, Jsoup.parse("<table><tr><td id=notifications>1</td></tr></table><div id=notifications_menu>Later</div>"),
				Session.getSessionFromPreference(topic));
		// Notification 1 is replaced, and its intent now carries the new menu text rather than the
		// first one.
		assertEquals("Later", shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent()
				.getStringExtra(WebViewActivity.NOTIFICATION_DATA));
	}

	@Test
	public void privateMessageWithoutRecipientIsRefusedAndAFailedOneStaysOpen() {
		// Opened without a recipient extra, the screen refuses to send and stays open.
		SendPmActivity pm = open(SendPmActivity.class, null);
		pm.findViewById(R.id.btnOk).performClick();
		assertEquals("ERROR: no receipt", ShadowToast.getTextOfLatestToast());
		assertFalse(pm.isFinishing());

		login("demo", "demo123");
		// With a recipient but no title, the forum rejects the message. The screen stays open and
		// keeps the body, so it can be corrected and sent again.
		SendPmActivity untitled = open(SendPmActivity.class, new Intent().putExtra(SendPmActivity.I_MESSAGE_TO, "admin"));
		type(untitled, R.id.etBody, "Forgot the title");
		untitled.findViewById(R.id.btnOk).performClick();
		// Both outcomes' toasts start with the same words, so the test waits for either one and
		// then checks that it was the failure.
		await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Private message to admin"));
		assertEquals("Private message to admin could not be sent", ShadowToast.getTextOfLatestToast());
		assertFalse(untitled.isFinishing());
		assertEquals("Forgot the title", ((TextView) untitled.findViewById(R.id.etBody)).getText().toString());
	}
}
