package com.ti.msp430.USS.HidEvents;

import com.ti.msp430.USS.Application.HidDataLogger;

import java.io.File;

/**
 * A value the board streams: a result (ids 0xB0 to 0xB3) or a debug value (0xB4 to 0xBF).
 */
public class USSPlotEvent {
	private static final String[] RESULT_NAMES = { "Delta TOF", "Absolute TOF UPS", "Absolute TOF DNS", "Volume Flow Rate" };

	public int id;
	public int rw;
	public float data;
	/** Milliseconds since Application.APP_START_TIME. */
	public long time;
	/** The wall-clock time the packet arrived, in milliseconds since 1970. */
	public long systemTime;

	public void setSystemTime() {
		systemTime = System.currentTimeMillis();
	}

	/**
	 * Writes one row (time, type, value) to the temp data file and, while recording, to the data
	 * log.
	 */
	public void logData() {
		String type = (id >= 0xB0 && id <= 0xB3) ? RESULT_NAMES[id - 0xB0] : String.format("Debug 0x%02X", id);
		HidDataLogger.logPlot(time + "," + type + "," + data);
	}

	/**
	 * Starts the temp data file that every plot event is written to.
	 * @param start the time that event times count from
	 */
	public void startLoggingTemp(long start, File file) {
		HidDataLogger.startRecordingTempFile(start, file);
	}
}
