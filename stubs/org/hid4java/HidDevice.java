package org.hid4java;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for hid4java's HidDevice (built with -Dstandin in place of the hid4java library): one
 * interface of the stand-in flow-meter evaluation board. Opening interface 0 powers up a
 * {@link StandInBoard} that answers on its own thread; interface 1, the debug channel, takes
 * packets and sends none.
 */
public class HidDevice {

	private final int vendorId;
	private final int productId;
	private final int interfaceNumber;
	/** Input reports from the board, taken by read() */
	private final BlockingQueue<byte[]> reports = new LinkedBlockingQueue<>();
	private volatile boolean open;
	/** The board's worker for this opening of interface 0, null otherwise */
	private volatile StandInBoard board;

	HidDevice(int vendorId, int productId, int interfaceNumber) {
		this.vendorId = vendorId;
		this.productId = productId;
		this.interfaceNumber = interfaceNumber;
	}

	public int getVendorId() {
		return vendorId;
	}

	public int getProductId() {
		return productId;
	}

	public int getInterfaceNumber() {
		return interfaceNumber;
	}

	/** Opens the interface; on interface 0 the board starts answering. */
	public synchronized boolean open() {
		if (!open) {
			reports.clear();
			if (interfaceNumber == 0)
				board = new StandInBoard(reports);
			open = true;
		}
		return true;
	}

	/** Closes the interface; on interface 0 the board stops streaming but keeps its configuration. */
	public synchronized void close() {
		open = false;
		if (board != null) {
			board.stop();
			board = null;
		}
	}

	/**
	 * Waits up to timeoutMillis for the board's next packet and copies it into data, zero-padded
	 * to data.length as a full input report.
	 *
	 * @return data.length, 0 on timeout, -1 once closed
	 */
	public int read(byte[] data, int timeoutMillis) {
		if (!open)
			return -1;
		byte[] packet;
		try {
			packet = reports.poll(timeoutMillis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return 0;
		}
		if (!open)
			return -1;
		if (packet == null)
			return 0;
		Arrays.fill(data, (byte) 0);
		System.arraycopy(packet, 0, data, 0, Math.min(packet.length, data.length));
		return data.length;
	}

	/**
	 * Sends reportId followed by the first packetLength bytes of message (zero-padded if message
	 * is shorter). The board only queues it here and answers later on its own thread.
	 *
	 * @return packetLength + 1, -1 when closed
	 */
	public int write(byte[] message, int packetLength, byte reportId) {
		if (!open)
			return -1;
		byte[] packet = new byte[packetLength + 1];
		packet[0] = reportId;
		System.arraycopy(message, 0, packet, 1, Math.min(packetLength, message.length));
		StandInBoard b = board;
		if (b != null)
			b.receive(packet);
		return packetLength + 1;
	}
}
