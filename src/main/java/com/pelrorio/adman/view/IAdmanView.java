/*
 * A module that shows the ad and can be told to remove it with close.
 */
package com.pelrorio.adman.view;

import com.pelrorio.adman.module.IAdmanModule;

public interface IAdmanView extends IAdmanModule {
    void close();
}
