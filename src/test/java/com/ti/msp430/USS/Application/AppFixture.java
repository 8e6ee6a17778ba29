package com.ti.msp430.USS.Application;

import static org.junit.Assert.fail;

import com.ti.msp430.USS.DesignCenter.DesignCenter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Starts the program once per test run through Application.main, as a user starts it (with the
 * stand-in board and a fresh home folder), and drives its window.
 */
public final class AppFixture {
	private static Application app;

	public interface Action {
		void run() throws Exception;
	}

	public static synchronized Application start() throws Exception {
		if (app == null) {
			File home = new File(System.getProperty("user.home"));
			if (home.exists()) {
				try (Stream<java.nio.file.Path> files = Files.walk(home.toPath())) {
					files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
				}
			}
			Thread main = new Thread(() -> Application.main(new String[0]), "main");
			main.setDaemon(true);
			main.start();
			waitFor(() -> DesignCenter.getFrame() != null && DesignCenter.getFrame().isShowing(), 60000);
			app = Application.appinstance();
		}
		return app;
	}

	/** Communications > Connect, then waits for the board's identity. */
	public static void connect() throws Exception {
		start();
		if (!app.isHidConnected()) {
			edt(() -> menuItem("Connect").doClick());
		}
		waitFor(() -> status().startsWith("HID connected to"), 10000);
		settle();
	}

	public static void disconnect() throws Exception {
		edt(() -> menuItem("Disconnect").doClick());
		waitFor(() -> !app.isHidConnected(), 5000);
	}

	public static void edt(Action action) throws Exception {
		edt(() -> {
			action.run();
			return null;
		});
	}

	public static <T> T edt(Callable<T> task) throws Exception {
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = task.call();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/** Lets the run loop (which sleeps 500 ms a pass while disconnected) and the event thread finish what is queued. */
	public static void settle() throws Exception {
		Thread.sleep(700);
		edt(() -> { });
	}

	public static void waitFor(BooleanSupplier condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("condition not met in " + millis + " ms");
			}
			Thread.sleep(20);
		}
	}

	public static String status() {
		Container content = DesignCenter.getFrame().getContentPane();
		return ((JLabel) ((BorderLayout) content.getLayout()).getLayoutComponent(BorderLayout.SOUTH)).getText();
	}

	public static JMenuItem menuItem(String text) {
		return find(DesignCenter.getFrame().getJMenuBar(), JMenuItem.class, m -> text.equals(m.getText()));
	}

	public static <T extends AbstractButton> T button(Container root, String text) {
		@SuppressWarnings("unchecked")
		T b = (T) find(root, AbstractButton.class, c -> text.equals(c.getText()));
		return b;
	}

	/** The first component of the type under root that matches, or null. */
	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
		Component[] children = root instanceof javax.swing.JMenu ? ((javax.swing.JMenu) root).getMenuComponents() : root.getComponents();
		for (Component c : children) {
			if (type.isInstance(c) && match.test(type.cast(c))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Waits for a showing dialog that holds a component of the type. */
	public static <T extends Component> T dialogComponent(Class<T> type) throws Exception {
		Object[] found = new Object[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					found[0] = find(w, type, c -> true);
					if (found[0] != null) {
						return true;
					}
				}
			}
			return false;
		}, 10000);
		return type.cast(found[0]);
	}

	/** Starts the action, which opens a file chooser, and chooses the file in it. */
	public static void chooseFile(Action opener, File file) throws Exception {
		later(opener);
		JFileChooser chooser = dialogComponent(JFileChooser.class);
		edt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/** Runs the action on the event thread without waiting, for actions that open a modal dialog. */
	public static void later(Action action) {
		SwingUtilities.invokeLater(() -> {
			try {
				action.run();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** Waits for an option pane, answers it with the button of that text and gives its message. */
	public static String answer(String option) throws Exception {
		JOptionPane pane = dialogComponent(JOptionPane.class);
		String message = String.valueOf(pane.getMessage());
		edt(() -> button(pane, option).doClick());
		return message;
	}

	/** A packet from the board with its checksum, through the program's own receive path. */
	public static void feed(int... bytes) {
		byte[] packet = new byte[bytes.length + 2];
		int sum = 0;
		for (int i = 0; i < bytes.length; i++) {
			packet[i] = (byte) bytes[i];
			sum += bytes[i] & 0xFF;
		}
		packet[bytes.length] = (byte) sum;
		packet[bytes.length + 1] = (byte) (sum >> 8);
		app.getHidInterface().fireByteReceivedEvent(packet);
	}

	/** A float packet {4, type, rw, value LSB first}. */
	public static void feedFloat(int type, int rw, float value) {
		int bits = Float.floatToIntBits(value);
		feed(4, type, rw, bits & 0xFF, (bits >> 8) & 0xFF, (bits >> 16) & 0xFF, bits >>> 24);
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()));
	}
}
