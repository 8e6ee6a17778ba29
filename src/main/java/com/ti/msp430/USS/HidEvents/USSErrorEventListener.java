package com.ti.msp430.USS.HidEvents;

/**
 * Event listener interface for USSErrorEvent processing.
 */
public interface USSErrorEventListener {

	/**
	 *  Receives one event taken from the queue.
	 */
	public void USSErrorEvent(USSErrorEvent evt);

	/**
	 *  Notification that the queue has been updated.
	 */
	public void USSErrorEventUpdate();
}
