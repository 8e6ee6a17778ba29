/*
 * Tests the Waveforms tab against a connected board that repeats the rows of the measurement CSV
 * resource. ready() starts the application, connects it, forces water mode and a gap of 50, and
 * stores the three graphs in static fields shared by all tests. Tests press panel buttons inside
 * edt calls, add packets with feedFloat, and poll with waitFor until views, labels or traces reach
 * values computed from the CSV. Lock and unlock actions, popups and point readouts use real
 * pointer input from a Robot. @After stops any running stream, and @AfterClass puts the gap back.
 */
package com.ti.msp430.USS.Application;

import static com.ti.msp430.USS.Application.AppFixture.*;
import static org.junit.Assert.*;

import com.ti.msp430.Plotter.GenericPlotter;
import com.ti.msp430.Plotter.Legend;
import com.ti.msp430.Plotter.ptplot.Plot;
import com.ti.msp430.Plotter.ptplot.PlotPoint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;

/**
 * The Waveforms tab, with the stand-in board streaming its measurement file.
 */
public class WaveformTest {
	/**
	 * Captures the four numbers after Mean, Min, Max and σ; each number is taken as a run of
	 * non-space characters.
	 */
	private static final Pattern STATS = Pattern.compile("Mean = (\\S+)\\s+Min = (\\S+)\\s+Max = (\\S+)\\s+\u03c3 = (\\S+)");
	private static final int LEFT = InputEvent.BUTTON1_DOWN_MASK, RIGHT = InputEvent.BUTTON3_DOWN_MASK;
	/**
	 * Set by ready() on every call. robot is created once, and oldGap keeps the gap from before
	 * the first change so that restoreGap can restore it.
	 */
	private static Application app;
	private static WaveformPanel panel;
	private static GenericPlotter delta, abs, flow;
	private static Robot robot;
	private static Float oldGap;

	@Test
	public void startFillsTheThreeGraphsFromTheBoardAndStopEndsIt() throws Exception {
		ready();
		// Sizes before Start, so only the points added by this run are checked against the file.
		int[] from = { delta.getPointVector(0).size(), abs.getPointVector(0).size(), abs.getPointVector(1).size(), flow.getPointVector(0).size() };
		press("Start");
		assertNotNull(button(panel, "Stop"));
		waitFor(() -> delta.getPointVector(0).size() >= from[0] + 30, 10000);
		// The X axis runs up to the newest point
		waitFor(() -> {
			double[] view = view(delta);
			Vector<PlotPoint> v = delta.getPointVector(0);
			// view[0] and view[1] are the X range shown. The right edge must equal the newest x
			// and the left edge must reach back to the first new point.
			return view[1] == v.lastElement().x && view[0] <= v.get(from[0]).x;
		}, 5000);
		press("Stop");
		settle();
		// Two settles with no growth in between show that the stream has stopped.
		int n = delta.getPointVector(0).size();
		settle();
		assertEquals("no points after Stop", n, delta.getPointVector(0).size());

		// Columns 0 to 3 are scaled by 1e12, 1e6, 1e6 and 1 to match the units of each graph's
		// trace.
		assertFollowsFile(delta.getPointVector("DELTA_TOF"), from[0], 0, 1e12);
		assertFollowsFile(abs.getPointVector("UPS"), from[1], 1, 1e6);
		assertFollowsFile(abs.getPointVector("DNS"), from[2], 2, 1e6);
		assertFollowsFile(flow.getPointVector("FLOW_RATE"), from[3], 3, 1);
		// UPS is data set 0 of the absolute graph and is drawn red; DNS is set 1 and is drawn
		// blue.
		assertSame(abs.getPointVector("UPS"), abs.getPointVector(0));
		assertEquals(Color.RED, abs.getPlotter().graphArea.getPlot().getColor(0));
		assertEquals(Color.BLUE, abs.getPlotter().graphArea.getPlot().getColor(1));
	}

	@Test
	public void statisticsAndMeanTracesMatchTheNewestHundredSamples() throws Exception {
		ready();
		press("Start");
		// The newest 100 samples hold the file's 20 rows five times: their statistics are the file's
		double[][] file = { fileStats(0, 1e12), fileStats(1, 1e6), fileStats(2, 1e6), fileStats(3, 1) };
		// Each mean trace's newest point must equal the file mean to a relative 1e-9.
		waitFor(() -> statsMatch(0, file[0]) && statsMatch(1, file[1]) && statsMatch(2, file[2]) && statsMatch(3, file[3])
				&& lastY(delta, "Mean", file[0][0]) && lastY(abs, "UPS_MEAN", file[1][0])
				&& lastY(abs, "DNS_MEAN", file[2][0]) && lastY(flow, "Mean", file[3][0]), 30000);
	}

	@Test
	public void lockedGraphsKeepTheirViewAndFollowTheDataOnceUnlocked() throws Exception {
		ready();
		press("Start");
		waitForPoints(5);
		waitFor(() -> view(delta)[1] == delta.getPointVector(0).lastElement().x, 10000);
		press("Lock All");
		assertNotNull(button(panel, "Unlock All"));
		// With the graphs locked, all three views must stay exactly the same while 20 more points
		// arrive.
		double[][] kept = { view(delta), view(abs), view(flow) };
		waitForPoints(20);
		assertTrue(locked(delta) && locked(abs) && locked(flow));
		assertArrayEquals(kept, new double[][] { view(delta), view(abs), view(flow) });
		press("Unlock All");
		assertFalse(locked(delta) || locked(abs) || locked(flow));
		// Once unlocked, each view's right edge moves past the edge it kept.
		waitFor(() -> view(delta)[1] > kept[0][1] && view(abs)[1] > kept[1][1] && view(flow)[1] > kept[2][1], 5000);

		// A double click locks one graph, the next one unlocks it
		doubleClick(delta);
		waitFor(() -> delta.getCurrentTitle().equals("Delta ToF (Locked)"), 5000);
		double[] deltaView = view(delta);
		waitForPoints(20);
		assertArrayEquals(deltaView, view(delta), 0);
		doubleClick(delta);
		waitFor(() -> delta.getCurrentTitle().equals("Delta ToF"), 5000);

		// A drag locks the graph on all its data; another drag leaves it locked
		drag(flow);
		drag(flow);
		waitFor(() -> locked(flow), 5000);
		double[] flowView = view(flow);
		// The locked view starts at the first point's x, so it covers all the data.
		assertEquals(flow.getPointVector(0).firstElement().x, flowView[0], 0);
		waitForPoints(20);
		assertArrayEquals(flowView, view(flow), 0);
		doubleClick(flow);
		waitFor(() -> !locked(flow), 5000);
	}

	@Test
	public void resetGraphsClearsTracesExtremesAndStatisticsAndRestartsTimeAndTempData() throws Exception {
		ready();
		press("Start");
		// Adds a Delta TOF of 1e-9 s, shown as 1e-9 × 1e12 = 1000, so the Y maximum rises above
		// 1000.
		feedFloat(0xB0, 1, 1e-9f);
		waitFor(() -> view(delta)[3] > 1000 && !labels().get(0).getText().isEmpty(), 10000);
		press("Stop");
		settle();
		// Taken before the reset; a start time at or after it shows that the reset restarted the
		// time base.
		long pressed = System.currentTimeMillis();
		resetGraphs();
		for (GenericPlotter graph : new GenericPlotter[] { delta, abs, flow }) {
			for (int set = 0; set < graph.getNumDataSets(); set++) {
				assertEquals(0, graph.getPointVector(set).size());
			}
		}
		for (JLabel label : labels()) {
			assertEquals("", label.getText());
		}
		assertTrue(Application.APP_START_TIME >= pressed);
		// The temp file is rewritten with only its header, which carries the new start time.
		assertEquals(List.of("Time (ms since " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Application.APP_START_TIME) + "),Type,Value"),
				Files.readAllLines(app.getTempFile().toPath()));

		press("Start");
		waitFor(() -> delta.getPointVector(0).size() > 2 && view(delta)[0] >= delta.getPointVector(0).firstElement().x, 10000);
		// Delta TOF values from the file stay below 200, so a maximum under 200 shows the 1000
		// extreme was dropped.
		assertTrue("the extremes before the reset are gone", view(delta)[3] < 200);
	}

	@Test
	public void saveWaveformsCopiesTheTempDataToTheChosenFile() throws Exception {
		stream(5);
		File saved = new File(app.getWorkspace(), "waveforms-" + System.nanoTime() + ".csv");
		chooseFile(() -> button(panel, "Save Waveforms").doClick(), saved);
		settle();
		String temp = read(app.getTempFile());
		assertTrue(temp.contains(",Delta TOF,"));
		// The saved file is a byte-for-byte copy of the temp data, which must already hold Delta
		// TOF rows.
		assertEquals(temp, read(saved));
	}

	@Test
	public void captureImageWritesTheGraphAreaAsJpg() throws Exception {
		stream(10);
		File jpg = new File(app.getWorkspace(), "capture-" + System.nanoTime() + ".jpg");
		popupItem(abs, "Capture Image");
		JFileChooser chooser = dialogComponent(JFileChooser.class);
		edt(() -> {
			chooser.setSelectedFile(jpg);
			chooser.approveSelection();
		});
		settle();
		BufferedImage shot = ImageIO.read(jpg);
		// The JPEG keeps the graph's size, and its mean channel difference from a fresh paint
		// stays under 3 of 255, which allows for JPEG loss.
		assertEquals(abs.getSize(), new Dimension(shot.getWidth(), shot.getHeight()));
		double own = difference(shot, abs);
		assertTrue("the image shows the Absolute TOF graph: " + own, own < 3);
	}

	@Test
	public void graphOptionsSetBoundsMinutesSamplesAndMeanTraces() throws Exception {
		ready();
		resetGraphs();
		press("Start");
		waitFor(() -> delta.getPointVector(0).size() > 10 && abs.getPointVector("UPS_MEAN") != null && !abs.getPointVector("UPS_MEAN").isEmpty(), 10000);
		// The first point becomes two minutes old: it is shown while 5 minutes are
		PlotPoint old = delta.getPointVector(0).firstElement();
		double x = old.x;
		// x is in seconds: 120 moves the point two minutes back, still inside the 5-minute window.
		old.x -= 120;
		try {
			waitFor(() -> view(delta)[0] == old.x, 5000);
			WaveformOptions options = options(delta);
			edt(() -> {
				// The options are opened from the Delta TOF graph, and the view checked after OK
				// is the Delta TOF graph's view.
				options.customBounds[1].setSelected(true);
				options.minBounds[1].setValue(-50.0);
				options.maxBounds[1].setValue(250.0);
				options.minutes.setValue(0.5);
				options.samples.setValue(1);
				options.means[0].setSelected(false);
				options.okButton.doClick();
			});
			assertTrue(abs.getPointVector("UPS_MEAN").isEmpty() && abs.getPointVector("DNS_MEAN").isEmpty());
			waitFor(() -> {
				double[] view = view(delta), stats = stats(0);
				// Bounds of -50 to 250 hold, and a 0.5-minute window (at most 30 s) drops the old
				// point. With 1 sample, mean, min and max are equal and σ is 0. Turning the mean
				// traces off empties both UPS_MEAN and DNS_MEAN.
				return view[2] == -50 && view[3] == 250 && view[0] > old.x && view[1] - view[0] <= 30
						&& stats != null && stats[1] == stats[2] && stats[0] == stats[1] && stats[3] == 0;
			}, 10000);
			waitForPoints(20);
			assertTrue(abs.getPointVector("UPS_MEAN").isEmpty() && abs.getPointVector("DNS_MEAN").isEmpty());

			WaveformOptions back = options(abs);
			edt(() -> {
				back.customBounds[1].setSelected(false);
				back.minutes.setValue(5.0);
				back.samples.setValue(100);
				back.means[0].setSelected(true);
				back.okButton.doClick();
			});
			// Without custom bounds the Y range is symmetric here, and 5 minutes show the moved
			// point again.
			waitFor(() -> view(delta)[2] == -view(delta)[3] && view(delta)[0] == old.x && !abs.getPointVector("UPS_MEAN").isEmpty(), 10000);
		} finally {
			// Puts the point's x back even when a wait fails.
			old.x = x;
		}
	}

	@Test
	public void aClickOnAPointShowsItsTimeAndValueUntilThePointerMovesAway() throws Exception {
		stream(20);
		Point dot = redDot();
		click(dot, LEFT, 1);
		Window popup = showing(w -> w instanceof Plot.MeasurementValues);
		String text = find((Container) popup, JLabel.class, l -> true).getText();
		SimpleDateFormat time = new SimpleDateFormat("hh:mm:ss.SSS");
		assertTrue(text, new ArrayList<>(delta.getPointVector(0)).stream()
				.anyMatch(p -> text.equals("X = " + time.format(p.x * 1000) + ", Y = " + String.format("%.2f", p.y))));

		int[] step = { 0 };
		waitFor(() -> {
			// The pointer alternates between two neighbouring pixels on each poll, so every call
			// is a real move that can hide the popup.
			robot.mouseMove(dot.x - 120 - step[0]++ % 2, dot.y + 60);
			return !popup.isShowing();
		}, 5000);
	}

	// ---------------------------------------------------------------- rules the jobs rest on

	@Test
	public void statisticsCoverOnlyTheNewestSamplesAndLargeFlowValuesGoScientific() throws Exception {
		ready();
		double[] deltaStats = fileStats(0, 1e12), flowStats = fileStats(3, 1);
		press("Start");
		// The window shrinks to 60 samples, so an outlier leaves the statistics after 60 more
		// rows.
		edt(() -> panel.setNumberSamplesStats(60));
		try {
			// 60 samples: three passes over the file, whatever row the stream is at
			waitFor(() -> statsMatch(0, deltaStats) && statsMatch(3, flowStats), 20000);
			// 5e-10 × 1e12 shows as Max = 500.00. A flow of 2.5e7 switches to scientific notation,
			// 2.500e+07.
			feedFloat(0xB0, 1, 5e-10f);
			feedFloat(0xB3, 1, 2.5e7f);
			waitFor(() -> labels().get(0).getText().contains("Max = 500.00 ") && labels().get(3).getText().contains("Max = 2.500e+07 "), 10000);
			// Once 60 newer samples push the outliers out, the labels return to the file's
			// statistics.
			waitFor(() -> statsMatch(0, deltaStats) && statsMatch(3, flowStats), 10000);
		} finally {
			edt(() -> panel.setNumberSamplesStats(100));
		}
	}

	@Test
	public void continuousCaptureGraysDeltaTofAndFlowRateAndLeavesLockMarkers() throws Exception {
		ready();
		try {
			press("Lock All");
			// While all graphs are locked, continuous capture leaves the lock markers in the
			// titles.
			edt(() -> panel.rezoomGraphs(true, 5));
			assertTrue(locked(delta) && locked(abs) && locked(flow));
			press("Unlock All");
			// Unlocked, the Delta TOF and flow titles read "Disabled during continuous capture",
			// and Absolute TOF keeps its own title.
			edt(() -> panel.rezoomGraphs(true, 5));
			assertEquals("Disabled during continuous capture", delta.getCurrentTitle());
			assertEquals("Absolute TOF", abs.getCurrentTitle());
			assertEquals("Disabled during continuous capture", flow.getCurrentTitle());
		} finally {
			edt(() -> panel.rezoomGraphs(false, 5));
		}
	}

	/** Right after a reset the Delta TOF graph may hold no point while the others do. */
	@Test
	public void theOtherGraphsFollowTheirDataWhileDeltaTofHasTooFewPoints() throws Exception {
		ready();
		resetGraphs();
		// Packets go only to ids 0xB1 and 0xB3, so Delta TOF stays empty while the absolute and
		// flow graphs fill.
		for (int i = 0; i < 100; i++) {
			feedFloat(0xB1, 1, 30e-6f);
			feedFloat(0xB3, 1, i);
		}
		waitFor(() -> flow.getPointVector(0).size() == 100, 5000);
		// Each of those views must reach its own data even though Delta TOF has no point to
		// follow.
		waitFor(() -> view(abs)[1] >= abs.getPointVector(0).firstElement().x && view(flow)[1] >= flow.getPointVector(0).firstElement().x, 5000);
	}

	/** The mean traces are empty right after a reset, and stay empty while turned off. */
	@Test
	public void extremesAreRescannedWhileTheMeanTracesAreEmpty() throws Exception {
		ready();
		resetGraphs();
		edt(() -> panel.setPlotAbsTOFMean(false));
		try {
			press("Start");
			feedFloat(0xB0, 1, 1e-9f);
			waitFor(() -> view(delta)[3] > 1000, 10000);
			// Points above 900, which here can only be the added 1000, move two minutes back. The
			// 1-minute window then excludes them, so the Y maximum must be found again from the
			// remaining points.
			for (PlotPoint p : new ArrayList<>(delta.getPointVector(0))) {
				p.x -= p.y > 900 ? 120 : 0;
			}
			edt(() -> panel.setNumMinutesToDisplay(1));
			waitFor(() -> view(delta)[3] < 200, 10000);
		} finally {
			edt(() -> {
				panel.setNumMinutesToDisplay(5);
				panel.setPlotAbsTOFMean(true);
			});
		}
	}

	@Test
	public void lockAllAndUnlockAllToggleOnlyTheGraphsInTheOtherState() throws Exception {
		ready();
		doubleClick(delta);
		waitFor(() -> locked(delta), 5000);
		// With one of three graphs locked the button still reads Lock All, and pressing it locks
		// only the other two, leaving Delta TOF locked.
		assertNotNull("one locked graph leaves Lock All", button(panel, "Lock All"));
		press("Lock All");
		for (GenericPlotter graph : new GenericPlotter[] { delta, abs, flow }) {
			assertTrue(graph.getCurrentTitle(), graph.getCurrentTitle().matches("[^(]*\\(Locked\\)"));
		}
		doubleClick(abs);
		waitFor(() -> abs.getCurrentTitle().equals("Absolute TOF"), 5000);
		assertNotNull("two locked graphs leave Unlock All", button(panel, "Unlock All"));
		// Two locked graphs make the button read Unlock All, and it unlocks only those two.
		press("Unlock All");
		assertFalse(locked(delta) || locked(abs) || locked(flow));
		assertNotNull(button(panel, "Lock All"));
	}

	@Test
	public void theTempDataHoldsOneRowPerPlotEventWithItsTimeAndValue() throws Exception {
		stream(10);
		List<String> rows = Files.readAllLines(app.getTempFile().toPath());
		assertTrue(rows.get(0).matches("Time \\(ms since .*\\),Type,Value"));
		String[] types = { "Delta TOF", "Absolute TOF UPS", "Absolute TOF DNS", "Volume Flow Rate" };
		Object[][] traces = { delta.getPointVector("DELTA_TOF").toArray(), abs.getPointVector("UPS").toArray(),
				abs.getPointVector("DNS").toArray(), flow.getPointVector("FLOW_RATE").toArray() };
		double[] scales = { 1e12, 1e6, 1e6, 1 };
		// For each type, the rows of that type appear in the same order as the trace's points,
		// which k walks through.
		for (int t = 0; t < 4; t++) {
			int k = 0;
			for (String row : rows) {
				String[] cells = row.split(",");
				if (cells[1].equals(types[t])) {
					PlotPoint p = (PlotPoint) traces[t][k++];
					// The time column is milliseconds since APP_START_TIME: round(x × 1000) minus
					// the start.
					assertEquals(row, Math.round(p.x * 1000) - Application.APP_START_TIME, Long.parseLong(cells[0]));
					// The value cell times the graph's scale must equal the plotted y exactly.
					assertEquals(row, p.y, Float.parseFloat(cells[2]) * scales[t], 0);
				}
			}
			assertEquals(types[t], traces[t].length, k);
		}
	}

	/** Connected in water mode, on the Waveforms tab, with the board sending a row every 50 ms once started. */
	private static void ready() throws Exception {
		app = start();
		connect();
		panel = app.getWaveformPanel();
		// The Robot is reused across tests, so it is created only once.
		robot = robot != null ? robot : new Robot();
		if (!app.isWaterMode()) {
			later(() -> menuItem("Mode...").doClick());
			JRadioButton radio = dialogComponent(JRadioButton.class);
			edt(() -> {
				((JRadioButton) button(radio.getParent(), "Water")).setSelected(true);
				button(radio.getRootPane(), "OK").doClick();
			});
		}
		// The first change stores the spinner's gap in oldGap; later calls keep that first value.
		if (Application.lastDNSUPSGap != 50) {
			oldGap = oldGap != null ? oldGap : (Float) ((JSpinner) app.getConfigPanel().getCompForCmdId(131)).getValue();
			requestUpdate(50f);
		}
		// The tab is selected so the graphs are on screen for Robot clicks and screen captures.
		edt(() -> ((JTabbedPane) panel.getParent()).setSelectedComponent(panel));
		settle();
		delta = graph("Delta ToF");
		abs = graph("Absolute TOF");
		flow = graph("Volume Flow Rate");
	}

	private static void requestUpdate(float gap) throws Exception {
		edt(() -> {
			((JSpinner) app.getConfigPanel().getCompForCmdId(131)).setValue(gap);
			button(app.getConfigPanel(), "Request Update").doClick();
		});
		// Request Update raises a dialog that must be closed before anything else runs.
		answer("OK");
	}

	@After
	public void stopStreaming() throws Exception {
		if (panel != null && button(panel, "Stop") != null) {
			press("Stop");
		}
	}

	@AfterClass
	public static void restoreGap() throws Exception {
		// The gap can be sent back only while the board is still connected.
		if (oldGap != null && app.isHidConnected()) {
			requestUpdate(oldGap);
		}
	}

	private static void press(String text) throws Exception {
		edt(() -> button(panel, text).doClick());
	}

	/** Reset Graphs, which leaves recording as it was. */
	private static void resetGraphs() throws Exception {
		boolean recording = app.isRecording();
		press("Reset Graphs");
		// Reset Graphs must not start or stop recording.
		assertEquals(recording, app.isRecording());
	}

	private static GenericPlotter graph(String title) {
		// contains also matches a title that ends in " (Locked)".
		return find(panel, GenericPlotter.class, p -> p.getCurrentTitle().contains(title));
	}

	private static boolean locked(GenericPlotter graph) {
		return graph.getCurrentTitle().endsWith(" (Locked)");
	}

	private static double[] view(GenericPlotter graph) {
		// Used as {x min, x max, y min, y max} throughout these tests.
		return graph.getPlotter().graphArea.getPlot().getView();
	}

	/** Streams until the Delta TOF graph has that many more points, then stops. */
	private static void stream(int points) throws Exception {
		ready();
		press("Start");
		waitForPoints(points);
		press("Stop");
		settle();
	}

	private static void waitForPoints(int more) throws Exception {
		int n = delta.getPointVector(0).size();
		waitFor(() -> delta.getPointVector(0).size() >= n + more, 10000);
	}

	/** The statistics labels: Delta TOF, UPS, DNS, Volume Flow Rate (not the graphs' legends). */
	private static List<JLabel> labels() {
		List<JLabel> labels = new ArrayList<>();
		// The predicate adds each non-legend label and returns false, because add returns true. As
		// a result find never stops early, and every label is collected in component order.
		find(panel, JLabel.class, l -> !(l.getParent() instanceof Legend) && !labels.add(l));
		return labels;
	}

	/** Mean, Min, Max and sigma of a statistics label, or null. */
	private static double[] stats(int label) {
		Matcher m = STATS.matcher(labels().get(label).getText());
		return m.find() ? new double[] { Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)),
				Double.parseDouble(m.group(3)), Double.parseDouble(m.group(4)) } : null;
	}

	/** Whether the label shows the expected values to its two decimals. */
	private static boolean statsMatch(int label, double[] expected) {
		double[] shown = stats(label);
		// Two-decimal rounding can be off by up to 0.005, so 0.0051 allows that plus a little
		// floating error.
		return shown != null && Arrays.stream(new int[] { 0, 1, 2, 3 }).allMatch(i -> Math.abs(shown[i] - expected[i]) < 0.0051);
	}

	/** Whether the newest point of the trace has the value y. */
	private static boolean lastY(GenericPlotter graph, String trace, double y) {
		Vector<PlotPoint> v = graph.getPointVector(trace);
		return v != null && !v.isEmpty() && Math.abs(v.lastElement().y - y) < 1e-9 * Math.abs(y);
	}

	/** A column of the measurement file the stand-in streams, scaled to the graph's units. */
	private static double[] column(int column, double scale) throws Exception {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(WaveformTest.class.getResourceAsStream("/standin-measurements.csv")))) {
			// Skips the header row; each cell is parsed as a float and then multiplied by the
			// scale.
			return in.lines().skip(1).mapToDouble(line -> Float.parseFloat(line.split(",")[column]) * scale).toArray();
		}
	}

	/** Mean, Min, Max and population sigma of a column. */
	private static double[] fileStats(int column, double scale) throws Exception {
		double[] v = column(column, scale);
		double mean = Arrays.stream(v).average().getAsDouble();
		// Divides by n, not n − 1.
		double sigma = Math.sqrt(Arrays.stream(v).map(x -> (x - mean) * (x - mean)).sum() / v.length);
		return new double[] { mean, Arrays.stream(v).min().getAsDouble(), Arrays.stream(v).max().getAsDouble(), sigma };
	}

	/** The points from index from on are the column's values in the file's (cyclic) order. */
	private static void assertFollowsFile(Vector<PlotPoint> trace, int from, int column, double scale) throws Exception {
		double[] values = column(column, scale);
		List<PlotPoint> points = new ArrayList<>(trace.subList(from, trace.size()));
		// Tries every start row k. For example, with 20 rows and k = 18, points 0, 1 and 2 must
		// equal rows 18, 19 and 0. An empty point list passes at k = 0.
		search: for (int k = 0; k < values.length; k++) {
			for (int i = 0; i < points.size(); i++) {
				if (values[(k + i) % values.length] != points.get(i).y) {
					continue search;
				}
			}
			return;
		}
		fail("the points of column " + column + " do not follow the file");
	}

	private static Point center(Component c) throws Exception {
		return edt(() -> {
			Point p = c.getLocationOnScreen();
			p.translate(c.getWidth() / 2, c.getHeight() / 2);
			return p;
		});
	}

	/** Real clicks of the pointer, and time enough for the next ones not to join them. */
	private static void click(Point at, int button, int times) throws Exception {
		robot.mouseMove(at.x, at.y);
		for (int i = 0; i < times; i++) {
			robot.mousePress(button);
			robot.mouseRelease(button);
		}
		Thread.sleep(600);
	}

	private static void doubleClick(GenericPlotter graph) throws Exception {
		click(center(graph), LEFT, 2);
	}

	private static void drag(GenericPlotter graph) throws Exception {
		Point at = center(graph);
		robot.mouseMove(at.x, at.y);
		robot.mousePress(LEFT);
		// Eight moves of 5 pixels right and about half that down, 20 ms apart, make the gesture a
		// drag rather than a click.
		for (int dx = 5; dx <= 40; dx += 5) {
			robot.mouseMove(at.x + dx, at.y + dx / 2);
			robot.delay(20);
		}
		robot.mouseRelease(LEFT);
	}

	/** Opens the graph's popup menu with a right click and clicks its item. */
	private static void popupItem(GenericPlotter graph, String item) throws Exception {
		click(center(graph), RIGHT, 1);
		JMenuItem menuItem = find(graph.getComponentPopupMenu(), JMenuItem.class, m -> item.equals(m.getText()));
		// The click waits until the item is on screen, because center reads its screen location.
		waitFor(menuItem::isShowing, 5000);
		click(center(menuItem), LEFT, 1);
	}

	private static WaveformOptions options(GenericPlotter graph) throws Exception {
		popupItem(graph, "Graph Options");
		return (WaveformOptions) showing(w -> w instanceof WaveformOptions);
	}

	private static Window showing(Predicate<Window> match) throws Exception {
		Window[] found = new Window[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				// Keeps the last showing window that matches, and polls until one is found.
				if (w.isShowing() && match.test(w)) {
					found[0] = w;
				}
			}
			return found[0] != null;
		}, 5000);
		return found[0];
	}

	/** The screen position of a red Delta TOF dot right of the graph's first third. */
	private static Point redDot() throws Exception {
		Rectangle area = edt(() -> new Rectangle(delta.getLocationOnScreen(), delta.getSize()));
		BufferedImage shot = robot.createScreenCapture(area);
		// Scans column by column from the first third and returns the first strongly red pixel,
		// moved by one pixel so the click lands inside the dot.
		for (int x = area.width / 3; x < area.width; x++) {
			for (int y = 0; y < area.height; y++) {
				Color c = new Color(shot.getRGB(x, y));
				if (c.getRed() > 180 && c.getGreen() < 80 && c.getBlue() < 80) {
					return new Point(area.x + x + 1, area.y + y + 1);
				}
			}
		}
		throw new AssertionError("no Delta TOF dot on screen");
	}

	/** Mean difference of the colour channels (0 to 255) of an image and the graph drawn now. */
	private static double difference(BufferedImage image, Component graph) throws Exception {
		BufferedImage drawn = new BufferedImage(graph.getWidth(), graph.getHeight(), BufferedImage.TYPE_INT_RGB);
		edt(() -> graph.paint(drawn.getGraphics()));
		double sum = 0;
		for (int x = 0; x < drawn.getWidth(); x++) {
			for (int y = 0; y < drawn.getHeight(); y++) {
				int p = image.getRGB(x, y), q = drawn.getRGB(x, y);
				// Shifts of 0, 8 and 16 compare the blue, green and red channels. The divisor 3 ×
				// width × height turns the sum into a mean per channel.
				for (int shift = 0; shift < 24; shift += 8) {
					sum += Math.abs((p >> shift & 255) - (q >> shift & 255));
				}
			}
		}
		return sum / (3.0 * drawn.getWidth() * drawn.getHeight());
	}
}
