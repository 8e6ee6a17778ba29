package com.ti.msp430.USS.HidEvents;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Writes ADC captures to a CSV file: one row per sample with its channel, its index in the capture,
 * its value and, for a capture of a frequency sweep, the F1 it was taken at.
 */
public class USSADCEventLogger {
	private PrintWriter writer;

	/**
	 * Opens the file and writes a line with the time the capture started.
	 * @param millis the capture's time, in milliseconds since the application started
	 * @param append true to add to the file, false to start it anew
	 * @return whether logging started
	 */
	public synchronized boolean startLogging(long millis, File file, boolean append) {
		if (!startLogging(file, append)) {
			return false;
		}
		writer.println("Capture at " + millis + " ms");
		return true;
	}

	/**
	 * Opens the file; a file started anew, or new, begins with the column header.
	 * @param append true to add to the file, false to start it anew
	 * @return whether logging started
	 */
	public synchronized boolean startLogging(File file, boolean append) {
		stopLogging();
		boolean isNew = !append || !file.exists();
		try {
			writer = new PrintWriter(new FileWriter(file, append));
		} catch (IOException e) {
			System.err.println("Unable to open ADC log " + file);
			return false;
		}
		if (isNew) {
			writer.println("Channel,Index,Value,F1 (kHz)");
		}
		return true;
	}

	/**
	 * Writes every sample of the sample events (0xA0 UPS, 0xA1 DNS), numbering each channel's
	 * samples in the order they came; start and stop events carry no samples.
	 */
	public synchronized void logData(ArrayList<USSADCEvent> events) {
		if (writer == null) {
			return;
		}
		HashMap<Integer, Integer> nextIndex = new HashMap<Integer, Integer>();
		for (USSADCEvent evt : events) {
			if (evt.data == null) {
				continue;
			}
			String channel = evt.id == 0xA0 ? "UPS" : "DNS";
			String frequency = evt.frequency != 0 ? "" + evt.frequency : "";
			int index = nextIndex.getOrDefault(evt.id, 0);
			for (int sample : evt.data) {
				writer.println(channel + "," + index++ + "," + sample + "," + frequency);
			}
			nextIndex.put(evt.id, index);
		}
		writer.flush();
	}

	public synchronized void stopLogging() {
		if (writer != null) {
			writer.close();
			writer = null;
		}
	}

	public synchronized boolean isRecording() {
		return writer != null;
	}
}
