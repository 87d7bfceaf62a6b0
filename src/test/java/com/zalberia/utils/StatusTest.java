/*
 * Checks Status's device facts and settings shortcuts. These cover the battery level taken from
 * battery broadcasts while listening is on, the language, model, OS and app version, the Android
 * ID with an aid- prefix, the GPS provider state, and the intents that open location and app
 * settings.
 */
package com.zalberia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;

public class StatusTest extends AppCase {
	private void battery(int level, int scale) {
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
		// Idling lets the registered receiver handle the broadcast before the level is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void batteryLevelFollowsTheBroadcastUntilStopped() {
		Status.Battery_Start();
		battery(45, 50);
		// The level is a percentage of the scale: 45 of 50 gives 90.
		assertEquals(90, Status.getBatteryLevel());
		Status.Battery_Stop();
		battery(10, 50);
		// After Battery_Stop, the 10 of 50 broadcast (20) is not heard, so the last value of 90
		// remains.
		assertEquals(90, Status.getBatteryLevel());
	}

	@Test
	public void deviceAndAppFacts() {
		assertEquals("en-US", Status.getDevLang());
		assertEquals(Build.MANUFACTURER + "|" + Build.MODEL, Status.getDevModel());
		assertEquals(35, Status.getDevOsCode());
		assertEquals(Build.VERSION.RELEASE, Status.getDevOsVer());
		assertEquals(1, Status.getVersionCode());

		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "");
		// An empty Android ID gives an empty result, without the aid- prefix.
		assertEquals("", Status.getIMEI());
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		assertEquals("aid-9774d56d682e549c", Status.getIMEI());

		LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertFalse(Status.isOpenedOfGPS());
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertTrue(Status.isOpenedOfGPS());
	}

	@Test
	public void settingsScreensAreOpened() {
		Status.openLocationActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		Status.openSettingActivity();
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		// The settings Uri names this app's package under the package: scheme.
		assertEquals("package:com.m9skm.skm1", details.getDataString());
	}
}
