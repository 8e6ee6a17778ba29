package com.ti.msp430.USS.Application;

import com.ti.msp430.Plotter.ptplot.Plot;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Mouse and motion listener that a panel adds to a graph area after removing the area's own
 * handlers. It hands single left clicks back to the graph area, so a click on a point still fires
 * the DataInfoEvent behind the point popup. Presses, drags and releases are not passed on: they
 * would start the graph area's zoom box, and the panel handles drags itself.
 */
public class WaveformDataMouseListener extends MouseAdapter {

	private final Plot.PlotPanel graphArea;

	public WaveformDataMouseListener(Plot.PlotPanel graphArea) {
		this.graphArea = graphArea;
	}

	/**
	 * The second click of a double click (which locks a waveform graph) is not passed on, and
	 * right clicks are left to the popup menu.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1) {
			graphArea.mouseClicked(e);
		}
	}
}
