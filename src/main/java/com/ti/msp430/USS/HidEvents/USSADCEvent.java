package com.ti.msp430.USS.HidEvents;

import java.io.File;
import java.util.ArrayList;

/**
 *
 *  Data event class for USS ADC Events
 */
public class USSADCEvent  {

	/** 
	 *  Centralized USSADCEvent event logging object
	 */ 
	public static USSADCEventLogger logger = new USSADCEventLogger();
	/**
	 * Both loggers are static and shared by every event; saves through saveLogger do not touch
	 * logger.
	 */
	public static USSADCEventLogger saveLogger = new USSADCEventLogger();
	/**
	 * The field id.
	 */
	public int id;

	/**
	 * The field rw.
	 */
	public int rw;

	/**
	* The packet index of this current packet
	*/
	public int packetIndex;
	
	/**
	* Start/stop flag. Extracted from a start/stop signal
	*/
	public int startStop;

	/**
	* The packet size of the current measurement. Extracted from a start/stop signal
	*/
	public int packetSize;
        
	/**
	* The ADC samples of this packet
	*/
	public int[] data;

	/**
	 * A time stamp indicating the time this Event was queued for processing.
         */
	public long time;
        
        
        /***
         * F1 frequency recorded during a frequency sweep
         */
	public float frequency;

	/**
	 * Create and initialize an event
	 */
	public USSADCEvent(int id, int rw, int packetIndex, int[] data, long time) {

		// Data block constructor; startStop and packetSize stay 0.
		this.id = id;
		this.rw = rw;
		this.packetIndex = packetIndex;
		this.data = data;
		this.time = time;
	}
        
    /**
     * Start/stop constructor; data stays null and packetIndex 0.
     */
    public USSADCEvent(int id, int startStop, int packetSize, long time) {

		this.id = id;
		this.startStop = startStop;
		this.packetSize = packetSize;
		this.time = time;
	}
        
    boolean isRecording(){
        return logger.isRecording();
    }
    
    /**
     * These forward to the shared static logger, so the instance they are called on does not
     * matter.
     */
    public void startLogging(long millis,File file,boolean append){
        logger.startLogging(millis,file,append);
    }

    public void startLogging(File file,boolean append){
        logger.startLogging(file,append);
    }    
    
    public void stopLogging(){
        logger.stopLogging();
    }
    
    /**
     * Uses saveLogger, so a recording through logger goes on; the logger is given the opposite of
     * append.
     */
    public void saveCaptureToLog(File save,ArrayList<USSADCEvent> events,boolean append){
        saveLogger.startLogging(save,!append);
        saveLogger.logData(events);
        saveLogger.stopLogging();
    }
    
    //Logs time and creates necessary files
    public boolean setupContinuousCapture(File file){
        // Opened only to record this event's time and create the file, then closed at once; later
        // saves reopen it with true.
        boolean success = saveLogger.startLogging(this.time,file, false);
        saveLogger.stopLogging();
        return success;
    }
    
    /**
     * synchronized locks only this instance, while saveLogger is shared by all events.
     */
    public synchronized void saveContinuousCapture(File file,ArrayList<USSADCEvent> events){
        saveLogger.startLogging(file, true);
        saveLogger.logData(events);
        saveLogger.stopLogging();
    }
    
    public boolean setupFreqSweepCapture(File file){
        boolean success = saveLogger.startLogging(this.time,file, false);
        saveLogger.stopLogging();
        return success;
    }
    
    public synchronized void saveFreqSweep(File file,ArrayList<USSADCEvent> events){

    }
    
    public void setFrequency(float freq){
    	frequency = freq;
    }
    
    public boolean saveCaptureManually(File file,ArrayList<USSADCEvent> events){
        // The result reflects only whether logging started; logData and stopLogging are not
        // checked.
        boolean success = saveLogger.startLogging(file, false);
        saveLogger.logData(events);
        saveLogger.stopLogging();
        return success;
    }
    
    
    
}
