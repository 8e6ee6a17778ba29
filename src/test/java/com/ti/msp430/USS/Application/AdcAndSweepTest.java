/*
 * Drives the running program's ADC Capture and Frequency Sweep panels as a user would, through
 * AppFixture: start the one shared Application, connect, click buttons on the event thread, then
 * wait and settle before asserting on plots, peaks, saved files and which buttons are enabled.
 * Every test shares the same program and workspace, so files get names made unique by
 * System.nanoTime, and tests that change the sweep put F1 back at 950 with 8 captures, or stop
 * continuous capture in a finally block. The last test feeds hand-made 0xA2, 0xA0 and 0xA1 packets
 * through the receive path, so the decoding can be checked value by value.
 */
package com.ti.msp430.USS.Application;

import static com.ti.msp430.USS.Application.AppFixture.*;
import static org.junit.Assert.*;

import com.ti.msp430.Gui.IntegerField;
import com.ti.msp430.Plotter.GenericPlotter;
import com.ti.msp430.Plotter.ptplot.PlotPoint;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The ADC Capture tab and the Frequency Sweep, with the stand-in board.
 */
public class AdcAndSweepTest {

	@Test
	public void captureButtonPlotsOneCaptureOfBothChannelsAndGivesTheirPeaks() throws Exception {
		Application app = start();
		connect();
		ADCPanel adc = app.getADCPanel();
		capture(adc);
		Vector<PlotPoint> ups = plot(adc).getPointVector("UPS");
		Vector<PlotPoint> dns = plot(adc).getPointVector("DNS");
		assertTrue(ups.size() > 0);
		assertEquals(ups.size(), dns.size());
		for (int i = 0; i < ups.size(); i++) {
			// Plot x is the sample index, so point i must sit at x = i on both channels.
			assertEquals(i, ups.get(i).x, 0);
			assertEquals(i, dns.get(i).x, 0);
		}
		double[] peaks = adc.getMaxADCValues();
		assertTrue(peaks[0] > 0);
		assertEquals(peak(ups), peaks[0], 0);
		assertEquals(peak(dns), peaks[1], 0);
		// capture has already waited for acceptance to end; settling also lets the event thread
		// enable Save Capture before it is checked.
		settle();
		assertFalse("one capture only", adc.acceptingADCEvents.get());
		assertTrue(button(adc, "Save Capture").isEnabled());
	}

	@Test
	public void continuousCaptureAppendsEveryCaptureToTheAdcLogUntilTurnedOff() throws Exception {
		Application app = start();
		connect();
		ADCPanel adc = app.getADCPanel();
		// A fresh folder per run, because the workspace keeps files from earlier tests.
		File location = new File(app.getWorkspace(), "adc-logs-" + System.nanoTime());
		location.mkdirs();
		recordTo(location);
		edt(() -> button(adc, "Continuous Capture").doClick());
		File[] log = new File[1];
		try {
			// log is a one-slot array so the lambda can hand back the file it found; the test
			// waits until that file holds at least three captures.
			waitFor(() -> {
				File[] files = new File(location, "ADC Logs").listFiles();
				log[0] = files != null && files.length > 0 ? files[0] : null;
				return log[0] != null && captures(log[0]) >= 3;
			}, 10000);
			settle();
			// While continuous capture runs, Reset Graphs, Capture and Frequency Sweep must all
			// stay disabled.
			assertTrue(app.contADCCaptureOn());
			assertFalse(button(app.getWaveformPanel(), "Reset Graphs").isEnabled());
			assertFalse(button(adc, "Capture").isEnabled());
			assertFalse(button(app.getFreqSweepPanel(), "Frequency Sweep").isEnabled());
		} finally {
			// Stopping in finally keeps later tests from running while capture is still on, even
			// when an assertion above fails.
			edt(() -> button(adc, "Stop Continuous").doClick());
			waitFor(() -> !adc.acceptingADCEvents.get(), 5000);
			settle();
			app.stopRecording();
		}
		assertFalse(app.contADCCaptureOn());
		assertTrue(button(app.getWaveformPanel(), "Reset Graphs").isEnabled());
		assertTrue(button(adc, "Capture").isEnabled());
		int rows = plot(adc).getPointVector("UPS").size();
		List<String> lines = Arrays.asList(read(log[0]).split("\n"));
		assertEquals("Channel,Index,Value,F1 (kHz)", lines.get(0));
		assertNotEquals("the time the log began", "Capture at 0 ms", lines.get(1));
		// Every capture is appended to the same single file.
		assertEquals(1, new File(location, "ADC Logs").listFiles().length);
		// A header, one capture-time line, then one row per sample per channel for each capture;
		// for example 3 captures of 100 samples per channel give 2 + 3 * 2 * 100 = 602 lines. This
		// assumes every capture had as many samples as the last one plotted.
		assertEquals(2 + captures(log[0]) * 2 * rows, lines.size());
	}

	@Test
	public void losingTheBoardEndsContinuousCaptureAndDisablesCapturing() throws Exception {
		Application app = start();
		connect();
		ADCPanel adc = app.getADCPanel();
		// Continuous Capture is enabled only once the connection is ready, so clicking earlier
		// would do nothing.
		waitFor(() -> button(adc, "Continuous Capture").isEnabled(), 5000);
		edt(() -> button(adc, "Continuous Capture").doClick());
		disconnect();
		settle();
		assertFalse(app.contADCCaptureOn());
		assertFalse(button(adc, "Capture").isEnabled());
		assertFalse(button(adc, "Continuous Capture").isEnabled());
		assertTrue(button(app.getWaveformPanel(), "Reset Graphs").isEnabled());
		// Reconnecting must enable capturing again.
		connect();
		assertTrue(button(adc, "Capture").isEnabled());
	}

	@Test
	public void saveCaptureWritesOneRowPerSampleOfTheLastCapture() throws Exception {
		Application app = start();
		connect();
		ADCPanel adc = app.getADCPanel();
		capture(adc);
		settle();
		File csv = new File(app.getWorkspace(), "capture-" + System.nanoTime() + ".csv");
		chooseFile(() -> button(adc, "Save Capture").doClick(), csv);
		waitFor(csv::exists, 5000);
		settle();
		String[] lines = read(csv).split("\n");
		Vector<PlotPoint> ups = plot(adc).getPointVector("UPS");
		Vector<PlotPoint> dns = plot(adc).getPointVector("DNS");
		assertEquals("Channel,Index,Value,F1 (kHz)", lines[0]);
		assertEquals(1 + ups.size() + dns.size(), lines.length);
		assertEquals("UPS,5," + (int) ups.get(5).y + ",", lines[1 + 5]);
		assertEquals("DNS,7," + (int) dns.get(7).y + ",", lines[1 + ups.size() + 7]);
	}

	@Test
	public void sweepPlotsThePeaksOfEachStepLogsEachCaptureWithItsF1AndRestoresF1() throws Exception {
		Application app = start();
		connect();
		setUpSweep(app, 950f, 8);
		File log = new File(app.getWorkspace(), "sweep-" + System.nanoTime() + ".csv");
		sweep(app, log);
		waitForSweepEnd(app);
		Vector<PlotPoint> ups = plot(app.getFreqSweepPanel()).getPointVector("UPS");
		Vector<PlotPoint> dns = plot(app.getFreqSweepPanel()).getPointVector("DNS");
		assertEquals(8, ups.size());
		assertEquals(8, dns.size());
		PlotPoint top = ups.get(0);
		for (int i = 0; i < 8; i++) {
			// F1 950, F2 1050 and step 12.5 give steps at 962.5 + 12.5 * i, from 962.5 up to 1050
			// at i = 7.
			assertEquals(962.5 + 12.5 * i, ups.get(i).x, 0);
			top = ups.get(i).y > top.y ? ups.get(i) : top;
		}
		// The largest UPS peak must fall at i = 3, which is 1000 kHz.
		assertEquals("the stand-in's resonance", 1000, top.x, 0);
		assertEquals(950f, f1(app).getValue());
		assertEquals(1050f, f2(app).getValue());

		String text = read(log);
		for (int i = 0; i < 8; i++) {
			// The float prints as Java writes it, for example 962.5 or 975.0. The (?s) flag lets .
			// cross newlines, so sample 0 of each channel must end with its step's F1 somewhere in
			// the log.
			String f1 = "," + (962.5f + 12.5f * i) + "\n";
			assertTrue(f1, text.matches("(?s).*\nUPS,0,-?\\d+" + f1 + ".*"));
			assertTrue(f1, text.matches("(?s).*\nDNS,0,-?\\d+" + f1 + ".*"));
		}
		// Eight captures give eight pieces after the first split point.
		assertEquals(8, text.split("\nUPS,0,").length - 1);
	}

	@Test
	public void sweepRefusedByTheBoardStopsWithItsErrorMessage() throws Exception {
		Application app = start();
		connect();
		setUpSweep(app, 1500f, 8);
		try {
			sweep(app, new File(app.getWorkspace(), "refused-" + System.nanoTime() + ".csv"));
			JOptionPane pane = dialogComponent(JOptionPane.class);
			assertEquals("Frequency Sweep Error", edt(() -> ((JDialog) SwingUtilities.getWindowAncestor(pane)).getTitle()));
			// With F1 at 1500 the first step is 1512.5 kHz, which the board refuses, so no point
			// is plotted and F1 keeps its value.
			assertTrue(answer("OK").startsWith("Failed to set F1 frequency 1512.50 kHz"));
			waitForSweepEnd(app);
			assertTrue(plot(app.getFreqSweepPanel()).getPointVector(0).isEmpty());
			assertEquals(1500f, f1(app).getValue());

			// A sweep whose log chooser is cancelled gives its permit back, so the next update's answer shows
			later(() -> button(app.getFreqSweepPanel(), "Frequency Sweep").doClick());
			JFileChooser chooser = dialogComponent(JFileChooser.class);
			edt(chooser::cancelSelection);
			waitForSweepEnd(app);
			edt(() -> button(app.getConfigPanel(), "Request Update").doClick());
			assertEquals("Configuration update successful", answer("OK"));
		} finally {
			// Put F1 back so later sweeps start at 950 kHz.
			setUpSweep(app, 950f, 8);
		}
	}

	@Test
	public void stopSweepEndsARunningSweepAndClearEmptiesThePlot() throws Exception {
		Application app = start();
		connect();
		// 26 captures give enough time to stop the sweep partway through.
		setUpSweep(app, 950f, 26);
		FreqSweepPanel panel = app.getFreqSweepPanel();
		sweep(app, new File(app.getWorkspace(), "stopped-" + System.nanoTime() + ".csv"));
		waitFor(() -> plot(panel).getPointVector(0).size() >= 2, 10000);
		// Capture is disabled while the sweep runs, so waiting here shows the sweep is under way.
		waitFor(() -> !button(app.getADCPanel(), "Capture").isEnabled(), 1000);
		edt(() -> button(panel, "Stop Sweep").doClick());
		int stoppedAt = plot(panel).getPointVector(0).size();
		waitForSweepEnd(app);
		closeUpdateMessage();
		// At most one more step may be plotted after the stop, and never all 26.
		assertTrue(plot(panel).getPointVector(0).size() <= Math.min(stoppedAt + 1, 25));
		assertEquals(950f, f1(app).getValue());
		assertTrue(button(app.getADCPanel(), "Capture").isEnabled());

		edt(() -> button(panel, "Clear").doClick());
		assertTrue(plot(panel).getPointVector(0).isEmpty());
		assertTrue(plot(panel).getPointVector(1).isEmpty());
		// Put the captures spinner back to 8 for later tests.
		setUpSweep(app, 950f, 8);
	}

	/** The board's start, sample and stop packets as the program dispatches them. */
	@Test
	public void startClearsSamplesPlotPerChannelStopEndsAcceptanceAndRowsFollow() throws Exception {
		Application app = start();
		connect();
		ADCPanel adc = app.getADCPanel();
		// Start packet: byte 3 = 1 starts acceptance and byte 4 gives 2 sample packets per
		// channel.
		feed(4, 0xA2, 0, 1, 2);
		// UPS packet index 0 with 2 samples, low byte first: 0x0005 = 5, 0xFFFE = -2 as a signed
		// 16-bit value.
		feed(4, 0xA0, 1, 0, 2, 5, 0, 0xFE, 0xFF);
		// DNS packet index 0 with 3 samples: 0xFFFD = -3, 0xFFFF = -1, 0xFFFC = -4.
		feed(4, 0xA1, 1, 0, 3, 0xFD, 0xFF, 0xFF, 0xFF, 0xFC, 0xFF);
		feed(4, 0xA0, 1, 1, 1, 7, 0);
		feed(4, 0xA2, 0, 0, 2);
		// Arrives after the stop packet, so its value 100 must appear nowhere.
		feed(4, 0xA0, 1, 2, 1, 100, 0);
		settle();
		assertFalse(adc.acceptingADCEvents.get());
		assertEquals("[0.0:5.0, 1.0:-2.0, 2.0:7.0]", points(plot(adc).getPointVector("UPS")));
		assertEquals("[0.0:-3.0, 1.0:-1.0, 2.0:-4.0]", points(plot(adc).getPointVector("DNS")));
		// The peak of each channel is its largest sample: 7 for UPS and -1 for DNS.
		assertArrayEquals(new double[] { 7, -1 }, adc.getMaxADCValues(), 0);

		File csv = new File(app.getWorkspace(), "fed-" + System.nanoTime() + ".csv");
		chooseFile(() -> button(adc, "Save Capture").doClick(), csv);
		waitFor(csv::exists, 5000);
		settle();
		// Rows come out in the order the packets arrived, not grouped by channel; line endings are
		// normalised before comparing.
		assertEquals("Channel,Index,Value,F1 (kHz)\nUPS,0,5,\nUPS,1,-2,\nDNS,0,-3,\nDNS,1,-1,\nDNS,2,-4,\nUPS,2,7,\n",
				read(csv).replace(System.lineSeparator(), "\n"));

		// A new start packet clears the earlier samples from the plot.
		feed(4, 0xA2, 0, 1, 2);
		settle();
		assertTrue(adc.acceptingADCEvents.get());
		assertTrue(plot(adc).getPointVector("UPS").isEmpty());
		// Stop again, so later tests do not find acceptance still on.
		feed(4, 0xA2, 0, 0, 2);
		settle();
	}

	/** Clicks Capture and waits for the stop packet. */
	private static void capture(ADCPanel adc) throws Exception {
		waitFor(() -> button(adc, "Capture").isEnabled(), 5000);
		edt(() -> button(adc, "Capture").doClick());
		waitFor(() -> !adc.acceptingADCEvents.get(), 10000);
	}

	/** Turns recording on at the location through Communications > Settings. */
	private static void recordTo(File location) throws Exception {
		Application.appinstance().stopRecording();
		later(() -> menuItem("Settings...").doClick());
		// The settings dialog is found as the showing dialog that holds an IntegerField; its
		// buttons are searched for from its root pane.
		Container root = dialogComponent(IntegerField.class).getRootPane();
		chooseFile(() -> button(root, " Select Log Location ").doClick(), location);
		edt(() -> ((JCheckBox) button(root, "Automatically Log Data")).doClick());
		edt(() -> button(root, "OK").doClick());
		assertTrue(Application.appinstance().isRecording());
	}

	/**
	 * F2 is always F1 + 100. The captures spinner is the one holding an Integer, and the step
	 * spinner is the other one.
	 */
	private static void setUpSweep(Application app, float f1, int captures) throws Exception {
		FreqSweepPanel panel = app.getFreqSweepPanel();
		edt(() -> {
			f1(app).setValue(f1);
			f2(app).setValue(f1 + 100);
			find(panel, JSpinner.class, s -> s.getValue() instanceof Integer).setValue(captures);
			find(panel, JSpinner.class, s -> !(s.getValue() instanceof Integer)).setValue(12.5f);
		});
	}

	/** Clicks Frequency Sweep and chooses the log file in the chooser it opens. */
	private static void sweep(Application app, File log) throws Exception {
		waitFor(() -> button(app.getFreqSweepPanel(), "Frequency Sweep").isEnabled(), 5000);
		chooseFile(() -> button(app.getFreqSweepPanel(), "Frequency Sweep").doClick(), log);
	}

	/**
	 * The captures spinner is enabled again at the very end of a sweep, once the board has
	 * answered the update that restores F1 and F2.
	 */
	private static void waitForSweepEnd(Application app) throws Exception {
		FreqSweepPanel panel = app.getFreqSweepPanel();
		// A sweep of 26 steps can take long, hence 30 seconds.
		waitFor(() -> !app.freqSweepOn() && button(panel, "Frequency Sweep").isEnabled()
				&& find(panel, JSpinner.class, s -> s.getValue() instanceof Integer).isEnabled(), 30000);
		settle();
	}

	/**
	 * After a stop the board may answer both the step's update and the restoring one; the second
	 * answer then shows the update message, as a Request Update does.
	 */
	private static void closeUpdateMessage() throws Exception {
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && w instanceof JDialog && "Configuration Update".equals(((JDialog) w).getTitle())) {
				edt(() -> button((JDialog) w, "OK").doClick());
			}
		}
	}

	private static JSpinner f1(Application app) {
		// The config panel's component for id 155 is the F1 spinner.
		return (JSpinner) app.getConfigPanel().getCompForCmdId(155);
	}

	private static JSpinner f2(Application app) {
		return (JSpinner) app.getConfigPanel().getCompForCmdId(2482);
	}

	private static GenericPlotter plot(Container panel) {
		// The first plotter found under the panel.
		return find(panel, GenericPlotter.class, p -> true);
	}

	private static double peak(Vector<PlotPoint> points) {
		// getAsDouble throws on an empty vector; callers check for points first.
		return points.stream().mapToDouble(p -> p.y).max().getAsDouble();
	}

	private static String points(Vector<PlotPoint> points) {
		StringBuilder s = new StringBuilder("[");
		for (PlotPoint p : points) {
			// Adds ", " only once something follows "[", giving for example "[0.0:5.0, 1.0:-2.0]".
			s.append(s.length() > 1 ? ", " : "").append(p.x).append(':').append(p.y);
		}
		return s.append(']').toString();
	}

	/** The captures in an ADC log: each begins with sample 0 of UPS. */
	private static int captures(File log) {
		try {
			// A limit of -1 keeps trailing empty pieces, so a log that ends right after "\nUPS,0,"
			// still counts that capture. The IOException is rethrown unchecked so this can be used
			// inside waitFor's lambda.
			return read(log).split("\nUPS,0,", -1).length - 1;
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}
}
