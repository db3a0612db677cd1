/*
 * Holds a parsed document's ads and answers questions about them: which is the first wrapper in
 * document order, and the inline ads sorted into play order, whose head is the one getInline
 * returns.
 */
package com.pelrorio.vast.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A parsed VAST document: its ads in document order.
 */
public class VAST {
    public final List<VASTAd> ads;

    public VAST(List<VASTAd> ads) {
        this.ads = ads;
    }

    public boolean isWrapper() {
        return getWrapper() != null;
    }

    public boolean isInline() {
        return getInline() != null;
    }

    public VASTWrapper getWrapper() {
        for (VASTAd ad : ads) {
            if (ad instanceof VASTWrapper) {
                return (VASTWrapper) ad;
            }
        }
        return null;
    }

    public VASTInline getInline() {
        List<VASTInline> inlines = getInlines();
        return inlines.isEmpty() ? null : inlines.get(0);
    }

    /**
     * The inline ads in play order: by sequence, ads without one after those with one.
     */
    public List<VASTInline> getInlines() {
        List<VASTInline> inlines = new ArrayList<>();
        for (VASTAd ad : ads) {
            if (ad instanceof VASTInline) {
                inlines.add((VASTInline) ad);
            }
        }
        Collections.sort(inlines, new Comparator<VASTInline>() {
            @Override
            public int compare(VASTInline a, VASTInline b) {
                // A missing sequence counts as Integer.MAX_VALUE, so sequences 2, none, 1 sort to
                // 1, 2, none; Collections.sort is stable, so ties keep document order.
                int sa = a.sequence == null ? Integer.MAX_VALUE : a.sequence;
                int sb = b.sequence == null ? Integer.MAX_VALUE : b.sequence;
                // Compares instead of subtracting, since subtraction could overflow with
                // MAX_VALUE.
                return sa < sb ? -1 : (sa == sb ? 0 : 1);
            }
        });
        // A new list each call, so sorting never reorders ads.
        return inlines;
    }
}
