/*
 * Finds the newest published version of an artifact and the download URL of its files in a
 * repository laid out as group path, artifact name and version directories. Both lookups are
 * asynchronous: they fetch a maven-metadata.xml through XmlLoader, read values from it with XPath
 * and hand the result, or any load or XPath error, to the caller's callback. A snapshot file name
 * needs the timestamp and build number from the version-level metadata, while a release file name
 * is built directly without loading anything.
 */
package com.pelrorio.update;

import android.text.TextUtils;

import com.pelrorio.core.android.net.XmlLoader;
import com.pelrorio.core.net.ICallback;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class Updater {
    private final String repository;
    private final String group;
    private final String name;

    public enum Mode {
        LATEST,
        RELEASE
    };

    public Updater(String repository, String group, String name) {
        this.repository = repository;
        this.group = group;
        this.name = name;
    }

    public void getLastVersion(final ICallback<String> callback) {
        getLastVersion(Mode.LATEST, callback);
    }

    public void getLastVersion(final Mode mode, final ICallback<String> callback) {
        // Passing null leaves out the version directory, which gives the artifact-level metadata
        // file.
        String file = buildMetadataUrl(null);

        new XmlLoader().GET(file, new ICallback<Document>() {
            @Override
            public void onSuccess(Document result) {
                try {
                    XPath xPath = XPathFactory.newInstance().newXPath();
                    // The enum name is lowercased into the path, so LATEST reads versioning/latest
                    // and RELEASE reads versioning/release.
                    String expression = "/metadata/versioning/" + mode.name().toLowerCase();
                    String version = (String) xPath.evaluate(expression, result, XPathConstants.STRING);
                    callback.onSuccess(version);

                } catch (XPathExpressionException e) {
                    callback.onFail(e);
                }
            }

            @Override
            public void onFail(Throwable error) {
                callback.onFail(error);
            }
        });
    }

    public void getFileUrl(final String version, final String extension, final ICallback<String> callback) {
        // Snapshot files are stored under a timestamped name, so the version-level metadata must
        // be read first.
        if (version.endsWith("-SNAPSHOT")) {
            String file = buildMetadataUrl(version);

            new XmlLoader().GET(file, new ICallback<Document>() {
                @Override
                public void onSuccess(Document result) {
                    try {
                        XPath xPath = XPathFactory.newInstance().newXPath();
                        String snapshot = "/metadata/versioning/snapshot";
                        Node snapshotNode = (Node) xPath.evaluate(snapshot, result, XPathConstants.NODE);
                        String timestamp = (String) xPath.evaluate("timestamp", snapshotNode, XPathConstants.STRING);
                        String buildNumber = (String) xPath.evaluate("buildNumber", snapshotNode, XPathConstants.STRING);

                        // For version 1.2.0-SNAPSHOT with timestamp T and build number 7, the name
                        // becomes name-1.2.0-T-7.extension, inside the 1.2.0-SNAPSHOT directory.
                        String fileName = name + "-" + version.replace("SNAPSHOT", timestamp + "-" + buildNumber) + "." + extension;
                        String fileUrl = buildUrl(version, fileName);

                        callback.onSuccess(fileUrl);
                    } catch (XPathExpressionException e) {
                        callback.onFail(e);
                    }
                }

                @Override
                public void onFail(Throwable error) {
                    callback.onFail(error);
                }
            });
        } else {
            // Releases need no lookup, so the callback runs before this method returns.
            String fileName = name + "-" + version + "." + extension;
            callback.onSuccess(buildUrl(version, fileName));
        }
    }

    private String buildMetadataUrl(String version) {
        return buildUrl(version, "maven-metadata.xml");
    }

    private String buildUrl(String version, String file) {
        String url = repository + "/";
        // Dots in the group become path segments, so "com.pelrorio" becomes
        // "com/pelrorio".
        url += TextUtils.join("/", group.split("\\.")) + "/";
        url += name + "/";
        if (version != null) {
            url += version + "/";
        }
        url += file;
        return url;
    }
}
