package com.ti.msp430.Gui;

/**
 * A request to refresh one panel: its run() brings the panel's controls up to date.
 */
public class GuiUpdateEvent {
	final Runnable panel;

	public GuiUpdateEvent(Runnable panel) {
		this.panel = panel;
	}
}
