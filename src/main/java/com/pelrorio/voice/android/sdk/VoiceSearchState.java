package com.pelrorio.voice.android.sdk;

import com.pelrorio.voice.android.sdk.util.Exposed;

/**
 * Where a voice search stands: IDLE until start(), RECORDING while audio is sent, PROCESSING
 * while the result is awaited, then one of FINISHED (result), ERROR or ABORTED.
 */
@Exposed
public enum VoiceSearchState {
    IDLE, RECORDING, PROCESSING, FINISHED, ERROR, ABORTED
}
