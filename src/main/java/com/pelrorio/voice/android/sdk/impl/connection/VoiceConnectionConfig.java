/*
 * Holds, in final fields, the settings a voice connection is built from: the server endpoint, the
 * request sent to it, and whether audio is compressed.
 */
package com.pelrorio.voice.android.sdk.impl.connection;

import android.net.Uri;

import com.pelrorio.voice.core.model.RequestModel;

public class VoiceConnectionConfig {
    private final Uri endpoint;
    private final RequestModel requestInfo;
    private final boolean compressAudio;

    public VoiceConnectionConfig(Uri endpoint, RequestModel requestInfo, boolean compressAudio) {
        this.endpoint = endpoint;
        this.requestInfo = requestInfo;
        this.compressAudio = compressAudio;
    }

    public Uri getEndpoint() {
        return endpoint;
    }

    public RequestModel getRequestInfo() {
        return requestInfo;
    }

    public boolean isCompressAudio() {
        return compressAudio;
    }
}
