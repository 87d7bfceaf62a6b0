/*
 * Exercises Misc's helpers. Dialogs and the clipboard answer through scripts, while hashing,
 * copying, bitmap encoding and date parsing return their results directly. openURL and shareText
 * start intents, toast shows a toast, and saveToGallery writes either to the MediaStore or into
 * DCIM/game.
 */
package com.zalberia.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.List;

public class MiscTest extends AppCase {
	@Test
	public void alertDialogAnswersWithTheButtonAndLeavesOutEmptyLabels() {
		// An empty negative label hides that button instead of showing a blank one.
		Misc.alertDialog("Title", "Sure?", "Yes", "", "cb");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Misc.alertDialog("Title", "Sure?", "Yes", "No", "cb");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Callbacks receive the DialogInterface button constants, where BUTTON_POSITIVE is -1 and
		// BUTTON_NEGATIVE is -2.
		assertEquals(List.of("cb(-1)", "cb(-2)"), scripts());
	}

	@Test
	public void clipboardTextComesBackEscaped() {
		// The input is it's "a" followed by a backslash, a newline and b. The expected script
		// escapes ' as \', the backslash as \\ and the newline as \n, and leaves " alone because
		// the argument is single-quoted.
		Misc.setClipboardText("it's \"a\"\\\nb");
		Misc.getClipboardText("cb");
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// A clip that holds only a Uri yields '' rather than the Uri's text.
		clipboard.setPrimaryClip(ClipData.newRawUri("photo", Uri.parse("content://media/external/images/media/7")));
		Misc.getClipboardText("cb");
		assertEquals(List.of("cb('it\\'s \"a\"\\\\\\nb')", "cb('')"), scripts());
	}

	@Test
	public void hashesCopiesAndDates() throws Exception {
		// The standard MD5 of abc, in lowercase hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Misc.calcMD5("abc"));
		File src = new File(activity.getCacheDir(), "src.txt");
		Files.write(src.toPath(), "abc".getBytes());
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Misc.getFileMD5(src.getPath()));
		// A directory cannot be read as a file, so getFileMD5 returns an empty string rather than
		// throwing.
		assertEquals("", Misc.getFileMD5(activity.getCacheDir().getPath()));

		File dst = new File(activity.getCacheDir(), "dst.txt");
		assertTrue(Misc.fileCopy(src.getPath(), dst.getPath()));
		assertArrayEquals("abc".getBytes(), Files.readAllBytes(dst.toPath()));
		// Copying from a missing source returns false instead of throwing.
		assertFalse(Misc.fileCopy(new File(activity.getCacheDir(), "gone").getPath(), dst.getPath()));

		Bitmap bmp = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		// With true, bmpToByteArray recycles the bitmap after encoding it, as the next assert
		// checks.
		byte[] png = Misc.bmpToByteArray(bmp, true);
		assertTrue(bmp.isRecycled());
		assertEquals(3, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());

		// GregorianCalendar months start at 0, so 1 means February. A leading date-time in this
		// layout is enough, and the text after it is ignored.
		assertEquals(new GregorianCalendar(2024, 1, 29, 13, 5, 9).getTime(),
				Misc.strToDate("2024-02-29 13:05:09 and more"));
		// Text that cannot be parsed gives null, not an exception.
		assertNull(Misc.strToDate("yesterday"));
	}

	@Test
	public void urlsSharingAndToasts() {
		Misc.openURL("https://www.example.com/news");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://www.example.com/news", view.getDataString());

		Misc.shareText("come and play");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The send intent sits inside the chooser as EXTRA_INTENT and carries the text as
		// EXTRA_TEXT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("come and play", send.getStringExtra(Intent.EXTRA_TEXT));

		Misc.toast("saved", true);
		assertEquals("saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveToGalleryInsertsIntoTheMediaStoreOrCopiesIntoDcimGame() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
		File src = new File(activity.getCacheDir(), "shot.jpg");
		FileOutputStream fos = new FileOutputStream(src);
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, fos);
		fos.close();
		Misc.saveToGallery(src.getPath(), "shot.jpg", "cb");
		// Only the first insert is checked, for the display name and the Pictures relative path.
		ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("shot.jpg", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		assertEquals(Environment.DIRECTORY_PICTURES, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));

		// Only DCIM is created here. The game folder that the file lands in is therefore made by
		// saveToGalleryLegacy.
		new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM).mkdirs();
		Misc.saveToGalleryLegacy(src.getPath(), "day's.jpg", "cb");
		File saved = new File(Environment.getExternalStorageDirectory(), "DCIM/game/day's.jpg");
		assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(saved.toPath()));
		// The MediaStore save answers with two empty strings. The legacy save answers with an
		// empty error and the saved path, whose apostrophe is escaped as \'.
		assertEquals(List.of("cb('','')", "cb('','" + saved.getPath().replace("'", "\\'") + "')"), scripts());
	}
}
