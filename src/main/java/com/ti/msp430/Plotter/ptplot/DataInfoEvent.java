package com.ti.msp430.Plotter.ptplot;

import java.util.EventObject;

/**
 * Sent to a Plot's DataInfoEventListeners when the plot is clicked while measuring. The source is
 * a new, not yet shown MeasurementValues window for the listener to fill and show; the point is
 * the drawn point nearest the click, or null when none is close.
 */
public class DataInfoEvent extends EventObject {

	private final PlotPoint point;

	DataInfoEvent(Plot.MeasurementValues source, PlotPoint point) {
		super(source);
		this.point = point;
	}

	/** The clicked point, or null when the click was not near any drawn point. */
	public PlotPoint getPlotPoint() {
		return point;
	}
}
