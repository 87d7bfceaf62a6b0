/*
 * Turns the data URI of the launching Intent into a JS snippet that fills japp.launchParams, then
 * evaluates it in the game's script engine. onStart does this synchronously at startup, together
 * with the native version, platform and channel. launchByURL does it for a later Intent and then
 * calls japp.launchByURL. The started and loaded flags only record that onStart and onLoaded have
 * run.
 */
package com.zalberia.utils;

import android.content.Intent;
import android.net.Uri;

import com.cocos.game.AppActivity;

public final class Launcher {
	private static boolean started = false;
	private static boolean loaded = false;
	private static String launchScript = "";

	private static void buildLaunchScript(Intent intent) {
		launchScript = "";
		Uri uri = intent.getData();
		if (uri == null)
			return;
		launchScript += "if (window.japp) japp.launchParams={url:'" + jsString(uri.toString())
				+ "',scheme:'" + jsString(uri.getScheme()) + "',"
				+ "host:'" + jsString(uri.getHost()) + "',port:" + uri.getPort()
				+ ",path:'" + jsString(uri.getPath()) + "',query:'" + jsString(uri.getQuery()) + "'};";
	}

	/**
	 * String.valueOf turns null into "null", so a URI without a query yields query:'null'.
	 */
	static String jsString(String value) {
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r")
				.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
	}

	public static boolean isLoaded() {
		return loaded;
	}

	public static boolean isStarted() {
		return started;
	}

	public static void launchByURL(Intent intent) {
		if (intent == null || intent.getData() == null) {
			return;
		}
		buildLaunchScript(intent);
		Misc.evalString(launchScript + ";if (window.japp && japp.launchByURL) japp.launchByURL();");
	}

	public static void onLoaded() {
		loaded = true;
	}

	public static void onLogined(int cookie) {
	}

	public static void onStart() {
		Intent intent = AppActivity.getContext().getIntent();
		buildLaunchScript(intent);
		String script = "japp.NATIVE_VER=" + Status.getVersionCode() + ";";
		script += "japp.PLATFORM=" + 10 + ";";
		int channel = 0;
		script += "japp.CHANNEL=" + channel + ";";
		Misc.evalString(script + launchScript, true);
		started = true;
	}
}
