package com.ti.msp430.USS.HidEvents;

/**
 * Event listener interface for USSPlotEvent (results 0xB0 to 0xB3) processing.
 */
public interface USSPlotEventListener {

	/**
	 *  Receives one event taken from the queue.
	 */
	public void USSPlotEvent(USSPlotEvent evt);

	/**
	 *  Notification that the queue has been updated.
	 */
	public void USSPlotEventUpdate();
}
