/*
 * Stand-in of the phone's DoJa runtime, not the real one.
 */
package com.nttdocomo.ui;

public class MediaManager {
	public static MediaImage getImage(String location) {
		return new MediaImage(location);
	}

	public static MediaSound getSound(String location) {
		return new MediaSound(location);
	}
}
