package com.pelrorio.adman;

/**
 * The id of this install, sent with ad requests and statistics.
 */
public class UserId {
    private final String id;

    public UserId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
