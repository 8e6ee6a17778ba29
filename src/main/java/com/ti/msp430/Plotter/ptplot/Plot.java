package com.ti.msp430.Plotter.ptplot;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A whole plot: the title at the top, the left and bottom scales (their settings kept by two
 * Scale components) and the data area. It keeps the traces, one live Vector of PlotPoint per
 * dataset, and the view, and draws the grid, the traces and the zoom box in the data area. Points
 * may be added from any thread: a trace is only read under its own lock, and the view under this
 * plot's lock.
 */
public class Plot extends JComponent {

	private static final Color[] PALETTE = {Color.RED, Color.BLUE, new Color(0, 140, 0), Color.MAGENTA,
			Color.ORANGE, new Color(0, 150, 150), Color.DARK_GRAY};
	/** Tick steps of a time axis, in seconds. */
	private static final double[] TIME_STEPS = {1, 2, 5, 10, 15, 30, 60, 120, 300, 600, 900, 1800,
			3600, 7200, 10800, 21600, 43200, 86400};
	private static final Color GRID = new Color(215, 215, 215);
	/** How near, in pixels, a click must be to a point to pick it. */
	private static final int PICK_DISTANCE = 8;
	/** Space right of the data area, for the last tick label. */
	private static final int RIGHT_MARGIN = 20;

	private final ArrayList<Vector<PlotPoint>> sets = new ArrayList<>();
	private final HashMap<Integer, Color> colors = new HashMap<>();
	private final HashMap<Integer, Float> widths = new HashMap<>();
	private final List<DataInfoEventListener> listeners = new CopyOnWriteArrayList<>();

	// The view shown, the range last set for each axis, and how fullZoomOut treats each axis.
	private double xMin = 0, xMax = 1, yMin = 0, yMax = 1;
	private double setXMin = 0, setXMax = 1, setYMin = 0, setYMax = 1;
	private boolean xAuto, yAuto, keepFitting, fitPending;

	private volatile int persist = Integer.MAX_VALUE;
	private volatile boolean lines = true, marks, impulses, strokes, continuous, measureActive;
	private volatile boolean hGrid, vGrid, xTime, yTime;
	private volatile Rectangle zoomBox;
	private volatile String title = "";
	private volatile Font titleFont = new Font(Font.DIALOG, Font.BOLD, 14);
	private Scale left, bottom;

	Plot() {
		setBackground(Color.WHITE);
		setForeground(Color.BLACK);
	}

	/* ---------------------------------------------------------------- traces */

	public synchronized int getNumDataSets() {
		return sets.size();
	}

	/** Makes at least n datasets exist. */
	public synchronized void setNumSets(int n) {
		while (sets.size() < n) sets.add(new Vector<PlotPoint>());
	}

	/** The live points of a dataset; datasets up to this index are made if missing. */
	public synchronized Vector<PlotPoint> getPointVector(int dataset) {
		setNumSets(dataset + 1);
		return sets.get(dataset);
	}

	private synchronized List<Vector<PlotPoint>> allSets() {
		return new ArrayList<>(sets);
	}

	/**
	 * Appends a point to a dataset, dropping its oldest points beyond the persist limit. The plot
	 * repaints at once when repaintNow is set or while fullZoomOut(true) keeps it fitted;
	 * otherwise the point shows at the next repaint.
	 */
	public void addPoint(int dataset, double x, double y, boolean connected, boolean impulse,
			Object info, boolean repaintNow) {
		Vector<PlotPoint> v = getPointVector(dataset);
		synchronized (v) {
			v.add(new PlotPoint(x, y, connected, impulse, info));
			trim(v);
		}
		boolean refit;
		synchronized (this) {
			fitPending |= keepFitting;
			refit = keepFitting;
		}
		if (refit || repaintNow) repaint();
	}

	private void trim(Vector<PlotPoint> v) {
		if (v.size() > persist) v.subList(0, v.size() - persist).clear();
	}

	/** Sets how many points each dataset keeps, the oldest being dropped first. */
	public void setPersist(int points) {
		persist = Math.max(1, points);
		for (Vector<PlotPoint> v : allSets()) {
			synchronized (v) {
				trim(v);
			}
		}
	}

	/** Empties every dataset; datasets, colours and widths stay. */
	public void clearAll(boolean repaintNow) {
		for (Vector<PlotPoint> v : allSets()) v.clear();
		if (repaintNow) repaint();
	}

	/* ---------------------------------------------------------------- view */

	public synchronized void setXRange(double min, double max) {
		setXMin = xMin = min;
		setXMax = xMax = max;
		repaint();
	}

	public synchronized void setYRange(double min, double max) {
		setYMin = yMin = min;
		setYMax = yMax = max;
		repaint();
	}

	public synchronized void setXBottom(double min) {
		setXMin = xMin = min;
		repaint();
	}

	public synchronized void setXTop(double max) {
		setXMax = xMax = max;
		repaint();
	}

	public synchronized void setYBottom(double min) {
		setYMin = yMin = min;
		repaint();
	}

	public synchronized void setYTop(double max) {
		setYMax = yMax = max;
		repaint();
	}

	/** Whether fullZoomOut fits X to the data (otherwise it shows the last set X range). */
	public synchronized void setXAutoRange(boolean auto) {
		xAuto = auto;
	}

	/** Whether fullZoomOut fits Y to the data (otherwise it shows the last set Y range). */
	public synchronized void setYAutoRange(boolean auto) {
		yAuto = auto;
	}

	/**
	 * Sets the view now: auto-ranged axes fitted to all points (to their set range when there are
	 * none), the others to their last set range. With keep the auto axes are fitted again as
	 * points arrive; without, the view stays until it is set again.
	 */
	public synchronized void fullZoomOut(boolean keep) {
		keepFitting = keep;
		fit();
		repaint();
	}

	private void fit() {
		fitPending = false;
		xMin = setXMin;
		xMax = setXMax;
		yMin = setYMin;
		yMax = setYMax;
		if (!xAuto && !yAuto) return;
		double x0 = Double.POSITIVE_INFINITY, x1 = Double.NEGATIVE_INFINITY;
		double y0 = Double.POSITIVE_INFINITY, y1 = Double.NEGATIVE_INFINITY;
		for (Vector<PlotPoint> v : sets) {
			synchronized (v) {
				for (PlotPoint p : v) {
					x0 = Math.min(x0, p.x);
					x1 = Math.max(x1, p.x);
					y0 = Math.min(y0, p.y);
					y1 = Math.max(y1, p.y);
				}
			}
		}
		if (x0 > x1) return;
		double xPad = padding(x0, x1), yPad = padding(y0, y1);
		if (xAuto) {
			xMin = x0 - xPad;
			xMax = x1 + xPad;
		}
		if (yAuto) {
			yMin = y0 - yPad;
			yMax = y1 + yPad;
		}
	}

	/** 3% of the span, or a small margin around a single value. */
	private static double padding(double min, double max) {
		if (max > min) return (max - min) * 0.03;
		return min == 0 ? 1 : Math.abs(min) * 0.05;
	}

	/**
	 * The view drawn, as {xMin, xMax, yMin, yMax}; refitted first if points arrived while the plot
	 * is kept fitted, and an empty range widened so that it can be drawn.
	 */
	public synchronized double[] getView() {
		if (fitPending) fit();
		double xPad = xMax > xMin ? 0 : padding(xMin, xMin), yPad = yMax > yMin ? 0 : padding(yMin, yMin);
		double[] v = {xMin - xPad, xMax > xMin ? xMax : xMin + xPad, yMin - yPad, yMax > yMin ? yMax : yMin + yPad};
		for (double d : v) {
			if (Double.isNaN(d) || Double.isInfinite(d)) return new double[] {0, 1, 0, 1};
		}
		return v;
	}

	/* ---------------------------------------------------------------- drawing options */

	public synchronized void setColor(int dataset, Color color) {
		colors.put(dataset, color);
		repaint();
	}

	/** The colour of a dataset: as set, or from the default palette. */
	public synchronized Color getColor(int dataset) {
		Color c = colors.get(dataset);
		return c != null ? c : PALETTE[dataset % PALETTE.length];
	}

	/** Line width of a dataset, used once setStrokes() is on. */
	public synchronized void setStrokeWidth(int dataset, float width) {
		widths.put(dataset, width);
		repaint();
	}

	private synchronized float getStrokeWidth(int dataset) {
		Float w = widths.get(dataset);
		return w != null ? w : 1f;
	}

	/** Draws lines anti-aliased with each dataset's own width instead of plain one-pixel lines. */
	public void setStrokes() {
		strokes = true;
		repaint();
	}

	/** Draws every point also as a vertical line from the X axis (Y = 0, or the nearer edge). */
	public void setImpulses(boolean on) {
		impulses = on;
		repaint();
	}

	/** Draws a dot on every point; without it only points joined to no neighbour get one. */
	public void setMarks(boolean on) {
		marks = on;
		repaint();
	}

	/** Joins connected points with lines; without it every point is drawn as a dot. */
	public void setLines(boolean on) {
		lines = on;
		repaint();
	}

	public void setHorizontalGrid(boolean on) {
		hGrid = on;
		repaint();
	}

	public void setVerticalGrid(boolean on) {
		vGrid = on;
		repaint();
	}

	/** The title drawn centred at the top. */
	public void setTitle(String text) {
		title = text == null ? "" : text;
		repaint();
	}

	public String getTitle() {
		return title;
	}

	public void setTitleFont(Font font) {
		titleFont = font;
		repaint();
	}

	/** Ticks of this axis fall on whole seconds, minutes or hours (X or Y in seconds). */
	public void setTimeTicks(boolean xAxis, boolean time) {
		if (xAxis) xTime = time;
		else yTime = time;
		repaint();
	}

	/**
	 * Points arrive in increasing X: drawing and picking then only read the points in the view,
	 * found by binary search, instead of every point.
	 */
	public void setContinuous(boolean on) {
		continuous = on;
	}

	/** Whether a click fires a DataInfoEvent with the nearest point. */
	public void setMeasureActive(boolean on) {
		measureActive = on;
	}

	public void addDataInfoEventListener(DataInfoEventListener listener) {
		listeners.add(listener);
	}

	/* ---------------------------------------------------------------- painting */

	/** Tick values of one axis in view v, spaced for the data area a. */
	private double[] ticks(double[] v, Rectangle a, boolean xAxis) {
		int count = Math.max(2, xAxis ? a.width / 75 : a.height / 30);
		return xAxis ? ticks(v[0], v[1], count, xTime) : ticks(v[2], v[3], count, yTime);
	}

	/** About count ticks from min to max on 1-2-5 steps, or on clock steps for time. */
	private static double[] ticks(double min, double max, int count, boolean time) {
		double raw = (max - min) / count, step = 0;
		if (time && raw >= 1) {
			for (double s : TIME_STEPS) {
				if (s >= raw) {
					step = s;
					break;
				}
			}
			if (step == 0) step = 86400 * Math.ceil(raw / 86400);
		} else {
			double mag = Math.pow(10, Math.floor(Math.log10(raw))), r = raw / mag;
			step = (r <= 1 ? 1 : r <= 2 ? 2 : r <= 5 ? 5 : 10) * mag;
		}
		double first = Math.ceil(min / step) * step;
		int n = Math.max(0, (int) Math.floor((max - first) / step + 1e-9) + 1);
		double[] t = new double[Math.min(n, 100)];
		for (int i = 0; i < t.length; i++) t[i] = first + i * step;
		return t;
	}

	/** The points of a trace to draw: all, or in continuous mode those in view plus one each side. */
	private PlotPoint[] visible(Vector<PlotPoint> v, double min, double max) {
		synchronized (v) {
			if (!continuous) return v.toArray(new PlotPoint[0]);
			int from = Math.max(0, firstAtOrAfter(v, min) - 1);
			int to = Math.min(v.size(), firstAtOrAfter(v, max) + 1);
			return v.subList(from, to).toArray(new PlotPoint[0]);
		}
	}

	private static int firstAtOrAfter(Vector<PlotPoint> v, double x) {
		int lo = 0, hi = v.size();
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (v.get(mid).x < x) lo = mid + 1;
			else hi = mid;
		}
		return lo;
	}

	/**
	 * The data area in this component's pixels, its frame running from x to x + width and y to
	 * y + height: below the title, right of the left scale, above the bottom scale.
	 */
	private Rectangle area() {
		FontMetrics lf = getFontMetrics(left.getFont()), bf = getFontMetrics(bottom.getFont());
		int x = lf.stringWidth("-00000.00") + lf.getHeight() + 12;
		int y = title.isEmpty() ? 10 : getFontMetrics(titleFont).getHeight() + 8;
		return new Rectangle(x, y, Math.max(1, getWidth() - x - RIGHT_MARGIN),
				Math.max(1, getHeight() - y - 2 * bf.getHeight() - 11));
	}

	/** Paints the title and the scales, whose strips are filled with their background if set. */
	private void paintFrame(Graphics2D g, Rectangle a, double[] v, double[] xTicks, double[] yTicks) {
		int below = a.y + a.height + 1;
		if (left.getBackground() != null) {
			g.setColor(left.getBackground());
			g.fillRect(0, a.y, a.x, below - a.y);
		}
		if (bottom.getBackground() != null) {
			g.setColor(bottom.getBackground());
			g.fillRect(0, below, getWidth(), getHeight() - below);
		}
		g.setColor(Color.BLACK);
		g.setFont(titleFont);
		FontMetrics fm = g.getFontMetrics();
		g.drawString(title, (getWidth() - fm.stringWidth(title)) / 2, fm.getAscent() + 4);
		g.setColor(bottom.getForeground());
		g.setFont(bottom.getFont());
		fm = g.getFontMetrics();
		double step = xTicks.length > 1 ? xTicks[1] - xTicks[0] : 1;
		for (double t : xTicks) {
			int x = a.x + (int) Math.round((t - v[0]) / (v[1] - v[0]) * a.width);
			String s = bottom.format(t, step);
			g.drawLine(x, below, x, below + 4);
			g.drawString(s, Math.min(getWidth() - fm.stringWidth(s), x - fm.stringWidth(s) / 2), below + 5 + fm.getAscent());
		}
		g.drawString(bottom.label, a.x + (a.width - fm.stringWidth(bottom.label)) / 2, below + 8 + fm.getHeight() + fm.getAscent());
		g.setColor(left.getForeground());
		g.setFont(left.getFont());
		fm = g.getFontMetrics();
		step = yTicks.length > 1 ? yTicks[1] - yTicks[0] : 1;
		for (double t : yTicks) {
			int y = a.y + (int) Math.round((v[3] - t) / (v[3] - v[2]) * a.height);
			String s = left.format(t, step);
			g.drawLine(a.x - 5, y, a.x - 1, y);
			g.drawString(s, a.x - 7 - fm.stringWidth(s), y + fm.getAscent() / 2 - 1);
		}
		Graphics2D r = (Graphics2D) g.create();
		r.rotate(-Math.PI / 2);
		r.drawString(left.label, -(a.y + (a.height + fm.stringWidth(left.label)) / 2), fm.getAscent() + 2);
		r.dispose();
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		Graphics2D g = (Graphics2D) graphics.create();
		Rectangle a = area();
		double[] v = getView(), xTicks = ticks(v, a, true), yTicks = ticks(v, a, false);
		paintFrame(g, a, v, xTicks, yTicks);
		g.setFont(getFont());
		g.translate(a.x, a.y);
		g.clipRect(0, 0, a.width + 1, a.height + 1);
		int w = a.width, h = a.height;
		double sx = w / (v[1] - v[0]), sy = h / (v[3] - v[2]);
		g.setColor(getBackground());
		g.fillRect(0, 0, w + 1, h + 1);
		g.setColor(GRID);
		if (vGrid) {
			for (double t : xTicks) g.drawLine((int) Math.round((t - v[0]) * sx), 0, (int) Math.round((t - v[0]) * sx), h);
		}
		if (hGrid) {
			for (double t : yTicks) g.drawLine(0, (int) Math.round((v[3] - t) * sy), w, (int) Math.round((v[3] - t) * sy));
		}
		if (strokes) g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		double base = Math.max(0, Math.min(h, v[3] * sy));
		List<Vector<PlotPoint>> all = allSets();
		for (int i = 0; i < all.size(); i++) {
			PlotPoint[] pts = visible(all.get(i), v[0], v[1]);
			g.setColor(getColor(i));
			g.setStroke(strokes ? new BasicStroke(getStrokeWidth(i), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND) : new BasicStroke());
			Path2D.Double path = new Path2D.Double();
			for (int k = 0; k < pts.length; k++) {
				PlotPoint p = pts[k];
				double x = (p.x - v[0]) * sx, y = (v[3] - p.y) * sy;
				boolean joined = lines && k > 0 && p.connected;
				if (joined) path.lineTo(x, y);
				else path.moveTo(x, y);
				if (impulses || p.impulse) {
					path.moveTo(x, base);
					path.lineTo(x, y);
				}
				boolean joinedNext = lines && k + 1 < pts.length && pts[k + 1].connected;
				if (marks || (!joined && !joinedNext)) g.fillOval((int) Math.round(x) - 2, (int) Math.round(y) - 2, 4, 4);
				if (p.info != null) g.drawString(String.valueOf(p.info), (int) x + 4, (int) y - 4);
			}
			g.draw(path);
		}
		g.setStroke(new BasicStroke());
		g.setColor(getForeground());
		g.drawRect(0, 0, w, h);
		Rectangle box = zoomBox;
		if (box != null) {
			g.setColor(Color.GRAY);
			g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] {4f, 4f}, 0f));
			g.draw(box);
		}
		g.dispose();
	}

	/* ---------------------------------------------------------------- mouse actions */

	/** Zooms into a rectangle given in data-area pixels; the plot is no longer kept fitted. */
	private synchronized void zoomTo(Rectangle r) {
		Rectangle a = area(), c = r.intersection(new Rectangle(0, 0, a.width + 1, a.height + 1));
		if (c.isEmpty() || a.width < 2 || a.height < 2) return;
		double[] v = getView();
		double sx = (v[1] - v[0]) / a.width, sy = (v[3] - v[2]) / a.height;
		xMin = v[0] + c.x * sx;
		xMax = v[0] + (c.x + c.width) * sx;
		yMax = v[3] - c.y * sy;
		yMin = v[3] - (c.y + c.height) * sy;
		keepFitting = false;
		repaint();
	}

	private void setZoomBox(Rectangle box) {
		zoomBox = box;
		repaint();
	}

	/** The drawn point nearest to a data-area pixel position, if within PICK_DISTANCE of it. */
	private PlotPoint nearest(Point at) {
		Rectangle a = area();
		double[] v = getView();
		double sx = a.width / (v[1] - v[0]), sy = a.height / (v[3] - v[2]);
		PlotPoint best = null;
		double bestDistance = PICK_DISTANCE * PICK_DISTANCE;
		for (Vector<PlotPoint> set : allSets()) {
			for (PlotPoint p : visible(set, v[0], v[1])) {
				double dx = (p.x - v[0]) * sx - at.x, dy = (v[3] - p.y) * sy - at.y;
				if (dx * dx + dy * dy <= bestDistance) {
					best = p;
					bestDistance = dx * dx + dy * dy;
				}
			}
		}
		return best;
	}

	/** While measuring, tells the listeners about a click with the point nearest to it. */
	private void measureAt(Point at) {
		if (!measureActive || listeners.isEmpty()) return;
		DataInfoEvent event = new DataInfoEvent(new MeasurementValues(SwingUtilities.getWindowAncestor(this)), nearest(at));
		for (DataInfoEventListener l : listeners) l.dataInfoEvent(event);
	}

	/**
	 * The component that takes a plot's mouse input and holds the plot, filling it. A left-button
	 * drag zooms into the dragged rectangle of the data area; a left click while measuring fires
	 * a DataInfoEvent. It listens to itself; panels may remove it as a listener and call its
	 * methods with their own events.
	 */
	public static class PlotPanel extends JPanel implements MouseListener, MouseMotionListener {

		private final Plot plot = new Plot();
		private Point dragStart;

		public PlotPanel() {
			super(new BorderLayout());
			setOpaque(false);
			plot.setInheritsPopupMenu(true);
			add(plot, BorderLayout.CENTER);
			addMouseListener(this);
			addMouseMotionListener(this);
		}

		/** The drawing component inside this panel. */
		public Plot getPlot() {
			return plot;
		}

		/** The event's position relative to the data area's top-left corner. */
		private Point onPlot(MouseEvent e) {
			Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), plot);
			Rectangle a = plot.area();
			p.translate(-a.x, -a.y);
			return p;
		}

		private Rectangle box(Point end) {
			return new Rectangle(Math.min(dragStart.x, end.x), Math.min(dragStart.y, end.y),
					Math.abs(end.x - dragStart.x), Math.abs(end.y - dragStart.y));
		}

		@Override
		public void mousePressed(MouseEvent e) {
			dragStart = SwingUtilities.isLeftMouseButton(e) ? onPlot(e) : null;
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			if (dragStart != null) plot.setZoomBox(box(onPlot(e)));
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			if (dragStart == null) return;
			Rectangle r = box(onPlot(e));
			dragStart = null;
			plot.setZoomBox(null);
			if (r.width > 4 && r.height > 4) plot.zoomTo(r);
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			if (SwingUtilities.isLeftMouseButton(e)) plot.measureAt(onPlot(e));
		}

		@Override
		public void mouseMoved(MouseEvent e) {}

		@Override
		public void mouseEntered(MouseEvent e) {}

		@Override
		public void mouseExited(MouseEvent e) {}
	}

	/**
	 * The settings of a plot's left or bottom scale, which the plot reads when it paints: the
	 * axis label, the tick text, and the font, foreground and background (filled when set) of the
	 * strip. It is not laid out itself; repainting it repaints the plot.
	 */
	public abstract static class Scale extends JComponent {

		protected final Plot plot;
		protected volatile String label = "";

		/** Becomes the plot's bottom scale if xAxis, else its left scale. */
		protected Scale(Plot plot, boolean xAxis) {
			this.plot = plot;
			if (xAxis) plot.bottom = this;
			else plot.left = this;
		}

		/** The text of a tick value, ticks being step apart. */
		protected abstract String format(double value, double step);

		@Override
		public void repaint(long time, int x, int y, int width, int height) {
			plot.repaint();
		}
	}

	/**
	 * The small window that shows a clicked point's values. A new one comes with each
	 * DataInfoEvent, empty and hidden; the listener fills, places and shows it.
	 */
	public static class MeasurementValues extends JDialog {

		MeasurementValues(Window owner) {
			super(owner);
			setType(Type.POPUP);
		}
	}
}
