/*
 * Each region pairs an ad-server base address with a statistics-server base address.
 */
package com.pelrorio.adman;

@SuppressWarnings("SpellCheckingInspection")
public enum Region {
    EUROPE("https://x.adserver.example", "https://xs.adserver.example"),
    GLOBAL("https://x3.adserver.example", "https://xs3.adserver.example"),
    DEVELOP("http://x.develop.example", "http://xs.develop.example"),
    DEMO("https://d1.adserver.example/x", "https://d1.adserver.example/xs"),
    TEST("https://test.adserver.example/x", "https://test.adserver.example/xs");

    /**
     * Region used when none is chosen explicitly.
     */
    public static final Region DEFAULT = EUROPE;

    public final String adServer;
    public final String statServer;

    Region(String adServer, String statServer) {
        this.adServer = adServer;
        this.statServer = statServer;
    }
}
