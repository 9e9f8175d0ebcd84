/*
 * Stand-in of the phone's DoJa runtime, not the real one.
 */
package com.nttdocomo.ui;

public interface MediaPresenter {
	void play();

	void stop();
}
