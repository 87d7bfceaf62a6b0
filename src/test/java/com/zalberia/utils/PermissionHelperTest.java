/*
 * Checks PermissionHelper's request flow. A permission that is already held answers the callback
 * at once without a request. A denied one answers false and can offer the app's settings screen. A
 * due rationale dialog appears before the system request. Results reach the helper through
 * AppActivity.onRequestPermissionsResult.
 */
package com.zalberia.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelperTest extends AppCase {
	private final List<String> answers = new ArrayList<String>();
	/**
	 * Each answer is recorded as code:outcome, so a whole sequence can be compared with one
	 * assertEquals.
	 */
	private final PermissionHelper.PermissionCallback callback = new PermissionHelper.PermissionCallback() {
		@Override
		public void onResult(int requestCode, boolean granted) {
			answers.add(requestCode + ":" + granted);
		}

		@Override
		public void onSettingsOpened(int requestCode) {
			answers.add(requestCode + ":settings");
		}
	};

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper lets work posted by the click run before the test looks at its
		// effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void grantedPermissionAnswersAtOnce() {
		// Code 0 reads true once RECORD_AUDIO is granted below, so it stands for that permission.
		assertFalse(PermissionHelper.hasPermission(0));
		assertFalse(PermissionHelper.hasPermission(99));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		assertTrue(PermissionHelper.hasPermission(0));
		PermissionHelper.requestPermission(0, callback);
		assertEquals(List.of("0:true"), answers);
		// No system request was made, because the permission was already held.
		assertEquals(null, shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void deniedRequestAnswersFalseAndOffersTheSettings() {
		// The settings offer is turned on through a static switch before the denial happens.
		PermissionHelper.setShowSettingsOnDenial(true);
		PermissionHelper.requestPermission(8, callback);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(8, request.requestCode);
		// Code 8 requests WRITE_EXTERNAL_STORAGE.
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		activity.onRequestPermissionsResult(8, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(List.of("8:false"), answers);
		// Cleared so that the next started activity read below is the one the dialog's button
		// opens.
		shadowOf(activity).clearNextStartedActivities();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// The positive button opens the application details settings.
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void rationaleIsShownBeforeTheRequestWhenDue() {
		// With a rationale due, the helper shows the message first and requests nothing until the
		// user agrees.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
		PermissionHelper.showRationaleOrRequest(0, callback, "The microphone, please.");
		assertEquals(null, shadowOf(activity).getLastRequestedPermission());
		AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The microphone, please.", shadowOf(rationale).getMessage().toString());
		click(rationale, DialogInterface.BUTTON_POSITIVE);
		// The system request is made only after the positive click, still under code 0.
		assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
		activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.RECORD_AUDIO},
				new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(List.of("0:true"), answers);
	}
}
