/*
 * Stand-in of the phone's DoJa runtime, not the real one: attribute 1 is the vibrator, which it
 * prints.
 */
package com.nttdocomo.ui;

public class PhoneSystem {
	public static void setAttribute(int attribute, int value) {
		if (attribute == 1)
			System.out.println(value == 1 ? "vibrator: on" : "vibrator: off");
	}
}
