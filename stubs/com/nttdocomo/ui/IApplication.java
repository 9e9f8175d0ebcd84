/*
 * Stand-in of the phone's DoJa runtime, not the real one. Its main is the launcher: it reads the
 * application descriptor (ADF), keeps the scratchpad in a file beside it (Moto.jam: Moto.sp),
 * creates AppClass, makes it the current application and starts it.
 */
package com.nttdocomo.ui;

import com.nttdocomo.io.HttpConnector;
import com.nttdocomo.io.ScratchpadConnector;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.microemu.microedition.ImplFactory;

public abstract class IApplication {
	static IApplication current;
	String sourceURL;
	boolean terminated;

	public static IApplication getCurrentApp() {
		return current;
	}

	/** The folder of the ADF's PackageURL, ending in '/'. */
	public String getSourceURL() {
		return sourceURL;
	}

	public abstract void start();

	/** Ends the application: the window closes and the launcher's main exits. */
	public void terminate() {
		Display.close();
		synchronized (this) {
			terminated = true;
			notifyAll();
		}
	}

	public static IApplication launch(String adf) throws Exception {
		Properties descriptor = new Properties();
		InputStream in = new FileInputStream(adf);
		descriptor.load(in);
		in.close();
		String base = adf.endsWith(".jam") ? adf.substring(0, adf.length() - 4) : adf;
		ImplFactory.registerGCF("scratchpad",
				new ScratchpadConnector(base + ".sp", Integer.parseInt(descriptor.getProperty("SPsize"))));
		ImplFactory.registerGCF("http", new HttpConnector());
		IApplication app = (IApplication) Class.forName(descriptor.getProperty("AppClass")).newInstance();
		String url = descriptor.getProperty("PackageURL");
		app.sourceURL = url.substring(0, url.lastIndexOf('/') + 1);
		current = app;
		Display.open(descriptor.getProperty("AppName"));
		app.start();
		return app;
	}

	public static void main(String[] args) throws Exception {
		IApplication app = launch(args.length > 0 ? args[0] : "Moto.jam");
		synchronized (app) {
			while (!app.terminated)
				app.wait();
		}
		System.exit(0);
	}
}
