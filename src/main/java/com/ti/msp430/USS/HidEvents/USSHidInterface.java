package com.ti.msp430.USS.HidEvents;

import com.ti.msp430.Common.StaticInfo;

import java.util.Arrays;

import org.hid4java.HidDevice;
import org.hid4java.HidManager;

/**
 * The USB HID link to the board, over hid4java: opens the attached device whose vendor id, product
 * id and interface number match, writes packets to it and hands each packet it sends to
 * fireByteReceivedEvent from a reader thread.
 *
 * <p>Every packet: byte 0 = 4 (report id), byte 1 = type, ..., then the byte sum of all bytes
 * before it as 16 bits, low byte first. Floats are IEEE-754, least significant byte first.
 * <table border="1">
 * <caption>Packet types</caption>
 * <tr><th>type</th><th>direction</th><th>meaning</th></tr>
 * <tr><td>0x80 to 0x9F but 0x99, 0x9A, 0x9D</td><td>both</td><td>a configuration value (isConfigCommand).
 * Byte 2: 0 = the board asks for the program's value, 1 = a value (the board's own, or the
 * program's answer). Bytes 3 to 6: the payload, getConfigPayloadSize bytes</td></tr>
 * <tr><td>0x96, 0x97, 0x98</td><td>to board</td><td>changeUpdateStatus: 0x96 send your configuration
 * requests, 0x97 results streaming on (1) or off (0), 0x98 one ADC capture</td></tr>
 * <tr><td>0x99</td><td>both</td><td>identity request; the answer holds application type, device code
 * and hardware code in bytes 3 to 5 (updateDevice)</td></tr>
 * <tr><td>0x9A</td><td>to program</td><td>an error, code in byte 3 (isErrorCommand)</td></tr>
 * <tr><td>0x9D</td><td>to program</td><td>answer to a configuration update: byte 3 is 0 when accepted,
 * 1 when refused (isErrorCommand)</td></tr>
 * <tr><td>0xA0, 0xA1</td><td>to program</td><td>UPS, DNS ADC samples: byte 3 packet index, byte 4 the
 * sample count n, then n 16-bit samples; 7 + 2n bytes (isADCPlotCommand)</td></tr>
 * <tr><td>0xA2</td><td>to program</td><td>ADC capture start (byte 3 = 1) or stop (0); byte 4 the
 * sample packets per channel (isADCStartStopCommand)</td></tr>
 * <tr><td>0xB0 to 0xB3</td><td>to program</td><td>Delta TOF, absolute TOF UPS, absolute TOF DNS
 * (seconds), volume flow rate; 0xB4 to 0xBF debug values; a float in bytes 3 to 6
 * (isPlotCommand)</td></tr>
 * </table>
 */
public class USSHidInterface {
	public static final int DEFAULT_VID = 0x2047;
	public static final int DEFAULT_PID = 0x0965;
	private static final int REPORT_SIZE = 64;
	private static final int READ_TIMEOUT_MS = 50;

	protected int DEFAULT_INTERFACE = 0;

	/** The packet being decoded, without its checksum, and its length. */
	protected int[] cmdBuf = new int[REPORT_SIZE];
	protected int cmdIndex;
	protected int cmdType;

	private int vid = DEFAULT_VID;
	private int pid = DEFAULT_PID;
	private int interfaceNum = DEFAULT_INTERFACE;
	private volatile HidDevice device;
	private Thread reader;

	/**
	 * Opens the device and starts reading from it.
	 * @return false when no matching device opens
	 */
	public boolean connect() {
		return openConnection() && startThread();
	}

	public boolean disconnect() {
		HidDevice open = device;
		device = null;
		if (reader != null && reader != Thread.currentThread()) {
			try {
				reader.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		reader = null;
		if (open != null) {
			open.close();
		}
		return true;
	}

	public boolean isConnected() {
		return device != null;
	}

	/**
	 * Opens the attached device with this interface's vendor id, product id and interface number.
	 */
	public boolean openConnection() {
		try {
			for (HidDevice candidate : HidManager.getHidServices().getAttachedHidDevices()) {
				if (candidate.getVendorId() == vid && candidate.getProductId() == pid
						&& candidate.getInterfaceNumber() == interfaceNum && candidate.open()) {
					device = candidate;
					return true;
				}
			}
		} catch (Throwable e) {
			// No HID support on this machine: there is no board to open
			System.err.println("HID devices unavailable: " + e);
		}
		return false;
	}

	/**
	 * Starts the thread that reads the board's packets; a read failure closes the device and calls
	 * fireUnableToReadEvent.
	 */
	public boolean startThread() {
		final HidDevice open = device;
		reader = new Thread(new Runnable() {
			public void run() {
				byte[] report = new byte[REPORT_SIZE];
				while (device == open) {
					int read = open.read(report, READ_TIMEOUT_MS);
					if (read < 0) {
						if (device == open) {
							disconnect();
							fireUnableToReadEvent();
						}
						return;
					}
					if (read > 0) {
						fireByteReceivedEvent(Arrays.copyOf(report, Math.min(read, getPacketLength(report))));
					}
				}
			}
		}, "HID reader " + interfaceNum);
		reader.setDaemon(true);
		reader.start();
		return true;
	}

	/**
	 * The length of the packet at the start of a report: 7 + 2n for ADC samples, otherwise 9.
	 */
	static int getPacketLength(byte[] report) {
		int type = report[1] & 0xFF;
		return isADCPlotCommand(type) ? 7 + 2 * (report[4] & 0xFF) : 9;
	}

	/**
	 * Writes one packet; byte 0 is the report id.
	 */
	public void sendData(byte[] data) {
		HidDevice open = device;
		if (open != null) {
			open.write(Arrays.copyOfRange(data, 1, data.length), data.length - 1, data[0]);
		}
	}

	/**
	 * Sends the status command {4, cmd, 1, value, 0, 0, 0, checksum}.
	 */
	public void changeUpdateStatus(int cmd, int value) {
		byte[] packet = { 4, (byte) cmd, 1, (byte) value, 0, 0, 0, 0, 0 };
		int sum = 0;
		for (int i = 0; i < 7; i++) {
			sum += packet[i] & 0xFF;
		}
		packet[7] = (byte) sum;
		packet[8] = (byte) (sum >> 8);
		sendData(packet);
		if (StaticInfo.getDebug() >= 1) {
			String tx = "";
			for (byte b : packet) {
				tx += Integer.toHexString(b & 0xFF) + " ";
			}
			System.err.println("TX --> " + tx);
		}
	}

	/**
	 * Puts the raw packet on the HidDataQueue.
	 */
	public void fireByteReceivedEvent(byte[] byteArray) {
		int[] packet = new int[byteArray.length];
		for (int i = 0; i < byteArray.length; i++) {
			packet[i] = byteArray[i] & 0xFF;
		}
		if (packet.length >= 5) {
			HidDataQueue.put(new TuningParamDataEvent(packet));
		}
	}

	public void fireUnableToReadEvent() {
		System.err.println("Unable to read from the HID device; it has been closed");
	}

	public static boolean isConfigCommand(int type) {
		return type >= 0x80 && type <= 0x9F && type != 0x99 && type != 0x9A && type != 0x9D;
	}

	public static boolean isADCPlotCommand(int type) {
		return type == 0xA0 || type == 0xA1;
	}

	public static boolean isADCStartStopCommand(int type) {
		return type == 0xA2;
	}

	public static boolean isErrorCommand(int type) {
		return type == 0x9A || type == 0x9D;
	}

	public static boolean isPlotCommand(int type) {
		return type >= 0xB0 && type <= 0xBF;
	}

	/*
	 * Decoding hooks: a plain interface only queues raw packets; SensorDataPacketHidInterface
	 * decodes them.
	 */
	protected void processPlotCommand(int[] tmpBuf) {
	}

	protected void processADCStartStopCommand(int[] tmpBuf) {
	}

	protected void processADCCommand(int[] tmpBuf) {
	}

	protected void processConfigCommand(int[] tmpBuf) {
	}

	protected void updateDevice(int[] tmpBuf) {
	}

	public void processErrorPackage(int[] tmpBuf) {
	}

	/**
	 * The payload bytes a configuration value travels in: 1, 2 or 4 for a whole number, 40 for a
	 * 4-byte float. 155 carries F1 and F2 as two 2-byte values.
	 */
	public static int getConfigPayloadSize(int id) {
		switch (id) {
		case 129: case 137: case 149: case 156:
			return 1;
		case 139: case 140: case 155:
			return 4;
		case 128: case 132: case 133:
			return 40;
		default:
			return 2;
		}
	}

	public int getVid() {
		return vid;
	}

	public void setVid(int vid) {
		this.vid = vid;
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public int getInterfaceNum() {
		return interfaceNum;
	}

	public void setInterfaceNum(int interfaceNum) {
		this.interfaceNum = interfaceNum;
	}

	public int getDefaultVid() {
		return DEFAULT_VID;
	}

	public int getDefaultPid() {
		return DEFAULT_PID;
	}

	public int getDefaultInterfaceNum() {
		return DEFAULT_INTERFACE;
	}
}
