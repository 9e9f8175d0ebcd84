/*
 * Stand-in of the phone's DoJa runtime, not the real one: a screen the application paints itself.
 */
package com.nttdocomo.ui;

public abstract class Canvas extends Frame {
	public abstract void paint(Graphics g);

	/** type 0: key pressed, 1: key released; param is the key code. */
	public void processEvent(int type, int param) {
	}

	/** Has one frame painted on the display's thread and waits for it, if this is current. */
	public void repaint() {
		Display.repaint(this);
	}
}
