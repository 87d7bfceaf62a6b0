/*
 * Static helpers called from the game script for dialogs, clipboard, hashing, file copy, gallery
 * saving, sharing, URL opening and toasts. Work that touches views runs through runOnUiThread.
 * Results go back by building a JS call string and passing it to evalString, which by default
 * posts it to the game thread. Callback names are inserted into that string as given, while text
 * arguments are escaped for single-quoted JS literals, either here or through Launcher.jsString.
 */
package com.zalberia.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.cocos.game.AppActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Misc {
	private static final char[] HEX_DIGITS = new char[] {
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
	};

	public static void alertDialog(String title, String content,
			String button1, String button2, String callback) {
		Activity activity = AppActivity.getContext();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the clicked button's constant: DialogInterface.BUTTON_POSITIVE
						// (-1) for button1 or BUTTON_NEGATIVE (-2) for button2, so the JS
						// receives, for example, cb(-1).
						evalString(callback + "(" + which + ")");
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(AppActivity.getContext());
				builder.setTitle(title);
				builder.setMessage(content);
				// An empty label leaves that button out; with both labels empty the dialog has no
				// buttons.
				if (!button1.isEmpty()) builder.setPositiveButton(button1, listener);
				if (!button2.isEmpty()) builder.setNegativeButton(button2, listener);
				builder.show();
			}
		});
	}

	/**
	 * PNG is lossless, so the quality argument of 100 has no effect. The bitmap is recycled only
	 * after compress has written its bytes.
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			// Masking and then the unsigned shift keep the index in 0 to 15 even for negative
			// bytes; for example, (byte)0xA7 gives "a7".
			sb.append(HEX_DIGITS[(bytes[i] & 0xf0) >>> 4]);
			sb.append(HEX_DIGITS[bytes[i] & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
	 * charset; null is hashed as "", and any failure returns "".
	 */
	public static String calcMD5(String strForEncryption) {
		String res = "";
		if (strForEncryption == null)
			strForEncryption = "";
		try {
			MessageDigest mdEnc = MessageDigest.getInstance("MD5");
			byte[] hashBytes = mdEnc.digest(strForEncryption.getBytes());
			res = bytesToHex(hashBytes);
		} catch (Exception e) {
		}
		return res;
	}

	// No-op on this platform.
	public static void callURL(final String url, final String method, final String data) {
	}

	public static void evalString(String content) {
		evalString(content, false);
	}

	/**
	 * With sync set, the script runs at once on the calling thread, as Launcher.onStart requests.
	 * Otherwise it is queued on the game thread, so this call returns before the script runs.
	 */
	public static void evalString(final String content, boolean sync) {
		if (sync) {
			CocosJavascriptJavaBridge.evalString(content);
			return;
		}
		CocosHelper.runOnGameThread(new Runnable() {
			@Override
			public void run() {
				CocosJavascriptJavaBridge.evalString(content);
			}
		});
	}

	public static void exitGame() {
		System.exit(0);
	}

	/**
	 * Creates or truncates dstFile and copies in 1 KB chunks. Returns false if either file cannot
	 * be opened or an I/O error occurs, which may leave a partial copy.
	 */
	public static boolean fileCopy(String srcFile, String dstFile) {
        try (FileInputStream inputStream = new FileInputStream(new File(srcFile));
                FileOutputStream outputStream = new FileOutputStream(new File(dstFile))) {
            byte[] temp = new byte[1024];
            int len;
            while((len = inputStream.read(temp)) != -1) {
                outputStream.write(temp, 0, len);
            }
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

	public static void getClipboardText(final String callback) {
		// The clipboard is read on the UI thread, and the callback then runs on the game thread
		// through evalString.
		AppActivity.getContext().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ClipboardManager clipboard = (ClipboardManager)AppActivity.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = clipboard.getPrimaryClip();
				// Only the first clip item is read; an empty clipboard, or an item with no text such as
				// a URI, yields "".
				CharSequence clipText = clip != null && clip.getItemCount() > 0 ? clip.getItemAt(0).getText() : null;
				String text = clipText != null ? clipText.toString() : "";
				// Escape for a single-quoted JS string literal
				text = text.replace("\\", "\\\\").replace("'", "\\'")
						.replace("\n", "\\n").replace("\r", "\\r");
				evalString(callback + "('" + text + "')");
			}
		});
	}

	/**
	 * Streams the file in 8 KB chunks so it is never held in memory whole; returns "" when the
	 * path is not a regular file or hashing fails.
	 */
	public static String getFileMD5(String filePath) {
		File f = new File(filePath);
		if (!f.isFile() || !f.exists())
			return "";
		MessageDigest digest = null;
		FileInputStream in = null;
		byte buffer[] = new byte[8192];
		int len;
		String res = "";
		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(f);
			while ((len = in.read(buffer)) != -1)
				digest.update(buffer, 0, len);
			res = bytesToHex(digest.digest());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return res;
	}

	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	public static void openURL(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // startActivity throws ActivityNotFoundException when no app handles ACTION_VIEW for the
        // URI.
        AppActivity.getContext().startActivity(intent);
    }

	/**
	 * Copies sourceFile into the shared gallery after a permission request whose code depends on
	 * the SDK level. Below Android Q it hands off to saveToGalleryLegacy. From Q on it inserts a
	 * MediaStore row named targetFile and streams the file into it, and the callback gets the
	 * error text and an empty path.
	 */
	public static void saveToGallery(final String sourceFile, final String targetFile,
			final String callback) {
		int requestCode = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? 8 : 10;
		PermissionHelper.setShowSettingsOnDenial(true);
		PermissionHelper.requestPermission(requestCode, new PermissionHelper.PermissionCallback() {
			@Override
			public void onResult(int requestCode, boolean granted) {
				Activity activity = AppActivity.getContext();
				if (!granted) {
					Toast.makeText(activity, "No permission, request failed!",
							Toast.LENGTH_LONG).show();
				}
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
					saveToGalleryLegacy(sourceFile, targetFile, callback);
					return;
				}
				String error = "";
				try {
					ContentValues values = new ContentValues(); // 保存文件的信息
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, targetFile); // 图片名称
					values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
					// RELATIVE_PATH places the file under Pictures in shared storage; this column
					// exists from API 29, matching the branch above.
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
					// 指定图片的保存位置
					ContentResolver resolver = activity.getContentResolver();
					Uri insertUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					try (OutputStream outputStream = resolver.openOutputStream(insertUri);
							FileInputStream fis = new FileInputStream(sourceFile)) {
						byte buffer[] = new byte[1024];
						int len;
						while ((len = fis.read(buffer)) != -1) {
							outputStream.write(buffer, 0, len);
						}
						outputStream.flush();
					}
					activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, insertUri));
				} catch (Exception e) {
					error = e.getMessage();
					e.printStackTrace();
				}
				// A non-empty callback is called even on failure, so the JS side learns of errors
				// through its first argument.
				if (callback != null && !callback.isEmpty())
					evalString(callback + "('" + Launcher.jsString(error) + "','')");
			}

			@Override
			public void onSettingsOpened(int requestCode) {
			}
		});
	}

	/**
	 * Copies the file into DCIM/game under external storage, adds it to the MediaStore through
	 * insertImage, and asks the media scanner to index the copied file. filePathSaved is set
	 * before the copy, so on a copy failure the callback still receives the intended path next to
	 * the error.
	 */
	public static void saveToGalleryLegacy(String sourceFile, String targetFile, String callback) {
		String filePathSaved = "";
		String error = "";
		Activity activity = AppActivity.getContext();
		try {
			File directory = new File(Environment.getExternalStorageDirectory(),
					Environment.DIRECTORY_DCIM + "/game"); //先要判断路径是否存在如果不存在则先创建
			if (!directory.exists()) {
				// mkdir creates only the game level, not missing parents; a failure here shows up
				// as an exception when the output stream opens.
				directory.mkdir();
			}
			File saveFile = new File(directory, targetFile);
			filePathSaved = saveFile.getAbsolutePath();
	        try (FileInputStream fis = new FileInputStream(sourceFile);
	                FileOutputStream fos = new FileOutputStream(saveFile)) {
				byte buffer[] = new byte[1024];
				int len;
				while ((len = fis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
				fos.flush();
			}
			//其次把文件插入到系统图库
			MediaStore.Images.Media.insertImage(activity.getContentResolver(), filePathSaved, targetFile, null);
			// 通知图库更新
			activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(saveFile)));
		} catch (Exception e) {
			error = e.getMessage();
			e.printStackTrace();
		}
		if (callback != null && !callback.isEmpty()) {
			evalString(callback + "('" + Launcher.jsString(error) + "','"
					+ Launcher.jsString(filePathSaved) + "')");
		}
	}

	public static void setClipboardText(final String text) {
		AppActivity.getContext().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ClipboardManager clipboard = (ClipboardManager)AppActivity.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				// The label "text" is the clip's description, not its content.
				ClipData clip = ClipData.newPlainText("text", text);
				clipboard.setPrimaryClip(clip);
			}
		});
	}

	public static void shareText(String text) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND); // 启动分享发送的属性
		shareIntent.setType("text/plain"); // 设置分享内容的类型
		shareIntent.putExtra(Intent.EXTRA_TEXT, text); // 分享的内容
		// 创建分享的Dialog
		shareIntent = Intent.createChooser(shareIntent, "Share");
		AppActivity.getContext().startActivity(shareIntent);
	}

	/**
	 * Parses the pattern in the default time zone. It returns null when the text does not match
	 * from its start; with a ParsePosition, trailing text after a match is ignored rather than
	 * causing a failure.
	 */
	public static Date strToDate(String dateAndTime) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ParsePosition pos = new ParsePosition(0);
		return df.parse(dateAndTime, pos);
	}

	public static void toast(final String message, final boolean longDuration) {
		// Posting to the UI thread lets this be called from the game thread.
		AppActivity.getContext().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(AppActivity.getContext(), message, longDuration
						? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}
}
