package com.ti.msp430.USS.HidEvents;

/**
 * Event listener interface for USSADCEvent processing. 
 *
 */
public interface USSADCEventListener {

	/**
	 *  Receives asynchronous USSADCEvents. 
	 *  @param evt the event received
	 */
	public void USSADCEvent(USSADCEvent evt);
	
	/**
	 *  Notification that Data Queue has been updated. 
	 */
	public void USSADCEventUpdate();
        
        
        /**
         * Unlike the other two methods this one carries no event object; the caller passes id, rw
         * and size directly.
         */
        public void resetADCPlot(int id,int rw,int size);
}
