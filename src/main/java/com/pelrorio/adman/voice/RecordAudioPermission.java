/*
 * Handles the runtime RECORD_AUDIO permission: callers check isSupported first, ask with request,
 * then pass the code and results from the activity's permission callback to checkResult.
 */
package com.pelrorio.adman.voice;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.M)
public class RecordAudioPermission {
    /**
     * Request code sent with requestPermissions; checkResult accepts results only for this code.
     */
    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 1;

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isGranted(Context context) {
        return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public static void request(Activity activity) {
        RecordAudioPermission.request(activity, false);
    }

    public static void request(Activity activity, boolean force) {
        if (isGranted(activity)) {
            return;
        }

        // Without force, no dialog is shown when the system says a rationale is due, so the caller
        // can explain first.
        if (force || !activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSIONS_REQUEST_RECORD_AUDIO);
        }
    }

    public static boolean checkResult(final int code, final int[] grantResults) {
        switch (code) {
            case RecordAudioPermission.PERMISSIONS_REQUEST_RECORD_AUDIO:
                // An empty results array counts as not granted.
                return (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
        return false;
    }
}
