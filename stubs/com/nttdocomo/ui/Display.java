/*
 * Stand-in of the phone's DoJa runtime, not the real one: the 128 x 131 screen and the keys.
 * Painting and key events run on the display's own thread. The screen is shown enlarged in an AWT
 * window with the soft-key labels under it; headless, there is no window. Keys in the window:
 * arrows, Enter (select), digits, '*', '#', F1 and F2 (the soft keys).
 */
package com.nttdocomo.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class Display {
	public static final int KEY_ASTERISK = 10;
	public static final int KEY_POUND = 11;
	public static final int KEY_LEFT = 16;
	public static final int KEY_UP = 17;
	public static final int KEY_RIGHT = 18;
	public static final int KEY_DOWN = 19;
	public static final int KEY_SELECT = 20;
	public static final int KEY_SOFT1 = 21;
	public static final int KEY_SOFT2 = 22;

	/**
	 * The screen is fixed at 128 x 131 here, while on a handset getWidth and getHeight give that
	 * model's own screen size, which differs between models.
	 */
	static final int WIDTH = 128;
	static final int HEIGHT = 131;
	static final int SCALE = 3;
	/** Milliseconds a frame takes at the least; the property doja.pace sets it. */
	static long pace = Long.getLong("doja.pace", 50).longValue();

	static Frame current;
	static BufferedImage buffer = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
	static BufferedImage shown = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
	static Graphics graphics = new Graphics(buffer.createGraphics());

	/** The screen starts white, as a handset's does. */
	static {
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, WIDTH, HEIGHT);
		shown.getGraphics().drawImage(buffer, 0, 0, null);
	}

	static ExecutorService thread = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "display");
			t.setDaemon(true);
			return t;
		}
	});
	static java.awt.Frame window;
	static java.awt.Canvas view;
	static long lastFrame;
	static boolean closed;
	/** A key pressed that no frame has seen yet, and its release, held back until one has. */
	static int pressed = -1, released = -1;

	public static void setCurrent(Frame frame) {
		current = frame;
		if (frame instanceof Canvas)
			post(paint((Canvas) frame));
		else
			post(new Runnable() {
				public void run() {
					drawPanel();
				}
			});
	}

	static Runnable paint(final Canvas canvas) {
		return new Runnable() {
			public void run() {
				if (current != canvas)
					return;
				try {
					canvas.paint(graphics);
				} catch (Throwable t) {
					t.printStackTrace();
				}
				pressed = -1;
				if (released >= 0)
					canvas.processEvent(1, released);
				released = -1;
			}
		};
	}

	static synchronized Future post(Runnable task) {
		return closed ? null : thread.submit(task);
	}

	/**
	 * Unlike DoJa's Canvas.repaint, which only asks for a paint and returns at once, this blocks
	 * until the frame is painted and then sleeps out the rest of pace since the last frame: with
	 * pace 50, a frame done 20 ms after the previous one sleeps 30 ms more.
	 */
	static void repaint(Canvas canvas) {
		Future done = current == canvas ? post(paint(canvas)) : null;
		if (done == null)
			return;
		try {
			done.get();
			long wait = lastFrame + pace - System.currentTimeMillis();
			if (wait > 0)
				Thread.sleep(wait);
		} catch (Exception e) {
		}
		lastFrame = System.currentTimeMillis();
	}

	/** A key pressed (type 0) or released (type 1), as the phone hands it on. */
	public static void keyEvent(final int type, final int key) {
		post(new Runnable() {
			public void run() {
				Frame frame = current;
				if (frame instanceof Canvas) {
					if (type == 1 && key == pressed) {
						released = key;
						return;
					}
					pressed = type == 0 ? key : -1;
					((Canvas) frame).processEvent(type, key);
				} else if (frame instanceof Panel && (key == KEY_SOFT1 || key == KEY_SOFT2)) {
					SoftKeyListener listener = ((Panel) frame).softKeyListener;
					if (listener != null && type == 0)
						listener.softKeyPressed(key - KEY_SOFT1);
					if (listener != null && type == 1)
						listener.softKeyReleased(key - KEY_SOFT1);
				}
			}
		});
	}

	/** A character typed into the current Panel's TextBox; '\b' deletes one. */
	public static void keyTyped(final char c) {
		post(new Runnable() {
			public void run() {
				if (!(current instanceof Panel) || ((Panel) current).textBox == null)
					return;
				TextBox box = ((Panel) current).textBox;
				String text = box.getText();
				if (c == '\b' && text.length() > 0)
					box.setText(text.substring(0, text.length() - 1));
				else if (c >= ' ')
					box.setText(text + c);
				drawPanel();
			}
		});
	}

	/**
	 * Only the TextBox is drawn, as a box at (10, 50) with an underscore after its text; a DoJa
	 * Panel shows every component added to it.
	 */
	static void drawPanel() {
		java.awt.Graphics g = shown.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, WIDTH, HEIGHT);
		TextBox box = ((Panel) current).textBox;
		if (box != null) {
			g.setColor(Color.BLACK);
			g.drawRect(10, 50, WIDTH - 20, 20);
			g.setFont(Font.getFont(0).font);
			g.drawString(box.getText() + "_", 14, 65);
		}
		show();
	}

	/** Shows the back buffer. */
	static void flip() {
		shown.getGraphics().drawImage(buffer, 0, 0, null);
		show();
	}

	static void show() {
		if (view != null)
			view.repaint();
	}

	static void open(String title) {
		if (GraphicsEnvironment.isHeadless())
			return;
		window = new java.awt.Frame(title);
		view = new java.awt.Canvas() {
			public void update(java.awt.Graphics g) {
				paint(g);
			}

			public void paint(java.awt.Graphics g) {
				g.drawImage(shown, 0, 0, Display.WIDTH * SCALE, Display.HEIGHT * SCALE, null);
				g.setColor(Color.BLACK);
				g.fillRect(0, Display.HEIGHT * SCALE, Display.WIDTH * SCALE, 24);
				g.setColor(Color.WHITE);
				String[] labels = current == null ? new String[2] : current.softLabels;
				if (labels[0] != null)
					g.drawString(labels[0], 6, Display.HEIGHT * SCALE + 17);
				if (labels[1] != null)
					g.drawString(labels[1], Display.WIDTH * SCALE - 6 - g.getFontMetrics().stringWidth(labels[1]),
							Display.HEIGHT * SCALE + 17);
			}
		};
		view.setPreferredSize(new Dimension(WIDTH * SCALE, HEIGHT * SCALE + 24));
		view.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				int key = keyOf(e);
				if (key >= 0)
					keyEvent(0, key);
			}

			public void keyReleased(KeyEvent e) {
				int key = keyOf(e);
				if (key >= 0)
					keyEvent(1, key);
			}

			public void keyTyped(KeyEvent e) {
				Display.keyTyped(e.getKeyChar());
			}
		});
		window.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				IApplication.getCurrentApp().terminate();
			}
		});
		window.add(view);
		window.pack();
		window.setResizable(false);
		window.setVisible(true);
		view.requestFocus();
	}

	static int keyOf(KeyEvent e) {
		switch (e.getKeyCode()) {
		case KeyEvent.VK_LEFT: return KEY_LEFT;
		case KeyEvent.VK_UP: return KEY_UP;
		case KeyEvent.VK_RIGHT: return KEY_RIGHT;
		case KeyEvent.VK_DOWN: return KEY_DOWN;
		case KeyEvent.VK_ENTER: return KEY_SELECT;
		case KeyEvent.VK_F1: return KEY_SOFT1;
		case KeyEvent.VK_F2: return KEY_SOFT2;
		}
		char c = e.getKeyChar();
		if (c >= '0' && c <= '9')
			return c - '0';
		return c == '*' ? KEY_ASTERISK : c == '#' ? KEY_POUND : -1;
	}

	static synchronized void close() {
		closed = true;
		thread.shutdown();
		if (window != null)
			window.dispose();
	}
}
