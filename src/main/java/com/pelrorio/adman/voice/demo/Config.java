/*
 * Holds the request settings for each demo backend and builds a voice-type AdmanRequest from them.
 * Requests maps a short key to a code string equal to the name of one of the static presets below.
 */
package com.pelrorio.adman.voice.demo;

import com.pelrorio.adman.AdmanRequest;
import com.pelrorio.adman.Region;
import com.pelrorio.adman.Type;

public class Config {

    public final Region region;
    /**
     * These Integer fields may be null, as in most presets, and are handed to the builder
     * unchanged.
     */
    public final Integer siteId;
    public final Integer playerId;
    public final Integer preview;

    public Config(final Region region, final Integer siteId, final Integer playerId, final Integer preview) {
        this.region = region;
        this.siteId = siteId;
        this.playerId = playerId;
        this.preview = preview;
    }

    /**
     * Returns the builder rather than a finished request so callers can set further options before
     * build.
     */
    public AdmanRequest.Builder getBuilder() {
        return new AdmanRequest.Builder()
                .setRegion(region)
                .setSiteId(siteId)
                .setPlayerId(playerId)
                .setPreview(preview)
                .setType(Type.VOICE);
    }

    public AdmanRequest buildRequest() {
        return getBuilder().build();
    }

    public enum Requests {
        EU("EUROPE"),
        US("DEMO"),
        GB("GLOBAL"),
        DEV("DEVELOP"),
        TEST("TEST"),
        TEST2("TEST2");

        public final String code;

        Requests(final String code) {
            this.code = code;
        }

        /**
         * Linear search with an exact, case-sensitive match; an unknown or null code returns null.
         */
        static public Requests fromCode(final String code) {
            for (Requests item : Requests.values()) {
                if (item.code.equals(code)) {
                    return item;
                }
            }
            return null;
        }
    }

    public static final Config EUROPE = new Config(Region.EUROPE, 777, null, null);
    public static final Config GLOBAL = new Config(Region.GLOBAL, 777, null, 90);
    public static final Config DEMO = new Config(Region.DEMO, 1013, null, null);
    public static final Config DEVELOP = new Config(Region.DEVELOP, 777, null, 90);
    /**
     * TEST uses the EUROPE region but its own site and a player id, unlike the other presets.
     */
    public static final Config TEST = new Config(Region.EUROPE, 893, 80571, null);
    public static final Config TEST2 = new Config(Region.TEST, 777, null, 90);
    /**
     * DEFAULT is the same instance as DEMO, not a copy.
     */
    public static final Config DEFAULT = DEMO;

}
