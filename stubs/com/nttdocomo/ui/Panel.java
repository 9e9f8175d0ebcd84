/*
 * Stand-in of the phone's DoJa runtime, not the real one: a screen of components; typing goes into
 * its TextBox and the soft keys to its SoftKeyListener.
 */
package com.nttdocomo.ui;

public class Panel extends Frame {
	SoftKeyListener softKeyListener;
	TextBox textBox;

	public void add(Component c) {
		if (c instanceof TextBox)
			textBox = (TextBox) c;
	}

	public void setSoftKeyListener(SoftKeyListener listener) {
		softKeyListener = listener;
	}
}
