package org.hid4java;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the flow-meter evaluation board, reached through the hid4java stand-in (built with
 * -Dstandin in place of the hid4java library). One instance runs, on its own thread, for each
 * opening of interface 0: it takes the program's packets from a queue and puts its answers, the
 * measurement stream and ADC captures into the interface's input reports. The configuration it
 * holds is kept across openings, as the board stays powered.
 * <p>
 * Every packet: byte 0 report id 4, byte 1 type, ..., then the unsigned sum of all bytes before
 * the last two, low byte first.
 */
public class StandInBoard implements Runnable {

	/** Configuration ids the board asks the program for */
	private static final int[] CONFIG_IDS = { 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138,
			139, 140, 141, 142, 143, 144, 145, 146, 147, 148, 149, 155, 156, 158, 159 };
	private static final int F1_LIMIT_KHZ = 1500;
	private static final double RESONANCE_KHZ = 1000;
	private static final int MAX_SAMPLES = 4096;
	private static final int SAMPLES_PER_PACKET = 28;
	private static final long UPDATE_TIMEOUT_MS = 3000;

	/** Configuration id to its 4 payload bytes, as last received */
	private static final Map<Integer, byte[]> HELD = new ConcurrentHashMap<>();

	private final BlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();
	private final BlockingQueue<byte[]> reports;
	private final Thread worker;
	private volatile boolean running = true;

	// Used by the worker thread only
	private boolean streaming;
	private long nextRowTime;
	private List<float[]> rows;
	private int rowIndex;
	private final Set<Integer> awaited = new HashSet<>();
	/** When the pending configuration update gives up; 0 when none is pending */
	private long updateDeadline;

	/** Powers up the board's worker; its packets go into reports. */
	StandInBoard(BlockingQueue<byte[]> reports) {
		this.reports = reports;
		worker = new Thread(this, "stand-in board");
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * @return the 4 payload bytes (packet bytes 3 to 6) last stored for configId, or null
	 */
	public static byte[] heldPayload(int configId) {
		byte[] payload = HELD.get(configId);
		return payload == null ? null : payload.clone();
	}

	/** Queues a packet written by the program (report id first). */
	void receive(byte[] packet) {
		incoming.add(packet);
	}

	/** Stops the worker: streaming ends, the held configuration stays. */
	void stop() {
		running = false;
		worker.interrupt();
	}

	@Override
	public void run() {
		while (running) {
			long now = System.currentTimeMillis();
			if (updateDeadline != 0 && (awaited.isEmpty() || now >= updateDeadline))
				answerUpdate();
			if (streaming && now >= nextRowTime) {
				sendRow();
				nextRowTime = now + gapMillis();
			}
			long wake = now + 100;
			if (streaming)
				wake = Math.min(wake, nextRowTime);
			if (updateDeadline != 0)
				wake = Math.min(wake, updateDeadline);
			try {
				byte[] packet = incoming.poll(Math.max(1, wake - now), TimeUnit.MILLISECONDS);
				if (packet != null)
					handle(packet);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Acts on one packet from the program; packets with another report id or a bad sum are ignored. */
	private void handle(byte[] p) {
		// Output reports may come padded; every packet the program sends is at most 9 bytes.
		int n = Math.min(p.length, 9);
		if (n < 8 || (p[0] & 0xff) != 4 || !checksumOk(p, n))
			return;
		int type = p[1] & 0xff;
		int value = p[3] & 0xff;
		switch (type) {
		case 0x96:
			if (value == 1)
				requestConfiguration();
			break;
		case 0x97:
			startStreaming(value == 1);
			break;
		case 0x98:
			capture();
			break;
		case 0x99:
			send(small(0x99, 1, 0, 0));
			break;
		default:
			if (n == 9 && p[2] == 1 && isConfigId(type)) {
				HELD.put(type, Arrays.copyOfRange(p, 3, 7));
				awaited.remove(type);
			}
		}
	}

	/** Asks the program for every configuration value and waits for them in run(). */
	private void requestConfiguration() {
		awaited.clear();
		for (int id : CONFIG_IDS) {
			awaited.add(id);
			send(small(id, 0, 0, 0));
		}
		updateDeadline = System.currentTimeMillis() + UPDATE_TIMEOUT_MS;
	}

	/** Accepts (code 0) or refuses (code 1) the configuration update. */
	private void answerUpdate() {
		boolean accepted = awaited.isEmpty() && held(155, 2, 950) <= F1_LIMIT_KHZ;
		awaited.clear();
		updateDeadline = 0;
		send(small(0x9D, 0, accepted ? 0 : 1, 0));
	}

	private void startStreaming(boolean on) {
		if (on && rows == null)
			rows = loadMeasurements();
		streaming = on && !rows.isEmpty();
		nextRowTime = System.currentTimeMillis() + gapMillis();
	}

	/** The DNS-UPS gap held (id 131, ms), 100 ms until the program has sent one */
	private int gapMillis() {
		return Math.max(1, held(131, 2, 100));
	}

	/** Sends the next measurement row as plot packets 0xB0 to 0xB4, and its error code if any. */
	private void sendRow() {
		float[] row = rows.get(rowIndex);
		rowIndex = (rowIndex + 1) % rows.size();
		for (int i = 0; i < 5; i++) {
			int bits = Float.floatToIntBits(row[i]);
			send(seal(new byte[] { 4, (byte) (0xB0 + i), 1, (byte) bits, (byte) (bits >> 8),
					(byte) (bits >> 16), (byte) (bits >> 24), 0, 0 }));
		}
		if (row[5] != 0)
			send(small(0x9A, 0, (int) row[5], 0));
	}

	/** Reads the measurement file: header line, then delta, UPS, DNS, flow, debug, error code. */
	private static List<float[]> loadMeasurements() {
		List<float[]> list = new ArrayList<>();
		String path = System.getProperty("standin.measurements");
		try (InputStream in = path != null ? new FileInputStream(path)
				: StandInBoard.class.getResourceAsStream("/standin-measurements.csv")) {
			if (in == null)
				throw new FileNotFoundException("/standin-measurements.csv");
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			reader.readLine();
			for (String line; (line = reader.readLine()) != null;) {
				String[] cells = line.split(",");
				if (cells.length < 6)
					continue;
				float[] row = new float[6];
				for (int i = 0; i < 6; i++)
					row[i] = Float.parseFloat(cells[i].trim());
				list.add(row);
			}
		} catch (IOException e) {
			System.err.println("Stand-in board: no measurement file (" + e + ")");
		}
		return list;
	}

	/**
	 * One ADC capture computed from the held configuration: a tone burst at F1 (id 155), sampled
	 * at fs (136, kHz) for the capture duration (140, us), lasting the number of pulses (129),
	 * loudest at the board's resonance; DNS arrives a few samples after UPS.
	 */
	private void capture() {
		int f1 = held(155, 2, 950);
		int fs = held(136, 2, 4000);
		int duration = held(140, 4, 40);
		int pulses = held(129, 1, 20);
		int count = (int) Math.max(0, Math.min(MAX_SAMPLES, Math.round(fs * (double) duration / 1000)));
		int packets = (count + SAMPLES_PER_PACKET - 1) / SAMPLES_PER_PACKET;
		double amplitude = 1800 / (1 + Math.pow((f1 - RESONANCE_KHZ) / 40, 2));
		double burstSamples = f1 > 0 ? pulses * (double) fs / f1 : 0;
		send(small(0xA2, 0, 1, packets));
		for (int channel = 0; channel < 2; channel++) {
			int start = count / 8 + 3 * channel;
			for (int k = 0; k < packets; k++) {
				int n = Math.min(SAMPLES_PER_PACKET, count - k * SAMPLES_PER_PACKET);
				byte[] p = new byte[7 + 2 * n];
				p[0] = 4;
				p[1] = (byte) (0xA0 + channel);
				p[2] = 1;
				p[3] = (byte) k;
				p[4] = (byte) n;
				for (int j = 0; j < n; j++) {
					int t = k * SAMPLES_PER_PACKET + j - start;
					int s = t < 0 || t >= burstSamples ? 0
							: (int) Math.round(amplitude * Math.sin(2 * Math.PI * f1 * t / fs));
					p[5 + 2 * j] = (byte) s;
					p[6 + 2 * j] = (byte) (s >> 8);
				}
				send(seal(p));
			}
		}
		send(small(0xA2, 0, 0, packets));
	}

	/** The held value of id from its first size bytes (1 unsigned, 2 signed short, 4 int), or dflt */
	private static int held(int id, int size, int dflt) {
		byte[] b = HELD.get(id);
		if (b == null)
			return dflt;
		int v = 0;
		for (int i = size - 1; i >= 0; i--)
			v = (v << 8) | (b[i] & 0xff);
		return size == 2 ? (short) v : v;
	}

	private static boolean isConfigId(int id) {
		for (int c : CONFIG_IDS)
			if (c == id)
				return true;
		return false;
	}

	private static boolean checksumOk(byte[] p, int n) {
		int sum = 0;
		for (int i = 0; i < n - 2; i++)
			sum += p[i] & 0xff;
		return sum == ((p[n - 2] & 0xff) | (p[n - 1] & 0xff) << 8);
	}

	/** A 9-byte packet {4, type, rw, b3, b4, 0, 0, checksum} */
	private static byte[] small(int type, int rw, int b3, int b4) {
		return seal(new byte[] { 4, (byte) type, (byte) rw, (byte) b3, (byte) b4, 0, 0, 0, 0 });
	}

	/** Writes the sum of all bytes but the last two into the last two, low byte first. */
	private static byte[] seal(byte[] p) {
		int sum = 0;
		for (int i = 0; i < p.length - 2; i++)
			sum += p[i] & 0xff;
		p[p.length - 2] = (byte) sum;
		p[p.length - 1] = (byte) (sum >> 8);
		return p;
	}

	private void send(byte[] packet) {
		if (running)
			reports.add(packet);
	}
}
