/*
 * Stand-in of the phone's DoJa runtime, not the real one: a screen with two soft-key labels.
 */
package com.nttdocomo.ui;

public abstract class Frame {
	public static final int SOFT_KEY_1 = 0;
	public static final int SOFT_KEY_2 = 1;

	String[] softLabels = new String[2];

	public void setSoftLabel(int key, String label) {
		softLabels[key] = label;
		Display.show();
	}

	public int getWidth() {
		return Display.WIDTH;
	}

	public int getHeight() {
		return Display.HEIGHT;
	}
}
