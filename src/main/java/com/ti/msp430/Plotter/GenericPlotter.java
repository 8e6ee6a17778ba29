package com.ti.msp430.Plotter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;

import com.ti.msp430.Plotter.ptplot.Plot;
import com.ti.msp430.Plotter.ptplot.PlotPoint;

/**
 * A plot with named traces, at the top-left, and a legend to its right. Each trace name takes the next free dataset index the
 * first time a point is added to it (0, 1, 2...), so colours and indices can be set by index in
 * advance. Each trace keeps at most the given number of points, dropping the oldest.
 */
public class GenericPlotter extends JPanel {

	private final PlotWrapper plotter = new PlotWrapper();
	private final Legend legend = new Legend(this);
	/** Trace names, by dataset index. */
	private final ArrayList<String> names = new ArrayList<>();

	/**
	 * @param name the component name
	 * @param size points kept per trace until setPersist changes it
	 */
	public GenericPlotter(String name, int size) {
		super(new BorderLayout());
		setName(name);
		plot().setPersist(size);
		add(plotter, BorderLayout.CENTER);
		add(legend, BorderLayout.EAST);
	}

	private Plot plot() {
		return plotter.graphArea.getPlot();
	}

	/**
	 * Sets the legend shown or hidden, impulse drawing on or off and point measurement on or off,
	 * and empties the traces.
	 */
	public void init(boolean showLegend, boolean impulses, boolean measure) {
		legend.setVisible(showLegend);
		plot().setImpulses(impulses);
		plot().setMeasureActive(measure);
		eraseAllTraces();
	}

	public PlotWrapper getPlotter() {
		return plotter;
	}

	public Legend getLegend() {
		return legend;
	}

	/**
	 * Sets the size and also the preferred size, so that layouts keep it; a preferred size set
	 * later may make it smaller, not larger.
	 */
	@Override
	public void setSize(Dimension size) {
		super.setSize(size);
		setPreferredSize(size);
		setMaximumSize(size);
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension preferred = super.getPreferredSize(), max = getMaximumSize();
		return new Dimension(Math.min(preferred.width, max.width), Math.min(preferred.height, max.height));
	}

	/**
	 * Adds a point to a trace; safe from any thread.
	 *
	 * @param connected a line joins it to the trace's previous point; a point joined to no
	 *            neighbour is drawn as a dot
	 * @param impulse it is also drawn as a vertical line from the X axis
	 * @param repaint the plot repaints at once; otherwise the point shows at the next repaint
	 *            (any view change, or every point while fullZoomOut(true) keeps the plot fitted)
	 * @param info text drawn beside the point (its toString), or null
	 */
	public void addPoint(String trace, double x, double y, boolean connected, boolean impulse,
			boolean repaint, Object info) {
		int dataset;
		synchronized (names) {
			dataset = names.indexOf(trace);
			if (dataset < 0) {
				dataset = names.size();
				names.add(trace);
				legend.repaint();
			}
		}
		plot().addPoint(dataset, x, y, connected, impulse, info, repaint);
	}

	List<String> traceNames() {
		synchronized (names) {
			return new ArrayList<>(names);
		}
	}

	/** The live points of a dataset (empty if no trace has taken it yet). */
	public Vector<PlotPoint> getPointVector(int dataset) {
		return plot().getPointVector(dataset);
	}

	/** The live points of a trace, or null if no point was ever added to it. */
	public Vector<PlotPoint> getPointVector(String trace) {
		int dataset;
		synchronized (names) {
			dataset = names.indexOf(trace);
		}
		return dataset < 0 ? null : plot().getPointVector(dataset);
	}

	public int getNumDataSets() {
		return plot().getNumDataSets();
	}

	/** Makes at least n datasets exist. */
	public void setNumSets(int n) {
		plot().setNumSets(n);
	}

	public void setColor(int dataset, Color color) {
		plot().setColor(dataset, color);
		legend.repaint();
	}

	public void setCurrentTitle(String title) {
		plotter.setTitle(title);
	}

	public String getCurrentTitle() {
		return plotter.getTitle();
	}

	public void setTitleFont(String font) {
		plotter.setTitleFont(font);
	}

	public void setLabelFont(String font) {
		plotter.setLabelFont(font);
	}

	public void setXRange(double min, double max) {
		plotter.setXRange(min, max);
	}

	public void setYRange(double min, double max) {
		plotter.setYRange(min, max);
	}

	public void setVerticalGrid(boolean on) {
		plotter.setVerticalGrid(on);
	}

	public void setHorizontalGrid(boolean on) {
		plotter.setHorizontalGrid(on);
	}

	/** "Line" joins connected points with lines; any other type draws every point as a dot. */
	public void setTypeOfGraph(String type) {
		plot().setLines("Line".equalsIgnoreCase(type));
	}

	/** Sets how many points each trace keeps, dropping the oldest first. */
	public void setPersist(int points) {
		plot().setPersist(points);
	}

	public void fullZoomOut(boolean keep) {
		plotter.fullZoomOut(keep);
	}

	/** Empties every trace and repaints; names, indices and colours stay. */
	public void eraseAllTraces() {
		plot().clearAll(true);
	}

	/**
	 * Empties every trace like eraseAllTraces; with repaint false the old picture stays until the
	 * next repaint (for a caller about to add points and refit).
	 */
	public void clearAllTraces(boolean repaint) {
		plot().clearAll(repaint);
	}
}
