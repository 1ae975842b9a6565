package edu.eltarix.gis.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

/**
 * Drives the program's windows in a test as a user would: menu items by their text, started in
 * another thread so that the modal dialogs they open can be answered from the test.
 */
public class GuiDriver {

	public static void edt(Runnable action) throws Exception {
		SwingUtilities.invokeAndWait(action);
	}

	/** Clicks menu > item on the event thread, as a user does, without waiting for it. */
	public static Future<Void> click(JFrame frame, String menu, String item) {
		for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++) {
			JMenu current = frame.getJMenuBar().getMenu(m);
			for (int i = 0; current.getText().equals(menu) && i < current.getItemCount(); i++)
				if (current.getItem(i) != null && current.getItem(i).getText().equals(item))
					return CompletableFuture.runAsync(current.getItem(i)::doClick, SwingUtilities::invokeLater);
		}
		throw new AssertionError("no menu item " + menu + " > " + item);
	}

	/** Waits for a clicked action to return; what it threw fails the test. */
	public static void end(Future<Void> action) throws Exception {
		action.get(60, TimeUnit.SECONDS);
	}

	/** The first showing window that matches, waiting up to 30 seconds for it. */
	@SuppressWarnings("unchecked")
	public static <W extends Window> W waitFor(Predicate<Window> match) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			for (Window window : Window.getWindows())
				if (window.isShowing() && match.test(window))
					return (W) window;
			Thread.sleep(100);
		}
		throw new AssertionError("no such window");
	}

	public static Predicate<Window> titled(String title) {
		return w -> w instanceof Frame && ((Frame) w).getTitle().equals(title);
	}

	/** Answers the showing file dialog with this file. */
	public static void choose(File file) throws Exception {
		JFileChooser chooser = all(waitFor(w -> !all(w, JFileChooser.class).isEmpty()),
				JFileChooser.class).get(0);
		edt(() -> {
			chooser.setSelectedFiles(new File[] { file.getAbsoluteFile() });
			chooser.approveSelection();
		});
	}

	public static <T> List<T> all(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(all((Container) c, type));
		}
		return found;
	}

	public static AbstractButton button(Container container, String text) {
		for (AbstractButton b : all(container, AbstractButton.class))
			if (b.getText().equals(text))
				return b;
		throw new AssertionError("no button " + text);
	}

	public static void closeAll() throws Exception {
		edt(() -> List.of(Window.getWindows()).forEach(Window::dispose));
	}
}
