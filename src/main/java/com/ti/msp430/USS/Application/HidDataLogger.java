package com.ti.msp430.USS.Application;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;

/**
 * CSV files of the data the board sends: the temp data file, which holds every plot event since
 * the start or the last reset, and, while recording, the data, configuration and error logs. One
 * row per event.
 */
public class HidDataLogger {
	private static PrintWriter temp;
	private static PrintWriter data;
	private static PrintWriter config;
	private static PrintWriter error;

	/**
	 * Starts the temp data file anew.
	 * @param start the time, in milliseconds since 1970, that event times count from
	 */
	public static synchronized void startRecordingTempFile(long start, File file) {
		stopRecordingTempFile();
		temp = open(file, true, "Time (ms since " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start) + "),Type,Value");
	}

	public static synchronized void stopRecordingTempFile() {
		temp = close(temp);
	}

	/**
	 * Starts the three logs.
	 * @param overwrite true to start the files anew, false to add to them
	 */
	public static synchronized void startRecording(File dataFile, File configFile, File errorFile, boolean overwrite) {
		data = open(dataFile, overwrite, "Time (ms),Type,Value");
		config = open(configFile, overwrite, "Time (ms),Id,Read/Write,Value");
		error = open(errorFile, overwrite, "Time,Code,Affected Data,Error Message");
	}

	public static synchronized void stopRecording() {
		data = close(data);
		config = close(config);
		error = close(error);
	}

	public static synchronized boolean isRecording() {
		return data != null;
	}

	/**
	 * Writes a plot event's row to the temp file and, while recording, the data log.
	 */
	public static synchronized void logPlot(String row) {
		write(temp, row);
		write(data, row);
	}

	public static synchronized void logConfig(String row) {
		write(config, row);
	}

	public static synchronized void logError(String row) {
		write(error, row);
	}

	/**
	 * A file that is new or started anew begins with the header; rows are flushed as written.
	 */
	private static PrintWriter open(File file, boolean overwrite, String header) {
		boolean isNew = overwrite || !file.exists();
		try {
			PrintWriter writer = new PrintWriter(new FileWriter(file, !overwrite), true);
			if (isNew) {
				writer.println(header);
			}
			return writer;
		} catch (IOException e) {
			System.err.println("Unable to open log " + file);
			return null;
		}
	}

	private static PrintWriter close(PrintWriter writer) {
		if (writer != null) {
			writer.close();
		}
		return null;
	}

	private static void write(PrintWriter writer, String row) {
		if (writer != null) {
			writer.println(row);
		}
	}
}
