package com.pelrorio.adman.voice;

public final class R {
    private R() {}
}
