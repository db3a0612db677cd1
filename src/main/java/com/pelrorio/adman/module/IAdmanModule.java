package com.pelrorio.adman.module;

import com.pelrorio.adman.IAdman;

/**
 * A part bound to an Adman under its id; a module bound under the same id replaces it.
 */
public interface IAdmanModule {
    String getId();

    void bind(IAdman adman);

    void unbind();
}
