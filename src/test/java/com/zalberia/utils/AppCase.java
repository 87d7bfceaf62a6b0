/*
 * Base class for the Robolectric tests. Before each test it sends System.out into a buffer and
 * launches AppActivity with launchIntent, which subclasses override. After the test it restores
 * System.out. scripts() drains the main looper and keeps the lines printed with the evalString:
 * prefix.
 */
package com.zalberia.utils;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cocos.game.AppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts AppActivity as Android does and collects the scripts that the engine stand-in is handed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	protected ActivityController<AppActivity> controller;
	protected AppActivity activity;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PrintStream stdout;

	protected Intent launchIntent() {
		return new Intent(Intent.ACTION_MAIN);
	}

	@Before
	public void startApp() {
		stdout = System.out;
		// System.out is redirected before the activity is built, so anything printed from onCreate
		// onward is captured.
		System.setOut(new PrintStream(printed, true));
		controller = Robolectric.buildActivity(AppActivity.class, launchIntent()).setup();
		activity = controller.get();
	}

	@After
	public void restoreOut() {
		System.setOut(stdout);
	}

	/** The scripts evaluated so far, once the main looper has run what is due within a second. */
	protected List<String> scripts() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		List<String> list = new ArrayList<String>();
		// The buffer is never cleared. Each call therefore returns every script since the test
		// began, not only the new ones.
		for (String line : printed.toString().split("\n")) {
			if (line.startsWith("evalString: ")) {
				list.add(line.substring("evalString: ".length()));
			}
		}
		return list;
	}
}
