/*
 * Checks how received packets are dispatched. Each of the five queues gets one listener,
 * registered once in @BeforeClass, and the listener appends a text line to received. Each test
 * clears received, feeds packets through the fixture helpers or fireByteReceivedEvent, settles,
 * and compares the lines with the expected events. The run loop serves the queues in turn, so
 * order is compared only within a queue.
 */
package com.ti.msp430.USS.HidEvents;

import static com.ti.msp430.USS.Application.AppFixture.*;
import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The packet rules: checksums, the trimming of a read report and the queue each packet
 * type reaches, through the program's receive path and its run loop.
 */
public class PacketRulesTest {
	/**
	 * Written by the queue listeners and read by the test thread, hence a list that allows
	 * concurrent access.
	 */
	private static final List<String> received = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void listen() throws Exception {
		start();
		USSPlotQueue.addListener(new USSPlotEventListener() {
			public void USSPlotEvent(USSPlotEvent evt) { received.add("plot " + evt.id + " " + evt.data); }
			public void USSPlotEventUpdate() { }
		});
		USSDebugQueue.addListener(new USSDebugEventListener() {
			public void USSDebugEvent(USSPlotEvent evt) { received.add("debug " + evt.id + " " + evt.data); }
			public void USSDebugEventUpdate() { }
		});
		USSConfigQueue.addListener(new USSConfigEventListener() {
			public void USSConfigEvent(USSConfigEvent evt) { received.add("config " + evt.id + " " + evt.rw + " " + evt.data); }
			public void USSConfigEventUpdate() { }
		});
		USSErrorQueue.addListener(new USSErrorEventListener() {
			public void USSErrorEvent(USSErrorEvent evt) { received.add("error " + evt.id + " " + evt.affectedSet); }
			public void USSErrorEventUpdate() { }
		});
		USSADCQueue.addListener(new USSADCEventListener() {
			// A start/stop event carries no data array, only its startStop flag.
			public void USSADCEvent(USSADCEvent evt) { received.add("adc " + evt.id + " " + (evt.data == null ? "start/stop " + evt.startStop : java.util.Arrays.toString(evt.data))); }
			public void USSADCEventUpdate() { }
			public void resetADCPlot(int id, int rw, int size) { }
		});
	}

	@Test
	public void checksumIsAcceptedOrRefused() throws Exception {
		received.clear();
		feedFloat(0xB0, 1, 1.5e-10f);
		byte[] corrupt = { 4, (byte) 0xB3, 1, 0, 0, (byte) 0x80, 0x3F, 0, 0 };
		// The corrupt packet has a bad checksum, so it must not reach any queue.
		start().getHidInterface().fireByteReceivedEvent(corrupt);
		settle();
		// Only the valid packet arrives, as plot event 176, which is 0xB0.
		assertEquals("[plot 176 1.5E-10]", received.toString());
	}

	@Test
	public void eachPacketTypeReachesItsQueue() throws Exception {
		received.clear();
		// 0xB5 = 181 goes to the debug queue, and 0x8A = 138 goes to the config queue with rw 1.
		feedFloat(0xB5, 1, 7f);
		feedFloat(0x8A, 1, 250f);
		feed(4, 0x9A, 0, 4, 0, 0, 0);
		// Only one error event is expected, so this second error packet adds nothing.
		feed(4, 0x9A, 0, 0, 0, 0, 0);
		feed(4, 0xA2, 0, 1, 1, 0, 0);
		feed(4, 0xA0, 1, 0, 2, 0xFE, 0xFF, 0x10, 0x00);
		feed(4, 0xA2, 0, 0, 1, 0, 0);
		settle();
		// The run loop serves the queues in turn: compare what each received, in its own order
		assertEquals("[adc 162 start/stop 1, adc 160 [-2, 16], adc 162 start/stop 0, config 138 1 250.0, debug 181 7.0, error 4 Absolute TOF]",
				received.stream().sorted(java.util.Comparator.comparing(e -> e.substring(0, 3))).collect(java.util.stream.Collectors.toList()).toString());
	}

	@Test
	public void aReadReportIsTrimmedToItsPacket() {
		byte[] report = new byte[64];
		report[0] = 4;
		report[1] = (byte) 0xA1;
		report[4] = 3;
		// For type 0xA1 the length depends on byte 4, which is 3 here.
		assertEquals(13, USSHidInterface.getPacketLength(report));
		report[1] = (byte) 0xB2;
		// Byte 4 is still 3, yet type 0xB2 gives 9, so for this type byte 4 does not change the
		// length.
		assertEquals(9, USSHidInterface.getPacketLength(report));
	}
}
