import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Starts the game as the launcher does, each start in a class space of its own as each start on a
 * phone has, and drives it with keys through the phone stand-in.
 */
public class Phone {
	public static final int LEFT = 16, UP = 17, RIGHT = 18, DOWN = 19, SELECT = 20, SOFT1 = 21, SOFT2 = 22;

	interface Condition {
		boolean holds() throws Exception;
	}

	ClassLoader loader;
	Object app;
	File jam;

	/** An ADF in dir whose PackageURL is on 127.0.0.1 at the port. */
	static File jam(File dir, int port) throws Exception {
		File jam = new File(dir, "Moto.jam");
		FileWriter out = new FileWriter(jam);
		out.write("AppName = Moto\nPackageURL = http://127.0.0.1:" + port
				+ "/moto/Moto.jar\nAppClass = Moto\nSPsize = 20480\n");
		out.close();
		return jam;
	}

	static HttpServer server() throws Exception {
		return DataServer.start(0);
	}

	static Phone start(File jam) throws Exception {
		Phone phone = new Phone();
		phone.jam = jam;
		String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[paths.length];
		for (int i = 0; i < paths.length; i++)
			urls[i] = new File(paths[i]).toURI().toURL();
		phone.loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());
		phone.app = phone.type("com.nttdocomo.ui.IApplication").getMethod("launch", String.class)
				.invoke(null, jam.getPath());
		return phone;
	}

	/** Starts with the data server and waits for the main menu. */
	static Phone toMenu(File jam) throws Exception {
		Phone phone = start(jam);
		phone.waitState(-1);
		phone.waitState(40);
		phone.pressTo(SELECT, 4);
		return phone;
	}

	Class type(String name) throws Exception {
		return loader.loadClass(name);
	}

	Object get(String type, String field) throws Exception {
		return type(type).getField(field).get(null);
	}

	int getInt(String type, String field) throws Exception {
		return ((Number) get(type, field)).intValue();
	}

	void set(String type, String field, Object value) throws Exception {
		type(type).getField(field).set(null, value);
	}

	static Object of(Object object, String field) throws Exception {
		Class type = object.getClass();
		while (true) {
			try {
				Field f = type.getDeclaredField(field);
				f.setAccessible(true);
				return f.get(object);
			} catch (NoSuchFieldException e) {
				type = type.getSuperclass();
				if (type == null)
					throw e;
			}
		}
	}

	Object call(Object target, String method, Object... args) throws Exception {
		Class type = target instanceof String ? type((String) target) : target.getClass();
		Object self = target instanceof String ? null : target;
		for (java.lang.reflect.Method m : type.getMethods())
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length)
				return m.invoke(self, args);
		throw new NoSuchMethodException(method);
	}

	Object game() throws Exception {
		return get("GameScreen", "instance");
	}

	/** The screen the phone shows. */
	Object current() throws Exception {
		Field f = type("com.nttdocomo.ui.Display").getDeclaredField("current");
		f.setAccessible(true);
		return f.get(null);
	}

	int state() throws Exception {
		return getInt("GameScreen", "screenState");
	}

	void key(int type, int key) throws Exception {
		call("com.nttdocomo.ui.Display", "keyEvent", type, key);
	}

	/** Presses a key and waits for the screen it leads to. */
	void pressTo(int key, int screen) throws Exception {
		press(key);
		waitState(screen);
	}

	/** Holds a key until the condition holds, then lets it go. */
	void holdUntil(int key, String what, Condition condition) throws Exception {
		key(0, key);
		waitFor(what, condition);
		key(1, key);
		Thread.sleep(30);
	}

	/** Presses a key for two frames of the menu screens, when the game screen shows. */
	void press(int key) throws Exception {
		Object menu = get("GameScreen", "menu");
		int frame = ((Number) of(menu, "frameCount")).intValue();
		long end = System.currentTimeMillis() + 2000;
		key(0, key);
		while (current() == game() && ((Number) of(menu, "frameCount")).intValue() < frame + 2
				&& System.currentTimeMillis() < end)
			Thread.sleep(1);
		key(1, key);
		Thread.sleep(5);
	}

	void typeText(String text) throws Exception {
		for (int i = 0; i < text.length(); i++)
			call("com.nttdocomo.ui.Display", "keyTyped", text.charAt(i));
	}

	void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(5);
		}
	}

	void waitState(final int state) throws Exception {
		waitFor("screen " + state, () -> state() == state);
	}

	/** Moves the main menu to the item with this command and selects it. */
	void command(int command) throws Exception {
		int[] items = ((int[][]) get("MenuScreen", "menuOptions"))[getInt("GameScreen", "nextState")];
		while (items[getInt("MenuScreen", "selectedIndex")] != command)
			press(RIGHT);
		press(SELECT);
	}

	boolean terminated() throws Exception {
		return (Boolean) of(app, "terminated");
	}

	String[] softLabels() throws Exception {
		return (String[]) of(game(), "softLabels");
	}

	byte[] scratchpad(int position, int length) throws Exception {
		RandomAccessFile file = new RandomAccessFile(jam.getPath().replace(".jam", ".sp"), "r");
		byte[] data = new byte[length];
		file.seek(position);
		file.readFully(data);
		file.close();
		return data;
	}

	/** Ends the game loop of a start that is left running, and its screen. */
	void stop() throws Exception {
		if (game() != null)
			type("GameScreen").getField("finished").set(game(), true);
		if (!terminated())
			call(app, "terminate");
	}
}
