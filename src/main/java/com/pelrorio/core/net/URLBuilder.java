/*
 * Builds a URL by appending query parameters to a base string, with each key and value
 * form-encoded as UTF-8. Parameters are kept in a HashMap, so their output order does not follow
 * the putQuery calls, and a repeated key replaces the earlier value.
 */
package com.pelrorio.core.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class URLBuilder {
    private String base;
    private Map<String, String> query;

    public URLBuilder(String base) {
        this.base = base;
        this.query = new HashMap<>();
    }

    /**
     * A null value is stored, but toString skips it, so putting null hides the key without
     * removing it.
     */
    public void putQuery(String key, Object value) {
        if (value == null) {
            query.put(key, null);
        } else {
            query.put(key, String.valueOf(value));
        }
    }

    @Override
    public String toString() {
        if (query.isEmpty()) {
            return base;
        }

        StringBuilder builder = new StringBuilder(base);
        // The delimiter changes to "&" only after a pair is written, so skipped null entries leave
        // no stray separator. For example, {a=1, b=null, c="x y"} gives base?a=1&c=x+y, in some
        // order.
        String delimiter = "?";
        for (String key : query.keySet()) {
            if (query.get(key) == null) {
                continue;
            }
            String encodedKey, encodedValue;
            try {
                encodedKey = URLEncoder.encode(key, "UTF-8");
                encodedValue = URLEncoder.encode(query.get(key), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // A pair that cannot be encoded is left out, not reported.
                continue;
            }
            builder.append(delimiter);
            builder.append(encodedKey);
            builder.append("=");
            builder.append(encodedValue);
            delimiter = "&";
        }
        return builder.toString();
    }

}
