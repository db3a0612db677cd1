/*
 * Reads the install id from the "adman" preferences and, on the first call, creates and stores a
 * random UUID before passing it on. The callback is called synchronously on the caller's thread.
 */
package com.pelrorio.adman;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Creates the install's id once and keeps it in the app's preferences.
 */
public class UserIdResolver {
    private static final String PREFERENCES = "adman";
    private static final String KEY = "user_id";

    public interface Callback {
        void onResolved(UserId userId);
    }

    public static void resolve(Context context, Callback callback) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id;
        // The class lock makes read-then-create atomic within the process, so two first calls
        // cannot store different ids. commit writes the id before it is handed out.
        synchronized (UserIdResolver.class) {
            id = preferences.getString(KEY, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString(KEY, id).commit();
            }
        }
        callback.onResolved(new UserId(id));
    }
}
