/*
 * Launches AppActivity with a deep link and checks the scripts that Launcher hands to the game. On
 * start it sends the native version, platform and channel, then the link split into url, scheme,
 * host, port, path and query. On a new intent it sends the same launchParams followed by a
 * launchByURL call.
 */
package com.zalberia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

import java.util.List;

public class LauncherTest extends AppCase {
	@Override
	protected Intent launchIntent() {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("m9skm://room.example:8080/join?id=7"));
	}

	@Test
	public void startHandsVersionPlatformChannelAndLaunchParams() {
		Launcher.onStart();
		assertTrue(Launcher.isStarted());
		assertEquals(List.of("japp.NATIVE_VER=1;japp.PLATFORM=10;japp.CHANNEL=0;"
				+ "if (window.japp) japp.launchParams={url:'m9skm://room.example:8080/join?id=7',"
				+ "scheme:'m9skm',host:'room.example',port:8080,path:'/join',query:'id=7'};"), scripts());
	}

	@Test
	public void deepLinkWhileRunningReachesTheScript() {
		// Android's Uri gives -1 when there is no port and null when there is no query, so the
		// query arrives as the text 'null'. The apostrophe is escaped because the script string is
		// single-quoted.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("m9skm://open/it's")));
		assertEquals(List.of("if (window.japp) japp.launchParams={url:'m9skm://open/it\\'s',"
				+ "scheme:'m9skm',host:'open',port:-1,path:'/it\\'s',query:'null'};"
				+ ";if (window.japp && japp.launchByURL) japp.launchByURL();"), scripts());
	}
}
