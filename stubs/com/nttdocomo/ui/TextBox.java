/*
 * Stand-in of the phone's DoJa runtime, not the real one: a text input field.
 */
package com.nttdocomo.ui;

public class TextBox extends Component {
	String text;

	public TextBox(String text, int columns, int rows, int mode) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
