package com.ti.msp430.Plotter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Vector;

import javax.swing.JPanel;

import com.ti.msp430.Plotter.ptplot.Plot;
import com.ti.msp430.Plotter.ptplot.PlotPoint;

/**
 * A titled plot: it holds only the graph area, which holds only the plot, so the plot sits at
 * the top-left and paints the title, the left and bottom scales and the data area itself. Most
 * settings pass through to the plot (see Plot for how the view, traces and drawing options behave).
 */
public class PlotWrapper extends JPanel {

	/** The graph area: it takes the mouse and holds the plot. */
	public final Plot.PlotPanel graphArea = new Plot.PlotPanel();

	private final AxisScale leftScale = new AxisScale(plot(), false);
	private final AxisScale bottomScale = new AxisScale(plot(), true);

	public PlotWrapper() {
		super(new BorderLayout());
		graphArea.setInheritsPopupMenu(true);
		add(graphArea, BorderLayout.CENTER);
	}

	private Plot plot() {
		return graphArea.getPlot();
	}

	public AxisScale getLeftScale() {
		return leftScale;
	}

	public AxisScale getBottomScale() {
		return bottomScale;
	}

	public void setBottomScaleFormat(String format) {
		bottomScale.setScaleFormat(format);
	}

	public void setLeftScaleFormat(String format) {
		leftScale.setScaleFormat(format);
	}

	/** Preferred size of the graph area, used where the layout leaves it free. */
	public void setViewPortSize(Dimension size) {
		graphArea.setPreferredSize(size);
		revalidate();
	}

	/** Preferred size of the plot itself, used where the layout leaves it free. */
	public void setPlotArea(Dimension size) {
		plot().setPreferredSize(size);
		revalidate();
	}

	public void setTitle(String text) {
		plot().setTitle(text);
	}

	public String getTitle() {
		return plot().getTitle();
	}

	/** Title font as a Font.decode string, e.g. "helvetica-BOLD-15". */
	public void setTitleFont(String font) {
		plot().setTitleFont(Font.decode(font));
	}

	/** Font of the tick and axis labels as a Font.decode string, e.g. "helvetica-11". */
	public void setLabelFont(String font) {
		leftScale.setFont(Font.decode(font));
		bottomScale.setFont(Font.decode(font));
	}

	public void setXLabel(String label) {
		bottomScale.setLabel(label);
	}

	public void setYLabel(String label) {
		leftScale.setLabel(label);
	}

	/** Colour of the frame around the data area. */
	public void setPlotForeground(Color color) {
		plot().setForeground(color);
	}

	/** Fill of the data area. */
	public void setPlotBackground(Color color) {
		plot().setBackground(color);
	}

	/** Draws every point also as a vertical line from the X axis. */
	public void setImpulses() {
		plot().setImpulses(true);
	}

	/** "Points" puts a dot on every point; "none" only on points joined to no neighbour. */
	public void setMarksStyle(String style) {
		plot().setMarks("Points".equalsIgnoreCase(style));
	}

	public void setHorizontalGrid(boolean on) {
		plot().setHorizontalGrid(on);
	}

	public void setVerticalGrid(boolean on) {
		plot().setVerticalGrid(on);
	}

	public void setColor(int dataset, Color color) {
		plot().setColor(dataset, color);
	}

	/** Draws lines anti-aliased, each dataset with its setStrokeWidth width (1 by default). */
	public void setStrokes() {
		plot().setStrokes();
	}

	public void setStrokeWidth(int dataset, float width) {
		plot().setStrokeWidth(dataset, width);
	}

	/** Whether clicks on the plot fire DataInfoEvents. */
	public void setMeasureActive(boolean on) {
		plot().setMeasureActive(on);
	}

	/** Tells the plot that points arrive in increasing X, so it reads only those in view. */
	public void ContinuousDataMode(boolean on) {
		plot().setContinuous(on);
	}

	/** Whether fullZoomOut fits X and Y to the data. */
	public void setRangeType(boolean xAuto, boolean yAuto) {
		plot().setXAutoRange(xAuto);
		plot().setYAutoRange(yAuto);
	}

	public void setXAutoRange(boolean auto) {
		plot().setXAutoRange(auto);
	}

	public void setYAutoRange(boolean auto) {
		plot().setYAutoRange(auto);
	}

	public Vector<PlotPoint> getPointVector(int dataset) {
		return plot().getPointVector(dataset);
	}

	/** Empties every trace and repaints. */
	public void eraseAllTraces() {
		plot().clearAll(true);
	}

	public void fullZoomOut(boolean keep) {
		plot().fullZoomOut(keep);
	}

	public void setXRange(double min, double max) {
		plot().setXRange(min, max);
	}

	public void setYRange(double min, double max) {
		plot().setYRange(min, max);
	}

	public void setXBottom(double min) {
		plot().setXBottom(min);
	}

	public void setXTop(double max) {
		plot().setXTop(max);
	}

	public void setYBottom(double min) {
		plot().setYBottom(min);
	}

	public void setYTop(double max) {
		plot().setYTop(max);
	}

	/** Sets the X range and stops fullZoomOut from fitting X to the data. */
	public void setManMinMaxX(double min, double max) {
		plot().setXRange(min, max);
		plot().setXAutoRange(false);
	}
}
