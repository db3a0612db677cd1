package com.pelrorio.stubs;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the Maven repository the demo checks for updates; it is not the real service. It
 * serves the maven-metadata.xml files kept under stubs/data/update by their path below
 * /nexus/repository/maven-public:
 * <pre>
 * com/pelrorio/adman-android-voice-demo/maven-metadata.xml                 latest/release 8.1.0
 * com/pelrorio/adman-android-voice-demo-public/maven-metadata.xml          latest/release 8.2.0
 * com/pelrorio/adman-android-voice-demo/8.2.0-SNAPSHOT/maven-metadata.xml  snapshot 20261201.101500, build 7
 * </pre>
 * Any ".apk" path answers 200 with a tiny body; any other path 404. A test may set the latest
 * version that the artifact metadata names.
 */
public class UpdateRepository {
    private static final String BASE = "/nexus/repository/maven-public/";

    public volatile String latest;

    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        if (path.endsWith(".apk")) {
            return new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody("apk");
        }
        byte[] file = path.startsWith(BASE) ? AdServer.read("stubs/update/" + path.substring(BASE.length())) : null;
        if (file == null) {
            return new MockResponse().setResponseCode(404);
        }
        String xml = new String(file, java.nio.charset.StandardCharsets.UTF_8);
        if (latest != null) {
            xml = xml.replaceAll("<latest>.*</latest>", "<latest>" + latest + "</latest>");
        }
        return new MockResponse().setHeader("Content-Type", "application/xml").setBody(xml);
    }
}
