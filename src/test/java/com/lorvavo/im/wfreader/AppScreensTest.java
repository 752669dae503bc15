/*
 * Drives the about, settings and options-menu screens and the start-count rating prompt. Most
 * checks look at the intent each button or menu item starts rather than following it. Screens open
 * through ForumTestBase, which resets the stub forum before each test. Started activities are read
 * from Robolectric's shadow queue, and share and mail intents come wrapped in a chooser that inner
 * unwraps. The rotation test recreates each list screen and checks that its rows and page number
 * survive.
 */
package com.lorvavo.im.wfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.lorvavo.im.wfreader.dao.Session;
import com.pribelia.forum.forummiatanetvb.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AppScreensTest extends ForumTestBase {

	/**
	 * Asserts that the intent is a chooser and returns the intent it wraps, so the tests can
	 * inspect the share or mail intent inside it.
	 */
	static Intent inner(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void aboutShowsNewsAndOffersItsButtons() {
		AboutActivity about = open(AboutActivity.class, null);
		TextView news = about.findViewById(R.id.textView1);
		// The news text arrives from a background download, so the test waits for it before
		// checking the rest of the screen.
		await(() -> news.getText().toString().contains("The forum now has a reader app."));
		assertTrue(news.getText().toString().contains("New reader app"));
		assertEquals(View.GONE, about.findViewById(R.id.progressBar1).getVisibility());

		about.findViewById(R.id.button1).performClick();
		Intent mail = inner(shadowOf(about).getNextStartedActivity());
		assertEquals("developer@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("WF Forum Reader", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		about.findViewById(R.id.button2).performClick();
		assertEquals("WF Forum Reader -  BUG REPORT", inner(shadowOf(about).getNextStartedActivity()).getStringExtra(Intent.EXTRA_SUBJECT));
		about.findViewById(R.id.btn_share).performClick();
		assertTrue(inner(shadowOf(about).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT)
				.contains("market://details?id=com.pribelia.forum.forummiatanetvb"));
		about.findViewById(R.id.btn_other_apps).performClick();
		assertEquals("market://search?q=pub:Forums", shadowOf(about).getNextStartedActivity().getDataString());
		shadowOf(about.getApplication()).checkActivities(true); // no market app installed
		// With activity checking on, the second tap finds no handler for the market search intent,
		// and the screen shows a toast instead.
		about.findViewById(R.id.btn_other_apps).performClick();
		assertEquals("There is no market app installed", ShadowToast.getTextOfLatestToast());
		about.findViewById(R.id.btn_legal).performClick();
		String legal = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(legal, legal.startsWith("This application is an unofficial reader of WF Forum (http://127.0.0.1:18089/) and"));
		assertTrue(legal.endsWith("without warranty of any kind."));
	}

	@Test
	public void optionsMenuOpensEachScreen() {
		// The menu comes from BaseActivity, so any list screen works here. The topic is loaded
		// first so that the page that view-in-browser opens is the topic's address.
		TopicActivity topic = ReadingTest.load(TopicActivity.class, "showthread.php?t=2");
		shadowOf(topic).clickMenuItem(R.id.menu_view_browser);
		assertEquals("http://127.0.0.1:18089/showthread.php?t=2", shadowOf(topic).getNextStartedActivity().getDataString());
		shadowOf(topic).clickMenuItem(R.id.menu_register);
		assertEquals("http://127.0.0.1:18089/register.php", shadowOf(topic).getNextStartedActivity().getDataString());
		shadowOf(topic).clickMenuItem(R.id.menu_share);
		assertEquals(Intent.ACTION_SEND, inner(shadowOf(topic).getNextStartedActivity()).getAction());
		shadowOf(topic).clickMenuItem(R.id.menu_login);
		// The login, about and settings items start activities by class. follow checks the
		// component name and opens each one.
		follow(topic, LoginActivity.class);
		shadowOf(topic).clickMenuItem(R.id.menu_about);
		follow(topic, AboutActivity.class);
		shadowOf(topic).clickMenuItem(R.id.menu_settings);
		follow(topic, SettingsActivity.class);
	}

	@Test
	@SuppressWarnings("deprecation")
	public void settingsTurnNotificationsOff() {
		SettingsActivity settings = open(SettingsActivity.class, null);
		CheckBoxPreference notifications = (CheckBoxPreference) settings.findPreference("prefNotifications");
		// On a fresh install the preference starts checked. Unchecking it writes false straight to
		// the default shared preferences.
		assertTrue(notifications.isChecked());
		notifications.setChecked(false);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("prefNotifications", true));
	}

	@Test
	public void rateUsOnTenthStartWhenMarketInstalled() {
		MainActivity ninth = open(MainActivity.class, null);
		// Seeds the start counter under appStart2 with 8, so that the next two opens are the ninth
		// and tenth starts the test name refers to.
		ninth.getSharedPreferences(Session.PREFS_NAME, 0).edit().putInt("appStart2", 8).commit();
		open(MainActivity.class, null);
		assertNull("no market app, no prompt", ShadowAlertDialog.getLatestAlertDialog());

		PackageInfo market = new PackageInfo();
		market.packageName = "com.android.vending";
		// Registering a package under the store's name makes a market app present, so the tenth
		// start shows the rating dialog.
		shadowOf(ninth.getPackageManager()).installPackage(market);
		MainActivity tenth = open(MainActivity.class, null);
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(rate.isShowing());
		rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the queued main-thread work from the click before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.pribelia.forum.forummiatanetvb", shadowOf(tenth).getNextStartedActivity().getDataString());
	}

	@Test
	public void rotationKeepsTheLoadedPages() {
		// setup runs create, start and resume. recreate then destroys and rebuilds the activity,
		// as a rotation does.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.recreate();
		await(() -> !rows(main.get()).isEmpty());
		assertEquals(FrontPageTest.FORUMS, rows(main.get()));

		ActivityController<SubforumActivity> forum = Robolectric.buildActivity(SubforumActivity.class,
				ReadingTest.url(SubforumActivity.class, "forumdisplay.php?f=1")).setup();
		await(() -> !rows(forum.get()).isEmpty());
		// The footer's third button loads the next page, whose rows include the welcome thread.
		ReadingTest.footer(forum.get()).findViewById(R.id.button3).performClick();
		await(() -> rows(forum.get()).contains("Welcome to the forum"));
		forum.recreate();
		// bound from the retained task at once, on the page that was shown
		assertTrue(rows(forum.get()).contains("Welcome to the forum"));
		// The recreated activity must report page 2, matching the rows it shows.
		assertEquals(2, forum.get().pageNumber);

		ActivityController<TopicActivity> topic = Robolectric.buildActivity(TopicActivity.class,
				ReadingTest.url(TopicActivity.class, "showthread.php?t=2")).setup();
		await(() -> !rows(topic.get()).isEmpty());
		topic.recreate();
		assertTrue(rows(topic.get()).contains("Be kind to each other."));
	}
}
