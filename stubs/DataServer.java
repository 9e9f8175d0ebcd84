/*
 * Stand-in of the game's data server, not the real one. It serves a blank placeholder set of the
 * game's data files over HTTP on 127.0.0.1 (<source URL>../mfs_file/mri/Data.mfs, the header, then
 * Data0.mfs, Data1.mfs...), laid out as GameScreen.copyDataFiles and the offset table readers read
 * them. Its images are blank transparent GIFs and its sounds empty. The port is the one in the
 * PackageURL of the ADF named on the command line (Moto.jam by default).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class DataServer {
	/** Data files the data is split over, so the copy shows its progress and can resume. */
	static final int FILES = 8;
	static final int TABLES = 15;

	static Vector[] tables = new Vector[TABLES];

	public static HttpServer start(int port) throws IOException {
		final byte[][] files = build();
		final Pattern name = Pattern.compile("/mfs_file/mri/Data([0-9]*)\\.mfs");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().normalize().getPath();
				System.out.println("data server: GET " + path);
				Matcher m = name.matcher(path);
				int file = !m.matches() ? -1 : m.group(1).length() == 0 ? 0 : 1 + Integer.parseInt(m.group(1));
				if (file < 0 || file >= files.length) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.sendResponseHeaders(200, files[file].length);
					exchange.getResponseBody().write(files[file]);
				}
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		Properties descriptor = new Properties();
		FileInputStream in = new FileInputStream(args.length > 0 ? args[0] : "Moto.jam");
		descriptor.load(in);
		in.close();
		int port = new URL(descriptor.getProperty("PackageURL")).getPort();
		start(port);
		System.out.println("data server: http://127.0.0.1:" + port + "/");
	}

	/** The header (48 bytes), then the data files. */
	static byte[][] build() throws IOException {
		for (int t = 0; t < TABLES; t++)
			tables[t] = new Vector();
		images(0, 42, 42, 42);
		images(1, 1, 1, 1);
		images(1, 4, 352, 23);
		images(1, 3, 128, 131);
		images(1, 3, 1, 1);
		images(1, 3, 352, 16);
		images(1, 3, 1, 1);
		images(1, 3, 128, 131);
		images(2, 8, 22, 13);
		images(2, 2, 8, 11);
		images(2, 5, 15, 15);
		images(3, 1, 77, 13);
		images(3, 1, 18, 13);
		images(3, 10, 4, 7);
		images(3, 11, 8, 11);
		images(3, 4, 1, 1);
		images(3, 2, 13, 13);
		images(3, 1, 13, 9);
		images(4, 8, 10, 10);
		images(5, 7, 10, 10);
		images(6, 18, 8, 8);
		images(7, 6, 30, 8);
		images(8, 6, 30, 8);
		images(9, 6, 30, 36);
		byte[] save = new byte[512];
		save[0] = '0';
		tables[10].addElement(save);
		for (int i = 0; i < 4; i++)
			tables[11].addElement(new byte[] {'m', 'e', 'l', 'o', 0, 0, 0, 0});
		frames(11, 42, 42, 42);
		frames(11, 42, 42, 42);
		images(12, 42, 42, 42);
		frames(14, 42, 42, 42);
		frames(14, 18, 8, 8);
		frames(14, 6, 30, 8);
		frames(14, 8, 10, 10);
		frames(14, 7, 10, 10);
		frames(14, 6, 30, 8);
		frames(14, 6, 30, 8);

		// The offset table: where each sub-table starts (a byte offset in the table), then the
		// scratchpad position of every resource, then the end of the last one.
		int entries = 0;
		for (int t = 0; t < TABLES; t++)
			entries += tables[t].size();
		int tableLength = 4 * (TABLES + entries + 1);
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		DataOutputStream table = new DataOutputStream(blob);
		int entry = TABLES;
		for (int t = 0; t < TABLES; t++) {
			table.writeInt(4 * entry);
			entry += tables[t].size();
		}
		int position = 48 + tableLength;
		for (int t = 0; t < TABLES; t++) {
			for (int i = 0; i < tables[t].size(); i++) {
				table.writeInt(position);
				position += ((byte[]) tables[t].elementAt(i)).length;
			}
		}
		table.writeInt(position);
		for (int t = 0; t < TABLES; t++)
			for (int i = 0; i < tables[t].size(); i++)
				blob.write((byte[]) tables[t].elementAt(i));

		byte[] data = blob.toByteArray();
		int size = (data.length + FILES - 1) / FILES;
		byte[][] files = new byte[1 + FILES][];
		byte[] header = new byte[48];
		header[0] = 'M';
		header[1] = 'I';
		putInt(header, 20, 48);
		putInt(header, 24, tableLength);
		header[32] = FILES;
		putInt(header, 34, size);
		for (int i = 0; i < FILES; i++) {
			files[1 + i] = new byte[size];
			System.arraycopy(data, i * size, files[1 + i], 0, Math.min(size, data.length - i * size));
			header[38 + i] = checksum(files[1 + i]);
		}
		header[14] = checksum(header);
		files[0] = header;
		return files;
	}

	static void images(int table, int count, int width, int height) throws IOException {
		IndexColorModel model = new IndexColorModel(1, 2, new byte[2], new byte[2], new byte[2], 0);
		ByteArrayOutputStream gif = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY, model), "gif", gif);
		for (int i = 0; i < count; i++)
			tables[table].addElement(gif.toByteArray());
	}

	/** A frame table: 6 bytes a frame, dx, dy, width, height and two unused. */
	static void frames(int table, int count, int width, int height) {
		byte[] frames = new byte[6 * count];
		for (int i = 0; i < count; i++) {
			frames[6 * i + 2] = (byte) width;
			frames[6 * i + 3] = (byte) height;
		}
		tables[table].addElement(frames);
	}

	static void putInt(byte[] data, int at, int value) {
		for (int i = 0; i < 4; i++)
			data[at + i] = (byte) (value >> (24 - 8 * i));
	}

	/** As GameScreen.checksum: a running sum mixed with each position by XOR. */
	static byte checksum(byte[] data) {
		int sum = 0;
		for (int i = 0; i < data.length; i++)
			sum = ((sum + data[i]) ^ i) & 0xFF;
		return (byte) sum;
	}
}
