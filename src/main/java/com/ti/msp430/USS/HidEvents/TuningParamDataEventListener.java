package com.ti.msp430.USS.HidEvents;

/**
 * Event listener interface for TuningParamDataEvent processing. 
 */
public interface TuningParamDataEventListener {

	/**
	 *  Receives a TuningParamDataEvent. 
	 *  @param evt the event is received
	 */
	public void tuningParamDataEvent(TuningParamDataEvent evt);
	
	/**
	 *  Notification that the data queue has been updated. 
	 */
	public void tuningParamDataUpdate();
}
