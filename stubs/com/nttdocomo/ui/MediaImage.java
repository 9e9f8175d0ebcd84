/*
 * Stand-in of the phone's DoJa runtime, not the real one: use() reads the GIF at its location.
 */
package com.nttdocomo.ui;

import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.microedition.io.Connector;

public class MediaImage {
	String location;
	Image image;

	MediaImage(String location) {
		this.location = location;
	}

	public void use() throws IOException {
		InputStream in = Connector.openInputStream(location);
		try {
			ImageIO.setUseCache(false);
			java.awt.image.BufferedImage read = ImageIO.read(in);
			if (read == null)
				throw new IOException("not an image: " + location);
			image = new Image(read);
		} finally {
			in.close();
		}
	}

	public Image getImage() {
		return image;
	}
}
