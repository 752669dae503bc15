package com.lorvavo.im.wfreader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pribelia.forum.forummiatanetvb.R;

import forumstub.StubForum;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the stub forum of stubs/ (fresh from its seed for each test) and drives the app's screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase {

	@Before
	public void freshForum() throws Exception {
		StubForum.start(18089, Paths.get("stubs/forum-seed.txt")).reset();
	}

	/** Runs the main looper until the condition holds, while the app's downloads run. */
	public static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The list rows' texts below the title row, once the list is bound. */
	public static String rows(Activity activity) {
		ListView lv = activity.findViewById(R.id.listView1);
		StringBuilder b = new StringBuilder();
		for (int i = lv.getHeaderViewsCount(); lv.getAdapter() != null && i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			for (int id : new int[] { R.id.author, R.id.date, R.id.textView1, R.id.textView2 }) {
				TextView tv = row.findViewById(id);
				if (tv != null) {
					b.append(tv.getText()).append(" | ");
				}
			}
			b.append('\n');
		}
		return b.toString();
	}

	/** Taps a row of the activity's list; the title row is position 0. */
	public static void tap(Activity activity, int position) {
		ListView lv = activity.findViewById(R.id.listView1);
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, 0);
	}

	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Opens the screen that the activity started last. */
	public static <T extends Activity> T follow(Activity from, Class<T> screen) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !screen.getName().equals(next.getComponent().getClassName())) {
			fail("expected " + screen.getSimpleName() + ", started " + next);
		}
		return open(screen, next);
	}

	/** Logs in through the login screen. */
	public static void login(String user, String password) {
		LoginActivity login = open(LoginActivity.class, null);
		((TextView) login.findViewById(R.id.editText1)).setText(user);
		((TextView) login.findViewById(R.id.editText2)).setText(password);
		login.findViewById(R.id.button1).performClick();
		await(login::isFinishing);
	}
}
