package com.ti.msp430.USS.HidEvents;

/**
 * Event listener interface for debug value (USSPlotEvent of ids 0xB4 to 0xBF) processing.
 */
public interface USSDebugEventListener {

	/**
	 *  Receives one event taken from the queue.
	 */
	public void USSDebugEvent(USSPlotEvent evt);

	/**
	 *  Notification that the queue has been updated.
	 */
	public void USSDebugEventUpdate();
}
