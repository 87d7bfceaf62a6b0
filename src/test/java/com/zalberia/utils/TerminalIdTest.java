/*
 * Stores an id under the terminal id display name in the MediaStore. It then checks that
 * getTerminalId first answers empty and later answers an id in lowercase UUID form. It also checks
 * that the same id keeps coming back and that it is what the newest matching MediaStore entry
 * holds.
 */
package com.zalberia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;

public class TerminalIdTest extends AppCase {
	@Test
	public void invalidStoredIdIsRejectedThenTheLookedUpIdIsReturnedAndStored() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
		ContentResolver cr = activity.getContentResolver();
		Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, "mnineskm_terminal_id");
		values.put(MediaStore.MediaColumns.MIME_TYPE, "image/x-icon");
		OutputStream os = cr.openOutputStream(cr.insert(images, values));
		os.write("00000000-0000-0000-0000-000000000000".getBytes());
		os.close();

		// The accepted id appears only on a later call, so the loop polls every 50 ms up to 100
		// times, about five seconds in all.
		assertEquals("", Status.getTerminalId("0"));
		String id = "";
		for (int i = 0; i < 100 && id.isEmpty(); i++) {
			Thread.sleep(50);
			id = Status.getTerminalId("0");
		}
		assertTrue(id, id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
		assertEquals(id, Status.getTerminalId("0"));

		// _ID DESC puts the newest entry first, and the % in LIKE also matches names that extend
		// the base name.
		Cursor cursor = cr.query(images, null, MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?",
				new String[] {"mnineskm_terminal_id%"}, MediaStore.MediaColumns._ID + " DESC");
		assertTrue(cursor.moveToFirst());
		InputStream is = cr.openInputStream(ContentUris.withAppendedId(images, cursor.getLong(
				cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID))));
		assertEquals(id, new String(is.readAllBytes()));
		is.close();
		cursor.close();
	}
}
