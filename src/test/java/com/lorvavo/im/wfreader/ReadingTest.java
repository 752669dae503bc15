/*
 * Follows the reading paths through the stub forum: from the front page into subforums and topics,
 * and paging with the list footer. It also covers how topic rows render quotes, images and hidden
 * profile links, the per-post action dialog, and the web view for forum pages. The helpers build
 * the url extra that each list screen reads, wait for the first rows, and pick out the footer,
 * which is the list's last adapter item.
 */
package com.lorvavo.im.wfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.QuoteSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvavo.im.wfreader.core.base.BaseActivity;
import com.pribelia.forum.forummiatanetvb.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ReadingTest extends ForumTestBase {

	static Intent url(Class<?> screen, String url) {
		// Screens take the page to load from the url extra. The class name is set explicitly so
		// the component resolves in the app's package.
		return new Intent().setClassName("com.pribelia.forum.forummiatanetvb", screen.getName()).putExtra("url", url);
	}

	static <T extends BaseActivity> T load(Class<T> screen, String url) {
		T activity = open(screen, url(screen, url));
		// Returns only once the first download has bound rows, so callers can read them directly.
		await(() -> !rows(activity).isEmpty());
		return activity;
	}

	static View footer(BaseActivity activity) {
		ListView lv = activity.findViewById(R.id.listView1);
		// Each call builds a new footer view from the current state. That is why the tests call
		// footer again after paging instead of reusing the old view.
		return lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
	}

	@Test
	public void subforumListsChildForumsThenThreadsAndOpensThem() {
		MainActivity main = open(MainActivity.class, null);
		await(() -> !rows(main).isEmpty());
		// Position 0 is the title row, so 1 is the first forum.
		tap(main, 1);
		SubforumActivity general = follow(main, SubforumActivity.class);
		await(() -> !rows(general).isEmpty());
		// Child forums come first and show Forum in place of a post count. Threads follow, each
		// with its count.
		assertTrue(rows(general), rows(general).startsWith("Off-topic | Forum | \nPhotography tips | Posts: 1 | \n"));

		tap(general, 1);
		SubforumActivity offTopic = follow(general, SubforumActivity.class);
		await(() -> !rows(offTopic).isEmpty());
		assertEquals("Random thoughts | Posts: 1 | \n", rows(offTopic));

		// general is still the first subforum screen, so its second row opens the thread listed
		// below the child forum.
		tap(general, 2);
		TopicActivity topic = follow(general, TopicActivity.class);
		await(() -> !rows(topic).isEmpty());
		assertTrue(rows(topic).contains("Share your tips here."));
	}

	@Test
	public void footerPagesThroughSubforumAndTopic() {
		SubforumActivity general = load(SubforumActivity.class, "forumdisplay.php?f=1");
		View nav = footer(general);
		// On page 1, both buttons that go back are disabled.
		assertFalse(nav.findViewById(R.id.button1).isEnabled());
		assertFalse(nav.findViewById(R.id.button2).isEnabled());
		nav.findViewById(R.id.button3).performClick();
		await(() -> rows(general).contains("Welcome to the forum"));
		assertEquals(2, general.pageNumber);
		nav = footer(general);
		// On page 2, button4 is disabled and the page spinner holds two entries.
		assertFalse(nav.findViewById(R.id.button4).isEnabled());
		assertEquals(2, ((Spinner) nav.findViewById(R.id.spinner1)).getCount());
		nav.findViewById(R.id.button1).performClick();
		await(() -> rows(general).contains("Photography tips"));
		assertEquals(1, general.pageNumber);

		TopicActivity topic = load(TopicActivity.class, "showthread.php?t=1");
		assertFalse(rows(topic).contains("Sixth post"));
		((Spinner) footer(topic).findViewById(R.id.spinner1)).setSelection(1);
		await(() -> rows(topic).contains("Sixth post"));
		Button prev = footer(topic).findViewById(R.id.button2);
		assertTrue(prev.isEnabled());
		// From page 2, the previous button returns to page 1.
		prev.performClick();
		await(() -> rows(topic).contains("Nice desk."));
	}

	@Test
	public void topicShowsAuthorDateTextQuotesAndImageLinks() {
		TopicActivity topic = load(TopicActivity.class, "showthread.php?t=1");
		String rows = rows(topic);
		assertTrue(rows, rows.startsWith("admin | 01-08-2026, 09:00 AM | Welcome everybody"));
		// the reply form's action, "newreply.php?do=postreply&t=1", gives the topic id that replies go to
		assertEquals("1", topic.getSharedPreferences("topicPostProperties", 0).getString("t", null));
		ListView lv = topic.findViewById(R.id.listView1);
		View quoting = lv.getAdapter().getView(3, null, lv);
		Spanned text = (Spanned) ((TextView) quoting.findViewById(R.id.textView1)).getText();
		// The quoting post's text holds exactly one QuoteSpan, built from the forum's quote block
		// together with its Originally Posted by heading.
		assertEquals(1, text.getSpans(0, text.length(), QuoteSpan.class).length);
		assertTrue(text.toString().contains("Originally Posted by admin"));
		View withImage = lv.getAdapter().getView(4, null, lv);
		// Images appear as numbered IMAGE# placeholders in the text.
		assertTrue(((TextView) withImage.findViewById(R.id.textView1)).getText().toString().contains("IMAGE#1"));
		// The hidden profile view keeps the author's relative link, which the action dialog's
		// profile entry later opens.
		assertEquals("member.php?u=3", ((TextView) withImage.findViewById(R.id.authorProfileLinkHidden)).getText().toString());
	}

	static ListView pickAnAction(TopicActivity topic, int position) {
		// Tapping a post, as opposed to long-pressing it, opens the action dialog. The helper
		// returns the dialog's own list of the post's links.
		tap(topic, position);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog.findViewById(R.id.listView1);
	}

	static void tapLink(ListView links, String anchor) {
		// The loop starts at 1, so the dialog list's row 0 is never matched. It taps the first row
		// whose text equals the anchor.
		for (int i = 1; i < links.getAdapter().getCount(); i++) {
			View row = links.getAdapter().getView(i, null, links);
			if (((TextView) row.findViewById(R.id.textView1)).getText().toString().equals(anchor)) {
				links.performItemClick(row, i, 0);
				return;
			}
		}
		throw new AssertionError("no link " + anchor);
	}

	@Test
	public void pickAnActionOpensLinksAndProfile() {
		TopicActivity topic = load(TopicActivity.class, "showthread.php?t=1");
		ListView links = pickAnAction(topic, 4);
		// The post at position 4 gives the dialog list three entries, row 0 included.
		assertEquals(3, links.getAdapter().getCount());
		tapLink(links, "example site");
		Intent viewer = shadowOf(topic).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		// An outside link goes straight to the system viewer with its full address.
		assertEquals("http://www.example.com/", viewer.getDataString());

		// a forum link goes to the system viewer for a guest, to the web view when logged in
		tapLink(pickAnAction(topic, 2), "forum rules");
		assertEquals(Intent.ACTION_VIEW, shadowOf(topic).getNextStartedActivity().getAction());
		login("demo", "demo123");
		tapLink(pickAnAction(topic, 2), "forum rules");
		Intent web = shadowOf(topic).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		// The relative forum link is made absolute with the forum's base address before it reaches
		// the web view.
		assertEquals("http://127.0.0.1:18089/showthread.php?t=2", web.getStringExtra(WebViewActivity.URL_TO_NAVIGATE));

		pickAnAction(topic, 2);
		ShadowDialog.getLatestDialog().findViewById(R.id.llViewProfile).performClick();
		// The profile entry passes the author's relative link on unchanged.
		assertEquals("member.php?u=1", shadowOf(topic).getNextStartedActivity().getStringExtra(WebViewActivity.URL_TO_NAVIGATE));
	}

	static WebView webView(WebViewActivity activity) {
		// The WebView is the first child of the activity's content frame.
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	static String loaded(WebViewActivity activity) {
		// Pages are fetched in the background and handed to loadDataWithBaseURL, so the test waits
		// until one has been loaded.
		await(() -> shadowOf(webView(activity)).getLastLoadDataWithBaseURL() != null);
		return shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void webViewLoadsForumPagesWithSessionAndKeepsLinksInside() {
		login("demo", "demo123");
		WebViewActivity web = open(WebViewActivity.class, new Intent().setClassName("com.pribelia.forum.forummiatanetvb",
				WebViewActivity.class.getName()).putExtra(WebViewActivity.URL_TO_NAVIGATE, "member.php?u=3"));
		String page = loaded(web);
		assertTrue(page.contains("View Profile: reader"));
		// The logged-in greeting shows that the request carried the session.
		assertTrue(page.contains("Welcome, demo."));

		// A link followed inside the page goes through the activity's WebViewClient, which loads
		// the forum page into the same view.
		shadowOf(webView(web)).getWebViewClient().shouldOverrideUrlLoading(webView(web), "showthread.php?t=2");
		await(() -> shadowOf(webView(web)).getLastLoadDataWithBaseURL().data.contains("Be kind to each other."));
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// One press of back finishes the activity even after navigating inside it.
		assertTrue(web.isFinishing());

		open(WebViewActivity.class, null);
		// With neither a URL nor data in the intent, the screen only shows a toast.
		assertEquals("no data or URL defined in incoming intent to display or naviagete to", ShadowToast.getTextOfLatestToast());
	}
}
