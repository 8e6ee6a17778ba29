package com.ti.msp430.USS.HidEvents;

/**
 * Event listener interface for USSConfigEvent processing.
 */
public interface USSConfigEventListener {

	/**
	 *  Receives one event taken from the queue.
	 */
	public void USSConfigEvent(USSConfigEvent evt);

	/**
	 *  Notification that the queue has been updated.
	 */
	public void USSConfigEventUpdate();
}
