/*
 * Represents when a VAST ad may be skipped, either as a percentage of its duration or as an
 * absolute time in milliseconds. parse reads the VAST text forms, and eventHappened checks a
 * playback position against the result.
 */
package com.pelrorio.vast.model;

import android.util.Log;

public class VASTSkipOffset {
    
    private static final String TAG = VASTSkipOffset.class.getSimpleName();

    public int offset;
    public boolean isRate;

    public VASTSkipOffset(final int offset, final boolean isRate) {
        super();
        this.offset = offset;
        this.isRate = isRate;
    }

    public VASTSkipOffset(final int offset) {
        this(offset, false);
    }

    private static int intValueOfDef(final String s, int def) {
        try {
            return Integer.valueOf(s);
        } catch (final NumberFormatException e) {
            return def;
        }
    }

    private static double doubleValueOfDef(final String s, double def) {
        try {
            return Double.valueOf(s);
        } catch (final NumberFormatException e) {
            return def;
        }
    }

    /**
     * Returns null, with a warning logged, when the text cannot be read; a percentage must be a
     * whole number from 0 to 100.
     */
    public static final VASTSkipOffset parse(final String string) {
        final int length = string.length();
        if(string.endsWith("%")) {
            final int percent = intValueOfDef(string.substring(0, length - 1), -1);
            if (percent > -1 && percent <= 100) {
                return new VASTSkipOffset(percent, true);
            }
        } else {
            final String[] parts = string.split(":");
            final int n = parts.length;
            // The seconds may carry milliseconds, such as "05.500". A field that does not parse
            // counts as zero as long as another field parses.
            final double s = (n > 0) ? doubleValueOfDef(parts[n - 1], -1) : -1;
            final int m = (n > 1) ? intValueOfDef(parts[n - 2], -1) : -1;
            final int h = (n > 2) ? intValueOfDef(parts[n - 3], -1) : -1;
            if(h > -1 || m > -1 || s > -1) {
                // For "01:02:05.5" this gives 1000 * (3600 + 120 + 5.5) = 3725500 milliseconds.
                final int offset = (int) Math.round(1000 * (((h < 0) ? 0 : h) * 60 * 60 + ((m < 0) ? 0 : m) * 60 + ((s < 0) ? 0 : s)));
                return new VASTSkipOffset(offset);
            }
        }
        Log.w(TAG, "Parse SkipOffset failed: " + string);
        return null;
    }

    public static final boolean eventHappened(final VASTSkipOffset skipOffset, final int currentOffset, final int duration) {
        if(skipOffset.isRate) {
            if (duration == 0) {
                return false;
            }
            // Integer division truncates, so a position of 2999 in 10000 is 29 percent; positions
            // past the end, above 100 percent, never count.
            final int percent = currentOffset * 100 / duration;
            return percent <= 100 && percent >= skipOffset.offset;
        } else {
            // The position is compared directly with the offset, which parse yields in
            // milliseconds.
            return currentOffset >= skipOffset.offset;
        }
    }
}
