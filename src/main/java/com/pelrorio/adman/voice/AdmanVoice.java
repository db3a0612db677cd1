/*
 * Coordinates voice answers through listener priorities on the shared dispatcher. At 20 it sees
 * player COMPLETE and control events before the others; at the default priority it handles a skip
 * after them; at -10 it runs voice RESPONSEs last. The flags track the flow: answered means this
 * ad's completion was already held, holding means a COMPLETE is owed, and skipped means the ad was
 * skipped. search and microphone are the live voice search and its recording. listen,
 * stopListening, fail and release move between these states, and a hold ends through release,
 * which re-dispatches COMPLETE once.
 */
package com.pelrorio.adman.voice;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.pelrorio.adman.IAdman;
import com.pelrorio.adman.event.ControlEvent;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.adman.module.IAdmanModule;
import com.pelrorio.vast.VASTExtension;
import com.pelrorio.vast.model.VASTInline;
import com.pelrorio.voice.android.sdk.VoiceSearch;
import com.pelrorio.voice.android.sdk.VoiceSearchInfo;
import com.pelrorio.voice.android.sdk.VoiceSearchListener;
import com.pelrorio.voice.core.model.RequestModel;
import com.pelrorio.voice.core.model.ResponseModel;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathFactory;

/**
 * Answers voice ads. When a voice ad's audio ends and it was not skipped, the ad's completion is
 * held while the microphone is sent to the voice server; the response whose keywords were heard
 * (else the "unknown" one) is dispatched, and every dispatched response is run before the ad
 * completes. A repeat response listens again.
 */
public class AdmanVoice implements IAdmanModule, PlayerEvent.Listener, ControlEvent.Listener, VoiceEvent.Listener, VoiceSearchListener {
    private static final String TAG = AdmanVoice.class.getSimpleName();
    private static final String SENDER = "voice";
    /**
     * Above Adman's own priority, so a voice ad's completion is seen before Adman ends the ad.
     */
    private static final int EVENT_PRIORITY = 20;
    /**
     * Below the default, so every other listener sees a response before it can end the ad.
     */
    private static final int RESPONSE_PRIORITY = -10;

    public enum Language {
        EN_US("en-US"),
        DE_DE("de-DE"),
        RU_RU("ru-RU");

        public final String code;

        Language(String code) {
            this.code = code;
        }
    }

    public enum Source {
        /**
         * STANDARD lists every Language, ENHANCED only EN_US. Only source.name() and language.code
         * go into the request info.
         */
        STANDARD(Language.values()),
        ENHANCED(new Language[]{Language.EN_US});

        public final Language[] languages;

        Source(Language[] languages) {
            this.languages = languages;
        }
    }

    private final Context context;
    private IAdman adman;
    private ResponseRunner runner;
    private Source source = Source.STANDARD;
    private Language language = Language.EN_US;

    /**
     * Non-null only while a search runs. Callbacks compare against it to ignore results from an
     * aborted or finished search.
     */
    private volatile VoiceSearch search;
    private volatile Microphone microphone;
    /**
     * holding means a COMPLETE was swallowed and release must re-dispatch it. answered means this
     * ad's completion was already held once, so the re-dispatched COMPLETE passes through.
     */
    private volatile boolean holding;
    private volatile boolean answered;
    /**
     * Set on SKIP. A skip before the audio ends means no listening starts, and after a skip a
     * repeat response no longer listens again.
     */
    private volatile boolean skipped;

    public AdmanVoice(Context context) {
        this.context = context;
    }

    @Override
    public String getId() {
        return "voice";
    }

    @Override
    public void bind(IAdman adman) {
        this.adman = adman;
        // A new ResponseRunner is made on each bind from Adman's selector. pause, resume and skip
        // are forwarded to it.
        this.runner = new ResponseRunner(adman.getSelector());
        adman.getDispatcher().addListener(PlayerEvent.TYPE, this, EVENT_PRIORITY);
        adman.getDispatcher().addListener(ControlEvent.TYPE, this, EVENT_PRIORITY);
        // This registers the same ControlEvent key at the default priority, so a SKIP is seen
        // twice: first by onControlEvent, which sets skipped, then by skipListener once the
        // higher-priority listeners have run.
        adman.getDispatcher().addListener(ControlEvent.TYPE, skipListener);
        adman.getDispatcher().addListener(VoiceEvent.TYPE, this, RESPONSE_PRIORITY);
    }

    @Override
    public void unbind() {
        // stopListening dispatches through adman, so it must run before the field is cleared.
        stopListening();
        adman.getDispatcher().removeListener(PlayerEvent.TYPE, this);
        adman.getDispatcher().removeListener(ControlEvent.TYPE, this);
        adman.getDispatcher().removeListener(ControlEvent.TYPE, skipListener);
        adman.getDispatcher().removeListener(VoiceEvent.TYPE, this);
        adman = null;
    }

    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    /**
     * The responses of the current voice ad; none for another ad.
     */
    public List<VoiceResponse> getResponses() {
        // Returns a fresh list on each call. A parse error is logged and yields an empty list, as
        // does having no current voice ad.
        VASTExtension extension = getExtension();
        if (extension != null) {
            try {
                return VoiceResponse.parse(extension.node);
            } catch (Exception e) {
                Log.e(TAG, "Invalid response extension", e);
            }
        }
        return new ArrayList<>();
    }

    private VASTExtension getExtension() {
        VASTInline ad = adman != null ? adman.getCurrentAd() : null;
        // Null when unbound, when there is no current ad, for a non-voice ad, or when the ad has
        // no "response" extension. That null is what stops the completion of such ads from being
        // held.
        return ad != null && ad.isVoice() ? ad.extensions.get("response") : null;
    }

    @Override
    public void onPlayerEvent(PlayerEvent event) {
        switch (event.getType()) {
            case COMPLETE:
                // Trace: the first COMPLETE of an unskipped voice ad is stopped here, before
                // Adman, which listens at lower priority, sees it. release later dispatches a new
                // COMPLETE, which finds answered true, takes the else branch and passes on.
                if (!answered && !skipped && getExtension() != null) {
                    event.stopPropagation();
                    answered = true;
                    holding = true;
                    listen();
                } else {
                    // The ad ends here; like Adman, the next one starts unskipped.
                    answered = false;
                    skipped = false;
                }
                break;
        }
    }

    @Override
    public void onControlEvent(ControlEvent event) {
        switch (event.getType()) {
            // Pause and resume are forwarded to whatever response the runner is running.
            case PAUSE:
                runner.pause();
                break;
            case RESUME:
                runner.resume();
                break;
            case SKIP:
                // The skip is only marked here. Ending an answer in progress is left to
                // skipListener, which runs after Adman.
                skipped = true;
                break;
        }
    }

    /**
     * Called after Adman has seen a skip: a skip during the answer ends it, and the ad ends as
     * skipped.
     */
    private final ControlEvent.Listener skipListener = new ControlEvent.Listener() {
        @Override
        public void onControlEvent(ControlEvent event) {
            if (event.getType() == ControlEvent.Type.SKIP && holding) {
                stopListening();
                runner.skip();
                release();
            }
        }
    };

    @Override
    public void onVoiceEvent(final VoiceEvent event) {
        if (event.getType() != VoiceEvent.Type.RESPONSE) {
            return;
        }
        // A response from a button or the app ends the listening.
        stopListening();
        // The callback runs when the response is done. A repeat while the completion is still held
        // and the ad is unskipped listens again; otherwise release runs. release does nothing when
        // no completion is held, as for a tap outside an answer.
        runner.run(context, event, new Runnable() {
            @Override
            public void run() {
                if (holding && !skipped && event.getResponse().isRepeat()) {
                    listen();
                } else {
                    release();
                }
            }
        });
    }

    private void listen() {
        VoiceSearch current = null;
        try {
            // A null extension, or the microphone or builder throwing, lands in the catch and
            // leaves current null. A microphone that was already opened is then closed by fail.
            String server = XPathFactory.newInstance().newXPath().evaluate("Server", getExtension().node).trim();
            microphone = new Microphone();
            current = new VoiceSearch.Builder()
                    .setEndpoint(server)
                    .setAudioSource(microphone)
                    .setRequestInfo(new RequestModel(language.code, source.name()))
                    .setListener(this)
                    .build();
        } catch (Exception e) {
            Log.e(TAG, "Voice search failed to start", e);
        }
        search = current;
        // START goes out even on failure, so the view shows the voice layout and then receives
        // FAIL and STOP from fail.
        adman.getDispatcher().dispatch(new VoiceEvent(VoiceEvent.Type.START, SENDER, null));
        if (current == null) {
            fail();
        } else if (search == current) {
            // Not when a listener of START already answered or skipped.
            current.start();
        }
    }

    /**
     * Ends a search in progress without a result.
     */
    private void stopListening() {
        VoiceSearch current = search;
        if (current != null) {
            // search is cleared before abort, so a late onResult or onError from the aborted
            // search is ignored.
            search = null;
            current.abort();
            closeMicrophone();
            adman.getDispatcher().dispatch(new VoiceEvent(VoiceEvent.Type.STOP, SENDER, null));
        }
    }

    private void closeMicrophone() {
        Microphone current = microphone;
        microphone = null;
        if (current != null) {
            current.close();
        }
    }

    /**
     * Lets the held completion reach Adman.
     */
    private void release() {
        synchronized (this) {
            // Checking and clearing under one lock makes release dispatch COMPLETE at most once
            // per hold, even if a skip and a result end it at the same time.
            if (!holding) {
                return;
            }
            holding = false;
        }
        // Dispatched outside the lock. onPlayerEvent sees answered set and lets this COMPLETE
        // through to Adman.
        adman.getDispatcher().dispatch(new PlayerEvent(PlayerEvent.Type.COMPLETE));
    }

    private void fail() {
        search = null;
        closeMicrophone();
        // FAIL is followed by STOP, and the held completion is released, so the ad still ends when
        // voice search cannot run.
        adman.getDispatcher().dispatch(new VoiceEvent(VoiceEvent.Type.FAIL, SENDER, null));
        adman.getDispatcher().dispatch(new VoiceEvent(VoiceEvent.Type.STOP, SENDER, null));
        release();
    }

    /**
     * The response one of whose keywords stands as whole words in the transcript, else the
     * "unknown" one.
     */
    private VoiceResponse select(String transcript) {
        VoiceResponse unknown = null;
        for (VoiceResponse response : getResponses()) {
            for (String keyword : response.keywords) {
                // Pattern.quote takes the keyword literally, and \b requires word boundaries,
                // ignoring case: the keyword "yes" matches "Yes, please" but not "yesterday".
                // Responses are checked in list order, so the first one with a matching keyword
                // wins, even over an earlier "unknown".
                if (Pattern.compile("\\b" + Pattern.quote(keyword) + "\\b", Pattern.CASE_INSENSITIVE).matcher(transcript).find()) {
                    return response;
                }
            }
            if (response.action.equals("unknown")) {
                unknown = response;
            }
        }
        // Null when nothing matched and no response has the action "unknown". onResult then
        // releases the ad without a response.
        return unknown;
    }

    @Override
    public void onTranscriptionUpdate(String transcript) {
        // Updates that arrive after the search has ended are dropped.
        if (search != null) {
            adman.getDispatcher().dispatch(new VoiceEvent(VoiceEvent.Type.UPDATE, SENDER, null, transcript));
        }
    }

    @Override
    public void onResult(ResponseModel result, VoiceSearchInfo info) {
        if (search == null) {
            return;
        }
        // Cleared first, so a later onError for the same search does nothing.
        search = null;
        closeMicrophone();
        adman.getDispatcher().dispatch(new VoiceEvent(VoiceEvent.Type.STOP, SENDER, null));
        VoiceResponse response = select(result.getTranscript());
        if (response != null) {
            // Other listeners see this RESPONSE before this class's own handler at -10. That
            // handler finds search already null, so its stopListening does nothing, and it then
            // runs the response.
            adman.getDispatcher().dispatch(new VoiceEvent(VoiceEvent.Type.RESPONSE, SENDER, response, result.getTranscript()));
        } else {
            release();
        }
    }

    @Override
    public void onError(VoiceSearchInfo info) {
        // Only an error from the live search counts; after an abort or a result, errors are
        // ignored.
        if (search != null) {
            Log.e(TAG, "Voice search failed: " + info.getErrorType(), info.getErrorException());
            fail();
        }
    }

    /**
     * The microphone as 16 kHz mono 16-bit PCM.
     */
    private static class Microphone extends InputStream {
        private final AudioRecord record;

        Microphone() {
            // The buffer is the platform minimum for this format, raised to at least 4096 bytes.
            // Recording starts in the constructor, so audio is captured from the moment listen
            // creates the stream.
            int size = AudioRecord.getMinBufferSize(VoiceSearch.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, VoiceSearch.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 4096));
            record.startRecording();
        }

        @Override
        public int read() {
            byte[] b = new byte[1];
            // Reads one byte through the bulk method. The mask gives a value from 0 to 255, and -1
            // marks the end.
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) {
            int read = record.read(b, off, len);
            // A result of 0 or a negative error code from AudioRecord ends the stream as -1, so
            // the search sees the end of audio once recording stops.
            return read > 0 ? read : -1;
        }

        @Override
        public void close() {
            // After release the record cannot be used again, and listen makes a new Microphone
            // each time.
            record.stop();
            record.release();
        }
    }
}
