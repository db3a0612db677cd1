/*
 * Checks that Updater reads the latest version and builds file URLs from the repository, and that
 * Version compares versions by number. Both callback outcomes are added to results, a failure as
 * text, and await waits until one is there and takes the oldest, so a failed request shows up in
 * the assertion message rather than as a hang.
 */
package com.pelrorio.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrorio.adman.Adman;
import com.pelrorio.adman.StandInTestCase;
import com.pelrorio.core.net.ICallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest extends StandInTestCase {
    private static final String REPOSITORY = "https://updates.example/nexus/repository/maven-public";

    private final List<String> results = new ArrayList<>();
    private final ICallback<String> callback = new ICallback<String>() {
        @Override
        public void onSuccess(String result) {
            results.add(result);
        }

        @Override
        public void onFail(Throwable error) {
            results.add("failed: " + error);
        }
    };

    private String await() throws Exception {
        idleUntil(() -> !results.isEmpty());
        return results.remove(0);
    }

    @Test
    public void theRepositoryGivesTheLatestVersionAndTheFileUrls() throws Exception {
        // The SDK sets up its loaders when Adman is loaded, as the demo does before it updates.
        Class.forName(Adman.class.getName());
        Updater updater = new Updater(REPOSITORY, "com.pelrorio", "adman-android-voice-demo-public");

        updater.getLastVersion(callback);
        assertEquals("8.2.0", await());

        updater.getFileUrl("8.2.0", "apk", callback);
        assertEquals(REPOSITORY + "/com/pelrorio/adman-android-voice-demo-public/8.2.0/adman-android-voice-demo-public-8.2.0.apk", await());

        // A SNAPSHOT version resolves to the timestamped build file, 8.2.0-20261201.101500-7,
        // rather than to the version text.
        new Updater(REPOSITORY, "com.pelrorio", "adman-android-voice-demo").getFileUrl("8.2.0-SNAPSHOT", "apk", callback);
        assertEquals(REPOSITORY + "/com/pelrorio/adman-android-voice-demo/8.2.0-SNAPSHOT/adman-android-voice-demo-8.2.0-20261201.101500-7.apk", await());
    }

    @Test
    public void versionsCompareByNumberNotByText() {
        // As text "1.10.0" sorts before "1.9.3", but 10 is greater than 9 as a number.
        assertTrue(new Version("1.10.0").compareTo(new Version("1.9.3")) > 0);
        assertTrue(new Version("2").compareTo(new Version("1.99.99")) > 0);
        // The -SNAPSHOT suffix and the missing third part are both ignored here, so the two
        // versions compare equal.
        assertEquals(0, new Version("8.1.0-SNAPSHOT").compareTo(new Version("8.1")));
    }
}
