package com.ti.msp430.USS.HidEvents;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Static queue of debug values (USSPlotEvents of ids 0xB4 to 0xBF) waiting for delivery to the USSDebugEventListeners.
 */
public class USSDebugQueue {

	public static final LinkedBlockingQueue<USSPlotEvent> lbqQueue = new LinkedBlockingQueue<USSPlotEvent>();

	private static final EventDispatcher<USSPlotEvent, USSDebugEventListener> dispatcher = new EventDispatcher<USSPlotEvent, USSDebugEventListener>(lbqQueue,
			USSDebugEventListener::USSDebugEvent, USSDebugEventListener::USSDebugEventUpdate);

	public static void put(USSPlotEvent evt) {
		lbqQueue.add(evt);
	}

	public static boolean isEmpty() {
		return lbqQueue.isEmpty();
	}

	/**
	 * Removes every queued event.
	 */
	public static void clear() {
		lbqQueue.clear();
	}

	/**
	 * A listener already registered is not added again.
	 */
	public static void addListener(USSDebugEventListener listener) {
		dispatcher.addListener(listener);
	}

	/**
	 * Delivers up to numEvents queued events to every listener; gives whether any was delivered.
	 */
	public static boolean notifyListeners(int numEvents) {
		return dispatcher.notifyListeners(numEvents);
	}

	public static void notifyListenersDataUpdate() {
		dispatcher.notifyListenersDataUpdate();
	}
}
