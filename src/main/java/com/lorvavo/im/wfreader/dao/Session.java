/*
 * Keeps forum login cookies as parallel key and value lists and moves them to and from the private
 * Session preferences file. A stored session is read back by getSessionFromPreference, whose null
 * result the app's screens treat as logged out, and clearSession wipes it. hashIt turns text into
 * a lowercase hex digest.
 */
package com.lorvavo.im.wfreader.dao;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.pribelia.forum.forummiatanetvb.R;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class Session {

	public static final String PREFS_NAME = "Session";

	public ArrayList<String> cookieValues;
	public ArrayList<String> cookieKeys;

	// form keys
	public static final String REQUEST_DO_KEY = "do";
	public static final String REQUEST_SECURITYTOKEN_KEY = "securitytoken";
	public static final String REQUEST_COOKIEUSER_KEY = "cookieuser";
	public static final String REQUEST_USERNAME_KEY = "vb_login_username";
	public static final String REQUEST_MD5PASSWORD_KEY = "vb_login_md5password";

	// cookie keys
	public static final String COOKIE_USERID_KEY = "bbuserid";
	public static final String COOKIE_PASSWORD_KEY = "bbpassword";
	public static final String COOKIE_HASH_KEY = "bbsessionhash";

	// session keys
	public static final String SESSION_SECURITYTOKEN = "securitytoken";

	// login activity
	public static final String LOGGED_IN_USERNAME = "loggedInUsername";

	/**
	 * Keys are copied into a new list but values are kept by reference, so the caller's value list
	 * stays shared.
	 */
	public Session(ArrayList<String> cookieKeys, ArrayList<String> cookieValues) {
		this.cookieValues = cookieValues;
		ArrayList<String> cookieKeysArray = new ArrayList<String>();

		for (String key : cookieKeys) {
			cookieKeysArray.add(key);
		}

		this.cookieKeys = cookieKeysArray;
	}

	/**
	 * Does nothing if either argument is null; values must be at least as long as keys, since
	 * pairs are matched by index.
	 */
	public static void saveSessionToPreference(Activity activity, Session session) {
		if (null == session || null == activity) {
			return;
		}

		SharedPreferences settings = activity.getSharedPreferences("Session", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		Log.d("MY", "saveSessionToPreference");

		for (int i = 0; i < session.cookieKeys.size(); i++) {
			editor.putString(session.cookieKeys.get(i), session.cookieValues.get(i));
		}

		editor.commit();
	}

	public static void clearSession(Activity activity) {
		SharedPreferences settings = activity.getSharedPreferences("Session", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		Log.d("MY", "deleteSession");

		// Clearing the whole file also resets the counts Counter keeps here, so the quote hint
		// shows again.
		editor.clear();
		editor.commit();

		SharedPreferences pref = activity.getSharedPreferences("topicPostProperties", Activity.MODE_PRIVATE);
		pref.edit().clear().commit();
	}

	public static Session getSessionFromPreference(Activity activity) {
		ArrayList<String> cookieKeys = new ArrayList<String>();
		String cookiePrefix = activity.getString(R.string.cookie_prefix);
		cookieKeys.add(cookiePrefix + "sessionhash");
		cookieKeys.add(cookiePrefix + "userid");
		cookieKeys.add(cookiePrefix + "password");

		ArrayList<String> cookieValues = new ArrayList<String>();
		Session session = null;

		SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		String value = settings.getString(cookieKeys.get(0), null);

		// Only the session-hash entry decides if a session exists; a missing user id or password
		// becomes "-". Keys are the resource prefix plus sessionhash, userid and password.
		if (value != null) {
			for (String key : cookieKeys) {
				cookieValues.add(settings.getString(key, "-"));
			}

			session = new Session(cookieKeys, cookieValues);
		}

		return session;
	}

	@Override
	public String toString() {
		String msg = "";

		// E.g. keys [a, b] with values [1, 2] give "a=1;b=2;".
		for (int i = 0; i < cookieKeys.size(); i++) {
			msg += cookieKeys.get(i) + "=" + cookieValues.get(i) + ";";
		}

		return msg;
	}

	public static String hashIt(String input, String passwordCryptoAlgo) {
		MessageDigest m = null;
		try {
			m = MessageDigest.getInstance(passwordCryptoAlgo);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		byte[] bytes = input.getBytes();
		m.update(bytes, 0, bytes.length);
		byte[] digest = m.digest();
		// toString(16) drops leading zero nibbles: a 16-byte digest starting 0x0f yields 31 chars,
		// which the loop pads back to 32.
		String hash = new BigInteger(1, digest).toString(16);
		// keep leading zeros of the digest
		while (hash.length() < digest.length * 2) {
			hash = "0" + hash;
		}

		return hash;
	}

}
