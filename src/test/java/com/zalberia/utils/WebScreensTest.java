/*
 * Checks the two web screens opened by static start calls. WebGameActivity loads its URL and calls
 * the back callback with 0, whether closed by its exit button, a back2app link or Back.
 * WebcallActivity shows a progress dialog for the given time and hands non-web schemes to other
 * apps. It answers its callback once, with result or fail.
 */
package com.zalberia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

public class WebScreensTest extends AppCase {
	private <T extends android.app.Activity> ActivityController<T> startedScreen(Class<T> screen) {
		// Takes the intent the app started, checks that it targets the expected class, and builds
		// that screen from it.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** The page navigates to url; true when the screen handled it instead of loading it. */
	private static boolean navigate(WebView webView, String url) {
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}

	@Test
	public void webGameClosesByExitButtonBack2appOrBackWithOneCallback() {
		WebGameActivity.start("https://game.example/play", "onBack");
		ActivityController<WebGameActivity> game = startedScreen(WebGameActivity.class);
		assertEquals("https://game.example/play", shadowOf(game.get().webView).getLastLoadedUrl());
		// The exit button is looked up as child 1 of rootLayout, so changing the layout order
		// breaks this lookup.
		ImageButton exit = (ImageButton) game.get().rootLayout.getChildAt(1);
		exit.performClick();
		assertTrue(game.get().isFinishing());
		// The screen is run through to destroy, as Android would after finish.
		game.pause().stop().destroy();
		assertEquals(List.of("onBack(0)"), scripts());

		WebGameActivity.start("https://game.example/play", "onBack");
		game = startedScreen(WebGameActivity.class);
		WebGameActivity screen = game.get();
		assertTrue(navigate(screen.webView, "back2app://done"));
		assertTrue(screen.isFinishing());

		WebGameActivity.start("https://game.example/play", "onBack");
		game = startedScreen(WebGameActivity.class);
		// Back is handled by the screen itself. Each of the three ways of closing yields exactly
		// one onBack(0).
		game.get().onBackPressed();
		game.pause().stop().destroy();
		assertEquals(List.of("onBack(0)", "onBack(0)", "onBack(0)"), scripts());
	}

	@Test
	public void webCallShowsProgressHandsPaymentAppsOnAndAnswersOnce() {
		WebcallActivity.start("https://pay.example/order", "onPay", 300);
		ActivityController<WebcallActivity> call = startedScreen(WebcallActivity.class);
		WebcallActivity screen = call.get();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// The 300 passed to start is how long, in ms, the progress dialog stays. After 300 ms it
		// is gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertFalse(progress.isShowing());

		// A non-web scheme is not loaded in the WebView but is started for result in another app.
		assertTrue(navigate(screen.webView, "weixin://dl/pay?id=1"));
		Intent external = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("weixin://dl/pay?id=1", external.getDataString());
		// The payment app covers the screen, and the user comes back from it.
		call.pause().stop();
		// The user's return makes the screen finish and answer onPay(0,'result').
		shadowOf(screen).receiveResult(external, Activity.RESULT_OK, null);
		assertTrue(screen.isFinishing());
		call.destroy();
		assertEquals(List.of("onPay(0,'result')"), scripts());

		WebcallActivity.start("https://pay.example/order", "onPay", 0);
		call = startedScreen(WebcallActivity.class);
		// A qjapi-return URL also counts as a success return, giving the second onPay(0,'result').
		assertTrue(navigate(call.get().webView, "http://qjapi-return.example/ok"));
		assertTrue(call.get().isFinishing());

		WebcallActivity.start("https://pay.example/order", "onPay", 0);
		call = startedScreen(WebcallActivity.class);
		call.pause().stop();
		// back2app answers fail instead. Each screen answers once, so three starts give three
		// scripts.
		assertTrue(navigate(call.get().webView, "back2app:done"));
		assertEquals(List.of("onPay(0,'result')", "onPay(0,'result')", "onPay(0,'fail')"), scripts());
	}
}
