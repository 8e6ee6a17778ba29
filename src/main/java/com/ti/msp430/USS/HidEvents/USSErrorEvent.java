package com.ti.msp430.USS.HidEvents;

import com.ti.msp430.USS.Application.HidDataLogger;

import java.util.HashMap;

/**
 * An error the board reports (packet 0x9A), with its message and the data it affects.
 */
public class USSErrorEvent {
	/** Error code to message. */
	public static final HashMap<Integer, String> errorLookup = new HashMap<Integer, String>();
	private static final HashMap<Integer, String> errorTypes = new HashMap<Integer, String>();

	static {
		addError(1, "ADC Capture", "ADC overflow: the received signal exceeds the ADC range");
		addError(2, "ADC Capture", "No valid receive signal found in the capture");
		addError(3, "Delta TOF", "Delta TOF outside the expected range");
		addError(4, "Absolute TOF", "Absolute TOF outside the expected range");
		addError(5, "Volume Flow Rate", "Volume flow rate outside the meter's range");
		addError(6, "ADC Capture", "The capture did not complete in time");
		addError(7, "Configuration", "A parameter is outside its allowed range");
	}

	public int id;
	public String errorMessage;
	public String affectedSet;
	/** Milliseconds since Application.APP_START_TIME. */
	public long time;
	/** The date and time shown in the error table. */
	public String timeHeader;

	private static void addError(int code, String type, String message) {
		errorTypes.put(code, type);
		errorLookup.put(code, message);
	}

	/**
	 * The data an error code affects; "Unknown" for a code not in the table.
	 */
	public String getErrorType(int code) {
		return errorTypes.getOrDefault(code, "Unknown");
	}

	/**
	 * While recording, writes one row (time, code, affected data, message) to the error log.
	 */
	public void logData() {
		HidDataLogger.logError(timeHeader + "," + id + "," + affectedSet + "," + errorMessage);
	}
}
