/*
 * Answers game queries about the device and app: battery level, locale, model, OS version, an ID
 * based on ANDROID_ID, the terminal ID from TerminalIdStore and the package version code. It also
 * opens system settings screens. The battery level is kept current by a receiver that
 * Battery_Start registers and Battery_Stop unregisters, and it reads 100 until the first broadcast
 * arrives. The version code is read from the package manager once and then cached.
 */
package com.zalberia.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.LocaleList;
import android.provider.Settings;

import com.cocos.game.AppActivity;

import java.util.Locale;

public final class Status {
	private static int batteryLevel = 100;
	private static int versionCode = 0;

	private static BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
			// Converts to a percentage; for example, level 45 on scale 50 gives 90. Math.max
			// avoids a division by zero when EXTRA_SCALE is missing.
			batteryLevel = level * 100 / Math.max(1, scale);
		}
	};

	public static void Battery_Start() {
		Activity activity = AppActivity.getContext();
		IntentFilter filter = new IntentFilter();
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current value
		// right after registering.
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		activity.registerReceiver(batteryReceiver, filter);
	}

	public static void Battery_Stop() {
		Activity activity = AppActivity.getContext();
		// unregisterReceiver throws IllegalArgumentException if the receiver is not registered, as
		// when Battery_Start has not been called first.
		activity.unregisterReceiver(batteryReceiver);
	}

	static String getAndroidId() {
		Activity activity = AppActivity.getContext();
		String id = Settings.Secure.getString(activity.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return !Misc.isEmpty(id) ? "aid-" + id : "";
	}

	public static int getBatteryLevel() {
		return batteryLevel;
	}

	public static String getDevLang() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Locale locale = LocaleList.getDefault().get(0);
			// Gives language-country, such as en-US; a locale with no country gives, for example,
			// "en-".
			return locale.getLanguage() + "-" + locale.getCountry();
		} else {
			Locale locale = Locale.getDefault();
			return locale.getLanguage() + "-" + locale.getCountry();
		}
	}

	public static String getDevModel() {
		return Build.MANUFACTURER + "|" + Build.MODEL;
	}

	public static int getDevOsCode() {
		return Build.VERSION.SDK_INT;
	}

	public static String getDevOsVer() {
		return Build.VERSION.RELEASE;
	}

	public static String getIMEI() {
		return getAndroidId();
	}

	/**
	 * channel is not used.
	 */
	public static String getTerminalId(String channel) {
		return TerminalIdStore.getTerminalId();
	}

	public static int getVersionCode() {
		// 0 means not yet read, so a failed lookup is retried on the next call.
		if (versionCode == 0) {
			try {
				PackageInfo pi = AppActivity.getContext().getPackageManager()
						.getPackageInfo(AppActivity.getContext().getPackageName(), 0);
				versionCode = pi.versionCode;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return versionCode;
	}

	public static boolean isOpenedOfGPS() {
		Activity activity = AppActivity.getContext();
		LocationManager manager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
		//如果GPS是否打开
		if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return true;
		}
		return false;
	}

	public static void openLocationActivity() {
		Activity activity = AppActivity.getContext();
		Intent intent = new Intent().setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		activity.startActivity(intent);
	}

	public static void openSettingActivity() {
		Activity activity = AppActivity.getContext();
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The package: URI opens this app's own details page.
		Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
		intent.setData(uri);
		activity.startActivity(intent);
	}

	public static void printHardwareInfo() {
	}
}
