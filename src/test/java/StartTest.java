/*
 * Checks the first-start copy of the data files into the scratchpad and its failure paths, each
 * test with its own Phone and server and a TemporaryFolder holding the ADF and its .sp file.
 * assertCopied compares the scratchpad with DataServer.build: the 48-byte header with bytes 14 and
 * 33 set as the copy leaves them, then each data file at its slot. Some tests serve through serve,
 * which splits each file in two and counts fetches per file; one leaves the port closed. stop ends
 * whatever a test left running.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	HttpServer server;
	Phone first, second;

	@After
	public void stop() throws Exception {
		// The first test stops and clears server itself, so it is not stopped twice; any member
		// may still be null.
		if (server != null)
			server.stop(0);
		if (first != null)
			first.stop();
		if (second != null)
			second.stop();
	}

	@Test
	public void firstStartCopiesTheDataAndReachesTheMenuAndASecondStartSkipsTheCopy() throws Exception {
		server = Phone.server();
		File jam = Phone.jam(dir.getRoot(), server.getAddress().getPort());
		// The first start shows state -1 while copying, and by then all files are in place from
		// the first.
		first = Phone.start(jam);
		first.waitState(-1);
		assertCopied(first, 0);
		first.waitState(40);
		first.pressTo(Phone.SELECT, 4);
		// On the main menu nextState is 1, the row Phone.command reads from menuOptions.
		assertEquals(1, first.getInt("GameScreen", "nextState"));
		first.stop();
		first.waitFor("the end", () -> first.terminated());

		// With the server gone, the second start reaching the menu shows it fetched nothing.
		server.stop(0);
		server = null;
		second = Phone.toMenu(jam);
	}

	@Test
	public void anInterruptedCopyResumesAtTheFirstFileNotStored() throws Exception {
		server = Phone.server();
		File jam = Phone.jam(dir.getRoot(), server.getAddress().getPort());
		first = Phone.start(jam);
		first.waitState(-1);
		first.stop();
		first.waitFor("the end", () -> first.terminated());
		// Byte 33, the count of files stored, is set to 5 and files 6 to 8 are zeroed from 48 +
		// 5*size, so the restart must fetch exactly those.
		int size = DataServer.build()[1].length;
		RandomAccessFile file = new RandomAccessFile(jam.getPath().replace(".jam", ".sp"), "rw");
		file.seek(33);
		file.write(5);
		file.seek(48 + 5 * size);
		file.write(new byte[3 * size]);
		file.close();

		second = Phone.start(jam);
		second.waitState(-1);
		assertCopied(second, 5);
	}

	/** The scratchpad holds the header, all files counted as stored, and the files from the first given. */
	void assertCopied(Phone phone, int from) throws Exception {
		// Served header byte 14 holds its checksum, which the copy stores as 0, and byte 33 reads
		// 8 once all eight files are stored; file i sits at 48 + (i-1)*size.
		byte[][] files = DataServer.build();
		files[0][14] = 0;
		files[0][33] = 8;
		assertArrayEquals(files[0], phone.scratchpad(0, 48));
		for (int i = 1 + from; i < files.length; i++)
			assertArrayEquals(files[i], phone.scratchpad(48 + (i - 1) * files[i].length, files[i].length));
	}

	/** A data server that counts the fetches and sends each file in two parts, with a pause between. */
	HttpServer serve(final byte[][] files, final int[] asked) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The path is cut to the digits after Data: Data.mfs gives an empty name and file 0,
			// the header; Data3.mfs gives file 4.
			String name = exchange.getRequestURI().getPath().replaceAll(".*Data|\\.mfs", "");
			int file = name.length() == 0 ? 0 : 1 + Integer.parseInt(name);
			asked[file]++;
			exchange.sendResponseHeaders(200, files[file].length);
			OutputStream out = exchange.getResponseBody();
			// Half the bytes, a flush and a 50 ms pause before the rest make the client read each
			// file in two parts.
			out.write(files[file], 0, files[file].length / 2);
			out.flush();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			out.write(files[file], files[file].length / 2, files[file].length - files[file].length / 2);
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test
	public void filesArrivingInPartsAreCopiedWhole() throws Exception {
		serve(DataServer.build(), new int[9]);
		first = Phone.start(Phone.jam(dir.getRoot(), server.getAddress().getPort()));
		first.waitState(-1);
		assertCopied(first, 0);
	}

	@Test
	public void aFileFailingItsChecksumIsFetchedFiveTimesThenTheErrorShows() throws Exception {
		final byte[][] files = DataServer.build();
		// files[3] is Data2.mfs; one changed byte fails its checksum, so it is fetched five times,
		// those before it once and those after never, loadState is 2 and byte 33 counts the 2
		// files stored before it.
		files[3][0]++;
		final int[] asked = new int[files.length];
		serve(files, asked);
		first = Phone.start(Phone.jam(dir.getRoot(), server.getAddress().getPort()));
		first.waitFor("the error text", () -> (Boolean) Phone.of(first.game(), "errorShown"));
		assertEquals(2, Phone.of(first.game(), "loadState"));
		assertArrayEquals(new int[] {1, 1, 1, 5, 0, 0, 0, 0, 0}, asked);
		assertEquals(2, first.scratchpad(33, 1)[0]);
	}

	@Test
	public void withNoServerTheErrorShowsForSixteenSecondsThenTheGameEnds() throws Exception {
		// A socket is bound to a free port and closed at once, so the ADF names a port that
		// refuses connections; the error must show, the game keep running, and end at least 15 s
		// later.
		ServerSocket free = new ServerSocket(0);
		File jam = Phone.jam(dir.getRoot(), free.getLocalPort());
		free.close();
		first = Phone.start(jam);
		first.waitFor("the error text", () -> (Boolean) Phone.of(first.game(), "errorShown"));
		long shown = System.currentTimeMillis();
		assertTrue(!first.terminated());
		first.waitFor("the end", () -> first.terminated());
		assertTrue(System.currentTimeMillis() - shown >= 15000);
	}
}
