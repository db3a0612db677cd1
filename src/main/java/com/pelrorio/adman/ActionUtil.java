/*
 * Opens a web address in a viewer app or a phone number in the dialer, building an implicit intent
 * and starting it through one shared helper.
 */
package com.pelrorio.adman;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Sends the user to another app. ActivityNotFoundException reaches the caller.
 */
public class ActionUtil {

    public static void openUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void callByPhone(Context context, String phone) {
        // ACTION_DIAL only fills in the dialer and does not place the call, so no call permission
        // is needed.
        start(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    private static void start(Context context, Intent intent) {
        // A context that is not an Activity has no task to start into, so the new-task flag is
        // added; without it startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
