/*
 * Replacement for the outside crop library's crop screen. It cuts the largest centred region of
 * the requested aspect out of the source image, scales it to outputX x outputY and writes it to
 * the output Uri in the given format and quality: RESULT_OK, or RESULT_CANCELED when that fails.
 */
package com.android.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.InputStream;
import java.io.OutputStream;

public class CropActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(crop(getIntent()) ? RESULT_OK : RESULT_CANCELED);
		finish();
	}

	private boolean crop(Intent intent) {
		try {
			InputStream is = getContentResolver().openInputStream(intent.getData());
			Bitmap source = BitmapFactory.decodeStream(is);
			is.close();
			if (source == null) {
				return false;
			}
			int aspectX = intent.getIntExtra("aspectX", 1);
			int aspectY = intent.getIntExtra("aspectY", 1);
			int width = source.getWidth();
			int height = width * aspectY / aspectX;
			if (height > source.getHeight()) {
				height = source.getHeight();
				width = height * aspectX / aspectY;
			}
			Bitmap region = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
					(source.getHeight() - height) / 2, width, height);
			Bitmap output = Bitmap.createScaledBitmap(region, intent.getIntExtra("outputX", width),
					intent.getIntExtra("outputY", height), true);
			OutputStream os = getContentResolver().openOutputStream(
					intent.getParcelableExtra("output"));
			output.compress(Bitmap.CompressFormat.valueOf(intent.getStringExtra("outputFormat")),
					intent.getIntExtra("quality", 90), os);
			os.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
