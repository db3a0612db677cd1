/*
 * Defines the public voice search API: a process-wide debug flag, a Builder that gathers
 * configuration through chained setters, and abstract session controls for starting, stopping
 * recording, aborting, reading volume and state. Builder checks the endpoint scheme when it is set
 * and the four required inputs in build, which hands the Builder itself to VoiceSearchImpl.
 * Configuration therefore lives in the Builder's public fields, so changes made to it after build
 * may still be seen by the implementation that holds it.
 */
package com.pelrorio.voice.android.sdk;

import android.text.TextUtils;

import com.pelrorio.voice.android.sdk.impl.VoiceSearchImpl;
import com.pelrorio.voice.android.sdk.util.Beta;
import com.pelrorio.voice.android.sdk.util.Exposed;
import com.pelrorio.voice.core.model.RequestModel;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

@Exposed
public abstract class VoiceSearch {

    @Exposed
    public static final int SAMPLE_RATE = 16000;

    /**
     * Static, so one flag is shared by every VoiceSearch in the process; it is separate from
     * Builder.debug.
     */
    protected static boolean debug = false;

    @Exposed
    public static boolean isDebug() {
        return debug;
    }

    @Exposed
    public static void setDebug(boolean debug) {
        VoiceSearch.debug = debug;
    }

    @Exposed
    public static class Builder {

        /**
         * Compared against URI.getScheme exactly, so scheme case matters, and a URI with no scheme
         * yields null, is not found, and is rejected.
         */
        private static final List<String> SUPPORTED_SCHEMES = Arrays.asList("http", "https", "ws", "wss");
        public InputStream audioInputStream;
        public RequestModel requestInfo;
        /**
         * Defaults in milliseconds: one second for the server VAD window and ten seconds for the
         * longest search, used when the matching setter is never called.
         */
        public long serverVadWindow = 1000;
        public int searchingMaxDuration = 10000;
        public VoiceSearchListener listener;
        public URI endpoint;
        public boolean compressAudio = true;
        public boolean debug = false;
        public boolean waitForExtraData = false;
        /**
         * Empty by default, while the two language fields start as null and are printed as "null"
         * by toString when never set.
         */
        public String versionExtension = "";
        public String inputLanguageIetfTag;
        public String inputLanguageEnglishName;
        public boolean sendRequestInfoInHttpHeader = false;

        @Beta
        public Builder setEndpoint(final URI endpoint) {
            this.endpoint = endpoint;

            if (!SUPPORTED_SCHEMES.contains(endpoint.getScheme())) {
                throw new IllegalArgumentException("Only supports the following schemes: " + TextUtils.join(",", SUPPORTED_SCHEMES));
            }

            return this;
        }

        @Beta
        public String getEndpoint () {
            return endpoint != null ? endpoint.toString() : "";
        }

        @Beta
        public Builder setEndpoint(final String endpoint) {
            try {
                return setEndpoint(new URI(endpoint));
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Exposed
        public Builder setAudioSource(final InputStream audioInputStream) {
            this.audioInputStream = audioInputStream;
            return this;
        }

        @Exposed
        public Builder setRequestInfo(final RequestModel requestInfo) {
            this.requestInfo = requestInfo;
            return this;
        }

        @Beta
        public Builder setServerVadWindow(final long windowInMs) {
            this.serverVadWindow = windowInMs;
            return this;
        }

        @Exposed
        public Builder setSearchMaxDuration(final int millis) {
            this.searchingMaxDuration = millis;
            return this;
        }

        @Exposed
        public Builder setListener(final VoiceSearchListener listener) {
            this.listener = listener;
            return this;
        }

        @Exposed
        public Builder setCompressAudio(boolean compress) {
            this.compressAudio = compress;
            return this;
        }

        @Exposed
        public Builder setWaitForExtraData(boolean flag) {
            this.waitForExtraData = flag;
            return this;
        }

        @Exposed
        public Builder setVersionExtension(String extension) {
            this.versionExtension = extension;
            return this;
        }

        @Exposed
        public Builder setInputLanguageIetfTag(final String inputLanguageIetfTag) {
            this.inputLanguageIetfTag = inputLanguageIetfTag;

            return this;
        }

        @Exposed
        public Builder setInputLanguageEnglishName(final String inputLanguageEnglishName) {
            this.inputLanguageEnglishName = inputLanguageEnglishName;

            return this;
        }

        @Exposed
        public Builder setSendRequestInfoInHttpHeader(final boolean sendRequestInfoInHttpHeader) {
            this.sendRequestInfoInHttpHeader = sendRequestInfoInHttpHeader;

            return this;
        }

        @Exposed
        public VoiceSearch build() {
            if (endpoint == null) {
                throw new IllegalArgumentException("Endpoint must not be null");
            }

            if (audioInputStream == null) {
                throw new IllegalArgumentException("You must set a audio source");
            }

            if (requestInfo == null) {
                throw new IllegalArgumentException("You must set a request info");
            }

            if (listener == null) {
                throw new IllegalArgumentException("You must set a listener");
            }

            // The implementation receives this Builder, not a copy of its values.
            return new VoiceSearchImpl(this);
        }

        @Exposed
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("endPoint = ");
            if (endpoint != null) {
                sb.append(endpoint.toString());
            } else {
                sb.append("not set");
            }
            sb.append("\n");
            sb.append("searchingMaxDuration = ");
            sb.append(searchingMaxDuration);
            sb.append(" ms\n");
            sb.append("audioInputStream = ");
            if (audioInputStream != null) {
                sb.append(audioInputStream.getClass().getName());
            } else {
                sb.append("not set");
            }
            sb.append("\n");
            sb.append("serverVadWindow = ");
            sb.append(serverVadWindow);
            sb.append(" ms\n");
            sb.append("listener = ");
            if (listener != null) {
                sb.append(listener.getClass().getName());
            } else {
                sb.append(" error - not set");
            }
            sb.append("\n");
            sb.append("compressAudio = ");
            sb.append(compressAudio);
            sb.append(" \n");
            sb.append("inputLanguageEnglishName = ");
            sb.append(inputLanguageEnglishName);
            sb.append(" \n");
            sb.append("inputLanguageIetfTag = ");
            sb.append(inputLanguageIetfTag);
            sb.append(" \n");
            // This is the Builder's own debug field, not the static VoiceSearch.debug flag.
            sb.append("debug = ");
            sb.append(debug);
            sb.append(" \n");
            return sb.toString();
        }

    }

    @Exposed
    public abstract void start();

    @Exposed
    public abstract void stopRecording();

    @Exposed
    public abstract void abort();

    @Exposed
    public abstract int getCurrentVolume();

    @Exposed
    public abstract VoiceSearchState getState();
}
