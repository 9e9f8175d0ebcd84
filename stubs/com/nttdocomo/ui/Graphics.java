/*
 * Stand-in of the phone's DoJa runtime, not the real one: draws on the display's back buffer,
 * which keeps its pixels between frames; unlock(true) shows it. Colours are 0xRRGGBB.
 */
package com.nttdocomo.ui;

import java.awt.Color;
import java.awt.Graphics2D;

public class Graphics {
	Graphics2D g;

	Graphics(Graphics2D g) {
		this.g = g;
	}

	public static int getColorOfRGB(int r, int g, int b) {
		return (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF;
	}

	public void setColor(int color) {
		g.setColor(new Color(color));
	}

	public void setFont(Font font) {
		g.setFont(font.font);
	}

	public void fillRect(int x, int y, int width, int height) {
		g.fillRect(x, y, width, height);
	}

	public void drawRect(int x, int y, int width, int height) {
		g.drawRect(x, y, width, height);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	/** y is the baseline. */
	public void drawString(String s, int x, int y) {
		g.drawString(s, x, y);
	}

	public void drawImage(Image image, int x, int y) {
		g.drawImage(image.image, x, y, null);
	}

	public void lock() {
	}

	public void unlock(boolean show) {
		if (show)
			Display.flip();
	}
}
