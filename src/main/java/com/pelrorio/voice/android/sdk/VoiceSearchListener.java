package com.pelrorio.voice.android.sdk;

import com.pelrorio.voice.android.sdk.util.Exposed;
import com.pelrorio.voice.core.model.ResponseModel;

/**
 * Callbacks of a voice search. They run on the SDK's network threads, not on the main thread.
 * A search ends with exactly one onResult or onError, or with neither after abort().
 */
@Exposed
public interface VoiceSearchListener {

    /**
     * The words recognised so far.
     */
    void onTranscriptionUpdate(String transcript);

    void onResult(ResponseModel response, VoiceSearchInfo info);

    /**
     * info holds the error type and exception.
     */
    void onError(VoiceSearchInfo info);
}
