/*
 * Contract that Adman implements and that modules, views and host apps use. Hosts load with start
 * or preload, control playback with play, pause and skip, and get AdmanEvents through addListener.
 * Modules reach the shared dispatcher, the request, the current ad, the player and the banner
 * through the getters.
 */
package com.pelrorio.adman;

import android.content.Context;
import android.view.ViewGroup;

import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.event.EventDispatcher;
import com.pelrorio.adman.module.IAdmanModule;
import com.pelrorio.adman.view.IAdmanView;
import com.pelrorio.vast.VASTBannerView;
import com.pelrorio.vast.VASTDispatcher;
import com.pelrorio.vast.VASTPlayer;
import com.pelrorio.vast.VASTSelector;
import com.pelrorio.vast.model.VASTInline;

import java.util.List;

public interface IAdman {

    String getVersion();

    Context getContext();

    VASTDispatcher getVASTDispatcher();

    VASTSelector getSelector();

    List<VASTInline> getAds();

    VASTInline getCurrentAd();

    VASTPlayer getPlayer();

    VASTBannerView getBanner();

    AdmanRequest getRequest();

    AdmanRequest updateRequest(AdmanRequest.Builder bld, boolean all);

    UserId getUser();

    EventDispatcher getDispatcher();

    void addListener(AdmanEvent.Listener listener);

    void removeListener(AdmanEvent.Listener listener);

    /**
     * In Adman, start and preload both load the configured requests; only start makes the player
     * begin once it is built.
     */
    void start();

    void preload();

    void sendCanShow();

    void play();

    void pause();

    void skip();

    void reset();

    void open();

    boolean isPlaying();

    boolean canShowBanner();

    void showBanner(ViewGroup container);

    void bindModule(IAdmanModule module);

    void unbindModule(IAdmanView module);

    <T extends IAdmanModule> T getModule(String id);

    <T extends IAdmanModule> T getModuleAs(String id, Class<T> clazz);

}
