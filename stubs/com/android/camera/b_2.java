/*
 * Replacement for the outside crop library's request builder, which no registry here serves.
 * It holds the crop settings and opens this replacement's crop screen, CropActivity.
 */
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class b_2 {
	private final Intent intent = new Intent();

	public b_2(int aspectX, int aspectY, int outputX, int outputY, Uri saveUri) {
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("output", saveUri);
	}

	/**
	 * The outline colour of the crop frame. CropActivity crops without showing a frame, so the
	 * colour is taken and not drawn.
	 */
	public void b(int outlineColor) {
	}

	public void c(String outputFormat) {
		intent.putExtra("outputFormat", outputFormat);
	}

	public void d(int quality) {
		intent.putExtra("quality", quality);
	}

	public void e(Uri source) {
		intent.setData(source);
	}

	public Intent a(Context context) {
		return new Intent(intent).setClass(context, CropActivity.class);
	}
}
