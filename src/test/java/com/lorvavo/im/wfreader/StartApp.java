/*
 * Opens the main screen, waits until it lists at least one row, then prints its title and rows, so
 * the output is never taken before loading ends.
 */
package com.lorvavo.im.wfreader;

import org.junit.Test;

/**
 * Not a test: starts the app's MainActivity under Robolectric against the stub forum and prints
 * what its front screen lists. Run by the README's start command; the suite leaves it out.
 */
public class StartApp extends ForumTestBase {

	@Test
	public void start() {
		MainActivity main = open(MainActivity.class, null);
		await(() -> !rows(main).isEmpty());
		System.out.println("MainActivity (" + main.getTitle() + ") lists:\n" + rows(main));
	}
}
