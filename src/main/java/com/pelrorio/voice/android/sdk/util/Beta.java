package com.pelrorio.voice.android.sdk.util;

/**
 * Marks public API that may still change.
 */
public @interface Beta {
}
