/*
 * Stand-in of the phone's DoJa runtime, not the real one. In a font code bit 0x00010000 is bold
 * and bits 0x00000F00 the size: 1 small, 2 medium, 3 large, 0 the default.
 */
package com.nttdocomo.ui;

import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

public class Font {
	static final int[] SIZES = {11, 10, 11, 14};
	static Hashtable fonts = new Hashtable();

	java.awt.Font font;
	FontMetrics metrics;

	Font(int code) {
		font = new java.awt.Font(java.awt.Font.SANS_SERIF, (code & 0x00010000) != 0 ? java.awt.Font.BOLD
				: java.awt.Font.PLAIN, SIZES[(code >> 8) & 3]);
		metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(font);
	}

	public static synchronized Font getFont(int code) {
		Integer key = new Integer(code & 0x00010F00);
		Font f = (Font) fonts.get(key);
		if (f == null) {
			f = new Font(code);
			fonts.put(key, f);
		}
		return f;
	}

	public int getHeight() {
		return metrics.getHeight();
	}

	public int getAscent() {
		return metrics.getAscent();
	}

	public int stringWidth(String s) {
		return metrics.stringWidth(s);
	}
}
