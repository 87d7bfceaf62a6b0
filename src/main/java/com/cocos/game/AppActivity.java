/*
 * Keeps the running activity in a static field and passes Android callbacks on. Activity results
 * go to every listener in resultListeners, and permission results go to PermissionHelper. A new
 * intent first becomes the current intent and is then handed to Launcher.launchByURL.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.zalberia.utils.Launcher;
import com.zalberia.utils.PermissionHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's main activity, which hosts the game. It hands activity results, permission results
 * and deep links on to the utility classes.
 */
public class AppActivity extends Activity {
	/**
	 * Listeners are called in the order they were added, and this class only reads the list.
	 * Because it is a plain ArrayList, adding a listener while onActivityResult is iterating would
	 * throw ConcurrentModificationException.
	 */
	public static final List<PreferenceManager.OnActivityResultListener> resultListeners
			= new ArrayList<PreferenceManager.OnActivityResultListener>();
	private static Activity context;

	public static Activity getContext() {
		return context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getContext returns null until the first onCreate has run, and a newer instance of the
		// activity replaces the older one.
		context = this;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (PreferenceManager.OnActivityResultListener listener : resultListeners) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, a later getIntent call would still return the launch intent instead
		// of this deep link.
		setIntent(intent);
		Launcher.launchByURL(intent);
	}
}
