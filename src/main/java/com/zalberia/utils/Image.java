/*
 * Lets the game pick a gallery image and either save it, downscaled to fit a bounding box, or send
 * it through a crop screen, then reports back to a JS callback. pick and pickAndCrop request
 * permission, store the callback, output path and size bounds in static fields, and start a
 * picker. The static listener registered with AppActivity routes results by request code: 100 to
 * saveScaledImage, 102 to onPickResult and then startCrop, and 101 to onCropResult. Each flow ends
 * in invokeCallback, which calls the JS function with an error text and a result path and clears
 * the shared state. A second pick started before the first ends overwrites that state.
 */
package com.zalberia.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.Toast;

import com.cocos.game.AppActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class Image {
	/**
	 * JS function expression to call with (error, result); it is null once a callback has been
	 * delivered.
	 */
	private static String callbackName;
	private static String outputPath;
	/**
	 * Bounds in pixels: the box that saveScaledImage fits into, and the sizes handed to the crop
	 * builder.
	 */
	private static int maxWidth;
	private static int maxHeight;

	static {
		// Registered when the class is first initialised, which happens no later than the first
		// pick or pickAndCrop call, so the listener is in place before any picker starts.
		PreferenceManager.OnActivityResultListener listener = new PreferenceManager.OnActivityResultListener() {
			@Override
			public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
				// resultCode is not checked for the picker codes; a missing Intent or data URI is
				// what counts as a cancel.
				if (requestCode == 100) {
					saveScaledImage(data != null ? data.getData() : null);
				} else if (requestCode == 102) {
					onPickResult(data != null ? data.getData() : null);
				} else if (requestCode == 101) {
					onCropResult(resultCode);
				}
				return true;
			}
		};
		AppActivity.resultListeners.add(listener);
	}

	private static void startCrop(Uri uri) {
		// The crop output goes straight to outputPath, which finishCrop later reports as the
		// result.
		Uri out = Uri.fromFile(new File(outputPath));
		com.android.camera.b_2 cropBuilder
				= new com.android.camera.b_2(maxWidth, maxHeight, maxWidth, maxHeight, out);
		cropBuilder.b(0xFF03A9F4);
		cropBuilder.e(uri);
		cropBuilder.c("JPEG");
		cropBuilder.d(80);
		Activity activity = AppActivity.getContext();
		// Request code 101 brings the result back to onCropResult through the static listener.
		activity.startActivityForResult(cropBuilder.a(activity), 101);
	}

	private static void finishCrop(int resultCode) {
		// Only RESULT_OK counts as success; any other code, including RESULT_CANCELED from a back
		// press, reports "Canceled".
		if (resultCode != Activity.RESULT_OK) {
			invokeCallback("Canceled", "");
			return;
		}
		invokeCallback("", outputPath);
	}

	private static void onPickResult(Uri pickedUri) {
		if (pickedUri == null) {
			invokeCallback("Canceled", "");
			return;
		}
		startCrop(pickedUri);
	}

	/**
	 * Converts a raw pixel dump into a JPEG file: every 4 bytes are read in R, G, B, A order and
	 * repacked as one ARGB int for Bitmap.createBitmap. Returns "" on success, or the exception's
	 * message on failure, for example when the file holds fewer than width*height pixels.
	 */
	public static String compressRawData(int width, int height, int quality, String rawFile,
			 String targetFile) {
		try {
			File raw = new File(rawFile);
			FileInputStream fis = new FileInputStream(raw);
			int fileSize = fis.available();
			int[] data = new int[fileSize / 4];
			byte[] rawBytes = new byte[fileSize];
			fis.read(rawBytes);
			// Example: the bytes 10 20 30 FF become 0xFF102030. The masks undo Java's sign
			// extension of bytes, so a byte 0x80 contributes 0x80 rather than 0xFFFFFF80. Trailing
			// bytes beyond a multiple of 4 are dropped.
			for (int i = 0, j = 0; i < data.length; i++, j += 4) {
				data[i] = ((rawBytes[j + 3] << 24) & 0xFF000000) | ((rawBytes[j + 0] << 16) & 0x00FF0000)
						| ((rawBytes[j + 1] << 8) & 0x0000FF00) | ((rawBytes[j + 2]) & 0x000000FF);
			}
			fis.close();
			Bitmap bmp = Bitmap.createBitmap(data, width, height, Bitmap.Config.ARGB_8888);
			FileOutputStream fos = new FileOutputStream(targetFile);
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, fos);
			fos.flush();
			fos.close();
			return "";
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}

	/**
	 * Handles the plain pick. When the image already fits, the source bytes are written as they
	 * are; otherwise it is downscaled and re-encoded as JPEG at quality 95 into outputPath. The
	 * callback always runs once at the end, with either an error text or the path.
	 */
	private static void saveScaledImage(Uri pickedUri) {
		String result = "";
		String errorMsg = "";
		if (pickedUri == null) {
			invokeCallback("Canceled", "");
			return;
		}
		try {
			ContentResolver cr = AppActivity.getContext().getContentResolver();
			// Read to the end: available() can be 0 or partial for a pipe or a remote source.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			try (InputStream ins = cr.openInputStream(pickedUri)) {
				byte[] chunk = new byte[8192];
				int len;
				while ((len = ins.read(chunk)) != -1) {
					buffer.write(chunk, 0, len);
				}
			}
			byte[] bytes = buffer.toByteArray();
			// decodeByteArray returns null when the bytes are not a decodable image, which leads
			// to the "Load file failed" error below.
			Bitmap sourceBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			if (sourceBitmap != null) {
				if (sourceBitmap.getWidth() > maxWidth || sourceBitmap.getHeight() > maxHeight) {
					// One scale for both sides keeps the aspect ratio. For example, 4000x3000 into
					// a 1000x1000 box gives min(0.25, 0.333) = 0.25, so the result is 1000x750;
					// the int casts truncate.
					float scale = Math.min((float)maxWidth / sourceBitmap.getWidth(),
							(float)maxHeight / sourceBitmap.getHeight());
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap,
							(int)(sourceBitmap.getWidth() * scale),
							(int)(sourceBitmap.getHeight() * scale), true);
					try (FileOutputStream fos = new FileOutputStream(outputPath)) {
						scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
						fos.flush();
					}
				} else {
					// Writing the original bytes keeps the source format and quality instead of
					// re-encoding.
					try (FileOutputStream fos = new FileOutputStream(outputPath)) {
						fos.write(bytes);
						fos.flush();
					}
				}
				result = outputPath;
			} else {
				errorMsg = "Load file failed, " + pickedUri.getPath();
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorMsg = e.getMessage();
		}
		invokeCallback(errorMsg, result);
	}

	static void onCropResult(int resultCode) {
		finishCrop(resultCode);
	}

	/**
	 * Clearing callbackName before evaluating makes any later call a no-op until the next pick.
	 * Both values go inside backtick literals, escaped so that they stay plain text.
	 */
	static void invokeCallback(String error, String result) {
		// e.getMessage() can be null, and jsTemplate needs a string.
		if (error == null) error = "";
		if (result == null) result = "";
		if (callbackName != null) {
			String callbackCmd = callbackName + "(`" + jsTemplate(error) + "`,`" + jsTemplate(result) + "`)";
			callbackName = null;
			outputPath = null;
			Misc.evalString(callbackCmd);
		}
	}

	/** Escapes for a backtick literal: no backtick ends it and no ${ interpolates. */
	private static String jsTemplate(String value) {
		// Backslashes are doubled first, so the escapes added by the later replacements are not
		// doubled again; for example, a`b becomes a\`b.
		return value.replace("\\", "\\\\").replace("`", "\\`").replace("$", "\\$");
	}

	public static void pick(int rectW, int rectH, String output, String callback) {
		// The permission request code depends on the SDK level, split at TIRAMISU.
		int requestCode = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? 7 : 10;
		PermissionHelper.setShowSettingsOnDenial(true);
		PermissionHelper.requestPermission(requestCode, new PermissionHelper.PermissionCallback() {
			@Override
			public void onResult(int requestCode, boolean granted) {
				Activity activity = AppActivity.getContext();
				// On denial only a toast appears; the fields stay unset and the JS callback is not
				// called.
				if (!granted) {
					Toast.makeText(activity, "No permission, request failed!",
							Toast.LENGTH_LONG).show();
					return;
				}
				// State is stored only after permission is granted, just before the picker starts,
				// so the listener reads this pick's values.
				callbackName = callback;
				outputPath = output;
				maxWidth = rectW;
				maxHeight = rectH;
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				activity.startActivityForResult(intent, 100);
			}
			@Override
			public void onSettingsOpened(int requestCode) {
			}
		});
	}

	public static void pickAndCrop(int maxWidth, int maxHeight, String output, String callback) {
		int requestCode = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? 7 : 10;
		PermissionHelper.setShowSettingsOnDenial(true);
		PermissionHelper.requestPermission(requestCode, new PermissionHelper.PermissionCallback() {
			@Override
			public void onResult(int requestCode, boolean granted) {
				Activity activity = AppActivity.getContext();
				if (!granted) {
					Toast.makeText(activity, "No permission, request failed!",
							Toast.LENGTH_LONG).show();
					return;
				}
				callbackName = callback;
				outputPath = output;
				// The parameters shadow the static fields, hence the class-qualified names.
				Image.maxWidth = maxWidth;
				Image.maxHeight = maxHeight;
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				// Code 102 routes the picked URI to onPickResult, which starts the crop.
				activity.startActivityForResult(intent, 102);
			}
			@Override
			public void onSettingsOpened(int requestCode) {
			}
		});
	}
}
