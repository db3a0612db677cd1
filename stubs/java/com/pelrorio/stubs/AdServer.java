package com.pelrorio.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stand-in for the ad server and the statistics server; it is not the real service. It answers
 * every region's hosts with VAST documents kept as files in stubs/data/vast.
 *
 * Ad requests (path ending "/vast"), chosen by the site parameter:
 * <pre>
 * site 1                 ad1.xml      InLine ad "1": impression, error, tracking, clicks, mp3, png companion
 * site 2                 pod.xml      two InLine ads "a1" (sequence 1) and "a2" (sequence 2)
 * site 3                 wrapper.xml  Wrapper "w1" pointing at https://x.adserver.example/vast?site=1
 * site 4                 ad1.xml      with Linear skipoffset="00:00:03.500", no bitrate, an HTML companion first
 * site 500               -            HTTP 500
 * site 5, 777, 1013, 893 voice.xml    voice ad "v1" with an Extension type="response"
 * site 6                 voice.xml    with a voice server address where nothing listens
 * site 8                 wrapper.xml  Wrapper "w0" pointing at site 3, tracking marked from=outer
 * any other / none       empty.xml    VAST with no Ad
 * </pre>
 * Other paths: ".../stat" (statistics) and "/track" (tracking pixels, click tracking) answer 200
 * empty; "/img/banner.png" the companion image; "/media/..." 200 empty audio; "/landing" 200.
 * Anything else is 404.
 */
public class AdServer {

    public MockResponse dispatch(String host, RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        if (path.endsWith("/vast")) {
            String site = url.queryParameter("site");
            if ("500".equals(site)) {
                return new MockResponse().setResponseCode(500);
            }
            String vast = vast(site);
            return new MockResponse().setHeader("Content-Type", "application/xml; charset=utf-8").setBody(vast);
        }
        if (path.endsWith("/stat")) {
            System.out.println("stand-in stat: " + host + request.getPath());
            return new MockResponse();
        }
        if (path.equals("/track") || path.equals("/landing")) {
            return new MockResponse();
        }
        if (path.equals("/img/banner.png")) {
            return new MockResponse().setHeader("Content-Type", "image/png")
                    .setBody(new Buffer().write(read("stubs/img/banner.png")));
        }
        if (path.startsWith("/media/")) {
            return new MockResponse().setHeader("Content-Type", "audio/mpeg");
        }
        return new MockResponse().setResponseCode(404);
    }

    private static String vast(String site) {
        if (site == null) site = "";
        switch (site) {
            case "1":
                return file("ad1");
            case "2":
                return file("pod");
            case "3":
                return file("wrapper");
            case "4":
                return file("ad1").replace("<Linear>", "<Linear skipoffset=\"00:00:03.500\">").replace(" bitrate=\"128\"", "")
                        .replace("<CompanionAds>", "<CompanionAds><Companion width=\"300\" height=\"250\"><HTMLResource>&lt;b&gt;ad&lt;/b&gt;</HTMLResource></Companion>");
            case "8":
                return file("wrapper").replace("site=1", "site=3").replace("\"w1\"", "\"w0\"").replace("from=wrapper", "from=outer");
            case "6":
                return file("voice").replace("voice.adserver.example/", "voice.adserver.example:9/");
            case "5":
            case "777":
            case "1013":
            case "893":
                return file("voice");
            default:
                return file("empty");
        }
    }

    private static String file(String name) {
        return new String(read("stubs/vast/" + name + ".xml"), StandardCharsets.UTF_8);
    }

    /**
     * Reads a classpath resource; null when there is none.
     */
    static byte[] read(String resource) {
        try (InputStream in = AdServer.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
