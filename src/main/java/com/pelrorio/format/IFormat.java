/*
 * A media format that says whether it accepts a given MIME type.
 */
package com.pelrorio.format;

public interface IFormat {
    boolean contains(String mimeType);
}
