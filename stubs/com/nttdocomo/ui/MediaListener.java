/*
 * Stand-in of the phone's DoJa runtime, not the real one.
 */
package com.nttdocomo.ui;

public interface MediaListener {
	void mediaAction(MediaPresenter source, int type, int param);
}
