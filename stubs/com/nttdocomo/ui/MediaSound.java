/*
 * Stand-in of the phone's DoJa runtime, not the real one: use() reads the sound at its location, a
 * "melo" block followed by its length.
 */
package com.nttdocomo.ui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;

public class MediaSound {
	String location;
	byte[] data;

	MediaSound(String location) {
		this.location = location;
	}

	public void use() throws IOException {
		DataInputStream in = Connector.openDataInputStream(location);
		try {
			if (in.readInt() != 0x6D656C6F)
				throw new IOException("not a sound: " + location);
			data = new byte[in.readInt()];
			in.readFully(data);
		} finally {
			in.close();
		}
	}
}
