/*
 * Counts how often an action has run, per id, in the Session preferences file.
 */
package com.lorvavo.im.wfreader.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.lorvavo.im.wfreader.dao.Session;

public class Counter {

	/**
	 * The first call returns 1; the incremented value is returned even when commit fails.
	 */
	public static int runCount(Activity activity, String id) {
		SharedPreferences sp = activity.getSharedPreferences(Session.PREFS_NAME, Activity.MODE_PRIVATE);
		int counter = sp.getInt(id, 0); // 0 is the default value.

		counter++;

		if (sp.edit().putInt(id, counter).commit()) {
			Log.i("MY", id + " counter value saved: " + counter);
		}

		return counter;
	}

}
