package com.ti.msp430.USS.HidEvents;

import com.ti.msp430.USS.Application.HidDataLogger;

/**
 * A configuration packet from the board: rw 0 asks for the program's value of id, rw 1 reports
 * the board's own.
 */
public class USSConfigEvent {
	public int id;
	public int rw;
	public float data;
	/** Milliseconds since Application.APP_START_TIME. */
	public long time;

	/**
	 * While recording, writes one row (time, id, read/write, value) to the configuration log.
	 */
	public void logData() {
		HidDataLogger.logConfig(time + "," + id + "," + rw + "," + data);
	}
}
