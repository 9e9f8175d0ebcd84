/*
 * Stand-in of the phone's DoJa runtime, not the real one.
 */
package com.nttdocomo.ui;

public interface SoftKeyListener {
	void softKeyPressed(int softKey);

	void softKeyReleased(int softKey);
}
