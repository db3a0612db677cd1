package com.pelrorio.voice.android.sdk;

import com.pelrorio.voice.android.sdk.util.Beta;

@Beta
public class VoiceSearchInfo {

    public enum VadSource {
        MANUAL, LOCAL, SERVER, TIMEOUT
    }

    public enum ErrorType {
        NETWORK, PROTOCOL, TIMEOUT, AUDIO, AUTHENTICATION, UNKNOWN
    }

    private final long startTime;
    private final long recordingEndTime;
    private final long endTime;
    private final long parseDuration;
    private final VadSource vadSource;
    private final String contentBody;
    private final ErrorType errorType;
    private final Throwable errorException;

    private VoiceSearchInfo(Builder builder) {
        this.startTime = builder.startTime;
        this.recordingEndTime = builder.recordingEndTime;
        this.endTime = builder.endTime;
        this.parseDuration = builder.parseDuration;
        this.vadSource = builder.vadSource;
        this.contentBody = builder.contentBody;
        this.errorType = builder.errorType;
        this.errorException = builder.errorException;
    }

    /**
     * @return total voice search duration
     */
    public long getTotalDuration(){
        // Unlike the other durations there is no -1 check, so both start and end times must be
        // set. For example, start 1000 and end 1500 give 500.
        return endTime - startTime;
    }

    /**
     *
     * @return recording duration or <code>-1</code> if required params weren't
     * set in {@link Builder}
     */
    public long getRecordingDuration(){
        // Only recordingEndTime is checked; startTime is assumed set. For example, start 1000 and
        // recording end 1300 give 300.
        if(recordingEndTime >= 0){
            return recordingEndTime - startTime;
        }
        return -1;
    }

    /**
     *
     * @return network communication duration or <code>-1</code> if required params
     * weren't set in {@link Builder}
     */
    public long getReceivingDuration(){
        if(recordingEndTime >= 0 && endTime >= 0){
            // For example, recording end 1300 and end 1500 give 200. Recording plus receiving
            // equals the total duration when all three times are set.
            return endTime - recordingEndTime;
        }
        return -1;
    }

    /**
     *
     * @return voice search start timestamp
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     *
     * @return recording end timestamp
     */
    public long getRecordingEndTime() {
        return recordingEndTime;
    }

    /**
     *
     * @return voice search end timestamp
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * @return {@code long value} response parsing (deserialization) duration or <code>-1</code> if
     * it wasn't set in {@link Builder}
     */
    public long getParseDuration() {
        return parseDuration;
    }

    /**
     * @return {@code VadSource} indicating how recording was stopped or {@code null} if
     * required params weren't set in {@link Builder}
     */
    public VadSource getVadSource() {
        return vadSource;
    }

    /**
     * Returns raw response body as {@code String}
     *
     * @return response body or {@code null} if it wasn't set in {@link Builder}
     */
    public String getContentBody() {
        return contentBody;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public Throwable getErrorException() {
        return errorException;
    }

    /**
     * Fields are volatile so setters may run on different threads before build(). Numbers default
     * to -1 and references to null.
     */
    public static class Builder {

        private volatile long startTime = -1;
        private volatile long recordingEndTime = -1;
        private volatile long endTime = -1;
        private volatile long parseDuration = -1;
        private volatile VadSource vadSource;
        private volatile String contentBody;
        private volatile ErrorType errorType;
        private volatile Throwable errorException;

        public Builder withStartTime(long startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder withRecordingEndTime(long recordingEndTime) {
            this.recordingEndTime = recordingEndTime;
            return this;
        }

        public Builder withEndTime(long endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder setVadSource(VadSource vadSource) {
            this.vadSource = vadSource;
            return this;
        }

        public Builder withContentBody(String contentBody) {
            this.contentBody = contentBody;
            return this;
        }

        /**
         * Type and exception are always set together, so a later call replaces both.
         */
        public Builder withError(ErrorType errorType, Throwable exception) {
            this.errorType = errorType;
            this.errorException = exception;
            return this;
        }

        public Builder withParseDuration(long parseDuration) {
            this.parseDuration = parseDuration;
            return this;
        }

        public VoiceSearchInfo build() {
            // Values are copied into final fields, so later setter calls do not change an instance
            // that is already built.
            return new VoiceSearchInfo(this);
        }
    }
}
