package com.ti.msp430.USS.HidEvents;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Static queue of USSErrorEvents waiting for delivery to the USSErrorEventListeners.
 */
public class USSErrorQueue {

	public static final LinkedBlockingQueue<USSErrorEvent> lbqQueue = new LinkedBlockingQueue<USSErrorEvent>();

	private static final EventDispatcher<USSErrorEvent, USSErrorEventListener> dispatcher = new EventDispatcher<USSErrorEvent, USSErrorEventListener>(lbqQueue,
			USSErrorEventListener::USSErrorEvent, USSErrorEventListener::USSErrorEventUpdate);

	public static void put(USSErrorEvent evt) {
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
	public static void addListener(USSErrorEventListener listener) {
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
