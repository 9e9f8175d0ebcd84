/*
 * Stand-in of the phone's DoJa runtime, not the real one.
 */
package com.nttdocomo.io;

import java.io.IOException;

import javax.microedition.io.ContentConnection;

public interface HttpConnection extends ContentConnection {
	void setRequestMethod(String method) throws IOException;

	void connect() throws IOException;
}
