package com.ti.msp430.USS.HidEvents;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Static queue of USSADCEvents waiting for delivery to the USSADCEventListeners.
 */
public class USSADCQueue {

	public static final LinkedBlockingQueue<USSADCEvent> lbqQueue = new LinkedBlockingQueue<USSADCEvent>();

	private static final EventDispatcher<USSADCEvent, USSADCEventListener> dispatcher = new EventDispatcher<USSADCEvent, USSADCEventListener>(lbqQueue,
			USSADCEventListener::USSADCEvent, USSADCEventListener::USSADCEventUpdate);

	public static void put(USSADCEvent evt) {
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
	public static void addListener(USSADCEventListener listener) {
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
