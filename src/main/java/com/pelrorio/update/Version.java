/*
 * Holds a parsed major.minor.patch version with an optional -SNAPSHOT flag, which compareTo orders
 * and toString prints back.
 */
package com.pelrorio.update;

public class Version {
    public final int major;
    public final int minor;
    public final int patch;
    public final boolean snapshot;

    public Version(final int major, final int minor, final int patch, boolean snapshot) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.snapshot = snapshot;
    }

    public Version(String string) {
        if (string.endsWith("-SNAPSHOT")) {
            snapshot = true;
            // Only the part before the first hyphen is kept, so "1.4-SNAPSHOT" parses as 1.4, and
            // a missing minor or patch becomes 0.
            string = string.split("-")[0];
        } else {
            snapshot = false;
        }

        final String[] parts = string.split("\\.");
        major = Integer.parseInt(parts[0]);
        minor = (parts.length > 1) ? Integer.parseInt(parts[1]) : 0;
        patch = (parts.length > 2) ? Integer.parseInt(parts[2]) : 0;
    }

    /**
     * The result is positive when this version is newer; the snapshot flag is not compared, so
     * 1.2.0 and 1.2.0-SNAPSHOT give 0.
     */
    public int compareTo(final Version that) {
        if (this.major != that.major) {
            return (this.major - that.major) * 100;
        }

        if (this.minor != that.minor) {
            return (this.minor - that.minor) * 10;
        }

        return this.patch - that.patch;
    }

    @Override
    public String toString() {
        return major + "." + minor + '.' + patch + ((snapshot) ? "-SNAPSHOT" : "");
    }
}
