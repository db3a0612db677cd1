/*
 * Defines the request event delivered under the key "request", carrying the request it is about.
 * AdmanSource sends LOAD before each try and ends a run with one of SUCCESS, NONE or FAILED.
 */
package com.pelrorio.adman.event;

import com.pelrorio.adman.AdmanRequest;
import com.pelrorio.vast.model.VASTInline;

import java.util.List;

/**
 * The course of an ad request; SUCCESS carries the inline ads to play.
 */
public class RequestEvent extends BaseEvent<RequestEvent.Type, RequestEvent.Listener> {
    public static final String TYPE = "request";

    public enum Type {
        LOAD,
        SUCCESS,
        NONE,
        FAILED
    }

    public interface Listener {
        void onRequestEvent(RequestEvent event);
    }

    public final AdmanRequest request;
    /**
     * Null through the two-argument constructor. AdmanSource fills it only for SUCCESS, with the
     * non-empty inline list of the request that answered.
     */
    public final List<VASTInline> ads;

    public RequestEvent(Type type, AdmanRequest request) {
        this(type, request, null);
    }

    public RequestEvent(Type type, AdmanRequest request, List<VASTInline> ads) {
        super(TYPE, type);
        this.request = request;
        this.ads = ads;
    }

    @Override
    protected void notify(Listener listener) {
        listener.onRequestEvent(this);
    }
}
