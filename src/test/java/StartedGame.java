import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Each test starts with the game on its main menu, its data server on a free port. */
public abstract class StartedGame {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	HttpServer server;
	File jam;
	Phone phone, next;

	@Before
	public void start() throws Exception {
		server = Phone.server();
		jam = Phone.jam(dir.getRoot(), server.getAddress().getPort());
		phone = Phone.toMenu(jam);
	}

	@After
	public void stop() throws Exception {
		server.stop(0);
		phone.stop();
		if (next != null)
			next.stop();
	}
}
