/*
 * Runs an audio ad session. It asks the "source" module to load ads, plays them one after another
 * through a VASTPlayer, prepares a companion banner for each, and reports the outcome as
 * AdmanEvents. Everything goes through one EventDispatcher: public controls raise ControlEvents,
 * player state callbacks become PlayerEvents, and load results arrive as RequestEvents, and this
 * object handles all three. A successful load stores the ad list as a queue; startAd prepares the
 * banner, then startPlayer builds the player, and each completion takes the next ad until the
 * queue is empty. The per-ad state (ad, player, banner, playing and skipped) is cleared by reset
 * between ads.
 */
package com.pelrorio.adman;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;
import android.view.ViewGroup;

import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.event.ControlEvent;
import com.pelrorio.adman.event.EventDispatcher;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.adman.event.RequestEvent;
import com.pelrorio.adman.module.IAdmanModule;
import com.pelrorio.adman.source.AdmanSource;
import com.pelrorio.adman.statistic.LiveStatistic;
import com.pelrorio.adman.view.IAdmanView;
import com.pelrorio.core.android.net.helper.AndroidLoaderHelper;
import com.pelrorio.core.net.Loader;
import com.pelrorio.core.net.helper.HelperFactory;
import com.pelrorio.player.AudioPlayer;
import com.pelrorio.vast.VASTBannerView;
import com.pelrorio.vast.VASTDispatcher;
import com.pelrorio.vast.VASTPlayer;
import com.pelrorio.vast.VASTSelector;
import com.pelrorio.vast.model.VASTCompanion;
import com.pelrorio.vast.model.VASTEvent;
import com.pelrorio.vast.model.VASTInline;
import com.pelrorio.vast.model.VASTMedia;
import com.pelrorio.vast.model.VASTSkipOffset;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Adman implements IAdman, AudioPlayer.CompleteListener, AudioPlayer.StateListener, AudioPlayer.ProgressListener,
        RequestEvent.Listener, PlayerEvent.Listener, ControlEvent.Listener, AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = Adman.class.getSimpleName();

    private static final int AD_EXPIRE = 2 * 60 * 60 * 1000; // 2 hours
    /**
     * Priority this instance passes when it registers itself in the constructor for control,
     * request and player events.
     */
    private static final int EVENT_PRIORITY = 10;

    static {
        // Runs once when the class loads, before any instance exists, so every Loader uses the
        // Android helper and sends a user agent that puts the SDK name and version in front of the
        // previous agent string.
        HelperFactory.setHelper(AndroidLoaderHelper.class);
        Loader.setUserAgent("Adman SDK 7.16.7-SNAPSHOT; " + Loader.getUserAgent());
    }

    protected Context context;
    protected EventDispatcher dispatcher;
    protected AdmanRequest[] requests;
    /**
     * Set from each RequestEvent and null until the first one arrives; getRequest falls back to
     * the first configured request while it is null.
     */
    protected AdmanRequest request;
    protected VASTSelector selector;
    protected VASTDispatcher vastDispatcher;
    protected VASTPlayer player;
    protected VASTBannerView banner;
    /**
     * Ads still waiting to play; the head is removed as each ad starts.
     */
    protected List<VASTInline> ads;
    protected VASTInline ad;
    /**
     * Set by load; passed to each VASTPlayer when it is built, so preload and start differ only in
     * this flag.
     */
    protected boolean startPlaying;
    /**
     * False until the current ad first reaches the PLAYING state; it separates the first start
     * (PLAYING event) from later resumes (PLAY event).
     */
    protected boolean playing;
    /**
     * Makes SKIPPABLE or CLOSEABLE fire at most once per stretch of playback; every PLAYING state
     * clears it.
     */
    protected boolean sentSkip;
    /**
     * Set by a SKIP control and read at COMPLETE to choose between SKIPPED and COMPLETED.
     */
    protected boolean skipped;
    /**
     * Kept here so that each new player starts at the last volume set; starts at 1.
     */
    protected float volume;
    protected UserId userId;
    /**
     * Modules keyed by their getId value; binding a second module with the same id replaces the
     * first.
     */
    protected Map<String, IAdmanModule> modules;

    public Adman(Context context, AdmanRequest[] requests) {
        Log.i(TAG, "version: " + getVersion());
        this.context = context;
        this.requests = requests;
        this.dispatcher = new EventDispatcher();
        dispatcher.addListener(ControlEvent.TYPE, this, EVENT_PRIORITY);
        dispatcher.addListener(RequestEvent.TYPE, this, EVENT_PRIORITY);
        dispatcher.addListener(PlayerEvent.TYPE, this, EVENT_PRIORITY);
        this.selector = new VASTSelector();
        this.playing = false;
        this.startPlaying = false;
        this.volume = 1f;
        this.modules = new HashMap<>();
        this.sentSkip = false;
        this.skipped = false;

        // Default modules; later code looks them up by the ids "statistic" and "source".
        bindModule(new LiveStatistic());
        bindModule(new AdmanSource());

        // Resolution may finish after the constructor returns, so userId can still be null when
        // getUser is first called; once it resolves, the statistic module's onLoad runs.
        UserIdResolver.resolve(context, new UserIdResolver.Callback() {
            @Override
            public void onResolved(UserId userId) {
                Adman.this.userId = userId;
                Log.d(TAG, Adman.this.userId.toString());
                getModuleAs("statistic", LiveStatistic.class).onLoad();
            }
        });
    }

    public Adman(Context context, AdmanRequest ad) {
        this(context, new AdmanRequest[] { ad });
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public VASTDispatcher getVASTDispatcher() {
        return vastDispatcher;
    }

    @Override
    public VASTSelector getSelector() {
        return selector;
    }

    @Override
    public List<VASTInline> getAds() {
        return ads;
    }

    @Override
    public VASTInline getCurrentAd() {
        return ad;
    }

    @Override
    public VASTPlayer getPlayer() {
        return player;
    }

    @Override
    public VASTBannerView getBanner() {
        return banner;
    }

    @Override
    public AdmanRequest getRequest() {
        return request == null ? requests[0] : request;
    }

    @Override
    public AdmanRequest updateRequest(AdmanRequest.Builder bld, boolean all) {
        // Applies the builder to the active request, when there is one, and to each configured
        // request, then returns the request that getRequest now picks.
        if (request != null) AdmanRequest.update(new AdmanRequest[] { request }, bld, all);
        AdmanRequest.update(requests, bld, all);
        return getRequest();
    }

    @Override
    public UserId getUser() {
        return userId;
    }

    @Override
    public EventDispatcher getDispatcher() {
        return dispatcher;
    }

    @Override
    public void addListener(AdmanEvent.Listener listener) {
        dispatcher.addListener(AdmanEvent.TYPE, listener);
    }

    @Override
    public void removeListener(AdmanEvent.Listener listener) {
        dispatcher.removeListener(AdmanEvent.TYPE, listener);
    }

    @Override
    public void preload() {
        load(false);
    }

    @Override
    public void start() {
        load(true);
    }

    private void load(boolean play) {
        // Stored before resolving the user, so the flag is already set when the source's result
        // arrives and a player gets built.
        startPlaying = play;
        UserIdResolver.resolve(context, new UserIdResolver.Callback() {
            @Override
            public void onResolved(UserId userId) {
                // Loading waits for the user id; the result comes back as RequestEvents handled in
                // onRequestEvent.
                getModuleAs("source", AdmanSource.class).load(requests);
            }
        });
    }

    @Override
    public void sendCanShow() {
        UserIdResolver.resolve(context, new UserIdResolver.Callback() {
            @Override
            public void onResolved(UserId userId) {
                // Also waits for the user id, so the statistic action is sent only after
                // resolution.
                getModuleAs("statistic", LiveStatistic.class).sendAction("can_show");
            }
        });
    }

    protected void startAd(final VASTInline ad) {
        // The ad and its VASTDispatcher are set before the banner is prepared, because startPlayer
        // hands that dispatcher to the player.
        this.ad = ad;
        this.vastDispatcher = new VASTDispatcher(ad);

        final VASTCompanion companion = selector.selectCompanion(ad.companions);

        this.banner = new VASTBannerView(context, companion, dispatcher);
        // The player is built only when the banner's prepare callback runs, so the banner is
        // always ready before playback begins.
        banner.prepare(new Runnable() {
            @Override
            public void run() {
                startPlayer(ad);
            }
        });
    }

    protected void startPlayer(VASTInline ad) {
        final VASTMedia media = selector.selectMedia(ad.medias);
        // When the selector finds no playable media, FAILED is dispatched directly as an
        // AdmanEvent and no player is created for this ad.
        if (media == null) {
            Log.e(TAG, "Unsupported ad medias: " + ad.medias);
            dispatcher.dispatch(new AdmanEvent(AdmanEvent.Type.FAILED));
            return;
        }
        this.player = new VASTPlayer(context, media, vastDispatcher, startPlaying);
        player.setVolume(volume);
        // These listeners send the player's callbacks to onComplete, onStateChange and
        // onProgressChange.
        player.setCompleteListener(this);
        player.setStateListener(this);
        player.setProgressListener(this);
    }

    @Override
    public void play() {
        // Public controls are dispatched as events rather than applied to the player directly, so
        // other ControlEvent listeners see them too; onControlEvent does the work.
        dispatcher.dispatch(new ControlEvent(ControlEvent.Type.RESUME));
    }

    @Override
    public void pause() {
        dispatcher.dispatch(new ControlEvent(ControlEvent.Type.PAUSE));
    }

    @Override
    public void open() {
        // Does nothing until an ad has been started; otherwise it records a click and then opens
        // the ad.
        if (vastDispatcher != null) {
            vastDispatcher.dispatch(VASTEvent.click);
            vastDispatcher.openAd(context);
        }
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public boolean canShowBanner() {
        return banner != null && !banner.isEmpty();
    }

    @Override
    public void showBanner(ViewGroup container) {
        if (banner != null) {
            // An Android View can have only one parent, so the banner is detached from any earlier
            // container before it is added to the new one.
            ViewGroup parent = (ViewGroup) banner.getParent();
            if (parent != null) {
                parent.removeView(banner);
            }
            container.addView(banner);
        }
    }

    @Override
    public void skip() {
        dispatcher.dispatch(new ControlEvent(ControlEvent.Type.SKIP));
    }

    @Override
    public void reset() {
        // Clears per-ad state only: the queue, the requests and the VAST dispatcher are kept, so
        // onPlayerEvent can start the next queued ad right after this call.
        if (player != null) {
            player.dispose();
            player = null;
        }

        if (banner != null) {
            banner.dispose();
            banner = null;
        }

        this.ad = null;
        this.skipped = false;
        this.playing = false;
    }

    @Override
    public void bindModule(IAdmanModule module) {
        // Unbinds an existing module with the same id before storing and binding the new one, so
        // at most one module per id is bound.
        if (modules.containsKey(module.getId())) {
            modules.get(module.getId()).unbind();
        }
        modules.put(module.getId(), module);
        module.bind(this);
    }

    @Override
    public void unbindModule(IAdmanView module) {
        if (modules.containsKey(module.getId())) {
            modules.get(module.getId()).unbind();
            modules.remove(module.getId());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends IAdmanModule> T getModule(String id) {
        // Unchecked cast: a missing id returns null, and a module of the wrong type fails with
        // ClassCastException only where the caller uses the result as T.
        return (T) modules.get(id);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends IAdmanModule> T getModuleAs(String id, Class<T> clazz) {
        // The class argument fixes T for the caller; the lookup itself is the same as getModule.
        return (T) getModule(id);
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        // Stored first so that a player created later also gets this value.
        this.volume = volume;
        if (player != null) {
            player.setVolume(volume);
        }
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onStateChange(AudioPlayer.State state) {
        // Translates player states into PlayerEvents so that onPlayerEvent and any outside
        // listeners react to them the same way.
        switch (state) {
            case STOPPED:
                dispatcher.dispatch(new PlayerEvent(PlayerEvent.Type.COMPLETE));
                break;
            case PAUSED:
                dispatcher.dispatch(new PlayerEvent(PlayerEvent.Type.PAUSE));
                break;
            case PREPARE:
                dispatcher.dispatch(new PlayerEvent(PlayerEvent.Type.PREPARE));
                break;
            case READY:
                dispatcher.dispatch(new PlayerEvent(PlayerEvent.Type.READY));
                break;
            case PLAYING:
                // For example, the first PLAYING sets playing and raises PLAYING (focus request
                // and STARTED); after a pause, the next PLAYING raises PLAY instead.
                sentSkip = false;
                if (playing) {
                    dispatcher.dispatch(new PlayerEvent(PlayerEvent.Type.PLAY));
                } else {
                    playing = true;
                    dispatcher.dispatch(new PlayerEvent(PlayerEvent.Type.PLAYING));
                }
                break;
            case ERROR:
                dispatcher.dispatch(new PlayerEvent(PlayerEvent.Type.FAILED));
        }
    }

    @Override
    public void onProgressChange(int position, int duration) {
        dispatcher.dispatch(new PlayerEvent(PlayerEvent.Type.PROGRESS));

        // An ad with its own skip offset raises SKIPPABLE; an ad without one uses
        // VASTSkipOffset(5000) and raises CLOSEABLE instead.
        VASTSkipOffset offset = ad.skipoffset;
        PlayerEvent.Type type = PlayerEvent.Type.SKIPPABLE;

        if (offset == null) {
            offset = new VASTSkipOffset(5000);
            type = PlayerEvent.Type.CLOSEABLE;
        }

        // Fires once when VASTSkipOffset reports the offset reached for this position and
        // duration; sentSkip blocks repeats on later progress ticks.
        if (!sentSkip && VASTSkipOffset.eventHappened(offset, position, duration)) {
            dispatcher.dispatch(new PlayerEvent(type));
            sentSkip = true;
        }
    }

    /**
     * PLAYING asks for audio focus on every ad in the queue. FAILED resets, gives focus back and
     * stops the queue without starting remaining ads. COMPLETE reads skipped before reset() clears
     * it. It then starts the next queued ad. Only after the last ad does it give focus back and report SKIPPED
     * or COMPLETED. Because skipped is cleared per ad, that outcome reflects only the last ad.
     */
    @Override
    public void onPlayerEvent(PlayerEvent event) {
        switch (event.getType()) {
            case READY:
                dispatcher.dispatch(new AdmanEvent(AdmanEvent.Type.READY));
                break;
            case PLAYING:
                requestAudioFocus();
                dispatcher.dispatch(new AdmanEvent(AdmanEvent.Type.STARTED));
                break;
            case FAILED:
                reset();
                abandonAudioFocus();
                dispatcher.dispatch(new AdmanEvent(AdmanEvent.Type.FAILED));
                break;
            case COMPLETE:
                boolean skip = skipped;
                reset();
                if (ads.size() > 0) {
                    startAd(ads.remove(0));
                } else {
                    abandonAudioFocus();
                    if (skip) {
                        dispatcher.dispatch(new AdmanEvent(AdmanEvent.Type.SKIPPED));
                    } else {
                        dispatcher.dispatch(new AdmanEvent(AdmanEvent.Type.COMPLETED));
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestEvent(RequestEvent event) {
        // Updated for every result type, so getRequest reports the request the source last
        // reported even on NONE or FAILED.
        request = event.request;
        switch (event.getType()) {
            case LOAD:
                dispatcher.dispatch(new AdmanEvent(AdmanEvent.Type.PREPARE));
                break;
            case NONE:
                dispatcher.dispatch(new AdmanEvent(AdmanEvent.Type.NONE));
                break;
            case SUCCESS:
                // Keeps the list as the queue and starts its first ad; the rest start one at a
                // time on each COMPLETE.
                ads = event.ads;
                startAd(ads.remove(0));
                break;
            case FAILED:
                dispatcher.dispatch(new AdmanEvent(AdmanEvent.Type.FAILED));
                break;
        }
    }

    @Override
    public void onControlEvent(ControlEvent event) {
        switch (event.getType()) {
            case RESUME:
                if (player != null) {
                    player.resume();
                }
                break;
            case PAUSE:
                if (player != null) {
                    player.pause();
                }
                break;
            case SKIP:
                // Set even before playback, so an ad that was skipped before it played and then
                // completes is still reported as SKIPPED if it is the last ad.
                skipped = true;
                if (playing) {
                    vastDispatcher.dispatch(VASTEvent.skip);
                    player.stop();
                }
                break;
            case CLICK:
                vastDispatcher.dispatch(VASTEvent.click);
                // Same click tracking and opening as open().
                vastDispatcher.openAd(context);
                break;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Used only in the log line below; unknown codes are logged with an empty name.
        String focus = "";
        switch (focusChange) {
            // Regaining focus resumes playback and sets the volume back to 1.
            case AudioManager.AUDIOFOCUS_GAIN:
                focus = "AUDIOFOCUS_GAIN";
                if (player != null) {
                    player.resume();
                }
                setVolume(1f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                focus = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                // Ducking halves the volume.
                setVolume(0.5f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                focus = "AUDIOFOCUS_LOSS_TRANSIENT";
                // A short loss pauses and a lasting loss skips; both go through ControlEvents,
                // like the public controls.
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                focus = "AUDIOFOCUS_LOSS";
                skip();
                break;
        }
        Log.d(TAG, "onAudioFocusChange: " + focus + " (" + focusChange + ")");
    }

    private void requestAudioFocus() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            Log.d(TAG, "requestAudioFocus");
            // Asks for transient focus on the music stream with this object as listener, so focus
            // changes come back to onAudioFocusChange.
            am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    private void abandonAudioFocus() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            Log.d(TAG, "abandonAudioFocus");
            am.abandonAudioFocus(this);
        }
    }

    @Override
    public String getVersion() {
        // Same version string as the one placed in the user agent at class load.
        return "7.16.7-SNAPSHOT";
    }
}
