package com.zalberia.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cocos.game.AppActivity;

/**
 * Maps numeric ids 0–11 to Android permissions and routes requests through one shared pending
 * callback.
 */
public final class PermissionHelper {

    public interface PermissionCallback {
        void onResult(int requestCode, boolean granted);

        void onSettingsOpened(int requestCode);
    }

    /**
     * Only one request can be pending, so a new request replaces any earlier unresolved callback.
     */
    private static PermissionCallback pendingCallback = null;
    private static String customRationale = null;
    private static boolean showRationale = false;
    private static boolean showSettingsOnDenial = true;

    public static PermissionCallback noOpCallback = new PermissionCallback() {
        @Override
        public void onResult(int requestCode, boolean granted) {
            // No-op
        }

        @Override
        public void onSettingsOpened(int requestCode) {

        }
    };

    /**
     * Ids must stay aligned with getPermissionString. Unknown ids give null, which shows as "null"
     * in the rationale text.
     */
    public static String getPermissionName(int id) {

        switch (id) {
            case 0:
                return "MIC";
            case 1:
                return "GetAccounts";
            case 2:
                return "ReadPhoneState";
            case 3:
                return "CallPhone";
            case 4:
                return "AccessCamera";
            case 5:
                return "AccessFineLocation";
            case 6:
                return "AccessCoarseLocation";
            case 7:
                return "ReadExternalStorage";
            case 8:
                return "WriteExternalStorage";
            case 9:
                return "ReadMediaAudio";
            case 10:
                return "ReadMediaImages";
            case 11:
                return "ReadMediaVideo";
            default:
                return null;
        }
    }

    public static String getPermissionString(int id) {

        switch (id) {
            case 0:
                return Manifest.permission.RECORD_AUDIO;
            case 1:
                return Manifest.permission.GET_ACCOUNTS;
            case 2:
                return Manifest.permission.READ_PHONE_STATE;
            case 3:
                return Manifest.permission.CALL_PHONE;
            case 4:
                return Manifest.permission.CAMERA;
            case 5:
                return Manifest.permission.ACCESS_FINE_LOCATION;
            case 6:
                return Manifest.permission.ACCESS_COARSE_LOCATION;
            case 7:
                return Manifest.permission.READ_EXTERNAL_STORAGE;
            case 8:
                return Manifest.permission.WRITE_EXTERNAL_STORAGE;
            case 9:
                return Manifest.permission.READ_MEDIA_AUDIO;
            case 10:
                return Manifest.permission.READ_MEDIA_IMAGES;
            case 11:
                return Manifest.permission.READ_MEDIA_VIDEO;
            default:
                return null;
        }
    }

    private static String buildRationale(int id) {
        return "Needs permission " + getPermissionName(id) + " to continue.";
    }

    /**
     * Any RuntimeException from the check, such as one caused by an unknown id, is reported as not
     * granted.
     */
    public static boolean hasPermission(int id) {
        String name = getPermissionString(id);
        Activity context = AppActivity.getContext();
        boolean has = false;
        try {
            has = (ContextCompat.checkSelfPermission(context,
                    name) == PackageManager.PERMISSION_GRANTED);
        } catch (RuntimeException e) {
        }

        return has;
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Counts as granted only when exactly one result arrives and it is granted. An empty
        // array, which a cancelled request produces, counts as denied.
        boolean granted = (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED);

        // The dialog opens first, but the callback below is delivered and cleared at once. The
        // dialog's buttons then find pendingCallback null unless another request has started.
        if (!granted && showSettingsOnDenial) {
            showSettingsDialog(requestCode);
        }

        if (pendingCallback != null) {
            pendingCallback.onResult(requestCode, granted);
            pendingCallback = null;
        }
    }

    public static void showSettingsDialog(final int id) {
        new AlertDialog.Builder(AppActivity.getContext())
            .setMessage(customRationale != null ? customRationale : buildRationale(id))
            .setPositiveButton("Setting", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (pendingCallback != null) {
                        pendingCallback.onSettingsOpened(id);
                    }

                    // Status.openSettingActivity runs whether or not a callback is pending.
                    Status.openSettingActivity();
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (pendingCallback != null) {
                        pendingCallback.onResult(id, false);
                        pendingCallback = null;
                    }
                }
            })
            .show();
    }

    public static void requestPermission(final int id, final PermissionCallback callback) {
        requestPermissionWithRationale(id, callback, null);
    }

    public static void requestPermissionWithRationale(final int id, final PermissionCallback callback, final String rationale) {
        // Requests are issued on the UI thread. Off-thread callers are posted there, so this call
        // returns before the request starts.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            requestPermissionOnMain(id, callback, rationale);
        } else {
            AppActivity.getContext().runOnUiThread(new Runnable() {
                public void run() {
                    requestPermissionOnMain(id, callback, rationale);
                }
            });
        }
    }

    /**
     * Like requestPermissionWithRationale, with the explanation dialog shown whenever the system
     * says one is due.
     */
    public static void showRationaleOrRequest(final int id, final PermissionCallback callback, final String rationale) {
        showRationale = true;
        requestPermissionWithRationale(id, callback, rationale);
    }

    private static void requestPermissionOnMain(final int id, PermissionCallback cb, String rationale) {
        // A null callback is replaced by a no-op, so the code below needs no null checks.
        final PermissionCallback callback = (cb != null) ? cb : noOpCallback;

        final String name = getPermissionString(id);
        final Activity context = AppActivity.getContext();

        try {
            // Already granted: the callback fires synchronously and no pending state is stored.
            if (ContextCompat.checkSelfPermission(context, name) ==
                    PackageManager.PERMISSION_GRANTED) {
                callback.onResult(id, true);
                return;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            callback.onResult(id, false);
            return;
        }

        // Stored before requesting so onRequestPermissionsResult can deliver to this callback.
        // customRationale also carries over to a later settings dialog.
        pendingCallback = callback;
        customRationale = rationale;

        // An explanation dialog appears only when the system says one is due and showRationale is
        // set. Otherwise the request goes out directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(context, name) && showRationale) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AppActivity.getContext());
            dialogBuilder.setMessage(customRationale != null ? customRationale : buildRationale(id));

            dialogBuilder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The permission id doubles as the request code, so results come back
                            // keyed by id.
                            ActivityCompat.requestPermissions(context, new String[]{name}, id);
                        }
                    }
            );
            dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    callback.onResult(id, false);
                }
            });
            dialogBuilder.show();
        } else {
            ActivityCompat.requestPermissions(context, new String[]{name}, id);
        }
    }

    public static void setShowSettingsOnDenial(boolean enabled) {
        showSettingsOnDenial = enabled;
    }
}
