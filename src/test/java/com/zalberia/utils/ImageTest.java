/*
 * Drives Image.pick, Image.pickAndCrop and Image.compressRawData through AppActivity. Each pick
 * starts a picker for a result, and the test answers it through the shadow activity. The outcome
 * is read from the output file and from the callback script cb(error, path), whose arguments are
 * backquoted strings. Cropping passes through CropActivity, which the test builds from the intent
 * the app started.
 */
package com.zalberia.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.android.camera.CropActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

public class ImageTest extends AppCase {
	private File dir;

	@Before
	public void grantStorage() {
		// With the permission already granted, each test expects the picker itself to be the
		// activity that was started.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
		dir = activity.getCacheDir();
	}

	private File png(String name, int width, int height) throws Exception {
		File file = new File(dir, name);
		FileOutputStream fos = new FileOutputStream(file);
		// A blank ARGB bitmap of the requested size. The quality argument of 100 has no effect on
		// PNG, which is lossless.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		return file;
	}

	/** The system picker answers the request that the app started with the given code. */
	private void answer(int requestCode, int resultCode, Intent data) {
		// Takes the oldest pending start-for-result. Its request code shows which request the app
		// made: 100 for pick, 102 for pickAndCrop and 101 for the crop screen.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		shadowOf(activity).receiveResult(started.intent, resultCode, data);
	}

	private static void assertSize(File file, int width, int height) {
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		// Comparing a single WxH string makes a failure show both dimensions at once.
		assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
	}

	@Test
	public void pickScalesLargeImagesDownAndCopiesSmallOnes() throws Exception {
		File out = new File(dir, "out.jpg");
		Image.pick(100, 100, out.getPath(), "cb");
		// The 400x200 source must come out at 100x50: the longer side meets the 100 bound and the
		// 2:1 aspect ratio is kept.
		answer(100, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png("big.png", 400, 200))));
		assertSize(out, 100, 50);

		// 40x30 already fits inside 100x100, so the output is expected to equal the source byte
		// for byte, not to be re-encoded.
		File small = png("small.png", 40, 30);
		Image.pick(100, 100, out.getPath(), "cb");
		answer(100, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(small)));
		assertArrayEquals(Files.readAllBytes(small.toPath()), Files.readAllBytes(out.toPath()));
		// The first argument is the error, empty here, and the second is the output path.
		String done = "cb(``,`" + out.getPath() + "`)";
		assertEquals(List.of(done, done), scripts());
	}

	@Test
	public void pickReadsAStreamToItsEndAndReportsFailuresAsPlainText() throws Exception {
		File small = png("piped.png", 40, 30);
		byte[] bytes = Files.readAllBytes(small.toPath());
		// A content Uri that the resolver serves from the stream registered below, not from a
		// file.
		Uri piped = Uri.parse("content://com.m9skm.skm1.photos/piped");
		// Like a pipe, the stream tells nothing of its size before it is read.
		shadowOf(activity.getContentResolver()).registerInputStream(piped,
				new FilterInputStream(new ByteArrayInputStream(bytes)) {
					@Override
					public int available() {
						return 0;
					}
				});
		File out = new File(dir, "piped.jpg");
		Image.pick(100, 100, out.getPath(), "cb");
		answer(100, Activity.RESULT_OK, new Intent().setData(piped));
		// The whole PNG arrives even though available() reported 0, so the copy read to the end of
		// the stream.
		assertArrayEquals(bytes, Files.readAllBytes(out.toPath()));

		// The name contains a backquote and ${...}. In the expected script these appear as \` and
		// \${, so the path can neither end the template string nor interpolate.
		File notes = new File(dir, "it`s ${day}.txt");
		Files.write(notes.toPath(), "no image".getBytes());
		Image.pick(100, 100, out.getPath(), "cb");
		answer(100, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
		// A file that does not decode gives the error text "Load file failed, " followed by its
		// path, and an empty path argument.
		assertEquals(List.of("cb(``,`" + out.getPath() + "`)",
				"cb(`Load file failed, " + dir.getPath() + "/it\\`s \\${day}.txt`,``)"), scripts());
	}

	@Test
	public void pickAndCropGoesThroughTheCropScreen() throws Exception {
		File out = new File(dir, "crop.jpg");
		Image.pickAndCrop(64, 64, out.getPath(), "cb");
		// The picked image comes back under code 102, and the app then starts the crop screen
		// under code 101.
		answer(102, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png("wide.png", 300, 100))));
		ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(101, crop.requestCode);
		// CropActivity crops in onCreate and finishes at once, so setup() alone runs the whole
		// crop.
		Activity screen = Robolectric.buildActivity(CropActivity.class, crop.intent).setup().get();
		assertTrue(screen.isFinishing());
		// The app receives CropActivity's own result code, as Android would deliver it on finish,
		// with no data intent.
		shadowOf(activity).receiveResult(crop.intent, shadowOf(screen).getResultCode(), null);
		// The 64x64 size comes from the outputX and outputY that the app asked CropActivity for.
		assertSize(out, 64, 64);
		assertEquals(List.of("cb(``,`" + out.getPath() + "`)"), scripts());
	}

	@Test
	public void backingOutOrAFailedCropIsCanceled() throws Exception {
		Image.pick(100, 100, new File(dir, "a.jpg").getPath(), "cb");
		// Backing out of the picker gives RESULT_CANCELED with no data.
		answer(100, Activity.RESULT_CANCELED, null);

		Image.pickAndCrop(64, 64, new File(dir, "b.jpg").getPath(), "cb");
		// gone.png never exists, so CropActivity cannot open it and returns RESULT_CANCELED. The
		// app reports this the same way as a back-out, as Canceled.
		answer(102, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(dir, "gone.png"))));
		ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		Activity screen = Robolectric.buildActivity(CropActivity.class, crop.intent).setup().get();
		shadowOf(activity).receiveResult(crop.intent, shadowOf(screen).getResultCode(), null);
		assertEquals(List.of("cb(`Canceled`,``)", "cb(`Canceled`,``)"), scripts());
	}

	@Test
	public void compressRawDataTurnsRgbaIntoJpegOrGivesTheError() throws Exception {
		File raw = new File(dir, "raw.rgba");
		// Four RGBA pixels make 16 bytes, exactly 2x2x4, which is enough for a 2x2 JPEG.
		Files.write(raw.toPath(), new byte[] {10, 20, 30, -1, 10, 20, 30, -1, 10, 20, 30, -1, 10, 20, 30, -1});
		File jpg = new File(dir, "raw.jpg");
		// An empty string means success, and any other string is the error message.
		assertEquals("", Image.compressRawData(2, 2, 80, raw.getPath(), jpg.getPath()));
		assertSize(jpg, 2, 2);
		// A 4x4 image needs 64 bytes but the file holds only 16, so the call fails and leaves no
		// partial output file.
		assertNotEquals("", Image.compressRawData(4, 4, 80, raw.getPath(), new File(dir, "short.jpg").getPath()));
		assertTrue(!new File(dir, "short.jpg").exists());
	}
}
