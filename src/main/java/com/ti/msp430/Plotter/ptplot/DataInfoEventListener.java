package com.ti.msp430.Plotter.ptplot;

import java.util.EventListener;

/** Receives the DataInfoEvents a Plot fires when it is clicked while measuring. */
public interface DataInfoEventListener extends EventListener {

	void dataInfoEvent(DataInfoEvent event);
}
