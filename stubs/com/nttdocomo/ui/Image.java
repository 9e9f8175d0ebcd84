/*
 * Stand-in of the phone's DoJa runtime, not the real one.
 */
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;

public class Image {
	BufferedImage image;

	Image(BufferedImage image) {
		this.image = image;
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}
}
