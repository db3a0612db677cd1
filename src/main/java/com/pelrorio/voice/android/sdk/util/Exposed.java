package com.pelrorio.voice.android.sdk.util;

/**
 * Marks the SDK's public API.
 */
public @interface Exposed {
}
