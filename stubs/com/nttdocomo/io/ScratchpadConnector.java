/*
 * Stand-in of the phone's DoJa runtime, not the real one: Connector's scratchpad:///0;pos=N
 * scheme, the application's scratchpad kept in a file of SPsize bytes, zero-filled when new.
 */
package com.nttdocomo.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;

import org.microemu.microedition.io.ConnectorAdapter;

public class ScratchpadConnector extends ConnectorAdapter {
	String path;
	int size;

	public ScratchpadConnector(String path, int size) throws IOException {
		this.path = path;
		this.size = size;
		if (!new File(path).exists()) {
			RandomAccessFile file = new RandomAccessFile(path, "rw");
			file.setLength(size);
			file.close();
		}
	}

	public Connection open(String name, int mode, boolean timeouts) throws IOException {
		// Only the ;pos= value is read, so every scratchpad number reaches the same file, and a
		// name without ;pos= throws NumberFormatException here, where DoJa starts at position 0.
		final long pos = Long.parseLong(name.substring(name.indexOf(";pos=") + 5));
		return new StreamConnection() {
			public InputStream openInputStream() throws IOException {
				final RandomAccessFile file = new RandomAccessFile(path, "r");
				file.seek(pos);
				return new InputStream() {
					public int read() throws IOException {
						return file.read();
					}

					public int read(byte[] b, int off, int len) throws IOException {
						return file.read(b, off, len);
					}

					public void close() throws IOException {
						file.close();
					}
				};
			}

			public OutputStream openOutputStream() throws IOException {
				final RandomAccessFile file = new RandomAccessFile(path, "rw");
				file.seek(pos);
				return new OutputStream() {
					public void write(int b) throws IOException {
						write(new byte[] {(byte) b}, 0, 1);
					}

					public void write(byte[] b, int off, int len) throws IOException {
						if (file.getFilePointer() + len > size)
							throw new EOFException("past the end of the scratchpad");
						file.write(b, off, len);
					}

					public void close() throws IOException {
						file.close();
					}
				};
			}

			public DataInputStream openDataInputStream() throws IOException {
				return new DataInputStream(openInputStream());
			}

			public DataOutputStream openDataOutputStream() throws IOException {
				return new DataOutputStream(openOutputStream());
			}

			public void close() {
			}
		};
	}
}
