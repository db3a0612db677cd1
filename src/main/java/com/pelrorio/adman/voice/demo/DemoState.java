/*
 * Lifecycle states of the demo service: stopped, running or paused.
 */
package com.pelrorio.adman.voice.demo;

public enum DemoState {
	STOPPED,
	RUNNING,
	PAUSED
}
