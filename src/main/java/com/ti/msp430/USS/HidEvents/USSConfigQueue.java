package com.ti.msp430.USS.HidEvents;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Static queue of USSConfigEvents waiting for delivery to the USSConfigEventListeners.
 */
public class USSConfigQueue {

	public static final LinkedBlockingQueue<USSConfigEvent> lbqQueue = new LinkedBlockingQueue<USSConfigEvent>();

	private static final EventDispatcher<USSConfigEvent, USSConfigEventListener> dispatcher = new EventDispatcher<USSConfigEvent, USSConfigEventListener>(lbqQueue,
			USSConfigEventListener::USSConfigEvent, USSConfigEventListener::USSConfigEventUpdate);

	public static void put(USSConfigEvent evt) {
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
	public static void addListener(USSConfigEventListener listener) {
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
