/*
 * Stand-in of the phone's DoJa runtime, not the real one: Connector's http:// scheme, an
 * HttpConnection over java.net whose body stream is the network's, as it arrives.
 */
package com.nttdocomo.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.microedition.io.Connection;

import org.microemu.microedition.io.ConnectorAdapter;

public class HttpConnector extends ConnectorAdapter {
	public Connection open(final String name, int mode, boolean timeouts) throws IOException {
		// Any URL is opened here, to any host; on a handset, DoJa lets an application connect only
		// to the server it was downloaded from.
		final java.net.HttpURLConnection http = (java.net.HttpURLConnection) new URL(name).openConnection();
		return new HttpConnection() {
			public void setRequestMethod(String method) throws IOException {
				http.setRequestMethod(method);
			}

			public void connect() throws IOException {
				http.connect();
			}

			public InputStream openInputStream() throws IOException {
				return http.getInputStream();
			}

			public DataInputStream openDataInputStream() throws IOException {
				return new DataInputStream(openInputStream());
			}

			public OutputStream openOutputStream() throws IOException {
				return http.getOutputStream();
			}

			public DataOutputStream openDataOutputStream() throws IOException {
				return new DataOutputStream(openOutputStream());
			}

			public long getLength() {
				return http.getContentLength();
			}

			public String getType() {
				return http.getContentType();
			}

			public String getEncoding() {
				return http.getContentEncoding();
			}

			public void close() {
				http.disconnect();
			}
		};
	}
}
