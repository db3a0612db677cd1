package com.pelrorio.adman;

public final class R {

    private R() {}

}
