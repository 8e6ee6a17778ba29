/*
 * Feeds board packets to the Debug Waveform and Errors tabs and checks the plot's statistics,
 * saving, screen capture and the error table. It also checks how the Errors tab appears, counts
 * and closes. The Errors tab is the sixth tab, present only while errors are shown, and errors
 * from earlier tests may already fill its table. Waits poll up to 5 seconds because rows and
 * points are added asynchronously.
 */
package com.ti.msp430.USS.Application;

import static com.ti.msp430.USS.Application.AppFixture.*;
import static org.junit.Assert.*;

import com.ti.msp430.Plotter.GenericPlotter;
import com.ti.msp430.Plotter.ptplot.Plot;

import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The Debug Waveform tab and the Errors tab, fed with the board's packets.
 */
public class DebugAndErrorTest {

	@Test
	public void debugValuesPlotWithStatisticsOverTheNewestSamples() throws Exception {
		Application app = start();
		DebugPanel debug = app.getDebugPanel();
		GenericPlotter plotter = find(debug, GenericPlotter.class, p -> true);
		edt(() -> button(debug, "Clear").doClick());
		// The statistics window is set to five samples.
		edt(() -> find(debug, JSpinner.class, s -> true).setValue(5));
		// Statistics refresh every second value; any 5 newest of these hold 1 to 5, never the 100
		for (float value : new float[] { 100, 1, 2, 3, 4, 5, 1 }) {
			// The packet id cycles with value mod 3: 100 goes to 0xB5, 2 to 0xB6 and 3 to 0xB4.
			// The newest five values, 2 3 4 5 1, give mean 3, min 1 and max 5.
			feedFloat(0xB4 + (int) value % 3, 1, value);
		}
		waitFor(() -> plotter.getPointVector(0).size() == 7, 5000);
		settle();
		assertEquals("Mean of samples: 3.00", label(debug, "Mean"));
		assertEquals("Min Sample: 1.00", label(debug, "Min"));
		assertEquals("Max Sample: 5.00", label(debug, "Max"));
	}

	@Test
	public void debugClearSaveAndCaptureScreen() throws Exception {
		Application app = start();
		DebugPanel debug = app.getDebugPanel();
		GenericPlotter plotter = find(debug, GenericPlotter.class, p -> true);
		feedFloat(0xB4, 1, 21.5f);
		feedFloat(0xB4, 1, 22.5f);
		waitFor(() -> plotter.getPointVector(0).size() >= 2, 5000);

		File saved = new File(app.getWorkspace(), "debug-waveforms.csv");
		chooseFile(() -> button(debug, "Save Waveforms").doClick(), saved);
		waitFor(saved::exists, 5000);
		// The CSV row carries the packet's name and its newest value.
		assertTrue(read(saved).contains(",Debug 0xB4,22.5"));

		edt(() -> ((JTabbedPane) debug.getParent()).setSelectedComponent(debug));
		Plot plot = plotter.getPlotter().graphArea.getPlot();
		// With the debug tab selected, the plot's visible height must equal its full height.
		assertEquals("the plot and its bottom axis show whole", plot.getHeight(), (int) edt(() -> plot.getVisibleRect().height));
		File image = new File(app.getWorkspace(), "debug.jpg");
		JMenuItem capture = (JMenuItem) plotter.getComponentPopupMenu().getComponent(0);
		chooseFile(() -> capture.doClick(), image);
		// Reading may throw or return null while the image is still being written, so either
		// counts as not ready.
		waitFor(() -> {
			try {
				return ImageIO.read(image) != null;
			} catch (java.io.IOException stillWriting) {
				return false;
			}
		}, 5000);

		edt(() -> button(debug, "Clear").doClick());
		assertEquals(0, plotter.getPointVector(0).size());
	}

	@Test
	public void errorsOpenTheirTabWithACountAndRowsCanBeDeleted() throws Exception {
		Application app = start();
		JTabbedPane tabs = (JTabbedPane) app.getConfigPanel().getParent();
		edt(() -> tabs.setSelectedIndex(0));
		// Errors of other tests may stand in the table already; the tab is gone only after X
		int before = tabs.getTabCount() == 6 ? find((ErrorPanel) tabs.getComponentAt(5), JTable.class, t -> true).getRowCount() : 0;
		feed(4, 0x9A, 0, 3, 0, 0, 0);
		waitFor(() -> tabs.getTabCount() == 6, 5000);
		ErrorPanel errors = (ErrorPanel) tabs.getComponentAt(5);
		JTable table = find(errors, JTable.class, t -> true);
		waitFor(() -> table.getRowCount() == before + 1, 5000);
		int rows = table.getRowCount();
		// Error code 3 shows as Delta TOF in column 1, with its description in column 2.
		assertEquals("Delta TOF", table.getValueAt(rows - 1, 1));
		assertEquals("Delta TOF outside the expected range", table.getValueAt(rows - 1, 2));

		boolean[] offEventThread = { false };
		// The listener records whether any change to the table model happens off the event thread.
		errors.getErrorModel().addTableModelListener(e -> offEventThread[0] |= !SwingUtilities.isEventDispatchThread());
		Thread.sleep(600);
		feed(4, 0x9A, 0, 7, 0, 0, 0);
		waitFor(() -> table.getRowCount() == rows + 1, 5000);
		assertFalse("the row is added on the event thread, as the table and Delete use it", offEventThread[0]);
		settle();
		// While the tab is unselected its label reads Errors (n), and selecting it drops the
		// count.
		JLabel tabLabel = find((java.awt.Container) tabs.getTabComponentAt(5), JLabel.class, l -> true);
		assertTrue(tabLabel.getText().startsWith("Errors ("));
		edt(() -> tabs.setSelectedIndex(5));
		settle();
		assertEquals("Errors", tabLabel.getText());

		edt(() -> table.setRowSelectionInterval(0, 0));
		// With row 0 selected, item 0 deletes that row, bringing the count back to rows, and item
		// 1 then empties the table.
		edt(() -> ((JMenuItem) table.getComponentPopupMenu().getComponent(0)).doClick());
		assertEquals(rows, table.getRowCount());
		edt(() -> ((JMenuItem) table.getComponentPopupMenu().getComponent(1)).doClick());
		assertEquals(0, table.getRowCount());

		// X removes the tab, leaving five.
		edt(() -> button((java.awt.Container) tabs.getTabComponentAt(5), "X").doClick());
		assertEquals(5, tabs.getTabCount());
		// Reinstalling the look drops the emptied holder of tab components, as at the program's start
		edt(() -> {
			tabs.updateUI();
			tabs.setSelectedIndex(0);
		});
		Thread.sleep(600);
		// The event thread is kept busy, as while streaming, so the tab is added after the count is set
		edt(() -> {
			feed(4, 0x9A, 0, 1, 0, 0, 0);
			Thread.sleep(300);
		});
		waitFor(() -> tabs.getTabCount() == 6, 5000);
		settle();
		assertEquals("the count shows from the first error", "Errors (1)", tabLabel.getText());
		edt(() -> tabs.setSelectedIndex(0));
	}

	private static String label(DebugPanel debug, String start) {
		// Returns the first label whose text starts with the given prefix.
		return find(debug, JLabel.class, l -> l.getText().startsWith(start)).getText();
	}
}
