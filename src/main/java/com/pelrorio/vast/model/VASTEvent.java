package com.pelrorio.vast.model;

/**
 * Tracking events, named as VAST names them so that valueOf takes the raw event name.
 */
public enum VASTEvent {
    impression,
    error,
    click,
    start,
    pause,
    resume,
    complete,
    skip,
    progress,
    firstQuartile,
    midpoint,
    thirdQuartile
}
