/*
 * Stores the front page's links in one SQLite table so that they can be shown without waiting for
 * a download. Rows are read back in _id order, which is insertion order, so the list keeps the
 * order it was saved in. insertFrontPage only appends, so replacing the cache takes trunkTables
 * first.
 */
package com.lorvavo.im.wfreader.core.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorvavo.im.wfreader.dao.Link;

import java.util.ArrayList;

/**
 * SQLite cache of the front page's forum links. Each call closes the database when done, since
 * callers make a new adapter each time.
 */
public class DbAdapter extends SQLiteOpenHelper {

	private static final String TABLE_FRONT_PAGE = "front_page";

	public DbAdapter(Context context) {
		// Schema version 1. Raising it runs onUpgrade, which drops the table and with it every
		// cached link.
		super(context, "forum_cache.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_FRONT_PAGE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, anchor TEXT, url TEXT, description TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FRONT_PAGE);
		onCreate(db);
	}

	public boolean hasRows() {
		boolean hasRows = DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_FRONT_PAGE) > 0;
		close();
		return hasRows;
	}

	public ArrayList<Link> loadFrontPageCache() {
		ArrayList<Link> links = new ArrayList<Link>();
		// Ordering by the AUTOINCREMENT _id returns the links in the order insertFrontPage stored
		// them.
		Cursor c = getReadableDatabase().query(TABLE_FRONT_PAGE, new String[] { "anchor", "url", "description" }, null, null, null, null, "_id");
		while (c.moveToNext()) {
			links.add(new Link(c.getString(0), c.getString(1), c.getString(2)));
		}
		c.close();
		close();
		return links;
	}

	public void trunkTables() {
		getWritableDatabase().delete(TABLE_FRONT_PAGE, null, null);
		close();
	}

	public void insertFrontPage(ArrayList<Link> links) {
		SQLiteDatabase db = getWritableDatabase();
		// The whole list is written in one transaction. If an exception escapes the loop,
		// setTransactionSuccessful is skipped and endTransaction rolls back every insert.
		// Otherwise all links are committed together.
		db.beginTransaction();
		try {
			for (Link link : links) {
				ContentValues values = new ContentValues();
				values.put("anchor", link.anchor);
				values.put("url", link.url);
				values.put("description", link.description);
				db.insert(TABLE_FRONT_PAGE, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			close();
		}
	}
}
