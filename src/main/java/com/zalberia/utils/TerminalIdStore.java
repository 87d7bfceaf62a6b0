package com.zalberia.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.cocos.game.AppActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

/**
 * Caches a device id taken from the advertising id. The id is persisted to shared storage and read
 * back on later launches.
 */
public final class TerminalIdStore {

    /**
     * An empty string means unresolved, so getTerminalId can return "" while the background lookup
     * is still running.
     */
    private static String cachedId = "";

    private static void loadIdInBackground() {
        // AdvertisingIdClient must not be called on the main thread, so callers on that thread get
        // a worker thread.
        if(Looper.myLooper() == Looper.getMainLooper()) {
            // 主线程调用，启动一个新线程
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    resolveId();
                }
            });
            thread.start();
        } else {
            // 子线程调用，直接执行
            resolveId();
        }
    }

    public static String fetchAdvertisingId() {
        String idStr = null;
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(AppActivity.getContext());
            idStr = adInfo.getId();

        } catch (Exception e) {

        }

        if (!isValidId(idStr)) {
            // Replacing an invalid id with "" keeps toLowerCase from ever seeing null.
            idStr = "";
        }

        idStr = idStr.toLowerCase();

        return idStr;
    }

    /**
     * Lookup order is memory, then the stored copy, then the asynchronous lookup. The asynchronous
     * result only shows up on a later call.
     */
    public static String getTerminalId() {
        if(!Misc.isEmpty(cachedId)) {
            return cachedId;
        }

        cachedId = readStoredId();

        // 判断结果，返回相应结果的编号
        if (!Misc.isEmpty(cachedId)) {
            return cachedId;
        }

        loadIdInBackground();

        return cachedId;
    }

    private static boolean isValidId(String val) {

        if(val == null || val.isEmpty()) {
            return false;
        }

        // Strings made only of '0' and '-' are rejected before the format check.
        if(Pattern.matches("[0-]*", val)) {
            return false;
        }

        // Allows 32–50 characters of lowercase letters, digits and '-'. A 36-character UUID passes
        // in lowercase and fails in uppercase.
        return Pattern.matches("[0-9a-z-]{32,50}", val);
    }

    private static void resolveId() {
        String fetchId = fetchAdvertisingId();

        if(Misc.isEmpty(fetchId)) {
            return;
        }

        // Keeps an id already cached by an earlier path.
        if(Misc.isEmpty(cachedId)) {
            cachedId = fetchId;
        }

        // 7 = ReadExternalStorage, 10 = ReadMediaImages
        int permissionId = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? 7 : 10;

        // Writing back is skipped without read access, since a copy the app cannot read back would
        // not help.
        if(PermissionHelper.hasPermission(permissionId)) {
            writeStoredId(fetchId);
        }
    }

    private static String readStoredId(){

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return readIdFromFile();
        } else {
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // The % wildcards also match display names with extra text around this one.
            String namePattern = "'%mnineskm_terminal_id%'";
            return queryIdFromMedia(uri, namePattern);
        }
    }

    private static String readIdFromUri(final ContentResolver cr, Uri uri) {
        String idStr = null;
        try {
            InputStream is = cr.openInputStream(uri);
            // available() is taken as the whole content size, and the read runs once.
            int size = is.available();

            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            idStr = new String(buffer, "UTF-8");

        } catch (Exception e) {

        }

        if (!isValidId(idStr)) {
            idStr = "";
        }

        return idStr;
    }

    private static String queryIdFromMedia(Uri mediaUri, String namePattern) {
        Cursor cursor = null;
        String idStr = "";

        try {
            final ContentResolver cr = AppActivity.getContext().getContentResolver();
            String selection = MediaStore.MediaColumns.DISPLAY_NAME + " LIKE " + namePattern;
            String[] selectionArgs = null;
            // Newest first, so the first entry holding a valid id wins and older copies are
            // skipped.
            String sortOrder = MediaStore.MediaColumns.DATE_MODIFIED + " DESC";

            cursor = cr.query(mediaUri, null, selection, selectionArgs, sortOrder);

            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);

            while (cursor.moveToNext()) {

                String curFilePath = cursor.getString(dataColumn);

                long id = cursor.getLong(idColumn);
                Uri uri = ContentUris.withAppendedId(mediaUri, id);

                idStr = readIdFromUri(cr, uri);

                if(Misc.isEmpty(idStr)) {
                    continue;
                }

                break;
            }

        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return idStr;
    }

    private static String readIdFromFile(){

        String idStr = null;

        try{


            File targetFile = new File(Environment.getExternalStorageDirectory() + File.separator + "mnineskm" + File.separator + "terminal_id");

            FileInputStream is = new FileInputStream(targetFile);

            int size = is.available();

            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            idStr = new String(buffer, "UTF-8");


        } catch (Exception e) {

        }

        if (!isValidId(idStr)) {
            idStr = "";
        }

        return idStr;
    }

    private static boolean writeStoredId(String val){
        // Below Android Q a plain file is written; on Q and later the id goes through MediaStore.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return writeIdToFile(val);
        } else {
            Activity ctx = AppActivity.getContext();

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "mnineskm_terminal_id");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/x-icon");
            // Each call inserts a new entry under DCIM/hy. Reads pick the newest by modification
            // date.
            values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/hy");

            try {
                ContentResolver resolver = ctx.getContentResolver();
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                OutputStream os = resolver.openOutputStream(uri);

                os.write(val.getBytes());

                os.close();
            } catch (Exception e){
                return false;
            }

            return true;
        }
    }

    private static boolean writeIdToFile(String val){
        try{
            String dirName = Environment.getExternalStorageDirectory() + File.separator + "mnineskm";

            File dir = new File(dirName);

            dir.mkdirs();

            File targetFile = new File(dirName, "terminal_id");

            FileOutputStream os = new FileOutputStream(targetFile);

            os.write(val.getBytes());
            os.close();

        } catch (Exception e) {
            return false;
        }

        return true;
    }

}
