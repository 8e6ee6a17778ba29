package com.ti.msp430.Plotter.ptplot;

/**
 * One point of a trace: its coordinates, whether a line joins it to the point before it, whether
 * it is drawn as an impulse, and an optional note drawn beside it.
 */
public class PlotPoint {

	/** Coordinates in data units. */
	public double x, y;

	/** Whether a line joins this point to the one before it in its trace. */
	volatile boolean connected;

	/** Drawn as a vertical line from the X axis, whatever the plot's impulse setting. */
	final boolean impulse;

	/** Drawn as text (its toString) beside the point, or null for none. */
	final Object info;

	PlotPoint(double x, double y, boolean connected, boolean impulse, Object info) {
		this.x = x;
		this.y = y;
		this.connected = connected;
		this.impulse = impulse;
		this.info = info;
	}

	/** Sets whether this point is joined to the one before it. */
	public void setConnValue(boolean connected) {
		this.connected = connected;
	}

	/** X as text with two decimals, for point popups. */
	public String getXValue() {
		return String.format("%.2f", x);
	}
}
