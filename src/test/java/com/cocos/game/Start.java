/*
 * Launches AppActivity through Robolectric as Android would, with a VIEW deep link when the uri
 * system property is set. It then calls Launcher's start and loaded hooks, runs the work queued on
 * the main looper, and prints Launcher's two state flags.
 */
package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.zalberia.utils.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, run under Robolectric as the host: Android launches AppActivity (with the data
 * URI given as -Duri=...), then the game's script does its part at boot. The engine stand-in
 * prints each script the app hands it. An example, not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		String uri = System.getProperty("uri", "");
		// An empty or absent property keeps the plain MAIN intent, so no launch URI reaches the
		// app.
		if (!uri.isEmpty()) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		}
		Robolectric.buildActivity(AppActivity.class, intent).setup();
		Launcher.onStart();
		Launcher.onLoaded();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("started: " + Launcher.isStarted() + ", loaded: " + Launcher.isLoaded());
	}
}
