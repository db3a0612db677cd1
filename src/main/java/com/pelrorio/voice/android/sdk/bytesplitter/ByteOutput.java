package com.pelrorio.voice.android.sdk.bytesplitter;

import java.nio.ByteBuffer;

public final class ByteOutput {

    /**
     * Queued after the last audio buffer; compared by identity.
     */
    public static final ByteBuffer STOP = ByteBuffer.allocate(0);

    private ByteOutput() {
    }
}
