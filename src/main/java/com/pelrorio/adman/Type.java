package com.pelrorio.adman;

/**
 * Kind of ad asked for in a request.
 */
public enum Type {
    VOICE
}
